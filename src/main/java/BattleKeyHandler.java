import java.util.Random;

/**
 * Routes key presses for the battle menu. All state lives in GameMain.sceneHolder.scene.gameMenu
 * and Battle, and this class only reads and moves it. Within this class enemy targets are stored
 * as enemy index + 10, so enemy 2 is 12. Party targets are the raw slot index, so a value below 10
 * is a party slot.
 */
public final class BattleKeyHandler {

    /**
     * Handles one key press, and only while scene.subState is 6 and gameMenu.state is 1.
     * battlePhase picks the handler. In phase 1, gameMenu.count is the menu step: 0 command list,
     * 1 enemy target, 2 skill list, 21 skill target, 3 item list, 31 item target, 4 capture
     * target.
     */
    public static void onKeyPress(int keyCode) {
        // Runs on every key before the state checks, so it also runs when the press is otherwise
        // ignored.
        RandomUtil.stir();
        if (GameMain.sceneHolder.scene.subState == 6 && GameMain.sceneHolder.scene.gameMenu.state == 1) {
            if (GameMain.sceneHolder.scene.gameMenu.battlePhase == 1) {
                if (GameMain.sceneHolder.scene.gameMenu.count == 0) {
                    // indexes holds party slots in command order, and currentIndex is the position
                    // in that list. Every step below opens with the same lookup.
                    Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                    // A unit with statusTurns above zero takes no input. Any key passes to the
                    // next actor and leaves its command as it was.
                    if (unit.statusTurns > 0) {
                        advanceActor();
                    } else if (unit.statusTimers[0] <= 0) {
                        // Key 8 or keyFire confirms throughout. attack is the command cursor: slot
                        // 0 uses entries 0 to 6 and other slots use 7 to 10.
                        if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                            if (GameMain.sceneHolder.scene.gameMenu.attack == 7) {
                                // The default target is the first enemy with values[1] > 0 and
                                // info.selectable. If none qualifies, targets is left null.
                                unit.targets = null;
                                for (int i = 0; i < GameMain.sceneHolder.scene.gameMenu.enemyUnits.length; i++) {
                                    if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].values[1] > 0 && GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].info.selectable) {
                                        unit.targets = TextUtil.append(unit.targets, i + 10);
                                        break;
                                    }
                                }
                                GameMain.sceneHolder.scene.gameMenu.count = 1;
                            } else {
                                if (GameMain.sceneHolder.scene.gameMenu.attack == 0) {
                                    unit.targets = null;
                                    for (int i = 0; i < GameMain.sceneHolder.scene.gameMenu.enemyUnits.length; i++) {
                                        if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].values[1] > 0 && GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].info.selectable) {
                                            unit.targets = TextUtil.append(unit.targets, i + 10);
                                            break;
                                        }
                                    }
                                    GameMain.sceneHolder.scene.gameMenu.count = 1;
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 2) {
                                    // Every change of currentIndex in this class also sets
                                    // activeSlot to indexes[currentIndex], so this reads the
                                    // acting unit.
                                    if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].skills == null) {
                                        GameMain.sceneHolder.scene.showMessage("没有可用的技能", (short) 20);
                                    } else {
                                        unit.skillIndex = 0;
                                        GameMain.sceneHolder.scene.gameMenu.actedCount = 0;
                                        GameMain.sceneHolder.scene.gameMenu.count = 2;
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 3) {
                                    if (GameMain.sceneHolder.scene.gameMenu.actionTable == null) {
                                        GameMain.sceneHolder.scene.showMessage("没有可用的道具", (short) 20);
                                    } else {
                                        GameMain.sceneHolder.scene.gameMenu.count = 3;
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 5) {
                                    boolean success = false;
                                    // In autoMode success stays false, so after the notice the
                                    // failure branch below also runs and the turn is still spent.
                                    if (!GameMain.sceneHolder.scene.gameMenu.autoMode) {
                                        Random random = new Random();
                                        random.setSeed(System.currentTimeMillis());
                                        // 2147483647 / 21474836 is 100, so rand runs from 0 to 100
                                        // and the cut at 30 passes 31 of 101 values. The generator
                                        // is reseeded from the clock on every try.
                                        int rand = Math.abs(random.nextInt()) / 21474836;
                                        if (rand <= 30) { // 30% 成功率
                                            success = true;
                                        }
                                    } else {
                                        if (GameConfig2.debug) {
                                            System.out.println("逃跑无效");
                                        }
                                        GameMain.sceneHolder.scene.showMessage("逃跑无效", (short) 20);
                                    }
                                    if (success) {
                                        GameSaveData.saveUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                                        GameSaveData.restoreUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                                        GameMain.sceneHolder.scene.npcManager.mode = 1;
                                        GameMain.sceneHolder.scene.updateWorld();
                                        if (GameConfig2.unloadBeforeBattle) {
                                            GameMain.sceneHolder.scene.resetState();
                                        }
                                    } else {
                                        // A failed escape gives every non-null party member, down
                                        // or not, command 0 on target 10. That is the same choice
                                        // confirming enemy 0 in step 1 produces, and the turn is
                                        // then resolved at once.
                                        for (int j = 0; j < GameMain.sceneHolder.scene.gameMenu.playerUnits.length; j++) {
                                            if (GameMain.sceneHolder.scene.gameMenu.playerUnits[j] != null) {
                                                GameMain.sceneHolder.scene.gameMenu.playerUnits[j].command = 0;
                                                GameMain.sceneHolder.scene.gameMenu.playerUnits[j].targets = new byte[]{10};
                                            }
                                        }
                                        GameMain.sceneHolder.scene.showMessage("逃跑失败", (short) 20);
                                        GameMain.sceneHolder.scene.gameMenu.processTurn();
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 1) {
                                    unit.command = 3;
                                    unit.targets = new byte[]{GameMain.sceneHolder.scene.gameMenu.activeSlot};
                                    advanceActor();
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 8) {
                                    if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].skills == null) {
                                        GameMain.sceneHolder.scene.showMessage("没有可用的技能", (short) 20);
                                    } else {
                                        unit.skillIndex = 0;
                                        GameMain.sceneHolder.scene.gameMenu.actedCount = 0;
                                        GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                                        GameMain.sceneHolder.scene.gameMenu.count = 2;
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 4) {
                                    // A null pets array counts as no pets. The limit is checked
                                    // before autoMode, so a full roster shows that message first.
                                    if (GameSaveData.pets != null && GameSaveData.pets.length >= GameSaveData.maxPets) {
                                        GameMain.sceneHolder.scene.showMessage(new StringBuffer().append("宠物数目已达上限").append(GameSaveData.maxPets).append("个").toString(), (short) 20);
                                    } else if (GameMain.sceneHolder.scene.gameMenu.autoMode) {
                                        GameMain.sceneHolder.scene.showMessage("当前战斗不能使用捕捉", (short) 20);
                                    } else {
                                        // A single earlier target is kept. No target or several
                                        // targets are replaced by enemy 0.
                                        if (unit.targets == null || unit.targets.length > 1) {
                                            unit.targets = new byte[]{10};
                                        }
                                        // A value below 10 is a party slot, so the target moves to
                                        // the first enemy with values[1] > 0. It stops at
                                        // enemyCount - 1 even if that enemy is also at zero, and
                                        // selectable is not checked here.
                                        if (unit.targets[0] < 10) {
                                            unit.targets[0] = 10;
                                            while (GameMain.sceneHolder.scene.gameMenu.enemyUnits[unit.targets[0] - 10].values[1] <= 0 && unit.targets[0] - 10 < GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        }
                                        GameMain.sceneHolder.scene.gameMenu.count = 4;
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 9) {
                                    // Command 5 is also what a unit with statusTimers[0] > 0
                                    // receives below.
                                    unit.command = 5;
                                    advanceActor();
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 10) {
                                    unit.command = 3;
                                    unit.targets = new byte[]{GameMain.sceneHolder.scene.gameMenu.activeSlot};
                                    advanceActor();
                                } else if (GameMain.sceneHolder.scene.gameMenu.attack == 6) {
                                    SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");
                                    GameMain.sceneHolder.scene.subMenu.open(8);
                                    Battle.nextId = 3;
                                }
                            }
                        } else if (keyCode == 1) {
                            // battleTick is the first of four visible command entries. Moving up
                            // from it scrolls up by one, and moving down onto battleTick + 4
                            // scrolls down by one. With battleTick 0, reaching attack 4 makes it
                            // 1.
                            if (GameMain.sceneHolder.scene.gameMenu.attack == Battle.battleTick && Battle.battleTick > 0) {
                                Battle.battleTick--;
                            }
                            // Non-zero slots cannot go below entry 7 and slot 0 cannot go below 0.
                            // Neither wraps.
                            if (GameMain.sceneHolder.scene.gameMenu.activeSlot > 0) {
                                if (GameMain.sceneHolder.scene.gameMenu.attack > 7) {
                                    GameMain.sceneHolder.scene.gameMenu.attack--;
                                }
                            } else if (GameMain.sceneHolder.scene.gameMenu.attack > 0) {
                                GameMain.sceneHolder.scene.gameMenu.attack--;
                            }
                        } else if (keyCode == 6) {
                            int maxAttack;
                            if (GameMain.sceneHolder.scene.gameMenu.activeSlot > 0) {
                                maxAttack = 11;
                            } else {
                                maxAttack = 7;
                            }
                            // The upper bound is 10 for other slots and 6 for slot 0.
                            if (GameMain.sceneHolder.scene.gameMenu.attack < maxAttack - 1) {
                                GameMain.sceneHolder.scene.gameMenu.attack++;
                            }
                            if (GameMain.sceneHolder.scene.gameMenu.attack == Battle.battleTick + 4) {
                                Battle.battleTick++;
                            }
                        } else if (keyCode == GameConfig.keyBack) {
                            // Back returns to the previous actor that can act. It skips null units
                            // and those with stats[3] <= 0, statusTurns > 0 or statusTimers[0] >
                            // 0. Only currentIndex 1 and 2 are handled; at 0 or above 2 nothing
                            // changes.
                            if (GameMain.sceneHolder.scene.gameMenu.currentIndex > 0) {
                                if (GameMain.sceneHolder.scene.gameMenu.currentIndex == 2) {
                                    GameMain.sceneHolder.scene.gameMenu.currentIndex--;
                                    GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];

                                    if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].stats[3] <= 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTurns > 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTimers[0] > 0) {
                                        GameMain.sceneHolder.scene.gameMenu.currentIndex--;
                                        GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                        if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].stats[3] <= 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTurns > 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTimers[0] > 0) {
                                            // Both earlier actors are unable, so the cursor stays
                                            // on index 2.
                                            GameMain.sceneHolder.scene.gameMenu.currentIndex = 2;
                                            GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                        }
                                    }
                                    // The cursor resets to the first entry of the command range
                                    // for that slot.
                                    if (GameMain.sceneHolder.scene.gameMenu.activeSlot == 0) {
                                        GameMain.sceneHolder.scene.gameMenu.attack = 0;
                                    } else {
                                        GameMain.sceneHolder.scene.gameMenu.attack = 7;
                                    }
                                } else if (GameMain.sceneHolder.scene.gameMenu.currentIndex == 1) {
                                    GameMain.sceneHolder.scene.gameMenu.currentIndex--;
                                    GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];

                                    if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].stats[3] <= 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTurns > 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTimers[0] > 0) {
                                        // Index 0 cannot act, so the cursor stays on index 1.
                                        GameMain.sceneHolder.scene.gameMenu.currentIndex = 1;
                                        GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                    }
                                    if (GameMain.sceneHolder.scene.gameMenu.activeSlot == 0) {
                                        GameMain.sceneHolder.scene.gameMenu.attack = 0;
                                    } else {
                                        GameMain.sceneHolder.scene.gameMenu.attack = 7;
                                    }
                                }
                            }
                        } else if (keyCode == 49 && GameConfig2.allowDebug) {
                            System.out.println("按键响应!!!");
                            for (int i = 0; i < GameMain.sceneHolder.scene.gameMenu.enemyUnits.length; i++) {
                                GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].values[1] = 0;
                            }
                            GameMain.sceneHolder.scene.gameMenu.update();
                        }
                    } else {
                        // statusTimers[0] > 0 forces command 5 without waiting for a choice.
                        unit.command = 5;
                        advanceActor();
                        return;
                    }
                } else if (GameMain.sceneHolder.scene.gameMenu.count == 4) {
                    Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                    if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                        unit.command = 4;
                        advanceActor();
                    } else if (keyCode == 1) {
                        // The capture target moves without wrapping and skips enemies with
                        // values[1] <= 0. It stops on enemy 0 or enemyCount - 1 even if that enemy
                        // is at zero.
                        if (unit.targets[0] > 10) {
                            unit.targets[0]--;
                            while (GameMain.sceneHolder.scene.gameMenu.enemyUnits[unit.targets[0] - 10].values[1] <= 0 && unit.targets[0] - 10 > 0) {
                                unit.targets[0]--;
                            }
                        }
                    } else if (keyCode == 6) {
                        if (unit.targets[0] - 10 < GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
                            unit.targets[0]++;
                            while (GameMain.sceneHolder.scene.gameMenu.enemyUnits[unit.targets[0] - 10].values[1] <= 0 && unit.targets[0] - 10 < GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
                                unit.targets[0]++;
                            }
                        }
                    } else if (keyCode == GameConfig.keyBack) {
                        // Back keeps the capture target, so the next capture starts from it.
                        GameMain.sceneHolder.scene.gameMenu.count = 0;
                    }
                } else if (GameMain.sceneHolder.scene.gameMenu.count == 1) {
                    Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                    if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                        unit.command = 0;
                        advanceActor();
                    } else if (keyCode == 6 || keyCode == 2) {
                        unit.targets[0] = prevTarget(unit.targets[0]);
                    } else if (keyCode == 1 || keyCode == 5) {
                        unit.targets[0] = nextTarget(unit.targets[0]);
                    } else if (keyCode == GameConfig.keyBack) {
                        GameMain.sceneHolder.scene.gameMenu.count = 0;
                    }
                } else if (GameMain.sceneHolder.scene.gameMenu.count == 2) {
                    // Called on every key in the skill list, before the key is examined.
                    RandomUtil.stir();
                    Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                    if (unit.skills != null) {
                        if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                            int index = GameSaveData.indexOfFormat(unit.skills[GameMain.sceneHolder.scene.gameMenu.actedCount]);
                            short cost = MonsterData.skillCost[index];
                            // stats[5] must cover the skillCost of the chosen entry. Otherwise
                            // only the message is shown.
                            if (unit.stats[5] >= cost) {
                                unit.skillIndex = (short) GameMain.sceneHolder.scene.gameMenu.actedCount;
                                // skillKind 2 aims at enemies, while kinds 1 and 0 aim at the
                                // party. Scope 1 means a single target.
                                if (MonsterData.skillKind[index] == 2) {
                                    if (MonsterData.skillScope[index] == 1) {
                                        if (unit.skills[unit.skillIndex] == 1) {
                                            unit.targets = new byte[]{10};
                                            while (GameMain.sceneHolder.scene.gameMenu.enemyUnits[unit.targets[0] - 10].values[1] <= 0 && unit.targets[0] - 10 < GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        } else {
                                            unit.targets = new byte[]{10};
                                            while (GameMain.sceneHolder.scene.gameMenu.enemyUnits[unit.targets[0] - 10].values[1] <= 0 && unit.targets[0] - 10 < GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
                                                unit.targets[0]++;
                                            }
                                        }
                                    } else {
                                        // Multi-target enemy skills take whatever collectReady
                                        // returns.
                                        unit.targets = GameMain.sceneHolder.scene.gameMenu.collectReady();
                                    }
                                    GameMain.sceneHolder.scene.gameMenu.count = 21;
                                } else if (MonsterData.skillKind[index] == 1) {
                                    if (MonsterData.skillScope[index] == 1) {
                                        unit.targets = new byte[1];
                                        // A single party target starts on the acting unit's own
                                        // slot.
                                        unit.targets[0] = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                    } else {
                                        // Every slot index is listed, empty or not.
                                        unit.targets = new byte[GameMain.sceneHolder.scene.gameMenu.playerUnits.length];
                                        for (int i = 0; i < GameMain.sceneHolder.scene.gameMenu.playerUnits.length; i++) {
                                            unit.targets[i] = (byte) i;
                                        }
                                    }
                                    GameMain.sceneHolder.scene.gameMenu.count = 21;
                                } else if (MonsterData.skillKind[index] == 0) {
                                    // Kind 0 with a scope other than 1 keeps the previous targets
                                    // unchanged.
                                    if (MonsterData.skillScope[index] == 1) {
                                        unit.targets = new byte[1];
                                        unit.targets[0] = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                    }
                                    GameMain.sceneHolder.scene.gameMenu.count = 21;
                                }
                            } else {
                                GameMain.sceneHolder.scene.showMessage("气力值不够", (short) 30);
                            }
                        } else if (keyCode == 1) {
                            // flags2 is the page of the list, with maxTurns entries per page, so
                            // maxTurns must be nonzero. Stepping back from the first entry of a
                            // page turns one page back. With maxTurns 4, moving from 4 to 3 drops
                            // flags2 from 1 to 0. At entry 0 both values stay at 0.
                            if (GameMain.sceneHolder.scene.gameMenu.actedCount % GameMain.sceneHolder.scene.gameMenu.maxTurns == 0) {
                                GameMain.sceneHolder.scene.gameMenu.flags2--;
                                if (GameMain.sceneHolder.scene.gameMenu.flags2 < 0) {
                                    GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                                }
                            }
                            GameMain.sceneHolder.scene.gameMenu.actedCount--;
                            if (GameMain.sceneHolder.scene.gameMenu.actedCount < 0) {
                                GameMain.sceneHolder.scene.gameMenu.actedCount = 0;
                            }
                            unit.skillIndex = (short) GameMain.sceneHolder.scene.gameMenu.actedCount;
                        } else if (keyCode == 6) {
                            // Stepping forward onto a multiple of maxTurns opens the next page. At
                            // the last entry the cursor stays put.
                            if (GameMain.sceneHolder.scene.gameMenu.actedCount < unit.skills.length - 1) {
                                GameMain.sceneHolder.scene.gameMenu.actedCount++;
                                if (GameMain.sceneHolder.scene.gameMenu.actedCount % GameMain.sceneHolder.scene.gameMenu.maxTurns == 0) {
                                    GameMain.sceneHolder.scene.gameMenu.flags2++;
                                }
                            } else {
                                GameMain.sceneHolder.scene.gameMenu.actedCount = (byte) (unit.skills.length - 1);
                            }
                            unit.skillIndex = (short) GameMain.sceneHolder.scene.gameMenu.actedCount;
                        }
                    }
                    // Back works even when the unit has no skills, and clears cursor, page and
                    // skillIndex.
                    if (keyCode == GameConfig.keyBack) {
                        GameMain.sceneHolder.scene.gameMenu.count = 0;
                        GameMain.sceneHolder.scene.gameMenu.actedCount = 0;
                        GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                        unit.skillIndex = 0;
                    }
                } else if (GameMain.sceneHolder.scene.gameMenu.count != 21) {
                    if (GameMain.sceneHolder.scene.gameMenu.count == 3) {
                        RandomUtil.stir();
                        Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                        if (GameMain.sceneHolder.scene.gameMenu.actionTable != null) {
                            if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                                // Only entries whose column 1 is above zero can be chosen. Column
                                // 0 is looked up through indexOfItem.
                                if (GameMain.sceneHolder.scene.gameMenu.actionTable[GameMain.sceneHolder.scene.gameMenu.actionType][1] > 0) {
                                    // itemIndex is set before the autoMode check, so a refused
                                    // entry still updates it.
                                    unit.itemIndex = (short) GameMain.sceneHolder.scene.gameMenu.actionType;
                                    int i = GameSaveData.indexOfItem(GameMain.sceneHolder.scene.gameMenu.actionTable[GameMain.sceneHolder.scene.gameMenu.actionType][0]);
                                    // Entry 187 is refused in autoMode. Otherwise it targets
                                    // exactly like every other entry.
                                    if (GameMain.sceneHolder.scene.gameMenu.actionTable[unit.itemIndex][0] == 187) {
                                        if (GameMain.sceneHolder.scene.gameMenu.autoMode) {
                                            GameMain.sceneHolder.scene.showMessage("当前战斗不能使用", (short) 20);
                                        } else {
                                            // targetFlag 1 with targetAll 1 gives one target, the
                                            // acting unit's own slot. targetFlag 1 with any other
                                            // targetAll gives every slot index. With targetFlag
                                            // not 1 the previous targets are kept.
                                            if (GameSaveData.targetFlag[i] == 1) {
                                                if (GameSaveData.targetAll[i] == 1) {
                                                    unit.targets = new byte[1];
                                                    unit.targets[0] = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                                } else {
                                                    unit.targets = new byte[GameMain.sceneHolder.scene.gameMenu.playerUnits.length];
                                                    for (int j = 0; j < GameMain.sceneHolder.scene.gameMenu.playerUnits.length; j++) {
                                                        unit.targets[j] = (byte) j;
                                                    }
                                                }
                                            }
                                            GameMain.sceneHolder.scene.gameMenu.count = 31;
                                        }
                                    } else {
                                        if (GameSaveData.targetFlag[i] == 1) {
                                            if (GameSaveData.targetAll[i] == 1) {
                                                unit.targets = new byte[1];
                                                unit.targets[0] = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                                            } else {
                                                unit.targets = new byte[GameMain.sceneHolder.scene.gameMenu.playerUnits.length];
                                                for (int j = 0; j < GameMain.sceneHolder.scene.gameMenu.playerUnits.length; j++) {
                                                    unit.targets[j] = (byte) j;
                                                }
                                            }
                                        }
                                        GameMain.sceneHolder.scene.gameMenu.count = 31;
                                    }
                                }
                            } else if (keyCode == 1) {
                                // Same paging as the skill list, with actionType as the cursor.
                                if (GameMain.sceneHolder.scene.gameMenu.actionType % GameMain.sceneHolder.scene.gameMenu.maxTurns == 0) {
                                    GameMain.sceneHolder.scene.gameMenu.flags2--;
                                    if (GameMain.sceneHolder.scene.gameMenu.flags2 < 0) {
                                        GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                                    }
                                }
                                GameMain.sceneHolder.scene.gameMenu.actionType--;
                                if (GameMain.sceneHolder.scene.gameMenu.actionType < 0) {
                                    GameMain.sceneHolder.scene.gameMenu.actionType = 0;
                                }
                            } else if (keyCode == 6) {
                                if (GameMain.sceneHolder.scene.gameMenu.actionType < GameMain.sceneHolder.scene.gameMenu.actionTable.length - 1) {
                                    GameMain.sceneHolder.scene.gameMenu.actionType++;
                                    if (GameMain.sceneHolder.scene.gameMenu.actionType % GameMain.sceneHolder.scene.gameMenu.maxTurns == 0) {
                                        GameMain.sceneHolder.scene.gameMenu.flags2++;
                                    }
                                } else {
                                    GameMain.sceneHolder.scene.gameMenu.actionType = (byte) (GameMain.sceneHolder.scene.gameMenu.actionTable.length - 1);
                                }
                            }
                        }
                        if (keyCode == GameConfig.keyBack) {
                            GameMain.sceneHolder.scene.gameMenu.actionType = 0;
                            GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                            GameMain.sceneHolder.scene.gameMenu.count = 0;
                        }
                    } else if (GameMain.sceneHolder.scene.gameMenu.count == 31) {
                        Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                        // Leaves without handling any key, including back, when the table is null.
                        if (GameMain.sceneHolder.scene.gameMenu.actionTable == null) {
                            return;
                        }
                        int itemIndex = GameSaveData.indexOfItem(GameMain.sceneHolder.scene.gameMenu.actionTable[GameMain.sceneHolder.scene.gameMenu.actionType][0]);
                        if (keyCode != 8 && keyCode != GameConfig.keyFire) {
                            if (keyCode == 6 || keyCode == 2) {
                                // The target moves only for single-target entries. Stepping back
                                // passes over one empty or down slot. Below slot 0 it wraps to the
                                // last slot and, if that slot is unusable, to the highest slot
                                // with stats[3] > 0.
                                if (GameSaveData.targetAll[itemIndex] == 1 && GameSaveData.targetFlag[itemIndex] == 1) {
                                    unit.targets[0]--;
                                    if (unit.targets[0] >= 0 && (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                        unit.targets[0]--;
                                    }
                                    if (unit.targets[0] < 0) {
                                        unit.targets[0] = (byte) (GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1);
                                        if (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0) {
                                            for (int i = GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1; i >= 0; i--) {
                                                if (GameMain.sceneHolder.scene.gameMenu.playerUnits[i] != null && GameMain.sceneHolder.scene.gameMenu.playerUnits[i].stats[3] > 0) {
                                                    unit.targets[0] = (byte) i;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if ((keyCode == 5 || keyCode == 1) && GameSaveData.targetAll[itemIndex] == 1 && GameSaveData.targetFlag[itemIndex] == 1) {
                                // Stepping forward skips every empty or down slot and wraps to
                                // slot 0 past the end.
                                unit.targets[0]++;
                                while (unit.targets[0] <= GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1 && (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                    unit.targets[0]++;
                                }
                                if (unit.targets[0] > GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1) {
                                    unit.targets[0] = 0;
                                }
                            }
                        } else {
                            // Cursor and page are cleared before advancing, so the next actor's
                            // item list starts at the top.
                            GameMain.sceneHolder.scene.gameMenu.actionType = 0;
                            GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                            unit.command = 2;
                            advanceActor();
                        }
                        // Back returns to the item list with the cursor on the first entry.
                        if (keyCode == GameConfig.keyBack) {
                            GameMain.sceneHolder.scene.gameMenu.actionType = 0;
                            GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                            GameMain.sceneHolder.scene.gameMenu.count = 3;
                        }
                    }
                } else {
                    Unit unit = GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex]];
                    if (unit.skills != null) {
                        // actedCount still points at the chosen skill because step 2 keeps it on
                        // confirm. It is cleared only by the confirm below.
                        int index = GameSaveData.indexOfFormat(unit.skills[GameMain.sceneHolder.scene.gameMenu.actedCount]);
                        if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                            GameMain.sceneHolder.scene.gameMenu.actedCount = 0;
                            GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
                            unit.command = 1;
                            advanceActor();
                        } else if (keyCode == 6 || keyCode == 2) {
                            // Only single-target skills let the target move. Enemy skills move
                            // through prevTarget and nextTarget using the +10 encoding. Party
                            // skills walk slot indexes as in the item target step.
                            if (MonsterData.skillScope[index] == 1) {
                                if (MonsterData.skillKind[index] == 2) {
                                    unit.targets[0] = prevTarget(unit.targets[0]);
                                } else if (MonsterData.skillKind[index] == 1) {
                                    unit.targets[0]--;
                                    if (unit.targets[0] >= 0 && (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                        unit.targets[0]--;
                                    }
                                    if (unit.targets[0] < 0) {
                                        unit.targets[0] = (byte) (GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1);
                                        if (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0) {
                                            for (int i = GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1; i >= 0; i--) {
                                                if (GameMain.sceneHolder.scene.gameMenu.playerUnits[i] != null && GameMain.sceneHolder.scene.gameMenu.playerUnits[i].stats[3] > 0) {
                                                    unit.targets[0] = (byte) i;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ((keyCode == 5 || keyCode == 1) && MonsterData.skillScope[index] == 1) {
                            if (MonsterData.skillKind[index] == 2) {
                                unit.targets[0] = nextTarget(unit.targets[0]);
                            } else if (MonsterData.skillKind[index] == 1) {
                                unit.targets[0]++;
                                while (unit.targets[0] <= GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1 && (GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[unit.targets[0]].stats[3] <= 0)) {
                                    unit.targets[0]++;
                                }
                                if (unit.targets[0] > GameMain.sceneHolder.scene.gameMenu.playerUnits.length - 1) {
                                    unit.targets[0] = 0;
                                }
                            }
                        }
                    }
                    // Back returns to the skill list with cursor and page kept.
                    if (keyCode == GameConfig.keyBack) {
                        GameMain.sceneHolder.scene.gameMenu.count = 2;
                    }
                }
            } else if (GameMain.sceneHolder.scene.gameMenu.battlePhase == 2 || GameMain.sceneHolder.scene.gameMenu.battlePhase == 3) {
                // In phases 2 and 3 any key clears ready and puts the cursor on the first command.
                GameMain.sceneHolder.scene.gameMenu.ready = false;
                GameMain.sceneHolder.scene.gameMenu.attack = 0;
            } else if (GameMain.sceneHolder.scene.gameMenu.battlePhase == 4) {
                if (keyCode == 8 || keyCode == GameConfig.keyFire) {
                    GameMain.sceneHolder.scene.npcManager.mode = 2;
                    // With labels null, a confirm changes only npcManager.mode.
                    if (GameMain.sceneHolder.scene.gameMenu.labels != null) {
                        // Each confirm shows the next four labels, and elapsed counts those pages.
                        // With 10 labels elapsed goes from 0 to 1 (4 < 10), then 1 to 2 (8 < 10),
                        // and the third confirm (12 >= 10) ends the battle.
                        if ((GameMain.sceneHolder.scene.gameMenu.elapsed << 2) + 4 < GameMain.sceneHolder.scene.gameMenu.labels.length) {
                            GameMain.sceneHolder.scene.gameMenu.elapsed++;
                        } else {
                            GameSaveData.restoreUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                            GameSaveData.setUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                            GameMain.sceneHolder.scene.updateWorld();
                            // Exactly one of resetState and npcManager.setState(0) runs, chosen by
                            // unloadBeforeBattle.
                            if (GameConfig2.unloadBeforeBattle) {
                                GameMain.sceneHolder.scene.resetState();
                            }
                            if (!GameConfig2.unloadBeforeBattle) {
                                GameMain.sceneHolder.scene.npcManager.setState(0);
                            }
                        }
                    }
                }
            } else if (GameMain.sceneHolder.scene.gameMenu.battlePhase == 5 && (keyCode == 8 || keyCode == GameConfig.keyFire)) {
                // The whole phase 5 step holds the sceneHolder monitor, so it does not interleave
                // with other code that locks sceneHolder.
                synchronized (GameMain.sceneHolder) {
                    GameMain.sceneHolder.scene.npcManager.mode = 0;
                    // Each confirm moves flags to the next entry of itemNames. The confirm made
                    // while flags is at length - 1, or with itemNames null, ends the battle, so
                    // three names take three confirms.
                    if (GameMain.sceneHolder.scene.gameMenu.itemNames == null || GameMain.sceneHolder.scene.gameMenu.flags >= GameMain.sceneHolder.scene.gameMenu.itemNames.length - 1) {
                        GameSaveData.saveUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                        GameSaveData.restoreUnits(GameMain.sceneHolder.scene.gameMenu.playerUnits);
                        // autoMode battles skip restoreHealth and the pendingEntry map change.
                        if (!GameMain.sceneHolder.scene.gameMenu.autoMode) {
                            GameMain.sceneHolder.scene.updateWorld();
                            GameSaveData.restoreHealth();
                            if (GameSaveData.pendingEntry != null) {
                                GameGameScene.sceneIndex = GameSaveData.pendingEntry[1];
                                GameMain.sceneHolder.scene.enterMap(GameSaveData.pendingEntry[0]);
                            }
                        } else {
                            GameMain.sceneHolder.scene.updateWorld();
                        }
                        if (!GameConfig2.unloadBeforeBattle) {
                            GameMain.sceneHolder.scene.npcManager.setState(0);
                        }
                    } else {
                        GameMain.sceneHolder.scene.gameMenu.flags++;
                    }
                }
            }
        }
    }

    /**
     * Passes command input to the next party member that can act. When the current member is last,
     * or no later member can act, the order is sorted and the turn resolved. battleTick and flags2
     * always go back to 0.
     */
    private static void advanceActor() {
        Battle.battleTick = 0;
        if (GameMain.sceneHolder.scene.gameMenu.currentIndex >= GameMain.sceneHolder.scene.gameMenu.indexes.length - 1) {
            GameMain.sceneHolder.scene.gameMenu.sortOrder();
            GameMain.sceneHolder.scene.gameMenu.processTurn();
        } else {
            GameMain.sceneHolder.scene.gameMenu.currentIndex++;
            GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];

            // The slot just reached is skipped if null, if stats[3] <= 0, or if either status
            // value is above zero. The search after it accepts only units whose status values are
            // exactly 0.
            if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot] == null || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].stats[3] <= 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTimers[0] > 0 || GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.activeSlot].statusTurns > 0) {
                int flag = 0;
                for (int i = GameMain.sceneHolder.scene.gameMenu.currentIndex + 1; i < GameMain.sceneHolder.scene.gameMenu.indexes.length; i++) {
                    if (GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[i]] != null && GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[i]].stats[3] > 0 && GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[i]].statusTimers[0] == 0 && GameMain.sceneHolder.scene.gameMenu.playerUnits[GameMain.sceneHolder.scene.gameMenu.indexes[i]].statusTurns == 0) {
                        GameMain.sceneHolder.scene.gameMenu.currentIndex = (byte) i;
                        GameMain.sceneHolder.scene.gameMenu.activeSlot = GameMain.sceneHolder.scene.gameMenu.indexes[GameMain.sceneHolder.scene.gameMenu.currentIndex];
                        flag = 1;
                        break;
                    }
                }
                // The next actor starts on the first entry of its command range, 0 for slot 0 and
                // 7 otherwise.
                if (flag != 0) {
                    GameMain.sceneHolder.scene.gameMenu.count = 0;
                    if (GameMain.sceneHolder.scene.gameMenu.activeSlot == 0) {
                        GameMain.sceneHolder.scene.gameMenu.attack = 0;
                    } else {
                        GameMain.sceneHolder.scene.gameMenu.attack = 7;
                    }
                } else {
                    // currentIndex is left on the skipped slot when the turn resolves.
                    GameMain.sceneHolder.scene.gameMenu.sortOrder();
                    GameMain.sceneHolder.scene.gameMenu.processTurn();
                }
            } else {
                GameMain.sceneHolder.scene.gameMenu.count = 0;
                if (GameMain.sceneHolder.scene.gameMenu.activeSlot == 0) {
                    GameMain.sceneHolder.scene.gameMenu.attack = 0;
                } else {
                    GameMain.sceneHolder.scene.gameMenu.attack = 7;
                }
            }
        }
        GameMain.sceneHolder.scene.gameMenu.flags2 = 0;
    }

    /**
     * Returns the next lower enemy target, as index + 10, with values[1] > 0 and selectable. It
     * wraps from enemy 0 to the last entry of enemyUnits.
     */
    private static byte prevTarget(byte target) {
        target--;
        while (target - 10 >= 0 && (GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].values[1] <= 0 || !GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].selectable)) {
            target--;
        }
        if (target - 10 < 0) {
            target = (byte) (10 + GameMain.sceneHolder.scene.gameMenu.enemyUnits.length - 1);
            if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].values[1] <= 0 || !GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].selectable) {
                // The loop stops above 0 because enemy 0 was either the starting target or already
                // rejected by the walk above. If no enemy qualifies, the last entry is returned as
                // is.
                for (int i = GameMain.sceneHolder.scene.gameMenu.enemyUnits.length - 1; i > 0; i--) {
                    if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].values[1] > 0 && GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].selectable) {
                        target = (byte) (i + 10);
                        break;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Returns the next higher enemy target with values[1] > 0 and selectable. The walk stops at
     * enemyCount - 1 and then wraps to enemy 0, or to the first qualifying enemy if enemy 0 does
     * not qualify. With none qualifying it returns 10.
     */
    private static byte nextTarget(byte target) {
        target++;
        while (target - 10 <= GameMain.sceneHolder.scene.gameMenu.enemyCount - 1 && (!GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].selectable || GameMain.sceneHolder.scene.gameMenu.enemyUnits[target - 10].values[1] <= 0)) {
            target++;
        }
        if (target - 10 > GameMain.sceneHolder.scene.gameMenu.enemyCount - 1) {
            target = 10;
            if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[0].values[1] <= 0 || !GameMain.sceneHolder.scene.gameMenu.enemyUnits[0].selectable) {
                for (int i = 0; i < GameMain.sceneHolder.scene.gameMenu.enemyUnits.length; i++) {
                    if (GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].values[1] > 0 && GameMain.sceneHolder.scene.gameMenu.enemyUnits[i].selectable) {
                        target = (byte) (i + 10);
                        break;
                    }
                }
            }
        }
        return target;
    }
}
