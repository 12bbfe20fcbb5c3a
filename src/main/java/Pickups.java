/*
 * Keeps the level's collectibles as static int arrays: load reads them, update animates them and
 * tests them against the walker, then lifts collected ones and lets them fall off the level, and
 * draw renders them relative to the camera. The constructor must run before load, because
 * createItem sizes each item from its type's image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickups {
    public static final int PT_POINTS       = 0;
    public static final int PT_HEALTH       = 2;
    public static final int PT_EXTRA_LIFE   = 3;
    public static final int PT_MONEY        = 1;
    public static final int PT_COUNT        = 4;

    public static final int TILE_W    = 22;
    public static final int TILE_H    = 22;

    public static final int STATE_IDLE       = 0;
    public static final int STATE_COLLECTED  = 1;
    public static final int STATE_DEAD       = 2;

    public static GameLevel world;

    /**
     * Only the first itemCount entries are live; removal moves the last live entry into the freed
     * slot.
     */
    public static int[][] items;
    public static int     itemCount;

    public static Image[] images;

    /**
     * Indexed by type; update passes a collected item's entry as the first argument to
     * Main.soundPlayer.play.
     */
    public static final int[] frameCounts = { 7, 7, 5, 3 };

    public static int frameCursor = 0;

    public Pickups(GameLevel world, PackedResources resources) {
        this.world = world;

        itemCount = 0;
        items = null;

        images = new Image[PT_COUNT];

        // Image ids by type index: points, money, health, extra life.
        int[] imageIds = new int[]{ 31, 13, 30, 28 };

        for (int i = 0; i < PT_COUNT; i++) {
            images[i] = resources.getImage(imageIds[i]);
        }
    }

    public static final void release() {
        reset();

        for (int i = 0; i < PT_COUNT; i++) {
            images[i] = null;
        }

        images = null;
        System.gc();
    }

    public static final void reset() {
        items = null;
        itemCount = 0;
    }

    public static final void load(DataInputStream src) {
        items = null;
        itemCount = 0;
        System.gc();

        try {
            // After the count byte each item has type, column and row bytes; stream types 1 to 4
            // map to points, money, health and extra life, the first two with six frames.
            itemCount = src.readUnsignedByte();

            if (itemCount > 0) {
                items = new int[itemCount][];

                for (int i = 0; i < itemCount; i++) {
                    int type = src.readUnsignedByte();
                    int col  = src.readUnsignedByte();
                    int row  = src.readUnsignedByte();

                    switch (type) {
                        case 1: items[i] = createItem(12, PT_POINTS, col, row, 6); break;
                        case 2: items[i] = createItem(12, PT_MONEY, col, row, 6); break;
                        case 3: items[i] = createItem(12, PT_HEALTH, col, row, 1); break;
                        case 4: items[i] = createItem(12, PT_EXTRA_LIFE, col, row, 1); break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Slots: 0 type, 1/2 position, 3/4 centre, 5/6 size, 7 frame, 8 frame count,
    // 9 state, 10 fall speed, 11 bobbing phase.
    private static int[] createItem(int size, int type, int col, int row, int frames) {
        int[] d = new int[size];

        d[0] = type;
        d[8] = frames;
        // Frames are equal slices of the strip: a 96-pixel image with 6 frames is 16 wide, and
        // column 3 gives x = 66 + (22 - 16) / 2 = 69.
        d[5] = (images[type].getWidth() / d[8]);
        d[6] = images[type].getHeight();
        d[1] = col * TILE_W + ((TILE_W - d[5]) / 2);
        d[2] = row * TILE_H + ((TILE_H - d[6]) / 2);
        d[3] = d[1] + (d[5] / 2);
        d[4] = d[2] + (d[6] / 2);
        d[7] = 0;
        // Successive items start at successive bob phases, wrapping at AnimationData.frameCount.
        d[11] = frameCursor;

        frameCursor++;
        frameCursor %= AnimationData.frameCount;

        return d;
    }

    public static final void update() {
        if (itemCount < 1) return;

        int pX = Walker.posX;
        int pY = Walker.posY;

        for (int i = 0; i < itemCount; i++) {
            int[] pickup = items[i];

            if (pickup[9] == STATE_IDLE) {
                pickup[7]++;
                if (pickup[7] > pickup[8] - 1) pickup[7] = 0;

                // Health and extra-life items add their phase's offset to y each update, so y
                // follows the running sum of the offsets.
                if (pickup[0] == 3 || pickup[0] == 2) {
                    pickup[2] += AnimationData.offsets[pickup[11]];
                    pickup[11]++;
                    if (pickup[11] > (AnimationData.frameCount - 1)) pickup[11] = 0;
                }

                // The item's centre must lie strictly inside a 14 by 32 box at the walker's
                // position.
                if (pickup[3] > pX &&
                    pickup[3] < (pX + 14) &&
                    pickup[4] > pY &&
                    pickup[4] < (pY + 32)) {

                    pickup[9] = STATE_COLLECTED;

                    switch (pickup[0]) {
                        case PT_POINTS:      GameLevel.score += 50; break;
                        case PT_MONEY:       GameLevel.score += 10; break;
                        case PT_HEALTH:      GameLevel.restoreHealth(); break;
                        case PT_EXTRA_LIFE:  GameLevel.lives++; break;
                    }

                    // Speed grows by one per update up to 25, so the item rises for nine updates,
                    // pauses one, then falls.
                    pickup[10] = -10;

                    Main.soundPlayer.play(frameCounts[pickup[0]], GW.gw.sound);
                }
            } else if (pickup[9] == STATE_COLLECTED) {
                pickup[7]++;
                if (pickup[7] > pickup[8] - 1) pickup[7] = 0;

                if (pickup[10] < 25) {
                    pickup[10] += 1;
                }

                pickup[2] += pickup[10];

                if (pickup[2] > GameLevel.levelHeight) {
                    pickup[9] = STATE_DEAD;

                    // Stepping i back updates the moved item in this same pass; item order is not
                    // kept.
                    if (i < itemCount - 1) {
                        items[i] = items[itemCount - 1];
                    }

                    itemCount--;
                    i--;
                }
            }
        }
    }

    public static final void draw(Graphics g) {
        if (itemCount < 1) return;

        for (int i = 0; i < itemCount; i++) {
            int[] pickup = items[i];

            if ((pickup[1] + pickup[5] - GameLevel.cameraX) > 0 ||
                (pickup[1] - GameLevel.cameraX) < GameLevel.screenWidth) {

                if ((pickup[2] + pickup[6] - GameLevel.cameraY) > 0 ||
                    (pickup[2] - GameLevel.cameraY) < GameLevel.screenHeight) {

                    // A strip is clipped to one frame and shifted left by frame times width, so
                    // frame 2 of a 16-pixel strip draws from pixel 32.
                    if (pickup[8] > 1) {
                        g.setClip(pickup[1] - GameLevel.cameraX, pickup[2] - GameLevel.cameraY, pickup[5], pickup[6]);
                        g.drawImage(images[pickup[0]], pickup[1] - GameLevel.cameraX - (pickup[7] * pickup[5]), pickup[2] - GameLevel.cameraY, 0);
                    } else {
                        // Single-frame images get a full-screen clip from GameLevel.m so a clip
                        // left by an earlier strip cannot cut them.
                        g.setClip(0, 0, GameLevel.m.screenWidth, GameLevel.m.screenHeight);
                        g.drawImage(images[pickup[0]], pickup[1] - GameLevel.cameraX, pickup[2] - GameLevel.cameraY, 0);
                    }
                }
            }
        }
    }
}
