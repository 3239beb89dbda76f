package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScene extends BaseScreen implements Runnable, PlayerListener {
    public Main main;
    public boolean running;
    public boolean paused;
    public static Font font;
    public static final int LINE_HEIGHT;
    public static final int LABEL_GLYPH_WIDTH;
    public static final int DIGIT_GLYPH_WIDTH;
    public static int scrollX;
    public int[] slots = new int[4];
    public String messageText;
    public boolean messageShown;
    public boolean messageCentered;
    public boolean messageBlocking;
    public int messageX;
    public int messageY;
    public int messageTimer;
    public static final String[] MENU_LABELS;
    public static final int PANEL_LEFT;
    public static final int PANEL_TOP;
    public static final int PANEL_WIDTH;
    public static final int PANEL_HEIGHT;
    public static final int PANEL_GAP;
    public static String[] tipTexts;
    public static final int PAGE_SIZE;
    public static int currentTab;
    public static final String[] TAB_TITLES;
    public static final int LEFT_VALUE_X;
    public static final int RIGHT_VALUE_X;
    public static ItemList equipList;
    public static ItemList selectList;
    public static Item[] itemTable;
    public static ItemList inventory;
    public static boolean skillBlocked;

    /**
     * Each stat sits in its own 18 px panel, with rows 28 px apart. Every label character used
     * appears in the 17-character charset passed with image 52.
     */
    private void paintStatus(SpriteRenderer spriteRenderer, Graphics graphics2d) {
        fillScreen(graphics2d, 0);
        drawHeader(spriteRenderer, graphics2d);
        spriteRenderer.drawImage(getImage(43), 14, 30, 0, 0);
        drawPanel(graphics2d, 80, 30, 140, 18);
        spriteRenderer.drawText(getImage(52), "等级", "力防灵体躲闪暴击护武经验气血等级金", 82, 32, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), "" + Actor.player.level, "0123456789/+-", 166, 33, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 58, 140, 18);
        spriteRenderer.drawText(getImage(52), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 60, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.hp + "/" + Actor.player.maxHp, "0123456789/+-", 166, 61, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 86, 140, 18);
        spriteRenderer.drawText(getImage(52), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 88, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.qi + "/" + Actor.player.maxQi, "0123456789/+-", 166, 89, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 114, 140, 18);
        spriteRenderer.drawText(getImage(52), "经验", "力防灵体躲闪暴击护武经验气血等级金", 82, 116, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), "" + Actor.player.exp + "/" + Actor.player.maxExp, "0123456789/+-", 166, 117, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 160, 90, 18);
        spriteRenderer.drawText(getImage(52), "体", "力防灵体躲闪暴击护武经验气血等级金", 18, 162, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.constitution + "", "0123456789/+-", LEFT_VALUE_X, 163, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 188, 90, 18);
        spriteRenderer.drawText(getImage(52), "灵", "力防灵体躲闪暴击护武经验气血等级金", 18, 190, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.spirit + "", "0123456789/+-", LEFT_VALUE_X, 191, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 216, 90, 18);
        spriteRenderer.drawText(getImage(52), "防", "力防灵体躲闪暴击护武经验气血等级金", 18, 218, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.defense + "", "0123456789/+-", LEFT_VALUE_X, 219, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 244, 90, 18);
        spriteRenderer.drawText(getImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 18, 246, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.strength + "", "0123456789/+-", LEFT_VALUE_X, 247, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 160, 90, 18);
        spriteRenderer.drawText(getImage(52), "武", "力防灵体躲闪暴击护武经验气血等级金", 120, 162, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.martial + "", "0123456789/+-", RIGHT_VALUE_X, 163, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 188, 90, 18);
        spriteRenderer.drawText(getImage(52), "护", "力防灵体躲闪暴击护武经验气血等级金", 120, 190, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.guard + "", "0123456789/+-", RIGHT_VALUE_X, 191, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 216, 90, 18);
        spriteRenderer.drawText(getImage(52), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 120, 218, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.critical + "", "0123456789/+-", RIGHT_VALUE_X, 219, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 244, 90, 18);
        spriteRenderer.drawText(getImage(52), "金", "力防灵体躲闪暴击护武经验气血等级金", 120, 246, LABEL_GLYPH_WIDTH, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.gold + "", "0123456789/+-", RIGHT_VALUE_X, 247, DIGIT_GLYPH_WIDTH, 11, 17, 0, 0);
        drawBackButton(spriteRenderer);
    }

    private void handleNavigation() {
        // Tabs do not wrap: key 1 stops at the first tab and key 2 at the last TAB_TITLES entry.
        // Each change runs that tab's menu action.
        if (BaseScreen.isKeyPressed(1)) {
            if (currentTab > 0) {
                currentTab--;
                dispatchMenuAction(currentTab);
                return;
            }
            return;
        }
        if (BaseScreen.isKeyPressed(2)) {
            if (currentTab + 1 < TAB_TITLES.length) {
                currentTab++;
                dispatchMenuAction(currentTab);
                return;
            }
            return;
        }
        if (BaseScreen.isKeyPressed(64)) {
            closeTabMenu();
        }
    }

    private static void openEquipList() {
        equipList.layout(0, 5, 36);
    }

    private void openEquipTab() {
        setScreen(22, 4, null);
    }

    private void openEquipMenu() {
        setScreen(23, 4, null);
    }

    private void openSkillMenu() {
        setScreen(24, 4, null);
    }

    private void closeMenu() {
        setScreen(20, 0, null);
    }

    private void paintEquipList(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(renderer, graphics);
        Item[] items = equipList.items;
        int top = equipList.top;
        int count = equipList.count;
        int selected = equipList.selected;
        int rows = equipList.visibleRows;
        for (int row = 0; row < rows && top + row < count; ++row) {
            int index = top + row;
            int y = 30 + row * 40;
            // Vertical text offset inside the 29 px row. With a line height of 13 it is (29 - 13 +
            // 3) / 4 = 4.
            int textY = y + (29 - LINE_HEIGHT + 3) / 4;
            drawPanel(graphics, 15, y, 200, 29);
            renderer.drawFrame(index, getImage(8), 15, y, 0, 0, 39, 29);
            // Three nested rectangles frame the 39x29 icon at 3, 2 and 1 px outside it, only while
            // the list has focus.
            if (selected == index && equipList.focused) {
                graphics.setColor(9519827);
                graphics.drawRect(12, y - 3, 44, 34);
                graphics.setColor(15529460);
                graphics.drawRect(13, y - 2, 42, 32);
                graphics.setColor(5253798);
                graphics.drawRect(14, y - 1, 40, 30);
            }
            // An id of -1 marks an empty slot, shown as 无.
            if (items[index].id > -1) {
                graphics.setColor(10143435);
                graphics.drawString(items[index].name, 66, textY + 1, 0);
                continue;
            }
            graphics.setColor(10143435);
            graphics.drawString("无", 66, textY + 1, 0);
        }
        if (count > rows) {
            // The gauge spans rows*40-11 px so that it ends at the last panel's bottom edge: 5
            // rows give 189, running from y 30 to 219.
            drawGauge(graphics, 231, 30, 5, rows * 40 - 11, top, rows, count);
        }
        drawOkButton(renderer);
        drawBackButton(renderer);
    }

    private void handleEquipInput() {
        // There are two modes. With focus, keys drive the slot list. Without it, keys 1 and 2
        // switch tabs and confirm gives the list focus.
        if (equipList.focused) {
            if (equipList.handleInput()) {
                return;
            }
            if (BaseScreen.isKeyPressed(48)) {
                // Rows 0 to 4 each open a different submenu. Any other index only clears keys.
                switch (equipList.selected) {
                    case 0: {
                        openEquipMenu();
                        break;
                    }
                    case 1: {
                        openSkillMenu();
                        break;
                    }
                    case 2: {
                        openUpgradeMenu();
                        break;
                    }
                    case 3: {
                        openSkillBook();
                        break;
                    }
                    case 4: {
                        openQuestLog();
                        break;
                    }
                    default:
                        break;
                }
                // Pending keys are cleared so the confirm press is not read again by the screen
                // just opened.
                BaseScreen.clearKeys();
                return;
            }
            // A first back press only drops focus and resets the selection. A back press without
            // focus closes the menu.
            if (BaseScreen.isKeyPressed(64)) {
                equipList.focused = false;
                equipList.selected = 0;
                return;
            }
        } else {
            if (BaseScreen.isKeyPressed(1)) {
                if (currentTab > 0) {
                    currentTab--;
                    dispatchMenuAction(currentTab);
                    return;
                }
                return;
            }
            if (BaseScreen.isKeyPressed(2)) {
                if (currentTab + 1 < TAB_TITLES.length) {
                    currentTab++;
                    dispatchMenuAction(currentTab);
                    return;
                }
                return;
            }
            if (BaseScreen.isKeyPressed(48)) {
                equipList.focused = true;
                equipList.selected = 0;
                BaseScreen.clearKeys();
                return;
            }
            if (BaseScreen.isKeyPressed(64)) {
                equipList.focused = false;
                equipList.selected = 0;
                closeMenu();
                return;
            }
        }
    }

    private static boolean equipItem(Item item, int slot) {
        Item previous = equipList.items[slot];
        // The duplicate-id check runs only when the slot is occupied. The old item is then
        // unequipped, and its luck and rarity are subtracted from strength and defense.
        if (previous.id > -1) {
            if (equipList.indexOf(item.id) > -1) {
                GameScene.getInstance().showMessage("已经装备", true, false);
                return false;
            }
            previous.isEquipped = false;
            Actor.player.strength -= previous.luck;
            Actor.player.defense -= previous.rarity;
        }
        item.isEquipped = true;
        equipList.set(item, slot);
        // Rebuilds the stats from the current level once the new item is in its slot.
        Actor.player.applyLevel(Actor.player.level);
        Actor.player.updateStats();
        Actor.player.updateDerived();
        return true;
    }

    public static boolean useItem(Item item) {
        if (item.isUsable()) {
            // Equippable items go into the slot still selected in equipList, not the row picked in
            // the item list.
            return GameScene.equipItem(item, equipList.selected);
        }
        // Type 0 items are consumed: they heal HP by level and qi by needLevel, add lasting
        // bonuses and leave the inventory. Any other non-equippable type changes nothing but still
        // returns true, so the caller drops it from the list shown.
        if (item.type == 0) {
            Actor.player.restoreHp(item.level);
            Actor.player.restoreQi(item.needLevel);
            Actor.player.bonusStrength += item.luck;
            Actor.player.bonusSpeed += item.speedBonus;
            Actor.player.levelBonus += item.hpBonus;
            // The level is reapplied with the accumulated levelBonus included.
            Actor.player.applyLevel(Actor.player.level + Actor.player.levelBonus);

            inventory.remove(item);
        }
        return true;
    }

    public static boolean learnSkill(Unit unit) {
        // The checks run in this order: level against unit.maxHp, then qi against unit.speed, then
        // skillBlocked, which fails without a message. Qi is deducted only after all three pass.
        if (Actor.player.level < unit.maxHp) {
            GameScene.getInstance().showMessage("等级不足", false, true);
            return false;
        }
        if (Actor.player.qi < unit.speed) {
            GameScene.getInstance().showMessage("气力不足", false, true);
            return false;
        }
        if (skillBlocked) {
            return false;
        }
        Actor.player.qi -= unit.speed;
        // Heals a percentage of max HP using integer division, so cost 20 with maxHp 350 restores
        // 70, and with maxHp 4 it restores nothing.
        Actor.player.restoreHp(unit.cost * Actor.player.maxHp / 100);
        Actor.player.restoreQi(unit.range);
        // the skill slot table holds six values per entry
        int n = Actor.player.skillSlots.length / 6;
        for (int i = 0; i < n; ++i) {
            // An entry matches only when offset 3 equals the unit id and offset 4 equals 1. Only
            // the first matching entry is triggered.
            if (Actor.player.skillSlots[i * 6 + 3] != unit.id || Actor.player.skillSlots[i * 6 + 4] != 1) continue;
            Actor.player.triggerSkill(i);
            break;
        }
        // Spawns unitLevel actors that take the player as owner and copy its faction. A unitLevel
        // of zero or less spawns none.
        for (int j = 0; j < unit.unitLevel; ++j) {
            Actor actor = GameScene.spawnActor(unit.cooldown, unit.power);
            actor.owner = Actor.player;
            actor.faction = actor.owner.faction;
            actor.activate();
        }
        return true;
    }

    private static boolean upgradeItem(Item item) {
        if (item.upgradeId == -1) {
            GameScene.getInstance().showMessage("无法升级", true, false);
            return false;
        }
        // The price is the defense field of the upgraded entry. Gold is taken before an equipped
        // item is swapped.
        Item upgraded = itemTable[item.upgradeId].copy();
        if (Actor.player.gold < upgraded.defense) {
            GameScene.getInstance().showMessage("金钱不足", true, false);
            return false;
        }
        Actor.player.gold -= upgraded.defense;
        // An equipped item is replaced in the same equipment slot, found by its id.
        if (item.isEquipped) {
            equipList.set(upgraded, equipList.indexOf(item.id));
            item.isEquipped = false;
            upgraded.isEquipped = true;
            Actor.player.applyLevel(Actor.player.level);
        }
        inventory.remove(item);
        inventory.add(upgraded);
        GameScene.getInstance().showMessage("升级成功", true, false);
        return true;
    }

    private static void openSkillList() {
        selectList = inventory.filterByType(1);
        selectList.layout(0, 6, 36);
        scrollX = 240;
        GameScene.getImage(53);
    }

    private static void openItemList() {
        selectList = inventory.filterByType(2);
        selectList.layout(0, 5, 36);
        scrollX = 240;
    }

    private void closeActiveList() {
        // Once this is null, any paint or input path that reads selectList must wait until
        // openSkillList or openItemList sets it again.
        selectList = null;
        setScreen(22, 0, null);
    }

    private void paintItemDetails(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(renderer, graphics);
        Item[] items = selectList.items;
        int top = selectList.top;
        int count = selectList.count;
        int selected = selectList.selected;
        int rows = selectList.visibleRows;
        for (int row = 0; row < rows && top + row < count; ++row) {
            int index = top + row;
            int y = 30 + row * 40;
            items[index].draw(renderer, 18, y, 39);
            if (selected != index) continue;
            graphics.setColor(9519827);
            graphics.drawRect(15, y - 3, 44, 34);
            graphics.setColor(15529460);
            graphics.drawRect(16, y - 2, 42, 32);
            graphics.setColor(5253798);
            graphics.drawRect(17, y - 1, 40, 30);
            // The detail panel and the scrolling line are drawn only while the selected row is
            // among the visible rows.
            drawPanel(graphics, 63, 30, 165, 136);
            if (items[index].isEquipped) {
                graphics.setColor(6684672);
            } else {
                graphics.setColor(10143435);
            }
            graphics.drawString(items[index].name, 66, 32, 20);
            // Glyph width is 255 divided by the 17 characters of this charset, which gives 15. The
            // 持有 label reuses that width with a different charset.
            renderer.drawText(getImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 72, 54, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].luck + "", "0123456789/+-", 109, 57, DIGIT_GLYPH_WIDTH, 11, 20, 0, 0);
            renderer.drawText(getImage(52), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 78, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].mp + "", "0123456789/+-", 109, 80, DIGIT_GLYPH_WIDTH, 11, 20, 0, 0);
            renderer.drawText(getImage(52), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 72, 103, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].speed + "", "0123456789/+-", 109, 105, DIGIT_GLYPH_WIDTH, 11, 20, 0, 0);
            renderer.drawText(getImage(53), "持有", "合计价格金钱持有数", 72, 128, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].count + "", "0123456789/+-", 109, 130, DIGIT_GLYPH_WIDTH, 11, 20, 0, 0);
            // scroll the description line leftwards
            scrollX -= 3;
            graphics.setColor(0);
            GameScene.drawColorPanel(graphics, 2, 278, 236, LINE_HEIGHT + 4, 0);
            // The description comes from the table entry at the id rounded down to a multiple of
            // four, so ids 12 to 15 all use entry 12.
            int baseId = items[index].id - items[index].id % 4;
            Item base = itemTable[baseId];
            StringBuffer stringBuffer = new StringBuffer();
            if (items[index].hp > 0) {
                stringBuffer.append("体+" + items[index].hp + ",");
            }
            if (items[index].mp > 0) {
                stringBuffer.append("灵+" + items[index].mp + ",");
            }
            if (items[index].luck > 0) {
                stringBuffer.append("力+" + items[index].luck + ",");
            }
            if (items[index].rarity > 0) {
                stringBuffer.append("防+" + items[index].rarity + ",");
            }
            stringBuffer.append(base.description);
            graphics.setColor(9026249);
            graphics.drawString(stringBuffer.toString(), scrollX, 280, 0);
            if (scrollX + font.stringWidth(stringBuffer.toString()) >= 0) continue;
            scrollX = 240;
        }

        if (count > rows) {
            drawGauge(graphics, 231, 30, 5, rows * 40 - 11, top, rows, count);
        }
        drawOkButton(renderer);
        drawBackButton(renderer);
    }

    private void handleItemInput() {
        if (selectList.handleInput()) {
            // Moving the selection restarts the description scroll for the newly selected item.
            scrollX = 240;
            return;
        }
        if (BaseScreen.isKeyPressed(64)) {
            closeActiveList();
        } else {
            if (!BaseScreen.isKeyPressed(48)) {
                return;
            }
            // Confirming on an empty list does nothing. A successful use removes the item from
            // this filtered list and leaves for screen 22.
            if (selectList.count > 0 && useItem(selectList.getSelected())) {
                selectList.remove(selectList.getSelected());
                closeActiveList();
            }
        }
        BaseScreen.clearKeys();
    }

    private void returnToEquipTab() {
        setScreen(22, 0, null);
    }
}
