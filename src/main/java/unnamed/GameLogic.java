/*
 * Drives the level logic for five play modes selected through setState: a looping keyframe path
 * around the player (mode 1), seeded wave sequences (modes 2 and 5), an emitter that wanders after
 * the player and spawns groups along generated paths (mode 3), and a stepwise stage run (mode 4).
 * setState frees and allocates each mode's buffers and applies its parameter. reset re-initialises
 * the current mode. The update methods updateSpawns, updateWander and advanceTimeAttack then read
 * and advance the shared fields. Waves in modes 2 and 5 come from a Mersenne Twister seeded from a
 * character string, so the same string yields the same choice of sequences.
 */
package unnamed;

import java.util.Vector;

public final class GameLogic
{

	/**
	 * Current mode. It is 0 until the first setState, after which the values 1 to 5 select the
	 * branches below.
	 */
	int				state					= 0;
	private int		param					= 0;
	GameApp		engine;
	int				lastOption;

	/**
	 * Keyframes as (x, y, time) triples. The 18 ints hold six keyframes: buildLoopPath fills four
	 * and buildShape all six. Allocated only while in mode 1.
	 */
	private int[]	pathPoints;
	int[]			pathPositions;
	int				targetX, targetY, targetSpeed, bonusValue;

	/**
	 * Four recycled Points in rolling mode (flags 17). Once the pool is full, each nextPoint
	 * reuses the oldest object, and the last four points taken sit at indices 0 to 3 in the order
	 * they were taken.
	 */
	private PointList	pointPool;

	int				loopStartTick;

	int				loopEndTick;

	int				spanC;

	int				spanD;

	int[]			groupTypes;

	int				groupIndex;

	private Rect	bounds;
	int				groupLength;

	int				boardWidth;

	int				spawnCountdown;

	int				shapeRadius;
	int				tick;

	int				swayAngle;

	int				timeOffset;

	private int		turnCount;
	private int		speedBonus;

	private int		nextStep;

	private int		sequenceId;

	private int		stepIndex;

	private int		sequenceStart;

	private int		sequenceEnd;

	private boolean	mirrored;

	private boolean	alternate;

	private int		extraSpeed;

	private int		rotations;

	/**
	 * One int[4] per run of rows: table id, first row, last row, and a used flag set by
	 * chooseSequence.
	 */
	private Vector	sequences;

	/**
	 * Mersenne Twister state as {mt[624], mag01[2], index[1]}, shared by initMt, nextMt and
	 * nextBounded.
	 */
	private int[][]	mtState;

	/**
	 * Key for seeding, one int per character. setSeed must fill it before seedRandom runs, and an
	 * empty key makes seedRandom throw.
	 */
	private int[]	seed;

	int				levelIndex;
	private int		seedText;

	private int		speedSetting;
	int				bronzeScore;
	int				silverScore;
	int				goldScore;
	int				lastScore;

	private int[]	wanderPoints;
	private int		wanderX;
	private int		wanderY;
	private int		wanderTimer;

	private int		wanderAngle;
	private int		wanderSpin;

	private int		wanderTurnTimer;

	private int		wanderMode;

	private int		timeHeadStart;

	private int		bossStep;
	private int		demoOffset;
	private int		lastBossStep;

	public GameLogic(GameApp engine)
	{
		this.engine = engine;
	}

