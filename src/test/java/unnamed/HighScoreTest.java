package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test resets all data
public class HighScoreTest {

	static GameApp game;

	/** Starts a MIDlet with its record stores in files under user.home, as SecondStartTest does: they outlive the MIDlet. */
	static void start(String midlet) {
		// File record stores live under user.home, so a record written by one MIDlet is read by
		// the next one started in this JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/program.jad", midlet });
	}

	/** A new player's way to the main menu: English, no sound, loading, any key. */
	static void toMainMenu() {
		Emulator.waitFor("the language question", () -> game.getState() == 2);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the sound question", () -> game.getState() == 3);
		// Down then fire picks "no sound"; OptionsTest's way answers sound on.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// Condition 5 is tested together with state 4 as the end of loading.
		Emulator.waitFor("loading", () -> game.getState() == 4 && game.checkCondition(5));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", () -> game.getState() == 6 && game.currentScreen == 4);
	}

	/** The high-score record a player left: name ACE; in each category ten entries Rn, 11000 - 1000 n (times: 60000 + 1000 n). */
	@BeforeClass
	public static void aPlayerWithSavedScoresStarts() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
		start("unnamed.Emulator$Idle");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Eight zero-padded name bytes, then the cursor short (2: the last letter of ACE).
		out.writeBytes("ACE\0\0\0\0\0");
		out.writeShort(2);
		// Entries go rank by rank, all five categories of rank 1 first. Each "Rn" entry below 10
		// takes 1 + 4 + 4 = 9 bytes.
		for (int rank = 1; rank <= 10; rank++) {
			for (int category = 0; category < 5; category++) {
				out.writeByte(("R" + rank).length());
				out.writeChars("R" + rank);
				// Category 4 keeps times in ms: rank 1 is 61000, shown 1:01.00. The others score
				// 10000 down to 1000.
				out.writeInt(category == 4 ? 60000 + 1000 * rank : 11000 - 1000 * rank);
			}
		}
		// Five empty challenge slots, 5 bytes each.
		for (int slot = 0; slot < 5; slot++) {
			out.writeByte(0);
			out.writeInt(0);
		}
		RecordStore store = RecordStore.openRecordStore("GalagaX_hsc", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		start("core.Tinlet");
		Emulator.waitFor("the game thread", () -> GameThread.instance != null);
		game = (GameApp) GameThread.instance;
		toMainMenu();
	}

	/** The rows of the high-score screen: "rank: name score". */
	static String table() {
		StringBuffer rows = new StringBuffer();
		MenuItem list = game.currentMenu.findChild(9);
		for (int i = 0; i < list.getChildCount(); i++) {
			MenuItem row = list.getChild(i);
			rows.append(Strings.getText(row.findChild(32).getTextId()).trim() + Strings.getText(row.findChild(33).getTextId())
					+ " " + Strings.getText(row.findChild(35).getTextId()) + "\n");
		}
		return rows.toString();
	}

