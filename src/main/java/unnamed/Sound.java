/*
 * Plays one MIDI track at a time from /music<id>.mid. play records the track and its loop count,
 * update opens and starts a player unless sound is muted or a player already exists, and stop
 * closes and drops the player. Track 0 plays nothing. Unmuting alone restarts nothing; the next
 * update does that.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one track at a time, /music<id>.mid. Media errors are caught here.
 */
public final class Sound {
    public boolean muted;
    private Player player;
    private int track;
    private int loop = -1;
    private int volume = 50;

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (muted) {
            stop();
        }
    }

    public void setVolume(int level) {
        volume = level;
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        } catch (Throwable t) {
        }
    }

    /** Makes id the current track; it plays unless muted, and a playing track goes on. */
    public void play(int id, int loop) {
        if (id != track) {
            stop();
            track = id;
        }
        this.loop = loop;
        update();
    }

    public void update() {
        if (muted) {
            stop();
            return;
        }
        // An existing player is kept, so it also keeps its first loop count; only the volume is
        // applied again.
        if (track == 0 || player != null) {
            setVolume(volume);
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/music" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loop);
            setVolume(volume);
            player.start();
        } catch (Throwable t) {
            // A missing resource or media error leaves player null, so the next update tries
            // again.
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable t) {
            }
            // Set to null even when stop or close threw, so update builds a fresh player.
            player = null;
        }
    }
}
