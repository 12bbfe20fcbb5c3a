/*
 * Shows one image centred on the screen over the shared menu background. It slides the image in
 * from above the top edge and out through the bottom edge. Each animation frame redraws the
 * background and the image, flushes the whole screen and pauses.
 */
import javax.microedition.lcdui.Image;

// This class presents dynamical images on the screen.
//
public final class ImageItem extends ScreenItem
{
	public Image image;

	
	public ImageItem (MenuScreen menu, Image image)
	{
		super (menu);

		this.image = image;
	}


	public final void release()
	{
		super.release();

		image = null;
	}


	public final void animateIn()
	{
		// The image starts fully above the screen at speed 9. Each frame the speed drops by one
		// while the distance left is below it, and climbs back toward 9 while it is above. The
		// image therefore eases into the centre, and the loop ends only when it rests there with
		// speed zero.
		int x = (MenuScreen.game.screenWidth - image.getWidth()) / 2;
		int targetY = (MenuScreen.game.screenHeight - image.getHeight()) / 2;
		int y = -image.getHeight();
		int speedY = 9;

		do
		{
			MenuScreen.game.graphics.setClip (0, 0, MenuScreen.game.screenWidth, MenuScreen.game.screenHeight);

			MenuScreen.game.graphics.drawImage (MenuScreen.background, 0, 0, 0);

			if (targetY - y < speedY && speedY > -9)
			{
				speedY--;
			}
			else if (targetY - y > speedY && speedY < 9)
			{
				speedY++;
			}

			if (speedY != 0)
			{
				y += speedY;
			}

			MenuScreen.game.graphics.drawImage (image, x, y, 0);

			MenuScreen.game.flushGraphics (0, 0, MenuScreen.game.screenWidth, MenuScreen.game.screenHeight);

			GameView.pause();
		}
		while (targetY != y || speedY != 0);
	}

	
	public final void animateOut()
	{
		int x = (MenuScreen.game.screenWidth - image.getWidth()) / 2;
		int y = (MenuScreen.game.screenHeight - image.getHeight()) / 2;
		// The image starts at rest in the centre and speeds up by one per frame, capped at 9. The
		// loop stops once its top edge reaches the bottom of the screen.
		int speedY = 0;

		do
		{
			MenuScreen.game.graphics.setClip (0, 0, MenuScreen.game.screenWidth, MenuScreen.game.screenHeight);

			MenuScreen.game.graphics.drawImage (MenuScreen.background, 0, 0, 0);

			if (speedY < 9)
			{
				speedY++;
			}

			y += speedY;

			MenuScreen.game.graphics.drawImage (image, x, y, 0);

			MenuScreen.game.flushGraphics (0, 0, MenuScreen.game.screenWidth, MenuScreen.game.screenHeight);

			GameView.pause();
		}
		while (y < MenuScreen.game.screenHeight);
	}


	public final void draw()
	{
		MenuScreen.game.graphics.drawImage (MenuScreen.background, 0, 0, 0);

		MenuScreen.game.graphics.drawImage (image,
		                                     (MenuScreen.game.screenWidth - image.getWidth()) / 2,
		                                     (MenuScreen.game.screenHeight - image.getHeight()) / 2, 0);
	}
}
