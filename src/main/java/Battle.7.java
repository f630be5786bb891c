import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Battle {
    public byte state;
    public byte battlePhase;
    private String[] unitNames;
    private short[][] itemDrops;
    private short[][] effectTable;
    private short[][] equipDrops;
    private short[][] entries;
    private boolean active = false;
    public byte attack;
    public static byte globalFlag;
    public String[] labels;
    public short elapsed;
    private byte actingEnemyIndex;
    private byte[] statValues;
    public byte currentIndex;
    private short[] unitX = null;
    private short[] unitY = null;
    private short[] slotX;
    private short[] slotY;
    public Unit[] playerUnits;
    public byte activeSlot;
    public short[][] actionTable;
    private byte actionKind;
    private short chosenSkill;
    private byte[][] animFrames;
    private boolean animDone;
    private boolean messageShown;
    public Unit[] enemyUnits;
    private int[] damageNum;
    private boolean attackDone = false;
    private boolean attackPhase = false;
    private boolean battleOver = false;
    private byte attackMode;
    private boolean defending;
    private boolean hasTeam = false;
    private boolean canCounter;
    private int frameIndex;

    /**
     * Draws floating numbers for the gap between live hp/mp and the shown values. Those are
     * stats[3] and stats[5] for the party, enemyStats[1] and enemyStats[13] for enemies. For
     * example, hp 70 against a shown 100 draws -30. Phase 1 covers party actions and phase 2 enemy
     * actions. After the last animation frame the live values are committed.
     */
    private void drawDamageNumbers(Graphics graphics, int phase) {
        if (!this.battleOver && this.animFrames != null) {
            // This is the vertical offset from the current animation frame row, so the text moves
            // as frameIndex advances.
            final byte frameIndexOffset = this.animFrames[this.frameIndex][1];
            final byte progressIndexOffset = this.animFrames[this.frameIndex][1];
            // attackMode 1 targets enemies, whose target codes start at 10. attackMode 3 targets
            // the party, whose codes are slot indices.
            if (phase == 1) {
                if (this.attackMode == 1) {
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        // enemy targets are numbered from 10 upwards
                        if (this.playerUnits[this.activeSlot] != null && TextUtil.contains(this.playerUnits[this.activeSlot].targets, i + 10)) {
                            if (this.enemyUnits[i].hp < this.enemyUnits[i].enemyStats[1]) {
                                // shwDam is negative here, so the minus sign comes from the number
                                // itself. For example, hp 40 against a shown 55 prints -15.
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].enemyStats[1];
                                graphics.setColor(16711680);
                                // Enemies with displayType 0 are placed by image height, and the
                                // rest by their height field.
                                if (this.enemyUnits[i].displayType == 0) {
                                    // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM. Red is
                                    // 0xFF0000 and the outline is white.
                                    graphics.drawString(String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].image.getHeight() + frameIndexOffset, 33);
                                }
                                else {
                                    TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.unitX[i] - progressIndexOffset, this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                                }
                            }
                            if (this.enemyUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.unitX[i] - progressIndexOffset, this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 33);
                            }
                        }
                    }
                    // Every party member is checked, not just the targets, so changes to the actor
                    // also show.
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[i] != null) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                // Healing text is drawn 50 pixels lower than the damage text.
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + 50 + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            // Only mp gains are drawn. A drop in mp shows nothing.
                            if (this.playerUnits[i].mp > this.playerUnits[i].stats[5]) {
                                final int shwDam = this.playerUnits[i].mp - this.playerUnits[i].stats[5];
                                graphics.setColor(61695);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 61695, 16777215, 33);
                            }
                        }
                    }
                }
                else if (this.attackMode == 3) {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (this.playerUnits[this.activeSlot] != null && TextUtil.contains(this.playerUnits[this.activeSlot].targets, i)) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            if (this.playerUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 33);
                            }
                            if (this.playerUnits[i].mp > this.playerUnits[i].stats[5]) {
                                final int shwDam = this.playerUnits[i].mp - this.playerUnits[i].stats[5];
                                graphics.setColor(61695);
                                // Here the mp gain sits one text line below the hp number.
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + TextUtil.lineHeight + frameIndexOffset, 61695, 16777215, 33);
                            }
                        }
                    }
                }
            }
            // attackMode 4 is an enemy acting on enemies, whose statValues codes start at 10.
            // attackMode 2 is an enemy acting on the party.
            if (phase == 2) {
                if (this.attackMode == 4) {
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (TextUtil.contains(this.statValues, i + 10)) {
                            if (this.enemyUnits[i].hp > this.enemyUnits[i].enemyStats[1]) {
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].enemyStats[1];
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            else if (this.enemyUnits[i].hp < this.enemyUnits[i].enemyStats[1]) {
                                final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].enemyStats[1];
                                graphics.setColor(16711680);
                                graphics.drawString(String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 33);
                            }
                            if (this.enemyUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.unitX[i] - progressIndexOffset, this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 33);
                            }
                        }
                    }
                }
                else if (this.attackMode == 2) {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        if (TextUtil.contains(this.statValues, i)) {
                            if (this.playerUnits[i].hp > this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            else if (this.playerUnits[i].hp < this.playerUnits[i].stats[3]) {
                                final int shwDam = this.playerUnits[i].hp - this.playerUnits[i].stats[3];
                                graphics.setColor(16711680);
                                TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                            }
                            if (this.playerUnits[i].missed) {
                                graphics.setColor(61695);
                                graphics.drawString("\u95ea\u907f", this.slotX[i] - progressIndexOffset, this.slotY[i] - this.playerUnits[i].height + frameIndexOffset, 33);
                            }
                        }
                    }
                    // Every enemy is checked, whether targeted or not.
                    for (int i = 0; i < this.enemyUnits.length; ++i) {
                        if (this.enemyUnits[i].hp > this.enemyUnits[i].enemyStats[1]) {
                            final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].enemyStats[1];
                            graphics.setColor(16711680);
                            TextUtil.drawOutlined(graphics, "+" + String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                        }
                        if (this.enemyUnits[i].hp < this.enemyUnits[i].enemyStats[1]) {
                            final int shwDam = this.enemyUnits[i].hp - this.enemyUnits[i].enemyStats[1];
                            graphics.setColor(16711680);
                            TextUtil.drawOutlined(graphics, String.valueOf(shwDam), this.unitX[i], this.unitY[i] - this.enemyUnits[i].height + frameIndexOffset, 16711680, 16777215, 33);
                        }
                    }
                }
            }
        }
        // advance the animation every other tick; at its end the shown values become the real ones
        if (GameMain.instance.tick % 2 == 0) {
            ++this.frameIndex;
            if (this.frameIndex > this.animFrames.length - 1) {
                this.battleOver = true;
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    // Shown values are set to the live hp and mp first, so the numbers stop
                    // drawing from the next frame on.
                    this.enemyUnits[i].enemyStats[1] = this.enemyUnits[i].hp;
                    // Only enemies whose enemyInfo is killable are clamped to 0 and marked dead.
                    // Others keep hp at or below zero and stay alive.
                    if (this.enemyUnits[i].enemyStats[1] <= 0 && (this.enemyUnits[i].enemyInfo != null && this.enemyUnits[i].enemyInfo.killable)) {
                        this.enemyUnits[i].enemyStats[1] = 0;
                        this.enemyUnits[i].hp = 0;
                        this.enemyUnits[i].alive = false;
                        this.hasTeam = true;
                    }
                    this.enemyUnits[i].enemyStats[13] = this.enemyUnits[i].mp;
                }
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null) {
                        this.playerUnits[i].stats[3] = this.playerUnits[i].hp;
                        // A killable party member at 0 hp has its effects cleared through
                        // resetEffects. roleInfo is read without a null check.
                        if (this.playerUnits[i].stats[3] <= 0 && this.playerUnits[i].roleInfo.killable) {
                            this.playerUnits[i].stats[3] = 0;
                            this.playerUnits[i].hp = 0;
                            resetEffects(this.playerUnits[i]);
                        }
                        this.playerUnits[i].stats[5] = this.playerUnits[i].mp;
                        // After the death check, the displayed mp is capped at stats[17] and the
                        // displayed hp at stats[16].
                        if (this.playerUnits[i].stats[5] > this.playerUnits[i].stats[17]) {
                            this.playerUnits[i].stats[5] = this.playerUnits[i].stats[17];
                        }
                        if (this.playerUnits[i].stats[3] > this.playerUnits[i].stats[16]) {
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the turn of enemy actingEnemyIndex. actionKind 0 attacks, 1 uses a skill and 3 defends.
     * Nothing happens while inactive or once the enemy's shown hp is 0 or less.
     */
    private void updateEnemyAction(Graphics graphics) {
        if (!this.active) {
            return;
        }
        if (this.enemyUnits[this.actingEnemyIndex].enemyStats[1] > 0) {
            // messageShown keeps the action name box from reopening on each frame.
            if (this.actionKind == 1 && !this.messageShown) {
                // chosenSkill is mapped through GameSaveData.indexOfFormat to an index into
                // skillNames.
                final String skillName = MonsterData.skillNames[GameSaveData.indexOfFormat(this.chosenSkill)];
                GameMain.instance.messageBox.show(skillName, (short)20);
                this.messageShown = true;
            }
            else if (this.actionKind == 3 && !this.messageShown) {
                GameMain.instance.messageBox.show("\u9632\u5FA1", (short)30);
                this.defending = true;
                this.messageShown = true;
            }
            if (this.attackDone && !this.attackPhase) {
                this.drawAttack(graphics, this.statValues);
            }
            // animDone makes sure the effects are applied only once per action.
            if (this.attackDone && this.attackPhase && !this.animDone) {
                if (this.actionKind == 0) {
                    if (this.attackMode == 2) {
                        for (int i = 0; i < this.statValues.length; ++i) {
                            // A target with buffTurns[0] above zero is always hit. Otherwise
                            // rollHit decides.
                            if (this.playerUnits[this.statValues[i]].buffTurns[0] > 0 || this.rollHit(this.enemyUnits[this.actingEnemyIndex], this.playerUnits[this.statValues[i]], 0)) {
                                // Damage is attack * (200 + elementAdvantage) / 100 - defense + a
                                // RandomUtil.nextRange(0, 5) roll, in integer maths. For example,
                                // attack 30, advantage 0, defense 20 and roll 3 gives 60 - 20 + 3
                                // = 43.
                                final int randomFactor = elementAdvantage(this.enemyUnits[this.actingEnemyIndex], this.playerUnits[this.statValues[i]]) + 200;
                                final int randomValue = RandomUtil.nextRange(0, 5);
                                final int attackPower = this.enemyUnits[this.actingEnemyIndex].attack;
                                int hurtDamage = attackPower * randomFactor / 100 - this.playerUnits[this.statValues[i]].defense + randomValue;
                                if (this.playerUnits[this.statValues[i]].guarding) {
                                    // Guarding divides the damage by 5 before the floor of 1 is
                                    // applied, so 43 becomes 8 and a guarded hit still does at
                                    // least 1.
                                    hurtDamage /= 5;
                                }
                                if (hurtDamage <= 0) {
                                    hurtDamage = 1;
                                }
                                final Unit unit = this.playerUnits[this.statValues[i]];
                                // Only hp changes here. The displayed stats[3] catches up when the
                                // animation ends, and drawDamageNumbers shows the gap between the
                                // two as the floating number.
                                unit.hp -= hurtDamage;
                            }
                            else {
                                this.playerUnits[this.statValues[i]].missed = true;
                            }
                        }
                    }
                    else if (this.attackMode == 4) {
                        // statValues hold enemy codes offset by 10, so 10 is subtracted to index
                        // enemyUnits. enemyStats[3] serves as the defense.
                        for (int i = 0; i < this.statValues.length; ++i) {
                            if (this.enemyUnits[this.statValues[i] - 10].buffTurns[0] > 0 || this.rollHit(this.enemyUnits[this.actingEnemyIndex], this.enemyUnits[this.statValues[i] - 10], 0)) {
                                final int randomFactor = elementAdvantage(this.enemyUnits[this.actingEnemyIndex], this.enemyUnits[this.statValues[i] - 10]) + 200;
                                final int randomValue = RandomUtil.nextRange(0, 5);
                                int hurtDamage = this.enemyUnits[this.actingEnemyIndex].attack * randomFactor / 100 - this.enemyUnits[this.statValues[i] - 10].enemyStats[3] + randomValue;
                                if (this.enemyUnits[this.statValues[i] - 10].guarding) {
                                    hurtDamage /= 5;
                                }
                                if (hurtDamage <= 1) {
                                    hurtDamage = 1;
                                }
                                final Unit unit2 = this.enemyUnits[this.statValues[i] - 10];
                                unit2.hp -= hurtDamage;
                            }
                            else {
                                this.enemyUnits[this.statValues[i] - 10].missed = true;
                            }
                        }
                    }
                }
                else if (this.actionKind == 1) {
                    castSkill(this.chosenSkill);
                }
                else if (this.actionKind == 3) {
                    // Clearing canCounter makes the next pass end the turn without drawing
                    // numbers.
                    this.canCounter = false;
                    this.enemyUnits[this.actingEnemyIndex].guarding = true;
                }
                this.animDone = true;
            }
            // Once effects are applied, the turn either ends at once or draws phase 2 numbers
            // until the animation ends.
            if (this.attackPhase && this.animDone) {
                if (!this.canCounter) {
                    this.battleOver = true;
                    return;
                }
                this.drawDamageNumbers(graphics, 2);
            }
        }
    }

    /**
     * Builds the result lines into labels and grants experience, level-ups, money, meat and drops.
     * Then it clears elapsed and sets battlePhase to 4. Each line added also appends one 0 to
     * damageNum.
     */
    public final void settleVictory() {
        final Vector damageTable = new Vector();
        int exp = 0;
        int showTxt2 = 0;
        final int[] array = { 16777215, 255, 65280, 13502201 };
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i] != null) {
                // Living members with roleId 61 to 66 earn 60 money with equip 158, or 30 with
                // equip 157. Having 158 takes precedence.
                if (this.playerUnits[i].roleId >= 61 && this.playerUnits[i].roleId <= 66 && this.playerUnits[i].stats[3] > 0) {
                    if (TextUtil.hasValue(this.playerUnits[i].equips, 158)) {
                        showTxt2 += 60;
                    }
                    else if (TextUtil.hasValue(this.playerUnits[i].equips, 157)) {
                        showTxt2 += 30;
                    }
                }
            }
        }
        // Only enemies with enemyStats[8] equal to 0 give experience or drops.
        for (int i = 0; this.enemyUnits != null && i < this.enemyUnits.length; ++i) {
            if (this.enemyUnits[i].enemyStats[8] == 0) {
                exp += this.enemyUnits[i].enemyStats[5];
            }
        }
        damageTable.addElement("\u6218\u6597\u80DC\u5229");
        this.damageNum = TextUtil.append(this.damageNum, 0);
        if (exp > 0 && SmsPurchaseScreen.expMultiplier > 1) {
            damageTable.addElement(SmsPurchaseScreen.expMultiplier + "\u500D\u7ECF\u9A8C\u72B6\u6001");
            this.damageNum = TextUtil.append(this.damageNum, 0);
        }
        if (Equipment.names == null) {
            Equipment.load();
        }
        GameSaveData.refresh();
        if (exp > 0) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (this.playerUnits[i] != null) {
                    int showTxt3 = 0;
                    // Each member gets the full total, not a share. Enemies worth 12 and 8 with a
                    // multiplier of 2 give 40 to each member.
                    for (int j = 0; this.enemyUnits != null && j < this.enemyUnits.length; ++j) {
                        if (this.enemyUnits[j].enemyStats[8] == 0) {
                            showTxt3 += this.enemyUnits[j].enemyStats[5];
                        }
                    }
                    if (SmsPurchaseScreen.expMultiplier > 1) {
                        showTxt3 *= SmsPurchaseScreen.expMultiplier;
                    }
                    // Slot 0 gains experience even at 0 hp and grows by the role<id> status block
                    // of upgrade.bin. Other members at 0 hp get nothing.
                    if (i == 0) {
                        damageTable.addElement(this.playerUnits[i].name + "+" + showTxt3);
                        this.damageNum = TextUtil.append(this.damageNum, 0);
                        final String s = TextUtil.readResource("/bin/upgrade.bin");
                        final String upgradeTxt = TextUtil.between(s, "role" + this.playerUnits[i].roleId + ":", "role" + this.playerUnits[i].roleId + "End");
                        final String upgradeTxt2 = TextUtil.between(upgradeTxt, "status:", "statusEnd");
                        this.playerUnits[i].stats[1] += showTxt3;
                        // stats[1] is reset to 0 on each level-up, so surplus experience is
                        // dropped. The loop stops after one level whenever the new threshold is
                        // positive.
                        while (this.playerUnits[i].stats[1] >= this.playerUnits[i].stats[2]) {
                            this.playerUnits[i].stats[0]++;
                            this.playerUnits[i].stats[15] += 3;
                            this.playerUnits[i].stats[25] = this.playerUnits[i].stats[2];
                            final int nextLevel = this.playerUnits[i].stats[0] + 1;
                            this.playerUnits[i].stats[1] = 0;
                            this.playerUnits[i].stats[25] = 0;
                            // The new threshold is (level + 1) squared times 10. Reaching level 4
                            // sets it to 5 * 5 * 10 = 250.
                            this.playerUnits[i].stats[2] = nextLevel * nextLevel * 10;
                            this.playerUnits[i].stats[4] += TextUtil.parseValue(upgradeTxt2, "hp");
                            this.playerUnits[i].stats[6] += TextUtil.parseValue(upgradeTxt2, "mp");
                            this.playerUnits[i].stats[7] += TextUtil.parseValue(upgradeTxt2, "attack");
                            this.playerUnits[i].stats[8] += TextUtil.parseValue(upgradeTxt2, "def");
                            this.playerUnits[i].stats[9] += TextUtil.parseValue(upgradeTxt2, "speed");
                            // stats[10] rises by 2 per level and is capped at 100.
                            this.playerUnits[i].stats[10] += 2;
                            if (this.playerUnits[i].stats[10] > 100) {
                                this.playerUnits[i].stats[10] = 100;
                            }
                            damageTable.addElement(this.playerUnits[i].name + "\u5347\u5230" + this.playerUnits[i].stats[0] + "\u7EA7");
                            this.damageNum = TextUtil.append(this.damageNum, 0);
                            // GameSaveData.updateRoleStats runs before the refill, so hp is
                            // restored to stats[16] as that call leaves it.
                            GameSaveData.updateRoleStats(this.playerUnits[i]);
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                        }
                    }
                    else {
                        if (this.playerUnits[i].stats[3] <= 0) {
                            continue;
                        }
                        damageTable.addElement(this.playerUnits[i].name + "+" + showTxt3);
                        this.damageNum = TextUtil.append(this.damageNum, 0);
                        this.playerUnits[i].stats[1] += showTxt3;
                        while (this.playerUnits[i].stats[1] >= this.playerUnits[i].stats[2]) {
                            this.playerUnits[i].stats[0]++;
                            this.playerUnits[i].stats[25] = this.playerUnits[i].stats[2];
                            final int nextLevel = this.playerUnits[i].stats[0] + 1;
                            this.playerUnits[i].stats[1] = 0;
                            this.playerUnits[i].stats[25] = 0;
                            this.playerUnits[i].stats[2] = nextLevel * nextLevel * 10;
                            GameSaveData.updateCompanionStats(this.playerUnits[i]);
                            this.playerUnits[i].stats[3] = this.playerUnits[i].stats[16];
                            // Companions refill mp as well as hp, while slot 0 refills only hp.
                            this.playerUnits[i].stats[5] = this.playerUnits[i].stats[17];
                            damageTable.addElement(this.playerUnits[i].name + "\u5347\u5230" + this.playerUnits[i].stats[0] + "\u7EA7");
                            this.damageNum = TextUtil.append(this.damageNum, 0);
                        }
                    }
                }
            }
        }
        GameSaveData.syncParty(this.playerUnits);
        if (showTxt2 > 0) {
            damageTable.addElement("\u83B7\u5F97\u91D1\u5E01" + showTxt2);
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.money2 += showTxt2;
        }
        // A single roll picks at most one meat: below 10 gives item 10, 10 to 24 gives item 9, and
        // 25 to 44 gives item 8.
        int showTxt3 = RandomUtil.nextInt(0, 100);
        if (showTxt3 < 10) {
            damageTable.addElement("\u83B7\u5F97\u4F18\u8D28\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(10, 1);
        }
        else if (showTxt3 < 25) {
            damageTable.addElement("\u83B7\u5F97\u666E\u901A\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(9, 1);
        }
        else if (showTxt3 < 45) {
            damageTable.addElement("\u83B7\u5F97\u52A3\u8D28\u8089");
            this.damageNum = TextUtil.append(this.damageNum, 0);
            GameSaveData.addItem(8, 1);
        }
        // Row j of itemDrops belongs to enemy j. effectTable[j][k] is a chance compared against
        // RandomUtil.nextRange(0, 100), and doubleDrop doubles it, so 15 becomes 30. With no
        // chance entry the item always drops.
        for (int j = 0; this.itemDrops != null && j < this.itemDrops.length; ++j) {
            for (int k = 0; this.itemDrops[j] != null && k < this.itemDrops[j].length; ++k) {
                if (this.enemyUnits[j].enemyStats[8] == 0) {
                    boolean shwDam = true;
                    if (this.effectTable[j] != null && k < this.effectTable[j].length) {
                        int stroageSlot2 = this.effectTable[j][k];
                        if (SmsPurchaseScreen.doubleDrop) {
                            stroageSlot2 <<= 1;
                        }
                        final int dropRand = RandomUtil.nextRange(0, 100);
                        shwDam = (dropRand <= stroageSlot2);
                    }
                    if (shwDam) {
                        final int stroageSlot = GameSaveData.indexOfItem(this.itemDrops[j][k]);
                        // An index past the name table is logged instead of added.
                        if (stroageSlot <= GameSaveData.itemNames.length) {
                            boolean addzFlag = false;
                            // A repeated item name is listed only once, but every drop is still
                            // added to the inventory.
                            for (int l = 0; l < damageTable.size(); ++l) {
                                if (((String)damageTable.elementAt(l)).equals("\u83B7\u5F97" + GameSaveData.itemNames[stroageSlot])) {
                                    addzFlag = true;
                                }
                            }
                            if (!addzFlag) {
                                damageTable.addElement("\u83B7\u5F97" + GameSaveData.itemNames[stroageSlot]);
                                this.damageNum = TextUtil.append(this.damageNum, 0);
                            }
                            GameSaveData.addItem(this.itemDrops[j][k], 1);
                        }
                        else {
                            System.out.println("\u654C\u4EBA" + this.unitNames[j] + "\u7684\u9053\u5177" + this.itemDrops[j][k] + "\u8D8A\u754C");
                        }
                    }
                }
            }
        }
        // Equipment chances are out of 1000 and doubled under doubleDrop, so an entry of 25 hits
        // when the roll is at most 25, or at most 50 when doubled. With no chance entry the drop
        // is certain.
        for (int m = 0; this.equipDrops != null && m < this.equipDrops.length; ++m) {
            for (int k = 0; this.equipDrops[m] != null && k < this.equipDrops[m].length; ++k) {
                if (this.enemyUnits[m].enemyStats[8] == 0) {
                    boolean dropped = true;
                    if (this.entries[m] != null && k < this.entries[m].length) {
                        int dropChance = this.entries[m][k];
                        if (SmsPurchaseScreen.doubleDrop) {
                            dropChance <<= 1;
                        }
                        final int dropRand = RandomUtil.nextRange(0, 1000);
                        dropped = (dropRand <= dropChance);
                    }
                    if (dropped) {
                        Equipment.load();
                        final int equipSlot = GameSaveData.indexOfEquip(this.equipDrops[m][k]);
                        if (equipSlot <= Equipment.names.length) {
                            boolean addzFlag2 = false;
                            for (int n = 0; n < damageTable.size(); ++n) {
                                if (((String)damageTable.elementAt(n)).equals("\u83B7\u5F97" + Equipment.names[equipSlot])) {
                                    addzFlag2 = true;
                                }
                            }
                            if (!addzFlag2) {
                                damageTable.addElement("\u83B7\u5F97" + Equipment.names[equipSlot]);
                                this.damageNum = TextUtil.append(this.damageNum, 0);
                            }
                            GameSaveData.addEquip(this.equipDrops[m][k], 1);
                            // The break stops after the first equipment that drops, so each enemy
                            // yields at most one piece. The out-of-range log below also ends that
                            // enemy's list.
                            break;
                        }
                        System.out.println("\u654C\u4EBA" + this.unitNames[m] + "\u7684\u88C5\u5907" + this.equipDrops[m][k] + "\u8D8A\u754C");
                        break;
                    }
                }
            }
        }
        // The victory line added earlier guarantees at least one entry, so labels is always
        // replaced.
        if (damageTable.size() > 0) {
            this.labels = new String[damageTable.size()];
            damageTable.copyInto(this.labels);
        }
        this.elapsed = 0;
        this.battlePhase = 4;
    }
}
