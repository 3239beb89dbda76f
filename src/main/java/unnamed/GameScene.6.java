package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// This section covers the item, equipment and magic list screens, their input handling,
// sound playback, and the loading of item, unit, sound, string and scene data.
public final class GameScene extends BaseScreen implements Runnable, PlayerListener {
    public Main main;
    public boolean running;
    public static Font font;
    public static final int fontWidth;
    public static final int lineHeight;
    public static final int fontBaseline;
    public static final int digitCellWidth;
    public static int cheatCode;
    public static int cursor;
    public static final String[] entries;
    public static final int tabWidth;
    public static final int tabHeight;
    public static ItemList secondaryList;
    public static ItemList activeList;
    public static int selectedIndex;
    public static int dropCount;
    public static boolean dropped;
    public static int detailScroll;
    public static ObjectList itemSlots;
    public final int[] menuImageIds = {41, 47, 49, 48, 50};
    public static int equipStep;
    public static int expMultiplier;
    public static int levelCap;
    public static boolean inMagicList;
    public static Item[] itemTemplates;
    public static Unit[] heroes;
    public static ObjectList magicList;
    public static short[] flagArray;
    public static Player[] players;
    public static boolean mapLoaded;
    public static int animIndex;
    public static int animCount;
    public static long lastTick;
    public static ObjectList effectPool;
    private static String[] soundNames;
    public static byte[] mapTiles;
    public static int pendingAction;
    public static byte[] collisionData;
    public static int eventCount;
    public static int objectIndex;
    public static short[] tileIds;
    public static int[] eventTypes;
    public static int[] eventOffsets;
    public static short[] eventArgs;
    public static int layerCount2;
    public static short[] layerIds;
    public static short[] layerSizes;
    public static short[][] layerTiles;
    public static byte[][][] mapLayers;
    public static int mapLayerCount;
    public static int activeCount;
    public static ItemList inventory;
    public static boolean pausedAnim;
    public static int resourceCount;

    private void handleMenuInput() {
        if (activeList.isBusy()) {
            // Input is ignored while the list is busy, and the description marquee restarts from x
            // 120.
            cheatCode = 120;
            return;
        }

        if (BaseScreen.isKeyPressed(64)) {
            returnFromPartyC();
            BaseScreen.clearKeys();
        } else if (BaseScreen.isKeyPressed(48)) {
            if (activeList.count > 0) {
                Item item = activeList.currentItem();
                // The item leaves the list only if useItem reports success. It is looked up again
                // through currentItem() after returnFromPartyC has run.
                if (useItem(item)) {
                    returnFromPartyC();
                    activeList.removeItem(activeList.currentItem());
                }
            }
            BaseScreen.clearKeys();
        }

    }

    private static void openMainMenu() {
        activeList = inventory.subList(0);
        activeList.setup(0, 6, 36);
        activeList.focused = false;
    }

    private void openItemMenu() {
        this.setScreen(30, 4, null);
    }

    private void closeItemMenu() {
        activeList = null;
        this.setScreen(20, 0, null);
    }

