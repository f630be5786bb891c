import javax.microedition.lcdui.Graphics;

/**
 * A list of options in a box in the middle of the screen, shown by the event manager in
 * subState 5. Up and down move the cursor round the list; confirm (or a tap on an option) puts
 * the chosen text in GameScene.pendingName, closes the menu and resumes the event manager with
 * mode 5.
 */
public final class OptionMenu {
    private final String[] options;
    private int selected;

    public OptionMenu(final String[] options) {
        this.options = options;
    }

    public final void keyPressed(final int code) {
        if (code == 1) {
            this.selected = (this.selected + this.options.length - 1) % this.options.length;
        } else if (code == 6) {
            this.selected = (this.selected + 1) % this.options.length;
        } else if (code == 8 || code == Keys.leftSoft) {
            choose();
        }
    }

    public final void pointerPressed(final int px, final int py) {
        final int row = (py - top() - 4) / TextUtil.lineHeight;
        if (px >= 20 && px < GameConfig2.screenSize[0] - 20 && py >= top() + 4 && row < this.options.length) {
            this.selected = row;
            choose();
        }
    }

    private void choose() {
        final GameScene scene = GameCanvas.instance.scene;
        scene.pendingName = this.options[this.selected];
        scene.dialogMenu = null;
        scene.subState = 1;
        scene.npcManager.setMode(5);
    }

    private int top() {
        return (GameConfig2.screenSize[1] - this.options.length * TextUtil.lineHeight) / 2 - 4;
    }

    public final void paint(final Graphics g) {
        final int w = GameConfig2.screenSize[0] - 40;
        final int h = this.options.length * TextUtil.lineHeight + 8;
        g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
        g.setColor(0xF7B658);
        g.fillRoundRect(20, top(), w, h, 6, 6);
        g.setColor(0x55463F);
        g.drawRoundRect(20, top(), w, h, 6, 6);
        for (int i = 0; i < this.options.length; i++) {
            g.setColor(i == this.selected ? 0xFF0000 : 0x000000);
            g.drawString(this.options[i], GameConfig2.screenSize[0] / 2, top() + 4 + i * TextUtil.lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }
}
