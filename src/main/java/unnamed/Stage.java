/*
 * Runs one of three scripted set pieces chosen by mode: a ring body with seven growing arms, a
 * 13×13 formation of guard and core slots, or a body that follows a path and opens pods. Mode 0
 * updates and draws nothing. setMode must run first; it swaps arrays and resource packs and works
 * out sprite ids and geometry for the variant. setState does each state's entry setup, update
 * moves the active state forward once per tick and runs hit tests against host, and paint draws
 * from the same fields. Each of the three modes moves to STATE_ACTIVE when its targets are gone,
 * which starts the host bomb and hands movement to rise() until STATE_OUTRO.
 */
package unnamed;

public final class Stage {
	/**
	 * Set only by setMode; update, paint and setState all switch on it first, and it decides which
	 * arrays exist.
	 */
	int mode = STAGE_TYPE_NORMAL;

	/**
	 * Modes 1, 2 and 3 each load their own resource pack in setMode (packs 1, 3 and 2); mode 0
	 * loads none.
	 */
	static final int STAGE_TYPE_NORMAL = 0,
			STAGE_TYPE_SPACESHIP = 1,
			STAGE_TYPE_SWARM = 2,
			STAGE_TYPE_VORTEX = 3;

	/**
	 * Shares its numeric values across modes, because the state constants below reuse 4 and 5, so
	 * it must be read together with mode.
	 */
	int state;
	/**
	 * Set by update from the body hit test and cleared by paint once paint has picked the flashing
	 * body frame.
	 */
	private boolean justStruck = false;
	GameApp host;
	Point position;
	Rect bounds;
	/**
	 * Rebuilt on every spaceship tick by layoutRing as, for each arm in turn, its root point, then
	 * its stem points, then its two branch lists; paint reads it back in exactly that order.
	 */
	PointList trail;

	/**
	 * Swarm state: cornerIndex and cornerMoves drive the REGROUP corner hops, sinkDepth (0..1200)
	 * scales updateSpread, side counts the FORMATION passes down to 1, and amplitude is a sixth of
	 * the view height.
	 */
	private int cornerIndex = 0, cornerMoves, sinkDepth = 0, side = 0, amplitude;
	/**
	 * lowerHalf is set by enterFromSide and picks which half lunges in layoutFormation; mirrored
	 * picks which rows selectSide, wobbleRows and bobAmount act on.
	 */
	private boolean lowerHalf = false, lastLeft, startsFromLeft = false, mirrored = false;
	/**
	 * Bytes resource 4 read as 13 rows of 13 cells: 0 is empty, 1 a core, 2 and 3 guard sprites.
	 * Its nonzero count sizes every swarm slot array.
	 */
	private byte[] layout;
	/**
	 * Filled in grid order, one entry per core cell, so the layout may hold at most five cores.
	 */
	private int[] coreLives = new int[5];
	/**
	 * A core loses a life only when its flag here and coresDamageable are both set.
	 */
	private boolean[] hitFlags = new boolean[5];
	/**
	 * Last frame paint drew for each core; paint moves it one step toward the wanted frame on each
	 * call.
	 */
	private int[] coreFrames = new int[5];
	/**
	 * Flipped each time chooseNextPhase leaves CHASE, so FORMATION takes turns with SWEEP (or
	 * REGROUP in variant 2).
	 */
	private int toggle = 0;
	private int nextPhase = STATE_OFF;

	/**
	 * Second argument of setMode. setState's tables set speeds and counts only for 0 and 2, so any
	 * other value keeps earlier ones.
	 */
	private int variant;

	/* -------- Spaceship -------- */

	private static final int ARM_COUNT = 7;

	/**
	 * Spaceship PRE start offset, decayed toward zero; swarm OFF reuses the pair for the
	 * formation's start point.
	 */
	private int startX;
	private int startY;
	/**
	 * Sets the PRE length: each tick adds 60*1024/speedTicks to phaseTimer, so 5000 gives 12 per
	 * tick and about 86 ticks to reach 1024.
	 */
	private int speedTicks;

	/**
	 * Spaceship PRE progress toward 1024, reset by each spaceship setState; for the vortex it is
	 * the FADE countdown in ticks.
	 */
	private int phaseTimer;
	/**
	 * Game time at which STATE_ACTIVE began; rise measures its 5000-unit exit from it.
	 */
	private int lastTime;
	/**
	 * Three counts per arm (stem, then branches a and b), each held in 0..4 by updateCooldown.
	 */
	private int[] hitCounts;
	private boolean[] activeFlags;

	/**
	 * Both are stored shifted left by 10 and masked to 20 bits, so angleAccum>>10 stays in
	 * 0..1023, the range layoutRing spreads the arms over.
	 */
	private int angleAccum;
	private int swayVelocity;
	private int swayTarget;

	/**
	 * Phase of the ripple that computeOrbit adds to each arm.
	 */
	private int spinAngle;
	private int spinVelocity;
	private int spinTarget;

	/**
	 * Root ellipse radii: half the body sprite size turned into world units with the 20000/map
	 * factor.
	 */
	private int radiusX;
	private int radiusY;

	/**
	 * Eased toward bobTarget; update makes the branch radii base+bob and base+2*bob from it.
	 */
	private int bobOffset;
	private int bobTarget;

	/**
	 * midRadius and outerRadius hold their starting values only until update recomputes them from
	 * baseRadius and bobOffset.
	 */
	private int baseRadius = 2000;
	private int midRadius = 5500;
	private int outerRadius = 9000;

	/**
	 * Equals 3200; computeOrbit scales its span by (3200+ripple)/4224, so a ripple of 0 gives
	 * about 0.76 of the span.
	 */
	private int ringScale = 1024 * 25 / 8;

	private int hydraBodyId;
	private int hydraHeadId;
	private int hydraSegmentId;
	private int hydraTailId;
	private int hydraFlashId;

	/**
	 * Counts down 60 per tick; when it runs out, arms grow a segment and cooldownReset is added
	 * back.
	 */
	private int cooldown;
	private int cooldownReset;

	/**
	 * Eased toward spinSpeedTarget; its value >>10 is how much orbitPhase moves per tick, so 7000
	 * moves 6.
	 */
	private int spinSpeed;
	private int spinSpeedTarget;

	/**
	 * orbitAngle is twice orbitPhase, which gives the figure-eight shape in ORBIT.
	 */
	private int orbitPhase;
	private int orbitAngle;

	private int orbitRadiusX;
	private int orbitRadiusY;

	/**
	 * sweepAngle moves 35 per tick in AIM; aimX and aimY hold the direction set by aimAtPlayer.
	 */
	private int sweepAngle;
	private int aimX;
	private int aimY;

	private int sweepScale;
	/**
	 * Countdowns in the same 60-per-tick units used by lerp: moveTimer eases sway, spin and spin
	 * speed, moveTimerB eases the bob.
	 */
	private int moveTimer;
	private int moveTimerB;

	/**
	 * Passes left before ORBIT and AIM swap; reserveCount is how many lost arms AIM may bring
	 * back.
	 */
	private int passesLeft;

	private int reserveCount;

	/* -------- Swarm -------- */

	private int coreSpriteId;
	private int outerGuardSpriteId;
	private int coreShieldSpriteId;
	private int innerGuardSpriteId;

	private int coreStateSpriteId;

	/**
	 * easeMode shapes focus moves in updateFocus, easeSteps shapes slot tweens in updateSlots.
	 */
	private int easeMode;
	private int easeSteps;

	/**
	 * Size of the 13-step grid in screen units; corner and side moves inset the focus by a third
	 * of it.
	 */
	private int cellWidth;
	private int cellHeight;

	/**
	 * Packed as frame<<16 | sprite id; paint and updateBlocks split it back apart.
	 */
	int[] slotSpriteFrames;
	/**
	 * Block each slot belongs to: 0..2 are the upper left, centre and right blocks, 3 is row 6,
	 * 4..6 the lower blocks.
	 */
	private int[] slotKind;
	private int[] slotRow;
	/**
	 * Rest offsets from the formation centre, set once per setup.
	 */
	private Point[] homeSlots;
	/**
	 * Start points of the current slot tween, taken by saveSlotPositions.
	 */
	private Point[] prevSlots;
	private Point[] targetSlots;
	/**
	 * Current offsets, drawn and hit-tested relative to focus.
	 */
	Point[] slotPositions;
	/**
	 * Formation centre on screen; updateFocus eases it from focusFrom toward anchor.
	 */
	Point focus;
	private Point anchor = new Point();

	/**
	 * -1 marks a tween just started; tweenDuration 0 means slots follow targetSlots directly.
	 */
	private int tweenTime = -1;
	private int tweenDuration = 0;

	/**
	 * Millisecond-style countdowns, each reduced by 60 per tick.
	 */
	private int stageTimer;
	private int waitTimer;
	private int repeats;

	/**
	 * Step inside the current swarm state, read by the per-state update helpers.
	 */
	private int subState = 0;

	private int focusFromX;
	private int focusFromY;
	private int focusTime;
	private int focusDuration;
	/**
	 * When set, updateFocus adds a circular swing to the move until it ends.
	 */
	private boolean focusLoop;

	private int wobblePhase = 0;

	/**
	 * Aim point from setTarget; later states read it to choose which side or corner to head for.
	 */
	private int targetX = 0;
	private int targetY = 0;
	/* -------- Vortex -------- */

	private int spawnPathLength;
	/**
	 * Int index in spawnPathPoints where the path starts again after reaching its end.
	 */
	private int spawnLoopStart;
	private int spawnIndex;

	/**
	 * Inclusive range of rows in table 9 that waveCursor steps through for pod masks.
	 */
	private int firstWave;
	private int lastWave;
	private int waveCursor;

	/**
	 * Current wave group from table 277, with waveRemaining counting how many FADEs still use it.
	 */
	private int waveFirst;
	private int waveLast;
	private int waveRemaining;
	private int waveSlot;
	private int waveTime;

	private int vortexBodyId;
	private int vortexTopId;
	private int vortexBottomId;
	private int vortexPodId;

	/**
	 * Six pods of five ints each: screen dx, dy, world dx, dy and a state. State 0 is destroyed,
	 * FADE moves 2→3→4, PATH moves 4→5 and update then 5→6→1.
	 */
	private int[] podData;
	/**
	 * Triples from Game.buildPath; the third field of each is used as a point index into
	 * spawnPathPoints.
	 */
	private int[] spawnPath;
	private int[] spawnPathPoints;

