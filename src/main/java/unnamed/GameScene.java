/*
 * Runs the whole game as one full-screen canvas. A single thread calls updateScreen for input and
 * processKeys for per-tick logic about every 50 ms, then repaints through paintScreen, and each of
 * these dispatches on the integer screenId. Every screen change goes through setScreen, which can
 * run the leave action of the current screen and the enter action of the next, while checkLoadDone
 * commits the new screenId once loading is done. Nearly all state is static and shared across
 * screens: the actor pool, tile planes, camera, bag, equipment, skills, quick slots, story flags,
 * sound players and an image cache keyed by ImageTable ids. Binary resources come from indexed
 * archives through openResourceAt, and progress is kept in record 1 of a record store.
 */
package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** Main game canvas: switches screens, reads keys, updates and paints the current screen. */
public final class GameScene extends BaseScreen implements Runnable, PlayerListener {

    /**
     * The MIDlet this canvas belongs to. processKeys uses it to find the current Displayable and
     * skips the scene update when that is not this canvas.
     */
    public Main             game;
    /**
     * Set by pauseGame and cleared by resumeGame. While it is set, updateScreen only watches the
     * resume key, processKeys does nothing and paintScreen draws only the pause screen.
     */
    public boolean          paused;
    /**
     * The run loop repeats until this becomes true, then stops the current sound and quits through
     * Main.
     */
    public boolean          menuOpen;
    /**
     * Set when Continue is chosen and a save exists. resetState loads the save before it builds
     * the scene and clears the flag at the end.
     */
    public boolean          resetPending;
    /**
     * Set when New Game is chosen. resetState then wipes position, flags, bag, equipment, skills
     * and quick slots, and clears the flag again.
     */
    public boolean          dirty;
    /**
     * When endScroll finds this set, it sends the game to the main menu with a full transition,
     * clears the flag and starts the short fade of resetFade.
     */
    public boolean          returnPending;
    /**
     * When updateObjects finds this set, it opens screen 34 with a full transition instead of
     * updating actors, and clears the flag.
     */
    public boolean          helpShown;
    /**
     * Font.getFont(0, 0, 8) asks for the system face in plain style at small size. Every text
     * measurement in the class depends on it.
     */
    public static Font smallFont    = Font.getFont( 0, 0, 8 );
    public static Font font;

    static {
        // The default font is fetched but not stored; font is then set to the small font, and all
        // drawing and measuring uses it.
        Font.getDefaultFont();
        font = smallFont;
    }

    /**
     * Width of one CJK glyph in the font. Box widths such as menuBoxWidth, shopBoxWidth and
     * buttonWidth are whole multiples of it.
     */
    public static final int itemWidth      = font.charWidth( '中' );
    /**
     * Width of one Latin letter, the spacing drawKeyHint uses between its characters.
     */
    public static final int asciiCharWidth = font.charWidth( 'A' );
    /**
     * Text row height: the font height, or two more than the glyph width when the glyph is exactly
     * as tall as it is wide. A 12 by 12 glyph gives rows of 14.
     */
    public static final int lineHeight = ( itemWidth == font.getHeight() ) ? ( itemWidth + 2 ) : font.getHeight();
    /**
     * Cell width of each glyph in the label strip image that drawText pairs with this same string:
     * 255 pixels over 17 glyphs gives 15.
     */
    public static final int colWidth       = 255 /
                                             ( "力防灵体躲闪暴击护武经验气血等级金".length());
    /**
     * Cell width of the digit strip used with the character set 0123456789/+-: 91 pixels over 13
     * characters gives 7.
     */
    public static final int digitCellWidth = 91 /
                                             ( "0123456789/+-".length());
    /**
     * Cell width of the shop caption strip: 135 pixels over its 9 glyphs gives 15, the labelSize
     * passed to drawText for image 53.
     */
    public static final int labelSize =
            135 / ("合计价格金钱持有数".length());
    /**
     * True while the main menu's exit prompt covers the screen. Up and down are ignored then,
     * confirm goes to the promo screen (38) and back clears the flag.
     */
    public static boolean       confirmExit   = false;
    /**
     * Used as the flag of the in-game menu's return-to-main-menu prompt. While true, drawMenu
     * covers the screen with the prompt and updateMenu handles only confirm and back.
     */
    public static boolean       animsLoaded;
    /**
     * Created in the constructor with this canvas as its Runnable; the constructor itself does not
     * start it.
     */
    public static Thread        gameThread;
    /**
     * The screen being updated and painted. It changes only in checkLoadDone, so during
     * setScreen's leave and enter actions it still names the old screen, which showMessage's
     * placement test also sees.
     */
    private int                 screenId;
    /**
     * The screen that was current when setScreen last ran. The save screen returns to it through
     * onSaveSelected.
     */
    private int                 prevScreenId;
    /**
     * Target of the pending transition. A second setScreen before checkLoadDone simply replaces
     * it, so the later call wins.
     */
    private int     nextScreenId;
    /**
     * Arguments for the next screen. The music toggle screen (7) reads element 0 as an Integer
     * naming the screen to go back to.
     */
    private Object[]            screenArgs;
    public static int           descScrollX;
    /**
     * Flag bits of the last setScreen call. checkLoadDone reads bit 0x10 from here after the new
     * screen is committed.
     */
    public int    transitionFlags;
    /**
     * Set at the very end of setScreen, after the leave and enter actions. The bar thread holds
     * short of full and checkLoadDone waits until it is true.
     */
    public boolean              ready;
    /**
     * True from startLoading until checkLoadDone commits the new screen. Meanwhile keys are
     * ignored and only the loading bar can be painted.
     */
    public boolean              loadingScreen;
    /**
     * Whether this transition shows the animated loading bar, taken from flag bit 1 of setScreen.
     */
    public boolean              animate;

    /**
     * Loading bar position from 0 to progressMax. The bar thread adds progressStep to it on each
     * pass.
     */
    public int       progress    = 0;
    /**
     * Amount added per bar pass; it stays 1 until ready is set and then grows to a maximum of 8.
     */
    public int       progressStep = 1;

    /**
     * Full value of progress. The bar is drawn 143 * progress / progressMax pixels wide, so 125 of
     * 250 fills 71 pixels.
     */
    public static int              progressMax      = 250;
    /**
     * Top-left corner of the loading bar on the 240 by 320 screen.
     */
    public static int                barX = 48;
    public static int                barY = 302;

    /**
     * Image ids the main menu loads in its enter action and drops in its leave action.
     */
    public static final int[] imageIds = {44, 5, 6, };

    /**
     * Highlighted entry of the main menu, 0 to 6; it is also the frame drawn from image 6.
     */
    public int                   menuCursor;
    /**
     * Wrapped lines of the scrolling text started by startScroll or startScrollUp; endScroll sets
     * it to null.
     */
    public static String[]     bottomLabels;
    /**
     * Total pixel height of bottomLabels: lines times lineHeight, so 10 lines of 14 pixels give
     * 140.
     */
    public static int         scrollHeight;
    /**
     * Screen y of the first scrolling line. startScroll puts it at 320, just below the screen, and
     * stepScroll moves it up.
     */
    public static int         scrollY;
    /**
     * Cleared while a scroll runs and set again when it ends. processKeys only updates the scene
     * while it is true.
     */
    public static boolean      inputEnabled  = true;
    /**
     * True while scrolling text is shown. updateScreen then routes keys to handleScrollKey,
     * processKeys steps the scroll and paintScene skips the actors.
     */
    public static boolean                dialogOpen;
    /**
     * Ticks counted after the scroll reaches its resting place; used only when hintShown is set.
     */
    public static int            scrollTimer;
    /**
     * When true, drawScroll clears the whole screen to black before drawing the text.
     */
    public static boolean                blinkState;
    /**
     * Optional image drawn centred behind the scroll; endScroll releases it from the cache.
     */
    public static Image        backgroundImage;
    /**
     * When true the scroll ends on its own about 41 ticks after it stops moving; otherwise only
     * the back key ends it.
     */
    public static boolean                hintShown;
    /**
     * Row, 0 to 2, of the cursor in the lucky-draw grid.
     */
    public static int                selectedItem;
    /**
     * Column, 0 to 2, of the cursor in the lucky-draw grid.
     */
    public static int          scrollOffset;
    /**
     * 0 while the lucky-draw price notice is shown, 1 once the grid cursor is active.
     * initShopCursor resets it to 0.
     */
    public static int                selectedSlot;
    /**
     * True while the trade or skill shop is open. drawTradeScreen draws nothing while it is false.
     */
    public static boolean            selectionMade;

    /**
     * Amount in the trade quantity box: 1 to 99 when buying, and at most the selected stack's
     * count when selling.
     */
    public static int                quantity;
    /**
     * Trade page: 0 chooses buy, sell or upgrade, 1 lists the shop's stock, 2 the bag for selling
     * and 3 a copy of the bag for upgrading.
     */
    public static int                shopPage;
    /**
     * x of the trade screen's scrolling description. drawTradeScreen moves it 3 pixels left per
     * paint and wraps it to 240.
     */
    public static int                tradeDescX;
    /**
     * Counts frames a quantity key has been held in the trade box. Above 10 the quantity changes
     * each frame; releasing resets it.
     */
    public static int            equipCursor;
    /**
     * Cleared while the trade or skill shop is open and set again when it closes. processKeys only
     * updates the scene while it is true.
     */
    public static boolean                hudVisible    = true;
    /**
     * The shop stock list handed to beginTrade; the buying page shows it.
     */
    public ItemList     currentItem;
    /**
     * Highlighted option on trade page 0, from 0 to 2. The quantity box also reads it: 0 means
     * buying, anything else selling.
     */
    public static int          currentLevel;
    /**
     * True while the quantity box is open over a trade list; keys then change the amount instead
     * of the selection.
     */
    private static boolean       quantityBoxOpen;
    /**
     * Skills offered on the skill shop's buying page.
     */
    public static Unit[]        skillShopList;
    /**
     * Selected row in the skill shop's two lists.
     */
    public int                  boxX;
    /**
     * First visible row of the skill shop's lists; six rows are shown from here.
     */
    public int                  boxY;
    /**
     * x of the skill shop's scrolling description, restarted at 120 whenever the selection moves.
     */
    public int                  boxWidth;
    /**
     * Skill shop page: 0 chooses buying or upgrading, 1 lists skills for sale and 2 lists owned
     * skills.
     */
    public int                  boxHeight;
    /**
     * Only element 0 is read, as the row-0 choice of the skill shop. setupMenu clears all four
     * elements.
     */
    public int[]                statValues  = new int[4];
    /**
     * Text of the open message box. showMessage sets it together with messageOpen and hideMessage
     * clears both.
     */
    public String               messageText;
    /**
     * When true the message closes itself on the 11th tick; a confirming message that is not timed
     * needs key 112 instead.
     */
    public boolean              messageTimed;
    /**
     * True while a message box is shown.
     */
    public boolean              messageOpen;
    /**
     * A confirming message blocks screen input and replaces the screen when painted; a
     * non-confirming one is painted over the screen and input continues.
     */
    public boolean              confirming;
    /**
     * Left edge of the message box, centred from the text width plus 4.
     */
    public int                  messageX;
    public int                  messageY;
    /**
     * Ticks a timed message has been open, counted by tickMessage.
     */
    public int                  messageTimer;

    /**
     * In-game menu rows, in the order updateMenu's pauseCursor cases act on: role, resume, music,
     * help, return to main menu.
     */
    public static final String[] mainMenuLabels =
            {"角色信息", "继续游戏",  "游戏设置", "游戏帮助", "回主菜单", };

    /**
     * Five rows, which also sets menuBoxHeight and menuTextY.
     */
    public static final int menuRows = mainMenuLabels.length;
    /**
     * The in-game menu box and its text, in pixels. The shifted ones
     * centre a box on the 240x320 screen. With itemWidth 12, menuBoxWidth is 62 and menuBoxX is
     * (240 - 62) >> 1 = 89.
     */
    public static final int menuBoxWidth = itemWidth * 5 + 2;
    /**
     * With lineHeight 14 the box is 14 * 5 + 2 = 72 pixels high, and menuBoxY is (320 - 72) >> 1 =
     * 124.
     */
    public static final int menuBoxHeight = lineHeight * menuRows + 2;
    public static final int menuBoxX   = ( 240 - menuBoxWidth )
                                             >> 1;
    public static final int menuBoxY    = ( 320 - menuBoxHeight )
                                             >> 1;
    /**
     * Text starts where four glyphs would be centred: (240 - 48) >> 1 = 96 with itemWidth 12,
     * inside a box starting at 89.
     */
    public static final int menuTextX     = ( 240 - itemWidth * 4 )
                                             >> 1;
    public static final int menuTextY   = ( 320 - lineHeight * menuRows )
                                             >> 1;
    public static final int menuRowHeight  = lineHeight;
    /**
     * Highlighted row of the in-game menu, 0 to 4. resetMenuState sets it to 0 on entry.
     */
    public static int          pauseCursor;
    /**
     * Set by the in-game menu's enter action and cleared by leaveMenu. handlePlayerInput ignores
     * the menu and pause keys while it is set.
     */
    public static boolean      pauseMenuOpen;

    public static String[] shopLabels =
            {"购买金钱", "四倍经验", "提升等级", "大礼包", };
    /**
     * Raised by refreshShop only while it saves, so the record stores true; loadGameData reads the
     * value back into this field.
     */
    public static boolean      shopOpen;
    /**
     * The second boolean read by verifyLicense from its record store.
     */
    public static boolean      shopConfirm;

    public static final int shopBoxWidth   = itemWidth * 5 + 2;
    public static final int shopBoxHeight    = lineHeight * shopLabels.length + 2;
    /**
     * Selected tab of the role menu, one per entries label, 0 to 4. drawHeader highlights it and
     * openShortcut opens its screen.
     */
    public static int          shopCursor;

    /** 角色信息页标签。 */
    public static final String[] entries     =
            {"角色", "装备", "技能", "物品", "快捷",};

    /**
     * With digitCellWidth 7 this gives 18 + 35 = 53, and rightValueX gives 136 + 35 = 171.
     */
    public static final int leftValueX  = 18 + digitCellWidth * 5;
    public static final int rightValueX   =
            136 + digitCellWidth * 5;

    /**
     * The five equipment slots. An empty slot holds an Item whose id is -1, and slot n takes items
     * of type n + 1.
     */
    public static ItemList       equipList   = new ItemList( 5 );
    /**
     * List shown by the current list screen, trade page, item tab or quick-slot tab. Category
     * screens build it from the bag, and several exits set it to null.
     */
    public static ItemList     activeList;
    /**
     * Selected row of the skill lists on the skills tab and on the quick-slot tab.
     */
    public static int          selectedIndex;
    /**
     * First visible row of those skill lists.
     */
    public static int          dropCount;
    /**
     * True while the skills tab list has focus; only then are its marquee and selection frame
     * drawn.
     */
    public static boolean        dropped;
    /**
     * x of the skills tab's scrolling description.
     */
    public static int          detailScroll;
    /**
     * Quick-slot contents, each an Item, a Unit or null. Index page * 4 + column is used, where
     * the page is levelCap.
     */
    public static ObjectList      itemSlots   = new ObjectList( 8 );

    static {
        // The eight quick slots (two pages of four) exist from the start, empty.
        itemSlots.setSize( 8 );
    }

    /**
     * Used as image ids: enterMenu loads these five together with the menu's other images.
     */
    public final int[] menuKeyCodes = {41, 47, 49, 48, 50};

    /**
     * Quick-slot tab step: 0 moves along the tab bar, 1 picks a slot column, 2 picks what goes
     * into that slot.
     */
    public static int            slotStep;
    /**
     * Column, 0 to 3, of the slot chosen on the quick-slot tab.
     */
    public static int          expMultiplier;
    /**
     * Quick-slot page, 0 or 1. The slot index is levelCap * 4 + column, so page 1 column 2 is slot
     * 6; the HUD strip shows the same page.
     */
    public static int          levelCap;
    /**
     * On quick-slot step 2, true when the skill list is shown instead of the consumable list.
     */
    public static boolean                inMagicList;
    /**
     * Item templates from /goods.bin, indexed by id. Each run of four consecutive ids holds one
     * item and its grades, and lookups round an id down to a multiple of 4 for the base.
     */
    public static Item[]    itemTemplates;
    /**
     * Skill templates from /magic.bin, indexed by id.
     */
    public static Unit[]       skillTemplates;

    /**
     * Skills the player owns, held as Unit objects.
     */
    public static ObjectList             magicList   = new ObjectList();
    /**
     * 200 story flags, saved and loaded as shorts. resetFlags starts flags 0 and 1 at 1 and the
     * rest at 0.
     */
    public static short[]               flagArray    = new short[200];
    /**
     * One MIDI player per record of /sd.bin, created on demand and set back to null when stopped.
     */
    public static Player[]           players;
    /**
     * Sound plays only while this is true; the first screen and the music toggle set it.
     */
    public static boolean            musicOn;
    /**
     * Record index of the sound last started. stopCurrentSound stops this one and resumeGame
     * starts it again.
     */
    public static int                trackIndex  = 0;


    /**
     * Loop count of that sound; -1 loops without end.
     */
    public static int          trackLoops    = -1;
    /**
     * Time of the last sound load or stop. playSound sleeps 100 ms when less time than that has
     * passed.
     */
    public static long            lastTick;
    /**
     * Queued [index, loopCount] int pairs. playerUpdate plays the oldest one on each player event.
     */
    public static ObjectList             soundQueue  = new ObjectList();
    /**
     * Strings from /s.bin, read once by loadStrings and served by getString.
     */
    private static String[]       textCache;
    /**
     * Raw bytes of the current scene record from /c.bin, decoded by parseScene and loadLayers.
     */
    public static byte[]    sceneData;
    /**
     * Holds the count of collision bytes, the first byte of the scene record.
     */
    public static int          pendingAction;
    /**
     * Collision bytes copied from the start of the scene record.
     */
    public static byte[]           collisionData;
    /**
     * Number of event records in the scene; the first eventCount actor slots belong to them.
     */
    public static int          eventCount;
    /**
     * Number of animation ids listed in the scene record.
     */
    public static int            tileIdCount;
    /**
     * Animation ids the scene needs; resetState loads each of them before the planes.
     */
    public static short[]               tileIds;
    /**
     * Per event, a 4-byte value read 4 bytes into the event record.
     */
    public static int[]               eventTypes;
    /**
     * Per event, the byte offset of its record inside sceneData.
     */
    public static int[]               eventOffsets;
    /**
     * Four shorts per event, read at 14, 16, 18 and 20 bytes into its record.
     */
    public static short[]                 eventArgs;
    /**
     * Number of layer groups read by loadLayers; 0 leaves the other layer arrays untouched.
     */
    public static int                layerCount2;
    public static short[]              layerIds;
    public static short[]              layerSizes;
    public static short[][]         layerTiles;
    /**
     * Per layer group and entry, a byte block of 10 bytes per item copied from sceneData.
     */
    public static byte[][][]    mapLayers;
    /**
     * Set by parseScene to the byte offset just past the last event, where loadLayers begins
     * reading.
     */
    public static int            mapLayerCount;
    public static int colCount;
    public static int             layerCount;
    /**
     * While set, the camera follows this actor instead of cameraTarget.
     */
    public static Actor   focusObject;
    /**
     * Once true, the pause key is no longer accepted on the game screen.
     */
    public static boolean      battleOver;
    public static boolean        battleWon;
    public static boolean              fleeing;
    /**
     * Frame images shared by all animations, indexed like ResourceNames.spriteFiles.
     */
    public static Image[]               animImages;
    /**
     * Animations loaded from /a.bin by loadAnim, indexed by animation id; the array is sized by
     * the archive's leading short.
     */
    public static Animation[]      animations;
    public static int              animTotal;
    /**
     * Per loaded animation, the flags value read with it.
     */
    public static int[]          animDurations;
    /**
     * Pool of poolSize actors. Live actors fill indexes 0 to activeCount - 1; spawnActor hands out
     * entries from the top down.
     */
    public static Actor[]               actors;
    /**
     * Live actors to paint, built by collectVisible and sorted by depth each update.
     */
    public static Actor[]              drawList;
    /**
     * Number of entries in drawList.
     */
    public static int              drawCount;
    /**
     * Number of live actors at the front of the pool.
     */
    public static int             activeCount;
    /**
     * Pool size; 240 actors are allocated by allocActors.
     */
    public static int              poolSize    = 240;
    /**
     * Pool index last handed out by spawnActor. allocActors sets it to poolSize, one past the last
     * entry.
     */
    public static int              freeIndex;
    /**
     * Actors spawned since the last updateObjects; that update moves them into the live range.
     */
    public static int              pendingSpawns;
    /**
     * True from startDialog. updateScreen then only lets the dialog advance, and drawDialog paints
     * it.
     */
    public static boolean          dialogActive;
    public static String           dialogTitle;
    public static String[]         dialogLines;
    /**
     * Page of two lines now shown.
     */
    public static int              dialogPage;
    public static int              dialogLineCount;
    /**
     * Cleared while a dialog runs. processKeys only updates the scene while it is true.
     */
    public static boolean          cameraFollow = true;
    /**
     * Dialog box height: two lines plus 4 pixels, 32 with lineHeight 14, so dialogBoxY is 288.
     */
    public static final int  dialogBoxH   = lineHeight * 2 + 4;
    public static final int  dialogBoxY   = 320 - dialogBoxH;
    /**
     * Top of the portrait panel, 30 pixels above the dialog box.
     */
    public static final int            panelY    = dialogBoxY - 30;
    /**
     * Width of the speaker name box: six glyphs plus 4 pixels.
     */
    public static final int          buttonWidth  = itemWidth * 6 + 4;
    public static final int  buttonHeight = lineHeight + 4;
    /**
     * y of the speaker name box, placed so it ends where the dialog box begins: 288 - 18 = 270
     * with lineHeight 14.
     */
    public static final int          buttonGap    = panelY + 30 - buttonHeight;
    /**
     * Maps the startDialog index to a portrait image id; -1 means the dialog has no portrait.
     */
    public static final byte[]       menuSoundIds =
            {-1, 9, 10, 11, 12, 13};
    /**
     * Portrait of the current dialog, or null; drawDialog draws the panel only when it is set.
     */
    public static Image             panelImage;
    /**
     * True while a fade is stepping. Input and scene updates wait until it ends.
     */
    public static boolean            fadeRunning;
    /**
     * True once a fade has finished. processKeys only updates the scene while it is true.
     */
    public static boolean            fadeDone      =
            true;
    /**
     * Fade type. -1 draws nothing; odd types cover the screen in black and even types uncover it.
     */
    public static int              fadeMode     = -1;
    /**
     * Fade level from 0 to 10.
     */
    public static int              fadeStep;
    public static Camera           camera;
    /**
     * Actor the camera follows when focusObject is null.
     */
    public static Actor           cameraTarget;
    public static boolean          cameraReady;
    /**
     * Minimap layer id; -1 hides the minimap.
     */
    public static int             castTimer;
    /**
     * Minimap tiles from /sm_<n>.bin, indexed [row][column].
     */
    public static short[][]       mapTiles2;
    /**
     * Per minimap layer, the cells that have been seen. markSeen sets them, drawMap shows only
     * seen cells, and the whole array is saved with the game.
     */
    public static boolean[][][]  collisionMap;
    public static int                 mapWidth;
    public static int                 mapHeight;
    /**
     * Minimap cell of the current position, drawn with a marker.
     */
    public static int                 cursorX;
    public static int                 cursorY;
    public static Image             cursorImage;
    /**
     * Left column of the 3 by 3 minimap window.
     */
    public static int              cursorFrame;
    /**
     * Top row of the 3 by 3 minimap window.
     */
    public static int              cursorCount;
    /**
     * The player's bag.
     */
    public static ItemList            inventory    =
            new ItemList();
    /**
     * Scene record index in /c.bin and the plane archive; saved and restored.
     */
    public static int                   sceneId      = 0;
    /**
     * Position read from a save, -1 when no save was loaded; resetGame resets it.
     */
    public static int                   spawnX       = -1;
    public static int                   spawnY       = -1;
    /**
     * Hit points read from a save, -1 when none was loaded.
     */
    public static int                   savedHp      = -1;

    public static int                  savedMaxHp;

    public static int              savedMp;
    public static int             savedMaxMp;
    public static int                   savedExp;
    public static int                   savedMaxExp;
    public static short                  savedAttack;
    public static short                  savedDefense;
    public static short                  agility;
    public static short                  intellect;
    public static int               hitCount;
    /**
     * Shift used instead of multiplying or dividing by cellWidth; setupPlanes sets 4, which is 16
     * pixels.
     */
    public static int            cellShiftX;
    public static int              cellShiftY;
    /**
     * When true, planes are drawn into the offscreen ring buffer and copied to the screen;
     * otherwise each visible tile is drawn every frame.
     */
    public static boolean            bufferedDraw = true;
    /**
     * Per plane, cell values indexed [row][column]. The low 12 bits are tile index + 1 and the
     * high 4 bits are the transform.
     */
    public static short[][][] planeCells;
    /**
     * Tileset image for each plane.
     */
    public static Image[]      tileImages;
    /**
     * Tiles per row of each tileset image, used to turn a tile index into a source x and y.
     */
    public static byte[]       tilesPerRow;
    /**
     * Forces drawPlanes to redraw the whole visible range into the buffer once.
     */
    public static boolean            redrawAll;
    /**
     * Taken from the last plane's flag. It changes the camera, the cell height, the HUD, and how
     * actors are depth-sorted.
     */
    public static boolean              demoMode;
    public static int            planeCount;
    public static short[]                planeRows;
    public static short[]                planeCols;
    public static byte[]   planeCellW;
    public static byte[]   planeCellH;
    public static byte[]                planeFlags;
    /**
     * Ring buffer of bufW by bufH pixels; a cell is kept at (column % bufCols, row % bufRows).
     */
    public static Image                           offscreen;
    public static Graphics                 offGraphics;
    public static SpriteRenderer         spriteRenderer;
    public static int                bufW;
    public static int                bufH;

