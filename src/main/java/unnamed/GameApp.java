/*
 * Runs the game's shell as two cooperating state machines: state picks what each tick does
 * (splash, loading, menus, level picker, play, name entry, pause), and cameraState picks which
 * animated background is updated and drawn (twinkling particles, a layered sky scene, a dive, a
 * warp). onUpdate advances both every tick, and render draws the background first, then the
 * state's own content, then the base class's menus on top. Menu items fire handleAction with codes
 * whose low 10 bits name the action and whose upper bits carry a parameter, and most actions end
 * in changeState or setCameraState, which do their setup before storing the new value. High
 * scores, campaign progress and achievements live in static fields and are written to separate
 * record stores with DataOutputStream, then read back in the same field order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Positions, speeds, progress values and color channels are mostly 10-bit fixed point: 1024 stands
 * for 1.0 and >> 10 yields whole pixels or channel levels, so a speed of 341 moves about a third
 * of a pixel per tick.
 */
public final class GameApp extends GameHooks {
    /**
     * Static, so the urlLauncher call in state 1 happens at most once per process even if state 1
     * runs its setup again.
     */
    private static boolean launchChecked = false;
    private static int rowIndent;
    private static int savedFont;
    private static int savedPadding;
    private static int focusTimer;
    private static boolean showNameIntro;
    /**
     * Top-level state: 0 boot, 1 splash, 2 and 3 the menus reached after the splash (2 only on a
     * first run), 4 loading, 5 and 6 menu states outside play, 7 playing, 8 level picker, 9 name
     * entry, 10 paused. Only changeState writes it, and states 5 to 8 count as in game for the
     * pause key and the sound icon.
     */
    private static int state = 0;
    /**
     * Set by action 34 to the state current at that moment; states 1 and 4 treat a match as
     * permission to move on without waiting for the splash timer or a key press.
     */
    private static int resumeState;
    private static Rect boxRect = new Rect();
    private static int[] boxOutline = new int[16];
    private static int[] boxOuter = new int[16];
    private static int[] boxInner = new int[16];
    /**
     * Frame of sprite 81 shown in the top-right corner, and the System.currentTimeMillis deadline
     * until which render keeps showing it; the pause key sets both for 3000 ms.
     */
    private static int soundIcon;
    private static long soundIconUntil = 0L;
    /**
     * Background mode: 0 particles at full brightness, 1 layered sky scene, 2 dive away from the
     * scene, 3 particles fading in, 4 warp. It starts at 3, and updateParticles drops mode 3 to 0
     * once the fade-in has run outroFrames ticks.
     */
    private static int cameraState = 3;
    /**
     * Fade-in length in stateTime units; setCameraState(3) divides it by the 60 units stateTime
     * gains per tick, so 700 gives 11 ticks.
     */
    private static int outroDuration = 700;
    /**
     * Number of background particles; initParticles sizes particlePos and particleData from it.
     */
    private static int particleCount = 320;
    private static Point[] particlePos;
    /**
     * Per particle: [0] brightness in fixed point, [1] signed brightness change per tick, [2] how
     * many times it has peaked, [3] a random value in 8..48, [4] saturation, [5] hue offset from
     * 200.
     */
    private static int[][] particleData;
    /**
     * outroFrame is stateTime / 60, recomputed by updateParticles, and outroFrames is the tick
     * count of the fade-in; drawParticles scales brightness by their ratio while cameraState is 3.
     */
    private static int outroFrames;
    private static int outroFrame;
    /**
     * Warp progress 0..1024, raised by 102 per tick so a warp lasts 11 ticks; below 700 the
     * streaks grow and the background blends toward color -1, from 700 on the streaks shrink and
     * the background settles on a second color.
     */
    private static int warpProgress;
    /**
     * Flipped at the start of every warp, so consecutive warps swirl in opposite directions.
     */
    private static boolean warpClockwise;
    /**
     * Where a finished warp leads: 0 back to the particle background (the level picker changed
     * world), 1 to the next level through action 25.
     */
    private static byte warpTarget;
    /**
     * Visible scene layers decoded from Game.skyLayers by setCameraState(1): 0 ground sprite, 1
     * light beams, 2 birds, 3 cloud sprite 62, 4 sprite 182, 5 sprite 148 along the bottom with
     * stars drawn over it. Indexes 6 and 7 stay false.
     */
    private static boolean[] layerFlags = new boolean[8];
    /**
     * One packed color per screen row, allocated in changeState(1) and written by fillGradient;
     * the dithered path picks neighbouring rows from it, and beams sample it while diving.
     */
    private static int[] gradientRows;
    /**
     * 2: a 32-pixel-wide gradient column image (skyImage) tiled across the screen; 1: the gradient
     * drawn full width each frame; 0: a plain fill with color 0.
     */
    private static int skyMode = 2;
    /**
     * 1499 random offsets, each the average of two values in -12000..12000, so small offsets are
     * more common than large ones; fillGradient walks through them cyclically to dither rows.
     */
    private static int[] noise;
    /**
     * 1 selects the dithered gradient in fillGradient; any other value, or the dive, selects plain
     * one-color rows.
     */
    private static int gradientMode = 1;
    /**
     * Image ids created at runtime: skyImage by changeState(1), groundImage as a hue-shifted copy
     * of sprite 46 when tintLayers is 1; -1 means not created yet.
     */
    private static int skyImage = -1;
    private static int groundImage = -1;
    /**
     * 1 makes setCameraState tint the scene sprites to the level hue; 0 uses sprite 46 unchanged
     * for the ground.
     */
    private static int tintLayers = 1;
    /**
     * Row index into the STAR_ tables: 0 when ground or hangar is shown, 1 for an open sky with
     * more stars and sideways drift.
     */
    private static int starSet;
    /**
     * Stars per layer, per-tick vertical speed in fixed point (1, 2 and 3 pixels) and streak
     * length in pixels; layer 0 has the largest count in both sets, which the stars array relies
     * on for its first dimension.
     */
    private static final int[][] STAR_COUNTS = {{60, 30, 15}, {160, 80, 15}};
    private static final int[][] STAR_SPEEDS = {{1024, 2048, 3072}, {1024, 2048, 3072}};
    private static final int[][] STAR_LENGTHS = {{2, 4, 8}, {2, 4, 8}};
    private static final int[] STAR_LAYERS = {3, 3};
    /**
     * Birds per depth layer and their horizontal speed in fixed point: 682, 500 and 341 are about
     * 2/3, 1/2 and 1/3 pixel per tick, so the fuller layers move faster.
     */
    private static final int[] BIRD_COUNTS = {6, 5, 4};
    private static final int[] BIRD_SPEEDS = {682, 500, 341};
    private static int birdBand;
    /**
     * Bird state per [layer][index]: position in fixed point and animation frame. birdRows holds
     * four offsets from birdTop that split birdBand into three stacked rows, one per layer.
     */
    private static Point[][] birdPos;
    private static int[] birdRows;
    private static int[][] birdFrames;
    private static int birdTop;
    private static int birdWidth;
    /**
     * Cloud position in fixed point and its speed, 341, about a third of a pixel per tick.
     */
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    /**
     * Scene geometry set by setCameraState(1): horizonY near the bottom of the ground sprite,
     * skyTop at 31% of the height, groundY where stars and beams stop, horizonMid at 60% of
     * groundY.
     */
    private static int horizonY;
    private static int skyTop;
    private static int groundY;
    private static int horizonMid;
    /**
     * Beam shape as fractions of groundY (width 15%, taper 13%, top 60%, bottom 152%), the left x
     * of each of eight beams, and beamMargin, the off-screen distance beams travel before
     * wrapping.
     */
    private static int beamWidth;
    private static int beamSpread;
    private static int beamTop;
    private static int beamBottom;
    private static int[] beamX;
    private static int beamMargin;
    /**
     * One color per star layer, from STAR_BRIGHTNESS at the level hue.
     */
    private static int[] starColors;
    /**
     * Colors derived from the level hue: the sky gradient's ends and the start and end colors of
     * each beam.
     */
    private static int gradientTop;
    private static int gradientBottom;
    private static int beamColor;
    private static int beamFadeColor;
    private static final int[][] STAR_BRIGHTNESS = {{43, 51, 59}, {53, 62, 71}};
    /**
     * Indexed [star][layer], with the first dimension sized by layer 0's count.
     */
    private static Point[][] stars;
    /**
     * Up to five hue-tinted level icons; levelIconIndex restarts at 0 for every world, and once
     * levelIconTotal reaches 5 the existing image ids are reused by index instead of creating more
     * images.
     */
    private static int[] levelIcons = new int[5];
    private static int levelIconIndex = 0;
    private static int levelIconTotal = 0;
    /**
     * 1 while the picker animates toward selectedLevel, 0 when settled.
     */
    private static int scrollMode = 0;
    private static int selectedLevel = 0;
    /**
     * World of the currently shown level range; -1 forces the first selectLevel call to build a
     * camera path.
     */
    private static int selectedWorld = -1;
    /**
     * First and last level index of selectedWorld, read from columns 0 and 1 of table 270.
     */
    private static int worldFirstLevel;
    private static int worldLastLevel;
    /**
     * Interpolated camera samples that Game.pathFinder computes from the level points of the
     * current world.
     */
    private static int[] cameraPath;
    /**
     * Per-level pairs at [level*2] and [level*2+1] for 25 levels: offset is the level's x,y on the
     * map, radius its horizontal and squashed vertical extent.
     */
    private static int[] levelRadius;
    private static int[] levelOffset;
    /**
     * Map center at 239/1024 of the width and 680/1024 of the height.
     */
    private static int mapCenterX;
    private static int mapCenterY;
    /**
     * 0..1024 progress of the current scroll, stepping by 102 per tick.
     */
    private static int scrollProgress;
    /**
     * scrollPos holds twice the fixed-point scroll position and scrollTarget twice its whole part;
     * setScrollPos and selectLevel keep that doubling, and the scroll in onUpdate halves scrollPos
     * back before easing.
     */
    private static int scrollPos;
    private static int scrollTarget;
    /**
     * Overall progress 0..1024, shown on menu 4 as a bar and a percentage.
     */
    private static int completion;
    /**
     * stateTime restarts at 0 in changeState; pulsePhase drives pulseColor; focusAnim drives the
     * panel opening in drawScreen and restarts at 0 when a screen is built.
     */
    private static int stateTime;
    private static int pulsePhase;
    private static int focusAnim;
    /**
     * cheatsEnabled and hasGotoUrl come from app properties read in state 1; gotoRequested is set
     * by action 57 and handled at the top of the next onUpdate.
     */
    private static boolean sizeValid;
    private static boolean cheatsEnabled;
    private static boolean hasGotoUrl;
    private static boolean gotoRequested;
    /**
     * loadDone marks that state 4 has loaded its tables; loadFrame is the frame it did so, the
     * base for the prompt blink; loadingFrames counts frames drawn while screen 1 is current.
     */
    private static boolean loadDone = false;
    private static int loadFrame;
    private static int loadingFrames;
    /**
     * Splash animation: the start time in milliseconds taken on the first splash frame, the flag
     * set after 3000 ms, and the height of one of the 16 rows of sprite 142.
     */
    private static long splashStart = -1L;
    private static boolean splashDone = false;
    private static int splashRowHeight;
    /**
     * Set when record store 0 cannot be opened at startup; condition 6 then routes state 1 to
     * state 2.
     */
    private static boolean firstRun = false;
    /**
     * Dive transition: diveOffset is the fixed-point downward shift applied to the scene and
     * returned by getScrollY; diveSpeed doubles every tick.
     */
    private static int diveDistance;
    private static int diveSpeed;
    private static int diveOffset;
    private static int diveFrame;
    /**
     * Two fade channels for the dive gradient: [0] current packed color, [1..3] red, green and
     * blue in fixed point, [4..6] their per-tick steps.
     */
    private static int[][] fadeColors = new int[2][7];
    /**
     * Fixed-point row where the two dive gradients meet; fadeStep moves it up each tick, and
     * passing 0 ends the dive.
     */
    private static int fadeSplit;
    private static int fadeStep;
    private static int logoX;
    /**
     * Sprite 148 is repeated across the width when it is narrower than the screen; hangarTiles is
     * the rounded-up tile count.
     */
    private static boolean tileHangar;
    private static int hangarTiles;
    private static int hangarWidth;
    private static int[] lastBirdFrame;
    /**
     * Text ids allocated once in state 4: rank labels 1..10 and one progress text per achievement.
     */
    private static int[] rankTexts;
    private static int[] progressTexts;
    /**
     * Name entry geometry in pixels: sizes computed by initNameEntry, positions recomputed each
     * frame by drawNameEntry.
     */
    private static int charWidth;
    private static int charHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int fieldLeft;
    private static int fieldTop;
    private static int fieldRight;
    private static int fieldBottom;
    private static int keypadWidth;
    private static int keypadHeight;
    private static int keypadLeft;
    private static int keypadRight;
    private static int keypadTop;
    private static int keypadBottom;
    private static int cellPadX;
    private static int cellPadY;
    /**
     * Text id of the '_' placeholder shown in empty name cells, created by initNameEntry.
     */
    private static int placeholderText = -1;
    /**
     * Two 8-character name buffers: slot 0 is the player name saved with the high scores, slot 1
     * is passed to Game.logic.setSeed in name mode 1.
     */
    private static char[][] names;
    private static int nameSlot;
    /**
     * Keypad layout index into the column and row tables; initNameEntry always sets 1, a 7 by 6
     * grid of 42 cells.
     */
    private static int keypadLayout = 0;
    private static final int[] KEYPAD_COLUMNS = {8, 7, 6, 5};
    private static final int[] KEYPAD_ROWS = {5, 6, 7, 8};
    /**
     * Keypad characters read from a resource; '*' cells are blank and the left-arrow character
     * deletes.
     */
    private static char[] keypadChars;
    /**
     * Keypad cursor, kept inside the grid by the wrapping moves in state 9.
     */
    private static int keyColumn = 0;
    private static int keyRow = 0;
    /**
     * Index of the last entered character for each name slot; -1 means empty, 7 full.
     */
    private static int[] nameCursor;
    /**
     * 0 high-score entry, 1 seed name before a mode 2 run, 2 name for a mode 5 slot record; action
     * 43 and initNameEntry branch on it.
     */
    private static int nameMode;
    /**
     * Text id drawn in the title box above the name field.
     */
    private static int nameTitle;
    /**
     * High-score category shown by screen 12, set by action 48.
     */
    private static int scoreCategory;
    /**
     * Row of the new entry in the current table, or -1; it also highlights that row on screen 12
     * and, in mode 5, holds the slot index.
     */
    private static int newRank = -1;
    /**
     * scores and scoreNames are [category 0..4][rank 0..9], highest first except category 4, where
     * lower times rank higher; slotBest and slotNames keep one record per mode 5 slot.
     */
    private static int[][] scores;
    private static String[][] scoreNames;
    private static int[] slotBest;
    private static String[] slotNames;
    /**
     * Category of the run just finished, from the game mode: modes 1 to 4 map to themselves, 5 to
     * -1, every other mode to 0.
     */
    private static int rankCategory;

    /**
     * Hands fixed resource and option ids to the base class before it loads anything.
     */
    public GameApp() {
        setDataSet(282);
        this.lastIndex = 240;
        this.visualOptionsId = 275;
        this.soundOptionId = 273;
        this.cheatSet = 274;
    }

    protected final void renderLayer(DrawTarget g2D, int layer) {
        super.renderLayer(g2D, layer);
    }

