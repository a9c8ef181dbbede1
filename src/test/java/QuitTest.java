import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The right soft key on the main menu quits: the thread stops, assets go, the game is saved. */
public class QuitTest {

    @Test
    public void quitSavesAndStopsTheThread() throws Exception {
        Game.start();
        GameCanvas.openMainMenu();
        Thread thread = GameCanvas.gameThread;
        GameCanvas.instance.commandAction(GameCanvas.rightCommand, GameCanvas.instance);
        thread.join(5000);
        assertNull(GameCanvas.gameThread);
        assertNull(GameCanvas.messages);
        RecordStore store = RecordStore.openRecordStore(GameCanvas.saveStoreName, false);
        assertTrue(store.getNumRecords() > 0);
        assertFalse(GameCanvas.gameInProgress);
    }
}
