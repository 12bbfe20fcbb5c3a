import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// PlayField: boss encounter with two opponents standing on fixed tiles.
//
// The opponents attack in turn: one jumps, and when it lands a row of objects
// starts falling from above the level across about half of the columns.
// Rockets that hit an opponent lower its health; at zero it drops out of the level.
// The encounter runs through phases:
//   phase 1 -> opponent 0 jumps
//   phase 2 -> the dropped objects fall
//   phase 3 -> opponent 1 jumps
//   phase 4 -> the dropped objects fall
//   phase 5 -> both opponents are beaten: set GameLevel.exitOpen
//   phase 6 -> finished
public final class PlayField extends GameState2 {

    //{ === Sprite sheets ===
    public static Image opponentSheet;  // opponents: 3 poses across, one row per opponent
    public static Image fallingImage;   // falling object
    public static Image explosionImage; // explosion strip, 8 frames wide
    public static Image barImage;     // health bar, two rows used for blinking

    //{ === Computed frame/tile sizes ===
    public static int opponentWidth;    // width of one opponent frame
    public static int opponentHeight;   // height of one opponent frame
    public static int fallingWidth;     // width of the falling object
    public static int fallingHeight;    // height of the falling object
    public static int explosionWidth;   // width of one explosion frame
    public static int explosionHeight;  // height of the explosion strip
    public static int columnCount;      // number of drop columns across the level
    public static int halfColumnCount;  // number of objects dropped per landing
    public static int firstColumnX;     // x pixel of the leftmost column
    public static int columnSpacing;    // distance between adjacent columns
    public static int explosionOffsetX; // offset centring the explosion on the object
    public static int explosionOffsetY;
    public static int flashX;           // position of the rocket-hit explosion
    public static int flashY;
    public static int flashFrame;       // frame of the rocket-hit explosion; -2 = none
    public static int flashSlot;        // opponent shown in its hit pose; -1 = none
    public static int barHalfHeight;    // height of one row of barImage

    //{ === Encounter state ===
    public static int phase;        // see the class comment
    public static int subPhase;     // step of the current opponent's jump
    public static int tick = 0;     // frame counter, wraps every 5 frames
    public static int flip = 0;     // toggles 0/1 for the blinking health bars

    //{ === Per-column state ===
    // columnState values: 62008 = idle; below 62000 = falling, the value is the current
    // fall speed (negative values make the object rise first, staggering the drops);
    // 62000-62007 = explosion frame.
    public static int[] columnX;     // x pixel of each column
    public static int[] columnY;     // y position of each falling object
    public static int[] columnBaseX; // initial x of each column
    public static int[] columnState; // see above
    public static int[] columnTop;   // maximum fall speed of each object

    //{ === Per-opponent state ===
    // Index 0 = left opponent, index 1 = right opponent
    public static int[] lives;      // health; a rocket hit takes 2
    public static int[] barWidth;   // current pixel width of each health bar
    public static int[] barOffset;  // x offset so the right bar shrinks towards the right edge
    public static int[] posX;       // world x of each opponent
    public static int[] posY;       // world y of each opponent
    public static int[] animFrame;  // pose: 0, 1 or 2
    public static int[] velocity;   // vertical velocity while jumping or falling away
    public static int[] offsetY;    // vertical offset from posY while jumping or falling away
    public static boolean[] dead;   // true while a beaten opponent falls out of the level
    public static long phaseStart;  // time the current jump step started

