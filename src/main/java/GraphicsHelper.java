import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar: the labels of the left and right soft keys in the bottom corners of the clip
 * area. Mode bit 1 shows the left key, bit 2 the right key.
 */
public final class GraphicsHelper {

    private static int mode;
    /** The left (flag 1) and right (flag 2) key; bounds hold the label's x, y, width and height. */
    private static final DataRecord[] keys = new DataRecord[2];
    private static final String[] labels = { "确定", "返回" };

    static {
        for (int i = 0; i < 2; i++) {
            keys[i] = new DataRecord();
            keys[i].flag = (byte) (i + 1);
            keys[i].bounds = new short[4];
        }
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    /** Draws the labels of the keys the mode shows, "确定" on the left and "返回" on the right. */
    public static void paint(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if ((mode & keys[i].flag) != 0) {
                short[] r = keys[i].bounds;
                r[2] = (short) (TextUtil.font.stringWidth(labels[i]) + 4);
                r[3] = (short) (TextUtil.lineHeight + 2);
                r[0] = (short) (i == 0 ? g.getClipX() : g.getClipX() + g.getClipWidth() - r[2]);
                r[1] = (short) (g.getClipY() + g.getClipHeight() - r[3]);
                TextUtil.drawOutlined(g, labels[i], r[0] + 2, r[1] + 1, 0xFFFFFF, 0x000000, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The shown key whose label area, as last painted, holds (x, y); null if none. */
    public static DataRecord hitTest(int x, int y) {
        for (int i = 0; i < 2; i++) {
            short[] r = keys[i].bounds;
            if ((mode & keys[i].flag) != 0 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) {
                return keys[i];
            }
        }
        return null;
    }
}
