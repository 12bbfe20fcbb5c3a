/*
 * Holds the level's rocket spots in two parallel arrays filled by load, which also sets
 * GameLevel.rocketAllocation to the spot count. update returns each RocketPool rocket in state 3
 * to the ground at a spot, and draw marks every spot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The level's rocket spots: a rocket that was lost comes back on the ground at one of them.
public final class EffectManager {
    public static Image spotImage;
    public static int count = 0;
    public static int[] spotX;
    public static int[] spotY;

    public EffectManager(GameLevel gameLevel) {
        spotImage = GameLevel.resourceBank.getImage(38);
    }

    public static final void reset() {
        count = 0;
        spotX = null;
        spotY = null;
    }

    public static final void release() {
        reset();
        spotImage = null;
    }

    // u8 count, then per spot u8 col, u8 row
    public static final void load(DataInputStream dis) {
        reset();
        try {
            count = dis.readUnsignedByte();
            spotX = new int[count];
            spotY = new int[count];
            for (int i = 0; i < count; i++) {
                spotX[i] = dis.readUnsignedByte() * 22;
                spotY[i] = dis.readUnsignedByte() * 22;
            }
        } catch (Exception e) {
        }
        // This runs even after a read failure, so the allocation equals whatever count was read,
        // which is 0 if the count byte itself failed.
        GameLevel.rocketAllocation = count;
    }

    public static final void update() {
        // With no spots there is nothing to cycle through, and the modulo below would divide by
        // zero.
        if (count < 1) {
            return;
        }
        for (int i = 0; i < RocketPool.count; i++) {
            if (RocketPool.states[i] == 3) {
                // Rocket i returns to spot i % count, so with 2 spots rocket 5 goes to spot 1;
                // positions are multiplied by 10 to match the scale RocketPool stores.
                int spot = i % count;
                RocketPool.xs[i] = (spotX[spot] + (22 - RocketPool.width) / 2) * 10;
                RocketPool.ys[i] = (spotY[spot] + 22 - 1 - RocketPool.height) * 10;
                RocketPool.states[i] = 0;
            }
        }
    }

    public static final void draw(Graphics g) {
        g.setClip(0, 0, GameLevel.screenWidth, GameLevel.screenHeight);
        for (int i = 0; i < count; i++) {
            int x = spotX[i] + (22 - spotImage.getWidth()) / 2 - GameLevel.cameraX;
            int y = spotY[i] + 22 - spotImage.getHeight() - GameLevel.cameraY;
            g.drawImage(spotImage, x, y, 0);
        }
    }
}