	/**
	 * Runs in two stages. First, when the mode changes, the old mode's buffers are released and
	 * the new mode's are allocated; modes 2 and 5 share the sequence and generator buffers, so
	 * switching between them keeps both. Then, if the mode or parameter changed, the new mode is
	 * configured from newParam. A call repeating the current mode and parameter changes nothing.
	 * Modes 2 and 5 are not seeded here, so reset must follow.
	 */
	public final void setState(int newState, int newParam)
	{
		if (newState != this.state) {
			switch (this.state) {
				case 1:
					this.pathPoints = null;
					this.pointPool = null;
					this.pathPositions = null;
					this.groupTypes = null;
					break;

				case 2:
					if (newState != 5) {
						this.freeBuffers();
					}
					break;

				case 3:
					this.wanderPoints = null;
					break;

				case 5:
					if (newState != 2) {
						this.freeBuffers();
					}
			}

			switch (newState) {
				case 1:
					this.pathPoints = new int[18];
					this.pointPool = new PointList(17, 4);
					this.pathPositions = new int[152];
					this.groupTypes = new int[] {14, 12, 13};
					this.bounds = new Rect(-8000, -8000, 16000, 16000);
					break;

				case 2:
					if (this.state != 5) {
						this.allocBuffers();
					}
					break;

				case 3:
					this.wanderPoints = new int[18];
					break;

				case 5:
					if (this.state != 2) {
						this.allocBuffers();
					}
			}
		}

		if (newState != this.state || newParam != this.param) {
			switch (newState) {
				case 1:
					if (newParam == 16) {
						this.timeOffset = 120000;
					} else if (newParam == 8) {
						this.timeOffset = 60000;
					} else {
						this.timeOffset = 0;
					}

					this.initPlayfield();
					break;

				case 2:
					this.setSpeedBonus(newParam);
					break;

				case 3:
					if (newParam == 16) {
						this.timeHeadStart = 60000;
					} else if (newParam == 8) {
						this.timeHeadStart = 120000;
					} else {
						this.timeHeadStart = 0;
					}

					this.initWander();
					break;

				case 4:
					this.demoOffset = 0;
					this.lastBossStep = 7;
					this.initTimeAttack();
					break;

				case 5:
					// The parameter steps by 8 per level: newParam 16 selects row 2 of table 271.
					// That row's columns give the seed text id, the speed setting and the three
					// score thresholds.
					this.levelIndex = newParam >>> 3;
					this.seedText = ResourceManager.getValueAt(271, this.levelIndex, 0);
					this.speedSetting = ResourceManager.getValueAt(271, this.levelIndex, 1);
					this.bronzeScore = ResourceManager.getValueAt(271, this.levelIndex, 2);
					this.silverScore = ResourceManager.getValueAt(271, this.levelIndex, 3);
					this.goldScore = ResourceManager.getValueAt(271, this.levelIndex, 4);
					this.setSpeedBonus(this.speedSetting);
					this.setSeed(Strings.getText(this.seedText).toCharArray());
			}
		}

		this.state = newState;
		this.param = newParam;
	}

	/**
	 * Re-initialises the current mode without reallocating, then records option 0. For modes 2 and
	 * 5 this is where the generator is seeded, so it needs a prior setState and a non-empty seed.
	 */
	public final void reset()
	{
		switch (this.state) {
			case 1:
				this.initPlayfield();
				break;

			case 2:
				this.seedRandom();
				break;

			case 3:
				this.initWander();
				break;

			case 4:
				this.initTimeAttack();
				break;

			case 5:
				this.seedRandom();
				this.lastScore = 0;
		}

		this.setOption(0);
	}

	/**
	 * Case 1 has no break, so after option 3 rebuilds the loop, the default branch still records
	 * lastOption. Every mode and option ends with lastOption set.
	 */
	public final void setOption(int option)
	{
		switch (this.state) {
			case 1:
				switch (option) {
					case 3:
						this.swayAngle = 0;
						this.resetAnchor();
						this.buildLoopPath();
						this.shapeRadius = 12000;
				}
			default:
				this.lastOption = option;
		}
	}

	private void initPlayfield()
	{
		this.groupLength = ResourceManager.getValueAt(237, 13, 0) * ResourceManager.getValueAt(237, 13, 2);
		this.boardWidth = 224;
		this.resetAnchor();
		this.buildLoopPath();
		this.engine.setPlayState(2);
		this.engine.setWeaponMode(5);
		this.engine.setupSky(0, 666);
		this.tick = 0;
		this.bonusValue = 0;
	}

