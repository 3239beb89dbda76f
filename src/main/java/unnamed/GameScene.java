package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** Main game canvas: switches screens, reads keys, updates and paints the current screen. */
public final class GameScene extends BaseScreen implements Runnable, PlayerListener {

    public Main             game;
    public boolean          paused;
    public boolean          menuOpen;
    public boolean          resetPending;
    public boolean          dirty;
    public boolean          dirty2;
    public boolean          helpShown;
    /**
     * MIDP constants 0, 0, 8 give the system face, plain style and small size.
     */
    public static Font smallFont    = Font.getFont( 0, 0, 8 );
    public static Font font;

    static {
        Font.getDefaultFont();
        // font must be assigned before the width constants below. Static initialisers run in
        // textual order, so moving this block lower would leave font null when charWidth is
        // called.
        font = smallFont;
    }

    public static final int itemWidth      = font.charWidth( '中' );
    public static final int asciiCharWidth = font.charWidth( 'A' );
    /**
     * A square CJK glyph gets 2 pixels of spacing. For example, width 12 and height 12 give a line
     * height of 14; otherwise the font height is used as is.
     */
    public static final int lineHeight = ( itemWidth == font.getHeight() ) ? ( itemWidth + 2 ) : font.getHeight();
    /**
     * The string has 17 characters, so colWidth is 255 / 17 = 15.
     */
    public static final int colWidth       = 255 /
                                             ( "力防灵体躲闪暴击护武经验气血等级金".length());
    /**
     * The string has 13 characters, so digitCellWidth is 91 / 13 = 7.
     */
    public static final int digitCellWidth = 91 /
                                             ( "0123456789/+-".length());
    /**
     * The string has 9 characters, so labelSize is 135 / 9 = 15.
     */
    public static final int labelSize =
            135 / ("合计价格金钱持有数".length());
    public static boolean       confirmExit   = false;
    public static boolean       animsLoaded;
    public static Thread        gameThread;
    private int                 screenId;
    private int                 prevScreenId;
    private int     nextScreenId;
    private Object[]            screenArgs;
    public static int           cheatCode;
    public int    transitionFlags;
    public boolean              ready;
    public boolean              loadingScreen;
    public boolean              animate;

    public int       progress    = 0;
    public int       progressStep = 1;

    /**
     * This is the full-scale value of progress. Loading counts as finished only when progress
     * reaches it exactly.
     */
    public static int              counterO      = 250;
    /**
     * The bar is 143 wide, so x 48 centres it on the 240-wide screen: (240 - 143) / 2 rounds down
     * to 48.
     */
    public static int                barX = 48;
    public static int                barY = 302;

    /**
     * resetGame loads these images and resetMenuCache releases them.
     */
    public static final int[] imageIds = {44, 5, 6, };

    public int                   menuCursor;
    public static String[]     bottomLabels;
    public static int         scrollHeight;
    public static int         scrollY;
    public static boolean      inputEnabled  = true;
    public static boolean                dialogOpen;
    public static int            scrollTimer;
    public static boolean                blinkState;
    public static Image        backgroundImage;
    public static boolean                hintShown;
    public static int                selectedItem;
    public static int          scrollOffset;
    public static int                selectedSlot;
    public static boolean            selectionMade;

    public static int                quantity;
    public static int                shopPage;
    public static int                bagCursor;
    public static int            equipCursor;
    public static boolean                hudVisible    = true;
    public ItemList     currentItem;
    public static int          currentLevel;
    private static boolean       refreshPending;
    public static Unit[]        partyMembers;
    public int                  boxX;
    public int                  boxY;
    public int                  boxWidth;
    public int                  boxHeight;
    public int[]                statValues  = new int[4];
    public String               messageText;
    public boolean              messageShown;
    public boolean              chatOpen;
    public boolean              confirming;
    public int                  messageX;
    public int                  messageY;
    public int                  messageTimer;

    public static final String[] mainMenuLabels =
            {"角色信息", "继续游戏",  "游戏设置", "游戏帮助", "回主菜单", };

