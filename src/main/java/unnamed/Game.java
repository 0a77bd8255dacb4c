/*
 * Simulates and draws one level of a shooter on a fixed play field. Each call of updateGame
 * advances game time by 60 milliseconds and moves the player, weapons, shots, blasts and enemies,
 * then steps the banner and the level state; paintGame draws the same state. All state sits in
 * static fields and in groups of parallel PointLists that are appended to and removed from
 * together, index for index. Positions use world units, with 0 at the field centre and ±10000 at
 * its edges, and toScreenX and toScreenY turn them into pixels. initGame and initAchievements
 * allocate the lists and tables before play, and loadLevel and resetLevel prepare each level.
 * spawnWave feeds enemies through buildPath, createPath and spawnGroup, and hitAt and hitRect
 * route kills into killEnemy, the score and the achievements.
 */
package unnamed;

public abstract class Game extends GameScreen
{
  protected static boolean gameInitialized = false;
  /**
   * Wrapped-line table for the prompt drawn under the stars after game over (playState 5), passed
   * to drawLines as it is.
   */
  protected static short[] pressKeyLines;
  /**
   * Pixel height of the play field, a whole number of 26 grid rows set in initGame; the world span
   * of 20000 maps onto it.
   */
  protected static int mapHeight;
  /**
   * Pixel width of the play field, 26 times gridCellWidth; toScreenX scales world x by mapWidth /
   * 20000.
   */
  protected static int mapWidth;
  /**
   * Pixel centre of the play field, where world (0, 0) lands.
   */
  private static int viewCenterX;
  private static int viewCenterY;
  /**
   * Set by initGame when the aspect clamp leaves the field under 900/1024 (about 88 percent) of
   * the free space in either direction; paintHud then draws corner brackets.
   */
  private static boolean compactLayout;
  /**
   * Size of one of the 26 equal cells the scaled view is cut into, so the field width and height
   * divide evenly.
   */
  private static int gridCellWidth;
  private static int gridCellHeight;
  /**
   * Virtual stick in steps from -13 to 13; the player's world position is dir × 10000 / 13, so 13
   * reaches the field edge.
   */
  private static int dirY;
  private static int dirX;
  /**
   * Stick values saved on the last tick that moved, used to derive dirDeltaX.
   */
  private static int dirPrevX;
  private static int dirPrevY;
  /**
   * dirPrevX minus dirX on a tick that moved, otherwise 0: -1 after one step right, +1 after one
   * step left.
   */
  protected static int dirDeltaX;
  /**
   * Player position in world units; collisions, the death bomb, shots and the shield all start
   * from it.
   */
  static Point playerScreenPos;
  /**
   * 2100 by 2100 world box around the player, rebuilt each tick in updateMovement and tested
   * against enemies, stage hazards and pickups.
   */
  private static Rect playerArea;
  /**
   * Pixel position where the player sprite is drawn; updateMovement keeps it in step with
   * playerScreenPos, and it is animated on its own while entering or leaving.
   */
  static Point playerScreenPosAlt;
  /**
   * Frame of the shield-holder sprite: 0 idle, 1 up, 2 right, 3 down, 4 left, following the last
   * key that moved the stick.
   */
  private static int playerAnimFrame;
  /**
   * Last direction key handled: 0 up, 1 right, 2 down, 3 left; the shield is launched toward
   * (facing + 2) % 4.
   */
  private static int facing;
  /**
   * Player life cycle set through setPlayState: 0 hidden, 1 sprite rising from below, 2 respawn
   * grace, 3 vulnerable play, 4 dying with a bomb, 5 game over, 6 leaving the level.
   */
  static int playState;
  /**
   * Ticks spent in the current play state; setPlayState(2) and setPlayState(4) reset it.
   */
  private static int stateTimer;
  /**
   * World radius of the death bomb, 500 per tick of stateTimer.
   */
  private static int bombRadius;
  /**
   * Spare lives: setPlayState(4) takes one, and a death that leaves 0 ends in game over after the
   * bomb.
   */
  static int lives;
  protected static HsvColor hsv;
  public static SplinePath pathFinder;
  protected static int musicId;
  protected static boolean musicStopped;
  protected static boolean anyKeyPressed;
  protected static boolean escapeReleased;
  /**
   * Scratch output of buildPath: x, y and tick triples for up to 500 control points, reused for
   * every path a spawnWave row builds.
   */
  private static int[] pathPointsBuf;
  /**
   * Live enemies as Steering objects; index order matters, because follow-the-leader steering and
   * head kills scan by index.
   */
  static PointList enemies;
  /**
   * Per enemy type from table 120: [0] and [1] the two blink sprites, [2] the sprite drawn under a
   * head marker, [3] the score, [4] the row index used by kill achievements.
   */
  private static int[][] enemyTypes;
  /**
   * Shot hit boxes in world units; shotVelocities, shotSprites and shotTimes share its indices and
   * are changed only together, through fireShot and removeShot.
   */
  private static PointList shotRects;
  private static PointList shotVelocities;
  private static PointList shotSprites;
  /**
   * gameTime at which each shot was fired, used for the grow-in scale in hitRect and the quick-hit
   * bonus in boostFire.
   */
  private static PointList shotTimes;
  private static int level;
  /**
   * Resource id of the level's wave table, read from table 269 in loadLevel; each row is one wave.
   */
  private static int waveTable;
  private static int introString;
  /**
   * A nonzero value makes the level end with a boss stage (gameState 4, then 5) instead of
   * finishing straight away.
   */
  private static int bossType;
  private static int bossParam;
  protected static int skyLayers;
  /**
   * Colour from table 269 that tints score multipliers and, darkened, the banner.
   */
  protected static int levelColor;
  /**
   * Next wave row to spawn; waveCount is the row count of the wave table.
   */
  private static int waveIndex;
  private static int waveCount;
  /**
   * Milliseconds since the last wave spawned, compared against the wait codes in isWaitDone.
   */
  static int waveTimer;
  /**
   * Milliseconds of level time, 60 per tick; stateEndTime, shot ages, trap timers and popup expiry
   * are all compared against it.
   */
  static int gameTime;
  /**
   * Milliseconds played while the player is controllable (playState 2 or 3); shown in mode 4 and
   * checked for the survival achievements.
   */
  static int playTime;
  /**
   * String ids that getSectionString picks from by a level's position within its section, so a
   * section spans at most five levels.
   */
  protected static final short[] sectionStrings = {9, 10, 11, 12, 13};
  /**
   * gameTime at which the current gameState's timed step ends or began, set by setGameState.
   */
  private static int stateEndTime;
  /**
   * Level flow: 0 intro text, 1 short lead-in, 2 campaign waves, 3 mode-driven spawning, 4 boss
   * warning, 5 boss, 6 level end, 7 closing text.
   */
  static int gameState;
  /**
   * Blink clock for the game-over prompt, in milliseconds; it starts at -1000, so the first toggle
   * comes late.
   */
  private static int blinkTimer;
  private static boolean blinkOn;
  private static int starsStartFrame;
  /**
   * Enemies removed this level; a death with at most one removal progresses achievement 34.
   */
  private static int killCount;
  /**
   * 5000-square trap boxes left by weapon mode 2; deathWaveTimes holds each trap's detonation time
   * at the same index.
   */
  private static PointList deathWaveRects;
  private static PointList deathWaveTimes;
  private static int deathWaveDistance;
  /**
   * Spot of the last trap drop, so standing still drops no second trap; set to (-20000, -20000)
   * when the mode is selected.
   */
  private static Point lastDeathWavePos;
  /**
   * Falling weapon pickups; pickupSprites and pickupFlags share indices and are removed together
   * in removePickup.
   */
  private static PointList pickupRects;
  private static PointList pickupSprites;
  private static PointList pickupFlags;
  /**
   * Pickups collected this level, also the multiplier of each pickup's 2500-point popup.
   */
  private static int pickupCount;
  /**
   * Pickups dropped this level; achievement 29 needs every one of them collected.
   */
  private static int pickupsSpawned;
  protected static Stage stage;
  protected static GameLogic logic;
  /**
   * Growing blast circles in world units; blastMaxRadius, blastRadius and blastHits share indices.
   */
  private static PointList blastCenters;
  private static PointList blastMaxRadius;
  private static PointList blastRadius;
  /**
   * Enemies each blast has caught, which decides the combo popup when the blast ends.
   */
  private static PointList blastHits;
  /**
   * Explosion centres in pixels with 10 fractional bits (×1024); explosionDirA and explosionDirB
   * give the drift of the two outer layers, and explosionAge gives the frame.
   */
  private static PointList explosionCenters;
  private static PointList explosionDirA;
  private static PointList explosionDirB;
  /**
   * Sparks thrown when an explosion reaches age 4, also in pixels ×1024; their direction is scaled
   * by age when drawn.
   */
  private static PointList sparkPositions;
  private static PointList sparkDirs;
  private static PointList explosionAge;
  private static PointList sparkAge;
  /**
   * Spark speed and the two explosion layer speeds, derived in initGame from the widths of sprites
   * 18, 17 and 16.
   */
  private static int sparkSpeed;
  private static int explosionSpeedA;
  private static int explosionSpeedB;
  /**
   * Small hit puffs in plain pixels, aged 0 to 3 and drawn with frame = age.
   */
  private static PointList puffPositions;
  private static PointList puffAge;
  /**
   * -1 when no bomb is going off, otherwise an animation step from 0 to 9, advanced by advanceBomb
   * and drawn by paintBomb.
   */
  private static int bombStage;
  private static Point bombScreenPos;
  /**
   * Score popups in five parallel lists: digits packed by packDigits, pixel positions, and expiry
   * gameTime.
   */
  private static PointList scoreValues;
  private static PointList scoreMultipliers;
  private static PointList scoreExpiry;
  private static PointList scoreX;
  private static PointList scoreY;
  /**
   * Scratch characters for a popup; seven slots fit a seven-digit value, or 'X' plus six
   * multiplier digits.
   */
  private static char[] digitChars = new char[7];
  protected static byte gameMode;
  protected static int levelScore;
  protected static int totalScore;
  protected static int levelBonus;
  /**
   * Score last split into scoreDigits; resetLevel sets it to 1 so the next paint redoes the split
   * unless the score is exactly 1.
   */
  private static int shownScore;
  /**
   * Eight HUD digit frames, least significant first; frame 10 is the separator in mode 4.
   */
  private static int[] scoreDigits;

  /**
   * Up to 20 path slots, each a run of interleaved x,y world points, one point per tick of enemy
   * motion, filled by pathFinder.
   */
  private static int[][] pathPoints = new int[20][1000];
  /**
   * Last valid point index of each path slot.
   */
  private static int[] pathLengths = new int[20];
  /**
   * 0 when no trail is drawn, otherwise the head point of the fading trail, advanced by 3 in
   * paintGame.
   */
  private static int[] pathTrailProgress = new int[20];
  /**
   * What follows the last point: -2 means the path left the field and enemies fly off, -1 means
   * enemies chase the player, and 0 or more is the point index to loop back to.
   */
  private static int[] pathLoopIndex = new int[20];
  /**
   * Rebuilt every tick: index of the last active enemy seen on each path, so the next one on that
   * path can follow it.
   */
  private static int[] pathLastEnemy = new int[20];
  /**
   * Live enemies per path; 0 marks the slot free for findFreePath.
   */
  private static int[] pathEnemyCount = new int[20];
  /**
   * gameTime of the last kill on each path, or -1 when there has been none, for the one-second
   * streak window.
   */
  private static int[] pathLastKillTime = new int[20];
  /**
   * Kills in a row on each path; it multiplies the bonus popup when the path is emptied.
   */
  private static int[] pathKillStreak = new int[20];
  /**
   * 40 trail shades built by initTrailColors.
   */
  private static int[] trailColors;
  /**
   * Weight from 0 to 1024 that pulls the main fire interval toward one eighth of fireInterval;
   * quick hits raise it and each volley lowers it by 512.
   */
  private static int fireBoost;
  /**
   * The same weight for the shield's fire.
   */
  private static int shieldFireBoost;
  /**
   * Milliseconds between main shots, from table 241 via loadShotType.
   */
  private static int fireInterval;
  /**
   * Shot box centred on (0, 0); each fired shot copies and moves it.
   */
  private static Rect shotShape;
  private static Point shotVelocity;
  private static int shotSprite;
  /**
   * Milliseconds gathered toward the next shot; setWeaponMode starts it at fireInterval, so the
   * next tick fires.
   */
  private static int fireTimer;
  private static int shieldFireInterval;
  private static Rect shieldShotShape;
  private static Point shieldShotVelocity;
  private static int shieldShotSprite;
  /**
   * 0 barrier, 1 bursts, 2 traps, 3 three-way shot, 4 two-way shot with the shield out, 5 none.
   */
  private static int weaponMode;
  /**
   * Barrier height in world units, 0 to 20000.
   */
  private static int barrierHeight;
  /**
   * Height the barrier regrows from; hits cut it down.
   */
  private static int barrierTarget;
  private static Rect barrierRect;
  /**
   * Position within a five-tick burst of weapon mode 1.
   */
  private static int repelStep;
  /**
   * Shield position in world units.
   */
  private static Point shieldPos;
  /**
   * Frame and shot row of the shield: (facing + 2) % 4 at launch, mapped to rows 2 to 5 of table
   * 241.
   */
  private static int shieldDirection;
  private static int shieldFireTimer;
  /**
   * 0 held by the player, 1 out and firing, 2 flying back.
   */
  private static int shieldState;
  /**
   * Three in-between points drawn behind the returning shield.
   */
  private static Point[] shieldTrail;
  protected static int screenWidth;
  protected static int screenHeight;
  /**
   * longSide is the base radius of the bomb flashes in paintBomb.
   */
  protected static int longSide;
  protected static int shortSide;
  static int centerX;
  static int centerY;
  /**
   * Screen edges in world units; shots that stop overlapping this box are removed.
   */
  private static Rect screenBounds = new Rect();
  /**
   * screenBounds grown by 3000 on every side; enemies flying off are dropped once outside it, and
   * misses outside killBounds still leave a puff inside it.
   */
  private static Rect outerBounds = new Rect();
  /**
   * Hits on points outside this box count as misses.
   */
  private static Rect killBounds;

  // Sliding banner shown at the top of the screen
  private static int bannerState;
  /**
   * Ticks since the banner started; each phase ends when this reaches its mark.
   */
  private static int bannerTimer;
  /**
   * Phase marks: slide-in ends at 12, text at 12 + length, hold 25 later, slide-out 12 after that.
   */
  private static int bannerSlideInEnd;
  private static int bannerTextEnd;
  private static int bannerHoldEnd;
  private static int bannerEnd;
  /**
   * Pixel values in ×1024 fixed point; bannerX moves by bannerXStep and bannerWidth by
   * bannerWidthStep on each sliding tick.
   */
  private static int bannerStartX;
  private static int bannerStartY;
  private static int bannerX;
  private static int bannerY;
  private static int bannerStartWidth;
  private static int bannerWidth;
  private static int bannerWidthStep;
  private static int bannerXStep;
  /**
   * Characters shown so far, growing by one per tick in phase 1 up to bannerLength.
   */
  private static int bannerChars;
  private static int bannerLength;
  /**
   * Per-tick fade of each colour channel, in ×1024 fixed point.
   */
  private static int bannerRedStep;
  private static int bannerGreenStep;
  private static int bannerBlueStep;
  private static int bannerRed;
  private static int bannerGreen;
  private static int bannerBlue;
  /**
   * String id of the banner now showing.
   */
  private static int bannerString;

  // Achievements
  protected static int achievementView;
  /**
   * Index of the last entry in unlockedAchievements this level, or -1 when none; the level end
   * picks its follow-up action from it.
   */
  protected static int unlockedCount;
  /**
   * Achievement ids unlocked since resetLevel, in order.
   */
  protected static int[] unlockedAchievements;
  /**
   * 0 means progress counts up to the goal; any other value counts down to it.
   */
  private static int[] achievementDirection;
  private static int[] achievementStep;
  private static int[] achievementStart;
  /**
   * Per-achievement number from table 239: seconds survived for 17 to 22, and the number shown in
   * the text when positive.
   */
  private static int[] achievementThreshold;
  /**
   * Level an achievement is tied to, or -1; it also selects the section name in the text.
   */
  private static int[] achievementLevel;
  protected static int[] achievementBannerString;
  protected static int[] achievementDescString;
  protected static int[] achievementGoal;
  protected static int[] achievementIcon;
  protected static int[] achievementTitleString;
  /**
   * Whether unlocking shows a banner.
   */
  private static boolean[] achievementShowsBanner;
  protected static boolean[] achievementHidden;
  protected static int[] achievementProgress;
  protected static boolean[] achievementUnlocked;
  protected static int achievementCount;
  /**
   * Set on any progress step, even one that unlocks nothing.
   */
  protected static boolean achievementsChanged;
  /**
   * Medal flags [row][stage] for mode 5: three rows by five stages.
   */
  protected static boolean[][] medalLevels;
  /**
   * Five-slot banner queue shown from slot 0: -2 empty, -1 a custom banner, otherwise an
   * achievement id; the other three arrays hold the matching data.
   */
  private static int[] bannerQueue;
  private static int[] bannerQueueString;
  private static int[] bannerQueueImage;
  private static int[] bannerQueueFrame;
  /**
   * Enemies killed by the current death bomb, reset on respawn.
   */
  private static int bombKills;
  private static boolean shieldUsed;
  private static int shieldUses;
  /**
   * Wrapped text: [0] the line count, then a start and length pair per line from index 2.
   */
  private static short[] textLines;
  /**
   * Ticks since the text began; one character appears per tick.
   */
  private static int textTimer;
  private static int textString;
  /**
   * Tutorial chosen by selectTutorial, or -1 when none.
   */
  protected static int tutorialId;
  protected static int[] levelBest;
  protected static byte[] levelStars;
  protected static byte lastLevel;
  protected static byte saveVersion;
  protected static boolean campaignDirty;
  protected static byte unlockedLevel;
  /**
   * Track stopped by playMusic(-1) and replayed by restoreMusic; -1 when none.
   */
  private static int pendingMusic;
  /**
   * Pixel offsets of the 3×3 grid points for the current vector text size.
   */
  private static int[] glyphX;
  private static int[] glyphY;
  /**
   * Strokes of the vector font as pairs of grid indices.
   */
  private static byte[] glyphLines;

