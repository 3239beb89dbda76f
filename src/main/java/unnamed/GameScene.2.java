package unnamed;

import game.Main;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScene extends BaseScreen implements Runnable, PlayerListener {
    public Main midlet;
    public boolean paused;
    public boolean resetPending;
    public boolean dirty;
    public boolean helpShown;
    /**
     * Face 0, style 0, size 8 are the system face, plain style and small size constants.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int itemWidth;
    public static final int lineHeight;
    public static final int digitCellWidth;
    public static final int labelSize;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public boolean suspended;
    public int progress = 0;
    public int progressStep = 1;
    public static int stageIndex;
    public static int areaIndex;
    public static int sceneIndex;
    public static final int[] levelTable;
    public int menuCursor;
    public static String[] bottomLabels;
    public static int scrollHeight;
    public static int scrollY;
    public static boolean inputEnabled;
    public static boolean dialogOpen;
    public static int scrollTimer;
    public static boolean blinkState;
    public static Image backgroundImage;
    public static boolean hintShown;
    public static int selectedItem;
    public static int scrollOffset;
    public static int selectedSlot;
    public static boolean active;
    public static int quantity;
    public static int shopPage;
    public static int descScrollX;
    public static int equipCursor;
    public static boolean fieldActive;
    public ItemList currentItem;
    public static int currentLevel;
    private static boolean totalVisible;
    public boolean busy;
    public static final int tileWidth;
    public static final int tileHeight;
    public static boolean helpPage;
    public static boolean bagDirty;
    public static ItemList activeList;
    public static Item[] itemTemplates;
    public static MapInfo mapInfo;
    public static short[] flagArray;
    public static Player[] players;
    public static boolean musicOn;
    public static int trackIndex;
    public static int trackCount;
    public static long lastTime;
    public static int scriptPos;
    public static int initialActorCount;
    public static int scriptLength;
    public static short[] tileIds;
    public static int[] eventTypes;
    public static int[] eventOffsets;
    public static short[] eventArgs;
    public static byte[][][] mapLayers;
    public static int mapLayerCount;
    public static Actor objectRef;
    public static boolean battleOver;
    public static boolean battleWon;
    public static boolean fleeing;
    public static Actor[] actors;
    public static Actor[] drawList;
    public static int drawCount;
    public static int actorCount;
    public static int poolIndex;
    public static int pendingSpawns;
    public static boolean hasSave;
    public static boolean hudVisible;
    public static boolean targeting;
    public static boolean cameraFollow;
    public static int fadeMode;
    public static int fadeStep;
    public static Camera camera;
    public static Actor currentSkill;
    public static boolean cameraReady;
    public static boolean[][][] collisionMap;
    public static ItemList inventory;
    public static int sceneId;
    public static int spawnX;
    public static int spawnY;
    public static int spawnDir;
    public static boolean demoMode;
    public static boolean cameraSecondary;

    private void paintMusicPrompt(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        if (musicOn) {
            // The prompt offers the opposite of the current music state.
            graphics.drawString("关闭音乐?", 120, 160, 17);
        } else {
            graphics.drawString("打开音乐?", 120, 160, 17);
        }
        drawIconOne(renderer);
        drawIconTwo(renderer);
    }

    private static void openMusicPrompt() {
        getImage(2);
        playSound(6, -1);
    }

    private static void closeMusicPrompt() {
        releaseImageAt(2);
    }

    private void handleMusicKey() {
        if (BaseScreen.isKeyDown(112)) {
            setScreen(4, 15, null);
        }
    }

    private void drawPromptScreen(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(2), 120, 160, 0, 3);
        drawIconTwo(renderer);
        drawIconOne(renderer);
    }

    private void resetState() {
        cameraFollow = true;
        cameraSecondary = true;
        hudVisible = true;
        fieldActive = true;
        inputEnabled = true;
        battleOver = false;
        objectRef = null;
        targeting = false;
        fadeMode = 1;
        fadeStep = 0;
        hasSave = false;
        active = false;
        helpPage = false;
        battleWon = false;
        fleeing = false;
        battleOver = false;
        cameraSecondary = true;
        // Saved data is loaded before the dirty check. A dirty reset therefore always starts at
        // scene 0 with spawn position and direction -1, whatever was loaded.
        if (resetPending) {
            loadGameData();
        }
        if (dirty) {
            collisionMap = (boolean[][][]) null;
            spawnDir = -1;
            spawnX = -1;
            spawnY = -1;
            sceneId = 0;
            collisionMap = (boolean[][][]) null;
            resetFlags();
        }
        sleepFrame(400);
        allocActors();
        loadScene(sceneId);
        parseScene();
        loadLayers();
        // Animations for every tile id are loaded before setupPlanes, and their images are ensured
        // only after it.
        for (int i = 0; i < tileIds.length; i++) {
            short id;
            loadAnim(id = tileIds[i]);
        }
        sleepFrame(50);
        drawEffect(0, sceneId);
        setupPlanes();
        for (int i = 0; i < tileIds.length; i++) {
            short id;
            ensureAnimImages(id = tileIds[i]);
        }
        sleepFrame(50);
        createCamera();
        drawCount = 0;
        actorCount = 0;
        // Only the first initialActorCount slots become live. actorCount and drawCount are rebuilt
        // from zero here.
        for (int i = 0; i < initialActorCount; i++) {
            actors[i].init(i);
            actors[i].prepare();
            collectVisible(i);
            actorCount++;
        }
        followActor(Actor.hero);
        // currentSkill is dereferenced here, so it must be non-null once followActor has run.
        camera.setTarget(currentSkill.idleAnim, 0, 0, true);
        camera.setSecondaryTarget(currentSkill.attackAnim, 0, 0, true);
        cameraReady = camera.isReady();
        // HUD images and animations are preloaded only outside demo mode, matching paintScene,
        // which draws the HUD only then.
        if (!demoMode) {
            loadAnim(28);
            loadAnim(22);
            loadAnim(23);
            getImage(16);
            getImage(45);
            getImage(40);
            getImage(38);
            getImage(38);
            getImage(39);
            getImage(45);
        }
        updateObjects();
        // Both flags are cleared last, so a later reset loads or wipes again only if one is set
        // anew.
        dirty = false;
        resetPending = false;
    }

    private static void releaseResources() {
        clearSceneIndex();
        clearSceneData();
        clearAnims();
        resetActors();
        releaseCamera();
        clearPlanes();
        releaseAll();
        resetMap();
        releaseImageAt(48);
        releaseImageAt(45);
        releaseImageAt(16);
        releaseImageAt(40);
        releaseImageAt(38);
        // Requests collection once all scene, actor, camera and image references above have been
        // dropped.
        System.gc();
    }

    private void updateObjects() {
        // Switches to screen 34 and skips all actor updates for this frame.
        if (helpShown) {
            getInstance().setScreen(34, 15, null);
            helpShown = false;
            return;
        }
        // Activate pending actors taken from the pool
        if (pendingSpawns > 0) {
            // Each pending actor is swapped from the pool position into the first free live slot,
            // and its index is rewritten to match that slot. The actor swapped out to poolIndex is
            // reset. poolIndex advances so the same pool entry is never taken twice.
            for (int i = 0; i < pendingSpawns; i++) {
                int slot = i + actorCount;
                swapActors(actors, slot, poolIndex);
                actors[slot].index = slot;
                actors[poolIndex].reset();
                collectVisible(slot);
                poolIndex++;
            }
            actorCount += pendingSpawns;
            pendingSpawns = 0;
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].update();
        }
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]).hasFlag(64)) {
                removeActor(actor.index);
            }
        }
        sortByArea(drawList, drawCount);
        // The camera follows objectRef while it is set and the current actor otherwise.
        // cameraReady is refreshed after both targets change.
        if (objectRef != null) {
            camera.setTarget(objectRef.idleAnim, objectRef.posX, objectRef.posY, false);
            camera.setSecondaryTarget(objectRef.walkAnim, objectRef.shadowX, objectRef.shadowY, false);
        } else {
            camera.setTarget(currentSkill.idleAnim, currentSkill.posX, currentSkill.posY, false);
            camera.setSecondaryTarget(currentSkill.walkAnim, currentSkill.shadowX, currentSkill.shadowY, false);
        }
        cameraReady = camera.isReady();
    }

    private void paintScene(SpriteRenderer renderer, Graphics graphics) {
        System.currentTimeMillis();
        drawPlanes(renderer, graphics);
        System.currentTimeMillis();
        // Actors are hidden while a scrolling dialog is open.
        if (!dialogOpen) {
            for (int i = 0; i < drawCount; i++) {
                drawList[i].paint(renderer, graphics);
            }
        }
        System.currentTimeMillis();
        if (!demoMode) {
            drawStatusBars(renderer, graphics);
            graphics.setColor(0);
            // Black strip covering the bottom 29 px, 291 to 320, behind the equipped slots.
            graphics.fillRect(0, 291, 240, 29);
            graphics.setColor(16777215);
            drawEquippedSlots(renderer, graphics, 18, 291);
            renderer.drawImage(getImage(48), 0, 291, 0, 0);
        }
        drawMap(renderer, graphics);
    }

    private void handlePlayerInput() {
        // Menu and pause keys are read only when no targeting, help page, dialog, pause or busy
        // state is active. The menu key wins over pause. Pause is also blocked once the battle is
        // over.
        if (!targeting && !helpPage && !dialogOpen && !paused && !busy) {
            if (BaseScreen.isKeyDown(32)) {
                enterMenu();
                // Clearing the keys keeps this press from reaching the next screen.
                BaseScreen.clearKeys();
                return;
            }
            if (!battleOver && BaseScreen.isKeyDown(64)) {
                pauseGame();
                BaseScreen.clearKeys();
            }
            return;
        }
    }

    private static void drawStatusBars(SpriteRenderer renderer, Graphics graphics) {
        renderer.drawImage(getImage(40), 0, 0, 0, 0);
        graphics.setColor(16210718);
        // Bar widths are scaled to 130, 122 and 103 px at full value. Example: hp 50 of 200 gives
        // 32 px. maxHp, maxMp and maxExp must be non-zero.
        graphics.fillRect(58, 4, Actor.hero.hp * 130 / Actor.hero.maxHp, 6);
        graphics.setColor(3957747);
        graphics.fillRect(56, 12, Actor.hero.mp * 122 / Actor.hero.maxMp, 6);
        graphics.setColor(12499187);
        graphics.fillRect(56, 20, Actor.hero.exp * 103 / Actor.hero.maxExp, 6);
    }

    /**
     * Draws a vertical scrollbar whose thumb height is h*value/max and whose top moves over the
     * free track. The only caller passes visible rows as value, row count as max and scroll offset
     * as inset, so range is count minus visible. That caller draws it only when count > visible,
     * which keeps range above zero. Example: h=209, visible=6, count=10 gives a thumb of 125, and
     * offset 0..4 moves its top from 0 to 84.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int w, int h, int inset, int value, int max) {
        int range = max - value;
        int filled = h * value / max;
        int top = (h - filled) * inset / range;
        graphics.setColor(5871888);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(10477599);
        graphics.fillRect(x, y + top, w, filled);
    }

    public static void startScroll(String text, boolean blink, boolean hint, Image image) {
        bottomLabels = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = bottomLabels.length * lineHeight;
        // Starts just below the 320 px screen so the text scrolls in from the bottom.
        scrollY = 320;
        // Input stays off until stepScroll or endScroll turns it back on.
        inputEnabled = false;
        dialogOpen = true;
        scrollTimer = 0;
        blinkState = blink;
        backgroundImage = image;
        hintShown = hint;
    }

    public static void startScrollUp(String text, boolean blink, boolean hint, Image image) {
        bottomLabels = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = bottomLabels.length * lineHeight;
        // Places the last line's bottom at y=224, the point where stepScroll stops, so the text
        // appears already fully scrolled. Example: 5 lines of 16 px give scrollY=144.
        scrollY = -scrollHeight + 224;
        inputEnabled = false;
        dialogOpen = true;
        scrollTimer = 0;
        blinkState = blink;
        backgroundImage = image;
        hintShown = hint;
    }

    private static void stepScroll() {
        scrollY -= 2;
        int bottom;
        // The text climbs 2 px per call until its bottom would pass y=224. The step is then
        // undone, so the text holds there. With a hint, the scroll ends once the held-frame
        // counter passes 40; without one, only key 64 in handleScrollKey ends it.
        if ((bottom = scrollY + scrollHeight) < 224) {
            scrollY += 2;
            if (hintShown && scrollTimer++ > 40) {
                inputEnabled = true;
                endScroll();
            }
        }
    }

    private static void endScroll() {
        dialogOpen = false;
        bottomLabels = null;
        inputEnabled = true;
        releaseImage(backgroundImage);
        backgroundImage = null;
        // A pending return is honoured once the scroll closes, and the flag is cleared so it fires
        // once.
        if (getInstance().returnPending) {
            getInstance().setScreen(4, 15, null);
            getInstance().returnPending = false;
            resetFade();
        }
    }

    private static void drawScroll(SpriteRenderer renderer, Graphics graphics) {
        if (blinkState) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (backgroundImage != null) {
            renderer.drawImage(backgroundImage, 120, 160, 0, 3);
        }
        for (int i = 0; i < bottomLabels.length; i++) {
            graphics.setColor(3355443);
            graphics.drawString(bottomLabels[i], 121, i * lineHeight + scrollY + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(bottomLabels[i], 120, i * lineHeight + scrollY, 17);
        }
    }

    private static void drawCenteredBox(SpriteRenderer renderer, Graphics graphics, String text, int color) {
        int width = font.stringWidth(text) + 4;
        int height = lineHeight + 4;
        // Parses as (240 - width) >> 1, which centres the box. Example: text 100 px wide makes the
        // box 104 wide at x=68.
        int x = 240 - (font.stringWidth(text) + 4) >> 1;
        int y = 320 - (lineHeight + 4) >> 1;
        drawPanel(graphics, x, y, width, height);
        graphics.setColor(color);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    private static void handleScrollKey() {
        if (BaseScreen.isKeyDown(64)) {
            BaseScreen.clearKeys();
            endScroll();
        }
    }

    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(1118992);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + w, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + h);
    }

    private static void drawColorPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + w, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + h);
    }

    /**
     * Three nested outlines drawn one, two and three pixels outside the box.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9519827);
        graphics.drawRect(x - 3, y - 3, w + 5, h + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
        graphics.setColor(5253798);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    public final void requestMenu() {
        setScreen(37, 5, null);
    }

    private void refreshShop() {
        // bagDirty is raised only for the duration of saveGameData.
        bagDirty = true;
        saveGameData();
        bagDirty = false;
        setScreen(10, 2, null);
    }

    private static void initShopCursor() {
        selectedItem = 0;
        scrollOffset = 0;
        selectedSlot = 0;
        getImage(4);
        getImage(41);
        getImage(7);
    }

    private static void releaseShopImages() {
        releaseImageAt(4);
        releaseImageAt(41);
        releaseImageAt(7);
    }

    private void handleShopInput() {
        // Slot 0 is the price prompt drawn by drawShop. Only key 48 dismisses it, and every other
        // key is ignored until then. In the grid, one key is handled per call, in the order of
        // this chain.
        if (selectedSlot == 0) {
            if (BaseScreen.isKeyDown(48)) {
                selectedSlot = 1;
                return;
            }
        } else if (BaseScreen.isKeyDown(4)) {
            if (selectedItem > 0) {
                selectedItem--;
                return;
            }
        } else if (BaseScreen.isKeyDown(8)) {
            if (selectedItem + 1 < 3) {
                selectedItem++;
                return;
            }
        } else if (BaseScreen.isKeyDown(1)) {
            if (scrollOffset > 0) {
                scrollOffset--;
                return;
            }
        } else if (BaseScreen.isKeyDown(2)) {
            if (scrollOffset + 1 < 3) {
                scrollOffset++;
                return;
            }
        } else if (BaseScreen.isKeyDown(48)) {
            // Each draw costs 2000 money and yields a random item
            if (Actor.hero.money < 2000) {
                showMessage("金钱不足", true, false);
                return;
            }
            int lowIndex = 0;
            int highIndex = 0;
            int roll;
            int lo;
            int hi;
            // 90% of draws use the range 0..luck and the other 10% use luck..luck+5. Here the
            // range only decides whether the pool is built at all: both bounds must be
            // non-negative.
            if ((roll = Rng.range(0, 99)) < 90) {
                lo = 0;
                hi = Actor.hero.luck;
            } else {
                lo = Actor.hero.luck;
                hi = Actor.hero.luck + 5;
            }
            Object placeholder = null;
            ItemList pool = new ItemList();
            if (lo >= 0 && hi >= 0) {
                for (int i = 0; i < itemTemplates.length / 4; i += 4) {
                    Item item;
                    if ((item = itemTemplates[i]).isUsable()) {
                        pool.add(item);
                    }
                }
                if (pool.isEmpty()) {
                    for (int i = 0; i < itemTemplates.length / 4; i += 4) {
                        Item item;
                        if ((item = itemTemplates[i]).isUsable()) {
                            pool.add(item);
                        }
                    }
                }
            }
            if (!pool.isEmpty()) {
                int pick = Rng.range(0, pool.count - 1);
                int index = pool.items[pick].id;
                int chance;
                // Small chance to upgrade the drawn item by one to three grades
                if ((chance = Rng.range(0, 99)) < 5) {
                    index += 3;
                } else if (chance < 10) {
                    index += 2;
                } else if (chance < 30) {
                    index++;
                }
                Item item = itemTemplates[index].copy();
                inventory.add(item);
                showMessage(new StringBuffer().append("得到(").append(item.name).append(")").toString(), true, false);
                // Money is taken only after the item has been added and announced. A draw that
                // finds an empty pool costs nothing.
                Actor.hero.money -= 2000;
                return;
            }
        } else if (BaseScreen.isKeyDown(64)) {
            refreshShop();
        }
    }

    private void drawShop(SpriteRenderer renderer, Graphics graphics) {
        graphics.drawImage(getImage(4), 0, 0, 0);
        graphics.drawImage(getImage(41), 0, 0, 0);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int x = 52 + col * 45;
                int y = 107 + row * 35;
                graphics.drawImage(getImage(7), x, y, 0);
                // scrollOffset is the grid column and selectedItem is the row. Both stay in 0..2
                // to match the 3x3 grid that handleShopInput moves over.
                if (scrollOffset == col && selectedItem == row && selectedSlot == 1) {
                    drawFrame(graphics, x, y, 39, 29);
                }
            }
        }
        if (selectedSlot == 0) {
            // Subtraction binds tighter than >>, so this is (320 - 3*lineHeight)/2, which centres
            // a three-line box vertically. With lineHeight 16 the box top is 136.
            int top = 320 - lineHeight * 3 >> 1;
            graphics.setColor(5395018);
            graphics.fillRect(20, top, 200, lineHeight * 3);
            graphics.setColor(16777215);
            graphics.drawRect(20, top, 200, lineHeight * 3);
            graphics.drawString("2000金一次", 120, (320 - lineHeight * 3 >> 1) + 1, 17);
            graphics.drawString(new StringBuffer().append("持有 ").append(Actor.hero.money).toString(), 120,
                    (320 - lineHeight * 3 >> 1) + 1 + lineHeight + 4, 17);
            return;
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    public final void beginTrade(ItemList list) {
        fieldActive = false;
        // active must be set before the trade screen opens, because drawTradeScreen draws nothing
        // while it is false.
        active = true;
        activeList = list;
        currentItem = list;
        setScreen(32, 5, null);
    }

    private static void initTradeScreen() {
        activeList.setView(0, 6, 40);
        // Every visit to the trade screen starts on the main menu with the first option selected.
        shopPage = 0;
        equipCursor = 0;
        currentLevel = 0;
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
        getImage(0);
    }

    private void drawTradeScreen(SpriteRenderer renderer, Graphics graphics) {
        if (active) {
            fillScreen(graphics, 0);
            renderer.drawImage(getImage(41), 0, 0, 0, 0);
            renderer.drawImage(getImage(4), 0, 0, 0, 0);
            // Page 0 is the buy, sell and upgrade menu. Pages 1 to 3 list activeList with prices
            // for buying, selling and upgrading.
            switch (shopPage) {
                case 0:
                    {
                        int width = itemWidth * 6;
                        int height = lineHeight + 4;
                        int x = 120 - (short) (SpriteRenderer.fitWidth(17, 0, width, lineHeight + 4) >> 16);
                        drawPanel(graphics, x, 54, width, height);
                        drawPanel(graphics, x, 99, width, height);
                        drawPanel(graphics, x, 144, width, height);
                        // Only levels 0 and 1 are tested, so any other value frames the third
                        // option.
                        if (currentLevel == 0) {
                            drawFrame(graphics, x, 54, width, height);
                        } else if (currentLevel == 1) {
                            drawFrame(graphics, x, 99, width, height);
                        } else {
                            drawFrame(graphics, x, 144, width, height);
                        }
                        graphics.setColor(10143435);
                        graphics.drawString("购买道具", 120, 56, 17);
                        graphics.drawString("出售道具", 120, 101, 17);
                        graphics.drawString("升级装备", 120, 146, 17);
                        drawIconOne(renderer);
                        drawIconFour(renderer);
                        return;
                    }
                case 1:
                case 2:
                case 3:
                    if (activeList != null && activeList.count != 0) {
                        int selectedRow = 0;
                        int spare = 0;
                        Item[] items = activeList.items;
                        int offset = activeList.offset;
                        int count = activeList.count;
                        int cursor = activeList.cursor;
                        int visible = activeList.visible;
                        int idx;
                        for (int row = 0; row < visible && (idx = offset + row) < count; row++) {
                            int y = 28 + row * 36;
                            int price = items[idx].defense;
                            // Selling pays half; upgrading costs the next grade's price
                            if (shopPage == 2) {
                                price = items[idx].defense >> 1;
                            } else if (shopPage == 3) {
                                if (items[idx].upgradeId != -1) {
                                    price = itemTemplates[items[idx].upgradeId].defense;
                                } else {
                                    price = 0;
                                }
                            }
                            int rowY = 28 + 36 * row;
                            drawPanel(graphics, 6, rowY, 224, 29);
                            items[idx].draw(renderer, 6, y, 39);
                            // Example: with lineHeight 16, (29 - 16 + 3)/4 = 4 px below the row
                            // top.
                            int textY = rowY + (29 - lineHeight + 3) / 4;
                            if (shopPage == 3 && items[idx].upgradeId == -1) {
                                renderer.drawText(getImage(39), "--", "0123456789/+-", 220, textY + 2, digitCellWidth, 11, 24, 1, 0);
                            } else {
                                renderer.drawText(getImage(38), String.valueOf(price), "0123456789/+-", 220, textY + 2, digitCellWidth, 11, 24, 0, 0);
                            }
                            if (items[idx].isEquipped) {
                                graphics.setColor(6684672);
                            } else {
                                graphics.setColor(10143435);
                            }
                            graphics.drawString(items[idx].name, 50, textY, 20);
                            if (cursor == idx) {
                                // The selected row's description moves left 3 px per paint. In the
                                // stat branch it wraps back to x=240 once fully off the left edge.
                                descScrollX -= 3;
                                drawFrame(graphics, 6, rowY, 224, 29);
                                drawColorPanel(graphics, 2, 248, 236, 52, 0);
                                if (items[idx].type != 0) {
                                    // Rounds down to the first id of its group of four, e.g. 7
                                    // gives 4, whose template holds the shared description.
                                    int baseId = items[idx].id - items[idx].id % 4;
                                    Item template = itemTemplates[baseId];
                                    StringBuffer buffer = new StringBuffer();
                                    // Only positive stats are listed, each followed by a comma,
                                    // before the description.
                                    if (items[idx].hp > 0) {
                                        buffer.append(new StringBuffer().append("体+").append(items[idx].hp).append(",")
                                                .toString());
                                    }
                                    if (items[idx].mp > 0) {
                                        buffer.append(new StringBuffer().append("灵+").append(items[idx].mp).append(",")
                                                .toString());
                                    }
                                    if (items[idx].luck > 0) {
                                        buffer.append(new StringBuffer().append("力+").append(items[idx].luck).append(",")
                                                .toString());
                                    }
                                    if (items[idx].rarity > 0) {
                                        buffer.append(new StringBuffer().append("防+").append(items[idx].rarity).append(",")
                                                .toString());
                                    }
                                    buffer.append(template.description);
                                    graphics.setColor(9026249);
                                    graphics.drawString(buffer.toString(), descScrollX, 251, 0);
                                    if (descScrollX + font.stringWidth(buffer.toString()) < 0) {
                                        descScrollX = 240;
                                    }
                                } else {
                                    graphics.setColor(9026249);
                                    graphics.drawString(items[idx].description, descScrollX, 251, 0);
                                }
                                selectedRow = row;
                                renderer.drawText(getImage(53), "金钱", "合计价格金钱持有数", 10, 300, labelSize, 16, 36, 0, 0);
                                renderer.drawText(getImage(38), String.valueOf(Actor.hero.money), "0123456789/+-", 14 + (labelSize << 1), 297, digitCellWidth, 11, 36, 0,
                                        0);
                                renderer.drawText(getImage(53), "持有数", "合计价格金钱持有数", 102, 298, labelSize, 16, 36, 0, 0);
                                int ownedIndex;
                                if ((ownedIndex = inventory.indexOfId(items[idx].id)) != -1) {
                                    renderer.drawText(getImage(38), String.valueOf(inventory.items[ownedIndex].count), "0123456789/+-", 106 + labelSize * 3, 297, digitCellWidth, 11,
                                            36, 0, 0);
                                } else {
                                    renderer.drawText(getImage(38), String.valueOf(0), "0123456789/+-", 106 + labelSize * 3, 297, digitCellWidth, 11, 36, 0, 0);
                                }
                            }
                        }
                        if (totalVisible) {
                            int panelY = 28 + 36 * selectedRow + 6;
                            drawColorPanel(graphics, 60, panelY, 100, 52, 5395018);
                            renderer.drawText(getImage(53), "合计", "合计价格金钱持有数", 62, panelY + 2, labelSize, 16, 0, 0, 0);
                            renderer.drawText(getImage(53), "价格", "合计价格金钱持有数", 62, panelY + 16 + 8, labelSize, 16, 0, 0, 0);
                            renderer.drawText(getImage(38), String.valueOf(quantity), "0123456789/+-", 130, panelY + 2, digitCellWidth, 11, 17, 0, 0);
                            // Buying and selling multiply by quantity, e.g. sell price 12 times 3
                            // gives 36. An upgrade total is one upgrade price, with no quantity.
                            int total = activeList.current().defense * quantity;
                            if (shopPage == 2) {
                                total = (activeList.current().defense >> 1) * quantity;
                            } else if (shopPage == 3) {
                                if (activeList.current().upgradeId != -1) {
                                    total = itemTemplates[activeList.current().upgradeId].defense;
                                } else {
                                    total = 0;
                                }
                            }
                            renderer.drawText(getImage(38), String.valueOf(total), "0123456789/+-", 130, panelY + 16 + 8, digitCellWidth, 11, 17, 0, 0);
                            renderer.drawSprite(0, getImage(0), 137, panelY + 2, 0, 0, 7, 4);
                            renderer.drawSprite(0, getImage(0), 137, panelY + 3 + 4, 1, 0, 7, 4);
                        }
                        drawIconOne(renderer);
                        drawIconFour(renderer);
                        if (count > visible) {
                            drawGauge(graphics, 231, 28, 5, visible * 36 - 7, offset, visible, count);
                        }
                        break;
                    }
                    // Reached only with a null or empty list, since the filled-list path breaks
                    // out of the switch. Key 64 then returns to page 0 and resets cursor and
                    // offset.
                    if (BaseScreen.isKeyDown(64)) {
                        shopPage = 0;
                        activeList.cursor = 0;
                        activeList.offset = 0;
                    }
                    drawIconFour(renderer);
                    return;
                default:
                    break;
            }
        }
    }
}
