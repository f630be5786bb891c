import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class FusionScreen implements CommandListener {
    private Image backImage;
    private Image cursorImage;
    private Image buttonGlyphs;
    private Image favoriteIcon;
    private Image arrowImage;
    private byte activeMenuItem;
    private byte menuIndex;
    public byte displayMode;
    public byte actionType;
    private byte[][] byteGrid = null;
    private boolean loaded;
    public byte subMode;
    public byte carryOver;
    private byte pendingIndex;
    public short[][] shopItems;
    public byte quantity;
    private short[] ownedCounts;
    public static Unit[] heroes;
    public static byte cursorIndex2;
    public static byte battleResult;
    public byte activeTab;
    short cursorOffset;
    public static int columnCount2 = 3;
    TextField nameField = null;
    public static byte gridRows = 4;
    public static byte defaultMode = 1;
    public static byte pageStart = 0;
    public static boolean atEnd = false;
    public static short baseAttack;
    public static short baseDefense;
    public static short baseSpeed;
    public static short baseLuck;
    public byte purchaseResult = 1;
    public static byte highlightIndex = -1;
    public static byte equipIndex = -1;
    short innerScroll = -1;
    private byte iconCount = 3;
    public boolean confirmed = false;
    public static byte cursorCol = 0;
    public static byte cursorIndex = 0;
    String confirmText;

    /**
     * Menu entries 0..4 open modes 2, 3, 4, 8 and 6. Clearing loaded makes initScreen rebuild the
     * screen for the new mode.
     */
    public final void applyMenuSelection() {
        this.loaded = false;
        this.activeMenuItem = this.menuIndex;
        switch (this.activeMenuItem) {
            case 0:
                this.displayMode = 2;
                break;
            case 1:
                this.displayMode = 3;
                break;
            case 2:
                this.displayMode = 4;
                break;
            case 3:
                this.displayMode = 8;
                break;
            case 4:
                this.displayMode = 6;
                break;
        }
        initScreen();
    }

    public final void advanceMode() {
        byte newMode;
        // The mode changes only when the search returns a positive mode. Otherwise nothing
        // happens.
        if ((newMode = GameState.findNextMode(this.byteGrid, this.displayMode, 8)) > 0) {
            this.loaded = false;
            this.displayMode = newMode;
            initScreen();
        }
    }

    public final void moveNext() {
        switch (this.displayMode) {
            case 1:
                this.menuIndex = (byte) (this.menuIndex + 1);
                if (this.menuIndex > 4) this.menuIndex = 0;
                break;
            case 2:
                if (this.subMode == 2) {
                    // Spend one free point (stats[15]) on the selected attribute
                    switch (this.activeTab) {
                        case 0:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedStrength++;
                                heroes[0].addedAttack++;
                                heroes[0].addedHp++;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 1:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedStamina++;
                                // Stamina gives 4 preview HP per point and the other attributes
                                // give 1. movePrevious must subtract the same amounts, or the
                                // previews drift.
                                heroes[0].addedHp += 4;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 2:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedIntellect++;
                                heroes[0].addedHp++;
                                heroes[0].addedMp++;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 3:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedAgility++;
                                heroes[0].addedHp++;
                                heroes[0].addedEvasion++;
                                heroes[0].stats[15]--;
                            }
                            break;
                    }
                } else if (this.subMode == 8) {
                    if (heroes[0].equippedIds != null) {
                        // carryOver walks equipment columns 0..6 while columnCount2 of them are
                        // visible. Scrolling happens only when fewer than 7 fit. For example, with
                        // 3 columns and cursorOffset 0, moving from column 2 shifts cursorOffset
                        // to 1. Wrapping past 6 resets both to 0.
                        if (this.carryOver < 6 && 7 > columnCount2 && this.carryOver - this.cursorOffset == columnCount2 - 1) this.cursorOffset++;
                        if (this.carryOver < 6) {
                            this.carryOver = (byte) (this.carryOver + 1);
                        } else {
                            this.carryOver = 0;
                            this.cursorOffset = 0;
                        }
                    }
                } else if (this.subMode == 9) {
                    // Column 6 is the second slot of kind 5 and lists bag group 5. A null group
                    // counts as 0 items.
                    byte slot = (this.carryOver == 6) ? 5 : this.carryOver, slotCount = (GameState.bagItems[slot] == null) ? 0 : (byte) GameState.bagItems[slot].length;
                    if (slotCount > 0) {
                        // highlightIndex -1 is the unequip entry above the list. equipIndex moves
                        // with it so that swapEquipment can read equipIndex + 1 as pendingIndex.
                        // The list scrolls only when it holds at least iconCount items, and moving
                        // past the last item wraps back to -1.
                        if (highlightIndex < slotCount - 1 && slotCount >= this.iconCount && highlightIndex - this.innerScroll == this.iconCount - 1) this.innerScroll++;
                        if (highlightIndex < slotCount - 1) {
                            highlightIndex = (byte) (highlightIndex + 1);
                            equipIndex = (byte) (equipIndex + 1);
                        } else {
                            highlightIndex = -1;
                            this.innerScroll = -1;
                            equipIndex = -1;
                        }
                    }
                }
                break;
            case 4:
                if (this.subMode == 5) {
                    // limit is the entry count for the current tab (battleResult 0..3), and the
                    // sum of three counts otherwise. The cast to byte means a count above 127
                    // wraps.
                    byte limit = (byte) (baseDefense + baseAttack + baseSpeed);
                    if (battleResult == 0) limit = (byte) baseAttack;
                    else if (battleResult == 1) limit = (byte) baseDefense;
                    else if (battleResult == 2) limit = (byte) baseSpeed;
                    else if (battleResult == 3) limit = (byte) baseLuck;
                    if (cursorIndex2 < limit - 1) {
                        // When the cursor reaches the last cell of the gridRows visible rows, the
                        // page advances by one row of defaultMode cells. For example, with 4 rows
                        // of 1 cell and pageStart 0, leaving cell 3 sets pageStart to 1.
                        if (cursorIndex2 == pageStart + gridRows * defaultMode - 1) {
                            pageStart = (byte) (pageStart + defaultMode);
                            if ((limit - 1) / defaultMode == cursorIndex2 / defaultMode) atEnd = true;
                        }
                        cursorIndex2 = (byte) (cursorIndex2 + 1);
                    }
                }
                break;
        }
        // Any cursor move clears a pending confirmation, so a confirmation never applies to a
        // selection other than the one it was given for.
        this.confirmed = false;
    }

    public final void movePrevious() {
        switch (this.displayMode) {
            case 1:
                this.menuIndex = (byte) (this.menuIndex - 1);
                if (this.menuIndex < 0) this.menuIndex = 4;
                break;
            case 2:
                if (this.subMode == 2) {
                    // Take back one pending point into the free pool
                    switch (this.activeTab) {
                        case 0:
                            // Only points added in this session can be taken back, because the
                            // check is on the pending field and never on the base stat.
                            if (heroes[0].addedStrength > 0) {
                                heroes[0].addedStrength--;
                                heroes[0].addedAttack--;
                                heroes[0].addedHp--;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 1:
                            if (heroes[0].addedStamina > 0) {
                                heroes[0].addedStamina--;
                                heroes[0].addedHp -= 4;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 2:
                            if (heroes[0].addedIntellect > 0) {
                                heroes[0].addedIntellect--;
                                heroes[0].addedHp--;
                                heroes[0].addedMp--;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 3:
                            if (heroes[0].addedAgility > 0) {
                                heroes[0].addedAgility--;
                                heroes[0].addedHp--;
                                heroes[0].addedEvasion--;
                                heroes[0].stats[15]++;
                            }
                            break;
                    }
                } else if (this.subMode == 8) {
                    if (heroes[0].equippedIds != null) {
                        // Moving left from the first visible column scrolls back by one.
                        if (this.carryOver > 0 && 7 > columnCount2 && this.carryOver == this.cursorOffset) this.cursorOffset--;
                        if (this.carryOver > 0) {
                            this.carryOver = (byte) (this.carryOver - 1);
                        } else {
                            this.carryOver = 6;
                            // Wrapping to column 6 scrolls so that the last columnCount2 columns
                            // show. For example, with 3 columns cursorOffset becomes 4, showing
                            // columns 4..6.
                            this.cursorOffset = (byte) (7 - columnCount2);
                        }
                    }
                } else if (this.subMode == 9) {
                    byte slot = (this.carryOver == 6) ? 5 : this.carryOver, slotCount = (GameState.bagItems[slot] == null) ? 0 : (byte) GameState.bagItems[slot].length;
                    // Moving up from -1 wraps to the last item and scrolls so that it ends the
                    // visible window. For example, 5 items with 3 icons gives innerScroll 2,
                    // showing items 2..4.
                    if (highlightIndex >= 0 && slotCount >= this.iconCount && highlightIndex == this.innerScroll) this.innerScroll--;
                    if (highlightIndex >= 0) {
                        highlightIndex = (byte) (highlightIndex - 1);
                        equipIndex = (byte) (equipIndex - 1);
                    } else {
                        equipIndex = (byte) (slotCount - 1);
                        highlightIndex = (byte) (slotCount - 1);
                        this.innerScroll = (byte) (slotCount - this.iconCount);
                    }
                }
                break;
            case 4:
                if (this.subMode == 5 && cursorIndex2 > 0) {
                    if (cursorIndex2 == pageStart) {
                        pageStart = (byte) (pageStart - defaultMode);
                        atEnd = false;
                    }
                    cursorIndex2 = (byte) (cursorIndex2 - 1);
                }
                break;
        }
        this.confirmed = false;
    }

    // Gathers the extra skills granted by all equipped items except the one in slot n
    private static short[] collectItemsExcept(int n) {
        short[] itemList = null;
        int i, k;
        for (i = 0; i < heroes[0].equipment.length; i++) if (i != n && heroes[0].equipment[i] != null) for (k = 0; heroes[0].equipment[i].extraSkills != null && k < heroes[0].equipment[i].extraSkills.length; k++) itemList = ArrayUtil.append(itemList, heroes[0].equipment[i].extraSkills[k]);
        return itemList;
    }

    /**
     * Moves bag item "call" of group groupIdx into equipment slot groupIdx, and puts any item
     * already there back into the bag. The old Equipment is captured in "item" before the slot is
     * overwritten, and the new item is removed from the bag before the old one is appended, so
     * index "call" still points at the chosen entry. An itemCode of 0 or less means the slot was
     * empty.
     */
    private void equipItem(int itemCode, int groupIdx, int call) {
        int i;
        Equipment item = heroes[0].equipment[groupIdx];
        heroes[0].equippedIds[groupIdx] = GameState.bagItems[groupIdx][call];
        heroes[0].equipment[groupIdx] = new Equipment();
        heroes[0].equipment[groupIdx] = GameState.bagEquipment[groupIdx][call];
        GameState.bagItems[groupIdx] = ArrayUtil.removeAt(GameState.bagItems[groupIdx], call);
        GameState.bagEquipment[groupIdx] = GameState.removeEquipmentAt(GameState.bagEquipment[groupIdx], call);
        if (itemCode > 0) {
            short[] existingSkills = collectItemsExcept(groupIdx);
            // Forgets only the skills of the removed item that no other equipped slot grants. The
            // new item's skills are learned afterwards, so a skill shared by the old and new item
            // survives the swap.
            for (i = 0; item.extraSkills != null && i < item.extraSkills.length; i++) if (!ArrayUtil.contains(existingSkills, item.extraSkills[i])) GameState.forgetSkill(heroes[0], item.extraSkills[i]);
            GameState.bagItems[groupIdx] = ArrayUtil.append(GameState.bagItems[groupIdx], itemCode);
            GameState.bagEquipment[groupIdx] = GameState.appendEquipment(GameState.bagEquipment[groupIdx], item);
            for (i = 0; heroes[0].equipment[groupIdx].extraSkills != null && i < heroes[0].equipment[groupIdx].extraSkills.length; i++) GameState.learnSkill(heroes[0], heroes[0].equipment[groupIdx].extraSkills[i]);
        } else {
            for (i = 0; heroes[0].equipment[groupIdx].extraSkills != null && i < heroes[0].equipment[groupIdx].extraSkills.length; i++) GameState.learnSkill(heroes[0], heroes[0].equipment[groupIdx].extraSkills[i]);
            this.pendingIndex = 0;
        }
        GameState.recalcStats(heroes[0]);
        GameState.refreshUnits(new Unit[]{heroes[0]});
        System.out.println("满足条件!!");
    }

    /**
     * n is the bag group and call is the index inside it. Equipping is allowed when canEquip
     * passes or debugMode is on. equippedIds is created on first use with 8 entries.
     */
    public final void tryEquip(int n, int call) {
        if (heroes[0].equippedIds == null) heroes[0].equippedIds = new short[8];
        boolean levelEnough;
        if ((levelEnough = Equipment.canEquip(heroes[0], GameState.bagEquipment[n][call])) || GameConfig.debugMode && !levelEnough) {
            short itemCode = heroes[0].equippedIds[n];
            if (n == 5) {
                if (itemCode <= 0) {
                    equipItem(itemCode, n, call);
                } else {
                    // Slot 5 has a second slot (6); fill it first if it is empty
                    if (heroes[0].equippedIds[6] <= 0) {
                        int i;
                        // Filling the empty second slot takes nothing off, so no skills are
                        // forgotten here. Only the new item's skills are learned.
                        heroes[0].equippedIds[n + 1] = GameState.bagItems[n][call];
                        heroes[0].equipment[n + 1] = new Equipment();
                        heroes[0].equipment[n + 1] = GameState.bagEquipment[n][call];
                        GameState.bagItems[n] = ArrayUtil.removeAt(GameState.bagItems[n], call);
                        GameState.bagEquipment[n] = GameState.removeEquipmentAt(GameState.bagEquipment[n], call);
                        for (i = 0; heroes[0].equipment[n + 1].extraSkills != null && i < heroes[0].equipment[n + 1].extraSkills.length; i++) GameState.learnSkill(heroes[0], heroes[0].equipment[n + 1].extraSkills[i]);
                        GameState.recalcStats(heroes[0]);
                        GameState.refreshUnits(new Unit[]{heroes[0]});
                        System.out.println("满足条件!!");
                    } else {
                        equipItem(itemCode, n, call);
                    }
                }
            } else {
                equipItem(itemCode, n, call);
            }
        } else {
            setPrompt("等级不够", (short) 8);
        }
    }

    /**
     * pendingIndex 0 selects the unequip entry, and k greater than 0 selects bag entry k-1 of the
     * group. Slot 6 shares bag group 5 with slot 5.
     */
    public final void swapEquipment() {
        if (heroes[0].equippedIds == null) heroes[0].equippedIds = new short[8];
        byte slot = (this.carryOver == 6) ? 5 : this.carryOver;
        int total = 0, i;
        // Unequipping needs room in the bag, so items are counted across every group and compared
        // with bagCapacity.
        if (GameState.bagItems != null) for (i = 0; i < GameState.bagItems.length; i++) if (GameState.bagItems[i] != null) total += GameState.bagItems[i].length;
        this.pendingIndex = (byte) (equipIndex + 1);
        short[] itemList = collectItemsExcept(this.carryOver);
        if (this.pendingIndex == 0 && total < GameState.bagCapacity) {
            if (heroes[0].equippedIds[this.carryOver] > 0) {
                System.out.println("卸下");
                GameState.bagItems[slot] = ArrayUtil.append(GameState.bagItems[slot], heroes[0].equippedIds[this.carryOver]);
                GameState.bagEquipment[slot] = GameState.appendEquipment(GameState.bagEquipment[slot], heroes[0].equipment[this.carryOver]);
                for (i = 0; heroes[0].equipment[this.carryOver].extraSkills != null && i < heroes[0].equipment[this.carryOver].extraSkills.length; i++) if (!ArrayUtil.contains(itemList, heroes[0].equipment[this.carryOver].extraSkills[i])) GameState.forgetSkill(heroes[0], heroes[0].equipment[this.carryOver].extraSkills[i]);
                heroes[0].equippedIds[this.carryOver] = 0;
                heroes[0].equipment[this.carryOver] = null;
            }
        } else if (this.pendingIndex > 0) {
            boolean levelEnough;
            // This refuses only when canEquip fails and debugMode is off, which is the same rule
            // as tryEquip.
            if (!(levelEnough = Equipment.canEquip(heroes[0], GameState.bagEquipment[slot][this.pendingIndex - 1])) && (!GameConfig.debugMode || levelEnough)) {
                setPrompt("等级不够", (short) 8);
            } else {
                int itemCode = heroes[0].equippedIds[this.carryOver];
                Equipment item = heroes[0].equipment[this.carryOver];
                heroes[0].equippedIds[this.carryOver] = GameState.bagItems[slot][this.pendingIndex - 1];
                heroes[0].equipment[this.carryOver] = new Equipment();
                heroes[0].equipment[this.carryOver] = GameState.bagEquipment[slot][this.pendingIndex - 1];
                GameState.bagItems[slot] = ArrayUtil.removeAt(GameState.bagItems[slot], this.pendingIndex - 1);
                GameState.bagEquipment[slot] = GameState.removeEquipmentAt(GameState.bagEquipment[slot], this.pendingIndex - 1);
                if (itemCode > 0) {
                    for (i = 0; item.extraSkills != null && i < item.extraSkills.length; i++) if (!ArrayUtil.contains(itemList, item.extraSkills[i])) GameState.forgetSkill(heroes[0], item.extraSkills[i]);
                    for (i = 0; heroes[0].equipment[this.carryOver].extraSkills != null && i < heroes[0].equipment[this.carryOver].extraSkills.length; i++) GameState.learnSkill(heroes[0], heroes[0].equipment[this.carryOver].extraSkills[i]);
                    GameState.bagItems[slot] = ArrayUtil.append(GameState.bagItems[slot], itemCode);
                    GameState.bagEquipment[slot] = GameState.appendEquipment(GameState.bagEquipment[slot], item);
                } else {
                    for (i = 0; heroes[0].equipment[this.carryOver].extraSkills != null && i < heroes[0].equipment[this.carryOver].extraSkills.length; i++) GameState.learnSkill(heroes[0], heroes[0].equipment[this.carryOver].extraSkills[i]);
                    this.pendingIndex = 0;
                }
            }
        } else if (this.pendingIndex == 0 && total >= GameState.bagCapacity) setPrompt("背包己满,不能卸下", (short) 10);
        // Stats are recalculated on every path, including a refusal or a full bag. pendingIndex is
        // always left at 0.
        GameState.recalcStats(heroes[0]);
        GameState.refreshUnits(new Unit[]{heroes[0]});
        this.pendingIndex = 0;
    }

    public static void applyAndRefresh(Unit[] heroes, int index) {
        GameState.applyEffect(heroes, index);
        GameState.refreshUnits(heroes);
    }

    /**
     * The price is the unit price (column 1) times quantity for the item code in column 0.
     * purchaseResult is 1 for a purchase, 2 when the stack would exceed 99, 3 when the bag is full
     * and 4 when there is not enough gold. Gold is checked before the other limits.
     */
    public final void purchaseSelected() {
        int i = 0, n, money;
        short count = this.ownedCounts[cursorCol + cursorIndex];
        if (this.actionType == 1) {
            n = GameState.countBagSlots(this.shopItems[cursorCol + cursorIndex][0]);
            money = this.shopItems[cursorCol + cursorIndex][1] * this.quantity;
            if (GameState.gold < money) this.purchaseResult = 4;
            else {
                // A type not yet owned needs a free bag slot. An owned type only faces the cap of
                // 99.
                if (count == 0) {
                    if (n < GameState.bagCapacity) {
                        GameState.addItem(this.shopItems[cursorCol + cursorIndex][0], this.quantity);
                        GameState.gold -= money;
                        this.quantity = 0;
                        // On success, quantity goes back to 0 and prices are recomputed from the
                        // new state.
                        computePrices(this.shopItems);
                        this.purchaseResult = 1;
                    } else this.purchaseResult = 3;
                } else {
                    if (count + this.quantity > 99) this.purchaseResult = 2;
                    else {
                        GameState.addItem(this.shopItems[cursorCol + cursorIndex][0], this.quantity);
                        GameState.gold -= money;
                        this.quantity = 0;
                        computePrices(this.shopItems);
                        this.purchaseResult = 1;
                    }
                }
            }
        } else if (this.actionType == 2) {
            if (GameState.bagItems != null) for (n = 0; n < GameState.bagItems.length; n++) if (GameState.bagItems[n] != null) i += GameState.bagItems[n].length;
            money = this.shopItems[cursorCol + cursorIndex][1] * this.quantity;
            if (GameState.gold >= money) {
                if (i < GameState.bagCapacity) {
                    short itemCode = this.shopItems[cursorCol + cursorIndex][0];
                    // Each equipment piece is added separately, one call per unit.
                    for (n = 0; n < this.quantity; n++) GameState.addEquipment(itemCode, -1);
                    GameState.gold -= money;
                    this.quantity = 0;
                    computePrices(this.shopItems);
                    this.purchaseResult = 1;
                } else this.purchaseResult = 3;
            } else this.purchaseResult = 4;
        }
    }

    // Moves the pending attribute points into the base stats and clears the preview
    public static void commitStats(Unit[] heros) {
        int i;
        for (i = 0; i < heros.length; i++) {
            int[] iArr = heros[i].stats;
            iArr[11] += heros[i].addedStrength;
            iArr = heros[i].stats;
            iArr[12] += heros[i].addedAgility;
            iArr = heros[i].stats;
            iArr[13] += heros[i].addedStamina;
            iArr = heros[i].stats;
            iArr[14] += heros[i].addedIntellect;
            iArr = heros[i].stats;
            iArr[7] = iArr[7];
            iArr = heros[i].stats;
            iArr[8] = iArr[8];
            iArr = heros[i].stats;
            iArr[4] = iArr[4];
            iArr = heros[i].stats;
            iArr[6] = iArr[6];
            // The recalculation runs after the four base stats (11..14) are raised and before the
            // pending fields are zeroed. The attack, HP, MP and evasion previews are never added
            // directly; they are discarded once recalcStats has run.
            GameState.recalcStats(heros[i]);
            heros[i].addedStrength = 0;
            heros[i].addedAgility = 0;
            heros[i].addedStamina = 0;
            heros[i].addedIntellect = 0;
            heros[i].addedAttack = 0;
            heros[i].addedMp = 0;
            heros[i].addedHp = 0;
            heros[i].addedEvasion = 0;
        }
    }

    /**
     * Cancels the allocation by returning every pending attribute point to the free pool
     * stats[15]. Since each point cost exactly one from that pool, the pool is restored to its
     * value before allocation. Derived previews are dropped.
     */
    public static void addPendingToBank(Unit[] heros) {
        int i;
        for (i = 0; i < heros.length; i++) {
            if (heros[i].addedStrength > 0) {
                heros[i].stats[15] += heros[i].addedStrength;
                heros[i].addedStrength = 0;
            }
            if (heros[i].addedAgility > 0) {
                heros[i].stats[15] += heros[i].addedAgility;
                heros[i].addedAgility = 0;
            }
            if (heros[i].addedStamina > 0) {
                heros[i].stats[15] += heros[i].addedStamina;
                heros[i].addedStamina = 0;
            }
            if (heros[i].addedIntellect > 0) {
                heros[i].stats[15] += heros[i].addedIntellect;
                heros[i].addedIntellect = 0;
            }
            heros[i].addedAttack = 0;
            heros[i].addedMp = 0;
            heros[i].addedHp = 0;
            heros[i].addedEvasion = 0;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        String str = command.getLabel();
        if (str.equals("确定")) {
            // An empty or null name keeps the text field up. A non-empty name is stored and the
            // screen moves to subMode 16, while Back returns to subMode 4 without storing
            // anything.
            if (this.nameField.getString() != null && !this.nameField.getString().equals("")) {
                this.confirmText = this.nameField.getString();
                MainCanvas.instance.switchTo(MainCanvas.instance);
                this.subMode = 16;
            }
        } else if (str.equals("发送")) {
        } else if (str.equals("返回")) {
            MainCanvas.instance.switchTo(MainCanvas.instance);
            this.subMode = 4;
        }
    }
}
