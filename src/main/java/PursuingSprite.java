import javax.microedition.lcdui.Image;

// PursuingSprite: enemy that attacks at a fixed interval.
// When the interval has passed it turns towards the walker and starts a short attack;
// at the end of the attack the walker is hurt if it touches the sprite.
public final class PursuingSprite extends Sprite {

    // Minimum time (ms) between attacks
    public long delay;

    // Time of the last attack
    public long lastTime;

    public PursuingSprite(Image sheet, int startX, int startY, long delay) {
        // Sheet of 6 columns and 2 rows
        super(sheet, startX, startY, 6, 2);
        this.delay = delay;
        lastTime = System.currentTimeMillis();
    }

    // Per-frame update while alive, then the common Sprite update.
    public final void update() {
        if (state == 0) {
            // A frame above 0 marks an attack in progress.
            if (frame > 0) {
                // Attack in progress: after four frames hurt the walker if it touches this sprite
                frame++;
                if (frame > 4) {
                    frame = 0;
                    // Damage is checked only once, when the attack ends.
                    if (Walker.overlaps(posX, posY, width, height)) GameLevel.takeDamage(33, posX, width);
                }
            } else {
                if (GameLevel.currentTime - lastTime > delay) {
                    // The next attack waits delay ms from this attack's start.
                    lastTime = GameLevel.currentTime;
                    frame = 1;
                    // Face the walker: 1 when it is left of this sprite's centre, else 2
                    direction = Walker.posX + 7 < posX + width / 2 ? 1 : 2;
                    facing = direction == 1 ? 0 : 1;
                }
            }
        }
        super.update();
    }

    // Dying: play the sound and bounce upwards.
    public final void trigger() {
        Main.soundPlayer.play(8, GW.gw.sound);
        // state 1 stops the attack logic above.
        state = 1;
        velocityY = -5;
        frame = 5;
        active = true;
    }

    // Shift the attack timer by dt milliseconds.
    public final void advanceTime(long dt) {
        // Moving lastTime forward by dt delays the next attack by dt.
        lastTime += dt;
    }
}
