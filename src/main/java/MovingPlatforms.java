import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// MovingPlatforms: platforms that move back and forth along one axis.
// The walker can stand on them via clampMove(), which limits its downward movement
// to the platform's top edge and remembers the platform it landed on.
//
//   load()      – reads the platforms from level data.
//   clampMove() – returns a corrected dy so the walker cannot fall through a platform.
//   update()    – moves each platform, reversing at its bounds, and carries the walker
//                 along with the platform it stands on (hitIndex > -1).
//   draw()      – renders each platform relative to the camera.
public final class MovingPlatforms {

    // True when the platform moves along y, false when it moves along x
    public static boolean[] isVertical;

    // Current world position of each platform's top-left corner
    public static int[] positionsX;
    public static int[] positionsY;
    // Movement range on the platform's axis, in pixels
    public static int[] minBound;
    public static int[] maxBound;
    // Pixels moved per frame; the sign flips at each bound
    public static int[] speed;

    // Size shared by all platforms (taken from the first platform's image)
    public static int width;
    /**
     * Set only when at least one platform loads; a level without platforms keeps the previous
     * size.
     */
    public static int height;

    // Number of loaded platforms (at most 255, the count is one byte)
    public static int count;
    // Index of the platform the walker stands on; -1 = none
    public static int hitIndex;
    // Image of each platform; equal resource ids share one Image
    public static Image[] images;
    // The owning level
    public static GameLevel canvas;

    public MovingPlatforms(GameLevel gameLevel) {
        // The level is kept in a static field, so the most recently constructed instance decides
        // it for all callers.
        canvas = gameLevel;
    }

    // Free all platform arrays and images (called at the start of load()).
    public static final void reset() {
        count = 0;
        // Cleared with the arrays so update() never carries the walker using an index from the
        // previous level.
        hitIndex = -1;
        isVertical = null;
        positionsX = null;
        positionsY = null;
        minBound = null;
        maxBound = null;
        speed = null;
        if (images != null && images.length > 0) {
            for (int i = 0; i < images.length; i++) images[i] = null;
        }
        images = null;
        System.gc();
    }