	/**
	 * Clearing size recycles the pool. Index 0 then holds the player position, index 1 a copy of
	 * it, and index 2 a point found by findPointNear, leaving one slot for buildLoopPath.
	 */
	private void resetAnchor()
	{
		this.pointPool.size = 0;
		Point anchor = this.pointPool.nextPoint();
		anchor.set(Game.playerScreenPos.x, Game.playerScreenPos.y);
		Point copy = this.pointPool.nextPoint();
		copy.copyFrom(anchor);
		this.findPointNear(this.pointPool.nextPoint(), anchor);
	}

	/**
	 * Adds one point near the previous one and writes the last four pool points as keyframes at
	 * times 0, 12, 28 and 40. Right after resetAnchor the new point fills slot 3. On later calls
	 * the rolling pool drops the oldest point, so the loop moves on step by step.
	 */
	void buildLoopPath()
	{
		this.findPointNear(this.pointPool.nextPoint(), this.pointPool.getPoint(this.pointPool.size - 2)); // near the point before the one just taken
		this.loopStartTick = 12;
		this.loopEndTick = 28;
		Point point = this.pointPool.getPoint(0);
		this.pathPoints[0] = (short) point.x;
		this.pathPoints[1] = (short) point.y;
		this.pathPoints[2] = 0;
		point = this.pointPool.getPoint(1);
		this.pathPoints[3] = (short) point.x;
		this.pathPoints[4] = (short) point.y;
		this.pathPoints[5] = (short) this.loopStartTick;
		point = this.pointPool.getPoint(2);
		this.pathPoints[6] = (short) point.x;
		this.pathPoints[7] = (short) point.y;
		this.pathPoints[8] = (short) this.loopEndTick;
		point = this.pointPool.getPoint(3);
		this.pathPoints[9] = (short) point.x;
		this.pathPoints[10] = (short) point.y;
		this.pathPoints[11] = (short) (this.loopStartTick + this.loopEndTick);
		Game.pathFinder.computePath(this.pathPoints, 4, this.pathPositions);
	}

	void resetTargets()
	{
		this.buildLoopPath();
		// Starts at the second keyframe (time 12) of the rebuilt path.
		this.tick = this.loopStartTick;
	}

	/**
	 * Tries five directions from a random start angle, 576 apart, at an offset scaled by 7999, and
	 * takes the first candidate inside bounds. If none fits, the last candidate is mirrored
	 * through the origin as (-x, -y).
	 */
	private void findPointNear(Point target, Point origin)
	{
		int angle = MathUtil.random(1024);
		int x = origin.x;
		int y = origin.y;

		for (int attempt = 0; attempt < 5; ++attempt) {
			x = origin.x + (MathUtil.cos(angle) * 7999 >> 10);
			y = origin.y + (MathUtil.sin(angle) * 7999 >> 10);
			angle += 576;
			if (this.bounds.contains(x, y)) {
				target.set(x, y);
				return;
			}
		}

		target.set(-x, -y);
	}

	/**
	 * Writes six keyframes. The first is a far ray endpoint at angle+16 (time 0). Next come three
	 * points around (x, y) at angle+32, +256 and +480, using 4/3 of radius for the outer two
	 * (times 13, 26, 39). Then comes the ray endpoint at angle+496 (time 52), repeated at time 65.
	 * It needs pathPoints, which exists only in mode 1.
	 */
	int buildShape(int x, int y, int angle, int radius)
	{
		computeEndpoint(x, y, angle + 16, this.pathPoints, 0);
		computeEndpoint(x, y, angle + 512 - 16, this.pathPoints, 12);
		int sideRadius = radius * 4 / 3;
		this.pathPoints[2] = 0;
		this.pathPoints[3] = x + (MathUtil.cos(angle + 32) * sideRadius >> 10);
		this.pathPoints[4] = y + (MathUtil.sin(angle + 32) * sideRadius >> 10);
		this.pathPoints[5] = 13;
		this.pathPoints[6] = x + (MathUtil.cos(angle + 256) * radius >> 10);
		this.pathPoints[7] = y + (MathUtil.sin(angle + 256) * radius >> 10);
		this.pathPoints[8] = 26;
		this.pathPoints[9] = x + (MathUtil.cos(angle + 480) * sideRadius >> 10);
		this.pathPoints[10] = y + (MathUtil.sin(angle + 480) * sideRadius >> 10);
		this.pathPoints[11] = 39;
		this.pathPoints[14] = 52;
		this.pathPoints[15] = this.pathPoints[12];
		this.pathPoints[16] = this.pathPoints[13];
		this.pathPoints[17] = 65;
		return this.engine.createPath(this.pathPoints, 6, 1);
	}

