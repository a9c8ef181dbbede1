import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    static boolean loaded = false;

    static boolean needsRedraw = true;

    static byte exitMode = 0;

    static boolean running = false;
    static int frameCounter = 0;

    static int scrollOffset;
    static boolean scrolling;
    static int animStep;

    static int statusCode;

    static RecordStore recordStore = null;
    /**
     * Name of the RecordStore that holds the save, written by writeState and read by readState.
     */
    static String saveName = "LordsOfTheChaossave";
    static String[] messages = new String[142];

    static byte[] tileData;

    static Image buttonImage;
    static Image cursorImage;

    static final int[] unitCosts = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    static short[] hitPoints;
    static short[] cellWeights;
    static byte[] unitFlags;
    static byte[] unitX;
    static byte[] unitY;
    static byte[] unitState;
    static byte[] targetY;
    static byte[] targetUnit;
    static byte[] unitType;
    static byte[] cellFlags;
    static byte[] armyData;
    static byte[] attackY;
    static byte[] abilityFlags;
    static byte[] heroData;
    static byte[] buildingData;
    static final int[] buildTimes = {15, 17, 16, 15, 15};

    static final int[] tileCosts = {11, 13, 18, 14};

    static int effectType = -1;
    static int effectFrames;
    static int messageTimer;
    static int dialogStart = -1;
    static byte[] mapGrid;
    static int mapWidth;
    static int tileWidth;
    static String errorMessage = null;
    static final int[] soundIds = {134, 135, 136, 137};
    static final boolean[] passable = {false, true, true, false, false, false, true, false};
    static final byte[] dirY = {0, -1, 0, 1};
    static byte[][] mapTiles = new byte[64][67];
    static byte[][] mapOwners = new byte[64][48];
    static int bestY, bestDist;
    static int cursorIndex2 = 0;
    static final int[][] menuOptions = {{48, 49, 50, 51}, {48, 50, 63, 64}, {48, 50, 63, 64}, {48, 50, 63, 64}, {54, 55, 60}, new int[0], {56, 57, 58, 59}, {54}, new int[0], new int[0]};
    static int currentLevel;

    static int menuSelection = 0;
    static String hintText = "";
    static String opponentName = "";
    static String footerText = "";
    static String campaignName = "";
    static int gold2;
    static int gameState = 0;
    static int inputMode = 0;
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

    static boolean allyMode = false;

    static int[] buildingCost = new int[10];
    static int[] buildingKind = new int[10];
    static byte[] actionLocks = new byte[10];
    static byte[] actionCounts = new byte[10];

    static short[] projX = new short[32];
    static short[] projY = new short[32];
    static short[] projDX = new short[32];
    static short[] projDY = new short[32];
    static byte[] projType = new byte[32];
    static byte[] paletteData = new byte[32];
    static byte[] projTeam = new byte[32];
    static byte[] commandQueue = new byte[32];

    static int controlModeIndex = 0;

    static int mouseY = 0;
    static int selectedUnit = -1;
    static int cursorTileX = 0, cursorTileY = 0;
    static int[] armyCount = new int[2];
    static int[] armyStrength = new int[2];
    static int gameSpeed = 1;

    static int viewX, viewY;
    static int lastCell = -1;
    static int lastUnit = -1;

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

    static void attackNearby(int unit, int x, int y, int target) {
        int type = unitType[target] >> 1;
        // Kinds below 3 are ignored.
        if (type < 3) return;
        if (type == 4 && abilityFlags[unit] != 0) {
            // Flag value 1 selects holder order 7, and any other nonzero value selects 9.
            assignHolder(unit, abilityFlags[unit] == 1 ? 7 : 9);
            return;
        }
        // Only targets below full strength get order 10.
        if (hitPoints[target] < getMaxStrength(target)) {
            tryTargetUnit(unit, target, 10);
            return;
        }
    }

    static boolean tryAutoAct(int unit) {
        int side = unitType[unit] & 1;
        // bit 0x40 is a modifier on the order code and is ignored here
        int kind = unitFlags[unit] & ~0x40;
        byte target = targetUnit[unit];
        // Orders 10 and 12 need no action once next to the target.
        if (kind == 10) {
            if (target >= 0 && distanceBetweenUnits(unit, target) == 1) return true;
        } else if (kind == 12) {
            if (target >= 0 && distanceBetweenUnits(unit, targetUnit[unit]) == 1) return true;
        } else if (kind == 0 || kind == 6) {
            byte x = unitState[unit];
            byte y = targetY[unit];
            // The destination must be a free cell and at most one step away before the move
            // starts.
            if (cellCost(x, y) == 7 && distanceSq(unit, x, y) <= 1) {
                startMove(unit);
                return true;
            }
        }
        if (kind == 0 || kind == 8) {
            if (tryCapture(unit)) return true;
        } else if (kind == 7) {
            byte t = targetUnit[unit];
            if (t >= 0 && distanceBetweenUnits(unit, t) == 1) {
                finishMove(unit);
                return true;
            }
        } else if (kind == 9) {
            byte t = targetUnit[unit];
            if (t >= 0 && distanceBetweenUnits(unit, t) == 1) {
                finishMove(unit);
                return true;
            }
        }
        return false;
    }

    static void dispatchUnitOrder(int unit) {
        // Switches on the whole flag byte, so a value with 0x40 set matches none of these cases.
        switch (unitFlags[unit]) {
            case 4:
                spawnUnit(unit);
                break;
            case 9:
                collectFood(unit);
                break;
            case 7:
                collectResources(unit);
                break;
            case 8: {
                tryCapture(unit);
                break;
            }
        }
    }

    static void startMove(int unit) {
        setUnitState(unit, 6);
        setHitPoints(unit, 100);
        // The destination is copied to armyData and attackY, which occupyCell and ensureCellFree
        // read later.
        cellFlags[unit] = directionBetween(unitX[unit], unitY[unit], unitState[unit], targetY[unit]);
        armyData[unit] = unitState[unit];
        attackY[unit] = targetY[unit];
    }

    static void occupyCell(int unit) {
        // Cell code 6 replaces the free code 7, so the cell stops counting as free. The minimap
        // tile is redrawn to match.
        mapGrid[attackY[unit] * mapWidth + armyData[unit]] = 6;
        drawMinimapTile(armyData[unit], attackY[unit]);
        abilityFlags[unit] = 1;
        assignHolder(unit, 7);
    }

    static void collectResources(int unit) {
        clearOccupancy(unit);
        int side = unitType[unit] & 1;
        setUnitState(unit, 7);
        setHitPoints(unit, 20);
        // Each delivery adds 100 to the side's count pool, which upgradeBuilding spends.
        armyCount[side] += 100;
        abilityFlags[unit] = 0;
    }

    static void ensureCellFree(int unit) {
        if (cellCost(armyData[unit], attackY[unit]) != 7) {
            moveToBestCell(unit);
        }
    }

    /**
     * Picks the free cell (cost 7) among 24 neighbours that is nearest this unit. On a tie, it
     * picks the cell nearer the closest enemy, if there is one.
     */
    static void moveToBestCell(int unit) {
        int bestCellX = -1;
        int bestCellY = -1;
        int bestTie = 0;
        int bestMetric = 0;
        int nearest = findNearestEnemy(unit, -1);
        markOccupied(unit);
        byte curX = armyData[unit];
        byte curY = attackY[unit];
        // 24 neighbour offsets stored as (dx, dy) pairs in the data table
        for (int step = 0; step < 48; step += 2) {
            int nx = curX + tileData[277 + step];
            int ny = curY + tileData[277 + (step + 1)];
            if (isOutOfBounds(nx, ny)) continue;
            if (cellCost(nx, ny) != 7) continue;
            int tie;
            if (nearest == -1) {
                tie = 0;
            } else {
                tie = distanceSq(nearest, nx, ny);
            }
            int dist = distanceSq(unit, nx, ny);
            // bestCellX stays -1 until a candidate is found, because coordinates that pass the
            // bounds check are never negative.
            if (bestCellX == -1 || dist < bestMetric || dist == bestMetric && tie < bestTie) {
                bestCellX = nx;
                bestCellY = ny;
                bestTie = tie;
                bestMetric = dist;
            }
        }
        if (bestCellX != -1 && startUnitMove(unit, bestCellX, bestCellY, 6, 1)) return;
        // If no free cell works, the unit retries its recorded cell in mode 0, and if that fails
        // it is stopped.
        if (!startUnitMove(unit, curX, curY, 0, 1)) stopUnit(unit);
    }

    static void spawnUnit(int building) {
        int side = unitType[building] & 1;
        byte kind = targetUnit[building];
        // unitType packs kind in the high bits and side in bit 0, matching the >>1 and &1 reads
        // everywhere else.
        int slot = kind * 2 + side;
        byte x = unitX[building];
        byte y = unitY[building];
        byte tx = unitState[building];
        byte ty = targetY[building];
        // The building is lifted off the map so its own footprint does not block the placement
        // test. It is put back before any early return below.
        removeUnit(x, y, building);
        boolean canPlaceOk = canPlace(tx, ty, unitCosts[kind], building);
        placeUnit(x, y, building);
        if (!canPlaceOk) {
            // Side 0 is the only side that gets dialogs and effects.
            if (side == 0) {
                dialogStart = 77;
                drawDialog();
            }
            stopUnit(building);
            return;
        }
        if (!payCost(kind, true, side)) {
            if (side == 0) {
                dialogStart = 81;
                drawDialog();
            }
            stopUnit(building);
            return;
        }
        clearOccupancy(building);
        int newUnit = allocateUnit((byte) slot);
        if (newUnit < 0) {
            if (side == 0) {
                dialogStart = 97;
                drawDialog();
            }
            stopUnit(building);
            return;
        }
        setUnitState(newUnit, 1);
        // The new unit's starting value is ten times its kind's entry in the table at 121.
        setHitPoints(newUnit, tileData[121 + kind] * 10);
        targetUnit[newUnit] = (byte) building;
        setUnitPosition(newUnit, tx, ty);
        markOccupied(newUnit);
        if (side == 0) {
            effectType = 103;
            effectFrames = 2;
            messageTimer = 20;
        }
    }

    static void collectFood(int unit) {
        clearOccupancy(unit);
        int side = unitType[unit] & 1;
        setUnitState(unit, 9);
        setHitPoints(unit, 20);
        // Each delivery adds 100 to the side's strength pool.
        armyStrength[side] += 100;
        abilityFlags[unit] = 0;
    }

    static boolean tryCapture(int unit) {
        byte tile = tileAt(unitState[unit], targetY[unit]);
        // A negative result from tileAt means no unit is there.
        if (tile < 0) return false;
        // unitType 18 is kind 9 on side 0.
        if (unitType[tile] != 18) return false;
        if (distanceBetweenUnits(unit, tile) == 1) {
            armyData[unit] = unitState[unit];
            attackY[unit] = targetY[unit];
            clearOccupancy(unit);
            setUnitState(unit, 8);
            setHitPoints(unit, 50);
            return true;
        }
        return false;
    }

    static void killUnit(int unit) {
        abilityFlags[unit] = 2;
        int idx = findAdjacentTarget(unitX[unit], unitY[unit]);
        if (idx >= 0) {
            buildingCost[idx] -= 100;
            // The building is destroyed only when its counter reaches exactly 0.
            if (buildingCost[idx] == 0) {
                destroyUnit(buildingKind[idx]);
            }
        }
        markOccupied(unit);
        assignHolder(unit, 9);
    }

    static void retreatUnit(int unit) {
        markOccupied(unit);
        startUnitMove(unit, armyData[unit], attackY[unit], 8, 3);
    }

    static void upgradeBuilding(int unit) {
        // Repairs advance only on every fifth frame.
        if (frameCounter % 5 != 0) return;
        byte building = targetUnit[unit];
        int side = unitType[unit] & 1;
        updateFacing(unit, building);
        int type = unitType[building] >> 1;
        int maxStrength = getMaxStrength(building);
        int strengthCost;
        int countCost;
        if (type == 3) {
            if (distanceBetweenUnits(unit, building) > 1) {
                stopUnit(unit);
                return;
            }
            strengthCost = 2000 / maxStrength;
            // Type 3 is paid from strength alone and only while adjacent.
            countCost = 0;
        } else {
            // Each step restores 10 points for a quarter of the building's full price, divided
            // over maxStrength/10 steps. For example, a price of 4 and maxStrength 200 cost
            // 4*1000/4/200 = 5 per step, and 20 steps total 100, a quarter of 400. maxStrength
            // must be nonzero here and at the type 3 branch.
            strengthCost = tileData[156 + (type - 4)] * 100 * 10 / 4 / maxStrength;
            countCost = tileData[151 + (type - 4)] * 100 * 10 / 4 / maxStrength;
            if (countCost < 1) countCost = 1;
        }
        // Rounding can give 0 for large maxStrength, so each step still costs at least 1.
        if (strengthCost < 1) strengthCost = 1;
        if (armyCount[side] >= countCost && armyStrength[side] >= strengthCost) {
            armyCount[side] -= countCost;
            armyStrength[side] -= strengthCost;
            int weight = cellWeights[building];
            if (weight < maxStrength) {
                // Clamped so the last step cannot overshoot maxStrength.
                weight += 10;
                if (weight > maxStrength) weight = maxStrength;
            } else {
                stopUnit(unit);
            }
            cellWeights[building] = (short) weight;
            return;
        }
        stopUnit(unit);
    }

    static void demolishBuilding(int unit) {
        byte building = targetUnit[unit];
        updateFacing(unit, building);
        int weight = cellWeights[building];
        weight -= 10;
        if (weight <= 0) {
            // Only building types 4 and above map into the five-entry price tables at 151 and 156.
            int type = (unitType[building] >> 1) - 4;
            int side = unitType[unit] & 1;
            // Half the build price goes back to the demolishing unit's side. For example, a price
            // of 4 refunds 200.
            armyCount[side] += tileData[151 + type] * 100 / 2;
            armyStrength[side] += tileData[156 + type] * 100 / 2;
            destroyUnit(building);
            stopUnit(unit);
            targetUnit[unit] = -1;
        } else {
            cellWeights[building] = (short) weight;
        }
    }

    static void queueAttack(int unit, int x, int y, int target) {
        // Only kinds 4 and above can be given this order.
        if (unitType[target] >> 1 < 4) return;
        tryTargetUnit(unit, target, 12);
        if ((unitType[unit] & 1) == 0) {
            inputMode = 0;
            controlModeIndex = 1;
        }
    }

    static boolean isRangedUnit(int unit) {
        int kind = unitFlags[unit] & ~0x40;
        return kind == 9 || kind == 8;
    }

    static boolean isMeleeUnit(int unit) {
        int kind = unitFlags[unit] & ~0x40;
        return kind == 7 || kind == 6;
    }

    static void cancelOrdersFor(int target) {
        // Only the first 100 unit slots are scanned.
        for (int unit = 0; unit < 100; unit++) {
            // Kind 0 units on order 9 or 7 next to the target are reset to state 0.
            if (unitType[unit] >> 1 == 0 && (unitFlags[unit] == 9 || unitFlags[unit] == 7) && distanceBetweenUnits(unit, target) <= 1) {
                markOccupied(unit);
                setUnitState(unit, 0);
            }
        }
    }

    /**
     * Always returns true.
     */
    static boolean assignTarget(int unit, int target) {
        targetUnit[unit] = (byte) target;
        setUnitState(unit, 2);
        hitPoints[unit] = 10;
        return true;
    }

    /**
     * Must read exactly the fields writeState writes, in the same order and with the same array
     * lengths, or every later value is misread. Adding a field means adding it at the same
     * position in both methods.
     */
    static void readState(DataInputStream stream) throws Exception {
        menuSelection = stream.readInt();
        hintText = stream.readUTF();
        opponentName = stream.readUTF();
        footerText = stream.readUTF();
        campaignName = stream.readUTF();
        gold2 = stream.readInt();
        gameState = stream.readInt();
        inputMode = stream.readInt();
        blinkTimer = stream.readInt();
        cursorMode = stream.readInt();
        phase = stream.readInt();
        commandCount = stream.readInt();
        excludedUnit = stream.readInt();
        readInts(stream, unitCounts, 0, 16);
        readInts(stream, actual, 0, 20);
        readInts(stream, playerScore, 0, 2);
        readInts(stream, cityCount, 0, 2);
        readInts(stream, controlMode, 0, 2);
        readInts(stream, barracks, 0, 2);
        readInts(stream, cooldownC, 0, 2);
        readInts(stream, farmCount, 0, 2);
        readInts(stream, damageA, 0, 2);
        readInts(stream, pieceHp, 0, 2);
        readInts(stream, barracksCount, 0, 2);
        readInts(stream, damageC, 0, 2);
        readInts(stream, healthA, 0, 2);
        readInts(stream, enemyStrength, 0, 2);
        allyMode = stream.readBoolean();
        readInts(stream, buildingCost, 0, 10);
        readInts(stream, buildingKind, 0, 10);
        readBytes(stream, actionLocks, 0, 10);
        readBytes(stream, actionCounts, 0, 10);
        readShorts(stream, projX, 0, 32);
        readShorts(stream, projY, 0, 32);
        readShorts(stream, projDX, 0, 32);
        readShorts(stream, projDY, 0, 32);
        readBytes(stream, projType, 0, 32);
        readBytes(stream, paletteData, 0, 32);
        readBytes(stream, projTeam, 0, 32);
        readBytes(stream, commandQueue, 0, 32);
        controlModeIndex = stream.readInt();
        mouseY = stream.readInt();
        selectedUnit = stream.readInt();
        cursorTileX = stream.readInt();
        cursorTileY = stream.readInt();
        readInts(stream, armyCount, 0, 2);
        readInts(stream, armyStrength, 0, 2);
        gameSpeed = stream.readInt();
        viewX = stream.readInt();
        viewY = stream.readInt();
        lastCell = stream.readInt();
        lastUnit = stream.readInt();
        difficulty = stream.readInt();
        readInts(stream, cityLevels, 0, 16);
        readInts(stream, attackSlots, 0, 5);
        readInts(stream, buildingCosts, 0, 5);
        readInts(stream, attackPlans, 0, 5);
        readInts(stream, buildingOwners, 0, 10);
        buildingDirty = stream.readBoolean();
        readBytes(stream, moveType, 0, 32);
        readBytes(stream, moveRows, 0, 32);
        readBytes(stream, moveCols, 0, 32);
        readBytes(stream, moveDone, 0, 32);
        moveCount = stream.readInt();
        // The saved input mode and control mode index are read and then dropped, so a loaded game
        // always resumes in mode 0 with no pending command.
        inputMode = 0;
        controlModeIndex = 0;
        loadData(stream);
        clearPaths();
    }

    static void enterScreen() {
        reloadMap();
        initTileMap();
        switch (gameState) {
            case 0:
                showMessage(messages[25]);
                break;
            case 1:
                showMessage(footerText);
                break;
            case 2:
                buildStatus();
                showMessage(errorMessage);
                // The status text starts 36 pixels above its resting position, with scrolling off.
                scrollOffset = -36;
                scrolling = false;
                break;
            case 3:
                showMessage(messages[27]);
                break;
            case 5:
                clampView();
                break;
        }
    }

    /**
     * Field order here is the save format. It must stay in step with readState.
     */
    static void writeState(DataOutputStream stream) throws Exception {
        stream.writeInt(menuSelection);
        stream.writeUTF(hintText);
        stream.writeUTF(opponentName);
        stream.writeUTF(footerText);
        stream.writeUTF(campaignName);
        stream.writeInt(gold2);
        stream.writeInt(gameState);
        stream.writeInt(inputMode);
        stream.writeInt(blinkTimer);
        stream.writeInt(cursorMode);
        stream.writeInt(phase);
        stream.writeInt(commandCount);
        stream.writeInt(excludedUnit);
        writeInts(stream, unitCounts, 0, 16);
        writeInts(stream, actual, 0, 20);
        writeInts(stream, playerScore, 0, 2);
        writeInts(stream, cityCount, 0, 2);
        writeInts(stream, controlMode, 0, 2);
        writeInts(stream, barracks, 0, 2);
        writeInts(stream, cooldownC, 0, 2);
        writeInts(stream, farmCount, 0, 2);
        writeInts(stream, damageA, 0, 2);
        writeInts(stream, pieceHp, 0, 2);
        writeInts(stream, barracksCount, 0, 2);
        writeInts(stream, damageC, 0, 2);
        writeInts(stream, healthA, 0, 2);
        writeInts(stream, enemyStrength, 0, 2);
        stream.writeBoolean(allyMode);
        writeInts(stream, buildingCost, 0, 10);
        writeInts(stream, buildingKind, 0, 10);
        writeBytes(stream, actionLocks, 0, 10);
        writeBytes(stream, actionCounts, 0, 10);
        writeShorts(stream, projX, 0, 32);
        writeShorts(stream, projY, 0, 32);
        writeShorts(stream, projDX, 0, 32);
        writeShorts(stream, projDY, 0, 32);
        writeBytes(stream, projType, 0, 32);
        writeBytes(stream, paletteData, 0, 32);
        writeBytes(stream, projTeam, 0, 32);
        writeBytes(stream, commandQueue, 0, 32);
        stream.writeInt(controlModeIndex);
        stream.writeInt(mouseY);
        stream.writeInt(selectedUnit);
        stream.writeInt(cursorTileX);
        stream.writeInt(cursorTileY);
        writeInts(stream, armyCount, 0, 2);
        writeInts(stream, armyStrength, 0, 2);
        stream.writeInt(gameSpeed);
        stream.writeInt(viewX);
        stream.writeInt(viewY);
        stream.writeInt(lastCell);
        stream.writeInt(lastUnit);
        stream.writeInt(difficulty);
        writeInts(stream, cityLevels, 0, 16);
        writeInts(stream, attackSlots, 0, 5);
        writeInts(stream, buildingCosts, 0, 5);
        writeInts(stream, attackPlans, 0, 5);
        writeInts(stream, buildingOwners, 0, 10);
        stream.writeBoolean(buildingDirty);
        writeBytes(stream, moveType, 0, 32);
        writeBytes(stream, moveRows, 0, 32);
        writeBytes(stream, moveCols, 0, 32);
        writeBytes(stream, moveDone, 0, 32);
        stream.writeInt(moveCount);
        writeUnits(stream);
    }

    static void drawChar(char ch, int x, int y) {
        // Characters not in this set draw nothing, but drawText still advances, so a space leaves
        // a gap. Upper case maps onto the lower-case glyphs.
        int index = "abcdefghijklmnopqrstuvwxyz,.?!0123456789()+-*/:".indexOf(Character.toLowerCase(ch));
        if (index < 0) return;
        // glyphs are 5x9 cells laid out ten per row in the font image
        int sx = (index % 10) * 5;
        int sy = (index / 10) * 9;
        drawImage(buttonImage, x, y, sx, sy, 5, 9);
    }

    /**
     * align 0 centres on x, a positive align right-aligns, and a negative align left-aligns.
     * Glyphs are 5 wide but advance 4, so neighbours overlap by one column. For example, "abc"
     * centred at 64 starts at 58.
     */
    static void drawText(String text, int x, int y, int align) {
        if (text == null) return;
        int length = text.length();
        if (align == 0) x -= length * 4 / 2;
        else if (align > 0) x -= length * 4;
        for (int i = 0; i < length; i++) {
            drawChar(text.charAt(i), x, y);
            x += 4;
        }
    }

    static void fillArray(int[] values, int value) {
        for (int i = 0; i < values.length; i++) values[i] = value;
    }

    /**
     * Entries equal to value are reset to -1, the free marker that indexOfFree looks for.
     */
    static void clearMatching(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) values[i] = -1;
        }
    }

    /**
     * -1 marks a free slot. The result is -1 when every slot is taken.
     */
    static int indexOfFree(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) return i;
        }
        return -1;
    }

    /**
     * Squared Euclidean distance avoids a square root. A result of at most 1 means the same cell
     * or an orthogonal neighbour.
     */
    static int distanceSq(int unit, int x, int y) {
        int dxDist = unitX[unit] - x;
        int dyDist = unitY[unit] - y;
        return dxDist * dxDist + dyDist * dyDist;
    }

    /**
     * Indexes unitCosts by the other unit's kind, so that kind must be below 10. Callers treat a
     * result of 1 as adjacent.
     */
    static int distanceBetweenUnits(int unit, int other) {
        int type = unitType[other] >> 1;
        int range = unitCosts[type];
        return wrapDeltaBackward(unitX[unit], unitX[other], range) + wrapDeltaBackward(unitY[unit], unitY[other], range);
    }

    /**
     * Only the low 5 bits are the cell code. Off-map cells report 5, which never equals the free
     * code 7, so they are never chosen as free.
     */
    static int cellCost(int x, int y) {
        if (isOutOfBounds(x, y)) return 5;
        return mapGrid[y * mapWidth + x] & 0x1F;
    }

    static void drawTitle(Graphics graphics) {
        // Proportional face (64), plain style, medium size.
        graphics.setFont(Font.getFont(64, 0, 0));
        // Anchor 1|0x20 is HCENTER|BOTTOM, so the title is centred on x 64 with its bottom edge at
        // y 56.
        drawOutlinedText(graphics, messages[6], 64, 56, 1 | 0x20, 0xFFFFFF, 0);
    }
}