    public static final int STATE_ITEMS = mainMenuLabels.length;
    /**
     * These constants hold pixel sizes and offsets, whatever their names say. The shifted ones
     * centre a box on the 240x320 screen. With itemWidth 12, STATE_EQUIP is 62 and CMD_BACK is
     * (240 - 62) >> 1 = 89.
     */
    public static final int STATE_EQUIP = itemWidth * 5 + 2;
    public static final int STATE_SKILLS = lineHeight * STATE_ITEMS + 2;
    public static final int CMD_BACK   = ( 240 - STATE_EQUIP )
                                             >> 1;
    public static final int CMD_CONFIRM    = ( 320 - STATE_SKILLS )
                                             >> 1;
    public static final int CMD_UP     = ( 240 - itemWidth * 4 )
                                             >> 1;
    public static final int CMD_DOWN   = ( 320 - lineHeight * STATE_ITEMS )
                                             >> 1;
    public static final int CMD_CANCEL  = lineHeight;
    public static int          pauseCursor;
    public static boolean      pauseMenuOpen;

    public static String[] shopLabels =
            {"购买金钱", "四倍经验", "提升等级", "大礼包", };
    public static boolean      shopOpen;
    public static boolean      shopConfirm;

    public static final int FIRST_ROW_Y   = itemWidth * 5 + 2;
    public static final int ROW_HEIGHT    = lineHeight * shopLabels.length + 2;
    public static int          shopCursor;

    /** 角色信息页标签。 */
    public static final String[] entries     =
            {"角色", "装备", "技能", "物品", "快捷",};

    /**
     * With digitCellWidth 7 this gives 18 + 35 = 53, and backKey gives 136 + 35 = 171.
     */
    public static final int leftValueX  = 18 + digitCellWidth * 5;
    public static final int backKey   =
            136 + digitCellWidth * 5;

    public static ItemList       equipList   = new ItemList( 5 );
    public static ItemList     activeList;
    public static int          selectedIndex;
    public static int          dropCount;
    public static boolean        dropped;
    public static int          detailScroll;
    public static ObjectList      itemSlots   = new ObjectList( 8 );

    public final int[] menuKeyCodes = {41, 47, 49, 48, 50};

    public static int            equipStep;
    public static int          expMultiplier;
    public static int          levelCap;
    public static boolean                inMagicList;
    public static SpritePartitionsSet[]    itemTemplates;
    public static Unit[]       heroes;

    public static ObjectList             magicList   = new ObjectList();
    public static short[]               flagArray    = new short[200];
    public static Player[]           players;
    public static boolean            mapLoaded;
    public static int                animIndex  = 0;


    public static int          animCount    = -1;
    public static long            lastTick;
    public static ObjectList             effectPool  = new ObjectList();
    private static String[]       textCache;
    public static byte[]    mapTiles;
    public static int          pendingAction;
    public static byte[]           collisionData;
    public static int          eventCount;
    public static int            objectIndex;
    public static short[]               tileIds;
    public static int[]               eventTypes;
    public static int[]               eventOffsets;
    public static short[]                 eventArgs;
    public static int                layerCount2;
    public static short[]              layerIds;
    public static short[]              layerSizes;
    public static short[][]         layerTiles;
    public static byte[][][]    mapLayers;
    public static int            mapLayerCount;
    public static int colCount;
    public static int             layerCount;
    public static Actor   focusObject;
    public static boolean      battleOver;
    public static boolean        battleWon;
    public static boolean              fleeing;
    public static Image[]               animImages;
    public static Animation[]      animations;
    public static int              animTotal;
    public static int[]          animDurations;
    public static Actor[]               actors;
    public static Actor[]              buffDefs;
    public static int              hpCurrent;
    public static int             activeCount;
    public static int              mpCurrent    = 240;
    public static int              freeIndex;
    public static int              attackPower;
    public static boolean          dialogActive;
    public static String           dialogTitle;
    public static String[]         dialogLines;
    public static int              dialogPage;
    public static int              dialogLineCount;
    public static boolean          cameraFollow = true;
    /**
     * The dialog box sits on the bottom edge. With lineHeight 14 it is 32 high at y 288, panelY is
     * 258, buttonHeight is 18, and buttonGap is 270, just above the box.
     */
    public static final int  dialogBoxH   = lineHeight * 2 + 4;
    public static final int  dialogBoxY   = 320 - dialogBoxH;
    public static final int            panelY    = dialogBoxY - 30;
    public static final int          buttonWidth  = itemWidth * 6 + 4;
    public static final int  buttonHeight = lineHeight + 4;
    public static final int          buttonGap    = panelY + 30 - buttonHeight;
    public static final byte[]       menuSoundIds =
            {-1, 9, 10, 11, 12, 13};
    public static Image             panelImage;
    public static boolean            dialogOpen2;
    public static boolean            fadeDone      =
            true;
    public static int              fadeMode     = -1;
    public static int              fadeStep;
    public static Camera           camera;
    public static Actor           currentSkill;
    public static boolean          cameraReady;
    public static int             castTimer;
    public static short[][]       mapTiles2;
    public static boolean[][][]  collisionMap;
    public static int                 mapWidth;
    public static int                 mapHeight;
    public static int                 cursorX;
    public static int                 cursorY;
    public static Image             cursorImage;
    public static int              cursorFrame;
    public static int              cursorCount;
    public static ItemList            inventory    =
            new ItemList();
    public static int                   gold         = 0;
    public static int                  playerLevel  = -1;
    public static int                   attackerId   = -1;
    public static int                   lastTargetId = -1;

