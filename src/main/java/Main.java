/*
 * Runs the game's top-level loop on the MIDlet's thread. The constructor loads the shared fonts,
 * text table, cursor image and music player from the packed resource file. run() then loads saved
 * progress and keeps playing the GameState screen, acting on the value it returns. A value of 0
 * shows menu screen 1 and resets progress before a level, 1 keeps the current progress, and both
 * show a loading screen through render() before a GameLevel is played. A value of 5 ends the loop,
 * frees the shared resources and destroys the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Main extends GameView implements Runnable {
    public static GlyphFont menuSprites;
    public static GlyphFont optionSprites;
    public static GlyphFont helpSprites;
    public static KeyedTable textRenderer;
    public static MusicPlayer soundPlayer;
    public static Image cursorImage;
    public static int cursorHalfWidth;
    public static int[][] loadingLines;
    /**
     * Counts render() calls since the last setLoadingLines. The loading text is drawn only while
     * it is 0, and its parity picks which cursor frame is shown.
     */
    public static int frameCounter = 0;
    public static PackedResources resources;
    public static int level = 1;
    public static int lives = 3;
    public static int score = 0;
    public static int health = 100;
    public static boolean running = true;
    public static boolean cheats = false;
    public static int retryCount = 0;
    public static boolean invincible = false;

    public Main() {
        running = true;
        resources = new PackedResources("gameobjs");
        loadingLines = null;
        frameCounter = 0;
        cursorImage = resources.getImage(48);
        // The cursor image holds two frames side by side, so half its width is the width of one
        // frame.
        cursorHalfWidth = cursorImage.getWidth() / 2;

        System.gc();
        menuSprites = new GlyphFont(resources, 51, 50);
        // The text table is built with menuSprites, so that font must be created before it.
        textRenderer = new KeyedTable(resources, 56, menuSprites);
        optionSprites = new GlyphFont(resources, 53, 52);
        helpSprites = new GlyphFont(resources, 55, 54);
        soundPlayer = new MusicPlayer();
        soundPlayer.start();
        System.gc();
    }

    // Record layout: sound byte, then level, lives, score and health as shorts
    private static void loadParams() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("GW.Params", true);
            // Only record 1 is read; a new, empty store leaves the field defaults in place. A read
            // that fails partway leaves the fields read so far changed and the rest as they were.
            if (recordStore.getNumRecords() > 0) {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                GW.gw.sound = dataInputStream.readByte();
                // readUnsignedShort yields 0 to 65535, while saveParams writes only the low 16
                // bits. A score of 70000 is therefore saved and loaded back as 4464.
                level = dataInputStream.readUnsignedShort();
                lives = dataInputStream.readUnsignedShort();
                score = dataInputStream.readUnsignedShort();
                health = dataInputStream.readUnsignedShort();
            }
        } catch (Exception exception) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    public static final void saveParams() {
        RecordStore recordStore = null;
        try {
            // Deleting the whole store first means the new store's first addRecord gets id 1,
            // which is the id loadParams reads. If no store exists, the delete throws and the
            // exception is ignored.
            RecordStore.deleteRecordStore("GW.Params");
        } catch (Exception exception) {
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeByte(GW.gw.sound);
            dos.writeShort(level);
            dos.writeShort(lives);
            dos.writeShort(score);
            dos.writeShort(health);
            dos.flush();
            recordStore = RecordStore.openRecordStore("GW.Params", true);
            byte[] buffer = os.toByteArray();
            recordStore.addRecord(buffer, 0, buffer.length);
        } catch (Exception exception) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Precondition: call this only once, after the constructor. Each object is used and then
     * nulled, so a second call would dereference null.
     */
    private static void releaseResources() {
        cursorImage = null;
        loadingLines = null;
        menuSprites.dispose();
        menuSprites = null;
        textRenderer.clear();
        textRenderer = null;
        optionSprites.dispose();
        optionSprites = null;
        helpSprites.dispose();
        helpSprites = null;
        soundPlayer.requestStop();
        soundPlayer = null;
        resources.release();
        resources = null;
        System.gc();
    }

    private static void setLoadingLines(int[][] lines) {
        Main.loadingLines = lines;
        // Resetting the counter makes the next render() repaint the background and these lines.
        frameCounter = 0;
    }

    public final void render() {
        int i, numLineOffsets, yPos, textYOffset;
        Image backgroundImage;
        if (frameCounter == 0 && loadingLines != null) {
            numLineOffsets = loadingLines.length;
            // Each line takes one and a half glyph heights. With a glyph height of 10, two lines
            // take 30 px and begin at (screenHeight - 30) / 2, so the block is centred vertically.
            int lineHeight = menuSprites.glyphHeight + menuSprites.glyphHeight / 2;
            backgroundImage = GameView.loadImage("/back.png");
            super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            super.graphics.drawImage(backgroundImage, 0, 0, 0);
            System.gc();
            if (loadingLines != null) {
                yPos = (super.screenHeight - loadingLines.length * (menuSprites.glyphHeight + menuSprites.glyphHeight / 2)) / 2;
                for (i = 0; i < numLineOffsets; i++) {
                    // measure returns the pixel width of the line, which is then used to centre it
                    // horizontally.
                    textYOffset = menuSprites.measure(loadingLines[i]);
                    menuSprites.draw(super.graphics, (super.screenWidth - textYOffset) / 2, yPos + (i * lineHeight), 0, loadingLines[i]);
                }
            }
        }
        i = frameCounter % 2;
        numLineOffsets = (super.screenWidth - 10) - cursorHalfWidth;
        yPos = (super.screenHeight - 10) - cursorImage.getHeight();
        // The clip is a one-frame window 10 px in from the bottom-right corner. Drawing the strip
        // at x or at x minus one frame width shows its left or right frame, so the cursor
        // alternates on each call.
        super.graphics.setClip(numLineOffsets, yPos, cursorHalfWidth, cursorImage.getHeight());

        textYOffset = numLineOffsets - (i * cursorHalfWidth);
        super.graphics.drawImage(cursorImage, textYOffset, yPos, 0);

        flushGraphics(0, 0, super.screenWidth, super.screenHeight);
        frameCounter++;
        GameView.pause();
    }

    @Override
    public final void run() {
        super.startCanvas();
        int state = 0;
        loadParams();
        while (true) {
            // Constructing GameState comes before play(), and reset() follows it, so each pass of
            // the loop starts that screen afresh.
            new GameState();
            state = GameState.play();
            GameState.reset();
            System.gc();
            // 0 starts a new game, 1 continues, 5 quits
            if (state == 0 || state == 1) {
                if (state == 0) {
                    new MenuScreen(1);
                    MenuScreen.run();
                    MenuScreen.dispose();
                    System.gc();
                    int[][] lines = new int[2][];
                    lines[0] = textRenderer.lookup(30);
                    lines[1] = textRenderer.lookup(31);
                    setLoadingLines(lines);
                    render();
                    // Progress goes back to level 1, 3 lives, 0 score and 100 health before the
                    // GameLevel below is constructed.
                    level = 1;
                    lives = 3;
                    score = 0;
                    health = 100;
                }
                if (state == 1) {
                    int[][] lines = new int[1][];
                    lines[0] = textRenderer.lookup(40);
                    setLoadingLines(lines);
                    render();
                }
                new GameLevel();
                int levelState = GameLevel.play();
                GameLevel.releaseResources();
                // A level result of 0 shows menu screen 4 before the loop returns to GameState;
                // any other result goes straight back.
                if (levelState == 0) {
                    new MenuScreen(4);
                    MenuScreen.run();
                    MenuScreen.dispose();
                    System.gc();
                }
            }

            System.gc();
            // Any value other than 0, 1 or 5 just loops back to GameState.
            if (state == 5)
                break;
        }

        releaseResources();
        // destroyApp nulls GW's static references and calls notifyDestroyed.
        GW.gw.destroyApp(false);
    }
}
