import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen drawn in a fixed 176x208 layout and centred on larger displays. displayMode picks
 * the panel. Several fields here (selectedRow, scrollOffset, frameCounter, itemIndex, saveFrames,
 * hintTimer) are per-frame state that paint reads and advances.
 */
public final class FusionScreen implements CommandListener {

    private Image avatarImage;
    private Image backImage;
    private Image cursorImage;
    private Image attributeIcons;

    private Image badgeIcon;

    private Image buttonGlyphs;

    private Image plusMinusImage;

    private Image redNumberImage;

    private Image arrowImage;
    private Image addDelImage;

    private Image autoImage;
    private Image barImage;
    private Image spareImage;
    private byte menuIndex;
    public byte displayMode;

    public byte subScreenMode;

    public byte actionMode;

    private byte[][] byteGrid = null;

    private boolean loaded;

    private byte arrowOffset;

    public byte subMode;

    public String[] menuItems;

    public byte selectedButton;

    public byte selectedSlot2;

    public short[][] shopItems;
    public byte quantity;
    public static Unit[] heroes;
    public static byte curChapter = 0;
    public byte[] rawData;
    public boolean needsRedraw;
    public byte saveFrames;
    private String[] helpTexts;

    public String[] helpLines;

    private int rowCount2 = 0;

    public static byte cursorIndex2;

    public byte activeTab;

    public static short coinsSpent = 0;

    private static int screenWidth = 176;

    public static int screenHeight = 208;
    public static LevelBuffer[] enemyTypes;
    static int selectedRow;
    static int scrollOffset;
    static byte visibleRows = 3;
    short cursorOffset;

    public static int columnCount2 = 3;
    Sprite2 listModel;

    public static boolean atEnd = false;
    public static short baseAttack;

    public static short baseLuck;
    short itemIndex;
    private boolean canAdvance;
    private String hintText;
    private short hintTimer;
    int frameCounter = 0;

    byte focusIndex = 10;
    byte cellStates[] = new byte[] { 0, 0, 0, 0 };
    private int bannerX;

    private int bannerY;