	/* -------- Ctor -------- */

	public Stage(GameApp host) {
		// The position, bounds and trail objects are created once here and then changed in place.
		this.host = host;
		position = new Point();
		bounds = new Rect();
		trail = new PointList(17, 104);
	}

	/* -------- Resource lifecycle -------- */

	final void setMode(int newMode, int newVariant) {

		// Only a real mode change frees and allocates; calling again with the same mode keeps
		// arrays and packs and just reruns the setup below.
		if (newMode != mode) {
			// Frees what the outgoing mode allocated and unloads its pack before the new one
			// loads.
			switch (mode) {

				case STAGE_TYPE_SPACESHIP:
					hitCounts = null;
					Log.info("I> hydraReleaseResources()");
					ResourceManager.unloadPack(1);
					break;

				case STAGE_TYPE_SWARM:
					Log.info("I> swarmReleaseResources()");

					slotSpriteFrames = null;
					slotKind = null;
					slotRow = null;

					focus = null;
					homeSlots = null;
					prevSlots = null;
					targetSlots = null;
					slotPositions = null;

					ResourceManager.unloadPack(3);
					break;

				case STAGE_TYPE_VORTEX:
					Log.info("I> spawnbobReleaseResources()");

					podData = null;
					spawnPathPoints = null;
					spawnPath = null;

					ResourceManager.unloadPack(2);
					break;
			}

			// Allocates for the incoming mode; the setup switch below writes into these arrays, so
			// they must exist first.
			switch (newMode) {

				case STAGE_TYPE_SPACESHIP:
					// Seven arms times stem plus two branches gives 21 counts.
					hitCounts = new int[ARM_COUNT * 3];
					activeFlags = new boolean[ARM_COUNT];
					Log.info("I> hydraAllocateResources()");
					ResourceManager.loadPack(1);
					break;

				case STAGE_TYPE_SWARM:
					Log.info("I> swarmAllocateResources()");
					ResourceManager.loadPack(3);

					this.layout = ResourceManager.getBytes(4);

					// Slot count is the number of nonzero layout cells, so empty cells take no
					// slot.
					int count = 0;
					int layoutLen = layout.length;

					for (int i = 0; i < layoutLen; i++) {
						if (layout[i] != 0) {
							count++;
						}
					}

					slotSpriteFrames = new int[count];
					slotKind = new int[count];
					slotRow = new int[count];

					homeSlots = new Point[count];
					prevSlots = new Point[count];
					targetSlots = new Point[count];
					slotPositions = new Point[count];

					// Fills every slot with a Point so setup and the per-tick code can write in
					// place.
					for (int i = 0; i < count; i++) {
						homeSlots[i] = new Point();
						prevSlots[i] = new Point();
						targetSlots[i] = new Point();
						slotPositions[i] = new Point();
					}

					focus = new Point();
					break;

				case STAGE_TYPE_VORTEX:
					podData = new int[30];
					Log.info("I> spawnbobAllocateResources()");
					ResourceManager.loadPack(2);
					break;
			}
		}

		/* -------- Mode setup -------- */

		switch (newMode) {

			case STAGE_TYPE_SPACESHIP: {
				Log.info("I> hydraSetup()");

				// Variant 2 uses the second set of sprite ids; every other variant uses the first.
				if (newVariant == 2) {
					hydraBodyId = 52;
					hydraHeadId = 54;
					hydraSegmentId = 53;
					hydraTailId = 105;
					hydraFlashId = 154;
				} else {
					hydraBodyId = 49;
					hydraHeadId = 51;
					hydraSegmentId = 50;
					hydraTailId = 103;
					hydraFlashId = 153;
				}

				int hw = ResourceManager.getTableWidth(hydraBodyId);
				int hh = ResourceManager.getTableHeight(hydraBodyId);

				// Halves the sprite size and scales by 20000/map size; for example a half width of
				// 40 on a map width of 320 gives 20000*40/320 = 2500.
				hw >>= 1;
				hh >>= 1;

				radiusX = (20000 * hw) / Game.mapWidth;
				radiusY = (20000 * hh) / Game.mapHeight;

				break;
			}

			case STAGE_TYPE_SWARM: {
				if (newVariant == 2) {
					coreSpriteId = 60;
					outerGuardSpriteId = 61;
					coreShieldSpriteId = 64;
					innerGuardSpriteId = 62;
					coreStateSpriteId = 63;
				} else {
					coreSpriteId = 55;
					outerGuardSpriteId = 56;
					coreShieldSpriteId = 59;
					innerGuardSpriteId = 57;
					coreStateSpriteId = 58;
				}

				easeSteps = 3;
				easeMode = 3;

				// One grid step is a third of the guard sprite height and two thirds of its width;
				// for example a width of 24 gives stepX 16, cellWidth 208 and a first column at
				// -104.
				int stepY = ResourceManager.getTableHeight(outerGuardSpriteId) / 3;
				int stepX = 2 * ResourceManager.getTableWidth(outerGuardSpriteId);

				stepX /= 3;

				cellWidth = stepX * 13;
				cellHeight = stepY * 13;

				int halfCellWidth = cellWidth / 2;
				int halfCellHeight = cellHeight / 2;

				// Sets the scale for bobAmount, wobbleRows and selectSide.
				amplitude = Game.getViewHeight() / 6;

				int y = -halfCellHeight;
				int idx = 0;
				int k = 0;
				int core = 0;

				for (int row = 0; row < 13; row++) {
					// Adds an extra step before rows 6 and 7, so row 6 sits one step lower and
					// rows 7..12 two steps lower, opening gaps around the middle row.
					if (row == 6 || row == 7) {
						y += stepY;
					}

					int x = -halfCellWidth;

					for (int col = 0; col < 13; col++, idx++) {
						// Empty cells still move x, so each column keeps its grid position.
						if (layout[idx] == 0) {
							x += stepX;
							continue;
						}

						homeSlots[k].set(x, y);
						slotRow[k] = row;

						// Kinds split the grid at columns 5 and 8; layoutFormation moves these
						// kinds as whole blocks.
						if (row < 6) {
							if (col < 5) {
								slotKind[k] = 0;
							} else if (col < 8) {
								slotKind[k] = 1;
							} else {
								slotKind[k] = 2;
							}
						} else {
							if (row == 6) {
								slotKind[k] = 3;
							} else if (col < 5) {
								slotKind[k] = 4;
							} else if (col < 8) {
								slotKind[k] = 5;
							} else {
								slotKind[k] = 6;
							}
						}

						switch (layout[idx]) {

							case 1:
								slotSpriteFrames[k] = coreSpriteId;
								// Cores are numbered in grid order; paint and updateBlocks count
								// them in the same order to find their coreLives entry.
								coreLives[core++] = 1;
								break;

							case 2:
								slotSpriteFrames[k] = outerGuardSpriteId;

								if (row < 6) {
									slotSpriteFrames[k] = slotSpriteFrames[k];
								} else {
									// Puts frame 2 in the upper half of the packed value and keeps
									// the sprite id in the lower half.
									slotSpriteFrames[k] |= (2 << 16);
								}
								break;

							// Inner guards use frame 0 above the middle, 2 below row 7, and on
							// rows 6–7 frame 3 left of column 6 and frame 1 otherwise.
							case 3:
								slotSpriteFrames[k] = innerGuardSpriteId;

								if (row < 6) {
									slotSpriteFrames[k] = slotSpriteFrames[k];
								} else if (row > 7) {
									slotSpriteFrames[k] |= (2 << 16);
								} else {
									if (col < 6) {
										slotSpriteFrames[k] |= (3 << 16);
									} else {
										slotSpriteFrames[k] |= (1 << 16);
									}
								}
								break;
						}

						k++;

						x += stepX;
					}

					y += stepY;
				}

				// Slots start at rest, so the first paint shows the formation untouched.
				for (int i = 0; i < k; i++) {
					slotPositions[i].copyFrom(homeSlots[i]);
				}
				break;
			}

			case STAGE_TYPE_VORTEX: {
				// Reads the variant's row of table 277: FADE length, sprite ids and the range of
				// pod-mask rows.
				waveTime = ResourceManager.getValueAt(
					277,
					newVariant,
					2);

				vortexBodyId = ResourceManager.getValueAt(
					277,
					newVariant,
					5);

				vortexTopId = ResourceManager.getValueAt(
					277,
					newVariant,
					6);

				vortexBottomId = ResourceManager.getValueAt(
					277,
					newVariant,
					7);

				vortexPodId = ResourceManager.getValueAt(
					277,
					newVariant,
					8);

				firstWave = ResourceManager.getValueAt(
					277,
					newVariant,
					3);

				lastWave = ResourceManager.getValueAt(
					277,
					newVariant,
					4);

				int h = ResourceManager.getHeight(vortexBodyId);
				int w = ResourceManager.getWidth(vortexBodyId);

				// Pod offsets as fixed fractions of the body size, rounded by adding 512 before
				// >>10; for example h 100 gives a = (-29100+512)>>10 = -28.
				int a = ((-291 * h) + 512) >> 10;
				int b = ((330 * w) + 512) >> 10;

				int c = ((-206 * h) + 512) >> 10;
				int d = ((191 * w) + 512) >> 10;
				int e = ((15 * h) + 512) >> 10;
				int f = ((231 * h) + 512) >> 10;

				// One pod at top centre, two mirrored pairs at either side, and one at bottom
				// centre.
				for (int i = 0; i < 6; i++) {
					int x = 0;
					int y = 0;

					switch (i) {
						case 0:
							x = 0;
							y = a;
							break;
						case 1:
							x = -b;
							y = c;
							break;
						case 2:
							x = b;
							y = c;
							break;
						case 3:
							x = -d;
							y = e;
							break;
						case 4:
							x = d;
							y = e;
							break;
						case 5:
							x = 0;
							y = f;
							break;
					}

					// screen offset in slots 0/1, world offset in slots 2/3
					int wx = (x * 20000) / Game.mapWidth;
					int wy = (y * 20000) / Game.mapHeight;

					podData[i * 5] = x;
					podData[i * 5 + 1] = y;
					podData[i * 5 + 2] = wx;
					podData[i * 5 + 3] = wy;
					// Every pod starts in state 1, closed and alive.
					podData[i * 5 + 4] = 1;
				}

				/* Path */
				int pathType =
					ResourceManager.getValueAt(
						277,
						newVariant,
						0);

				// Table 200 stores an inclusive first and last point per path type at 5+2*type and
				// 6+2*type.
				int pointTable =
					ResourceManager.getValue(
						200,
						3);

				int firstPoint =
					ResourceManager.getValue(
						200,
						5 + (pathType << 1));

				int lastPoint =
					ResourceManager.getValue(
						200,
						6 + (pathType << 1));

				// Inclusive range, so first 10 and last 14 give five triples.
				int count = (lastPoint - firstPoint) + 1;

				spawnPath = new int[count * 3];

				Game.buildPath(
					pointTable,
					firstPoint,
					lastPoint,
					0,
					0,
					0,
					100,
					false,
					spawnPath);

				// Sized from the third field of the second-to-last triple plus one, at two ints
				// per point.
				spawnPathPoints =
					new int[(spawnPath[spawnPath.length - 4] + 1) << 1];

				// computePath returns a point count; doubling it gives the int limit for
				// spawnIndex.
				spawnPathLength =
					Game.pathFinder.computePath(
						spawnPath,
						count,
						spawnPathPoints)
						<< 1;

				// If no two neighbouring triples repeat a point, the path restarts from 0.
				spawnLoopStart = 0;

				int prevX = spawnPath[0];
				int prevY = spawnPath[1];

				for (int i = 1; i < count; i++) {
					int x = spawnPath[i * 3];
					int y = spawnPath[i * 3 + 1];

					// The first repeated point marks the loop start, two ints past that triple's
					// point index.
					if (prevX == x && prevY == y) {
						spawnLoopStart =
							(spawnPath[i * 3 + 2] << 1)
								+ 2;
						break;
					}

					prevX = x;
					prevY = y;
				}
				break;
			}
		}

		// Stored only after setup, so reset and setState that follow see the new mode and variant.
		mode = newMode;
		variant = newVariant;
	}

