/*
 * Shares one emulator session started in @BeforeClass. The first test starts the story and checks
 * the first loaded player is the one playing, then reads target/audio.raw until a sample exceeds
 * 1000 in magnitude. The second builds its own MusicPlayer thread and holds its monitor while
 * calling setPlayback, so the thread blocks; requestStop is made in that window, and the thread
 * must still end and drop its players.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 16: the story music really plays, through the ALSA file stand-in (stubs/asound.conf).
public class MusicTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    @Test
    public void storyMusicPlays() throws Exception {
        Game.menu(0);
        Game.waitUntil("story music started", GameOverTest::playing, 20000);
        Object music = Game.get("Main", "soundPlayer");
        assertSame(((Object[]) Game.field(music, "players"))[0], Game.field(music, "currentPlayer"));

        File raw = new File("target/audio.raw");
        Game.waitUntil("samples that are not silent in " + raw, () -> raw.exists() && loudest(raw) > 1000, 20000);
    }

    @Test
    public void aStopAskedForWhileATrackStartsEndsTheThread() throws Exception {
        Thread music = (Thread) Game.make("MusicPlayer");
        Game.invoke(music, "loadSingle", Game.get("Main", "resources"), 80);
        music.start();
        synchronized (music) {
            Game.invoke(music, "setPlayback", 0, 1, 1);
            Game.waitUntil("the thread waits for the player's lock", () -> music.getState() == Thread.State.BLOCKED, 2000);
            Game.invoke(music, "requestStop");
        }
        music.join(5000);
        assertFalse("the music thread ended", music.isAlive());
        assertNull("and released its players", Game.field(music, "players"));
    }

    static int loudest(File raw) throws Exception {
        int loudest = 0;
        try (RandomAccessFile in = new RandomAccessFile(raw, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Little-endian 16-bit: low byte masked, high byte sign-extended by the shift and
                // short cast, so bytes 0x18, 0xFC give 0xFC18 = -1000, magnitude 1000.
                loudest = Math.max(loudest, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
            }
        }
        return loudest;
    }
}
