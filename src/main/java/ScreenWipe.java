/*
 * Draws an opening transition over the scene and advances it one step on each paint call. start
 * arms opening and sets the starting offset for the current mode. paint then draws black bars
 * (mode 0) or shrinking squares (mode 1) and moves the offset until the wipe passes its end.
 * isActive lets callers tell whether a wipe is still running.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen transition. While opening, the scene ignores input until the wipe ends, and after it
 * while a script of the event manager holds the hero. Nothing sets closing, so the closing
 * branches never run.
 */
public final class ScreenWipe {
    /**
     * Set by setMode with a byte cast; only modes 0 and 1 draw anything.
     */
    private byte mode;
    private static byte MODE_NONE = 0;
    private static byte MODE_BLOCKS = 1;
    private static byte MODE_SLIDE = 2;
    private static byte MODE_SHUTTER = 3;

    
    /**
     * Starts as 2, a mode whose wipe draws nothing; ScreenWipe itself never reads this field.
     */
    public static byte defaultMode;
    
    private boolean opening;
    private boolean closing;
    /**
     * Mode 0: x of the leading bar, growing from 0 past the canvas width. Mode 1: side of each
     * black square, shrinking from blockSize to below 0.
     */
    private int offset;
    private int blockSize;
    
    static {
        defaultMode = ScreenWipe.MODE_SLIDE;
    }
    
    public ScreenWipe() {
        blockSize = 30;
    }
    
    public final void setMode(final int mode) {
        this.mode = (byte)mode;
    }
    
    public final void start() {
        opening = true;
        closing = false;
        // Mode 0 sweeps from the left edge and mode 1 starts with squares filling each 30-pixel
        // cell; other modes keep the old offset, which their paint ignores.
        if (mode == ScreenWipe.MODE_NONE) {
            offset = 0;
            return;
        }
        else if (mode == ScreenWipe.MODE_BLOCKS) {
            offset = blockSize;
        }
    }
    
    public final boolean isActive() {
        return opening || closing;
    }
    
    public final void paint(final Graphics g) {
        if (mode == ScreenWipe.MODE_NONE) {
            if (opening) {
                GameCanvas.instance.scene.inputEnabled = false;
                g.setColor(0);
                // Four bars of widths 4, 8, 12 and 16 lead a solid fill from offset+80 to past the
                // right edge, so the scene is revealed from the left as offset grows. Example at
                // width 176 with step 20: offsets 0, 20, ..., 160 are drawn, and the ninth paint
                // reaches 180 and ends the wipe.
                g.fillRect(offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset + 80, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                // these handsets get a faster step
                if (GameConfig2.model.equals("D608") || GameConfig2.model.equals("N7610") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("N6230i")) {
                    offset += 30;
                }
                else {
                    offset += 20;
                }
                if (offset > GameCanvas.instance.getWidth()) {
                    opening = false;
                    GameCanvas.instance.scene.inputEnabled = !GameCanvas.instance.scene.npcManager.locked;
                }
            }
            else if (closing) {
                if (offset >= 0) {
                    closing = false;
                }
                g.setColor(0);
                g.fillRect(offset, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offset + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + 60, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 20 - 16, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 40 - 12, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 60 - 8, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offset + GameCanvas.instance.getWidth() + 80 - 4, 0, 4, GameCanvas.instance.getHeight());
                if (GameConfig2.model.equals("D608") || GameConfig2.model.equals("N7610") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("N6230i")) {
                    if (offset + 30 <= 0) {
                        offset += 30;
                    }
                    else {
                        offset = 0;
                    }
                }
                else {
                    if (offset + 20 > 0) {
                        offset = 0;
                        return;
                    }
                    offset += 20;
                }
            }
        }
        else if (mode == ScreenWipe.MODE_BLOCKS) {
            // One extra column and row cover the part of the screen past the last full cell.
            // Example: 176 by 208 gives 6 columns and 7 rows.
            final byte colCount = (byte)(GameCanvas.instance.screenWidth / blockSize + 1);
            final byte rowCount = (byte)(GameCanvas.instance.screenHeight / blockSize + 1);
            g.setColor(0);
            if (opening) {
                GameCanvas.instance.scene.inputEnabled = false;
                for (int i = 0; i < colCount; ++i) {
                    for (int j = 0; j < rowCount; ++j) {
                        // Each square sits at its cell's top-left corner and shrinks toward it as
                        // offset falls, revealing the scene around it.
                        g.fillRect(i * blockSize, j * blockSize, offset, offset);
                    }
                }
                if (GameConfig2.model.equals("D608") || GameConfig2.model.equals("N7610") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("N6230i")) {
                    // With blockSize 30 the opening lasts 11 paints at step 3 (30, 27, ..., 0) or
                    // 7 paints at step 5 (30, 25, ..., 0). A square of side 0 draws nothing, and
                    // the wipe ends once offset turns negative.
                    offset -= 5;
                }
                else {
                    offset -= 3;
                }
                if (offset < 0) {
                    opening = false;
                    GameCanvas.instance.scene.inputEnabled = !GameCanvas.instance.scene.npcManager.locked;
                }
            }
            else if (closing) {
                for (int i = 0; i < colCount; ++i) {
                    for (int j = 0; j < rowCount; ++j) {
                        g.fillRect(i * blockSize, j * blockSize, offset, offset);
                    }
                }
                if (GameConfig2.model.equals("D608") || GameConfig2.model.equals("N7610") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("N6230i")) {
                    offset += 5;
                }
                else {
                    offset += 3;
                }
                if (offset > blockSize) {
                    closing = false;
                    offset = 0;
                }
            }
        }
        else if (opening) {
            // The slide and shutter modes draw nothing, so their opening ends on its first paint.
            opening = false;
            GameCanvas.instance.scene.inputEnabled = !GameCanvas.instance.scene.npcManager.locked;
        }
    }
}
