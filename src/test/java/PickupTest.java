/*
 * Places the walker over four level-1 pickups in turn: points raise the score from 0 to 50, money
 * to 60, health is refilled from a forced 40 to 100, and the extra life adds one while the score
 * stays at 60.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 8: points +50, money +10, health refilled, extra life.
public class PickupTest {
    @Test
    public void pickupsGivePointsMoneyHealthAndALife() throws Exception {
        Game.start();
        Game.newGame();
        Game.place(Game.col(5), Game.row(10));
        Game.waitUntil("points", () -> Game.i("GameLevel", "score") == 50, 3000);
        Game.place(Game.col(6), Game.row(10));
        Game.waitUntil("money", () -> Game.i("GameLevel", "score") == 60, 3000);

        Game.set("GameLevel", "health", 40);
        Game.place(13 * 22 + 2, 6 * 22 - 8);
        Game.waitUntil("health refilled", () -> Game.i("GameLevel", "health") == 100, 3000);

        int lives = Game.i("GameLevel", "lives");
        Game.place(18 * 22 + 2, 4 * 22 - 8);
        Game.waitUntil("extra life", () -> Game.i("GameLevel", "lives") == lives + 1, 3000);
        assertEquals(60, Game.i("GameLevel", "score"));
    }
}
