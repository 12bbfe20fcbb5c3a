/*
 * Calls TileMap, font and pack methods directly on the started game to check the rules the jobs
 * rely on. The tile test swaps in a 4 by 4 map, so its results do not depend on level data;
 * canMove and slide test a box of 14 by 32 pixels, the walker's size. Tiles are 22 pixels, so row
 * 3 and column 3 start at pixel 66. The font test wraps a sentence to 100 pixels, and the pack
 * test reads entries and a keyed text table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Rules under every job: tile flags, text wrapping, the pack and its text tables.
public class TileAndTextRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    static boolean canMove(int x, int y, int direction, int speed) throws Exception {
        return (Boolean) Game.call("TileMap", "canMove", x, y, 14, 32, direction, speed);
    }

    static int slide(int x, int y, int direction, int distance) throws Exception {
        return (Integer) Game.call("TileMap", "slideDistance", x, y, 14, 32, direction, distance);
    }

    @Test
    public void eachTileFlagBlocksItsOwnDirection() throws Exception {
        // 4 x 4 tiles: a solid wall in column 3, a floor-only ledge at (1, 1), solid ground in row 3
        Game.call("TileMap", "setSize", 4, 4);
        Game.call("TileMap", "setTiles", (Object) new byte[] {
            0, 0, 0, 15,
            0, 4, 0, 15,
            0, 0, 0, 15,
            15, 15, 15, 15 });
        assertFalse("ground stops a fall", canMove(0, 30, 4, 8));
        // The box bottom is 30 + 32 = 62 and the ground starts at 66, so the fall can go 66 - 62 -
        // 1 = 3 pixels.
        assertEquals(66 - (30 + 32) - 1, slide(0, 30, 4, 8));
        assertTrue("nothing below in the air", canMove(0, 0, 4, 2));
        // At x = 40 the right edge 54 plus 4 stays short of the wall at 66; at x = 50 the right
        // edge 64 plus 4 crosses it.
        assertTrue(canMove(40, 10, 1, 4));
        assertFalse("wall stops walking right", canMove(50, 10, 1, 4));
        // From x = 50 the box can slide 66 - 64 - 1 = 1 pixel before the wall.
        assertEquals(66 - (50 + 14) - 1, slide(50, 10, 1, 8));
        assertTrue("a floor-only tile lets the walker pass sideways", canMove(4, 24, 1, 4));
        // From y = 50 a move up of 8 enters row 1, where the ledge at column 1 lies, and is still
        // allowed.
        assertTrue("and from below", canMove(22, 50, 8, 8));
        // From y = -10 the box bottom is at 22, so a move down of 4 enters the ledge's row, which
        // the floor-only tile blocks.
        assertFalse("but holds it from above", canMove(22, -10, 4, 4));
    }

    @Test
    public void wrapBreaksAtSpacesAndAtTildes() throws Exception {
        Object font = Game.get("Main", "optionSprites");
        int[][] rows = (int[][]) Game.invoke(font, "wrap", codes("one two three four five six seven~eight"), 100);
        for (int[] row : rows) {
            // Every wrapped row measures under the 100-pixel width.
            assertTrue((Integer) Game.invoke(font, "measure", (Object) row) < 100);
        }
        int[] last = (int[]) Game.invoke(font, "toIndices", (Object) codes("eight"));
        // The tilde forces a break, so the last row holds only "eight".
        assertArrayEquals(last, rows[rows.length - 1]);
        int glyphs = 0;
        for (int[] row : rows) {
            glyphs += row.length;
            // A space maps to glyph index 0, so this checks that no row starts with a space.
            assertTrue("no row starts with a space", row[0] != 0);
        }
        // The 39 characters lose the tilde and one space at each break except the tilde's; with 5
        // rows that is 39 - 1 - 3 = 35 glyphs.
        assertEquals("every word kept, the spaces at the breaks dropped", 39 - 1 - (rows.length - 2), glyphs);
    }

    static int[] codes(String s) {
        int[] c = new int[s.length()];
        for (int i = 0; i < c.length; i++) {
            c[i] = s.charAt(i);
        }
        return c;
    }

    @Test
    public void packEntriesComeFromTheirBanksAndTablesByKey() throws Exception {
        Object pack = Game.make("PackedResources", "gameobjs");
        int[] entries = (int[]) Game.field(pack, "entries");
        // Each entry takes three ints, and entry 80 starts from a different first value than entry
        // 0.
        assertTrue("the pack spans two banks", entries[80 * 3] != entries[0]);
        byte[] music = (byte[]) Game.invoke(pack, "getEntry", 80);
        byte[] image = (byte[]) Game.invoke(pack, "getEntry", 0);
        // Entry 80 starts with the MIDI header "MThd", and entry 0 has the PNG signature in bytes
        // 1 to 3.
        assertEquals("MThd", new String(music, 0, 4, "US-ASCII"));
        assertEquals("PNG", new String(image, 1, 3, "US-ASCII"));
        // The third int of an entry is its byte length.
        assertEquals(entries[2], image.length);
        assertNull("an empty entry", Game.invoke(pack, "getEntry", 6));
        assertNull("past the end", Game.invoke(pack, "getEntry", 500));

        // The table is built from pack entry 63 and maps key 1000 to "Paused", while key 999 has
        // no text.
        Object table = Game.make("KeyedTable", pack, 63, null);
        assertArrayEquals(codes("Paused"), (int[]) Game.invoke(table, "lookup", 1000));
        assertNull(Game.invoke(table, "lookup", 999));
    }
}
