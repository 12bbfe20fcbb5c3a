/*
 * Runs a chain-shaped enemy: overlapping body segments from startX to the level's right edge bob
 * by a cyclic offset table and shift by a cyclic gap table. A head at the left end fires a ring
 * attack and loses one of 40 hits whenever the player strikes its top. paint rebuilds the live
 * chain each frame and leaves currentX and currentY at its left end, which update reads for the
 * head and ring hit boxes, so paint must run between updates. On the last hit the chain freezes
 * into per-segment positions that fall, bounce once and drop out through the floor, which sets
 * GameLevel.state to 3.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingTrack extends GameState2 {
   public Image topImage;
   public Image bodyImage;
   public Image trailImage;
   public Image ringImage;
   public Image panelImage;
   public static int[] offsetTable;
   public static int[] gapTable;
   public static int[] xPositions;
   public static int[] yPositions;
   public static int halfWidth;
   public static int topHeight;
   public static int bodyWidth;
   public static int bodyHeight;
   public static int bodyStep;
   public static int trailFrameWidth;
   public static int trailFrameHeight;
   public static int ringFrameWidth;
   public static int ringFrameHeight;
   public static int ringHalfWidth;
   public static int ringHalfHeight;
   public static int offsetCount;
   public static int gapCount;
   public static int hitsLeft;
   public static int gaugeFilled;
   public static int gaugeEmpty;
   public static int panelHalfHeight;
   public static int panelFrame = 0;
   public static int tick;
   public static int startX;
   public static int baseY;
   public static int offsetIndex;
   public static int gapIndex;
   public static int currentX;
   public static int currentY;
   public static int trailFrame = 0;
   public static int ringFrame = -1;
   public static int scrollFrame = 0;
   public static int spawnCountdown;
   public static int state;
   public static int stateTimer;
   public static int segmentCount;
   public static int hitThreshold;
   public static int velocity;
   public static boolean inRange = false;
   public static boolean hitFlag = false;

   /**
    * The head sheet holds two frames side by side (alive at trailFrame 0, destroyed at 1),
    * segments step bodyWidth-4 so neighbours overlap by 4 pixels, the ring sheet has five frames
    * and the trail sheet six.
    */
   public ScrollingTrack(PackedResources resources) {
      hitFlag = false;
      topImage = resources.getImage(41);
      halfWidth = topImage.getWidth() / 2;
      topHeight = topImage.getHeight();
      bodyImage = resources.getImage(42);
      bodyWidth = bodyImage.getWidth();
      bodyHeight = bodyImage.getHeight();
      bodyStep = bodyWidth - 4;
      ringImage = resources.getImage(43);
      ringFrameWidth = ringImage.getWidth() / 5;
      ringFrameHeight = ringImage.getHeight();
      ringHalfWidth = ringFrameWidth / 2;
      ringHalfHeight = ringFrameHeight / 2;
      trailImage = resources.getImage(44);
      trailFrameWidth = trailImage.getWidth() / 6;
      trailFrameHeight = trailImage.getHeight();
      hitThreshold = 66;
      panelImage = resources.getImage(23);
      panelHalfHeight = panelImage.getHeight() / 2;
      // Entries 45 and 46 each hold a count byte followed by that many unsigned bytes; a read
      // failure is swallowed, leaving unread slots at zero.
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resources.getEntry(45)));

      try {
         offsetCount = stream.readUnsignedByte();
         offsetTable = new int[offsetCount];

         for(int index = 0; index < offsetCount; ++index) {
            offsetTable[index] = stream.readUnsignedByte();
         }
      } catch (Exception e) {
      }

      System.gc();
      DataInputStream gapStream = new DataInputStream(new ByteArrayInputStream(resources.getEntry(46)));

      try {
         gapCount = gapStream.readUnsignedByte();
         gapTable = new int[gapCount];

         for(int index = 0; index < gapCount; ++index) {
            gapTable[index] = gapStream.readUnsignedByte();
         }
      } catch (Exception e) {
      }

      int maxOffset = -1;

      for(int index = 0; index < offsetCount; ++index) {
         if (offsetTable[index] > maxOffset) {
            maxOffset = offsetTable[index];
         }
      }

      offsetIndex = 0;
      int maxGap = -1;

      // gapIndex starts at the first occurrence of the largest gap.
      for(int index = 0; index < gapCount; ++index) {
         if (gapTable[index] > maxGap) {
            maxGap = gapTable[index];
            gapIndex = index;
         }
      }

      // Sets baseY so that a ring drawn 11 pixels below the lowest segment ends at y 165, since
      // baseY + maxOffset + 11 + ringFrameHeight = 165.
      baseY = 165 - ringFrameHeight - 11 - maxOffset;
      startX = GameLevel.levelWidth - halfWidth - maxGap;
      System.gc();
   }

   public final void release() {
      topImage = null;
      bodyImage = null;
      ringImage = null;
      trailImage = null;
      panelImage = null;
      offsetTable = null;
      gapTable = null;
      xPositions = null;
      yPositions = null;
   }

   /**
    * Ignores the stream and resets to waiting, with a 20 to 69 update delay before the first ring,
    * 40 hits and a full gauge.
    */
   public final void load(DataInputStream stream) {
      hitFlag = false;
      state = 0;
      stateTimer = 0;
      trailFrame = 0;
      ringFrame = -1;
      GameLevel.exitOpen = false;
      spawnCountdown = 20 + ((GameView)GameLevel.m).randomInt(50);
      hitsLeft = 40;
      gaugeFilled = panelImage.getWidth();
      gaugeEmpty = 0;
      inRange = false;
   }

   public final void update() {
      ++tick;
      // Every fifth update flips the gauge row. Once the Walker comes within 65 pixels of x 105,
      // the trail also advances, playing frames 0 to 2 once and then looping 3 to 5. inRange
      // latches, so moving away does not stop it.
      if (tick > 4) {
         tick = 0;
         panelFrame = 1 - panelFrame;
         int distance = 105 - Walker.posX;
         if (!inRange) {
            inRange = distance < hitThreshold && distance > -hitThreshold;
         } else {
            ++scrollFrame;
            if (scrollFrame > 5) {
               scrollFrame = 3;
            }
         }
      }

      // state 0: waiting, 1: ring attack, 2: destroyed and falling
      if (state == 0) {
         // While alive, both table indices advance one slot per update, so the bobbing pattern
         // moves one segment along the chain each update. A single subtraction wraps them, because
         // they pass the end by only one.
         ++offsetIndex;
         if (offsetIndex > offsetCount - 1) {
            offsetIndex -= offsetCount;
         }

         ++gapIndex;
         if (gapIndex > gapCount - 1) {
            gapIndex -= gapCount;
         }

         // When the countdown runs out, the ring attack starts at frame 0.
         --spawnCountdown;
         if (spawnCountdown < 1) {
            state = 1;
            stateTimer = 0;
            ringFrame = 0;
            trailFrame = 0;
            Main.soundPlayer.play(4, GW.gw.sound);
         }
      } else if (state == 1) {
         ++offsetIndex;
         if (offsetIndex > offsetCount - 1) {
            offsetIndex -= offsetCount;
         }

         ++gapIndex;
         if (gapIndex > gapCount - 1) {
            gapIndex -= gapCount;
         }

         // Each ring frame lasts two updates; after frame 4 the attack ends and a new 20 to 69
         // update countdown begins.
         ++stateTimer;
         if (stateTimer > 1) {
            ++ringFrame;
            stateTimer = 0;
         }

         if (ringFrame > 4) {
            state = 0;
            ringFrame = -1;
            spawnCountdown = 20 + ((GameView)GameLevel.m).randomInt(50);
         }

         // Damage is tested once on entering frames 2 and 3, so at most twice per attack, on the
         // central half of the ring frame: a 40x32 frame gives a 20x16 box inset by 10 and 8.
         if ((ringFrame == 2 || ringFrame == 3) && stateTimer == 0) {
            int ringX = currentX + bodyStep - 86 + ringHalfWidth / 2;
            int ringY = currentY + 11 + ringHalfHeight / 2;
            if (Walker.overlaps(ringX, ringY, ringHalfWidth, ringHalfHeight)) {
               GameLevel.takeDamage(33, ringX, ringHalfWidth);
            }

            Player2.markCollision(ringX, ringY, ringHalfWidth, ringHalfHeight);
         }
      } else if (state == 2) {
         // Destroyed: a ring already in progress finishes its frames.
         if (ringFrame > -1) {
            ++ringFrame;
            if (ringFrame > 4) {
               ringFrame = -1;
            }
         }

         // Only segment 0, the left end, is simulated; its velocity starts at -12 (upward) and
         // gains 1 per update up to 12.
         int nextY = yPositions[0];
         if (velocity < 12) {
            ++velocity;
         }

         if (velocity > 0) {
            int step = velocity;
            // Until the first landing, downward motion is limited to the free distance from
            // TileMap.slideDistance in direction 4. A shorter distance means the floor was
            // reached, so the shake lasts that many frames and the speed reverses at three
            // quarters, e.g. 12 becomes -9. After that the floor is never tested again.
            if (!hitFlag && (step = TileMap.slideDistance(xPositions[0], yPositions[0], bodyWidth, bodyHeight, 4, velocity)) < velocity) {
               GameLevel.shakeFrames = step;
               velocity = -velocity * 3 / 4;
               hitFlag = true;
            }

            // Below levelHeight+22 the segment stops moving down, and once it is there after the
            // bounce GameLevel.state becomes 3.
            if (nextY < GameLevel.levelHeight + 22) {
               nextY += step;
            }
         } else {
            nextY += velocity;
         }

         if (nextY >= GameLevel.levelHeight + 22 && hitFlag) {
            GameLevel.state = 3;
         }

         // Each segment takes its left neighbour's previous y, so the chain follows segment 0 one
         // update per segment like a falling rope, while x positions stay fixed.
         for(int segment = segmentCount - 2; segment > -1; --segment) {
            yPositions[segment + 1] = yPositions[segment];
         }

         yPositions[0] = nextY;
      }

      // While alive, touching the head box costs the Walker 33. A player hit on its top 6 pixels
      // costs one of 40 hits with a 4-frame shake, e.g. a 60-pixel gauge at 30 hits shows 45
      // pixels.
      if (state != 2) {
         int headX = currentX + bodyStep - 34;
         int headY = currentY - 8;
         if (Walker.overlaps(headX, headY, halfWidth, topHeight)) {
            GameLevel.takeDamage(33, headX, halfWidth);
         }

         if (Player2.checkHeadHit(headX, headY, halfWidth, 6)) {
            --hitsLeft;
            gaugeFilled = panelImage.getWidth() * hitsLeft / 40;
            gaugeEmpty = panelImage.getWidth() - gaugeFilled;
            GameLevel.shakeFrames = 4;
            // The killing hit shows the destroyed head, opens the exit and snapshots the chain
            // exactly as paint lays it out, with the rightmost segment at the last index and the
            // left end at index 0.
            if (hitsLeft < 1) {
               Main.soundPlayer.play(8, GW.gw.sound);
               state = 2;
               trailFrame = 1;
               GameLevel.exitOpen = true;
               stateTimer = 100;
               velocity = -12;
               segmentCount = 1 + (GameLevel.levelWidth - startX) / bodyStep;
               int offsetPos;
               if ((offsetPos = offsetIndex - segmentCount) < 0) {
                  offsetPos += offsetCount;
               }

               xPositions = new int[segmentCount];
               yPositions = new int[segmentCount];
               currentX = startX + segmentCount * bodyStep + gapTable[gapIndex];
               currentY = 0;

               for(int segment = segmentCount - 1; segment > -1; --segment) {
                  currentY = baseY + offsetTable[offsetPos];
                  xPositions[segment] = currentX;
                  yPositions[segment] = currentY;
                  currentX -= bodyStep;
                  ++offsetPos;
                  if (offsetPos > offsetCount - 1) {
                     offsetPos -= offsetCount;
                  }
               }
            }
         }
      }

   }

   /**
    * Draws the trail at the fixed world point (105, 44), and only while GameLevel.phase is below
    * 2.
    */
   public final void paint(Graphics graphics) {
      int cameraX = GameLevel.cameraX;
      int cameraY = GameLevel.cameraY;
      int screenHeight = GameLevel.screenHeight;
      int screenWidth = GameLevel.screenWidth;
      if (GameLevel.phase < 2 && scrollFrame > -1) {
         if (105 + trailFrameWidth - cameraX > 0 || 105 - cameraX < screenWidth) {
            if (44 + trailFrameHeight - cameraY > 0 || 44 - cameraY < screenHeight) {
               graphics.setClip(105 - cameraX, 44 - cameraY, trailFrameWidth, trailFrameHeight);
               graphics.drawImage(trailImage, 105 - cameraX - scrollFrame * trailFrameWidth, 44 - cameraY, 0);
            }
         }
      }

      // Destroyed: segments draw from the right end down to index 0, then the head at segment 0's
      // offset.
      if (state == 2) {
         graphics.setClip(0, 0, ((GameView)GameLevel.m).screenWidth, ((GameView)GameLevel.m).screenHeight);

         for(int segment = segmentCount - 1; segment > -1; --segment) {
            if (xPositions[segment] + bodyWidth - cameraX > 0 || xPositions[segment] - cameraX < screenWidth) {
               if (yPositions[segment] + bodyHeight - cameraY > 0 || yPositions[segment] - cameraY < screenHeight) {
                  graphics.drawImage(bodyImage, xPositions[segment] - cameraX, yPositions[segment] - cameraY, 0);
               }
            }
         }

         int headX = xPositions[0] + bodyStep - 34 - cameraX;
         int headY = yPositions[0] - 8 - cameraY;
         if (headX + halfWidth > 0 || headX < screenWidth) {
            if (headY + topHeight > 0 || headY < screenHeight) {
               graphics.setClip(headX, headY, halfWidth, topHeight);
               graphics.drawImage(topImage, headX - trailFrame * halfWidth, headY, 0);
            }
         }

      } else {
         // The count covers startX to the level edge, e.g. width 480, startX 400 and bodyStep 20
         // give 5 segments. Drawing starts at the right end, shifted by the current gap, and reads
         // the offset table from count slots behind offsetIndex, so the leftmost segment uses the
         // slot just before it.
         int count = 1 + (GameLevel.levelWidth - startX) / bodyStep;
         int offsetPos;
         if ((offsetPos = offsetIndex - count) < 0) {
            offsetPos += offsetCount;
         }

         currentX = startX + count * bodyStep + gapTable[gapIndex];
         currentY = 0;
         graphics.setClip(0, 0, ((GameView)GameLevel.m).screenWidth, ((GameView)GameLevel.m).screenHeight);

         for(int segment = 0; segment < count; ++segment) {
            currentY = baseY + offsetTable[offsetPos];
            if (currentX + bodyWidth - cameraX > 0 || currentX - cameraX < screenWidth) {
               if (currentY + bodyHeight - cameraY > 0 || currentY - cameraY < screenHeight) {
                  graphics.drawImage(bodyImage, currentX - cameraX, currentY - cameraY, 0);
               }
            }

            currentX -= bodyStep;
            ++offsetPos;
            if (offsetPos > offsetCount - 1) {
               offsetPos -= offsetCount;
            }
         }

         // The loop leaves currentX one step left of the last segment and currentY at that
         // segment's y; the head draws from these, and update reuses them for its hit boxes.
         int headX = currentX + bodyStep - 34 - cameraX;
         int headY = currentY - 8 - cameraY;
         if (headX + halfWidth > 0 || headX < screenWidth) {
            if (headY + topHeight > 0 || headY < screenHeight) {
               graphics.setClip(headX, headY, halfWidth, topHeight);
               graphics.drawImage(topImage, headX - trailFrame * halfWidth, headY, 0);
            }
         }

      }
   }

   /**
    * Draws frame ringFrame at the same offset from currentX and currentY that update uses for the
    * ring hit box.
    */
   public final void paintFront(Graphics graphics) {
      if (ringFrame > -1) {
         int ringX = currentX + bodyStep - 86 - GameLevel.cameraX;
         int ringY = currentY + 11 - GameLevel.cameraY;
         if (ringX + ringFrameWidth > 0 || ringX < GameLevel.screenWidth) {
            if (ringY + ringFrameHeight > 0 || ringY < GameLevel.screenHeight) {
               graphics.setClip(ringX, ringY, ringFrameWidth, ringFrameHeight);
               graphics.drawImage(ringImage, ringX - ringFrame * ringFrameWidth, ringY, 0);
            }
         }
      }

   }

   /**
    * Uses the same layout as the enemy meter: the right-aligned gauge keeps its rightmost
    * gaugeFilled pixels, emptying from the left, and panelFrame alternates its two rows every five
    * updates.
    */
   public final void paintHud(Graphics graphics) {
      graphics.setClip(GameLevel.screenWidth - 2 - gaugeFilled, GameLevel.screenHeight - 2 - panelHalfHeight, gaugeFilled, panelHalfHeight);
      graphics.drawImage(panelImage, GameLevel.screenWidth - 2 - gaugeFilled - gaugeEmpty, GameLevel.screenHeight - 2 - (1 + panelFrame) * panelHalfHeight, 0);
   }
}
