/*
 * Generates every data file the game reads and writes it under src/main/resources. main fills the
 * objs map, keyed by numeric id, with images, a digit strip, two byte tables, font sheets with
 * their definitions, text tables and tunes. It then packs that map into numbered bank files plus
 * an index, and packs a second map as fores. levels builds four levels, each written as .lvl, .rm
 * and .bg files, with Level collecting one level's bytes in the order its calls produce.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

// Writes GW's data files (pack, fonts, texts, music, levels) to src/main/resources.
// Images are flat-colour placeholders; the fonts are rendered from a system font.
// Run from the project root: java tools/MakeResources.java
public class MakeResources {
    static final File OUT = new File("src/main/resources");
    static final Map<Integer, byte[]> objs = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // Set before any AWT use so that images and fonts render without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        write("back.png", png(240, 320, 0x1a1a40));
        // Three 22x22 tiles side by side, one per colour, which the .bg tile list refers to as
        // tiles 0, 1 and 2.
        write("bg0", png(66, 22, 0x203060, 0x8b5a2b, 0x2e8b57));

        // images of pack gameobjs: id, width, height, colour
        img(0, 120, 48, 0xd04040);   // PursuingSprite 6x2 of 20x24
        img(1, 256, 32, 0xffa020);   // explosion strip 8x1 of 32x32
        img(2, 8, 12, 0xc0c0c0);     // HUD rocket icon
        img(3, 280, 44, 0x8040c0);   // EnemyField boss 7x1 of 40x44
        img(4, 60, 8, 0x40d040);     // health bar
        img(5, 120, 52, 0xc06020);   // TimedEnemy 6x2 of 20x26
        img(7, 12, 12, 0x909090);    // PlayField falling object
        img(8, 90, 72, 0xa03080);    // PlayField opponents 3x2 of 30x36
        img(10, 40, 40, 0xe0e040);   // PatrolEnemy 2x2 of 20x20
        img(12, 120, 30, 0x40a0a0);  // Player2 body 3x1 of 40x30
        img(13, 72, 12, 0xffd700);   // money 6x1 of 12x12
        img(16, 44, 12, 0xe0e0e0);   // PatrolHazard 2x1 of 22x12
        img(17, 44, 22, 0xb02020);   // exploding block: idle, lit
        img(20, 8, 8, 0xff4040);     // EnemyField shot
        img(21, 32, 16, 0x60e0e0);   // Player2 head 2x1 of 16x16
        img(22, 24, 40, 0x604020);   // door
        img(23, 80, 16, 0xff3030);   // boss health bar 1x2
        img(24, 8, 8, 0xffff80);     // bullet 1x2 of 8x4
        img(25, 54, 18, 0x30c030);   // BounceSprite 3x1 of 18x18
        img(27, 110, 36, 0x4060ff);  // WaveMonster 5x2 of 22x18
        img(28, 14, 14, 0xff80c0);   // extra life
        img(29, 10, 12, 0xffd700);   // score icon
        img(30, 14, 14, 0x40ff40);   // health
        img(31, 72, 12, 0x80c0ff);   // points 6x1 of 12x12
        img(34, 8, 8, 0xf0f0f0);     // rocket
        img(36, 22, 22, 0xa07040);   // pushable block
        img(37, 44, 10, 0x707070);   // moving platform
        img(38, 22, 4, 0x4080ff);    // rocket spot
        img(39, 16, 16, 0x808060);   // falling rock
        img(41, 60, 30, 0x20a020);   // track head 2x1 of 30x30
        img(42, 30, 24, 0x208020);   // track body
        img(43, 200, 40, 0xff8080);  // ring 5x1 of 40x40
        img(44, 120, 20, 0xa0a0ff);  // trail 6x1 of 20x20
        img(48, 32, 16, 0xffffff);   // busy cursor 2x1
        img(58, 120, 90, 0x305070);  // story pictures
        img(59, 120, 90, 0x507030);
        img(60, 120, 90, 0x703050);
        img(61, 120, 90, 0x706030);
        img(65, 120, 90, 0x306060);  // ending picture
        img(66, 20, 20, 0xffe080);   // ending: falling thing
        img(67, 24, 8, 0xffff00);    // sparks 3x1
        img(68, 16, 32, 0xf0c080);   // walker at the end
        img(69, 16, 32, 0xe0b070);   // walker waiting
        // These are the same numbers as AnimationData's frameWidths, frameHeights and frameCounts;
        // a sheet of another size would slice into the wrong frames. Walk, for instance, is 18 x 6
        // = 108 pixels wide and 64 high for its two rows.
        int[] walkerW = { 20, 18, 16, 22, 18, 20 }, walkerH = { 32, 32, 32, 32, 34, 32 }, walkerN = { 4, 6, 1, 4, 3, 1 };
        for (int i = 0; i < 6; i++) {
            img(70 + i, walkerW[i] * walkerN[i], walkerH[i] * 2, 0xf0c080); // walker sheets, 2 rows
        }
        objs.put(35, digits());

        objs.put(45, table(new int[] { 0, 3, 6, 9, 12, 15, 17, 19, 20, 19, 17, 15, 12, 9, 6, 3 }));
        objs.put(46, table(new int[] { 0, 2, 5, 8, 11, 14, 17, 20, 20, 17, 14, 11, 8, 5, 2, 0 }));

        // Each font puts one sheet at the first id and its glyph definition at the second; the
        // bold 16 font gets two colour rows.
        font(50, 51, new Font("DejaVu Sans", Font.BOLD, 16), 0xffffff, 0xffd040);
        font(52, 53, new Font("DejaVu Sans", Font.PLAIN, 12), 0xffffff);
        font(54, 55, new Font("DejaVu Sans", Font.BOLD, 13), 0xffffff);

        // Keys 1 to 7 are the ones GameState's labelKeys reads, with 5 and 6 as the two sound
        // labels.
        objs.put(56, texts(1, "New game", 2, "Continue", 3, "Help", 4, "About", 5, "Sound: on",
                6, "Sound: off", 7, "Exit", 20, "Back", 21, "Next",
                30, "Get ready!", 31, "Loading...", 40, "Loading saved game..."));
        // A '~' inside a text marks a line break, and it is the one printable code the fonts do
        // not draw.
        objs.put(57, texts(
                1, "The city of Gearwood slept under a quiet sky, until the machines came down from the hills.~---~"
                        + "They took the power stations one by one, and the lights went out street by street.",
                2, "Only one walker was left outside their reach: you, with a bag of rockets and a map of the old tunnels.",
                3, "The tunnels are full of their guards: chasers, flyers, shooters, spikes and falling rocks. "
                        + "Pick up the rockets you find and throw them to knock the guards out.",
                4, "At the end of the tunnels two great machines keep the doors shut. Your old friend, the helper, "
                        + "will help you beat them.",
                5, "Find the exit door of each level. Good luck!",
                10, "The last machine fell, and the lights of Gearwood came back on, street by street.~---~"
                        + "The people came out of their houses and cheered for the walker who had saved them.",
                11, "The end"));
        objs.put(63, texts(1, "Level 1~The old tunnels", 2, "Level 2~The guard on the ledge", 3, "Level 3~The twins",
                254, "Final level~The great worm", 1000, "Paused", 1001, "Quit", 1002, "Continue",
                1003, "Congratulations!~You have saved Gearwood.", 1004, "Game over"));
        objs.put(64, texts(
                1, "Arrows or 4 and 6 walk. Up or 2 jumps, hold it longer to jump higher. "
                        + "1 and 3 jump to the left and to the right. Fire or 5 throws a rocket. "
                        + "Walk over a rocket to pick it up. The soft keys pause the game.",
                3, "GW~A platform game for MIDP 2.0 phones.",
                4, "Art, fonts and music in this build are placeholders."));

        // Tunes sit at ids 80 to 84; 84 is the one AnimationData.gameMusicId names.
        objs.put(80, midi(new int[] { 60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65 }, 0));
        objs.put(81, midi(new int[] { 72, 76, 79, 84, 79, 76, 72, 79, 84 }, 0));
        objs.put(82, midi(new int[] { 67, 65, 63, 62, 60, 55, 48 }, 19));
        objs.put(83, midi(new int[] { 64, 67, 72, 71, 69, 67, 65, 64, 62, 60 }, 48));
        objs.put(84, midi(new int[] { 57, 60, 64, 60, 57, 59, 62, 59 }, 33));
        pack("gameobjs", objs);

        // Foreground pieces go into their own pack, named fores, with ids 0 and 1.
        Map<Integer, byte[]> fores = new TreeMap<>();
        fores.put(0, png(30, 20, 0x2a6a2a));  // bush
        fores.put(1, png(22, 44, 0x5a4a3a));  // post
        pack("fores", fores);

        levels();
    }

    static void levels() throws IOException {
        // level 1: every regular part
        Level l = new Level(1, 60, 12, 1, 10, 59, 10, 2);
        // Flag 15 marks solid tiles; unset tiles stay 0, which write turns into open tiles.
        l.fill(0, 11, 60, 1, 15);
        l.fill(8, 10, 1, 1, 15);        // wall
        l.fill(23, 11, 2, 1, 0);        // pit
        l.fill(31, 11, 2, 1, 0);        // exploding bridge over a hole
        // Three triples of u16 values, so 18 bytes follow the count.
        l.scenery(0, 130, 222, 0, 980, 222, 1, 1230, 198);
        l.blocks(36, 11, 10, 10, 15);
        // Fourteen values, so two platforms of seven.
        l.platforms(37, 20, 9, 20, 24, 0, 1, 37, 17, 9, 5, 9, 1, 1);
        l.spots(3, 10, 4, 10);
        // Each actor is a type followed by as many values as the sizes table in actors gives that
        // type; type 3 takes six, so the second actor starts at type 2.
        l.actors(3, 28, 10, 1, 2, 27, 30,
                2, 45, 9, 1, 1, 43, 47,
                4, 40, 10, 8,
                7, 50, 10, 1, 1, 2, 2,
                6, 53, 3,
                5, 39, 55, 6,
                1, 58, 10, 3);
        // Exploding blocks go on the two bridge tiles left open by the fill above, using the u8
        // count, col, row layout that Assets.load reads.
        l.assets(31, 11, 32, 11);
        // Four pickups of three bytes each.
        l.pickups(1, 5, 10, 2, 6, 10, 3, 13, 6, 4, 18, 4);
        // No bosses here, so three zero presence bytes are written.
        l.bosses(null, null, null);
        l.write();

        // level 2: the EnemyField boss on a ledge above the Player2 helper
        l = new Level(2, 20, 14, 1, 12, 18, 12, 3);
        l.fill(0, 13, 20, 1, 15);
        l.fill(10, 6, 9, 1, 15);
        l.scenery();
        l.blocks();
        l.platforms();
        l.spots(3, 12, 4, 12, 5, 12);
        l.actors();
        l.assets();
        l.pickups(3, 7, 12);
        // The Player2 and EnemyField parts are present and PlayField is absent.
        l.bosses(new int[] { 13, 12, 11, 16, 12 }, new int[] { 11, 17, 5 }, null);
        l.write();

        // level 3: PlayField's two opponents
        l = new Level(3, 20, 14, 9, 12, 10, 12, 254);
        l.fill(0, 13, 20, 1, 15);
        l.fill(3, 10, 5, 1, 15);        // roofs the falling objects stop on, beside each opponent
        l.fill(12, 10, 5, 1, 15);
        l.scenery();
        l.blocks();
        l.platforms();
        l.spots(4, 12, 5, 12, 14, 12, 15, 12);
        l.actors();
        l.assets();
        l.pickups(3, 1, 12, 3, 18, 12);
        l.bosses(null, null, new int[] { 2, 12, 17, 12 });
        l.write();

        // level 254: the ScrollingTrack with Player2
        l = new Level(254, 14, 10, 1, 8, 6, 8, 255);
        l.fill(0, 9, 14, 1, 15);
        l.scenery();
        l.blocks();
        l.platforms();
        l.spots(3, 8, 4, 8, 5, 8);
        l.actors();
        l.assets();
        l.pickups();
        l.bosses(new int[] { 11, 8, 9, 12, 3 }, null, null);
        l.write();
    }

    /**
     * Accumulates one level's .lvl bytes in call order, so every level must call the section
     * methods in the order levels uses: scenery, blocks, platforms, spots, actors, assets,
     * pickups, bosses, then write.
     */
    static class Level {
        final int id, w, h;
        /**
         * One flag byte per tile, row by row, so tile (x, y) is at x + y * w.
         */
        final byte[] flags;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Level(int id, int w, int h, int startCol, int startRow, int exitCol, int exitRow, int next) throws IOException {
            this.id = id;
            this.w = w;
            this.h = h;
            flags = new byte[w * h];
            // writeByte keeps only the low 8 bits, so every header value must lie between 0 and
            // 255.
            bytes(w, h, startCol, startRow, exitCol, exitRow, next);
        }

        void bytes(int... v) throws IOException {
            for (int b : v) {
                out.writeByte(b);
            }
        }

        /**
         * The rectangle must lie inside the level, or the indexing throws.
         */
        void fill(int col, int row, int cols, int rows, int flag) {
            for (int y = row; y < row + rows; y++) {
                for (int x = col; x < col + cols; x++) {
                    flags[x + y * w] = (byte) flag;
                }
            }
        }

        // u8 n; per item u16 first value, then bytes
        void list(int size, int[] v) throws IOException {
            // The value count must be a multiple of size; 14 platform values give a count of 2.
            out.writeByte(v.length / size);
            for (int i = 0; i < v.length; i += size) {
                out.writeShort(v[i]);
                for (int j = 1; j < size; j++) {
                    out.writeByte(v[i + j]);
                }
            }
        }

        void scenery(int... v) throws IOException {
            // The count is in triples, but each value is written as a u16, so 9 values give a
            // count of 3 and 18 bytes.
            out.writeByte(v.length / 3);
            for (int x : v) {
                out.writeShort(x);
            }
        }

        void blocks(int... v) throws IOException {
            list(5, v);
        }

        void platforms(int... v) throws IOException {
            list(7, v);
        }

        void spots(int... v) throws IOException {
            out.writeByte(v.length / 2);
            // An empty call still writes its zero count byte, so every section takes at least one
            // byte.
            bytes(v);
        }

        // type, then its bytes (type 5 starts with a u16 image id)
        void actors(int... v) throws IOException {
            // Number of values after the type byte for each actor type from 0 to 7; a larger type
            // would index past this table.
            int[] sizes = { 0, 3, 6, 6, 3, 3, 2, 6 };
            int n = 0;
            // The first pass only counts the actors, so the count byte can be written before them.
            for (int i = 0; i < v.length; i += 1 + sizes[v[i]]) {
                n++;
            }
            out.writeByte(n);
            for (int i = 0; i < v.length; i += 1 + sizes[v[i]]) {
                out.writeByte(v[i]);
                for (int j = 1; j <= sizes[v[i]]; j++) {
                    // Only the first value of a type 5 actor is wide, taking two bytes.
                    if (v[i] == 5 && j == 1) {
                        out.writeShort(v[i + j]);
                    } else {
                        out.writeByte(v[i + j]);
                    }
                }
            }
        }

        void assets(int... v) throws IOException {
            spots(v);
        }

        void pickups(int... v) throws IOException {
            out.writeByte(v.length / 3);
            bytes(v);
        }

        void bosses(int[] player2, int[] enemyField, int[] playField) throws IOException {
            // Parts are written in the fixed order player2, enemyField, playField, each as a
            // presence byte followed by its raw bytes when present.
            for (int[] part : new int[][] { player2, enemyField, playField }) {
                out.writeByte(part == null ? 0 : 1);
                if (part != null) {
                    bytes(part);
                }
            }
        }

        /**
         * Emits three files per level: the section bytes as .lvl, the raw flags as .rm, and a .bg
         * tile map.
         */
        void write() throws IOException {
            MakeResources.write(id + ".lvl", bytes.toByteArray());
            MakeResources.write(id + ".rm", flags);
            // tile list: 1 open (bg0 tile 0), 2 solid (tile 1), 3 floor only (tile 2)
            ByteArrayOutputStream bg = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bg);
            d.writeByte(w);
            d.writeByte(h);
            for (byte f : flags) {
                // Each cell's index is 1-based into the tile list below: flag 15 maps to 2, flag 4
                // to 3, and any other flag to 1.
                d.writeByte(f == 15 ? 2 : f == 4 ? 3 : 1);
            }
            // The tile list is a count of 3, then the bg0 tile numbers 0, 1 and 2 as u16 values.
            d.writeByte(3);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(2);
            MakeResources.write(id + ".bg", bg.toByteArray());
        }
    }

    static void img(int id, int w, int h, int rgb) throws IOException {
        objs.put(id, png(w, h, rgb));
    }

    // a flat-colour PNG; with several colours, tiles of h x h side by side
    static byte[] png(int w, int h, int... rgb) throws IOException {
        // Each column x takes colour x / h, clamped to the last colour: 66x22 with three colours
        // gives columns 0-21, 22-43 and 44-65, and a single colour fills the whole image.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, rgb[Math.min(x / h, rgb.length - 1)]);
            }
        }
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] digits() throws IOException {
        // ARGB keeps the unpainted background transparent; digit i is drawn at x = 7i on baseline
        // 10, so 9 starts at x 63.
        BufferedImage image = new BufferedImage(70, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("DejaVu Sans Mono", Font.BOLD, 11));
        g.setColor(Color.WHITE);
        for (int i = 0; i < 10; i++) {
            g.drawString("" + i, i * 7, 10);
        }
        return encode(image);
    }

    // glyph 0 is the space; every printable ASCII code but '~' (the line break)
    static void font(int sheetId, int defId, Font font, int... colours) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = fm.getAscent() + fm.getDescent();
        // Codes 32 to 125 give 94 glyphs.
        int count = 126 - 32;
        int[] widths = new int[count];
        int total = 0;
        for (int i = 0; i < count; i++) {
            widths[i] = fm.charWidth((char) (32 + i));
            total += widths[i];
        }
        // Glyphs are packed left to right at their own widths, one row per colour, and each row is
        // ascent plus descent high.
        BufferedImage sheet = new BufferedImage(total, height * colours.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int row = 0; row < colours.length; row++) {
            g.setColor(new Color(colours[row]));
            int x = 0;
            for (int i = 0; i < count; i++) {
                g.drawString("" + (char) (32 + i), x, row * height + fm.getAscent());
                x += widths[i];
            }
        }
        objs.put(sheetId, encode(sheet));
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        // The definition layout is a u8 row count, a u8 glyph count, each glyph's code, then each
        // glyph's width, all as single bytes.
        def.write(colours.length);
        def.write(count);
        for (int i = 0; i < count; i++) {
            def.write(32 + i);
        }
        for (int i = 0; i < count; i++) {
            def.write(widths[i]);
        }
        objs.put(defId, def.toByteArray());
    }

    static byte[] table(int[] values) {
        // A leading length byte, then each value's low 8 bits; more than 255 values would wrap the
        // count.
        byte[] b = new byte[values.length + 1];
        b[0] = (byte) values.length;
        for (int i = 0; i < values.length; i++) {
            b[i + 1] = (byte) values[i];
        }
        return b;
    }

    // KeyedTable: u16 n; per row u16 key, u16 length, bytes
    static byte[] texts(Object... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rows.length / 2);
        for (int i = 0; i < rows.length; i += 2) {
            // Rows alternate an Integer key and a String text; getBytes with US-ASCII turns any
            // character outside ASCII into '?'.
            byte[] text = ((String) rows[i + 1]).getBytes("US-ASCII");
            out.writeShort((Integer) rows[i]);
            out.writeShort(text.length);
            out.write(text);
        }
        return bytes.toByteArray();
    }

    // a tune of eighth notes, played twice, on the given General MIDI program
    static byte[] midi(int[] notes, int program) throws Exception {
        // Four ticks per quarter note make an eighth note two ticks long, and each note ends as
        // the next begins, so 12 notes played twice span 48 ticks.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        long tick = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int note : notes) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 100), tick));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), tick + 2));
                tick += 2;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as a type 0 standard MIDI file, which holds a single track.
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    // index: u16 largest bank, u16 count, per entry u8 bank, u16 offset, u16 length;
    // bank: u16 length + bytes
    static void pack(String name, Map<Integer, byte[]> entries) throws IOException {
        // The index has a slot for every id from 0 to the largest key, and a missing id keeps bank
        // 0, offset 0, length 0. The cast needs a TreeMap argument, which both callers pass.
        int count = ((TreeMap<Integer, byte[]>) entries).lastKey() + 1;
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream idx = new DataOutputStream(index);
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        int bankNo = 0, largest = 0;
        int[][] table = new int[count][3];
        for (int i = 0; i < count; i++) {
            byte[] data = entries.get(i);
            if (data == null) {
                continue;
            }
            // A bank is closed before it would pass 32000 bytes, so an entry never spans two banks
            // and its offset fits in a u16.
            if (bank.size() + data.length > 32000) {
                largest = Math.max(largest, writeBank(name, bankNo++, bank));
                bank.reset();
            }
            // Offsets count from the start of the entry's bank data, not from the start of the
            // bank file, which begins with its own two-byte length.
            table[i] = new int[] { bankNo, bank.size(), data.length };
            bank.write(data);
        }
        largest = Math.max(largest, writeBank(name, bankNo, bank));
        // The index starts with the size of the largest bank, then the slot count, then one 5-byte
        // entry per slot.
        idx.writeShort(largest);
        idx.writeShort(count);
        for (int[] e : table) {
            idx.writeByte(e[0]);
            idx.writeShort(e[1]);
            idx.writeShort(e[2]);
        }
        write(name + ".idx", index.toByteArray());
    }

    static int writeBank(String name, int no, ByteArrayOutputStream bank) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(bank.size());
        bank.writeTo(out);
        // Bank files are numbered with three digits, such as gameobjs.000, and the returned size
        // leaves out the length prefix.
        write(name + "." + String.format("%03d", no), file.toByteArray());
        return bank.size();
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name; try-with-resources closes the stream even when
        // the write fails.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
