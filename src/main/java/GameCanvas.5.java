import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    static Graphics g;
    static Image backImage;

    static byte exitMode = 0;
    static boolean dirty = false;
    static int lastKey = -1;

    static int[] cellStates = new int[16];

    static int gold = 0;
    static int frameCounter = 0;
    static Random random = new Random();
    static int scrollOffset;
    static boolean scrolling;
    static int selectedIndex;
    static int cursorIndex;
    static byte[] gameBytes;

    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static String[] messages = new String[142];

    static byte[] tileData;
    static Image buttonImage;
    static Image cursorImage;

    static short[] pixelX;
    static short[] unitAttack;
    static byte[] unitX;
    static byte[] unitY;
    static byte[] targetY;
    static byte[] targetUnit;
    static byte[] unitUpgrades;
    // low bit: team (0 = player), upper bits: unit kind
    static byte[] unitType;
    static byte[] cellFlags;
    static byte[] attackY;
    static byte[] cellMoves;
    // 1 while the unit is marked for group orders
    static byte[] unitMarks;

    static int cursorRow2 = 0;

    /**
     * Parallel tables indexed by buildId 0..4: cost, state set on the builder and its delay.
     */
    final static int buildCosts[] = { 2500, 1500, 1500, 800, 4000 };
    final static int buildStates[] = { 15, 17, 16, 15, 15 };
    final static int buildDelays[] = { 250, 250, 250, 200, 500 };

    /**
     * Parallel tables indexed by recruit type 0..3, the same type used to form the unit's type
     * byte.
     */
    final static int recruitCosts[] = { 500, 50, 5000, 800 };
    final static int recruitStates[] = { 11, 13, 18, 14 };
    final static int recruitDelays[] = { 150, 150, 200, 250 };

    // first message line of the banner shown at the top, -1 if none
    static int effectType = -1;
    static int effectFrames;
    static int messageTimer;

    static long lastHintTime = 0;
    static long lastTick = 0;
    static int dialogStart = -1;

    static int dialogValue;

    static int viewX2;
    static int viewY2;

    static String errorMessage = null;
    final static int[] hintMessages = { 132, 131, 133 };
    static int[] jobMessages = { 119, 117, 115, 121 };
    final static int[] recruitMessages = { 109, 111, -1, 113 };

    final static int[] spawnMessages = { 134, 135, 136, 137 };

    static boolean busy = false;

    final static boolean[] passable =
    {
        false, true, true, false, false, false, true, false,
    };

    final static byte[] dirY = { 0, -1, 0, 1 };

    static int bestY;
    static int score = 0;

    static int baseX;

    static int[] readyQueue = new int[10];

    static byte[] candidateHits = new byte[16];

    static int[] armyCounts = new int[12];

    static byte[] partyIndexes = new byte[4];

    static int lastMapX;

    static int currentLevel;

    static int menuSelection = 0;
    static String hintText = "";
    static String footerText = "";

    static String campaignName = "";

    static int gameState = 0;

    static int inputMode = 0;
    static int levelIndex = 0;
    static int phase = 0;
    static int commandCount = 0;

    static int[] scoreCounts = new int[20];

    static int[] playerScore = new int[2];
    static int[] cityCount = new int[2];

    static int[] heroUnit = new int[2];

    static int[] barracks = new int[2];

    static int[] cooldownC = new int[2];
    static int[] damageC = new int[2];
    static int[] totalScores = new int[2];
    static int[] levelScores = new int[2];

    static boolean gameRunning = false;

    static byte[] actionCounts = new byte[10];

    static byte[] commandQueue = new byte[32];

    static int controlModeIndex = 0;

    static int fastScroll = 0;

    static int selectedUnit = -1;

    static int cursorTileX = 0;
    static int cursorTileY = 0;

    static int[] armyCount = new int[2];
    static int[] credits = new int[2];

    static int gameSpeed = 1;

    static int viewX;
    static int viewY;

    static int lastCell = -1;
    static int hoverTile = -1;

    static int[] attackSlots = new int[5];

    static int[] buildingOwners = new int[10];

    static byte[] moveType = new byte[32];

    final static int TEXT_LEFT = -1;
    final static int TEXT_RIGHT = 1;
    final static int TEXT_CENTER = 0;

    static boolean tryBuild(int source, int buildId)
    {
        int team = unitType[source] & 1;

        int cost = buildCosts[buildId];

        // Nothing is charged when the team cannot afford it; the player then sees the dialog with
        // the missing cost.
        if (credits[team] >= cost)
        {
            credits[team] -= cost;

            setUnitState(source, buildStates[buildId]);
            // The build delay table is what gets passed as the value here.
            setHitPoints(source, buildDelays[buildId]);

            if (team == 0)
            {
                inputMode = 0;
                controlModeIndex = 1;
            }

            return true;
        }
        else if (team == 0)
        {
            showDialogValue(cost);
        }

        return false;
    }

    static void assignJob(int index, int type)
    {
        int team = unitType[index] & 1;

        if (team == 0)
        {
            effectType = jobMessages[type];

            effectFrames = 2;
            messageTimer = 20;
        }

        if (type == 1)
        {
            cooldownC[team]++;
        } else
        if (type == 2)
        {
            barracks[team]++;
        } else
        {
            unitUpgrades[index]++;
        }

        setUnitState(index, 0);

        // Refreshes the option panel only if it is open on this very unit.
        if ((team == 0) && (inputMode == 2))
        {
            if (lastCell == index) selectUnit(index);
        }
    }

    static boolean tryRecruit(int source, int type)
    {
        int team = unitType[source] & 1;

        int cost = recruitCosts[type];
        if (credits[team] >= cost)
        {
            // The argument is the unitType byte being recruited: kind in the upper bits, team in
            // bit 0, so type 3 for the enemy gives 7.
            if (hasSpace(2 * type + team))
            {
                credits[team] -= cost;

                // A recruitMessages entry of -1 means no banner, and then inputMode is also left
                // as it was.
                if ((team == 0) && (recruitMessages[type] >= 0))
                {
                    effectType = recruitMessages[type];

                    effectFrames = 2;
                    messageTimer = 20;

                    inputMode = 0;
                }

                setUnitState(source, recruitStates[type]);
                setHitPoints(source, recruitDelays[type]);

                return true;
            } else
            if (team == 0)
            {
                dialogStart = 89;
                drawDialog();
            }
            return false;
        }
        else
        if (team == 0)
        {
            showDialogValue(cost);
        }

        return false;
    }

    static boolean trySpawn(int source, int type)
    {
        int team = unitType[source] & 1;

        setUnitState(source, 0);

        if ((team == 0) && (inputMode == 2))
        {
            if (lastCell == source) selectUnit(source);
        }

        // only one unit of type 2 per team
        if ((type == 2) && (heroUnit[team] >= 0)) return false;

        // trySpawn charges no credits; it only needs a free unit slot of the matching type byte.
        int j = findFreeUnit((byte)(2 * type + team));
        if (j >= 0)
        {
            if (team == 0)
            {
                effectType = spawnMessages[type];

                effectFrames = 1;
                messageTimer = 20;
            }

            unitX[j] = unitX[source];
            unitY[j] = unitY[source];

            markOccupied(j);
            setUnitState(j, 0);

            return true;
        }
        else
        if (team == 0)
        {
            dialogStart = 97;
            drawDialog();
        }

        return false;
    }

    static void showIdleHint()
    {
        effectType = hintMessages[randomInt(hintMessages.length)];

        effectFrames = 1;
        messageTimer = 20;

        long time = System.currentTimeMillis();
        // The hint is always shown; only the timestamp is gated, renewed after 10 s or when the
        // clock went backwards.
        if ((time < lastHintTime) || (time > lastHintTime + 10000))
        {
            lastHintTime = time;
        }
    }

    static void showMessage(int id)
    {
        long time = System.currentTimeMillis();
        // The banner is shown at most once per 100 s; a clock that moved backwards also counts as
        // expired so the message is not blocked forever.
        if ((time < lastTick) || (time > lastTick + 100000))
        {
            lastTick = time;

            effectType = id;

            effectFrames = 2;
            messageTimer = 20;
        }
    }

    static void tickMessage()
    {
        if (effectType < 0) return;

        // The banner lasts messageTimer ticks (20 after each show) and then is cleared.
        if (0 == --messageTimer)
        {
            effectType = -1;
        } else
        {
            int step = 9;
            // Centres the lines around y = 10: two lines start at 1 and 10, one line at 10 - 4 = 6
            // because of integer division.
            int y = 10 - (effectFrames * step / 2);

            for (int c = 0; c < effectFrames; c++)
            {
                drawText(messages[effectType + c], 64, y, TEXT_CENTER);
                y += step;
            }
        }
    }

    static void showDialogValue(int value)
    {
        dialogValue = value;

        dialogStart = 93;
        drawDialog();
    }

    static void drawDialog()
    {
        fillBackground(0);

        int space = 2;

        int lines = 4;
        // Centres four 12-pixel lines with 2-pixel gaps in a 112-pixel height: (112 - 54) / 2 =
        // 29, giving rows at 29, 43, 57 and 71.
        int y = (112 - ((lines - 1) * space + lines * 12)) / 2;

        int a2 = 12 + space;
        for (int c = 0; c < lines; c++)
        {
            // A dialog always uses four consecutive message lines starting at dialogStart.
            String text = messages[dialogStart + c];
            // a line starting with '$' is replaced by the dialog value
            if ((text.length() > 0) && (text.charAt(0) == '$'))
            {
                text = "" + dialogValue;
            }
            drawAlignedText(text, 64, y, TEXT_CENTER);

            y += a2;
        }
    }

    static void startGame()
    {
        // No player hero exists yet, so nothing is carried into the first level.
        heroUnit[0] = -1;
        damageC[0] = 0;

        gameRunning = true;
        // Starts at -1 so the first startNewLevel call lands on level 0.
        levelIndex = -1;

        totalScores[0] = totalScores[1] = 0;
        score = 0;

        setScreenState((byte)2);
    }

    static void showIntro()
    {
        setScreenState((byte)2);
        gameState = 0;
        showText(messages[25]);

        startGame();
    }

    static void startNewLevel()
    {
        System.out.println("startNewLevel");

        levelIndex++;

        // levelIndex counts 0..5; passing the sixth level shows the final text and enters state 3
        // instead of loading a map.
        if (levelIndex >= 6)
        {
            showText(messages[27]);

            gameState = 3;

            return;
        }

        int tempokoef = 0;
        byte upgrok = 0;

        // Hero upgrades and damageC are read before loadMap and written back after it, so the
        // player's hero keeps its progress across levels.
        if (heroUnit[0] >= 0)
        {
            tempokoef = damageC[0];
            upgrok = unitUpgrades[heroUnit[0]];
        }

        loadMap();

        gameState = 1;

        showText(footerText);

        {
            if (heroUnit[0] > 0)
            {
                unitUpgrades[heroUnit[0]] = upgrok;
                damageC[0] = tempokoef;
            }

            if (heroUnit[1] > 0)
            {
                unitUpgrades[heroUnit[1]] = actionCounts[2];
                // The enemy hero's damageC is a tileData entry scaled by 100, read at an offset
                // taken from actionCounts[2].
                damageC[1] = tileData[413 + actionCounts[2]] * 100;
            }
        }
    }

    static void computeScores()
    {
        for (int team = 0; team < 2; team++)
        {
            int b1 = 1 * armyCount[team];

            int b2 = 1 * credits[team];

            // Example: army 300, credits 1200, 2 cities, playerScore 1, three counts in the 500
            // group and one in the 1500 group give 300 + 1200 + 2000 + 2000 + 1500 + 1500 = 8500.
            int inc = b1 + b2 + 1000 * cityCount[team] + 2000 * playerScore[team]
                    + 500 * (scoreCounts[team] + scoreCounts[2 + team] + scoreCounts[4 + team] + scoreCounts[6 + team]);

            int b0 = 0;
            b0 += scoreCounts[8 + team];
            b0 += scoreCounts[10 + team];
            b0 += scoreCounts[12 + team];
            b0 += scoreCounts[14 + team];
            b0 += scoreCounts[16 + team];

            inc += 1500 * b0;

            levelScores[team] = inc;
            totalScores[team] += inc;
        }

        score = totalScores[0];

        gameState = 6;
        advanceLevel();
    }

    static void showStatusScreen()
    {
        gameState = 2;
        buildStatus();

        showText(errorMessage);
        // The status header is drawn only while scrollOffset is below -25, so starting at -36
        // shows it first.
        scrollOffset = -36;

        scrolling = false;
    }

    static void setCursorFromView()
    {
        controlModeIndex = 1;

        // 64 and 56 are half of the 128 x 112 view, so the cursor lands on the tile at the screen
        // centre; viewX 100 gives tile 20.
        cursorTileX = (viewX + 64) / 8;
        cursorTileY = (viewY + 56) / 8;
    }

    static void paintState(Graphics g)
    {
        switch (gameState)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                paintMessage(g);
                break;
        }
    }

    static void paintScreen()
    {
        if (dialogStart >= 0)
        {
            drawDialog();
            return;
        }

        if (gameState == 5)
        {
            paintFrame();
            return;
        }

        if (gameState == 3)
        {
            paintVictory();
            return;
        }

        fillBackground(0);

        drawAlignedText(messages[8], 0, 100, TEXT_LEFT);
        drawAlignedText(messages[10], 128, 100, TEXT_RIGHT);

        if (gameState == 6)
        {
           paintStats();
        } else
        if (gameState == 0)
        {
            if (scrollOffset < -13)
            {
                drawAlignedText(messages[13], 64, 0, TEXT_CENTER);
            }
        } else
        if (gameState == 2)
        {
            if (scrollOffset < -25)
            {
                if (levelIndex >= 0)
                {
                    drawAlignedText(messages[14] + " " + (levelIndex + 1), 64, 0, TEXT_CENTER);
                }
                drawAlignedText(hintText, 64, 12, TEXT_CENTER);
            }
        } else
        if (gameState == 7)
        {
            drawAlignedText(messages[17], 64, 10, TEXT_CENTER);
            drawAlignedText(messages[18], 64, 30, TEXT_CENTER);
            drawAlignedText(messages[19], 64, 60, TEXT_CENTER);
            drawAlignedText(messages[20], 64, 80, TEXT_CENTER);
        }
    }

    static void paintVictory()
    {
        fillBackground(0);
        // The title is shifted sideways by a 24-entry tileData table stepped once per frame.
        drawAlignedText(messages[21], 64 + tileData[469 + frameCounter % 24], 10, TEXT_CENTER);
        drawAlignedText(messages[9], 128, 100, TEXT_RIGHT);
    }

    // one row of the score table: label, player value, enemy value
    static void drawStatRow(String label, int left, int right, int alignment, int y)
    {
        // Alignment 8 draws the totals row with no extra indent; other rows are shifted 8 pixels
        // right.
        int offset = alignment == 8 ? 0 : 8;

        drawText(label, 4, y, TEXT_LEFT);
        y++;

        drawNumber(54 + offset, y, left, alignment);
        drawNumber(92 + offset, y, right, alignment);
    }

    static void paintStats()
    {
        drawAlignedText(messages[21], 64, 0, 0);

        int b2 = scoreCounts[0] + scoreCounts[2] + scoreCounts[4] + scoreCounts[6];
        int b3 = scoreCounts[1] + scoreCounts[3] + scoreCounts[5] + scoreCounts[7];

        int b0 = scoreCounts[8] + scoreCounts[10] + scoreCounts[12] + scoreCounts[14] + scoreCounts[16];
        int b1 = scoreCounts[9] + scoreCounts[11] + scoreCounts[13] + scoreCounts[15] + scoreCounts[17];

        int top = 30;
        int step = 10;

        g.setColor(0xFF8080);
        // Each column box is 38 wide and covers the six rows, the separator and the totals row: 10
        // * 7 + 4 = 74 pixels tall.
        g.fillRect(52, top - 2, 38, step * 7 + 4);
        g.setColor(0xFF0000);
        g.drawRect(52, top - 2, 38, step * 7 + 4);

        g.setColor(0x8080FF);
        g.fillRect(90, top - 2, 38, step * 7 + 4);
        g.setColor(0x0000FF);
        g.drawRect(90, top - 2, 38, step * 7 + 4);

        drawStatRow(messages[69], armyCount[0], armyCount[1], 6, top);
        top += step;

        drawStatRow(messages[70], credits[0], credits[1], 6, top);
        top += step;

        drawStatRow(messages[74], b2, b3, 6, top);
        top += step;

        drawStatRow(messages[73], b0, b1, 6, top);
        top += step;

        drawStatRow(messages[76], cityCount[0], cityCount[1], 6, top);
        top += step;

        drawStatRow(messages[75], playerScore[0], playerScore[1], 6, top);
        top += step;

        g.setColor(0xFFFFFF);
        g.drawLine(4, top, 124, top);
        top += 2;

        drawStatRow(messages[22], levelScores[0], levelScores[1], 8, top);
    }

    static void updateGame()
    {
        if (dialogStart >= 0) return;

        if ((gameState == 0) || (gameState == 1) || (gameState == 3))
        {
            updateScroll();
        }
        else if (gameState == 5)
        {
            updateAllUnits();
            updateProjectiles();
            dispatchFrame();

            // The goal is tested on every eighth frame only; a positive result ends the level with
            // scores, a negative one goes to state 7.
            if ((frameCounter & 0x07) == 0x00)
            {
                int result = checkGoal();

                if (result > 0)
                {
                    computeScores();
                } else if (result < 0)
                {
                    gameState = 7;
                }
            }
        }
    }

    static void handleKeyPress(int keyCode)
    {
        // While a dialog is open any press only dismisses it; releases are ignored and updateGame
        // is paused until then.
        if (dialogStart >= 0)
        {
            dialogStart = -1;
            return;
        }
        // The second fire code is folded into FIRE (8) here, so every later test only needs 0x08.
        if (keyCode == 0x10000) keyCode = 0x08;

        if ((gameState == 0) || (gameState == 1))
        {
            if (keyCode == 0x10001)
            {
                openSubMenu();
            } else
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 2)
        {
            if (keyCode == 0x10001)
            {
                openSubMenu();
            } else
            if ((keyCode == 0x08) || (keyCode == 0x10000))
            {
                handleFire();
            } else
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 5)
        {
            dispatchByMode(keyCode, false);
        } else
        if (gameState == 7)
        {
            if (keyCode == 0x10001)
            {
                openSubMenu();
            } else
            if (keyCode == 0x08)
            {
                if (levelIndex < 0)
                {
                    gameRunning = false;
                    openSubMenu();
                } else
                {
                    // replay the current level
                    setScreenState((byte)2);
                    // startNewLevel increments first, so stepping back one reloads the same level
                    // rather than the next.
                    levelIndex--;

                    startNewLevel();
                }
            }
        } else
        if (gameState == 6)
        {
            if (keyCode == 0x10001)
            {
                openSubMenu();
            } else
            if (keyCode == 0x08)
            {
                if (levelIndex < 0)
                {
                    gameRunning = false;
                    openSubMenu();
                } else
                {
                    startNewLevel();
                }
            }
        } else
        if (gameState == 3)
        {
            if ((keyCode == 0x10001) || (keyCode == 0x08))
            {
                System.gc();
                gameRunning = false;
                openSubMenu();
            } else
            {
                handleKey(keyCode);
            }
        }
    }

    static void handleKeyRelease(int keyCode)
    {
        if (dialogStart >= 0)
        {
            return;
        }
        if (keyCode == 0x10000)
        {
            keyCode = 0x08;
        }

        if ((gameState == 0) || (gameState == 1))
        {
            if (keyCode != 0x10001)
            {
                handleKey(keyCode);
            }
        } else
        if (gameState == 5)
        {
            dispatchByMode(keyCode, true);
        }
    }

    static void applyCheat(int cheatCode)
    {
        if (cheatCode != 0)
        {
            if (cheatCode == 1)
            {
                credits[0] = 10000;
                armyCount[0] = 10000;
            }
            else
            if (cheatCode == 2)
            {
                busy = !busy;
            }
            else
            if (cheatCode == 3)
            {
                computeScores();
            }
            else
            if (cheatCode == 4)
            {
                gameState = 7;
            }
        }
    }

    static void handleFire()
    {
        if (exitMode == 1)
        {
            openSubMenu();
        } else
        {
            switch (gameState)
            {
                case 0:
                    startNewLevel();
                    break;
                case 1:
                    showStatusScreen();
                    break;
                case 2:
                    gameState = 5;
                    inputMode = 0;
                    break;
                case 3:
                    gameRunning = false;
                    openSubMenu();
                    break;
            }
        }
    }

    static void setViewTile(int x, int y)
    {
        viewX = x * 8;
        viewY = y * 8;
        clampView();
    }

    static void clampView()
    {
        if (viewX < 0)
        {
            viewX = 0;
        }
        // The map is 64 x 48 tiles of 8 pixels, so the view origin is held below 512 - 128 = 384
        // and 384 - 112 = 272.
        if (viewX >= 384)
        {
            viewX = 383;
        }

        if (viewY < 0)
        {
            viewY = 0;
        }
        if (viewY >= 272)
        {
            viewY = 271;
        }
        // viewX2 and viewY2 always mirror the view only after clamping.
        viewX2 = viewX;
        viewY2 = viewY;
    }

    static void centerViewOnCursor()
    {
        if (cursorTileX < 0)
        {
            cursorTileX = 0;
        } else
        if (cursorTileX >= 64)
        {
            cursorTileX = 63;
        }

        if (cursorTileY < 0)
        {
            cursorTileY = 0;
        } else
        if (cursorTileY >= 48)
        {
            cursorTileY = 47;
        }

        int px = cursorTileX * 8;
        int py = cursorTileY * 8;

        // keep the cursor inside a margin of the visible area
        int top = viewX + 32;
        if (px < top)
        {
            viewX = px - 32;
        }
        if (px > (120 - 24) + viewX)
        {
            viewX = px - (120 - 24);
        }

        // Vertical margins are 28 pixels at the top and below 84 pixels from the top edge.
        top = viewY + 28;
        if (py < top)
        {
            viewY = py - 28;
        }
        if (py > (112 - 28) + viewY)
        {
            viewY = py - (112 - 28);
        }

        clampView();
    }

    static void setSelection(int unit)
    {
        selectedUnit = unit;
    }

    static void handleSelect()
    {
        byte tile = tileAt(cursorTileX, cursorTileY);
        // A tile index whose unit does not overlap the cursor is treated as an empty cell.
        if ((tile >= 0) && !unitOverlaps(tile)) tile = -1;

        if (selectedUnit >= 0)
        {
            // Choosing the already selected unit again opens its own options instead of issuing an
            // order.
            if (selectedUnit == tile)
            {
                selectUnit(selectedUnit);

                return;
            } else
            if ((unitType[selectedUnit] & 1) == 1)
            {
                setSelection(tile);
            } else
            {
                if (tile >= 0)
                {
                    // If the attack is refused, the clicked unit becomes the new selection.
                    if (!tryAttackUnit(selectedUnit, cursorTileX, cursorTileY, tile))
                    {
                        setSelection(tile);
                    }
                } else
                {
                    tryMoveUnitTo(selectedUnit, cursorTileX, cursorTileY);
                }
            }
        } else
        {
            setSelection(tile);
        }
    }

    static void handleAction()
    {
        byte tile = tileAt(cursorTileX, cursorTileY);

        if (tile >= 0)
        {
            int team = unitType[tile] & 1;
            int kind = unitType[tile] >> 1;

            // On a kind-9 target every marked, active unit is sent to attack it regardless of
            // owner.
            if (kind == 9)
            {
                for (int c = 0; c < 100; c++)
                {
                    // Slots whose type byte is negative are skipped.
                    if (unitType[c] >= 0 && unitMarks[c] == 1 && isActive(c))
                    {
                        tryAttackUnit(c, cursorTileX, cursorTileY, tile);
                    }
                }
            } else
            if (team == 0)
            {
                // Own units of kind 0..3 toggle their group mark; attacking own higher kinds is
                // left to tryAttackUnit.
                if (kind <= 3) unitMarks[tile] ^= 1;
                else
                {
                    for (int c = 0; c < 100; c++)
                    {
                        if (unitType[c] >= 0 && unitMarks[c] == 1 && isActive(c))
                        {
                            tryAttackUnit(c, cursorTileX, cursorTileY, tile);
                        }
                    }
                }
            } else
            {
                for (int c = 0; c < 100; c++)
                {
                    if (unitMarks[c] == 1 && isActive(c))
                    {
                        tryAttackUnit(c, cursorTileX, cursorTileY, tile);
                    }
                }
            }
        } else
        {
            for (int c = 0; c < 100; c++)
            {
                if (unitMarks[c] == 1 && isActive(c))
                {
                    tryMoveUnitTo(c, cursorTileX, cursorTileY);
                }
            }
        }
    }

    static void moveCursorToSelection()
    {
        if (selectedUnit < 0) return;

        cursorTileX = unitX[selectedUnit];
        cursorTileY = unitY[selectedUnit];

        centerViewOnCursor();
    }

    static void dispatchByMode(int keyCode, boolean released)
    {
        switch (inputMode)
        {
            case 0:
                dispatchByState(keyCode, released);
                break;
            case 1:
                handleMenuKey(keyCode, released);
                break;
            case 2:
                handleChoiceKey(keyCode, released);
                break;
            case 3:
                handleStructureKey(keyCode, released);
                break;
        }
    }

    static void dispatchByState(int keyCode, boolean released)
    {
        switch (controlModeIndex)
        {
            case 0:
                handleMapKey(keyCode, released);
                break;
            case 1:
                handleUnitCommand(keyCode, released);
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                handleOrderKey(keyCode, released);
                break;
            case 5:
                handleBuildKey(keyCode, released);
                break;
        }
    }

    static void handleMapKey(int keyCode, boolean released)
    {
        // One tile per press normally, eight tiles in fast scroll.
        int step = fastScroll == 0 ? 8 : 64;

        // Number keys are matched by lastKey (character codes '#', '*', '0'..'9'); the arrow and
        // fire keys by the MIDP game action in keyCode (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
        switch (lastKey)
        {
            case 35: // '#'
                if (!released)
                {
                    inputMode = 1;
                }
                return;
            case 48: // '0' toggles the scroll step
                if (!released)
                {
                    fastScroll = 1 - fastScroll;
                }
                return;
            case 49: // '1'
                viewX -= step;
                viewY -= step;
                break;
            case 51: // '3'
                viewX += step;
                viewY -= step;
                break;
            case 53: // '5'
                if (!released)
                {
                    setCursorFromView();
                }
                return;
            case 55: // '7'
                viewX -= step;
                viewY += step;
                break;
            case 57: // '9'
                viewX += step;
                viewY += step;
                break;
            default:
                switch (keyCode)
                {
                    case 1: // up
                        viewY -= step;
                        clampView();
                        return;
                    case 2: // left
                        viewX -= step;
                        clampView();
                        return;
                    case 5: // right
                        viewX += step;
                        clampView();
                        return;
                    case 6: // down
                        viewY += step;
                        clampView();
                        return;
                    case 8: // fire
                        if (!released)
                        {
                            setCursorFromView();
                        }
                        return;
                    case 0x0010001:
                        if (!released)
                        {
                            openSubMenu();
                        }
                        return;
                    default:
                        return;
                }
        }

        // Only the diagonal digits reach here; every other branch returns earlier.
        clampView();
    }

    /**
     * Returns true only when the cursor really moved, so the view is recentred only then; the
     * cursor stays within 0..63 by 0..47.
     */
    static boolean moveCursor(int keyCode)
    {
        if (keyCode == 1) // up
        {
            if (cursorTileY > 0)
            {
                cursorTileY--;
                return true;
            }
        }
        else
        if (keyCode == 6) // down
        {
            if (cursorTileY < 47)
            {
                cursorTileY++;
                return true;
            }
        }
        else
        if (keyCode == 2) // left
        {
            if (cursorTileX > 0)
            {
                cursorTileX--;
                return true;
            }
        }
        else
        if (keyCode == 5 && cursorTileX < 63) // right
        {
            cursorTileX++;
            return true;
        }

        return false;
    }

    static void handleUnitCommand(int keyCode, boolean released)
    {
        boolean moveCursor = false;

        switch (lastKey)
        {
            case 35: // '#'
                if (!released) inputMode = 1;
                return;
            case 42: // '*'
                if (!released && (selectedUnit >= 0))
                {
                    selectUnit(selectedUnit);
                }
                return;
            case 48: // '0'
                // Switches to the group-marking keys handled by handleBuildKey.
                if (!released) controlModeIndex = 5;
                break;
            case 49: // '1'
                moveCursor = true;
                selectNextUnit();
                break;
            case 51: // '3'
                moveCursor = true;
                selectNextReadyUnit();
                break;
            case 55: // '7'
                moveCursor = true;
                selectPreviousReadyUnit();
                break;
            case 57: // '9'
                moveCursor = true;
                selectPreviousUnit();
                break;

            default:
                if ((keyCode == 1) || (keyCode == 6) || (keyCode == 2) || (keyCode == 5))
                {
                    moveCursor = moveCursor(keyCode);
                } else
                if (keyCode == 8)
                {
                    if (!released)
                    {
                        handleSelect();
                    }
                } else
                if (keyCode == 0x0010001)
                {
                    if (!released)
                    {
                        if (selectedUnit >= 0)
                        {
                            // The soft key first drops the selection; the menu opens only when
                            // nothing is selected.
                            clearSelection();
                        } else
                        {
                            openSubMenu();
                        }
                    }
                } else
                {
                    return;
                }
                break;
        }

        if (moveCursor)
        {
            centerViewOnCursor();
        }
    }

    static void handleBuildKey(int keyCode, boolean released)
    {
        boolean moveCursor = false;

        switch (lastKey)
        {
            case 35: // '#'
                if (!released) inputMode = 1;
                return;
            case 42: // '*'
                if (!released) setCursorFromView();
                return;
            case 48: // '0'
                if (!released) controlModeIndex = 0;
                break;
            case 49: // '1'
                // The view is recentred on both press and release; marking happens only on press.
                moveCursor = true;
                if (!released)
                {
                    // Marks units within a radius of 4; '3' uses 8 and '7' the whole screen.
                    markUnitsInRadius(4);
                }
                break;
            case 51: // '3'
                moveCursor = true;
                if (!released)
                {
                    markUnitsInRadius(8);
                }
                break;
            case 55: // '7'
                moveCursor = true;
                if (!released)
                {
                    markUnitsOnScreen();
                }
                break;
            case 57: // '9'
                moveCursor = true;
                break;

            default:
                if ((keyCode == 1) || (keyCode == 6) || (keyCode == 2) || (keyCode == 5))
                {
                    moveCursor = moveCursor(keyCode);
                } else
                if (keyCode == 8)
                {
                    if (!released)
                    {
                        handleAction();
                    }
                } else
                if (keyCode == 0x0010001)
                {
                    if (!released)
                    {
                        // The soft key in this mode clears every group mark instead of opening the
                        // menu.
                        clearUnitMarks();
                    }
                } else
                {
                    return;
                }
                break;
        }

        if (moveCursor)
        {
            centerViewOnCursor();
        }
    }
}
