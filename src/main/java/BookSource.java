import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Text bundle of the game in several languages, drawn in a bitmap font.
 *
 * The .sts layout: the number of languages (unsigned byte), their names (UTF), then per language
 * the number of texts (unsigned short) and the texts (UTF), ids counting from 0.
 */
public final class BookSource {

    /** Font the texts are drawn in; its sequence 0 holds one glyph frame per character. */
    public Animation font;

    /**
     * After a failed read there are zero languages, and getString then throws for every id.
     */
    private String[] languages = new String [0];
    private String[] texts = new String [0];

    /** Reads the list of languages and the texts of the first one. */
    public BookSource (MIDlet midlet, String path) {
        try {
            DataInputStream input = new DataInputStream (midlet.getClass ().getResourceAsStream (path));
            languages = new String [input.readUnsignedByte ()];
            for (int i = 0; i < languages.length; i++) {
                languages [i] = input.readUTF ();
            }
            input.close ();
        } catch (Exception e) {
        }
        // Texts are read in a second pass that reopens the file.
        load (midlet, path, 0);
    }

    /** Reads the texts of one language. */
    public final void load (MIDlet midlet, String path, int language) {
        try {
            // Every call rereads the file from the start and skips the language names.
            DataInputStream input = new DataInputStream (midlet.getClass ().getResourceAsStream (path));
            int count = input.readUnsignedByte ();
            for (int i = 0; i < count; i++) {
                input.readUTF ();
            }
            for (int i = 0; i < count; i++) {
                // Each earlier language is read in full to reach the wanted one. A language index
                // out of range keeps the texts already loaded.
                String[] block = new String [input.readUnsignedShort ()];
                for (int j = 0; j < block.length; j++) {
                    block [j] = input.readUTF ();
                }
                if (i == language) {
                    texts = block;
                    break;
                }
            }
            input.close ();
        } catch (Exception e) {
        }
    }

    public final String getString (int id) {
        return texts [id];
    }

    /** Name of a language. */
    public final String getLabel (int index) {
        return languages [index];
    }

    /** Number of languages. */
    public final int getPageCount () {
        return languages.length;
    }

    public final int charWidth (char c) {
        // A character without a glyph takes the width of the space glyph, or 0 when there is no
        // space glyph.
        int glyph = font.chars.indexOf (c);
        if (glyph < 0) {
            glyph = font.chars.indexOf (' ');
        }
        return glyph < 0 ? 0 : font.frameWidth (0, glyph);
    }

    public final int textWidth (String text) {
        int width = 0;
        for (int i = 0; i < text.length (); i++) {
            width += charWidth (text.charAt (i));
        }
        return width;
    }

    public final int drawText (Graphics g, int id, int x, int y, int anchor) {
        return drawText (g, getString (id), x, y, anchor);
    }

    /** Draws one line placed by the anchor bits and returns its width. */
    public final int drawText (Graphics g, String text, int x, int y, int anchor) {
        int width = textWidth (text);
        x = alignX (x, width, anchor);
        y = alignY (y, anchor);
        for (int i = 0; i < text.length (); i++) {
            // A character without a glyph draws nothing but still advances by the fallback width.
            int glyph = font.chars.indexOf (text.charAt (i));
            if (glyph >= 0) {
                // Anchor 0 puts the glyph's hot spot on x and y.
                font.draw (g, 0, glyph, x, y, 0);
            }
            x += charWidth (text.charAt (i));
        }
        return width;
    }

    /** Draws each character centred in a cell of the given width, so digits do not jump. */
    public final void drawFixedText (Graphics g, String text, int x, int y, int cellWidth, int anchor) {
        // For example, "123" in 10-pixel cells, centred at 60, starts at 45, and its characters
        // are centred at 50, 60 and 70.
        x = alignX (x, text.length () * cellWidth, anchor);
        y = alignY (y, anchor);
        for (int i = 0; i < text.length (); i++) {
            // Only HCENTER is passed, because y is already aligned.
            drawText (g, text.substring (i, i + 1), x + cellWidth / 2, y, Graphics.HCENTER);
            x += cellWidth;
        }
    }

    /**
     * Draws the lines one under another inside the area, shifted up by scroll pixels and clipped
     * to the area; the horizontal anchor bits place each line within the width.
     */
    public final void drawLines (Graphics g, String[] lines, int x, int y, int width, int height, int scroll,
            int anchor) {
        // The clip is restored to the full screen afterwards, not to any earlier clip.
        g.setClip (x, y, width, height);
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + width;
        }
        for (int i = 0; i < lines.length; i++) {
            // Only the horizontal bits are passed, so each line's top sits at its row.
            drawText (g, lines [i], lineX, y - scroll + i * font.lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
        g.setClip (0, 0, Platform.screenWidth, Platform.screenHeight);
    }

    /** Splits the text into lines no wider than width, breaking at the separator and at new lines. */
    public final String[] wrap (String text, char separator, int width) {
        Vector lines = new Vector ();
        int start = 0;
        // Because of <=, a text ending in a new line yields a trailing empty line, and an empty
        // text yields one empty line.
        while (start <= text.length ()) {
            int end = text.indexOf ('\n', start);
            if (end < 0) {
                end = text.length ();
            }
            String line = "";
            String paragraph = text.substring (start, end);
            int from = 0;
            // Doubled separators keep empty words, so the joined line keeps both separators.
            while (from <= paragraph.length ()) {
                int to = paragraph.indexOf (separator, from);
                if (to < 0) {
                    to = paragraph.length ();
                }
                String word = paragraph.substring (from, to);
                String joined = line.length () == 0 ? word : line + separator + word;
                // A word wider than width gets a line of its own and is never split.
                if (line.length () > 0 && textWidth (joined) > width) {
                    lines.addElement (line);
                    line = word;
                } else {
                    line = joined;
                }
                from = to + 1;
            }
            lines.addElement (line);
            start = end + 1;
        }
        String[] result = new String [lines.size ()];
        lines.copyInto (result);
        return result;
    }

    private int alignX (int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /**
     * With TOP or no vertical bit, y is left unchanged. Centring uses the font's line height, not
     * the text's.
     */
    private int alignY (int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - font.lineHeight / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - font.lineHeight;
        }
        return y;
    }
}
