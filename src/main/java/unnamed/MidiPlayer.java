/*
 * Plays MIDI tracks loaded from resources, one at a time, on a background thread. play only
 * records a request. The thread started by loadTracks polls about every 16 ms, swaps in the
 * requested player under the object's lock, then rebuilds emptied player slots from the stored
 * bytes. stop and halt clear the indices and close the current player; shutdown also ends the
 * loop, after which the thread closes all cached players.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements Runnable, PlayerListener {

    private static final String MIDI_EXT = ".mid";
    private static final String AUDIO_MIDI = "audio/midi";

    /**
     * Raw bytes for each track, kept so that a fresh player can be built whenever a slot has been
     * used or has failed.
     */
    public byte[][] midiData;
    /**
     * Realized players waiting to be started, one per track. A slot is null after its player is
     * taken, or after creation or realization fails.
     */
    public Player[] players;
    public Player currentPlayer;

    /**
     * Request left by play and consumed by run; -1 means nothing is pending.
     */
    public int pendingIndex = -1;
    public int selectedIndex = -1;
    /**
     * Track most recently started; it is not cleared when that track reaches end of media.
     */
    public int playingIndex = -1;
    public boolean running = true;
    public boolean looping;

    public final void loadTracks(String[] names) {
        midiData = new byte[names.length][];
        // Reads each track's bytes by appending the extension to its name, from the last index
        // down to 0.
        for (int i = names.length; --i >= 0;) {
            midiData[i] = ResourceUtil.readResourceBytes(names[i] + MIDI_EXT);
        }
        players = new Player[midiData.length];
        // Realizing the players before the thread starts means a request made right away can
        // already find a ready player.
        realizeAll();
        new Thread(this).start();
    }

    public final void shutdown() {
        stop();
        running = false;
    }

    /**
     * Only records the request and returns at once. A second call before the next poll overwrites
     * the first.
     */
    public final synchronized void play(int index, boolean loop) {
        pendingIndex   = index;
        selectedIndex  = index;
        looping        = loop;
    }

    public final synchronized void stop() {
        try {
            pendingIndex  = -1;
            playingIndex  = -1;
            selectedIndex = -1;
            if (currentPlayer != null) {
                closePlayer(currentPlayer);
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does the same reset as stop, but without taking the object's lock.
     */
    public final void halt() {
        try {
            pendingIndex  = -1;
            playingIndex  = -1;
            selectedIndex = -1;
            if (currentPlayer != null) {
                closePlayer(currentPlayer);
                currentPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    private void realizeAll() {
        for (int i = midiData.length; --i >= 0;) {
            // Fills only empty slots, so ready players are kept and not rebuilt on every poll.
            if (players[i] == null) {
                try {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(midiData[i]), AUDIO_MIDI);
                } catch (Throwable t) {
                    players[i] = null;
                    continue;
                }
                try {
                    players[i].realize();
                } catch (Throwable t) {
                    closePlayer(players[i]);
                    players[i] = null;
                }
            }
        }
    }

    public final void run() {
        while (running) {
            if (pendingIndex >= 0) {
                synchronized (this) {
                    // Switch when nothing plays, when looping onto another track,
                    // or when moving to or away from track 0.
                    if (pendingIndex >= 0
                            && players[pendingIndex] != null
                            && (currentPlayer == null
                            || (looping && playingIndex != pendingIndex)
                            || (playingIndex == 0 && pendingIndex != 0)
                            || (playingIndex != 0 && pendingIndex == 0))) {
                        try {
                            if (currentPlayer != null) {
                                closePlayer(currentPlayer);
                                ResourceUtil.sleep(50);
                                currentPlayer = null;
                            }
                            // The player moves into currentPlayer and its slot is emptied. A
                            // closed player cannot be restarted, so a later request for the same
                            // track gets a fresh one from realizeAll.
                            currentPlayer = players[pendingIndex];
                            players[pendingIndex] = null;
                            boolean ok = true;
                            try {
                                currentPlayer.prefetch();
                            } catch (Throwable t) {
                                ok = false;
                            }
                            // Counts a player that did not reach PREFETCHED as a failure even when
                            // prefetch threw nothing. The failed player is closed below.
                            if (currentPlayer.getState() != Player.PREFETCHED) {
                                ok = false;
                            }
                            if (ok) {
                                currentPlayer.addPlayerListener(this);
                                // The music, track 0, repeats until stopped or switched; the
                                // effects asked for with loop set play once.
                                if (looping && pendingIndex == 0) {
                                    // A loop count of -1 repeats the media indefinitely.
                                    currentPlayer.setLoopCount(-1);
                                }
                                try {
                                    currentPlayer.start();
                                } catch (Throwable t) {
                                    ok = false;
                                }
                                if (ok) {
                                    playingIndex = pendingIndex;
                                }
                            }
                            if (!ok) {
                                closePlayer(currentPlayer);
                                currentPlayer = null;
                            }
                        } catch (Throwable t) {
                        }
                    }
                    // Clears the request even when no switch happened. For example, if track 2 is
                    // still current, looping is off, and track 3 is asked for, neither index is 0,
                    // so the request for 3 is dropped.
                    pendingIndex = -1;
                }
            }
            ResourceUtil.sleep(16);
            // Refills the slot emptied by the last switch, and retries any track whose player
            // could not be built.
            realizeAll();
        }
        // Runs once running is false, and closes the players that were never started.
        for (int i = midiData.length; --i >= 0;) {
            if (players[i] != null) {
                closePlayer(players[i]);
            }
        }
        players      = null;
        currentPlayer = null;
    }

    public final synchronized void playerUpdate(Player player, String event, Object data) {
        // STOPPED and CLOSED are ignored. Closing a player, as stop and the switch in run do, can
        // itself raise CLOSED.
        if (event.equals(STOPPED)) {
            return;
        }
        if (event.equals(CLOSED)) {
            return;
        }
        // At end of media the event's player is closed, and dropped if it is still the current
        // one, leaving playingIndex unchanged.
        if (event.equals(END_OF_MEDIA)) {
            closePlayer(player);
            if (currentPlayer == player) {
                currentPlayer = null;
            }
            return;
        }
    }
}
