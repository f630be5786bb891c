import javax.microedition.lcdui.Graphics;

/**
 * A speech bubble of a cut-scene: a box on the screen with a tail toward the speaker and two
 * rows of lines, the rows ending before GameScene.bubbleState. With layout 1 each confirm key
 * moves on one row, and moving past the last row closes the bubble and resumes the event
 * manager; other layouts keep their first rows until the bubble is closed.
 */
public final class SpeechBubble {
    public byte layout;
    public String[] lines;
    private int x;
    private int y;
    private int width;
    private int height;
    private int tail;

    /**
     * Places the bubble at screen position (x, y), w x h, with its tail on side dir (0 bottom,
     * 1 top, 2 left, 3 right; other values draw none), and shows it from its first rows.
     */
    public final void set(final int x, final int y, final int w, final int h, final int dir) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.tail = dir;
        GameCanvas.instance.scene.bubbleState = 2;
    }

    public final void paint(final Graphics g) {
        final GameScene scene = GameCanvas.instance.scene;
        if (scene.bubbleState - 2 >= this.lines.length) {
            scene.bubbleVisible = false;
            scene.npcManager.setMode(5);
            this.lines = null;
            return;
        }
        final int cx = this.x + this.width / 2;
        final int cy = this.y + this.height / 2;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(this.x, this.y, this.width, this.height, 8, 8);
        switch (this.tail) {
            case 0:
                g.fillTriangle(cx - 4, this.y + this.height - 1, cx + 4, this.y + this.height - 1, cx, this.y + this.height + 8);
                break;
            case 1:
                g.fillTriangle(cx - 4, this.y, cx + 4, this.y, cx, this.y - 8);
                break;
            case 2:
                g.fillTriangle(this.x, cy - 4, this.x, cy + 4, this.x - 8, cy);
                break;
            case 3:
                g.fillTriangle(this.x + this.width - 1, cy - 4, this.x + this.width - 1, cy + 4, this.x + this.width + 8, cy);
                break;
            default:
                break;
        }
        g.setColor(0x000000);
        g.drawRoundRect(this.x, this.y, this.width, this.height, 8, 8);
        for (int i = scene.bubbleState - 2; i < scene.bubbleState && i < this.lines.length; i++) {
            g.drawString(this.lines[i], this.x + 4, this.y + 3 + (i - scene.bubbleState + 2) * TextUtil.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
