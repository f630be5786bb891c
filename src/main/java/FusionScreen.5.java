import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bag screen that draws four category tabs (equipment, recovery, materials, other), the visible
 * page of the selected tab, and a lower panel whose content depends on subMode and actionMode.
 * Most of its state is static, so it carries over between instances.
 */
public final class FusionScreen implements CommandListener {
    private Image backImage;
    private Image iconImage;
    private Image redNumberImage;
    public byte displayMode;
    public byte actionMode;
    public byte confirmChoice;
    public static byte musicVolume;
    private byte[][] byteGrid = null;
    public byte subMode;
    private String[] labels;
    public byte quantity;
    public byte[] rawData;
    public boolean needsRedraw;
    public String[] textLines;
    public static byte cursorIndex2;
    public static byte battleResult;
    public byte focusIndex2;
    public byte optionIndex;
    public static short coinsSpent = 0;
    private static int screenWidth = 176;
    boolean initialized;
    static int selectedRow;
    static int scrollOffset;
    int scrollOffset2;
    String description;
    private TextPanel infoPanel;
    short cursorOffset;
    public static byte gridRows = 4;
    public static byte defaultMode = 1;
    public static byte pageStart = 0;
    public static short baseAttack;
    public static short baseDefense;
    public static short baseSpeed;
    public static short baseLuck;
    public static short[] listA;
    public static short[] fusionItems;
    public static short[] armorIds;
    public static short globalLevel = 0;
    public static boolean soundOn = false;
    private int hoverIndex;
    private int marginY;
    private String[] buttonLabels = new String[2];
    public boolean confirmed = false;
    private static String[] confirmLines;

