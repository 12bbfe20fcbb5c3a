/*
 * Drives the player character, held in static fields. The constructor loads six animation strips,
 * and update(input) turns one tick of key bits into movement. That movement covers gravity, tile,
 * sprite, Assets, platform and Player2 collisions, jump charging, rocket throwing and the
 * animation choice. paint then draws the chosen frame relative to the camera. The collision box is
 * a fixed 14 x 32 pixels, and vertical speed is kept in tenths of a pixel per tick.
 * GameLevel.state 1 makes the character fall without collision checks, and 5 applies knockback
 * until landing or a sprite hit sets it back to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Walker {
    public static GameLevel world;
    public static Image[] frames;
    public static int posX;
    public static int posY;
    public static int facing;
    /**
     * Tenths of a pixel per tick. Gravity adds 10 each tick, capped at 80, which is 8 px down,
     * outside state 1.
     */
    public static int velocityY;
    public static int animState;
    public static int frameIndex;
    /**
     * The time at which a jump key was first held while standing; 0 means no jump is charging.
     */
    public static long jumpChargeStart = 0;
    public static boolean inAir = false;
    /**
     * -1 when idle; otherwise counts the ticks of the throw animation, and the rocket launches
     * when it passes 3.
     */
    public static int throwTimer = -1;
    /**
     * Must be above 0 for a throw to start; this class never changes it.
     */
    public static int rockets = 0;
    public static int knockbackDx;
    /**
     * Horizontal drift carried from a released jump. It is cleared by landing or by pressing a
     * direction key.
     */
    public static int dx = 0;
    public static int jumpDx;

    public Walker(GameLevel game) {
        world = game;
        frames = new Image[6];
        int i = 0;
        try {
            for (; i < frames.length; i++) {
                try {
                    frames[i] = GameLevel.resourceBank.getImage(AnimationData.frameIds[i]);
                } catch (Exception exception) {
                    // A missing frame becomes a 1 x 1 image, so that frames is fully filled.
                    frames[i] = Image.createImage(1, 1);
                }
            }
        } catch (Exception exception) {
        }
        animState = 2;
    }

    public static final void disposeFrames() {
        for (int i = 0; i < frames.length; i++)
            frames[i] = null;
        frames = null;
    }

    public static final boolean overlaps(int x, int y, int width, int height) {
        return x < posX + 14 && posX < x + width && y < posY + 32 && posY < y + height;
    }

    public static final void setKnockback(int x, int width) {
        // Compares centres, and the knockback pushes away from the box. With posX 50 (centre 57)
        // and a box at 40 with width 20 (centre 50), knockbackDx is +4.
        knockbackDx = posX + 7 > x + (width / 2) ? 4 : -4;
    }

    public static final void resetState() {
        facing = 2;
        posX = GameLevel.startX;
        // Places the feet at the bottom of the start door.
        posY = GameLevel.startY + GameLevel.doorHeight - 32;
        animState = 2;
        velocityY = 0;
    }

    public static final void update(int input) {
        // In state 1 the character only falls, with no cap and no collisions, and loses a life
        // once the box leaves the left, right or bottom of the level.
        if (GameLevel.state == 1) {
            velocityY += 10;
            posY += velocityY / 10;
            if (posX + 14 < 0 || posX > GameLevel.levelWidth || posY > GameLevel.levelHeight)
                GameLevel.loseLife();
            return;
        }
        if (throwTimer > -1) {
            throwTimer++;
            animState = 3;
            frameIndex = throwTimer;
            // Ticks 1 to 3 show throw frames and skip movement. On tick 4 the rocket launches from
            // the frame's position, shifted by facing.
            if (throwTimer <= 3)
                return;
            throwTimer = -1;
            RocketPool.launch(posX - ((AnimationData.frameWidths[animState] - 14) / 2)
                    + AnimationData.offsetX[(facing == 2 ? 1 : 0)],
                    posY - ((AnimationData.frameHeights[animState] - 32) / 2) + 3, facing);
        }
        int requestedDx = dx;
        boolean chargingJump = false;
        int temp;

        if (GameLevel.state == 5) {
            // Knockback replaces input and is clamped so that the box stays within 0 to levelWidth
            // - 1.
            requestedDx = knockbackDx;
            if (posX + requestedDx < 0) {
                requestedDx = -posX;
            }
            if (posX + 14 + requestedDx > GameLevel.levelWidth - 1) {
                requestedDx = GameLevel.levelWidth - posX - 14;
            }
        } else {
            // Bit 0x2 walks left and bit 0x1 walks right, 4 px per tick, clamped at the level
            // edge. At posX 3, pressing left gives -3.
            if ((input & 0x2) != 0) {
                dx = 0;
                facing = 1;
                requestedDx = -4;
                if (posX - 4 < 0) {
                    requestedDx = -posX;
                }
            } else if ((input & 0x1) != 0) {
                dx = 0;
                facing = 2;
                requestedDx = 4;
                if (posX + 14 + 4 > GameLevel.levelWidth - 1) {
                    requestedDx = GameLevel.levelWidth - posX - 14;
                }
            } else {
                if (posX + requestedDx < 0) {
                    requestedDx = -posX;
                } else if (posX + 14 + requestedDx > GameLevel.levelWidth - 1) {
                    requestedDx = GameLevel.levelWidth - posX - 14;
                }
            }
            // Bit 0x8 charges a straight jump, 0x20 a jump to the left and 0x40 a jump to the
            // right. The jump is taken on the first tick after a charge with none of these bits
            // set.
            if ((input & 0x8) != 0) {
                jumpDx = 0;
                chargingJump = true;
            } else if ((0x20 & input) != 0) {
                jumpDx = -4;
                chargingJump = true;
                facing = 1;
            } else if ((input & 0x40) != 0) {
                jumpDx = 4;
                chargingJump = true;
                facing = 2;
            } else if (jumpChargeStart != 0) {
                // Release: a longer hold gives a higher jump
                dx = jumpDx;
                // After gravity is added on the same tick, -80 becomes -70, so the first move is 7
                // px up; a hold of over 400 ms gives -110, so 10 px.
                velocityY = GameLevel.currentTime - jumpChargeStart > 400 ? -110 : -80;
                jumpChargeStart = 0;
            }
        }

        animState = GameLevel.state == 5 ? 5 : 2;

        boolean blockedVertical = false;
        velocityY += 10;
        if (velocityY > 80)
            velocityY = 80;

        int allowedDy;
        if (velocityY >= 0) {
            temp = velocityY / 10;
            // Directions passed to TileMap are 1 right, 2 left, 4 down and 8 up. canMove false
            // means ground lies directly below, so the character lands.
            allowedDy = TileMap.slideDistance(posX, posY, 14, 32, 4, temp);

            if (!TileMap.canMove(posX, posY, 14, 32, 4, temp)) {
                blockedVertical = true;
                inAir = false;
                dx = 0;
                velocityY = 0;
                if (GameLevel.state == 5)
                    GameLevel.state = 0;
            } else {
                inAir = true;
                // Sprites are checked first, then Assets, then Player2, and each only when the
                // previous check found nothing. A result of 0 with a hit counts as standing on
                // that object.
                int result = SpriteManager.findVerticalHit(posX, posY + 32, 14, allowedDy);

                if (SpriteManager.selectedIndex == -1)
                    result = Assets.findVerticalHit(posX, posY + 32, 14, allowedDy);

                if (SpriteManager.selectedIndex == -1 && Assets.selectedIndex == -1 && GameLevel.player2 != null)
                    result = Player2.collideFromBelow(posX, posY + 32, 14, allowedDy);

                if (result < allowedDy) {
                    allowedDy = result;
                    if (result == 0 && (Assets.selectedIndex > -1 || SpriteManager.selectedIndex > -1
                            || (GameLevel.player2 != null && Player2.touched))) {
                        inAir = false;
                        dx = 0;
                    }
                }

                if (inAir) {
                    // Moving platforms are probed one pixel below the feet; a hit lands the
                    // character as ground would.
                    int riderDy = MovingPlatforms.clampMove(posX, posY + 32 + 1, 14, allowedDy);
                    if (riderDy < allowedDy) {
                        if (MovingPlatforms.hitIndex > -1) {
                            blockedVertical = true;
                            inAir = false;
                            velocityY = 0;
                            dx = 0;
                            if (GameLevel.state == 5)
                                GameLevel.state = 0;
                        }
                        allowedDy = riderDy;
                    }
                }
            }

            posY += allowedDy;
        } else {
            // When rising, a blocked head (0 px) ends the upward speed. For example, a velocityY
            // of -70 asks for 7 px.
            allowedDy = -TileMap.slideDistance(posX, posY, 14, 32, 8, -(velocityY / 10));
            if (allowedDy == 0)
                velocityY = 0;
            else
                inAir = true;
            posY += allowedDy;
        }

        if (requestedDx < 0) {
            requestedDx = -TileMap.slideDistance(posX, posY, 14, 32, 2, -requestedDx);
        } else if (requestedDx > 0) {
            requestedDx = TileMap.slideDistance(posX, posY, 14, 32, 1, requestedDx);
        }

        boolean blockedHorizontal = false;
        if (requestedDx != 0) {
            // In the air, sprites and Player2 stop a horizontal move. On the ground the move can
            // push them, and blockedHorizontal marks this so that the pushing animation is used.
            if (inAir) {
                int safeDx = SpriteManager.findHorizontalHit(posX, posY, requestedDx);
                if (SpriteManager.selectedIndex > -1) {
                    requestedDx = safeDx;
                    if (GameLevel.state == 5)
                        GameLevel.state = 0;
                } else if (GameLevel.player2 != null) {
                    safeDx = Player2.collideHorizontal(posX, posY, requestedDx);
                    if (Player2.touched) {
                        requestedDx = safeDx;
                        if (GameLevel.state == 5)
                            GameLevel.state = 0;
                    }
                }
            } else {
                int pushedDx = SpriteManager.slideHorizontal(posX, posY, requestedDx);
                if (SpriteManager.selectedIndex > -1) {
                    requestedDx = pushedDx;
                    blockedHorizontal = requestedDx != 0;
                } else if (GameLevel.player2 != null) {
                    pushedDx = Player2.moveHorizontal(posX, posY, requestedDx);
                    if (Player2.touched) {
                        requestedDx = pushedDx;
                        blockedHorizontal = requestedDx != 0;
                    }
                }
            }
        }

        // A throw starts only when standing, with no rocket in flight and rockets above 0.
        if ((input & 0x10) != 0 && !inAir && RocketPool.launchedIndex == -1 && rockets > 0)
            throwTimer = 0;

        // A charge starts only when standing with no vertical movement, and only once per hold.
        if (chargingJump && allowedDy == 0 && inAir == false && jumpChargeStart == 0)
            jumpChargeStart = System.currentTimeMillis();

        if (requestedDx != 0) {
            animState = blockedHorizontal ? 0 : 1;
            frameIndex++;
            // The walk or push frame cycles through frameCounts and wraps to 0.
            if (frameIndex > AnimationData.frameCounts[animState] - 1)
                frameIndex = 0;
            posX += requestedDx;
        }

        if (inAir) {
            animState = 4;
            // Air frames are 0 when rising, 1 when falling and 2 when blocked; a charging jump
            // always shows frame 2.
            frameIndex = blockedVertical ? 2 : velocityY < 0 ? 0 : 1;
        }
        if (jumpChargeStart != 0) {
            animState = 4;
            frameIndex = 2;
        }
        // The knockback pose shows only when the character is not on a moving platform.
        if (GameLevel.state == 5 && MovingPlatforms.hitIndex == -1) {
            animState = 5;
            frameIndex = 0;
        }
        if ((GameLevel.state == 0 || GameLevel.state == 5) && posY > GameLevel.levelHeight)
            GameLevel.loseLife();
    }

    /**
     * Moves the charge start forward by duration, so that time given here does not count toward
     * the 400 ms threshold.
     */
    public static void shiftJumpCharge(long duration) {
        if (jumpChargeStart != 0)
            jumpChargeStart += duration;
    }

    public static void paint(Graphics g) {
        try {
            if (frameIndex > AnimationData.frameCounts[animState] - 1)
                frameIndex = 0;
            // The frame is centred on the collision box. A 24 px wide frame is drawn 5 px left of
            // posX.
            int screenX = posX - ((AnimationData.frameWidths[animState] - 14) / 2) - GameLevel.cameraX;
            int screenY = posY - ((AnimationData.frameHeights[animState] - 32) / 2) - GameLevel.cameraY;

            // Strips hold frames in columns; row 0 faces right (facing 2) and row 1 faces left.
            int row = facing == 2 ? 0 : 1;

            g.setClip(screenX, screenY, AnimationData.frameWidths[animState], AnimationData.frameHeights[animState]);
            g.drawImage(frames[animState], screenX - (AnimationData.frameWidths[animState] * frameIndex),
                    screenY - (row * AnimationData.frameHeights[animState]), 0);
        } catch (Exception exception) {
        }
    }
}
