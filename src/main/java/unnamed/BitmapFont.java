package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Variable-width bitmap font cut from one sprite sheet. Glyph i is the i-th char of charset, and
 * one extra last slot holds the space.
 */
public final class BitmapFont {

    public Image sheet;
    public int lineHeight;
    public static String[] strings = null;
    public StringBuffer[] icons;
    public String charset;
    public byte spaceWidth;
    public int letterSpacing;
    public boolean centered = false;
    public StringBuffer scratch = new StringBuffer(0);
    public byte[] glyphWidth;
    public short[] glyphX;
    public short[] glyphY;
    public int scale = 1;
    public int wrapWidth = GameScreen.screenWidth;

    // Constructor: loads the image sprite sheet and variable-width metrics data.
    // imageId: image to load, metricsPath: binary file with header + glyph offsets.
    public BitmapFont(int imageId, String metricsPath) {
        letterSpacing = 0;
        icons = new StringBuffer[10];
        for (int i = 0; i < 10; ++i) {
            icons[i] = new StringBuffer();
        }
        DataInputStream input = null;
        try {
            try {
                sheet = GameScreen.loadImage(imageId);
                int sheetW = sheet.getWidth();
                input = new DataInputStream(this.getClass().getResourceAsStream(metricsPath));
                // The first header byte is skipped.
                input.readByte();
                // Read unsigned, so the count is 0..255; lineHeight is read the same way.
                int glyphCount          = input.readByte() & 0xFF;
                lineHeight              = input.readByte() & 0xFF;
                spaceWidth              = input.readByte();
                letterSpacing           = input.readByte();
                // One slot beyond glyphCount holds the space glyph that charIndex maps space and
                // nbsp to.
                glyphX                  = new short[glyphCount + 1];
                glyphY                  = new short[glyphCount + 1];
                glyphWidth              = new byte[glyphCount + 1];
                int glyph = 0;
                while (glyph < glyphCount) {
                    glyphWidth[glyph] = input.readByte();
                    glyphX[glyph] = input.readShort();
                    // offsets past the sheet width continue on the next row
                    while (glyphX[glyph] >= sheetW) {
                        glyphX[glyph] = (short)(glyphX[glyph] - sheetW);
                        glyphY[glyph] = (short)(glyphY[glyph] + lineHeight);
                    }
                    ++glyph;
                }
                // The space slot takes spaceWidth; its region is never drawn, so its origin is
                // arbitrary.
                glyphX[glyphCount]     = 0;
                glyphY[glyphCount]     = 0;
                glyphWidth[glyphCount] = spaceWidth;
            } finally {
                if (input != null) {
                    input.close();
                    System.gc();
                }
            }
        } catch (IOException e) {
        }
    }

    // Loads the string table; string 149 holds the glyph order of the sheet
    public final void loadStrings(String path) {
        this.readStrings(path, 149);
    }

    /**
     * strings is static, so every font shares the last loaded table. The file is a short count
     * followed by that many UTF strings. The table needs more than charsetIndex entries, or
     * reading charset throws.
     */
    private void readStrings(String path, int charsetIndex) {
        DataInputStream input = null;
        // Cleared first, so a failed load leaves null rather than the previous table.
        strings = null;
        try {
            try {
                input = new DataInputStream(this.getClass().getResourceAsStream(path));
                short count = input.readShort();
                strings = new String[count];
                for (int i = 0; i < count; ++i) {
                    strings[i] = input.readUTF();
                }
                this.charset = strings[charsetIndex];
            } finally {
                if (input != null) {
                    input.close();
                    System.gc();
                }
            }
        } catch (IOException e) {
        }
    }

    public static String getString(int id) {
        return strings[id];
    }