    /**
     * One tick: handles a pending URL request, advances timers, runs the current state's logic,
     * checks the pause key, animates the background for cameraState, then calls super.onUpdate and
     * clears the one-tick flags Game.anyKeyPressed and Game.escapeReleased. Every early return
     * repeats that tail so the flags never survive into the next tick.
     */
    public final void onUpdate() {
        // Set by action 57; the app property supplies the address, with a built-in fallback, and
        // the app stops right after the request.
        if (gotoRequested) {
            gotoRequested = false;
            String url = this.getAppProperty("Mg-server-goto");
            if (url == null) {
                url = "www.games.example/mobile";
            }
            Platform.requestUrl(this.midlet, url);
            this.stop();
        }

        // Each timer gains 60 per tick, the same unit stateTime and outroDuration use.
        pulsePhase += 12;
        focusAnim += 60;
        focusTimer += 60;

        switch (state) {
            case 0:
                changeState(1);
                break;

            case 1: {
                // The splash is drawn by render until 3000 ms have passed and splashDone is set; a
                // matching resumeState lets a resumed session skip the wait.
                if (!splashDone && resumeState != state) {
                    break;
                }
                // Game.hsv and Game.pathFinder are created here, before the menus, the tinting and
                // selectLevel use them.
                Game.hsv = new HsvColor();
                Game.pathFinder = new SplinePath();

                String s = getAppProperty("CHEATS_ENABLED");
                cheatsEnabled = s != null && s.equals("true");
                hasGotoUrl = getAppProperty("Mg-server-goto") != null;

                // Loads the root pack and text 150 only when resource 150 is not present yet, then
                // shows the first menu.
                initSaveSlot();
                loadMenu(0, 0);

                if (!launchChecked) {
                    urlLauncher.launch(276);
                    launchChecked = true;
                }

                // A first run (no options store) goes to state 2, whose entry stores -1 - option
                // 2; every later start goes straight to state 3.
                if (checkCondition(6)) {
                    changeState(2);
                    break;
                }
                setOption(2, getOption(2));
                changeState(3);
                break;
            }

            case 4: {
                // Until condition 5 holds, only the loading percentage is updated.
                if (!checkCondition(5)) {
                    showLoadingProgress();
                    break;
                }
                MenuItem prompt = currentMenu.findChild(2);
                // The first tick after loading fills the tables, creates text slots and lays the
                // menu out again, then breaks so the next tick starts waiting for a key; loadDone
                // keeps this from running twice.
                if (checkCondition(5) && !loadDone) {
                    prompt.setText(96);
                    ResourceManager.loadTable(119);
                    loadHighscores();
                    loadCampaign();
                    loadAchievements();

                    rankTexts = new int[10];
                    for (int i = 0; i < 10; ++i) {
                        rankTexts[i] = Strings.addText(" " + (i + 1));
                    }

                    progressTexts = new int[Game.achievementCount];
                    for (int i = 0; i < Game.achievementCount; ++i) {
                        progressTexts[i] = Strings.addText("");
                    }

                    currentMenu.layout(layoutRect, this);

                    loadDone = true;
                    loadFrame = frameCount;
                    break;
                }

                // Any key, or a resume into this state, leaves the loading screen: splash
                // resources are dropped and the main menu is loaded as state 6.
                if (resumeState == state || consumeAnyInput()) {
                    ResourceManager.unloadResource(19);
                    ResourceManager.unloadResource(166);
                    ResourceManager.unloadResource(142);

                    loadMenu(4, 0);
                    changeState(6);
                }

                // blink the "press any key" prompt
                prompt.setFrame((((frameCount - loadFrame) >> 3 & 1) > 0) ? 2 : 1);
                break;
            }

            case 7:
                updateGame();
                break;

            case 8:
                if (currentScreen != 36) { // the level menu was left (back, choose world)
                    changeState(6);
                    break;
                }
                // While scrollMode is 1, scrollProgress rises by 102 per tick and reaches 1024 on
                // the 11th tick (102 * 10 = 1020 is still short), when the choice is committed
                // with setLevel.
                switch (scrollMode) {
                    case 1: {
                        if ((scrollProgress += 102) >= 1024) {
                            scrollProgress = 1024;
                            scrollMode = 0;
                            setLevel(selectedLevel);
                        }

                        // scrollPos holds twice the position, so halving restores the last value.
                        // The new position is a weighted mean of last value s and target t whose
                        // weight p on s falls from 600 to 0: at progress 0 it is (600*s + 60*t) /
                        // 660, a step of 1/11 toward t; at 1024 it is exactly t. For the third
                        // level of a world, t = 3 * 15 << 10 = 46080.
                        int s = scrollPos / 2;
                        int target = (selectedLevel - worldFirstLevel + 1) * 15 << 10;
                        int p = (1024 - scrollProgress) * 600 >> 10;
                        setScrollPos((p * s + target * 60) / (p + 60));
                        break;
                    }
                    default:
                        break;
                }

                // Keys are ignored while a world change warps the camera. Up moves to the next
                // level index and down to the previous one; selectLevel ignores indexes outside
                // 0..24.
                if (cameraState != 4) {
                    if (consumeUpKeys()) {
                        selectLevel(selectedLevel + 1);
                    } else if (consumeDownKeys()) {
                        selectLevel(selectedLevel - 1);
                    } else if (consumeFireKeys()) {
                        // Fire starts the level only if it is unlocked or cheat 1 is on, through
                        // action 30 with the level in the upper bits.
                        if (selectedLevel <= Game.unlockedLevel || isCheatEnabled(1)) {
                            cameraState = 0;
                            handleAction(0x1e | selectedLevel << 10);
                        }
                    }
                }
                break;

            case 9: {
                // Moves wrap through the grid: with layout 1 (7 columns, 6 rows), right from row 2
                // column 6 lands on row 3 column 0, and right from row 5 column 6 returns to row 0
                // column 0. Left, up and down wrap the same way, with up and down stepping the
                // column when they leave the grid vertically.
                if (consumeRightKeys() && ++keyColumn > KEYPAD_COLUMNS[keypadLayout] - 1) {
                    keyColumn = 0;
                    if (keyRow < KEYPAD_ROWS[keypadLayout] - 1) {
                        keyRow++;
                    } else {
                        keyRow = 0;
                    }
                }

                if (consumeLeftKeys() && --keyColumn < 0) {
                    keyColumn = KEYPAD_COLUMNS[keypadLayout] - 1;
                    if (keyRow > 0) {
                        keyRow--;
                    } else {
                        keyRow = KEYPAD_ROWS[keypadLayout] - 1;
                    }
                }

                if (consumeUpKeys() && --keyRow < 0) {
                    keyRow = KEYPAD_ROWS[keypadLayout] - 1;
                    if (keyColumn > 0) {
                        keyColumn--;
                    } else {
                        keyColumn = KEYPAD_COLUMNS[keypadLayout] - 1;
                    }
                }

                if (consumeDownKeys() && ++keyRow > KEYPAD_ROWS[keypadLayout] - 1) {
                    keyRow = 0;
                    if (keyColumn < KEYPAD_COLUMNS[keypadLayout] - 1) {
                        keyColumn++;
                    } else {
                        keyColumn = 0;
                    }
                }

                // The pressed cell is row * columns + column, so row 2 column 3 in layout 1 is
                // character 17.
                if (consumeFireKeys()) {
                    int i = keyRow * KEYPAD_COLUMNS[keypadLayout] + keyColumn;
                    // The left-arrow cell deletes: the cursor drops by one but never below -1, the
                    // empty name.
                    if (keypadChars[i] == '\u2190') {
                        if (nameCursor[nameSlot] >= 0) {
                            nameCursor[nameSlot]--;
                        }
                        break;
                    }

                    // Other non-blank cells advance the cursor and store the character; at 7 the
                    // cursor stays, so a ninth character overwrites the eighth.
                    if (keypadChars[i] != '*') {
                        nameCursor[nameSlot]++;
                        if (nameCursor[nameSlot] > 7) {
                            nameCursor[nameSlot] = 7;
                        }
                        names[nameSlot][nameCursor[nameSlot]] = keypadChars[i];
                    }
                }
                break;
            }

            default:
                break;
        }

        stateTime += 60;

        // In states 5 to 8 the key bit 0x10000 is cleared from keyState and marked consumed and
        // released so no other handler sees the same press; it fires action 24 and shows the sound
        // icon for 3000 ms, frame 0 when option 0 is nonzero and frame 1 otherwise.
        if (isInGameState()) {
            boolean pausePressed;
            if ((keyState & 0x10000) != 0) {
                keyState &= ~0x10000;
                consumedKeys |= 0x10000;
                releasedKeys |= 0x10000;
                pausePressed = true;
            } else {
                pausePressed = false;
            }

            if (pausePressed) {
                handleAction(24);
                if (getOption(0) != 0) {
                    soundIcon = 0;
                } else {
                    soundIcon = 1;
                }
                soundIconUntil = System.currentTimeMillis() + 3000L;
            }
        }

        // The background is frozen while paused (state 10).
        if (state != 10) {
            switch (cameraState) {
                // Particle modes update only the particles; updateParticles may switch mode 3 to 0
                // when the fade-in ends.
                case 0:
                case 3:
                    updateParticles();
                    super.onUpdate();
                    Game.anyKeyPressed = false;
                    Game.escapeReleased = false;
                    return;
                // Mode 1 falls through to the scene update below; mode 2 also advances the dive
                // first.
                case 1:
                    break;
                case 2:
                    updateDive();
                    break;
                case 4:
                    // The warp runs its particle swirl until progress reaches 1024, clamped so the
                    // finishing branch sees exactly 1024.
                    if (warpProgress < 1024) {
                        updateWarp();
                        if ((warpProgress += 102) > 1024) {
                            warpProgress = 1024;
                        }
                        super.onUpdate();
                        Game.anyKeyPressed = false;
                        Game.escapeReleased = false;
                        return;
                    }
                    // At 1024 the warp hands off once: both branches leave cameraState 4, since
                    // action 25 ends in setupSky, which sets cameraState 1.
                    if (warpProgress == 1024) {
                        if (warpTarget == 0) // menu
                        {
                            setCameraState(3);
                        } else // next level
                        {
                            handleAction(25);
                        }
                    }
                    super.onUpdate();
                    Game.anyKeyPressed = false;
                    Game.escapeReleased = false;
                    return;
                default:
                    super.onUpdate();
                    Game.anyKeyPressed = false;
                    Game.escapeReleased = false;
                    return;
            }

            // Scene layers animate only when layerFlags enables them.
            updateStars();

            if (layerFlags[1]) {
                updateBeams();
            }

            if (layerFlags[2]) {
                updateBirds();
            }

            if (layerFlags[3]) {
                // The cloud drifts right and restarts one sprite width left of the screen once it
                // is four widths past the right edge; for a 240-pixel screen and a 40-pixel cloud
                // that happens past x 400.
                cloudX += cloudSpeed;
                int w = ResourceManager.getWidth(62);
                int limit = Game.screenWidth + (w << 2) << 10;
                if (cloudX > limit) {
                    cloudX = -w << 10;
                }
            }
        }

        super.onUpdate();
        Game.anyKeyPressed = false;
        Game.escapeReleased = false;
    }

    /**
     * Stores pos doubled, and its whole part doubled as the target: pos 15360 (15.0) gives
     * scrollPos 30720 and scrollTarget 30.
     */
    private static void setScrollPos(int pos) {
        scrollPos = pos << 1;
        scrollTarget = pos >> 10 << 1;
    }

    /**
     * States 5 to 8 count as in game for the pause key and the sound icon.
     */
    private static boolean isInGameState() {
        return state == 7 || state == 6 || state == 5 || state == 8;
    }

    private void initSaveSlot() {
        if (!ResourceManager.hasResource(150)) {
            ResourceManager.loadRootPack(0);
            Strings.loadTexts(150);
            loadAchievements();
        }
    }

    /**
     * Shows the share of 283 resources loaded, so 141 loaded reads 49%; once more than one frame
     * has been drawn on screen 1 it also fires action 9.
     */
    private void showLoadingProgress() {
        if (loadingFrames > 1) {
            handleAction(9);
        }
        final int percentLoaded = ResourceManager.getLoadedCount() * 100 / 283;
        Strings.setParameter(2, Integer.toString(percentLoaded));
        Log.info("Loading " + percentLoaded + "%");
    }

    /**
     * Answers the menu visibility conditions this game defines and passes all others to the base
     * class. The loop exists only so condition 19 can restart the switch as condition 5, which the
     * base class answers.
     */
    public final boolean checkCondition(int cond) {
        while (true) {
            switch (cond) {
                case 6:
                    return firstRun;

                // False when vendorId is 5 or modelId is 7.
                case 10:
                    return GameHooks.vendorId != 5 && GameHooks.modelId != 7;

                case 11:
                    return Game.unlockedLevel > 0;

                // The picker's start item is usable only for unlocked levels and not during a
                // warp.
                case 12:
                    return Game.unlockedLevel >= selectedLevel && cameraState != 4;

                case 13:
                    return Game.achievementView == 1;

                case 14:
                    return Game.achievementView == 0;

                // Conditions 15 to 18 hold once achievements 1 to 4 are unlocked, or always with
                // cheat 1.
                case 15:
                    return isCheatEnabled(1) || Game.achievementUnlocked[1];

                case 16:
                    return isCheatEnabled(1) || Game.achievementUnlocked[2];

                case 17:
                    return isCheatEnabled(1) || Game.achievementUnlocked[3];

                case 18:
                    return isCheatEnabled(1) || Game.achievementUnlocked[4];

                case 19:
                    cond = 5;
                    continue;

                case 20:
                    return cheatsEnabled;

                case 21:
                    return hasGotoUrl;

                case 22:
                    return true;

                default:
                    return super.checkCondition(cond);
            }
        }
    }

    /**
     * Dispatches action codes: the low 10 bits select the action and the rest is param, so 0x1e |
     * 7 << 10 is action 30 with param 7. Several actions chain by calling handleAction again with
     * a composed code; 0x12 | n << 10 passes n to base action 18.
     */
    public final void handleAction(int a) {
        int param = a >> 10;

        switch (a & 0x3ff) {

            // After the base handler, starts music 0; from state 3 it moves on to the loading
            // state.
            case 15:
                super.handleAction(a);
                playMusic(0);

                if (state == 3) {
                    changeState(4);
                    return;
                }
                break;

            // From state 2 continues to state 3; anywhere else it behaves like action 19.
            case 16:
                super.handleAction(a);
                setOption(2, getOption(2));

                if (state == 2) {
                    changeState(3);
                    return;
                }
                handleAction(19);
                return;

            // The base action may change fonts or options, so the focused row is laid out again
            // and the menu reflowed; music resumes when option 0 is nonzero, except on screen 38.
            case 24: {
                super.handleAction(a);
                MenuItem focused = focusedElement;
                if (focused != null) {
                    layoutRow(focused);
                    currentMenu.layout(layoutRect, this);
                }

                if (getOption(0) != 0 && currentScreen != 38) {
                    playMusic(Game.musicId);
                    return;
                }
                break;
            }

            // Starts play of Game's current level: state 7, a fresh stage and game, then a new sky
            // from the level color and layers, which also sets cameraState 1.
            case 25:
                changeState(7);
                Game.stage.reset();
                resetGame();
                this.setupSky(Game.levelColor, Game.skyLayers);
                return;

            case 26:
                handleAction(0x27 | Game.unlockedLevel << 10);
                return;

            // Restarts a run: non-campaign modes reset their logic, stopped music resumes, lives
            // and score are reset, then action 25 starts the level.
            case 27:
                if (Game.gameMode != 0) {
                    Game.logic.reset();
                }
                if (Game.musicStopped) {
                    playMusic(Game.musicId);
                }
                resetRun();
                handleAction(25);
                return;

            // 28 continues inside the same world; 29 moves to another world and first warps the
            // camera with warpTarget 1, so action 25 runs when the warp ends. onScreenBuilt
            // chooses between them by comparing worlds.
            case 28:
                setLevel(Game.currentLevel() + 1);
                handleAction(25);
                return;

            case 29:
                setLevel(Game.currentLevel() + 1);
                warpTarget = 1;
                setCameraState(4);
                loadMenu(33, 0);
                return;

            // Campaign start at level param: mode 0, no name entry afterwards, then a full restart
            // through action 27.
            case 30:
                if (!Game.gameInitialized) {
                    initGame();
                }
                Game.gameMode = 0;
                setLevel(param);
                Game.logic.setState(0, -1);
                nameMode = 0;
                handleAction(27);
                return;

            case 31:
                cameraState = 0;
                handleAction(0x1e | selectedLevel << 10);
                return;

            case 32:
                enterPause(false);
                return;

            case 33:
                playMusic(Game.musicId);
                changeState(7);
                return;

            // Remembers the current state so states 1 and 4 can skip their waits.
            case 34:
                if (checkCondition(5)) {
                    resumeState = state;
                    return;
                }
                break;

            case 35:
                openScreen(36);
                changeState(8);
                currentScreen = 36; // the level menu stays up while state 8 chooses the level
                // Opens the picker on the furthest unlocked level, which builds the camera path
                // for its world.
                selectLevel(Game.unlockedLevel);
                return;

            case 36:
                changeState(5);
                loadMenu(31, 1);
                return;

            // Saves dirty progress before returning to the main menu.
            case 37:
                saveDirty();
                changeState(6);
                loadMenu(4, -1);
                return;

            case 38:
                handleAction(0x12 | 9 << 10);
                return;

            case 39:
                openScreen(25);
                setBackLink(25, 4);
                return;

            // Starts a non-campaign mode: param bits 0..2 are the mode and bits 3..5 flags, so
            // param 0x0A is mode 2 with flags 8.
            case 40: {
                if (!Game.gameInitialized) {
                    initGame();
                }
                int mode = param & 7;
                int flags = param & 0x38;
                Game.gameMode = (byte) mode;
                Game.logic.setState(mode, flags);
                resetGame();
                resetRun();

                // Mode 2 asks for a name first (name mode 1), showing the mode's tutorial before
                // that when its option is still 0.
                if (mode == 2) {
                    nameMode = 1;
                    Game.selectTutorial();
                    if (Game.tutorialId != -1 && getOption(Game.tutorialId) == 0) {
                        handleAction(52);
                        break;
                    }
                    showNameIntro = true;
                    changeState(9);
                    break;
                }

                // Mode 5 shows the slot screen with text 35 aliased to the focused row's label;
                // the name asked for later becomes the slot record's holder.
                if (mode == 5) {
                    nameMode = 2;
                    Strings.aliasText(35, focusedElement.findChild(27).getTextId());
                    handleAction(0x12 | 32 << 10);
                    break;
                }

                nameMode = 0;
                Game.logic.reset();
                changeState(7);
                return;
            }

            case 41:
                Game.logic.reset();
                changeState(7);
                return;

            case 42:
                initNameEntry();
                changeState(9);
                return;

            // Confirms the typed name according to nameMode.
            case 43: {
                // Seed mode: shows name slot 1 as text 35 and seeds the game logic with it before
                // play starts.
                if (nameMode == 1) {
                    nameMode = 0;
                    Strings.setText(35, getName(1));
                    Game.logic.setSeed(names[1]);
                    Game.logic.reset();
                    changeState(7);
                    return;
                }

                // Slot mode: the name becomes the record holder of the current slot and the scores
                // are saved.
                if (nameMode == 2) {
                    GameLogic logic = Game.logic;
                    slotNames[logic.levelIndex] = getName(0);
                    saveHighscores();
                    changeState(5);
                    setBackLink(currentScreen, 19);
                    handleAction(19);
                    return;
                }

                // High-score mode: the time trial (mode 4) ranks by play time, the others by total
                // score.
                int score = Game.gameMode == 4 ? Game.playTime : Game.totalScore;
                // newRank came from findRank, so pos is 0..9. Entries from pos down move one row
                // lower and row 9 is dropped; with pos 3, rows 3..8 become rows 4..9.
                int pos = newRank;
                int cat = rankCategory;

                // shift lower entries down
                for (int k = 9; k > pos; k--) {
                    scores[cat][k] = scores[cat][k - 1];
                    scoreNames[cat][k] = scoreNames[cat][k - 1];
                }

                scores[cat][pos] = score;

                String t = getName(0);
                scoreNames[cat][pos] = t;

                saveHighscores();

                changeState(5);
                handleAction(0x30 | rankCategory << 10);
                return;
            }

            // Erases all saved progress: both names, the scores, the campaign and the
            // achievements, writing each store afresh, then clears counter options 4 to 13.
            case 45: {
                nameCursor[0] = -1;
                names[0] = new char[8];
                initDefaultName();
                resetHighscores();
                resetCampaign();
                initAchievements();
                saveHighscores();
                saveCampaign();
                saveAchievements();
                resetCounters();
                handleAction(19);
                return;
            }

            case 46:
                resetCounters();
                return;

            // Leaves the score table: category 0 goes back where it came from, categories 1 to 4
            // open their mode screens with screen 13 as back link. A non-campaign mode also
            // returns to state 6.
            case 47:
                if (scoreCategory == 0) {
                    if (backLinks[currentScreen] == 10) {
                        handleAction(19);
                    } else {
                        handleAction(0x27 | Game.currentLevel() << 10);
                    }
                } else if (scoreCategory == 1) {
                    handleAction(0x12 | 15 << 10);
                    setBackLink(15, 13);
                } else if (scoreCategory == 2) {
                    handleAction(0x12 | 17 << 10);
                    setBackLink(17, 13);
                } else if (scoreCategory == 3) {
                    handleAction(0x12 | 21 << 10);
                    setBackLink(21, 13);
                } else if (scoreCategory == 4) {
                    handleAction(0x12 | 23 << 10);
                    setBackLink(23, 13);
                }

                newRank = -1;
                if (Game.gameMode != 0) {
                    changeState(6);
                    return;
                }
                break;

            // Shows score table screen 12 for category param, with text 38 aliased to the matching
            // heading.
            case 48: {
                scoreCategory = param;
                int pick = -1;
                if (scoreCategory == 0) {
                    pick = 233;
                } else if (scoreCategory == 1) {
                    pick = 209;
                } else if (scoreCategory == 2) {
                    pick = 210;
                } else if (scoreCategory == 3) {
                    pick = 212;
                } else if (scoreCategory == 4) {
                    pick = 213;
                }
                Strings.aliasText(38, pick);
                handleAction(0x12 | 12 << 10);
                return;
            }

            case 49:
                Game.applySectionName(param);
                return;

            // Opened from menu states 5 or 6, achievements show all entries (view 0); from play
            // they switch to state 5 and show only unlocked ones (view 1).
            case 50: {
                if (state != 6 && state != 5) {
                    if (state == 7) {
                        Game.achievementView = 1;
                        changeState(5);
                    }
                } else {
                    Game.achievementView = 0;
                }
                handleAction(0x12 | 11 << 10);
                return;
            }

            // Back from achievements: view 0 behaves like action 19, view 1 returns through action
            // 36.
            case 51:
                switch (Game.achievementView) {
                    case 0:
                        handleAction(19);
                        return;
                    case 1:
                        handleAction(36);
                        break;
                    default:
                        break;
                }
                return;

            // Tutorial screen: state 10 with menu 48.
            case 52:
                changeState(10);
                loadMenu(48, 1);
                return;

            // Stores the tutorial option, then continues to name entry when the logic state is 2
            // or straight to play otherwise.
            case 53: {
                setOption(Game.tutorialId, param);

                if (Game.logic.state == 2) {
                    showNameIntro = true;
                    changeState(9);
                    return;
                }
                changeState(7);
                return;
            }

            // With levels unlocked shows screen 7; otherwise goes to action 39.
            case 54:
                if (Game.unlockedLevel > 0) {
                    handleAction(0x12 | 7 << 10);
                    return;
                }
                handleAction(0x27);
                return;

            // Clears campaign progress, saves it and opens screen 25 through action 39.
            case 55:
                resetCampaign();
                saveCampaign();
                handleAction(19);
                handleAction(0x27);
                return;

            // Base action 22, then the main menu state.
            case 56:
                handleAction(22);
                changeState(6);
                return;

            // Only flags the request and stops sound; onUpdate performs it on the next tick.
            case 57:
                gotoRequested = true;
                stopSound();
                return;

            case 58:
                return;

            default:
                super.handleAction(a);
                break;
        }
    }

