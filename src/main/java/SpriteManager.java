/*
 * Holds a level's pushable sprites as parallel static arrays and resolves a moving body's
 * collisions against them. load reads each sprite's image index, position and horizontal limits in
 * 22-pixel tiles. findHorizontalHit and findVerticalHit record the first sprite in the way in
 * selectedIndex. slideHorizontal then pushes that sprite 2 pixels at a time within its limits, and
 * clampToNeighbor stops it at another sprite on the same row. All sprites are sized from the first
 * image.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {

	public static int spriteCount = 0;
	public static Image[] frames;
	public static int frameWidth;
	public static int frameHeight;
	public static int[] xPositions;
	public static int[] yPositions;
	public static int[] minXs;
	public static int[] maxXs;
	/**
	 * Set by findHorizontalHit or findVerticalHit to the sprite hit, or -1; clampToNeighbor and
	 * slideHorizontal read it, so a find call must come first.
	 */
	public static int selectedIndex = -1;
	public static GameLevel gameCanvas;

public SpriteManager(GameLevel canvas) {
		gameCanvas = canvas;
	}

public static final void reset() {
		spriteCount = 0;
		selectedIndex = -1;
		// -1 means no size is known until a load reads at least one sprite.
		frameWidth = -1;
		frameHeight = -1;
		xPositions = null;
		yPositions = null;
		minXs = null;
		maxXs = null;
		
		//Out with the old...
		if (frames != null && frames.length > 0) {
			try {
				for(int i=0; i<frames.length; i++) {
					frames[i] = null;
				}
			} catch (Exception err) {
			}
		}
		
		frames = null;
		System.gc();
	}