	@Test
	public void aRankingCampaignRunIsNamedOnTheKeypadAndSaved() throws Exception {
		game.handleAction(30); // level 1
		Emulator.waitFor("level 1", () -> game.getState() == 7);
		Emulator.betweenFrames(() -> {
			Game.lives = 1;
			Game.totalScore = 9500;
			game.setPlayState(4); // hit with the last life
		});
		Emulator.waitFor("game over", () -> Game.playState == 5);
		// At most five presses, stopping as soon as the game leaves play state 7.
		for (int i = 0; i < 5 && game.getState() == 7; i++) {
			Emulator.press(Emulator.FIRE); // past the level's intro and the game over
		}
		Emulator.waitFor("the achievement of this run (lost a life before two kills)", () -> game.currentScreen == 11);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the results", () -> game.currentScreen == 31 && game.focusedElement != null);
		assertEquals(42, game.focusedElement.getAction());
		assertEquals("New high score!", Strings.getText(game.focusedElement.getTextId()));

		Emulator.press(Emulator.FIRE);
		assertEquals("the keypad", 9, game.getState());
		// ACE + A (fire on the first key), + B (right, fire), the arrow (left from A wraps to it) deletes B
		int[] keys = { Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE };
		for (int key : keys) {
			Emulator.press(key);
		}
		Emulator.press(Emulator.RIGHT_SOFT); // done
		Emulator.waitFor("the campaign table", () -> game.currentScreen == 12);
		assertEquals("Campaign", Strings.getText(38));
		// 9500 ranks between 10000 and 9000, and R10 drops off the ten rows.
		assertEquals("1: R1 10000\n2: ACEA 9500\n3: R2 9000\n4: R3 8000\n5: R4 7000\n6: R5 6000\n7: R6 5000\n8: R7 4000\n9: R8 3000\n10: R9 2000\n",
				table());

		RecordStore store = RecordStore.openRecordStore("GalagaX_hsc", false);
		DataInputStream saved = ResourceManager.streamFromBytes(store.getRecord(1));
		byte[] name = new byte[8];
		saved.readFully(name);
		assertEquals("ACEA", new String(name, 0, 4));
		assertEquals("the cursor on the last letter", 3, saved.readShort());
		// Then rank 2 of the first category: length 4, 'A', three more chars (6 bytes), score.
		saved.skipBytes(5 * (1 + 4 + 4)); // rank 1 of the five categories
		assertEquals(4, saved.readByte());
		assertEquals('A', saved.readChar());
		saved.skipBytes(6);
		assertEquals(9500, saved.readInt());

		Emulator.press(Emulator.RIGHT_SOFT); // back
		Emulator.waitFor("the world choice", () -> game.currentScreen == 25);
	}

	/** Starts a mode as its menu item does and ends the run as the game does, with the lives, score and time given. */
	static void endRun(int modeAction, int lives, int score, int time) {
		game.handleAction(modeAction);
		Emulator.waitFor("the run", () -> game.getState() == 7);
		Emulator.betweenFrames(() -> {
			Game.lives = lives;
			Game.totalScore = score;
			Game.playTime = time;
			game.setGameState(6);
		});
		Emulator.toResults(game);
	}

	@Test
	public void equalScoresRankBelowTimesRankLowerFirstAndOthersGoToTheRetry() {
		// 9000 ties R2 and ranks below it, pushing R10 out so R9 ends the table.
		endRun(40 | 3 << 10, 0, 9000, 0); // survival
		assertEquals(42, game.focusedElement.getAction());
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the survival table", () -> game.currentScreen == 12);
		assertTrue(table(), table().startsWith("1: R1 10000\n2: R2 9000\n3: ACE"));
		assertTrue(table(), table().endsWith("10: R9 2000\n"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the survival menu", () -> game.currentScreen == 21);

		// 65500 ms fits after R5's 65000 and before R6's 66000.
		endRun(40 | 4 << 10, 3, 0, 65500); // time attack finished
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the time attack table", () -> game.currentScreen == 12);
		assertTrue(table(), table().startsWith("1: R1 1:01.00\n2: R2 1:02.00\n3: R3 1:03.00\n4: R4 1:04.00\n5: R5 1:05.00\n6: ACE"));
		assertTrue(table(), table().contains(" 1:05.50\n7: R6 1:06.00\n"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the time attack menu", () -> game.currentScreen == 23);

		// With no lives left the time attack is lost. Even a 1000 ms time gets the retry (27), not
		// a rank.
		endRun(40 | 4 << 10, 0, 0, 1000); // time attack lost
		assertEquals("no rank without finishing", 27, game.focusedElement.getAction());
		game.handleAction(37);
		// 500 is below the lowest campaign score, 1000, so no rank.
		endRun(30, 0, 500, 0); // campaign
		assertEquals(27, game.focusedElement.getAction());
		assertEquals("Retry", Strings.getText(game.focusedElement.getTextId()));

		game.handleAction(37); // main menu, options, reset all data, yes
		game.handleAction(18 | 8 << 10);
		game.handleAction(18 | 14 << 10);
		Emulator.waitFor("the reset question", () -> game.currentScreen == 14);
		game.handleAction(45);
		Emulator.waitFor("the options", () -> game.currentScreen == 8);
		// After the reset the time attack table holds its default times, not the saved ones.
		game.handleAction(48 | 4 << 10);
		Emulator.waitFor("the time attack table", () -> game.currentScreen == 12);
		assertTrue(table(), table().startsWith("1: --- 8:00.00\n2: --- 9:00.00\n"));
	}
}
