// This class represents the core with main methods of the menu screen object.
//
public class ScreenItem
{ 
	public ScreenItem (MenuScreen menu)
	{
	}


	/**
	 * Clears the background shared by all items, so after any item is released none of them can
	 * draw.
	 */
	public void release()
	{
		MenuScreen.background = null;
	}


	public void animateIn()
	{
	}


	public void animateOut()
	{
	}


	public void draw()
	{
	}
}
