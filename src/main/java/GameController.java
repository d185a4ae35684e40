/*
 * Runs a J2ME game's top-level state machine: update and render switch on a stage number (0 reset,
 * 1 step-by-step loading, 2 intro, 3 menu, 4 gameplay, 5 name entry, 6 web link), and while
 * paused, updates go through updatePaused instead. Loading runs one initStep per tick: settings,
 * the level tables in resource "/s", sprites, fonts and the menu PageBook, then it hands over to
 * the menu. Menu keys map to action ids whose instruction arrays are run by runInstruction, which
 * switches pages, changes sound options, starts or resumes play and uploads results. Settings and
 * high scores live in the "Settings" and "HighScores" records through Platform. All state is
 * static, and getInstance must run before anything else because it stores the MIDlet that every
 * resource and property lookup uses.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController {

	/**
	 * Set once by getInstance; every resource stream and application property is read through it.
	 */
	private static MIDlet midlet;

	private static GameController instance;

	// replacement texts for the "/v", "/a" and "/b" tokens
	private final static String appVersion = Platform.getAppVersion();
	private final static String appVendor = Platform.getAppVendor();
	private final static String appName = Platform.getAppName();

	/**
	 * RESULTS_ID property, sent as the third upload value; when missing or empty, "NULL" is sent
	 * instead.
	 */
	private static String resultsId;

	/**
	 * Argument of the latest update call; the results poll compares it with
	 * System.currentTimeMillis().
	 */
	private static int lastTick;

	/**
	 * Selects what update and render do; getInstance sets it to 0 so the first tick starts
	 * loading.
	 */
	private static int stage = 0;

	/**
	 * Stage before the latest setStage call; restorePreviousStage returns to it when the intro
	 * ends, the web link finishes, or instructions 19 and 23 run.
	 */
	private static int previousStage;

	public static boolean paused = false;

	/**
	 * Language index, stored as a byte in the Settings record and passed to BookSource.load by
	 * startMenu.
	 */
	private static int language;

	/**
	 * Stays true until loadSettings reads a Settings record; while true, loading applies the
	 * default sound and opens page 5 instead of the menu.
	 */
	private static boolean settingsMissing = true;

	/**
	 * Index of the next runInitStep step; drawLoading draws it as progress against maxSteps.
	 */
	public static int initStep;

	// number of the next intro segment file ("ss" + n)
	private static int introSegment;

	// sequence played from the current intro segment
	private static int introSequence;

	// frame shown from the current sequence
	private static int currentFrame;

	// time spent in the current sequence
	private static int sequenceTime;

	// time since the last frame change
	private static int frameTime;

	private static Random randGenerator = new Random();
	/**
	 * Replaced by a newly loaded book in loading step 13, so any flags set before that step are
	 * lost.
	 */
	public static PageBook screen = new PageBook();
	public static Progress webLink = new Progress();
	public static BookSource textBundle = null;
	public static BookSource bigFont = null;

	public static Animation fontSmall = null;
	public static Animation fontLarge = null;
	public static Animation softKeyAnimation = null;
	public static Animation currentAnimation = null;

	public static Animation pendingAnimation = null;

	public static GameScreen level;

	public static Animation titleAnimation;

	/**
	 * Set to 0 by instructions 23 and 24 and to 1 by instruction 25.
	 */
	public static byte dialogMode = 2;

	/**
	 * -1 means no dialog is open; any other value hides the soft keys and stops updateScreen from
	 * running actions.
	 */
	public static byte pauseState = -1;

	/**
	 * Best time per level, where 0 means no record; a lower time is better (see
	 * qualifiesForScore).
	 */
	public static short[] highScores = new short[GameScreen.levelCount];
	public static String[] highNames = new String[GameScreen.levelCount];

	/**
	 * Created in loading step 18; stage 5 feeds it keys and saves its text as the record holder's
	 * name.
	 */
	public static MultiTapField nameField;

	public static boolean hasSave;

	/**
	 * Moves between 0 and 3072 through updateMeter; meterRising gives the direction.
	 */
	public static int meter;
	public static boolean meterRising;

	/**
	 * Set once instruction 23 starts the music; until then setStage starts no track for stages
	 * other than 4.
	 */
	public static boolean hasPlayed;

	/**
	 * Results-Server property, cleared in the constructor when ONLINE is off; instructions 33 and
	 * 35 need it non-empty.
	 */
	public static String resultsServer;

	/**
	 * Upload in progress; update polls its status and drops it once the status is between 1 and 4.
	 */
	public static ResultsUploader resultsRequest;

	/**
	 * Sub-progress of the current loading step; runInitStep resets the total to 0 each step, and
	 * drawProgress only adds a partial fill while the total is positive.
	 */
	public static int progressTotal, progressDone;

	/**
	 * Divisor of the loading bar; the bar is drawn while initStep is from 1 to maxSteps - 1.
	 */
	public static byte maxSteps = 17;

	/**
	 * Reads the JAD properties. For example, ONLINE "no" becomes "NO", which starts with N, so
	 * resultsServer is cleared and uploads are off.
	 */
	private GameController() {
		resultsServer = midlet.getAppProperty("Results-Server");
		String online = midlet.getAppProperty("ONLINE");
		resultsId = midlet.getAppProperty("RESULTS_ID");

		if (online == null || online.length() == 0
				|| online.toUpperCase().startsWith("N")) {
			resultsServer = null;
		}

		// Registers two MIDI tracks: setStage plays track 1 for gameplay and track 0 for the menu
		// stages.
		Platform.initSounds(new String[] { "0.mid", "1.mid" }, new int[] {
				1, 1 });
	}

	public static PageBook getScreen() {
		return screen;
	}

	public static int getStage() {
		return stage;
	}

	/**
	 * Stage 4 always starts looping track 1. Stages 0, 1 and 2 never start music. Any other stage
	 * starts track 0 only once hasPlayed is true, so setStage(3) before the sound prompt stays
	 * silent.
	 */
	public static void setStage(int id) {
		previousStage = stage;
		stage = id;

		if (id == 4) {
			Platform.playSound(1, true);
			return;
		}

		if (id != 1 && id != 0 && id != 2 && hasPlayed) {
			Platform.playSound(0, true);
		}
	}

	/**
	 * Skips setStage, so no music starts and previousStage keeps its value; a second call
	 * therefore stays on the same stage.
	 */
	private static void restorePreviousStage() {
		stage = previousStage;
	}

	/**
	 * Moves the meter up to 3072 and back down to 0, by the given percent of
	 * 1024 per call.
	 */
	public static void updateMeter(int percent) {
		// With percent 25 the step is 256; twelve rising calls reach exactly 3072, which does not
		// flip, and the thirteenth clamps 3328 to 3072 and turns downward. On the way down,
		// reaching exactly 0 flips it at once.
		int step = 1024 * percent / 100;

		if (meterRising) {
			meter += step;
			if (meter > 3072) {
				meter = 3072;
				meterRising = false;
				return;
			}
		} else {
			meter -= step;
			if (meter <= 0) {
				meter = 0;
				meterRising = true;
			}
		}
	}

	/**
	 * Reads up to 2000 bytes and splits them into "\r\n" terminated lines.
	 */
	private static Vector readLines(DataInputStream stream) {
		// A single read call fills the buffer. On an empty stream read returns -1, new byte[-1]
		// throws, and null is returned; a null stream also ends in null. Bytes are decoded with
		// the platform default encoding.
		StringBuffer buffer = new StringBuffer();
		byte[] data = new byte[2000];
		Vector lines = new Vector();

		try {
			int read;
			if ((read = stream.read(data, 0, data.length)) < data.length) {
				byte[] part = new byte[read];
				System.arraycopy(data, 0, part, 0, read);
				buffer.append(new String(part));
			} else {
				buffer.append(new String(data));
			}

			int index;
			// Each pass cuts off one line. Text after the last "\r\n" stays in the buffer and is
			// dropped, so "1,2\r\n3\r\n4" yields ["1,2", "3"].
			while ((index = buffer.toString().indexOf("\r\n")) >= 0) {
				lines.addElement(buffer.toString().substring(0, index));
				buffer = new StringBuffer(buffer.toString().substring(
						index + 2));
			}
			return lines;
		} catch (Exception e) {
			return null;
		} catch (Throwable e) {
			// Errors that are not Exceptions return the lines collected so far.
			return lines;
		}
	}

	/**
	 * Line order in "/s" is fixed: lines 0 to 7 are per-level rows of levelCounts, lines 8 to 15 are
	 * the per-level tables. The file needs at least 16 terminated lines.
	 */
	private static void loadResources() {
		DataInputStream stream = new DataInputStream(midlet
				.getClass().getResourceAsStream("/s"));
		Vector lines = readLines(stream);
		try {
			stream.close();
		} catch (Exception e) {
		}

		// Each of the first eight lines becomes one row of levelCounts, with as many entries as it
		// has values.
		for (int i = 0; i < 8; i++) {
			System.out.println("" + i);
			Vector values = splitInts((String) lines.elementAt(i));
			GameScreen.levelCounts[i] = new int[values.size()];
			for (int j = 0; j < values.size(); j++) {
				GameScreen.levelCounts[i][j] = ((Integer) values.elementAt(j))
						.intValue();
			}
		}

		// Row 0 fixes the level count; a first line "3,4,5" gives three levels, and every table
		// below is sized to that.
		GameScreen.levelCount = GameScreen.levelCounts[0].length;

		// These must follow the levelCount assignment because parseLevelTable sizes its array from
		// it. A line with fewer values leaves zeros at the end; a line with more values throws.
		GameScreen.levelLengths = parseLevelTable(GameScreen.levelLengths,
				(String) lines.elementAt(8));
		GameScreen.roadOffsets = parseLevelTable(GameScreen.roadOffsets,
				(String) lines.elementAt(9));
		GameScreen.levelTimes = parseLevelTable(GameScreen.levelTimes,
				(String) lines.elementAt(10));
		GameScreen.roadFrameIds = parseLevelTable(GameScreen.roadFrameIds,
				(String) lines.elementAt(11));
		GameScreen.levelTrack = parseLevelTable(GameScreen.levelTrack,
				(String) lines.elementAt(12));
		GameScreen.roadHeightOffsets = parseLevelTable(GameScreen.roadHeightOffsets,
				(String) lines.elementAt(13));
		GameScreen.roadPadding = parseLevelTable(GameScreen.roadPadding,
				(String) lines.elementAt(14));
		GameScreen.levelObstacles = parseLevelTable(GameScreen.levelObstacles,
				(String) lines.elementAt(15));

		// Starts every level as not cleared.
		GameScreen.levelCleared = new boolean[GameScreen.levelCount];

		if (lines == null) {
			System.out
					.println("                B\u0142\u0105d przy odczycie ustawie\u0144 gry!");
		}
	}

	/**
	 * Returns a new array of levelCount ints filled from the line in order.
	 */
	private static int[] parseLevelTable(int[] table, String line) {
		int[] result = new int[GameScreen.levelCount];
		Vector values = splitInts(line);

		for (int i = 0; i < values.size(); i++) {
			result[i] = ((Integer) values.elementAt(i)).intValue();
		}
		return result;
	}

	/**
	 * start holds the index of the last comma. For "12,7": the first pass parses "12" and start
	 * becomes 2; the second finds no comma, parses "7" up to length 4, and stops. An empty line, a
	 * trailing comma or spaces make parseInt throw.
	 */
	private static Vector splitInts(String line) {
		Vector values = new Vector();
		int start = -1;

		do {
			int end;
			if ((end = line.indexOf(',', start + 1)) == -1) {
				end = line.length();
			}
			int value = Integer.parseInt(line.substring(start + 1, end));
			start = end;
			values.addElement(new Integer(value));
		} while (start < line.length());

		return values;
	}

	public static void update(int i) {
		lastTick = i;

		// Status 1 or 2 opens page 21 and status 3 or 4 opens page 22; the request is then
		// dropped. Any other status keeps polling on later ticks.
		if (resultsRequest != null
				&& System.currentTimeMillis() - lastTick >= 100L) {
			if (resultsRequest.status == 1 || resultsRequest.status == 2) {
				screen.setCurrentPage(21);
				runEntries(screen);
				resultsRequest = null;
			} else if (resultsRequest.status == 3
					|| resultsRequest.status == 4) {
				screen.setCurrentPage(22);
				runEntries(screen);
				resultsRequest = null;
			}
		}

		if (!paused) {
			switch (stage) {

			case 0:
				// Moves straight to stage 1 with initStep at 0.
				resetInitStep();
				break;

			case 1:
				runInitStep();
				break;

			case 2:
				// intro animation
				updateIntro(i);
				break;

			case 3:
				// menu
				GameScreen.updatePreview(i);
				screen.currentPage.update(i);
				updateScreen(i, screen);
				break;

			case 4:
				GameScreen.update(i);
				break;

			case 5:
				// player name entry
				if (nameField.handleKey(i)) {
					if (GameScreen.menuMode == 1) {
						saveHighScore(GameScreen.currentLevel,
								(short) GameScreen.levelTimer, nameField.text);
					} else {
						saveHighScore(GameScreen.currentLevel - 1,
								(short) GameScreen.levelTimer, nameField.text);
					}
				}
				break;

			case 6:
				// Returns to the stage that was active before openWebLink.
				if (Progress.isFinished()) {
					restorePreviousStage();
				}
				break;
			}

		} else {
			updatePaused(i);
		}
	}

	public static void render(Graphics g) {

		// Stages 0 and 6 draw nothing. While paused, only gameplay is drawn, with the page book on
		// top when no transition, dialog or in-game menu is active.
		if (!paused) {
			switch (stage) {
			case 1:
				drawLoading(g);
				break;

			case 2:
				drawIntro(g);
				break;

			case 3:
				drawScreen(g, screen, false);
				break;

			case 4:
				GameScreen.paint(g);
				break;

			case 5:
				GameScreen.infoDialog.paint(g);
				nameField.paint(g);
				drawSoftKeys(g, 0, 1);
				break;
			}
		} else {
			switch (stage) {
			case 4:
				GameScreen.paint(g);

				if (canUpdate()) {
					drawScreen(g, screen, false);
				}
				break;
			}
		}
	}

	/**
	 * Only the first call stores the MIDlet, builds the instance and seeds the random generator
	 * from the clock; later calls ignore app.
	 */
	public static GameController getInstance(MIDlet app) {
		if (instance == null) {
			midlet = app;
			instance = new GameController();
			seedRandom((int) System.currentTimeMillis());

			stage = 0;
		}
		return instance;
	}

	private static void resetInitStep() {
		initStep = 0;
		setStage(1);
	}

	private static void runInitStep() {
		// Cleared every step so the partial fill in drawProgress only counts the current step.
		progressTotal = 0;

		switch (initStep) {

		case 0:
			// startIntro switches to stage 2 with previousStage 1. When the intro ends,
			// restorePreviousStage returns to loading, and because initStep was already
			// incremented, step 1 runs next.
			startIntro();
			break;

		case 1:
			// Settings are read before anything else so the default sound can be applied when none
			// are stored.
			loadSettings();

			if (settingsMissing)
				setupDefaultSound();

			// Must run before step 15, which indexes levelTrack by currentLevel.
			loadResources();

			GameScreen.sprites[2] = GameScreen.createSprite("/d2");

			break;

		case 2:
			GameScreen.hudSprite = GameScreen.createSprite("/x");
			break;

		case 3:
			titleAnimation = GameScreen.createSprite("/l");
			break;

		case 4:
			GameScreen.carSprite = GameScreen.createSprite("/b");
			break;

		case 5:
			GameScreen.companionSprite = GameScreen.createSprite("/e");
			break;

		case 6:
			GameScreen.sprites[0] = GameScreen.createSprite("/d0");
			break;

		case 7:
			GameScreen.sprites[1] = GameScreen.createSprite("/d1");
			break;

		case 8:
			GameScreen.roadSprite = GameScreen.createSprite("/a");
			break;

		case 9:
			GameScreen.flatSprite = GameScreen.createSprite("/w");
			break;

		case 10:
			softKeyAnimation = new Animation(midlet, "s.sai", "s.sgs",
					Platform.screenWidth, Platform.screenHeight, null, null, Platform
							.spriteOptions());
			break;

		case 11:
			// Must come before step 12, which gives this font to textBundle.
			fontSmall = GameScreen.createSpriteFrame("f", 0);
			break;

		case 12:
			textBundle = new BookSource(midlet, "t.sts");

			textBundle.font = fontSmall;

			break;

		case 13:
			fontLarge = GameScreen.createSpriteFrame("f", 1);

			bigFont = new BookSource(midlet, "t.sts");
			bigFont.font = fontLarge;

			// The new book is the one whose flags step 15 sets and that every later page and label
			// call uses.
			screen = new PageBook();

			screen.source = textBundle;
			screen.load(midlet, "m.smi");

			break;

		case 14:
			GameScreen.transitionSprite = GameScreen.createSprite("/n");
			break;

		case 15:
			level = new GameScreen();
			GameScreen.leftCompanionX = 0;

			// Fixed point with 10 fraction bits: a frame width of 20 gives 20480.
			GameScreen.carX = GameScreen.companionSprite.frameWidth(0, 0) << 10;

			GameScreen.rightCompanionX = GameScreen.carX * 2;

			setupOptions();

			final int s = GameScreen.loadGame();
			// A save counts only when loadGame did not return -1 and left a positive savedLevel;
			// flag 11 mirrors this in the menu.
			if (GameScreen.savedLevel > 0 && s != -1) {
				screen.setFlag(11, true);
				hasSave = true;
			} else {
				screen.setFlag(11, false);
				hasSave = false;
			}

			// levelTrack values count from 1 here: a value of 1 selects frame 0.
			GameScreen.trackSprite = GameScreen.createSpriteFrame("/m",
					GameScreen.levelTrack[GameScreen.currentLevel] - 1);

			GameScreen.loadedTheme = (byte) GameScreen.levelTrack[GameScreen.currentLevel];

			break;

		case 16:
			// Both branches leave stage 3 active, so no loading runs. When the page's instructions
			// call restorePreviousStage (instruction 23, or 19 with a negative argument), stage 1
			// returns and step 17 continues.
			if (settingsMissing) {
				screen.setCurrentPage(5);
				runEntries(screen);
				setStage(3);
			} else {
				startMenu();
			}

			break;

		case 17:
			// Without sound support, the prompt on page 7 is skipped and step 18 runs on the next
			// tick.
			if (Platform.isSoundAvailable()) {
				screen.setCurrentPage(7);
				runEntries(screen);
				setStage(3);
			}

			break;

		case 18:
			screen.setCurrentPage(0);

			// Without a save, the cursor starts on the second entry of page 0.
			if (!hasSave) {
				screen.currentPage.selectedIndex = 1;
			}

			setStage(3);

			loadHighScores();

			nameField = new MultiTapField("", textBundle, 6, false);

			break;

		// Reached at initStep 19; the return skips the increment, so the step stays there.
		default:

			setStage(3);

			return;
		}

		initStep++;
	}

	/**
	 * Reads names and times in the order saveHighScore writes them; a short record leaves the
	 * remaining levels empty, as every level is without a record.
	 */
	private static void loadHighScores() {
		final DataInputStream dis;
		// Names start empty so the menu has text even without a record or with a short one.
		for (int i = 0; i < GameScreen.levelCount; i++) {
			highNames[i] = "";
		}
		if ((dis = Platform.openRecord("HighScores")) != null) {
			try {

				for (int i = 0; i < GameScreen.levelCount; i++) {
					highNames[i] = dis.readUTF();
					highScores[i] = dis.readShort();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void resetHighScores() {
		// Writes levelCount empty name and zero time pairs, so the record keeps the layout that
		// loadHighScores reads.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (int i = 0; i < GameScreen.levelCount; i++) {
				highNames[i] = "";
				highScores[i] = 0;
				dos.writeUTF("");
				dos.writeShort(0);
			}
		} catch (Exception e) {
		}

		Platform.saveRecord("HighScores", bos);
	}

	public static boolean qualifiesForScore(int level, short time) {
		// Times compare as lower is better: with a record of 120, a time of 95 qualifies and 120
		// does not, and any time qualifies when the record is 0.
		if (highScores[level] == 0 || time < highScores[level])
			return true;

		return false;
	}

	private static void saveHighScore(int level, short time, String name) {
		// Rewrites the whole record with every level; level must be a valid index into both
		// arrays.
		highNames[level] = name;
		highScores[level] = time;

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (int i = 0; i < GameScreen.levelCount; i++) {
				dos.writeUTF(highNames[i]);
				dos.writeShort(highScores[i]);
			}

		} catch (Exception e) {
		}

		Platform.saveRecord("HighScores", bos);
	}

	/**
	 * Draws a white screen, text 113 above a 12-pixel bar with 20-pixel margins, and fills the bar
	 * to current out of bound steps. bound must not be 0.
	 */
	public static void drawProgress(Graphics g, int current, int bound) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);

		try {
			textBundle.drawText(g, 113, Platform.screenWidth / 2, Platform.screenHeight
					/ 2 - 6 - textBundle.font.lineHeight, Graphics.HCENTER);
		} catch (Exception e) {
		}

		g.setColor(0x3d);
		g.drawRect(20, Platform.screenHeight / 2 - 6, Platform.screenWidth - 40, 12);

		g.setColor(0xcd);
		g.fillRect(21, Platform.screenHeight / 2 - 6 + 1, Platform.screenWidth - 41, 11);

		int rfraction = 0;
		// Red stays 255 while green and blue grow toward the right. With a width of 176, green
		// goes from about 1 at the left column toward 255, so the bar shades from red to yellow.
		int gfraction = 255 * 1000 / (Platform.screenWidth - 38);
		int bfraction = 20000 / (Platform.screenWidth - 38);

		int fraction = (Platform.screenWidth - 38) * 1000 / bound;

		// With width 176 the inner width is 138. Current 5 of bound 17 gives 40 columns;
		// progressDone 2 of progressTotal 4 adds 8117 * 2 / 4 / 1000 = 4, so filled is 44.
		int filled = current * (Platform.screenWidth - 38) / bound;

		if (progressTotal > 0)
			filled += fraction * progressDone / progressTotal / 1000;

		// gradient bar, filled up to the current progress
		for (int i = 0; i < Platform.screenWidth - 41; i++) {

			g.setColor(255 - rfraction * (Platform.screenWidth - 38 - i) / 1000,
					255 - gfraction * (Platform.screenWidth - 38 - i) / 1000,
					20 - bfraction * (Platform.screenWidth - 38 - i) / 1000);
			g.drawLine(21 + i, Platform.screenHeight / 2 - 6 + 1, 21 + i,
					Platform.screenHeight / 2 - 6 + 12 - 1);

			// Column i is drawn before this check, so columns 0 to filled + 1 are painted.
			if (i > filled)
				return;
		}
	}

	private static void drawLoading(Graphics g) {
		// Nothing is drawn at step 0, while the intro owns the screen, or from maxSteps onward.
		if (initStep > 0 && initStep < maxSteps) {
			drawProgress(g, initStep, maxSteps);
		}
	}

	private static void startMenu() {
		// Reloads both text sources in the chosen language before relabelling, so the labels use
		// the new strings.
		textBundle.load(midlet, "t.sts", language);
		bigFont.load(midlet, "t.sts", language);

		setupMenuText();
	}

	private static void startIntro() {
		introSegment = 0;
		introSequence = 0;
		currentFrame = 0;
		frameTime = 0;
		sequenceTime = 0;

		currentAnimation = null;
		pendingAnimation = null;
		setStage(2);
	}

	private static final int SEQUENCE_MIN_TIME = 2000;
	private static final int FRAME_MIN_TIME = 100;

	/**
	 * Plays each sequence of the current intro segment to its last frame and holds it for at least
	 * SEQUENCE_MIN_TIME milliseconds. It then moves to the next sequence and, after the last one, loads
	 * the next segment file "ss" + n.
	 */
	private static void updateIntro(int deltaTime) {
		// The sequence stays active until it has both been shown for SEQUENCE_MIN_TIME and reached
		// its last frame. A null animation (at the start) goes straight to loading segment ss0.
		if (currentAnimation != null
				&& (sequenceTime < SEQUENCE_MIN_TIME || currentFrame < currentAnimation
						.frameCount(introSequence) - 1)) {

			sequenceTime += deltaTime;

			if (currentFrame < currentAnimation.frameCount(introSequence) - 1) {

				// A frame advances only after more than FRAME_MIN_TIME milliseconds have built
				// up, so one tick can move at most one frame.
				if (frameTime > FRAME_MIN_TIME) {
					frameTime = 0;

					currentFrame = currentAnimation.nextFrame(introSequence,
							currentFrame, 1);

				} else {
					frameTime += deltaTime;
				}
			}

		} else {
			sequenceTime = 0;

			currentFrame = 0;

			frameTime = 0;

			// Moving to the next sequence takes effect on the next tick; the return leaves the
			// segment as it is.
			if (currentAnimation != null
					&& introSequence < currentAnimation.animationCount() - 1) {
				introSequence++;
				return;
			} else {
				// Segments are tried in order ss0, ss1 and so on. The first number missing either
				// its .sai or its .sgs file stops the sounds and returns to the previous stage,
				// which ends the intro.
				final String segmentPath = "ss" + introSegment++;

				if (!resourceExists(segmentPath + ".sai")
						|| !resourceExists(segmentPath + ".sgs")) {
					currentAnimation = pendingAnimation = null;

					Platform.stopSounds();

					restorePreviousStage();
				} else {

					currentAnimation = pendingAnimation = new Animation(
							midlet, segmentPath + ".sai", segmentPath + ".sgs",
							Platform.screenWidth, Platform.screenHeight, 0, null,
							Platform.spriteOptions());
				}
			}
		}
	}

	private static void drawIntro(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);

		if (currentAnimation != null) {
			// Draws the current frame centred on the screen.
			currentAnimation.draw(g, introSequence, currentFrame,
					Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0);
		}
	}

	/**
	 * A value of -1 means no key. The left key is drawn at the bottom-left and the right key at
	 * the bottom-right, each offset by its frame size.
	 */
	public static void drawSoftKeys(Graphics g, int left, int right) {
		if (pauseState != -1)
			return;

		if (stage == 3)
			screen.getCurrentIndex();

		if (left != -1) {
			softKeyAnimation.draw(g, left, 0, 0, Platform.screenHeight
					- softKeyAnimation.frameHeight(left, 0), 0);
		}

		if (right != -1) {
			softKeyAnimation.draw(g, right, 0, Platform.screenWidth
					- softKeyAnimation.frameWidth(right, 0), Platform.screenHeight
					- softKeyAnimation.frameHeight(right, 0), 0);
		}

	}

	private static void setupMenuText() {
		// Label 10 is string 17 with its "/a", "/b" and "/v" tokens replaced.
		screen.setLabel(expandTokens(screen.source.getString(17)), 10);

		screen.setLabel(buildVolumeLabel(), 11);

		screen.setLabel(buildSoundLabel(), 12);

		screen.setLabel("NAZWA\n\nNick1 wynik1", 13);
	}

	private static void setupOptions() {

		screen.setFlag(0, Platform.isSoundAvailable());
		screen.setFlag(1, Platform.isVibrationAvailable());

		screen.setFlag(2, true);

		// The flag is true when either vibration or sound is available.
		screen.setFlag(3, Platform.isVibrationAvailable()
				|| Platform.isSoundAvailable());

		screen.setFlag(12, Progress.isSupported());
	}

	private static void updateScreen(int deltaTime, PageBook book) {
		book.tick(deltaTime);

		// After a page change the book is dirty; actions wait until every key is released, so a
		// key held across the change does nothing.
		if (book.dirty) {
			if (Platform.pollKey() != 0)
				return;
			book.clearDirty();
		} else if (Platform.pollKey() == 1024) {
			Platform.resetKeys();
		}

		if (Platform.pollKey() == 0) {
			Page.stopRepeat();
			return;
		}

		// Input mode 0 reacts to new presses only; mode 2 lets a held key repeat once 400 ms have
		// built up, except key 16.
		if (book.currentPage.inputMode == 0 && !Platform.isNewKeyPress())
			return;

		if (book.currentPage.inputMode == 2) {
			if (!Platform.isNewKeyPress() && Platform.isKeyDown(16))
				return;

			// held keys repeat only after 400 ms
			if (Page.isRepeatReady()) {
				Page.resetRepeat();
				Page.startRepeat();
			} else if (Page.getRepeatTime() < 400) {
				Page.addRepeatTime(deltaTime);
				return;
			}
		}

		int actionId;

		// Maps single key bits to action ids; a combination such as 5 (bits 1 and 4) falls to
		// default and does nothing.
		switch (Platform.pollKey()) {

		case 0:
			return;

		case 1:
			actionId = 4;
			break;

		case 2:
			actionId = 5;
			break;

		case 4:
			actionId = 2;
			break;

		case 8:
			actionId = 3;
			break;

		case 16:
			actionId = 6;
			break;

		case 64:
			actionId = 0;
			break;

		case 128:
			actionId = 1;
			break;

		default:
			return;
		}

		// In mode 0 the key is consumed, so it cannot fire twice.
		if (book.currentPage.inputMode == 0) {
			Platform.resetKeys();
		}

		final int numActions = book.getPageValue(actionId);

		// Checked after the keys are reset, so a key press is still consumed while a dialog is
		// open.
		if (pauseState != -1)
			return;

		if (numActions > 0) {
			final Vector actions = book.getEntries(actionId);

			for (int counter = 0; counter < actions.size();) {
				runInstruction(book, (int[]) actions.elementAt(counter++));
			}
		}
	}

	private static void runEntries(PageBook book) {
		// Runs the book's instruction list 7 when getMarkCount is positive; runAlternateEntries
		// does the same when getOtherMarkCount is positive.
		if (book.getMarkCount() > 0) {
			final Vector actions = book.getLines(7);

			for (int counter = 0; counter < actions.size();) {
				runInstruction(book, (int[]) actions.elementAt(counter++));
			}
		}
	}

	private static void runAlternateEntries(PageBook book) {

		if (book.getOtherMarkCount() > 0) {
			final Vector actions = book.getLines(7);

			for (int counter = 0; counter < actions.size();) {
				runInstruction(book, (int[]) actions.elementAt(counter++));
			}
		}
	}

	private static void drawScreen(Graphics g, PageBook book, boolean debug) {
		if (book != null)
			book.paint(g, debug);

		drawSoftKeys(g, book.currentPage.leftSoftKey, book.currentPage.rightSoftKey);
	}

	/**
	 * Executes one menu instruction; actions[0] is the instruction id, the
	 * following elements are its parameters.
	 */
	private static void runInstruction(PageBook book, int[] actions) {

		// While the web link is open (stage 6), every instruction is ignored.
		if (stage == 6)
			return;

		switch (actions[0]) {

		case 0:
			// Switching pages first and then running entries lets the new page's list 7 run on
			// entry.
			book.setCurrentPage(actions[1]);
			runEntries(book);

			Platform.resetKeys();
			return;

		case 1:
			runEntries(book);

			Platform.resetKeys();
			return;

		case 2:
			runEntries(book);

			Platform.resetKeys();
			return;

		case 3:
			book.currentPage.selectedIndex = actions[1];
			runAlternateEntries(book);
			return;

		case 4:
			if (book.currentPage.moveUp())
				runAlternateEntries(book);

			Page.scrollPos = 0;
			return;

		case 5:
			if (book.currentPage.moveDown())
				runAlternateEntries(book);

			Page.scrollPos = 0;
			return;

		case 6:
			if (book.currentPage.activate()) {
				runAlternateEntries(book);
				return;
			}
			break;

		case 7:
			book.refreshPage();
			book.currentPage.clear();

			// Builds one entry per source page, i.e. one per language. On actions 6 and 0, each
			// entry runs id 8 with i, then 0 (go to page) or 19 (stage) with actions[1] depending
			// on its sign, then 21, matching the language, page, stage and settings-save cases
			// here.
			for (int i = 0; i < book.source.getPageCount(); i++) {
				final Entry entry = new Entry();

				entry.enabled = true;
				entry.index = i;

				final int[] keyEntry = PageBook.newIntArray(8, 1);
				keyEntry[1] = i;

				final int[] noAction;

				if (actions[1] < 0)
					noAction = PageBook.newIntArray(19, 1);
				else
					noAction = PageBook.newIntArray(0, 1);

				noAction[1] = actions[1];

				final int[] serviceEntry = PageBook.newIntArray(21, 0);

				entry.addAction(6, keyEntry);
				entry.addAction(6, noAction);
				entry.addAction(6, serviceEntry);

				entry.addAction(0, keyEntry);
				entry.addAction(0, noAction);
				entry.addAction(0, serviceEntry);

				book.currentPage.addEntry(entry);
			}

			book.currentPage.selectedIndex = 0;

			return;

		case 8:
			language = actions[1];
			startMenu();

			return;

		case 9:
			// With a save present, page 18 opens for confirmation before a new game.
			if (GameScreen.savedLevel > 0) {
				book.setCurrentPage(18);
				runEntries(book);
				return;
			}

			book.setCurrentPage(8);

			// menuOpen is false while resetLevel switches to stage 4 and is set again afterwards.
			GameScreen.menuOpen = false;
			GameScreen.menuMode = 0;

			resetLevel();

			GameScreen.menuOpen = true;
			GameScreen.helpLines = null;
			GameScreen.menuIndex = 0;
			Platform.resetKeys();

			GameScreen.savedLevel = 0;
			GameScreen.inTransition = false;
			GameScreen.dialogOpen = false;
			return;

		case 10:
			book.setCurrentPage(8);
			continueGame();
			return;

		case 11:
			resumeGame();
			return;

		case 12:
			return;

		case 13:
			Platform.volumeUp();
			book.setLabel(buildVolumeLabel(), 11);
			return;

		case 14:
			Platform.volumeDown();
			book.setLabel(buildVolumeLabel(), 11);
			return;

		case 15:
			Platform.setSoundEnabled(!Platform.isSoundEnabled());
			book.setLabel(buildSoundLabel(), 12);
			Platform.applySettings();
			return;

		case 16:
			book.openPopup(actions[1], actions[2] != 0);

			book.currentPage.popupState = 1;
			book.currentPage.inputMode = 1;

			Platform.resetKeys();
			return;

		case 17:
			book.overlay.scrollDown(5);
			return;

		case 18:
			book.overlay.scrollUp(5);
			return;

		case 19:
			if (actions[1] < 0) {
				restorePreviousStage();
				return;
			}

			setStage(actions[1]);
			return;

		case 20:
			loadSettings();
			return;

		case 21:
			saveSettings();
			return;

		case 22:
			resetHighScores();
			return;

		case 23:
			// Argument 0 mutes. Otherwise the maximum volume is restored only if the volume is 0,
			// so a stored volume is kept.
			if (actions[1] == 0) {
				Platform.setVolume(0);
			} else if (Platform.getVolume() == 0) {
				Platform.setVolume(Platform.getMaxVolume());
			}

			book.setLabel(buildVolumeLabel(), 11);

			saveSettings();

			// Returns to the stage that opened the prompt (loading during startup), then starts
			// the menu music and sets hasPlayed so later setStage calls play it too.
			restorePreviousStage();

			pauseState = 0;
			dialogMode = 0;

			Page.cursor = 0;

			Platform.playSound(0, true);

			hasPlayed = true;
			return;

		case 24:
			pauseState = 0;
			dialogMode = 0;

			Page.cursor = 0;
			return;

		case 25:
			// Ignored on page 7 once settings exist.
			if (book.getCurrentIndex() == 7 && !settingsMissing)
				return;

			pauseState = 1;
			dialogMode = 1;

			Page.cursor = 0;
			return;

		case 26:
			book.setCurrentPage(8);

			GameScreen.menuMode = 1;

			GameScreen.helpLines = null;

			resetLevel();

			GameScreen.menuOpen = true;
			Platform.resetKeys();

			GameScreen.inTransition = false;
			GameScreen.dialogOpen = false;
			return;

		case 27:
			Platform.running = false;
			return;

		case 30:
			GameScreen.listBestTimes();
			book.setCurrentPage(23);
			return;

		case 31:
			book.setCurrentPage(8);

			GameScreen.menuMode = 0;

			resetLevel();
			GameScreen.menuOpen = true;
			GameScreen.menuIndex = 0;
			Platform.resetKeys();

			GameScreen.savedLevel = 0;
			GameScreen.inTransition = false;
			GameScreen.dialogOpen = false;
			return;

		case 32:
			paused = false;
			// Assigned directly, not through setStage, so previousStage is unchanged.
			stage = 3;

			Platform.playSound(0, true);
			return;

		case 33:
			if (resultsServer != null && resultsServer.length() > 0) {

				final String[] values = new String[3];

				// Uploads the level selected on page 23. Level index 2 with time 95 sends "95" and
				// "3".
				final int id = book.getPage(23).selectedIndex;

				values[0] = "" + highScores[id];
				values[1] = "" + (id + 1);

				if (resultsId != null && resultsId.length() != 0) {
					values[2] = resultsId;
				} else {
					values[2] = "NULL";
				}

				resultsRequest = new ResultsUploader(resultsServer,
						"OlympicFire", highNames[id], values);
				return;
			}
			break;

		case 34:
		{
			// Level titles start at string 79, so the selected index offsets into them.
			final String title = textBundle.getString(79 + book
					.getPage(23).selectedIndex);

			book.setLabel(textBundle.getString(109) + " " + title + " "
					+ textBundle.getString(110), 14);
			return;
		}

		case 35:
			// Only proceeds when a server is set and the selected level has a record.
			if (resultsServer != null && resultsServer.length() > 0
					&& highScores[screen.currentPage.selectedIndex] > 0) {
				screen.setCurrentPage(24);
				runEntries(book);
				return;
			}
			break;

		case 36:
			openWebLink();
			return;

		default:
			break;
		}
	}

	private final static void openWebLink() {
		setStage(6);
	}

	private final static String buildSoundLabel() {
		// String 10 followed by string 12 when sound is on, or 11 when it is off.
		return screen.source.getString(10)
				+ (Platform.isSoundEnabled() ? screen.source.getString(12)
						: screen.source.getString(11));
	}

	private final static String buildVolumeLabel() {
		final String contents = screen.source.getString(9);

		final String volumePart;

		// The minimum shows string 11, the maximum shows 14 or 12, and values between show a step
		// number. With a maximum of 100 and 5 steps, volume 60 shows "3".
		if (Platform.getVolume() <= Platform.getMinVolume()) {
			volumePart = screen.source.getString(11);
		} else if (Platform.getVolume() >= Platform.getMaxVolume()) {
			volumePart = screen.source
					.getString(Platform.hasVolumeBoost() ? 14 : 12);
		} else {
			volumePart = ""
					+ (Platform.getVolume() / (Platform.getMaxVolume() / Platform
							.getVolumeSteps()));
		}

		return (contents + (volumePart));
	}

	public static void pauseGame() {
		paused = true;

		try {
			// Any exception is ignored, so pausing also works before page 8 exists.
			screen.getPage(8).selectedIndex = 0;
		} catch (Exception e) {
		}

	}

	private static void updatePaused(int deltaTime) {
		// Stages other than 4 resume on the next tick. Gameplay runs the page-8 menu while no
		// transition, dialog or in-game menu is active, and resumes otherwise.
		switch (stage) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
			resume();
			break;

		case 4:
			if (canUpdate()) {
				screen.currentPage.update(deltaTime);
				updateScreen(deltaTime, screen);
			} else
				resume();

			break;

		default:
			if (Platform.pollKey() != 0)
				resume();

			break;
		}

	}

	private static boolean canUpdate() {
		if (!GameScreen.inTransition && !GameScreen.dialogOpen
				&& !GameScreen.menuOpen)
			return true;

		return false;
	}

	private static void resume() {
		// Clears pending keys and resets GameScreen.lastTickMillis, so GameScreen's next time
		// measurement starts from now.
		Platform.resetKeys();
		paused = false;

		GameScreen.lastTickMillis = System.currentTimeMillis();
	}

	private static void continueGame() {
		// Does nothing unless entry 0 of the current page accepts.
		if (!screen.currentPage.getEntry(0).accept(screen))
			return;

		GameScreen.loadGame();

		setStage(4);

		paused = false;
		GameScreen.showLevelInfo();
		GameScreen.loadLevelTheme(GameScreen.currentLevel);
	}

	private static void resetLevel() {
		GameScreen.currentLevel = 0;
		// Starts gameplay from level 0; setStage(4) also starts track 1.
		setStage(4);

		paused = false;
	}

	private static void resumeGame() {
		resume();

		paused = false;
	}

	private static void setupDefaultSound() {
		// With a maximum of 100 and 5 steps, this sets 20 * (2 + 1) = 60.
		Platform.setVolume(Platform.getMaxVolume() / Platform.getVolumeSteps()
				* ((Platform.getVolumeSteps() / 2) + 1));
		Platform.setSoundEnabled(true);
	}

	private static boolean loadSettings() {
		try {
			// Fields are read in the order saveSettings writes them. A missing record or a short
			// read ends in the catch and marks the settings as missing.
			final DataInputStream dis = Platform.openRecord("Settings");

			Platform.setVolume(dis.readByte());
			Platform.setSoundEnabled(dis.readBoolean());
			language = dis.readByte();

			dis.close();

			settingsMissing = false;
			return true;
		} catch (Exception e1) {
			settingsMissing = true;
			return false;
		}
	}

	private static void saveSettings() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			final DataOutputStream dos = new DataOutputStream(bos);

			// writeByte keeps only the low 8 bits of the volume.
			dos.writeByte(Platform.getVolume());

			dos.writeBoolean(Platform.isSoundEnabled());

			dos.writeByte(language);

			Platform.saveRecord("Settings", bos);

			dos.close();

		} catch (Exception e) {
		}
	}

	public static BookSource getTextBundle() {
		return textBundle;
	}

	private static void seedRandom(int seed) {
		randGenerator.setSeed(seed);
	}

	public static int randomRange(int lower, int upper) {

		// Both bounds are inclusive and upper must not be below lower. For 3 and 5 the modulus is
		// 3, giving 3, 4 or 5; equal bounds return lower.
		return lower + Math.abs(randGenerator.nextInt())
				% ((1 + upper) - lower);
	}

	private static boolean resourceExists(String resource) {
		final InputStream stream;
		// The stream is opened only to test that the resource exists, and is closed straight away.
		if ((stream = midlet.getClass().getResourceAsStream(resource)) != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	private final static String expandTokens(String sentence) {
		String assembled = "";

		int length = sentence.length();

		for (int i = 0; i < length; i++) {
			// A slash and the character after it are replaced together: "Ver /v" becomes "Ver "
			// plus the version. An unknown token such as "/x" is dropped entirely, and a trailing
			// slash is dropped.
			if (sentence.charAt(i) == '/') {
				if (i + 1 < length) {
					switch (sentence.charAt(i + 1)) {
					case 'a':
						assembled += appVendor;
						break;

					case 'b':
						assembled += appName;
						break;

					case 'v':
						assembled += appVersion;
						break;
					}
					++i;
				}
			} else {
				assembled += sentence.charAt(i);
			}
		}

		return assembled;
	}

}
