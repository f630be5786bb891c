import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The things of a scene drawn over the tile map: the scene's building pieces from its sprite file
 * and the sprites (roles and chests) added to it. Sprites are drawn in order of y, so a sprite
 * nearer the bottom of the screen covers one above it; they paint themselves at their map
 * coordinates, which paint shifts to the view.
 *
 * A sprite file (/building/s<id>sp.dat) is binary, big-endian, as read by DataInputStream:
 * <pre>
 * byte  image count, then each image's file name (UTF), a PNG in the image directory
 * short piece count, then per piece:
 *       byte image, short x, short y (top-left corner in map pixels),
 *       byte layer: 0 under the sprites, 1 over the map's top layer, 2 over everything,
 *       byte frames: the image is a strip of this many frames side by side, shown in turn
 * </pre>
 */
public final class SpriteLayer {
    public Sprite[] sprites;
    public Image[] images;
    // Per piece {image, x, y, layer, frames, current frame}.
    private short[][] pieces;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /**
     * Reads the sprite file at path, with its images from imageDir. A file that cannot be read
     * leaves the layer without pieces. The other arguments are not used; the one call passes the
     * same directory again, four nulls, -1 and 0.
     */
    public final void load(final String path, final String imageDir, final String unusedDir, final Object a,
            final Object b, final Object c, final Object d, final int e, final int f) {
        try {
            final DataInputStream in = new DataInputStream(SpriteLayer.class.getResourceAsStream(path));
            final Image[] read = new Image[in.readByte()];
            for (int i = 0; i < read.length; i++) {
                read[i] = Images.load(imageDir + in.readUTF());
            }
            final short[][] placed = new short[in.readShort()][];
            for (int i = 0; i < placed.length; i++) {
                placed[i] = new short[] { in.readByte(), in.readShort(), in.readShort(), in.readByte(),
                        in.readByte(), 0 };
            }
            in.close();
            this.images = read;
            this.pieces = placed;
        } catch (Exception ex) {
            System.out.println("sprites not loaded: " + path);
        }
    }

    /**
     * Drops the pieces and their images.
     */
    public final void release() {
        this.images = null;
        this.pieces = null;
    }

    public final void add(final Sprite s) {
        final Sprite[] grown = new Sprite[this.sprites == null ? 1 : this.sprites.length + 1];
        if (this.sprites != null) {
            System.arraycopy(this.sprites, 0, grown, 0, this.sprites.length);
        }
        grown[grown.length - 1] = s;
        this.sprites = grown;
    }

    /**
     * Empties the sprite's slot; compact closes the gap.
     */
    public final void remove(final Sprite s) {
        for (int i = 0; this.sprites != null && i < this.sprites.length; i++) {
            if (this.sprites[i] == s) {
                this.sprites[i] = null;
            }
        }
    }

    /**
     * Drops the empty slots.
     */
    public final void compact() {
        int n = 0;
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i] != null) {
                this.sprites[n++] = this.sprites[i];
            }
        }
        final Sprite[] kept = new Sprite[n];
        System.arraycopy(this.sprites, 0, kept, 0, n);
        this.sprites = kept;
    }

    /**
     * Orders the sprites by y, keeping the order of equal ones.
     */
    public final void sortSprites() {
        for (int i = 1; this.sprites != null && i < this.sprites.length; i++) {
            final Sprite s = this.sprites[i];
            int j = i - 1;
            for (; j >= 0 && this.sprites[j].y > s.y; j--) {
                this.sprites[j + 1] = this.sprites[j];
            }
            this.sprites[j + 1] = s;
        }
    }

    /**
     * Shows the next frame of every piece that has several.
     */
    public final void animate() {
        for (int i = 0; this.pieces != null && i < this.pieces.length; i++) {
            this.pieces[i][5] = (short) ((this.pieces[i][5] + 1) % this.pieces[i][4]);
        }
    }

    /**
     * The map area shown: its top-left corner in map pixels and its size.
     */
    public final void setView(final int x, final int y, final int w, final int h) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    /**
     * Draws the layer-0 pieces, then the sprites in order of y, with the view's top-left corner
     * at (ox, oy).
     */
    public final void paint(final Graphics g, final int ox, final int oy) {
        paintPieces(g, 0, ox, oy);
        sortSprites();
        g.translate(ox - this.viewX, oy - this.viewY);
        for (int i = 0; this.sprites != null && i < this.sprites.length; i++) {
            if (this.sprites[i] != null) {
                this.sprites[i].paint(g);
            }
        }
        g.translate(this.viewX - ox, this.viewY - oy);
    }

    /** Draws the layer-1 pieces, which cover the map's top layer. */
    public final void paintTop(final Graphics g, final int ox, final int oy) {
        paintPieces(g, 1, ox, oy);
    }

    /** Draws the layer-2 pieces, which cover everything else on the map. */
    public final void paintOverlay(final Graphics g, final int ox, final int oy) {
        paintPieces(g, 2, ox, oy);
    }

    private void paintPieces(final Graphics g, final int layer, final int ox, final int oy) {
        for (int i = 0; this.pieces != null && i < this.pieces.length; i++) {
            final short[] p = this.pieces[i];
            final Image img = this.images[p[0]];
            final int w = img.getWidth() / p[4];
            if (p[3] == layer && p[1] < this.viewX + this.viewWidth && p[1] + w > this.viewX
                    && p[2] < this.viewY + this.viewHeight && p[2] + img.getHeight() > this.viewY) {
                g.drawRegion(img, p[5] * w, 0, w, img.getHeight(), 0,
                        ox + p[1] - this.viewX, oy + p[2] - this.viewY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Outlines every sprite's box in map pixels (debug); the caller translates to the view.
     */
    public final void drawBounds(final Graphics g) {
        g.setColor(0x0000FF);
        for (int i = 0; this.sprites != null && i < this.sprites.length; i++) {
            this.sprites[i].drawHitBox(g);
        }
    }
}
