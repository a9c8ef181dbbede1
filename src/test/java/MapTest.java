/*
 * Plays level 1 by keys and ticks: scrolling, cursor, overview, panel, moves along paths, fights,
 * marked groups, damage and experience. find, select, cursorTo, tickUntil and freeTileNear also
 * serve the other test classes. mapGrid and unitMap are 64 wide and indexed y * 64 + x, and a tile
 * is 8 pixels of view. Before each test, level1 starts a fresh campaign.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing level 1: view, cursor, overview, selection, moves, fights and group orders. */
public class MapTest {

    /**
     * Cell value the tests write into mapGrid to build walls that paths must go around.
     */
    static final byte ROCK = 13;

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    @Before
    public void level1() {
        CampaignTest.newCampaign();
    }

    /**
     * Returns the lowest slot of that type, or -1 if none.
     */
    static int find(int type) {
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.unitType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** In cursor mode, walks the cursor with the arrow keys. */
    static void cursorTo(int x, int y) {
        // Map mode 0 scrolls the view, and fire switches to cursor mode 1.
        if (GameCanvas.mapMode == 0) {
            Game.key(Game.FIRE);
        }
        while (GameCanvas.cursorTileX != x || GameCanvas.cursorTileY != y) {
            int dx = x - GameCanvas.cursorTileX;
            int dy = y - GameCanvas.cursorTileY;
            // Closes the x gap first, then y: key 6 moves right, 4 left, 8 down and 2 up. From
            // (3,5) to (5,4) it presses 6, 6, 2.
            Game.key(dx > 0 ? Canvas.KEY_NUM6 : dx < 0 ? Canvas.KEY_NUM4 : dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
        }
    }

    static void select(int unit) {
        cursorTo(GameCanvas.unitX[unit], GameCanvas.unitY[unit]);
        // Fire goes only when the unit is not yet selected, because fire on the selected unit
        // opens its panel instead.
        if (GameCanvas.selectedUnit != unit) {
            Game.key(Game.FIRE);
        }
        assertEquals(unit, GameCanvas.selectedUnit);
    }

    static boolean tickUntil(java.util.function.BooleanSupplier done, int limit) {
        // Checks before each tick and once more at the end, so a condition that first holds after
        // the last tick still counts.
        for (int i = 0; i < limit && !done.getAsBoolean(); i++) {
            Game.ticks(1);
        }
        return done.getAsBoolean();
    }

    /** A free ground tile near (x, y), with no unit on it. */
    static int[] freeTileNear(int x, int y) {
        // Scans squares of radius 1 to 9 row by row from the top-left, so inner tiles are checked
        // again. The first free tile wins, and the search fails with an AssertionError if none is
        // found.
        for (int r = 1; r < 10; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (GameCanvas.isFreeTile(x + dx, y + dy)) {
                        return new int[] {x + dx, y + dy};
                    }
                }
            }
        }
        throw new AssertionError("no free tile");
    }

    @Test
    public void scrollAndCursor() {
        GameCanvas.setViewTile(10, 10);
        assertEquals(0, GameCanvas.mapMode);
        // After setViewTile(10, 10) the view sits at 80, 80. Key 6 scrolls one tile to 88, and key
        // 1 scrolls diagonally up-left to 80, 72.
        Game.key(Canvas.KEY_NUM6);
        assertEquals(88, GameCanvas.viewX);
        Game.key(Canvas.KEY_NUM1);
        assertEquals(80, GameCanvas.viewX);
        assertEquals(72, GameCanvas.viewY);
        Game.key(Canvas.KEY_NUM0);
        // After key 0 the diagonal keys move 64 pixels, so key 9 takes the view from 80, 72 to
        // 144, 136.
        Game.key(Canvas.KEY_NUM9);
        assertEquals(144, GameCanvas.viewX);
        assertEquals(136, GameCanvas.viewY);
        for (int i = 0; i < 8; i++) {
            // Eight up-right steps would run past both edges, so the view stops at x 383 and y 0.
            Game.key(Canvas.KEY_NUM3);
        }
        assertEquals(383, GameCanvas.viewX);
        assertEquals(0, GameCanvas.viewY);
        Game.key(Game.FIRE);
        assertEquals(1, GameCanvas.mapMode);
        // Fire puts the cursor 64 pixels right and 56 down from the view's corner: (383 + 64) / 8
        // = 55 and 56 / 8 = 7.
        assertEquals((383 + 64) / 8, GameCanvas.cursorTileX);
        assertEquals(56 / 8, GameCanvas.cursorTileY);
    }