    /**
     * Paints the bag panel. The unit price stored in globalLevel is computed before the subMode
     * branches, because the sell prompts under subMode 5 read it in the same pass. Several
     * branches return early, so anything added after them only runs for the paths that fall
     * through.
     */
    private void paintPanel(Graphics g) {
        int panelHeight;
        // Narrow screens get a tighter inset, a smaller top margin and a shorter lower panel.
        // hoverIndex and marginY are stored on the instance because later drawing reuses them as
        // the left inset and top origin.
        if (screenWidth < 176) {
            this.hoverIndex = 10;
            this.marginY = 4;
            panelHeight = 30;
        } else {
            this.hoverIndex = 15;
            this.marginY = 17;
            panelHeight = 54;
        }
        g.setColor(5416439);
        // This is the list panel, tall enough for 4 text rows plus 2 pixels, matching gridRows =
        // 4. With marginY 17 and lineHeight 14, it starts at y = 35 and is 58 pixels high.
        g.fillRect(this.hoverIndex, this.marginY + 18, screenWidth - 2 * this.hoverIndex, 4 * DrawUtil.lineHeight + 2);
        g.setColor(8830439);
        // The lower panel starts 15 pixels below the list panel. With the numbers above, that is y
        // = 35 + 58 + 15 = 108, and it is 54 pixels high.
        g.fillRect(this.hoverIndex, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 15, screenWidth - 2 * this.hoverIndex, panelHeight);
        byte b = (byte) (54 / DrawUtil.lineHeight);
        if (this.iconImage != null) {
            // Anchor 24 is TOP|RIGHT, so the icon's right edge sits 5 pixels left of the centre.
            // The money figure drawn next starts at the centre.
            g.drawImage(this.iconImage, screenWidth / 2 - 5, this.marginY + 18 + 4 * DrawUtil.lineHeight + 5, 24);
        }
        DrawUtil.drawNumber(g, GameData.money2, screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 5, this.redNumberImage, 6, 7, 20);
        // The glyph "乖" is used only as the width of one full-width character. The four tab labels
        // are 2 glyphs each, so 8 glyph widths are subtracted and the rest is split into 5 gaps.
        // With a 12-pixel glyph on a 176-wide screen, iX = (176 - 96) / 5 = 16, and the tabs start
        // at x = 16, 56, 96 and 136.
        int iX = (screenWidth - 8 * DrawUtil.font.stringWidth("乖")) / 5;
        short iH = DrawUtil.lineHeight;
        // Only these subModes draw tabs, the list and the lower panel. Any other subMode shows
        // just the backgrounds, the icon and the money.
        if (this.subMode == 11 || this.subMode == 14 || this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
            if (this.subMode == 14) {
                // baseAttack, baseDefense, baseSpeed and baseLuck act as the entry counts of the
                // four tabs, selected by battleResult. A count of 0 shows an empty-tab hint
                // instead of the enter prompt.
                if (battleResult == 0) {
                    g.setColor(551338);
                    if (baseAttack == 0) {
                        g.drawString("没有装备", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (battleResult == 1) {
                    g.setColor(551338);
                    if (baseDefense == 0) {
                        g.drawString("没有道具", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (battleResult == 2) {
                    g.setColor(551338);
                    if (baseSpeed == 0) {
                        g.drawString("没有素材", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (battleResult == 3) {
                    g.setColor(551338);
                    if (baseLuck == 0) {
                        g.drawString("没有物品", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    }
                }
            }
            // category tabs
            String[] labels = {"装备", "恢复", "素材", "其他"};
            // The tab equal to battleResult is drawn outlined. The others are drawn in plain
            // black.
            for (int i = 0; i < 4; i++) {
                if (i == battleResult) {
                    DrawUtil.drawOutlinedText(g, labels[battleResult], iX + battleResult * (iX + 2 * DrawUtil.font.stringWidth("乖")), this.marginY, 16777215, 16711680, 20);
                } else {
                    g.setColor(0);
                    g.drawString(labels[i], iX + i * (iX + 2 * DrawUtil.font.stringWidth("乖")), this.marginY, 20);
                }
            }
            if (battleResult == 0) {
                if (baseAttack > 0) {
                    for (int i2 = 0; i2 < gridRows; i2++) {
                        for (int j2 = 0; j2 < defaultMode; j2++) {
                            // The entry index is pageStart + row * defaultMode + col. Slots past
                            // the tab's count stay blank, so the last page can be partly filled.
                            if (pageStart + i2 * defaultMode + j2 < baseAttack) {
                                int equipIndex = pageStart + i2 * defaultMode + j2;
                                // bagPosition turns the linear entry index into a row and column
                                // of equipBag.
                                int[] pos = GameData.bagPosition(equipIndex);
                                byte row = (byte) pos[0];
                                byte col = (byte) pos[1];
                                short equipId = GameData.equipBag[row][col];
                                int typeIndex = GameData.indexOfEquip(equipId);
                                g.setColor(5714959);
                                g.drawString(Equipment.names[typeIndex], screenWidth / 2, this.marginY + 20 + i2 * iH, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        // The highlight row comes from the cursor's offset within the page. The
                        // cursor is expected to lie in [pageStart, pageStart + gridRows *
                        // defaultMode). Outside that range the highlight is drawn off the list.
                        byte row = (byte) ((cursorIndex2 - pageStart) / defaultMode);
                        byte col = (byte) ((cursorIndex2 - pageStart) % defaultMode);
                        int[] pos = GameData.bagPosition(pageStart + row * defaultMode + col);
                        int typeIndex = GameData.indexOfEquip(GameData.equipBag[pos[0]][pos[1]]);
                        DrawUtil.drawOutlinedText(g, Equipment.names[typeIndex], screenWidth / 2, this.marginY + 20 + row * iH, 16187136, 14560557, 17);
                    }
                }
            } else if (battleResult == 1) {
                if (baseDefense > 0) {
                    for (int i3 = 0; i3 < gridRows; i3++) {
                        for (int j3 = 0; j3 < defaultMode; j3++) {
                            if (pageStart + i3 * defaultMode + j3 < baseDefense) {
                                short count = 0;
                                // Counts are looked up in itemBag by item id. The first match
                                // wins, and an id with no match shows X0.
                                for (int k2 = 0; k2 < GameData.itemBag.length; k2++) {
                                    if (listA[pageStart + i3 * defaultMode + j3] == GameData.itemBag[k2][0]) {
                                        count = GameData.itemBag[k2][1];
                                        break;
                                    }
                                }
                                short itemIndex = (short) GameData.indexOfItem(listA[pageStart + i3 * defaultMode + j3]);
                                g.setColor(5714959);
                                g.drawString(new StringBuffer().append(GameData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + i3 * iH, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        byte row2 = (byte) ((cursorIndex2 - pageStart) / defaultMode);
                        byte col2 = (byte) ((cursorIndex2 - pageStart) % defaultMode);
                        int dB = GameData.indexOfItem(listA[pageStart + row2 * defaultMode + col2]);
                        short count = 0;
                        for (int k3 = 0; k3 < GameData.itemBag.length; k3++) {
                            if (listA[pageStart + row2 * defaultMode + col2] == GameData.itemBag[k3][0]) {
                                count = GameData.itemBag[k3][1];
                                break;
                            }
                        }
                        DrawUtil.drawOutlinedText(g, new StringBuffer().append(GameData.itemNames[dB]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + row2 * iH, 16187136, 14560557, 17);
                    }
                }
            } else if (battleResult == 2) {
                if (baseSpeed > 0) {
                    for (int i4 = 0; i4 < gridRows; i4++) {
                        for (int j4 = 0; j4 < defaultMode; j4++) {
                            if (pageStart + i4 * defaultMode + j4 < baseSpeed) {
                                short count = 0;
                                for (int k4 = 0; k4 < GameData.itemBag.length; k4++) {
                                    if (fusionItems[pageStart + i4 * defaultMode + j4] == GameData.itemBag[k4][0]) {
                                        count = GameData.itemBag[k4][1];
                                        break;
                                    }
                                }
                                short itemIndex2 = (short) GameData.indexOfItem(fusionItems[pageStart + i4 * defaultMode + j4]);
                                g.setColor(5714959);
                                g.drawString(new StringBuffer().append(GameData.itemNames[itemIndex2]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + i4 * iH, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        byte row3 = (byte) ((cursorIndex2 - pageStart) / defaultMode);
                        byte col3 = (byte) ((cursorIndex2 - pageStart) % defaultMode);
                        int dB2 = GameData.indexOfItem(fusionItems[pageStart + row3 * defaultMode + col3]);
                        short count = 0;
                        for (int k5 = 0; k5 < GameData.itemBag.length; k5++) {
                            if (fusionItems[pageStart + row3 * defaultMode + col3] == GameData.itemBag[k5][0]) {
                                count = GameData.itemBag[k5][1];
                                break;
                            }
                        }
                        DrawUtil.drawOutlinedText(g, new StringBuffer().append(GameData.itemNames[dB2]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + row3 * iH, 16187136, 14560557, 17);
                    }
                }
            } else if (battleResult == 3 && baseLuck > 0) {
                for (int i5 = 0; i5 < gridRows; i5++) {
                    for (int j5 = 0; j5 < defaultMode; j5++) {
                        if (pageStart + i5 * defaultMode + j5 < baseLuck) {
                            short count = 0;
                            for (int k6 = 0; k6 < GameData.itemBag.length; k6++) {
                                if (armorIds[pageStart + i5 * defaultMode + j5] == GameData.itemBag[k6][0]) {
                                    count = GameData.itemBag[k6][1];
                                    break;
                                }
                            }
                            short itemIndex3 = (short) GameData.indexOfItem(armorIds[pageStart + i5 * defaultMode + j5]);
                            g.setColor(5714959);
                            g.drawString(new StringBuffer().append(GameData.itemNames[itemIndex3]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + i5 * iH, 17);
                        }
                    }
                }
                if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                    byte row4 = (byte) ((cursorIndex2 - pageStart) / defaultMode);
                    byte col4 = (byte) ((cursorIndex2 - pageStart) % defaultMode);
                    int dB3 = GameData.indexOfItem(armorIds[pageStart + row4 * defaultMode + col4]);
                    short count = 0;
                    for (int k7 = 0; k7 < GameData.itemBag.length; k7++) {
                        if (armorIds[pageStart + row4 * defaultMode + col4] == GameData.itemBag[k7][0]) {
                            count = GameData.itemBag[k7][1];
                            break;
                        }
                    }
                    DrawUtil.drawOutlinedText(g, new StringBuffer().append(GameData.itemNames[dB3]).append(" X").append(count).toString(), screenWidth / 2, this.marginY + 20 + row4 * iH, 16187136, 14560557, 17);
                }
            }
            // unit price of the selected entry
            if (musicVolume == 0) {
                int index = 0;
                if (battleResult == 0) {
                    if (cursorIndex2 < baseAttack) {
                        int[] pos = GameData.bagPosition(cursorIndex2);
                        byte pageRow = (byte) pos[0];
                        byte pageCol = (byte) pos[1];
                        // For equipment, the price shown is the entry's value from
                        // Equipment.iconIds, looked up through GameData.byteGrid rather than
                        // equipBag.
                        globalLevel = Equipment.iconIds[GameData.indexOfEquip(GameData.byteGrid[pageRow][pageCol].equipId)];
                    }
                } else if (battleResult == 1) {
                    if (cursorIndex2 < baseDefense) {
                        for (int l = 0; l < GameData.itemBag.length; l++) {
                            // index starts at 0. If the selected id is not found in itemBag,
                            // itemPrices[0] becomes the price.
                            if (GameData.itemBag[l][0] == listA[cursorIndex2]) {
                                index = GameData.indexOfItem(GameData.itemBag[l][0]);
                                break;
                            }
                        }
                        globalLevel = GameData.itemPrices[index];
                    }
                } else if (battleResult == 2) {
                    if (cursorIndex2 < baseSpeed) {
                        for (int l2 = 0; l2 < GameData.itemBag.length; l2++) {
                            if (GameData.itemBag[l2][0] == fusionItems[cursorIndex2]) {
                                index = GameData.indexOfItem(GameData.itemBag[l2][0]);
                                break;
                            }
                        }
                        globalLevel = GameData.itemPrices[index];
                    }
                } else if (battleResult == 3 && cursorIndex2 < baseLuck) {
                    for (int l3 = 0; l3 < GameData.itemBag.length; l3++) {
                        if (GameData.itemBag[l3][0] == armorIds[cursorIndex2]) {
                            index = GameData.indexOfItem(GameData.itemBag[l3][0]);
                            break;
                        }
                    }
                    globalLevel = GameData.itemPrices[index];
                }
            }
            if (this.subMode == 11) {
                // Description popup. It returns only when description is set; with no description,
                // painting falls through to the end of the method.
                drawPanel(g, 20, 57, screenWidth - 40, 3 * DrawUtil.lineHeight + 14);
                if (this.description != null) {
                    String[] lines = DrawUtil.wrapText(this.description, screenWidth - 50);
                    for (int line = 0; line < lines.length; line++) {
                        g.setColor(0);
                        g.drawString(lines[line], screenWidth / 2, 64 + line * DrawUtil.lineHeight, 17);
                    }
                    return;
                }
            } else if (this.subMode == 5) {
                // The info text is rebuilt on every paint. Clearing the reused infoPanel first
                // keeps each paint from adding the same lines again.
                if (musicVolume == 1 || this.actionMode == 0) {
                    StringBuffer buffer = new StringBuffer();
                    if (this.infoPanel != null) {
                        this.infoPanel.clear();
                    } else {
                        this.infoPanel = new TextPanel();
                    }
                    if (battleResult == 0) {
                        if (cursorIndex2 < baseAttack) {
                            int[] pos = GameData.bagPosition(cursorIndex2);
                            byte pageRow2 = (byte) pos[0];
                            byte pageCol2 = (byte) pos[1];
                            Equipment equip;
                            if ((equip = GameData.byteGrid[pageRow2][pageCol2]) != null) {
                                // The equipment description is built once and cached in
                                // buttonLabels. It is rebuilt only after confirmed is set back to
                                // false.
                                if (!this.confirmed) {
                                    this.buttonLabels = Equipment.buildDescription(equip);
                                    this.confirmed = true;
                                }
                                for (int r = 0; r < this.buttonLabels.length; r++) {
                                    buffer.append(this.buttonLabels[r]);
                                }
                            }
                            for (int m = 0; m < this.buttonLabels.length; m++) {
                                // Each description line takes its colour from Equipment.lineColors
                                // at the same position. That array therefore needs at least as
                                // many entries as buttonLabels.
                                this.infoPanel.addText(this.buttonLabels[m], screenWidth - 2 * (this.hoverIndex + 2), null, Equipment.lineColors[m]);
                            }
                        }
                    } else if (battleResult == 1) {
                        if (cursorIndex2 < baseDefense) {
                            buffer.append(GameData.itemNames[GameData.indexOfItem(listA[cursorIndex2])]);
                            buffer.append(new StringBuffer().append("，").append(GameData.itemDescriptions[GameData.indexOfItem(listA[cursorIndex2])]).toString());
                            this.infoPanel.addText(buffer.toString(), screenWidth - 2 * (this.hoverIndex + 2), null, 5644804);
                        }
                    } else if (battleResult == 2) {
                        if (cursorIndex2 < baseSpeed) {
                            buffer.append(GameData.itemNames[GameData.indexOfItem(fusionItems[cursorIndex2])]);
                            buffer.append(new StringBuffer().append("，").append(GameData.itemDescriptions[GameData.indexOfItem(fusionItems[cursorIndex2])]).toString());
                            this.infoPanel.addText(buffer.toString(), screenWidth - 2 * (this.hoverIndex + 2), null, 5644804);
                        }
                    } else if (battleResult == 3 && cursorIndex2 < baseLuck) {
                        buffer.append(GameData.itemNames[GameData.indexOfItem(armorIds[cursorIndex2])]);
                        buffer.append(new StringBuffer().append("，").append(GameData.itemDescriptions[GameData.indexOfItem(armorIds[cursorIndex2])]).toString());
                        this.infoPanel.addText(buffer.toString(), screenWidth - 2 * (this.hoverIndex + 2), null, 5644804);
                    }
                    // The last argument is the number of visible lines. With panelHeight 54 and
                    // lineHeight 14, that is (54 - 5) / 14 = 3.
                    this.infoPanel.setBounds(this.hoverIndex + 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, screenWidth - 2 * (this.hoverIndex + 2), panelHeight - 5, (panelHeight - 5) / DrawUtil.lineHeight);
                    this.infoPanel.paint(g, this.infoPanel, this.cursorOffset, true, false);
                    return;
                }
                if (this.actionMode == 4) {
                    g.setColor(0);
                    // On wide screens the unit price line takes the first text row, so the
                    // quantity picker moves down one row. Narrow screens show only the quantity.
                    if (screenWidth >= 176) {
                        g.drawString(new StringBuffer().append("出售个数: < ").append(this.quantity).append(" >").toString(), screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17 + DrawUtil.lineHeight, 17);
                        g.drawString(new StringBuffer().append("单价: ").append(globalLevel).toString(), screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                        return;
                    }
                    g.drawString(new StringBuffer().append("出售个数: < ").append(this.quantity).append(" >").toString(), screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    return;
                }
                if (this.actionMode == 1) {
                    g.setColor(0);
                    // The total is computed in int arithmetic from a short price and a byte
                    // quantity. For example, price 120 and quantity 3 show 360.
                    g.drawString(new StringBuffer().append("总价").append(globalLevel * this.quantity).append(",出售？").toString(), screenWidth / 2, 120, 17);
                    // The yes and no choices sit either side of the centre, half a line height
                    // away. "是" is anchored TOP|RIGHT (24) and "否" TOP|LEFT (20); confirmChoice 1
                    // outlines "是", any other value outlines "否".
                    if (this.confirmChoice == 1) {
                        DrawUtil.drawOutlinedText(g, "是", screenWidth / 2 - DrawUtil.lineHeight / 2, 120 + DrawUtil.lineHeight, 16711680, 16777215, 24);
                        g.setColor(0);
                        g.drawString("否", screenWidth / 2 + DrawUtil.lineHeight / 2, 120 + DrawUtil.lineHeight, 20);
                        return;
                    }
                    g.drawString("是", screenWidth / 2 - DrawUtil.lineHeight / 2, 120 + DrawUtil.lineHeight, 24);
                    DrawUtil.drawOutlinedText(g, "否", screenWidth / 2 + DrawUtil.lineHeight / 2, 120 + DrawUtil.lineHeight, 16711680, 16777215, 20);
                    return;
                }
                if (this.actionMode == 2) {
                    StringBuffer buffer2 = new StringBuffer();
                    buffer2.append("当前物品不能出售");
                    // confirmLines is static and only holds the wrapped text while this call draws
                    // it. It is set back to null afterwards.
                    confirmLines = DrawUtil.wrapText(buffer2.toString(), screenWidth - 2 * (this.hoverIndex + 2));
                    TextBox.drawLines(g, confirmLines, this.hoverIndex + 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, screenWidth - 2 * (this.hoverIndex + 2), 10, this.backImage, 0, null, false);
                    confirmLines = null;
                    return;
                }
            } else if (this.subMode == 6) {
                if (battleResult == 0) {
                    // optionIndex records how many options this view offers: 2 here, and 1 for the
                    // materials tab, which can only be discarded. focusIndex2 is expected to be
                    // below that count, since it indexes the label array.
                    this.optionIndex = 2;
                    String[] labels2 = {"装备", "丢弃"};
                    // Two 2-glyph labels leave 3 gaps. With a 12-pixel glyph, startX = (176 - 48)
                    // / 3 = 42 and the step is 42 + 24 = 66.
                    int startX = (screenWidth - 4 * DrawUtil.font.stringWidth("乖")) / 3;
                    int gap = startX + 2 * DrawUtil.font.stringWidth("乖");
                    for (int i8 = 0; i8 < labels2.length; i8++) {
                        if (i8 == this.focusIndex2) {
                            g.setColor(16711680);
                            // Only the equipment options are shifted 15 pixels further right.
                            DrawUtil.drawOutlinedText(g, labels2[this.focusIndex2], startX + 15 + gap * i8, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(labels2[i8], startX + 15 + gap * i8, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
                if (battleResult == 1) {
                    this.optionIndex = 2;
                    String[] labels3 = {"使用", "丢弃"};
                    int startX2 = (screenWidth - 4 * DrawUtil.font.stringWidth("乖")) / 3;
                    int gap2 = startX2 + 2 * DrawUtil.font.stringWidth("乖");
                    for (int i9 = 0; i9 < labels3.length; i9++) {
                        if (i9 == this.focusIndex2) {
                            g.setColor(16711680);
                            DrawUtil.drawOutlinedText(g, labels3[this.focusIndex2], startX2 + gap2 * i9, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(labels3[i9], startX2 + gap2 * i9, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
                if (battleResult == 2) {
                    g.setColor(16711680);
                    this.optionIndex = 1;
                    g.drawString("丢弃", screenWidth / 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 17);
                    return;
                }
                if (battleResult == 3) {
                    this.optionIndex = 2;
                    String[] labels4 = {"使用", "丢弃"};
                    int startX3 = (screenWidth - 4 * DrawUtil.font.stringWidth("乖")) / 3;
                    int gap3 = startX3 + 2 * DrawUtil.font.stringWidth("乖");
                    for (int i10 = 0; i10 < labels4.length; i10++) {
                        if (i10 == this.focusIndex2) {
                            g.setColor(16711680);
                            DrawUtil.drawOutlinedText(g, labels4[this.focusIndex2], startX3 + gap3 * i10, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(labels4[i10], startX3 + gap3 * i10, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
            } else if (this.subMode == 7) {
                StringBuffer buffer3 = new StringBuffer();
                // With soundOn false, the buffer stays empty and an empty message is wrapped and
                // drawn.
                if (soundOn) {
                    buffer3.append("任务道具或钥匙，不可丢弃或不可使用！");
                }
                confirmLines = DrawUtil.wrapText(buffer3.toString(), screenWidth - 2 * (this.marginY + 2));
                TextBox.drawLines(g, confirmLines, this.marginY + 2, this.marginY + 18 + 4 * DrawUtil.lineHeight + 2 + 17, screenWidth - 30, 10, this.backImage, 0, null, false);
                confirmLines = null;
            }
        }
    }
}