	// Projects a long ray from the origin and clips it to the +/-20000 square.
	private static void computeEndpoint(int originX, int originY, int angle, int[] out, int offset)
	{
		// Example with cos 1024 and sin 0 from (0, 0): dx is 60000, the x clip cuts it to 20000,
		// dy stays 0, and the result is (20000, 0). Each clip rescales the other axis by the same
		// ratio, so the point stays on the ray.
		int length = 60000;
		int cos = MathUtil.cos(angle);
		int sin = MathUtil.sin(angle);
		int dx = cos * length >> 10;
		int dy = sin * length >> 10;
		int end = originX + dx;
		int clampedDx = dx;
		int limit = 20000;
		if (end > limit) {
			clampedDx = limit - originX;
		} else if (end < -limit) {
			clampedDx = -limit - originX;
		}

		if (dx != 0) {
			dy = dy * clampedDx / dx;
		}

		end = originY + dy;
		int clampedDy = dy;
		if (end > limit) {
			clampedDy = limit - originY;
		} else if (end < -limit) {
			clampedDy = -limit - originY;
		}

		if (dy != 0) {
			clampedDx = clampedDx * clampedDy / dy;
		}

		dy = clampedDy;
		dx = clampedDx;
		dx = originX + dx;
		dy = originY + dy;
		out[offset] = dx;
		out[offset + 1] = dy;
	}

	/**
	 * Builds the sequence list and the generator arrays together. freeBuffers drops both, so they
	 * exist only in modes 2 and 5.
	 */
	private void allocBuffers()
	{
		this.sequences = new Vector(75, 25);
		int[] mt = new int[624];
		int[] mag01 = new int[2];
		int[] index = new int[1];
		this.mtState = new int[][] {mt, mag01, index};
		this.initSequences();
	}

	private void freeBuffers()
	{
		this.sequences = null;
		this.mtState = null;
	}

	private void setSpeedBonus(int value)
	{
		if (value == 16) {
			this.speedBonus = 20;
		} else if (value == 8) {
			this.speedBonus = 10;
		} else {
			this.speedBonus = 0;
		}

	}

	/**
	 * Splits each of the 25 tables named in table 269 into runs. A run ends before the next row
	 * whose column 0 is 0 or 11 to 14, and its first row is taken whatever its type. Example:
	 * column 0 values 0, 5, 5, 12, 3 give runs of rows 0-2 and 3-4.
	 */
	private void initSequences()
	{
		for (int table = 0; table < 25; ++table) {
			int sequenceTable = ResourceManager.getValueAt(269, table, 0);
			int rowCount = ResourceManager.getHeight(sequenceTable);
			int row = 0;

			while (row < rowCount) {
				int[] entry = new int[4];
				entry[0] = sequenceTable;
				entry[1] = row++;
				// a row of type 0 or 11..14 starts the next run
				boolean found = false;
				while (!found && row < rowCount) {
					switch (ResourceManager.getValueAt(sequenceTable, row, 0)) {
						case 0:
						case 11:
						case 12:
						case 13:
						case 14:
							found = true;
							break;
						default:
							found = false;
							++row;
					}
				}

				entry[2] = row - 1;
				entry[3] = 0;
				this.sequences.addElement(entry);
			}
		}

	}

