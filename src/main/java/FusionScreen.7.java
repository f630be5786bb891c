import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FusionScreen implements CommandListener {

  private Image avatarImage, backImage, cursorImage, attributeIcons, badgeIcon,
      buttonGlyphs;
  private Image arrowImage;

  public byte actionType;// 操作类型，1 为物品，2 为装备
  public byte actionMode;// 0 为浏览，1 为确认，2 为背包已满
  private byte arrowOffset;
  public byte helpMode;

  /**
   * Each row is {id, price}. The id goes through indexOfItem, indexOfEquip or indexOfFormat
   * depending on the screen. ownedCounts is read at the same row index.
   */
  public short[][] shopItems;
  public byte quantity;
  private short[] ownedCounts;

  public static Hero[] heroes;

  public static byte cursorIndex2;

  public String[] itemNames;

  /**
   * Widths below 176 switch every layout here to the compact margins. At the default of 176 the
   * wide layout is used.
   */
  private static int screenWidth = 176;
  public static int screenHeight = 208;
  static int selectedRow;
  static int scrollOffset;
  static byte visibleRows = 3;

  String description;

  private TextPanel infoPanel;

  short cursorOffset;

  /**
   * rowCount is rewritten by the draw methods (3 for the skill list, 4 for the shop), so other
   * readers see the value of whichever screen drew last. cursorCol is the first visible row and
   * cursorIndex the selected row inside that window, so the selected entry is shopItems[cursorCol
   * + cursorIndex].
   */
  public static byte rowCount = 5;
  public static byte cursorCol = 0;
  public static byte cursorIndex = 0;

  private int listX, listY;

  /**
   * helpMode 1 draws the skill list with price and details. Modes 2, 3 and 4 draw the
   * hero-plus-pets list; 3 adds a learn-skill confirmation over it and 4 a message box. npmInfo
   * may be null, which leaves only the hero row.
   */
  private void drawPanel(Graphics g, Pet[] npmInfo) {
    byte lw = (byte) UiUtil.lineHeight;
    if (helpMode == 1) {
      // These locals hide the listX and listY fields, so this path leaves the values that drawShop
      // stored in the fields untouched.
      int listX, listY, panelY, panelHeight;
      if (screenWidth < 176) {
        listX = 3;
        listY = 5;
        panelY = 5;
        panelHeight = screenHeight - panelY;
      } else {
        listX = 13;
        listY = 25;
        panelY = 25;
        panelHeight = 172;
      }
      rowCount = 3;
      for (int i = 0; i < rowCount; i++) {
        // Rows past the end of the list are left blank rather than indexed.
        if (i + cursorCol >= shopItems.length) {
          continue;
        }
        int fusionIndex = GameData.indexOfFormat(shopItems[cursorCol + i][0]);
        if (i == cursorIndex) {
          UiUtil.drawBorderedString(g, SkillData.names[fusionIndex], screenWidth / 2, listY
              + i * lw, 0x91cf3f, 0x2d3e5d, Graphics.HCENTER | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(SkillData.names[fusionIndex], screenWidth / 2, listY
              + i * lw, Graphics.HCENTER | Graphics.TOP);
        }
      }

      g.setColor(0x000000);
      // Price and money share the fourth text row (lw * 3), below the three list rows.
      g.drawString("价格" + shopItems[cursorCol + cursorIndex][1], screenWidth / 2,
          panelY + 5 + lw * 3, Graphics.LEFT | Graphics.TOP);

      g.drawString("金钱" + GameData.money2, listX,
          panelY + 5 + lw * 3, Graphics.LEFT | Graphics.TOP);
      g.setColor(0x86bde7);
      // The details box starts under that row; its height leaves 30 pixels free at the bottom of
      // the panel.
      g.fillRoundRect(listX, panelY + 5 + lw * 4 + 2, screenWidth
              - 2 * listX, panelHeight - 30 - lw * 4 - 4, 6,
          6);
      g.drawRoundRect(listX, panelY + 5 + lw * 4 + 2, screenWidth
              - 2 * listX, panelHeight - 30 - lw * 4 - 4, 6,
          6);

      String type1 = null;
      int fusionIndex = GameData.indexOfFormat(shopItems[cursorCol + cursorIndex][0]);

      if (fusionIndex >= 0) {
        if (SkillData.types[fusionIndex] == 0) {
          type1 = "公共系";
        } else if (SkillData.types[fusionIndex] == 1) {
          type1 = "地系专属";
        } else if (SkillData.types[fusionIndex] == 2) {
          type1 = "水系专属";
        } else if (SkillData.types[fusionIndex] == 3) {
          type1 = "火系专属";
        } else if (SkillData.types[fusionIndex] == 4) {
          type1 = "风系专属";
        }
      }

      String s = type1 + "，学习需等级" + SkillData.levels[fusionIndex] + "级";

      if (infoPanel != null) {
        infoPanel.clear();
      } else {
        infoPanel = new TextPanel();
      }

      // The icon is added before the text so it appears above it.
      if (SkillData.icons[fusionIndex] != null) {
        infoPanel.addText(SkillData.icons[fusionIndex], screenWidth - 2
            * (listX + 2), null, 0);
      }
      infoPanel.addText(s, screenWidth - 2
          * (listX + 2), null, 0xe98901);

      // The visible line count is the box height divided by the line height, rounded down.
      infoPanel.setBounds(listX + 2, panelY + 5 + lw * 4 + 3, screenWidth
              - 2 * (listX + 2), panelHeight - 30 - lw * 4 - 4,
          (panelHeight - 30 - lw * 4 - 4) / UiUtil.lineHeight);
      infoPanel.paint(g, infoPanel, cursorOffset, true, true);

    } else if (helpMode == 2 || helpMode == 4
        || helpMode == 3) {
      int listX, listY;
      if (screenWidth < 176) {
        listX = 3;
        listY = 5;
      } else {
        listX = 19;
        listY = 33;
      }

      // Three fixed 40-pixel boxes on a 43-pixel pitch. At width 176: x = 19, width 176 - 38 =
      // 138, tops at 33, 76 and 119, and the last box ends at 159.
      for (int i = 0; i < 3; i++) {
        g.setColor(0x86bde7);
        g.fillRoundRect(listX, listY + i * 43, screenWidth - 2
            * listX, 40, 4, 4);
        g.drawRoundRect(listX, listY + i * 43, screenWidth - 2
            * listX, 40, 4, 4);
      }

      // Counts the hero row plus one row per pet.
      int lineNum = 1;// 默认为1
      if (npmInfo != null) {
        lineNum += npmInfo.length;
      }

      for (int i = 0; i < visibleRows; i++) {
        if (i + scrollOffset < lineNum) {
          // The selected box is repainted white over the blue one before its text, so the text
          // stays on top.
          if (i == selectedRow) {
            g.setColor(0xffffff);
            g.fillRoundRect(listX, listY + 43 * selectedRow, screenWidth
                - 2 * listX, 40, 4, 4);
            g.drawRoundRect(listX, listY + 43 * selectedRow, screenWidth
                - 2 * listX, 40, 4, 4);
          }

          g.setColor(0x05498d);
          // Absolute row 0 is always heroes[0]; any row n > 0 shows npmInfo[n - 1]. Because of
          // this offset, scrollOffset and selectedRow count the hero as one row.
          if (i + scrollOffset == 0) {
            g.drawString(heroes[0].name, listX + 2,
                listY + 2 + i * 43,
                Graphics.LEFT | Graphics.TOP);

            boolean isFirst = false;// 是否已画出第一个图标
            // Only positive elements get an icon and number. The first one takes slot one, and
            // every later one is drawn at the same slot two position.
            for (int t = 0; t < heroes[0].elements.length; t++) {
              if (heroes[0].elements[t] > 0) {
                if (!isFirst) {
                  UiUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                      * UiUtil.font.stringWidth("宠") + 7, listY + 2,
                      Graphics.LEFT | Graphics.TOP, 0);
                  // attributeIcons width / 4 is used as one icon's width, so the spacing expects
                  // the sheet to be four frames across. The number is drawn 2 pixels right of its
                  // icon.
                  UiUtil.drawNumber(g, heroes[0].elements[t], listX
                      + 4 * UiUtil.font.stringWidth("宠") + 7
                      + attributeIcons.getWidth() / 4 + 2, listY + 2,
                      backImage, 7, 11,
                      Graphics.LEFT | Graphics.TOP);
                  isFirst = true;

                } else {
                  UiUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                              * UiUtil.font.stringWidth("宠") + 7
                              + attributeIcons.getWidth() / 4 + 2 + 7
                              + 3, listY + 2, Graphics.LEFT | Graphics.TOP,
                      0);
                  UiUtil.drawNumber(g, heroes[0].elements[t], listX + 4
                          * UiUtil.font.stringWidth("宠") + 7
                          + attributeIcons.getWidth() / 4 + 2 + 7 + 3
                          + attributeIcons.getWidth() / 4 + 2, listY + 2,
                      backImage, 7, 11, Graphics.LEFT | Graphics.TOP);
                }
              }

            }

            g.drawImage(avatarImage, listX + 2, listY + 2 + UiUtil.lineHeight + 1,
                Graphics.LEFT | Graphics.TOP);
            UiUtil.drawNumber(g, heroes[0].stats[0], listX + 2
                + avatarImage.getWidth() + 5,
                listY + 2 + UiUtil.lineHeight + 1, backImage, 7, 11,
                Graphics.LEFT | Graphics.TOP);

            if (screenWidth >= 176) {
              UiUtil.drawFrame(g, buttonGlyphs, 24, 11, 0, listX + 2
                  + avatarImage.getWidth() + 5 + 24, listY + 2
                  + UiUtil.lineHeight + 1, Graphics.LEFT
                  | Graphics.TOP, 0);
              UiUtil.drawNumber(g, heroes[0].stats[3], listX + avatarImage.getWidth()
                  + 5 + 72 + 1, listY + 2 + UiUtil.lineHeight + 2, cursorImage,
                  7, 10, Graphics.RIGHT | Graphics.TOP);
              // Cuts the 5x10 cell at x 70 of cursorImage and places it between the right-aligned
              // stats[3] and the left-aligned stats[16], so the two numbers sit either side of it.
              g.drawRegion(cursorImage, 70, 0, 5, 10, 0, listX + 2
                  + avatarImage.getWidth() + 5 + 72 + 2, listY + 2
                  + UiUtil.lineHeight + 2, Graphics.LEFT | Graphics.TOP);
              UiUtil.drawNumber(g, heroes[0].stats[16], listX + 2
                  + avatarImage.getWidth() + 5 + 72 + 2 + 9, listY + 2
                  + UiUtil.lineHeight + 2, cursorImage, 7, 10,
                  Graphics.LEFT | Graphics.TOP);
            }
          } else {
            g.drawString(npmInfo[i + scrollOffset - 1].name,
                listX + 2, listY + 2 + i * 43, Graphics.LEFT
                    | Graphics.TOP);

            // The compact layout puts element icons on the second line and the avatar with
            // stats[0] on the first. The wide layout does the reverse and also shows stats[1] and
            // stats[2].
            if (screenWidth < 176) {
              boolean isFirst = false;// 是否已画出第一个图标
              for (int t = 0; t < npmInfo[i + scrollOffset - 1].elements.length; t++) {
                if (npmInfo[i + scrollOffset - 1].elements[t] > 0) {
                  if (!isFirst) {
                    UiUtil.drawFrame(g, attributeIcons, 14, 14, t,
                        listX + 2, listY + 2 + UiUtil.lineHeight + 1 + i
                            * 43, Graphics.LEFT | Graphics.TOP,
                        0);

                    UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].elements[t], listX
                        + 2 + attributeIcons.getWidth() / 4 + 2, listY + 2
                        + UiUtil.lineHeight + 1 + i * 43,
                        backImage, 7, 11, Graphics.LEFT | Graphics.TOP);
                    isFirst = true;
                  } else {
                    UiUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 2
                            + attributeIcons.getWidth() / 4 + 2 + 7 + 3,
                        listY + 2 + UiUtil.lineHeight + 1 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].elements[t],
                        listX + 2 + attributeIcons.getWidth()
                            / 4 + 2 + 7 + 3 + attributeIcons.getWidth()
                            / 4 + 2, listY + 2 + UiUtil.lineHeight + 1
                            + i * 43, backImage, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                  }
                }
              }

              g.drawImage(avatarImage, listX + 4
                  * UiUtil.font.stringWidth("宠") + 7, listY
                  + 2 + i * 43, Graphics.LEFT
                  | Graphics.TOP);

              UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].stats[0], listX + 4
                  * UiUtil.font.stringWidth("宠") + 7
                  + avatarImage.getWidth() + 5, listY + 2
                  + i * 43, backImage, 7, 11,
                  Graphics.LEFT | Graphics.TOP);

            } else {
              boolean isFirst = false;// 是否已画出第一个图标
              for (int t = 0; t < npmInfo[i + scrollOffset - 1].elements.length; t++) {
                if (npmInfo[i + scrollOffset - 1].elements[t] > 0) {
                  if (!isFirst) {
                    UiUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                                * UiUtil.font.stringWidth("宠") + 7,
                        listY + 2 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].elements[t], listX
                            + 4 * UiUtil.font.stringWidth("宠") + 7
                            + attributeIcons.getWidth() / 4 + 2,
                        listY + 2 + i * 43, backImage, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                    isFirst = true;
                  } else {
                    UiUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                                * UiUtil.font.stringWidth("宠") + 7
                                + attributeIcons.getWidth() / 4 + 2 + 7
                                + 3,
                        listY + 2 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].elements[t],
                        listX + 4 * UiUtil.font.stringWidth("宠") + 7
                            + attributeIcons.getWidth() / 4 + 2 + 7 + 3
                            + attributeIcons.getWidth() / 4 + 2,
                        listY + 2 + i * 43, backImage, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                  }
                }
              }

              g.drawImage(avatarImage, listX + 2, listY + 2 + UiUtil.lineHeight
                  + 1 + i * 43, Graphics.LEFT | Graphics.TOP);

              UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].stats[0], listX + 2
                  + avatarImage.getWidth() + 5,
                  listY + 2 + UiUtil.lineHeight + 1 + i * 43, backImage, 7,
                  11, Graphics.LEFT | Graphics.TOP);

              UiUtil.drawFrame(g, buttonGlyphs, 24, 11, 0, listX + 2
                  + avatarImage.getWidth() + 5 + 24, listY + 2
                  + UiUtil.lineHeight + 1 + i * 43, Graphics.LEFT | Graphics.TOP,
                  0);
              UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].stats[1], listX + avatarImage.getWidth()
                  + 5 + 72 + 1, listY + 2 + UiUtil.lineHeight + 2 + i * 43,
                  cursorImage, 7, 10, Graphics.RIGHT | Graphics.TOP);
              g.drawRegion(cursorImage, 70, 0, 5, 10, 0, listX + 2
                      + avatarImage.getWidth() + 5 + 72 + 2, listY + 2
                      + UiUtil.lineHeight + 2 + i * 43,
                  Graphics.LEFT | Graphics.TOP);
              UiUtil.drawNumber(g, npmInfo[i + scrollOffset - 1].stats[2], listX
                  + 2 + avatarImage.getWidth() + 5 + 72 + 2 + 9, listY + 2
                  + UiUtil.lineHeight + 2 + i * 43, cursorImage, 7, 10,
                  Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      }
      // arrowOffset pushes both arrows outward, away from the list.
      if (scrollOffset > 0) {
        UiUtil.drawFrame(g, arrowImage, 10, 7, 0, screenWidth / 2, listY
                - 4 - arrowOffset, Graphics.BOTTOM | Graphics.HCENTER,
            0);
      }
      // The down arrow shows while the selected absolute row is not the last one. At width 176 it
      // sits at 33 + 129 = 162, just below the third box.
      if (selectedRow + scrollOffset < lineNum - 1) {
        UiUtil.drawFrame(g, arrowImage, 10, 7, 1, screenWidth / 2, listY
            + 129 + arrowOffset, Graphics.TOP | Graphics.HCENTER,
            0);
      }

      if (helpMode == 4) {

        // The box starts at y 57 and holds three text lines with 7 pixels above and below. Text
        // starts at 64, and the exit prompt takes the third line.
        drawDialogBox(g, 20, 57, screenWidth - 40, 3 * UiUtil.lineHeight
            + 14);

        g.setColor(0x000000);
        String[] description1 = UiUtil.wrapText(description, screenWidth - 50);
        for (int i = 0; i < description1.length; i++) {
          g.drawString(description1[i], screenWidth / 2, 64
              + i * UiUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);

        }
        g.setColor(0xff0000);
        g.drawString("任意键退出", screenWidth / 2, 64 + 2
            * UiUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
      } else if (helpMode == 3) {
        int fusionIndex = GameData.indexOfFormat(shopItems[cursorCol + cursorIndex][0]);
        drawDialogBox(g, 20, 57, screenWidth - 40, 3 * UiUtil.lineHeight
            + 14);

        g.setColor(0x000000);
        g.drawString("习得技能?", screenWidth / 2, 64,
            Graphics.HCENTER | Graphics.TOP);
        // On the listed device models the 是 and 否 labels swap sides.
        if (Device.model.equals("E2")|| Device.model.equals("E398")|| Device
            .model.equals("L6")|| Device.model.equals("L7")
            || Device.model.equals("K1")|| Device.model.equals("V8")) {
          g.drawString("否", 28, 64 + 2 * UiUtil.lineHeight,
              Graphics.LEFT | Graphics.TOP);
          g.drawString("是", screenWidth - 28, 64 + 2
              * UiUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
        } else {
          g.drawString("是", 28, 64 + 2 * UiUtil.lineHeight,
              Graphics.LEFT | Graphics.TOP);
          g.drawString("否", screenWidth - 28, 64 + 2
              * UiUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
        }

        g.setColor(0xff0000);
        UiUtil.drawBorderedString(g, SkillData.names[fusionIndex], screenWidth / 2,
            64 + UiUtil.lineHeight, 0xff0000, 0xfff260,
            Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Nothing is drawn until shopItems is set. Unlike drawPanel, this writes the listX and listY
   * fields.
   */
  private void drawShop(Graphics g) {
    if (shopItems == null) {
      return;
    }
    int panelHeight;
    if( screenWidth < 176) {
      listX = 4;
      listY = 5;
      panelHeight = screenHeight - 10;
    } else {
      listX = 12;
      listY = 25;
      panelHeight = 171;
    }
    g.setColor(0x000000);
    byte lw = (byte) UiUtil.lineHeight;
    rowCount = 4;
    for (int i = 0; i < rowCount; i++) {
      if (i >= shopItems.length) {
        continue;
      }
      // actionType picks the lookup tables: 1 uses item names, 2 uses equipment names.
      if (actionType == 1) {
        if (i == cursorIndex) {
          UiUtil.drawBorderedString(g, GameData.itemNames[GameData
                  .indexOfItem(shopItems[cursorCol
                      + i][0])], 16,
              listY + i
                  * lw, 0xfbe865, 0xdb882e, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(GameData.itemNames[GameData.indexOfItem(shopItems[cursorCol
              + i][0])], 16, listY + i * lw,
              Graphics.LEFT | Graphics.TOP);
        }
      } else if (actionType == 2) {
        if (i == cursorIndex) {
          UiUtil.drawBorderedString(g, EquipData.names[GameData
                  .indexOfEquip(shopItems[cursorCol + i][0])], 16,
              listY + i
                  * lw, 0xfbe865, 0xdb882e, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(EquipData.names[GameData
              .indexOfEquip(shopItems[cursorCol + i][0])], 16, listY
              + i * lw, Graphics.LEFT | Graphics.TOP);

        }
      }
    }
    g.setColor(0x000000);
    // The < and > marks flank the quantity on the selected row.
    g.drawString("<", screenWidth - 23 - 10, listY + cursorIndex
        * UiUtil.lineHeight, Graphics.TOP | Graphics.HCENTER);
    g.drawString(">", screenWidth - 2 - 10, listY + cursorIndex
        * UiUtil.lineHeight, Graphics.TOP | Graphics.HCENTER);

    g.setColor(0xff0000);
    g.drawString("" + quantity, screenWidth - 8 - 10,
        listY + cursorIndex * UiUtil.lineHeight, Graphics.RIGHT
            | Graphics.TOP);

    g.setColor(0x86bde7);
    g.fillRoundRect(listX, listY + 5 * UiUtil.lineHeight + 2, screenWidth
            - 2 * listX, panelHeight - (listY + 5 * UiUtil.lineHeight + 3), 4, 4);
    g.drawRoundRect(listX, listY + 5 * UiUtil.lineHeight + 2, screenWidth
            - 2 * listX, panelHeight - (listY + 5 * UiUtil.lineHeight + 3), 4, 4);
    g.setColor(0xc74d27);
    g.drawString("金钱:" + GameData.money2, listX, listY + 4 * UiUtil.lineHeight + 1,
        Graphics.LEFT | Graphics.TOP);

    // Quantity 0 shows the unit price. Otherwise the total is price * quantity, e.g. 30 * 4 shows
    // 120.
    if (this.quantity == 0) {
      g.drawString("单价:" + shopItems[cursorCol + cursorIndex][1],
          screenWidth / 2 + 12, listY + 4 * UiUtil.lineHeight + 1, Graphics.LEFT
              | Graphics.TOP);
    } else {
      g.drawString("总价:" + shopItems[cursorCol + cursorIndex][1]
              * this.quantity, screenWidth / 2 + 12,
          listY + 4 * UiUtil.lineHeight + 1, Graphics.LEFT | Graphics.TOP);
    }

    g.setColor(0x000000);
    if (actionType == 1) {
      if (actionMode == 0) {

        StringBuffer sb = new StringBuffer();
        // A price of 0 or below marks the item as not for sale.
        if (shopItems[cursorCol + cursorIndex][1] > 0) {
          sb.append(GameData.itemDescs[GameData.indexOfItem(shopItems[cursorCol
              + cursorIndex][0])]);
        } else {
          sb.append(GameData.itemDescs[GameData.indexOfItem(shopItems[cursorCol
              + cursorIndex][0])]
              + "(非卖品)");
        }
        if (actionType == 1 && ownedCounts[cursorCol + cursorIndex] > 0) {
          sb.append("(已拥有" + ownedCounts[cursorCol + cursorIndex] + "个)");
        }

        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }

        infoPanel.addText(sb.toString(), screenWidth
                - 24, null, 0);
        // Example in the wide layout with a 16-pixel line height: top = 25 + 80 + 3 = 108 and
        // height = 171 - 108 = 63, so 3 lines fit.
        infoPanel.setBounds(listX + 2, listY + 5 * UiUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3))
                / UiUtil.lineHeight);
        infoPanel.paint(g, infoPanel, cursorOffset, true,
            true);

      }
    } else if (actionType == 2) {
      if (actionMode == 0) {
        StringBuffer sb = new StringBuffer();
        sb.append(EquipData.descriptions[GameData
            .indexOfEquip(shopItems[cursorCol + cursorIndex][0])]);

        if (actionType == 2 && ownedCounts[cursorCol + cursorIndex] > 0) {
          sb.append("(已拥有" + ownedCounts[cursorCol + cursorIndex] + "个)");
        }

        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }

        infoPanel.addText(sb.toString(), screenWidth
                - 24, null, 0);
        infoPanel.setBounds(listX + 2, listY + 5 * UiUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3))
                / UiUtil.lineHeight);
        infoPanel.paint(g, infoPanel, cursorOffset, true, true);
      }
    }
    // actionMode 1 replaces the description with the buy confirmation. actionMode 2 skips the text
    // panel and draws the full-bag message directly.
    if (actionMode != 0) {
      if (actionMode == 1) {
        StringBuffer sb = new StringBuffer();
        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }
        // The same product, price * quantity, picks between the buy prompt and the offer to buy
        // money. A total equal to money2 still counts as affordable.
        if (shopItems[cursorCol + cursorIndex][1] * quantity <= GameData.money2) {

          sb.append("是否买入？");
        } else {
          sb.append("当前金钱不足，是否购买金钱？");
        }
        infoPanel.addText(sb + "", screenWidth - 24, null,
            0);
        infoPanel.setBounds(listX + 2, listY + 5 * UiUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * UiUtil.lineHeight + 3))
                / UiUtil.lineHeight);
        infoPanel.paint(g, infoPanel, cursorOffset, true,
            true);

      }
    }

    if (actionMode == 2) {
      g.setColor(0xc24b27);
      String ss = "背包已满或物品数量达到上限";
      // The message is split at CRLF, then wrapped to screenWidth - 40.
      String[] arr = UiUtil.splitText(ss, "\r\n",screenWidth - 40);
      for (int i = 0; i < arr.length; i++) {
        g.drawString(arr[i], listX + 2, listY + 5 * UiUtil.lineHeight + 3 + UiUtil.lineHeight * i,Graphics.LEFT | Graphics.TOP);
      }
    }

  }


}
