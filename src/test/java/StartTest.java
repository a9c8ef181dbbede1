import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts GameMidlet in MicroEmulator headless, in this JVM, as the README's start command does. */
public class StartTest {

    static void startGame() throws Exception {
        startGame("--rms", "memory");
    }

    /** The README's headless start, with the given options before the MIDlet's class name. */
    static void startGame(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = java.util.Arrays.copyOf(options, options.length + 3);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "GameMidlet";
        org.microemu.app.Headless.main(args);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void startRunsInitGameToItsEndAndReachesTheMenu() throws Exception {
        startGame();
        waitFor(() -> GameCanvas.loaded, 20000);
        assertTrue(GameCanvas.loaded);
        // openMainMenu sets the screen state before it fills the entries.
        waitFor(() -> GameCanvas.screenState == GameCanvas.SS_MAIN_MENU && GameCanvas.menuEntryCount >= 3, 10000);
        assertEquals(GameCanvas.SS_MAIN_MENU, GameCanvas.screenState);
        assertEquals("New game", GameCanvas.messages[GameCanvas.menuEntries[0]]);
        assertEquals("Back", GameCanvas.rightCommand.getLabel());
    }
}