    private void drawItemList(SpriteRenderer spriteRenderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(spriteRenderer, graphics);
        Item[] displayedItems = activeList.items;
        int scrollOffset = activeList.scroll;
        int itemCount = activeList.count;
        int selectedIndex = activeList.cursor;
        int visibleRows = activeList.visible;

        for(int rowIndex = 0; rowIndex < visibleRows; ++rowIndex) {
            int itemIndex = scrollOffset + rowIndex;
            if (itemIndex >= itemCount) {
                break;
            }

            int rowY = 30 + rowIndex * 40;
            // Places text inside the 40-pixel row. With lineHeight 16, (40 - 16 + 3) / 4 gives an
            // offset of 6.
            int textY = rowY + (40 - lineHeight + 3) / 4;
            drawPanel(graphics, 18, rowY, 200, 29);
            displayedItems[itemIndex].draw(spriteRenderer, 18, rowY, 39);
            graphics.setColor(10143435);
            graphics.drawString(displayedItems[itemIndex].name, 66, textY, Graphics.TOP|Graphics.LEFT);

            int count = displayedItems[itemIndex].count;
            String countString = String.valueOf(count);
            String countDigits = "0123456789/+-";
            spriteRenderer.drawNumber(getImage(38), countString, countDigits, 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
            if (selectedIndex == itemIndex && activeList.focused) {
                // Here cheatCode is the x position of the scrolling description. It moves 3 pixels
                // left per frame and restarts at 240, the right edge, once the whole text width
                // has passed x 0.
                cheatCode -= 3;
                if (cheatCode + font.stringWidth(displayedItems[itemIndex].description) < 0) {
                    cheatCode = 240;
                }

                graphics.setColor(0);
                drawColorPanel(graphics, 2, 278, 236, lineHeight + 4, 0);
                graphics.setColor(9026249);
                graphics.drawString(displayedItems[itemIndex].description, cheatCode, 280, 0);
                graphics.setColor(9519827);
                graphics.drawRect(15, rowY - 3, 44, 34);
                graphics.setColor(15529460);
                graphics.drawRect(16, rowY - 2, 42, 32);
                graphics.setColor(5253798);
                graphics.drawRect(17, rowY - 1, 40, 30);
            }
        }

        if (itemCount > visibleRows) {
            // The gauge is drawn only when some rows are hidden. Its height is visibleRows * 40 -
            // 11, which is 229 for six rows, the value the magic list passes directly.
            drawGauge(graphics, 231, 30, 5, visibleRows * 40 - 11, scrollOffset, visibleRows, itemCount);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    private void handleItemInput2() {
        if (activeList.focused) {
            if (activeList.isBusy()) {
                cheatCode = 120;
                return;
            }

            if (BaseScreen.isKeyPressed(48)) {
                // Confirm acts only when hasItem() is false.
                if (activeList != null && !activeList.hasItem()) {
                    Item item = activeList.currentItem();
                    useItem(item);
                    // After use, the list is rebuilt from the inventory with five rows and stays
                    // focused at the top, so it reflects the inventory after the use.
                    activeList = inventory.subList(0);
                    activeList.setup(0, 5, 36);
                    activeList.focused = true;
                    activeList.setStart(0);
                    BaseScreen.clearKeys();
                }
            } else if (BaseScreen.isKeyPressed(64)) {
                activeList.focused = false;
                activeList.cursor = 0;
            }
        } else if (BaseScreen.isKeyPressed(1)) {
            if (cursor > 0) {
                this.cursor--;
                this.dispatchMenuAction(cursor);
            }
        } else if (BaseScreen.isKeyPressed(2)) {
            if (cursor + 1 < entries.length) {
                this.cursor++;
                this.dispatchMenuAction(cursor);
            }
        } else if (BaseScreen.isKeyPressed(64)) {
            this.closeItemMenu();
            BaseScreen.clearKeys();
        } else if (BaseScreen.isKeyPressed(48) && !activeList.hasItem()) {
            activeList.focused = true;
            activeList.cursor = 0;
        }

    }

    private static void resetSelection() {
        selectedIndex = 0;
        dropCount = 0;
        dropped = false;
        detailScroll = 0;
    }

    private void openMagicMenu() {
        this.setScreen(28, 4, null);
    }

    private void openDefaultMenu() {
        this.setScreen(20, 0, null);
    }

    private void drawMagicList(SpriteRenderer spriteRenderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(spriteRenderer, graphics);

        int count = magicList.size;
        for(int rowIndex = 0; rowIndex < 6; ++rowIndex) {
            int itemIndex = dropCount + rowIndex;
            if (itemIndex >= count) {
                break;
            }

            Unit unit = (Unit)magicList.get(itemIndex);
            int rowY = 30 + rowIndex * 40;
            int textY = rowY + (40 - lineHeight + 3) / 4;
            drawPanel(graphics, 18, rowY, 200, 29);
            unit.draw(spriteRenderer, 18, rowY);
            graphics.setColor(10143435);
            graphics.drawString(unit.name, 66, textY, Graphics.TOP|Graphics.LEFT);

            int stage = unit.stage;
            String stageStr = String.valueOf(stage);
            String chars = "0123456789/+-";
            spriteRenderer.drawNumber(getImage(38), stageStr, chars, 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
            if (selectedIndex == itemIndex && dropped) {
                // detailScroll plays the same marquee role for the magic list as cheatCode does
                // for items.
                detailScroll -= 3;
                if (detailScroll + font.stringWidth(unit.description) < 0) {
                    detailScroll = 240;
                }

                graphics.setColor(0);
                drawColorPanel(graphics, 2, 278, 236, lineHeight + 4, 0);
                graphics.setColor(9026249);
                graphics.drawString(unit.description, detailScroll, 280, 0);
                graphics.setColor(9519827);
                graphics.drawRect(15, rowY - 3, 44, 34);
                graphics.setColor(15529460);
                graphics.drawRect(16, rowY - 2, 42, 32);
                graphics.setColor(5253798);
                graphics.drawRect(17, rowY - 1, 40, 30);
            }
        }

        if (count > 6) {
            drawGauge(graphics, 231, 30, 5, 229, dropCount, 6, count);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    private void handleMagicInput() {
        if (dropped) {
            if (BaseScreen.isKeyPressed(4)) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                    // The six-row window follows the selection, keeping selectedIndex within
                    // dropCount..dropCount + 5. Moving down from 5 to 6 raises dropCount to 1.
                    if (selectedIndex < dropCount) {
                        --dropCount;
                    }
                }

                // Any cursor move restarts the description at x 120, so the new text is shown from
                // its start.
                detailScroll = 120;
            } else if (BaseScreen.isKeyPressed(8)) {
                if (selectedIndex < magicList.size - 1) {
                    ++selectedIndex;
                    if (selectedIndex > dropCount + 6 - 1) {
                        ++dropCount;
                    }
                }

                detailScroll = 120;
            } else if (BaseScreen.isKeyPressed(64)) {
                dropped = false;
                detailScroll = 120;
            }
        } else if (BaseScreen.isKeyPressed(1)) {
            if (cursor > 0) {
                this.cursor--;
                this.dispatchMenuAction(cursor);
            }
        } else if (BaseScreen.isKeyPressed(2)) {
            if (cursor + 1 < entries.length) {
                this.cursor++;
                this.dispatchMenuAction(cursor);
            }
        } else if (BaseScreen.isKeyPressed(48)) {
            dropped = true;
        } else if (BaseScreen.isKeyPressed(64)) {
            this.openDefaultMenu();
            dropped = false;
        }

    }

    private void openEquipMenu2() {
        equipStep = 0;
        inMagicList = false;
        activeList = inventory.subList(0);
        // The equip screen opens at step 0 on the item list with five rows, with the magic
        // selection reset.
        activeList.setup(0, 5, 38);
        activeList.focused = false;
        selectedIndex = 0;
        dropCount = 0;
    }

    private void openSlotMenu() {
        expMultiplier = 0;
        this.setScreen(31, 4, null);
    }

    private void closeSlotMenu() {
        activeList = null;
        this.setScreen(20, 0, null);
    }

    private static int indexOfItem(Object equippedItem) {
        // Matches by equals() and returns the first slot holding the object, or -1. Empty slots
        // are skipped.
        for(int slotIndex = 0; slotIndex < itemSlots.size; ++slotIndex) {
            Object slotItem = itemSlots.get(slotIndex);
            if (slotItem != null && slotItem.equals(equippedItem)) {
                return slotIndex;
            }
        }

        return -1;
    }

    private void drawEquipScreen(SpriteRenderer spriteRenderer, Graphics graphics) {
        fillScreen(graphics, 0);
        spriteRenderer.drawImage(getImage(41), 120, 160, 0, 3);
        drawHeader(spriteRenderer, graphics);

        if (equipStep == 1) {
            spriteRenderer.drawImage(getImage(49), 120, 268, 0, 17);
        } else if (equipStep == 2) {
            spriteRenderer.drawFrame(inMagicList ? 1 : 0, getImage(50), 71, 29, 0, 0, 31, 16);
            spriteRenderer.drawImage(getImage(47), 47, 29, 0, 0);
            spriteRenderer.drawImage(getImage(47), 111, 29, 2, 0);
        }

        int rowY;
        int itemIndex;
        int count;
        if (!inMagicList) {
            Item[] items = activeList.items;
            int scroll = activeList.scroll;
            count = activeList.count;
            int cursor = activeList.cursor;
            int visible = activeList.visible;

            for(int rowIndex = 0; rowIndex < visible; ++rowIndex) {
                itemIndex = scroll + rowIndex;
                if (itemIndex >= count) {
                    break;
                }

                rowY = 47 + rowIndex * 40;
                int textY = rowY + (40 - lineHeight + 3) / 4;
                drawPanel(graphics, 18, rowY, 200, 29);
                items[itemIndex].draw(spriteRenderer, 18, rowY, 39);
                graphics.setColor(10143435);
                graphics.drawString(items[itemIndex].name, 66, textY, Graphics.TOP|Graphics.LEFT);
                spriteRenderer.drawNumber(getImage(38), String.valueOf(items[itemIndex].count), "0123456789/+-", 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
                if (cursor == itemIndex) {
                    graphics.setColor(9519827);
                    graphics.drawRect(15, rowY - 3, 44, 34);
                    graphics.setColor(15529460);
                    graphics.drawRect(16, rowY - 2, 42, 32);
                    graphics.setColor(5253798);
                    graphics.drawRect(17, rowY - 1, 40, 30);
                }
            }

            if (count > visible) {
                drawGauge(graphics, 231, 47, 5, visible * 40 - 11, scroll, visible, count);
            }
        } else {
            count = magicList.size;

            for(int rowIndex = 0; rowIndex < 5; ++rowIndex) {
                itemIndex = dropCount + rowIndex;
                if (itemIndex >= count) {
                    break;
                }

                Unit unit = (Unit)magicList.get(itemIndex);
                rowY = 47 + rowIndex * 40;
                int textY = rowY + (40 - lineHeight + 3) / 4;
                drawPanel(graphics, 18, rowY, 200, 29);
                unit.draw(spriteRenderer, 18, rowY);
                graphics.setColor(10143435);
                graphics.drawString(unit.name, 66, textY, Graphics.TOP|Graphics.LEFT);
                spriteRenderer.drawNumber(getImage(38), String.valueOf(unit.stage), "0123456789/+-", 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
                if (selectedIndex == itemIndex) {
                    graphics.setColor(9519827);
                    graphics.drawRect(15, rowY - 3, 44, 34);
                    graphics.setColor(15529460);
                    graphics.drawRect(16, rowY - 2, 42, 32);
                    graphics.setColor(5253798);
                    graphics.drawRect(17, rowY - 1, 40, 30);
                }
            }

            if (count > 5) {
                drawGauge(graphics, 231, 47, 5, 189, dropCount, 5, count);
            }
        }

        drawEquippedSlots(spriteRenderer, graphics, 18, 288);
        spriteRenderer.drawImage(getImage(48), 0, 288, 0, 0);
        if (equipStep == 1) {
            graphics.setColor(9519827);
            // The highlight follows the chosen column at 54 pixels apart, so column 3 puts the
            // outer frame at x 177.
            graphics.drawRect(15 + expMultiplier * 54, 285, 44, 33);
            graphics.setColor(15529460);
            graphics.drawRect(16 + expMultiplier * 54, 286, 42, 31);
            graphics.setColor(5253798);
            graphics.drawRect(17 + expMultiplier * 54, 287, 40, 29);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    private void handleEquipInput2() {
        // In equipStep 0 the player moves between menu tabs, in 1 picks a slot column, and in 2
        // picks what to put there. Confirm advances one step and back returns one.
        if (equipStep == 0) {
            if (BaseScreen.isKeyPressed(1)) {
                if (cursor > 0) {
                    this.cursor--;
                    this.dispatchMenuAction(cursor);
                }
            } else if (BaseScreen.isKeyPressed(2)) {
                if (cursor + 1 < entries.length) {
                    this.cursor++;
                    this.dispatchMenuAction(cursor);
                }
            } else if (BaseScreen.isKeyPressed(48)) {
                ++equipStep;
            } else if (BaseScreen.isKeyPressed(64)) {
                this.closeSlotMenu();
                BaseScreen.clearKeys();
            }
        } else if (equipStep == 1) {
            if (BaseScreen.isKeyPressed(1)) {
                // modCount is moved and clamped to 0..3 in the same way as expMultiplier.
                --itemSlots.modCount;
                if (itemSlots.modCount < 0) {
                    itemSlots.modCount = 0;
                }

                --expMultiplier;
                if (expMultiplier < 0) {
                    expMultiplier = 0;
                }
            } else if (BaseScreen.isKeyPressed(2)) {
                ++itemSlots.modCount;
                if (itemSlots.modCount > 3) {
                    itemSlots.modCount = 3;
                }

                ++expMultiplier;
                if (expMultiplier > 3) {
                    expMultiplier = 3;
                }
            } else if (BaseScreen.isKeyPressed(48)) {
                ++equipStep;
            } else if (BaseScreen.isKeyPressed(64)) {
                --equipStep;
            } else if (BaseScreen.isKeyPressed(65536)) {
                // Toggles the slot page between 0 and 1. drawEquippedSlots shows slots levelCap *
                // 4 through levelCap * 4 + 3.
                levelCap = levelCap == 1 ? 0 : 1;
            }
        } else if (equipStep == 2) {
            // Key mask 3 switches the lower list between items and magic without leaving this
            // step.
            if (BaseScreen.isKeyPressed(3)) {
                inMagicList = !inMagicList;
            } else if (inMagicList) {
                if (BaseScreen.isKeyPressed(4)) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        if (selectedIndex < dropCount) {
                            --dropCount;
                        }
                    }
                } else if (BaseScreen.isKeyPressed(8)) {
                    if (selectedIndex < magicList.size - 1) {
                        ++selectedIndex;
                        // Same window logic with five rows, matching the equip screen's list
                        // height.
                        if (selectedIndex > dropCount + 5 - 1) {
                            ++dropCount;
                        }
                    }
                } else if (BaseScreen.isKeyPressed(64)) {
                    --equipStep;
                } else if (BaseScreen.isKeyPressed(48)) {
                    if (!magicList.isEmpty()) {
                        Unit unit = (Unit)magicList.get(selectedIndex);
                        int existingIndex = indexOfItem(unit);
                        if (existingIndex != -1) {
                            itemSlots.set(null, existingIndex);
                        }

                        // Slots form two pages of four: levelCap picks the page and expMultiplier
                        // the column, so page 1, column 2 is slot 6. The unit is first cleared
                        // from any earlier slot, so it sits in at most one slot.
                        itemSlots.set(unit, levelCap * 4 + expMultiplier);
                    }

                    --equipStep;
                }
            } else {
                // While the item list reports busy, all input in this step is ignored.
                if (activeList.isBusy()) {
                    return;
                }

                if (BaseScreen.isKeyPressed(64)) {
                    --equipStep;
                } else if (BaseScreen.isKeyPressed(48)) {
                    if (!activeList.hasItem()) {
                        int existingIndex = indexOfItem(activeList.currentItem());
                        if (existingIndex != -1) {
                            itemSlots.set(null, existingIndex);
                        }

                        // The item is placed the same way as a unit, after being cleared from any
                        // slot that already held an equal item.
                        itemSlots.set(activeList.currentItem(), levelCap * 4 + expMultiplier);
                    }
                    --equipStep;
                }
            }
        }

    }

    private static void drawEquippedSlots(SpriteRenderer spriteRenderer, Graphics graphics, int startX, int startY) {
        for(int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            int itemSlotIndex = levelCap * 4 + slotIndex;
            // Only the four slots of the current page are drawn, 54 pixels apart. Any slot entry
            // that is not an Item is cast to Unit.
            Object equippedItem = itemSlots.get(itemSlotIndex);
            if (equippedItem != null) {
                if (equippedItem instanceof Item) {
                    Item item = (Item)equippedItem;
                    item.draw(spriteRenderer, startX + slotIndex * 54, startY, 39);
                    spriteRenderer.drawNumber(getImage(39), String.valueOf(item.count), "0123456789/+-", startX + slotIndex * 54 + 5, startY + 2, digitCellWidth, 11, 0, 0, 0);
                } else {
                    Unit unit = (Unit)equippedItem;
                    unit.draw(spriteRenderer, startX + slotIndex * 54, startY);
                    spriteRenderer.drawNumber(getImage(39), String.valueOf(unit.stage), "0123456789/+-", startX + slotIndex * 54 + 5, startY + 2, digitCellWidth, 11, 0, 0, 0);
                }
            }
        }

    }

    private static void drawHeader(SpriteRenderer spriteRenderer, Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 320, 240, 320);
        spriteRenderer.drawImage(getImage(41), 0, 0, 0, 0);
        // The tab highlight uses frame number cursor and sits 44 pixels per tab from x 11.
        spriteRenderer.drawFrame(cursor, getImage(42), 11 + cursor * 44, 4, 0, 0, 39, 19);
    }

    private static void loadGoods() {
        try {
            DataInputStream dataInputStream = openResource("/goods.bin");
            int itemCount = dataInputStream.readUnsignedShort();
            itemTemplates = new Item[itemCount];

            for(int rowIndex = 0; rowIndex < itemCount; ++rowIndex) {
                Item item = new Item();
                item.id = (short)rowIndex;
                // Fields are read in the file's record order with mixed widths, so any change must
                // follow the file byte for byte.
                item.name = dataInputStream.readUTF();
                item.description = dataInputStream.readUTF();
                item.imageIndex = (short)dataInputStream.readByte();
                item.type = (short)dataInputStream.readByte();
                // defense is stored as a 4-byte int but kept only as a short. price, speed and
                // hpBonus each come from a single signed byte.
                item.defense = (short)dataInputStream.readInt();
                item.price = (short)dataInputStream.readByte();
                item.level = dataInputStream.readShort();
                item.needLevel = dataInputStream.readShort();
                item.hp = dataInputStream.readShort();
                item.mp = dataInputStream.readShort();
                item.rarity = dataInputStream.readShort();
                item.luck = dataInputStream.readShort();
                item.speed = (short)dataInputStream.readByte();
                item.hpBonus = (short)dataInputStream.readByte();
                item.mpBonus = dataInputStream.readShort();
                item.attackBonus = dataInputStream.readShort();
                item.defenseBonus = dataInputStream.readShort();
                item.speedBonus = dataInputStream.readShort();
                item.upgradeId = dataInputStream.readShort();
                itemTemplates[rowIndex] = item;
            }

            closeStream(dataInputStream);
        } catch (Exception exc) {
            // On error the stack trace is printed and itemTemplates keeps whatever entries were
            // filled, with the rest left null.
            exc.printStackTrace();
        }

    }

    private static void loadMagic() {
        try {
            DataInputStream dataInputStream = openResource("/magic.bin");
            // A count byte, followed by that many bytes, is skipped before the unit records.
            int metaCount = dataInputStream.readUnsignedByte();

            for(int metaIndex = 0; metaIndex < metaCount; ++metaIndex) {
                dataInputStream.readByte();
            }

            int unitCount = dataInputStream.readUnsignedShort();
            heroes = new Unit[unitCount];

            for(int rowIndex = 0; rowIndex < unitCount; ++rowIndex) {
                Unit unit = new Unit();
                unit.id = rowIndex;
                unit.name = dataInputStream.readUTF();
                unit.description = dataInputStream.readUTF();
                unit.imageIndex = dataInputStream.readByte();
                unit.maxHp = dataInputStream.readShort();
                unit.attack = (short)dataInputStream.readByte();
                unit.defense = (short)dataInputStream.readByte();
                unit.speed = dataInputStream.readShort();
                unit.tick = dataInputStream.readShort();
                unit.cost = dataInputStream.readShort();
                unit.range = dataInputStream.readShort();
                unit.defaultValue = dataInputStream.readShort();
                unit.stageValue1 = dataInputStream.readShort();
                unit.stageValue2 = dataInputStream.readShort();
                unit.stageValue3 = dataInputStream.readShort();
                unit.cooldown = (short)dataInputStream.readByte();
                unit.power = (short)dataInputStream.readByte();
                unit.unitLevel = (short)dataInputStream.readByte();
                heroes[rowIndex] = unit;
            }

            closeStream(dataInputStream);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    private static void resetFlags() {
        // Flags 0 and 1 start at 1 and every other flag starts at 0.
        flagArray[0] = 1;
        flagArray[1] = 1;
        flagArray[2] = 0;
        flagArray[3] = 0;

        for(int flagIndex = 4; flagIndex < flagArray.length; ++flagIndex) {
            flagArray[flagIndex] = 0;
        }

    }

    public static void initSounds() {
        if (players == null) {
            try {
                DataInputStream dataInputStream = openResourceAt("/sd.bin", 0);
                closeStream(dataInputStream);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // players is allocated once, sized by resourceCount as it stands after /sd.bin has
            // been opened. Later calls only load players that are missing.
            players = new Player[resourceCount];
        }

        for(int soundIndex = 0; soundIndex < resourceCount; ++soundIndex) {
            loadSound(soundIndex);
        }

    }

    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                DataInputStream dataInputStream = openResourceAt("/sd.bin", index);
                // Each sound record is read whole into memory and handed to the player as a MIDI
                // stream. Its length comes from getRecordOffsetDelta.
                byte[] soundData = new byte[getRecordOffsetDelta(index)];
                dataInputStream.readFully(soundData);
                InputStream inputStream = new ByteArrayInputStream(soundData);
                players[index] = Manager.createPlayer(inputStream, "audio/midi");
                players[index].realize();
                players[index].addPlayerListener(getInstance());
                VolumeControl volumeControl = (VolumeControl) ((Controllable)players[index]).getControl("VolumeControl");
                // VolumeControl levels run from 0 to 100, so every sound plays at 80.
                volumeControl.setLevel(80);
                inputStream.close();
                closeStream(dataInputStream);
            } catch (Exception exc) {
                // On failure players[index] stays null, so a later call tries the load again.
                exc.printStackTrace();
            }

            // lastTick marks when a player was last built, for the 100 ms gap in playSound.
            // Nothing is stamped when the player already exists.
            lastTick = System.currentTimeMillis();
        }
    }

    public static void playSound(int index, int loopCount) {
        // Sounds play only once a map is loaded and while not paused. A negative index means no
        // sound.
        if (mapLoaded && !pausedAnim) {
            if (index < 0) {
                return;
            }

            if (players == null) {
                try {
                    DataInputStream dataInputStream = openResourceAt("/sd.bin", 0);
                    dataInputStream.close();
                    players = new Player[resourceCount];
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            loadSound(index);
            // If no player exists for this index or it is already started (state 400 is
            // Player.STARTED), the sound named by animIndex is stopped first.
            if (players[index] == null || players[index].getState() == 400) {
                stopCurrentSound();
            }

            try {
                // A start within 100 ms of the last player load or stop waits a full 100 ms first.
                if (System.currentTimeMillis() - lastTick < 100L) {
                    Thread.sleep(100L);
                }

                // The index and loop count are recorded so stopCurrentSound knows which sound is
                // current.
                GameScene.animCount = loopCount;
                GameScene.animIndex = index;
                players[index].setLoopCount(loopCount);
                players[index].start();
            } catch (Exception exc) {
                Log.error(exc, "pSd");
            }

        }
    }

    private static void stopSound(int index) {
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                players[index].close();
                // Clearing the slot makes the next playSound rebuild this player from /sd.bin.
                players[index] = null;
                lastTick = System.currentTimeMillis();
            } catch (Exception exc) {
                Log.error(exc, "sSd");
            }

        }
    }

    public static void stopCurrentSound() {
        stopSound(animIndex);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Every player event, not only end-of-media, takes the oldest queued [index, loopCount]
        // pair from effectPool and plays it.
        if (!effectPool.isEmpty()) {
            int[] effectData = (int[])effectPool.get(0);
            effectPool.remove(0);
            playSound(effectData[0], effectData[1]);
        }

    }

    public static String getString(int index) {
        // index must be below the count read from /s.bin, since soundNames is filled only by
        // loadStrings.
        return soundNames[index];
    }

    private static void loadStrings() {
        try {
            // The absolute path makes the lookup independent of the class's package.
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
            int stringCount = dataInputStream.readUnsignedShort();
            soundNames = new String[stringCount];

            for(int stringIndex = 0; stringIndex < stringCount; ++stringIndex) {
                soundNames[stringIndex] = dataInputStream.readUTF();
            }

            closeStream(dataInputStream);
        } catch (Exception exc) {
            Log.error(exc, "s");
        }

    }

    private static void loadScene(int index) {
        try {
            DataInputStream dataInputStream = openResourceAt("/c.bin", index);
            // The whole scene record is read into mapTiles, which parseScene then decodes.
            mapTiles = new byte[getRecordOffsetDelta(index)];
            dataInputStream.readFully(mapTiles, 0, mapTiles.length);
            closeStream(dataInputStream);
        } catch (Exception exc) {
            Log.error(exc, "scene");
        }
    }

    // Scene record: collision bytes, tile ids, then size-prefixed event records.
    private static void parseScene() {
        int cursor = 0;
        // The first byte gives how many collision bytes follow, and the read position moves one
        // byte per value. Every later offset in the record depends on this count.
        pendingAction = readByte2(mapTiles, cursor);
        ++cursor;
        collisionData = new byte[pendingAction];

        for(int collisionIndex = 0; collisionIndex < pendingAction; ++collisionIndex) {
            collisionData[collisionIndex] = readByte2(mapTiles, cursor);
            ++cursor;
        }

        objectIndex = readUnsigned(mapTiles, cursor, 2);
        cursor += 2;
        tileIds = new short[objectIndex];

        int id;
        // Each tile id takes two bytes. The position advances in the loop header and id in the
        // body, so 3 ids use 6 bytes.
        for(id = 0; id < objectIndex; cursor += 2) {
            tileIds[id] = (short)readUnsigned(mapTiles, cursor, 2);
            ++id;
        }

        eventCount = readUnsigned(mapTiles, cursor, 2);
        cursor += 2;
        eventOffsets = new int[eventCount];
        eventArgs = new short[eventCount * 4];
        eventTypes = new int[eventCount];

        for(id = 0; id < eventCount; ++id) {
            // Event fields are read at fixed offsets from the event start: the type as 4 bytes at
            // +4, and four 2-byte arguments at +14, +16, +18 and +20.
            eventOffsets[id] = cursor;
            eventTypes[id] = readUnsigned(mapTiles, cursor + 4, 4);
            eventArgs[id * 4] = (short)readUnsigned(mapTiles, cursor + 10 + 3 + 1, 2);
            eventArgs[id * 4 + 1] = (short)readUnsigned(mapTiles, cursor + 12 + 3 + 1, 2);
            eventArgs[id * 4 + 2] = (short)readUnsigned(mapTiles, cursor + 14 + 3 + 1, 2);
            eventArgs[id * 4 + 3] = (short)readUnsigned(mapTiles, cursor + 16 + 3 + 1, 2);
            int eventDataSize = readUnsigned(mapTiles, cursor, 2);
            // Only the 2-byte size at +0 decides where the next event starts. Each event spans 6
            // bytes plus that size, so an event at 100 with size 20 is followed by one at 126.
            cursor += 6 + eventDataSize;
        }

        // After the loop the position points just past the last event, and that byte offset is
        // kept in mapLayerCount. activeCount starts equal to the full event count.
        mapLayerCount = cursor;
        activeCount = eventCount;
    }

    private static void clearSceneIndex() {
        pendingAction = 0;
        collisionData = null;
        eventCount = 0;
        objectIndex = 0;
        tileIds = null;
        eventTypes = null;
        eventOffsets = null;
        eventArgs = null;
    }

    private static void clearSceneData() {
        layerCount2 = 0;
        layerIds = null;
        layerSizes = null;
        layerTiles = (short[][])null;
        mapLayers = (byte[][][])null;
    }
}