    public static int              mapRows;
    public static int              mapCols;
    public static int              cellWidth;
    public static int              cellHeight;
    public static int                  mapPixelWidth;
    public static int                  mapPixelHeight;
    public static int            bufRows;
    public static int             bufCols;
    /**
     * Cell range last drawn into the buffer, so only rows and columns new to the view are redrawn.
     */
    public static int               drawLeft;
    public static int               drawRight;
    public static int           drawTop;
    public static int          drawBottom;
    /**
     * Size of plane 2, used by getTileValue for layer 2.
     */
    public static int   auxRows;
    public static int   auxCols;
    public static int  auxTileW;
    public static int  auxTileH;
    public static int auxCount;
    /**
     * Ticks counted by updateSaveWait.
     */
    public static int           saveTimer;
    /**
     * Cleared while the save screen is open. processKeys only updates the scene while it is true.
     */
    public static boolean             ready2       = true;
    /**
     * Save screen state: 1 asks first, 0 is saving and 2 reports success.
     */
    public static int         saveState;
    /**
     * There is one cache slot per entry in ImageTable.paths, indexed by the same id that
     * getImage takes.
     */
    public static final Image[]                             imageCache   =
            new Image[ImageTable.paths.length];
    /**
     * Set while the canvas is hidden. The run loop and the loading bar thread stop advancing, and
     * playSound starts nothing.
     */
    public static boolean          pausedAnim;
    /**
     * Index table of the archive opened last: six bytes per record, a 4-byte end offset and a
     * 2-byte field. closeStream clears it.
     */
    public static byte[]           resourceIndex;
    /**
     * Record count of the archive opened last; several loaders size arrays from it right after
     * opening.
     */
    public static int            resourceCount;
    /**
     * Paints the key hint has been shown; it stops at 40.
     */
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
     * Main keeps the one instance, so static code reaches instance state such as showMessage
     * through it.
     */
    public static GameScene getInstance() {
        return Main.gameScene;
    }

    /**
     * Loads the fixed data before the first screen: the record-store booleans, strings, flags,
     * item templates and skill templates. The main menu is then entered with flags 4, which runs
     * its enter action without the loading bar.
     */
    public GameScene( Main game ) {
        super( 6, 7 );
        verifyLicense();
        this.game = game;
        setFullScreenMode( true );
        BaseScreen.setInputMode( false );
        loadStrings();
        resetFlags();
        loadGoods();
        loadMagic();
        // The game thread runs run(); it is only created here.
        gameThread = new Thread( this );
        setScreen( 4, 4, null );
    }

    /**
     * Flag bits: 1 animates the loading bar, 2 runs the leave action of the current screen, 4 runs
     * the enter action of the next one, 8 stops the current sound first, and 0x10 plays
     * trackIndex/trackLoops when loading ends. For example, 15 is 1|2|4|8 and 7 is 1|2|4.
     */
    public final void setScreen( int nextScreen, int flags, Object[] args ) {
        // Keys pressed before the switch are dropped so the next screen does not act on them.
        BaseScreen.clearKeys();
        transitionFlags = flags;
        if (( flags & 8 ) != 0) {
            stopCurrentSound();
        }
        // The description marquee starts over for the next screen; list screens set their own
        // starting x.
        descScrollX = 0;
        nextScreenId = nextScreen;
        // screenId still names the old screen here, so it becomes the previous one.
        prevScreenId = screenId;
        animate = ( flags & 1 ) != 0;
        screenArgs    = args;
        // startLoading clears ready and starts the bar thread before the leave and enter work
        // below runs.
        startLoading();
        if (( flags & 2 ) != 0) {
            runEnterAction( prevScreenId );
        }
        if (( flags & 4 ) != 0) {
            enterScreen();
        }
        // Without the bar, progress is set full at once so the next checkLoadDone can commit.
        if ( !animate) {
            progress = progressMax;
        }
        // From here checkLoadDone may commit nextScreenId.
        ready = true;
    }

