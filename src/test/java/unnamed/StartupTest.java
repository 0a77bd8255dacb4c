package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {

	@Test
	public void newPlayerReachesTheMainMenuThroughLanguageSoundAndLoading() {
		final GameCanvas2 game = Emulator.startGame();
		Emulator.waitFor("the language question", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 2 && game.focusedItem == 2; }
		});
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the sound question", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 3 && game.focusedItem == 3; }
		});
		assertEquals("Deutsch chosen", 1, game.getOption(2));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("loading to finish", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 4 && game.checkCondition(5); }
		});
		assertEquals(283, ResourceManager.getLoadedCount());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 6 && game.focusedItem == 4; }
		});
	}
}
