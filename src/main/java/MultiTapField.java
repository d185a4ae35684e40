import javax.microedition.lcdui.Graphics;

public final class MultiTapField {
    private static final String[] keyChars = {
        ".1", "ABC2", "DEF3", "GHI4", "JKL5",
        "MNO6", "PQRS7", "TUV8", "WXYZ9", "0", "*@", "#_-"
    };
    private static int[] keyCodes;
    private BookSource textSource;
    private int maxLength;
    private int multiTapTimer;
    private int lastKey;
    private int blinkClock;
    public String text;
    public String widthSample = "";
    private boolean compact;
    private int posX;
    private int posY;
    private int alignment;
    private int compactBlinkClock;

    public MultiTapField(String defaultText, BookSource source, int maxLen, boolean compactMode) {
        textSource = source;
        maxLength = maxLen;
        text = defaultText;
        initKeyCodes();
        // The sample holds maxLen+1 'W's, enough for a full entry plus the "_" cursor. With maxLen
        // 8 it is 9 'W's.
        for (int i = 0; i < maxLen + 1; i++) {
            widthSample += "W";
        }
        compact = compactMode;
    }

    // Main key handler - dispatches to compact or normal mode
    public final boolean handleKey(int delta) {
        if (compact) {
            return handleKeyCompact(delta);
        }

        // Animate frame counter
        long now = System.currentTimeMillis();
        long elapsed = now - Popup.lastTick;
        // The title animation advances at most once per 100 ms, whatever the call rate.
        if (elapsed > 100L) {
            Popup.lastTick = System.currentTimeMillis();
            Popup.frame = (byte) GameController.titleAnimation.nextFrame(30,
                Popup.frame, 0);
        }

        // Blink cursor timer
        blinkClock += delta;

        if (multiTapTimer > 0) {
            multiTapTimer -= delta;
        }

        // Keys 128 and 256 delete the last character
        if (Platform.pollKey() == 128 || Platform.pollKey() == 256) {
            // On empty text this returns true and leaves the key uncleared. A successful delete
            // clears the key and returns false.
            if (!backspace()) return true;
            Platform.resetKeys();
            return false;
        }

        // Key 64 confirms a non-empty entry
        if (Platform.pollKey() == 64) {
            // On empty text, confirm falls through to return false without clearing the key.
            if (text.length() > 0) {
                Platform.resetKeys();
                // continueAfterName decides whether confirming starts stage 3 or returns to stage 4 at
                // the current level.
                if (!GameScreen.continueAfterName) {
                    GameController.getScreen().setCurrentPage(0);
                    GameController.setStage(3);
                } else {
                    GameController.getScreen().setCurrentPage(8);
                    GameController.setStage(4);
                    GameScreen.loadLevelTheme(GameScreen.currentLevel);
                }
                return true;
            }
        } else {
            if (Platform.pollKey() == 8
                && Platform.peekKey() != Platform.keyCode(11)) {
                // Clearing the timer closes the multi-tap window, so the next digit key appends a new
                // character instead of cycling. Key 8 does this unless the pending key is the MNO6
                // code, which then falls through to normal digit handling.
                multiTapTimer = 0;  // clear timer
            } else {
                int keyIdx = indexOfKeyCode(Platform.peekKey());
                if (keyIdx < 0) {
                    return false;
                }
                if (multiTapTimer > 0) {
                    cycleChar(keyIdx);
                } else {
                    appendChar(keyIdx);
                }
            }
            Platform.resetKeys();
            return false;
        }

        return false;
    }

