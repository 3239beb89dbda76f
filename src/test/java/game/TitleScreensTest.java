/*
 * Exercises the main menu and the screens it opens, with sound declined at start. All tests share
 * one game, started once. Each test first calls toEntry, which forces screen 4 and sets the
 * cursor, so the tests do not depend on their order. A listener records the text of every emulator
 * message, and the channel-page tests read those texts to see what the host was asked to open.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class TitleScreensTest {
    /**
     * Shared by every test, so each test must leave it in a state that toEntry can recover from.
     */
    private static GameHarness game;
    /**
     * Touched only inside blocks synchronized on the list, both by the listener and by the test
     * methods.
     */
    private static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void startWithoutSound() throws Exception {
        // Registered before the game starts, so messages from the whole run are captured.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        game = GameHarness.start();
        game.toMainMenu();
        // The music test relies on this: its first FIRE is expected to turn the music on.
        assertFalse((Boolean) game.getStatic("GameScene", "musicOn"));
    }

    private void toEntry(int entry) throws Exception {
        // Forces screen 4, wherever the previous test left the game.
        game.call("setScreen", 4, 2, null);
        game.waitForScreen(4);
        // The cursor clamps at 0 and the last entry is 6, so seven UP presses reach the top from
        // any entry. Then `entry` DOWN presses leave the cursor equal to `entry`.
        for (int i = 0; i < 7; i++) {
            game.press(GameHarness.UP);
        }
        for (int i = 0; i < entry; i++) {
            game.press(GameHarness.DOWN);
        }
        assertEquals(entry, game.intOf("menuCursor"));
    }

    @Test
    public void menuCursorStopsAtBothEnds() throws Exception {
        toEntry(0);
        game.press(GameHarness.UP);
        assertEquals(0, game.intOf("menuCursor"));
        // Nine presses go past the last index, 6, so the cursor clamps there rather than wrapping.
        for (int i = 0; i < 9; i++) {
            game.press(GameHarness.DOWN);
        }
        assertEquals(6, game.intOf("menuCursor"));
    }

    @Test
    public void aboutAndHelpScrollInAndGoBack() throws Exception {
        for (int entry = 3; entry <= 4; entry++) {
            toEntry(entry);
            game.press(GameHarness.FIRE);
            // Entry 4 opens screen 5 and entry 3 opens screen 6.
            game.waitForScreen(entry == 4 ? 5 : 6);
            assertTrue((Boolean) game.getStatic("GameScene", "dialogOpen"));
            int y = game.intOf("scrollY");
            Thread.sleep(300);
            // scrollY falls over 300 ms with no key pressed, so the text scrolls by itself.
            assertTrue(game.intOf("scrollY") < y);
            game.press(GameHarness.RIGHT_SOFT);
            game.waitForScreen(4);
        }
    }

    @Test
    public void musicScreenTogglesTheMenuMusic() throws Exception {
        toEntry(5);
        game.press(GameHarness.FIRE);
        game.waitForScreen(7);
        game.press(GameHarness.FIRE);
        assertTrue((Boolean) game.getStatic("GameScene", "musicOn"));
        // the music is loaded and started on the game thread, just after musicOn is set
        Player menuMusic = null;
        // Polls for up to about 5 s, in 100 ms steps, until slot 0 of players holds a started
        // Player.
        for (int i = 0; i < 50 && (menuMusic == null || menuMusic.getState() != Player.STARTED); i++) {
            Thread.sleep(100);
            Player[] players = (Player[]) game.getStatic("GameScene", "players");
            menuMusic = players == null ? null : players[0];
        }
        assertEquals(Player.STARTED, menuMusic.getState());
        // playing the music that is playing starts it again
        game.call(game.type("GameScene"), "playSound", 0, -1);
        // Slot 0 is read again because playSound may have put a new Player there.
        menuMusic = ((Player[]) game.getStatic("GameScene", "players"))[0];
        assertEquals(Player.STARTED, menuMusic.getState());
        game.press(GameHarness.FIRE);
        assertFalse((Boolean) game.getStatic("GameScene", "musicOn"));
        // Turning the music off empties slot 0, not just pauses it.
        assertEquals(null, ((Player[]) game.getStatic("GameScene", "players"))[0]);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(4);
    }

    @Test
    public void exitAsksThenShowsThePromoWithTheChannelPage() throws Exception {
        toEntry(6);
        game.press(GameHarness.FIRE);
        // The first FIRE only asks; the right soft key cancels the question without leaving.
        assertTrue((Boolean) game.getStatic("GameScene", "confirmExit"));
        game.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) game.getStatic("GameScene", "confirmExit"));
        // One FIRE asks again and the next confirms, which leads to screen 38.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.waitForScreen(38);
        // Cleared just before the FIRE under test, so older messages cannot satisfy the check.
        forgetMessages();
        game.press(GameHarness.FIRE);
        assertChannelPageRequested();
        // Cleared so that tests running later on the shared game do not find a pending exit
        // question.
        game.setStatic("GameScene", "confirmExit", false);
    }

    @Test
    public void extrasEntryOpensTheChannelPage() throws Exception {
        toEntry(2);
        forgetMessages();
        game.press(GameHarness.FIRE);
        assertChannelPageRequested();
    }

    private static void forgetMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /** The host was asked to open the game channel page. */
    private static void assertChannelPageRequested() throws Exception {
        // Gives the request 300 ms to reach the listener; on failure the assert prints all
        // recorded texts.
        Thread.sleep(300);
        synchronized (messages) {
            assertTrue(messages.toString(), messages.toString().contains("http://wap.gamechannel.example"));
        }
    }
}
