import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 3: the sound choice is saved in "GW.Params" and read again at the next start.
public class SoundTest {
    @Test
    public void soundChoiceIsSavedAndReadAtTheNextStart() throws Exception {
        Game.startWithFiles(true);
        assertEquals(1, Game.sound());
        // Menu item 4 toggles the sound.
        Game.menu(4);
        assertEquals(0, Game.sound());
        Game.menu(5);
        // Waiting for state 0 lets the exit finish before the next start reads the saved choice.
        Game.waitUntil("exit", () -> Game.i("GW", "midletState") == 0, 10000);

        Game.startWithFiles(false);
        assertEquals(0, Game.sound());
    }
}
