import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	static int lastKey = -1;

	static Graphics graphics;

	static Random random = new Random();

	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	static int gameState;

	static byte[] gameBytes;

	static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);

	static String[] messages = new String[142];

	static byte[] tileData;

	static Image buttonImage;

	static byte[] mapCells = new byte[3072];

	static final int[] unitCosts = { 1, 1, 1, 1, 4, 2, 4, 2, 2, 3 };

	static short[][] unitStats = new short[6][100];

	static short[] unitAttack;

	static byte[] unitX;

	static byte[] unitY;

	static byte[] targetY;

	static byte[] targetUnit;

	static byte[] unitLevel;

	static byte[] unitType;

	static byte[] cellFlags;

	static byte[] armyData;

	static byte[] attackY;

	static byte[] cellGroup;

	static byte[] buildingData;

	static byte[] tileMap = new byte[3072];

	static final int[] buildTimes = { 15, 17, 16, 15, 15 };

	static int effectType = -1;

	static int effectFrames;

	static int messageTimer;

	static long lastTick = 0;

	static int dialogStart = -1;

	static int tileWidth;

	static final int[] soundIds = { 134, 135, 136, 137 };

	static boolean busy = false;

	static final byte dirX[] = { 1, 0, -1, 0 };

	static final byte dirY[] = { 0, -1, 0, 1 };

	// Per path: [0] length, [1] current step, then one direction per step
	static byte[][] mapTiles = new byte[64][67];

	/**
	 * Search marks indexed [x][y]: 0 means unvisited, -1 a goal cell, and n > 0 a cell reached
	 * after n - 1 moves (the start is 1).
	 */
	static byte[][] mapOwners = new byte[64][48];

	static int mapLeft;

	static int mapTop;

	static int mapRight;

	static int cameraX;

	static int bestX;

	static int bestY;

	static int bestCost;

	static int bestDist;

	static byte[] queueX = new byte[1024];

	static byte[] queueY = new byte[1024];

	static int queueHead;

	static int cursorRow;

	static RecordStore recordStore2 = null;

	static String recordStoreName = "LordsOfTheChaoshigh";

	static int cursorIndex2 = 0;

	static final char escapeChars[] = { '\'', '~', '`', '^', '#', '%' };

	static int baseX;

	static byte[] saveBuffer = new byte[16];

	static int candidateCount;

	static int[] attackBonus = { 2, 4, 3, 5 };

	static final int[][] menuOptions = { { 48, 49, 50, 51 }, { 48, 50, 63, 64 },
			{ 48, 50, 63, 64 }, { 48, 50, 63, 64 }, { 54, 55, 60 }, {}, { 56,
					57, 58, 59 }, { 54 }, {}, {} };

	static int menuCursor = 0;

	static int inputMode = 0;

	static int cursorMode = 0;

	static int phase = 0;

	static int commandCount = 0;

	static int[] unitCounts = new int[16];

	static int[] playerScore = new int[2];

	static int[] damageC = new int[2];

	static int[] healthA = new int[2];

	static int[] enemyStrength = new int[2];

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

	static int selectedUnit = -1;

	static int cursorTileX = 0;

	static int cursorTileY = 0;

	static int[] armyCount = new int[2];

	static int[] armyStrength = new int[2];

	static int gameSpeed = 1;

	static int viewX;

	static int viewY;

	static int lastCell = -1;

	static byte[] moveType = new byte[32];

	static void handleKey(int k, boolean repeat) {
		boolean flg = false;
		// While the last key was the pound key (35), any key opens input mode 1 and nothing else
		// is handled.
		if (lastKey == 35) {
			if (!repeat) {
				inputMode = 1;
			}
			return;
		}
		switch (k) {
		case 1:
		case 6:
		case 2:
		case 5: {
			flg = moveCursor(k);
			break;
		}
		case 8:
			// Fire and mode switches ignore key repeats, while cursor movement accepts them.
			if (repeat) {
				return;
			}
			if (controlModeIndex == 2) {
				placeBuilding();
			} else if (controlModeIndex == 4) {
				selectUnitAt();
			} else if (controlModeIndex == 3) {
				spawnUnit();
			}
			break;
		case 65537:
			if (!repeat) {
				controlModeIndex = 1;
			}
			break;
		default: {
		}
		}
		if (flg) {
			centerViewOnCursor();
		}
	}

	/**
	 * The cost index is offset by 4, so kind 4 reads tileData[151] and tileData[156], each times
	 * 100. Nothing is deducted unless both resources suffice.
	 */
	static boolean payCost(int unitKind, boolean deduct, int playerIndex) {
		int g = (tileData[(151 + (unitKind - 4))] * 100);
		int s = (tileData[(156 + (unitKind - 4))] * 100);
		if ((g > armyCount[playerIndex]) || (s > armyStrength[playerIndex])) {
			return false;
		}
		if (deduct) {
			armyCount[playerIndex] -= g;
			armyStrength[playerIndex] -= s;
		}
		return true;
	}

	static boolean canPlace(int x, int y, int span, int unit) {
		// Using >= keeps the footprint off the last column and row: with span 2, x may be at most
		// 61.
		if ((x < 0) || (((x + span) >= 64))) {
			return false;
		}
		if ((y < 0) || (((y + span) >= 48))) {
			return false;
		}
		for (int rz = 0; rz < span; rz++) {
			for (int rx = 0; rx < span; rx++) {
				int xx = (rx + x);
				int yy = (rz + y);
				if ((((unitType[unit] & 1) == 0)
						&& (getCell(xx, yy) < 0))) {
					return false;
				}
				int c = cellCost(xx, yy);
				if ((c != 0) && (c != 6)) {
					return false;
				}
				byte ids = tileAt(xx, yy);
				// A cell held by the same unit is allowed, so a unit can be placed over its own
				// footprint.
				if ((ids != -1) && (ids != unit)) {
					return false;
				}
			}
		}
		return true;
	}

	static void placeBuilding() {
		if (!canPlace(cursorTileX, cursorTileY, unitCosts[gameSpeed], selectedUnit)) {
			dialogStart = 77;
			drawDialog();
			return;
		}
		if (!payCost(gameSpeed, false, 0)) {
			dialogStart = 81;
			drawDialog();
			return;
		}

		startUnitMove(selectedUnit, cursorTileX, cursorTileY, 4,
				unitCosts[gameSpeed]);
		targetUnit[selectedUnit] = (byte) gameSpeed;
		controlModeIndex = 1;
	}

	static void selectUnitAt() {
		byte id = tileAt(cursorTileX, cursorTileY);
		if (id < 0) {
			return;
		}
		byte t = unitType[id];
		// Bit 0 of unitType is the side, and the remaining bits are the kind.
		int PL = t & 1;
		int ut = t >> 1;
		boolean flg = (((ut >= 4) && (ut < 9)) && PL == 0);
		if (!flg) {
			dialogStart = 85;
			drawDialog();
			return;
		}
		queueAttack(lastCell, unitX[id], unitY[id], id);
	}

	static void spawnUnit() {
		targetUnit[lastCell] = -1;

		startUnitMove(lastCell, cursorTileX, cursorTileY, 2, 1);
		showIdleHint();
		controlModeIndex = 1;

		buildingData[lastCell] = 1;
		armyData[lastCell] = (byte) cursorTileX;
		attackY[lastCell] = (byte) cursorTileY;
	}

	static void drawPlacementPreview() {
		int ut = (unitCosts[gameSpeed] * 8);
		boolean flg = canPlace(cursorTileX, cursorTileY, unitCosts[gameSpeed], selectedUnit);
		drawImage(getImage(flg ? 2 : 3), (cursorTileX * 8)
				- viewX, (cursorTileY * 8) - viewY, 0, 0, ut, ut);
	}

	static void drawWorldScreen() {
		drawMap();
		drawVisibleUnits();
		drawProjectiles();
		if (!busy) {
			drawFog();
		}
		drawStateIcon();

		if (((controlModeIndex == 1) && (selectedUnit < 0))
				|| (controlModeIndex == 0)) {
			drawAlignedText(messages[10], 128, 100, 1);
		}
		drawImage(getImage(1), 9, 103, 18, 0, 9, 9);
		drawNumber(18, 103, armyCount[0], 6);
		drawImage(getImage(1), 42, 103, 27, 0, 9, 9);
		drawNumber(51, 103, armyStrength[0], 6);
		if ((controlModeIndex == 1) && (selectedUnit >= 0)) {
			drawSelectedInfo();
		}
		if ((controlModeIndex == 1) || (controlModeIndex == 5)
				|| (controlModeIndex == 4)) {
			byte id = tileAt(cursorTileX, cursorTileY);
			if (id >= 0 && getCell(cursorTileX, cursorTileY) > 0) {
				drawUnitOutline(id);
			}
		}
		if ((controlModeIndex == 2)) {
			drawPlacementPreview();
			drawAlignedText(messages[12], 128, 100, 1);
		} else {
			drawCursor();
		}

		if (((controlModeIndex == 3) || (controlModeIndex == 4) || (controlModeIndex == 6))) {
			drawAlignedText(messages[12], 128, 100, 1);
		}
		tickMessage();
	}

	static void paintFrame() {
		graphics.setColor(0);
		graphics
				.fillRect(0, 0, 128, 112);

		switch (inputMode) {
		case 0:
			drawWorldScreen();
			return;
		case 1:
			drawUnitPanel();
			return;
		case 2:
			drawSoundPanel();
			return;
		case 3:
			drawCompletePanel();
			return;
		default:
			return;
		}
	}

	/**
	 * Right-aligned with leading zeros, using 5 px glyphs on a 4 px advance. Extra high digits are
	 * dropped: 1234567 with 6 digits shows 234567.
	 */
	static void drawNumber(int x, int y, int n, int digits) {
		x += digits * 4;
		for (int i = 0; i < digits; i++) {
			x -= 4;
			drawImage(buttonImage, x, y, 5 * (n % 10), 27,
					5, 9);
			n /= 10;
		}
	}

	/**
	 * Experience goes into a pool per side, not per unit. The level rises by at most one per call,
	 * capped by actionCounts[2]. Only side 0 triggers the level-up effect.
	 */
	static void addExperience(int unit, int kills) {
		int e;
		int pl = unitType[unit] & 1;
		damageC[pl] += kills;
		e = tileData[(413 + unitLevel[unit])] * 100;

		if ((damageC[pl] > e) && (unitLevel[unit] < actionCounts[2])) {
			unitLevel[unit]++;
			if (pl == 0) {
				effectType = 123;
				effectFrames = 2;
				messageTimer = 20;
			}
		}

		// The pool is clamped to the threshold of the level now reached, so surplus is not carried
		// into a further level.
		e = tileData[(413 + unitLevel[unit])] * 100;
		if (damageC[pl] > e) {
			damageC[pl] = e;
		}
	}

	static boolean canInteract() {
		if ((controlModeIndex == 5)) {
			return true;
		}
		if (selectedUnit < 0) {
			return false;
		}

		// Even values are side 0, so these cases are side-0 kinds 0..3. Value 14 is kind 7, which
		// counts only once its level is above 0.
		switch (unitType[selectedUnit]) {
		case 0:
		case 2:
		case 4:
		case 6:
			return true;
		case 14:
			return unitLevel[selectedUnit] > 0;
		}
		return false;
	}

	static boolean isIdleSelected() {
		if (controlModeIndex == 1) {
			if (selectedUnit < 0) {
				return false;
			}
			return unitType[selectedUnit] == 0;
		} else if ((controlModeIndex == 5)) {
			return true;
		}
		return false;
	}

	static void drawStateIcon() {
				int ii = -1;
		switch (controlModeIndex) {
		case 0: {
			ii = 0;
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4: {
			ii = 1;
			break;
		}
		case 5: {
			ii = 6;
			break;
		}
		case 6: {
			ii = 7;
			break;
		}
		default: {
		}
		}
		if (ii >= 0) {
			drawImage(getImage(1), 0, 104,
					ii * 9, 0,
					9, 9);
		}
	}

	static void drawCursor() {
		if (controlModeIndex == 0) {
			return;
		}
		int ii = 1;
		int px = (cursorTileX * 8) - viewX;
		int py = (cursorTileY * 8) - viewY;
		if (controlModeIndex == 3) {
			ii = 5;
		} else if (controlModeIndex == 4) {
			ii = 5;
		}
		if (ii == 1) {
			byte id = tileAt(cursorTileX, cursorTileY);
			if (id >= 0 && getCell(cursorTileX, cursorTileY) > 0) {
				byte z = unitType[id];
				if (z < 18) {
					int kk = z & 1;
					if (kk == 1) {
						if (canInteract()) {
							ii = 5;
						}
					} else {
						if (isIdleSelected()) {
							if ((z >= 6)
									&& ((controlModeIndex != 5) || (z >= 8))) {
								ii = 8;
							}
						}
					}
				}
			}
		}
		if (ii == 1) {
			px += 2;
			py += 4;
		}
		if (ii >= 0) {
			drawImage(getImage(1), px,
					py, ii * 9, 0,
					9, 9);
		}
	}

	static void clearProjectiles() {
		for (int i = 0; i < 32; i++) {
			projType[i] = -1;
		}
	}

	static void spawnProjectile(int source, int target, int owner) {
		int n = indexOfFree(projType);
		if (n < 0) {
			return;
		}

		paletteData[n] = 8;
		projX[n] = (short) ((unitX[source] * 8) + 4);
		projY[n] = (short) ((unitY[source] * 8) + 4);

		// Velocity is one eighth of the centre-to-centre distance, matching the 8-frame countdown.
		// A 20 px gap gives 2 px per frame, so 16 px are covered. The hit uses the tile the
		// projectile ends on.
		projDX[n] = (short) ((((unitX[target] * 8 + 4) - projX[n])) / 8);
		projDY[n] = (short) ((((unitY[target] * 8 + 4) - projY[n])) / 8);

		// projType holds the attack value and also marks the slot as used. A negative value would
		// leave the slot looking free.
		projType[n] = (byte) getAttackValue(source);
		projTeam[n] = (byte) owner;
		commandQueue[n] = (byte) source;
	}

	static void updateProjectiles() {
		for (int i = 0; i < 32; i++) {
			if (projType[i] < 0) {
				continue;
			}

			projX[i] += projDX[i];
			projY[i] += projDY[i];

			if (0 == --paletteData[i]) {
				hitProjectile(i);
			}
		}
	}

	static void hitProjectile(int p) {
		int t;
		int id;
		short x = projX[p];
		short y = projY[p];
		x = (short) (x / 8);
		y = (short) (y / 8);
		if (!isOutOfBounds(x, y)) {
			id = tileAt(x, y);
			if (id >= 0) {
				t = unitType[id];
				if ((t >= 0) && (t < 18)) {
					applyDamage(projType[p], id, p);
				}
			}
		}
		projType[p] = -1;
	}

	static void applyDamage(int damage, int unit, int p) {
		int t;
		int dmg;
		t = (unitType[unit] >> 1);
		// Damage is (damage * 20 + 70 - defence * tileData[181 + kind]) / 6, never below 1. With
		// damage 3 and a defence product of 40: (60 + 70 - 40) / 6 = 15.
		dmg = damage * (10 * 2) + 50 + 20;
		dmg -= getDefenseValue(unit) * tileData[(181 + t)];

		dmg /= (5 + 1);
		if (dmg <= 0) {
			dmg = 1;
		}
		damageUnit(unit, dmg, commandQueue[p]);
	}

	static void drawProjectiles() {
		Graphics g = graphics;
		int y, x, i, t, z;
		for (i = 0; i < 32; i++) {
			if (projType[i] < 0) {
				continue;
			}
			x = projX[i] - viewX;
			y = projY[i] - viewY;
			t = 2;
			z = paletteData[i] / t;
			if (z > t) {
				z = (t * 2) - z;
			}
			g.setColor((projTeam[i] == 0) ? 64 * 256 * 256 + 64 * 256 + 64
					: 255 * 256 * 256 + 128 * 256);
			g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
		}
	}

	static void clearPaths() {
		for (int i = 0; i < 64; i++) {
			releasePath(i);
		}
	}

	static int findFreePath() {
		for (int i = 0; i < 64; i++) {
			if (mapTiles[i][0] < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A negative length marks the slot as free for findFreePath.
	 */
	static void releasePath(int path) {
		mapTiles[path][0] = -1;
	}

	static void resetPath(int path) {
		mapTiles[path][0] = 0;
		mapTiles[path][1] = 0;
	}

	/**
	 * Returns true once the last step is taken. It then leaves the path empty (0, 0), not
	 * released, so findFreePath will not hand it out.
	 */
	static boolean stepPath(int p) {
		mapTiles[p][1]++;
		if (mapTiles[p][1] >= mapTiles[p][0]) {
			mapTiles[p][0] = 0;
			mapTiles[p][1] = 0;
			return true;
		}
		return false;
	}

	static void resetSearch() {
		cameraX = -1;
		mapRight = mapTop = mapLeft = bestX = bestY = -1;
		bestCost = bestDist = 10000;
	}

	/**
	 * Bounding box of the search; cameraX holds the largest y here.
	 */
	static void expandBounds(int x, int y) {
		if (mapLeft == -1) {
			mapLeft = mapRight = x;
			mapTop = cameraX = y;
		} else {
			if (x < mapLeft) {
				mapLeft = x;
			} else if (x > mapRight) {
				mapRight = x;
			}
			if (y < mapTop) {
				mapTop = y;
			} else if (y > cameraX) {
				cameraX = y;
			}
		}
	}

	/**
	 * Tries a single step if the goal is adjacent, then a greedy walk, then a BFS. Failing those,
	 * it paths to the closest cell either search recorded. The size x size goal footprint is
	 * marked -1 so that entering any of its cells counts as arrival.
	 */
	static boolean findPath(int path, int startX, int startY, int goalX,
			int goalY, int size) {
		int x, y;
		byte d;
		resetPath(path);
		if ((d = directionBetween(startX, startY, goalX, goalY)) != -1) {
			mapTiles[path][0] = 1;
			mapTiles[path][2] = d;
			return true;
		}

		for (y = 0; y < 48; y++) {
			for (x = 0; x < 64; x++) {
				mapOwners[x][y] = (byte) 0;
			}
		}

		resetSearch();
		mapOwners[startX][startY] = 1;
		expandBounds(startX, startY);
		for (y = 0; y < size; y++) {
			for (x = 0; x < size; x++) {
				expandBounds(goalX + x, goalY + y);
				mapOwners[goalX + x][goalY + y] = (byte) -1;
			}
		}
		if (greedyPath(path, startX, startY, goalX, goalY, size)) {
			return true;
		}
		if (bfsSearch(path, startX, startY, goalX, goalY, size)) {
			return true;
		}
		// Fall back to the closest reachable cell found by the searches
		if (bestCost < 1000 && bestX != -1 && bestY != -1) {
			// resetSearch sets bestCost to 10000, so a value below 1000 means a cell was recorded.
			// The mark minus 1 is the number of moves to that cell.
			byte steps = (byte) (mapOwners[bestX][bestY] - 1);
			if (steps > 0) {
				mapTiles[path][0] = steps;
				buildPath(path, bestX, bestY, steps);
				return true;
			}
		}
		return false;
	}

	/**
	 * Signed distance from a to the span [b, b + m - 1] along one axis; it is 0 inside the span.
	 * With b = 3 and m = 2: a = 4 gives 0 and a = 6 gives -2.
	 */
	static int signedDelta(int a, int b, int m) {
		b = (b - a);
		if (b < 0) {
			b += (m - 1);
			if (b > 0) {
				b = 0;
			}
		}
		return b;
	}

	/**
	 * Unsigned version of signedDelta. With b = 3 and n = 2: a = 6 gives 3 - 2 + 1 = 2, and a = 4
	 * gives 0.
	 */
	static int reverseDelta(int a, int b, int n) {
		b = (b - a);
		if (b < 0) {
			b = -(b);
			b = (b - n);
			b = b + (0 + 1);
			if (b < 0) {
				b = 0;
			}
		}
		return b;
	}

	/**
	 * A lower remaining cost wins. On an equal cost, the cell nearer to (gx, gy) wins, and an
	 * equal distance replaces the earlier one. Callers pass the start point as (gx, gy).
	 */
	static boolean updateBest(int p, int x, int y, int gx, int gy) {
		if (p > bestCost) {
			return false;
		}
		int dist = x - gx;
		if (dist < 0) {
			dist = -(dist);
		}
		int b = y - gy;
		if (b < 0) {
			b = -(b);
		}
		dist += b;
		if ((p == bestCost) && (dist > bestDist)) {
			return false;
		}
		bestCost = p;
		bestX = x;
		bestY = y;
		bestDist = dist;
		return true;
	}

	/**
	 * Marks one cell per move and stops on a goal cell, when blocked, or once 39 cells are marked.
	 * It retries no alternative when blocked.
	 */
	static boolean greedyPath(int path, int startX, int startY, int pathX,
			int pathY, int size) {
		int x, y, tx, ty, step, dx, dy, rx, ry;
		boolean moved;
		x = startX;
		y = startY;
		tx = pathX;
		ty = pathY;
		step = 1;
		while (true) {
			if (mapOwners[x][y] == -1) {
				break;
			}

			mapOwners[x][y] = (byte) step++;
			if (step == 40) {
				break;
			}

			dx = signedDelta(x, tx, size);
			dy = signedDelta(y, ty, size);
			rx = reverseDelta(x, tx, size);
			ry = reverseDelta(y, ty, size);
			updateBest(rx + ry, x, y, startX, startY);
			moved = (false);
			int s, d;
			for (s = 0; s < 2; s++) {
				// Tries the axis with the larger remaining distance first. When ry > rx, s = 0
				// takes the vertical branch; otherwise s = 1 does.
				if ((s ^ ((ry > rx) ? 0 : 1)) == 0) {
					if (ry != 0) {
						d = (dy < 0) ? -1 : 1;
						if ((isFreeTile(x, y + d))
								|| (mapOwners[x][y + d] == -1)) {
							y += d;
							moved = true;
							break;
						}
					}
				}
				if ((s ^ ((ry > rx) ? 0 : 1)) == 1) {
					if (rx != 0) {
						d = (dx < 0) ? -1 : 1;
						if ((isFreeTile(x + d, y))
								|| (mapOwners[x + d][y] == -1)) {
							x += d;
							moved = true;
							break;
						}
					}
				}
			}

			if (!moved) {
				break;
			}
		}
		// step is now the number of moves. Reaching the goal after n moves leaves marks 1..n and
		// step n + 1.
		step--;
		if (mapOwners[x][y] != -1) {
			return false;
		}
		if (step >= 0) {
			mapTiles[path][0] = (byte) step;
			buildPath(path, x, y, step);
		}
		return true;
	}

	/**
	 * Walks back from the goal cell (x, y) to the start, each time to the neighbour with the
	 * smallest positive mark. It relies on every cell along the way having such a neighbour.
	 * Directions are written from the end of the path towards slot 2. For example, with step = 3
	 * and marks 1, 2, 3 beside the goal, slots 4, 3 and 2 are filled and k ends at 0.
	 */
	static void buildPath(int path, int x, int y, int step) {
		int u, v, w, dir, nx, ny, k, j;
		k = j = step;
		while (step > 0) {
			dir = -1;
			u = step + 1;
			for (v = 0; v < 4; v++) {
				nx = x + dirX[v];
				ny = y + dirY[v];
				if (isOutOfBounds(nx, ny)) {
					continue;
				}

				w = mapOwners[nx][ny];
				if ((w < u) && (w > 0)) {
					u = w;
					dir = v;
				}
			}

			nx = x + dirX[dir];
			ny = y + dirY[dir];
			// The search moves towards the start, so the direction is flipped for travel: 0<->2
			// (right/left) and 1<->3 (up/down), matching dirX/dirY.
			dir ^= 2;
			k--;
			step = u - 1;
			// Only slots 2..66 exist, so at most 65 directions are stored and earlier ones are
			// dropped.
			if (k < 65) {
				mapTiles[path][k + 2] = (byte) dir;
			}
			x = nx;
			y = ny;
		}
		mapTiles[path][0] = (byte) ((j < 65) ? j : 65);
		// If the walk took a shortcut through a lower mark, k stays above 0. Starting the current
		// step at k skips the unwritten leading slots.
		mapTiles[path][1] = (byte) k;
	}

	static void enqueue(int x, int y) {
		queueX[cursorRow] = (byte) x;
		queueY[cursorRow] = (byte) y;
		cursorRow++;
		if (cursorRow >= 1024) {
			cursorRow = 0;
		}
	}

	/**
	 * Breadth-first from the start with a ring queue of 1024 entries. Cells are re-marked only if
	 * unvisited, a goal cell, or holding a larger mark than the new one.
	 */
	static boolean bfsSearch(int path, int startX, int startY, int goalX,
			int goalY, int size) {
		int n, k, lx, ly, nx, ny, step, distA, distB;
		queueHead = cursorRow = 0;
		enqueue(startX, startY);

		while (true) {
			lx = queueX[queueHead];
			ly = queueY[queueHead];

			queueHead++;
			if (queueHead >= 1024) {
				break;
			}

			step = (mapOwners[lx][ly] + 1);
			for (k = 0; k < 4; k++) {
				nx = lx + dirX[k];
				ny = ly + dirY[k];

				if (!isFreeTile(nx, ny)) {
					continue;
				}

				n = mapOwners[nx][ny];
				if ((n > 0) && (n <= step)) {
					continue;
				}

				mapOwners[nx][ny] = (byte) step;
				if (n == -1) {
					n = step - 1;
					if (n > 0) {
						mapTiles[path][0] = (byte) n;
						buildPath(path, nx, ny, n);
						return true;
					}
				}

				distA = reverseDelta(nx, goalX, size);
				distB = reverseDelta(ny, goalY, size);
				updateBest(distA + distB, nx, ny, startX, startY);
				// Only cells with a mark below 20 are expanded, which bounds the search depth.
				if (step < 20) {
					enqueue(nx, ny);
				}
			}

			if (queueHead == cursorRow) {
				return false;
			}

		}
		return false;
	}

	static byte directionBetween(int startX, int startY, int neighborX,
			int neighborY) {
		if (startX == neighborX) {
			if (startY == neighborY - 1) {
				return 3;
			} else if (startY == neighborY + 1) {
				return 1;
			}
		} else if (startY == neighborY) {
			if (startX == neighborX - 1) {
				return 0;
			} else if (startX == neighborX + 1) {
				return 2;
			}
		}
		return -1;
	}

	static void openRecords() {
		try {
			recordStore2 = RecordStore
					.openRecordStore(recordStoreName, true);
		} catch (RecordStoreException ex) {
		}
	}

	public static int getFirstRecordId() {
		try {
			final RecordEnumeration enumerate = recordStore2
					.enumerateRecords(null, null,
							false);
			enumerate.reset();
			int r = -1;
			if (enumerate.hasNextElement()) {
				r = enumerate.nextRecordId();
			}
			enumerate.destroy();
			return r;
		} catch (Exception ex21) {
			return 0;
		}
	}

	public static void loadGame() {
		if (recordStore2 == null) {
			openRecords();
		}
		final int recordId = getFirstRecordId();
		if (recordId < 0) {
			return;
		}
		try {
			readCounter(recordStore2.getRecord(recordId));
		} catch (Exception rse) {
		}
	}
}
