package unnamed;

import org.microemu.app.Headless;

/** Test helper: runs a MIDlet in MicroEmulator headless, in this JVM, and presses keys on its canvas. */
final class Emulator {

	/**
	 * The negative key codes the canvas receives for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	/** A MIDlet that does nothing: the emulator's device and record stores without the game. */
	public static final class Idle extends javax.microedition.midlet.MIDlet {
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	static void start(String midlet) {
		// With the system class loader the MIDlet's classes are the test's own, so the statics the
		// tests read (GameThread.instance, Game) are the game's.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/program.jad", midlet });
	}

	/** Starts the game's MIDlet the way the emulator does, with the system class loader. */
	static GameApp startGame() {
		start("core.Tinlet");
		waitFor("the game thread", new Condition() {
			public boolean holds() {
				return GameThread.instance != null;
			}
		});
		return (GameApp) GameThread.instance;
	}

	static void waitFor(String what, Condition condition) {
		// Every wait gives up after 60 seconds and polls every 20 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			GameThread.sleep(20);
		}
	}

	/** From the end of a run to the results, past the achievements of the run when it has any. */
	static void toResults(final GameApp game) {
		waitFor("the results", new Condition() {
			long pressed;

			public boolean holds() {
				// Screen 11 holds the run's achievements. The soft key is pressed again every 2
				// seconds while it stays.
				if (game.currentScreen == 11 && System.currentTimeMillis() - pressed > 2000) {
					press(RIGHT_SOFT); // again after a while, if the first press came during the slide
					pressed = System.currentTimeMillis();
				}
				return game.currentScreen == 31 && game.focusedElement != null;
			}
		});
	}

	/** From a mode's hint to the ship in play, pressing the hint's soft key again when the first press came during the slide. */
	static void pastHint(final GameApp game) {
		press(RIGHT_SOFT);
		waitFor("the ship", new Condition() {
			// Starts from now because the first press has just been made.
			long pressed = System.currentTimeMillis();

			public boolean holds() {
				if (game.getState() == 10 && System.currentTimeMillis() - pressed > 2000) {
					press(RIGHT_SOFT);
					pressed = System.currentTimeMillis();
				}
				return Game.playState == 3 && game.getState() == 7;
			}
		});
	}

	/** Runs a change between two frames of the game thread. */
	static void betweenFrames(Runnable change) {
		// Pausing, then waiting 200 ms, lets the frame in progress finish, so the change never
		// lands in the middle of a frame.
		GameThread.instance.paused = true;
		GameThread.sleep(200);
		change.run();
		GameThread.instance.paused = false;
	}

	/** A key press and release, with time for the game thread to see both. */
	static void press(int keyCode) {
		CanvasScreen screen = CanvasScreen.getInstance();
		screen.keyPressed(keyCode);
		// 150 ms after each edge so the game thread polls the key both down and up.
		GameThread.sleep(150);
		screen.keyReleased(keyCode);
		GameThread.sleep(150);
	}
}