	/* -------- Reset -------- */

	final void reset() {
		// Relies on setMode having run: swarm OFF writes focus and vortex OFF writes podData.
		setState(STATE_OFF);

		for (int i = 0; i < 5; i++) {
			coreLives[i] = 1;
			hitFlags[i] = false;
			// Frame 2 is the core frame paint draws without a shield.
			coreFrames[i] = 2;
		}

		coresDamageable = false;
		nextPhase = STATE_OFF;

		ready = false;
		toggle = 0;
		lastLeft = false;
	}

	/**
	 * 4 and 5 mean different states per mode (spaceship ORBIT/AIM, swarm CHASE..REGROUP at 5..8,
	 * vortex FADE/PATH); only 0..3 are shared.
	 */
	static final int STATE_OFF = 0,
			STATE_PRE = 1,
			STATE_ACTIVE = 2,
			STATE_OUTRO = 3,

			STATE_SPACE_ORBIT = 4,
			STATE_SPACE_AIM = 5,

			STATE_CHASE = 5,
			STATE_SWEEP = 6,
			STATE_FORMATION = 7,
			STATE_REGROUP = 8,

			STATE_FADE = 4,
			STATE_PATH = 5;

	/**
	 * Only the last FORMATION pass sets coresDamageable; ready is reset but not read in this
	 * class.
	 */
	private boolean coresDamageable, ready = false;

	/* -------- Update -------- */

	final void update() {

		// One tick of the active mode; each mode's branch runs its state first and its shared
		// movement and hit tests after.
		switch (mode) {
			case STAGE_TYPE_NORMAL:
				break;

			case STAGE_TYPE_SPACESHIP: {
				switch (state) {
					// Returns before the shared motion below, so the body and arms stay frozen in
					// these states.
					case STATE_OFF:
					case STATE_OUTRO:
						return;
					case STATE_PRE: {
						// PRE ends at 1024 and goes to AIM for variant 2, ORBIT otherwise.
						if (phaseTimer >= 1024) {
							setState(variant == 2
								? STATE_SPACE_AIM
								: STATE_SPACE_ORBIT);
							break;
						}

						int step = ((60 * 1024) / speedTicks);
						phaseTimer += step;

						int remaining = 1024 - phaseTimer;

						// remaining falls from 1024 to 0, and k scales the start offset by cos
						// times remaining squared over 1024, so the offset and the extra lift of
						// remaining*5 both fade as phaseTimer nears 1024.
						int arc = MathUtil.cos(phaseTimer * 3 / 4);

						int k = (arc * ((remaining * remaining) >> 10)) >> 10;

						position.x =
							(k * startX) >> 10;

						position.y =
							(k * startY) >> 10;

						position.y -= remaining * 5;
					}
						break;
					case STATE_ACTIVE:
						rise();
						break;
					case STATE_SPACE_ORBIT: {
						// With a target of 7000, spinSpeed>>10 settles at 6, so one pass of 1024
						// takes about 171 ticks.
						spinSpeed = lerp(spinSpeed, spinSpeedTarget, moveTimer);
						orbitPhase += spinSpeed >> 10;
						orbitAngle = orbitPhase << 1;

						if (orbitPhase > 1024) {
							passesLeft--;
							orbitPhase -= 1024;
						}

						// Odd and even passes swap which axis gets sin of the double angle,
						// turning the figure eight by a quarter.
						boolean flip = (passesLeft & 1) == 0;

						if (flip) {
							position.x = (MathUtil.sin(orbitAngle) * orbitRadiusX) >> 10;
							position.y = (MathUtil.sin(orbitPhase) * orbitRadiusY) >> 10;
						} else {
							position.x = (MathUtil.sin(orbitPhase) * orbitRadiusY) >> 10;
							position.y = (MathUtil.sin(orbitAngle) * orbitRadiusX) >> 10;
						}

						updateCooldown();
						// A trail no longer than seven means layoutRing added no segment points
						// after the roots on the last tick.
						if (trail.getSize() <= ARM_COUNT) {
							setState(STATE_ACTIVE);
						}
						if (passesLeft <= 0) {
							setState(STATE_SPACE_AIM);
						}
					}
						break;
					case STATE_SPACE_AIM: {
						sweepAngle += 35;
						// -sin times sweepAngle, times 1365/2^20 (about 4/3 of sweepAngle/1024),
						// so the offset starts at zero and grows with the angle along the aim
						// direction.
						int base = (-MathUtil.sin(sweepAngle) * sweepAngle * 1365) >> 20;

						position.x = ((base * aimX) >> 10) * sweepScale >> 10;
						position.y = ((base * aimY) >> 10) * sweepScale >> 10;

						// Every full sweep takes a fresh aim, uses up a pass and, if reserve is
						// left, brings back the lowest-numbered inactive arm.
						if (sweepAngle > 1024) {
							sweepAngle -= 1024;
							aimAtPlayer();
							passesLeft--;

							if (reserveCount > 0) {
								for (int i = 0; i < ARM_COUNT; i++) {
									if (!activeFlags[i]) {
										activeFlags[i] = true;
										reserveCount--;
										break;
									}
								}
							}
						}

						updateCooldown();

						if (trail.getSize() <= ARM_COUNT) {
							setState(STATE_ACTIVE);
						}

						if (passesLeft <= 0) {
							setState(STATE_SPACE_ORBIT);
						}
					}
						break;
				}

				// Runs for every spaceship state that did not return above, PRE and ACTIVE
				// included.
				swayVelocity = lerp(swayVelocity, swayTarget, moveTimer);
				spinVelocity = lerp(spinVelocity, spinTarget, moveTimer);
				// Masking to 20 bits wraps the angles so their >>10 stays in 0..1023.
				angleAccum = (angleAccum + swayVelocity) & 1048575;
				spinAngle = (spinAngle - spinVelocity) & 1048575;

				int step = 60;
				moveTimer -= step;
				moveTimerB -= step;

				bobOffset = lerp(bobOffset, bobTarget, moveTimerB);

				midRadius = baseRadius + bobOffset;
				outerRadius = midRadius + bobOffset;

				// A 2400-unit square centred on the body; its hit result drives the flash in
				// paint.
				bounds.set(
					position.x - 1200,
					position.y - 1200,
					2400,
					2400);

				justStruck =
					host.hitRect(
						bounds,
						(byte) 1,
						true);

				// Runs after position has moved, so the arms follow the body this tick.
				layoutRing();
			}
				break;
			case STAGE_TYPE_SWARM: {
				switch (state) {
					case STATE_OFF:
						return;
					case STATE_PRE: {

						// PRE moves straight to CHASE while state is still PRE, which makes
						// setState pick the 4000 ms entry.
						setState(STATE_CHASE);
					}
						break;
					case STATE_ACTIVE:
						// rise works in world units, so anchor's y goes to world and back around
						// the call.
						position.y = Game.toWorldY(anchor.y);
						rise();
						anchor.y = Game.toScreenY(position.y);
						break;
					case STATE_OUTRO:
						return;
					case STATE_CHASE:
						updateChase();
						break;
					// STATE_SWEEP is run by updateWobble and STATE_FORMATION by updateSweep.
					case STATE_SWEEP:
						updateWobble();
						break;
					case STATE_FORMATION:
						updateSweep();
						break;
					case STATE_REGROUP: {
						switch (subState) {
							case 0:
								// Sinks 60 per tick, reaching 1200 after 20 ticks, then starts the
								// corner hops.
								sinkDepth += 60;

								if (sinkDepth >= 1200) {
									sinkDepth = 1200;

									startTween(500, 3);
									subState = 2;
									cornerMoves = 6;
								}
								break;
							case 2: {
								// updateFocus puts focusTime back to 0 when a move ends;
								// cornerMoves 6 gives five hops before nextStage.
								if (focusTime == 0) {
									cornerMoves--;

									if (cornerMoves == 0) {
										nextStage();
									} else {
										cycleCorner();
										subState = 2;
									}
								}
							}
								break;
						}

						updateSpread();
					}
						break;
				}

				// Keeps position as the world copy of anchor, which rise and startBomb use.
				host.screenToWorld(anchor, position);

				// Focus runs before slots and block hits, so hit tests use this tick's focus and
				// slot offsets.
				updateFocus();
				updateSlots();
				updateBlocks();
			}
				break;
			case STAGE_TYPE_VORTEX: {
				switch (state) {
					// Closing pods step 5→6→1, one step per tick.
					case STATE_PRE:
					case STATE_PATH:
						for (int i = 0; i < 6; i++) {
							int idx = i * 5 + 4;

							switch (podData[idx]) {
								case 5:
									podData[idx] = 6;
									break;
								case 6:
									podData[idx] = 1;
									break;
							}
						}

						int px = spawnPathPoints[spawnIndex];
						int py = spawnPathPoints[spawnIndex + 1];

						// A repeated point does not move the body; it starts a FADE instead.
						if ((px == position.x) & (py == position.y)) {
							setState(STATE_FADE);
						} else {
							position.x = px;
							position.y = py;
						}

						spawnIndex += 2;

						// At the end the index goes to the loop start and a FADE begins.
						if (spawnIndex >= spawnPathLength) {
							spawnIndex = spawnLoopStart;
							setState(STATE_FADE);
						}

						// Goes to ACTIVE once every pod is destroyed.
						checkCleared();
						break;
					case STATE_ACTIVE:
						rise();
						break;
					case STATE_FADE:
						for (int i = 0; i < 6; i++) {
							int idx = i * 5 + 4;

							switch (podData[idx]) {
								case 2:
									podData[idx] = 3;
									break;
								case 3:
									podData[idx] = 4;
									break;
							}
						}

						// FADE lasts phaseTimer ticks, as set when it began, then PATH resumes.
						phaseTimer--;

						if (phaseTimer <= 0) {
							setState(STATE_PATH);
						}

						checkCleared();
						break;
				}

				// The pooled Rect is used for every test below and handed back at the end.
				Rect rect = Rect.obtain();

				// Weapon mode 0 tests a thin vertical bar and a strip placed using pod 0's world
				// dy; other modes test one 600 square. The hit results are not used.
				if (Game.getWeaponMode() == 0) {
					rect.set(
						position.x - 100,
						position.y - 200,
						200,
						600);

					host.hitRect(
						rect,
						(byte) 1,
						true);

					int spawnY = podData[3];

					rect.set(
						position.x - 700,
						position.y + spawnY + 700,
						1400,
						100);

					host.hitRect(
						rect,
						(byte) 1,
						true);
				} else {
					rect.set(
						position.x - 300,
						position.y - 300,
						600,
						600);

					host.hitRect(
						rect,
						(byte) 1,
						true);
				}

				for (int i = 0; i < 6; i++) {
					int idx = i * 5;

					int flag = podData[idx + 4];

					// Closed pods (state 1) are not damaged; a hit makes a puff 1300/1024 of the
					// way out along the pod offset with ±500 jitter.
					if (flag == 1) {
						int px = position.x + podData[idx + 2];
						int py = position.y + podData[idx + 3];

						if (host.hitAt(px, py, true)) {
							int ox = position.x + ((1300 * podData[idx + 2]) >> 10);
							int oy = position.y + ((1300 * podData[idx + 3]) >> 10);

							ox += MathUtil.random(-500, 500);
							oy += MathUtil.random(-500, 500);

							host.spawnPuff(ox, oy);
						}
					}
				}

				for (int i = 0; i < 6; i++) {
					int idx = i * 5;

					int podState = podData[idx + 4];

					if (podState == 0)
						continue;
					// Only pods in states 2..6 can be destroyed; a 1400 square hit sets them to 0.
					if (podState == 1)
						continue;

					int px = position.x + podData[idx + 2];
					int py = position.y + podData[idx + 3];

					rect.set(px - 700, py - 700, 1400, 1400);

					if (host.hitRect(rect, (byte) 0, true)) {
						host.spawnExplosion(px, py);
						podData[idx + 4] = 0;
					}
				}

				Rect.release();
			}
				break;
		}
	}

