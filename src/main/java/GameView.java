/*
 * Wraps the MIDP game canvas with its own key-state word, a fixed 240x320 size, key-wait polling,
 * image loading with a 1x1 fallback and a bounded random helper used by the enemy classes.
 * keyPressed and keyReleased feed keyStates and the per-key flags, which getKeyStates and
 * waitForKey read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
  public Random random;
  public int keyStates = 0;
  public int lastKeyCode = 0;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  public int softLeftCode = -6;
  public int softRightCode = -7;
  public int fireCode = -8;
  public int starCode = 42;
  public int upCode = -3;
  public int downCode = -4;
  public int leftCode = -1;
  public int rightCode = -2;
  public int fireAltCode = -5;

  public boolean starKeyDown;
  public boolean hashKeyDown;
  public boolean softLeftDown;
  public boolean softRightDown;
  public boolean key1Down;
  public boolean key3Down;

  public Graphics graphics;

  public GameView() {
    super(false);
    random = new Random(System.currentTimeMillis());
  }

  /**
   * Graphics is fetched after the full-screen switch and a half-second pause, and clipped to the
   * fixed size that getWidth and getHeight report.
   */
  public final void startCanvas() {
    setFullScreenMode(true);
    try {
      Thread.sleep(500L);
    } catch (Throwable ignored) {}
    graphics = getGraphics();
    repaint();
    graphics.setClip(0, 0, screenWidth, screenHeight);
    repaint();
  }

  public int getKeyStates() {
    int states = keyStates;
    return states;
  }

  public void keyPressed(int code) {
    lastKeyCode = code;
    // Each flag shows only the latest key, since pressing another key clears it; 42, 35, 49 and 51
    // are the '*', '#', '1' and '3' codes.
    starKeyDown = code == 42;
    hashKeyDown = code == 35;
    softLeftDown = code == softLeftCode;
    softRightDown = code == softRightCode;
    key1Down = code == 49;
    key3Down = code == 51;
    // device key codes and keypad digits both set the GameCanvas key-state bits
    try {
      // Bits follow GameCanvas: 2 UP_PRESSED, 4 LEFT_PRESSED, 32 RIGHT_PRESSED, 64 DOWN_PRESSED
      // and 256 FIRE_PRESSED, ORed so held keys accumulate.
      if (code == upCode) keyStates |= 4;
      if (code == downCode) keyStates |= 32;
      if (code == leftCode) keyStates |= 2;
      if (code == rightCode) keyStates |= 64;
      if (code == fireAltCode) keyStates |= 256;
    } catch (Exception ignored) {}
    // Keypad 4, 6, 2, 8 and 5 map to left, right, up, down and fire.
    if (code == 52) keyStates |= 4;
    if (code == 54) keyStates |= 32;
    if (code == 50) keyStates |= 2;
    if (code == 56) keyStates |= 64;
    if (code == 53) keyStates |= 256;
  }

  public void keyReleased(int code) {
    // Any release clears every flag and all key bits, even while other keys are held.
    hashKeyDown = false;
    starKeyDown = false;
    softLeftDown = false;
    softRightDown = false;
    key1Down = false;
    key3Down = false;
    keyStates = 0;
  }

  public int getWidth() {
    return screenWidth;
  }

  public int getHeight() {
    return screenHeight;
  }

  public void showNotify() {}

  public void hideNotify() {}

  /**
   * With hold true it waits for any direction or fire bit, and with false it waits until none is
   * set, polling every 10 ms; soft keys and the flag-only keys set no bits, so they never affect
   * the wait.
   */
  public final void waitForKey(boolean hold) {
    do {
      int states = this.getKeyStates();
      pause();
      if ((hold && states != 0) || (!hold && states == 0)) break;
    } while (true);
  }

  public static void pause() {
    try {
      Thread.sleep(10L);
    } catch (Throwable ignored) {}
  }

  public static Image loadImage(String path) {
    Image image = null;
    try {
      image = Image.createImage(path);
    } catch (Throwable ignored) {
      image = Image.createImage(1, 1);
    }
    System.gc();
    return image;
  }

  /**
   * Takes the remainder of a signed random int and makes it non-negative, giving 0..bound-1; e.g.
   * -17 with bound 5 gives -2, returned as 2. A bound of 0 throws ArithmeticException.
   */
  public final int randomInt(int bound) {
    int value = random.nextInt() % bound;
    if (value < 0) value = -value;
    return value;
  }
}
