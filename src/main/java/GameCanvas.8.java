import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    static Image backImage;
    static boolean needsRedraw = true;
    static int[] cellStates = new int[16];
    static int gold = 0;
    static int frameCounter = 0;
    static Font smallFont = Font.getFont(64, 0, 0);
    static StringBuffer wordBuffer;
    static int lineWidth;
    static RecordStore recordStore = null;
    static int[] levelOffsets = new int[]{
        0, 1157, 1412, 1518, 1624, 1726, 2270, 2436, 2921, 3599, 4282, 4739, 5249,
                5520, 5990, 6319, 6603, 6912, 10666, 11185
    };
    static byte[] tileData;
    static final int[] unitCosts = new int[] {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    static byte[][] byteTables = new byte[24][100];
    static short[] unitAttack;
    static short[] cellWeights;
    static byte[] unitFlags;
    static byte[] unitX;
    static byte[] unitY;
    static byte[] targetY;
    static byte[] targetUnit;
    static byte[] cellDistances;
    static byte[] unitType;
    static byte[] cellFlags;
    static byte[] attackY;
    static byte[] abilityFlags;
    static byte[] buildingData;
    static byte[] cellGroup;
    static byte[] cellPriorities;
    static byte[] cellTarget;
    static byte[] cellBonus;
    static int cursorRow2 = 0;
    static final int[] buildCosts = new int[] {2500, 1500, 1500, 800, 4000};
    static final int[] buildTimes = new int[] {15, 17, 16, 15, 15};
    static final int[] buildDelays = new int[] {250, 250, 250, 200, 500};
    static final int[] colorsSecondary = new int[] {11, 13, 18, 14};
    static long lastTick = 0L;
    static final boolean[] passable = new boolean[] {
        false, true, true, false, false, false, true, false
    };
    static byte[][] mapTiles = new byte[64][67];
    static int cursorIndex2 = 0;
    static int battleCount = 0;
    static final char[] escapeChars = new char[] {
        '\'', '~', '`', '^', '#', '%'
    };
    static int baseX;
    static int baseY;
    static int[] readyQueue = new int[10];
    static byte[] saveBuffer = new byte[16];
    static byte[] candidateAttack = new byte[16];
    static byte[] candidateHits = new byte[16];
    static byte[] candidateDefense = new byte[16];
    static byte[] candidateMisses = new byte[16];
    static int candidateCount;
    static int[] attackBonus = new int[] {2, 4, 3, 5};
    static int activeSlot = -1;
    static int bestDistance = -1;
    static int[] armyCounts = new int[12];
    static int[] armyMaxCounts = new int[12];
    static int armyTotal = 0;
    static int armyRound = 0;
    static final int[] colorPalette = new int[] {
        0x800000, 0xC0, 0xC0C0C0
    };
    static int auxValue;
    static String campaignName = "";
    static int cursorMode = 0;
    static int[] actual = new int[20];
    static int[] playerScore = new int[2];
    static int[] barracks = new int[2];
    static int[] cooldownC = new int[2];
    static int[] barracksCount = new int[2];
    static int[] enemyStrength = new int[2];
    static byte[] actionLocks = new byte[10];
    static byte[] actionCounts = new byte[10];
    static byte[] paletteData = new byte[32];
    static byte[] commandQueue = new byte[32];
    static int controlModeIndex = 0;
    static int[] armyCount = new int[2];
    static int[] armyStrength = new int[2];
    static int gameSpeed = 1;
    static int hoverTile = -1;
    /**
     * Shared planner registers, by index: [0] count of entries in readyQueue, [1] unit last picked
     * by findFreeUnit, [2] unit sent by planScout, [3], [4], [6] and [7] units being built for
     * attack slots, defense slots, reserve and scout, [9] target cell, [12] chosen retarget kind,
     * [13] and [14] strength goals, [15] frame of the last ranking. Negative means none.
     */
    static int[] cityLevels = new int[16];
    static int[] attackSlots = new int[5];
    static int[] buildingCosts = new int[5];
    static int[] attackPlans = new int[5];
    static int[] buildingOwners = new int[10];
    static boolean buildingDirty;
    static byte[] moveType = new byte[32];

    /**
     * Returns false only when there is no target cell. Bit 2 of abilityFlags chooses between
     * targeting that cell and holding.
     */
    static boolean assignAttacker(int unit)
    {
        if (cityLevels[9] < 0)
            return false;
        if ((abilityFlags[unit] & 2) == 0)
        {
            tryTargetUnit(unit,
                    cityLevels[9],
                    8);
        }
        else
            assignHolder(unit, 9);
        return true;
    }

    /**
     * Bit 1 of abilityFlags chooses holding over searching a spot from the unit's position.
     * Returns false only when that search fails.
     */
    static boolean tryMoveUnit(int unit)
    {
        if ((abilityFlags[unit] & 1) == 0)
        {
            if (!searchPlace(unitX[unit],
                        unitY[unit],
                        unit,
                        -1, -1))
                return false;
        }
        else
        {
            assignHolder(unit, 7);
        }
        return true;
    }

    static void rebuildSlotIndex()
    {
        // All slots are reset to -1 before the rescan, so removed entries disappear from the
        // index.
        fillArray(attackSlots, -1);
        fillArray(buildingCosts, -1);
        int attackCount = 0;
        int buildCount = 0;
        cityLevels[0] = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type = unitType[i];
            if (type == 9)
                attackSlots[attackCount++] = i;
            else if (type == 13)
                buildingCosts[buildCount++] = i;
            else if (type == 1)
            {
                // readyQueue holds at most 10 idle type-1 units; further ones are not queued until
                // the next rebuild.
                if (cityLevels[0] < readyQueue.length && unitFlags[i] == 0)
                    readyQueue[cityLevels[0]++] = 
                        i;
            }
        }
    }

    /**
     * Issues at most one order per call, to the first queued unit that is still idle. Queued units
     * that are no longer idle are set to -1 so later calls skip them.
     */
    static void issueNextOrder()
    {
        for (int i = 0; i < cityLevels[0];
                i++)
        {
            int unit;

            if ((unit = readyQueue[i]) < 0)
                continue;
            if (unitFlags[unit] == 0)
            {
                // If tryMoveUnit fails, the unit is sent toward the target cell instead.
                if (!tryMoveUnit(unit))
                    assignAttacker(unit);
                return;
            }
            readyQueue[i] = -1;
        }
    }

    static void addCandidate(int cell)
    {
        // 16 matches the size of saveBuffer and the candidate arrays; further candidates are
        // dropped.
        if (candidateCount >= 16)
            return;
        // type >> 1 indexes the ten-entry tables at tileData 422 and 432, so types 6 and 7 read
        // the same entries.
        int half = unitType[cell] >> 1;
        
        byte attackValue = tileData[422 + half];
        byte defenseValue = tileData[432 + half];
        // Candidates needing neither side are not tracked, which keeps the 16 slots free for ones
        // that do.
        if (attackValue == 0 && defenseValue == 0)
            return;
        saveBuffer[candidateCount] = (byte)cell;
        candidateHits[candidateCount] = 0;
        candidateMisses[candidateCount] = 0;
        candidateAttack[candidateCount] = (byte)attackValue;
        candidateDefense[candidateCount] = (byte)defenseValue;
        candidateCount++;
    }

    static void recordCandidateHit(int cell, int kind)
    {
        // Only the first matching entry counts. Cells not in the list and kinds other than 1 and 3
        // are ignored.
        for (int i = 0; i < candidateCount; i++)
        {
            if (saveBuffer[i] == cell)
            {
                if (kind == 1)
                    candidateHits[i]++;
                else if (kind == 3)
                    
                    candidateMisses[i]++;
                return;
            }
        }

    }

    static void collectCandidates()
    {
        candidateCount = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) < 0)
                continue;
            if ((type & 1) == 1)
            {
                
                addCandidate(i);
            }
            else if (i == cityLevels[9])
            {
                addCandidate(i);
            }
        }
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 3
                || type == 7)
            {
                // Type 3 units add to hits and type 7 units to misses, since 3 >> 1 is 1 and 7 >>
                // 1 is 3. cellBonus holds the candidate cell.
                if (cellTarget[i] == 3)
                {
                    recordCandidateHit(cellBonus[i], type >> 1);
                }
            }
        }
    }

    static void assignCounterAttacks()
    {
        collectCandidates();
        for (int i = 0; i < candidateCount; i++)
        {
            // At most one unit per side is added to each candidate per call. The counts are
            // recomputed on the next call, so a larger gap closes over several calls.
            if (candidateAttack[i] > candidateHits[i])
            {
                int slot;
                if ((slot = findNext(1, true, true, -1)) >= 0)
                {
                    
                    cellTarget[slot] = 3;
                    cellBonus[slot] = saveBuffer[i];
                }
            }
            if (candidateDefense[i] > candidateMisses[i])
            {
                int slot;
                if ((slot = findNext(3, true, true, -1)) >= 0)
                {
                    
                    cellTarget[slot] = 3;
                    cellBonus[slot] = saveBuffer[i];
                }
            }
        }

    }

    static boolean isBlocked(int unit)
    {
        return false;
    }

    static void prepareDefenders()
    {
        int assigned = 0;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 3
                || type == 7)
            {
                if (cellTarget[i] == 4)
                {
                    if (isBlocked(i))
                        return;
                }
                else if (cellTarget[i] == 3)
                {
                    // Bit 0x40 is masked off so it does not affect the state test.
                    if ((unitFlags[i] & ~0x40) != 2)
                    {
                        byte holder = cellBonus[i];
                        cellGroup[i] = 1;
                        if (distanceBetweenUnits(i, holder) > 2)
                        {
                            startUnitMove(i, unitX[holder],
                                    unitY[holder], 2, 
                                    unitCosts[unitType[holder] >> 1]);
                            // Only one escort move is started per call.
                            if (++assigned >= 1)
                                return;
                        }
                    }
                }
            }
        }

    }

    static boolean reserveAttackSlot(int unit, int index)
    {
        // On failure, both the plan entry and the unit's target are rolled back to -1 so the slot
        // can be reused.
        cellTarget[unit] = 1;
        cellBonus[unit] = -1;
        attackPlans[index] = unit;
        if (!assignAttacker(unit))
        {
            attackPlans[index] = -1;
            cellTarget[unit] = -1;
            return false;
        }
        return true;
    }

    static boolean reserveDefenseSlot(int unit, int index)
    {
	    cellTarget[unit] = 2;
	    cellBonus[unit] = -1;
	    buildingOwners[index] = unit;
	    if (!tryMoveUnit(unit))
	    {
	        buildingOwners[index] = -1;
	        cellTarget[unit] = -1;
	        return false;
	    }
	    return true;
    }

    static void computeStrengthTotals()
    {
        // Goal [13] starts at actual[1] and goal [14] at a quarter of it. Each type's count at
        // actual[2i+1] is then weighted by its table entry. For example, actual[1] = 8 gives
        // starting values 8 and 2.
        cityLevels[13] = 
            actual[1];
        cityLevels[14] =
            actual[1] / 4;
        for (int i = 0; i < 10; i++)
        {     
            cityLevels[13] += 
                actual[2 * i + 1] * 
                    tileData[422 + i];
            cityLevels[14] +=
                actual[2 * i + 1] *
                    tileData[432 + i];
        }

    }

    /**
     * kind indexes attackBonus, so it must be 0 to 3.
     */
    static void considerBestTarget(int kind, int distance, int slot)
    {
        // A new target replaces the current one only when it is at least as far as bestDistance
        // and its attackBonus is not higher than the current kind's. The first candidate is always
        // taken.
        int accept = 1;
        if (cityLevels[12] >= 0)
        {
            if (distance < bestDistance || 
                    attackBonus[kind] > attackBonus[cityLevels[12]])
                    accept = 0;
        }
        if (accept != 0)
        {
            cityLevels[12] = kind;
            bestDistance = distance;
            activeSlot = slot;
        }
    }

    static void assignAttackers(int attacker)
    {
        int firstDefense = -1;
        int lastDefense = -1;
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) == 8)
            {
                // Prefers the first cell of type 8. Without one, it falls back to the last
                // non-negative even type, and stays -1 if there is none.
                firstDefense = i;
                break;
            }
            if (type >= 0 && (type & 1) == 0)
                lastDefense = i;
        }
        if (firstDefense == -1)
            firstDefense = lastDefense;
        for (int i = 0; i < 100; i++)
        {
            if (unitType[i] == 3
                    && unitFlags[i] == 0
                    && cellTarget[i] == 4)
            {
                if (!seekEnemy(attacker, true) && firstDefense >= 0)
                    tryTargetUnit(attacker, firstDefense, 2);
            }
        }
    }

    static void scoreMoves()
    {
        int ownStrength = actual[3];
        int enemyStr = actual[7];
        if (actual[2] > ownStrength)
            armyCounts[6] += 15;
        if (actual[6] > enemyStr)
            armyCounts[7] += 15;
        if (ownStrength > (cooldownC[1] + barracks[1]) * 5)
            armyCounts[8] += 50;
        if (cooldownC[0] + barracks[0] > 
                cooldownC[1] + barracks[1])
            armyCounts[8] += 100;
        if (ownStrength + actual[1] < 10)
            armyCounts[0] -= 50;
        // Weights are added by move number. For example, ownStrength 3 against a goal of 10 gives
        // 3 < 5, so move 6 gains (10 - 3) * 10 = 70.
        if (ownStrength < cityLevels[13] / 2)
            armyCounts[6] += (cityLevels[13] - ownStrength) * 10;
        if (enemyStr < cityLevels[14] / 2)
            armyCounts[7] += (cityLevels[14] - enemyStr) * 10;
        // Moves 9 and 11 gain 30 each while cursorMode is 1 or buildingDirty is set.
        if (cursorMode == 1 ||
                buildingDirty)
        {
            armyCounts[9] += 30;
            armyCounts[11] += 30;
        }
    }

    static void rankMoves()
    {
        // Ranking runs at most once every 50 frames. A throttled call leaves the previous order in
        // armyMaxCounts and armyTotal at 0, so nextMove retries from the top of the old ranking.
        if (cityLevels[15] > -1
                && frameCounter < cityLevels[15] + 50)
            return;
        cityLevels[15] = frameCounter;
        armyTotal = 0;
        for (int i = 0; i < 12; i++)
        {
            armyCounts[i] = 
                tileData[442 + i];
            armyMaxCounts[i] = i;
        }

        scoreMoves();
        // Exchange sort of move numbers by descending weight. armyCounts itself is not reordered,
        // so armyMaxCounts[0] ends up as the highest-weighted move number.
        for (int i = 0; i < 11; i++)
        {
            for (int j = i + 1; j < 12; j++)
            {
                if (armyCounts[armyMaxCounts[i]] < armyCounts[armyMaxCounts[j]])
                {
                    int temp = armyMaxCounts[i];
                    armyMaxCounts[i] = armyMaxCounts[j];
                    armyMaxCounts[j] = temp;
                }
            }
        }

    }

    static int nextMove()
    {
        int result;
        if (armyTotal == 0)
            rankMoves();
        
        // Moves are tried in ranked order. A result of 0 sends the next call back to the top. A
        // result of 1 or -1 moves on to the next-ranked move, and the cursor wraps after all 12.
        result = executeMove(armyMaxCounts[armyTotal]);
        if (result == 0)
        {
            armyTotal = 0;
        }
        else if (++armyTotal >= 12)
        {
            armyTotal = 0;
        }
        return result;
    }

    /**
     * Result codes shared by the planners: 1 means the goal is already met, 0 means an action is
     * pending or was started, and -1 means it cannot proceed now. Move 5 and unknown moves return
     * -1.
     */
    static int executeMove(int move)
    {
        switch (move)
        {
        case 0: 
            return planPurchase(2, 4, 5000);
        case 1: 
            return planSlotAttack();
        case 3:
            return planSlotDefense();
        case 2:
            return choosePlanKind();
        case 4:
            return planSlotReserve();
        case 6:
            return actual[3] > cityLevels[13]
                    ? 1 : planPurchase(1, 6, 500);
        case 7:
            return actual[7] > cityLevels[14]
                    ? 1 : planPurchase(3, 6, 800);
        case 8:
            return planRetarget();
        case 9:
            return noPlan();
        case 10:
            return planScout();
            
        case 11: 
            return formParty(true);
        }
        return -1;
    }

    static int findFreeUnit()
    {
        int unit = findNext(0, true, false, -1);
        if (unit >= 0)
            return 1;

        for (int i = 0; i < 100; i++)
        {
            if (unitType[i] == 1 && cellTarget[i] == -1)
            {
                unit = i;
                break;
            }
        }

        if (unit >= 0)
        {
            cityLevels[1] = unit;
            return 1;
        }
        // Guards against recursion, since planPurchase reaches this method again through
        // planSlotAttack and tryBuildUnit. Only one nested purchase is allowed, and the inner call
        // returns -1.
        if (armyRound >= 1)
            return -1;
        armyRound++;
        int result = planPurchase(0, 4, 50);
        armyRound--;
        return result;
    }

    static int planPurchase(int slot, int kind, int amount)
    {
        // Status 1 means the slots of that kind are already full, which is the only case where a
        // unit is recruited below.
        int status = kind == 4 ? planSlotAttack() : planSlotDefense();

        if (status == -1)
            return -1;
        // When hasSpace fails for 2 * slot + 1, the scout slot is handled instead.
        if (!hasSpace(2 * slot + 1))
            return planSlotScout();
        int budget = checkBudget(amount);
        
        if (budget == -1)
            return -1;
        if (status != 0 && budget != 0)
        {
            int unit = findNext(kind, false, false, 
                    -1);
            if (unit < 0)
                return -1;
            if (unitFlags[unit] != 0)
                return 0;
            else if (!tryRecruit(unit, slot))
                return -1;
            else
                return 0;
        }
        return 0;
    }

    static int planSlotAttack()
    {
        if (actionLocks[4] == 1)
            return -1;
        // One attack slot per ten of actual[1], plus one. For example, actual[1] = 25 needs slots
        // 0 to 2 filled.
        int needed = 1 + actual[1] / 10;
        int allFilled = 1;
        for (int i = 0; i < needed; i++)
        {
            if (attackSlots[i] < 0)
            {
                allFilled = 0;
                break;
            }   
        }

        if (allFilled != 0)
            return 1;
        // A build is pending while the unit's state, ignoring bit 0x40, stays 4. Once the state
        // changes, the register is cleared and the slot index rebuilt from unitType.
        if (cityLevels[3] >= 0)
        {
            if ((unitFlags[cityLevels[3]] & ~0x40) == 4)
                return 0;
            cityLevels[3] = -1;
            rebuildSlotIndex();
            return 0;
        }
        int status = tryBuildUnit(4);
        if (status == 0)
            cityLevels[3] = cityLevels[1];
        return status;
    }

    static int planSlotDefense()
    {
        if (actionLocks[6] == 1)
            return -1;
        int needed = 1 + actual[3] / 10;
        int allFilled = 1;
        int slotIndex;
        for (slotIndex = 0; slotIndex < needed; slotIndex++)
        {
            if (buildingCosts[slotIndex] < 0)
            {
                allFilled = 0;
                break;
            }
            
        }

        if (allFilled != 0)
            return 1;
        if (cityLevels[4] >= 0)
        {
            if ((unitFlags[cityLevels[4]] & ~0x40) == 4)
                return 0;
            cityLevels[4] = -1;
            // Unlike planSlotAttack, only the first empty slot is refreshed here instead of
            // rebuilding the whole index.
            buildingCosts[slotIndex] =
                findNext(6, false, false, -1);
            return 0;
        }
        int status = tryBuildUnit(6);
        if (status == 0)
            cityLevels[4] = cityLevels[1];
        return status;
    }

    static int planSlotScout()
    {
        if (actionLocks[5] == 1)
            return -1;
        if (cityLevels[7] >= 0)
        {
            if ((unitFlags[cityLevels[7]] & ~0x40) == 4)
                return 0;
            cityLevels[7] = -1;
            return 0;
        }
        int status = tryBuildUnit(5);
        if (status == 0)
            cityLevels[7] = cityLevels[1];
        return status;
    }

    static int tryBuildUnit(int type)
    {
        // Type 4 maps to index 0 of the cost tables at tileData 151 and 156. The entries are
        // stored in hundreds, so an entry of 15 means 1500.
        int index = type - 4;
        int checkA =
            checkDefenseBudget(tileData[
                    151 + index] * 100);
        // Any result other than 1 from a budget check is passed straight up.
        if (checkA != 1)
            return checkA;
        int checkB = checkBudget(tileData[
                156 + index] * 100);
        
        if (checkB != 1)
            return checkB;
        int freeStatus = findFreeUnit();
        if (freeStatus == 0)
            return freeStatus;
        else if (freeStatus == -1
                && findAnyAttacker() == -1)
            return -1;
        int unit = cityLevels[1];
        if (!findBestMove(unit, unitCosts[type], 2 * type + 1))
            return -1;
        int cost = unitCosts[type];
        targetUnit[unit] = (byte)type;
        if (!startUnitMove(unit, baseX, baseY, 4, cost))
            return -1;
        return 0;
    }

    static int planSlotReserve()
    {
        if (actionLocks[7] == 1)
            return -1;
        // The reserve goal is a fifth of actual[3]. For example, actual[3] = 12 needs actual[15]
        // of at least 2.
        int threshold = actual[3] / 5;
        if (actual[15] >= threshold)
            return 1;
        if (cityLevels[6] >= 0)
        {
            if ((unitFlags[cityLevels[6]] & ~0x40) == 4)
                return 0;
            cityLevels[6] = -1;
            return 0;
        }
        // Returns -1 even after a build starts, so nextMove advances to the next-ranked move
        // instead of restarting.
        if (tryBuildUnit(7) == 0)
            cityLevels[6] = cityLevels[1];
        return -1;
    }

    static int planRetarget()
    {
        // The current choice is kept only while its counter is still below bestDistance and its
        // slot is in the matching state: 15 for kinds 0 and 3, 16 for kind 2, 17 for kind 1.
        // Otherwise it is dropped and a new one is chosen.
        if (cityLevels[12] == 0
                || cityLevels[12] == 3)
        {
            if (cellDistances[activeSlot] >= bestDistance)
            {
                cityLevels[12] = -1;
            }
            else if (unitFlags[activeSlot] != 15)
                cityLevels[12] = -1;
        }
        else if (cityLevels[12] == 2)
        {
            if (barracks[1] >= bestDistance)
            {
                cityLevels[12] = -1;
            }
            else if (unitFlags[activeSlot] != 16)
                cityLevels[12] = -1;
        }
        else if (cityLevels[12] == 1)
        {
            if (cooldownC[1] >= bestDistance)
            {
                cityLevels[12] = -1;
            }
            else if (unitFlags[activeSlot] != 17)
                cityLevels[12] = -1;
        }
        if (cityLevels[12] == -1)
        {
            cityLevels[12] = -1;
            bestDistance = -1;
            int unit;
            if ((unit = findNext(6, false, false, -1)) >= 0)
            {
                if (actionCounts[6] > barracks[1])
                    considerBestTarget(2, 
                        barracks[1] + 1, unit);
                if (actionCounts[6] > cooldownC[1])
                    considerBestTarget(2, 
                        barracks[1] + 1, unit);
            }
            // Only odd types of kind 4 or 7 compete here. They map to bonus kinds 0 and 3 and are
            // passed with their distance plus one.
            for (int i = 0; i < 100; i++)
            {
                int kind = unitType[i] >> 1;
                if ((unitType[i] & 1) != 0)
                {
                    byte distance = cellDistances[i];
                    if ((kind == 7 || kind == 4)
                            && actionCounts[kind] > distance)
                        considerBestTarget(kind - 4
                                , distance + 1, i);
                }
            }
            if (cityLevels[12] >= 0)
            {
                // A 0 from checkBudget means an attack plan was changed instead, so the build
                // waits for a later call.
                if (0 == checkBudget(buildCosts[
                       cityLevels[12]]))
                    return 0;
                tryBuild(activeSlot, cityLevels[12]);
            }
        }
        return 0;
    }

    static int checkBudget(int amount)
    {
        // Returns 1 when armyStrength[1] covers the amount. Otherwise an attack plan change is
        // tried, and the result is -1 if that fails and 0 if not.
        if (amount <= 
               armyStrength[1])
           return 1;
        else if (-1 == assignAttackPlan())
           return -1;
        return 0;
    }

    static int checkDefenseBudget(int amount)
    {
        if (amount <= 
               armyCount[1])
            return 1;
        else if (-1 == assignDefensePlan())
            return -1;
        return 0;
    }

    static int assignAttackPlan()
    {
        if (cityLevels[9] < 0)
            return -1;
        for (int i = 0; i < 5; i++)
        {
            if (attackPlans[i] >= 0)
            {
                // A planned unit that is no longer ranged is released, and only one change is made
                // per call.
                if (!isRangedUnit(attackPlans[i]))
                {
                    cellTarget[attackPlans[i]] = 
                       -1;
                    attackPlans[i] = -1;
                    return 0;
                }
            }
            else if (attackPlans[i] == -1)
            {
                int status;
                if ((status = findFreeUnit()) != 1)
                {
                    // With no free unit, a unit is taken over only when armyCount[1] exceeds
                    // armyStrength[1] by more than 1000; otherwise the status is returned as is.
                    if (status != -1
                        || armyCount[1] <= 1000
                        + armyStrength[1])
                    return status;
                    else
                        return searchAttackSlot(i);
                }
                else
                {
                    if (reserveAttackSlot(cityLevels[1], i))
                        return 0;
                    return -1;
                }
            }
        }
        // Returns 1 only when all five plans hold ranged units.
        return 1;
    }

    // searches for an available attacker while planning an attack, returns -1 if not found
    static int searchAttackSlot(int index)
    {
        int lastUnit = -1;
        while (true)
        {
            int unit;
            if ((unit = findNext(0, false, false, 
                    lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            if (!isMeleeUnit(unit)
                    && unitFlags[unit] != 0)
                continue;
            // The unit is removed from buildingOwners first, so it is never held in both plan
            // lists.
            clearMatching(buildingOwners, unit);
            if (reserveAttackSlot(unit, index))
                return 0;
        }
    }

    // searches for an available defender while planning defense, returns -1 if not found
    static int searchDefenseSlot(int index)
    {
        int lastUnit = -1;
        while (true)
        {
            int unit;
            if ((unit = findNext(0, false, false, 
                    lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            if (!isRangedUnit(unit) && unitFlags[unit] != 0)
                continue;
            // The unit is removed from attackPlans first, so it is never held in both plan lists.
            clearMatching(attackPlans, unit);
            if (reserveDefenseSlot(unit, index))
                return 0;
        }
    }
            

    static int findAnyAttacker()
    {
        int lastUnit = -1;
        int unit;
        while (true)
        {
            if ((unit = findNext(0, false, false, lastUnit)) < 0)
                return -1;
            lastUnit = unit;
            // Takes the first unit that is ranged, melee or idle and frees it from both plan
            // lists. The return value is 1, not the unit.
            if (isRangedUnit(unit) || isMeleeUnit(unit) || unitFlags[unit] == 0)
                break;
        }
        clearMatching(buildingOwners, unit);
        clearMatching(attackPlans, unit);
        return 1;
    }

    static int assignDefensePlan()
    {
        // Two slots per unit of actual[9], capped at the 10 entries of buildingOwners. For
        // example, actual[9] = 3 allows 6.
        int limit = actual[9] * 2;
        if (limit > 10) limit = 10;
        for (int i = 0; i < limit; i++)
        {
            if (buildingOwners[i] >= 0)
            {
                if (!isMeleeUnit(buildingOwners[i]))
                {
                    cellTarget[buildingOwners[i]] = 
                            -1;
                    buildingOwners[i] = -1;
                    return 0;
                }
            }
            else if (buildingOwners[i] == -1)
            {
                int status;
                if ((status = findFreeUnit()) != 1)
                {
                    // Mirror of the attack side: units are taken over only when armyStrength[1]
                    // exceeds armyCount[1] by more than 1000.
                    if (status != -1
                        || armyStrength[1] <= 1000
                        + armyCount[1])
                    return status;
                    else
                    return searchDefenseSlot(i);
                }
                else
                {
                    if (reserveDefenseSlot(cityLevels[1], i))
                        return 0;
                    return -1;
                }
            }   
        }
        // Unlike assignAttackPlan, this returns -1 when every slot within the limit is held,
        // including when the limit is 0.
        return -1;
    }

    static int choosePlanKind()
    {
        int attackersReady = 0;
        int defendersReady = 0;
        for (int i = 0; i < 5; i++)
        {
            if (attackPlans[i] >= 0
                && isRangedUnit(attackPlans[i]))
                attackersReady++;
        }
        
        for (int i = 0; i < 10; i++)
        {
            if (buildingOwners[i] >= 0
                    && isMeleeUnit(buildingOwners[i]))
                defendersReady++;
        }
        // The side with fewer ready units is filled first, and attack wins ties. Returns 1 when
        // both lists are full.
        if (attackersReady <= defendersReady)
        {
            if (attackersReady < 5)
                return assignAttackPlan();
            else if (defendersReady < 10)
                return assignDefensePlan();
        }
        else
        {
            if (defendersReady < 10)
                return assignDefensePlan();
            if (attackersReady < 5)
                return assignAttackPlan();
        }
        return 1;
    }

    static int noPlan()
    {
        return -1;
    }

    static int planScout()
    {
        if (cityLevels[2] >= 0)
        {
            // The scout is still under way while its state is 10.
            if (unitFlags[cityLevels[2]] == 10)
                return 0;
            cityLevels[2] = -1;
        }
        for (int i = 0; i < 100; i++)
        {
            byte type;
            if ((type = unitType[i]) < 0)
                continue;
            if ((type & 1) != 0 && (type >> 1) > 3)
            {
                
                // Only odd types with kind above 3 and cellWeights under half their maximum
                // qualify. For example, a maximum of 40 triggers below 20.
                int strength = getMaxStrength(i);
                if (cellWeights[i] < strength / 2)
                {
                    int status;
                    if ((status = findAnyAttacker()) != 1)
                        return status;
                    cityLevels[2] = 
                        cityLevels[1];
                    tryTargetUnit(cityLevels[2], i
                            , 10);
                    // Returns 1 both after sending a scout and when no target qualifies.
                    return 1;
                }
            }
        }

        return 1;
    }
}
