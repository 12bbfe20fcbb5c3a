/*
 * Keeps, in static fields, a level object that stands on the ground, can be pushed by the walker
 * between two limits, and when triggered releases a series of rising heads, one at a time, that
 * can be hit. load() places it from level bytes scaled by 22-pixel tiles, and Walker's movement
 * calls the three collision queries. The state field drives update and painting: 1 idle on the
 * ground, 2 releasing heads, 4 falling away, 3 dropping back to groundY, and 5 gone when the exit
 * is already open.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {
    public static GameLevel game;
    public static Image bodyImage;
    public static Image headImage;
    public static Image tailImage;
    /**
     * The number of heads released by each startJump; 0 sends the object falling away at once.
     */
    public static int jumpCount;
    public static int state;
    public static int facing;
    /**
     * Width of one of three equal frames across the body strip; facing selects frame 0 or 1.
     */
    public static int frameWidth;
    public static int frameHeight;
    public static int leftLimit;
    public static int rightLimit;
    public static int startX;
    public static int groundY;
    public static int posX;
    public static int posY;
    public static int velocityY;
    /**
     * Set by each collision query to report whether that call overlapped; callers read it
     * immediately after the call.
     */
    public static boolean touched;
    /**
     * Set by markCollision. While idle it sends the object falling on the next update, and during
     * a release it ends the remaining launches early.
     */
    public static boolean collided;
    public static int tailWidth;
    public static int tailHeight;
    public static int headX;
    public static int headY;
    public static int headWidth;
    public static int headHeight;
    /**
     * Launches still to come; launchAttack decrements it before each check.
     */
    public static int countdown;
    /**
     * 1 while a head rises, 2 while its hit animation from tailImage plays.
     */
    public static int attackPhase;
    public static int animFrame;

    public Player2(GameLevel gameLevel, PackedResources resources) {
        game = gameLevel;
        bodyImage = resources.getImage(12);
        headImage = resources.getImage(21);
        tailImage = resources.getImage(1);
        frameWidth = bodyImage.getWidth() / 3;
        frameHeight = bodyImage.getHeight();
        headWidth = headImage.getWidth() / 2;
        headHeight = headImage.getHeight();
        // The tail strip is cut into eight equal frames.
        tailWidth = tailImage.getWidth() / 8;
        tailHeight = tailImage.getHeight();
        facing = 0;
    }

    public static void disposeImages() {
        bodyImage = null;
        headImage = null;
        tailImage = null;
    }

    public static final void load(DataInputStream dataInputStream) {
        try {
            // Tile column times 22, plus an offset that centres the frame in the tile. Column 3
            // with a 16 px frame gives 66 + 3 = 69.
            startX = dataInputStream.readUnsignedByte() * 22 + (22 - frameWidth) / 2;
            posX = startX;
            // Bottom-aligns the body with its tile. Row 5 with a 20 px frame gives 110 + 22 - 20 =
            // 112.
            groundY = dataInputStream.readUnsignedByte() * 22 + 22 - frameHeight;
            posY = groundY;
            leftLimit = dataInputStream.readUnsignedByte() * 22 + (22 - frameWidth) / 2;
            rightLimit = dataInputStream.readUnsignedByte() * 22 + (22 - frameWidth) / 2;
            jumpCount = dataInputStream.readUnsignedByte();
        } catch (Exception exception) {
        }
        // These resets run even when a read throws, so the object always starts idle, facing 0 and
        // not collided.
        collided = false;
        facing = 0;
        state = 1;
    }

    /**
     * Shortens a downward move dy of a box whose bottom edge is y, so that it stops just above
     * this object's top. Only the box's left or right edge is tested strictly inside this object's
     * span. With posY 100, y 90 and dy 12, y + dy is 102, which falls in range, so it returns 100
     * - 90 - 1 = 9.
     */
    public static final int collideFromBelow(int x, int y, int width, int dy) {
        touched = false;
        if (state != 1) {
            return dy;
        }
        if ((x > posX && x < posX + frameWidth) || (x + width > posX && x + width < posX + frameWidth)) {
            if (y + dy > posY - 1 && y + dy < posY + frameHeight) {
                touched = true;
                int gap = posY - y - 1;
                if (gap < 0) {
                    gap = 0;
                } else if (gap <= dy) {
                    return gap;
                } else {
                    gap = dy;
                }
                int clamped = gap;
                return clamped;
            }
            return dy;
        }
        return dy;
    }

    /**
     * Tests a move of a 14 x 32 box, the walker's size, against this object. When state is 1, the
     * value returned works out to 0 in every case, touching or not, so callers stop the move only
     * when touched is set. In any other state, dx is returned unchanged.
     */
    public static final int collideHorizontal(int x, int y, int dx) {
        touched = false;
        int result = 0;
        if (state != 1) {
            return dx;
        }
        if (dx > 0) {
            // For a rightward move, the touch zone is this object's left edge lying within 14 px
            // ahead of the moved box.
            if (posX > x + dx && posX < x + dx + 14
                    && posY < y + 32 && y < posY + frameHeight) {
                touched = true;
                result = posX - (x + dx + 32);
                if (result >= 0) {
                    return result;
                }
                return 0;
            }
            return 0;
        }
        // For a leftward move, or dx of 0, the zone is its right edge lying inside the moved box's
        // 14 px span.
        int farRight = posX + frameWidth;
        if (farRight <= x + dx || farRight >= x + dx + 14
                || posY >= y + 32 || y >= posY + frameHeight) {
            return 0;
        }
        touched = true;
        result = -(x + dx - farRight);
        if (result > 0) {
            return 0;
        }
        return result;
    }

    // Pushes this object along when the walker runs into it
    public static final int moveHorizontal(int x, int y, int dx) {
        collideHorizontal(x, y, dx);
        if (touched) {
            if (dx > 0) {
                if (rightLimit > posX + 2) {
                    posX += 2;
                    // facing alternates between 0 and 1 on each pushed step, which animates the
                    // body.
                    facing = (facing + 1) % 2;
                    return 2;
                }
                return 0;
            }
            if (dx < 0) {
                if (leftLimit < posX - 2) {
                    facing--;
                    if (facing < 0) {
                        facing += 2;
                    }
                    posX -= 2;
                    return -2;
                }
                return 0;
            }
        }
        return dx;
    }

    public static final boolean contains(int x, int y) {
        boolean flag = false;
        // The bounds are half-open: the left and top edges are inside, the right and bottom edges
        // are not.
        if (x > posX - 1 && x < posX + frameWidth && y > posY - 1 && y < posY + frameHeight) {
            flag = true;
        }
        return flag;
    }

    public static final void markCollision(int x, int y, int width, int height) {
        // A collision counts only while heads are being released or after the object has been
        // pushed right of its start.
        if ((state == 2 || posX > startX) && x < posX + frameWidth && posX < x + width && y < posY + frameHeight
                && posY < y + height) {
            collided = true;
        }
    }

    public static final void startJump() {
        state = 2;
        countdown = jumpCount;
        // launchAttack runs at once, so the first head appears on the same tick.
        launchAttack();
    }

    private static void launchAttack() {
        countdown--;

        // Launches run while countdown is above -1, which gives jumpCount heads in total. Once
        // they run out, or after a collision, sound 8 plays and the object hops up by 6 and falls.
        if (countdown > -1 && !collided) {
            Main.soundPlayer.play(6, GW.gw.sound);
            // A head starts at the body's top, at a random horizontal offset within the body.
            headX = posX + ((GameView) GameLevel.m).randomInt(frameWidth - headWidth);
            headY = posY;
            attackPhase = 1;
            animFrame = 0;
            velocityY = 0;
        } else {
            Main.soundPlayer.play(8, GW.gw.sound);
            state = 4;
            velocityY = -6;
        }
    }

    public static final void update() {
        if (state == 5) {
            return;
        }
        if (state == 2) {
            if (attackPhase == 1) {
                animFrame++;
                if (animFrame > 1) {
                    animFrame -= 2;
                }
                // Upward speed grows by 1 each tick, capped at headHeight. Once the head is more
                // than five head heights above the level top, the next launch starts.
                if (velocityY < headHeight) {
                    velocityY++;
                }
                headY -= velocityY;
                if (headY < -headHeight * 5) {
                    launchAttack();
                    return;
                }
            } else if (attackPhase == 2) {
                // animFrame is 0 at the hit, so it reaches 2 after two ticks, and then the next
                // head is launched.
                animFrame++;
                if (animFrame > 1) {
                    launchAttack();
                }
            }
        } else if (state == 4) {
            // The fall speeds up to half the frame height per tick. Below the level it either
            // drops back in from above at startX (state 3) or, if the exit is open, disappears
            // (state 5).
            if (velocityY < frameHeight / 2) {
                velocityY++;
            }
            posY += velocityY;
            if (posY > GameLevel.levelHeight) {
                state = !GameLevel.exitOpen ? 3 : 5;
                velocityY = 0;
                posY = -frameHeight;
                posX = startX;
            }
        } else if (state == 3) {
            if (velocityY < 6) {
                velocityY++;
            }
            posY += velocityY;
            // On landing it is cleared to idle, so it can be collided with again.
            if (posY > groundY) {
                posY = groundY;
                collided = false;
                state = 1;
            }
        } else if (state == 1 && collided) {
            state = 4;
            velocityY = -6;
        }
    }

    public static final boolean checkHeadHit(int x, int y, int width, int height) {
        boolean result = false;
        // Only a rising head can be hit.
        if (state == 2 && attackPhase == 1) {
            result = x < headX + headWidth && headX < x + width
                    && y < headY + headHeight && headY < y + height;
            if (result) {
                attackPhase = 2;
                // Re-centres the box from the head's size to the tail's. A 24 px tail and a 16 px
                // head move it 4 px left.
                headX -= (tailWidth - headWidth) / 2;
                headY -= (tailHeight - headHeight) / 2;
                animFrame = 0;
            }
        }
        return result;
    }

    public static final void paint(Graphics graphics) {
        int drawX;
        int drawY;
        if (state == 5) {
            return;
        }
        int screenX = posX - GameLevel.cameraX;
        int screenY = posY - GameLevel.cameraY;
        if ((screenX + frameWidth > 0 || screenX < GameLevel.screenWidth)
                && (screenY + frameHeight > 0 || screenY < GameLevel.screenHeight)) {
            graphics.setClip(screenX, screenY, frameWidth, frameHeight);
            // Shifting the strip left by facing times frameWidth puts frame 0 or 1 inside the
            // clip.
            drawX = screenX - (facing * frameWidth);
            drawY = screenY;
            graphics.drawImage(bodyImage, drawX, drawY, 0);
        }
    }

    public static final void paintHead(Graphics graphics) {
        int drawX;
        int drawY;
        if (state == 5) {
            return;
        }
        if (state == 2) {
            if (attackPhase == 1) {
                int screenX = headX - GameLevel.cameraX;
                int screenY = headY - GameLevel.cameraY;
                if ((screenX + headWidth > 0 || screenX < GameLevel.screenWidth)
                        && (screenY + headHeight > 0 || screenY < GameLevel.screenHeight)) {
                    graphics.setClip(screenX, screenY, headWidth, headHeight);
                    // The head strip has two frames, chosen by animFrame's 0/1 toggle.
                    drawX = screenX - (animFrame * headWidth);
                    drawY = screenY;
                    graphics.drawImage(headImage, drawX, drawY, 0);
                }
            } else if (attackPhase == 2) {
                int screenX = headX - GameLevel.cameraX;
                int screenY = headY - GameLevel.cameraY;
                if ((screenX + tailWidth > 0 || screenX < GameLevel.screenWidth)
                        && (screenY + tailHeight > 0 || screenY < GameLevel.screenHeight)) {
                    graphics.setClip(screenX, screenY, tailWidth, tailHeight);
                    drawX = screenX - (animFrame * tailWidth);
                    drawY = screenY;
                    graphics.drawImage(tailImage, drawX, drawY, 0);
                }
            }
        }
    }
}
