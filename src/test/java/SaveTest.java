/*
 * Runs a whole save-and-resume cycle in the emulator with file-backed record stores. It starts a
 * game, marks the wood count, lets play run, and quits to the main menu and then out of the game.
 * It then resets the statics to a cold state, starts again, and compares units, exploration and
 * view with what was captured before quitting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Quitting during play saves the game; the next start offers resume and goes on from there. */
public class SaveTest {

    /**
     * Press and release the key, then wait until at least two more frames have passed so the game
     * thread has handled it; after 2000 ms the wait gives up without failing.
     */
    static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        int frame = GameCanvas.frameCounter;
        StartTest.waitFor(() -> GameCanvas.frameCounter > frame + 1, 2000);
    }

    /**
     * Negative visibility maps to 0 and any other value to 1, so only the explored flag of each
     * cell is compared.
     */
    static byte[] explored() {
        byte[] seen = new byte[3072];
        for (int i = 0; i < 3072; i++) {
            seen[i] = (byte) (GameCanvas.visibility[i] < 0 ? 0 : 1);
        }
        return seen;
    }

    /** What a new virtual machine would hold before the MIDlet starts. */
    static void freshStatics() {
        GameCanvas.resetUnits();
        GameCanvas.clearMap();
        GameCanvas.wood[0] = GameCanvas.gold[0] = 0;
        GameCanvas.levelIndex = 0;
        GameCanvas.gameInProgress = false;
        GameCanvas.loaded = false;
        GameCanvas.screenState = GameCanvas.SS_SPLASH;
        // Quitting leaves messages null, as QuitTest checks, so a fresh array is restored before
        // the second start.
        GameCanvas.messages = new String[142];
        GameCanvas.resourceIndex = 0;
        GameCanvas.saveStore = null;
    }

    @Test
    public void quitSavesAndTheNextStartResumes() throws Exception {
        // A new home directory keeps the file store empty, so the second start can only resume
        // this run's save.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        StartTest.startGame("--rms", "file");
        StartTest.waitFor(() -> GameCanvas.loaded && GameCanvas.gameThread != null, 20000);
        StartTest.waitFor(() -> GameCanvas.screenState == GameCanvas.SS_MAIN_MENU, 10000);
        press(Game.FIRE);
        press(Game.FIRE);
        // Each FIRE here moves gameState up one step from 0 to 2, and the last press leaves it at
        // 5.
        for (int state = 0; state < 3; state++) {
            assertEquals(state, GameCanvas.gameState);
            press(Game.FIRE);
        }
        assertEquals(5, GameCanvas.gameState);
        // A marker value that only a restored save can bring back.
        GameCanvas.wood[0] = 1234;
        press(Canvas.KEY_NUM6);
        int frame = GameCanvas.frameCounter;
        StartTest.waitFor(() -> GameCanvas.frameCounter > frame + 100, 30000);
        // One right command may not reach the menu, so it is repeated with a 500 ms wait each
        // time.
        while (GameCanvas.screenState != GameCanvas.SS_MAIN_MENU) {
            GameCanvas.instance.commandAction(GameCanvas.rightCommand, GameCanvas.instance);
            StartTest.waitFor(() -> GameCanvas.screenState == GameCanvas.SS_MAIN_MENU, 500);
        }

        byte[] types = GameCanvas.unitType.clone();
        byte[] xs = GameCanvas.unitX.clone();
        byte[] ys = GameCanvas.unitY.clone();
        byte[] seen = explored();
        int viewX = GameCanvas.viewX;
        Thread thread = GameCanvas.gameThread;
        while (GameCanvas.gameThread != null) {
            GameCanvas.instance.commandAction(GameCanvas.rightCommand, GameCanvas.instance);
            StartTest.waitFor(() -> GameCanvas.gameThread == null, 500);
        }
        thread.join(5000);

        freshStatics();
        StartTest.startGame("--rms", "file");
        StartTest.waitFor(() -> GameCanvas.loaded, 20000);
        StartTest.waitFor(() -> GameCanvas.screenState == GameCanvas.SS_MAIN_MENU, 10000);
        // Message index 0 comes first instead of "New game", which is index 1, so the menu offers
        // resume.
        assertEquals(0, GameCanvas.menuEntries[0]);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(1234, GameCanvas.wood[0]);
        assertEquals(viewX, GameCanvas.viewX);
        assertArrayEquals(types, GameCanvas.unitType);
        assertArrayEquals(xs, GameCanvas.unitX);
        assertArrayEquals(ys, GameCanvas.unitY);
        assertArrayEquals(seen, explored());
        assertTrue(GameCanvas.unitAt(xs[GameCanvas.heroUnit[0]], ys[GameCanvas.heroUnit[0]]) >= 0);
        press(Game.FIRE);
        assertEquals(GameCanvas.SS_GAME, GameCanvas.screenState);
        assertEquals(5, GameCanvas.gameState);
        int frame2 = GameCanvas.frameCounter;
        StartTest.waitFor(() -> GameCanvas.frameCounter > frame2 + 20, 5000);
        assertEquals(5, GameCanvas.gameState);
    }
}