	/**
	 * Moves the body toward the world y of host.height so it arrives when 5000 units of game time
	 * have passed since lastTime, while spawning explosions behind it.
	 */
	private void rise() {
		Game.advanceBomb();

		int nowTime = Game.getGameTime();
		// Progress runs 0..1024 over the 5000 units.
		int progress = ((nowTime - lastTime) << 10) / 5000;

		int endY = Game.toWorldY(host.height);

		int interval = (lastTime + 5000 - nowTime) / 60;
		// Speed is the remaining distance over the ticks left at 60 per tick.
		int speed = (endY - position.y) / interval;

		// During the first third the speed ramps up; for example progress 170 gives 170*3/1024,
		// about half speed.
		if (progress < 341) {
			speed = (speed * progress * 3) >> 10;
		}

		position.y += speed;

		if (position.y >= endY) {
			setState(STATE_OUTRO);
			return;
		}

		Point p = Point.obtain();

		// Five explosions at the start, two at progress 512, and never fewer than one.
		int count = ((1024 - progress) * 5) >> 10;
		if (count <= 0) {
			count = 1;
		}

		for (int i = 0; i < count; i++) {
			// The spread radius shrinks from 3772 to 700, and x is narrowed again by the same
			// factor.
			Game.randomDirection(p, (1024 - progress) * 3 + 700);

			p.x = p.x * (1024 - progress) / 1024;

			host.spawnExplosion(
				position.x + p.x,
				position.y + p.y - (speed * 5));
		}

		Point.release();
	}

	/* -------- Paint -------- */

	final void paint(DrawTarget target) {
		if (state == STATE_OFF) {
			return;
		}

		switch (mode) {
			case STAGE_TYPE_NORMAL:
				return;
			case STAGE_TYPE_SPACESHIP: {
				Stage h = this;
				DrawTarget g = target;

				int px = Game.toScreenX(h.position.x);
				int py = Game.toScreenY(h.position.y);

				// The flash sprite is shifted toward playerScreenPosAlt by two thirds of the tail
				// width, scaled by the map size.
				int reach = 2 * ResourceManager.getWidth(h.hydraTailId) / 3;

				int liftX = (reach * (Game.playerScreenPosAlt.x - px)) / Game.mapWidth;
				int liftY = (reach * (Game.playerScreenPosAlt.y - py)) / Game.mapHeight;

				int headFrame = 0;
				int bodyFrame = 1;

				switch (h.state) {
					case STATE_ACTIVE:
						// In ACTIVE the body frame cycles 0,1,2,1.
						bodyFrame = (host.frameCount % 4);
						if (bodyFrame == 3)
							bodyFrame = 1;
						break;
					// In AIM the head flickers during the first third of a sweep, then holds frame
					// 1.
					case STATE_SPACE_AIM:
						if (h.sweepAngle < 341)
							headFrame = (host.frameCount & 1) == 0 ? 1 : 0;
						else
							headFrame = 1;
						break;
					default: {
						// Otherwise the body frame follows cooldown: 700 gives frame 2, 350 gives
						// 1, 0 gives 0.
						int growth = (3 * (700 - h.cooldown)) / 700;
						if (growth > 2)
							growth = 2;
						bodyFrame = 2 - growth;
					}
				}

				// On a strike, even frames show frame 3.
				if (h.justStruck) {
					bodyFrame = (host.frameCount % 2) == 0 ? 3 : bodyFrame;
					h.justStruck = false;
				}

				g.drawFrameAnchored(h.hydraHeadId, px, py, headFrame, 3);
				g.drawSpriteAnchored(h.hydraFlashId, px + liftX, py + liftY, 3);
				g.drawFrameAnchored(h.hydraBodyId, px, py, bodyFrame, 3);

				// Reads the trail in the order layoutRing wrote it: root, stem, then branches a
				// and b.
				int trailIndex = 0;

				for (int i = 0; i < ARM_COUNT; i++) {
					Point pos = h.trail.getPoint(trailIndex++);
					boolean on = h.activeFlags[i];

					// Active roots use frame 5 and inactive ones frame 4; inactive arms own only
					// their root point.
					if (on) {
						g.drawFrameAnchored(
							h.hydraSegmentId,
							Game.toScreenX(pos.x),
							Game.toScreenY(pos.y),
							5,
							3);

						int mid = h.hitCounts[i * 3];

						int a = h.hitCounts[i * 3 + 1];
						int b = h.hitCounts[i * 3 + 2];

						// A stem with no branches ends in a tip; otherwise it ends in a joint and
						// the branches end in tips.
						boolean noBranches = (a + b) == 0;

						trailIndex = h.drawTrail(g, trailIndex, mid, noBranches);

						if (!noBranches) {
							trailIndex = h.drawTrail(g, trailIndex, a, true);
							trailIndex = h.drawTrail(g, trailIndex, b, true);
						}
					} else {
						g.drawFrameAnchored(
							h.hydraSegmentId,
							Game.toScreenX(pos.x),
							Game.toScreenY(pos.y),
							4,
							3);
					}
				}
			}
				break;
			case STAGE_TYPE_SWARM: {
				Stage h = this;
				DrawTarget g = target;
				int n = h.slotSpriteFrames.length;

				Point basePos = Point.obtain();

				int coreIndex = 0;

				for (int i = 0; i < n; i++) {
					basePos.copyFrom(h.slotPositions[i]);

					int packed = h.slotSpriteFrames[i];

					// upper 16 bits carry the frame, lower 16 bits the sprite id
					int frame = (packed & ~0xffff) >> 16;

					int sprite = packed & 65535;

					// Slot offsets are relative to focus, the formation centre.
					basePos.offset(h.focus);

					g.drawFrameAnchored(
						sprite,
						basePos.x,
						basePos.y,
						frame,
						3);

					// Cores are found by sprite id and counted in the same grid order used to fill
					// coreLives.
					if (sprite == h.coreSpriteId) {
						Point p = basePos;

						int index = coreIndex;
						DrawTarget t = g;
						Stage s = h;

						int alive = s.coreLives[index];
						boolean hit = s.hitFlags[index];
						int lastFrame = s.coreFrames[index];
						int next;

						// A hit core steps toward frame 0, except during the CHASE orbit where it
						// holds frame 1. An unhit core steps toward 2, and a dead one shows 3.
						if (alive > 0) {
							if (hit) {
								if (s.state == STATE_CHASE && s.subState == 0) {
									next = 1;
								} else {
									next = Math.max(0, lastFrame - 1);
								}
							} else {
								next = Math.min(2, lastFrame + 1);
							}
						} else {
							next = 3;
						}

						// The shield is drawn offset from the core along its vector toward
						// targetX/targetY after rotating and scaling it.
						Point shield = Point.obtain();

						shield.set(s.targetX, s.targetY);
						shield.subtractPoint(p);
						shield.rotate(10);
						shield.scale(102);
						shield.add(2048, 2048);
						shield.add(-2048, -2048);
						shield.rotate(10);
						shield.offset(p);

						t.drawFrameAnchored(
							s.coreStateSpriteId,
							p.x,
							p.y,
							next,
							3);

						// No shield at frame 2 or on a dead core.
						if (next != 2 && alive != 0) {
							t.drawFrameAnchored(s.coreShieldSpriteId, shield.x, shield.y, 0, 3);
						}

						Point.release();

						s.coreFrames[index] = next;
						coreIndex++;
					}
				}

				Point.release();
			}
				break;
			case STAGE_TYPE_VORTEX: {
				Stage h = this;
				DrawTarget g = target;

				int px = Game.toScreenX(h.position.x);
				int py = Game.toScreenY(h.position.y);

				int half = ResourceManager.getHeight(h.vortexBodyId) / 2;

				int topFrame = 0;
				int bottomFrame = 0;

				// The top animates during FADE and the bottom in every other state.
				switch (h.state) {
					case STATE_FADE:
						topFrame = (host.frameCount % 5);
						break;
					default:
						bottomFrame = (host.frameCount % 5);
						break;
				}

				g.drawFrameAnchored(h.vortexTopId, px, py - half, topFrame, 17);
				g.drawFrameAnchored(h.vortexBottomId, px, py + half, bottomFrame, 33);
				g.drawSpriteAnchored(h.vortexBodyId, px, py, 3);

				for (int i = 0; i < 30; i += 5) {
					int dx = px + h.podData[i];
					int dy = py + h.podData[i + 1];

					int podState = h.podData[i + 4];

					int frame = 4;

					// Pod frames map 2→3→4 to 2,1,0 and 5→6→1 to 1,2,3, so opening and closing
					// play as sequences; state 0 shows frame 4.
					switch (podState) {
						case 1:
							frame = 3;
							break;
						case 2:
						case 6:
							frame = 2;
							break;
						case 3:
						case 5:
							frame = 1;
							break;
						case 4:
							frame = 0;
							break;
					}

					g.drawFrameAnchored(h.vortexPodId, dx, dy, frame, 3);
				}
			}
				break;
		}

		// The bomb is drawn only while ACTIVE.
		if (state == STATE_ACTIVE) {
			host.paintBomb(target);
		}
	}