    // Lays out pages * scale lines without drawing and returns the position where
    // the text continues, or -1 if only spaces and line breaks remain.
    public final int nextPageStart(int x, int y, StringBuffer text, int pages) {
        // A null Graphics makes layoutLines only measure, never draw.
        int next = this.layoutLines(null, x, y, text, 0, pages * scale);
        int length = text.length();
        for (int i = next; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch != '\n' && ch != ' ') {
                return next;
            }
        }
        return -1;
    }

    // Finds the glyph index in the charset string for a Unicode character.
    // Returns -1 for characters up to 10 and for soft hyphens;
    // space and nbsp map to the last glyph.
    private int charIndex(int ch) {
        // Chars up to 10 (including the icon marker 0x01 and line break) and soft hyphens have no
        // glyph. Chars missing from charset also give -1, and callers skip them.
        int idx = 0;
        if (ch > 10 && ch != 173) {
            if (ch == 8217) ch = 39;         // right single quote -> apostrophe
            else if (ch == 8221) ch = 34;     // right double quote -> quote
            if (ch != 32 && ch != 160) {
            	idx = this.charset.indexOf(ch);
            } else {
                idx = this.glyphWidth.length - 1;  // space -> last glyph
            }
        } else {
            idx = -1;  // line break / soft hyphen -> no glyph
        }
        return idx;
    }

    // Draws a string from the loaded strings array (wrapped) at (x, y).
    public final void drawStringById(Graphics g, int x, int y, int id) {
        this.drawText(g, x, y, getString(id), 0);
    }

    // Same as drawStringById, starting at character position start
    public final void drawStringByIdAt(Graphics g, int x, int y, int id, int start) {
        this.drawText(g, x, y, getString(id), start);
    }

    // Draws a raw string — copies it into the scratch buffer and draws that
    private void drawText(Graphics g, int x, int y, String text, int start) {
        this.scratch.setLength(0);
        this.scratch.append(text);
        this.drawWrapped(g, x, y, this.scratch, start);
    }

    // Draws a StringBuffer from its beginning
    public final void drawBuffer(Graphics g, int x, int y, StringBuffer text) {
        this.drawWrapped(g, x, y, text, 0);
    }

    // BITMAP FONT RENDER ENGINE
    //
    // This method:
    // 1. Lays out up to maxLines lines from start, breaking at spaces,
    //    soft hyphens, line breaks (0x0A, 0x1F) or the wrap width
    // 2. For each glyph (if g is non-null), draws its region of the sheet
    //    via GameScreen.drawClippedImage
    // 3. Handles centering (lineWidth >> 1), icon insertion (marker 0x01),
    //    and non-breaking spaces (0xA0 -> uses spaceWidth)
    // Returns the position after the last laid out line.
    private int layoutLines(Graphics g, int x, int y, StringBuffer text, int start, int maxLines) {
        int pos = start;
        int lineY = y;
        // Measured once per call; 0 when charset has no '-'.
        int hyphenIndex = charIndex(45);
        int hyphenWidth;
        if (hyphenIndex == -1) {
            hyphenWidth = 0;
        } else {
            hyphenWidth = glyphWidth[hyphenIndex] + letterSpacing;
        }
        int length = text.length();
        int line = 0;
        while (pos < length && line < maxLines) {
            int breakPos = -1;
            int lineWidth = 0;
            int pendingHyphen = 0;
            int end = pos;
            int hyphenated = 0;
            // The char that pushes the line past wrapWidth is still counted, so lineWidth can
            // exceed the room left.
            while (x + lineWidth < wrapWidth && end < length) {
                char ch = text.charAt(end);
                // The char after a soft hyphen makes it a break point, keeping the hyphen on this
                // line. Its reserved width counts only while it is the last char measured.
                if (pendingHyphen != 0) {
                    breakPos = end;
                    lineWidth -= hyphenWidth;
                    hyphenated = 1;
                    pendingHyphen = 0;
                }
                // Breaking after the space leaves it at the end of this line.
                if (ch == ' ') {
                	 breakPos = end + 1;
                    hyphenated = 0;
                }
                // 0x0A and 0x1F end the line at once; the break char is consumed and the next line
                // starts after it.
                if (ch == 31 || ch == 10) {
                    breakPos = end + 1;
                    hyphenated = 0;
                    break;
                } else {
                    if (ch == 173) {
                        lineWidth += hyphenWidth;
                        pendingHyphen = 1;
                    }
                    // The marker must be followed by an id char below 10, since icons has 10
                    // entries.
                    if (ch == 1) {
                        StringBuffer icon = icons[text.charAt(end + 1)];
                        for (int i = 0; x + lineWidth < wrapWidth && i < icon.length(); ++i) {
                            int index = charIndex(icon.charAt(i));
                            if (index >= 0) {
                                lineWidth += glyphWidth[index] + letterSpacing;
                            }
                        }
                        // An icon that does not fit starts the next line, unless it begins the
                        // line; then it stays whole on this one.
                        if (x + lineWidth >= wrapWidth) {
                            if (breakPos == -1) {
                                if (end == pos) {
                                    ++end;
                                    breakPos = end + 1;
                                } else {
                                    breakPos = end;
                                }
                                hyphenated = 0;
                            }
                        } else {
                            // Skips the id char so it is not measured as text.
                            ++end;
                            breakPos = end + 1;
                            hyphenated = 0;
                        }
                    } else {
                    	 // A nbsp adds width without letterSpacing and never becomes a break
                    	 // point.
                    	 if (ch == 160) lineWidth += spaceWidth;
                        else {
                            int index = charIndex(ch);
                            if (index >= 0) lineWidth += glyphWidth[index] + letterSpacing;
					     }
                    }
                }
                ++end;
            }
            // With no break found, the line ends before the char that overflowed.
            if (breakPos == -1) breakPos = end - 1;
            int lineEnd;
            // When measuring reached the text end, the rest of the text goes on this line even if
            // a break was recorded.
            if (breakPos < length && end < length) lineEnd = breakPos;
            else lineEnd = length;
            int offset;
            // When centered, x is the line's middle. A lineWidth of 51 gives an offset of 25.
            if (centered) offset = lineWidth >> 1;
            else offset = 0;
            int drawX = x - offset;

            for (int p = pos; p < lineEnd; ++p) {
                char ch = text.charAt(p);
                if (ch == 10) break;
                if (ch == 1) {
                    ++p;
                    ch = text.charAt(p);

                    for (int i = 0; i < icons[ch].length(); ++i) {
                        char iconChar = icons[ch].charAt(i);
                        int index = charIndex(iconChar);
                        if (index >= 0) {
                            // Spaces inside an icon advance but are not drawn.
                            if (iconChar != 32 && g != null) GameScreen.drawClippedImage(g, sheet, drawX, lineY, glyphWidth[index], lineHeight, glyphX[index], glyphY[index]);
                            drawX += glyphWidth[index] + letterSpacing;
                        }
                    }
                } else {
                    int advance;
                    if (ch == 160) {
                        advance = spaceWidth;
                    } else if (ch == 32) {
                        // A space advances by its glyph width without letterSpacing and is not
                        // drawn.
                        advance = glyphWidth[charIndex(ch)];
                    } else {
                        // a soft hyphen at a hyphenated line end is drawn as '-'
                        if (ch == 173 && hyphenated != 0 && p == lineEnd - 1) {
                            ch = 45;
                        }

                        int index = charIndex(ch);
                        if (index < 0) continue;

                        if (g != null) GameScreen.drawClippedImage(g, sheet, drawX, lineY, glyphWidth[index], lineHeight, glyphX[index], glyphY[index]);
                        advance = glyphWidth[index] + letterSpacing;
                    }

                    drawX += advance;
                }
            }

            pos = lineEnd;
            lineY += lineHeight;
            ++line;
        }

        return pos;
    }

    // Draws up to scale lines from position start, then restores the clip
    public final void drawWrapped(Graphics g, int x, int y, StringBuffer text, int start) {
        // The clip is saved here and put back exactly after drawing. g must be non-null.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        this.layoutLines(g, x, y, text, start, scale);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // getWidthById
    public final int getWidthById(int id) {
        return this.measureText(getString(id));
    }

    // measureText: measure a Java String (copies it into the scratch buffer)
    private int measureText(String s) {
        this.scratch.setLength(0);
        this.scratch.append(s);
        return this.measureWidth(this.scratch);
    }

    // measureWidth: returns the pixel width of the text up to the first line break
    public final int measureWidth(StringBuffer text) {
        int width = 0;
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch == 1) {
                char iconId = text.charAt(i + 1);

                for (int j = 0; j < icons[iconId].length(); ++j) {
                    int index = charIndex(icons[iconId].charAt(j));
                    if (index >= 0) width += glyphWidth[index] + letterSpacing;
                }
                ++i;
            } else {
                int advance;
                if (ch == 160) {
                    advance = spaceWidth;
                } else {
                    if (ch == 31 || ch == 10) return width;

                    int index = charIndex(ch);
                    // Here spaces do include letterSpacing.
                    advance = index >= 0 ? glyphWidth[index] + letterSpacing : 0;
                }

                width += advance;
            }
        }

        return width;
    }

    // Appends two zero-padded numbers as "NN:NN"
    public static void appendHms(int first, int second, StringBuffer out) {
        if (first < 10) {
            out.append('0');
        }
        out.append(first);
        out.append(':');
        if (second < 10) {
            out.append('0');
        }
        out.append(second);
    }

    // Appends three zero-padded numbers as "NN:NN:NN"
    public final void appendHmsWithHours(int hours, int minutes, int seconds, StringBuffer out) {
        if (hours < 10) {
            out.append('0');
        }
        out.append(hours);
        out.append(':');
        appendHms(minutes, seconds, out);
    }
}
