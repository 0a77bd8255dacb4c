/*
 * Starts campaign level 0 from the main menu through its menu action, then checks the tutorial
 * hint, pausing by key and by the host, and the star key's sound toggle. It reuses OptionsTest's
 * until and choose, which read OptionsTest's static game; toMainMenu sets that field, and it holds
 * the same instance as this class's field. Each test leaves through the pause menu with
 * backToMainMenu, so the next test starts on the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pausing a level, the sound key in play and the tutorial hints; each test starts a level from the main menu and ends back there. */
public class PauseTest {

	/**
	 * The same object as OptionsTest's game, because toMainMenu assigns both.
	 */
	private static GameApp game;

	@BeforeClass
	public static void mainMenu() {
		game = OptionsTest.toMainMenu(Emulator.startGame());
	}

	/** Runs an action as a menu item does, between two frames of the game thread. */
	private static void act(int action) {
		Emulator.betweenFrames(() -> game.handleAction(action));
	}

	/** Starts campaign level 0 (action 30 of its menu item) and presses fire until its intro text is gone. */
	private static void playFirstLevel() {
		act(30);
		// State 7 on screen 33 is the running level.
		OptionsTest.until("the level", 7, 33);
		// Game state 0 is the intro. Fire is pressed at most ten times while it lasts.
		for (int i = 0; i < 10 && Game.gameState == 0; i++) {
			Emulator.press(Emulator.FIRE);
		}
		// Gives the game thread half a second to run the level before the caller checks it.
		GameThread.sleep(500);
	}

	private static void backToMainMenu() {
		// The left soft key opens the pause menu, state 10 on screen 5. Item 399 leaves it for the
		// main menu.
		Emulator.press(Emulator.LEFT_SOFT);
		OptionsTest.until("the pause menu", 10, 5);
		OptionsTest.choose(399);
		OptionsTest.until("the main menu", 6, 4);
	}

	@Test
	public void tutorialIsShownOnceUntilItsFlagsAreReset() {
		playFirstLevel();
		OptionsTest.until("the tutorial hint", 10, 48);
		// Texts 83 and 325 hold the same string.
		assertEquals(Strings.getText(325), Strings.getText(83));
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the level going on", 7, 33);
		// Option 4 is the seen flag that closing the hint sets.
		assertEquals("seen", 1, game.getOption(4));
		backToMainMenu();

		playFirstLevel();
		// With the flag set, the level reaches game state 2 while still on screen 33, with no hint
		// in between.
		Emulator.waitFor("the waves", new Emulator.Condition() {
			public boolean holds() { return Game.gameState >= 2; }
		});
		assertEquals("no hint the second time", 33, game.currentScreen);
		backToMainMenu();

		OptionsTest.choose(394);
		OptionsTest.until("the options", 6, 8);
		// Item 404 in the options clears option 4, so the hint shows again on the next start.
		OptionsTest.choose(404);
		assertEquals(0, game.getOption(4));
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the main menu", 6, 4);
		playFirstLevel();
		OptionsTest.until("the tutorial hint again", 10, 48);
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the level going on", 7, 33);
		backToMainMenu();
	}

	@Test
	public void pauseKeyAndHostPauseStopTheLevelAndResumeGoesOnWhereItStood() throws Exception {
		playFirstLevel();
		// Whether the hint appears depends on flags left by earlier tests, so it is dismissed only
		// if present.
		if (game.getState() == 10) {
			Emulator.press(Emulator.RIGHT_SOFT);
		}
		OptionsTest.until("the level", 7, 33);
		Emulator.press(Emulator.LEFT_SOFT);
		OptionsTest.until("the pause menu", 10, 5);
		// Snapshot of the clock and the phase, taken once the pause menu is up.
		int time = Game.gameTime, state = Game.gameState;
		GameThread.sleep(500);
		assertEquals("the level stands still", time, Game.gameTime);
		OptionsTest.choose(373);
		OptionsTest.until("the level again", 7, 33);
		assertEquals(state, Game.gameState);
		GameThread.sleep(300);
		// Time advanced after resuming, but by less than 2000, so the half-second pause is not
		// added to the clock.
		assertTrue("the clock goes on from where it stood", Game.gameTime > time && Game.gameTime < time + 2000);

		// Calls the lifecycle methods as the host would. pauseApp has already switched the game to
		// state 10 by the time it returns.
		MIDletAccess host = MIDletBridge.getMIDletAccess((MIDlet) game.midlet);
		host.pauseApp();
		assertEquals(10, game.getState());
		host.startApp();
		OptionsTest.until("the pause menu after the host's pause", 10, 5);
		OptionsTest.choose(373);
		OptionsTest.until("the level again", 7, 33);
		backToMainMenu();
	}

	@Test
	public void starKeyInPlaySwitchesTheSound() throws Exception {
		playFirstLevel();
		if (game.getState() == 10) {
			Emulator.press(Emulator.RIGHT_SOFT);
		}
		OptionsTest.until("the level", 7, 33);
		// Reads the private static soundIcon by reflection; getInt(null) works because the field
		// is static.
		Field icon = GameApp.class.getDeclaredField("soundIcon");
		icon.setAccessible(true);
		Emulator.press('*');
		assertEquals(0, game.getOption(0));
		assertEquals("Sound: off", Strings.getText(380));
		assertEquals("the icon's frame for sound off", 1, icon.getInt(null));
		Emulator.press('*');
		assertEquals(1, game.getOption(0));
		assertEquals("the icon's frame for sound on", 0, icon.getInt(null));
		// Rows of the frame table are 7 values wide, so this reads column 1 of row 81.
		assertEquals("frame table row 81 is the two-frame icon", 2, ResourceManager.getTable()[81 * 7 + 1]);
		backToMainMenu();
	}
}
