/*
 * Holds one actor's sheet, position and motion, and numbers each instance from a shared counter
 * that clearAll restarts. update moves a sprite only in state 1, and paint and paintForeground
 * split the drawing into two passes by the active flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base of the level actors: a sheet of cols x rows frames placed on a tile.
// state 0 = alive, 1 = falling out of the level; active = knocked out by a rocket.
public class Sprite {
    public static int actorCount = 0;
    public static int maxSprites = 0;

    public Image image;
    public int width;
    public int height;
    public int posX;
    public int posY;
    public int state = 0;
    public int frame = 0;
    public int facing = 0;
    public int flip = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int phase = 0;
    public int direction = 1;
    public boolean active = false;
    public int actorIndex;

    public Sprite(Image image, int col, int row, int cols, int rows) {
        this.image = image;
        width = image.getWidth() / cols;
        height = image.getHeight() / rows;
        // The frame is centred in its column with its bottom one pixel above the row's lower edge:
        // a 20x24 frame at col 2, row 5 lands at x 45, y 107.
        posX = col * 22 + (22 - width) / 2;
        posY = row * 22 + 22 - 1 - height;
        actorIndex = actorCount++;
        maxSprites = actorCount;
    }

    public static final void clearAll() {
        actorCount = 0;
        maxSprites = 0;
    }

    public void update() {
        if (state == 1) {
            posY += velocityY;
            // Falling speed grows by one per update up to 20; once the sprite is below the level's
            // height it is removed.
            if (velocityY < 20) {
                velocityY++;
            }
            if (posY > GameLevel.levelHeight) {
                GameLevel.removeActor(this);
            }
        }
    }

    public void paint(Graphics g) {
        if (!active) {
            drawFrame(g);
        }
    }

    public void paintForeground(Graphics g) {
        if (active) {
            drawFrame(g);
        }
    }

    private void drawFrame(Graphics g) {
        int x = posX - GameLevel.cameraX;
        int y = posY - GameLevel.cameraY;
        // Skips sprites that are entirely off screen; the sheet column is the frame and the sheet
        // row is the facing.
        if (x + width > 0 && x < GameLevel.screenWidth && y + height > 0 && y < GameLevel.screenHeight) {
            g.setClip(x, y, width, height);
            g.drawRegion(image, frame * width, facing * height, width, height, flip == 1
                    ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
        }
    }

    public boolean contains(int x, int y) {
        // The left and top edges count as inside and the right and bottom edges do not; a
        // knocked-out sprite never contains a point.
        return !active && x > posX - 1 && x < posX + width && y > posY - 1 && y < posY + height;
    }

    public void trigger() {
    }

    public void advanceTime(long ms) {
    }

    public void destroy() {
        image = null;
    }
}
