/*
 * Drives the game from the main menu to exit: with confirmExit forced on, FIRE leads to screen 38,
 * where the right soft key must leave menuOpen true and the emulator reporting a different current
 * MIDlet from the one captured before.
 */
package game;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void backOnThePromoScreenEndsTheMidlet() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.setStatic("GameScene", "confirmExit", true);
        game.press(GameHarness.FIRE);
        game.waitForScreen(38);
        game.press(GameHarness.RIGHT_SOFT);
        Thread.sleep(500);
        assertTrue((Boolean) game.get("menuOpen"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