    public static int                  playerLevel2;

    public static int              playerExp;
    public static int             expToNext;
    public static int                   playerX;
    public static int                   playerY;
    public static short                  cameraX2;
    public static short                  cameraY2;
    public static short                  agility;
    public static short                  intellect;
    public static int               hitCount;
    public static int            dodgeCount;
    public static int              critCount;
    public static boolean            bufferedDraw = true;
    public static short[][][] animTable;
    public static Image[]      effectImages;
    public static byte[]       effectData;
    public static boolean            effectActive;
    public static boolean              demoMode;
    public static int            effectIndex;
    public static short[]                effectX;
    public static short[]                effectY;
    public static byte[]   dropTable;
    public static byte[]   lootTable;
    public static byte[]                planeFlags;
    public static Image                           offscreen;
    public static Graphics                 offGraphics;
    public static SpriteRenderer         spriteRenderer;
    public static int                bufW;
    public static int                bufH;

    public static int              mapCols;
    public static int              mapCols2;
    public static int              cellWidth;
    public static int              cellHeight;
    public static int                  hudY;
    public static int                  hudWidth;
    public static int            hudHeight;
    public static int             miniMapX;
    public static int               drawLeft;
    public static int               drawRight;
    public static int           chatScroll;
    public static int          chatLines;
    public static int   auxRows2;
    public static int   auxCols2;
    public static int  auxTileW2;
    public static int  auxTileH2;
    public static int auxCount2;
    public static int           eventCount2;
    public static boolean             ready2       = true;
    public static int         creditsIndex;
    /**
     * There is one cache slot per entry in ImageTable.imageNames, indexed by the same id that
     * getImage takes.
     */
    public static final Image[]                             imageCache   =
            new Image[ImageTable.imageNames.length];
    public static boolean          pausedAnim;
    public static byte[]           resourceIndex;
    public static int            resourceCount;
    public static byte      hintFrames;
    public static boolean            hintFlagA;
    public static boolean            hintFlagB;
    public static boolean            hintFlagC;
    public static final int[]  levelCapTable = {4, 4, 8, 8, 1, 2, 1, 2};

    static {
        int[] xorTableA = {0x1000, 0x4000,
                0x2000, 0x8000, 0x1000, 0x4000, 0x2000, 0x8000};
        int[] xorTableB = {0x1000, 0x4000,
                0x1000, 0x4000, 0x1000, 0x4000, 0x1000, 0x4000};
    }

    /**
     * This returns the instance held by Main, not one kept in this class.
     */
    public static GameScene getInstance() {
        return Main.gameScene;
    }

    public GameScene( Main game ) {
        super( 6, 7 );
        // This check runs before any state is set up.
        verifyLicense();
        this.game = game;
        setFullScreenMode( true );
        BaseScreen.setInputMode( false );
        loadStrings();
        resetFlags();
        loadGoods();
        loadMagic();
        // The thread is only created here; nothing in this constructor starts it.
        gameThread = new Thread( this );
        // Flag 4 alone runs the main menu's enter action (resetGame) with no bar and no leave
        // action.
        setScreen( 4, 4, null );
    }