	/* -------- Spaceship helpers -------- */

	private static int lerp(int curr, int target, int t) {
		// t is the time left; after one 60 tick the result is (b*curr + a*target)/t with a+b = t,
		// moving 60/t of the way. Example: curr 0, target 8000, t 1000 gives (60*8000)/940 = 510.
		if (t <= 0)
			return target;
		t -= 60;
		if (t <= 0)
			return target;
		int a = Math.min(t, 60);
		int b = Math.max(0, t - 60);
		return ((b * curr) + (a * target)) / t;
	}

	/**
	 * Entry actions run before state is assigned at the end, so they can still read the old state,
	 * as swarm CHASE does.
	 */
	void setState(int value) {

		switch (mode) {

			case STAGE_TYPE_SPACESHIP:

				switch (value) {

					case STATE_OFF:

						startX = 0;
						// The body starts 20000 above the origin with an empty trail.
						startY = -20000;

						position.x = startX;
						position.y = startY;

						trail.size = 0;

						break;

					case STATE_PRE:

						// PRE starts with every arm at full length; layoutRing fills the trail
						// once before the first update.
						for (int i = 0; i < ARM_COUNT; i++) {
							activeFlags[i] = true;
						}

						for (int i = 0; i < hitCounts.length; i++) {
							hitCounts[i] = 4;
						}

						layoutRing();

						swayTarget = 8000;
						// Sway and spin start at four times their targets and ease down over
						// moveTimer.
						swayVelocity = swayTarget << 2;

						spinTarget = 10000;
						spinVelocity = spinTarget << 2;

						bobOffset = 2000;
						bobTarget = 2000;

						midRadius = baseRadius + 1500;
						outerRadius = midRadius + 1500;

						moveTimer = 2500;
						moveTimerB = 5000;

						switch (variant) {
							case 0:
								speedTicks = 5000;
								break;
							case 2:
								speedTicks = 3000;
								break;
						}

						break;

					case STATE_ACTIVE:

						// ACTIVE removes all arms, so paint draws only roots.
						for (int i = 0; i < activeFlags.length; i++) {
							activeFlags[i] = false;
						}
						break;

					case STATE_SPACE_ORBIT:

						position.y = 0;

						orbitPhase = 0;
						orbitAngle = 0;

						spinSpeed = 0;

						bobTarget = 3500;

						moveTimer = 1000;
						moveTimerB = 2500;

						// Variant 0 orbits on 6000×3000, variant 2 on 4500×6500 with faster spin
						// and growth.
						switch (variant) {
							case 0:
								spinSpeedTarget = 7000;
								swayTarget = 4000;
								spinTarget = 24000;

								orbitRadiusX = 6000;
								orbitRadiusY = 3000;

								cooldownReset = 700;
								passesLeft = 2;
								break;

							case 2:
								spinSpeedTarget = 9000;
								swayTarget = 4500;
								spinTarget = 32000;

								orbitRadiusX = 4500;
								orbitRadiusY = 6500;

								cooldownReset = 500;
								passesLeft = 2;
								break;
						}

						break;

					case STATE_SPACE_AIM:

						aimAtPlayer();
						cooldownReset = 700;
						sweepAngle = 0;

						swayTarget = 30000;
						spinTarget = 20000;
						bobTarget = 1500;

						moveTimer = 1000;
						moveTimerB = 1000;

						// cooldownReset is written twice, and 500 is the value that stays.
						cooldownReset = 500;

						switch (variant) {
							case 0:
								sweepScale = 8000;
								passesLeft = 2;
								reserveCount = 1;
								break;

							case 2:
								sweepScale = 11000;
								passesLeft = 4;
								reserveCount = 1;
								break;
						}

						break;
				}

				// Every spaceship state change starts phaseTimer again at 0.
				phaseTimer = 0;
				break;

			case STAGE_TYPE_SWARM:

				switch (value) {

					case STATE_OFF:

						// The formation starts centred above the view by one cellHeight.
						focusFromX = startX = Game.getViewCenterX();
						focusFromY = startY = -cellHeight;

						anchor.x = startX;
						anchor.y = startY;

						focus.copyFrom(anchor);

						focusTime = 0;
						break;

					case STATE_PRE:

						focusTime = 0;
						break;

					case STATE_CHASE:

						setAllFlags(true);

						subState = 0;
						coresDamageable = false;

						stageTimer = 2000;
						saveSlotPositions();

						// A CHASE entered from PRE moves over 4000 instead of 1000; updateChase
						// rewrites anchor each tick, so the focus eases toward a moving point.
						int dur = 1000;

						if (state == STATE_PRE)
							dur = 4000;

						startTween(dur, 3);
						moveTo(dur, 0, 0, false, 3);
						break;

					case STATE_SWEEP:

						saveSlotPositions();

						coresDamageable = false;

						enterFromSide();

						subState = 0;
						repeats = 2;
						break;

					case STATE_FORMATION:

						saveSlotPositions();

						coresDamageable = false;
						subState = 0;

						// The side is fixed from targetX; mirrored is always set in variant 2 and
						// flips on each entry otherwise.
						startsFromLeft = targetX < Game.getViewCenterX();

						focusFromX = focus.x;
						focusFromY = focus.y;

						// Three passes, counted down to 1 by updateSweep.
						side = 3;

						mirrored = variant == 2 ? true : !mirrored;

						snapSlots();

						moveTo(1500, 0, 0, true, 3);
						startTween(1500, 3);
						break;

					case STATE_REGROUP: {

						saveSlotPositions();

						coresDamageable = false;
						cornerIndex = 0;

						int x, y;

						// Picks the corner nearest the target. cornerIndex 0 top-left, 1
						// top-right, and XOR 3 turns them into 3 bottom-left and 2 bottom-right,
						// the same numbering cycleCorner uses.
						if ((x = targetX) < Game.getViewCenterX()) {
							x = cellWidth / 3 + Game.getViewLeft();
						} else {
							cornerIndex = 1;
							x = Game.getViewRight() - cellWidth / 3;
						}

						if ((y = targetY) < Game.getViewCenterY()) {
							y = cellHeight / 3 + Game.getViewTop();
						} else {
							cornerIndex ^= 3;
							y = Game.getViewBottom() - cellHeight / 3;
						}

						moveTo(1200, x, y, false, 0);

						sinkDepth = 0;

						setAllFlags(false);
						coresDamageable = false;
						subState = 0;
					}
						break;
				}
				break;

			case STAGE_TYPE_VORTEX:

				switch (value) {

					case STATE_OFF:

						position.x = 0;
						position.y = -20001;

						// One before firstWave, so the first FADE moves onto firstWave.
						waveCursor = firstWave - 1;

						waveRemaining = 0;
						waveSlot = -1;

						for (int i = 0; i < 6; i++) {
							podData[i * 5 + 4] = 1;
						}
						break;

					// PRE restarts the path and then also opens-to-closing pods like PATH.
					case STATE_PRE:
						spawnIndex = 0;
						// falls through

					case STATE_PATH:

						for (int i = 0; i < 6; i++) {
							int idx = i * 5 + 4;

							// Fully open pods (state 4) begin closing.
							if (podData[idx] == 4) {
								podData[idx] = 5;
							}
						}
						break;

					case STATE_FADE:

						// Moves through the three wave slots in turn, skipping slots with a count
						// of 0, until one has waves left.
						while (waveRemaining == 0) {

							waveSlot = (waveSlot + 1) % 3;

							waveFirst =
								ResourceManager.getValueAt(
									277,
									variant,
									9 + 3 * waveSlot);

							waveLast =
								ResourceManager.getValueAt(
									277,
									variant,
									10 + 3 * waveSlot);

							waveRemaining =
								ResourceManager.getValueAt(
									277,
									variant,
									11 + 3 * waveSlot);
						}

						phaseTimer = waveTime / 60;

						for (int wave = waveFirst; wave <= waveLast; wave++) {

							int pathType = ResourceManager.getValueAt(209, wave, 0);
							int count = ResourceManager.getValueAt(209, wave, 1);
							int angle = ResourceManager.getValueAt(209, wave, 2);

							int free = Game.enemies.capacity - Game.enemies.size;

							int avail = Game.countFreePaths();

							// A wave is spawned only if the enemy list has room for all of it and
							// a path is free.
							if (free >= count && avail > 0) {

								int path = Game.findFreePath();

								for (int i = 0; i < count; i++) {

									Steering e =
										Game.addEnemy(
											path,
											pathType,
											1431655765,
											position.x + (1500 * MathUtil.cos(angle) >> 10),
											position.y + (1500 * MathUtil.sin(angle) >> 10),
											Steering.MODE_ACTIVE);

									e.angle = angle;

									// Members get spawnY 0, -2, -4 and so on; only the first gets
									// turnDelay 1.
									e.spawnY = -i << 1;
									e.turnDelay = i == 0 ? 1 : 0;
								}

								// FADE lasts at least two ticks per spawned enemy.
								if ((count << 1) > phaseTimer) {
									phaseTimer = count << 1;
								}
							}
						}

						waveCursor++;

						if (waveCursor > lastWave) {
							waveCursor = firstWave;
						}

						// A bit mask per row: bit i opens pod i unless it is destroyed; for
						// example 5 opens pods 0 and 2.
						int bits =
							ResourceManager.getValue(9, waveCursor);

						for (int i = 0; i < 6; i++) {

							int idx = i * 5 + 4;
							int st = podData[idx];

							if (st == 0)
								continue;

							if ((bits >> i & 1) != 0) {
								podData[idx] = 2;
							}
						}

						waveRemaining--;
						break;
				}
				break;
		}

		// Entering ACTIVE starts the bomb at position. The swarm also stops its focus move and
		// anchors at the current focus so rise starts from there.
		if (value == STATE_ACTIVE) {
			if (mode == STAGE_TYPE_SWARM) {
				focusDuration = 0;

				host.startBomb(position);
				anchor.copyFrom(focus);
			} else {
				host.startBomb(position);
			}

			lastTime = Game.getGameTime();
		}

		state = value;
	}