	/**
	 * Restarts the wave run deterministically. It clears all used flags and the turn count, then
	 * seeds the generator from seed with the standard array initialisation. It then draws, in a
	 * fixed order, a seed for MathUtil, the first sequence and two sky parameters. Changing that
	 * order changes every later draw for a given seed.
	 */
	private void seedRandom()
	{
		this.stepIndex = 1;
		this.sequenceEnd = 0;
		this.turnCount = 0;
		this.engine.setPlayState(2);

		for (int i = this.sequences.size() - 1; i >= 0; --i) {
			int[] entry = (int[]) this.sequences.elementAt(i);
			entry[3] = 0;
		}

		this.nextStep = 0;
		int[] key = this.seed;
		int[][] state = this.mtState;
		if (key.length == 0) {
			throw new IllegalArgumentException("Array length must be greater than zero");
		} else {
			// Mersenne Twister init_by_array
			initMt(19650218, state);
			int i = 1;
			int j = 0;

			int count;
			for (count = 624 > key.length ? 624 : key.length; count != 0; --count) {
				state[0][i] = (state[0][i] ^ (state[0][i - 1] ^ state[0][i - 1] >>> 30) * 1664525) + key[j] + j;
				++i;
				++j;
				if (i >= 624) {
					state[0][0] = state[0][623];
					i = 1;
				}

				if (j >= key.length) {
					j = 0;
				}
			}

			for (count = 623; count != 0; --count) {
				state[0][i] = (state[0][i] ^ (state[0][i - 1] ^ state[0][i - 1] >>> 30) * 1566083941) - i;
				++i;
				if (i >= 624) {
					state[0][0] = state[0][623];
					i = 1;
				}
			}

			// Standard final step that keeps the state from being all zero.
			state[0][0] = Integer.MIN_VALUE;
			count = this.nextBounded(Integer.MAX_VALUE, this.mtState);
			MathUtil.setSeed(count);
			this.chooseSequence();
			count = this.nextBounded(16777215, this.mtState);
			int extra = this.nextBounded(255, this.mtState);
			this.engine.setupSky(count, extra);
		}
	}

	public final void setSeed(char[] chars)
	{
		this.seed = new int[chars.length];

		for (int i = 0; i < chars.length; ++i) {
			this.seed[i] = chars[i];
		}

	}

	/**
	 * Spawns each wave whose nextStep value engine.isWaitDone accepts, reading the next value from
	 * column 0 of the following row. At most 21 waves are spawned per call, since limit starts at
	 * 20 and is tested after each spawn. Passing the sequence's last row chooses a new sequence
	 * and returns with nextStep 0.
	 */
	void updateSpawns()
	{
		int limit = 20;

		while (this.engine.isWaitDone(this.nextStep)) {
			int headType = ResourceManager.getValueAt(this.sequenceId, this.stepIndex, 6);
			this.engine.spawnWave(this.sequenceId, this.stepIndex, headType, this.rotations, this.extraSpeed, this.mirrored);
			Game.waveTimer = 0;
			++this.stepIndex;
			if (this.stepIndex > this.sequenceEnd) {
				this.chooseSequence();
				this.nextStep = 0;
				return;
			}

			// Column 0 is also what initSequences reads to find run starts.
			this.nextStep = ResourceManager.getValueAt(this.sequenceId, this.stepIndex, 0);
			if (limit-- <= 0) {
				break;
			}
		}

	}