  static
  {
    new Rect(-10000, -10000, 20000, 20000);
    // Reaches 2000 world units past each edge of the field.
    killBounds = new Rect(-12000, -12000, 24000, 24000);
    pendingMusic = -1;
    glyphX = new int[9];
    glyphY = new int[9];
  }

  /**
   * Host screen state; 10 freezes animation frames and hides path trails while drawing.
   */
  protected abstract int getState();

  /**
   * Receives 2 when the level end starts.
   */
  protected abstract void setCameraState(int event);

  /**
   * Vertical shift in ×1024 pixels, applied to the field layers while the level end plays.
   */
  protected abstract int getScrollY();

  /**
   * Advances the level by one 60-millisecond tick in this order: player state, shots, traps,
   * blasts, the stage, enemy expiry, enemy hits, enemy movement, effects, pickups, shield and
   * popups, then the banner and the level state. Enemies are hit-tested after the shots move and
   * before they move themselves, and wave spawning at the end sees the enemy count left after this
   * tick's kills.
   */
  protected final void updateGame()
  {
    switch (playState)
    {
      case 1:
        // The entering sprite moves halfway to the field's bottom edge each tick: 200 pixels away
        // becomes 100, then 50.
        playerScreenPosAlt.y = viewCenterY + (mapHeight >> 1) + playerScreenPosAlt.y >> 1;
        break;
      case 2:
      {
        // The starting sequence at the beginning of each life
        playTime += 60;
        // For the first 25 ticks of a new life the player moves and fires, but no collision is
        // checked.
        updateMovement();
        if (stateTimer == 25)
        {
          setPlayState(3);
        }
        else
        {
          stateTimer++;
        }
        updateWeapon();
        break;
      }
      case 3:
      {
        playTime += 60;
        updateMovement();
        // Cheat 2 turns off all player collisions.
        if (!isCheatEnabled(2))
        {
          // Touching an enemy kills the player; the loop stops because killEnemy has removed an
          // element and the player is already dying.
          for (int z = enemies.lastIndex(); z >= 0; z--)
          {
            Steering enemy = enemies.getSteering(z);
            if (playerArea.contains(enemy.x, enemy.y))
            {
              setPlayState(4);
              killEnemy(z, enemy, true);
              break;
            }
          }

          // Does the stage hazard touch the player?
          boolean hit;
          // The labelled switch lets the inner loops leave with hit already set.
          stageCheck: switch (stage.state)
          {
            // Stage hazards harm the player only in the other states.
            case Stage.STATE_OFF:
            case Stage.STATE_ACTIVE:
            case Stage.STATE_OUTRO:
              hit = false;
              break;
            default:
              switch (stage.mode)
              {
                case Stage.STAGE_TYPE_SPACESHIP:
                {
                  for (int z = stage.trail.lastIndex(); z >= 0; z--)
                  {
                    Point point = stage.trail.getPoint(z);
                    if (playerArea.contains(point.x, point.y))
                    {
                      hit = true;
                      break stageCheck;
                    }
                  }
                  hit = false;
                  break;
                }
                case Stage.STAGE_TYPE_SWARM:
                {
                  // Swarm slots are pixel offsets from stage.focus and are turned into world units
                  // before the test; Point.obtain is matched by a release on both exits.
                  int length = stage.slotSpriteFrames.length;
                  Point point = Point.obtain();
                  for (int i = 0; i < length; i++)
                  {
                    point.copyFrom(stage.slotPositions[i]);
                    point.offset(stage.focus);
                    stage.host.screenToWorld(point, point);
                    if (playerArea.contains(point.x, point.y))
                    {
                      Point.release();
                      hit = true;
                      break stageCheck;
                    }
                  }
                  Point.release();
                  hit = false;
                  break;
                }
                case Stage.STAGE_TYPE_VORTEX:
                  // Vortex: a 2000-unit square around the stage position.
                  stage.bounds.set(stage.position.x - 1000, stage.position.y - 1000, 2000, 2000);
                  hit = playerArea.intersects(stage.bounds);
                  break;
                default:
                  hit = false;
                  break;
              }
              break;
          }

          if (hit)
          {
            setPlayState(4);
          }
        }
        updateWeapon();
        break;
      }
      case 4:
      {
        // After 15 ticks of dying, the player respawns if a life remains; otherwise the game is
        // over.
        if (stateTimer == 15)
        {
          if (lives > 0)
          {
            setPlayState(2);
            break;
          }
          setPlayState(5);
          break;
        }
        advanceBomb();
        stateTimer++;
        // Achievement 34 progresses for a death with at most one enemy removed this level.
        if (!achievementUnlocked[34] && killCount <= 1)
        {
          progressAchievement(34);
        }

        // The bomb destroys every enemy inside its growing radius
        if (bombStage >= 0 && bombStage <= 9)
        {
          Rect.obtain();
          // The radius grows by 500 world units a tick: 500 at tick 1, 4500 at tick 9. bombStage
          // passes 9 on tick 10, which ends the kills. Comparing squares avoids a square root.
          int radiusSq = (bombRadius = stateTimer * 500) * bombRadius;
          for (int z = enemies.lastIndex(); z >= 0; z--)
          {
            Steering enemy = enemies.getSteering(z);
            int dx = enemy.x - playerScreenPos.x;
            int dy = enemy.y - playerScreenPos.y;
            if (dx * dx + dy * dy < radiusSq)
            {
              bombKills++;
              killEnemy(z, enemy, true);
              progressAchievement(30);
              // Once bomb kills reach 20, each further kill steps achievement 31 twenty times.
              if (bombKills >= 20)
              {
                for (int i = 0; i < 20; i++)
                {
                  progressAchievement(31);
                }
              }
            }
          }
          Rect.release();
        }
        break;
      }
      case 5:
        // After game over, a confirm press goes to the level end.
        if (isConfirmPressed() && gameState != 6)
        {
          setGameState(6);
        }
        // Flips every 9 ticks (540 > 500); starting from -1000, the first flip waits 26 ticks.
        if ((blinkTimer += 60) > 500)
        {
          blinkTimer = 0;
          blinkOn = !blinkOn;
        }
        break;
      case 6:
      {
        int step;
        // Leaving: the step is 700/1024 of how far the sprite is above the field's bottom edge, at
        // least 1 pixel, so it speeds up as it rises. At 100 pixels above, the step is 68.
        if ((step = (viewCenterY + (mapHeight >> 1) - playerScreenPosAlt.y) * 700 >> 10) <= 0)
        {
          step = 1;
        }
        playerScreenPosAlt.y -= step;
        break;
      }
      default:
        break;
    }

    // Shots are moved here and again after enemy movement, so each covers twice its velocity per
    // tick.
    updateShots();

    if (deathWaveTimes.getSize() > 0)
    {
      for (int z = deathWaveTimes.lastIndex(); z >= 0; z--)
      {
        int time;
        // A trap whose time has come explodes into a 4000-unit blast that counts no hit of its
        // own.
        if ((time = deathWaveTimes.getInt(z)) <= gameTime)
        {
          Rect rect = deathWaveRects.getRect(z);
          spawnExplosion(rect.getCenterX(), rect.getCenterY());
          spawnBlast(rect.getCenterX(), rect.getCenterY(), 4000, 0);
          deathWaveRects.removeAt(z);
          deathWaveTimes.removeAt(z);
        }
        else
        {
          deathWaveTimes.set(z, time);
        }
      }
    }

    // Grow the blasts and score the enemies they caught
    for (int z = blastCenters.lastIndex(); z >= 0; z--)
    {
      // Blasts widen by 3000 a tick. With a 4000 maximum, a blast has radius 0, then 3000, and is
      // removed on the next tick (6000 > 4000).
      int radius = blastRadius.getInt(z);
      int maxRadius = blastMaxRadius.getInt(z);
      radius += 3000;
      if (radius > maxRadius)
      {
        int hits;
        if ((hits = blastHits.getInt(z)) > 0)
        {
          Point point = blastCenters.getPoint(z);
          // Combo popup only while logic.state is 3: 1 hit gives 1000, 2 hits 1250, 3 or more
          // (hits - 2) × 2500. For 4 hits that is 5000, and addScorePopup scores it times 4,
          // giving 20000.
          switch (logic.state)
          {
            case 3:
            {
              int points = 1000;
              if (hits == 2)
              {
                points = 1250;
              }
              else if (hits > 2)
              {
                points = (hits - 2) * 2500;
              }
              logic.engine.addScorePopup(points, hits, point.x, point.y);
              break;
            }
            default:
              break;
          }
        }
        blastCenters.removeAt(z);
        blastMaxRadius.removeAt(z);
        blastRadius.removeAt(z);
        blastHits.removeAt(z);
      }
      else
      {
        blastRadius.set(z, radius);
      }
    }

    stage.update();

    for (int z = enemies.lastIndex(); z >= 0; z--)
    {
      Steering enemy;
      // 666 marks an enemy that flew off, which is removed without score. Other timers count down;
      // killEnemy sets 1, 2, 3… on a headless body so its parts go one per tick.
      if ((enemy = enemies.getSteering(z)).lifeTimer == 666)
      {
        killEnemy(z, enemy, false);
      }
      else if (enemy.lifeTimer-- <= 0)
      {
        killEnemy(z, enemy, true);
      }
    }

    int index = 0;
    // No index++ after a kill, because removal shifts the next enemy into this slot.
    while (index < enemies.getSize())
    {
      Steering enemy = enemies.getSteering(index);
      if (hitAt(enemy.x, enemy.y, false))
      {
        killEnemy(index, enemy, true);
        continue;
      }
      index++;
    }

    // Move the enemies along their paths
    for (int i = 0; i < 20; i++)
    {
      pathLastEnemy[i] = -1;
    }

    int size = enemies.getSize();
    for (int i = 0; i < size; i++)
    {
      Steering enemy = enemies.getSteering(i);
      // spawnY is the enemy's tick counter on its path. Negative values hold it back (spawnGroup
      // starts it at -offset - delay), and step is this tick's point index.
      int step = enemy.spawnY++;
      if (step > 0)
      {
        if (enemy.mode == 0)
        {
          // Past the last point, the path's loop rule decides what happens.
          if (step > pathLengths[enemy.path])
          {
            int loop;
            if ((loop = pathLoopIndex[enemy.path]) == -2)
            {
              // Exiting path: the enemy stops following it and, from the next tick, is pushed
              // outward until it leaves outerBounds.
              enemy.mode = Steering.MODE_DONE;
              switch (logic.state)
              {
                case 1:
                  if (logic.lastOption != 1)
                  {
                    // Each escape in logic.state 1 raises the bonus by 25, scoring 1025 for the
                    // first and 1050 for the second.
                    logic.bonusValue += 25;
                    addScore(1000 + logic.bonusValue);
                  }
                  break;
                default:
                  break;
              }
            }
            else if (loop == -1)
            {
              // player seeking
              enemy.blinkBits = 1431655765;
              enemy.resetAngle();
              enemy.steerToward(playerScreenPos.x, playerScreenPos.y);
            }
            else
            {
              // Looping: jump to the point after the loop index and count on from there.
              enemy.spawnY = loop + 1;
              int[] points = pathPoints[enemy.path];
              enemy.moveTo(points[enemy.spawnY << 1], points[(enemy.spawnY << 1) + 1]);
              enemy.spawnY++;
            }
          }
          else
          {
            int[] points = pathPoints[enemy.path];
            // Points are stored as interleaved x,y pairs, hence the doubled index.
            enemy.moveTo(points[step << 1], points[(step << 1) + 1]);
          }
        }
        else if (enemy.mode == Steering.MODE_ACTIVE)
        {
          int leader;
          // The first active enemy on a path this tick chases the player; each later one chases
          // the active enemy before it on that path, forming a chain.
          if ((leader = pathLastEnemy[enemy.path]) == -1)
          {
            enemy.steerToward(playerScreenPos.x, playerScreenPos.y);
          }
          else
          {
            Steering other = enemies.getSteering(leader);
            enemy.steerToward(other.x, other.y);
          }
          pathLastEnemy[enemy.path] = i;
        }
        else if (outerBounds.contains(enemy.x, enemy.y))
        {
          // Flying off: the distance from the centre grows by 1100/1024 a tick, so 10000 becomes
          // 10742.
          enemy.x = enemy.x * 1100 >> 10;
          enemy.y = enemy.y * 1100 >> 10;
        }
        else
        {
          // Once outside outerBounds the enemy is marked for quiet removal on the next tick, and
          // the escape costs its path one streak count.
          enemy.lifeTimer = 666;
          pathKillStreak[enemy.path]--;
        }

        // Rotate right by one bit, cycling the blink pattern.
        enemy.blinkBits = enemy.blinkBits >>> 1 | enemy.blinkBits << 31;
      }
    }

    updateExplosions();
    updatePickups();
    updateShield();
    updateShots();

    // Popups last 1200 milliseconds from addScorePopup.
    for (int i = scoreX.getSize() - 1; i >= 0; i--)
    {
      if (scoreExpiry.getInt(i) < gameTime)
      {
        scoreExpiry.removeAt(i);
        scoreValues.removeAt(i);
        scoreMultipliers.removeAt(i);
        scoreX.removeAt(i);
        scoreY.removeAt(i);
      }
    }

    updateBanner();
    gameTime += 60;
    // Achievement 35 in campaign mode once the total passes ten million.
    if (gameMode == 0 && !achievementUnlocked[35] && totalScore > 10000000)
    {
      progressAchievement(35);
    }

    waveTimer += 60;
    updateGameState();
  }

  /**
   * Moves every shot by its velocity, then drops the shots that no longer overlap the screen.
   */
  private void updateShots()
  {
    for (int i = shotRects.size - 1; i >= 0; i--)
    {
      Rect rect = shotRects.getRect(i);
      Point velocity = shotVelocities.getPoint(i);
      // Sprite 40 shots accelerate: an upward speed above 420 grows by 30 a tick, and slower ones
      // are multiplied by 1440/1024, so -400 becomes -563 and then keeps gaining 30.
      if (shotSprites.ints[i] == 40)
      {
        if (velocity.y < -420)
        {
          velocity.y -= 30;
        }
        else if (velocity.y > -1980)
        {
          velocity.y = velocity.y * 1440 >> 10;
        }
      }
      rect.moveBy(velocity);
    }

    // Removal happens after every shot has moved; the backward scan keeps indices valid while
    // removeShot shifts later entries.
    for (int i = shotRects.size - 1; i >= 0; i--)
    {
      if (!shotRects.getRect(i).intersects(screenBounds))
      {
        removeShot(i);
      }
    }
  }

  /**
   * Ages sparks, explosions and puffs by one tick; the age also serves as the drawing frame.
   */
  private void updateExplosions()
  {
    // Sparks live four ticks, ages 0 to 3.
    for (int i = sparkAge.size - 1; i >= 0; i--)
    {
      int age;
      if ((age = sparkAge.ints[i] + 1) < 4)
      {
        sparkAge.set(i, age);
      }
      else
      {
        sparkAge.removeAt(i);
        sparkPositions.removeAt(i);
        sparkDirs.removeAt(i);
      }
    }

    for (int i = explosionAge.size - 1; i >= 0; i--)
    {
      int age = explosionAge.ints[i] + 1;
      explosionAge.set(i, age);
      // At age 4 an explosion throws three sparks in random directions; at age 10 it is removed.
      if (age == 4)
      {
        Point center = explosionCenters.getPoint(i);
        for (int j = 0; j < 3; j++)
        {
          sparkPositions.nextPoint().copyFrom(center);
          randomDirection(sparkDirs.nextPoint(), sparkSpeed);
          sparkAge.addInt(0);
        }
      }
      else if (age >= 10)
      {
        explosionCenters.removeAt(i);
        explosionDirA.removeAt(i);
        explosionDirB.removeAt(i);
        explosionAge.removeAt(i);
      }
    }

    // Puffs also live four ticks.
    for (int i = puffAge.size - 1; i >= 0; i--)
    {
      int age;
      if ((age = puffAge.ints[i] + 1) < 4)
      {
        puffAge.set(i, age);
      }
      else
      {
        puffAge.removeAt(i);
        puffPositions.removeAt(i);
      }
    }
  }

  /**
   * Makes pickups fall, and gives the player the matching weapon on contact.
   */
  private void updatePickups()
  {
    for (int i = pickupRects.size - 1; i >= 0; i--)
    {
      Rect rect;
      (rect = pickupRects.getRect(i)).move(0, 150);
      // Pickups fall 150 world units a tick and are removed once wholly below the screen.
      if (rect.top > screenBounds.bottom)
      {
        removePickup(i);
      }
    }

    for (int i = pickupRects.size - 1; i >= 0; i--)
    {
      Rect rect = pickupRects.getRect(i);
      if (playerArea.intersects(rect))
      {
        // Sprite 28 gives the barrier, 29 bursts, 30 traps, and any other sprite the three-way
        // shot.
        int mode = 3;
        int sprite;
        if ((sprite = pickupSprites.ints[i]) == 28)
        {
          mode = 0;
        }
        else if (sprite == 29)
        {
          mode = 1;
        }
        else if (sprite == 30)
        {
          mode = 2;
        }
        // The nth pickup of the level scores 2500 × n, so the third gives 7500.
        pickupCount++;
        addScorePopup(2500, pickupCount, rect.getCenterX(), rect.getCenterY());
        setWeaponMode(mode);
        // A shield that is out flies back when a pickup is taken.
        if (shieldState == 1)
        {
          shieldState = 2;
        }
        removePickup(i);
      }
    }
  }