    @Test
    public void fogHidesWhatNoUnitHasSeen() {
        int hero = GameCanvas.heroUnit[0];
        int x = GameCanvas.unitX[hero];
        int y = GameCanvas.unitY[hero];
        // The hero's own cell reads above 0, while the mirrored cell on the 64 by 48 map reads -1
        // because no unit has seen it.
        assertTrue(GameCanvas.getCell(x, y) > 0);
        assertEquals(-1, GameCanvas.getCell(63 - x, 47 - y));
    }

    @Test
    public void overviewOpensAndReturns() {
        // Key # opens the overview, input mode 1, where key 6 scrolls a full 64 pixels. Fire
        // returns to mode 0 with the cursor at the view's centre.
        Game.key(Canvas.KEY_POUND);
        assertEquals(1, GameCanvas.inputMode);
        int viewX = GameCanvas.viewX;
        Game.key(Canvas.KEY_NUM6);
        assertEquals(viewX + 64, GameCanvas.viewX);
        Game.key(Game.FIRE);
        assertEquals(0, GameCanvas.inputMode);
        assertEquals((GameCanvas.viewX + 64) / 8, GameCanvas.cursorTileX);
    }

    @Test
    public void selectAndOpenThePanel() {
        int worker = find(0);
        select(worker);
        Game.key(Game.FIRE);
        assertEquals(2, GameCanvas.inputMode);
        assertEquals(worker, GameCanvas.panelUnit);
        // The type-0 unit's second panel entry is 49, the build command BuildTest uses, and
        // choosing it enters input mode 3.
        assertEquals(49, GameCanvas.menuChoices[1]);
        Game.key(Canvas.KEY_NUM8);
        Game.key(Game.FIRE);
        assertEquals(3, GameCanvas.inputMode);
    }

    @Test
    public void aMoveArrivesAtItsTileByAPath() {
        int soldier = find(2);
        select(soldier);
        // freeTileNear gives a ground tile with no unit near five right and three up, so the move
        // can end exactly there.
        int[] to = freeTileNear(GameCanvas.unitX[soldier] + 5, GameCanvas.unitY[soldier] - 3);
        cursorTo(to[0], to[1]);
        Game.key(Game.FIRE);
        assertTrue(tickUntil(() -> GameCanvas.unitX[soldier] == to[0] && GameCanvas.unitY[soldier] == to[1], 400));
    }

    @Test
    public void pathGoesAroundAWallAndNotIntoAClosedPlace() {
        int soldier = find(2);
        int x = GameCanvas.unitX[soldier];
        int y = GameCanvas.unitY[soldier];
        GameCanvas.setViewTile(x - 8, y - 7);
        // Builds a wall seven tiles tall two columns right of the soldier. The destination two
        // tiles beyond it is cleared of units and set to 0.
        for (int wy = y - 3; wy <= y + 3; wy++) {
            GameCanvas.mapGrid[wy * 64 + x + 2] = ROCK;
        }
        int[] behind = {x + 4, y};
        GameCanvas.unitMap[y * 64 + x + 4] = -1;
        GameCanvas.mapGrid[y * 64 + x + 4] = 0;
        select(soldier);
        cursorTo(behind[0], behind[1]);
        Game.key(Game.FIRE);
        assertTrue(tickUntil(() -> GameCanvas.unitX[soldier] == behind[0] && GameCanvas.unitY[soldier] == behind[1], 600));

        int cx = behind[0] + 2;
        // Fills all eight neighbours of (cx, y) with rock, so no path reaches it. orderMoveTo
        // refuses, and the soldier stays where it is for 50 ticks.
        for (int d = -1; d <= 1; d++) {
            GameCanvas.mapGrid[(y + d) * 64 + cx - 1] = ROCK;
            GameCanvas.mapGrid[(y + d) * 64 + cx + 1] = ROCK;
            GameCanvas.mapGrid[(y - 1) * 64 + cx + d] = ROCK;
            GameCanvas.mapGrid[(y + 1) * 64 + cx + d] = ROCK;
        }
        assertFalse(GameCanvas.orderMoveTo(soldier, cx, y));
        Game.ticks(50);
        assertEquals(behind[0], GameCanvas.unitX[soldier]);
    }

