import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar and keeps them until the cache is cleared.
 */
public final class Images {

    private static Hashtable cache = new Hashtable();

    /** The image at path, loaded once; null if it cannot be loaded. */
    public static Image load(String path) {
        Image image = path == null ? null : (Image) cache.get(path);
        if (image == null && path != null) {
            try {
                image = Image.createImage(path);
                cache.put(path, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    public static void clearCache() {
        cache.clear();
    }

    /** The battle model of a pet type, /ft/monster/<type>.av, as used for monsters in battle. */
    public static Sprite2 loadPet(int petType) {
        Sprite2 sprite = new Sprite2();
        sprite.load("/ft/monster/" + petType + ".av");
        return sprite;
    }
}
