import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas for the game, responsible for drawing and processing user
 * input.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
	static boolean canvasFlag = false;
	static byte currentMode = 0;
	static boolean gameFlag = false;
	static int tickCount = 0;
	static Random random = new Random();
	static int auxCounter;
	static String statusText;
	static int menuIndex;
	static int stateTimer = 0;
	static String saveStoreName = "LordsOfTheChaossave";
	static String[] texts = new String[142];
	static byte[] resourceData;
	static Image mainImage;
	static Image overlayImage;
	static final int[] unitSize = new int[] { 1, 1, 1, 1, 4, 2, 4, 2, 2, 3 };
	static short[] unitPixelX;
	static short[] unitPixelY;
	static short[] unitTimer;
	static short[] strength;
	static byte[] unitState;
	static byte[] unitX;
	static byte[] unitY;
	static byte[] destX;
	static byte[] destY;
	static byte[] unitTarget;
	static byte[] destSize;
	static byte[] unitCharge;
	static byte[] unitKind;
	static byte[] unitDir;
	static byte[] unitPath;
	static byte[] homeX;
	static byte[] homeY;
	static byte[] unitPlaced;
	static byte[] unitMarked;
	static byte[] unitAggressive;
	static byte[] unitMap = new byte[3072];
	static int moveDepth = 0;
	static int recoverDepth = 0;
	static final int[] jobStateCodes = new int[] { 15, 17, 16, 15, 15 };
	static final int[] buildStateCodes = new int[] { 11, 13, 18, 14 };
	static int messageId = -1;
	static int messageType;
	static int messageTime;
	static byte[] tileMap;
	static int mapWidth;
	static int levelParam;
	static String pendingText = null;
	static final int[] menuTextIds = new int[] { 132, 131, 133 };
	static final int[] optionTextIds = new int[] { 134, 135, 136, 137 };
	static boolean menuFlag = false;
	static final boolean[] tileWalkable = new boolean[] { false, true, true, false, false, false, true, false };
	static final byte[] dirX = new byte[] { 1, 0, -1, 0 };
	static final byte[] dirY = new byte[] { 0, -1, 0, 1 };
	static byte[][] paths = new byte[64][67];
	static byte[][] auxGrid = new byte[64][48];
	static int gameState;
	static int subState;
	static int menuPos;
	static int scrollPos;
	static RecordStore recordStore = null;
	static byte[] saveData = new byte[16];
	static byte[] saveHeader = new byte[16];
	static int[] unitCosts = new int[] { 2, 4, 3, 5 };
	static int[] counters = new int[12];
	static final int[][] typeActions = new int[][] { { 48, 49, 50, 51 }, { 48, 50, 63, 64 }, { 48, 50, 63, 64 },
			{ 48, 50, 63, 64 }, { 54, 55, 60 }, {}, { 56, 57, 58, 59 }, { 54 }, {}, {} };
	static int cursorCol = 0;
	static int cursorRow = 0;
	static int menuOffset = 0;
	static int menuSelection = 0;
	static int menuCount = 0;
	static int[] statValues = new int[16];
	static int[] sideResource = new int[2];
	static int[] sideIndex = new int[2];
	static int[] sideIncome = new int[2];
	static int[] sideUnits = new int[2];
	static int[] sideScore = new int[2];
	static int[] typeCounts = new int[10];
	static byte[] scratch = new byte[32];
	static int animFrame = 0;
	static int animTimer = 0;
	static int selectedUnit = -1;
	static int cursorTileX = 0;
	static int cursorTileY = 0;
	static int gameSpeed = 1;
	static int viewX;
	static int viewY;
	static int[] tempValues = new int[5];
	static boolean underAttack;

	/**
	 * Starts attacking the current target if it is still active and within the
	 * given range.
	 */
	static boolean tryMoveUnit(int unit, int range) {
		byte target = unitTarget[unit];
		if (target < 0) {
			return false;
		}

		if (!isActive(target)) {
			return false;
		}

		if (unitDistance(unit, target) > range) {
			return false;
		}

		beginAttack(unit, false);
		return true;
	}

	/**
	 * Reacts to a unit being attacked by another unit.
	 *
	 * @param unit
	 *            the attacked unit
	 * @param attacker
	 *            the attacking unit
	 */
	static void onUnitAttacked(int unit, int attacker) {
		byte kind = unitKind[unit];
		if ((unitKind[attacker] & 1) == 1) {
			underAttack = true;
		}

		int side = kind & 1;
		int type = kind >> 1;
		byte state = unitState[unit];
		int baseState = state & -65;
		boolean raiseAlarm = true;

		// A unit already fighting this attacker ignores repeated hits: no message and no alert.
		if (baseState == 2 && unitTarget[unit] == attacker) {
			return;
		} else {
			if (raiseAlarm) {
				// Messages are shown only for side 0 units; allies are alerted for either side.
				if (side == 0) {
					if (type == 4) {
						showMessage(125);
					} else if (type > 4) {
						showMessage(127);
					} else {
						showMessage(129);
					}
				}

				alertAllies(unit, attacker);
			}

			// A moving unit always turns on the attacker; an idle unit of type 4 or higher never
			// does, and an idle attacker keeps its current target.
			if ((state & 64) != 0) {
				setUnitTarget(unit, attacker);
				return;
			} else {
				if (type >= 4) {
					return;
				}

				if (state == 2) {
					return;
				}

				setUnitTarget(unit, attacker);
				return;
			}
		}
	}

	/**
	 * Targeter-niig shinechleh.
	 *
	 */
	static void setUnitTarget(int unit, int target) {
		unitTarget[unit] = (byte) target;
		beginAttack(unit, false);
	}

	/**
	 * Targeter soon dahin oruulah.
	 *
	 */
	static void retargetUnit(int unit) {
		int enemy = findNearbyEnemy(unit);
		if (enemy >= 0) {
			approachTarget(unit, enemy, 2);
			return;
		}

		if (canAct(unit)) {
			actUnit(unit);
			return;
		}

		int other = findAnyEnemy(unit);
		if (other >= 0) {
			approachTarget(unit, other, 2);
			return;
		}

		returnHome(unit);
	}

	/**
	 * Lets a unit act on another unit: work at a friendly building, approach a
	 * special target or engage an enemy.
	 */
	static boolean tryInteract(int unit, int tileX, int tileY, int other) {
		int type = unitKind[unit] >> 1;
		int side = unitKind[unit] & 1;
		if (type >= 9) {
			return false;
		} else {
			byte otherX = unitX[other];
			byte otherY = unitY[other];
			int otherType = unitKind[other] >> 1;
			int otherSide = unitKind[other] & 1;
			if (otherType == 9) {
				// Only workers head for a type 9 unit; they stop in the 8-state beside it.
				if (type == 0) {
					messageId = 107;
					messageType = 2;
					messageTime = 20;
					startPathMove(unit, otherX, otherY, 8, 3);
					return true;
				}

				return false;
			} else {
				if (side == otherSide) {
					// Friendly units only interact when a worker (type 0) is sent to a building of
					// type 3 or higher.
					if (type != 0 || otherType < 3) {
						return false;
					}

					workAtBuilding(unit, otherX, otherY, other);
				} else {
					// Against enemies, types 0 to 3 always engage, type 7 only while it has charge
					// left, every other type never.
					if (type >= 4 && (type != 7 || unitCharge[unit] <= 0)) {
						return false;
					}

					engageUnit(unit, other);
				}

				return true;
			}
		}
	}

	/**
	 * Heseg target ruu yawuulah.
	 *
	 */
	static boolean orderMoveTo(int unit, int x, int y) {
		if (isFreeTile(x, y) || getCell(x, y) <= 0) {
			return startPathMove(unit, x, y, 0, 1);
		} else {
			// An occupied tile is only accepted when its low five bits are 7 and the unit is a
			// worker; that tile becomes the worker's home.
			if ((tileMap[y * mapWidth + x] & 31) != 7 || unitKind[unit] >> 1 != 0) {
				return false;
			} else {
				messageId = 105;
				messageType = 2;
				messageTime = 20;
				homeX[unit] = (byte) x;
				homeY[unit] = (byte) y;
				return startPathMove(unit, x, y, 6, 1);
			}
		}
	}

	/**
	 * Heseg tughaar ruu yawuulah.
	 *
	 */
	static boolean startPathMove(int unit, int x, int y, int state, int size) {
		// Caps nesting at two: beginMove can step the unit, a blocked step calls recoverUnitMove,
		// and that can call startPathMove again; a third level is refused.
		if (moveDepth >= 2) {
			return false;
		} else {
			++moveDepth;
			if (unitKind[unit] >> 1 >= 4) {
				--moveDepth;
				return false;
			} else if (!findPath(unitPath[unit], unitX[unit], unitY[unit], x, y, size)) {
				--moveDepth;
				return false;
			} else {
				beginMove(unit, x, y, state, size);
				--moveDepth;
				return true;
			}
		}
	}

	/**
	 * Heseg buriig targetluu.
	 *
	 */
	static boolean approachTarget(int unit, int target, int state) {
		int type = unitKind[target] >> 1;
		int size = unitSize[type];
		byte targetX = unitX[target];
		byte targetY = unitY[target];
		unitTarget[unit] = (byte) target;
		if (startPathMove(unit, targetX, targetY, state, size) != true) {

			return false;
		} else {

			return true;
		}
	}

	/**
	 * Targetuudaa haruulj eshguur erungii baix chigleliig todorhojlno.
	 *
	 */
	static void updateFacing(int unit, int target) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		byte targetX = unitX[target];
		byte targetY = unitY[target];
		// Extent lets a target several tiles wide be faced from any tile beside it. Horizontal
		// offsets win over vertical ones; dir indexes dirX/dirY (0 east, 1 north, 2 west, 3
		// south).
		int extent = unitSize[unitKind[target] >> 1] - 1;
		int dir = -1;
		if (x > targetX + extent) {
			dir = 2;
		} else if (x < targetX) {
			dir = 0;
		} else if (y > targetY + extent) {
			dir = 1;
		} else if (y < targetY) {
			dir = 3;
		}

		if (dir != -1) {
			unitDir[unit] = (byte) dir;
		}

	}

	/**
	 * Heseg hodloh chigleliig zaax.
	 *
	 */
	static void beginMove(int unit, int x, int y, int state, int size) {
		// A unit already moving with part of a tile still to go keeps its timer and finishes that
		// step before following the new path; only an idle or tile-aligned unit steps at once.
		int alreadyMoving = (unitState[unit] & 64) == 0 ? 0
				: (unitTimer[unit] != 0 ? 1 : 0);
		setUnitState(unit, 64 | state);
		int tmp = x;
		destX[unit] = (byte) tmp;
		destY[unit] = (byte) y;
		destSize[unit] = (byte) size;
		byte pathNo = unitPath[unit];
		// Element 1 is the path's read cursor and the directions start at element 2, so this
		// restarts the new path from its first direction.
		paths[pathNo][1] = 0;
		if (alreadyMoving == 0) {
			unitTimer[unit] = 8;
			stepUnit(unit);
		}

	}

	static void resetPixelPosition(int unit) {
		int state = unitState[unit] & -65;
		setUnitState(unit, state);
		// Pixel positions are tile centers on an 8-pixel grid, e.g. tile 3 gives 28.
		unitPixelX[unit] = (short) (unitX[unit] * 8 + 4);
		unitPixelY[unit] = (short) (unitY[unit] * 8 + 4);
	}

	/**
	 * Heseg hodloluudaa duussan bol duusahad ogoh funkts.
	 *
	 */
	static void finishMove(int unit) {
		byte kind = unitKind[unit];
		resetPixelPosition(unit);

		if (unitState[unit] == 2) {
			beginAttack(unit, false);
			return;
		}

		switch (kind >> 1) {
		case 0:
			onWorkerArrived(unit);
			return;
		case 2:
			if (unitState[unit] == 20) {
				clearOccupancy(unit);
				setUnitState(unit, 20);
				return;
			}

			return;
		default:
			return;
		}
	}

	/**
	 * Bas yawahad ni zogsooj ognoo, chiglelig ni ustgana.
	 *
	 */
	static void stopUnit(int unit) {
		if ((unitState[unit] & 64) != 0) {
			// A unit stopped mid-step snaps back to the center of its tile.
			short pixelX = (short) (unitX[unit] * 8 + 4);
			short pixelY = (short) (unitY[unit] * 8 + 4);
			unitPixelX[unit] = pixelX;
			unitPixelY[unit] = pixelY;
		}

		// Workers keep their home tile; every other type forgets it.
		if (unitKind[unit] >> 1 != 0) {
			homeX[unit] = -1;
			homeY[unit] = -1;
		}

		setUnitState(unit, 0);
	}

	/**
	 * Takes the unit off the map and clears its marks and selection.
	 */
	static void clearOccupancy(int unit) {
		// unitPlaced makes this idempotent: a unit already off the map is not removed twice.
		if (unitPlaced[unit] == 0) {
			return;
		}

		unitPlaced[unit] = 0;
		removeUnit(unitX[unit], unitY[unit], unit);
		unitMarked[unit] = 0;
		if (unit == selectedUnit) {
			selectedUnit = -1;
		}

		clearPendingUnit(unit);
	}

	/**
	 * Puts the unit back on the map at the nearest free tile.
	 */
	static void markOccupied(int unit) {
		if (unitPlaced[unit] != 0) {
			return;
		}

		// Set before the search, so a repeat call does nothing even when the unit ended up
		// despawned.
		unitPlaced[unit] = 1;
		if (findReachableTile(unit) != true) {
			return;
		}

		placeUnit(unitX[unit], unitY[unit], unit);
	}

	/**
	 * Nutag buruu ochih bolomjtoj esehiig hergjuulne.
	 *
	 */
	static boolean tryReserveTile(int unit, int x, int y) {
		if (isFreeTile(x, y) != true) {
			return false;
		}

		setUnitPosition(unit, x, y);
		return true;
	}

	/**
	 * Searches rings of growing size around the unit for a free tile; the unit
	 * is removed if none is found.
	 */
	static boolean findReachableTile(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		if (tryReserveTile(unit, x, y)) {
			return true;
		}

		// Each side of ring r covers 2r tiles, so the four sides test all 8r tiles of the ring,
		// e.g. 8 tiles at radius 1. Rings run out at radius 9, after which the unit is removed.
		for (int radius = 1; radius < 10; ++radius) {
			for (int offset = 0; offset < radius * 2; ++offset) {
				if (tryReserveTile(unit, x - radius + offset, y - radius)) {
					return true;
				}

				if (tryReserveTile(unit, x + radius, y - radius + offset)) {
					return true;
				}

				if (tryReserveTile(unit, x - radius, y + radius - offset)) {
					return true;
				}

				if (tryReserveTile(unit, x + radius - offset, y + radius)) {
					return true;
				}
			}
		}

		despawnUnit(unit);
		return false;
	}

	static boolean tryUnitAction(int unit) {
		int state = unitState[unit] & -65;
		int type = unitKind[unit] >> 1;

		if (state == 2) {
			// Type 3 may attack from distance 7; every other type must be within 1.
			int range = type == 3 ? 7 : 1;
			return tryMoveUnit(unit, range);
		} else {
			if (type == 0 && tryAutoAct(unit)) {
				return true;
			}

			return false;
		}
	}

	static void recoverUnitMove(int unit) {
		++recoverDepth;

		// Errors are swallowed so that recoverDepth is always decremented; a second nested
		// recovery stops the unit instead of searching for another path.
		try {
			byte state = (byte) (unitState[unit] & -65);
			setUnitState(unit, state);
			if (!tryUnitAction(unit)) {

				if (recoverDepth >= 2 || !startPathMove(unit, destX[unit], destY[unit], state, destSize[unit])) {
					stopUnit(unit);
				}
			}
		} catch (Exception e) {
		}

		--recoverDepth;
	}

	/**
	 * Hdnideg negeer eshgene.
	 */
	static void stepUnit(int unit) {
		byte pathNo = unitPath[unit];
		// The unitMap entry moves before the coordinates, since removeUnit needs the old tile.
		unitDir[unit] = paths[pathNo][paths[pathNo][1] + 2];

		byte stepX = dirX[unitDir[unit]];

		byte stepY = dirY[unitDir[unit]];
		byte nextX = (byte) (unitX[unit] + stepX);
		byte nextY = (byte) (unitY[unit] + stepY);
		if (isFreeTile(nextX, nextY)) {
			removeUnit(unitX[unit], unitY[unit], unit);
			placeUnit(nextX, nextY, unit);
			unitX[unit] = nextX;
			unitY[unit] = nextY;
			unitTimer[unit] = 8;
			return;
		} else {
			recoverUnitMove(unit);
			return;
		}
	}

	/**
	 * Whether the unit stands inside its destination area.
	 */
	static boolean isInZone(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		byte areaX = destX[unit];
		byte areaY = destY[unit];
		byte size = destSize[unit];
		// The zone is a size x size square from destX/destY, end exclusive; with destX 10 and size
		// 2, x must be 10 or 11.
		return x < areaX ? false
				: (y < areaY ? false
						: (x >= areaX + size ? false
								: (y >= areaY + size ? false : true)));
	}

	/**
	 * Unitiig urgeljluulne.
	 *
	 */
	static void advanceMove(int unit) {
		int speed = 2;

		if (unitKind[unit] >> 1 == 3) {
			speed = 1;

		}
		byte dir = unitDir[unit];
		byte pathNo = unitPath[unit];

		// Pixels advance 2 per tick, or 1 for type 3, against a tile timer of 8, so a tile takes 4
		// or 8 ticks and the timer always lands exactly on 0.
		int tmp = unitPixelX[unit];
		unitPixelX[unit] = (short) (tmp + dirX[dir] * speed);
		tmp = unitPixelY[unit];
		unitPixelY[unit] = (short) (tmp + dirY[dir] * speed);
		unitTimer[unit] = (short) (unitTimer[unit] - speed);
		if (unitTimer[unit] != 0) {
			return;
		}

		if (tryUnitTurn(unit)) {
			return;
		}

		if (stepPath(unitPath[unit])) {
			if (isInZone(unit)) {
				finishMove(unit);
				return;
			}

			recoverUnitMove(unit);
			return;
		}

		stepUnit(unit);
	}

	static boolean tryCaptureAdjacent(int unit) {
		byte x = unitX[unit];
		byte y = unitY[unit];
		int side = unitKind[unit] & 1;
		for (int dir = 0; dir < 4; ++dir) {
			int nextX = x + dirX[dir];
			int nextY = y + dirY[dir];
			if (isOutOfBounds(nextX, nextY)) {
				continue;
			}

			byte other = tileAt(nextX, nextY);
			if (other < 0) {
				continue;
			}

			byte kind = unitKind[other];
			if (kind < 0) {
				continue;
			}

			if ((kind & 1) == side) {
				continue;
			}

			// Adjacent enemies of type 4 or lower, or type 7, are taken as targets at once.
			if (kind >> 1 <= 4 || kind >> 1 == 7) {
				setUnitTarget(unit, other);
				return true;
			}
		}

		return false;
	}

	/**
	 * Decides after each step whether an attacking unit fights, picks a new
	 * target or uses its ability.
	 */
	static boolean tryUnitTurn(int unit) {
		byte state = unitState[unit];
		if ((state & -65) == 2) {
			int type = unitKind[unit] >> 1;
			if (tryCaptureAdjacent(unit)) {
				return true;
			} else {
				if (type == 3 && tryMoveUnit(unit, 7)) {
					return true;
				}

				byte target = unitTarget[unit];
				if (target >= 0) {
					if (!isActive(target)) {
						retargetUnit(unit);
						return true;
					}
				}
			}
		}

		if (!tryUnitAbility(unit)) {
			return false;
		}

		return true;

	}

	/**
	 * Buh idewhit unituudii amidral.
	 *
	 */
	static void updateAllUnits() {
		int index;

		for (index = 0; index < 100; ++index) {
			if (unitKind[index] >= 0) {
				updateUnit2(index);
			}
		}

		for (index = 0; index < 2; ++index) {
			int maxStrength = getMaxStrength(sideIndex[index]);
			// Each side gains 1 strength every 20 ticks up to its maximum.
			if (strength[sideIndex[index]] < maxStrength && tickCount % 20 == 0) {
				++strength[sideIndex[index]];
			}
		}
	}

	/**
	 * Timer duussan tohioldold yamar uilchilgeeg ydaa.
	 *
	 */
	static void fireUnitTimer(int unit) {
		int type = unitKind[unit] >> 1;
		byte state = unitState[unit];
		// State 1 holds another unit in unitTarget; when the timer ends, that unit is put back on
		// the map and made idle.
		if (state == 1) {
			setUnitState(unit, 0);
			markOccupied(unitTarget[unit]);
			setUnitState(unitTarget[unit], 0);
		} else if (state == 2) {
			updateUnit(unit);
		} else if (state == 15) {
			assignJob(unit, type - 4);
		} else if (state == 16) {
			assignJob(unit, 2);
		} else if (state == 17) {
			assignJob(unit, 1);
		} else if (state == 11) {
			tryMove(unit, 0);
		} else if (state == 13) {
			tryMove(unit, 1);
		} else if (state == 18) {
			tryMove(unit, 2);
		} else if (state == 14) {
			tryMove(unit, 3);
		} else if (state == 6) {
			occupyCell(unit);
		} else if (state == 7) {
			moveToBestCell(unit);
		} else if (state == 8) {
			killUnit(unit);
		} else if (state == 9) {
			retreatUnit(unit);
		}

	}

	/**
	 * Negen unitiin amidral.
	 *
	 */
	static void updateUnit2(int unit) {
		// While bit 64 is set, unitTimer counts pixels left in the current tile step; only in idle
		// states does it count down to fireUnitTimer.
		if ((unitState[unit] & 64) != 0) {
			advanceMove(unit);
			return;
		} else {
			if (isActive(unit)) {
				if (unitState[unit] != 2) {
					// Adding the unit index spreads the enemy scans across ticks, so about one
					// unit in 20 searches on any tick.
					if ((tickCount + unit) % 20 == 0) {
						if (tryUnitAbility(unit)) {
							return;
						}
					}
				} else {
					byte target = unitTarget[unit];
					if (target >= 0) {
						if ((tickCount + unit) % 30 == 0) {
							alertAllies(target, unit);
						}
					}
				}
			}

			if (unitTimer[unit] > 0) {
				--unitTimer[unit];
				if (0 == unitTimer[unit]) {
					fireUnitTimer(unit);
				}
			}

			switch (unitState[unit]) {
			case 6:
				ensureCellFree(unit);
				break;
			case 10:
				upgradeBuilding(unit);
				break;
			case 12:
				demolishBuilding(unit);
				break;
			default:
				break;
			}

		}
	}

	static void returnHome(int unit) {
		byte state = unitState[unit];
		state = (byte) (state & -65);
		byte x = homeX[unit];
		byte y = homeY[unit];
		if (x != -1) {
			if (y != -1) {
				startPathMove(unit, x, y, state, 1);
				return;
			}
		}

		stopUnit(unit);
		return;
	}

	static void selectPreviousUnit() {
		selectAdjacentUnit(-1);
	}



	static void selectNextUnit() {
		selectAdjacentUnit(1);
	}

	/**
	 * Selects the player's unit before or after the current one among the
	 * units visible on screen.
	 */
	static void selectAdjacentUnit(int direction) {
		int startX = viewX / 8;
		int startY = viewY / 8;
		// 17 columns by 15 rows is the visible tile area, matching markUnitsOnScreen; unitMap rows
		// are 64 tiles wide.
		int columns = 17;
		int rows = 15;
		byte before = -1;
		byte after = -1;
		boolean passedSelected = false;

		for (int row = 0; row < rows; ++row) {

			int tileY = row + startY;
			for (int column = 0; column < columns; ++column) {
				int tileX = column + startX;
				if (!isOutOfBounds(tileX, tileY)) {
					byte candidate = unitMap[tileY * 64 + tileX];
					if (candidate >= 0) {
						byte kind = unitKind[candidate];
						if (kind >= 0) {
							if (kind < 18) {
								// Only the unit's anchor tile counts, so a unit covering several
								// tiles is listed once.
								if (unitX[candidate] == tileX) {
									if (unitY[candidate] == tileY) {
										if ((unitKind[candidate] & 1) == 0) {
											if (candidate == selectedUnit) {
												passedSelected = true;
											} else if (passedSelected == false) {
												// Going forward keeps the first unit after the
												// selection and wraps to the first on screen; going
												// back keeps the last before it and wraps to the
												// last on screen.
												if (before == -1 || direction == -1) {
													before = candidate;
												}
											} else if (after == -1 || direction == -1) {
												after = candidate;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if (direction == 1) {
			if (after != -1) {
				selectedUnit = after;
				return;
			}

			if (before != -1) {
				selectedUnit = before;
			}
		} else if (before != -1) {
			selectedUnit = before;
		} else if (after != -1) {
			selectedUnit = after;
		}

		return;
	}

	static void selectPreviousReadyUnit() {
		if (selectedUnit == -1) {
			selectNextReadyUnit();
			return;
		}

		for (int offset = 1; offset < 100; ++offset) {
			// Adding 100 keeps the modulo non-negative, e.g. selection 0 with offset 1 gives 99.
			// Offsets stop at 99, so the current unit is never chosen again.
			int candidate = (selectedUnit + 100 - offset) % 100;
			if (isActive(candidate)) {
				byte kind = unitKind[candidate];
				if (kind >= 0) {
					if (kind < 18 && (kind & 1) == 0) {
						selectedUnit = candidate;
						moveCursorToSelection();
						return;
					}
				}
			}
		}

		return;
	}

	static void selectNextReadyUnit() {
		if (selectedUnit == -1) {
			for (int candidate = 0; candidate < 100; ++candidate) {
				if (isActive(candidate)) {
					byte kind = unitKind[candidate];
					if (kind >= 0) {
						if (kind < 18 && (kind & 1) == 0) {
							selectedUnit = candidate;
							moveCursorToSelection();
							return;
						}
					}
				}
			}

			return;
		}

		for (int offset = 1; offset < 100; ++offset) {
			int candidate = (selectedUnit + offset) % 100;
			if (isActive(candidate)) {
				byte kind = unitKind[candidate];
				if (kind >= 0) {
					if (kind < 18 && (kind & 1) == 0) {
						selectedUnit = candidate;
						moveCursorToSelection();
						return;
					}
				}
			}
		}

		return;
	}

	static void cancelSelection() {
		selectedUnit = -1;
	}

	/**
	 * Marks the player's units within the given radius of the cursor tile.
	 */
	static void markUnitsInRadius(int radius) {
		int radiusSquared = radius * radius;

		for (int unit = 0; unit < 100; ++unit) {
			byte kind = unitKind[unit];
			if (kind >= 0 && kind < 18) {
				if (unitMarked[unit] != 1 && isActive(unit)) {
					if (((kind) & 1) == 0) {
						// kind below 8 means types 0 to 3 of side 0; buildings and higher types
						// are never marked.
						if ((kind) < 8) {
							int deltaX = unitX[unit] - cursorTileX;
							int deltaY = unitY[unit] - cursorTileY;
							// The radius is strict: with radius 3, an offset of (2,2) is marked
							// but (3,0) is not.
							if (deltaX * deltaX + deltaY * deltaY < radiusSquared) {
								unitMarked[unit] = 1;
							}
						}
					}
				}
			}
		}

		return;
	}

	static void markUnitsOnScreen() {
		int left = viewX / 8;
		int top = viewY / 8;
		// right and bottom are inclusive, giving 17 by 15 tiles.
		int right = left + 1 + 16;
		int bottom = top + 1 + 14;

		for (int unit = 0; unit < 100; ++unit) {
			byte kind = unitKind[unit];
			if (kind >= 0) {
				if (kind < 18) {
					if (unitMarked[unit] != 1 && isActive(unit)) {
						if (((kind) & 1) == 0) {
							if ((kind) < 8) {
								byte x = unitX[unit];
								byte y = unitY[unit];
								if (x >= left) {
									if (x <= right) {
										if (y >= top) {
											if (y <= bottom) {
												unitMarked[unit] = 1;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return;
	}

	static void clearUnitMarks() {
		for (int unit = 0; unit < 100; ++unit) {
			unitMarked[unit] = 0;
		}

		return;
	}

	static boolean attackTarget(int unit, int target) {
		if (unitKind[unit] >> 1 == 0) {
		}
		return approachTarget(unit, target, 2);
	}

	static void dropTarget(int unit) {
		unitTarget[unit] = -1;
		returnHome(unit);
	}

	static void pursueTarget(int unit, int target) {
		if (attackTarget(unit, target) != true) {
			retargetUnit(unit);
			dropTarget(unit);
		}
	}

	/**
	 * Calls nearby fighting units of the same side to help against the
	 * attacker.
	 */
	static void alertAllies(int unit, int attacker) {
		int side = unitKind[unit] & 1;
		for (int other = 0; other < 100; ++other) {
			if (other != unit && isActive(other)) {
				byte kind = unitKind[other];
				if (kind >= 0 && kind < 18 && (kind & 1) == side) {
					int type = kind >> 1;
					// Only types 1 to 3 within distance 10 come to help; units already attacking
					// keep their target.
					if (type > 0 && type < 4 && unitDistance(unit, other) < 10) {
						assistAlly(other, unit, attacker);
					}
				}
			}
		}
	}

	static void assistAlly(int unit, int ally, int attacker) {
		byte state = unitState[unit];
		state = (byte) (state & -65);
		if (state == 2) {
			return;
		}

		stopUnit(unit);
		approachTarget(unit, attacker, 2);
		return;
	}

	/**
	 * Lets an aggressive fighting unit look for an enemy.
	 */
	static boolean tryUnitAbility(int unit) {
		if (unitAggressive[unit] == 0) {
			return false;
		}

		int type = unitKind[unit] >> 1;
		int side = unitKind[unit] & 1;
		// Types 0, 5 and 9 never seek enemies on their own.
		if (type == 0 || type == 5 || type == 9) {
			return false;
		}

		boolean fighter = type >= 1 && type <= 3 || type == 7 && unitCharge[unit] > 0;
		return seekEnemy(unit, fighter);
	}
}
