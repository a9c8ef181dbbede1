/*
 * Checks the enemy's planner on level 1, and on the level that GoalTest.load(1) loads, by frame
 * ticks and by direct calls to its steps: recruiting, army goals, budget refusals, upgrades,
 * sending parties out and choosing build spots. Odd unit types are the enemy's and even types the
 * player's. enemyTroops and enemyGoesForThePlayer read the planner's effects from the unit arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The enemy's planner, run by the frame ticks. */
public class EnemyTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    @Before
    public void level1() {
        CampaignTest.newCampaign();
    }

    static int enemyTroops() {
        // Sums the odd types below 8: kinds 0 to 3 of side 1.
        return GameCanvas.unitsByType[1] + GameCanvas.unitsByType[3] + GameCanvas.unitsByType[5] + GameCanvas.unitsByType[7];
    }

    static boolean enemyGoesForThePlayer() {
        for (int i = 0; i < 100; i++) {
            int target = GameCanvas.targetUnit[i];
            // True for a live odd unit below type 8 whose target is a live even unit. A target of
            // -1 means the unit has none.
            if (GameCanvas.unitType[i] >= 0 && (GameCanvas.unitType[i] & 1) == 1 && GameCanvas.unitType[i] < 8
                    && target >= 0 && GameCanvas.unitType[target] >= 0 && (GameCanvas.unitType[target] & 1) == 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withMoneyAndABuildingTheEnemyRecruitsAndAttacks() {
        // Wins level 1 with the WIN digits and plays the next level, which has exactly one type-13
        // unit.
        CampaignTest.type(CampaignTest.WIN);
        Game.key(Game.FIRE);
        CampaignTest.briefingToPlay();
        assertEquals(1, GameCanvas.unitsByType[13]);
        // With 5000 gold and wood the enemy should add troops within 1500 ticks and send one at
        // the player within 6000.
        GameCanvas.gold[1] = 5000;
        GameCanvas.wood[1] = 5000;
        int troops = enemyTroops();
        assertTrue(MapTest.tickUntil(() -> enemyTroops() > troops, 1500));
        assertTrue(MapTest.tickUntil(EnemyTest::enemyGoesForThePlayer, 6000));
    }

    @Test
    public void strengthGoalsFollowTheEnemysUnits() {
        GameCanvas.computeArmyGoals();
        // planState[13] holds the soldier goal computeArmyGoals sets. Destroying the type-9 unit
        // lowers it by tileData[426].
        int soldiers = GameCanvas.planState[13];
        int hall = MapTest.find(9);
        GameCanvas.damageUnit(hall, 10000, GameCanvas.heroUnit[0]);
        GameCanvas.computeArmyGoals();
        assertEquals(soldiers - GameCanvas.tileData[426], GameCanvas.planState[13]);
    }

    @Test
    public void aPurchaseIsRefusedWithoutMoney() {
        GameCanvas.wood[1] = 0;
        GameCanvas.gold[1] = 0;
        int troops = enemyTroops();
        assertFalse(GameCanvas.tryRecruit(MapTest.find(9), 0));
        // Without money the budget check answers: 0, as the worker is taken into the wood workers
        // and not sent to build.
        assertEquals(0, GameCanvas.tryBuildUnit(5));
        assertEquals(2, GameCanvas.aiRole[GameCanvas.planState[1]]);
        assertEquals(-1, GameCanvas.targetUnit[GameCanvas.planState[1]]);
        // After 300 ticks without money the enemy's troop count is unchanged.
        Game.ticks(300);
        assertEquals(troops, enemyTroops());
    }

    @Test
    public void anUpgradeIsChosenForTheLevelThatIsNotFull() {
        GoalTest.load(1);
        int barracks = MapTest.find(13);
        // Attack bonus at levelLimits[6] and defense one below it leave room only for defense.
        // planUpgrade then picks 1 into planState[12] and the type-13 unit as the one to upgrade.
        GameCanvas.levelLimits[4] = 0;
        GameCanvas.levelLimits[7] = 0;
        GameCanvas.sideAttackBonus[1] = GameCanvas.levelLimits[6];
        GameCanvas.sideDefenseBonus[1] = GameCanvas.levelLimits[6] - 1;
        GameCanvas.planState[12] = -1;
        GameCanvas.gold[1] = 10000;
        GameCanvas.planUpgrade();
        assertEquals(1, GameCanvas.planState[12]);
        assertEquals(barracks, GameCanvas.upgradeUnit);
    }

    @Test
    public void everyIdlePartyLeaderIsSentOut() {
        // Takes the first two type-3 slots, the second found by scanning on from the first.
        int first = MapTest.find(3);
        int second = first + 1;
        while (GameCanvas.unitType[second] != 3) {
            second++;
        }
        for (int unit : new int[] {first, second}) {
            // Both become idle leaders in role 4 with no target, so sendPartiesOut must give each
            // of them one.
            GameCanvas.aiRole[unit] = 4;
            GameCanvas.unitState[unit] = 0;
            GameCanvas.targetUnit[unit] = -1;
        }
        GameCanvas.sendPartiesOut(MapTest.find(9));
        assertTrue(GameCanvas.targetUnit[first] >= 0);
        assertTrue(GameCanvas.targetUnit[second] >= 0);
    }

    @Test
    public void aPlacementRefusesAnOccupiedPlace() {
        int worker = MapTest.find(1);
        int hall = MapTest.find(9);
        int x = GameCanvas.unitX[hall];
        int y = GameCanvas.unitY[hall];
        // The type-9 unit's own tile is taken, so canPlace and tryPlace must both refuse it.
        assertFalse(GameCanvas.canPlace(x, y, 2, worker));
        assertFalse(GameCanvas.tryPlace(x, y, worker, 5, 2));
        // Clears the spot list and adds only that tile, so findBuildSpot must not answer with it.
        GameCanvas.spotCount = 0;
        GameCanvas.addBuildSpot(11, x, y);
        assertFalse(GameCanvas.findBuildSpot(worker, 2, 11) && GameCanvas.buildX == x && GameCanvas.buildY == y);
    }
}