    /**
     * Flag bits: 1 animates the loading bar, 2 runs the leave action of the current screen, 4 runs
     * the enter action of the next one, 8 stops the current sound first, and 0x10 plays
     * animIndex/animCount when loading ends. For example, 15 is 1|2|4|8 and 7 is 1|2|4.
     */
    public final void setScreen( int nextScreen, int flags, Object[] args ) {
        // Keys are cleared first so a press that triggered the change is not read again by the
        // next screen.
        BaseScreen.clearKeys();
        transitionFlags = flags;
        if (( flags & 8 ) != 0) {
            stopCurrentSound();
        }
        cheatCode = 0;
        nextScreenId = nextScreen;
        // screenId itself is not changed here; it switches only in checkLoadDone. Until then the
        // old id stays current for updates and painting.
        prevScreenId = screenId;
        animate = ( flags & 1 ) != 0;
        screenArgs    = args;
        // This must run before the leave and enter actions: it clears ready and starts the bar
        // thread, so the bar is already moving while assets load.
        startLoading();
        if (( flags & 2 ) != 0) {
            runEnterAction( prevScreenId );
        }
        if (( flags & 4 ) != 0) {
            enterScreen();
        }
        if ( !animate) {
            // Without animation, progress is set to full here. checkLoadDone can then switch on
            // the next tick, once ready is true.
            progress = counterO;
        }
        // Setting ready last releases the bar thread from its 80% hold only after the enter action
        // has returned.
        ready = true;
    }

    /**
     * An exception during setup is printed and swallowed. The screen still switches once loading
     * completes. Ids 1, 7 and 29 need no setup.
     */
    private void enterScreen() {
        try {
            switch( nextScreenId ) {
            case 1:
            case 7:
            case 29:
                return;

            case 2:
                enterHelpA();
                return;

            case 3:
                enterIntroScreen();
                return;

            case 4:
                resetGame();
                return;

            case 5:
                showAboutScreen();
                return;

            case 6:
                showHelpScreen();
                return;

            case 10:
                resetState();
                return;

            case 12:
                showHelpScreen();
                return;

            case 20:
                resetMenuState();
                return;

            case 21:
                resetSavedSlot();
                return;

            case 22:
                openEquipList();
                return;

            case 23:
                openSkillList();
                return;

            case 24:
                openItemList();
                return;

            case 25:
                enterPartyA();
                return;

            case 26:
                enterPartyB();
                return;

            case 27:
                enterPartyC();
                return;

            case 28:
                resetSelection();
                return;

            case 30:
                openMainMenu();
                return;

            case 31:
                openEquipMenu2();
                return;

            case 32:
                initTradeScreen();
                return;

            case 33:
                resetSaveState();
                return;

            case 34:
                openMusicPrompt();
                return;

            case 36:
                setupMenu();
                return;

            case 37:
                initShopCursor();
                return;

            case 38:
                loadPromo();
                break;
            }
        }
        catch( Exception exception ) {
            Exception copy = exception;
            exception.printStackTrace();
        }
    }

    /**
     * This is called with the screen being left, and undoes what that screen's enter action
     * acquired.
     */
    private void runEnterAction( int screen ) {
        switch( screen ) {
        case 2:
            leaveHelpA();
            break;

        case 3:
            leaveIntroScreen();
            break;

        case 4:
            resetMenuCache();
            break;

        case 5:
            clearCaches();
            break;

        case 6:
            releaseAssets();
            break;

        case 10:
            releaseResources();
            break;

        case 12:
            releaseAssets();
            break;

        case 32:
            resetShop();
            break;

        case 34:
            closeMusicPrompt();
            break;

        case 36:
            resetSkillList();
            break;

        case 37:
            releaseShopImages();
            break;
        }
        // Collection is requested after every leave, even for screens with nothing to release.
        System.gc();
    }