public static final void load(DataInputStream aDataInputStream, PackedResources resources) {
		// Starting from reset means a failed read never leaves the previous level's sprites in
		// place.
		reset();
		Hashtable cache = new Hashtable();
		try {
			spriteCount = aDataInputStream.readUnsignedByte();
			
			// Arrays are sized before the count check, so a count of 0 gives empty arrays and
			// every loop here runs zero times.
			frames = new Image[spriteCount];
			xPositions = new int[spriteCount];
			yPositions = new int[spriteCount];
			minXs = new int[spriteCount];
			maxXs = new int[spriteCount];
			
			if (spriteCount > 0) {
				//In with the new...
				for(int i = 0; i < spriteCount; i++) {
					// Each record is a two-byte image index then four tile bytes: x, y, min x and
					// max x. An x byte of 4 gives 88 pixels.
					int index = aDataInputStream.readUnsignedShort();
					
					if (!cache.containsKey("" + index)) {
						frames[i] = resources.getImage(index);
						cache.put("" + index, frames[i]);
					} else {
						frames[i] = (Image)cache.get("" + index);
					}
					
					xPositions[i] = 22 * aDataInputStream.readUnsignedByte();
					yPositions[i] = 22 * aDataInputStream.readUnsignedByte();
					minXs[i] = 22 * aDataInputStream.readUnsignedByte();
					maxXs[i] = 22 * aDataInputStream.readUnsignedByte();
				}
				// Only the first image is measured; every sprite is treated as that size.
				frameWidth = frames[0].getWidth();
				frameHeight = frames[0].getHeight();
			}
		} catch (Exception err) {
		}
		cache.clear();
		System.gc();
	}

	/**
	 * Shrinks a move of the selected sprite so it stops at the first other sprite on exactly the
	 * same y, clamped between 0 and amount. With the selected sprite at x 44, width 22, amount 2
	 * and a neighbour at 67: 44+22+2 > 67, so the gap is 67-22-44 = 1.
	 */
	private static int clampToNeighbor(int amount) {
		if(selectedIndex < 0 || spriteCount < 2) {
			return amount;
		}
		for(int i = 0; i < spriteCount; i++) {
			if(i == selectedIndex) {
				continue;
			}
			if(yPositions[selectedIndex] == yPositions[i]) {
				int gap;
				if(amount > 0 && xPositions[i] > xPositions[selectedIndex]) {
					if(xPositions[selectedIndex] + frameWidth + amount > xPositions[i]) {
						gap = xPositions[i] - frameWidth - xPositions[selectedIndex];
						if(gap < 0) {
							gap = 0;
						} else if(gap > amount) {
							gap = amount;
						}
						return gap;
					}
				} else if(amount < 0 && xPositions[i] < xPositions[selectedIndex]) {
					if(xPositions[selectedIndex] + amount < xPositions[i] + frameWidth) {
						gap = xPositions[i] + frameWidth - xPositions[selectedIndex];
						if(gap > 0) {
							gap = 0;
						} else if(gap < amount) {
							gap = amount;
						}
						return gap;
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Selects the first sprite whose leading edge lies strictly within 14 pixels past the moved x,
	 * and whose top or bottom edge lies strictly inside the 32-pixel band below currentY; returns
	 * 0 if none is hit.
	 */
	public static final int findHorizontalHit(int currentX, int currentY, int aMoveAmount) {
		selectedIndex = -1;
		int push = 0;
		for(int i = 0; i < spriteCount; i++) {
			if (aMoveAmount > 0) {
				if(xPositions[i] > currentX + aMoveAmount && xPositions[i] < currentX + aMoveAmount + 14) {
					if(((yPositions[i] > currentY && yPositions[i] < currentY + 32) || (yPositions[i] + frameHeight > currentY && yPositions[i] + frameHeight < currentY + 32))) {
						selectedIndex = i;
						push = xPositions[i]-(currentX + aMoveAmount + 32);
						if (push < 0) {
							push = 0;
						}
						break;
					}
				}
			} else {
				// Collision with a sprite to the left
				int right = xPositions[i] + frameWidth;
				// A move of zero also takes this branch, testing the sprite's right edge against
				// the same 14-pixel window.
				if (right > currentX + aMoveAmount && right < currentX + aMoveAmount + 14) {
					if ((yPositions[i] > currentY && yPositions[i] < currentY + 32) || (yPositions[i] + frameHeight > currentY && yPositions[i] + frameHeight < currentY + 32)) {
						selectedIndex = i;
						push = -(currentX + aMoveAmount - right);
						if (push > 0) {
							push = 0;
						}
						break;
					}
				}
			}
		}
		return push;
	}

	/**
	 * Pushes the sprite found ahead 2 pixels in the direction's sign and returns how far it moved;
	 * with no hit, or a direction of 0, it returns direction unchanged.
	 */
	public static final int slideHorizontal(int currentX, int currentY, int direction) {
		findHorizontalHit(currentX, currentY, direction);
		
		if (selectedIndex > -1) {
			if (direction > 0) {
				// A sprite stops within 2 pixels of its limit: max 132 at x 130 fails 132 > 132,
				// so RocketPool.updateAll runs and 0 is returned.
				if (maxXs[selectedIndex] > xPositions[selectedIndex] + 2) {
					// The neighbour clamp may cut the step to 1 or 0, and the caller receives that
					// reduced amount.
					int moveX = clampToNeighbor(2);
					xPositions[selectedIndex] += moveX;
					return moveX;
				} else {
					RocketPool.updateAll();
					return 0;
				}
			} else if (direction < 0) {
				if (minXs[selectedIndex] < xPositions[selectedIndex] - 2) {
					int moveX = clampToNeighbor(-2);
					xPositions[selectedIndex] += moveX;
					return moveX;
				} else {
					RocketPool.updateAll();
					return 0;
				}
			}
		}
		
		return direction;
	}

	/**
	 * Returns how far a body of width wd may move down by aMoveAmount before resting on the first
	 * sprite whose span strictly contains the body's left or right edge; with no such sprite the
	 * full amount is returned.
	 */
	public static final int findVerticalHit(int moved_x, int moved_y, int wd, int aMoveAmount) {
		selectedIndex = -1;
		for (int i = 0; i < spriteCount; i++) {
			//Collision with a sprite below
			if ((moved_x > xPositions[i] && moved_x < xPositions[i] + frameWidth) || (moved_x + wd > xPositions[i] && moved_x + wd < xPositions[i] + frameWidth)) {
				if (moved_y + aMoveAmount > yPositions[i] - 1 && moved_y + aMoveAmount < yPositions[i] + frameHeight) {
					selectedIndex = i;
					
					// Landing leaves the body one pixel above the top: from y 50 onto a top at 66
					// with a move of 20, push is 66-50-1 = 15.
					int push = yPositions[i]-moved_y-1;
					
					// A body already at or below that line gets 0, and the result never exceeds
					// aMoveAmount.
					if (push < 0) {
						push = 0;
					} else if (push > aMoveAmount) {
						push = aMoveAmount;
					}
					
					return push;
				}
			}
		}
		return aMoveAmount;
	}

	public static final void draw(Graphics g) {
		for(int i = 0; i < spriteCount; i++) {
			// Positions are world pixels; subtracting the camera offset gives screen coordinates,
			// and anchor 0 draws from the top-left corner.
			int screenX = xPositions[i] - GameLevel.cameraX;
			int screenY = yPositions[i] - GameLevel.cameraY;

			if((screenX + frameWidth > 0 || screenX < GameLevel.screenWidth) && (screenY + frameHeight > 0 || screenY < GameLevel.screenHeight)) {
				g.drawImage(frames[i], screenX, screenY, 0);
			}
		}
	}
}
