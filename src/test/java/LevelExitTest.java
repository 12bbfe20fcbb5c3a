import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// Job 9: the exit door loads the next level and saves level, lives, score and health.
public class LevelExitTest {
    @Test
    public void exitDoorLoadsLevelTwoAndSavesProgress() throws Exception {
        Game.start();
        Game.newGame();
        Game.set("GameLevel", "score", 123);
        Game.set("GameLevel", "lives", 2);
        Game.set("GameLevel", "health", 67);
        Game.takeExit(2);
        // Record order is sound, level, lives, score, health: level 2 and the values set above.
        assertArrayEquals(new int[] { 1, 2, 2, 123, 67 }, Game.saved());
    }
}
