import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Sprite animation read from a .sai file over the images that SpriteSheetLoader decodes from the
 * matching .sgs file.
 *
 * The .sai layout: the glyph characters (UTF, empty unless the animation is a font), the number of
 * sequence tables (one per palette set; sets past the last table use the last one), then per
 * table the sequences, per sequence the frames, per frame its parts (sprite, dx, dy from the
 * frame's hot spot) and its boxes (x, y, width, height from the hot spot). Counts are unsigned
 * bytes, offsets and sizes shorts.
 */
public final class Animation {

	/** Characters of the glyph frames of sequence 0, in order; empty for sprites. */
	public String chars = "";

	/** Height of a text line, the tallest frame of sequence 0. */
	public int lineHeight;

	private SpriteSheetLoader sheet;

	private int set;

	// [sequence][frame][part * 3 + (sprite, dx, dy)]
	private short[][][] parts;

	// [sequence][frame][box * 4 + (x, y, width, height)]
	private short[][][] boxes;

	// [sequence][frame][left, top, width, height]
	private short[][][] bounds;

	public Animation(MIDlet midlet, String sai, String sgs, int screenWidth, int screenHeight, boolean[] filter,
			boolean[] optionalImage, boolean HDScale) {
		// The sheet picks the palette set through the filter, and the sequence table then follows
		// the set it picked.
		sheet = new SpriteSheetLoader(midlet, sgs, filter, optionalImage, HDScale);
		load(midlet, sai, sheet.lastSelected, HDScale);
	}

	public Animation(MIDlet midlet, String sai, String sgs, int screenWidth, int screenHeight, int set,
			boolean[] optionalImage, boolean HDScale) {
		sheet = new SpriteSheetLoader(midlet, sgs, set, optionalImage, HDScale);
		load(midlet, sai, set, HDScale);
	}

	private void load(MIDlet midlet, String sai, int set, boolean HDScale) {
		this.set = set;
		// HDScale doubles every offset and box value as it is read, but never the sprite indices.
		int scale = HDScale ? 2 : 1;
		// Empty defaults mean a missing or broken file leaves zero sequences instead of null
		// arrays, so animationCount returns 0.
		parts = new short[0][][];
		boxes = new short[0][][];
		try {
			// A missing file or a short read lands in the catch below, keeping whichever table was
			// last taken.
			DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(sai));
			chars = in.readUTF();
			int tables = in.readUnsignedByte();
			for (int t = 0; t < tables; t++) {
				int sequences = in.readUnsignedByte();
				short[][][] tableParts = new short[sequences][][];
				short[][][] tableBoxes = new short[sequences][][];
				for (int s = 0; s < sequences; s++) {
					int frames = in.readUnsignedByte();
					tableParts[s] = new short[frames][];
					tableBoxes[s] = new short[frames][];
					for (int f = 0; f < frames; f++) {
						tableParts[s][f] = new short[in.readUnsignedByte() * 3];
						for (int p = 0; p < tableParts[s][f].length; p += 3) {
							// Sprite indices are unsigned bytes, so a part can name only sprites
							// 0..255.
							tableParts[s][f][p] = (short) in.readUnsignedByte();
							// The cast follows the scaling, so a doubled offset beyond the short
							// range wraps; for example, 20000 becomes 40000 and is stored as
							// -25536.
							tableParts[s][f][p + 1] = (short) (in.readShort() * scale);
							tableParts[s][f][p + 2] = (short) (in.readShort() * scale);
						}
						tableBoxes[s][f] = new short[in.readUnsignedByte() * 4];
						for (int b = 0; b < tableBoxes[s][f].length; b++) {
							tableBoxes[s][f][b] = (short) (in.readShort() * scale);
						}
					}
				}
				// Later tables serve only the sets at or past their index.
				if (t == 0 || t <= set) {
					// Every table is read in full, because that is the only way to reach the next
					// one. With three tables and set 1, table 0 and then table 1 are kept, and
					// table 2 is read and dropped.
					parts = tableParts;
					boxes = tableBoxes;
				}
			}
			in.close();
		} catch (Exception e) {
		}
		// Bounds are measured once against the images of this.set, so drawFrame places frames with
		// them even when it draws another image set.
		bounds = new short[parts.length][][];
		for (int s = 0; s < parts.length; s++) {
			bounds[s] = new short[parts[s].length][];
			for (int f = 0; f < parts[s].length; f++) {
				bounds[s][f] = measure(parts[s][f]);
			}
		}
		// Only sequence 0 sets the line height; with no sequences it stays 0.
		for (int f = 0; parts.length > 0 && f < parts[0].length; f++) {
			lineHeight = Math.max(lineHeight, bounds[0][f][3]);
		}
	}

	private short[] measure(short[] frameParts) {
		// A frame with no parts has all-zero bounds.
		if (frameParts.length == 0) {
			return new short[4];
		}
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int p = 0; p < frameParts.length; p += 3) {
			Image image = image(set, frameParts[p]);
			// A missing image counts as zero size, but its offset still widens the bounds.
			int w = image == null ? 0 : image.getWidth();
			int h = image == null ? 0 : image.getHeight();
			left = Math.min(left, frameParts[p + 1]);
			top = Math.min(top, frameParts[p + 2]);
			right = Math.max(right, frameParts[p + 1] + w);
			bottom = Math.max(bottom, frameParts[p + 2] + h);
		}
		// For example, parts at dx -4 (width 10) and dx 8 (width 5) give left -4 and width 17.
		return new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
	}

	private Image image(int imageSet, int sprite) {
		if (sheet.frames == null || imageSet < 0 || imageSet >= sheet.frames.length
				|| sheet.frames[imageSet] == null || sprite >= sheet.frames[imageSet].length) {
			return null;
		}
		return sheet.frames[imageSet][sprite];
	}

	public int animationCount() {
		return parts.length;
	}

	public int frameCount(int sequence) {
		return parts[sequence].length;
	}

	public int frameWidth(int sequence, int frame) {
		return bounds[sequence][frame][2];
	}

	public int frameHeight(int sequence, int frame) {
		return bounds[sequence][frame][3];
	}

	/** The frame after the given one: mode 0 wraps to the first frame, mode 1 stays on the last. */
	public int nextFrame(int sequence, int frame, int mode) {
		// On an empty sequence, mode 0 returns 0 and any other mode returns -1. Every mode but 0
		// behaves like mode 1.
		int count = parts[sequence].length;
		if (frame + 1 < count) {
			return frame + 1;
		}
		return mode == 0 ? 0 : count - 1;
	}

	public int boxX(int sequence, int frame, int box) {
		// The box is not range-checked, so it must be below the frame's box count.
		return boxes[sequence][frame][box * 4];
	}

	public int boxY(int sequence, int frame, int box) {
		return boxes[sequence][frame][box * 4 + 1];
	}

	public int boxWidth(int sequence, int frame, int box) {
		return boxes[sequence][frame][box * 4 + 2];
	}

	public int boxHeight(int sequence, int frame, int box) {
		return boxes[sequence][frame][box * 4 + 3];
	}

	public void draw(Graphics g, int sequence, int frame, int x, int y, int anchor) {
		drawFrame(g, sequence, frame, set, x, y, anchor);
	}

	/**
	 * Draws a frame in the images of the given palette set. Without anchor bits for an axis the
	 * frame's hot spot lands on x or y; HCENTER, LEFT, RIGHT, VCENTER, TOP and BOTTOM place the
	 * frame's bounds instead.
	 */
	public void drawFrame(Graphics g, int sequence, int frame, int imageSet, int x, int y, int anchor) {
		short[] frameParts = parts[sequence][frame];
		short[] box = bounds[sequence][frame];
		// HCENTER is tested before LEFT and RIGHT, so when bits are combined the first match wins.
		// With left -4 and width 17, centring moves x by -4 + 8 = 4.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= box[0] + box[2] / 2;
		} else if ((anchor & Graphics.LEFT) != 0) {
			x -= box[0];
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= box[0] + box[2];
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= box[1] + box[3] / 2;
		} else if ((anchor & Graphics.TOP) != 0) {
			y -= box[1];
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= box[1] + box[3];
		}
		for (int p = 0; p < frameParts.length; p += 3) {
			Image image = image(imageSet, frameParts[p]);
			if (image != null) {
				// Each part's top-left corner sits at the adjusted hot spot plus its offset.
				g.drawImage(image, x + frameParts[p + 1], y + frameParts[p + 2], Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
