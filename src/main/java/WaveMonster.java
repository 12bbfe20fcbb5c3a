/*
 * Drives a flying enemy that patrols between two tile columns while bobbing up and down along a
 * fixed offset table, hurting the Walker on contact while in state 0. Its animation frame cycles
 * through 0 to 3, and trigger switches it to state 1 with frame 4.
 */
import javax.microedition.lcdui.Image;

public final class WaveMonster extends Sprite {

    /**
     * Offsets sum to zero, so each nine-update cycle returns the sprite to its starting height.
     */
    public int[] waveOffsets = {0, 0, -1, -2, -1, 0, 1, 2, 1};
    public int waveLength = waveOffsets.length;
    public int waveIndex;
    public int minX;
    public int maxX;

    public WaveMonster(Image spriteImage, int x, int y, int initialDirection, int velocity, int absoluteMinColumn, int absoluteMaxColumn) {
        super(spriteImage, x, y, 5, 2);

        // Unlike the patrol enemy, these bounds are plain column edges at 22 pixels per column,
        // with no centring.
        minX = absoluteMinColumn * 22;
        maxX = absoluteMaxColumn * 22;
        velocityX = initialDirection == 1 ? -velocity : velocity;
    }

    public final void update() {
        if (state == 0) {
            if (++frame > 3) {
                frame = 0;
            }

            // The index is advanced before use, so the first update applies entry 1, not entry 0.
            if (++waveIndex > waveLength - 1) {
                waveIndex = 0;
            }

            // turn around at the patrol bounds

            if (posX + velocityX < minX || posX + velocityX > maxX) {
                velocityX = -velocityX;
                facing = (velocityX < 0) ? 0 : 1;
            }

            posX += velocityX;
            posY += waveOffsets[waveIndex];

            if (Walker.overlaps(posX, posY, width, height)) {
                GameLevel.takeDamage(33, posX, width);
            }
        }

        super.update();
    }

    public final void trigger() {
        Main.soundPlayer.play(8, GW.gw.sound);
        state = 1;
        velocityY = -5;
        frame = 4;
        active = true;
    }
}