	/* -------- Spaceship draw helpers -------- */

	private int drawTrail(DrawTarget target, int idx, int count, boolean endsInTip) {
		// Draws count points from idx. All but the last use frame 1 (tip style) or 0, and the last
		// uses frame 2 or 3. Returns the next index; a count of 0 draws nothing.
		if (count > 0) {
			if (endsInTip) {
				for (int i = 0; i < count - 1; i++) {
					Point p = trail.getPoint(idx++);
					target.drawFrameAnchored(
						hydraSegmentId,
						Game.toScreenX(p.x),
						Game.toScreenY(p.y),
						1,
						3);
				}

				Point p = trail.getPoint(idx++);
				target.drawFrameAnchored(
					hydraSegmentId,
					Game.toScreenX(p.x),
					Game.toScreenY(p.y),
					2,
					3);
			} else {
				for (int i = 0; i < count - 1; i++) {
					Point p = trail.getPoint(idx++);
					target.drawFrameAnchored(
						hydraSegmentId,
						Game.toScreenX(p.x),
						Game.toScreenY(p.y),
						0,
						3);
				}

				Point p = trail.getPoint(idx++);
				target.drawFrameAnchored(
					hydraSegmentId,
					Game.toScreenX(p.x),
					Game.toScreenY(p.y),
					3,
					3);
			}
		}

		return idx;
	}

	/* -------- Spaceship AI helpers -------- */

	private void aimAtPlayer() {
		aimX = Game.playerScreenPos.x;
		aimY = Game.playerScreenPos.y;

		// The squared length is shifted down by 10 before the root, and len is kept at least 1 so
		// a player at the origin gives no division by zero.
		int len = MathUtil.sqrt(((aimX * aimX) + (aimY * aimY)) >> 10);
		if (len <= 0)
			len = 1;

		aimX = (aimX << 10) / len;
		aimY = (aimY << 10) / len;
	}

	/**
	 * Each time the cooldown runs out, every active arm's stem grows to 4 first; after that both
	 * branches grow to 4.
	 */
	private void updateCooldown() {
		cooldown -= 60;

		if (cooldown <= 0) {
			cooldown += cooldownReset;

			for (int i = 0; i < ARM_COUNT; i++) {
				if (!activeFlags[i])
					continue;

				int stem = hitCounts[i * 3];

				if (stem < 4) {
					hitCounts[i * 3]++;
				} else {
					int a = hitCounts[i * 3 + 1];
					if (a < 4)
						hitCounts[i * 3 + 1]++;

					int b = hitCounts[i * 3 + 2];
					if (b < 4)
						hitCounts[i * 3 + 2]++;
				}
			}
		}
	}

	/* -------- Spaceship movement -------- */

	private void layoutRing() {
		// Rebuilt from scratch, and each Point.obtain here is matched by a Point.release in the
		// same path.
		trail.size = 0;

		Point stemEnd = Point.obtain();

		for (int i = 0; i < ARM_COUNT; i++) {
			// Arms sit 1024/7, about 146, apart and turn with angleAccum.
			int angle = (i << 10) / ARM_COUNT + (angleAccum >> 10);

			int sin = MathUtil.sin(angle);
			int cos = MathUtil.cos(angle);

			int x = position.x + ((sin * radiusX) >> 10);
			int y = position.y + ((cos * radiusY) >> 10);

			Point p = trail.nextPoint();
			p.set(x, y);

			// An inactive arm adds only its root.
			if (!activeFlags[i])
				continue;

			int mid = hitCounts[i * 3];

			// An arm with no stem left is dropped when its root is hit; the point stays in the
			// trail.
			if (mid == 0) {
				if (tryRemoveHit(false)) {
					activeFlags[i] = false;
				}
				continue;
			}

			if (mid <= 0) {
				continue;
			}

			int ofs = computeOrbit(angle, midRadius, baseRadius, stemEnd);

			sweepPoints(x, y, stemEnd.x, stemEnd.y, ofs, mid);

			int a = hitCounts[i * 3 + 1];
			int b = hitCounts[i * 3 + 2];

			// The stem loses its tip only after both branches are empty, since tryRemoveHit tests
			// the last point added.
			if (a + b == 0) {
				if (tryRemoveHit(true)) {
					hitCounts[i * 3]--;
				}
			}

			// Branches grow only from a full stem, 36 units either side of the arm, bulging the
			// other way from the stem.
			if (mid == 4) {
				Point branchEnd = Point.obtain();

				if (a > 0) {
					ofs = computeOrbit(angle - 36, outerRadius, midRadius, branchEnd);

					sweepPoints(
						stemEnd.x,
						stemEnd.y,
						branchEnd.x,
						branchEnd.y,
						-ofs,
						a);

					if (tryRemoveHit(true)) {
						hitCounts[i * 3 + 1]--;
					}
				}

				if (b > 0) {
					ofs = computeOrbit(angle + 36, outerRadius, midRadius, branchEnd);

					sweepPoints(
						stemEnd.x,
						stemEnd.y,
						branchEnd.x,
						branchEnd.y,
						-ofs,
						b);

					if (tryRemoveHit(true)) {
						hitCounts[i * 3 + 2]--;
					}
				}

				Point.release();
			}
		}

		Point.release();
	}

	private boolean tryRemoveHit(boolean commit) {
		// No damage during PRE; without commit it only reports whether the newest trail point is
		// hit.
		if (state == STATE_PRE)
			return false;

		int i = trail.size - 1;
		Point p = trail.getPoint(i);

		if (host.hitAt(p.x, p.y, true)) {
			if (commit) {
				host.spawnExplosion(p.x, p.y);
				trail.removeAt(i);
			}
			return true;
		}

		return false;
	}

	private int computeOrbit(int angle, int endRadius, int startRadius, Point out) {
		// The ripple comes from spinAngle minus the arm angle. The end radius lies between
		// baseRadius and endRadius, scaled as described at ringScale.
		int ripple = MathUtil.sin((spinAngle >> 10) - angle);

		int r = (endRadius - baseRadius) * (ringScale + ripple) / (ringScale + 1024);

		r += baseRadius;

		int sin = MathUtil.sin(angle);
		int cos = MathUtil.cos(angle);

		out.x = position.x + ((sin * r) >> 10);
		out.y = position.y + ((cos * r) >> 10);

		// Side bulge for sweepPoints; for example a span of 3500 with ripple 0 gives 3500*512>>13
		// = 218.
		return ((endRadius - startRadius) * (512 - (ripple >> 1))) >> 13;
	}

	/**
	 * Adds count points in quarter steps from (x,y) toward (tx,ty), pushed sideways along the
	 * perpendicular by sin(i*128) times ofs; four points reach the end.
	 */
	private Point sweepPoints(int x, int y, int tx, int ty, int ofs, int count) {
		tx -= x;
		ty -= y;

		int ax = -(ty * ofs) >> 10;
		int ay = (tx * ofs) >> 10;

		int sx = tx / 4;
		int sy = ty / 4;

		Point p = null;

		for (int i = 1; i <= count; i++) {
			int bulge = MathUtil.sin((i << 10) / 8);

			p = trail.nextPoint();

			p.set(
				x + (i * sx) + ((bulge * ax) >> 10),
				y + (i * sy) + ((bulge * ay) >> 10));
		}
		return p;
	}

	/* -------- Shared helpers -------- */

	private void checkCleared() {
		boolean done = true;

		for (int i = 0; i < 6; i++) {
			int s = podData[i * 5 + 4];
			if (s != 0) {
				done = false;
				break;
			}
		}

		if (done) {
			setState(STATE_ACTIVE);
		}
	}

	/**
	 * Opens or closes all five cores at once.
	 */
	private void setAllFlags(boolean value) {
		for (int i = 0; i < 5; i++) {
			hitFlags[i] = value;
		}
	}

	/* -------- Swarm helpers -------- */

	private void nextStage() {
		chooseNextPhase();
		setState(nextPhase);
	}

	/**
	 * Any state other than CHASE leads back to CHASE; from CHASE, toggle alternates FORMATION with
	 * SWEEP (REGROUP in variant 2).
	 */
	private void chooseNextPhase() {
		int current = state;
		int next = STATE_CHASE;

		if (current == STATE_CHASE) {
			if (toggle == 1) {
				next = STATE_FORMATION;
			} else {
				if (variant == 2) {
					next = STATE_REGROUP;
				} else {
					next = STATE_SWEEP;
				}
			}

			toggle ^= 1;
		}

		nextPhase = next;
	}

