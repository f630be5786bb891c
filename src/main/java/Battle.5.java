import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {
   public byte state;
   public byte battlePhase;
   public byte count;
   private String[] unitNames;
   private short[][] effectTable;
   private boolean active = false;
   public byte attack;
   public static byte battleTick;
   private byte blinkPhase;
   public String[] labels;
   public short elapsed;
   public String[] itemNames;
   public byte flags;
   /**
    * Screen positions of enemies, indexed by enemy index (target - 10).
    */
   private short[] unitX = null;
   private short[] unitY = null;
   /**
    * Screen positions of player units, indexed by player slot.
    */
   private short[] slotX;
   private short[] slotY;
   public Unit[] playerUnits;
   public byte activeSlot;
   public byte actedCount;
   public byte actionType;
   public short[][] actionTable;
   private byte actionKind;
   /**
    * Rows per page in the skill and item lists.
    */
   public byte maxTurns = 3;
   public byte flags2;
   private int fillColor = 16777215;
   private int shadowColor = 556710;
   public Unit[] enemyUnits;
   private Image backgroundImage;
   private Image digitSheet;
   private Image arrowImage;
   private Image fingerImage;
   private Image barImage;
   private int originX = 0;

   // Enemy targets are stored as enemy index + 10, player targets as the plain slot index.
   private void render(Graphics g) {
      if (!this.active) {
         return;
      }

      for(int i = 0; i < this.playerUnits.length; ++i) {
         // Only units with stats[3] > 0 get bars and numbers.
         if (this.playerUnits[i] != null && this.playerUnits[i].stats[3] > 0) {
            g.setColor(16273424);
            Unit unit = this.playerUnits[i];
            Image digits = this.barImage;
            // Each slot is offset by half of the width right of originX. For example, a width of
            // 176 and originX 0 put slot 0 at x 0 and slot 1 at x 88.
            int barX = this.originX + (GameConfig2.screenSize[0] - this.originX) / 2 * i;
            int barY = GameConfig2.screenSize[1] - 17;
            // The bar fill is scaled to 18 px with integer division, so stats[16] must be
            // non-zero. For example, 45 of 90 gives 9 and 1 of 90 gives 0.
            short hpWidth = (short)(unit.stats[3] * 18 / unit.stats[16]);
            short mpWidth = (short)(unit.stats[5] * 18 / unit.stats[17]);
            int mpY = barY + 10;
            g.setColor(3711940);
            g.fillRect(barX, barY, 20, 6);
            g.fillRect(barX - 1, barY + 1, 22, 4);
            g.setColor(7083794);
            g.fillRect(barX, barY + 1, 20, 4);
            g.setColor(10619916);
            g.fillRect(barX, barY + 2, 20, 2);
            g.setColor(3711940);
            g.fillRect(barX, mpY, 20, 6);
            g.fillRect(barX - 1, mpY + 1, 22, 4);
            g.setColor(1590416);
            g.fillRect(barX, barY + 1 + 10, 20, 4);
            g.setColor(3116750);
            g.fillRect(barX, barY + 2 + 10, 20, 2);
            // A zero width skips the fill, so an empty bar shows only its frame. Each line runs
            // from barX to barX + 1 + width, so a full 18 covers all 20 px inside the frame.
            if (hpWidth > 0) {
               g.setColor(14692128);
               g.drawLine(barX, barY + 1, barX + 1 + hpWidth, barY + 1);
               g.drawLine(barX, barY + 3, barX + 1 + hpWidth, barY + 3);
               g.drawLine(barX, barY + 4, barX + 1 + hpWidth, barY + 4);
               g.setColor(16445168);
               g.drawLine(barX, barY + 2, barX + 1 + hpWidth, barY + 2);
            }

            if (mpWidth > 0) {
               g.setColor(2670832);
               g.drawLine(barX, mpY + 1, barX + 1 + mpWidth, mpY + 1);
               g.drawLine(barX, mpY + 3, barX + 1 + mpWidth, mpY + 3);
               g.drawLine(barX, mpY + 4, barX + 1 + mpWidth, mpY + 4);
               g.setColor(16445168);
               g.drawLine(barX, mpY + 2, barX + 1 + mpWidth, mpY + 2);
            }

            // The numbers start at barX + 24, just right of the 22 px outer frame.
            Painter.drawNumber(g, unit.stats[3], barX + 24, barY, digits, 7, 10, 16 | 4);
            Painter.drawNumber(g, unit.stats[5], barX + 24, barY + 8, digits, 7, 10, 16 | 4);
         }
      }

      // The command menu appears only on the first sub-screen of phase 1.
      if (this.battlePhase == 1 && this.count == 0) {
         String[] commands = new String[]{"\u653b\u51fb", "\u9632\u5fa1", "\u5492\u672f", "\u7269\u54c1", "\u6355\u6349", "\u9003\u8dd1", "\u79d2\u6740", "\u653b\u51fb", "\u6280\u80fd", "\u4f11\u606f", "\u9632\u5fa1"};
         int rowHeight = Painter.lineHeight + 4;
         // The menu's left edge leaves room for the reference string plus a 6 px margin at the
         // right edge.
         int menuX = GameConfig2.screenSize[0] - Painter.font.stringWidth("\u653b\u51fb\u529b") - 6;

         // All four row frames are drawn even when fewer commands follow.
         for(int row = 0; row < 4; ++row) {
            g.setColor(14219512);
            g.fillRoundRect(menuX, 34 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 1, rowHeight, 6, 6);
            g.setColor(7352464);
            g.drawRoundRect(menuX, 34 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 1, rowHeight, 6, 6);
            g.setColor(5820664);
            g.fillRoundRect(menuX + 2, 36 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 5, rowHeight - 4, 4, 4);
            g.drawRoundRect(menuX + 2, 36 + rowHeight * row, GameConfig2.screenSize[0] - menuX - 5, rowHeight - 4, 4, 4);
         }

         // A nonzero slot always shows commands 7 to 10. Slot 0 shows a four-row window starting
         // at battleTick.
         if (this.activeSlot > 0) {
            for(int row = 0; row < 4; ++row) {
               if (this.attack == row + 7) {
                  // The selected command is drawn in red with a white outline, and the others in
                  // plain black.
                  Painter.drawText(g, commands[this.attack], menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 16711680, 16777215, 17);
               } else {
                  g.setColor(0);
                  g.drawString(commands[row + 7], menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 17);
               }
            }
         } else {
            for(int row = 0; row < 4; ++row) {
               if (this.attack == row + battleTick) {
                  Painter.drawText(g, commands[this.attack], menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 16711680, 16777215, 17);
               } else {
                  g.setColor(0);
                  g.drawString(commands[row + battleTick], menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 36 + rowHeight * row, 17);
               }
            }

            // The down arrow shows while attack < 6, and the up arrow while attack > 0. blinkPhase
            // moves them in opposite directions.
            if (this.attack < 6) {
               Painter.drawFrame(g, this.arrowImage, 10, 7, 1, menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 34 + (rowHeight << 2) + this.blinkPhase, 17, 0);
            }

            if (this.attack > 0) {
               Painter.drawFrame(g, this.arrowImage, 10, 7, 0, menuX + 3 + Painter.font.stringWidth("\u653b\u51fb\u529b") / 2, 34 - this.blinkPhase, 33, 0);
            }
         }
      }

      // Every player unit's offset is reset before the active one is lifted by 5 px. Without the
      // reset, a unit that acted earlier would stay raised.
      if (this.battlePhase == 1) {
         for(int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i] != null) {
               this.playerUnits[i].offsetY = 0;
            }
         }

         this.playerUnits[GameMain.screen.battleScreen.battle.activeSlot].offsetY = -5;
         // The count sub-screens are 0 for the command menu, 1 and 4 for an enemy target, 2 for
         // the skill list, 21 for a skill target, 3 for the item list and 31 for an item target.
         if (this.count == 0) {
            if (GameMain.screen.battleScreen.battle.currentIndex == 0) {
               GraphicsHelper.setMode(1);
            } else {
               GraphicsHelper.setMode(3);
            }

            drawTitleBar(g);
            // A dead active unit gets only a notice, and nothing else on this sub-screen is drawn.
            if (this.playerUnits[this.activeSlot].stats[3] <= 0) {
               Painter.drawText(g, this.playerUnits[this.activeSlot].name + "\u6b7b\u4ea1", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               return;
            }

            String message = this.playerUnits[this.activeSlot].name + "\u5f00\u59cb\u653b\u51fb";
            // Text wider than the screen is wrapped by drawWrapped instead of being centred.
            if (Painter.font.stringWidth(message) > GameConfig2.screenSize[0]) {
               RandomUtil.drawWrapped(g, message, 2);
               return;
            }

            Painter.drawText(g, message, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
         } else if (this.count == 1) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            // With several targets only fingers are drawn, and the name and health panel are
            // skipped.
            if (this.playerUnits[this.activeSlot].targets.length > 1) {
               for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].drawMode == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - 2 * this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].spriteHeight + this.blinkPhase, 33);
                  }
               }

               return;
            }

            // If the single target cannot be shown, the first enemy with vitals[1] > 0 whose
            // controller is available is chosen instead. If none qualifies, the old target is
            // kept.
            if (!this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].available || this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[1] <= 0) {
               for(int i = 0; i < this.enemyUnits.length; ++i) {
                  if (this.enemyUnits[i].vitals[1] > 0 && this.enemyUnits[i].controller.available) {
                     this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                     break;
                  }
               }
            }

            int iconDrawn = 0;

            // Only positive damage entries get an icon, using 14x14 frame "slot". The first one
            // sits at the base x, and every later one is drawn 31 px right of it.
            for(int slot = 0; this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages != null && slot < this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages.length; ++slot) {
               if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot] > 0) {
                  if (iconDrawn == 0) {
                     Painter.drawFrame(g, this.backgroundImage, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30, Painter.lineHeight + 5, 16 | 4, 0);
                     Painter.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot], GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + this.backgroundImage.getWidth() / 4 + 3, Painter.lineHeight + 7, this.digitSheet, 7, 11, 16 | 4);
                     iconDrawn = 1;
                  } else {
                     Painter.drawFrame(g, this.backgroundImage, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + 16 + 15, Painter.lineHeight + 5, 16 | 4, 0);
                     Painter.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot], GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + 16 + 15 + this.backgroundImage.getWidth() / 4 + 3, Painter.lineHeight + 7, this.digitSheet, 7, 11, 16 | 4);
                  }
               }
            }

            // Either tag appears only when the advantage is at least 10 or at most -10. It starts
            // 5 px right of the centred title, which is half the title width past the screen
            // centre.
            int advantage = elementAdvantage(this.playerUnits[this.activeSlot], this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10]);
            Painter.drawText(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
            if (advantage >= 10) {
               Painter.drawText(g, "[\u514b]", GameConfig2.screenSize[0] / 2 + Painter.font.stringWidth(this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, 16 | 4);
            } else if (advantage <= -10) {
               Painter.drawText(g, "[\u88ab\u514b]", GameConfig2.screenSize[0] / 2 + Painter.font.stringWidth(this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, 16 | 4);
            }

            // The finger is anchored HCENTER|BOTTOM (33) above the sprite. drawMode 0 measures by
            // image height, other modes by spriteHeight, and blinkPhase makes it bob.
            if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].drawMode == 0) {
               g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].image.getHeight() + this.blinkPhase, 33);
            } else {
               g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].spriteHeight + this.blinkPhase, 33);
            }

            drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
         } else if (this.count == 4) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            if (this.playerUnits[this.activeSlot].stats[3] > 0) {
               boolean hasTarget = true;
               // A missing target list, or a first target that is a player slot (< 10), leaves
               // only the title bar on screen.
               if (this.playerUnits[this.activeSlot].targets == null || this.playerUnits[this.activeSlot].targets[0] < 10) {
                  return;
               }

               // This retarget checks only vitals[1], not availability. If every enemy is down,
               // hasTarget turns false and no name or finger is drawn.
               if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[1] <= 0) {
                  boolean found = false;

                  for(int i = 0; i < this.enemyUnits.length; ++i) {
                     if (this.enemyUnits[i].vitals[1] > 0) {
                        this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     hasTarget = false;
                  }
               }

               if (hasTarget) {
                  Painter.drawText(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10] + " \u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].drawMode == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[0] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[0] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].spriteHeight + this.blinkPhase, 33);
                  }

                  drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
               }
            }
         } else if (this.count == 2) {
            GraphicsHelper.setMode(3);
            int rowHeight = Painter.lineHeight + 1;
            // With no skills, only a notice at x 82 is drawn, without the panel.
            if (this.playerUnits[this.activeSlot].skills == null) {
               Painter.drawText(g, "\u6ca1\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd", 82, 8, this.fillColor, this.shadowColor, 17);
               return;
            }

            int panelX;
            int panelY;
            int panelWidth;
            // The panel layout has three width bands: at least 240, above 176, and everything
            // else.
            if (GameConfig2.screenSize[0] >= 240) {
               panelX = 40;
               panelY = 70;
               panelWidth = 160;
            } else if (GameConfig2.screenSize[0] > 176) {
               panelX = 8;
               panelY = 30;
               panelWidth = 160;
            } else {
               panelX = 4;
               panelY = 10;
               panelWidth = 120;
            }

            drawPanel(g, panelX, panelY, panelWidth, 107);
            g.setColor(6679799);
            // The box height is 127 - (30 + 3 * rowHeight) - 8. For example, rowHeight 13 gives
            // 127 - 69 - 8 = 50.
            g.fillRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            g.setColor(2207479);
            g.drawRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            if (this.playerUnits[this.activeSlot].skills != null) {
               // The list is paged with maxTurns rows per page, and flags2 is the page. The entry
               // shown is row + flags2 * maxTurns, so maxTurns 3 and flags2 1 show entries 3 to 5.
               for(int row = 0; row < this.maxTurns; ++row) {
                  // The highlighted row is actedCount within the page.
                  if (this.actedCount % this.maxTurns == row) {
                     g.setColor(16711680);
                     g.drawString(MonsterData.names[GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[row + this.flags2 * this.maxTurns])], panelX + 3, panelY + 10 + rowHeight * row, 16 | 4);
                     g.setColor(16777215);
                     // The second column starts five reference glyphs plus 1 px right of the name.
                     g.drawString("\u6c14: " + MonsterData.auras[GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[row + this.flags2 * this.maxTurns])], panelX + 3 + 5 * Painter.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, 16 | 4);
                  } else {
                     g.setColor(16777215);
                     g.drawString(MonsterData.names[GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[row + this.flags2 * this.maxTurns])], panelX + 3, panelY + 10 + rowHeight * row, 16 | 4);
                     g.drawString("\u6c14: " + MonsterData.auras[GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[row + this.flags2 * this.maxTurns])], panelX + 3 + 5 * Painter.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, 16 | 4);
                  }

                  // The loop stops after the last entry is drawn, so a short last page shows fewer
                  // rows.
                  if (row + this.flags2 * this.maxTurns >= this.playerUnits[this.activeSlot].skills.length - 1) {
                     break;
                  }
               }
            }

            // The description follows skillIndex, not the highlighted row.
            RandomUtil.drawTextBox(g, Painter.wrapText(MonsterData.descriptions[GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[this.playerUnits[this.activeSlot].skillIndex])], panelWidth - 12), panelX + 7, panelY + 10 + rowHeight * 3 + 2, panelWidth - 12, 20, 1, 0, null, true);
         } else if (this.count == 21) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            g.setColor(this.fillColor);
            if (this.playerUnits[this.activeSlot].skills != null) {
               int skillId = GameSaveData.indexOfFormat(this.playerUnits[this.activeSlot].skills[this.playerUnits[this.activeSlot].skillIndex]);
               String title;
               // Kind 2 targets enemies through the +10 encoding. Kinds 0 and 1 use targets
               // directly as player slots.
               if (MonsterData.kinds[skillId] == 2) {
                  if (this.playerUnits[this.activeSlot].stats[3] <= 0) {
                     return;
                  }

                  // A single target gets its name and info. Several targets get one fixed title,
                  // with a finger over each.
                  if (this.playerUnits[this.activeSlot].targets.length == 1) {
                     if (this.playerUnits[this.activeSlot].targets[0] >= 10 && (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[1] <= 0 || !this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].available)) {
                        for(int i = 0; i < this.enemyUnits.length; ++i) {
                           if (this.enemyUnits[i].vitals[1] > 0 && this.enemyUnits[i].available) {
                              this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                              break;
                           }
                        }
                     }

                     title = this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10];
                     int iconDrawn = 0;

                     for(int slot = 0; this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages != null && slot < this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages.length; ++slot) {
                        if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot] > 0) {
                           if (iconDrawn == 0) {
                              Painter.drawFrame(g, this.backgroundImage, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30, Painter.lineHeight + 5, 16 | 4, 0);
                              Painter.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot], GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + this.backgroundImage.getWidth() / 4 + 3, Painter.lineHeight + 7, this.digitSheet, 7, 11, 16 | 4);
                              iconDrawn = 1;
                           } else {
                              Painter.drawFrame(g, this.backgroundImage, 14, 14, slot, GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + 16 + 15, Painter.lineHeight + 5, 16 | 4, 0);
                              Painter.drawNumber(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].damages[slot], GameConfig2.screenSize[0] - 2 * this.backgroundImage.getWidth() / 4 - 30 + 16 + 15 + this.backgroundImage.getWidth() / 4 + 3, Painter.lineHeight + 7, this.digitSheet, 7, 11, 16 | 4);
                           }
                        }
                     }

                     int advantage = elementAdvantage(this.playerUnits[this.activeSlot], this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10]);
                     Painter.drawText(g, title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                     if (advantage >= 10) {
                        Painter.drawText(g, "[\u514b]", GameConfig2.screenSize[0] / 2 + Painter.font.stringWidth(title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, 16 | 4);
                     } else if (advantage <= -10) {
                        Painter.drawText(g, "[\u88ab\u514b]", GameConfig2.screenSize[0] / 2 + Painter.font.stringWidth(title + "(\u7b49\u7ea7" + this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[0] + ")") / 2 + 5, 2, this.fillColor, 16711680, 16 | 4);
                     }

                     drawHealthBars(g, this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10], 20);
                  } else {
                     title = "\u5168\u4f53\u653b\u51fb";
                     Painter.drawText(g, title, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  }

                  for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                     if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].drawMode == 0) {
                        g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                     } else {
                        g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].spriteHeight + this.blinkPhase, 33);
                     }
                  }
               } else if (MonsterData.kinds[skillId] == 1 || MonsterData.kinds[skillId] == 0) {
                  // The title names the player unit at the first target slot.
                  title = this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].name;
                  if (Painter.font.stringWidth(title) <= GameConfig2.screenSize[0]) {
                     Painter.drawText(g, title, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
                  } else {
                     RandomUtil.drawWrapped(g, title, 2);
                  }

                  for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                     g.drawImage(this.fingerImage, this.slotX[this.playerUnits[this.activeSlot].targets[t]], this.slotY[this.playerUnits[this.activeSlot].targets[t]] - this.playerUnits[this.playerUnits[this.activeSlot].targets[t]].spriteHeight + this.blinkPhase, 33);
                  }
               }
            }
         } else if (this.count == 3) {
            GraphicsHelper.setMode(3);
            int rowHeight = Painter.lineHeight + 2;
            // With no item table, only a notice is drawn. Each row is [item id, count], and the
            // count is shown as "X" + count.
            if (this.actionTable == null) {
               Painter.drawText(g, "\u6ca1\u6709\u4efb\u4f55\u9053\u5177", GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               return;
            }

            int panelX;
            int panelY;
            int panelWidth;
            if (GameConfig2.screenSize[0] >= 240) {
               panelX = 40;
               panelY = 70;
               panelWidth = 160;
            } else if (GameConfig2.screenSize[0] > 176) {
               panelX = 8;
               panelY = 30;
               panelWidth = 160;
            } else {
               panelX = 4;
               panelY = 10;
               panelWidth = 120;
            }

            drawPanel(g, panelX, panelY, panelWidth, 107);
            g.setColor(6679799);
            g.fillRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            g.setColor(2207479);
            g.drawRoundRect(panelX + 6, panelY + 10 + rowHeight * 3, panelWidth - 12, 127 - (30 + rowHeight * 3) - 8, 6, 6);
            if (this.actionTable != null) {
               // Item paging works like the skill list: row + flags2 * maxTurns, with actionType
               // within the page highlighted.
               for(int row = 0; row < this.maxTurns; ++row) {
                  if (this.actionType % this.maxTurns == row) {
                     g.setColor(16711680);
                     g.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(this.actionTable[row + this.flags2 * this.maxTurns][0])], panelX + 3, panelY + 10 + rowHeight * row, 16 | 4);
                     g.setColor(16777215);
                     g.drawString("X" + this.actionTable[row + this.flags2 * this.maxTurns][1], panelX + 3 + 5 * Painter.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, 16 | 4);
                  } else {
                     g.setColor(16777215);
                     g.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(this.actionTable[row + this.flags2 * this.maxTurns][0])], panelX + 3, panelY + 10 + rowHeight * row, 16 | 4);
                     g.drawString("X" + this.actionTable[row + this.flags2 * this.maxTurns][1], panelX + 3 + 5 * Painter.font.stringWidth("\u4f73") + 1, panelY + 10 + rowHeight * row, 16 | 4);
                  }

                  if (row + this.flags2 * this.maxTurns >= this.actionTable.length - 1) {
                     break;
                  }
               }
            }

            // The item description uses actionType as an absolute index and a box 30 px narrower
            // than the skill one.
            RandomUtil.drawTextBox(g, Painter.wrapText(GameSaveData.itemInfos[GameSaveData.indexOfItem(this.actionTable[this.actionType][0])], panelWidth - 30), panelX + 15, panelY + 10 + rowHeight * 3 + 2, panelWidth - 30, 20, 1, 0, null, false);
         } else if (this.count == 31) {
            GraphicsHelper.setMode(3);
            drawTitleBar(g);
            // A target below 10 is a player slot, so slotX and slotY are used and no enemy lookup
            // is made.
            if (this.playerUnits[this.activeSlot].targets[0] < 10) {
               String targetName = this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].name;
               if (Painter.font.stringWidth(targetName) <= GameConfig2.screenSize[0]) {
                  Painter.drawText(g, targetName, GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               } else {
                  RandomUtil.drawWrapped(g, targetName, 2);
               }

               g.drawImage(this.fingerImage, this.slotX[this.playerUnits[this.activeSlot].targets[0]], this.slotY[this.playerUnits[this.activeSlot].targets[0]] - this.playerUnits[this.playerUnits[this.activeSlot].targets[0]].spriteHeight + this.blinkPhase, 33);
            } else {
               if (this.playerUnits[this.activeSlot].targets[0] < 10 || this.playerUnits[this.activeSlot].stats[3] <= 0) {
                  return;
               }

               if (this.playerUnits[this.activeSlot].targets.length == 1) {
                  // The single enemy target is moved to the first enemy with vitals[1] > 0,
                  // without an availability check.
                  if (this.playerUnits[this.activeSlot].targets[0] >= 10 && this.enemyUnits[this.playerUnits[this.activeSlot].targets[0] - 10].vitals[1] <= 0) {
                     for(int i = 0; i < this.enemyUnits.length; ++i) {
                        if (this.enemyUnits[i].vitals[1] > 0) {
                           this.playerUnits[this.activeSlot].targets[0] = (byte)(i + 10);
                           break;
                        }
                     }
                  }

                  Painter.drawText(g, this.unitNames[this.playerUnits[this.activeSlot].targets[0] - 10], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
               }

               for(int t = 0; t < this.playerUnits[this.activeSlot].targets.length; ++t) {
                  if (this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].drawMode == 0) {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].image.getHeight() + this.blinkPhase, 33);
                  } else {
                     g.drawImage(this.fingerImage, this.unitX[this.playerUnits[this.activeSlot].targets[t] - 10], this.unitY[this.playerUnits[this.activeSlot].targets[t] - 10] - this.enemyUnits[this.playerUnits[this.activeSlot].targets[t] - 10].spriteHeight + this.blinkPhase, 33);
                  }
               }
            }
         }
      } else if (this.battlePhase == 4) {
         // The box top is four lines plus 5 px above the vertical centre.
         int boxY = GameConfig2.screenSize[1] / 2 - 4 * Painter.lineHeight - 5;
         if (this.labels != null) {
            // These two models use a left margin of 4 instead of 20.
            if (!GameConfig2.model.equals("L6") && !GameConfig2.model.equals("K506")) {
               drawDialogBox(g, 20, boxY);
            } else {
               drawDialogBox(g, 4, boxY);
            }

            // Each page shows four lines, and elapsed is the page, since elapsed << 2 is elapsed *
            // 4. For example, elapsed 2 shows labels 8 to 11, and indices past the end are
            // skipped.
            for(short line = 0; line < 4; ++line) {
               if (line + (this.elapsed << 2) < this.labels.length) {
                  g.setColor(0);
                  g.drawString(this.labels[line + (this.elapsed << 2)], GameConfig2.screenSize[0] / 2, boxY + 3 + Painter.lineHeight * line, 17);
               }
            }
         }
      } else if (this.battlePhase == 5) {
         drawTitleBar(g);
         g.setColor(this.fillColor);
         // An out-of-range flags draws no name. The console message appears only in debug builds.
         if (this.itemNames != null && this.flags < this.itemNames.length) {
            Painter.drawText(g, this.itemNames[this.flags], GameConfig2.screenSize[0] / 2, 2, this.fillColor, this.shadowColor, 17);
         } else if (GameConfig2.debug) {
            System.out.println("loseInfo\u4e3a\u7a7a");
         }
      }

   }
}