    /**
     * Overlays take input ahead of the screen, in this order: pause, loading, confirm message,
     * dialog, second dialog, scroll. The screen's own handler runs only when none is active.
     */
    private void updateScreen() {
        BaseScreen.pollKeys();
        if (paused) {
            updatePaused();
            return;
        }
        if (loadingScreen) {
            return;
        }
        if (chatOpen && confirming) {
            dismissMessage();
            return;
        }
        if (dialogActive) {
            advanceDialog();
            return;
        }
        if (dialogOpen2) {
            return;
        }
        if (dialogOpen) {
            handleScrollKey();
            return;
        }
        switch( screenId )
        {
            case 1:
                return;

            case 2:
                handleStartKey();
                return;

            case 3:
                updateSkipIntro();
                return;

            case 4:
                updateMainMenu();
                return;

            case 5:
                updateAboutScreen();
                return;

            case 6:
                updateHelpScreen();
                return;

            case 7:
                updateSelection();
                return;

            case 10:
                updateWorld();
                return;

            case 12:
                updateShopBack();
                return;

            case 20:
                updateMenu();
                return;

            case 21:
                handleNavigation();
                return;

            case 22:
                handleEquipInput();
                return;

            case 23:
                handleItemInput();
                return;

            case 24:
                handleInputPartyA();
                return;

            case 25:
                handleInputPartyB();
                return;

            case 26:
                handleInputPartyC();
                return;

            case 27:
                handleMenuInput();
                return;

            case 28:
                handleMagicInput();
                return;

            case 29:
                return;

            case 30:
                handleItemInput2();
                return;

            case 31:
                handleEquipInput2();
                return;

            case 32:
                updateShopInput();
                return;

            case 33:
                updateSaveConfirm();
                return;

            case 34:
                handleMusicKey();
                return;

            case 36:
                updateSkillScreen();
                return;

            case 37:
                handleShopInput();
                return;

            case 38:
                handleExitInput();
                break;
        }
        return;
    }

    /**
     * This is the per-tick update, with the same overlay priority as updateScreen. While loading,
     * it only watches for completion.
     */
    private void processKeys() {
        if (paused) {
            return;
        }
        if (loadingScreen) {
            checkLoadDone();
            return;
        }
        if (dialogOpen2) {
            updateFade();
            return;
        }
        if (chatOpen && confirming) {
            tickMessage();
            return;
        }
        if (dialogOpen) {
            stepScroll();
            return;
        }
        switch( screenId )
        {
            case 5:
                updateTransitionOut();
                break;

            case 6:
                updateIntroOut();
                break;

            case 10:
                // The world advances only when every flag allows it and this canvas is the one
                // being displayed. While another displayable is shown, the world stays frozen.
                if (fadeDone && ready2 && cameraFollow && hudVisible &&
                    inputEnabled && !dialogOpen) {
                    Display display = Display.getDisplay( game );
                    if (!display.getCurrent().equals( this )) {
                        return;
                    }
                    updateObjects();
                    break;
                }
                return;

            case 12:
                updateShopOut();
                break;

            case 33:
                updateSaveWait();
                break;
        }
        // A message that needs no confirmation keeps counting down alongside the screen. The world
        // case returns early when blocked, which skips this.
        if (chatOpen && !confirming) {
            tickMessage();
        }
    }

