/*
 * An object that shifts vertically by a cycled table of offsets while in state 0, switches to
 * state 1 once the Walker's column overlaps it, and on contact with the Walker removes itself and
 * deals 33 damage.
 */
import javax.microedition.lcdui.Image;

public final class Collectible extends Sprite {
	
	public int frameIndex = 0;
	
public Collectible(Image image, int sX, int sY) {
		super(image, sX, sY, 1, 1);
	}
	
public final void update() {
		if (state == 0) {
			posY += AnimationData.frameDurations[frameIndex];
			
			frameIndex++;
			
			if (frameIndex > AnimationData.frameDurations.length-1) {
				frameIndex = 0;
			}
			
			// The Walker is taken as 14 pixels wide for this column test.
			if (posX < Walker.posX + 14 && Walker.posX < posX + width) {
				state = 1;
			}
		}
		
		super.update();
		
		if (Walker.overlaps(posX, posY, width, height)) {
			GameLevel.removeActor(this);
			GameLevel.takeDamage(33,posX,width);
		}
	}
}
