import java.util.Vector;

/**
 * One line of a menu page: a text id, a label or its own string, shown while its flag is set, with
 * the instruction arrays (id then parameters) of its 8 slots. Slots 0..6 are run by the keys, slot
 * 7 when the entry is selected or activated.
 */
public final class Entry {

    /** Text id, or the label index when hasKey is set. */
    public int id;
    /** Index of the flag that shows the entry, when hasCount is set. */
    public int count;
    public boolean hasKey;
    public boolean hasCount;
    /** The cursor can rest on the entry. */
    public boolean enabled;
    /** When not negative, the label with this index is shown. */
    public int index = -1;
    /** The entry's own string, shown before anything else. */
    public String text;
    /** Nothing is drawn for the entry (page headers without a title). */
    public boolean silent;

    /**
     * Slots run 0..7; any other slot throws.
     */
    private Vector[] actions = new Vector [8];

    public Entry () {
    }

    public Entry (String text, int id) {
        this.text = text;
        this.id = id;
        enabled = true;
    }

    /** Code bits: 1 the text is a label, 2 a flag shows the entry, 4 selectable, 8 no text. */
    public final void setCode (byte code) {
        hasKey = (code & 1) != 0;
        hasCount = (code & 2) != 0;
        enabled = (code & 4) != 0;
        silent = (code & 8) != 0;
    }

    public final void addAction (int slot, int[] action) {
        if (actions [slot] == null) {
            actions [slot] = new Vector ();
        }
        actions [slot].addElement (action);
    }

    /** The actions of one slot, never null. */
    public final Vector getActions (int slot) {
        // An unset slot yields a fresh vector on each call, so adding to it registers nothing.
        return actions [slot] == null ? new Vector () : actions [slot];
    }

    public final boolean isShown (PageBook book) {
        // When hasCount is set, count must be a valid index into book.flags.
        return !hasCount || book.flags [count];
    }

    /** True when the entry is shown and the cursor can rest on it. */
    public final boolean accept (PageBook book) {
        return enabled && isShown (book);
    }

    public final String getText (PageBook book) {
        // The sources are tried in order: the entry's own string, then index, then the hasKey
        // label, then the text id.
        String shown;
        if (text != null) {
            // A row of the best-time table: the title of its level (its text id), then its string.
            shown = book.source.getString (id) + " - " + text;
        } else if (index >= 0) {
            shown = book.labels [index];
        } else if (hasKey) {
            shown = book.labels [id];
        } else {
            shown = book.source.getString (id);
        }
        // A null label is shown as an empty string.
        return shown == null ? "" : shown;
    }
}