	/**
	 * progress rises from 0 to 1024 over 30 turns, starting ahead by speedBonus turns. It slides
	 * the candidate window from [0, last/2] toward [3/8 last, last]. Example with last 99 and
	 * progress 512: lowFactor 128 gives low 12, and highFactor 768 gives high 74. extraSpeed stays
	 * 0 until progress passes 512 and reaches 75 at 1024.
	 */
	private void chooseSequence()
	{
		int size = this.sequences.size();
		int last = size - 1;
		int progress;
		if ((progress = (this.turnCount + this.speedBonus << 10) / 30) > 1024) {
			progress = 1024;
		}

		int remaining = 1024 - progress;
		int lowFactor = remaining * -128 + progress * 384 >> 10;
		int highFactor = (remaining << 9) + (progress << 10) >> 10;
		int low = last * lowFactor >> 10;
		int high = last * highFactor >> 10;
		if (low < 0) {
			low = 0;
		}

		int altThreshold;
		if ((altThreshold = remaining * -255 + progress * 384 >> 10) < 0) {
			altThreshold = 0;
		}

		int newExtraSpeed;
		if ((newExtraSpeed = remaining * -75 + progress * 75 >> 10) < 0) {
			newExtraSpeed = 0;
		}

		// range must be positive, or nextBounded throws.
		int range = high - low;
		int offset = this.nextBounded(range, this.mtState);
		int chosen = -1;

		// Scans from a random offset, wrapping indices past high back by range, and takes the
		// first entry not yet used.
		for (int i = 0; i < range; ++i) {
			int index;
			if ((index = i + low + offset) > high) {
				index -= range;
			}

			int[] entry = (int[]) this.sequences.elementAt(index);
			if (entry[3] == 0) {
				chosen = index;
				break;
			}
		}

		// every sequence in the range was used: clear the marks and start over
		if (chosen == -1) {
			// Clears only the current window, then falls back to low + offset.
			for (int i = low; i <= high; ++i) {
				int[] entry = (int[]) this.sequences.elementAt(i);
				entry[3] = 0;
			}

			chosen = low + offset;
		}

		int[] entry = (int[]) this.sequences.elementAt(chosen);
		entry[3] = 1;
		this.sequenceStart = entry[1];
		this.sequenceEnd = entry[2];
		this.sequenceId = entry[0];
		// One random bit picks mirroring, and rotations is drawn from 0 to 5.
		this.mirrored = nextMt(1, this.mtState) != 0;
		this.alternate = nextMt(1024, this.mtState) >= altThreshold;
		this.stepIndex = this.sequenceStart;
		this.extraSpeed = newExtraSpeed;
		this.rotations = this.nextBounded(6, this.mtState);
		++this.turnCount;
	}

	/**
	 * Checks the same table 271 columns that setState loads into goldScore, silverScore and
	 * bronzeScore, highest first. It returns 1 for the top threshold, down to 4 for a score below
	 * all three.
	 */
	static int medalFor(int level, int score)
	{
		if (score >= ResourceManager.getValueAt(271, level, 4)) {
			return 1;
		} else if (score >= ResourceManager.getValueAt(271, level, 3)) {
			return 2;
		} else if (score >= ResourceManager.getValueAt(271, level, 2)) {
			return 3;
		} else {
			return 4;
		}
	}

	/**
	 * Places the emitter at (0, 5000) with the spawn timer at 60, a random heading, and a spin of
	 * 16 either way.
	 */
	private void initWander()
	{
		this.engine.setupSky(0, 666);
		this.wanderTimer = 60;
		this.wanderX = 0;
		this.wanderY = 5000;
		this.wanderAngle = MathUtil.random(640, 896);
		this.wanderSpin = 16 * (MathUtil.random(1024) < 512 ? 1 : -1);
		this.wanderTurnTimer = 60 * MathUtil.random(80, 120);
		this.wanderMode = MathUtil.random(3);
	}

