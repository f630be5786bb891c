/*
 * Turns each battle key press into changes to the shared state in
 * GameCanvas.instance.scene.gameMenu and Battle. onKeyPress first checks the scene and menu gate.
 * It then branches on battlePhase and, in phase 1, on menuStep, to move cursors, store a unit's
 * command and targets, or end the battle. Once a unit's choice is complete it calls advanceActor,
 * which moves currentIndex to the next member that can act or, after the last one, calls sortOrder
 * and then processTurn. prevTarget and nextTarget move an enemy target past entries with stats[1]
 * <= 0 or not active. Step 2 must be confirmed before step 21, and step 3 before step 31, because
 * the later steps read skillCursor and itemCursor as the earlier ones left them.
 */
import java.util.Random;

/**
 * Routes key presses for the battle menu. All state lives in GameCanvas.instance.scene.gameMenu
 * and Battle, and this class only reads and moves it. Within this class enemy targets are stored
 * as enemy index + 10, so enemy 2 is 12. Party targets are the raw slot index, so a value below 10
 * is a party slot.
 */
public final class BattleKeyHandler {

    /**
     * Handles one key press, and only while scene.subState is 6 and gameMenu.state is 1.
     * battlePhase picks the handler. In phase 1, gameMenu.menuStep is the step: 0 command list,
     * 1 enemy target, 2 skill list, 21 skill target, 3 item list, 31 item target, 4 capture
     * target.
     */
    public static void onKeyPress(int keyCode) {
        // stir runs before the gate, so it is called on every key press, including presses that
        // the gate then ignores.
        RandomUtil.stir();
        // With any other subState or menu state, the press has no effect beyond the stir call
        // above.
        if (GameCanvas.instance.scene.subState == 6 && GameCanvas.instance.scene.gameMenu.state == 1) {
            // Phase 1 is where commands and targets are entered for each party member. Phases 2 to
            // 5 are handled at the end of the method.
            if (GameCanvas.instance.scene.gameMenu.battlePhase == 1) {
                if (GameCanvas.instance.scene.gameMenu.menuStep == 0) {
                    // The acting unit is found through indexes[currentIndex]. advanceActor and the
                    // back key set activeSlot to that same indexes entry whenever they move
                    // currentIndex, so later reads of playerUnits[activeSlot] reach this unit.
                    Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                    // A unit with confuseTurns above zero takes no input. Any key passes to the
                    // next actor and leaves its command as it was.
                    if (unit.confuseTurns > 0) {
                        advanceActor();
                    } else if (unit.stone[0] <= 0) {
                        // Key 8 or the left soft key confirms throughout. commandCursor is the
                        // chosen entry: slot 0 uses entries 0 to 6 and other slots use 7 to 10.
                        if (keyCode == 8 || keyCode == Keys.leftSoft) {
                            if (GameCanvas.instance.scene.gameMenu.commandCursor == 7) {
                                // The default target is the first enemy with stats[1] > 0 and
                                // active. If none qualifies, targets is left null.
                                unit.targets = null;
                                // The scan covers all of enemyUnits, not only the first enemyCount
                                // entries. Example: with enemy 0 at stats[1] 0 and enemy 1 active
                                // at 5, targets ends up holding the single value 11.
                                for (int i = 0; i < GameCanvas.instance.scene.gameMenu.enemyUnits.length; i++) {
                                    if (GameCanvas.instance.scene.gameMenu.enemyUnits[i].stats[1] > 0 && GameCanvas.instance.scene.gameMenu.enemyUnits[i].active) {
                                        // break stops at the first match, so append is called at
                                        // most once on the targets that were cleared just above.
                                        unit.targets = TextUtil.append(unit.targets, i + 10);
                                        break;
                                    }
                                }
                                // In step 1 the keys move targets[0] with prevTarget and
                                // nextTarget before the command is stored.
                                GameCanvas.instance.scene.gameMenu.menuStep = 1;
                            } else {
                                // For slot 0, entry 0 builds the same default enemy target that
                                // entry 7 builds for the other slots.
                                if (GameCanvas.instance.scene.gameMenu.commandCursor == 0) {
                                    unit.targets = null;
                                    for (int i = 0; i < GameCanvas.instance.scene.gameMenu.enemyUnits.length; i++) {
                                        if (GameCanvas.instance.scene.gameMenu.enemyUnits[i].stats[1] > 0 && GameCanvas.instance.scene.gameMenu.enemyUnits[i].active) {
                                            unit.targets = TextUtil.append(unit.targets, i + 10);
                                            break;
                                        }
                                    }
                                    // As in the entry 7 branch, targets may still be null here if
                                    // no enemy qualified.
                                    GameCanvas.instance.scene.gameMenu.menuStep = 1;
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 2) {
                                    // The skill list is checked on playerUnits[activeSlot]. With
                                    // skillSlots null, a message is shown and the menu stays on
                                    // step 0.
                                    if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].skillSlots == null) {
                                        GameCanvas.instance.scene.showMessage("没有可用的技能", (short) 20);
                                    } else {
                                        // skillIndex and skillCursor start at the first entry.
                                        // listPage is not touched here, while entry 8 also clears
                                        // it.
                                        unit.skillIndex = 0;
                                        GameCanvas.instance.scene.gameMenu.skillCursor = 0;
                                        GameCanvas.instance.scene.gameMenu.menuStep = 2;
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 3) {
                                    // battleItems is a single gameMenu field shared by every
                                    // actor, unlike the per-unit skillSlots. When it is null the
                                    // item list is not opened.
                                    if (GameCanvas.instance.scene.gameMenu.battleItems == null) {
                                        GameCanvas.instance.scene.showMessage("没有可用的道具", (short) 20);
                                    } else {
                                        // itemCursor is not reset here. The back key of step 3 and
                                        // the confirm and back keys of step 31 all return it to 0.
                                        GameCanvas.instance.scene.gameMenu.menuStep = 3;
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 5) {
                                    // success stays false in autoMode, so such a battle always
                                    // falls through to the failed-escape branch below, after
                                    // showing its own message.
                                    boolean success = false;
                                    if (!GameCanvas.instance.scene.gameMenu.autoMode) {
                                        Random random = new Random();
                                        random.setSeed(System.currentTimeMillis());
                                        // A new Random seeded with the current time is made on
                                        // each attempt. Math.abs(nextInt()) is at most 2147483647,
                                        // and dividing by 21474836 maps it into 0..100, so values
                                        // 0 to 30 succeed: 31 of 101 outcomes.
                                        // Math.abs(Integer.MIN_VALUE) stays negative and gives
                                        // -100, which also counts as a success.
                                        int rand = Math.abs(random.nextInt()) / 21474836;
                                        if (rand <= 30) { // 30% 成功率
                                            success = true;
                                        }
                                    } else {
                                        if (GameConfig2.debug) {
                                            System.out.println("逃跑无效");
                                        }
                                        GameCanvas.instance.scene.showMessage("逃跑无效", (short) 20);
                                    }
                                    if (success) {
                                        // The party is written back to GameSaveData before
                                        // updateWorld runs. npcManager.mode is set to 1 only on
                                        // this path; a win sets 2 and a loss sets 0.
                                        GameSaveData.updatePetsFromRoles(GameCanvas.instance.scene.gameMenu.playerUnits);
                                        GameSaveData.setActiveParty(GameCanvas.instance.scene.gameMenu.playerUnits);
                                        GameCanvas.instance.scene.npcManager.mode = 1;
                                        GameCanvas.instance.scene.updateWorld();
                                        // Unlike the win and loss exits, no npcManager.setMode(0)
                                        // call follows here when unloadBeforeBattle is false.
                                        if (GameConfig2.unloadBeforeBattle) {
                                            GameCanvas.instance.scene.resetState();
                                        }
                                    } else {
                                        // A failed escape overwrites the command of every non-null
                                        // unit with 0 against target 10, including commands
                                        // already chosen this round. It then resolves the turn at
                                        // once through processTurn, without sortOrder or
                                        // advanceActor, so currentIndex, commandTop and listPage
                                        // are not reset on this path.
                                        for (int j = 0; j < GameCanvas.instance.scene.gameMenu.playerUnits.length; j++) {
                                            if (GameCanvas.instance.scene.gameMenu.playerUnits[j] != null) {
                                                GameCanvas.instance.scene.gameMenu.playerUnits[j].command = 0;
                                                GameCanvas.instance.scene.gameMenu.playerUnits[j].targets = new byte[]{10};
                                            }
                                        }
                                        GameCanvas.instance.scene.showMessage("逃跑失败", (short) 20);
                                        GameCanvas.instance.scene.gameMenu.processTurn();
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 1) {
                                    // Command 3 targets the actor's own slot, a value below 10.
                                    // Entry 10 does the same for slots above 0.
                                    unit.command = 3;
                                    unit.targets = new byte[]{GameCanvas.instance.scene.gameMenu.activeSlot};
                                    advanceActor();
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 8) {
                                    if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].skillSlots == null) {
                                        GameCanvas.instance.scene.showMessage("没有可用的技能", (short) 20);
                                    } else {
                                        unit.skillIndex = 0;
                                        GameCanvas.instance.scene.gameMenu.skillCursor = 0;
                                        GameCanvas.instance.scene.gameMenu.listPage = 0;
                                        GameCanvas.instance.scene.gameMenu.menuStep = 2;
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 4) {
                                    // A null pets array counts as having no pets, so the cap is
                                    // checked only when the array exists. Example: with maxPets 5
                                    // and five pets, the menu stays on step 0 and the message
                                    // names the cap.
                                    if (GameSaveData.pets != null && GameSaveData.pets.length >= GameSaveData.maxPets) {
                                        GameCanvas.instance.scene.showMessage(new StringBuffer().append("宠物数目已达上限").append(GameSaveData.maxPets).append("个").toString(), (short) 20);
                                    } else if (GameCanvas.instance.scene.gameMenu.autoMode) {
                                        GameCanvas.instance.scene.showMessage("当前战斗不能使用捕捉", (short) 20);
                                    } else {
                                        // A missing target, or a leftover multi-entry target from
                                        // a skill or item, is replaced by enemy 0. A single
                                        // leftover value, such as 12 from an earlier attack
                                        // choice, is kept.
                                        if (unit.targets == null || unit.targets.length > 1) {
                                            unit.targets = new byte[]{10};
                                        }
                                        // A value below 10 is a party slot, so the target moves to
                                        // the first enemy with stats[1] > 0. It stops at
                                        // enemyCount - 1 even if that enemy is also at zero, and
                                        // active is not checked here.
                                        if (unit.targets[0] < 10) {
                                            unit.targets[0] = 10;
                                            // Example: with enemyCount 3 and enemies 0 and 1 at
                                            // stats[1] 0, the target moves from 10 to 12. If enemy
                                            // 2 is also at 0, it still stops at 12.
                                            while (GameCanvas.instance.scene.gameMenu.enemyUnits[unit.targets[0] - 10].stats[1] <= 0 && unit.targets[0] - 10 < GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        }
                                        // Step 4 moves the capture target and confirms it as
                                        // command 4.
                                        GameCanvas.instance.scene.gameMenu.menuStep = 4;
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 9) {
                                    // Command 5 is also what a unit with stone[0] > 0
                                    // receives below.
                                    unit.command = 5;
                                    advanceActor();
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 10) {
                                    unit.command = 3;
                                    unit.targets = new byte[]{GameCanvas.instance.scene.gameMenu.activeSlot};
                                    advanceActor();
                                } else if (GameCanvas.instance.scene.gameMenu.commandCursor == 6) {
                                    // The config is loaded from the resource before
                                    // startPurchase(8) is called on subMenu. menuStep stays 0 and
                                    // no command is stored for the unit.
                                    SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
                                    GameCanvas.instance.scene.subMenu.startPurchase(8);
                                    Battle.nextId = 3;
                                }
                            }
                        } else if (keyCode == 1) {
                            // commandTop is the first of four visible command entries. Moving up
                            // from it scrolls up by one, and moving down onto commandTop + 4
                            // scrolls down by one. With commandTop 0, reaching entry 4 makes it
                            // 1.
                            if (GameCanvas.instance.scene.gameMenu.commandCursor == Battle.commandTop && Battle.commandTop > 0) {
                                // commandTop drops before the cursor moves. With commandTop 2 and
                                // cursor 2, one press gives commandTop 1 and cursor 1.
                                Battle.commandTop--;
                            }
                            // Slots above 0 are held to entries 7 to 10 and slot 0 to entries 0 to
                            // 6, so the cursor never leaves the actor's own range.
                            if (GameCanvas.instance.scene.gameMenu.activeSlot > 0) {
                                if (GameCanvas.instance.scene.gameMenu.commandCursor > 7) {
                                    GameCanvas.instance.scene.gameMenu.commandCursor--;
                                }
                            } else if (GameCanvas.instance.scene.gameMenu.commandCursor > 0) {
                                GameCanvas.instance.scene.gameMenu.commandCursor--;
                            }
                        } else if (keyCode == 6) {
                            int commandLimit;
                            // commandLimit is one past the last entry. 11 lets slots above 0 reach
                            // entry 10, and 7 lets slot 0 reach entry 6.
                            if (GameCanvas.instance.scene.gameMenu.activeSlot > 0) {
                                commandLimit = 11;
                            } else {
                                commandLimit = 7;
                            }
                            if (GameCanvas.instance.scene.gameMenu.commandCursor < commandLimit - 1) {
                                GameCanvas.instance.scene.gameMenu.commandCursor++;
                            }
                            // This check runs even when the cursor did not move. From entry 0 with
                            // commandTop 0, six presses end at entry 6 with commandTop 3, showing
                            // entries 3 to 6, and further presses change nothing. With commandTop
                            // 0, entries 7 to 10 never equal commandTop + 4, so those lists do not
                            // scroll.
                            if (GameCanvas.instance.scene.gameMenu.commandCursor == Battle.commandTop + 4) {
                                Battle.commandTop++;
                            }
                        } else if (keyCode == Keys.rightSoft) {
                            // Back returns to the previous actor that can act. It skips null units
                            // and those with stats[3] <= 0, confuseTurns > 0 or stone[0] >
                            // 0. Only currentIndex 1 and 2 are handled; at 0 or above 2 nothing
                            // changes.
                            if (GameCanvas.instance.scene.gameMenu.currentIndex > 0) {
                                // From index 2 the search tries 1, then 0, and if neither can act
                                // it returns to 2. Commands already stored on those units stay in
                                // place and are replaced only when a new command is confirmed.
                                if (GameCanvas.instance.scene.gameMenu.currentIndex == 2) {
                                    GameCanvas.instance.scene.gameMenu.currentIndex--;
                                    GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];

                                    if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot] == null || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stats[3] <= 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].confuseTurns > 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stone[0] > 0) {
                                        GameCanvas.instance.scene.gameMenu.currentIndex--;
                                        GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                        if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot] == null || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stats[3] <= 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].confuseTurns > 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stone[0] > 0) {
                                            // Neither earlier member can act, so the actor stays
                                            // at index 2.
                                            GameCanvas.instance.scene.gameMenu.currentIndex = 2;
                                            GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                        }
                                    }
                                    // The cursor goes to the first entry of the new actor's range
                                    // even when currentIndex ended where it started. menuStep
                                    // stays 0.
                                    if (GameCanvas.instance.scene.gameMenu.activeSlot == 0) {
                                        GameCanvas.instance.scene.gameMenu.commandCursor = 0;
                                    } else {
                                        GameCanvas.instance.scene.gameMenu.commandCursor = 7;
                                    }
                                } else if (GameCanvas.instance.scene.gameMenu.currentIndex == 1) {
                                    // From index 1 only index 0 is tried. If it cannot act,
                                    // currentIndex returns to 1.
                                    GameCanvas.instance.scene.gameMenu.currentIndex--;
                                    GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];

                                    if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot] == null || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stats[3] <= 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].confuseTurns > 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stone[0] > 0) {
                                        // activeSlot is read again from indexes, so it matches
                                        // currentIndex once more.
                                        GameCanvas.instance.scene.gameMenu.currentIndex = 1;
                                        GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                    }
                                    if (GameCanvas.instance.scene.gameMenu.activeSlot == 0) {
                                        GameCanvas.instance.scene.gameMenu.commandCursor = 0;
                                    } else {
                                        GameCanvas.instance.scene.gameMenu.commandCursor = 7;
                                    }
                                }
                            }
                        } else if (keyCode == 49 && GameConfig2.allowDebug) {
                            // With allowDebug set, key 49 sets stats[1] of every enemy to 0, the
                            // value that every target search here treats as not selectable, and
                            // then calls gameMenu.update.
                            System.out.println("按键响应!!!");
                            for (int i = 0; i < GameCanvas.instance.scene.gameMenu.enemyUnits.length; i++) {
                                GameCanvas.instance.scene.gameMenu.enemyUnits[i].stats[1] = 0;
                            }
                            GameCanvas.instance.scene.gameMenu.update();
                        }
                    } else {
                        // stone[0] > 0 forces command 5 without waiting for a choice.
                        unit.command = 5;
                        // The stoned unit's command is set on the first key press that reaches it,
                        // whatever the key.
                        advanceActor();
                        return;
                    }
                } else if (GameCanvas.instance.scene.gameMenu.menuStep == 4) {
                    // Step 4 expects targets to hold one enemy value of at least 10, as entry 4 of
                    // step 0 sets it.
                    Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                    if (keyCode == 8 || keyCode == Keys.leftSoft) {
                        // Command 4 is stored with targets[0] as chosen, and advanceActor then
                        // passes input on.
                        unit.command = 4;
                        advanceActor();
                    } else if (keyCode == 1) {
                        // The capture target moves without wrapping and skips enemies with
                        // stats[1] <= 0. It stops on enemy 0 or enemyCount - 1 even if that enemy
                        // is at zero.
                        if (unit.targets[0] > 10) {
                            unit.targets[0]--;
                            // Example: from target 13 with enemies 2 and 1 at stats[1] 0, the walk
                            // goes 12, 11, 10 and stops at 10 whatever enemy 0 holds. active is
                            // not checked in this step.
                            while (GameCanvas.instance.scene.gameMenu.enemyUnits[unit.targets[0] - 10].stats[1] <= 0 && unit.targets[0] - 10 > 0) {
                                unit.targets[0]--;
                            }
                        }
                    } else if (keyCode == 6) {
                        // Example: with enemyCount 4, target 10, enemy 1 at 0 and enemy 2 above 0,
                        // one press gives 12. At enemyCount - 1 the key does nothing.
                        if (unit.targets[0] - 10 < GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
                            unit.targets[0]++;
                            while (GameCanvas.instance.scene.gameMenu.enemyUnits[unit.targets[0] - 10].stats[1] <= 0 && unit.targets[0] - 10 < GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
                                unit.targets[0]++;
                            }
                        }
                    } else if (keyCode == Keys.rightSoft) {
                        // Going back does not change the command and keeps targets, so capture
                        // reopens on the same enemy.
                        GameCanvas.instance.scene.gameMenu.menuStep = 0;
                    }
                } else if (GameCanvas.instance.scene.gameMenu.menuStep == 1) {
                    Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                    if (keyCode == 8 || keyCode == Keys.leftSoft) {
                        // Command 0 uses targets[0] from the default scan plus any moves made in
                        // this step.
                        unit.command = 0;
                        advanceActor();
                    } else if (keyCode == 6 || keyCode == 2) {
                        // Keys 6 and 2 step toward lower enemy indexes and keys 1 and 5 toward
                        // higher ones. Both directions wrap at the ends.
                        unit.targets[0] = prevTarget(unit.targets[0]);
                    } else if (keyCode == 1 || keyCode == 5) {
                        unit.targets[0] = nextTarget(unit.targets[0]);
                    } else if (keyCode == Keys.rightSoft) {
                        // Back returns to the command list. targets keeps the last chosen enemy.
                        GameCanvas.instance.scene.gameMenu.menuStep = 0;
                    }
                } else if (GameCanvas.instance.scene.gameMenu.menuStep == 2) {
                    // Presses in this step call stir twice, once at entry to the method and once
                    // here.
                    RandomUtil.stir();
                    Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                    // With skillSlots null no list key has an effect. The back key below still
                    // works, because it is tested outside this block.
                    if (unit.skillSlots != null) {
                        if (keyCode == 8 || keyCode == Keys.leftSoft) {
                            // indexOfSkill turns the skill id under the cursor into a row of the
                            // MonsterData tables, which give the skill's cost, kind and range.
                            int index = GameSaveData.indexOfSkill(unit.skillSlots[GameCanvas.instance.scene.gameMenu.skillCursor]);
                            short cost = MonsterData.costs[index];
                            // stats[5] must cover the cost of the chosen entry. Otherwise
                            // only the message is shown.
                            if (unit.stats[5] >= cost) {
                                // stats[5] is compared here but not reduced. A kind other than 0,
                                // 1 or 2 matches no branch below, so only skillIndex changes and
                                // menuStep stays 2.
                                unit.skillIndex = (short) GameCanvas.instance.scene.gameMenu.skillCursor;
                                // Kind 2 aims at enemies, while kinds 1 and 0 aim at the
                                // party. Scope 1 means a single target.
                                if (MonsterData.kinds[index] == 2) {
                                    if (MonsterData.ranges[index] == 1) {
                                        // Both branches build the same target whatever the skill
                                        // id: enemy 0, walked up to the first enemy with stats[1]
                                        // > 0 within enemyCount, with no active check.
                                        if (unit.skillSlots[unit.skillIndex] == 1) {
                                            unit.targets = new byte[]{10};
                                            while (GameCanvas.instance.scene.gameMenu.enemyUnits[unit.targets[0] - 10].stats[1] <= 0 && unit.targets[0] - 10 < GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        } else {
                                            unit.targets = new byte[]{10};
                                            while (GameCanvas.instance.scene.gameMenu.enemyUnits[unit.targets[0] - 10].stats[1] <= 0 && unit.targets[0] - 10 < GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        }
                                    } else {
                                        // For ranges other than 1, targets is whatever
                                        // collectReady returns.
                                        unit.targets = GameCanvas.instance.scene.gameMenu.collectReady();
                                    }
                                    // Step 21 reads skillCursor again, so skillCursor must stay on
                                    // the chosen entry until then.
                                    GameCanvas.instance.scene.gameMenu.menuStep = 21;
                                } else if (MonsterData.kinds[index] == 1) {
                                    if (MonsterData.ranges[index] == 1) {
                                        // Range 1 starts on the actor's own slot. Other ranges
                                        // list every slot index from 0 to length - 1, including
                                        // null slots; four slots give 0, 1, 2, 3.
                                        unit.targets = new byte[1];
                                        unit.targets[0] = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                    } else {
                                        unit.targets = new byte[GameCanvas.instance.scene.gameMenu.playerUnits.length];
                                        for (int i = 0; i < GameCanvas.instance.scene.gameMenu.playerUnits.length; i++) {
                                            unit.targets[i] = (byte) i;
                                        }
                                    }
                                    GameCanvas.instance.scene.gameMenu.menuStep = 21;
                                } else if (MonsterData.kinds[index] == 0) {
                                    if (MonsterData.ranges[index] == 1) {
                                        unit.targets = new byte[1];
                                        unit.targets[0] = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                    }
                                    // Kind 0 with a range other than 1 keeps whatever targets held
                                    // before, such as an earlier enemy choice.
                                    GameCanvas.instance.scene.gameMenu.menuStep = 21;
                                }
                            } else {
                                // The list stays open after the message, so the player can choose
                                // another entry.
                                GameCanvas.instance.scene.showMessage("气力值不够", (short) 30);
                            }
                        } else if (keyCode == 1) {
                            // listPage is the page of the list, with rowsPerPage entries per page,
                            // so rowsPerPage must be nonzero. Stepping back from the first entry of
                            // a page turns one page back. With rowsPerPage 4, moving from 4 to 3
                            // drops listPage from 1 to 0. At entry 0 both values stay at 0.
                            if (GameCanvas.instance.scene.gameMenu.skillCursor % GameCanvas.instance.scene.gameMenu.rowsPerPage == 0) {
                                GameCanvas.instance.scene.gameMenu.listPage--;
                                if (GameCanvas.instance.scene.gameMenu.listPage < 0) {
                                    GameCanvas.instance.scene.gameMenu.listPage = 0;
                                }
                            }
                            // The page test above runs before this decrement because it looks at
                            // the entry being left. Example: with rowsPerPage 4, cursor 8 and page
                            // 2, one press gives cursor 7 and page 1.
                            GameCanvas.instance.scene.gameMenu.skillCursor--;
                            if (GameCanvas.instance.scene.gameMenu.skillCursor < 0) {
                                GameCanvas.instance.scene.gameMenu.skillCursor = 0;
                            }
                            // skillIndex follows the cursor on every move, not only on confirm.
                            unit.skillIndex = (short) GameCanvas.instance.scene.gameMenu.skillCursor;
                        } else if (keyCode == 6) {
                            // Stepping forward onto a multiple of rowsPerPage opens the next page.
                            // At the last entry the cursor stays put.
                            if (GameCanvas.instance.scene.gameMenu.skillCursor < unit.skillSlots.length - 1) {
                                // Example: with four skills and rowsPerPage 3, moving from entry 2
                                // to 3 raises listPage to 1. At entry 3 the cursor is held there.
                                GameCanvas.instance.scene.gameMenu.skillCursor++;
                                if (GameCanvas.instance.scene.gameMenu.skillCursor % GameCanvas.instance.scene.gameMenu.rowsPerPage == 0) {
                                    GameCanvas.instance.scene.gameMenu.listPage++;
                                }
                            } else {
                                GameCanvas.instance.scene.gameMenu.skillCursor = (byte) (unit.skillSlots.length - 1);
                            }
                            unit.skillIndex = (short) GameCanvas.instance.scene.gameMenu.skillCursor;
                        }
                    }
                    // Back from the skill list clears the cursor, the page and skillIndex and
                    // returns to step 0. targets is not touched.
                    if (keyCode == Keys.rightSoft) {
                        GameCanvas.instance.scene.gameMenu.menuStep = 0;
                        GameCanvas.instance.scene.gameMenu.skillCursor = 0;
                        GameCanvas.instance.scene.gameMenu.listPage = 0;
                        unit.skillIndex = 0;
                    }
                } else if (GameCanvas.instance.scene.gameMenu.menuStep != 21) {
                    // Any menuStep other than 0, 1, 2, 3, 4, 21 or 31 reaches no branch, and the
                    // press is dropped.
                    if (GameCanvas.instance.scene.gameMenu.menuStep == 3) {
                        RandomUtil.stir();
                        Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                        // With battleItems null, only the back key below has an effect.
                        if (GameCanvas.instance.scene.gameMenu.battleItems != null) {
                            if (keyCode == 8 || keyCode == Keys.leftSoft) {
                                // Column 1 of the row under the cursor must be above 0. Otherwise
                                // confirm does nothing and shows no message.
                                if (GameCanvas.instance.scene.gameMenu.battleItems[GameCanvas.instance.scene.gameMenu.itemCursor][1] > 0) {
                                    unit.itemIndex = (short) GameCanvas.instance.scene.gameMenu.itemCursor;
                                    // itemRow is the index into the GameSaveData tables targetFlag
                                    // and itemScope for the item id held in column 0.
                                    int itemRow = GameSaveData.indexOfItem(GameCanvas.instance.scene.gameMenu.battleItems[GameCanvas.instance.scene.gameMenu.itemCursor][0]);
                                    // Item id 187 is the only item checked against autoMode here.
                                    // itemIndex is already stored before the check, even when the
                                    // item is refused.
                                    if (GameCanvas.instance.scene.gameMenu.battleItems[unit.itemIndex][0] == 187) {
                                        if (GameCanvas.instance.scene.gameMenu.autoMode) {
                                            GameCanvas.instance.scene.showMessage("当前战斗不能使用", (short) 20);
                                        } else {
                                            // targetFlag 1 with itemScope 1 gives one target, the
                                            // acting unit's own slot. targetFlag 1 with any other
                                            // itemScope gives every slot index. With targetFlag
                                            // not 1 the previous targets are kept.
                                            if (GameSaveData.targetFlag[itemRow] == 1) {
                                                if (GameSaveData.itemScope[itemRow] == 1) {
                                                    unit.targets = new byte[1];
                                                    unit.targets[0] = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                                } else {
                                                    unit.targets = new byte[GameCanvas.instance.scene.gameMenu.playerUnits.length];
                                                    for (int j = 0; j < GameCanvas.instance.scene.gameMenu.playerUnits.length; j++) {
                                                        unit.targets[j] = (byte) j;
                                                    }
                                                }
                                            }
                                            GameCanvas.instance.scene.gameMenu.menuStep = 31;
                                        }
                                    } else {
                                        // Other item ids use the same target rules as id 187,
                                        // without the autoMode check.
                                        if (GameSaveData.targetFlag[itemRow] == 1) {
                                            if (GameSaveData.itemScope[itemRow] == 1) {
                                                unit.targets = new byte[1];
                                                unit.targets[0] = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                                            } else {
                                                unit.targets = new byte[GameCanvas.instance.scene.gameMenu.playerUnits.length];
                                                for (int j = 0; j < GameCanvas.instance.scene.gameMenu.playerUnits.length; j++) {
                                                    unit.targets[j] = (byte) j;
                                                }
                                            }
                                        }
                                        // Step 31 reads itemCursor again, so the cursor is left on
                                        // the chosen entry.
                                        GameCanvas.instance.scene.gameMenu.menuStep = 31;
                                    }
                                }
                            } else if (keyCode == 1) {
                                // Same paging as the skill list, with itemCursor in place of
                                // skillCursor.
                                if (GameCanvas.instance.scene.gameMenu.itemCursor % GameCanvas.instance.scene.gameMenu.rowsPerPage == 0) {
                                    GameCanvas.instance.scene.gameMenu.listPage--;
                                    if (GameCanvas.instance.scene.gameMenu.listPage < 0) {
                                        GameCanvas.instance.scene.gameMenu.listPage = 0;
                                    }
                                }
                                // The decrement and clamp keep itemCursor at 0 or above. A second
                                // press at entry 0 changes nothing.
                                GameCanvas.instance.scene.gameMenu.itemCursor--;
                                if (GameCanvas.instance.scene.gameMenu.itemCursor < 0) {
                                    GameCanvas.instance.scene.gameMenu.itemCursor = 0;
                                }
                            } else if (keyCode == 6) {
                                // Example: with three items and rowsPerPage 2, moving from entry 1
                                // to 2 raises listPage to 1. At entry 2 the cursor stays.
                                if (GameCanvas.instance.scene.gameMenu.itemCursor < GameCanvas.instance.scene.gameMenu.battleItems.length - 1) {
                                    GameCanvas.instance.scene.gameMenu.itemCursor++;
                                    if (GameCanvas.instance.scene.gameMenu.itemCursor % GameCanvas.instance.scene.gameMenu.rowsPerPage == 0) {
                                        GameCanvas.instance.scene.gameMenu.listPage++;
                                    }
                                } else {
                                    GameCanvas.instance.scene.gameMenu.itemCursor = (byte) (GameCanvas.instance.scene.gameMenu.battleItems.length - 1);
                                }
                            }
                        }
                        // Back clears itemCursor and listPage, so the item list reopens at its
                        // first entry.
                        if (keyCode == Keys.rightSoft) {
                            GameCanvas.instance.scene.gameMenu.itemCursor = 0;
                            GameCanvas.instance.scene.gameMenu.listPage = 0;
                            GameCanvas.instance.scene.gameMenu.menuStep = 0;
                        }
                    } else if (GameCanvas.instance.scene.gameMenu.menuStep == 31) {
                        Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                        // With battleItems null this step ignores every key, the back key
                        // included, because the method returns first.
                        if (GameCanvas.instance.scene.gameMenu.battleItems == null) {
                            return;
                        }
                        // itemCursor still holds the entry confirmed in step 3, so this is the
                        // same row as itemRow there.
                        int itemIndex = GameSaveData.indexOfItem(GameCanvas.instance.scene.gameMenu.battleItems[GameCanvas.instance.scene.gameMenu.itemCursor][0]);
                        if (keyCode != 8 && keyCode != Keys.leftSoft) {
                            if (keyCode == 6 || keyCode == 2) {
                                // Only a single-target item with targetFlag 1 lets the keys move
                                // the target. Other items keep the list built in step 3.
                                if (GameSaveData.itemScope[itemIndex] == 1 && GameSaveData.targetFlag[itemIndex] == 1) {
                                    // Only one unusable slot is skipped; a second one in a row is
                                    // kept. Example: from target 2 with slot 1 null and slot 0
                                    // alive, the result is 0. With slot 0 also at stats[3] 0, it
                                    // is still 0.
                                    unit.targets[0]--;
                                    if (unit.targets[0] >= 0 && (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                        unit.targets[0]--;
                                    }
                                    if (unit.targets[0] < 0) {
                                        // Below 0 the target wraps to the last slot. If that slot
                                        // is empty or at stats[3] <= 0, the highest usable slot is
                                        // taken instead; with none, the last slot stays.
                                        unit.targets[0] = (byte) (GameCanvas.instance.scene.gameMenu.playerUnits.length - 1);
                                        if (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0) {
                                            for (int i = GameCanvas.instance.scene.gameMenu.playerUnits.length - 1; i >= 0; i--) {
                                                if (GameCanvas.instance.scene.gameMenu.playerUnits[i] != null && GameCanvas.instance.scene.gameMenu.playerUnits[i].stats[3] > 0) {
                                                    unit.targets[0] = (byte) i;
                                                    // return ends onKeyPress here. It skips only the
                                                    // back-key check below, which cannot match key 6 or
                                                    // 2.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if ((keyCode == 5 || keyCode == 1) && GameSaveData.itemScope[itemIndex] == 1 && GameSaveData.targetFlag[itemIndex] == 1) {
                                // Upward moves skip every empty slot and every slot at stats[3] <=
                                // 0, then wrap to slot 0 without testing it. Example: with four
                                // slots, target 1 and slots 2 and 3 empty, the walk reaches 4 and
                                // then wraps to 0.
                                unit.targets[0]++;
                                while (unit.targets[0] <= GameCanvas.instance.scene.gameMenu.playerUnits.length - 1 && (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                    unit.targets[0]++;
                                }
                                if (unit.targets[0] > GameCanvas.instance.scene.gameMenu.playerUnits.length - 1) {
                                    unit.targets[0] = 0;
                                }
                            }
                        } else {
                            // Confirm clears the item cursor and page and stores command 2, with
                            // the itemIndex set in step 3 and the current targets. It then passes
                            // input on.
                            GameCanvas.instance.scene.gameMenu.itemCursor = 0;
                            GameCanvas.instance.scene.gameMenu.listPage = 0;
                            unit.command = 2;
                            advanceActor();
                        }
                        // Back goes to the item list, not to the command list, and opens it at its
                        // first entry.
                        if (keyCode == Keys.rightSoft) {
                            GameCanvas.instance.scene.gameMenu.itemCursor = 0;
                            GameCanvas.instance.scene.gameMenu.listPage = 0;
                            GameCanvas.instance.scene.gameMenu.menuStep = 3;
                        }
                    }
                } else {
                    Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex]];
                    if (unit.skillSlots != null) {
                        // skillCursor still points at the chosen skill because step 2 keeps it on
                        // confirm. It is cleared only by the confirm below.
                        int index = GameSaveData.indexOfSkill(unit.skillSlots[GameCanvas.instance.scene.gameMenu.skillCursor]);
                        // Confirm stores command 1 with the skillIndex from step 2 and clears the
                        // list state, so the next actor's skill list starts at the top.
                        if (keyCode == 8 || keyCode == Keys.leftSoft) {
                            GameCanvas.instance.scene.gameMenu.skillCursor = 0;
                            GameCanvas.instance.scene.gameMenu.listPage = 0;
                            unit.command = 1;
                            advanceActor();
                        } else if (keyCode == 6 || keyCode == 2) {
                            // Only range 1 skills move their target. Wide targets built in step 2
                            // stay fixed.
                            if (MonsterData.ranges[index] == 1) {
                                if (MonsterData.kinds[index] == 2) {
                                    // Kind 2 aims at enemies and uses the enemy wrap of
                                    // prevTarget. Kind 1 walks party slots as step 31 does. Kind 0
                                    // does not move.
                                    unit.targets[0] = prevTarget(unit.targets[0]);
                                } else if (MonsterData.kinds[index] == 1) {
                                    // This uses the same one-slot skip and wrap as the item step,
                                    // but break here ends only the loop, not the method.
                                    unit.targets[0]--;
                                    if (unit.targets[0] >= 0 && (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                        unit.targets[0]--;
                                    }
                                    if (unit.targets[0] < 0) {
                                        unit.targets[0] = (byte) (GameCanvas.instance.scene.gameMenu.playerUnits.length - 1);
                                        if (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0) {
                                            for (int i = GameCanvas.instance.scene.gameMenu.playerUnits.length - 1; i >= 0; i--) {
                                                if (GameCanvas.instance.scene.gameMenu.playerUnits[i] != null && GameCanvas.instance.scene.gameMenu.playerUnits[i].stats[3] > 0) {
                                                    unit.targets[0] = (byte) i;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ((keyCode == 5 || keyCode == 1) && MonsterData.ranges[index] == 1) {
                            if (MonsterData.kinds[index] == 2) {
                                unit.targets[0] = nextTarget(unit.targets[0]);
                            } else if (MonsterData.kinds[index] == 1) {
                                // Example: with three slots, target 0, slot 1 at stats[3] 0 and
                                // slot 2 alive, one press gives 2.
                                unit.targets[0]++;
                                while (unit.targets[0] <= GameCanvas.instance.scene.gameMenu.playerUnits.length - 1 && (GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameCanvas.instance.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                    unit.targets[0]++;
                                }
                                if (unit.targets[0] > GameCanvas.instance.scene.gameMenu.playerUnits.length - 1) {
                                    unit.targets[0] = 0;
                                }
                            }
                        }
                    }
                    // Back returns to the skill list with skillCursor and listPage kept, so the
                    // same entry is highlighted again.
                    if (keyCode == Keys.rightSoft) {
                        GameCanvas.instance.scene.gameMenu.menuStep = 2;
                    }
                }
            } else if (GameCanvas.instance.scene.gameMenu.battlePhase == 2 || GameCanvas.instance.scene.gameMenu.battlePhase == 3) {
                // Any key in phases 2 and 3 clears ready and resets commandCursor to 0. The key
                // code itself is not read.
                GameCanvas.instance.scene.gameMenu.ready = false;
                GameCanvas.instance.scene.gameMenu.commandCursor = 0;
            } else if (GameCanvas.instance.scene.gameMenu.battlePhase == 4) {
                // Only the confirm keys act in phase 4.
                if (keyCode == 8 || keyCode == Keys.leftSoft) {
                    // npcManager.mode is set to 2 on every confirm, including those that only turn
                    // a page. With labels null nothing else happens, so the battle does not end
                    // here.
                    GameCanvas.instance.scene.npcManager.mode = 2;
                    if (GameCanvas.instance.scene.gameMenu.labels != null) {
                        // Each confirm shows the next four labels, and resultPage counts those
                        // pages. With 10 labels resultPage goes from 0 to 1 (4 < 10), then 1 to 2
                        // (8 < 10), and the third confirm (12 >= 10) ends the battle.
                        if ((GameCanvas.instance.scene.gameMenu.resultPage << 2) + 4 < GameCanvas.instance.scene.gameMenu.labels.length) {
                            GameCanvas.instance.scene.gameMenu.resultPage++;
                        } else {
                            // A win saves the party with setActiveParty and mergeRoleSaves, while
                            // the escape and loss exits use updatePetsFromRoles.
                            GameSaveData.setActiveParty(GameCanvas.instance.scene.gameMenu.playerUnits);
                            GameSaveData.mergeRoleSaves(GameCanvas.instance.scene.gameMenu.playerUnits);
                            GameCanvas.instance.scene.updateWorld();
                            // Exactly one of resetState and npcManager.setMode(0) runs, chosen by
                            // unloadBeforeBattle.
                            if (GameConfig2.unloadBeforeBattle) {
                                GameCanvas.instance.scene.resetState();
                            }
                            if (!GameConfig2.unloadBeforeBattle) {
                                GameCanvas.instance.scene.npcManager.setMode(0);
                            }
                        }
                    }
                }
            } else if (GameCanvas.instance.scene.gameMenu.battlePhase == 5 && (keyCode == 8 || keyCode == Keys.leftSoft)) {
                // The whole phase 5 step holds the canvas monitor, so it does not interleave
                // with other code that locks the canvas.
                synchronized (GameCanvas.instance) {
                    // mode 0 is set on every confirm in phase 5, page turns included.
                    GameCanvas.instance.scene.npcManager.mode = 0;
                    // Each confirm moves lossLine to the next entry of lossLines. The confirm made
                    // while lossLine is at length - 1, or with lossLines null, ends the battle, so
                    // three names take three confirms.
                    if (GameCanvas.instance.scene.gameMenu.lossLines == null || GameCanvas.instance.scene.gameMenu.lossLine >= GameCanvas.instance.scene.gameMenu.lossLines.length - 1) {
                        // A loss writes pets from the party and then the active party, in the same
                        // order as a successful escape.
                        GameSaveData.updatePetsFromRoles(GameCanvas.instance.scene.gameMenu.playerUnits);
                        GameSaveData.setActiveParty(GameCanvas.instance.scene.gameMenu.playerUnits);
                        // autoMode battles skip restoreHealth and the returnPoint map change.
                        if (!GameCanvas.instance.scene.gameMenu.autoMode) {
                            // In a battle that is not autoMode, updateWorld runs before
                            // restoreHealth, and spawnRow is assigned before loadMap is called.
                            GameCanvas.instance.scene.updateWorld();
                            GameSaveData.restoreHealth();
                            if (GameSaveData.returnPoint != null) {
                                GameScene.spawnRow = GameSaveData.returnPoint[1];
                                GameCanvas.instance.scene.loadMap(GameSaveData.returnPoint[0]);
                            }
                        } else {
                            GameCanvas.instance.scene.updateWorld();
                        }
                        // Unlike the win exit, resetState is not called here when
                        // unloadBeforeBattle is set.
                        if (!GameConfig2.unloadBeforeBattle) {
                            GameCanvas.instance.scene.npcManager.setMode(0);
                        }
                    } else {
                        // lossLine only grows here and is not reset when the battle ends.
                        GameCanvas.instance.scene.gameMenu.lossLine++;
                    }
                }
            }
        }
    }

    /**
     * Passes command input to the next party member that can act. When the current member is last,
     * or no later member can act, the order is sorted and the turn resolved. commandTop and
     * listPage always go back to 0.
     */
    private static void advanceActor() {
        // commandTop is reset first, so the next actor's command list starts unscrolled.
        // skillCursor and itemCursor are not reset here.
        Battle.commandTop = 0;
        // At the last index the round ends, and currentIndex is left as it is.
        if (GameCanvas.instance.scene.gameMenu.currentIndex >= GameCanvas.instance.scene.gameMenu.indexes.length - 1) {
            GameCanvas.instance.scene.gameMenu.sortOrder();
            GameCanvas.instance.scene.gameMenu.processTurn();
        } else {
            // Example: with indexes of length 3 and currentIndex 0, this gives currentIndex 1 and
            // activeSlot indexes[1].
            GameCanvas.instance.scene.gameMenu.currentIndex++;
            GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];

            // If the next member cannot act, later ones are scanned. Members passed over get no
            // command here, so they keep whatever command they already held.
            if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot] == null || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stats[3] <= 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].stone[0] > 0 || GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.activeSlot].confuseTurns > 0) {
                int flag = 0;
                for (int i = GameCanvas.instance.scene.gameMenu.currentIndex + 1; i < GameCanvas.instance.scene.gameMenu.indexes.length; i++) {
                    // A candidate needs stats[3] above 0 and both stone[0] and confuseTurns
                    // exactly 0. Example: with index 1 stoned and index 2 able, currentIndex jumps
                    // from 0 to 2.
                    if (GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[i]] != null && GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[i]].stats[3] > 0 && GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[i]].stone[0] == 0 && GameCanvas.instance.scene.gameMenu.playerUnits[GameCanvas.instance.scene.gameMenu.indexes[i]].confuseTurns == 0) {
                        GameCanvas.instance.scene.gameMenu.currentIndex = (byte) i;
                        GameCanvas.instance.scene.gameMenu.activeSlot = GameCanvas.instance.scene.gameMenu.indexes[GameCanvas.instance.scene.gameMenu.currentIndex];
                        flag = 1;
                        break;
                    }
                }
                // flag is set only by the break above. With no able member left, the round is
                // resolved at once.
                if (flag != 0) {
                    GameCanvas.instance.scene.gameMenu.menuStep = 0;
                    // The cursor starts at entry 0 for slot 0 and at entry 7 for every other slot,
                    // matching the two command ranges.
                    if (GameCanvas.instance.scene.gameMenu.activeSlot == 0) {
                        GameCanvas.instance.scene.gameMenu.commandCursor = 0;
                    } else {
                        GameCanvas.instance.scene.gameMenu.commandCursor = 7;
                    }
                } else {
                    GameCanvas.instance.scene.gameMenu.sortOrder();
                    GameCanvas.instance.scene.gameMenu.processTurn();
                }
            } else {
                GameCanvas.instance.scene.gameMenu.menuStep = 0;
                if (GameCanvas.instance.scene.gameMenu.activeSlot == 0) {
                    GameCanvas.instance.scene.gameMenu.commandCursor = 0;
                } else {
                    GameCanvas.instance.scene.gameMenu.commandCursor = 7;
                }
            }
        }
        GameCanvas.instance.scene.gameMenu.listPage = 0;
    }

    /**
     * Returns the next lower enemy target, as index + 10, with stats[1] > 0 and active. It
     * wraps from enemy 0 to the last entry of enemyUnits.
     */
    private static byte prevTarget(byte target) {
        // Example: with three enemies, target 12, enemy 1 at stats[1] 0 and enemy 0 active and
        // above 0, 11 is skipped and 10 is returned.
        target--;
        while (target - 10 >= 0 && (GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].stats[1] <= 0 || !GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].active)) {
            target--;
        }
        if (target - 10 < 0) {
            // Below enemy 0 the walk restarts at the last entry of enemyUnits. Example: from 10
            // with three enemies, the result is 12 if enemy 2 qualifies.
            target = (byte) (10 + GameCanvas.instance.scene.gameMenu.enemyUnits.length - 1);
            if (GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].stats[1] <= 0 || !GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].active) {
                // The search goes down to enemy 0, which may be the starting target and the only
                // one left. If no enemy qualifies, the last entry is returned as is.
                for (int i = GameCanvas.instance.scene.gameMenu.enemyUnits.length - 1; i >= 0; i--) {
                    // The scan stops at the highest index that qualifies.
                    if (GameCanvas.instance.scene.gameMenu.enemyUnits[i].stats[1] > 0 && GameCanvas.instance.scene.gameMenu.enemyUnits[i].active) {
                        target = (byte) (i + 10);
                        break;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Returns the next higher enemy target with stats[1] > 0 and active. The walk stops at
     * enemyCount - 1 and then wraps to enemy 0, or to the first qualifying enemy if enemy 0 does
     * not qualify. With none qualifying it returns 10.
     */
    private static byte nextTarget(byte target) {
        // Example: with enemyCount 3, target 10, enemy 1 not active and enemy 2 qualifying, 11 is
        // skipped and 12 is returned.
        target++;
        while (target - 10 <= GameCanvas.instance.scene.gameMenu.enemyCount - 1 && (!GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].active || GameCanvas.instance.scene.gameMenu.enemyUnits[target - 10].stats[1] <= 0)) {
            target++;
        }
        // Past enemyCount - 1 the target becomes 10. If enemy 0 fails, the fallback scans the
        // whole enemyUnits array rather than only enemyCount entries.
        if (target - 10 > GameCanvas.instance.scene.gameMenu.enemyCount - 1) {
            target = 10;
            if (GameCanvas.instance.scene.gameMenu.enemyUnits[0].stats[1] <= 0 || !GameCanvas.instance.scene.gameMenu.enemyUnits[0].active) {
                for (int i = 0; i < GameCanvas.instance.scene.gameMenu.enemyUnits.length; i++) {
                    if (GameCanvas.instance.scene.gameMenu.enemyUnits[i].stats[1] > 0 && GameCanvas.instance.scene.gameMenu.enemyUnits[i].active) {
                        target = (byte) (i + 10);
                        break;
                    }
                }
            }
        }
        return target;
    }
}
