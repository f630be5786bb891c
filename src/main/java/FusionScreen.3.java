import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the pet list and the dialog on top of it; subMode picks which one. A screenWidth below 176
 * selects the compact layout, and any other width selects the wide one.
 */
public final class FusionScreen implements CommandListener {
    private Image avatarImage;
    private Image backImage;
    private Image cursorImage;
    private Image attributeIcons;
    private Image buttonGlyphs;
    private Image favoriteIcon;
    private Image arrowImage;
    public static byte rewardLevel;
    private byte arrowOffset;
    public byte subMode;
    public String[] itemNames;
    private static int screenWidth = 176;//屏幕宽
    public static int screenHeight = 208;//屏幕高
    static int selectedRow;
    static int scrollOffset;
    int scrollOffset2;
    static byte visibleRows = 3;
    String description;
    private TextPanel infoPanel;
    short cursorOffset;
    public static MonsterData[] skillEntries;
    int lineCount;
    public static int columnCount2 = 3;
    private boolean canAdvance;
    private String hintText;
    private short hintTimer;
    private int bannerWidth;
    private int bannerHeight;
    String confirmText;

    /**
     * Stores the hint and its timer, and always sets canAdvance.
     */
    public final void setPrompt(String text, short timer) {
        this.hintText = text;
        this.hintTimer = timer;
        this.canAdvance = true;
    }
    /**
     * A null entries array shows the "no pets" message. Otherwise subModes 3, 4, 11, 12 and 16
     * draw the list plus an overlay, 10 draws one pet's status card and 13 draws the skill list.
     * Any other subMode draws nothing.
     */
    private void drawPetList(Graphics graphics, LevelBuffer[] entries) {
        int listX;
        int listY;
        int listWidth;
        if (screenWidth < 176){
            listX = 10;
            listY = 8;
            listWidth = 113;
        }else{
            listX = 27;
            listY = 33;
            listWidth = 138;
        }

        if (entries == null) {
            graphics.setColor(0x000000);
            graphics.drawString("没有任何宠物", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x0869AA);
            graphics.drawString("任意键返回", screenWidth / 2, 80 + DrawUtil.lineHeight + 5, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (subMode == 3 || subMode == 4 || subMode == 11 || subMode == 16 || subMode == 12) {
                // Three slot backgrounds are always drawn, even for shorter lists. The pitch is 43
                // px (a 40 px box and a 3 px gap), so slot 2 starts at listY + 86.
                for (int j = 0; j < 3; j++) {
                    graphics.setColor(0x86BDE7);
                    graphics.fillRoundRect(listX, listY + j * 43, listWidth, 40, 4, 4);
                    graphics.drawRoundRect(listX, listY + j * 43, listWidth, 40, 4, 4);
                }

                // j is the on-screen row and j + scrollOffset is the index into entries. Rows past
                // the end are skipped, so a short list leaves empty slots.
                for (int j = 0; j < visibleRows; j++) {
                    if (j + scrollOffset < entries.length) {
                        // selectedRow counts from the top of the visible window. The selected
                        // entry is entries[selectedRow + scrollOffset].
                        if (j == selectedRow) {
                            graphics.setColor(0xffffff);
                            graphics.fillRoundRect(listX, listY + 43 * selectedRow, listWidth, 40, 4, 4);
                            graphics.drawRoundRect(listX, listY + 43 * selectedRow, listWidth, 40, 4, 4);
                        }
                        

                        graphics.setColor(0x05498D); 
                        graphics.drawString(entries[j + scrollOffset].title, listX + 2, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                        // x position of the favorite marker, depends on the layout
                        int iconX;
                        if(screenWidth < 176){
                            int x = 0;
                            // The rawData index i selects the icon frame. The first positive value
                            // goes in the first slot and every later positive value in the second
                            // slot. A number sits a quarter of the icon sheet width plus 2 px
                            // right of its icon.
                            for (int i = 0; i < entries[j + scrollOffset].rawData.length; i++) {
                                if (entries[j + scrollOffset].rawData[i] > 0) {
                                    if (x == 0) {
                                        DrawUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 2, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        DrawUtil.drawNumber(graphics, entries[j + scrollOffset].rawData[i], listX + 2 + attributeIcons.getWidth() / 4 + 2, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                        x = 1;
                                    } else {
                                        DrawUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 2 + attributeIcons.getWidth() / 4 + 2 + 14 + 3, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        DrawUtil.drawNumber(graphics, entries[j + scrollOffset].rawData[i], listX + 2 + DrawUtil.lineHeight + 1 + attributeIcons.getWidth() / 4 + 2 + 14 + 3 + attributeIcons.getWidth() / 4 + 2, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                    }
                                }
                            }
                            // In the compact layout the avatar and points[0] share the title line,
                            // four "宠" widths plus 7 px in. In the wide layout the attributes take
                            // that spot and the avatar moves to the second line.
                            graphics.drawImage(avatarImage, listX + 4 * DrawUtil.font.stringWidth("宠") + 7, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            DrawUtil.drawNumber(graphics, entries[j + scrollOffset].points[0], listX + 4 * DrawUtil.font.stringWidth("宠") + 7 + avatarImage.getWidth() + 5, listY + 2 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                            // The favorite marker x is absolute, not relative to listX: 2 in the
                            // compact layout and 12 in the wide one.
                            iconX = 2;
                        }else{
                            int y = 0;
                            for (int i = 0; i < entries[j + scrollOffset].rawData.length; i++) {
                                if (entries[j + scrollOffset].rawData[i] > 0) {
                                    if (y == 0) {
                                        DrawUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 4 * DrawUtil.font.stringWidth("宠") + 7, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        DrawUtil.drawNumber(graphics, entries[j + scrollOffset].rawData[i], listX + 4 * DrawUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, listY + 2 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                        y = 1;
                                    } else {
                                        DrawUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 4 * DrawUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 14 + 3, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        DrawUtil.drawNumber(graphics, entries[j + scrollOffset].rawData[i], listX + 4 * DrawUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 14 + 3 + attributeIcons.getWidth() / 4 + 2, listY + 2 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                    }
                                }
                                
                            }
                            graphics.drawImage(avatarImage, listX + 2, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            DrawUtil.drawNumber(graphics, entries[j + scrollOffset].points[0], listX + 2 + avatarImage.getWidth() + 5, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, backImage, 7, 11, (Graphics.LEFT | Graphics.TOP));
                            DrawUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, listX + 2 + avatarImage.getWidth() + 5 + 24, listY + 2 + DrawUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            // points[1] is right-aligned to end at this x. The 5x10 region at x 70
                            // of cursorImage follows it, and points[2] starts 7 px later.
                            DrawUtil.drawNumber(graphics, entries[j + scrollOffset].points[1], listX + avatarImage.getWidth() + 5 + 72 + 2, listY + 2 + DrawUtil.lineHeight + 2 + j * 43, cursorImage, 7, 10, (Graphics.RIGHT | Graphics.TOP));
                            graphics.drawRegion(cursorImage, 70, 0, 5, 10, 0, listX + 2 + avatarImage.getWidth() + 5 + 72 + 2, listY + 2 + DrawUtil.lineHeight + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            DrawUtil.drawNumber(graphics, entries[j + scrollOffset].points[2], listX + 2 + avatarImage.getWidth() + 5 + 72 + 2 + 7, listY + 2 + DrawUtil.lineHeight + 2 + j * 43, cursorImage, 7, 10, (Graphics.LEFT | Graphics.TOP));
                            iconX = 12;
                            graphics.setColor(0x0869AA);                   
                            // The count is measured against GameData.maxPetCount, bottom-centred
                            // 16 px above the screen bottom. It is drawn once per visible row at
                            // the same position.
                            graphics.drawString("携带数 " + entries.length + "/" + GameData.maxPetCount, screenWidth / 2, screenHeight - 16, Graphics.HCENTER | Graphics.BOTTOM);
                        }

                        // favoriteIcon may be null, and then no marker is drawn. It holds 12x22
                        // frames: frame 0 for loaded entries and frame 1 for the rest.
                        if (favoriteIcon != null) {
                            if (entries[j + scrollOffset].loaded) {
                                DrawUtil.drawFrame(graphics, favoriteIcon, 12, 22, 0, iconX, listY + 7 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            } else {
                                DrawUtil.drawFrame(graphics, favoriteIcon, 12, 22, 1, iconX, listY + 7 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            }
                        }
                        
                    }
                }
                
                
                if (subMode == 11) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                    if (description != null) {
                        String[] lines = DrawUtil.wrapText(description, screenWidth - 50);
                        for (int j = 0; j < lines.length; j++) {
                            graphics.setColor(0x000000);
                            graphics.drawString(lines[j], screenWidth / 2, 64 + j * DrawUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                        }
                        graphics.setColor(0xff0000);
                        graphics.drawString("任意键退出", screenWidth / 2, 64 + 2 * DrawUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                    }
                    
                } else if (subMode == 3) {
                    // The up arrow shows only when scrolled. The down arrow shows while the
                    // selection is not on the last entry. arrowOffset pushes both arrows outward
                    // by the same amount.
                    if (scrollOffset > 0) {
                        DrawUtil.drawFrame(graphics, arrowImage, 10, 7, 0, screenWidth / 2, listY - 4 - arrowOffset, (Graphics.HCENTER | Graphics.BOTTOM), 0);
                    }
                    if (selectedRow + scrollOffset < entries.length - 1) {
                        // 129 is 3 × 43, so this sits just below the third slot.
                        DrawUtil.drawFrame(graphics, arrowImage, 10, 7, 1, screenWidth / 2, listY + 129 + arrowOffset, (Graphics.HCENTER | Graphics.TOP), 0);
                    }
                    
                } else if (subMode == 4) {
                    int x;
                    int y;
                    if (screenWidth < 176) {
                        x = 30;
                        y = 20;
                    } else {
                        x = 51;
                        y = 47;
                    }

                    graphics.setColor(0x21AEF7);
                    // The menu box is inset x px on both sides. Its height is five lines plus 4
                    // px, one line per option.
                    graphics.fillRoundRect(x, y, screenWidth - x * 2, 5 * DrawUtil.lineHeight + 4, 6, 6);
                    graphics.setColor(0x0869AA);
                    graphics.drawRoundRect(x, y, screenWidth - x * 2, 5 * DrawUtil.lineHeight + 4, 6, 6);
                    graphics.setColor(0x21AEF7);
                    graphics.fillRoundRect(x + 1, y + 1, screenWidth - x  * 2 - 2, 5 * DrawUtil.lineHeight + 2, 6, 6);
                    graphics.setColor(0xB6DAF6);
                    graphics.drawRoundRect(x + 1, y + 1, screenWidth - x * 2 - 2, 5 * DrawUtil.lineHeight + 2, 6, 6);
                    
                    // The two option lists differ only in the third entry, and loaded entries use
                    // xx2. scrollOffset2 is read only when it matches j, so a value outside 0..4
                    // highlights nothing rather than failing.
                    String[] xx1 = {"属性", "技能", "参战", "抛弃", "改名"};
                    String[] xx2 = {"属性", "技能", "休息", "抛弃", "改名"};
                    // selectedRow + scrollOffset must be a valid index into entries here, and also
                    // in the subMode 12 and 10 branches.
                    if (entries[selectedRow + scrollOffset].loaded) {
                        for (int j = 0; j < 5; j++) {
                            if (j == scrollOffset2) {
                                graphics.setColor(0xF6FF00);
                                DrawUtil.drawOutlinedString(graphics, xx2[scrollOffset2], screenWidth / 2, y + 2 + DrawUtil.lineHeight * scrollOffset2, 0xff0000, 0xffffff, (Graphics.HCENTER | Graphics.TOP));
                            }else{
                                graphics.setColor(0x2B3D5F);
                                graphics.drawString(xx2[j],  screenWidth / 2, y + 2 + DrawUtil.lineHeight * j, (Graphics.HCENTER | Graphics.TOP));
                            }
                        }
                    }else{
                        for (int j = 0; j < 5; j++) {
                            if (j == scrollOffset2) {
                                graphics.setColor(0xF6FF00);
                                DrawUtil.drawOutlinedString(graphics, xx1[scrollOffset2], screenWidth / 2, y + 2 + DrawUtil.lineHeight * scrollOffset2, 0xff0000, 0xffffff, (Graphics.HCENTER | Graphics.TOP));
                            }else{
                                graphics.setColor(0x2B3D5F);
                                graphics.drawString(xx1[j],  screenWidth / 2, y + 2 + DrawUtil.lineHeight * j, (Graphics.HCENTER | Graphics.TOP));
                            }
                        }
                    }
                } else if (subMode == 11) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                    if (description != null) {
                        String[] lines = DrawUtil.wrapText(description, screenWidth - 50);
                        for (int j = 0; j < lines.length; j++) {
                            graphics.setColor(0x000000);
                            graphics.drawString(lines[j], screenWidth / 2, 64 + j * DrawUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                        }
                        graphics.setColor(0xff0000);
                        graphics.drawString("任意键退出", screenWidth / 2, 64 + 2 * DrawUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                    }
                    
                } else if (subMode == 16) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("宠物名字?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    // on these phone models the yes/no labels swap sides
                    if (!(GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    DrawUtil.drawOutlinedString(graphics, confirmText, screenWidth / 2, 64 + DrawUtil.lineHeight, 0xff0000, 0xFFF260, (Graphics.HCENTER | Graphics.TOP));
                } else if (subMode == 12) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("抛弃宠物?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    // This is the same model list as in the rename dialog. Keep the two lists, and
                    // the one in drawSkillList, identical.
                    if (!(GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    // The abandon dialog names the currently selected entry.
                    DrawUtil.drawOutlinedString(graphics, entries[selectedRow + scrollOffset].title, screenWidth / 2, 64 + DrawUtil.lineHeight, 0xff0000, 0xFFF260, (Graphics.HCENTER | Graphics.TOP));
                }
            } else if (subMode == 10) {
                drawStatusCard(graphics, entries[selectedRow + scrollOffset]);
            } else if (subMode == 13) {
                drawSkillList(graphics, skillEntries);
            }
        }
    }

    /**
     * Draws at (20, 57) with a second border inset by 1 px. Every caller passes that same origin,
     * so width and height set the size.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x21AEF7);
        graphics.fillRoundRect(20, 57, width, height, 6, 6);
        graphics.setColor(0x0869AA);
        graphics.drawRoundRect(20, 57, width, height, 6, 6);
        graphics.setColor(0x21AEF7);
        graphics.fillRoundRect(21, 58, width - 2, height - 2, 4, 4);
        graphics.setColor(0xB6DAF6);
        graphics.drawRoundRect(21, 58, width - 2, height - 2, 4, 4);
    }

    /**
     * A null skills array shows the "no skills learned" message. Otherwise the list appears only
     * when rewardLevel is 1 or 2, and 2 adds the "forget skill?" confirmation on top.
     */
    private void drawSkillList(Graphics graphics, MonsterData[] skills) {
        if (skills == null) {
            graphics.setColor(0x000000);
            graphics.drawString("没有学会任何技能", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x0869AA);
            graphics.drawString("任意键返回", screenWidth / 2, 80 + DrawUtil.lineHeight + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Both values are cast to byte, so DrawUtil.lineHeight must stay at or below 123 for
            // them not to wrap.
            byte rowHeight = (byte) (DrawUtil.lineHeight + 2);
            byte rowSpacing = (byte)(DrawUtil.lineHeight + 4);
            int y;
            if (screenWidth < 176) {
                // Here bannerWidth holds the left inset and bannerHeight holds the top of the
                // first row.
                bannerWidth = 4;
                bannerHeight = 4;
                y = 8;
            } else {
                bannerWidth = 13;
                bannerHeight = 28;
                // For example, with height 208 and a rowSpacing of 20: (208 - 26 - 88 - 60) / 2 =
                // 17. The description box then starts at 28 + 60 + 17 = 105 and ends at 165.
                y = (screenHeight - 26 - (28 + rowSpacing * 3) - 60) / 2;
            }
            if (rewardLevel == 1 || rewardLevel == 2) {
                // columnCount2 is the number of visible rows, and all of them get a background
                // even if there are fewer skills.
                for (int k = 0; k < columnCount2; k++) {
                    graphics.setColor(0x9CCAED);
                    graphics.fillRoundRect(bannerWidth + 10, bannerHeight + k * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                    graphics.drawRoundRect(bannerWidth + 10, bannerHeight + k * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                }
                // With more than three skills the list is a window starting at cursorOffset.
                // cursorOffset + columnCount2 must not exceed skills.length. lineCount is the
                // absolute index of the selected skill.
                if (skills.length > 3) {
                    for (int l = cursorOffset; l < cursorOffset + columnCount2; l++) {
                        graphics.setColor(0x9CCAED);
                        graphics.fillRoundRect(bannerWidth + 10, bannerHeight + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                        graphics.drawRoundRect(bannerWidth + 10, bannerHeight + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                        if (l == lineCount) {
                            graphics.setColor(0x56AFF2);
                            graphics.fillRoundRect(bannerWidth + 10, bannerHeight + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                            graphics.drawRoundRect(bannerWidth + 10, bannerHeight + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                        }
                        graphics.setColor(0x000000);
                        int i2 = GameData.indexOfFormat(skills[l].id);
                        graphics.drawString(MonsterData.names[i2], screenWidth / 2, bannerHeight + 1 + (l - cursorOffset) * rowSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The thumb size is the visible share: 3 of 6 skills gives 50. The position is
                    // cursorOffset over the scrollable range: an offset of 3 with 6 skills gives
                    // 100. The denominator stays positive only while columnCount2 is at most 3.
                    ScrollBar.draw(graphics, this.screenWidth - (bannerWidth + 10) + 2, bannerHeight + 1,
                            10, rowSpacing * 3 - 4, 0x969A9A, 0xF5B550, 0x737676, columnCount2 * 100 / skills.length, cursorOffset * 100 / (skills.length - columnCount2), 1);
                } else {
                    // With three or fewer skills nothing scrolls, so a full-height thumb is drawn
                    // directly instead of calling ScrollBar.
                    for (int j2 = 0; j2 < skills.length; j2++) {
                        if (j2 ==lineCount) {
                            graphics.setColor(0x56AFF2);
                            graphics.fillRoundRect(bannerWidth + 10, bannerHeight + j2 * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                            graphics.drawRoundRect(bannerWidth + 10, bannerHeight + j2 * rowSpacing, this.screenWidth - 2 * (bannerWidth + 10) - 10, rowHeight, 4, 4);
                        }
                        graphics.setColor(0x000000);
                        int i3 = GameData.indexOfFormat(skills[j2].id);
                        graphics.drawString(MonsterData.names[i3], screenWidth / 2, bannerHeight + 1 + j2 * rowSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.setColor(0x969A9A);
                    graphics.fillRoundRect(this.screenWidth - (bannerWidth + 10) + 2 - 10, bannerHeight + 1, 10, rowSpacing * 3 - 4, 4, 4);
                    graphics.setColor(0x737676);
                    graphics.drawRoundRect(this.screenWidth - (bannerWidth + 10) + 2 - 10, bannerHeight + 1, 10, rowSpacing * 3 - 4, 4, 4);
                    graphics.setColor(0xF5B550);
                    graphics.fillRoundRect(this.screenWidth - (bannerWidth + 10) + 3 - 10, bannerHeight + 2, 8, rowSpacing * 3 - 4 - 2, 4, 4);
                    graphics.drawRoundRect(this.screenWidth - (bannerWidth + 10) + 3 - 10, bannerHeight + 2, 8, rowSpacing * 3 - 4 - 2, 4, 4);
                }
                graphics.setColor(0x86BDE7);
                graphics.fillRect(this.bannerWidth, this.bannerHeight + rowSpacing * 3 + y, this.screenWidth - 2 * this.bannerWidth, 60);
                // lineCount must be a valid index into skills in both branches, or this lookup
                // fails.
                int i4 = GameData.indexOfFormat(skills[lineCount].id);
                if (MonsterData.descriptions[i4] != null) {
                    // One TextPanel is kept across frames. It is created on first use and reset
                    // before each redraw, so text from the previous skill does not remain.
                    if (infoPanel != null) {
                        infoPanel.reset();
                    } else {
                        infoPanel = new TextPanel();
                    }
                    infoPanel.setText(MonsterData.descriptions[i4], screenWidth - 2 * (bannerWidth + 3), null, 0);
                    infoPanel.setBounds(bannerWidth + 3, this.bannerHeight + rowSpacing * 3 + y + 2,
                            this.screenWidth - 2 * (bannerWidth + 3), 60, 60 / DrawUtil.lineHeight);
                    infoPanel.paint(graphics, infoPanel, cursorOffset, true, true);
                }

                // This is drawn last so the confirmation covers the list and the description box.
                if (rewardLevel == 2) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("遗忘技能?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    if (!(GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", this.screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * DrawUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", this.screenWidth - 28, 64 + 2 * DrawUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    DrawUtil.drawOutlinedString(graphics, MonsterData.names[i4], screenWidth / 2, 64 + DrawUtil.lineHeight, 0xff0000, 0xFFF260, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }
}
