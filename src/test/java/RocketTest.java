import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: rockets lie on the spots, are picked up, thrown, knock an enemy out, and come back when lost.
public class RocketTest {
    static int[] states() throws Exception {
        return (int[]) Game.get("RocketPool", "states");
    }

    static int cooldown() throws Exception {
        return Game.i("Walker", "cooldown");
    }

    // throws the first ready rocket and returns its index
    static int fire() throws Exception {
        int rocket = 0;
        while (states()[rocket] != 1) {
            rocket++;
        }
        int before = cooldown();
        Game.waitUntil("standing", () -> !(Boolean) Game.get("Walker", "onGround"), 3000);
        Game.tap(Game.FIRE);
        Game.waitUntil("thrown", () -> cooldown() == before - 1, 2000);
        return rocket;
    }

    @Test
    public void rocketsArePickedUpThrownHitAndComeBack() throws Exception {
        Game.start();
        Game.newGame();
        assertEquals(2, Game.i("GameLevel", "rocketAllocation"));
        Game.waitUntil("rockets on the spots", () -> states()[0] == 0 && states()[1] == 0, 3000);
        Game.hold(Game.RIGHT, 1200);
        assertEquals(2, cooldown());

        Object flyer = null;
        for (Object actor : (Object[]) Game.get("GameLevel", "actors")) {
            if (actor != null && actor.getClass().getName().equals("WaveMonster")) {
                flyer = actor;
            }
        }
        int fx = (Integer) Game.field(flyer, "posX");
        int vx = (Integer) Game.field(flyer, "velocityX");
        Game.place(fx + 8 * vx - 22, Game.row(10));
        int rocket = fire();
        final Object target = flyer;
        Game.waitUntil("flyer knocked out", () -> (Boolean) Game.field(target, "active"), 3000);
        assertEquals(1, Game.field(target, "state"));
        Game.waitUntil("rocket landed", () -> states()[rocket] == 0, 3000);

        Game.tap(Game.LEFT);
        Game.place(2, Game.row(10));
        int lost = fire();
        int[] spotX = (int[]) Game.get("EffectManager", "spotX");
        int[] xs = (int[]) Game.get("RocketPool", "xs");
        Game.waitUntil("lost rocket back on a spot", () -> states()[lost] == 0
                && (xs[lost] / 10 == spotX[0] + 7 || xs[lost] / 10 == spotX[1] + 7), 3000);
    }
}