  /**
   * Fires from the deployed shield, or flies it back to the player.
   */
  private void updateShield()
  {
    switch (shieldState)
    {
      case 1:
      {
        shieldFireTimer += 60;
        int interval;
        // The interval blends from the full shieldFireInterval toward one eighth of it as
        // shieldFireBoost rises, and never drops under one tick: 480 milliseconds with a boost of
        // 512 gives 270.
        if ((interval = blend(shieldFireInterval << 7 >> 10, shieldFireInterval, shieldFireBoost)) < 60)
        {
          interval = 60;
        }
        if (shieldFireTimer >= interval)
        {
          // Each shot spends half of the full boost.
          if ((shieldFireBoost -= 512) < 0)
          {
            shieldFireBoost = 0;
          }
          // The last argument is the time past shieldFireInterval as a fraction of a tick ×1024,
          // which moves the new shot ahead by that part of one tick's travel. At most one shield
          // shot leaves per tick.
          fireShot(shieldShotShape, shieldShotVelocity, shieldShotSprite, shieldPos.x, shieldPos.y, (shieldFireTimer - shieldFireInterval << 10) / 60);
          shieldFireTimer -= interval;
          return;
        }
        break;
      }
      case 2:
      {
        // The shield returns to the player
        int dx = shieldPos.x - playerScreenPos.x;
        // Returning: within 3600 of the player the shield is caught; otherwise it moves by dx and
        // dy scaled by 3600 / dist toward the player.
        int dy = shieldPos.y - playerScreenPos.y;
        int dist;
        if ((dist = MathUtil.sqrt(dx * dx + dy * dy >> 10)) < 3600)
        {
          shieldState = 0;
          return;
        }
        int x = shieldPos.x;
        int y = shieldPos.y;
        int newX = x - dx * 3600 / dist;
        int newY = y - dy * 3600 / dist;
        // The trail points sit a quarter, a half and three quarters of the way back from the new
        // position to the old one.
        shieldTrail[0].x = newX * 3 + x >> 2;
        shieldTrail[0].y = newY * 3 + y >> 2;
        shieldTrail[1].x = newX + x >> 1;
        shieldTrail[1].y = newY + y >> 1;
        shieldTrail[2].x = newX + x * 3 >> 2;
        shieldTrail[2].y = newY + y * 3 >> 2;
        shieldPos.x = newX;
        shieldPos.y = newY;
        break;
      }
      default:
        break;
    }
  }

  /**
   * Steps the banner at the head of bannerQueue through its phases, one step per tick, and starts
   * the next queued banner once the slot frees.
   */
  private void updateBanner()
  {
    if (bannerState == -1)
    {
      // -2 at the head means the queue is empty.
      if (bannerQueue[0] <= -2)
      {
        return;
      }
      startBanner();
    }

    switch (bannerState)
    {
      case 0: // sliding in
        bannerX += bannerXStep;
        bannerWidth += bannerWidthStep;
        // Phase 0 runs for timer 0 to 12, then letters appear one per tick until 12 + length.
        if (bannerTimer == bannerSlideInEnd)
        {
          bannerState = 1;
        }
        break;
      case 1: // letters appear
        if (bannerChars < bannerLength)
        {
          bannerChars++;
        }
        if (bannerTimer == bannerTextEnd)
        {
          bannerState = 2;
        }
        break;
      case 2: // on screen
        if (bannerTimer == bannerHoldEnd)
        {
          bannerState = 3;
        }
        break;
      case 3: // sliding out
        bannerX -= bannerXStep;
        bannerWidth -= bannerWidthStep;
        bannerRed += bannerRedStep;
        bannerGreen += bannerGreenStep;
        bannerBlue += bannerBlueStep;
        // Slide-out ends once the timer passes bannerEnd, after which the next tick may start a
        // new banner.
        if (bannerTimer > bannerEnd)
        {
          bannerState = -1;
          // Shift the queue down one slot and mark the last slot empty.
          for (int i = 0; i < bannerQueue.length - 1; i++)
          {
            bannerQueue[i] = bannerQueue[i + 1];
            bannerQueueString[i] = bannerQueueString[i + 1];
            bannerQueueImage[i] = bannerQueueImage[i + 1];
            bannerQueueFrame[i] = bannerQueueFrame[i + 1];
          }
          bannerQueue[bannerQueue.length - 1] = -2;
          bannerQueueString[bannerQueue.length - 1] = -2;
          bannerQueueImage[bannerQueue.length - 1] = -2;
          bannerQueueFrame[bannerQueue.length - 1] = -2;
        }
        break;
      default:
        break;
    }
    bannerTimer++;
  }

