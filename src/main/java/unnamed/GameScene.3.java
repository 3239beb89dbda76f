package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Drives the shop, skill shop, in-game menu, pause screen and pop-up messages on a 240×320 screen.
 */
public final class GameScene extends BaseScreen implements Runnable, PlayerListener {
    public Main game;
    public boolean paused;
    public boolean dirty;

    public static Font font;
    public static final int itemWidth;
    public static final int lineHeight;
    public static final int colWidth;
    public static final int digitCellWidth;
    public static final int labelSize;
    /**
     * While true, the return-to-main-menu prompt is open. updateMenu then ignores up and down, and
     * drawMenu covers the screen.
     */
    public static boolean animsLoaded;
    private int screenId;
    public static int barX;

    public static Image backgroundImage;
    public static boolean hintShown;
    public static int selectedItem;
    public static int scrollOffset;
    public static int selectedSlot;
    public static boolean active;
    public static int quantity;
    public static int shopPage;
    public static int bagCursor;
    public static int equipCursor;
    public static boolean hudVisible;
    public ItemList currentItem;
    public static int currentLevel;
    /**
     * Despite its name, shop pages 1 and 2 use this as the flag for the open quantity dialog. It
     * is set when an item is picked and cleared on a completed purchase, on a sale, or on back.
     */
    private static boolean musicPlaying;
    public static Unit[] playerUnits;
    public int cameraX;
    public int cameraY;
    public int mapCol;
    public int mapRow;
    public int[] dirKeys = new int[4];

    public String chatText;
    public boolean chatOpen;
    public boolean busy;
    public boolean confirming;
    public int messageTicks;
    public int messageX;
    public int messageY;
    public static final String[] mainMenuLabels;
    public static final int STATE_EQUIP;
    public static final int STATE_SKILLS;
    public static final int CMD_BACK;
    public static final int CMD_CONFIRM;
    public static final int CMD_UP;
    public static final int CMD_DOWN;
    public static final int CMD_CANCEL;
    public static int aboutPage;
    public static boolean helpPage;
    public static boolean shopDirty;
    public static int cursor;

    public static final int backKey;
    public static ItemList equipList;
    public static ItemList activeList;
    public static int dropCount;
    /**
     * Image ids loaded by enterMenu together with its own list.
     */
    public final int[] menuKeyCodes = new int[]{41, 47, 49, 48, 50};
    public static ObjectList magicList;
    public static int animIndex;
    public static int animCount;

    public static ItemList inventory;

