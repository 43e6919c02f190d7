import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The state that the game canvas classes share: entity pools, map, camera, modes, input,
 * progress, sound and the data tables. The Canvas side (keys, back buffer, paint) lives here too.
 */
public abstract class GameState extends Canvas {

	// Entity pools: one int[] slot per entity, [0] kind (-1 free).
	public int[][] characters = pool(4, 35);
	/**
	 * player is the same array as characters[0]; resetPlayer points it back there.
	 */
	public int[] player = characters[0];
	public int[][] bombs = pool(40, 17);
	public int[][] blasts = pool(40, 17);
	public int[][] enemies = pool(16, 17);
	public int[][] gimmicks = pool(32, 17);
	public int[][] projectiles = pool(32, 17);
	public int[][] effectPool = pool(64, 17);
	public int[][] popups = pool(16, 17);
	public int[][] goals = pool(9, 17);
	public int[][] props = pool(16, 17);
	public int[][] objects = new int[0][17];
	public int[][] spawns = new int[0][6];

	// Map
	public int[][] tiles;
	public byte[] heights;
	public int mapWidth;
	public int mapHeight;
	public int[][] shapeTable = {
		{0, 0, 1, 0, 1, 1, 0, 1}, {1, 0, 1, 1, 0, 1, 0, 0}, {1, 1, 0, 1, 0, 0, 1, 0}, {0, 1, 0, 0, 1, 0, 1, 1}};
	public byte[] header = new byte[4];
	public int frame;
	public int theme;
	public int[] themes = {0, 0, 1, 2, 0, 1, 2, 0};
	public int themeOffset;
	public int[] sceneryStages = {8, 9, 10, 11, 15, 16, 17};

	// Camera and 3D objects
	public int camX;
	public int camY;
	public int camZ;
	public static int cameraMode;
	public int viewPitch;
	public int viewYaw;
	public int viewRange;
	public int zoom = 35;
	public int yawAngle;
	public int cameraOffset;
	public int shake;
	public int[] matrix = new int[12];
	public AffineTrans cameraTrans = new AffineTrans();
	public static FigureLayout layout;
	public static Effect3D effect;
	public Figure[] figures = new Figure[14];
	public Texture[] modelTextures = new Texture[14];
	public ActionTable[] actionTables = new ActionTable[14];
	public Texture[] spriteTextures = new Texture[120];
	public int[][] sprites = new int[256][9];
	public int spriteCount;
	public static OffscreenBuffer offscreen;
	public Graphics3D graphics3d;
	public Graphics screen;
	public Graphics screenGraphics;
	public Image[] images = new Image[2];
	public Image[] closingImages = new Image[4];
	public static int backgroundColor = 0x000000;
	public int clearColor;
	public int hudColor = 0x202040;
	public boolean blinkPhase;
	public int animFrame;
	public int frameCounter;

	// Modes, menus and timers
	public int mode;
	public int nextMode;
	public int fadeTimer;
	public int modeTimer;
	public int transitionTimer;
	public int stepIndex;
	public int menuIndex;
	public int screenId;
	public int selected;
	public int frameTicks;
	public int cooldown;
	public int pauseTimer;
	public int timeLeft;
	public int closingFrame;
	public int frameCount;
	public static int pendingTick;
	public static int resetCounter;
	public static boolean demoMode = true;
	public static boolean isInGame;
	public boolean inMenu;
	public static boolean gameOver;
	public boolean startRequested;
	public static boolean ready;
	public static int[] timeDigits = new int[2];
	public String errorMessage;
	public String softKeyLeft;
	public String softKeyRight;
	public String[] messages;