    public PlayField(PackedResources resources) {
        opponentSheet = resources.getImage(8);
        opponentWidth = opponentSheet.getWidth() / 3;
        opponentHeight = opponentSheet.getHeight() / 2;

        fallingImage = resources.getImage(7);
        fallingWidth = fallingImage.getWidth();
        fallingHeight = fallingImage.getHeight();

        explosionImage = Assets.extraSheet;
        explosionWidth = explosionImage.getWidth() / 8;
        explosionHeight = explosionImage.getHeight();

        barImage = resources.getImage(23);
        barHalfHeight = barImage.getHeight() / 2;

        // An explosion 40 px wide around a 20 px object gives offset 10.
        explosionOffsetX = (explosionWidth - fallingWidth) / 2;
        explosionOffsetY = (explosionHeight - fallingHeight) / 2;

        // Columns spread across the level width, centred horizontally
        columnSpacing = fallingImage.getWidth() + 2;
        // A level 230 px wide with a 20 px object gives spacing 22, 10 columns, 5 drops per
        // landing and the first column at 5.
        columnCount = GameLevel.levelWidth / columnSpacing;
        halfColumnCount = columnCount / 2;
        firstColumnX = (GameLevel.levelWidth - columnCount * columnSpacing) / 2;

        columnX = new int[columnCount];
        columnY = new int[columnCount];
        columnState = new int[columnCount];
        columnTop = new int[columnCount];
        columnBaseX = new int[columnCount];

        for (int i = 0; i < columnCount; i++) {
            columnX[i] = firstColumnX + i * columnSpacing;
            columnBaseX[i] = firstColumnX + i * columnSpacing;
        }

        lives = new int[2];
        barWidth = new int[2];
        barOffset = new int[2];
        animFrame = new int[2];
        dead = new boolean[2];
        posX = new int[2];
        posY = new int[2];
        velocity = new int[2];
        offsetY = new int[2];
    }

    //{ === Lifecycle ===
    // Drop images and arrays so the memory can be reclaimed
    public final void release() {
        opponentSheet = null;
        fallingImage = null;
        explosionImage = null;
        barImage = null;

        columnX = null;
        columnY = null;
        columnState = null;
        columnTop = null;
        posX = null;
        posY = null;
        lives = null;
        barWidth = null;
        barOffset = null;
        animFrame = null;
        dead = null;
        velocity = null;
        offsetY = null;
    }

    // Reset the encounter from level data.
    // dataStream carries 4 bytes: tile column and row of each opponent.
    public final void load(DataInputStream dataStream) {
        // If the stream is short, the remaining positions keep their previous values.
        try {
            // Tiles are 22 px; opponents stand centred on the bottom of their tile
            posX[0] = dataStream.readUnsignedByte() * 22 + (22 - opponentWidth) / 2;
            posY[0] = dataStream.readUnsignedByte() * 22 + 22 - 1 - opponentHeight;
            posX[1] = dataStream.readUnsignedByte() * 22 + (22 - opponentWidth) / 2;
            posY[1] = dataStream.readUnsignedByte() * 22 + 22 - 1 - opponentHeight;
        } catch (Exception e) {}

        phase = 1;
        subPhase = 0;

        for (int i = 0; i < 2; i++) {
            // 20 health at 2 per hit means 10 rocket hits beat an opponent.
            lives[i] = 20;
            animFrame[i] = 0;
            velocity[i] = 0;
            offsetY[i] = 0;
            barWidth[i] = barImage.getWidth();
            barOffset[i] = 0;
            dead[i] = false;
        }

        for (int i = 0; i < columnCount; i++) {
            columnState[i] = 62008;
        }

        GameLevel.exitOpen = false; // set again once both opponents are beaten
        flashFrame = -2;
        flashSlot = -1;
    }

    // Shift the jump timer by dt milliseconds
    public final void shiftTime(long dt) {
        // Moving phaseStart forward by dt makes the current stand or hold wait dt longer.
        phaseStart += dt;
    }

    //}

    //{  ===  ===  ===  ===  PRIVATE  ===  ===  ===  ===