    public final void paintScreen( SpriteRenderer renderer, Graphics graphics ) {
        graphics.setFont( font );
        // The clip is reset to the full screen each frame, because paintLoadingBar and others
        // narrow it.
        graphics.setClip( 0, 0, 240, 320 );
        if (paused) {
            drawPaused( renderer, graphics );
            return;
        }
        // While loading without animation nothing is drawn, so the previous frame stays on screen.
        if (loadingScreen) {
            if (animate) {
                paintLoadingBar( renderer, graphics );
            }
        }
        else {
            if (chatOpen && confirming) {
                drawMessage( renderer, graphics );
                return;
            }
            switch( screenId )
            {
                case 2:
                    paintHud( renderer, graphics );
                    break;

                case 3:
                    paintSkipIntro( renderer, graphics );
                    break;

                case 4:
                    paintMainMenu( renderer, graphics );
                    break;

                case 5:
                    paintAboutScreen( renderer, graphics );
                    break;

                case 6:
                    paintOverlay( renderer, graphics );
                    break;

                case 7:
                    paintSelection( renderer, graphics );
                    break;

                case 10:
                    paintScene( renderer, graphics );
                    break;

                case 12:
                    paintOverlay( renderer, graphics );
                    break;

                case 20:
                    drawMenu( renderer, graphics );
                    break;

                case 21:
                    paintStatus( renderer, graphics );
                    break;

                case 22:
                    paintEquipList( renderer, graphics );
                    break;

                case 23:
                    paintItemDetails( renderer, graphics );
                    break;

                case 24:
                    paintPartyA( renderer, graphics );
                    break;

                case 25:
                    paintPartyB( renderer, graphics );
                    break;

                case 26:
                    paintPartyC( renderer, graphics );
                    break;

                case 27:
                    paintPartyD( renderer, graphics );
                    break;

                case 28:
                    drawMagicList( renderer, graphics );
                    break;

                case 30:
                    drawItemList( renderer, graphics );
                    break;

                case 31:
                    drawEquipScreen( renderer, graphics );
                    break;

                case 32:
                    drawTradeScreen( renderer, graphics );
                    break;

                case 33:
                    drawSaveStatus( renderer, graphics );
                    break;

                case 34:
                    drawPromptScreen( renderer, graphics );
                    break;

                case 36:
                    drawShopScreen( renderer, graphics );
                    break;

                case 37:
                    drawShop( renderer, graphics );
                    break;

                case 38:
                    drawPromoScreen( graphics );
                    break;
            }
            // Screen 20 draws without fade, scroll, message or dialog overlays.
            if (screenId != 20) {
                drawFade( graphics );
                if (dialogOpen) {
                    drawScroll( renderer, graphics );
                }
                if (chatOpen && !confirming) {
                    drawMessage( renderer, graphics );
                }
                drawDialog( renderer, graphics );
            }
        }
    }

    private void startLoading() {
        ready = false;
        loadingScreen = true;
        progress       = 0;
        progressStep   = 1;
        if (animate) {
            // The bar image is loaded before the thread first paints it.
            getImage( 23 );
        }
        if (animate) {
            // Advances the loading bar and repaints it until loading has finished.
            new Thread() {

                private final GameScene        scene;

                {
                    scene = GameScene.this;
                }

                public final  void run() {
                    // The loop ends only when progress equals counterO exactly, so the clamp below
                    // is what lets it stop. Without it a step of 8 from 248 would reach 256 and
                    // the thread would never exit.
                    while( scene.progress != counterO ) {
                        // While pausedAnim is set the loop spins without advancing, so loading
                        // cannot finish until it is cleared.
                        if ( !pausedAnim) {
                            scene.progress += scene.progressStep;
                            if (scene.ready) {
                                if (scene.animate) {
                                    // Once ready, the step grows by 4 each tick and is capped at 8
                                    // (1, 5, 8, 8, ...), so the rest of the bar fills quickly.
                                    scene.progressStep += 4;
                                    if (scene.progressStep > 8) {
                                        scene.progressStep = 8;
                                    }
                                }
                                else {
                                    // Without animation nothing is painted, so the bar jumps
                                    // straight to full as soon as ready is set.
                                    scene.progress = counterO;
                                }
                            }
                            // This holds the bar short of full until setScreen has finished its
                            // enter work and set ready. With counterO at 250 it stops at 203, the
                            // first value whose integer percentage (81) is above 80.
                            while(scene.progress * 100 / counterO > 80 && !scene.ready) {
                                Thread.yield();
                            }
                            if (scene.progress > counterO) {
                                scene.progress = counterO;
                            }
                            try {
                                if (scene.animate) {
                                    ((Canvas) scene).repaint();
                                    ((Canvas) scene).serviceRepaints();
                                    Thread.sleep( 30L );
                                    System.gc();
                                }
                            }
                            catch( InterruptedException exception ) {
                                InterruptedException copy = exception;
                                exception.printStackTrace();
                            }
                        }
                    }
                }

            }.start();
            Thread.yield();
        }
    }

    private static void startBarTween() {
        releaseImageAt( 23 );
    }

    private void checkLoadDone() {
        if (ready && progress >= counterO) {
            loadingScreen = false;
            // This is the only place the visible screen changes. The id is swapped only when setup
            // is done and the bar is full.
            screenId       = nextScreenId;
            progress       = counterO;
            // This releases image 23, which startLoading acquired for the bar.
            startBarTween();
            // This runs the new screen's first tick right away, in the same call.
            processKeys();
            if (( transitionFlags & 0x10 ) != 0) {
                playSound( animIndex, animCount );
            }
        }
    }

