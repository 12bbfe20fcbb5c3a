// This class presents dynamical text on the screen.
//
public final class TextItem extends ScreenItem
{
	public GlyphFont font;

	public int textX;
	public int textY;

	public int[] glyphs;

	
	public TextItem (MenuScreen menu, GlyphFont font, int[] glyphs)
	{
		super (menu);

		this.font   = font;
		this.glyphs = glyphs;

		// Both positions are computed once here, from the measured glyph width and one glyph
		// height, and every draw reuses them.
		textX = (((GameView) MenuScreen.game).screenWidth - this.font.measure (this.glyphs)) / 2;
		textY = (((GameView) MenuScreen.game).screenHeight - this.font.glyphHeight) / 2;
	}


	public final void draw()
	{
		((GameView) MenuScreen.game).graphics.drawImage (MenuScreen.background, 0, 0, 0);

		font.draw (((GameView) MenuScreen.game).graphics, textX, textY, 0, glyphs);
	}


	public final void release()
	{
		super.release();

		glyphs = null;
		font   = null;
	}
}
