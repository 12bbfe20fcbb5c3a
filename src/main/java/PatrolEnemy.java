/*
 * Drives an enemy that walks back and forth between two tile columns, pauses at each end and hurts
 * the Walker on contact while in state 0. trigger puts it into state 1, which ends the patrol
 * logic in update.
 */
import javax.microedition.lcdui.Image;

public final class PatrolEnemy extends Sprite {

    public int minX, maxX;
    public long turnTime;

    public PatrolEnemy(Image spriteImage, int x, int y, int initialDirection, int velocity, int absoluteMinColumn, int absoluteMaxColumn) {
        super(spriteImage, x, y, 2, 2);
        turnTime = -1;

        // Bounds are tile columns of 22 pixels, centred for the sprite width; column 3 with width
        // 16 gives 66 + 3 = 69.
        minX = absoluteMinColumn * 22 + ((22 - width) / 2);
        maxX = absoluteMaxColumn * 22 + ((22 - width) / 2);
        velocityX = initialDirection == 1 ? -velocity : velocity;
    }

    public final void update() {

        if (state == 0) {
            // walk until a bound is reached, then wait two seconds before turning
            if (turnTime == -1) {
                // A step is only taken if it stays within both bounds; otherwise the enemy stands
                // still and the pause timer starts.
                if (posX + velocityX >= minX && posX + velocityX <= maxX) {
                    posX += velocityX;
                } else {
                    turnTime = GameLevel.currentTime;
                }
            } else {
                // After more than 2000 ms of waiting it reverses, faces the new way (0 for left, 1
                // for right) and clears the timer so walking resumes.
                if (GameLevel.currentTime - turnTime > 2000) {
                    velocityX = -velocityX;
                    facing = velocityX < 0 ? 0 : 1;
                    turnTime = -1;
                }
            }

            if (Walker.overlaps(posX, posY, width, height)) {
                GameLevel.takeDamage(33, posX, width);
            }
        }

        super.update();
    }

    public final void trigger() {
        Main.soundPlayer.play(8, GW.gw.sound);

        state = 1;
        frame = 1;
        velocityY = -5;
        active = true;
    }
}
