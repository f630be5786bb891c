/*
 * Runs an in-game shop that sells items by SMS and grants a reward once spending reaches a set
 * amount. loadConfig installs an instance as the scene's subMenu and fills static lists of item
 * codes, names, prices and confirmation notes from a text table. drawMenu and handleKey both
 * branch on the static state byte, which moves between the main menu, item list, confirmation,
 * sending, result and reward views. startPurchase builds a message batch and hands it to a
 * DialManager with this object as listener. onEvent receives the result, counts spending and calls
 * applyPurchase, which changes save data and saves the slot. resetState closes the screen and
 * returns the scene to the map or to battle.
 */
import javax.microedition.lcdui.Graphics;

public final class SmsPurchaseScreen implements IntListener {

    /**
     * Shared view selector read by drawMenu and handleKey: 0 main menu, 1 item list, 2
     * confirmation note, 3 success, 5 pay-method choice, 6 draws nothing and ignores keys, 7
     * DialManager in control, 8 reward screen.
     */
    public static byte state;
    /**
     * Row of the highlighted item in smsNames and itemCodes; keys 1 and 6 keep it within 0 to
     * length minus 1.
     */
    private byte selectedIndex;
    private byte menuIndex;
    /**
     * Only index 0 starts a purchase in state 5; key 6 can raise it to 1 at most.
     */
    private byte payMethodIndex;
    /**
     * Created anew by each startPurchase call, which sets state 7 only after assigning it, so the
     * state-7 branches of drawMenu and handleKey always find it set.
     */
    private DialManager smsSender;
    /**
     * Created lazily by drawMenu and cleared on every draw, so its lines are rebuilt each frame
     * from the current state.
     */
    private TextPanel messageBox;
    private String[] mainMenuItems;
    private String scrollNotice;
    /**
     * X position of the scrolling notice; starts at the right screen edge so the text enters from
     * the right.
     */
    private int scrollX;
    /**
     * One entry per table row, parallel to smsNames and smsPrices. The codes are 1-based, since
     * sureNotes and payCodes are indexed with code minus 1.
     */
    private static int[] itemCodes;
    private static String[] smsNames;
    private static String[] smsPrices;
    private static String[] sureNotes;
    /**
     * Eight entries, one per item code 1 to 8, looked up with code minus 1.
     */
    private static String[] payCodes;
    // SMS centre prefix groups used to pick the carrier-specific billing data
    private static String[] prefixGroupA;
    private static String[] prefixGroupB;
    private static String[] prefixGroupC;
    private static String[] prefixGroupD;
    private static String[] prefixGroupE;
    /**
     * Set to 4 by code 2; the item list treats 4 or more as already bought.
     */
    static byte upgradeLevel;
    /**
     * Set to 2 when the spending reward is claimed.
     */
    public static int rewardMultiplier;
    // Doubles the chance that a wild enemy is level 1; nothing turns it on.
    public static boolean luckyMode;
    static boolean powerUpPurchased;
    /**
     * Code of the purchase in progress; onEvent and applyPurchase read it after the sender reports
     * back.
     */
    private int pendingChoice;
    public static boolean rewardClaimed;
    public static boolean featureUnlocked;
    public static boolean bonusUnlocked;
    /**
     * Raised only by successful sends in onEvent; the reward needs 12 or more.
     */
    static int spentAmount;

    public SmsPurchaseScreen() {
        this.mainMenuItems = new String[]{"\u77ed\u4fe1\u670d\u52a1", "\u9886\u53d6\u5956\u52b1"};
        this.scrollNotice = "\u5f53\u60a8\u7684\u624b\u673a\u8bbe\u7f6e\u6210\u79bb\u7ebf\u6216\u6ca1\u6709SIM\u5361\u65f6\uff0c\u60a8\u5c06\u65e0\u6cd5\u8fdb\u884c\u77ed\u4ee3\u670d\u52a1\u64cd\u4f5c\uff01";
        this.scrollX = GameConfig2.screenSize[0];
        this.pendingChoice = 0;
        // The field is static, so resetting it here also resets the view of any older instance.
        SmsPurchaseScreen.state = 0;
        this.selectedIndex = 0;
        this.menuIndex = 0;
    }

