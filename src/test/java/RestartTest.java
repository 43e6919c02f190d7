/*
 * Deletes MicroEmulator's settings folder so that the first start with file record stores begins
 * from the defaults (sound on), turns sound off and picks the second language on the options
 * screen, then starts a second MIDlet on the same files and checks that it reads both back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** Jobs 1 and 6: a second start reads the options (sound, language) that the first one saved. */
public class RestartTest {
	/**
	 * File.delete removes only empty folders, so the children go first.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Test
	public void soundAndLanguageSurviveARestart() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Game first = Game.start("file");
		assertEquals(1, first.getInt("options") & 1);
		first.press('5');
		first.press(Game.RIGHT, 3);
		first.press(Game.FIRE);
		assertEquals(2, first.getInt("screenId"));
		first.press(Game.FIRE);
		assertEquals(0, first.getInt("options") & 1);
		first.press(Game.DOWN);
		first.press(Game.FIRE);
		assertEquals(1, first.getInt("langIndex"));

		Game second = Game.start("file");
		assertTrue(second.canvas != first.canvas);
		assertEquals(0, second.getInt("options") & 1);
		assertEquals(1, second.getInt("langIndex"));
		assertEquals("Neues Spiel", ((String[]) second.get("langTexts"))[24]);
		assertEquals(-1, second.getInt("saveFlag"));
	}
}
