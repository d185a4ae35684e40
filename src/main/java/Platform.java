/*
 * Runs the game on one full screen canvas. init shows the canvas and reads the screen size. start
 * then runs a loop thread: each pass gives GameController.update the milliseconds since the last
 * pass, repaints through GameController.render, waits for the paint and sleeps 30 ms, until
 * running is cleared. Key events fill static state that the game polls: held action bits, the last
 * raw code and a one-shot press flag. Sound keeps one prefetched player per tune and remembers the
 * last track asked for; each save goes into record 1 of a named RecordStore. init must run before
 * start and before any method that uses midlet or canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Device layer: the full screen canvas, the game loop, keys, sound, vibration and records.
 */
public final class Platform extends Canvas implements Runnable {

    /** Screen size, known before GameController and GameScreen load. */
    public static int screenWidth = 240;
    /**
     * Defaults that hold only until init puts the canvas size in their place.
     */
    public static int screenHeight = 320;

    /** The loop runs while this is set; clearing it ends the MIDlet. */
    public static boolean running;

    /**
     * Both are set once by init and read by the static helpers below.
     */
    private static Platform canvas;
    private static MIDlet midlet;

    /** Action bits of the keys now held: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 left soft, 128 right soft, 256 clear. */
    private static int keyBits;
    private static int lastKeyCode;
    /**
     * Each press sets this and isNewKeyPress clears it, so several presses between two polls count
     * as one.
     */
    private static boolean newKeyPress;

    /** Raw key codes by index: 6..14 are keys 1..9, 15 is 0, 18 is # and 19 is *. */
    private static final int[] keyCodes = {
        0, 0, 0, 0, 0, 0,
        KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0,
        0, 0, KEY_POUND, KEY_STAR
    };

    private static Player[] players;
    /**
     * The last track asked for, kept even when sound is off or cannot play, so applySettings can
     * start it later; -1 while none has been asked for.
     */
    private static int currentTrack = -1;
    private static boolean soundEnabled = true;
    /**
     * Kept between 0 and 100; volumeUp and volumeDown move it in steps of 20.
     */
    private static int volume = 100;

    private static final int MAX_VOLUME = 100;
    private static final int VOLUME_STEPS = 5;

    private Platform () {
        setFullScreenMode (true);
    }

    /** Creates the full screen canvas, shows it and measures the screen. */
    public static void init (MIDlet owner) {
        midlet = owner;
        canvas = new Platform ();
        Display.getDisplay (owner).setCurrent (canvas);
        // Measured after the full screen canvas is made current, so the size is that of the canvas
        // as shown.
        screenWidth = canvas.getWidth ();
        screenHeight = canvas.getHeight ();
    }

    /** Starts the game loop in its own thread. */
    public static void start () {
        running = true;
        new Thread (canvas).start ();
    }

    public void run () {
        long last = System.currentTimeMillis ();
        while (running) {
            long now = System.currentTimeMillis ();
            // The time covers the last update, paint and sleep, e.g. a pass with 10 ms of work
            // passes about 40.
            GameController.update ((int) (now - last));
            last = now;
            repaint ();
            // Blocks until paint has run, so render never overlaps the next update.
            serviceRepaints ();
            try {
                Thread.sleep (30);
            } catch (InterruptedException e) {
            }
        }
        // Runs once the loop ends: the tunes stop before the MIDlet tells the host it is done.
        stopSounds ();
        midlet.notifyDestroyed ();
    }

    protected void paint (Graphics g) {
        GameController.render (g);
    }

    protected void keyPressed (int keyCode) {
        lastKeyCode = keyCode;
        keyBits |= actionOf (keyCode);
        newKeyPress = true;
    }

    protected void keyReleased (int keyCode) {
        keyBits &= ~actionOf (keyCode);
    }

