/*
 * Drives the in-game menu, the equipment, item, skill and quick-slot tabs, and the item list
 * through one shared GameHarness. It presses keys as a player would and reads or writes the game's
 * static and instance fields by reflection. One game is started for the whole class, so each
 * test's changes would carry into the next. The @Before method puts the world back into a known
 * state before every test: screen 10, empty bag, nothing worn, no skills, empty slots and full qi.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static GameHarness game;

    @BeforeClass
    public static void start() throws Exception {
        // Startup order matters: the main menu (screen 4) must be reached before newGame can pick
        // its first entry and wait for the world, screen 10.
        game = GameHarness.start();
        game.toMainMenu();
        game.newGame();
    }

    /** Each test starts in the world with an empty bag, nothing worn, no skills and slot page 0. */
    @Before
    public void backToTheWorld() throws Exception {
        // A test may end on any menu screen, so the world is set directly, and the wait stops keys
        // being pressed while loading or fading.
        game.call("setScreen", 10, 0, null);
        game.waitForScreen(10);
        // Both overlays would otherwise take the key presses meant for the world or menu.
        game.setStatic("GameScene", "pauseMenuOpen", false);
        game.set("messageOpen", false);
        game.call(game.inventory(), "clear");
        // The worn list is swapped for a fresh five-entry ItemList instead of being emptied in
        // place.
        game.setStatic("GameScene", "equipList", game.type("ItemList").getConstructor(int.class).newInstance(5));
        game.call(game.getStatic("GameScene", "magicList"), "clear");
        // The slot list is forced to eight entries, then each one is nulled, so earlier tests'
        // items and skills vanish from the quick keys.
        game.call(game.getStatic("GameScene", "itemSlots"), "setSize", 8);
        game.setStatic("GameScene", "levelCap", 0);
        for (int i = 0; i < 8; i++) {
            game.call(game.getStatic("GameScene", "itemSlots"), "set", null, i);
        }
        // Skill tests spend mp, so it is refilled to maxMp each time.
        game.set(game.player(), "mp", game.get(game.player(), "maxMp"));
    }

    /**
     * Adds count separate copies of one template; copies with the same id stack into one entry, as
     * itemListStacksRemovesFiltersAndScrolls shows.
     */
    private void give(int id, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            game.call(game.inventory(), "add", game.item(id));
        }
    }

    /**
     * Opens the pause menu (20), fires its first entry to reach the first tab (21), then steps
     * RIGHT through the tabs in the order 21, 22, 28, 30, 31 until screen is reached. For example,
     * openTab(28) presses RIGHT twice, waiting for 22 and then 28. screen must be one of these
     * five.
     */
    private void openTab(int screen) throws Exception {
        game.press(GameHarness.LEFT_SOFT);
        game.waitForScreen(20);
        game.press(GameHarness.FIRE);
        game.waitForScreen(21);
        int[] tabs = {21, 22, 28, 30, 31};
        for (int i = 0; tabs[i] != screen; i++) {
            game.press(GameHarness.RIGHT);
            game.waitForScreen(tabs[i + 1]);
        }
    }

    private void paint() throws Exception {
        // Renders one frame into an off-screen 240×320 image through a pooled renderer. The skill
        // test calls it twice to see the description scroll move between frames.
        Image image = Image.createImage(240, 320);
        Object renderer = game.call(game.type("RendererPool"), "obtain", image.getGraphics());
        game.call("paintScreen", renderer, image.getGraphics());
    }

    @Test
    public void inGameMenuEntriesOpenTheirScreensAndReturn() throws Exception {
        game.press(GameHarness.LEFT_SOFT);
        game.waitForScreen(20);
        // Six DOWN presses leave pauseCursor on entry 4, as the assertion requires.
        for (int i = 0; i < 6; i++) {
            game.press(GameHarness.DOWN);
        }
        assertEquals(4, ((Number) game.getStatic("GameScene", "pauseCursor")).intValue());
        // Firing entry 4 sets animsLoaded, and RIGHT_SOFT clears it again.
        game.press(GameHarness.FIRE);
        assertTrue((Boolean) game.getStatic("GameScene", "animsLoaded"));
        game.press(GameHarness.RIGHT_SOFT);
        assertFalse((Boolean) game.getStatic("GameScene", "animsLoaded"));
        // Steps UP to entry 3 and then entry 2; they open screens 12 and 7, and RIGHT_SOFT returns
        // each to the menu.
        for (int entry = 3; entry >= 2; entry--) {
            game.press(GameHarness.UP);
            game.press(GameHarness.FIRE);
            game.waitForScreen(entry == 3 ? 12 : 7);
            game.press(GameHarness.RIGHT_SOFT);
            game.waitForScreen(20);
        }
        // Three more UP presses reach the entry that opens the first tab (21). Then DOWN and FIRE
        // on the menu return to the world.
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.waitForScreen(21);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(20);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(10);
    }

    @Test
    public void backToMainMenuLeavesTheWorldAndANewGameStartsEmpty() throws Exception {
        // Gives the player a worn item, a skill placed in slot 6 and levelCap 1, so the new game
        // has something to clear.
        give(0, 1);
        game.call(game.type("GameScene"), "equipItem", game.call(game.inventory(), "findById", 0), 0);
        Object skill = game.type("Unit").getConstructor(int.class).newInstance(0);
        game.call(game.getStatic("GameScene", "magicList"), "add", skill);
        game.call(game.getStatic("GameScene", "itemSlots"), "set", skill, 6);
        game.setStatic("GameScene", "levelCap", 1);
        game.press(GameHarness.LEFT_SOFT);
        game.waitForScreen(20);
        // Four DOWN presses, then FIRE twice (the entry and its confirmation), leave the world for
        // the main menu, which drops the camera.
        for (int i = 0; i < 4; i++) {
            game.press(GameHarness.DOWN);
        }
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.waitForScreen(4);
        assertNull(game.getStatic("GameScene", "camera"));
        game.newGame();
        assertTrue((Boolean) game.call(game.inventory(), "isEmpty"));
        // An empty worn position holds an item with id -1 rather than null.
        Object[] worn = (Object[]) game.get(game.getStatic("GameScene", "equipList"), "items");
        assertEquals(-1, game.intOf(worn[0], "id"));
        assertEquals(0, game.intOf(game.getStatic("GameScene", "magicList"), "size"));
        Object slots = game.getStatic("GameScene", "itemSlots");
        assertEquals(8, game.intOf(slots, "size"));
        assertNull(game.call(slots, "get", 6));
        assertEquals(0, ((Number) game.getStatic("GameScene", "levelCap")).intValue());
    }

    @Test
    public void tabsSwitchInOrderBothWaysAndBackReturnsToTheMenu() throws Exception {
        // From the last tab, LEFT visits 30, 28, 22 and 21 in turn. A fifth LEFT on 21 stays put,
        // so the tabs do not wrap.
        openTab(31);
        int[] tabs = {30, 28, 22, 21};
        for (int i = 0; i < tabs.length; i++) {
            game.press(GameHarness.LEFT);
            game.waitForScreen(tabs[i]);
        }
        game.press(GameHarness.LEFT);
        assertEquals(21, game.screen());
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(20);
    }

    @Test
    public void equippingWearsTheItemChangesStatsAndRefusesTheWornOne() throws Exception {
        // Two of item 0 and one of item 1. Wearing item 0 adds 5 strength, and swapping to item 1
        // gives +12 over the base.
        give(0, 2);
        give(1, 1);
        int strength = game.intOf(game.player(), "strength");
        openTab(22);
        // FIRE picks the worn position, FIRE opens the choice screen 23, and FIRE there wears the
        // first item listed.
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        game.waitForScreen(23);
        game.press(GameHarness.FIRE);
        game.waitForScreen(22);
        Object equipList = game.getStatic("GameScene", "equipList");
        Object[] worn = (Object[]) game.get(equipList, "items");
        assertEquals(0, game.intOf(worn[0], "id"));
        assertEquals(strength + 5, game.intOf(game.player(), "strength"));
        // wearing one of a stack of two leaves both in the bag
        assertEquals(2, game.intOf(game.call(game.inventory(), "findById", 0), "count"));
        // the better sword replaces it: the first comes off
        Object first = worn[0];
        // DOWN picks the second entry, item 1. Wearing it takes item 0 off, and worn[0] now reads
        // id 1.
        game.press(GameHarness.FIRE);
        game.waitForScreen(23);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(22);
        assertEquals(1, game.intOf(worn[0], "id"));
        assertFalse((Boolean) game.get(first, "isEquipped"));
        assertEquals(strength + 12, game.intOf(game.player(), "strength"));
        // the one already worn is refused
        game.press(GameHarness.FIRE);
        game.waitForScreen(23);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertEquals("已经装备", game.get("messageText"));
        game.press(GameHarness.FIRE);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(22);
    }

    @Test
    public void usingAPotionHealsAndShrinksThenEmptiesTheStack() throws Exception {
        // Two potions and hp 10. The first use restores hp to maxHp and leaves a stack of 1; the
        // second removes the entry, so indexOf gives -1.
        give(20, 2);
        game.set(game.player(), "hp", 10);
        openTab(30);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        assertEquals(game.intOf(game.player(), "maxHp"), game.intOf(game.player(), "hp"));
        assertEquals(1, game.intOf(game.call(game.inventory(), "findById", 20), "count"));
        game.press(GameHarness.FIRE);
        assertEquals(-1, ((Integer) game.call(game.inventory(), "indexOf", 20)).intValue());
    }

    @Test
    public void skillListShowsOwnedSkillsAndScrollsTheDescription() throws Exception {
        // A stage-1 skill advanced once. FIRE on the skill tab sets dropped, and two painted
        // frames must give different detailScroll values.
        Object skill = game.type("Unit").getConstructor(int.class).newInstance(1);
        game.call(skill, "advanceStage");
        game.call(game.getStatic("GameScene", "magicList"), "add", skill);
        openTab(28);
        game.press(GameHarness.FIRE);
        assertTrue((Boolean) game.getStatic("GameScene", "dropped"));
        paint();
        int x = ((Number) game.getStatic("GameScene", "detailScroll")).intValue();
        paint();
        assertNotEquals(x, ((Number) game.getStatic("GameScene", "detailScroll")).intValue());
    }

    @Test
    public void quickSlotsTakeItemsAndSkillsAndKeysUseThemInTheWorld() throws Exception {
        // Two potions and skill 0. On the slot tab, the potion goes into slot 1 and the skill into
        // slot 2. The potion slot holds the very inventory stack (assertSame), not a copy.
        give(20, 2);
        game.call(game.getStatic("GameScene", "magicList"), "add", game.type("Unit").getConstructor(int.class).newInstance(0));
        openTab(31);
        // slot 1: the potion
        game.press(GameHarness.FIRE);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.FIRE);
        Object slots = game.getStatic("GameScene", "itemSlots");
        assertSame(game.call(game.inventory(), "findById", 20), game.call(slots, "get", 1));
        // slot 2: the healing skill
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        assertEquals(0, game.intOf(game.call(slots, "get", 2), "id"));
        // Two RIGHT_SOFT presses leave the slot tab and then its picker, reaching the menu (20).
        // DOWN and FIRE return to the world.
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitForScreen(20);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.waitForScreen(10);

        game.set(game.player(), "hp", 10);
        // Key '9' uses slot 1 and key '*' uses slot 2.
        game.press('9');
        assertEquals(game.intOf(game.player(), "maxHp"), game.intOf(game.player(), "hp"));
        game.set(game.player(), "hp", 10);
        int mp = game.intOf(game.player(), "mp");
        // The healing skill costs 10 mp and restores 30% of maxHp. With maxHp 100, hp goes from 10
        // to 10 + 100*30/100 = 40.
        game.press('*');
        assertEquals(mp - 10, game.intOf(game.player(), "mp"));
        assertEquals(10 + game.intOf(game.player(), "maxHp") * 30 / 100, game.intOf(game.player(), "hp"));
        // the last potion is used up elsewhere: its key heals nothing and the slot empties
        game.call(game.inventory(), "remove", game.item(20));
        game.set(game.player(), "hp", 10);
        game.press('9');
        assertEquals(10, game.intOf(game.player(), "hp"));
        assertNull(game.call(slots, "get", 1));
        // The first '0' sets levelCap to 1; the second press is not checked.
        game.press('0');
        assertEquals(1, ((Number) game.getStatic("GameScene", "levelCap")).intValue());
        game.press('0');
    }

    @Test
    public void skillsCheckLevelAndQiThenStrikeAndSummon() throws Exception {
        // Slot 0 is used by key '7'. Skill 1 first fails on level, and after applyLevel 2 it fails
        // on mp 5.
        Object slots = game.getStatic("GameScene", "itemSlots");
        Object sword = game.type("Unit").getConstructor(int.class).newInstance(1);
        game.call(slots, "set", sword, 0);
        game.press('7');
        assertEquals("等级不足", game.get("messageText"));
        game.call(game.player(), "applyLevel", 2);
        game.set(game.player(), "mp", 5);
        game.press('7');
        assertEquals("气力不足", game.get("messageText"));
        game.set(game.player(), "mp", 50);
        // a monster within the skill's reach takes its damage, and a summon appears
        Object[] actors = (Object[]) game.getStatic("GameScene", "actors");
        Object monster = null;
        // Finds the first actor of type 1 (a monster) and places the player 40 pixels to its right
        // on the same row, within the skill's reach.
        for (int i = 0; monster == null; i++) {
            if (game.intOf(actors[i], "type") == 1) {
                monster = actors[i];
            }
        }
        game.set(game.player(), "posX", game.intOf(monster, "posX") + 40);
        game.set(game.player(), "posY", game.intOf(monster, "posY"));
        int hp = game.intOf(monster, "hp");
        int count = ((Number) game.getStatic("GameScene", "activeCount")).intValue();
        game.press('7');
        // mp goes from 50 to 35, so one cast costs 15. The monster either loses hp or stops being
        // type 1, and one summon raises activeCount.
        assertEquals(35, game.intOf(game.player(), "mp"));
        assertTrue(game.intOf(monster, "hp") < hp || game.intOf(monster, "type") != 1);
        assertEquals(count + 1, ((Number) game.getStatic("GameScene", "activeCount")).intValue());
        // three summons at once: as each ends it leaves the live actors, and the others stay in them
        game.press('7');
        game.press('7');
        assertEquals(count + 3, ((Number) game.getStatic("GameScene", "activeCount")).intValue());
        Thread.sleep(3000);
        assertEquals(count, ((Number) game.getStatic("GameScene", "activeCount")).intValue());
    }

    @Test
    public void itemListStacksRemovesFiltersAndScrolls() throws Exception {
        // pausedAnim stays true while the lists are tested and is cleared in finally, even when an
        // assertion fails.
        game.setStatic("GameScene", "pausedAnim", true);
        try {
            Object list = game.type("ItemList").newInstance();
            game.call(list, "add", game.item(20));
            game.call(list, "add", game.item(20));
            game.call(list, "add", game.item(0));
            // count counts entries, not pieces: two potions and one item 0 give 2 entries, and the
            // potion entry has count 2.
            assertEquals(2, game.intOf(list, "count"));
            assertEquals(2, game.intOf(game.call(list, "findById", 20), "count"));
            // the filtered list shares the items
            Object swords = game.call(list, "filterByType", 1);
            assertEquals(1, game.intOf(swords, "count"));
            assertSame(game.call(list, "findById", 0), game.call(swords, "current"));
            // Each remove of a potion takes one piece from the stack. The second remove drops the
            // entry, leaving item 0 as the current entry.
            game.call(list, "remove", game.item(20));
            assertEquals(1, game.intOf(game.call(list, "findById", 20), "count"));
            game.call(list, "remove", game.item(20));
            assertEquals(1, game.intOf(list, "count"));
            assertEquals(0, game.intOf(game.call(list, "current"), "id"));
            assertTrue((Boolean) game.call(game.type("ItemList").newInstance(), "isEmpty"));

            // seven rows, three shown: the window follows the selection and stops at the ends
            Object rows = game.type("ItemList").newInstance();
            for (int id = 10; id < 17; id++) {
                Object blank = game.type("Item").newInstance();
                game.set(blank, "id", (short) id);
                game.call(rows, "add", blank);
            }
            game.call(rows, "setup", 0, 3, 36);
            // With pressed set to 4 at the top, navigate returns false. With pressed set to 8, six
            // moves succeed and a seventh fails at the end. selected is then 6 and firstVisible is
            // 6-3+1 = 4.
            game.setStatic("BaseScreen", "pressed", 4);
            assertFalse((Boolean) game.call(rows, "navigate"));
            game.setStatic("BaseScreen", "pressed", 8);
            for (int i = 0; i < 6; i++) {
                assertTrue((Boolean) game.call(rows, "navigate"));
            }
            assertFalse((Boolean) game.call(rows, "navigate"));
            assertEquals(6, game.intOf(rows, "selected"));
            assertEquals(4, game.intOf(rows, "firstVisible"));
            // Clears the faked key state so the world does not act on it after this test.
            game.setStatic("BaseScreen", "pressed", 0);
        } finally {
            game.setStatic("GameScene", "pausedAnim", false);
        }
    }
}
