/*
 * Builds a level's scenery and actors from resource streams. createTileLayer reads a grid of tile
 * indices and copies each listed 22-pixel tile from the bg sheets into successive slots of the
 * packed image, 16 per row, then wraps that image in a TiledLayer. loadObjects reads a count, then
 * one type-tagged record per actor, creating the matching Sprite subclass with images shared
 * through a per-call cache. Both swallow any exception, so a bad stream yields null or a partly
 * built result.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class LevelLoader {

public static final TiledLayer createTileLayer(int levelNumber, Image packedImage) {
		TiledLayer cells = null;
		DataInputStream dios = null;
		try {
			// The path is absolute, so level 3 reads /3.bg.
			dios = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/" + levelNumber + ".bg"));
			// Header is column and row counts, one unsigned byte each, followed by cols*rows cell
			// indices in row-major order.
			int cols = dios.readUnsignedByte();
			int rows = dios.readUnsignedByte();
			
			int[] indices = new int[cols*rows];
			for(int i=0; i<indices.length; i++) {
				indices[i] = dios.readUnsignedByte();
			}
			int count = dios.readUnsignedByte();
			Graphics g = packedImage.getGraphics();
			Image image = null;
			int lastBg = -1;
			for(int i=0; i<count; i++) {
				// tileId packs sheet and position: 237 gives sheet 2, column 7, row 3, so the
				// source offset is (154, 66).
				int tileId = dios.readUnsignedShort();
				int bg = tileId / 100;
				int x = 22 * ((tileId % 100) % 10);
				int y = 22 * ((tileId % 100) / 10);
				// A sheet is loaded only when the sheet number changes. A failed load leaves image
				// null, so that tile is skipped.
				if (bg != lastBg) {
					lastBg = bg;
					try {
						image = null;
						System.gc();
						image = Image.createImage("/bg" + bg);
						System.gc();
					} catch (Exception err) {
					}
				}
				if (image != null) {
					// Tile i goes to slot (i%16, i/16), so i=17 lands at (22, 22); clipping to the
					// slot and offsetting the sheet by the source position copies exactly one
					// tile.
					g.setClip((i % 16) * 22,(i / 16) * 22,22,22);
					g.drawImage(image, (i % 16) * 22 - x,(i / 16) * 22 - y, 0);
				}
				System.gc();
			}
			dios.close();
			// The clip is reset so later drawing on the packed image is not confined to the last
			// slot.
			g.setClip(0,0,packedImage.getWidth(),packedImage.getHeight());
			System.gc();
			
			// TiledLayer numbers tiles from 1, so cell value 0 stays empty and value n shows the
			// tile written to slot n-1.
			cells = new TiledLayer(cols, rows, packedImage, 22, 22);
			int counter = 0;
			for(int y=0; y<rows; y++) {
				for(int x=0; x<cols; x++) {
					cells.setCell(x,y,indices[counter]);
					counter++;
				}
			}
		} catch (Exception err) {
		}
		System.gc();
		return cells;
	}
	
	/**
	 * Values below 100 are whole seconds and values from 100 up are tenths, both returned in
	 * milliseconds: 5 gives 5000 and 125 gives 2500.
	 */
	private static int decodeTime(int amount) {
		int offset, multiplier;
		
		if (amount < 100) {
			offset = amount;
			multiplier = 1000;
		} else {
			offset = amount - 100;
			multiplier = 100;
		}
		
		return offset*multiplier;
	}

	public static final Sprite[] loadObjects(DataInputStream dios, PackedResources imageResources, GameLevel canvas) {
		// Earlier sprites and actors are dropped before reading, even if the read then fails.
		Sprite.clearAll();
		
		Sprite[] objects = null;
		
		GameLevel.clearActors();
		
		Hashtable cache = new Hashtable();
		
		try {
			int count = dios.readUnsignedByte();
			// A count of zero returns null rather than an empty array.
			if (count > 0) {
				objects = new Sprite[count];
				for(int i = 0; i < count; i++) {
					int type = dios.readUnsignedByte();
					
					// Types 1 and 4 share a three-byte record: two parameters and an encoded spawn
					// time.
					if (type == 1 || type == 4) {
						int param1 = dios.readUnsignedByte();
						int param2 = dios.readUnsignedByte();
						int spawnTime = dios.readUnsignedByte();
						
						if (type == 1) {
							objects[i] = new PursuingSprite(loadCachedImage(cache, imageResources, 0), param1, param2, decodeTime(spawnTime));
						} else if (type == 4) {
							objects[i] = new TimedEnemy(loadCachedImage(cache, imageResources, 5), param1, param2, decodeTime(spawnTime));
						}
						
					} else if (type == 2 || type == 3) {
						// Types 2 and 3 share a six-byte record whose bytes, times included, are
						// passed on undecoded.
						int sX = dios.readUnsignedByte();
						int sY = dios.readUnsignedByte();
						int dX = dios.readUnsignedByte();
						int dY = dios.readUnsignedByte();
						int sT = dios.readUnsignedByte();
						int dT = dios.readUnsignedByte();
						
						if (type == 2) {
							objects[i] = new WaveMonster(loadCachedImage(cache, imageResources, 27), sX, sY, dX, dY, sT, dT);
						} else if (type == 3) {
							objects[i] = new PatrolEnemy(loadCachedImage(cache, imageResources, 10), sX, sY, dX, dY, sT, dT);
						}
					} else if (type == 5) {
						// Type 5 carries its own two-byte image index; every other type uses a
						// fixed resource index.
						int imageId = dios.readUnsignedShort();
						int sX = dios.readUnsignedByte();
						int sY = dios.readUnsignedByte();
						
						objects[i] = new Collectible(loadCachedImage(cache, imageResources, imageId), sX, sY);
					} else if (type == 6) {
						int sX = dios.readUnsignedByte();
						int sY = dios.readUnsignedByte();
						
						objects[i] = new BounceSprite(loadCachedImage(cache, imageResources, 25), sX, sY);
					}
					//type 7 = patrol hazard
					else if (type == 7) {
						int sX = dios.readUnsignedByte();
						int sY = dios.readUnsignedByte();
						int sI = dios.readUnsignedByte();
						int sM = dios.readUnsignedByte();
						int sUp = dios.readUnsignedByte();
						int sDown = dios.readUnsignedByte();
						
						// sI picks the start state, the decoded sM becomes the first countdown,
						// and sUp and sDown become the durations used after each phase change.
						objects[i] = new PatrolHazard(loadCachedImage(cache, imageResources, 16), sX, sY, sI, decodeTime(sM), decodeTime(sUp), decodeTime(sDown));
					}
				}
			}
		} catch (Exception err) {
		}
		// Only the lookup table is emptied; the created sprites still hold their images.
		cache.clear();
		System.gc();
		return objects;
	}

	/**
	 * Keys are the index as a string, so each resource index is fetched from PackedResources at
	 * most once per loadObjects call.
	 */
	private static Image loadCachedImage(Hashtable cache, PackedResources resources, int resourceIndex) {
		Image img = null;
		if (!cache.containsKey("" + resourceIndex)) {
			img = resources.getImage(resourceIndex);
			cache.put("" + resourceIndex, img);
		} else {
			img = (Image)cache.get("" + resourceIndex);
		}
		return img;
	}
}
