/*
 * Tests the world's NPCs: a talker's paged dialog, the shop, the skill master, the lottery, the
 * save point, and continuing a saved game from the main menu. One GameHarness game is shared by
 * the class, and every test begins with a new game whose monsters have flag 4 set. Saves are kept
 * in record store "Xy3", and tests that depend on having no save delete it through MIDletBridge
 * first.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class NpcTest {
    private static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameHarness.start();
        game.toMainMenu();
    }

    /** A new game in scene 0, with an empty bag and gold to spend. */
    @Before
    public void newGame() throws Exception {
        // A new game per test resets the bag, gold, skills and position that the previous test
        // changed.
        game.newGame();
        // the monsters keep away
        Object[] actors = (Object[]) game.getStatic("GameScene", "actors");
        // Sets flag 4 on each type-1 actor among the first five, so monsters stay out of the way.
        for (int i = 0; i < 5; i++) {
            if (game.intOf(actors[i], "type") == 1) {
                game.call(actors[i], "setFlag", 4, true);
            }
        }
    }

    /**
     * Deletes the save store. The exception thrown when there is no store yet is ignored.
     */
    private static void forgetSave() {
        try {
            MIDletBridge.getRecordStoreManager().deleteRecordStore("Xy3");
        } catch (Exception noSave) {
            // nothing saved yet
        }
    }

    /** Walks up to the NPC of the type and presses fire. */
    private void talkTo(int type) throws Exception {
        // Moves the player 16 pixels below the last active actor of that type, then gives the game
        // 100 ms to update before FIRE. If no actor matches, the player does not move.
        Object[] actors = (Object[]) game.getStatic("GameScene", "actors");
        int count = ((Number) game.getStatic("GameScene", "activeCount")).intValue();
        for (int i = 0; i < count; i++) {
            if (game.intOf(actors[i], "type") == type) {
                game.set(game.player(), "posX", game.intOf(actors[i], "posX"));
                game.set(game.player(), "posY", game.intOf(actors[i], "posY") + 16);
            }
        }
        Thread.sleep(100);
        game.press(GameHarness.FIRE);
    }

    private void gold(int amount) throws Exception {
        game.set(game.player(), "gold", amount);
    }

    private int gold() throws Exception {
        return game.intOf(game.player(), "gold");
    }

    /** Presses fire on a pop-up message and checks its text. */
    private void expectMessage(String text) throws Exception {
        // The message must be open with this text; one FIRE closes it.
        assertEquals(text, game.get("messageText"));
        game.press(GameHarness.FIRE);
        assertFalse((Boolean) game.get("messageOpen"));
    }

    @Test
    public void talkerSpeaksInPagesThenCloses() throws Exception {
        // Type 3 opens a dialog with two lines per page. For example, 5 lines make (5+1)/2 = 3
        // pages: two FIRE presses show pages 1 and 2, and the last FIRE closes the dialog. After
        // that, RIGHT must move the player again.
        talkTo(3);
        assertTrue((Boolean) game.getStatic("GameScene", "dialogActive"));
        assertEquals("村长", game.getStatic("GameScene", "dialogTitle"));
        assertNotNull(game.getStatic("GameScene", "panelImage"));
        int lines = ((Number) game.getStatic("GameScene", "dialogLineCount")).intValue();
        for (int page = 1; page < (lines + 1) / 2; page++) {
            game.press(GameHarness.FIRE);
            assertEquals(page, ((Number) game.getStatic("GameScene", "dialogPage")).intValue());
        }
        game.press(GameHarness.FIRE);
        assertFalse((Boolean) game.getStatic("GameScene", "dialogActive"));
        int x = game.intOf(game.player(), "posX");
        game.press(GameHarness.RIGHT);
        assertTrue(game.intOf(game.player(), "posX") > x);
    }

    @Test
    public void shopBuysSellsAndUpgrades() throws Exception {
        // Shop is screen 32. FIRE, FIRE, UP, FIRE buys two potions at 50 each: 1000 - 100 = 900.
        // With gold 10, a further buy fails with a message.
        gold(1000);
        talkTo(4);
        game.waitForScreen(32);
        // buy two potions at 50
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        assertEquals(900, gold());
        assertEquals(2, game.intOf(game.call(game.inventory(), "findById", 20), "count"));
        gold(10);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        expectMessage("金钱不足");
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.RIGHT_SOFT);
        // sell one potion at half price, then the worn sword's whole stack
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(35, gold());
        assertEquals(1, game.intOf(game.call(game.inventory(), "findById", 20), "count"));
        Object sword = game.item(0);
        game.call(game.inventory(), "add", sword);
        game.call(game.type("GameScene"), "equipItem", sword, 0);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(135, gold());
        Object[] worn = (Object[]) game.get(game.getStatic("GameScene", "equipList"), "items");
        assertEquals(-1, game.intOf(worn[0], "id"));
        game.press(GameHarness.RIGHT_SOFT);
        // upgrade: the potion cannot, the sword needs 600
        game.call(game.inventory(), "add", game.item(0));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        expectMessage("无法升级");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expectMessage("金钱不足");
        gold(700);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expectMessage("升级成功");
        assertEquals(100, gold());
        assertEquals(-1, ((Integer) game.call(game.inventory(), "indexOf", 0)).intValue());
        assertEquals(1, game.intOf(game.call(game.inventory(), "findById", 1), "count"));
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(10);
    }

    @Test
    public void masterSellsAndUpgradesSkills() throws Exception {
        // Master is screen 36. Buying the first skill fails with 100 gold and costs 300 with 1000
        // (leaving 700). Buying it again is refused, and the next skill is refused for level.
        gold(100);
        talkTo(5);
        game.waitForScreen(36);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        expectMessage("金钱不足");
        gold(1000);
        game.press(GameHarness.FIRE);
        expectMessage("购买成功");
        assertEquals(700, gold());
        game.press(GameHarness.FIRE);
        expectMessage("技能已存在");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expectMessage("等级不足");
        // upgrade the owned skill: stage 1 costs 400
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        expectMessage("升级成功");
        assertEquals(300, gold());
        Object skill = game.call(game.getStatic("GameScene", "magicList"), "get", 0);
        assertEquals(2, game.intOf(skill, "stage"));
        gold(10000);
        game.press(GameHarness.FIRE);
        expectMessage("升级成功");
        game.press(GameHarness.FIRE);
        expectMessage("升级成功");
        game.press(GameHarness.FIRE);
        expectMessage("已经为最大等级");
        assertEquals(4, game.intOf(skill, "stage"));
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(10);
    }

    @Test
    public void lotteryDrawCostsGoldAddsAnItemAndBackSaves() throws Exception {
        // Lottery is screen 37. A draw costs 2000: 5000 - 2000 = 3000. It adds one entry, and its
        // message starts with the checked prefix.
        talkTo(6);
        game.waitForScreen(37);
        game.press(GameHarness.FIRE);
        gold(100);
        game.press(GameHarness.FIRE);
        expectMessage("金钱不足");
        gold(5000);
        game.press(GameHarness.FIRE);
        assertEquals(3000, gold());
        assertEquals(1, game.intOf(game.inventory(), "count"));
        assertTrue(((String) game.get("messageText")).startsWith("得到("));
        game.press(GameHarness.FIRE);
        // every family of four can be drawn, not only the first two (ids 0 to 7)
        boolean laterFamily = false;
        // Up to 30 more paid draws, stopping as soon as any item with id 8 or more is in the bag.
        for (int draw = 0; draw < 30 && !laterFamily; draw++) {
            gold(2000);
            game.press(GameHarness.FIRE);
            game.press(GameHarness.FIRE);
            Object[] items = (Object[]) game.get(game.inventory(), "items");
            for (int i = 0; i < game.intOf(game.inventory(), "count"); i++) {
                laterFamily |= game.intOf(items[i], "id") >= 8;
            }
        }
        assertTrue(laterFamily);
        // Leaving the lottery returns to the world and must have written a save.
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(10);
        assertTrue((Boolean) game.call(game.type("GameScene"), "hasSavedGame"));
    }

    @Test
    public void savePointAsksThenSavesOrGoesBack() throws Exception {
        // The save point (type 7) opens screen 33 with saveState 1. Backing out saves nothing.
        forgetSave();
        talkTo(7);
        game.waitForScreen(33);
        assertEquals(1, ((Number) game.getStatic("GameScene", "saveState")).intValue());
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(10);
        assertFalse((Boolean) game.call(game.type("GameScene"), "hasSavedGame"));
        // a store that can't take the save (its record 1 is gone): not told as saved, asked again
        RecordStore store = RecordStore.openRecordStore("Xy3", true);
        store.addRecord(new byte[1], 0, 1);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        talkTo(7);
        game.waitForScreen(33);
        // Confirming a save against that store leaves screen 33 and saveState 1 after 1.5 s.
        game.press(GameHarness.FIRE);
        Thread.sleep(1500);
        assertEquals(33, game.screen());
        assertEquals(1, ((Number) game.getStatic("GameScene", "saveState")).intValue());
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(10);
        forgetSave();
        talkTo(7);
        game.waitForScreen(33);
        game.press(GameHarness.FIRE);
        // With no store, a save should reach saveState 2; this polls up to 40 × 50 ms = 2 s before
        // checking for the save.
        for (int i = 0; i < 40 && ((Number) game.getStatic("GameScene", "saveState")).intValue() != 2; i++) {
            Thread.sleep(50);
        }
        assertTrue((Boolean) game.call(game.type("GameScene"), "hasSavedGame"));
        game.waitForScreen(10);
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        // a game worth saving: scene 1, level 3, a worn sword, potions, a skill at stage 2
        game.call(game.player(), "gainExp", 300);
        game.call(game.inventory(), "add", game.item(20));
        game.call(game.inventory(), "add", game.item(20));
        Object sword = game.item(0);
        game.call(game.inventory(), "add", sword);
        game.call(game.type("GameScene"), "equipItem", sword, 0);
        Object skill = game.type("Unit").getConstructor(int.class).newInstance(1);
        game.call(skill, "advanceStage");
        game.call(game.getStatic("GameScene", "magicList"), "add", skill);
        Object slots = game.getStatic("GameScene", "itemSlots");
        game.call(slots, "set", game.call(game.inventory(), "findById", 20), 5);
        game.call(slots, "set", skill, 6);
        ((short[]) game.getStatic("GameScene", "flagArray"))[7] = 3;
        game.setStatic("GameScene", "sceneId", 1);
        game.set(game.player(), "posX", 150);
        game.set(game.player(), "posY", 170);
        game.set(game.player(), "hp", 55);
        game.call(game.type("GameScene"), "saveGameData");
        // The player's numbers are captured right after saving, so the loaded game must match them
        // exactly.
        int[] stats = stats();

        // lose it all, then continue from the main menu
        game.call("setScreen", 4, 15, null);
        game.waitForScreen(4);
        game.call(game.inventory(), "clear");
        game.call(game.getStatic("GameScene", "magicList"), "clear");
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(10);
        assertEquals(1, ((Number) game.getStatic("GameScene", "sceneId")).intValue());
        assertArrayEquals(stats, stats());
        assertEquals(2, game.intOf(game.call(game.inventory(), "findById", 20), "count"));
        Object[] worn = (Object[]) game.get(game.getStatic("GameScene", "equipList"), "items");
        assertEquals(0, game.intOf(worn[0], "id"));
        assertTrue((Boolean) game.get(worn[0], "isEquipped"));
        Object loaded = game.call(game.getStatic("GameScene", "magicList"), "get", 0);
        assertEquals(1, game.intOf(loaded, "id"));
        assertEquals(2, game.intOf(loaded, "stage"));
        slots = game.getStatic("GameScene", "itemSlots");
        assertEquals(20, game.intOf(game.call(slots, "get", 5), "id"));
        // Slot 6 must hold the loaded skill itself, and slot 0, never filled, stays empty.
        assertEquals(loaded, game.call(slots, "get", 6));
        assertNull(game.call(slots, "get", 0));
        assertEquals(3, ((short[]) game.getStatic("GameScene", "flagArray"))[7]);
        // collisionMap[0][0][0] and [0][0][1] must be true after loading.
        boolean[][][] seen = (boolean[][][]) game.getStatic("GameScene", "collisionMap");
        assertTrue(seen[0][0][0] && seen[0][0][1]);
    }

    private int[] stats() throws Exception {
        // Fourteen player fields read in a fixed order, so two snapshots compare element by
        // element.
        String[] names = {"posX", "posY", "hp", "maxHp", "mp", "maxMp", "exp", "maxExp", "level", "attack", "defense",
            "agility", "intellect", "hitCount"};
        int[] values = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            values[i] = game.intOf(game.player(), names[i]);
        }
        return values;
    }

    @Test
    public void continueWithoutASaveEntersTheWorldAsItWas() throws Exception {
        // With no save, continue still enters the world. resetPending is false and a player
        // exists.
        forgetSave();
        game.call("setScreen", 4, 15, null);
        game.waitForScreen(4);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(10);
        assertFalse((Boolean) game.get("resetPending"));
        assertNotNull(game.getStatic("Actor", "player"));
    }
}