	// Input: key bits of a frame (bits 0-9 keys 0-9, 10 '*', 11 '#', 0x10000.. arrows, FIRE, soft keys)
	public int pendingKeys;
	public int pressedKeys;
	public int keysHeld;
	public int inputState;
	public int keyRepeatTimer;
	public int dirtyFlags;
	public int pendingDirty;
	/**
	 * One arrow bit and one digit bit per direction, in the order of directions: up is 0x20000 | 1
	 * << 2 (UP or 2), left 0x10000 | 1 << 4, down 0x80000 | 1 << 8, right 0x40000 | 1 << 6.
	 */
	public static final int[] directionKeys = {0x20004, 0x10010, 0x80100, 0x40040};
	public static final int[][] directions = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};

	// Flags
	public int options = 0xffdef801;
	public int gameFlags;
	public int stageFlags;
	public static int[] flags = new int[8];

	// Progress, score and battle setup
	public int gameMode;
	public int stage;
	public int nextStage;
	public int round;
	public boolean[] visited = new boolean[56];
	public boolean[] cleared = new boolean[56];
	public int score;
	public int highScore;
	public int lives;
	public int[] bossKills = new int[2];
	public int battleField = 1;
	public int winsNeeded = 3;
	public int timeHalf = 6;
	public int playerCount = 2;
	public int extraHits;
	public int softBlockCount;
	public int lastAction;
	public int moveCount;
	public int pendingValue;
	public static int continueFlag;
	public static int slotIndex;
	public static int[] saveSlots = new int[3];
	public int saveFlag;
	public byte[] saveData;
	public boolean hasSave;

	// Sound
	public Player midiPlayer;
	public static int currentMidi = -1;
	public int pendingSound = -1;
	public int currentSound = -1;
	public int soundCooldown;

	// Text
	public static Font font = Font.getDefaultFont();
	public Font defaultFont = Font.getDefaultFont();
	public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Measured once, from the default font, when the class loads.
	 */
	public static int lineHeight = font.getHeight();
	public static int footerHeight = 24;
	public static int textColor = 0xffffff;
	// Help text rows that fit between the heading (drawn at y 96) and the footer.
	public int visibleRows = (220 - footerHeight - 96) / lineHeight - 1;
	public int helpIconOffset = 2;
	public static int scrollOffset;
	public static String[][] textTables = new String[5][];
	public static int[][] helpIcons = {{-1, 0, 1, -1, -1}, {-1, 2, -1, -1}, {-1, 0, 1, 2}, {-1, -1, -1}, {-1, -1}};


	// Data tables
	// Frame table: per id 64 frames of {image or texture slot, u, v, w, h, anchor x, anchor y, flags}.
	public static int[][] frameData = frames(120, 64);
	public String[] resourcePaths = paths();
	public int[] scoreValues = {100, 100, 200, 200, 300, 300, 400, 400, 500, 500, 600, 600, 700, 700, 800, 800,
		900, 900, 1000, 1000, 10000, 10000, 10000, 2000, 2000};
	// Condition per goal index, as checkGoal reads it (0 always open).
	public int[] goalTypes = {1, 2, 0, 3, 4, 5, 6, 7, 8};
	// Title star points, (x, z) in tiles around the map centre.
	public static int[] starPoints = {5, 3, 4, 2, 6, 2, 3, 3, 7, 3, 4, 4, 6, 4, 5, 1, 5, 5, 2, 3, 8, 3};

	// World map: screen point per page (page 0 unused), page per direction, roads between pages.
	public int[][] nodes = {{0, 0}, {40, 110}, {88, 110}, {136, 110}};
	/**
	 * Columns follow the order of directions (up, left, down, right); -1 is no road. Page 1's
	 * right leads to page 2.
	 */
	public int[][] links = {{-1, -1, -1, -1}, {-1, -1, -1, 2}, {-1, 1, -1, 3}, {-1, 2, -1, -1}};
	public int[][] routeA = {{1, 2}, {2, 3}};
	// Stage map of a page: screen point per slot (7 = the way out), slot per direction, roads.
	public int[][] nodesB = {{148, 110}, {44, 110}, {76, 80}, {76, 140}, {108, 60}, {108, 110}, {108, 160}, {16, 110}};
	/**
	 * One row per slot 0 to 6, columns as in directions; slot 7 has no row. Slot 2 leads up to 4,
	 * left to 1, right to 5.
	 */
	public int[][] moveTable = {{4, 5, 6, -1}, {2, 7, 3, -1}, {4, 1, -1, 5}, {-1, 1, 6, 5}, {-1, 2, -1, 0},
		{-1, 2, -1, 0}, {-1, 3, -1, 0}};
	public int[][] routeB = {{7, 1}, {1, 2}, {1, 3}, {2, 4}, {2, 5}, {3, 5}, {3, 6}, {4, 0}, {5, 0}, {6, 0}};

	public static Random random = new Random();

	private Image backBuffer;

	private static int[][] pool(int count, int width) {
		int[][] slots = new int[count][width];
		for (int i = 0; i < count; i++) {
			// Kind -1 marks the slot free; [1] starts at 3 in every slot.
			slots[i][0] = -1;
			slots[i][1] = 3;
		}
		return slots;
	}

	private static String[] paths() {
		// Unused ids hold "" rather than null. Sprites sit at 0-7, each model at 300+, 320+ and
		// 340+, stage models at 407-427. Per page v / 7 (1 to 3) the stage image sits at 500 +
		// page and the data at 700 + page: v 20 gives 420, 502 and "/stage2.bin" at 702.
		String[] paths = new String[708];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = "";
		}
		for (int i = 0; i < 8; i++) {
			paths[i] = "/sprites.bmp";
		}
		for (int i = 0; i < 14; i++) {
			paths[300 + i] = "/model.mbac";
			paths[320 + i] = "/model.mtra";
			paths[340 + i] = "/model.bmp";
		}
		for (int v = 7; v < 28; v++) {
			paths[400 + v] = "/stage.mbac";
			paths[500 + v / 7] = "/stage.bmp";
			paths[700 + v / 7] = "/stage" + (v / 7) + ".bin";
		}
		// 704 to 706 stay empty.
		paths[707] = "/stage7.bin";
		return paths;
	}

	private static int[][] frames(int ids, int count) {
		int[][] table = new int[ids][count * 8];
		for (int id = 0; id < ids; id++) {
			for (int f = 0; f < count * 8; f += 8) {
				// Defaults: a 16 x 16 frame anchored at its centre (8, 8); slot, u, v and flags
				// stay 0.
				table[id][f + 3] = 16;
				table[id][f + 4] = 16;
				table[id][f + 5] = 8;
				table[id][f + 6] = 8;
			}
		}
		return table;
	}

	/** The key bits of one key code: digits, '*', '#', soft keys, then the game actions. */
	private int keyBit(int keyCode) {
		// Digits are tested before game actions, so 2 gives bit 2, never UP; directionKeys accepts
		// both.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << (keyCode - KEY_NUM0);
		}
		if (keyCode == KEY_STAR) {
			return 1 << 10;
		}
		if (keyCode == KEY_POUND) {
			return 1 << 11;
		}
		// Both usual codes of each soft key map to one bit.
		if (keyCode == -6 || keyCode == -21) {
			return 0x200000;
		}
		if (keyCode == -7 || keyCode == -22) {
			return 0x400000;
		}
		int action;
		try {
			// getGameAction throws IllegalArgumentException for a code the device does not know;
			// such a key gives no bit.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case LEFT:
			return 0x10000;
		case UP:
			return 0x20000;
		case RIGHT:
			return 0x40000;
		case DOWN:
			return 0x80000;
		case FIRE:
			return 0x100000;
		default:
			return 0;
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		// pendingKeys keeps the press until a frame takes it, so a key released within the frame
		// still counts; keysHeld follows the key.
		pendingKeys |= bit;
		keysHeld |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		// Only keysHeld is cleared; a press not yet taken stays in pendingKeys.
		keysHeld &= ~keyBit(keyCode);
	}

	/** Creates the back buffer that each frame is drawn into and returns its Graphics. */
	public final Graphics createScreen() {
		// Fixed at 176 x 220, which paint copies at the origin; visibleRows counts on the same 220
		// height.
		backBuffer = Image.createImage(176, 220);
		return backBuffer.getGraphics();
	}

	protected void paint(Graphics g) {
		// paint may run before createScreen, and then nothing is drawn.
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Shows the back buffer on the screen and waits until it is painted. */
	public final void refreshScreen() {
		repaint();
		// serviceRepaints returns only after paint has copied the buffer, so the next frame does
		// not draw into it mid-copy.
		serviceRepaints();
	}

	public final void setClearColor(int color) {
		clearColor = color;
	}

	public final void setStageFlag(int bits) {
		stageFlags |= bits;
	}

	public final void resetPlayer() {
		player = characters[0];
	}

	public final void resetTimers() {
		pauseTimer = 0;
		cooldown = 0;
	}

	/** Drops a queued sound so that nothing plays over the clear tune. */
	public final void dropPendingSound() {
		pendingSound = -1;
	}

	// Lighting of the 3D passes: a light from the camera (fog level) or an ambient level (tint level).
	public final void setFogLevel(Graphics3D g3d, int level) {
		// (0, 0, 4096) is a unit vector along z in 4096 = 1.0 fixed point; the ambient part is 0.
		effect.setLight(new Light(new Vector3D(0, 0, 4096), level, 0));
	}

	public final void setTintLevel(Graphics3D g3d, int level) {
		effect.setLight(new Light(new Vector3D(0, 0, 4096), 0, level));
	}
}
