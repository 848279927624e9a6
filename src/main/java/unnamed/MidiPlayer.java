/*
 * Plays a MIDI resource through an MMAPI Player. The constructor realizes the player, sets the
 * loop count and prefetches, so start can begin with little delay. stop rewinds for replay, and
 * close releases the player for good.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
    public Player player;

    public MidiPlayer(String path, int loopCount) {
        try {
            // Any load failure is swallowed and leaves player null; start and stop then do nothing.
            this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            // Per MMAPI, -1 loops without end and 0 is not allowed.
            this.player.setLoopCount(loopCount);
            this.player.prefetch();
        } catch (Exception ignored) {
        }

    }

    public void start() {
        try {
            this.player.start();
        } catch (Exception ignored) {
        }

    }

    public void stop() {
        try {
            // Stop only a running player, then rewind so the next start begins at zero.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }

            this.player.setMediaTime(0L);
        } catch (Exception ignored) {
        }

    }

    public void setVolume(int vol) {
        if (this.player == null) {
        } else {
            // VolumeControl levels run from 0 to 100.
            VolumeControl volCtrl = (VolumeControl)this.player.getControl("VolumeControl");
            volCtrl.setLevel(vol);
        }
    }

    public void close() {
        try {
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }

                this.player.deallocate();
                this.player.close();
                // Nulling makes later setVolume calls return at once.
                this.player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
