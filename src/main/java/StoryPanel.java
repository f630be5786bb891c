/*
 * Shows one story section from /bin/story.bin in one of two ways. Mode 1 scrolls all wrapped lines
 * upward through a clip area; any other mode types lines out one character at a time in a centered
 * window of visibleLines rows. startStory must run first: it loads and wraps the text, sets the
 * clip geometry and the shared scene.textSpeed, and sets scene.storyActive. paint is then called
 * each frame and moves the animation forward itself. Reaching the end and skip both clear
 * storyActive, set the NPC manager to mode 5 and drop the lines.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryPanel {

    private String storyText;
    String[] lines;
    private short clipHeight;
    private short scrollLimit;
    private short originX;
    private short originY;
    private short scrollY;
    short mode;
    /**
     * Line being typed in the non-scrolling mode; charIndex is the last shown character of that
     * line.
     */
    private byte lineIndex;
    private byte charIndex;
    private boolean showPrevLines = false;
    /**
     * Upward shift of the finished lines, lowered by one line height for each line past the
     * window.
     */
    private short prevOffset = 0;
    private short visibleLines = 4;

    public final void paint(Graphics g) {
        int lineHeight = TextUtil.font.getHeight();

        if (mode == 1) {
            g.setColor(0xff0000);

            // On these models the skip label is anchored bottom-left. On all others it is anchored
            // bottom-right.
            if (GameConfig2.model.equals("E2") || GameConfig2.model.equals("E398")
                    || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7")
                    || GameConfig2.model.equals("K1") || GameConfig2.model.equals("V8")) {
                g.drawString("跳过", 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawString("跳过", GameConfig2.screenSize[0] - 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }

            g.setClip(originX, originY, GameConfig2.screenSize[0], clipHeight);

            // In scroll mode textSpeed is pixels per step, applied every second frame; e.g. posY
            // 20, height 100 and 5 lines of height 16 start at 120, end below -60, and take about
            // 180 frames.
            if (GameCanvas.instance.frameCount % 2 == 0) {
                scrollY -= GameCanvas.instance.scene.textSpeed;
            }

            // The story ends once the last line has moved fully above posY (see scrollLimit in
            // startStory).
            if (scrollY > scrollLimit) {
                for (int i = 0; lines != null && i < lines.length; i++) {
                    g.setColor(0xffffff);
                    g.drawString(lines[i], GameConfig2.screenSize[0] / 2, scrollY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                GameCanvas.instance.scene.storyActive = false;
                GameCanvas.instance.scene.npcManager.setMode(5);
                lines = null;
            }
            return;
        }

        // mode 非 1 的情况
        g.setColor(0);
        g.fillRect(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
        g.setColor(0xff0000);
        g.setColor(0xff0000);

        if (GameConfig2.model.equals("E2") || GameConfig2.model.equals("E398")
                || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7")
                || GameConfig2.model.equals("K1") || GameConfig2.model.equals("V8")) {
            g.drawString("跳过", 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawString("跳过", GameConfig2.screenSize[0] - 2, GameConfig2.screenSize[1] - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Clip window of visibleLines rows centered vertically; e.g. screen height 208 and line
        // height 16 give a top of 72 and a height of 64.
        g.setClip(originX, GameConfig2.screenSize[1] / 2 - visibleLines * lineHeight / 2, GameConfig2.screenSize[0], lineHeight * visibleLines);

        if (lineIndex <= lines.length - 1) {
            if (lineIndex <= visibleLines - 1) {
                g.setColor(0xffffff);
                // The x position comes from the full line width, so the growing substring starts
                // where the finished line will sit and does not shift sideways.
                g.drawString(lines[lineIndex].substring(0, charIndex + 1),
                        GameConfig2.screenSize[0] / 2 - TextUtil.font.stringWidth(lines[lineIndex]) / 2,
                        GameConfig2.screenSize[1] / 2 - visibleLines * lineHeight / 2 + lineHeight * lineIndex, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xffffff);
                // Past the window size the current line stays on the last row, while earlier lines
                // move up through prevOffset and the clip hides those above the top.
                g.drawString(lines[lineIndex].substring(0, charIndex + 1),
                        GameConfig2.screenSize[0] / 2 - TextUtil.font.stringWidth(lines[lineIndex]) / 2,
                        GameConfig2.screenSize[1] / 2 - visibleLines * lineHeight / 2 + lineHeight * (visibleLines - 1), Graphics.TOP | Graphics.LEFT);
            }
        }

        if (showPrevLines) {
            for (int i = 0; lines != null && i < lineIndex; i++) {
                g.setColor(0xffffff);
                g.drawString(lines[i], GameConfig2.screenSize[0] / 2,
                        prevOffset + GameConfig2.screenSize[1] / 2 - visibleLines * lineHeight / 2 + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
            }
        }

        g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

        // Here textSpeed counts frames per character; at 8 a 10-character line needs 9 reveals and
        // one more tick before moving to the next line.
        if (charIndex < lines[lineIndex].length() - 1) {
            if (GameCanvas.instance.frameCount % GameCanvas.instance.scene.textSpeed == 0) {
                charIndex++;
            }
        } else if (GameCanvas.instance.frameCount % GameCanvas.instance.scene.textSpeed == 0) {
            showPrevLines = true;
            lineIndex++;
            if (lineIndex >= visibleLines) {
                prevOffset -= lineHeight;
            }
            charIndex = 0;
        }

        // Checked in the same frame as the increment, so lines[lineIndex] is never read past the
        // end; showPrevLines and prevOffset are reset here because startStory does not reset them.
        if (lineIndex > lines.length - 1) {
            GameCanvas.instance.scene.storyActive = false;
            GameCanvas.instance.scene.npcManager.setMode(5);
            lines = null;
            showPrevLines = false;
            prevOffset = 0;
        }
    }

    public final void startStory(int storyId, int posX, int posY, int height, int displayMode) {
        originX = (short) posX;
        originY = (short) posY;
        // The scroll starts with the first line at the bottom edge of the area.
        scrollY = (short) (height + posY);
        mode = (short) displayMode;

        String raw = TextUtil.readText("/bin/story.bin");
        storyText = TextUtil.extractSection(raw,
                "Story" + storyId + ":",
                "Story" + storyId + "End");

        // Every '&' in the story text is replaced by GameSaveData.roleNames[0], the hero's name.
        if (storyText.indexOf("&") != -1) {
            storyText = TextUtil.replace(storyText, "&", GameSaveData.roleNames[0]);
        }

        // Lines are wrapped 10 pixels narrower than the screen.
        lines = TextUtil.wrapText(storyText, "\r\n", GameConfig2.screenSize[0] - 10);
        storyText = null;
        clipHeight = (short) height;
        // Negative total text height plus posY: the value scrollY must pass for the last line to
        // leave the area.
        scrollLimit = (short) (-(lines.length * TextUtil.font.getHeight()) + posY);
        lineIndex = 0;
        charIndex = 0;

        if (mode == 1) {
            // Mode 1 uses textSpeed as a pixel step, the other mode as a frame count per
            // character.
            GameCanvas.instance.scene.textSpeed = 2;
        } else {
            GameCanvas.instance.scene.textSpeed = 8;
        }
        // The scene paints the panel and lets the right soft key skip it while storyActive is set.
        GameCanvas.instance.scene.storyActive = true;
    }

    /**
     * Ends the story at once, as reaching its end does.
     */
    public final void skip() {
        // Does the same cleanup as reaching the end in paint, so a later startStory begins with no
        // shift left over.
        GameCanvas.instance.scene.storyActive = false;
        GameCanvas.instance.scene.npcManager.setMode(5);
        lines = null;
        showPrevLines = false;
        prevOffset = 0;
    }
}