    /**
     * Moves to state 10 and stops the sound, marking music stopped so action 27 restarts it. With
     * forceSync, menu 5 is stored as the base class's pendingItem instead of being loaded now;
     * pause and onResize use that form.
     */
    private void enterPause(boolean forceSync) {
        changeState(10);

        if (forceSync) {
            pendingItem = 5;
            pendingParam = -1;
        } else {
            loadMenu(5, -1);
        }

        stopSound();

        Game.musicStopped = true;
    }

    /**
     * Writes only the stores whose dirty flag is set; each save clears its flag.
     */
    private void saveDirty() {
        if (Game.campaignDirty) {
            saveCampaign();
        }

        if (Game.achievementsChanged) {
            saveAchievements();
        }
    }

    /**
     * Creates the stage and game logic after the base setup.
     */
    protected final void initGame() {
        Log.info("gameInit");
        super.initGame();
        Game.stage = new Stage(this);
        Game.logic = new GameLogic(this);
    }

    /**
     * A system pause during play drops pending input and opens the pause menu.
     */
    public final synchronized void pause() {
        super.pause();
        stopSound();
        if (state == 7) {
            consumeAnyInput();
            enterPause(true);
        }
    }

    /**
     * Zeroes options 4 to 13.
     */
    private void resetCounters() {
        setOption(4, 0);
        setOption(5, 0);
        setOption(6, 0);
        setOption(7, 0);
        setOption(8, 0);
        setOption(9, 0);
        setOption(10, 0);
        setOption(11, 0);
        setOption(12, 0);
        setOption(13, 0);
    }

    /**
     * Runs the setup for newState and stores it last, so the check below still sees the old state:
     * leaving play (7) saves dirty progress. stateTime restarts on every call, even for the same
     * state.
     */
    private void changeState(int newState) {
        stateTime = 0;

        if (newState != state && state == 7) {
            saveDirty();
        }

        switch (newState) {
            case 1:
                // Entering the splash allocates the per-row gradient colors and the dither noise,
                // which fillGradient needs before any sky is drawn.
                gradientRows = new int[Game.screenHeight];
                noise = new int[1499];

                for (int i = 0; i < 1499; ++i) {
                    int r1 = MathUtil.random(-12000, 12000);
                    int r2 = MathUtil.random(-12000, 12000);
                    noise[i] = (r1 + r2) >> 1;
                }

                // Creates the 32-pixel-wide column image used by sky mode 2 and fills it with the
                // default gradient.
                if (skyMode == 2) {
                    skyImage = ((BaseGraphics) renderer).createImage(skyImage, 1, 32, Game.screenHeight);
                    renderSkyImage();
                }

                initParticles();
                break;

            case 2:
                // Stores -1 - value, the bitwise complement, as option 2.
                setOption(2, -1 - getOption(2));
                loadMenu(2, 0);
                break;

            case 3:
                loadMenu(3, 0);
                break;

            case 4:
                showLoadingProgress();
                loadMenu(1, 0);
                break;

            // Entering state 5 while the scene is shown starts the dive away from it.
            case 5:
                if (cameraState == 1) {
                    cameraState = 0;
                    setCameraState(2);
                }
                break;

            // Main menu: music 0 and a sky with a fixed color and layer code 3 (ground and beams),
            // which leaves cameraState at 1.
            case 6:
                cameraState = 0;
                playMusic(0);
                setupSky(-16767905, 3);
                break;

            case 7:
                if (!Game.gameInitialized) {
                    initGame();
                }
                openScreen(33);
                break;

            case 8:
                currentScreen = -1;
                break;

            // Name entry: the scene dives away if shown, the layout is computed, and screen 35 is
            // shown first when requested, otherwise keypad screen 34.
            case 9:
                if (cameraState == 1) {
                    setCameraState(2);
                }
                initNameEntry();
                if (showNameIntro) {
                    showNameIntro = false;
                    openScreen(35);
                    setBackLink(35, 17);
                    break;
                }
                openScreen(34);
                break;

            default:
                break;
        }

        state = newState;
    }

    protected final int getState() {
        return state;
    }

    /**
     * Fills the whole screen rectangle with color -1.
     */
    private void clearWhite(DrawTarget g2D, int c) {
        g2D.setColor(-1);
        g2D.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
    }

    /**
     * Starts loading the splash sprites 166 and 142 early.
     */
    protected final void onReady() {
        super.onReady();
        ResourceManager.preloadResource(166);
        ResourceManager.preloadResource(142);
    }

    /**
     * Draws the background for cameraState (not during the splash), then the current state's
     * content, then the base menus; the splash reveal and the sound icon go on top of those.
     */
    public final void render(DrawTarget g2D) {
        if (state != 1) {
            switch (cameraState) {
                case 0:
                case 3:
                    drawSky(g2D, skyMode);
                    drawParticles(g2D);
                    break;

                case 1:
                case 2: {
                    // While diving, the gradient is drawn directly and everything after it is
                    // shifted down by diveOffset until popOrigin.
                    if (cameraState == 2) {
                        drawSky(g2D, 1);
                        g2D.pushOrigin();
                        g2D.translate(0, diveOffset >> 10);
                    } else {
                        drawSky(g2D, skyMode);
                    }

                    // Each beam is a stack of horizontal lines from beamTop down: its left end
                    // starts at beamX and slides toward the screen center by dx per row while the
                    // gap w grows by spread, narrowing the line by 2w. The color fades linearly to
                    // beamFadeColor over the rows down to groundY, and drawing stops once past
                    // groundY.
                    if (layerFlags[1]) {
                        final int n = beamX.length;
                        for (int i = 0; i < n; ++i) {
                            final int x1 = beamX[i];
                            final int top = beamTop;
                            final int tipX = (Game.screenWidth >> 1) - (beamWidth >> 1);
                            final int bottom = beamBottom;
                            final int baseX = x1 - (beamWidth >> 1);

                            int col = beamColor;

                            // While diving, beams take the sky color at their shifted top row so
                            // they match the moving gradient; the row is clamped to the screen.
                            if (cameraState == 2 && diveOffset > 0) {
                                int row = top + (diveOffset >> 10);
                                if (row > (Game.screenHeight - 1)) {
                                    row = Game.screenHeight - 1;
                                }
                                if (row < 0) {
                                    row = 0;
                                }
                                col = gradientRows[row];
                            }

                            final int limit = groundY;
                            final int span = limit - top;
                            // Channels go to fixed point: red 0x80 in bits 16..23 becomes 0x800000
                            // >> 6 = 128 << 10, and green and blue shift left into the same scale.
                            int r = (col & 0xff0000) >> 6;
                            int g = (col & 0xff00) << 2;
                            int b = (col & 0xff) << 10;
                            final int rStep = (((beamFadeColor & 0xff0000) >> 6) - r) / span;
                            final int gStep = (((beamFadeColor & 0xff00) << 2) - g) / span;
                            final int bStep = (((beamFadeColor & 0xff) << 10) - b) / span;

                            final int len = bottom - top;
                            final int dx = MathUtil.divide(tipX - baseX << 10, len << 10);
                            int x = baseX << 10;
                            final int spread = MathUtil.divide(beamSpread << 10, len << 10);
                            int w = 0;
                            for (int y = top; y < bottom; y++) {
                                g2D.setColor(Game.rgb(r >> 10, g >> 10, b >> 10));
                                g2D.drawLine(x + w >> 10, y, (x - w >> 10) + beamWidth, y);
                                r += rStep;
                                g += gStep;
                                b += bStep;
                                x += dx;
                                w += spread;
                                if (y > limit) {
                                    break;
                                }
                            }
                        }
                    }

                    if (layerFlags[3]) {
                        final int x = cloudX >> 10;
                        // The cloud bobs vertically with a sine of its x position.
                        g2D.drawSpriteAnchored(62, x, (cloudY >> 10) - MathUtil.sin((x << 9) / Game.screenWidth) / 60, 33);
                    }

                    // Stars go behind the ground normally, but after the hangar sprite when layer
                    // 5 is on.
                    if (!layerFlags[5]) {
                        drawStars(g2D);
                    }

                    if (layerFlags[0]) {
                        g2D.drawSpriteAnchored(groundImage, Game.centerX, Game.screenHeight, 33);
                    }

                    if (layerFlags[2]) {
                        // Birds bob with the same sine of x as the cloud.
                        for (int i = 0; i < 3; ++i) {
                            for (int j = 0; j < BIRD_COUNTS[i]; j++) {
                                int x2 = birdPos[i][j].x >> 10;
                                final int y2 = birdPos[i][j].y >> 10;
                                int frame = birdFrames[i][j];
                                g2D.drawFrameAnchored(0, x2, y2 - MathUtil.sin((x2 << 9) / Game.screenWidth) / 60, frame, 3);
                            }
                        }
                    }

                    if (layerFlags[5]) {
                        // Tiles from x 0 when the sprite is narrower than the screen, else draws
                        // one centered copy.
                        if (tileHangar) {
                            int gx = 0;
                            for (int xx = 0; xx < hangarTiles; xx++) {
                                g2D.drawSpriteAnchored(148, gx, Game.screenHeight, 36);
                                gx += hangarWidth;
                            }
                        } else {
                            g2D.drawSpriteAnchored(148, Game.centerX, Game.screenHeight, 33);
                        }

                        drawStars(g2D);
                    }

                    if (layerFlags[4]) {
                        g2D.drawSpriteAnchored(182, logoX, Game.screenHeight, 33);
                    }

                    if (cameraState == 2) {
                        g2D.popOrigin();
                    }
                    break;
                }

                // Warp background: up to 700 the color blends from one fixed color toward -1 with
                // the ratio squared, so it starts slowly; after 700 the ratio falls from 1024 to 0
                // and blends from -1 to a second fixed color. At progress 862 the ratio is (162 <<
                // 10) / 324 = 512, halfway.
                case 4: {
                    int c;
                    int ratio;

                    if (warpProgress < 700) {
                        ratio = (warpProgress << 10) / 700;
                        c = blend(ratio * ratio >> 10, -16248528, -1);
                    } else {
                        ratio = (1024 - warpProgress << 10) / 324;
                        if (ratio < 0) {
                            ratio = 0;
                        }
                        c = blend(ratio, -2236963, -1);
                    }

                    g2D.setColor(c);
                    g2D.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

                    drawParticles(g2D);
                    break;
                }

                default:
                    break;
            }
        }

        switch (state) {
            case 0:
                clearWhite(g2D, -1);
                break;
            case 1:
                clearWhite(g2D, -1);
                g2D.drawSpriteAnchored(166, Game.centerX, Game.centerY, 3);
                break;
            case 7:
            case 10:
                paintGame(g2D);
                break;
            case 9:
                drawNameEntry(g2D);
                break;
            default:
                break;
        }

        super.render(g2D);

        // Splash reveal: the first frame records the start time and row height; every frame then
        // clears the screen and shows one 1/16 band of sprite 142 through a one-row clip window
        // above the center.
        if (state == 1) {
            if (splashStart == -1L) {
                splashRowHeight = ResourceManager.getHeight(142) / 16;
                splashStart = System.currentTimeMillis();
            }

            int dt = (int) (System.currentTimeMillis() - splashStart);
            int alpha = 0;

            clearWhite(g2D, -1);

            // alpha runs from 255 down to 0 over the first 1250 ms, stays 0 until 1700 ms, then
            // rises back, reaching 255 at 2950 ms; dt 625 gives 255 - (512 * 255 >> 10) = 128.
            if (dt > 1700) {
                alpha = ((dt - 1700) << 10) / 1250 * 255 >> 10;
            } else if (dt < 1300) {
                alpha = 255 - ((dt << 10) / 1250 * 255 >> 10);
            }

            if (alpha < 0) {
                alpha = 0;
            }

            // alpha / 16 picks the band: moving the sprite down by whole row heights slides a
            // different band into the clip, so alpha 0 and 255 show opposite ends of the strip.
            int rows = alpha / 16;
            final int x = width >> 1;
            final int y = height >> 1;

            g2D.pushClip();
            g2D.setClip(0, y - splashRowHeight, Game.screenWidth, splashRowHeight);
            g2D.drawSpriteAnchored(142, x, y + rows * splashRowHeight - ResourceManager.getHeight(142), 17);
            g2D.popClip();

            // After 3000 ms the splash is done and state 1 can proceed.
            if (dt > 3000) {
                splashDone = true;
            }
        }

        // Counted for showLoadingProgress, which waits for more than one frame before firing
        // action 9.
        if (currentScreen == 1) {
            loadingFrames++;
        }

        // The sound icon stays in the top-right corner until its deadline.
        if (isInGameState() && System.currentTimeMillis() < soundIconUntil) {
            g2D.drawFrameAnchored(81, Game.screenWidth - 2, 2, soundIcon, 24);
        }
    }

    /**
     * Adjusts sizes after the base layout, then lays the menu out again so the changes take
     * effect.
     */
    protected final void onScreenLayout(final int screenId) {
        final MenuItem root = currentMenu;
        final MenuItem list = root.findChild(9);

        if (screenId == 31) {
            for (int i = 0; i < list.getChildCount(); ++i) {
                final MenuItem row = list.getChild(i);
                final Rect r = row.getBounds();
                int h = r.getHeight();
                // Rows of screen 31 are rounded up to a multiple of 3 in height, so 22 becomes 24.
                int rest = h % 3;
                if (rest > 0) {
                    h += 3 - rest;
                }
                row.setSize(r.getWidth(), h);
            }
            root.layout(layoutRect, this);
        }

        MenuItem spacerAbove = root.findChild(20);
        if (spacerAbove != null) {
            final MenuItem header = root.findChild(17);
            final MenuItem softKeyBar = root.findChild(3);

            // The spacers above and below the list share the height left by the header and
            // soft-key bar: an eighth each, or on screen 31 a fifth of what the list leaves.
            int h = Game.screenHeight - header.getBounds().getHeight() - softKeyBar.getBounds().getHeight();
            int rowHeight = h / 8;

            if (screenId == 31) {
                rowHeight = (h - root.findChild(9).getBounds().getHeight()) / 5;
            }

            spacerAbove.setSize(Game.screenWidth, rowHeight);

            final MenuItem spacerBelow = root.findChild(21);
            if (spacerBelow != null) {
                spacerBelow.setSize(Game.screenWidth, rowHeight);
            }

            root.layout(layoutRect, this);
        }
    }

