import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one piece of music at a time through MMAPI.
 */
public final class Sound {
    private static Player player;

    /**
     * Stops the current music and plays the resource at path (.mid as MIDI, anything else as
     * WAV), over and over when loop is set. Nothing plays while GameConfig2.playMusic is off.
     */
    public static void play(final String path, final boolean loop) {
        stop();
        if (!GameConfig2.playMusic) {
            return;
        }
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream(path),
                    path.toLowerCase().endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            System.out.println("music not played: " + path);
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