    public static void loadConfig(final String s) {
        // Installs a fresh screen as the scene's subMenu. Its constructor also resets the shared static
        // state to 0.
        GameCanvas.instance.scene.subMenu = new SmsPurchaseScreen();
        GameCanvas.instance.scene.subState = 7;
        // Column 0 of each parsed row is the item code, column 1 the name and column 2 the price
        // text.
        final String text = TextUtil.readText(s);
        final String[][] rows = TextUtil.parseTable(text, "smsLib:", "smsLibEnd", null, "\t");
        // sureNotes is reloaded on every call, while the other lists are only built when smsNames
        // is null.
        SmsPurchaseScreen.sureNotes = TextUtil.extractList(text, "sureNote:", "sureNoteEnd", "\t");
        // resetState nulls smsNames and itemCodes, so the next call rebuilds them instead of
        // appending a second copy of every row.
        if (SmsPurchaseScreen.smsNames == null) {
            for (int i = 0; rows != null && i < rows.length; ++i) {
                SmsPurchaseScreen.itemCodes = TextUtil.append(SmsPurchaseScreen.itemCodes, TextUtil.toInt(rows[i][0]));
                SmsPurchaseScreen.smsNames = TextUtil.append(SmsPurchaseScreen.smsNames, rows[i][1]);
                SmsPurchaseScreen.smsPrices = TextUtil.append(SmsPurchaseScreen.smsPrices, rows[i][2]);
            }
        }
    }

