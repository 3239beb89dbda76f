package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScene extends BaseScreen implements Runnable, PlayerListener {

	public Main game;

	public boolean paused;

	public static Font font;
	public static final int lineHeight;
	public static final int labelSize;
	public static boolean confirmExit;
	public static boolean animsLoaded;
	public static boolean dialogOpen;
	public static final int STATE_EQUIP;
	public static final int CMD_BACK;
	public static boolean mapLoaded;
	public static int animIndex;
	public static int animCount;
	public static long lastTick;
	public static ObjectList effectPool;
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
	public static Image[] animImages;
	public static Animation[] animations;
	public static int animTotal;
	public static int[] animDurations;
	public static Actor[] actors;
	public static Actor[] buffDefs;
	public static int hpCurrent;
	public static int activeCount;
	public static int mpCurrent;
	public static int freeIndex;
	public static int attackPower;
	public static boolean hasSave;
	public static String dialogTitle;
	public static String[] dialogLines;
	public static int dialogPage;
	public static int dialogLineCount;
	public static boolean cameraFollow;
	public static final int dialogBoxH;
	public static final int dialogBoxY;
	public static final int panelY;
	public static final int buttonWidth;
	public static final int buttonHeight;
	public static final int buttonGap;
	public static final byte[] menuSoundIds;
	public static Image panelImage;
	public static boolean dialogOpen2;
	public static boolean fadeDone;
	public static int fadeMode;
	public static int fadeStep;
	public static Camera camera;
	public static Actor currentSkill;
	public static boolean cameraReady;
	public static int castTimer;
	public static short[][] mapTiles2;
	public static boolean[][][] collisionMap;
	public static int mapWidth;
	public static int mapHeight;
	public static int cursorX;
	public static int cursorY;
	public static Image cursorImage;
	public static int cursorFrame;
	public static int cursorCount;
	public static int gold;
	public static int dodgeCount;
	public static int critCount;
	public static boolean bufferedDraw;
	public static short[][][] animTable;
	public static Image[] effectImages;
	public static byte[] effectData;
	public static boolean effectActive;
	public static boolean demoMode;
	public static int effectIndex;
	public static short[] effectX;
	public static short[] effectY;
	public static byte[] dropTable;
	public static byte[] lootTable;
	public static byte[] planeFlags;
	public static Image offscreen;
	public static Graphics offGraphics;
	public static SpriteRenderer offBatch;
	public static int bufW;
	public static int bufH;
	public static int mapCols;
	public static int mapCols2;
	public static int cellWidth;
	public static int cellHeight;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int miniMapX;
	public static int drawLeft;
	public static int drawRight;
	public static int chatScroll;
	public static int chatLines;
	public static int auxRows;
	public static int auxCols;
	public static int auxTileW;
	public static int auxTileH;
	public static int auxCount;
	public static int creditsIndex;

	/**
	 * Layout from offset mapLayerCount: a count byte, then per layer an id short and a sub count
	 * byte, then per sub entry a tile short, a block count byte and blockCount * 10 raw bytes.
	 * Example: a block count of 3 copies 30 bytes. A zero count leaves the previous layer arrays
	 * in place.
	 */
	private static void loadLayers() {
		int p = mapLayerCount;
		layerCount2 = readByte2(mapTiles, p++);
		if (layerCount2 == 0) {
			return;
		}
		layerIds = new short[layerCount2];
		layerSizes = new short[layerCount2];
		layerTiles = new short[layerCount2][];
		mapLayers = new byte[layerCount2][][];
		for (int i = 0; i < layerCount2; i++) {
			layerIds[i] = readShort2(mapTiles, p);
			p += 2;
			byte subCount = readByte2(mapTiles, p++);
			layerSizes[i] = (short) subCount;
			layerTiles[i] = new short[subCount];
			mapLayers[i] = new byte[subCount][];
			for (int j = 0; j < subCount; j++) {
				layerTiles[i][j] = readShort2(mapTiles, p);
				p += 2;
				byte blockCount = readByte2(mapTiles, p++);
				mapLayers[i][j] = new byte[blockCount * 10];
				copyBytes(mapTiles, p, mapLayers[i][j]);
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
	 * The first call reads only the count header of /a.bin and sizes the caches. Each animation is
	 * read once and then kept. Images are ensured on every call. On an exception, whatever is
	 * cached is returned, which can be null.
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
				dis.readUnsignedShort();
				Animation anim = new Animation();
				anim.read(dis);
				closeStream(dis);
				animations[i] = anim;

				animDurations[i] = anim.flags;
			}
			ensureAnimImages(i);
		} catch (Exception e) {
			Log.error(e, "anim");
		}
		return animations[i];
	}

	public static void ensureAnimImages(int animIdx) {
		if (animImages == null) {
			animImages = new Image[ResourceNames.spriteFiles.length];
		}

		Animation anim = animations[animIdx];

		// When bit 0 of the flags is set, no images are loaded and no actor is updated. Images are
		// cached by sprite file index, so animations sharing a frame share one Image.
		if ((anim.flags & 0x1) == 0) {
			for (int i = 0; i < anim.frames.length; i++) {
				int imgidx = anim.frames[i];
				try {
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
	 * Keeps the actor objects and leaves freeIndex and attackPower unchanged, unlike allocActors.
	 */
	private static void resetActors() {
		hpCurrent = 0;
		activeCount = 0;
		for (int i = 0; i < mpCurrent; i++) {
			actors[i].reset();
			actors[i].frames = null;
			actors[i].slot = -1;
		}
	}

	private static void allocActors() {
		hpCurrent = 0;
		activeCount = 0;
		actors = new Actor[mpCurrent];
		buffDefs = new Actor[mpCurrent];
		for (int i = 0; i < mpCurrent; i++) {
			actors[i] = new Actor();
			actors[i].slot = -1;
		}
		freeIndex = mpCurrent;
		attackPower = 0;
	}

	/**
	 * Actors are handed out from the end of the array downward, starting at mpCurrent set by
	 * allocActors. The animation and its images are loaded before init so the actor can pick them
	 * up.
	 */
	public static Actor spawnActor(int animId, int field3) {
		loadAnim(animId);
		ensureAnimImages(animId);
		freeIndex--;
		Actor a = actors[freeIndex].init(freeIndex, animId, field3);
		actors[freeIndex].activate();
		attackPower++;
		return a;
	}

	private static void swapActors(Actor[] arr, int i, int j) {
		Actor tmp = arr[j];
		arr[j] = arr[i];
		arr[i] = tmp;
	}

	public static Actor getActor(int i) {
		return actors[i];
	}

	/**
	 * Slots below eventCount are never moved: the actor is reset in place, keeps its index as slot
	 * and gets flag 28. Higher slots are swapped toward the end before activeCount shrinks. Either
	 * way the visible list is rebuilt.
	 */
	private static void removeActor(int idx) {
		if (idx < eventCount) {
			int slot = idx;
			actors[idx].reset();
			actors[idx].slot = slot;
			actors[idx].setFlag(28, true);
		} else {
			for (int i = idx; i < activeCount
					&& idx < activeCount; i++) {
				if (actors[i].slot > -1) {
					actors[i + 1].slot--;
					actors[i].slot = -1;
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
	 * buffDefs[0..hpCurrent) holds actors with a slot, without flag 80 and with an animation whose
	 * bit 0 is clear.
	 */
	private static void collectVisible(int idx) {
		Actor actor;
		if ((actor = actors[idx]).slot > -1
				&& !actor.hasFlag(80)
				&& actor.animation != null
				&& (actor.animation.flags & 0x1) == 0) {
			buffDefs[hpCurrent] = actor;
			hpCurrent++;
		}
	}

	public static void updateVisible() {
		hpCurrent = 0;
		for (int i = 0; i < activeCount; i++) {
			collectVisible(i);
		}
	}

	/**
	 * Text is wrapped to 236 px with char 94 passed as the break marker. Index -1 skips the
	 * portrait, and images 14 and 15 are loaded only with it. closeDialog releases them.
	 */
	public static void startDialog(int index, String title, String text) {
		hasSave = true;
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

	private static void drawDialog(SpriteRenderer r, Graphics g) {
		if (hasSave) {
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
	 * Keeps text and images; closeDialog also drops those.
	 */
	private static void clearDialog() {
		hasSave = false;
		cameraFollow = true;
		dialogPage = 0;
		dialogLineCount = 0;
	}

	public static void closeDialog() {
		clearDialog();
		dialogTitle = null;
		dialogLines = null;
		releaseImage(panelImage);
		panelImage = null;
		releaseImageAt(14);
		releaseImageAt(15);
	}

	private static void advanceDialog() {
		if (keyPressed(16)) {
			clearKeys();
			int extralineskip = dialogLineCount % 2;
			// The page count is lineCount / 2 rounded up, e.g. 5 lines give pages 0..2. Pressing
			// on the last page only sets cameraFollow; the dialog stays open until closeDialog.
			if (dialogPage + 1 < (extralineskip == 0 ? 0 : 1) + (dialogLineCount) / 2) {
				dialogPage++;
			} else {
				cameraFollow = true;
			}
		}
	}

	private static void resetFade() {
		fadeMode = -1;
		fadeStep = 0;
		dialogOpen2 = true;
		fadeDone = false;
	}

	/**
	 * Odd types count fadeStep up from 0 to 10 and stay black when done. Even types count down
	 * from 10 to 0 and draw nothing when done.
	 */
	public static void startFade(int fadeType) {
		fadeMode = fadeType;
		fadeStep = 10;
		if (fadeType % 2 == 1) {
			fadeStep = 0;
		}

		dialogOpen2 = true;
		fadeDone = false;
	}

	private static void updateFade() {
		if (dialogOpen2) {
			if (fadeMode % 2 == 1) {
				fadeStep++;
				if (fadeStep >= 10) {
					fadeDone = true;
					dialogOpen2 = false;
					fadeStep = 10;
					return;
				}
			} else {
				fadeStep--;
				if (fadeStep < 0) {
					fadeDone = true;
					dialogOpen2 = false;
					fadeStep = 0;
				}
			}
		}
	}

	private static void drawFade(Graphics g) {
		if (fadeMode == -1) {
			return;
		}
		g.setColor(0);
		// fixed point, 16 fractional bits
		final int max = 0x010000;
		// Example: fadeStep 5 gives lvl 32768, half of each cell's width and height filled.
		int lvl = Math.min(fadeStep * (max) / 10, max);
		if (!fadeDone) {
			for (int y = 0; y < 15; y++) {
				for (int x = 0; x < 20; x++) {
					int nx = x * 240 / 20;
					int ny = y * 320 / 15;
					int nw = (x + 1) * 240 / 20 - nx;
					int nh = (y + 1) * 320 / 15 - ny;
					// Cells farther right and lower get a larger level, up to 3x for x * y = 64,
					// so the fade sweeps diagonally. lvl is at most 65536 and x * y at most 266,
					// so 2 * lvl * 266 stays well inside int.
					int nlvl = Math.min(lvl + 2 * lvl * (y * x) / 64, max);
					g.fillRect(nx + 0, ny + 0, nw * nlvl / max, nh * nlvl / max);
				}
			}
		} else if (fadeMode % 2 == 1) {
			g.fillRect(0, 0, 240, 320);
		}
	}

	private static void createCamera() {
		// In demo mode the camera bounds shrink by 12 px on every side.
		if (demoMode) {
			camera = new Camera(0, 0, 240, 320, 240 >> 1, 320 >> 1);
			camera.setBounds(12, 12, hudY - 12, hudWidth - 12);
			return;
		}
		camera = new Camera(0, 0, 240, 320, 240 >> 1, 256);
		camera.setBounds(0, 0, hudY, hudWidth);
	}

	/**
	 * A null actor is replaced by a fresh Actor so the camera still has a target. Setting
	 * effectActive forces a full buffer redraw after the jump.
	 */
	private static void followActor(Actor actor) {
		currentSkill = actor;
		if (currentSkill == null) {
			currentSkill = new Actor();
		}
		camera.followX(currentSkill.targetX, 0, 0, true);
		camera.followY(currentSkill.targetY, 0, 0, true);
		cameraReady = camera.isDone();
		effectActive = true;
	}

	private static void releaseCamera() {
		camera = null;
		currentSkill = null;
	}

	/**
	 * layerId -1 turns the map off, and other values index the 9 seen layers. Tiles load only
	 * while mapTiles2 is null, so a new mapIdx needs resetMap first. Seen flags survive resetMap.
	 */
	public static void loadMap(int mapIdx, int layerId) {
		castTimer = layerId;
		if (castTimer == -1) {
			return;
		}

		cursorImage = getImage(46);

		if (collisionMap == null) {
			collisionMap = new boolean[9][][];
		}

		if (mapTiles2 == null) {
			try {
				DataInputStream dis = openResource("/sm_" + mapIdx + ".bin");

				dis.readByte();
				byte format = dis.readByte();
				dis.readShort();
				dis.readShort();
				mapWidth = dis.readShort();
				mapHeight = dis.readShort();

				mapTiles2 = new short[mapHeight][mapWidth];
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
	 * The 3x3 view origin is clamped so the marked cell stays inside it. Example: mapWidth 10 and
	 * col 9 give cursorFrame 7, so columns 7..9 are shown. On maps narrower than 3, drawMap clamps
	 * the negative origin.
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

	private static void resetMap() {
		cursorImage = null;
		releaseImageAt(46);

		mapTiles2 = null;
		mapWidth = mapHeight = 0;
		cursorX = cursorY = 0;
		cursorFrame = cursorCount = 0;
		castTimer = -1;
	}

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
				sx = 192 + (j << 4) - (cursorFrame << 4) - 2;
				sy = 4 + (i << 4) - (cursorCount << 4) - 2;
				srcX = tx << 4;

				// Only seen cells with a tile are drawn. The current cell also gets the overlay
				// frame at x 112 of the cursor image.
				if (tx >= 0 && collisionMap[castTimer][i][j]) {
					r.drawRegion(cursorImage, srcX, 0, 16, 16, angle, sx, sy, 0);
					if (cursorX == j && cursorY == i) {
						r.drawRegion(cursorImage, 112, 0, 16, 16, 0, sx, sy, 0);
					}
				}
			}
		}
	}

	private static void clearPlanes() {
		effectData = null;
		effectX = null;
		effectY = null;
		dropTable = null;
		lootTable = null;
		animTable = null;
	}

	/**
	 * The offset is kept in gold because loadPlaneImages picks its sprite table by it. Each plane
	 * stores its column count before its row count, and cells are read as [row][col].
	 */
	private static void drawEffect(int index, int offset) {
		try {
			gold = offset;
			DataInputStream dis = openResourceAt("/p" + index + ".bin", offset);
			effectIndex = dis.readUnsignedByte();
			planeFlags = new byte[effectIndex];
			effectX = new short[effectIndex];
			effectY = new short[effectIndex];
			dropTable = new byte[effectIndex];
			lootTable = new byte[effectIndex];
			animTable = new short[effectIndex][][];

			int i, j, k;

			for (i = 0; i < effectIndex; i++) {
				planeFlags[i] = dis.readByte();
				effectY[i] = dis.readShort();
				effectX[i] = dis.readShort();
				dropTable[i] = dis.readByte();
				lootTable[i] = dis.readByte();
				animTable[i] = new short[effectX[i]][effectY[i]];

				// the last plane stores one byte per cell, the others a short
				if (i + 1 == effectIndex) {
					for (j = 0; j < effectX[i]; j++) {
						for (k = 0; k < effectY[i]; k++) {
							animTable[i][j][k] = (short) dis.readByte();
						}
					}
				} else {
					for (j = 0; j < effectX[i]; j++) {
						for (k = 0; k < effectY[i]; k++) {
							animTable[i][j][k] = dis.readShort();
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
	 * The last plane's flag selects demo mode. Plane 0 gives the map size: hudY is its pixel width
	 * and hudWidth its pixel height, both used as camera bounds.
	 */
	private static void setupPlanes() {
		demoMode = planeFlags[effectIndex - 1] == 1;

		mapCols = effectX[0];
		mapCols2 = effectY[0];
		cellWidth = dropTable[0];
		cellHeight = lootTable[0];
		hudY = mapCols2 * cellWidth;
		hudWidth = mapCols * cellHeight;

		auxRows = effectX[2];
		auxCols = effectY[2];
		auxTileW = dropTable[2];
		auxTileH = lootTable[2];
		auxCount = auxRows * auxTileW;

		// The buffer is the screen rounded to whole cells plus one spare cell, so a partly
		// scrolled row or column always fits. Example with 16 px cells: 240 % 16 is 0, giving bufW
		// 240 / 16 * 16 + 16 = 256. 320 gives bufH 336, so miniMapX is 16 and hudHeight is 21.
		bufW = 240 + 240 % cellWidth;
		bufW = (bufW) / cellWidth * cellWidth + cellWidth;
		bufH = 320 + 320 % cellHeight;
		bufH = (bufH) / cellHeight * cellHeight + cellHeight;

		hudHeight = bufH / cellHeight;
		miniMapX = bufW / cellWidth;

		if (bufferedDraw) {
			offscreen = Image.createImage(bufW, bufH);
			offGraphics = offscreen.getGraphics();
		}

		loadPlaneImages();

		// dodgeCount and critCount are shift amounts standing in for division by cell size. Tile
		// math stays correct only while cellWidth equals 1 << dodgeCount and cellHeight equals 1
		// << critCount.
		if (demoMode) {
			dodgeCount = 4;
			critCount = 3;
		} else {
			dodgeCount = 4;
			critCount = 4;
		}

		effectActive = true;
	}

	/**
	 * Consecutive entries with the same background index share one Image. effectData[i] is tiles
	 * per image row, used to turn a tile index into a source x and y.
	 */
	public static void loadPlaneImages() {
		if (effectImages == null) {
			effectImages = new Image[ResourceNames.spriteSizes[gold].length];
			effectData = new byte[effectImages.length];
			for (int i = 0; i < effectImages.length; i++) {
				try {
					final int v = ResourceNames.spriteSizes[gold][i];
					if (i > 0 && ResourceNames.spriteSizes[gold][i - 1] == v) {
						effectImages[i] = effectImages[i - 1];
					} else {
						effectImages[i] = Image.createImage("/" + ResourceNames.backgroundFiles[v]);
					}
				} catch (IOException e) {
					Log.error(e, "!!! /" + ResourceNames.backgroundFiles[ResourceNames.spriteSizes[gold][i]]);
				}
				// tiles per row of the tileset image
				effectData[i] = (byte) (effectImages[i].getWidth() / dropTable[i]);
			}
		}
	}

	public static void releasePlaneImages() {
		effectImages = null;
		System.gc();
	}

	private static void releaseAll() {
		animTable = null;
		effectImages = null;
		effectX = null;
		effectY = null;
		dropTable = null;
		lootTable = null;
		offscreen = null;
		offGraphics = null;
		offBatch = null;
		System.gc();
	}

	private void drawPlanes(SpriteRenderer r, Graphics g) {
		if (effectImages == null) {
			return;
		}
		final int oprevx = g.getClipWidth();
		final int oprevy = g.getClipHeight();

		int prevx, prevy, cwidth, cheight;
		prevx = camera.getX();
		prevy = camera.getY();
		cwidth = camera.width;
		cheight = camera.height;

		int sx, sy, ex, ey;

		sx = prevx >> dodgeCount;
		ex = (prevx + cwidth) >> dodgeCount;

		sy = (prevy) / cellHeight;
		ey = (prevy + cheight) >> critCount;
		if (sy < 0) {
			sy = 0;
		}
		if (ey >= mapCols) {
			ey = mapCols - 1;
		}
		if (sx < 0) {
			sx = 0;
		}
		if (ex >= mapCols2) {
			ex = mapCols2 - 1;
		}

		// The range is clamped against plane 0 rows (mapCols) and columns (mapCols2) before any
		// tile is read.
		if (dialogOpen) {
			return;
		}

		if (bufferedDraw) {
			offBatch = getRenderer(offGraphics);

			// redraw only the rows and columns that scrolled into view
			if (effectActive) {
				drawLeft = sx;
				drawRight = ex;
				chatScroll = sy;
				chatLines = ey;
				drawPlaneTiles(offBatch, offGraphics, drawLeft, chatScroll, drawRight, chatLines, true, 0, 0);
				effectActive = false;
			} else {
				if (sx != drawLeft || ex != drawRight) {
					if (ex > drawRight) {
						drawPlaneTiles(offBatch, offGraphics, drawRight + 1, sy, ex, ey, true, 0, 0);
					} else {
						drawPlaneTiles(offBatch, offGraphics, sx, sy, drawLeft - 1, ey, true, 0, 0);
					}
					drawLeft = sx;
					drawRight = ex;
				}
				if (sy != chatScroll || ey != chatLines) {
					if (ey > chatLines) {
						drawPlaneTiles(offBatch, offGraphics, sx, chatLines + 1, ex, ey, true, 0, 0);
					} else {
						drawPlaneTiles(offBatch, offGraphics, sx, sy, ex, chatScroll - 1, true, 0, 0);
					}
					chatScroll = sy;
					chatLines = ey;
				}
			}
			// the offscreen buffer wraps around, so the view is copied in up to four pieces
			int left, top, right, bottom;
			left = prevx % bufW;
			top = prevy % bufH;
			right = (prevx + cwidth) % bufW;
			bottom = (prevy + cheight) % bufH;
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
			drawPlaneTiles(r, g, sx, sy, ex, ey, false, prevx, prevy);
		}
		g.setClip(0, 0, oprevx, oprevy);
	}

	private static void drawPlaneTiles(SpriteRenderer r, Graphics g, final int sx, final int sy,
									   final int ex, final int ey,
									   final boolean buffered, int prevx, int prevy) {
		g.setColor(0x000000);
		int x, y;
		int tile, tileX, tileY;
		int angle, sx2, sy2, tx;

		// cell value: low 12 bits are tile index + 1, high 4 bits the transform
		if (buffered) {
			for (x = sy + 0; x <= ey + 0; x++) {
				for (y = sx; y <= ex; y++) {
					tile = animTable[0][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = (y % miniMapX) << dodgeCount;
					sy2 = (x % hudHeight) << critCount;
					tileX = (tx % effectData[0]) << dodgeCount;
					tileY = (tx / effectData[0]) << critCount;
					if (tx >= 0) {
						r.drawRegion(effectImages[0]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2,
								0);
					}
					tile = animTable[1][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = (y % miniMapX) << dodgeCount;
					sy2 = (x % hudHeight) << critCount;
					tileX = (tx % effectData[1]) << dodgeCount;
					tileY = (tx / effectData[1]) << critCount;
					if (tx >= 0) {
						r.drawRegion(effectImages[1]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2
								, 0);
					}
				}
			}
		} else {
			for (x = sy + 0; x <= ey + 0; x++) {
				for (y = sx; y <= ex; y++) {
					tile = animTable[0][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = y * cellWidth - prevx;
					sy2 = x * cellHeight - prevy;
					tileX = (tx % effectData[0]) << dodgeCount;
					tileY = (tx / effectData[0]) << critCount;
					if (tx >= 0) {
						r.drawRegion(effectImages[0]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2,
								0);
					}
					tile = animTable[1][x][y];
					tx = (tile & 0xfff) - 1;
					angle = (tile & 0xf000) >> 12;
					sx2 = (y << dodgeCount) - prevx;
					sy2 = (x << critCount) - prevy;
					tileX = (tx % effectData[1]) << dodgeCount;
					tileY = (tx / effectData[1]) << critCount;
					if (tx >= 0) {
						r.drawRegion(effectImages[1]
								, tileX, tileY, cellWidth, cellHeight, angle
								, sx2, sy2
								, 0);
					}
				}
			}
		}
	}

	/**
	 * creditsIndex records the flag as 1 or 0 after the screen switch.
	 */
	public final void setPendingFlag(boolean pending) {
		setScreen(33, 4, null);
		if (pending) {
			creditsIndex = 1;
		} else {
			creditsIndex = 0;
		}
	}
}
