import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: a thin wrapper around one javax.microedition.media Player that loops the
 * track "/sound/&lt;n&gt;.wav". A missing or unplayable track only means silence.
 */
public final class Audio {
    private Player player;
    private int track = -1;

    /**
     * Starts track n looping from its beginning, replacing whatever played before. When the file
     * is missing or the device cannot play it, nothing plays and no error escapes.
     */
    public void play(int n) {
        stop();
        track = n;
        InputStream in = Audio.class.getResourceAsStream("/sound/" + n + ".wav");
        if (in == null) {
            return;
        }
        try {
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            p.setLoopCount(-1);
            p.start();
            player = p;
        } catch (Exception e) {
            // Sound is optional: an unsupported format or busy device leaves the game silent.
            player = null;
        } catch (LinkageError e) {
            player = null;
        }
    }

    /** True while track n is the one started last and its player is running. */
    public boolean isPlaying(int n) {
        Player p = player;
        return p != null && track == n && p.getState() == Player.STARTED;
    }

    /** Stops and releases the current player. Never throws. */
    public void stop() {
        Player p = player;
        player = null;
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Exception e) {
            // already stopped or closed: nothing left to do
        }
        try {
            p.close();
        } catch (Exception e) {
            // closing a broken player may fail; it is dropped either way
        }
    }
}
