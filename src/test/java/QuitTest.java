/*
 * Checks the quit path from the title: the right soft key opens the quit question (screen 13),
 * LEFT and FIRE answer yes, and within ten seconds the host must report another current MIDlet,
 * while the old canvas keeps its last nextMode and closingFrame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the quit question's "yes" plays the closing animation and ends the MIDlet. */
public class QuitTest {
	@Test
	public void yesEndsTheMidlet() throws Exception {
		Game game = Game.start("memory");
		game.press('5');
		game.press(Game.SOFT_RIGHT);
		assertEquals(13, game.getInt("screenId"));
		game.press(Game.LEFT);
		game.press(Game.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == game.midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() != game.midlet);
		assertEquals(458752, game.getInt("nextMode"));
		assertEquals(10, game.getInt("closingFrame"));
	}
}
