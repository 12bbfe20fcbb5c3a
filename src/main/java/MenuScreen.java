/*
 * Builds a sequence of pages for one of four modes from text tables and images, then lets the
 * player step through them. The constructor fills the shared static items vector: buildItems
 * splits wrapped text into page-sized items, and image and text items are added between them. run
 * animates items in and out as the soft keys move between pages, and dispose releases them. All
 * state is static, so construction must come before run, and dispose after it.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// This class presents text / images on the screen, which can be animated dynamically.
//
public final class MenuScreen
{
	public static Main game;

	public static Vector items;
	public static Image background = null;

	public static int index, itemCount, rowY, cursorX, rightX, mode;


	public MenuScreen (int mode)
	{
		MenuScreen.mode = mode;

		game = GW.main;

		// The page-break marker is a row of three dash glyphs. buildItems treats wrapped rows
		// equal to it as preferred page breaks and never draws them.
		byte[] dashes = "---".getBytes();
		int[] pageBreak = Main.optionSprites.toIndices (new int[] { dashes[0], dashes[1], dashes[2] });

		items = new Vector();

		KeyedTable table;

		// Mode 1 alternates left-aligned text sections (table keys 1 to 5) with images 58 to 61.
		// Modes 2 and 3 show centred text only. Mode 4 adds an image and one centred line in the
		// menu font, keeping only the first wrapped row of key 11. Text is wrapped to the screen
		// width minus the two 20-pixel margins.
		if (MenuScreen.mode == 1)
		{
			table = new KeyedTable (Main.resources, 57, null);

			buildItems (Main.optionSprites.wrap (table.lookup (1), game.screenWidth - 40), 0, pageBreak);

			items.addElement (new ImageItem (this, Main.resources.getImage (58)));

			buildItems (Main.optionSprites.wrap (table.lookup (2), game.screenWidth - 40), 0, pageBreak);

			items.addElement (new ImageItem (this, Main.resources.getImage (59)));

			buildItems (Main.optionSprites.wrap (table.lookup (3), game.screenWidth - 40), 0, pageBreak);

			items.addElement (new ImageItem (this, Main.resources.getImage (60)));

			buildItems (Main.optionSprites.wrap (table.lookup (4), game.screenWidth - 40), 0, pageBreak);

			items.addElement (new ImageItem (this, Main.resources.getImage (61)));

			buildItems (Main.optionSprites.wrap (table.lookup (5), game.screenWidth - 40), 0, pageBreak);

			table.clear();
		}
		else if (MenuScreen.mode == 2)
		{
			table = new KeyedTable (Main.resources, 64, null);

			buildItems (Main.optionSprites.wrap (table.lookup (1), game.screenWidth - 40), 1, pageBreak);

			table.clear();
		}
		else if (MenuScreen.mode == 3)
		{
			table = new KeyedTable (Main.resources, 64, null);

			buildItems (Main.optionSprites.wrap (table.lookup (3), game.screenWidth - 40), 1, pageBreak);
			buildItems (Main.optionSprites.wrap (table.lookup (4), game.screenWidth - 40), 1, pageBreak);

			table.clear();
		}
		else if (MenuScreen.mode == 4)
		{
			table = new KeyedTable (Main.resources, 57, null);

			buildItems (Main.optionSprites.wrap (table.lookup (10), game.screenWidth - 40), 0, pageBreak);

			items.addElement (new ImageItem (this, Main.resources.getImage (65)));
			items.addElement (new TextItem (this, Main.menuSprites, Main.menuSprites.wrap (table.lookup (11), game.screenWidth)[0]));

			table.clear();
		}

		System.gc();

		// The background is loaded after the items are built. Every item's draw and animation
		// paints it first as a full-screen backdrop.
		background = GameView.loadImage ("/back.png");
		itemCount  = items.size();
		index      = 0;
		cursorX    = 20;
	}

	
	/**
	 * Releases every item before emptying the vector. The base release also clears the shared
	 * background, and items is nulled, so showing pages again needs a new MenuScreen.
	 */
	public static void dispose()
	{
		Enumeration iterator = items.elements();
		
		while (iterator.hasMoreElements())
		{
			((ScreenItem) iterator.nextElement()).release();
		}

		items.removeAllElements();
		
		items = null;
		background = null;
	}


	private static boolean equalArrays (int[] a, int[] b)
	{
		if (a.length != b.length)
		{
			return (false);
		}

		for (int index = 0; index < a.length; index++)
		{
			if (a[index] != b[index])
			{
				return (false);
			}
		}

		return (true);
	}


	// style: 0...left-aligned, 1...centred
	private void buildItems (int[][] rows, final int style, final int[] delimiter)
	{
		// Rows sit one and a half glyph heights apart, and a page keeps 20 pixels top and bottom.
		// For example, glyph height 10 gives 15-pixel rows, and a 220-pixel screen holds (220 -
		// 40) / 15 = 12 rows.
		int itemHeight = Main.optionSprites.glyphHeight + (Main.optionSprites.glyphHeight / 2);
		int maxRows = (game.screenHeight - 40) / itemHeight;
		Vector tempItem = new Vector();
		// m counts the rows collected before the last marker, and n is the index of the row after
		// that marker.
		int m = 0, n = 0;

		// pred is false while a delimiter has been seen since the last page was completed;
		// a full page is then broken at that delimiter instead of at the current row
		boolean pred = true;

		for (int index = 0; index < rows.length; index++)
		{
			// A marker row is never collected; it only records where the current page could end.
			if (equalArrays (rows[index], delimiter))
			{
				m = tempItem.size();
				n = index + 1;
				pred = false;
			}
			else
			{
				tempItem.addElement (rows[index]);

				if (tempItem.size() > maxRows - 1)
				{
					// If no marker has appeared since the last page, or the marker came before any
					// row of this page, the page takes every collected row and scanning continues
					// after the current row. Otherwise the page ends at the marker and scanning
					// restarts just after it.
					boolean noBreak = (m < 1);

					if (noBreak || pred)
					{
						m = tempItem.size();
						n = index;						
					}

					final int[][] rowsArr = new int[m][];

					for (int i = 0; i < m; i++)
					{
						rowsArr [i] = (int[]) tempItem.elementAt (i);
					}
					
					// Each page is an anonymous item holding its rows, a 20-pixel top margin and
					// per-row x offsets: 20 for style 0, or centred by measured width for style 1.
					items.addElement (new ScreenItem (this)
					{
						public int[][] rows;
						public int[] xOffsets;
						public int baseY, spacing, count;

			    
						{
							rows = rowsArr;

							count = rows.length;
							xOffsets = new int [count];

							for (int i = 0; i < count; i++)
							{
								if (style ==  0)
								{
									xOffsets[i] = 20;
								}
								else if (style ==  1)
								{
									xOffsets[i] = (game.screenWidth - Main.optionSprites.measure (rowsArr[i])) / 2;
								}
							}

							baseY = 20;
							spacing = Main.optionSprites.glyphHeight + (Main.optionSprites.glyphHeight / 2);
						}


						public final void release()
						{
							super.release();

							rows = null;
							xOffsets = null;
						}


						public final void animateIn()
						{
							int[] y         = new int [count];
							int[] targetY   = new int [count];
							int[] speedY    = new int [count];
							boolean settled = false;

							for (int index = 0; index < count; index++)
							{
				    			// Every row starts just above the screen at speed 9 and brakes by
				    			// one per frame once its distance left is under twice its speed.
				    			// Lower rows travel further and land later, and the loop ends only
				    			// when every row sits on its target with speed zero.
				    			y[index]      = -Main.optionSprites.glyphHeight;
							    targetY[index] = baseY + (index * spacing);
								speedY[index]  = 9;
							}

							do
							{
								settled = true;

								game.graphics.setClip (0, 0, game.screenWidth, game.screenHeight);

								game.graphics.drawImage (background, 0, 0, 0);

								for (int index = 0; index < count; index++)
								{
									if (targetY[index] - y[index] < speedY[index] * 2 && speedY[index] > -9)
									{
										speedY[index]--;
									}
									else if (targetY[index] - y[index] > speedY[index] * 2 && speedY[index] < 9)
									{
										speedY[index]++;
									}

									y[index] += speedY[index];

									if (speedY[index] != 0 || y[index] != targetY[index])
									{
										settled = false;
									}

									Main.optionSprites.draw (game.graphics, xOffsets[index], y[index], 0, rows[index]);
								}

								game.flushGraphics (0, 0, game.screenWidth, game.screenHeight);

								GameView.pause();
							}
							while (!settled);
						}


						public final void animateOut()
						{
							int[] x = new int [count];
							int[] y = new int [count];
							boolean cleared = false;

							for (int index = 0; index < count; index++)
							{
								// Here y is a per-row countdown, not a position. Row i starts at i
								// and drops by one each frame down to -9; once it is zero or less
								// it is added to x. Rows therefore slide left one after another,
								// speeding up to 9 pixels per frame.
								y[index] = index;
							    x[index] = xOffsets[index];						
							}

							do
							{
								cleared = true;

								game.graphics.setClip (0, 0, game.screenWidth, game.screenHeight);

								game.graphics.drawImage (background, 0, 0, 0);

								for (int index = 0; index < count; index++)
								{
									if (y[index] > -9)
									{
										y[index]--;
									}

									if (y[index] < 1)
									{
										x[index] += y[index];
									}

									// The animation ends only when every row's x is at or past
									// minus the screen width.
									if (x[index] > -game.screenWidth)
									{
										cleared = false;
									}

									Main.optionSprites.draw (game.graphics, x[index], baseY + (index * spacing), 0, rows[index]);
								}

								game.flushGraphics (0, 0, game.screenWidth, game.screenHeight);

								GameView.pause();
							}
							while (!cleared);
						}


						public final void draw()
						{
							game.graphics.drawImage (background, 0, 0, 0);

							for (int index = 0; index < count; index++)
							{
								Main.optionSprites.draw (game.graphics, xOffsets[index], baseY + (index * spacing), 0, rows[index]);
							}
						}
					});

					tempItem.removeAllElements();
					// The loop's increment runs after this assignment. So in the marker case the
					// row at n is added here by hand and scanning resumes at n + 1. For example,
					// with a marker at row 5 and the page full at row 12, rows 0 to 4 form this
					// page, row 6 is added here, and rows 7 to 12 are read again.
					index = n;
					
					if (!noBreak && !pred)
					{
						tempItem.addElement (rows[index]);
					}

					if (noBreak || pred)
					{
						m = 0;
					}

					pred = true;
				}
			}
		}

		// Rows that never filled a page become a final, shorter page built the same way. Empty
		// input adds no item.
		if (tempItem.size() > 0)
		{
			final int[][] rowsArr = new int [tempItem.size()][];

			for (int i = 0; i < tempItem.size(); i++)
			{
				rowsArr [i] = (int[]) tempItem.elementAt (i);
			}

			items.addElement (new ScreenItem (this)
			{
				public int[][] rows;
				public int[] xOffsets;
				public int baseY, spacing, count;

	    
				{
					rows = rowsArr;

					count = rows.length;
					xOffsets = new int [count];

					for (int i = 0; i < count; i++)
					{
						if (style ==  0)
						{
							xOffsets[i] = 20;
						}
						else if (style ==  1)
						{
							xOffsets[i] = (game.screenWidth - Main.optionSprites.measure (rowsArr[i])) / 2;
						}
					}

					baseY = 20;
					spacing = Main.optionSprites.glyphHeight + (Main.optionSprites.glyphHeight / 2);
				}


				public final void release()
				{
					super.release();

					rows = null;
					xOffsets = null;
				}


				public final void animateIn()
				{
					int[] y         = new int [count];
					int[] targetY   = new int [count];
					int[] speedY    = new int [count];
					boolean settled = false;

					for (int index = 0; index < count; index++)
					{
		    			y[index]      = -Main.optionSprites.glyphHeight;
					    targetY[index] = baseY + (index * spacing);
						speedY[index]  = 9;
					}

					do
					{
						settled = true;

						game.graphics.setClip (0, 0, game.screenWidth, game.screenHeight);

						game.graphics.drawImage (background, 0, 0, 0);

						for (int index = 0; index < count; index++)
						{
							if (targetY[index] - y[index] < speedY[index] * 2 && speedY[index] > -9)
							{
								speedY[index]--;
							}
							else if (targetY[index] - y[index] > speedY[index] * 2 && speedY[index] < 9)
							{
								speedY[index]++;
							}

							y[index] += speedY[index];

							if (speedY[index] != 0 || y[index] != targetY[index])
							{
								settled = false;
							}

							Main.optionSprites.draw (game.graphics, xOffsets[index], y[index], 0, rows[index]);
						}

						game.flushGraphics (0, 0, game.screenWidth, game.screenHeight);

						GameView.pause();
					}
					while (!settled);
				}


				public final void animateOut()
				{
					int[] x = new int [count];
					int[] y = new int [count];
					boolean cleared = false;

					for (int index = 0; index < count; index++)
					{
						y[index] = index;
					    x[index] = xOffsets[index];						
					}

					do
					{
						cleared = true;

						game.graphics.setClip (0, 0, game.screenWidth, game.screenHeight);

						game.graphics.drawImage (background, 0, 0, 0);

						for (int index = 0; index < count; index++)
						{
							if (y[index] > -9)
							{
								y[index]--;
							}

							if (y[index] < 1)
							{
								x[index] += y[index];
							}

							if (x[index] > -game.screenWidth)
							{
								cleared = false;
							}

							Main.optionSprites.draw (game.graphics, x[index], baseY + (index * spacing), 0, rows[index]);
						}

						game.flushGraphics (0, 0, game.screenWidth, game.screenHeight);

						GameView.pause();
					}
					while (!cleared);
				}


				public final void draw()
				{
					game.graphics.drawImage (background, 0, 0, 0);

					for (int index = 0; index < count; index++)
					{
						Main.optionSprites.draw (game.graphics, xOffsets[index], baseY + (index * spacing), 0, rows[index]);
					}
				}
			});
		}

		tempItem.removeAllElements();

		System.gc();
	}


	public static void run()
	{
		// Modes 1 and 4 load and set up a sound resource before the first page appears, and call
		// play again once the pages are finished.
		if (mode == 1)
		{
			Main.soundPlayer.loadSingle (Main.resources, 80);
			Main.soundPlayer.setPlayback (0, 0, GW.gw.sound);
		}
		else if (mode == 4)
		{
			Main.soundPlayer.loadSingle (Main.resources, 83);
			Main.soundPlayer.setPlayback (0, 0, GW.gw.sound);
		}

		boolean leaving = false;
		ScreenItem current = (ScreenItem) items.elementAt (index);
		int keyState = 0;

		current.animateIn();

		// Centres the arrow hints vertically in the bottom 20-pixel band. For example, screen
		// height 220 and glyph height 10 give 220 - 5 - 10 = 205.
		rowY = ((game.screenHeight - ((20 - Main.optionSprites.glyphHeight) / 2)) - Main.optionSprites.glyphHeight);

		KeyedTable table = new KeyedTable (Main.resources, 56, null);

		int[] left  = Main.optionSprites.toIndices (table.lookup (20));
		int[] right = Main.optionSprites.toIndices (table.lookup (21));

		table.clear();

		// The right hint is right-aligned 20 pixels from the edge, mirroring cursorX on the left.
		rightX = (game.screenWidth - 20) - Main.optionSprites.measure (right);

		do
		{
			keyState = game.getKeyStates();

			// Soft left goes back a page and does nothing on the first page. Soft right or the
			// 0x100 key-state bit goes forward; on the last page it animates that page out and
			// ends the loop.
			if (game.softLeftDown)
			{
				if (index > 0)
				{
					current.animateOut();
					index--;
					current = (ScreenItem) items.elementAt (index);
					current.animateIn();
				}
			}
			else if (game.softRightDown || (keyState & 0x100) != 0)
			{
				if (index < itemCount - 1)
				{
					current.animateOut();
					index++;
					current = (ScreenItem) items.elementAt (index);
					current.animateIn();

					game.waitForKey (false);
				}
				else
				{
					current.animateOut();
					leaving = true;
				}
			}

			if (!leaving)
			{
				game.graphics.setClip (0, 0, game.screenWidth, game.screenHeight);

				current.draw();

				// The back hint appears only when an earlier page exists. The forward hint is
				// always drawn because on the last page it exits.
				if (index > 0)
				{
					Main.optionSprites.draw (game.graphics, cursorX, rowY, 0, left);
				}

				Main.optionSprites.draw (game.graphics, rightX, rowY, 0, right);

				game.flushGraphics (0, 0, game.screenWidth, game.screenHeight);

				GameView.pause();
			}
		}
		while (!leaving);

		if (mode == 1 || mode == 4)
		{
			Main.soundPlayer.play (-1, GW.gw.sound);
		}
	}
}
