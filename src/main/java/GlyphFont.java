/*
 * Loads a bitmap font from a packed entry and its image, then maps character codes to glyph
 * indices and measures, draws and word-wraps those indices. Glyphs sit side by side in the sheet
 * with variant rows stacked below, and a one-pixel gap follows every glyph. measure and draw take
 * index arrays from toIndices or wrap, while wrap itself takes raw codes. toIndices, measure and
 * draw do nothing useful unless the constructor set loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {
    public boolean loaded;
    public Image sheet;
    public int rowCount;
    public int glyphCount;
    public int glyphHeight;
    public int[] glyphCodes;
    public int[] glyphOffsets;
    public int[] glyphWidths;
    public int minWidth;

    /**
     * The entry is a row-count byte, a glyph-count byte, one code byte per glyph, then one width
     * byte per glyph; offsets are running sums, so widths 5, 3, 6 give offsets 0, 5, 8.
     */
    public GlyphFont(PackedResources resources, int entryId, int imageId) {
        loaded = false;

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resources.getEntry(entryId)));

        try {
            this.rowCount = stream.readUnsignedByte();
            this.glyphCount = stream.readUnsignedByte();
            glyphCodes = new int[this.glyphCount];
            for (int i = 0; i < this.glyphCount; i++) {
                glyphCodes[i] = stream.readUnsignedByte();
            }

            glyphOffsets = new int[this.glyphCount];
            glyphWidths  = new int[this.glyphCount];
            int offset   = 0;
            minWidth     = 100;

            for (int i = 0; i < this.glyphCount; i++) {
                glyphOffsets[i] = offset;
                glyphWidths[i]  = stream.readUnsignedByte();
                if (glyphWidths[i] < minWidth) minWidth = glyphWidths[i];
                offset += glyphWidths[i];
            }

            sheet = resources.getImage(imageId);
            // A 60-pixel sheet with 3 rows gives 20-pixel glyphs.
            this.glyphHeight = sheet.getHeight() / this.rowCount;
            loaded = true;
        } catch (Exception e) {
            dispose();
            loaded = false;
        }
    }

    public final void dispose() {
        sheet = null;
        glyphOffsets = null;
        glyphWidths  = null;
        glyphCodes   = null;
    }

    /**
     * Codes with no matching glyph become index 0, which wrap also treats as a word boundary.
     */
    public final int[] toIndices(int[] codes) {
        if (!loaded) return null;

        int[] indices = new int[codes.length];

        for (int i = 0, len = codes.length; i < len; i++) {
            indices[i] = 0;
            for (int j = 0; j < glyphCount; j++) {
                if (codes[i] == glyphCodes[j]) {
                    indices[i] = j;
                    break;
                }
            }
        }

        return indices;
    }

    public final int measure(int[] codes) {
        if (!loaded) return 0;

        int total = 0;

        for (int i = 0, len = codes.length; i < len; i++) {
            if (codes[i] > -1 && codes[i] < glyphCount) {
                total += glyphWidths[codes[i]] + 1;
            }
        }

        // Drops the gap after the last glyph: widths 3 and 4 measure 3+1+4+1-1 = 8.
        if (total > 0) total--;

        return total;
    }

    public final void draw(Graphics g, int x, int y, int row, int[] codes) {
        if (!loaded) return;
        if (codes == null) return;

        int len = codes.length;
        int ox  = x;
        // Shifting the sheet up by row glyph heights puts the chosen row at y, and each clip shows
        // only one glyph's slice.
        int oy  = y - (row * glyphHeight);

        for (int i = 0; i < len; i++) {
            g.setClip(ox, y, glyphWidths[codes[i]], glyphHeight);
            g.drawImage(sheet, ox - glyphOffsets[codes[i]], oy, 0);
            ox += glyphWidths[codes[i]] + 1;
        }
    }

    public final int[][] wrap(int[] text, int maxWidth) {
        Vector lines  = new Vector();
        int len       = text.length;
        // Each glyph takes at least minWidth pixels, so one line holds at most maxWidth / minWidth
        // glyphs: 50 / 4 gives 12, plus one spare slot.
        int[] buffer  = new int[1 + (maxWidth / minWidth)];
        int pos       = 0;
        int offset    = 0;
        int wordEnd   = 0;
        int wordStart = 0;
        int wordGap   = 0;
        boolean startWord = true;

        for (int i = 0; i < len; i++) {
            boolean breakLine = false;
            int code = text[i];
            int idx = 0;

            // '~' forces a line break
            if (code != 126) {
                for (int glyph = 0; glyph < glyphCount; glyph++) {
                    if (code == glyphCodes[glyph]) {
                        idx = glyph;
                        break;
                    }
                }

                // wordEnd counts boundaries on the current line, and wordStart records where in
                // text the current word begins.
                if (idx == 0) {
                    startWord = true;
                    wordGap = 0;
                    wordEnd++;
                } else {
                    if (startWord) {
                        wordStart = i;
                        startWord = false;
                    }
                    wordGap++;
                }

                // The glyph and its gap must leave the line strictly narrower than maxWidth.
                if (offset + glyphWidths[idx] + 1 < maxWidth) {
                    buffer[pos] = idx;
                    offset += glyphWidths[idx] + 1;
                    pos++;
                } else {
                    // i is rewound so the word restarts on a new line; wordGap also counted the
                    // glyph that failed to fit, so the pops remove the word's placed glyphs plus
                    // the boundary glyph before it.
                    if (wordGap > 0 && wordEnd > 0) {
                        i = wordStart - 1;
                        do {
                            pos--;
                            offset -= glyphWidths[buffer[pos]] + 1;
                        } while (--wordGap > 0);
                    } else if (idx != 0 && pos > 0) {
                        i--;
                    }
                    breakLine = true;
                }
            } else {
                breakLine = true;
            }

            if (breakLine) {
                int[] row = new int[pos];
                for (int j = 0; j < pos; j++) {
                    row[j] = buffer[j];
                }

                lines.addElement(row);
                row = null;

                pos = 0;
                offset = 0;
                startWord = true;
                wordGap = 0;
                wordEnd = 0;
            }
        }

        // Keeps the unfinished last line; text ending in a break adds nothing here.
        if (pos > 0) {
            int[] row = new int[pos];
            for (int j = 0; j < pos; j++) {
                row[j] = buffer[j];
            }

            lines.addElement(row);
        }

        int lineCount = lines.size();
        int[][] result = new int[lineCount][];
        for (int i = 0; i < lineCount; i++) {
            result[i] = (int[]) lines.elementAt(i);
        }
        lines.removeAllElements();
        lines = null;
        System.gc();

        return result;
    }
}
