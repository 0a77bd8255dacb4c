package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The extra modes 1 to 4 from the mode list: each starts with its action 40, plays as its logic says and ends in its own table. */
public class ModesTest {

	private static GameApp game;

	@BeforeClass
	public static void mainMenu() {
		game = OptionsTest.toMainMenu(Emulator.startGame());
	}

	/** Starts a mode as its menu item does, answers its tutorial hint and waits for the ship to fly. */
	private static void play(final int mode) {
		// The mode is started between frames so the game thread does not run its frame at the same
		// time.
		Emulator.betweenFrames(() -> game.handleAction(40 | mode << 10));
		OptionsTest.until("the mode's hint", 10, 48);
		// Text 83 is the hint title. Each mode's title is text 329 + mode.
		assertEquals(Strings.getText(329 + mode), Strings.getText(83));
		// Team's hint leads to its intro, not the ship, so only one press is made.
		if (mode != 2) {
			Emulator.pastHint(game);
		} else {
			Emulator.press(Emulator.RIGHT_SOFT);
		}
	}

	/** Loses the last life with the score given and names the entry. */
	private static String endWith(final int score) {
		Emulator.betweenFrames(() -> {
			Game.totalScore = score;
			Game.lives = 1;
			game.setPlayState(4);
		});
		Emulator.waitFor("game over", () -> Game.playState == 5);
		Emulator.press(Emulator.FIRE);
		return named();
	}

	/** From the end of a run: the results, the name entry for the new entry and the table it heads; returns the table's title. */
	private static String named() {
		Emulator.toResults(game);
		assertEquals("a new high score", 42, game.focusedElement.getAction());
		Emulator.press(Emulator.FIRE);
		OptionsTest.until("the name entry", 9, 34);
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the table", 5, 12);
		MenuItem first = game.currentMenu.findChild(9).getChild(0);
		// Time attack rows show the time of the run, the other modes the score.
		String score = Game.gameMode == 4 ? Strings.formatTime(Game.playTime) : "" + Game.totalScore;
		assertEquals(score, Strings.getText(first.findChild(35).getTextId()));
		String table = Strings.getText(38);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor("the mode's menu", () -> game.getState() == 6);
		return table;
	}

	@Test
	public void modesOpenWithCheatOneAndArcadeDodgesGroupsOnASwayPathFromTheShip() {
		Emulator.betweenFrames(() -> game.handleAction(18 | 13 << 10));
		OptionsTest.until("the mode list", 6, 13);
		MenuItem list = game.currentMenu.findChild(9);
		for (int mode = 0; mode < 4; mode++) {
			assertFalse("locked before any world is cleared", list.getChild(mode).isEnabled());
		}
		// Number and hash keys arrive as their character codes.
		for (char key : "#1111".toCharArray()) {
			Emulator.press(key);
		}
		// Polled because the game thread applies the cheat.
		Emulator.waitFor("the modes unlocked", () -> list.getChild(3).isEnabled());

		play(1);
		GameLogic arcade = Game.logic;
		assertEquals(1, arcade.state);
		assertEquals("no weapon: the groups are dodged", 5, Game.getWeaponMode());
		Emulator.waitFor("the first groups", () -> arcade.tick > 2 && Game.enemies.size > 0);
		final int[] seen = new int[4];
		Emulator.betweenFrames(() -> {
			int[] path = arcade.pathPositions;
			// The path stores x, y pairs. (tick - 1) << 1 is the x of the last point, e.g. tick 3
			// gives index 4.
			int last = arcade.tick - 1 << 1;
			seen[0] = Game.playerScreenPos.x - path[0];
			seen[1] = Game.playerScreenPos.y - path[1];
			seen[2] = arcade.targetX - path[last];
			seen[3] = arcade.targetY - path[last + 1];
		});
		assertArrayEquals("the path starts at the ship, the groups meet at its points", new int[4], seen);
		Emulator.waitFor("points for a group that flew past", () -> Game.totalScore >= 1025);
		// Scores this high head the table whatever it holds.
		assertEquals("Arcade", endWith(7777777));
	}

	@Test
	public void survivalSpawnsWanderingGroupsAndGivesTheDeathWave() {
		play(3);
		assertEquals(3, Game.logic.state);
		assertEquals("the death wave", 2, Game.getWeaponMode());
		Emulator.waitFor("wandering groups", () -> Game.enemies.size > 0);
		assertEquals("Survival", endWith(6666666));
	}

	/** The waves the team generator gives for a name: the groups each of its first sequences starts, on an empty field. */
	private static String waves(String name) {
		GameLogic team = Game.logic;
		team.setSeed(name.toCharArray());
		// The seed is set before reset, so reset starts from the name's sequence.
		team.reset();
		StringBuffer waves = new StringBuffer();
		for (int sequence = 0; sequence < 8; sequence++) {
			// An empty field for each sequence, so only the groups it starts are listed.
			game.resetLevel();
			Game.waveTimer = 100000;
			team.updateSpawns();
			for (int i = 0; i < Game.enemies.size; i++) {
				Steering enemy = Game.enemies.getSteering(i);
				waves.append(enemy.x + "," + enemy.y + "," + enemy.spawnY + " ");
			}
			waves.append("\n");
		}
		return waves.toString();
	}

	@Test
	public void teamAsksForTheNameThatSeedsItsWaves() {
		play(2);
		OptionsTest.until("the team's intro", 9, 35);
		Emulator.press(Emulator.RIGHT_SOFT);
		OptionsTest.until("the name entry", 9, 34);
		Emulator.press(Emulator.FIRE);
		Emulator.pastHint(game);
		// Read after the name entry, so it holds the name as accepted.
		final String name = Strings.getText(35);
		assertEquals("the default team name and the letter under the cursor", "TEAMA", name);
		assertEquals(2, Game.logic.state);
		assertEquals("Team", endWith(5555555));

		final String[] waves = new String[3];
		// Generated between frames. The same name twice shows the waves depend only on the name.
		Emulator.betweenFrames(() -> {
			waves[0] = waves(name);
			waves[1] = waves("ORION");
			waves[2] = waves(name);
		});
		// More than eight empty lines, so groups were really spawned.
		assertTrue(waves[0], waves[0].length() > 100);
		assertEquals("the same name, the same waves", waves[0], waves[2]);
		assertNotEquals(waves[0], waves[1]);
	}

	@Test
	public void timeAttackFightsTheBossesOfItsStepsAndRanksTheTime() {
		play(4);
		for (int step = 0; step < 8; step++) {
			// Column 0 of table 242 is the boss of each step.
			final int boss = ResourceManager.getValueAt(242, step, 0);
			// Stage state 3 is excluded so a boss just beaten does not count as the warning of the
			// next step when both steps share a boss.
			Emulator.waitFor("the warning of boss " + step, () -> Game.gameState >= 4 && Game.stage.mode == boss && Game.stage.state != 3);
			Emulator.betweenFrames(() -> Game.gameTime += 1200); // the warning shown
			Emulator.waitFor("boss " + step, () -> Game.gameState == 5);
			Emulator.betweenFrames(() -> Game.stage.state = 3); // beaten
		}
		assertEquals("Time attack", named());
		// Time attack runs leave the campaign's unlocked level and bests unchanged.
		assertEquals("the campaign untouched", 0, Game.unlockedLevel);
		assertEquals(0, Game.levelBest[0]);
	}
}
