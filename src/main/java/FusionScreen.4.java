import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the status card for an entry and holds the static helpers that remove the selected
// entry while stepping the selection back, and that recount the item totals.
public final class FusionScreen implements CommandListener {
   private Image avatarImage;
   private Image backImage;
   private Image cursorImage;
   private Image attributeIcons;
   private Image badgeIcon;
   private Image buttonGlyphs;
   public byte displayMode;
   private static int screenWidth = 176;
   public static LevelBuffer[] enemyTypes;
   static int selectedRow;
   static int scrollOffset;
   Sprite2 listModel;
   public static short baseAttack;
   public static short baseDefense;
   public static short baseSpeed;
   public static short baseLuck;
   public static short[] listA;
   public static short[] fusionItems;
   public static short[] armorIds;
   private int fadeStep;
   private int fadeLimit;
   private void drawStatusCard(Graphics g, LevelBuffer bag) {
      int panelX;
      int panelY;
      // Screens narrower than 176 px use the compact layout. fadeStep and fadeLimit then act as
      // the card's x and y origin for all drawing below.
      if(screenWidth < 176) {
         this.fadeStep = 12;
         this.fadeLimit = 4;
         panelX = 2;
         panelY = 95;
      } else {
         this.fadeStep = 66;
         this.fadeLimit = 16;
         panelX = 11;
         panelY = 116;
         if(this.listModel != null) {
            this.listModel.x = 36;
            this.listModel.y = 94;
            this.listModel.paint(g);
            this.listModel.setActive(true);
         }
      }

      TextUtil.font.stringWidth("\u4e56");
      g.setColor(551338);
      // These two device models draw the name one pixel higher than the rest.
      if(!GameConfig2.deviceModel.equals("N6230i") && !GameConfig2.deviceModel.equals("K1")) {
         g.drawString(bag.name, screenWidth / 2, this.fadeLimit - 3, 24);
      } else {
         g.drawString(bag.name, screenWidth / 2, this.fadeLimit - 4, 24);
      }

      if(this.avatarImage != null) {
         g.drawImage(this.avatarImage, screenWidth / 2 + 4, this.fadeLimit, 20);
      }

      TextUtil.drawNumberAligned(g, bag.stats[0], screenWidth / 2 + 4 + this.avatarImage.getWidth() + 5, this.fadeLimit, this.backImage, 7, 11, 1, 0, 20);

      int statusEffects;
      for(statusEffects = 0; statusEffects < 3; ++statusEffects) {
         g.setColor(15971453);
         g.fillRoundRect(this.fadeStep, this.fadeLimit + 15 + statusEffects * 18, 30, 15, 4, 4);
         g.setColor(13727013);
         g.drawRoundRect(this.fadeStep, this.fadeLimit + 15 + statusEffects * 18, 30, 15, 4, 4);
         g.setColor(3749685);
         g.fillRoundRect(this.fadeStep + 34, this.fadeLimit + 17 + statusEffects * 18, 65, 12, 4, 4);
         g.setColor(13727013);
         g.drawRoundRect(this.fadeStep + 34, this.fadeLimit + 17 + statusEffects * 18, 65, 12, 4, 4);
      }

      if(this.badgeIcon != null) {
         g.drawImage(this.badgeIcon, this.fadeStep + 3, this.fadeLimit + 17 + 36, 20);
      }

      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 0, this.fadeStep + 3, this.fadeLimit + 17, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 1, this.fadeStep + 3, this.fadeLimit + 17 + 18, 20, 0);
      // The current value divided by stats[2] sets the bar length on a 64 px scale, so stats[2]
      // must not be zero. For example, 30 of 120 gives 64*30/120 = 16 px.
      int barWidth = 64 * bag.stats[1] / bag.stats[2];
      g.setColor(16626615);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 18, barWidth, 5);
      g.setColor(15551829);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 23, barWidth, 6);
      barWidth = 64 * bag.stats[18] / bag.stats[19];
      g.setColor(10083826);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 18 + 18, barWidth, 5);
      g.setColor(3448255);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 23 + 18, barWidth, 6);
      // Shifting left by 6 multiplies by 64, so the bar shows how far stats[10] has moved from
      // stats[20] toward stats[11]. For example, 150 in the range 100..200 gives (50<<6)/100 = 32
      // px. stats[11] must differ from stats[20].
      barWidth = (bag.stats[10] - bag.stats[20] << 6) / (bag.stats[11] - bag.stats[20]);
      g.setColor(16249252);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 18 + 36, barWidth, 5);
      g.setColor(14338582);
      g.fillRect(this.fadeStep + 35, this.fadeLimit + 23 + 36, barWidth, 6);
      // Shows the amount still needed to reach stats[11], which is the part of the bar left
      // unfilled.
      TextUtil.drawNumber(g, bag.stats[11] - bag.stats[10], this.fadeStep + 69, this.fadeLimit + 17 + 36, this.cursorImage, 7, 10, 17);
      TextUtil.drawNumber(g, bag.stats[1], this.fadeStep + 64 - 4, this.fadeLimit + 18, this.cursorImage, 7, 10, 24);
      // Draws the divider glyph centred at fadeStep+64. Anchor 24 (TOP|RIGHT) ends the current
      // value 4 px to its left, and anchor 20 (TOP|LEFT) starts the maximum 4 px to its right.
      g.drawRegion(this.cursorImage, 70, 0, 5, 10, 0, this.fadeStep + 64, this.fadeLimit + 18, 17);
      TextUtil.drawNumber(g, bag.stats[2], this.fadeStep + 64 + 4, this.fadeLimit + 18, this.cursorImage, 7, 10, 20);
      TextUtil.drawNumber(g, bag.stats[18], this.fadeStep + 64 - 4, this.fadeLimit + 18 + 18, this.cursorImage, 7, 10, 24);
      g.drawRegion(this.cursorImage, 70, 0, 5, 10, 0, this.fadeStep + 64, this.fadeLimit + 18 + 18, 17);
      TextUtil.drawNumber(g, bag.stats[19], this.fadeStep + 64 + 4, this.fadeLimit + 18 + 18, this.cursorImage, 7, 10, 20);
      g.setColor(8830439);
      g.fillRoundRect(panelX, panelY, screenWidth - panelX * 2, 51, 6, 6);
      g.drawRoundRect(panelX, panelY, screenWidth - panelX * 2, 51, 6, 6);
      int posX = 0;

      // A null itemCounts draws no icons. Only the first positive count goes in the left slot, and
      // every later positive count is drawn at the second slot.
      for(statusEffects = 0; bag.itemCounts != null && statusEffects < bag.itemCounts.length; ++statusEffects) {
         if(bag.itemCounts[statusEffects] > 0) {
            if(posX == 0) {
               TextUtil.drawFrame(g, this.attributeIcons, 14, 14, statusEffects, panelX + 7, panelY + 2, 20, 0);
               // The count starts a quarter of the icon sheet's width plus 5 px to the right of
               // the icon.
               TextUtil.drawNumber(g, bag.itemCounts[statusEffects], panelX + 7 + this.attributeIcons.getWidth() / 4 + 5, panelY + 2, this.backImage, 7, 11, 20);
               posX = 1;
            } else {
               TextUtil.drawFrame(g, this.attributeIcons, 14, 14, statusEffects, panelX + 60, panelY + 2, 20, 0);
               TextUtil.drawNumber(g, bag.itemCounts[statusEffects], 71 + this.attributeIcons.getWidth() / 4 + 5, panelY + 2, this.backImage, 7, 11, 20);
            }
         }
      }

      int extraOffset;
      int cardLeftPadding;
      if(screenWidth < 176) {
         extraOffset = 62;
         cardLeftPadding = 2;
      } else {
         extraOffset = 66;
         cardLeftPadding = 6;
      }

      for(statusEffects = 0; statusEffects < 2; ++statusEffects) {
         g.setColor(12185077);
         g.fillRoundRect(panelX + cardLeftPadding + 25, panelY + 18 + statusEffects * 16, 34, 13, 4, 4);
         g.drawRoundRect(panelX + cardLeftPadding + 25, panelY + 18 + statusEffects * 16, 34, 13, 4, 4);
         g.fillRoundRect(panelX + cardLeftPadding + 25 + extraOffset, panelY + 18 + statusEffects * 16, 34, 13, 4, 4);
         g.drawRoundRect(panelX + cardLeftPadding + 25 + extraOffset, panelY + 18 + statusEffects * 16, 34, 13, 4, 4);
      }

      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 2, panelX + cardLeftPadding, panelY + 19, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 3, panelX + cardLeftPadding, panelY + 19 + 16, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 6, panelX + cardLeftPadding + extraOffset, panelY + 19, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 10, panelX + cardLeftPadding + extraOffset, panelY + 19 + 16, 20, 0);
      TextUtil.drawNumber(g, bag.stats[4], panelX + cardLeftPadding + 28, panelY + 20, this.cursorImage, 7, 10, 20);
      TextUtil.drawNumber(g, bag.stats[6], panelX + cardLeftPadding + 28, panelY + 20 + 16, this.cursorImage, 7, 10, 20);
      TextUtil.drawNumber(g, bag.stats[8], panelX + cardLeftPadding + 28 + extraOffset, panelY + 20, this.cursorImage, 7, 10, 20);
      TextUtil.drawNumber(g, bag.stats[17], panelX + cardLeftPadding + 28 + extraOffset, panelY + 20 + 16, this.cursorImage, 7, 10, 20);
   }

   /**
    * Removes the entry under the cursor, reloads the list, then steps the view back by one.
    * Scrolling back is tried first, and only at scroll 0 does the row move up. At row 0 and scroll
    * 0 nothing moves. It always returns true.
    */
   public static boolean stepBack() {
      // selectedRow + scrollOffset must index into enemyTypes, and the id is read here before
      // enemyTypes is replaced below.
      GameSaveData.setPetFlag(enemyTypes[selectedRow + scrollOffset].id, 0);
      GameSaveData.removePet(enemyTypes[selectedRow + scrollOffset].id);
      enemyTypes = GameSaveData.getPetsWithBag();
      if(scrollOffset > 0) {
         --scrollOffset;
         return true;
      } else {
         if(selectedRow > 0) {
            --selectedRow;
         }

         return true;
      }
   }

   /**
    * Recounts the totals from the current arrays. A null array counts as zero, and each length is
    * narrowed to short.
    */
   public static void updateCounts() {
      baseAttack = baseLuck = baseDefense = baseSpeed = 0;
      if(listA != null) {
         baseDefense = (short)listA.length;
      } else {
         baseDefense = 0;
      }

      if(fusionItems != null) {
         baseSpeed = (short)fusionItems.length;
      } else {
         baseSpeed = 0;
      }

      if(armorIds != null) {
         baseLuck = (short)armorIds.length;
      } else {
         baseLuck = 0;
      }

      // Null slots in equipBag are skipped. The sum is kept in a short and wraps past 32767.
      if(GameSaveData.equipBag != null) {
         for(int i = 0; i < GameSaveData.equipBag.length; ++i) {
            if(GameSaveData.equipBag[i] != null) {
               baseAttack += GameSaveData.equipBag[i].length;
            }
         }

      } else {
         baseAttack = 0;
      }
   }
}
