/*
 * Plays one challenge slot end to end in the headless emulator, starting from a high-score record
 * written before the game loads it. The setup builds that record by hand and brings the game to
 * its main menu. The single test then reads each slot's medal frame from the challenge list and
 * the limits on the slot's screen. It raises the score between frames and checks the queued medal
 * banners, ends the run and accepts the name. Finally it reads the saved slot best back from the
 * record store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The challenges (mode 5): five slots of table 271, medals at their score limits, each slot's best kept in the high-score record. */
public class ChallengeTest {

	private static GameApp game;

	/** A player whose record holds a best of 100000 by MAX in slot 1 (silver: 60000, gold: 120000). */
	@BeforeClass
	public static void aPlayerWithASavedSlotBestStarts() throws Exception {
		// A fresh temporary user.home keeps the file-backed record store empty and separate from
		// other test classes.
		System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
		// The idle MIDlet provides the record store so the record exists before the game first
		// reads it.
		HighScoreTest.start("unnamed.Emulator$Idle");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The layout is an 8-byte name, a short cursor, then 50 entries and 5 slot bests, each a
		// length byte, that many chars and an int; the entries are nameless, so each takes 5
		// bytes.
		out.writeBytes("ACE\0\0\0\0\0");
		out.writeShort(2);
		for (int entry = 0; entry < 50; entry++) {
			out.writeByte(0);
			out.writeInt(0);
		}
		for (int slot = 0; slot < 5; slot++) {
			// writeChars writes 2 bytes per char, so slot 1's "MAX" takes 6 bytes after its length
			// byte of 3.
			out.writeByte(slot == 1 ? 3 : 0);
			out.writeChars(slot == 1 ? "MAX" : "");
			out.writeInt(slot == 1 ? 100000 : 0);
		}
		RecordStore store = RecordStore.openRecordStore("GalagaX_hsc", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		HighScoreTest.start("core.Tinlet");
		Emulator.waitFor("the game thread", () -> GameThread.instance != null);
		game = OptionsTest.toMainMenu((GameApp) GameThread.instance);
	}

	private static Object field(Class<?> owner, Object object, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** The medal frame (row 83) a slot shows in the challenge list. */
	private static int medalShown(int slot) throws Exception {
		MenuItem medal = game.currentMenu.findChild(9).getChild(slot).findChild(26).findChild(47);
		// The frame index is private, so reflection reads it.
		return (Integer) field(MenuItem.class, medal, "image");
	}

	private static int frame(int medal) {
		return ResourceManager.packTableEntry(83, medal);
	}

	/**
	 * Pausing keeps the write off a mid-frame state, and the sleep afterwards lets frames run so
	 * any medal is queued before the next jump.
	 */
	private static void scoreBetweenFrames(int score) {
		Emulator.betweenFrames(() -> Game.totalScore = score);
		GameThread.sleep(200);
	}

	@Test
	public void aSlotShowsItsLimitsAwardsMedalsAsTheScorePassesThemAndKeepsItsBest() throws Exception {
		game.handleAction(18 | 19 << 10);
		OptionsTest.until("the challenge list", 6, 19);
		assertEquals("no medal yet", frame(4), medalShown(0));
		assertEquals("the saved best of slot 1 is silver", frame(2), medalShown(1));

		Emulator.press(Emulator.FIRE);
		OptionsTest.until("the slot's screen", 6, 32);
		assertEquals("gold, silver, bronze", "80000 40000 20000", Strings.getText(84) + " " + Strings.getText(85) + " " + Strings.getText(86));
		assertEquals("No score yet", Strings.getText(game.currentMenu.findChild(9).getChild(5).getTextId()));

		Emulator.press(Emulator.FIRE);
		OptionsTest.until("the hint", 10, 48);
		Emulator.pastHint(game);
		assertEquals(5, Game.logic.state);
		assertEquals(0, Game.logic.levelIndex);
		// 25000 passes bronze (20000), 30000 passes nothing new, 45000 passes silver and 100000
		// passes gold, so a repeated banner would show up as a fourth entry.
		scoreBetweenFrames(25000);
		scoreBetweenFrames(30000);
		scoreBetweenFrames(45000);
		scoreBetweenFrames(100000);
		int[] queue = (int[]) field(Game.class, null, "bannerQueue");
		int[] frames = (int[]) field(Game.class, null, "bannerQueueFrame");
		String medals = "";
		for (int i = 0; i < queue.length; i++) {
			// Medal banners are marked by -1 in the queue, and their frame slot holds the medal.
			medals += queue[i] == -1 ? frames[i] + " " : "";
		}
		assertEquals("bronze, silver, gold banners, each once", "3 2 1 ", medals);

		Emulator.betweenFrames(() -> {
			Game.lives = 1;
			game.setPlayState(4);
		});
		Emulator.waitFor("game over", () -> Game.playState == 5);
		Emulator.press(Emulator.FIRE);
		Emulator.toResults(game);
		// Action 42 is the new-high-score choice, as in HighScoreTest.
		assertEquals("a new best for the slot", 42, game.focusedElement.getAction());
		Emulator.press(Emulator.FIRE);
		OptionsTest.until("the name entry", 9, 34);
		// The right soft key keeps the saved name ACE as it is.
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the challenge list again", 5, 19);
		assertEquals("gold", frame(1), medalShown(0));
		assertEquals(frame(2), medalShown(1));

		RecordStore store = RecordStore.openRecordStore("GalagaX_hsc", false);
		DataInputStream saved = ResourceManager.streamFromBytes(store.getRecord(1));
		store.closeRecordStore();
		// Skips the 8 name bytes, the 2 cursor bytes and 50 entries of 5 bytes, which is 260
		// bytes, to reach slot 0's best.
		saved.skipBytes(10 + 50 * 5);
		assertEquals(3, saved.readByte());
		assertEquals("ACE", "" + saved.readChar() + saved.readChar() + saved.readChar());
		assertEquals("the slot's best saved", Game.totalScore, saved.readInt());
	}
}
