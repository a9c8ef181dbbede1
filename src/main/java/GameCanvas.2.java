import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    static Class       gameClass;
    static Graphics    graphics;
    static Image       backImage;   // splash background
    static boolean     loaded = false;

    static int     gold    = 0;
    static Font    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0);

    // scrolling text
    static Vector       textLines = null;
    static int          scrollOffset;
    static int          maxScroll;
    static int          lineHeight;
    static boolean      scrolling;
    static int          textLength;
    static String       statusText;
    static StringBuffer lineBuffer;
    static StringBuffer wordBuffer;
    static int          lineWidth;
    static int          selectedIndex;
    static int          cursorIndex;
    static boolean      textFinished;

    // resource stuff
    static byte[]  gameBytes;
    static InputStream resourceStream = null;
    static int     bytesRead = 0;
    static int     resourceIndex = 0;
    // chunk offsets inside pack.bin
    static int[]   levelOffsets     = {0, 1157, 1412, 1518, 1624, 1726, 2270, 2436, 2921, 3599, 4282, 4739, 5249, 5520, 5990, 6319, 6603, 6912, 10666, 11185};

    static Font    largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 0);
    static String[] messages       = new String[142];
    static byte[]  tileData;         // data chunk: fog brush and unit values
    static Image   buttonImage;
    static Image   cursorImage;
    static Image[] iconImages = new Image[17];

    // unit size per unit kind
    static final int[] unitCosts = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    static short[][] unitStats = new short[6][100];
    static byte[][]  byteTables = new byte[24][100];

    // per-unit tables
    static short[] unitXp;
    static short[] unitYp;
    static short[] hitPoints;
    static short[] unitAttack;
    static short[] weight;
    static byte[]  unitFlags;
    static byte[]  unitX;
    static byte[]  unitY;
    static byte[]  unitState;
    static byte[]  targetY;
    static byte[]  attackX;
    static byte[]  unitAnim;
    static byte[]  cellDistances;
    static byte[]  unitType;
    static byte[]  cellValue;
    static byte[]  pathId;
    static byte[]  attackY;
    static byte[]  targetX;
    static byte[]  cellGroup;
    static byte[]  targetF;
    static byte[]  despawnTimer;
    static byte[]  actionTimer;
    static byte[]  actionPhase;
    static byte[]  unitMode;
    static byte[]  stateBuffer;
    static byte[]  queuedOrder;
    static byte[]  queuedTarget;
    static byte[]  tileMap = new byte[3072];

    static final int[] baseValues = {15, 17, 16, 15, 15};
    static int     effectType = -1;
    static int     effectFrames;
    static int     messageTimer;

    // tile map
    static byte[]  mapGrid;
    static int     mapWidth;
    static int     mapHeight;
    static int     tileWidth;
    static int     tileHeight;
    static int     viewX2;
    static int     viewY2;
    static Image   cursorImage2;

    static final int[] specialIds = {134, 135, 136, 137};
    static boolean busy = false;
    static final boolean[] typeFlags = {false, true, true, false, false, false, true, false};
    static byte[][] pathData = new byte[64][67];
    static int     workX;
    static int     workY;
    static int     workStep;
    static byte[]  statusBytes = new byte[16];
    static int[]   statusValues = new int[12];
    static byte[]  statusFlags = new byte[4];
    static final int[] sideColors = {8388608, 192, 12632256};
    static int     tickCount = 0;
    static int     tickPhase = 0;
    static int     pendingIndex = -1;
    static int[]   tempValues = new int[16];

    // per-side counters
    static int[]   actual = new int[20];
    static int[]   controlMode = new int[2];
    static int[]   sideValues = new int[2];
    static int[]   farmCount = new int[2];
    static int[]   damageA = new int[2];
    static int[]   pieceHp = new int[2];
    static int[]   barracksCount = new int[2];
    static int[]   damageC = new int[2];
    static int[]   sideScores = new int[2];

    static boolean allyMode = false;
    static int[]   slotValues = new int[10];
    static int     selectedUnit = -1;
    static int     menuIndex = 0;
    static int     gameSpeed = 1;
    static int     viewX;
    static int     viewY;
    static int[]   sideTotals = new int[5];

    /**
     * Word-wraps statusText into lines narrower than 128 px, stopping once maxLines exist so text
     * is laid out only as far as it is shown. The index equal to textLength acts as a final
     * newline that flushes the last word.
     */
    static void fillLines(int maxLines) {

        if (textFinished) {
            return;
        }
        while (selectedIndex <= textLength && textLines.size() < maxLines) {
            char ch = (selectedIndex == textLength ? '\n' : statusText.charAt(selectedIndex));
            if (ch == ' ' || ch == '\n') {
                int wordWidth = measureWidth(wordBuffer);
                // On overflow the finished line is emitted and the pending word starts the next
                // line.
                if ((lineWidth + cursorIndex + wordWidth) >= 128) {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                } else {
                    lineBuffer.append(" " + wordBuffer);
                    lineWidth = measureWidth(lineBuffer);
                    wordBuffer = new StringBuffer();
                }
                if (ch == '\n') {
                    textLines.addElement(new String(lineBuffer));
                    lineBuffer = wordBuffer;
                    lineWidth = wordWidth;
                    wordBuffer = new StringBuffer();
                }
            } else {
                wordBuffer.append(ch);
            }
            selectedIndex++;
        }
        maxScroll = lineHeight * textLines.size();
        if (selectedIndex >= textLength) {
            textFinished = true;
        }
    }

    static int measureWidth(StringBuffer aBuffer) {
        int charWidth = smallFont.stringWidth(new String(aBuffer));
        return charWidth;
    }

    static void showMessage(String a) {
        setText(a);
        // Starts the text one full view height (112 px) below the top, so it scrolls in from the
        // bottom.
        scrollOffset = -112;
        scrolling = true;
    }

    static void paintMessage(Graphics canvasGraphics) {
        canvasGraphics.setClip(0, 0, 128, 112);
        canvasGraphics.setFont(smallFont);
        int lineSize = smallFont.getHeight() + 1;
        // Lines needed to reach the bottom of the view. With scrollOffset -112 that is 1; with 0
        // and 12-px lines it is 1 + 112/12 = 10.
        int visibleLines = 1 + (112 + scrollOffset) / lineSize;
        fillLines(visibleLines);
        int offset = -scrollOffset;
        for (int lineIndex = 0; lineIndex < textLines.size(); lineIndex++) {
            String line = getLine(lineIndex);
            drawShadowText(canvasGraphics, line, 64, 0 + offset, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x404040);
            offset += lineSize;
        }
    }

    static String getLine(int index) {
        return (String) textLines.elementAt(index);
    }

    static boolean advanceScroll() {
        if (scrolling) {
            scrollOffset += 1;
        }
        requestRedraw();
        // Scrolling is finished once the offset passes the laid-out text height.
        if (scrolling && scrollOffset > maxScroll) {
            return true;
        }
        return false;
    }

    static void updateScroll() {
        if (advanceScroll()) {
            handleFire();
        }
        return;
    }

    static void handleKey(int key) {
        if (key == Canvas.UP && scrollOffset > -112) {
            // Manual scrolling moves half a view (56 px) and stops the automatic scroll.
            scrollOffset -= 56;
            scrolling = false;
        } else if (key == Canvas.DOWN && scrollOffset < maxScroll) {
            scrollOffset += 56;
            scrolling = false;
        } else if (key == Canvas.FIRE || key == 65537 || key == 65536) {
            handleFire();
        }
    }

    static RecordStore recordStore = null;
    static String      saveName    = "LordsOfTheChaossave";

    static void openSave() {
        try {
            recordStore = RecordStore.openRecordStore(saveName, true);
        } catch (RecordStoreException e) {
        }
        return;
    }

    /**
     * The save uses only the first record. Returns -1 when the store has no records.
     */
    static int findRecordId() {
        try {
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            recordEnumeration.reset();
            int recordId = -1;
            if (recordEnumeration.hasNextElement()) {
                recordId = recordEnumeration.nextRecordId();
            }
            recordEnumeration.destroy();
            return recordId;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * num is the first array index and size the element count. Each read helper must match its
     * write helper in type and count.
     */
    static void readInts(DataInputStream dis, int[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readInt();
        }
    }
    static void writeInts(DataOutputStream dos, int[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeInt(arr[num+j]);
        }
    }
    static void readShorts(DataInputStream dis, short[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readShort();
        }
    }

    static void writeShorts(DataOutputStream dos, short[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeShort(arr[num+j]);
        }
    }

    static void readBytes(DataInputStream dis, byte[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            arr[num+j] = dis.readByte();
        }
    }

    static void writeBytes(DataOutputStream dos, byte[] arr, int num, int size) throws Exception {
        for (int j=0; j < size; j++) {
            dos.writeByte(arr[num+j]);
        }
    }

    /**
     * The leading boolean says whether state follows. False means there is no game to load, and
     * any read error also leaves allyMode false.
     */
    static boolean loadGame2() {
        if (recordStore == null) {
            openSave();
        }
        int recordId = findRecordId();
        if (recordId < 0) {
            return false;
        }
        try {
            byte[] carray = recordStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(carray));
            allyMode = dis.readBoolean();
            if (allyMode == false) {
                return false;
            } else {
                readState(dis);
            }
            return true;

        } catch (Exception e) {
            allyMode = false;
        }
        return false;
    }

    /**
     * Layout must mirror loadGame2: the flag first, then the state only when the flag is set.
     */
    static void saveGame() {
        if (recordStore == null) {
            openSave();
        }
        int recordId = findRecordId();
        int len = 0;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(allyMode);
            if (allyMode) {
                writeState(dos);
            }
            byte[] ntgl = baos.toByteArray();
            len = ntgl.length;
            int avail = recordStore.getSizeAvailable();
            System.out.println("hyberSave:  len=" + len + " " + "avail" + "=" + avail);
            // The first save adds the record; later saves overwrite it.
            if (recordId < 0) {
                recordStore.addRecord(ntgl, 0, len);
            } else {
                recordStore.setRecord(recordId, ntgl, 0, len);
            }
        } catch (Exception e) {
        }
    }

    static void openResource() {
        try {
            resourceStream = gameClass.getResourceAsStream("/res/pack.bin");
            bytesRead = 0;
            gameBytes = new byte[3754];
            return;
        } catch (Exception e) {
        }
    }

    static void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
            gameBytes = null;
            System.gc();
        } catch (Exception e) {
        }
        return;
    }

    static byte[] readChunk() {
        byte[] buffer;
        int read = 0;
        try {
            int size = levelOffsets[resourceIndex + 1] - levelOffsets[resourceIndex];
            buffer = new byte[size];
            // read() may return fewer bytes than asked for, so keep reading until the chunk is
            // full.
            do {
                read += resourceStream.read(buffer, read, size - read);
            } while (read < size);
            resourceIndex++;
            bytesRead += size;
        } catch (Exception e) {
            return null;
        }
        return buffer;
    }

    static Image readImageChunk() {
        int read = 0;
        try {
            // A chunk's size is the gap between its offset and the next one. All image chunks
            // share gameBytes, which is 3754 bytes, the largest gap (6912..10666), so any chunk
            // fits.
            int size = levelOffsets[resourceIndex + 1] - levelOffsets[resourceIndex];
            do {
                read += resourceStream.read(gameBytes, read, size - read);
            } while (read < size);
            resourceIndex++;
            bytesRead += size;
            return Image.createImage(gameBytes, 0, size);
        } catch (Exception e) {
            return null;
        }
    }

    static void drawAlignedText(String text, int num, int num3, int num2) {
        int anchor = Graphics.TOP
                | (num2 < 0 ? Graphics.LEFT : (num2 == 0 ? Graphics.HCENTER : Graphics.RIGHT));
        graphics.setFont(largeFont);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, text, num, num3, anchor, 0xffffff, 0);
    }

    static void drawChar2(char character, int a2, int a3) {
        graphics.setFont(largeFont);
        graphics.setColor(0xffffff);
        drawOutlinedText(graphics, ""+character, a2, a3, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
    }

    static void clearStrings() {
        for (int i = 0; i < 142; i++) {
            messages[i] = null;
        }
        messages = null;
        System.gc();
    }

    /**
     * 142 strings, then one trailing byte is consumed.
     */
    static void readStrings(InputStream is) throws Exception {
        int i = 0;
        while (i < 142) {
            messages[i] = readString(is);
            i++;
        }
        is.read();
    }

    static void loadStrings(byte[] data) {
        try {
            InputStream is = new ByteArrayInputStream(data);
            readStrings(is);
            is.close();
            data = null;
            is = null;
        } catch (Exception e) {
            return;
        }
        return;
    }

    static void fillBackground(int color) {
        graphics.setColor(0x40);
        graphics.fillRect(0, 0, 128, 112);
        return;
    }

    static Image getImage(int id) {
        return iconImages[id];
    }

    /**
     * The read order must match the chunk order in pack.bin. Image progress runs from 10 up to 10
     * + 16*80/17 = 85 before jumping to 100.
     */
    static void loadAssets() {
        openResource();
        for (int x = 0; x < 17; x++) {
            iconImages[x] = readImageChunk();
            setStatusProgress(10 + ((x * 80) / 17));
        }
        byte[] messageBytes = readChunk();
        tileData = readChunk();
        // Closing first frees the shared image buffer before the strings are parsed.
        GameCanvas.closeResource();
        loadStrings(messageBytes);
        messageBytes = null;
        System.gc();
        buttonImage = GameCanvas.getImage(5);
        cursorImage = GameCanvas.getImage(6);
        setStatusProgress(100);
    }

    static void unloadAssets() {
        clearStrings();
        for (int i = 0; i < 17; i++) { // 17 images
            iconImages[i] = null;
        }
    }

    static void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 112);
        g.drawImage(backImage, 64, 56, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawOutlinedText(g, "games.impossible.cz", 64, 96, Graphics.BOTTOM | Graphics.HCENTER,
                16478485,  8404992);
    }

    /**
     * Two extra tiles per axis cover partly visible tiles at both edges. Unexplored tiles are
     * skipped unless busy is set.
     */
    static void drawMap() {
        int tilesInARow    = 8; // tiles in a row
        int visibleWidth   = 2 + 128/tileWidth;
        int visibleHeight  = 2 + 112/tileHeight;
        int screenWorldX   = viewX2/tileWidth;
        int screenWorldY   = viewY2/tileHeight;
        int screenX;
        int screenY;
        int tmpX;
        int tmpY;
        for (int y=0; y < visibleHeight; y++) {
            tmpY = screenWorldY + y;
            if (tmpY < mapHeight) {
                for (int x=0; x < visibleWidth; x++) {
                    tmpX = screenWorldX + x;
                    if (tmpX < mapWidth) {
                        if (busy == true || getCell(tmpX, tmpY) >= 0) {
                            screenX = (tmpX*tileWidth) - viewX2;
                            screenY = (tmpY*tileHeight) - viewY2;
                            if (screenX >= 128 || screenY >= 112) {
                                continue;
                            }
                            // The low 5 bits select a tile on a sheet 8 tiles wide, so tile 13 is
                            // column 5, row 1.
                            int lday = ((int) mapGrid[(tmpY * mapWidth) + tmpX]) & 0x1F;
                            drawImage(cursorImage2, screenX, screenY, (lday % tilesInARow) * tileWidth, (lday / tilesInARow) * tileHeight, tileWidth, tileHeight);
                        }
                    }
                }
            }
        }
    }

    static byte[] mapCells = new byte[64*48];

    /**
     * The grid is 64x48. Off-grid cells read as -1, the same as unexplored.
     */
    static byte getCell(int tmpX, int tmpY) {
        if (isOutOfBounds(tmpX, tmpY) == true) {
            return -1;
        }
        return mapCells[(tmpY*64) + tmpX];
    }

    static void changeCell(int tmpX, int tmpY, int rv) {
        if (isOutOfBounds(tmpX, tmpY) == true) {
            return;
        }

        // -1 means never seen. The first stamp stores the delta outright instead of adding it, so
        // a fresh cell marked with +1 becomes 1 rather than 0. Later stamps add up, so a cell's
        // value counts the brushes covering it.
        if (mapCells[(tmpY*64) + tmpX] == -1) {
            mapCells[(tmpY*64) + tmpX] = (byte) rv;
        } else {
            mapCells[(tmpY*64) + tmpX] += rv;
        }

        // Redraws the minimap only when visibility flips. Example: -1 +1 gives 1 (redraw), 1 +1
        // gives 2 (no redraw), 2 -1 gives 1 (no redraw), 1 -1 gives 0 (redraw).
        if (mapCells[(tmpY*64) + tmpX] == 0 || (mapCells[(tmpY*64) + tmpX] == 1 && rv == 1)) {
            drawMinimapTile(tmpX, tmpY);
        }
    }

    static void clearMap() {
        int tmpX;
        for (int tmpY = 0; tmpY < 48; tmpY++) {
            for(tmpX = 0; tmpX < 64; tmpX++){
                mapCells[(tmpY*64) + tmpX] = -1;
            }
        }
    }

    /**
     * Checks the size x size square whose top-left corner is (tmpX, tmpY).
     */
    static boolean hasCellAbove(int tmpX, int tmpY, int size, int threshold){
        if (size == 1) {
            return getCell(tmpX, tmpY) > threshold;
        }
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                if (getCell(tmpX + dx, tmpY + dy) > threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Footprint size comes from unitCosts. Kind 9 counts any explored cell (> -1); other kinds
     * need a cell currently covered (> 0).
     */
    static boolean unitOverlaps(int unit) {
        int tmpX = unitX[unit];
        int tmpY = unitY[unit];
        int index = unitType[unit] >> 1;
        int size = unitCosts[index];
        boolean hmm = (index == 9);
        return hasCellAbove(tmpX, tmpY, size, hmm ? -1 : 0);
    }

    /**
     * 18x16 boxes of 8 px cover the 128x112 view plus a partial box on each side. Unexplored boxes
     * are drawn black, and seen-but-uncovered boxes get icon 4, centred 4 px into the box.
     */
    static void drawFog() {
        int screenY;
        int screenX;

        int widthBoxes = 18;
        int heightBoxes = 16;
        int currentBoxOffsetBoxX = viewX/8;
        int currentBoxOffsetBoxY = viewY/8;

        for (int y=0; y < heightBoxes; y++) {
            if ((currentBoxOffsetBoxY+y) < 48) {
                for (int x=0; x < widthBoxes; x++) {
                    if ((currentBoxOffsetBoxX+x) < 64) {
                        byte gcell = mapCells[((currentBoxOffsetBoxY+y)*64) + (currentBoxOffsetBoxX + x)];
                        screenX = ((currentBoxOffsetBoxX+x) * 8)-viewX;
                        screenY = ((currentBoxOffsetBoxY+y) * 8)-viewY;
                        if (gcell < 0) {
                            graphics.setColor(0);
                            graphics.fillRect(screenX, screenY, 8, 8);
                        } else if (gcell == 0) {
                             graphics.drawImage(getImage(4), screenX+(7-3), screenY+(7-3), Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the brush at the four corners of the footprint. With size 4 the offsets are 0 and 3.
     * A size-1 unit gets a single stamp.
     */
    static void markArea(int tmpX, int tmpY, int size, int delta) {
        markBrush(tmpX, tmpY, delta);
        if (size > 1) {
            size--;
            markBrush(tmpX, tmpY + size, delta);
            markBrush(tmpX + size, tmpY, delta);
            markBrush(tmpX + size, tmpY + size, delta);
        }
    }

    /**
     * Stamps the 11x11 mask held in the first 121 bytes of tileData, row by row from offset
     * (-5,-5), onto the visibility grid. Does nothing until tileData has been loaded.
     */
    static void markBrush(int tmpX, int tmpY, int delta){
    // 11x11 brush
        if(tileData == null)
            return;
        int brushIndex = 0;
        for(int y = -5; y <= 5; y++){
            for(int x = -5; x <= 5; x++){
                if(tileData[brushIndex++] == 1){
                    changeCell(tmpX + x, tmpY + y, delta);
                }
            }
        }
    }

    /**
     * Packs the 3072 cells into 384 bytes, eight per byte with the first cell in the high bit. A 1
     * bit means explored; brush counts are not stored.
     */
    static void writeMap(DataOutputStream os) throws Exception {
        int numIndies = 3072;
        for (int arrIndex=0; arrIndex < numIndies; arrIndex += 8) {
            byte bv = 0;
            for (int bitIndex=0; bitIndex < 8; bitIndex++) {
                bv <<= 1;
                // <0 -> 0,  >=0 -> 1
                bv |= ((mapCells[arrIndex+bitIndex] < 0) ? 0 : 1);
            }
            os.writeByte(bv);
        }
    }

    /**
     * Explored cells come back as 0, meaning seen but not covered. Cells stay at 0 until brushes
     * are stamped again.
     */
    static void readMap(DataInputStream dis) throws Exception {
        clearMap();
        int numIndies = 3072;
        for (int arrIndex = 0; arrIndex < numIndies; arrIndex += 8) {
            byte bv = dis.readByte();
            for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                if ((bv & 0x80) != 0) {
                    mapCells[arrIndex + bitIndex] = 0;
                }
                bv <<= 1;
            }
        }
    }

    static void resetUnits() {
        for (int unit = 0; unit < 100; unit++) {
            unitType[unit] = -1;
        }
        fillArray(actual, 0);
        for (int i = 0; i < 3072; i++) {
            tileMap[i] = -1;
        }
    }

    /**
     * Kinds above 3 always pass. Otherwise damageA plus the new unit's share (2 for kind 3, else
     * 1) must not exceed getRecruitCost. Example: damageA 4 and kind 3 needs at least 6.
     */
    static boolean hasSpace(int config) {
        int x = config & 1;
        int ui = config >> 1;
        if (ui > 3) {
            return true;
        }
        int v = damageA[x] + 1;
        if (ui == 3) {
            v += 1;
        }
        return (getRecruitCost(x) >= v);
    }

    /**
     * Must stay the exact mirror of decrementCount. Kinds 0-2 add 1 to damageA, kind 3 adds 2, and
     * kind 5 also counts in farmCount.
     */
    static void incrementCount(int unitType) {

        actual[unitType]++;
        int x = unitType & 1;
        int ui = unitType >> 1;
        if (ui < 3) {
           damageA[x]++;
        } else if (ui == 3) {
           damageA[x] += 2;
        }
        if (ui == 5) {
           farmCount[x]++;
        }
    }

    static void decrementCount(int unitType2) {

        actual[unitType2]--;
        int x = unitType2 & 1;
        int ui = unitType2 >> 1;
        if (ui < 3) {
           damageA[x]--;
        } else if (ui == 3) {
           damageA[x] -= 2;
        }
        if (ui == 5) {
           farmCount[x]--;
        }
    }

    /**
     * The side is the low bit of the type and the kind is the rest. A side holds at most 50 units.
     * Types below 8 (kinds 0-3) are also capped at 32 and are the only ones given a path slot.
     */
    static int spawnUnit(byte unitType) {
        int x = unitType & 1;
        if (pieceHp[x] >= 50) {
            return -1;
        }
        int unit = indexOfFree(GameCanvas.unitType);
        if (unit < 0) {
            return unit;
        }
        pieceHp[x]++;
        if (unitType < 8) {
            if (barracksCount[x] >= 32) {
                return -1;
            }
            barracksCount[x]++;
        }
        unitFlags[unit] = 0;
        GameCanvas.unitType[unit] = unitType;
        unitXp[unit] = 0;
        unitYp[unit] = 0;
        unitX[unit] = 0;
        unitY[unit] = 0;
        unitState[unit] = 0;
        targetY[unit] = 0;
        attackY[unit] = -1;
        targetX[unit] = -1;
        attackX[unit] = -1;
        unitAnim[unit] = 0;
        // Reads the kind's byte at tileData[131 + kind] and scales it by 10, so a stored 5 gives
        // 50.
        weight[unit] = (short) (tileData[0x83 + (unitType / 2)] * 0xa);
        hitPoints[unit] = 0;
        unitAttack[unit] = 0;
        cellValue[unit] = 0;
        cellDistances[unit] = 0;
        cellGroup[unit] = 0;
        targetF[unit] = 0;
        despawnTimer[unit] = 0;
        actionTimer[unit] = 0;
        actionPhase[unit] = 0;
        unitMode[unit] = 0;
        // These three fields use -1 for "none", unlike the zeroed fields above.
        stateBuffer[unit] = -1;
        queuedOrder[unit] = -1;
        queuedTarget[unit] = -1;
        switch (unitType >> 1) {
            case 4:
            case 6:
            case 7:
                unitMode[unit] = 1;
                break;
            default:
                break;
        }
        pathId[unit] = (byte) (unitType < 8 ? findFreePath() : -1);
        if(pathId[unit] >= 0){
            resetPath(pathId[unit]);
        }
        incrementCount(unitType);
        byte x4 = (byte) (unitType >> 1);
        if (x4 == 2) {
            controlMode[x] = unit;
            damageC[x] = 0;
        }
        if (x4 == 9) {
            addTarget(unit);
        }
        return unit;
    }

    /**
     * Reads type and side before unitType is set to -1. decrementCount must also run before that
     * reset. Decrementing barracks for kind < 4 mirrors the increment for type < 8 in spawnUnit.
     */
    static void removeUnit(int unit) {
        int ui = unitType[unit] >> 1;

        int x1 = unitType[unit] & 1;
        if (x1 == 0 && ui == 2) {
            effectType = 101;
            effectFrames = 2;
            messageTimer = 20;
        }
        pieceHp[x1]--;
        if (ui < 4) {
            barracksCount[x1]--;
        }
        clearOccupancy(unit);
        if(pathId[unit] >= 0){
            releasePath(pathId[unit]);
        }
        decrementCount(unitType[unit]);
        if (ui == 2) {
            controlMode[x1] = -1;
        }
        if (ui == 4) {
            cancelOrdersFor(unit);
        }
        if (ui == 9) {
            clearTarget(unit);
        }
        // -1 marks the slot free again, the same value resetUnits uses.
        unitType[unit] = -1;
        clearReferences(unit);
        resetUnitSlot(unit);
        if (selectedUnit == unit) {
            selectedUnit = -1;
        }
        clearPendingUnit(unit);
        return;
    }

    /**
     * The stream holds (type, x, y) byte triples. It ends at end of stream or at any type byte of
     * 128 or more, since those read back as negative once cast to byte.
     */
    static void readUnits(InputStream is) throws Exception {
        resetUnits();
        byte ftype;
        while (true) {
            ftype = (byte) is.read();
            if (ftype < 0) {
                break;
            }
            int tmpX = is.read();
            int tmpY = is.read();
            int unit = spawnUnit(ftype);
            setUnitPosition(unit, tmpX, tmpY);
            markOccupied(unit);
        }
        return;
    }

    /**
     * Writes 6x100 shorts and 24x100 bytes, then the 384-byte map: 1200 + 2400 + 384 = 3984 bytes.
     */
    static void writeUnits(DataOutputStream ds) throws Exception {
        for (int i = 0; i < 6; i++) {
            writeShorts(ds, unitStats[i], 0, 100);
        }
        for (int i = 0; i < 24; i++) {
            writeBytes(ds, byteTables[i], 0, 100);
        }
        writeMap(ds);
    }
}
