import javax.microedition.lcdui.Canvas;

/**
 * Drives the real GameMidlet in MicroEmulator headless, in the test's JVM: keys go through the
 * canvas's keyPressed and frames through GameCanvas.tick, as the game thread runs them.
 */
class Game {

    static final int FIRE = Canvas.KEY_NUM5;

    static void start() throws Exception {
        StartTest.startGame();
        StartTest.waitFor(() -> GameCanvas.loaded && GameCanvas.gameThread != null, 20000);
    }

    /** Starts the game and takes over its frames: the thread's loop ends and ticks are ours. */
    static void startStepped() throws Exception {
        start();
        Thread thread = GameCanvas.gameThread;
        GameCanvas.gameThread = null;
        thread.join(5000);
        GameCanvas.splashActive = false;
        ticks(1);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.tick();
        }
    }

    static void key(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        ticks(1);
        GameCanvas.instance.keyReleased(keyCode);
    }

    static void keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
    }

    static void leftSoft() {
        GameCanvas.instance.commandAction(GameCanvas.leftCommand, GameCanvas.instance);
        ticks(1);
    }

    static void rightSoft() {
        GameCanvas.instance.commandAction(GameCanvas.rightCommand, GameCanvas.instance);
        ticks(1);
    }
}
