/*
 * Keeps the current level's exploding blocks in parallel arrays indexed by block number, filled by
 * load from tile coordinates and emptied by reset. On each frame, findVerticalHit lets a falling
 * body stop on any block that has not blown up and records the block it landed on in
 * selectedIndex. tick then lights that block's fuse and moves each block from idle to lit to blown
 * up, timed against GameLevel.currentTime. draw paints the standing blocks and drawOverlay paints
 * the blast strip.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Exploding blocks: solid from above; standing on one lights its fuse, about a second
// later it blows up (hurting the walker inside the blast) and a few seconds after that
// it is back.
public final class Assets {
    public static Image mainSheet;   // block: idle and lit frames
    public static Image extraSheet;  // explosion strip, 8 frames
    public static int blockCount = 0;
    public static int[] xPositions;
    public static int[] yPositions;
    public static int[] states;      // 0 idle, 1 fuse lit, 2 blown up
    public static long[] times;      // when the fuse was lit or the block blew up
    public static int[] frames;      // explosion frame
    public static int blockWidth;
    public static int blockHeight;
    public static int blastWidth;
    public static int blastHeight;
    public static int selectedIndex = -1;

    /**
     * Both sheets must be loaded before construction, because the block frame is half the block
     * sheet's width and the blast frame is an eighth of the strip's width.
     */
    public Assets(GameLevel gameLevel) {
        blockWidth = mainSheet.getWidth() / 2;
        blockHeight = mainSheet.getHeight();
        blastWidth = extraSheet.getWidth() / 8;
        blastHeight = extraSheet.getHeight();
    }

    public static final void reset() {
        blockCount = 0;
        selectedIndex = -1;
        xPositions = null;
        yPositions = null;
        states = null;
        times = null;
        frames = null;
    }

    public static final void release() {
        reset();
        mainSheet = null;
        extraSheet = null;
    }

    // u8 count, then per block u8 col, u8 row
    public static final void load(DataInputStream dis) {
        // Clearing first means a stream that fails on its count byte leaves no blocks, not the
        // previous level's; a failure later leaves the unread entries at zero.
        reset();
        try {
            blockCount = dis.readUnsignedByte();
            xPositions = new int[blockCount];
            yPositions = new int[blockCount];
            states = new int[blockCount];
            times = new long[blockCount];
            frames = new int[blockCount];
            for (int i = 0; i < blockCount; i++) {
                // The block is centred in its 22-pixel column with its bottom on the row's lower
                // edge: a 20x20 block at col 3, row 2 lands at x 67, y 46.
                xPositions[i] = dis.readUnsignedByte() * 22 + (22 - blockWidth) / 2;
                yPositions[i] = dis.readUnsignedByte() * 22 + 22 - blockHeight;
            }
        } catch (Exception e) {
        }
    }

    // as SpriteManager.findVerticalHit, for the blocks that are standing
    public static final int findVerticalHit(int moved_x, int moved_y, int wd, int aMoveAmount) {
        selectedIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (states[i] == 2) {
                continue;
            }
            if ((moved_x > xPositions[i] && moved_x < xPositions[i] + blockWidth) || (moved_x + wd > xPositions[i] && moved_x + wd < xPositions[i] + blockWidth)) {
                if (moved_y + aMoveAmount > yPositions[i] - 1 && moved_y + aMoveAmount < yPositions[i] + blockHeight) {
                    selectedIndex = i;
                    // Example: block top 100, moved_y 90, aMoveAmount 15 reaches 105, inside the
                    // block, so the move is cut to 9 and stops one pixel above the top; a negative
                    // gap becomes 0.
                    int push = yPositions[i] - moved_y - 1;
                    if (push < 0) {
                        push = 0;
                    } else if (push > aMoveAmount) {
                        push = aMoveAmount;
                    }
                    return push;
                }
            }
        }
        return aMoveAmount;
    }

    public static final void tick() {
        // A block is lit only from idle, so standing on a lit block does not restart its fuse.
        if (selectedIndex > -1 && states[selectedIndex] == 0) {
            states[selectedIndex] = 1;
            times[selectedIndex] = GameLevel.currentTime;
        }
        for (int i = 0; i < blockCount; i++) {
            // More than 1000 ms after lighting, the block blows up, and times restarts for the
            // 4000 ms respawn count.
            if (states[i] == 1 && GameLevel.currentTime - times[i] > 1000) {
                states[i] = 2;
                times[i] = GameLevel.currentTime;
                frames[i] = 0;
                Main.soundPlayer.play(2, GW.gw.sound);
                GameLevel.shakeFrames = 4;
                int x = xPositions[i] - (blastWidth - blockWidth) / 2;
                int y = yPositions[i] - (blastHeight - blockHeight) / 2;
                if (Walker.overlaps(x, y, blastWidth, blastHeight)) {
                    GameLevel.takeDamage(33, x, blastWidth);
                }
            } else if (states[i] == 2) {
                // frames advances once per tick, and drawOverlay shows it only below 8, so the
                // blast plays over eight ticks while the block stays gone until 4000 ms.
                frames[i]++;
                if (GameLevel.currentTime - times[i] > 4000) {
                    states[i] = 0;
                }
            }
        }
    }

    public static final void update(long ms) {
        for (int i = 0; i < blockCount; i++) {
            times[i] += ms;
        }
    }

    public static final void draw(Graphics g) {
        for (int i = 0; i < blockCount; i++) {
            if (states[i] != 2) {
                int x = xPositions[i] - GameLevel.cameraX;
                int y = yPositions[i] - GameLevel.cameraY;
                g.setClip(x, y, blockWidth, blockHeight);
                // Shifting the sheet left by states[i] block widths shows frame 0 when idle and
                // frame 1 when lit; the clip hides the other frame.
                g.drawImage(mainSheet, x - states[i] * blockWidth, y, 0);
            }
        }
    }

    public static final void drawOverlay(Graphics g) {
        for (int i = 0; i < blockCount; i++) {
            if (states[i] == 2 && frames[i] < 8) {
                int x = xPositions[i] - (blastWidth - blockWidth) / 2 - GameLevel.cameraX;
                int y = yPositions[i] - (blastHeight - blockHeight) / 2 - GameLevel.cameraY;
                g.setClip(x, y, blastWidth, blastHeight);
                g.drawImage(extraSheet, x - frames[i] * blastWidth, y, 0);
            }
        }
    }
}
