/*
 * Plays the real game headlessly to check achievements end to end. The class setup writes a saved
 * achievement record before the game starts, so the game loads 99 kills toward achievement 5 and
 * 10 stingers toward achievement 7. The first test clears level 1, checks this run's achievement
 * list and the bytes saved back, then browses the full achievement screen. The second test keeps
 * working on the same game and the same static Game arrays, so the tests must run in name order,
 * which the sorter fixes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.graphics.MIDP20Graphics;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the second test unlocks more
public class AchievementTest {

	static GameApp game;

	/** The achievement record a player left: 99 of the 100 kills of achievement 5, 10 of the 50 stingers of 7. */
	@BeforeClass
	public static void aPlayerWithSavedProgressStarts() throws Exception {
		// A fresh temporary home under target, so saves from earlier runs are not found.
		System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
		// The idle MIDlet runs first so the record store can be written before the game itself
		// reads it.
		HighScoreTest.start("unnamed.Emulator$Idle");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One entry per achievement, 39 in all: an int progress and a boolean unlocked flag, all
		// locked here, followed by 15 more zero bytes.
		for (int i = 0; i < 39; i++) {
			out.writeInt(i == 5 ? 99 : i == 7 ? 10 : 0);
			out.writeBoolean(false);
		}
		out.write(new byte[15]);
		// Passing true creates the store; as its first record this becomes record 1, which the
		// first test reads back.
		RecordStore store = RecordStore.openRecordStore("GalagaX_ach", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		HighScoreTest.start("core.Tinlet");
		// The game thread's instance is polled for, then shared with HighScoreTest so that its
		// toMainMenu drives this game.
		Emulator.waitFor("the game thread", () -> GameThread.instance != null);
		game = HighScoreTest.game = (GameApp) GameThread.instance;
		HighScoreTest.toMainMenu();
	}

	/** The text shown under the focused row of the achievements screen. */
	static String detail() {
		// Child 45 of the focused row holds the detail text; getText fills in its parameters, such
		// as the progress shown as "11 / 50".
		return Strings.getText(game.focusedElement.findChild(45).getTextId());
	}

	@Test
	public void finishingLevel1AndTheHundredthKillUnlockListAndSave() throws Exception {
		game.handleAction(30); // level 1
		// State 7 is the running level.
		Emulator.waitFor("level 1", () -> game.getState() == 7);
		Emulator.betweenFrames(() -> {
			game.progressAchievement(5); // a kill, as Game.killEnemy counts them
			game.progressAchievement(7); // of a stinger
			game.setGameState(6); // the last wave is gone, three lives left
		});
		// Achievement 5 reaches 100, which unlocks Hunter, and clearing level 1 unlocks Blue
		// Nebula 1, so exactly these two rows are listed.
		Emulator.waitFor("the achievements of this run", () -> game.currentScreen == 11);
		MenuItem list = game.currentMenu.findChild(9);
		assertEquals(2, list.getChildCount());
		assertEquals("Hunter", Strings.getText(list.getChild(0).findChild(42).getTextId()));
		assertEquals("Blue Nebula 1", Strings.getText(list.getChild(1).findChild(42).getTextId()));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the results", () -> game.currentScreen == 31);

		RecordStore store = RecordStore.openRecordStore("GalagaX_ach", false);
		DataInputStream saved = ResourceManager.streamFromBytes(store.getRecord(1));
		// Walks the record: achievement 0 is at 1 and unlocked; skipping 20 bytes passes
		// achievements 1 to 4 at 5 bytes each; achievement 5 is at 100 and unlocked; 5 more bytes
		// pass achievement 6; achievement 7 is at 11 and still locked.
		assertEquals(1, saved.readInt());
		assertTrue("achievement 0 saved unlocked", saved.readBoolean());
		saved.skipBytes(4 * 5);
		assertEquals(100, saved.readInt());
		assertTrue(saved.readBoolean());
		saved.skipBytes(5);
		assertEquals(11, saved.readInt());
		assertFalse(saved.readBoolean());

		// Action 37 returns to the main menu, screen 4, and action 50 opens the list of all 39
		// achievements.
		game.handleAction(37);
		Emulator.waitFor("the main menu", () -> game.currentScreen == 4);
		game.handleAction(50);
		Emulator.waitFor("all achievements", () -> game.currentScreen == 11 && game.focusedElement != null);
		assertEquals(39, game.currentMenu.findChild(9).getChildCount());
		assertEquals("unlocked: its text", "First level cleared!", detail());
		Emulator.press(Emulator.DOWN);
		assertEquals("hidden: the hint, no progress", "Clear Green Belt 5. Unlocks a new mode.", detail());
		// Six more presses reach row 7, the stinger achievement, whose detail text appends its
		// progress.
		for (int i = 1; i < 7; i++) {
			Emulator.press(Emulator.DOWN);
		}
		assertEquals("Destroy 50 stingers.\n11 / 50", detail());
	}

	@Test
	public void progressCountsUpOrDownToGoalsAndTimeThresholdsOnceAndUnlocksTheModes() throws Exception {
		// Reflection turns achievement 23 into one that counts down, from 9 to its goal 7, while
		// 13 counts up from 23 to 25.
		Field direction = Game.class.getDeclaredField("achievementDirection");
		direction.setAccessible(true);
		((int[]) direction.get(null))[23] = 1; // 23 counted down from 9 to its goal 7
		Game.achievementProgress[23] = 9;
		Game.achievementProgress[13] = 23;
		int[] expected = { 8, 24, 7, 25, 7, 25 };
		// Traced: the pairs are 8 and 24, then 7 and 25 with both unlocked, then still 7 and 25,
		// so progress stops at the goal and each unlocks only once.
		for (int i = 0; i < 6; i += 2) {
			game.progressAchievement(23);
			game.progressAchievement(13);
			assertEquals(expected[i], Game.achievementProgress[23]);
			assertEquals(expected[i + 1], Game.achievementProgress[13]);
			assertEquals(i > 0, Game.achievementUnlocked[23]);
			assertEquals(i > 0, Game.achievementUnlocked[13]);
		}

		// The action 40 carries 1 in the bits from 10 up; per the label, this starts arcade, which
		// condition 15 still locks.
		assertFalse("arcade locked", game.checkCondition(15));
		game.handleAction(40 | 1 << 10); // arcade: a minute survived
		Emulator.waitFor("the run", () -> game.getState() == 7);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the tutorial", () -> game.getState() == 10);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the waves", () -> Game.gameState == 3);
		Emulator.betweenFrames(() -> {
			// Progressing achievements 1 to 4 unlocks one mode each, so condition 14 + i holds
			// right away; for example, achievement 1 opens 15, arcade.
			for (int i = 1; i <= 4; i++) {
				game.progressAchievement(i);
				assertTrue(game.checkCondition(14 + i));
			}
		});

		// "World 2 cleared! ..." is wider than the screen: its banner scrolls to the end of its text
		Field chars = Game.class.getDeclaredField("bannerChars");
		chars.setAccessible(true);
		// The lambda cannot throw checked exceptions, so a reflection failure is rethrown as an
		// AssertionError.
		Emulator.waitFor("the banner's last letter", () -> {
			try {
				return chars.getInt(null) == Strings.getText(561).length();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		// One frame is painted offscreen at screen size with the banner fully scrolled, so
		// painting must not throw.
		MIDP20Graphics target = new MIDP20Graphics();
		target.bindGraphics(Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics());
		Emulator.betweenFrames(() -> game.paintGame(target));
		// One minute of play time unlocks achievement 17, but not 18.
		Emulator.betweenFrames(() -> Game.playTime = 60000);
		Emulator.waitFor("one minute", () -> Game.achievementUnlocked[17]);
		assertFalse("not three", Game.achievementUnlocked[18]);
	}
}
