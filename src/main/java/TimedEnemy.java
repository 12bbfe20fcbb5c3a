/*
 * Drives a stationary shooter that, while in state 0 and within a screen width of the Walker
 * horizontally, waits a delay, turns toward the Walker, plays a short wind-up and fires one bullet
 * through BulletPool. Frames double as its firing state: 0 is idle, 1 to 4 wind up, 3 holds for
 * 200 ms, and 5 is used once triggered. advanceTime shifts whichever timer is running.
 */
import javax.microedition.lcdui.Image;

public final class TimedEnemy extends Sprite {

    public long delay;
    public long lastTime;
    public long alertTime;

    public TimedEnemy(Image spriteImage, int x, int y, long delayMilliSeconds) {
        super(spriteImage, x, y, 6, 2);
        delay = delayMilliSeconds;
        lastTime = System.currentTimeMillis();
    }

    public final void update() {
        int distance;

        if (state == 0) {
            distance = Walker.posX - posX;
            if (distance < 0)
                distance = -distance;

            // only fires bullets if Walker is nearby
            if (distance < GameLevel.screenWidth) {
                if (frame > 0) {

                    if (frame != 3) {
                        // Frames 1 and 2 advance one per update; reaching 3 starts the 200 ms
                        // hold.
                        if (++frame == 3) {
                            alertTime = GameLevel.currentTime;
                        }
                    } else if (GameLevel.currentTime - alertTime > 200) {
                        ++frame; // expected to reach 4 - fire shot
                    }

                    // Frame 4 itself is shown for one update; the next update raises it to 5,
                    // which resets to idle and fires, so a cycle runs 1, 2, 3 (hold), 4, 5 then 0.
                    if (frame > 4) {
                        frame = 0;
                        // velocityX here is a direction code, 1 left and 2 right, which BulletPool
                        // takes as its dir; a rightward shot starts at the right edge.
                        int x = velocityX > 1 ? posX + width : posX;

                        BulletPool.spawn(x, posY + 13, velocityX);
                    }
                } else if (GameLevel.currentTime - lastTime > delay) {
                    lastTime = GameLevel.currentTime;
                    frame = 1;
                    // Compares the Walker's x plus 7 with this sprite's centre to aim toward it.
                    velocityX = Walker.posX + 7 < posX + (width / 2) ? 1 : 2;
                    facing = velocityX == 1 ? 0 : 1;
                }
            }
        }

        super.update();
    }

    public final void trigger() {
        Main.soundPlayer.play(8, GW.gw.sound);
        state = 1;
        velocityY = -5;
        frame = 5;
        active = true;
    }

    /**
     * Pushes the running timer forward by the deduction so the elapsed wait excludes that time;
     * only the idle delay (frame 0) or the alert hold (frame 3) can be shifted.
     */
    public final void advanceTime(long deduction) {
        if (frame == 0) {
            lastTime += deduction;
        } else if (frame == 3) {
            alertTime += deduction;
        }
    }
}
