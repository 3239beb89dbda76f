package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.start();
        // The sound question comes first; confirming it with fire also turns the music on.
        game.waitForScreen(2);
        game.press(GameHarness.FIRE);
        game.waitForScreen(4);
        // The main menu opens with its cursor on the first entry.
        assertEquals(0, game.intOf("menuCursor"));
        // confirm on the sound question turned the music on
        assertTrue((Boolean) game.getStatic("GameScene", "musicOn"));
        // the data that the constructor reads is in place
        assertNotNull(game.getStatic("GameScene", "itemTemplates"));
        assertNotNull(game.getStatic("GameScene", "skillTemplates"));
    }
}
