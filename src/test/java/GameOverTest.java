import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

// Job 13: with no lives left, the game-over text and music until a key, saved progress reset, main menu.
public class GameOverTest {
    /**
     * True only while the music's current Player is STARTED. It is false when no player is set.
     */
    static boolean playing() throws Exception {
        Object player = Game.field(Game.get("Main", "soundPlayer"), "currentPlayer");
        return player != null && ((Player) player).getState() == Player.STARTED;
    }

    @Test
    public void lastLifeLostShowsGameOverAndResetsProgress() throws Exception {
        Game.start();
        Game.newGame();
        Game.takeExit(2);
        // an exploding shot of the boss plays a sound, which stops the music: fall while its shots are gone
        Game.waitUntil("boss walking back", () -> Game.i("EnemyField", "phase") == 3, 10000);
        // Last life and low health. Dropping to y 500 costs that life, which ends the game.
        Game.set("GameLevel", "lives", 1);
        Game.set("GameLevel", "health", 10);
        Game.set("Walker", "posX", 0);
        Game.set("Walker", "posY", 500);
        Game.waitUntil("game over", () -> Game.i("GameLevel", "state") == 4, 5000);
        Game.waitUntil("game-over music", GameOverTest::playing, 20000);
        int[][] text = (int[][]) Game.get("GameLevel", "titleLines");
        // One line whose length matches "Game over".
        assertEquals(1, text.length);
        assertEquals("Game over".length(), text[0].length);

        Game.tap(Game.FIRE);
        Game.waitUntil("main menu", () -> Game.get("GameState", "background") != null, 5000);
        // Game over resets the record to the same values as a new game.
        assertArrayEquals(new int[] { 1, 1, 3, 0, 100 }, Game.saved());
    }
}
