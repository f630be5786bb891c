import javax.microedition.lcdui.Graphics;

/**
 * The dialogue box at the bottom of the screen. In mode 0 it types out lines[lineIndex], wrapped
 * to the box, one character per painted frame, in a window of three rows; in optionMode it lists
 * options, visibleOptions at a time from firstVisible, with the selected one in red.
 */
public final class ChatBox {
    /** Index into GameScene.animations of the emotion shown over the speaker. */
    public static int emotion;
    public static final byte optionMode = 1;
    public static final int visibleOptions = 3;
    private static final int ROWS = 3;

    public byte mode;
    public String[] lines;
    public int lineIndex;
    public String[] options;
    public byte selected;
    public byte firstVisible;
    public Unit speaker;
    public boolean visible;
    // The current line wrapped to the box, the first row shown and the characters typed so far.
    private String[] rows;
    private int firstRow;
    private int shown;

    /**
     * Starts typing lines[lineIndex] from its first row.
     */
    public final void start() {
        this.rows = TextUtil.wrapText(this.lines[this.lineIndex], GameConfig2.screenSize[0] - 16);
        this.firstRow = 0;
        this.shown = 0;
    }

    public final void nextLine() {
        this.lineIndex++;
        start();
    }

    /**
     * True once the last row is in the window and fully typed.
     */
    public final boolean isTextComplete() {
        return this.firstRow + ROWS >= this.rows.length && this.shown >= windowEnd();
    }

    /**
     * Finishes typing the window at once; if it was finished, shows one more row.
     */
    public final void scrollDown() {
        if (this.shown < windowEnd()) {
            this.shown = windowEnd();
        } else if (this.firstRow + ROWS < this.rows.length) {
            this.firstRow++;
        }
    }

    public final void scrollUp() {
        if (this.firstRow > 0) {
            this.firstRow--;
        }
    }

    /**
     * Drops the texts and the speaker.
     */
    public final void release() {
        this.lines = null;
        this.rows = null;
        this.options = null;
        this.speaker = null;
    }

    // Characters from the start of the line to the end of the last row in the window.
    private int windowEnd() {
        int n = 0;
        for (int r = 0; r < this.rows.length && r < this.firstRow + ROWS; r++) {
            n += this.rows[r].length();
        }
        return n;
    }

    public final void paint(final Graphics g) {
        final int h = ROWS * TextUtil.lineHeight + 8;
        final int y = GameConfig2.screenSize[1] - h - TextUtil.lineHeight - 4;
        g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
        g.setColor(0xF7B658);
        g.fillRoundRect(4, y, GameConfig2.screenSize[0] - 8, h, 6, 6);
        g.setColor(0x55463F);
        g.drawRoundRect(4, y, GameConfig2.screenSize[0] - 8, h, 6, 6);
        if (this.speaker != null && this.speaker.name != null) {
            TextUtil.drawOutlined(g, this.speaker.name, 8, y - 1, 0xFFFFFF, 0x55463F, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.mode == optionMode) {
            for (int i = this.firstVisible; i < this.options.length && i < this.firstVisible + visibleOptions; i++) {
                g.setColor(i == this.selected ? 0xFF0000 : 0x000000);
                g.drawString(this.options[i], 12, y + 4 + (i - this.firstVisible) * TextUtil.lineHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (this.shown < windowEnd()) {
            this.shown++;
        }
        g.setColor(0x000000);
        int before = 0;
        for (int r = 0; r < this.rows.length && r < this.firstRow + ROWS; r++) {
            // A row shows the part of it typed so far.
            final int typed = Math.min(this.rows[r].length(), this.shown - before);
            if (r >= this.firstRow && typed > 0) {
                g.drawString(this.rows[r].substring(0, typed), 8, y + 4 + (r - this.firstRow) * TextUtil.lineHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
            before += this.rows[r].length();
        }
    }
}
