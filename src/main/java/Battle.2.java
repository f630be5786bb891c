import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 回合制战斗系统
 *
 * 负责战斗画面的加载、绘制以及行动的执行。
 */
public final class Battle {
    private static final int BG_COLOR = 4291452;
    private int originX;
    public String[] labels;
    public Unit[] playerUnits; // 我方单位
    public Unit[] enemyUnits; // 敌方单位
    public short[][] actionTable;
    public byte[] indexes;

    public byte currentIndex;
    public byte activeSlot; // 当前行动的我方单位下标
    public byte selectedIndex;

    public byte actionType;
    private byte actionKind;

    public short elapsed;
    private int battleTime; // 等待计数
    private byte blinkPhase; // 闪烁相位，每3帧在0和3之间切换

    private byte counterSlot; // 拒绝攻击的单位下标
    private byte counterTimer; // 拒绝攻击提示的剩余帧数

    private Image backImage; // 战斗背景
    private int shadowColor = 556710;

    private Sprite2 backgroundSprite; // 行动特效动画
    private Sprite2[] cursorSprites = null; // 多目标时每个目标的特效动画
    private byte animFrames2; // 特效步数
    private byte[][] effectSteps;

    private byte queueIndex; // 行动索引


    private short[] slotX; // 位置
    private short[] slotY;

    private short[][] layoutTable;
    private short[][] targetTable;
    private short[][] resultTable;

    private static byte MODE_NORMAL = 1;
    private static byte MODE_FAST = 2;

    private byte delayTimer;

    private boolean hasTeam = false;
    private boolean isBoss; // 是否在等待行动结束

    private boolean active = false; // 战斗画面已就绪
    private boolean attackDone = false;
    private boolean battleOver = false;

    // 加载完成标志
    private boolean loaded = false;
    private byte phase; // 进度条当前显示的进度
    private byte loadTarget; // 目标加载进度
    private String loadedData; // 提示信息文本
    private String teamData; // /bin/team.bin 的内容缓存

    private short messageTimer; // 提示信息剩余显示帧数
    private boolean animations;
    private short[][] effectTable;
    private byte[] statValues;
    public byte battlePhase; // 1 行动选择 2 行动执行
    public byte count;

    private boolean captureMessageShown; // 是否显示提示信息

    private boolean battleEnded = false; // 是否显示忠诚度过低拒绝攻击的提示
    public byte state;

