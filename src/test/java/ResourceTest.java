/*
 * Checks what a stepped start leaves in the static tables: images, strings and tile data after
 * loading, then each of six levels loaded in turn through loadMap. Both tests share one start, so
 * the map test runs on assets that are already loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the game loads from /res: pack.bin through the start's loadAssets, the maps through loadMap. */
public class ResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so nothing is reloaded between tests.
        Game.startStepped();
    }

    @Test
    public void loadAssetsReadsImagesStringsAndTheDataTable() {
        for (int i = 0; i < 17; i++) {
            assertNotNull("image " + i, GameCanvas.getImage(i));
        }
        assertEquals(64, GameCanvas.getImage(0).getWidth());
        for (int i = 0; i < 142; i++) {
            assertNotNull("string " + i, GameCanvas.messages[i]);
        }
        assertEquals("New game", GameCanvas.messages[1]);
        assertEquals(519, GameCanvas.tileData.length);
        assertEquals(1, GameCanvas.tileData[60]);
        assertEquals(0, GameCanvas.tileData[0]);
    }

    @Test
    public void eachMapLoadsWithItsUnitsAndGoalPhase() {
        // Expected phase for each level index; for example, level 1 must load with phase 2.
        int[] phases = {0, 2, 1, 0, 3, 0};
        for (int level = 0; level < 6; level++) {
            // loadMap reads levelIndex, so it must be set before each call.
            GameCanvas.levelIndex = level;
            GameCanvas.loadMap();
            assertEquals("level " + level, phases[level], GameCanvas.phase);
            assertTrue(GameCanvas.heroUnit[0] >= 0);
            assertTrue(GameCanvas.unitsByType[9] > 0);
            int hero = GameCanvas.heroUnit[0];
            // The hero's stored coordinates must lead back to the hero through unitAt, so the unit
            // grid and the coordinate arrays agree.
            assertEquals(hero, GameCanvas.unitAt(GameCanvas.unitX[hero], GameCanvas.unitY[hero]));
            assertTrue(GameCanvas.briefing.length() > 0);
        }
    }
}