    // Load all moving platforms from a level data stream.
    // A count byte, then per platform (8 bytes):
    //   image id      – 2 bytes; equal ids share one Image
    //   x, y          – tile coordinates (1 byte each, tiles of 22 px)
    //   min, max      – movement bounds in tiles (1 byte each)
    //   vertical flag – 1 = moves along y
    //   speed         – pixels per frame
    public static final void load(DataInputStream dataStream, PackedResources packedResources) {
        reset();
        // Images already loaded, keyed by resource id
        Hashtable loadedImages = new Hashtable();
        try {
            // If this read fails, count stays 0 from reset(), and clampMove(), update() and draw()
            // all return at once.
            count = dataStream.readUnsignedByte();
            images = new Image[count];
            positionsX = new int[count];
            positionsY = new int[count];
            minBound = new int[count];
            maxBound = new int[count];
            isVertical = new boolean[count];
            speed = new int[count];
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    int resId = dataStream.readUnsignedShort();
                    // Hashtable keys must be objects, so the id is used as its decimal string,
                    // e.g. 12 becomes "12".
                    if (!loadedImages.containsKey(new StringBuffer().append("").append(resId).toString())) {
                        images[i] = packedResources.getImage(resId);
                        loadedImages.put(new StringBuffer().append("").append(resId).toString(), images[i]);
                    } else {
                        images[i] = (Image) loadedImages.get(new StringBuffer().append("").append(resId).toString());
                    }
                    // Tile units to pixels: tile 3 gives 66.
                    positionsX[i] = 22 * dataStream.readUnsignedByte();
                    positionsY[i] = 22 * dataStream.readUnsignedByte();
                    minBound[i] = 22 * dataStream.readUnsignedByte();
                    maxBound[i] = 22 * dataStream.readUnsignedByte();
                    // Any value other than 1 means horizontal.
                    isVertical[i] = dataStream.readUnsignedByte() == 1;
                    // Read unsigned, so every platform starts moving towards its larger bound; 0
                    // keeps it still.
                    speed[i] = dataStream.readUnsignedByte();
                }
                // All platforms share the size of the first image
                width = images[0].getWidth();
                height = images[0].getHeight();
            }
        } catch (Exception e) {
        }
        // Only the lookup table is cleared; images[] still holds each Image.
        loadedImages.clear();
        System.gc();
    }

    // Return a corrected dy for a box at (posX, posY) of width boxWidth moving down by dy,
    // and remember the platform it lands on in hitIndex (-1 if none).
    // The returned dy is never larger than dy.
    public static final int clampMove(int posX, int posY, int boxWidth, int dy) {
        hitIndex = -1;
        if (count < 1) return dy;
        // The first platform in index order that matches wins.
        for (int i = 0; i < count; i++) {
            // Left or right edge inside the platform horizontally,
            // and the new bottom inside the platform vertically
            if ((posX > positionsX[i] && posX < (positionsX[i] + width)
                    || (posX + boxWidth) > positionsX[i] && (posX + boxWidth) < (positionsX[i]) + width)
                    && posY + dy > positionsY[i] && posY + dy < (positionsY[i] + height)) {
                // Stop exactly at the platform top, but never move further than dy
                int dy2 = positionsY[i] - posY;
                // posY acts as the box's bottom edge: posY 100, dy 15 and platform top 110 give
                // 10. Comparisons are strict, so an edge exactly on a platform border does not
                // count.
                if (dy2 > dy) dy2 = dy;
                hitIndex = i;
                return dy2;
            }
        }
        return dy;
    }

    // Move all platforms along their axis, reversing at the bounds.
    public static final void update() {
        if (count < 1) return;
        // Drop the link when the walker (14 px wide, feet 32 px below posY) no longer rests on the platform
        if (hitIndex > -1
                && ((Walker.posX <= positionsX[hitIndex] || Walker.posX >= (positionsX[hitIndex] + width))
                        && (Walker.posX + 14 <= positionsX[hitIndex] || Walker.posX + 14 >= (positionsX[hitIndex] + width))
                        || Walker.posY + 32 + 2 <= positionsY[hitIndex]
                        || (Walker.posY + 32 + 1) >= (positionsY[hitIndex] + height))) {
            // Cleared before the platforms move, so a walker that stepped off is not carried this
            // frame.
            hitIndex = -1;
        }
        for (int i = 0; i < count; i++) {
            if (isVertical[i]) {
                // Vertical platform
                if (positionsY[i] + speed[i] < minBound[i] || positionsY[i] + speed[i] > maxBound[i])
                    speed[i] = -speed[i];
                // The bound test uses the next position, so the step that would cross a bound is
                // taken backwards instead: y 100, speed 4 and max 102 give y 96.
                positionsY[i] = speed[i] + positionsY[i];
                // Carry the walker standing on it
                if (hitIndex == i) Walker.posY += speed[i];
            } else {
                // Horizontal platform
                if (positionsX[i] + speed[i] < minBound[i] || positionsX[i] + speed[i] > maxBound[i])
                    speed[i] = -speed[i];
                positionsX[i] = speed[i] + positionsX[i];
                // The walker moves by the same step after the platform, so its place on the
                // platform is kept.
                if (hitIndex == i) Walker.posX += speed[i];
            }
        }
    }

    // Draw all platforms relative to the camera.
    public static final void draw(Graphics graphics) {
        if (count < 1) return;
        for (int i = 0; i < count; i++) {
            int posX = positionsX[i] - GameLevel.cameraX;
            int posY = positionsY[i] - GameLevel.cameraY;
            if ((posX + width > 0 || posX < GameLevel.screenWidth) && (posY + height > 0 || posY < GameLevel.screenHeight)) {
                graphics.drawImage(images[i], posX, posY, 0);
            }
        }
    }
}
