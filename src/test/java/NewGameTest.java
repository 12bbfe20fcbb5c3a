/*
 * Chooses New game and checks the story screen (mode 1, at least nine items), pages once with the
 * right soft key and then with fire until level 1 loads. It then checks the first loading line
 * equals text 30 from the text renderer, the title has two lines, the walker stands at the level's
 * start x, and there are three lives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 4: New game shows the story pages, the loading text, then level 1 with its title.
public class NewGameTest {
    @Test
    public void storyThenLoadingTextThenLevelOneWithItsTitle() throws Exception {
        Game.start();
        Game.menu(0);
        Game.waitUntil("story", () -> Game.i("MenuScreen", "itemCount") > 0, 5000);
        assertEquals(1, Game.i("MenuScreen", "mode"));
        assertTrue("five pages and four pictures", Game.i("MenuScreen", "itemCount") >= 9);
        Game.waitUntil("first page shown", () -> Game.i("MenuScreen", "rowY") > 0, 5000);
        Game.tap(Game.SOFT_RIGHT);
        Game.waitUntil("second page", () -> Game.i("MenuScreen", "index") == 1, 5000);
        Game.pageStory();
        Game.waitForLevel(1);

        Object texts = Game.get("Main", "textRenderer");
        int[][] loading = (int[][]) Game.get("Main", "loadingLines");
        assertArrayEquals((int[]) texts.getClass().getMethod("lookup", int.class).invoke(texts, 30), loading[0]);
        assertEquals(2, Game.i("GameLevel", "titleLineCount"));
        assertEquals(Game.i("GameLevel", "startX"), Game.i("Walker", "posX"));
        assertEquals(3, Game.i("GameLevel", "lives"));
    }
}
