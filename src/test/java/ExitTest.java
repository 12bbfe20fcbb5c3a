/*
 * Chooses Exit from a fresh main menu, waits for MIDlet state 0 with GW's main cleared, then
 * checks Main's resources and sound player are null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job 15: Exit releases Main's resources and ends the MIDlet.
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        Game.menu(5);
        Game.waitUntil("MIDlet destroyed", () -> Game.i("GW", "midletState") == 0 && Game.get("GW", "main") == null, 10000);
        assertNull(Game.get("Main", "resources"));
        assertNull(Game.get("Main", "soundPlayer"));
    }
}
