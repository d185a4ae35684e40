/*
 * Runs one level of a side-scrolling game in which the player launches things from roadside items
 * at a car that drives, with two companions, toward the track end. update(delta) reads keys first,
 * then steps animations on a 100 ms tick, then moves the camera, car, obstacles, projectiles and
 * dropped vehicles; paint draws the same static state from back to front and then the HUD and
 * overlays. Every piece of state is a static field shared by the constructor, initLevel, update,
 * paint and the preview methods. The constructor must run once after the sprites load, and
 * initLevel must run before each level because it builds the item, piece and obstacle arrays. A
 * hit on the car sets powerTimer, which drains bonusTime; the level is cleared when bonusTime
 * reaches 0 and restarts if the car reaches finishX first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Positions, offsets and speeds are fixed point values with 10 fractional bits.
public final class GameScreen {
    /**
     * Height the pixel constants were laid out for; fallLimitY subtracts its difference from the
     * real screen height.
     */
    public static int designHeight = 320;
    /**
     * Player car sheet. playerState picks its sequence, so sequence 0 plays while driving and
     * sequence 1 plays after a hit until it wraps to frame 0.
     */
    public static Animation carSprite;
    public static byte playerState;
    /**
     * Sheet shared by the two companions (sequences 0 to 3, one per mood), the obstacles (sequence
     * 5) and the grab animation (sequence 6).
     */
    public static Animation companionSprite;
    /**
     * Theme sheet replaced by loadLevelTheme. drawScenery tiles frames 3 to 8 and the per-level
     * frames, clouds use frames 9 to 11 and the single drifting object uses frame 12.
     */
    public static Animation trackSprite;
    public static byte trackFrame;
    /**
     * Source of the roadside pieces. Each of its animations is one piece kind, so initLevel takes
     * pieceKindCount from its animation count.
     */
    public static Animation roadSprite;
    /**
     * Three item sheets, chosen per item kind through spriteIndexOf. Sheets 0 and 1 also hold the
     * projectile sequences, and sheet 2 holds the car, truck and bike sequences.
     */
    public static Animation[] sprites = new Animation[3];
    /**
     * Maps an item kind (an itemStates value divided by 4) to its sheet: kinds 0 to 2 use sheet 0,
     * kinds 3 and 4 use sheet 1, and kinds 5 to 7 use sheet 2.
     */
    public static final int[] spriteIndexOf = {0, 0, 0, 1, 1, 2, 2, 2};
    /**
     * Picture shown over the play area when a level ends. transitionStep is its sequence and
     * transitionFrame is its frame.
     */
    public static Animation transitionSprite;
    public static boolean inTransition;
    /**
     * True while the even transition sequence plays. Key 64 is ignored until tickAnimations moves
     * on to the next odd step and clears this flag.
     */
    public static boolean transitionDone;
    public static byte transitionFrame;
    /**
     * Set to 0 when bonusTime runs out and to 2 when the car reaches finishX; tickAnimations adds
     * 1 when that even sequence wraps.
     */
    public static byte transitionStep;
    /**
     * Info panel sheet. drawInfoPanel shows the frame whose index is the panel item's kind, and
     * the width of frame 0 sets how far the panel slides.
     */
    public static Animation flatSprite;
    /**
     * Left edge of the view in track coordinates, in fixed point. handleInput keeps it between 0
     * and trackLength minus the screen width.
     */
    public static int cameraX;
    /**
     * Camera speed in fixed point per 100 units of delta. It is 9216 (9 px) when no move key is
     * held, and it grows by 1 px per 100 delta while a move key is held, up to 27648 (27 px).
     */
    public static int speed;
    /**
     * Track length in whole pixels, taken from levelLengths. Item, piece, obstacle and cloud
     * placement and the camera range are all based on it.
     */
    public static int trackLength;
    /**
     * Pixel x at which advanceCar ends the level, half a screen before the track end.
     */
    public static int finishX;
    /**
     * Fixed-point left edge of the player car. advanceCar moves it by 3 px per 100 delta.
     */
    public static int carX;
    /**
     * Fixed-point left edges of the companions. Their home slots are just left and just right of
     * the car, and advanceCar pulls a lagging companion back at double speed.
     */
    public static int leftCompanionX;
    public static int rightCompanionX;
    /**
     * Knock-out flags per companion. Allowed is false while the companion is knocked out, Warning
     * marks the first hit animation, and Locked marks the recovery animation, at whose end Allowed
     * becomes true again.
     */
    public static boolean leftLocked;
    public static boolean rightLocked;
    public static boolean leftWarning;
    public static boolean rightWarning;
    /**
     * Output slot of computePenalty: the knock-out length in animation ticks, or -1 when the hit
     * kind knocks nobody out.
     */
    public static int penaltyDuration;
    /**
     * Per companion, the knock-out length and the ticks counted so far; tickAnimations starts the
     * recovery once the count passes the length.
     */
    public static int leftPenaltyMax;
    public static int rightPenaltyMax;
    public static int leftPenaltyCount;
    public static int rightPenaltyCount;
    public static boolean leftAllowed;
    public static boolean rightAllowed;
    /**
     * Fixed-point start x of the car, chosen so that its first frame is centred on pixel 88.
     */
    public static int carStartX;
    /**
     * Fixed-point positions of obstacles that drift left and wrap to the track end. An obstacle
     * near an item makes tryGrab cancel that item's action.
     */
    public static int[] obstacleXs;
    public static byte obstacleCount;
    /**
     * Index of the obstacle held in place while its grab animation plays, or -1 when none is.
     */
    public static byte catchingObstacle;
    public static byte carAnimFrame;
    public static byte leftAnimFrame;
    public static byte rightAnimFrame;
    public static byte obstacleFrame;
    /**
     * Current animation frame of each roadside item, indexed like itemStates.
     */
    public static byte[] itemFrames;
    /**
     * Animation frame of each projectile slot. All projectile arrays have 10 slots, of which
     * itemCount are in use.
     */
    public static byte[] itemAnims = new byte[10];
    /**
     * Set when an obstacle grabs the item. tickAnimations clears it after 50 ticks counted in
     * itemCooldown, and until then handleInput ignores key 16 on this item.
     */
    public static boolean[] itemDisabled;
    public static byte[] itemCooldown;
    /**
     * Frame of HUD sequence 1, which is drawn over a disabled item.
     */
    public static byte[] itemAlpha;
    /**
     * Piece rows built by buildPieces: the pixel x, roadSprite animation id and current frame of
     * each piece, for the upper and lower rows.
     */
    public static short[] topPieceXs;
    public static short[] bottomPieceXs;
    public static short[] topPieceIds;
    public static short[] bottomPieceIds;
    public static byte[] topPieceFrames;
    public static byte[] bottomPieceFrames;
    /**
     * Time of the last animation tick. tickAnimations and tickPreview step frames only after more
     * than 100 ms have passed since it.
     */
    public static long lastTickMillis;
    public static byte pieceKindCount;
    /**
     * These hold screen-based y values until the constructor subtracts hudTop; after that they are
     * offsets inside the centred play area.
     */
    public static int topPieceY = Platform.screenHeight - 10 - 5;
    public static int bottomPieceY = Platform.screenHeight - 10;
    /**
     * One entry per roadside item. The value divided by 4 is the kind, meaning the levelCounts row
     * that placed it, and the value modulo 4 is the phase, which selects the animation within that
     * kind. Example: 13 is kind 3 in phase 1.
     */
    public static short[] itemStates;
    /**
     * Pixel x of each roadside item; unlike most positions it is not fixed point.
     */
    public static short[] itemXs;
    /**
     * Baseline at which roadside items are drawn and from which their projectiles start.
     */
    public static int horizonY = Platform.screenHeight;
    /**
     * The item nearest the screen centre within half a screen width, or -1; key 16 acts on it.
     */
    public static byte selectedItem;
    /**
     * Type of each projectile slot. On impact a moving type becomes its ending type: 0 to 1, 2 to
     * 3, 6 to 7 and 8 to 9. The ending types and type 5 are removed once their animation reaches
     * its last frame.
     */
    public static byte[] itemTypes = new byte[10];
    public static byte itemCount;
    /**
     * Fixed-point position and velocity of each projectile slot; velocities are per 100 units of
     * delta.
     */
    public static int[] itemPosX = new int[10];
    public static int[] itemPosY = new int[10];
    public static int[] itemVelX = new int[10];
    public static int[] itemVelY = new int[10];
    /**
     * True while key 16 holds an aim on a kind 3, 4 or 7 item. updateLift swings liftHeight during
     * the hold, and releasing the key launches.
     */
    public static boolean grabbing;
    /**
     * Fixed-point horizontal aim offset from the item. It swings between -61440 and 61440, that is
     * between -60 and 60 px.
     */
    public static int liftHeight;
    /**
     * Aim direction: true means liftHeight grows and false means it shrinks.
     */
    public static boolean liftDown;
    /**
     * Dodge result kept per type 5 projectile: -1 not yet decided, 0 dodged, 1 hit. This makes the
     * roll happen only once per projectile.
     */
    public static byte[] itemFlags = new byte[10];
    /**
     * Top-left corner of the power bar in pixels, set by initLevel from the frame of HUD sequence
     * 5.
     */
    public static short barLeft;
    public static short barTop;
    /**
     * Fixed-point slide offset of the power bar: 0 when the bar is fully shown, the bar frame
     * width when it is pushed off to the right.
     */
    public static int scrollX;
    /**
     * Inner height of the power bar in pixels; launch strength is measured against it.
     */
    public static int trackSpan;
    /**
     * Slide step of the bar per update: a fortieth of the screen width in fixed point.
     * updateScroll does not scale it by delta.
     */
    public static final int scrollStep = Platform.screenWidth / 40 << 10;
    /**
     * Slide state of the bar: -1 hidden, 0 sliding in, 1 sliding out, 2 shown.
     */
    public static byte scrollDir;
    /**
     * Marker speed: an eighth of trackSpan per 100 delta in fixed point, so one sweep across the
     * bar takes about eight updates of delta 100.
     */
    public static int gapWidth;
    /**
     * Fixed-point screen y of the power marker. The nearer it is to barTop, the stronger the
     * launch on release.
     */
    public static int markerY;
    public static boolean targetReached;
    /**
     * Bar mode of the newly selected item, set by updateSelectedItem: 1 for kinds 0 to 2, 2 for
     * kind 5, and -1 for kinds that use no bar.
     */
    public static byte nextPendingState;
    public static boolean waiting;
    /**
     * Bar mode in use, copied from nextPendingState when the bar starts to slide in.
     */
    public static byte pendingState;
    /**
     * Item whose launch animation is playing. tickAnimations spawns its projectile near the end of
     * that animation and sets this back to -1 when the animation wraps.
     */
    public static byte queuedItem;
    /**
     * Time still to drain, starting at the level's levelTimes entry. It drops by one per tick only
     * while powerTimer is positive, and when it reaches 0 the level is cleared.
     */
    public static int bonusTime;
    /**
     * Ticks of draining left. setPowerTimer overwrites it on each hit rather than adding to it.
     */
    public static short powerTimer;
    /**
     * While draining, blinkOn flips every third tick.
     */
    public static byte blinkCounter;
    public static boolean blinkOn;
    /**
     * Cars launched from kind 5 items. Each one falls to fallLimitY, waits carTimers ticks, then
     * rises away; carStates keeps its dodge result in the same way itemFlags does.
     */
    public static boolean hasCars;
    public static boolean[] carActive = new boolean[20];
    public static int[] carXs = new int[20];
    public static int[] carYs = new int[20];
    public static byte carCount;
    public static byte[] carFrames = new byte[20];
    public static int[] carTimers = new int[20];
    public static byte[] carFlags = new byte[20];
    public static boolean[] carReverse = new boolean[20];
    public static byte[] carStates = new byte[20];
    /**
     * Trucks launched from kind 6 items. truckDone is true while a slot waits for its item's
     * animation to return to frame 0, and truckSpeeds holds the vertical speed.
     */
    public static boolean hasTrucks;
    public static boolean[] truckDone = new boolean[20];
    public static int[] truckSpeeds = new int[20];
    public static int[] truckXs = new int[20];
    public static int[] truckYs = new int[20];
    public static short[] truckIds = new short[20];
    public static byte[] truckFrames = new byte[20];
    public static byte[] truckFlags = new byte[20];
    public static byte truckCount;
    /**
     * Width to the left of a truck's x in which the player car counts as hit.
     */
    public static int truckHitWidth;
    /**
     * Bikes launched from kind 7 items. bikeStops is the pixel x where a bike starts its braking
     * animation, and bikeStates keeps the dodge result for that bike.
     */
    public static boolean hasBikes;
    public static byte bikeCount;
    public static boolean[] bikeDone = new boolean[20];
    public static short[] bikeIds = new short[20];
    public static byte[] bikeFrames = new byte[20];
    public static int[] bikeSpeeds = new int[20];
    public static int[] bikeXs = new int[20];
    public static int[] bikeYs = new int[20];
    public static byte[] bikeFlags = new byte[20];
    public static byte[] bikeStates = new byte[20];
    public static int[] bikeStops = new int[20];
    public static boolean[] bikeBraking = new boolean[20];
    /**
     * Scroll offsets of the four far scenery layers; drawScenery subtracts them from each tile
     * row's start x.
     */
    public static int layer5Scroll;
    public static int layer6Scroll;
    public static int layer7Scroll;
    public static int layer8Scroll;
    /**
     * Fixed-point offsets of the ground surface, hill and front layers; updateBgParallax keeps
     * each one within one tile width.
     */
    public static int surfaceScroll;
    public static int hillScroll;
    public static int frontScroll;
    /**
     * Ground fill colour per theme, indexed by levelTrack minus 1.
     */
    public static final int[] groundColors = {7504012, 9536875, 13272120};
    /**
     * Index of the level being played. After the final story level it is raised to levelCount,
     * which is why the drawing code clamps it.
     */
    public static byte currentLevel;
    /**
     * Number of items of each kind a level places: the row is the item kind and the column is the
     * level. Example: level 0 gets 8 items of kind 0, 6 of kind 1 and 7 of kind 3, and none of the
     * other kinds.
     */
    public static int[][] levelCounts = {{8, 7, 6, 5, 3, 3, 2, 2, 1, 2, 0, 2, 1, 3, 2, 1, 0, 5, 0, 0, 10, 3, 3, 10},
            {6, 4, 5, 3, 6, 2, 3, 4, 4, 5, 6, 2, 1, 7, 5, 4, 2, 5, 2, 2, 7, 2, 3, 12},
            {0, 0, 0, 0, 0, 0, 0, 4, 1, 2, 2, 2, 0, 2, 1, 1, 0, 5, 1, 0, 4, 3, 3, 3},
            {7, 6, 5, 4, 6, 3, 4, 4, 6, 4, 3, 2, 1, 6, 5, 2, 2, 5, 1, 4, 6, 2, 3, 9},
            {0, 0, 0, 3, 5, 3, 4, 2, 2, 3, 3, 2, 1, 4, 3, 2, 0, 5, 0, 2, 3, 2, 3, 7},
            {0, 4, 3, 2, 2, 3, 4, 1, 3, 2, 2, 2, 5, 2, 2, 1, 0, 5, 0, 1, 4, 2, 3, 4},
            {0, 0, 0, 0, 0, 3, 2, 2, 2, 1, 3, 2, 2, 2, 1, 3, 0, 5, 0, 0, 3, 2, 3, 3},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 3, 2, 8, 2, 2, 1, 3, 5, 4, 1, 7, 2, 3, 6}};
    /**
     * Number of levels, one per column of levelCounts (24).
     */
    public static int levelCount = levelCounts[0].length;
    /**
     * Per level: the trackSprite frame of the front layer (roadOffsets) and of the hill layer
     * (roadFrameIds), plus the pixel trims that drawScenery uses to overlap them
     * (roadHeightOffsets, roadPadding).
     */
    public static int[] roadOffsets = {0, 0, 20, 19, 18, 0, 0, 0, 0, 20, 18, 19, 18, 0, 20, 0, 19, 0, 18, 18, 18, 19, 20,
            19};
    public static int[] roadFrameIds = {13, 1, 15, 14, 15, 16, 1, 15, 17, 14, 13, 14, 14, 16, 15, 17, 13, 1, 15, 13, 14,
            14, 15, 13};
    public static int[] roadHeightOffsets = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            10, 10, 10, 10, 10};
    public static int[] roadPadding = {22, 22, 15, 19, 25, 22, 22, 22, 22, 15, 25, 19, 25, 22, 15, 22, 19, 22, 25, 25, 25,
            19, 15, 19};
    /**
     * Theme 1 to 3 of each level. It selects the track sheet row, the sky colours and the ground
     * colour.
     */
    public static int[] levelTrack = {1, 1, 1, 3, 2, 1, 1, 1, 2, 2, 3, 2, 1, 3, 2, 3, 2, 1, 1, 3, 2, 3, 3, 1};
    /**
     * Per level: the track length in pixels, the time to drain (levelTimes) and the number of
     * obstacles (levelObstacles).
     */
    public static int[] levelLengths = {3300, 3150, 3200, 3000, 3100, 2200, 2350, 3050, 2200, 2750, 2150, 1800, 1700,
            1400, 1750, 3200, 1250, 4300, 1600, 1100, 5100, 3600, 2200, 6000};
    public static int[] levelTimes = {50, 60, 80, 80, 100, 50, 75, 100, 100, 100, 100, 75, 100, 100, 100, 100, 50, 200,
            80, 50, 300, 150, 200, 300};
    public static int[] levelObstacles = {1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 2, 2, 1, 2, 4, 0, 5, 3, 4, 10, 6, 7, 10};
    /**
     * Sky gradient colours per theme, indexed by levelTrack minus 1.
     */
    public static final int[] levelColorsA = {15005439, 16777205, 16776960};
    public static final int[] levelColorsB = {9098495, 14388300, 16711680};
    /**
     * One flag per level, saved and loaded with the game record; level select only starts levels
     * whose flag is set.
     */
    public static boolean[] levelCleared;
    /**
     * The 50 clouds: fixed-point x, pixel y, frame id and drift speed per 100 delta for each.
     */
    public static int[] bgXs = new int[50];
    public static int[] bgYs = new int[50];
    public static byte[] bgIds = new byte[50];
    public static int[] bgSpeeds = new int[50];
    public static int skyColorTop = 15005439;
    public static int skyColorBottom = 9098495;
    /**
     * Position of the single drifting object drawn from trackSprite frame 12.
     */
    public static int bgX;
    public static int bgY;
    /**
     * Strength of the last kind 1 throw, taken from the marker. It scales both the knock-out
     * length and the drain time that the projectile causes.
     */
    public static int throwPower;
    /**
     * Fixed-point x of the info panel; it is negative while the panel is slid off the left edge.
     */
    public static int panelX;
    /**
     * Slide step of the panel: a tenth of the screen width per 100 delta.
     */
    public static final int panelStep = Platform.screenWidth / 10 << 10;
    /**
     * Panel slide state: -1 at rest, 1 sliding out, 0 sliding in. nextPanelItem is the item whose
     * panel follows the slide-out.
     */
    public static byte panelState;
    public static byte nextPanelItem;
    public static byte panelItem;
    public static Animation hudSprite;
    public static byte hudFrameA;
    public static byte hudFrameB;
    public static byte hudLeftFrame;
    public static byte hudRightFrame;
    public static byte dodgeFrame;
    public static boolean dodgeShown;
    public static byte grabFrame;
    public static byte selectFrame;
    /**
     * Width in pixels of the window around an item inside which an obstacle cancels that item's
     * action.
     */
    public static final int grabRange = Platform.screenWidth / 4;
    /**
     * Pixel x of the grab animation, centred on the grabbed item; grabbedItem is that item, or -1.
     */
    public static int grabOffset;
    public static int grabAnimFrame;
    public static int grabbedItem;
    /**
     * Start-of-level text. Text 41 blinks until any key is pressed, and the world does not move
     * meanwhile.
     */
    public static boolean introActive;
    public static byte introTextId;
    public static int introBlinkTicks;
    public static boolean introBlink;
    /**
     * Live projectiles from kinds 3 and 4. Each entry holds the projectile slot in its low 8 bits
     * and the item kind above them, so only one projectile per such kind is in flight at a time.
     */
    public static byte itemRefCount;
    public static int[] itemRefs = new int[10];
    /**
     * Horizontal speed given to kind 0 and kind 2 projectiles, derived from the marker height.
     */
    public static int dropOffset;
    /**
     * advanceCar does nothing while this is false.
     */
    public static boolean scrollEnabled;
    /**
     * Seconds played in this level; clockText is the same value in mm:ss form.
     */
    public static int levelTimer;
    public static byte clockTicks;
    public static String clockText;
    /**
     * Level choice screen shown instead of the play area. menuIndex is the level under the cursor,
     * and helpLines caches its wrapped help text.
     */
    public static boolean menuOpen;
    public static String[] helpLines;
    public static byte menuAnimFrame;
    public static byte menuArrowAnim = 36;
    public static boolean menuMoving;
    public static byte menuIndex = 0;
    /**
     * 0 follows the story: clearing a level saves and moves on. 1 replays single levels: it never
     * saves and starts only cleared levels.
     */
    public static byte menuMode;
    public static byte savedLevel;
    /**
     * Pictures of the current tutorial page for drawMenuSprites, with each picture's sequence held
     * in menuFrames.
     */
    public static Animation[] menuSprites;
    public static byte[] menuFrames;
    /**
     * Text id of the level's tutorial page, or -1 when the level has none.
     */
    public static byte pendingTextId;
    public static Popup infoDialog;
    public static boolean dialogOpen;
    /**
     * Number of dialog pages left. Each confirm lowers it and shows the page for the new value: 3
     * is the companion page, 2 the three-picture page, 1 the level card, and 0 closes the dialog.
     */
    public static byte menuStep;
    /**
     * Frame index that drawMenuSprites shows for every picture.
     */
    public static byte menuArg;
    /**
     * When true, the HUD selection marker is drawn under the middle picture.
     */
    public static boolean dialogFlag;
    /**
     * Theme currently held in trackSprite; loadLevelTheme reloads only when a level needs a
     * different one.
     */
    public static byte loadedTheme = 1;
    /**
     * Wrapped message for the name entry stage when a time qualifies; continueAfterName says
     * whether story play goes on afterwards.
     */
    public static String[] resultLines;
    public static boolean continueAfterName;
    public static Page bestTimesPage;
    /**
     * Set while loadLevelTheme builds a sheet, so that update skips those frames.
     */
    public static boolean loadingLevel;
    /**
     * Ending shown after the last story level. fadeY is the fixed-point height of the black
     * curtain; in endStage 0 the curtain grows, in stage 1 fadeOffset raises the transition
     * picture, and in stage 2 endLines is shown.
     */
    public static boolean endScreen;
    public static int fadeY;
    public static byte endStage;
    public static int fadeOffset;
    public static String[] endLines;
    /**
     * Height of the centred play area and its top and bottom screen y, set by layoutHud.
     */
    public static int hudHeight;
    public static int hudTop;
    public static int hudBottom;
    public static int playerY = Platform.screenHeight - 130;
    public static int obstacleY = Platform.screenHeight - 100;
    public static int aimY = Platform.screenHeight - 90;
    public static int groundY = Platform.screenHeight - 105;
    public static int cloudHeight = Platform.screenHeight - 240;
    /**
     * Lowest y a dropped car reaches: 160 on the 320-pixel design height, moved up by however much
     * shorter the real screen is.
     */
    public static int fallLimitY = 160 - (designHeight - Platform.screenHeight);
    /**
     * Counters increased by less and swap.
     */
    private static long compareOps = 0L;
    private static long swapOps = 0L;
    /**
     * Load progress scaled to 1024; paint shows a progress bar until it reaches 1024.
     */
    private static int loadProgress = 1024;

    /**
     * Needs carSprite, companionSprite, roadSprite, hudSprite, flatSprite and sprites[] to be loaded
     * first. The screen-relative y values are shifted up by hudTop once, so they become offsets
     * inside the centred play area.
     */
    public GameScreen() {
        infoDialog = new Popup();
        infoDialog.book = GameController.getTextBundle();
        // Computed before initLevel runs, because initLevel copies carStartX into carX. Example: a
        // 30 px wide car gives 88 - 15 = 73 px, stored as 73 << 10.
        carStartX = 88 - carSprite.frameWidth(0, 0) / 2 << 10;
        carX = carStartX;
        leftCompanionX = carX - (companionSprite.frameWidth(0, 0) << 10);
        rightCompanionX = carX + (carSprite.frameWidth(0, 0) << 10);
        initBackground();
        leftAllowed = true;
        rightAllowed = true;
        scrollEnabled = true;
        // initLevel uses currentLevel's default of 0 and the sprite sizes. It also calls
        // initBackground again, this time with the level's track length.
        initLevel();
        currentLevel = 0;
        // layoutHud sets hudTop, which the following lines subtract. Each y value is shifted only
        // here, so constructing a second instance would shift them twice.
        layoutHud();
        playerY -= hudTop;
        obstacleY -= hudTop;
        aimY -= hudTop;
        groundY -= hudTop;
        fallLimitY -= hudTop;
        cloudHeight -= hudTop;
        topPieceY -= hudTop;
        bottomPieceY -= hudTop;
        horizonY -= hudTop;
    }

    /**
     * Builds the dialog pages shown before a story level. Levels 0, 1, 3, 5, 7 and 9 open with one
     * item picture and a text; every other level goes straight to the level card. For level 0,
     * menuStep 4 makes handleInput's dialog branch show the companion page, then the three-picture
     * page, then the level card. The other tutorial levels use menuStep 2, so a single confirm
     * leads to the level card.
     */
    private static void prepareTutorial(int level) {
        menuSprites = null;
        menuFrames = null;
        menuStep = 1;
        pendingTextId = -1;
        // The popup is reset before the page is chosen, so a level without a tutorial starts the
        // card on a cleared dialog.
        infoDialog.reset();
        dialogFlag = false;
        switch (level) {
            case 0:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[0];
                menuFrames[0] = 0;
                pendingTextId = 43;
                menuStep = 4;
                menuArg = 0;
                break;
            case 1:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[2];
                menuFrames[0] = 0;
                pendingTextId = 46;
                menuStep = 2;
                menuArg = 0;
                break;
            case 3:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[1];
                menuFrames[0] = 4;
                pendingTextId = 47;
                menuStep = 2;
                menuArg = 0;
                break;
            case 5:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[2];
                menuFrames[0] = 4;
                pendingTextId = 48;
                menuStep = 2;
                menuArg = 0;
                break;
            case 7:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[0];
                menuFrames[0] = 8;
                pendingTextId = 49;
                menuStep = 2;
                menuArg = 0;
                break;
            case 9:
                menuSprites = new Animation[1];
                menuFrames = new byte[1];
                menuSprites[0] = sprites[2];
                menuFrames[0] = 8;
                pendingTextId = 50;
                menuStep = 2;
                menuArg = 0;
                break;
            default:
                break;
        }
        // A text id set by a case means that a tutorial page opens first. Otherwise the level card
        // is shown at once.
        if (pendingTextId != -1) {
            infoDialog.setText(GameController.getTextBundle().getString(pendingTextId));
            return;
        }
        showLevelInfo();
    }

    /**
     * Resets all per-level state for currentLevel and rebuilds the obstacle, piece and item
     * arrays, so it must run before update or paint touch a new level. It also selects the item
     * nearest the screen centre and puts the power bar and info panel straight into their shown
     * state without sliding. Callers add the dialog, the tutorial or the theme load afterwards.
     */
    private static void initLevel() {
        endScreen = false;
        fadeOffset = 0;
        skyColorTop = levelColorsA[levelTrack[currentLevel] - 1];
        skyColorBottom = levelColorsB[levelTrack[currentLevel] - 1];
        menuOpen = false;
        itemRefCount = 0;
        dialogOpen = false;
        trackLength = levelLengths[currentLevel];
        // Example: level 0 has 3300 px, so on a 240 px screen the car must reach pixel 3180.
        finishX = trackLength - Platform.screenWidth / 2;
        pieceKindCount = (byte) roadSprite.animationCount();
        carX = carStartX;
        leftCompanionX = carX - (companionSprite.frameWidth(0, 0) << 10);
        rightCompanionX = carX + (carSprite.frameWidth(0, 0) << 10);
        lastTickMillis = System.currentTimeMillis();
        leftAnimFrame = 0;
        rightAnimFrame = 0;
        carAnimFrame = 0;
        obstacleXs = new int[levelObstacles[currentLevel]];
        obstacleCount = 0;
        if (obstacleXs.length > 0) {
            // Obstacles are spread evenly, with the first one at half a spacing. Example: a 3100
            // px track with 2 obstacles gives a spacing of 1550 px, so the obstacles sit at 775
            // and 2325 px.
            int spacing = trackLength / levelObstacles[currentLevel] << 10;
            obstacleXs[0] = spacing / 2;
            obstacleCount = 1;
            for (int i = 1; i < obstacleXs.length; i++) {
                obstacleXs[i] = obstacleXs[i - 1] + spacing;
                obstacleCount++;
            }
        }
        if (obstacleCount == -1) {
            obstacleCount = (byte) obstacleXs.length;
        }
        // buildPieces depends on trackLength and pieceKindCount, both set above.
        buildPieces();
        placeItems();
        // Clearing selectedItem and cameraX before updateSelectedItem makes it treat the nearest
        // item as a fresh selection and set its bar mode.
        selectedItem = -1;
        cameraX = 0;
        updateSelectedItem();
        // This overrides the slide-in that updateSelectedItem started, so the first panel appears
        // at once at x 0.
        panelState = -1;
        if (selectedItem == -1) {
            panelItem = -1;
            pendingState = -1;
            scrollDir = -1;
        } else {
            panelItem = selectedItem;
            // The same kind-to-mode mapping as updateSelectedItem. Kinds 0 to 2 and 5 show the bar
            // at once (scrollDir 2); other kinds leave it hidden.
            if (itemStates[selectedItem] / 4 == 0) {
                pendingState = 1;
                scrollDir = 2;
            } else if (itemStates[selectedItem] / 4 != 1 && itemStates[selectedItem] / 4 != 2) {
                if (itemStates[selectedItem] / 4 == 5) {
                    pendingState = 2;
                    scrollDir = 2;
                } else {
                    scrollDir = -1;
                }
            } else {
                pendingState = 1;
                scrollDir = 2;
            }
            panelX = 0;
        }
        // Runs after trackLength is set, so the clouds spread over the whole new track.
        initBackground();
        grabbing = false;
        waiting = false;
        queuedItem = -1;
        carCount = 0;
        truckCount = 0;
        bikeCount = 0;
        bonusTime = levelTimes[currentLevel];
        leftAllowed = true;
        rightAllowed = true;
        leftWarning = false;
        leftLocked = false;
        rightWarning = false;
        rightLocked = false;
        speed = 9216;
        itemCount = 0;
        playerState = 0;
        // Trucks are hit-tested over three quarters of the width of the last frame of their
        // sheet-2 sequence 7.
        truckHitWidth = sprites[2].frameWidth(7, sprites[2].frameCount(7) - 1) * 3 / 4;
        catchingObstacle = -1;
        grabbedItem = -1;
        // The bar's inner height is the frame height of HUD sequence 5 minus 4. barLeft places the
        // frame against the right screen edge using its box x, and barTop puts the bar's inner
        // part 4 px above hudBottom.
        trackSpan = hudSprite.frameHeight(5, 0) - 4;
        gapWidth = trackSpan / 8 << 10;
        barLeft = (short) (Platform.screenWidth - hudSprite.boxX(5, 0, 0) - hudSprite.frameWidth(5, 0));
        barTop = (short) (hudBottom - trackSpan - 4);
        // Every level starts with the blinking text 41, which handleInput dismisses on any key.
        introActive = true;
        introTextId = 41;
        scrollEnabled = true;
        inTransition = false;
        transitionDone = false;
        levelTimer = 0;
        clockTicks = 0;
        clockText = "00:00";
        blinkOn = true;
        dodgeShown = false;
    }

    /**
     * Reads the "Game" record written by saveGame: one level byte, then one boolean per level. It
     * returns 1 on success, and -1 when there is no record or reading fails. The chosen level is
     * set up through initLevel before the flags are read, so a read that fails partway leaves that
     * level prepared. levelCleared must already hold levelCount entries.
     */
    public static int loadGame() {
        DataInputStream stream = null;
        try {
            if ((stream = Platform.openRecord("Game")) == null) {
                return -1;
            }
            menuMode = 0;
            currentLevel = stream.readByte();
            savedLevel = currentLevel;
            menuIndex = currentLevel;
            initLevel();
            for (int i = 0; i < levelCount; i++) {
                levelCleared[i] = stream.readBoolean();
            }
        } catch (Exception ex) {
            return -1;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 1;
    }

    /**
     * Used after the final story level. It stores level 0 with the current cleared flags, so a
     * later load begins at the first level, then restores currentLevel for the caller. Afterwards
     * it clears screen flag 11 (which saveGame sets) and preselects entry 1 on page 0.
     */
    private static void saveAndRestart() {
        byte level = currentLevel;
        currentLevel = 0;
        saveGame();
        currentLevel = level;
        GameController.getScreen().setFlag(11, false);
        GameController.getScreen().getPage(0).selectedIndex = 1;
        savedLevel = 0;
    }

    /**
     * Level select (menuMode 1) never writes progress. Any exception leaves the old record in
     * place, and the caller is not told.
     */
    private static void saveGame() {
        try {
            if (menuMode == 1) {
                return;
            }
            GameController.getScreen().setFlag(11, true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeByte(currentLevel);
            for (int i = 0; i < levelCount; i++) {
                dos.writeBoolean(levelCleared[i]);
            }
            // The record layout must match loadGame: the level byte first, then levelCount
            // booleans.
            Platform.saveRecord("Game", os);
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Overwrites rather than adds, so a weaker hit that lands during a stronger drain shortens
     * what is left of it.
     */
    private static void setPowerTimer(int ticks) {
        powerTimer = (short) ticks;
    }

    /**
     * Loads the .sai/.sgs pair for name, scaled to the screen and using row 0; createSpriteFrame
     * passes a chosen row instead.
     */
    public static Animation createSprite(String name) {
        return new Animation(Platform.resourceContext(), name + ".sai", name + ".sgs", Platform.screenWidth,
                Platform.screenHeight, 0, null, Platform.spriteOptions());
    }

    public static Animation createSpriteFrame(String name, int row) {
        return new Animation(Platform.resourceContext(), name + ".sai", name + ".sgs", Platform.screenWidth,
                Platform.screenHeight, row, null, Platform.spriteOptions());
    }

    /**
     * Swings the aim by 30 px per 100 delta and turns it around at -60 and +60 px. Kinds 3 and 4
     * also snap their item frame to 0 or 4 at each end. Example: starting at 0 with delta 100, the
     * aim reaches -60 px after two updates and then climbs back.
     */
    private static void updateLift(int delta) {
        int step = 30720 * delta / 100;
        if (!liftDown) {
            liftHeight -= step;
            if (liftHeight <= -61440) {
                liftDown = true;
                liftHeight = -61440;
                if (itemStates[selectedItem] / 4 == 3 || itemStates[selectedItem] / 4 == 4) {
                    itemFrames[selectedItem] = 0;
                }
            }
        } else {
            liftHeight += step;
            if (liftHeight >= 61440) {
                liftDown = false;
                liftHeight = 61440;
                if (itemStates[selectedItem] / 4 == 3 || itemStates[selectedItem] / 4 == 4) {
                    itemFrames[selectedItem] = 4;
                }
            }
        }
    }

    /**
     * Moves the power bar by one scrollStep. Sliding in ends in the shown state. When sliding out
     * finishes, the queued bar mode is taken over and updateSelection slides the bar back in if
     * that mode needs it; otherwise a pending marker sweep is cancelled.
     */
    private static void updateScroll() {
        int step = scrollStep;
        if (scrollDir == 0) {
            scrollX -= step;
            if (scrollX <= 0) {
                scrollDir = 2;
                scrollX = 0;
            }
        } else if (scrollDir == 1) {
            scrollX += step;
            if (scrollX >> 10 >= hudSprite.frameWidth(5, 0)) {
                scrollX = hudSprite.frameWidth(5, 0);
                scrollDir = -1;
                pendingState = nextPendingState;
                if (pendingState != -1) {
                    updateSelection();
                    return;
                }
                waiting = false;
            }
        }
    }

    /**
     * Moves the power marker back and forth on the bar between barTop+1 and barTop+trackSpan-2. Type
     * 5 moves at a third of the normal speed.
     */
    private static void updateMarker(int delta) {
        int width = gapWidth;
        if (itemStates[selectedItem] / 4 == 5) {
            width = gapWidth / 3;
        }
        // Example: a trackSpan of 64 gives a gapWidth of 8 px, so at delta 100 the marker moves 8
        // px per update, or about 2.7 px for kind 5.
        int step = width * delta / 100;
        // The marker starts at the bottom with targetReached set (see setWaiting), so in practice
        // it moves upward.
        if (!targetReached) {
            markerY += step;
            if (markerY >> 10 >= barTop + trackSpan - 2) {
                markerY = barTop + trackSpan - 2 << 10;
                targetReached = true;
            }
        } else {
            markerY -= step;
            if (markerY >> 10 <= barTop + 1) {
                // With mode 0 the marker stops at the top and heads down again. In any other mode
                // it jumps back to the bottom, giving a repeating upward sweep.
                if (pendingState == 0) {
                    markerY = barTop + 1 << 10;
                    targetReached = false;
                    return;
                }
                markerY = barTop + trackSpan - 2 << 10;
            }
        }
    }

    /**
     * Chooses the bar's slide for a changed selection. A new mode with the bar hidden slides the
     * bar in at once. A new mode with the bar shown or moving slides it out first, and
     * updateScroll slides it in afterwards. No mode while the bar is shown or sliding in slides it
     * out. No mode while the bar is hidden or sliding out changes nothing.
     */
    private static void updateSelection() {
        if (nextPendingState != -1) {
            if (scrollDir == -1) {
                scrollDir = 0;
                scrollX = hudSprite.frameWidth(5, 0) << 10;
                pendingState = nextPendingState;
                return;
            }
        } else if (scrollDir != 2 && scrollDir != 0) {
            return;
        }
        scrollDir = 1;
    }

    /**
     * Starts a marker sweep at the bottom of the bar, which is the weakest position.
     */
    private static void setWaiting() {
        waiting = true;
        markerY = barTop + 1 + trackSpan - 2 << 10;
        targetReached = true;
    }

    /**
     * Reads keys for one update in priority order, each level returning early: level choice menu,
     * transition screen, pause, dialog pages, intro text, then play. During play, key 16 starts or
     * confirms the selected item's action and releasing it launches, while keys 4 and 8 scroll the
     * camera. A launch happens only when tryGrab finds no obstacle near the item.
     */
    private static void handleInput(int delta) {
        if (menuOpen) {
            if (!menuMoving) {
                // Keys 8 and 4 step through the levels only in level select, wrapping at both
                // ends. The help text is dropped so that drawLevelChoice wraps the new level's
                // text.
                if (Platform.isKeyDown(8) && menuMode == 1) {
                    menuArrowAnim = 36;
                    menuMoving = true;
                    menuIndex++;
                    if (menuIndex >= levelCount) {
                        menuIndex = 0;
                    }
                    helpLines = null;
                    return;
                }
                if (Platform.isKeyDown(4) && menuMode == 1) {
                    menuArrowAnim = 28;
                    menuMoving = true;
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = (byte) (levelCount - 1);
                    }
                    helpLines = null;
                    return;
                }
                // Story mode always starts the level under the cursor; level select starts it only
                // if it has been cleared.
                if ((menuMode == 0 || levelCleared[menuIndex]) && (Platform.isKeyDown(16) || Platform.isKeyDown(64))) {
                    Platform.resetKeys();
                    menuOpen = false;
                    currentLevel = menuIndex;
                    initLevel();
                    // Story levels open with their tutorial pages, and the dialog opens only when
                    // a tutorial page was set. Level select shows just the level card.
                    if (menuMode == 0) {
                        introActive = true;
                        introTextId = 41;
                        prepareTutorial(currentLevel);
                        if (menuSprites != null) {
                            dialogOpen = true;
                        }
                    } else {
                        showLevelInfo();
                    }
                    // Done after initLevel so that the theme sheet matches the chosen level before
                    // the first frame is drawn.
                    loadLevelTheme(menuIndex);
                    return;
                }
                // Key 128 leaves the menu in level select, and in story mode only when the current
                // level is level 0.
                if (Platform.isKeyDown(128) && (menuMode == 1 || currentLevel == 0)) {
                    Platform.resetKeys();
                    GameController.getScreen().setCurrentPage(0);
                    GameController.setStage(3);
                }
            }
            return;
        }
        // Key 64 ends the transition once its first sequence has finished. A bonusTime of 0 or
        // less means the car was drained in time, so the level is cleared; otherwise the same
        // level restarts with its card.
        if (inTransition) {
            if (Platform.isKeyDown(64)) {
                Platform.resetKeys();
                if (transitionDone) {
                    return;
                }
                inTransition = false;
                if (bonusTime <= 0) {
                    powerTimer = 0;
                    boolean qualified = GameController.qualifiesForScore(currentLevel, (short) levelTimer);
                    // In story mode clearing advances and saves, then reopens the level menu on
                    // the next level. The last level instead starts the end screen and raises
                    // currentLevel to levelCount.
                    if (menuMode == 0) {
                        if (currentLevel < levelCount - 1) {
                            levelCleared[currentLevel] = true;
                            currentLevel++;
                            savedLevel = currentLevel;
                            menuIndex = currentLevel;
                            saveGame();
                            menuArrowAnim = 36;
                            menuOpen = true;
                            menuMoving = true;
                            helpLines = null;
                        } else {
                            levelCleared[currentLevel] = true;
                            endScreen = true;
                            fadeY = 0;
                            endStage = 0;
                            saveAndRestart();
                            currentLevel++;
                        }
                    }
                    // A qualifying time goes to name entry (stage 5). In story mode currentLevel
                    // has already been advanced, so the title uses the previous index. Example:
                    // clearing index 2 leaves currentLevel at 3, and the text uses string 79 + 2.
                    if (qualified) {
                        if (menuMode == 0) {
                            continueAfterName = true;
                        } else {
                            continueAfterName = false;
                        }
                        int level;
                        if (menuMode == 1) {
                            level = currentLevel;
                        } else {
                            level = currentLevel - 1;
                        }
                        String text = GameController.getTextBundle().getString(35)
                                + GameController.getTextBundle().getString(79 + level) + "\n"
                                + GameController.getTextBundle().getString(40);
                        resultLines = GameController.getTextBundle().wrap(text, ' ', infoDialog.textWidth);
                        GameController.setStage(5);
                    } else if (menuMode == 1) {
                        initLevel();
                        showLevelInfo();
                    }
                    introActive = true;
                    return;
                }
                initLevel();
                showLevelInfo();
            }
            return;
        }
        // Pausing is not allowed while a dialog is open, because key 128 is then left to the
        // dialog branch.
        if (Platform.isKeyDown(128) && !dialogOpen) {
            GameController.pauseGame();
            Platform.resetKeys();
        }
        // Keys 1 and 2 scroll the dialog text. Key 16 or 64 lowers menuStep and shows the page for
        // its new value, as described on menuStep.
        if (dialogOpen) {
            Popup.tick(delta);
            if (!Platform.isKeyDown(16) && !Platform.isKeyDown(64)) {
                if (Platform.isKeyDown(1)) {
                    infoDialog.scrollUp(5);
                    return;
                }
                if (Platform.isKeyDown(2)) {
                    infoDialog.scrollDown(5);
                }
                return;
            }
            if (--menuStep == 0) {
                dialogOpen = false;
            } else if (menuStep == 1) {
                showLevelInfo();
            } else if (menuStep == 2) {
                menuSprites = new Animation[3];
                menuFrames = new byte[3];
                menuSprites[0] = sprites[0];
                menuFrames[0] = 4;
                menuSprites[1] = sprites[1];
                menuFrames[1] = 0;
                menuSprites[2] = sprites[0];
                menuFrames[2] = 0;
                pendingTextId = 45;
                menuArg = 0;
                dialogFlag = true;
                infoDialog.setText(GameController.getTextBundle().getString(pendingTextId));
                infoDialog.reset();
            } else if (menuStep == 3) {
                menuSprites = new Animation[3];
                menuFrames = new byte[3];
                menuSprites[0] = carSprite;
                menuFrames[0] = 0;
                menuSprites[1] = companionSprite;
                menuFrames[1] = 0;
                menuSprites[2] = companionSprite;
                menuFrames[2] = 5;
                pendingTextId = 44;
                menuArg = 1;
                infoDialog.setText(GameController.getTextBundle().getString(pendingTextId));
                infoDialog.reset();
            }
            Platform.resetKeys();
            return;
        }
        // Any key ends the intro, but only text 41 is dismissed; the key press is consumed either
        // way.
        if (introActive && Platform.hasInput()) {
            if (introTextId == 41) {
                introActive = false;
                Platform.notifyEvent();
            }
            Platform.resetKeys();
            return;
        }
        boolean moved = false;
        // Key 16 on the selected item, unless that item is the one an obstacle grabbed. Kinds 0, 1
        // and 2 start a marker sweep, and kind 5 also advances the item's phase. Kind 6 queues a
        // truck slot. Kinds 3, 4 and 7 start the aim swing. Disabled items do nothing.
        if (Platform.isKeyDown(16) && selectedItem != -1) {
            if (selectedItem != grabbedItem) {
                if (itemStates[selectedItem] / 4 == 0 && !itemDisabled[selectedItem]) {
                    if (!waiting && itemStates[selectedItem] % 4 == 0) {
                        setWaiting();
                    }
                } else if (itemStates[selectedItem] / 4 == 2 && !itemDisabled[selectedItem]) {
                    if (!waiting && itemStates[selectedItem] % 4 == 0) {
                        setWaiting();
                    }
                } else if (itemStates[selectedItem] / 4 == 5 && !itemDisabled[selectedItem]) {
                    if (!waiting && itemStates[selectedItem] % 4 == 0) {
                        boolean taken = false;
                        for (int i = 0; i < carCount; i++) {
                            if (carXs[i] == itemXs[selectedItem]) {
                                taken = true;
                                break;
                            }
                        }
                        if (!taken) {
                            itemStates[selectedItem]++;
                            itemFrames[selectedItem] = 0;
                            setWaiting();
                        }
                    }
                } else if (itemStates[selectedItem] / 4 == 6 && !itemDisabled[selectedItem]) {
                    if (itemStates[selectedItem] % 4 == 0) {
                        boolean taken = false;
                        for (int i = 0; i < truckCount; i++) {
                            if (truckIds[i] == selectedItem) {
                                taken = true;
                                break;
                            }
                        }
                        if (!taken) {
                            itemStates[selectedItem]++;
                            truckDone[truckCount] = true;
                            hasTrucks = true;
                            truckIds[truckCount] = (short) selectedItem;
                            truckFrames[truckCount] = 0;
                            itemFrames[selectedItem] = 0;
                            truckCount++;
                        }
                    }
                } else if (itemStates[selectedItem] / 4 == 7 && itemStates[selectedItem] % 4 == 0
                        && !itemDisabled[selectedItem]) {
                    boolean taken = false;
                    for (int i = 0; i < bikeCount; i++) {
                        if (bikeIds[i] == selectedItem) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken && !grabbing) {
                        grabbing = true;
                        startGrab();
                        itemFrames[selectedItem] = 0;
                        bikeDone[bikeCount] = true;
                    }
                } else if (itemStates[selectedItem] / 4 != 3 && itemStates[selectedItem] / 4 != 4
                        || itemDisabled[selectedItem]) {
                    if (!waiting && itemStates[selectedItem] / 4 == 1 && queuedItem == -1
                            && !itemDisabled[selectedItem]) {
                        setWaiting();
                    }
                } else {
                    // Kinds 3 and 4 allow one live projectile each. An itemRefs entry with the
                    // same kind blocks a new aim.
                    for (int i = 0; i < itemRefCount; i++) {
                        if (itemRefs[i] >> 8 == itemStates[selectedItem] / 4) {
                            return;
                        }
                    }
                    if (!grabbing) {
                        grabbing = true;
                        if (itemStates[selectedItem] % 4 == 0) {
                            startGrab();
                        }
                    }
                }
            }
        } else if (waiting && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 0) {
            if (tryGrab(selectedItem) == -1) {
                itemStates[selectedItem]++;
                itemFrames[selectedItem] = 0;
                queuedItem = selectedItem;
                dropOffset = (trackSpan - ((markerY >> 10) - barTop)) / 4 << 10;
            }
            waiting = false;
        } else if (waiting && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 2) {
            if (tryGrab(selectedItem) == -1) {
                itemStates[selectedItem]++;
                itemFrames[selectedItem] = 0;
                queuedItem = selectedItem;
                dropOffset = (trackSpan - ((markerY >> 10) - barTop)) / 3 / 2 << 10;
            }
            waiting = false;
        } else if (waiting && queuedItem == -1 && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 1
                && itemStates[selectedItem] % 4 == 0) {
            if (tryGrab(selectedItem) == -1) {
                itemStates[selectedItem]++;
                itemFrames[selectedItem] = 0;
                queuedItem = selectedItem;
                // Power from 0 to about 4. Example: with trackSpan 62 the divisor is (62 - 2) / 4
                // = 15, so a marker 2 px below the top gives 60 / 15 = 4.
                throwPower = (trackSpan - ((markerY >> 10) - barTop)) / ((trackSpan - 2) / 4);
            }
            waiting = false;
        } else if (waiting && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 5) {
            // A kind 5 release counts only in the upper half of the bar. The car spawns just above
            // the play area, directly over the item.
            if (tryGrab(selectedItem) == -1 && (markerY >> 10) - barTop < trackSpan / 2) {
                hasCars = true;
                carActive[carCount] = true;
                carXs[carCount] = itemXs[selectedItem];
                carYs[carCount] = -sprites[2].frameHeight(3, 0) + hudTop << 10;
                carFrames[carCount] = 0;
                carTimers[carCount] = (trackSpan - ((markerY >> 10) - barTop)) / (trackSpan / 8) * 20;
                // The wait before the car reverses grows by 10 ticks per twelfth of the half bar.
                // Example: trackSpan 96 gives a step of 4; a marker 8 px below the top gives (48 -
                // 8) / 4 + 3 = 13, so 130 ticks.
                int step = trackSpan / 2 / 12;
                carTimers[carCount] = ((trackSpan / 2 - ((markerY >> 10) - barTop)) / step + 3) * 10;
                carReverse[carCount] = false;
                carStates[carCount] = -1;
                carCount++;
            }
            waiting = false;
            // Whether or not a car launched, the item returns to the phase it had before key 16.
            itemStates[selectedItem]--;
            itemFrames[selectedItem] = 0;
        } else if (grabbing && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 3) {
            if (itemStates[selectedItem] % 4 == 1) {
                grabbing = false;
                if (tryGrab(selectedItem) == -1) {
                    itemStates[selectedItem] = (short) (itemStates[selectedItem] / 4 * 4);
                    itemFrames[selectedItem] = 0;
                    itemTypes[itemCount] = 2;
                    int anim = itemLane(itemStates[selectedItem]) * 4 + itemStates[selectedItem] % 4;
                    int sheet = spriteIndexOf[itemStates[selectedItem] / 4];
                    itemPosX[itemCount] = itemXs[selectedItem] << 10;
                    itemPosY[itemCount] = horizonY - sprites[sheet].frameHeight(anim, 0) << 10;
                    // Both velocities are a third of the distance to cover, so at delta 100 the
                    // projectile reaches liftHeight sideways and aimY vertically after three
                    // updates.
                    itemVelX[itemCount] = liftHeight / 3;
                    itemVelY[itemCount] = (aimY - (horizonY - sprites[sheet].frameHeight(anim, 0)) << 10) / 3;
                    // Registers the projectile slot with its kind, so that kind 3 cannot aim again
                    // until removeItem drops the entry.
                    itemRefs[itemRefCount++] = itemCount + (itemStates[selectedItem] / 4 << 8);
                    itemCount++;
                }
            }
        } else if (grabbing && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 4) {
            if (itemStates[selectedItem] % 4 == 1) {
                grabbing = false;
                if (tryGrab(selectedItem) == -1) {
                    itemStates[selectedItem] = (short) (itemStates[selectedItem] / 4 * 4);
                    itemFrames[selectedItem] = 0;
                    itemTypes[itemCount] = 5;
                    itemPosX[itemCount] = (itemXs[selectedItem] << 10) + liftHeight;
                    itemPosY[itemCount] = groundY << 10;
                    itemAnims[itemCount] = 0;
                    itemFlags[itemCount] = -1;
                    itemRefs[itemRefCount++] = itemCount + (itemStates[selectedItem] / 4 << 8);
                    itemCount++;
                }
            }
        } else if (grabbing && !Platform.isKeyDown(16) && itemStates[selectedItem] / 4 == 7) {
            grabbing = false;
            if (tryGrab(selectedItem) == -1) {
                bikeIds[bikeCount] = (short) selectedItem;
                bikeFrames[bikeCount] = 0;
                hasBikes = true;
                bikeBraking[bikeCount] = false;
                bikeStops[bikeCount] = itemXs[selectedItem] + (liftHeight >> 10);
                bikeDone[bikeCount] = false;
                // The item returns to the phase it had before the aim.
                itemStates[bikeIds[bikeCount]]--;
                itemFrames[bikeIds[bikeCount]] = 0;
                bikeYs[bikeCount] = -sprites[2].frameHeight(10, 0) + hudTop << 10;
                bikeSpeeds[bikeCount] = 7168;
                bikeBraking[bikeCount] = false;
                bikeXs[bikeCount] = (liftHeight >> 10) + itemXs[bikeIds[bikeCount]] + 186 << 10;
                bikeStates[bikeCount] = -1;
                bikeCount++;
            }
        } else if (Platform.isKeyDown(4)) {
            int step = speed * delta / 100;
            if (cameraX > 0) {
                moved = true;
                cameraX -= step;
                if (cameraX < 0) {
                    cameraX = 0;
                }
                int accel = 1024 * delta / 100;
                speed += accel;
                if (speed > 27648) {
                    speed = 27648;
                }
                updateSelectedItem();
                updateBgParallax(delta, -1);
            }
        } else if (Platform.isKeyDown(8)) {
            int step = speed * delta / 100;
            // Example: on a 3300 px track and a 240 px screen, cameraX stops at 3060 px.
            if (cameraX >> 10 < trackLength - Platform.screenWidth) {
                moved = true;
                cameraX += step;
                if (cameraX >> 10 > trackLength - Platform.screenWidth) {
                    cameraX = trackLength - Platform.screenWidth << 10;
                }
                int accel = 1024 * delta / 100;
                speed += accel;
                if (speed > 27648) {
                    speed = 27648;
                }
                updateSelectedItem();
                updateBgParallax(delta, 1);
            }
        }
        // Releasing the move keys drops straight back to the base speed of 9 px.
        if (!moved) {
            speed = 9216;
        }
    }

    /**
     * Loads the track sheet row for the level's theme only if it differs from the loaded one. The
     * flags around the load turn on progress reporting and make update skip frames meanwhile.
     * Out-of-range levels are ignored.
     */
    public static void loadLevelTheme(int level) {
        if (level < levelTrack.length && loadedTheme != levelTrack[level]) {
            SpriteSheetLoader.reportProgress = true;
            GameController.initStep = 0;
            GameController.maxSteps = 1;
            loadedTheme = (byte) levelTrack[level];
            loadingLevel = true;
            trackSprite = createSpriteFrame("/m", loadedTheme - 1);
            loadingLevel = false;
            Platform.resetKeys();
            SpriteSheetLoader.reportProgress = false;
        }
    }

    /**
     * Fills page 23 with one line per level, "name: mm:ss". An empty or missing name is shown as
     * "Nick", and each entry carries the level title string id.
     */
    public static void listBestTimes() {
        bestTimesPage = GameController.getScreen().getPage(23);
        bestTimesPage.clear();
        bestTimesPage.style = 2;
        for (int i = 0; i < levelCount; i++) {
            String name;
            if ((name = GameController.highNames[i]) == null || name.length() == 0) {
                name = "Nick";
            }
            String time = formatTime(GameController.highScores[i]);
            bestTimesPage.addEntry(new Entry(name + ": " + time, 79 + i));
        }
    }

    /**
     * Draws the pictures of a tutorial page of the info dialog in a row at the top of its box and
     * returns the height they take. menuFrames holds each picture's sequence and menuArg the frame
     * they all show; dialogFlag marks the middle picture as the selected item. The level card
     * (menuStep 1) keeps the last page's pictures but shows none.
     */
    public static int drawMenuSprites(Graphics graphics, int x, int y, int width) {
        if (menuSprites == null || menuStep < 2) {
            return 0;
        }
        int height = 0;
        for (int i = 0; i < menuSprites.length; i++) {
            height = Math.max(height, menuSprites[i].frameHeight(menuFrames[i], menuArg));
        }
        for (int i = 0; i < menuSprites.length; i++) {
            // The pictures are centred in equal columns across the width. Example: 3 pictures in
            // 120 px sit at x + 20, x + 60 and x + 100.
            menuSprites[i].draw(graphics, menuFrames[i], menuArg, x + width * (2 * i + 1) / (2 * menuSprites.length),
                    y + height, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (dialogFlag) {
            hudSprite.draw(graphics, 4, 0, x + width / 2, y + height + 2, Graphics.HCENTER | Graphics.TOP);
            height += hudSprite.frameHeight(4, 0) + 2;
        }
        // The 12 px gap keeps the text below the pictures.
        return height + 12;
    }

    /**
     * Builds the level card text from string ids 52 and 36 to 39, followed by the level number,
     * place, title, length in metres and levelTimes value. It also sets menuStep to 1, so the next
     * confirm closes the dialog.
     */
    public static void showLevelInfo() {
        String place = GameController.getTextBundle().getString(55 + currentLevel);
        String title = GameController.getTextBundle().getString(79 + currentLevel);
        String text = GameController.getTextBundle().getString(52) + "\n" + (currentLevel + 1) + "\n\n"
                + GameController.getTextBundle().getString(36) + "\n" + place + "\n\n"
                + GameController.getTextBundle().getString(37) + "\n" + title + "\n\n"
                + GameController.getTextBundle().getString(38) + "\n" + levelLengths[currentLevel] + "m\n\n"
                + GameController.getTextBundle().getString(39) + "\n" + levelTimes[currentLevel];
        infoDialog.setText(text);
        infoDialog.reset();
        dialogOpen = true;
        menuStep = 1;
    }

    /**
     * Starts an aim: advances the item's phase, picks a random start frame from 0 to 4 and places
     * the aim at (frame - 2) * 30 px. Frame 0 starts at -60 px, frame 4 at +60 px. Every start
     * except frame 4 swings toward +60 first; frame 4 swings toward -60.
     */
    private static void startGrab() {
        itemStates[selectedItem]++;
        int frame = GameController.randomRange(0, 4);
        itemFrames[selectedItem] = (byte) frame;
        liftHeight = (frame - 2) * 30 << 10;
        if (frame != 4) {
            liftDown = true;
            return;
        }
        liftDown = false;
    }

    /**
     * Moves each cloud by its own speed (0.5 to 2 px per 100 delta) and wraps it to the other end
     * once it is a full frame width past either track end. The lone object moves by 1.25 px and
     * wraps the same way.
     */
    private static void updateBackground(int delta) {
        for (int i = 0; i < 50; i++) {
            int step = bgSpeeds[i] * delta / 100;
            bgXs[i] += step;
            if (bgXs[i] >> 10 < -trackSprite.frameWidth(bgIds[i], 0)) {
                bgXs[i] = trackLength << 10;
            } else if (bgXs[i] >> 10 > trackLength + trackSprite.frameWidth(bgIds[i], 0)) {
                bgXs[i] = -(trackSprite.frameWidth(bgIds[i], 0) << 10);
            }
        }
        int step = 1280 * delta / 100;
        bgX += step;
        if (bgX >> 10 < -trackSprite.frameWidth(12, 0)) {
            bgX = trackLength << 10;
            return;
        }
        if (bgX >> 10 > trackLength + trackSprite.frameWidth(12, 0)) {
            bgX = -(trackSprite.frameWidth(12, 0) << 10);
        }
    }

    /**
     * The scroll offsets wrap modulo their frame widths. The step scales with speed relative to
     * the 9 px base, so at speed 27 the layers move three times as fast. The ground layer's factor
     * is 0, so surfaceScroll never changes.
     */
    private static void updateBgParallax(int delta, int direction) {
        int level = currentLevel;
        if (currentLevel >= levelCount) {
            level = levelCount - 1;
        }
        int groundStep = 0 * delta / 100 * speed / 9216;
        surfaceScroll += groundStep * direction;
        int groundWidth = trackSprite.frameWidth(4, 0) << 10;
        if (surfaceScroll > groundWidth) {
            surfaceScroll -= groundWidth;
        } else if (surfaceScroll < 0) {
            surfaceScroll += groundWidth;
        }
        // Example: at the maximum speed of 27648 and delta 100 the hill step is -1500 * 3, or
        // about 4.4 px against the camera direction. This makes the hills lag behind the track.
        int hillStep = -1500 * delta / 100 * speed / 9216;
        hillScroll += hillStep * direction;
        int hillWidth = trackSprite.frameWidth(roadFrameIds[level], 0) << 10;
        if (hillScroll > hillWidth) {
            hillScroll -= hillWidth;
        } else if (hillScroll < 0) {
            hillScroll += hillWidth;
        }
        int frontStep = -1024 * delta / 100 * speed / 9216;
        frontScroll += frontStep * direction;
        int frontWidth = trackSprite.frameWidth(roadOffsets[level], 0) << 10;
        if (frontScroll > frontWidth) {
            frontScroll -= frontWidth;
            return;
        }
        if (frontScroll < 0) {
            frontScroll += frontWidth;
        }
    }

    /**
     * State 1 slides the panel off to the left; once it is fully off, the queued item becomes the
     * panel item and sliding back in starts. Nothing slides in while the queued item is -1. Each
     * phase takes about ten updates of delta 100.
     */
    private static void updatePanelSlide(int delta) {
        int step = panelStep * delta / 100;
        if (panelState == 1) {
            panelX -= step;
            if (panelX >> 10 < -flatSprite.frameWidth(0, 0)) {
                panelX = -(flatSprite.frameWidth(0, 0) << 10);
                panelState = 0;
                panelItem = nextPanelItem;
            }
        } else if (panelState == 0 && panelItem != -1) {
            panelX += step;
            if (panelX >> 10 >= 0) {
                panelState = -1;
                panelX = 0;
            }
        }
    }

    /**
     * Flips the intro blink on every fifth call. The counter is checked before it increments, so
     * values 0 to 3 pass and 4 flips and resets.
     */
    private static void updateBlink() {
        if (introActive && introTextId == 41 && introBlinkTicks++ > 3) {
            introBlink = !introBlink;
            introBlinkTicks = 0;
        }
    }

    /**
     * Applies acceleration: falling types 0 and 8 gain 4 and 2 px per 100 delta of downward speed.
     * Moving trucks and bikes lose downward speed until they turn back up, and bikes lose it twice
     * as fast once they are rising.
     */
    private static void updateItems(int delta) {
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] == 0) {
                itemVelY[i] += 4096 * delta / 100;
            } else if (itemTypes[i] == 8) {
                itemVelY[i] += 2048 * delta / 100;
            }
        }
        for (int i = 0; i < truckCount; i++) {
            if (hasTrucks && !truckDone[i]) {
                truckSpeeds[i] -= 550 * delta / 100;
            }
        }
        for (int i = 0; i < bikeCount; i++) {
            if (hasBikes && !bikeDone[i]) {
                bikeSpeeds[i] -= 230 * delta / 100;
                if (bikeSpeeds[i] < 0) {
                    bikeSpeeds[i] -= 230 * delta / 100;
                }
            }
        }
    }

    /**
     * One frame. Delta is capped at 100, so a long stall moves things by at most one nominal step.
     * The end screen and theme loading pre-empt play. Otherwise input runs first, then the 100 ms
     * animation tick, then movement, which happens only while neither the intro nor the transition
     * is showing.
     */
    public static void update(int delta) {
        if (delta > 100) {
            delta = 100;
        }
        if (endScreen) {
            int step = 10240 * delta / 100;
            tickAnimations();
            // Stage 0 lowers the black curtain by 10 px per 100 delta until it covers the screen.
            if (endStage == 0) {
                fadeY += step;
                if (fadeY >> 10 >= Platform.screenHeight) {
                    endStage++;
                    return;
                }
            } else {
                if (endStage == 1) {
                    fadeOffset += step;
                    int top = transitionSprite.boxY(0, 0, 1);
                    // The picture rises until the top of its box 1 is 10 px from the screen top,
                    // then the final text is wrapped once for stage 2.
                    if (Platform.screenHeight / 2 - -top - (fadeOffset >> 10) <= 10) {
                        fadeOffset = Platform.screenHeight / 2 - -top - 10 << 10;
                        endStage++;
                        endLines = GameController.getTextBundle().wrap(GameController.getTextBundle().getString(114),
                                ' ', Platform.screenWidth - 10);
                    }
                    return;
                }
                // Stage 2 waits for key 64 and returns to page 0 in stage 3.
                if (Platform.isKeyDown(64)) {
                    GameController.getScreen().setCurrentPage(0);
                    GameController.setStage(3);
                    endScreen = false;
                }
            }
            return;
        }
        if (loadingLevel) {
            return;
        }
        handleInput(delta);
        tickAnimations();
        updateItems(delta);
        // On the level menu only the shared meter moves, which drives the pulsing arrows.
        if (menuOpen) {
            GameController.updateMeter(delta);
            return;
        }
        if (!introActive && !inTransition) {
            updateBackground(delta);
            int fall = 4096 * delta / 100;
            updatePanelSlide(delta);
            // Cars fall at 4 px per 100 delta and park at fallLimitY. A car that tickAnimations
            // has reversed rises and is removed once it is fully above the top, with the later
            // slots shifted down one.
            for (int i = 0; i < carCount; i++) {
                if (carActive[i]) {
                    if (!carReverse[i]) {
                        carYs[i] += fall;
                        if (carYs[i] >> 10 >= fallLimitY) {
                            carActive[i] = false;
                        }
                    } else {
                        carYs[i] -= fall;
                        if (carYs[i] >> 10 < -sprites[2].frameHeight(3, 0)) {
                            carActive[i] = false;
                            for (int j = i; j < carCount - 1; j++) {
                                carActive[j] = carActive[j + 1];
                                carXs[j] = carXs[j + 1];
                                carYs[j] = carYs[j + 1];
                                carFrames[j] = carFrames[j + 1];
                                carTimers[j] = carTimers[j + 1];
                                carFlags[j] = carFlags[j + 1];
                                carReverse[j] = carReverse[j + 1];
                                carStates[j] = carStates[j + 1];
                            }
                            carCount--;
                            if (carCount == 0) {
                                hasCars = false;
                            }
                        }
                    }
                }
            }
            // Trucks slide left 4 px per 100 delta while their vertical speed carries them down
            // and back up. A truck is removed once it is rising and above the top edge.
            for (int i = 0; i < truckCount; i++) {
                if (hasTrucks && !truckDone[i]) {
                    int stepX = 4096 * delta / 100;
                    truckXs[i] -= stepX;
                    int stepY = truckSpeeds[i] * delta / 100;
                    truckYs[i] += stepY;
                    if (truckSpeeds[i] < 0 && truckYs[i] >> 10 < -(sprites[2].frameHeight(7, 0) - 1)) {
                        for (int j = i; j < truckCount - 1; j++) {
                            truckXs[j] = truckXs[j + 1];
                            truckYs[j] = truckYs[j + 1];
                            truckDone[j] = truckDone[j + 1];
                            truckSpeeds[j] = truckSpeeds[j + 1];
                            truckIds[j] = truckIds[j + 1];
                            truckFrames[j] = truckFrames[j + 1];
                            truckFlags[j] = truckFlags[j + 1];
                        }
                        truckCount--;
                        if (truckCount == 0) {
                            hasTrucks = false;
                        }
                    }
                }
            }
            // Bikes slide left 6 px per 100 delta. When a bike passes its stop x it starts the
            // braking animation once; tickAnimations ends the braking and clears bikeStops.
            for (int i = 0; i < bikeCount; i++) {
                if (hasBikes && !bikeDone[i]) {
                    int stepX = 6144 * delta / 100;
                    bikeXs[i] -= stepX;
                    int stepY = bikeSpeeds[i] * delta / 100;
                    bikeYs[i] += stepY;
                    if (bikeSpeeds[i] < 0 && bikeYs[i] >> 10 < 0) {
                        for (int j = i; j < bikeCount - 1; j++) {
                            bikeXs[j] = bikeXs[j + 1];
                            bikeYs[j] = bikeYs[j + 1];
                            bikeDone[j] = bikeDone[j + 1];
                            bikeSpeeds[j] = bikeSpeeds[j + 1];
                            bikeIds[j] = bikeIds[j + 1];
                            bikeFrames[j] = bikeFrames[j + 1];
                            bikeFlags[j] = bikeFlags[j + 1];
                            bikeStops[j] = bikeStops[j + 1];
                            bikeBraking[j] = bikeBraking[j + 1];
                            bikeStates[j] = bikeStates[j + 1];
                        }
                        bikeCount--;
                        if (bikeCount == 0) {
                            hasBikes = false;
                        }
                    }
                    if (bikeXs[i] >> 10 <= bikeStops[i] && !bikeBraking[i]) {
                        bikeBraking[i] = true;
                        bikeFrames[i] = 0;
                    }
                }
            }
            if (itemCount > 0) {
                moveItems(delta);
            }
            if (waiting) {
                updateMarker(delta);
            }
            if (scrollDir != -1) {
                updateScroll();
            }
            advanceCar(delta, false);
            updateObstacles(delta);
            if (grabbing) {
                updateLift(delta);
            }
        }
    }

    /**
     * Moves the car 3 px per 100 delta and keeps the companions at its sides. A companion behind
     * its slot moves at double speed and is clamped onto the slot. When the car reaches finishX
     * outside preview, the projectiles are cleared and transition step 2 starts, which ends in a
     * restart of the level.
     */
    private static void advanceCar(int delta, boolean preview) {
        if (!scrollEnabled) {
            return;
        }
        int step = 3072 * delta / 100;
        if (carX >> 10 >= finishX && !preview) {
            resetItems();
            inTransition = true;
            transitionDone = true;
            transitionFrame = 0;
            transitionStep = 2;
            Platform.notifyEvent();
        } else {
            carX += step;
            // A knocked-out companion does not move and falls behind. Preview moves the left one
            // regardless.
            if (leftAllowed || preview) {
                if (leftCompanionX >> 10 < (carX >> 10) - companionSprite.frameWidth(0, 0)) {
                    leftCompanionX += 2 * step;
                    if (leftCompanionX >> 10 > (carX >> 10) - companionSprite.frameWidth(0, 0)) {
                        leftCompanionX = carX - (companionSprite.frameWidth(0, 0) << 10);
                    }
                } else {
                    leftCompanionX += step;
                }
            }
            if (rightAllowed) {
                if (rightCompanionX >> 10 >= (carX >> 10) + carSprite.frameWidth(0, 0)) {
                    rightCompanionX += step;
                    return;
                }
                rightCompanionX += 2 * step;
                if (rightCompanionX >> 10 > (carX >> 10) + carSprite.frameWidth(0, 0)) {
                    rightCompanionX = carX + (carSprite.frameWidth(0, 0) << 10);
                }
            }
        }
    }

    /**
     * Drops every projectile and returns every item to phase 0 by rounding its state down to a
     * multiple of 4. Example: 13 becomes 12.
     */
    private static void resetItems() {
        itemCount = 0;
        for (int i = 0; i < itemStates.length; i++) {
            itemStates[i] = (short) (itemStates[i] / 4 * 4);
            itemFrames[i] = 0;
        }
    }

    /**
     * Obstacles drift left at the car's speed. Once one is fully off the left end it wraps to the
     * track end. The obstacle that is playing its grab stays in place.
     */
    private static void updateObstacles(int delta) {
        int step = 3072 * delta / 100;
        for (int i = 0; i < obstacleCount; i++) {
            if (catchingObstacle != i) {
                obstacleXs[i] -= step;
                if (obstacleXs[i] >> 10 <= -companionSprite.frameWidth(5, 0)) {
                    obstacleXs[i] = trackLength << 10;
                }
            }
        }
    }

    /**
     * Looks for an obstacle overlapping the grabRange window centred on the item. If one is found,
     * the item's action is cancelled: an earlier grabbed item is released and disabled, the
     * obstacle is held, and the grab animation is centred on the item. It returns the obstacle
     * index, or -1 when the launch may go ahead. Example: a 240 px screen gives the window item x
     * ± 30 px.
     */
    private static int tryGrab(int item) {
        int width = companionSprite.frameWidth(5, 0);
        for (int i = 0; i < obstacleCount; i++) {
            if ((obstacleXs[i] >> 10) + width > itemXs[item] - grabRange / 2
                    && obstacleXs[i] >> 10 < itemXs[item] + grabRange / 2) {
                if (grabbedItem != -1) {
                    itemFrames[grabbedItem] = 0;
                    itemStates[grabbedItem] = (short) (itemStates[grabbedItem] / 4 * 4);
                    itemCooldown[grabbedItem] = 0;
                    itemAlpha[grabbedItem] = 0;
                    itemDisabled[grabbedItem] = true;
                    grabbedItem = -1;
                }
                catchingObstacle = (byte) i;
                grabAnimFrame = 0;
                grabbedItem = item;
                grabOffset = itemXs[item] - companionSprite.frameWidth(6, 0) / 2;
                Platform.notifyEvent();
                return i;
            }
        }
        return -1;
    }

    private static void tickAnimations() {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - lastTickMillis) > 100L) {
            // The overshoot past 100 ms is carried into the next tick, so the average rate stays
            // at ten per second. An overshoot above 200 ms is dropped. Example: 130 ms elapsed
            // moves the base back by 30, so the next tick comes after 70 ms.
            if (elapsed - 100L > 200L) {
                elapsed = 100L;
            }
            lastTickMillis = System.currentTimeMillis() - (elapsed - 100L);
            // During transitions only the transition picture animates. When the first, even
            // sequence wraps, the next step begins and key 64 is accepted.
            if (inTransition || endScreen) {
                transitionFrame = (byte) transitionSprite.nextFrame(transitionStep, transitionFrame, 0);
                if (transitionFrame == 0 && transitionStep % 2 == 0) {
                    transitionStep++;
                    transitionDone = false;
                }
                return;
            }
            // Each tick with a running powerTimer drains one unit of bonusTime. Draining to 0
            // clears the projectiles and starts transition step 0, which handleInput treats as a
            // cleared level.
            if (powerTimer > 0) {
                bonusTime--;
                powerTimer--;
                if (++blinkCounter >= 3) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                if (bonusTime <= 0) {
                    Platform.notifyEvent();
                    bonusTime = 0;
                    introTextId = 41;
                    resetItems();
                    inTransition = true;
                    transitionDone = true;
                    transitionFrame = 0;
                    transitionStep = 0;
                    powerTimer = 0;
                    Platform.resetKeys();
                }
                if (powerTimer <= 0) {
                    blinkCounter = 0;
                    blinkOn = true;
                }
            }
            hudFrameA = (byte) hudSprite.nextFrame(12, hudFrameA, 0);
            hudFrameB = (byte) hudSprite.nextFrame(13, hudFrameB, 0);
            if (menuOpen) {
                if (menuMoving) {
                    menuAnimFrame = (byte) GameController.titleAnimation.nextFrame(28, menuAnimFrame, 0);
                    if (menuAnimFrame == 0) {
                        menuMoving = false;
                    }
                }
                carAnimFrame = (byte) carSprite.nextFrame(0, carAnimFrame, 0);
                return;
            }
            updateBlink();
            for (int i = 0; i < topPieceFrames.length; i++) {
                topPieceFrames[i] = (byte) roadSprite.nextFrame(topPieceIds[i], topPieceFrames[i], 0);
            }
            for (int i = 0; i < bottomPieceFrames.length; i++) {
                bottomPieceFrames[i] = (byte) roadSprite.nextFrame(bottomPieceIds[i], bottomPieceFrames[i], 0);
            }
            trackFrame = (byte) trackSprite.nextFrame(4, trackFrame, 0);
            // Each item animates in the sequence for its kind and phase. A disabled item plays its
            // overlay mark and recovers after 50 ticks (about 5 seconds).
            for (int i = 0; i < itemStates.length; i++) {
                int sheet = spriteIndexOf[itemStates[i] / 4];
                int anim = itemLane(itemStates[i]) * 4 + itemStates[i] % 4;
                itemFrames[i] = (byte) sprites[sheet].nextFrame(anim, itemFrames[i], 0);
                if (itemDisabled[i]) {
                    itemAlpha[i] = (byte) hudSprite.nextFrame(1, itemAlpha[i], 0);
                    if (++itemCooldown[i] >= 50) {
                        itemDisabled[i] = false;
                    }
                }
            }
            hudLeftFrame = (byte) hudSprite.nextFrame(11, hudLeftFrame, 0);
            hudRightFrame = (byte) hudSprite.nextFrame(10, hudRightFrame, 0);
            if (introActive) {
                return;
            }
            // Ten ticks make one clock second. The clock is stopped while the intro shows.
            if (++clockTicks >= 10) {
                clockTicks = 0;
                levelTimer++;
                clockText = formatTime(levelTimer);
            }
            if (selectedItem != -1) {
                selectFrame = (byte) hudSprite.nextFrame(4, selectFrame, 0);
            }
            if (grabbing) {
                grabFrame = (byte) hudSprite.nextFrame(3, grabFrame, 0);
            }
            if (dodgeShown) {
                dodgeFrame = (byte) hudSprite.nextFrame(0, dodgeFrame, 0);
                if (dodgeFrame == 0) {
                    dodgeShown = false;
                }
            }
            // When the grab animation wraps, the obstacle moves again and the item returns to
            // phase 0, disabled.
            if (grabbedItem != -1) {
                grabAnimFrame = companionSprite.nextFrame(6, grabAnimFrame, 0);
                if (grabAnimFrame == 0) {
                    catchingObstacle = -1;
                    itemFrames[grabbedItem] = 0;
                    itemStates[grabbedItem] = (short) (itemStates[grabbedItem] / 4 * 4);
                    itemCooldown[grabbedItem] = 0;
                    itemAlpha[grabbedItem] = 0;
                    itemDisabled[grabbedItem] = true;
                    grabbedItem = -1;
                }
            }
            // A knocked-out companion counts ticks. Once the count passes its length, the recovery
            // animation starts and ends with the companion active again.
            if (!leftAllowed && ++leftPenaltyCount > leftPenaltyMax) {
                leftLocked = true;
            }
            if (!rightAllowed && ++rightPenaltyCount > rightPenaltyMax) {
                rightLocked = true;
            }
            carAnimFrame = (byte) carSprite.nextFrame(playerState, carAnimFrame, 0);
            if (playerState == 1 && carAnimFrame == 0) {
                playerState = 0;
            }
            // Sequence order for a knocked-out companion: 1 plays once after the hit, 2 loops
            // while it is out, and 3 plays once during recovery; 0 means active.
            int leftAnim;
            if (leftAllowed) {
                leftAnim = 0;
            } else if (leftLocked) {
                leftAnim = 3;
            } else if (leftWarning) {
                leftAnim = 1;
            } else {
                leftAnim = 2;
            }
            leftAnimFrame = (byte) companionSprite.nextFrame(leftAnim, leftAnimFrame, 0);
            if (leftLocked && leftAnimFrame == 0) {
                leftLocked = false;
                leftAllowed = true;
            } else if (leftWarning && leftAnimFrame == 0) {
                leftWarning = false;
            }
            int rightAnim;
            if (rightAllowed) {
                rightAnim = 0;
            } else if (rightLocked) {
                rightAnim = 3;
            } else if (rightWarning) {
                rightAnim = 1;
            } else {
                rightAnim = 2;
            }
            rightAnimFrame = (byte) companionSprite.nextFrame(rightAnim, rightAnimFrame, 0);
            if (rightLocked && rightAnimFrame == 0) {
                rightLocked = false;
                rightAllowed = true;
            } else if (rightWarning && rightAnimFrame == 0) {
                rightWarning = false;
            }
            obstacleFrame = (byte) companionSprite.nextFrame(5, obstacleFrame, 0);
            // Ending types play once and are removed on their last frame. After removeItem the
            // next projectile has moved into slot i.
            for (int i = 0; i < itemCount; i++) {
                if (itemTypes[i] == 0) {
                    itemAnims[i] = (byte) sprites[0].nextFrame(3, itemAnims[i], 0);
                } else if (itemTypes[i] == 1) {
                    if (itemAnims[i] == sprites[0].frameCount(3) - 1) {
                        removeItem(i);
                    } else {
                        itemAnims[i] = (byte) sprites[0].nextFrame(3, itemAnims[i], 1);
                    }
                } else if (itemTypes[i] == 8) {
                    itemAnims[i] = (byte) sprites[0].nextFrame(11, itemAnims[i], 0);
                } else if (itemTypes[i] == 9) {
                    if (itemAnims[i] == sprites[0].frameCount(11) - 1) {
                        removeItem(i);
                    } else {
                        itemAnims[i] = (byte) sprites[0].nextFrame(11, itemAnims[i], 1);
                    }
                } else if (itemTypes[i] == 6) {
                    itemAnims[i] = (byte) sprites[0].nextFrame(7, itemAnims[i], 0);
                } else if (itemTypes[i] == 7) {
                    if (itemAnims[i] == sprites[0].frameCount(7) - 1) {
                        removeItem(i);
                    } else {
                        itemAnims[i] = (byte) sprites[0].nextFrame(7, itemAnims[i], 1);
                    }
                } else if (itemTypes[i] == 2) {
                    itemAnims[i] = (byte) sprites[1].nextFrame(3, itemAnims[i], 0);
                } else if (itemTypes[i] == 3) {
                    if (itemAnims[i] == sprites[1].frameCount(3) - 1) {
                        removeItem(i);
                    } else {
                        itemAnims[i] = (byte) sprites[1].nextFrame(3, itemAnims[i], 1);
                    }
                } else if (itemTypes[i] == 5) {
                    if (itemAnims[i] == sprites[1].frameCount(7) - 1) {
                        removeItem(i);
                    } else {
                        itemAnims[i] = (byte) sprites[1].nextFrame(7, itemAnims[i], 1);
                        // A strike hits while the car's centre lies within half a sheet-2 sequence
                        // 3 frame width of the strike's x. It drains one tick per tick of overlap.
                        int width = sprites[2].frameWidth(3, 0);
                        int carWidth = carSprite.frameWidth(0, 0);
                        if ((carX >> 10) + carWidth / 2 > (itemPosX[i] >> 10) - width / 2
                                && (carX >> 10) + carWidth / 2 < (itemPosX[i] >> 10) + width / 2) {
                            boolean dodged;
                            // The dodge is rolled once per strike at 30% for each covering
                            // companion, and the result is cached in itemFlags.
                            if (itemFlags[i] == 0) {
                                dodged = true;
                            } else if (itemFlags[i] == 1) {
                                dodged = false;
                            } else if (rollChance(30)) {
                                dodgeShown = true;
                                dodgeFrame = 0;
                                itemFlags[i] = 0;
                                dodged = true;
                            } else {
                                itemFlags[i] = 1;
                                dodged = false;
                            }
                            if (!dodged) {
                                setPowerTimer(1);
                                if (playerState != 1) {
                                    playerState = 1;
                                    carAnimFrame = 0;
                                }
                            }
                        }
                    }
                } else {
                    itemAnims[i] = (byte) sprites[0].nextFrame(2, itemAnims[i], 0);
                }
            }
            // A queued kind 0 item drops its projectile when its phase 1 animation reaches the
            // third-to-last frame: from the item's top centre, moving left by dropOffset and
            // upward at 28 px, then falling under gravity. When the animation wraps, the item goes
            // back to phase 0 and the queue is freed.
            if (queuedItem != -1 && itemStates[queuedItem] / 4 == 0 && itemStates[queuedItem] % 4 == 1) {
                int anim = itemLane(itemStates[queuedItem]) * 4 + itemStates[queuedItem] % 4;
                int sheet = spriteIndexOf[itemStates[queuedItem] / 4];
                if (itemFrames[queuedItem] == sprites[sheet].frameCount(anim) - 3) {
                    itemTypes[itemCount] = 0;
                    itemPosX[itemCount] = itemXs[queuedItem] + sprites[sheet].frameWidth(anim, 0) / 2 << 10;
                    itemPosY[itemCount] = horizonY - sprites[sheet].frameHeight(anim, 0) << 10;
                    itemVelX[itemCount] = -dropOffset;
                    itemVelY[itemCount] = -28672;
                    itemCount++;
                } else if (itemFrames[queuedItem] == 0) {
                    itemStates[queuedItem]--;
                    itemFrames[queuedItem] = 0;
                    queuedItem = -1;
                }
            }
            // Kind 2 works the same way but sends a type 8 projectile to the right, with a flatter
            // launch and half the gravity.
            if (queuedItem != -1 && itemStates[queuedItem] / 4 == 2 && itemStates[queuedItem] % 4 == 1) {
                int anim = itemLane(itemStates[queuedItem]) * 4 + itemStates[queuedItem] % 4;
                int sheet = spriteIndexOf[itemStates[queuedItem] / 4];
                if (itemFrames[queuedItem] == sprites[sheet].frameCount(anim) - 3) {
                    itemTypes[itemCount] = 8;
                    itemPosX[itemCount] = itemXs[queuedItem] + sprites[sheet].frameWidth(anim, 0) / 2 << 10;
                    itemPosY[itemCount] = horizonY - sprites[sheet].frameHeight(anim, 0) << 10;
                    itemVelX[itemCount] = dropOffset;
                    itemVelY[itemCount] = -21504;
                    itemCount++;
                } else if (itemFrames[queuedItem] == 0) {
                    itemStates[queuedItem]--;
                    itemFrames[queuedItem] = 0;
                    queuedItem = -1;
                }
            }
            // A kind 1 throw leaves on the second-to-last frame and rises straight up from a third
            // of the item's width. It has no sideways speed and no gravity.
            if (queuedItem != -1 && itemStates[queuedItem] / 4 == 1 && itemStates[queuedItem] % 4 == 1) {
                int anim = itemLane(itemStates[queuedItem]) * 4 + itemStates[queuedItem] % 4;
                int sheet = spriteIndexOf[itemStates[queuedItem] / 4];
                if (itemFrames[queuedItem] == sprites[sheet].frameCount(anim) - 2) {
                    itemTypes[itemCount] = 6;
                    itemPosX[itemCount] = itemXs[queuedItem] + sprites[sheet].frameWidth(anim, 0) / 3 << 10;
                    itemPosY[itemCount] = horizonY - sprites[sheet].frameHeight(anim, 0) << 10;
                    itemVelY[itemCount] = -15360;
                    itemCount++;
                } else if (itemFrames[queuedItem] == 0) {
                    itemStates[queuedItem]--;
                    itemFrames[queuedItem] = 0;
                    queuedItem = -1;
                }
            }
            // A parked car counts down its wait and then reverses, and update lifts it away.
            for (int i = 0; i < carCount; i++) {
                if (hasCars && !carActive[i]) {
                    carTimers[i]--;
                    if (carTimers[i] <= 0) {
                        carActive[i] = true;
                        carReverse[i] = true;
                    }
                }
                if (hasCars) {
                    carFrames[i] = (byte) sprites[2].nextFrame(3, carFrames[i], 0);
                }
            }
            // A queued truck launches when its item's animation is back at frame 0: 89 px right of
            // the item, from above the play area, at 12 px per 100 delta downward.
            for (int i = 0; i < truckCount; i++) {
                if (truckDone[i] && itemFrames[truckIds[i]] == 0) {
                    if (tryGrab(truckIds[i]) == -1) {
                        truckXs[i] = itemXs[truckIds[i]] + 89 << 10;
                        itemStates[truckIds[i]]--;
                        truckYs[i] = -sprites[2].frameHeight(7, 0) + hudTop << 10;
                        truckSpeeds[i] = 12288;
                        truckDone[i] = false;
                    } else {
                        // This shifts the later slots down by one. Slot i then holds the next
                        // truck, which keeps waiting for its own item and is checked in the next
                        // pass.
                        int j = i;
                        while (j < truckCount - 1) {
                            truckXs[j] = truckXs[j + 1];
                            truckYs[j] = truckYs[j + 1];
                            truckDone[j] = truckDone[j + 1];
                            truckSpeeds[j] = truckSpeeds[j + 1];
                            truckIds[j] = truckIds[j + 1];
                            truckFrames[j] = truckFrames[j + 1];
                            truckFlags[j] = truckFlags[j + 1];
                            j++;
                        }
                        truckCount--;
                    }
                }
                if (hasTrucks && !truckDone[i]) {
                    truckFrames[i] = (byte) sprites[2].nextFrame(7, truckFrames[i], 0);
                }
            }
            // While braking, a bike's sequence 11 hit box is tested against the car, then the left
            // companion, then the right one. The first hit ends the test for that tick.
            for (int i = 0; i < bikeCount; i++) {
                if (hasBikes && !bikeDone[i]) {
                    int anim;
                    if (!bikeBraking[i]) {
                        anim = 10;
                    } else {
                        anim = 11;
                        int boxLeft = sprites[2].boxX(11, bikeFrames[i], 0) + (bikeXs[i] >> 10);
                        int boxTop = sprites[2].boxY(11, bikeFrames[i], 0) + (bikeYs[i] >> 10);
                        int boxWidth = sprites[2].boxWidth(11, bikeFrames[i], 0);
                        int boxHeight = sprites[2].boxHeight(11, bikeFrames[i], 0);
                        // The companion boxes start where a companion drawn with its bottom level
                        // with the car's bottom would start.
                        int companionY = playerY + carSprite.frameHeight(0, 0) - companionSprite.frameHeight(0, 0);
                        if (!checkHit(boxLeft, boxTop, boxWidth, boxHeight, (carX >> 10) + 2, playerY + 4, 29, 21, 0,
                                7, i)
                                && !checkHit(boxLeft, boxTop, boxWidth, boxHeight, (leftCompanionX >> 10) + 5,
                                companionY - 10, 21, 26, -1, 7, -1)) {
                            checkHit(boxLeft, boxTop, boxWidth, boxHeight, (rightCompanionX >> 10) + 5, companionY + 10, 21,
                                    26, 1, 7, -1);
                        }
                    }
                    bikeFrames[i] = (byte) sprites[2].nextFrame(anim, bikeFrames[i], 0);
                }
                // Once the braking animation wraps, the stop is moved to -100 so the bike does not
                // brake again.
                if (bikeBraking[i] && bikeFrames[i] == 0) {
                    bikeBraking[i] = false;
                    bikeStops[i] = -100;
                }
            }
            // A parked car hits while the player car's centre lies within half its frame width.
            // The dodge is rolled once at 10% per covering companion and cached in carStates, and
            // each tick of overlap without a dodge drains one tick.
            for (int i = 0; i < carCount; i++) {
                if (hasCars && !carActive[i]) {
                    carFlags[i] = 0;
                    int width = sprites[2].frameWidth(3, 0);
                    int carWidth = carSprite.frameWidth(0, 0);
                    if ((carX >> 10) + carWidth / 2 > carXs[i] - width / 2
                            && (carX >> 10) + carWidth / 2 < carXs[i] + width / 2) {
                        boolean dodged;
                        if (carStates[i] == 0) {
                            dodged = true;
                        } else if (carStates[i] == 1) {
                            dodged = false;
                        } else if (rollChance(10)) {
                            dodgeShown = true;
                            dodgeFrame = 0;
                            carStates[i] = 0;
                            dodged = true;
                        } else {
                            carStates[i] = 1;
                            dodged = false;
                        }
                        if (!dodged) {
                            setPowerTimer(1);
                            if (playerState != 1) {
                                playerState = 1;
                                carAnimFrame = 0;
                            }
                        }
                    }
                }
            }
            // A moving truck hits when the car's centre lies in the truckHitWidth span to the left
            // of the truck's x and the truck's bottom has come down past playerY.
            for (int i = 0; i < truckCount; i++) {
                if (hasTrucks && !truckDone[i]) {
                    truckFlags[i] = 0;
                    int carWidth = carSprite.frameWidth(0, 0);
                    int reach = truckHitWidth;
                    int truckHeight = sprites[2].frameHeight(7, sprites[2].frameCount(7) - 1);
                    int left = (truckXs[i] >> 10) - reach;
                    if ((carX >> 10) + carWidth / 2 > left && (carX >> 10) + carWidth / 2 < left + reach
                            && playerY < (truckYs[i] >> 10) + truckHeight) {
                        setPowerTimer(1);
                        playerState = 1;
                    }
                }
            }
        }
    }

    /**
     * Formats seconds as mm:ss with at least two digits per field. Minutes are not capped.
     * Example: 125 gives "02:05" and 6000 gives "100:00".
     */
    private static String formatTime(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        String minuteText = "" + minutes;
        if (minutes < 10) {
            minuteText = "0" + minuteText;
        }
        String secondText = "" + rest;
        if (rest < 10) {
            secondText = "0" + secondText;
        }
        return minuteText + ":" + secondText;
    }

    /**
     * Keeps itemRefs in step with removeItem's shift. The entry for the removed slot is dropped
     * and every later slot index is lowered by one, while the kind bits are kept. Example: [0x301,
     * 0x403] with slot 1 removed becomes [0x402].
     */
    private static void removeShotRef(int removed) {
        int found = -1;
        for (int i = 0; i < itemRefCount; i++) {
            int index;
            if ((index = itemRefs[i] & 0xff) == removed) {
                found = i;
            } else if (index > removed) {
                index--;
                itemRefs[i] = index + (itemRefs[i] & ~0xff);
            }
        }
        if (found > -1) {
            for (int i = found; i < itemRefCount - 1; i++) {
                itemRefs[i] = itemRefs[i + 1];
            }
            itemRefCount--;
        }
    }

    /**
     * removeShotRef must run before the arrays shift, because it compares against the indices as
     * they were before removal. The caller's loop index then points at the element that moved down
     * into this slot.
     */
    private static void removeItem(int index) {
        removeShotRef(index);
        for (int i = index; i < itemCount - 1; i++) {
            itemTypes[i] = itemTypes[i + 1];
            itemAnims[i] = itemAnims[i + 1];
            itemVelX[i] = itemVelX[i + 1];
            itemVelY[i] = itemVelY[i + 1];
            itemPosX[i] = itemPosX[i + 1];
            itemPosY[i] = itemPosY[i + 1];
            itemFlags[i] = itemFlags[i + 1];
        }
        itemCount--;
    }

    /**
     * Fills two rows of pieces with random kinds from left to right, each followed by a random gap
     * of up to one frame-0 width. A row stops when the next piece would run past trackLength. The
     * upper row starts a quarter screen in and the lower row at 0, and each piece starts on a
     * random frame.
     */
    private static void buildPieces() {
        int maxGap = roadSprite.frameWidth(0, 0);
        Vector ids = new Vector();
        Vector positions = new Vector();
        int x = Platform.screenWidth / 4;
        while (true) {
            int id = GameController.randomRange(0, pieceKindCount - 1);
            int start = x;
            int end;
            if ((end = x + roadSprite.frameWidth(id, 0)) > trackLength) {
                topPieceIds = new short[ids.size()];
                topPieceXs = new short[ids.size()];
                topPieceFrames = new byte[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    topPieceIds[i] = (short) ((Integer) ids.elementAt(i)).intValue();
                    topPieceXs[i] = (short) ((Integer) positions.elementAt(i)).intValue();
                    topPieceFrames[i] = (byte) GameController.randomRange(0, roadSprite.frameCount(topPieceIds[i]) - 1);
                }
                ids.removeAllElements();
                positions.removeAllElements();
                int bottomX = 0;
                while (true) {
                    int bottomId = GameController.randomRange(0, pieceKindCount - 1);
                    int bottomStart = bottomX;
                    int bottomEnd;
                    if ((bottomEnd = bottomX + roadSprite.frameWidth(bottomId, 0)) > trackLength) {
                        bottomPieceIds = new short[ids.size()];
                        bottomPieceXs = new short[ids.size()];
                        bottomPieceFrames = new byte[ids.size()];
                        for (int i = 0; i < ids.size(); i++) {
                            bottomPieceIds[i] = (short) ((Integer) ids.elementAt(i)).intValue();
                            bottomPieceXs[i] = (short) ((Integer) positions.elementAt(i)).intValue();
                            bottomPieceFrames[i] = (byte) GameController.randomRange(0,
                                    roadSprite.frameCount(bottomPieceIds[i]) - 1);
                        }
                        return;
                    }
                    bottomX = bottomEnd + GameController.randomRange(0, maxGap);
                    positions.addElement(new Integer(bottomStart));
                    ids.addElement(new Integer(bottomId));
                }
            }
            x = end + GameController.randomRange(0, maxGap);
            positions.addElement(new Integer(start));
            ids.addElement(new Integer(id));
        }
    }

    private static void drawPieces(Graphics graphics) {
        for (int i = 0; i < topPieceIds.length; i++) {
            roadSprite.drawFrame(graphics, topPieceIds[i], topPieceFrames[i], 0, topPieceXs[i] - (cameraX >> 10), topPieceY,
                    Graphics.HCENTER);
        }
        for (int i = 0; i < bottomPieceIds.length; i++) {
            roadSprite.drawFrame(graphics, bottomPieceIds[i], bottomPieceFrames[i], 0, bottomPieceXs[i] - (cameraX >> 10),
                    bottomPieceY, Graphics.HCENTER);
        }
    }

    /**
     * Places levelCounts[kind][level] items of each kind at random x between 200 and half a screen
     * before the track end. The positions are then sorted and nudged until neighbours are at least
     * 1.5 sheet-2 frame widths apart. A final shuffle gives the kinds, which were listed in order,
     * random positions.
     */
    private static void placeItems() {
        Vector types = new Vector();
        Vector positions = new Vector();
        for (int type = 0; type < levelCounts.length; type++) {
            int count = levelCounts[type][currentLevel];
            for (int j = 0; j < count; j++) {
                int x = GameController.randomRange(200, trackLength - Platform.screenWidth / 2);
                types.addElement(new Integer(type));
                positions.addElement(new Integer(x));
            }
        }
        itemFrames = new byte[types.size()];
        itemDisabled = new boolean[types.size()];
        itemStates = new short[types.size()];
        itemXs = new short[types.size()];
        itemAlpha = new byte[types.size()];
        itemCooldown = new byte[types.size()];
        for (int i = 0; i < types.size(); i++) {
            itemStates[i] = (short) (((Integer) types.elementAt(i)).intValue() * 4);
            itemXs[i] = (short) ((Integer) positions.elementAt(i)).intValue();
        }
        sort(itemXs);
        int minGap = sprites[2].frameWidth(0, 0) * 3 / 2;
        int nudge = minGap / 3;
        boolean spaced;
        do {
            spaced = true;
            for (int i = 1; i < itemStates.length; i++) {
                // Example: minGap 30 and nudge 10. Items at 400 and 410 push the second one to
                // 420, then 430, where the loop is satisfied.
                if (itemXs[i] - itemXs[i - 1] < minGap) {
                    itemXs[i] += nudge;
                    spaced = false;
                    sort(itemXs);
                    break;
                }
            }
        } while (!spaced);
        shuffle(itemXs);
    }

    private static void drawBackground(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            trackSprite.draw(graphics, bgIds[i], 0, (bgXs[i] >> 10) - (cameraX >> 10), bgYs[i], Graphics.HCENTER);
        }
    }

    private static void initBackground() {
        int offset = hudTop;
        if (GameController.getStage() != 4) {
            offset = 0;
        }
        for (int i = 0; i < 50; i++) {
            // Cloud frames are chosen from 9 to 11. The y offset adds hudTop only in stage 4,
            // which matches the sky top used in drawScenery.
            bgIds[i] = (byte) (GameController.randomRange(0, 2) + 9);
            bgYs[i] = GameController.randomRange(0, cloudHeight) + offset;
            bgXs[i] = GameController.randomRange(0, trackLength) << 10;
            bgSpeeds[i] = GameController.randomRange(512, 2048);
        }
        // The single frame-12 object gets a random track x and a sky y like the clouds.
        bgX = GameController.randomRange(0, trackLength) << 10;
        bgY = GameController.randomRange(0, cloudHeight) + offset;
    }

    /**
     * Picks the item closest to the screen centre within half a screen width; a tie keeps the
     * lower index. A change cancels any aim or sweep, starts the panel swap, sets the next bar
     * mode and lets updateSelection slide the bar. If nothing is selected while an aim is held,
     * kinds 3 and 4 drop back to phase 0 (states 12 and 16) and the bar slides out.
     */
    private static void updateSelectedItem() {
        int nearest = -1;
        int best = Platform.screenWidth / 2 + 1;
        for (int i = 0; i < itemStates.length; i++) {
            if (Math.abs(Platform.screenWidth / 2 - (itemXs[i] - (cameraX >> 10))) < best) {
                best = Math.abs(Platform.screenWidth / 2 - (itemXs[i] - (cameraX >> 10)));
                nearest = i;
            }
        }
        if (selectedItem != nearest) {
            grabbing = false;
            waiting = false;
            markerY = barTop + 1 + trackSpan - 2 << 10;
            if (nearest != -1) {
                itemFrames[nearest] = 0;
                nextPanelItem = (byte) nearest;
                // A panel that is shown or sliding in slides out first, and the queued item
                // follows it. With no previous selection, the new panel starts off the left edge
                // and slides in. During a slide-out only the queued item changes.
                if (panelState == -1 || panelState == 0) {
                    if (selectedItem != -1) {
                        panelState = 1;
                    } else {
                        panelItem = (byte) nearest;
                        panelX = -(flatSprite.frameWidth(0, 0) << 10);
                        panelState = 0;
                    }
                }
            } else {
                panelState = 1;
                nextPanelItem = -1;
            }
            selectedItem = (byte) nearest;
            nextPendingState = -1;
            if (selectedItem != -1) {
                if (itemStates[selectedItem] / 4 == 0) {
                    nextPendingState = 1;
                } else if (itemStates[selectedItem] / 4 != 1 && itemStates[selectedItem] / 4 != 2) {
                    if (itemStates[selectedItem] / 4 == 5) {
                        nextPendingState = 2;
                    }
                } else {
                    nextPendingState = 1;
                }
            }
            updateSelection();
        }
        if (selectedItem == -1 && grabbing) {
            grabbing = false;
            markerY = barTop + 1 + trackSpan - 2 << 10;
            for (int i = 0; i < itemStates.length; i++) {
                if (itemStates[i] / 4 == 3) {
                    itemStates[i] = 12;
                } else if (itemStates[i] / 4 == 4) {
                    itemStates[i] = 16;
                }
            }
            if (scrollDir != -1) {
                scrollDir = 1;
            }
        }
    }

    /**
     * Draws each item within one frame width of the view. The item an obstacle is grabbing is
     * hidden. The selected item gets the HUD marker at hudBottom, and a disabled item gets mark 1,
     * or mark 2 for the vehicle kinds 5 to 7.
     */
    private static void drawItems(Graphics graphics) {
        for (int i = 0; i < itemStates.length; i++) {
            int anim = itemLane(itemStates[i]) * 4 + itemStates[i] % 4;
            int sheet = spriteIndexOf[itemStates[i] / 4];
            int width = sprites[sheet].frameWidth(anim, itemFrames[i]);
            if (itemXs[i] > (cameraX >> 10) - width && itemXs[i] < (cameraX >> 10) + Platform.screenWidth + width) {
                if (grabbedItem != i) {
                    sprites[sheet].drawFrame(graphics, anim, itemFrames[i], 0, itemXs[i] - (cameraX >> 10), horizonY,
                            0);
                    if (selectedItem == i) {
                        hudSprite.draw(graphics, 4, selectFrame, itemXs[i] - (cameraX >> 10), hudBottom, 0);
                    }
                }
                if (itemDisabled[i]) {
                    int mark;
                    if (itemStates[i] / 4 != 7 && itemStates[i] / 4 != 6 && itemStates[i] / 4 != 5) {
                        mark = 1;
                    } else {
                        mark = 2;
                    }
                    hudSprite.draw(graphics, mark, itemAlpha[i], itemXs[i] - (cameraX >> 10),
                            hudBottom - sprites[sheet].frameHeight(anim, 0) - 2, 1);
                }
            }
        }
    }

    /**
     * Gives the item's position among the kinds that share its sheet. The animation index is this
     * lane times 4 plus the phase. Example: kind 6 uses sheet 2, where kind 5 comes before it, so
     * it has lane 1 and uses animations 4 to 7.
     */
    private static int itemLane(short state) {
        int lane = 0;
        int sheet = spriteIndexOf[state / 4];
        for (int i = 0; i < state / 4; i++) {
            if (spriteIndexOf[i] == sheet) {
                lane++;
            }
        }
        return lane;
    }

    private static void drawSelector(Graphics graphics) {
        graphics.setColor(16711680);
        short x = itemXs[selectedItem];
        // The aim cursor sits at the item's x plus the current swing.
        hudSprite.draw(graphics, 3, grabFrame, x - (cameraX >> 10) + (liftHeight >> 10), aimY, 0);
    }

    /**
     * Draws the bar at its slide offset. During a sweep, the fill sequence 14 is clipped to start
     * at the marker, so it grows as the marker rises. For kind 5 the lower half, where a release
     * launches nothing, is painted solid, and a line marks the marker while it is inside that
     * half.
     */
    private static void drawPowerBar(Graphics graphics, int x, int y) {
        if (scrollDir != -1) {
            int barX = barLeft + (scrollX >> 10);
            hudSprite.draw(graphics, 5, 0, barX, y, Graphics.HCENTER);
            if (waiting) {
                graphics.setClip(0, markerY >> 10, Platform.screenWidth, Platform.screenHeight);
                hudSprite.draw(graphics, 14, 0, barX + 1, y, 0);
                graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
                if (itemStates[selectedItem] / 4 == 5) {
                    int fillHeight = hudSprite.frameHeight(14, 0);
                    int fillWidth = hudSprite.frameWidth(14, 0);
                    graphics.setColor(16711680);
                    graphics.fillRect(barX + 2, y + fillHeight / 2, fillWidth - 2, fillHeight / 2 + fillHeight % 2);
                    if ((markerY >> 10) - y > fillHeight / 2) {
                        graphics.setColor(0);
                        graphics.drawLine(barX + 1, markerY >> 10, barX + 1 + fillWidth, markerY >> 10);
                    }
                }
            }
        }
    }

    private static void drawCars(Graphics graphics) {
        for (int i = 0; i < carCount; i++) {
            sprites[2].drawFrame(graphics, 3, carFrames[i], 0, carXs[i] - (cameraX >> 10), carYs[i] >> 10,
                    Graphics.HCENTER);
        }
    }

    private static void drawTrucks(Graphics graphics) {
        for (int i = 0; i < truckCount; i++) {
            if (!truckDone[i]) {
                sprites[2].drawFrame(graphics, 7, truckFrames[i], 0, (truckXs[i] >> 10) - (cameraX >> 10),
                        truckYs[i] >> 10, Graphics.HCENTER);
            }
        }
    }

    private static void drawBikes(Graphics graphics) {
        for (int i = 0; i < bikeCount; i++) {
            if (!bikeDone[i]) {
                int anim;
                if (!bikeBraking[i]) {
                    anim = 10;
                } else {
                    anim = 11;
                }
                sprites[2].drawFrame(graphics, anim, bikeFrames[i], 0, (bikeXs[i] >> 10) - (cameraX >> 10),
                        bikeYs[i] >> 10, 0);
            }
        }
    }

    /**
     * Fills rows from bottom up to top with a vertical gradient, skyColorTop on the bottom row
     * blending to skyColorBottom on the top row. The per-row steps are kept times 1000 for
     * precision. Example: a red difference of 100 over 200 rows gives a step of 500, so red
     * changes by half a unit per row.
     */
    private static void drawSky(Graphics graphics, int bottom, int top) {
        int red = skyColorTop >> 16;
        int green = (skyColorTop & 0xff00) >> 8;
        int blue = skyColorTop & 0xff;
        int redStep = ((skyColorTop & 0xff0000) - (skyColorBottom & 0xff0000) >> 16) * 1000 / (bottom - top);
        int greenStep = ((skyColorTop & 0xff00) - (skyColorBottom & 0xff00) >> 8) * 1000 / (bottom - top);
        int blueStep = ((skyColorTop & 0xff) - (skyColorBottom & 0xff)) * 1000 / (bottom - top);
        for (int y = bottom; y >= top; y--) {
            graphics.setColor(red - redStep * (bottom - y) / 1000, green - greenStep * (bottom - y) / 1000,
                    blue - blueStep * (bottom - y) / 1000);
            graphics.drawLine(0, y, Platform.screenWidth, y);
        }
    }

    /**
     * Stacks the scenery upward from a 30 px ground strip: the far layers 5 to 8, then the level's
     * hill and front layers, the animated surface and its edge. The sky gradient fills from the
     * hill's bottom to the play area top. Each layer repeats its tile from cameraX rounded down to
     * the tile width, minus its scroll, until it passes the right screen edge. Example: cameraX
     * 250, width 100 and scroll 30 start the tiles at track x 170, which is screen x -80.
     */
    private static void drawScenery(Graphics graphics, boolean preview) {
        int baseY;
        if (GameController.getStage() == 4) {
            baseY = hudBottom - 30;
        } else {
            baseY = Platform.screenHeight - 30;
        }
        int level = currentLevel;
        if (currentLevel >= levelCount) {
            level = levelCount - 1;
        }
        graphics.setColor(groundColors[levelTrack[level] - 1]);
        graphics.fillRect(0, baseY, Platform.screenWidth, 30);
        int width5 = trackSprite.frameWidth(5, 0);
        int y5 = baseY - trackSprite.frameHeight(5, 0);
        int x5 = (cameraX >> 10) / width5 * width5 - (layer5Scroll >> 10);
        do {
            trackSprite.draw(graphics, 5, 0, x5 - (cameraX >> 10), y5, 0);
        } while ((x5 += width5) - (cameraX >> 10) < Platform.screenWidth);
        int width6 = trackSprite.frameWidth(6, 0);
        int y6 = y5 - trackSprite.frameHeight(6, 0);
        int x6 = (cameraX >> 10) / width6 * width6 - (layer6Scroll >> 10);
        do {
            trackSprite.draw(graphics, 6, 0, x6 - (cameraX >> 10), y6, 0);
        } while ((x6 += width6) - (cameraX >> 10) < Platform.screenWidth);
        int width7 = trackSprite.frameWidth(7, 0);
        int y7 = y6 - trackSprite.frameHeight(7, 0);
        int x7 = (cameraX >> 10) / width7 * width7 - (layer7Scroll >> 10);
        do {
            trackSprite.draw(graphics, 7, 0, x7 - (cameraX >> 10), y7, 0);
        } while ((x7 += width7) - (cameraX >> 10) < Platform.screenWidth);
        int width8 = trackSprite.frameWidth(8, 0);
        int y8 = y7 - trackSprite.frameHeight(8, 0);
        int x8 = (cameraX >> 10) / width8 * width8 - (layer8Scroll >> 10);
        do {
            trackSprite.draw(graphics, 8, 0, x8 - (cameraX >> 10), y8, 0);
        } while ((x8 += width8) - (cameraX >> 10) < Platform.screenWidth);
        int groundHeight = trackSprite.frameHeight(4, 0);
        // The front layer's top is found by going up from the far layers by the surface height and
        // the front frame trimmed by its height offset. The hill then overlaps the front by the
        // level's padding.
        int frontTop = y8 - groundHeight
                - (trackSprite.frameHeight(roadOffsets[level], 0) - roadHeightOffsets[level]);
        int hillHeight = trackSprite.frameHeight(roadFrameIds[level], 0);
        int hillY = frontTop - (hillHeight - roadPadding[level]);
        int skyBottom = hillY + trackSprite.frameHeight(roadFrameIds[level], 0);
        int skyTop = hudTop;
        if (GameController.getStage() != 4) {
            skyTop = 0;
        }
        drawSky(graphics, skyBottom, skyTop);
        drawBackground(graphics);
        int hillWidth = trackSprite.frameWidth(roadFrameIds[level], 0);
        int hillX = (cameraX >> 10) / hillWidth * hillWidth - (hillScroll >> 10);
        do {
            trackSprite.draw(graphics, roadFrameIds[level], 0, hillX - (cameraX >> 10), hillY, 0);
        } while ((hillX += hillWidth) - (cameraX >> 10) < Platform.screenWidth);
        trackSprite.draw(graphics, 12, 0, (bgX >> 10) - (cameraX >> 10), bgY, Graphics.HCENTER);
        int hillBottom = hillY + trackSprite.frameHeight(roadFrameIds[level], 0);
        int frontWidth = trackSprite.frameWidth(roadOffsets[level], 0);
        int frontY = hillY + (hillHeight - roadPadding[level]);
        int frontX = (cameraX >> 10) / frontWidth * frontWidth - (frontScroll >> 10);
        int frontBottom = frontY + trackSprite.frameHeight(roadOffsets[level], 0) - roadHeightOffsets[level];
        graphics.setColor(groundColors[levelTrack[level] - 1]);
        // The ground colour fills from the hill's bottom to the front layer's trimmed bottom plus
        // the surface height, so no sky shows between the tiles.
        graphics.fillRect(0, hillBottom, Platform.screenWidth, groundHeight + (frontBottom - hillBottom));
        do {
            trackSprite.draw(graphics, roadOffsets[level], 0, frontX - (cameraX >> 10), frontY, 0);
        } while ((frontX += frontWidth) - (cameraX >> 10) < Platform.screenWidth);
        int surfaceWidth = trackSprite.frameWidth(4, 0);
        int surfaceY = frontY + (trackSprite.frameHeight(roadOffsets[level], 0) - roadHeightOffsets[level]);
        int surfaceX = (cameraX >> 10) / surfaceWidth * surfaceWidth - (surfaceScroll >> 10);
        do {
            trackSprite.draw(graphics, 4, trackFrame, surfaceX - (cameraX >> 10), surfaceY, 0);
        } while ((surfaceX += surfaceWidth) - (cameraX >> 10) < Platform.screenWidth);
        int edgeWidth = trackSprite.frameWidth(3, 0);
        int edgeY = surfaceY + (groundHeight - trackSprite.frameHeight(3, 0));
        int edgeX = (cameraX >> 10) / edgeWidth * edgeWidth - (surfaceScroll >> 10);
        do {
            trackSprite.draw(graphics, 3, 0, edgeX - (cameraX >> 10), edgeY, 0);
        } while ((edgeX += edgeWidth) - (cameraX >> 10) < Platform.screenWidth);
        // The start and finish markers sit at track x 0 and a quarter screen before the track end,
        // and they are left out of the preview.
        if (!preview) {
            hudSprite.draw(graphics, 12, hudFrameA, -cameraX >> 10, hudBottom - 30, Graphics.HCENTER);
            hudSprite.draw(graphics, 13, hudFrameB, trackLength - Platform.screenWidth / 4 - (cameraX >> 10),
                    hudBottom - 30, Graphics.HCENTER);
        }
    }

    private static void drawDodge(Graphics graphics) {
        if (dodgeShown) {
            hudSprite.draw(graphics, 0, dodgeFrame, (carX >> 10) - (cameraX >> 10), playerY, Graphics.HCENTER);
        }
    }

    /**
     * The companions are aligned so that their bottoms match the car's bottom, the left one 10 px
     * higher and the right one 10 px lower. Their sequence follows their knock-out state except in
     * preview, which also forces the car to its driving sequence.
     */
    private static void drawPlayer(Graphics graphics, boolean preview, int baseY) {
        int companionY = baseY + carSprite.frameHeight(0, 0) - companionSprite.frameHeight(0, 0);
        int leftAnim;
        if (!leftAllowed && !preview) {
            if (leftLocked) {
                leftAnim = 3;
            } else if (leftWarning) {
                leftAnim = 1;
            } else {
                leftAnim = 2;
            }
        } else {
            leftAnim = 0;
        }
        if (isVisible(companionSprite, leftAnim, leftCompanionX >> 10)) {
            companionSprite.draw(graphics, leftAnim, leftAnimFrame, (leftCompanionX >> 10) - (cameraX >> 10), companionY - 10,
                    0);
        }
        if (isVisible(carSprite, playerState, carX >> 10)) {
            if (preview) {
                playerState = 0;
            }
            carSprite.draw(graphics, playerState, carAnimFrame, (carX >> 10) - (cameraX >> 10), baseY, 0);
        }
        int rightAnim;
        if (!rightAllowed && !preview) {
            if (rightLocked) {
                rightAnim = 3;
            } else if (rightWarning) {
                rightAnim = 1;
            } else {
                rightAnim = 2;
            }
        } else {
            rightAnim = 0;
        }
        if (isVisible(companionSprite, rightAnim, rightCompanionX >> 10)) {
            companionSprite.draw(graphics, rightAnim, rightAnimFrame, (rightCompanionX >> 10) - (cameraX >> 10),
                    companionY + 10, 0);
        }
    }

    /**
     * The held obstacle is drawn by drawGrab instead, so it is skipped here.
     */
    private static void drawObstacles(Graphics graphics) {
        for (int i = 0; i < obstacleCount; i++) {
            if (catchingObstacle != i && isVisible(companionSprite, 5, obstacleXs[i] >> 10)) {
                companionSprite.draw(graphics, 5, obstacleFrame, (obstacleXs[i] >> 10) - (cameraX >> 10), obstacleY, 0);
            }
        }
    }

    private static void drawGrab(Graphics graphics) {
        if (grabbedItem != -1) {
            companionSprite.draw(graphics, 6, grabAnimFrame, grabOffset - (cameraX >> 10),
                    hudBottom - companionSprite.frameHeight(6, 0), 1);
        }
    }

    /**
     * The preview camera follows the left companion, and the car and right companion are placed
     * beside it on each paint. Adding hudTop undoes the constructor's shift, because preview
     * scenery uses full-screen coordinates.
     */
    public static void paintPreview(Graphics graphics) {
        cameraX = leftCompanionX;
        carX = leftCompanionX + (companionSprite.frameWidth(0, 0) << 10);
        rightCompanionX = carX + (carSprite.frameWidth(0, 0) << 10);
        drawScenery(graphics, true);
        drawPlayer(graphics, true, playerY + hudTop);
    }

    /**
     * Runs only once the track sheet has loaded. The car moves in preview mode, so reaching
     * finishX never starts a transition.
     */
    public static void updatePreview(int delta) {
        if (trackSprite != null) {
            updateBgParallax(delta, 1);
            advanceCar(delta, true);
            updateBackground(delta);
            tickPreview();
        }
    }

    /**
     * Steps the preview frames at most once per 100 ms, with no overshoot carried over.
     */
    private static void tickPreview() {
        if (System.currentTimeMillis() - lastTickMillis > 100L) {
            lastTickMillis = System.currentTimeMillis();
            leftAnimFrame = (byte) companionSprite.nextFrame(0, leftAnimFrame, 0);
            rightAnimFrame = (byte) companionSprite.nextFrame(0, rightAnimFrame, 0);
            carAnimFrame = (byte) carSprite.nextFrame(0, carAnimFrame, 0);
            trackFrame = (byte) trackSprite.nextFrame(4, trackFrame, 0);
        }
    }

    /**
     * Level choice screen laid out from y 70: the place name above, the arrow animation, the level
     * picture, with a lock overlay for an uncleared level in level select, and the car below them.
     * Then come the level title and number, with pulsing side arrows in level select, and the help
     * text centred in the space above the soft keys.
     */
    private static void drawLevelChoice(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        GameController.getTextBundle().drawText(graphics, 55 + menuIndex, Platform.screenWidth / 2,
                70 - GameController.getTextBundle().font.lineHeight - 5, Graphics.HCENTER);
        int arrowHeight = GameController.titleAnimation.frameHeight(28, 0);
        GameController.titleAnimation.draw(graphics, menuArrowAnim, menuAnimFrame, Platform.screenWidth / 2, 70, 0);
        if (!menuMoving) {
            GameController.titleAnimation.draw(graphics, menuIndex + 4, 0, Platform.screenWidth / 2 - 10, 96, 0);
            if (menuMode == 1 && !levelCleared[menuIndex]) {
                GameController.titleAnimation.draw(graphics, 37, 0, Platform.screenWidth / 2 - 10, 96, 0);
            }
        }
        carSprite.draw(graphics, 0, carAnimFrame, (Platform.screenWidth - carSprite.frameWidth(0, 0)) / 2,
                70 + arrowHeight, 0);
        int carHeight = carSprite.frameHeight(0, 0);
        int textWidth = GameController.getTextBundle().drawText(graphics, 79 + menuIndex, Platform.screenWidth / 2,
                70 + arrowHeight + carHeight + 5, Graphics.HCENTER);
        String levelText = GameController.getTextBundle().getString(52) + (menuIndex + 1);
        int lineHeight = GameController.getTextBundle().font.lineHeight;
        int levelWidth;
        if ((levelWidth = GameController.getTextBundle().drawText(graphics, levelText, Platform.screenWidth / 2,
                70 + arrowHeight + carHeight + 5 + lineHeight, 1)) > textWidth) {
            textWidth = levelWidth;
        }
        if (menuMode == 1) {
            GameController.titleAnimation.draw(graphics, 34, 0, Platform.screenWidth / 2 - textWidth / 2
                    - GameController.titleAnimation.frameWidth(34, 0) - 3 - (GameController.meter >> 10),
                    70 + arrowHeight + carHeight + 5 + lineHeight / 2, 0);
            GameController.titleAnimation.draw(graphics, 35, 0,
                    Platform.screenWidth / 2 + textWidth / 2 + 4 + (GameController.meter >> 10),
                    70 + arrowHeight + carHeight + 5 + lineHeight / 2, 0);
        }
        int textTop = 70 + arrowHeight + carHeight + 5 + lineHeight * 2 + 2;
        int helpId;
        if (menuMode == 1) {
            if (levelCleared[menuIndex]) {
                helpId = 104;
            } else {
                helpId = 111;
            }
        } else {
            helpId = 112;
        }
        // The help text is wrapped once and cached until handleInput clears it on a level change.
        if (helpLines == null) {
            helpLines = GameController.getTextBundle().wrap(GameController.getTextBundle().getString(helpId), ' ',
                    Platform.screenWidth - 10);
        }
        int helpHeight = helpLines.length * GameController.getTextBundle().font.lineHeight;
        int helpY = (Platform.screenHeight - GameController.softKeyAnimation.frameHeight(0, 0) - textTop - helpHeight) / 2
                + textTop;
        GameController.getTextBundle().drawLines(graphics, helpLines, 5, helpY, Platform.screenWidth - 10,
                Platform.screenHeight - helpY - GameController.softKeyAnimation.frameHeight(0, 0), 0, 1);
        // The left soft key is hidden on a locked level in level select. The right one shows only
        // in level select or on level 0, matching where key 128 leaves the menu.
        int leftKey = 0;
        if (!levelCleared[menuIndex] && menuMode == 1) {
            leftKey = -1;
        }
        if (menuMode != 1 && currentLevel != 0) {
            GameController.drawSoftKeys(graphics, leftKey, -1);
            return;
        }
        GameController.drawSoftKeys(graphics, leftKey, 2);
    }

    /**
     * Draws the play area from back to front. The HUD comes next, then gradient bars with HUD
     * frames 15 and 16 over the strips above hudTop and below hudBottom, and finally the dialog,
     * intro, transition or ending overlays. drawSky reads the sky fields, so the bar colours are
     * set temporarily and restored.
     */
    public static void paint(Graphics graphics) {
        if (loadProgress < 1024) {
            GameController.drawProgress(graphics, loadProgress, 1024);
            return;
        }
        if (menuOpen) {
            drawLevelChoice(graphics);
            return;
        }
        drawScenery(graphics, false);
        drawPlayer(graphics, false, playerY);
        drawObstacles(graphics);
        drawPieces(graphics);
        drawDodge(graphics);
        if (grabbing) {
            drawSelector(graphics);
        }
        if (hasCars) {
            drawCars(graphics);
        }
        if (hasTrucks) {
            drawTrucks(graphics);
        }
        if (hasBikes) {
            drawBikes(graphics);
        }
        drawItems(graphics);
        drawProjectiles(graphics);
        drawGrab(graphics);
        drawInfoPanel(graphics);
        drawPowerBar(graphics, barLeft - (cameraX >> 10), barTop);
        drawHudText(graphics);
        graphics.setColor(0);
        int barHeight = hudSprite.frameHeight(15, 0);
        // This equals hudTop, because layoutHud derives the play area from the same frame 15
        // height.
        int topBar = (Platform.screenHeight - (320 - 2 * barHeight)) / 2;
        int savedTop = skyColorTop;
        int savedBottom = skyColorBottom;
        skyColorTop = 16711680;
        skyColorBottom = 3675478;
        drawSky(graphics, topBar, 0);
        hudSprite.draw(graphics, 15, 0, Platform.screenWidth / 2, topBar - barHeight, 0);
        skyColorTop = 3675478;
        skyColorBottom = 16711680;
        drawSky(graphics, Platform.screenHeight, hudBottom);
        hudSprite.draw(graphics, 16, 0, Platform.screenWidth / 2, hudBottom + barHeight, 0);
        skyColorTop = savedTop;
        skyColorBottom = savedBottom;
        if (dialogOpen && !endScreen) {
            infoDialog.paint(graphics);
            GameController.drawSoftKeys(graphics, 0, -1);
            return;
        }
        if (introActive && !endScreen) {
            GameController.drawSoftKeys(graphics, 0, 4);
            if (introActive && introTextId == 41 && !introBlink) {
                return;
            }
            GameController.bigFont.drawText(graphics, introTextId, Platform.screenWidth / 2,
                    Platform.screenHeight / 4, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (inTransition && !endScreen) {
            transitionSprite.draw(graphics, transitionStep, transitionFrame, Platform.screenWidth / 2,
                    Platform.screenHeight / 2, Graphics.HCENTER);
            GameController.drawSoftKeys(graphics, 0, -1);
        }
        if (endScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Platform.screenWidth, fadeY >> 10);
            transitionSprite.draw(graphics, transitionStep, transitionFrame, Platform.screenWidth / 2,
                    Platform.screenHeight / 2 - (fadeOffset >> 10), Graphics.HCENTER);
            if (endStage == 2) {
                int textTop = transitionSprite.frameHeight(0, 0) + 8;
                int textHeight = GameController.getTextBundle().font.lineHeight * endLines.length;
                int areaHeight = Platform.screenHeight - textTop - GameController.softKeyAnimation.frameHeight(0, 0);
                GameController.getTextBundle().drawLines(graphics, endLines, 5, textTop + (areaHeight - textHeight) / 2,
                        Platform.screenWidth - 10, areaHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
                GameController.drawSoftKeys(graphics, 0, -1);
            }
        } else if (!inTransition) {
            GameController.drawSoftKeys(graphics, -1, 4);
        }
    }

    /**
     * Draws the HUD strip: the frame, the side animations, the used-time bar, the view and car
     * progress markers, the clock and the level number. Nothing is drawn while the game is paused.
     */
    private static void drawHudText(Graphics graphics) {
        if (GameController.paused) {
            return;
        }
        hudSprite.draw(graphics, 6, 0, Platform.screenWidth / 2, hudTop, 0);
        hudSprite.draw(graphics, 10, hudRightFrame, Platform.screenWidth - hudSprite.frameWidth(10, 0) - 4, hudTop + 2,
                0);
        hudSprite.draw(graphics, 11, hudLeftFrame, 4, hudTop + 2, 0);
        int level = currentLevel;
        if (currentLevel >= levelCount) {
            level = levelCount - 1;
        }
        // The time bar is clipped to the fraction already drained. Example: levelTimes 50,
        // bonusTime 20 and a 41 px frame show 40 * 30 / 50 = 24 px.
        graphics.setClip(153, 0, (hudSprite.frameWidth(7, 0) - 1) * (levelTimes[level] - bonusTime) / levelTimes[level],
                Platform.screenHeight);
        hudSprite.draw(graphics, 7, 0, 153, 7 + hudTop, 0);
        graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
        // Both markers move along a 53 px track starting at x 28: one by the camera's share of its
        // range, the other by the car's share of the track.
        int viewProgress = (53 - hudSprite.frameWidth(8, 0)) * (cameraX >> 10) / (trackLength - Platform.screenWidth);
        hudSprite.draw(graphics, 8, 0, 28 + viewProgress, 7 + hudTop, 0);
        int carProgress = (53 - hudSprite.frameWidth(9, 0)) * (carX >> 10) / trackLength;
        hudSprite.draw(graphics, 9, 0, 28 + carProgress, 8 + hudTop, 0);
        int lineHeight = GameController.getTextBundle().font.lineHeight;
        GameController.getTextBundle().drawFixedText(graphics, clockText, Platform.screenWidth / 2, 1 + hudTop,
                GameController.getTextBundle().charWidth('0'), Graphics.HCENTER);
        GameController.getTextBundle().drawText(graphics, 52, Platform.screenWidth / 2, 1 + lineHeight + hudTop,
                Graphics.HCENTER);
        GameController.getTextBundle().drawText(graphics, "" + (level + 1), Platform.screenWidth / 2,
                1 + 2 * lineHeight + hudTop, Graphics.HCENTER);
    }

    private static void drawInfoPanel(Graphics graphics) {
        if (panelItem != -1) {
            flatSprite.draw(graphics, itemStates[panelItem] / 4, 0, panelX >> 10, hudBottom, 0);
        }
    }

    /**
     * Each projectile type draws from a fixed sheet and sequence. Type 5 uses sheet 1 sequence 7,
     * the same sequence tickAnimations plays for it.
     */
    private static void drawProjectiles(Graphics graphics) {
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] == 0) {
                sprites[0].drawFrame(graphics, 2, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 1) {
                sprites[0].drawFrame(graphics, 3, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 8) {
                sprites[0].drawFrame(graphics, 10, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 9) {
                sprites[0].drawFrame(graphics, 11, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 6) {
                sprites[0].drawFrame(graphics, 6, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 7) {
                sprites[0].drawFrame(graphics, 7, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 2) {
                sprites[1].drawFrame(graphics, 2, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 3) {
                sprites[1].drawFrame(graphics, 3, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            } else if (itemTypes[i] == 5) {
                sprites[1].drawFrame(graphics, 7, itemAnims[i], 0, (itemPosX[i] >> 10) - (cameraX >> 10),
                        itemPosY[i] >> 10, 0);
            }
        }
    }

    /**
     * Moves the projectiles and ends them on impact. A falling type 0 can hit only the car and
     * ends on reaching groundY. Rising types 2 and 6 test the car, then the left and then the
     * right companion, and end once they rise past groundY. Type 8 is tested only while falling.
     * Since checkHit reports any overlap, a dodged hit also ends the projectile.
     */
    private static void moveItems(int delta) {
        for (int i = 0; i < itemCount; i++) {
            switch (itemTypes[i]) {
                case 0: {
                    int dx = itemVelX[i] * delta / 100;
                    int dy = itemVelY[i] * delta / 100;
                    itemPosX[i] += dx;
                    itemPosY[i] += dy;
                    System.out.println("-----" + dy + "," + dx);
                    if (itemVelY[i] > 0) {
                        int width = sprites[0].frameWidth(2, 0);
                        int height = sprites[0].frameHeight(2, 0);
                        if (checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width, height,
                                (carX >> 10) + 2, playerY + 4, 29, 26, 0, 0, -1)) {
                            itemTypes[i] = 1;
                            itemAnims[i] = 0;
                            break;
                        }
                        if (itemPosY[i] >> 10 >= groundY) {
                            itemTypes[i] = 1;
                            itemAnims[i] = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    int dx = itemVelX[i] * delta / 100;
                    int dy = itemVelY[i] * delta / 100;
                    itemPosX[i] += dx;
                    itemPosY[i] += dy;
                    int companionY = playerY + carSprite.frameHeight(0, 0) - companionSprite.frameHeight(0, 0);
                    int width = sprites[1].frameWidth(2, 0);
                    int height = sprites[1].frameHeight(2, 0);
                    if (!checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width, height,
                            (carX >> 10) + 2, playerY + 4, 29, 26, 0, 3, -1)
                            && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                            height, (leftCompanionX >> 10) + 5, companionY - 10, 21, 26, -1, 3, -1)
                            && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                            height, (rightCompanionX >> 10) + 5, companionY + 10, 21, 26, 1, 3, -1)) {
                        if (itemPosY[i] >> 10 <= groundY) {
                            itemTypes[i] = 3;
                            itemAnims[i] = 0;
                        }
                        break;
                    }
                    itemTypes[i] = 3;
                    itemAnims[i] = 0;
                    break;
                }
                case 6: {
                    int dy = itemVelY[i] * delta / 100;
                    itemPosY[i] += dy;
                    int companionY = playerY + carSprite.frameHeight(0, 0) - companionSprite.frameHeight(0, 0);
                    int width = sprites[0].frameWidth(6, 0);
                    int height = sprites[0].frameHeight(6, 0);
                    if (!checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width, height,
                            (carX >> 10) + 2, playerY + 4, 29, 26, 0, 1, -1)
                            && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                            height, (leftCompanionX >> 10) + 5, companionY - 10, 21, 26, -1, 1, -1)
                            && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                            height, (rightCompanionX >> 10) + 5, companionY + 10, 21, 26, 1, 1, -1)) {
                        if (itemPosY[i] >> 10 < groundY) {
                            itemTypes[i] = 7;
                            itemAnims[i] = 0;
                        }
                        break;
                    }
                    itemTypes[i] = 7;
                    itemAnims[i] = 0;
                    break;
                }
                case 8: {
                    int dx = itemVelX[i] * delta / 100;
                    int dy = itemVelY[i] * delta / 100;
                    itemPosX[i] += dx;
                    itemPosY[i] += dy;
                    if (itemVelY[i] > 0) {
                        int companionY = playerY + carSprite.frameHeight(0, 0) - companionSprite.frameHeight(0, 0);
                        int width = sprites[0].frameWidth(10, 0);
                        int height = sprites[0].frameHeight(10, 0);
                        if (!checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                                height, (carX >> 10) + 2, playerY + 4, 29, 26, 0, 2, -1)
                                && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                                height, (leftCompanionX >> 10) + 5, companionY - 10, 21, 26, -1, 2, -1)
                                && !checkHit((itemPosX[i] >> 10) - width / 2, (itemPosY[i] >> 10) - height / 2, width,
                                height, (rightCompanionX >> 10) + 5, companionY + 10, 21, 26, 1, 2, -1)) {
                            if (itemPosY[i] >> 10 >= groundY) {
                                itemTypes[i] = 9;
                                itemAnims[i] = 0;
                            }
                            break;
                        }
                        itemTypes[i] = 9;
                        itemAnims[i] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Knock-out length in ticks by hit kind: 60 for kind 2, 80 for kind 7 and 30 for kind 3. For
     * kind 1 it is 20 per throwPower point with a minimum of 20; example: power 3 gives 60. Any
     * other kind returns -1, which means no knock-out.
     */
    private static void computePenalty(int kind) {
        if (kind == 2) {
            penaltyDuration = 60;
            return;
        }
        if (kind == 7) {
            penaltyDuration = 80;
            return;
        }
        if (kind == 3) {
            penaltyDuration = 30;
            return;
        }
        if (kind == 1) {
            penaltyDuration = 20 * throwPower;
            if (penaltyDuration < 20) {
                penaltyDuration = 20;
            }
        } else {
            penaltyDuration = -1;
        }
    }

    // target: -1 left companion, 1 right companion, 0 the car itself.
    private static boolean checkHit(int x, int y, int width, int height, int targetX0, int targetY0, int targetWidth,
            int targetHeight, int target, int kind, int slot) {
        // Overlap means that one of the projectile's left and right edges lies strictly inside the
        // target's x range and one of its top and bottom edges strictly inside its y range.
        if ((x > targetX0 && x < targetX0 + targetWidth || x + width > targetX0 && x + width < targetX0 + targetWidth)
                && (y > targetY0 && y < targetY0 + targetHeight
                || y + height > targetY0 && y + height < targetY0 + targetHeight)) {
            // A knocked-out companion lets projectiles pass, and the caller goes on to test the
            // next target. A hit by a kind with a penalty knocks it out for computePenalty's
            // length.
            if (target == -1) {
                if (!leftAllowed) {
                    return false;
                }
                computePenalty(kind);
                if (penaltyDuration != -1) {
                    leftPenaltyMax = penaltyDuration;
                    leftAllowed = false;
                    leftPenaltyCount = 0;
                    leftWarning = true;
                    penaltyDuration = 50;
                }
            } else if (target == 1) {
                if (!rightAllowed) {
                    return false;
                }
                computePenalty(kind);
                if (penaltyDuration != -1) {
                    rightPenaltyMax = penaltyDuration;
                    rightAllowed = false;
                    rightPenaltyCount = 0;
                    rightWarning = true;
                }
            } else if (target == 0) {
                // The car has a dodge chance per kind, and each companion at its side rolls it.
                // Bikes (kind 7) roll once per bike slot and keep the result in bikeStates.
                // Without a dodge the car plays its hit animation and starts draining for the
                // kind's number of ticks, or for throwPower ticks (at least 1) with kind 1.
                int chance;
                if (kind == 0) {
                    chance = 15;
                } else if (kind == 5) {
                    chance = 25;
                } else if (kind == 7) {
                    chance = 15;
                } else if (kind == 3) {
                    chance = 40;
                } else if (kind == 4) {
                    chance = 30;
                } else if (kind == 2) {
                    chance = 25;
                } else {
                    chance = -1;
                }
                if (kind != 7) {
                    if (chance > 0 && leftCovers() && GameController.randomRange(0, 100) <= chance) {
                        dodgeShown = true;
                        dodgeFrame = 0;
                    }
                    if (chance > 0 && rightCovers() && GameController.randomRange(0, 100) <= chance) {
                        dodgeShown = true;
                        dodgeFrame = 0;
                    }
                } else if (bikeStates[slot] == 0) {
                    dodgeShown = true;
                } else if (bikeStates[slot] == 1) {
                    dodgeShown = false;
                } else if (rollChance(chance)) {
                    dodgeShown = true;
                    dodgeFrame = 0;
                    bikeStates[slot] = 0;
                } else {
                    bikeStates[slot] = 1;
                    dodgeShown = false;
                }
                if (!dodgeShown) {
                    if (playerState != 1) {
                        playerState = 1;
                        carAnimFrame = 0;
                    }
                    if (kind == 3 && target == 0) {
                        setPowerTimer(5);
                    } else if (kind == 0 && target == 0) {
                        setPowerTimer(15);
                    } else if (kind == 2 && target == 0) {
                        setPowerTimer(10);
                    } else if (kind == 7 && target == 0) {
                        setPowerTimer(12);
                    } else if (kind == 2 && target == 0) {
                        setPowerTimer(10);
                    } else if (kind == 1 && target == 0) {
                        int amount;
                        if ((amount = throwPower) == 0) {
                            amount = 1;
                        }
                        setPowerTimer(amount);
                    }
                }
            }
            // Any overlap returns true, including dodged hits and hits on companions.
            return true;
        }
        return false;
    }

    /**
     * The left companion rolls first if it covers the car, then the right one. A draw from
     * randomRange(0, 100) at or below chance counts as a dodge.
     */
    private static boolean rollChance(int chance) {
        if (leftCovers() && GameController.randomRange(0, 100) <= chance
                || rightCovers() && GameController.randomRange(0, 100) <= chance) {
            return true;
        }
        return false;
    }

    /**
     * The left companion covers while it is active and no more than 5 px behind its slot beside
     * the car.
     */
    private static boolean leftCovers() {
        if (leftAllowed && leftCompanionX >> 10 >= (carX >> 10) - companionSprite.frameWidth(0, 0) - 5) {
            return true;
        }
        return false;
    }

    /**
     * The right companion covers while it is active and its x is at or ahead of the car's x.
     */
    private static boolean rightCovers() {
        if (rightAllowed && rightCompanionX >> 10 >= carX >> 10) {
            return true;
        }
        return false;
    }

    /**
     * True when x is within one frame width of either side of the view.
     */
    private static boolean isVisible(Animation sprite, int anim, int x) {
        if (x >= (cameraX >> 10) - sprite.frameWidth(anim, 0)
                && x < (cameraX >> 10) + Platform.screenWidth + sprite.frameWidth(anim, 0)) {
            return true;
        }
        return false;
    }

    /**
     * The input is shuffled first so that already sorted data does not give quickSort's
     * last-element pivot its worst case.
     */
    private static void sort(short[] values) {
        shuffle(values);
        quickSort(values, 0, values.length - 1);
    }

    private static void quickSort(short[] values, int low, int high) {
        if (high <= low) {
            return;
        }
        int middle = partition(values, low, high);
        quickSort(values, low, middle - 1);
        quickSort(values, middle + 1, high);
    }

    /**
     * Uses the last element as pivot. left stops at the first value not below the pivot, and right
     * moves down past values above it, stopping at low. When the two meet, the pivot is swapped
     * into place and its index returned.
     */
    private static int partition(short[] values, int low, int high) {
        int left = low - 1;
        int right = high;
        while (true) {
            left++;
            if (less(values[left], values[high])) {
                continue;
            }
            short pivot;
            do {
                pivot = values[high];
                right--;
            } while (less(pivot, values[right]) && right != low);
            if (left >= right) {
                swap(values, left, high);
                return left;
            }
            swap(values, left, right);
        }
    }

    private static boolean less(int a, int b) {
        compareOps += 1L;
        if (a < b) {
            return true;
        }
        return false;
    }

    private static void swap(short[] values, int first, int second) {
        swapOps += 1L;
        short value = values[first];
        values[first] = values[second];
        values[second] = value;
    }

    /**
     * Fisher–Yates style: each position swaps with a random position at or after it.
     */
    private static void shuffle(short[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            swap(values, i, GameController.randomRange(i, length - 1));
        }
    }

    /**
     * The play area is 320 px minus two bar frames, centred vertically. Example: a 320 px screen
     * with 20 px bars gives hudHeight 280, hudTop 20 and hudBottom 300.
     */
    private static void layoutHud() {
        hudHeight = 320 - 2 * hudSprite.frameHeight(15, 0);
        hudTop = (Platform.screenHeight - hudHeight) / 2;
        hudBottom = hudTop + hudHeight;
    }

    /**
     * Scales progress to 1024 and repaints at once, so the bar updates while a blocking load is
     * still running.
     */
    public static void setLoadProgress(int done, int total) {
        loadProgress = done * 1024 / total;
        Platform.getCanvas().repaint();
        Platform.getCanvas().serviceRepaints();
    }
}
