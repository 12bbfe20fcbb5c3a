/*
 * Runs a play session of a tile-based platform level with MIDP lcdui graphics. play() loads the
 * level named by Main.level, then loops: it reads the keys, calls tick() to advance the walker,
 * actors and camera, and calls render() to draw whenever the FrameTimer says a frame is due. All
 * state lives in static fields that these methods share with the helper classes, which receive the
 * instance, so the constructor must run before play(). Reaching an open exit unloads the level,
 * copies lives, score and health into Main, saves them and loads the next level; a next level of
 * 255 completes the game and runs the ending, and running out of lives runs the game-over screen.
 * releaseResources() tears everything down afterwards.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameLevel {
    public static Main m;
    public static Graphics g;
    public static GameLevel instance = null;
    public static Image iconImage;
    public static Image healthBarImage;
    public static Image sideIconImage;
    public static Image doorImage;
    public static Image scoreIconImage;
    public static Image markerImage;
    public static Image digitsImage;
    /**
     * Painted at the negated camera position each frame, so the map scrolls opposite to the
     * camera.
     */
    public static TiledLayer tileLayer;
    public static int healthBarHeight;
    public static int iconX;
    public static int iconY;
    public static int scoreX;
    public static int scoreY;
    /**
     * Pixel position of the start door's top-left corner, read as tile coordinates from the level
     * file and scaled by the 22-pixel tile size; the exit fields below work the same way.
     */
    public static int startX;
    public static int startY;
    public static int exitX;
    public static int exitY;
    public static int doorWidth;
    public static int doorHeight;
    /**
     * Level to load when the exit is reached; 255 ends the game as completed instead of loading
     * anything.
     */
    public static int nextLevel;
    /**
     * When false, touching the exit does nothing and the exit door is not drawn; loadLevel sets it
     * true for every level.
     */
    public static boolean exitOpen;
    /**
     * Both the remaining shake frames and the shake size in pixels, because updateCamera offsets
     * the camera by this value and then decrements it.
     */
    public static int shakeFrames = 0;
    public static int lives;
    /**
     * A percentage from 0 to 100; healthBarWidth is kept equal to healthMax * health / 100
     * wherever health changes.
     */
    public static int health;
    public static int healthBarWidth;
    /**
     * Width of the health bar image, so full health shows the whole image.
     */
    public static int healthMax;
    public static int score;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Where updateCamera wants the camera to be; cameraX and cameraY chase it at speeds limited to
     * 8 pixels per frame.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int cameraX;
    public static int cameraY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Distance from the left screen edge used to place the walker: a third of the width during
     * play and half of it during the ending.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    // positive when the level scrolls vertically, otherwise the fixed camera y
    public static int fixedCameraY = 1;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * 0 normal, 5 after a survived hit, 1 dying, 3 game completed, 4 out of lives; play stops its
     * loop on 3 or 4.
     */
    public static int state = 0;
    /**
     * Frames of protection after a hit or a respawn; while it is odd the walker is not painted,
     * which makes it blink.
     */
    public static int hitCooldown = 0;
    public static long currentTime;
    public static long playTime;
    /**
     * Ready rockets counted in unloadLevel and handed to RocketPool.allocate when the next level
     * loads; 0 before the first level.
     */
    public static int carriedRockets = 0;
    public static Walker player;
    public static SpriteManager spriteManager;
    public static MovingPlatforms movingPlatforms;
    public static RocketPool rocketPool;
    public static EffectManager effectManager;
    public static Pickups pickups;
    /**
     * Level objects built by LevelLoader.loadObjects; only the first Sprite.actorCount slots are
     * live, and removeActor keeps that prefix packed.
     */
    public static Sprite[] actors;
    public static BulletPool bulletPool;
    public static Assets assets;
    public static Player2 player2 = null;
    /**
     * One level-specific overlay at most (enemy field, play field or scrolling track); it is
     * updated, painted and time-shifted along with the actors.
     */
    public static GameState2 overlay = null;
    public static Image levelBuffer;
    public static PackedResources resourceBank;
    public static PackedResources foregroundResources;
    /**
     * Scenery images; the parallel arrays below hold each one's left, top, right and bottom pixel
     * edges at the same index, with right and bottom cached for the visibility test in render.
     */
    public static Image[] backgroundImages;
    public static int[] backgroundX;
    public static int[] backgroundY;
    public static int[] backgroundRight;
    public static int[] backgroundBottom;
    public static int backgroundCount = 0;
    public static FrameTimer frameTimer;
    public static Walker playerRef;
    public static int rocketAllocation;
    /**
     * Wrapped lines of the current title text; rowX and rowY hold each line's centred screen
     * position.
     */
    public static int[][] titleLines;
    /**
     * Frames since the title was loaded, capped at 100 by tick. render shows the title while the
     * count is 11 to 59 and the HUD after that, or the HUD from 11 when there is no title.
     */
    public static int elapsedFrames;
    public static int titleLineCount;
    public static int[] rowX;
    public static int[] rowY;
    /**
     * 0 during play; 1 to 3 are the ending steps run by runEnding: walking to the spot, the
     * falling image, then the sparks.
     */
    public static int phase = 0;
    public static Image fallingImage;
    public static Image sparkImage;
    public static Image playerEndImage;
    public static Image playerWaitImage;
    public static int fallingX;
    public static int fallingY;
    public static int frameWidth;
    public static int frameHeight;
    public static int sparkTime = 0;
    public static int frameIndex = 0;
    /**
     * Spark positions in screen coordinates, not level coordinates; null makes updateSparks place
     * them again around the walker.
     */
    public static int[] sparkX;
    public static int[] sparkY;
    /**
     * Set by the cheat key; the next tick then treats the level as finished even though the exit
     * was not reached.
     */
    public static boolean skipLevel = false;

    /**
     * Loads the images and helper objects that a whole session needs and works out the HUD layout
     * from the image sizes. The helpers receive this instance, so it is stored in instance before
     * any of them is built.
     */
    public GameLevel() {
        m = GW.main;
        g = m.graphics;
        instance = this;
        phase = 0;
        Main.soundPlayer.loadSingle(Main.resources, AnimationData.gameMusicId);
        levelBuffer = Image.createImage(352, 220);
        foregroundResources = new PackedResources("fores");
        resourceBank = Main.resources;
        screenWidth = m.screenWidth;
        screenHeight = m.screenHeight;
        cameraOffsetX = screenWidth / 3;
        cameraOffsetY = (screenHeight - 32) / 2;
        Assets.mainSheet = resourceBank.getImage(17);
        m.render();
        Assets.extraSheet = resourceBank.getImage(1);
        m.render();
        iconImage = resourceBank.getImage(2);
        m.render();
        healthBarImage = resourceBank.getImage(4);
        m.render();
        sideIconImage = resourceBank.getImage(24);
        m.render();
        doorImage = resourceBank.getImage(22);
        m.render();
        markerImage = resourceBank.getImage(34);
        m.render();
        digitsImage = resourceBank.getImage(35);
        m.render();
        // The digits image holds ten glyphs of equal width side by side, so one glyph is a tenth
        // of the image width.
        digitWidth = digitsImage.getWidth() / 10;
        digitHeight = digitsImage.getHeight();
        doorWidth = doorImage.getWidth();
        doorHeight = doorImage.getHeight();
        healthBarHeight = healthBarImage.getHeight();
        healthMax = healthBarImage.getWidth();
        health = Main.health;
        // Health carries over from Main; for example a 60-pixel bar at health 75 gives 60 * 75 /
        // 100 = 45 pixels.
        healthBarWidth = healthMax * health / 100;
        iconX = screenWidth / 3;
        iconY =  2;
        scoreX = screenWidth * 2 / 3;
        scoreY = 2;
        score = Main.score;
        lives = Main.lives;
        player = new Walker(instance);
        m.render();
        spriteManager = new SpriteManager(instance);
        m.render();
        movingPlatforms = new MovingPlatforms(instance);
        m.render();
        rocketPool = new RocketPool(instance);
        m.render();
        effectManager = new EffectManager(instance);
        m.render();
        pickups = new Pickups(instance, resourceBank);
        m.render();
        actors = null;
        m.render();
        bulletPool = new BulletPool(instance);
        m.render();
        assets = new Assets(instance);
        m.render();
        player2 = null;
        overlay = null;
        System.gc();
    }

    /**
     * Full teardown after a session, including the session-wide images, the helper objects and the
     * sound player; unloadLevel, by contrast, frees only per-level data between levels.
     */
    public static final void releaseResources() {
        levelBuffer = null;
        foregroundResources.release();
        foregroundResources = null;
        resourceBank = null;
        titleLines = null;
        rowX = null;
        rowY = null;
        titleLineCount = 0;
        iconImage = null;
        healthBarImage = null;
        sideIconImage = null;
        doorImage = null;
        markerImage = null;
        digitsImage = null;
        // Each helper class clears its own static data before this class drops its reference to
        // it.
        Walker.disposeFrames();
        player = null;
        SpriteManager.reset();
        spriteManager = null;
        MovingPlatforms.reset();
        movingPlatforms = null;
        RocketPool.dispose();
        rocketPool = null;
        EffectManager.release();
        effectManager = null;
        Pickups.release();
        pickups = null;
        clearActors();
        actors = null;
        BulletPool.release();
        bulletPool = null;
        Assets.release();
        assets = null;
        if (player2 != null) {
            Player2.disposeImages();
            player2 = null;
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        fallingImage = null;
        sparkImage = null;
        playerEndImage = null;
        playerWaitImage = null;
        sparkX = null;
        sparkY = null;
        System.out.println("m.mmSound.clearSounds()");
        Main.soundPlayer.stopAndRelease();
        System.out.println("m.mmSound.clearSounds() /");
        System.gc(); // очитка кучи при уничтожении ресурсов
    }

    /**
     * Draws val in decimal, one glyph per character: it clips to a glyph-sized cell and shifts the
     * digit strip left so that the wanted glyph falls inside the cell.
     */
    private static void drawNumber(int x, int y, int val) {
        String s = "" + val;
        int len = s.length();
        int dx = x;
        for (int i = 0; i < len; i++) {
            // A character that is not found here, such as a minus sign, gives -1 and is not drawn,
            // but its cell is still stepped past.
            int digit = "0123456789".indexOf(s.charAt(i));
            if (digit > -1) {
                g.setClip(dx, y, digitWidth, digitHeight);
                // Example: for digit 3 with 8-pixel glyphs the strip is drawn 24 pixels left of
                // the cell, which puts glyph 3 inside the clip.
                g.drawImage(digitsImage, dx - (digit * digitWidth), y, 0);
            }
            dx += digitWidth;
        }
    }

    /**
     * Used when a life is lost and the walker respawns.
     */
    public static final void restoreHealth() {
        health = 100;
        healthBarWidth = healthMax;
    }

    /**
     * Reads the scenery block from the level stream: an unsigned byte count, then for each entry
     * an image id, x and y as unsigned shorts. Ids that repeat within a level share one Image,
     * found in a table keyed by the id as a string. Any read error is swallowed and ends the load
     * at that point.
     */
    private static void loadBackgrounds(DataInputStream dis) {
        // first get the number of backgrounds to read
        try {
            backgroundCount = dis.readUnsignedByte();

            if (backgroundCount > 0) {
                backgroundImages = new Image[backgroundCount];
                backgroundX = new int[backgroundCount];
                backgroundY = new int[backgroundCount];
                backgroundRight = new int[backgroundCount];
                backgroundBottom = new int[backgroundCount];

                Hashtable tmpHashtable = new Hashtable();

                for (int i=0; i < backgroundCount; i++) {
                    // get the image id; see if it's already loaded
                    int id = dis.readUnsignedShort();
                    Image img;
                    if (tmpHashtable.containsKey("" + id)) {
                        // it's already loaded, get it from the cache
                        img = (Image)tmpHashtable.get("" + id);
                    } else {
                        // load it, add it to the cache
                        img = foregroundResources.getImage(id);
                        tmpHashtable.put("" + id, img);
                    }

                    backgroundImages[i] = img;
                    backgroundX[i] = dis.readUnsignedShort();
                    backgroundY[i] = dis.readUnsignedShort();
                    backgroundRight[i] = backgroundX[i] + backgroundImages[i].getWidth();
                    backgroundBottom[i] = backgroundY[i] + backgroundImages[i].getHeight();
                }
                // Force garbage collection to get rid of the hashtable
                System.gc();
            }
        }
           catch (Exception e) {

        }
    }

    /**
     * Frees per-level data between levels and at the end of a session, leaving in place the images
     * and helper objects that the constructor made.
     */
    private static void unloadLevel() {
        // destroy background images
        if (backgroundImages != null && backgroundImages.length > 0) {
            int len = backgroundImages.length;
            for (int i = 0; i < len; i++) {
                backgroundImages[i] = null;
            }
        }
        backgroundImages = null;
        backgroundX = null;
        backgroundY = null;
        backgroundRight = null;
        backgroundBottom = null;

        titleLines = null;
        rowX = null;
        rowY = null;
        tileLayer = null;
        TileMap.tiles = null;

        SpriteManager.reset();
        MovingPlatforms.reset();
        EffectManager.reset();
        // The ready rockets must be counted before clearArrays empties the pool, so that they
        // carry over into the next level.
        carriedRockets = RocketPool.countReady();
        RocketPool.clearArrays();
        clearActors();
        Assets.reset();
        Pickups.reset();

        if (player2 != null) {
            Player2.disposeImages();
            player2 = null;
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        System.gc();
    }

    /**
     * Looks up text id in the table resource, wraps it to the screen width, then centres each
     * line. A block of n lines is treated as (2n-1) glyph heights tall because each line is
     * followed by a blank line. It also resets elapsedFrames so that render shows the title.
     */
    private static void loadTitle(int id) {
        KeyedTable texts = new KeyedTable(Main.resources, 63, null);
        titleLines = Main.helpSprites.wrap(texts.lookup(id), m.screenWidth);
        texts.clear();
        System.gc();
        elapsedFrames = 0;

        if (titleLines != null && titleLines.length > 0) {
           titleLineCount = titleLines.length;
            // Example: a 208-pixel screen, 10-pixel glyphs and 3 lines give (208 - 5 * 10) / 2 =
            // 79, so the rows sit at 79, 99 and 119.
            int s = (m.screenHeight - (titleLineCount * 2 - 1) * Main.helpSprites.glyphHeight) / 2;
            rowX = new int[titleLineCount];
            rowY = new int[titleLineCount];
            for (int i = 0; i < titleLineCount; i++) {
                rowY[i] = s;
                s += Main.helpSprites.glyphHeight * 2;
                rowX[i] = (m.screenWidth - Main.helpSprites.measure(titleLines[i])) / 2; // center it on the screen
            }
        }
    }

    /**
     * Builds a level from the resource "/<id>.lvl" and the tile bytes in "/<id>.rm". Each loader
     * below reads its own part of the same .lvl stream, so the order of the calls must match the
     * file layout: size, doors, next level, scenery, sprites, platforms, effects, actors, assets,
     * pickups, then the boss and overlay flags. Errors are swallowed.
     */
    private static void loadLevel(int levelId) {
        try {
            phase = 0;
            Main.level = levelId;
            m.render();

            exitOpen = true;
            state = 0;

            DataInputStream dis = new DataInputStream(m.getClass().getResourceAsStream("/" + levelId + ".lvl"));

            int mapWidthInTiles = dis.readUnsignedByte();
            int mapHeightInTiles = dis.readUnsignedByte();

            // Each tile is 22 pixels square.
            levelWidth = mapWidthInTiles * 22;
            levelHeight = mapHeightInTiles * 22;
            // For a level shorter than the screen, the camera's y is fixed at a negative value
            // that centres the map. For example, a 208-pixel screen and 5 rows (110 pixels) give
            // -(98 / 2) = -49. A difference of 1 gives 0, which updateCamera also treats as fixed,
            // since only values above 0 scroll.
            if (levelHeight < screenHeight) {
                fixedCameraY = -((screenHeight - levelHeight) / 2);
            }
            else {
                fixedCameraY = 1;
            }

            startX = dis.readUnsignedByte() * 22;
            // Puts the door's bottom edge (y + doorHeight) on the last pixel row of its tile: row
            // 3 with a 30-pixel door gives 66 + 21 - 30 = 57, so the door ends at 87.
            startY = (dis.readUnsignedByte() * 22) + 22-1 - doorHeight;
            exitX = dis.readUnsignedByte() * 22;
            exitY = (dis.readUnsignedByte() * 22) + 22-1 - doorHeight;

            nextLevel = dis.readUnsignedByte();

            Walker.resetState();
            m.render();

            // load the map data
            DataInputStream mapStream = new DataInputStream(m.getClass().getResourceAsStream("/" + levelId + ".rm"));

            TileMap.setSize(mapWidthInTiles, mapHeightInTiles);
            // One byte per tile, width times height bytes in all.
            byte[] mapData = new byte[mapWidthInTiles * mapHeightInTiles];
            mapStream.readFully(mapData, 0, mapWidthInTiles * mapHeightInTiles);
            mapStream.close();

            m.render();
            TileMap.setTiles(mapData);
            System.gc();
            m.render();
            tileLayer = LevelLoader.createTileLayer(levelId, levelBuffer);
            m.render();

            loadBackgrounds(dis);
            m.render();
            SpriteManager.load(dis, resourceBank);
            m.render();
            MovingPlatforms.load(dis, resourceBank);
            m.render();

            EffectManager.load(dis);

            // Hands over the rockets counted when the previous level was unloaded.
            RocketPool.allocate(carriedRockets, rocketAllocation);

            m.render();
            actors = LevelLoader.loadObjects(dis, resourceBank, instance);
            m.render();
            Assets.load(dis);
            m.render();
            Pickups.load(dis);

            m.render();

            // boss info
            if (dis.readUnsignedByte() == 1) {
                player2 = new Player2(instance, resourceBank);
                Player2.load(dis);

                m.render();
            }

            // Each later flag that is 1 replaces the overlay, so only the last one read is kept,
            // and level 254 always ends up with the scrolling track.
            overlay = null;

            if (dis.readUnsignedByte() == 1) { // we have an enemy field
                overlay = new EnemyField(resourceBank);
                overlay.load(dis);

                m.render();
            }

            if (dis.readUnsignedByte() == 1) {
                overlay = new PlayField(resourceBank);
                overlay.load(dis);

                m.render();
            }

            // as a special case, there is a scrolling track on this level
            if (levelId == 254) {
                overlay = new ScrollingTrack(resourceBank);
                overlay.load(dis);

                m.render();
            }
            dis.close();

            loadTitle(levelId);

            m.render();

            // clear out the bullet pool
            BulletPool.deactivateAll();

            scoreIconImage = resourceBank.getImage(29);

            System.gc();

            // Computes the target from the walker's start position, then snaps the camera there
            // with zero speed so the level opens without the camera gliding across the map.
            updateCamera();
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            cameraSpeedX = 0;
            cameraSpeedY = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Ignored while hitCooldown is positive. Otherwise it starts a 50-frame cooldown and subtracts
     * the damage unless both cheats and invincibility are on. It then knocks the walker back with
     * an upward velocity, or calls die once health is no longer above 0.
     */
    public static final void takeDamage(int damage, int x, int width) {
        if (hitCooldown < 1) {
            hitCooldown = 50;

            if (!Main.cheats || !Main.invincible) {
                health -= damage;
            }
            // Recomputed even when no damage was applied. Example: healthMax 60, health 100 and
            // damage 30 give 60 * 70 / 100 = 42.
            healthBarWidth = healthMax * health / 100;

            if (health > 0) {
                Main.soundPlayer.play(8, GW.gw.sound);
                Walker.setKnockback(x, width);
                state = 5;
                Walker.velocityY = -50;
            } else {
                Main.soundPlayer.play(0, GW.gw.sound);
                die();
            }
        }
    }

    /**
     * Forces health and the bar to 0, so a health that went negative never reaches the HUD, and
     * starts the dying animation.
     */
    private static void die() {
        health = 0;
        healthBarWidth = 0;
        state = 1;
        Walker.velocityY = -50;
        Walker.animState = 5;
        Walker.frameIndex = 0;
    }

    /**
     * With cheats and invincibility both on, lives never drop, so play cannot end this way.
     * Otherwise fewer than 1 life sets state 4; any other count respawns the walker with full
     * health and a fresh cooldown.
     */
    public static final void loseLife() {
        if (!Main.cheats || !Main.invincible) {
            lives--;
        }
        if (lives < 1) {
            state = 4;
        } else {
            Walker.resetState();
            state = 0;
            restoreHealth();
            hitCooldown = 50;
        }
    }

    /**
     * Removes in constant time by moving the last live actor into the freed slot, so the order of
     * actors is not kept. A null sprite or an index outside the live range is ignored, and errors
     * are swallowed.
     */
    public static final void removeActor(Sprite sprite) {
        try {
            if (sprite != null && Sprite.actorCount > 0
                    && sprite.actorIndex > -1 && sprite.actorIndex < Sprite.actorCount) {

                // move the last actor into the removed actor's slot
                if (sprite.actorIndex < Sprite.actorCount - 1) {
                    // Example: removing index 1 of 4 moves actor 3 into slot 1 and renumbers it;
                    // slot 3 is then cleared and the count becomes 3.
                    actors[sprite.actorIndex] = actors[Sprite.actorCount - 1];
                    actors[sprite.actorIndex].actorIndex = sprite.actorIndex;
                }

                Sprite.actorCount--;
                actors[Sprite.actorCount] = null;

                sprite.destroy();
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Destroys every live actor, ignoring an error from any one of them, then drops the array.
     */
    public static final void clearActors() {
        if (actors != null && Sprite.actorCount > 0) {
            for (int i=0; i<Sprite.actorCount; i++) {
                try {
                    actors[i].destroy();
                } catch (Exception e) {
                }
                actors[i] = null;
            }
        }
        actors = null;
        System.gc();
    }

    /**
     * Picks a target from the walker's facing and clamps it inside the level. It then moves the
     * camera with a speed that changes by 1 per frame toward the target, capped at 8 either way,
     * and clamps the camera again. Shake is applied last.
     */
    private static void updateCamera() {
        // Facing 1 keeps the walker two offsets from the left edge, and facing 2 keeps its x plus
        // 14 one offset from the left; any other value keeps the previous target x.
        if (Walker.facing == 1) {
            targetCameraX = Walker.posX - (cameraOffsetX * 2);
        } else if (Walker.facing == 2) {
            targetCameraX = (Walker.posX + 14) - cameraOffsetX;
        }
        targetCameraY = Walker.posY - cameraOffsetY;

        if (cameraX != targetCameraX || cameraY != targetCameraY) {
            // keep the camera from over/underflowing
            if (targetCameraX < 0) {
                targetCameraX = 0;
            } else if ((targetCameraX + screenWidth) > levelWidth) {
                targetCameraX = levelWidth - screenWidth;
            }

            if (fixedCameraY > 0) {
                if (targetCameraY < 0) {
                    targetCameraY = 0;
                } else if ((targetCameraY + screenHeight) > levelHeight) {
                    targetCameraY = levelHeight - screenHeight;
                }
            } else {
                targetCameraY = fixedCameraY;
            }

            int speed = 8;
            // Speeds up while the gap is more than twice the speed and slows once it is less, so
            // the camera eases in. Example: a gap of 14 at speed 8 is below 16, so the speed drops
            // to 7.
            if (targetCameraY - cameraY < (cameraSpeedY * 2) && cameraSpeedY > -speed) {
                cameraSpeedY--;
            } else if (targetCameraY - cameraY > (cameraSpeedY * 2) && cameraSpeedY < speed) {
                cameraSpeedY++;
            }

            if (targetCameraX - cameraX < (cameraSpeedX * 2) && cameraSpeedX > -speed) {
                cameraSpeedX--;
            } else if (targetCameraX - cameraX > (cameraSpeedX * 2) && cameraSpeedX < speed) {
                cameraSpeedX++;
            }

            cameraX += cameraSpeedX;
            cameraY += cameraSpeedY;

            if (cameraX < 0) {
                cameraX = 0;
            } else if ((cameraX + screenWidth) > levelWidth) {
                cameraX = levelWidth - screenWidth;
            }
            if (fixedCameraY > 0) {
                if (cameraY < 0) {
                    cameraY = 0;
                } else if ((cameraY + screenHeight) > levelHeight) {
                    cameraY = levelHeight - screenHeight;
                }
            }
        }
        // The shake is added after clamping and shrinks by 1 each frame; bit 0 of the random value
        // picks the horizontal direction and bit 1 the vertical one.
        if (shakeFrames > 0) {
            // shake the camera
            int a = m.randomInt(4);
            // compute horizontal shake
            cameraX = ((a & 1) == 0 ? cameraX - shakeFrames : cameraX + shakeFrames);
            // shake vertical if it scrolls vertically
            if (fixedCameraY > 0) cameraY = ((a & 2) == 0 ? cameraY - shakeFrames : cameraY + shakeFrames);
            --shakeFrames;
        }
    }

    /**
     * Advances one frame of game logic using the encoded key flags. The walker always updates.
     * While the level is not being left, the cooldown, platforms, effects, pickups, rockets,
     * actors, bullets, assets, boss, overlay and camera follow in that order. The level is left
     * when skipLevel is set or when Walker.overlaps reports the walker inside the bottom 22-pixel
     * strip of an open exit door.
     */
    private static void tick(int keyFlags) {
        if (elapsedFrames < 100) {
            elapsedFrames++;
        }
        Walker.update(keyFlags);
        if (!skipLevel && (!exitOpen || !Walker.overlaps(exitX,
                ((exitY + doorHeight) - 22), doorWidth, 22))) {
            if (hitCooldown > 0) {
                hitCooldown--;
                // Resets state to 0 when the cooldown runs out, whatever value state held.
                if (hitCooldown == 0) {
                    state = 0;
                }
            }
            MovingPlatforms.update();
            EffectManager.update();
            Pickups.update();
            RocketPool.update();
            // go through the actors list and update them
            int count = Sprite.actorCount;
            for (int i = 0; i < count; i++) {
                try {
                    if (actors[i] != null) {
                        actors[i].update();
                    }
                } catch (Exception e) {
                }
            }
            BulletPool.update();
            Assets.tick();
            if (player2 != null) {
                Player2.update();
            }
            if (overlay != null) {
                overlay.update();
            }
            // update the camera
            updateCamera();
            return;
        }
        skipLevel = false;
        // 255 as the next level means there is none, and state 3 makes play end with completion.
        if (nextLevel == 255) {
            state = 3;
            return;
        }
        // Saves the progress that carries into the next level and loads it, then resets
        // currentTime to the moment loading finished.
        unloadLevel();
        Main.level = nextLevel;
        Main.lives = lives;
        Main.score = score;
        Main.health = health;
        Main.saveParams();
        loadLevel(nextLevel);
        playTime += System.currentTimeMillis() - currentTime;
        currentTime = System.currentTimeMillis();
    }

    /**
     * Draws the frame back to front; later calls paint over earlier ones, so scenery images, actor
     * foregrounds and the overlay's front layer cover the actors and the walker, and the HUD goes
     * on top. The clip is reset to the full screen before the steps that need it, because sprite
     * and digit drawing narrow it.
     */
    private static void render() {
        m.graphics.setClip(0, 0, m.screenWidth, m.screenHeight);
        g.setColor(0); /*0 = black */
        g.fillRect(0, 0 , screenWidth, screenHeight);
        // The layer is placed at the negated camera position so that level point (cameraX,
        // cameraY) lands at the screen's top-left corner.
        tileLayer.setPosition(-cameraX, -cameraY);
        tileLayer.paint(g);
        EffectManager.draw(g);
        int count = Sprite.actorCount;
        for (int i = 0; i < count; i++) {
            try {
                if (actors[i] != null) {
                    actors[i].paint(g);
                }
            } catch (Exception e) {
            }
        }
        BulletPool.render(g);
        Assets.draw(g);
        Pickups.draw(g);

        m.graphics.setClip(0, 0, m.screenWidth, m.screenHeight);
        // paint the start and exit doors
        if ((startX + doorWidth - cameraX > 0 || startX - cameraX < screenWidth)
                && (startY + doorHeight - cameraY > 0 || startY - screenHeight < screenWidth)) {
            g.drawImage(doorImage, startX - cameraX, startY - cameraY, 0);
        }

        if (Main.level < 254 && exitOpen
                && (exitX + doorWidth - cameraX > 0 || exitX - cameraX < screenWidth)
                && (exitY + doorHeight - cameraY > 0 || exitY - screenHeight < screenWidth)) {
            g.drawImage(doorImage, exitX - cameraX, exitY - cameraY, 0);
        }
        // In ending phases 2 and 3, still images replace the animated walker; during play the
        // walker is skipped on odd cooldown frames.
        if (phase < 2) {
            if ((hitCooldown % 2) == 0) {
                Walker.paint(g);
                g.setClip(0, 0, m.screenWidth, m.screenHeight);
            }
        }else{
        if (phase == 2) {
            g.drawImage(playerWaitImage, Walker.posX - cameraX, Walker.posY - cameraY, 0);
            g.drawImage(fallingImage, fallingX - cameraX, fallingY - cameraY, 0);
        }else if (phase == 3) {
            g.drawImage(playerEndImage, Walker.posX - cameraX, Walker.posY - cameraY, 0);
        }
        }

        RocketPool.render(g);
        SpriteManager.draw(g);

        if (player2 != null) {
            Player2.paint(g);
        }

        if (overlay != null) {
            overlay.paint(g);
        }

        MovingPlatforms.draw(g);

        // draw the scenery images that are in view
        if (backgroundCount > 0) {
            int camWidth  = cameraX + screenWidth;
            int camHeight = cameraY + screenHeight;
            m.graphics.setClip(0, 0, m.screenWidth, m.screenHeight);
            for (int q = 0; q < backgroundCount; q++) {
                // check the coordinates
                if (backgroundX[q] < camWidth && cameraX < backgroundRight[q]
                        && backgroundY[q] < camHeight && cameraY < backgroundBottom[q]) {
                    g.drawImage(backgroundImages[q], backgroundX[q] - cameraX, backgroundY[q] - cameraY, 0);
                }
            }
        }

        for (int i = 0; i < count; i++) {
            try {
                if (actors[i] != null) {
                    actors[i].paintForeground(g);
                }
            } catch (Exception e) {
            }
        }

        Assets.drawOverlay(g);

        // Spark positions are already screen coordinates, and the clip picks frame frameIndex out
        // of the three-frame strip.
        if (phase == 3) {
            if ((sparkX != null) && (sparkY != null)) {
                int arrayLength = sparkX.length;
                int spX, spY;
                for (int i = 0; i < arrayLength; ++i) {
                    // Get the spark's position.
                    spX = sparkX[i];
                    spY = sparkY[i];
                    g.setClip(spX, spY, frameWidth, frameHeight);
                    g.drawImage(sparkImage,
                            spX - (frameWidth * frameIndex),
                            spY, 0);
                }
            }
        }

        // black out the area outside a level shorter than the screen
        if (m.screenHeight > levelHeight) {
            g.setColor(0);
            // With a negative fixed camera y the map starts -cameraY pixels down, and the rows
            // above and below it are filled black; for the earlier example (camera -49, level 110,
            // screen 208), rows 0 to 48 and 159 to 207 are filled.
            if (-cameraY > 0) {
                g.fillRect(0, 0, m.screenWidth, -cameraY);
            }
            int numLeft = m.screenHeight - (-cameraY + levelHeight);

            if (numLeft > 0) {
                g.fillRect(0, -cameraY + levelHeight, m.screenWidth, numLeft);
            }
        }

        if (player2 != null) {
            Player2.paintHead(g);
        }
        if (overlay != null) {
            overlay.paintFront(g);
        }
        // render the hud
        if (elapsedFrames > 10 && elapsedFrames < 1000) {
            // draw the level text at the beginning of the level
            if (elapsedFrames < 60 && titleLineCount > 0) {
                g.setClip(0, 0, m.screenWidth, m.screenHeight);
                for (int i = 0; i < titleLineCount; i++) {
                    // While the title shows, render returns right after it, so the HUD is hidden.
                    Main.helpSprites.draw(g, rowX[i], rowY[i], 0, titleLines[i]);
                }
                return;
            }
            // The health bar shows only its left healthBarWidth pixels, achieved by clipping the
            // full image.
            g.setClip(2, 2, healthBarWidth, healthBarHeight);
            g.drawImage(healthBarImage, 2, 2, 0);

            if (overlay != null) {
                overlay.paintHud(g);
            }

            g.setClip(0, 0, m.screenWidth, m.screenHeight);
            g.drawImage(iconImage, iconX, iconY, 0);
            g.drawImage(scoreIconImage, scoreX, scoreY, 0);
            // The first icon counts the walker's rockets and the second shows the score; lives are
            // drawn at the top-left over the health bar and hidden while invincibility is on.
            drawNumber(iconX + 8, iconY, Walker.rockets);
            drawNumber(scoreX + 12, scoreY, score);
            if (!Main.cheats || !Main.invincible) {
                drawNumber(2, 2, lives);
            }
        }
    }

    /**
     * Adds ms to currentTime and playTime and passes it to the overlay, the walker's jump charge,
     * the assets and every live actor; showPauseMenu calls it with the time spent paused.
     */
    private static void advanceTime(long ms) {
        currentTime += ms;
        playTime += ms;

        if (overlay != null) {
            overlay.shiftTime(ms);
        }
        Walker.shiftJumpCharge(ms);
        Assets.update(ms);

        int count = Sprite.actorCount;

        for (int i = 0; i < count; i++) {
            try {
                if (actors[i] != null) {
                    actors[i].advanceTime(ms);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows three text lines over a frozen game frame until fire is pressed. The first line is a
     * heading, and idx 0 or 1 selects one of the other two, which is drawn with a sliding offset.
     * Returns idx, which play treats as a quit when it is 1; on 0 the paused time is passed to
     * advanceTime.
     */
    private static int showPauseMenu() {
    	int idx = 0;
    	long t = System.currentTimeMillis();
        KeyedTable texts = new KeyedTable(Main.resources, 63, Main.helpSprites);
        int[][] labels = new int[3][];

            labels[0] = texts.lookup(1000);
            labels[1] = texts.lookup(1002);
            labels[2] = texts.lookup(1001);
        texts.clear();
        System.gc();
        // The block is six glyph heights tall, centred vertically: the heading sits at menuY and
        // the options 3 and 5 glyph heights below it.
        int menuY = (m.screenHeight - 6 * Main.helpSprites.glyphHeight) / 2,
                t1Width = Main.helpSprites.measure(labels[0]),
                t2Width = Main.helpSprites.measure(labels[1]),
                t3Width = Main.helpSprites.measure(labels[2]);

        int[] x = { (m.screenWidth - t1Width) / 2,
                (m.screenWidth - t2Width) / 2,
                (m.screenWidth - t3Width) / 2 };

        int[] y = { menuY,
                menuY + (3 * Main.helpSprites.glyphHeight),
                menuY + (5 * Main.helpSprites.glyphHeight) };

        FrameTimer timer = new FrameTimer(20);
        boolean keyHandled=false;
        // 1 is below the threshold that render needs, so neither the title nor the HUD is drawn
        // under the menu.
        elapsedFrames = 1;
        int animCnt = 0,xAnim  = 0;
        int keys;
        do {
            timer.markFrame(System.currentTimeMillis());
            keys = m.getKeyStates();
            // toggle the selection on up or down
            if ((keys & (GameCanvas.UP_PRESSED | GameCanvas.DOWN_PRESSED)) != 0) {
            	if(!keyHandled){
            		idx=1-idx;
            		keyHandled=true;
            	}
            }else {
            	keyHandled=false;
            }
            if (timer.isBehind()) {
                render();
                // The selected option's x offset grows by each entry of AnimationData.frameDelays
                // in turn, cycling through frameCount entries.
                xAnim += AnimationData.frameDelays[animCnt];
                animCnt = (animCnt + 1) % AnimationData.frameCount;

                // draw the options, shifting the selected one
                int numIterations = 3;
                int animX;
                for (int i = 0; i < numIterations; i++) {
                    animX = (i == idx + 1) ? x[i] + xAnim : x[i];
                    Main.helpSprites.draw(g, animX, y[i], 0, labels[i]);
                }
                m.flushGraphics(0, 0, m.screenWidth, m.screenHeight);
            }
            timer.throttle();
        } while ((keys & GameCanvas.FIRE_PRESSED) == 0);
        m.waitForKey(false);
        if(idx==0){
        	advanceTime(System.currentTimeMillis()-t);
        }
        System.gc();
        return idx;
    }

    /**
     * Moves each spark by twice its entry in AnimationData.frameOffsets each call, using row 0 for
     * x and row 1 for y. All sparks start from the walker's on-screen centre, and once every one
     * of them has left the screen they start again from there. Errors are swallowed.
     */
    private static void updateSparks() {
        try {
            // Get the animation array.
            int[][] sparkAnimation = AnimationData.frameOffsets;
            int numSparks = sparkAnimation[0].length;
            if ((sparkX == null) || (sparkY == null)) {
                // This hasn't been initialized yet.
                sparkX = new int[numSparks];
                sparkY = new int[numSparks];
                sparkTime = 0;
                // The centre is the walker's screen x + 7 and y + 16, minus half a frame so that
                // the frame is centred on that point.
                int walkerCX = ((Walker.posX - cameraX) + 7) - (frameWidth / 2);
                int walkerCY = ((Walker.posY - cameraY) + 16) - (frameHeight / 2);
                for (int i = 0; i < numSparks; ++i) {
                    sparkX[i] = walkerCX + sparkAnimation[0][i];
                    sparkY[i] = walkerCY + sparkAnimation[1][i];
                }
            }
            // Update the sparks.
            boolean isOffScreen = true;
            for (int i = 0; i < numSparks; ++i) {
                // Update the spark's position.
                sparkX[i] += sparkAnimation[0][i] * 2;
                sparkY[i] += sparkAnimation[1][i] * 2;
                // See if this spark is still on screen.
                if (((sparkX[i] + frameWidth) >= 0) && (sparkX[i] <= m.screenWidth) &&
                        ((sparkY[i] + frameHeight) >= 0) && (sparkY[i] <= m.screenHeight)) {
                    isOffScreen = false;
                }
            }
            sparkTime += 2;
            if (isOffScreen) {
                // restart the sparks from the walker
                sparkTime = 0;
                int walkerCX = ((Walker.posX - cameraX) + 7) - (frameWidth / 2);
                int walkerCY = ((Walker.posY - cameraY) + 16) - (frameHeight / 2);
                for (int i = 0; i < numSparks; ++i) {
                    sparkX[i] = walkerCX + sparkAnimation[0][i];
                    sparkY[i] = walkerCY + sparkAnimation[1][i];
                }
            }
            // Update the frame index.
            frameIndex = sparkTime / 5;
            if (frameIndex > 2)
                frameIndex = 2;
        } catch (Exception ex) {
        }
    }

    /**
     * Plays the scripted ending on the current level. Phase 1 feeds key flags into tick to walk
     * the walker to x 105, phase 2 drops an image from y 44 onto it, and phase 3 shows sparks and
     * the ending title until fire or a soft key. The camera offset is half the screen during the
     * sequence and a third again afterwards.
     */
    private static void runEnding(FrameTimer timer) {
        loadTitle(1003);
        Main.soundPlayer.loadSingle(Main.resources, 81);
        cameraOffsetX = screenWidth / 2;
        fallingImage = Main.resources.getImage(66);
        sparkImage = Main.resources.getImage(67);
        frameWidth = sparkImage.getWidth() / 3;
        frameHeight = sparkImage.getHeight();
        sparkX = null;
        sparkY = null;
        playerEndImage = Main.resources.getImage(68);
        playerWaitImage = Main.resources.getImage(69);
        boolean done = false;
        // Picks the walking direction: flag 2 (the left bit in play's encoding) while the walker
        // is right of 105, flag 1 otherwise.
        boolean needHCam = (Walker.posX > 105);
        int cx = 0;
        phase = 1;
        playTime = System.currentTimeMillis();
        do {
            currentTime = System.currentTimeMillis();
            timer.markFrame(currentTime);
            int keys = 0;
            if (phase == 1) {
                // Held at 0, which tick raises only to 1, so neither the title nor the HUD is
                // drawn while walking and falling.
                elapsedFrames = 0;
                if (needHCam) {
                    if (Walker.posX <= 105) {
                        phase = 2;
                    }
                    else {
                        keys = 2;
                    }
                } else {
                    if (Walker.posX >= 105) {
                        phase = 2;
                    }
                    else {
                        keys = 1;
                    }
                }
                if (phase == 2) {
                    Walker.posX = 105;
                    Walker.facing = 2;
                    fallingX = 105;
                    fallingY = 44;
                }
            } else if (phase == 2) {
                elapsedFrames = 0;
                // The fall speed grows by 1 per frame up to 6, giving y values of 45, 47, 50, 54,
                // 59, 65, 71 and so on.
                if (cx < 6) {
                    cx++;
                }
                fallingY += cx;
                if (fallingY >= Walker.posY) {
                    phase = 3;

                    Main.soundPlayer.setPlayback(0, -1, GW.gw.sound);
                }
            }else if (phase == 3) {
                // tick raises 10 to 11, so render keeps showing the ending title on every frame.
                elapsedFrames = 10;
                updateSparks();
                int keyFlags = m.getKeyStates();
                if (((keyFlags & GameCanvas.FIRE_PRESSED) != 0)|| m.softLeftDown|| m.softRightDown) {
                    done = true;

                }
            }
            tick(keys);
            if (timer.isBehind()) {
                render();
                m.flushGraphics(0, 0, m.screenWidth, m.screenHeight);
            }
            timer.throttle();
            playTime = currentTime;
        } while (!done);
        fallingImage = null;
        playerEndImage = null;
        sparkImage = null;
        playerWaitImage = null;
        cameraOffsetX = screenWidth / 3;
    }

    /**
     * Shows the game-over title over the still-running level, with its own music, until fire or a
     * soft key is pressed, then stops and releases the sound player.
     */
    private static void runGameOver(FrameTimer timer) {
        loadTitle(1004);
        boolean done;
        m.waitForKey(false);
        Main.soundPlayer.loadSingle(Main.resources, 82);
        Main.soundPlayer.setPlayback(0, -1, GW.gw.sound);
        do {
            currentTime = System.currentTimeMillis();
            timer.markFrame(currentTime);
            int keys = m.getKeyStates();
            done = ((keys & GameCanvas.FIRE_PRESSED) != 0) || m.softLeftDown || m.softRightDown;
            // Held at 10 so that tick's increment keeps the title on screen.
            elapsedFrames = 10;
            tick(keys);
            if (timer.isBehind()) {
                render();
                m.flushGraphics(0, 0, m.screenWidth, m.screenHeight);
            }
            timer.throttle();
            playTime = currentTime;
        } while (!done);
        Main.soundPlayer.play(-1, GW.gw.sound);
        Main.soundPlayer.stopAndRelease();
        System.gc();
    }

    // returns 0 when the game was completed, 1 when it is over and 2 when the player quit
    public static final int play() {
        // Defaults to game over; it becomes 0 when state 3 ends play and 2 when the pause menu
        // returns quit.
        int result = 1;
        loadLevel(Main.level);
        frameTimer = new FrameTimer(20);
        playTime = System.currentTimeMillis();
        boolean done = false;
        boolean quit = false;
        do {
            currentTime = System.currentTimeMillis();
            frameTimer.markFrame(currentTime);
            // Key states are packed into the flags tick expects: right 1, left 2, down 4, up 8,
            // fire 16, key 1 32, key 3 64.
            int keys = m.getKeyStates(),
            actions = 0;
            if ((keys & GameCanvas.UP_PRESSED) != 0) {
                actions += 8;
            }
            if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                actions += 4;
            }
            if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                actions += 2;
            }
            if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                actions += 1;
            }
            if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
                actions += 16;
            }
            if (m.key1Down == true) {
                actions += 32;
            }
            if(m.key3Down==true){
            		actions += 64;
            }

            // A soft key opens the pause menu, which blocks this loop until it closes, and the
            // frame timer is marked again afterwards; cheat keys are read only when no soft key is
            // down.
            if (m.softLeftDown || m.softRightDown) {
            	int r = showPauseMenu();
            	if(r==1){
                    done = true;
                    quit = true;
                    result = 2;
            	}

                frameTimer.markNow();
            } else if (Main.cheats) {
                if (m.starKeyDown) {
                    // Toggles on every frame that the star key is reported down.
                    Main.invincible = !Main.invincible;
                }
                else if(m.hashKeyDown&&nextLevel!=255) {
                    skipLevel = true;
                }
            }

            tick(actions);
            // level ended or game over; handle each case
            if (state == 4 || state == 3) {
                done = true;
                if (state == 3) {
                    result = 0;
                }
            }

            if (frameTimer.isBehind()) {
                render();
                m.flushGraphics(0, 0, m.screenWidth, m.screenHeight);
            }
            frameTimer.throttle();
            playTime = currentTime;
        } while (!done);

        if (result == 0) {
            runEnding(frameTimer);
        }
        // Unless the player quit, the saved progress is reset to a fresh game and the game-over
        // screen runs if the game was not completed; a quit keeps the values stored at the last
        // level change.
        if (!quit) {
            // clear out our saved params
            Main.level = 1;
            Main.lives = 3;
            Main.score = 0;
            Main.health = 100;
            if (result != 0){
            	runGameOver(frameTimer);
            }
        }
        Main.saveParams();
        frameTimer = null;

        // Frees only per-level data; releaseResources frees the rest.
        unloadLevel();

        return result;
    }
}
