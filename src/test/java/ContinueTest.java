/*
 * Takes the level-1 exit with a freshly emptied file-backed record store, exits the MIDlet, then
 * starts again on the same files and picks Continue; level 2 must load with the forced score,
 * lives and health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 10: after a restart, Continue loads the saved level with the saved lives, score and health.
public class ContinueTest {
    @Test
    public void continueAfterARestartLoadsTheSavedProgress() throws Exception {
        Game.startWithFiles(true);
        Game.newGame();
        Game.set("GameLevel", "score", 77);
        Game.set("GameLevel", "lives", 2);
        Game.set("GameLevel", "health", 34);
        Game.takeExit(2);
        PauseTest.quit();
        Game.menu(5);
        Game.waitUntil("exit", () -> Game.i("GW", "midletState") == 0, 10000);

        Game.startWithFiles(false);
        Game.menu(1);
        Game.waitForLevel(2);
        assertEquals(77, Game.i("GameLevel", "score"));
        assertEquals(2, Game.i("GameLevel", "lives"));
        assertEquals(34, Game.i("GameLevel", "health"));
    }
}
