import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the start reaches the title, and the title menu opens its screens. */
public class TitleTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start("memory");
		// A confirm ends the title's camera demo and shows the menu.
		game.press('5');
		// The menu may already be past tick 150 when the wait begins.
		assertTrue(game.waitFor("modeTimer", 150, 2000) || game.getInt("modeTimer") > 150);
	}

	@Test
	public void startLoadsTexts() throws Exception {
		// Game.start has waited for the title (mode 196608).
		String[] names = (String[]) game.get("langTexts");
		assertEquals("New game", names[24]);
		assertEquals(5, ((Object[]) game.get("textTables")).length);
	}

	@Test
	public void paletteFillsEveryTripleAfterTheBitmapHeader() throws Exception {
		// Four colours as the texture loader gives them: four 4-byte pixels after 54 header bytes.
		byte[] bitmap = (byte[]) game.call("fillBitmapPalette", new byte[54 + 16],
			new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		assertArrayEquals(new byte[] {10, 11, 12, 0}, java.util.Arrays.copyOfRange(bitmap, 66, 70));
	}

	/** Chooses a title entry with RIGHT presses and a confirm, and returns the screen it opened. */
	private int choose(int entry) throws Exception {
		// Counting starts from entry 0, so back must return the index there.
		game.press(Game.RIGHT, entry);
		assertEquals(entry, game.getInt("menuIndex"));
		game.press(Game.FIRE);
		return game.getInt("screenId");
	}

	private void back() throws Exception {
		game.press(Game.SOFT_RIGHT);
		assertEquals(0, game.getInt("screenId"));
		// LEFT is pressed once per step to undo the RIGHT presses of choose.
		game.press(Game.LEFT, game.getInt("menuIndex"));
		assertEquals(0, game.getInt("menuIndex"));
	}

	@Test
	public void titleEntriesOpenTheirScreens() throws Exception {
		// 1 load: the slot screen in load mode, 2 battle setup, 3 options, 4 help.
		int[] screens = new int[4];
		for (int entry = 1; entry <= 4; entry++) {
			screens[entry - 1] = choose(entry);
			back();
		}
		assertArrayEquals(new int[] {4, 8, 2, 3}, screens);
		// The right soft key asks to quit; "no" keeps the program on the title.
		game.press(Game.SOFT_RIGHT);
		assertEquals(13, game.getInt("screenId"));
		// RIGHT moves the quit choice to "no".
		game.press(Game.RIGHT);
		game.press(Game.FIRE);
		assertEquals(0, game.getInt("screenId"));
		assertEquals(196608, game.getInt("mode"));
		// Entry 0 starts a new story game at stage 8.
		game.press(Game.FIRE);
		assertEquals(65536, game.getInt("nextMode"));
		assertEquals(8, game.getInt("stage"));
		assertTrue(game.waitFor("mode", 65537, 5000));
	}
}