    /**
     * Decorates screen n: a panel opening behind the list or text box, screen-specific boxes, the
     * focus highlight and scroll arrows. n differs from currentScreen while the previous screen
     * closes.
     */
    protected final void drawScreen(DrawTarget g2D, final MenuItem screen, final int n) {
        if (screen == null) {
            return;
        }

        MenuItem list = screen.findChild(9);
        MenuItem textBox = screen.findChild(4);

        g2D.pushClip();
        if ((list != null && list.getViewBounds() != null)
                || (textBox != null && textBox.getViewBounds() != null)) {
            Rect r;
            if (textBox != null) {
                r = textBox.getViewBounds();
            } else {
                r = list.getViewBounds();
            }
            final int itemMinY = r.top;
            final int itemMaxY = r.bottom;

            // Opening fraction: focusAnim reaches 350 after 6 ticks of 60, and a closing screen
            // runs it in reverse. With a 200-pixel view and e = 512, 100 pixels show, starting 50
            // below the view top.
            int e = (focusAnim << 10) / 350;

            if (e > 1024) {
                e = 1024;
            }

            if (n != currentScreen) {
                e = 1024 - e;
            }

            int h = itemMaxY - itemMinY;
            int shown = h * e >> 10;

            int top = itemMinY + ((h - shown) >> 1);
            int bottom = top + shown;

            drawPanel(g2D, top, bottom);
            g2D.clipRect(0, top, Game.screenWidth, bottom - top);

            // Menu 4 draws a vertical completion bar at the right edge, filled from the bottom in
            // proportion to completion, with text 14 below it.
            if (currentScreen == 4) {
                final int barWidth = 8;

                final MenuItem menuList = currentMenu.findChild(9);
                Rect listRect = menuList.getViewBounds();

                final int barTop = listRect.top;
                final int barBottom = listRect.bottom;
                final int barHeight = listRect.getHeight();

                int offset = Game.screenWidth / 80;
                if (offset < 0) {
                    offset = 0;
                }

                g2D.setColor(-16767905);
                g2D.fillRect(Game.screenWidth - barWidth - offset, barTop, barWidth, barHeight);

                g2D.setColor(-11767894);
                g2D.drawRect(Game.screenWidth - barWidth - offset + 1, barTop + 1, barWidth - 3, barHeight - 2);

                if (completion > 0) {
                    final int off = 3;
                    final int barH = completion * (barHeight - off * 2) >> 10;

                    g2D.drawRect(Game.screenWidth - barWidth - offset + off, barTop + barHeight - barH - off, 1, barH);
                }

                g2D.setFont(1);
                g2D.drawText(14, Game.screenWidth - barWidth - 2, barBottom, 40);
            }
        }

        // On screen 31 only rows with id 10 get a box, with bevel a quarter and corner a fifth of
        // the row height.
        if (n == 31) {
            for (int k = 0; k < list.getChildCount(); ++k) {
                MenuItem row = list.getChild(k);
                if (row.getId() != 10) {
                    continue;
                }

                final Rect rowRect = row.getBounds();

                int y = rowRect.top;
                int yE = rowRect.bottom;
                int x = rowRect.left;
                int xE = rowRect.right;

                int lineSpace = (yE - y) / 5;
                int lineHeight = (yE - y) / 4;
                drawBox(g2D, x, y, xE, yE, lineHeight, lineSpace, 1, false);
            }
        } else if (n == 12) {
            // Score rows live in a scrolled list, so drawing is offset by the scroll; the newRank
            // row gets the selected colors and every row a short line at its left.
            int y = list.getScrollOffset();
            g2D.pushOrigin();
            g2D.translate(0, y);

            int count = list.getChildCount();
            for (int k = 0; k < count; ++k) {
                final MenuItem row = list.getChild(k);
                final Rect rowRect = row.getBounds();

                int yy = rowRect.top;
                int yE = rowRect.bottom;
                int x = rowRect.left;
                int xE = rowRect.right;

                int lineSpace = (yE - yy) / 5;
                int lineHeight = (yE - yy) / 4;

                drawBox(g2D, x, yy, xE, yE, lineHeight, lineSpace, 1, k == newRank);
                g2D.setColor(-1);
                g2D.drawLine(x - 3, yy, x - 3, yy + (lineHeight << 3) / 5);
            }

            g2D.popOrigin();
        } else if (n == 11) {
            // Achievements draw a box only behind the focused row, its right edge kept 2 pixels
            // inside the screen, sized from font 2's height.
            final MenuItem focused = focusedElement;

            if (focused != null) {
                int yy = list.getScrollOffset();
                g2D.pushOrigin();
                g2D.translate(0, yy);

                final Rect rowRect = focused.getBounds();

                int y = rowRect.top;
                int yE = rowRect.bottom;
                int x = rowRect.left;
                int xE = rowRect.right;

                if (xE > (Game.screenWidth - 2)) {
                    xE = Game.screenWidth - 2;
                }

                int str = Strings.fontHeight(2) * 90 / 100;
                int lineSpace = (str << 2) / 5;

                drawBox(g2D, x, y, xE, yE, str, lineSpace, 1, false);

                g2D.popOrigin();
            }
        }

        g2D.popClip();

        if (list != null && list.getViewBounds() != null) {
            final Rect r = list.getViewBounds();

            MenuItem focused = focusedElement;
            MenuItem panel;

            // Focus highlight for ordinary lists: the label panel is filled and two lines extend
            // from it toward the screen edges. Rows labeled with text 365 use a second color.
            if (n != 12 && n != 11 && focused != null && (panel = focused.findChild(26)) != null) {
                MenuItem game = screen.findChild(19);
                if (game == null) {
                    g2D.pushClip();
                    g2D.clipRect(r.left, r.top, r.getWidth(), r.getHeight() + 1);
                }

                int reach = 1024;
                int lineColor = -1;

                MenuItem label = panel.findChild(27);
                if (label != null && label.getTextId() == 365) {
                    lineColor = -11031045;
                }

                // For 250 units after a new focus the color fades in and the lines grow with an
                // ease-out: at focusTimer 125, e = 512 and reach = 1024 - (512 * 512 >> 10) = 768.
                if (focusTimer < 250) {
                    int e = (focusTimer << 10) / 250;

                    if (e > 1024) {
                        e = 1024;
                    }

                    lineColor = blend(e, 8947848, lineColor);

                    reach = 1024 - ((1024 - e) * (1024 - e) >> 10);
                }

                int y = list.getScrollOffset();
                g2D.setColor(lineColor);
                final Rect br = panel.getBounds();
                g2D.fillRect(br.left, br.top + y, br.getWidth(), br.getHeight() + 1);

                g2D.drawLine(br.left, br.bottom + y, br.left - (br.left * reach >> 10), br.bottom + y);
                g2D.drawLine(br.right, br.top + y, br.right + ((Game.screenWidth - br.right) * reach >> 10), br.top + y);

                if (game == null) {
                    g2D.popClip();
                }
            }

            // Arrows appear only when the list is taller than its view: up while scrolled (offset
            // below 0), down until the offset equals the hidden height hh.
            if (list.getViewBounds().bottom < list.getBounds().bottom) {
                int y = list.getScrollOffset();
                int hh = list.getBounds().getHeight() - list.getViewBounds().getHeight();

                if (n == 12) {
                    int x = list.findChild(29).getBounds().left - 3;
                    if (y < 0) {
                        drawArrow(g2D, 36, x, r.top);
                    }
                    if (-y != hh) {
                        drawArrow(g2D, 20, x, r.bottom);
                    }
                } else if (n == 11) {
                    int x2 = list.findChild(38).getBounds().left;
                    if (y < 0) {
                        drawArrow(g2D, 36, x2, r.top - 3);
                    }
                    if (-y != hh) {
                        drawArrow(g2D, 20, x2, r.bottom + 3);
                    }
                } else {
                    int x = rowIndent;
                    if (y < 0) {
                        drawArrow(g2D, 36, x, r.top);
                    }
                    if (-y != hh) {
                        drawArrow(g2D, 20, x, r.bottom);
                    }
                }
            }
        }

        // Text boxes get centered arrows by the same rule.
        int hh;
        if (textBox != null && (hh = textBox.getBounds().getHeight() - textBox.getViewBounds().getHeight()) > 0) {
            int y0 = textBox.getScrollOffset();
            if (y0 < 0) {
                drawArrow(g2D, 33, Game.centerX, textBox.getViewBounds().top - 4);
            }
            if (-y0 != hh) {
                drawArrow(g2D, 17, Game.centerX, textBox.getViewBounds().bottom + 4);
            }
        }
    }

    /**
     * Bit 0x20 in flags chooses sprite 48 over 179; the same value serves as the anchor.
     */
    private static void drawArrow(final DrawTarget g2D, final int flags, final int x, final int y) {
        g2D.drawSpriteAnchored(((flags & 0x20) != 0) ? 48 : 179, x, y, flags);
    }

    /**
     * Draws a panel band from y1 to y2 plus 4 pixels each way: in pause the area behind is cleared
     * first, then sprite 130 is tiled with a vertical scroll and bordered by pulsing lines.
     */
    private void drawPanel(final DrawTarget g2D, final int y1, final int y2) {
        int y = y1 - 4;
        int h = y2 - y1 + 8;

        final int yE = y + h;

        if (state == 10) {
            g2D.setColor(-16777216);
            g2D.fillRect(0, y - 4, Game.screenWidth, h + 7);
        }

        g2D.pushClip();
        g2D.setClip(0, y, Game.screenWidth, h);
        final int tileW = ResourceManager.getWidth(130);
        final int tileH = ResourceManager.getHeight(130);

        // The tiles start one tile above and move 3 pixels per frame, wrapping every tile height,
        // so the pattern scrolls down without gaps.
        int scroll = -tileH + frameCount * 3 % tileH;

        for (int i = 0; i < Game.screenWidth; i += tileW) {
            for (int j = y + scroll; j < yE; j += tileH) {
                g2D.drawSprite(130, i, j);
            }
        }

        g2D.popClip();

        g2D.setColor(pulseColor(-16767905, pulsePhase, 100));
        g2D.fillRect(0, y - 2, Game.screenWidth, 2);
        g2D.drawLine(0, y - 4, Game.screenWidth, y - 4);

        g2D.fillRect(0, yE, Game.screenWidth, 2);
        g2D.drawLine(0, yE + 3, Game.screenWidth, yE + 3);
    }

    /**
     * Draws a beveled box in local coordinates: the outline is eight points stored as x,y pairs in
     * boxOutline, with copies one pixel inside and outside. Point 1 drops slant down the left
     * edge, points 2 and 3 run down at x = bevel, point 4 cuts the bottom-left corner, and points
     * 6 and 7 cut the top-right corner.
     */
    private void drawBox(DrawTarget g2D, final int x1, final int y1, final int x2, final int y2, final int bevel, final int corner, final int lineWidth, final boolean selected) {
        int fillColor = selected ? -16098356 : -16767905;
        int edgeColor = selected ? -15571533 : -16762213;
        int glowColor = selected ? -8342017 : -11767894;

        int boxWidth = x2 - x1;
        int boxHeight = y2 - y1;

        g2D.pushOrigin();
        g2D.translate(x1, y1);

        // slant is 8/5 of bevel, so bevel 10 gives 16.
        final int slant = (bevel << 3) / 5;

        // outline points are rebuilt only when the box size changes
        if (boxRect.getWidth() != boxWidth || boxRect.getHeight() != boxHeight) {
            boxRect.set(0, 0, boxWidth, boxHeight);

            boxOutline[0] = 0;
            boxOutline[1] = 0;
            boxOutline[2] = 0;
            boxOutline[3] = slant;
            boxOutline[4] = bevel;
            boxOutline[5] = boxOutline[3] + bevel;
            boxOutline[6] = boxOutline[4];
            boxOutline[7] = boxHeight - corner - 1;
            boxOutline[8] = bevel + corner;
            boxOutline[9] = boxHeight - 1;
            boxOutline[10] = boxWidth;
            boxOutline[11] = boxOutline[9];
            boxOutline[12] = boxOutline[10];
            boxOutline[13] = corner - 2;
            boxOutline[14] = boxWidth - corner + 2;
            boxOutline[15] = 0;

            // The inner copy is built only for one-pixel outlines, the only kind that draws it.
            if (lineWidth == 1) {
                System.arraycopy(boxOutline, 0, boxInner, 0, 16);

                boxInner[0]++;
                boxInner[1]++;
                boxInner[2]++;
                boxInner[4]++;
                boxInner[6]++;
                boxInner[9]--;
                boxInner[10]--;
                boxInner[11]--;
                boxInner[12]--;
                boxInner[15]++;
            }

            System.arraycopy(boxOutline, 0, boxOuter, 0, 16);

            boxOuter[0]--;
            boxOuter[1]--;
            boxOuter[2]--;
            boxOuter[4]--;
            boxOuter[6]--;
            boxOuter[9]++;
            boxOuter[10]++;
            boxOuter[11]++;
            boxOuter[12]++;
            boxOuter[15]--;
        }

        // Fill: a rectangle between the bottom-left and top-right cuts, then vertical lines that
        // shorten one pixel per column to fill the left slope and the bottom-left cut, then lines
        // filling the top-right cut.
        g2D.setColor(fillColor);
        g2D.fillRect(boxOutline[8], 0, boxOutline[14] - boxOutline[8], boxHeight);

        int lineX = boxOuter[8];
        for (int i = boxOuter[9]; i > boxOuter[7]; --i, --lineX) {
            g2D.drawLine(lineX, 0, lineX, i);
        }

        lineX = boxOuter[4];
        int lineBottom = boxOuter[5];
        for (; lineX > boxOuter[0]; --lineX, --lineBottom) {
            g2D.drawLine(lineX, 0, lineX, lineBottom);
        }

        lineX = boxOutline[14];
        for (int i = 0; i < corner; ++i, ++lineX) {
            g2D.drawLine(lineX, i, lineX, boxHeight - 1);
        }

        // Selected boxes pulse with their phase offset by 256.
        int phase = selected ? pulsePhase + 256 : pulsePhase;

        if (lineWidth == 1) {
            g2D.setColor(pulseColor(glowColor, phase, 200));
            drawPolygon(g2D, boxOutline);

            g2D.setColor(edgeColor);
            drawPolygon(g2D, boxInner);
            drawPolygon(g2D, boxOuter);
        } else if (lineWidth == 2) {
            g2D.setColor(pulseColor(edgeColor, phase, 200));
            drawPolygon(g2D, boxOuter);
        }

        g2D.popOrigin();
    }

    /**
     * Keeps hue and saturation and raises or lowers the value by sin(phase) * value * depth >> 20,
     * so a greater depth gives a stronger pulse.
     */
    private static int pulseColor(int color, int phase, int depth) {
        final int hsvColor = Game.hsv.packedRgbToHsv(color);
        int hue = hsvColor >> 16;
        int sat = hsvColor >> 8 & 0xFF;
        int val = hsvColor & 0xFF;
        int bright = val + (MathUtil.sin(phase) * val * depth >> 20);
        return Game.hsv.hsvToRgb(hue, sat, bright * 255 / 255);
    }

    /**
     * Connects consecutive x,y pairs and closes the shape from the last pair back to the first.
     */
    private static void drawPolygon(final DrawTarget g2D, final int[] points) {
        final int count = points.length;
        for (int i = 0; i < count; i += 2) {
            int next = i + 2;
            if (next >= count) {
                next -= count;
            }

            g2D.drawLine(points[i], points[i + 1], points[next], points[next + 1]);
        }
    }

    protected final MenuItem getSoftKeyBar(final MenuItem itemToFocus) {
        return itemToFocus.findById(3, -1);
    }

    /**
     * Picks the container holding the item to focus, by the item's id; falls back to
     * highlightedMenuItem when none is found.
     */
    protected final MenuItem getItemContainer(final MenuItem highlightedMenuItem, final MenuItem itemToFocus) {
        MenuItem item = highlightedMenuItem;

        switch (itemToFocus.getId()) {
            case 7:
                item = highlightedMenuItem.findById(4, -1);
                break;

            case 16:
            case 18:
                item = highlightedMenuItem.findById(17, -1);
                break;

            case 22: {
                int parentScreen = highlightedMenuItem.getRootTemplate();
                if (parentScreen == 4) {
                    item = highlightedMenuItem.findById(19, -1);
                    break;
                }
                item = highlightedMenuItem.findById(9, -1);
                break;
            }

            case 29:
            case 36:
            case 46:
                item = highlightedMenuItem.findById(9, -1);
                break;

            default:
                break;
        }

        if (item == null) {
            return highlightedMenuItem;
        }

        return item;
    }

    /**
     * Maps soft key 1 to element 6 and every other key to 5.
     */
    protected final int getSoftKeyElement(int a) {
        switch (a) {
            case 1:
                return 6;
            default:
                return 5;
        }
    }

    /**
     * Names the four record stores with one prefix plus a suffix, in index order 0 options, 1 high
     * scores, 2 campaign, 3 achievements, matching the openRmsStream and saveBytes indexes used in
     * this class. Also allocates the two name buffers.
     */
    protected final void initRecordStores() {
        String[] stores = new String[4];
        String recordStoreName = "GalagaX";
        if ("NULL".equals(recordStoreName)) {
            recordStoreName = "rs";
        }

        stores[0] = recordStoreName + "_opt";
        stores[1] = recordStoreName + "_hsc";
        stores[2] = recordStoreName + "_cmp";
        stores[3] = recordStoreName + "_ach";
        ResourceManager.setRmsNames(stores);

        names = new char[2][8];
        nameCursor = new int[2];

        // No options store yet means a first run.
        if (ResourceManager.openRmsStream(0) == null) {
            firstRun = true;
        }
    }

    public static final GameThread createInstance() {
        return new GameApp();
    }

    /**
     * Stores the new size and its long and short sides, marks sizes invalid, fires action 23 and
     * asks for a redraw; during play it also pauses.
     */
    protected final void onResize(int width, int height) {
        super.onResize(width, height);

        Game.screenWidth = width;
        Game.screenHeight = height;
        Game.centerX = width >> 1;
        Game.centerY = height >> 1;

        if (Game.screenWidth > Game.screenHeight) {
            Game.longSide = Game.screenWidth;
            Game.shortSide = Game.screenHeight;
        } else {
            Game.longSide = Game.screenHeight;
            Game.shortSide = Game.screenWidth;
        }

        sizeValid = false;

        handleAction(23);

        super.needsRedraw = true;

        if (state == 7) {
            consumeAnyInput();
            enterPause(true);
        }
    }

    /**
     * Prepares fade channel layer: from and to are split into fixed-point channels, and each step
     * is the difference divided by steps. From 0 to red 255 in 11 steps gives 261120 / 11 = 23738
     * per tick.
     */
    private static void setFadeColors(int from, int to, final int steps, final int layer) {
        int fromR = (from & 0x00FF0000) >> 6;
        int fromG = (from & 0x0000FF00) << 2;
        int fromB = (from & 0x000000FF) << 10;

        int toR = (to & 0x00FF0000) >> 6;
        int toG = (to & 0x0000FF00) << 2;
        int toB = (to & 0x000000FF) << 10;

        int stepR = (toR - fromR) / steps;
        int stepG = (toG - fromG) / steps;
        int stepB = (toB - fromB) / steps;

        fadeColors[layer][1] = fromR;
        fadeColors[layer][2] = fromG;
        fadeColors[layer][3] = fromB;
        fadeColors[layer][4] = stepR;
        fadeColors[layer][5] = stepG;
        fadeColors[layer][6] = stepB;
    }