    /**
     * Shop input. Page 0 picks a mode from currentLevel (0, 1 or 2), and pages 1 to 3 act on that
     * mode's list. Nothing is handled while a message is shown.
     */
    private void updateShopInput() {
        if (busy) {
            return;
        }

        switch (shopPage) {
            case 0:
                if (BaseScreen.isPressed(48)) {
                    if (currentLevel == 0) {
                        shopPage = 1;
                        activeList = currentItem;
                    } else if (currentLevel == 1) {
                        shopPage = 2;
                        activeList = inventory;
                        activeList.setLayout(0, 6, 40);
                    } else {
                        shopPage = 3;
                        // The upgrade page works on a copy of the inventory, rebuilt after every
                        // upgrade. The sell page uses the inventory itself, so removals show at
                        // once.
                        activeList = inventory.duplicate();
                        activeList.setLayout(0, 6, 40);
                    }

                    // 120 resets the bag cursor whenever a list page is entered or its list is
                    // still scrolling.
                    bagCursor = 120;
                    BaseScreen.clearKeys();
                    return;
                }

                if (BaseScreen.isPressed(4)) {
                    // currentLevel stays within 0..2, one step per press.
                    if (currentLevel > 0) {
                        --currentLevel;
                        return;
                    }
                } else if (BaseScreen.isPressed(8)) {
                    if (currentLevel < 2) {
                        ++currentLevel;
                        return;
                    }
                } else if (BaseScreen.isPressed(64)) {
                    BaseScreen.clearKeys();
                    this.setScreen(10, 2, null);
                    return;
                }
                break;

            case 1:
            case 2:
                if (!musicPlaying) {
                    if (activeList.isScrolling()) {
                        bagCursor = 120;
                        return;
                    }

                    if (BaseScreen.isPressed(48)) {
                        equipCursor = 0;
                        quantity = 1;
                        musicPlaying = true;
                        BaseScreen.clearKeys();
                        return;
                    }

                    if (BaseScreen.isPressed(64)) {
                        shopPage = 0;
                        activeList.scrollX = 0;
                        activeList.scrollY = 0;
                        BaseScreen.clearKeys();
                        return;
                    }
                    break;
                } else if (BaseScreen.isPressed(4)) {
                    if (currentLevel == 0) {
                        // Buying is capped at 99. On other pages quantity can't exceed the stack's
                        // count, so a sale never removes more than is held.
                        if (quantity < 99) {
                            ++quantity;
                            return;
                        }
                    } else if (quantity < activeList.current().count) {
                        ++quantity;
                        return;
                    }
                } else if (BaseScreen.isPressed(8)) {
                    if (quantity > 1) {
                        --quantity;
                        return;
                    }
                } else if (BaseScreen.isHeld(4)) {
                    // holding the key repeats after a short delay
                    ++equipCursor;
                    // equipCursor counts the frames a direction has been held. Quantity only
                    // repeats once it passes 10, so a single press never moves it twice.
                    if (equipCursor > 10) {
                        if (currentLevel == 0) {
                            if (quantity < 99) {
                                ++quantity;
                                return;
                            }
                        } else if (quantity < activeList.current().count) {
                            ++quantity;
                            return;
                        }
                    }
                } else if (BaseScreen.isHeld(8)) {
                    ++equipCursor;
                    if (equipCursor > 10 && quantity > 1) {
                        --quantity;
                        return;
                    }
                } else {
                    // 12 is 4 | 8, so letting go of either direction resets the repeat counter,
                    // and the next hold waits again.
                    if (BaseScreen.isReleased(12)) {
                        equipCursor = 0;
                        return;
                    }

                    if (BaseScreen.isPressed(48)) {
                        // The null or empty check comes before current() is read for the price.
                        if (activeList == null || activeList.size == 0) {
                            return;
                        }

                        int cost = activeList.current().defense * quantity;
                        // selling pays half the price
                        int total = currentLevel == 0 ? cost : cost >> 1;

                        if (currentLevel == 0) {
                            // Gold is checked against the full total before anything changes. When
                            // it is short, only a message appears and the quantity dialog stays
                            // open.
                            if (Actor.player.gold >= total) {
                                musicPlaying = false;
                                Actor.player.gold -= total;
                                for (int i = 0; i < quantity; ++i) {
                                    inventory.add(activeList.current().copy());
                                }
                            } else {
                                this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                            }
                        } else {
                            musicPlaying = false;
                            Actor.player.gold += total;

                            // The equip slot is cleared only when the whole stack is sold.
                            // setLevel runs after the slot is emptied and is given the player's
                            // unchanged level.
                            if (activeList.current().isEquipped && activeList.current().count <= quantity) {
                                equipList.setItem(new Item(), equipList.findById(activeList.current().id));
                                Actor.player.setLevel(Actor.player.level);
                            }

                            for (int i = 0; i < quantity; ++i) {
                                inventory.remove(activeList.current());
                                activeList = inventory;
                            }
                        }

                        BaseScreen.clearKeys();
                        return;
                    }

                    if (!BaseScreen.isPressed(64)) {
                        break;
                    }

                    musicPlaying = false;
                    BaseScreen.clearKeys();
                    return;
                }
                break;

            case 3:
                if (activeList.isScrolling()) {
                    bagCursor = 120;
                } else if (BaseScreen.isPressed(48)) {
                    upgradeItem(activeList.current());
                    activeList = inventory.duplicate();
                    activeList.setLayout(0, 6, 40);
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isPressed(64)) {
                    BaseScreen.clearKeys();
                    shopPage = 0;
                }
        }
    }

