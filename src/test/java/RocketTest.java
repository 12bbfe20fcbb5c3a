/*
 * Plays one long scenario on level 1: a new game allocates two rockets, the walker walks right to
 * collect both, then it is placed so that a fired rocket meets the WaveMonster actor. A second
 * rocket is fired from the left edge so it leaves the level, and the test waits for it to come
 * back to one of the two spots. Game.fire returns the index of the rocket it threw, which the
 * later waits use to check that same slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 6: rockets lie on the spots, are picked up, thrown, knock an enemy out, and come back when lost.
public class RocketTest {
    static int[] states() throws Exception {
        return (int[]) Game.get("RocketPool", "states");
    }

    static int rockets() throws Exception {
        return Game.i("Walker", "rockets");
    }

    @Test
    public void rocketsArePickedUpThrownHitAndComeBack() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(2, Game.i("GameLevel", "rocketAllocation"));
        Game.waitUntil("rockets on the spots", () -> states()[0] == 0 && states()[1] == 0, 3000);
        Game.hold(Game.RIGHT, 1200);
        assertEquals(2, rockets());

        Object flyer = null;
        for (Object actor : (Object[]) Game.get("GameLevel", "actors")) {
            // The last WaveMonster in the actor array is the target.
            if (actor != null && actor.getClass().getName().equals("WaveMonster")) {
                flyer = actor;
            }
        }
        int fx = (Integer) Game.field(flyer, "posX");
        int vx = (Integer) Game.field(flyer, "velocityX");
        // Puts the walker 22 pixels left of where the flyer will be after eight steps of its
        // current velocity.
        Game.place(fx + 8 * vx - 22, Game.row(10));
        int rocket = Game.fire();
        final Object target = flyer;
        Game.waitUntil("flyer knocked out", () -> (Boolean) Game.field(target, "active"), 3000);
        // After the hit the flyer's active flag is true and its state is 1.
        assertEquals(1, Game.field(target, "state"));
        Game.waitUntil("rocket landed", () -> states()[rocket] == 0, 3000);

        Game.tap(Game.LEFT);
        Game.place(2, Game.row(10));
        // Fired from x = 2 after a LEFT tap, so the rocket is expected to leave the level.
        int lost = Game.fire();
        int[] spotX = (int[]) Game.get("EffectManager", "spotX");
        int[] xs = (int[]) Game.get("RocketPool", "xs");
        // A returned rocket rests 7 pixels right of the x of spot 0 or spot 1.
        Game.waitUntil("lost rocket back on a spot", () -> states()[lost] == 0
                && (xs[lost] / 10 == spotX[0] + 7 || xs[lost] / 10 == spotX[1] + 7), 3000);
    }
}
