/*
 * Runs a fixed pool of 20 horizontal bullets held in parallel static arrays, so every slot's
 * position, direction, speed and sprite row share one index and the constructor must run before
 * any static method. spawn fills the first free slot, update moves each live bullet and frees it
 * on a blocking tile, on leaving the level or after it damages the Walker, and render draws live
 * bullets from a two-row strip image. A slot counts as live while its active entry is nonzero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BulletPool {

    public static Image frameImage;
    public static int frameWidth;
    public static int frameHeight;

    public static GameLevel game;

    private static final int MAX = 20; // pool capacity
    public static int[] xs;
    public static int[] ys;
    public static int[] active;
    public static int[] dirs;
    public static int[] speeds;
    public static int[] frameRows;

    public BulletPool(GameLevel gameLevel) {

        game = gameLevel;
        frameImage = GameLevel.sideIconImage;
        frameWidth = frameImage.getWidth();
        // The image holds two frames stacked vertically, so one frame is half its height.
        frameHeight = frameImage.getHeight() / 2;

        xs = new int[MAX];
        ys = new int[MAX];
        active = new int[MAX];
        dirs = new int[MAX];
        speeds = new int[MAX];
        frameRows = new int[MAX];

        // New int arrays already hold zeros, so this clears nothing new but leaves every slot
        // free.
        deactivateAll();

    }

    public static final void release() {
        active = null;
        frameRows = null;
        speeds = null;
        xs = null;
        ys = null;
        dirs = null;
        frameImage = null;
        game = null;

        System.gc();
    }

    public static final void deactivateAll() {
        for (int loop = 0; loop < MAX; loop++) {
            active[loop] = 0;
        }
    }

    public static final void update() {
        int widthPixels = GameLevel.levelWidth;
        for (int loop = 0; loop < MAX; loop++) {
            if (active[loop] != 0) {
                // keeps moving until it hits a blocking tile, leaves the level or hits the walker
                if (!TileMap.hasFlagAt(xs[loop], ys[loop], frameWidth, dirs[loop]) && xs[loop] + frameWidth >= 0 && xs[loop] <= widthPixels) {
                    xs[loop] += speeds[loop];
                    if (Walker.overlaps(xs[loop], ys[loop], frameWidth, frameHeight)) {
                        // A hit both deals damage and falls through to free the slot, so each
                        // bullet can damage at most once.
                        GameLevel.takeDamage(33, xs[loop], frameWidth);
                    } else {
                        continue;
                    }
                }

                active[loop] = 0;
            }
        }
    }

    /**
     * Takes the first free slot; when all 20 are live the shot is silently dropped.
     */
    public static final void spawn(int x, int y, int dir) {
        for (int loop = 0; loop < MAX; loop++) {
            if (active[loop] == 0) {
                xs[loop] = x;
                ys[loop] = y;
                // The direction code doubles as the live flag, so a dir of 0 would leave the slot
                // free.
                active[loop] = dir;
                // dir 1 means leftward: tile check code 2, speed -11 pixels per update and sprite
                // row 0; any other dir travels right at 11 with row 1.
                dirs[loop] = dir == 1 ? 2 : 1;
                speeds[loop] = dir == 1 ? -11 : 11;
                frameRows[loop] = dir == 1 ? 0 : 1;

                if (dir == 1) {
                    // A leftward bullet starts one frame width to the left of x, so it appears on
                    // the shooter's side of the point given.
                    xs[loop] -= frameWidth;
                }

                break;
            }
        }
    }

    public static void render(Graphics graphics) {
        int cameraX = GameLevel.cameraX;
        int cameraY = GameLevel.cameraY;
        int viewWidth = GameLevel.screenWidth;
        int viewHeight = GameLevel.screenHeight;
        for (int loop = 0; loop < MAX; loop++) {
            if (active[loop] != 0) {
                if (xs[loop] + frameWidth - cameraX > 0 || xs[loop] - cameraX < viewWidth) {
                    if (ys[loop] + frameHeight - cameraY > 0 || ys[loop] - cameraY < viewHeight) {
                        graphics.setClip(xs[loop] - cameraX, ys[loop] - cameraY, frameWidth, frameHeight);
                        // The clip shows only one frame, and the image is shifted up by
                        // frameHeight times the row; with frameHeight 8, row 1 is drawn 8 pixels
                        // higher so the lower frame fills the clip.
                        graphics.drawImage(frameImage, xs[loop] - cameraX, ys[loop] - cameraY - (frameHeight * frameRows[loop]), 0);
                    }
                }
            }
        }
    }
}
