/*
 * Drives a running game by simulated key presses through the options, language list, resets, about
 * screen and cheat input, and checks the results in game state, texts and saved record stores.
 * mainMenu runs once for the class, so every test starts on the main menu and has to end there,
 * because choose only steps downwards from wherever the focus stands. until polls until both the
 * game state and the current screen match. choose moves the focus by text id.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options, the about screen and the cheats, driven from the main menu; each test ends back on it. */
public class OptionsTest {

	/**
	 * The single game instance used by until and choose. PauseTest reaches this same field through
	 * toMainMenu, so its calls to these helpers act on its own game.
	 */
	private static GameApp game;

	/**
	 * Passes only when both numbers match at once; a matching state on another screen keeps it
	 * waiting.
	 */
	static void until(final String what, final int state, final int screen) {
		Emulator.waitFor(what, new Emulator.Condition() {
			public boolean holds() { return game.getState() == state && game.currentScreen == screen; }
		});
	}

	/** Moves down the list to the item labelled with the given text and presses fire. */
	static void choose(int text) {
		// The text id is checked before each press, so an item that is already focused gets no
		// DOWN press. The assertion fails on the eleventh check, after ten presses found nothing.
		for (int i = 0; game.focusedElement.getTextId() != text; i++) {
			assertTrue("no item with text " + text, i < 10);
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
	}

	private static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			Emulator.press(keys.charAt(i));
		}
	}

	/**
	 * Runs once for the whole class, so state changed by one test, such as options, language or
	 * cheats, is still there for the next.
	 */
	@BeforeClass
	public static void mainMenu() {
		toMainMenu(Emulator.startGame());
	}

	/** Answers the start-up questions of a started game: English, sound on. */
	static GameApp toMainMenu(GameApp started) {
		game = started;
		// Fire answers each question with its focused answer, which is the first one, as
		// StartupTest's DOWN press to reach the other choice shows.
		until("the language question", 2, 2);
		Emulator.press(Emulator.FIRE);
		until("the sound question", 3, 3);
		Emulator.press(Emulator.FIRE);
		// Loading has ended only when condition 5 holds as well as state 4.
		Emulator.waitFor("loading to finish", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 4 && game.checkCondition(5); }
		});
		Emulator.press(Emulator.FIRE);
		until("the main menu", 6, 4);
		return game;
	}

	@Test
	public void soundOptionShowsItsValueAndSaveSettingsStoresIt() throws Exception {
		// Text 394 is the Options item, as the English check in the language test shows.
		choose(394);
		until("the options", 6, 8);
		assertEquals("Sound: on", Strings.getText(game.focusedElement.getTextId()));
		// Fire on the focused sound item flips option 0 and rewrites its label.
		Emulator.press(Emulator.FIRE);
		assertEquals(0, game.getOption(0));
		assertEquals("Sound: off", Strings.getText(game.focusedElement.getTextId()));
		// Save settings writes the options record. Its first int is option 0, which is read back
		// below.
		choose(406);
		RecordStore store = RecordStore.openRecordStore("GalagaX_opt", false);
		DataInputStream saved = ResourceManager.streamFromBytes(store.getRecord(1));
		store.closeRecordStore();
		assertEquals("sound off in the record store", 0, saved.readInt());
		// After choosing, the shared string 380 itself reads "on" again, so the label text is
		// changed in the string table and not only on the item.
		choose(380);
		assertEquals("Sound: on", Strings.getText(380));
		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu again", 6, 4);
	}

	@Test
	public void languageSwitchChangesTheMenusAndTheWrappedTexts() {
		choose(394);
		until("the options", 6, 8);
		choose(403);
		until("the language list", 6, 2);
		choose(387);
		until("the options in German", 6, 8);
		assertEquals("Optionen", Strings.getText(394));
		assertEquals("Ton: an", Strings.getText(380));
		// After the switch, the last two entries of the wrapped 'press any key' lines add up to
		// the length of the German text 96.
		short[] lines = Game.pressKeyLines;
		assertEquals("'press any key' wrapped in the new language", Strings.getText(96).length(), lines[lines.length - 1] + lines[lines.length - 2]);
		choose(403);
		until("the language list", 6, 2);
		// Switching back to English matters because the other tests compare English strings.
		choose(386);
		until("the options in English", 6, 8);
		assertEquals("Options", Strings.getText(394));
		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu again", 6, 4);
	}

	@Test
	public void resetAllDataAndResetCampaignClearWhatTheySay() throws Exception {
		// Sets a level and a tutorial flag directly, so the reset has something to clear.
		Game.unlockedLevel = 3;
		game.setOption(5, 1);
		choose(394);
		until("the options", 6, 8);
		choose(405);
		until("the reset question", 6, 14);
		// Fire confirms the reset question on screen 14.
		Emulator.press(Emulator.FIRE);
		until("the options again", 6, 8);
		assertEquals(0, Game.unlockedLevel);
		assertEquals("tutorial seen flags cleared", 0, game.getOption(5));
		RecordStore store = RecordStore.openRecordStore("GalagaX_cmp", false);
		byte[] campaign = store.getRecord(1);
		store.closeRecordStore();
		// Checks the last byte of the saved campaign record.
		assertEquals("no level unlocked in the saved campaign", 0, campaign[campaign.length - 1]);

		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu", 6, 4);
		// Sets a level again, so the check after the new-campaign question shows it was cleared
		// there too.
		Game.unlockedLevel = 2;
		choose(391);
		until("the campaign menu", 6, 7);
		choose(402);
		until("the new campaign question", 6, 20);
		Emulator.press(Emulator.FIRE);
		until("the worlds", 6, 25);
		assertEquals(0, Game.unlockedLevel);
		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu again", 6, 4);
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		choose(408);
		until("the extras", 6, 10);
		choose(396);
		until("the about screen", 6, 6);
		// Child 7 of the about screen shows text 0. That text is built from the JAD's
		// MIDlet-Version property.
		assertEquals(0, game.currentMenu.findChild(7).getTextId());
		assertEquals("GalagaX\nVersion " + game.getAppProperty("MIDlet-Version"), Strings.getText(0));
		// Two backs are needed: the first leaves the about screen for the extras and the second
		// reaches the main menu.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu again", 6, 4);
	}

	@Test
	public void cheatOneTypedAfterHashOpensAllWorldsAndModesAndTypedAgainClosesThem() {
		// '#' followed by the full sequence flips cheat 1. Conditions 15 and 18 then hold.
		type("#1111");
		assertTrue(game.isCheatEnabled(1));
		assertTrue("modes open", game.checkCondition(15) && game.checkCondition(18));
		choose(391);
		until("the worlds", 6, 25);
		// Child 9 of the worlds screen holds the world items, and each one must be enabled.
		MenuItem worlds = game.currentMenu.findChild(9);
		for (int i = 0; i < worlds.getChildCount(); i++) {
			assertTrue("world " + i + " open", worlds.getChild(i).isEnabled());
		}
		Emulator.press(Emulator.RIGHT_SOFT);
		until("the main menu again", 6, 4);
		// The same sequence flips the cheat back off, so later tests see the worlds closed again.
		type("#1111");
		assertFalse(game.isCheatEnabled(1));
		assertFalse(game.checkCondition(15));
	}

	@Test
	public void onlyHashAndAFullSequenceOfTheTableSwitchACheat() {
		// "#1112" breaks the sequence, and "3333" has no '#' before it, so neither one may enable
		// any cheat.
		type("#1112");
		type("3333");
		// Table 274 has one row per cheat, so its height bounds the loop.
		for (int cheat = 0; cheat < ResourceManager.getHeight(274); cheat++) {
			assertFalse("cheat " + cheat, game.isCheatEnabled(cheat));
		}
		type("#3333");
		assertTrue("the flag Game tests for 'no enemy fire'", game.isCheatEnabled(3));
		// Cheat 3 toggles like cheat 1, and the test leaves it off.
		type("#3333");
		assertFalse(game.isCheatEnabled(3));
	}
}
