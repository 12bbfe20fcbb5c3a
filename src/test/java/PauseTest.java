/*
 * pause and quit are shared helpers, quit also used by ContinueTest. elapsedFrames at exactly 1 is
 * taken as the pause menu being up; holding right then must neither advance frames nor move the
 * walker. After fire resumes play, quit returns to the menu with the record still at fresh level-1
 * progress, and Continue reloads level 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 11: a soft key pauses; Continue goes on, Quit returns to the main menu with the progress kept.
public class PauseTest {
    static void pause() throws Exception {
        Game.tap(Game.SOFT_LEFT);
        Game.waitUntil("pause menu", () -> Game.i("GameLevel", "elapsedFrames") == 1, 3000);
    }

    static void quit() throws Exception {
        pause();
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitUntil("main menu", () -> Game.get("GameState", "background") != null, 5000);
    }

    @Test
    public void pauseMenuContinuesOrQuitsToTheMainMenu() throws Exception {
        Game.start();
        Game.newGame();
        pause();
        int x = Game.i("Walker", "posX");
        Game.hold(Game.RIGHT, 300);
        assertEquals(1, Game.i("GameLevel", "elapsedFrames"));
        assertEquals(x, Game.i("Walker", "posX"));
        Game.tap(Game.FIRE);
        Game.waitUntil("playing again", () -> Game.i("GameLevel", "elapsedFrames") > 5, 3000);

        quit();
        assertArrayEquals(new int[] { 1, 1, 3, 0, 100 }, Game.saved());
        Game.menu(1);
        Game.waitForLevel(1);
    }
}
