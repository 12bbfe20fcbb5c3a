/*
 * Runs a jumping hazard with three states: 0 waits undrawn, 1 leaps up and falls back to the start
 * while hurting the walker on overlap, and 2 falls off the level after trigger and is then
 * removed. Each launch sets direction 1 with flip 0 when Walker.posX + 7 is left of the sprite's
 * middle, and direction 2 with flip 1 otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BounceSprite extends Sprite {
    public int delayMs;
    public long lastTimeMs;

    public BounceSprite(Image image, int tileX, int delaySec) {
        super(image, 0, 0, 3, 1);
        posX = tileX * 22 + ((22 - width) / 2);
        posY = GameLevel.levelHeight;
        delayMs  = delaySec * 1000;
        lastTimeMs  = GameLevel.currentTime;
    }

    public final void update() {
        if (state == 0) {
            // lastTimeMs is reset at each launch, so the next delay counts from the launch and not
            // from the landing.
            if (GameLevel.currentTime - lastTimeMs > delayMs) {
                state = 1;
                lastTimeMs = GameLevel.currentTime;
                velocityY = -11;

                if (Walker.posX + 7 < posX + (width / 2)) {
                    direction = 1;
                } else {
                    direction = 2;
                }

                flip = (direction == 1) ? 0 : 1;
            }
        } else if (state == 1) {
            // Position moves before velocity grows, so one flight applies -11 through 11 over 23
            // updates, which sum to zero and land it back exactly at levelHeight.
            posY += velocityY;
            velocityY++;

            if (velocityY > 11) {
                state = 0;
            }

            frame = 1 - frame;

            if (Walker.overlaps(posX, posY, width, height)) {
                GameLevel.takeDamage(33, posX, width);
            }
        } else if (state == 2) {
            posY += velocityY;

            if (velocityY < 20) {
                velocityY++;
            }

            if (posY > GameLevel.levelHeight) {
                GameLevel.removeActor(this);
            }
        }
    }

    public final void trigger() {
        Main.soundPlayer.play(8, GW.gw.sound);
        state = 2;
        velocityY = -5;
        frame = 2;
        active = true;
    }

    public final void paint(Graphics g) {
        if (state > 0) super.paint(g);
    }

    public final void paintForeground(Graphics g) {
        if (state > 0) super.paintForeground(g);
    }

    /**
     * Moving lastTimeMs forward by delta keeps that span out of the launch delay.
     */
    public final void advanceTime(long delta) {
        lastTimeMs += delta;
    }
}
