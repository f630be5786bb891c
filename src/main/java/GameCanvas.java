import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas. Its thread loads the settings, then runs the frame loop; paint and keys go to
 * the logo, the cover menu or the game scene by screenState (0 cover, 1 game, 2 logo). Raw key
 * codes are turned into the codes the handlers compare through the GameConfig tables.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static byte screenState;
    public static Random random = new Random();
    public int screenWidth;
    public int screenHeight;
    public int frameCount;
    public int keyStates;
    public boolean running = true;
    private LogoScreen logo;
    byte coverIndex;
    private static final String[] coverItems = { "新游戏", "继续游戏", "退出游戏" };

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void run() {
        GameConfig2.loadConfig();
        logo = new LogoScreen();
        logo.state = 2;
        screenState = 2;
        while (running) {
            long start = System.currentTimeMillis();
            ++frameCount;
            repaint();
            serviceRepaints();
            long wait = (GameConfig2.moreSleep ? 80 : 60) - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /** Sets the display to d; the name-entry form leaves with switchTo(this). */
    public void switchTo(Displayable d) {
        Display.getDisplay(Main.self).setCurrent(d);
    }

    public void showCover() {
        screenState = 0;
        logo = null;
        coverIndex = 0;
    }

    protected synchronized void paint(Graphics g) {
        if (screenState == 2) {
            logo.paint(g);
        } else if (screenState == 0) {
            paintCover(g);
        }
    }

    private void paintCover(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int h = TextUtil.lineHeight + 8;
        int y = (screenHeight - h * coverItems.length) / 2;
        for (int i = 0; i < coverItems.length; ++i) {
            if (i == coverIndex) {
                g.setColor(0x6D2F07);
                g.fillRect(screenWidth / 4, y + i * h, screenWidth / 2, h);
            }
            TextUtil.drawOutlined(g, coverItems[i], screenWidth / 2, y + i * h + 4, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void coverKey(int code) {
        if (code == 1 || code == 6) {
            coverIndex = (byte) ((coverIndex + (code == 1 ? coverItems.length - 1 : 1)) % coverItems.length);
        } else if ((code == 8 || code == Keys.leftSoft) && coverIndex == 2) {
            Main.self.exit();
        }
    }

    /** Turns a raw key code into the game action, digit or soft-key code; others pass raw. */
    private static int translate(int raw) {
        if (TextUtil.contains(GameConfig.keyUp, raw)) return 1;
        if (TextUtil.contains(GameConfig.keyDown, raw)) return 6;
        if (TextUtil.contains(GameConfig.keyLeft, raw)) return 2;
        if (TextUtil.contains(GameConfig.keyRight, raw)) return 5;
        if (TextUtil.contains(GameConfig.keyOk, raw)) return 8;
        if (TextUtil.contains(GameConfig.keySoftLeft, raw)) return Keys.leftSoft;
        if (TextUtil.contains(GameConfig.keySoftRight, raw)) return Keys.rightSoft;
        if (TextUtil.contains(GameConfig.keyStar, raw)) return 42;
        if (TextUtil.contains(GameConfig.keyPound, raw)) return 35;
        for (int i = 0; i < GameConfig.keyNumbers.length; ++i) {
            if (TextUtil.contains(GameConfig.keyNumbers[i], raw)) return 48 + i;
        }
        return raw;
    }

    protected synchronized void keyPressed(int raw) {
        int code = translate(raw);
        if (code > 0 && code < 9) {
            keyStates |= 1 << code;
        }
        if (screenState == 0) {
            coverKey(code);
        }
    }

    protected void keyReleased(int raw) {
        int code = translate(raw);
        if (code > 0 && code < 9) {
            keyStates &= ~(1 << code);
        }
    }
}
