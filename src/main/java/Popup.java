import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box: the menu's popup (help, about) and the game's info dialog.
 */
public final class Popup {

    /** Time of the last step of the decoration animation. */
    public static long lastTick;
    /** Frame of the decoration animation (title animation sequence 30). */
    public static byte frame;
    /** The menu draws its popup only while this is set. */
    public static boolean visible;

    public BookSource book;

    public int x = 10;
    public int y = 30;
    /**
     * Sizes follow the screen when the popup is built: on a 240 x 320 screen the box is 220 x 260
     * and the text wraps at 208 px.
     */
    public int width = Platform.screenWidth - 20;
    public int height = Platform.screenHeight - 60;
    /** Width the text is wrapped to. */
    public int textWidth = width - 12;

    private String[] lines = new String [0];
    int scroll;

    /** Steps the decoration animation at most once per 100 ms. */
    public static void tick (int dt) {
        // The rate follows the wall clock; dt plays no part.
        if (System.currentTimeMillis () - lastTick > 100L) {
            lastTick = System.currentTimeMillis ();
            frame = (byte) GameController.titleAnimation.nextFrame (30, frame, 0);
        }
    }

    public final void setText (String text) {
        // A new text always starts scrolled to the top.
        lines = book.wrap (text, ' ', textWidth);
        scroll = 0;
    }

    public final void reset () {
        scroll = 0;
    }

    public final void scrollUp (int step) {
        scroll = Math.max (0, scroll - step);
    }

    public final void scrollDown (int step) {
        // How far the wrapped text overhangs the box minus its 6 px margin on each side: 30 lines
        // of 12 px in a 260 px box give 360 - 248 = 112. Text that fits gives a negative room, and
        // the outer max keeps scroll at 0.
        int room = lines.length * book.font.lineHeight - (height - 12);
        scroll = Math.max (0, Math.min (room, scroll + step));
    }

    public final void paint (Graphics g) {
        g.setColor (0x202850);
        g.fillRect (x, y, width, height);
        g.setColor (0xF0D060);
        // drawRect covers one pixel more than its size, so width - 1 keeps the outline on the
        // filled box.
        g.drawRect (x, y, width - 1, height - 1);
        GameController.titleAnimation.draw (g, 30, frame, x + width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
        // The game's info dialog shows its text only while it is open; in the name entry its box
        // is the backdrop of the result lines.
        if (this != GameScreen.infoDialog || GameScreen.dialogOpen) {
            // The height that drawMenuSprites returns pushes the text down and shortens its area;
            // other popups have no offset.
            int top = this == GameScreen.infoDialog ? GameScreen.drawMenuSprites (g, x, y + 12, width) : 0;
            // The 6 px inset and the 12 px taken off the height must stay in step with scrollDown.
            book.drawLines (g, lines, x + 6, y + 6 + top, textWidth, height - 12 - top, scroll, Graphics.HCENTER);
        }
    }
}
