/*
 * A MIDI tune from a resource, played through an MMAPI Player. A player that closed itself, as one
 * does at the end of its tune where there is a sound device, is created again with the same loop
 * count when it is next used.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private String path;
    private String mime;
    private int loopCount = 1;
    private Player player;

    public MidiPlayer(String path, String mime) throws IOException, MediaException {
        this.path = path;
        this.mime = mime;
        player = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
    }

    private void reopen() throws MediaException {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
            player.setLoopCount(loopCount);
        } catch (IOException ex) {
            throw new MediaException(ex.toString());
        }
    }

    public void play() throws MediaException {
        try {
            player.start();
        } catch (IllegalStateException ex) {
            reopen();
            player.start();
        }
    }

    public void stop() throws MediaException {
        try {
            player.stop();
        } catch (IllegalStateException ex) {
            reopen();
        }
    }

    public void seek(long time) throws MediaException {
        try {
            player.setMediaTime(time);
        } catch (IllegalStateException ex) {
            reopen();
        }
    }

    public void close() {
        player.close();
    }

    /**
     * -1 repeats the tune without end.
     */
    public void setLoopCount(int count) {
        loopCount = count;
        player.setLoopCount(count);
    }
}