    /**
     * Runs the enter action of nextScreenId. Screens 1, 7 and 29, and any id not listed, have
     * none. Exceptions are printed and swallowed, so a failed enter action still lets setScreen
     * finish and the screen change.
     */
    private void enterScreen() {
        try {
            switch( nextScreenId ) {
            case 1:
            case 7:
            case 29:
                return;

            case 2:
                enterSoundQuestion();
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
                enterRoleTab();
                return;

            case 22:
                openEquipList();
                return;

            case 23:
                enterWeaponList();
                return;

            case 24:
                enterClothesList();
                return;

            case 25:
                enterHatList();
                return;

            case 26:
                enterShoesList();
                return;

            case 27:
                enterAccessoryList();
                return;

            case 28:
                enterMagicTab();
                return;

            case 30:
                enterItemTab();
                return;

            case 31:
                enterSlotTab();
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
     * Runs the leave action of the given screen, which setScreen passes as the previous screen,
     * then asks for garbage collection so the images just dropped can be freed before the next
     * screen loads its own.
     */
    private void runEnterAction( int screen ) {
        switch( screen ) {
        case 2:
            leaveSoundQuestion();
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
        System.gc();
    }

    /**
     * Reads input for one tick. Overlays take priority in this order: pause, loading, a confirming
     * message, a dialog, a fade and a scroll. Only when none of them is active does the current
     * screen's handler see the keys.
     */
    private void updateScreen() {
        // Keys are polled first, even while paused, so the resume key can be seen.
        BaseScreen.pollKeys();
        if (paused) {
            updatePaused();
            return;
        }
        if (loadingScreen) {
            return;
        }
        if (messageOpen && confirming) {
            dismissMessage();
            return;
        }
        if (dialogActive) {
            advanceDialog();
            return;
        }
        if (fadeRunning) {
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
                handlePlayerInput();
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
                handleWeaponListInput();
                return;

            case 24:
                handleClothesListInput();
                return;

            case 25:
                handleHatListInput();
                return;

            case 26:
                handleShoesListInput();
                return;

            case 27:
                handleAccessoryListInput();
                return;

            case 28:
                handleMagicInput();
                return;

            case 29:
                return;

            case 30:
                handleItemTabInput();
                return;

            case 31:
                handleSlotTabInput();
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
     * Runs per-tick logic that does not come from keys: it finishes loading, steps fades,
     * confirming-message timers and scrolls, and for a few screens advances timers or the scene.
     * Timed non-confirming messages are counted at the end on every screen.
     */
    private void processKeys() {
        if (paused) {
            return;
        }
        if (loadingScreen) {
            checkLoadDone();
            return;
        }
        if (fadeRunning) {
            updateFade();
            return;
        }
        if (messageOpen && confirming) {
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
                // The scene advances only when no fade, save screen, dialog, shop or scroll is
                // holding it.
                if (fadeDone && ready2 && cameraFollow && hudVisible &&
                    inputEnabled && !dialogOpen) {
                    // No update happens while another Displayable, such as a system screen, is
                    // current.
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
        if (messageOpen && !confirming) {
            tickMessage();
        }
    }

    /**
     * Paints one frame. Pause and loading replace everything, and a confirming message replaces
     * the screen. Otherwise the screen is drawn, then, except on the in-game menu which paints the
     * scene itself, the fade, the scroll, a non-confirming message and the dialog on top, in that
     * order.
     */
    public final void paintScreen( SpriteRenderer renderer, Graphics graphics ) {
        graphics.setFont( font );
        // The screen is 240 by 320; the full clip is set at the start of every frame.
        graphics.setClip( 0, 0, 240, 320 );
        if (paused) {
            drawPaused( renderer, graphics );
            return;
        }
        if (loadingScreen) {
            if (animate) {
                paintLoadingBar( renderer, graphics );
            }
        }
        else {
            if (messageOpen && confirming) {
                drawMessage( renderer, graphics );
                return;
            }
            switch( screenId )
            {
                case 2:
                    paintSoundQuestion( renderer, graphics );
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
                    paintMusicPrompt( renderer, graphics );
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
                    paintWeaponList( renderer, graphics );
                    break;

                case 24:
                    paintClothesList( renderer, graphics );
                    break;

                case 25:
                    paintHatList( renderer, graphics );
                    break;

                case 26:
                    paintShoesList( renderer, graphics );
                    break;

                case 27:
                    paintAccessoryList( renderer, graphics );
                    break;

                case 28:
                    drawMagicList( renderer, graphics );
                    break;

                case 30:
                    drawItemList( renderer, graphics );
                    break;

                case 31:
                    drawSlotTab( renderer, graphics );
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
            if (screenId != 20) {
                drawFade( graphics );
                if (dialogOpen) {
                    drawScroll( renderer, graphics );
                }
                if (messageOpen && !confirming) {
                    drawMessage( renderer, graphics );
                }
                drawDialog( renderer, graphics );
            }
        }
    }

    /**
     * Puts the canvas into loading state for the transition; with the bar it also starts a thread
     * that fills the bar and repaints.
     */
    private void startLoading() {
        ready = false;
        loadingScreen = true;
        progress       = 0;
        progressStep   = 1;
        if (animate) {
            // Image 23 is the bar graphic; it is loaded before the thread starts painting it.
            getImage( 23 );
        }
        if (animate) {
            // Advances the loading bar and repaints it until loading has finished.
            new Thread() {

                // The outer instance, so the thread can read and write its progress fields.
                private final GameScene        scene;

                {
                    scene = GameScene.this;
                }

                public final  void run() {
                    // The loop ends only when progress equals progressMax exactly, so the clamp below
                    // is what lets it stop. Without it a step of 8 from 248 would reach 256 and
                    // the thread would never exit.
                    while( scene.progress != progressMax ) {
                        // While the canvas is hidden the bar stops advancing but the loop keeps
                        // spinning.
                        if ( !pausedAnim) {
                            scene.progress += scene.progressStep;
                            if (scene.ready) {
                                if (scene.animate) {
                                    // Once ready is set the step grows from 1 to 5 and then stays
                                    // at 8, so the bar finishes quickly.
                                    scene.progressStep += 4;
                                    if (scene.progressStep > 8) {
                                        scene.progressStep = 8;
                                    }
                                }
                                else {
                                    scene.progress = progressMax;
                                }
                            }
                            // This holds the bar short of full until setScreen has finished its
                            // enter work and set ready. With progressMax at 250 it stops at 203, the
                            // first value whose integer percentage (81) is above 80.
                            while(scene.progress * 100 / progressMax > 80 && !scene.ready) {
                                Thread.yield();
                            }
                            if (scene.progress > progressMax) {
                                scene.progress = progressMax;
                            }
                            try {
                                // The repaint and the 30 ms sleep give each bar step a visible
                                // frame.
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
            // Gives the new thread a chance to start before setScreen goes on with the leave and
            // enter actions.
            Thread.yield();
        }
    }

    /**
     * Drops the bar image from the cache once the transition is committed.
     */
    private static void startBarTween() {
        releaseImageAt( 23 );
    }

    /**
     * Commits the pending screen once setScreen has set ready and the bar is full. processKeys is
     * then called again so the new screen gets its first tick at once, and sound bit 0x10 restarts
     * the stored track.
     */
    private void checkLoadDone() {
        if (ready && progress >= progressMax) {
            loadingScreen = false;
            screenId       = nextScreenId;
            progress       = progressMax;
            startBarTween();
            processKeys();
            if (( transitionFlags & 0x10 ) != 0) {
                playSound( trackIndex, trackLoops );
            }
        }
    }

    /**
     * Draws frame 1 of image 23 as the empty bar, then the image itself clipped to the filled
     * width. The bar is 143 pixels wide, so progress 125 of 250 shows 71 pixels.
     */
    private void paintLoadingBar(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        renderer.drawFrame( 1, getImage( 23 ),barX, barY, 0, 0, 143, 9 );
        graphics.setClip( barX, barY, progress * 143 / progressMax, 9 );
        graphics.drawImage( getImage( 23 ), barX, barY, 0 );
        graphics.setClip( 0, 0, 240, 320);
    }

    /**
     * Enter action of the sound question; it and the skip-intro screen share image 44.
     */
    private static void enterSoundQuestion() {
        getImage( 44 );
    }

    private static void leaveSoundQuestion() {
        releaseImageAt( 44 );
    }

    /**
     * The sound question shows only the three buttons on black; the choice is read by
     * handleStartKey.
     */
    private void paintSoundQuestion(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        drawSoundIcon( renderer );
        drawIconThree( renderer );
        drawIconFour( renderer );
    }

    private void handleStartKey() {
        // Both keys open the main menu. They differ only in the musicOn value, which
        // updateSelection toggles to play or stop sound.
        if (BaseScreen.isKeyPressed( 48 )) {
            musicOn = true;
            setScreen( 4, 7, null );
        }
        else if (BaseScreen.isKeyPressed( 64 )) {
            musicOn = false;
            setScreen( 4, 7, null );
        }
    }

    private static void enterIntroScreen() {
        getImage( 44 );
    }

    private static void leaveIntroScreen() {
        releaseImageAt( 44 );
    }

    /**
     * Shows the skip question at the screen centre with the confirm button.
     */
    private void paintSkipIntro(SpriteRenderer renderer,  Graphics graphics) {
        fillScreen( graphics, 0 );
        graphics.setColor( 0xffffff );
        graphics.drawString( "跳过开场", 120, 160, 17 );
        drawIconOne( renderer );
    }

    /**
     * Confirm goes to the main menu with the bar and the enter action.
     */
    private void updateSkipIntro() {
        if (BaseScreen.isKeyPressed( 48 )) {
            setScreen( 4, 7, null );
        }
    }

    /**
     * Enter action of the main menu. It forgets any position, hit points and seen map from a
     * loaded save, resets the story flags, loads the menu images and starts track 0 looping, so a
     * later New Game begins clean.
     */
    private void resetGame() {
        collisionMap = null;
        savedHp      = -1;
        spawnX       = -1;
        spawnY       = -1;
        sceneId      = 0;
        collisionMap = null;
        resetFlags();
        menuCursor = 0;
        loadImages( imageIds );
        playSound( 0, -1 );
    }

    /**
     * Leave action of the main menu: drops its images.
     */
    private static void resetMenuCache() {
        releaseImages( imageIds );
    }

    /**
     * Image 6 holds one 47 by 12 frame per menu entry, and frame menuCursor is drawn centred near
     * the bottom; frames 0 and 1 of image 0 are the arrows above and below. The exit prompt covers
     * everything while confirmExit is set.
     */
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
            // (240 - width) >> 1 centres the text because subtraction binds tighter than the
            // shift; anchor 36 is bottom and left.
            graphics.drawString( "确认退出?", 240 -
                                 font.stringWidth( "确认退出?" ) >>
                                 1, 160, 36 );
            graphics.drawString( "确认", 0, 320, 36 );
            // Anchor 40 is bottom and right, which puts this label in the bottom-right corner.
            graphics.drawString( "返回", 240, 320, 40 );
        }
    }

    /**
     * Moves the cursor over the seven entries and acts on confirm; while the exit prompt is open
     * only confirm and back do anything.
     */
    private void updateMainMenu() {
        if (BaseScreen.isKeyPressed( 4 ) &&  !confirmExit && menuCursor > 0) {
            menuCursor--;
        }
        if (BaseScreen.isKeyPressed( 8 ) && !confirmExit) {
            // Seven entries, so the cursor stops at 6.
            if (menuCursor + 1 < 7) {
                menuCursor++;
            }
        }
        else if (BaseScreen.isKeyPressed( 48 )) {
            if (confirmExit) {
                setScreen( 38, 4, null );
                return;
            }
            switch( menuCursor ) {
            case 0:
                // New game: flag 0 is set and dirty makes resetState wipe the previous progress.
                flagArray[0] = 1;
                dirty         = true;
                // Flags 15 show the bar, run both leave and enter actions and stop the menu music
                // first.
                setScreen( 10, 15, null );
                break;

            case 1:
                // Continue loads the save only when one exists; otherwise the game screen starts
                // from whatever state is held.
                if (hasSavedGame()) {
                    resetPending = true;
                }
                setScreen( 10, 15, null );
                break;

            case 2:
                Main.openExtras();
                break;

            case 3:
                setScreen( 6, 4, null );
                break;

            case 4:
                setScreen( 5, 4, null );
                break;

            case 5:
                // The music toggle screen goes back to the screen named in its argument, here the
                // main menu.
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
        // Starts the credits scroll, where '^' separates lines. No hint is set, so it does not end
        // on its own and only the back key closes it.
        startScroll( "-关于-^游戏名称：^"
                     + "轩辕神兵录-古剑重生^"
                     + "发行商：^示例发行公司^"
                     + "提供商：^示例开发工作室^"
                     + "客服电话：^000-00000000^"
                     + "客服信箱：^support@publisher.example^"
                     + "公司网站:^www.publisher.example",
                     false, false, null );
    }

    /**
     * Leave action of the credits screen: closes the scroll and frees its text.
     */
    private static void clearCaches() {
        endScroll();
        System.gc();
    }

    /**
     * Reached only once the scroll is closed, because updateScreen routes keys to handleScrollKey
     * while dialogOpen is set.
     */
    private void updateAboutScreen() {
        if (BaseScreen.isKeyPressed( 64 )) {
            setScreen( 4, 2, null );
        }
    }

    /**
     * Runs each tick on the credits screen. Once the scroll has been closed it returns to the main
     * menu with only the leave action.
     */
    private void updateTransitionOut() {
        if ( !dialogOpen) {
            setScreen( 4, 2, null );
        }
    }

    private void paintAboutScreen(SpriteRenderer renderer, Graphics graphics) {
        fillScreen( graphics, 0 );
        drawScroll( renderer, graphics );
        drawIconTwo( renderer );
    }

    /**
     * Used by both help screens: 6 from the main menu and 12 from the in-game menu.
     */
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

    /**
     * Help screen version of updateTransitionOut: back to the main menu once the scroll has been
     * closed.
     */
    private void updateIntroOut() {
        if ( !dialogOpen) {
            setScreen( 4, 2, null );
        }
    }

    /**
     * Help opened from the in-game menu returns to that menu (20) rather than the main menu.
     */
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

    /**
     * Back returns to the screen stored in screenArgs[0]. Confirm toggles music and starts or
     * stops the current track at once.
     */
    private void updateSelection() {
        if (BaseScreen.isKeyPressed( 64 )) {
            setScreen( ((Integer) screenArgs[0]).intValue(), 2, null );
            return;
        }
        if (BaseScreen.isKeyPressed( 48 )) {
            musicOn = !musicOn;
            if (musicOn) {
                // trackIndex is reset from -1 to 0 before playing, so a valid index is passed.
                if (trackIndex == -1) {
                    trackIndex = 0;
                }
                playSound( trackIndex, trackLoops );
            }
            else {
                stopCurrentSound();
            }
        }
    }


    /**
     * The question depends on musicOn: one string asks to turn music off, the other to turn it on.
     */
    private void paintMusicPrompt(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        if (musicOn) {
            graphics.drawString("关闭音乐?", 120, 160, 17);
        } else {
            graphics.drawString("打开音乐?", 120, 160, 17);
        }
        drawIconOne(renderer);
        drawIconTwo(renderer);
    }

    /**
     * Enter action of screen 34: loads image 2 and plays record 6 looping.
     */
    private static void openMusicPrompt() {
        getImage(2);
        playSound(6, -1);
    }

    private static void closeMusicPrompt() {
        releaseImageAt(2);
    }

    /**
     * Key 112 is the masks 48 and 64 together; it goes to the main menu with a full transition.
     */
    private void handleMusicKey() {
        if (BaseScreen.isKeyPressed(112)) {
            setScreen(4, 15, null);
        }
    }

    private void drawPromptScreen(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        renderer.drawImage(getImage(2), 120, 160, 0, 3);
        drawIconTwo(renderer);
        drawIconOne(renderer);
    }

    /**
     * Enter action of the game screen (10). It resets every overlay and battle flag, loads the
     * save or wipes the old game, then rebuilds the scene in a fixed order: actor pool, scene
     * record, layers, animations, planes, camera, live actors and camera target, and ends with one
     * update so the first frame is consistent.
     */
    private void resetState() {
        fadeDone = true;
        ready2 = true;
        cameraFollow = true;
        hudVisible = true;
        inputEnabled = true;
        battleOver = false;
        focusObject = null;
        fadeRunning = false;
        fadeMode = 1;
        fadeStep = 0;
        dialogActive = false;
        selectionMade = false;
        pauseMenuOpen = false;
        battleWon = false;
        fleeing = false;
        battleOver = false;
        ready2 = true;
        // loadGameData sets sceneId, the spawn position, saved stats and the bag, so the scene
        // loaded below is the saved one.
        if (resetPending) {
            loadGameData();
        }
        // A new game also discards what a Continue may have loaded, because this runs after the
        // load above.
        if (dirty) {
            collisionMap = null;
            savedHp = -1;
            spawnX = -1;
            spawnY = -1;
            sceneId = 0;
            collisionMap = null;
            resetFlags();
            // a new game starts with an empty bag, nothing worn, no skills and empty quick slots
            inventory.clear();
            // A new equipment list of five empty slots replaces the old one.
            equipList = new ItemList(5);
            magicList.clear();
            itemSlots.clear();
            itemSlots.setSize(8);
            levelCap = 0;
        }
        // sleepFrame only yields, leaving time to the loading bar thread so it keeps repainting
        // during the load.
        sleepFrame(400);
        // The pool must exist before the event actors below are initialised.
        allocActors();
        // parseScene needs sceneData from loadScene, and loadLayers starts at the offset
        // parseScene leaves in mapLayerCount.
        loadScene(sceneId);
        parseScene();
        loadLayers();
        // Each animation the scene lists is loaded with its frame images.
        for (int i = 0; i < tileIds.length; i++) {
            loadAnim(tileIds[i]);
        }
        sleepFrame(50);
        // Planes come from /p0.bin at record sceneId.
        loadPlanes(0, sceneId);
        // setupPlanes sets mapPixelWidth and mapPixelHeight, which createCamera uses as its
        // bounds, so it must run first.
        setupPlanes();
        // Images are ensured again once the planes are set up.
        for (int i = 0; i < tileIds.length; i++) {
            ensureAnimImages(tileIds[i]);
        }
        sleepFrame(50);
        createCamera();
        drawCount = 0;
        activeCount = 0;
        // Only the first eventCount slots become live. activeCount and drawCount are rebuilt
        // from zero here.
        for (int i = 0; i < eventCount; i++) {
            // Event actor i takes pool slot i, which removeActor relies on when it keeps scene
            // actors in place.
            actors[i].init(i);
            actors[i].prepare();
            collectVisible(i);
            activeCount++;
        }
        // followActor puts a blank actor in place of a null player, so the camera always has a
        // target.
        followActor(Actor.player);
        // cameraTarget is dereferenced here, so it must be non-null once followActor has run.
        camera.setTarget(cameraTarget.targetX, 0, 0, true);
        // The last argument true places the camera on the target at once instead of easing toward
        // it.
        camera.setSecondaryTarget(cameraTarget.targetY, 0, 0, true);
        cameraReady = camera.isReady();
        // Outside demo mode the HUD pieces are loaded: three animations and the bar, slot, digit
        // and frame images.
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
        // One update places actors and the camera before the first frame is painted.
        updateObjects();
        dirty = false;
        resetPending = false;
    }

    /**
     * Leave action of the game screen. It drops the scene index, layers, animations, actor state,
     * camera, planes, buffer and minimap, then the HUD images, and asks for garbage collection.
     */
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
        System.gc();
    }

    /**
     * Advances the scene one tick: new spawns join the live range, every live actor updates,
     * actors with flag 64 are removed, the draw list is sorted by depth and the camera is aimed.
     */
    private void updateObjects() {
        if (helpShown) {
            getInstance().setScreen(34, 15, null);
            helpShown = false;
            return;
        }
        // Activate pending actors taken from the pool
        if (pendingSpawns > 0) {
            // Each pending actor is swapped from the pool position into the first free live slot,
            // and its index is rewritten to match that slot. The actor swapped out to freeIndex is
            // reset. freeIndex advances so the same pool entry is never taken twice.
            for (int i = 0; i < pendingSpawns; i++) {
                // Example: with activeCount 10 and one spawn sitting at 239, slot 10 and 239 swap,
                // the spawn becomes actor 10 and freeIndex goes back up to 240. With two spawns
                // the newest, at 238, lands in slot 10 first.
                int slot = i + activeCount;
                swapActors(actors, slot, freeIndex);
                actors[slot].index = slot;
                actors[freeIndex].reset();
                collectVisible(slot);
                freeIndex++;
            }
            // The new actors are live from here on.
            activeCount += pendingSpawns;
            pendingSpawns = 0;
        }
        for (int i = 0; i < activeCount; i++) {
            // Actors update before removal, so one that flags itself with 64 during its own update
            // is removed in the same tick.
            actors[i].update();
        }
        for (int i = 0; i < activeCount; i++) {
            Actor actor;
            if ((actor = actors[i]).hasFlag(64)) {
                // removeActor rebuilds drawList through updateVisible.
                removeActor(actor.index);
            }
        }
        // Sorting after removal keeps this frame's paint order by depth.
        sortByArea(drawList, drawCount);
        // The camera follows focusObject while it is set and the current actor otherwise.
        // cameraReady is refreshed after both targets change.
        if (focusObject != null) {
            // The last argument false makes the camera ease toward the target; the shadow
            // coordinates feed the second axis.
            camera.setTarget(focusObject.targetX, focusObject.posX, focusObject.posY, false);
            camera.setSecondaryTarget(focusObject.targetY, focusObject.shadowX, focusObject.shadowY, false);
        } else {
            camera.setTarget(cameraTarget.targetX, cameraTarget.posX, cameraTarget.posY, false);
            camera.setSecondaryTarget(cameraTarget.targetY, cameraTarget.shadowX, cameraTarget.shadowY, false);
        }
        cameraReady = camera.isReady();
    }

    /**
     * Draws planes, then actors in drawList order so later, lower actors cover earlier ones.
     * Outside demo mode it adds the status bars and a black strip at y 291 holding the current
     * quick-slot page and its frame image 48. The minimap goes on top of everything.
     */
    private void paintScene(SpriteRenderer renderer, Graphics graphics) {
        System.currentTimeMillis();
        drawPlanes(renderer, graphics);
        System.currentTimeMillis();
        if (!dialogOpen) {
            for (int i = 0; i < drawCount; i++) {
                drawList[i].paint(renderer, graphics);
            }
        }
        System.currentTimeMillis();
        if (!demoMode) {
            drawStatusBars(renderer, graphics);
            graphics.setColor(0);
            // The strip is 29 pixels, reaching from 291 to the bottom edge.
            graphics.fillRect(0, 291, 240, 29);
            graphics.setColor(16777215);
            drawEquippedSlots(renderer, graphics, 18, 291);
            renderer.drawImage(getImage(48), 0, 291, 0, 0);
        }
        drawMap(renderer, graphics);
    }

    private void handlePlayerInput() {
        // Menu and pause keys are read only when no fade, pause menu, dialog, pause or message is
        // open. The menu key wins over pause. Pause is also blocked once the battle is over.
        if (!fadeRunning && !pauseMenuOpen && !dialogOpen && !paused && !messageOpen) {
            // Key 32 opens the in-game menu.
            if (BaseScreen.isKeyPressed(32)) {
                enterMenu();
                // Keys are cleared so the menu does not also act on this same press.
                BaseScreen.clearKeys();
                return;
            }
            if (!battleOver && BaseScreen.isKeyPressed(64)) {
                pauseGame();
                BaseScreen.clearKeys();
            }
            return;
        }
    }

    /**
     * Bars scale to fixed widths: hit points to 130, qi to 122 and experience to 103 pixels, so 50
     * of 100 hit points fill 65.
     */
    private static void drawStatusBars(SpriteRenderer renderer, Graphics graphics) {
        renderer.drawImage(getImage(40), 0, 0, 0, 0);
        graphics.setColor(16210718);
        graphics.fillRect(58, 4, Actor.player.hp * 130 / Actor.player.maxHp, 6);
        graphics.setColor(3957747);
        graphics.fillRect(56, 12, Actor.player.mp * 122 / Actor.player.maxMp, 6);
        graphics.setColor(12499187);
        graphics.fillRect(56, 20, Actor.player.exp * 103 / Actor.player.maxExp, 6);
    }

    /**
     * Draws a scroll gauge: the thumb length is h * visible / total and its top moves with the
     * first visible row. Example: h 209, first row 2, 6 visible of 10 gives a 125-pixel thumb
     * starting (209 - 125) * 2 / 4 = 42 down.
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

    /**
     * Starts scrolling text from below the screen, taking input away until it ends; '^' in the
     * text breaks lines.
     */
    public static void startScroll(String text, boolean blink, boolean hint, Image image) {
        bottomLabels = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = bottomLabels.length * lineHeight;
        scrollY = 320;
        inputEnabled = false;
        dialogOpen = true;
        scrollTimer = 0;
        blinkState = blink;
        backgroundImage = image;
        hintShown = hint;
    }

    /**
     * Starts the text already at its resting place, bottom at 224. stepScroll's first move is
     * undone at once, so this text does not move.
     */
    public static void startScrollUp(String text, boolean blink, boolean hint, Image image) {
        bottomLabels = TextWrap.wrap(text, font, 240, '^');
        scrollHeight = bottomLabels.length * lineHeight;
        scrollY = -scrollHeight + 224;
        inputEnabled = false;
        dialogOpen = true;
        scrollTimer = 0;
        blinkState = blink;
        backgroundImage = image;
        hintShown = hint;
    }

    /**
     * Moves the text up 2 pixels per tick until its bottom passes 224, then undoes the last move.
     * Example: 140 pixels of text from y 320 comes to rest at 84, its bottom exactly at 224.
     */
    private static void stepScroll() {
        scrollY -= 2;
        int bottom;
        if ((bottom = scrollY + scrollHeight) < 224) {
            scrollY += 2;
            if (hintShown && scrollTimer++ > 40) {
                inputEnabled = true;
                endScroll();
            }
        }
    }

    /**
     * Closes the scroll, gives input back and releases the background image from the cache.
     */
    private static void endScroll() {
        dialogOpen = false;
        bottomLabels = null;
        inputEnabled = true;
        releaseImage(backgroundImage);
        backgroundImage = null;
        // returnPending routes the end of a scroll to the main menu and starts the short fade.
        if (getInstance().returnPending) {
            getInstance().setScreen(4, 15, null);
            getInstance().returnPending = false;
            resetFade();
        }
    }

    /**
     * Each line is drawn twice, a grey copy one pixel right and down as a shadow and then white on
     * top; anchor 17 centres it at x 120.
     */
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

    /**
     * Draws text in a panel centred on the screen, sized to the text plus 2 pixels on each side.
     */
    private static void drawCenteredBox(SpriteRenderer renderer, Graphics graphics, String text, int color) {
        int width = font.stringWidth(text) + 4;
        int height = lineHeight + 4;
        // Subtraction binds tighter than the shift, so this is (240 - width) >> 1.
        int x = 240 - (font.stringWidth(text) + 4) >> 1;
        int y = 320 - (lineHeight + 4) >> 1;
        drawPanel(graphics, x, y, width, height);
        graphics.setColor(color);
        graphics.drawString(text, x + 2, y + 2, 0);
    }

    /**
     * Back closes the scroll; keys are cleared so the screen underneath does not see the same
     * press.
     */
    private static void handleScrollKey() {
        if (BaseScreen.isKeyPressed(64)) {
            BaseScreen.clearKeys();
            endScroll();
        }
    }

    /**
     * Fills a dark panel with a light top edge and a grey left edge, the background of list rows
     * and choices.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(1118992);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + w, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + h);
    }

    /**
     * Same edges as drawPanel with a caller-chosen fill colour.
     */
    private static void drawColorPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(6381914);
        graphics.drawLine(x, y, x + w, y);
        graphics.setColor(4144956);
        graphics.drawLine(x, y, x, y + h);
    }

    /**
     * Draws three nested outlines 1 to 3 pixels outside the box, the selection frame of lists and
     * choices.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9519827);
        graphics.drawRect(x - 3, y - 3, w + 5, h + 5);
        graphics.setColor(15529460);
        graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
        graphics.setColor(5253798);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * Opens the lucky-draw shop (37) with the bar and its enter action, without running the game
     * screen's leave action, so the scene stays loaded.
     */
    public final void requestMenu() {
        setScreen(37, 5, null);
    }

    /**
     * Leaving the lucky-draw shop saves the game, then returns to the scene through screen 37's
     * leave action, which drops its images.
     */
    private void refreshShop() {
        // shopOpen is raised only for the duration of saveGameData.
        shopOpen = true;
        saveGameData();
        shopOpen = false;
        setScreen(10, 2, null);
    }

    /**
     * Enter action of the lucky-draw shop: starts on the price notice with the grid cursor at the
     * top-left, and loads its three images.
     */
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

    /**
     * selectedSlot 0 shows the price notice until confirm. After that 4 and 8 move the grid row, 1
     * and 2 the column, confirm draws and back saves and leaves. One key is handled per tick.
     */
    private void handleShopInput() {
        if (selectedSlot == 0) {
            if (BaseScreen.isKeyPressed(48)) {
                selectedSlot = 1;
                return;
            }
        } else if (BaseScreen.isKeyPressed(4)) {
            if (selectedItem > 0) {
                selectedItem--;
                return;
            }
        } else if (BaseScreen.isKeyPressed(8)) {
            if (selectedItem + 1 < 3) {
                selectedItem++;
                return;
            }
        } else if (BaseScreen.isKeyPressed(1)) {
            if (scrollOffset > 0) {
                scrollOffset--;
                return;
            }
        } else if (BaseScreen.isKeyPressed(2)) {
            if (scrollOffset + 1 < 3) {
                scrollOffset++;
                return;
            }
        } else if (BaseScreen.isKeyPressed(48)) {
            // Each draw costs 2000 money and yields a random item
            if (Actor.player.gold < 2000) {
                // A draw costs 2000 gold; without it only the message is shown.
                showMessage("金钱不足", true, false);
                return;
            }
            int lowIndex = 0;
            int highIndex = 0;
            int roll;
            int lo;
            int hi;
            // 90 percent of rolls take the range 0 to luck, the rest luck to luck + 5. The range
            // only decides whether the pool is built, which happens when both ends are
            // non-negative.
            if ((roll = Rng.range(0, 99)) < 90) {
                lo = 0;
                hi = Actor.player.luck;
            } else {
                lo = Actor.player.luck;
                hi = Actor.player.luck + 5;
            }
            Object placeholder = null;
            ItemList pool = new ItemList();
            if (lo >= 0 && hi >= 0) {
                // Stepping by 4 visits the first grade of each item group and keeps those that
                // isUsable accepts.
                for (int i = 0; i < itemTemplates.length; i += 4) {
                    Item item;
                    if ((item = itemTemplates[i]).isUsable()) {
                        pool.add(item);
                    }
                }
                if (pool.isEmpty()) {
                    for (int i = 0; i < itemTemplates.length; i += 4) {
                        Item item;
                        if ((item = itemTemplates[i]).isUsable()) {
                            pool.add(item);
                        }
                    }
                }
            }
            if (!pool.isEmpty()) {
                // Range is inclusive, so pool.count - 1 is the last entry.
                int pick = Rng.range(0, pool.count - 1);
                int index = pool.items[pick].id;
                // Chance 0 to 4 adds 3 grades, 5 to 9 adds 2, 10 to 29 adds 1 and 30 to 99 keeps
                // the base. A base id is a multiple of 4, so base 8 with chance 7 becomes 10,
                // still inside its group.
                int chance;
                // Small chance to upgrade the drawn item by one to three grades
                if ((chance = Rng.range(0, 99)) < 5) {
                    index += 3;
                } else if (chance < 10) {
                    index += 2;
                } else if (chance < 30) {
                    index++;
                }
                // A copy goes into the bag, so the template itself never changes.
                Item item = itemTemplates[index].copy();
                inventory.add(item);
                showMessage(new StringBuffer().append("得到(").append(item.name).append(")").toString(), true, false);
                // Gold is taken only after the item has been added.
                Actor.player.gold -= 2000;
                return;
            }
        } else if (BaseScreen.isKeyPressed(64)) {
            refreshShop();
        }
    }

    /**
     * Draws the shop backdrop and a 3 by 3 grid of cells 45 pixels apart across and 35 down,
     * framing the cursor cell once the grid is active. The price notice covers it until then.
     */
    private void drawShop(SpriteRenderer renderer, Graphics graphics) {
        graphics.drawImage(getImage(4), 0, 0, 0);
        graphics.drawImage(getImage(41), 0, 0, 0);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int x = 52 + col * 45;
                int y = 107 + row * 35;
                graphics.drawImage(getImage(7), x, y, 0);
                if (scrollOffset == col && selectedItem == row && selectedSlot == 1) {
                    drawFrame(graphics, x, y, 39, 29);
                }
            }
        }
        if (selectedSlot == 0) {
            // (320 - three rows) >> 1 centres the notice; with 14-pixel rows its top is 139.
            int top = 320 - lineHeight * 3 >> 1;
            graphics.setColor(5395018);
            graphics.fillRect(20, top, 200, lineHeight * 3);
            graphics.setColor(16777215);
            graphics.drawRect(20, top, 200, lineHeight * 3);
            graphics.drawString("2000金一次", 120, (320 - lineHeight * 3 >> 1) + 1, 17);
            graphics.drawString(new StringBuffer().append("持有 ").append(Actor.player.gold).toString(), 120,
                    (320 - lineHeight * 3 >> 1) + 1 + lineHeight + 4, 17);
            return;
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    /**
     * Opens the trade screen for a shop's stock list and hides the HUD while it is open.
     */
    public final void beginTrade(ItemList list) {
        hudVisible = false;
        // selectionMade must be set before the trade screen opens, because drawTradeScreen draws nothing
        // while it is false.
        selectionMade = true;
        // Both fields get the stock list: activeList is what the pages show, and currentItem lets
        // page 0 return to it later.
        activeList = list;
        currentItem = list;
        setScreen(32, 5, null);
    }

    /**
     * Enter action of the trade screen: page 0 with the first option highlighted, and the panel,
     * label and digit images loaded.
     */
    private static void initTradeScreen() {
        activeList.setup(0, 6, 40);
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

    /**
     * Paints the trade screen. Page 0 shows three stacked choices with a frame on the highlighted
     * one; pages 1 to 3 list up to visibleRows items with icon, name and price, plus the selected
     * item's description, gold, owned count and the quantity box.
     */
    private void drawTradeScreen(SpriteRenderer renderer, Graphics graphics) {
        if (selectionMade) {
            fillScreen(graphics, 0);
            renderer.drawImage(getImage(41), 0, 0, 0, 0);
            renderer.drawImage(getImage(4), 0, 0, 0, 0);
            switch (shopPage) {
                case 0:
                    {
                        int width = itemWidth * 6;
                        int height = lineHeight + 4;
                        // The option boxes are centred on x 120 using the value measure packs in
                        // its high 16 bits.
                        int x = 120 - (short) (SpriteRenderer.measure(17, 0, width, lineHeight + 4) >> 16);
                        drawPanel(graphics, x, 54, width, height);
                        drawPanel(graphics, x, 99, width, height);
                        drawPanel(graphics, x, 144, width, height);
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
                    // An empty list skips the rows and falls through to the back-key check below.
                    if (activeList != null && activeList.count != 0) {
                        int selectedRow = 0;
                        int spare = 0;
                        Item[] items = activeList.items;
                        int offset = activeList.firstVisible;
                        int count = activeList.count;
                        int cursor = activeList.selected;
                        int visible = activeList.visibleRows;
                        int idx;
                        // Rows are 36 pixels apart from y 28, and the loop stops at the end of the
                        // list.
                        for (int row = 0; row < visible && (idx = offset + row) < count; row++) {
                            int y = 28 + row * 36;
                            int price = items[idx].cost;
                            // Selling pays half; upgrading costs the next grade's price
                            if (shopPage == 2) {
                                // Selling shows half the cost, rounded down, so 125 shows 62.
                                price = items[idx].cost >> 1;
                            } else if (shopPage == 3) {
                                if (items[idx].upgradeId != -1) {
                                    price = itemTemplates[items[idx].upgradeId].cost;
                                } else {
                                    price = 0;
                                }
                            }
                            int rowY = 28 + 36 * row;
                            drawPanel(graphics, 6, rowY, 224, 29);
                            items[idx].draw(renderer, 6, y, 39);
                            // Text sits a quarter of the row's spare height down: with lineHeight
                            // 14 that is (29 - 14 + 3) / 4 = 4 pixels.
                            int textY = rowY + (29 - lineHeight + 3) / 4;
                            // An item with no higher grade shows a dash on the upgrade page.
                            if (shopPage == 3 && items[idx].upgradeId == -1) {
                                renderer.drawText(getImage(39), "--", "0123456789/+-", 220, textY + 2, digitCellWidth, 11, 24, 1, 0);
                            } else {
                                renderer.drawText(getImage(38), String.valueOf(price), "0123456789/+-", 220, textY + 2, digitCellWidth, 11, 24, 0, 0);
                            }
                            // Equipped items are named in a darker red.
                            if (items[idx].isEquipped) {
                                graphics.setColor(6684672);
                            } else {
                                graphics.setColor(10143435);
                            }
                            graphics.drawString(items[idx].name, 50, textY, 20);
                            if (cursor == idx) {
                                // The selected row's description moves left 3 px per paint and
                                // wraps back to x=240 once fully off the left edge.
                                tradeDescX -= 3;
                                drawFrame(graphics, 6, rowY, 224, 29);
                                drawColorPanel(graphics, 2, 248, 236, 52, 0);
                                if (items[idx].type != 0) {
                                    // Stat text uses the group's first template, found by rounding
                                    // the id down to a multiple of 4, so id 10 uses template 8.
                                    // Consumables (type 0) show their own description instead.
                                    int baseId = items[idx].id - items[idx].id % 4;
                                    Item template = itemTemplates[baseId];
                                    StringBuffer buffer = new StringBuffer();
                                    if (items[idx].constitution > 0) {
                                        buffer.append(new StringBuffer().append("体+").append(items[idx].constitution).append(",")
                                                .toString());
                                    }
                                    if (items[idx].spirit > 0) {
                                        buffer.append(new StringBuffer().append("灵+").append(items[idx].spirit).append(",")
                                                .toString());
                                    }
                                    if (items[idx].strength > 0) {
                                        buffer.append(new StringBuffer().append("力+").append(items[idx].strength).append(",")
                                                .toString());
                                    }
                                    if (items[idx].defense > 0) {
                                        buffer.append(new StringBuffer().append("防+").append(items[idx].defense).append(",")
                                                .toString());
                                    }
                                    buffer.append(template.description);
                                    graphics.setColor(9026249);
                                    graphics.drawString(buffer.toString(), tradeDescX, 251, 0);
                                    // Once the whole text has passed x 0 it restarts at the right
                                    // edge.
                                    if (tradeDescX + font.stringWidth(buffer.toString()) < 0) {
                                        tradeDescX = 240;
                                    }
                                } else {
                                    graphics.setColor(9026249);
                                    graphics.drawString(items[idx].description, tradeDescX, 251, 0);
                                    if (tradeDescX + font.stringWidth(items[idx].description) < 0) {
                                        tradeDescX = 240;
                                    }
                                }
                                selectedRow = row;
                                // Gold and owned count are shown along the bottom of the screen.
                                renderer.drawText(getImage(53), "金钱", "合计价格金钱持有数", 10, 300, labelSize, 16, 36, 0, 0);
                                renderer.drawText(getImage(38), String.valueOf(Actor.player.gold), "0123456789/+-", 14 + (labelSize << 1), 297, digitCellWidth, 11, 36, 0,
                                        0);
                                renderer.drawText(getImage(53), "持有数", "合计价格金钱持有数", 102, 298, labelSize, 16, 36, 0, 0);
                                int ownedIndex;
                                // The owned count comes from the bag entry with the same id, or 0
                                // when none exists.
                                if ((ownedIndex = inventory.indexOf(items[idx].id)) != -1) {
                                    renderer.drawText(getImage(38), String.valueOf(inventory.items[ownedIndex].count), "0123456789/+-", 106 + labelSize * 3, 297, digitCellWidth, 11,
                                            36, 0, 0);
                                } else {
                                    renderer.drawText(getImage(38), String.valueOf(0), "0123456789/+-", 106 + labelSize * 3, 297, digitCellWidth, 11, 36, 0, 0);
                                }
                            }
                        }
                        // The box opens just below the selected row and shows the quantity and the
                        // total for the current page.
                        if (quantityBoxOpen) {
                            int panelY = 28 + 36 * selectedRow + 6;
                            drawColorPanel(graphics, 60, panelY, 100, 52, 5395018);
                            renderer.drawText(getImage(53), "合计", "合计价格金钱持有数", 62, panelY + 2, labelSize, 16, 0, 0, 0);
                            renderer.drawText(getImage(53), "价格", "合计价格金钱持有数", 62, panelY + 16 + 8, labelSize, 16, 0, 0, 0);
                            renderer.drawText(getImage(38), String.valueOf(quantity), "0123456789/+-", 130, panelY + 2, digitCellWidth, 11, 17, 0, 0);
                            // Buying totals cost times quantity, selling uses half the cost, and
                            // upgrading shows the next grade's single price.
                            int total = activeList.current().cost * quantity;
                            if (shopPage == 2) {
                                total = (activeList.current().cost >> 1) * quantity;
                            } else if (shopPage == 3) {
                                if (activeList.current().upgradeId != -1) {
                                    total = itemTemplates[activeList.current().upgradeId].cost;
                                } else {
                                    total = 0;
                                }
                            }
                            renderer.drawText(getImage(38), String.valueOf(total), "0123456789/+-", 130, panelY + 16 + 8, digitCellWidth, 11, 17, 0, 0);
                            renderer.drawFrame(0, getImage(0), 137, panelY + 2, 0, 0, 7, 4);
                            renderer.drawFrame(0, getImage(0), 137, panelY + 3 + 4, 1, 0, 7, 4);
                        }
                        drawIconOne(renderer);
                        drawIconFour(renderer);
                        // A scroll gauge is drawn only when the list is longer than the visible
                        // rows.
                        if (count > visible) {
                            drawGauge(graphics, 231, 28, 5, visible * 36 - 7, offset, visible, count);
                        }
                        break;
                    }
                    // With an empty list only the back key is read here, during painting, and it
                    // returns to page 0.
                    if (BaseScreen.isKeyPressed(64)) {
                        shopPage = 0;
                        activeList.selected = 0;
                        activeList.firstVisible = 0;
                    }
                    drawIconFour(renderer);
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Handles trade input; nothing happens while a message box is open, so its own keys reach it
     * first.
     */
    private void updateShopInput() {
        if (messageOpen) {
            return;
        }

        switch (shopPage) {
            case 0:
                if (BaseScreen.isKeyPressed(48)) {
                    // currentLevel picks the list: the shop's stock, the bag itself, or a copy of
                    // the bag for upgrading.
                    if (currentLevel == 0) {
                        shopPage = 1;
                        activeList = currentItem;
                    } else if (currentLevel == 1) {
                        shopPage = 2;
                        activeList = inventory;
                        activeList.setup(0, 6, 40);
                    } else {
                        shopPage = 3;
                        // Upgrading works on a copy, so the bag can be changed while the page is
                        // open.
                        activeList = inventory.duplicate();
                        activeList.setup(0, 6, 40);
                    }

                    // 120 resets the bag shopCursor whenever a list page is entered or its list is
                    // still scrolling.
                    tradeDescX = 120;
                    BaseScreen.clearKeys();
                    return;
                }

                // 4 and 8 move among the three options without wrapping.
                if (BaseScreen.isKeyPressed(4)) {
                    if (currentLevel > 0) {
                        --currentLevel;
                        return;
                    }
                } else if (BaseScreen.isKeyPressed(8)) {
                    if (currentLevel < 2) {
                        ++currentLevel;
                        return;
                    }
                } else if (BaseScreen.isKeyPressed(64)) {
                    BaseScreen.clearKeys();
                    // Back returns to the scene running only the trade screen's leave action.
                    this.setScreen(10, 2, null);
                    return;
                }
                break;

            case 1:
            case 2:
                if (!quantityBoxOpen) {
                    // navigate returns true when it used the key; the description then starts
                    // again.
                    if (activeList.navigate()) {
                        tradeDescX = 120;
                        return;
                    }

                    // Confirm opens the quantity box at 1 with the repeat counter cleared.
                    if (BaseScreen.isKeyPressed(48)) {
                        equipCursor = 0;
                        quantity = 1;
                        quantityBoxOpen = true;
                        BaseScreen.clearKeys();
                        return;
                    }

                    // Back returns to page 0 with the list reset to its top.
                    if (BaseScreen.isKeyPressed(64)) {
                        shopPage = 0;
                        activeList.selected = 0;
                        activeList.firstVisible = 0;
                        BaseScreen.clearKeys();
                        return;
                    }
                    break;
                } else if (BaseScreen.isKeyPressed(4)) {
                    if (currentLevel == 0) {
                        // Buying allows up to 99; selling allows up to the count of the selected
                        // stack.
                        if (quantity < 99) {
                            ++quantity;
                            return;
                        }
                    } else if (quantity < activeList.current().count) {
                        ++quantity;
                        return;
                    }
                } else if (BaseScreen.isKeyPressed(8)) {
                    if (quantity > 1) {
                        --quantity;
                        return;
                    }
                } else if (BaseScreen.isHeld(4)) {
                    // holding the key repeats after a short delay
                    ++equipCursor;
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
                    // 12 is the masks 4 and 8 together; letting go resets the repeat counter.
                    if (BaseScreen.isReleased(12)) {
                        equipCursor = 0;
                        return;
                    }

                    if (BaseScreen.isKeyPressed(48)) {
                        if (activeList == null || activeList.count == 0) {
                            return;
                        }

                        // Example: cost 40 and quantity 3 cost 120 to buy, or pay 60 when sold.
                        int cost = activeList.current().cost * quantity;
                        // selling pays half the price
                        int total = currentLevel == 0 ? cost : cost >> 1;

                        if (currentLevel == 0) {
                            // Buying is all or nothing: without enough gold nothing is added and
                            // the box stays open under the message.
                            if (Actor.player.gold >= total) {
                                quantityBoxOpen = false;
                                Actor.player.gold -= total;
                                for (int i = 0; i < quantity; ++i) {
                                    // Each unit is a separate copy added to the bag.
                                    inventory.add(activeList.current().copy());
                                }
                            } else {
                                this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                            }
                        } else {
                            quantityBoxOpen = false;
                            Actor.player.gold += total;

                            // Selling the whole stack of an equipped item empties its equipment
                            // slot and reapplies the level's stats.
                            if (activeList.current().isEquipped && activeList.current().count <= quantity) {
                                equipList.set(new Item(), equipList.indexOf(activeList.current().id));
                                Actor.player.applyLevel(Actor.player.level);
                            }

                            // activeList is set to the bag on every pass, so each removal targets
                            // the same stack's current entry.
                            for (int i = 0; i < quantity; ++i) {
                                inventory.remove(activeList.current());
                                activeList = inventory;
                            }
                        }

                        BaseScreen.clearKeys();
                        return;
                    }

                    if (!BaseScreen.isKeyPressed(64)) {
                        break;
                    }

                    quantityBoxOpen = false;
                    BaseScreen.clearKeys();
                    return;
                }
                break;

            case 3:
                // On the upgrade page navigation restarts the description; confirm upgrades and
                // rebuilds the list from a fresh copy of the bag.
                if (activeList.navigate()) {
                    tradeDescX = 120;
                } else if (BaseScreen.isKeyPressed(48)) {
                    upgradeItem(activeList.current());
                    activeList = inventory.duplicate();
                    activeList.setup(0, 6, 40);
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isKeyPressed(64)) {
                    BaseScreen.clearKeys();
                    shopPage = 0;
                }
        }
    }

    /**
     * Leave action of the trade screen: shows the HUD again, forgets the list, resets the quantity
     * and drops the trade images, keeping image 16 in the cache.
     */
    public static void resetShop() {
        hudVisible = true;
        selectionMade = false;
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
     * Enter action of the skill shop (36): page 0 with the first choice, the HUD hidden and its
     * images loaded.
     */
    private void setupMenu() {
        boxWidth = 0;
        boxX = 0;
        boxY = 0;
        hudVisible = false;
        selectionMade = true;
        boxHeight = 0;

        for (int i = 0; i < statValues.length; ++i) {
            statValues[i] = 0;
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
     * Leave action of the skill shop: forgets the list for sale, shows the HUD again and drops the
     * shop images.
     */
    private static void resetSkillList() {
        skillShopList = null;
        hudVisible = true;
        selectionMade = false;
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
     * Skill shop input. The same shopCursor fields serve the skills-for-sale list on row 1 and the
     * owned-skills list on row 2, and leaving a list resets them.
     */
    private void updateSkillScreen() {
        // Page 0 moves between two choices; pages 1 and 2 move through their lists with the
        // six-row window and act on confirm; back always returns one level.
        switch (boxHeight) {
            case 0:
                if (BaseScreen.isKeyPressed(4)) {
                    // statValues[0] holds the row 0 choice, limited to 0 or 1.
                    if (statValues[boxHeight] > 0) {
                        statValues[boxHeight]--;
                        return;
                    }
                } else if (BaseScreen.isKeyPressed(8)) {
                    if (statValues[boxHeight] < 1) {
                        statValues[boxHeight]++;
                        return;
                    }
                } else if (BaseScreen.isKeyPressed(48)) {
                    // Row 0 opens the buying page and row 1 the upgrading page.
                    switch (statValues[boxHeight]) {
                        case 0:
                            boxHeight = 1;
                            break;
                        case 1:
                            boxHeight = 2;
                            break;
                    }
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isKeyPressed(64)) {
                    // Back on page 0 returns to the scene through the shop's leave action.
                    this.setScreen(10, 2, null);
                    return;
                }
                break;
            case 1:
                // Any key on a list page restarts the description marquee at x 120, even when the
                // selection cannot move.
                if (BaseScreen.isKeyPressed(4)) {
                    if (boxX > 0) {
                        boxX--;
                        if (boxX < boxY) {
                            boxY--;
                        }
                    }
                    // 120 restarts the selected skill's scrolling description, because
                    // drawShopScreen uses boxWidth as that text's x.
                    boxWidth = 120;
                    return;
                } else if (BaseScreen.isKeyPressed(8)) {
                    if (boxX < skillShopList.length - 1) {
                        boxX++;
                        // boxY is the first of 6 visible rows and boxX the selection, kept
                        // within boxY..cameraY+5. Moving down from index 5 with boxY 0
                        // scrolls boxY to 1.
                        if (boxX > 6 - 1 + boxY) {
                            // Example: selecting index 6 while boxY is 0 moves boxY to 1.
                            boxY++;
                        }
                    }
                    boxWidth = 120;
                    return;
                } else if (BaseScreen.isKeyPressed(64)) {
                    boxHeight = 0;
                    boxWidth = 120;
                    boxX = 0;
                    boxY = 0;
                    BaseScreen.clearKeys();
                    return;
                } else if (BaseScreen.isKeyPressed(48)) {
                    // A skill can be bought once: an owned id gives a message, then gold and the
                    // level requirement are checked in that order.
                    Unit unit = skillShopList[boxX];
                    for (int i = 0; i < magicList.size; i++) {
                        if (((Unit) magicList.get(i)).id == unit.id) {
                            this.showMessage("\u6280\u80fd\u5df2\u5b58\u5728", true, false);
                            return;
                        }
                    }
                    if (Actor.player.gold < unit.price) {
                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                        return;
                    }
                    // The player's level must reach unit.needLevel. The draw code shows the price
                    // from image 39 in that case.
                    if (Actor.player.level < unit.needLevel) {
                        this.showMessage("\u7b49\u7ea7\u4e0d\u8db3", true, false);
                        return;
                    }
                    this.showMessage("\u8d2d\u4e70\u6210\u529f", true, false);
                    Actor.player.gold -= unit.price;
                    // The template from skillShopList itself is added to magicList.
                    magicList.add(unit);
                    BaseScreen.clearKeys();
                    return;
                }
                break;
            case 2:
                if (BaseScreen.isKeyPressed(4)) {
                    if (boxX > 0) {
                        boxX--;
                        if (boxX < boxY) {
                            boxY--;
                        }
                    }
                    boxWidth = 120;
                    return;
                }
                if (BaseScreen.isKeyPressed(8)) {
                    if (boxX < magicList.size - 1) {
                        boxX++;
                        if (boxX > 6 - 1 + boxY) {
                            boxY++;
                        }
                    }
                    boxWidth = 120;
                    return;
                }
                if (BaseScreen.isKeyPressed(64)) {
                    boxHeight = 0;
                    boxWidth = 120;
                    boxX = 0;
                    boxY = 0;
                    BaseScreen.clearKeys();
                    return;
                }
                if (BaseScreen.isKeyPressed(48)) {
                    Unit unit = (Unit) magicList.get(boxX);
                    // Upgrading costs getStageValue and stops at stage 4; gold is checked before
                    // the stage.
                    if (Actor.player.gold < unit.getStageValue()) {
                        this.showMessage("\u91d1\u94b1\u4e0d\u8db3", true, false);
                        return;
                    }
                    if (unit.stage >= 4) {
                        this.showMessage("\u5df2\u7ecf\u4e3a\u6700\u5927\u7b49\u7ea7", true, false);
                        return;
                    }
                    this.showMessage("\u5347\u7ea7\u6210\u529f", true, false);
                    Actor.player.gold -= unit.getStageValue();
                    // The message is shown before gold is taken and the stage advances, but all
                    // happen in this same tick.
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

        switch (boxHeight) {
            case 0: {
                // Two choice boxes six glyphs wide, centred on x 120 with the value measure packs
                // in its high 16 bits.
                int panelW = itemWidth * 6, panelH = lineHeight + 4;
                int positionX = 120 - (short) (SpriteRenderer.measure(17, 0, panelW, lineHeight + 4) >> 16);
                drawPanel(graphics, positionX, 54, panelW, panelH);
                drawPanel(graphics, positionX, 99, panelW, panelH);
                if (statValues[boxHeight] == 0) drawFrame(graphics, positionX, 54, panelW, panelH);
                else drawFrame(graphics, positionX, 99, panelW, panelH);
                graphics.setColor(10143435);
                graphics.drawString("\u8d2d\u4e70\u6280\u80fd", 120, 56, 17);
                graphics.drawString("\u5347\u7ea7\u6280\u80fd", 120, 101, 17);
                break;
            }

            case 1: {
                int total = skillShopList.length;
                // Six rows 36 pixels apart from y 28, starting at boxY.
                for (int row = 0; row < 6; row++) {
                    int idx = boxY + row;
                    if (idx >= total) break;
                    Unit unit = skillShopList[idx];
                    int y = 28 + row * 36;
                    // With lineHeight 14, text sits (36 - 14 + 3) / 4 = 6 pixels into the row.
                    int ty = y + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, y, 224, 29);
                    unit.draw(renderer, 6, y);
                    graphics.setColor(10143435);
                    graphics.drawString(unit.name, 50, ty, 20);
                    boolean owned = false;
                    // Owned skills show a dash, skills above the player's level show their price
                    // with image 39, and the rest with image 38.
                    for (int i = 0; i < magicList.size; i++) if (((Unit) magicList.get(i)).id == unit.id) { owned = true; break; }
                    if (owned) {
                        renderer.drawText(getImage(39), "--", "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 1, 0);
                    } else if (Actor.player.level < unit.needLevel) {
                        renderer.drawText(getImage(39), String.valueOf(unit.price), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    } else {
                        renderer.drawText(getImage(38), String.valueOf(unit.price), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    }
                    if (boxX == idx) {
                        // scroll the description of the selected skill
                        boxWidth -= 3;
                        // The selected skill's description scrolls left and restarts at the right
                        // edge once fully past x 0.
                        if (boxWidth + font.stringWidth(unit.description) < 0) boxWidth = 240;
                        graphics.setColor(0x000000);
                        drawColorPanel(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(9026249);
                        graphics.drawString(unit.description, boxWidth, 251, 0);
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
                // 209 is six rows of 36 pixels less 7.
                if (total > 6) drawGauge(graphics, 231, 28, 5, 209, boxY, 6, total);
                drawIconOne(renderer); drawIconFour(renderer);
                return;
            }

            case 2: {
                int total = magicList.size;
                for (int row = 0; row < 6; row++) {
                    int idx = boxY + row;
                    if (idx >= total) break;
                    Unit unit = (Unit) magicList.get(idx);
                    int y = 28 + row * 36;
                    int ty = y + (36 - lineHeight + 3) / 4;
                    drawPanel(graphics, 6, y, 224, 29);
                    unit.draw(renderer, 6, y);
                    graphics.setColor(10143435);
                    graphics.drawString(unit.name, 50, ty, 20);
                    // Stage 4 is the top grade and shows a dash instead of an upgrade price.
                    if (unit.stage == 4) {
                        renderer.drawText(getImage(39), "--", "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 1, 0);
                    } else {
                        renderer.drawText(getImage(38), String.valueOf(unit.getStageValue()), "0123456789/+-", 220, ty + 5, digitCellWidth, 11, 24, 0, 0);
                    }
                    if (boxX == idx) {
                        boxWidth -= 3;
                        if (boxWidth + font.stringWidth(unit.description) < 0) boxWidth = 240;
                        graphics.setColor(0x000000);
                        drawColorPanel(graphics, 2, 248, 236, 52, 0);
                        graphics.setColor(9026249);
                        graphics.drawString(unit.description, boxWidth, 251, 0);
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
                if (total > 6) drawGauge(graphics, 231, 28, 5, 209, boxY, 6, total);
                break;
            }

            default:
                return;
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    /**
     * Opens a message box. confirm makes it block input and be drawn instead of the screen; chat
     * makes it close by itself on the 11th tick. On the game screen it sits at y 106, elsewhere it
     * is centred: (320 - 18) >> 1 = 151 with lineHeight 14.
     */
    public final void showMessage(String text, boolean confirm, boolean chat) {
        this.confirming = confirm;
        this.messageOpen = true;
        this.messageText = text;
        this.messageTimer = 0;
        this.messageTimed = chat;
        this.messageX = (240 - (font.stringWidth(this.messageText) + 4)) >> 1;
        if (this.screenId == 10) {
            this.messageY = 106;
        } else {
            this.messageY = (320 - (lineHeight + 4)) >> 1;
        }
    }

    private void clearMessage() {
        this.messageText = null;
    }

    private void hideMessage() {
        // messageOpen and messageText are set together in showMessage and cleared together here. drawMessage
        // relies on messageOpen to avoid measuring a null string.
        this.messageOpen = false;
        this.clearMessage();
    }

    /**
     * Called once per tick; a timed message closes on its 11th tick.
     */
    private void tickMessage() {
        if (this.messageTimed) {
            ++this.messageTimer;
            if (this.messageTimer > 10) {
                this.hideMessage();
            }
        }
    }

    /**
     * Only a confirming message that is not timed closes on key 112; keys are then cleared so the
     * screen does not act on the press.
     */
    private void dismissMessage() {
        if (this.confirming && !this.messageTimed && BaseScreen.isKeyPressed(112)) {
            this.hideMessage();
            BaseScreen.clearKeys();
        }
    }

    /**
     * Draws a dark box with a white outline sized to the text plus 2 pixels per side, adding
     * buttons when the message needs a confirm.
     */
    private void drawMessage(SpriteRenderer renderer, Graphics graphics) {
        if (!this.messageOpen) return;
        int width = font.stringWidth(this.messageText) + 4;
        int height = lineHeight + 4;
        graphics.setColor(1118992);
        graphics.fillRect(this.messageX, this.messageY, width, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(this.messageX, this.messageY, width, height);
        graphics.setColor(0xffffff);
        graphics.drawString(this.messageText, this.messageX + 2, this.messageY + 2, 0);
        if (this.confirming) {
            drawIconOne(renderer);
            drawIconTwo(renderer);
        }
    }

    /**
     * Enter action of the in-game menu: marks it open with the first row highlighted.
     */
    private static void resetMenuState() {
        pauseMenuOpen = true;
        pauseCursor = 0;
    }

    /**
     * Loads the menu's images and opens the in-game menu with only its enter action, so the scene
     * stays loaded underneath.
     */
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
        // menuKeyCodes is passed here as a list of image ids.
        loadImages(this.menuKeyCodes);
        this.setScreen(20, 4, null);
    }

    /**
     * Drops the menu images and returns to the scene with flags 0: no bar, no leave action and no
     * enter action, so resetState does not rebuild the scene.
     */
    private void leaveMenu() {
        pauseMenuOpen = false;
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
        // The scene is painted first and stays frozen, because processKeys does not advance it on
        // screen 20.
        this.paintScene(renderer, graphics);
        graphics.setColor(13027014);
        graphics.fillRect(menuBoxX, menuBoxY, menuBoxWidth, menuBoxHeight);
        graphics.setColor(0);
        graphics.fillRect(menuBoxX + 1, menuBoxY + 1, menuBoxWidth - 2, menuBoxHeight - 2);
        for (int i = 0; i < mainMenuLabels.length; i++) {
            if (i == pauseCursor) {
                graphics.setColor(14335377);
            } else {
                graphics.setColor(9026249);
            }
            graphics.drawString(mainMenuLabels[i], menuTextX, menuTextY + i * menuRowHeight, 0);
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
        // While the prompt is set it covers the menu with its question and soft-key labels.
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
        // Up and down are ignored while the prompt is open.
        if (BaseScreen.isKeyPressed(4) && !animsLoaded) {
            if (pauseCursor > 0) pauseCursor--;
        } else if (BaseScreen.isKeyPressed(8) && !animsLoaded) {
            if (pauseCursor + 1 < mainMenuLabels.length) pauseCursor++;
        } else if (BaseScreen.isKeyPressed(48)) {
            // Both setScreen calls run in this tick before checkLoadDone, so only the main menu is
            // reached; releaseResources drops the scene because screen 10's leave action does not
            // run on this path.
            if (animsLoaded) { this.leaveMenu(); releaseResources(); this.setScreen(4, 15, null); animsLoaded = false; return; }
            else if (pauseCursor == 0) { this.openRoleTab(); }
            else if (pauseCursor == 1) { this.leaveMenu(); }
            else if (pauseCursor == 2) { this.setScreen(7, 4, new Integer[]{new Integer(20)}); }
            else if (pauseCursor == 3) { this.setScreen(12, 4, null); }
            else if (pauseCursor == 4) { animsLoaded = true; }
        } else if (BaseScreen.isKeyPressed(64)) {
            // Back closes the prompt if it is open, otherwise it resumes the game.
            if (animsLoaded) { animsLoaded = false; }
            else this.leaveMenu();
        }
    }

    /**
     * Stops the sound and clears keys; the game screen stops updating through the paused checks.
     */
    private void pauseGame() {
        this.paused = true;
        stopCurrentSound();
        BaseScreen.clearKeys();
    }

    private void resumeGame() {
        // Clearing paused lets updateScreen and processKeys reach the screens again.
        this.paused = false;
        // Sound resumes with the stored trackIndex and trackLoops that pauseGame stopped.
        playSound(trackIndex, trackLoops);
        BaseScreen.clearKeys();
    }

    /**
     * The same text is drawn twice, black one pixel down and right as a shadow, then white.
     */
    private void drawPaused(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.drawString("\u6682\u505c\u4e2d", 240 / 2 + 1, 320 / 2 + 1, 17);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505c\u4e2d", 240 / 2, 320 / 2, 17);
        drawIconTwo(renderer);
    }

    private void updatePaused() {
        // Only the back key resumes.
        if (BaseScreen.isKeyPressed(64)) this.resumeGame();
    }

    /**
     * Reads six booleans from the record store named Xy3sms and keeps only the second, in
     * shopConfirm; any failure leaves that field as it was.
     */
    private static void verifyLicense() {
        RecordStoreReader store = null;
        try {
            store = new RecordStoreReader("Xy3sms");
            store.readBoolean();
            shopConfirm = store.readBoolean();
            store.readBoolean();
            store.readBoolean();
            store.readBoolean();
            store.readBoolean();
        } catch (Exception e) {
        } finally {
            // If opening the store fails, store is still null. The NullPointerException from close
            // is caught, and shopConfirm keeps its previous value.
            try { store.close(); } catch (Exception e2) {}
        }
    }

    /**
     * Enter action of the role tab, which is always tab 0.
     */
    private static void enterRoleTab() {
        shopCursor = 0;
    }

    private void openRoleTab() { this.setScreen(21, 4, null); }

    private void openMenuScreen() { this.setScreen(20, 2, null); }

    /**
     * Opens the screen of role menu tab index: role, equipment, skills, items or quick slots. Each
     * is entered with flags 4, so only its enter action runs and no leave action drops the
     * previous tab's state.
     */
    private void openShortcut(int index) {
        switch (index) {
            case 0:
                openRoleTab();
                return;
            case 1:
                openEquipTab();
                return;
            case 2:
                openMagicMenu();
                return;
            case 3:
                openItemMenu();
                return;
            case 4:
                openSlotMenu();
                break;
            default:
                break;
        }
    }


    /**
     * Shows the player's stats. Names come from the label strip (image 52) and values from the
     * digit strip (image 38); the left column's values start at leftValueX and the right column's
     * at rightValueX.
     */
    private void paintStatus(SpriteRenderer spriteRenderer, Graphics graphics2d) {
        fillScreen(graphics2d, 0);
        drawHeader(spriteRenderer, graphics2d);
        spriteRenderer.drawImage(getImage(43), 14, 30, 0, 0);
        drawPanel(graphics2d, 80, 30, 140, 18);
        spriteRenderer.drawText(getImage(52), "等级", "力防灵体躲闪暴击护武经验气血等级金", 82, 32, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), "" + Actor.player.level, "0123456789/+-", 166, 33, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 58, 140, 18);
        spriteRenderer.drawText(getImage(52), "血", "力防灵体躲闪暴击护武经验气血等级金", 82, 60, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.hp + "/" + Actor.player.maxHp, "0123456789/+-", 166, 61, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 86, 140, 18);
        spriteRenderer.drawText(getImage(52), "气", "力防灵体躲闪暴击护武经验气血等级金", 82, 88, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.mp + "/" + Actor.player.maxMp, "0123456789/+-", 166, 89, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 80, 114, 140, 18);
        spriteRenderer.drawText(getImage(52), "经验", "力防灵体躲闪暴击护武经验气血等级金", 82, 116, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), "" + Actor.player.exp + "/" + Actor.player.maxExp, "0123456789/+-", 166, 117, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 160, 90, 18);
        spriteRenderer.drawText(getImage(52), "体", "力防灵体躲闪暴击护武经验气血等级金", 18, 162, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.constitution + "", "0123456789/+-", leftValueX, 163, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 188, 90, 18);
        spriteRenderer.drawText(getImage(52), "灵", "力防灵体躲闪暴击护武经验气血等级金", 18, 190, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.spirit + "", "0123456789/+-", leftValueX, 191, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 216, 90, 18);
        spriteRenderer.drawText(getImage(52), "防", "力防灵体躲闪暴击护武经验气血等级金", 18, 218, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.defense + "", "0123456789/+-", leftValueX, 219, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 14, 244, 90, 18);
        spriteRenderer.drawText(getImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 18, 246, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.strength + "", "0123456789/+-", leftValueX, 247, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 160, 90, 18);
        spriteRenderer.drawText(getImage(52), "武", "力防灵体躲闪暴击护武经验气血等级金", 120, 162, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.martial + "", "0123456789/+-", rightValueX, 163, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 188, 90, 18);
        spriteRenderer.drawText(getImage(52), "护", "力防灵体躲闪暴击护武经验气血等级金", 120, 190, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.guard + "", "0123456789/+-", rightValueX, 191, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 216, 90, 18);
        spriteRenderer.drawText(getImage(52), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 120, 218, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.critical + "", "0123456789/+-", rightValueX, 219, digitCellWidth, 11, 17, 0, 0);

        drawPanel(graphics2d, 118, 244, 90, 18);
        spriteRenderer.drawText(getImage(52), "金", "力防灵体躲闪暴击护武经验气血等级金", 120, 246, colWidth, 16, 0, 2, 0);
        spriteRenderer.drawText(getImage(38), Actor.player.gold + "", "0123456789/+-", rightValueX, 247, digitCellWidth, 11, 17, 0, 0);
        drawIconFour(spriteRenderer);
    }

    private void handleNavigation() {
        // Tabs do not wrap: key 1 stops at the first tab and key 2 at the last entries entry.
        // Each change runs that tab's menu action.
        if (BaseScreen.isKeyPressed(1)) {
            if (shopCursor > 0) {
                shopCursor--;
                openShortcut(shopCursor);
                return;
            }
            return;
        }
        if (BaseScreen.isKeyPressed(2)) {
            if (shopCursor + 1 < entries.length) {
                shopCursor++;
                openShortcut(shopCursor);
                return;
            }
            return;
        }
        // Back returns to the in-game menu using only the tab's leave step.
        if (BaseScreen.isKeyPressed(64)) {
            openMenuScreen();
        }
    }

    /**
     * Enter action of the equipment tab: sets up the five-slot list.
     */
    private static void openEquipList() {
        equipList.setup(0, 5, 36);
    }

    private void openEquipTab() {
        setScreen(22, 4, null);
    }

    private void openWeaponList() {
        setScreen(23, 4, null);
    }

    private void openClothesList() {
        setScreen(24, 4, null);
    }

    /**
     * Back to the in-game menu with flags 0, so neither the tab's leave action nor the menu's
     * enter action runs.
     */
    private void closeMenu() {
        setScreen(20, 0, null);
    }

    /**
     * Lists the five slots. Frame index of image 8 is the slot number, drawing each slot's symbol;
     * the selection frame shows only while the list has focus.
     */
    private void paintEquipList(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(renderer, graphics);
        Item[] items = equipList.items;
        int top = equipList.firstVisible;
        int count = equipList.count;
        int selected = equipList.selected;
        int rows = equipList.visibleRows;
        for (int row = 0; row < rows && top + row < count; ++row) {
            int index = top + row;
            int y = 30 + row * 40;
            int textY = y + (29 - lineHeight + 3) / 4;
            drawPanel(graphics, 15, y, 200, 29);
            renderer.drawFrame(index, getImage(8), 15, y, 0, 0, 39, 29);
            if (selected == index && equipList.focused) {
                graphics.setColor(9519827);
                graphics.drawRect(12, y - 3, 44, 34);
                graphics.setColor(15529460);
                graphics.drawRect(13, y - 2, 42, 32);
                graphics.setColor(5253798);
                graphics.drawRect(14, y - 1, 40, 30);
            }
            // Empty slots hold an Item with id -1 and show a placeholder label instead of a name.
            if (items[index].id > -1) {
                graphics.setColor(10143435);
                graphics.drawString(items[index].name, 66, textY + 1, 0);
                continue;
            }
            graphics.setColor(10143435);
            graphics.drawString("无", 66, textY + 1, 0);
        }
        // The gauge appears only when more slots exist than rows shown.
        if (count > rows) {
            drawGauge(graphics, 231, 30, 5, rows * 40 - 11, top, rows, count);
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    /**
     * Two levels. With focus, keys move among the five slots and confirm opens that slot's
     * category list. Without focus, 1 and 2 switch tabs, confirm focuses the list and back closes
     * the menu.
     */
    private void handleEquipInput() {
        if (equipList.focused) {
            if (equipList.navigate()) {
                return;
            }
            if (BaseScreen.isKeyPressed(48)) {
                // Slots 0 to 4 open the lists for item types 1 to 5.
                switch (equipList.selected) {
                    case 0: {
                        openWeaponList();
                        break;
                    }
                    case 1: {
                        openClothesList();
                        break;
                    }
                    case 2: {
                        openHatList();
                        break;
                    }
                    case 3: {
                        openShoesList();
                        break;
                    }
                    case 4: {
                        openAccessoryList();
                        break;
                    }
                    default:
                        break;
                }
                BaseScreen.clearKeys();
                return;
            }
            if (BaseScreen.isKeyPressed(64)) {
                // Back inside the list only drops focus and returns the selection to the first
                // slot.
                equipList.focused = false;
                equipList.selected = 0;
                return;
            }
        } else {
            if (BaseScreen.isKeyPressed(1)) {
                if (shopCursor > 0) {
                    shopCursor--;
                    openShortcut(shopCursor);
                    return;
                }
                return;
            }
            if (BaseScreen.isKeyPressed(2)) {
                if (shopCursor + 1 < entries.length) {
                    shopCursor++;
                    openShortcut(shopCursor);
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

    /**
     * Puts item into slot, marks it equipped and recomputes the player's stats. Returns false only
     * when the slot is occupied and the item's id is already in some slot, showing a message.
     */
    private static boolean equipItem(Item item, int slot) {
        Item previous = equipList.items[slot];
        // The duplicate-id check runs only when the slot is occupied. The old item is then
        // unequipped, and its strength and defense are subtracted from the player's.
        if (previous.id > -1) {
            if (equipList.indexOf(item.id) > -1) {
                GameScene.getInstance().showMessage("已经装备", true, false);
                return false;
            }
            previous.isEquipped = false;
            Actor.player.strength -= previous.strength;
            Actor.player.defense -= previous.defense;
        }
        item.isEquipped = true;
        // The new item replaces the slot's entry; the level stats, base stats and derived stats
        // are then recomputed in that order.
        equipList.set(item, slot);
        Actor.player.applyLevel(Actor.player.level);
        Actor.player.updateStats();
        Actor.player.updateDerived();
        return true;
    }

    /**
     * Equips or uses item. Equippable items go into equipList.selected, which still holds the slot
     * chosen on the equipment tab because returning there with flags 0 skips openEquipList's
     * setup.
     */
    public static boolean useItem(Item item) {
        if (item.isUsable()) {
            return GameScene.equipItem(item, equipList.selected);
        }
        // Type 0 items are consumed: they heal HP by hpRestored and qi by qiRestored, add lasting
        // bonuses and leave the inventory. Any other non-equippable type changes nothing but still
        // returns true, so the caller drops it from the list shown.
        if (item.type == 0) {
            Actor.player.restoreHp(item.hpRestored);
            Actor.player.restoreQi(item.qiRestored);
            Actor.player.bonusStrength += item.strength;
            Actor.player.bonusSpeed += item.speedBonus;
            Actor.player.levelBonus += item.levelBonus;
            // The level is reapplied with the accumulated level bonus added on top.
            Actor.player.applyLevel(Actor.player.level + Actor.player.levelBonus);

            inventory.remove(item);
        }
        return true;
    }

    /**
     * Casts unit for the player: pays qi, heals, restores qi, triggers the first matching skill
     * slot and spawns the summons. A failed check returns false before anything changes.
     */
    public static boolean learnSkill(Unit unit) {
        // The checks run in this order: level against unit.needLevel, then qi against
        // unit.qiCost, then demoMode, which fails without a message. Qi is deducted only after all
        // three pass.
        if (Actor.player.level < unit.needLevel) {
            GameScene.getInstance().showMessage("等级不足", false, true);
            return false;
        }
        if (Actor.player.mp < unit.qiCost) {
            GameScene.getInstance().showMessage("气力不足", false, true);
            return false;
        }
        if (demoMode) {
            return false;
        }
        Actor.player.mp -= unit.qiCost;
        // Heals a percentage of max HP using integer division, so healPercent 20 with maxHp 350 restores
        // 70, and with maxHp 4 it restores nothing.
        Actor.player.restoreHp(unit.healPercent * Actor.player.maxHp / 100);
        Actor.player.restoreQi(unit.qiRestored);
        // the skill slot table holds six values per entry
        int n = Actor.player.skillSlots.length / 6;
        for (int i = 0; i < n; ++i) {
            // An entry matches when its field 3 is this skill's id and its field 4 is 1; only the
            // first match is triggered.
            if (Actor.player.skillSlots[i * 6 + 3] != unit.id || Actor.player.skillSlots[i * 6 + 4] != 1) continue;
            Actor.player.triggerSkill(i);
            break;
        }
        // Spawns summonCount actors that take the player as owner and copy its faction. A
        // summonCount of zero or less spawns none.
        for (int j = 0; j < unit.summonCount; ++j) {
            // spawnActor loads the summon's animation and queues the actor for the next
            // updateObjects.
            Actor actor = GameScene.spawnActor(unit.summonAnim, unit.summonDamage);
            actor.owner = Actor.player;
            actor.faction = actor.owner.faction;
            actor.activate();
        }
        return true;
    }

    /**
     * Replaces item with its next grade: pays the upgraded template's cost, moves the equipped
     * mark and slot across, and swaps the bag entries.
     */
    private static boolean upgradeItem(Item item) {
        if (item.upgradeId == -1) {
            GameScene.getInstance().showMessage("无法升级", true, false);
            return false;
        }
        Item upgraded = itemTemplates[item.upgradeId].copy();
        if (Actor.player.gold < upgraded.cost) {
            GameScene.getInstance().showMessage("金钱不足", true, false);
            return false;
        }
        Actor.player.gold -= upgraded.cost;
        if (item.isEquipped) {
            // The slot is found by the old id while that item is still in it.
            equipList.set(upgraded, equipList.indexOf(item.id));
            item.isEquipped = false;
            upgraded.isEquipped = true;
            Actor.player.applyLevel(Actor.player.level);
        }
        // The old entry leaves the bag and the upgraded copy joins it at the end.
        inventory.remove(item);
        inventory.add(upgraded);
        GameScene.getInstance().showMessage("升级成功", true, false);
        return true;
    }

    /**
     * Enter action of the weapons list: type 1 items, six rows, marquee starting at the right
     * edge, and the caption strip 53 loaded for the held-count label.
     */
    private static void enterWeaponList() {
        activeList = inventory.filterByType(1);
        activeList.setup(0, 6, 36);
        descScrollX = 240;
        GameScene.getImage(53);
    }

    /**
     * Enter action of the clothes list: type 2 items and five rows.
     */
    private static void enterClothesList() {
        activeList = inventory.filterByType(2);
        activeList.setup(0, 5, 36);
        descScrollX = 240;
    }

    private void closeActiveList() {
        // Once this is null, any paint or input path that reads activeList must wait until
        // enterWeaponList or enterClothesList sets it again.
        activeList = null;
        // Back to the equipment tab with flags 0, so its list keeps its selection and focus.
        setScreen(22, 0, null);
    }

    /**
     * Lists weapons with their icons. The selected row also gets a frame, a detail panel with
     * strength, spirit, the speed value under its third label and the held count, and the
     * scrolling description at y 280.
     */
    private void paintWeaponList(SpriteRenderer renderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(renderer, graphics);
        Item[] items = activeList.items;
        int top = activeList.firstVisible;
        int count = activeList.count;
        int selected = activeList.selected;
        int rows = activeList.visibleRows;
        // Rows are 40 pixels apart from y 30.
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
            drawPanel(graphics, 63, 30, 165, 136);
            if (items[index].isEquipped) {
                graphics.setColor(6684672);
            } else {
                graphics.setColor(10143435);
            }
            graphics.drawString(items[index].name, 66, 32, 20);
            // 255 / 17 is the same 15-pixel cell width as colWidth.
            renderer.drawText(getImage(52), "力", "力防灵体躲闪暴击护武经验气血等级金", 72, 54, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].strength + "", "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
            renderer.drawText(getImage(52), "灵", "力防灵体躲闪暴击护武经验气血等级金", 72, 78, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].spirit + "", "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
            renderer.drawText(getImage(52), "暴击", "力防灵体躲闪暴击护武经验气血等级金", 72, 103, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].speed + "", "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
            renderer.drawText(getImage(53), "持有", "合计价格金钱持有数", 72, 128, 255 / "力防灵体躲闪暴击护武经验气血等级金".length(), 16, 0, 0, 0);
            renderer.drawText(getImage(38), items[index].count + "", "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
            // scroll the description line leftwards
            descScrollX -= 3;
            graphics.setColor(0);
            GameScene.drawColorPanel(graphics, 2, 278, 236, lineHeight + 4, 0);
            // Stats are described with the group's first template, id rounded down to a multiple
            // of 4.
            int baseId = items[index].id - items[index].id % 4;
            Item base = itemTemplates[baseId];
            StringBuffer stringBuffer = new StringBuffer();
            if (items[index].constitution > 0) {
                stringBuffer.append("体+" + items[index].constitution + ",");
            }
            if (items[index].spirit > 0) {
                stringBuffer.append("灵+" + items[index].spirit + ",");
            }
            if (items[index].strength > 0) {
                stringBuffer.append("力+" + items[index].strength + ",");
            }
            if (items[index].defense > 0) {
                stringBuffer.append("防+" + items[index].defense + ",");
            }
            stringBuffer.append(base.description);
            graphics.setColor(9026249);
            graphics.drawString(stringBuffer.toString(), descScrollX, 280, 0);
            // The description restarts at the right edge once it has fully passed x 0.
            if (descScrollX + font.stringWidth(stringBuffer.toString()) >= 0) continue;
            descScrollX = 240;
        }

        // The gauge appears only when the list is longer than the rows shown.
        if (count > rows) {
            drawGauge(graphics, 231, 30, 5, rows * 40 - 11, top, rows, count);
        }
        drawIconOne(renderer);
        drawIconFour(renderer);
    }

    private void handleWeaponListInput() {
        // Navigation restarts the marquee. Back returns to the equipment tab. Confirm uses the
        // selected weapon and, if useItem succeeds, removes it from this list and returns.
        if (activeList.navigate()) {
            descScrollX = 240;
            return;
        }
        if (BaseScreen.isKeyPressed(64)) {
            closeActiveList();
        } else {
            if (!BaseScreen.isKeyPressed(48)) {
                return;
            }
            if (activeList.count > 0 && useItem(activeList.current())) {
                activeList.remove(activeList.current());
                closeActiveList();
            }
        }
        BaseScreen.clearKeys();
    }

    private void returnToEquipTab() {
        setScreen(22, 0, null);
    }

  /**
   * Key masks these list screens treat as back and confirm.
   */
  private static final int KEY_BACK    = 64;
  private static final int KEY_CONFIRM = 48;
  /**
   * First row y and row spacing of the equipment category lists.
   */
  private static final int LIST_FIRST_ROW_Y = 30;
  private static final int LIST_ROW_HEIGHT = 40;

  /**
   * Lists clothes with their icons; the detail panel shows defense, constitution, spirit and held
   * count, and the description scrolls along the bottom.
   */
  private void paintClothesList(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    // The loop ends early at the end of the list.
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = LIST_FIRST_ROW_Y + i * LIST_ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        // The detail panel only appears for the selected row.
        drawPanel(g, 63, 30, 165, 136);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        // 255 over the 17 label glyphs gives 15-pixel cells, the same as colWidth.
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].defense), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].constitution), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].spirit), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        descScrollX -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        // The group's first template supplies the description text.
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        // Only positive bonuses are listed, always in the order constitution, spirit, strength,
        // defense, each ending in a comma before the template description. Zero or negative values
        // are left out.
        if (items[idx].constitution > 0) desc.append("体+" + items[idx].constitution + ",");
        if (items[idx].spirit > 0) desc.append("灵+" + items[idx].spirit + ",");
        if (items[idx].strength > 0) desc.append("力+" + items[idx].strength + ",");
        if (items[idx].defense > 0) desc.append("防+" + items[idx].defense + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), descScrollX, 280, 0);
        if (descScrollX + font.stringWidth(desc.toString()) < 0) {
          descScrollX = 240;
        }
      }
    }
    // The gauge appears only when the list is longer than the rows shown.
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * LIST_ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  /**
   * Navigation restarts the marquee. Back returns to the equipment tab; confirm uses the selected
   * piece and, on success, returns and removes it from this list.
   */
  private void handleClothesListInput() {
    if (activeList.navigate()) {
      descScrollX = 240;
      return;
    }
    if (isKeyPressed(KEY_BACK)) {
      returnToEquipTab();
    } else {
      if (!isKeyPressed(KEY_CONFIRM)) {
        return;
      }
      // The screen change is only requested here and applies on the next checkLoadDone, so the
      // removal still acts on this list.
      if (activeList.count > 0 && useItem(activeList.current())) {
        returnToEquipTab();
        activeList.remove(activeList.current());
      }
    }
    clearKeys();
  }

  /**
   * Enter action of the hats list: type 3 items, five rows, marquee from the right edge.
   */
  private static void enterHatList() {
    activeList = inventory.filterByType(3);
    activeList.setup(0, 5, 36);
    descScrollX = 240;
  }

  /**
   * Hats open with only their enter action, from the equipment tab.
   */
  private void openHatList() {
    setScreen(25, 4, null);
  }

  /**
   * Back to the equipment tab with flags 0.
   */
  private void returnFromHatList() {
    setScreen(22, 0, null);
  }

  /**
   * Same layout and scrolling as paintClothesList, for the list set by enterShoesList.
   */
  private void paintHatList(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = LIST_FIRST_ROW_Y + i * LIST_ROW_HEIGHT;
      // Each row draws the item's icon; text and the detail panel are drawn only for the selected
      // row.
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        // The detail panel is 136 pixels high, with four label and value pairs 24 to 25 pixels
        // apart.
        drawPanel(g, 63, 30, 165, 136);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].defense), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].constitution), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].spirit), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        descScrollX -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].constitution > 0) desc.append("体+" + items[idx].constitution + ",");
        if (items[idx].spirit > 0) desc.append("灵+" + items[idx].spirit + ",");
        if (items[idx].strength > 0) desc.append("力+" + items[idx].strength + ",");
        if (items[idx].defense > 0) desc.append("防+" + items[idx].defense + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), descScrollX, 280, 0);
        if (descScrollX + font.stringWidth(desc.toString()) < 0) {
          descScrollX = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * LIST_ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  /**
   * Same rules as handleClothesListInput.
   */
  private void handleHatListInput() {
    if (activeList.navigate()) {
      descScrollX = 240;
      return;
    }
    if (isKeyPressed(KEY_BACK)) {
      returnFromHatList();
    } else {
      if (!isKeyPressed(KEY_CONFIRM)) {
        return;
      }
      if (activeList.count > 0 && useItem(activeList.current())) {
        returnFromHatList();
        activeList.remove(activeList.current());
      }
    }
    clearKeys();
  }

  private static void enterShoesList() {
    // Same as enterHatList, with category 4.
    activeList = inventory.filterByType(4);
    activeList.setup(0, 5, 36);
    descScrollX = 240;
  }

  /**
   * Shoes open with only their enter action, from the equipment tab.
   */
  private void openShoesList() {
    setScreen(26, 4, null);
  }

  /**
   * Back to the equipment tab with flags 0.
   */
  private void returnFromShoesList() {
    setScreen(22, 0, null);
  }

  /**
   * Same layout and scrolling as paintClothesList, for the list set by enterAccessoryList.
   */
  private void paintShoesList(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = LIST_FIRST_ROW_Y + i * LIST_ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        drawPanel(g, 63, 30, 165, 136);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].defense), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].constitution), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].spirit), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        descScrollX -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].constitution > 0) desc.append("体+" + items[idx].constitution + ",");
        if (items[idx].spirit > 0) desc.append("灵+" + items[idx].spirit + ",");
        if (items[idx].strength > 0) desc.append("力+" + items[idx].strength + ",");
        if (items[idx].defense > 0) desc.append("防+" + items[idx].defense + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), descScrollX, 280, 0);
        if (descScrollX + font.stringWidth(desc.toString()) < 0) {
          descScrollX = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * LIST_ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }

  /**
   * Shoes list input with the same flow as the clothes list: navigate, back, or use and remove.
   */
  private void handleShoesListInput() {
    if (activeList.navigate()) {
      descScrollX = 240;
      return;
    }
    if (isKeyPressed(KEY_BACK)) {
      returnFromShoesList();
    } else {
      if (!isKeyPressed(KEY_CONFIRM)) {
        return;
      }
      if (activeList.count > 0 && useItem(activeList.current())) {
        returnFromShoesList();
        activeList.remove(activeList.current());
      }
    }
    clearKeys();
  }

  private static void enterAccessoryList() {
    // Same as enterHatList, with category 5.
    activeList = inventory.filterByType(5);
    // Five rows are shown, as on the clothes, hats and shoes lists.
    activeList.setup(0, 5, 36);
    descScrollX = 240;
  }

  /**
   * Accessories open with only their enter action, from the equipment tab.
   */
  private void openAccessoryList() {
    setScreen(27, 4, null);
  }

  /**
   * Back to the equipment tab with flags 0.
   */
  private void returnFromAccessoryList() {
    setScreen(22, 0, null);
  }

  /**
   * Same as paintClothesList with an extra strength row in the detail panel.
   */
  private void paintAccessoryList(SpriteRenderer sprites, Graphics g) {
    fillScreen(g, 0);
    drawHeader(sprites, g);
    Item[] items = activeList.items;
    int firstVisible = activeList.firstVisible;
    int count = activeList.count;
    int selected = activeList.selected;
    int rows = activeList.visibleRows;
    for (int i = 0; i < rows; i++) {
      int idx = firstVisible + i;
      if (idx >= count) break;
      int y = LIST_FIRST_ROW_Y + i * LIST_ROW_HEIGHT;
      items[idx].draw(sprites, 18, y, 39);
      if (selected == idx) {
        g.setColor(0x9142D3);
        g.drawRect(15, y - 3, 44, 34);
        g.setColor(0xECF5F4);
        g.drawRect(16, y - 2, 42, 32);
        g.setColor(0x502AA6);
        g.drawRect(17, y - 1, 40, 30);
        // The panel is 20 pixels taller than on the other screens to fit the strength row at 128,
        // which pushes the holding count down to 145.
        drawPanel(g, 63, 30, 165, 156);
        if (items[idx].isEquipped)
          g.setColor(0x660000);
        else
          g.setColor(0x9AC6CB);
        g.drawString(items[idx].name, 66, 32, 20);
        String label = "\u529b\u9632\u7075\u4f53\u8eb2\u95ea\u66b4\u51fb\u62a4\u6b66\u7ecf\u9a8c\u6c14\u8840\u7b49\u7ea7\u91d1";
        int letterW = 255 / label.length();
        sprites.drawText(getImage(52), "\u9632", label, 72, 54, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].defense), "0123456789/+-", 109, 57, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u4f53", label, 72, 78, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].constitution), "0123456789/+-", 109, 80, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(52), "\u7075", label, 72, 103, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].spirit), "0123456789/+-", 109, 105, digitCellWidth, 11, 20, 0, 0);
        // The strength row, found only on this screen, sits at y 128.
        sprites.drawText(getImage(52), "\u529b", label, 72, 128, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].strength), "0123456789/+-", 109, 130, digitCellWidth, 11, 20, 0, 0);
        sprites.drawText(getImage(53), "\u6301\u6709", "\u5408\u8ba1\u4ef7\u683c\u91d1\u94b1\u6301\u6709\u6570", 72, 145, letterW, 16, 0, 0, 0);
        sprites.drawText(getImage(38), String.valueOf(items[idx].count), "0123456789/+-", 109, 147, digitCellWidth, 11, 20, 0, 0);
        // scroll the description line to the left
        descScrollX -= 3;
        g.setColor(0);
        drawColorPanel(g, 2, 278, 236, lineHeight + 4, 0);
        // template of the item's group of four
        int baseId = items[idx].id - items[idx].id % 4;
        Item base = itemTemplates[baseId];
        StringBuffer desc = new StringBuffer();
        if (items[idx].constitution > 0) desc.append("体+" + items[idx].constitution + ",");
        if (items[idx].spirit > 0) desc.append("灵+" + items[idx].spirit + ",");
        if (items[idx].strength > 0) desc.append("力+" + items[idx].strength + ",");
        if (items[idx].defense > 0) desc.append("防+" + items[idx].defense + ",");
        desc.append(base.description);
        g.setColor(0x89BAC9);
        g.drawString(desc.toString(), descScrollX, 280, 0);
        if (descScrollX + font.stringWidth(desc.toString()) < 0) {
          descScrollX = 240;
        }
      }
    }
    if (count > rows)
      drawGauge(g, 231, 30, 5, rows * LIST_ROW_HEIGHT - 11, firstVisible, rows, count);
    drawIconOne(sprites);
    drawIconFour(sprites);
  }


    /**
     * Navigation restarts the marquee at x 120 rather than 240 as the other category lists do.
     */
    private void handleAccessoryListInput() {
        if (activeList.navigate()) {
            descScrollX = 120;
            return;
        }

        if (BaseScreen.isKeyPressed(64)) {
            // Back returns to the equipment tab through the same call the shoes list uses.
            returnFromShoesList();
            BaseScreen.clearKeys();
        } else if (BaseScreen.isKeyPressed(48)) {
            // An empty list ignores confirm, but keys are still cleared.
            if (activeList.count > 0) {
                Item item = activeList.current();
                // The item leaves the list only if useItem reports success. It is looked up again
                // through currentItem() after returnFromShoesList has run.
                if (useItem(item)) {
                    returnFromShoesList();
                    activeList.remove(activeList.current());
                }
            }
            BaseScreen.clearKeys();
        }

    }

    /**
     * Enter action of the items tab: type 0 consumables, six rows, starting without focus so 1 and
     * 2 still switch tabs.
     */
    private static void enterItemTab() {
        activeList = inventory.filterByType(0);
        activeList.setup(0, 6, 36);
        activeList.focused = false;
    }

    private void openItemMenu() {
        this.setScreen(30, 4, null);
    }

    /**
     * Back to the in-game menu with flags 0, forgetting the list.
     */
    private void closeItemMenu() {
        activeList = null;
        this.setScreen(20, 0, null);
    }

    /**
     * Lists consumables with icon, name and count. The selected row's frame and description appear
     * only while the list has focus.
     */
    private void drawItemList(SpriteRenderer spriteRenderer, Graphics graphics) {
        fillScreen(graphics, 0);
        drawHeader(spriteRenderer, graphics);
        Item[] displayedItems = activeList.items;
        int scrollOffset = activeList.firstVisible;
        int itemCount = activeList.count;
        int selectedIndex = activeList.selected;
        int visibleRows = activeList.visibleRows;

        for(int rowIndex = 0; rowIndex < visibleRows; ++rowIndex) {
            int itemIndex = scrollOffset + rowIndex;
            if (itemIndex >= itemCount) {
                break;
            }

            int rowY = 30 + rowIndex * 40;
            // With lineHeight 14 the text sits (40 - 14 + 3) / 4 = 7 pixels into the row.
            int textY = rowY + (40 - lineHeight + 3) / 4;
            drawPanel(graphics, 18, rowY, 200, 29);
            displayedItems[itemIndex].draw(spriteRenderer, 18, rowY, 39);
            graphics.setColor(10143435);
            graphics.drawString(displayedItems[itemIndex].name, 66, textY, Graphics.TOP|Graphics.LEFT);

            int count = displayedItems[itemIndex].count;
            String countString = String.valueOf(count);
            String countDigits = "0123456789/+-";
            spriteRenderer.drawText(getImage(38), countString, countDigits, 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
            if (selectedIndex == itemIndex && activeList.focused) {
                // descScrollX is the x position of the scrolling description. It moves 3 pixels
                // left per frame and restarts at 240, the right edge, once the whole text width
                // has passed x 0.
                descScrollX -= 3;
                if (descScrollX + font.stringWidth(displayedItems[itemIndex].description) < 0) {
                    descScrollX = 240;
                }

                graphics.setColor(0);
                drawColorPanel(graphics, 2, 278, 236, lineHeight + 4, 0);
                graphics.setColor(9026249);
                graphics.drawString(displayedItems[itemIndex].description, descScrollX, 280, 0);
                graphics.setColor(9519827);
                graphics.drawRect(15, rowY - 3, 44, 34);
                graphics.setColor(15529460);
                graphics.drawRect(16, rowY - 2, 42, 32);
                graphics.setColor(5253798);
                graphics.drawRect(17, rowY - 1, 40, 30);
            }
        }

        // The gauge appears only when the list is longer than the rows shown.
        if (itemCount > visibleRows) {
            drawGauge(graphics, 231, 30, 5, visibleRows * 40 - 11, scrollOffset, visibleRows, itemCount);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    /**
     * Focused: move, use the selected item, or drop focus with back. Unfocused: switch tabs, close
     * the menu, or focus a non-empty list.
     */
    private void handleItemTabInput() {
        if (activeList.focused) {
            if (activeList.navigate()) {
                descScrollX = 120;
                return;
            }

            if (BaseScreen.isKeyPressed(48)) {
                if (activeList != null && !activeList.isEmpty()) {
                    Item item = activeList.current();
                    useItem(item);
                    // After use the list is rebuilt from the bag with five rows, keeping focus and
                    // returning to the top, since the used item may be gone.
                    activeList = inventory.filterByType(0);
                    activeList.setup(0, 5, 36);
                    activeList.focused = true;
                    activeList.setStart(0);
                    BaseScreen.clearKeys();
                }
            } else if (BaseScreen.isKeyPressed(64)) {
                activeList.focused = false;
                activeList.selected = 0;
            }
        } else if (BaseScreen.isKeyPressed(1)) {
            if (shopCursor > 0) {
                this.shopCursor--;
                this.openShortcut(shopCursor);
            }
        } else if (BaseScreen.isKeyPressed(2)) {
            if (shopCursor + 1 < entries.length) {
                this.shopCursor++;
                this.openShortcut(shopCursor);
            }
        } else if (BaseScreen.isKeyPressed(64)) {
            this.closeItemMenu();
            BaseScreen.clearKeys();
        } else if (BaseScreen.isKeyPressed(48) && !activeList.isEmpty()) {
            activeList.focused = true;
            activeList.selected = 0;
        }

    }

    /**
     * Enter action of the skills tab: first row, top of the list, unfocused, with the marquee at
     * 0.
     */
    private static void enterMagicTab() {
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

    /**
     * Lists owned skills six at a time from dropCount, showing each skill's stage as its number.
     */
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
            spriteRenderer.drawText(getImage(38), stageStr, chars, 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
            if (selectedIndex == itemIndex && dropped) {
                // detailScroll plays the same marquee role for the magic list as descScrollX does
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
            // 229 is six rows of 40 pixels less 11.
            drawGauge(graphics, 231, 30, 5, 229, dropCount, 6, count);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    /**
     * Focused: 4 and 8 move the selection and scroll the six-row window, and back drops focus.
     * Unfocused: 1 and 2 switch tabs, confirm focuses and back returns to the in-game menu.
     */
    private void handleMagicInput() {
        if (dropped) {
            if (BaseScreen.isKeyPressed(4)) {
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (selectedIndex < dropCount) {
                        --dropCount;
                    }
                }

                // Any shopCursor move restarts the description at x 120, so the new text is shown from
                // its start.
                detailScroll = 120;
            } else if (BaseScreen.isKeyPressed(8)) {
                if (selectedIndex < magicList.size - 1) {
                    ++selectedIndex;
                    // Example: with dropCount 0, moving from row 5 to 6 scrolls dropCount to 1.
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
            if (shopCursor > 0) {
                this.shopCursor--;
                this.openShortcut(shopCursor);
            }
        } else if (BaseScreen.isKeyPressed(2)) {
            if (shopCursor + 1 < entries.length) {
                this.shopCursor++;
                this.openShortcut(shopCursor);
            }
        } else if (BaseScreen.isKeyPressed(48)) {
            dropped = true;
        } else if (BaseScreen.isKeyPressed(64)) {
            // Back to the in-game menu with flags 0, then the list loses focus.
            this.openDefaultMenu();
            dropped = false;
        }

    }

    /**
     * Enter action of the quick-slot tab.
     */
    private void enterSlotTab() {
        slotStep = 0;
        inMagicList = false;
        activeList = inventory.filterByType(0);
        // The quick-slot screen opens at step 0 on the item list with five rows, with the magic
        // selection reset.
        activeList.setup(0, 5, 38);
        activeList.focused = false;
        selectedIndex = 0;
        dropCount = 0;
    }

    /**
     * Starts on column 0; the page in levelCap keeps its previous value.
     */
    private void openSlotMenu() {
        expMultiplier = 0;
        this.setScreen(31, 4, null);
    }

    /**
     * Back to the in-game menu with flags 0, forgetting the list.
     */
    private void closeSlotMenu() {
        activeList = null;
        this.setScreen(20, 0, null);
    }

    /**
     * Returns the first quick slot holding an object equal to the argument, or -1. Empty slots are
     * skipped.
     */
    private static int indexOfItem(Object equippedItem) {
        for(int slotIndex = 0; slotIndex < itemSlots.size; ++slotIndex) {
            Object slotItem = itemSlots.get(slotIndex);
            if (slotItem != null && slotItem.equals(equippedItem)) {
                return slotIndex;
            }
        }

        return -1;
    }

    /**
     * Draws the quick-slot tab. Step 1 shows image 49 and a frame around the chosen column on the
     * slot strip; step 2 shows the item or skill switch from image 50 between two arrows. The list
     * above is the consumables or, when inMagicList is set, the skills.
     */
    private void drawSlotTab(SpriteRenderer spriteRenderer, Graphics graphics) {
        fillScreen(graphics, 0);
        spriteRenderer.drawImage(getImage(41), 120, 160, 0, 3);
        drawHeader(spriteRenderer, graphics);

        if (slotStep == 1) {
            spriteRenderer.drawImage(getImage(49), 120, 268, 0, 17);
        } else if (slotStep == 2) {
            spriteRenderer.drawFrame(inMagicList ? 1 : 0, getImage(50), 71, 29, 0, 0, 31, 16);
            spriteRenderer.drawImage(getImage(47), 47, 29, 0, 0);
            spriteRenderer.drawImage(getImage(47), 111, 29, 2, 0);
        }

        int rowY;
        int itemIndex;
        int count;
        // Items come from activeList, each row with its count.
        if (!inMagicList) {
            Item[] items = activeList.items;
            int scroll = activeList.firstVisible;
            count = activeList.count;
            int shopCursor = activeList.selected;
            int visible = activeList.visibleRows;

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
                spriteRenderer.drawText(getImage(38), String.valueOf(items[itemIndex].count), "0123456789/+-", 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
                if (shopCursor == itemIndex) {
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
            // Skills come from magicList, five rows from dropCount, each with its stage.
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
                spriteRenderer.drawText(getImage(38), String.valueOf(unit.stage), "0123456789/+-", 192, textY + 5, digitCellWidth, 11, 24, 0, 0);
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
                // 189 is five rows of 40 pixels less 11.
                drawGauge(graphics, 231, 47, 5, 189, dropCount, 5, count);
            }
        }

        // The bottom strip shows the four slots of the current page at y 288.
        drawEquippedSlots(spriteRenderer, graphics, 18, 288);
        spriteRenderer.drawImage(getImage(48), 0, 288, 0, 0);
        if (slotStep == 1) {
            graphics.setColor(9519827);
            // Columns are 54 pixels apart, so column 2's frame starts at x 123.
            graphics.drawRect(15 + expMultiplier * 54, 285, 44, 33);
            graphics.setColor(15529460);
            graphics.drawRect(16 + expMultiplier * 54, 286, 42, 31);
            graphics.setColor(5253798);
            graphics.drawRect(17 + expMultiplier * 54, 287, 40, 29);
        }

        this.drawIconOne(spriteRenderer);
        this.drawIconFour(spriteRenderer);
    }

    private void handleSlotTabInput() {
        // In slotStep 0 the player moves between menu tabs, in 1 picks a slot column, and in 2
        // picks what to put there. Confirm advances one step and back returns one.
        if (slotStep == 0) {
            if (BaseScreen.isKeyPressed(1)) {
                if (shopCursor > 0) {
                    this.shopCursor--;
                    this.openShortcut(shopCursor);
                }
            } else if (BaseScreen.isKeyPressed(2)) {
                if (shopCursor + 1 < entries.length) {
                    this.shopCursor++;
                    this.openShortcut(shopCursor);
                }
            } else if (BaseScreen.isKeyPressed(48)) {
                // Confirm on the tab bar moves on to choosing a slot.
                ++slotStep;
            } else if (BaseScreen.isKeyPressed(64)) {
                this.closeSlotMenu();
                BaseScreen.clearKeys();
            }
        } else if (slotStep == 1) {
            if (BaseScreen.isKeyPressed(1)) {
                // itemSlots.modCount is moved and held within 0 to 3 together with the column.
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
                ++slotStep;
            } else if (BaseScreen.isKeyPressed(64)) {
                --slotStep;
            } else if (BaseScreen.isKeyPressed(65536)) {
                // Key 65536 switches the page between 0 and 1, and the strip shows the other four
                // slots.
                levelCap = levelCap == 1 ? 0 : 1;
            }
        } else if (slotStep == 2) {
            if (BaseScreen.isKeyPressed(3)) {
                // Key 3 is the masks 1 and 2 together; it switches between the item and skill
                // lists.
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
                        if (selectedIndex > dropCount + 5 - 1) {
                            ++dropCount;
                        }
                    }
                } else if (BaseScreen.isKeyPressed(64)) {
                    --slotStep;
                } else if (BaseScreen.isKeyPressed(48)) {
                    if (!magicList.isEmpty()) {
                        Unit unit = (Unit)magicList.get(selectedIndex);
                        // A skill already in another slot is cleared from there first, so each
                        // appears in at most one slot.
                        int existingIndex = indexOfItem(unit);
                        if (existingIndex != -1) {
                            itemSlots.set(null, existingIndex);
                        }

                        // Slot index is page * 4 + column: page 1, column 3 gives 7.
                        itemSlots.set(unit, levelCap * 4 + expMultiplier);
                    }

                    // Whether or not anything was placed, the tab goes back to choosing a slot.
                    --slotStep;
                }
            } else {
                if (activeList.navigate()) {
                    return;
                }

                if (BaseScreen.isKeyPressed(64)) {
                    --slotStep;
                } else if (BaseScreen.isKeyPressed(48)) {
                    if (!activeList.isEmpty()) {
                        // An item already in another slot is cleared there first, the same rule as
                        // for skills.
                        int existingIndex = indexOfItem(activeList.current());
                        if (existingIndex != -1) {
                            itemSlots.set(null, existingIndex);
                        }

                        itemSlots.set(activeList.current(), levelCap * 4 + expMultiplier);
                    }
                    --slotStep;
                }
            }
        }

    }

    /**
     * Draws the four slots of page levelCap, 54 pixels apart: items with their count and skills
     * with their stage, both in the small digit strip (image 39).
     */
    private static void drawEquippedSlots(SpriteRenderer spriteRenderer, Graphics graphics, int startX, int startY) {
        for(int slotIndex = 0; slotIndex < 4; ++slotIndex) {
            int itemSlotIndex = levelCap * 4 + slotIndex;
            Object equippedItem = itemSlots.get(itemSlotIndex);
            if (equippedItem != null) {
                if (equippedItem instanceof Item) {
                    Item item = (Item)equippedItem;
                    item.draw(spriteRenderer, startX + slotIndex * 54, startY, 39);
                    spriteRenderer.drawText(getImage(39), String.valueOf(item.count), "0123456789/+-", startX + slotIndex * 54 + 5, startY + 2, digitCellWidth, 11, 0, 0, 0);
                } else {
                    Unit unit = (Unit)equippedItem;
                    unit.draw(spriteRenderer, startX + slotIndex * 54, startY);
                    spriteRenderer.drawText(getImage(39), String.valueOf(unit.stage), "0123456789/+-", startX + slotIndex * 54 + 5, startY + 2, digitCellWidth, 11, 0, 0, 0);
                }
            }
        }

    }

    /**
     * Draws the role menu's tab bar: background image 41 and the highlight frame on the current
     * tab.
     */
    private static void drawHeader(SpriteRenderer spriteRenderer, Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 320, 240, 320);
        spriteRenderer.drawImage(getImage(41), 0, 0, 0, 0);
        // The tab highlight uses frame number shopCursor and sits 44 pixels per tab from x 11.
        spriteRenderer.drawFrame(shopCursor, getImage(42), 11 + shopCursor * 44, 4, 0, 0, 39, 19);
    }

    /**
     * Reads the item table from /goods.bin: a count, then per item two strings and numeric fields
     * in this exact order. Each item's id is its row index, which itemTemplates lookups and grade
     * arithmetic rely on.
     */
    private static void loadGoods() {
        try {
            DataInputStream dataInputStream = openResource("/goods.bin");
            int itemCount = dataInputStream.readUnsignedShort();
            itemTemplates = new Item[itemCount];

            for(int rowIndex = 0; rowIndex < itemCount; ++rowIndex) {
                Item item = new Item();
                item.id = (short)rowIndex;
                item.name = dataInputStream.readUTF();
                item.description = dataInputStream.readUTF();
                item.imageIndex = dataInputStream.readByte();
                item.type = dataInputStream.readByte();
                // cost is stored as a 4-byte int but kept only as a short. price, speed and
                // levelBonus each come from a single signed byte.
                item.cost = (short)dataInputStream.readInt();
                item.price = dataInputStream.readByte();
                item.hpRestored = dataInputStream.readShort();
                item.qiRestored = dataInputStream.readShort();
                item.constitution = dataInputStream.readShort();
                item.spirit = dataInputStream.readShort();
                item.defense = dataInputStream.readShort();
                item.strength = dataInputStream.readShort();
                item.speed = dataInputStream.readByte();
                item.levelBonus = dataInputStream.readByte();
                item.mpBonus = dataInputStream.readShort();
                item.attackBonus = dataInputStream.readShort();
                item.defenseBonus = dataInputStream.readShort();
                item.speedBonus = dataInputStream.readShort();
                // upgradeId is the next grade's template id, or -1 when there is none.
                item.upgradeId = dataInputStream.readShort();
                itemTemplates[rowIndex] = item;
            }

            // closeStream also clears resourceIndex, which this plain resource does not use.
            closeStream(dataInputStream);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Reads /magic.bin: a count of leading bytes, which are skipped, then the skill count and one
     * record per skill, whose id is its row index.
     */
    private static void loadMagic() {
        try {
            DataInputStream dataInputStream = openResource("/magic.bin");
            int metaCount = dataInputStream.readUnsignedByte();

            for(int metaIndex = 0; metaIndex < metaCount; ++metaIndex) {
                dataInputStream.readByte();
            }

            // Skill fields follow in a fixed order: strings, image, level requirement, damage,
            // reach, qi cost, tick, heal percent, qi restored, price, three stage values and the
            // summon fields.
            int unitCount = dataInputStream.readUnsignedShort();
            skillTemplates = new Unit[unitCount];

            for(int rowIndex = 0; rowIndex < unitCount; ++rowIndex) {
                Unit unit = new Unit();
                unit.id = rowIndex;
                unit.name = dataInputStream.readUTF();
                unit.description = dataInputStream.readUTF();
                unit.imageIndex = dataInputStream.readByte();
                unit.needLevel = dataInputStream.readShort();
                unit.damage = dataInputStream.readByte();
                unit.reach = dataInputStream.readByte();
                unit.qiCost = dataInputStream.readShort();
                unit.tick = dataInputStream.readShort();
                unit.healPercent = dataInputStream.readShort();
                unit.qiRestored = dataInputStream.readShort();
                unit.price = dataInputStream.readShort();
                unit.stageValue1 = dataInputStream.readShort();
                unit.stageValue2 = dataInputStream.readShort();
                unit.stageValue3 = dataInputStream.readShort();
                unit.summonAnim = dataInputStream.readByte();
                unit.summonDamage = dataInputStream.readByte();
                unit.summonCount = dataInputStream.readByte();
                skillTemplates[rowIndex] = unit;
            }

            closeStream(dataInputStream);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Story flags 0 and 1 start at 1 and every other flag at 0.
     */
    private static void resetFlags() {
        flagArray[0] = 1;
        flagArray[1] = 1;
        flagArray[2] = 0;
        flagArray[3] = 0;

        for(int flagIndex = 4; flagIndex < flagArray.length; ++flagIndex) {
            flagArray[flagIndex] = 0;
        }

    }

    /**
     * Opens /sd.bin once to learn its record count and sizes players from it, then creates a
     * player for every record so later starts need no loading.
     */
    public static void initSounds() {
        if (players == null) {
            try {
                DataInputStream dataInputStream = openResourceAt("/sd.bin", 0);
                closeStream(dataInputStream);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            players = new Player[resourceCount];
        }

        for(int soundIndex = 0; soundIndex < resourceCount; ++soundIndex) {
            loadSound(soundIndex);
        }

    }

    /**
     * Creates, realizes and registers a MIDI player for record index at volume 80 from the
     * record's bytes. The length comes from the archive index, which must be read before
     * closeStream clears it.
     */
    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                DataInputStream dataInputStream = openResourceAt("/sd.bin", index);
                byte[] soundData = new byte[getRecordOffsetDelta(index)];
                dataInputStream.readFully(soundData);
                closeStream(dataInputStream);
                InputStream inputStream = new ByteArrayInputStream(soundData);
                // The player reads the record from memory, so the archive stream can be closed
                // first.
                players[index] = Manager.createPlayer(inputStream, "audio/midi");
                players[index].realize();
                players[index].addPlayerListener(getInstance());
                VolumeControl volumeControl = (VolumeControl) ((Controllable)players[index]).getControl("VolumeControl");
                volumeControl.setLevel(80);
                inputStream.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // Any attempt, successful or not, updates lastTick.
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Starts record index with loopCount, where -1 loops without end, and remembers both in
     * trackIndex and trackLoops. Nothing happens while music is off, the canvas is hidden or index
     * is negative.
     */
    public static void playSound(int index, int loopCount) {
        if (musicOn && !pausedAnim) {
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

            // The player for this index is created if missing.
            loadSound(index);
            // If no player exists for this index or it is already started (state 400 is
            // Player.STARTED), the sound named by trackIndex is stopped first. Stopping closes and
            // clears its player, so this index is loaded again.
            if (players[index] == null || players[index].getState() == 400) {
                stopCurrentSound();
                loadSound(index);
            }

            try {
                // A sound starts no sooner than about 100 ms after the last load or stop.
                if (System.currentTimeMillis() - lastTick < 100L) {
                    Thread.sleep(100L);
                }

                GameScene.trackLoops = loopCount;
                GameScene.trackIndex = index;
                players[index].setLoopCount(loopCount);
                players[index].start();
            } catch (Exception exc) {
                Log.error(exc, "pSd");
            }

        }
    }

    /**
     * Stops, closes and forgets the player, so the next playSound loads it again.
     */
    private static void stopSound(int index) {
        if (index >= 0 && players != null && players[index] != null) {
            try {
                players[index].stop();
                players[index].close();
                players[index] = null;
                lastTick = System.currentTimeMillis();
            } catch (Exception exc) {
                Log.error(exc, "sSd");
            }

        }
    }

    public static void stopCurrentSound() {
        stopSound(trackIndex);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Every player event, not only end-of-media, takes the oldest queued [index, loopCount]
        // pair from soundQueue and plays it.
        if (!soundQueue.isEmpty()) {
            // The request is taken off the queue before it is played.
            int[] request = (int[])soundQueue.get(0);
            soundQueue.remove(0);
            playSound(request[0], request[1]);
        }

    }

    public static String getString(int index) {
        // index must be below the count read from /s.bin, since textCache is filled only by
        // loadStrings.
        return textCache[index];
    }

    /**
     * Reads /s.bin: a count followed by that many modified-UTF strings.
     */
    private static void loadStrings() {
        try {
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
            int stringCount = dataInputStream.readUnsignedShort();
            textCache = new String[stringCount];

            for(int stringIndex = 0; stringIndex < stringCount; ++stringIndex) {
                textCache[stringIndex] = dataInputStream.readUTF();
            }

            closeStream(dataInputStream);
        } catch (Exception exc) {
            Log.error(exc, "s");
        }

    }

    /**
     * Reads record index of /c.bin into sceneData; the record's length comes from the archive
     * index.
     */
    private static void loadScene(int index) {
        try {
            DataInputStream dataInputStream = openResourceAt("/c.bin", index);
            // The whole scene record is read into sceneData, which parseScene then decodes.
            sceneData = new byte[getRecordOffsetDelta(index)];
            dataInputStream.readFully(sceneData, 0, sceneData.length);
            closeStream(dataInputStream);
        } catch (Exception exc) {
            Log.error(exc, "scene");
        }
    }

    // Scene record: collision bytes, tile ids, then size-prefixed event records.
    private static void parseScene() {
        // The local cursor walks sceneData: one count byte and that many collision bytes, a 2-byte
        // tile-id count and its 2-byte ids, then a 2-byte event count.
        int shopCursor = 0;
        pendingAction = readByteAt(sceneData, shopCursor);
        ++shopCursor;
        collisionData = new byte[pendingAction];

        for(int collisionIndex = 0; collisionIndex < pendingAction; ++collisionIndex) {
            collisionData[collisionIndex] = readByteAt(sceneData, shopCursor);
            ++shopCursor;
        }

        tileIdCount = readUnsigned(sceneData, shopCursor, 2);
        shopCursor += 2;
        tileIds = new short[tileIdCount];

        int id;
        for(id = 0; id < tileIdCount; shopCursor += 2) {
            tileIds[id] = (short)readUnsigned(sceneData, shopCursor, 2);
            ++id;
        }

        eventCount = readUnsigned(sceneData, shopCursor, 2);
        shopCursor += 2;
        eventOffsets = new int[eventCount];
        eventArgs = new short[eventCount * 4];
        eventTypes = new int[eventCount];

        // Each event record begins with a 2-byte size and the next one starts 6 + size bytes
        // later: a size of 20 at offset 100 puts the next at 126.
        for(id = 0; id < eventCount; ++id) {
            eventOffsets[id] = shopCursor;
            eventTypes[id] = readUnsigned(sceneData, shopCursor + 4, 4);
            eventArgs[id * 4] = (short)readUnsigned(sceneData, shopCursor + 10 + 3 + 1, 2);
            eventArgs[id * 4 + 1] = (short)readUnsigned(sceneData, shopCursor + 12 + 3 + 1, 2);
            eventArgs[id * 4 + 2] = (short)readUnsigned(sceneData, shopCursor + 14 + 3 + 1, 2);
            eventArgs[id * 4 + 3] = (short)readUnsigned(sceneData, shopCursor + 16 + 3 + 1, 2);
            int eventDataSize = readUnsigned(sceneData, shopCursor, 2);
            shopCursor += 6 + eventDataSize;
        }

        // The offset after the events is where loadLayers begins.
        mapLayerCount = shopCursor;
        // resetState rebuilds activeCount from zero afterwards anyway.
        activeCount = eventCount;
    }

    private static void clearSceneIndex() {
        pendingAction = 0;
        collisionData = null;
        eventCount = 0;
        tileIdCount = 0;
        tileIds = null;
        eventTypes = null;
        eventOffsets = null;
        eventArgs = null;
    }

    private static void clearSceneData() {
        layerCount2 = 0;
        layerIds = null;
        layerSizes = null;
        layerTiles = null;
        mapLayers = null;
    }


	/**
	 * Reads the layer groups after the events: a count byte; per group a 2-byte id and an entry
	 * count byte; per entry a 2-byte value, a count byte and count * 10 raw bytes.
	 */
	private static void loadLayers() {
		int p = mapLayerCount;
		layerCount2 = readByteAt(sceneData, p++);
		if (layerCount2 == 0) {
			return;
		}
		layerIds = new short[layerCount2];
		layerSizes = new short[layerCount2];
		layerTiles = new short[layerCount2][];
		mapLayers = new byte[layerCount2][][];
		for (int i = 0; i < layerCount2; i++) {
			layerIds[i] = readShortAt(sceneData, p);
			p += 2;
			byte subCount = readByteAt(sceneData, p++);
			layerSizes[i] = (short) subCount;
			layerTiles[i] = new short[subCount];
			mapLayers[i] = new byte[subCount][];
			for (int j = 0; j < subCount; j++) {
				layerTiles[i][j] = readShortAt(sceneData, p);
				p += 2;
				byte blockCount = readByteAt(sceneData, p++);
				// Three blocks give a 30-byte array.
				mapLayers[i][j] = new byte[blockCount * 10];
				copyBytes(sceneData, p, mapLayers[i][j]);
				p += mapLayers[i][j].length;
			}
		}
	}

	private static void clearAnims() {
		animImages = null;
		animations = null;
		animTotal = 0;
		animDurations = null;
	}

	/**
	 * Loads animation i from /a.bin on first use, then makes sure its frame images are loaded. On
	 * the very first call the archive's leading short sizes the animation arrays.
	 */
	private static Animation loadAnim(int i) {
		try {
			DataInputStream dis;
			if (animations == null) {
				dis = openResource("/a.bin");
				animTotal = dis.readShort();
				closeStream(dis);
				animations = new Animation[animTotal];
				animDurations = new int[animTotal];
			}

			if (animations[i] == null) {
				dis = openResourceAt("/a.bin", i);
				// A 2-byte value precedes each animation record and is skipped.
				dis.readUnsignedShort();
				Animation anim = new Animation();
				anim.read(dis);
				closeStream(dis);
				animations[i] = anim;

				animDurations[i] = anim.flags;
			}
			// Images are checked every call, including for animations already loaded.
			ensureAnimImages(i);
		} catch (Exception e) {
			Log.error(e, "anim");
		}
		return animations[i];
	}

	/**
	 * Loads the frame images of an animation whose flag bit 0 is clear, sharing them through
	 * animImages, and gives every live actor playing it a frame array built from them.
	 */
	public static void ensureAnimImages(int animIdx) {
		if (animImages == null) {
			animImages = new Image[ResourceNames.spriteFiles.length];
		}

		Animation anim = animations[animIdx];

		// Animations with bit 0 set load no images, and collectVisible leaves their actors out of
		// drawList.
		if ((anim.flags & 0x1) == 0) {
			for (int i = 0; i < anim.frames.length; i++) {
				int imgidx = anim.frames[i];
				try {
					// A frame image already cached is reused by every animation that lists it.
					if (animImages[imgidx] == null) {
						animImages[imgidx] = Image.createImage("/" + ResourceNames.spriteFiles[imgidx]);
					}
				} catch (IOException e) {
					Log.error(e, "   error animation image");
				}
			}

			// hand the loaded images to every active actor that plays this animation
			for (int i = 0; i < activeCount; i++) {
				if (actors[i] != null
						&& actors[i].animation != null
						&& actors[i].animId == animIdx) {
					actors[i].frames = new Image[anim.frames.length];
					for (int j = 0; j < anim.frames.length; j++) {
						actors[i].frames[j] = animImages[anim.frames[j]];
					}
				}
			}
		}
	}

	/**
	 * Keeps the actor objects and leaves freeIndex and pendingSpawns unchanged, unlike allocActors.
	 */
	private static void resetActors() {
		drawCount = 0;
		activeCount = 0;
		for (int i = 0; i < poolSize; i++) {
			actors[i].reset();
			actors[i].frames = null;
			actors[i].index = -1;
		}
	}

	/**
	 * Creates a new pool of poolSize actors, each without a slot (index -1), with nothing live or
	 * pending.
	 */
	private static void allocActors() {
		drawCount = 0;
		activeCount = 0;
		actors = new Actor[poolSize];
		drawList = new Actor[poolSize];
		for (int i = 0; i < poolSize; i++) {
			actors[i] = new Actor();
			actors[i].index = -1;
		}
		freeIndex = poolSize;
		pendingSpawns = 0;
	}

	/**
	 * Actors are handed out from the end of the array downward, starting at poolSize set by
	 * allocActors. The animation and its images are loaded before init so the actor can pick them
	 * up.
	 */
	public static Actor spawnActor(int animId, int param) {
		loadAnim(animId);
		ensureAnimImages(animId);
		// The first spawn after allocActors takes entry 239.
		freeIndex--;
		Actor a = actors[freeIndex].init(freeIndex, animId, param);
		actors[freeIndex].activate();
		pendingSpawns++;
		return a;
	}

	/**
	 * Exchanges two array entries; the actors' own index fields are left to the caller.
	 */
	private static void swapActors(Actor[] arr, int i, int j) {
		Actor tmp = arr[j];
		arr[j] = arr[i];
		arr[i] = tmp;
	}

	/**
	 * Returns the pool entry at i, live or not.
	 */
	public static Actor getActor(int i) {
		return actors[i];
	}

	/**
	 * Scene actors (below eventCount) keep their slot and are reset and marked with flag 28
	 * instead of removed. A spawned actor is removed by carrying it to the end of the live range
	 * while each later actor moves down one place and its index drops by one, then activeCount
	 * shrinks.
	 */
	private static void removeActor(int idx) {
		if (idx < eventCount) {
			int slot = idx;
			actors[idx].reset();
			actors[idx].index = slot;
			actors[idx].setFlag(28, true);
		} else {
			for (int i = idx; i < activeCount
					&& idx < activeCount; i++) {
				if (actors[i].index > -1 || i + 1 < activeCount) {
					actors[i + 1].index--;
					actors[i].index = -1;
					actors[i].reset();
					Actor tmp = actors[i + 1];
					actors[i + 1] = actors[i];
					actors[i] = tmp;
				}
			}
			activeCount--;
		}
		updateVisible();
	}

	/**
	 * drawList[0..drawCount) holds actors with a slot, without flag 80 and with an animation whose
	 * bit 0 is clear.
	 */
	private static void collectVisible(int idx) {
		Actor actor;
		if ((actor = actors[idx]).index > -1
				&& !actor.hasFlag(80)
				&& actor.animation != null
				&& (actor.animation.flags & 0x1) == 0) {
			drawList[drawCount] = actor;
			drawCount++;
		}
	}

	/**
	 * Rebuilds drawList from every live actor in pool order; the next update sorts it.
	 */
	public static void updateVisible() {
		drawCount = 0;
		for (int i = 0; i < activeCount; i++) {
			collectVisible(i);
		}
	}

	/**
	 * Opens a dialog with pages of two lines, wrapped to 236 pixels at '^'. When index maps to an
	 * image, the portrait and the panel images 14 and 15 are loaded.
	 */
	public static void startDialog(int index, String title, String text) {
		dialogActive = true;
		cameraFollow = false;
		dialogPage = 0;
		dialogTitle = title;
		dialogLines = TextWrap.wrap(text, font, 240 - 4, (char) 94);
		dialogLineCount = dialogLines.length;

		if (index != -1 && menuSoundIds[index] != -1) {
			GameScene.panelImage = getImage(menuSoundIds[index]);
			getImage(14);
			getImage(15);
		}
		clearKeys();
	}

	/**
	 * Draws the portrait panel and the speaker's name box when a portrait exists, then the two
	 * lines of the current page in the box at the bottom.
	 */
	private static void drawDialog(SpriteRenderer r, Graphics g) {
		if (dialogActive) {
			if (panelImage != null) {
				r.drawImage(getImage(14), 0, panelY, 0, 0);
				r.drawImage(panelImage, 2, panelY + 2, 0, 0);
				g.setColor(0x000000);
				g.fillRect(36, buttonGap, buttonWidth, buttonHeight);
				g.setColor(0xc6c6c6);
				g.drawRect(36, buttonGap, buttonWidth, buttonHeight);
				g.setColor(0xf3c31d);
				g.drawString(dialogTitle, 38, buttonGap + 2, 0);
			}
			g.setColor(0x000000);
			g.fillRect(0, dialogBoxY, 238, dialogBoxH);
			g.setColor(0xc6c6c6);
			g.drawRect(0, dialogBoxY, 238, dialogBoxH);
			g.setColor(0xffffff);
			// two lines per page
			for (int i = 0; i < 2; i++) {
				int idx;
				if ((idx = (dialogPage * 2 + i)) < dialogLineCount) {
					g.drawString(dialogLines[idx], 2, dialogBoxY + lineHeight * i + 2, 0);
				}
			}
		}
	}

	/**
	 * Ends the dialog state without touching its text or images.
	 */
	private static void clearDialog() {
		dialogActive = false;
		cameraFollow = true;
		dialogPage = 0;
		dialogLineCount = 0;
	}

	/**
	 * Ends the dialog and releases its text, portrait and panel images.
	 */
	public static void closeDialog() {
		clearDialog();
		dialogTitle = null;
		dialogLines = null;
		releaseImage(panelImage);
		panelImage = null;
		releaseImageAt(14);
		releaseImageAt(15);
	}

	/**
	 * Key 16 moves to the next page; the page count rounds up, so 5 lines give pages 0 to 2. On
	 * the last page the key only sets cameraFollow again, and dialogActive stays set until
	 * closeDialog.
	 */
	private static void advanceDialog() {
		if (BaseScreen.isKeyPressed(16)) {
			clearKeys();
			int extralineskip = dialogLineCount % 2;
			if (dialogPage + 1 < (extralineskip == 0 ? 0 : 1) + (dialogLineCount) / 2) {
				dialogPage++;
			} else {
				cameraFollow = true;
			}
		}
	}

	/**
	 * Starts a fade of type -1. In Java -1 % 2 is -1, so updateFade counts down, reaches -1 on the
	 * first tick and finishes; drawFade draws nothing for type -1.
	 */
	private static void resetFade() {
		fadeMode = -1;
		fadeStep = 0;
		fadeRunning = true;
		fadeDone = false;
	}

	/**
	 * Odd types start at 0 and count up to 10; even types start at 10 and count down to 0.
	 */
	public static void startFade(int fadeType) {
		fadeMode = fadeType;
		fadeStep = 10;
		if (fadeType % 2 == 1) {
			fadeStep = 0;
		}

		fadeRunning = true;
		fadeDone = false;
	}

	/**
	 * Steps the fade once per tick; when it ends it stops running, marks itself done and pins the
	 * level at its end value.
	 */
	private static void updateFade() {
		if (fadeRunning) {
			if (fadeMode % 2 == 1) {
				fadeStep++;
				if (fadeStep >= 10) {
					fadeDone = true;
					fadeRunning = false;
					fadeStep = 10;
					return;
				}
			} else {
				fadeStep--;
				if (fadeStep < 0) {
					fadeDone = true;
					fadeRunning = false;
					fadeStep = 0;
				}
			}
		}
	}

	/**
	 * Draws the fade as a 20 by 15 grid of black blocks that grow from each cell's top-left
	 * corner. When done, an odd fade leaves the screen black and an even one draws nothing.
	 */
	private static void drawFade(Graphics g) {
		if (fadeMode == -1) {
			return;
		}
		g.setColor(0);
		// fixed point, 16 fractional bits
		final int max = 0x010000;
		// Fixed point with 16 fractional bits: level 5 gives 32768, half of full.
		int lvl = Math.min(fadeStep * (max) / 10, max);
		if (!fadeDone) {
			for (int y = 0; y < 15; y++) {
				for (int x = 0; x < 20; x++) {
					int nx = x * 240 / 20;
					int ny = y * 320 / 15;
					int nw = (x + 1) * 240 / 20 - nx;
					int nh = (y + 1) * 320 / 15 - ny;
					// Cells further right and down fill sooner: at level 5 the cell at column 4,
					// row 4 reaches 49152, 9 of its 12 pixels, while the top-left cell fills 6.
					int nlvl = Math.min(lvl + 2 * lvl * (y * x) / 64, max);
					g.fillRect(nx + 0, ny + 0, nw * nlvl / max, nh * nlvl / max);
				}
			}
		} else if (fadeMode % 2 == 1) {
			g.fillRect(0, 0, 240, 320);
		}
	}

	/**
	 * Creates the camera for the screen. Demo mode centres the view and keeps it 12 pixels inside
	 * the map; otherwise the bounds are the whole map.
	 */
	private static void createCamera() {
		if (demoMode) {
			camera = new Camera(0, 0, 240, 320, 240 >> 1, 320 >> 1);
			camera.setBounds(12, 12, mapPixelWidth - 12, mapPixelHeight - 12);
			return;
		}
		// Passes 120 and 256 where demo mode passes the screen centre 120 and 160.
		camera = new Camera(0, 0, 240, 320, 240 >> 1, 256);
		camera.setBounds(0, 0, mapPixelWidth, mapPixelHeight);
	}

	/**
	 * A null actor is replaced by a fresh Actor so the camera still has a target. Setting
	 * redrawAll forces a full buffer redraw after the jump.
	 */
	private static void followActor(Actor actor) {
		// Aims the camera at actor and places it there at once; a full buffer redraw follows.
		cameraTarget = actor;
		if (cameraTarget == null) {
			cameraTarget = new Actor();
		}
		camera.setTarget(cameraTarget.targetX, 0, 0, true);
		camera.setSecondaryTarget(cameraTarget.targetY, 0, 0, true);
		cameraReady = camera.isReady();
		redrawAll = true;
	}

	private static void releaseCamera() {
		camera = null;
		cameraTarget = null;
	}

	/**
	 * Selects minimap layer layerId and loads the minimap of mapIdx when none is loaded; -1 hides
	 * the minimap and loads nothing.
	 */
	public static void loadMap(int mapIdx, int layerId) {
		castTimer = layerId;
		if (castTimer == -1) {
			return;
		}

		// Image 46 holds the minimap tiles and the position marker.
		cursorImage = getImage(46);

		// Nine layers of seen flags exist; a loaded save may already have provided them.
		if (collisionMap == null) {
			collisionMap = new boolean[9][][];
		}

		if (mapTiles2 == null) {
			try {
				DataInputStream dis = openResource("/sm_" + mapIdx + ".bin");

				// Header: a byte, the cell format byte, two skipped shorts, then width and height;
				// cells follow as readValue reads them in that format.
				dis.readByte();
				byte format = dis.readByte();
				dis.readShort();
				dis.readShort();
				mapWidth = dis.readShort();
				mapHeight = dis.readShort();

				mapTiles2 = new short[mapHeight][mapWidth];
				// A layer's seen flags are created only if missing, so earlier discoveries survive
				// reloads.
				if (collisionMap[layerId] == null) {
					collisionMap[layerId] = new boolean[mapHeight][mapWidth];
				}
				int i, j;

				for (i = 0; i < mapHeight; i++) {
					for (j = 0; j < mapWidth; j++) {
						mapTiles2[i][j] = (short) readValue(dis, format, true);
					}
				}

				closeStream(dis);
			} catch (Exception e) {
				Log.error(e, "smd");
			}
		}
	}

	/**
	 * Marks the cell seen and moves the 3 by 3 window so the cell shows, held inside the map: with
	 * mapWidth 10 the window's left column is at most 7.
	 */
	public static void markSeen(int layerId, int row, int col) {
		cursorX = col;
		cursorY = row;
		castTimer = layerId;

		collisionMap[layerId][row][col] = true;

		cursorFrame = col;
		cursorCount = row;
		if (cursorFrame < 0) {
			cursorFrame = 0;
		} else if (cursorFrame >= mapWidth - 3) {
			cursorFrame = mapWidth - 3;
		}
		if (cursorCount < 0) {
			cursorCount = 0;
		} else if (cursorCount >= mapHeight - 3) {
			cursorCount = mapHeight - 3;
		}
	}

	/**
	 * Forgets the minimap and hides it.
	 */
	private static void resetMap() {
		cursorImage = null;
		releaseImageAt(46);

		mapTiles2 = null;
		mapWidth = mapHeight = 0;
		cursorX = cursorY = 0;
		cursorFrame = cursorCount = 0;
		castTimer = -1;
	}

	/**
	 * Draws the 3 by 3 window of the minimap in the top-right corner, 16 pixels per cell.
	 */
	private static void drawMap(SpriteRenderer r, Graphics g) {
		if (castTimer == -1) {
			return;
		}

		int startCol = cursorFrame;
		int endCol = cursorFrame + 2;
		int startRow = cursorCount;
		int endRow = cursorCount + 2;

		if (startRow < 0) {
			startRow = 0;
		}
		if (endRow >= mapHeight) {
			endRow = mapHeight - 1;
		}
		if (startCol < 0) {
			startCol = 0;
		}
		if (endCol >= mapWidth) {
			endCol = mapWidth - 1;
		}

		int i, j;
		int tile, angle, sx, sy, tx, srcX;
		g.setColor(0x242425);

		for (i = startRow; i <= endRow; i++) {
			for (j = startCol; j <= endCol; j++) {
				tile = mapTiles2[i][j];
				tx = (tile & 0xfff) - 1;
				angle = (tile & 0xf000) >> 12;
				// The window starts at x 190 and y 2 on screen.
				sx = 192 + (j << 4) - (cursorFrame << 4) - 2;
				sy = 4 + (i << 4) - (cursorCount << 4) - 2;
				srcX = tx << 4;

				if (tx >= 0 && collisionMap[castTimer][i][j]) {
					// Only seen, non-empty cells are drawn; the current cell also gets the marker
					// from x 112 of the same image.
					r.drawRegion(cursorImage, srcX, 0, 16, 16, angle, sx, sy, 0);
					if (cursorX == j && cursorY == i) {
						r.drawRegion(cursorImage, 112, 0, 16, 16, 0, sx, sy, 0);
					}
				}
			}
		}
	}

	/**
	 * Drops the plane arrays; tile images and the buffer are dropped by releaseAll.
	 */
	private static void clearPlanes() {
		tilesPerRow = null;
		planeRows = null;
		planeCols = null;
		planeCellW = null;
		planeCellH = null;
		planeCells = null;
	}

	/**
	 * The offset is kept in sceneId because loadPlaneImages picks its sprite table by it. Each plane
	 * stores its column count before its row count, and cells are read as [row][col].
	 */
	private static void loadPlanes(int index, int offset) {
		try {
			sceneId = offset;
			DataInputStream dis = openResourceAt("/p" + index + ".bin", offset);
			planeCount = dis.readUnsignedByte();
			planeFlags = new byte[planeCount];
			planeRows = new short[planeCount];
			planeCols = new short[planeCount];
			planeCellW = new byte[planeCount];
			planeCellH = new byte[planeCount];
			planeCells = new short[planeCount][][];

			int i, j, k;

			for (i = 0; i < planeCount; i++) {
				planeFlags[i] = dis.readByte();
				planeCols[i] = dis.readShort();
				planeRows[i] = dis.readShort();
				planeCellW[i] = dis.readByte();
				planeCellH[i] = dis.readByte();
				// Cells are indexed [row][column].
				planeCells[i] = new short[planeRows[i]][planeCols[i]];

				// the last plane stores one byte per cell, the others a short
				if (i + 1 == planeCount) {
					for (j = 0; j < planeRows[i]; j++) {
						for (k = 0; k < planeCols[i]; k++) {
							planeCells[i][j][k] = dis.readByte();
						}
					}
				} else {
					for (j = 0; j < planeRows[i]; j++) {
						for (k = 0; k < planeCols[i]; k++) {
							planeCells[i][j][k] = dis.readShort();
						}
					}
				}
			}

			closeStream(dis);
		} catch (Exception e) {
			Log.error(e, "plfd");
		}
	}

	/**
	 * The last plane's flag selects demo mode. Plane 0 gives the map size, mapPixelWidth and
	 * mapPixelHeight, both used as camera bounds.
	 */
	private static void setupPlanes() {
		demoMode = planeFlags[planeCount - 1] == 1;

		mapRows = planeRows[0];
		mapCols = planeCols[0];
		cellWidth = planeCellW[0];
		cellHeight = planeCellH[0];
		mapPixelWidth = mapCols * cellWidth;
		mapPixelHeight = mapRows * cellHeight;

		auxRows = planeRows[2];
		auxCols = planeCols[2];
		auxTileW = planeCellW[2];
		auxTileH = planeCellH[2];
		// Plane 2 is the auxiliary layer; setupPlanes needs at least three planes.
		auxCount = auxRows * auxTileW;

		// The buffer is the screen rounded to whole cells plus one spare cell, so a partly
		// scrolled row or column always fits. Example with 16 px cells: 240 % 16 is 0, giving bufW
		// 240 / 16 * 16 + 16 = 256. 320 gives bufH 336, so bufCols is 16 and bufRows is 21.
		bufW = 240 + 240 % cellWidth;
		// A partly scrolled row or column needs one extra cell in the buffer.
		bufW = (bufW) / cellWidth * cellWidth + cellWidth;
		bufH = 320 + 320 % cellHeight;
		bufH = (bufH) / cellHeight * cellHeight + cellHeight;

		// Buffer size in cells; drawPlaneTiles wraps cell positions by these counts.
		bufRows = bufH / cellHeight;
		bufCols = bufW / cellWidth;

		// The buffer is created only when bufferedDraw is on.
		if (bufferedDraw) {
			offscreen = Image.createImage(bufW, bufH);
			offGraphics = offscreen.getGraphics();
		}

		// Tileset images must be ready before the first draw; loadPlaneImages loads them only when
		// none are held.
		loadPlaneImages();

		// cellShiftX and cellShiftY are shift amounts standing in for division by cell size. Tile
		// math stays correct only while cellWidth equals 1 << cellShiftX and cellHeight equals 1
		// << cellShiftY.
		if (demoMode) {
			// Demo mode uses cells 16 wide and 8 high.
			cellShiftX = 4;
			cellShiftY = 3;
		} else {
			cellShiftX = 4;
			cellShiftY = 4;
		}

		redrawAll = true;
	}

	/**
	 * Consecutive entries with the same background index share one Image. tilesPerRow[i] is tiles
	 * per image row, used to turn a tile index into a source x and y.
	 */
	public static void loadPlaneImages() {
		if (tileImages == null) {
			tileImages = new Image[ResourceNames.sceneTilesets[sceneId].length];
			tilesPerRow = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					final int v = ResourceNames.sceneTilesets[sceneId][i];
					// Consecutive entries with the same background index reuse the image already
					// created.
					if (i > 0 && ResourceNames.sceneTilesets[sceneId][i - 1] == v) {
						tileImages[i] = tileImages[i - 1];
					} else {
						tileImages[i] = Image.createImage("/" + ResourceNames.backgroundFiles[v]);
					}
				} catch (IOException e) {
					Log.error(e, "!!! /" + ResourceNames.backgroundFiles[ResourceNames.sceneTilesets[sceneId][i]]);
				}
				// tiles per row of the tileset image
				tilesPerRow[i] = (byte) (tileImages[i].getWidth() / planeCellW[i]);
			}
		}
	}

	/**
	 * Drops the tileset images; the next loadPlaneImages creates them again.
	 */
	public static void releasePlaneImages() {
		tileImages = null;
		System.gc();
	}

	/**
	 * Drops the plane data, tileset images, buffer and its renderer, then asks for garbage
	 * collection.
	 */
	private static void releaseAll() {
		planeCells = null;
		tileImages = null;
		planeRows = null;
		planeCols = null;
		planeCellW = null;
		planeCellH = null;
		offscreen = null;
		offGraphics = null;
		spriteRenderer = null;
		System.gc();
	}

	/**
	 * Draws planes 0 and 1 for the camera's view. Buffered, it keeps a wrapping offscreen buffer
	 * current by drawing only newly exposed cells and copies the view out of it; unbuffered, it
	 * draws every visible cell straight to the screen.
	 */
	private void drawPlanes(SpriteRenderer r, Graphics g) {
		if (tileImages == null) {
			return;
		}
		// The clip size is read here and restored at the end.
		final int oprevx = g.getClipWidth();
		final int oprevy = g.getClipHeight();

		int prevx, prevy, cwidth, cheight;
		prevx = camera.getX();
		prevy = camera.getY();
		cwidth = camera.width;
		cheight = camera.height;

		int sx, sy, ex, ey;

		// Visible cell range: with 16-pixel cells and camera x 200, columns 12 to 27 are visible.
		sx = prevx >> cellShiftX;
		ex = (prevx + cwidth) >> cellShiftX;

		sy = (prevy) / cellHeight;
		ey = (prevy + cheight) >> cellShiftY;
		if (sy < 0) {
			sy = 0;
		}
		if (ey >= mapRows) {
			ey = mapRows - 1;
		}
		if (sx < 0) {
			sx = 0;
		}
		if (ex >= mapCols) {
			ex = mapCols - 1;
		}

		// The range is clamped against plane 0 rows (mapRows) and columns (mapCols) before any
		// tile is read.
		if (dialogOpen) {
			// No planes are drawn while scrolling text covers the screen.
			return;
		}

		if (bufferedDraw) {
			// Buffered tiles are drawn through a renderer bound to the buffer.
			spriteRenderer = getRenderer(offGraphics);

			// redraw only the rows and columns that scrolled into view
			if (redrawAll) {
				// A full redraw covers the whole visible range and records it.
				drawLeft = sx;
				drawRight = ex;
				drawTop = sy;
				drawBottom = ey;
				drawPlaneTiles(spriteRenderer, offGraphics, drawLeft, drawTop, drawRight, drawBottom, true, 0, 0);
				redrawAll = false;
			} else {
				// When the view moved right only the columns past drawRight are drawn; when it
				// moved left, only those before drawLeft.
				if (sx != drawLeft || ex != drawRight) {
					if (ex > drawRight) {
						drawPlaneTiles(spriteRenderer, offGraphics, drawRight + 1, sy, ex, ey, true, 0, 0);
					} else {
						drawPlaneTiles(spriteRenderer, offGraphics, sx, sy, drawLeft - 1, ey, true, 0, 0);
					}
					drawLeft = sx;
					drawRight = ex;
				}
				// Rows follow the same rule as columns.
				if (sy != drawTop || ey != drawBottom) {
					if (ey > drawBottom) {
						drawPlaneTiles(spriteRenderer, offGraphics, sx, drawBottom + 1, ex, ey, true, 0, 0);
					} else {
						drawPlaneTiles(spriteRenderer, offGraphics, sx, sy, ex, drawTop - 1, true, 0, 0);
					}
					drawTop = sy;
					drawBottom = ey;
				}
			}
			// the offscreen buffer wraps around, so the view is copied in up to four pieces
			int left, top, right, bottom;
			// The buffer wraps, so the view may be split. Example with bufW 256, width 240 and
			// camera x 200: left is 200 and right 184, so 56 pixels come from x 200 and the other
			// 184 from x 0, drawn at screen x 56.
			left = prevx % bufW;
			top = prevy % bufH;
			right = (prevx + cwidth) % bufW;
			bottom = (prevy + cheight) % bufH;
			// right > left and bottom > top mean the view does not wrap and one copy is enough.
			if (right > left) {
				if (bottom > top) {
					r.drawRegion(offscreen, left, top, cwidth, cheight, 0, 0, 0, 0);
				} else {
					r.drawRegion(offscreen, left, top, cwidth, cheight - bottom, 0, 0, 0, 0);
					// bottom
					r.drawRegion(offscreen, left, 0, cwidth, bottom, 0, 0, 0 + cheight - bottom, 0);
				}
			} else {
				if (bottom > top) {
					r.drawRegion(offscreen, left, top, cwidth - right, cheight, 0, 0, 0, 0);
					// right
					r.drawRegion(offscreen, 0, top, right, cheight, 0, 0 + cwidth - right, 0, 0);
				} else {
					r.drawRegion(offscreen, left, top, cwidth - right, cheight - bottom, 0, 0, 0, 0);
					// bottom
					r.drawRegion(offscreen, left, 0, cwidth - right, bottom, 0, 0, 0 + cheight - bottom, 0);
					// right
					r.drawRegion(offscreen, 0, top, right, cheight - bottom, 0, 0 + cwidth - right, 0, 0);
					// bottomright
					r.drawRegion(offscreen, 0, 0, right, bottom, 0, 0 + cwidth - right, 0 + cheight - bottom, 0);
				}
			}
		} else {
			// Unbuffered, every visible cell is drawn relative to the camera.
			drawPlaneTiles(r, g, sx, sy, ex, ey, false, prevx, prevy);
		}
		// Restores the clip size read on entry.
		g.setClip(0, 0, oprevx, oprevy);
	}

	/**
	 * Draws plane 0 and then plane 1 for rows sy to ey and columns sx to ex. Buffered, each cell
	 * goes to its wrapped buffer position; otherwise to its screen position relative to the
	 * camera.
	 */
	private static void drawPlaneTiles(SpriteRenderer r, Graphics g, final int sx, final int sy,
									   final int ex, final int ey,
									   final boolean buffered, int prevx, int prevy) {
		g.setColor(0x000000);
		int x, y;
		int tile, tileX, tileY;
		int angle, sx2, sy2, tx;

		// cell value: low 12 bits are tile index + 1, high 4 bits the transform
		if (buffered) {
			// x walks rows and y walks columns here.
			for (x = sy + 0; x <= ey + 0; x++) {
				for (y = sx; y <= ex; y++) {
					// Cells with stored value 0 give tile -1 and are skipped.
					tile = planeCells[0][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					// Column 20 with 16 buffer columns lands at 4 * 16 = 64.
					sx2 = (y % bufCols) << cellShiftX;
					sy2 = (x % bufRows) << cellShiftY;
					// Value 0x2005 gives tile 4 with transform 2; with 16 tiles per row it is read
					// from x 64, y 0.
					tileX = (tx % tilesPerRow[0]) << cellShiftX;
					tileY = (tx / tilesPerRow[0]) << cellShiftY;
					if (tx >= 0) {
						r.drawRegion(tileImages[0]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2,
								0);
					}
					tile = planeCells[1][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = (y % bufCols) << cellShiftX;
					sy2 = (x % bufRows) << cellShiftY;
					tileX = (tx % tilesPerRow[1]) << cellShiftX;
					tileY = (tx / tilesPerRow[1]) << cellShiftY;
					if (tx >= 0) {
						r.drawRegion(tileImages[1]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2
								, 0);
					}
				}
			}
		} else {
			for (x = sy + 0; x <= ey + 0; x++) {
				for (y = sx; y <= ex; y++) {
					tile = planeCells[0][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					// Unbuffered, cell positions are world positions minus the camera position.
					sx2 = y * cellWidth - prevx;
					sy2 = x * cellHeight - prevy;
					tileX = (tx % tilesPerRow[0]) << cellShiftX;
					tileY = (tx / tilesPerRow[0]) << cellShiftY;
					if (tx >= 0) {
						r.drawRegion(tileImages[0]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2,
								0);
					}
					tile = planeCells[1][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = (y << cellShiftX) - prevx;
					sy2 = (x << cellShiftY) - prevy;
					tileX = (tx % tilesPerRow[1]) << cellShiftX;
					tileY = (tx / tilesPerRow[1]) << cellShiftY;
					if (tx >= 0) {
						r.drawRegion(tileImages[1]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2
								, 0);
					}
				}
			}
		}
	}

	/**
	 * saveState records the flag as 1 or 0 after the screen switch.
	 */
	public final void setPendingFlag(boolean pending) {
		// The screen switch comes first, and its enter action resets saveState to 0 before the
		// value is set here.
		setScreen(33, 4, null);
		if (pending) {
			saveState = 1;
		} else {
			saveState = 0;
		}
	}


    /**
     * Returns to the screen the save was opened from, running only the save screen's leave step,
     * so the game screen is not rebuilt.
     */
    private void onSaveSelected()
    {
        setScreen(prevScreenId, 2, null);
    }

    /**
     * Enter action of the save screen: starts at state 0 with the tick counter cleared, and
     * freezes the scene by clearing ready2.
     */
    private static void resetSaveState()
    {
        saveTimer = 0;
        saveState = 0;
        ready2 = false;
    }

    /**
     * In state 1, confirm starts saving and back leaves without saving. In state 2 either key
     * leaves early.
     */
    private void updateSaveConfirm()
    {
        if(saveState == 1)
        {
            if(BaseScreen.isKeyPressed(48))
                saveState = 0;
            else
            if(BaseScreen.isKeyPressed(64))
            {
                onSaveSelected();
                ready2 = true;
            }
        } else
        if(saveState == 2)
        {
            if(BaseScreen.isKeyPressed(48))
            {
                onSaveSelected();
                ready2 = true;
            } else
            if(BaseScreen.isKeyPressed(64))
            {
                onSaveSelected();
                ready2 = true;
            }
        }
    }

    /**
     * In state 0 the save runs on the fifth tick, so the saving message is painted for a few
     * frames first. In state 2 the screen returns by itself about 16 ticks after success.
     */
    private void updateSaveWait()
    {
        if(saveState == 0)
        {
            saveTimer++;
            if(saveTimer == 5)
            {
                // A save that fails goes back to the question instead of state 2.
                if(saveGameData())
                    saveState = 2;
                else
                {
                    // The question is shown again and the counter restarts for the next attempt.
                    saveState = 1;
                    saveTimer = 0;
                }
            }
        } else
        if(saveState == 2)
        {
            // The counter keeps running from 5, so it passes 20 sixteen ticks after the save.
            saveTimer++;
            if(saveTimer > 20)
            {
                onSaveSelected();
                ready2 = true;
            }
        }
    }

    /**
     * Shows one centred message for each state: asking, saving or saved.
     */
    private void drawSaveStatus(SpriteRenderer renderer, Graphics graphics)
    {
        if(saveState == 1)
            drawCenteredBox(renderer, graphics, "\u662F\u5426\u4FDD\u5B58\u6E38\u620F", 0xffffff);
        else
        if(saveState == 0)
            drawCenteredBox(renderer, graphics, "\u6B63\u5728\u4FDD\u5B58\u6E38\u620F", 0xffffff);
        else
        if(saveState == 2)
            drawCenteredBox(renderer, graphics, "\u6E38\u620F\u4FDD\u5B58\u6210\u529F", 0xffffff);
        drawIconOne(renderer);
        drawIconFour(renderer);
    }
	
	/**
	 * Writes the game to record 1 of the record store named Xy3 and returns whether that worked.
	 */
	private static boolean saveGameData()
    {
        RecordStore store = null;
        try  {
			store = RecordStore.openRecordStore("Xy3", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Record layout, big-endian: scene id, position, hit points, qi and experience with
            // their maxima as ints, four shorts, the hit count and the shop flag, then bag,
            // equipment, skills, eight quick slots, flags and the seen map.
            DataOutputStream out;
            (out = new DataOutputStream(byteStream)).writeInt(sceneId);
            out.writeInt(Actor.player.posX);
            out.writeInt(Actor.player.posY);
            out.writeInt(Actor.player.hp);
            out.writeInt(Actor.player.maxHp);
            out.writeInt(Actor.player.mp);
            out.writeInt(Actor.player.maxMp);
            out.writeInt(Actor.player.exp);
            out.writeInt(Actor.player.maxExp);
            out.writeShort(Actor.player.attack);
            out.writeShort(Actor.player.defense);
            out.writeShort(Actor.player.agility);
            out.writeShort(Actor.player.intellect);
            out.writeInt(Actor.player.hitCount);
            out.writeBoolean(shopOpen);
            out.writeShort(inventory.count);
            for (int invIndex = 0; invIndex < inventory.count; invIndex++)
            {
                Item item = inventory.items[invIndex];
                // A bag entry is its id and its count, the count as one byte.
                out.writeShort(item.id);
                out.writeByte(item.count);
            }
            // Equipment is stored as ids in slot order, -1 for an empty slot.
            out.writeShort(equipList.count);
            for (int equipIndex = 0; equipIndex < equipList.count; equipIndex++)
                out.writeShort(equipList.items[equipIndex].id);

            // A skill is its id and stage.
            out.writeShort(magicList.size);
            for (int magicIndex = 0; magicIndex < magicList.size; magicIndex++)
            {
                Unit unit = (Unit)magicList.get(magicIndex);
                out.writeShort(unit.id);
                out.writeByte(unit.stage);
            }

            for (int index = 0; index < 8; index++)
            {
                Object obj;
                if((obj = itemSlots.get(index)) == null)
                {
                    // Slot kinds are -1 for empty, 0 for an item and 1 for a skill, each followed
                    // by a 2-byte id (-1 when empty).
                    out.writeByte(-1);
                    out.writeShort(-1);
                } else
                if(obj instanceof Item)
                {
                    out.writeByte(0);
                    out.writeShort(((Item)obj).id);
                } else
                {
                    out.writeByte(1);
                    out.writeShort(((Unit)obj).id);
                }
            }

            // The flag count is written first so loading reads exactly that many.
            out.writeShort(flagArray.length);
            for (int i = 0; i < flagArray.length; i++)
                out.writeShort(flagArray[i]);

            if(collisionMap != null)
            {
                // Seen-map sizes are each written as one byte per level, and a missing level or
                // row as 0.
                out.writeByte(collisionMap.length);
                for (int mapIdx = 0; mapIdx < collisionMap.length; mapIdx++)
                    if(collisionMap[mapIdx] == null)
                        out.writeByte(0);
                    else
                    {
                        out.writeByte(collisionMap[mapIdx].length);
                        for (int rowIdx = 0; rowIdx < collisionMap[mapIdx].length; rowIdx++)
                            if(collisionMap[mapIdx][rowIdx] == null)
                                out.writeByte(0);
                            else
                            {
                                out.writeByte(collisionMap[mapIdx][rowIdx].length);
                                for (int colIdx = 0; colIdx < collisionMap[mapIdx][rowIdx].length; colIdx++)
                                    out.writeBoolean(collisionMap[mapIdx][rowIdx][colIdx]);

                            }

                    }

            } else
            {
                out.writeByte(0);
            }
            byte[] record = byteStream.toByteArray();
            // The game always lives in record 1, updated in place once it exists.
            if(store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            out.close();
            return true;
        }
        catch(Exception SaveEx)
        {
            Exception exception = SaveEx;
            Log.error(exception, "!!!save ");
            // The store is closed on this path too, so a later save or delete finds it closed.
            try { store.closeRecordStore(); } catch (Exception e2) {}
            return false;
        }
    }

    /**
     * Reads record 1 of the record store named Xy3 back in the order saveGameData writes it,
     * rebuilding the bag, equipment, skills and quick slots as live objects.
     */
    private static void loadGameData()
    {
        RecordStore store = null;
        try  {
			
			store = RecordStore.openRecordStore("Xy3", false);
            byte[] buffer = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream in;
            // The saved position goes into spawnX and spawnY for the scene to use.
            sceneId = (in = new DataInputStream(byteStream)).readInt();
            spawnX = in.readInt();
            spawnY = in.readInt();
            savedHp = in.readInt();
            savedMaxHp = in.readInt();
            savedMp = in.readInt();
            savedMaxMp = in.readInt();
            savedExp = in.readInt();
            savedMaxExp = in.readInt();
            savedAttack = in.readShort();
            savedDefense = in.readShort();
            agility = in.readShort();
            intellect = in.readShort();
            hitCount = in.readInt();
            shopOpen = in.readBoolean();
            inventory.clear();
            // The bag is replaced by a new list object.
            inventory = new ItemList();
            short count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                short id = in.readShort();
                byte size = in.readByte();
                // Each bag entry is rebuilt by adding its id count times.
                for(int j = 0; j < size; j++)
                    inventory.addById(id);

            }

            equipList.clear();
            equipList = new ItemList(5);
            count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                short id;
                if((id = in.readShort()) != -1)
                {
                    // Equipped items are looked up by id in the rebuilt bag, so the slot holds the
                    // same object as the bag entry.
                    Item item;
                    (item = inventory.findById(id)).isEquipped = true;
                    equipList.set(item, i);
                } else
                {
                    // An id of -1 restores an empty slot.
                    equipList.set(new Item(), i);
                }
            }

            magicList.clear();
            count = in.readShort();
            for(int i = 0; i < count; i++)
            {
                Unit unit = new Unit(in.readShort());
                byte stage = in.readByte();
                // A skill saved at stage 3 is advanced twice from a new Unit.
                for(int j = 1; j < stage; j++)
                    unit.advanceStage();

                magicList.add(unit);
            }

            itemSlots.clear();
            itemSlots.setSize(8);
            for(int i = 0; i < 8; i++)
            {
                byte type = in.readByte();
                short id = in.readShort();
                if(type == 0)
                {
                    // Quick slots are matched by id against the rebuilt bag and skills, first
                    // match wins; no match leaves the slot empty.
                    for(int j = 0; j < inventory.count; j++)
                    {
                        Item item = inventory.items[j];
                        if(id == item.id)
                        {
                            itemSlots.set(item, i);
                            break;
                        }
                    }

                } else
                if(type == 1)
                {
                    for(int j = 0; j < magicList.size; j++)
                    {
                        Unit unit = (Unit)magicList.get(j);
                        if(id == unit.id)
                        {
                            itemSlots.set(unit, i);
                            break;
                        }
                    }

                } else
                {
                    itemSlots.set(null, i);
                }
            }

            // Flags beyond the saved count keep their current values.
            count = in.readShort();
            for(int i = 0; i < count; i++)
                flagArray[i] = in.readShort();

            // Seen-map sizes are read as signed bytes, and only positive sizes allocate arrays.
            if((count = in.readByte()) > 0)
            {
                collisionMap = new boolean[count][][];
                for(int i = 0; i < count; i++)
                {
                    byte size;
                    if((size = in.readByte()) > 0)
                    {
                        collisionMap[i] = new boolean[size][];
                        for(int j = 0; j < size; j++)
                        {
                            byte size2;
                            if((size2 = in.readByte()) > 0)
                            {
                                collisionMap[i][j] = new boolean[size2];
                                for(int k = 0; k < size2; k++)
                                    collisionMap[i][j][k] = in.readBoolean();

                            }
                        }

                    }
                }

            }
            store.closeRecordStore();
            closeStream(in);
        }
        catch(Exception LodEx)
        {
            Exception exception = LodEx;
            Log.error(exception, "!!!lod");
            try { store.closeRecordStore(); } catch (Exception e2) {}
        }
    }

    /**
     * True only when the record store exists and has at least one record; any failure counts as no
     * save.
     */
    private static boolean hasSavedGame()
    {
        try {
			RecordStore store = RecordStore.openRecordStore("Xy3", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            if(records > 0){
                return true;
            }
        }
        catch(Exception RecHasEx) { }
        return false;
    }

    /**
     * Maps pixel x, y to a diamond cell of plane 2. A point near its box's centre takes the box
     * column with an even row; otherwise it takes the offset box with an odd row. Example with 32
     * by 16 cells: x 40, y 10 gives column 1, row 0, while x 4, y 2 gives column 0, row 1.
     */
    private static int computeTileKey(int x, int y)
    {
        int offsetX = 0;
        int offsetY = 0;
        int worldX = x / auxTileW * auxTileW + auxTileW / 2;
        int worldY = y / auxTileH * auxTileH + auxTileH / 2;
        int dx = (x - worldX) * auxTileH / 2;
        int dy = (y - worldY) * auxTileW / 2;
        // The diamond test scales each offset by the other side so both axes weigh the same.
        if(Math.abs(dx) + Math.abs(dy) <= (auxTileW * auxTileH) / 4)
        {
            offsetX = (x = x / auxTileW) // column
                    ;
            offsetY = (y = y / auxTileH) * 2 // row
                    ;
        } else
        {
            x = (x -= auxTileW / 2) // column
                    ;
            y = (y -= auxTileH / 2) // row
                    ;
            offsetX = x / auxTileW;
            offsetY = y / auxTileH * 2 + 1;
        }
        // Column goes in the high 16 bits and row in the low 16.
        return offsetX << 16 | offsetY;
    }

    /**
     * Packs column in the high 16 bits and row in the low: x 40, y 20 with 16-pixel cells gives 2
     * << 16 | 1.
     */
    private static int computeCoarseKey(int x, int y)
    {
        return (x /= cellWidth // column
               ) << 16 | (y /= cellHeight // row
               );
    }
	
	/**
	 * Turns a position into two diagonal coordinates packed high and low. Example with map 320 by
	 * 320 and 32 by 16 aux cells: x 0, y 0 becomes 320 and 328, half is 16, px 160, giving 30 <<
	 * 16 plus 10.
	 */
	public static int computeIsoKey(int x, int y)
    {
        int px, py;
        int half;
        x += mapPixelWidth;
        y += mapPixelHeight + (auxTileH >> 1);
        half = auxTileW >> 1;
        px = x >> 1;
        py = y;
        return ((py + px) / half << 16) + (py - px) / half;
    }

    /**
     * Returns the tile index at a position on layer, or -1 when outside the map or empty. direct
     * takes cell coordinates; otherwise pixels are converted, and layer 2 can use the diamond
     * mapping when precise is set. Stored values are index + 1, so 0 becomes -1.
     */
    public static int getTileValue(int x, int y, int layer, boolean precise, boolean direct)
    {
        if(direct)
            if(x >= 0 && y >= 0 && x < mapCols && y < mapRows)
                return planeCells[layer][y][x] - 1;
            else
                return -1;
        int key;
        // Layer 2 is checked against the auxiliary plane's size, other layers against plane 0.
        if(layer == 2)
        {
            key = computeCoarseKey(x, y);
            if(precise)
                key = computeTileKey(x, y);
            int col = (key & 0xffff0000) >> 16;
            int row = key & 0xffff;
            if(col >= 0 && row >= 0 && col < auxCols && row < auxRows)
                return planeCells[layer][row][col] - 1;
            else
                return -1;
        }
        key = computeCoarseKey(x, y);
        int col = (key & 0xffff0000) >> 16;
        int row = key & 0xffff;
        if(col >= 0 && row >= 0 && col < mapCols && row < mapRows)
            return planeCells[layer][row][col] - 1;
        else
            return -1;
    }

    /**
     * Sorts the first l actors for painting. Outside demo mode it is a merge sort by depth, posY
     * times depthFactor, ascending, so lower actors are painted later.
     */
    private void sortByArea(Actor actors[], int l)
    {
        if(l > 1)
        {
            Actor alpha[] = new Actor[l >> 1];
            Actor bravo[] = new Actor[l - (l >> 1)];
            for(int i = 0; i < l >> 1; i++)
                alpha[i] = actors[i];

            for(int i = l >> 1; i < l; i++)
                bravo[i - (l >> 1)] = actors[i];

            sortByArea(alpha, l >> 1);
            sortByArea(bravo, l - (l >> 1));
            // In demo mode the sorted halves are not copied back; every pair in the array passed
            // in is compared with the isometric bounds test and swapped when it holds.
            if(demoMode)
            {
                for(int i = 0; i < l; i++)
                {
                    for(int j = i + 1; j < l; j++)
                    {
                        int stats_i;
                        int off_ix = (short)((stats_i = computeIsoKey(actors[i].posX, actors[i].posY * actors[i].depthFactor)) & 0xffff);
                        int off_iy = (short)(stats_i >> 16 & 0xffff);
                        int off_i2x = off_iy + actors[i].bounds[2];
                        int off_i2y = off_ix + actors[i].bounds[3];
                        int stats_j;
                        int off_jx = (short)((stats_j = computeIsoKey(actors[j].posX, actors[j].posY * actors[j].depthFactor)) & 0xffff);
                        int off_jy = (short)(stats_j >> 16 & 0xffff);
                        int off_j2x = off_jy + actors[j].bounds[2];
                        int off_j2y = off_jx + actors[j].bounds[3];
                        if(off_i2y > off_jx && off_i2x > off_jy && (off_ix >= off_j2y || off_iy >= off_j2x))
                        {
                            Actor t = actors[j];
                            actors[j] = actors[i];
                            actors[i] = t;
                        }
                    }

                }

            } else
            {
                // The merged result is written back into actors.
                mergeSorted(actors, alpha, bravo, l >> 1, l - (l >> 1));
            }
        }
    }

    /**
     * Merges two sorted halves into actors; on equal depth the left half goes first, keeping equal
     * actors in order.
     */
    private void mergeSorted(Actor actors[], Actor alpha[], Actor bravo[], int alen, int blen)
    {
        int a = 0;
        int b = 0;
        for(int i = 0; i < alen + blen; i++)
            if(a < alen && b < blen && compareArea(alpha[a], bravo[b]))
                actors[i] = alpha[a++];
            else
            if(a < alen && b < blen && !compareArea(alpha[a], bravo[b]))
                actors[i] = bravo[b++];
            else
            if(a >= alen)
                actors[i] = bravo[b++];
            else
            if(b >= blen)
                actors[i] = alpha[a++];

    }

    /**
     * Orders actors by posY times depthFactor; ties count as in order.
     */
    private static boolean compareArea(Actor a1, Actor a2)
    {
        return a1.posY * a1.depthFactor <= a2.posY * a2.depthFactor;
    }

    /**
     * Reads a signed big-endian short: bytes 0xFF 0xFE give -2.
     */
    public static short readShortAt(byte data[], int offset)
    {
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    /**
     * Returns the raw byte at offset.
     */
    public static byte readByteAt(byte data[], int offset)
    {
        return (byte)data[offset];
    }

    /**
     * Fills all of dest from src starting at offset and returns dest.
     */
    private static byte[] copyBytes(byte src[], int offset, byte dest[])
    {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return dest;
    }

    /**
     * Returns image id from the cache, creating it from ImageTable.paths on first use. If creation
     * fails the error is logged, null is returned and the next call tries again.
     */
    public static Image getImage(int id)
    {
        if(imageCache[id] == null)
            try
            {
                imageCache[id] = Image.createImage(ImageTable.paths[id]);
            }
            catch(IOException exception)
            {
                Log.error(exception, (new StringBuffer()).append("!!! ").append(ImageTable.paths[id]).toString());
            }
        return imageCache[id];
    }

    /**
     * Loads every listed image into the cache.
     */
    private static void loadImages(int ids[])
    {
        for(int i = 0; i < ids.length; i++)
            getImage(ids[i]);
    }

    /**
     * Drops the cache entries of the listed ids.
     */
    private static void releaseImages(int ids[])
    {
        for(int i = 0; i < ids.length; i++)
            imageCache[ids[i]] = null;
    }

    /**
     * Clears the first cache slot holding this image; null is ignored.
     */
    private static void releaseImage(Image image)
    {
        if(image == null)
            return;
        for(int i = 0; i < imageCache.length; i++)
            if(image.equals(imageCache[i]))
            {
                imageCache[i] = null;
                return;
            }
    }
	
	/**
	 * Drops one cache entry so the image can be collected once nothing else refers to it.
	 */
	private static void releaseImageAt(int index) {
		imageCache[index] = null;
	}

    /**
     * Game loop: each pass updates input and logic unless the canvas is hidden, then repaints and
     * waits about 50 ms. An exception is printed and the loop goes on; when menuOpen is set the
     * sound stops and the MIDlet quits.
     */
    public final void run()
    {
        while (!menuOpen) {
            try
            {
                long time = System.currentTimeMillis();
                if(!pausedAnim)
                {
                    updateScreen();
                    processKeys();
                }
                repaint();
                serviceRepaints();
                // About 20 passes per second, plus the time the work takes.
                sleepFrame(50);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        stopSound(trackIndex);
        Main.quit();
    }

    /**
     * Busy-waits with yields for at least millis milliseconds, so other threads keep running.
     */
    private static void sleepFrame(int millis)
    {
        long start = System.currentTimeMillis();
        do
            Thread.yield();
        while(System.currentTimeMillis() - start < millis);
    }

    /**
     * When the canvas is hidden, the sound stops and, unless already paused, keys are reset, the
     * player's action is set to 0 on the game screen and the game pauses.
     */
    public final void hideNotify()
    {
        if(!pausedAnim)
        {
            pausedAnim = true;
            stopSound(trackIndex);
        }
        if(!paused)
        {
            BaseScreen.resetKeys();
            if(screenId == 10 && Actor.player != null)
                Actor.player.setAction(0);
            pauseGame();
        }
    }

    /**
     * When shown again updates resume. hideNotify leaves the game paused, so the music returns
     * through resumeGame when back is pressed on the pause screen.
     */
    public final void showNotify()
    {
        if(pausedAnim)
        {
            pausedAnim = false;
            if(!paused)
                playSound(trackIndex, trackLoops);
        }
    }
	
	/**
	 * Opens a class-path resource; the leading slash in name makes the path absolute.
	 */
	private static DataInputStream openResource(String name) {
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

    /**
     * Opens an indexed archive positioned at record index. The header is a record count and six
     * bytes per record: a 4-byte end offset and a 2-byte field. A field of -1 starts reading where
     * the previous record ended; any other value k starts where record k starts. Offsets count
     * from the end of the index.
     */
    private static DataInputStream openResourceAt(String name, int index) throws Exception
    {
        DataInputStream in;
        // resourceCount and resourceIndex now describe this archive until the next one is opened.
        resourceCount = (in = new DataInputStream(name.getClass().getResourceAsStream(name))).readUnsignedShort();
        resourceIndex = new byte[resourceCount * 6];
        in.readFully(resourceIndex, 0, resourceCount * 6);
        int offset = 0;
        short count;
        int i;

        if((count = (short)readUnsigned(resourceIndex, index * 6 + 4, 2)) == -1)
        {
            if(index > 0)
                offset = readUnsigned(resourceIndex, (index - 1) * 6, 4);
            else
                offset = 0;
            for(i = index - 1; offset == -1; offset = readUnsigned(resourceIndex, (i + 1) * 6, 4))
                i--;
        } else
        {
            if(count > 0)
                offset = readUnsigned(resourceIndex, (count - 1) * 6, 4);
            else
                offset = 0;
            for(i = count - 1; offset == -1; offset = readUnsigned(resourceIndex, (i + 1) * 6, 4))
                i--;
        }

        // Positions the stream at the record's first byte.
        in.skip(offset);
        return in;
    }

    /**
     * Closes the stream and drops the archive index, so getRecordOffsetDelta must be called before
     * this.
     */
    private static void closeStream(DataInputStream in)
        throws IOException
    {
        in.close();
        resourceIndex = null;
        System.gc();
    }

    /**
     * Returns record index's length as its end offset minus the previous record's end: ends 100
     * and 250 give record 1 a length of 150.
     */
    private static int getRecordOffsetDelta(int index)
    {
        int offset = 0;
        int nextOffset = 0;
        if(index > 0)
            offset = readUnsigned(resourceIndex, (index - 1) * 6, 4);
        nextOffset = readUnsigned(resourceIndex, index * 6, 4);
        return nextOffset - offset;
    }

    /**
     * Reads len bytes big-endian as an unsigned value: 0x01 0x2C gives 300. A 4-byte value of all
     * ones comes back as -1.
     */
    public static int readUnsigned(byte arr[], int offset, int len)
    {
        int n = 0;
        for(int i = 0; i < len; i++)
            n = n << 8 | arr[offset + i] & 0xff;
        return n;
    }

    /**
     * Reads one value in the given format: 1 is a byte, 0 a short and anything else an int;
     * unsigned picks the unsigned forms of the byte and short reads.
     */
    private static int readValue(DataInputStream in, int type, boolean unsigned)
        throws IOException
    {
        if(type == 1)
            if(unsigned)
                return in.readUnsignedByte();
            else
                return in.readByte();
        if(type == 0)
            if(unsigned)
                return in.readUnsignedShort();
            else
                return in.readShort();
        else
            return in.readInt();
    }

    /**
     * Fills the whole 240 by 320 screen with one colour.
     */
    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Registers button 1 in the bottom-left corner, 18 by 18, drawn from image 44.
     */
    private static void drawIconOne(SpriteRenderer drawing)
    {
        drawing.addButton(1, getImage(0x2c), 0, 302, 0, 20, 18, 18);
    }

    /**
     * Registers button 2 in the bottom-right corner, 18 by 18, drawn from image 44.
     */
    private static void drawIconTwo(SpriteRenderer drawing)
    {
        drawing.addButton(2, getImage(0x2c), 222, 302, 0, 20, 18, 18);
    }

    /**
     * Registers button 3 at the same bottom-left place as button 1.
     */
    private static void drawIconThree(SpriteRenderer drawing)
    {
        drawing.addButton(3, getImage(0x2c), 0, 302, 0, 20, 18, 18);
    }

    /**
     * Registers button 4 at the same bottom-right place as button 2.
     */
    private static void drawIconFour(SpriteRenderer drawing)
    {
        drawing.addButton(4, getImage(0x2c), 222, 302, 0, 20, 18, 18);
    }
	
	/**
	 * Registers button 5 centred on the screen, the sound question's middle button.
	 */
	private static void drawSoundIcon(SpriteRenderer renderer) {
		renderer.addButton(5, getImage(0x2c), 120, 160, 0, 3, 18, 18);
	}

    /**
     * Returns a renderer for g from the shared pool.
     */
    public final SpriteRenderer getRenderer(Graphics g)
    {
        return RendererPool.obtain(g);
    }

    /**
     * For the first 40 paints, while any of the three hint flags is set, draws four characters in
     * green at the screen centre, spaced by the Latin letter width.
     */
    private static void drawKeyHint(SpriteRenderer drawing, Graphics g)
    {
        if(hintFrames < 40 && (hintFlagB || hintFlagA || hintFlagC))
        {
            short keys[] = {
                72, 105, 81, 78
            };
            g.setColor(65280);
            for(int i = 0; i < keys.length; i++)
                g.drawChar((char)keys[i], 120 + asciiCharWidth * i, 160, 17);

            hintFrames++;
        }
    }
	
	/**
	 * Enter action of the promo screen: loads image 26.
	 */
	private static void loadPromo() {
		getImage(0x1a);
	}

    /**
     * Confirm opens the more-games link and back quits the MIDlet.
     */
    private static void handleExitInput()
    {
        if(BaseScreen.isKeyPressed(48)){
			Main.openMoreGames();
		}
        else if(BaseScreen.isKeyPressed(64)){
			Main.quit();
		}
    }

    /**
     * Draws image 26 on black with two centred lines of text above the middle, a third line just
     * below it, and the confirm and exit labels in the bottom corners.
     */
    private static void drawPromoScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(getImage(0x1a), 0, 0, 0);
        g.setColor(0xffffff);
        g.drawString("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", 240 - font.stringWidth("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F") >> 1, 160 - font.getHeight() - 3, 36);
        g.drawString("\u5C3D\u5728\u6E38\u620F\u9891\u9053", 240 - font.stringWidth("\u5C3D\u5728\u6E38\u620F\u9891\u9053") >> 1, 160, 36);
        g.drawString("wap.gamechannel.example", 240 - font.stringWidth("wap.gamechannel.example") >> 1, 163, 20);
        g.drawString("\u786E\u8BA4", 0, 320, 36);
        g.drawString("\u9000\u51FA", 240, 320, 40);
    }
}
