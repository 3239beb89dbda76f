package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that runs its own frame loop, saves and loads progress in record store "Xy3", maps
 * screen points to tiles and caches images by id.
 */
public final class GameScene extends BaseScreen implements Runnable, PlayerListener {

    public Main game;
    public boolean paused;
    public boolean menuOpen;
    public boolean dirty;
    public static Font font;
    public static final int asciiCharWidth;
    public static Thread gameThread;
    private int screenId;
    private int prevScreenId;
    public static int cheatCode;
    public static int currentLevel;
    public static boolean bagDirty;
    public static ItemList equipList;
    public static ObjectList itemSlots;
    public static ObjectList magicList;
    public static short[] flagArray;
    public static int animIndex;
    public static int animCount;
    public static byte[] collisionData;
    public static int layerCount2;
    public static short[] layerIds;
    public static short[] layerSizes;
    public static short[][] layerTiles;
    public static byte[][][] mapLayers;
    public static int mapLayerCount;
    public static int colCount;
    public static int layerCount;
    public static Actor focusObject;
    public static boolean[][][] collisionMap;
    public static ItemList inventory;
    public static int gold;
    public static int playerLevel;
    public static int attackerId;
    public static int lastTargetId;
    public static int playerLevel2;
    public static int playerExp;
    public static int expToNext;
    public static int playerX;
    public static int playerY;
    public static short cameraX2;
    public static short cameraY2;
    public static short agility;
    public static short intellect;
    public static int hitCount;
    public static short[][][] animTable;
    public static boolean demoMode;
    public static int mapCols;
    public static int mapCols2;
    public static int cellWidth;
    public static int cellHeight;
    public static int hudY;
    public static int hudWidth;
    public static int auxRows;
    public static int auxCols;
    public static int auxTileW;
    public static int auxTileH;
    public static int eventCount2;
    public static boolean ready2;
    public static int creditsIndex;
    public static final Image[] imageCache;
    public static boolean pausedAnim;
    public static byte[] resourceIndex;
    public static int resourceCount;
    public static byte hintFrames;
    public static boolean hintFlagA;
    public static boolean hintFlagB;
    public static boolean hintFlagC;

    private void onSaveSelected()
    {
        setScreen(prevScreenId, 2, null);
    }

    /**
     * Starts directly in the saving state, with no confirmation step.
     */
    private static void resetSaveState()
    {
        eventCount2 = 0;
        creditsIndex = 0;
        ready2 = false;
    }