    /**
     * 渲染方法
     *
     * @param graphics Graphics 对象
     */
    public final void render(Graphics graphics) {
        try {
            if (this.state == 0) { // 加载中
                GraphicsHelper.beginFrame(0);
                graphics.setColor(0);
                graphics.setClip(0, 0, GameMain.gameCanvas.viewWidth, GameMain.gameCanvas.viewHeight);
                graphics.fillRect(0, 0, GameMain.gameCanvas.getWidth(), GameMain.gameCanvas.getHeight());
                graphics.setClip(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);
                graphics.setColor(16777113);
                if (GameSaveData.scriptLines != null) {
                    // 显示提示文字
                    final String[] centeredText = TextUtil.wrapText(
                        GameSaveData.scriptLines[GameSaveData.scriptIndex],
                        GameConfig.screenSize[0] - 50
                    );
                    for (int i = 0; i < centeredText.length; i++) {
                        graphics.drawString(
                            centeredText[i],
                            GameConfig.screenSize[0] / 2,
                            GameConfig.screenSize[1] / 5 + i * TextUtil.lineHeight,
                            17
                        );
                    }
                }
                graphics.setColor(16711680);
                // 加载进度条
                graphics.fillRect(
                    20, GameConfig.screenSize[1] - 10,
                    GameConfig.screenSize[0] - 40, 1
                );
                graphics.setColor(16249886);
                graphics.fillRect(
                    20, GameConfig.screenSize[1] - 10,
                    (GameConfig.screenSize[0] - 40) * phase / 100, 1
                );
                // The bar advances 3 points per loading frame and is clamped to loadTarget, so it
                // never passes the real progress. For example, with phase 99 and target 100, phase
                // goes to 102 and is cut back to 100.
                if (phase < loadTarget){
                    phase += 3;
                    if (phase > loadTarget){
                        phase = loadTarget;
                    }
                }
                // Leave the loading screen only when loading has finished and the bar has visibly
                // reached 100. Both counters are reset so the next load starts from an empty bar.
                if (loaded && phase >= 100) {
                    if (GameSaveData.scriptLines != null)
                        // 下次加载时随机选择提示文字
                        GameSaveData.scriptIndex = (byte) RandomUtil.randomInt(0, GameSaveData.scriptLines.length);
                    // 状态清空
                    loadTarget = 0;
                    phase = 0;
                    this.state = 1; // 可以刷新战斗界面
                    this.battlePhase = 1;
                    active = true;
                }
                // Throttles the loading loop to about one pass per 30 ms.
                try {
                    // 延时
                    Thread.sleep(30);
                } catch (InterruptedException interruptedexception) {
                    interruptedexception.printStackTrace();
                }
            } else if (GameMain.gameCanvas.frameCount % GameMain.gameCanvas.renderer.frameInterval == 0) {
                // This return skips the endFrame call at the end of render.
                if (!active) return; // 非战斗中不启动渲染

                // 填充背景色
                graphics.setColor(BG_COLOR);
                graphics.fillRect(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);

                // 背景图可能尚未加载
                if (backImage != null) {
                    final short backgroundTileSize = (short) (backImage.getWidth());
                    final short backgroundTileHeight = (short) (backImage.getWidth()); // 背景Y轴

                    // Example: a 240 px screen and a 60 px image give (240 - 120) / 3 = 40.
                    originX = (GameConfig.screenSize[0] - 2 * backImage.getWidth()) / 3;

                    graphics.drawImage(backImage, slotX[0], slotY[0] - 20, 17);
                    graphics.drawImage(backImage, slotX[1], slotY[0] - 20, 17);
                    // 计算平铺区域的行列数
                    final int ROWS_COLS;
                    int START_X;
                    int START_Y;
                    // Grid size depends on screen width: under 176 gives 3x3, 240 and up gives
                    // 8x8, anything between gives 5x5.
                    if (GameConfig.screenSize[0] < 176) { // 小分辨率
                        ROWS_COLS = 3;
                        START_X = 35; // 背景绘制位置
                        START_Y = 16;
                    } else if (GameConfig.screenSize[0] >= 240) {
                        ROWS_COLS = 8;
                        START_X = 95;
                        START_Y = 30;
                        if (GameConfig.model.equals("P318")){
                            START_X = 135;
                            START_Y = 15;
                        }
                    } else {
                        ROWS_COLS = 5;
                        START_X = 55;
                        START_Y = 16;
                    }
                    //双向for循环填充背景
                    for (int x = 0; x < ROWS_COLS; x++) {
                        for (int y = 0; y < ROWS_COLS; y++) {
                            graphics.drawImage(backImage,
                                START_X - x * (backgroundTileSize / 2) + (y * backgroundTileSize / 2 + 1),
                                START_Y + 8 + x * (backgroundTileHeight / 3 - 5) + y * (backgroundTileHeight / 3 - 5),
                                20
                            );
                        }
                    }
                }
                if (!attackDone) {
                    if (doubleDamage) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, GameConfig.screenSize[0], GameConfig.screenSize[1]);
                    }
                }
                // The wait counter ticks every second frame, or every frame on K700C.
                int interval = 2;
                if (GameConfig.model.equals("K700C")) {
                    interval = 1;
                }
                // While isBoss is set, the next action starts only once battleOver is set and
                // hasTeam is clear. Until then only battleTime grows. Effects are released before
                // processTurn so that the next action loads into empty slots.
                if (GameMain.gameCanvas.frameCount % interval == 0 && isBoss) {
                    if (delayTimer == MODE_NORMAL) {
                        if (battleOver && !hasTeam) {
                            isBoss = false;
                            releaseEffects();
                            battleTime = 0;
                            queueIndex++;
                            processTurn();
                        } else {
                            battleTime++;
                        }
                    } else if (delayTimer == MODE_FAST) {
                        if (battleOver && !hasTeam) {
                            isBoss = false;
                            releaseEffects();
                            battleTime = 0;
                            queueIndex++;
                            processTurn();
                        } else {
                            battleTime++;
                        }
                    }
                }
                // blinkPhase flips between 0 and 3 every 3 frames, so one full cycle takes 6
                // frames.
                if (GameMain.gameCanvas.frameCount % 3 == 0) {
                    if (blinkPhase == 0) {
                        blinkPhase = 3;
                    } else {
                        blinkPhase = 0;
                    }
                }

                Unit[] enemies = enemyUnits; // 绘制敌方
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].draw(graphics);
                    // An enemy with no HP left but still flagged alive runs checkEffect, and a
                    // true result clears hasTeam.
                    if (enemies[i].stats[1] > 0) { // 仍有生命值
                        drawUnitSprite(graphics, enemies[i], 1);
                    } else if (enemies[i].alive) {
                        if (enemies[i].checkEffect(enemies[i])) hasTeam = false;
                    }
                }

                // Empty player slots are skipped. A sprite is drawn only for units whose
                // statusFlags[3] is above zero.
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i] != null) {
                        playerUnits[i].draw(graphics);
                    }
                    if (playerUnits[i] != null && playerUnits[i].statusFlags[3] > 0)
                        drawUnitSprite(graphics, playerUnits[i], 0);
                }
                if (battleEnded) { // 显示忠诚度过低拒绝攻击的提示
                    // counterTimer counts down once per rendered frame. When it reaches zero, the
                    // refusal state is cleared and the queue moves to the next action.
                    if (counterTimer > 0) {
                        final String[] messageLines = TextUtil.wrapText(
                            "忠诚度低，" + playerUnits[counterSlot].name + "拒绝攻击",
                            GameConfig.screenSize[0] - 16);

                        for (int i = 0; i < messageLines.length; i++) {
                            TextUtil.drawText(graphics, messageLines[i],
                                GameConfig.screenSize[0] >> 1, 40 + i * TextUtil.lineHeight,
                                16711680, 16777215,
                                33);
                        }
                        if (playerUnits[counterSlot].healthIcon != null) {
                            // The icon is placed at the unit's slot, raised by hitOffset from
                            // waitTimer.
                            playerUnits[counterSlot].healthIcon.x = playerUnits[counterSlot].slot;
                            playerUnits[counterSlot].healthIcon.y = (short) (playerUnits[counterSlot].waitTimer - playerUnits[counterSlot].hitOffset);
                            playerUnits[counterSlot].healthIcon.draw(graphics);
                            if (GameMain.gameCanvas.frameCount % 3 == 0)
                                playerUnits[counterSlot].healthIcon.setPaused(false);
                        }
                        counterTimer--;
                    } else { // 提示结束，进入下一个行动
                        battleEnded = false;
                        counterSlot = 0;
                        counterTimer = 0;
                        queueIndex++;
                        battleTime = 0;
                        processTurn();
                    }
                }
                // Phase 4 skips animateUnits. Any value outside 1 to 5 draws only the background
                // and units.
                switch (battlePhase) {
                    case 1: // 行动选择
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattle(graphics);
                        updateDamageDisplay(graphics);
                        break;
                    case 2: // 行动执行
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawActionEffect(graphics);
                        drawBattle(graphics);
                        break;
                    case 3:
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattleAction(graphics);
                        drawBattle(graphics);
                        break;
                    case 4:
                        runAttacks(graphics);
                        drawBattle(graphics);
                        break;
                    case 5:
                        animateUnits(graphics);
                        runAttacks(graphics);
                        drawBattle(graphics);
                        break;
                }
                // The message stays while messageTimer is positive and is cleared along with its
                // text once the timer runs out.
                if (active && captureMessageShown && loadedData != null) {
                    graphics.setColor(16711680);
                    TextUtil.drawText(
                        graphics,
                        loadedData,
                        GameConfig.screenSize[0] / 2, 30,
                        16711680, 16777215,
                        17
                    );
                    messageTimer--;
                    if (messageTimer <= 0) {
                        captureMessageShown = false;
                        loadedData = null;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        GraphicsHelper.endFrame(graphics);
    }

    /**
     * 绘制单位血条
     */
    private static void drawHealthBars(Graphics graphics, Unit unit, int side) {
        if (unit.alive) {
            // Both bars are 18 px at full value. For example, 50 of 200 HP gives 50 * 18 / 200 = 4
            // px. stats[6] and stats[14] must be non-zero. A bar width of 0 is not drawn.
            final short s = (short) (unit.stats[1] * 18 / unit.stats[6]);
            final short s1 = (short) (unit.stats[13] * 18 / unit.stats[14]);
            graphics.setColor(16777215); // 单位HP MP 血条
            // The outlines are 20 px wide, which leaves a 1 px border around the 18 px fill.
            graphics.drawRect(unit.x - 10, unit.y - 1, 20, 4);
            graphics.drawRect(unit.x - 10, unit.y + 3, 20, 4);
            if (s > 0) {
                graphics.setColor(16711680);
                graphics.drawRect(unit.x - 10 + 1, unit.y, s, 2);
                graphics.fillRect(unit.x - 10 + 1, unit.y, s, 2);
            }
            if (s1 > 0) {
                graphics.setColor(2670832);
                graphics.drawRect(unit.x - 10 + 1, unit.y + 4, s1, 2);
                graphics.fillRect(unit.x - 10 + 1, unit.y + 4, s1, 2);
            }
        }
    }

    /**
     * A title strip one text line plus 4 px tall, drawn as an outer frame and a smaller inset
     * fill.
     */
    private static void drawTitleBar(Graphics graphics) {
        graphics.setColor(12673339); // 边框颜色
        graphics.fillRoundRect(0, 0, GameConfig.screenSize[0] - 1, TextUtil.lineHeight + 4, 6, 6);
        graphics.drawRoundRect(0, 0, GameConfig.screenSize[0] - 1, TextUtil.lineHeight + 4, 6, 6);
        graphics.setColor(14921528);
        graphics.fillRoundRect(1, 1, GameConfig.screenSize[0] - 3, TextUtil.lineHeight + 2, 4, 4);
        graphics.setColor(15851706);
        graphics.drawRoundRect(1, 1, GameConfig.screenSize[0] - 3, TextUtil.lineHeight + 2, 4, 4);
    }

    /**
     * The box is centred horizontally, x px from each side, and four text lines plus 10 px tall.
     * Each inner layer is inset by 1 px.
     */
    private static void drawDialogBox(Graphics graphics, int x, int y) {
        graphics.setColor(12673339); // 边框颜色
        graphics.fillRoundRect(x, y, GameConfig.screenSize[0] - x * 2, 4 * TextUtil.lineHeight + 10, 6, 6);
        graphics.drawRoundRect(x, y, GameConfig.screenSize[0] - x * 2, 4 * TextUtil.lineHeight + 10, 6, 6);
        graphics.setColor(16379603);
        graphics.fillRoundRect(x + 1, y + 1, GameConfig.screenSize[0] - x * 2 - 2, 4 * TextUtil.lineHeight + 10 - 2, 6, 6);
        graphics.drawRoundRect(x + 1, y + 1, GameConfig.screenSize[0] - x * 2 - 2, 4 * TextUtil.lineHeight + 10 - 2, 6, 6);
        graphics.setColor(14921528);
        graphics.fillRoundRect(x + 2, y + 2, GameConfig.screenSize[0] - x * 2 - 4, 4 * TextUtil.lineHeight + 10 - 4, 4, 4);
        graphics.drawRoundRect(x + 2, y + 2, GameConfig.screenSize[0] - x * 2 - 4, 4 * TextUtil.lineHeight + 10 - 4, 4, 4);
    }

    /**
     * 释放特效资源
     */
    private void releaseEffects() {
        backgroundSprite = null;
        // -1 marks that no effect step count is loaded.
        animFrames2 = -1;
        effectSteps = null;
        System.gc();
        // When moreSleep is set, a 200 ms pause follows the gc request.
        if (GameConfig.moreSleep){
            try {
                Thread.sleep(200);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }
    }

    public static int nextId = 0;

    private boolean doubleDamage = false; // 暴击
    /**
     * 开始执行选择的行动
     */
    private void startAction() {
        String data = null;
        int formatIndex = 0;
        // Effects from the previous action are dropped before new ones are loaded.
        releaseEffects();

        // 根据行动类型获取动画数据
        String animStr = null;
        if (playerUnits[activeSlot].kind == 0) { // 普通攻击
            // team.bin is read once and cached in teamData, and is shared by attack, catch and
            // defend.
            if (teamData == null) {
                teamData = TextUtil.readResource("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "attackDefault:", "attackDefaultEnd");
        } else if (playerUnits[activeSlot].kind == 1) { // 特技
            // The skill chosen by actionKind is mapped to its row in the skill table.
            final int skillIndex = playerUnits[activeSlot].skillIds[playerUnits[activeSlot].actionKind];
            formatIndex = GameSaveData.indexOfFormat(skillIndex);
            // The skill table is parsed on first use only.
            if (GameSaveData.skillTable == null) {
                GameSaveData.skillTable = TextUtil.parseTable(
                    TextUtil.readResource("/bin/skill.bin"),
                    "skill:", "skillend",
                    null, "\t"
                );
            }
            // Column 9 holds the effect step count. Column 10 holds the steps, separated by "|".
            animStr = GameSaveData.skillTable[formatIndex][9];
            animFrames2 = TextUtil.parseStep(animStr);

            animStr = GameSaveData.skillTable[formatIndex][10];
            final String[] stepsArr2 = TextUtil.splitParts(animStr, "|");
            effectSteps = RandomUtil.parseBytes(stepsArr2, null);
        } else if (playerUnits[activeSlot].kind == 2) { // 物品
            data = GameSaveData.defaultAction;
        } else if (playerUnits[activeSlot].kind == 4) { // 捕捉
            if (teamData == null) {
                teamData = TextUtil.readResource("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "catchDefault:", "catchDefaultEnd");
        } else if (playerUnits[activeSlot].kind == 3) { // 防御
            if (teamData == null) {
                teamData = TextUtil.readResource("/bin/team.bin");
            }
            data = TextUtil.extractSection(teamData, "defDefault:", "defDefaultEnd");
        }

        // 获取效果动画名称
        String path;
        if (playerUnits[activeSlot].kind == 1) {
            // Skills take their effect file from column 2 of the table. Other kinds read it from
            // actEffect in their section.
            path = "/skill/" + GameSaveData.skillTable[formatIndex][2];
        } else {
            path = TextUtil.extractValue(data, "actEffect");
            if (data != null) {
                animFrames2 = TextUtil.parseIntValue(data, "actStep");
                effectSteps = TextUtil.parseSteps(data, "effectStep:", "effectStepEnd", "=");
            }
        }

        // Only .av files are loaded as the effect sprite.
        if (path != null && path.toLowerCase().endsWith(".av")) {
            backgroundSprite = new Sprite2(); // 播放前初始化
            backgroundSprite.load(path);
        }

        // 多目标时为每个目标加载特效动画
        final Unit attacker = playerUnits[activeSlot];
        // One sprite per target is created, each loaded from the same effect path.
        if (attacker != null && attacker.formCount.length > 1) {
            cursorSprites = new Sprite2[attacker.formCount.length];
            for (int i = 0; i < cursorSprites.length; i++) {
                cursorSprites[i] = new Sprite2();
                cursorSprites[i].load(path);
            }
        }

        System.gc();

        // The effect phase is set before the check below, including for a unit that is then
        // skipped.
        battlePhase = 2; // 设置状态，准备展示攻击动画的特效
        int randomValue;
        // A unit whose statusFlags[3] is not above zero does not act. The queue advances
        // immediately.
        if (playerUnits[activeSlot].statusFlags[3] > 0) {
            randomValue = RandomUtil.randomInt(1, 100);

            // Only plain attacks can crit, when a roll from 1 to 100 is at or below critRate.
            if (playerUnits[activeSlot].kind == 0 && randomValue <= playerUnits[activeSlot].critRate){
                doubleDamage = true;
            }

            battleTime = 0;
            delayTimer = MODE_NORMAL;
            // Setting isBoss starts the wait loop in render, which advances the queue once the
            // effect is over.
            isBoss = true;
        } else {
            battleTime = 0;
            queueIndex++;
            processTurn();
        }
    }
}
