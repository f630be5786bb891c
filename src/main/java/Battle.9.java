import javax.microedition.lcdui.Graphics;

public final class Battle {

    public byte state;

    public Unit[] playerUnits;
    public Unit[] enemyUnits;
    public boolean autoMode;

    public byte indexes[];
    public byte currentIndex;
    public byte activeSlot;
    public byte count;
    private byte queueIndex;

    private short[][] entries;
    /** 行动队列，[i][0] 为单位编号（小于10为己方单位），[i][1] 为排序值 */
    private short[][] actionQueue;
    public byte attack;
    private boolean paused;

    private int battleTime;

    public byte battlePhase;                      // 战斗阶段
    public byte maxTurns = 3;
    public short elapsed;

    public static byte battleTick;

    public String[] labels;
    public String itemNames[];                  // 消息数组
    public byte flags;
    public byte flags2;

    /**
     * 按单位技能计算属性加成
     * @param unit 单位
     * @param statIndex 为0时按 stats[22] 计算，否则按 battleStats[2] 计算
     * @return 加成值
     */
    private static int calcBonus(Unit unit, int statIndex) {
        int bonus = 0;

        if (unit.skillIds != null) {
            // Each of the four skill ids reads its own effectLevels slot. An id listed twice in
            // skillIds adds its bonus twice. With null skillIds the result is 0.
            for (int i = 0; i < unit.skillIds.length; i++) {
                if (unit.skillIds[i] == 164 && unit.effectLevels[0] > 0) {
                    if (statIndex == 0) {
                        // Integer division truncates: level 3 with stat 25 adds 75 / 10 = 7.
                        bonus += unit.effectLevels[0] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.effectLevels[0] * unit.battleStats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 167 && unit.effectLevels[1] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.effectLevels[1] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.effectLevels[1] * unit.battleStats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 166 && unit.effectLevels[2] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.effectLevels[2] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.effectLevels[2] * unit.battleStats[2] / 10;
                    }
                }
                if (unit.skillIds[i] == 165 && unit.effectLevels[3] > 0) {
                    if (statIndex == 0) {
                        bonus += unit.effectLevels[3] * unit.stats[22] / 10;
                    } else {
                        bonus += unit.effectLevels[3] * unit.battleStats[2] / 10;
                    }
                }
            }
        }

        return bonus;
    }

    /**
     * 检查单位是否处于异常状态
     */
    private static boolean hasEffect(Unit unit) {
        // Null status arrays count as no effect here, unlike in prepareTurn and sortOrder, which
        // read [0] directly.
        return (unit.poisonStatus != null && unit.poisonStatus[0] > 0) ||
               (unit.freezeStatus != null && unit.freezeStatus[0] > 0) ||
               unit.stunTurns > 0;
    }

    /**
     * 重置单位的状态效果
     */
    public static void resetEffects(Unit unit) {
        // Fresh two-byte arrays keep later [0] reads from failing on null.
        unit.poisonStatus = new byte[2];
        unit.freezeStatus = new byte[2];
        unit.stunTurns = 0;
        unit.extraStatus = new byte[2];
        unit.extraTurns = 0;
    }