    /**
     * One dive tick: the offset grows by the speed and the speed doubles, so the scene accelerates
     * off screen; both fade colors step once, and the split line rises until it passes 0, which
     * switches to the particle fade-in.
     */
    private void updateDive() {
        diveOffset += diveSpeed;
        diveSpeed += diveSpeed;

        for (int i = 0; i < 2; ++i) {
            fadeColors[i][1] += fadeColors[i][4];
            fadeColors[i][2] += fadeColors[i][5];
            fadeColors[i][3] += fadeColors[i][6];

            fadeColors[i][0] = Game.rgb(fadeColors[i][1] >> 10, fadeColors[i][2] >> 10, fadeColors[i][3] >> 10);
        }

        fadeSplit += fadeStep;
        diveFrame++;
        if (fadeSplit < 0) {
            fadeSplit = 0;
            setCameraState(3);
        }
    }

    /**
     * Selects level n (0..24). Within the current world it only starts the scroll; a new world
     * starts a warp, builds the camera path and tints the world's icons.
     */
    private void selectLevel(final int n) {
        if (n < 0 || n >= 25) {
            return;
        }

        if (Game.worldOf(n) == selectedWorld) {
            scrollMode = 1;
            selectedLevel = n;
            scrollProgress = 0;
            updateLevelInfo();
            return;
        }

        setCameraState(4);
        warpTarget = 0;

        if (levelRadius == null) {
            levelRadius = new int[50];
            levelOffset = new int[50];
        }

        selectedWorld = Game.worldOf(n);
        selectedLevel = n;
        // Table 270 gives each world's level range; table 269 gives per level a color (column 5),
        // a distance (6), an angle (7) and an image (8).
        worldFirstLevel = ResourceManager.getValueAt(270, selectedWorld, 0);
        worldLastLevel = ResourceManager.getValueAt(270, selectedWorld, 1);

        final int first = worldFirstLevel;
        final int last = worldLastLevel;

        // one camera point per level plus lead-in and lead-out points
        final int pointCount = (last - first) + 4;
        final int len = pointCount * 3;

        int[] cam = new int[len];
        Point p = Point.obtain();

        // Triplet 0 is reserved for the lead-in point; each level adds x, y and a time 15 units
        // after the previous one, so levels sit at times 15, 30, 45 and so on.
        int pos = 3;
        int step = 15;

        for (int a = first; a <= last; a++) {
            int distance = ResourceManager.getValueAt(269, a, 6);
            int angle = ResourceManager.getValueAt(269, a, 7);
            // Polar to screen: the table distance is scaled by the screen width and the vertical
            // part squashed by 650/1024 into an ellipse.
            int xx = MathUtil.cos(angle) * distance * Game.screenWidth >> 20;
            int yy = (MathUtil.sin(angle) * distance * Game.screenWidth >> 20) * 650 >> 10;

            levelOffset[(a << 1)] = xx;
            levelOffset[(a << 1) + 1] = yy;
            levelRadius[(a << 1)] = distance * Game.screenWidth >> 10;
            levelRadius[(a << 1) + 1] = (distance * Game.screenWidth * 650) >> 20;

            p.set(xx, yy);
            cam[pos++] = p.x;
            cam[pos++] = p.y;
            cam[pos++] = step;
            step += 15;
        }
        Point.release();

        // Lead-in point 1.5 widths left of and a third of a width below the first level, at time
        // 0.
        cam[0] = cam[3] - (3 * Game.screenWidth) / 2;
        cam[1] = cam[4] + Game.screenWidth / 3;
        cam[2] = 0;

        // Lead-out: the last segment (second-to-last to last level) is extended by twice its
        // length, then one more screen width to the right. For levels 5..9, pointCount is 8, len
        // is 24 and the levels fill triplets 1..5.
        int x1 = cam[len - 12];
        int y1 = cam[len - 11];
        int x2 = cam[len - 9];
        int y2 = cam[len - 8];

        cam[len - 6] = x2 + 2 * (x2 - x1);
        cam[len - 5] = y2 + 2 * (y2 - y1);
        cam[len - 4] = step;
        step += 15;

        cam[len - 3] = cam[len - 6] + Game.screenWidth;
        cam[len - 2] = cam[len - 5];
        cam[len - 1] = step;

        // Sized for two ints for each of the 15 time units between consecutive points, plus one
        // pair: 8 points give 212 ints.
        cameraPath = new int[((pointCount - 1) * 15 << 1) + 2];
        Game.pathFinder.computePath(cam, pointCount, cameraPath);

        mapCenterX = Game.screenWidth * 239 >> 10;
        mapCenterY = Game.screenHeight * 680 >> 10;

        levelIconIndex = 0;
        for (int f = first; f <= last; ++f) {
            int color = ResourceManager.getValueAt(269, f, 5);
            int image = ResourceManager.getValueAt(269, f, 8);
            int hue = Game.hsv.packedRgbToHsv(color) >> 16;

            int icon;
            // Once five or more icons have been made, the image at this index is reused and
            // rebuilt by tintImage with reset.
            if (levelIconTotal >= 5) {
                icon = tintImage(hue, image, levelIcons[levelIconIndex], true);
            } else {
                icon = tintImage(hue, image, -1, true);
            }
            levelIcons[levelIconIndex] = icon;

            ++levelIconIndex;
            ++levelIconTotal;
        }

        // Starting position for level n without easing: its index in the world plus one, times 15,
        // doubled as setScrollPos stores it.
        scrollPos = (scrollTarget = (n - worldFirstLevel + 1 << 1) * 15) << 10;

        if (cameraState == 1) {
            setCameraState(2);
        }

        Game.applySectionName(selectedWorld);
        updateLevelInfo();
    }

    /**
     * Builds text 36: for levels after the first, text 220 and the stored best of the preceding
     * index ('?' if 0), then text 221 and the one-life bonus, so level 3 shows 1 * 4 * 5000 =
     * 20000. The text is wrapped to 56% of the width minus 2.5 font heights.
     */
    private void updateLevelInfo() {
        final StringBuffer sb = new StringBuffer();
        if (selectedLevel > 0) {
            sb.append(Strings.getText(220));
            sb.append("\n");
            int best = Game.levelBest[selectedLevel - 1];
            if (best == 0) {
                sb.append("?");
            } else {
                sb.append(best);
            }

            sb.append("\n\n");
        }

        sb.append(Strings.getText(221));
        sb.append("\n");

        sb.append(bonusFor(selectedLevel, 1));

        Strings.setText(36, sb.toString());

        Strings.wrapText(36, 1, Game.screenWidth * 56 / 100 - Strings.fontHeight(2) * 25 / 10);

        // Text 35 names the level by its place within the world.
        Strings.aliasText(35, Game.sectionStrings[selectedLevel - worldFirstLevel]);
        handleAction(23); // the level menu's labels take the new texts
    }

    /**
     * A new run: 3 lives, score 0, and the carried bonus cleared so the next results screen adds
     * the previous level's best.
     */
    private static void resetRun() {
        Game.lives = 3;
        Game.totalScore = 0;
        GameHooks.bonusCarried = 0;
    }

    /**
     * Color 0 picks a random hue at full saturation and value.
     */
    final void setupSky(int color, int layers) {
        if (color == 0) {
            final int hue = MathUtil.random(0, 360);
            Game.levelColor = Game.hsv.hsvToRgb(hue, 100, 100);
        } else {
            Game.levelColor = color;
        }

        // 666 picks a random layer combination
        if (layers == 666) {
            // Layer bits: 1 ground, 2 beams, 4 birds, 8 cloud, 16 sprite 182, 32 hangar. The
            // random pick gives ground only 800 times in 1024; otherwise bits 2 to 16 are each
            // added on their own roll, and a final roll of 70 in 1024 replaces everything with
            // hangar only.
            if (MathUtil.random(1024) < 800) {
                Game.skyLayers = 1;
            } else {
                Game.skyLayers = 0;
                if (MathUtil.random(1024) < 400) {
                    Game.skyLayers |= 2;
                }
                if (MathUtil.random(1024) < 200) {
                    Game.skyLayers |= 4;
                }
                if (MathUtil.random(1024) < 200) {
                    Game.skyLayers |= 8;
                }
                if (MathUtil.random(1024) < 150) {
                    Game.skyLayers |= 0x10;
                }
                if (MathUtil.random(1024) < 70) {
                    Game.skyLayers = 32;
                }
            }
        } else {
            Game.skyLayers = layers;
        }

        setCameraState(1);
    }

    /**
     * Enters a background mode: 1 rebuilds the whole scene for the level hue, 2 prepares the dive,
     * 3 prepares the particle fade-in, 4 starts a warp.
     */
    public final void setCameraState(int newState) {
        switch (newState) {
            case 1: {
                final int hue = Game.hsv.packedRgbToHsv(Game.levelColor) >> 16;

                final int SATURATION = 75;
                Game.initTrailColors(hue);

                for (int i = 0; i < layerFlags.length; ++i) {
                    layerFlags[i] = false;
                }

                // Conflicts are resolved in this order, later rules winning: ground hides the
                // hangar; beams and the cloud force ground and hide sprite 182; sprite 182 hides
                // birds and cloud and forces ground; birds hide 182; the hangar hides everything
                // else. With bits 2 | 16, the beams turn 182 off and ground on, so only ground and
                // beams remain.
                layerFlags[0] = hasFlag(Game.skyLayers, 1);
                layerFlags[1] = hasFlag(Game.skyLayers, 2);
                layerFlags[2] = hasFlag(Game.skyLayers, 4);
                layerFlags[3] = hasFlag(Game.skyLayers, 8);
                layerFlags[4] = hasFlag(Game.skyLayers, 16);
                layerFlags[5] = hasFlag(Game.skyLayers, 32);

                if (layerFlags[0]) {
                    layerFlags[5] = false;
                }
                if (layerFlags[1]) {
                    layerFlags[4] = false;
                    layerFlags[0] = true;
                }
                if (layerFlags[4]) {
                    layerFlags[2] = false;
                    layerFlags[3] = false;
                    layerFlags[0] = true;
                }
                if (layerFlags[2]) {
                    layerFlags[4] = false;
                }
                if (layerFlags[3]) {
                    layerFlags[4] = false;
                    layerFlags[0] = true;
                }

                if (layerFlags[5]) {
                    layerFlags[3] = false;
                    layerFlags[1] = false;
                    layerFlags[2] = false;
                    layerFlags[4] = false;
                    layerFlags[0] = false;
                }

                final int GROUND_SPRITE = 46;
                final int groundHeight = ResourceManager.getHeight(GROUND_SPRITE);
                // The horizon sits 10% of the ground sprite's height above the bottom: a 320-pixel
                // screen and a 100-pixel sprite give 310.
                horizonY = Game.screenHeight - groundHeight + 90 * groundHeight / 100;
                skyTop = 31 * Game.screenHeight / 100;

                // An open sky lets stars reach the bottom and uses the denser star set.
                if (!layerFlags[0] && !layerFlags[5]) {
                    groundY = Game.screenHeight;
                    starSet = 1;
                } else {
                    groundY = horizonY;
                    starSet = 0;
                }
                horizonMid = 60 * groundY / 100;

                beamWidth = 15 * groundY / 100;
                beamSpread = 13 * groundY / 100;
                beamTop = 60 * groundY / 100;
                beamBottom = 152 * groundY / 100;

                // Value 73 for the gradient's bottom, 0 for its top and for the beam start, 60
                // where beams fade to.
                gradientBottom = tone(hue, SATURATION, 73);
                gradientTop = tone(hue, SATURATION, 0);
                beamColor = tone(hue, SATURATION, 0);
                beamFadeColor = tone(hue, SATURATION, 60);

                if (layerFlags[5]) {
                    gradientBottom = 1;
                    gradientTop = 0;
                }

                // Eight beams spaced evenly from one margin left of the screen to one margin right
                // of it: width 240 and beamWidth 46 give margin 184 and gap (184 + 240 + 184) / 8
                // = 76.
                if (layerFlags[1]) {
                    beamX = new int[8];
                    int x = -(beamMargin = beamWidth << 2);
                    int gap = Math.abs(x - (Game.screenWidth + beamMargin)) / 8;
                    for (int i = 0; i < 8; i++) {
                        beamX[i] = x;
                        x += gap;
                    }
                }

                // The arrays are sized by the first layer, which has the largest count.
                if (layerFlags[2]) {
                    birdPos = new Point[3][BIRD_COUNTS[0]];
                    birdFrames = new int[3][BIRD_COUNTS[0]];
                    birdRows = new int[4];
                    lastBirdFrame = new int[3];

                    int band = birdBand = Game.screenHeight / 5;
                    birdWidth = ResourceManager.getTableWidth(0);
                    birdTop = horizonMid - birdBand / 4;

                    birdRows[0] = 0;

                    // birdRows splits the band into thirds; layer l spawns between offsets l and
                    // l+1.
                    for (int i = 1; i <= 3; ++i) {
                        birdRows[i] = band / 3 * i;
                    }

                    for (int l = 0; l < 3; ++l) {
                        int count = BIRD_COUNTS[l];

                        // Birds start evenly spaced across the width plus one bird width, each
                        // jittered by up to half a gap.
                        int gap = (Game.screenWidth + birdWidth) / count;
                        int x = gap >> 1;

                        for (int m = 0; m < count; ++m) {
                            birdPos[l][m] = new Point();
                            respawnBird(l, m, x + MathUtil.random(-(gap >> 1), gap >> 1) << 10);
                            x += gap;
                        }
                    }

                    // The image whose id equals table 0's count is tinted in place, source and
                    // target being the same id.
                    if (tintLayers == 1) {
                        int variant = ResourceManager.getTableCount(0);
                        tintImage(hue, variant, variant, false);
                    }
                }

                if (layerFlags[3]) {
                    int quarter;
                    // The cloud starts in the middle half of the width, between mid height and
                    // horizonMid.
                    cloudX = MathUtil.random(quarter = Game.screenWidth / 4, Game.screenWidth - quarter) << 10;
                    cloudY = MathUtil.random(Game.screenHeight >> 1, horizonMid) << 10;
                    cloudSpeed = 341;

                    if (tintLayers == 1) {
                        tintImage(hue, 62, 62, false);
                    }
                }

                if (layerFlags[5]) {
                    if (tintLayers == 1) {
                        tintImage(hue, 148, 148, false);
                    }

                    // The tile count rounds up: 240 / 100 gives 2, plus 1 for the remainder.
                    hangarWidth = ResourceManager.getWidth(148);
                    if (hangarWidth < Game.screenWidth) {
                        tileHangar = true;

                        hangarTiles = Game.screenWidth / hangarWidth;

                        if (Game.screenWidth % hangarWidth > 0) {
                            ++hangarTiles;
                        }
                    }
                }

                if (layerFlags[4]) {
                    logoX = Game.screenWidth / 2 - ResourceManager.getWidth(182) / 2;

                    if (tintLayers == 1) {
                        tintImage(hue, 182, 182, false);
                    }
                }

                // Stars are scattered uniformly over the whole screen for each layer.
                stars = new Point[STAR_COUNTS[starSet][0]][STAR_LAYERS[starSet]];
                for (int i = 0; i < STAR_LAYERS[starSet]; i++) {
                    for (int m = 0; m < STAR_COUNTS[starSet][i]; m++) {
                        int left = MathUtil.random(0, Game.screenWidth);
                        int top = MathUtil.random(0, Game.screenHeight);

                        stars[m][i] = new Point(left << 10, top << 10);
                    }
                }

                starColors = new int[3];
                for (int i = 0; i < starColors.length; ++i) {
                    starColors[i] = tone(hue, SATURATION, STAR_BRIGHTNESS[starSet][i]);
                }

                // tintImage gets groundImage as target, so after the first call the same image id
                // is refilled.
                if (tintLayers == 1) {
                    groundImage = tintImage(hue, GROUND_SPRITE, groundImage, false);
                }

                if (tintLayers == 0) {
                    groundImage = GROUND_SPRITE;
                }

                // The column image is redrawn with the new gradient for sky mode 2.
                if (skyMode == 2) {
                    drawGradientSky(renderer.getImageGraphics(skyImage), 32);
                }

                // Clears any dive left from before.
                diveOffset = 0;
                diveDistance = 0;
                diveSpeed = 0;
                fadeSplit = 0;
                fadeStep = 0;
                diveFrame = 0;
                break;
            }

            case 2: {
                fadeColors[0][0] = 0;
                fadeColors[1][0] = 0;

                // 11264 is 11 << 10, matching the 11 fade steps set up below.
                diveSpeed = MathUtil.divide(diveDistance = MathUtil.divide(Game.screenHeight, 11), 11264);
                diveOffset = 0;

                int mid = horizonMid;
                fadeSplit = mid << 10;
                fadeStep = MathUtil.divide(-mid << 10, 11264);

                setFadeColors(-16777216, -15721649, 11, 0);
                setFadeColors(gradientBottom, -16775150, 11, 1);
                break;
            }

            case 3:
                renderSkyImage();

                initParticles();

                // The fade-in restarts from tick 0; stateTime is reset here because
                // updateParticles derives outroFrame from it.
                outroFrames = outroDuration / 60;
                outroFrame = 0;
                stateTime = 0;
                break;

            case 4:
                warpProgress = 0;

                warpClockwise = !warpClockwise;
                break;

            default:
                break;
        }

        cameraState = newState;
    }

    /**
     * The base class reads the dive offset as its vertical scroll.
     */
    protected final int getScrollY() {
        return diveOffset;
    }

