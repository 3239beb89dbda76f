/*
 * Checks play in the world through the reflection harness: movement and walls, combat, doors
 * between scenes, pause, level-ups and dead actors. One game is started once, and a new game
 * begins before every test, so gold, hp and scene changes do not carry over. The helpers work by
 * calling game methods directly: `hold` keeps a key down for a set time, `actorOfType` searches
 * the active actors, and `placePlayerAt` moves the player next to an actor to trigger a strike or
 * a door. `pixel` paints one frame off screen and reads back a colour.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    private static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
        game.toMainMenu();
    }

    /** A new game from the main menu, as the player starts one. */
    @Before
    public void newGame() throws Exception {
        // Each test gets a fresh world even though the game object is shared.
        game.newGame();
    }

    /**
     * Calls keyPressed and keyReleased directly, so the key stays down for `millis` instead of a
     * single press. The extra 100 ms lets the game thread act on the release before the test reads
     * state.
     */
    private void hold(int key, long millis) throws Exception {
        game.call("keyPressed", key);
        Thread.sleep(millis);
        game.call("keyReleased", key);
        Thread.sleep(100);
    }

    /**
     * Only slots below activeCount are searched. It returns the first match or null; a killed
     * monster's type becomes -1, so it is no longer found as type 1.
     */
    private Object actorOfType(int type) throws Exception {
        int count = ((Number) game.getStatic("GameScene", "activeCount")).intValue();
        Object[] actors = (Object[]) game.getStatic("GameScene", "actors");
        for (int i = 0; i < count; i++) {
            if (game.intOf(actors[i], "type") == type) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Positions the player relative to the actor. For example, dx 10 and dy 0 put the player 10 px
     * to its right.
     */
    private void placePlayerAt(Object actor, int dx, int dy) throws Exception {
        game.set(game.player(), "posX", game.intOf(actor, "posX") + dx);
        game.set(game.player(), "posY", game.intOf(actor, "posY") + dy);
    }

    /**
     * Renders one frame into a fresh 240x320 image using a renderer from RendererPool. The mask
     * drops the alpha byte, so results compare as plain RGB.
     */
    private int pixel(int x, int y) throws Exception {
        Image image = Image.createImage(240, 320);
        Object renderer = game.call(game.type("RendererPool"), "obtain", image.getGraphics());
        game.call("paintScreen", renderer, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGameShowsSceneZeroWithActorsHudAndAreaMap() throws Exception {
        assertEquals(0, ((Number) game.getStatic("GameScene", "sceneId")).intValue());
        assertNotNull(game.player());
        assertTrue(((Number) game.getStatic("GameScene", "drawCount")).intValue() >= 5);
        // ground tiles under the world, the HUD image on top, the quick-slot bar's black strip below
        assertEquals(0x8c7850, pixel(40, 150));
        assertNotEquals(0, pixel(4, 4));
        assertEquals(0, pixel(4, 300));
        // Scene 0 is marked in the first plane and scene 1 is not yet; the door test expects both
        // after entering scene 1.
        boolean[][][] seen = (boolean[][][]) game.getStatic("GameScene", "collisionMap");
        assertTrue(seen[0][0][0]);
        assertFalse(seen[0][0][1]);
    }

    @Test
    public void arrowsMoveThePlayerUntilAWallAndTheCameraFollows() throws Exception {
        int x = game.intOf(game.player(), "posX");
        hold(GameHarness.RIGHT, 1500);
        // Holding right for 1.5 s must cover more than 40 px, and the camera must leave x 0.
        assertTrue(game.intOf(game.player(), "posX") > x + 40);
        Object camera = game.getStatic("GameScene", "camera");
        assertTrue(((Integer) game.call(camera, "getX")).intValue() > 0);
        // the wall on row 12 (y 192 to 207) stops the way down
        hold(GameHarness.DOWN, 1500);
        assertTrue(game.intOf(game.player(), "posY") < 192);
        // past the wall's end, down into the lower part: the view scrolls and keeps the player on screen
        game.set(game.player(), "posX", 300);
        hold(GameHarness.DOWN, 2500);
        // The extra wait lets the camera finish following before its position is read.
        Thread.sleep(500);
        int y = game.intOf(game.player(), "posY");
        int cameraY = ((Integer) game.call(camera, "getY")).intValue();
        assertTrue(y > 320 && cameraY > 0);
        // The player's on-screen y, posY minus camera y, must lie below the top 32 px and above
        // the 320-px screen height.
        assertTrue(y - cameraY > 32 && y - cameraY < 320);
    }

    @Test
    public void strikingAMonsterToDeathGivesExpAndGoldAndDeathEndsTheGame() throws Exception {
        Object monster = actorOfType(1);
        int hp = game.intOf(monster, "hp");
        placePlayerAt(monster, 10, 0);
        game.press(GameHarness.FIRE);
        assertTrue(game.intOf(monster, "hp") < hp);
        // Up to ten more strikes; the loop stops as soon as the monster's type is no longer 1.
        for (int i = 0; i < 10 && game.intOf(monster, "type") == 1; i++) {
            game.press(GameHarness.FIRE);
        }
        assertEquals(-1, game.intOf(monster, "type"));
        // Starting from a fresh game, one kill gives exactly 40 exp and 15 gold.
        assertEquals(40, game.intOf(game.player(), "exp"));
        assertEquals(15, game.intOf(game.player(), "gold"));
        // the next monster strikes back until the player falls: game over, then the main menu
        Object next = actorOfType(1);
        // With 1 hp, the first hit from the next monster ends the game on screen 34; FIRE there
        // returns to main menu screen 4.
        game.set(game.player(), "hp", 1);
        placePlayerAt(next, 10, 0);
        game.waitForScreen(34);
        game.press(GameHarness.FIRE);
        game.waitForScreen(4);
    }

    @Test
    public void aDoorTakesThePlayerToSceneOneWithItsStats() throws Exception {
        game.set(game.player(), "gold", 77);
        // At level 1, 100 exp fills the bar and reaches level 2, the level checked after the door.
        game.call(game.player(), "gainExp", 100);
        Object door = actorOfType(2);
        Object before = game.player();
        placePlayerAt(door, 0, 0);
        // A scene change replaces the player object. The test waits up to 10 s for that and fails
        // on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (game.player() == before) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        game.waitForScreen(10);
        assertEquals(1, ((Number) game.getStatic("GameScene", "sceneId")).intValue());
        assertEquals(48, game.intOf(game.player(), "posX"));
        assertEquals(240, game.intOf(game.player(), "posY"));
        // The new player starts at 48,240 in scene 1 but keeps the gold and level it had before.
        assertEquals(77, game.intOf(game.player(), "gold"));
        assertEquals(2, game.intOf(game.player(), "level"));
        boolean[][][] seen = (boolean[][][]) game.getStatic("GameScene", "collisionMap");
        assertTrue(seen[0][0][0] && seen[0][0][1]);
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndTheMenuReturnsToTheSameWorld() throws Exception {
        // Music is on, so resuming restarts track 0, as checked by trackIndex below.
        game.setStatic("GameScene", "musicOn", true);
        game.press(GameHarness.RIGHT_SOFT);
        assertTrue((Boolean) game.get("paused"));
        Object monster = actorOfType(1);
        int x = game.intOf(monster, "posX");
        placePlayerAt(monster, 60, 0);
        Thread.sleep(500);
        // Even with the player 60 px away, the monster does not move during 500 ms of pause.
        assertEquals(x, game.intOf(monster, "posX"));
        game.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) game.get("paused"));
        assertEquals(0, game.intOf("trackIndex"));
        // the first sound of a run may hold the game's thread while the synthesizer loads
        for (int i = 0; i < 50 && game.intOf(monster, "posX") == x; i++) {
            Thread.sleep(100);
        }
        assertNotEquals(x, game.intOf(monster, "posX"));
        // Sound is turned off again so the following steps and tests run without music.
        game.setStatic("GameScene", "musicOn", false);
        game.call("stopCurrentSound");

        int px = game.intOf(game.player(), "posX");
        game.press(GameHarness.LEFT_SOFT);
        // The left soft key opens screen 20. DOWN then FIRE returns to screen 10, and the
        // unchanged posX shows it is the same world rather than a new game.
        game.waitForScreen(20);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(10);
        assertEquals(px, game.intOf(game.player(), "posX"));
    }

    @Test
    public void collisionPlaneValuesListedByTheSceneBlock() throws Exception {
        Class<?> scene = game.type("GameScene");
        // a wall cell of row 12 and a free cell beside the player
        assertEquals(1, ((Integer) game.call(scene, "getTileValue", 100, 200, 2, false, false)).intValue());
        assertEquals(-1, ((Integer) game.call(scene, "getTileValue", 100, 150, 2, false, false)).intValue());
        // A point above the map, y -40, also gives -1.
        assertEquals(-1, ((Integer) game.call(scene, "getTileValue", 100, -40, 2, false, false)).intValue());
        // 208 is the first y below the wall row (192 to 207). Holding UP for 600 ms must leave
        // posY there, so the wall also blocks from below.
        game.set(game.player(), "posX", 100);
        game.set(game.player(), "posY", 208);
        hold(GameHarness.UP, 600);
        assertEquals(208, game.intOf(game.player(), "posY"));
    }

    @Test
    public void expPastSeveralLevelsRaisesEachAndRefills() throws Exception {
        Object player = game.player();
        game.set(player, "hp", 10);
        // 350 exp at level 1: 100 reaches level 2 with 250 left, 200 reaches level 3 with 50 left,
        // and maxExp becomes 300. Each level-up refills hp from 10 to maxHp.
        game.call(player, "gainExp", 100 + 200 + 50);
        assertEquals(3, game.intOf(player, "level"));
        assertEquals(50, game.intOf(player, "exp"));
        assertEquals(300, game.intOf(player, "maxExp"));
        assertEquals(game.intOf(player, "maxHp"), game.intOf(player, "hp"));
    }

    @Test
    public void aDeadSceneActorStaysInItsSlotHiddenAndStill() throws Exception {
        Object monster = actorOfType(1);
        int index = game.intOf(monster, "index");
        int drawn = ((Number) game.getStatic("GameScene", "drawCount")).intValue();
        // After flag 64 is set, the actor must keep its slot and index, gain flag 16, count one
        // less in drawCount and lose its animation.
        game.call(monster, "setFlag", 64, true);
        Thread.sleep(300);
        Object[] actors = (Object[]) game.getStatic("GameScene", "actors");
        assertEquals(monster, actors[index]);
        assertEquals(index, game.intOf(monster, "index"));
        assertTrue((Boolean) game.call(monster, "hasFlag", 16));
        assertEquals(drawn - 1, ((Number) game.getStatic("GameScene", "drawCount")).intValue());
        assertNull(game.get(monster, "animation"));
    }
}
