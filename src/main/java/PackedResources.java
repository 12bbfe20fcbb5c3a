import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// Reads game assets packed into jar resources.
// Each pack consists of:
//   /<name>.idx  - buffer size, entry count and a table of (bank, offset, size) triples
//   /<name>.NNN  - bank files, NNN being the zero-padded bank number
// Only one bank is held in memory; another bank is loaded when one of its entries is requested.
public final class PackedResources {

    // Base name of the pack, used to build the resource file names
    public String name;
    // Size of the bank buffer, read from the index
    private int indexCount = 0;
    // Bytes of the currently loaded bank
    private byte[] data;
    // Number of the currently loaded bank; -1 means none
    private int loadedChunk = -1;
    // Number of entries in the index
    public int count = 0;
    // Flat array of triples: [i*3]=bank, [i*3+1]=offset within bank, [i*3+2]=byte length
    public int[] entries;

    // Load the index file and parse the entry table.
    public PackedResources(String name) {
        // If the index cannot be read, count stays 0 and getEntry() returns null for every index.
        try {
            this.name = name;
            DataInputStream index = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(this.name).append(".idx").toString()));
            // This buffer size applies to every bank: a longer bank makes readFully() throw and
            // getEntry() return null.
            indexCount = index.readUnsignedShort();
            data = new byte[indexCount];
            count = index.readUnsignedShort();
            entries = new int[count * 3];
            for (int i = 0; i < count; i++) {
                entries[i * 3]     = index.readUnsignedByte();   // bank number
                entries[i * 3 + 1] = index.readUnsignedShort();  // byte offset inside bank
                entries[i * 3 + 2] = index.readUnsignedShort();  // byte length of entry
            }
            index.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    // Release both arrays so GC can reclaim the memory
    public final void release() {
        data = null;
        entries = null;
    }

    // Return the byte length of the entry with the given index (-1 if out of range)
    private int entryLength(int i) {
        if (i > -1 && i < count) return entries[i * 3 + 2];
        return -1;
    }

    // Return a copy of the entry's bytes, or null if it is out of range, empty or unreadable
    public final byte[] getEntry(int i) {
        if (i < 0 || i >= count) return null;
        // Load the entry's bank if another one is in memory
        if (loadedChunk != entries[i * 3]) {
            // Set before reading; on failure it is reset to -1 so the next request reads the bank
            // again.
            loadedChunk = entries[i * 3];
            // Zero-pad the bank number to 3 digits (e.g. "001")
            String padded;
            // 7 becomes "007"; numbers of 3 or more digits stay as they are.
            for (padded = new StringBuffer().append("").append(loadedChunk).toString();
                    padded.length() < 3; padded = new StringBuffer().append("0").append(padded).toString()) {}
            try {
                // Each bank file starts with a 2-byte length
                DataInputStream bank = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".").append(padded).toString()));
                int length = bank.readUnsignedShort();
                bank.readFully(data, 0, length);
                bank.close();
            } catch (Exception e) {
                loadedChunk = -1;
                return null;
            }
        }
        int length;
        // Zero-length entries give null like missing ones.
        if ((length = entries[i * 3 + 2]) > 0) {
            byte[] out = new byte[length];
            int offset = entries[i * 3 + 1];
            // A copy, because the bank buffer is overwritten when another bank is loaded.
            for (int j = 0; j < length; j++) out[j] = data[offset + j];
            return out;
        }
        return null;
    }

    // Decode an entry as an Image.
    // Returns a 1x1 image if the entry cannot be decoded.
    public final Image getImage(int i) {
        Image image = null;
        try {
            // A null entry makes createImage() throw as well, giving the 1x1 image.
            image = Image.createImage(getEntry(i), 0, entryLength(i));
        } catch (Throwable e) {
            image = Image.createImage(1, 1);
        }
        System.gc();
        return image;
    }
}