    // Check whether the active rocket hit an opponent.
    // Returns the opponent index (0 or 1) hit, or -1 if none.
    private static int checkRocketHit() {
        int i;
        // Only the one launched rocket is tested, once per frame.
        if ((i = RocketPool.launchedIndex) > -1) {
            // Rocket positions are stored scaled by 10
            int xs = RocketPool.xs[i] / 10;
            int ys = RocketPool.ys[i] / 10;
            for (int j = 0; j < 2; j++) {
                // Beaten opponents can no longer be hit.
                if (lives[j] <= 0) continue;
                // The box uses the standing position posY; a jump's offsetY is not added.
                if (xs > posX[j] - 1 && xs < posX[j] + opponentWidth && ys > posY[j] - 1 && ys < posY[j] + opponentHeight) {
                    RocketPool.states[i] = 3;
                    // Cleared so the same rocket is not counted again on the next frame.
                    RocketPool.launchedIndex = -1;
                    lives[j] -= 2;
                    // Centre the explosion on the impact point
                    flashX = xs - explosionWidth / 2;
                    flashY = ys - explosionHeight / 2;
                    // -1 so the next update() advances it to frame 0; paintFront() draws from
                    // frame 0 on.
                    flashFrame = -1;
                    flashSlot = j;
                    // Clamped so the bar width below never goes negative.
                    if (lives[j] < 0) lives[j] = 0;
                    if (lives[j] < 1) {
                        // Beaten: bounce up and fall out of the level
                        Main.soundPlayer.play(8, GW.gw.sound);
                        dead[j] = true;
                        velocity[j] = -8;
                    }
                    // Shrink the health bar proportionally
                    barWidth[j] = barImage.getWidth() * lives[j] / 20;
                    // The right bar keeps its right edge: 60 - 42 = 18 px offset.
                    barOffset[j] = j == 0 ? 0 : barImage.getWidth() - barWidth[j];
                    return j;
                }
            }
        }
        return -1;
    }

    // Runs one step of the jump of opponent 'i'.
    // Returns true while the jump is still running, false once it has landed
    // (or when the opponent is falling out of the level).
    private static boolean updateBoss(int i) {
        // A beaten opponent skips its turn; subPhase is reset so the next jump starts from its
        // first step.
        if (dead[i]) { subPhase = 0; return false; }
        boolean result = true;
        if (subPhase == 0) {
            subPhase = 1;
            animFrame[i] = 0;
            // phaseStart and subPhase are shared, since only one opponent jumps at a time.
            phaseStart = GameLevel.currentTime;
            velocity[i] = 0;
            offsetY[i] = 0;
        } else if (subPhase == 1) {
            // Stand for 1 second
            if (GameLevel.currentTime - phaseStart > 1000L) {
                subPhase = 2;
                animFrame[i] = 1;
                phaseStart = GameLevel.currentTime;
            }
        } else if (subPhase == 2) {
            // Hold pose 1 for 0.5 seconds, then jump
            if (GameLevel.currentTime - phaseStart > 500L) {
                subPhase = 3;
                // Gravity adds 1 per frame: starting at -8 the opponent rises 28 px and lands
                // after 16 frames.
                velocity[i] = -8;
                animFrame[i] = 2;
            }
        } else if (subPhase == 3) {
            // In the air until back at the starting height
            velocity[i]++;
            offsetY[i] += velocity[i];
            if (offsetY[i] > 0) {
                // Landed: shake the screen and start dropping objects
                Main.soundPlayer.play(2, GW.gw.sound);
                GameLevel.shakeFrames = 4 + GameLevel.m.randomInt(3);
                result = false;
                subPhase = 0;
                animFrame[i] = 0;
                velocity[i] = 0;
                offsetY[i] = 0;
                // Pick columns starting from this opponent's side, skipping 0 or 1 at random
                int spacing = 0;
                int col = 0;
                for (int j = 0; j < halfColumnCount; j++) {
                    // Opponent 1 mirrors the pick, so col 0 becomes the rightmost column.
                    int ci = i == 0 ? col : columnCount - col - 1;
                    columnTop[ci] = 8 + GameLevel.m.randomInt(6);
                    // Each further object starts with a lower speed so it falls later
                    columnState[ci] = spacing;
                    columnY[ci] = 0;
                    // With 5 drops the starting states are 0, -2, -4, -6 and -8.
                    spacing -= 2;
                    // Steps of 1 or 2 wrap round at the level edge; a column picked twice is
                    // simply set again.
                    col = (col + (1 + GameLevel.m.randomInt(2))) % columnCount;
                }
            }
        }
        return result;
    }

