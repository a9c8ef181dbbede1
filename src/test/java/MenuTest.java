/*
 * Drives the main menu's screens by keys and soft commands: menuScreen 0 is the menu, 1 the high
 * score, 3 help and 4 the new-game list. hideNotify pausing play to the menu is checked as well.
 * storeRecord writes the high score record that the menu and CampaignTest read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, help, high score and pause, through GameMidlet and the canvas's keys. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
    }

    @Test
    public void menuCursorWrapsAround() {
        GameCanvas.openMainMenu();
        // The menu has three entries here, so key 2 from entry 0 wraps to 2 and key 8 wraps back
        // to 0.
        Game.key(Canvas.KEY_NUM2);
        assertEquals(2, GameCanvas.selectedEntry);
        Game.key(Canvas.KEY_NUM8);
        assertEquals(0, GameCanvas.selectedEntry);
    }

    @Test
    public void helpScrollsAndReturns() {
        GameCanvas.openMainMenu();
        // The third entry opens help with messages[26]. It scrolls by itself over a few ticks, key
        // 8 adds 56 to the offset, and the left soft key returns to the menu.
        Game.keys(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Game.FIRE);
        assertEquals(3, GameCanvas.menuScreen);
        assertEquals(GameCanvas.messages[26], GameCanvas.layoutText);
        int offset = GameCanvas.scrollOffset;
        Game.ticks(5);
        assertTrue("help scrolls by itself", GameCanvas.scrollOffset > offset);
        offset = GameCanvas.scrollOffset;
        Game.key(Canvas.KEY_NUM8);
        assertEquals(offset + 56, GameCanvas.scrollOffset);
        Game.leftSoft();
        assertEquals(0, GameCanvas.menuScreen);
    }

    static void storeRecord(int value) throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.highScoreStoreName, true);
        // A big-endian int with only its low byte set, so values 0 to 255 read back unchanged
        // through readInt.
        byte[] record = {0, 0, 0, (byte) value};
        // The first value adds the record, and later values overwrite the record whose id the
        // enumeration returns first.
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, 4);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, 4);
        }
    }

    @Test
    public void highScoreShowsTheStoredRecord() throws Exception {
        storeRecord(7);
        GameCanvas.openMainMenu();
        Game.keys(Canvas.KEY_NUM8, Game.FIRE);
        assertEquals(1, GameCanvas.menuScreen);
        assertEquals(7, GameCanvas.highScore);
        Game.rightSoft();
        assertEquals(0, GameCanvas.menuScreen);
    }

    @Test
    public void newGameListsContinueOnlyWhileACampaignCanGoOn() {
        GameCanvas.gameInProgress = false;
        GameCanvas.openMainMenu();
        // With no game in progress, fire on the first entry opens a one-entry list. With one in
        // progress, the first entry is Resume, and the second entry opens a two-entry list.
        Game.key(Game.FIRE);
        assertEquals(4, GameCanvas.menuScreen);
        assertEquals(1, GameCanvas.menuEntryCount);
        Game.rightSoft();
        GameCanvas.gameInProgress = true;
        GameCanvas.levelIndex = 2;
        GameCanvas.openMainMenu();
        assertEquals("Resume", GameCanvas.messages[GameCanvas.menuEntries[0]]);
        Game.keys(Canvas.KEY_NUM8, Game.FIRE);
        assertEquals(2, GameCanvas.menuEntryCount);
        Game.rightSoft();
        // Clears gameInProgress again, which the test set for its second case.
        GameCanvas.gameInProgress = false;
    }

    @Test
    public void hidingTheCanvasPausesToTheMenu() {
        GameCanvas.setScreenState(GameCanvas.SS_GAME);
        // Hiding the canvas during play goes to the main menu, screen 0.
        GameCanvas.instance.hideNotify();
        assertEquals(GameCanvas.SS_MAIN_MENU, GameCanvas.screenState);
        assertEquals(0, GameCanvas.menuScreen);
    }
}