	void updateWander()
	{
		int dx = Game.playerScreenPos.x - this.wanderX;
		int dy = Game.playerScreenPos.y - this.wanderY;
		int distSq = dx * dx + dy * dy;
		// Beyond distance 100, the point moves by dx*100/dist, with dist the square root of
		// distSq/1024. Within that distance it snaps to the player.
		if (distSq > 10000) {
			int dist = MathUtil.sqrt(distSq >> 10);
			this.wanderX += dx * 100 / dist;
			this.wanderY += dy * 100 / dist;
		} else {
			this.wanderX = Game.playerScreenPos.x;
			this.wanderY = Game.playerScreenPos.y;
		}

		int x = this.wanderX;
		int y = this.wanderY;
		// Both timers drop by 60 per call. The spawn timer stays expired until fewer than 20
		// enemies exist.
		this.wanderTurnTimer -= 60;
		this.wanderTimer -= 60;
		if (this.wanderTimer <= 0) {
			PointList enemies = Game.enemies;
			if (enemies.size < 20) {
				int difficulty;
				// difficulty grows from 0 to 1024 over 180000 units of game time plus the head
				// start. Example: time 90000 with no head start gives 512, so ease is also 512.
				if ((difficulty = (Game.getGameTime() + this.timeHeadStart << 10) / 180000) > 1024) {
					difficulty = 1024;
				}

				int ease = 1024 - difficulty;
				if (this.wanderTurnTimer <= 0) {
					this.wanderAngle += MathUtil.random(341, 684);
					this.wanderSpin *= MathUtil.random(1024) < 512 ? 1 : -1;
					// The gap to the next turn shrinks from 80-120 to 20-30 (times 60) as
					// difficulty rises. Each turn also advances wanderMode cyclically.
					this.wanderTurnTimer += 60 * MathUtil.random(difficulty * 20 + ease * 80 >> 10, difficulty * 30 + ease * 120 >> 10);
					this.wanderMode = (this.wanderMode + 1) % 3;
				}

				this.wanderAngle += this.wanderSpin;
				this.wanderAngle &= 1023;
				int angle = this.wanderAngle;
				// A small oscillation driven by frameCount bends the first and third ring points
				// one way and the second the other.
				int sway = MathUtil.sin(this.engine.frameCount * 10) * 25 >> 10;
				computeEndpoint(x, y, angle + 16, this.wanderPoints, 0);
				// At difficulty 512, duration is 2000 and reach is 3500. The rings then have radii
				// 15250, 9750 and 3250 at times 8, 16 and 25, and the last point sits 3250 units
				// opposite at time 33. wanderPoints[2] is never written, so the first keyframe
				// keeps time 0.
				int duration = difficulty * 1000 + ease * 3000 >> 10;
				int reach = difficulty * 2000 + ease * 5000 >> 10;
				int radius = (13000 + reach * 5) / 2;
				this.wanderPoints[3] = x + (MathUtil.cos(angle + sway) * radius >> 10);
				this.wanderPoints[4] = y + (MathUtil.sin(angle + sway) * radius >> 10);
				this.wanderPoints[5] = duration / 240;
				radius = (9000 + reach * 3) / 2;
				this.wanderPoints[6] = x + (MathUtil.cos(angle - sway) * radius >> 10);
				this.wanderPoints[7] = y + (MathUtil.sin(angle - sway) * radius >> 10);
				this.wanderPoints[8] = duration / 120;
				radius = (reach + 3000) / 2;
				this.wanderPoints[9] = x + (MathUtil.cos(angle + sway) * radius >> 10);
				this.wanderPoints[10] = y + (MathUtil.sin(angle + sway) * radius >> 10);
				this.wanderPoints[11] = duration * 3 / 240;
				this.wanderPoints[12] = x + (MathUtil.cos(angle) * -radius >> 10);
				this.wanderPoints[13] = y + (MathUtil.sin(angle) * -radius >> 10);
				this.wanderPoints[14] = duration / 60;
				int path = this.engine.createPath(this.wanderPoints, 5, 1);
				// wanderMode 0, 1 and 2 spawn group types 2, 0 and 1.
				int type = 2;
				if (this.wanderMode == 1) {
					type = 0;
				} else if (this.wanderMode == 2) {
					type = 1;
				}

				this.engine.spawnGroup(type, 0, path, 0, 0);
				// Adding rather than assigning carries over any overdue time. At duration 2000 the
				// delay is 250, and it is never below 180.
				int delay = Math.max(180, duration / 8);
				this.wanderTimer += delay;
			}
		}
	}

