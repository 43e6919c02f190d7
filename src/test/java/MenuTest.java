import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 to 9: pause and options menu, help, save and load, sound. */
public class MenuTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.start("memory");
		game.press('5');
	}

	@Before
	public void onTheTitle() throws Exception {
		assertTrue(game.waitFor("mode", 196608, 10000));
		assertTrue(game.waitFor("fadeTimer", 0, 3000));
		// Every test must end back on the title with no screen open, or the next one fails here.
		assertEquals(0, game.getInt("screenId"));
	}

	@Test
	public void savedSlotLoadsTheSameStageLivesAndScoreAndAnEmptySlotDoesNot() throws Exception {
		game.chooseOnTitle(0);
		assertTrue(game.waitFor("mode", 65538, 10000));
		assertTrue(game.waitFor("fadeTimer", 0, 3000));
		game.set("score", 1234);
		// Score and lives differ from the start values, so the saved slot must carry them.
		game.set("lives", 3);
		// The right soft key pauses; "resume" goes back to play.
		game.press(Game.SOFT_RIGHT);
		assertEquals(2, game.getInt("screenId"));
		game.press(Game.FIRE);
		assertEquals(0, game.getInt("screenId"));
		// "End game" asks to save (screen 5), yes opens the slot screen (4), confirm saves slot 0.
		game.press(Game.SOFT_RIGHT);
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals(5, game.getInt("screenId"));
		// The question opens on "no"; LEFT picks "yes".
		game.press(Game.LEFT);
		game.press(Game.FIRE);
		assertEquals(4, game.getInt("screenId"));
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 196608, 10000));
		// Slot 0 holds the stage that was being played, 8.
		assertEquals(8, ((int[]) game.get("saveSlots"))[0]);

		game.set("score", 0);
		// Changed again, so only the load can bring back 3 and 1234.
		game.set("lives", 5);
		assertTrue(game.waitFor("fadeTimer", 0, 3000));
		game.chooseOnTitle(1);
		assertEquals(4, game.getInt("screenId"));
		// Slot 1 is empty: confirming it does nothing.
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals(4, game.getInt("screenId"));
		assertEquals(196608, game.getInt("mode"));
		game.press(Game.UP);
		game.press(Game.FIRE);
		assertTrue(game.waitFor("mode", 131072, 10000));
		assertEquals(8, game.getInt("stage"));
		assertEquals(3, game.getInt("lives"));
		assertEquals(1234, game.getInt("score"));
		game.call("changeMode", 196608);
	}

	@Test
	public void helpScrollsAndTurnsItsPages() throws Exception {
		game.chooseOnTitle(4);
		assertEquals(3, game.getInt("screenId"));
		// Page 1 has more rows than fit above the footer: DOWN scrolls it; a new page starts at its
		// top.
		game.press(Game.DOWN);
		// scrollOffset counts the rows scrolled off the top.
		assertEquals(1, game.getInt("scrollOffset"));
		game.press(Game.RIGHT);
		assertEquals(1, game.getInt("selected"));
		assertEquals(0, game.getInt("scrollOffset"));
		// Pages wrap: two LEFTs from page 1 reach page 4, so there are five pages.
		game.press(Game.LEFT, 2);
		assertEquals(4, game.getInt("selected"));
		game.press(Game.SOFT_RIGHT);
	}

	@Test
	public void languageEntrySwitchesTheTexts() throws Exception {
		game.chooseOnTitle(3);
		assertEquals(2, game.getInt("screenId"));
		game.press(Game.DOWN);
		game.press(Game.FIRE);
		assertEquals("Neues Spiel", ((String[]) game.get("langTexts"))[24]);
		// A second confirm switches back, so later tests see the English texts.
		game.press(Game.FIRE);
		assertEquals("New game", ((String[]) game.get("langTexts"))[24]);
		game.press(Game.SOFT_RIGHT);
	}

	@Test
	public void soundOffStartsNoPlayer() throws Exception {
		game.chooseOnTitle(3);
		game.press(Game.FIRE);
		assertEquals(0, game.getInt("options") & 1);
		game.press(Game.SOFT_RIGHT);
		game.chooseOnTitle(0);
		assertTrue(game.waitFor("mode", 65538, 10000));
		game.press('5');
		Thread.sleep(500);
		assertNull(game.get("midiPlayer"));
		assertEquals(-1, game.getInt("pendingSound"));
		// Sound goes back on for the later tests.
		game.set("options", game.getInt("options") | 1);
		game.call("changeMode", 196608);
	}

	@Test
	public void tuneStoppedWhileHiddenPlaysAgainOnItsNextRequest() throws Exception {
		game.call("playSound", 0);
		// The host hides the program: the tune is stopped and its player released.
		game.call("hideNotify");
		assertNull(game.get("midiPlayer"));
		// The title asks for the same tune again, as a confirm on it does.
		game.call("playSound", 0);
		assertEquals(Player.STARTED, ((Player) game.get("midiPlayer")).getState());
	}
}
