import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	// 캔버스와 화면 그리기
	static Graphics graphics;
	static boolean dirty = false;
	// 키 입력과 자원
	static int lastKey = -1;
	static int gold = 0;
    private static final int KEY_LEFT = 2;
	private static final int KEY_RIGHT = 5;
    private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 6;
	private static final int KEY_FIRE = 8;
	private static final int FUNC_LEFT = 65536;
	private static final int FUNC_RIGHT = 65537;
	private static final int PARTY_PATROL = 3;
	private static final int PARTY_RECRUIT = 4;
    private static final int MESSAGE_COUNT = 142;
    private static final int BUILDING_TYPE_COUNT = 10;
	static int frameCounter = 0;
    static int scrollOffset;
    static String statusText;
	static int selectedIndex;
	static int cursorIndex;
    static RecordStore recordStore = null;
    static int bytesRead = 0;
	static String[] messages = new String[MESSAGE_COUNT];
    static byte[] tileData;
	// mapCells는 64x48 셀의 유닛/건물 점유 상태를 저장함
    static byte[] mapCells = new byte[64 * 48];
	// unitCosts는 유닛 종류별 표시 크기 배율
    static final int[] unitCosts = {1, 1, 1, 1, 4, 2, 4, 2, 2, 3};
	// unitStats는 유닛 100개 각각의 short 값 여섯 가지를 저장함
    static short[][] unitStats = new short[6][100];
	// byteTables는 유닛 100개 각각의 byte 상태값 24가지를 저장함
    static byte[][] byteTables = new byte[24][100];
	// 자주 읽는 값은 별칭 배열로 바로 접근함
	static short[] pixelX;
	static short[] pixelY;
	static short[] hitPoints;
	static short[] unitAttack;
	static short[] unitDefense;
    static short[] cellWeights;
	static byte[] unitFlags;
	static byte[] unitX;
	static byte[] unitY;
	static byte[] unitState;
	static byte[] targetY;
	static byte[] targetUnit;
	static byte[] unitAnim;
    static byte[] cellDistances;
	static byte[] unitType;
	static byte[] cellFlags;
    static byte[] unitSpeed;
	static byte[] armyData;
	static byte[] attackY;
	static byte[] abilityFlags;
	static byte[] activeFlags;
    static byte[] cellMoves;
	static byte[] heroData;
	static byte[] attackBonus2;
    static byte[] cellGroup;
	static byte[] buildingData;
	static byte[] stateBuffer;
	static byte[] cellPriorities;
	static byte[] cellTarget;
	static byte[] cellBonus;
	// 셀마다 차지한 유닛 번호, 없으면 -1
    static byte[] tileMap = new byte[64 * 48];
    static final int[] buildCost = {500, 50, 5000, 800};
	static int dialogStart = -1;
    // 지형 맵과 크기
    static byte[] mapGrid;
	static int mapWidth;
	static int mapHeight;
	static int tileWidth;
	static int tileHeight;
	static int viewX2;
	static int viewY2;
	static Image cursorImage2;
    static String errorMessage = null;
	static final int[] soundIds = {134, 135, 136, 137};
	static final boolean[] passable = {false, true, true, false, false, false, true, false};
	static int bestY;
	static RecordStore recordStore2 = null;
	static int cursorIndex2 = 0;
	static int battleCount = 0;
	static int[] readyQueue = new int[10];
	static byte[] saveBuffer = new byte[16];
	static int candidateCount;
	static int[] armyCounts = new int[12];
	static byte[] partyIndexes = new byte[4];
	static byte bannerIndex;
	static int partyCount;
    static final int[] colorPalette = {0x800000, 0x00C0, 0xC0C0C0};
	static Image backBuffer;
	static Graphics backGraphics;
	// 유닛 분류별 메뉴 선택지 (messages 번호)
	static final int[][] menuOptions = {
		{48, 49, 50, 51},
		{48, 50, 63, 64},
		{48, 50, 63, 64},
		{48, 50, 63, 64},
		{54, 55, 60},
		new int[0],
		{56, 57, 58, 59},
		{54},
		new int[0],
		new int[0]
	};
	static int[] menuChoices = new int[6];
	static int menuRow = 0;
	static int menuCol = 0;
	static int menuCursor = 0;
	static int[] menuIcons = new int[32];
    static int lastMapX;
	static int currentLevel;
	static int menuPageCount;
	static int menuSelection = 0;
	static int inputMode = 0;
	static int blinkTimer = 0;
    static int cursorMode = 0;
    static int commandCount = 0;
	static int[] unitCounts = new int[16];
	static int[] controlMode = new int[2];
	static int[] barracks = new int[2];
	static int[] cooldownC = new int[2];
	static int[] damageA = new int[2];
    static int[] barracksCount = new int[2];
	static int[] damageC = new int[2];
	static int[] healthA = new int[2];
	static boolean allyMode = false;
    static int[] buildingCost = new int[BUILDING_TYPE_COUNT];
	static byte[] actionLocks = new byte[10];
	static byte[] actionCounts = new byte[10];
	static byte[] commandQueue = new byte[32];
	static int controlModeIndex = 0;
    static int selectedUnit = -1;
	static int cursorTileX = 0;
	static int cursorTileY = 0;
	static int gameSpeed = 1;
	static int viewX;
	static int viewY;
	static int lastCell = -1;
	static int hoverTile = -1;
	static int[] attackSlots = new int[5];

	// 유형 3 유닛 넷(유형 7 하나 포함 가능)을 한 무리로 묶음
	static int formParty(boolean report) {
		bannerIndex = -1;
		partyCount = 0;
		for (int i1 = 0; i1 < 100; i1++) {
			byte b1 = unitType[i1];
			if (b1 < 0) {
				continue;
			}
            if (b1 != 3 && b1 != 7) {
                continue;
            }
			// Units that already have a cellTarget are skipped, so no unit is counted in two
			// parties.
			if (cellTarget[i1] != -1) {
				continue;
			}
            if (b1 == 7) {
				if (bannerIndex == -1) {
					bannerIndex = (byte) i1;
				}
			} else if (partyCount < 4) {
				partyIndexes[partyCount++] = (byte) i1;
			}
		}
		// With fewer than four free type-3 units nothing is assigned; only a reporting call asks
		// for a purchase and returns its result.
		if (partyCount < 4) {
			if (report) {
				return planPurchase(1, 6, 500);
			}
			return 0;
		}
		// A missing type-7 unit only triggers a purchase request; the party still forms without
		// it.
		if (bannerIndex == -1 && report) {
			planPurchase(3, 6, 800);
		}
		// The first member leads with PARTY_RECRUIT and cellBonus -1; the others, and the type-7
		// unit if found, patrol with cellBonus set to the leader's index.
		byte b1 = partyIndexes[0];
		cellTarget[b1] = PARTY_RECRUIT;
		cellBonus[b1] = -1;
		if (bannerIndex != -1) {
			cellTarget[bannerIndex] = PARTY_PATROL;
			cellBonus[bannerIndex] = (byte) b1;
		}
		for (int i1 = 1; i1 < 4; i1++) {
			cellTarget[partyIndexes[i1]] = PARTY_PATROL;
			cellBonus[partyIndexes[i1]] = (byte) b1;
		}
		assignAttackers(b1);
		return 1;
	}

	static void drawCompletePanel() {
		Graphics g = graphics;
		fillBackground(0);
		int i1 = 0;
		int i2 = 8;
		g.drawImage(backBuffer, 64, 56, 1 | 2);
		// The minimap uses 2 pixels per 8-pixel tile and is drawn from (0, 8). viewX 256 gives x
		// 64. The 32x28 frame covers the 128x112 view (16x14 tiles).
		int i3 = i1 + viewX / 8 * 2;
		int i4 = i2 + viewY / 8 * 2;
		int i5 = 32;
		int i6 = 28;
		g.setColor(0);
		g.drawRect(i3, i4, i5, i6);
		// The dotted white rectangle is drawn over the solid black one, so the frame shows on both
		// light and dark tiles.
		g.setStrokeStyle(1);
		g.setColor(0x00FFFFFF);
		g.drawRect(i3, i4, i5, i6);
		g.setStrokeStyle(0);
		drawAlignedText(messages[8], 0, 100, -1);
		drawAlignedText(messages[24], 128, 100, 1);
		// The healthA line is shown only while blinkTimer is not negative, the same condition
		// canContinue uses.
		if (blinkTimer >= 0) {
			drawAlignedText(messages[22] + " " + healthA[0], 64, 2, 0);
		}
	}

	static void moveCursorByKey(int key, boolean released) {
		int i2 = 64;
		// The switch is on lastKey, not on key. Numeric keys scroll by 64 pixels (8 tiles), with
		// 1, 3, 7 and 9 scrolling diagonally. Other keys fall back to the game-action code in key.
		switch (lastKey) {
		case KEY_POUND:
		case KEY_STAR:
		case KEY_NUM0:
		case KEY_NUM5:
			if (!released) {
				resetCursorTile();
			}
			break;
		case KEY_NUM1:
			viewX -= i2;
			viewY -= i2;
			clampView();
			break;
		case KEY_NUM2:
			viewY -= i2;
			clampView();
			break;
		case KEY_NUM3:
			viewX += i2;
			viewY -= i2;
			clampView();
			break;
		case KEY_NUM4:
			viewX -= i2;
			clampView();
			break;
		case KEY_NUM6:
			viewX += i2;
			clampView();
			break;
		case KEY_NUM7:
			viewX -= i2;
			viewY += i2;
			clampView();
			break;
		case KEY_NUM8:
			viewY += i2;
			clampView();
			break;
		case KEY_NUM9:
			viewX += i2;
			viewY += i2;
			clampView();
			break;
		default:
			switch (key) {
			case KEY_UP:
				viewY -= i2;
				clampView();
				break;
			case KEY_LEFT:
				viewX -= i2;
				clampView();
				break;
			case KEY_RIGHT:
				viewX += i2;
				clampView();
				break;
			case KEY_DOWN:
				viewY += i2;
				clampView();
				break;
			case KEY_FIRE:
				if (!released) {
					resetCursorTile();
				}
				break;
			case FUNC_RIGHT:
				if (!released) {
					showStatusScreen();
				}
				break;
			}
			return;
		}
	}

	static void resetCursorTile() {
		inputMode = 0;
		// Tile under the centre of the 128x112 view. viewX 128 gives tile x (128 + 64) / 8 = 24.
		cursorTileX = (viewX + 64) / 8;
		cursorTileY = (viewY + 56) / 8;
	}


	static int tileColor(int x, int y) {
		byte b1 = mapCells[y * 64 + x];
		// A negative cell is drawn black, a zero cell shows terrain, and any other cell shows the
		// colour of the occupant's side (unitType & 1). With no occupant it falls back to terrain.
		if (b1 < 0) {
			return 0;
		}
		// mapGrid uses mapWidth as its stride while mapCells and tileMap use 64; bindTables sets
		// mapWidth to 64, so all three stay aligned.
		byte b2 = mapGrid[y * mapWidth + x];
		int i3 = panelColors[b2 & 0x1F];
		if (b1 == 0) {
			return i3;
		}
		byte b3 = tileMap[y * 64 + x];
		if (b3 == -1) {
			return i3;
		}
		int i4 = unitType[b3] & 1;
		return colorPalette[i4];
	}

	static void drawMinimap() {
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		// 64x48 tiles at 2x2 pixels exactly fill the 128x96 backBuffer.
		for (int i1 = 0; i1 < 48; i1++) {
			for (int i2 = 0; i2 < 64; i2++) {
				drawMinimapTile(i2, i1);
			}
		}
	}

	static void drawMinimapTile(int x, int y) {
		int i3 = tileColor(x, y);
		backGraphics.setColor(i3);
		backGraphics.fillRect(x * 2, y * 2, 2, 2);
	}

	/**
	 * x, y, w and h are in tiles, with no bounds check, so the rectangle must lie inside the 64x48
	 * map.
	 */
	static void fillMinimapRect(int x, int y, int w, int h) {
		for (int i5 = 0; i5 < h; i5++) {
			for (int i6 = 0; i6 < w; i6++) {
				drawMinimapTile(x + i6, y + i5);
			}
		}
	}

	static void drawSoundPanel() {
		Graphics g = graphics;
        int side = unitType[selectedUnit] & 1;
		// gameSpeed is used here as a unit category, so variant equals a unit type (category * 2 +
		// side), the same index drawUnitPanel uses for messages[28 + type].
		int variant = gameSpeed * 2 + side;
		int size = unitCosts[gameSpeed] * 8;
		fillBackground(0);
		drawAlignedText(messages[49], 64, 8, 0);
		drawAlignedText(messages[28 + variant], 64, 22, 0);
		drawAlignedText("<<", 0, 56, -1);
		drawAlignedText(">>", 127, 56, 1);
		int panelW = 40;
		int panelX = (128 - panelW) / 2;
		int panelY = (112 - panelW) / 2;
		int panelH = panelW + 18;
		g.setColor(0x00404040);
		g.fillRect(panelX, panelY, panelW, panelH);
		g.setColor(0x00808080);
		g.drawRect(panelX, panelY, panelW, panelH);
		g.setColor(0x00FF0000);
		g.fillRect((128 - size) / 2, (112 - size) / 2, size, size);
		g.drawImage(getImage(7 + variant / 2), (128 - size) / 2, (112 - size) / 2, Graphics.TOP | Graphics.LEFT);
		int rowY = panelY + panelW;
		int labelX = 47;
        drawImage(getImage(1), labelX, rowY, 2 * 9, 0, 9, 9);
        // gameSpeed stays within 4..7 in handleMenuKey, so these read tileData 151..154 and
        // 156..159, scaled by 100.
        drawNumber(labelX + 9, rowY, tileData[151 + (gameSpeed - 4)] * 100, 6);
        drawImage(getImage(1), labelX, rowY + 9, 3 * 9, 0, 9, 9);
        drawNumber(labelX + 9, rowY + 9, tileData[156 + (gameSpeed - 4)] * 100, 6);
		drawAlignedText(messages[49], 0, 100, -1);
		drawAlignedText(messages[9], 128, 100, 1);
	}

    static void handleMenuKey(int key, boolean released) {
		if (released) {
			return;
		}
		if (key == FUNC_RIGHT) {
			if (!released) {
				inputMode = 0;
				controlModeIndex = 1;
			}
			return;
		}
		if (key == FUNC_LEFT || key == KEY_FIRE) {
			// On a failed payCost, dialog 81 opens and the picker stays open.
			if (!payCost(gameSpeed, false, 0)) {
                dialogStart = 81;
				drawDialog();
			} else {
                inputMode = 0;
                controlModeIndex = 2;
			}
			return;
		}
		// 잠긴 종류는 건너뛰며 4~7 사이를 순환함
		if (key == KEY_RIGHT || key == KEY_DOWN) {
			// Stepping wraps 7 to 4 (and 4 to 7 below). The loop only stops on an entry whose
			// actionLocks value is 0.
			do {
				gameSpeed += 1;
                if (gameSpeed > 7) {
					gameSpeed = 4;
				}
			} while (actionLocks[gameSpeed] != 0);
			return;
		}
		if (key == KEY_LEFT || key == KEY_UP) {
			do {
				gameSpeed -= 1;
                if (gameSpeed < 4) {
                    gameSpeed = 7;
				}
			} while (actionLocks[gameSpeed] != 0);
		}
	}

	static void clearPendingUnit(int unit) {
		if (lastCell == unit) {
			lastCell = -1;
			// Only modes that act on the selected unit are dropped back to mode 0 with
			// controlModeIndex 1; other screens are left as they are.
			if (inputMode == 2 || inputMode == 3 || inputMode == 4
					|| inputMode == 0 && controlModeIndex > 1) {
				inputMode = 0;
				controlModeIndex = 1;
			}
		}
	}

	static void drawBar(int y, int color, int value, int max) {
		Graphics g = graphics;
		int x = 12;
		int w = 128 - 2 * x;
		int h = 4;
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		// The filled width is value * 104 / max, so value 30 of max 120 fills 26 pixels. max must
		// not be zero.
		g.fillRect(x, y, value * w / max, h);
		g.setColor(0x00808080);
		g.drawRect(x, y, w, h);
	}

	static void drawUnitPanel() {
		Graphics g = graphics;
		byte type = unitType[lastCell];
		int side = type & 1;
		fillBackground(0);
		drawAlignedText(messages[28 + type], 64, 0, 0);
		drawBar(14, (type & 1) == 0 ? 0xFF0000 : 0x0000FF, cellWeights[lastCell], getMaxStrength(lastCell));
		drawAlignedText(messages[14], 64, 20, 1);
		// 49 is '1', so a cellDistances value of 0 shows as 1.
		drawChar2((char) (49 + cellDistances[lastCell]), 74, 20);
		if (type < 2) {
			int i2 = -1;
			// Bit 1 takes priority over bit 2 when both are set.
			if ((abilityFlags[lastCell] & 1) != 0) {
				i2 = 2;
			} else if ((abilityFlags[lastCell] & 2) != 0) {
				i2 = 3;
			}
            if (i2 >= 0 && i2 >= 0) {
                drawImage(getImage(1), 4, 20, i2 * 9, 0, 9, 9);
            }
		} else if (type == 18) {
			int k1 = findCostIndex(lastCell);
			if (k1 >= 0) {
                drawImage(getImage(1), 52, 56, 3 * 9, 0, 9, 9);
				drawNumber(61, 56, buildingCost[k1], 6);
			}
		}
		drawAlignedText(messages[9], 128, 100, 1);
		// Units of side 1 get only the information part of the panel, with no commands.
		if (side == 1) {
			return;
		}
		if (isCombatUnit(lastCell)) {
			drawAlignedText(getUnitName(lastCell), 64, 56, 0);
			drawBar(70, 0xFF00, unitAttack[lastCell] - hitPoints[lastCell], unitAttack[lastCell]);
		} else {
			int i2 = -1;
            if (type >> 1 == 2) {
                drawText(messages[71] + ": " + damageC[0] + "/" + (tileData[413 + cellDistances[lastCell]] * 100),
						64, 40, 0);
			} else if (type >> 1 == 5) {
				int i3 = 14;
				int i4 = 56;
				drawAlignedText(messages[74] + " " + damageA[side], 64, i4 - i3, 0);
                drawAlignedText(messages[72] + " " + getRecruitCost(side), 64, i4, 0);
			} else if (isArmedUnit(lastCell)) {
				drawBar(34, 0xFF00, unitAttack[lastCell] - hitPoints[lastCell], unitAttack[lastCell]);
			}
			drawAlignedText(messages[8], 0, 100, -1);
			int i3 = 50;
			int i4 = 14;
			if (menuCol == 0) {
				return;
			}
			// Rows start at y 50, 14 pixels apart; the cursor row gets a white frame.
			for (int i5 = 0; i5 < menuCol; i5++) {
				drawAlignedText(messages[menuChoices[i5]], 64, i3, 0);
				if (menuCursor == i5) {
					g.setColor(0x00FFFFFF);
					g.drawRect(1, i3 - 1, 125, 14);
				}
				i3 += i4;
			}
		}
	}

	static void addMenuChoice(int choice) {
		menuChoices[menuCol++] = choice;
	}

	static void selectUnit(int unit) {
		if (unit < 0) {
			return;
		}
		lastCell = unit;
		inputMode = 2;
		byte type = unitType[unit];
		menuCol = 0;
		menuRow = 0;
		// Side-1 units and categories 5 and 9 get an empty menu, so menuCol stays 0.
		if ((type & 1) == 1) {
			return;
		}
		int category = type >> 1;
		if (category == 5 || category == 9) {
			return;
		}
		int length = menuOptions.length;
		// category comes from type >> 1 and indexes the 10 rows of menuOptions, so unitType must
		// stay below 20.
		int[] options = menuOptions[category];
		for (int i2 = 0; i2 < options.length; i2++) {
			if (isChoiceAvailable(unit, options[i2])) {
				addMenuChoice(options[i2]);
			}
		}
		menuCursor = 0;
	}

	static void handleChoiceKey(int key, boolean released) {
		if (menuCol > 0 && !isCombatUnit(lastCell)) {
			switch (key) {
			case KEY_LEFT:
			case KEY_UP:
				// Adding menuCol keeps the result non-negative: cursor 0 with 3 choices wraps to
				// 2.
				menuCursor = (menuCursor - 1 + menuCol) % menuCol;
				return;
			case KEY_RIGHT:
			case KEY_DOWN:
				menuCursor = (menuCursor + 1) % menuCol;
				return;
			case KEY_FIRE:
				if (!released) {
					runUnitCommand(menuChoices[menuCursor]);
				}
				return;
			}
		}
		// Any other key, or any key when there are no choices or the unit is a combat unit, closes
		// the panel on press.
		if (!released) {
			inputMode = 0;
		}
	}

	// choice 값은 메뉴 문구의 messages 번호
	static void runUnitCommand(int choice) {
		int category = unitType[lastCell] >> 1;
		if (choice == 63) {
			// Choices 63 and 64 toggle buildingData. selectUnit rebuilds the menu because
			// isChoiceAvailable offers only the one matching the new value.
			buildingData[lastCell] = 0;
			selectUnit(lastCell);
		} else if (choice == 64) {
			buildingData[lastCell] = 1;
			selectUnit(lastCell);
		} else if (choice == 48) {
			stopUnit(lastCell);
			inputMode = 0;
		} else if (choice == 49) {
			// Mode 3 opens the handleMenuKey picker starting at category 5.
			inputMode = 3;
			gameSpeed = 5;
		} else if (choice == 59) {
			tryRecruit(lastCell, 3);
		} else if (choice == 50) {
			inputMode = 0;
			controlModeIndex = 3;
		} else if (choice == 51) {
			inputMode = 0;
			controlModeIndex = 4;
		} else if (choice == 55) {
			tryRecruit(lastCell, 0);
		} else if (choice == 58) {
			tryRecruit(lastCell, 1);
		} else if (choice == 56) {
			tryBuild(lastCell, 2);
		} else if (choice == 57) {
			tryBuild(lastCell, 1);
		} else if (choice == 54) {
			tryBuild(lastCell, category - 4);
		} else if (choice == 60) {
			tryRecruit(lastCell, 2);
		}
	}

	static boolean isChoiceAvailable(int unit, int choice) {
		int category = unitType[unit] >> 1;
		int side = unitType[unit] & 1;
        if (choice == 64) {
			return buildingData[unit] == 0;
        }
        if (choice == 63) {
			return buildingData[unit] == 1;
		}
		if (choice == 60) {
			return actionLocks[2] == 0 ? controlMode[side] == -1 : false;
		}
		if (choice == 56) {
			return barracks[side] < actionCounts[6];
		}
		if (choice == 57) {
			return cooldownC[side] < actionCounts[6];
		}
		if (choice == 54) {
			return cellDistances[unit] < actionCounts[unitType[unit] >> 1];
		}
		if (choice == 61) {
			return unitFlags[unit] == 0;
		}
		if (choice == 55) {
			return actionLocks[0] == 0;
		}
		if (choice == 58) {
			return actionLocks[1] == 0;
		}
		if (choice == 59) {
			return actionLocks[3] == 0;
		}
		return true;
	}

	static void drawSubMenu() {
		Graphics g = graphics;
		if (lastMapX == 0) {
			return;
		}
		int rowHeight = 13;
		// Up to 4 rows are shown, vertically centred; 3 entries start at y (112 - 39) / 2 = 36.
		int y = (112 - rowHeight * (lastMapX < 4 ? lastMapX : 4)) / 2;
		if (menuPageCount > 0) {
			drawAlignedText("...", 64, y - rowHeight, 0);
		}
		for (int i3 = 0; i3 < 4 && i3 + menuPageCount < lastMapX; i3++) {
			drawAlignedText(messages[menuIcons[i3 + menuPageCount]], 64, y, 0);
			if (i3 + menuPageCount == currentLevel) {
				drawAlignedText(">>", 0, y, -1);
				drawAlignedText("<<", 127, y, 1);
			}
			y += rowHeight;
		}
		if (menuPageCount + 4 < lastMapX) {
			drawAlignedText("...", 64, y - 8, 0);
		}
	}

	static void moveSubMenuCursor(int key) {
		int moved = 0;
		if (key == KEY_LEFT || key == KEY_UP) {
			// lastMapX must be above zero. Paging keeps the cursor within the 4 visible rows:
			// cursor 5 sets menuPageCount to 2, and wrapping from 0 to the last entry jumps to the
			// last page.
			currentLevel = (byte) ((currentLevel - 1 + lastMapX) % lastMapX);
			moved = 1;
		} else if (key == KEY_DOWN || key == KEY_RIGHT) {
			currentLevel = (byte) ((currentLevel + 1) % lastMapX);
			moved = 1;
		}
		if (moved != 0) {
			if (currentLevel < menuPageCount) {
				menuPageCount = currentLevel;
			}
			if (currentLevel >= menuPageCount + 4) {
				menuPageCount = currentLevel - 4 + 1;
			}
		}
	}

	static void openSubMenu() {
		setScreenState((byte) 1);
		menuSelection = 0;
		lastMapX = 0;
		currentLevel = 0;
		menuPageCount = 0;
		if (allyMode) {
			// menuIcons holds messages indices; handleMainKey dispatches on the same values 0, 1,
			// 2 and 0x0B.
			menuIcons[lastMapX++] = 0;
		}
		menuIcons[lastMapX++] = 1;
		menuIcons[lastMapX++] = 2;
		menuIcons[lastMapX++] = 0x0B;
	}

	static void paintIfActive(Graphics graphics) {
		if (menuSelection == 3) {
			paintMessage(graphics);
		}
	}

	static void drawCurrentScreen() {
		fillBackground(0);
		drawAlignedText(messages[8], 0, 100, -1);
		drawAlignedText(menuSelection == 0 ? messages[5] : messages[9], 128, 100,
				1);
		switch (menuSelection) {
		case 0:
			drawSubMenu();
			break;
		case 1: {
			int y = 44;
			drawAlignedText(messages[2], 64, y, 0);
			y += 17;
			drawAlignedText("" + battleCount, 64, y, 0);
			break;
		}
		case 2:
			drawSubMenu();
			break;
		case 4:
			drawSubMenu();
			break;
		}
	}

	static void refreshPending() {
		if (menuSelection == 3) {
			updateScroll();
		}
	}

	static void handleMainKey(int key) {
		switch (key) {
        case KEY_FIRE:
        case FUNC_LEFT:
            int icon = menuIcons[currentLevel];
			if (icon == 0) {
				setScreenState((byte) 2);
				inputMode = 0;
			} else if (icon == 1) {
				openOptions();
			} else if (icon == 2) {
				loadGame();
				menuSelection = 1;
			} else if (icon == 0x0B) {
				menuSelection = 3;
                showMessage(messages[26]);
			}
			break;
		case FUNC_RIGHT:
			GameMidlet.instance.exitApp();
			break;
		default:
			moveSubMenuCursor(key);
			break;
		}
	}

	static void handleStateKey(int key) {
		switch (menuSelection) {
		case 0:
			handleMainKey(key);
			break;
		case 1:
			if (key == FUNC_RIGHT || key == KEY_FIRE || key == FUNC_LEFT) {
				menuSelection = 0;
			}
			break;
		case 3:
			if (key == FUNC_RIGHT || key == KEY_FIRE || key == FUNC_LEFT) {
				menuSelection = 0;
			} else {
				// In message state, keys other than confirm or back are passed to tryMoveUnit.
				tryMoveUnit(key);
			}
			break;
		case 4:
			handleOptionsKey(key);
			break;
		}
	}

	static boolean canContinue() {
		if (!allyMode) {
			return false;
		}
        if (blinkTimer < 0) {
			return false;
		}
		return true;
	}

	static void openOptions() {
		menuSelection = 4;
		lastMapX = 0;
		currentLevel = 0;
		menuPageCount = 0;
		menuIcons[lastMapX++] = 0x0F;
		if (canContinue()) {
			menuIcons[lastMapX++] = 0x10;
		}
	}

	static void handleOptionsKey(int key) {
		if (key == KEY_FIRE || key == FUNC_LEFT) {
			int icon = menuIcons[currentLevel];
			// The icon is read before openSubMenu, which rebuilds menuIcons; reading it afterwards
			// would return the main menu's entry instead of the chosen one.
			openSubMenu();
			switch (icon) {
			case 0x0F:
				showIntro();
				break;
			case 0x10:
				setScreenState((byte) 2);
                // canContinue needs blinkTimer >= 0, so once this brings it to -1 the continue
                // entry is no longer offered.
                blinkTimer--;
				startNewLevel();
				break;
			}
			return;
		}
		if (key == FUNC_RIGHT) {
			openSubMenu();
			return;
		}
		moveSubMenuCursor(key);
	}

	static void bindTables() {
		// These aliases share storage with unitStats and byteTables, so a write through either
		// name is seen by both. This must run before any alias is used, and replacing a row array
		// would leave its alias pointing at the old one.
		pixelX = unitStats[0];
		pixelY = unitStats[1];
		hitPoints = unitStats[2];
		unitAttack = unitStats[3];
		unitDefense = unitStats[4];
        cellWeights = unitStats[5];
		unitFlags = byteTables[0];
		unitX = byteTables[1];
		unitY = byteTables[2];
		unitState = byteTables[3];
		targetY = byteTables[4];
		targetUnit = byteTables[5];
		unitAnim = byteTables[6];
        cellDistances = byteTables[7];
		unitType = byteTables[8];
		cellFlags = byteTables[9];
		unitSpeed = byteTables[10];
		armyData = byteTables[11];
		attackY = byteTables[12];
		abilityFlags = byteTables[13];
		activeFlags = byteTables[14];
        cellMoves = byteTables[15];
		heroData = byteTables[16];
		attackBonus2 = byteTables[17];
		cellGroup = byteTables[18];
		buildingData = byteTables[19];
		stateBuffer = byteTables[20];
		cellPriorities = byteTables[21];
		cellTarget = byteTables[22];
		cellBonus = byteTables[23];
		Image image = null;
		mapGrid = new byte[3072];
		for (int i = 0; i < 3072; i++) {
			mapGrid[i] = 0;
		}
		mapWidth = 64;
		mapHeight = 48;
		tileWidth = 8;
		tileHeight = 8;
		cursorImage2 = image;
		viewX2 = 0;
		viewY2 = 0;
		backBuffer = Image.createImage(128, 96);
		backGraphics = backBuffer.getGraphics();
	}

	static void resetScreen() {
		loadAssets();
		cursorImage2 = getImage(0);
		if (allyMode) {
			enterScreen();
		}
	}

	static void noOp() {
	}

	static void assignHolder(int unit, int kind) {
		int holder = -1;
		// Each call gets the last rejected candidate. Candidates are tried until startUnitMove
		// accepts one, and the unit is stopped when none remains.
		do {
			holder = findNearestEnemy(unit, holder);
			if (holder == -1) {
				stopUnit(unit);
				return;
			}
			if (startUnitMove(unit, unitX[holder], unitY[holder], kind, 4)) {
				targetUnit[unit] = (byte) holder;
				return;
			}
		} while (holder != -1);
	}

}