    private int actionOf (int keyCode) {
        switch (keyCode) {
            // Soft and clear key codes are checked first. Any other code goes through
            // getGameAction, and if that throws, action stays 0 and the key sets no bit.
            case -6:
                return 64;
            case -7:
                return 128;
            case -8:
                return 256;
        }
        int action = 0;
        try {
            action = getGameAction (keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    public static Canvas getCanvas () {
        return canvas;
    }

    public static MIDlet resourceContext () {
        return midlet;
    }

    /** The HDScale flag for sprite loading: true only on a screen twice the 240x320 design. */
    public static boolean spriteOptions () {
        // E.g. 480x800 gives true, while 480x320 gives false because both sides must be at least
        // double.
        return screenWidth >= 480 && screenHeight >= 640;
    }

    public static int bottomInset () {
        return screenHeight;
    }

    public static int pollKey () {
        return keyBits;
    }

    public static boolean isKeyDown (int bit) {
        return (keyBits & bit) != 0;
    }

    /** True once for each key press. */
    public static boolean isNewKeyPress () {
        // Read and clear, so a second call before the next press returns false.
        boolean pressed = newKeyPress;
        newKeyPress = false;
        return pressed;
    }

    public static boolean hasInput () {
        return lastKeyCode != 0;
    }

    public static int peekKey () {
        return lastKeyCode;
    }

    public static int keyCode (int index) {
        return keyCodes [index];
    }

    /** Forgets the keys, so a held key is not seen again until it is pressed anew. */
    public static void resetKeys () {
        keyBits = 0;
        lastKeyCode = 0;
        newKeyPress = false;
    }

    public static String getAppVersion () {
        return midlet.getAppProperty ("MIDlet-Version");
    }

    public static String getAppVendor () {
        return midlet.getAppProperty ("MIDlet-Vendor");
    }

    public static String getAppName () {
        return midlet.getAppProperty ("MIDlet-Name");
    }

    /** Loads the tunes; types give the content type of each file (1 MIDI). */
    public static void initSounds (String[] files, int[] types) {
        players = new Player [files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                InputStream in = midlet.getClass ().getResourceAsStream ("/" + files [i]);
                // Any type other than 1 is opened as WAV.
                players [i] = Manager.createPlayer (in, types [i] == 1 ? "audio/midi" : "audio/x-wav");
                // A player the host could not open is handed back closed: no sound on this device.
                if (players [i].getState () == Player.CLOSED) {
                    players [i] = null;
                    continue;
                }
                // Realizing and prefetching at load leaves only start for playSound to call.
                players [i].realize ();
                players [i].prefetch ();
            } catch (Throwable e) {
                players [i] = null;
            }
        }
    }

    public static boolean isSoundAvailable () {
        // Sound counts as available only when every tune loaded; one failed tune turns off all of
        // them.
        if (players == null) {
            return false;
        }
        for (int i = 0; i < players.length; i++) {
            if (players [i] == null) {
                return false;
            }
        }
        return true;
    }

    public static void playSound (int track, boolean loop) {
        // Stops whatever is playing and records the track before checking the switch, so a muted
        // request can be resumed.
        stopSounds ();
        currentTrack = track;
        if (!soundEnabled || !isSoundAvailable ()) {
            return;
        }
        try {
            // A loop count of -1 repeats the tune without end.
            players [track].setLoopCount (loop ? -1 : 1);
            applyVolume (players [track]);
            players [track].start ();
        } catch (Exception e) {
        }
    }

    public static void stopSounds () {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            try {
                if (players [i] != null) {
                    players [i].stop ();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isSoundEnabled () {
        return soundEnabled;
    }

    public static void setSoundEnabled (boolean enabled) {
        soundEnabled = enabled;
    }

    /** Brings the playing tune in line with the sound switch and the volume. */
    public static void applySettings () {
        if (currentTrack >= 0) {
            // Asking for the current track again applies the switch: when sound is off, playSound
            // stops the tunes and returns, and when it is on, the tune starts again from the top,
            // looping.
            playSound (currentTrack, true);
        }
    }

    private static void applyVolume (Player player) {
        VolumeControl control = (VolumeControl) player.getControl ("VolumeControl");
        if (control != null) {
            control.setLevel (volume);
        }
    }

    public static int getVolume () {
        return volume;
    }

    public static void setVolume (int level) {
        // Clamped to 0..100, e.g. 90 + 20 gives 100 and 10 - 20 gives 0; the playing tune takes
        // the level at once.
        volume = Math.max (getMinVolume (), Math.min (MAX_VOLUME, level));
        if (isSoundAvailable () && currentTrack >= 0) {
            applyVolume (players [currentTrack]);
        }
    }

    public static int getMinVolume () {
        return 0;
    }

    public static int getMaxVolume () {
        return MAX_VOLUME;
    }

    public static int getVolumeSteps () {
        return VOLUME_STEPS;
    }

    public static void volumeUp () {
        setVolume (volume + MAX_VOLUME / VOLUME_STEPS);
    }

    public static void volumeDown () {
        setVolume (volume - MAX_VOLUME / VOLUME_STEPS);
    }

    public static boolean hasVolumeBoost () {
        return false;
    }

    public static boolean isVibrationAvailable () {
        // vibrate(0) stops any vibration and returns false when the device cannot vibrate.
        return Display.getDisplay (midlet).vibrate (0);
    }

    /** A short vibration on a game event. */
    public static void notifyEvent () {
        Display.getDisplay (midlet).vibrate (100);
    }

    /** The stored record, or null when there is none. */
    public static DataInputStream openRecord (String name) {
        try {
            RecordStore store = RecordStore.openRecordStore (name, false);
            try {
                // Only record 1 is read, and the store is closed in finally even after a read. A
                // missing store makes openRecordStore throw, so the method returns null.
                return new DataInputStream (new ByteArrayInputStream (store.getRecord (1)));
            } finally {
                store.closeRecordStore ();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord (String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore (name, true);
            byte[] bytes = data.toByteArray ();
            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords () == 0) {
                store.addRecord (bytes, 0, bytes.length);
            } else {
                store.setRecord (1, bytes, 0, bytes.length);
            }
            store.closeRecordStore ();
        } catch (Exception e) {
        }
    }
}
