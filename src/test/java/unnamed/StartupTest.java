/*
 * Follows a fresh start through choosing Deutsch, turning sound off and loading, to the main menu,
 * and then exits. The main menu's items are checked in order against the rows of items table 7,
 * along with focus movement and wrapping. After the game exits, the options record it saved is
 * read back. Unlike the other tests, it starts its own game and answers the questions with the
 * second choice.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {

	@Test
	public void newPlayerReachesTheMainMenuThroughLanguageSoundAndLoading() throws Exception {
		final GameApp game = Emulator.startGame();
		Emulator.waitFor("the language question", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 2 && game.currentScreen == 2; }
		});
		// The focused label uses font 0. After DOWN, the label that lost focus switches to font 2.
		assertEquals("the focused label takes the font drawn on the focus bar", 0, game.focusedElement.getFont());
		final MenuItem english = game.focusedElement;
		Emulator.press(Emulator.DOWN);
		assertEquals(2, english.getFont());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the sound question", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 3 && game.currentScreen == 3; }
		});
		assertEquals("Deutsch chosen", 1, game.getOption(2));
		// DOWN then FIRE picks the second answer to the sound question, which the saved record
		// below shows as sound off.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("loading to finish", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 4 && game.checkCondition(5); }
		});
		assertEquals(283, ResourceManager.getLoadedCount());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 6 && game.currentScreen == 4; }
		});
		MenuItem list = game.currentMenu.findChild(9);
		int shown = 0;
		// Rows of table 7 whose column 8 is 4, the main menu's screen number, must appear as
		// children in row order, with column 4 as the text id and column 3 as the action.
		for (int row = 0; row < ResourceManager.getHeight(7); row++) {
			if (ResourceManager.getValueAt(7, row, 8) == 4) {
				MenuItem item = list.getChild(shown++);
				assertEquals(ResourceManager.getValueAt(7, row, 4), item.getTextId());
				assertEquals(ResourceManager.getValueAt(7, row, 3), item.getAction());
			}
		}
		assertEquals("the items of the main menu in the items table", shown, list.getChildCount());
		assertEquals("Kampagne", Strings.getText(list.getChild(0).getTextId()));

		assertSame(list.getChild(0), game.focusedElement);
		Emulator.press(Emulator.DOWN);
		assertSame(list.getChild(1), game.focusedElement);
		// The first UP returns to item 0, and the second wraps to the last item, whose action 11
		// is Exit.
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		assertEquals("up from the first item wraps to Exit", 11, game.focusedElement.getAction());
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the game to exit", new Emulator.Condition() {
			// Exit has finished once GameThread.instance is cleared.
			public boolean holds() { return GameThread.instance == null; }
		});
		RecordStore options = RecordStore.openRecordStore("GalagaX_opt", false);
		DataInputStream saved = ResourceManager.streamFromBytes(options.getRecord(1));
		// 56 bytes hold 14 ints. Option 0 is sound and option 2 is the language; option 1 is
		// skipped unchecked.
		assertEquals("14 options", 56, options.getRecordSize(1));
		assertEquals("sound off", 0, saved.readInt());
		saved.readInt();
		assertEquals("the language a second start keeps", 1, saved.readInt());
	}
}