    private void updateSaveConfirm()
    {
        // State 1 waits for a choice: key 48 starts saving and key 64 leaves without saving. In
        // state 2, either key leaves.
        if(creditsIndex == 1)
        {
            if(BaseScreen.isKeyPressed(48))
                creditsIndex = 0;
            else
            if(BaseScreen.isKeyPressed(64))
            {
                onSaveSelected();
                ready2 = true;
            }
        } else
        if(creditsIndex == 2)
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

    private void updateSaveWait()
    {
        // State 0 saves on the fifth frame, so the saving box is drawn first. State 2 then stays
        // on screen until the counter passes 20, which takes sixteen more frames.
        if(creditsIndex == 0)
        {
            eventCount2++;
            if(eventCount2 == 5)
            {
                saveGameData();
                creditsIndex = 2;
            }
        } else
        if(creditsIndex == 2)
        {
            eventCount2++;
            if(eventCount2 > 20)
            {
                onSaveSelected();
                ready2 = true;
            }
        }
    }

    private void drawSaveStatus(SpriteRenderer renderer, Graphics graphics)
    {
        if(creditsIndex == 1)
            drawCenteredBox(renderer, graphics, "\u662F\u5426\u4FDD\u5B58\u6E38\u620F", 0xffffff);
        else
        if(creditsIndex == 0)
            drawCenteredBox(renderer, graphics, "\u6B63\u5728\u4FDD\u5B58\u6E38\u620F", 0xffffff);
        else
        if(creditsIndex == 2)
            drawCenteredBox(renderer, graphics, "\u6E38\u620F\u4FDD\u5B58\u6210\u529F", 0xffffff);
        drawIconOne(renderer);
        drawIconFour(renderer);
    }
	
	/**
	 * The record layout is positional: loadGameData reads the same fields in the same order and
	 * widths, so any change must be made on both sides.
	 */
	private static void saveGameData()
    {
        try  {
			RecordStore store = RecordStore.openRecordStore("Xy3", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(byteStream)).writeInt(gold);
            out.writeInt(Actor.player.posX);
            out.writeInt(Actor.player.posY);
            out.writeInt(Actor.player.hp);
            out.writeInt(Actor.player.maxHp);
            out.writeInt(Actor.player.mp);
            out.writeInt(Actor.player.maxMp);
            out.writeInt(Actor.player.exp);
            out.writeInt(Actor.player.nextExp);
            out.writeShort(Actor.player.attack);
            out.writeShort(Actor.player.defense);
            out.writeShort(Actor.player.agility);
            out.writeShort(Actor.player.intellect);
            out.writeInt(Actor.player.hitCount);
            out.writeBoolean(bagDirty);
            out.writeShort(inventory.count);
            for (int invIndex = 0; invIndex < inventory.count; invIndex++)
            {
                Item item = inventory.items[invIndex];
                out.writeShort(item.id);
                // The stack count is written as a single byte, so only its low 8 bits are kept.
                out.writeByte(item.count);
            }
            out.writeShort(equipList.count);
            for (int equipIndex = 0; equipIndex < equipList.count; equipIndex++)
                out.writeShort(equipList.items[equipIndex].id);

            out.writeShort(magicList.size);
            for (int magicIndex = 0; magicIndex < magicList.size; magicIndex++)
            {
                Unit unit = (Unit)magicList.get(magicIndex);
                out.writeShort(unit.id);
                out.writeByte(unit.stage);
            }

            // There are exactly 8 quick slots, each stored as a type byte (-1 empty, 0 item, 1
            // unit) followed by a short id.
            for (int index = 0; index < 8; index++)
            {
                Object obj;
                if((obj = itemSlots.get(index)) == null)
                {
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

            out.writeShort(flagArray.length);
            for (int i = 0; i < flagArray.length; i++)
                out.writeShort(flagArray[i]);

            if(collisionMap != null)
            {
                // Every length here is a single byte. Null arrays and empty ones are both written
                // as 0, and both read back as null.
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
            // The store holds one record. The first record added to an empty store gets id 1,
            // which later saves overwrite.
            if(store.getNumRecords() > 0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            out.close();
        }
        catch(Exception SaveEx)
        {
            Exception exception = SaveEx;
            Log.error(exception, "!!!save ");
        }
    }

    /**
     * If a later read throws, the fields already read stay assigned; the exception is only logged.
     */
    private static void loadGameData()
    {
        try  {
			
			RecordStore store = RecordStore.openRecordStore("Xy3", false);
            byte[] buffer = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            DataInputStream in;
            gold = (in = new DataInputStream(byteStream)).readInt();
            playerLevel = in.readInt();
            attackerId = in.readInt();
            lastTargetId = in.readInt();
            playerLevel2 = in.readInt();
            playerExp = in.readInt();
            expToNext = in.readInt();
            playerX = in.readInt();
            playerY = in.readInt();
            cameraX2 = in.readShort();
            cameraY2 = in.readShort();
            agility = in.readShort();
            intellect = in.readShort();
            hitCount = in.readInt();
            bagDirty = in.readBoolean();
            inventory.clear();
            inventory = new ItemList();
            short count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                short id = in.readShort();
                byte size = in.readByte();
                for(int j = 0; j < size; j++)
                    inventory.addById(id);

            }

            equipList.clear();
            // This must come after the inventory: each saved id other than -1 is resolved against
            // it, and an id not found there stops the load at this point.
            equipList = new ItemList(5);
            count = in.readShort();
            for (int i = 0; i < count; i++)
            {
                short id;
                if((id = in.readShort()) != -1)
                {
                    Item item;
                    (item = inventory.findById(id)).isEquipped = true;
                    equipList.setAt(item, i);
                } else
                {
                    equipList.setAt(new Item(), i);
                }
            }

            magicList.clear();
            count = in.readShort();
            for(int i = 0; i < count; i++)
            {
                Unit unit = new Unit(in.readShort());
                byte stage = in.readByte();
                // The unit is rebuilt by advancing a new Unit stage - 1 times, so stages 0 and 1
                // both add no advances.
                for(int j = 1; j < stage; j++)
                    unit.advanceStage();

                magicList.add(unit);
            }

            // Slots are read after inventory and magicList because their ids are looked up in
            // those lists. A slot whose id matches nothing is left as setSize left it.
            itemSlots.clear();
            itemSlots.setSize(8);
            for(int i = 0; i < 8; i++)
            {
                byte type = in.readByte();
                short id = in.readShort();
                if(type == 0)
                {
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

            // Values are written into the existing array, so the saved count must not exceed
            // flagArray.length.
            count = in.readShort();
            for(int i = 0; i < count; i++)
                flagArray[i] = in.readShort();

            // A saved map count of zero leaves collisionMap untouched.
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
            // Closing this way also clears resourceIndex and requests a garbage collection.
            closeStream(in);
        }
        catch(Exception LodEx)
        {
            Exception exception = LodEx;
            Log.error(exception, "!!!lod");
        }
    }

    /**
     * openRecordStore with create set to false throws when the store is absent, and that is
     * reported as no saved game.
     */
    private static boolean hasSavedGame()
    {
        try {
			RecordStore store = RecordStore.openRecordStore("Xy3", false);
            if(store.getNumRecords() > 0){
                return true;
            }
        }
        catch(Exception RecHasEx) { }
        return false;
    }

    /**
     * Picks the staggered diamond tile under (x, y). Even rows hold the diamonds centred in each W
     * x H cell, and points outside that diamond belong to the odd row shifted by half a tile.
     * Example with auxTileW 32 and auxTileH 16: (32, 16) lies outside the diamond centred at (48,
     * 24), so it maps to column 0, row 1.
     */
    private static int computeTileKey(int x, int y)
    {
        int offsetX = 0;
        int offsetY = 0;
        int worldX = x / auxTileW * auxTileW + auxTileW / 2;
        int worldY = y / auxTileH * auxTileH + auxTileH / 2;
        int dx = (x - worldX) * auxTileH / 2;
        int dy = (y - worldY) * auxTileW / 2;
        // This is the diamond test |dx|/(W/2) + |dy|/(H/2) <= 1, multiplied through by W*H/4 so it
        // stays in integers.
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
        // The column goes in the high 16 bits and the row in the low 16, so the row must stay
        // within 0..65535 or it spills into the column.
        return offsetX << 16 | offsetY;
    }

    private static int computeCoarseKey(int x, int y)
    {
        // Java division truncates toward zero, so coordinates from -(cellWidth - 1) to -1 still
        // land in column 0. Larger negatives give a negative column, and a negative row sets the
        // high bits, which the bounds checks then reject.
        return (x /= cellWidth // column
               ) << 16 | (y /= cellHeight // row
               );
    }
	
	/**
	 * Converts a screen point to diamond-grid axes (y + x/2) and (y - x/2), each divided by half a
	 * tile width. The two parts are packed with + rather than |, so a negative second axis borrows
	 * one from the high half. Example with half 16 and shifted point (32, 16): 2 << 16 plus 0.
	 */
	public static int computeIsoKey(int x, int y)
    {
        int px, py;
        int half;
        x += hudY;
        y += hudWidth + (auxTileH >> 1);
        half = auxTileW >> 1;
        px = x >> 1;
        py = y;
        return ((py + px) / half << 16) + (py - px) / half;
    }

    /**
     * Returns the stored tile value minus one, so a stored 0 reads as -1, the same value returned
     * for out-of-range positions. With direct set, x and y are already a column and row. Layer 2
     * uses the aux grid bounds, and precise replaces the coarse lookup with the diamond pick.
     */
    public static int getTileValue(int x, int y, int layer, boolean precise, boolean direct)
    {
        if(direct)
            if(x >= 0 && y >= 0 && x < mapCols2 && y < mapCols)
                return animTable[layer][y][x] - 1;
            else
                return -1;
        int key;
        if(layer == 2)
        {
            key = computeCoarseKey(x, y);
            if(precise)
                key = computeTileKey(x, y);
            // The arithmetic shift keeps a negative column negative, so the range check rejects
            // it.
            int col = (key & 0xffff0000) >> 16;
            int row = key & 0xffff;
            if(col >= 0 && row >= 0 && col < auxCols && row < auxRows)
                return animTable[layer][row][col] - 1;
            else
                return -1;
        }
        key = computeCoarseKey(x, y);
        int col = (key & 0xffff0000) >> 16;
        int row = key & 0xffff;
        if(col >= 0 && row >= 0 && col < mapCols2 && row < mapCols)
            return animTable[layer][row][col] - 1;
        else
            return -1;
    }

    /**
     * Sorts actors by posY * depthFactor in ascending order using merge sort. The halves are
     * copied out, sorted, then merged back into actors.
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
            // Instead of merging, swaps each pair so that j comes first when i's iso box starts at
            // or beyond j's far edge on either axis while still reaching past j's near edge on
            // both.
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
                mergeSorted(actors, alpha, bravo, l >> 1, l - (l >> 1));
            }
        }
    }

    /**
     * Ties are taken from alpha first, so actors with equal keys keep their order.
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

    private static boolean compareArea(Actor a1, Actor a2)
    {
        return a1.posY * a1.depthFactor <= a2.posY * a2.depthFactor;
    }

    /**
     * Reads a big-endian signed value: bytes 0xFF and 0x10 give -240.
     */
    public static short readShort2(byte data[], int offset)
    {
        return (short)((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    public static byte readByte2(byte data[], int offset)
    {
        return (byte)data[offset];
    }

    private static byte[] copyBytes(byte src[], int offset, byte dest[])
    {
        System.arraycopy(src, offset, dest, 0, dest.length);
        return dest;
    }

    /**
     * This is a lazy cache. A failed load is logged and returns null, and the slot stays empty so
     * the next call retries.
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

    private static void loadImages(int ids[])
    {
        for(int i = 0; i < ids.length; i++)
            getImage(ids[i]);
    }

    private static void releaseImages(int ids[])
    {
        for(int i = 0; i < ids.length; i++)
            imageCache[ids[i]] = null;
    }

    /**
     * Clears only the first slot that holds the image.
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
	
	private static void releaseImageAt(int index) {
		imageCache[index] = null;
	}

    /**
     * Loops until menuOpen is set, then stops sound and quits. While pausedAnim is set, logic is
     * skipped but painting continues. An exception ends only the current frame.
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
                // The 50 ms wait follows the frame's work, so each frame takes 50 ms plus update
                // and paint time.
                sleepFrame(50);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        stopSound(animIndex);
        Main.quit();
    }

    /**
     * Yields in a loop rather than sleeping, so it cannot be interrupted.
     */
    private static void sleepFrame(int millis)
    {
        long start = System.currentTimeMillis();
        do
            Thread.yield();
        while(System.currentTimeMillis() - start < (long)millis);
    }

    /**
     * Stops sound once per hide. Unless the game is already paused, clears held keys so none stay
     * pressed when the screen returns.
     */
    public final void hideNotify()
    {
        if(!pausedAnim)
        {
            pausedAnim = true;
            stopSound(animIndex);
        }
        if(!paused)
        {
            BaseScreen.resetKeys();
            if(screenId == 10 && Actor.player != null)
                Actor.player.setAction(0);
            pauseGame();
        }
    }

    public final void showNotify()
    {
        if(pausedAnim)
        {
            pausedAnim = false;
            // Sound restarts only when the game is not paused.
            if(!paused)
                playSound(animIndex, animCount);
        }
    }
	
	/**
	 * The name is resolved through String.class, so it needs a leading '/' to be found at the
	 * archive root.
	 */
	private static DataInputStream openResource(String name) {
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

    /**
     * The index is an unsigned short entry count followed by 6 bytes per entry: a 4-byte end
     * offset and a 2-byte field. A value of 0xFFFF in that field means the entry's own data; any
     * other value names the entry whose data is read instead. Data starts at the previous entry's
     * end offset, counted from just after the index table, and -1 offsets walk further back.
     */
    private static DataInputStream openResourceAt(String name, int index) throws Exception
    {
        DataInputStream in;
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

        in.skip(offset);
        return in;
    }

    private static void closeStream(DataInputStream in)
        throws IOException
    {
        in.close();
        // The index is kept in a static field, so only one indexed resource can be open at a time.
        resourceIndex = null;
        System.gc();
    }

    /**
     * The entry size is its end offset minus the previous end offset. Example: end offsets 100 and
     * 250 give entry 1 a size of 150.
     */
    private static int getRecordOffsetDelta(int index)
    {
        int offset = 0;
        int offset2 = 0;
        if(index > 0)
            offset = readUnsigned(resourceIndex, (index - 1) * 6, 4);
        offset2 = readUnsigned(resourceIndex, index * 6, 4);
        return offset2 - offset;
    }

    /**
     * Reads big-endian. With len 4, a set top bit gives a negative result, and four 0xFF bytes
     * give -1.
     */
    public static int readUnsigned(byte arr[], int offset, int len)
    {
        int n = 0;
        for(int i = 0; i < len; i++)
            n = n << 8 | arr[offset + i] & 0xff;
        return n;
    }

    /**
     * Type 1 reads a byte, type 0 a short, and any other value an int.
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

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        // Assumes a 240 x 320 screen, as the other drawing code does.
        g.fillRect(0, 0, 240, 320);
    }

    private static void drawIconOne(SpriteRenderer drawing)
    {
        drawing.addButton(1, getImage(0x2c), 0, 302, 0, 20, 18, 18);
    }

    private static void drawIconTwo(SpriteRenderer drawing)
    {
        drawing.addButton(2, getImage(0x2c), 222, 302, 0, 20, 18, 18);
    }

    private static void drawIconThree(SpriteRenderer drawing)
    {
        // Same placement as drawIconOne; only the button id differs.
        drawing.addButton(3, getImage(0x2c), 0, 302, 0, 20, 18, 18);
    }

    private static void drawIconFour(SpriteRenderer drawing)
    {
        // Same placement as drawIconTwo; only the button id differs.
        drawing.addButton(4, getImage(0x2c), 222, 302, 0, 20, 18, 18);
    }
	
	private static void drawBattleHud(SpriteRenderer renderer) {
		renderer.addButton(5, getImage(0x2c), 120, 160, 0, 3, 18, 18);
	}

    public final SpriteRenderer getRenderer(Graphics g)
    {
        return RendererPool.obtain(g);
    }

    private static void drawKeyHint(SpriteRenderer drawing, Graphics g)
    {
        // The hint shows for 40 frames after hintFrames is reset, while any hint flag is set. The
        // counter stops at 40, so the byte never overflows.
        if(hintFrames < 40 && (hintFlagB || hintFlagA || hintFlagC))
        {
            short keys[] = {
                72, 105, 81, 78
            };
            // 0x00FF00 is green. Anchor 17 is HCENTER | TOP.
            g.setColor(65280);
            for(int i = 0; i < keys.length; i++)
                g.drawChar((char)keys[i], 120 + asciiCharWidth * i, 160, 17);

            hintFrames++;
        }
    }
	
	/**
	 * Fills the cache slot that drawPromoScreen draws from.
	 */
	private static void loadPromo() {
		getImage(0x1a);
	}

    private static void handleExitInput()
    {
        if(BaseScreen.isKeyPressed(48)){
			Main.openMoreGames();
		}
        else if(BaseScreen.isKeyPressed(64)){
			Main.quit();
		}
    }

    private static void drawPromoScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(getImage(0x1a), 0, 0, 0);
        g.setColor(0xffffff);
        // (240 - width) >> 1 centres the text, because subtraction binds tighter than the shift.
        // The first line's bottom sits 3 px above the second line, which ends at y 160.
        g.drawString("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F", 240 - font.stringWidth("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F") >> 1, 160 - font.getHeight() - 3, 36);
        g.drawString("\u5C3D\u5728\u6E38\u620F\u9891\u9053", 240 - font.stringWidth("\u5C3D\u5728\u6E38\u620F\u9891\u9053") >> 1, 160, 36);
        g.drawString("wap.gamechannel.example", 240 - font.stringWidth("wap.gamechannel.example") >> 1, 163, 20);
        // These are the bottom-left and bottom-right corner labels: anchor 36 is LEFT | BOTTOM and
        // 40 is RIGHT | BOTTOM.
        g.drawString("\u786E\u8BA4", 0, 320, 36);
        g.drawString("\u9000\u51FA", 240, 320, 40);
    }
}
