/*
 * Drives level 1 by key presses and frame ticks to check building, recruiting, gathering and the
 * caps on unit counts. Before each test, level1 closes any open dialog and starts a fresh
 * campaign. The tests find units by type with MapTest.find, run panel commands through command,
 * and tally the 100 unit slots with count. Waits go through MapTest.tickUntil with a tick limit,
 * so a stalled action fails the assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Building, recruiting and gathering on level 1, through the unit panel and frame ticks. */
public class BuildTest {

    /**
     * Once per class, Game.startStepped stops the game thread, so each frame after that runs only
     * when a test ticks it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    @Before
    public void level1() {
        // A dialog left open by an earlier test would take the keys meant for newCampaign, and
        // fire closes it, as the no-money test shows with dialogId going back to -1.
        if (GameCanvas.dialogId >= 0) {
            Game.key(Game.FIRE);
        }
        CampaignTest.newCampaign();
    }

    /** Opens the unit's panel and runs the command with the given text id. */
    static void command(int unit, int choice) {
        MapTest.select(unit);
        Game.key(Game.FIRE);
        // Fire on the selected unit opens its panel, input mode 2, which is where menuChoices and
        // choiceCursor apply.
        assertEquals(2, GameCanvas.inputMode);
        // Key 8 steps the panel cursor down until the entry under it holds the wanted text id, and
        // fire then runs that entry.
        while (GameCanvas.menuChoices[GameCanvas.choiceCursor] != choice) {
            Game.key(Canvas.KEY_NUM8);
        }
        Game.key(Game.FIRE);
    }

    static int count(int type) {
        int n = 0;
        // Removed units leave type -1, so a count for any type of 0 or more skips empty slots.
        for (int i = 0; i < 100; i++) {
            if (GameCanvas.unitType[i] == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aWorkerPlacesAndFinishesAFarm() {
        int worker = MapTest.find(0);
        int farms = count(10);
        int wood = GameCanvas.wood[0];
        command(worker, 49);
        // Command 49 leaves input mode 3 with buildKind 5, and fire then enters placement, map
        // mode 2.
        assertEquals(3, GameCanvas.inputMode);
        assertEquals(5, GameCanvas.buildKind);
        Game.key(Game.FIRE);
        assertEquals(2, GameCanvas.mapMode);
        int[] spot = null;
        // Searches rings that start two rows above the unit and widen by one each time. For r = 2
        // it tries x from unitX-2 to unitX+2 on row unitY-2, then r = 3, and it stops at the first
        // tile where canPlace accepts size 2.
        for (int r = 2; spot == null; r++) {
            for (int d = -r; d <= r && spot == null; d++) {
                int x = GameCanvas.unitX[worker] + d;
                int y = GameCanvas.unitY[worker] - r;
                if (GameCanvas.canPlace(x, y, 2, worker)) {
                    spot = new int[] {x, y};
                }
            }
        }
        MapTest.cursorTo(spot[0], spot[1]);
        Game.key(Game.FIRE);
        // A placement that is taken drops back to cursor mode 1.
        assertEquals(1, GameCanvas.mapMode);
        assertTrue(MapTest.tickUntil(() -> count(10) == farms + 1, 600));
        // The charge is a hundred times tileData[152]; an entry of 3 would take 300 wood.
        assertEquals(wood - GameCanvas.tileData[152] * 100, GameCanvas.wood[0]);
        int farm = GameCanvas.unitAt(spot[0], spot[1]);
        assertEquals(10, GameCanvas.unitType[farm]);
        // The new unit sits on the chosen tile, and the test counts state 0 within 600 ticks as
        // finished.
        assertTrue(MapTest.tickUntil(() -> GameCanvas.unitState[farm] == 0, 600));
    }

    @Test
    public void aRecruitAppearsAndCostsItsPrice() {
        int hall = MapTest.find(8);
        GameCanvas.damageUnit(MapTest.find(2), 1000, hall);
        int workers = count(0);
        // With 1000 gold the price is within reach, and the charge is taken when the order is
        // given, before the recruit appears.
        GameCanvas.gold[0] = 1000;
        command(hall, 55);
        assertEquals(1000 - GameCanvas.recruitCosts[0], GameCanvas.gold[0]);
        assertTrue(MapTest.tickUntil(() -> count(0) == workers + 1, 400));
        // unitsByType must keep pace with the slots, so it rises by the same one.
        assertEquals(workers + 1, GameCanvas.unitsByType[0]);
    }

    @Test
    public void withoutMoneyTheDialogShowsAndNothingIsCharged() {
        int hall = MapTest.find(8);
        // Ten gold is short of the price, so the order shows dialog 93, charges nothing, and
        // leaves the hall at state 0 once fire closes the dialog.
        GameCanvas.gold[0] = 10;
        command(hall, 55);
        assertEquals(10, GameCanvas.gold[0]);
        assertEquals(93, GameCanvas.dialogId);
        Game.key(Game.FIRE);
        assertEquals(-1, GameCanvas.dialogId);
        assertEquals(0, GameCanvas.unitState[hall]);
    }

    @Test
    public void aGatherersTripRaisesTheMoney() {
        int worker = MapTest.find(0);
        int mine = MapTest.find(18);
        int gold = GameCanvas.gold[0];
        MapTest.select(worker);
        MapTest.cursorTo(GameCanvas.unitX[mine], GameCanvas.unitY[mine]);
        Game.key(Game.FIRE);
        // Fire on the mine orders the selected unit there, and the gold rises only after a trip,
        // which can take up to 3000 ticks.
        assertTrue(MapTest.tickUntil(() -> GameCanvas.gold[0] > gold, 3000));
    }

    @Test
    public void theCapsOnUnitsAndHeroes() {
        int hall = MapTest.find(8);
        GameCanvas.sideUnitCount[0] = 50;
        // At a count of 50 for side 0, spawnUnit refuses type 0 and answers -1.
        assertEquals(-1, GameCanvas.spawnUnit((byte) 0));
        GameCanvas.sideUnitCount[0] = 10;
        GameCanvas.sideMobileCount[0] = 32;
        // A mobile count of 32 refuses type 2, and sideUnitCount stays at 10, so a refused spawn
        // is not counted.
        assertEquals(-1, GameCanvas.spawnUnit((byte) 2));
        assertEquals(10, GameCanvas.sideUnitCount[0]);
        GameCanvas.sideMobileCount[0] = 5;
        // With the mobile count back at 5, finishTraining still answers false for the hall with 2.
        assertEquals(false, GameCanvas.finishTraining(hall, 2));
    }
}
