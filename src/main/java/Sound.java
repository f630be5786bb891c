import javax.microedition.media.Player;

/**
 * The music player of MMAPI, one piece at a time.
 */
public final class Sound {
    private static Player player;

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