    private void paintLoadingBar(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        renderer.drawFrame( 1, getImage( 23 ),barX, barY, 0, 0, 143, 9 );
        // The width is multiplied before dividing so partial progress is not truncated to zero.
        // For example, progress 125 of 250 shows 71 of 143 pixels.
        graphics.setClip( barX, barY, progress * 143 / counterO, 9 );
        graphics.drawImage( getImage( 23 ), barX, barY, 0 );
        graphics.setClip( 0, 0, 240, 320);
    }

    private static void enterHelpA() {
        getImage( 44 );
    }

    private static void leaveHelpA() {
        releaseImageAt( 44 );
    }

    private void paintHud(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        drawBattleHud( renderer );
        drawIconThree( renderer );
        drawIconFour( renderer );
    }

    private void handleStartKey() {
        // Both keys open the main menu. They differ only in the mapLoaded value, which
        // updateSelection toggles to play or stop sound.
        if (BaseScreen.isKeyPressed( 48 )) {
            mapLoaded = true;
            setScreen( 4, 7, null );
        }
        else if (BaseScreen.isKeyPressed( 64 )) {
            mapLoaded = false;
            setScreen( 4, 7, null );
        }
    }

    private static void enterIntroScreen() {
        getImage( 44 );
    }

    private static void leaveIntroScreen() {
        releaseImageAt( 44 );
    }

    private void paintSkipIntro(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        graphics.setColor( 0xffffff );
        // Anchor 17 is TOP|HCENTER, so the text is centred at x 120.
        graphics.drawString( "跳过开场", 120, 160, 17 );
        drawIconOne( renderer );
    }

    private void updateSkipIntro() {
        if (BaseScreen.isKeyPressed( 48 )) {
            setScreen( 4, 7, null );
        }
    }

    private void resetGame() {
        collisionMap = (boolean[][][]) null;
        lastTargetId = -1;
        playerLevel  = -1;
        attackerId   = -1;
        gold         = 0;
        collisionMap = (boolean[][][]) null;
        resetFlags();
        menuCursor = 0;
        loadImages( imageIds );
        playSound( 0, -1 );
    }

    private static void resetMenuCache() {
        releaseImages( imageIds );
    }

