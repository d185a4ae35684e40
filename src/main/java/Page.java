import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the menu book: its header entry (title and the page's own actions) and its entries.
 *
 * The type byte from the book file holds the input mode (bits 0-1), the popup mode (bit 2) and
 * the drawing style (bits 4-7: 0 centred list, 2 table); the extra byte the soft key labels (left
 * in the high nibble, right in the low one, 15 for none).
 */
public final class Page {

    /** Frame of the title animation. */
    public static byte tickValue;
    /** Time that drives the blinking of the cursor marks. */
    public static int cursor;
    /** Time that scrolls a selected line too long for the page. */
    public static int scrollPos;

    private static boolean repeatReady = true;
    private static int repeatTime;

    public PageBook book;
    public byte type;
    public byte extra;
    public Entry header;
    public int mode;
    public int inputMode;
    public int popupState;
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public int style;
    public int selectedIndex;

    private Vector entries = new Vector ();

    public Page (PageBook owner) {
        book = owner;
    }

    public final void addEntry (Entry entry) {
        entries.addElement (entry);
    }

    public final void clear () {
        entries.removeAllElements ();
    }

    public final Entry getEntry (int index) {
        return (Entry) entries.elementAt (index);
    }

    /** Takes the page's modes from its type and extra bytes and puts the cursor on a shown entry. */
    public final void refresh () {
        inputMode = type & 3;
        // The popup mode is bit 2 of the type byte.
        mode = (type >> 2) & 1;
        style = (type >> 4) & 15;
        popupState = 0;
        // Extra is a signed byte, and masking after the shift still yields its high nibble. For
        // example, 0xF3 gives left 15, which becomes -1, and right 3.
        leftSoftKey = (extra >> 4) & 15;
        rightSoftKey = extra & 15;
        if (leftSoftKey == 15) {
            leftSoftKey = -1;
        }
        if (rightSoftKey == 15) {
            rightSoftKey = -1;
        }
        // This stops as soon as the current selection accepts, so a valid selection is kept.
        // Otherwise the cursor moves to the first accepting entry, or ends on the last entry when
        // none accepts.
        for (int i = 0; i < entries.size () && !activate (); i++) {
            selectedIndex = i;
        }
    }

    private Entry selected () {
        if (selectedIndex >= 0 && selectedIndex < entries.size ()) {
            return getEntry (selectedIndex);
        }
        return null;
    }

    private Vector headerActions (int slot) {
        return header == null ? new Vector () : header.getActions (slot);
    }

    /** The actions of a slot: the selected entry's, or the header's where the entry has none. */
    public final Vector getLines (int slot) {
        Entry entry = selected ();
        // The entry overrides the header only in slots where it has actions.
        if (entry != null && entry.getActions (slot).size () > 0) {
            return entry.getActions (slot);
        }
        return headerActions (slot);
    }

    public final Vector getEntries (int slot) {
        return getLines (slot);
    }

    public final int getValue (int slot) {
        return getLines (slot).size ();
    }

    /** Number of the header's actions in a slot. */
    public final int countMarks (int slot) {
        return headerActions (slot).size ();
    }

    /** Number of the selected entry's actions in a slot. */
    public final int countOthers (int slot) {
        Entry entry = selected ();
        return entry == null ? 0 : entry.getActions (slot).size ();
    }

    /** Moves the cursor to the previous selectable entry, wrapping; true when it moved. */
    public final boolean moveUp () {
        return step (-1);
    }

    public final boolean moveDown () {
        return step (1);
    }

    private boolean step (int direction) {
        int count = entries.size ();
        for (int i = 1; i <= count; i++) {
            // The double modulo keeps negative steps in range; for example, index 0 stepping -1
            // over 5 entries gives (-1 % 5 + 5) % 5 = 4. With i up to count the loop also tests
            // the current entry, and an empty page never divides.
            int next = ((selectedIndex + direction * i) % count + count) % count;
            if (getEntry (next).accept (book)) {
                boolean moved = next != selectedIndex;
                selectedIndex = next;
                return moved;
            }
        }
        return false;
    }

    /** True when the selected entry can be activated. */
    public final boolean activate () {
        Entry entry = selected ();
        return entry != null && entry.accept (book);
    }

    public final void update (int dt) {
        cursor += dt;
        // Both timers are static, so all pages share them.
        scrollPos += dt;
    }

    public static void stopRepeat () {
        repeatReady = true;
    }

    public static boolean isRepeatReady () {
        return repeatReady;
    }

    public static void resetRepeat () {
        repeatTime = 0;
    }

    public static void startRepeat () {
        repeatReady = false;
    }

    public static int getRepeatTime () {
        return repeatTime;
    }

    public static void addRepeatTime (int dt) {
        repeatTime += dt;
    }

    /** Draws the page over the menu preview (stage 3) or over the paused game. */
    public final void draw (Graphics g) {
        int width = Platform.screenWidth;
        int top = 8;
        BookSource text = book.source;
        int lineHeight = text.font.lineHeight;
        if (GameController.getStage () == 3) {
            GameScreen.paintPreview (g);
            GameController.titleAnimation.draw (g, GameController.dialogMode, tickValue, width / 2, top, 0);
            top += GameController.titleAnimation.frameHeight (GameController.dialogMode, tickValue) + 4;
        }
        if (header != null && !header.silent) {
            String[] title = text.wrap (header.getText (book), ' ', width - 8);
            text.drawLines (g, title, 4, top, width - 8, title.length * lineHeight, 0, Graphics.HCENTER);
            top += title.length * lineHeight + 4;
        }
        // Space is left at the bottom for the soft key frame.
        int bottom = Platform.screenHeight - GameController.softKeyAnimation.frameHeight (0, 0) - 4;
        int boxWidth = width - 24;
        int selectedTop = -1;
        int selectedBottom = -1;
        Vector lines = new Vector ();
        for (int i = 0; i < entries.size (); i++) {
            Entry entry = getEntry (i);
            if (!entry.isShown (book) || entry.silent) {
                continue;
            }
            String[] wrapped = text.wrap (entry.getText (book), ' ', boxWidth - 8);
            // A disabled selection leaves selectedTop at -1, so no row is marked.
            if (i == selectedIndex && entry.enabled) {
                selectedTop = lines.size ();
                selectedBottom = selectedTop + wrapped.length;
            }
            for (int j = 0; j < wrapped.length; j++) {
                lines.addElement (wrapped [j]);
            }
        }
        int rows = lines.size ();
        int rowHeight = lineHeight + 2;
        // At least one row is kept even when the area is too small.
        int visible = Math.max (1, (bottom - top - 8) / rowHeight);
        int first = 0;
        // This scrolls so the selection's last line is the last visible row, but never past its
        // first line. For example, with 5 visible rows and selected rows 6 and 7, first is min(6,
        // 3) = 3.
        if (selectedBottom > visible) {
            first = Math.min (selectedTop, selectedBottom - visible);
        }
        int shown = Math.min (visible, rows - first);
        int boxTop = top;
        int boxHeight = shown * rowHeight + 8;
        if (rows > 0) {
            g.setColor (0x202850);
            g.fillRect (12, boxTop, boxWidth, boxHeight);
            g.setColor (0xF0D060);
            g.drawRect (12, boxTop, boxWidth - 1, boxHeight - 1);
        }
        for (int r = 0; r < shown; r++) {
            String content = (String) lines.elementAt (first + r);
            boolean marked = first + r >= selectedTop && first + r < selectedBottom;
            int y = boxTop + 4 + r * rowHeight;
            if (marked) {
                g.setColor (0x4060C0);
                g.fillRect (14, y - 1, boxWidth - 4, rowHeight);
                // The marks blink 300 ms on and 300 ms off.
                if ((cursor / 300 & 1) == 0) {
                    g.setColor (0xF0D060);
                    g.fillRect (16, y + lineHeight / 2 - 2, 4, 4);
                    g.fillRect (boxWidth + 4, y + lineHeight / 2 - 2, 4, 4);
                }
            }
            int lineWidth = text.textWidth (content);
            // The table style is always left aligned and clipped, as is any line too wide for the
            // box.
            if (style == 2 || lineWidth > boxWidth - 8) {
                int shift = 0;
                if (lineWidth > boxWidth - 8 && marked) {
                    // The shift advances one pixel per 40 ms and wraps. For a 250-pixel line in a
                    // 216-pixel box it cycles through 0..57, and the divisor stays above 16.
                    shift = (scrollPos / 40) % (lineWidth - boxWidth + 24);
                }
                g.setClip (16, y - 1, boxWidth - 8, rowHeight);
                text.drawText (g, content, 16 - shift, y, 0);
                g.setClip (0, 0, Platform.screenWidth, Platform.screenHeight);
            } else {
                text.drawText (g, content, width / 2, y, Graphics.HCENTER);
            }
        }
        // The popup is drawn last so it covers the page.
        if (Popup.visible && book.overlay != null) {
            book.overlay.paint (g);
        }
    }
}
