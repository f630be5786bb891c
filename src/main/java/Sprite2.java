import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a .av animation: actions made of frames, each frame a region of one image drawn at an
 * offset from x and y.
 *
 * A .av file is binary, big-endian, as read by DataInputStream:
 * <pre>
 * UTF   image path, a PNG resource such as "/av/em.png" (.gf files hold PNG data too)
 * byte  action count
 *   per action: byte frame count
 *     per frame: short sx, sy, w, h   the region of the image
 *                short dx, dy         where its top-left corner goes, relative to x and y
 * </pre>
 * Roles use actions 0 to 3 for walking down, up, left and right and 4 to 7 for standing idle in
 * the same directions; chests use 0 closed and 1 open; battle models 0 idle, 1 attack and 2 down.
 */
public final class Sprite2 {
    public short x;
    public short y;
    public boolean visible = true;
    /** Set, the action starts over after its last frame whatever nextFrame is told. */
    public boolean loop;
    /** Set, the frames are drawn mirrored left to right around x. */
    public boolean mirrored;
    private Image image;
    // [action][frame] = {sx, sy, w, h, dx, dy}; null when the file did not load.
    private short[][][] cells;
    private int action;
    private int frame;
    // False holds the current frame; a new action plays again.
    private boolean playing = true;
    private int motionX;
    private int motionY;
    private int motionSteps;

    /**
     * A file that does not load leaves the animation empty: it draws nothing and has no frames.
     */
    public final void load(final String path) {
        try {
            final DataInputStream in = new DataInputStream(Sprite2.class.getResourceAsStream(path));
            this.image = Images.load(in.readUTF());
            final short[][][] read = new short[in.readByte()][][];
            for (int a = 0; a < read.length; a++) {
                read[a] = new short[in.readByte()][6];
                for (int f = 0; f < read[a].length; f++) {
                    for (int k = 0; k < 6; k++) {
                        read[a][f][k] = in.readShort();
                    }
                }
            }
            in.close();
            this.cells = read;
        } catch (Exception e) {
            System.out.println("av not loaded: " + path);
        }
        this.action = 0;
        this.frame = 0;
    }

    public final void setPosition(final int x, final int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void paint(final Graphics g) {
        if (!this.visible || this.image == null || this.cells == null || this.cells[this.action].length == 0) {
            return;
        }
        final short[] c = this.cells[this.action][this.frame];
        if (this.mirrored) {
            // 2 is TRANS_MIRROR of javax.microedition.lcdui.game.Sprite.
            g.drawRegion(this.image, c[0], c[1], c[2], c[3], 2,
                    this.x - c[4] - c[2], this.y + c[5], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.image, c[0], c[1], c[2], c[3], 0,
                    this.x + c[4], this.y + c[5], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves to the next frame of the action while playing. After the last frame it starts over
     * when loop (or the loop field) is set, and otherwise stays on the last frame. A motion set
     * by setMotion moves x and y once per call.
     */
    public final void nextFrame(final boolean loop) {
        if (!this.playing || this.cells == null) {
            return;
        }
        if (this.motionSteps > 0) {
            this.motionSteps--;
            this.x += this.motionX;
            this.y += this.motionY;
        }
        if (this.frame < this.cells[this.action].length - 1) {
            this.frame++;
        } else if (loop || this.loop) {
            this.frame = 0;
        }
    }

    /**
     * Choosing another action starts it playing from frame 0; choosing the current one changes
     * nothing, so callers may set it every frame.
     */
    public final void setAction(final int action) {
        if (this.action != action) {
            this.action = action;
            this.frame = 0;
            this.playing = true;
        }
    }

    /**
     * false holds the current frame until playing is set again or another action is chosen.
     */
    public final void setPlaying(final boolean playing) {
        this.playing = playing;
    }

    public final int getAction() {
        return this.action;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
    }

    /**
     * 0 when the file did not load.
     */
    public final int getFrameCount(final int action) {
        return this.cells == null ? 0 : this.cells[action].length;
    }

    /**
     * Moves x by dx and y by dy on each of the next steps frames; (0, 0, 0) stops a motion.
     */
    public final void setMotion(final int dx, final int dy, final int steps) {
        this.motionX = dx;
        this.motionY = dy;
        this.motionSteps = steps;
    }
}