    /**
     * Restores the HUD and drops the list after the shop closes.
     */
    public static void resetShop() {
        hudVisible = true;
        active = false;
        activeList = null;
        quantity = 1;
        releaseImageAt(53);
        releaseImageAt(4);
        releaseImageAt(41);
        getImage(16);
        releaseImageAt(17);
        releaseImageAt(18);
        releaseImageAt(19);
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(0);
        BaseScreen.clearKeys();
    }

    /**
     * Resets all skill screen cursors and loads its images before the screen is shown.
     */
    private void setupMenu() {
        mapCol = 0;
        cameraX = 0;
        cameraY = 0;
        hudVisible = false;
        active = true;
        mapRow = 0;

        for (int i = 0; i < dirKeys.length; ++i) {
            dirKeys[i] = 0;
        }

        getImage(52);
        getImage(53);
        getImage(4);
        getImage(41);
        getImage(16);
        getImage(17);
        getImage(18);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(38);
        getImage(39);
        BaseScreen.clearKeys();
    }

    /**
     * Clears the skills-for-sale list and shows the HUD again.
     */
    private static void resetSkillList() {
        playerUnits = null;
        hudVisible = true;
        active = false;
        releaseImageAt(17);
        releaseImageAt(18);
        releaseImageAt(19);
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(52);
        releaseImageAt(53);
        BaseScreen.clearKeys();
    }

    /**
     * Skill shop input. The same cursor fields serve the skills-for-sale list on row 1 and the
     * owned-skills list on row 2, and leaving a list resets them.
     */
    private void updateSkillScreen() {
        switch (mapRow) {
            case 0:
                if (BaseScreen.isPressed(4)) {
                    // dirKeys[0] holds the row 0 choice, limited to 0 or 1.
                    if (dirKeys[mapRow] > 0) {
                        dirKeys[mapRow]--;
                        return;
                    }
                } else if (BaseScreen.isPressed(8)) {
                    if (dirKeys[mapRow] < 1) {
                        dirKeys[mapRow]++;
                        return;
                    }
                } else if (BaseScreen.isPressed(48)) {
                    switch (dirKeys[mapRow]) {
                        case 0:
                            mapRow = 1;
                            break;
                        case 1:
                            mapRow = 2;
                            break;
                    }
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isPressed(64)) {
                    this.setScreen(10, 2, null);
                    return;
                }
                break;
            case 1:
                if (BaseScreen.isPressed(4)) {
                    if (cameraX > 0) {
                        cameraX--;
                        if (cameraX < cameraY) {
                            cameraY--;
                        }
                    }
                    // 120 restarts the selected skill's scrolling description, because
                    // drawShopScreen uses mapCol as that text's x.
                    mapCol = 120;
                    return;
                } else if (BaseScreen.isPressed(8)) {
                    if (cameraX < playerUnits.length - 1) {
                        cameraX++;
                        // cameraY is the first of 6 visible rows and cameraX the selection, kept
                        // within cameraY..cameraY+5. Moving down from index 5 with cameraY 0
                        // scrolls cameraY to 1.
                        if (cameraX > 6 - 1 + cameraY) {
                            cameraY++;
                        }
                    }
                    mapCol = 120;
                    return;
                } else if (BaseScreen.isPressed(64)) {
                    mapRow = 0;
                    mapCol = 120;
                    cameraX = 0;
                    cameraY = 0;
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isPressed(48)) {
                    Unit unit = playerUnits[cameraX];
                    for (int i = 0; i < magicList.size; i++) {
                        // Skills are matched by id, not by object. The owned check runs before the
                        // gold and level checks, so only one message appears.
                        if (((Unit) magicList.get(i)).id == unit.id) {
                            this.showMessage("\u6280\u80fd\u5df2\u5b58\u5728", true, false);
                            return;
                        }
                    }
                    if (Actor.player.gold < unit.defaultValue) {
                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                        return;
                    }
                    // The player's level must reach unit.maxHp. The draw code shows the price from
                    // image 39 in that case.
                    if (Actor.player.level < unit.maxHp) {
                        this.showMessage("\u7b49\u7ea7\u4e0d\u8db3", true, false);
                        return;
                    }
                    this.showMessage("\u8d2d\u4e70\u6210\u529f", true, false);
                    Actor.player.gold -= unit.defaultValue;
                    magicList.add(unit);
                    BaseScreen.clearKeys();
                    return;
                }
                break;
            case 2:
                if (BaseScreen.isPressed(4)) {
                    if (cameraX > 0) {
                        cameraX--;
                        if (cameraX < cameraY) {
                            cameraY--;
                        }
                    }
                    mapCol = 120;
                    return;
                }
                if (BaseScreen.isPressed(8)) {
                    if (cameraX < magicList.size - 1) {
                        cameraX++;
                        if (cameraX > 6 - 1 + cameraY) {
                            cameraY++;
                        }
                    }
                    mapCol = 120;
                    return;
                }
                if (BaseScreen.isPressed(64)) {
                    mapRow = 0;
                    mapCol = 120;
                    cameraX = 0;
                    cameraY = 0;
                    BaseScreen.clearKeys();
                    return;
                }
                if (BaseScreen.isPressed(48)) {
                    Unit unit = (Unit) magicList.get(cameraX);
                    // Gold is checked before the stage cap. A skill at stage 4 with too little
                    // gold shows the gold message.
                    if (Actor.player.gold < unit.getStageValue()) {
                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                        return;
                    }
                    // Stage 4 is the cap. drawShopScreen shows "--" instead of a price at that
                    // stage.
                    if (unit.stage >= 4) {
                        this.showMessage("\u5df2\u7ecf\u4e3a\u6700\u5927\u7b49\u7ea7", true, false);
                        return;
                    }
                    this.showMessage("\u5347\u7ea7\u6210\u529f", true, false);
                    // The price is read before advanceStage, so the player pays the current
                    // stage's price.
                    Actor.player.gold -= unit.getStageValue();
                    unit.advanceStage();
                    BaseScreen.clearKeys();
                    return;
                }
        }
    }

