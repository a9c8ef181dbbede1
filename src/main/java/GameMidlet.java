/*
 * Ties the MIDlet lifecycle to a GameCanvas built in the constructor: startApp shows it and starts
 * its game thread, pauseApp refreshes it, and destroyApp stops the thread before signalling
 * destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	GameCanvas core;

	/**
	 * Set by the constructor to the most recently built MIDlet.
	 */
	static GameMidlet instance = null;

	public GameMidlet() {
		System.gc();
		instance = this;

		// If construction throws, the trace is printed and core stays null.
		try {
			core = new GameCanvas(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void pauseApp() {
		GameCanvas.refresh();
	}

	public void showScreen(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	public void startApp() {
		System.gc();
		showScreen(core);
		GameCanvas.startGameThread();
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopGameThread();
		notifyDestroyed();
	}

	/**
	 * Goes through destroyApp, so the game thread stop is requested before notifyDestroyed.
	 */
	public void exitApp() {
		destroyApp(false);
	}
}
