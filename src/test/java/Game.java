import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GW the way MicroEmulator does (Headless) and reaches the game's classes as the
// emulator loaded them; keys go through the emulator's display to the canvas.
public final class Game {
    /**
     * Key codes as the display passes them on: negative for arrows, fire and soft keys; 49 and 51
     * are the characters '1' and '3'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            KEY1 = 49, KEY3 = 51;

    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The running MIDlet's loader. The same class loaded through the test's class path would be a
     * different class with its own statics.
     */
    static ClassLoader loader;

    // RecordStore in memory
    static void start() throws Exception {
        launch("--rms", "memory");
    }

    // RecordStore in files under target/home, kept from one start to the next
    static void startWithFiles(boolean fresh) throws Exception {
        if (fresh) {
            // A file record store lives under user.home/.microemulator. Deleting it drops the
            // saves of earlier runs.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        launch("--rms", "file");
    }

    private static void launch(String... rms) throws Exception {
        // The last argument names the MIDlet class to run.
        Headless.main(new String[] { rms[0], rms[1], "GW" });
        // Polls until GW is the current MIDlet, because until then there is no loader to reach its
        // classes through.
        waitUntil("GW started", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GW"), 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The main menu is up once GameState.background is set.
        waitUntil("main menu", () -> get("GameState", "background") != null, 10000);
    }

    /**
     * Children are deleted first, because a directory with contents is not removed. Failed deletes
     * are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static Class<?> type(String cls) throws Exception {
        return loader.loadClass(cls);
    }

    /**
     * Only public static fields can be read; getField finds no private ones.
     */
    static Object get(String cls, String field) throws Exception {
        return type(cls).getField(field).get(null);
    }

    static int i(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static void set(String cls, String field, Object value) throws Exception {
        type(cls).getField(field).set(null, value);
    }

    static Object field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getField(name);
        return f.get(obj);
    }

    static int sound() throws Exception {
        return ((Number) field(get("GW", "gw"), "sound")).intValue();
    }

    // calls a static method by name and argument count (private ones too)
    static Object call(String cls, String name, Object... args) throws Exception {
        // The first declared method with that name and argument count wins. Overloads with the
        // same count are not told apart.
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    // the record "GW.Params": sound, level, lives, score, health
    static int[] saved() throws Exception {
        // false means no store is created, so a game that never saved makes this throw.
        RecordStore store = RecordStore.openRecordStore("GW.Params", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Field widths: one signed byte for sound, then four unsigned 16-bit values, each 0 to
        // 65535.
        return new int[] { in.readByte(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(),
                in.readUnsignedShort() };
    }

    // calls a public method of a game object by name and argument count
    static Object invoke(Object target, String name, Object... args) throws Exception {
        // getMethods includes inherited public methods, so update or paint declared on a
        // superclass are found too.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // a new game object, by its constructor with that many arguments
    static Object make(String cls, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : type(cls).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    static void tap(int key) throws Exception {
        // Each tap takes 200 ms: 80 ms down, then 120 ms before the next key.
        hold(key, 80);
        Thread.sleep(120);
    }

    static void hold(int key, long ms) throws Exception {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    static void waitUntil(String what, Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                // state not built yet
            }
            // The deadline is checked after each attempt, so a condition that already holds passes
            // even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // selects menu item 'index' (0 new game, 1 continue, 2 help, 3 about, 4 sound, 5 exit)
    static void menu(int index) throws Exception {
        Thread.sleep(300); // a key already down when the menu starts polling is ignored
        // The selection is read back from GameState.selected after each tap.
        while (i("GameState", "selected") != index) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    // new game from the main menu: the story paged with fire, then level 1
    static void newGame() throws Exception {
        menu(0);
        waitUntil("story", () -> get("MenuScreen", "items") != null, 5000);
        pageStory();
        waitForLevel(1);
    }

    static void pageStory() throws Exception {
        // The story is over once MenuScreen.items is cleared.
        while (get("MenuScreen", "items") != null) {
            tap(FIRE);
        }
    }

    // a level is loaded once its title rows are read (GameLevel.releaseResources clears them)
    static void waitForLevel(int id) throws Exception {
        waitForLevel(id, null);
    }

    static void waitForLevel(int id, Object previousTitle) throws Exception {
        // previousTitle is compared by reference, so only newly read title rows count.
        // elapsedFrames above 5 waits for a few frames of play.
        waitUntil("level " + id, () -> get("GameLevel", "frameTimer") != null && i("Main", "level") == id
                && get("GameLevel", "titleLines") != null && get("GameLevel", "titleLines") != previousTitle
                && i("GameLevel", "elapsedFrames") > 5, 20000);
    }

    // walks the walker into the exit door and waits for the next level
    static void takeExit(int next) throws Exception {
        // The title is taken before the move, so the wait can tell the next level's rows from the
        // current ones. The walker is put 4 px inside the door, at 32 px above the door's bottom.
        Object title = get("GameLevel", "titleLines");
        set("Walker", "posX", i("GameLevel", "exitX") + 4);
        set("Walker", "posY", i("GameLevel", "exitY") + i("GameLevel", "doorHeight") - 32);
        waitForLevel(next, title);
    }

    // puts the walker at (x, y) and lets it settle there
    static void place(int x, int y) throws Exception {
        // The running game may move the walker between sets, so up to 20 tries of 60 ms (1.2 s)
        // are made. Within 8 px across and 30 px down counts as settled.
        for (int tries = 0; tries < 20; tries++) {
            set("Walker", "posX", x);
            set("Walker", "posY", y);
            set("Walker", "velocityY", 0);
            Thread.sleep(60);
            if (Math.abs(i("Walker", "posX") - x) < 8 && Math.abs(i("Walker", "posY") - y) < 30) {
                return;
            }
        }
        throw new AssertionError("walker could not be placed");
    }

    // picks up the rockets lying on the ground until one is ready
    static void pickUpRockets() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (i("Walker", "rockets") == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no rocket picked up");
            }
            int[] states = (int[]) get("RocketPool", "states");
            int[] xs = (int[]) get("RocketPool", "xs");
            int[] ys = (int[]) get("RocketPool", "ys");
            // Stops as soon as a rocket is held.
            for (int r = 0; r < states.length && i("Walker", "rockets") == 0; r++) {
                if (states[r] == 0) {
                    // xs and ys are ten times the pixel values: a rocket at xs 1230, ys 2200 puts
                    // the walker at (120, 198).
                    place(xs[r] / 10 - 3, ys[r] / 10 - 22);
                }
            }
            Thread.sleep(100);
        }
    }

    // throws a rocket to the right from (x, y) and waits for the throw
    static void throwRight(int x, int y) throws Exception {
        if (i("Walker", "rockets") == 0) {
            pickUpRockets();
        }
        tap(RIGHT);
        place(x, y);
        fire();
    }

    // throws the first ready rocket from where the walker stands and returns its index
    static int fire() throws Exception {
        int[] states = (int[]) get("RocketPool", "states");
        int rocket = 0;
        // At least one rocket must be in state 1, otherwise the index runs past the array.
        while (states[rocket] != 1) {
            rocket++;
        }
        int before = i("Walker", "rockets");
        // The walker is only made to throw once it is standing.
        waitUntil("standing", () -> !(Boolean) get("Walker", "inAir"), 3000);
        tap(FIRE);
        // The throw has happened once the walker's rocket count drops by one.
        waitUntil("thrown", () -> i("Walker", "rockets") == before - 1, 2000);
        return rocket;
    }

    // throws rockets at the Player2 helper from (x, y) until 'beaten' holds
    static void beatWithHelper(int x, int y, Check beaten) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!beaten.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("boss not beaten");
            }
            // Throws only while Player2.state is 1, then waits up to 3 s for that state to change.
            if (i("Player2", "state") == 1) {
                throwRight(x, y);
                waitUntil("helper launched", () -> i("Player2", "state") != 1 || beaten.ok(), 3000);
            }
            Thread.sleep(100);
        }
    }

    // the walker's x while standing on tile column col
    static int col(int col) {
        // Tiles are 22 px: column 5 gives 5 * 22 + 4 = 114.
        return col * 22 + 4;
    }

    // the walker's y while standing on tile row row
    static int row(int row) {
        // Row 10 gives 10 * 22 - 11 = 209, 11 px above the row's top.
        return row * 22 - 11;
    }
}
