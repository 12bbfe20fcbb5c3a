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
		int x = (((GameView) MenuScreen.game).screenWidth - image.getWidth()) / 2;
		int targetY = (((GameView) MenuScreen.game).screenHeight - image.getHeight()) / 2;
		int y = -image.getHeight();
		int speedY = 9;

		do
		{
			((GameView) MenuScreen.game).graphics.setClip (0, 0, ((GameView) MenuScreen.game).screenWidth, ((GameView) MenuScreen.game).screenHeight);

			((GameView) MenuScreen.game).graphics.drawImage (MenuScreen.background, 0, 0, 0);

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

			((GameView) MenuScreen.game).graphics.drawImage (image, x, y, 0);

			((GameView) MenuScreen.game).flushGraphics (0, 0, ((GameView) MenuScreen.game).screenWidth, ((GameView) MenuScreen.game).screenHeight);

			GameView.pause();
		}
		while (targetY != y || speedY != 0);
	}

	
	public final void animateOut()
	{
		int x = (((GameView) MenuScreen.game).screenWidth - image.getWidth()) / 2;
		int y = (((GameView) MenuScreen.game).screenHeight - image.getHeight()) / 2;
		int speedY = 0;

		do
		{
			((GameView) MenuScreen.game).graphics.setClip (0, 0, ((GameView) MenuScreen.game).screenWidth, ((GameView) MenuScreen.game).screenHeight);

			((GameView) MenuScreen.game).graphics.drawImage (MenuScreen.background, 0, 0, 0);

			if (speedY < 9)
			{
				speedY++;
			}

			y += speedY;

			((GameView) MenuScreen.game).graphics.drawImage (image, x, y, 0);

			((GameView) MenuScreen.game).flushGraphics (0, 0, ((GameView) MenuScreen.game).screenWidth, ((GameView) MenuScreen.game).screenHeight);

			GameView.pause();
		}
		while (y < ((GameView) MenuScreen.game).screenHeight);
	}


	public final void draw()
	{
		((GameView) MenuScreen.game).graphics.drawImage (MenuScreen.background, 0, 0, 0);

		((GameView) MenuScreen.game).graphics.drawImage (image,
		                                                 (((GameView) MenuScreen.game).screenWidth - image.getWidth()) / 2,
		                                                 (((GameView) MenuScreen.game).screenHeight - image.getHeight()) / 2, 0);
	}
}
