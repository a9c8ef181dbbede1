import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
    // Canvas graphics
    static Graphics g;
    // animation counter
    static int frameCounter = 0;
    static int menuState;
    static int keyState;
    // all static text messages
    static String[] msg = new String[142];
    // game data tables
    static byte[] tables;
    static Image image;
    // unit size in tiles for each unit class
    static final int[] UNIT_SIZES = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
    // per-unit short and byte columns
    static short[][] unitShortData = new short[6][100];
    static byte[][] unitByteData = new byte[24][100];
    static short[] pixelX;
    static short[] pixelY;
    static short[] hitPoints;
    static short[] maxHitPoints;
    static short[] cellWeights;
    static byte[] unitFlags;
    static byte[] unitX;
    static byte[] unitY;
    static byte[] unitCounters;
    static byte[] targetUnit;
    static byte[] sizeX;
    static byte[] unitType;
    static byte[] fort;
    static byte[] unitGroups;
    static byte[] unitOrders;
    static byte[] abilityFlags;
    static byte[] mask;
    static byte[] heroData;
    static byte[] attackBonus;
    static byte[] defenseBonus;
    static byte[] buildingData;
    // unit index for each tile of the 64 x 48 map, -1 if empty
    static byte[] tileMap = new byte[3072];
    // colored patch (x, y, width, height) drawn behind each unit image
    static final int[] tileOff = {3, 3, 3, 8, 3, 3, 3, 8, 3, 1, 3, 15, 3, 1, 3, 15, 3, 1, 4, 15, 3, 1, 4, 15, 3, 5, 4, 2, 3,
            2, 3, 5};
    static int stepCount = 0;
    static final int[] LAYOUT_VALUES = {15, 17, 16, 15, 15};
    static long lastTime = 0L;
    static int mapWidth;
    static int mapHeight;
    static int tileW;
    static int tileH;
    static int tileViewStartX;
    static int tileViewStartY;
    static String errPtr = null;
    static boolean ani = false;
    static final byte[] DIR_DELTA = {0, -1, 0, 1};
    static byte[][] mapBuffer = new byte[64][67];
    static int lossSafety;
    static int winCanon;
    static int maxFood;
    static int cntO;
    static int cursorDelay;
    static int totalTroops = 0;
    static byte[] line = new byte[16];
    static int cursorItem;
    static int menuIndex = 0;
    static byte[] keyStates = new byte[4];
    static int tick = 0;
    static int viewMode = 0;
    static int waitCount = 0;
    static int turnMode = 0;
    static int delayCount = 0;
    // unit skipped while searching for targets
    static int excludedUnit = -1;
    static int[] workValues = new int[20];
    // per-side counters
    static int[] playerScore = new int[2];
    static int[] cityCount = new int[2];
    static int[] controlMode = new int[2];
    static int[] sideAttackBonus = new int[2];
    static int[] sideDefenseBonus = new int[2];
    static int[] sideTotals = new int[2];
    static int[] sideCounts = new int[2];
    static int[] sideValues = new int[2];
    static byte[] byteBuffer = new byte[32];
    static int screen = 0;
    static int actionCount = 0;
    // current unit selected (index into list of units)
    static int current_unit = -1;
    static int level = 1;
    // pixel offset of the map view
    static int tileViewOffX;
    static int tileViewOffY;
    static int pendingIndex = -1;

    /**
     * Reads 6 short columns, then 24 byte columns of 100 entries each, then the map, and this
     * order must match the stream. initTileMap reads the columns just filled, so it must come
     * after them.
     */
    static void loadData(DataInputStream dis) throws Exception {
        for (int i = 0; i < 6; i++) {
            readShorts(dis, unitShortData[i], 0, 100);
        }
        for (int i = 0; i < 24; i++) {
            readBytes(dis, unitByteData[i], 0, 100);
        }
        readMap(dis);
        initTileMap();
        drawMinimap();
    }

    // get unit index on tile (x, y), -1 if none
    static byte tileAt(int x, int y) {
        // Off-map coordinates return -1, so callers can probe neighbours without their own checks.
        if (isOutOfBounds(x, y)) {
            return -1;
        }
        return tileMap[y * 64 + x];
    }

    // get type of the unit on tile (x, y), -1 if none
    static byte tileTypeAt(int x, int y) {
        byte v = tileAt(x, y);
        if (v < 0) {
            return -1;
        }
        return unitType[v];
    }

    // check x,y tile is out of bounds
    static boolean isOutOfBounds(int x, int y) {
        return x < 0 || x >= 64 || y < 0 || y >= 48;
    }

    // check x,y tile pos is passable and not occupied
    static boolean isFreeTile(int x, int y) {
        if (!isPassable(x, y)) {
            return false;
        }
        return tileAt(x, y) == -1;
    }

    // check x,y tile pos is passable
    static boolean isPassable(int x, int y) {
        int b2 = cellCost(x, y);
        // A zero entry in the table indexed by cellCost blocks the tile.
        return tables[245 + b2] != 0;
    }

    // rebuild the tile map from all active units
    static void initTileMap() {
        // Everything is cleared first, since placeUnit writes only the tiles a unit covers.
        int cellCount = 3072;
        for (int i = 0; i < cellCount; ++i) {
            tileMap[i] = -1;
        }
        for (int i = 0; i < 100; ++i) {
            if ((unitType[i] >= 0) && isActive(i)) {
                // Pixel positions are recomputed from tile coordinates, which drops any offset
                // within a tile.
                byte curTileX = unitX[i];
                byte curTileY = unitY[i];
                // set the x,y pixel position
                setUnitPosition(i, curTileX, curTileY);
                // put the unit on the tile map
                placeUnit(curTileX, curTileY, i);
            }
        }
    }

    // place unit at tile coord x,y
    static void placeUnit(int x, int y, int idx) {
        // unitType keeps the class in the upper bits and the side in bit 0, so type 9 is class 4
        // of side 1. A negative value marks an empty slot.
        int t = (unitType[idx] >> 1);
        int f = (unitType[idx] & 1);
        int size = UNIT_SIZES[t];
        // There is no bounds check here. x + size must not exceed 64 and y + size must not exceed
        // 48, or the writes spill into the next row or past the array. A class 4 unit (size 4)
        // fills 16 entries.
        for (int iy = 0; iy < size; ++iy) {
            for (int ix = 0; ix < size; ++ix) {
                tileMap[(y + iy) * 64 + (x + ix)] = (byte)idx;
            }
        }
        // rst runs only for side 0 units below class 9, and removeUnit undoes it with -1.
        // Placement and removal must therefore be paired at the same x, y.
        if (t < 9) {
            if (f == 0) {
                rst(x, y, size, 1);
            }
        }
        drawMinimapUnit(x, y, size, size);
    }

    // remove unit from tile map
    static void removeUnit(int x, int y, int idx) {
        // Must be called with the coordinates the unit was placed at, or its old tiles keep a
        // stale index.
        int t = (unitType[idx] >> 1);
        int f = (unitType[idx] & 1);
        int size = UNIT_SIZES[t];
        for (int iy = 0; iy < size; ++iy) {
            for (int ix = 0; ix < size; ++ix) {
                tileMap[(y + iy) * 64 + (x + ix)] = -1;
            }
        }
        if (t < 9) {
            if (f == 0) {
                rst(x, y, size, -1);
            }
        }
        drawMinimapUnit(x, y, size, size);
    }

    static void setHitPoints(int i, int v) {
        // Sets both current and maximum, so the unit starts full.
        hitPoints[i] = (short)v;
        maxHitPoints[i] = (short)v;
    }

    // set unit state value
    static void setUnitState(int i, int v) {
        if (unitFlags[i] == v) {
            return;
        }
        unitFlags[i] = (byte)v;
    }

    static boolean isActive(int i) {
        return (mask[i] != 0);
    }

    // attack value in the range 1..9
    static int getAttackValue(int i) {
        // A missing unit (-1) scores 0. Otherwise the result is clamped to 1..9.
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        if (t == 0) {
            return 1;
        }
        int f = (unitType[i] & 1);
        int ra = sideAttackBonus[f] + attackBonus[i];
        if (t == 7) {
            ra += sizeX[i];
        }
        // Negative totals clamp to 0 before the +1. For example a side bonus of 2 and a unit bonus
        // of -5 give -3, then 0, then 1.
        if (ra < 0) {
            ra = 0;
        }
        ++ra;
        if (ra > 9) {
            ra = 9;
        }
        return ra;
    }

    // defense value in the range 1..9
    static int getDefenseValue(int i) {
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        // Classes 0 and 3 always defend at 1.
        if (t == 0 || t == 3) {
            return 1;
        }
        int f = (unitType[i] & 1);
        int rd = sideDefenseBonus[f] + defenseBonus[i];
        if (rd < 0) {
            rd = 0;
        }
        ++rd;
        if (rd > 9) {
            rd = 9;
        }
        return rd;
    }

    static int getMaxStrength(int i) {
        if (i < 0) {
            return 0;
        }
        int t = (unitType[i] >> 1);
        int mult = sizeX[i];
        // For example, table values 3 and 2 with sizeX 2 give 30 + 40 = 70.
        return tables[131 + t] * 10 + tables[141 + t] * 10 * mult;
    }

    static int getRecruitCost(int t) {
        int count = 0;
        int ut = t + 10;
        for (int i = 0; i < 100; ++i) {
            if (unitType[i] == ut) {
                if (unitFlags[i] != 1) {
                    ++count;
                }
            }
        }
        // Counts units of type t + 10 not in state 1, at 4 each: 3 units cost 16, and 12 or more
        // hit the cap of 50.
        int p = 4 + 4 * count;
        if (p > 50) {
            p = 50;
        }
        return p;
    }

    static void setUnitPosition(int i, int x, int y) {
        unitX[i] = (byte)x;
        unitY[i] = (byte)y;
        // The pixel position is the tile centre: tile 3 gives 3 × 8 + 4 = 28.
        pixelX[i] = (short)((x * 8) + 4);
        pixelY[i] = (short)((y * 8) + 4);
    }

    // returns true if the unit was destroyed
    static boolean damageUnit(int i, int amount, int attacker) {
        int newWeight = cellWeights[i] - amount;
        // Weight is clamped at 0. For example 5 minus 8 leaves 0, and the unit is destroyed.
        if (newWeight <= 0) {
            newWeight = 0;
        }
        cellWeights[i] = (short)newWeight;
        if (newWeight == 0) {
            // The point goes to the attacker's side, and the victim's class picks the counter:
            // classes 0 to 3 bump cityCount, the rest bump playerScore. attacker must be a live
            // index, since its type is read.
            int f = (unitType[attacker] & 1);
            if ((unitType[i] >> 1) < 4) {
                ++cityCount[f];
            } else {
                ++playerScore[f];
            }
            destroyUnit(i);
        }
        return (newWeight == 0);
    }

    static int findNearestEnemy(int i, int start) {
        int nearest = -1;
        int nearestDist = 1000;
        byte x = unitX[i];
        byte y = unitY[i];
        // Matches units whose type is 8 plus i's side bit, that is, class 4 on the same side.
        int enemyType = 8 + (unitType[i] & 1);
        // The scan starts after start, so pass -1 to search everything or a previous result to
        // resume.
        for (int j = start + 1; j < 100; ++j) {
            if (unitType[j] == enemyType) {
                if (unitFlags[j] != 1) {
                    int dist = distanceBetweenUnits(i, j);
                    // Strict less-than keeps the lowest index among equal distances.
                    if ((nearest == -1) || (dist < nearestDist)) {
                        nearest = j;
                        nearestDist = dist;
                    }
                }
            }
        }
        return nearest;
    }

    static boolean isMobileType(int type) {
        if (type < 0) {
            return false;
        }
        int t = (type >> 1);
        return (t >= 1) && (t <= 3);
    }

    static boolean isMobileUnit(int idx) {
        return (isMobileType((int) unitType[idx])) && (buildingData[idx] == 1);
    }

    static boolean isInView(int i) {
        if (unitType[i] < 0) {
            return false;
        }
        byte x = unitX[i];
        byte y = unitY[i];
        int t = (unitType[i] >> 1);
        int unitSize = UNIT_SIZES[t];
        // Rejects a unit whose last tile starts left of or above the view edge.
        if (((x + unitSize - 1) * 8) < tileViewOffX) {
            return false;
        }
        if (((y + unitSize - 1) * 8) < tileViewOffY) {
            return false;
        }
        if ((x * 8) > (tileViewOffX + 128)) {
            return false;
        }
        if ((y * 8) > (tileViewOffY + 112)) {
            return false;
        }
        // When ani is false, the unit must also pass hasCellAbove; class 9 passes -1 there instead
        // of 0.
        if (!ani) {
            if (!hasCellAbove(x, y, unitSize, (t == 9) ? -1 : 0)) {
                return false;
            }
        }
        if (!isActive(i)) {
            return false;
        }
        return true;
    }

    static void drawHighlight(int x, int y, int unitSize) {
        drawImage(getImage(2), x, y, 0, 0, unitSize, unitSize);
    }

    static void drawUnit(int i, boolean drawCurrentFrame) {
        // On screen 5 in view mode 0, the outline follows heroData instead of the caller's flag.
        if ((viewMode == 0) && (screen == 5)) {
            drawCurrentFrame = heroData[i] != 0;
        }

        byte x = unitX[i];
        byte y = unitY[i];
        byte flags = unitFlags[i];

        int t = (unitType[i] >> 1);
        byte tp = unitType[i];
        int f = (unitType[i] & 1);
        int unitSizePx = UNIT_SIZES[t] * 8;
        // Removes the +4 centring and the view offset to get the tile's top-left corner on screen.
        int px = pixelX[i] - 4 - tileViewOffX;
        int py = pixelY[i] - 4 - tileViewOffY;
        // animation frame column in the unit image
        int shadow = 0;
        int blinking = ((frameCounter ^ i) & 1);
        // XOR with the index keeps neighbouring units from animating in step. This value changes
        // every second frame.
        int blinking2 = (((frameCounter >> 1) ^ i) & 1);
        // Only classes 0 to 3 animate. shadow picks image column 0, 1 or 2.
        if (t < 4) {
            if (unitFlags[i] == 2) {
                shadow = (blinking2 << 1);
                if (t == 3) {
                    // Class 3 in state 2 shows column 2 only while hitPoints is below 3.
                    shadow = ((hitPoints[i] < 3) ? 1 : 0) << 1;
                }
            } else {
                if ((unitFlags[i] & 0x40) != 0) {
                    shadow = blinking2;
                } else {
                    // Bit 0x40 is masked off, so states 6, 10 and 12 animate here only when that
                    // bit is clear; a set bit was handled above.
                    switch(unitFlags[i] & ~0x40) {
                        case 6:
                        case 10:
                        case 12:
                            shadow = (blinking2 << 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        Image img = getImage(7 + (unitType[i] / 2));

        if (t >= 4) {

            if (f == 0) {
                g.setColor(0xc00000);
            } else {
                g.setColor(0x0000ff);
            }
            if (t < 9) {
                g.fillRect(px, py, unitSizePx, unitSizePx);
            }
            // The image is anchored bottom-left on the footprint's bottom edge, so images taller
            // than the footprint extend upward.
            g.drawImage(img, px, py + unitSizePx, Graphics.BOTTOM | Graphics.LEFT);
            // if selecting a unit, draw outline
            if (drawCurrentFrame) {
                g.setColor(0xff0000);
                g.drawRect(px, py, unitSizePx - 1, unitSizePx - 1);
            }
            if (unitFlags[i] == 1) {
                // draw cell highlight marker (tile) at unit position
                drawHighlight(px, py, unitSizePx);
            }
        } else {
            // unit image size in pixels
            byte ux = tables[503 + tp];
            byte uy = tables[511 + tp];
            // The frame column comes from shadow and the row from fort. For example ux 6 with
            // shadow 2 starts at x 12.
            int imgX = shadow * ux;
            int imgY = fort[i] * uy;
            // Centres the image within 8 pixels: a width of 6 gives an offset of 1.
            int drawX = px + ((8 - ux) / 2);
            int drawY = py + (unitSizePx);
            if (f == 0) {
                g.setColor(0xc00000);
            } else {
                g.setColor(0x0000ff);
            }
            // draw the side colored patch behind the unit
            int tOffIdx = (t * 8) + ((fort[i] & 1) * 4);
            // tileOff holds 4 values per class and fort parity, so 8 per class for classes 0 to 3,
            // 32 in all.
            g.fillRect(drawX + tileOff[tOffIdx + 0],
                       (drawY - uy) + tileOff[tOffIdx + 1],
                           tileOff[tOffIdx + 2],
                           tileOff[tOffIdx + 3]);
            // draw the unit image
            drawImage(img, drawX, drawY - uy, imgX, imgY, ux, uy);

            if (drawCurrentFrame) {
                g.setColor(0xff0000);
                // draw three lines to make the unit border
                g.drawLine(drawX , drawY - (8), drawX , drawY); // left
                // The border is always 8 pixels tall and has no top edge, whatever the image
                // height.
                g.drawLine(drawX + ux - 1, drawY - (8), drawX + ux - 1, drawY); // right
                g.drawLine(drawX, drawY, drawX + ux - 1, drawY); // bottom
            }
        }
    }

    static void drawVisibleUnits() {
        // Two extra columns and rows cover tiles that are only partly inside the 128 × 112 view.
        int colCount = 2 + (128 / tileW);
        int rowCount = 2 + (112 / tileH);
        // These locals are tile indices. They shadow the pixel offset fields of the same name.
        int tileViewOffX = tileViewStartX / tileW;
        int tileViewOffY = tileViewStartY / tileH;
        for (int iy = 0; iy < rowCount; ++iy) {
            int tileY = tileViewOffY + iy;
            if (tileY < mapHeight) {
                for (int ix = 0; ix < colCount; ++ix) {
                    int tileX = tileViewOffX + ix;
                    if (tileX < mapWidth) {
                        // get the unit, if there are any, for this tile
                        byte idx = tileAt(tileX, tileY);
                        if (idx >= 0) {
                            if (isInView(idx)) {
                                drawUnit(idx, ((idx == current_unit) && (screen == 1)));
                            }
                        }
                    }
                }
            }
        }
    }

    static void drawUnitOutline(int idx) {
        int t = (unitType[idx] >> 1);
        int px = pixelX[idx] - 4 - tileViewOffX;
        int py = pixelY[idx] - 4 - tileViewOffY;
        // drawRect covers width + 1 pixels, so one is taken off to stay inside the footprint.
        int unitSizePx = 8 * UNIT_SIZES[t];
        unitSizePx -= 1;
        // draw black outline
        g.setStrokeStyle(Graphics.SOLID);
        // A solid black rectangle drawn under the dotted one makes the gaps between dots black.
        g.setColor(0);
        g.drawRect(px, py, unitSizePx, unitSizePx);
        // draw dotted yellow (selected) or green highlight
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor((idx == current_unit) ? 0xffff00 : 0x00ff00);
        g.drawRect(px, py, unitSizePx, unitSizePx);
        // revert back to normal stroke
        g.setStrokeStyle(Graphics.SOLID);
    }

    static void drawHealthBar(int x, int y, int percent, int color) {
        // Halves each channel. Masking with 0xfefefe first stops a low bit from spilling into the
        // next channel: 0xff0000 gives 0x7f0000.
        int blink = (color & 0xfefefe) >> 1;
        int blink2 = (color & (127<<16 | 127<<8 | 127)) << 1 | (color & (128<<16 | 128<<8 | 128));

        int w = 8;

        // Filled width in pixels: 50 percent of 8 is 4.
        int draw = ((w * percent) / 100);

        // draw the remaining part in a darker color
        g.setColor(blink);
        g.fillRect(x + draw, y, w - draw, w);

        g.setColor(color);
        g.fillRect(x, y, draw, w);

        g.setColor(0xFFFFFF);
        // A size of 8 outlines 9 × 9 pixels, one past the filled area.
        g.drawRect(x, y, w, w);
    }

    static void drawSelectedInfo() {
        if (current_unit < 0) {
            return;
        }

        int x = 110;
        int y = 103;

        byte type = unitType[current_unit];
        int s = (type & 1);
        int col = (s == 0) ? 0xff0000 : 0x0000ff;
        if (isCombatUnit(current_unit)) {
            drawImage(getImage(1), x, y, 9*4, 0, 9, 9);

            x += 9;

            int hp = maxHitPoints[current_unit];
            // For combat units the bar shows damage taken: a max of 20 with 15 left gives 25
            // percent.
            drawHealthBar(x, y, ((hp - hitPoints[current_unit]) * 100) / hp, col);
        } else {
            x += 9;
            drawHealthBar(x, y, ((cellWeights[current_unit]) * 100) / getMaxStrength(current_unit), col);
        }

        // Classes 0 to 3 show defence and then attack, class 7 shows attack only, and other
        // classes show neither.
        switch (type >> 1) {
        case 0:
            if (s == 0) {
                int n = -1;
                // Bit 1 wins when both bits are set.
                if ((abilityFlags[current_unit] & 1) != 0) {
                    n = 2;
                } else if ((abilityFlags[current_unit] & 2) != 0) {
                    n = 3;
                }
                if (n >= 0) {
                    if (n >= 0) {
                        drawImage(getImage(1), 119, 94, n * 9, 0, 9, 9);
                    }
                }
            }
            x = 92;
            drawChar('D', x, y);
            drawChar((char)('0' + getDefenseValue(current_unit)), x + 4, y);
            break;
        case 1:
        case 2:
        case 3:
            x = 92;
            drawChar('D', x, y);
            drawChar((char)('0' + getDefenseValue(current_unit)), x + 4, y);
            break;
        case 7:
            break;
        default:
            return;
        }
        x = 101;
        drawChar('A', x, y);
        drawChar((char)('0' + getAttackValue(current_unit)), x + 4, y);
    }

    static boolean isCombatUnit(int idx) {
        byte t = unitFlags[idx];
        return ((t == 1) || (t == 11) || (t == 13) || (t == 14) || (t == 16) || (t == 17) || (t == 18)) ? true : ((t == 15) ? true : false);
    }

    static boolean isArmedUnit(int idx) {
        if (isCombatUnit(idx)) {
            return true;
        }
        byte t = unitFlags[idx];
        return (t == 15) || (t == 19);
    }

    static String getUnitName(int i) {
        int t = (unitType[i] >> 1);
        byte s = unitFlags[i];
        // States 1 and 4 share a name. Unlisted states give an empty string.
        return (s == 1) ? msg[49] : ((s == 11) ? msg[55] : ((s == 13) ? msg[58] : ((s == 14) ? msg[59] : ((s == 4) ? msg[49] : ((s == 15) ? msg[54] : ((s == 16) ? msg[56] : ((s == 17) ? msg[57] : ((s == 18) ? msg[60] : ((s == 19) ? msg[61] : "")))))))));
    }

    static boolean isTargetedBy(int i, int target) {
        // Bit 0x40 is ignored when testing for state 2.
        return ((unitFlags[i] & ~0x40) == 2) && (targetUnit[i] == target);
    }

    static void unlinkUnit(int idx) {
        // A unit in state 1 releases its target slot through markOccupied before references are
        // cleared.
        if (unitFlags[idx] == 1) {
            markOccupied(targetUnit[idx]);
        }
        // release units that refer to this idx
        for (int j = 0; j < 100; ++j) {
            // Units in state 2 attacking idx are retargeted, and units in state 10 linked to idx
            // are stopped.
            if ((unitType[j] >= 0) && isActive(j)) {
                if (isTargetedBy(j, idx)) {
                    retargetUnit(j);
                }
                if ((unitFlags[j] == 10) && (targetUnit[j] == idx)) {
                    stopUnit(j);
                }
            }
        }
        // Each side's controlMode unit in state 21 is stopped on any unlink, whatever its target.
        // A value of -1 means none.
        for (int side = 0; side < 2; ++side) {
            int raider = controlMode[side];
            if ((raider >= 0) && ((unitFlags[raider] & ~0x40) == 21)) {
                stopUnit(raider);
            }
        }
    }

    // return first unit found that targets idx, else -1
    static int findUnitTargeting(int idx) {
        for (int i = 0; i < 100; ++i) {
            if ((unitType[i] >= 0) && isActive(i)) {
                if (isTargetedBy(i, idx)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // find a nearby enemy unit that is targeting a unit of idx's side, else -1
    static int findAttackTarget(int idx) {
        int s = (unitType[idx] & 1);
        for (int j = 0; j < 100; ++j) {
            // In turn mode 1, excludedUnit is never a candidate.
            if ((j != idx) && (!((turnMode == 1) && (excludedUnit == j)))) {
                byte target = unitType[j];
                // only units of the other side
                if ((target >= 0) && ((target & 1) != s)) {
                    if (isActive(j)) {
                        if ((unitFlags[j] & ~0x40) == 2) {
                            byte target0 = targetUnit[j];
                            if (target0 >= 0) {
                                if ((unitType[target0] & 1) == s) {
                                    int dist = distanceBetweenUnits(idx, j);
                                    // The range is strictly under 10, and the first match by index
                                    // wins.
                                    if (dist < 10) {
                                        return j;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    static boolean tryAttack(int idx, int target) {
        int t = (unitType[idx] >> 1);
        int f = (unitType[idx] & 1);
        // Classes 0 to 3 attack through state 2, class 7 only when sizeX is above 0, and other
        // classes cannot. Side 0 calls mighty first.
        if (t < 4) {
            if ((f == 0)) {
                mighty();
            }
            return tryTargetUnit(idx, target, 2);
        } else {
            if ((t == 7) && (sizeX[idx] > 0)) {
                if ((f == 0)) {
                    mighty();
                }
                return assignTarget(idx, target);
            }
        }
        return false;
    }

    static void advanceUnit(int idx, boolean iRotate) {
        byte target = targetUnit[idx];
        if (target < 0) {
            retargetUnit(idx);
            return;
        }
        if (tryMoveTowards(idx, target)) {
            return;
        }

        updateFacing(idx, target);

        // Entering state 2 resets the pixel position and sets hitPoints to 10. While already in
        // that state, hitPoints is refilled only once it reaches 0.
        if (unitFlags[idx] != 2) {
            resetPixelPosition(idx);
            setUnitState(idx, 2);
            hitPoints[idx] = 10;
        } else {
            if (hitPoints[idx] == 0) {
                hitPoints[idx] = 10;
            }
        }
        applyUnitOrder(target, idx);
        if (buildingData[idx] == 1) {
            alertNearbyUnits(idx, target);
        }
    }

    // pick the most valuable enemy within range 8, preferring closer ones
    static boolean seekEnemy(int idx, boolean doAttack) {
        int closest = -1;
        byte bestWeight = -1;
        int closestDist = 10000;
        int side = unitType[idx] & 1;
        for (int j = 0; j < 100; ++j) {
            // if not self
            if ((j != idx) && (!((turnMode == 1) && (excludedUnit == j)))) {
                if (isActive(j)) {
                    if (unitType[j] >= 0) {
                        int t = (unitType[j] >> 1);
                        // Class 9 units are never chosen. The range of 8 is inclusive.
                        if (t != 9) {
                            int tside = (unitType[j] & 1);
                            int dist = distanceBetweenUnits(idx, j);
                            if (dist <= 8) {
                                if (side != tside) {
                                    byte weight = tables[493 + t];
                                    if (weight > bestWeight) {
                                        // A candidate wins only if it is both strictly heavier and
                                        // strictly closer than the current best. A heavier unit
                                        // farther away therefore never replaces an earlier, closer
                                        // one, so the scan order matters.
                                        if (dist < closestDist) {
                                            bestWeight = weight;
                                            closest = j;
                                            closestDist = dist;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (closest == -1) {
            return false;
        } else {
            if (doAttack) {
                return tryAttack(idx, closest);
            }
            alertNearbyUnits(idx, closest);
            return true;
        }
    }

    // move towards the target if not in reach; returns true if a move was ordered
    static boolean tryMoveTowards(int idx, int target) {
        int dist = distanceBetweenUnits(idx, target);
        // Units at distance 1 or 0 never move.
        if (dist > 1) {
            boolean move = true;
            int t = (unitType[idx] >> 1);
            // Classes 3 and 7 hold position up to distance 8 and advance only beyond it.
            if ((t == 7) || (t == 3)) {
                // ranged units only move when further than 8 away
                move = dist > 8;
            }
            if (move) {
                orderUnitTo(idx, target);
                return true;
            }
        }
        return false;
    }

    static void updateUnit(int idx) {
        byte target = targetUnit[idx];
        if (target < 0) {
            return;
        }
        if (!isActive(target)) {
            // retarget the unit elsewhere
            retargetUnit(idx);
            return;
        }
        int f = (unitType[idx] & 1);
        int t = (unitType[idx] >> 1);
        if (tryMoveTowards(idx, target) == false) {
            // Classes 3 and 7 fire a projectile instead of dealing direct damage.
            if ((t == 7) || (t == 3)) {
                // ranged attack
                spawnProjectile(idx, target, 0);
                hitPoints[idx] = 10;
            } else {
                // melee damage from attack, defense and strength
                int st = (unitType[target] >> 1);
                // Melee damage is (base + attack multiplier × attack − defence multiplier × target
                // defence + own weight × bonus / 100) / 6, in integer math. For example 10 + 2×5 −
                // 1×3 + 50×20/100 = 27, and 27 / 6 = 4. Every row uses the attacker's class except
                // the defence row, which uses the target's class.
                int dmg = (tables[161 + t] + tables[171 + t] * getAttackValue(idx) - tables[181 + st] * getDefenseValue(target) + cellWeights[idx] * tables[191 + t] / 100) / 6;
                // A zero or negative result still deals 1, so every melee hit takes something off.
                if (dmg <= 0) {
                    dmg = 1;
                }
                // A kill retargets at once. Otherwise hitPoints is reset to 10.
                if (damageUnit(target, dmg, idx)) {
                    retargetUnit(idx);
                } else {
                    hitPoints[idx] = 10;
                }
                // Class 2 gains experience equal to the damage dealt.
                if (t == 2) {
                    addExperience(idx, dmg);
                }
            }
        }
    }

    static void actUnit(int idx) {
        // look for enemy, attack
        if (!seekEnemy(idx, true)) {
            cancelUnitTarget(idx);
        }
    }

}
