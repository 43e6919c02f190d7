import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the stage map and the world map after clears, and the status screen. */
public class MapTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start("memory");
	}

	/** Ends the stage as a clear does: the goal reached or the boss beaten. */
	private void clear(int nextStage) throws Exception {
		game.set("nextStage", nextStage);
		game.call("changeMode", 65568);
	}

	@Test
	public void clearOpensTheNextStageOnTheStageMapAndConfirmEntersIt() throws Exception {
		game.playStory(8);
		game.clearEnemies();
		int[] goal = ((int[][]) game.get("goals"))[0];
		int[] player = (int[]) game.get("player");
		// Putting the player on goal 0's x and z makes the game end the stage (65568).
		player[2] = goal[2];
		player[4] = goal[4];
		assertTrue(game.waitFor("mode", 65568, 5000));
		assertTrue(game.waitFor("mode", 262146, 10000));
		boolean[] visited = (boolean[]) game.get("visited");
		assertTrue(game.waitFor("mode", 262144, 5000));
		// stage = page * 7 + slot: on page 1, slot 2 is stage 9, slot 1 is stage 8 and slot 4 is
		// stage 11.
		assertTrue(visited[9]);
		assertEquals(9, game.getInt("stage"));
		assertTrue(game.waitFor("fadeTimer", 0, 2000));

		// Slot 2's UP leads to slot 4 (stage 11), not visited yet: the move is refused.
		game.press(Game.UP);
		// A refused move changes nothing, so only a wait can show it.
		Thread.sleep(300);
		assertEquals(262144, game.getInt("mode"));
		assertEquals(9, game.getInt("stage"));
		// LEFT leads back to the visited slot 1 (stage 8).
		game.press(Game.LEFT);
		assertTrue(game.waitFor("stage", 8, 3000));
		assertTrue(game.waitFor("mode", 262144, 3000));
		game.press(Game.UP);
		assertTrue(game.waitFor("stage", 9, 3000));
		assertTrue(game.waitFor("mode", 262144, 3000));

		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65537, 5000));
		assertEquals(9, game.getInt("stage"));
	}

	@Test
	public void bossClearOnPageOneOpensPageTwoOnTheWorldMap() throws Exception {
		game.playStory(7);
		clear(7);
		assertTrue(game.waitFor("mode", 131074, 10000));
		assertTrue(game.waitFor("mode", 131072, 5000));
		boolean[] visited = (boolean[]) game.get("visited");
		// Page 2 opens at stage 15 (its slot 1); page 3's stage 22 stays closed.
		assertTrue(visited[15]);
		assertFalse(visited[22]);
		assertTrue(game.waitFor("fadeTimer", 0, 2000));
		game.press(Game.RIGHT);
		assertTrue(game.waitFor("stage", 15, 3000));
		// Page 3 is not open yet.
		game.press(Game.RIGHT);
		Thread.sleep(300);
		assertEquals(15, game.getInt("stage"));
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 65537, 5000));
		assertEquals(15, game.getInt("stage"));
	}

	@Test
	public void bossClearOnTheLastPageShowsTheStatusScreen() throws Exception {
		game.playStory(14);
		clear(14);
		// Stage 14 ends the last page, so the status screen (393216) comes instead of a map.
		assertTrue(game.waitFor("mode", 393216, 10000));
		assertTrue(game.waitFor("fadeTimer", 0, 2000));
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 196608, 5000));
	}
}
