/*
 * Runs a walking enemy that paces left from maxX to a random target, throws two gravity-bound
 * projectiles, walks back and repeats, until 20 head hits start a burst-filled destruction
 * sequence that opens the level exit. Every field is static and is shared by update, paint,
 * paintFront and paintHud. The constructor must run before load, and load before the first update.
 * Projectile slots move through status 7 (flight, coordinates in tenths of a pixel), 8 (burst,
 * coordinates in whole pixels) and 9 (inactive), while the body moves through phases 1 to 6.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyField extends GameState2 {
   public static Image gaugeImage;
   public static Image spriteImage;
   public static Image burstImage;
   public static Image meterImage;
   public static int spriteFrameWidth;
   public static int spriteFrameHeight;
   public static int spriteWidth;
   public static int spriteHeight;
   public static int burstFrameWidth;
   public static int burstFrameHeight;
   public static int[] posX;
   public static int[] posY;
   public static int[] velX;
   public static int[] velY;
   public static int[] frameIndex;
   public static int[] status;
   public static int[] partX;
   public static int[] partY;
   public static int[] partFrame;
   public static int minX;
   public static int maxX;
   public static int targetX;
   public static int currentX;
   public static int currentY;
   public static int phase;
   public static int lives;
   public static int meterWidth;
   public static int meterFilled;
   public static int meterHalfHeight;
   public static int flip = 0;
   public static int tickCount;
   public static int timer;
   public static int counter;
   public static int frameTick;
   public static int animFrame;

   /**
    * Slices image 3 into seven equal body frames, which update uses as walking 0-2, throwing 3-4
    * and destroyed 5-6. Image 20 is a single projectile frame, the extra sheet holds eight burst
    * frames, and image 23 stacks two meter rows vertically. Both shot slots start at status 9, so
    * nothing flies or draws before the first throw.
    */
   public EnemyField(PackedResources resources) {
      gaugeImage = resources.getImage(3);
      spriteFrameWidth = gaugeImage.getWidth() / 7;
      spriteFrameHeight = gaugeImage.getHeight();
      spriteImage = resources.getImage(20);
      spriteWidth = spriteImage.getWidth();
      spriteHeight = spriteImage.getHeight();
      burstImage = Assets.extraSheet;
      burstFrameWidth = burstImage.getWidth() / 8;
      burstFrameHeight = burstImage.getHeight();
      meterImage = resources.getImage(23);
      meterHalfHeight = meterImage.getHeight() / 2;
      posX = new int[2];
      posY = new int[2];
      velX = new int[2];
      velY = new int[2];
      status = new int[2];
      frameIndex = new int[2];
      status[0] = 9;
      status[1] = 9;
      partX = new int[4];
      partY = new int[4];
      partFrame = new int[4];
   }

   /**
    * Resets per-level state: partFrame -1 keeps the four death bursts hidden until destruction,
    * and 20 lives gives a full meter.
    */
   public final void load(DataInputStream stream) {
      for(int part = 0; part < 4; ++part) {
         partFrame[part] = -1;
      }

      lives = 20;
      meterWidth = meterImage.getWidth();
      meterFilled = 0;
      tickCount = 0;

      // Three bytes give two tile columns and a tile row in 22-pixel tiles. maxX subtracts the
      // frame width so the right edge lands on the column boundary, and currentY rests the
      // sprite's bottom on the row's last pixel, e.g. row 5 gives 131 minus the frame height. A
      // read failure is swallowed and leaves the previous bounds.
      try {
         minX = 22 * stream.readUnsignedByte();
         maxX = 22 * stream.readUnsignedByte() - spriteFrameWidth;
         currentX = maxX;
         currentY = stream.readUnsignedByte() * 22 + 22 - 1 - spriteFrameHeight;
      } catch (Exception e) {
      }

      // Starts walking left from maxX toward a random target in minX..maxX-1, with the exit closed
      // until destruction reopens it.
      phase = 4;
      targetX = minX + ((GameView)GameLevel.m).randomInt(maxX - minX);
      GameLevel.exitOpen = false;
   }

   /**
    * After this, every array access in update and the paint methods fails until the constructor
    * runs again.
    */
   public final void release() {
      burstImage = null;
      spriteImage = null;
      gaugeImage = null;
      meterImage = null;
      status = null;
      velX = null;
      velY = null;
      posX = null;
      posY = null;
      frameIndex = null;
      partX = null;
      partY = null;
      partFrame = null;
   }

   public final void update() {
      // frameTick wraps every five updates; each wrap flips the meter row and is the moment
      // walking and death frames advance.
      ++frameTick;
      if (frameTick > 4) {
         frameTick = 0;
         flip = 1 - flip;
      }

      // status 7: projectile in flight, 8: exploding, 9: inactive
      for(int shot = 0; shot < 2; ++shot) {
         // Positions and velocities are in tenths of a pixel, so x and y are the pixel corner used
         // for tile tests.
         if (status[shot] == 7) {
            int x = posX[shot] / 10;
            int y = posY[shot] / 10;
            // Direction codes for TileMap.canMove are 2 leftward and 1 rightward here, 8 upward
            // and 4 downward below; the step is the pixel distance probed.
            int dirX = velX[shot] < 0 ? 2 : 1;
            int stepX;
            if ((stepX = velX[shot] / 10) < 0) {
               stepX = -stepX;
            }

            // A velocity under ten tenths still gets a unit probe with the velocity's sign instead
            // of a zero-length test.
            if (stepX == 0 && velX[shot] != 0) {
               stepX = velX[shot] < 0 ? -1 : 1;
            }

            boolean canMoveX = TileMap.canMove(x, y, spriteWidth, spriteHeight, dirX, stepX);
            int dirY = velY[shot] < 0 ? 8 : 4;
            int stepY;
            if ((stepY = velY[shot] / 10) < 0) {
               stepY = -stepY;
            }

            if (stepY == 0 && velY[shot] != 0) {
               stepY = velY[shot] < 0 ? -1 : 1;
            }

            boolean canMoveY = TileMap.canMove(x, y, spriteWidth, spriteHeight, dirY, stepY);
            // Both axes must be clear and the shot must not touch the Walker, otherwise it bursts
            // this tick.
            if (canMoveY && canMoveX && !Walker.overlaps(x, y, spriteWidth, spriteHeight)) {
               posX[shot] += velX[shot];
               posY[shot] += velY[shot];
               // Drag: a leftward velocity loses one tenth per tick and clamps at zero, e.g. -45
               // stops after 45 ticks.
               if (velX[shot] < 0) {
                  ++velX[shot];
                  if (velX[shot] > 0) {
                     velX[shot] = 0;
                  }
               }

               // Gravity adds 15 tenths per tick while velY is under 90, so fall speed tops out
               // between 90 and 104; e.g. -30 runs -15, 0, ..., 75, 90 and then holds.
               if (velY[shot] < 90) {
                  velY[shot] += 15;
               }

               // A shot is retired here only when it is both outside the level horizontally and
               // below its bottom edge.
               if (posX[shot] / 10 < -spriteWidth || posX[shot] / 10 > GameLevel.levelWidth) {
                  if (posY[shot] / 10 > GameLevel.levelHeight) {
                     status[shot] = 9;
                  }
               }
            } else {
               // Status 8 converts the coordinates from tenths to pixels and centres the burst
               // frame on the shot, e.g. a 24-pixel burst over an 8-pixel shot moves 8 left;
               // paintFront depends on this unit change.
               Main.soundPlayer.play(2, GW.gw.sound);
               status[shot] = 8;
               posX[shot] = posX[shot] / 10 - (burstFrameWidth - spriteWidth) / 2;
               posY[shot] = posY[shot] / 10 - (burstFrameHeight - spriteHeight) / 2;
               if (Walker.overlaps(posX[shot], posY[shot], burstFrameWidth, burstFrameHeight)) {
                  GameLevel.takeDamage(33, posX[shot], burstFrameWidth);
               }

               Player2.markCollision(posX[shot], posY[shot], burstFrameWidth, burstFrameHeight);
               frameIndex[shot] = 0;
               GameLevel.shakeFrames = 5 + ((GameView)GameLevel.m).randomInt(3);
            }
         } else if (status[shot] == 8) {
            // Each burst frame shows for one update, and after frame 7 the slot frees, matching
            // the eight-frame sheet.
            ++frameIndex[shot];
            if (frameIndex[shot] > 7) {
               status[shot] = 9;
            }
         }
      }

      // phase 1: shots out, 2: throwing, 3: walking back, 4: walking to target, 5: hit, 6: destroyed
      if (phase == 1) {
         // Holds the throw pose for ten updates, then drops to frame 0; the phase ends only when
         // both shots are inactive, sending the enemy back toward maxX.
         ++counter;
         if (counter > 10) {
            animFrame = 0;
         }

         if (status[0] == 9 && status[1] == 9) {
            phase = 3;
         }
      } else if (phase == 2) {
         // Entered with animFrame 3, so frame 4 shows for one update before both shots launch from
         // the per-slot offsets at 3.0 to 6.9 pixels per tick leftward and 3.0 to 4.9 upward.
         if (animFrame > 3) {
            for(int shot = 0; shot < 2; ++shot) {
               posX[shot] = 10 * (currentX + AnimationData.launchOffsetX[shot]);
               posY[shot] = 10 * (currentY + AnimationData.launchOffsetY[shot]);
               velX[shot] = -(30 + ((GameView)GameLevel.m).randomInt(40));
               velY[shot] = -(30 + ((GameView)GameLevel.m).randomInt(20));
               status[shot] = 7;
            }

            phase = 1;
            counter = 0;
         } else {
            ++animFrame;
         }
      } else if (phase == 3) {
         // Walks right 4 pixels per update, cycling walk frames 0 to 2 on each frameTick wrap;
         // reaching maxX picks a fresh target and turns around.
         currentX += 4;
         if (frameTick == 0) {
            ++animFrame;
            if (animFrame > 2) {
               animFrame = 0;
            }
         }

         if (currentX >= maxX) {
            currentX = maxX;
            phase = 4;
            targetX = minX + ((GameView)GameLevel.m).randomInt(maxX - minX);
         }
      } else if (phase == 4) {
         // On reaching or passing targetX it snaps there and starts the throw on frame 3.
         currentX -= 4;
         if (frameTick == 0) {
            ++animFrame;
            if (animFrame > 2) {
               animFrame = 0;
            }
         }

         if (currentX <= targetX) {
            currentX = targetX;
            animFrame = 3;
            phase = 2;
         }
      } else if (phase == 5) {
         // timer indexes AnimationData.hitOffsetsY in paint and leaves phase 5 before reaching
         // hitOffsetCount, keeping that lookup in range.
         ++timer;
         if (timer > AnimationData.hitOffsetCount - 1) {
            phase = 1;
            animFrame = 0;
         }
      } else if (phase == 6) {
         // The exit opens exactly at the 80th update of phase 6, and each burst starting its frame
         // 0 sets a 5 to 9 frame shake.
         ++tickCount;
         if (tickCount == 80) {
            GameLevel.exitOpen = true;
         }

         for(int part = 0; part < 4; ++part) {
            if (partFrame[part] == 0) {
               GameLevel.shakeFrames = 5 + ((GameView)GameLevel.m).randomInt(5);
            }

            ++partFrame[part];
         }

         // Before tick 80, each burst past frame 7 respawns at a random point over the body, so
         // explosions keep coming; afterwards the bursts run out and the body alternates frames 5
         // and 6.
         if (tickCount < 80) {
            for(int part = 0; part < 4; ++part) {
               if (partFrame[part] > 7) {
                  partX[part] = currentX + ((GameView)GameLevel.m).randomInt(spriteFrameWidth) - burstFrameWidth / 2;
                  partY[part] = currentY + ((GameView)GameLevel.m).randomInt(spriteFrameHeight) - burstFrameHeight / 2;
                  partFrame[part] = 0;
                  Main.soundPlayer.play(2, GW.gw.sound);
               }
            }
         } else if (frameTick == 0) {
            ++animFrame;
            if (animFrame > 6) {
               animFrame = 5;
            }
         }
      }

      // Each hit costs a life and shrinks the meter proportionally, e.g. a 60-pixel meter at 15
      // lives shows 45 pixels with meterFilled 15. The last life starts all four bursts and phase
      // 6; any other hit restarts the phase 5 wobble.
      if (phase != 6 && Player2.checkHeadHit(currentX, currentY, spriteFrameWidth, spriteFrameHeight)) {
         timer = 0;
         --lives;
         meterWidth = meterImage.getWidth() * lives / 20;
         meterFilled = meterImage.getWidth() - meterWidth;
         if (lives < 1) {
            for(int part = 0; part < 4; ++part) {
               partFrame[part] = 0;
               partX[part] = currentX + ((GameView)GameLevel.m).randomInt(spriteFrameWidth) - burstFrameWidth / 2;
               partY[part] = currentY + ((GameView)GameLevel.m).randomInt(spriteFrameHeight) - burstFrameHeight / 2;
            }

            animFrame = 5;
            phase = 6;
            Main.soundPlayer.play(8, GW.gw.sound);
         } else {
            phase = 5;
         }
      }

   }

   /**
    * Clips to one frame and shifts the sheet left by animFrame frame widths so only the current
    * frame shows, adding the vertical hit offset during phase 5.
    */
   public final void paint(Graphics graphics) {
      int cameraX = GameLevel.cameraX;
      int cameraY = GameLevel.cameraY;
      int screenHeight = GameLevel.screenHeight;
      int screenWidth = GameLevel.screenWidth;
      int drawY = phase == 5 ? currentY + AnimationData.hitOffsetsY[timer] : currentY;
      if (currentX + spriteFrameWidth - cameraX > 0 || currentX - cameraX < screenWidth) {
         if (drawY + spriteFrameHeight - cameraY > 0 || drawY - cameraY < screenHeight) {
            graphics.setClip(currentX - cameraX, drawY - cameraY, spriteFrameWidth, spriteFrameHeight);
            graphics.drawImage(gaugeImage, currentX - cameraX - animFrame * spriteFrameWidth, drawY - cameraY, 0);
         }
      }
   }

   public final void paintFront(Graphics graphics) {
      int cameraX = GameLevel.cameraX;
      int cameraY = GameLevel.cameraY;
      int screenHeight = GameLevel.screenHeight;
      int screenWidth = GameLevel.screenWidth;

      // Flying shots divide their tenths down and draw with a full-screen clip, while bursts use
      // their already converted pixel coordinates and a one-frame clip.
      for(int shot = 0; shot < 2; ++shot) {
         if (status[shot] == 7) {
            int drawX = posX[shot] / 10 - cameraX;
            int drawY = posY[shot] / 10 - cameraY;
            if (drawX + spriteWidth > 0 || drawX < screenWidth) {
               if (drawY + spriteHeight > 0 || drawY < screenHeight) {
                  graphics.setClip(0, 0, ((GameView)GameLevel.m).screenWidth, ((GameView)GameLevel.m).screenHeight);
                  graphics.drawImage(spriteImage, drawX, drawY, 0);
               }
            }
         } else if (status[shot] == 8 && (posX[shot] + burstFrameWidth - cameraX > 0 || posX[shot] - cameraX < screenWidth)) {
            if (posY[shot] + burstFrameHeight - cameraY > 0 || posY[shot] - cameraY < screenHeight) {
               graphics.setClip(posX[shot] - cameraX, posY[shot] - cameraY, burstFrameWidth, burstFrameHeight);
               graphics.drawImage(burstImage, posX[shot] - cameraX - frameIndex[shot] * burstFrameWidth, posY[shot] - cameraY, 0);
            }
         }
      }

      // Death bursts draw only for frames 0..7, so -1 before death and values past 7 after tick 80
      // stay hidden.
      for(int part = 0; part < 4; ++part) {
         if (partFrame[part] > -1 && partFrame[part] < 8) {
            graphics.setClip(partX[part] - cameraX, partY[part] - cameraY, burstFrameWidth, burstFrameHeight);
            graphics.drawImage(burstImage, partX[part] - cameraX - partFrame[part] * burstFrameWidth, partY[part] - cameraY, 0);
         }
      }

   }

   /**
    * The meter image sits right-aligned 2 pixels from the bottom-right corner and the clip keeps
    * its rightmost meterWidth pixels, so it empties from the left; flip 0 shows the upper row and
    * 1 the lower row.
    */
   public final void paintHud(Graphics graphics) {
      graphics.setClip(GameLevel.screenWidth - 2 - meterWidth, GameLevel.screenHeight - 2 - meterHalfHeight, meterWidth, meterHalfHeight);
      graphics.drawImage(meterImage, GameLevel.screenWidth - 2 - meterWidth - meterFilled, GameLevel.screenHeight - 2 - (1 + flip) * meterHalfHeight, 0);
   }
}
