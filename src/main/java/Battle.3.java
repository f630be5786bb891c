public final class Battle {

  public byte    state;
  public byte    battlePhase;
  public byte    count;
  private short[][]          effectTable;

  private short[][]      entries;

  public byte    attack;

  public static byte            battleTick = 0;
  private int             battleTime  = 0;
  private byte            enemyIndex;
  private byte[]            statValues;
  private short[][]      actionQueue;

  byte enemyCount = 0;

  public byte[]      indexes;
  public byte        currentIndex;
  private byte       queueIndex;
  private boolean           paused;

  public Unit[]   playerUnits;
  public byte activeSlot;
  public byte actedCount;

  public byte actionType;

  /** 攻击类型。0为普通攻击，1为用技能攻击，3为防御 */
  private byte            actionKind;
  private short        chosenSkill;

  private byte animFrames2;

  private byte[][] effectSteps;

  private Sprite2          backgroundSprite;
  private boolean           actionDone;
  private boolean            messageShown;
  public boolean            autoMode;

  public byte        maxTurns     = 3;


  public byte        flags2;

     public Unit[]   enemyUnits;
  private boolean           attackDone   = false;
  private boolean           attackPhase  = false;
  private boolean           battleOver   = false;
  private byte              attackMode;             // 记录攻击类型
  private boolean           defending;
  private boolean           doubleDamage = false;

  private Sprite2[] cursorSprites = null; // 用来保存绘制多目标用的马克

  /** 被普通怪物排除的技能 */
  private short[]           excludedSkills= {30,31,32,33};

  private boolean           canCounter;
  private boolean           battleEnded  = false;

  private byte       counterSlot  = 0;
  private byte       counterTimer = 0;

  public static int               nextId = 0;

  private String            teamData;

  private String            petData2;

  private boolean           isBoss;

  private byte              delayTimer;

  private static byte    MODE_FAST    = 2;

  private String            loadedData;

  

  private boolean attackDone2 = false;
 

  private int     frameIndex;

  


  /**
   * Runs one step of the battle. If queued actions remain, it resolves the next actor's choice and
   * starts its animation. Otherwise it starts a new round. Target codes below 10 are player slots,
   * and codes of 10 and above are enemy slot + 10.
   */
  public final void processTurn() {
    while (true) {
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null) {
          playerUnits[i].y = 0;
        }
      }

      GameApp.instance.world.needsRedraw = true;
      GameApp.instance.world.menuOpen = false;

     
      count = 0;
      actedCount = 0;
      int y = 0;
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null) {

          playerUnits[i].acted = false;
          // 如果玩家角色血量不足0
          if (playerUnits[i].playerStats[3] < 0) {
            playerUnits[i].playerStats[3] = 0;
          }
          // 获得所有玩家剩余血量。用于判定游戏结束
          y += playerUnits[i].playerStats[3];
        }
      }
      // 如果队伍第一个角色的体力为0
      if (playerUnits[0].playerStats[3] == 0) {
        y = 0;
      }

      // 如果玩家剩余血量为0 游戏结束
      if (y <= 0) {
        if (GameApp.instance.world.profile.freeRevive) {

          initMessages();
        } else {
          SmsPurchaseScreen.loadConfig("/bin/smsmenu.bin");

          GameApp.instance.world.screens.show(7);
          nextId = 1;
        }
        return;
      }
      // 获得敌人所有怪物的总血量
      y = 0;
      for (int i = 0; i < enemyUnits.length; i++) {

        enemyUnits[i].acted = false;
        // A defeated enemy of kind 0 loses its image, while other kinds keep theirs.
        if ((enemyUnits[i].enemyStats[1] <= 0) && (enemyUnits[i].kind == 0)) {
          enemyUnits[i].image = null;
        }
        // 只统计在场怪物的血量
        if (enemyUnits[i].onField) {
          y += enemyUnits[i].enemyStats[1];
        }
      }

      // 如果全部怪物都被打败，就结束战斗，算战绩
      if (y <= 0) {
        settleBattle();
        return;
      }

      this.doubleDamage = false;
      frameIndex = 0;

      actionDone = false;
      messageShown = false;
      attackDone = false;
      attackPhase = false;
      battleOver = false;
      attackDone2 = false;

      // 特效精灵显示数组
      cursorSprites = null;

      defending = false;
      canCounter = true;

      // cursorSprites was just cleared, so the previous action's sprites can be collected before
      // new ones load.
      System.gc();

      // 用保存的数值刷新血量和气力
      for (int i = 0; i < enemyUnits.length; i++) {

        enemyUnits[i].enemyStats[1] = enemyUnits[i].hp;
        enemyUnits[i].enemyStats[13] = enemyUnits[i].mp;

      }

      for (int i = 0; i < playerUnits.length; i++) {

        if (playerUnits[i] != null) {
          playerUnits[i].playerStats[3] = playerUnits[i].hp;
          playerUnits[i].playerStats[5] = playerUnits[i].mp;

        }

      }

      if (queueIndex < actionQueue.length) {

      battleTime = 0;

      // 行动者下标小于10为己方角色
      if (actionQueue[queueIndex][0] < 10) {
        activeSlot = (byte) actionQueue[queueIndex][0];
        // Dead, empty or status-locked slots (statusTurns[0] != 0) are skipped and the next queued
        // actor runs.
        if (playerUnits[activeSlot] == null || playerUnits[activeSlot].playerStats[3] <= 0 || playerUnits[activeSlot].statusTurns[0] != 0) {
          queueIndex++;

          battleTime = 0;
          processTurn();
          return;
        }

        // 检测是否头晕
        if (playerUnits[activeSlot].confusedTurns > 0) {
              playerUnits[activeSlot].command = 0;
            }

        // While paused, every player acts as a normal attack on enemy 0.
        if (paused) {
          playerUnits[activeSlot].command = 0;
          playerUnits[activeSlot].targets = new byte[]{10};
        }

        // 如果发了准备命令。则恢复体力和气力
        if (playerUnits[activeSlot].command == 5) {
          // 恢复5%体力

          playerUnits[activeSlot].hp += (playerUnits[activeSlot].playerStats[16]
              * 5 / 100);
          if (playerUnits[activeSlot].hp > playerUnits[activeSlot].playerStats[16]) {
            playerUnits[activeSlot].hp = playerUnits[activeSlot].playerStats[16];
          }

          // 准备一次增加一格气力
          if (playerUnits[activeSlot].mp < playerUnits[activeSlot].playerStats[17]) {
            playerUnits[activeSlot].mp++;
          }
          queueIndex++;
          battleTime = 0;
          processTurn();
          return;
        }

        // 如果处于醉酒状态。则动作对象乱选
        if (playerUnits[activeSlot].confusedTurns > 0) {
          playerUnits[activeSlot].command = 0;
          // A roll below playerUnits.length picks that player slot. Any higher roll maps to enemy
          // slot roll - playerUnits.length, stored with the +10 enemy offset. For example, with 4
          // player slots a roll of 5 becomes target 11, which is enemy 1.
          int y2 = RandomUtil.nextInt(0, actionQueue.length);
          // 如果落在己方人数的范围内。则攻击己方
          if (y2 <= playerUnits.length - 1) {

            // 随机一个队友的下标
            playerUnits[activeSlot].targets = new byte[]{(byte) y2};

            // 判断队友是否存活。若死亡则取有效者
            if (playerUnits[playerUnits[activeSlot].targets[0]] == null
                || playerUnits[playerUnits[activeSlot].targets[0]].playerStats[3] <= 0) {
              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0) {
                  playerUnits[activeSlot].targets[0] = (byte) i;
                  break;
                }
              }
            }
            // attackMode records who acts on whom. 1 is player on enemy, 3 is player on ally, 2 is
            // enemy on player and 4 is enemy on enemy.
            attackMode = 3;

          }

          else {
            // 怪物的随机下标
            playerUnits[activeSlot].targets = new byte[]{(byte) ((y2 + 10)
                - playerUnits.length)};

            // 判断怪物是否存活。若死亡则取有效者
            if (!enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].onField
                || enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].enemyStats[1] <= 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].enemyStats[1] > 0 && enemyUnits[i].onField) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                  break;
                }
              }
            }
            // 如果醉酒攻击怪物
            attackMode = 1;

          }

          startAction();
          return;
        }

        boolean run = false;
        // 如果不在醉酒状态 而且胆怯值<60, 判定是否逃跑
        if (activeSlot > 0 && playerUnits[activeSlot].playerStats[10] < 60) {
          if (RandomUtil.nextInt(0, 100) < playerUnits[activeSlot].playerStats[10]) {
            run = true;
          }
        }
        // Fleeing returns without advancing queueIndex. The 30-frame notice is driven by
        // counterTimer and counterSlot.
        if (run) {
          battlePhase = 2;
          byte slot = activeSlot;
          battleEnded = true;
          counterSlot = slot;
          // 逃跑提示，提示30帧
          counterTimer = 30;
          return;
        }
        // 如果是单攻
        if (playerUnits[activeSlot].targets.length == 1) {
          // 单攻时，判断你单攻的是怪物还是人。
          if (playerUnits[activeSlot].targets[0] >= 10) {
            // 下标值-10为怪物的下标
            // 如果单攻的怪死了。则攻击存活怪物
            if (enemyUnits[(playerUnits[activeSlot].targets[0]) - 10].enemyStats[1] <= 0) {
              // This fallback only scans the first enemyCount enemies.
              for (int i = 0; i < enemyCount; i++) {
                if (enemyUnits[i].enemyStats[1] > 0 && enemyUnits[i].onField) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                  break;
                }
              }
            }
          } else {

            // 如果单攻目标不是怪物 而是人。判定生死
            if (playerUnits[playerUnits[activeSlot].targets[0]] == null
                || playerUnits[playerUnits[activeSlot].targets[0]].playerStats[3] <= 0) {
              // A dead or empty ally target falls back to the actor itself.
              playerUnits[activeSlot].targets[0] = (byte) activeSlot;

            }
          }
        }
        // 筛选出活着的怪或队友
        if (playerUnits[activeSlot].targets.length > 0) {
          if (playerUnits[activeSlot].targets[0] >= 10) // 如果是怪物
          {
            byte[] f2 = null;
            for (int i = 0; i < playerUnits[activeSlot].targets.length; i++) {
              // 如果第i个怪物活着，而且还在场上
              if (enemyUnits[(playerUnits[activeSlot].targets[i]) - 10].enemyStats[1] > 0
                  && enemyUnits[(playerUnits[activeSlot].targets[i]) - 10].onField)
              {
                f2 = TextUtil.appendByte(f2,
                    playerUnits[activeSlot].targets[i]);
              }
            }
            playerUnits[activeSlot].targets = f2;

          }
          else {
            byte[] f2 = null;
            for (int i = 0; i < playerUnits[activeSlot].targets.length; i++) {
              if ((playerUnits[playerUnits[activeSlot].targets[i]] != null)
                  && (playerUnits[playerUnits[activeSlot].targets[i]].playerStats[3] > 0)) {
                // 如果攻击目标是队友 筛选没有死的人
                f2 = TextUtil.appendByte(f2, playerUnits[activeSlot].targets[i]);
              }

            }
            playerUnits[activeSlot].targets = f2;
          }
        }

        // A normal attack always hits an enemy. A single ally target is turned into enemy 0.
        if (playerUnits[activeSlot].command == 0) {

          // 如果攻击目标为空 则攻击第一个怪物
          if (playerUnits[activeSlot].targets == null) {
            playerUnits[activeSlot].targets = new byte[]{10};
          }
          // 如果选择了人，则改为攻击怪物
          if (playerUnits[activeSlot].targets.length == 1
              && playerUnits[activeSlot].targets[0] < 10) {
            playerUnits[activeSlot].targets[0] = 10;
          }

          attackMode = 1;
        } else if (playerUnits[activeSlot].command == 1) {

          // Skill type 2 is aimed at enemies (mode 1). Any other type is aimed at allies (mode 3).
          int monsterEntry = GameSaveData
              .indexOfFormat(playerUnits[activeSlot].skillSlots[playerUnits[activeSlot].skillIndex]);

          if (MonsterData.skillTypes[monsterEntry] == 2) {
            attackMode = 1;
          } else {
            attackMode = 3;
          }
          // 气力不够时改为普通攻击
          if (playerUnits[activeSlot].mp < MonsterData.skillCosts[monsterEntry]) {
            playerUnits[activeSlot].command = 0;
            int target = RandomUtil.nextInt(0, enemyUnits.length);
            playerUnits[activeSlot].targets = new byte[]{(byte) (target + 10)};

            if (enemyUnits[target].enemyStats[1] < 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].enemyStats[1] > 0 && enemyUnits[i].onField) {
                  playerUnits[activeSlot].targets[0] = (byte) (i + 10);
                }
              }
            }
            attackMode = 1;
          }

        }

        else if (playerUnits[activeSlot].command == 4) {
          attackMode = 1;
        } else if (playerUnits[activeSlot].command == 3) {

          attackMode = 3;
        } else if (playerUnits[activeSlot].command == 2) {
          attackMode = 3;
        }
        // 准备就绪，开始播放动作
        startAction();
      }
      // 否则为怪物行动
      else {
        enemyIndex = (byte) (actionQueue[queueIndex][0] - 10);
        // enemyIndex是当前在行动的怪物下标
        if (!enemyUnits[enemyIndex].onField || enemyUnits[enemyIndex].enemyStats[1] <= 0 || enemyUnits[enemyIndex].statusTurns[0] != 0) {
          // enemyStats[1]是当前血量 如果血量为零，则转入下一个
          queueIndex++;
          battleTime = 0;
          processTurn();
          return;
        }

        if (enemyUnits[enemyIndex].confusedTurns == 0) { // 如果对手没醉
          int lowerBound;
          int upperBound;
          // Attack, skill and defend are chosen by roll bands. With bounds 50/90, rolls below 50
          // attack, 50-89 use a skill and 90-99 defend. With 30/70, rolls below 30 attack, 30-69
          // use a skill and 70-99 defend. A roll not below 100 leaves actionKind at its previous
          // value.
          int stage = RandomUtil.between(1, 100);
          if (enemyUnits[enemyIndex].hp > enemyUnits[enemyIndex].enemyStats[1] / 2) {
            lowerBound = 50;
            upperBound = 90;

          } else {
            lowerBound = 30;
            upperBound = 70;
          }
          if (stage < lowerBound) // 普攻
          {
            actionKind = 0;
          } else if (stage < upperBound) // 用技能
          {
            // 如果当前怪物的技能为空
            if (enemyUnits[enemyIndex].skills == null) {
              actionKind = 3;
            }
            else {
              short[] skills = null;
              for (int i = 0; i < enemyUnits[enemyIndex].skills.length; i++) {
                // Skills 30-33 are never picked by a normal enemy. If nothing is left after
                // filtering, the enemy defends.
                if (!TextUtil.contains(excludedSkills, enemyUnits[enemyIndex].skills[i])) {

                  skills = TextUtil.appendShort(skills,
                      enemyUnits[enemyIndex].skills[i]);
                }

              }
              if (skills == null) {
                actionKind = 3;
              }
              else {
                // 随机选一个技能
                chosenSkill = skills[RandomUtil.nextInt(0, skills.length)];

                int encode = GameSaveData.indexOfFormat(chosenSkill);
                // 判断气力是否够
                short cost = MonsterData.skillCosts[encode];
                // A skill the enemy cannot pay for turns into a normal attack. The random player
                // target is chosen further below.
                if (enemyUnits[enemyIndex].mp < cost) {
                  actionKind = 0;
                } else {
                  actionKind = 1;
                }
              }
            }

          }

          else if (stage < 100) {
            actionKind = 3;
          }
        }

        else {
          // 醉酒时普攻
          actionKind = 0;
        }

        if (enemyUnits[enemyIndex].confusedTurns > 0) { // 如果对手是醉酒。乱选目标
          int index = RandomUtil.nextInt(0, actionQueue.length);
          // 如果下标在己方人数范围内，则攻击己方
          if (index <= playerUnits.length - 1) {
            statValues = null;
            statValues = TextUtil.appendByte(statValues, index);
            // 判断队友是否存活
            if (playerUnits[statValues[0]] == null
                || playerUnits[statValues[0]].playerStats[3] <= 0) {
              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0) {
                  statValues = null;
                  statValues = TextUtil.appendByte(statValues, i);
                  break;
                }

              }
            }
            attackMode = 2;
          }

          else {
            // 否则攻击怪物
            statValues = null;
            statValues = TextUtil.appendByte(statValues, index - playerUnits.length
                + 10);

            if (!enemyUnits[statValues[0] - 10].onField
                || enemyUnits[statValues[0] - 10].enemyStats[1] <= 0) {
              for (int i = 0; i < enemyUnits.length; i++) {
                if (enemyUnits[i].enemyStats[1] > 0 && enemyUnits[i].onField) {
                  statValues = null;
                  statValues = TextUtil.appendByte(statValues, i + 10);
                  break;
                }
              }
            }

            attackMode = 4;
          }
        } else {

          if (actionKind == 1) { // 技能

            int monsterType = GameSaveData.indexOfFormat(chosenSkill);

            if (MonsterData.skillTypes[monsterType] == 2) {

              // Range 1 hits one random player, redirected to the first living one if needed.
              // Range 2 hits every living player.
              if (MonsterData.skillRanges[monsterType] == 1) { // 单体

                int index = RandomUtil
                    .nextInt(0, playerUnits.length);

                statValues = null;
                statValues = TextUtil.appendByte(statValues, index);

                // 如果目标已死，随机一个活人
                if (playerUnits[statValues[0]] == null
                    || playerUnits[statValues[0]].playerStats[3] <= 0) {

                  for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0) {
                      statValues = null;
                      statValues = TextUtil.appendByte(statValues, i);
                      break;
                    }
                  }

                }

              }
              // 全体
              else if (MonsterData.skillRanges[monsterType] == 2) {

                statValues = null;
                for (int i = 0; i < playerUnits.length; i++) {

                  if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0) {
                    statValues = TextUtil.appendByte(statValues, i);
                  }
                }

              }

              attackMode = 2;

            }
            else if (MonsterData.skillTypes[monsterType] == 1) {

              // The healing skill is recognised by its name string, so renaming it in the data
              // disables this targeting.
              if (MonsterData.skillNames[monsterType].equals("治愈术")) {

                // In auto mode enemy 0 is healed first whenever it is alive and below max health
                // (enemyStats[6]).
                if (autoMode) {

                  if (enemyUnits[0].enemyStats[1] > 0
                      && enemyUnits[0].enemyStats[1] < enemyUnits[0].enemyStats[6]) {

                    statValues = null;
                    statValues = TextUtil.appendByte(statValues, 10);

                  }

                  // 自己剩余血量超过2/3时为队友加血
                  else if (enemyUnits[enemyIndex].enemyStats[1] > 2
                      * enemyUnits[enemyIndex].enemyStats[6] / 3) {

                    boolean isHealedZ = false;
                    for (int i = 0; i < enemyUnits.length; i++) {
                      if (enemyUnits[i].enemyStats[1] > 0
                          && enemyUnits[i].enemyStats[1] < enemyUnits[i].enemyStats[6]
                          && enemyUnits[i].onField) {

                        statValues = null;
                        statValues = TextUtil.appendByte(statValues, i + 10);
                        isHealedZ = true;
                        break;
                      }
                    }

                    // 如果没有需要治愈的队友，则为自己加血
                    if (!isHealedZ) {
                      statValues = null;
                      statValues = TextUtil.appendByte(statValues, enemyIndex + 10);
                    }

                  } else {

                    statValues = null;
                    statValues = TextUtil.appendByte(statValues, enemyIndex + 10);

                  }

                } else {

                  if (enemyUnits[enemyIndex].enemyStats[1] > 2
                      * enemyUnits[enemyIndex].enemyStats[6] / 3) {

                    boolean isHealedZ = false;
                    for (int i = 0; i < enemyUnits.length; i++) {
                      if (enemyUnits[i].enemyStats[1] > 0
                          && enemyUnits[i].enemyStats[1] < enemyUnits[i].enemyStats[6]
                          && enemyUnits[i].onField) {

                        statValues = null;
                        statValues = TextUtil.appendByte(statValues, i + 10);
                        isHealedZ = true;
                        break;
                      }
                    }

                    // 如果没有需要治愈的队友，则为自己加血
                    if (!isHealedZ) {
                      statValues = null;
                      statValues = TextUtil.appendByte(statValues, enemyIndex + 10);
                    }

                  } else {

                    statValues = null;
                    statValues = TextUtil.appendByte(statValues, enemyIndex + 10);

                  }

                }

              } else {

                int index = RandomUtil.nextInt(0, enemyUnits.length);
                // 随机一个怪物的下标
                statValues = null;
                statValues = TextUtil.appendByte(statValues, index + 10);

                // A dead random pick falls back to the first living on-field enemy.
                if (enemyUnits[statValues[0] - 10].enemyStats[1] <= 0) {
                  for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].enemyStats[1] > 0 && enemyUnits[i].onField) {
                      // 取第一个还活着的怪物
                      statValues = null;
                      statValues = TextUtil.appendByte(statValues, i + 10);
                      break;
                    }
                  }

                }

              }

              attackMode = 4;

            }

            else if (MonsterData.skillTypes[monsterType] == 0) {

              statValues = null;
              statValues = TextUtil.appendByte(statValues, enemyIndex + 10);

            }
          }

          else if (actionKind == 0) { // 普攻

            int index = RandomUtil.nextInt(0, playerUnits.length);

            statValues = null;
            statValues = TextUtil.appendByte(statValues, index);

            // 判断队友是否存活
            if (playerUnits[statValues[0]] == null
                || playerUnits[statValues[0]].playerStats[3] <= 0) {

              for (int i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0) {
                  statValues = null;
                  statValues = TextUtil.appendByte(statValues, i);
                  break;
                }
              }

            }
            attackMode = 2;

          }

          else if (actionKind == 3) { // 防御

            // Defending targets the acting enemy itself.
            statValues = null;
            statValues = TextUtil.appendByte(statValues, enemyIndex + 10);
            attackMode = 4;

          }

        }

        // Effects of the previous action are released before new ones are loaded.
        releaseEffects();

        String atkEffect = null;

        if (actionKind == 0) {

          // The attack section is parsed once and cached in petData2. The full text is dropped
          // again before the gc below.
          if (petData2 == null) {
            loadedData = TextUtil.loadText("/bin/petdata.txt");
            petData2 = TextUtil.extractSection(loadedData, "attack:", "attackEnd");
          }

          atkEffect = TextUtil.readValue(petData2, "actEffect");
          effectSteps = TextUtil.parseByteTable(
              petData2,
              "effectStep:",
              "effectStepEnd", "=");

        } else if (actionKind == 1) {

          if (GameSaveData.skillPool == null) {
            String data = TextUtil.loadText("/bin/skill.bin");
            GameSaveData.skillPool = TextUtil.parseStringTable(data, "skill:", "skillend",
                null, "\t");

          }

          // skillPool rows are indexed by skill id - 1. Column 9 holds the frame count, column 10
          // the '|'-separated effect steps and column 2 the effect file.
          animFrames2 = TextUtil.parseByte(GameSaveData.skillPool[chosenSkill - 1]
              [9]);

          effectSteps = RandomUtil.toByteTable(TextUtil.split(GameSaveData.skillPool[chosenSkill - 1]
              [10], "|"), null);

          atkEffect = "/skill/" + GameSaveData.skillPool[chosenSkill - 1]
              [2];

        } else if (actionKind == 3) { // 防御

          if (teamData == null) {
            teamData = TextUtil.loadText("/bin/team.bin");
          }
          String defData = TextUtil.extractSection(teamData, "defDefault:",
              "defDefaultEnd");

          atkEffect = TextUtil.readValue(defData, "actEffect");

          effectSteps = TextUtil.parseByteTable(defData, "effectStep:",
              "effectStepEnd", "=");
        }

        // Only ".av" effects get a background sprite. The defend animation loops, while attacks
        // and skills play once.
        if (atkEffect != null && atkEffect.toLowerCase().endsWith(".av")) {
          backgroundSprite = new Sprite2();
          if (actionKind == 3) {
            backgroundSprite.loop = true;
          } else {
            backgroundSprite.loop = false;
          }

          backgroundSprite.load(atkEffect);
        }

        // 多个目标时，每个目标一个特效精灵
        if (statValues.length > 1) {
          cursorSprites = new Sprite2[statValues.length];
          for (int i = 0; i < cursorSprites.length; i++) {
            cursorSprites[i] = new Sprite2();
            cursorSprites[i].load(atkEffect);
          }
        }
       
        loadedData = null;
        System.gc();

        // Slow devices pause 200 ms after loading. An interrupt is rethrown instead of swallowed.
        if (DeviceConfig.slowDevice) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException interrupted) {
            throw rethrow(interrupted);
          }
        }

        battlePhase = 3;
        // An enemy that is down by now gives up its turn, and the queue moves on.
        if (enemyUnits[enemyIndex].enemyStats[1] <= 0) {
          battleTime = 0;
          queueIndex++;
          processTurn();
          return;

        }

        battleTime = 0;
        // The enemy action starts after a short delay of MODE_FAST ticks.
        delayTimer = MODE_FAST; // 2
        isBoss = true;
      }

      return;
      }

      // 本回合所有行动结束，准备新回合
      RandomUtil.reseed();
      sortActionOrder();
      tickStatusEffects();
      applyRoundEffects();
      // A player can choose only if alive, not status-locked and not confused.
      boolean canAct = false;
      for (int i = 0; i < playerUnits.length; i++) {
        if (playerUnits[i] != null && playerUnits[i].playerStats[3] > 0 && playerUnits[i].statusTurns[0] == 0
            && playerUnits[i].confusedTurns == 0) {
          canAct = true;
          break;
        }
      }
      if (canAct) {
        paused = false;
        if (paused) {
          queueIndex = 0;
          battleTime = 0;
          processTurn();
          return;
        }
        battlePhase = 1;
        count = 0;
        queueIndex = 0;
        battleTime = 0;
        currentIndex = 0;
        // Input starts at the first entry of indexes whose unit can act.
        activeSlot = indexes[currentIndex];
        if (playerUnits[activeSlot] == null || playerUnits[activeSlot].playerStats[3] <= 0
            || playerUnits[indexes[activeSlot]].statusTurns[0] > 0
            || playerUnits[indexes[activeSlot]].confusedTurns > 0) {
          // 选出第一个可以行动的角色
          for (int i = 0; i < indexes.length; i++) {
            if (playerUnits[indexes[i]] != null && playerUnits[indexes[i]].playerStats[3] > 0
                && playerUnits[indexes[i]].statusTurns[0] == 0
                && playerUnits[indexes[i]].confusedTurns == 0) {
              currentIndex = (byte) i;
              activeSlot = indexes[currentIndex];
              break;
            }
          }
        }
        if (currentIndex > 0) {
          attack = 7;
        } else {
          attack = 0;
        }
        battleTick = 0;
        return;
      }
      // No player can act this round, so the while loop runs the next round at once without
      // waiting for input.
      queueIndex = 0;
      battleTime = 0;
    }
  }

}