    private void paintMainMenu(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        graphics.setColor( 0xff0000 );
        renderer.drawImage( getImage( 5 ), 0, 0, 0, 0 );
        renderer.drawFrame( menuCursor, getImage( 6 ), 120, 274, 0, 17, 47, 12 );
        renderer.drawFrame( 0, getImage( 0 ), 120, 264, 0, 17, 7, 4 );
        renderer.drawFrame( 1, getImage( 0 ), 120, 293, 0, 17, 7, 4 );
        drawIconOne( renderer );
        drawKeyHint( renderer, graphics );
        if (confirmExit) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 240, 320 );
            graphics.setColor( 0xffffff );
            // Subtraction binds tighter than the shift, so this is (240 - width) >> 1, which
            // centres the text.
            graphics.drawString( "确认退出?", 240 -
                                 font.stringWidth( "确认退出?" ) >>
                                 1, 160, 36 );
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the labels in the lower
            // corners.
            graphics.drawString( "确认", 0, 320, 36 );
            graphics.drawString( "返回", 240, 320, 40 );
        }
    }

    private void updateMainMenu() {
        // The cursor stays within 0..6, one value per case below. While the exit prompt is open,
        // only confirm and back are read.
        if (BaseScreen.isKeyPressed( 4 ) &&  !confirmExit && menuCursor > 0) {
            menuCursor--;
        }
        if (BaseScreen.isKeyPressed( 8 ) && !confirmExit) {
            if (menuCursor + 1 < 7) {
                menuCursor++;
            }
        }
        else if (BaseScreen.isKeyPressed( 48 )) {
            if (confirmExit) {
                // Flag 4 alone goes straight to screen 38's setup, with no bar and no leave action
                // for the menu.
                setScreen( 38, 4, null );
                return;
            }
            switch( menuCursor ) {
            case 0:
                // A new game sets flag 0 and dirty before entering the world with flags 15.
                flagArray[0] = 1;
                dirty         = true;
                setScreen( 10, 15, null );
                break;

            case 1:
                if (hasSavedGame()) {
                    // resetPending is set only when a save exists, but the world is entered either
                    // way.
                    resetPending = true;
                }
                setScreen( 10, 15, null );
                break;

            case 2:
                Main.openExtras();
                break;

            case 3:
                // Menu sub-screens are entered with flag 4 only, so the menu's leave action is
                // skipped and its images stay loaded. They return with flag 2, so resetGame and
                // its sound do not run again.
                setScreen( 6, 4, null );
                break;

            case 4:
                setScreen( 5, 4, null );
                break;

            case 5:
                // The Integer is the screen that updateSelection returns to.
                setScreen( 7, 4, new Integer[] {new Integer( 4 )} );
                break;

            case 6:
                confirmExit = true;
                break;
            }
        }
        else if (BaseScreen.isKeyPressed( 64 ) && confirmExit) {
            confirmExit = false;
        }
    }

    private static void showAboutScreen() {
        startScroll( "-关于-^游戏名称：^"
                     + "轩辕神兵录-古剑重生^"
                     + "发行商：^示例发行公司^"
                     + "提供商：^示例开发工作室^"
                     + "客服电话：^000-00000000^"
                     + "客服信箱：^support@publisher.example^"
                     + "公司网站:^www.publisher.example",
                     false, false, null );
    }

    private static void clearCaches() {
        endScroll();
        System.gc();
    }

    private void updateAboutScreen() {
        if (BaseScreen.isKeyPressed( 64 )) {
            setScreen( 4, 2, null );
        }
    }

    private void updateTransitionOut() {
        // This returns to the menu once the scroll has closed.
        if ( !dialogOpen) {
            setScreen( 4, 2, null );
        }
    }

    private void paintAboutScreen(SpriteRenderer renderer, Graphics graphics) {
        fillScreen( graphics, 0 );
        drawScroll( renderer, graphics );
        drawIconTwo( renderer );
    }

    private static void showHelpScreen() {
        startScroll( "-帮助-^"
                     + "-游戏中-^"
                     + "导航键上键.导航键下键.导航键左键.导航键右键.数字键2.数字键8.数字键4.数字键6:控制人物移动^"
                     + "导航中键/确认键.数字键5:攻击^"
                     + "数字键7.数字键9.*.#键:快捷键^"
                     + "数字键0键:切换快捷栏^"
                     + "左右软键:菜单及暂停^^"
                     + "-菜单界面-^"
                     + "数字键2.数字键4.数字键6.数字键8:选择^"
                     + "确认键.数字键5:确认^"
                     + "左右软键:确认及返回",
                     false, false, null );
    }

    private static void releaseAssets() {
        endScroll();
        System.gc();
    }

    private void updateHelpScreen() {
        if (BaseScreen.isKeyPressed( 64 )) {
            setScreen( 4, 2, null );
        }
    }

    private void updateIntroOut() {
        if ( !dialogOpen) {
            setScreen( 4, 2, null );
        }
    }

    private void updateShopBack() {
        if (BaseScreen.isKeyPressed( 64 )) {
            setScreen( 20, 2, null );
        }
    }

    private void updateShopOut() {
        if ( !dialogOpen) {
            setScreen( 20, 2, null );
        }
    }

    private void paintOverlay(SpriteRenderer renderer, Graphics graphics) {
        fillScreen( graphics, 0 );
        drawIconTwo( renderer );
    }

    private void updateSelection() {
        if (BaseScreen.isKeyPressed( 64 )) {
            // screenArgs[0] must hold an Integer screen id. Any other screenArgs makes this cast
            // or index fail.
            setScreen( ((Integer) screenArgs[0]).intValue(), 2, null );
            return;
        }
        if (BaseScreen.isKeyPressed( 48 )) {
            mapLoaded = !mapLoaded;
            if (mapLoaded) {
                // animIndex is reset from -1 to 0 before playing, so a valid index is passed.
                if (animIndex == -1) {
                    animIndex = 0;
                }
                playSound( animIndex, animCount );
            }
            else {
                stopCurrentSound();
            }
        }
    }

}
