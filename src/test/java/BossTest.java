/*
 * Walks a fresh game through levels 2 and 3, checking that the exit is shut on arrival and opens
 * only once the boss is beaten. Boss lives are forced low first (EnemyField to 1, both PlayField
 * opponents to 2) so a few hits finish them; level 2 is won through the helper, level 3 by one
 * throw to the left and one to the right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// Job 12: the EnemyField boss falls to the helper's heads, the PlayField pair to rockets; each keeps the exit shut.
public class BossTest {
    @Test
    public void bossesKeepTheExitShutUntilBeaten() throws Exception {
        Game.start();
        Game.newGame();
        Game.takeExit(2);
        assertFalse((Boolean) Game.get("GameLevel", "exitOpen"));
        Game.set("EnemyField", "lives", 1);
        // x 262 on row 12 is the throwing spot; the loop ends when the boss reaches phase 6.
        Game.beatWithHelper(262, Game.row(12), () -> Game.i("EnemyField", "phase") == 6);
        assertEquals(0, Game.i("EnemyField", "lives"));
        Game.waitUntil("exit open", () -> (Boolean) Game.get("GameLevel", "exitOpen"), 10000);
        Game.takeExit(3);

        assertFalse((Boolean) Game.get("GameLevel", "exitOpen"));
        int[] lives = (int[]) Game.get("PlayField", "lives");
        lives[0] = 2;
        lives[1] = 2;
        Game.pickUpRockets();
        Game.tap(Game.LEFT);
        Game.place(60, Game.row(12));
        Game.tap(Game.FIRE);
        Game.waitUntil("left opponent beaten", () -> lives[0] == 0, 3000);
        Game.throwRight(350, Game.row(12));
        Game.waitUntil("right opponent beaten", () -> lives[1] == 0, 3000);
        Game.waitUntil("exit open", () -> (Boolean) Game.get("GameLevel", "exitOpen"), 20000);
        Game.takeExit(254);
    }
}
