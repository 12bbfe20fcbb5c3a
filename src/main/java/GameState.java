/*
 * Runs the main menu as a blocking loop: play polls the keys, acts once per fresh press, redraws,
 * and returns only for new game, continue or exit. Help and about open a MenuScreen and then come
 * back to the menu. The constructor must run first, since it sets m and the background that play
 * and draw use, and reset drops both.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// The main menu: new game, continue, help, about, sound on/off and exit.
public final class GameState {
    // text keys (table 56) of the items; sound shows 5 (on) or 6 (off)
    public static final int[] labelKeys = { 1, 2, 3, 4, 5, 7 };
    public static Main m;
    public static Image background;
    public static int selected = 0;

    public GameState() {
        m = GW.main;
        background = GameView.loadImage("/back.png");
        selected = 0;
    }

    public static final void reset() {
        background = null;
        m = null;
        System.gc();
    }

    // returns 0 for a new game, 1 to continue, 5 to exit
    public static final int play() {
        // Starting as held means a key still down on entry is ignored until all keys are released,
        // so one press is not read twice.
        boolean keyHeld = true;
        while (true) {
            int keys = m.getKeyStates();
            if (keys == 0) {
                keyHeld = false;
            } else if (!keyHeld) {
                keyHeld = true;
                if ((keys & GameCanvas.UP_PRESSED) != 0) {
                    // Adding length minus 1 wraps upward: from item 0, (0 + 6 - 1) % 6 = 5.
                    selected = (selected + labelKeys.length - 1) % labelKeys.length;
                } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                    selected = (selected + 1) % labelKeys.length;
                } else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
                    m.waitForKey(false);
                    if (selected == 0 || selected == 1) {
                        return selected;
                    } else if (selected == 2 || selected == 3) {
                        new MenuScreen(selected);
                        MenuScreen.run();
                        MenuScreen.dispose();
                        System.gc();
                    } else if (selected == 4) {
                        // Flips the setting between 0 and 1, and the choice is saved at once.
                        GW.gw.sound = (byte) (1 - GW.gw.sound);
                        Main.saveParams();
                    } else {
                        return 5;
                    }
                }
            }
            draw();
            GameView.pause();
        }
    }

    private static void draw() {
        int lineHeight = Main.menuSprites.glyphHeight * 2;
        // Centres the six lines vertically; each line is twice the glyph height.
        int y = (m.screenHeight - labelKeys.length * lineHeight) / 2;
        m.graphics.setClip(0, 0, m.screenWidth, m.screenHeight);
        m.graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < labelKeys.length; i++) {
            int key = labelKeys[i];
            // The sound item shows key 6 whenever sound is not 1.
            if (i == 4 && GW.gw.sound != 1) {
                key = 6;
            }
            int[] label = Main.textRenderer.lookup(key);
            int x = (m.screenWidth - Main.menuSprites.measure(label)) / 2;
            Main.menuSprites.draw(m.graphics, x, y + i * lineHeight, i == selected ? 1 : 0, label);
        }
        m.flushGraphics(0, 0, m.screenWidth, m.screenHeight);
    }
}
