/*
 * Exercises single actors outside a running level: PatrolEnemy, PursuingSprite, BounceSprite and
 * Assets blocks are built through Game's reflection helpers and stepped by calling update, tick or
 * paint directly. Time moves by writing GameLevel.currentTime, so waits and fuses are checked to
 * the millisecond without sleeping. The @Before step starts the emulator only when Game has no
 * loader yet, then resets the shared statics every test reads, so the tests do not depend on their
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The actors' rules, run on the game's classes while the main menu is up (no level is ticking).
public class ActorRulesTest {
    @Before
    public void startGameAndLevelSize() throws Exception {
        if (Game.loader == null) {
            Game.start();
        }
        // 440 by 220 px is 20 by 10 tiles of 22 px, the tile size behind the column and row
        // numbers used below.
        Game.set("GameLevel", "levelWidth", 440);
        Game.set("GameLevel", "levelHeight", 220);
        Game.set("GameLevel", "currentTime", 0L);
        Game.set("GameLevel", "health", 100);
        Game.set("GameLevel", "hitCooldown", 0);
        // Parked at x -1000, the walker is far from every actor unless a test moves it.
        Game.set("Walker", "posX", -1000);
        Game.call("Sprite", "clearAll");
    }

    static int get(Object sprite, String field) throws Exception {
        return ((Number) Game.field(sprite, field)).intValue();
    }

    static Object patroller() throws Exception {
        // column 2, row 5, walking right at 4 px between columns 1 and 3
        return Game.make("PatrolEnemy", Image.createImage(40, 40), 2, 5, 2, 4, 1, 3);
    }

    @Test
    public void aKnockedOutActorFallsOutOfTheLevelAndLeavesItsSlot() throws Exception {
        Object a = patroller(), b = patroller();
        Object actors = Array.newInstance(Game.type("Sprite"), 2);
        Array.set(actors, 0, a);
        Array.set(actors, 1, b);
        Game.set("GameLevel", "actors", actors);
        assertEquals(2, Game.i("Sprite", "maxSprites"));
        int x = get(a, "posX"), y = get(a, "posY");
        assertTrue((Boolean) Game.invoke(a, "contains", x + 1, y + 1));

        Game.invoke(a, "trigger");
        assertFalse("a knocked-out actor takes no more rockets", (Boolean) Game.invoke(a, "contains", x + 1, y + 1));
        Game.invoke(a, "update");
        assertTrue("it bounces up first", get(a, "posY") < y);
        // Up to 100 updates let it fall past the 220-px bottom; the loop stops as soon as
        // actorCount drops from 2.
        for (int frame = 0; frame < 100 && Game.i("Sprite", "actorCount") == 2; frame++) {
            Game.invoke(a, "update");
        }
        assertEquals(1, Game.i("Sprite", "actorCount"));
        // Removal shifts b from slot 1 down to slot 0 and renumbers its actorIndex to match.
        assertSame(b, Array.get(actors, 0));
        assertEquals(0, get(b, "actorIndex"));
    }

    @Test
    public void aPatrollerWaitsTwoSecondsAtItsBoundThenTurns() throws Exception {
        Object p = patroller();
        for (int frame = 0; frame < 10; frame++) {
            Game.invoke(p, "update");
        }
        // Ten 4-px steps cover 40 px from column 2 (near x 44), more than the 23 px to column 3,
        // so by now it has stopped at its bound near 3*22+1 = 67.
        int bound = get(p, "posX");
        assertEquals(3 * 22 + 1, bound, 4);
        // The clock was 0 when it reached the bound, so at 1900 ms it is still waiting.
        Game.set("GameLevel", "currentTime", 1900L);
        Game.invoke(p, "update");
        assertEquals(bound, get(p, "posX"));
        // At 2100 ms the wait is over: two updates leave it one 4-px step left of the bound, with
        // facing 0.
        Game.set("GameLevel", "currentTime", 2100L);
        Game.invoke(p, "update");
        Game.invoke(p, "update");
        assertEquals(bound - 4, get(p, "posX"));
        assertEquals(0, get(p, "facing"));
    }

    @Test
    public void aChaserHurtsOnlyAtTheEndOfItsAttackAndOnlyOnContact() throws Exception {
        Object c = Game.make("PursuingSprite", Image.createImage(120, 48), 5, 5, 1000L);
        // With lastTime 0 and the clock at 1500, the first update starts an attack towards the
        // walker.
        c.getClass().getField("lastTime").set(c, 0L);
        // 4 px left of and 8 px above the chaser, the walker overlaps it.
        Game.set("Walker", "posX", get(c, "posX") - 4);
        Game.set("Walker", "posY", get(c, "posY") - 8);
        Game.set("GameLevel", "currentTime", 1500L);
        Game.invoke(c, "update");
        assertEquals("faces the walker on its left", 1, get(c, "direction"));
        for (int frame = 0; frame < 3; frame++) {
            Game.invoke(c, "update");
        }
        // Three more updates do no damage; the fourth ends the attack and takes 33, from 100 to
        // 67.
        assertEquals(100, Game.i("GameLevel", "health"));
        Game.invoke(c, "update");
        assertEquals(67, Game.i("GameLevel", "health"));

        // Cooldown cleared and walker moved away: the attack started at 3000 ms must not hurt
        // without contact.
        Game.set("GameLevel", "hitCooldown", 0);
        Game.set("Walker", "posX", -1000);
        Game.set("GameLevel", "currentTime", 3000L);
        for (int frame = 0; frame < 6; frame++) {
            Game.invoke(c, "update");
        }
        assertEquals(67, Game.i("GameLevel", "health"));
    }

    @Test
    public void anExplodingBlockSkipsPausedTimeAndIsNotSolidWhileGone() throws Exception {
        Game.set("Assets", "mainSheet", Image.createImage(44, 22));
        Game.set("Assets", "extraSheet", Image.createImage(256, 32));
        // (Object) null passes one null argument instead of a null varargs array, so the
        // one-parameter constructor is chosen.
        Game.make("Assets", (Object) null);
        Game.call("Assets", "load", new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 5 })));
        int[] states = (int[]) Game.get("Assets", "states");
        int top = 5 * 22;
        // A 14x4 box at (46, 109) reaches one px into the block's top at 110; while solid the
        // probe gives 0 and marks block 0 as the one stood on.
        assertEquals(0, Game.call("Assets", "findVerticalHit", 46, top - 1, 14, 4));
        assertEquals(0, Game.i("Assets", "selectedIndex"));

        Game.set("GameLevel", "currentTime", 1000L);
        Game.call("Assets", "tick");
        assertEquals("standing on it lights the fuse", 1, states[0]);
        // update(5000) books five seconds of pause: at 6500 only 6500-1000-5000 = 500 ms of fuse
        // count, at 7100 it is 1100 and the block reaches state 2.
        Game.call("Assets", "update", 5000L);
        Game.set("GameLevel", "currentTime", 6500L);
        Game.call("Assets", "tick");
        assertEquals("the paused five seconds do not count", 1, states[0]);
        Game.set("GameLevel", "currentTime", 7100L);
        Game.call("Assets", "tick");
        assertEquals(2, states[0]);
        assertEquals("the walker far away is not hurt", 100, Game.i("GameLevel", "health"));

        // While gone the same probe gives 4 and no block is selected.
        assertEquals(4, Game.call("Assets", "findVerticalHit", 46, top - 1, 14, 4));
        assertEquals(-1, Game.i("Assets", "selectedIndex"));
        Game.set("GameLevel", "currentTime", 11200L);
        Game.call("Assets", "tick");
        assertEquals("back a few seconds later", 0, states[0]);
    }

    @Test
    public void aJumperIsDrawnWhetherItJumpsLeftOrRight() throws Exception {
        // Camera at 0 makes screen and level coordinates equal, so the pixel can be read at the
        // jumper's own position.
        Game.set("GameLevel", "cameraX", 0);
        Game.set("GameLevel", "cameraY", 0);
        Game.set("GameLevel", "screenWidth", 240);
        Game.set("GameLevel", "screenHeight", 320);
        for (int walkerX = -1000; walkerX <= 1000; walkerX += 2000) {
            // A solid red sheet, so any drawn part of a frame reads 0xff0000.
            Image sheet = Image.createImage(30, 10);
            Graphics g = sheet.getGraphics();
            g.setColor(0xff0000);
            g.fillRect(0, 0, 30, 10);
            Game.set("GameLevel", "currentTime", 0L);
            Object jumper = Game.make("BounceSprite", sheet, 5, 0);
            Game.set("Walker", "posX", walkerX);
            Game.set("GameLevel", "currentTime", 1L);
            Game.invoke(jumper, "update");
            Game.invoke(jumper, "update");
            Image screen = Image.createImage(240, 320);
            Game.invoke(jumper, "paint", screen.getGraphics());
            int[] pixel = new int[1];
            screen.getRGB(pixel, 0, 1, get(jumper, "posX") + 5, get(jumper, "posY") + 5, 1, 1);
            assertEquals("jumping towards x " + walkerX, 0xff0000, pixel[0] & 0xffffff);
        }
    }
}