    @Test
    public void anAttackRemovesTheEnemyUnit() {
        int hero = GameCanvas.heroUnit[0];
        int enemy = find(3);
        // Selected first: an enemy beside it can draw the hero off its tile while the cursor walks.
        select(hero);
        // Taken off the map, moved and put back in that order, so unitMap keeps pace with the
        // enemy's new tile three right of the hero.
        GameCanvas.takeOffMap(enemy);
        GameCanvas.setUnitPosition(enemy, GameCanvas.unitX[hero] + 3, GameCanvas.unitY[hero]);
        GameCanvas.putOnMap(enemy);
        int kills = GameCanvas.kills[0];
        int enemySoldiers = GameCanvas.unitsByType[3];
        cursorTo(GameCanvas.unitX[enemy], GameCanvas.unitY[enemy]);
        Game.key(Game.FIRE);
        // A removed slot no longer holds type 3. The kill and the type tally change by one each.
        assertTrue(tickUntil(() -> GameCanvas.unitType[enemy] != 3, 600));
        assertEquals(kills + 1, GameCanvas.kills[0]);
        assertEquals(enemySoldiers - 1, GameCanvas.unitsByType[3]);
    }

    @Test
    public void aPursuitThatCannotGoOnKeepsTheNewTarget() {
        int soldier = find(2);
        int x = GameCanvas.unitX[soldier];
        int y = GameCanvas.unitY[soldier];
        // Rock on all eight neighbours means the soldier cannot go on toward any target.
        for (int d = -1; d <= 1; d++) {
            GameCanvas.mapGrid[(y - 1) * 64 + x + d] = ROCK;
            GameCanvas.mapGrid[(y + 1) * 64 + x + d] = ROCK;
            GameCanvas.mapGrid[(y + d) * 64 + x - 1] = ROCK;
            GameCanvas.mapGrid[(y + d) * 64 + x + 1] = ROCK;
        }
        int attacker = find(1);
        // A type-1 unit in state 2 already targets the soldier. After pursueTarget the soldier's
        // target is that unit rather than the type-3 unit passed in.
        GameCanvas.unitState[attacker] = 2;
        GameCanvas.targetUnit[attacker] = (byte) soldier;
        GameCanvas.pursueTarget(soldier, find(3));
        assertEquals(attacker, GameCanvas.targetUnit[soldier]);
    }

    @Test
    public void markedUnitsAllMove() {
        int soldier = find(2);
        select(soldier);
        // Key 0 with a unit selected enters map mode 5, and key 3 then marks units, all of the
        // player's even types.
        Game.key(Canvas.KEY_NUM0);
        assertEquals(5, GameCanvas.mapMode);
        Game.key(Canvas.KEY_NUM3);
        int marked = 0;
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.unitMarked[i] == 1) {
                marked++;
                assertEquals(0, GameCanvas.unitType[i] & 1);
            }
        }
        assertTrue(marked > 1);
        int[] to = freeTileNear(GameCanvas.cursorTileX + 6, GameCanvas.cursorTileY);
        cursorTo(to[0], to[1]);
        Game.key(Game.FIRE);
        int[] moving = {0};
        for (int i = 0; i < 100; i++) {
            // Bit 64 of the state is set on each marked unit once fire orders the group move.
            if (GameCanvas.unitMarked[i] == 1 && (GameCanvas.unitState[i] & 64) != 0) {
                moving[0]++;
            }
        }
        assertEquals(marked, moving[0]);
        // The right soft key clears every mark.
        Game.rightSoft();
        for (int i = 0; i < 100; i++) {
            assertEquals(0, GameCanvas.unitMarked[i]);
        }
    }

    @Test
    public void damageRemovesAUnitAtZeroStrength() {
        int enemy = find(3);
        int hero = GameCanvas.heroUnit[0];
        int x = GameCanvas.unitX[enemy];
        int y = GameCanvas.unitY[enemy];
        short strength = GameCanvas.strength[enemy];
        // Damage of 1 leaves the unit and lowers its strength by 1. The full original strength
        // then exceeds what is left, so the unit is removed: with strength 30, one hit leaves 29
        // and the second of 30 ends it.
        assertFalse(GameCanvas.damageUnit(enemy, 1, hero));
        assertEquals(strength - 1, GameCanvas.strength[enemy]);
        int soldiers = GameCanvas.unitsByType[3];
        assertTrue(GameCanvas.damageUnit(enemy, strength, hero));
        assertEquals(-1, GameCanvas.unitType[enemy]);
        assertEquals(-1, GameCanvas.unitAt(x, y));
        assertEquals(soldiers - 1, GameCanvas.unitsByType[3]);
    }

    @Test
    public void experienceRaisesTheLevelAtItsThreshold() {
        int hero = GameCanvas.heroUnit[0];
        // Experience of exactly a hundred times tileData[413] leaves level 0, and one point more
        // reaches level 1.
        int threshold = GameCanvas.tileData[413] * 100;
        GameCanvas.heroExperience[0] = 0;
        GameCanvas.addExperience(hero, threshold);
        assertEquals(0, GameCanvas.unitLevel[hero]);
        GameCanvas.addExperience(hero, 1);
        assertEquals(1, GameCanvas.unitLevel[hero]);
    }
}
