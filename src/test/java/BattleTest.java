import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: battle setup, rounds against computer bombers, standings and the winner screen. */
public class BattleTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start("memory");
		// '5' works as a key code because KEY_NUM5 equals that char's value.
		game.press('5');
	}

	/** From the title: entry 2 opens the setup; each row is set with RIGHT presses; confirm starts. */
	private void setUpAndStart(int wins, int halfMinutes, int players, int spareHits) throws Exception {
		// A test may find the title still fading in, and keys are read only after the fade.
		assertTrue(game.waitFor("mode", 196608, 10000));
		assertTrue(game.waitFor("fadeTimer", 0, 3000));
		game.chooseOnTitle(2);
		// Screen 8 is the battle setup; its rows are wins, half minutes, players and spare hits.
		assertEquals(8, game.getInt("screenId"));
		int[] targets = {wins, halfMinutes, players, spareHits};
		String[] rows = {"winsNeeded", "timeHalf", "playerCount", "extraHits"};
		for (int row = 0; row < rows.length; row++) {
			while (game.getInt(rows[row]) != targets[row]) {
				game.press(Game.RIGHT);
			}
			game.press(Game.DOWN);
		}
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65600, 10000));
		assertTrue(game.waitFor("mode", 65538, 10000));
	}

	/** The standings add the round's win after 30 ticks. */
	private void waitForWin(int[] bomber) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// [25] holds the bomber's wins and stays 0 until the standings add the round.
		while (bomber[25] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(1, bomber[25]);
	}

	@Before
	public void backToTheTitle() throws Exception {
		// Each test starts on the title, even after one that stopped mid-round.
		if (game.getInt("mode") != 196608) {
			game.call("changeMode", 196608);
		}
	}

	private int[][] bombers() throws Exception {
		return (int[][]) game.get("characters");
	}

	@Test
	public void setupReachesTheRoundAndTheLastBomberStandingWinsIt() throws Exception {
		setUpAndStart(2, 3, 3, 2);
		int live = 0;
		for (int[] bomber : bombers()) {
			live += bomber[0] != -1 ? 1 : 0;
		}
		assertEquals(3, live);
		// 3 half minutes are 3 * 900 ticks; up to 90 may have run before this read.
		assertTrue(game.getInt("timeLeft") > 3 * 900 - 90 && game.getInt("timeLeft") <= 3 * 900);
		int[] player = (int[]) game.get("player");
		// [22] holds the spare hits from the setup's last row.
		assertEquals(2, player[22]);

		// Only the player is left: the round is won, and the standings add the win.
		game.call("resetActor", bombers()[1]);
		game.call("resetActor", bombers()[2]);
		assertTrue(game.waitFor("mode", 65601, 5000));
		// 65601 ends the round and 65604 shows the standings.
		assertTrue(game.waitFor("mode", 65604, 10000));
		waitForWin(player);
		// One win of two: a confirm starts the next round.
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65600, 10000));
		assertEquals(2, game.getInt("round"));
	}

	@Test
	public void reachingTheWinsNeededShowsTheWinnerScreen() throws Exception {
		setUpAndStart(1, 3, 2, 0);
		game.call("resetActor", bombers()[1]);
		assertTrue(game.waitFor("mode", 65604, 10000));
		waitForWin((int[]) game.get("player"));
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 327680, 5000));
		assertTrue(game.waitFor("fadeTimer", 0, 3000));
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 196608, 5000));
	}

	@Test
	public void theFastKeyWhileThePlayerIsOutLastsOnlyToTheEndOfTheRound() throws Exception {
		setUpAndStart(2, 3, 3, 0);
		game.call("resetActor", game.get("player"));
		game.press(Game.SOFT_LEFT);
		assertEquals(16, game.getInt("gameFlags") & 16);
		// One computer bomber is left: it wins the round, and a confirm starts the next one.
		game.call("resetActor", bombers()[1]);
		assertTrue(game.waitFor("mode", 65604, 10000));
		waitForWin(bombers()[2]);
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65600, 10000));
		assertTrue(game.waitFor("mode", 65538, 10000));
		assertEquals(0, game.getInt("gameFlags") & 16);
	}

	@Test
	public void computerBomberLaysABombBesideASoftBlockAndEscapesIt() throws Exception {
		setUpAndStart(3, 19, 2, 9);
		int[] cpu = bombers()[1];
		int[][] tiles = (int[][]) game.get("tiles");
		int width = game.getInt("mapWidth");
		// An open field (so that a way out exists) with one soft block beside the computer bomber.
		game.clearSoftBlocks();
		// Positions are in 1/256 tile: >> 8 gives the tile, and tiles are indexed x + z * width.
		// At x 0 the tile to the right is used.
		int x = cpu[2] >> 8;
		int z = cpu[4] >> 8;
		int[] beside = tiles[(x == 0 ? 1 : x - 1) + z * width];
		beside[0] = 2;
		beside[3] = -1;
		int[] bomb = null;
		long end = System.currentTimeMillis() + 15000;
		while (bomb == null && System.currentTimeMillis() < end) {
			for (int[] b : (int[][]) game.get("bombs")) {
				// A bomb's [13] matches the [0] of the bomber that laid it.
				if (b[0] != -1 && b[13] == cpu[0]) {
					bomb = b;
				}
			}
			Thread.sleep(10);
		}
		assertTrue("the computer bomber laid no bomb", bomb != null);
		end = System.currentTimeMillis() + 8000;
		while (bomb[0] != -1 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// A while after the bomb is gone, the bomber must still hold its slot and its [9] must not
		// be 2.
		Thread.sleep(1200);
		assertTrue(cpu[0] != -1 && cpu[9] != 2);
	}
}