    /**
     * 收集敌方就绪单位
     * @return 就绪单位编号数组（索引加10）
     */
    public final byte[] collectReady() {
        int count = 0;

        // Two passes size the result exactly. If no enemy is both alive and active, the result is
        // an empty array.
        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].battleStats[1] > 0 && enemyUnits[i].active) {
                count++;
            }
        }

        byte[] result = new byte[count];
        int index = 0;

        for (int i = 0; i < enemyUnits.length; i++) {
            if (enemyUnits[i].battleStats[1] > 0 && enemyUnits[i].active) {
                // Adding 10 keeps enemy numbers apart from own units, matching the actionQueue
                // rule.
                result[index++] = (byte) (i + 10);
            }
        }

        return result;
    }

    /**
     * 初始化战斗失败的消息列表
     */
    public final void initMessages() {
        if (autoMode) {
            itemNames = new String[] {"战斗失败"};
        } else if (SmsPurchaseScreen.powerUpPurchased) {
            itemNames = new String[] {"战斗失败", "金钱损失一半", "自动回城"};
        } else {
            itemNames = new String[] {"战斗失败", "自动回城"};
        }
        
        flags = 0;
        GameSaveData.loadAll(playerUnits);
        battlePhase = 5;
    }

    /**
     * 准备新回合
     */
    public final void prepareTurn() {
        updateSkillList();
        tickEnemyTeamEffects();
        tickPlayerTeamEffects();
        
        // 检查是否有能行动的玩家单位
        int aliveCount = 0;
        // The loop stops at the first unit that can act, so aliveCount is only 0 or 1.
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].stats[3] > 0 && playerUnits[i].freezeStatus[0] == 0 && playerUnits[i].stunTurns == 0) {
                aliveCount++;
                break;
            }
        }
        
        if (aliveCount != 0) {
            paused = false;

            if (!paused) {
                // 初始化战斗状态
                battlePhase = 1;
                count = 0;
                queueIndex = 0;
                
                battleTime = 0;
                currentIndex = 0;
                activeSlot = indexes[currentIndex];

                // 查找第一个能行动的单位
                if (playerUnits[activeSlot].stats[3] <= 0 || playerUnits[indexes[activeSlot]].freezeStatus[0] > 0 ||
                        playerUnits[indexes[activeSlot]].stunTurns > 0) {
                    for (int i = 0; i < indexes.length; i++) {
                        if (playerUnits[indexes[i]].stats[3] > 0 && playerUnits[indexes[i]].freezeStatus[0] == 0 &&
                            playerUnits[indexes[i]].stunTurns == 0) {
                            currentIndex = (byte) i;
                            break;
                        }
                    }
                    activeSlot = indexes[currentIndex];
                }

                if (currentIndex > 0) {
                    attack = 7;
                } else {
                    attack = 0;
                }

                battleTick = 0;
                return;
            }
        }

        // 没有能行动的玩家单位，直接进入回合处理
        queueIndex = 0;
        battleTime = 0;
        processTurn();
    }
    
    /**
     * 绘制固定高度的圆角面板
     * @param g 图形上下文
     * @param x 起始X坐标
     * @param y 起始Y坐标
     * @param width 面板宽度
     * @param height 未使用，面板高度固定
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        // 外层边框
        g.setColor(0x1791DC);
        // The height argument is ignored. Each layer is inset by one pixel per side, giving
        // heights 107, 105, 103 and 102.
        g.fillRoundRect(x, y, width, 107, 6, 6);
        g.drawRoundRect(x, y, width, 107, 6, 6);
        
        // 内层边框
        g.setColor(0x65ECF7);
        g.fillRoundRect(x + 1, y + 1, width - 2, 105, 6, 6);
        g.drawRoundRect(x + 1, y + 1, width - 2, 105, 6, 6);
        
        // 内容区域
        g.setColor(0x1791DC);
        g.fillRoundRect(x + 2, y + 2, width - 4, 103, 4, 4);
        g.drawRoundRect(x + 2, y + 2, width - 4, 103, 4, 4);
        
        // 内容填充
        g.setColor(0x3DB9D2);
        g.fillRect(x + 3, y + 3, width - 5, 102);
    }
    
    /**
     * 排序行动队列，并把可优先行动的己方单位移到队首
     */
    public final void sortOrder() {
        // The queue is sorted by the value in column 1; then every own unit (number below 10)
        // whose actionMode is 1 or 3 and that is neither stunned nor frozen is moved to the front.
        // Later matches land ahead of earlier ones, so sorted [A, B, C] with B and C matching ends
        // as [C, B, A].
        RandomUtil.sort(actionQueue, 1, 0);
        
        for (int i = 1; i < actionQueue.length; i++) {
            // Checking the number is below 10 first keeps enemy numbers (10 and up) from indexing
            // playerUnits.
            if (actionQueue[i][0] < 10 && playerUnits[actionQueue[i][0]] != null &&
                    (playerUnits[actionQueue[i][0]].actionMode == 3 ||
                    playerUnits[actionQueue[i][0]].actionMode == 1) &&
                    playerUnits[actionQueue[i][0]].stunTurns == 0 &&
                    playerUnits[actionQueue[i][0]].freezeStatus[0] == 0) {
                // The entry is copied out before shifting, because the shift writes over slot i.
                short[][] temp = new short[1][2];
                temp[0][0] = actionQueue[i][0];
                temp[0][1] = actionQueue[i][1];
                
                for (int j = i - 1; j >= 0; j--) {
                    actionQueue[j + 1][0] = actionQueue[j][0];
                    actionQueue[j + 1][1] = actionQueue[j][1];
                }
                
                actionQueue[0][0] = temp[0][0];
                actionQueue[0][1] = temp[0][1];
            }
        }
    }
    
    /**
     * 结算战斗
     */
    public final void update() {
        settleBattle();
    }
}