    /**
     * Rotates the hue of every entry in an image's int data so the average color's hue becomes
     * hue, keeping alpha, saturation and value. target -1 creates a new image; with reset an
     * existing target id is created again at the source size. Hues are clamped to 0..360, not
     * wrapped: average hue 120 and target 200 give +80, and an entry at 300 ends at 360.
     */
    private int tintImage(int hue, int image, int target, boolean reset) {
        int[] palette = ResourceManager.getInts(image);

        int w = ResourceManager.getWidth(image);
        int h = ResourceManager.getHeight(image);

        if (target == -1) {
            target = ((BaseGraphics) renderer).createImage(-1, 4, w, h);
        } else if (reset) {
            ((BaseGraphics) renderer).createImage(target, 4, w, h);
        }

        int[] targetPalette = ResourceManager.getInts(target);

        // Averages red, green and blue over all entries, ignoring alpha.
        int r = 0, g = 0, bb = 0;
        for (int i = 0; i < palette.length; ++i) {
            final int argb = palette[i];
            r += (argb >> 16) & 0xFF;
            g += (argb >> 8) & 0xFF;
            bb += argb & 0xFF;
        }

        r = r / palette.length;
        g = g / palette.length;
        bb = bb / palette.length;

        // shift every palette entry by the difference to the average hue
        final int averageHsv = Game.hsv.rgbToHsv(r, g, bb);
        final int hueShift = hue - (averageHsv >> 16);

        for (int i = 0; i < palette.length; ++i) {
            final int col = palette[i];
            final int alpha = col >>> 24;

            final int colHsv = Game.hsv.rgbToHsv((col >> 16) & 0xFF, (col >> 8) & 0xFF, col & 0xFF);
            final int newHue = (colHsv >> 16) + hueShift;
            final int sat = colHsv >> 8 & 0xFF;
            final int val = colHsv & 0xFF;
            final int rgb = Game.hsv.hsvToRgb(MathUtil.clamp(newHue, 0, 360), sat, val);

            final int rrr = 0xFF & (rgb >> 16);
            final int ggg = 0xFF & (rgb >> 8);
            final int bbb = 0xFF & rgb;
            targetPalette[i] = (alpha << 24) | (rrr << 16) | (ggg << 8) | bbb;
        }

        return target;
    }

    private static int tone(int h, int s, int b) {
        return Game.hsv.hsvToRgb(h, s, b);
    }

    /**
     * Moves each layer down by its speed; in set 1 a quarter-speed sideways drift follows the sign
     * of Game.dirDeltaX.
     */
    private static void updateStars() {
        for (int f = 0; f < STAR_LAYERS[starSet]; ++f) {
            int s = STAR_SPEEDS[starSet][f];
            int dx = 0;
            int dy = s;

            if (starSet == 1) {
                if (Game.dirDeltaX > 0) {
                    dx = s >> 2;
                }
                if (Game.dirDeltaX < 0) {
                    dx = -s >> 2;
                }
            }

            for (int l = 0; l < STAR_COUNTS[starSet][f]; ++l) {
                stars[l][f].add(dx, dy);

                int y = stars[l][f].y >> 10;
                int x = stars[l][f].x >> 10;

                // Leaving vertically mirrors the row (y becomes screenHeight - y) with a new
                // random x; leaving sideways mirrors x the same way.
                if (y > Game.screenHeight || y < 0) {
                    stars[l][f].x = MathUtil.random(0, Game.screenWidth) << 10;
                    stars[l][f].y = Game.screenHeight - y << 10;
                }
                if (x > Game.screenWidth || x < 0) {
                    stars[l][f].x = Game.screenWidth - x << 10;
                }
            }
        }
    }

    /**
     * Beams move one whole pixel per tick (beamX is not fixed point) and wrap from beamMargin past
     * the right edge to beamMargin left of 0.
     */
    private static void updateBeams() {
        int n = beamX.length;
        for (int i = 0; i < n; ++i) {
            ++beamX[i];
            if (beamX[i] > Game.screenWidth + beamMargin) {
                beamX[i] = -beamMargin;
            }
        }
    }

    /**
     * Places bird index of layer l at fixed-point x and a random row inside its band, then picks a
     * random frame from the layer's third of the frame range, retrying until it differs from the
     * last one picked for that layer.
     */
    private static void respawnBird(int l, int index, int x) {
        int step = ResourceManager.getTableEntryCode(0) / 3;

        int y = MathUtil.random(birdTop + birdRows[l], birdTop + birdRows[l + 1]);

        birdPos[l][index].x = x;
        birdPos[l][index].y = y << 10;

        int frame = 0;
        while (true) {
            frame = MathUtil.random(step * l, step * l + step);
            if (frame != lastBirdFrame[l]) {
                break;
            }
        }

        birdFrames[l][index] = frame;
        lastBirdFrame[l] = frame;
    }

    /**
     * When a bird passes one bird width beyond the right edge it respawns one width left of the
     * screen, keeping its sub-pixel fraction.
     */
    private void updateBirds() {
        for (int i = 0; i < 3; ++i) {
            for (int f = 0; f < BIRD_COUNTS[i]; ++f) {
                birdPos[i][f].add(BIRD_SPEEDS[i], 0);

                int xx = birdPos[i][f].x >> 10;

                if (xx > Game.screenWidth + birdWidth) {
                    respawnBird(i, f, -birdWidth + (birdPos[i][f].x - (xx << 10)));
                }
            }
        }
    }

    /**
     * Stars are short vertical dashes of the layer's length and color, hidden at or below groundY.
     */
    private void drawStars(DrawTarget g2D) {
        for (int i = 0; i < STAR_LAYERS[starSet]; ++i) {
            g2D.setColor(starColors[i]);
            for (int l = 0; l < STAR_COUNTS[starSet][i]; ++l) {
                int xx = stars[l][i].x >> 10;
                int yy = stars[l][i].y >> 10;

                final int length = STAR_LENGTHS[starSet][i];

                if (yy < groundY) {
                    g2D.fillRect(xx, yy, 1, length);
                }
            }
        }
    }