	private void initTimeAttack()
	{
		this.bossStep = 0;
		this.engine.setupSky(0, 666);
	}

	/**
	 * Advances one stage per call through rows 0 to lastBossStep of table 242. Each stage after
	 * the first reports achievement 23. Once every stage has been played, it reports 24 (plus 25
	 * when Game.lives is 3), sets game state 6 and returns true. Otherwise it sets game state 4
	 * and returns false.
	 */
	final boolean advanceTimeAttack()
	{
		if (this.bossStep > this.lastBossStep) {
			this.engine.progressAchievement(24);
			if (Game.lives == 3) {
				this.engine.progressAchievement(25);
			}

			this.engine.setGameState(6);
			return true;
		} else {
			if (this.bossStep > 0) {
				this.engine.progressAchievement(23);
			}

			int stageType = ResourceManager.getValueAt(242, this.bossStep, 0);
			int variant = ResourceManager.getValueAt(242, this.bossStep, 1);
			Game.stage.setMode(stageType, variant);
			Game.stage.reset();
			++this.bossStep;
			this.engine.setGameState(4);
			return false;
		}
	}

	// Mersenne Twister init_genrand; always starts from the fixed value 19650218.
	private static void initMt(int seed, int[][] state)
	{
		int[] mt = state[0];
		int[] mag01 = state[1];
		mag01[0] = 0;
		mag01[1] = -1727483681;
		mt[0] = 19650218;

		int i;
		for (i = 1; i < 624; ++i) {
			mt[i] = 1812433253 * (mt[i - 1] ^ mt[i - 1] >>> 30) + i;
		}

		state[2][0] = i;
	}

	// Mersenne Twister genrand, returning the top 'bits' bits.
	private static int nextMt(int bits, int[][] state)
	{
		int[] mt = state[0];
		int[] mag01 = state[1];
		int index;
		// Regenerates all 624 words once the index reaches the end. initMt leaves the index at
		// 624, so the first draw regenerates.
		if ((index = state[2][0]) >= 624) {
			int k;
			for (k = 0; k < 227; ++k) {
				int y = mt[k] & -2147483648 | mt[k + 1] & Integer.MAX_VALUE;
				mt[k] = mt[k + 397] ^ y >>> 1 ^ mag01[y & 1];
			}

			for (; k < 623; ++k) {
				int y = mt[k] & -2147483648 | mt[k + 1] & Integer.MAX_VALUE;
				mt[k] = mt[k - 227] ^ y >>> 1 ^ mag01[y & 1];
			}

			int y = mt[623] & -2147483648 | mt[0] & Integer.MAX_VALUE;
			mt[623] = mt[396] ^ y >>> 1 ^ mag01[y & 1];
			index = 0;
		}

		int y = mt[index++];
		y ^= y >>> 11;
		y ^= y << 7 & -1658038656;
		y ^= y << 15 & -272236544;
		y ^= y >>> 18;
		state[2][0] = index;
		// Keeps the top bits: bits 1 gives 0 or 1, and bits 31 gives a non-negative value.
		return y >>> 32 - bits;
	}

	/**
	 * Same method as java.util.Random.nextInt(bound), applied to 31-bit draws. A power of two
	 * takes the top bits by multiplying and shifting; other bounds use the remainder. Example:
	 * bound 6 yields bits % 6.
	 */
	private int nextBounded(int bound, int[][] state)
	{
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be > 0");
		} else if ((bound & -bound) == bound) {
			return (int) ((long) bound * (long) nextMt(31, state) >> 31);
		} else {
			int bits;
			int value;
			do {
				// Retries when the draw falls in the last partial block of bound values. The sum
				// overflowing to a negative number detects that case, which removes the bias of %.
				value = (bits = nextMt(31, state)) % bound;
			} while (bits - value + (bound - 1) < 0);

			return value;
		}
	}

}
