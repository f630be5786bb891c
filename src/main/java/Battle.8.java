public final class Battle {
    public byte state;

    public byte battlePhase;
    private byte enemyIndex;
    private byte[] statValues;


    public Unit[] playerUnits;
    public byte activeSlot;
    public Unit[] enemyUnits;


    // ==================== 普攻 / 技能 ====================

    private byte attackMode;


    /**
     * Sums a bonus for each of skill ids 164, 167, 166 and 165, which read element slots 0, 1, 2
     * and 3 in that order. Each adds (elements[i] - elementBase[i]) * factor / 10. The factor is
     * stats[22] for side 0 and extraStats[2] otherwise. Example: element 5 over a base of 2 with a
     * factor of 30 gives 3 * 30 / 10 = 9. A drop below base gives a negative bonus, and a repeated
     * id counts twice. A null skillIds yields 0.
     */
    private static int attributeBonus(Unit unit, int side) {
        int bonus = 0;
        if (unit.skillIds != null) {
            for (int k = 0; k < unit.skillIds.length; k++) {
                if (unit.skillIds[k] == 164) {
                    if (unit.elements[0] - unit.elementBase[0] != 0) {
                        if (side == 0) {
                            bonus += (unit.elements[0] - unit.elementBase[0]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.elements[0] - unit.elementBase[0]) * unit.extraStats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 167) {
                    if (unit.elements[1] - unit.elementBase[1] != 0) {
                        if (side == 0) {
                            bonus += (unit.elements[1] - unit.elementBase[1]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.elements[1] - unit.elementBase[1]) * unit.extraStats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 166) {
                    if (unit.elements[2] - unit.elementBase[2] != 0) {
                        if (side == 0) {
                            bonus += (unit.elements[2] - unit.elementBase[2]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.elements[2] - unit.elementBase[2]) * unit.extraStats[2] / 10;
                        }
                    }
                } else if (unit.skillIds[k] == 165) {
                    if (unit.elements[3] - unit.elementBase[3] != 0) {
                        if (side == 0) {
                            bonus += (unit.elements[3] - unit.elementBase[3]) * unit.stats[22] / 10;
                        } else {
                            bonus += (unit.elements[3] - unit.elementBase[3]) * unit.extraStats[2] / 10;
                        }
                    }
                }
            }
        }
        return bonus;
    }

    /**
     * Elements form a cycle where 0 beats 1, 1 beats 2, 2 beats 3 and 3 beats 0. Each positive
     * attacker element adds its product with the target's next element and subtracts its product
     * with the previous one. Example: attacker {3,0,0,0} against target {0,2,0,1} gives 3*2 - 3*1
     * = 3. Callers use (total + 200) / 100 as a multiplier, so 0 means double damage.
     */
    private static int elementAdvantage(Unit attacker, Unit target) {
        int total = 0;
        for (int element = 0; element < 4; element++) {
            if (attacker.elements[element] > 0) {
                if (element == 0) {
                    if (target.elements[element + 1] > 0) {
                        total += attacker.elements[element] * target.elements[element + 1];
                    }
                    if (target.elements[3] > 0) {
                        total -= attacker.elements[element] * target.elements[3];
                    }
                } else if (element == 1) {
                    if (target.elements[element + 1] > 0) {
                        total += attacker.elements[element] * target.elements[element + 1];
                    }
                    if (target.elements[element - 1] > 0) {
                        total -= attacker.elements[element] * target.elements[element - 1];
                    }
                } else if (element == 2) {
                    if (target.elements[element + 1] > 0) {
                        total += attacker.elements[element] * target.elements[element + 1];
                    }
                    if (target.elements[element - 1] > 0) {
                        total -= attacker.elements[element] * target.elements[element - 1];
                    }
                } else if (element == 3) {
                    if (target.elements[0] > 0) {
                        total += attacker.elements[element] * target.elements[0];
                    }
                    if (target.elements[element - 1] > 0) {
                        total -= attacker.elements[element] * target.elements[element - 1];
                    }
                }
            }
        }
        return total;
    }

    /**
     * Base chance is level * 100 / (level + target.level) + level / 10, so the two levels must not
     * sum to 0. Every non-null target effect then subtracts its dodge and evade. Example: two
     * level-10 units give 50 + 1 = 51, and with modifier 0 the final chance is 91.
     */
    private static boolean rollHit(Unit attacker, Unit target, int modifier) {
        boolean hit = false;
        int roll = RandomUtil.nextInt(1, 100);
        int level = attacker.level;
        int baseChance = level * 100 / (level + target.level) + level / 10;
        for (int k = 0; target.effects != null && k < target.effects.length; k++) {
            if (target.effects[k] != null && target.effects[k].dodge > 0) {
                baseChance -= target.effects[k].dodge;
            }
            if (target.effects[k] != null && target.effects[k].evade > 0) {
                baseChance -= target.effects[k].evade;
            }
        }
        int chance = baseChance + modifier;
        // Both +20 steps always apply; the debug flag only controls the log line.
        chance += 20;
        chance += 20;

        if (GameConfig2.debug) {
            System.out.println("敌人攻击命中+20");
        }
        if (roll <= chance) {
            hit = true;
        }
        return hit;
    }

    // Applies the named skill; attacker and target are picked according to attackMode.
    private void castSkill(int skillId) {
        // Both default to the active player unit, so an attackMode outside 1..4 casts the skill on
        // its own caster. Player targets[0] and statValues[0] number enemy slots from 10, hence
        // the - 10 in modes 1 and 4.
        Unit attacker = playerUnits[activeSlot];
        Unit target = playerUnits[activeSlot];
        if (attackMode == 1) {
            attacker = playerUnits[activeSlot];
            target = enemyUnits[playerUnits[activeSlot].targets[0] - 10];
        } else if (attackMode == 2) {
            attacker = enemyUnits[enemyIndex];
            target = playerUnits[statValues[0]];
        } else if (attackMode == 3) {
            attacker = playerUnits[activeSlot];
            target = playerUnits[playerUnits[activeSlot].targets[0]];
        } else if (attackMode == 4) {
            attacker = enemyUnits[enemyIndex];
            target = enemyUnits[statValues[0] - 10];
        }

        int damage;
        if (MonsterData.names == null) {
            MonsterData.load();
        }
        String name;
        // names and costs are read at index - 1, i.e. the position given by indexOfFormat.
        int index = GameSaveData.indexOfFormat(skillId) + 1;
        if ((name = MonsterData.names[index - 1]).equals("猛毒1") || name.equals("猛毒2") || name.equals("猛毒3") || name.equals("猛毒4") || name.equals("猛毒5")) {
            int[][] table = {{2, 2, 5}, {2, 2, 7}, {3, 2, 8}, {4, 2, 10}, {4, 2, 12}};
            // The level digit follows the skill name and must be 1..5, or 1..3 for 一击必杀, to index
            // the table rows.
            int index3 = TextUtil.parseLevel(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            // Mana is spent before any hit check, so a miss or a blocked target still costs the
            // full amount; every branch below does the same.
            attacker.mp -= cost;
            // A target for which hasEffect is true, or with sealed above 0, always misses without
            // a roll.
            if (!hasEffect(target) && target.sealed <= 0) {
                int chance2;
                if ((chance2 = RandomUtil.nextInt(0, 100)) <= 50) {
                    target.debuff[0] = (byte) RandomUtil.nextInt(table[index3][0], table[index3][1]);
                    target.debuff[1] = (byte) table[index3][2];
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("石化1") || name.equals("石化2") || name.equals("石化3") || name.equals("石化4") || name.equals("石化5")) {
            int[][] table = {{2, 1, 100}, {2, 2, 80}, {2, 3, 80}, {2, 3, 70}, {2, 4, 12}};
            int index3 = TextUtil.parseLevel(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (!hasEffect(target) && target.sealed <= 0) {
                boolean hit = false;
                int chance2;
                if ((chance2 = RandomUtil.nextInt(0, 100)) <= 30) {
                    hit = true;
                }
                if (hit) {
                    target.status[0] = (byte) RandomUtil.nextInt(table[index3][0], table[index3][1]);
                    target.status[1] = (byte) table[index3][2];
                    // Mode 1 scales the target's defense by extraStats[3] and mode 2 by stats[23];
                    // other modes leave it unchanged. Example: 40 at 80 percent adds 32.
                    if (attackMode == 1) {
                        target.defense += target.extraStats[3] * target.status[1] / 100;
                    } else if (attackMode == 2) {
                        target.defense += target.stats[23] * target.status[1] / 100;
                    }
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("混乱1") || name.equals("混乱2") || name.equals("混乱3") || name.equals("混乱4") || name.equals("混乱5")) {
            int[][] table = {{2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}};
            int index3 = TextUtil.parseLevel(name.substring(2)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (!hasEffect(target) && target.sealed <= 0) {
                boolean hit = false;
                int chance2;
                if ((chance2 = RandomUtil.nextInt(0, 100)) <= 30) {
                    hit = true;
                }
                if (hit) {
                    target.pendingAction = (byte) RandomUtil.nextInt(table[index3][0], table[index3][1]);
                } else {
                    target.missed = true;
                }
            } else {
                target.missed = true;
            }
        } else if (name.equals("治愈精灵1") || name.equals("治愈精灵2") || name.equals("治愈精灵3") || name.equals("治愈精灵4") || name.equals("治愈精灵5")) {
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int index3 = TextUtil.parseLevel(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            attacker.hp += table[index3][0];
            if (attacker.hp > attacker.stats[16]) {
                attacker.hp = attacker.stats[16];
            }
        } else if (name.equals("滋润精灵1") || name.equals("滋润精灵2") || name.equals("滋润精灵3") || name.equals("滋润精灵4") || name.equals("滋润精灵5")) {
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int index3 = TextUtil.parseLevel(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            short amount = (short) table[index3][0];
            // Only modes 3 and 4 heal, and only a target whose stats[3] or extraStats[1] is
            // positive. In any other mode the mana is spent without effect.
            if (attackMode == 3) {
                if (target.stats[3] > 0) {
                    target.hp += amount;
                    if (target.hp > target.stats[16]) {
                        target.hp = target.stats[16];
                    }
                }
            } else if (attackMode == 4) {
                if (target.extraStats[1] > 0) {
                    target.hp += amount;
                    if (target.hp > target.extraStats[6]) {
                        target.hp = target.extraStats[6];
                    }
                }
            }
        } else if (name.equals("恩惠精灵1") || name.equals("恩惠精灵2") || name.equals("恩惠精灵3") || name.equals("恩惠精灵4") || name.equals("恩惠精灵5")) {
            int[][] table = {{50}, {100}, {200}, {400}, {600}};
            int index3 = TextUtil.parseLevel(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // Heals every player unit with positive stats[3] whatever the attackMode, so every
            // player slot must be non-null here.
            for (int slot = 0; slot < playerUnits.length; slot++) {
                if (playerUnits[slot].stats[3] > 0) {
                    playerUnits[slot].hp += table[index3][0];
                    if (playerUnits[slot].hp > playerUnits[slot].stats[16]) {
                        playerUnits[slot].hp = playerUnits[slot].stats[16];
                    }
                }
            }
        } else if (name.equals("一击必杀1") || name.equals("一击必杀2") || name.equals("一击必杀3")) {
            int[] table = {20, 30, 40};
            int index3 = TextUtil.parseLevel(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // A target with positive status[0] is always hit. Example at level 1 with attack 50,
            // element total 0, defense 30: 120 * 50 / 100 = 60, times 2 = 120, minus 30 = 90 plus
            // the random bonus. Damage never falls below 1.
            if (target.status[0] > 0 || rollHit(attacker, target, 0)) {
                int atkBonus = elementAdvantage(attacker, target);
                int bonus = atkBonus + 200;
                atkBonus = RandomUtil.nextBonus(0, 5);
                if ((damage = (table[index3] + 100) * attacker.attack / 100 * bonus / 100 - target.defense + atkBonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("一击必杀改")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // The hit roll carries a -30 modifier; damage uses 1.5 times attack.
            if (target.status[0] > 0 || rollHit(attacker, target, -30)) {
                int bonus = elementAdvantage(attacker, target);
                int bonus2 = bonus + 200;
                bonus = RandomUtil.nextBonus(0, 5);
                if ((damage = 3 * attacker.attack / 2 * bonus2 / 100 - target.defense + bonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("背水一战1") || name.equals("背水一战2") || name.equals("背水一战3") || name.equals("背水一战4") || name.equals("背水一战5")) {
            int[][] table = {{50, 30}, {50, 40}, {50, 50}, {40, 50}, {30, 50}};
            int index3 = TextUtil.parseLevel(name.substring(4)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // The caster's defense drops by buff[1] percent before the attack: stats[23] in mode 1
            // and extraStats[3] in mode 2. This damage formula does not subtract target.defense.
            attacker.buff[0] = 1;
            attacker.buff[1] = (byte) table[index3][0];
            if (attackMode == 1) {
                attacker.defense -= attacker.stats[23] * attacker.buff[1] / 100;
            } else if (attackMode == 2) {
                attacker.defense -= attacker.extraStats[3] * attacker.buff[1] / 100;
            }
            if (target.status[0] > 0 || rollHit(attacker, target, 0)) {
                int bonus = elementAdvantage(attacker, target);
                int bonus2 = bonus + 200;
                bonus = RandomUtil.nextBonus(0, 5);
                if ((damage = (attacker.attack + table[index3][1] * attacker.attack / 100) * bonus2 / 100 + bonus) <= 1) {
                    damage = 1;
                }
                target.hp -= damage;
            } else {
                target.missed = true;
            }
        } else if (name.equals("嗜血术1") || name.equals("嗜血术2") || name.equals("嗜血术3") || name.equals("嗜血术4") || name.equals("嗜血术5")) {
            int[][] table = {{40, 50}, {30, 50}, {30, 60}, {20, 60}, {20, 70}};
            int index3 = TextUtil.parseLevel(name.substring(3)) - 1;
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (target.status[0] <= 0 && !rollHit(attacker, target, 0)) {
                target.missed = true;
            } else {
                int bonus = elementAdvantage(attacker, target);
                int bonus2 = bonus + 200;
                bonus = RandomUtil.nextBonus(0, 5);
                if ((damage = (attacker.attack - table[index3][0] * attacker.attack / 100) * bonus2 / 100 - target.defense + bonus) <= 1) {
                    damage = 1;
                }
                // Heals the attacker by table[1] percent of the damage dealt. No cap applies here;
                // the pass at the end clamps hp.
                attacker.hp += damage * table[index3][1] / 100;
                target.hp -= damage;
            }
        } else if (name.equals("真星尘坠落")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            if (attackMode == 1) {
                // Hits every living unit on the opposing side with no hit roll and no element
                // term. Damage is 2.5 times attack, e.g. attack 40 gives 100 before defense.
                for (int slot = 0; slot < enemyUnits.length; slot++) {
                    if (enemyUnits[slot].extraStats[1] > 0 && enemyUnits[slot].alive) {
                        int bonus = RandomUtil.nextBonus(0, 5);
                        if ((damage = attacker.attack * 25 / 10 - enemyUnits[slot].defense + bonus) <= 1) {
                            damage = 1;
                        }
                        enemyUnits[slot].hp -= damage;
                    }
                }
            } else if (attackMode == 2) {
                for (int slot = 0; slot < playerUnits.length; slot++) {
                    if (playerUnits[slot].stats[3] > 0) {
                        int bonus = RandomUtil.nextBonus(0, 5);
                        if ((damage = attacker.attack * 25 / 10 - playerUnits[slot].defense + bonus) <= 1) {
                            damage = 1;
                        }
                        playerUnits[slot].hp -= damage;
                    }
                }
            }
        } else if (name.equals("星尘坠落")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int bonus = RandomUtil.nextBonus(0, 5);
            if ((damage = attacker.attack * 25 / 10 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("水鸣波")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // Attack grows by elements[i] tenths, so element 3 adds 30 percent before the element
            // multiplier.
            int bonus = elementAdvantage(attacker, target);
            int bonus2 = bonus + 200;
            bonus = RandomUtil.nextBonus(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.elements[2] / 10) * bonus2 / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("烈焰")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int bonus = elementAdvantage(attacker, target);
            int bonus2 = bonus + 200;
            bonus = RandomUtil.nextBonus(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.elements[2] / 10) * bonus2 / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("落石")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int bonus = elementAdvantage(attacker, target);
            int bonus2 = bonus + 200;
            bonus = RandomUtil.nextBonus(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.elements[0] / 10) * bonus2 / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("风刃")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            int bonus = elementAdvantage(attacker, target);
            int bonus2 = bonus + 200;
            bonus = RandomUtil.nextBonus(0, 5);
            if ((damage = (attacker.attack + attacker.attack * attacker.elements[3] / 10) * bonus2 / 100 - target.defense + bonus) <= 1) {
                damage = 1;
            }
            target.hp -= damage;
        } else if (name.equals("治愈术")) {
            short cost = MonsterData.costs[index - 1];
            attacker.mp -= cost;
            // Heals by the caster's attack. In modes 3 and 4 hp is capped here; in other modes
            // only player hp is capped, by the pass below.
            target.hp += attacker.attack;
            if (attackMode == 3) {
                if (target.hp > target.stats[16]) {
                    target.hp = target.stats[16];
                }
            } else if (attackMode == 4 && target.hp > target.extraStats[6]) {
                target.hp = target.extraStats[6];
            }
        }
        // Runs after every skill. It copies mp into the stat slot, adds attributeBonus to attack
        // again on each call, so the bonus accumulates across casts, and clamps hp to its maximum.
        for (int slot = 0; slot < playerUnits.length; slot++) {
            if (playerUnits[slot] != null) {
                playerUnits[slot].stats[5] = playerUnits[slot].mp;
                if (playerUnits[slot].stats[3] > 0) {
                    playerUnits[slot].attack += attributeBonus(playerUnits[slot], 0);
                }
                if (playerUnits[slot].hp > playerUnits[slot].stats[16]) {
                    playerUnits[slot].hp = playerUnits[slot].stats[16];
                }
                // An enduring unit below stats[3] keeps only a fifth of the loss: 100 with hp 50
                // becomes 100 - 10 = 90. A loss under 5 rounds to 0 and leaves hp unchanged.
                if (playerUnits[slot].enduring && playerUnits[slot].hp < playerUnits[slot].stats[3] && (damage = (playerUnits[slot].stats[3] - playerUnits[slot].hp) / 5) != 0) {
                    playerUnits[slot].hp = playerUnits[slot].stats[3] - damage;
                }
            }
        }
        // Unlike the player loop this one has no null check, so every enemy slot must be filled.
        for (int slot = 0; slot < enemyUnits.length; slot++) {
            enemyUnits[slot].extraStats[13] = enemyUnits[slot].mp;
            if (enemyUnits[slot].extraStats[1] > 0) {
                enemyUnits[slot].attack += attributeBonus(enemyUnits[slot], 1);
            }
            if (enemyUnits[slot].hp > enemyUnits[slot].extraStats[6]) {
                enemyUnits[slot].hp = enemyUnits[slot].extraStats[6];
            }
            if (enemyUnits[slot].enduring && enemyUnits[slot].hp < enemyUnits[slot].extraStats[1] && (damage = (enemyUnits[slot].extraStats[1] - enemyUnits[slot].hp) / 5) != 0) {
                enemyUnits[slot].hp = enemyUnits[slot].extraStats[1] - damage;
            }
        }
    }
}
