/*
 * Types the codes from GameCanvas.cheatCodes on the keypad during level 1 play and checks their
 * effects, how a wrong digit or another key cancels a code being typed, and that an empty or
 * too-short save record is never resumed. start opens one campaign, and all tests share it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cheat codes typed on the keypad during play, and a save store with no game in it. */
public class CheatTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.startStepped();
        CampaignTest.newCampaign();
    }

    @Test
    public void moneyAndTheWholeMapByCode() {
        GameCanvas.gold[0] = 0;
        CampaignTest.type(GameCanvas.cheatCodes[1]);
        // Code 1 sets both gold and wood to 10000, and code 2 switches revealMap on and, typed
        // again, off.
        assertEquals(10000, GameCanvas.gold[0]);
        assertEquals(10000, GameCanvas.wood[0]);
        assertFalse(GameCanvas.revealMap);
        CampaignTest.type(GameCanvas.cheatCodes[2]);
        assertTrue(GameCanvas.revealMap);
        CampaignTest.type(GameCanvas.cheatCodes[2]);
        assertFalse(GameCanvas.revealMap);
        CampaignTest.type(GameCanvas.cheatCodes[0]);
        // Code 0 leaves the game in play, state 5.
        assertEquals(5, GameCanvas.gameState);
    }

    @Test
    public void aWrongDigitRestartsTheCodeAndAnOtherKeyCancelsAll() {
        GameCanvas.gold[0] = 0;
        int[] code = GameCanvas.cheatCodes[1];
        for (int i = 0; i < code.length - 1; i++) {
            Game.key(Canvas.KEY_NUM0 + code[i]);
        }
        // (last + 1) % 10 always differs from the last digit, so 9 becomes 0. Once the wrong digit
        // restarts the code, the right last digit alone no longer completes it.
        Game.key(Canvas.KEY_NUM0 + (code[code.length - 1] + 1) % 10);
        Game.key(Canvas.KEY_NUM0 + code[code.length - 1]);
        assertEquals(0, GameCanvas.gold[0]);
        for (int i = 0; i < code.length - 1; i++) {
            Game.key(Canvas.KEY_NUM0 + code[i]);
        }
        // The star key is not part of any code and drops the digits typed so far.
        Game.key(Canvas.KEY_STAR);
        Game.key(Canvas.KEY_NUM0 + code[code.length - 1]);
        assertEquals(0, GameCanvas.gold[0]);
    }

    @Test
    public void noResumeFromAnEmptyOrUnreadableStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.saveStoreName, true);
        // loadSavedGame reads from GameCanvas.saveStore, so the test points it at this store,
        // first empty and then holding a 3-byte record.
        GameCanvas.saveStore = store;
        assertFalse(GameCanvas.loadSavedGame());
        store.addRecord(new byte[] {1, 0, 0}, 0, 3);
        assertFalse(GameCanvas.loadSavedGame());
        GameCanvas.openMainMenu();
        // With no game to resume, the first menu entry is text id 1 rather than Resume.
        assertEquals(1, GameCanvas.menuEntries[0]);
        GameCanvas.gameInProgress = true;
    }
}
