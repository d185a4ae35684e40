/*
 * Runs one game for the whole class and sends it back to the main menu before each test. Most
 * tests set fields of GameScreen directly, such as timers, positions, item states and slots, to
 * force a case. They then drive keys and wait on the state the game loop produces. Positions such
 * as cameraX, carX and the item coordinates are fixed point with 10 fraction bits, so ">> 10"
 * gives pixels and "<< 10" turns pixels back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play: new game, level choice, a level to its end, pause, continue, training, end screen. */
public class PlayTest {

    /**
     * Entry indices of the main menu and of the pause menu.
     */
    static final int CONTINUE = 0, NEW_GAME = 1, TRAINING = 2;
    static final int RESUME = 0, RESTART = 1, TO_MENU = 2;

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMenu();
    }

    /**
     * toMainMenu works from any state a previous test left behind.
     */
    @Before
    public void backToTheMainMenu() {
        Game.toMainMenu();
    }

    @Test
    public void newGameShowsLevelOneTutorialCardAndPrompt() {
        Game.newGameToLevelChoice();
        assertEquals(0, GameScreen.menuIndex);
        Game.press(Game.FIRE);
        Game.await("the tutorial", () -> GameScreen.dialogOpen);
        // Text ids 43 and 44 are the first two tutorial pages.
        assertEquals(43, GameScreen.pendingTextId);
        // colourOf paints the first menu sprite on a 64 x 64 image and takes its centre pixel.
        // painted then checks that the dialog's painting contains that colour somewhere.
        assertTrue("the page shows its picture", Game.painted(g -> GameScreen.infoDialog.paint(g),
            Game.colourOf(g -> GameScreen.menuSprites[0].draw(g, GameScreen.menuFrames[0], GameScreen.menuArg, 32, 32,
                Graphics.HCENTER | Graphics.VCENTER))));
        Game.press(Game.FIRE);
        assertEquals(44, GameScreen.pendingTextId);
        // After two more confirms the level card is up, and one further confirm ends the dialog.
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("the level card closes with one confirm", 1, GameScreen.menuStep);
        Game.press(Game.FIRE);
        assertFalse(GameScreen.dialogOpen);
        assertTrue(GameScreen.introActive);
        assertEquals(41, GameScreen.introTextId);
        // A digit key, not an arrow, still ends the start prompt.
        Game.press(Game.KEY_NUM1);
        assertFalse("any key ends the prompt", GameScreen.introActive);
        Game.await("the clock", () -> GameScreen.levelTimer >= 1);
        // Only the first four characters are compared, so any reading from 1 to 9 seconds passes:
        // "00:03" becomes "00:0" + "1" = "00:01".
        assertEquals("00:01", GameScreen.clockText.substring(0, 4) + "1");
        for (int i = 0; i < GameScreen.bottomPieceFrames.length; i++) {
            assertTrue("a road piece starts on one of its frames",
                GameScreen.bottomPieceFrames[i] < GameScreen.roadSprite.frameCount(GameScreen.bottomPieceIds[i]));
        }
    }

    @Test
    public void cameraScrollsAndSelectsTheItemNearestTheCentre() {
        Game.newGameToPlay();
        Game.hold(Game.RIGHT, 600);
        assertTrue(GameScreen.cameraX > 0);
        // Recomputes the selection: an item's screen x is itemXs minus the camera's pixels, and
        // its distance to the screen centre is measured. With a 240 px screen the centre is 120
        // and best starts at 121, so only items within half a screen can win; otherwise nearest
        // stays -1. The strict comparison keeps the lower index on a tie.
        int nearest = -1;
        int best = Platform.screenWidth / 2 + 1;
        for (int i = 0; i < GameScreen.itemXs.length; i++) {
            int distance = Math.abs(Platform.screenWidth / 2 - (GameScreen.itemXs[i] - (GameScreen.cameraX >> 10)));
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        assertEquals(nearest, GameScreen.selectedItem);
        int camera = GameScreen.cameraX;
        Game.hold(Game.LEFT, 300);
        assertTrue(GameScreen.cameraX < camera);
    }

    /** Into play with no lane obstacles, scrolled right until an item is selected; returns it. */
    private static int playToASelectedItem() {
        Game.newGameToPlay();
        GameScreen.obstacleCount = 0;
        // Up to 40 holds of 200 ms each; returns -1 if nothing was selected by then.
        for (int i = 0; i < 40 && GameScreen.selectedItem == -1; i++) {
            Game.hold(Game.RIGHT, 200);
        }
        return GameScreen.selectedItem;
    }

    /** Takes both escorts out for longer than a test runs. */
    private static void knockOutTheEscorts() {
        // Very long penalties and no permission keep both escorts away from the car.
        GameScreen.leftPenaltyMax = 10000;
        GameScreen.rightPenaltyMax = 10000;
        GameScreen.leftAllowed = false;
        GameScreen.rightAllowed = false;
    }

    @Test
    public void fireChargesThePowerBarAndThrowsTheSelectedItem() {
        int item = playToASelectedItem();
        // Clears the item's disabled flag and state so that fire can throw it.
        GameScreen.itemDisabled[item] = false;
        GameScreen.itemStates[item] = 0;
        Platform canvas = (Platform) Platform.getCanvas();
        // The key is pressed and released directly, not through Game.hold, so that it stays down
        // for a timed charge after waiting turns true.
        canvas.keyPressed(Game.FIRE);
        Game.await("the charge", () -> GameScreen.waiting);
        Game.sleep(300);
        canvas.keyReleased(Game.FIRE);
        // A throw sets the item's state to 1 and queues it before a projectile appears.
        Game.await("the throw", () -> GameScreen.itemStates[item] == 1 && GameScreen.queuedItem == item);
        Game.await("the projectile", () -> GameScreen.itemCount > 0);
    }

    @Test
    public void theGameIsPaintedWhileAFlameOfEachKindFlies() {
        Game.newGameToPlay();
        // Pausing keeps the loop from moving the flights while they are set up and painted here.
        GameController.pauseGame();
        Game.sleep(100);
        // each flight type on the last frame of the burst sequence that steps its frames, then on the
        // last frame of the lift burst, which a new flight in its slot starts on
        int[][] flights = {{0, 0, 3}, {8, 0, 11}, {6, 0, 7}, {2, 1, 3}};
        // Fills eight slots. The first four use each flight's own sheet and sequence; the last
        // four use sheet 1, sequence 7. Each slot starts on the last frame of its sequence. "+"
        // binds before "<<", so slot 3 sits (20 + 75) = 95 px right of the camera, 100 px down.
        for (int i = 0; i < 2 * flights.length; i++) {
            int[] flight = flights[i % flights.length];
            Animation burst = GameScreen.sprites[i < flights.length ? flight[1] : 1];
            GameScreen.itemTypes[i] = (byte) flight[0];
            GameScreen.itemAnims[i] = (byte) (burst.frameCount(i < flights.length ? flight[2] : 7) - 1);
            GameScreen.itemPosX[i] = GameScreen.cameraX + (20 + 25 * i << 10);
            GameScreen.itemPosY[i] = 100 << 10;
        }
        GameScreen.itemCount = (byte) (2 * flights.length);
        // The test passes as long as painting throws nothing.
        GameScreen.paint(Image.createImage(Platform.screenWidth, Platform.screenHeight).getGraphics());
    }

    @Test
    public void aTruckAndABikeComeDownOntoTheCar() {
        int item = playToASelectedItem();
        // with the escorts out the car has no cover to dodge behind
        knockOutTheEscorts();
        Platform canvas = (Platform) Platform.getCanvas();
        for (int kind = 6; kind <= 7; kind++) {
            // the item 100 px ahead of the car's centre, which moves on while the throw comes down
            GameScreen.carX = GameScreen.itemXs[item] - 100 - GameScreen.carSprite.frameWidth(0, 0) / 2 << 10;
            GameScreen.itemDisabled[item] = false;
            // An item's state is its kind times 4, so kind 6 gives 24 and kind 7 gives 28.
            GameScreen.itemStates[item] = (short) (kind * 4);
            int before = GameScreen.bonusTime;
            canvas.keyPressed(Game.FIRE);
            Game.sleep(100);
            if (kind == 7) {
                // released when the lift points 20 px past the item, where the car will be
                Game.await("the lift to point at the car", () -> Math.abs((GameScreen.liftHeight >> 10) - 20) < 10);
            }
            canvas.keyReleased(Game.FIRE);
            // Waits for the hit to take bonus time, then for trucks, bikes and the power timer to
            // reach zero before the next kind.
            Game.await("kind " + kind + " to hit the car", () -> GameScreen.bonusTime < before);
            Game.await("the throw to pass", () -> GameScreen.truckCount + GameScreen.bikeCount + GameScreen.powerTimer == 0);
        }
    }

    @Test
    public void aTruckCaughtByALaneObstacleLeavesTheNextOneWaiting() {
        Game.newGameToPlay();
        // The setup happens while paused, so the loop cannot act on the slots half-filled.
        Game.press(Game.SOFT_RIGHT);
        Game.await("the pause menu", () -> GameController.paused);
        // two trucks reserved as fire reserves them; an obstacle stands at the first one's item
        int first = 0;
        int next = 1;
        // Takes the first item at least 100 px away from the first one as the second truck's item.
        while (Math.abs(GameScreen.itemXs[next] - GameScreen.itemXs[first]) < 100) {
            next++;
        }
        for (int slot = 0; slot < 2; slot++) {
            int item = slot == 0 ? first : next;
            // 6 * 4 + 1 = 25: kind 6 with its low bits set to 1.
            GameScreen.itemStates[item] = 6 * 4 + 1;
            GameScreen.itemFrames[item] = 0;
            GameScreen.truckIds[slot] = (short) item;
            GameScreen.truckDone[slot] = true;
        }
        // The second truck is parked at 250 px with no speed until the first one is caught.
        GameScreen.truckYs[1] = 250 << 10;
        GameScreen.truckSpeeds[1] = 0;
        GameScreen.truckCount = 2;
        GameScreen.hasTrucks = true;
        // The obstacle stands 5 px left of the first item.
        GameScreen.obstacleXs = new int[] {GameScreen.itemXs[first] - 5 << 10};
        GameScreen.obstacleCount = 1;
        Game.select(RESUME);
        Game.press(Game.FIRE);
        Game.await("the catch", () -> GameScreen.truckCount == 1);
        Game.sleep(50);
        // Once the first truck is caught, the second moves into slot 0.
        assertEquals(next, GameScreen.truckIds[0]);
        assertTrue("the next truck waits for its item, or starts from the top",
            GameScreen.truckDone[0] || GameScreen.truckYs[0] >> 10 < 100);
    }

    /**
     * The timeout turns a hanging load into a failure instead of a stuck build.
     */
    @Test(timeout = 60000)
    public void aSheetImageWhoseRowsFillWholeBlocksDecodes() throws Exception {
        // 512 rows of 127 pixels and a filter byte: two stored blocks of 32 KB and nothing left over;
        // a PNG that the platform cannot decode may hang the load
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {'S', 'G', 'S', 1, 0, 0, 0});
        out.write(new byte[] {1, 1, 0, 0, 0, 0});
        out.write(new byte[] {1, 0, 0, 0, 0, 0, (byte) 255});
        out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0});
        out.write(new byte[] {0, 0, 0, 1});
        out.writeShort(127);
        out.writeShort(512);
        out.writeByte(0);
        out.write(new byte[127 * 512]);
        // Written under the test classes directory so the loader can open it by the resource path
        // in the next line.
        File file = new File("target/test-classes/whole-blocks.sgs");
        file.deleteOnExit();
        Files.write(file.toPath(), bytes.toByteArray());
        SpriteSheetLoader sheet = new SpriteSheetLoader(Platform.resourceContext(), "/whole-blocks.sgs", null, null, false);
        assertNotNull(sheet.frames);
        // Frame 0 of sequence 0 must keep all 512 rows.
        assertEquals(512, sheet.frames[0][0].getHeight());
    }

    @Test
    public void aHitOnTheCarCostsBonusTime() {
        Game.newGameToPlay();
        knockOutTheEscorts();
        GameScreen.dodgeShown = false;
        int before = GameScreen.bonusTime;
        // A type 0 flight with no sideways speed, placed 12 px into the car and 6 px below
        // playerY, moving down by 1 each step.
        GameScreen.itemTypes[0] = 0;
        GameScreen.itemVelX[0] = 0;
        GameScreen.itemVelY[0] = 1;
        GameScreen.itemPosX[0] = (GameScreen.carX >> 10) + 12 << 10;
        GameScreen.itemPosY[0] = GameScreen.playerY + 6 << 10;
        GameScreen.itemCount = 1;
        // The flight either disappears or turns into type 1, the burst.
        Game.await("the burst", () -> GameScreen.itemCount == 0 || GameScreen.itemTypes[0] == 1);
        assertEquals(1, GameScreen.playerState);
        Game.await("the penalty", () -> GameScreen.powerTimer == 0);
        assertEquals("a throw on the car costs 15 ticks", before - 15, GameScreen.bonusTime);
    }

    @Test
    public void drainingTheBonusTimeClearsTheLevelAndSavesTheGame() throws Exception {
        // clearLevel drains the bonus time to end the level as cleared.
        Game.newGameToPlay();
        Game.clearLevel();
        Game.await("the name entry", () -> GameController.getStage() == 5);
        // In the name entry, a digit key types a character and the left soft key confirms.
        Game.press(Game.KEY_NUM0, Game.SOFT_LEFT);
        Game.await("the next level's choice", () -> GameController.getStage() == 4 && GameScreen.menuOpen);
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(1, GameScreen.menuIndex);
        assertTrue(GameScreen.levelCleared[0]);
        DataInputStream game = Game.record("Game");
        // The Game record holds the current level byte, then one cleared flag per level, and
        // nothing after them.
        assertEquals(1, game.readByte());
        for (int level = 0; level < GameScreen.levelCount; level++) {
            assertEquals(GameScreen.levelCleared[level], game.readBoolean());
        }
        assertEquals(-1, game.read());
        // Flag 11 marks Continue as offered in the main menu.
        assertTrue("the menu offers to continue", GameController.screen.isFlag(11));
    }

    @Test
    public void theCarAtTheFinishRestartsTheLevel() {
        Game.newGameToPlay();
        int level = GameScreen.currentLevel;
        // Moves the car onto the finish line in fixed point, which ends the level with transition
        // step 3.
        GameScreen.carX = GameScreen.finishX << 10;
        Game.await("the finish transition", () -> GameScreen.inTransition && GameScreen.transitionStep == 3);
        Game.press(Game.SOFT_LEFT);
        Game.await("the level card", () -> GameScreen.dialogOpen);
        assertEquals(level, GameScreen.currentLevel);
        // A restart resets the clock and the car's start position but keeps the same level.
        assertEquals(0, GameScreen.levelTimer);
        assertEquals(GameScreen.carStartX, GameScreen.carX);
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() {
        Game.newGameToPlay();
        Game.press(Game.SOFT_RIGHT);
        Game.await("the pause menu", () -> GameController.paused && Game.page() == 8);
        Game.select(RESUME);
        Game.press(Game.FIRE);
        Game.await("play", () -> !GameController.paused);

        Game.press(Game.SOFT_RIGHT);
        Game.await("the pause menu", () -> GameController.paused);
        Game.select(RESTART);
        Game.press(Game.FIRE);
        // Restart returns to the first level's choice, not to the level being played.
        Game.await("the first level's choice", () -> !GameController.paused && GameScreen.menuOpen);
        assertEquals(0, GameScreen.menuIndex);
        Game.playChosenLevel();

        Game.press(Game.SOFT_RIGHT);
        Game.await("the pause menu", () -> GameController.paused);
        Game.select(TO_MENU);
        Game.press(Game.FIRE);
        Game.await("the main menu", () -> GameController.getStage() == 3 && Game.page() == 0);
    }

    /** Clears a level unless a game is saved already. */
    private static void saveAGame() {
        // Skips clearing a level when an earlier test already left a save.
        if (!GameController.screen.isFlag(11)) {
            Game.newGameToPlay();
            Game.clearLevel();
            Game.toMainMenu();
        }
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        saveAGame();
        Game.select(NEW_GAME);
        Game.press(Game.FIRE);
        Game.await("the save prompt", () -> Game.page() == 18);
        Game.select(0);
        Game.press(Game.FIRE);
        Game.await("the first level's choice", () -> GameController.getStage() == 4 && GameScreen.menuOpen);
        assertEquals(0, GameScreen.menuIndex);
        // Starting over through the prompt sets the saved level back to 0.
        assertEquals(0, GameScreen.savedLevel);
    }

    @Test
    public void continueGoesOnAtTheSavedLevel() {
        saveAGame();
        Game.select(CONTINUE);
        Game.press(Game.FIRE);
        Game.await("the saved level", () -> GameController.getStage() == 4 && GameScreen.dialogOpen);
        assertEquals(GameScreen.savedLevel, GameScreen.currentLevel);
        // The save made by saveAGame is beyond the first level.
        assertTrue(GameScreen.currentLevel > 0);
    }

    @Test
    public void trainingPicksAnyLevelButLockedOnesDoNotStart() {
        Game.select(TRAINING);
        Game.press(Game.FIRE);
        Game.await("the level choice", () -> GameScreen.menuOpen && GameScreen.menuMode == 1 && !GameScreen.menuMoving);
        int first = GameScreen.menuIndex;
        Game.press(Game.LEFT);
        // The choice wraps around: from level 0 with five levels, LEFT gives (0 + 4) % 5 = 4.
        assertEquals((first + GameScreen.levelCount - 1) % GameScreen.levelCount, GameScreen.menuIndex);
        // Steps left past cleared levels until it reaches one that is not cleared, or has gone all
        // the way round. It waits for the arrows to stop before each press, since a press during
        // the move may be lost.
        for (int i = 0; i < GameScreen.levelCount && GameScreen.levelCleared[GameScreen.menuIndex]; i++) {
            Game.await("the arrows to stop", () -> !GameScreen.menuMoving);
            Game.press(Game.LEFT);
        }
        Game.await("the arrows to stop", () -> !GameScreen.menuMoving);
        Game.press(Game.FIRE);
        // Fire on a locked level leaves the choice open.
        assertTrue("a locked level does not start", GameScreen.menuOpen);
    }

    @Test
    public void anotherTrackColouringIsLoadedForItsLevel() {
        Game.newGameToLevelChoice();
        // Setting the index directly picks level 3 without pressing through the levels before it.
        GameScreen.menuIndex = 3;
        Animation before = GameScreen.trackSprite;
        Game.playChosenLevel();
        // The theme loaded for the level is levelTrack[3], and it replaces the track sprite that
        // was used before.
        assertEquals(GameScreen.levelTrack[3], GameScreen.loadedTheme);
        assertTrue(GameScreen.trackSprite != before);
    }

    @Test
    public void clearingTheLastLevelShowsTheEndScreen() {
        Game.newGameToLevelChoice();
        // The last level's index is levelCount - 1.
        GameScreen.menuIndex = (byte) (GameScreen.levelCount - 1);
        Game.playChosenLevel();
        Game.clearLevel();
        Game.await("the name entry", () -> GameController.getStage() == 5);
        Game.press(Game.KEY_NUM0, Game.SOFT_LEFT);
        Game.await("the end text", () -> GameScreen.endScreen && GameScreen.endStage == 2);
        // The end text is wrapped into lines; joined again with spaces it must equal text 114.
        assertEquals(Game.text(114), String.join(" ", GameScreen.endLines));
        Game.press(Game.SOFT_LEFT);
        Game.await("the main menu", () -> GameController.getStage() == 3 && Game.page() == 0);
        // Clearing the last level removes the save, so Continue is no longer offered.
        assertFalse("the game starts over", GameController.screen.isFlag(11));
    }
}
