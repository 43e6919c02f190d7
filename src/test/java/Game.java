import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host starts it, and drives it with
 * the key codes of the emulated phone. The game's classes live in the host's MIDlet class loader,
 * so their fields are reached by name.
 */
public class Game {
	// Key codes of MicroEmulator's default phone.
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;
	public final Displayable canvas;

	private Game(MIDlet midlet, Displayable canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the MIDlet with record stores "memory" or "file" and waits for the title screen. */
	public static Game start(String rms) throws Exception {
		// The MIDlet that is current before the start is kept so that it is not taken for the new
		// one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "BomberMan3D",
			"--propertiesjad", "target/bomber3d.jad"});
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != before) {
				Displayable current = Display.getDisplay(midlet).getCurrent();
				// Compared by name: the class lives in another class loader, so no class literal
				// would match it.
				if (current != null && current.getClass().getName().equals("EffectRenderer")) {
					Game game = new Game(midlet, current);
					// Keys are not read while the fade into a mode runs.
					if (game.waitFor("mode", 196608, end - System.currentTimeMillis())
							&& game.waitFor("fadeTimer", 0, end - System.currentTimeMillis())) {
						return game;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the title screen was not reached");
	}

	/** Presses and releases one key as a person would, and waits until a frame has read it. */
	public void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 5000;
		// pendingKeys goes to 0 once a frame has taken the press.
		while (getInt("pendingKeys") != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		int frame = getInt("frameCounter");
		// The key is then held until the frame counter moves, so the frame that took it still sees
		// it held.
		while (getInt("frameCounter") == frame && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		display.keyReleased(keyCode);
		// A few more frames let a screen that hands over to another one (10 to 4) settle.
		Thread.sleep(100);
	}

	/** Moves the title menu to an entry with RIGHT presses and confirms it. */
	public void chooseOnTitle(int entry) throws Exception {
		// Five entries wrap, and + 5 keeps the count non-negative: from entry 3 to 0 takes (0 - 3
		// + 5) % 5 = 2 presses.
		press(RIGHT, (entry - getInt("menuIndex") + 5) % 5);
		press(FIRE);
	}

	/** Starts a new story game on a stage, as the title's entry 0 does, and waits for play. */
	public void playStory(int stage) throws Exception {
		set("gameMode", 0);
		call("resetGame", true);
		set("stage", stage);
		call("changeMode", 65536);
		// The stage loads, its intro (65537) runs, then play (65538) starts.
		if (!waitFor("mode", 65537, 10000) || !waitFor("mode", 65538, 10000) || !waitFor("fadeTimer", 0, 2000)) {
			throw new AssertionError("stage " + stage + " did not start");
		}
	}

	/** Opens every soft block (tile kind 2) of the field. */
	public void clearSoftBlocks() throws Exception {
		for (int[] tile : (int[][]) get("tiles")) {
			if (tile[0] == 2) {
				tile[0] = 0;
			}
		}
	}

	public void clearEnemies() throws Exception {
		for (int[] enemy : (int[][]) get("enemies")) {
			call("resetActor", enemy);
		}
	}

	public void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses, since getDeclaredField sees only one class and the fields sit
		// in GameState.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(canvas);
	}

	public int getInt(String name) throws Exception {
		// Number covers byte, short, int and long fields; any other type throws
		// ClassCastException.
		return ((Number) get(name)).intValue();
	}

	public void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	/** Calls a method of the canvas by name and argument count. */
	public Object call(String name, Object... args) throws Exception {
		for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
			// Only name and argument count are matched; the first such method, subclass first, is
			// called.
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Waits until an int field holds the value; false when the time runs out. */
	public boolean waitFor(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The do-while checks once even when millis is 0 or negative, as start's remaining time
		// can be.
		do {
			if (getInt(name) == value) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
