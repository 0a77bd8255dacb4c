/*
 * Plays the campaign through the real game with its thread held. The setup writes the options
 * record and the campaign record, starts the game, answers the sound question and the loading
 * screen with FIRE, then sets paused. From then on only step() advances the game, running
 * beforeUpdate, update and a frameCount increment on the test thread, and press() wraps a key in
 * such frames. The tests assert screens, Game statics and the saved bytes. They share one game and
 * its statics and run in name order, each going on from where the previous one stopped.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** The campaign as a player runs it; the game thread is held and the frames are stepped here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

	static GameApp game;

	/**
	 * A headless MicroEmulator with file-backed record stores, its properties taken from
	 * target/program.jad, running the named MIDlet.
	 */
	private static void start(String midlet) {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/program.jad", midlet });
	}

	/**
	 * Each store gets a single record, id 1, which record() reads back.
	 */
	private static void store(String name, byte[] record) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}

	/**
	 * The store is closed before returning; the stream runs over the record's bytes.
	 */
	private static DataInputStream record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return ResourceManager.streamFromBytes(record);
	}

	/**
	 * One frame as the game loop would run it; frameCount is advanced here because the paused game
	 * thread no longer does it.
	 */
	private static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			game.beforeUpdate();
			game.update();
			game.frameCount++;
		}
	}

	/**
	 * Holds the key for 2 frames and leaves 8 more after release, so each press costs 10 frames.
	 */
	private static void press(int key) {
		game.keyPressed(key);
		step(2);
		game.keyReleased(key);
		step(8);
	}

	/** A player who cleared level 1 (best 12345, two stars) comes back: record 2 as the game writes it. */
	@BeforeClass
	public static void startWithLevelOneCleared() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "home").toString());
		start("unnamed.Emulator$Idle");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Options record of 14 ints: the first one is 1, and the rest are 0.
		for (int i = 0; i < 14; i++) {
			out.writeInt(i == 0 ? 1 : 0); // sound on, English
		}
		store("GalagaX_opt", bytes.toByteArray());
		// The buffer is reused; the stream writes into it again from empty.
		bytes.reset();
		// Campaign record: for each of 25 levels an int best score and a byte of stars, here 12345
		// and 2 for level 1. The last of the two bytes after them, 1, is read back as the unlocked
		// level index.
		for (int i = 0; i < 25; i++) {
			out.writeInt(i == 0 ? 12345 : 0);
			out.writeByte(i == 0 ? 2 : 0);
		}
		out.writeByte(0);
		out.writeByte(1);
		store("GalagaX_cmp", bytes.toByteArray());

		start("core.Tinlet");
		// State 3 is the sound question; FIRE answers it, then state 4 with condition 5 is loading
		// done, and a second FIRE leads to the main menu, state 6 on screen 4.
		Emulator.waitFor("the sound question", new Emulator.Condition() {
			public boolean holds() {
				return GameThread.instance != null && ((GameApp) GameThread.instance).getState() == 3;
			}
		});
		game = (GameApp) GameThread.instance;
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("loading", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 4 && game.checkCondition(5); }
		});
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("the main menu", new Emulator.Condition() {
			public boolean holds() { return game.getState() == 6 && game.currentScreen == 4; }
		});
		// After paused is set, the 300 ms sleep lets the game thread stop before frames are
		// stepped here.
		game.paused = true;
		GameThread.sleep(300);
	}

	@Test
	public void aReturningPlayerContinuesWithLevelTwoPlaysItToItsResultsAndGoesOn() throws Exception {
		press(Emulator.FIRE);
		// Screens traced: 7 is the campaign menu, 25 the world choice, 26 the level list, where
		// level 2 (child 1) is focused and level 3 is disabled.
		assertEquals("a level is unlocked: the campaign menu", 7, game.currentScreen);
		press(Emulator.FIRE);
		assertEquals("continue: the world choice", 25, game.currentScreen);
		press(Emulator.FIRE);
		assertEquals(26, game.currentScreen);
		MenuItem levels = game.currentMenu.findChild(9);
		assertEquals("Blue Nebula 2", Strings.getText(game.focusedElement.getTextId()));
		assertSame("the unlocked level is chosen", levels.getChild(1), game.focusedElement);
		assertFalse(levels.getChild(2).isEnabled());

		press(Emulator.FIRE);
		// Levels count from 0, so 1 is level 2.
		assertEquals("level 2 is played", 1, Game.currentLevel());
		// cheat 2 (# 2222): the ship cannot be hit, so the level ends with three lives
		press('#');
		for (int i = 0; i < 4; i++) {
			press('2');
		}
		// Bounded to 3000 frames so a level that never ends fails the assertion instead of
		// hanging; music notes whether track 0 ever played unstopped.
		boolean music = false;
		int frames = 0;
		while (game.currentScreen != 31 && frames++ < 3000) {
			music |= Game.musicId == 0 && !Game.musicStopped;
			if (game.currentScreen == 48 || game.currentScreen == 11) {
				press(Emulator.RIGHT_SOFT); // tutorial hint seen, achievements list left
			}
			step(1);
		}
		assertEquals("the results", 31, game.currentScreen);
		assertTrue("level music while sound is on", music);
		assertEquals(3, Game.lives);
		assertTrue(Game.levelScore > 0);
		// Level 1's best of 12345 plus 3 × 2 × 5000 = 30000 gives 42345; texts 5, 6 and 7 show the
		// bonus, the level score and the total.
		int bonus = 12345 + 3 * 2 * 5000;
		assertEquals("level 1's best and the bonus for three lives", String.valueOf(bonus), Strings.getText(5));
		assertEquals(String.valueOf(Game.levelScore), Strings.getText(6));
		assertEquals(bonus + Game.levelScore, Game.totalScore);
		assertEquals(String.valueOf(Game.totalScore), Strings.getText(7));
		MenuItem rows = game.currentMenu.findChild(9);
		assertEquals("next, stars, bonus, score, total", 5, rows.getChildCount());
		// The fifth row's bottom lies inside the view, so nothing must scroll.
		assertTrue("all in view", rows.getChild(4).getBounds().bottom <= rows.getViewBounds().bottom);

		// Level 1 is unchanged and level 2 now holds the total and 3 stars; skipping 23 levels of
		// 5 bytes and one byte lands at offset 126, the unlocked level, now 2.
		DataInputStream saved = record("GalagaX_cmp");
		assertEquals(12345, saved.readInt());
		assertEquals(2, saved.readByte());
		assertEquals("best of level 2", Game.totalScore, saved.readInt());
		assertEquals("stars of level 2", 3, saved.readByte());
		saved.skip(23 * 5 + 1);
		assertEquals("level 3 unlocked", 2, saved.readByte());

		MenuItem next = game.currentMenu.findChild(22);
		assertEquals("Next level", Strings.getText(next.findChild(27).getTextId()));
		int total = Game.totalScore;
		// The left soft key may leave the results; if it does, 30 frames later the right soft key
		// comes back, and an unchanged total shows the bonus is not added a second time.
		press(Emulator.LEFT_SOFT);
		if (game.currentScreen != 31) {
			step(30);
			press(Emulator.RIGHT_SOFT); // back from where the left soft key led
		}
		assertEquals("the results again", 31, game.currentScreen);
		assertEquals("the bonus is added once", total, Game.totalScore);
		assertEquals(String.valueOf(total), Strings.getText(7));
		assertEquals("the level's best", total, Game.levelBest[1]);
		// FIRE on the results goes to level index 2 and keeps the total.
		press(Emulator.FIRE);
		assertEquals(2, Game.currentLevel());
		assertEquals("the score goes on", total, Game.totalScore);
	}

	@Test
	public void bWaveWaitCodesCountTimeEnemiesAndFreePaths() {
		// The timer and the enemy count are saved and restored at the end so the later tests see
		// the game unchanged.
		int timer = Game.waveTimer, size = Game.enemies.size;
		Game.enemies.size = 0;
		Game.waveTimer = 0;
		assertTrue("0: the field is empty", game.isWaitDone(0));
		assertTrue("1: at once", game.isWaitDone(1));
		assertFalse(game.isWaitDone(7));
		assertTrue("12: 2.5 s or an empty field", game.isWaitDone(12));
		// At 1060 ms the 1 s code 7 passes, while code 8 still waits.
		Game.waveTimer = 1060;
		assertTrue("7: 1 s", game.isWaitDone(7));
		assertFalse(game.isWaitDone(8));
		// With 40 enemies, the empty-field codes 0 and 12 fail, since the timer is also under 2.5
		// s, and the limits split: under 32 fails, under 64 passes.
		Game.enemies.size = 40;
		assertFalse(game.isWaitDone(0));
		assertFalse(game.isWaitDone(12));
		assertFalse("15: fewer than 32 enemies", game.isWaitDone(15));
		assertTrue("16: fewer than 64 enemies", game.isWaitDone(16));
		assertTrue("20: three free paths", game.isWaitDone(20));
		assertFalse("unknown codes never", game.isWaitDone(22));
		Game.enemies.size = size;
		Game.waveTimer = timer;
	}

	@Test
	public void cPathsTurnTheTablePointsAndKeepTheirTimes() {
		// point table 61, path 0: (-20000,-16000,0) (-9000,-9000,1500) (0,-2000,2600) ...
		int[] out = new int[6 * 3];
		// Traced from the table: the half turn negates each point, and the offset (1000, 500) is
		// added, except the first x, which stays at the field edge 20000. The time of 1500 ms at
		// speed 200 becomes 1500 × 100 / (200 × 60) = 12 steps.
		Game.buildPath(61, 0, 5, 2, 1000, 500, 200, false, out);
		assertEquals("the field's edge stays", 20000, out[0]);
		assertEquals(16000 + 500, out[1]);
		assertEquals("turned half round and moved", 9000 + 1000, out[3]);
		assertEquals(9000 + 500, out[4]);
		assertEquals("1500 ms at double speed: 12 steps of 60 ms", 1500 * 100 / (200 * 60), out[5]);
		for (int i = 1; i < 6; i++) {
			assertTrue("steps keep rising", out[i * 3 + 2] > out[i * 3 - 1]);
		}
		int[] steps = new int[2000];
		// computePath fills x,y pairs per step and returns the step of point 4, out[14]; that step
		// holds point 4, and step out[5] holds point 1.
		int end = Game.pathFinder.computePath(out, 6, steps);
		assertEquals("the path runs to the second-to-last point", out[14], end);
		assertEquals(out[12], steps[end * 2]);
		assertEquals(out[13], steps[end * 2 + 1]);
		assertEquals(out[3], steps[out[5] * 2]);
	}

	@Test
	public void dShotsHitWhatTheyCoverAndAnEnemyOnTheShipCostsALife() throws Exception {
		// The same key sequence toggles the cheat off again.
		press('#');
		for (int i = 0; i < 4; i++) {
			press('2'); // cheat 2 off again
		}
		// Frames run, with tutorial hints on screen 48 dismissed, until gameState is at least 2
		// and playState is 3; then they run on until a shot exists.
		while (Game.gameState < 2 || Game.playState != 3) {
			if (game.currentScreen == 48) {
				press(Emulator.RIGHT_SOFT);
			}
			step(1);
		}
		Field field = Game.class.getDeclaredField("shotRects");
		field.setAccessible(true);
		PointList shots = (PointList) field.get(null);
		while (shots.size == 0) {
			step(1);
		}
		Rect shot = shots.getRect(shots.size - 1);
		int count = shots.size;
		// 10 px right of the shot misses; its centre hits and removes the shot from shotRects.
		assertFalse(game.hitAt(shot.right + 10, shot.getCenterY(), false));
		assertTrue(game.hitAt(shot.getCenterX(), shot.getCenterY(), false));
		assertEquals("the shot is used up", count - 1, shots.size);

		int lives = Game.lives;
		// An enemy placed on the ship's screen position: after one frame a life is gone, playState
		// is 4 and the enemy count has dropped.
		Game.addEnemy(Game.findFreePath(), 0, 0, Game.playerScreenPos.x, Game.playerScreenPos.y, 1);
		int enemies = Game.enemies.size;
		step(1);
		assertEquals(lives - 1, Game.lives);
		assertEquals("the ship goes up in a bomb", 4, Game.playState);
		assertTrue(Game.enemies.size < enemies);
	}

	@Test
	public void eTheResultsGiveTheBonusOnceKeepTheBestAndNeverLowerTheUnlockedLevel() throws Exception {
		// Level index 4 with one life shows 25000 and raises the total from 1000 to 26000, while
		// the larger stored best stays.
		Game.setLevel(4);
		Game.lives = 1;
		Game.totalScore = 1000;
		Game.levelBest[4] = 999999;
		GameHooks.bonusCarried = 1;
		game.handleAction(36);
		assertEquals("one life on level 5", "25000", Strings.getText(5));
		assertEquals(26000, Game.totalScore);
		assertEquals("the better best stays", 999999, Game.levelBest[4]);
		assertEquals(2, Game.levelStars[0]);
		assertEquals(5, Game.unlockedLevel);
		assertEquals("Next world", Strings.getText(game.currentMenu.findChild(22).findChild(27).getTextId()));

		// Replaying level index 0 with three lives raises its stars to 3 but leaves the unlocked
		// level at 5.
		Game.setLevel(0);
		Game.lives = 3;
		game.handleAction(36);
		assertEquals(5, Game.unlockedLevel);
		assertEquals("more lives, more stars", 3, Game.levelStars[0]);
		// After level 0's int and byte, skipping 24 × 5 + 1 bytes reaches offset 126, the unlocked
		// level byte, which holds 5.
		DataInputStream saved = record("GalagaX_cmp");
		saved.readInt();
		assertEquals(3, saved.readByte());
		saved.skip(24 * 5 + 1);
		assertEquals(5, saved.readByte());
	}

	/** A stripped arm's root lies out of the body's hit box (which stops shots), so a shot from below cuts the arm off. */
	@Test
	public void fAShotFromBelowCutsAStrippedHydraArmAtItsRoot() throws Exception {
		Stage hydra = Game.stage;
		hydra.setMode(1, 0);
		hydra.reset();
		// The two calls in this order grow all the arms and then allow them to be cut.
		hydra.setState(1); // all seven arms grown
		hydra.setState(4); // circling: now the arms can be cut
		Field field = Stage.class.getDeclaredField("hitCounts");
		field.setAccessible(true);
		int[] counts = (int[]) field.get(hydra);
		field = Stage.class.getDeclaredField("activeFlags");
		field.setAccessible(true);
		boolean[] arms = (boolean[]) field.get(hydra);
		// Zeroing hitCounts from index 3 on strips every arm except arm 0, and the large cooldown
		// stops regrowth.
		java.util.Arrays.fill(counts, 3, counts.length, 0); // arm 0 keeps its 12 segments, the others are stripped
		field = Stage.class.getDeclaredField("cooldown");
		field.setAccessible(true);
		field.setInt(hydra, 100000); // no regrowth now
		hydra.update();
		Point before = new Point();
		Point root = new Point();
		int arm = 1;
		// Trail points 13 to 18 are the roots of arms 1 to 6; the arm whose root lies furthest
		// below the body is chosen.
		for (int i = 2; i < 7; i++) {
			if (hydra.trail.getPoint(i + 12).y - hydra.position.y > hydra.trail.getPoint(arm + 12).y - hydra.position.y) {
				arm = i;
			}
		}
		before.copyFrom(hydra.trail.getPoint(arm + 12));
		hydra.update();
		root.copyFrom(hydra.trail.getPoint(arm + 12));
		// a full-grown shot whose top edge is just above where the lowest root comes next
		Method fire = Game.class.getDeclaredMethod("fireShot", Rect.class, Point.class, int.class, int.class, int.class, int.class);
		fire.setAccessible(true);
		field = Game.class.getDeclaredField("shotShape");
		field.setAccessible(true);
		Rect shape = (Rect) field.get(null);
		// 2 × root − before extrapolates one more update along the root's last move; the shot's
		// top edge is placed 300 above that point.
		fire.invoke(null, shape, new Point(), 39, 2 * root.x - before.x, 2 * root.y - before.y - 300 - shape.top, 0);
		// Game time moves 600 ahead so the next update advances the shot to the root.
		Game.gameTime += 600;
		hydra.update();
		assertFalse("the arm is cut off", arms[arm]);
		assertTrue(arms[0]);
		assertEquals(4, hydra.state);
	}

	/** Shots only fly up and a guard stops them, so no guard of the swarm's layout may stand under one of its five cores. */
	@Test
	public void gTheSwarmsCoresAreOpenToShotsFromBelow() {
		// Resource 4 is read as a 13 × 13 grid of slots where 1 marks a core; any non-zero slot
		// further down the same column fails.
		byte[] layout = ResourceManager.getBytes(4);
		int cores = 0;
		for (int slot = 0; slot < 13 * 13; slot++) {
			if (layout[slot] == 1) {
				cores++;
				for (int below = slot + 13; below < 13 * 13; below += 13) {
					assertEquals("under the core in slot " + slot, 0, layout[below]);
				}
			}
		}
		assertEquals(5, cores);
	}

	/** The level menu opens at the level play goes on from; up and down choose, fire plays an open level and not a locked one. */
	@Test
	public void hTheLevelMenuPlaysTheChosenLevelIfItIsOpen() {
		// With level index 2 unlocked, action 37 and FIRE reach the campaign menu; DOWN and FIRE
		// open the level menu, state 8 on screen 36.
		Game.unlockedLevel = 2;
		game.handleAction(37);
		press(Emulator.FIRE);
		assertEquals("the campaign menu", 7, game.currentScreen);
		press(Emulator.DOWN);
		press(Emulator.FIRE);
		assertEquals(8, game.getState());
		assertEquals(36, game.currentScreen);
		// Text 35 names the chosen level: the menu opens at the unlocked level 3, DOWN goes back
		// to level 2, and two UPs reach the locked level 4.
		step(15); // the warp to the level's world
		assertEquals("Blue Nebula 3", Strings.getText(35));
		press(Emulator.DOWN);
		assertEquals("Blue Nebula 2", Strings.getText(35));
		assertTrue(Strings.getText(36), Strings.getText(36).startsWith("Best\n" + Game.levelBest[0]));
		press(Emulator.UP);
		press(Emulator.UP);
		assertEquals("Blue Nebula 4", Strings.getText(35));
		press(Emulator.FIRE);
		assertEquals("a locked level does not start", 8, game.getState());

		// The right soft key returns to the campaign menu; two FIREs reopen the level menu at
		// level 3 and start it, state 7.
		press(Emulator.RIGHT_SOFT);
		assertEquals("back", 7, game.currentScreen);
		assertEquals(6, game.getState());
		press(Emulator.FIRE);
		assertEquals("Blue Nebula 3", Strings.getText(35));
		press(Emulator.FIRE);
		assertEquals(7, game.getState());
		assertEquals(2, Game.currentLevel());
	}
}