	/**
	 * Hit tests every slot except in ACTIVE and OUTRO. It turns each slot's screen box into a
	 * world rect and damages only cores that are open, alive and in a damageable phase.
	 */
	private void updateBlocks() {

		Point world = Point.obtain();
		Point screen = Point.obtain();

		if (state != STATE_ACTIVE
				&& state != STATE_OUTRO) {

			int count = slotPositions.length;

			final Rect rect = Rect.obtain();

			int core = 0;

			for (int i = 0; i < count; i++) {

				int sprite = slotSpriteFrames[i] & 65535;

				int w = ResourceManager.getTableWidth(sprite) >> 1;
				int h = ResourceManager.getTableHeight(sprite) >> 1;

				world.copyFrom(slotPositions[i]);
				world.offset(focus);

				rect.left = Game.toWorldX(world.x - w);
				rect.right = Game.toWorldX(world.x + w);

				rect.top = Game.toWorldY(world.y - h);
				rect.bottom = Game.toWorldY(world.y + h);

				screen.copyFrom(world);
				host.screenToWorld(world, world);

				// Cores are packed with frame 0, so the whole value equals coreSpriteId; every
				// other slot gets a flag-1 test and is skipped.
				if (slotSpriteFrames[i] != coreSpriteId) {
					host.hitRect(
						rect,
						(byte) 1,
						true);
					continue;
				}

				boolean hit =
					host.hitRect(rect, (byte) 0, true);

				if (hit) {
					if (coresDamageable
							&& hitFlags[core]
							&& coreLives[core] > 0) {
						host.spawnExplosion(world.x, world.y);
						coreLives[core]--;
					} else {
						host.spawnPuff(world.x, world.y);
					}
				}

				// Counts only core slots, so this index matches coreLives.
				core++;
			}

			// When the last core dies, the swarm goes to ACTIVE and its slots ease back to rest
			// over 1000.
			if (countAlive() == 0) {
				setState(STATE_ACTIVE);
				snapSlots();
				startTween(1000, 3);
			}

			Rect.release();
		}

		Point.release();
		Point.release();
	}

	/**
	 * Counts cores with lives left out of the five entries.
	 */
	private int countAlive() {
		int n = 0;

		for (int i = 0; i < 5; i++) {
			if (coreLives[i] > 0)
				n++;
		}

		return n;
	}

	private void updateSlots() {

		Point t = Point.obtain();

		// Eases each slot from prevSlots toward targetSlots. With tweenTime starting at -1, a 500
		// tween gets progress 120 on the first tick and ends on the ninth, at 539.
		if (tweenDuration != 0) {

			tweenTime += 60;

			int progress = (tweenTime << 10) / tweenDuration;

			int k = MathUtil.smoothStep(progress, easeSteps);

			int count = homeSlots.length;

			for (int i = 0; i < count; i++) {
				t.copyFrom(targetSlots[i]);
				t.subtractPoint(prevSlots[i]);

				slotPositions[i].copyFrom(prevSlots[i]);
				slotPositions[i].lerpTo(t, k);
			}

			if (tweenTime >= tweenDuration) {
				tweenTime = 0;
				tweenDuration = 0;
			}
		} else {
			// With no tween running, slots jump to their targets every tick, so target changes
			// show at once.
			int n = homeSlots.length;
			for (int i = 0; i < n; i++) {
				slotPositions[i].copyFrom(targetSlots[i]);
			}
		}

		Point.release();
	}

	private void updateFocus() {

		Point t = Point.obtain();

		// Eases focus from focusFrom toward anchor; anchor may move during the move, so the end
		// point can shift.
		if (focusDuration != 0) {
			focusTime += 60;

			t.copyFrom(anchor);
			t.subtract(focusFromX, focusFromY);

			focus.set(focusFromX, focusFromY);

			int progress = ((focusTime << 10) / focusDuration);
			int k = MathUtil.smoothStep(progress, easeMode);
			focus.lerpTo(t, k);

			if (focusTime >= focusDuration) {
				focusTime = 0;
				focusDuration = 0;
				focusLoop = false;
			}

			// Adds a circular swing of a fifth of the view width until the move ends.
			if (focusLoop) {
				int amp = Game.getViewWidth() / 5;

				int x = (MathUtil.sin(progress) * amp) >> 10;
				int y = -amp + ((MathUtil.cos(progress) * amp) >> 10);

				focus.add(x, y);
			}

		} else {
			focus.copyFrom(anchor);
		}

		Point.release();
	}

	/**
	 * Sets tweenTime to -1 so the first update adds 60 and lands on 59, and sets easeSteps back to
	 * 3.
	 */
	private void startTween(int duration, int easing) {
		tweenDuration = duration;
		tweenTime = -1;
		easeSteps = 3;
	}

	/**
	 * Starts the focus move from wherever focus is now.
	 */
	private void moveTo(int duration, int x, int y, boolean shake, int easing) {
		focusFromX = focus.x;
		focusFromY = focus.y;

		anchor.set(x, y);

		focusTime = 0;

		focusDuration = duration;
		this.focusLoop = shake;

		this.easeMode = easing;
	}

	private void updateChase() {

		// subState 0 circles the target around the view for 2000. Then it picks the next phase,
		// aims the target at an edge or corner on the player's side and opens all cores. subState
		// 1 waits 1000 more before entering that phase.
		stageTimer -= 60;

		switch (subState) {

			case 0:

				setTarget(
					Game.getViewCenterX()
							+ ((Game.getViewWidth() >> 1)
									* MathUtil.sin(wobblePhase * 10) >> 10),

					Game.getViewCenterY()
							+ ((Game.getViewHeight() >> 1)
									* MathUtil.cos(wobblePhase * 10) >> 10));

				if (stageTimer < 0) {

					stageTimer = 1000;
					subState = 1;

					chooseNextPhase();

					if (nextPhase == STATE_FORMATION) {
						setTarget(
							(Game.playerScreenPosAlt.x < Game.getViewCenterX()
									? Game.getViewLeft()
									: Game.getViewLeft() + Game.getViewWidth()),
							Game.getViewCenterY());
					} else {
						setTarget(
							(Game.playerScreenPosAlt.x > Game.getViewCenterX()
									? Game.getViewRight()
									: Game.getViewLeft()),
							(Game.playerScreenPosAlt.y > Game.getViewCenterY()
									? Game.getViewBottom()
									: Game.getViewTop()));
					}

					setAllFlags(true);
				}
				break;

			case 1:

				if (stageTimer < 0) {
					setState(nextPhase);
					return;
				}
				break;
		}

		// The anchor traces a small figure around the view centre, up to a 32nd of the view width
		// across.
		wobblePhase += 20;

		int cx = Game.getViewCenterX();
		int cy = Game.getViewCenterY();

		int rx = Game.getViewWidth() >> 4;
		int ry = Game.getViewHeight() >> 4;

		anchor.x = (rx >> 1) * MathUtil.sin(wobblePhase / 3) >> 10;

		anchor.y = MathUtil.cos(wobblePhase);

		anchor.y =
				(ry >> 1) *
						((anchor.y * MathUtil.cos(wobblePhase * 3 / 2)) >> 10)
						>> 10;

		anchor.x = cx + anchor.x;
		anchor.y = cy + anchor.y;

		int n = slotSpriteFrames.length;

		for (int i = 0; i < n; i++) {

			Point slot = targetSlots[i];

			slot.copyFrom(homeSlots[i]);

			// All slots breathe together by up to about a tenth of their rest offset.
			int pulse = 1024
					+ (MathUtil.sin(wobblePhase) / 10);

			slot.scale(pulse);
		}
	}

	/**
	 * Runs FORMATION. It waits for the focus to arrive, then makes three crossings with side 3, 2
	 * and 1, each opening more rows through selectSide. Only the last crossing, with side 1, lets
	 * cores take damage; then it eases home and calls nextStage.
	 */
	private void updateSweep() {

		switch (subState) {

			case 0:

				anchor.x =
						startsFromLeft
								? Game.getViewLeft()
								: Game.getViewLeft()
										+ Game.getViewWidth();

				anchor.y =
						Game.getViewCenterY()
								+ bobAmount();

				setTarget(targetX, anchor.y);

				if (focusDuration == 0) {

					subState = 1;

					selectSide(side);

					startTween(500, 3);

					Stage self = this;

					int alive = self.countAlive();

					if (alive != 0) {

						self.setAllFlags(false);

						int[] idxs = new int[alive];

						int n = 0;

						for (int a = 0; a < 5; a++) {
							if (self.coreLives[a] > 0)
								idxs[n++] = a;
						}

						int opened = 0;

						// Variant 0 opens up to three alive cores and variant 2 up to two, lowest
						// index first; other variants open none.
						switch (self.variant) {
							case 0:
								opened = 3;
								break;
							case 2:
								opened = 2;
								break;
						}

						opened = Math.min(opened, idxs.length);

						for (int a = 0; a < opened; a++) {
							self.hitFlags[idxs[a]] = true;
						}
					}
				}
				break;

			case 1:

				if (startsFromLeft) {

					anchor.x =
							(side % 2 == 1)
									? Game.getViewLeft()
									: Game.getViewRight();

					setTarget(
						(side % 2 == 0)
								? Game.getViewLeft()
								: Game.getViewRight(),
						targetY);

				} else {

					anchor.x =
							(side % 2 == 0)
									? Game.getViewLeft()
									: Game.getViewRight();

					setTarget(
						(side % 2 == 1)
								? Game.getViewLeft()
								: Game.getViewRight(),
						targetY);
				}

				anchor.y =
						Game.getViewCenterY()
								+ bobAmount();

				if (tweenDuration == 0) {

					subState = 2;

					int sx;

					if (startsFromLeft) {

						sx =
								(side % 2 == 0)
										? Game.getViewLeft()
										: Game.getViewRight();

					} else {

						sx =
								(side % 2 == 1)
										? Game.getViewLeft()
										: Game.getViewRight();
					}

					// Crosses the view over 2200 toward the edge picked by side parity.
					moveTo(2200, sx, anchor.y, false, 3);

					lastLeft = true;
				}

				wobbleRows();
				break;

			case 2:

				if (focusDuration == 0) {

					if (side == 1) {

						subState = 3;

						snapSlots();

						startTween(500, 3);

						setAllFlags(false);

						coresDamageable = false;

					} else {

						// Counting side down from 3 gives three crossings; coresDamageable is set
						// when it reaches 1.
						side--;

						if (side == 1) {
							coresDamageable = true;
						}

						subState = 1;

						selectSide(side);

						startTween(500, 3);
					}
				}

				wobbleRows();
				break;

			case 3:

				if (startsFromLeft) {

					anchor.x = Game.getViewRight();
				} else {

					anchor.x = Game.getViewLeft();
				}

				anchor.y =
						Game.getViewCenterY()
								+ bobAmount();

				if (tweenDuration == 0) {

					subState = 0;

					lastLeft = false;

					nextStage();
				}
				break;
		}
	}

