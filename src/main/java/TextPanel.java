import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped, coloured text lines that shows visibleRows of them from a scroll index, with
 * a scroll bar in its last 5 px when they do not all fit.
 */
public final class TextPanel {
    public int x;
    public int y;
    public int width;
    public int height;
    public int visibleRows;
    public String[] lines;
    public int[] colors;
    public int barBackColor = 0xD6C2C2;
    public int barFrameColor = 0xF7B658;
    public int barColor = 0x6D2F07;

    /**
     * The bounds start as the screen less a 10 px margin at the sides, 25 px at the top for a
     * title and 30 px at the bottom for the soft keys; drawing without setBounds uses them.
     */
    public TextPanel() {
        setBounds(10, 25, GameConfig2.screenSize[0] - 20, GameConfig2.screenSize[1] - 55,
                (GameConfig2.screenSize[1] - 55) / TextUtil.lineHeight);
    }

    public final void clear() {
        this.lines = null;
        this.colors = null;
    }

    /**
     * Wraps text to wrapWidth pixels and appends the pieces in color. The third argument is null
     * in every call and is not used.
     */
    public final void addLine(final String text, final int wrapWidth, final Object unused, final int color) {
        final String[] rows = TextUtil.wrapText(text, wrapWidth);
        for (int i = 0; i < rows.length; i++) {
            this.lines = TextUtil.append(this.lines, rows[i]);
            this.colors = TextUtil.append(this.colors, color);
        }
    }

    public final void setBounds(final int x, final int y, final int w, final int h, final int visibleRows) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.visibleRows = visibleRows;
    }

    /**
     * Draws the lines of text from line first on in this panel's bounds. background fills the box
     * and frames it first; scrollBar adds the bar when the lines outnumber the rows.
     */
    public final void draw(final Graphics g, final TextPanel text, final int first, final boolean background,
            final boolean scrollBar) {
        if (background) {
            g.setColor(0xFFFBE0);
            g.fillRect(this.x, this.y, this.width, this.height);
            g.setColor(0xD6C2C2);
            g.drawRect(this.x, this.y, this.width, this.height);
        }
        if (text.lines == null) {
            return;
        }
        for (int i = first; i < text.lines.length && i < first + this.visibleRows; i++) {
            g.setColor(text.colors[i]);
            g.drawString(text.lines[i], this.x + 3, this.y + 2 + (i - first) * TextUtil.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Percentages: 10 lines, 4 rows and first 3 give a thumb of 40 and a position of 50.
        if (scrollBar && text.lines.length > this.visibleRows) {
            TextUtil.drawScrollBar(g, this.x + this.width - 5, this.y, this.height,
                    this.barBackColor, this.barFrameColor, this.barColor,
                    this.visibleRows * 100 / text.lines.length,
                    first * 100 / (text.lines.length - this.visibleRows), 1);
        }
    }
}
