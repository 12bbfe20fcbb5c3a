/*
 * Both tests share one level-1 session started in @BeforeClass, so the second runs wherever the
 * first left the walker. touch waits out the hit cooldown before placing the walker 2 px into the
 * enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 7: enemies hurt and knock back; health 0 or a fall costs a life and the walker starts again at the door.
public class EnemyTest {
    @BeforeClass
    public static void startLevelOne() throws Exception {
        Game.start();
        Game.newGame();
    }

    static Object actor(String type) throws Exception {
        for (Object actor : (Object[]) Game.get("GameLevel", "actors")) {
            if (actor != null && actor.getClass().getName().equals(type)) {
                return actor;
            }
        }
        return null;
    }

    static void touch(Object enemy) throws Exception {
        Game.waitUntil("no hit cooldown", () -> Game.i("GameLevel", "hitCooldown") == 0, 5000);
        Game.place((Integer) Game.field(enemy, "posX") + 2, Game.row(10));
    }

    static void waitForRestartAtTheDoor(int lives) throws Exception {
        Game.waitUntil("life lost", () -> Game.i("GameLevel", "lives") == lives - 1, 5000);
        assertEquals(Game.i("GameLevel", "startX"), Game.i("Walker", "posX"));
        assertEquals(100, Game.i("GameLevel", "health"));
    }

    @Test
    public void contactHurtsAndKnocksBackThenHealthZeroCostsALife() throws Exception {
        Object patroller = actor("PatrolEnemy");
        touch(patroller);
        // One touch takes 33 of the 100 health.
        Game.waitUntil("hurt", () -> Game.i("GameLevel", "health") == 67, 3000);
        int hitX = Game.i("Walker", "posX");
        Thread.sleep(200);
        assertTrue("knocked back", Math.abs(Game.i("Walker", "posX") - hitX) >= 8);

        int lives = Game.i("GameLevel", "lives");
        // At 30 health the next 33-point hit drops it below zero, costing a life.
        Game.set("GameLevel", "health", 30);
        touch(patroller);
        waitForRestartAtTheDoor(lives);
    }

    @Test
    public void aFallCostsALife() throws Exception {
        int lives = Game.i("GameLevel", "lives");
        Game.waitUntil("no hit cooldown", () -> Game.i("GameLevel", "hitCooldown") == 0, 5000);
        // x 23*22+4 = 510 puts the walker over column 23, where it falls and loses a life.
        Game.place(23 * 22 + 4, Game.row(10));
        waitForRestartAtTheDoor(lives);
    }
}
