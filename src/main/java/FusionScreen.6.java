import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FusionScreen implements CommandListener {
    private Image cursorImage;
    private Image arrowImage;
    private Image spareImage;
    public byte cursorPos;
    public static byte bonusCount;
    private byte arrowOffset;
    public byte subMode;
    public byte carryOver;
    private String[] labels;
    public static byte cursorIndex2;
    public String[] itemNames;
    public static short coinsSpent = 0;
    public static short coinsEarned = 0;
    private static int screenWidth = 176;
    public static int screenHeight = 208;
    private TextPanel infoPanel;
    short cursorOffset;
    public static int columnCount2 = 3;
    public static short baseLuck;
    public static short[] fusionItems;
    public static byte listOffset = 0;
    public static byte maxSlots = 3;
    public static byte selectedSlot = 0;
    public static short fusedItem = 0;
    public static short[] fuseStatus = {-3, 0, 0, 0};
    public static byte highlightIndex = -1;
    public static byte equipIndex = -1;
    short innerScroll = -1;
    private byte iconCount = 3;
    private String[] buttonLabels = new String[2];
    public boolean confirmed = false;
    private int margin;
    private int topY;
    public static byte columnCount = 3;
    private int dragStartX;
    private int dragStartY;
    private static String[] confirmLines;

    private void drawItemPanel(Graphics graphics, Unit unit) {
        // b is the height of a row box and b1 is the row pitch, which leaves a 2 px gap between
        // boxes.
        byte b = (byte)(TextUtil.fontHeight + 2);
        byte b1 = (byte)(TextUtil.fontHeight + 4);
        int i1, i2;
        if (screenWidth < 176) {
            margin = 2;
            topY = 4;
            i1 = 85;
            i2 = 8;
        } else {
            margin = 13;
            topY = 28;
            i1 = 120;
            // Layouts at least 176 px wide split the leftover height evenly around the info box.
            // For example, with height 208 and fontHeight 12 (b1 = 16), this gives (208 - 26 - 76
            // - 60) / 2 = 23.
            i2 = (screenHeight - (margin + 13) - (margin + 15 + b1 * 3) - (margin + 47)) / 2;
        }
        graphics.setColor(8830439);
        graphics.fillRect(margin, topY + b1 * 3 + i2, screenWidth - 2 * margin, 60);
        // cursorOffset is the first visible equipment row. The row equal to carryOver is repainted
        // in the highlight colour.
        for (int row = this.cursorOffset; row < this.cursorOffset + columnCount2; row++) {
            graphics.setColor(10275565);
            graphics.fillRoundRect(margin + 10, topY + (row - this.cursorOffset) * b1, screenWidth - 2 * (margin + 10) - 10, b, 4, 4);
            graphics.drawRoundRect(margin + 10, topY + (row - this.cursorOffset) * b1, screenWidth - 2 * (margin + 10) - 10, b, 4, 4);
            if (row == carryOver) {
                graphics.setColor(5681138);
                graphics.fillRoundRect(margin + 10, topY + (row - this.cursorOffset) * b1, screenWidth - 2 * (margin + 10) - 10, b, 4, 4);
                graphics.drawRoundRect(margin + 10, topY + (row - this.cursorOffset) * b1, screenWidth - 2 * (margin + 10) - 10, b, 4, 4);
            }
            if (unit.equipment[row] != null && unit.equipment[row] != null) {
                graphics.setColor(0);
                graphics.drawString(ItemText.names[GameData.itemNameIndex(unit.equipment[row].id)], screenWidth / 2, topY + 1 + (row - this.cursorOffset) * b1, 17);
            }
        }
        // There are seven equipment rows and columnCount2 of them are visible. With 3 visible the
        // thumb is 3*100/7 = 42%, and cursorOffset running from 0 to 4 maps the position from 0 to
        // 100. columnCount2 must stay below 7 or the position divides by zero.
        Widgets.drawScrollBar(graphics, margin + 10 + screenWidth - 2 * (margin + 10) - 10 + 2, topY + 1, 10, b1 * 3 - 4, 9869978, 16102736, 7566966, columnCount2 * 100 / 7, this.cursorOffset * 100 / (7 - columnCount2), 1);
        l1:
        {
            // subMode 9 overlays a popup of candidate items for the selected slot on top of the
            // equipment rows.
            if (this.subMode == 9) {
                graphics.setColor(551338);
                graphics.fillRoundRect(margin + 35, topY + 4, i1, b1 * 3 + 2, 4, 4);
                graphics.drawRoundRect(margin + 35, topY + 4, i1, b1 * 3 + 2, 4, 4);
                graphics.setColor(11983606);
                graphics.fillRoundRect(margin + 36, topY + 5, i1 - 2, b1 * 3, 4, 4);
                graphics.drawRoundRect(margin + 36, topY + 5, i1 - 2, b1 * 3, 4, 4);
                for (int i3 = 0; i3 < 3; i3++) {
                    graphics.setColor(8830439);
                    graphics.fillRoundRect(margin + 37, topY + 6 + b1 * i3, i1 - 14, b, 4, 4);
                    graphics.drawRoundRect(margin + 37, topY + 6 + b1 * i3, i1 - 14, b, 4, 4);
                }
                // both ring slots share one candidate list
                byte b2;
                if (this.carryOver == 6) {
                    b2 = 5;
                } else {
                    b2 = this.carryOver;
                }
                // With no candidate list, only the "卸下装备" row exists. equipIndex is forced to -1
                // here so the info panel below describes the currently worn item.
                if (GameData.slotItemIds[b2] == null) {
                    equipIndex = -1;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(margin + 37, topY + 6, i1 - 14, b, 4, 4);
                    graphics.drawRoundRect(margin + 37, topY + 6, i1 - 14, b, 4, 4);
                    graphics.setColor(16711680);
                    graphics.drawString("卸下装备", margin + 35 + i1 / 2, topY + 7, 17);
                } else {
                    // Lists of at least iconCount items are shown through a scrolling window of
                    // iconCount rows. Shorter lists are drawn whole, starting with the "卸下装备" row
                    // at -1, so 2 items plus that row fill all 3 boxes.
                    if (GameData.slotItemIds[b2].length >= iconCount) {
                        for (int slot = this.innerScroll; slot < this.innerScroll + iconCount; slot++) {
                            if (slot == highlightIndex) {
                                graphics.setColor(16777215);
                                graphics.fillRoundRect(margin + 37, topY + 6 + b1 * (slot - this.innerScroll), i1 - 14, b, 4, 4);
                                graphics.drawRoundRect(margin + 37, topY + 6 + b1 * (slot - this.innerScroll), i1 - 14, b, 4, 4);
                            }
                            // The "卸下装备" row sits at index -1, so when innerScroll is -1 that row
                            // is drawn first and each item is shifted down one row by the slot + 1
                            // offset.
                            if (this.innerScroll == -1) {
                                if (slot == this.innerScroll) {
                                    graphics.setColor(16711680);
                                    graphics.drawString("卸下装备", margin + 35 + i1 / 2, topY + 7, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString(ItemText.names[GameData.itemNameIndex(GameData.slotItemIds[b2][slot])], margin + 35 + i1 / 2, topY + 7 + b1 * (slot + 1), 17);
                                }
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(ItemText.names[GameData.itemNameIndex(GameData.slotItemIds[b2][slot])], margin + 35 + i1 / 2, topY + 7 + b1 * (slot - this.innerScroll), 17);
                            }
                        }
                        // The scrollbar counts the extra "卸下装备" row, which gives length + 1 rows
                        // in all. With 5 items the thumb is 3*100/6 = 50%, and innerScroll runs
                        // from -1 to 2, so the position runs from 0 to 100. The divisor is at
                        // least 1 because length >= iconCount.
                        Widgets.drawScrollBar(graphics, margin + 37 + i1 - 12, topY + 7, 8, b1 * 3 - 4, 9869978, 16102736, 7566966, iconCount * 100 / (GameData.slotItemIds[b2].length + 1), (this.innerScroll + 1) * 100 / (GameData.slotItemIds[b2].length + 1 - iconCount), 1);
                        // This skips the fixed full-height scrollbar below, which is only drawn
                        // for short lists that fit without scrolling.
                        break l1;
                    }
                    for (int i3 = -1; i3 < GameData.slotItemIds[b2].length; i3++) {
                        if (i3 == highlightIndex) {
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(margin + 37, topY + 6 + b1 * (i3 + 1), i1 - 14, b, 4, 4);
                            graphics.drawRoundRect(margin + 37, topY + 6 + b1 * (i3 + 1), i1 - 14, b, 4, 4);
                        }
                        if (i3 == -1) {
                            graphics.setColor(16711680);
                            graphics.drawString("卸下装备", margin + 35 + i1 / 2, topY + 7, 17);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(ItemText.names[GameData.itemNameIndex(GameData.slotItemIds[b2][i3])], margin + 35 + i1 / 2, topY + 7 + b1 * (i3 + 1), 17);
                        }
                    }
                }
                graphics.setColor(9869978);
                graphics.fillRoundRect(margin + 37 + i1 - 12, topY + 7, 8, b1 * 3 - 4, 4, 4);
                graphics.setColor(7566966);
                graphics.drawRoundRect(margin + 37 + i1 - 12, topY + 7, 8, b1 * 3 - 4, 4, 4);
                graphics.setColor(16102736);
                graphics.fillRoundRect(margin + 37 + i1 - 12 + 1, topY + 7 + 1, 6, b1 * 3 - 4 - 2, 4, 4);
                graphics.drawRoundRect(margin + 37 + i1 - 12 + 1, topY + 7 + 1, 6, b1 * 3 - 4 - 2, 4, 4);
            }
        }
        graphics.setColor(16777215);

        switch (this.subMode) {
            case 8: {
                if (infoPanel != null) {
                    infoPanel.clear();
                } else {
                    infoPanel = new TextPanel();
                }
                String label = null;
                if (unit.equipment[this.carryOver] != null) {
                    // describe() runs once and its lines stay cached in buttonLabels until
                    // confirmed is set back to false. Changing carryOver or equipIndex without
                    // clearing it keeps showing the previous item's lines.
                    if (!this.confirmed) {
                        buttonLabels = ItemText.describe(unit.equipment[this.carryOver]);
                        this.confirmed = true;
                    }
                    for (int i3 = 0; i3 < buttonLabels.length; i3++) {
                        infoPanel.addLine(buttonLabels[i3], screenWidth - 2 * (margin + 3), null, ItemText.lineColors[i3]);
                    }
                } else {
                    // An empty slot shows only its slot name. Indices 5 and 6 are both ring slots.
                    switch (this.carryOver) {
                        case 0:
                            label = "武器";
                            break;
                        case 1:
                            label = "帽子";
                            break;
                        case 2:
                            label = "衣服";
                            break;
                        case 3:
                            label = "鞋子";
                            break;
                        case 4:
                            label = "项链";
                            break;
                        case 5:
                            label = "戒指";
                            break;
                        case 6:
                            label = "戒指";
                            break;
                        default:
                            break;
                    }
                    infoPanel.addLine(label, screenWidth - 2 * (margin + 3), null, 15861566);
                }
                infoPanel.setBounds(margin + 3, topY + b1 * 3 + i2 + 2, screenWidth - 2 * (margin + 3), 60, 60 / TextUtil.fontHeight);
                infoPanel.paint(graphics, infoPanel, this.cursorOffset, true, false);
                return;
            }
            case 9:
                if (infoPanel != null) {
                    infoPanel.clear();
                } else {
                    infoPanel = new TextPanel();
                }
                // An equipIndex of -1 means the "卸下装备" row is selected. The panel then shows that
                // heading followed by the worn item's lines, if a worn item exists.
                if (equipIndex == -1) {
                    infoPanel.addLine("卸下装备", screenWidth - 2 * (margin + 3), null, 15861566);
                    if (unit.equipment[this.carryOver] != null) {
                        if (!this.confirmed) {
                            buttonLabels = ItemText.describe(unit.equipment[this.carryOver]);
                            this.confirmed = true;
                        }
                        for (int i3 = 0; i3 < buttonLabels.length; i3++) {
                            infoPanel.addLine(buttonLabels[i3], screenWidth - 2 * (margin + 3), null, ItemText.lineColors[i3]);
                        }
                    }
                } else {
                    byte b2;
                    // This uses the same ring mapping as the popup list, so equipIndex indexes the
                    // list that was actually drawn.
                    if (this.carryOver == 6) {
                        b2 = 5;
                    } else {
                        b2 = this.carryOver;
                    }
                    if (!this.confirmed) {
                        buttonLabels = ItemText.describe(GameData.slotItems[b2][equipIndex]);
                        this.confirmed = true;
                    }
                    for (int i3 = 0; i3 < buttonLabels.length; i3++) {
                        infoPanel.addLine(buttonLabels[i3], screenWidth - 2 * (margin + 3), null, ItemText.lineColors[i3]);
                    }
                }
                infoPanel.setBounds(16, topY + b1 * 3 + i2 + 2, screenWidth - 2 * (margin + 3), 60, 60 / TextUtil.fontHeight);
                infoPanel.paint(graphics, infoPanel, this.cursorOffset, true, false);
                break;
        }
    }

    private void drawTaskPanel(Graphics graphics) {
        if (infoPanel != null) {
            infoPanel.clear();
        } else {
            infoPanel = new TextPanel();
        }
        int i1, i2, i3;
        if (screenWidth < 176) {
            i1 = 10;
            i2 = screenHeight - 10 - TextUtil.fontHeight - 16;
            i3 = 10 + TextUtil.fontHeight + 5;
        } else {
            i1 = 27;
            i3 = 27 + TextUtil.fontHeight + 5;
            i2 = 144 - TextUtil.fontHeight - 6;
        }
        // The number of task rows that fit is set by the box height. With the large layout and
        // fontHeight 12, this is 126 / 13 = 9 rows.
        columnCount = (byte)(i2 / (TextUtil.fontHeight + 1));
        if (bonusCount == 0) {
            graphics.setColor(0);
            graphics.drawString("任务列表", screenWidth / 2, i1, 17);
            graphics.setColor(12185077);
            graphics.fillRect(12, i1 + TextUtil.fontHeight + 3, screenWidth - 24, i2);
            if (this.itemNames != null) {
                for (int i4 = 0; i4 < columnCount; i4++) {
                    if (coinsEarned + i4 < this.itemNames.length) {
                        // coinsEarned is the index of the first visible task and coinsSpent is the
                        // highlighted row within the window. Their sum is the absolute task index
                        // used for the description.
                        if (i4 == coinsSpent) {
                            TextUtil.drawHighlightedString(graphics, this.itemNames[coinsEarned + i4], screenWidth / 2, i3 + i4 * (TextUtil.fontHeight + 1), 16711680, 16777215, 17);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.itemNames[coinsEarned + i4], screenWidth / 2, i3 + i4 * (TextUtil.fontHeight + 1), 17);
                        }
                    }
                }
                // The up arrow appears only once the list is scrolled past its first entry. Anchor
                // 33 is HCENTER|BOTTOM, so the arrow sits above the first row.
                if (coinsEarned > 0 && this.arrowImage != null) {
                    TextUtil.drawImageFrame(graphics, this.arrowImage, 10, 7, 0, screenWidth / 2, i3 - this.arrowOffset, 33, 0);
                }
                // The down arrow appears while entries remain below the highlighted one. Anchor 17
                // is HCENTER|TOP.
                if (this.itemNames.length > columnCount && coinsEarned + coinsSpent < this.itemNames.length - 1) {
                    TextUtil.drawImageFrame(graphics, this.arrowImage, 10, 7, 1, screenWidth / 2, i1 + TextUtil.fontHeight + 3 + i2 + this.arrowOffset, 17, 0);
                    return;
                }
            }
        } else if (bonusCount == 1) {
            graphics.setColor(0);
            graphics.drawString("任务说明", screenWidth / 2, i1, 17);
            graphics.setColor(12185077);
            graphics.fillRect(12, i1 + TextUtil.fontHeight + 3, screenWidth - 24, i2);
            infoPanel.addLine(GameData.questTexts[GameData.questTextIndex(GameData.questIds[coinsSpent + coinsEarned])], screenWidth - 32, null, 0);
            infoPanel.setBounds(16, i1 + TextUtil.fontHeight + 5, screenWidth - 32, i2, i2 / TextUtil.fontHeight);
            infoPanel.paint(graphics, infoPanel, cursorOffset, true, false);
        }
    }

    private void drawFusionPanel(Graphics graphics) {
        // The count is reset on every paint and stays 0 while GameData.materials is null, even if
        // fusionItems is set.
        baseLuck = 0;
        if (GameData.materials != null) {
            if (fusionItems == null) {
                baseLuck = 0;
            } else {
                baseLuck = (short)fusionItems.length;
            }
        }
        // Outside cursorPos 1, nothing is drawn without a fused item except this message.
        if (this.cursorPos != 1 && fusedItem == 0) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("没有可镶嵌的装备");
            if (baseLuck == 0) {
                short len;
                if ((len = (short)buffer.length()) > 0) {
                    buffer.append(",也");
                }
                buffer.append("没有可镶嵌的材料");
            }
            buffer.append(",不能进行融合操作！");
            graphics.setColor(14373656);
            String[] wrapped = TextUtil.wrapText(buffer.toString(), screenWidth - 50);
            for (int i1 = 0; i1 < wrapped.length; i1++) {
                graphics.drawString(wrapped[i1], 25, screenHeight / 4 + i1 * TextUtil.fontHeight, 20);
            }
            return;
        }
        byte b = (byte)(TextUtil.fontHeight + 2);
        byte b1 = (byte)(TextUtil.fontHeight + 4);
        if (screenWidth < 176) {
            dragStartX = 5;
            dragStartY = 5;
        } else {
            dragStartX = 23;
            dragStartY = 23;
        }
        if (this.spareImage == null) {
            // This loads lazily once. If the load returns null, it is retried on every paint and
            // the labels are skipped.
            this.spareImage = ImageLoader.loadImage("/tp/weaponWords.gf");
        }
        if (this.spareImage != null) {
            TextUtil.drawImageFrame(graphics, this.spareImage, 25, 13, 0, dragStartX + 2, dragStartY + 2, 20, 0);
            TextUtil.drawImageFrame(graphics, this.spareImage, 25, 13, 2, dragStartX + 2, dragStartY + 20, 20, 0);
        }
        for (int i1 = 0; i1 < 3; i1++) {
            graphics.setColor(10275565);
            graphics.fillRoundRect(dragStartX, dragStartY + 42 + i1 * b1, screenWidth - 2 * dragStartX - 10, b, 4, 4);
            graphics.drawRoundRect(dragStartX, dragStartY + 42 + i1 * b1, screenWidth - 2 * dragStartX - 10, b, 4, 4);
        }
        if (baseLuck > 0) {
            for (int i1 = 0; i1 < maxSlots; i1++) {
                if (i1 + listOffset < baseLuck) {
                    int i2 = -1;
                    // Every id in fusionItems must have a row in GameData.materials. Otherwise i2
                    // stays -1 and the count lookup below throws. Column 0 holds the id and column
                    // 1 holds the count shown after " X".
                    for (int i3 = 0; i3 < GameData.materials.length; i3++) {
                        if (GameData.materials[i3][0] == fusionItems[i1 + listOffset]) {
                            i2 = i3;
                            break;
                        }
                    }
                    int itemIdx = GameData.materialIndex(fusionItems[i1 + listOffset]);
                    // selectedSlot counts from the first visible row. The absolute item index is
                    // selectedSlot + listOffset, as used for the description below.
                    if (i1 == selectedSlot) {
                        TextUtil.drawHighlightedString(graphics, new StringBuffer().append(GameData.materialNames[itemIdx]).append(" X").append(GameData.materials[i2][1]).toString(), dragStartX + 7, dragStartY + 43 + b1 * selectedSlot, 16711680, 16777215, 20);
                    } else {
                        graphics.setColor(8401696);
                        graphics.drawString(new StringBuffer().append(GameData.materialNames[itemIdx]).append(" X").append(GameData.materials[i2][1]).toString(), dragStartX + 7, dragStartY + 43 + b1 * i1, 20);
                    }
                }
                // This is only drawn when there are more items than slots, which also keeps the
                // divisor positive. With 5 items and 3 slots the thumb is 60%, and listOffset
                // running from 0 to 2 maps the position from 0 to 100.
                if (baseLuck > maxSlots) {
                    Widgets.drawScrollBar(graphics, screenWidth - dragStartX - 10 + 2, dragStartY + 43, 10, b1 * 3 - 4, 9869978, 16102736, 7566966, maxSlots * 100 / baseLuck, listOffset * 100 / (baseLuck - maxSlots), 1);
                }
            }
        }
        if (fusedItem > 0) {
            graphics.setColor(2965085);
            graphics.drawString(GameData.materialNames[GameData.materialIndex(fusedItem)], dragStartX + 40, dragStartY + 18, 20);
        }
        int i1, i2;
        if (screenWidth < 176) {
            i1 = 5;
            i2 = screenHeight - 5;
        } else {
            i1 = 13;
            i2 = 171;
        }
        graphics.setColor(8830439);
        // This is the height of the description box. With the large layout and fontHeight 12 it is
        // 171 - 65 - 48 - 4 = 54, which holds 4 text lines.
        int i3 = i2 - (dragStartY + 42) - b1 * 3 - 4;
        graphics.fillRoundRect(i1, dragStartY + 44 + b1 * 3, screenWidth - i1 * 2, i3, 6, 6);
        graphics.drawRoundRect(i1, dragStartY + 44 + b1 * 3, screenWidth - i1 * 2, i3, 6, 6);
        switch (this.cursorPos) {
            case 0:
                if (baseLuck > 0) {
                    StringBuffer buffer = new StringBuffer();
                    // The index is absolute: the visible slot plus the list scroll offset.
                    int itemIdx = GameData.materialIndex(fusionItems[selectedSlot + listOffset]);
                    buffer.append(GameData.materialDescriptions[itemIdx]);
                    confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (i1 + 2));
                    Widgets.drawTextBox(graphics, confirmLines, i1 + 2, dragStartY + 45 + b1 * 3, screenWidth - 2 * (i1 + 2), 10, i3 / TextUtil.fontHeight, 7155463, null, false);
                    // The static wrapped lines are dropped right after drawing, so they are not
                    // kept between paints.
                    confirmLines = null;
                    return;
                }
                break;
            case 1: {
                StringBuffer buffer = new StringBuffer();
                // fuseStatus[0] holds the last fusion result. Its initial value of -3 matches no
                // case, so an empty box is drawn.
                switch (fuseStatus[0]) {
                    case -2: {
                        buffer.append("镶嵌次数已满");
                        break;
                    }
                    case -1: {
                        buffer.append("材料不足或没选择融合装备");
                        break;
                    }
                    case 0: {
                        buffer.append("不成功，每件装备只能有一个技能");
                        break;
                    }
                    case 1: {
                        buffer.append("恭喜，融合成功！");
                        break;
                    }
                    default:
                        break;
                }
                confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (i1 + 2));
                Widgets.drawTextBox(graphics, confirmLines, i1 + 2, dragStartY + 45 + b1 * 3, screenWidth - 2 * (i1 + 2), 10, i3 / TextUtil.fontHeight, 16711680, null, false);
                confirmLines = null;
                break;
            }
        }
    }
}
