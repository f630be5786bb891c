import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class PetKeyHandler{
    int value;
    String text;
    boolean flag;

    /**
     * 处理宠物模式下的按键
     */
    public static void handleKey(int key) {
        // Keys outside mode 2 are ignored. Dispatch goes by petScreen.window, and inside a window
        // subState, step, learnStep or socketStep picks the page. Across the handlers, key 8 and
        // the left soft key confirm, the right soft key backs out, keys 1 and 6 move up and down,
        // and keys 2 and 5 lower and raise a value.
        if (App.instance.game.mode != 2)
            return; // 不在Pet模式
        // With no screen there is nothing to route keys to; state is set to 1, the same value
        // releaseResources() leaves.
        if (App.instance.game.petScreen == null) {
            App.instance.game.state = 1;
            return;
        }
        Images.clear();
        switch (App.instance.game.petScreen.window) {
            case 1:// Pet main menu
            {
                // 退出Pet模式，回到模式选择
                if (key == Keys.rightSoft) {
                    // releaseResources() nulls petScreen, so nothing after it in a branch may read
                    // the screen; the mode menu opens last.
                    releaseResources();
                    App.instance.game.modeMenu.open(0); // 模式选择
                } else if (key == 1) {
                    App.instance.game.petScreen.prev();
                } else if (key == 6) {
                    App.instance.game.petScreen.next();
                } else if (key == 8 || key == Keys.leftSoft) {
                    App.instance.game.petScreen.enter();
                }
                break;
            }
            case 2:
            {
                // Option menu of window 2: option 0 opens the equipment list (subState 8), 1 the
                // point page (subState 2) and 2 the skill list (subState 15).
                if (App.instance.game.petScreen.subState == 1) {
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == 2) {
                            // Decrement, then wrap: 0 becomes -1 and is replaced by 2. Line 48
                            // mirrors this, so 2 becomes 3 and then 0.
                            App.instance.game.petScreen.option = --App.instance.game.petScreen.option < 0 ? (byte) 2 : App.instance.game.petScreen.option;
                        } else if (key == 5) {
                            App.instance.game.petScreen.option = ++App.instance.game.petScreen.option > 2 ? (byte) 0 : App.instance.game.petScreen.option;
                        } else if (key == Keys.rightSoft) {
                            App.instance.game.petScreen.window = 1;
                        }
                    } else if (App.instance.game.petScreen.option == 0) {
                        // The equipment state and list are reset before the list shows, starting
                        // at its first row with three visible rows.
                        Equipment.reset();
                        App.instance.game.petScreen.initList();
                        App.instance.game.petScreen.listOffset = 0;
                        PetState.visibleRows = 3;
                        App.instance.game.petScreen.subState = 8;
                    } else if (App.instance.game.petScreen.option == 1) {
                        App.instance.game.petScreen.option = 0;
                        App.instance.game.petScreen.subState = 2;
                    } else if (App.instance.game.petScreen.option == 2) {
                        PetState.visibleRows = 3;
                        App.instance.game.petScreen.topRow = 0;
                        App.instance.game.petScreen.cursorRow = 0;
                        Skills.reset();
                        App.instance.game.petScreen.subState = 15;
                        PetState.listMode = 1;
                    }
                } else if (App.instance.game.petScreen.subState == 2) {
                    // The point page has two uses. Normally it edits the party's points. While
                    // allocatingElements, it splits elementPoints during hero creation, and
                    // freePoints counts what is left to place. option picks one of four entries
                    // and wraps within 0..3.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            // Backing out first restores the points to their earlier values, so
                            // unconfirmed changes are dropped; only enter reaches commitPoints.
                            PetState.restorePoints(PetState.party);
                            if (!App.instance.game.creatingHero && !App.instance.game.allocatingElements) {
                                App.instance.game.petScreen.option = 1;
                                App.instance.game.petScreen.subState = 1;
                            } else if (App.instance.game.allocatingElements) {
                                // Hero creation cannot finish while freePoints > 0; every point
                                // must be placed first.
                                if (App.instance.game.petScreen.freePoints > 0) {
                                    App.instance.game.petScreen.showMessage("还有元素点，请把元素点加完!", (short) 10);
                                } else {
                                    // The hero takes the elementPoints array object itself;
                                    // assigning an array copies no elements. Resources are then
                                    // released and both creation flags cleared before mode menu 5
                                    // opens. Line 164 repeats these steps, so keep the two in
                                    // step.
                                    Player.heroes[0].elements = App.instance.game.petScreen.elementPoints;
                                    releaseResources();
                                    App.instance.game.creatingHero = false;
                                    App.instance.game.allocatingElements = false;
                                    App.instance.game.modeMenu.open(5);
                                }
                            } else {
                                releaseResources();
                                App.instance.game.creatingHero = false;
                                App.instance.game.allocatingElements = false;
                                App.instance.game.modeMenu.open(5);
                            }
                        } else if (key == 1) {
                            App.instance.game.petScreen.option = --App.instance.game.petScreen.option < 0 ? (byte) 3 : App.instance.game.petScreen.option;
                        } else if (key == 6) {
                            App.instance.game.petScreen.option = ++App.instance.game.petScreen.option > 3 ? (byte) 0 : App.instance.game.petScreen.option;
                        } else if (key == 2) {
                            if (App.instance.game.allocatingElements) {
                                // While allocating, key 2 takes one point back from the chosen
                                // element into freePoints, and never lowers an element below 0.
                                if (App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option] > 0) {
                                    App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]--;
                                    App.instance.game.petScreen.freePoints++;
                                }
                            } else {
                                App.instance.game.petScreen.prev();
                            }
                        } else if (key == 5) {
                            if (App.instance.game.allocatingElements) {
                                // Key 5 adds one point from freePoints under a pairing rule. The
                                // four elements form a ring 0-1-2-3-0, and points may sit on at
                                // most two elements that are neighbours on that ring. With none
                                // placed, any element may take the point. With one placed, only
                                // that element or its two neighbours may. With two placed, only
                                // those two may. Example: {2,0,0,0} accepts a point on 1 or 3 but
                                // not on 2; after {2,1,0,0} only 0 and 1 can grow.
                                byte[] points = App.instance.game.petScreen.elementPoints;
                                // 已分配过点数的元素下标
                                byte[] positive = null;
                                // positive stays null while no element holds points;
                                // Util.appendByte is given a null start on the first match.
                                for (int index = 0; index < points.length; index++) {
                                    if (points[index] > 0) {
                                        positive = Util.appendByte(positive, index);
                                    }
                                }
                                if (positive == null) {
                                    if (App.instance.game.petScreen.freePoints > 0) {
                                        App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                        App.instance.game.petScreen.freePoints--;
                                    }
                                } else if (positive.length == 1) {
                                    // While points remain, adding to the element that already
                                    // holds them is always allowed.
                                    if (App.instance.game.petScreen.option == positive[0]) {
                                        if (App.instance.game.petScreen.freePoints > 0) {
                                            App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                            App.instance.game.petScreen.freePoints--;
                                        }
                                    } else if (positive[0] == 0) {
                                        // The neighbours of 0 on the ring are 1 and 3; lines 133,
                                        // 139 and 144 list the neighbours of 1, 2 and 3 the same
                                        // way.
                                        if ((App.instance.game.petScreen.option == 1 || App.instance.game.petScreen.option == 3)
                                                && App.instance.game.petScreen.freePoints > 0) {
                                            App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                            App.instance.game.petScreen.freePoints--;
                                        }
                                    } else if (positive[0] == 1) {
                                        if ((App.instance.game.petScreen.option == 0 || App.instance.game.petScreen.option == 2)
                                                && App.instance.game.petScreen.freePoints > 0) {
                                            App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                            App.instance.game.petScreen.freePoints--;
                                        }
                                    } else if (positive[0] == 2) {
                                        if ((App.instance.game.petScreen.option == 1 || App.instance.game.petScreen.option == 3)
                                                && App.instance.game.petScreen.freePoints > 0) {
                                            App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                            App.instance.game.petScreen.freePoints--;
                                        }
                                    } else if (positive[0] == 3
                                            && (App.instance.game.petScreen.option == 2 || App.instance.game.petScreen.option == 0)
                                            && App.instance.game.petScreen.freePoints > 0) {
                                        App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                        App.instance.game.petScreen.freePoints--;
                                    }
                                } else if (positive.length == 2
                                        && (App.instance.game.petScreen.option == positive[0] || App.instance.game.petScreen.option == positive[1])
                                        && App.instance.game.petScreen.freePoints > 0) {
                                    // Two elements holding points is the largest set this rule
                                    // lets form, so a third element can never take a point here.
                                    App.instance.game.petScreen.elementPoints[App.instance.game.petScreen.option]++;
                                    App.instance.game.petScreen.freePoints--;
                                }
                            } else {
                                App.instance.game.petScreen.next();
                            }
                        }
                    } else if (App.instance.game.allocatingElements) {
                        // During allocation, enter finishes hero creation just as the right soft
                        // key does.
                        if (App.instance.game.petScreen.freePoints > 0) {
                            App.instance.game.petScreen.showMessage("还有元素点，请把元素点加完!", (short) 10);
                        } else {
                            Player.heroes[0].elements = App.instance.game.petScreen.elementPoints;
                            releaseResources();
                            App.instance.game.creatingHero = false;
                            App.instance.game.allocatingElements = false;
                            App.instance.game.modeMenu.open(5);
                        }
                    } else {
                        // Outside allocation, enter keeps the changes through commitPoints instead
                        // of restoring them.
                        App.instance.game.petScreen.option = 0;
                        PetState.commitPoints(PetState.party);
                    }
                } else if (App.instance.game.petScreen.subState == 8) {
                    // Equipment list (subState 8). Enter moves to selection page 9 with nothing
                    // marked: markRow, markCol and selected are all -1.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            App.instance.game.petScreen.topRow = 0;
                            App.instance.game.petScreen.option = 0;
                            App.instance.game.petScreen.subState = 1;
                        } else if (key == 1) {
                            App.instance.game.petScreen.prev();
                        } else if (key == 6) {
                            App.instance.game.petScreen.next();
                        }
                    } else {
                        App.instance.game.petScreen.subState = 9;
                        PetState.markRow = -1;
                        PetState.markCol = -1;
                        App.instance.game.petScreen.selected = -1;
                    }
                } else if (App.instance.game.petScreen.subState == 9) {
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            // Backing out of page 9 clears busy and the marks, so page 8 starts
                            // without a selection.
                            App.instance.game.petScreen.busy = false;
                            App.instance.game.petScreen.subState = 8;
                            PetState.markRow = -1;
                            PetState.markCol = -1;
                            App.instance.game.petScreen.selected = -1;
                        } else if (key == 1) {
                            App.instance.game.petScreen.prev();
                        } else if (key == 6) {
                            App.instance.game.petScreen.next();
                        }
                    } else {
                        // Enter applies the selection and then clears the marks, so every return
                        // to page 8 starts unmarked.
                        App.instance.game.petScreen.applySelected();
                        App.instance.game.petScreen.subState = 8;
                        PetState.markRow = -1;
                        PetState.markCol = -1;
                        App.instance.game.petScreen.selected = -1;
                    }
                } else if (App.instance.game.petScreen.subState == 15) {
                    // With no skills on party[0], any key returns to the option menu and resets
                    // cursorRow.
                    if (PetState.party[0].skillList == null) {
                        App.instance.game.petScreen.cursorRow = 0;
                        App.instance.game.petScreen.subState = 1;
                    } else if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.cursorRow = 0;
                        App.instance.game.petScreen.topRow = 0;
                        App.instance.game.petScreen.subState = 1;
                    } else if (key == 6) {
                        // Scrolling down advances topRow only when the list is longer than
                        // visibleRows and the cursor sits on the last visible row, so the cursor
                        // stays inside the window. Example: with 5 skills and 3 rows, topRow 0 and
                        // cursorRow 2 become topRow 1 and cursorRow 3.
                        if (App.instance.game.petScreen.cursorRow < PetState.party[0].skillList.length - 1
                                && PetState.party[0].skillList.length > PetState.visibleRows
                                && App.instance.game.petScreen.cursorRow - App.instance.game.petScreen.topRow == PetState.visibleRows - 1) {
                            App.instance.game.petScreen.topRow++;
                        }
                        if (App.instance.game.petScreen.cursorRow < PetState.party[0].skillList.length - 1) {
                            App.instance.game.petScreen.cursorRow++;
                        } else {
                            // Past the last skill, the cursor wraps to the first skill and the
                            // window returns to the top.
                            App.instance.game.petScreen.cursorRow = 0;
                            App.instance.game.petScreen.topRow = 0;
                        }
                    } else if (key == 1) {
                        // Scrolling up mirrors this: topRow drops only while the cursor is on the
                        // first visible row.
                        if (App.instance.game.petScreen.cursorRow > 0
                                && PetState.party[0].skillList.length > PetState.visibleRows
                                && App.instance.game.petScreen.cursorRow == App.instance.game.petScreen.topRow) {
                            App.instance.game.petScreen.topRow--;
                        }
                        if (App.instance.game.petScreen.cursorRow > 0) {
                            App.instance.game.petScreen.cursorRow--;
                        } else {
                            // Wrapping up from row 0 puts the cursor on the last skill and the
                            // window at the end: 5 skills and 3 rows give cursorRow 4 and topRow
                            // 2.
                            App.instance.game.petScreen.cursorRow = PetState.party[0].skillList.length - 1;
                            App.instance.game.petScreen.topRow = (byte) (PetState.party[0].skillList.length - PetState.visibleRows);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Pet list window. The chosen pet is always PetState.pets[petCursor + petTop]:
                // petTop is the first visible pet and petCursor the row within the petRows visible
                // rows.
                if (PetState.pets == null) {
                    App.instance.game.petScreen.window = 1;
                } else if (App.instance.game.petScreen.subState == 11) {
                    App.instance.game.petScreen.subState = 3;
                } else if (App.instance.game.petScreen.subState == 3) {
                    if (key == 8 || key == Keys.leftSoft) {
                        App.instance.game.petScreen.subState = 4;
                    } else if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.window = 1;
                    } else if (key == 6) {
                        // Down moves the cursor within the visible rows, then scrolls petTop once
                        // the cursor is on the last row; both stop at the last pet.
                        if (PetState.petCursor < PetState.petRows - 1) {
                            if (PetState.petTop + PetState.petCursor < PetState.pets.length - 1) {
                                PetState.petCursor++;
                            }
                        } else if (PetState.petCursor == PetState.petRows - 1
                                && PetState.petTop + PetState.petCursor < PetState.pets.length - 1) {
                            PetState.petTop++;
                        }
                    } else if (key == 1) {
                        if (PetState.petCursor > 0) {
                            PetState.petCursor--;
                        } else if (PetState.petCursor == 0 && PetState.petTop > 0) {
                            PetState.petTop--;
                        }
                    }
                } else if (App.instance.game.petScreen.subState == 4) {
                    // Action menu for the chosen pet; actionIndex wraps within 0..4.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            App.instance.game.petScreen.actionIndex = 0;
                            App.instance.game.petScreen.subState = 3;
                        } else if (key == 6) {
                            App.instance.game.petScreen.actionIndex++;
                            if (App.instance.game.petScreen.actionIndex > 4) {
                                App.instance.game.petScreen.actionIndex = 0;
                            }
                        } else if (key == 1) {
                            App.instance.game.petScreen.actionIndex--;
                            if (App.instance.game.petScreen.actionIndex < 0) {
                                App.instance.game.petScreen.actionIndex = 4;
                            }
                        }
                    } else if (App.instance.game.petScreen.actionIndex == 0) {
                        // 查看宠物
                        App.instance.game.petScreen.petImage = null;
                        // The image is loaded for the chosen pet every time; the text table is
                        // parsed only on first use and then kept in PetState.petInfo.
                        App.instance.game.petScreen.petImage = Images.loadPet(PetState.pets[PetState.petCursor + PetState.petTop].id);
                        if (PetState.petInfo == null) {
                            PetState.petInfo = Util.parseTable(Util.readText("/bin/petxg.bin"), "petxg", "end", null, "\t");
                        }
                        App.instance.game.petScreen.subState = 10;
                    } else if (App.instance.game.petScreen.actionIndex == 1) {
                        // 宠物技能
                        if ((PetState.petSkills = PetState.pets[PetState.petCursor + PetState.petTop].skills) != null) {
                            App.instance.game.petScreen.cursorRow = 0;
                            App.instance.game.petScreen.topRow = 0;
                            Skills.reset();
                            PetState.listMode = 1;
                            App.instance.game.petScreen.subState = 13;
                        } else {
                            App.instance.game.petScreen.message = null;
                            App.instance.game.petScreen.message = "没有学会技能";
                            App.instance.game.petScreen.subState = 11;
                        }
                    } else if (App.instance.game.petScreen.actionIndex == 2) {
                        // 参战 / 休息
                        if (Player.fightingCount <= 0) {
                            if (PetState.pets[PetState.petCursor + PetState.petTop].fighting) {
                                PetState.pets[PetState.petCursor + PetState.petTop].fighting = false;
                                if (--Player.fightingCount < 0) {
                                    Player.fightingCount = 0;
                                }
                            } else {
                                PetState.pets[PetState.petCursor + PetState.petTop].fighting = true;
                                Player.fightingCount++;
                            }
                            // Only the changed pet is saved, passed as a one-element array.
                            Player.savePets(new Pet[]{PetState.pets[PetState.petCursor + PetState.petTop]});
                            App.instance.game.petScreen.actionIndex = 0;
                            App.instance.game.petScreen.subState = 3;
                        } else if (PetState.pets[PetState.petCursor + PetState.petTop].fighting) {
                            PetState.pets[PetState.petCursor + PetState.petTop].fighting = false;
                            if (--Player.fightingCount < 0) {
                                Player.fightingCount = 0;
                            }
                            Player.savePets(new Pet[]{PetState.pets[PetState.petCursor + PetState.petTop]});
                            App.instance.game.petScreen.actionIndex = 0;
                            App.instance.game.petScreen.subState = 3;
                        } else {
                            App.instance.game.petScreen.message = null;
                            App.instance.game.petScreen.message = "最大参战数量已达1个";
                            App.instance.game.petScreen.subState = 11;
                        }
                    } else if (App.instance.game.petScreen.actionIndex == 3) {
                        App.instance.game.petScreen.subState = 12;
                    } else if (App.instance.game.petScreen.actionIndex == 4 && (key == 8 || key == Keys.leftSoft)) {
                        // 宠物改名
                        if (App.instance.game.petScreen.nameForm == null) {
                            App.instance.game.petScreen.nameForm = new Form("输入宠物名称");
                            App.instance.game.petScreen.nameField = new TextField("可输入4位中文昵称:", "", 4, 0);
                            App.instance.game.petScreen.nameForm.append(App.instance.game.petScreen.nameField);
                            App.instance.game.petScreen.nameForm.addCommand(new Command("确定", 4, 1));
                            App.instance.game.petScreen.nameForm.addCommand(new Command("返回", 2, 1));
                            App.instance.game.petScreen.nameForm.setCommandListener(App.instance.game.petScreen);
                        }
                        App.instance.showScreen(App.instance.game.petScreen.nameForm);
                    }
                } else if (App.instance.game.petScreen.subState == 10) {
                    // The detail page (10) closes only on the right soft key.
                    if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.subState = 4;
                    }
                } else if (App.instance.game.petScreen.subState == 11) {
                    App.instance.game.petScreen.topRow = 0;
                    App.instance.game.petScreen.actionIndex = 0;
                    App.instance.game.petScreen.subState = 3;
                } else if (App.instance.game.petScreen.subState == 13) {
                    // Once the pet has no skills left, the next key returns to the action menu.
                    if (PetState.petSkills == null) {
                        App.instance.game.petScreen.cursorRow = 0;
                        App.instance.game.petScreen.topRow = 0;
                        App.instance.game.petScreen.subState = 4;
                    } else if (PetState.listMode == 1) {
                        if (key == 8 || key == Keys.leftSoft) {
                            PetState.listMode = 2;
                        } else if (key == Keys.rightSoft) {
                            App.instance.game.petScreen.cursorRow = 0;
                            App.instance.game.petScreen.topRow = 0;
                            App.instance.game.petScreen.subState = 4;
                        } else if (key == 6) {
                            // Same scrolling rule as the party skill list at line 220, applied to
                            // petSkills.
                            if (App.instance.game.petScreen.cursorRow < PetState.petSkills.length - 1
                                    && PetState.petSkills.length > PetState.visibleRows
                                    && App.instance.game.petScreen.cursorRow - App.instance.game.petScreen.topRow == PetState.visibleRows - 1) {
                                App.instance.game.petScreen.topRow++;
                            }
                            if (App.instance.game.petScreen.cursorRow < PetState.petSkills.length - 1) {
                                App.instance.game.petScreen.cursorRow++;
                            } else {
                                App.instance.game.petScreen.cursorRow = 0;
                                App.instance.game.petScreen.topRow = 0;
                            }
                        } else if (key == 1) {
                            if (App.instance.game.petScreen.cursorRow > 0
                                    && PetState.petSkills.length > PetState.visibleRows
                                    && App.instance.game.petScreen.cursorRow == App.instance.game.petScreen.topRow) {
                                App.instance.game.petScreen.topRow--;
                            }
                            if (App.instance.game.petScreen.cursorRow > 0) {
                                App.instance.game.petScreen.cursorRow--;
                            } else {
                                App.instance.game.petScreen.cursorRow = PetState.petSkills.length - 1;
                                App.instance.game.petScreen.topRow = (byte) (PetState.petSkills.length - PetState.visibleRows);
                            }
                        }
                    } else if (PetState.listMode == 2) {
                        // 确认遗忘技能
                        if (key == 8 || key == Keys.leftSoft) {
                            // The skill to forget is petSkills[cursorRow]; cursorRow indexes the
                            // whole list, not the visible window.
                            Player.forgetSkill(PetState.pets[PetState.petCursor + PetState.petTop],
                                    PetState.petSkills[App.instance.game.petScreen.cursorRow].id);
                            // After removal, the window and the cursor each step back one row
                            // where they can, and petSkills is read again from the pet so the list
                            // matches what forgetSkill left.
                            if (App.instance.game.petScreen.topRow > 0) {
                                App.instance.game.petScreen.topRow--;
                            }
                            if (App.instance.game.petScreen.cursorRow > 0) {
                                App.instance.game.petScreen.cursorRow--;
                            }
                            PetState.petSkills = PetState.pets[PetState.petCursor + PetState.petTop].skills;
                            PetState.listMode = 1;
                        } else if (key == Keys.rightSoft) {
                            PetState.listMode = 1;
                        }
                    }
                } else if (App.instance.game.petScreen.subState == 12) {
                    // 确认抛弃宠物
                    if (key == 8 || key == Keys.leftSoft) {
                        PetState.releasePet();
                        // After releasing, the action menu resets and message page 11 shows; any
                        // key there returns to the list.
                        App.instance.game.petScreen.actionIndex = 0;
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "操作成功,宠物已抛弃";
                        App.instance.game.petScreen.subState = 11;
                    } else if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.subState = 4;
                    }
                } else if (App.instance.game.petScreen.subState == 16) {
                    // 确认新名称
                    if (key == 8 || key == Keys.leftSoft) {
                        // Confirming writes newName to the chosen pet and drops the form, field
                        // and name, so the next rename builds a fresh form; the whole pet list is
                        // then saved.
                        PetState.pets[PetState.petCursor + PetState.petTop].name = App.instance.game.petScreen.newName;
                        App.instance.game.petScreen.nameField = null;
                        App.instance.game.petScreen.nameForm = null;
                        App.instance.game.petScreen.newName = null;
                        Player.savePets(PetState.pets);
                        App.instance.game.petScreen.actionIndex = 0;
                        App.instance.game.petScreen.subState = 3;
                    } else if (key == Keys.rightSoft) {
                        // Backing out shows the same form again.
                        App.instance.showScreen(App.instance.game.petScreen.nameForm);
                    }
                }
                break;
            }
            case 4:
            {
                // busy is cleared before every inventory key; window 9 does the same at line 711.
                App.instance.game.petScreen.busy = false;
                handleBattleKey(key);
                break;
            }
            case 5:// 选择使用物品的目标
            {
                // Target list for using an item. Row 0 stands for the party and row n for
                // PetState.pets[n - 1]; targetCount bounds the list.
                if (key != 8 && key != Keys.leftSoft) {
                    if (key == 6) {
                        if (PetState.petCursor < PetState.petRows - 1) {
                            if (PetState.petTop + PetState.petCursor < App.instance.game.petScreen.targetCount - 1) {
                                PetState.petCursor++;
                            }
                        } else if (PetState.petCursor == PetState.petRows - 1
                                && PetState.petTop + PetState.petCursor < App.instance.game.petScreen.targetCount - 1) {
                            PetState.petTop++;
                        }
                    } else if (key == 1) {
                        if (PetState.petCursor > 0) {
                            PetState.petCursor--;
                        } else if (PetState.petCursor == 0 && PetState.petTop > 0) {
                            PetState.petTop--;
                        }
                    } else if (key == Keys.rightSoft) {
                        PetState.petTop = 0;
                        PetState.petCursor = 0;
                        App.instance.game.petScreen.window = 4;
                        App.instance.game.petScreen.subState = 5;
                    }
                } else {
                    // Finds the inventory row of the chosen usable item; if no row matches,
                    // itemSlot stays 0.
                    short itemSlot = 0;
                    for (int index = 0; index < Player.items.length; index++) {
                        if (PetState.usableItems[PetState.itemIndex] == Player.items[index][0]) {
                            itemSlot = (short) index;
                            break;
                        }
                    }
                    // Row 0 sends the item to the party members listed in targets, gathered into a
                    // Hero array that stays null when targets is null or empty. Every other row
                    // uses the item on one pet.
                    if (PetState.petTop + PetState.petCursor > 0) {
                        Player.useItemOnPet(PetState.pets[PetState.petTop + PetState.petCursor - 1], Player.items[itemSlot][0]);
                    } else if (Player.items != null) {
                        Vector vector = new Vector();
                        for (int index = 0; App.instance.game.petScreen.targets != null
                                && index < App.instance.game.petScreen.targets.length; index++) {
                            vector.addElement(PetState.party[App.instance.game.petScreen.targets[index]]);
                        }
                        Hero[] heroes = null;
                        if (vector.size() > 0) {
                            heroes = new Hero[vector.size()];
                            vector.copyInto(heroes);
                        }
                        PetState.useItem(heroes, Player.items[itemSlot][0]);
                    }
                    // After use, the target cursor resets, the lists and counts are rebuilt, and
                    // the item grid returns. adjustScroll keeps the item cursor inside the shorter
                    // usable list and goes back to category selection if the list is empty.
                    PetState.petTop = 0;
                    PetState.petCursor = 0;
                    PetState.refreshLists();
                    PetState.refreshCounts();
                    App.instance.game.petScreen.window = 4;
                    App.instance.game.petScreen.subState = 5;
                    adjustScroll(PetState.usableCount);
                }
                break;
            }
            case 6:// Setting
            {
                // Settings window: page 3 is the save-slot list, page 4 the help text, and any
                // other page the menu of menuItems.
                if (key != 8 && key != Keys.leftSoft) {
                    if (key == Keys.rightSoft) {
                        Player.slotMode = false;
                        // Backing out of slots or help returns to the menu and resets the help
                        // scroll; backing out of the menu leaves the window. slotMode is cleared
                        // in both cases.
                        if (App.instance.game.petScreen.page != 3 && App.instance.game.petScreen.page != 4) {
                            App.instance.game.petScreen.window = 1;
                        } else {
                            App.instance.game.petScreen.helpOffset = 0;
                            App.instance.game.petScreen.page = 0;
                        }
                    } else if (key == 1) {
                        if (App.instance.game.petScreen.page == 3) {
                            if (App.instance.game.petScreen.slotIndex > 0) {
                                App.instance.game.petScreen.slotIndex--;
                            }
                        } else if (App.instance.game.petScreen.page == 4) {
                            // helpOffset is a pixel offset that is 0 or negative and moves by one
                            // line height (fontHeight + 1); scrolling up stops at 0.
                            if (App.instance.game.petScreen.helpOffset < 0) {
                                App.instance.game.petScreen.helpOffset += Util.fontHeight + 1;
                            }
                        } else if (App.instance.game.petScreen.menuIndex > 0) {
                            App.instance.game.petScreen.menuIndex--;
                        }
                    } else if (key == 6) {
                        if (App.instance.game.petScreen.page == 3) {
                            if (App.instance.game.petScreen.slotIndex < Config.slotCount - 1) {
                                App.instance.game.petScreen.slotIndex++;
                            }
                        } else if (App.instance.game.petScreen.page == 4) {
                            // Down scrolls while the last visible line is above the end of
                            // helpLines. Example: screenHeight 208 and fontHeight 12 give (208 -
                            // 35) / 13 = 13 visible lines; at helpOffset -26 the sum is 13 + 2 =
                            // 15, so scrolling continues while helpLines holds more than 15 lines.
                            if ((PetState.screenHeight - 35) / (Util.fontHeight + 1)
                                    - App.instance.game.petScreen.helpOffset / (Util.fontHeight + 1)
                                    < App.instance.game.petScreen.helpLines.length) {
                                App.instance.game.petScreen.helpOffset -= Util.fontHeight + 1;
                            }
                        } else if (App.instance.game.petScreen.menuIndex < App.instance.game.petScreen.menuItems.length - 1) {
                            App.instance.game.petScreen.menuIndex++;
                        }
                    }
                } else if (App.instance.game.petScreen.page == 3) {
                    // Saving selects and saves the chosen slot, then queues pending task 12;
                    // hasPendingTask is set after the task number.
                    Player.slotMode = true;
                    byte slot = App.instance.game.petScreen.slotIndex;
                    Player.selectSlot(slot);
                    Player.saveSlot(slot);
                    App.instance.game.petScreen.pendingTask = 12;
                    App.instance.game.petScreen.hasPendingTask = true;
                } else if (App.instance.game.petScreen.menuItems[App.instance.game.petScreen.menuIndex].equals("储存进度")) {
                    App.instance.game.petScreen.page = 3;
                    // listRecordStores() returns null when the suite has no record stores; slots
                    // are loaded only if Player.recordStoreName already exists.
                    String[] recordNames = RecordStore.listRecordStores();
                    for (int i = 0; recordNames != null && i < recordNames.length; i++) {
                        if (recordNames[i].equals(Player.recordStoreName)) {
                            Player.slotMode = true;
                            Player.loadSlots();
                        }
                    }
                } else if (App.instance.game.petScreen.menuItems[App.instance.game.petScreen.menuIndex].equals("游戏说明")) {
                    App.instance.game.petScreen.page = 4;
                } else if (App.instance.game.petScreen.menuItems[App.instance.game.petScreen.menuIndex].equals("音乐开关")) {
                    Config.musicOn = !Config.musicOn;
                } else if (App.instance.game.petScreen.menuItems[App.instance.game.petScreen.menuIndex].equals("返回主菜单")) {
                    // Returning to the main menu drops the pet screen and reclaims memory before
                    // the cover shows, then resets the player data and sets reloadPending.
                    App.instance.game.state = 0;
                    App.instance.game.petScreen = null;
                    System.gc();
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Main.self.showCover();
                    Player.resetData();
                    Player.reloadPending = true;
                }
                break;
            }
            case 7:// taven
            {
                // Shop window. step 0 browses with amount as the quantity, step 1 confirms and
                // step 2 shows a result; every cursor move resets amount to 0.
                if (App.instance.game.petScreen.step == 0) {
                    if (key == 8 || key == Keys.leftSoft) {
                        if(App.instance.game.petScreen.buyMode==true){
                            if(App.instance.game.petScreen.shopItems==null)
                                break;
                            // Buying needs amount > 0, and amount × price (column 1 of the
                            // shopItems row) must not exceed Player.money; amount 3 at price 50
                            // needs at least 150.
                            if (App.instance.game.petScreen.amount > 0){
                                if(App.instance.game.petScreen.amount*App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][1] > Player.money){
                                    App.instance.game.petScreen.showMessage("金钱不足，可以在短信服务中购买金钱！", (short)8);
                                    break;
                                }
                                else
                                    App.instance.game.petScreen.step = 1;
                            }
                        }
                    } else if (key == Keys.rightSoft) {
                        releaseResources();
                        App.instance.game.modeMenu.open(0); // 模式选择
                    } else if (key == 1) {
                        if (App.instance.game.petScreen.shopItems != null) {
                            if(PetState.shopCursor > 0){
                                PetState.shopCursor--;
                                App.instance.game.petScreen.amount = 0;
                            }
                            else if(PetState.shopCursor == 0 && PetState.shopTop > 0){
                                PetState.shopTop--;
                                App.instance.game.petScreen.amount = 0;
                            }
                        }
                    } else if (key == 6) {
                        if (App.instance.game.petScreen.shopItems != null) {
                            if(PetState.shopCursor < PetState.shopRows - 1){
                                if (PetState.shopTop + PetState.shopCursor < App.instance.game.petScreen.shopItems.length - 1){
                                    PetState.shopCursor++;
                                    App.instance.game.petScreen.amount = 0;
                                }
                            }
                            else if (PetState.shopCursor == PetState.shopRows - 1){
                                if (PetState.shopTop + PetState.shopCursor < App.instance.game.petScreen.shopItems.length - 1){
                                    PetState.shopTop++;
                                    App.instance.game.petScreen.amount = 0;
                                }
                            }
                        }
                    } else if (key == 2) {
                        if (App.instance.game.petScreen.shopItems != null && App.instance.game.petScreen.amount > 0) 
                            App.instance.game.petScreen.amount--;
                    } else if (key == 5) {
                        if (App.instance.game.petScreen.shopItems != null) {
                            // With shopType 1, amount can reach 9, since it rises while it is 8 or
                            // less; with shopType 2 it stops at 1.
                            if (App.instance.game.petScreen.shopType == 1){
                                if (App.instance.game.petScreen.amount <= 8){
                                    App.instance.game.petScreen.amount++;
                                }
                            }
                            else if (App.instance.game.petScreen.shopType == 2){
                                if (App.instance.game.petScreen.amount <= 0){
                                    App.instance.game.petScreen.amount++;
                                }
                            }
                        }
                    }
                }
                else if (App.instance.game.petScreen.step == 1) {
                    if (App.instance.game.petScreen.shopItems != null) {
                        if (key == 8 || key == Keys.leftSoft) {
                            // purchase() sets purchaseResult: 1 returns to browsing, 2 and 3 show
                            // the result page, and 4 shows the money message and stays on step 1.
                            App.instance.game.petScreen.purchase();
                            if(App.instance.game.petScreen.purchaseResult == 1){
                                App.instance.game.petScreen.step = 0;
                                App.instance.game.petScreen.confirmChoice = 0;
                            }
                            else if(App.instance.game.petScreen.purchaseResult == 2){
                               App.instance.game.petScreen.step = 2;
                            }
                            else if(App.instance.game.petScreen.purchaseResult == 3){
                               App.instance.game.petScreen.step = 2;
                            }
                            else if(App.instance.game.petScreen.purchaseResult == 4){
                                App.instance.game.petScreen.showMessage("金钱不足!", (short)8);
                            }
                        } else if (key == Keys.rightSoft) {
                            App.instance.game.petScreen.step = 0;
                        }
                    }
                }
                else if (App.instance.game.petScreen.step == 2) {
                    if (key == 8 || key == Keys.leftSoft) {
                        App.instance.game.petScreen.step = 0;
                    } else if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.step = 0;
                    }
                }

                break;
            }
            case 8: // rest
            {
                // Rest window: restConfirm 0 is the list and 1 the confirmation; any key in
                // confirmation returns to the list, and enter does nothing while restOptions is
                // null.
                if (PetState.restConfirm == 0) // 正常选择状态
                {
                    if (key == 8 || key == Keys.leftSoft) // 进入确认状态
                    {
                        if (App.instance.game.petScreen.restOptions != null) {
                            PetState.restConfirm = 1;
                        }
                    } else if (key == Keys.rightSoft) {
                        App.instance.game.petScreen.window = 1;
                    } else if (key == 1) {
                        if (PetState.restCursor > 0) {
                            PetState.restCursor--;
                        } else if (PetState.restCursor == 0 && PetState.restTop > 0) {
                            PetState.restTop--;
                        }
                    } else if (key == 6) {
                        if (App.instance.game.petScreen.restOptions != null) {
                            // restTop and restCursor scroll like the pet list, bounded by
                            // restOptions.length.
                            short count = (short) App.instance.game.petScreen.restOptions.length;
                            if (PetState.restCursor < PetState.restRows - 1) {
                                if (PetState.restCursor + PetState.restTop < count - 1) {
                                    PetState.restCursor++;
                                }
                            } else {
                                if (PetState.restCursor + PetState.restTop < count - 1) {
                                    PetState.restTop++;
                                }
                            }
                        }
                    }
                } else if (PetState.restConfirm == 1) // 确认状态
                {
                    PetState.restConfirm = 0;
                }
                break;
            }
            case 9: {
                App.instance.game.petScreen.busy = false;
                handleListKey(key);
                break;
            }
            case 10: {
                handleSkillKey(key);
                break;
            }
        }
    }

    /**
     * Leaves the pet mode. It drops the screen and the PetState lists, stops sound except on the
     * two listed models, reclaims memory, reloads resources when Config.reloadImages is set, and
     * sets state 1. It always returns true, and callers must not touch petScreen afterwards.
     */
    public static boolean releaseResources() {

        App.instance.game.petScreen = null;
        PetState.party = null;
        PetState.pets=null;

        if (!Config.model.equals("N7610") && !Config.model.equals("N73")) {
            Sound.stop();
        }
        // gc runs before and after the reload, so the dropped screen and lists can be reclaimed
        // before new resources load; a short sleep follows.
        System.gc();
        if (Config.reloadImages) {
            App.instance.game.reloadResources();
        }
        System.gc();

        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        App.instance.game.state = 1;
        return true;
    }

    /**
     * Socket window. In socketStep 0 a gem is picked and applied; in socketStep 1 the result held
     * in socketResult is shown. The gem being applied is kept in PetState.socketTarget after it is
     * taken out of the inventory.
     */
    private static void handleListKey(int key) {
        /* 没有显示结果且没有选中装备，回到模式选择 */
        if (App.instance.game.petScreen.socketStep != 1 && PetState.socketTarget == 0) {
            PetState.gemTop = 0;
            PetState.gemCursor = 0;
            releaseResources();
            App.instance.game.modeMenu.open(0); // 模式选择
            return;
        }

        if (App.instance.game.petScreen.socketStep == 0) {
            if (key == 8) {
                if (PetState.gemItems == null) {
                    return;
                }

                if (PetState.socketTarget == 0) {
                    // 先记下列表长度，用于移除后调整滚动位置
                    short previousCount = PetState.specialCount;

                    // Taking a gem moves one of it from the inventory into socketTarget. gemItems
                    // is then rebuilt from every inventory item whose type is 5.
                    PetState.socketTarget = PetState.gemItems[PetState.gemCursor + PetState.gemTop];

                    Player.removeItem(PetState.gemItems[PetState.gemCursor + PetState.gemTop], 1);

                    PetState.gemItems = null;

                    /* 重新收集类型为5的物品 */
                    if (Player.items != null) {
                        for (int index = 0; index < Player.items.length; index++) {
                            int typeIndex = Player.templateIndex(Player.items[index][0]);

                            if (Player.itemTypes[typeIndex] == 5) {
                                PetState.gemItems = Util.appendShort(PetState.gemItems, Player.items[index][0]);
                            }
                        }
                    }

                    // If the rebuilt list is shorter than previousCount (read from
                    // PetState.specialCount), the window or else the cursor moves up one, so the
                    // selection stays inside the list.
                    int count = 0;

                    if (PetState.gemItems != null) {
                        count = PetState.gemItems.length;
                    }

                    if (count < previousCount) {
                        if (PetState.gemTop > 0) {
                            PetState.gemTop--;
                        } else if (PetState.gemCursor > 0) {
                            PetState.gemCursor--;
                        }
                    }
                    return;
                } else {
                    // Choosing a different gem first puts the held one back into the inventory, so
                    // only one gem is out at a time. Choosing the held gem again changes nothing.
                    if (PetState.socketTarget != PetState.gemItems[PetState.gemCursor + PetState.gemTop]) {
                        short previousCount = PetState.specialCount;

                        /* 先放回原来选中的物品 */
                        Player.addItem(PetState.socketTarget, 1);

                        PetState.socketTarget = PetState.gemItems[PetState.gemCursor + PetState.gemTop];

                        Player.removeItem(PetState.gemItems[PetState.gemCursor + PetState.gemTop], 1);

                        PetState.gemItems = null;

                        /* 重新收集类型为5的物品 */
                        if (Player.items != null) {
                            for (int index = 0; index < Player.items.length; index++) {
                                int typeIndex = Player.templateIndex(Player.items[index][0]);

                                if (Player.itemTypes[typeIndex] == 5) {
                                    PetState.gemItems = Util.appendShort(PetState.gemItems, Player.items[index][0]);
                                }
                            }
                        }

                        int count = 0;

                        if (PetState.gemItems != null) {
                            count = PetState.gemItems.length;
                        }

                        if (count < previousCount) {
                            if (PetState.gemTop > 0) {
                                PetState.gemTop--;
                            } else if (PetState.gemCursor > 0) {
                                PetState.gemCursor--;
                            }
                        }

                        return;
                    }
                }
            } else if (key == Keys.leftSoft) // 确 定
            {
                // The codes in socketResult[0] are: 1 applied, 0 a second extra skill refused, -1
                // nothing applied, -2 every socket used. After success socketTarget is cleared, so
                // the gem is consumed. The result page (socketStep 1) follows in every case.
                if (PetState.socketTarget > 0) {
                    Player.templateIndex(PetState.socketTarget);

                    String effect = null;

                    Equipment equipment = null;

                    short[] string = new short[1];

                    if (effect == null)
                    {
                        string[0] = -1;
                    } else {
                        /* 镶嵌孔已满 */
                        if (equipment.socketsUsed >= equipment.socketStat + equipment.socketSlots) {
                            string[0] = -2;
                        } else {
                            // The effect is read as comma-separated numbers: the first picks the
                            // bonus kind and the second is the amount or the skill id.
                            short[] parsed = Util.parseShorts(effect, ",");

                            if (parsed[0] == 1) // 血
                            {
                                equipment.hpBonus += parsed[1];
                            } else if (parsed[0] == 2) // 攻
                            {
                                equipment.attackBonus += parsed[1];
                            } else if (parsed[0] == 3) // 防
                            {
                                equipment.defenseBonus += parsed[1];
                            } else if (parsed[0] == 4) // 躲
                            {
                                equipment.dodgeBonus += parsed[1];
                            } else if (parsed[0] == 5)
                            {
                                equipment.socketSlots += parsed[1];
                            } else if (parsed[0] == 9) // 技能
                            {
                                // An equipment piece holds one extra skill at most; a second one
                                // returns result 0 without using a socket.
                                if (equipment.extraSkills != null) {
                                    // 附加技能只能有一个
                                    string[0] = 0;
                                    PetState.socketResult = string;

                                    if (PetState.socketResult[0] == 1) {
                                        PetState.socketTarget = 0;
                                    }

                                    App.instance.game.petScreen.socketStep = 1;
                                    return;

                                }
                                equipment.extraSkills = Util.appendShort(equipment.extraSkills, 
                                        parsed[1]);
                            }

                            // Every applied effect uses up one socket.
                            string[0] = 1;
                            equipment.socketsUsed++;
                        }
                    }

                    PetState.socketResult = string;

                    /* 操作成功就清除选中 */
                    if (PetState.socketResult[0] == 1) {
                        PetState.socketTarget = 0;
                    }

                    App.instance.game.petScreen.socketStep = 1;
                } else {
                    PetState.socketResult[0] = -1;
                    App.instance.game.petScreen.socketStep = 1;
                }
            } else if (key == Keys.rightSoft) // 返 回
            {
                PetState.socketInfo = null;
                PetState.gemTop = 0;
                PetState.gemCursor = 0;

                // Backing out puts a held gem back into the inventory and rebuilds gemItems, so
                // nothing is lost. It then returns to the inventory menu (window 4, subState 6).
                if (PetState.socketTarget > 0) {
                    /* 放回选中的物品 */
                    Player.addItem(PetState.socketTarget, 1);

                    PetState.gemItems = null;

                    /* 重新收集类型为5的物品 */
                    if (Player.items != null) {
                        for (int index = 0; index < Player.items.length; index++) {
                            int typeIndex = Player.templateIndex(Player.items[index][0]);

                            if (Player.itemTypes[typeIndex] == 5) {
                                PetState.gemItems = Util.appendShort(PetState.gemItems, Player.items[index][0]);
                            }
                        }
                    }

                    PetState.socketTarget = 0;
                }

                PetState.refreshLists();
                PetState.refreshCounts();
                App.instance.game.petScreen.window = 4;
                App.instance.game.petScreen.subState = 6;
            } else if (key == 6) // 向下
            {
                // The scroll follows the same cursor-then-window rule as the other lists, bounded
                // by specialCount.
                if (PetState.gemCursor < PetState.gemRows - 1) {
                    if (PetState.gemTop + PetState.gemCursor < PetState.specialCount - 1) {
                        PetState.gemCursor++;
                    }
                } else {
                    if (PetState.gemCursor == PetState.gemRows - 1 && PetState.gemTop + PetState.gemCursor < PetState.specialCount - 1) {
                        PetState.gemTop++;
                    }
                }
            } else if (key == 1) // 向上
            {
                if (PetState.gemCursor > 0) {
                    PetState.gemCursor--;
                } else {
                    if (PetState.gemCursor == 0 && PetState.gemTop > 0) {
                        PetState.gemTop--;
                    }
                }
            }
        } else if (App.instance.game.petScreen.socketStep == 1) {
            /* 已经显示过结果 */
            PetState.socketResult[0] = -3; // 重置为初始值
            App.instance.game.petScreen.socketStep = 0;
        }
    }

    /**
     * Inventory window. count is the length of the list for the current category: 0 equipCount, 1
     * usableCount, 2 gemCount, 3 specialCount. subState 14 picks the category, 5 is the item grid,
     * 6 the use/discard menu, 7 a special item page and 11 a message.
     */
    private static void handleBattleKey(int key) {
        short count = 0;

        if (PetState.category == 0) {
            count = PetState.equipCount;
        } else if (PetState.category == 1) {
            count = PetState.usableCount;
        } else if (PetState.category == 2) {
            count = PetState.gemCount;
        } else if (PetState.category == 3) {
            count = PetState.specialCount;
        }

        /* 选择物品类别 */
        if (App.instance.game.petScreen.subState == 14) {
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    // Backing out of the category page returns to the pet menu when inventoryMode
                    // is 1, and leaves the pet mode when it is 0.
                    if (PetState.inventoryMode == 1) {
                        App.instance.game.petScreen.window = 1;
                    } else if (PetState.inventoryMode == 0) {
                        releaseResources();
                        App.instance.game.modeMenu.open(0); // 模式选择
                    }
                } else if (key == 5) {
                    // category wraps within 0..3; enter opens the grid only if that category has
                    // items.
                    if (++PetState.category > 3) {
                        PetState.category = 0;
                    }
                } else if (key == 2 && --PetState.category < 0) {
                    PetState.category = 3;
                }
            } else if (count > 0) {
                App.instance.game.petScreen.subState = 5;
            }
        } else if (App.instance.game.petScreen.subState == 11) {
            // Any key after a message puts the grid cursor back on the first item.
            PetState.itemIndex = 0;
            PetState.itemTop = 0;
            App.instance.game.petScreen.subState = 5;
        } else if (App.instance.game.petScreen.subState == 5) { // 物品列表
            // In the grid, step 0 browses, step 4 picks an amount, step 1 confirms a sale
            // (confirmChoice 1 sells and 0 cancels), and step 2 is left only with the right soft
            // key.
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    // Backing out of the amount step or step 2 resets amount to 1. Backing out of
                    // confirmation returns to the amount step, or to browsing for equipment, which
                    // has no amount step.
                    if (App.instance.game.petScreen.step == 2) {
                        App.instance.game.petScreen.amount = 1;
                        App.instance.game.petScreen.step = 0;
                    } else if (App.instance.game.petScreen.step == 4) {
                        App.instance.game.petScreen.amount = 1;
                        App.instance.game.petScreen.step = 0;
                    } else if (App.instance.game.petScreen.step == 1) {
                        if (PetState.category == 0) {
                            App.instance.game.petScreen.step = 0;
                        } else {
                            App.instance.game.petScreen.step = 4;
                        }
                    } else {
                        PetState.itemIndex = 0;
                        PetState.itemTop = 0;
                        App.instance.game.petScreen.subState = 14;
                    }
                } else if (key == 2) {
                    if (App.instance.game.petScreen.step == 4) {
                        // amount stays between 1 and the owned count of the chosen item (see line
                        // 1062).
                        if (App.instance.game.petScreen.amount > 1) {
                            App.instance.game.petScreen.amount--;
                        }
                    } else if (App.instance.game.petScreen.step == 1) {
                        // Key 2 selects confirmChoice 1 and key 5 selects 0.
                        App.instance.game.petScreen.confirmChoice = 1;
                    } else {
                        App.instance.game.petScreen.prev();
                    }
                } else if (key == 5) {
                    if (App.instance.game.petScreen.step == 4) {
                        // owned is the count column of the matching inventory row; if nothing
                        // matches, it stays 0 and amount cannot rise.
                        short owned = 0;

                        if (PetState.category == 1) {
                            for (int index = 0; index < Player.items.length; index++) {
                                if (PetState.usableItems[PetState.itemIndex] == Player.items[index][0]) {
                                    owned = Player.items[index][1];
                                    break;
                                }
                            }
                        } else if (PetState.category == 2) {
                            for (int index = 0; index < Player.items.length; index++) {
                                if (PetState.gemItems[PetState.itemIndex] == Player.items[index][0]) {
                                    owned = Player.items[index][1];
                                    break;
                                }
                            }
                        } else if (PetState.category == 3) {
                            for (int index = 0; index < Player.items.length; index++) {
                                if (PetState.specialItems[PetState.itemIndex] == Player.items[index][0]) {
                                    owned = Player.items[index][1];
                                    break;
                                }
                            }
                        }

                        if (App.instance.game.petScreen.amount < owned) {
                            App.instance.game.petScreen.amount++;
                        }
                    } else if (App.instance.game.petScreen.step == 1) {
                        App.instance.game.petScreen.confirmChoice = 0;
                    } else {
                        App.instance.game.petScreen.next();
                    }
                } else if (key == 1) {
                    if (App.instance.game.petScreen.step == 4 || App.instance.game.petScreen.step == 1) {
                        return;
                    }

                    if(Player.itemPageSize==15 && PetState.itemIndex== (byte) Player.itemPageSize){
                        PetState.itemIndex=(byte)(count-1);
                        return;
                    }
                    // itemIndex is a flat index over a grid itemCols wide and itemRows high, and
                    // itemTop is the index of the first visible cell. Up scrolls one row when the
                    // cursor is in the top visible row and the grid is scrolled, then moves up a
                    // row; in the first row the move is undone, so the cursor stays put. Example:
                    // itemCols 3 and itemIndex 1 give -2, which is restored to 1.
                    boolean atRowStart=PetState.itemIndex >= PetState.itemTop ? true : false;
                    boolean inFirstRow=PetState.itemIndex < PetState.itemTop + PetState.itemCols? true : false;
                    boolean scrolled=PetState.itemTop > 0 ? true : false;
                    if (atRowStart && inFirstRow && scrolled) {
                        PetState.itemTop -= PetState.itemCols;
                        PetState.scrolledToEnd = false;
                    }
                    PetState.itemIndex -= PetState.itemCols;

                    if (PetState.itemIndex < 0) {
                        PetState.itemIndex += PetState.itemCols;
                    }

                } else if (key == 6) {
                    if (App.instance.game.petScreen.step == 4 || App.instance.game.petScreen.step == 1) {
                        return;
                    }

                    // last ends up as the index of the final item in the current category (count -
                    // 1); the summed value only remains if category is outside 0..3.
                    byte last = (byte) (PetState.equipCount + PetState.usableCount + PetState.gemCount);

                    if (PetState.category == 0) {
                        last = (byte) PetState.equipCount;
                    } else if (PetState.category == 1) {
                        last = (byte) PetState.usableCount;
                    } else if (PetState.category == 2) {
                        last = (byte) PetState.gemCount;
                    } else if (PetState.category == 3) {
                        last = (byte) PetState.specialCount;
                    }

                    last--;

                    // If a full row down would pass the last item, the cursor jumps to the last
                    // item instead. It scrolls one row when that move leaves the visible rows and
                    // the last item lies on a later row, and scrolledToEnd stops a second scroll.
                    // Example: 7 items in 3 columns give last 6, and from index 4 (6 - 4 = 2 < 3)
                    // down goes straight to 6.
                    if (last - PetState.itemIndex < PetState.itemCols) {
                        if (PetState.itemIndex < last) {
                            /* 跳到最后一个，需要时向下滚动一行 */
                            if (PetState.itemIndex + PetState.itemCols >= PetState.itemCols * PetState.itemRows
                                    && last / PetState.itemCols > PetState.itemIndex / PetState.itemCols
                                    && !PetState.scrolledToEnd) {
                                PetState.itemTop += PetState.itemCols;
                                PetState.scrolledToEnd = true;
                            }

                            PetState.itemIndex = last;
                        }

                        return;
                    }

                    // Otherwise the grid scrolls one row when the cursor is in the last visible
                    // row, then the cursor moves down one row; landing on the row of last sets
                    // scrolledToEnd.
                    boolean inLastRow = PetState.itemIndex >= PetState.itemTop + (PetState.itemRows - 1) * PetState.itemCols ? true : false;
                    boolean onScreen = PetState.itemIndex < PetState.itemTop + PetState.itemRows * PetState.itemCols ? true : false;

                    if (inLastRow && onScreen) {
                        PetState.itemTop += PetState.itemCols;
                    }

                    PetState.itemIndex += PetState.itemCols;

                    if (last / PetState.itemCols == PetState.itemIndex / PetState.itemCols) {
                        PetState.scrolledToEnd = true;
                    }
                }
            } else if (PetState.inventoryMode == 1) {
                /* 打开使用/丢弃菜单 */
                if (PetState.category == 0) {
                    if (PetState.equipCount > 0) {
                        App.instance.game.petScreen.subState = 6;
                        App.instance.game.petScreen.actionCursor = 0;
                    }
                } else if (PetState.category == 1) {
                    if (PetState.usableCount > 0) {
                        App.instance.game.petScreen.subState = 6;
                        App.instance.game.petScreen.actionCursor = 0;
                    }
                } else if (PetState.category == 2) {
                    if (PetState.gemCount > 0) {
                        App.instance.game.petScreen.subState = 6;
                        App.instance.game.petScreen.actionCursor = 0;
                    }
                } else if (PetState.category == 3 && PetState.specialCount > 0) {
                    App.instance.game.petScreen.subState = 6;
                    App.instance.game.petScreen.actionCursor = 0;
                }
            } else if (PetState.inventoryMode == 0) {
                /* 出售 */
                if (App.instance.game.petScreen.step == 0) {
                    // Selling. Type 3 items go to step 2, which only the right soft key leaves, so
                    // they are never sold. Equipment goes straight to confirmation, and other
                    // items go to the amount step. For category 0, typeIndex stays 0.
                    int typeIndex = 0;
                    if (PetState.category == 1) {
                        typeIndex = Player.templateIndex(PetState.usableItems[PetState.itemIndex]);
                    } else if (PetState.category == 2) {
                        typeIndex = Player.templateIndex(PetState.gemItems[PetState.itemIndex]);
                    } else if (PetState.category == 3) {
                        typeIndex = Player.templateIndex(PetState.specialItems[PetState.itemIndex]);
                    }
                    if (Player.itemTypes[typeIndex] == 3) {
                        App.instance.game.petScreen.step = 2;
                    } else if (PetState.category != 0) {
                        App.instance.game.petScreen.step = 4;
                    } else {
                        App.instance.game.petScreen.step = 1;
                    }
                } else if (App.instance.game.petScreen.step == 4) {
                    if (App.instance.game.petScreen.amount > 0) {
                        App.instance.game.petScreen.step = 1;
                    }
                } else if (App.instance.game.petScreen.step == 1) {
                    if (App.instance.game.petScreen.confirmChoice == 1) {
                        if (PetState.category == 0) {
                            if (PetState.itemIndex < PetState.equipCount) {
                                // locateItem maps the flat equipment index to a package and a slot
                                // for dropEquipment.
                                int[] location = Player.locateItem(PetState.itemIndex);
                                Player.dropEquipment((byte) location[0], (byte) location[1]);
                                PetState.refreshCounts();
                                adjustScroll(PetState.equipCount);
                            }
                        } else if (PetState.category == 1) {
                            if (PetState.itemIndex < PetState.usableCount) {
                                Player.removeItem(PetState.usableItems[PetState.itemIndex], App.instance.game.petScreen.amount);
                                PetState.refreshLists();
                                PetState.refreshCounts();
                                adjustScroll(PetState.usableCount);
                            }
                        } else if (PetState.category == 2) {
                            if (PetState.itemIndex < PetState.gemCount) {
                                Player.removeItem(PetState.gemItems[PetState.itemIndex], App.instance.game.petScreen.amount);
                                PetState.refreshLists();
                                PetState.refreshCounts();
                                adjustScroll(PetState.gemCount);
                            }
                        } else if (PetState.category == 3 && PetState.itemIndex < PetState.specialCount) {
                            Player.removeItem(PetState.specialItems[PetState.itemIndex], App.instance.game.petScreen.amount);
                            PetState.refreshLists();
                            PetState.refreshCounts();
                            adjustScroll(PetState.specialCount);
                        }
                        // A sale pays sellPrice × amount, for example 30 × 3 = 90; amount then
                        // resets to 1 for the next item.
                        Player.money += PetState.sellPrice * App.instance.game.petScreen.amount;
                        App.instance.game.petScreen.step = 0;
                        App.instance.game.petScreen.confirmChoice = 0;
                        App.instance.game.petScreen.amount = 1;
                    } else if (App.instance.game.petScreen.confirmChoice == 0) {
                        if (PetState.category == 0) {
                            App.instance.game.petScreen.step = 0;
                        } else {
                            App.instance.game.petScreen.step = 4;
                        }
                    }
                }
            }
        } else if (App.instance.game.petScreen.subState == 6) { // 使用或者丢弃
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    App.instance.game.petScreen.subState = 5;
                } else if (key == 1) {
                    // actionCursor wraps within 0..actionCount - 1 on keys 1, 2, 5 and 6 alike.
                    App.instance.game.petScreen.actionCursor--;

                    if (App.instance.game.petScreen.actionCursor < 0) {
                        App.instance.game.petScreen.actionCursor = (byte) (App.instance.game.petScreen.actionCount - 1);
                    }
                } else if (key == 6) {
                    App.instance.game.petScreen.actionCursor++;

                    if (App.instance.game.petScreen.actionCursor > App.instance.game.petScreen.actionCount - 1) {
                        App.instance.game.petScreen.actionCursor = 0;
                    }
                } else if (key == 2) {
                    App.instance.game.petScreen.actionCursor--;

                    if (App.instance.game.petScreen.actionCursor < 0) {
                        App.instance.game.petScreen.actionCursor = (byte) (App.instance.game.petScreen.actionCount - 1);
                    }
                } else if (key == 5) {
                    App.instance.game.petScreen.actionCursor++;

                    if (App.instance.game.petScreen.actionCursor > App.instance.game.petScreen.actionCount - 1) {
                        App.instance.game.petScreen.actionCursor = 0;
                    }
                }
            } else {
                if (PetState.category == 0) {
                    int[] location = Player.locateItem(PetState.itemIndex);

                    byte packageIndex = (byte) location[0];
                    byte itemId = (byte) location[1];

                    if (App.instance.game.petScreen.actionCursor == 0) {
                        /* 装备 */
                        App.instance.game.petScreen.equip(packageIndex, itemId);
                        PetState.refreshCounts();

                        App.instance.game.petScreen.subState = 5;
                        adjustScroll(PetState.equipCount);
                    } else if (App.instance.game.petScreen.actionCursor == 1) {
                        /* 丢弃 */
                        Player.dropEquipment(packageIndex, itemId);
                        PetState.refreshCounts();

                        App.instance.game.petScreen.actionCursor = 0;
                        App.instance.game.petScreen.subState = 5;
                        adjustScroll(PetState.equipCount);
                    }
                } else if (PetState.category == 1)
                {
                    // itemSlot is looked up before the entry leaves usableItems, so the discard
                    // still uses the inventory row of the chosen item.
                    short itemSlot = 0;

                    for (int index = 0; index < Player.items.length; index++) {
                        if (PetState.usableItems[PetState.itemIndex] == Player.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    int typeIndex = Player.templateIndex(PetState.usableItems[PetState.itemIndex]);

                    if (App.instance.game.petScreen.actionCursor == 0) {
                        if (Player.items != null) {
                            if (Player.items[itemSlot][1] > 0) {
                                // Id 187 only shows the in-battle-only message here; nothing is
                                // used.
                                if (Player.items[itemSlot][0] == 187) {
                                    App.instance.game.petScreen.showMessage("此道具只能在战斗中使用", (short)10);
                                } else {
                                    // Only type 1 items open the target list; other types do
                                    // nothing on use.
                                    if (Player.itemTypes[typeIndex] == 1) {
                                        /* 选择使用目标 */
                                        if (Player.itemScope[typeIndex] == 1) {
                                            // itemScope 1 targets party member 0 alone; any other
                                            // scope targets every party index.
                                            App.instance.game.petScreen.targets = new byte[] {
                                                    (byte) 0
                                            };
                                        } else {
                                            App.instance.game.petScreen.targets = new byte[PetState.party.length];

                                            for (int index = 0; index < App.instance.game.petScreen.targets.length;index++) {
                                                App.instance.game.petScreen.targets[index] = (byte) index;
                                            }
                                        }

                                        PetState.petTop = 0;
                                        PetState.petCursor = 0;

                                        App.instance.game.petScreen.openTargets();
                                    }
                                }
                            }
                        }
                    } else if (App.instance.game.petScreen.actionCursor == 1) {
                        // The entry is removed from usableItems before discarding, and the counts
                        // are refreshed afterwards, so adjustScroll sees the new count.
                        PetState.usableItems = Util.removeAt(PetState.usableItems,
                                PetState.itemIndex);
                        /* 丢弃 */
                        Player.discardItem(Player.items[itemSlot][0]);
                        PetState.refreshCounts();
                        App.instance.game.petScreen.actionCursor = 0;
                        App.instance.game.petScreen.subState = 5;
                        adjustScroll(PetState.usableCount);
                    }
                } else if (PetState.category == 2)
                {
                    short itemSlot = 0;

                    for (int index = 0; index < Player.items.length; index++) {
                        if (PetState.gemItems[PetState.itemIndex] == Player.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    if (App.instance.game.petScreen.actionCursor == 0) {
                        PetState.gemItems = Util.removeAt(PetState.gemItems,
                                PetState.itemIndex);
                        Player.discardItem(Player.items[itemSlot][0]);
                        PetState.refreshCounts();
                        App.instance.game.petScreen.actionCursor = 0;
                        App.instance.game.petScreen.subState = 5;
                        adjustScroll(PetState.gemCount);
                    }
                } else if (PetState.category == 3)
                {
                    short itemSlot = 0;

                    for (int index = 0; index < Player.items.length; index++) {
                        if (PetState.specialItems[PetState.itemIndex] == Player.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    int typeIndex = Player.templateIndex(PetState.specialItems[PetState.itemIndex]);

                    if (App.instance.game.petScreen.actionCursor == 0) {
                        if (Player.items != null) {
                            if (Player.items[itemSlot][1] > 0) {
                                // Type 3 specials open page 7 for both actions, so they are never
                                // discarded here. Type 4 is used at once with no hero array.
                                if (Player.itemTypes[typeIndex] == 3) {
                                    PetState.specialOpen = true;

                                    App.instance.game.petScreen.subState = 7;
                                } else if (Player.itemTypes[typeIndex] == 4) {
                                    App.instance.game.petScreen.subState = 5;
                                    Player.useSpecialItem((Hero[])null, (int) (Player.items[itemSlot][0]));

                                    PetState.refreshCounts();
                                    adjustScroll(PetState.specialCount);
                                }
                            }
                        }
                    } else if (App.instance.game.petScreen.actionCursor == 1) {
                        if (Player.itemTypes[typeIndex] == 3) {
                            PetState.specialOpen = true;

                            App.instance.game.petScreen.subState = 7;
                        } else {
                            PetState.specialItems = Util.removeAt(PetState.specialItems,
                                    PetState.itemIndex);
                            /* 丢弃 */
                            Player.discardItem(Player.items[itemSlot][0]);
                            PetState.refreshCounts();
                            App.instance.game.petScreen.actionCursor = 0;
                            App.instance.game.petScreen.subState = 5;
                            adjustScroll(PetState.specialCount);
                        }
                    }
                }

                // itemTop is never left below 0 after an action.
                if (PetState.itemTop < 0) {
                    PetState.itemTop = 0;
                    return;
                }
            }
        } else if (App.instance.game.petScreen.subState == 7) {
            // The special page closes only on the right soft key.
            if (key == Keys.rightSoft) {
                App.instance.game.petScreen.subState = 5;
                PetState.specialOpen = false;
            }
        }
    }

    /**
     * Skill shop window, stepped by learnStep: 1 browses shopItems, 2 picks who learns, 3
     * confirms, and 4 shows a message that any key closes back to 2. Each shopItems row holds the
     * skill id in column 0 and the price in column 1.
     */
    private static void handleSkillKey(int key) {
        if (App.instance.game.petScreen.learnStep == 1) {
            if (key == 8 || key == Keys.leftSoft) {
                PetState.petCursor = 0;
                PetState.petTop = 0;
                App.instance.game.petScreen.learnStep = 2;
            } else if (key == Keys.rightSoft) {
                // The pets are saved from Player.pets, which releaseResources() does not touch; it
                // only nulls PetState.pets.
                releaseResources();
                Player.savePets(Player.pets);
                App.instance.game.modeMenu.open(0);
            } else if (key == 1) {
                if (PetState.shopCursor > 0) {
                    PetState.shopCursor--;
                } else if (PetState.shopCursor == 0 && PetState.shopTop > 0) {
                    PetState.shopTop--;
                }
            } else if (key == 6) {
                if (PetState.shopCursor < PetState.shopRows - 1) {
                    if (PetState.shopTop + PetState.shopCursor < App.instance.game.petScreen.shopItems.length - 1) {
                        PetState.shopCursor++;
                    }
                } else if (PetState.shopCursor == PetState.shopRows - 1
                        && PetState.shopTop + PetState.shopCursor < App.instance.game.petScreen.shopItems.length - 1) {
                    PetState.shopTop++;
                }
            }
        } else if (App.instance.game.petScreen.learnStep == 2) // 选择学习技能的对象
        {
            /* 第一项是人物本身，其后是宠物 */
            int count = 1;

            // In the learner list, row 0 is the hero (PetState.party[0]) and row n is
            // Player.pets[n - 1], so count is 1 plus the number of pets.
            if (Player.pets != null) {
                count += Player.pets.length;
            }

            if (key == 8 || key == Keys.leftSoft) {
                boolean canLearn = true;
                // The checks run in order and stop at the first failure, which sets the message
                // and learnStep 4. The order is money, level (stats[0] against Skills.minLevel),
                // element, already known, and for pets the skill cap in stats[12].
                int skillIndex = Player.skillIndex(App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][0]);

                if (PetState.petCursor + PetState.petTop == 0) // 人物
                {
                    /* 角色金钱不够 */
                    if (Player.money < App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][1]) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "金钱不够";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } /* 角色等级不够 */
                    else if (PetState.party[0].stats[0] < Skills.minLevel[skillIndex]) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "等级不够";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } /* 角色与技能的属性不匹配 */
                    else if (Skills.element[skillIndex] > 0
                            && PetState.party[0].elements[Skills.element[skillIndex] - 1] <= 0) {
                        // Skills.element counts from 1, with 0 meaning no element: element 2
                        // requires elements[1] > 0.
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "人物属性不适";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } else if (Util.contains(PetState.party[0].skillIds,
                            App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][0])) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "技能已学会";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    }
                } else {
                    if (Player.money < App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][1]) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "金钱不够";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } /* 宠物等级不够 */
                    else if (Player.pets[PetState.petCursor + PetState.petTop - 1].stats[0] < Skills.minLevel[skillIndex]) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "等级不够";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } /* 宠物与技能的属性不匹配 */
                    else if (Skills.element[skillIndex] > 0
                            && Player.pets[PetState.petCursor + PetState.petTop - 1].elements[Skills.element[skillIndex] - 1] <= 0) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "宠物属性不适";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } else if (Util.contains(Player.pets[PetState.petCursor
                            + PetState.petTop - 1].skillIds,
                            App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][0])) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "技能已学会";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    } /* 技能数已达宠物上限 */
                    else if (Player.pets[PetState.petCursor + PetState.petTop - 1].skillIds.length >= 
                            Player.pets[PetState.petCursor + PetState.petTop - 1].stats[12]) {
                        App.instance.game.petScreen.message = null;
                        App.instance.game.petScreen.message = "技能数已达上限";

                        canLearn = false;
                        App.instance.game.petScreen.learnStep = 4;
                    }
                }

                /* 符合条件就进入确认 */
                if (canLearn) {
                    App.instance.game.petScreen.learnStep=3;
                }
            } else if (key == Keys.rightSoft) {
                PetState.petCursor = 0;
                PetState.petTop = 0;
                App.instance.game.petScreen.learnStep = 1;
            } else if (key == 6) {
                if (PetState.petCursor < PetState.petRows - 1) {
                    if (PetState.petTop + PetState.petCursor < count - 1) {
                        PetState.petCursor++;
                    }
                } else {
                    if (PetState.petCursor == PetState.petRows - 1
                            && PetState.petTop + PetState.petCursor < count - 1) {
                        PetState.petTop++;
                    }
                }
            } else if (key == 1) {
                if (PetState.petCursor > 0) {
                    PetState.petCursor--;
                } else {
                    if (PetState.petCursor == 0 && PetState.petTop > 0) {
                        PetState.petTop--;
                    }
                }
            }
        } else
        if (App.instance.game.petScreen.learnStep == 4) {
            App.instance.game.petScreen.learnStep = 2;
        } else if (App.instance.game.petScreen.learnStep == 3) {
            if (key == 8 || key == Keys.leftSoft) {
                // Money is taken only here, on confirmation; the earlier step only compares it.
                Player.money -= App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][1];

                if (PetState.petCursor + PetState.petTop == 0) // 学人物本身
                {
                    Player.teachHero(PetState.party[0],
                            App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][0]);
                } // 学宠物
                else {
                    Player.teachPet(Player.pets[PetState.petCursor
                            + PetState.petTop - 1],
                            App.instance.game.petScreen.shopItems[PetState.shopTop + PetState.shopCursor][0]);
                }

                App.instance.game.petScreen.message = null;
                App.instance.game.petScreen.message = "操作成功";
                App.instance.game.petScreen.learnStep = 4;
            } else if (key == Keys.rightSoft) {
                App.instance.game.petScreen.learnStep = 2;
            }
        }
    }

    /**
     * 物品数量变化后修正选中项与滚动位置，列表为空时回到类别选择
     */
    private static void adjustScroll(short count) {
        // Nothing is adjusted once the pet screen has been dropped.
        if (App.instance.game.petScreen == null) {
            return;
        }
        // After a removal, if the grid is scrolled and exactly two rows of items remain from
        // itemTop, it scrolls up one row: itemCols 3, itemTop 3 and count 9 give 9 - 3 = 6, so
        // itemTop becomes 0. The cursor steps back only once, when it now points past the end.
        if (PetState.itemIndex > 0) {
            if (PetState.itemTop > 0 && count - PetState.itemTop == 2 * PetState.itemCols) {
                PetState.itemTop -= PetState.itemCols;
            }
            if (PetState.itemIndex > 0 && PetState.itemIndex > count - 1) {
                PetState.itemIndex--;
            }
        } else {
            PetState.itemIndex = 0;
        }
        // An empty list returns to category selection.
        if (count == 0) {
            App.instance.game.petScreen.subState = 14;
        }
    }
    
}