    /**
     * Mode 0 fills with color 0, mode 1 draws the gradient across the full width, mode 2 tiles the
     * 32-pixel column image once it exists.
     */
    private void drawSky(DrawTarget g2D, final int sky) {
        switch (sky) {
            case 0: {
                g2D.setColor(0);
                g2D.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                return;
            }

            case 1:
                drawGradientSky(g2D, Game.screenWidth);
                return;

            case 2: {
                if (skyImage == -1) {
                    return;
                }

                for (int a = 0; a < Game.screenWidth; a += 32) {
                    g2D.drawSprite(skyImage, a, 0);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Linear mix in 1/1024 steps: ratio 0 gives bg, 1024 gives tx. Halfway between 0x000000 and
     * 0xFFFFFF gives 255 * 512 >> 10 = 127 per channel. Alpha is forced opaque.
     */
    private static int blend(int ratio, int bg, int tx) {
        int invRatio = 1024 - ratio;

        int bgR = (bg & 0x00ff0000) >> 16;
        int bgG = (bg & 0x0000ff00) >> 8;
        int bgB = (bg & 0x000000ff);

        int txR = (tx & 0x00ff0000) >> 16;
        int txG = (tx & 0x0000ff00) >> 8;
        int txB = (tx & 0x000000ff);

        return (0xff000000) | ((0xff & (bgR * invRatio + txR * ratio >> 10)) << 16) | ((0xff & (bgG * invRatio + txG * ratio >> 10)) << 8) | ((0xff & (bgB * invRatio + txB * ratio >> 10)));
    }

    /**
     * Resets the column image to the fixed default gradient.
     */
    private void renderSkyImage() {
        if (skyMode == 2) {
            DrawTarget g2D = renderer.getImageGraphics(skyImage);

            fillGradient(g2D, 0, 0, Game.screenWidth, Game.screenHeight, -15721649, -16775150);
        }
    }

    /**
     * During a dive with both fade colors set, two gradients meet at fadeSplit. With beams, color
     * -16777216 fills above horizonMid and the level gradient runs down to groundY; otherwise that
     * color fills above skyTop and a gradient from it runs to the bottom.
     */
    private void drawGradientSky(DrawTarget g2D, final int skyWidth) {
        if (cameraState == 2 && fadeColors[0][0] != 0 && fadeColors[1][0] != 0) {
            fillGradient(g2D, 0, 0, skyWidth, fadeSplit >> 10, 0, fadeColors[0][0]);
            fillGradient(g2D, 0, fadeSplit >> 10, skyWidth, Game.screenHeight, fadeColors[0][0], fadeColors[1][0]);
            return;
        }

        if (layerFlags[1]) {
            g2D.setColor(-16777216);
            g2D.fillRect(0, 0, skyWidth, horizonMid);

            fillGradient(g2D, 0, horizonMid, skyWidth, groundY, gradientTop, gradientBottom);
            return;
        }

        g2D.setColor(-16777216);
        g2D.fillRect(0, 0, skyWidth, skyTop);

        fillGradient(g2D, 0, skyTop, skyWidth, Game.screenHeight, -16777216, gradientBottom);
    }

    /**
     * Fills rows startY..endY with a gradient from fromC to toC, recording each row's color in
     * gradientRows. Outside a dive with gradientMode 1, each pixel instead takes a nearby row's
     * color chosen by the noise table, which hides banding; otherwise each row is one line.
     */
    private void fillGradient(DrawTarget g2D, final int startX, final int startY, final int endX, final int endY, final int fromC, final int toC) {
        if (gradientMode != 0 && cameraState != 2) {
            if (gradientMode == 1) {
                // dithered gradient
                int step = endY - startY;

                int red = (fromC & 0xff0000) >> 6;
                int green = (fromC & 0xff00) << 2;
                int blue = (fromC & 0xff) << 10;

                int redStep = (((toC & 0xff0000) >> 6) - red) / step;
                int greenStep = (((toC & 0xff00) << 2) - green) / step;
                int blueStep = (((toC & 0xff) << 10) - blue) / step;

                int noiseIndex = 0;
                // The dithered path draws only when startY is not negative, since it indexes
                // gradientRows from startY.
                if (startY >= 0) {
                    for (int i = startY; i < endY; ++i) {
                        gradientRows[i] = Game.rgb(red >> 10, green >> 10, blue >> 10);
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                    }

                    // Offsets are noise divided by the summed channel step, so shallow gradients
                    // scatter pixels over more rows; the chosen row is clamped inside the band.
                    int stepSize = Math.abs(redStep + greenStep + blueStep);
                    for (int yy = startY; yy < endY; ++yy) {
                        for (int xx = 0; xx < endX; ++xx) {
                            int p = MathUtil.clamp(yy + noise[noiseIndex] / stepSize, startY, endY - 1);
                            g2D.setColor(gradientRows[p]);
                            g2D.drawLine(xx, yy, xx, yy);
                            noiseIndex++;
                            if (noiseIndex >= noise.length) {
                                noiseIndex = 0;
                            }
                        }
                    }
                }
            }
            return;
        }

        // Empty or inverted bands draw nothing, which also keeps the division by the band height
        // away from zero.
        if (endY <= startY) {
            return;
        }

        int step = endY - startY;

        int red = (fromC & 0xff0000) >> 6;
        int green = (fromC & 0xff00) << 2;
        int blue = (fromC & 0xff) << 10;

        int redStep = (((toC & 0xff0000) >> 6) - red) / step;
        int greenStep = (((toC & 0xff00) << 2) - green) / step;
        int blueStep = (((toC & 0xff) << 10) - blue) / step;

        for (int i = startY; i < endY; ++i) {
            int c = Game.rgb(red >> 10, green >> 10, blue >> 10);
            gradientRows[i] = c;
            g2D.setColor(c);
            g2D.drawLine(0, i, endX, i);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private static boolean hasFlag(int flags, int v) {
        if ((flags & v) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Scatters particles with brightness 60..100, a brightness change of 0.5 to 8 per tick,
     * saturation 40..100 and hue offset -15..15.
     */
    private static void initParticles() {
        particlePos = new Point[particleCount];
        particleData = new int[particleCount][6];
        for (int i = 0; i < particleCount; i++) {
            int xx = MathUtil.random(0, Game.screenWidth) << 10;
            int yy = MathUtil.random(0, Game.screenHeight) << 10;

            int value = MathUtil.random(60, 100) << 10;
            int speed = MathUtil.random(512, 8192);

            int spr = MathUtil.random(8, 48);
            int saturation = MathUtil.random(40, 100);
            int hueShift = MathUtil.random(-15, 15);

            particlePos[i] = new Point(xx, yy);

            particleData[i][0] = value;
            particleData[i][1] = speed;
            particleData[i][4] = saturation;
            particleData[i][5] = hueShift;
            particleData[i][3] = spr;
            particleData[i][2] = 0;
        }
    }

    /**
     * Brightness bounces between 8 and 100: above 100 it reverses and counts a peak; at 8 or less
     * it reverses, and a particle that has peaked respawns at a new spot with brightness 15 and a
     * new color. Mode 3 switches to 0 once outroFrame reaches outroFrames.
     */
    private void updateParticles() {
        outroFrame = stateTime / 60;

        for (int i = 0; i < particleCount; ++i) {
            particleData[i][0] += particleData[i][1];
            if (particleData[i][0] <= 8192) {
                particleData[i][1] = -particleData[i][1];
                if (particleData[i][2] > 0) {
                    particleData[i][2] = 0;
                    particleData[i][3] = MathUtil.random(8, 48);
                    particlePos[i].x = MathUtil.random(0, Game.screenWidth) << 10;
                    particlePos[i].y = MathUtil.random(0, Game.screenHeight) << 10;

                    particleData[i][5] = MathUtil.random(-15, 15);
                    particleData[i][4] = MathUtil.random(40, 100);
                    particleData[i][0] = 15360;
                }
            }

            if ((particleData[i][0] >> 10) > 100) {
                particleData[i][1] = -particleData[i][1];
                particleData[i][2]++;
            }
        }

        if (cameraState == 3 && outroFrame >= outroFrames) {
            setCameraState(0);
        }
    }

    /**
     * Before progress 700, each particle's saturation decays and its brightness moves toward 90
     * (92160 = 90 << 10). Every tick it turns around the center by a sixth of its offset, sideways
     * in warpClockwise's direction, and moves outward by a twentieth.
     */
    private static void updateWarp() {
        for (int i = 0; i < particleCount; ++i) {
            final int[] data = particleData[i];

            if (warpProgress < 700) {
                int ratio = (warpProgress << 10) / 700;
                data[4] = data[4] * (1024 - ratio) >> 10;
                data[0] = (ratio * 92160 + (1024 - ratio) * data[0]) >> 10;
            }

            final Point p = particlePos[i];
            int wx = p.x - (Game.centerX << 10);
            int wy = p.y - (Game.centerY << 10);
            if (warpClockwise) {
                p.x -= wy / 6;
                p.y += wx / 6;
            } else {
                p.x += wy / 6;
                p.y -= wx / 6;
            }

            p.x += wx / 20;
            p.y += wy / 20;
        }
    }

    /**
     * Nothing is drawn on the first fade-in tick. Hue is 200 plus the particle's offset; in mode 3
     * brightness scales by outroFrame / outroFrames.
     */
    private static void drawParticles(DrawTarget g2D) {
        if (outroFrame == 0) {
            return;
        }

        for (int i = 0; i < particleCount; i++) {
            int xx = particlePos[i].x >> 10;
            int yy = particlePos[i].y >> 10;
            int hue = 200 + particleData[i][5];

            int sat = particleData[i][4];
            int val = particleData[i][0] >> 10;

            if (cameraState == 3) {
                val = val * outroFrame / outroFrames;
            }

            g2D.setColor(Game.hsv.hsvToRgb(hue, sat, val));

            if (cameraState != 4) {
                g2D.drawLine(xx, yy, xx, yy);
            } else {
                // Warp streaks run from the particle to its offset from the center scaled by 1 +
                // progress / 1024, so at 512 the end is 1.5 times as far out. After 700 the start
                // slides toward the end, shrinking the streak to nothing at 1024.
                int xCenterDif = (xx - Game.centerX) * (warpProgress + 1024) >> 10;
                int yCenterDif = (yy - Game.centerY) * (warpProgress + 1024) >> 10;

                if (warpProgress < 700) {
                    g2D.drawLine(xx, yy, Game.centerX + xCenterDif, Game.centerY + yCenterDif);
                } else {
                    int ratio = ((warpProgress - 700) << 10) / 324;
                    int invRatio = 1024 - ratio;

                    int xEnd = Game.centerX + xCenterDif;
                    int xInter = invRatio * xx + ratio * xEnd >> 10;
                    int yEnd = Game.centerY + yCenterDif;
                    g2D.drawLine(xInter, invRatio * yy + ratio * yEnd >> 10, xEnd, yEnd);
                }
            }
        }
    }

    /**
     * Fills a freshly built screen n with its dynamic content before display: the run summary with
     * score rows and the next action on 31, the score table on 12, achievement rows on 11, and row
     * adjustments on the other screens.
     */
    protected final void onScreenBuilt(MenuItem screen, int n) {
        focusAnim = 0;

        MenuItem list = screen.findChild(9);

        if (n == 31) {
            MenuItem table = list;

            MenuItem nextRow = screen.findChild(22);
            MenuItem nextLabel = nextRow.findChild(27);

            // A surviving campaign run chooses the continue action: 28 within the same world, 29
            // when the next level lies in another world.
            boolean alive = Game.lives > 0;
            if (alive && Game.gameMode == 0) {
                if (Game.worldOf(Game.currentLevel()) == Game.worldOf(Game.currentLevel() + 1)) {
                    nextLabel.setText(195);
                    nextRow.setAction(28);
                } else {
                    nextLabel.setText(196);
                    nextRow.setAction(29);
                }

                int lvlIdx = Game.currentLevel();

                // The bonus is the lives bonus, plus the previous level's best the first time this
                // screen is built after resetRun. Level 3 finished with 2 lives adds 2 * 4 * 5000
                // = 40000.
                Game.levelBonus = 0;

                if (GameHooks.bonusCarried == 0) {
                    GameHooks.bonusCarried = 1;
                    if (lvlIdx > 0) {
                        Game.levelBonus += Game.levelBest[lvlIdx - 1];
                    }
                }

                int lvl = Game.currentLevel();
                int dif = Game.lives;
                Game.levelBonus += bonusFor(lvl, dif);

                // Progress records only ever rise: a higher total becomes the level best, the next
                // level unlocks up to index 24, and more lives raise the stored stars; each change
                // marks the campaign dirty.
                if ((Game.totalScore += Game.levelBonus) > Game.levelBest[lvlIdx]) {
                    Game.levelBest[lvlIdx] = Game.totalScore;
                    Game.campaignDirty = true;
                }

                if (lvlIdx + 1 > Game.unlockedLevel && lvlIdx < 24) {
                    Game.unlockedLevel = (byte) (lvlIdx + 1);
                    Game.campaignDirty = true;
                }

                if (Game.lives > Game.levelStars[lvlIdx]) {
                    Game.levelStars[lvlIdx] = (byte) Game.lives;
                    Game.campaignDirty = true;
                }
            }

            // When the run ends (no lives, the last level, or the time trial), the rank is worked
            // out, then name entry (action 42) is offered if it placed and a restart (27) if not.
            // A time trial that ran out of lives never places.
            if (!alive || Game.currentLevel() == 24 || Game.gameMode == 4) {
                switch (Game.gameMode) {
                    case 1:
                        rankCategory = 1;
                        break;
                    case 2:
                        rankCategory = 2;
                        break;
                    case 3:
                        rankCategory = 3;
                        break;
                    case 4:
                        rankCategory = 4;
                        break;
                    case 5:
                        rankCategory = -1;
                        break;
                    default:
                        rankCategory = 0;
                        break;
                }

                // Mode 5 compares against its slot's record and reuses newRank to hold the slot
                // index.
                if (Game.gameMode == 5) {
                    final int slot = Game.logic.levelIndex;
                    if (Game.totalScore > slotBest[slot]) {
                        newRank = slot;
                        slotBest[slot] = Game.totalScore;
                    } else {
                        newRank = -1;
                    }
                } else if (Game.gameMode == 4) {
                    if (!alive) {
                        newRank = -1;
                    } else {
                        newRank = findRank(Game.playTime, rankCategory);
                    }
                } else {
                    newRank = findRank(Game.totalScore, rankCategory);
                }

                if (newRank == -1) {
                    nextLabel.setText(232);
                    nextRow.setAction(27);
                } else {
                    nextLabel.setText(231);
                    nextRow.setAction(42);
                }
            }

            table.setMargin(0, 5);

            if (Game.gameMode == 0) {
                if (Game.lives > 0) {
                    MenuItem icon = new MenuItem();
                    icon.inflateSingle(151, 49);
                    // The icon frame is 4 - lives, so 3 lives show frame 1.
                    icon.setImage(ResourceManager.packTableEntry(83, 4 - Game.lives));
                    icon.setMargin(0, 2);
                    table.addChild(icon);

                    Strings.setText(5, Integer.toString(Game.levelBonus));
                    addScoreRow(table, 190, 5);
                }

                Strings.setText(6, Integer.toString(Game.levelScore));
                addScoreRow(table, 191, 6);

                Strings.setText(7, Integer.toString(Game.totalScore));
                addScoreRow(table, 192, 7);
            } else {
                switch (Game.gameMode) {
                    case 1:
                    case 2:
                    case 3:
                        Strings.setText(6, Integer.toString(Game.levelScore));
                        addScoreRow(table, 191, 6);
                        break;

                    case 4:
                        Strings.setText(8, Strings.formatTime(Game.playTime));
                        addScoreRow(table, 193, 8);
                        break;

                    case 5: {
                        // Medal frames 0..3 show an icon; 4 or higher adds none.
                        int rank = GameLogic.medalFor(Game.logic.levelIndex, Game.totalScore);
                        if (rank < 4) {
                            MenuItem icon = new MenuItem();
                            icon.inflateSingle(151, 49);
                            icon.setImage(ResourceManager.packTableEntry(83, rank));
                            table.addChild(icon);
                        }

                        Strings.setText(6, Integer.toString(Game.totalScore));
                        addScoreRow(table, 191, 6);
                        break;
                    }

                    default:
                        break;
                }
            }

            centerSingle(nextRow, nextLabel);

            // Saves any progress changed above.
            saveDirty();
        } else if (n == 12) {
            MenuItem table = list;

            // Ten rows get rank, name and score; the rank column is as wide as the widest label,
            // rank 10, so the names line up.
            for (int i = 0; i < 10; ++i) {
                MenuItem row = new MenuItem();
                row.inflate(151, 152, 12);
                table.addChild(row);
            }

            for (int i = 0, s = table.getChildCount(); i < s; ++i) {
                MenuItem cell = table.getChild(i).findChild(32);
                cell.setText(rankTexts[i]);
                cell.setSize(Strings.textWidth(rankTexts[rankTexts.length - 1], 2), -1);

                cell = table.getChild(i).findChild(33);
                // Tables 170 and 139 give a text id per rank for the name and score cells;
                // category 4 shows times.
                int nameText = ResourceManager.getValue(170, i);
                Strings.setText(nameText, ": " + scoreNames[scoreCategory][i]);
                cell.setText(nameText);

                cell = table.getChild(i).findChild(35);
                int scoreText = ResourceManager.getValue(139, i);

                if (scoreCategory == 4) {
                    Strings.setText(scoreText, Strings.formatTime(scores[scoreCategory][i]));
                } else {
                    Strings.setText(scoreText, "" + scores[scoreCategory][i]);
                }

                cell.setText(scoreText);

                table.getChild(i).setSize(Game.screenWidth * 5 / 7, -1);
            }
        } else if (n == 19) {
            buildModeList(list);
        } else if (n == 32) {
            buildSurvivalStats(screen, list);
        } else if (n == 11) {
            buildAchievements(list);
        } else if (n == 13) {
            markDisabled(list);
        } else if (n == 25) {
            lockLevels(list, n, Game.worldOf(Game.unlockedLevel));
        } else if (n == 26) {
            buildLevelPage(list, 0, n);
        } else if (n == 27) {
            buildLevelPage(list, 1, n);
        } else if (n == 28) {
            buildLevelPage(list, 2, n);
        } else if (n == 29) {
            buildLevelPage(list, 3, n);
        } else if (n == 30) {
            buildLevelPage(list, 4, n);
        } else if (list != null) {
            if (n == 4) {
                highlightAchievements(list);
                // Average of level progress and achievement ratio, both out of 1024: 12 of 24
                // levels (512) and ratio 256 give 384, shown as 37%.
                completion = 1024 * Game.unlockedLevel / 24 + achievementRatio() >> 1;
                Strings.setParameter(14, Integer.toString(completion * 100 >> 10));
            }

            alignItems(list);
        }

        MenuItem pauseTitle;
        // The pause title is shown only on screens built while paused.
        if (state == 10 && (pauseTitle = screen.findChild(16)) != null) {
            pauseTitle.setVisible(true);
        }
    }

    /**
     * Only the first row labeled with text 365 gets font 4.
     */
    private static void highlightAchievements(final MenuItem list) {
        final int n = list.getChildCount();

        for (int m = 0; m < n; ++m) {
            MenuItem row = list.getChild(m);
            MenuItem label = row.findChild(27);

            if (label == null || label.getTextId() != 365) {
                continue;
            }

            label.setFont(4);
            return;
        }
    }

    /**
     * lastOpen is the unlocked level minus five per preceding world: world 1 with level 7 unlocked
     * leaves rows 0..2 open.
     */
    private void buildLevelPage(MenuItem list, int world, int screenId) {
        lockLevels(list, screenId, 5 - (5 * (world + 1) - Game.unlockedLevel));
    }

    /**
     * Rows after lastOpen are disabled and drawn with font 3 unless cheat 1 is on; the saved
     * selection goes to lastOpen.
     */
    private void lockLevels(final MenuItem list, int screenId, final int lastOpen) {
        for (int i = 0; i < list.getChildCount(); ++i) {
            final MenuItem row = list.getChild(i);

            if (i > lastOpen && !isCheatEnabled(1)) {
                row.setFocusable(false);
                row.setEnabled(false);

                MenuItem label = row.findChild(27);
                label.setFont(3);
            }
        }

        setSavedSelection(screenId, lastOpen);

        alignItems(list);
    }

    /**
     * Disabled rows get font 3 and an extra item from template 28 beside the label.
     */
    private void markDisabled(final MenuItem list) {
        for (int i = 0; i < list.getChildCount(); ++i) {
            final MenuItem row = list.getChild(i);
            if (!row.isEnabled()) {
                MenuItem panel = row.findChild(26);
                panel.setLayout(2);
                MenuItem item = panel.findChild(27);
                item.setFont(3);

                item = new MenuItem();
                item.inflateSingle(151, 28);
                panel.addChild(item);
            }
        }

        alignItems(list);
    }

    /**
     * View 0 lists every achievement in order; view 1 lists unlockedCount + 1 entries taken from
     * Game.unlockedAchievements. Locked entries show icon frame 4 and font 3.
     */
    private void buildAchievements(final MenuItem list) {
        int max = (Game.achievementView == 0) ? Game.achievementCount : (Game.unlockedCount + 1);

        for (int n = 0; n < max; n++) {
            int id = (Game.achievementView == 0) ? n : Game.unlockedAchievements[n];

            MenuItem row = new MenuItem();
            row.inflate(151, 152, 13);
            list.addChild(row);

            final boolean hasAch = Game.achievementUnlocked[id];
            int icon = ResourceManager.packTableEntry(83, hasAch ? Game.achievementIcon[id] : 4);

            row.findChild(40).setImage(icon);

            final MenuItem title = list.getChild(n).findChild(42);
            title.setFont(hasAch ? 2 : 3);

            title.setText(Game.achievementTitleString[id]);
            title.setSize((Game.screenWidth << 3) / 10, title.getBounds().getHeight());
        }

        saveDirty();
    }

    /**
     * Shows the slot's medal for its record, one row per medal frame 1..3 with a count from table
     * 271 columns 4, 3 and 2, and a line naming the record holder, or text 349 while the record is
     * 0.
     */
    private void buildSurvivalStats(final MenuItem screen, final MenuItem list) {
        int slot = Game.logic.levelIndex;
        int best = slotBest[slot];
        int rank = GameLogic.medalFor(slot, best);

        MenuItem item = new MenuItem();
        item.inflateSingle(151, 49);
        item.setImage(ResourceManager.packTableEntry(83, rank));
        list.addChild(item);

        for (int i = 0; i < 3; ++i) {
            item = new MenuItem();
            item.inflate(151, 152, 15);
            list.addChild(item);

            item.findChild(47).setImage(ResourceManager.packTableEntry(83, i + 1));

            final MenuItem statsText = item.findChild(48);

            int textId = 0;
            int count = 0;
            if (i == 0) {
                textId = 84;
                count = ResourceManager.getValueAt(271, slot, 4);
            } else if (i == 1) {
                textId = 85;
                count = ResourceManager.getValueAt(271, slot, 3);
            } else {
                textId = 86;
                count = ResourceManager.getValueAt(271, slot, 2);
            }
            Strings.setText(textId, Integer.toString(count));
            statsText.setText(textId);
        }

        item = new MenuItem();
        item.inflateSingle(151, 48);
        item.setMargin(Game.screenWidth / 15, 5);

        if (best > 0) {
            Strings.setParameters(87, new String[]{slotNames[slot], Integer.toString(best)});

            item.setText(87);
        } else {
            item.setText(349);
        }

        list.addChild(item);

        final MenuItem nextRow = screen.findChild(22);
        final MenuItem nextLabel = nextRow.findChild(27);
        centerSingle(nextRow, nextLabel);
    }

    /**
     * Adds to each of the five mode rows the medal earned by that mode's slot record.
     */
    private void buildModeList(MenuItem list) {
        for (int h = 0; h < 5; ++h) {
            final MenuItem panel = list.getChild(h).findChild(26);
            MenuItem medal = new MenuItem();
            medal.inflateSingle(151, 47);
            medal.setImage(ResourceManager.packTableEntry(83, GameLogic.medalFor(h, slotBest[h])));
            medal.setVAlign(6);
            medal.setHAlign(6);
            medal.setMargin(0, 0);
            panel.addChild(medal);

            panel.setLayout(2);
        }

        alignItems(list);
    }

    /**
     * Centers a single row: the indent puts the label's width plus four margins in the middle,
     * never below 0.
     */
    private void centerSingle(final MenuItem row, final MenuItem label) {
        final int textId = label.getTextId();

        int margin = label.getMarginX();
        final int width = Strings.textWidth(textId, 0) + (margin << 2);
        rowIndent = (Game.screenWidth - width - 1) / 2;

        if (rowIndent < 0) {
            rowIndent = 0;
        }

        layoutRow(row);
    }

    /**
     * Sets rowIndent so the widest label (text width plus three margins) is centered, leaving room
     * for the completion bar on menu 4 and never below 2, then lays out the rows with id 22.
     */
    private void alignItems(final MenuItem list) {
        int width = 0;
        final int n = list.getChildCount();

        for (int s = 0; s < n; ++s) {
            MenuItem label = list.getChild(s).findChild(27);
            int labelWidth = Strings.textWidth(label.getTextId(), 0) + label.getMarginX() * 3;

            if (labelWidth > width) {
                width = labelWidth;
            }
        }

        int extra = currentScreen == 4 ? 8 + Strings.textWidth(14, 1) : 0;

        rowIndent = (Game.screenWidth - width - 1 - extra) / 2;

        if (rowIndent < 2) {
            rowIndent = 2;
        }

        for (int i = 0; i < n; ++i) {
            MenuItem row = list.getChild(i);
            if (row.getId() != 22) {
                continue;
            }

            layoutRow(row);
        }
    }

    /**
     * Lives (diff) times level number times 5000: level 0 with 3 lives gives 15000.
     */
    private static int bonusFor(final int level, final int diff) {
        return diff * (level + 1) * 5000;
    }

    /**
     * Adds a label and value row to the summary table, 5/7 of the screen wide unless the label is
     * already wider.
     */
    private static void addScoreRow(final MenuItem list, final int labelText, final int valueText) {
        MenuItem row = new MenuItem();
        row.inflate(151, 152, 10);

        MenuItem label = row.findChild(11);
        MenuItem value = row.findChild(12);

        label.setText(labelText);
        value.setText(valueText);

        final int width = Game.screenWidth * 5 / 7;
        final int labelWidth = Strings.textWidth(labelText, 2);

        if (labelWidth < width) {
            row.setSize(width, -1);
        }

        list.addChild(row);
    }

    /**
     * A row is three cells: a left spacer rowIndent wide, the label panel, and a right spacer
     * taking the rest. Height is 5/4 of font 0's height, and the label's vertical margin centers
     * smaller fonts. A panel with a medal also reserves table 83's width. If the row would
     * overflow, the panel shrinks: width 240, indent 60 and panel 200 give rest -21, so the panel
     * becomes 179 and rest 0.
     */
    private static void layoutRow(final MenuItem row) {
        final MenuItem twoStatePanel = row.findChild(26);
        final MenuItem label = twoStatePanel.findChild(27);
        final MenuItem spacer = row.findChild(25);
        final MenuItem left = row.findChild(23);
        final MenuItem right = row.findChild(24);

        final int fontHeight = Strings.fontHeight(0) * 5 / 4;
        final int font = label.getFont();

        final int marginY = (fontHeight - Strings.fontHeight(label.getFont())) / 2 + 1;
        label.setMargin(label.getMarginX(), marginY);

        row.setSize(Game.screenWidth, fontHeight);

        spacer.setSize(1, fontHeight);

        int width = Strings.textWidth(label.getTextId(), font) + 2 * label.getMarginX();

        if (twoStatePanel.getChildCount() > 1) {
            width += ResourceManager.getTableWidth(83) + label.getMarginX();
        }

        int rest = Game.screenWidth - (rowIndent + width + 1);

        if (rest < 0) {
            width += rest;
            rest = 0;
        }

        twoStatePanel.setSize(width, fontHeight);

        left.setSize(rowIndent, fontHeight);

        right.setSize(rest, fontHeight);
    }

    /**
     * Restores the font and margin saved by selectItem and lays the row out again; rows with id 36
     * lose child 43 and show child 38 again.
     */
    public final void deselectItem(MenuItem item) {
        super.deselectItem(item);

        int id = item.getId();
        if (item.findChild(26) != null) {
            MenuItem label = item.findChild(27);
            label.setFont(savedFont);
            label.setMargin(savedPadding, label.getMarginY());

            layoutRow(item);
        }

        if (id == 36) {
            item.removeChild(item.findChild(43));

            item.findChild(38).setVisible(true);

            currentMenu.layout(layoutRect, this);
        }
    }

    /**
     * Ignores reselecting the focused item. Rows with a panel are emphasized with font 0 and a
     * doubled margin, the old values saved for deselectItem, and the focus animation restarts.
     */
    public final void selectItem(final MenuItem item) {
        if (item == focusedElement) {
            return;
        }

        super.selectItem(item);

        int id = item.getId();
        if (item.findChild(26) != null) {
            MenuItem label = item.findChild(27);

            savedFont = label.getFont();
            savedPadding = label.getMarginX();
            label.setFont(0);
            label.setMargin(savedPadding << 1, label.getMarginY());

            layoutRow(item);

            currentMenu.layout(layoutRect, this);
            focusTimer = 0;
            return;
        }

        // Achievement rows expand: a detail item replaces the heading, its text chosen by the
        // achievement's status, and the menu is laid out twice, since the wrapped text height is
        // known only after the first pass.
        if (id == 36) {
            MenuItem detail = new MenuItem();
            detail.inflate(151, 152, 14);

            detail.setLayout(0);

            final MenuItem indent = detail.findChild(44);
            final MenuItem text = detail.findChild(45);
            final MenuItem head = item.findChild(38);
            indent.setVAlign(4);
            indent.setSize(Strings.fontHeight(2) + 9, 0);
            indent.setAnchor(24);
            text.setVAlign(4);
            text.setAnchor(4);

            // In view 1 the row index maps to an achievement id through unlockedAchievements.
            int k = item.getIndex();

            if (Game.achievementView == 1) {
                k = Game.unlockedAchievements[k];
            }

            int txt;
            // Locked visible achievements show the description with progress such as 3 / 10;
            // hidden ones show only the description; unlocked ones their banner.
            if (!Game.achievementUnlocked[k]) {
                if (!Game.achievementHidden[k]) {
                    Strings.setText(progressTexts[k], Strings.getText(Game.achievementDescString[k]) + "\n" + Game.achievementProgress[k] + " / " + Game.achievementGoal[k]);
                    txt = progressTexts[k];
                } else {
                    txt = Game.achievementDescString[k];
                }
            } else {
                txt = Game.achievementBannerString[k];
            }

            text.setText(txt);
            text.setFont(1);

            int textWidth = Game.screenWidth * 78 / 100;
            text.setSize(textWidth, -1);

            item.addChild(detail);
            head.setVisible(false);

            currentMenu.layout(layoutRect, this);

            final int textHeight = text.getBounds().getHeight();
            // Text shorter than 2.5 lines of font 1 is padded to that height.
            final int minHeight = Strings.fontHeight(1) * 250 / 100;
            if (textHeight < minHeight) {
                text.setSize(textWidth, minHeight);
            }

            currentMenu.layout(layoutRect, this);
        }
    }

    protected final void drawItem(DrawTarget g2D, MenuItem item) {
    }

    /**
     * Codes -6 and -7 do not count as any key.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            Game.anyKeyPressed = true;
        }

        super.keyPressed(keyCode);
    }

    /**
     * Key code 27 sets the one-tick escape flag.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 27) {
            Game.escapeReleased = true;
        }

        super.keyReleased(keyCode);
    }

    /**
     * Draws name entry: a title box, the field of eight character cells with corner marks on the
     * next free cell, then the keypad grid with the selected key outlined.
     */
    private void drawNameEntry(DrawTarget g2D) {
        final MenuItem hiddenTitle = currentMenu.findChild(16);

        final int topGap = Game.screenHeight * 15 / 100;
        final int bottomGap = Game.screenHeight / 7;
        final int top = hiddenTitle.getBounds().bottom + topGap;
        final int endy = Game.screenHeight - bottomGap;

        drawPanel(g2D, top, endy);

        final int titleWidth = Strings.textWidth(nameTitle, 2);
        // The title box sits just above the panel, starts left of the screen by its own height,
        // and reaches 10% past the title width plus that height.
        final int boxTop = top - (Strings.fontHeight(2) << 1) - 4;
        final int boxBottom = top - 4 - 1;

        final int boxHeight = boxBottom - boxTop;
        final int boxLeft = -boxHeight;
        final int lineSpace = boxHeight / 4;
        final int boxRight = titleWidth * 110 / 100 + boxHeight;
        final int textX = boxRight - boxLeft;

        drawBox(g2D, boxLeft, boxTop, boxRight, boxBottom, 0, lineSpace, 2, false);
        g2D.setFont(2);
        g2D.drawText(nameTitle, textX - boxHeight >> 1, boxTop + (boxHeight >> 1), 3);

        fieldLeft = (Game.screenWidth - fieldWidth) / 2;
        fieldTop = top + (endy - top - keypadHeight - fieldHeight >> 1);
        fieldRight = fieldLeft + fieldWidth;
        fieldBottom = fieldTop + fieldHeight;

        final int stepX = cellWidth;
        final int stepY = cellHeight;

        // The eight cells are centered inside the field, which is half a cell wider.
        int x = (stepX >> 1) + fieldLeft + (fieldWidth - (stepX << 3)) / 2;
        int y = fieldTop + fieldHeight / 2;

        final int cornerSize = fieldHeight / 8;
        final int bevel = fieldHeight / 5;

        drawBox(g2D, fieldLeft, fieldTop, fieldRight, fieldBottom, bevel, cornerSize, 2, false);

        int i = 0;

        for (int k = 0; k < 8; ++k) {
            g2D.setFont(2);

            // Entered characters show up to the cursor; the remaining cells show the placeholder.
            if (i <= nameCursor[nameSlot] && names[nameSlot][i] != '\0') {
                g2D.drawChar(names[nameSlot][i], x, y, 3);
            } else {
                g2D.drawText(placeholderText, x, y, 3);
            }

            // Corners mark the cell after the cursor; a full name (cursor 7) shows none.
            if (k == nameCursor[nameSlot] + 1) {
                final int color = pulseColor(-1436129537, pulsePhase, 300);

                int cursorX = x - (stepX >> 1);
                int cursorY = y - (stepY >> 1);
                drawCorners(g2D, cursorX, cursorY, cursorX + stepX - 1, cursorY + stepY - 1, cornerSize, color);
            }

            x += stepX;
            ++i;
        }

        if (keypadLayout == -1) {
            return;
        }

        keypadLeft = (Game.screenWidth - keypadWidth) / 2;
        keypadTop = Game.screenHeight * 44 / 100;
        keypadRight = keypadLeft + keypadWidth;
        keypadBottom = keypadTop + keypadHeight;

        // Keys are centered in the keypad box, whose top is fixed at 44% of the screen height.
        x = keypadLeft + (keypadWidth - stepX * KEYPAD_COLUMNS[keypadLayout]) / 2;
        y = keypadTop + (keypadHeight - stepY * KEYPAD_ROWS[keypadLayout]) / 2;

        drawBox(g2D, keypadLeft, keypadTop, keypadRight, keypadBottom, bevel, cornerSize, 2, false);

        i = 0;

        for (int row = 0; row < KEYPAD_ROWS[keypadLayout]; ++row) {
            for (int col = 0; col < KEYPAD_COLUMNS[keypadLayout]; ++col) {
                int posX = x + col * stepX;
                int posY = y + row * stepY;

                int xe = posX + stepX;
                int ye = posY + stepY;

                int corner = fieldHeight / 8;
                boolean boxSelected = true;

                if (row == keyRow && col == keyColumn) {
                    g2D.setColor(pulseColor(-5592406, pulsePhase, 300));
                    g2D.drawRect(posX + 2, posY + 2, stepX - 4, stepY - 4);
                    boxSelected = false;
                }

                if (boxSelected) {
                    drawCorners(g2D, posX + 2, posY + 2, xe - 2, ye - 2, corner, pulseColor(-11767894, pulsePhase, 200));
                }

                int letterX = posX + (stepX >> 1);
                int letterY = posY + (stepY >> 1);

                // The character index wraps to 0 when the grid has more cells than keypadChars.
                if (keypadChars[i] != '*') {
                    g2D.drawChar(keypadChars[i], letterX + 1, letterY, 3);
                }
                ++i;
                if (i >= keypadChars.length) {
                    i = 0;
                }
            }
        }
    }

    /**
     * Draws only the four corners of a rectangle, each as two strokes of length d.
     */
    private static void drawCorners(final DrawTarget g2D, final int minX, final int minY, final int maxX, final int maxY, final int d, final int color) {
        g2D.setColor(color);

        g2D.drawLine(minX, minY, minX + d, minY);
        g2D.drawLine(minX, minY, minX, minY + d);

        g2D.drawLine(maxX, minY, maxX - d, minY);
        g2D.drawLine(maxX, minY, maxX, minY + d);

        g2D.drawLine(minX, maxY, minX + d, maxY);
        g2D.drawLine(minX, maxY, minX, maxY - d);

        g2D.drawLine(maxX, maxY, maxX - d, maxY);
        g2D.drawLine(maxX, maxY, maxX, maxY - d);
    }

    /**
     * Sets up name entry for nameMode and the game state: title texts, which name slot is edited,
     * the keypad cursor, cell and panel sizes from font 2, and the keypad characters.
     */
    private void initNameEntry() {
        int categoryText = -1;
        switch (nameMode) {
            case 0:
            case 2:
                categoryText = 205;
                nameTitle = 234;
                break;

            case 1:
                categoryText = 210;
                nameTitle = 354;
                break;

            default:
                break;
        }
        Strings.aliasText(88, categoryText);

        // Mode 2 with all three lives edits slot 1, the seed name; every other case edits slot 0.
        if (Game.gameMode == 2 && Game.lives == 3) {
            nameSlot = 1;
        } else {
            nameSlot = 0;
        }

        keyColumn = 0;
        keyRow = 0;

        // A cell is one '_' wide and one font high, each plus 80% of the font height; the field
        // holds 8.5 cells and is two cells high.
        final int pad = 80 * Strings.fontHeight(2) / 100;
        cellPadX = pad;
        cellPadY = pad;

        charWidth = Strings.textWidth(placeholderText = Strings.addText("_"), 2);
        charHeight = Strings.fontHeight(2);

        cellWidth = charWidth + cellPadX;
        cellHeight = charHeight + cellPadY;

        fieldWidth = (cellWidth << 3) + (cellWidth >> 1);
        fieldHeight = cellHeight + cellHeight;

        keypadLayout = 1;

        if (keypadLayout == -1) {
            return;
        }

        // The character count is table 121's height; in language 6 the characters come from table
        // 55.
        final int count = ResourceManager.getHeight(121);
        keypadChars = new char[count];

        for (int r = 0; r < count; ++r) {
            int id = (language == 6) ? 55 : 121;
            keypadChars[r] = (char) ResourceManager.getValue(id, r);
        }

        // The keypad box is one cell wider than its columns.
        keypadWidth = cellWidth * KEYPAD_COLUMNS[keypadLayout] + cellWidth;
        keypadHeight = cellHeight * KEYPAD_ROWS[keypadLayout];
    }

    /**
     * Serializes slot 0's name, its cursor, all 50 score entries and the five slot records into
     * record store 1. loadHighscores reads the same layout in the same order, so both must change
     * together.
     */
    private void saveHighscores() {
        Log.info("saveHighscores");

        final ByteArrayOutputStream target = new ByteArrayOutputStream(8);

        final DataOutputStream stream = new DataOutputStream(target);

        try {
            // name
            for (int i = 0; i < 8; i++) {
                // writeByte keeps only the low 8 bits of each char.
                stream.writeByte(names[0][i]);
            }

            // cursor position
            stream.writeShort(nameCursor[0]);

            // Rank-major order: rank 0 of categories 0..4, then rank 1, and so on; each entry is a
            // length byte, two bytes per char from writeChars, and an int score.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    stream.writeByte(scoreNames[j][i].length());
                    stream.writeChars(scoreNames[j][i]);
                    stream.writeInt(scores[j][i]);
                }
            }

            // Then the five mode 5 slot records in the same entry format.
            for (int i = 0; i < 5; i++) {
                stream.writeByte(slotNames[i].length());
                stream.writeChars(slotNames[i]);
                stream.writeInt(slotBest[i]);
            }
        } catch (Exception e) {
            // A write error is logged, and whatever was written is still stored below.
            Log.exception(e);
        } finally {
            ResourceManager.closeQuietly(stream);
        }

        saveBytes(1, target.toByteArray());
    }

    /**
     * Allocates the score tables and fills them from record store 1, mirroring saveHighscores;
     * without a store, defaults are loaded.
     */
    private void loadHighscores() {
        Log.info("loadHighscores");

        scores = new int[5][10];
        scoreNames = new String[5][10];
        slotBest = new int[5];
        slotNames = new String[5];

        DataInputStream stream = ResourceManager.openRmsStream(1);

        if (stream != null) {
            try {
                // name
                for (int i = 0; i < 8; i++) {
                    names[0][i] = (char) stream.readByte();
                }

                // cursor position
                nameCursor[0] = stream.readShort();

                // Slot 1's default seed name is reset on every load; only slot 0 is saved.
                initDefaultName();

                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 5; j++) {
                        int nameLen = stream.readByte();
                        StringBuffer s = new StringBuffer(8);
                        for (int k = 0; k < nameLen; k++) {
                            s.append(stream.readChar());
                        }
                        scoreNames[j][i] = s.toString();
                        scores[j][i] = stream.readInt();
                    }
                }

                for (int i = 0; i < 5; i++) {
                    int nameLen = stream.readByte();
                    StringBuffer s = new StringBuffer(8);
                    for (int k = 0; k < nameLen; k++) {
                        s.append(stream.readChar());
                    }
                    slotNames[i] = s.toString();

                    slotBest[i] = stream.readInt();
                }
            } catch (Exception e) {
                // A read error is logged; entries not yet read keep the values of the freshly
                // allocated arrays.
                Log.exception(e);
            } finally {
                ResourceManager.closeQuietly(stream);
            }
        } else {
            nameCursor[0] = -1;
            initDefaultName();
            resetHighscores();
        }
        Log.info("loadHighscores DONE");
    }

    /**
     * Does nothing before the splash finishes; afterwards resets achievements and reads progress
     * and unlocked flags, then 3 by 5 medal flags, from record store 3.
     */
    private void loadAchievements() {
        if (!splashDone) {
            return;
        }

        Log.info("loadAchievements");
        initAchievements();

        DataInputStream stream = ResourceManager.openRmsStream(3);

        if (stream != null) {
            try {
                for (int i = 0; i < Game.achievementCount; i++) {
                    Game.achievementProgress[i] = stream.readInt();
                    Game.achievementUnlocked[i] = stream.readBoolean();
                }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        Game.medalLevels[i][j] = stream.readBoolean();
                    }
                }
            } catch (Exception e) {
                Log.exception(e);
            } finally {
                ResourceManager.closeQuietly(stream);
            }
        }

        Log.info("loadAchievements DONE");
    }

    /**
     * Writes the layout loadAchievements reads and clears Game.achievementsChanged.
     */
    private void saveAchievements() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(Game.achievementCount * (4/*int*/ + 1/*boolean*/));
        final DataOutputStream output = new DataOutputStream(stream);
        try {
            for (int i = 0; i < Game.achievementCount; i++) {
                output.writeInt(Game.achievementProgress[i]);
                output.writeBoolean(Game.achievementUnlocked[i]);
            }

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeBoolean(Game.medalLevels[i][j]);
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            ResourceManager.closeQuietly(output);
        }

        saveBytes(3, stream.toByteArray());
        Game.achievementsChanged = false;
    }

    /**
     * Store 2 layout: for each of 25 levels an int best score and a byte of stars, then lastLevel
     * and unlockedLevel as bytes.
     */
    private void saveCampaign() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(101);
        final DataOutputStream output = new DataOutputStream(stream);

        try {
            for (int i = 0; i < 25; i++) {
                output.writeInt(Game.levelBest[i]);
                output.writeByte(Game.levelStars[i]);
            }

            output.writeByte(Game.lastLevel);
            output.writeByte(Game.unlockedLevel);
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            ResourceManager.closeQuietly(output);
        }

        saveBytes(2, stream.toByteArray());
        Game.campaignDirty = false;
    }