    public final void drawMenu(final Graphics graphics) {
        TextUtil.fillBackground(graphics);
        if (this.messageBox != null) {
            this.messageBox.clear();
        } else {
            this.messageBox = new TextPanel();
        }
        if (SmsPurchaseScreen.state == 8) {
            this.messageBox.addLine("\u6d88\u8d39\u8fbe\u523012\u5143\uff0c\u53ef\u9886\u53d6\u4ee5\u540e\u5956\u52b1\uff1a", GameConfig2.screenSize[0] - 20, null, 1710360);
            this.messageBox.addLine("\u91d1\u94b120000 + \u6218\u6597\u4e2d\u961f\u4f0d\u5168\u4f53\u80fd\u529b2\u500d\uff08\u751f\u547d\u6c14\u529b\u9664\u5916\uff09", GameConfig2.screenSize[0] - 20, null, 255);
            if (SmsPurchaseScreen.spentAmount >= 12) {
                this.messageBox.addLine("\u5f53\u524d\u6d88\u8d39" + SmsPurchaseScreen.spentAmount + "\u5143(\u53ef\u4ee5\u9886\u53d6\uff09", GameConfig2.screenSize[0] - 20, null, 1710360);
            } else {
                this.messageBox.addLine("\u5f53\u524d\u6d88\u8d39" + SmsPurchaseScreen.spentAmount + "\u5143\uff08\u6d88\u8d39\u672a\u8fbe\u523012\u5143\uff09", GameConfig2.screenSize[0] - 20, null, 1710360);
            }
            // Example: a 240x320 screen with a line height of 16 gives a panel from (10,10) to
            // width 230 and height 290, holding 290 / 16 = 18 rows.
            this.messageBox.setBounds(10, 10, GameConfig2.screenSize[0] - 10, GameConfig2.screenSize[1] - 10 - 20, (GameConfig2.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
            this.messageBox.draw(graphics, this.messageBox, 0, true, false);
            return;
        } else if (SmsPurchaseScreen.state == 0) {
            // Row i sits at half the screen height minus two line heights plus i times (line
            // height + 1); the selected row is outlined, the others drawn plainly.
            for (int i = 0; i < this.mainMenuItems.length; ++i) {
                if (i == this.menuIndex) {
                    TextUtil.drawOutlined(graphics, this.mainMenuItems[this.menuIndex], GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - 2 * TextUtil.lineHeight + i * (1 + TextUtil.lineHeight), 16773120, 15867651, 17);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(this.mainMenuItems[i], GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - 2 * TextUtil.lineHeight + i * (1 + TextUtil.lineHeight), 17);
                }
            }
            return;
        } else if (SmsPurchaseScreen.state != 1 && SmsPurchaseScreen.state != 5) {
            if (SmsPurchaseScreen.state == 6) {
                return;
            }
            if (SmsPurchaseScreen.state == 2) {
                // The note is chosen by item code minus 1, not by list row, so the table order
                // need not match the codes.
                this.messageBox.addLine(SmsPurchaseScreen.sureNotes[SmsPurchaseScreen.itemCodes[this.selectedIndex] - 1], GameConfig2.screenSize[0] - 20, null, 1710360);
                this.messageBox.addLine(Defaults.textC, GameConfig2.screenSize[0] - 20, null, 255);
                this.messageBox.addLine("\u5df2\u6210\u529f\u53d1\u90010\u6761\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u3002\u662f\u5426\u53d1\u9001\uff1f", GameConfig2.screenSize[0] - 20, null, 1710360);
                this.messageBox.setBounds(10, 10, GameConfig2.screenSize[0] - 10, GameConfig2.screenSize[1] - 10 - 20, (GameConfig2.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
                this.messageBox.draw(graphics, this.messageBox, 0, true, false);
                return;
            } else if (SmsPurchaseScreen.state == 7) {
                this.smsSender.draw(graphics);
                return;
            } else {
                if (SmsPurchaseScreen.state == 3) {
                    // The price text is indexed by pendingChoice minus 1, the code of the item
                    // just bought.
                    this.messageBox.addLine(SmsPurchaseScreen.smsPrices[this.pendingChoice - 1], GameConfig2.screenSize[0] - 20, null, 1710360);
                    this.messageBox.addLine("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863\uff01", GameConfig2.screenSize[0] - 20, null, 255);
                    this.messageBox.setBounds(10, 10, GameConfig2.screenSize[0] - 10, GameConfig2.screenSize[1] - 10 - 20, (GameConfig2.screenSize[1] - 10 - 20) / TextUtil.lineHeight);
                    this.messageBox.draw(graphics, this.messageBox, 0, true, false);
                    return;
                }
                return;
            }
        } else {
            int listY = 50;
            // Screens narrower than 176 pixels show no notice and start the list higher, at y 20.
            if (GameConfig2.screenSize[0] < 176) {
                listY = 20;
            } else if (TextUtil.font.stringWidth(this.scrollNotice) > GameConfig2.screenSize[0]) {
                // notice too wide for the screen: scroll it as a marquee
                graphics.setClip(3, 0, GameConfig2.screenSize[0] - 6, 100);
                graphics.setColor(16711680);
                // Anchor 36 is LEFT plus BOTTOM in MIDP Graphics, so scrollX is the left edge of
                // the text.
                graphics.drawString(this.scrollNotice, this.scrollX, 5 + TextUtil.lineHeight, 36);
                // Moves 2 pixels per draw. Example: width 240 and text width 300 resets once
                // scrollX drops below -60, about 150 frames after starting at 240.
                this.scrollX -= 2;
                if (this.scrollX < GameConfig2.screenSize[0] - TextUtil.font.stringWidth(this.scrollNotice)) {
                    this.scrollX = GameConfig2.screenSize[0];
                }
                // Restores the full-screen clip so the list below is not cut to the notice strip.
                graphics.setClip(0, 0, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
            } else {
                graphics.setColor(16711680);
                // Anchor 33 is HCENTER plus BOTTOM, centring the notice on the screen.
                graphics.drawString(this.scrollNotice, GameConfig2.screenSize[0] / 2, 5 + TextUtil.lineHeight, 33);
            }
            for (int i = 0; i < SmsPurchaseScreen.smsNames.length; ++i) {
                if (i == this.selectedIndex) {
                    TextUtil.drawOutlined(graphics, SmsPurchaseScreen.smsNames[i], GameConfig2.screenSize[0] / 2, listY + i * (1 + TextUtil.lineHeight), 16773120, 15867651, 17);
                } else {
                    graphics.setColor(1710360);
                    graphics.drawString(SmsPurchaseScreen.smsNames[i], GameConfig2.screenSize[0] / 2, listY + i * (1 + TextUtil.lineHeight), 17);
                }
            }
            if (SmsPurchaseScreen.state == 5) {
                final String[] payOptions = {"\u624b\u673a\u4ed8\u8d39", "\u900d\u9065\u5e01\u4ed8\u8d39"};
                for (int j = 0; j < payOptions.length; ++j) {
                    if (j == this.payMethodIndex) {
                        // The two options sit around mid-screen, spaced by line height plus 3.
                        TextUtil.drawOutlined(graphics, payOptions[j], GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - TextUtil.lineHeight - 4 + j * (3 + TextUtil.lineHeight), 16773120, 15867651, 17);
                    } else {
                        graphics.setColor(0);
                        graphics.drawString(payOptions[j], GameConfig2.screenSize[0] / 2, GameConfig2.screenSize[1] / 2 - TextUtil.lineHeight - 4 + j * (3 + TextUtil.lineHeight), 17);
                    }
                }
            }
            return;
        }
    }

    protected final void handleKey(int key) {
        // Every key press stirs the random generator, whatever the state.
        RandomUtil.stir();
        if (SmsPurchaseScreen.state == 1) {
            if (key == 8 || key == Keys.leftSoft) {
                boolean owned = false;
                // Only codes 2, 4 and 5 are refused once owned; every other code can be bought
                // again.
                if (SmsPurchaseScreen.itemCodes[this.selectedIndex] == 2) {
                    if (SmsPurchaseScreen.upgradeLevel >= 4) {
                        owned = true;
                    }
                } else if (SmsPurchaseScreen.itemCodes[this.selectedIndex] == 4) {
                    if (SmsPurchaseScreen.featureUnlocked) {
                        owned = true;
                    }
                } else if (SmsPurchaseScreen.itemCodes[this.selectedIndex] == 5 && SmsPurchaseScreen.powerUpPurchased) {
                    owned = true;
                }
                if (owned) {
                    GameCanvas.instance.scene.showMessage("\u529f\u80fd\u5df2\u8d2d\u4e70", (short) 8);
                    return;
                }
                this.startPurchase(SmsPurchaseScreen.itemCodes[this.selectedIndex]);
                return;
            } else if (key == Keys.rightSoft) {
                // The right soft key returns to the main menu with its first row highlighted.
                this.menuIndex = 0;
                SmsPurchaseScreen.state = 0;
                return;
            } else if (key == 1) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    return;
                }
                return;
            } else if (key == 6) {
                if (this.selectedIndex < SmsPurchaseScreen.smsNames.length - 1) {
                    ++this.selectedIndex;
                    return;
                }
                return;
            }
        } else if (SmsPurchaseScreen.state != 6) {
            if (SmsPurchaseScreen.state == 5) {
                if (key == 8 || key == Keys.leftSoft) {
                    if (this.payMethodIndex == 0) {
                        this.startPurchase(SmsPurchaseScreen.itemCodes[this.selectedIndex]);
                        return;
                    }
                } else if (key == Keys.rightSoft) {
                    SmsPurchaseScreen.state = 1;
                    return;
                } else if (key == 1) {
                    if (this.payMethodIndex > 0) {
                        --this.payMethodIndex;
                        return;
                    }
                    return;
                } else if (key == 6 && this.payMethodIndex <= 0) {
                    ++this.payMethodIndex;
                    return;
                }
            } else if (SmsPurchaseScreen.state == 2) {
                if (key == Keys.leftSoft) {
                    this.startPurchase(SmsPurchaseScreen.itemCodes[this.selectedIndex]);
                    return;
                } else if (key == Keys.rightSoft) {
                    SmsPurchaseScreen.state = 1;
                    return;
                }
            } else {
                if (SmsPurchaseScreen.state == 7) {
                    // In state 7 keys go to the sender, which reports the result through onEvent.
                    this.smsSender.handleKey(key);
                    return;
                }
                if (SmsPurchaseScreen.state == 3) {
                    // Either soft key closes the success view and returns to the item list.
                    if (key == Keys.leftSoft || key == Keys.rightSoft) {
                        SmsPurchaseScreen.state = 1;
                        return;
                    }
                } else if (SmsPurchaseScreen.state == 0) {
                    if (key == 8 || key == Keys.leftSoft) {
                        if (this.menuIndex == 0) {
                            // Entering the list always highlights its first item.
                            this.selectedIndex = 0;
                            SmsPurchaseScreen.state = 1;
                            return;
                        }
                        if (this.menuIndex == 1) {
                            // The reward view opens only until the reward has been claimed once.
                            if (!SmsPurchaseScreen.rewardClaimed) {
                                SmsPurchaseScreen.state = 8;
                                return;
                            }
                            GameCanvas.instance.scene.showMessage("\u5df2\u9886\u53d6", (short) 8);
                            return;
                        }
                    } else {
                        if (key == Keys.rightSoft) {
                            // The right soft key on the main menu leaves the whole shop.
                            resetState();
                            return;
                        }
                        if (key == 6) {
                            if (this.menuIndex < this.mainMenuItems.length - 1) {
                                ++this.menuIndex;
                                return;
                            }
                            return;
                        } else if (key == 1 && this.menuIndex > 0) {
                            --this.menuIndex;
                            return;
                        }
                        return;
                    }
                } else if (SmsPurchaseScreen.state == 8) {
                    if (key == Keys.leftSoft) {
                        // Claiming needs 12 or more spent; it adds 20000 money, sets the
                        // multiplier to 2 and marks the reward claimed so the menu shows it as
                        // taken.
                        if (SmsPurchaseScreen.spentAmount >= 12) {
                            GameSaveData.money += 20000;
                            SmsPurchaseScreen.rewardMultiplier = 2;
                            SmsPurchaseScreen.rewardClaimed = true;
                            SmsPurchaseScreen.state = 0;
                            return;
                        }
                        GameCanvas.instance.scene.showMessage("\u6d88\u8d39\u672a\u8fbe\u523012\u5143", (short) 8);
                        return;
                    } else if (key == Keys.rightSoft) {
                        SmsPurchaseScreen.state = 0;
                        return;
                    }
                }
            }
        }
    }

    public final void startPurchase(final int pendingChoice) {
        // Stored first, because applyPurchase and onEvent read the code rather than receiving it.
        this.pendingChoice = pendingChoice;
        // When the flag is set, no message is sent: the item is applied at once and state 7 is
        // never entered.
        if (Defaults.flagB) {
            this.applyPurchase();
            return;
        }
        String smsc = null;
        try {
            // Reads the standard messaging property for the SMS centre number; any exception
            // leaves smsc null and the prefix check is skipped.
            smsc = System.getProperty("wireless.messaging.sms.smsc");
        } catch (final Exception ex) {
            System.out.println("没有插SIM卡或手机为离线状态");
        }
        // Only values longer than 11 characters are used; characters 8 to 10 form the
        // three-character prefix matched against the prefix groups.
        if (smsc != null && !smsc.equals("") && smsc.length() > 11) {
            Defaults.textJ = smsc.substring(8, 11);
        }
        (this.smsSender = new DialManager()).init(GameConfig2.useStart);

        this.smsSender.setSize(GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
        // Defaults to one message at price 200; code 6 doubles the price to 400.
        int smsCount = 1;
        int price = 200;
        String[] numbers = null;
        String[] messages = null;
        String[] notes = null;
        if (Defaults.styleA == 1) {
            // 1 and 2 select carrier-specific data by SMS centre prefix, 0 is the default
            int region = 0;
            if (Defaults.textJ != null && !Defaults.textJ.equals("")) {
                // Groups C, D and E select region 1 and groups A and B region 2; an empty or
                // unknown prefix keeps region 0.
                if (TextUtil.contains(SmsPurchaseScreen.prefixGroupD, Defaults.textJ) || TextUtil.contains(SmsPurchaseScreen.prefixGroupE, Defaults.textJ) || TextUtil.contains(SmsPurchaseScreen.prefixGroupC, Defaults.textJ)) {
                    region = 1;
                } else if (TextUtil.contains(SmsPurchaseScreen.prefixGroupA, Defaults.textJ) || TextUtil.contains(SmsPurchaseScreen.prefixGroupB, Defaults.textJ)) {
                    region = 2;
                }
            }
            if (pendingChoice == 6) {
                price = 400;
            }
            if (region == 1) {
                // Example: price 200 with a divisor setting of 1 gives 200 / 100 = 2 messages, and
                // with 2 gives 1; price 400 with 1 gives 4.
                smsCount = price / (100 * Defaults.styleC);
            } else if (region == 2) {
                smsCount = price / (100 * Defaults.styleD);
            } else if (region == 0) {
                smsCount = price / (100 * Defaults.styleB);
            }
            // Adds one identical number, message and note per share of the price, so all three
            // arrays have smsCount entries.
            for (int i = 0; i < smsCount; ++i) {
                if (region == 1) {
                    numbers = TextUtil.append(numbers, Defaults.textL);
                    messages = TextUtil.append(messages, Defaults.textM);
                    notes = TextUtil.append(notes, Defaults.textK);
                } else if (region == 2) {
                    numbers = TextUtil.append(numbers, Defaults.textO);
                    messages = TextUtil.append(messages, Defaults.textP);
                    notes = TextUtil.append(notes, Defaults.textN);
                } else if (region == 0) {
                    numbers = TextUtil.append(numbers, Defaults.textE);
                    messages = TextUtil.append(messages, Defaults.textB2);
                    notes = TextUtil.append(notes, Defaults.textC);
                }
            }
            // payCodes and sureNotes are indexed by code minus 1; passing this makes onEvent the
            // result callback.
            this.smsSender.sendWithCodes(price, numbers, messages, notes, Defaults.textG, Defaults.textF, GameConfig2.modelNo, SmsPurchaseScreen.payCodes[pendingChoice - 1], "00", Defaults.textD, SmsPurchaseScreen.sureNotes[pendingChoice - 1], this);
        } else {
            if (pendingChoice == 6) {
                price = 400;
            }
            // Without the region setting only the default divisor and the first label are used.
            for (int j = 0; j < price / (100 * Defaults.styleB); ++j) {
                numbers = TextUtil.append(numbers, Defaults.labels[0]);
                messages = TextUtil.append(messages, Defaults.textB2);
                notes = TextUtil.append(notes, Defaults.textC);
            }
            this.smsSender.send(numbers, messages, notes, SmsPurchaseScreen.sureNotes[pendingChoice - 1], this);
        }
        // From here the sender draws and takes keys until onEvent reports a result.
        SmsPurchaseScreen.state = 7;
    }

    private void applyPurchase() {
        final int pendingChoice = this.pendingChoice;
        // Codes 1 to 5 end on the success view (state 3). Codes 6, 7 and 8 close the shop through
        // resetState instead, and 7 and 8 do so only during battle.
        if (pendingChoice == 1) {
            GameSaveData.money += 8888;
            SmsPurchaseScreen.state = 3;
        } else if (pendingChoice == 5) {
            SmsPurchaseScreen.powerUpPurchased = true;
            SmsPurchaseScreen.state = 3;
        } else if (pendingChoice == 2) {
            SmsPurchaseScreen.upgradeLevel = 4;
            SmsPurchaseScreen.state = 3;
        } else if (pendingChoice == 3) {
            // five level-ups for the leading role and every pet
            final Unit unit = GameSaveData.roles[0];
            // Loads the upgrade table, takes the section for the leading unit's id, then its
            // status block, whose hp, mp, attack, def and speed gains are added once per level.
            final String upgradeText = TextUtil.readText("/bin/upgrade.bin");
            final String roleSection = TextUtil.extractSection(upgradeText, "role" + unit.id + ":", "role" + unit.id + "End");
            final String status = TextUtil.extractSection(roleSection, "status:", "statusEnd");
            for (int i = 0; i < 5; ++i) {
                ++unit.stats[0];
                // The old threshold is kept in stats[25], and the new one is (level + 1) squared
                // times 10, so level 5 gives 36 * 10 = 360.
                unit.stats[25] = unit.stats[2];
                unit.stats[2] = (short) ((unit.stats[0] + 1) * (unit.stats[0] + 1) * 10);
                unit.stats[1] = 0;
                unit.stats[4] += TextUtil.getInt(status, "hp");
                unit.stats[6] += TextUtil.getInt(status, "mp");
                unit.stats[7] += TextUtil.getInt(status, "attack");
                unit.stats[8] += TextUtil.getInt(status, "def");
                unit.stats[9] += TextUtil.getInt(status, "speed");
                // stats[10] rises by 2 per level but is capped at 100.
                unit.stats[10] += 2;
                if (unit.stats[10] > 100) {
                    unit.stats[10] = 100;
                }
                unit.stats[15] += 3;
                // stats[16] and stats[17] are copied into stats[3] and stats[5] only after
                // writeStats, so the refill uses values read after that call.
                GameSaveData.writeStats(unit);
                unit.stats[3] = unit.stats[16];
                unit.stats[5] = unit.stats[17];
                int j = 0;
                // Every pet also gains one level per pass, five in total. Its previous threshold
                // goes to points[20], points[10] is zeroed, and points[1] and points[18] are refilled.
                // levelUpStats runs before the level changes, not after.
                while (GameSaveData.pets != null && j < GameSaveData.pets.length) {
                    GameSaveData.levelUpStats(GameSaveData.pets[j]);
                    ++GameSaveData.pets[j].points[0];
                    GameSaveData.pets[j].points[20] = GameSaveData.pets[j].points[11];
                    // Same threshold rule as the leading unit: a pet reaching level 3 gets 4 * 4 *
                    // 10 = 160.
                    GameSaveData.pets[j].points[11] = (short) ((GameSaveData.pets[j].points[0] + 1) * (GameSaveData.pets[j].points[0] + 1) * 10);
                    GameSaveData.pets[j].points[10] = 0;
                    GameSaveData.pets[j].points[1] = GameSaveData.pets[j].points[2];
                    GameSaveData.pets[j].points[18] = GameSaveData.pets[j].points[19];
                    j++;
                }
            }
            SmsPurchaseScreen.state = 3;
        } else if (pendingChoice == 4) {
            SmsPurchaseScreen.featureUnlocked = true;
            SmsPurchaseScreen.state = 3;
        } else if (pendingChoice == 6) {
            SmsPurchaseScreen.bonusUnlocked = true;
            // Code 6 closes the shop and puts the NPC manager back in mode 0, with no success
            // view.
            this.resetState();
            GameCanvas.instance.scene.npcManager.setMode(0);
        } else if (pendingChoice == 8) {
            // Code 8 only acts in battle. It zeroes stats[1], the hp, of every enemy, then settles
            // the battle.
            if (GameCanvas.instance.scene.gameMenu != null) {
                this.resetState();
                for (int k = 0; k < GameCanvas.instance.scene.gameMenu.enemyUnits.length; ++k) {
                    final Unit enemy = GameCanvas.instance.scene.gameMenu.enemyUnits[k];
                    enemy.stats[1] = 0;
                }
                // Updates the battle once after every enemy has been zeroed.
                GameCanvas.instance.scene.gameMenu.update();
            }
        } else if (pendingChoice == 7 && GameCanvas.instance.scene.gameMenu != null) {
            this.resetState();
            for (int l = 0; l < GameCanvas.instance.scene.gameMenu.playerUnits.length; ++l) {
                if (GameCanvas.instance.scene.gameMenu.playerUnits[l] != null) {
                    final Unit unit = GameCanvas.instance.scene.gameMenu.playerUnits[l];
                    // Each present player unit gets stats[16] copied into both stats[3] and hp,
                    // stats[17] into stats[5], its sprite shown again and its effects reset.
                    final int maxHp = unit.stats[16];
                    unit.stats[3] = maxHp;
                    unit.hp = maxHp;
                    GameCanvas.instance.scene.gameMenu.playerUnits[l].stats[5] = GameCanvas.instance.scene.gameMenu.playerUnits[l].stats[17];
                    GameCanvas.instance.scene.gameMenu.playerUnits[l].sprite.visible = true;
                    Battle.resetEffects(GameCanvas.instance.scene.gameMenu.playerUnits[l]);
                }
            }
            // Sets up the next turn, then puts the battle in state 1.
            GameCanvas.instance.scene.gameMenu.prepareTurn();
            GameCanvas.instance.scene.gameMenu.state = 1;
        }
        // Every code ends by saving the current slot, including codes 7 and 8 when no battle is
        // running.
        GameSaveData.saveGame(GameSaveData.currentSlot);
    }

    private static void resetState() {
        // Nulls the name, code and note lists so the next loadConfig rebuilds them from its file.
        GameCanvas.instance.scene.subState = 0;
        SmsPurchaseScreen.smsNames = null;
        SmsPurchaseScreen.itemCodes = null;
        SmsPurchaseScreen.sureNotes = null;
        if (GameCanvas.instance.scene.subMenu != null) {
            GameCanvas.instance.scene.subMenu = null;
        }
        // Outside battle the scene may release and reload its resources before subState 1; during
        // battle subState 6 is used.
        if (GameCanvas.instance.scene.gameMenu == null) {
            if (GameConfig2.unloadBeforeBattle) {
                GameCanvas.instance.scene.releaseResources();
                GameCanvas.instance.scene.reload();
            }
            GameCanvas.instance.scene.subState = 1;
        } else {
            GameCanvas.instance.scene.subState = 6;
        }
    }

    public final void handlePointer(final int x, final int y) {
        // Acts only while the scene is in subState 7, the value loadConfig sets, and turns hits
        // flagged 2 or 1 into right or left soft keys so touch follows the key logic.
        if (GameCanvas.instance.scene.subState == 7) {
            final DataRecord hit = GraphicsHelper.hitTest(x, y);
            if (hit != null) {
                if (hit.flag == 2) {
                    this.handleKey(Keys.rightSoft);
                } else if (hit.flag == 1) {
                    this.handleKey(Keys.leftSoft);
                }
            }
        }
    }

    @Override
    public final void onEvent(final int result) {
        // Result 0 is success. It adds 2 to spentAmount for code 6 and 4 for any other code, plus
        // 1000 to money, before the item is applied. Three ordinary purchases reach the 12 needed
        // for the reward.
        if (result == 0) {
            if (this.pendingChoice == 6) {
                SmsPurchaseScreen.spentAmount += 2;
            } else {
                SmsPurchaseScreen.spentAmount += 4;
            }
            GameSaveData.money += 1000;
            this.applyPurchase();
            return;
        }
        // On failure during battle the shop closes and the battle resumes in the way Battle.nextId
        // selects: 1, 2 or 3.
        if (GameCanvas.instance.scene.gameMenu != null) {
            this.resetState();
            if (Battle.nextId == 1) {
                GameCanvas.instance.scene.gameMenu.initMessages();
            } else if (Battle.nextId == 2) {
                final Battle battle = GameCanvas.instance.scene.gameMenu;
                battle.state = 4;
                battle.leaveBattle();
            } else if (Battle.nextId == 3) {
                GameCanvas.instance.scene.gameMenu.prepareTurn();
                GameCanvas.instance.scene.gameMenu.state = 1;
            }
        } else if (this.pendingChoice == 6) {
            this.resetState();
            GameCanvas.instance.scene.messageLines = null;
            GameCanvas.instance.scene.scrollIndex = -1;
            GameCanvas.instance.scene.npcManager.setMode(0);
        } else {
            SmsPurchaseScreen.state = 1;
        }
    }

    static {
        // Indexed by code minus 1, so code 1 maps to the first entry and code 8 to the last.
        SmsPurchaseScreen.payCodes = new String[]{"06", "13", "15", "36", "30", "01", "02", "16"};
        SmsPurchaseScreen.prefixGroupA = new String[]{"210"};
        SmsPurchaseScreen.prefixGroupB = new String[]{"290", "910", "911", "912", "913", "914", "915", "916", "917", "919"};
        SmsPurchaseScreen.prefixGroupC = new String[]{"250", "511", "519", "510", "512", "516", "517", "527", "515", "523", "513", "514", "520", "518"};
        SmsPurchaseScreen.prefixGroupD = new String[]{"551", "559", "557", "563", "553", "552", "562", "558", "555", "565", "561", "556", "564", "554", "550"};
        SmsPurchaseScreen.prefixGroupE = new String[]{"851", "856", "854", "859", "852", "858", "855", "853", "857"};
        // Ownership flags and spending start cleared when the class loads.
        SmsPurchaseScreen.powerUpPurchased = false;
        SmsPurchaseScreen.featureUnlocked = false;
        SmsPurchaseScreen.bonusUnlocked = false;
        SmsPurchaseScreen.spentAmount = 0;
    }
}