    // Moves the falling objects and advances their explosions.
    // Returns true while any object is still falling or exploding.
    private static boolean updateFalling() {
        boolean moving = false;
        for (int i = 0; i < columnCount; i++) {
            if (columnState[i] < 62000) {
                moving = true;
                // Accelerate up to the object's maximum speed
                if (columnState[i] < columnTop[i]) columnState[i]++;
                columnY[i] += columnState[i];
                // Map collisions are only checked while moving down
                boolean inHole = (columnState[i] < 1) || TileMap.canMove(columnX[i], columnY[i], fallingWidth, fallingHeight, 4, columnState[i]);
                if (inHole && columnY[i] <= GameLevel.levelHeight) {
                    // Still falling: explode on hitting the walker
                    if (Walker.overlaps(columnX[i], columnY[i], fallingWidth, fallingHeight)) {
                        GameLevel.takeDamage(33, columnX[i], fallingWidth);
                        // 62000 is the first explosion frame; the object stops moving.
                        columnState[i] = 62000;
                        GameLevel.shakeFrames = 2 + GameLevel.m.randomInt(3);
                    }
                } else {
                    // Hit the ground or left the level: explode
                    columnState[i] = 62000;
                    GameLevel.shakeFrames = 2 + GameLevel.m.randomInt(3);
                    // The explosion hurts the walker if it is inside it
                    if (Walker.overlaps(columnX[i] - explosionOffsetX, columnY[i] - explosionOffsetY, explosionWidth, explosionHeight)) {
                        GameLevel.takeDamage(33, columnX[i] - explosionOffsetX, explosionWidth);
                    }
                }
            } else if (columnState[i] < 62008) {
                // Explosion animation
                columnState[i]++;
                moving = true;
            }
        }
        return moving;
    }

    //} ===


    // Per-frame update: animation ticks, beaten opponents, rocket hits and the phase machine.
    public final void update() {
        // Toggle 'flip' every 5 frames for the blinking bars
        tick++;
        if (tick > 4) {
            tick = 0;
            flip = 1 - flip;
        }

        // Advance the rocket-hit explosion
        if (flashFrame > -2) {
            flashFrame++;
            // Frames 0 to 7 of the 8-frame strip are shown, then the explosion ends.
            if (flashFrame > 7) {
                flashFrame = -2;
                flashSlot = -1;
            }
        }

        // Beaten opponents drift outwards and fall until they leave the level
        if (dead[0]) {
            // The left opponent drifts left and the right one right, each away from the other.
            posX[0]--;
            velocity[0]++;
            offsetY[0] += velocity[0];
            // Cleared once off the level; its bar width stays 0, so no later phase picks it again.
            if (posX[0] + opponentWidth < 0) dead[0] = false;
        }
        if (dead[1]) {
            posX[1]++;
            velocity[1]++;
            offsetY[1] += velocity[1];
            if (posX[1] > GameLevel.levelWidth) dead[1] = false;
        }

        // Checked in every phase, including while objects fall.
        checkRocketHit();

        // === Phase state machine ===
        if (phase == 1) {
            // Returning keeps the phase until the jump has landed.
            if (updateBoss(0)) return;
            phase = 2;
        } else if (phase == 2) {
            if (updateFalling()) return;
            // Next is the other opponent if it still has health
            phase = barWidth[1] > 0 ? 3 : (barWidth[0] > 0 ? 1 : 5);
        } else if (phase == 3) {
            if (updateBoss(1)) return;
            phase = 4;
        } else if (phase == 4) {
            if (updateFalling()) return;
            // Mirror of phase 2: opponent 0 next, else opponent 1 again, else phase 5.
            phase = barWidth[0] > 0 ? 1 : (barWidth[1] > 0 ? 3 : 5);
        } else if (phase == 5) {
            // Both opponents beaten
            GameLevel.exitOpen = true;
            // No branch handles phase 6, so only the animations and rocket checks keep running.
            phase = 6;
        }
    }

