/*
 * Drives level 1 of the running game through the Game helper: the game is started and a new game
 * begun once for the whole class, then each test places the walker, presses or holds keys for real
 * milliseconds and reads game fields by name to check movement. All tests share one live level, so
 * each begins by placing the walker and waiting until it settles instead of relying on where an
 * earlier test left it. Waits poll with a timeout, so a broken rule shows as a timed-out wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 5: walking, jumping, tile collisions, moving platforms, pushed and exploding blocks on level 1.
public class PlayTest {
    @BeforeClass
    public static void startLevelOne() throws Exception {
        Game.start();
        Game.newGame();
    }

    static int x() throws Exception {
        return Game.i("Walker", "posX");
    }

    static int y() throws Exception {
        return Game.i("Walker", "posY");
    }

    @Test
    public void wallsStopWalkingAndFloorsStopFalling() throws Exception {
        Game.place(Game.col(5), 60);
        Game.waitUntil("landed", () -> y() == Game.row(10), 3000);
        Game.hold(Game.RIGHT, 1500);
        // The wall is expected to start at column 8, at 8 tiles of 22 pixels, which is pixel 176;
        // the 14-pixel-wide walker stops one pixel short, so posX is 176 - 14 - 1 = 161.
        assertEquals(8 * 22 - 14 - 1, x());
        assertEquals(Game.row(10), y());
    }

    @Test
    public void jumpsLeaveTheFloorAndALongerHoldJumpsHigher() throws Exception {
        // Three runs share one loop: a short UP hold, a long UP hold and a short KEY3 hold, with
        // the peak height of each kept in peaks.
        int[] peaks = new int[3];
        int[] holds = { 100, 700, 100 };
        int[] keys = { Game.UP, Game.UP, Game.KEY3 };
        for (int j = 0; j < 3; j++) {
            Game.place(Game.col(2), Game.row(10));
            Game.waitUntil("standing", () -> y() == Game.row(10), 3000);
            int startX = x();
            Game.hold(keys[j], holds[j]);
            // Screen y grows downward, so the smallest y seen over the next 1.5 seconds is the top
            // of the jump.
            int top = y();
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                top = Math.min(top, y());
                Thread.sleep(5);
            }
            // Peak height in pixels above the floor row.
            peaks[j] = Game.row(10) - top;
            if (keys[j] == Game.KEY3) {
                assertTrue("jump to the right moves right", x() > startX + 10);
            }
        }
        assertTrue("a jump leaves the floor", peaks[0] > 20);
        // The 15-pixel margin keeps timing jitter in the short hold from passing the test by
        // chance.
        assertTrue("a longer hold jumps higher", peaks[1] > peaks[0] + 15);
        assertTrue("jump right leaves the floor", peaks[2] > 20);
    }

    @Test
    public void theWalkerWalksWhileItChargesAJump() throws Exception {
        Game.place(Game.col(2), Game.row(10));
        Game.waitUntil("standing", () -> y() == Game.row(10), 3000);
        int startX = x();
        // RIGHT and UP are held together, so the walker must keep walking while the jump charges.
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        Thread.sleep(300);
        int walked = x() - startX;
        Game.release(Game.UP);
        Game.release(Game.RIGHT);
        assertTrue("right held with up moves the walker", walked > 20);
    }

    @Test
    public void aMovingPlatformCarriesTheWalker() throws Exception {
        // These arrays are kept by reference and read again after the sleep, so the test relies on
        // the game updating them in place.
        int[] platformX = (int[]) Game.get("MovingPlatforms", "positionsX");
        int[] platformY = (int[]) Game.get("MovingPlatforms", "positionsY");
        // Drops the walker 40 pixels above platform 0 and 15 pixels in from its left, so it falls
        // onto it.
        Game.place(platformX[0] + 15, platformY[0] - 40);
        Game.waitUntil("on the platform", () -> Game.i("MovingPlatforms", "hitIndex") == 0, 3000);
        int startWalker = x(), startPlatform = platformX[0];
        Thread.sleep(1000);
        int moved = platformX[0] - startPlatform;
        assertTrue(moved != 0);
        // The walker must have moved with the platform to within 2 pixels.
        assertEquals(moved, x() - startWalker, 2);
        // 33 is the walker's 32-pixel height plus one.
        assertEquals(platformY[0] - 33, y());
    }

    @Test
    public void aPushedBlockMoves() throws Exception {
        int[] blockX = (int[]) Game.get("SpriteManager", "xPositions");
        int before = blockX[0];
        // Starts the 14-pixel-wide walker 16 pixels left of block 0, leaving a 2-pixel gap before
        // the push.
        Game.place(before - 16, Game.row(10));
        Game.waitUntil("standing", () -> y() == Game.row(10), 3000);
        Game.hold(Game.RIGHT, 600);
        assertTrue("block pushed right", blockX[0] > before + 4);
        // The walker's right edge must never pass the block's left edge.
        assertTrue(x() + 14 <= blockX[0]);
    }

    @Test
    public void anExplodingBlockBlastsAfterTheWalkerStandsOnIt() throws Exception {
        int[] states = (int[]) Game.get("Assets", "states");
        int[] blockX = (int[]) Game.get("Assets", "xPositions");
        int health = Game.i("GameLevel", "health");
        int lives = Game.i("GameLevel", "lives");
        // Lands the walker 4 pixels in from block 0's left edge, on top of it.
        Game.place(blockX[0] + 4, Game.row(10));
        // The block's state is expected to go 0, then 1, then 2, then back to 0; losing either
        // health or a life counts as being hurt.
        Game.waitUntil("fuse lit", () -> states[0] == 1, 2000);
        Game.waitUntil("blast", () -> states[0] == 2, 3000);
        Game.waitUntil("walker hurt", () -> Game.i("GameLevel", "health") < health
                || Game.i("GameLevel", "lives") < lives, 3000);
        Game.waitUntil("block back", () -> states[0] == 0, 8000);
    }
}
