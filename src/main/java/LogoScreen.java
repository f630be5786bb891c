/*
 * Plays the startup logo sequence. Each entry of frameNames is an image (.png or .gf) or an
 * animation (.av), shown on its background colour for its duration in milliseconds before the next
 * entry follows. paint advances the sequence only while state is 2, and drawFrame loads each entry
 * through loadFrame the first time it is drawn. After the last entry expires, frameNames is
 * cleared, finished is set and Main.self.showCover is called once; from then on paint draws only
 * the background. Durations are indexed by frame number, so that array must be at least as long as
 * frameNames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
{
    /**
     * Only the value 2 makes paint run the sequence; any other value leaves a black screen.
     */
    public byte state;
    private Image logoImage;
    private Sprite2 animation;
    private boolean[] loaded;
    private byte frameIndex;
    private String[] frameNames;
    private short[] frameDurations;
    /**
     * Set in the constructor and reset on each advance, so the first entry's time counts from
     * construction, not from the first paint with state 2.
     */
    private long frameStartTime;
    private boolean finished;
    private int[] frameColors;

    /**
     * The Defaults arrays may be null, so each is passed to TextUtil.ensure* with a fallback:
     * "/logo.gf", colour 0xFFFFFF and 2000 ms.
     */
    public LogoScreen() {
        this.frameNames = Defaults.logoFrames;
        this.frameDurations = Defaults.logoTimes;
        this.frameColors = Defaults.logoColors;

        this.frameNames = TextUtil.ensureStrings(this.frameNames, "/logo.gf");
        this.frameColors = TextUtil.ensureInts(this.frameColors, 16777215);
        this.frameDurations = TextUtil.ensureShorts(this.frameDurations, 2000);
        if (this.frameNames != null) {
            this.loaded = new boolean[this.frameNames.length];
        }
        this.frameStartTime = System.currentTimeMillis();
    }

    public final void paint(final Graphics g) {
        // Black covers the whole canvas, then the clip shrinks to the logical screenSize.
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

        if (state == 2) {
            // In state 2 the whole canvas is painted with colour 16749056 before the frame draws
            // over it.
            g.setColor(16749056);
            g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
            g.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);

            if (!this.finished) {
                // Within its duration the entry is drawn; past it, the index moves on without
                // drawing in this paint, and past the last entry the sequence ends. Example:
                // durations {2000, 1500} show entry 0 for 2000 ms after construction, then entry 1
                // for 1500 ms from the paint that advanced to it.
                if (System.currentTimeMillis() - this.frameStartTime <= this.frameDurations[this.frameIndex]) {
                    this.drawFrame(g, this.frameIndex);
                } else if (this.frameIndex < this.frameNames.length - 1) {
                    ++this.frameIndex;
                    this.frameStartTime = System.currentTimeMillis();
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    this.frameNames = null;
                    this.finished = true;
                    Main.self.showCover();
                }
            }
        }
    }

    private void drawFrame(final Graphics g, final byte frame) {
        // Loading happens inside paint on the first draw of each entry, so a large file delays
        // that frame.
        if (!this.loaded[frame]) {
            loadFrame(frame);
        }
        // Colour 0 stays the background when frameColors is null.
        int color = 0;

        // Extensions match case-insensitively, so "LOGO.PNG" counts as an image.
        if (frameNames[frame].toLowerCase().endsWith(".png")
                || frameNames[frame].toLowerCase().endsWith(".gf")) {
            // If loading gave no image, nothing is drawn here; paint's own timeout check still
            // moves the sequence on.
            if (logoImage != null) {
                if (frameColors != null) {
                    color = frameColors[frame];
                }
                g.setColor(color);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                // The image is centred on the logical screen.
                g.drawImage(logoImage, GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Repeats paint's timeout check after drawing, so time spent drawing can end the
                // entry in the same paint.
                if (System.currentTimeMillis() - this.frameStartTime > this.frameDurations[this.frameIndex]) {
                    if (frame < this.frameNames.length - 1) {
                        ++this.frameIndex;
                        this.frameStartTime = System.currentTimeMillis();
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        this.frameNames = null;
                        this.finished = true;
                        Main.self.showCover();
                    }
                }
            }
        } else if (this.frameNames[frame].toLowerCase().endsWith(".av")) {
            if (animation != null) {
                if (frameColors != null) {
                    color = frameColors[frame];
                }
                g.setColor(color);
                g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                animation.paint(g);
                if (System.currentTimeMillis() - this.frameStartTime > this.frameDurations[this.frameIndex]) {
                    if (frame < this.frameNames.length - 1) {
                        ++this.frameIndex;
                        this.frameStartTime = System.currentTimeMillis();
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                        this.frameNames = null;
                        this.finished = true;
                        Main.self.showCover();
                    }
                } else if (GameCanvas.instance.frameCount % 3 == 0) {
                    animation.nextFrame(false);
                }
            }
        }
    }

    private void loadFrame(final int frame) {
        // Each .av entry builds a new Sprite2 centred on the logical screen. Any other extension
        // loads nothing but is still marked loaded, so it is never retried.
        if (frameNames[frame].toLowerCase().endsWith(".av")) {
            animation = new Sprite2();
            animation.load(frameNames[frame]);
            animation.setPosition(GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2);
        } else if (frameNames[frame].toLowerCase().endsWith(".png")
                || frameNames[frame].toLowerCase().endsWith(".gf")) {
            logoImage = Images.load(frameNames[frame]);
        }
        loaded[frame] = true;
    }
}
