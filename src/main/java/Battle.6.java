import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle  
{
	public byte battlePhase;
	boolean loaded=false;
	public byte state;
	public byte count;	
	private String[] texts;
	private short[][] tableData;
	private short[][] extraTableData;
	private boolean active=false;
	public byte selectedCommand;
	public String[] labels;
	public short elapsed;
	public byte flags;
	private byte activeEnemyIndex;//当前行动的敌方单位
	private byte[] duration;
	public byte[] statsBeforeLearn;
	private short[]  positionX=null;//敌方单位的X坐标，特效显示在其上
	private short[]  positionY=null;
	private short[] rectX;//我方单位的X坐标
	private short[] rectY;
	public Unit[] ourMonster;
	public byte activeUnitIndex;//当前行动的我方单位
	public byte action;
	public short[][] actionTable;
	private  byte state2;
	private short[] alPetId;
	private byte length4;//攻击动作编号
	private   byte[][] preProcessData;
	private   byte[][] preProcessData2;
	private   Sprite2 animNew;
	private   boolean currentActionCompleted;
	private   boolean plantEffectRendered;
	private   int BACKGROUND_COLOR = 0xFFFFFF;
	public Unit[] opponents;
	private Image bufferImage;
	private boolean animationComplete=false;
	private boolean CastOFF=false;
	private boolean animationComplete2=false;
	private byte attack;
	private  boolean defendChosen;
	private  boolean doubleDamage=false;
	private  Sprite2[] foction=null;
	private  boolean canEscape;
	private  boolean hasAliveMonster=false;
	public static int CASENO=0;
	private  boolean catchHit=false;
	private   String catchResult;
	private   short timer;
	private   boolean MoveFinished2=false;
	private  int current;

        private void animateUnits(Graphics graphics) {
            if (!active) {
                return;
            }
            for (int i = 0; opponents != null && i < opponents.length; i++) {
                if (opponents[i].renderType == 1 && opponents[i] != null) {
                    // In state 3 the acting enemy plays action 1 through to its last frame and
                    // then stops. The other enemies loop action 0.
                    if (state == 3 && i == activeEnemyIndex && !animationComplete) {
                        if (opponents[i].enemySprite != null) {
                            opponents[activeEnemyIndex].enemySprite.setAction(1);
                            if (opponents[activeEnemyIndex].enemySprite.getFrame() != 0 && !MoveFinished2) {
                                opponents[activeEnemyIndex].enemySprite.setFrame(0);
                                MoveFinished2 = true;
                            }
                            if (GameMain.instance.tick % 3 == 0) {
                                opponents[activeEnemyIndex].enemySprite.nextFrame(false);
                            }
                            if (opponents[activeEnemyIndex].enemySprite.getFrame() >= opponents[activeEnemyIndex].enemySprite.getFrameCount(1) - 1) {
                                animationComplete = true;
                                opponents[activeEnemyIndex].enemySprite.setPlaying(false);
                            }
                        }
                    } else if (opponents[i].enemySprite != null) {
                        if (opponents[i].stats[1] > 0) {
                            opponents[i].enemySprite.setAction(0);
                            opponents[i].enemySprite.setMotion(0, 0, 0);
                            // offsetY 40 is the height at which status sprites and damage numbers
                            // sit above the unit.
                            opponents[i].offsetY = 40;
                        }
                        if (GameMain.instance.tick % 3 == 0 && opponents[i] != null && opponents[i].renderType == 1) {
                            opponents[i].enemySprite.nextFrame(true);
                        }
                    }
                }
            }
        }

        private void runAttacks(Graphics graphics) {
            if (!active) {
                return;
            }
            int i;
            // State 4 only poses units: action 0 for a unit with HP left, action 2 for one with
            // none. No attack runs in this state.
            if (state == 4) {
                for (i = 0; i < ourMonster.length; ++i) {
                    if (ourMonster[i] != null) {
                        if (ourMonster[i].attributes[3] > 0) {
                            ourMonster[i].petSprite.setAction(0);
                        } else {
                            ourMonster[i].petSprite.setAction(2);
                        }
                        if (GameMain.instance.tick % 3 == 0 && ourMonster[i].renderType == 1) {
                            ourMonster[i].petSprite.nextFrame(true);
                        }
                    }
                }
                return;
            }
            for (i = 0; ourMonster != null && i < ourMonster.length; ++i) {
                // Start attack animation after player animation completes
                if (state == 2 && i == activeUnitIndex && !animationComplete) {
                    if (length4 >= 0) {
                        byte animIndex = length4;
                        // Only the slot 0 unit uses the action number in length4. Every other unit
                        // always plays action 1.
                        if (activeUnitIndex != 0) {
                            animIndex = 1;
                        }
                        int frameCount = ourMonster[activeUnitIndex].petSprite.getFrameCount(animIndex);
                        ourMonster[activeUnitIndex].petSprite.setAction(animIndex);
                        // MoveFinished2 makes the rewind to frame 0 happen only once per action,
                        // so later frames are not reset again.
                        if (ourMonster[activeUnitIndex].petSprite.getFrame() != 0 && !MoveFinished2) {
                            ourMonster[activeUnitIndex].petSprite.setFrame(0);
                            MoveFinished2 = true;
                        }
                        ourMonster[i].moveStep = 0;
                        ourMonster[i].moveTimer = 0;
                        ourMonster[i].petSprite.setMotion(0, 0, 0);
                        ourMonster[i].offsetY = 40;

                        // Frames advance on every third tick. The same pacing is used for all
                        // sprites in this class.
                        if (GameMain.instance.tick % 3 == 0) {
                            ourMonster[activeUnitIndex].petSprite.nextFrame(false);
                        }
                        if (ourMonster[activeUnitIndex].petSprite.getFrame() >= frameCount - 1) {
                            animationComplete = true;
                            startAttackAnimation(i);
                        }
                        continue;
                    }
                    // A negative length4 skips the attack animation and goes straight to the
                    // effect.
                    animationComplete = true;
                }
                startAttackAnimation(i);
            }
        }

        private void startAttackAnimation(int i) {
            // A unit with HP above 0 loops its idle action. A unit at 0 or below is hidden
            // instead.
            if (ourMonster[i] != null && ourMonster[i].attributes[3] > 0) {
                ourMonster[i].petSprite.setAction(0);

                Sprite2 sprite2 = ourMonster[i].petSprite;

                int rectFilter = 0;
                int frameIndex = 0;

                // 收集当前帧的矩形区域，结果未被使用
                if (sprite2.frames != null) {
                    final SpriteFrames spriteFrames = sprite2.frames;
                    short baseX = sprite2.x;
                    short baseY = sprite2.y;
                    final boolean flipped = sprite2.flipped;
                    short[] rects = null;
                    if (spriteFrames.rectX != null && frameIndex < spriteFrames.rectX.length && spriteFrames.rectX[frameIndex] != null) {
                        for (int j = 0; j < spriteFrames.rectX[frameIndex].length; ++j) {
                            boolean b = false;
                            // A rectFilter of 0 accepts every rectangle. Any other value keeps
                            // only rectangles with a matching id.
                            if (rectFilter == 0) {
                                b = true;
                            } else if (rectFilter == spriteFrames.rectIds[frameIndex][j]) {
                                b = true;
                            }
                            if (b) {
                                if (rects == null) {
                                    rects = new short[4];
                                } else {
                                    short[] grown = new short[rects.length + 4];
                                    System.arraycopy(rects, 0, grown, 0, rects.length);
                                    rects = grown;
                                }
                                if (flipped) {
                                    // When flipped, the rectangle is mirrored around baseX. For
                                    // example, x 5, width 10 and base 100 give a left edge of 85.
                                    rects[rects.length - 4] = (short) (-(spriteFrames.rectX[frameIndex][j] + spriteFrames.rectWidths[frameIndex][j]) + baseX);
                                } else {
                                    rects[rects.length - 4] = (short) (spriteFrames.rectX[frameIndex][j] + baseX);
                                }
                                rects[rects.length - 3] = (short) (spriteFrames.rectY[frameIndex][j] + baseY);
                                rects[rects.length - 2] = spriteFrames.rectWidths[frameIndex][j];
                                rects[rects.length - 1] = spriteFrames.rectHeights[frameIndex][j];
                            }
                        }
                    }
                }
                ourMonster[i].offsetY = 40;
                if (GameMain.instance.tick % 3 == 0 && ourMonster[i].renderType == 1) {
                    ourMonster[i].petSprite.nextFrame(true);
                }
            } else if (ourMonster[i] != null) {
                ourMonster[i].petSprite.visible = false;
            }
        }

        private void processTurn(Graphics graphics) {
            String desc;
            if (active && !hasAliveMonster) {
                // plantEffectRendered makes the skill or defend message appear only once per
                // action, even though this runs every frame.
                if (ourMonster[activeUnitIndex] != null && ourMonster[activeUnitIndex].actionType == 1 && !plantEffectRendered) {
                    final int formatIndex = GameSaveData.indexOfFormat(this.ourMonster[this.activeUnitIndex].skills[this.ourMonster[this.activeUnitIndex].selectedSkill]);
                    desc = MonsterData.skillNames[formatIndex];
                    GameMain.instance.scene.showMessage(desc, (short) 20);
                    this.plantEffectRendered = true;
                } else if (ourMonster[activeUnitIndex] != null && ourMonster[activeUnitIndex].actionType == 3 && !plantEffectRendered) {
                    GameMain.instance.scene.showMessage("防御", (short) 20);
                    this.defendChosen = true;
                    this.plantEffectRendered = true;
                }
                if (ourMonster[activeUnitIndex] != null && ourMonster[activeUnitIndex].attributes[3] > 0) {
                    if (animationComplete && !CastOFF) {
                        this.animateMove(graphics, this.ourMonster[activeUnitIndex].targets);
                    }
                    // Effects are resolved only after the cast animation has finished (CastOFF).
                    // currentActionCompleted keeps this to a single pass per action.
                    if (this.preProcessData2 != null && !currentActionCompleted && CastOFF) {
                        if (ourMonster[activeUnitIndex].actionType == 0) {
                            // 物理攻击,进行命中判断
                            if (attack==1) {
                                for (int i = 0; i < this.ourMonster[activeUnitIndex].targets.length; ++i) {
                                    // A miss can only be rolled while the target's secondStatus[0]
                                    // is not positive. A target with an active second status is
                                    // always hit.
                                    if ((opponents[this.ourMonster[activeUnitIndex].targets[i] - 10].secondStatus[0] <= 0)
                                            && !rollHit(this.ourMonster[activeUnitIndex], opponents[this.ourMonster[activeUnitIndex].targets[i] - 10], 0)) {
                                        opponents[this.ourMonster[activeUnitIndex].targets[i] - 10].missed = true;
                                    } else {
                                        final int advantage = elementAdvantage(ourMonster[activeUnitIndex], this.opponents[this.ourMonster[activeUnitIndex].targets[i] - 10]);
                                        final int rate = 200 + advantage;
                                        final int randomBonus = RandomUtil.nextBetween(0, 5);
                                        int attackValue = this.ourMonster[activeUnitIndex].attack;
                                        if (doubleDamage) {
                                            attackValue *= 2;
                                        }
                                        // Damage is attack × (200 + advantage) / 100 − defense +
                                        // bonus. For example, attack 40, advantage 0, defense 30
                                        // and bonus 3 gives 80 − 30 + 3 = 53. doubleDamage doubles
                                        // attack before the rate is applied.
                                        int damage = attackValue * rate / 100 - this.opponents[this.ourMonster[activeUnitIndex].targets[i] - 10].defense + randomBonus;
                                        if (this.opponents[this.ourMonster[activeUnitIndex].targets[i] - 10].defending) {
                                            // Defending cuts the result to a fifth, which can
                                            // leave 0 or a negative value. The floor below then
                                            // makes every hit deal at least 1.
                                            damage /= 5;
                                        }
                                        if (damage <= 0) {
                                            damage = 1;
                                        }
                                        // Damage only lowers pendingHp. stats[1] is overwritten
                                        // with it in updateDamageDisplay once the damage numbers
                                        // finish, so several hits in one action add up here first.
                                        opponents[this.ourMonster[activeUnitIndex].targets[i] - 10].pendingHp -= damage;
                                    }
                                }
                            } else if (attack == 3) {
                                if ((ourMonster[this.ourMonster[activeUnitIndex].targets[0]].secondStatus[0] <= 0)
                                        && !rollHit(this.ourMonster[activeUnitIndex], ourMonster[this.ourMonster[activeUnitIndex].targets[0]], 0)) {
                                    ourMonster[this.ourMonster[activeUnitIndex].targets[0]].missed = true;
                                } else {
                                    final int advantage = elementAdvantage(ourMonster[activeUnitIndex], this.ourMonster[this.ourMonster[activeUnitIndex].targets[0]]);
                                    final int rate = 200 + advantage;
                                    final int randomBonus = RandomUtil.nextBetween(0, 5);
                                    int damage = ourMonster[activeUnitIndex].attack * rate / 100 - ourMonster[this.ourMonster[activeUnitIndex].targets[0]].defense + randomBonus;
                                    if (this.ourMonster[this.ourMonster[activeUnitIndex].targets[0]].defending) {
                                        damage /= 5;
                                    }
                                    if (damage <= 0) {
                                        damage = 1;
                                    }
                                    ourMonster[this.ourMonster[activeUnitIndex].targets[0]].pendingHp -= damage;
                                }
                            }

                        } else if (ourMonster[activeUnitIndex].actionType == 1) {
                            // 施法魔法攻击,判断 mp
                            int index = GameSaveData.indexOfFormat(this.ourMonster[this.activeUnitIndex].skills[this.ourMonster[this.activeUnitIndex].selectedSkill]);
                            final short cost = MonsterData.skillCosts[index];
                            // If attributes[5] is below the skill cost, nothing is cast. The
                            // action is still marked completed below, so the turn moves on.
                            if (this.ourMonster[this.activeUnitIndex].attributes[5] >= cost) {
                                short currentSkill = this.ourMonster[this.activeUnitIndex].skills[this.ourMonster[this.activeUnitIndex].selectedSkill];
                                this.castSkill(currentSkill);
                            }
                        } else if (ourMonster[activeUnitIndex].actionType == 2) {
                            // 使用道具
                            if (ourMonster[activeUnitIndex].targets[0] < 10) {
                                //物品作用于我方单位
                                if (this.actionTable != null && this.ourMonster[this.activeUnitIndex].selectedItem < this.actionTable.length) {

                                    // The item only takes effect when column 1 of its actionTable
                                    // row is positive. Column 0 is what is passed to useItem.
                                    if (this.actionTable[this.ourMonster[this.activeUnitIndex].selectedItem][1] > 0) {

                                        Vector vector8 = new Vector(1, 1);
                                        for (int i = 0; this.ourMonster[this.activeUnitIndex].targets != null && i < this.ourMonster[this.activeUnitIndex].targets.length; ++i) {
                                            // Targets below 10 index ourMonster directly. This
                                            // branch is only reached when targets[0] is below 10.
                                            vector8.addElement(ourMonster[this.ourMonster[this.activeUnitIndex].targets[i]]);
                                        }
                                        if (vector8.size() > 0) {
                                            Unit[] auxiliary = new Unit[vector8.size()];
                                            vector8.copyInto(auxiliary);
                                            GameSaveData.useItem(auxiliary, this.actionTable[this.ourMonster[this.activeUnitIndex].selectedItem][0]);
                                        }
                                    }
                                }
                                // selectedItem is reset even when no item was applied, so the next
                                // item action starts from 0.
                                this.ourMonster[this.activeUnitIndex].selectedItem = 0;
                            } else if (ourMonster[activeUnitIndex].targets[0] >= 10) {
                                //目标为敌方单位时不使用物品
                                this.ourMonster[this.activeUnitIndex].selectedItem = 0;
                            }
                        } else if (ourMonster[activeUnitIndex].actionType == 4) {
                            // 尝试捕获怪物
                            boolean caught = false;
                            // The catch succeeds only when roll < chance, so a chance of 0 never
                            // catches.
                            int roll = RandomUtil.nextInRange(1, 100);
                            // 捕获概率: 最大血量 / (当前血量 * 星值) * 10
                            int chance = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[6] / (opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[1] * opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[7]) * 10;
                            // 目标剩余血量不超过三分之一时,加上主宠的属性加成
                            if ((opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[6] / opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[1]) >= 3) {
                                // The bonus comes from the slot 0 unit's attributes[10],
                                // truncated. For example, 45 adds 4.
                                chance += (ourMonster[0].attributes[10] / 10);
                            }
                            // The chance is capped at 80, so a roll of 80 or more always fails.
                            if (chance > 80) {
                                chance = 80;
                            }
                            // 未购买道具时,目标等级比主角高出9级以上则无法捕获
                            if (!SmsPurchaseScreen.powerUpPurchased && GameSaveData.roles[0].attributes[0] < opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[0] - 9) {
                                chance = 0;
                            }
                            if (GameConfig2.debug) {
                                System.out.println("星值 " + opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[7]);
                                System.out.println("血量 " + opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[1] + "/" + opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[6]);
                                System.out.println("抓捕的成功概率为 " + chance + "%");
                            }
                            if (roll < chance) {
                                caught = true;
                                // A successful catch or a defend clears canEscape, which stops the
                                // drawBattleDamage pass below.
                                canEscape = false;
                            }
                            if (caught) {
                                int level = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[0];
                                int hp = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[1];
                                int stat2 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[2];
                                int stat3 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[3];
                                int stat4 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[4];
                                int stat9 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[9];
                                int stat10 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[10];
                                int stat11 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[11];
                                int stat12 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[12];
                                int stat13 = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[13];
                                int maxHp = opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[6];

                                short petId = alPetId[this.ourMonster[this.activeUnitIndex].targets[0] - 10];
                                GameSaveData.addPet(petId, -1, level, hp, stat2, stat3, stat4, stat9, stat10, stat11, stat12, stat13, maxHp);
                                opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[8] = 1;
                                catchHit=true;
                                catchResult="捕捉成功";
                                // catchHit, catchResult and timer are set on both outcomes, so the
                                // result text is shown for either one.
                                timer=10;

                                // Zeroing both stats[1] and pendingHp makes the caught unit count
                                // as defeated when HP is committed. stats[8] = 1 is set before
                                // this.
                                opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].stats[1] = 0;
                                opponents[this.ourMonster[this.activeUnitIndex].targets[0] - 10].pendingHp=0;
                                GameSaveData.getFreePets();
                            } else {
                                catchHit=true;
                                catchResult="捕捉失败";
                                timer=10;
                            }
                        } else if (ourMonster[activeUnitIndex].actionType == 3) {
                            // 防御
                            canEscape = false;
                            ourMonster[activeUnitIndex].defending = true;
                        }
                        currentActionCompleted = true;
                    }
                }
                if (this.CastOFF && this.currentActionCompleted) {
                    // While canEscape holds, drawBattleDamage runs every frame. Otherwise
                    // animationComplete2 is set, which makes updateDamageDisplay skip drawing the
                    // numbers.
                    if (this.canEscape) {
                        this.drawBattleDamage(graphics, 1);
                        return;
                    }
                    this.animationComplete2 = true;
                }
                return;
            }
        }

        private static void drawUnitSprite(Graphics graphics, Unit unit, int n) {
            short x;
            int y;
            // n == 0 positions by the unit's own coordinates, and any other value by its enemy
            // sprite. y is raised by offsetY.
            if (n == 0) {
                x = unit.x;
                y = unit.y - unit.offsetY;
            } else {
                x = unit.enemySprite.x;
                y = unit.enemySprite.y - unit.offsetY;
            }
            // Only one status sprite is drawn, checked in the order first, second, third.
            if (unit.firstStatus[0] > 0) {
                if (unit.firstStatusSprite != null) {
                    unit.firstStatusSprite.x = x;
                    unit.firstStatusSprite.y = (short) y;
                    unit.firstStatusSprite.paint(graphics);
                    if (GameMain.instance.tick % 3 == 0) {
                        unit.firstStatusSprite.nextFrame(true);
                    }

                }
            } else if (unit.secondStatus[0] > 0) {
                if (unit.secondStatusSprite != null) {
                    unit.secondStatusSprite.x = x;
                    unit.secondStatusSprite.y = (short) y;
                    unit.secondStatusSprite.paint(graphics);

                    if (GameMain.instance.tick % 3 == 0) {
                        unit.secondStatusSprite.nextFrame(true);
                    }
                }
            } else if (unit.thirdStatus > 0 && unit.thirdStatusSprite != null) {
                unit.thirdStatusSprite.x = x;
                unit.thirdStatusSprite.y = (short) y;
                unit.thirdStatusSprite.paint(graphics);

                if (GameMain.instance.tick % 3 == 0) {
                    unit.thirdStatusSprite.nextFrame(true);
                }
            }
        }

        // n是作用目标的编号数组,小于10为我方单位,否则减去10为敌方单位
        private void animateMove(Graphics graphics, byte[] n) {
            // With neither a single-target nor a multi-target effect sprite, CastOFF is set at
            // once so the action resolves without an animation.
            if (animNew == null && foction == null) {
                CastOFF = true;
                return;
            }

            byte scaleX = 100;
            byte offsetX = 0;
            byte scaleY = 100;
            byte offsetY = 0;
            //特效位置的缩放和偏移参数取自二维数组的第一行
            if (preProcessData == null) {
                //如果二维数组为空,参数为100 0 100 0,即原样不动
                scaleX = 100;
                offsetX = 0;
                scaleY = 100;
                offsetY = 0;
            } else if (preProcessData != null) {
                // Only row 0 is read, as percentage scale and offset. For example, target x 120,
                // scale 50 and offset 10 give 120 × 50 / 100 + 10 = 70.
                scaleX = preProcessData[0][0];
                offsetX = preProcessData[0][1];
                scaleY = preProcessData[0][2];
                offsetY = preProcessData[0][3];
            }
            if (!CastOFF) {
                if (n.length > 1) {							// 全体范围攻击
                    // Each target k is paired with foction[k], so foction must hold at least as
                    // many sprites as there are targets.
                    if (n.length != foction.length) {
                        System.out.println("new的时候有问题");
                    }
                    for (int k = 0; k < n.length; ++k) {
                        short targetX = 0, targetY = 0;

                        if (n[k] < 10) {
                            // The target blinks by toggling visibility every second tick, except
                            // for a defend action. Visibility is forced back on when its effect
                            // ends.
                            if (!defendChosen && GameMain.instance.tick % 2 == 0) {
                                ourMonster[n[k]].petSprite.visible = !ourMonster[n[k]].petSprite.visible;
                            }
                            targetX = rectX[n[k]];
                            targetY = rectY[n[k]];
                        } else {
                            if (!defendChosen && GameMain.instance.tick % 2 == 0) {
                                opponents[n[k] - 10].enemySprite.visible = !opponents[n[k] - 10].enemySprite.visible;
                            }
                            targetX = positionX[n[k] - 10];
                            targetY = positionY[n[k] - 10];
                        }
                        foction[k].x = (short) (targetX * scaleX / 100 + offsetX);
                        foction[k].y = (short) (targetY * scaleY / 100 + offsetY);

                        foction[k].paint(graphics);
                        if (foction[k].getFrame() >= foction[k].getFrameCount(0) - 1) {
                            foction[k].setFrame(0);
                            foction[k].visible = false;

                            if (n[k] >= 10) {
                                opponents[n[k] - 10].enemySprite.visible = true;    // 目标重新显示
                            } else if (n[k] < 10) {
                                ourMonster[n[k]].petSprite.visible = true;    // 目标重新显示
                            }
                            // CastOFF is set as soon as any one effect reaches its last frame,
                            // which ends the multi-target animation for all targets.
                            CastOFF = true;
                        } else {
                            foction[k].nextFrame(false);
                        }
                    }
                    return;
                }
                // 单体攻击
                short targetX = 0, targetY = 0;
                if (n[0] >= 10) {
                    if (!defendChosen && GameMain.instance.tick % 2 == 0) {
                        opponents[n[0] - 10].enemySprite.visible = !opponents[n[0] - 10].enemySprite.visible;
                    }
                    targetX = positionX[n[0] - 10];
                    targetY = positionY[n[0] - 10];
                } else {
                    if (!defendChosen && GameMain.instance.tick % 2 == 0) {
                        ourMonster[n[0]].petSprite.visible = !ourMonster[n[0]].petSprite.visible;
                    }
                    targetX = rectX[n[0]];
                    targetY = rectY[n[0]];
                }
                animNew.x = (short) (targetX * scaleX / 100 + offsetX);
                animNew.y = (short) (targetY * scaleY / 100 + offsetY);
                animNew.paint(graphics);
                // Reaching the last frame of action 0 ends the effect. The frame is rewound to 0
                // so the sprite can be reused for the next action.
                if (animNew.getFrame() >= animNew.getFrameCount(0) - 1) {
                    animNew.setFrame(0);
                    animNew.visible = false;
                    CastOFF = true;
                    if (n[0] >= 10) {
                        opponents[n[0] - 10].enemySprite.visible = true;    // 目标重新显示
                    } else if (n[0] < 10) {
                        ourMonster[n[0]].petSprite.visible = true;    // 目标重新显示
                    }
                } else {
                    animNew.nextFrame(false);
                }
            }
        }

        private void updateDamageDisplay(Graphics graphics) {
            if (!animationComplete2 && preProcessData2 != null) {
                byte textOffsetY = this.preProcessData2[this.current][1];
                byte textOffsetX = this.preProcessData2[this.current][1];
                for (int i = 0; i < opponents.length; i += 1) {
                    if (opponents[i].pendingHp < opponents[i].stats[1]) {
                        // 16711680 is red and 16777215 is white. Anchor 33 is HCENTER | BOTTOM, so
                        // the number is centred above the point.
                        graphics.setColor(16711680);
                        if (opponents[i].renderType == 0) {
                            // The number shown is pending minus current HP, which is negative for
                            // damage. It is only drawn when pendingHp is below current HP.
                            graphics.drawString(String.valueOf(opponents[i].pendingHp - opponents[i].stats[1]), this.positionX[i], this.positionY[i] - opponents[i].image.getHeight() + textOffsetY, 33);
                        } else {
                            TextUtil.drawOutlined(graphics, String.valueOf(opponents[i].pendingHp - opponents[i].stats[1]), this.positionX[i] - textOffsetX, this.positionY[i] - opponents[i].offsetY + textOffsetY, 16711680, 16777215, 33);
                        }
                    }
                }


                for (int i = 0; i < ourMonster.length; i += 1) {
                    if (ourMonster[i] != null && ourMonster[i].pendingHp < ourMonster[i].attributes[3]) {
                        graphics.setColor(16711680);
                        TextUtil.drawOutlined(graphics, String.valueOf(ourMonster[i].pendingHp - ourMonster[i].attributes[3]), this.rectX[i] - textOffsetX, this.rectY[i] - ourMonster[i].offsetY + textOffsetY, 16711680, 16777215, 33);
                    }
                }
            }
            if (GameMain.instance.tick % 2 == 0) {
                this.current++;
                // The number display advances one row of preProcessData2 every second tick. After
                // the last row, the pending HP of every unit is committed at once.
                if (this.current > this.preProcessData2.length - 1) {
                    this.animationComplete2 = true;
                    int totalHp = 0;
                    for (int j = 0; j < opponents.length; j++) {
                        opponents[j].stats[1] = opponents[j].pendingHp;
                        // An opponent is only marked dead if its sprite is still visible. Its HP
                        // is clamped to 0 so the total below cannot go negative from it.
                        if (opponents[j].stats[1] <= 0 && opponents[j].enemySprite != null && opponents[j].enemySprite.visible) {
                            opponents[j].stats[1] = 0;
                            opponents[j].pendingHp = 0;
                            opponents[j].alive = false;
                        }
                        // Only units with inBattle count toward the total. When that total reaches
                        // 0 the battle is settled, and the player units' HP is then never
                        // committed here.
                        if (opponents[j].inBattle) {
                            totalHp += opponents[j].stats[1];
                        }
                    }
                    if (totalHp <= 0) {
                        settleBattle();
                        return;
                    }
                    for (int j = 0; j < ourMonster.length; j++) {
                        if (ourMonster[j] != null) {
                            // lastMp is captured at the same moment HP is committed, so both
                            // reflect the same finished action.
                            ourMonster[j].attributes[3] = ourMonster[j].pendingHp;
                            ourMonster[j].lastMp = ourMonster[j].attributes[5];
                        }
                    }
                    // Only the unit in slot 0 decides defeat. Depending on the options flag,
                    // losing either goes to handleDefeat or opens the purchase menu with CASENO
                    // set to 1.
                    if (ourMonster[0].attributes[3] == 0) {
                        if (GameMain.instance.scene.options.enabled) {
                            handleDefeat();
                            return;
                        }
                        SmsPurchaseScreen.load("/bin/smsmenu.bin");
                        GameMain.instance.scene.menu.setState(8);
                        CASENO = 1;
                        return;
                    }
                }
            }
        }
}
