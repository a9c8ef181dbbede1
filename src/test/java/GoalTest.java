/*
 * Checks checkGoal for each goal phase: 0 while the level goes on, 1 when it is won and -1 when it
 * is lost. load sets levelIndex and calls loadMap directly, with no menus. killAll destroys every
 * unit of one side within a range of kinds, taking the type's low bit as the side and the rest as
 * the kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** checkGoal for each goal phase, on the levels that use it. */
public class GoalTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    static void load(int level) {
        GameCanvas.levelIndex = level;
        GameCanvas.loadMap();
    }

    static void killAll(int side, int fromKind, int toKind) {
        // The attacker is the first unit of the other side: type 1 when side 0 is hit, type 0
        // otherwise.
        int attacker = MapTest.find(side == 0 ? 1 : 0);
        for (int i = 0; i < 100; i++) {
            int type = GameCanvas.unitType[i];
            // For type 7, 7 & 1 = 1 gives side 1 and 7 >> 1 = 3 gives kind 3.
            if (type >= 0 && (type & 1) == side && type >> 1 >= fromKind && type >> 1 <= toKind) {
                GameCanvas.damageUnit(i, 10000, attacker);
            }
        }
    }

    @Test
    public void phase0DestroyTheEnemysUnits() {
        load(0);
        assertEquals(0, GameCanvas.checkGoal());
        // Killing the enemy's kinds 0 to 3 is not enough. Kinds 4 to 8 must go as well before the
        // level is won.
        killAll(1, 0, 3);
        assertEquals(0, GameCanvas.checkGoal());
        killAll(1, 4, 8);
        assertEquals(1, GameCanvas.checkGoal());
        load(0);
        // Losing every unit of side 0 loses the level.
        killAll(0, 0, 8);
        assertEquals(-1, GameCanvas.checkGoal());
    }

    @Test
    public void phase1FreeTheEnclosedUnit() {
        load(2);
        int enclosed = GameCanvas.trappedUnit;
        assertTrue(GameCanvas.isSurrounded(enclosed));
        assertEquals(0, GameCanvas.checkGoal());
        int x = GameCanvas.unitX[enclosed];
        int y = GameCanvas.unitY[enclosed];
        // Map cells are indexed y * 64 + x, so this writes 6 into the cell right of the enclosed
        // unit. That opening frees it and wins.
        GameCanvas.mapGrid[y * 64 + x + 1] = 6;
        assertEquals(1, GameCanvas.checkGoal());
        load(2);
        // Destroying the enclosed unit loses the level.
        GameCanvas.damageUnit(GameCanvas.trappedUnit, 10000, MapTest.find(1));
        assertEquals(-1, GameCanvas.checkGoal());
        // A map that sets phase 1 with no enclosed unit has no unit to free.
        load(0);
        // setPhase(1) on level 1 finds no enclosed unit, leaves trappedUnit at -1, and the goal
        // answers lost.
        GameCanvas.setPhase(1);
        assertEquals(-1, GameCanvas.trappedUnit);
        assertEquals(-1, GameCanvas.checkGoal());
    }

    @Test
    public void phase2BuildTheListedUnits() {
        load(1);
        assertEquals(0, GameCanvas.checkGoal());
        for (int kind = 0; kind < 9; kind++) {
            // kind * 2 is the player's type of each kind, and raising each tally to at least
            // goalCounts[kind] meets the list.
            GameCanvas.unitsByType[kind * 2] = Math.max(GameCanvas.unitsByType[kind * 2], GameCanvas.goalCounts[kind]);
        }
        assertEquals(1, GameCanvas.checkGoal());
    }

    @Test
    public void phase3RemoveTheEnemysHero() {
        load(4);
        // The level at index 4 has a hero for side 1, and removing it wins.
        int hero = GameCanvas.heroUnit[1];
        assertTrue(hero >= 0);
        assertEquals(0, GameCanvas.checkGoal());
        GameCanvas.damageUnit(hero, 10000, GameCanvas.heroUnit[0]);
        assertEquals(1, GameCanvas.checkGoal());
    }
}
