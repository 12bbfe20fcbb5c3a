/*
 * Builds a small level by hand before each test and calls rocket, pickup and music methods
 * directly by name, stepping update one frame at a time instead of waiting in real time. The setup
 * gives a 10 by 5 tile map with a ground row, a level size that matches it, one rocket slot of 8
 * by 8 pixels and no rocket in flight. The walker is moved to x = -1000 so it cannot touch rockets
 * or pickups unless a test puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// Rules of rockets, pickups and music, run on the game's classes while the main menu is up.
public class RocketRulesTest {
    @Before
    public void startGameWithAGround() throws Exception {
        // The game is started only once across tests, since the setup runs before each test.
        if (Game.loader == null) {
            Game.start();
        }
        // 10 x 5 tiles, solid ground in row 4
        byte[] tiles = new byte[50];
        for (int col = 0; col < 10; col++) {
            // Tiles are row-major, so index 40 + col is row 4 of a 10-wide map; 15 is the value
            // the tile-rule test also uses for solid ground.
            tiles[40 + col] = 15;
        }
        Game.call("TileMap", "setSize", 10, 5);
        Game.call("TileMap", "setTiles", (Object) tiles);
        // 220 and 110 are the 10 by 5 tiles at 22 pixels each.
        Game.set("GameLevel", "levelWidth", 220);
        Game.set("GameLevel", "levelHeight", 110);
        Game.set("Walker", "posX", -1000);
        Game.set("RocketPool", "width", 8);
        Game.set("RocketPool", "height", 8);
        // -1 means no rocket in flight; the tests check it goes back to -1 after a landing or a
        // loss.
        Game.set("RocketPool", "launchedIndex", -1);
        Game.call("RocketPool", "allocate", 1, 1);
    }

    static int[] states() throws Exception {
        return (int[]) Game.get("RocketPool", "states");
    }

    @Test
    public void aThrownRocketArcsAndLandsOnTheGround() throws Exception {
        Game.set("Walker", "rockets", 1);
        Game.call("RocketPool", "launch", 20, 40, 2);
        // State 2 is a rocket in flight, and launching takes one of the walker's rockets.
        assertEquals(2, states()[0]);
        assertEquals(0, Game.i("Walker", "rockets"));
        int top = 40;
        // At most 60 frames, ending early once the rocket leaves state 2.
        for (int frame = 0; frame < 60 && states()[0] == 2; frame++) {
            Game.call("RocketPool", "update");
            // Positions are held ten times finer than pixels, so dividing by 10 gives pixels.
            top = Math.min(top, ((int[]) Game.get("RocketPool", "ys"))[0] / 10);
        }
        assertTrue("it rises first", top < 35);
        assertEquals("then lands", 0, states()[0]);
        assertEquals(-1, Game.i("RocketPool", "launchedIndex"));
        int x = ((int[]) Game.get("RocketPool", "xs"))[0] / 10, y = ((int[]) Game.get("RocketPool", "ys"))[0] / 10;
        assertTrue("thrown to the right", x > 60);
        // The ground row starts at 4 * 22 = 88, so an 8-pixel rocket resting on it has y + 8 at
        // 87, within one pixel.
        assertEquals("resting on the ground", 4 * 22 - 1, y + 8, 1);
        assertEquals("not ready until picked up", 0, Game.call("RocketPool", "countReady"));
    }

    @Test
    public void aRocketLeavingTheLevelIsLost() throws Exception {
        // Launched at x = 4, near the left edge, so within five frames it leaves the level and
        // goes to state 3.
        Game.call("RocketPool", "launch", 4, 40, 1);
        for (int frame = 0; frame < 5; frame++) {
            Game.call("RocketPool", "update");
        }
        assertEquals(3, states()[0]);
        assertEquals(-1, Game.i("RocketPool", "launchedIndex"));
    }

    @Test
    public void aCollectedPickupFallsAwayAndLeavesTheList() throws Exception {
        Game.make("Pickups", null, Game.get("Main", "resources"));
        // points at column 1 and money at column 5, both on row 1
        Game.call("Pickups", "load", new DataInputStream(new ByteArrayInputStream(new byte[] { 2, 1, 1, 1, 2, 5, 1 })));
        int[][] items = (int[][]) Game.get("Pickups", "items");
        // Kept by reference to check that, once the points item is gone, this same array moves to
        // index 0.
        int[] money = items[1];
        Game.set("GameLevel", "score", 0);
        // Fields 3 and 4 of an item are used as its position; the walker is put 7 pixels left of
        // it and 16 above, overlapping it.
        Game.set("Walker", "posX", items[0][3] - 7);
        Game.set("Walker", "posY", items[0][4] - 16);
        Game.call("Pickups", "update");
        assertEquals(50, Game.i("GameLevel", "score"));
        Game.set("Walker", "posX", -1000);
        // The collected item stays in the list while it falls away, so the loop runs until the
        // count drops, for at most 60 frames.
        for (int frame = 0; frame < 60 && Game.i("Pickups", "itemCount") == 2; frame++) {
            Game.call("Pickups", "update");
        }
        assertEquals(1, Game.i("Pickups", "itemCount"));
        assertTrue(money == ((int[][]) Game.get("Pickups", "items"))[0]);
        // The score stays at 50 although the item lived on for several frames, so it is counted
        // once.
        assertEquals("collected once", 50, Game.i("GameLevel", "score"));
    }

    @Test
    public void musicPlaysOnlyWithTheSoundOn() throws Exception {
        Object music = Game.get("Main", "soundPlayer");
        Game.invoke(music, "loadSingle", Game.get("Main", "resources"), 80);
        // With the last argument 0 no player is created even after 300 ms; with 1 the player must
        // reach Player.STARTED within 20 seconds.
        Game.invoke(music, "setPlayback", 0, 0, 0);
        Thread.sleep(300);
        assertNull(Game.field(music, "currentPlayer"));
        Game.invoke(music, "setPlayback", 0, 0, 1);
        Game.waitUntil("music", () -> Game.field(music, "currentPlayer") != null
                && ((Player) Game.field(music, "currentPlayer")).getState() == Player.STARTED, 20000);
        Game.invoke(music, "setPlayback", 0, 0, 0);
        // Turning the sound off again clears the player at once, with no wait.
        assertNull(Game.field(music, "currentPlayer"));
    }
}