    /**
     * Draws one frame in this order: the bordered background, the panel for displayMode, the timed
     * hint box, then the overlay. Each call also advances arrowOffset, saveFrames and hintTimer,
     * so the paint rate sets how fast they run.
     */
    public final void paint(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        if (GameConfig2.screenSize[0] > 176) {
            // Centres the 176x208 layout on wider screens. A 240x320 display gives offsetX (240 -
            // 176) / 2 = 32 and offsetY (320 - 208) / 2 = 56. Only the width is tested, so a
            // display exactly 176 wide gets no vertical offset however tall it is.
            offsetX = (GameConfig2.screenSize[0] - screenWidth) / 2;
            offsetY = (GameConfig2.screenSize[1] - screenHeight) / 2;
        }
        // Graphics.translate accumulates. Every coordinate below is in layout space until the
        // matching translate at the end undoes it.
        graphics.translate(offsetX, offsetY);
        // Flips arrowOffset between 0 and 2 on every fourth tick, so a full cycle lasts eight
        // ticks.
        if (GameMain.instance.tick % 4 == 0) {
            if (arrowOffset == 0) {
                arrowOffset = 2;
            } else {
                arrowOffset = 0;
            }
        }

        /* 界面边框 */
        int height = screenHeight;
        // Three nested rounded rectangles, each 1 px further in and 2 px smaller. Later colours
        // paint over earlier ones to form a layered border.
        graphics.setColor(551338);
        graphics.fillRoundRect(0, 0, screenWidth - 1, height - 1, 8, 8);
        graphics.drawRoundRect(0, 0, screenWidth - 1, height - 1, 8, 8);
        graphics.setColor(13690872);
        graphics.fillRoundRect(1, 1, screenWidth - 3, height - 3, 8, 8);
        graphics.drawRoundRect(1, 1, screenWidth - 3, height - 3, 8, 8);
        graphics.setColor(11983606);
        graphics.fillRoundRect(2, 2, screenWidth - 5, height - 5, 8, 8);
        graphics.drawRoundRect(2, 2, screenWidth - 5, height - 5, 8, 8);
        if (screenWidth >= 176) {
            // Dashes per side: (208 - 20) / 8 = 23 vertical dashes, each 6 px long, every 8 px
            // from y 10.
            byte rows = (byte) ((screenHeight - 20) / 8);
            for (int row = 0; row < rows; row++) {
                graphics.setColor(16777215);
                graphics.fillRect(5, 10 + row * 8, 2, 6);
            }

            for (int row = 0; row < rows; row++) {
                graphics.setColor(16777215);
                graphics.fillRect(screenWidth - 7, 10 + row * 8, 2, 6);
            }

            // (176 - 10) / 8 = 20, and the loops run columns + 1 = 21 times, so the top and bottom
            // dashes start at x 5 through 165.
            byte columns = (byte) ((screenWidth - 10) / 8);
            for (int column = 0; column < columns + 1; column++) {
                graphics.setColor(16777215);
                graphics.fillRect(5 + column * 8, 5, 6, 2);
            }

            for (int column = 0; column < columns + 1; column++) {
                graphics.setColor(16777215);
                graphics.fillRect(5 + column * 8, screenHeight - 15, 6, 2);
            }
        }

        if (displayMode == 1) {
            String[] menuTitles = { "人物界面", "宠物界面", "背包界面", "任务界面", "系统界面" };
            // Centres a block six lines of fontHeight tall. With fontHeight 16 the first title
            // sits at (198 - 96) / 2 = 51, and each later title steps fontHeight + 2.
            int menuTop = (screenHeight - 10 - 6 * Painter.fontHeight) / 2;
            for (int index = 0; index < menuTitles.length; index++) {
                if (menuIndex == index) {
                    Painter.drawOutlinedString(graphics, menuTitles[menuIndex], screenWidth / 2, menuTop + (Painter.fontHeight + 2) * index, 16187136, 14560557, 17);
                } else {
                    graphics.setColor(5404283);
                    graphics.drawString(menuTitles[index], screenWidth / 2, menuTop + (Painter.fontHeight + 2) * index, 17);
                }
            }
        }
        // Runs every frame, loaded or not, ahead of Overlay.paint at the end of this method.
        Overlay.setMode(3);
        // Only the border and the displayMode 1 menu are drawn before loading finishes. Every
        // other panel waits for loaded.
        if (loaded) {
            switch (displayMode) {
                case 1:
                    break;
                case 2: {
                    Unit unit = heroes[0];

                    // bannerX and bannerY are fields. They are reset on every paint because the
                    // subMode 2 branch below overwrites them with its own layout.
                    if (screenWidth < 176) {
                        bannerX = 4;
                        bannerY = 2;
                    } else {
                        bannerX = 26;
                        bannerY = 16;
                    }
                    if (subMode == 1 || subMode == 2) {
                        graphics.setColor(551338);
                        // These two device models draw the name 3 px higher than all others.
                        if (GameConfig2.model.equals("N6230i") || GameConfig2.model.equals("K1")) {
                            graphics.drawString(unit.name, bannerX, bannerY - 4, 20);
                        } else {
                            graphics.drawString(unit.name, bannerX, bannerY - 1, 20);
                        }

                        if (avatarImage != null) {
                            graphics.drawImage(avatarImage, screenWidth / 2, bannerY, 20);
                        }

                        Painter.drawPaddedNumber(graphics, unit.attributes[0], screenWidth / 2 + avatarImage.getWidth() + 5, bannerY, backImage, 7, 11, 1, 0, 20);
                        for (int bar = 0; bar < 2; bar++) {
                            graphics.setColor(15971453);
                            graphics.fillRoundRect(bannerX, bannerY + 15 + bar * 18, 30, 15, 4, 4);
                            graphics.setColor(13727013);
                            graphics.drawRoundRect(bannerX, bannerY + 15 + bar * 18, 30, 15, 4, 4);
                            graphics.setColor(3749685);
                            graphics.fillRoundRect(bannerX + 50, bannerY + 17 + bar * 18, 65, 12, 4, 4);
                            graphics.setColor(13727013);
                            graphics.drawRoundRect(bannerX + 50, bannerY + 17 + bar * 18, 65, 12, 4, 4);
                        }

                        if (buttonGlyphs != null) {
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 0, bannerX + 4, bannerY + 17, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 1, bannerX + 4, bannerY + 17 + 18, 20, 0);
                        }

                        // The fill scales to the 64 px inside the 65 px frame: 45 of 120 gives 64
                        // * 45 / 120 = 24 px. Integer division rounds down, and attributes[16]
                        // must be non-zero.
                        int hpWidth = 64 * unit.attributes[3] / unit.attributes[16];
                        graphics.setColor(16626615);
                        graphics.fillRect(bannerX + 51, bannerY + 18, hpWidth, 5);
                        graphics.setColor(15551829);
                        graphics.fillRect(bannerX + 51, bannerY + 23, hpWidth, 6);
                        // Same scaling against attributes[17], which must likewise be non-zero.
                        int mpWidth = 64 * unit.attributes[5] / unit.attributes[17];
                        graphics.setColor(10083826);
                        graphics.fillRect(bannerX + 51, bannerY + 18 + 18, mpWidth, 5);
                        graphics.setColor(3448255);
                        graphics.fillRect(bannerX + 51, bannerY + 23 + 18, mpWidth, 6);
                        // Anchor 24 is RIGHT | TOP, so the current value ends 4 px left of the bar
                        // centre. The maximum uses anchor 20 (LEFT | TOP) and starts 4 px right of
                        // it.
                        Painter.drawNumber(graphics, unit.attributes[3], bannerX + 50 + 32 - 4, bannerY + 18, cursorImage, 7, 10, 24);
                        // The 5 px region at x = 70 starts right after ten 7 px cells of
                        // cursorImage. Anchor 17 (HCENTER | TOP) centres it between the two
                        // numbers.
                        graphics.drawRegion(cursorImage, 70, 0, 5, 10, 0, bannerX + 50 + 32, bannerY + 18, 17);
                        Painter.drawNumber(graphics, unit.attributes[16], bannerX + 50 + 32 + 4, bannerY + 18, cursorImage, 7, 10, 20);
                        Painter.drawNumber(graphics, unit.attributes[5], bannerX + 50 + 32 - 4, bannerY + 18 + 18, cursorImage, 7, 10, 24);
                        graphics.drawRegion(cursorImage, 70, 0, 5, 10, 0, bannerX + 50 + 32, bannerY + 18 + 18, 17);
                        Painter.drawNumber(graphics, unit.attributes[17], bannerX + 50 + 32 + 4, bannerY + 18 + 18, cursorImage, 7, 10, 20);
                    }

                    if (GameMain.instance.stage.menu.subMode == 1) {
                        graphics.setColor(15971453);
                        graphics.fillRoundRect(bannerX, bannerY + 15 + 36, 30, 15, 4, 4);
                        graphics.setColor(13727013);
                        graphics.drawRoundRect(bannerX, bannerY + 15 + 36, 30, 15, 4, 4);
                        graphics.setColor(3749685);
                        graphics.fillRoundRect(bannerX + 50, bannerY + 17 + 36, 65, 12, 4, 4);
                        graphics.setColor(13727013);
                        graphics.drawRoundRect(bannerX + 50, bannerY + 17 + 36, 65, 12, 4, 4);
                        if (badgeIcon != null) {
                            graphics.drawImage(badgeIcon, bannerX + 4, bannerY + 53, 20);
                        }

                        // Shows progress within the current level. With attributes[25] = 100,
                        // attributes[2] = 300 and attributes[1] = 150 the bar is 64 * 50 / 200 =
                        // 16 px. attributes[2] must differ from attributes[25].
                        int expWidth = 64 * (unit.attributes[1] - unit.attributes[25]) / (unit.attributes[2] - unit.attributes[25]);
                        graphics.setColor(16249252);
                        graphics.fillRect(bannerX + 51, bannerY + 18 + 36, expWidth, 5);
                        graphics.setColor(14338582);
                        graphics.fillRect(bannerX + 51, bannerY + 23 + 36, expWidth, 6);
                        // Shows the amount still needed to reach attributes[2], e.g. 300 - 150 =
                        // 150.
                        Painter.drawNumber(graphics, unit.attributes[2] - unit.attributes[1], bannerX + 50 + 32, bannerY + 18 + 36, cursorImage, 7, 10, 17);
                        graphics.setColor(8830439);
                        int panelX;
                        int columnGap;
                        if (screenWidth < 176) {
                            panelX = 2;
                            columnGap = 60;
                        } else {
                            panelX = 11;
                            columnGap = 76;
                        }

                        graphics.fillRoundRect(panelX, bannerY + 68, screenWidth - panelX * 2, 51, 6, 6);
                        graphics.drawRoundRect(panelX, bannerY + 68, screenWidth - panelX * 2, 51, 6, 6);
                        boolean elementShown = false;
                        // There are two element slots. The first positive element goes at panelX +
                        // 8 and every later positive one at panelX + 61, so a third would land on
                        // the second.
                        for (int element = 0; unit.elements != null && element < unit.elements.length; element++) {
                            if (unit.elements[element] > 0) {
                                if (!elementShown) {
                                    Painter.drawFrame(graphics, attributeIcons, 14, 14, element, panelX + 8, bannerY + 70, 20, 0);
                                    // attributeIcons.getWidth() / 4 equals one icon width when the
                                    // strip holds four 14 px icons, as the assignment rows read
                                    // it.
                                    Painter.drawNumber(graphics, unit.elements[element], panelX + 8 + attributeIcons.getWidth() / 4 + 5, bannerY + 71, backImage, 7, 11, 20);
                                    elementShown = true;
                                } else {
                                    Painter.drawFrame(graphics, attributeIcons, 14, 14, element, panelX + 8 + 53, bannerY + 70, 20, 0);
                                    Painter.drawNumber(graphics, unit.elements[element], panelX + 8 + attributeIcons.getWidth() / 4 + 53 + 5, bannerY + 71, backImage, 7, 11, 20);
                                }
                            }
                        }

                        if (buttonGlyphs != null) {
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 2, panelX + 2, bannerY + 87, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 3, panelX + 2, bannerY + 87 + 16, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 6, panelX + 2 + columnGap, bannerY + 87, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 5, panelX + 2 + columnGap, bannerY + 87 + 16, 20, 0);
                        }

                        graphics.setColor(12185077);
                        for (int row = 0; row < 2; row++) {
                            for (int column = 0; column < 2; column++) {
                                // row << 4 is row * 16, the pitch of the stat rows.
                                graphics.fillRoundRect(panelX + 27 + columnGap * column, bannerY + 86 + (row << 4), 35, 13, 4, 4);
                                graphics.drawRoundRect(panelX + 27 + columnGap * column, bannerY + 86 + (row << 4), 35, 13, 4, 4);
                            }
                        }

                        Painter.drawNumber(graphics, unit.attributes[22], panelX + 31, bannerY + 88, cursorImage, 7, 10, 20);
                        Painter.drawNumber(graphics, unit.attributes[23], panelX + 31, bannerY + 88 + 16, cursorImage, 7, 10, 20);
                        Painter.drawNumber(graphics, unit.attributes[24], panelX + 31 + columnGap, bannerY + 88, cursorImage, 7, 10, 20);
                        Painter.drawNumber(graphics, unit.attributes[10], panelX + 31 + columnGap, bannerY + 88 + 16, cursorImage, 7, 10, 20);
                        // All three tab labels are two characters long, so one label's width plus
                        // 6 px of padding fits every tab.
                        int tabWidth = Painter.font.stringWidth("装备") + 6;
                        int tabHeight = Painter.fontHeight + 2;
                        // Places four equal gaps around three tabs. With tabWidth 30 the gap is
                        // (176 - 90) / 4 = 21, so the tabs start at x 21, 72 and 123.
                        int tabGap = (screenWidth - tabWidth * 3) / 4;
                        int tabOffsetY = 0;
                        if (screenWidth < 176) {
                            tabOffsetY = -11;
                        } else {
                            tabOffsetY = 0;
                        }

                        byte tab;
                        for (tab = 0; tab < 3; tab++) {
                            graphics.setColor(1203078);
                            graphics.fillRoundRect(tabGap + (tabWidth + tabGap) * tab, bannerY + 134 + tabOffsetY, tabWidth, tabHeight, 4, 4);
                            graphics.drawRoundRect(tabGap + (tabWidth + tabGap) * tab, bannerY + 134 + tabOffsetY, tabWidth, tabHeight, 4, 4);
                            graphics.setColor(8105420);
                            graphics.fillRoundRect(tabGap + 1 + (tabWidth + tabGap) * tab, bannerY + 135 + tabOffsetY, tabWidth - 2, tabHeight - 2, 4, 4);
                            graphics.drawRoundRect(tabGap + 1 + (tabWidth + tabGap) * tab, bannerY + 135 + tabOffsetY, tabWidth - 2, tabHeight - 2, 4, 4);
                            // activeTab is expected in 0..2. Any other value leaves all three tabs
                            // unhighlighted.
                            if (tab == activeTab) {
                                graphics.setColor(6679799);
                                graphics.fillRect(tabGap + 2 + (tabWidth + tabGap) * tab, bannerY + 136 + tabOffsetY, tabWidth - 3, tabHeight - 3);
                            } else {
                                graphics.setColor(4103679);
                                graphics.fillRect(tabGap + 2 + (tabWidth + tabGap) * tab, bannerY + 136 + tabOffsetY, tabWidth - 3, tabHeight - 3);
                            }
                        }

                        String[] tabLabels = { "装备", "加点", "技能" };
                        for (int label = 0; label < 3; label++) {
                            if (label == activeTab) {
                                // activeTab equals label here. The active label is drawn one pixel
                                // higher than the inactive ones.
                                Painter.drawOutlinedString(graphics, tabLabels[label], tabGap + (tabWidth + tabGap) * activeTab + tabWidth / 2, bannerY + 134 + tabOffsetY, 16777215, 16711680, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(tabLabels[label], tabGap + (tabWidth + tabGap) * label + tabWidth / 2, bannerY + 135 + tabOffsetY, 17);
                            }
                        }

                        SelectionBox.draw(graphics, tabGap - 3 + (tabWidth + tabGap) * activeTab, bannerY + 131 + tabOffsetY, tabWidth, tabHeight + 2, true);
                    }

                    if (GameMain.instance.stage.menu.subMode == 2) {
                        int columnWidth;
                        if (screenWidth < 176) {
                            // Overwrites the banner origin for the stat grid. These values persist
                            // until case 2 resets them on the next paint.
                            bannerX = 4;
                            bannerY = 2;
                            columnWidth = 60;
                        } else {
                            bannerX = 12;
                            bannerY = 26;
                            columnWidth = 67;
                        }

                        graphics.setColor(8830439);
                        graphics.fillRoundRect(bannerX, bannerY + 70, screenWidth - 2 * bannerX, 72, 6, 6);
                        graphics.drawRoundRect(bannerX, bannerY + 70, screenWidth - 2 * bannerX, 72, 6, 6);
                        if (barImage != null) {
                            if (GameMain.instance.stage.assigningElements) {
                                graphics.drawRegion(barImage, 0, 12, 75, 12, 0, bannerX + 3, bannerY + 56, 20);
                            } else {
                                graphics.drawRegion(barImage, 0, 0, 75, 12, 0, bannerX + 3, bannerY + 56, 20);
                            }
                        }

                        byte row;
                        if (GameMain.instance.stage.assigningElements) {
                            // While elements are being assigned, the count beside the bar is
                            // focusIndex instead of attributes[15].
                            Painter.drawPaddedNumber(graphics, focusIndex, bannerX + 3 + barImage.getWidth() + 6, bannerY + 57, backImage, 7, 11, 1, 0, 20);
                            graphics.setColor(12119541);
                            // These rows use absolute y 103 + 16 * row, not bannerY. In the
                            // 176-wide layout bannerY + 77 = 26 + 77 = 103, so they line up with
                            // the stat rows there.
                            graphics.fillRoundRect(bannerX + 2, 103 + 16 * activeTab, 148, 14, 4, 4);
                            graphics.drawRoundRect(bannerX + 2, 103 + 16 * activeTab, 148, 14, 4, 4);
                            if (attributeIcons != null) {
                                for (row = 0; row < 4; row++) {
                                    // Each row takes the 14 px cell at row * 14 from
                                    // attributeIcons and shows cellStates[row] beside it, so
                                    // cellStates needs at least four entries.
                                    graphics.drawRegion(attributeIcons, 0 + row * 14, 0, 14, 14, 0, 30, 103 + row * 16, 20);
                                    graphics.drawRegion(autoImage, 0, 9, 9, 9, 0, 96, 103 + row * 16, 3);
                                    graphics.drawRegion(autoImage, 0, 0, 9, 9, 0, 136, 103 + row * 16, 3);
                                    Painter.drawNumber(graphics, cellStates[row], 115, 103 + row * 16, backImage, 7, 10, 17);
                                }
                            }

                            graphics.setColor(551338);
                            if (focusIndex == 0) {
                                graphics.drawString("确定键完成加点", screenWidth / 2, screenHeight - 24, 17);
                            } else {
                                graphics.drawString("左右键分配元素点", screenWidth / 2, screenHeight - 24, 17);
                            }
                        } else {
                            if (plusMinusImage != null) {
                                graphics.drawImage(plusMinusImage, columnWidth + 54 + 28, 103 + 16 * activeTab + 4, 20);
                            } else {
                                // 绘制白色底图
                                graphics.setColor(16777215);
                                graphics.fillRect(bannerX + 4, bannerY + 77 + 16 * activeTab, screenWidth - 2 * (bannerX + 4), 13);
                            }

                            Painter.drawPaddedNumber(graphics, unit.attributes[15], bannerX + 3 + barImage.getWidth() + 6, bannerY + 57, backImage, 7, 11, 1, 0, 20);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 2, bannerX + 6, bannerY + 77, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 0, bannerX + 6, bannerY + 77 + 16, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 3, bannerX + 6, bannerY + 77 + 32, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 6, bannerX + 6, bannerY + 77 + 48, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 7, bannerX + 6 + columnWidth, bannerY + 77, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 8, bannerX + 6 + columnWidth, bannerY + 77 + 16, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 9, bannerX + 6 + columnWidth, bannerY + 77 + 32, 20, 0);
                            Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 4, bannerX + 6 + columnWidth, bannerY + 77 + 48, 20, 0);
                            Painter.drawNumber(graphics, unit.attributes[22], bannerX + 37, bannerY + 78, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[16], bannerX + 37, bannerY + 78 + 16, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[23], bannerX + 37, bannerY + 78 + 32, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[24], bannerX + 37, bannerY + 78 + 48, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[18], columnWidth + bannerX + 37, bannerY + 78, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[20], columnWidth + bannerX + 37, bannerY + 78 + 16, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[21], columnWidth + bannerX + 37, bannerY + 78 + 32, cursorImage, 7, 10, 20);
                            Painter.drawNumber(graphics, unit.attributes[19], columnWidth + bannerX + 37, bannerY + 78 + 48, cursorImage, 7, 10, 20);
                            if (unit.addedStrength > 0) {
                                // Anchor 36 is LEFT | BOTTOM, so each bonus sits above the row's
                                // top edge at bannerY + 78. Only positive bonuses are drawn.
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78, 36, 0);
                                Painter.drawNumber(graphics, unit.addedStrength, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedVitality > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 16, 36, 0);
                                Painter.drawNumber(graphics, unit.addedVitality, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 16, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedIntellect > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 32, 36, 0);
                                Painter.drawNumber(graphics, unit.addedIntellect, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 32, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedAgility > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 48, 36, 0);
                                Painter.drawNumber(graphics, unit.addedAgility, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 48, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedAttack > 0) {
                                // The left column repeats the same bonus layout without the
                                // columnWidth shift.
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78, 36, 0);
                                Painter.drawNumber(graphics, unit.addedAttack, bannerX + 35 + 14 + 7 + 1, bannerY + 78, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedMaxHp > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 16, 36, 0);
                                Painter.drawNumber(graphics, unit.addedMaxHp, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 16, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedDefense > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 32, 36, 0);
                                Painter.drawNumber(graphics, unit.addedDefense, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 32, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedSpeed > 0) {
                                Painter.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 48, 36, 0);
                                Painter.drawNumber(graphics, unit.addedSpeed, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 48, redNumberImage, 6, 7, 36);
                            }
                        }
                    }