    // Find which keyChars index matches current key code
    private static int indexOfKeyCode(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) return i;
        }
        return -1;
    }

    // Render the text field with blinking cursor
    public final void paint(Graphics g) {
        if (compact) {
            paintCompact(g);
            return;
        }

        int lineH = textSource.font.lineHeight;
        // The height covers the info lines plus one input line plus 6 px padding. For example, 3
        // lines at 12 px give 4*12+6 = 54, centred vertically.
        int fieldH = (GameScreen.resultLines.length + 1) * lineH + 6;
        int startY = Platform.screenHeight / 2 - fieldH / 2;

        // Draw info text lines above the field
        textSource.drawLines(g, GameScreen.resultLines,
            GameScreen.infoDialog.x, startY,
            GameScreen.infoDialog.width, GameScreen.infoDialog.height, 0, Graphics.HCENTER);

        // Calculate field position
        int fieldW = textSource.textWidth(widthSample);
        int fieldX = Platform.screenWidth / 2 - fieldW / 2;
        int fieldY;
        if (compact) {
            fieldY = Platform.bottomInset() * 2 / 3;
        } else {
            // The field sits below the info lines with half a line plus 4 px of gap.
            fieldY = startY
                + GameScreen.resultLines.length * lineH + lineH / 2 + 4;
        }

        // Draw field border (white fill + blue border)
        g.setColor(0xFFFFFF);
        // The box extends 2 px beyond the text on every side, so the fill and the border share one
        // rectangle.
        g.fillRect(fieldX - 2, fieldY - 2, fieldW + 4, lineH + 4);
        g.setColor(0x99CCFF);
        g.drawRect(fieldX - 2, fieldY - 2, fieldW + 4, lineH + 4);

        // Draw text with blinking cursor
        boolean cursorOn = (blinkClock / 500 & 1) == 0;
        if (cursorOn) {
            textSource.drawText(g, text + "_", fieldX, fieldY, Graphics.LEFT);
        } else {
            textSource.drawText(g, text, fieldX, fieldY, Graphics.LEFT);
        }
    }

    // Initialize the key code array from Platform
    private static void initKeyCodes() {
        // keyCodes is static and built once, so every field shares the first mapping. Its order
        // must match keyChars index for index.
        if (keyCodes != null) return;
        keyCodes = new int[12];
        keyCodes[0] = Platform.keyCode(6);   // .1
        keyCodes[1] = Platform.keyCode(7);   // ABC2
        keyCodes[2] = Platform.keyCode(8);   // DEF3
        keyCodes[3] = Platform.keyCode(9);   // GHI4
        keyCodes[4] = Platform.keyCode(10);  // JKL5
        keyCodes[5] = Platform.keyCode(11);  // MNO6
        keyCodes[6] = Platform.keyCode(12);  // PQRS7
        keyCodes[7] = Platform.keyCode(13);  // TUV8
        keyCodes[8] = Platform.keyCode(14);  // WXYZ9
        keyCodes[9] = Platform.keyCode(15);  // 0
        keyCodes[10] = Platform.keyCode(19); // *@
        keyCodes[11] = Platform.keyCode(18); // #_-
    }

    // Delete last character
    private boolean backspace() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            return true;
        }
        return false;
    }

    // Append first char of current key group
    private void appendChar(int keyIndex) {
        // At maxLength the key is ignored, and lastKey and the timer keep their old values.
        if (text.length() < maxLength) {
            text += keyChars[keyIndex].charAt(0);
            lastKey = keyIndex;
            multiTapTimer = 500;
        }
    }

    // Cycle through chars of the same key (multi-tap behavior)
    private void cycleChar(int keyIndex) {
        // Cycling applies only to a repeat of the same key within the window. A different key, or
        // empty text, starts a new character instead.
        if (keyIndex != lastKey || text.length() == 0) {
            appendChar(keyIndex);
            return;
        }
        char last = text.charAt(text.length() - 1);
        char next = nextChar(keyIndex, last);
        text = text.substring(0, text.length() - 1) + next;
        lastKey = keyIndex;
        multiTapTimer = 500;
    }

    // Get the character after 'current' in the key's character set
    private static char nextChar(int keyIndex, char current) {
        // If the last character is not in this key's group, indexOf gives -1 and the step lands on
        // 0, the group's first character. Wrap example: "PQRS7" with '7' gives pos 4+1=5 >= 5, so
        // it returns 'P'.
        int pos = keyChars[keyIndex].indexOf(current);
        pos++;
        if (pos >= keyChars[keyIndex].length()) {
            pos = 0;
        }
        return keyChars[keyIndex].charAt(pos);
    }

    // Map key code back to key group index (used by compact mode)
    private static int findKeyCodeIndex(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) return i;
        }
        return -1;
    }

    // High-level key handler for compact mode (character input)
    private boolean handleKeyCompact(int delta) {
        compactBlinkClock += delta;
        // In compact mode the timer is clamped at zero. Normal mode only decrements while
        // positive, so both modes test with "> 0".
        multiTapTimer -= delta;
        if (multiTapTimer < 0) {
            multiTapTimer = 0;  // clear
        }
        if (!Platform.hasInput()) return false;
        if (Platform.pollKey() == 128 || Platform.pollKey() == 256) {
            if (!backspace()) return true;
            Platform.resetKeys();
            return false;
        }
        if (Platform.pollKey() == 64) {
            // In compact mode, confirm reports true even with empty text.
            Platform.resetKeys();
            return true;
        }
        if (Platform.pollKey() == 8
            && Platform.peekKey() != Platform.keyCode(11)) {
            multiTapTimer = 0;  // clear
        } else {
            // A pending code of 0 returns without clearing the key state.
            if (Platform.peekKey() == 0) return false;
            int keyIdx = findKeyCodeIndex(Platform.peekKey());
            if (keyIdx >= 0) {
                if (multiTapTimer > 0) {
                    cycleChar(keyIdx);
                } else {
                    appendChar(keyIdx);
                }
            }
        }
        Platform.resetKeys();
        return false;
    }

    // Compact mode rendering - simple text with blinking cursor
    private void paintCompact(Graphics g) {
        // This uses its own clock, so compact mode blinks independently of blinkClock.
        boolean cursorOn = (compactBlinkClock / 500 & 1) == 0;
        if (cursorOn) {
            int cursorOffset;
            // Appending "_" widens the string. Shifting by half its width for alignment bit 1, or
            // its full width for bit 8, keeps the visible text where it would be drawn without the
            // cursor.
            if ((alignment & 1) != 0) {
                cursorOffset = textSource.charWidth('_') >> 1;
            } else if ((alignment & 8) != 0) {
                cursorOffset = textSource.charWidth('_');
            } else {
                cursorOffset = 0;
            }
            textSource.drawText(g, text + "_",
                posX + cursorOffset, posY, alignment);
        } else {
            textSource.drawText(g, text, posX, posY, alignment);
        }
    }
}
