/*
 * Plays the campaign through its own keys and checks the gameState it steps through: 0 intro text,
 * 1 briefing, 2 goal, 5 play, 6 won, 7 lost and 3 final text. WIN and LOSE are digit sequences
 * that, typed during play, end the level at once. newCampaign and briefingToPlay are shared as
 * setup by the other test classes. storedRecord reads the high score back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign through the program's own keys: intro, briefing, goal, play, the end screens. */
public class CampaignTest {

    /**
     * Typed during play, WIN takes gameState to 6. LOSE differs from it in four of its ten digits
     * and takes gameState to 7.
     */
    static final int[] WIN = {4, 2, 6, 2, 9, 4, 6, 6, 3, 7};
    static final int[] LOSE = {4, 2, 6, 2, 5, 6, 6, 7, 3, 7};

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    static void type(int[] digits) {
        for (int d : digits) {
            // The MIDP digit key codes run in order from KEY_NUM0, so digit 4 becomes KEY_NUM0 +
            // 4.
            Game.key(Canvas.KEY_NUM0 + d);
        }
    }

    /** Plays from the briefing of the level now loaded to gameState 5. */
    static void briefingToPlay() {
        // Precondition: the loaded level is on its briefing, state 1.
        assertEquals(1, GameCanvas.gameState);
        Game.key(Game.FIRE);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(GameCanvas.goalText, GameCanvas.layoutText);
        Game.key(Game.FIRE);
        assertEquals(5, GameCanvas.gameState);
    }

    static void newCampaign() {
        GameCanvas.openMainMenu();
        // With a game in progress the first menu entry is Resume, so key 8 moves past it. The
        // first fire then opens the new-game list and the second picks its first entry.
        if (GameCanvas.gameInProgress) {
            Game.key(Canvas.KEY_NUM8);
        }
        Game.keys(Game.FIRE, Game.FIRE);
        assertEquals(GameCanvas.SS_GAME, GameCanvas.screenState);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(GameCanvas.messages[25], GameCanvas.layoutText);
        Game.key(Game.FIRE);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(GameCanvas.briefing, GameCanvas.layoutText);
        briefingToPlay();
    }

    static int storedRecord() throws Exception {
        // Opening with false does not create the store, so the call fails if no score was ever
        // stored. readInt takes the record's first four bytes as a big-endian int, which is how
        // MenuTest.storeRecord writes them.
        RecordStore store = RecordStore.openRecordStore(GameCanvas.highScoreStoreName, false);
        byte[] data = store.getRecord(GameCanvas.findHighScoreRecordId());
        return new DataInputStream(new ByteArrayInputStream(data)).readInt();
    }

    @Test
    public void newCampaignReachesPlayOnLevelOne() {
        newCampaign();
        // Level 1 starts with type-1 units on the map and a hero for side 0.
        assertTrue(GameCanvas.unitsByType[1] > 0);
        assertTrue(GameCanvas.heroUnit[0] >= 0);
    }

    @Test
    public void wonLevelShowsStatsThenLevelTwoAndRaisesTheRecord() throws Exception {
        // Setting the record to 0 means any positive total after one win is a new record, and it
        // must reach the store.
        MenuTest.storeRecord(0);
        newCampaign();
        type(WIN);
        assertEquals(6, GameCanvas.gameState);
        assertTrue(GameCanvas.levelScores[0] > 0);
        assertEquals(GameCanvas.totalScores[0], GameCanvas.highScore);
        assertEquals(GameCanvas.highScore, storedRecord());
        Game.key(Game.FIRE);
        assertEquals(1, GameCanvas.levelIndex);
        briefingToPlay();
        // From level 2 play, key 8 passes Resume and fire opens a two-entry list. Its second entry
        // reopens the current level at its briefing, not level 1.
        GameCanvas.openMainMenu();
        Game.keys(Canvas.KEY_NUM8, Game.FIRE);
        assertEquals(2, GameCanvas.menuEntryCount);
        Game.keys(Canvas.KEY_NUM8, Game.FIRE);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void lostLevelReplaysTheSameLevel() {
        newCampaign();
        type(LOSE);
        assertEquals(7, GameCanvas.gameState);
        Game.key(Game.FIRE);
        assertEquals(0, GameCanvas.levelIndex);
        briefingToPlay();
        // A second loss and the right soft key leave for the main menu.
        type(LOSE);
        Game.rightSoft();
        assertEquals(GameCanvas.SS_MAIN_MENU, GameCanvas.screenState);
    }

    @Test
    public void sixthWonLevelEndsInTheFinalTextAndVictory() {
        newCampaign();
        // After each of the first five wins, fire loads the briefing of the next index. After the
        // sixth, fire leads to the final text, state 3, with no further briefing.
        for (int level = 1; level <= 6; level++) {
            type(WIN);
            assertEquals(6, GameCanvas.gameState);
            Game.key(Game.FIRE);
            if (level < 6) {
                assertEquals(level, GameCanvas.levelIndex);
                briefingToPlay();
            }
        }
        assertEquals(3, GameCanvas.gameState);
        assertEquals(GameCanvas.messages[27], GameCanvas.layoutText);
        Game.key(Game.FIRE);
        assertEquals(GameCanvas.SS_MAIN_MENU, GameCanvas.screenState);
        // The finished campaign clears gameInProgress, so the main menu no longer offers Resume.
        assertEquals(false, GameCanvas.gameInProgress);
    }

    @Test
    public void levelOneIsWonByFighting() {
        newCampaign();
        // Plays for at most 6000 ticks and stops as soon as the state leaves 5. Every 50 ticks it
        // sends the idle fighters out again.
        for (int tick = 0; tick < 6000 && GameCanvas.gameState == 5; tick++) {
            if (tick % 50 == 0) {
                orderIdleFightersToTheNearestEnemy();
            }
            Game.ticks(1);
        }
        assertEquals(6, GameCanvas.gameState);
        assertEquals(0, GameCanvas.unitsByType[1] + GameCanvas.unitsByType[3] + GameCanvas.unitsByType[9] + GameCanvas.unitsByType[11]);
    }

    /** What a player does with fire on an enemy, for each idle soldier, hero and ranged unit. */
    static void orderIdleFightersToTheNearestEnemy() {
        for (int u = 0; u < 100; u++) {
            int type = GameCanvas.unitType[u];
            // Keeps only idle units of type 2, 4 or 6, which are even and between 2 and 7. Type 0
            // is below the range, type 8 above it, and odd types belong to the other side.
            if (type < 2 || type > 7 || (type & 1) != 0 || GameCanvas.unitState[u] != 0) {
                continue;
            }
            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int e = 0; e < 100; e++) {
                int enemy = GameCanvas.unitType[e];
                // Enemies are odd types with kind (type >> 1) up to 8, that is types 1 to 17, and
                // empty slots at -1 are excluded. The strict comparison keeps the first of equally
                // near enemies.
                if (enemy >= 0 && (enemy & 1) == 1 && enemy >> 1 <= 8 && GameCanvas.distanceSq(u, GameCanvas.unitX[e], GameCanvas.unitY[e]) < bestDistance) {
                    best = e;
                    bestDistance = GameCanvas.distanceSq(u, GameCanvas.unitX[e], GameCanvas.unitY[e]);
                }
            }
            if (best >= 0) {
                // tryInteract with the enemy's tile and slot is the order that fire on that enemy
                // gives.
                GameCanvas.tryInteract(u, GameCanvas.unitX[best], GameCanvas.unitY[best], best);
            }
        }
    }
}
