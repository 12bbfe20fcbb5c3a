/*
 * Reads numbered byte rows from a packed entry and finds them by key, turning each row's codes
 * into glyph indices when a font is given.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class KeyedTable {
    public int count;
    public int[] keys;
    public int[][] rows;

    public KeyedTable(PackedResources resources, int entryId, GlyphFont font) {
        count = 0;

        try {
            // With an unloaded font count stays 0, so lookup returns null for every key.
            if (font != null && !font.loaded) return;

            // Layout is an unsigned-short count, then per row an unsigned-short key, an
            // unsigned-short length and that many bytes.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resources.getEntry(entryId)));

            count = stream.readUnsignedShort();
            keys  = new int[count];
            rows  = new int[count][];

            for (int i = 0; i < count; i++) {
                keys[i] = stream.readUnsignedShort();

                int len = stream.readUnsignedShort();
                int[] values = new int[len];
                for (int j = 0; j < len; j++) {
                    values[j] = stream.readUnsignedByte();
                }
                rows[i] = (font != null) ? font.toIndices(values) : values;
            }
        } catch (Exception e) {
            clear();
        }
    }

    public final void clear() {
        keys = null;
        rows = null;
        count = 0;
    }

    /**
     * Linear scan; with repeated keys the first match wins.
     */
    public final int[] lookup(int key) {
        final int total = count;

        for (int i = 0; i < total; i++) {
            if (keys[i] == key)
                return rows[i];
        }

        return null;
    }
}
