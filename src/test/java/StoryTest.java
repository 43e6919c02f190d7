import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 3: story play on stage 8, driven with the keys a person presses. */
public class StoryTest {
	/**
	 * One game is started for the whole class; each test resets it to stage 8 through newGame, so
	 * the tests may run in any order.
	 */
	private static Game game;
	private int[] player;
	private int[][] tiles;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start("memory");
	}

	/** A new game from the title's entry 0, on stage 8 in play, with the field arranged per test. */
	@Before
	public void newGame() throws Exception {
		game.playStory(8);
		player = (int[]) game.get("player");
		tiles = (int[][]) game.get("tiles");
		// The start corner, its row and its column are open floor.
		for (int i = 0; i < 5; i++) {
			tile(i, 0)[0] = 0;
			tile(0, i)[0] = 0;
		}
	}

	private int[] tile(int x, int z) throws Exception {
		// Tiles are stored row by row. For example, a map width of 13 puts (2, 1) at index 2 + 1 *
		// 13 = 15.
		return tiles[x + z * game.getInt("mapWidth")];
	}

	/** Walks one tile with a direction key, holding it until the player stands on the next tile. */
	private void step(int key, int dx, int dz) throws Exception {
		// Positions are fixed point with 256 per tile: the value shifted right by 8 is the tile,
		// and the low byte is the offset, with 128 at the centre.
		int tx = (player[2] >> 8) + dx;
		int tz = (player[4] >> 8) + dz;
		DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
		display.keyPressed(key);
		// The key is held until the player is on the target tile and within 32 of its centre on
		// both axes (offset 97 to 159), or for at most 3 s. The asserts below then report a walk
		// that fell short.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end
				&& !(player[2] >> 8 == tx && player[4] >> 8 == tz && Math.abs((player[2] & 255) - 128) < 32
					&& Math.abs((player[4] & 255) - 128) < 32)) {
			Thread.sleep(5);
		}
		display.keyReleased(key);
		assertEquals(tx, player[2] >> 8);
		assertEquals(tz, player[4] >> 8);
	}

	private boolean bombsLeft() throws Exception {
		for (int[] bomb : (int[][]) game.get("bombs")) {
			// A bomb slot whose [0] is -1 is free.
			if (bomb[0] != -1) {
				return true;
			}
		}
		return false;
	}

	private void waitForBlastsToEnd() throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (bombsLeft() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Called even when bombs are still set after 8 s; the test's own asserts then fail.
		Thread.sleep(1200);
	}

	@Test
	public void bombBreaksSoftBlockAndSparesPlayerOutsideTheRay() throws Exception {
		game.clearEnemies();
		tile(0, 2)[0] = 2;
		tile(0, 2)[3] = -1;
		// The bomb goes down at (0, 1). The player then ends at (1, 0), which is neither column 0
		// nor row 1.
		step(Game.DOWN, 0, 1);
		game.press('5');
		assertTrue(bombsLeft());
		step(Game.UP, 0, -1);
		step(Game.RIGHT, 1, 0);
		waitForBlastsToEnd();
		assertEquals(0, tile(0, 2)[0]);
		assertTrue(player[9] != 2);
		assertEquals(5, game.getInt("lives"));
		assertEquals(65538, game.getInt("mode"));
	}

	@Test
	public void playerInTheRayLosesALifeAndTheStageRestarts() throws Exception {
		game.clearEnemies();
		// The player stays on the bomb's tile, so lives drop from 5 to 4 and play returns to the
		// stage start.
		game.press(Game.FIRE);
		assertTrue(game.waitFor("lives", 4, 10000));
		assertTrue(game.waitFor("mode", 65538, 5000));
		assertEquals(0, player[2] >> 8);
	}

	@Test
	public void itemRaisesItsStat() throws Exception {
		game.clearEnemies();
		tile(1, 0)[0] = 3;
		tile(1, 0)[3] = 0;
		assertEquals(1, player[17]);
		step(Game.RIGHT, 1, 0);
		// The pickup is given 300 ms before the stat and the tile are checked.
		Thread.sleep(300);
		assertEquals(2, player[17]);
		assertEquals(0, tile(1, 0)[0]);
	}

	@Test
	public void enemyKilledByABlastGivesItsScore() throws Exception {
		game.clearEnemies();
		game.set("pauseTimer", 100000);
		int[] enemy = (int[]) game.call("spawnActor", 0, 3, 1);
		step(Game.DOWN, 0, 1);
		game.press('5');
		step(Game.UP, 0, -1);
		step(Game.RIGHT, 1, 0);
		waitForBlastsToEnd();
		assertTrue(enemy[0] == -1 || enemy[9] == 2);
		// The score starts at zero on a new game, so one kill must give exactly the enemy's value.
		assertEquals(((int[]) game.get("scoreValues"))[1], game.getInt("score"));
	}

	@Test
	public void goalClearsTheStageOnlyWhenItsConditionHolds() throws Exception {
		int[] goal = ((int[][]) game.get("goals"))[0];
		assertEquals(0, goal[0]);
		// Enemies are alive: the goal (all enemies gone) stays closed.
		game.set("pauseTimer", 100000);
		standOn(goal);
		Thread.sleep(1500);
		assertEquals(65538, game.getInt("mode"));
		game.clearEnemies();
		standOn(goal);
		// The goal opens only once enemies are cleared; nextStage is the current stage plus one.
		assertTrue(game.waitFor("mode", 65568, 5000));
		assertEquals(9, game.getInt("nextStage"));
		// The clear is recorded (and saved) when the clear screen has shown for 120 ticks.
		boolean[] cleared = (boolean[]) game.get("cleared");
		long end = System.currentTimeMillis() + 8000;
		while (!cleared[8] && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(cleared[8]);
		// Then the map walk to the next stage starts.
		assertTrue(game.waitFor("nextMode", 262146, 2000));
	}

	@Test
	public void goalEightOpensWhileHalfTheStagesSoftBlocksStand() throws Exception {
		// Goal condition 8: no enemies, and at least half of the soft blocks the stage began with.
		game.clearEnemies();
		// Integer division: 7 soft blocks give a half of 3. With 0 blocks the loop below lays
		// none.
		int half = game.getInt("softBlockCount") * 5 / 10;
		game.clearSoftBlocks();
		// The goal of index 8, placed as loadStage places a goal.
		int[] goal = (int[]) game.call("initSlot", 4, 4, 8);
		Thread.sleep(500);
		assertEquals(0, goal[10]);
		for (int i = 0; i < half; i++) {
			// The blocks go at the end of the map, away from the start corner that newGame opens.
			tiles[tiles.length - 1 - i][0] = 2;
		}
		long end = System.currentTimeMillis() + 3000;
		while (goal[10] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(goal[10] > 0);
	}

	private Player midiPlayer() throws Exception {
		return (Player) game.get("midiPlayer");
	}

	@Test
	public void soundEffectThatHasEndedIsFollowedByTheNextAndPlayGoesOn() throws Exception {
		game.clearEnemies();
		tile(1, 0)[0] = 3;
		tile(1, 0)[3] = 0;
		// Picking up the item plays effect 17 once, to its end: the host then closes its player.
		step(Game.RIGHT, 1, 0);
		assertTrue(game.waitFor("currentMidi", 17, 3000));
		long end = System.currentTimeMillis() + 5000;
		while (midiPlayer().getState() != Player.CLOSED && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(Player.CLOSED, midiPlayer().getState());
		// Laying a bomb plays effect 18 with a new player.
		game.press('5');
		assertTrue(game.waitFor("currentMidi", 18, 3000));
		// -1 means no effect is waiting, so effect 18 started at once. A falling clock shows play
		// kept going.
		assertEquals(-1, game.getInt("pendingSound"));
		int time = game.getInt("timeLeft");
		Thread.sleep(300);
		assertTrue(game.getInt("timeLeft") < time);
	}

	@Test
	public void homingShotTurnsTowardThePlayerAtTheCentreOfAnOddTile() throws Exception {
		game.clearEnemies();
		// A shot of kind 6 at the centre of tile (3, 0), heading away from the row; the player is
		// at (0, 0).
		int[] shot = (int[]) game.call("spawnProjectile", 3 * 256 + 128, tile(3, 0)[1] + 256, 128, 0, 0, 0, 2048, 6, 128);
		long end = System.currentTimeMillis() + 2000;
		while (shot[0] == 6 && shot[10] < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		assertEquals(6, shot[0]);
		assertEquals(1024, shot[8]);
	}

	@Test
	public void jumpingEnemyLandsOnTheCentreOfTheTileFourAhead() throws Exception {
		game.clearEnemies();
		game.set("pauseTimer", 0);
		int[] enemy = (int[]) game.call("spawnActor", 0, 1, 15);
		// The jump that kind 15 starts at random, along +z.
		enemy[9] = 10;
		Thread.sleep(100);
		enemy[2] = 128;
		enemy[4] = 256 + 128;
		enemy[8] = 2048;
		enemy[10] = 0;
		long end = System.currentTimeMillis() + 5000;
		while (enemy[10] < 50 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		// The enemy starts at the centre of tile 1 (384) and must land on the centre of tile 5: 5
		// * 256 + 128 = 1408.
		assertEquals(5 * 256 + 128, enemy[4]);
		assertEquals(128, enemy[2]);
	}

	private void standOn(int[] target) {
		// This sets the position directly, with no walk and no key.
		player[2] = target[2];
		player[4] = target[4];
	}

	@Test
	public void lastLifeEndsInGameOver() throws Exception {
		game.clearEnemies();
		game.set("lives", 0);
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65552, 10000));
	}

	@Test
	public void clockRunningOutKills() throws Exception {
		game.clearEnemies();
		game.set("timeLeft", 20);
		assertTrue(game.waitFor("lives", 4, 10000));
		// The clock stops at 0 and does not run below it.
		assertFalse(game.getInt("timeLeft") < 0);
	}
}