  /**
   * Steps the level flow in gameState; most states wait on gameTime against stateEndTime, or on
   * input.
   */
  private void updateGameState()
  {
    switch (gameState)
    {
      case 0:
      {
        textTimer++;
        // The press is captured before takeActions. Presses in the first 8 ticks of the text are
        // ignored.
        boolean pressed = consumeAction(262144);
        super.takeActions();
        if ((pressed || isConfirmPressed()) && textTimer > 8)
        {
          // A first press reveals the rest of the text by jumping the timer; a second press moves
          // on.
          if (!isTextDone())
          {
            textTimer = 10000;
            return;
          }
          setGameState(1);
          return;
        }
        break;
      }
      case 1:
        // After the 300-millisecond lead-in, the tutorial is offered if its option is still 0,
        // then play proper starts.
        if (gameTime >= stateEndTime)
        {
          if (gameMode != 2)
          {
            selectTutorial();
            if (tutorialId != -1 && getOption(tutorialId) == 0)
            {
              handleAction(52);
            }
          }
          // Cheat 6 jumps straight to the closing text.
          if (isCheatEnabled(6))
          {
            setGameState(7);
            return;
          }
          if (gameMode == 0)
          {
            setGameState(2);
            return;
          }
          setGameState(3);
          return;
        }
        break;
      case 2:
      {
        // Spawn the waves of the level one after another
        while (waveIndex < waveCount)
        {
          // Column 0 is the wait code for isWaitDone. Several waves can spawn in one tick when
          // their waits are already met; the loop stops at the first wait not met.
          if (!isWaitDone(ResourceManager.getValueAt(waveTable, waveIndex, 0)))
          {
            return;
          }
          // Column 6 is the head type passed to spawnGroup.
          spawnWave(waveTable, waveIndex, ResourceManager.getValueAt(waveTable, waveIndex, 6), 0, 0, false);
          waveTimer = 0;
          waveIndex++;
        }
        // Once every wave is out and every enemy is gone, the boss or the level end follows.
        if (waveIndex == waveCount && enemies.size == 0)
        {
          setGameState(bossType != 0 ? 4 : 6);
          return;
        }
        break;
      }
      case 3:
      {
        switch (gameMode)
        {
          case 1:
            // Survival achievements per mode, compared in whole seconds of playTime.
            if (playTime / 1000 >= achievementThreshold[17])
            {
              progressAchievement(17);
            }
            if (playTime / 1000 >= achievementThreshold[18])
            {
              progressAchievement(18);
            }
            break;
          case 2:
            if (playTime / 1000 >= achievementThreshold[21])
            {
              progressAchievement(21);
            }
            if (playTime / 1000 >= achievementThreshold[22])
            {
              progressAchievement(22);
            }
            break;
          case 3:
            if (playTime / 1000 >= achievementThreshold[19])
            {
              progressAchievement(19);
            }
            if (playTime / 1000 >= achievementThreshold[20])
            {
              progressAchievement(20);
            }
            break;
          default:
            break;
        }

        switch (logic.state)
        {
          case 1:
          {
            // This state places a new group every groupLength / 3 ticks at the next point of a
            // stored route, cycling through three group types.
            if (logic.spawnCountdown <= 0)
            {
              logic.targetX = logic.pathPositions[logic.tick << 1];
              logic.targetY = logic.pathPositions[(logic.tick << 1) + 1];
              logic.tick++;
              if (logic.tick == logic.loopEndTick)
              {
                logic.resetTargets();
              }

              // The sway angle advances by 779 of 1024 units per group and wraps through the mask.
              logic.swayAngle += 779;
              logic.swayAngle &= 0x3ff;

              int speed = logic.shapeRadius;
              int swayAngle = logic.swayAngle;
              int groupType = logic.groupTypes[logic.groupIndex];
              logic.groupIndex++;
              if (logic.groupIndex > 2)
              {
                logic.groupIndex = 0;
              }

              int path = logic.buildShape(logic.targetX, logic.targetY, swayAngle, speed);
              logic.engine.spawnGroup(groupType, 0, path, 0, 0);

              logic.spawnCountdown = logic.groupLength / 3;

              int targetSpeed;
              // Target speed falls with time as 8192000 / (1024 × (1 + t / 180000)): 8000 at t = 0
              // and 4000 at three minutes. Below 4000 it is averaged with 4000, so 2000 at nine
              // minutes becomes 3000.
              if ((targetSpeed = 8192000 / ((180000 + (gameTime + logic.timeOffset) << 10) / 180000)) < 4000)
              {
                targetSpeed = targetSpeed + 4000 >> 1;
              }
              logic.targetSpeed = targetSpeed;
              // shapeRadius moves 100/1024 (about 10 percent) of the way toward targetSpeed per
              // group, since 924 + 100 = 1024.
              logic.shapeRadius = 924 * logic.shapeRadius + 100 * logic.targetSpeed >> 10;
              break;
            }
            logic.spawnCountdown--;
            return;
          }
          case 2:
            logic.updateSpawns();
            return;
          case 3:
            logic.updateWander();
            return;
          case 4:
            logic.advanceTimeAttack();
            return;
          case 5:
          {
            logic.updateSpawns();
            int score = totalScore;
            // Only the best medal crossed this tick gets a banner, with frame 1, 2 or 3.
            if (logic.lastScore < score)
            {
              if (logic.lastScore < logic.goldScore && score >= logic.goldScore)
              {
                queueBanner(350, 83, 1);
              }
              else if (logic.lastScore < logic.silverScore && score >= logic.silverScore)
              {
                queueBanner(350, 83, 2);
              }
              else if (logic.lastScore < logic.bronzeScore && score >= logic.bronzeScore)
              {
                queueBanner(350, 83, 3);
              }
            }
            logic.lastScore = score;
            break;
          }
          default:
            break;
        }
        return;
      }
      case 4:
        // The boss warning lasts 1200 milliseconds.
        if (gameTime > stateEndTime + 1200)
        {
          setGameState(5);
          return;
        }
        break;
      case 5:
      {
        // Music stops 3500 milliseconds after the warning began; stateEndTime was last set when it
        // began.
        if (gameTime > stateEndTime + 3500 && musicId != -1)
        {
          playMusic(-1);
        }
        // Leaves once the boss stage is in its outro, or at once for the normal stage type. In
        // mode 4 control goes to logic.advanceTimeAttack, and after level 24 the closing text
        // follows.
        if (stage.state == Stage.STATE_OUTRO || stage.mode == Stage.STAGE_TYPE_NORMAL)
        {
          if (gameMode == 4)
          {
            logic.advanceTimeAttack();
            return;
          }
          if (level < 24)
          {
            setGameState(6);
            return;
          }
          setGameState(7);
          return;
        }
        break;
      }
      case 6:
        if (gameTime >= stateEndTime)
        {
          // 700 milliseconds after the end: action 50 if an achievement was unlocked this level,
          // otherwise action 36.
          if (unlockedCount >= 0)
          {
            handleAction(50);
            return;
          }
          handleAction(36);
          return;
        }
        break;
      case 7:
        textTimer++;
        // The closing text must be fully typed and then confirmed.
        if (isTextDone() && isConfirmPressed())
        {
          setGameState(6);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Fires or shapes the current weapon for one tick; modes 3 and 4 can fire several volleys in a
   * tick when the interval is short.
   */
  private void updateWeapon()
  {
    // Cheat 3 turns off all weapons.
    if (isCheatEnabled(3))
    {
      return;
    }

    switch (weaponMode)
    {
      case 0:
      {
        // A barrier which grows upwards from the player
        if (barrierTarget < 0)
        {
          barrierTarget = 0;
        }
        // Regrowth starts from barrierTarget, which hits may have lowered.
        barrierHeight = barrierTarget;
        int growth;
        // Growth slows near the top: 2400 a tick from 0 and 120 at 19000, never under 60, capped
        // at 20000.
        if ((growth = (20000 - barrierHeight) * 60 / 500) < 60)
        {
          growth = 60;
        }
        if ((barrierHeight += growth) > 20000)
        {
          barrierHeight = 20000;
        }
        barrierTarget = barrierHeight;
        // The barrier is 3000 wide, its bottom 750 above the player and its top barrierHeight
        // higher.
        barrierRect.set(playerScreenPos.x - 1500, playerScreenPos.y - 750 - barrierHeight, 3000, barrierHeight);
        return;
      }
      case 1:
      {
        if ((fireTimer += 60) >= fireInterval)
        {
          int x = playerScreenPos.x;
          int y = playerScreenPos.y;
          int part = (fireTimer - fireInterval << 10) / 60;
          // Once the timer is due, a burst spans five ticks: a centre shot, an idle tick, a pair
          // at ±700, an idle tick, then a pair at ±1400. Only the last step spends the interval.
          switch (repelStep)
          {
            case 0:
              fireShot(shotShape, shotVelocity, shotSprite, x, y, part);
              break;
            case 2:
              fireShot(shotShape, shotVelocity, shotSprite, x - 700, y, part);
              fireShot(shotShape, shotVelocity, shotSprite, x + 700, y, part);
              break;
            case 4:
              fireShot(shotShape, shotVelocity, shotSprite, x - 1400, y, part);
              fireShot(shotShape, shotVelocity, shotSprite, x + 1400, y, part);
              repelStep = -1;
              fireTimer -= fireInterval;
              break;
            default:
              break;
          }
          repelStep++;
        }
        return;
      }
      case 2:
      {
        // Death wave: leave a target behind unless one is close by
        int near = 0;
        // A trap is dropped only when none lies within 2600 units (2600² = 6760000) and the player
        // is not where the last one was dropped; it goes off 5000 milliseconds later.
        for (int i = deathWaveRects.size - 1; i >= 0; i--)
        {
          Rect rect = deathWaveRects.getRect(i);
          int dx = rect.getCenterX() - playerScreenPos.x;
          int dy = rect.getCenterY() - playerScreenPos.y;
          if (dx * dx + dy * dy <= 6760000)
          {
            near = 1;
            break;
          }
        }

        if (near == 0 && !lastDeathWavePos.isAt(playerScreenPos))
        {
          deathWaveTimes.addInt(gameTime + 5000);
          deathWaveRects.nextRect().set(playerScreenPos.x - 2500, playerScreenPos.y - 2500, 5000, 5000);
          lastDeathWavePos.copyFrom(playerScreenPos);
        }
        break;
      }
      case 3:
      case 4:
      {
        fireTimer += 60;
        int interval;
        // The interval moves from fireInterval toward one eighth of it with fireBoost, floored at
        // one tick; each volley lowers the boost by 512.
        if ((interval = blend(fireInterval << 7 >> 10, fireInterval, fireBoost)) < 60)
        {
          interval = 60;
        }

        while (fireTimer >= interval)
        {
          if ((fireBoost -= 512) < 0)
          {
            fireBoost = 0;
          }
          int x = playerScreenPos.x;
          int y = playerScreenPos.y;
          // Time past fireInterval as a fraction of a tick ×1024; it moves the new shots ahead to
          // match.
          int part = (fireTimer - fireInterval << 10) / 60;
          // Only the leftover time is kept; while some remains, the interval is recomputed for the
          // lowered boost.
          if ((fireTimer -= interval) > 0)
          {
            interval = blend(fireInterval << 7 >> 10, fireInterval, fireBoost);
          }

          if (weaponMode == 3)
          {
            // Three-way shot: left, front and right.
            fireShot(shotShape, shotVelocity, shotSprite, x - 800, y, part);
            fireShot(shotShape, shotVelocity, shotSprite, x, y - 800, part);
            fireShot(shotShape, shotVelocity, shotSprite, x + 800, y, part);
            continue;
          }
          if (weaponMode == 4)
          {
            fireShot(shotShape, shotVelocity, shotSprite, x - 800, y, part);
            fireShot(shotShape, shotVelocity, shotSprite, x + 800, y, part);
          }
        }
        return;
      }
      default:
        break;
    }
  }

  /**
   * Steps the bomb animation from 0 to 9 and then back to -1; does nothing while idle.
   */
  static void advanceBomb()
  {
    if (bombStage >= 0 && ++bombStage > 9)
    {
      bombStage = -1;
    }
  }

  /**
   * Draws back to front: trails, explosions, barrier, traps, shots, blasts, pickups, enemies, the
   * stage, puffs and the shield, all shifted by getScrollY during the level end; then the
   * unshifted player, popups, text, HUD and banner.
   */
  protected final void paintGame(DrawTarget target)
  {
    if (gameState == 6)
    {
      // shake the screen
      target.pushOrigin();
      target.translate(0, getScrollY() >> 10);
    }

    if (getState() != 10)
    {
      // Trails along the enemy paths
      for (int i = 0; i < 20; i++)
      {
        // The visible trail is the 40 points behind progress, cut to the path; the slot's trail
        // ends once that window passes the last point.
        int progress;
        if ((progress = pathTrailProgress[i]) != 0)
        {
          int start;
          if ((start = progress - 40) <= 0)
          {
            start = 1;
          }
          int length = pathLengths[i];
          if (start >= length)
          {
            pathTrailProgress[i] = 0;
          }
          else
          {
            if (start < 0)
            {
              start = 0;
            }
            int end = progress < length ? progress : length;
            for (int j = start; j < end; j++)
            {
              int[] points = pathPoints[i];
              int x1 = toScreenX(points[j << 1]);
              int y1 = toScreenY(points[(j << 1) + 1]);
              int x2 = toScreenX(points[(j << 1) + 2]);
              int y2 = toScreenY(points[(j << 1) + 3]);
              if (x1 != x2 || y1 != y2)
              {
                // Shade peaks five segments behind the head: k points back gives min(40 - k, 8k),
                // so 8 at k = 1, 35 at k = 5 and 0 at k = 40.
                int shade = Math.min(40 - (end - j), end - j << 3);
                target.setColor(trailColors[shade]);
                target.drawLine(x1, y1, x2, y2);
              }
            }
            // The trail advances here, during drawing, by 3 points per frame.
            pathTrailProgress[i] = progress + 3;
          }
        }
      }
    }

    Point point = Point.obtain();
    for (int z = sparkAge.lastIndex(); z >= 0; z--)
    {
      int age = sparkAge.getInt(z);
      Point center = sparkPositions.getPoint(z);
      point.copyFrom(sparkDirs.getPoint(z));
      // A spark sits at its centre plus its direction times (age + 5), all in ×1024 pixels.
      point.scale(age + 5 << 10);
      point.offset(center);
      target.drawFrameAnchored(19, point.x >> 10, point.y >> 10, age, 3);
    }

    for (int z = explosionAge.lastIndex(); z >= 0; z--)
    {
      int age = explosionAge.getInt(z);
      Point center = explosionCenters.getPoint(z);
      // Explosion layers use sprites 18, 17 and 16 with half the age as the frame; the two outer
      // layers drift with age.
      target.drawFrameAnchored(18, center.x >> 10, center.y >> 10, age / 2, 3);
    }

    for (int z = explosionAge.lastIndex(); z >= 0; z--)
    {
      int age = explosionAge.getInt(z);
      Point center = explosionCenters.getPoint(z);
      point.copyFrom(explosionDirA.getPoint(z));
      point.scale(age << 10);
      point.offset(center);
      target.drawFrameAnchored(17, point.x >> 10, point.y >> 10, age / 2, 3);
    }

    for (int z = explosionAge.lastIndex(); z >= 0; z--)
    {
      int age = explosionAge.getInt(z);
      Point center = explosionCenters.getPoint(z);
      point.copyFrom(explosionDirB.getPoint(z));
      point.scale(age << 10);
      point.offset(center);
      target.drawFrameAnchored(16, point.x >> 10, point.y >> 10, age / 2, 3);
    }
    Point.release();

    int frame = 0;
    // The shared frame cycles 0, 1, 2, 1 and stays 0 while the host state is 10.
    if (getState() != 10 && (frame = getFrameCount() & 3) == 3)
    {
      frame = 1;
    }

    if (weaponMode == 0 && (playState == 2 || playState == 3))
    {
      // Draws the barrier
      int top = toScreenY(barrierRect.top);
      // The barrier has three parts: a bottom cap, clipped middle tiles stacked upward, and a top
      // cap. When it is too short, only the top cap is drawn at the bottom.
      int bottom = toScreenY(barrierRect.bottom);
      int topHeight = ResourceManager.getTableHeight(41);
      int bottomHeight = ResourceManager.getTableHeight(43);
      int middleHeight = ResourceManager.getTableHeight(42);
      int middleWidth = ResourceManager.getTableWidth(42);
      target.drawFrameAnchored(43, playerScreenPosAlt.x, bottom, frame, 33);
      int height;
      if ((height = bottom - top - topHeight - bottomHeight) > 0)
      {
        int y = bottom - bottomHeight - height;
        target.pushClip();
        target.clipRect(playerScreenPosAlt.x - middleWidth / 2, y, middleWidth, height);
        for (; height > -middleHeight; height -= middleHeight)
        {
          target.drawFrameAnchored(42, playerScreenPosAlt.x, y + height, frame, 33);
        }
        target.popClip();
        target.drawFrameAnchored(41, playerScreenPosAlt.x, y, frame, 33);
      }
      else
      {
        target.drawFrameAnchored(41, playerScreenPosAlt.x, bottom - bottomHeight, frame, 33);
      }
    }

    if (deathWaveRects.getSize() > 0)
    {
      // Draws the death wave targets
      for (int z = deathWaveRects.lastIndex(); z >= 0; z--)
      {
        Rect rect;
        target.drawFrameAnchored(44, toScreenX((rect = deathWaveRects.getRect(z)).getCenterX()), toScreenY(rect.getCenterY()), frame, 3);
      }
    }

    for (int z = shotRects.lastIndex(); z >= 0; z--)
    {
      Rect rect;
      int x = toScreenX((rect = shotRects.getRect(z)).getCenterX());
      int y = toScreenY(rect.getCenterY());
      target.drawFrameAnchored(shotSprites.getInt(z), x, y, frame, 3);
    }

    for (int z = blastCenters.lastIndex(); z >= 0; z--)
    {
      Point center = blastCenters.getPoint(z);
      // The blast radius is scaled from world units to pixels and drawn as three rings at 6/6, 5/6
      // and 4/6 of it.
      int radius = blastRadius.getInt(z) * mapWidth / 20000;
      int y = toScreenY(center.y);
      int x = toScreenX(center.x);
      target.setColor(-65536);
      drawRing(target, x, y, radius);
      target.setColor(-29692);
      drawRing(target, x, y, radius * 5 / 6);
      target.setColor(-19196);
      drawRing(target, x, y, (radius << 2) / 6);
    }

    for (int z = pickupSprites.lastIndex(); z >= 0; z--)
    {
      Rect rect = pickupRects.getRect(z);
      int sprite = pickupSprites.getInt(z);
      int pickupFrame;
      if ((pickupFrame = getFrameCount() & 3) == 3)
      {
        pickupFrame = 1;
      }
      target.drawFrameAnchored(sprite, toScreenX(rect.getCenterX()), toScreenY(rect.getCenterY()), pickupFrame, 3);
    }

    for (int z = enemies.lastIndex(); z >= 0; z--)
    {
      Steering enemy;
      // Enemies are drawn only after their first move along the path.
      if ((enemy = enemies.getSteering(z)).spawnY > 1)
      {
        int x = toScreenX(enemy.x);
        int y = toScreenY(enemy.y);
        int enemyFrame = enemy.heading;
        int sprite;
        // turnDelay marks heads: 1 is a fixed marker and 2 to 5 are animated ones. Heads use
        // typeData[2]; other parts blink between typeData[0] and typeData[1] by bit 0 of
        // blinkBits.
        if (enemy.turnDelay != 0)
        {
          if (enemy.turnDelay == 1)
          {
            target.drawSpriteAnchored(66, x, y, 3);
          }
          else
          {
            int headSprite = 31;
            if (enemy.turnDelay == 3)
            {
              headSprite = 32;
            }
            else if (enemy.turnDelay == 4)
            {
              headSprite = 33;
            }
            else if (enemy.turnDelay == 5)
            {
              headSprite = 34;
            }
            target.drawFrameAnchored(headSprite, x, y, getFrameCount() >> 1 & 3, 3);
          }
          sprite = enemy.typeData[2];
        }
        else
        {
          sprite = (enemy.blinkBits & 1) == 0 ? enemy.typeData[0] : enemy.typeData[1];
        }
        target.drawFrameAnchored(sprite, x, y, enemyFrame, 3);
      }
    }

    stage.paint(target);

    for (int z = puffAge.lastIndex(); z >= 0; z--)
    {
      int age = puffAge.getInt(z);
      Point position = puffPositions.getPoint(z);
      target.drawFrameAnchored(20, position.x, position.y, age, 3);
    }

    if (shieldState != 0)
    {
      int direction = shieldDirection;
      // The trail images appear only while the shield flies back.
      if (shieldState == 2)
      {
        Point trail = shieldTrail[2];
        target.drawFrameAnchored(38, toScreenX(trail.x), toScreenY(trail.y), direction, 3);
        trail = shieldTrail[1];
        target.drawFrameAnchored(37, toScreenX(trail.x), toScreenY(trail.y), direction, 3);
        trail = shieldTrail[0];
        target.drawFrameAnchored(36, toScreenX(trail.x), toScreenY(trail.y), direction, 3);
      }
      target.drawFrameAnchored(35, toScreenX(shieldPos.x), toScreenY(shieldPos.y), direction, 3);
    }

    if (gameState == 6)
    {
      // shake screen end
      target.popOrigin();
    }

    // Player states 1 and 2 use the entering sprite with a 0,1,2,3,4,3,2,1 cycle, state 4 draws
    // the bomb, states 0 and 5 draw nothing, and the rest use paintPlayer.
    switch (playState)
    {
      case 0:
      case 5:
        break;
      case 1:
      case 2:
      {
        int playerFrame = 0;
        if (getState() != 10)
        {
          if ((playerFrame = getFrameCount() & 7) == 5)
          {
            playerFrame = 3;
          }
          if (playerFrame == 6)
          {
            playerFrame = 2;
          }
          if (playerFrame == 7)
          {
            playerFrame = 1;
          }
        }
        target.drawFrameAnchored(23, playerScreenPosAlt.x, playerScreenPosAlt.y, playerFrame, 3);
        break;
      }
      case 4:
        paintBomb(target);
        break;
      default:
        paintPlayer(target);
        break;
    }

    paintScores(target);
    if (gameState == 0 || gameState == 7)
    {
      paintText(target);
    }
    paintHud(target);
    paintBanner(target);
  }

  /**
   * Draws the ship chosen by weapon mode, and the shield holder by movement frame.
   */
  private void paintPlayer(DrawTarget target)
  {
    int id = 24;
    if (weaponMode == 0)
    {
      id = 25;
    }
    else if (weaponMode == 1)
    {
      id = 26;
    }
    else if (weaponMode == 2)
    {
      id = 27;
    }

    // Frame 5 while the shield is out or the host state is 10; otherwise it cycles 0 to 4,
    // changing every other frame.
    int frame = 5;
    if (shieldState == 0 && getState() != 10)
    {
      frame = frameCount / 2 % 5;
    }

    // draw the player
    target.drawFrameAnchored(id, playerScreenPosAlt.x, playerScreenPosAlt.y, frame, 3);

    // draw the shield holder
    target.drawFrameAnchored(shieldState == 0 ? 21 : 22, playerScreenPosAlt.x, playerScreenPosAlt.y, playerAnimFrame, 3);
  }

  /**
   * Draws each score popup as vector text: the value right-aligned to the left of x, and the
   * multiplier with its 'X' left-aligned to the right of it.
   */
  private void paintScores(DrawTarget target)
  {
    // Character size in ×1024 pixels: about 40/1024 of the screen width across and 45/1024 of it
    // tall.
    int width = screenWidth * 40;
    int height = screenWidth * 45;
    int offset = width >> 10;

    for (int i = scoreValues.size - 1; i >= 0; i--)
    {
      int x = scoreX.ints[i];
      int y = scoreY.ints[i];
      // t runs from 1024 down to 0 over the 1200-millisecond life, and ease = t⁸. A fresh popup is
      // twice as wide and a fifth as tall, then snaps back: after about 145 milliseconds (t = 900)
      // ease is already 364 of 1024.
      int t = (scoreExpiry.ints[i] - gameTime << 10) / 1200;
      int tSquared = t * t >> 10;
      int tFourth = tSquared * tSquared >> 10;
      int ease = tFourth * tFourth >> 10;
      int fade = 1023 - ease;
      int charWidth = width * fade + width * 2 * ease >> 10;
      int charHeight = height * fade + height / 5 * ease >> 10;

      // the top nibble holds the number of digits
      int value = scoreValues.ints[i];
      // Digits come out most significant first, so 0x1250 with a count of 4 reads "1250".
      int digits = value >> 28;
      for (int d = 0; d < digits; d++)
      {
        digitChars[digits - d - 1] = (char) (48 + (value >> (d << 2) & 0xf));
      }
      target.setColor(-1);
      drawVectorText(target, digitChars, digits, charWidth, charHeight, x - 1 + offset, y, 10);

      int multiplier = scoreMultipliers.ints[i];
      int multiplierDigits = multiplier >> 28;
      for (int d = 0; d < multiplierDigits; d++)
      {
        // Multiplier digits go one slot further right so 'X' fits at index 0, giving "X3".
        digitChars[multiplierDigits - d] = (char) (48 + (multiplier >> (d << 2) & 0xf));
      }
      digitChars[0] = 'X';
      target.setColor(levelColor);
      drawVectorText(target, digitChars, multiplierDigits + 1, charWidth, charHeight, x + 1 + offset, y, 6);
    }
  }

  /**
   * Types the wrapped text line by line: finished lines sit above the line now typing, and the
   * block rises as lines finish.
   */
  private static void paintText(DrawTarget target)
  {
    short lineCount = textLines[0];
    int shown = 0;
    int n = 0;
    // A line is finished once its start plus its length is at most textTimer, since one character
    // appears per tick.
    for (int i = 2; n < lineCount && textLines[i + 0] + textLines[i + 1] <= textTimer; i += 2, n++)
    {
      shown++;
    }

    target.setFont(1);
    int lineHeight = (Strings.fontHeight(1) << 2) / 3;
    // Centred vertically but no lower than five sixths of the screen, and moved up one line per
    // finished line.
    int y = Math.min(centerY + lineCount * lineHeight / 2, screenHeight * 5 / 6) - shown * lineHeight;

    int index = 2;
    for (int i = 0; i < shown; i++)
    {
      short start = textLines[index + 0];
      short length;
      if ((length = textLines[index + 1]) > 0 && y > 0)
      {
        target.drawTextRange(textString, start, length, centerX, y, 3);
      }
      y += lineHeight;
      index += 2;
    }

    if (shown < lineCount)
    {
      short start = textLines[index + 0];
      short length = textLines[index + 1];
      int visible;
      if ((visible = Math.min(textTimer - start, length)) > 0)
      {
        // The strip behind the typing line fades from value 70 to 20 as the line fills: halfway
        // gives fade 512, fadeSq 256 and value 32.
        int fade = 1024 - (visible << 10) / length;
        int fadeSq = fade * fade >> 10;
        target.setColor(hsv.hsvToRgb(0, 0, 20 + (fadeSq * 50 >> 10)));
        target.fillRect(0, y - lineHeight / 2, screenWidth, lineHeight);
        target.drawTextRange(textString, start, visible, centerX, y, 3);
      }
    }
  }

  private void paintHud(DrawTarget target)
  {
    // life icons
    for (int i = 0; i < lives; i++)
    {
      target.drawSpriteAnchored(181, 3 + i * (ResourceManager.getWidth(181) + 2), screenHeight - 3, 36);
    }

    // Wider screens get a black strip behind the centred top bar.
    if (screenWidth > ResourceManager.getWidth(159))
    {
      target.setColor(-16777216);
      target.fillRect(0, 0, screenWidth, ResourceManager.getHeight(159));
    }
    target.drawSpriteAnchored(159, centerX, 0, 17);

    if (gameMode != 4)
    {
      int score;
      // The score caps at 99999999 and is split only when it changes: 1250 gives digits
      // 0,5,2,1,0,0,0,0.
      if ((score = totalScore > 99999999 ? 99999999 : totalScore) != shownScore)
      {
        shownScore = score;
        for (int i = 0; i < 8; i++)
        {
          if (score > 0)
          {
            scoreDigits[i] = score % 10;
            score /= 10;
          }
          else
          {
            scoreDigits[i] = 0;
          }
        }
      }
    }
    else
    {
      // Mode 4 shows playTime as mm:ss:hh, with frame 10 between the pairs.
      int minutes = MathUtil.getMinutes(playTime);
      int seconds = MathUtil.getSeconds(playTime);
      int hundredths = MathUtil.getHundredths(playTime);
      scoreDigits[0] = hundredths % 10;
      scoreDigits[1] = hundredths / 10;
      scoreDigits[2] = 10;
      scoreDigits[3] = seconds % 10;
      scoreDigits[4] = seconds / 10;
      scoreDigits[5] = 10;
      scoreDigits[6] = minutes % 10;
      scoreDigits[7] = minutes / 10 % 10;
    }

    int digitWidth = ResourceManager.getTableWidth(80) + 2;
    // The eight digits are centred as a block 8 × digitWidth wide, less the trailing 2-pixel gap.
    int digitX = centerX - ((digitWidth << 3) - 2 >> 1);
    for (int i = 7; i >= 0; i--)
    {
      target.drawFrame(80, digitX, 3, scoreDigits[i]);
      digitX += digitWidth;
    }

    // direction pad
    int padHeight = ResourceManager.getTableHeight(79);
    int padWidth = ResourceManager.getTableWidth(79);
    int padCenterY = screenHeight - padHeight + padHeight / 2;
    int padTop = screenHeight - padHeight;
    int padBottom = screenHeight;
    int padLeft = centerX - padWidth / 2;
    int padRight = padLeft + padWidth;
    int arrowFrame = 0;
    if (getState() != 10)
    {
      arrowFrame = frameCount / 6 % 3;
    }

    // With the shield out, all four arrows show and the centre uses frame 4. Otherwise the lit
    // arrow and the centre frame show (facing + 2) % 4, the direction the shield would take.
    if (weaponMode == 4)
    {
      target.drawFrameAnchored(79, centerX, padTop, 1, 17);
      target.drawFrameAnchored(77, centerX, padTop, arrowFrame + 6, 17);
      target.drawFrameAnchored(77, padLeft, padCenterY, arrowFrame + 3, 6);
      target.drawFrameAnchored(77, centerX, padBottom, arrowFrame, 33);
      target.drawFrameAnchored(77, padRight, padCenterY, arrowFrame + 9, 10);
      target.drawFrameAnchored(78, centerX, padCenterY, 4, 3);
    }
    else
    {
      target.drawFrameAnchored(79, centerX, padTop, 0, 17);
      if (facing == 2)
      {
        target.drawFrameAnchored(77, centerX, padTop, arrowFrame, 17);
      }
      else if (facing == 3)
      {
        target.drawFrameAnchored(77, padRight, padCenterY, arrowFrame + 3, 10);
      }
      else if (facing == 0)
      {
        target.drawFrameAnchored(77, centerX, padBottom, arrowFrame + 6, 33);
      }
      else if (facing == 1)
      {
        target.drawFrameAnchored(77, padLeft, padCenterY, arrowFrame + 9, 6);
      }
      target.drawFrameAnchored(78, centerX, padCenterY, (facing + 2) % 4, 3);
    }

    if (compactLayout)
    {
      // corner brackets around the play field
      target.setColor(-7829368);
      // Corner marks are a tenth of the field long, set out from the field by at most half the
      // holder sprite and kept at least 2 pixels from the screen edge.
      int lengthX = mapWidth / 10;
      int lengthY = mapHeight / 10;
      int halfPlayer = ResourceManager.getTableWidth(21) / 2;
      int margin = Math.min(getViewLeft() - 2, halfPlayer);
      int left = getViewLeft() - margin;
      int right = getViewRight() + margin;
      int top = getViewTop() - margin;
      int bottom = getViewBottom() + margin;
      target.drawLine(left, top, left + lengthX, top);
      target.drawLine(left, top, left, top + lengthY);
      target.drawLine(right, top, right - lengthX, top);
      target.drawLine(right, top, right, top + lengthY);
      target.drawLine(left, bottom, left + lengthX, bottom);
      target.drawLine(left, bottom, left, bottom - lengthY);
      target.drawLine(right, bottom, right - lengthX, bottom);
      target.drawLine(right, bottom, right, bottom - lengthY);
    }

    if (gameTime < stateEndTime && (gameState == 2 || gameState == 3) && (gameMode == 0 || gameMode == 2 || gameMode == 5))
    {
      // level name typed in letter by letter
      target.setFont(1);
      // The level name is typed one character per 60 milliseconds from 3000 milliseconds before
      // stateEndTime, which is when state 2 or 3 began.
      int chars = (gameTime - (stateEndTime - 3000)) / 60;
      int length = Strings.getText(35).length();
      if (chars > length)
      {
        chars = length;
      }
      target.drawTextRange(35, 0, chars, centerX, ResourceManager.getHeight(159), 17);
    }

    if (playState == 5)
    {
      // stars
      int stars = frameCount - starsStartFrame;
      // One more star appears each frame, up to the table count.
      int max = ResourceManager.getTableEntryCode(82);
      if (stars > max)
      {
        stars = max;
      }
      int starWidth = ResourceManager.getTableWidth(82) + 2;
      int starX = centerX - stars * starWidth / 2;
      for (int i = 0; i < stars; i++)
      {
        target.drawFrameAnchored(82, starX, centerY, i, 6);
        starX += starWidth;
      }
      if (blinkOn)
      {
        target.setFont(1);
        target.drawLines(96, pressKeyLines, centerX, centerY + (centerY >> 1), 3);
      }
    }

    int elapsed;
    // The boss warning shows for 3700 milliseconds: sprite 45 blinks every five ticks, and sprites
    // 177 and 35 slide in from the edges on a cubic ease over 1200 milliseconds.
    if ((gameState == 4 || gameState == 5) && (elapsed = gameTime - stateEndTime) < 3700)
    {
      if (elapsed / 60 / 5 % 2 == 0)
      {
        target.drawSpriteAnchored(45, centerX, centerY, 3);
      }
      int t;
      if ((t = (elapsed << 10) / 1200) > 1024)
      {
        t = 1024;
      }
      // The offset is half the sprite height plus centerY × (1 - t³). At t = 512 (600
      // milliseconds), 7/8 of centerY is still left to slide.
      int offset = (ResourceManager.getHeight(45) + 2 >> 1) + (centerY * (1024 - (t * t * t >> 20)) >> 10);
      target.drawSpriteAnchored(177, centerX, centerY - offset, 33);
      target.drawSpriteAnchored(35, centerX, centerY + offset, 17);
    }
  }

  /**
   * Draws the banner box and, once letters start, its image and text clipped to the box.
   */
  private void paintBanner(DrawTarget target)
  {
    if (bannerState == -1)
    {
      return;
    }

    int top = ResourceManager.getHeight(159) + 2;
    target.setColor(rgb(bannerRed >> 10, bannerGreen >> 10, bannerBlue >> 10));
    int x = bannerX >> 10;
    int width = bannerWidth >> 10;
    int image = bannerQueue[0] == -1 ? bannerQueueImage[0] : 83;
    int imageFrame = bannerQueue[0] == -1 ? bannerQueueFrame[0] : achievementIcon[bannerQueue[0]];
    int imageWidth = ResourceManager.getTableWidth(image);
    int imageHeight = ResourceManager.getTableHeight(image);
    int fontHeight = Strings.fontHeight(2);
    int textWidth = Strings.textWidth(bannerString, 2);
    int scrolling = 0;
    int scrollStart = 0;
    int scrollEnd = 0;
    // Text wider than the screen scrolls: the allowed width is the screen less four image widths,
    // and the part shown is the last lastFit characters typed so far.
    if (textWidth > screenWidth)
    {
      textWidth = screenWidth - (imageWidth << 2);
      scrolling = 1;
    }

    int lastFit = -1;
    if (scrolling != 0)
    {
      for (int i = 0; i < bannerLength; i++)
      {
        if (Strings.getSubstringWidth(bannerString, 0, i, 2) > textWidth)
        {
          lastFit = i - 1;
          break;
        }
      }
      scrollStart = bannerChars < lastFit ? 0 : bannerChars - lastFit;
      scrollEnd = bannerChars;
    }

    // Image and text are centred together; the box sits 2 pixels under the top bar.
    int imageX = screenWidth - (imageWidth + textWidth + 4) >> 1;
    int textX = imageX + imageWidth + 2;
    int textY = top + (imageHeight + 2 - fontHeight) / 2;
    int imageY = top + (imageHeight + 2 - imageHeight) / 2;
    target.fillRect(x, top, width, imageHeight + 4);
    if (bannerState == 1 || bannerState == 2 || bannerState == 3)
    {
      target.pushClip();
      target.clipRect(x, top, width, imageHeight + 2);
      target.drawFrame(image, imageX, imageY, imageFrame);
      target.setFont(2);
      if (scrolling == 0)
      {
        target.drawTextRange(bannerString, 0, bannerChars, textX, textY, 0);
      }
      else
      {
        target.drawTextRange(bannerString, scrollStart, scrollEnd - scrollStart, textX, textY, 0);
      }
      target.popClip();
    }
  }

  /**
   * Draws the death bomb's flash for bombStages 1 to 8: a full disk, layered disks, a core growing
   * from half to three quarters of longSide, then rings growing from 6/8 to 14/8 of it. Stages 0
   * and 9 draw nothing.
   */
  final void paintBomb(DrawTarget target)
  {
    int size = longSide;
    switch (bombStage)
    {
      case 1:
        target.setColor(-1);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size);
        return;
      case 2:
        target.setColor(-2540793);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size);
        target.setColor(-20452);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size - (size >> 4));
        target.setColor(-1);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size - (size >> 3));
        return;
      case 3:
        target.setColor(-2540793);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size);
        target.setColor(-1015532);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size - (size >> 4));
        target.setColor(-743590);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size - (size >> 3));
        return;
      case 4:
        target.setColor(-2540793);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size);
        target.setColor(-2097152);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size >> 1);
        return;
      case 5:
        target.setColor(-2540793);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size);
        target.setColor(-2097152);
        fillCircle(target, bombScreenPos.x, bombScreenPos.y, size * 3 >> 2);
        return;
      case 6:
        target.setColor(-2540793);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 3 >> 2);
        return;
      case 7:
        target.setColor(-10158080);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 10 >> 3);
        target.setColor(-7208960);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 11 >> 3);
        target.setColor(-7208960);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 12 >> 3);
        return;
      case 8:
        target.setColor(-10158080);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 13 >> 3);
        target.setColor(-7340032);
        drawRing(target, bombScreenPos.x, bombScreenPos.y, size * 14 >> 3);
        break;
      default:
        break;
    }
  }

  /**
   * Traces a circle outline as radius short segments over one quarter, mirrored into all four
   * quarters.
   */
  private static void drawRing(DrawTarget target, int x, int y, int radius)
  {
    // a circle outline built from one quarter mirrored four times
    int lastX = 0;
    int lastY = radius;
    for (int i = 1; i <= radius; i++)
    {
      int angle;
      // sin and cos are scaled by 1024, hence the >>10. Starting from (0, radius), the angle runs
      // from 256/radius up to 256, a quarter of the 1024-unit range randomDirection draws from.
      int sin = MathUtil.sin(angle = (i << 8) / radius);
      int cos = MathUtil.cos(angle);
      int px = radius * sin >> 10;
      int py = radius * cos >> 10;
      target.drawLine(x + px, y + py, x + lastX, y + lastY);
      target.drawLine(x + px, y - py, x + lastX, y - lastY);
      target.drawLine(x - px, y + py, x - lastX, y + lastY);
      target.drawLine(x - px, y - py, x - lastX, y - lastY);
      lastX = px;
      lastY = py;
    }
  }

  /**
   * Fills a disk with vertical lines, one per column on each side of the centre, each with a half
   * height derived from r² - i².
   */
  private static void fillCircle(DrawTarget target, int x, int y, int radius)
  {
    int radiusSq = radius * radius;
    for (int i = 0; i < radius; i++)
    {
      int half = MathUtil.sqrt(radiusSq - i * i << 10) >> 10;
      target.drawLine(x + i, y + half, x + i, y - half);
      target.drawLine(x - i, y + half, x - i, y - half);
    }
  }

  /**
   * Reads the direction keys into the stick, updates both player positions and the hit box, and
   * toggles the shield on a fire press.
   */
  private void updateMovement()
  {
    boolean moved = false;

    // Keys are handled left, right, up, down, so when several are held the later one sets facing
    // and playerAnimFrame. A held key at the ±13 stop does not count as movement.
    if (hasLeftKeys())
    {
      if (--dirX < -13)
      {
        dirX = -13;
      }
      else
      {
        moved = true;
        playerAnimFrame = 4;
      }
      facing = 3;
    }

    if (hasRightKeys())
    {
      if (++dirX > 13)
      {
        dirX = 13;
      }
      else
      {
        moved = true;
        playerAnimFrame = 2;
      }
      facing = 1;
    }

    if (hasUpKeys())
    {
      if (--dirY < -13)
      {
        dirY = -13;
      }
      else
      {
        moved = true;
        playerAnimFrame = 1;
      }
      facing = 0;
    }

    if (hasDownKeys())
    {
      if (++dirY > 13)
      {
        dirY = 13;
      }
      else
      {
        moved = true;
        playerAnimFrame = 3;
      }
      facing = 2;
    }

    if (moved)
    {
      // World position from the stick: dirX = -6 gives -4615.
      int x = dirX * 10000 / 13;
      int y = dirY * 10000 / 13;

      // In trap mode, the distance walked is subtracted from deathWaveDistance.
      if (weaponMode == 2)
      {
        int dx = x - playerScreenPos.x;
        int dy = y - playerScreenPos.y;
        int distance = MathUtil.sqrt(dx * dx + dy * dy >> 10);
        deathWaveDistance -= distance;
      }

      playerScreenPos.x = x;
      playerScreenPos.y = y;
      // The pixel position follows the same fraction of half the field.
      playerScreenPosAlt.x = viewCenterX + dirX * (mapWidth >> 1) / 13;
      playerScreenPosAlt.y = viewCenterY + dirY * (mapHeight >> 1) / 13;
    }
    else
    {
      playerAnimFrame = 0;
    }

    // The box is rebuilt every tick, even when the player has not moved.
    playerArea.set(playerScreenPos.x - 1050, playerScreenPos.y - 1050, 2100, 2100);

    if (moved)
    {
      dirDeltaX = dirPrevX - dirX;
      dirPrevX = dirX;
      dirPrevY = dirY;
    }
    else
    {
      dirDeltaX = 0;
    }

    // Fire presses are consumed here, except during the closing text.
    if (gameState != 7 && consumeFireKeys())
    {
      toggleShield();
    }
  }

  /**
   * Launches or recalls the shield; modes 1 and 3 have no shield.
   */
  private void toggleShield()
  {
    if (gameMode == 1)
    {
      return;
    }

    if (gameMode == 3)
    {
      return;
    }

    // Recall: the shield flies back and the three-way shot returns.
    if (shieldState == 1)
    {
      shieldState = 2;
      setWeaponMode(3);
      return;
    }

    shieldState = 1;
    // Launch: the shield starts at the player's position, faces the opposite way, and the weapon
    // switches to the two-way shot.
    shieldDirection = (facing + 2) % 4;
    shieldPos.copyFrom(playerScreenPos);
    setWeaponMode(4);
  }

  /**
   * Answers a wave's wait code: 0 passes when the field is empty, 1 at once, 2 to 11 once
   * waveTimer passes a fixed number of milliseconds, 12 to 14 on that or an empty field, 15 to 19
   * when the enemy count is under a limit, 20 and 21 when enough path slots are free. Unknown
   * codes never pass.
   */
  final boolean isWaitDone(int toWait)
  {
    switch (toWait)
    {
      case 0:
        if (enemies.size == 0)
        {
          return true;
        }
        break;
      case 1:
        return true;
      case 2:
        if (waveTimer > 240) { return true; }
        break;
      case 3:
        if (waveTimer > 420) { return true; }
        break;
      case 4:
        if (waveTimer > 2500) { return true; }
        break;
      case 5:
        if (waveTimer > 5000) { return true; }
        break;
      case 6:
        if (waveTimer > 500) { return true; }
        break;
      case 7:
        if (waveTimer > 1000) { return true; }
        break;
      case 8:
        if (waveTimer > 2000) { return true; }
        break;
      case 9:
        if (waveTimer > 4000) { return true; }
        break;
      case 10:
        if (waveTimer > 6000) { return true; }
        break;
      case 11:
        if (waveTimer > 10000) { return true; }
        break;
      case 12:
        if (waveTimer > 2500 || enemies.size == 0) { return true; }
        break;
      case 13:
        if (waveTimer > 5000 || enemies.size == 0) { return true; }
        break;
      case 14:
        if (waveTimer > 12500 || enemies.size == 0) { return true; }
        break;
      case 15:
        if (enemies.size < 32) { return true; }
        break;
      case 16:
        if (enemies.size < 64) { return true; }
        break;
      case 17:
        if (enemies.size < 96) { return true; }
        break;
      case 18:
        // More than 64 of 128 enemy slots free, that is fewer than 64 enemies; the next code needs
        // fewer than 32.
        if (128 - enemies.size > 64) { return true; }
        break;
      case 19:
        if (128 - enemies.size > 96) { return true; }
        break;
      case 20:
        if (countFreePaths() >= 3) { return true; }
        break;
      case 21:
        if (countFreePaths() >= 10) { return true; }
        break;
      default:
        return false;
    }
    return false;
  }

  /**
   * Reads the level's row of table 269 and sets up the stage; resetLevel is still needed to clear
   * the field.
   */
  protected final void loadLevel(int level)
  {
    waveTable = ResourceManager.getValueAt(269, level, 0);
    introString = ResourceManager.getValueAt(269, level, 1);
    bossType = ResourceManager.getValueAt(269, level, 2);
    bossParam = ResourceManager.getValueAt(269, level, 3);
    skyLayers = ResourceManager.getValueAt(269, level, 4);
    levelColor = ResourceManager.getValueAt(269, level, 5);

    // waveCount is the number of rows in the wave table.
    waveCount = ResourceManager.getHeight(waveTable);

    stage.setMode(bossType, bossParam);

    Game.level = level;
    lastLevel = (byte) level;

    // String 35 becomes the level's section name, which paintHud types in when play begins.
    Strings.aliasText(35, getSectionString(Game.level));
  }

  /**
   * Spawns one wave row: for each path of its path table with a group type other than 255, one
   * group per orientation bit set in the mask, each on a freshly built path slot.
   */
  final void spawnWave(int table, int row, int headType, int rotations, int extraSpeed, boolean mirrored)
  {
    int mask = ResourceManager.getValueAt(table, row, 2);
    int pathTable = ResourceManager.getValue(243, ResourceManager.getValueAt(table, row, 1));
    int offsetX = ResourceManager.getValueAt(table, row, 4);
    int offsetY = ResourceManager.getValueAt(table, row, 5);
    int speed = ResourceManager.getValueAt(table, row, 3) + extraSpeed;
    // Offsets are stored around 100, in steps of 100 world units, so a stored 110 moves the wave
    // 1000 to the right.
    int dx = (offsetX - 100) * 100;
    int dy = (offsetY - 100) * 100;
    int pathCount = ResourceManager.getValue(pathTable, 4);
    int pointTable = ResourceManager.getValue(pathTable, 3);
    for (int i = 0; i < pathCount; i++)
    {
      int groupType = ResourceManager.getValueAt(table, row, i + 7);
      // Path i uses points first to last of the point table, read from columns 5 + 2i and 6 + 2i.
      int first = ResourceManager.getValue(pathTable, 5 + (i << 1));
      int last;
      int length = (last = ResourceManager.getValue(pathTable, 6 + (i << 1))) - first + 1;
      if (groupType != 255)
      {
        // one group for each orientation set in the mask
        for (int orientation = 0; orientation < 8; orientation++)
        {
          if ((mask >> orientation & 1) != 0)
          {
            buildPath(pointTable, first, last, orientation, dx, dy, speed, mirrored, pathPointsBuf);
            // The delay is 60 ticks plus the tick number of the path's first point, so the group
            // enters at least 3600 milliseconds later.
            spawnGroup(groupType, rotations, createPath(pathPointsBuf, length, 1), 60 + pathPointsBuf[2], headType);
          }
        }
      }
    }
  }

  /**
   * Allocates the reusable objects and lists, lays out the play field and derives the explosion
   * speeds; runs once before any level.
   */
  protected void initGame()
  {
    playerScreenPos = new Point();
    playerScreenPosAlt = new Point();
    playerArea = new Rect();
    shotShape = new Rect();
    shotVelocity = new Point();
    shieldShotShape = new Rect();
    shieldShotVelocity = new Point();
    bombScreenPos = new Point();
    glyphLines = ResourceManager.getBytes(33);
    scoreDigits = new int[8];
    pathPointsBuf = new int[1500];

    // Fit the play field between the top bar and the direction pad
    int padHeight = ResourceManager.getTableHeight(79);
    // The field fits between the top bar and the direction pad with 3-pixel margins, its aspect
    // clamped to 1200/1024. A 240×320 screen with a 20-pixel bar and a 40-pixel pad leaves 234×254
    // free, giving a 208×234 field centred at (120, 150).
    int barHeight = ResourceManager.getHeight(159);
    int height = screenHeight - barHeight - 3 - 3 - padHeight;
    int width = screenWidth - 3 - 3;
    viewCenterX = screenWidth - 3 - width / 2;
    viewCenterY = screenHeight - 3 - padHeight - height / 2;

    int viewWidth = width;
    int maxWidth = height * 1200 >> 10;
    if (width > maxWidth)
    {
      viewWidth = maxWidth;
    }
    int viewHeight = height;
    int maxHeight = width * 1200 >> 10;
    if (height > maxHeight)
    {
      viewHeight = maxHeight;
    }
    compactLayout = false;
    if (viewHeight < height * 900 >> 10 || viewWidth < width * 900 >> 10)
    {
      compactLayout = true;
    }

    // The view shrinks to 950/1024 and is rounded down to a multiple of 26 pixels each way.
    int scaledWidth = viewWidth * 950;
    int scaledHeight = viewHeight * 950;
    gridCellWidth = scaledWidth / 26 >> 10;
    gridCellHeight = scaledHeight / 26 >> 10;
    mapWidth = gridCellWidth * 26;
    mapHeight = gridCellHeight * 26;

    // This needs mapWidth and mapHeight first, because toWorldX and toWorldY divide by them.
    screenBounds.top = toWorldY(0);
    screenBounds.bottom = toWorldY(screenHeight);
    screenBounds.left = toWorldX(0);
    screenBounds.right = toWorldX(screenWidth);

    outerBounds.assign(screenBounds);
    outerBounds.inflate(3000, 3000, 3000, 3000);

    enemies = new PointList(32, 128);

    int typeCount;
    // One row per enemy type; spawnGroup reads column 3 of table 120 separately as blink bits.
    enemyTypes = new int[typeCount = ResourceManager.getHeight(120)][];
    for (int i = 0; i < typeCount; i++)
    {
      int[] data = new int[5];
      data[0] = ResourceManager.getValueAt(120, i, 0);
      data[1] = ResourceManager.getValueAt(120, i, 1);
      data[2] = ResourceManager.getValueAt(120, i, 2);
      data[3] = ResourceManager.getValueAt(120, i, 4);
      data[4] = i;
      enemyTypes[i] = data;
    }

    shotRects = new PointList(49, 40);
    shotVelocities = new PointList(17, 40);
    shotSprites = new PointList(1, 40);
    shotTimes = new PointList(1, 40);

    deathWaveRects = new PointList(49, 5);
    deathWaveTimes = new PointList(1, 5);
    lastDeathWavePos = new Point();

    barrierRect = new Rect();

    blastCenters = new PointList(21, 10);
    blastMaxRadius = new PointList(5, 10);
    blastRadius = new PointList(5, 10);
    blastHits = new PointList(5, 10);

    explosionCenters = new PointList(17, 30);
    explosionAge = new PointList(1, 30);
    explosionDirA = new PointList(17, 30);
    explosionDirB = new PointList(17, 30);
    sparkPositions = new PointList(17, 30);
    sparkDirs = new PointList(17, 30);
    sparkAge = new PointList(1, 30);

    int explosionWidth = ResourceManager.getTableWidth(18);
    int dirAWidth = ResourceManager.getTableWidth(17);
    int dirBWidth = ResourceManager.getTableWidth(16);
    // Layer speeds come from the widths of centre sprite 18 and layer sprites 17 and 16; a spark
    // moves about 130/1024 of the centre sprite's width per age step.
    explosionSpeedA = (dirAWidth << 9) / explosionWidth * (explosionWidth - dirAWidth) / 20;
    explosionSpeedB = dirBWidth * 300 / explosionWidth * (explosionWidth - dirBWidth) / 20;
    sparkSpeed = explosionWidth * 130;

    puffPositions = new PointList(17, 10);
    puffAge = new PointList(1, 10);

    shieldPos = new Point();
    shieldTrail = new Point[3];
    for (int i = 0; i < 3; i++)
    {
      shieldTrail[i] = new Point();
    }

    pickupRects = new PointList(49, 10);
    pickupSprites = new PointList(1, 10);
    pickupFlags = new PointList(1, 10);
    scoreValues = new PointList(1, 10);
    scoreMultipliers = new PointList(1, 10);
    scoreExpiry = new PointList(1, 10);
    scoreX = new PointList(1, 10);
    scoreY = new PointList(1, 10);

    gameInitialized = true;
  }

  /**
   * Clears every per-level list and counter and picks the opening state; list objects are kept and
   * reused by setting size to 0.
   */
  protected final void resetLevel()
  {
    setPlayState(0);
    enemies.size = 0;
    shotRects.size = 0;
    shotVelocities.size = 0;
    shotSprites.size = 0;
    shotTimes.size = 0;
    deathWaveRects.size = 0;
    deathWaveTimes.size = 0;
    pickupRects.size = 0;
    pickupSprites.size = 0;
    pickupFlags.size = 0;
    pickupCount = 0;
    pickupsSpawned = 0;
    blastCenters.size = 0;
    blastMaxRadius.size = 0;
    blastRadius.size = 0;
    blastHits.size = 0;
    explosionCenters.size = 0;
    explosionAge.size = 0;
    explosionDirA.size = 0;
    explosionDirB.size = 0;
    sparkPositions.size = 0;
    sparkDirs.size = 0;
    sparkAge.size = 0;
    puffPositions.size = 0;
    puffAge.size = 0;

    gameTime = 0;
    playTime = 0;
    waveTimer = 0;
    waveIndex = 0;
    // Intro text appears only in campaign mode when the level has a text set.
    if (gameMode == 0 && introString > 0)
    {
      setGameState(0);
    }
    else
    {
      setGameState(1);
    }

    stage.reset();
    // 1 rather than 0, so a zero score still gets split on the next paint.
    shownScore = 1;
    levelScore = 0;

    scoreValues.size = 0;
    scoreMultipliers.size = 0;
    scoreExpiry.size = 0;
    scoreX.size = 0;
    scoreY.size = 0;

    for (int i = 0; i < 20; i++)
    {
      pathTrailProgress[i] = 0;
      pathEnemyCount[i] = 0;
      pathKillStreak[i] = 0;
      pathLastKillTime[i] = 0;
    }

    clearBanners();
    // With the queue just cleared, this leaves the banner idle.
    startBanner();

    // The per-level unlock list is cleared; achievementUnlocked itself persists.
    for (int i = 0; i < unlockedAchievements.length; i++)
    {
      unlockedAchievements[i] = -1;
    }
    unlockedCount = -1;
    killCount = 0;
    shieldUsed = false;
    shieldUses = 0;
  }

  /**
   * Restarts the current level, rereading its tables in campaign mode.
   */
  protected final void resetGame()
  {
    if (gameMode == 0)
    {
      loadLevel(level);
    }
    resetLevel();
  }

  /**
   * Builds 40 trail shades for a hue: index 0 has value 30 and saturation 100, index 39 value 98
   * and saturation 41.
   */
  protected static void initTrailColors(int hue)
  {
    trailColors = new int[40];
    for (int i = 0; i < 40; i++)
    {
      int value = 30 + i * 70 / 40;
      int saturation = 40 + 60 * (40 - i) / 40;
      int color = hsv.hsvToRgb(hue, saturation, value);
      trailColors[i] = color;
    }
  }

  /**
   * Runs the entry actions of a level state, then stores it; the timed states rely on the
   * stateEndTime set here.
   */
  final void setGameState(int state)
  {
    switch (state)
    {
      case 0:
        showText(introString);
        if (gameMode != 4)
        {
          restoreMusic();
        }
        break;
      case 1:
        setPlayState(1);
        if (gameMode != 4 && gameMode != 5)
        {
          restoreMusic();
        }
        // 300-millisecond lead-in.
        stateEndTime = gameTime + 300;
        break;
      case 2:
      case 3:
        if (gameMode == 5)
        {
          restoreMusic();
        }
        // Play starts; stateEndTime marks the end of the 3000-millisecond level-name typing.
        stateEndTime = gameTime + 3000;
        setPlayState(2);
        break;
      case 4:
        stateEndTime = gameTime;
        playMusic(-1);
        break;
      case 5:
        stage.setState(Stage.STATE_PRE);
        break;
      case 6:
      {
        stateEndTime = gameTime;
        // Finishing a level with a life left advances the achievements tied to that level, and
        // those for shield use, pickups and campaign progress.
        if (lives > 0)
        {
          if (level == achievementLevel[0])
          {
            progressAchievement(0);
          }
          else if (level == achievementLevel[1])
          {
            progressAchievement(1);
          }
          else if (level == achievementLevel[2])
          {
            progressAchievement(2);
          }
          else if (level == achievementLevel[3])
          {
            progressAchievement(3);
          }
          else if (level == achievementLevel[4])
          {
            progressAchievement(4);
          }
        }
        if (!achievementUnlocked[32] && lives > 0 && level >= 12)
        {
          progressAchievement(32);
        }
        if (!achievementUnlocked[33] && level >= 24 && lives > 0)
        {
          progressAchievement(33);
        }
        if (achievementLevel[27] == level && !shieldUsed && lives > 0)
        {
          progressAchievement(27);
        }
        if (achievementLevel[26] == level && shieldUses < 2 && lives > 0)
        {
          progressAchievement(26);
        }
        if (achievementLevel[28] == level && pickupCount == 0)
        {
          progressAchievement(28);
        }
        if (achievementLevel[29] == level && pickupsSpawned > 0 && lives > 0 && pickupsSpawned == pickupCount)
        {
          progressAchievement(29);
        }
        if (gameMode == 5)
        {
          // A better medal also marks the lower rows: medal 1 sets rows 0 to 2, medal 2 rows 1 and
          // 2, medal 3 row 2 only.
          int medal = GameLogic.medalFor(logic.levelIndex, totalScore);
          int stageIndex = logic.levelIndex;
          switch (medal)
          {
            case 1:
              medalLevels[0][stageIndex] = true;
              medalLevels[1][stageIndex] = true;
              medalLevels[2][stageIndex] = true;
              break;
            case 2:
              medalLevels[1][stageIndex] = true;
              medalLevels[2][stageIndex] = true;
              break;
            case 3:
              medalLevels[2][stageIndex] = true;
              break;
            default:
              break;
          }
          // A row filled for all five stages progresses achievement 38, 37 or 36.
          for (int i = 0; i < 3; i++)
          {
            int all = 1;
            for (int j = 0; j < 5; j++)
            {
              if (!medalLevels[i][j])
              {
                all = 0;
                break;
              }
            }
            if (all != 0)
            {
              switch (i)
              {
                case 0:
                  progressAchievement(38);
                  break;
                case 1:
                  progressAchievement(37);
                  break;
                case 2:
                  progressAchievement(36);
                  break;
                default:
                  break;
              }
            }
          }
        }
        // Replaces the stateEndTime set above, so the level end lasts 700 milliseconds.
        stateEndTime = gameTime + 700;
        if (playState != 5)
        {
          setPlayState(6);
        }
        setCameraState(2);
        break;
      }
      case 7:
        // Closing text: a shield that is out is recalled, and weapons turn off.
        if (shieldState == 1)
        {
          toggleShield();
        }
        setWeaponMode(5);
        showText(353);
        break;
      default:
        break;
    }
    // Stored last, after the entry actions.
    gameState = state;
  }

  /**
   * Replays the track stopped by playMusic(-1), unless it is already current, and then forgets it.
   */
  private void restoreMusic()
  {
    if (pendingMusic != -1 && pendingMusic != musicId)
    {
      playMusic(pendingMusic);
      pendingMusic = -1;
    }
  }

  /**
   * Switches weapon, loading shot data from table 241 (columns: width, height, x and y velocity,
   * interval, sprite), and resets the fire timers and boost.
   */
  final void setWeaponMode(int mode)
  {
    if (weaponMode == 2 && mode != 2)
    {
      // the remaining death wave targets go off one after another
      for (int i = 0; i < deathWaveTimes.size; i++)
      {
        // Leaving trap mode sets off the remaining traps one tick apart: with three traps, now,
        // +60 and +120 milliseconds.
        deathWaveTimes.set(i, gameTime + i * 60);
      }
    }

    switch (mode)
    {
      case 0:
        barrierHeight = 0;
        barrierTarget = 0;
        barrierRect.set(playerScreenPos.x - 1500, playerScreenPos.y - 750 - barrierHeight, 3000, barrierHeight);
        break;
      case 1:
        loadShotType(1);
        repelStep = 0;
        break;
      case 2:
        deathWaveDistance = 0;
        lastDeathWavePos.set(-20000, -20000);
        break;
      case 4:
      {
        shieldUsed = true;
        shieldUses++;
        int type = 2;
        if (shieldDirection == 1)
        {
          type = 3;
        }
        else if (shieldDirection == 2)
        {
          type = 4;
        }
        else if (shieldDirection == 3)
        {
          type = 5;
        }
        // Shield shot rows 2 to 5 follow shieldDirection 0 to 3.
        shieldFireInterval = ResourceManager.getValueAt(241, type, 4);
        int width = ResourceManager.getValueAt(241, type, 0);
        int height = ResourceManager.getValueAt(241, type, 1);
        int velocityX = ResourceManager.getValueAt(241, type, 2);
        int velocityY = ResourceManager.getValueAt(241, type, 3);
        int sprite = ResourceManager.getValueAt(241, type, 5);
        shieldShotShape.set(-width / 2, -height / 2, width, height);
        shieldShotVelocity.set(velocityX, velocityY);
        shieldShotSprite = sprite;
      }
      // the shield also uses the normal shot
      case 3:
        // Case 4 falls through here, so the two-way mode also loads normal shot 0.
        loadShotType(0);
        break;
      default:
        break;
    }

    weaponMode = mode;
    // The next updateWeapon tick fires at once.
    fireTimer = fireInterval;
    shieldFireTimer = 0;
    fireBoost = 0;
  }

  /**
   * Fills the main shot template from row type of table 241.
   */
  private static void loadShotType(int type)
  {
    fireInterval = ResourceManager.getValueAt(241, type, 4);
    int width = ResourceManager.getValueAt(241, type, 0);
    int height = ResourceManager.getValueAt(241, type, 1);
    int velocityX = ResourceManager.getValueAt(241, type, 2);
    int velocityY = ResourceManager.getValueAt(241, type, 3);
    int sprite = ResourceManager.getValueAt(241, type, 5);
    shotShape.set(-width / 2, -height / 2, width, height);
    shotVelocity.set(velocityX, velocityY);
    shotSprite = sprite;
  }

  /**
   * Enters a player state, then lets logic override the weapon: logic.state 1 forces mode 5, and
   * logic.state 3 forces mode 2.
   */
  final void setPlayState(int state)
  {
    switch (state)
    {
      case 0:
      case 1:
        // The sprite waits just below the screen until it rises in state 1.
        playerScreenPosAlt.x = centerX;
        playerScreenPosAlt.y = screenHeight + ResourceManager.getTableHeight(21);
        shieldState = 0;
        setWeaponMode(3);
        break;
      case 2:
        stateTimer = 0;
        dirX = 0;
        // A new life starts at the bottom centre, world (0, 10000), with the stick at its bottom
        // stop.
        dirY = 13;
        playerScreenPos.x = 0;
        playerScreenPos.y = 10000;
        playerScreenPosAlt.x = viewCenterX;
        playerScreenPosAlt.y = getViewBottom();
        dirPrevX = dirX;
        dirPrevY = dirY;
        shieldState = 0;
        setWeaponMode(3);
        bombKills = 0;
        break;
      case 4:
      {
        // the player dies and sets off a bomb
        startBomb(playerScreenPos);
        stateTimer = 0;
        Point point = Point.obtain();
        for (int i = 0; i < 10; i++)
        {
          // Ten explosions ring the death spot at shrinking distances: 2000 for i = 0 down to 380
          // for i = 9.
          randomDirection(point, (100 - i * i) * 20);
          spawnExplosion(playerScreenPos.x + point.x, playerScreenPos.y + point.y);
        }
        Point.release();
        if (shieldState == 1)
        {
          spawnExplosion(shieldPos.x, shieldPos.y);
        }
        lives--;
        shieldState = 0;
        setWeaponMode(5);
        break;
      }
      case 5:
        // -1000 delays the first blink of the prompt, and the stars count from this frame.
        blinkTimer = -1000;
        blinkOn = false;
        starsStartFrame = frameCount;
        break;
      default:
        break;
    }

    playState = state;

    // Applied after the state's own setWeaponMode, so it wins.
    switch (logic.state)
    {
      case 1:
      {
        switch (state)
        {
          case 2:
            logic.setOption(3);
            break;
          case 5:
            logic.setOption(1);
            break;
          default:
            break;
        }
        logic.engine.setWeaponMode(5);
        return;
      }
      case 3:
        logic.engine.setWeaponMode(2);
        break;
      default:
        break;
    }
  }

  /**
   * Converts a pixel point to world units; result may be the same object as point.
   */
  final void screenToWorld(Point point, Point result)
  {
    result.x = toWorldX(point.x);
    result.y = toWorldY(point.y);
  }

  /**
   * With mapWidth 208, x = 10000 gives viewCenterX + 104, the right edge.
   */
  static int toScreenX(int x)
  {
    return viewCenterX + x * mapWidth / 20000;
  }

  static int toScreenY(int y)
  {
    return viewCenterY + y * mapHeight / 20000;
  }

  /**
   * Inverse of toScreenX, truncated toward zero.
   */
  static int toWorldX(int x)
  {
    return (x - viewCenterX) * 20000 / mapWidth;
  }

  static int getViewCenterX()
  {
    return viewCenterX;
  }

  static int getViewCenterY()
  {
    return viewCenterY;
  }

  static int getViewWidth()
  {
    return mapWidth;
  }

  static int getViewHeight()
  {
    return mapHeight;
  }

  static int getViewLeft()
  {
    return viewCenterX - (mapWidth >> 1);
  }

  static int getViewTop()
  {
    return viewCenterY - (mapHeight >> 1);
  }

  static int getViewRight()
  {
    return viewCenterX + (mapWidth >> 1);
  }

  static int getViewBottom()
  {
    return viewCenterY + (mapHeight >> 1);
  }

  static int toWorldY(int y)
  {
    return (y - viewCenterY) * 20000 / mapHeight;
  }

  /**
   * Adds an explosion at a world point; its centre is kept in pixels ×1024, jittered by up to
   * 16000 (about 15.6 pixels).
   */
  final void spawnExplosion(int x, int y)
  {
    explosionAge.addInt(0);
    randomDirection(explosionDirA.nextPoint(), explosionSpeedA);
    randomDirection(explosionDirB.nextPoint(), explosionSpeedB);
    Point center;
    randomDirection(center = explosionCenters.nextPoint(), 16000);
    center.add(toScreenX(x) << 10, toScreenY(y) << 10);
  }

  /**
   * Puffs are kept in plain pixels.
   */
  final void spawnPuff(int x, int y)
  {
    puffPositions.nextPoint().set(toScreenX(x), toScreenY(y));
    puffAge.addInt(0);
  }

  /**
   * Blasts are kept in world units, starting at radius 0.
   */
  private static void spawnBlast(int x, int y, int maxRadius, int hits)
  {
    blastCenters.nextPoint().set(x, y);
    blastMaxRadius.addInt(maxRadius);
    blastRadius.addInt(0);
    blastHits.addInt(hits);
  }

  /**
   * The four shot lists must shrink together.
   */
  private static void removeShot(int index)
  {
    shotRects.removeAt(index);
    shotVelocities.removeAt(index);
    shotSprites.removeAt(index);
    shotTimes.removeAt(index);
  }

  /**
   * The bomb flash is centred on the death point, converted to pixels.
   */
  final void startBomb(Point position)
  {
    bombStage = 0;
    bombScreenPos.x = toScreenX(position.x);
    bombScreenPos.y = toScreenY(position.y);
  }

  /**
   * Removes enemy index and counts it for achievements. A destroyed enemy also counts for score
   * and streak, drops pickups and chains the death of the head's body; an escape (destroyed false)
   * resets the path streak.
   */
  private void killEnemy(int index, Steering enemy, boolean destroyed)
  {
    killCount++;
    // achievements
    if (gameMode != 1)
    {
      // Outside mode 1 these progress on every removal, escapes included.
      progressAchievement(5);
      progressAchievement(6);
      switch (enemy.typeData[4])
      {
        case 1:
          progressAchievement(8);
          break;
        case 2:
          progressAchievement(9);
          break;
        case 3:
          progressAchievement(7);
          break;
        case 4:
          progressAchievement(10);
          break;
        case 5:
          progressAchievement(11);
          break;
        default:
          break;
      }
    }

    switch (weaponMode)
    {
      case 0:
        progressAchievement(13);
        break;
      case 1:
        progressAchievement(14);
        break;
      case 2:
        progressAchievement(16);
        break;
      default:
        break;
    }

    // Achievement 12 follows once 5 to 11 are all unlocked.
    if (achievementUnlocked[5] && achievementUnlocked[6] && achievementUnlocked[7] && achievementUnlocked[8]
        && achievementUnlocked[9] && achievementUnlocked[10] && achievementUnlocked[11])
    {
      progressAchievement(12);
    }

    int path = enemy.path;
    if (destroyed)
    {
      int lastKill;
      // Kills on one path within 1000 milliseconds of each other extend its streak; otherwise it
      // restarts at 1.
      if ((lastKill = pathLastKillTime[path]) != -1 && gameTime - lastKill <= 1000)
      {
        pathKillStreak[path]++;
      }
      else
      {
        pathKillStreak[path] = 1;
      }

      switch (enemy.turnDelay)
      {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        {
          switch (enemy.turnDelay)
          {
            case 2:
              spawnPickup(enemy.x, enemy.y, 3);
              break;
            case 3:
              spawnPickup(enemy.x, enemy.y, 0);
              break;
            case 4:
              spawnPickup(enemy.x, enemy.y, 1);
              break;
            case 5:
              spawnPickup(enemy.x, enemy.y, 2);
              break;
            default:
              break;
          }

          // the rest of the body dies one part after another
          int order = 1;
          // Every enemy on this path from index onward gets a countdown 1, 2, 3… in list order, so
          // the body goes one part per tick.
          int last = enemies.size - 1;
          for (int i = index; i <= last; i++)
          {
            Steering other;
            if ((other = enemies.getSteering(i)).path == path)
            {
              other.lifeTimer = order;
              order++;
            }
          }
          break;
        }
        default:
          break;
      }

      addScore(enemy.typeData[3]);
      spawnExplosion(enemy.x, enemy.y);
    }
    else
    {
      pathKillStreak[path] = 0;
    }

    // Removing the last enemy of a path frees the slot and pays 250 for a looping path, 500 for a
    // chasing one and 1000 for an exiting one, times the streak. Five kills in a row on an exiting
    // path give 5000.
    pathEnemyCount[path]--;
    if (pathEnemyCount[path] > 0)
    {
      pathLastKillTime[path] = gameTime;
    }
    else
    {
      int streak = pathKillStreak[path];
      int points = 250;
      int loop;
      if ((loop = pathLoopIndex[path]) == -1)
      {
        points = 500;
      }
      else if (loop == -2)
      {
        points = 1000;
      }
      if (streak > 0)
      {
        int noPopup;
        switch (logic.state)
        {
          case 1:
          case 3:
            noPopup = 1;
            break;
          default:
            noPopup = 0;
            break;
        }
        if (noPopup == 0)
        {
          addScorePopup(points, streak, enemy.x, enemy.y);
        }
      }
    }

    // Removal comes last, because the loop above scans from index.
    enemies.removeAt(index);
  }

  /**
   * Drops a 3000-square pickup at a world point; type 1 gives sprite 29, type 2 sprite 30, any
   * other sprite 28.
   */
  private static void spawnPickup(int x, int y, int type)
  {
    pickupFlags.addInt(0);
    int sprite = 28;
    if (type == 1)
    {
      sprite = 29;
    }
    else if (type == 2)
    {
      sprite = 30;
    }
    pickupSprites.addInt(sprite);
    pickupRects.nextRect().set(x - 1500, y - 1500, 3000, 3000);
    pickupsSpawned++;
  }

  private static void removePickup(int index)
  {
    pickupSprites.removeAt(index);
    pickupRects.removeAt(index);
    pickupFlags.removeAt(index);
  }

  /**
   * Scores points × count and shows the popup at a spot snapped to a 3-column, 11-row grid over
   * the field, skipping spots already taken.
   */
  final void addScorePopup(int points, int count, int x, int y)
  {
    addScore(points * count);
    scoreValues.addInt(packDigits(points));
    scoreMultipliers.addInt(packDigits(count));
    scoreExpiry.addInt(gameTime + 1200);

    // x = 5000 gives column 1, the right third, and y = -2000 gives row -2.
    int column = MathUtil.clamp(x / 3333, -1, 1);
    int screenX = column * (mapWidth / 3) + viewCenterX;
    int row = MathUtil.clamp(y / 909, -5, 5);
    int screenY = row * (mapHeight / 11) + viewCenterY;

    // step away from popups already at that spot
    int shown = scoreY.size;
    // Tries offsets of 0, -1, +1, -2 and +2 rows in turn as the alternating steps add up, stopping
    // at the first free spot. After as many tries as there are popups, the last spot is kept.
    for (int i = 0; i <= shown; i++)
    {
      if ((i & 1) == 0)
      {
        screenY += i * mapHeight / 11;
      }
      else
      {
        screenY -= i * mapHeight / 11;
      }

      int taken = 0;
      for (int j = 0; j < shown; j++)
      {
        if (scoreX.ints[j] == screenX)
        {
          if (scoreY.ints[j] == screenY)
          {
            taken = 1;
            break;
          }
        }
      }
      if (taken == 0)
      {
        break;
      }
    }
    scoreX.addInt(screenX);
    scoreY.addInt(screenY);
  }

  static void addScore(int points)
  {
    levelScore += points;
    totalScore += points;
  }

  /**
   * Appends a shot: the shape moved ahead by part/1024 of one tick's velocity, then placed at (x,
   * y).
   */
  private static void fireShot(Rect shape, Point velocity, int sprite, int x, int y, int part)
  {
    Rect rect;
    (rect = shotRects.nextRect()).assign(shape);
    rect.move(velocity.x * part >> 10, velocity.y * part >> 10);
    rect.move(x, y);
    shotVelocities.nextPoint().set(velocity.x, velocity.y);
    shotSprites.addInt(sprite);
    shotTimes.addInt(gameTime);
  }

  /**
   * Creates a group's enemies on a path, spacing ticks apart behind delay; rotations cycles the
   * enemy type before creation.
   */
  final void spawnGroup(int groupType, int rotations, int path, int delay, int headType)
  {
    int offset = 0;
    int spacing = ResourceManager.getValueAt(237, groupType, 0);
    int hasHead = ResourceManager.getValueAt(237, groupType, 3);
    int enemyType = ResourceManager.getValueAt(237, groupType, 1);
    int count = ResourceManager.getValueAt(237, groupType, 2);
    int blinkBits = ResourceManager.getValueAt(120, enemyType, 3);
    // Each rotation turns type 1 into 2, 2 into 3, 3 into 1, and swaps 4 and 5; other types stay.
    while (rotations-- > 0)
    {
      switch (enemyType)
      {
        case 1:
          enemyType = 2;
          continue;
        case 2:
          enemyType = 3;
          continue;
        case 3:
          enemyType = 1;
          continue;
        case 4:
          enemyType = 5;
          continue;
        case 5:
          enemyType = 4;
          continue;
        default:
          continue;
      }
    }

    int x = pathPoints[path][0];
    int y = pathPoints[path][1];
    // Spacing 3 with delay 60 gives spawnY values of -60, -63, -66 and so on; in a headed group
    // only the first enemy is a head.
    for (int i = 0; i < count; i++)
    {
      Steering enemy;
      (enemy = addEnemy(path, enemyType, blinkBits, x, y, 0)).spawnY = -offset - delay;
      if (hasHead == 1 && i == 0)
      {
        // only the first enemy of the group is the head
        switch (headType)
        {
          case 1:
            enemy.turnDelay = 3;
            break;
          case 2:
            enemy.turnDelay = 4;
            break;
          case 3:
            enemy.turnDelay = 5;
            break;
          default:
            // Head type 0 or an unknown type gives the fixed marker 1.
            enemy.turnDelay = 1;
            break;
        }
      }
      else
      {
        enemy.turnDelay = 0;
      }
      offset += spacing;
    }
  }

  /**
   * Takes the next Steering object from enemies and sets it up; only the enemy list is accepted.
   */
  static Steering addEnemy(int path, int type, int blinkBits, int x, int y, int moveMode)
  {
    if (enemies.dataType != 32)
    {
      throw new RuntimeException("WRONG DATATYPE! You may only add elements of type 'Enemy' to this collection");
    }
    Steering enemy;
    (enemy = (Steering) enemies.nextObject()).x = x;
    enemy.y = y;
    enemy.path = path;
    enemy.blinkBits = blinkBits;
    enemy.typeData = enemyTypes[type];
    enemy.mode = moveMode;
    // The enemy never expires on its own.
    enemy.lifeTimer = Integer.MAX_VALUE;
    // Counting here claims the path slot, and -1 makes the first kill start a new streak.
    pathEnemyCount[path]++;
    pathLastKillTime[path] = -1;
    return enemy;
  }

  /**
   * Turns a stretch of a stored point table into control points: each point is transformed by one
   * of eight 2×2 matrices, shifted, optionally mirrored, and its time turned into a tick number
   * that rises by at least one per point.
   */
  static void buildPath(int pointTable, int first, int last, int orientation, int dx, int dy, int speed, boolean mirrored, int[] out)
  {
    int count = last - first + 1;
    byte[] matrices = ResourceManager.getBytes(160);
    int m = orientation * 4;
    byte m00 = matrices[m];
    byte m01 = matrices[m + 1];
    byte m10 = matrices[m + 2];
    byte m11 = matrices[m + 3];
    int lastTime = -1;
    short[] points = ResourceManager.getShorts(pointTable);
    for (int i = 0; i < count; i++)
    {
      int p = (first + i) * 3;
      short px = points[p];
      short py = points[p + 1];
      int time = (points[p + 2] << 10) / 1024;
      int x = m00 * px + m01 * py;
      int y = m10 * px + m11 * py;
      // points on the edge of the field stay there
      if (x != 20000 && x != -20000)
      {
        x += dx;
      }
      if (y != 20000 && y != -20000)
      {
        y += dy;
      }
      if (mirrored)
      {
        x = -x;
      }
      int step;
      // tick = time × 100 / (speed × 60), so time 1200 at speed 10 gives tick 200; a value not
      // above the previous tick becomes one past it.
      if ((step = time * 100 / (speed * 60)) >= lastTime + 1)
      {
        lastTime = step;
      }
      else
      {
        lastTime++;
      }
      out[i * 3] = x;
      out[i * 3 + 1] = y;
      out[i * 3 + 2] = lastTime;
    }
  }

  /**
   * Smooths control points into a free path slot and decides what follows its last point. The slot
   * counts as taken only once spawnGroup adds enemies, so each call must be followed by its
   * spawnGroup before the next createPath.
   */
  protected final int createPath(int[] source, int count, int unused)
  {
    int path = findFreePath();
    int[] points = pathPoints[path];
    int length = pathFinder.computePath(source, count, points);
    pathTrailProgress[path] = 1;
    pathLengths[path] = length;

    int lastX = points[length << 1];
    int lastY = points[(length << 1) + 1];
    int loop = -1;
    if (lastX != 20000 && lastX != -20000 && lastY != 20000 && lastY != -20000)
    {
      // a path ending inside the field loops back to the matching point
      int match = -1;
      // Searches up to three points before the end for a point equal to the final one; if none
      // matches, loop stays -1 and enemies then chase the player.
      for (int i = 0; i <= (length << 1) - 6; i += 2)
      {
        int x = points[i];
        int y = points[i + 1];
        if (lastX == x && lastY == y)
        {
          match = i / 2;
          break;
        }
      }
      if (match >= 0)
      {
        loop = match;
      }
    }
    else
    {
      // A path that ends on the field edge sends its enemies flying off.
      loop = -2;
    }
    pathLoopIndex[path] = loop;
    return path;
  }

  /**
   * Returns the lowest slot with no live enemies; throws when all 20 are in use.
   */
  static int findFreePath()
  {
    for (int i = 0; i < 20; i++)
    {
      if (pathEnemyCount[i] == 0)
      {
        return i;
      }
    }
    throw new RuntimeException("ERROR! exceeded number of paths!");
  }

  static int countFreePaths()
  {
    int count = 0;
    for (int i = 0; i < 20; i++)
    {
      if (pathEnemyCount[i] == 0)
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Tests a world point against the player's defences in the order barrier, blasts, traps, shots,
   * and reports the first that catches it. Each catch has a side effect: the barrier shrinks, the
   * blast counts a hit, the trap goes off, or the shot is used up.
   */
  final boolean hitAt(int x, int y, boolean fromEnemy)
  {
    if (weaponMode == 0 && barrierRect.contains(x, y) && isInKillBounds(x, y))
    {
      // A hit cuts the barrier target by 250/1024, and to no more than the hit point's height:
      // 10000 becomes 7559, or less if the point is lower.
      barrierTarget -= barrierTarget * 250 >> 10;
      int gap;
      if ((gap = barrierRect.bottom - y) < barrierTarget)
      {
        barrierTarget = gap;
      }
      return true;
    }

    for (int i = blastCenters.size - 1; i >= 0; i--)
    {
      int radius = blastRadius.ints[i];
      int radiusSq = radius * radius;
      Point center = blastCenters.getPoint(i);
      int dx = x - center.x;
      int dy = y - center.y;
      if (dx * dx + dy * dy < radiusSq)
      {
        int hits = blastHits.ints[i];
        blastHits.set(i, hits + 1);
        return true;
      }
    }

    if (deathWaveRects.size > 0)
    {
      for (int i = deathWaveRects.size - 1; i >= 0; i--)
      {
        Rect rect;
        if ((rect = deathWaveRects.getRect(i)).contains(x, y) && isInKillBounds(x, y))
        {
          spawnBlast(x, y, 4000, 1);
          deathWaveRects.removeAt(i);
          deathWaveTimes.removeAt(i);
          return true;
        }
      }
    }

    for (int i = shotRects.size - 1; i >= 0; i--)
    {
      Rect rect;
      if ((rect = shotRects.getRect(i)).contains(x, y) && isInKillBounds(x, y))
      {
        int sprite = shotSprites.ints[i];
        onShotHit(x, y, sprite, fromEnemy);
        boostFire(shotTimes.ints[i], sprite);
        removeShot(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Applies a shot's hit effect: sprite 40 bursts into a 5000 blast with one hit counted, and
   * sprites 45 to 48 progress achievement 15 when fromEnemy is false.
   */
  private void onShotHit(int x, int y, int sprite, boolean fromEnemy)
  {
    switch (sprite)
    {
      case 40:
        spawnBlast(x, y, 5000, 1);
        return;
      case 45:
      case 46:
      case 47:
      case 48:
        if (!fromEnemy)
        {
          progressAchievement(15);
        }
        break;
      default:
        break;
    }
  }

  /**
   * False outside killBounds, leaving a puff when the point is still within outerBounds.
   */
  private boolean isInKillBounds(int x, int y)
  {
    if (!killBounds.contains(x, y))
    {
      if (outerBounds.contains(x, y))
      {
        spawnPuff(x, y);
      }
      return false;
    }
    return true;
  }

  /**
   * A shot that hits within 750 milliseconds boosts fire by up to 256: age 0 gives 256, 375
   * milliseconds gives 128. Sprites 39 and 40 boost the main fire, others the shield fire; both
   * cap at 1024.
   */
  private static void boostFire(int shotTime, int sprite)
  {
    // a quick hit speeds up the firing
    int age;
    if ((age = gameTime - shotTime) > 750)
    {
      return;
    }
    int boost = (1024 - (age << 10) / 750) * 256 >> 10;
    if (sprite != 39 && sprite != 40)
    {
      if ((shieldFireBoost += boost) > 1024)
      {
        shieldFireBoost = 1024;
      }
    }
    else if ((fireBoost += boost) > 1024)
    {
      fireBoost = 1024;
      return;
    }
  }

  /**
   * Tests a world rectangle against the same defences as hitAt. Type 0 stops at the first hit and
   * returns true. Type 1 goes through everything, adds a puff per hit and returns whether anything
   * hit. Other types only apply the side effects and return false.
   */
  final boolean hitRect(Rect rect, byte type, boolean unused)
  {
    boolean hit = false;
    int stop = type == 0 ? 1 : 0;
    int report = type == 1 ? 1 : 0;

    // The barrier top is also cut down to the rectangle's bottom.
    if (weaponMode == 0 && barrierRect.intersects(rect))
    {
      if (report == 0)
      {
        barrierTarget -= barrierTarget * 250 >> 10;
      }
      int gap;
      if ((gap = barrierRect.bottom - rect.bottom) < 0)
      {
        gap = 0;
      }
      if (gap < barrierTarget)
      {
        barrierTarget = gap;
      }
      barrierRect.top = barrierRect.bottom - barrierTarget;
      if (stop != 0)
      {
        return true;
      }
      if (report != 0)
      {
        hit = true;
        spawnPuff(barrierRect.getCenterX() + MathUtil.random(-500, 500), barrierRect.top + MathUtil.random(-500, 500));
      }
    }

    if (blastCenters.size > 0)
    {
      int x = rect.getCenterX();
      int y = rect.getCenterY();
      for (int i = blastCenters.size - 1; i >= 0; i--)
      {
        int radius = blastRadius.ints[i];
        int radiusSq = radius * radius;
        Point center = blastCenters.getPoint(i);
        int dx = x - center.x;
        int dy = y - center.y;
        if (dx * dx + dy * dy < radiusSq)
        {
          if (stop != 0)
          {
            return true;
          }
          if (report != 0)
          {
            hit = true;
            spawnPuff(x + center.x >> 1, y + center.y >> 1);
          }
        }
      }
    }

    if (deathWaveRects.size > 0)
    {
      for (int i = deathWaveRects.size - 1; i >= 0; i--)
      {
        Rect wave;
        if ((wave = deathWaveRects.getRect(i)).intersects(rect))
        {
          int x = wave.getCenterX();
          int y = wave.getCenterY();
          spawnBlast(x, y, 4000, 1);
          deathWaveRects.removeAt(i);
          deathWaveTimes.removeAt(i);
          if (stop != 0)
          {
            return true;
          }
          if (report != 0)
          {
            hit = true;
            spawnPuff(x, y);
          }
        }
      }
    }

    Rect shot = Rect.obtain();
    for (int i = shotRects.size - 1; i >= 0; i--)
    {
      shot.assign(shotRects.getRect(i));
      int age;
      // Shots under 500 milliseconds old are scaled down for this test, so a 250-millisecond-old
      // shot counts at half size.
      if ((age = gameTime - shotTimes.ints[i]) < 500)
      {
        // new shots grow to full size
        int scaled = age << 10;
        shot.scale(scaled / 500, scaled / 500);
      }
      if (shot.intersects(rect))
      {
        int y = shot.getCenterY();
        int x = shot.getCenterX();
        int sprite = shotSprites.ints[i];
        onShotHit(x, y, sprite, true);
        boostFire(shotTimes.ints[i], sprite);
        removeShot(i);
        if (stop != 0)
        {
          Rect.release();
          return true;
        }
        if (report != 0)
        {
          hit = true;
          spawnPuff(x, y);
        }
      }
    }
    Rect.release();
    return hit;
  }

  /**
   * Draws text in a 3×3-point stroke font. Width and height are the character size in ×1024
   * pixels; anchor bit 1 centres the text, 8 right-aligns it, 2 centres it vertically and 32
   * aligns its bottom.
   */
  private void drawVectorText(DrawTarget target, char[] text, int length, int width, int height, int x, int y, int anchor)
  {
    // a 3x3 grid of glyph points
    for (int i = 0; i < 3; i++)
    {
      // Grid columns sit at 0, width/2 and width in whole pixels, and rows likewise.
      int column = i * width >> 11;
      glyphX[i] = column;
      glyphX[i + 3] = column;
      glyphX[i + 6] = column;
    }
    for (int i = 0; i < 3; i++)
    {
      int row = i * height >> 11;
      glyphY[i * 3] = row;
      glyphY[i * 3 + 1] = row;
      glyphY[i * 3 + 2] = row;
    }

    // The advance is 1.25 character widths, leaving a quarter-width gap; alignment measures the
    // text without its trailing gap.
    int advance = width * 1280 >> 10;
    int penX = x << 10;
    int penY = y << 10;
    if ((anchor & 1) != 0)
    {
      penX -= (length * width * 1280 >> 10) - (advance - width) >> 1;
    }
    else if ((anchor & 8) != 0)
    {
      penX -= (length * width * 1280 >> 10) - (advance - width);
    }
    if ((anchor & 2) != 0)
    {
      penY -= height >> 1;
    }
    else if ((anchor & 0x20) != 0)
    {
      penY -= height + 1;
    }

    for (int i = 0; i < length; i++)
    {
      char c = text[i];
      int glyphLeft = penX >> 10;
      int glyphTop = penY >> 10;
      int start = 0;
      int end = 0;
      // Each case selects a range of the stroke table, read in pairs of grid indices from start
      // through end; some digits reuse letter strokes, and unknown characters leave a blank.
      switch (c)
      {
        case '+':
          start = 242;
          end = 245;
          break;
        case ',':
        case '-':
          start = 246;
          end = 247;
          break;
        case '.':
          start = 240;
          end = 241;
          break;
        case '0':
          start = 102;
          end = 109;
          break;
        case '1':
          start = 64;
          end = 69;
          break;
        case '2':
          start = 190;
          end = 199;
          break;
        case '3':
          start = 200;
          end = 207;
          break;
        case '4':
          start = 208;
          end = 213;
          break;
        case '5':
          start = 138;
          end = 147;
          break;
        case '6':
          start = 214;
          end = 223;
          break;
        case '7':
          start = 224;
          end = 227;
          break;
        case '8':
          start = 8;
          end = 17;
          break;
        case '9':
          start = 228;
          end = 235;
          break;
        case ':':
          start = 236;
          end = 239;
          break;
        case 'A':
          start = 0;
          end = 7;
          break;
        case 'B':
          start = 8;
          end = 17;
          break;
        case 'C':
          start = 18;
          end = 23;
          break;
        case 'D':
          start = 24;
          end = 33;
          break;
        case 'E':
          start = 34;
          end = 41;
          break;
        case 'F':
          start = 42;
          end = 47;
          break;
        case 'G':
          start = 48;
          end = 57;
          break;
        case 'H':
          start = 58;
          end = 63;
          break;
        case 'I':
          start = 64;
          end = 69;
          break;
        case 'J':
          start = 70;
          end = 75;
          break;
        case 'K':
          start = 76;
          end = 83;
          break;
        case 'L':
          start = 84;
          end = 87;
          break;
        case 'M':
          start = 88;
          end = 95;
          break;
        case 'N':
          start = 96;
          end = 101;
          break;
        case 'O':
          start = 102;
          end = 109;
          break;
        case 'P':
          start = 110;
          end = 117;
          break;
        case 'Q':
          start = 118;
          end = 127;
          break;
        case 'R':
          start = 128;
          end = 137;
          break;
        case 'S':
          start = 138;
          end = 147;
          break;
        case 'T':
          start = 148;
          end = 151;
          break;
        case 'U':
          start = 152;
          end = 157;
          break;
        case 'V':
          start = 158;
          end = 165;
          break;
        case 'W':
          start = 166;
          end = 173;
          break;
        case 'X':
          start = 174;
          end = 177;
          break;
        case 'Y':
          start = 178;
          end = 183;
          break;
        case 'Z':
          start = 184;
          end = 189;
          break;
        default:
          break;
      }
      while (start < end)
      {
        byte from = glyphLines[start++];
        byte to = glyphLines[start++];
        target.drawLine(glyphX[from] + glyphLeft, glyphY[from] + glyphTop, glyphX[to] + glyphLeft, glyphY[to] + glyphTop);
      }
      penX += advance;
    }
  }

  /**
   * Loads the head of the banner queue and resets all banner motion and colour; the banner stays
   * idle when the queue is empty.
   */
  private static void startBanner()
  {
    if (bannerQueue[0] > -2)
    {
      bannerState = 0;
    }
    else
    {
      bannerState = -1;
    }
    bannerTimer = 0;

    if (bannerQueue[0] == -2)
    {
      return;
    }

    if (bannerQueue[0] == -1)
    {
      bannerString = bannerQueueString[0];
    }
    else
    {
      bannerString = achievementBannerString[bannerQueue[0]];
    }

    bannerStartX = centerX << 10;
    bannerStartY = 0;
    bannerX = bannerStartX;
    bannerY = 0;
    bannerStartWidth = screenWidth << 10;
    bannerWidth = 0;
    bannerXStep = MathUtil.divide(-bannerStartX, 12288);
    bannerWidthStep = MathUtil.divide(bannerStartWidth, 12288);
    // The steps are tripled after the division.
    bannerXStep += bannerXStep << 1;
    bannerWidthStep += bannerWidthStep << 1;
    bannerChars = 0;
    bannerLength = Strings.getText(bannerString).length();
    bannerSlideInEnd = 12;
    // For a 10-character text the phases end at ticks 12, 22, 47 and 59.
    bannerEnd = (bannerHoldEnd = (bannerTextEnd = 12 + bannerLength) + 25) + 12;

    // the banner colour fades to black while sliding out
    int color = hsv.packedRgbToHsv(levelColor);
    // Takes the level colour as HSV packed h, s, v, halves its value and converts back. The
    // channels become ×1024 fixed point and fade to 0 over the 12 slide-out ticks.
    int red = color >> 16;
    int green = color >> 8 & 0xff;
    int blue = (color & 0xff) >> 1;
    int dark;
    int redFixed = ((dark = hsv.hsvToRgb(red, green, blue)) & 0xff0000) >> 6;
    int greenFixed = (dark & 0xff00) << 2;
    int blueFixed = (dark & 0xff) << 10;
    bannerRedStep = -redFixed / 12;
    bannerGreenStep = -greenFixed / 12;
    bannerBlueStep = -blueFixed / 12;
    bannerRed = redFixed;
    bannerGreen = greenFixed;
    bannerBlue = blueFixed;
  }

  /**
   * Adds one step of progress unless the achievement is already unlocked. Up-counting achievements
   * unlock on reaching the goal and down-counting ones on falling to it; unlocking records the id
   * for this level and may queue a banner.
   */
  final void progressAchievement(int id)
  {
    int step = achievementStep[id];
    if (!achievementUnlocked[id])
    {
      achievementsChanged = true;
      int sign = achievementDirection[id] == 0 ? 1 : -1;
      achievementProgress[id] += step * sign;
      if (sign > 0 && achievementProgress[id] >= achievementGoal[id])
      {
        achievementUnlocked[id] = true;
        if (achievementShowsBanner[id])
        {
          queueAchievementBanner(id);
        }
        unlockedCount++;
        unlockedAchievements[unlockedCount] = id;
      }
      if (sign < 0 && achievementProgress[id] <= achievementGoal[id])
      {
        achievementUnlocked[id] = true;
        if (achievementShowsBanner[id])
        {
          queueAchievementBanner(id);
        }
        unlockedCount++;
        unlockedAchievements[unlockedCount] = id;
      }
    }
  }

  /**
   * -2 in every slot marks the queue empty.
   */
  private static void clearBanners()
  {
    for (int i = 0; i < bannerQueue.length; i++)
    {
      bannerQueue[i] = -2;
      bannerQueueString[i] = -2;
      bannerQueueImage[i] = -2;
      bannerQueueFrame[i] = -2;
    }
  }

  /**
   * Uses the first empty slot; a full queue drops the banner.
   */
  private static void queueAchievementBanner(int id)
  {
    for (int i = 0; i < bannerQueue.length; i++)
    {
      if (bannerQueue[i] == -2)
      {
        bannerQueue[i] = id;
        bannerQueueString[i] = -2;
        bannerQueueImage[i] = -2;
        bannerQueueFrame[i] = -2;
        return;
      }
    }
  }

  /**
   * Queues a custom banner with the given frame in the first empty slot; a full queue drops it.
   */
  static void queueBanner(int string, int image, int frame)
  {
    for (int i = 0; i < bannerQueue.length; i++)
    {
      if (bannerQueue[i] == -2)
      {
        bannerQueue[i] = -1;
        bannerQueueString[i] = 350;
        bannerQueueImage[i] = 83;
        bannerQueueFrame[i] = frame;
        return;
      }
    }
  }

  /**
   * Reads table 239 into the achievement arrays, creates the banner queue and fills the
   * placeholders in the texts.
   */
  protected final void initAchievements()
  {
    achievementCount = ResourceManager.getHeight(239);

    bannerQueue = new int[5];
    bannerQueueString = new int[5];
    bannerQueueImage = new int[5];
    bannerQueueFrame = new int[5];

    clearBanners();

    achievementDirection = new int[achievementCount];
    achievementStep = new int[achievementCount];
    achievementStart = new int[achievementCount];
    achievementGoal = new int[achievementCount];
    achievementProgress = new int[achievementCount];
    achievementBannerString = new int[achievementCount];
    achievementTitleString = new int[achievementCount];
    achievementDescString = new int[achievementCount];
    achievementUnlocked = new boolean[achievementCount];
    achievementHidden = new boolean[achievementCount];
    unlockedAchievements = new int[achievementCount];
    achievementShowsBanner = new boolean[achievementCount];
    achievementThreshold = new int[achievementCount];
    achievementIcon = new int[achievementCount];
    achievementLevel = new int[achievementCount];

    medalLevels = new boolean[3][5];

    for (int i = 0; i < achievementCount; i++)
    {
      achievementBannerString[i] = ResourceManager.getValueAt(239, i, 0);
      achievementTitleString[i] = ResourceManager.getValueAt(239, i, 1);
      achievementDescString[i] = ResourceManager.getValueAt(239, i, 2);
      achievementStart[i] = ResourceManager.getValueAt(239, i, 8);
      achievementGoal[i] = ResourceManager.getValueAt(239, i, 9);
      achievementStep[i] = ResourceManager.getValueAt(239, i, 7);
      achievementDirection[i] = ResourceManager.getValueAt(239, i, 5);
      achievementIcon[i] = ResourceManager.getValueAt(239, i, 3);
      achievementThreshold[i] = ResourceManager.getValueAt(239, i, 10);
      achievementHidden[i] = ResourceManager.getValueAt(239, i, 6) == 1;
      achievementShowsBanner[i] = ResourceManager.getValueAt(239, i, 4) == 1;
      achievementLevel[i] = ResourceManager.getValueAt(239, i, 11);

      achievementProgress[i] = achievementStart[i];

      // Texts tied to no level show the threshold, or the goal when the threshold is not positive;
      // level texts show the section name.
      if (Strings.hasPlaceholder(achievementTitleString[i]))
      {
        if (achievementLevel[i] == -1)
        {
          Strings.setParameter(achievementTitleString[i], Integer.toString(achievementThreshold[i] > 0 ? achievementThreshold[i] : achievementGoal[i]));
        }
        else
        {
          Strings.setParameter(achievementTitleString[i], Strings.getText(getSectionString(achievementLevel[i])));
        }
      }

      if (Strings.hasPlaceholder(achievementDescString[i]))
      {
        if (achievementLevel[i] == -1)
        {
          Strings.setParameter(achievementDescString[i], Integer.toString(achievementThreshold[i] > 0 ? achievementThreshold[i] : achievementGoal[i]));
        }
        else
        {
          Strings.setParameter(achievementDescString[i], Strings.getText(getSectionString(achievementLevel[i])));
        }
      }
    }
  }

  /**
   * Done once every character has been revealed.
   */
  private static boolean isTextDone()
  {
    if (textTimer > Strings.getText(textString).length())
    {
      return true;
    }
    return false;
  }

  /**
   * Wraps the text to seven eighths of the screen width in font 1 and restarts the typing.
   */
  private static void showText(int string)
  {
    textString = string;
    textLines = Strings.wrapText(string, 1, screenWidth * 7 / 8);
    textTimer = 0;
  }

  /**
   * Picks the tutorial for campaign levels 0 to 4 or for the current mode, and points string 83 at
   * it (-1 when none).
   */
  protected static void selectTutorial()
  {
    int string = -1;
    tutorialId = -1;
    if (gameMode == 0)
    {
      if (level == 0)
      {
        tutorialId = 4;
        string = 325;
      }
      else if (level == 1)
      {
        tutorialId = 5;
        string = 326;
      }
      else if (level == 2)
      {
        tutorialId = 6;
        string = 327;
      }
      else if (level == 3)
      {
        tutorialId = 7;
        string = 328;
      }
      else if (level == 4)
      {
        tutorialId = 8;
        string = 329;
      }
    }
    else if (gameMode == 1)
    {
      tutorialId = 9;
      string = 330;
    }
    else if (gameMode == 2)
    {
      tutorialId = 10;
      string = 331;
    }
    else if (gameMode == 3)
    {
      tutorialId = 11;
      string = 332;
    }
    else if (gameMode == 4)
    {
      tutorialId = 12;
      string = 333;
    }
    else if (gameMode == 5)
    {
      tutorialId = 13;
      string = 334;
    }
    Strings.aliasText(83, string);
  }

  static int currentLevel()
  {
    return level;
  }

  static void setLevel(int level)
  {
    Game.level = level;
  }

  static int getGameTime()
  {
    return gameTime;
  }

  public static int getWeaponMode()
  {
    return weaponMode;
  }

  /**
   * A non-negative id plays and records the track; a negative id stops the music and keeps the
   * stopped id for restoreMusic.
   */
  public final void playMusic(int id)
  {
    if (id >= 0)
    {
      musicStopped = false;
      musicId = id;
      super.playSound(id);
    }
    else
    {
      // stopped music comes back with restoreMusic()
      if (musicId != -1)
      {
        pendingMusic = musicId;
      }
      musicId = -1;
      musicStopped = true;
      stopSound();
    }
  }

  /**
   * Random vector of the given length from an angle between 0 and 1023, with sin and cos scaled by
   * 1024.
   */
  static void randomDirection(Point point, int length)
  {
    int angle;
    int sin = MathUtil.sin(angle = MathUtil.random(1024));
    int cos = MathUtil.cos(angle);
    point.x = sin * length >> 10;
    point.y = cos * length >> 10;
  }

  /**
   * Consumes a pending fire press when there is one; anyKeyPressed and escapeReleased also count
   * as confirm.
   */
  protected final boolean isConfirmPressed()
  {
    if (!consumeFireKeys() && !anyKeyPressed && !escapeReleased)
    {
      return false;
    }
    return true;
  }

  /**
   * Linear mix with a weight from 0 to 1024: 0 gives high and 1024 gives low. Low 60, high 480 and
   * weight 256 give 375.
   */
  private static int blend(int low, int high, int weight)
  {
    return low * weight + high * (1024 - weight) >> 10;
  }

  /**
   * Sets the section name into strings 9 to 13, then returns the string for the level's place in
   * the first row of table 270 whose last level is not below it. With rows 0–4 and 5–9, level 7
   * gives index 2, which is string 11.
   */
  private int getSectionString(int level)
  {
    applySectionName(worldOf(level));
    int rows = ResourceManager.getHeight(270);
    int index = 0;
    for (int i = 0; i < rows; i++)
    {
      int first = ResourceManager.getValueAt(270, i, 0);
      if (level - first <= ResourceManager.getValueAt(270, i, 1) - first)
      {
        index = level - first;
        break;
      }
    }
    return sectionStrings[index];
  }

  /**
   * Row of table 270 whose first-to-last range holds the level, or 0 when none does.
   */
  protected static int worldOf(int level)
  {
    int rows = ResourceManager.getHeight(270);
    for (int i = 0; i < rows; i++)
    {
      int first = ResourceManager.getValueAt(270, i, 0);
      int last = ResourceManager.getValueAt(270, i, 1);
      if (level >= first && level <= last)
      {
        return i;
      }
    }
    return 0;
  }

  /**
   * Column 2 of the section row is the name shared by the five section strings.
   */
  protected static void applySectionName(int section)
  {
    int name = ResourceManager.getValueAt(270, section, 2);
    Strings.setArg(9, name);
    Strings.setArg(10, name);
    Strings.setArg(11, name);
    Strings.setArg(12, name);
    Strings.setArg(13, name);
  }

  /**
   * Packs decimal digits with the least significant in the lowest nibble and the count in the top
   * nibble: 1250 gives 0x40001250, and 0 packs to no digits.
   */
  private static int packDigits(int value)
  {
    // one digit per nibble, the digit count in the top nibble
    int packed = 0;
    int digits = 0;
    int rest = value;
    while (rest > 0)
    {
      packed |= rest % 10 << (digits << 2);
      rest /= 10;
      digits++;
    }
    return packed | digits << 28;
  }

  /**
   * Opaque colour from channels clamped to 0–255.
   */
  public static int rgb(int r, int g, int b)
  {
    return 0xff000000 | MathUtil.clamp(r, 0, 255) << 16 | (MathUtil.clamp(g, 0, 255) << 8 | MathUtil.clamp(b, 0, 255));
  }
}
