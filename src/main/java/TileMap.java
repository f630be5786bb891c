import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a scene: a base layer drawn under the sprites, a top layer drawn over them and
 * a layer of blocked cells that stops walking.
 *
 * A map file (/map/<name>) is binary, big-endian, as read by DataInputStream:
 * <pre>
 * short tile width, tile height (pixels)
 * short columns, rows
 * byte  sheet count, then each sheet's file name (UTF), a PNG in the pics directory
 * short columns * rows cells of the base layer, row by row, then as many of the top layer:
 *       -1 is empty, otherwise sheet * 256 + tile, the tiles of a sheet counted left to right,
 *       then top to bottom
 * byte  columns * rows cells of the block layer, row by row: non-zero blocks walking
 * </pre>
 */
public final class TileMap {
    private short tileWidth;
    private short tileHeight;
    private short columns;
    private short rows;
    private String[] sheetNames;
    private Image[] sheets;
    private short[] base;
    private short[] top;
    private byte[] blocks;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /**
     * Drops the map and its images; the size becomes 0 x 0.
     */
    public final void clear() {
        this.columns = 0;
        this.rows = 0;
        this.sheetNames = null;
        this.sheets = null;
        this.base = null;
        this.top = null;
        this.blocks = null;
    }

    /**
     * Reads the map file; false, with the map left empty, when it cannot be read.
     */
    public final boolean load(final String path) {
        clear();
        try {
            final DataInputStream in = new DataInputStream(TileMap.class.getResourceAsStream(path));
            this.tileWidth = in.readShort();
            this.tileHeight = in.readShort();
            final short cols = in.readShort();
            final short rowCount = in.readShort();
            this.sheetNames = new String[in.readByte()];
            for (int i = 0; i < this.sheetNames.length; i++) {
                this.sheetNames[i] = in.readUTF();
            }
            this.base = new short[cols * rowCount];
            this.top = new short[cols * rowCount];
            this.blocks = new byte[cols * rowCount];
            for (int i = 0; i < this.base.length; i++) {
                this.base[i] = in.readShort();
            }
            for (int i = 0; i < this.top.length; i++) {
                this.top[i] = in.readShort();
            }
            in.readFully(this.blocks);
            in.close();
            this.columns = cols;
            this.rows = rowCount;
            return true;
        } catch (Exception e) {
            System.out.println("map not loaded: " + path);
            clear();
            return false;
        }
    }

    /**
     * Loads the tile sheets from dir: every sheet when sheet is negative, otherwise that one only.
     */
    public final void loadImages(final String dir, final int sheet) {
        this.sheets = new Image[this.sheetNames.length];
        for (int i = 0; i < this.sheets.length; i++) {
            if (sheet < 0 || sheet == i) {
                this.sheets[i] = Images.load(dir + this.sheetNames[i]);
            }
        }
    }

    /** Width in pixels. */
    public final short getWidth() {
        return (short) (this.columns * this.tileWidth);
    }

    /** Height in pixels. */
    public final short getHeight() {
        return (short) (this.rows * this.tileHeight);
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

    /** Draws the base layer of the view with its top-left corner at (ox, oy). */
    public final void paint(final Graphics g, final int ox, final int oy) {
        paintLayer(g, this.base, ox, oy);
    }

    /** Draws the top layer of the view with its top-left corner at (ox, oy). */
    public final void paintTop(final Graphics g, final int ox, final int oy) {
        paintLayer(g, this.top, ox, oy);
    }

    private void paintLayer(final Graphics g, final short[] layer, final int ox, final int oy) {
        if (layer == null || this.sheets == null) {
            return;
        }
        final int lastColumn = Math.min(this.columns - 1, (this.viewX + this.viewWidth - 1) / this.tileWidth);
        final int lastRow = Math.min(this.rows - 1, (this.viewY + this.viewHeight - 1) / this.tileHeight);
        for (int r = this.viewY / this.tileHeight; r <= lastRow; r++) {
            for (int c = this.viewX / this.tileWidth; c <= lastColumn; c++) {
                final short cell = layer[r * this.columns + c];
                final Image sheet;
                if (cell < 0 || (sheet = this.sheets[cell >> 8]) == null) {
                    continue;
                }
                final int tile = cell & 0xFF;
                final int perRow = sheet.getWidth() / this.tileWidth;
                g.drawRegion(sheet, tile % perRow * this.tileWidth, tile / perRow * this.tileHeight,
                        this.tileWidth, this.tileHeight, 0,
                        ox + c * this.tileWidth - this.viewX, oy + r * this.tileHeight - this.viewY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Outlines every blocked cell in map pixels (debug); the caller translates to the view.
     */
    public final void drawBlocks(final Graphics g) {
        g.setColor(0xFF0000);
        for (int i = 0; this.blocks != null && i < this.blocks.length; i++) {
            if (this.blocks[i] != 0) {
                g.drawRect(i % this.columns * this.tileWidth, i / this.columns * this.tileHeight,
                        this.tileWidth - 1, this.tileHeight - 1);
            }
        }
    }

    /**
     * True when the map pixel (x, y) lies in a blocked cell or outside the map.
     */
    public final boolean isBlocked(final int x, final int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return true;
        }
        return this.blocks[y / this.tileHeight * this.columns + x / this.tileWidth] != 0;
    }
}
