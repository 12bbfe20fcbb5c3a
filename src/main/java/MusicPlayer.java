import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// MusicPlayer: background thread that plays MIDI tracks via javax.microedition.media.
// A request made with play()/setPlayback() is started by the thread on its next poll.
//
// Thread design:
//   queuedIndex = track to start next (-1 = idle, -2 = shutdown requested).
//   currentPlayer = the Player currently started (null = silence).
//
//   The public methods are synchronized on this object. The thread sleeps 50ms
//   between polls.
public final class MusicPlayer extends Thread {

    // One Player per loaded track
    public Player[] players;
    // The player currently started (null when silent)
    public Player currentPlayer;
    // Number of tracks loaded into the players array
    public int playerCount = 0;
    // Index that the run() loop will start next; -1 = idle, -2 = shutdown
    public int queuedIndex = -1;
    // How many times to play the queued track (-1 = endless)
    public int loopCount;

    public MusicPlayer() {
        // Lowest priority: the loop only polls and starts players.
        setPriority(Thread.MIN_PRIORITY);
        currentPlayer = null;
        playerCount = 0;
        queuedIndex = -1;
    }

    // Ask the thread to shut down on its next poll.
    public final synchronized void requestStop() {
        // A later setPlayback() or stopAndRelease() overwrites -2, and run() then keeps going.
        queuedIndex = -2;
    }

    // Stop playback and close all Player objects.
    public final synchronized void stopAndRelease() {
        stopCurrent();
        if (players != null && players.length > 0) {
            for (int i = 0; i < players.length; i++) {
                // Caught per player, so a failing player or a null slot left by loadAll() still
                // lets the rest be closed.
                try {
                    players[i].stop();
                    players[i].close();
                } catch (Throwable e) {
                }
                players[i] = null;
            }
        }
        players = null;
        playerCount = 0;
        // Drops any pending request, which would otherwise index the released array on the next
        // poll.
        queuedIndex = -1;
        System.gc();
    }

    //{ === Internal helpers ===

    // Stop the current Player and forget it.
    private synchronized void stopCurrent() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Throwable e) {
                System.out.println(e.getMessage());
            }
            // Forgotten even when stop() threw.
            currentPlayer = null;
        }
    }

    //} ===

    // Load a single MIDI entry from the pack as the only track.
    public final synchronized void loadSingle(PackedResources packedResources, int i) {
        // This also clears queuedIndex, dropping a pending request or shutdown.
        stopAndRelease();
        playerCount = 1;
        players = new Player[playerCount];
        try {
            ByteArrayInputStream midi = new ByteArrayInputStream(packedResources.getEntry(i));
            // On failure players[0] stays null while playerCount remains 1.
            players[0] = Manager.createPlayer(midi, "audio/midi");
            players[0].realize();
            System.gc();
        } catch (Exception e) {
        }
        System.gc();
    }

    // Load one track per entry index in trackIndices.
    // A track that fails to load is left null.
    public final synchronized void loadAll(PackedResources packedResources, int[] trackIndices) {
        stopAndRelease();
        if (trackIndices != null && trackIndices.length > 0) {
            playerCount = trackIndices.length;
            players = new Player[playerCount];
            for (int i = 0; i < playerCount; i++) {
                try {
                    System.out.print(new StringBuffer().append("Sound ").append(i).append(" : ").toString());
                    ByteArrayInputStream midi = new ByteArrayInputStream(packedResources.getEntry(trackIndices[i]));
                    players[i] = Manager.createPlayer(midi, "audio/midi");
                    players[i].realize();
                    System.out.println("Loaded");
                } catch (Exception e) {
                    players[i] = null;
                    System.out.println("Failed");
                }
            }
        }
    }

    //{ === Core playback loop ===

    // Start the queued player with the current loop count.
    //   1. If queuedIndex is out of range, stop playback
    //   2. If the same player is current, restart it from the beginning
    //   3. Otherwise stop the current player and start the queued one
    private void startQueued() {
        if (queuedIndex <= -1 || queuedIndex >= players.length) {
            stopCurrent();
        } else if (currentPlayer != null && currentPlayer == players[queuedIndex]) {
            try {
                System.out.println("curPlr.stop();");
                // Stopped first because setLoopCount() throws IllegalStateException on a started
                // Player.
                currentPlayer.stop();
                if (currentPlayer.getState() == Player.UNREALIZED) currentPlayer.realize();
                currentPlayer.setLoopCount(loopCount);
                try {
                    // Own try block: a player that cannot seek still restarts.
                    System.out.println("curPlr.setMediaTime(-1);");
                    // Rewind to the start
                    currentPlayer.setMediaTime(-1L);
                } catch (Throwable e) {
                }
                if (currentPlayer.getState() == Player.REALIZED) currentPlayer.prefetch();
                currentPlayer.start();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        } else {
            stopCurrent();
            currentPlayer = players[queuedIndex];
            try {
                // A null slot throws here; the catch leaves currentPlayer null.
                if (currentPlayer.getState() == Player.UNREALIZED) currentPlayer.realize();
                currentPlayer.setLoopCount(loopCount);
                try {
                    currentPlayer.setMediaTime(-1L);
                } catch (Throwable e) {
                }
                // 300 is Player.PREFETCHED, so prefetch() runs only on a player not yet
                // prefetched.
                if (currentPlayer.getState() != 300) currentPlayer.prefetch();
                currentPlayer.start();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                currentPlayer = null;
            }
        }
        // Back to idle so the request is not started again on the next poll
        queuedIndex = -1;
    }

    //} ===

    // Queue track 'i' to play once if loopCount is 1, otherwise stop playback.
    public final synchronized void play(int i, int loopCount) {
        // Always plays once; loopCount is passed on as the method, so only 1 starts the track.
        setPlayback(i, 1, loopCount);
    }

    // Set the playback request (or halt it).
    //   index     - which track in the players array to start
    //   loopCount - how many times to play (values below 1 mean endless)
    //   method    - 1 = start this track, any other value = stop
    // Stopping also stops the current player right away.
    public final synchronized void setPlayback(int index, int loopCount, int method) {
        queuedIndex = method == 1 ? index : -1;
        this.loopCount = loopCount > 0 ? loopCount : -1;
        // Stopping happens at once instead of waiting for the next poll.
        if (queuedIndex == -1) stopCurrent();
    }

    //} ===

    // Thread loop: polls every 50ms and starts the queued track when queuedIndex > -1.
    // Ends when requestStop() has set queuedIndex to -2, then releases all players.
    public final void run() {
        do {
            synchronized (this) {
                // Under the lock so a request cannot change while the track is being started.
                if (queuedIndex > -1) startQueued();
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        } while (queuedIndex != -2);
        // Reached only after requestStop(); every player is closed before the thread ends.
        stopAndRelease();
    }
}