    // Draw both opponents from the sprite sheet.
    public final void paint(Graphics g) {
        int camX = GameLevel.cameraX;
        int camY = GameLevel.cameraY;
        int scrH = GameLevel.screenHeight;
        int scrW = GameLevel.screenWidth;
        for (int i = 0; i < 2; i++) {
            // Includes the jump or fall offset.
            int screenY = posY[i] + offsetY[i];
            if ((posX[i] + opponentWidth - camX <= 0 && posX[i] - camX >= scrW)
                    || (screenY + opponentHeight - camY <= 0 && screenY - camY >= scrH)) continue;
            int frame = animFrame[i];
            // An opponent just hit by a rocket shows pose 2
            if (flashSlot == i) frame = 2;
            // Clip to one frame of the sheet
            g.setClip(posX[i] - camX, screenY - camY, opponentWidth, opponentHeight);
            // Opponent 0 uses the second row, opponent 1 the first
            g.drawImage(opponentSheet, posX[i] - camX - frame * opponentWidth, screenY - camY - (1 - i) * opponentHeight, 0);
        }
    }

    // Draw the falling objects, their explosions and the rocket-hit explosion.
    public final void paintFront(Graphics g) {
        int camX = GameLevel.cameraX;
        int camY = GameLevel.cameraY;
        int scrH = GameLevel.screenHeight;
        int scrW = GameLevel.screenWidth;
        for (int i = 0; i < columnCount; i++) {
            if (columnState[i] < 62000) {
                // Falling object
                if ((columnX[i] + fallingWidth - camX > 0 || columnX[i] - camX < scrW)
                        && (columnY[i] + fallingHeight - camY > 0 || columnY[i] - camY < scrH)) {
                    // Earlier draws leave a one-frame clip, so it is reset to the whole screen
                    // before the object is drawn.
                    g.setClip(0, 0, GameLevel.m.screenWidth, GameLevel.m.screenHeight);
                    g.drawImage(fallingImage, columnX[i] - camX, columnY[i] - camY, 0);
                }
            } else if (columnState[i] < 62008) {
                // Explosion centred on the object
                int hx = columnX[i] - explosionOffsetX;
                int hy = columnY[i] - explosionOffsetY;
                if ((hx + fallingWidth - camX > 0 || hx - camX < scrW)
                        && (hy + fallingHeight - camY > 0 || hy - camY < scrH)) {
                    // Clip to a single explosion frame; frame index = state - 62000
                    g.setClip(hx - camX, hy - camY, explosionWidth, explosionHeight);
                    g.drawImage(explosionImage, hx - camX - (columnState[i] - 62000) * explosionWidth, hy - camY, 0);
                }
            }
        }
        // Rocket-hit explosion
        if (flashFrame > -1 && flashFrame < 8
                && (flashX + fallingWidth - camX > 0 || flashX - camX < scrW)
                && (flashY + fallingHeight - camY > 0 || flashY - camY < scrH)) {
            g.setClip(flashX - camX, flashY - camY, explosionWidth, explosionHeight);
            g.drawImage(explosionImage, flashX - camX - flashFrame * explosionWidth, flashY - camY, 0);
        }
    }

    // Draw both health bars in the bottom corners of the screen.
    // 'flip' switches between the two rows of barImage, making the bars blink.
    public final void paintHud(Graphics g) {
        // Left bar, anchored at the left edge
        g.setClip(2, GameLevel.screenHeight - 2 - barHalfHeight, barWidth[0], barHalfHeight);
        // flip 0 puts the first row inside the clip; flip 1 shifts the image up to show the
        // second.
        g.drawImage(barImage, 2, GameLevel.screenHeight - 2 - (1 + flip) * barHalfHeight, 0);
        // Right bar, anchored at the right edge
        g.setClip(GameLevel.screenWidth - 2 - barWidth[1], GameLevel.screenHeight - 2 - barHalfHeight, barWidth[1], barHalfHeight);
        // The image stays at screenWidth - 2 - full width, and the clip reveals only its right
        // part. A 60 px bar at width 42 shows from 42 px left of the right margin.
        g.drawImage(barImage, GameLevel.screenWidth - 2 - barWidth[1] - barOffset[1], GameLevel.screenHeight - 2 - (1 + flip) * barHalfHeight, 0);
    }
}
