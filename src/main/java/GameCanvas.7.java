import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
    static GameCanvas instance;
    static Image backImage;
    static boolean loaded = false;
    static int frameCounter = 0;
    static int phaseIndex;
    static int playerCount = 0;
    static RecordStore recordStore = null;
    static int[] levelOffsets = new int[]{0, 1157, 1412, 1518, 1624, 1726, 2270, 2436, 2921, 3599, 4282, 4739, 5249, 5520, 5990, 6319, 6603, 6912, 10666, 11185};
    static String[] messages = new String[142];
    static byte[] mapTiles;
    static final int[] unitCosts = new int[]{1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    static short[][] unitStats = new short[6][100];
    static short[] unitAttack;
    static byte[] unitFlags;
    static byte[] unitX;
    static byte[] unitY;
    static byte[] targetUnit;
    static byte[] unitType;
    static byte[] cellFlags;
    static byte[] unitTeam;
    static byte[] attackY;
    static byte[] activeFlags;
    static byte[] cellMoves;
    static byte[] cellGroup;
    static byte[] cellTarget;
    static byte[] cellBonus;
    static final int[] buildTimes = new int[]{15, 17, 16, 15, 15};
    static final int[] buildDelays = new int[]{250, 250, 250, 200, 500};
    static long lastTick = 0L;
    static byte[] mapGrid;
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int viewX2;
    static int viewY2;
    static String errorMessage = null;
    static boolean busy = false;
    static byte[][] tileCache = new byte[64][67];
    static int cameraX;
    static int bestY;
    static boolean levelDone = false;
    static RecordStore recordStore2 = null;
    static int cursorIndex = 0;
    static int maxCounter = 0;
    static int battleCount = 0;
    static final char[] escapeChars = new char[]{'\'', '~', '`', '^', '#', '%'};
    static int[] remaining = new int[10];
    static int statMax;
    static int baseX;
    static int baseY;
    static int[] readyQueue = new int[10];
    static byte[] partyMembers = new byte[16];
    static int activeSlot = -1;
    static byte[] partyIndexes = new byte[4];
    static Image backBuffer;
    static Graphics backGraphics;
    static final int[][] menuOptions = new int[][]{{48, 49, 50, 51}, {48, 50, 63, 64}, {48, 50, 63, 64}, {48, 50, 63, 64}, {54, 55, 60}, new int[0], {56, 57, 58, 59}, {54}, new int[0], new int[0]};
    static int currentLevel;
    static String hintText = "";
    static String opponentName = "";
    static String footerText = "";
    static String campaignName = "";
    static int gold2;
    static int blinkTimer = 0;
    static int cursorMode = 0;
    static int phase = 0;
    static int commandCount = 0;
    static int excludedUnit = -1;
    static int[] unitCounts = new int[16];
    static int[] actual = new int[20];
    static int[] playerScore = new int[2];
    static int[] cityCount = new int[2];
    static int[] controlMode = new int[2];
    static int[] barracks = new int[2];
    static int[] cooldownC = new int[2];
    static int[] farmCount = new int[2];
    static int[] damageA = new int[2];
    static int[] pieceHp = new int[2];
    static int[] barracksCount = new int[2];
    static int[] damageC = new int[2];
    static int[] healthA = new int[2];
    static int[] enemyStrength = new int[2];
    static int[] buildingCost = new int[10];
    static int[] buildingKind = new int[10];
    static byte[] actionLocks = new byte[10];
    static byte[] actionCounts = new byte[10];
    static byte[] commandQueue = new byte[32];
    static int controlModeIndex = 0;
    static int mouseY = 0;
    static int selectedUnit = -1;
    static int cursorTileX = 0;
    static int cursorTileY = 0;
    static int[] armyCount = new int[2];
    static int[] armyStrength = new int[2];
    static int gameSpeed = 1;
    static int viewX;
    static int viewY;
    static int lastCell = -1;
    static int hoverTile = -1;
    static int difficulty = 8;
    static int[] cityLevels = new int[16];
    static int[] attackSlots = new int[5];
    static int[] buildingCosts = new int[5];
    static int[] attackPlans = new int[5];
    static int[] buildingOwners = new int[10];
    static boolean buildingDirty;
    static byte[] moveType = new byte[32];
    static byte[] moveRows = new byte[32];
    static byte[] moveCols = new byte[32];
    static byte[] moveDone = new byte[32];
    static int moveCount = 0;

    /**
     * The battle counter is kept in a single record, added on the first save and overwritten after
     * that; write failures are ignored.
     */
    public static void saveProgress() {
        if (recordStore2 == null) {
            openRecords();
        }
        int recordId = getFirstRecordId();
        byte[] data = counterBytes();
        try {
            if (recordId < 0) {
                recordStore2.addRecord(data, 0, data.length);
            } else {
                recordStore2.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ignored) {
        }
    }

    static boolean advanceLevel() {
        // loadGame runs before the comparison. The level advances only when blinkTimer is not
        // negative and battleCount is behind maxCounter, and the new value is saved at once.
        loadGame();
        if (blinkTimer >= 0 && battleCount < maxCounter) {
            levelDone = true;
            cursorIndex = maxCounter;
            battleCount = maxCounter;
            saveProgress();
            return true;
        } else {
            return false;
        }
    }

    static void readCounter(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Data shorter than 4 bytes leaves battleCount unchanged.
            battleCount = in.readInt();
        } catch (IOException e) {
        }
    }

    static byte[] counterBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
            DataOutputStream dos = new DataOutputStream(bos);

            // Stored as a 4-byte big-endian int, the layout readCounter reads back.
            dos.writeInt(battleCount);
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    static void resetState() {
        int i;
        cursorTileX = 0;
        cursorTileY = 0;
        viewX = 0;
        viewY = 0;
        mouseY = 0;
        controlModeIndex = 0;
        for (i = 0; i < 2; i++) {
            barracks[i] = 0;
            cooldownC[i] = 0;
            farmCount[i] = 0;
            damageA[i] = 0;
            // -1 marks no unit in controlMode.
            controlMode[i] = -1;
            armyCount[i] = 1000;
            armyStrength[i] = 1000;
            pieceHp[i] = 0;
            barracksCount[i] = 0;
            damageC[i] = 0;
            playerScore[i] = 0;
            cityCount[i] = 0;
        }

        for (i = 0; i < 10; i++) {
            actionLocks[i] = 0;
            actionCounts[i] = 10;
        }

        selectedUnit = -1;
        gameSpeed = 1;
        lastCell = -1;
        resetTargets();
        resetBoard();
        resetPlanning();
        // These placeholders stay unless the map's commands replace them.
        hintText = "<none>";
        footerText = "<none>";
        campaignName = "<none>";
        gold2 = 0;
    }

    // An escape character applies an accent to the character before it; a doubled one stands for itself.
    static int decodeText(char[] buf, int len) {
        int prev = -1;
        int idx = 0;
        int out = 0;

        while (idx < len) {
            int cur = prev == -1 ? buf[idx++] : prev;
            int esc = -1;

            for (int i = 0; i < escapeChars.length; i++) {
                if (cur == escapeChars[i]) {
                    esc = i;
                    break;
                }
            }

            // An escape with nothing before it in the output is kept as a plain character.
            // Otherwise the character after it is consumed. If it equals the escape, one copy is
            // written. If it differs, the accent is applied and that character is written without
            // being checked for escapes itself. At end of input nothing more is written.
            if (esc != -1 && out != 0) {
                int next = idx < len ? buf[idx++] : -1;
                if (next != cur) {
                    char ch = buf[out - 1];
                    String set = accentTable[esc];
                    boolean hit = false;

                    // Accent sets are read as pairs, base character then replacement; a base not
                    // in the set is left unchanged.
                    for (int i = 0; i < set.length(); i += 2) {
                        if (set.charAt(i) == ch) {
                            buf[out - 1] = set.charAt(i + 1);
                            hit = true;
                            break;
                        }
                    }
                }
                cur = next;
            }

            if (cur != -1) {
                // Output never runs ahead of input (out <= idx), so decoding in place overwrites
                // only characters already read.
                buf[out++] = (char) cur;
            }
            prev = -1;
        }

        return out;
    }

    static String readString(InputStream obj) throws Exception {
        char[] ss = new char[2048];
        int len = 0;

        int c;
        // Reading stops at a zero byte or end of stream. Carriage returns are dropped, and each
        // byte becomes one char with no charset decoding. At most 2048 characters fit before
        // decoding.
        while ((c = obj.read()) > 0) {
            if (c != 13) {
                ss[len++] = (char) c;
            }
        }

        len = decodeText(ss, len);
        return new String(ss, 0, len);
    }

    static void readCommands(InputStream obj) {
        try {
            while (true) {
                while (true) {
                    int op;
                    // Opcode 0 or end of stream ends the command list. Unknown opcodes consume no
                    // operand bytes.
                    if ((op = obj.read()) != 0 && op != -1) {
                        switch (op) {
                            case 1:
                                addTimer(obj.read());
                                break;
                            case 4:
                                // Java evaluates arguments left to right, so the first operand
                                // byte is x and the second y.
                                setViewTile(obj.read(), obj.read());
                                break;
                            case 5:
                                cursorMode = obj.read();
                                break;
                            case 6:
                                setPhase(obj.read());
                                break;
                            case 7:
                                // Entries append from slot 0 after each phase command, since
                                // setPhase resets commandCount; at most 16 fit.
                                unitCounts[commandCount++] = obj.read();
                                break;
                            case 8:
                                actionLocks[obj.read()] = 1;
                                break;
                            case 9:
                                // The stored count is one less than the byte read.
                                actionCounts[obj.read()] = (byte) (obj.read() - 1);
                                break;
                            case 10:
                                gold2 = obj.read();
                                break;
                            case 11:
                                hintText = readString(obj);
                                break;
                            case 12:
                                footerText = readString(obj);
                                break;
                            case 13:
                                campaignName = readString(obj);
                                break;
                            case 14:
                                difficulty = obj.read();
                                break;
                            case 63:
                                addMove(obj.read(), obj.read(), obj.read());
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadMap() {
        try {
            // Both names are built from blinkTimer, e.g. 3 gives "/res/map3_en.bin" and an
            // opponentName of "3.bin".
            opponentName = new StringBuffer().append(blinkTimer).append(".bin").toString();

            readMapData(
            (InputStream) instance.getClass().getResourceAsStream(
            new StringBuffer().append("/res/map").append(blinkTimer).append("_").append("en").append(".bin").toString()
            )
            );
        } catch (Exception obj) {
            obj.printStackTrace();
        }
    }

    static void readMapData(InputStream obj) throws Exception {
        // The reset must run before the commands are read, so that command values such as
        // difficulty or hintText override the defaults.
        resetState();
        clearPaths();
        clearMap();
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            mapGrid[i] = 0;
        }
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        errorMessage = null;
        viewY = 0;
        viewX = 0;
        viewX2 = viewX;
        viewY2 = viewY;
        byte[] buf = new byte[3072];

        try {
            for (int i = 0; i < 8; i += obj.read(buf, i, 8 - i)) {
            }
            for (int i = 0; i < 8; i++) {
                if (buf[i] != "LOTCMAP1".charAt(i)) {
                    throw new Exception("Boo");
                }
            }
        } catch (Exception ignored) {
        }

        int i;

        // The grid block is always 3072 bytes, 48 rows of 64 tiles.
        for (i = 0; i < 3072; i += obj.read(buf, i, 3072 - i)) {
        }

        for (i = 0; i < 48; i++) {
            for (int i2 = 0; i2 < 64; i2++) {
                int i3 = buf[i * 64 + i2];
                // Rows are stored with stride mapWidth, so mapWidth must be at least 64 and
                // mapHeight at least 48.
                mapGrid[i * mapWidth + i2] = (byte) (i3);
            }
        }

        readUnits(obj);
        readCommands(obj);
        computeCentroid();
        // This runs only when no command moved the view; a command that sets the view to (0, 0) is
        // treated the same. The view is placed 8 tiles left of and 7 above player 0's unit and
        // clamped at 0, e.g. a unit at (5, 20) gives (0, 13).
        if (viewX == 0 && viewY == 0 && controlMode[0] >= 0) {

            int px = unitX[controlMode[0]];
            int py = unitY[controlMode[0]];
            px -= 8;
            py -= 7;

            if (px < 0) {
                px = 0;
            }
            if (py < 0) {
                py = 0;
            }
            setViewTile(px, py);
        }

        obj.close();

        obj = null;
        buf = null;
        System.gc();
    }

    static void reloadMap() {
        try {
            System.gc();

            // Only the tile grid is reloaded; units and commands from the same file are not read
            // again.
            InputStream in = ((Object) instance).getClass().getResourceAsStream(
                            new StringBuffer().append("/res/map").append(blinkTimer).append("_").append("en")
                                    .append(".bin").toString());

            for (int i = 0; i < mapWidth * mapHeight; ++i) {
                mapGrid[i] = 0;
            }

            // skip the map header
            for (int skipped = 0; skipped < 8; skipped += in.skip((long) (8 - skipped))) {
            }

            for (int row = 0; row < 48; ++row) {
               for (int col = 0; col < 64; ++col) {
                  mapGrid[row * mapWidth + col] = (byte) in.read();
               }
            }

            in.close();

            in = null;

            System.gc();

        } catch (Exception ignored) {
        }
     }

    static boolean isSurrounded(int unit) {
        int ux = unitX[unit];
        int uy = unitY[unit];
        int mountains = 0;

        // Only the four orthogonal neighbours count; diagonals are ignored.
        if (cellGroupAt(ux - 1, uy) == 7) {
            mountains++;
        }
        if (cellGroupAt(ux + 1, uy) == 7) {
            mountains++;
        }
        if (cellGroupAt(ux, uy - 1) == 7) {
            mountains++;
        }
        if (cellGroupAt(ux, uy + 1) == 7) {
            mountains++;
        }

        return mountains == 4;
    }

    static void setPhase(int value) {
        phase = value;
        // Resetting commandCount makes the following opcode-7 entries fill unitCounts from slot 0.
        commandCount = 0;

        switch (phase) {
            case 0:
                break;
            case 1:
                excludedUnit = -1;

                for (int i = 0; i < 100; i++) {
                    int t = unitType[i];
                    // Picks the first player-0 unit of kind 0 to 2 enclosed on all four sides.
                    // excludedUnit stays -1 when there is none.
                    if (t >= 0 && t < 6 && (t & 1) == 0 && isSurrounded(i)) {
                        excludedUnit = i;
                        break;
                    }
                }

                if (excludedUnit == -1) {
                }

                break;
            case 2:
                break;
            default:
                break;
        }
    }


    /**
     * Returns 1 when the phase goal is met, -1 when player 0 can no longer win, and 0 otherwise.
     * actual holds counts at kind*2 + team.
     */
    static int checkGoal() {
        boolean done = true;
        switch (phase) {
            case 0:
                done = true;
                // Phase 0 is won once team 1 has no units of kinds 0 to 8.
                for (int i = 0; i < 9; i++) {
                    if (actual[i * 2 + 1] > 0) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    return 1;
                }
                break;
            case 1:
                // Phase 1 is lost when the chosen unit is gone and won once it is no longer
                // surrounded.
                if (unitType[excludedUnit] < 0) {
                    return -1;
                } else if (!isSurrounded(excludedUnit)) {
                    return 1;
                }
                break;
            case 2:
                done = true;
                for (int i = 0; i < 9; i++) {
                    if (actual[i * 2] < unitCounts[i]) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    return 1;
                }
                break;
            case 3:
                // Phase 3 is won once team 1 has no unit in controlMode.
                done = controlMode[1] < 0;
                if (done) {
                    return 1;
                }
                break;
        }

        for (int i = 0; i < 9; i++) {
            remaining[i] = actual[i * 2];
            // In phase 1 the chosen unit does not count toward player 0's remaining forces.
            if (phase == 1 && unitType[excludedUnit] == i * 2) {
                remaining[i]--;
            }
        }

        // Player 0 stays in play with any unit of kinds 0 to 3. Kind 4 counts only while
        // armyStrength[0] is at least 50, and kind 6 only at 500 or more.
        if (remaining[0] > 0 || remaining[1] > 0 || remaining[2] > 0 || remaining[3] > 0) {
            return 0;
        } else if (remaining[4] > 0 && armyStrength[0] >= 50) {
            return 0;
        } else if (remaining[6] > 0 && armyStrength[0] >= 500) {
            return 0;
        } else {
            return -1;
        }
    }

    static void buildStatus() {
        StringBuffer buf = new StringBuffer();
        if (phase == 0) {
            buf.append(messages[140]);
        } else if (phase == 1) {
            buf.append(messages[139]);
        } else if (phase == 2) {
            buf.append(messages[141]);
            for (int i = 0; i < 9; i++) {
                if (unitCounts[i] - actual[i * 2] > 0) {
                    buf.append(unitCounts[i]);
                    buf.append("* ");
                    // Kind names sit at every second message from 28, e.g. kind 3 uses
                    // messages[34].
                    buf.append(messages[28 + i * 2]);
                    buf.append('\n');
                }
            }
        }
        // Phases other than 0 to 2 leave an empty message.
        errorMessage = new String(buf);
    }

    static void resetTargets() {
        hoverTile = 0;
        statMax = 0;
    }

    static void addTarget(int type) {
        // A new target starts at cost 10000 until a timer command sets it.
        buildingCost[hoverTile] = 10000;
        buildingKind[hoverTile] = type;
        ++hoverTile;
    }

    static void addTimer(int value) {
        if (statMax >= hoverTile) {
        } else {
            // Timers go to targets in the order the targets were added, in thousands, e.g. 5 gives
            // 5000. Once every target has one, further timers are ignored.
            buildingCost[statMax++] = value * 1000;
        }
    }

    static int indexOfTarget(int cell) {
        for (int i = 0; i < hoverTile; i++) {
            if (buildingKind[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    static int findAdjacentTarget(int x, int y) {
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                int cx = x + j;
                int cy = y + i;
                if (!isOutOfBounds(cx, cy)) {
                    byte obj = tileAt(cx, cy);
                    int cell = obj;
                    // A tile holds a unit index or a negative value. The nine cells are scanned
                    // top row first, and a type-18 unit not registered as a target yields -1.
                    if (cell >= 0 && unitType[cell] == 18) {
                        return indexOfTarget(cell);
                    }
                }
            }
        }
        return -1;
    }

    static void clearTarget(int value) {
        for (int i = 0; i < 100; i++) {
            // Frees kind-0 units of either team in state 8 within distance 1 of the target.
            if ((unitType[i] >> 1) == 0 && unitFlags[i] == 8 && distanceBetweenUnits(i, value) <= 1) {
                markOccupied(i);
                setUnitState(i, 0);
            }
        }

        int i = indexOfTarget(value);
        if (i < 0) {
        } else {
            // The slot is kept but marked -1 so that other target indexes stay valid.
            buildingKind[i] = -1;
        }
    }

    static void resetPlanning() {
        cursorMode = 0;
        buildingDirty = false;
        difficulty = 8;
        moveCount = 0;
        // -1 marks an empty slot in these tables.
        fillArray(cityLevels, -1);
        fillArray(buildingOwners, -1);
        fillArray(attackPlans, -1);
    }

    static void dispatchFrame() {
        // difficulty is the cycle length and must be positive. Each step below runs once per
        // cycle, and a cycle shorter than 5 leaves the later steps out. With the default 8, three
        // frames per cycle do nothing.
        int mode = frameCounter % difficulty;
        if (mode == 0) {
            nextMove();
        } else if (mode == 1) {
            rebuildSlotIndex();
            computeStrengthTotals();
        } else if (mode == 2) {
            assignCounterAttacks();
            prepareDefenders();
        } else if (mode == 3) {
            updateArmies();
        } else if (mode == 4) {
            formParty(false);
        }
    }

    static void addMove(int value, int x, int y) {
        // Holds at most 32 moves; entries are never removed here.
        int i = moveCount;

        moveType[i] = (byte) (value);
        moveRows[i] = (byte) (x);
        moveCols[i] = (byte) y;
        moveDone[i] = 0;
        moveCount++;
    }

    static boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        // These are half-open ranges [a1, a1+a2) and [b1, b1+b2); e.g. (2, 3, 4, 1) overlap
        // because 4 lies in [2, 5).
        return a1 >= b1 && a1 < b1 + b2 || b1 >= a1 && b1 < a1 + a2;
    }

    static boolean boxesOverlap(int a1, int a2, int len1, int b1, int b2, int len2) {
        // Both boxes are squares, with sides len1 and len2.
        return rangesOverlap(a1, len1, b1, len2) && rangesOverlap(a2, len1, b2, len2);
    }

    static int findNext(int team, boolean required, boolean targetless, int i1) {
        int team2 = team * 2 + 1;
        cityLevels[1] = -1;
        for (int i = i1 + 1; i < 100; i++) {
            if (unitType[i] == team2 && (!required || unitFlags[i] == 0) && (!targetless || cellTarget[i] == -1) && activeFlags[i] != 0) {
                cityLevels[1] = i;
                if (unitFlags[i] == 0) {
                    // An idle match is returned at once. Otherwise the last match after i1 is
                    // returned, or -1, and the same result is left in cityLevels[1].
                    return i;
                }
            }
        }
        return cityLevels[1];
    }

    static boolean findBestMove(int unit, int size, int type) {
        byte ux = unitX[unit];
        byte uy = unitY[unit];
        int bestScore = 10000;
        int bestMove = -1;
        for (int i = 0; i < moveCount; i++) {
            if (type == moveType[i]) {
                byte targetX = moveRows[i];
                byte targetY = moveCols[i];
                if (canPlace(targetX, targetY, size, unit)) {
                    int dx = targetX - ux;
                    int dy = targetY - uy;
                    int score = (dx * dx) + (dy * dy);
                    // Strict comparison keeps the earlier move on a tie.
                    if (score < bestScore) {
                        bestScore = score;
                        bestMove = i;
                    }
                }
            }
        }
        if (bestMove != -1) {
            baseX = moveRows[bestMove];
            baseY = moveCols[bestMove];
            return true;
        }
        // With no registered move usable, the search falls back to rings around the unit.
        return searchPlace(ux, uy, size, unit, type);
    }

    static boolean isStrongCell(int x, int y) {
        if (!cellFlagsAt(x, y)) {
            return false;
        }
        // A cell counts as strong only if it is flagged and its cost is at least 8.
        return cellCost(x, y) >> 1 >= 4;
    }

    static boolean tryPlace(int x, int y, int unit, int mode, int size) {
        // a negative mode only asks for a free cell of group 7
        if (mode < 0) {
            if (cellGroupAt(x, y) != 7) {
                return false;
            }
            return startUnitMove(unit, x, y, 6, 1);
        }
        boolean canPlace = canPlace(x, y, size, unit);
        if (canPlace) {
            for (int i = 0; i < moveCount; i++) {
                // The box may not overlap the footprint of any registered move, whose side is
                // unitCosts of that move's kind.
                if (boxesOverlap(x, y, size, moveRows[i], moveCols[i], unitCosts[moveType[i] / 2])) {
                    return false;
                }
            }
            // Each pass checks one cell on each side of the one-cell ring around the size-by-size
            // box. Together the passes cover all 4*(size+1) ring cells, e.g. 12 checks for size 2.
            for (int i = 0; i <= size; i++) {
                if (!isStrongCell(x - 1 + i, y - 1)) {
                    return false;
                }
                if (!isStrongCell(x - 1, y + i)) {
                    return false;
                }
                if (!isStrongCell(x + i, y + size)) {
                    return false;
                }
                if (!isStrongCell(x + size, (y - 1) + i)) {
                    return false;
                }
            }
            // baseX and baseY change only when placement succeeds.
            baseX = x;
            baseY = y;
        }
        return canPlace;
    }

    // Tries positions on growing rings around (x, y).
    static boolean searchPlace(int x, int y, int unit, int mode, int size) {
        int maxDist = 10;
        // Ring i tests 8*i positions, 2*i per side. Ring 0 tests none, so (x, y) itself is never
        // tried; the farthest ring is 9.
        for (int i = 0; i < maxDist; i++) {
            for (int j = -i; j < i; j++) {
                if (tryPlace(x + j, y - i, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x - j, y + i, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x + i, y + j, unit, mode, size)) {
                    return true;
                }
                if (tryPlace(x - i, y - j, unit, mode, size)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void clearReferences(int value) {
        // After a unit index is freed, every stored reference to it is dropped.
        for (int i = 0; i < 100; i++) {
            if (cellBonus[i] == value) {
                cellTarget[i] = -1;
            }
        }
        if (cityLevels[2] == value) {
            cityLevels[2] = -1;
        }
        // A match on activeSlot clears cityLevels[12]; activeSlot itself is left as it is.
        if (activeSlot == value) {
            cityLevels[12] = -1;
        }
        if (cityLevels[8] == value) {
            cityLevels[8] = -1;
        }
        if (cityLevels[3] == value) {
            cityLevels[3] = -1;
        }
        if (cityLevels[4] == value) {
            cityLevels[4] = -1;
        }
        if (cityLevels[5] == value) {
            cityLevels[5] = -1;
        }
        if (cityLevels[6] == value) {
            cityLevels[6] = -1;
        }
        if (cityLevels[7] == value) {
            cityLevels[7] = -1;
        }
        clearMatching(attackSlots, value);
        clearMatching(buildingCosts, value);
        clearMatching(buildingOwners, value);
        clearMatching(attackPlans, value);
        clearMatching(readyQueue, value);
    }

    static void computeCentroid() {
        cityLevels[10] = 0;
        cityLevels[11] = 0;
        int total = 0;
        int attacks = 0;
        int buildings = 0;
        for (int i = 0; i < 100; i++) {
            byte t = unitType[i];
            if (t >= 0 && t < 18) {
                int team = t & 1;
                int kind = t >> 1;
                if (team != 0) {
                    total++;
                    cityLevels[10] += unitX[i];
                    cityLevels[11] += unitY[i];
                    if (kind == 4) {
                        // At most 5 units of kind 4 and 5 of kind 6 fit in these lists.
                        attackSlots[attacks++] = i;
                    } else if (kind == 6) {
                        buildingCosts[buildings++] = i;
                    }
                }
            }
        }
        if (total > 0) {
            // Integer division truncates, e.g. x values 10, 11 and 13 give 11. With no team-1
            // units the centroid stays at (0, 0).
            cityLevels[10] /= total;
            cityLevels[11] /= total;
        }
        rebuildSlotIndex();
        cityLevels[9] = -1;
        int bestDist = 100000;
        // cityLevels[9] ends as the type-18 unit nearest the centroid, the earliest one on a tie,
        // or -1 if there is none.
        for (int i = 0; i < 100; i++) {
            if (unitType[i] == 18) {
                int d = distanceSq(i, cityLevels[10], cityLevels[11]);
                if (d < bestDist) {
                    cityLevels[9] = i;
                    bestDist = d;
                }
            }
        }
    }

}
