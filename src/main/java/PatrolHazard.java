import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatrolHazard extends Sprite {

	public int stepUp;
	public int stepDown;
	public int counter;
	
	/**
	 * iState 0 means permanently out (state 2). Any other value starts hidden at phase -1,
	 * counting down minStep before extending.
	 */
	public PatrolHazard(Image image, int sX, int sY, int iState, int minStep, int maxStep, int rnd) {
		super(image, sX, sY, 2, 1);
		
		this.stepUp = maxStep;
		this.stepDown = rnd;
		
		if (iState == 0) {
			state = 2;
			phase = 1;
		} else {
			state = 0;
			phase = -1;
			counter = minStep;
		}
	}
	
	public final void update() {
		//If always out, hit the Walker on contact
		if (state == 2) {
			if (Walker.overlaps(posX, posY, width, height)) {
				GameLevel.takeDamage(33,posX,width);
			}
			return;
		}
		//Only the retracting and extending states cycle
		else if (state != 0 && state != 1) {
			return;
		}
		//Wait until the time has expired, then hide or reveal
		if (counter < 1) {
			if (state == 1) {
				if (phase < 1) {
					phase++;
				} else {
					counter += stepUp;
				}
			} else if (state == 0) {
				if (phase > -1) {
					phase--;
				} else {
					counter += stepDown;
				}
			}
		} else {
			// Drains by GameLevel.currentTime - GameLevel.playTime, and dropping below 1 toggles
			// between states 0 and 1.
			counter = (int)(counter-(GameLevel.currentTime - GameLevel.playTime));
			if (counter < 1) {
				state = 1 - state;
			}
		}
		
		//Hit when moving out if in range.
		if (state == 1) {
			if (Walker.overlaps(posX, posY, width, height)) {
				GameLevel.takeDamage(33,posX,width);
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		if (phase == 0 || phase == 1) {
			super.paint(g);
		}
	}
}
