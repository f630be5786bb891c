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
    public GameScene scene;
    public Object pendingData;
    public boolean running = true;
    private LogoScreen logo;
    byte coverIndex;
    // 0 the cover's menu, 1 its list of save slots
    byte coverPage;
    private static final String[] coverItems = { "新游戏", "继续游戏", "退出游戏" };
    private static final String[] slotLabels = { "进度一", "进度二", "进度三" };

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void run() {
        GameConfig2.loadConfig();
        GameSaveData.loadSceneAndRoleTables();
        GameSaveData.loadSettings(GameSaveData.smsStore);
        scene = new GameScene();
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
        coverPage = 0;
        scene.state = 0;
    }

    protected synchronized void paint(Graphics g) {
        if (screenState == 2) {
            logo.paint(g);
        } else if (screenState == 0) {
            paintCover(g);
        } else {
            scene.paint(g);
        }
    }

    private void paintCover(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String[] items = coverPage == 0 ? coverItems : new String[slotLabels.length];
        for (int i = 0; coverPage == 1 && i < items.length; ++i) {
            items[i] = slotLabels[i] + "  " + (GameSaveData.slotUsed[i] == 1
                    ? GameSaveData.slotNames[i] + " Lv" + GameSaveData.slotLevels[i] : "空");
        }
        int h = TextUtil.lineHeight + 8;
        int y = (screenHeight - h * items.length) / 2;
        for (int i = 0; i < items.length; ++i) {
            if (i == coverIndex) {
                g.setColor(0x6D2F07);
                g.fillRect(screenWidth / 8, y + i * h, screenWidth * 3 / 4, h);
            }
            TextUtil.drawOutlined(g, items[i], screenWidth / 2, y + i * h + 4, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        }
        GraphicsHelper.setMode(coverPage == 0 ? 1 : 3);
        GraphicsHelper.paint(g);
    }

    /**
     * New game starts the party from team.bin on the default scene; Continue lists the slots and
     * loads the chosen one onto its saved scene and place; right soft leaves the list.
     */
    private void coverKey(int code) {
        int count = coverPage == 0 ? coverItems.length : slotLabels.length;
        if (code == 1 || code == 6) {
            coverIndex = (byte) ((coverIndex + (code == 1 ? count - 1 : 1)) % count);
        } else if (code == Keys.rightSoft && coverPage == 1) {
            coverPage = 0;
            coverIndex = 1;
        } else if (code != 8 && code != Keys.leftSoft) {
            return;
        } else if (coverPage == 1) {
            if (GameSaveData.slotUsed[coverIndex] == 1) {
                leaveCover();
                GameSaveData.loadSlotByLabel(slotLabels[coverIndex]);
                scene.loadMap(GameSaveData.currentScene);
            }
        } else if (coverIndex == 0) {
            leaveCover();
            scene.enter();
        } else if (coverIndex == 1) {
            GameSaveData.loadProgress();
            coverPage = 1;
            coverIndex = 0;
        } else {
            Main.self.exit();
        }
    }

    /** The first map always loads afresh, not as a revisit of the map the last game left. */
    private void leaveCover() {
        scene.lastMapName = null;
        screenState = 1;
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
        } else if (screenState == 1) {
            scene.keyPressed(code);
        }
    }

    protected void keyReleased(int raw) {
        int code = translate(raw);
        if (code > 0 && code < 9) {
            keyStates &= ~(1 << code);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (screenState == 1) {
            scene.pointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (screenState == 1) {
            scene.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (screenState == 1) {
            scene.pointerMoved(x, y);
        }
    }
}