                    // The item panel and pet list are drawn after the header, on top of it.
                    if (GameMain.instance.stage.menu.subMode == 8 || GameMain.instance.stage.menu.subMode == 9) {
                        drawItemPanel(graphics, unit);
                    } else if (GameMain.instance.stage.menu.subMode == 15) {
                        drawPetList(graphics, unit.pets);
                    }
                    break;
                }
                case 3:
                    drawPetList(graphics, enemyTypes);
                    break;
                case 4:
                    paintPanel(graphics);
                    break;
                case 5: {
                    int top = 33;
                    int left = 19;
                    int boxWidth = 138;
                    if (GameConfig2.screenSize[0] < 176) {
                        left = 2;
                        top = 4;
                        boxWidth = 124;
                    }
                    if (enemyTypes != null) {
                        // In this mode frameCounter holds the entry count: the hero plus each
                        // enemy type, so 4 enemy types give 5 rows.
                        frameCounter = 1 + enemyTypes.length;
                    } else {
                        frameCounter = 1;
                    }

                    // The three boxes are always drawn, even when there are fewer entries. Each is
                    // 40 px tall on a 43 px pitch, leaving a 3 px gap.
                    for (int slot = 0; slot < 3; slot++) {
                        graphics.setColor(8830439);
                        graphics.fillRoundRect(left, top + slot * 43, boxWidth, 40, 4, 4);
                        graphics.drawRoundRect(left, top + slot * 43, boxWidth, 40, 4, 4);
                    }

                    for (int row = 0; row < visibleRows; row++) {
                        if (row + scrollOffset < frameCounter) {
//                        节点框绘制
                            if (row == selectedRow) {
                                graphics.setColor(16777215);
                                graphics.fillRoundRect(left, top + 43 * selectedRow, boxWidth, 40, 4, 4);
                                graphics.drawRoundRect(left, top + 43 * selectedRow, boxWidth, 40, 4, 4);
                            }
//                        宠物名称
                            graphics.setColor(346509);
                            // row + scrollOffset is 0 only when both are 0. So the hero entry
                            // always lands in the first box and needs no row * 43 offset.
                            if (row + scrollOffset == 0) {
                                graphics.drawString(heroes[0].name, left + 2, top + 2, 20);
                                boolean elementShown = false;

                                int element;
                                for (element = 0; element < heroes[0].elements.length; element++) {
                                    if (heroes[0].elements[element] > 0) {
                                        if (!elementShown) {
                                            // Four widths of one CJK character are kept for the
                                            // name before the first element icon.
                                            Painter.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * Painter.font.stringWidth("宠") + 7, top + 2, 20, 0);
                                            Painter.drawNumber(graphics, heroes[0].elements[element], left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, top + 2, backImage, 7, 11, 20);
                                            elementShown = true;
                                        } else {
                                            Painter.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3, top + 2, 20, 0);
                                            Painter.drawNumber(graphics, heroes[0].elements[element], left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3 + attributeIcons.getWidth() / 4 + 2, top + 2, backImage, 7, 11, 20);
                                        }
                                    }
                                }

                                graphics.drawImage(avatarImage, left + 2, top + 2 + Painter.fontHeight + 1, 20);
                                Painter.drawNumber(graphics, heroes[0].attributes[0], left + 2 + avatarImage.getWidth() + 5, top + 2 + Painter.fontHeight + 1, backImage, 7, 11, 20);
                                Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 0, left + 2 + avatarImage.getWidth() + 5 + 24, top + 2 + Painter.fontHeight + 1, 20, 0);
                                Painter.drawNumber(graphics, heroes[0].attributes[3], left + avatarImage.getWidth() + 5 + 72 + 1, top + 2 + Painter.fontHeight + 2, cursorImage, 7, 10, 24);
                                graphics.drawRegion(cursorImage, 70, 0, 5, 10, 0, left + 2 + avatarImage.getWidth() + 5 + 72 + 2, top + 2 + Painter.fontHeight + 2, 20);
                                Painter.drawNumber(graphics, heroes[0].attributes[16], left + 2 + avatarImage.getWidth() + 5 + 72 + 2 + 9, top + 2 + Painter.fontHeight + 2, cursorImage, 7, 10, 20);
                            } else {
                                // Entries after the hero are shifted by one: list row 1 is
                                // enemyTypes[0].
                                graphics.drawString(enemyTypes[row + scrollOffset - 1].title, left + 2, top + 2 + row * 43, 20);
                                boolean elementShown = false;

                                int element;
                                for (element = 0; element < enemyTypes[row + scrollOffset - 1].elementPoints.length; element++) {
                                    if (enemyTypes[row + scrollOffset - 1].elementPoints[element] > 0) {
                                        if (!elementShown) {
                                            Painter.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * Painter.font.stringWidth("宠") + 7, top + 2 + row * 43, 20, 0);
                                            Painter.drawNumber(graphics, enemyTypes[row + scrollOffset - 1].elementPoints[element], left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, top + 2 + row * 43, backImage, 7, 11, 20);
                                            elementShown = true;
                                        } else {
                                            Painter.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3, top + 2 + row * 43, 20, 0);
                                            Painter.drawNumber(graphics, enemyTypes[row + scrollOffset - 1].elementPoints[element], left + 4 * Painter.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3 + attributeIcons.getWidth() / 4 + 2, top + 2 + row * 43, backImage, 7, 11, 20);
                                        }
                                    }
                                }

                                graphics.drawImage(avatarImage, left + 2, top + 2 + Painter.fontHeight + 1 + row * 43, 20);
                                Painter.drawNumber(graphics, enemyTypes[row + scrollOffset - 1].values[0], left + 2 + avatarImage.getWidth() + 5, top + 2 + Painter.fontHeight + 1 + row * 43, backImage, 7, 11, 20);
                                Painter.drawFrame(graphics, buttonGlyphs, 24, 11, 0, left + 2 + avatarImage.getWidth() + 5 + 24, top + 2 + Painter.fontHeight + 1 + row * 43, 20, 0);
                                Painter.drawNumber(graphics, enemyTypes[row + scrollOffset - 1].values[1], left + avatarImage.getWidth() + 5 + 72 + 1, top + 2 + Painter.fontHeight + 2 + row * 43, cursorImage, 7, 10, 24);
                                graphics.drawRegion(cursorImage, 70, 0, 5, 10, 0, left + 2 + avatarImage.getWidth() + 5 + 72 + 2, top + 2 + Painter.fontHeight + 2 + row * 43, 20);
                                Painter.drawNumber(graphics, enemyTypes[row + scrollOffset - 1].values[2], left + 2 + avatarImage.getWidth() + 5 + 72 + 2 + 9, top + 2 + Painter.fontHeight + 2 + row * 43, cursorImage, 7, 10, 20);
                            }
                        }

                        SelectionBox.draw(graphics, left - 3, top - 5 + 43 * selectedRow, boxWidth, 40, true);
                    }
                    break;
                }
                case 6:
                    if (subScreenMode == 0) {
                        // Centres the list vertically in the area above the bottom 20 px border.
                        short top = (short) ((screenHeight - 20 - menuItems.length * Painter.font.getHeight()) / 2);
                        for (int item = 0; menuItems != null && item < menuItems.length; item++) {
                            if (item == selectedButton) {
                                Painter.drawOutlinedString(graphics, menuItems[item], screenWidth / 2, top + item * Painter.font.getHeight(), 16711680, 16777215, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(menuItems[item], screenWidth / 2, top + item * Painter.font.getHeight(), 17);
                            }

                            if (GameConfig2.allowMusic) {
                                graphics.setColor(0);
                                // The on/off word goes on row 1, right of centre by the width of a
                                // three-character label.
                                graphics.drawString(GameConfig2.playMusic ? "开" : "关", screenWidth / 2 + Painter.font.stringWidth("声音开"), top + 1 * Painter.font.getHeight(), 17);
                            }
                        }
                    } else if (subScreenMode == 3) {
                        int marginX;
                        int top;
                        int rowHeight;
                        if (screenWidth < 176) {
                            marginX = 5;
                            top = 5;
                            rowHeight = 55;
                        } else {
                            marginX = 12;
                            top = 20;
                            rowHeight = 65;
                        }

                        graphics.setColor(0);
                        graphics.drawString("选择存档", screenWidth >> 1, top, 17);
                        int boxWidth = screenWidth - marginX * 2;
                        // Slots are rowHeight apart and rowHeight - 5 tall, leaving a 5 px gap.
                        // The selected slot gets the highlight fill and a selection box offset 3
                        // px up and left.
                        for (int slot = 0; slot < GameConfig2.rmsCount; slot++) {
                            if (selectedSlot2 == slot) {
                                graphics.setColor(8830439);
                                graphics.fillRect(marginX, top + 20 + selectedSlot2 * rowHeight, boxWidth, rowHeight - 5);
                                SelectionBox.draw(graphics, marginX - 3, top + 17 + selectedSlot2 * rowHeight, boxWidth, rowHeight - 5, true);
                            } else {
                                graphics.setColor(12119541);
                                graphics.fillRect(marginX, top + 20 + slot * rowHeight, boxWidth, rowHeight - 5);
                            }
                        }

                        for (int slot = 0; slot < GameConfig2.rmsCount; slot++) {
                            graphics.setColor(0);
                            if (GameSaveData.slotsLoaded) {
                                if (GameSaveData.slotUsed[slot] == 1) {
                                    String summary = GameSaveData.slotNames[slot] + " 等级 " + GameSaveData.slotLevels[slot];
                                    // The parts are joined without zero padding, so 9 hours 5
                                    // minutes 3 seconds shows as 9:5:3.
                                    String savedAt = GameSaveData.slotMonths[slot] + "/" + GameSaveData.slotDays[slot] + " " + GameSaveData.slotHours[slot] + ":" + GameSaveData.slotMinutes[slot] + ":" + GameSaveData.slotSeconds[slot];
                                    graphics.drawString(summary, screenWidth / 2, top + 28 + slot * rowHeight, 17);
                                    graphics.drawString(savedAt, screenWidth / 2, top + 28 + slot * rowHeight + Painter.fontHeight, 17);
                                } else {
                                    graphics.drawString("存档" + (slot + 1) + ":", screenWidth >> 1, top + 20 + slot * rowHeight + 3, 17);
                                    graphics.drawString("", screenWidth >> 1, top + 20 + slot * rowHeight + 3 + Painter.fontHeight, 17);
                                }
                            } else {
                                graphics.drawString("存档" + (slot + 1) + ":", screenWidth >> 1, top + 20 + slot * rowHeight + 3, 17);
                                graphics.drawString("", 16, top + 20 + slot * rowHeight + 3 + Painter.fontHeight, 17);
                            }
                        }

                        // saveFrames counts paints, not time. It drops by one per frame while
                        // needsRedraw is set, and the message switches once it falls to 4.
                        if (saveFrames > 0 && needsRedraw) {
                            graphics.setColor(16564805);
                            graphics.fillRect(23, screenHeight / 2 - Painter.fontHeight / 2 - 3, screenWidth - 46, Painter.fontHeight + 6);
                            graphics.setColor(16773845);
                            graphics.fillRect(23, screenHeight / 2 - Painter.fontHeight / 2 - 5, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + Painter.fontHeight / 2 + 4, screenWidth - 46, 1);
                            graphics.setColor(15699236);
                            graphics.fillRect(23, screenHeight / 2 - Painter.fontHeight / 2 - 6, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 - Painter.fontHeight / 2 - 4, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + Painter.fontHeight / 2 + 3, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + Painter.fontHeight / 2 + 5, screenWidth - 46, 1);
                            graphics.setColor(0);
                            if (saveFrames > 4) {
                                graphics.drawString("储存中", screenWidth / 2, screenHeight / 2 - Painter.fontHeight / 2, 17);
                            }

                            --saveFrames;
                            if (saveFrames <= 4) {
                                graphics.drawString("储存完毕", screenWidth / 2, screenHeight / 2 - Painter.fontHeight / 2, 17);
                            } else if (saveFrames <= 0) {
                                needsRedraw = false;
                            }
                        }
                    } else if (subScreenMode == 4) {
                        graphics.setColor(0);
                        int lineHeight = Painter.fontHeight + 1;
                        // Counts the lines that fit between the top border and the bottom 35 px.
                        // With fontHeight 16 that is (208 - 35) / 17 = 10 lines, a 170 px clip.
                        int visibleLines = (screenHeight - 35) / (Painter.fontHeight + 1);

                        graphics.setClip(0, 15, screenWidth, visibleLines * (Painter.fontHeight + 1));
                        for (int line = 0; helpLines != null && line < helpLines.length; line++) {
                            // itemIndex is the vertical scroll offset in pixels, added to every
                            // line.
                            graphics.drawString(helpLines[line], 16, 15 + itemIndex + lineHeight * line, 20);
                        }

                        // Restores a full-screen clip so the hint box and overlay below are not
                        // cut to the help area.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    break;
                case 7:
                    drawShop(graphics);
                    break;
                case 8:
                    drawTaskPanel(graphics);
                    break;
                case 9:
                    drawFusionPanel(graphics);
                    break;
                case 10:
                    drawPanel(graphics, GameSaveData.pets);
                    break;
            }
        }

        // hintTimer drops by one per paint while canAdvance is set, whether or not there is text.
        // A null or empty hintText only skips drawing the box.
        if (canAdvance && hintTimer > 0) {
            if (hintText != null && !hintText.equals("")) {
                // Wrapped to the panel width minus a 16 px margin on each side.
                String[] lines = Painter.wrapText(hintText, screenWidth - 32);
                graphics.setColor(11983606);
                graphics.fillRoundRect(12, screenWidth / 2 - lines.length * Painter.fontHeight / 2 - 5, screenWidth - 24, lines.length * Painter.fontHeight + 10, 6, 6);
                graphics.setColor(551338);
                graphics.drawRoundRect(12, screenWidth / 2 - lines.length * Painter.fontHeight / 2 - 5, screenWidth - 24, lines.length * Painter.fontHeight + 10, 6, 6);
                graphics.setColor(2207479);
                graphics.fillRoundRect(14, screenWidth / 2 - lines.length * Painter.fontHeight / 2 - 3, screenWidth - 28, lines.length * Painter.fontHeight + 6, 4, 4);
                graphics.drawRoundRect(14, screenWidth / 2 - lines.length * Painter.fontHeight / 2 - 3, screenWidth - 28, lines.length * Painter.fontHeight + 6, 4, 4);

                for (int line = 0; line < lines.length; line++) {
                    graphics.setColor(0);
                    graphics.drawString(lines[line], screenWidth >> 1, screenWidth / 2 - lines.length * Painter.fontHeight / 2 + line * Painter.fontHeight, 17);
                }
            }

            hintTimer = (short) (hintTimer - 1);
        }
        // Undoes the centring before the overlay, so Overlay.paint draws in device coordinates and
        // the next paint starts from an untranslated origin.
        graphics.translate(-offsetX, -offsetY);
        Overlay.paint(graphics);
    }
}