    /**
     * Skill shop screen: 0 chooses between buying and upgrading, 1 lists skills for sale,
     * 2 lists owned skills for upgrading.
     */
    private void drawShopScreen(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(41), 0, 0, 0, 0);
        renderer.drawImage(getImage(4), 0, 0, 0, 0);

        switch (mapRow) {
            case 0: {
                int panelW = itemWidth * 6, panelH = lineHeight + 4;
                // Only the upper 16 bits of measure are used, cast to short so the value keeps its
                // sign.
                int positionX = 120 - (short) (SpriteRenderer.measure(17, 0, panelW, lineHeight + 4) >> 16);
                drawPanel(graphics, positionX, 54, panelW, panelH);
                drawPanel(graphics, positionX, 99, panelW, panelH);
                if (dirKeys[mapRow] == 0) drawFrame(graphics, positionX, 54, panelW, panelH);
                else drawFrame(graphics, positionX, 99, panelW, panelH);
                graphics.setColor(10143435);
                graphics.drawString("\u8d2d\u4e70\u6280\u80fd", 120, 56, 17);
                graphics.drawString("\u5347\u7ea7\u6280\u80fd", 120, 101, 17);
                break;
            }

            case 1: {
                int total = playerUnits.length;
                for (int row = 0; row < 6; row++) {
                    int idx = cameraY + row;
                    if (idx >= total) break;
                    Unit unit = playerUnits[idx];
                    int y = 28 + row * 36;
                    // Text row offset inside a 36 px row. With lineHeight 16, (36 - 16 + 3) / 4 =
                    // 5, so text sits 5 px below the row top.
                    int ty = y + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, y, 224, 29);
                    unit.draw(renderer, 6, y);
                    graphics.setColor(10143435);
                    graphics.drawString(unit.name, 50, ty, 20);
                    boolean owned = false;
                    for (int i = 0; i < magicList.size; i++) if (((Unit) magicList.get(i)).id == unit.id) { owned = true; break; }
                    if (owned) {
                        renderer.drawText(getImage(39), "--", "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 1, 0);
                    } else if (Actor.player.level < unit.maxHp) {
                        renderer.drawText(getImage(39), String.valueOf(unit.defaultValue), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    } else {
                        renderer.drawText(getImage(38), String.valueOf(unit.defaultValue), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    }
                    if (cameraX == idx) {
                        // scroll the description of the selected skill
                        mapCol -= 3;
                        if (mapCol + font.stringWidth(unit.description) < 0) mapCol = 240;
                        graphics.setColor(0x000000);
                        drawColorPanel(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(9026249);
                        graphics.drawString(unit.description, mapCol, 251, 0);
                        graphics.setColor(9519827);
                        graphics.drawRect(3, y - 3, 44, 34);
                        graphics.setColor(15529460);
                        graphics.drawRect(4, y - 2, 42, 32);
                        graphics.setColor(5253798);
                        graphics.drawRect(5, y - 1, 40, 30);
                        renderer.drawText(getImage(53), "\u91d1\u94b1", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 10, 300, labelSize, 16, 36, 0, 0);
                        renderer.drawText(getImage(38), String.valueOf(Actor.player.gold), "0123456789/+-", 14 + (labelSize << 1), 300, digitCellWidth, 11, 36, 0, 0);
                    }
                }
                if (total > 6) drawGauge(graphics, 231, 28, 5, 209, cameraY, 6, total);
                // Row 1 draws its icons and returns here. Rows 0 and 2 reach the shared icon calls
                // after the switch, and any other row draws no icons.
                drawIconOne(renderer); drawIconFour(renderer);
                return;
            }

            case 2: {
                int total = magicList.size;
                for (int row = 0; row < 6; row++) {
                    int idx = cameraY + row;
                    if (idx >= total) break;
                    Unit unit = (Unit) magicList.get(idx);
                    int y = 28 + row * 36;
                    int ty = y + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, y, 224, 29);
                    unit.draw(renderer, 6, y);
                    graphics.setColor(10143435);
                    graphics.drawString(unit.name, 50, ty, 20);
                    if (unit.stage == 4) {
                        renderer.drawText(getImage(39), "--", "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 1, 0);
                    } else {
                        renderer.drawText(getImage(38), String.valueOf(unit.getStageValue()), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    }
                    if (cameraX == idx) {
                        mapCol -= 3;
                        if (mapCol + font.stringWidth(unit.description) < 0) mapCol = 240;
                        graphics.setColor(0x000000);
                        drawColorPanel(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(9026249);
                        graphics.drawString(unit.description, mapCol, 251, 0);
                        graphics.setColor(9519827);
                        graphics.drawRect(3, y - 3, 44, 34);
                        graphics.setColor(15529460);
                        graphics.drawRect(4, y - 2, 42, 32);
                        graphics.setColor(5253798);
                        graphics.drawRect(5, y - 1, 40, 30);
                        renderer.drawText(getImage(53), "\u91d1\u94b1", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 10, 300, labelSize, 16, 36, 0, 0);
                        renderer.drawText(getImage(38), String.valueOf(Actor.player.gold), "0123456789/+-", 14 + (labelSize << 1), 300, digitCellWidth, 11, 36, 0, 0);
                        renderer.drawText(getImage(52), "\u7b49\u7ea7", "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66" + "\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1", 102, 300, colWidth, 16, 36, 0, 0);
                        renderer.drawText(getImage(38), String.valueOf(unit.stage), "0123456789/+-", 106 + (labelSize * 3), 300, digitCellWidth, 11, 36, 0, 0);
                    }
                }
                if (total > 6) drawGauge(graphics, 231, 28, 5, 209, cameraY, 6, total);
                break;
            }

            default:
                return;
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    public final void showMessage(String text, boolean confirm, boolean chat) {
        this.confirming = confirm;
        this.busy = true;
        this.chatText = text;
        this.messageTicks = 0;
        this.chatOpen = chat;
        // This centres the box, which is the text width plus 4. Text 96 px wide gives a 100 px box
        // at x 70.
        this.messageX = (240 - (font.stringWidth(this.chatText) + 4)) >> 1;
        if (this.screenId == 10) {
            this.messageY = 106;
        } else {
            // Off screen 10 the box is centred vertically. With lineHeight 16, the 20 px box sits
            // at y 150.
            this.messageY = (320 - (lineHeight + 4)) >> 1;
        }
    }

    private void clearMessage() {
        this.chatText = null;
    }

    private void hideMessage() {
        // busy and chatText are set together in showMessage and cleared together here. drawMessage
        // relies on busy to avoid measuring a null string.
        this.busy = false;
        this.clearMessage();
    }

    private void tickMessage() {
        if (this.chatOpen) {
            ++this.messageTicks;
            // Only chat messages time out. They hide on the 11th tick, and confirm messages stay
            // until dismissed.
            if (this.messageTicks > 10) {
                this.hideMessage();
            }
        }
    }

    private void dismissMessage() {
        // 112 is 16 | 32 | 64, so either the confirm bits (48) or back (64) dismiss a confirm
        // message. Chat messages are left to tickMessage.
        if (this.confirming && !this.chatOpen && BaseScreen.isPressed(112)) {
            this.hideMessage();
            BaseScreen.clearKeys();
        }
    }

    private void drawMessage(SpriteRenderer renderer, Graphics graphics) {
        if (!this.busy) return;
        int width = font.stringWidth(this.chatText) + 4;
        int height = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(this.messageX, this.messageY, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(this.messageX, this.messageY, width, height);
        graphics.setColor(0xffffff);
        graphics.drawString(this.chatText, this.messageX + 2, this.messageY + 2, 0);
        if (this.confirming) {
            drawIconOne(renderer);
            drawIconTwo(renderer);
        }
    }

    private static void resetMenuState() {
        helpPage = true;
        aboutPage = 0;
    }

    private void enterMenu() {
        BaseScreen.clearKeys();
        getImage(16);
        getImage(17);
        getImage(18);
        getImage(19);
        getImage(20);
        getImage(21);
        getImage(52);
        getImage(38);
        getImage(39);
        getImage(41);
        getImage(45);
        getImage(47);
        getImage(49);
        getImage(42);
        getImage(50);
        getImage(43);
        loadImages(this.menuKeyCodes);
        this.setScreen(20, 4, null);
    }

    private void leaveMenu() {
        helpPage = false;
        releaseImageAt(16);
        releaseImageAt(17);
        releaseImageAt(18);
        releaseImageAt(19);
        releaseImageAt(20);
        releaseImageAt(21);
        releaseImageAt(52);
        releaseImageAt(53);
        releaseImageAt(41);
        releaseImageAt(42);
        releaseImageAt(49);
        releaseImageAt(47);
        this.setScreen(10, 0, null);
    }

    /**
     * In-game menu drawn over the scene; when the return-to-main-menu prompt is open it
     * covers the whole screen.
     */
    private void drawMenu(SpriteRenderer renderer, Graphics graphics) {
        // The scene is painted first, so the menu appears over it.
        this.paintScene(renderer, graphics);
        graphics.setColor(13027014);
        // The outer rect in colour 13027014 is shown only as a 1 px border, because the inner fill
        // is 2 px smaller each way.
        graphics.fillRect(CMD_BACK, CMD_CONFIRM, STATE_EQUIP, STATE_SKILLS);
        graphics.setColor(0);
        graphics.fillRect(CMD_BACK + 1, CMD_CONFIRM + 1, STATE_EQUIP - 2, STATE_SKILLS - 2);
        for (int i = 0; i < mainMenuLabels.length; i++) {
            if (i == aboutPage) {
                graphics.setColor(14335377);
            } else {
                graphics.setColor(9026249);
            }
            graphics.drawString(mainMenuLabels[i], CMD_UP, CMD_DOWN + i * CMD_CANCEL, 0);
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
        if (animsLoaded) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355?", (240 - font.stringWidth("\u8fd4\u56de\u4e3b\u83dc\u5355?")) >> 1, 160, 36);
            graphics.drawString("\u786e\u8ba4", 0, 320, 36);
            graphics.drawString("\u8fd4\u56de", 240, 320, 40);
        }
    }

    /**
     * Menu input: while the return-to-main-menu prompt is open, only confirm and back are handled.
     */
    private void updateMenu() {
        if (BaseScreen.isPressed(4) && !animsLoaded) {
            if (aboutPage > 0) aboutPage--;
        } else if (BaseScreen.isPressed(8) && !animsLoaded) {
            if (aboutPage + 1 < mainMenuLabels.length) aboutPage++;
        } else if (BaseScreen.isPressed(48)) {
            // Leaving the menu and releasing resources come before the screen switch. The prompt
            // flag is cleared last.
            if (animsLoaded) { this.leaveMenu(); releaseResources(); this.setScreen(4, 15, null); animsLoaded = false; return; }
            else if (aboutPage == 0) { this.openShopMenu(); }
            else if (aboutPage == 1) { this.leaveMenu(); }
            else if (aboutPage == 2) { this.setScreen(7, 4, new Integer[]{new Integer(20)}); }
            else if (aboutPage == 3) { this.setScreen(12, 4, null); }
            else if (aboutPage == 4) { animsLoaded = true; }
        } else if (BaseScreen.isPressed(64)) {
            // Back closes an open prompt first. Only without a prompt does it leave the menu.
            if (animsLoaded) { animsLoaded = false; }
            else this.leaveMenu();
        }
    }

    private void pauseGame() {
        this.paused = true;
        stopCurrentSound();
        BaseScreen.clearKeys();
    }

    private void resumeGame() {
        this.paused = false;
        // Sound resumes with the stored animIndex and animCount that pauseGame stopped.
        playSound(animIndex, animCount);
        BaseScreen.clearKeys();
    }

    private void drawPaused(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        // The black copy is offset by 1 px and drawn first, giving the white text a shadow.
        graphics.drawString("\u6682\u505c\u4e2d", 240 / 2 + 1, 320 / 2 + 1, 17);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505c\u4e2d", 240 / 2, 320 / 2, 17);
        drawIconTwo(renderer);
    }

    private void updatePaused() {
        if (BaseScreen.isPressed(64)) this.resumeGame();
    }

    private static void verifyLicense() {
        RecordStoreReader store = null;
        try {
            store = new RecordStoreReader("Xy3sms");
            // Six booleans are read in order, and only the second is kept. The others are read to
            // advance through the record.
            store.readBoolean();
            shopDirty = store.readBoolean();
            store.readBoolean();
            store.readBoolean();
            store.readBoolean();
            store.readBoolean();
        } catch (Exception e) {
        } finally {
            // If opening the store fails, store is still null. The NullPointerException from close
            // is caught, and shopDirty keeps its previous value.
            try { store.close(); } catch (Exception e2) {}
        }
    }

    private static void resetSavedSlot() {
        cursor = 0;
    }

    private void openShopMenu() { this.setScreen(21, 4, null); }

    private void openMenuScreen() { this.setScreen(20, 2, null); }

    /**
     * Indexes 0 to 4 open a shortcut, and any other index does nothing.
     */
    private void openShortcut(int index) {
        switch (index) {
            case 0:
                openShopMenu();
                return;
            case 1:
                openShortcutTwo();
                return;
            case 2:
                openShortcutThree();
                return;
            case 3:
                openShortcutFour();
                return;
            case 4:
                openShortcutFive();
                break;
            default:
                break;
        }
    }

}
