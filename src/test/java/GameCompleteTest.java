/*
 * Starts at level 254 by writing Main.level before choosing Continue, cuts ScrollingTrack to one
 * hit and beats it through the helper. It then follows GameLevel.phase through 1, 2 (walker at x
 * 105) and 3 with sparks, skips the ending music with fire, pages the ending story (MenuScreen
 * mode 4), and checks the saved record is back to level 1, 3 lives, score 0 and health 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 14 (and the last boss of job 12): the ScrollingTrack falls to the helper's heads, the ending
// animation and the ending story follow, then the main menu.
public class GameCompleteTest {
    @Test
    public void beatingTheLastBossShowsTheEndingThenTheMenu() throws Exception {
        Game.start();
        Game.set("Main", "level", 254);
        Game.menu(1);
        Game.waitForLevel(254);
        Game.set("ScrollingTrack", "hitsLeft", 1);
        Game.beatWithHelper(216, Game.row(8), () -> Game.i("ScrollingTrack", "state") == 2);
        Game.waitUntil("game complete", () -> Game.i("GameLevel", "phase") == 1, 10000);

        Game.waitUntil("walker at the spot", () -> Game.i("GameLevel", "phase") == 2, 10000);
        assertEquals(105, Game.i("Walker", "posX"));
        Game.waitUntil("sparks", () -> Game.i("GameLevel", "phase") == 3 && Game.get("GameLevel", "sparkX") != null, 10000);
        Game.waitUntil("ending music", GameOverTest::playing, 20000);
        Game.tap(Game.FIRE);

        Game.waitUntil("ending story", () -> Game.i("MenuScreen", "mode") == 4 && Game.i("MenuScreen", "itemCount") > 0, 5000);
        Game.waitUntil("ending-story music", GameOverTest::playing, 20000);
        Game.pageStory();
        Game.waitUntil("main menu", () -> Game.get("GameState", "background") != null, 10000);
        assertArrayEquals(new int[] { 1, 1, 3, 0, 100 }, Game.saved());
    }
}