	private int bobAmount() {

		// About a quarter of amplitude (248/1024); for example amplitude 40 gives 9, with the sign
		// flipped when mirrored.
		int m = (amplitude * 248) >> 10;

		if (mirrored)
			m = -m;

		return m;
	}

	/**
	 * Runs STATE_SWEEP. It waits for the focus to arrive, splits into blocks, then for 1600 lunges
	 * one half toward the target and eases home. It repeats while repeats lasts, and cores are
	 * opened before every repeat but the last.
	 */
	private void updateWobble() {

		switch (subState) {

			case 0:

				if (focusDuration == 0) {

					layoutFormation(-1);

					startTween(500, 3);

					subState = 1;
				}
				break;

			case 1:

				if (tweenDuration == 0) {

					subState = 2;

					waitTimer = 1600;

					setAllFlags(false);

					coresDamageable = false;
				}
				break;

			case 2:

				waitTimer -= 60;

				if (waitTimer >= 0) {

					layoutFormation(1600 - waitTimer);

					return;
				}

				subState = 3;

				snapSlots();

				startTween(500, 3);

				setAllFlags(false);

				coresDamageable = false;

				setTarget(
					(Game.playerScreenPosAlt.x > Game.getViewCenterX()
							? Game.getViewRight()
							: Game.getViewLeft()),
					(Game.playerScreenPosAlt.y > Game.getViewCenterY()
							? Game.getViewBottom()
							: Game.getViewTop()));

				if (repeats > 1) {
					setAllFlags(true);
					return;
				}

				break;

			case 3:

				if (tweenDuration == 0) {

					setAllFlags(false);

					repeats--;

					if (repeats == 0) {

						nextStage();

						return;
					}

					saveSlotPositions();

					enterFromSide();

					subState = 0;

					waitTimer = 1600;
				}
				break;
		}
	}

	/**
	 * Spreads slots around the formation centre by sinkDepth/1200. For example at 600 with sin 0,
	 * x stays at 1024 and y scales by 1280, pushing rows a quarter farther out.
	 */
	private void updateSpread() {

		wobblePhase += 20;

		int n = slotSpriteFrames.length;

		for (int i = 0; i < n; i++) {

			Point slot = targetSlots[i];

			slot.copyFrom(homeSlots[i]);

			int x =
					MathUtil.sin(wobblePhase) / 4;

			int y =
					512
							+ (MathUtil.sin(wobblePhase) / 10);

			x = (x * ((sinkDepth << 10) / 1200)) >> 10;
			x += 1024;

			y = (y * ((sinkDepth << 10) / 1200)) >> 10;
			y += 1024;

			slot.set(slot.x * x >> 10, slot.y * y >> 10);
		}
	}

	/**
	 * Takes the current offsets as the start of the next tween, so it must run before targets
	 * change.
	 */
	private void saveSlotPositions() {

		int n = slotSpriteFrames.length;

		for (int i = 0; i < n; i++) {
			prevSlots[i].copyFrom(slotPositions[i]);
		}
	}

	/**
	 * Moves to the target's side horizontally but to the opposite vertical half; lowerHalf records
	 * which half was chosen.
	 */
	private void enterFromSide() {

		int x, y;

		if (targetX < Game.getViewCenterX()) {
			x = cellWidth / 3 + Game.getViewLeft();
		} else {
			x = Game.getViewRight() - cellWidth / 3;
		}

		if (targetY > Game.getViewCenterY()) {
			lowerHalf = false;
			y = Game.getViewCenterY() - cellHeight / 3;
		} else {
			lowerHalf = true;
			y = Game.getViewCenterY() + cellHeight / 3;
		}

		moveTo(600, x, y, false, 3);
	}

	/**
	 * Steps clockwise through top-left, top-right, bottom-right and bottom-left, inset by a third
	 * of the formation.
	 */
	private void cycleCorner() {

		cornerIndex++;
		cornerIndex %= 4;

		int x = 0, y = 0;

		switch (cornerIndex) {

			case 0:

				x = cellWidth / 3 + Game.getViewLeft();
				y = cellHeight / 3 + Game.getViewTop();
				break;

			case 1:

				x = Game.getViewRight() - cellWidth / 3;
				y = cellHeight / 3 + Game.getViewTop();
				break;

			case 2:

				x = Game.getViewRight() - cellWidth / 3;
				y = Game.getViewBottom() - cellHeight / 3;
				break;

			case 3:

				x = cellWidth / 3 + Game.getViewLeft();
				y = Game.getViewBottom() - cellHeight / 3;
				break;
		}

		moveTo(1200, x, y, false, 3);
	}

	private void snapSlots() {

		int n = targetSlots.length;

		for (int i = 0; i < n; i++) {
			targetSlots[i].copyFrom(homeSlots[i]);
		}
	}

	/**
	 * Pushes rows on one side of row 6 away from the middle, two steps per row of distance plus a
	 * wobble and amplitude/4. For example row -3 with a step of 16, amplitude 40 and sin 0 ends
	 * 106 up.
	 */
	private void wobbleRows() {

		int n = targetSlots.length;

		for (int a = 0; a < n; a++) {

			int row = slotRow[a] - 6;

			// mirrored moves the lower rows, otherwise the upper rows
			if (mirrored && row <= 0) {
				continue;
			}

			if (!mirrored && row >= 0) {
				continue;
			}

			targetSlots[a].copyFrom(homeSlots[a]);

			int wobble =
					(MathUtil.sin(
							wobblePhase + (a * 400)) *
							(cellHeight / 13))
							>> 10;

			wobble += wobble >> 1;
			wobble += amplitude >> 2;

			if (row < 0)
				wobble = -wobble;

			wobble += ((row << 1) * (cellHeight / 13));

			targetSlots[a].y += wobble;
		}

		// The phase moves 40 per call, and slots are 400 apart in phase.
		wobblePhase += 40;
	}

	/**
	 * Rows are grouped into bands ±1..±3 by distance from row 6. Bands with |band| at least side
	 * are pushed about 1.76 amplitude away from the middle, on the lower side unless mirrored.
	 */
	private void selectSide(int side) {

		int n = targetSlots.length;

		for (int a = 0; a < n; a++) {

			int row = slotRow[a] - 6;

			int s = row + (row > 0 ? 1 : row < 0 ? -1 : 0);

			int band = s / 2;

			int amount =
					(amplitude * (band > 0 ? 1800 : -1800))
							>> 10;

			targetSlots[a].copyFrom(homeSlots[a]);

			if (mirrored && band > 0)
				continue;
			if (!mirrored && band < 0)
				continue;

			if (Math.abs(band) >= side) {
				targetSlots[a].y += amount;
			}
		}
	}

	/**
	 * Slot i starts at 200*i, rises 0→1024 over 200, then 1024→2048 over 1000, and is 0 outside.
	 * For example i=1 at t=300 gives 512, and i=2 ends at exactly 1600.
	 */
	private static int ease(int i, int t) {
		int s = i * 200;
		i = t < s ? 0
				: t > s + 200 + 1000 ? 0
						: t < s + 200 ? (t - s << 10) / 200
								: 1024 + (t - s - 200 << 10) / 1000;
		return i;
	}

	/**
	 * Eases out up to 1024 and back down after it, so each block lunges and returns within the
	 * 2048 range of ease.
	 */
	private static int wave(int t, int amp) {
		return t <= 1024
				? MathUtil.smoothStep(t, 2) * amp >> 10
				: MathUtil.smoothStep(1024 - (t - 1024), 0) * amp >> 10;
	}

	/**
	 * Splits slots into blocks by kind: sideways by a tenth of the view width, vertically by a
	 * tenth of its height, or a sixth for the centre column. Row 6 stays. With progress -1 only
	 * the split is applied. Otherwise the half chosen by lowerHalf lunges up to half the view
	 * height, and the block nearest targetX starts first.
	 */
	private void layoutFormation(int progress) {

		int n = targetSlots.length;

		int w = Game.getViewWidth();
		int h = Game.getViewHeight();

		int dx = w / 10;
		int dy = h / 10;
		int dyEdge = h / 6;

		Point tmp = Point.obtain();

		int leftT, centerT, rightT;

		if (targetX > Game.getViewCenterX()) {

			leftT = ease(2, progress);
			centerT = ease(1, progress);
			rightT = ease(0, progress);

		} else {

			leftT = ease(0, progress);
			centerT = ease(1, progress);
			rightT = ease(2, progress);
		}

		int amp = Game.getViewHeight() / 2;

		for (int a = 0; a < n; a++) {

			int type = slotKind[a];

			int ofsX = 0;
			int ofsY = 0;

			if (type == 0 || type == 4) {
				ofsX = -dx;
			} else if (type == 2 || type == 6) {
				ofsX = dx;
			}

			if (type == 0 || type == 2) {
				ofsY = -dy;
			} else if (type == 4 || type == 6) {
				ofsY = dy;
			} else if (type == 1) {
				ofsY = -dyEdge;
			} else if (type == 5) {
				ofsY = dyEdge;
			}

			if (progress != -1) {

				switch (type) {

					case 0:
						if (lowerHalf)
							ofsY -= wave(leftT, amp);
						break;

					case 1:
						if (lowerHalf)
							ofsY -= wave(centerT, amp);
						break;

					case 2:
						if (lowerHalf)
							ofsY -= wave(rightT, amp);
						break;

					case 4:
						if (!lowerHalf)
							ofsY += wave(leftT, amp);
						break;

					case 5:
						if (!lowerHalf)
							ofsY += wave(centerT, amp);
						break;

					case 6:
						if (!lowerHalf)
							ofsY += wave(rightT, amp);
						break;
				}
			}

			tmp.copyFrom(homeSlots[a]);
			tmp.add(ofsX, ofsY);

			targetSlots[a].copyFrom(tmp);
		}

		Point.release();
	}

	/**
	 * Stores the aim point read by later side and corner choices.
	 */
	private void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}
}