    /**
     * Fresh arrays are allocated before reading, so resetCampaign always has arrays to clear.
     */
    private void loadCampaign() {
        Log.info("loadCampaign");
        DataInputStream stream = ResourceManager.openRmsStream(2);

        Game.levelBest = new int[25];
        Game.levelStars = new byte[25];

        if (stream != null) {
            try {
                for (int i = 0; i < 25; i++) {
                    Game.levelBest[i] = stream.readInt();
                    Game.levelStars[i] = stream.readByte();
                }

                Game.lastLevel = stream.readByte();

                Game.unlockedLevel = stream.readByte();
            } catch (Exception e) {
                Log.exception(e);
            } finally {
                ResourceManager.closeQuietly(stream);
            }
        } else {
            resetCampaign();
        }

        Game.campaignDirty = false;
        Log.info("loadCampaign DONE");
    }

    /**
     * Unlocked share out of 1024: 5 of 20 gives 256.
     */
    private static int achievementRatio() {
        int count = 0;
        for (int i = 0; i < Game.achievementUnlocked.length; ++i) {
            if (Game.achievementUnlocked[i]) {
                ++count;
            }
        }
        count = (count << 10) / Game.achievementUnlocked.length;
        return count;
    }

    private static void resetCampaign() {
        for (int i = 0; i < 25; i++) {
            Game.levelBest[i] = 0;
            Game.levelStars[i] = 0;
        }

        Game.lastLevel = 0;

        Game.unlockedLevel = 0;
    }

    /**
     * Copies text 361 into name slot 1 and sets its cursor to the last copied character.
     */
    private static void initDefaultName() {
        final char[] chars = Strings.getText(361).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            names[1][i] = chars[i];
        }
        nameCursor[1] = Strings.getText(361).length() - 1;
    }

    /**
     * Defaults: categories 0..3 from table 133, category 4 from table 145, every name text 363;
     * the slot 0 name from text 362, cut to 8 characters, and empty slot records.
     */
    private static void resetHighscores() {
        for (int n = 0; n < 10; ++n) {
            for (int i = 0; i < 5; ++i) {
                scores[i][n] = ResourceManager.getValue(133, n);
                scoreNames[i][n] = Strings.getText(363);
            }

            scores[4][n] = ResourceManager.getValue(145, n);
            scoreNames[4][n] = Strings.getText(363);
        }

        String str = Strings.getText(362);
        for (int i = 0; i < Math.min(8, str.length()); ++i) {
            names[0][i] = str.charAt(i);
        }

        nameCursor[0] = str.length() - 1;

        for (int j = 0; j < 5; ++j) {
            slotBest[j] = 0;
            slotNames[j] = Strings.getText(363);
        }
    }

    /**
     * Scans from rank 9 upward and returns the first rank whose entry the score beats without
     * beating the one above; -1 if it beats none. A tie goes below the existing entry. With scores
     * 900, 800, 700 and score 850, rank 1 is returned. Category 4 ranks lower times higher;
     * categories outside 0..4 never place.
     */
    private int findRank(final int score, final int cat) {
        int order = -1;

        switch (cat) {
            case 0:
            case 1:
            case 2:
            case 3:
                order = 0;
                break;

            case 4:
                order = 1;
                break;

            default:
                break;
        }

        for (int k = 9; k >= 0; k--) {
            boolean good = false;

            if (isBetter(score, scores[cat][k], order)) {
                if (k > 0) {
                    if (!isBetter(score, scores[cat][k - 1], order)) {
                        good = true;
                    }
                } else if (k == 0) {
                    good = true;
                }

                if (good) {
                    return k;
                }
            }
        }

        return -1;
    }

    private static boolean isBetter(final int a, final int b, final int order) {
        if (order == 0 && a > b) {
            return true;
        } else if (order == 1 && a < b) {
            return true;
        }

        return false;
    }

    /**
     * Builds the name from characters 0..cursor, so cursor -1 yields an empty string.
     */
    private static String getName(int slot) {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i <= nameCursor[slot]; ++i) {
            sb.append(String.valueOf(names[slot][i]));
        }
        return sb.toString();
    }

    /**
     * Rewraps the press-key text 96 to the current width.
     */
    public final void refresh() {
        super.refresh();
        Game.pressKeyLines = Strings.wrapText(96, 1, Game.screenWidth);
    }

    /**
     * Publishes the MIDlet-Version property as parameter 0 and loads achievements before the base
     * start.
     */
    protected final void onStart() {
        Strings.setParameter(0, midlet.getAppProperty("MIDlet-Version"));

        loadAchievements();
        super.onStart();
    }
}
