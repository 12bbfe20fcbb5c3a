/*
 * Manages the player's throwable rockets as parallel static arrays whose positions are stored in
 * tenths of a pixel. allocate sizes the pool and marks how many start ready, launch throws one
 * ready rocket, update moves it with gravity and drag against tiles and sprites until it lands or
 * is lost, and a landed rocket returns to ready when the Walker touches it. Only one rocket can be
 * in flight, tracked by launchedIndex; velocityX and velocityY belong to that rocket alone. Until
 * allocate runs, count is 0 and update, render and countReady return at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RocketPool {

    public static Image image;

    public static GameLevel game;

    public static int width;
    public static int height;

    public static int[] xs;
    public static int[] ys;
    public static int[] states; // 0=on the ground, 1=ready, 2=in flight, 3=lost

    /**
     * Holds the index of the rocket in flight, or -1 when none is, which is what lets launch throw
     * another.
     */
    public static int launchedIndex = -1; // also used to flag that instance is available/in flight
    public static int velocityX;
    public static int velocityY;

    public static int count;

    public RocketPool(GameLevel gameLevel) {

        game = gameLevel;
        image = GameLevel.markerImage;
        width = image.getWidth();
        height = image.getHeight();

        count = 0;
        // Arrays stay null until allocate; count 0 keeps the other methods from touching them.
        xs = null;
        ys = null;
        states = null;

    }

    public static final void dispose() {
        clearArrays();
        image = null;
        game = null;

        System.gc();
    }

    public static final void clearArrays() {
        xs = null;
        ys = null;
        states = null;
    }

    /**
     * Recursively drop the object until it stops.
     */
    private static void snapToGround(int index) {
        // Works in pixels: each sprite overlapping the rocket's box on both axes lifts it to one
        // pixel above that sprite's top, then the check repeats from the new height, so it ends
        // resting on the stack of sprites beneath it.
        int x = xs[index] / 10;
        int y = ys[index] / 10;
        int w = width;
        int h = height;

        // check the start and end X against all sprites

        for (int loop = 0; loop < SpriteManager.spriteCount; loop++) {
            if ((x > SpriteManager.xPositions[loop] - 1 && x < SpriteManager.xPositions[loop] + SpriteManager.frameWidth) || (x + w > SpriteManager.xPositions[loop] - 1 && x + w < SpriteManager.xPositions[loop] + SpriteManager.frameWidth)) {
                if ((y > SpriteManager.yPositions[loop] - 1 && y < SpriteManager.yPositions[loop] + SpriteManager.frameHeight) || (y + h > SpriteManager.yPositions[loop] - 1 && y + h < SpriteManager.yPositions[loop] + SpriteManager.frameHeight)) {
                    ys[index] = (SpriteManager.yPositions[loop] - h - 1) * 10;
                    snapToGround(index);
                    break;
                }
            }
        }
    }

    /**
     * Re-seats every rocket, not just one, so a landing rocket and any it now rests on are settled
     * together.
     */
    public static final void updateAll() {
        if (count < 1) {
            return;
        }

        for (int loop = 0; loop < count; loop++) {
            snapToGround(loop);
        }
    }

    public static final int countReady() {
        int ready = 0;
        if (count > 0) {
            for (int loop = 0; loop < count; loop++) {
                if (states[loop] == 1) {
                    ready++;
                }
            }
        }

        return ready;
    }

    /**
     * The pool holds the larger of the two counts, the first coinCount slots start ready and the
     * rest lost; 2 coins with a maximum of 5 gives states 1, 1, 3, 3, 3.
     */
    public static final void allocate(int coinCount, int maxRockets) {
        count = maxRockets > coinCount ? maxRockets : coinCount;

        xs = new int[count];
        ys = new int[count];
        states = new int[count];

        for (int loop = 0; loop < count; loop++) {
            states[loop] = coinCount > 0 ? 1 : 3;

            if (coinCount > 0) {
                coinCount--;
            }
        }
    }

    public static void update() {
        if (count < 1) {
            return;
        }

        for (int loop = 0; loop < count; loop++) {

            int x = xs[loop] / 10;
            int y = ys[loop] / 10;

            if (states[loop] == 0) {
                // A grounded rocket the Walker touches becomes ready again and is added back to
                // the Walker's count.
                if (Walker.overlaps(x, y, width, height)) {
                    Main.soundPlayer.play(1, GW.gw.sound);
                    states[loop] = 1;
                    Walker.rockets++;
                }

            } else if (states[loop] == 2) {
                // if striking a sprite...

                boolean bouncing = false;
                // Hitting the second player or any actor halves horizontal speed and sends the
                // rocket straight to the 110 downward cap, so it drops off the target; at most one
                // actor is triggered per update.
                if (GameLevel.player2 != null && Player2.state == 1 && Player2.contains(x, y)) {
                    Player2.startJump();
                    velocityX /= 2;
                    velocityY = 110;
                    bouncing = true;
                }

                if (!bouncing) {
                    Sprite[] actors = GameLevel.actors;

                    for (int i = 0; i < Sprite.maxSprites; i++) {
                        if (actors[i] != null && actors[i].contains(x, y)) {
                            actors[i].trigger();
                            velocityX /= 2;
                            velocityY = 110;
                            break;
                        }
                    }
                }

                // acceleration

                if (velocityY < 110) {
                    // Gravity adds 8 tenths per update up to 110, that is 11 pixels per update
                    // downward.
                    velocityY += 8;
                }

                if (velocityX > 10) {
                    // Drag of 2 tenths per update until the speed is within 10, so a throw at 100
                    // slows to 98 then 96.
                    velocityX -= 2;
                } else if (velocityX < -10) {
                    velocityX += 2;
                }

                // horizontal axis hit detection

                int directionX = velocityX > 0 ? 1 : 2;

                // Direction codes are 1 right, 2 left, 4 down and 8 up; a zero vertical speed
                // counts as upward.
                int directionY = velocityY > 0 ? 4 : 8;
                int length = velocityX > 0 ? velocityX : -velocityX;

                length /= 10;

                if (!TileMap.canMove(xs[loop] / 10, ys[loop] / 10, width, height, directionX, length)) {
                    int slide = TileMap.slideDistance(xs[loop] / 10, ys[loop] / 10, width, height, directionX, length);
                    // If the tile map reports room left in the direction of travel, the speed
                    // becomes exactly that gap (slide 3 gives 30) so the rocket stops flush;
                    // otherwise it bounces back at half speed.
                    velocityX = (directionX == 2 && slide < 0) || (directionX == 1 && slide > 0) ? slide * 10 : -velocityX / 2;
                }

                xs[loop] += velocityX;

                // vertical axis hit detection

                length = (velocityY > 0) ? velocityY : -velocityY;
                length /= 10;

                if (!TileMap.canMove(xs[loop] / 10, ys[loop] / 10, width, height, directionY, length)) {
                    if (directionY == 8) {
                        // Hitting a ceiling reverses the vertical speed, and the reversed value is
                        // applied below in the same update.
                        velocityY = -velocityY;
                    } else if (directionY == 4) {
                        int slide = TileMap.slideDistance(xs[loop] / 10, ys[loop] / 10, width, height, directionY, length);
                        // Landing moves the rocket down by the remaining gap, settles it on
                        // sprites, grounds it and frees the in-flight slot; continue skips the
                        // vertical move.
                        ys[loop] += slide * 10;
                        updateAll(); // move to the bottom of available space
                        states[loop] = 0;
                        launchedIndex = -1;
                        continue;
                    }
                }

                if (states[loop] == 2) {
                    ys[loop] += velocityY;

                    // if it leaves the level, flag as lost
                    if (xs[loop] / 10 < 0 || xs[loop] / 10 > GameLevel.levelWidth || ys[loop] / 10 > GameLevel.levelHeight) {
                        launchedIndex = -1;
                        states[loop] = 3;
                    }
                }
            }
        }
    }

    public static final void render(Graphics graphics) {
        if (count < 1) {
            return;
        }

        for (int loop = 0; loop < count; loop++) {

            if (states[loop] == 0 || states[loop] == 2) {
                int x = xs[loop] / 10 - GameLevel.cameraX;
                int y = ys[loop] / 10 - GameLevel.cameraY;

                if (x < GameLevel.screenWidth || x + width > 0) {
                    if (y < GameLevel.screenHeight || y + height > 0) {
                        graphics.drawImage(image, x, y, 0);
                    }
                }
            }
        }

    }

    /**
     * Returns false when the pool is empty, a rocket is already in flight or no rocket is ready; x
     * and y are pixels and are scaled by 10 for storage.
     */
    public static final boolean launch(int x, int y, int facing) {
        if (count < 1 || launchedIndex > -1) {
            return false;
        } else {
            for (int loop = 0; loop < count; loop++) {
                if (states[loop] == 1) {
                    states[loop] = 2;
                    launchedIndex = loop;
                    xs[loop] = x * 10;
                    ys[loop] = y * 10;
                    // Facing 1 throws left at 10 pixels per update, otherwise right, always
                    // starting 5 pixels per update upward.
                    velocityX = facing == 1 ? -100 : 100;
                    velocityY = -50;
                    Walker.rockets--;
                    break;
                }
            }
        }

        return launchedIndex > -1;

    }
}
