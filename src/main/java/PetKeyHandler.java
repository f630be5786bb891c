/*
 * Turns key codes into changes of the pet-mode menus: the main menu, party points and hero element
 * allocation, equipment and skill lists, the pet list and its actions, the inventory with use,
 * discard and sale, item targets, settings and saving, the item shop, tasks, gem socketing and the
 * skill shop. handleKey is the entry point; it routes by shopMenu.displayMode and hands windows 4,
 * 9 and 10 to handleBagKey, handleSocketKey and handleSkillKey. All of them read and write the
 * shared screen object GameCanvas.instance.scene.shopMenu, static cursor and list fields in
 * FusionScreen, and the inventory and party in GameSaveData. releaseResources tears the screen
 * down and adjustScroll repairs the inventory grid after items disappear. No code may read
 * shopMenu after releaseResources has run in the same key press.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Every handler here is static and works only on shared state, so a key press leaves its effects
 * in shopMenu, FusionScreen and GameSaveData and nothing in an instance of this class.
 */
public class PetKeyHandler{
    int value;
    String text;
    boolean flag;

    /**
     * 处理宠物模式下的按键
     */
    public static void handleKey(int key) {
        // Keys outside mode 2 are ignored. Dispatch goes by shopMenu.displayMode, and inside a
        // window subMode, actionMode, skillShopStep or socketPage picks the page. Across the
        // handlers, key 8 and the left soft key confirm, the right soft key backs out, keys 1 and 6
        // move up and down, and keys 2 and 5 lower and raise a value.
        if (GameCanvas.instance.scene.state != 2)
            return; // 不在Pet模式
        // With no screen there is nothing to route keys to; subState is set to 1, the same value
        // releaseResources() leaves.
        if (GameCanvas.instance.scene.shopMenu == null) {
            GameCanvas.instance.scene.subState = 1;
            return;
        }
        // Runs on each key that reaches a window, after the null check above and before any
        // handler can load new images such as the pet sprite of the pet view.
        Images.clearCache();
        // Windows 1 to 10 have cases; a displayMode outside that range consumes the key and
        // changes nothing.
        switch (GameCanvas.instance.scene.shopMenu.displayMode) {
            case 1:// Pet main menu
            {
                // 退出Pet模式，回到模式选择
                if (key == Keys.rightSoft) {
                    // releaseResources() nulls shopMenu, so nothing after it in a branch may read
                    // the screen; the mode menu opens last.
                    releaseResources();
                    // The mode menu opens only after releaseResources has nulled shopMenu and set
                    // subState to 1, so setMode is the last step of this key press.
                    GameCanvas.instance.scene.npcManager.setMode(0); // 模式选择
                } else if (key == 1) {
                    GameCanvas.instance.scene.shopMenu.movePrevious();
                } else if (key == 6) {
                    GameCanvas.instance.scene.shopMenu.moveNext();
                } else if (key == 8 || key == Keys.leftSoft) {
                    // Enter hands the highlighted entry to applyMenuSelection, which decides the
                    // next window; this case itself only moves the cursor or leaves the mode.
                    GameCanvas.instance.scene.shopMenu.applyMenuSelection();
                }
                break;
            }
            case 2:
            {
                // Option menu of window 2: option 0 opens the equipment list (subMode 8), 1 the
                // point page (subMode 2) and 2 the skill list (subMode 15).
                if (GameCanvas.instance.scene.shopMenu.subMode == 1) {
                    // Keys other than enter only cycle activeTab through the three options or, on
                    // the right soft key, return to window 1 with activeTab left as it was.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == 2) {
                            // Decrement, then wrap: 0 becomes -1 and is replaced by 2. Key 5
                            // mirrors this, so 2 becomes 3 and then 0.
                            GameCanvas.instance.scene.shopMenu.activeTab = --GameCanvas.instance.scene.shopMenu.activeTab < 0 ? (byte) 2 : GameCanvas.instance.scene.shopMenu.activeTab;
                        } else if (key == 5) {
                            GameCanvas.instance.scene.shopMenu.activeTab = ++GameCanvas.instance.scene.shopMenu.activeTab > 2 ? (byte) 0 : GameCanvas.instance.scene.shopMenu.activeTab;
                        } else if (key == Keys.rightSoft) {
                            GameCanvas.instance.scene.shopMenu.displayMode = 1;
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.activeTab == 0) {
                        // The equipment tables are loaded before loadWeaponWords, and equipSlot
                        // and listRows are set before subMode changes, so page 8 opens with a
                        // fresh cursor and three visible rows.
                        Equipment.loadTables();
                        GameCanvas.instance.scene.shopMenu.loadWeaponWords();
                        GameCanvas.instance.scene.shopMenu.equipSlot = 0;
                        FusionScreen.listRows = 3;
                        GameCanvas.instance.scene.shopMenu.subMode = 8;
                    } else if (GameCanvas.instance.scene.shopMenu.activeTab == 1) {
                        // activeTab doubles as the cursor of the point page, so it is reset to 0
                        // when that page opens and set back to 1 when it closes, which leaves the
                        // option menu on the point entry.
                        GameCanvas.instance.scene.shopMenu.activeTab = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 2;
                    } else if (GameCanvas.instance.scene.shopMenu.activeTab == 2) {
                        // The skill list opens with three rows, cursor and window at the top,
                        // skill tables loaded and skillPage 1 before subMode switches to 15.
                        FusionScreen.listRows = 3;
                        GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                        GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                        MonsterData.loadTables();
                        GameCanvas.instance.scene.shopMenu.subMode = 15;
                        FusionScreen.skillPage = 1;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 2) {
                    // The point page has two uses. Normally it edits the party's points. While
                    // allocatingElements, it splits heroElements during hero creation, and
                    // elementsLeft counts what is left to place. activeTab picks one of four entries
                    // and wraps within 0..3.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            // Backing out first restores the points to their earlier values, so
                            // unconfirmed changes are dropped; only enter reaches commitStats.
                            FusionScreen.addPendingToBank(FusionScreen.heroes);
                            // Outside hero creation, backing out returns to the option menu
                            // (subMode 1) with activeTab 1, the entry that opened this page.
                            if (!GameCanvas.instance.scene.creatingHero && !GameCanvas.instance.scene.allocatingElements) {
                                GameCanvas.instance.scene.shopMenu.activeTab = 1;
                                GameCanvas.instance.scene.shopMenu.subMode = 1;
                            } else if (GameCanvas.instance.scene.allocatingElements) {
                                // Hero creation cannot finish while elementsLeft > 0; every point
                                // must be placed first.
                                if (GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                    GameCanvas.instance.scene.shopMenu.setPrompt("还有元素点，请把元素点加完!", (short) 10);
                                } else {
                                    // The hero takes the heroElements array object itself;
                                    // assigning an array copies no elements. Resources are then
                                    // released and both creation flags cleared before mode menu 5
                                    // opens. The enter branch below repeats these steps, so keep
                                    // the two in step.
                                    GameSaveData.roles[0].actionIds = GameCanvas.instance.scene.shopMenu.heroElements;
                                    releaseResources();
                                    GameCanvas.instance.scene.creatingHero = false;
                                    GameCanvas.instance.scene.allocatingElements = false;
                                    GameCanvas.instance.scene.npcManager.setMode(5);
                                }
                            } else {
                                // Here creatingHero is set but allocatingElements is not, so the
                                // screen is released and mode menu 5 opens without heroElements
                                // being handed to the hero.
                                releaseResources();
                                GameCanvas.instance.scene.creatingHero = false;
                                GameCanvas.instance.scene.allocatingElements = false;
                                GameCanvas.instance.scene.npcManager.setMode(5);
                            }
                        } else if (key == 1) {
                            // activeTab wraps over the four entries: up from 0 gives 3, and down
                            // from 3 gives 0.
                            GameCanvas.instance.scene.shopMenu.activeTab = --GameCanvas.instance.scene.shopMenu.activeTab < 0 ? (byte) 3 : GameCanvas.instance.scene.shopMenu.activeTab;
                        } else if (key == 6) {
                            GameCanvas.instance.scene.shopMenu.activeTab = ++GameCanvas.instance.scene.shopMenu.activeTab > 3 ? (byte) 0 : GameCanvas.instance.scene.shopMenu.activeTab;
                        } else if (key == 2) {
                            if (GameCanvas.instance.scene.allocatingElements) {
                                // While allocating, key 2 takes one point back from the chosen
                                // element into elementsLeft, and never lowers an element below 0.
                                if (GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab] > 0) {
                                    GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]--;
                                    GameCanvas.instance.scene.shopMenu.elementsLeft++;
                                }
                            } else {
                                // Outside allocation, keys 2 and 5 go to movePrevious and moveNext
                                // instead of changing element points.
                                GameCanvas.instance.scene.shopMenu.movePrevious();
                            }
                        } else if (key == 5) {
                            if (GameCanvas.instance.scene.allocatingElements) {
                                // Key 5 adds one point from elementsLeft under a pairing rule. The
                                // four elements form a ring 0-1-2-3-0, and points may sit on at
                                // most two elements that are neighbours on that ring. With none
                                // placed, any element may take the point. With one placed, only
                                // that element or its two neighbours may. With two placed, only
                                // those two may. Example: {2,0,0,0} accepts a point on 1 or 3 but
                                // not on 2; after {2,1,0,0} only 0 and 1 can grow.
                                byte[] points = GameCanvas.instance.scene.shopMenu.heroElements;
                                // 已分配过点数的元素下标
                                byte[] positive = null;
                                // positive stays null while no element holds points;
                                // TextUtil.append is given a null start on the first match.
                                for (int index = 0; index < points.length; index++) {
                                    if (points[index] > 0) {
                                        positive = TextUtil.append(positive, index);
                                    }
                                }
                                // No element holds points yet, so the highlighted element may take
                                // the first point, as long as elementsLeft is above 0.
                                if (positive == null) {
                                    if (GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                        GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                        GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                    }
                                } else if (positive.length == 1) {
                                    // The element that already holds points may keep growing while
                                    // elementsLeft lasts.
                                    if (GameCanvas.instance.scene.shopMenu.activeTab == positive[0]) {
                                        if (GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                            GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                            GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                        }
                                    } else if (positive[0] == 0) {
                                        // The neighbours of 0 on the ring are 1 and 3; the branches
                                        // below list the neighbours of 1, 2 and 3 the same way.
                                        if ((GameCanvas.instance.scene.shopMenu.activeTab == 1 || GameCanvas.instance.scene.shopMenu.activeTab == 3)
                                                && GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                            GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                            GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                        }
                                    } else if (positive[0] == 1) {
                                        if ((GameCanvas.instance.scene.shopMenu.activeTab == 0 || GameCanvas.instance.scene.shopMenu.activeTab == 2)
                                                && GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                            GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                            GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                        }
                                    } else if (positive[0] == 2) {
                                        if ((GameCanvas.instance.scene.shopMenu.activeTab == 1 || GameCanvas.instance.scene.shopMenu.activeTab == 3)
                                                && GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                            GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                            GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                        }
                                    } else if (positive[0] == 3
                                            && (GameCanvas.instance.scene.shopMenu.activeTab == 2 || GameCanvas.instance.scene.shopMenu.activeTab == 0)
                                            && GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                        GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                        GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                    }
                                } else if (positive.length == 2
                                        && (GameCanvas.instance.scene.shopMenu.activeTab == positive[0] || GameCanvas.instance.scene.shopMenu.activeTab == positive[1])
                                        && GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                                    GameCanvas.instance.scene.shopMenu.heroElements[GameCanvas.instance.scene.shopMenu.activeTab]++;
                                    GameCanvas.instance.scene.shopMenu.elementsLeft--;
                                }
                            } else {
                                GameCanvas.instance.scene.shopMenu.moveNext();
                            }
                        }
                    } else if (GameCanvas.instance.scene.allocatingElements) {
                        // Enter during allocation behaves like the right soft key: it refuses with
                        // the prompt while points remain and otherwise stores heroElements,
                        // releases the screen and opens mode menu 5.
                        if (GameCanvas.instance.scene.shopMenu.elementsLeft > 0) {
                            GameCanvas.instance.scene.shopMenu.setPrompt("还有元素点，请把元素点加完!", (short) 10);
                        } else {
                            GameSaveData.roles[0].actionIds = GameCanvas.instance.scene.shopMenu.heroElements;
                            releaseResources();
                            GameCanvas.instance.scene.creatingHero = false;
                            GameCanvas.instance.scene.allocatingElements = false;
                            GameCanvas.instance.scene.npcManager.setMode(5);
                        }
                    } else {
                        // Outside allocation, enter keeps the changes through commitStats instead
                        // of restoring them.
                        GameCanvas.instance.scene.shopMenu.activeTab = 0;
                        FusionScreen.commitStats(FusionScreen.heroes);
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 8) {
                    // Equipment list (subMode 8). Enter moves to selection page 9 with nothing
                    // marked: highlightIndex, equipIndex and innerScroll are all -1.
                    if (key != 8 && key != Keys.leftSoft) {
                        // Backing out returns to the option menu with activeTab 0 and the list
                        // window scrolled back to the top.
                        if (key == Keys.rightSoft) {
                            GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                            GameCanvas.instance.scene.shopMenu.activeTab = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 1;
                        } else if (key == 1) {
                            GameCanvas.instance.scene.shopMenu.movePrevious();
                        } else if (key == 6) {
                            GameCanvas.instance.scene.shopMenu.moveNext();
                        }
                    } else {
                        GameCanvas.instance.scene.shopMenu.subMode = 9;
                        FusionScreen.highlightIndex = -1;
                        FusionScreen.equipIndex = -1;
                        GameCanvas.instance.scene.shopMenu.innerScroll = -1;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 9) {
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            // Backing out of page 9 clears descriptionBuilt and the marks, so page
                            // 8 starts without a selection.
                            GameCanvas.instance.scene.shopMenu.descriptionBuilt = false;
                            GameCanvas.instance.scene.shopMenu.subMode = 8;
                            FusionScreen.highlightIndex = -1;
                            FusionScreen.equipIndex = -1;
                            GameCanvas.instance.scene.shopMenu.innerScroll = -1;
                        } else if (key == 1) {
                            GameCanvas.instance.scene.shopMenu.movePrevious();
                        } else if (key == 6) {
                            GameCanvas.instance.scene.shopMenu.moveNext();
                        }
                    } else {
                        // Enter lets swapEquipment act on the current marks first, then returns to
                        // page 8 with the marks cleared as they were on entry.
                        GameCanvas.instance.scene.shopMenu.swapEquipment();
                        GameCanvas.instance.scene.shopMenu.subMode = 8;
                        FusionScreen.highlightIndex = -1;
                        FusionScreen.equipIndex = -1;
                        GameCanvas.instance.scene.shopMenu.innerScroll = -1;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 15) {
                    // With no skills on heroes[0], any key returns to the option menu and resets
                    // skillCursor.
                    if (FusionScreen.heroes[0].skills == null) {
                        GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 1;
                    } else if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                        GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 1;
                    } else if (key == 6) {
                        // Scrolling down advances cursorOffset only when the list is longer than
                        // listRows and the cursor sits on the last visible row, so the cursor
                        // stays inside the window. Example: with 5 skills and 3 rows, cursorOffset 0 and
                        // skillCursor 2 become cursorOffset 1 and skillCursor 3.
                        if (GameCanvas.instance.scene.shopMenu.skillCursor < FusionScreen.heroes[0].skills.length - 1
                                && FusionScreen.heroes[0].skills.length > FusionScreen.listRows
                                && GameCanvas.instance.scene.shopMenu.skillCursor - GameCanvas.instance.scene.shopMenu.cursorOffset == FusionScreen.listRows - 1) {
                            GameCanvas.instance.scene.shopMenu.cursorOffset++;
                        }
                        // From the last skill, down wraps to the first and resets the window: with
                        // 5 skills, skillCursor 4 becomes skillCursor 0 and cursorOffset 0.
                        if (GameCanvas.instance.scene.shopMenu.skillCursor < FusionScreen.heroes[0].skills.length - 1) {
                            GameCanvas.instance.scene.shopMenu.skillCursor++;
                        } else {
                            GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                            GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                        }
                    } else if (key == 1) {
                        // Scrolling up mirrors this: cursorOffset drops only while the cursor is on the
                        // first visible row.
                        if (GameCanvas.instance.scene.shopMenu.skillCursor > 0
                                && FusionScreen.heroes[0].skills.length > FusionScreen.listRows
                                && GameCanvas.instance.scene.shopMenu.skillCursor == GameCanvas.instance.scene.shopMenu.cursorOffset) {
                            // Example: 5 skills, 3 rows, skillCursor 2 and cursorOffset 2 become
                            // cursorOffset 1 and skillCursor 1, so the cursor stays on the top
                            // visible row.
                            GameCanvas.instance.scene.shopMenu.cursorOffset--;
                        }
                        if (GameCanvas.instance.scene.shopMenu.skillCursor > 0) {
                            GameCanvas.instance.scene.shopMenu.skillCursor--;
                        } else {
                            // Wrapping up from row 0 puts the cursor on the last skill and the
                            // window at the end: 5 skills and 3 rows give skillCursor 4 and
                            // cursorOffset 2, while 2 skills keep cursorOffset at 0.
                            GameCanvas.instance.scene.shopMenu.skillCursor = FusionScreen.heroes[0].skills.length - 1;
                            GameCanvas.instance.scene.shopMenu.cursorOffset = (byte) Math.max(0, FusionScreen.heroes[0].skills.length - FusionScreen.listRows);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Pet list window. The chosen pet is always FusionScreen.pets[selectedRow + scrollOffset]:
                // scrollOffset is the first visible pet and selectedRow the row within the visibleRows visible
                // rows.
                if (FusionScreen.pets == null) {
                    // Without a pet list any key returns to the main menu.
                    GameCanvas.instance.scene.shopMenu.displayMode = 1;
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 11) {
                    // Any key closes the message page and returns to the pet list.
                    GameCanvas.instance.scene.shopMenu.subMode = 3;
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 3) {
                    if (key == 8 || key == Keys.leftSoft) {
                        // Enter opens the action menu for the pet at selectedRow + scrollOffset;
                        // the right soft key returns to the main menu.
                        GameCanvas.instance.scene.shopMenu.subMode = 4;
                    } else if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.displayMode = 1;
                    } else if (key == 6) {
                        // Down moves the cursor within the visible rows, then scrolls scrollOffset once
                        // the cursor is on the last row; both stop at the last pet.
                        if (FusionScreen.selectedRow < FusionScreen.visibleRows - 1) {
                            // Example: 5 pets and 3 visible rows: at scrollOffset 2 and
                            // selectedRow 2 the cursor is on pet 4, the last one, so down changes
                            // nothing more.
                            if (FusionScreen.scrollOffset + FusionScreen.selectedRow < FusionScreen.pets.length - 1) {
                                FusionScreen.selectedRow++;
                            }
                        } else if (FusionScreen.selectedRow == FusionScreen.visibleRows - 1
                                && FusionScreen.scrollOffset + FusionScreen.selectedRow < FusionScreen.pets.length - 1) {
                            FusionScreen.scrollOffset++;
                        }
                    } else if (key == 1) {
                        // Up moves the cursor to the top row first and then scrolls the window
                        // back one pet at a time until scrollOffset reaches 0.
                        if (FusionScreen.selectedRow > 0) {
                            FusionScreen.selectedRow--;
                        } else if (FusionScreen.selectedRow == 0 && FusionScreen.scrollOffset > 0) {
                            FusionScreen.scrollOffset--;
                        }
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 4) {
                    // Action menu for the chosen pet; petAction wraps within 0..4.
                    if (key != 8 && key != Keys.leftSoft) {
                        if (key == Keys.rightSoft) {
                            // Backing out resets petAction, so the action menu reopens on its
                            // first entry.
                            GameCanvas.instance.scene.shopMenu.petAction = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 3;
                        } else if (key == 6) {
                            // petAction wraps in both directions: down from 4 gives 0 and up from
                            // 0 gives 4.
                            GameCanvas.instance.scene.shopMenu.petAction++;
                            if (GameCanvas.instance.scene.shopMenu.petAction > 4) {
                                GameCanvas.instance.scene.shopMenu.petAction = 0;
                            }
                        } else if (key == 1) {
                            GameCanvas.instance.scene.shopMenu.petAction--;
                            if (GameCanvas.instance.scene.shopMenu.petAction < 0) {
                                GameCanvas.instance.scene.shopMenu.petAction = 4;
                            }
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.petAction == 0) {
                        // 查看宠物
                        GameCanvas.instance.scene.shopMenu.petSprite = null;
                        // The image is loaded for the chosen pet every time; the text table is
                        // parsed only on first use and then kept in FusionScreen.petTraits.
                        GameCanvas.instance.scene.shopMenu.petSprite = Images.loadPet(FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].petType);
                        if (FusionScreen.petTraits == null) {
                            FusionScreen.petTraits = TextUtil.parseTable(TextUtil.readText("/bin/petxg.bin"), "petxg", "end", null, "\t");
                        }
                        // subMode 10 shows the pet; only the right soft key leaves it, back to the
                        // action menu.
                        GameCanvas.instance.scene.shopMenu.subMode = 10;
                    } else if (GameCanvas.instance.scene.shopMenu.petAction == 1) {
                        // 宠物技能
                        if ((FusionScreen.skillEntries = FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].skills) != null) {
                            GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                            GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                            MonsterData.loadTables();
                            FusionScreen.skillPage = 1;
                            GameCanvas.instance.scene.shopMenu.subMode = 13;
                        } else {
                            // Message pages set description and switch to subMode 11, which the
                            // next key of any kind closes.
                            GameCanvas.instance.scene.shopMenu.description = null;
                            GameCanvas.instance.scene.shopMenu.description = "没有学会技能";
                            GameCanvas.instance.scene.shopMenu.subMode = 11;
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.petAction == 2) {
                        // 参战 / 休息
                        if (GameSaveData.partyPetCount <= 0) {
                            if (FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].inParty) {
                                FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].inParty = false;
                                // partyPetCount is decremented and then clamped, so it never ends
                                // below 0.
                                if (--GameSaveData.partyPetCount < 0) {
                                    GameSaveData.partyPetCount = 0;
                                }
                            } else {
                                FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].inParty = true;
                                GameSaveData.partyPetCount++;
                            }
                            // Only the changed pet is passed to mergePetSaves; the list page
                            // follows with petAction reset.
                            GameSaveData.mergePetSaves(new LevelBuffer[]{FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset]});
                            GameCanvas.instance.scene.shopMenu.petAction = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 3;
                        } else if (FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].inParty) {
                            FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].inParty = false;
                            if (--GameSaveData.partyPetCount < 0) {
                                GameSaveData.partyPetCount = 0;
                            }
                            GameSaveData.mergePetSaves(new LevelBuffer[]{FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset]});
                            GameCanvas.instance.scene.shopMenu.petAction = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 3;
                        } else {
                            GameCanvas.instance.scene.shopMenu.description = null;
                            GameCanvas.instance.scene.shopMenu.description = "最大参战数量已达1个";
                            GameCanvas.instance.scene.shopMenu.subMode = 11;
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.petAction == 3) {
                        // subMode 12 asks to confirm releasing the pet before anything is removed.
                        GameCanvas.instance.scene.shopMenu.subMode = 12;
                    } else if (GameCanvas.instance.scene.shopMenu.petAction == 4 && (key == 8 || key == Keys.leftSoft)) {
                        // 宠物改名
                        if (GameCanvas.instance.scene.shopMenu.renameForm == null) {
                            GameCanvas.instance.scene.shopMenu.renameForm = new Form("输入宠物名称");
                            GameCanvas.instance.scene.shopMenu.nameField = new TextField("可输入4位中文昵称:", "", 4, 0);
                            GameCanvas.instance.scene.shopMenu.renameForm.append(GameCanvas.instance.scene.shopMenu.nameField);
                            GameCanvas.instance.scene.shopMenu.renameForm.addCommand(new Command("确定", 4, 1));
                            GameCanvas.instance.scene.shopMenu.renameForm.addCommand(new Command("返回", 2, 1));
                            GameCanvas.instance.scene.shopMenu.renameForm.setCommandListener(GameCanvas.instance.scene.shopMenu);
                        }
                        // The form is shown through switchTo on every rename, whether it was just
                        // built or reused.
                        GameCanvas.instance.switchTo(GameCanvas.instance.scene.shopMenu.renameForm);
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 10) {
                    if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.subMode = 4;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 11) {
                    GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                    GameCanvas.instance.scene.shopMenu.petAction = 0;
                    GameCanvas.instance.scene.shopMenu.subMode = 3;
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 13) {
                    // If the skill list is gone, any key returns to the action menu with cursor
                    // and window reset.
                    if (FusionScreen.skillEntries == null) {
                        GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                        GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 4;
                    } else if (FusionScreen.skillPage == 1) {
                        if (key == 8 || key == Keys.leftSoft) {
                            // Enter asks to forget the highlighted skill by switching to skillPage
                            // 2; nothing is removed until that page is confirmed.
                            FusionScreen.skillPage = 2;
                        } else if (key == Keys.rightSoft) {
                            GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                            GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 4;
                        } else if (key == 6) {
                            // Same scrolling rule as the hero's skill list (subMode 15), applied
                            // to skillEntries.
                            if (GameCanvas.instance.scene.shopMenu.skillCursor < FusionScreen.skillEntries.length - 1
                                    && FusionScreen.skillEntries.length > FusionScreen.listRows
                                    && GameCanvas.instance.scene.shopMenu.skillCursor - GameCanvas.instance.scene.shopMenu.cursorOffset == FusionScreen.listRows - 1) {
                                GameCanvas.instance.scene.shopMenu.cursorOffset++;
                            }
                            if (GameCanvas.instance.scene.shopMenu.skillCursor < FusionScreen.skillEntries.length - 1) {
                                GameCanvas.instance.scene.shopMenu.skillCursor++;
                            } else {
                                GameCanvas.instance.scene.shopMenu.skillCursor = 0;
                                GameCanvas.instance.scene.shopMenu.cursorOffset = 0;
                            }
                        } else if (key == 1) {
                            if (GameCanvas.instance.scene.shopMenu.skillCursor > 0
                                    && FusionScreen.skillEntries.length > FusionScreen.listRows
                                    && GameCanvas.instance.scene.shopMenu.skillCursor == GameCanvas.instance.scene.shopMenu.cursorOffset) {
                                GameCanvas.instance.scene.shopMenu.cursorOffset--;
                            }
                            if (GameCanvas.instance.scene.shopMenu.skillCursor > 0) {
                                GameCanvas.instance.scene.shopMenu.skillCursor--;
                            } else {
                                GameCanvas.instance.scene.shopMenu.skillCursor = FusionScreen.skillEntries.length - 1;
                                GameCanvas.instance.scene.shopMenu.cursorOffset = (byte) Math.max(0, FusionScreen.skillEntries.length - FusionScreen.listRows);
                            }
                        }
                    } else if (FusionScreen.skillPage == 2) {
                        // 确认遗忘技能
                        if (key == 8 || key == Keys.leftSoft) {
                            // The skill to forget is skillEntries[skillCursor]; skillCursor indexes
                            // the whole list, not the visible window.
                            GameSaveData.removePetSkill(FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset],
                                    FusionScreen.skillEntries[GameCanvas.instance.scene.shopMenu.skillCursor].id);
                            // After removal, the window and the cursor each step back one row
                            // where they can, and skillEntries is read again from the pet so the list
                            // matches what removePetSkill left.
                            if (GameCanvas.instance.scene.shopMenu.cursorOffset > 0) {
                                // Example: forgetting skill 3 of 5 with cursorOffset 1 leaves
                                // skillCursor 2 and cursorOffset 0.
                                GameCanvas.instance.scene.shopMenu.cursorOffset--;
                            }
                            if (GameCanvas.instance.scene.shopMenu.skillCursor > 0) {
                                GameCanvas.instance.scene.shopMenu.skillCursor--;
                            }
                            FusionScreen.skillEntries = FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].skills;
                            FusionScreen.skillPage = 1;
                        } else if (key == Keys.rightSoft) {
                            // Backing out of the confirmation keeps the cursor on the same skill.
                            FusionScreen.skillPage = 1;
                        }
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 12) {
                    // 确认抛弃宠物
                    if (key == 8 || key == Keys.leftSoft) {
                        // After releaseSelectedPet, the result message goes to subMode 11, whose
                        // next key returns to the pet list.
                        FusionScreen.releaseSelectedPet();
                        GameCanvas.instance.scene.shopMenu.petAction = 0;
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "操作成功,宠物已抛弃";
                        GameCanvas.instance.scene.shopMenu.subMode = 11;
                    } else if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.subMode = 4;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subMode == 16) {
                    // 确认新名称
                    if (key == 8 || key == Keys.leftSoft) {
                        // Confirming writes newPetName to the chosen pet and drops the form, field
                        // and name, so the next rename builds a fresh form; the whole pet list is
                        // then saved.
                        FusionScreen.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset].name = GameCanvas.instance.scene.shopMenu.newPetName;
                        GameCanvas.instance.scene.shopMenu.nameField = null;
                        GameCanvas.instance.scene.shopMenu.renameForm = null;
                        GameCanvas.instance.scene.shopMenu.newPetName = null;
                        GameSaveData.mergePetSaves(FusionScreen.pets);
                        GameCanvas.instance.scene.shopMenu.petAction = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 3;
                    } else if (key == Keys.rightSoft) {
                        // Backing out of the confirmation reopens the same form object; nothing in
                        // this branch resets its field.
                        GameCanvas.instance.switchTo(GameCanvas.instance.scene.shopMenu.renameForm);
                    }
                }
                break;
            }
            case 4:
            {
                // descriptionBuilt is cleared before every inventory key; window 9 does the same.
                GameCanvas.instance.scene.shopMenu.descriptionBuilt = false;
                handleBagKey(key);
                break;
            }
            case 5:// 选择使用物品的目标
            {
                // Target list for using an item. Row 0 stands for the party and row n for
                // FusionScreen.pets[n - 1]; targetCount bounds the list.
                if (key != 8 && key != Keys.leftSoft) {
                    // Down moves within targetCount rows the same way as the pet list: cursor
                    // first, then the window once the cursor is on the last visible row.
                    if (key == 6) {
                        if (FusionScreen.selectedRow < FusionScreen.visibleRows - 1) {
                            if (FusionScreen.scrollOffset + FusionScreen.selectedRow < GameCanvas.instance.scene.shopMenu.targetCount - 1) {
                                FusionScreen.selectedRow++;
                            }
                        } else if (FusionScreen.selectedRow == FusionScreen.visibleRows - 1
                                && FusionScreen.scrollOffset + FusionScreen.selectedRow < GameCanvas.instance.scene.shopMenu.targetCount - 1) {
                            FusionScreen.scrollOffset++;
                        }
                    } else if (key == 1) {
                        if (FusionScreen.selectedRow > 0) {
                            FusionScreen.selectedRow--;
                        } else if (FusionScreen.selectedRow == 0 && FusionScreen.scrollOffset > 0) {
                            FusionScreen.scrollOffset--;
                        }
                    } else if (key == Keys.rightSoft) {
                        // Backing out returns to the item grid of window 4 with the target list
                        // scrolled back to the top.
                        FusionScreen.scrollOffset = 0;
                        FusionScreen.selectedRow = 0;
                        GameCanvas.instance.scene.shopMenu.displayMode = 4;
                        GameCanvas.instance.scene.shopMenu.subMode = 5;
                    }
                } else {
                    // itemSlot is the inventory row whose id equals the recovery item under
                    // bagCursor; if none matches it stays 0 and row 0 is used.
                    short itemSlot = 0;
                    for (int index = 0; index < GameSaveData.items.length; index++) {
                        if (FusionScreen.recoveryItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                            itemSlot = (short) index;
                            break;
                        }
                    }
                    // Row 0 sends the item to the heroes listed in targetHeroes, gathered into a
                    // Unit array that stays null when targetHeroes is null or empty. Every other
                    // row uses the item on one pet.
                    if (FusionScreen.scrollOffset + FusionScreen.selectedRow > 0) {
                        // Example: scrollOffset 1 and selectedRow 1 give row 2, which is
                        // FusionScreen.pets[1].
                        GameSaveData.useItemOnPet(FusionScreen.pets[FusionScreen.scrollOffset + FusionScreen.selectedRow - 1], GameSaveData.items[itemSlot][0]);
                    } else if (GameSaveData.items != null) {
                        Vector vector = new Vector();
                        for (int index = 0; GameCanvas.instance.scene.shopMenu.targetHeroes != null
                                && index < GameCanvas.instance.scene.shopMenu.targetHeroes.length; index++) {
                            vector.addElement(FusionScreen.heroes[GameCanvas.instance.scene.shopMenu.targetHeroes[index]]);
                        }
                        Unit[] heroes = null;
                        if (vector.size() > 0) {
                            heroes = new Unit[vector.size()];
                            vector.copyInto(heroes);
                        }
                        FusionScreen.applyAndRefresh(heroes, GameSaveData.items[itemSlot][0]);
                    }
                    // After either use, the target list is reset, the item lists and then the
                    // counts are rebuilt, the grid reopens, and adjustScroll moves the cursor back
                    // if the recovery count shrank.
                    FusionScreen.scrollOffset = 0;
                    FusionScreen.selectedRow = 0;
                    FusionScreen.resetItemLists();
                    FusionScreen.updateCounts();
                    GameCanvas.instance.scene.shopMenu.displayMode = 4;
                    GameCanvas.instance.scene.shopMenu.subMode = 5;
                    adjustScroll(FusionScreen.recoveryCount);
                }
                break;
            }
            case 6:// Setting
            {
                if (key != 8 && key != Keys.leftSoft) {
                    if (key == Keys.rightSoft) {
                        // slotFlag is cleared before the page is checked; it is set again when the
                        // slot page finds an existing progress store or when a save is made.
                        GameSaveData.slotFlag = false;
                        // Backing out of slots or help returns to the menu and resets the help
                        // scroll; backing out of the menu leaves the window. slotFlag is cleared
                        // in both cases.
                        if (GameCanvas.instance.scene.shopMenu.subScreenMode != 3 && GameCanvas.instance.scene.shopMenu.subScreenMode != 4) {
                            GameCanvas.instance.scene.shopMenu.displayMode = 1;
                        } else {
                            GameCanvas.instance.scene.shopMenu.helpScroll = 0;
                            GameCanvas.instance.scene.shopMenu.subScreenMode = 0;
                        }
                    } else if (key == 1) {
                        // saveSlot stays within 0..rmsCount - 1 and does not wrap at either end.
                        if (GameCanvas.instance.scene.shopMenu.subScreenMode == 3) {
                            if (GameCanvas.instance.scene.shopMenu.saveSlot > 0) {
                                GameCanvas.instance.scene.shopMenu.saveSlot--;
                            }
                        } else if (GameCanvas.instance.scene.shopMenu.subScreenMode == 4) {
                            // helpScroll is a pixel offset that is 0 or negative and moves by one
                            // line height (lineHeight + 1); scrolling up stops at 0.
                            if (GameCanvas.instance.scene.shopMenu.helpScroll < 0) {
                                // Example: with lineHeight 12, up moves helpScroll from -26 to -13
                                // and then to 0, where it stops.
                                GameCanvas.instance.scene.shopMenu.helpScroll += TextUtil.lineHeight + 1;
                            }
                        } else if (GameCanvas.instance.scene.shopMenu.selectedButton > 0) {
                            GameCanvas.instance.scene.shopMenu.selectedButton--;
                        }
                    } else if (key == 6) {
                        if (GameCanvas.instance.scene.shopMenu.subScreenMode == 3) {
                            if (GameCanvas.instance.scene.shopMenu.saveSlot < GameConfig2.rmsCount - 1) {
                                GameCanvas.instance.scene.shopMenu.saveSlot++;
                            }
                        } else if (GameCanvas.instance.scene.shopMenu.subScreenMode == 4) {
                            // Down scrolls while the last visible line is above the end of
                            // helpLines. Example: screenHeight 208 and lineHeight 12 give (208 -
                            // 35) / 13 = 13 visible lines; at helpScroll -26 the sum is 13 + 2 =
                            // 15, so scrolling continues while helpLines holds more than 15 lines.
                            if ((FusionScreen.screenHeight - 35) / (TextUtil.lineHeight + 1)
                                    - GameCanvas.instance.scene.shopMenu.helpScroll / (TextUtil.lineHeight + 1)
                                    < GameCanvas.instance.scene.shopMenu.helpLines.length) {
                                GameCanvas.instance.scene.shopMenu.helpScroll -= TextUtil.lineHeight + 1;
                            }
                        } else if (GameCanvas.instance.scene.shopMenu.selectedButton < GameCanvas.instance.scene.shopMenu.menuItems.length - 1) {
                            GameCanvas.instance.scene.shopMenu.selectedButton++;
                        }
                    }
                } else if (GameCanvas.instance.scene.shopMenu.subScreenMode == 3) {
                    // Saving selects and saves the chosen slot, then shows the save message for
                    // 12 paints (saveFrames) while showSaveNotice is set.
                    GameSaveData.slotFlag = true;
                    byte slot = GameCanvas.instance.scene.shopMenu.saveSlot;
                    // saveProgress runs before saveGame with the same slot; the notice is started
                    // only after both calls return.
                    GameSaveData.saveProgress(slot);
                    GameSaveData.saveGame(slot);
                    GameCanvas.instance.scene.shopMenu.saveFrames = 12;
                    GameCanvas.instance.scene.shopMenu.showSaveNotice = true;
                } else if (GameCanvas.instance.scene.shopMenu.menuItems[GameCanvas.instance.scene.shopMenu.selectedButton].equals("储存进度")) {
                    GameCanvas.instance.scene.shopMenu.subScreenMode = 3;
                    // listRecordStores() returns null when the suite has no record stores; slots
                    // are loaded only if GameSaveData.progressStore already exists.
                    String[] recordNames = RecordStore.listRecordStores();
                    for (int i = 0; recordNames != null && i < recordNames.length; i++) {
                        // Record store names are unique within a MIDlet suite, so at most one
                        // entry matches and loadProgress runs at most once.
                        if (recordNames[i].equals(GameSaveData.progressStore)) {
                            GameSaveData.slotFlag = true;
                            GameSaveData.loadProgress();
                        }
                    }
                } else if (GameCanvas.instance.scene.shopMenu.menuItems[GameCanvas.instance.scene.shopMenu.selectedButton].equals("游戏说明")) {
                    GameCanvas.instance.scene.shopMenu.subScreenMode = 4;
                } else if (GameCanvas.instance.scene.shopMenu.menuItems[GameCanvas.instance.scene.shopMenu.selectedButton].equals("音乐开关")) {
                    // Only the flag is flipped here; this handler neither starts nor stops
                    // playback.
                    GameConfig2.playMusic = !GameConfig2.playMusic;
                } else if (GameCanvas.instance.scene.shopMenu.menuItems[GameCanvas.instance.scene.shopMenu.selectedButton].equals("返回主菜单")) {
                    // Returning to the main menu sets subState 0 and nulls shopMenu directly
                    // instead of calling releaseResources, so FusionScreen's lists and the sound
                    // are left as they are; nothing after this point in the case reads shopMenu.
                    GameCanvas.instance.scene.subState = 0;
                    GameCanvas.instance.scene.shopMenu = null;
                    System.gc();
                    try {
                        // The 300 ms pause follows System.gc(); an interrupt only prints the stack
                        // trace and the remaining steps still run.
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // showCover runs before the runtime data is cleared and reloadPending is set.
                    Main.self.showCover();
                    GameSaveData.clearRuntimeData();
                    GameSaveData.reloadPending = true;
                }
                break;
            }
            case 7:// taven
            {
                // Shop window. actionMode 0 browses and sets the quantity, 1 confirms and 2 shows
                // a result; every cursor move resets quantity to 0.
                if (GameCanvas.instance.scene.shopMenu.actionMode == 0) {
                    if (key == 8 || key == Keys.leftSoft) {
                        // Enter does nothing until initialized is true, and leaves the switch at
                        // once while shopItems is null.
                        if(GameCanvas.instance.scene.shopMenu.initialized==true){
                            if(GameCanvas.instance.scene.shopMenu.shopItems==null)
                                break;
                            // Buying needs quantity > 0, and quantity × price (column 1 of the
                            // shopItems row) must not exceed GameSaveData.money; quantity 3 at price
                            // 50 needs at least 150.
                            if (GameCanvas.instance.scene.shopMenu.quantity > 0){
                                // The price is read from the row at shopScroll + cursorIndex, the
                                // item under the cursor; the product uses int arithmetic before
                                // the comparison.
                                if(GameCanvas.instance.scene.shopMenu.quantity*GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][1] > GameSaveData.money){
                                    GameCanvas.instance.scene.shopMenu.setPrompt("金钱不足，可以在短信服务中购买金钱！", (short)8);
                                    break;
                                }
                                else
                                    GameCanvas.instance.scene.shopMenu.actionMode = 1;
                            }
                        }
                    } else if (key == Keys.rightSoft) {
                        releaseResources();
                        GameCanvas.instance.scene.npcManager.setMode(0); // 模式选择
                    } else if (key == 1) {
                        if (GameCanvas.instance.scene.shopMenu.shopItems != null) {
                            // Up moves the cursor to the top row before scrolling shopScroll back,
                            // and stops at the first item.
                            if(FusionScreen.cursorIndex > 0){
                                FusionScreen.cursorIndex--;
                                GameCanvas.instance.scene.shopMenu.quantity = 0;
                            }
                            else if(FusionScreen.cursorIndex == 0 && FusionScreen.shopScroll > 0){
                                FusionScreen.shopScroll--;
                                GameCanvas.instance.scene.shopMenu.quantity = 0;
                            }
                        }
                    } else if (key == 6) {
                        if (GameCanvas.instance.scene.shopMenu.shopItems != null) {
                            // Down moves the cursor within rowCount rows, then scrolls shopScroll
                            // while the cursor is on the last row, and stops at the last entry of
                            // shopItems.
                            if(FusionScreen.cursorIndex < FusionScreen.rowCount - 1){
                                if (FusionScreen.shopScroll + FusionScreen.cursorIndex < GameCanvas.instance.scene.shopMenu.shopItems.length - 1){
                                    FusionScreen.cursorIndex++;
                                    GameCanvas.instance.scene.shopMenu.quantity = 0;
                                }
                            }
                            else if (FusionScreen.cursorIndex == FusionScreen.rowCount - 1){
                                if (FusionScreen.shopScroll + FusionScreen.cursorIndex < GameCanvas.instance.scene.shopMenu.shopItems.length - 1){
                                    FusionScreen.shopScroll++;
                                    GameCanvas.instance.scene.shopMenu.quantity = 0;
                                }
                            }
                        }
                    } else if (key == 2) {
                        // quantity does not go below 0.
                        if (GameCanvas.instance.scene.shopMenu.shopItems != null && GameCanvas.instance.scene.shopMenu.quantity > 0) 
                            GameCanvas.instance.scene.shopMenu.quantity--;
                    } else if (key == 5) {
                        if (GameCanvas.instance.scene.shopMenu.shopItems != null) {
                            // With actionType 1, quantity can reach 9, since it rises while it is 8
                            // or less; with actionType 2 it stops at 1.
                            if (GameCanvas.instance.scene.shopMenu.actionType == 1){
                                if (GameCanvas.instance.scene.shopMenu.quantity <= 8){
                                    GameCanvas.instance.scene.shopMenu.quantity++;
                                }
                            }
                            else if (GameCanvas.instance.scene.shopMenu.actionType == 2){
                                if (GameCanvas.instance.scene.shopMenu.quantity <= 0){
                                    GameCanvas.instance.scene.shopMenu.quantity++;
                                }
                            }
                        }
                    }
                }
                else if (GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                    if (GameCanvas.instance.scene.shopMenu.shopItems != null) {
                        if (key == 8 || key == Keys.leftSoft) {
                            // purchaseSelected() sets purchaseResult: 1 returns to browsing, 2 and 3
                            // show the result page, and 4 shows the money message and stays on
                            // actionMode 1.
                            GameCanvas.instance.scene.shopMenu.purchaseSelected();
                            // A purchaseResult other than 1 to 4 leaves actionMode at 1, so the
                            // confirmation stays open.
                            if(GameCanvas.instance.scene.shopMenu.purchaseResult == 1){
                                GameCanvas.instance.scene.shopMenu.actionMode = 0;
                                GameCanvas.instance.scene.shopMenu.confirmChoice = 0;
                            }
                            else if(GameCanvas.instance.scene.shopMenu.purchaseResult == 2){
                               GameCanvas.instance.scene.shopMenu.actionMode = 2;
                            }
                            else if(GameCanvas.instance.scene.shopMenu.purchaseResult == 3){
                               GameCanvas.instance.scene.shopMenu.actionMode = 2;
                            }
                            else if(GameCanvas.instance.scene.shopMenu.purchaseResult == 4){
                                GameCanvas.instance.scene.shopMenu.setPrompt("金钱不足!", (short)8);
                            }
                        } else if (key == Keys.rightSoft) {
                            GameCanvas.instance.scene.shopMenu.actionMode = 0;
                        }
                    }
                }
                else if (GameCanvas.instance.scene.shopMenu.actionMode == 2) {
                    // The result page returns to browsing on enter or the right soft key; other
                    // keys are ignored.
                    if (key == 8 || key == Keys.leftSoft) {
                        GameCanvas.instance.scene.shopMenu.actionMode = 0;
                    } else if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.actionMode = 0;
                    }
                }

                break;
            }
            case 8: // task
            {
                // Task window: taskPage 0 is the list and 1 the description; any key on the
                // description returns to the list, and enter does nothing while taskNames is
                // null.
                if (FusionScreen.taskPage == 0) // 正常选择状态
                {
                    if (key == 8 || key == Keys.leftSoft) // 进入确认状态
                    {
                        if (GameCanvas.instance.scene.shopMenu.taskNames != null) {
                            FusionScreen.taskPage = 1;
                        }
                    } else if (key == Keys.rightSoft) {
                        GameCanvas.instance.scene.shopMenu.displayMode = 1;
                    } else if (key == 1) {
                        // Up moves taskRow to the top row first, then scrolls taskScroll back
                        // until it is 0.
                        if (FusionScreen.taskRow > 0) {
                            FusionScreen.taskRow--;
                        } else if (FusionScreen.taskRow == 0 && FusionScreen.taskScroll > 0) {
                            FusionScreen.taskScroll--;
                        }
                    } else if (key == 6) {
                        if (GameCanvas.instance.scene.shopMenu.taskNames != null) {
                            // taskScroll and taskRow scroll like the pet list, bounded by
                            // taskNames.length.
                            short count = (short) GameCanvas.instance.scene.shopMenu.taskNames.length;
                            if (FusionScreen.taskRow < FusionScreen.taskRows - 1) {
                                if (FusionScreen.taskRow + FusionScreen.taskScroll < count - 1) {
                                    FusionScreen.taskRow++;
                                }
                            } else {
                                // On the last visible row (taskRows - 1) down scrolls taskScroll
                                // instead, until the last task is reached.
                                if (FusionScreen.taskRow + FusionScreen.taskScroll < count - 1) {
                                    FusionScreen.taskScroll++;
                                }
                            }
                        }
                    }
                } else if (FusionScreen.taskPage == 1) // 确认状态
                {
                    FusionScreen.taskPage = 0;
                }
                break;
            }
            case 9: {
                GameCanvas.instance.scene.shopMenu.descriptionBuilt = false;
                handleSocketKey(key);
                break;
            }
            case 10: {
                handleSkillKey(key);
                break;
            }
        }
    }

    /**
     * Leaves the pet mode. It drops the screen and the FusionScreen lists, stops sound except on the
     * two listed models, reclaims memory, reloads resources when GameConfig2.unloadBeforeBattle is set, and
     * sets subState 1. It always returns true, and callers must not touch shopMenu afterwards.
     */
    public static boolean releaseResources() {

        // shopMenu is cleared first, so the screen is gone before the sound, memory and reload
        // steps run.
        GameCanvas.instance.scene.shopMenu = null;
        // FusionScreen's hero and pet lists are dropped with the screen; GameSaveData is not
        // touched here.
        FusionScreen.heroes = null;
        FusionScreen.pets=null;

        if (!GameConfig2.model.equals("N7610") && !GameConfig2.model.equals("N73")) {
            Sound.stop();
        }
        System.gc();
        // System.gc() runs both before and after the optional scene reload, so memory is reclaimed
        // ahead of reloading and again after it.
        if (GameConfig2.unloadBeforeBattle) {
            GameCanvas.instance.scene.reload();
        }
        System.gc();

        try {
            // A 30 ms pause follows; an interrupt only prints the stack trace.
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // subState 1 is set last, after the reload and pause.
        GameCanvas.instance.scene.subState = 1;
        return true;
    }

    /**
     * Socket window. In socketPage 0 a gem is picked and applied; in socketPage 1 the result held
     * in fuseStatus is shown. The gem being applied is kept in FusionScreen.heldGem after it is
     * taken out of the inventory.
     */
    private static void handleSocketKey(int key) {
        /* 没有显示结果且没有选中装备，回到模式选择 */
        if (GameCanvas.instance.scene.shopMenu.socketPage != 1 && FusionScreen.socketEquip == null) {
            // The socket list position is reset before the mode is left, so the next visit starts
            // at the top.
            FusionScreen.listOffset = 0;
            FusionScreen.selectedSlot = 0;
            releaseResources();
            GameCanvas.instance.scene.npcManager.setMode(0); // 模式选择
            return;
        }

        if (GameCanvas.instance.scene.shopMenu.socketPage == 0) {
            // In this window only key 8 picks a gem; the left soft key applies the held gem,
            // unlike other windows where both keys confirm.
            if (key == 8) {
                // With no gems listed, key 8 does nothing.
                if (FusionScreen.fusionItems == null) {
                    return;
                }

                // heldGem 0 means no gem is held, so this pick takes a gem without returning one.
                if (FusionScreen.heldGem == 0) {
                    // 先记下列表长度，用于移除后调整滚动位置
                    short previousCount = FusionScreen.otherCount;

                    // Taking a gem moves one of it from the inventory into heldGem. fusionItems
                    // is then rebuilt from every inventory item whose type is 5.
                    FusionScreen.heldGem = FusionScreen.fusionItems[FusionScreen.selectedSlot + FusionScreen.listOffset];

                    // removeItem is asked for one unit of the chosen gem, so the rebuilt list can
                    // lose that entry.
                    GameSaveData.removeItem(FusionScreen.fusionItems[FusionScreen.selectedSlot + FusionScreen.listOffset], 1);

                    // fusionItems is rebuilt from null, so it stays null when no type 5 item
                    // remains.
                    FusionScreen.fusionItems = null;

                    /* 重新收集类型为5的物品 */
                    if (GameSaveData.items != null) {
                        for (int index = 0; index < GameSaveData.items.length; index++) {
                            // indexOfItem turns an item id into the row of GameSaveData.itemTypes
                            // used for the type test.
                            int typeIndex = GameSaveData.indexOfItem(GameSaveData.items[index][0]);

                            if (GameSaveData.itemTypes[typeIndex] == 5) {
                                FusionScreen.fusionItems = TextUtil.append(FusionScreen.fusionItems, GameSaveData.items[index][0]);
                            }
                        }
                    }

                    // If the rebuilt list is shorter than previousCount (read from
                    // FusionScreen.otherCount), the window or else the cursor moves up one, so the
                    // selection stays inside the list.
                    int count = 0;

                    if (FusionScreen.fusionItems != null) {
                        count = FusionScreen.fusionItems.length;
                    }

                    // Example: previousCount 4 and a rebuilt list of 3 with listOffset 1 give
                    // listOffset 0; with listOffset 0 and selectedSlot 2, selectedSlot becomes 1
                    // instead.
                    if (count < previousCount) {
                        if (FusionScreen.listOffset > 0) {
                            FusionScreen.listOffset--;
                        } else if (FusionScreen.selectedSlot > 0) {
                            FusionScreen.selectedSlot--;
                        }
                    }
                    return;
                } else {
                    // Picking a different gem while one is held swaps them: the held gem goes back
                    // to the inventory first, then the new one is taken. Picking the gem already
                    // held changes nothing.
                    if (FusionScreen.heldGem != FusionScreen.fusionItems[FusionScreen.selectedSlot + FusionScreen.listOffset]) {
                        short previousCount = FusionScreen.otherCount;

                        /* 先放回原来选中的物品 */
                        GameSaveData.addItem(FusionScreen.heldGem, 1);

                        FusionScreen.heldGem = FusionScreen.fusionItems[FusionScreen.selectedSlot + FusionScreen.listOffset];

                        GameSaveData.removeItem(FusionScreen.fusionItems[FusionScreen.selectedSlot + FusionScreen.listOffset], 1);

                        FusionScreen.fusionItems = null;

                        /* 重新收集类型为5的物品 */
                        if (GameSaveData.items != null) {
                            for (int index = 0; index < GameSaveData.items.length; index++) {
                                int typeIndex = GameSaveData.indexOfItem(GameSaveData.items[index][0]);

                                if (GameSaveData.itemTypes[typeIndex] == 5) {
                                    FusionScreen.fusionItems = TextUtil.append(FusionScreen.fusionItems, GameSaveData.items[index][0]);
                                }
                            }
                        }

                        int count = 0;

                        if (FusionScreen.fusionItems != null) {
                            count = FusionScreen.fusionItems.length;
                        }

                        if (count < previousCount) {
                            if (FusionScreen.listOffset > 0) {
                                FusionScreen.listOffset--;
                            } else if (FusionScreen.selectedSlot > 0) {
                                FusionScreen.selectedSlot--;
                            }
                        }

                        return;
                    }
                }
            } else if (key == Keys.leftSoft) // 确 定
            {
                // The codes in fuseStatus[0] are: 1 applied, 0 a second extra skill refused, -1
                // nothing applied, -2 every socket used. After success heldGem is cleared, so
                // the gem is consumed. The result page (socketPage 1) follows in every case.
                if (FusionScreen.heldGem > 0) {
                    // The gem's effect is applied to the equipment enterState chose.
                    String effect = GameSaveData.itemEffects[GameSaveData.indexOfItem(FusionScreen.heldGem)];

                    Equipment equipment = FusionScreen.socketEquip;

                    // result is a new one-element array on each apply and is published as
                    // fuseStatus afterwards.
                    short[] result = new short[1];

                    // A gem without an effect string gives -1 and stays held.
                    if (effect == null)
                    {
                        result[0] = -1;
                    } else {
                        /* 镶嵌孔已满 */
                        if (equipment.socketsUsed >= equipment.socketStat + equipment.socketSlots) {
                            result[0] = -2;
                        } else {
                            // The effect is split on commas into a type and an amount: an effect
                            // of 2,15 gives parsed {2,15} and raises attackBonus by 15.
                            short[] parsed = TextUtil.parseShorts(effect, ",");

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
                                // Type 5 raises socketSlots, which enlarges the capacity tested
                                // above for later gems.
                                equipment.socketSlots += parsed[1];
                            } else if (parsed[0] == 9) // 技能
                            {
                                if (equipment.extraSkills != null) {
                                    // 附加技能只能有一个
                                    result[0] = 0;
                                    // The refusal is published as fuseStatus and the result page
                                    // opens; with code 0 the test below leaves heldGem set.
                                    FusionScreen.fuseStatus = result;

                                    if (FusionScreen.fuseStatus[0] == 1) {
                                        FusionScreen.heldGem = 0;
                                    }

                                    GameCanvas.instance.scene.shopMenu.socketPage = 1;
                                    return;

                                }
                                // The skill id in parsed[1] starts extraSkills, which was null at
                                // this point.
                                equipment.extraSkills = TextUtil.append(equipment.extraSkills, 
                                        parsed[1]);
                            }

                            // Any type that passed the checks, listed above or not, reports 1 and
                            // uses one socket.
                            result[0] = 1;
                            equipment.socketsUsed++;
                        }
                    }

                    FusionScreen.fuseStatus = result;

                    /* 操作成功就清除选中 */
                    if (FusionScreen.fuseStatus[0] == 1) {
                        FusionScreen.heldGem = 0;
                    }

                    GameCanvas.instance.scene.shopMenu.socketPage = 1;
                } else {
                    // With no gem held, -1 is written into the existing fuseStatus array, so
                    // fuseStatus must already be set when this page is used.
                    FusionScreen.fuseStatus[0] = -1;
                    GameCanvas.instance.scene.shopMenu.socketPage = 1;
                }
            } else if (key == Keys.rightSoft) // 返 回
            {
                // Backing out forgets the chosen equipment and resets the list position.
                FusionScreen.socketEquip = null;
                FusionScreen.listOffset = 0;
                FusionScreen.selectedSlot = 0;

                // Backing out puts a held gem back into the inventory and rebuilds fusionItems, so
                // nothing is lost. It then returns to the inventory menu (window 4, subMode 6).
                if (FusionScreen.heldGem > 0) {
                    /* 放回选中的物品 */
                    GameSaveData.addItem(FusionScreen.heldGem, 1);

                    FusionScreen.fusionItems = null;

                    /* 重新收集类型为5的物品 */
                    if (GameSaveData.items != null) {
                        for (int index = 0; index < GameSaveData.items.length; index++) {
                            int typeIndex = GameSaveData.indexOfItem(GameSaveData.items[index][0]);

                            if (GameSaveData.itemTypes[typeIndex] == 5) {
                                FusionScreen.fusionItems = TextUtil.append(FusionScreen.fusionItems, GameSaveData.items[index][0]);
                            }
                        }
                    }

                    FusionScreen.heldGem = 0;
                }

                // The inventory lists and counts are rebuilt before window 4 reopens, so they
                // include a returned gem.
                FusionScreen.resetItemLists();
                FusionScreen.updateCounts();
                GameCanvas.instance.scene.shopMenu.displayMode = 4;
                GameCanvas.instance.scene.shopMenu.subMode = 6;
            } else if (key == 6) // 向下
            {
                // The scroll follows the same cursor-then-window rule as the other lists, bounded
                // by otherCount.
                if (FusionScreen.selectedSlot < FusionScreen.maxSlots - 1) {
                    if (FusionScreen.listOffset + FusionScreen.selectedSlot < FusionScreen.otherCount - 1) {
                        FusionScreen.selectedSlot++;
                    }
                } else {
                    if (FusionScreen.selectedSlot == FusionScreen.maxSlots - 1 && FusionScreen.listOffset + FusionScreen.selectedSlot < FusionScreen.otherCount - 1) {
                        FusionScreen.listOffset++;
                    }
                }
            } else if (key == 1) // 向上
            {
                // Up reaches the top row before scrolling listOffset back, and stops at the first
                // gem.
                if (FusionScreen.selectedSlot > 0) {
                    FusionScreen.selectedSlot--;
                } else {
                    if (FusionScreen.selectedSlot == 0 && FusionScreen.listOffset > 0) {
                        FusionScreen.listOffset--;
                    }
                }
            }
        } else if (GameCanvas.instance.scene.shopMenu.socketPage == 1) {
            /* 已经显示过结果 */
            FusionScreen.fuseStatus[0] = -3; // 重置为初始值
            // Any key on the result page returns to gem selection.
            GameCanvas.instance.scene.shopMenu.socketPage = 0;
        }
    }

    /**
     * Inventory window. count is the length of the list for the current category: 0 equipCount, 1
     * recoveryCount, 2 materialCount, 3 otherCount. subMode 14 picks the category, 5 is the item grid,
     * 6 the use/discard menu, 7 a special item page and 11 a message.
     */
    private static void handleBagKey(int key) {
        // For a bagTab outside 0..3, count stays 0, so the grid cannot be entered.
        short count = 0;

        if (FusionScreen.bagTab == 0) {
            count = FusionScreen.equipCount;
        } else if (FusionScreen.bagTab == 1) {
            count = FusionScreen.recoveryCount;
        } else if (FusionScreen.bagTab == 2) {
            count = FusionScreen.materialCount;
        } else if (FusionScreen.bagTab == 3) {
            count = FusionScreen.otherCount;
        }

        /* 选择物品类别 */
        if (GameCanvas.instance.scene.shopMenu.subMode == 14) {
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    // Backing out of the category page returns to the pet menu when bagMode
                    // is 1, and leaves the pet mode when it is 0.
                    if (FusionScreen.bagMode == 1) {
                        GameCanvas.instance.scene.shopMenu.displayMode = 1;
                    } else if (FusionScreen.bagMode == 0) {
                        releaseResources();
                        GameCanvas.instance.scene.npcManager.setMode(0); // 模式选择
                    }
                } else if (key == 5) {
                    // Keys 5 and 2 cycle bagTab through 0..3 with wrap: 3 up becomes 0 and 0 down
                    // becomes 3.
                    if (++FusionScreen.bagTab > 3) {
                        FusionScreen.bagTab = 0;
                    }
                } else if (key == 2 && --FusionScreen.bagTab < 0) {
                    FusionScreen.bagTab = 3;
                }
            } else if (count > 0) {
                GameCanvas.instance.scene.shopMenu.subMode = 5;
            }
        } else if (GameCanvas.instance.scene.shopMenu.subMode == 11) {
            // Any key closes the message and reopens the grid at the first item.
            FusionScreen.bagCursor = 0;
            FusionScreen.pageStart = 0;
            GameCanvas.instance.scene.shopMenu.subMode = 5;
        } else if (GameCanvas.instance.scene.shopMenu.subMode == 5) { // 物品列表
            // In the grid, actionMode 0 browses, 4 picks a quantity, 1 confirms a sale
            // (confirmChoice 1 sells and 0 cancels), and 2 is left only with the right soft key.
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    // Backing out of actionMode 4 or 2 resets quantity to 1. Backing out of
                    // confirmation returns to actionMode 4, or to browsing for equipment, which
                    // has no quantity to pick.
                    if (GameCanvas.instance.scene.shopMenu.actionMode == 2) {
                        GameCanvas.instance.scene.shopMenu.quantity = 1;
                        GameCanvas.instance.scene.shopMenu.actionMode = 0;
                    } else if (GameCanvas.instance.scene.shopMenu.actionMode == 4) {
                        GameCanvas.instance.scene.shopMenu.quantity = 1;
                        GameCanvas.instance.scene.shopMenu.actionMode = 0;
                    } else if (GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                        if (FusionScreen.bagTab == 0) {
                            GameCanvas.instance.scene.shopMenu.actionMode = 0;
                        } else {
                            GameCanvas.instance.scene.shopMenu.actionMode = 4;
                        }
                    } else {
                        // Backing out of browsing returns to the category page with cursor and
                        // page reset.
                        FusionScreen.bagCursor = 0;
                        FusionScreen.pageStart = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 14;
                    }
                } else if (key == 2) {
                    if (GameCanvas.instance.scene.shopMenu.actionMode == 4) {
                        // quantity stays between 1 and the owned count of the chosen item (see
                        // key 5 below).
                        if (GameCanvas.instance.scene.shopMenu.quantity > 1) {
                            GameCanvas.instance.scene.shopMenu.quantity--;
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                        // During confirmation, keys 2 and 5 choose between selling (confirmChoice
                        // 1) and cancelling (0).
                        GameCanvas.instance.scene.shopMenu.confirmChoice = 1;
                    } else {
                        GameCanvas.instance.scene.shopMenu.movePrevious();
                    }
                } else if (key == 5) {
                    if (GameCanvas.instance.scene.shopMenu.actionMode == 4) {
                        // owned is the count column of the matching inventory row; if nothing
                        // matches, it stays 0 and quantity cannot rise.
                        short owned = 0;

                        // For equipment (bagTab 0) no row is searched, so owned stays 0.
                        if (FusionScreen.bagTab == 1) {
                            for (int index = 0; index < GameSaveData.items.length; index++) {
                                if (FusionScreen.recoveryItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                                    owned = GameSaveData.items[index][1];
                                    break;
                                }
                            }
                        } else if (FusionScreen.bagTab == 2) {
                            for (int index = 0; index < GameSaveData.items.length; index++) {
                                if (FusionScreen.fusionItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                                    owned = GameSaveData.items[index][1];
                                    break;
                                }
                            }
                        } else if (FusionScreen.bagTab == 3) {
                            for (int index = 0; index < GameSaveData.items.length; index++) {
                                if (FusionScreen.otherItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                                    owned = GameSaveData.items[index][1];
                                    break;
                                }
                            }
                        }

                        // Example: owning 3 copies lets quantity rise from 1 to 3 and no further.
                        if (GameCanvas.instance.scene.shopMenu.quantity < owned) {
                            GameCanvas.instance.scene.shopMenu.quantity++;
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                        GameCanvas.instance.scene.shopMenu.confirmChoice = 0;
                    } else {
                        GameCanvas.instance.scene.shopMenu.moveNext();
                    }
                } else if (key == 1) {
                    // Up and down do nothing while a quantity is being picked or a sale is being
                    // confirmed.
                    if (GameCanvas.instance.scene.shopMenu.actionMode == 4 || GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                        return;
                    }

                    // When bagCapacity is 15 and bagCursor equals 15, up puts the cursor on the
                    // last item of the category, count - 1, instead of moving a row.
                    if(GameSaveData.bagCapacity==15 && FusionScreen.bagCursor== (byte) GameSaveData.bagCapacity){
                        FusionScreen.bagCursor=(byte)(count-1);
                        return;
                    }
                    // bagCursor is a flat index over a grid gridColumns wide and gridRows high, and
                    // pageStart is the index of the first visible cell. Up scrolls one row when the
                    // cursor is in the top visible row and the grid is scrolled, then moves up a
                    // row; in the first row the move is undone, so the cursor stays put. Example:
                    // gridColumns 3 and bagCursor 1 give -2, which is restored to 1.
                    boolean atRowStart=FusionScreen.bagCursor >= FusionScreen.pageStart ? true : false;
                    boolean inFirstRow=FusionScreen.bagCursor < FusionScreen.pageStart + FusionScreen.gridColumns? true : false;
                    boolean scrolled=FusionScreen.pageStart > 0 ? true : false;
                    if (atRowStart && inFirstRow && scrolled) {
                        // Scrolling back one row clears atEnd, so a later down may scroll again.
                        FusionScreen.pageStart -= FusionScreen.gridColumns;
                        FusionScreen.atEnd = false;
                    }
                    FusionScreen.bagCursor -= FusionScreen.gridColumns;

                    if (FusionScreen.bagCursor < 0) {
                        FusionScreen.bagCursor += FusionScreen.gridColumns;
                    }

                } else if (key == 6) {
                    if (GameCanvas.instance.scene.shopMenu.actionMode == 4 || GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                        return;
                    }

                    // last starts as the sum of the first three counts and is replaced by the
                    // current category's count for bagTab 0..3, then turned into the last index.
                    byte last = (byte) (FusionScreen.equipCount + FusionScreen.recoveryCount + FusionScreen.materialCount);

                    if (FusionScreen.bagTab == 0) {
                        last = (byte) FusionScreen.equipCount;
                    } else if (FusionScreen.bagTab == 1) {
                        last = (byte) FusionScreen.recoveryCount;
                    } else if (FusionScreen.bagTab == 2) {
                        last = (byte) FusionScreen.materialCount;
                    } else if (FusionScreen.bagTab == 3) {
                        last = (byte) FusionScreen.otherCount;
                    }

                    last--;

                    // If a full row down would pass the last item, the cursor jumps to the last
                    // item instead. It scrolls one row when that move leaves the visible rows and
                    // the last item lies on a later row, and atEnd stops a second scroll.
                    // Example: 7 items in 3 columns give last 6, and from index 4 (6 - 4 = 2 < 3)
                    // down goes straight to 6.
                    if (last - FusionScreen.bagCursor < FusionScreen.gridColumns) {
                        // On the last item itself, down does nothing.
                        if (FusionScreen.bagCursor < last) {
                            /* 跳到最后一个，需要时向下滚动一行 */
                            if (FusionScreen.bagCursor + FusionScreen.gridColumns >= FusionScreen.gridColumns * FusionScreen.gridRows
                                    && last / FusionScreen.gridColumns > FusionScreen.bagCursor / FusionScreen.gridColumns
                                    && !FusionScreen.atEnd) {
                                // Example: 3 columns, 3 rows, 10 items (last 9), bagCursor 7 and
                                // atEnd false: 7 + 3 >= 9 and row 3 is after row 2, so pageStart
                                // grows by 3 and the cursor lands on 9.
                                FusionScreen.pageStart += FusionScreen.gridColumns;
                                FusionScreen.atEnd = true;
                            }

                            FusionScreen.bagCursor = last;
                        }

                        return;
                    }

                    // Otherwise the grid scrolls one row when the cursor is in the last visible
                    // row, then the cursor moves down one row; landing on the row of last sets
                    // atEnd.
                    boolean inLastRow = FusionScreen.bagCursor >= FusionScreen.pageStart + (FusionScreen.gridRows - 1) * FusionScreen.gridColumns ? true : false;
                    boolean onScreen = FusionScreen.bagCursor < FusionScreen.pageStart + FusionScreen.gridRows * FusionScreen.gridColumns ? true : false;

                    // Example: 3 columns and 3 rows with pageStart 0: bagCursor 7 lies in the last
                    // visible row (6..8), so pageStart becomes 3 and the cursor moves to 10.
                    if (inLastRow && onScreen) {
                        FusionScreen.pageStart += FusionScreen.gridColumns;
                    }

                    FusionScreen.bagCursor += FusionScreen.gridColumns;

                    // atEnd marks that the row holding last has been reached; the jump branch
                    // above reads it to avoid a second scroll.
                    if (last / FusionScreen.gridColumns == FusionScreen.bagCursor / FusionScreen.gridColumns) {
                        FusionScreen.atEnd = true;
                    }
                }
            } else if (FusionScreen.bagMode == 1) {
                /* 打开使用/丢弃菜单 */
                if (FusionScreen.bagTab == 0) {
                    if (FusionScreen.equipCount > 0) {
                        GameCanvas.instance.scene.shopMenu.subMode = 6;
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                    }
                } else if (FusionScreen.bagTab == 1) {
                    if (FusionScreen.recoveryCount > 0) {
                        GameCanvas.instance.scene.shopMenu.subMode = 6;
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                    }
                } else if (FusionScreen.bagTab == 2) {
                    if (FusionScreen.materialCount > 0) {
                        GameCanvas.instance.scene.shopMenu.subMode = 6;
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                    }
                } else if (FusionScreen.bagTab == 3 && FusionScreen.otherCount > 0) {
                    GameCanvas.instance.scene.shopMenu.subMode = 6;
                    GameCanvas.instance.scene.shopMenu.bagOption = 0;
                }
            } else if (FusionScreen.bagMode == 0) {
                /* 出售 */
                if (GameCanvas.instance.scene.shopMenu.actionMode == 0) {
                    // Selling. Type 3 items go to actionMode 2, which only the right soft key
                    // leaves, so they are never sold. Equipment goes straight to confirmation, and
                    // other items go to actionMode 4 to pick a quantity. For category 0, typeIndex
                    // stays 0.
                    int typeIndex = 0;
                    if (FusionScreen.bagTab == 1) {
                        typeIndex = GameSaveData.indexOfItem(FusionScreen.recoveryItems[FusionScreen.bagCursor]);
                    } else if (FusionScreen.bagTab == 2) {
                        typeIndex = GameSaveData.indexOfItem(FusionScreen.fusionItems[FusionScreen.bagCursor]);
                    } else if (FusionScreen.bagTab == 3) {
                        typeIndex = GameSaveData.indexOfItem(FusionScreen.otherItems[FusionScreen.bagCursor]);
                    }
                    if (GameSaveData.itemTypes[typeIndex] == 3) {
                        GameCanvas.instance.scene.shopMenu.actionMode = 2;
                    } else if (FusionScreen.bagTab != 0) {
                        GameCanvas.instance.scene.shopMenu.actionMode = 4;
                    } else {
                        GameCanvas.instance.scene.shopMenu.actionMode = 1;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.actionMode == 4) {
                    // A quantity of 0 keeps the picker open.
                    if (GameCanvas.instance.scene.shopMenu.quantity > 0) {
                        GameCanvas.instance.scene.shopMenu.actionMode = 1;
                    }
                } else if (GameCanvas.instance.scene.shopMenu.actionMode == 1) {
                    if (GameCanvas.instance.scene.shopMenu.confirmChoice == 1) {
                        if (FusionScreen.bagTab == 0) {
                            // Each removal is guarded by bagCursor being below the current count
                            // of its category.
                            if (FusionScreen.bagCursor < FusionScreen.equipCount) {
                                // getEquipSlot maps the flat equipment index to a package and a slot
                                // for removeEquipAt.
                                int[] location = GameSaveData.getEquipSlot(FusionScreen.bagCursor);
                                GameSaveData.removeEquipAt((byte) location[0], (byte) location[1]);
                                FusionScreen.updateCounts();
                                adjustScroll(FusionScreen.equipCount);
                            }
                        } else if (FusionScreen.bagTab == 1) {
                            if (FusionScreen.bagCursor < FusionScreen.recoveryCount) {
                                // removeItem takes quantity units; resetItemLists and updateCounts
                                // run before adjustScroll, so it sees the new count.
                                GameSaveData.removeItem(FusionScreen.recoveryItems[FusionScreen.bagCursor], GameCanvas.instance.scene.shopMenu.quantity);
                                FusionScreen.resetItemLists();
                                FusionScreen.updateCounts();
                                adjustScroll(FusionScreen.recoveryCount);
                            }
                        } else if (FusionScreen.bagTab == 2) {
                            if (FusionScreen.bagCursor < FusionScreen.materialCount) {
                                GameSaveData.removeItem(FusionScreen.fusionItems[FusionScreen.bagCursor], GameCanvas.instance.scene.shopMenu.quantity);
                                FusionScreen.resetItemLists();
                                FusionScreen.updateCounts();
                                adjustScroll(FusionScreen.materialCount);
                            }
                        } else if (FusionScreen.bagTab == 3 && FusionScreen.bagCursor < FusionScreen.otherCount) {
                            GameSaveData.removeItem(FusionScreen.otherItems[FusionScreen.bagCursor], GameCanvas.instance.scene.shopMenu.quantity);
                            FusionScreen.resetItemLists();
                            FusionScreen.updateCounts();
                            adjustScroll(FusionScreen.otherCount);
                        }
                        // A sale pays sellPrice × quantity, for example 30 × 3 = 90; quantity then
                        // resets to 1 for the next item.
                        GameSaveData.money += FusionScreen.sellPrice * GameCanvas.instance.scene.shopMenu.quantity;
                        GameCanvas.instance.scene.shopMenu.actionMode = 0;
                        GameCanvas.instance.scene.shopMenu.confirmChoice = 0;
                        GameCanvas.instance.scene.shopMenu.quantity = 1;
                    } else if (GameCanvas.instance.scene.shopMenu.confirmChoice == 0) {
                        // Enter with confirmChoice 0 behaves like the right soft key here.
                        if (FusionScreen.bagTab == 0) {
                            GameCanvas.instance.scene.shopMenu.actionMode = 0;
                        } else {
                            GameCanvas.instance.scene.shopMenu.actionMode = 4;
                        }
                    }
                }
            }
        } else if (GameCanvas.instance.scene.shopMenu.subMode == 6) { // 使用或者丢弃
            if (key != 8 && key != Keys.leftSoft) {
                if (key == Keys.rightSoft) {
                    // The right soft key returns to the grid without acting.
                    GameCanvas.instance.scene.shopMenu.subMode = 5;
                } else if (key == 1) {
                    // bagOption wraps within 0..optionCount - 1 on keys 1, 2, 5 and 6 alike.
                    GameCanvas.instance.scene.shopMenu.bagOption--;

                    if (GameCanvas.instance.scene.shopMenu.bagOption < 0) {
                        GameCanvas.instance.scene.shopMenu.bagOption = (byte) (GameCanvas.instance.scene.shopMenu.optionCount - 1);
                    }
                } else if (key == 6) {
                    GameCanvas.instance.scene.shopMenu.bagOption++;

                    if (GameCanvas.instance.scene.shopMenu.bagOption > GameCanvas.instance.scene.shopMenu.optionCount - 1) {
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                    }
                } else if (key == 2) {
                    GameCanvas.instance.scene.shopMenu.bagOption--;

                    if (GameCanvas.instance.scene.shopMenu.bagOption < 0) {
                        GameCanvas.instance.scene.shopMenu.bagOption = (byte) (GameCanvas.instance.scene.shopMenu.optionCount - 1);
                    }
                } else if (key == 5) {
                    GameCanvas.instance.scene.shopMenu.bagOption++;

                    if (GameCanvas.instance.scene.shopMenu.bagOption > GameCanvas.instance.scene.shopMenu.optionCount - 1) {
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                    }
                }
            } else {
                // For equipment, getEquipSlot turns the flat bagCursor into a package and an
                // entry; option 0 equips and option 1 discards.
                if (FusionScreen.bagTab == 0) {
                    int[] location = GameSaveData.getEquipSlot(FusionScreen.bagCursor);

                    byte packageIndex = (byte) location[0];
                    byte entryIndex = (byte) location[1];

                    if (GameCanvas.instance.scene.shopMenu.bagOption == 0) {
                        /* 装备 */
                        GameCanvas.instance.scene.shopMenu.tryEquip(packageIndex, entryIndex);
                        // Counts are refreshed before adjustScroll, so it works with the equipment
                        // count left after tryEquip.
                        FusionScreen.updateCounts();

                        GameCanvas.instance.scene.shopMenu.subMode = 5;
                        adjustScroll(FusionScreen.equipCount);
                    } else if (GameCanvas.instance.scene.shopMenu.bagOption == 1) {
                        /* 丢弃 */
                        GameSaveData.removeEquipAt(packageIndex, entryIndex);
                        FusionScreen.updateCounts();

                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 5;
                        adjustScroll(FusionScreen.equipCount);
                    }
                } else if (FusionScreen.bagTab == 1)
                {
                    // itemSlot is looked up before the entry leaves recoveryItems, so the discard
                    // still uses the inventory row of the chosen item.
                    short itemSlot = 0;

                    for (int index = 0; index < GameSaveData.items.length; index++) {
                        if (FusionScreen.recoveryItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    // typeIndex is the itemTypes row of the chosen item, also used for itemScope
                    // below.
                    int typeIndex = GameSaveData.indexOfItem(FusionScreen.recoveryItems[FusionScreen.bagCursor]);

                    if (GameCanvas.instance.scene.shopMenu.bagOption == 0) {
                        if (GameSaveData.items != null) {
                            // Using needs a positive count in the inventory row found above.
                            if (GameSaveData.items[itemSlot][1] > 0) {
                                // Item id 187 is refused here with the battle-only message.
                                if (GameSaveData.items[itemSlot][0] == 187) {
                                    GameCanvas.instance.scene.shopMenu.setPrompt("此道具只能在战斗中使用", (short)10);
                                } else {
                                    // Only type 1 items go on to target selection; other types do
                                    // nothing on use here.
                                    if (GameSaveData.itemTypes[typeIndex] == 1) {
                                        /* 选择使用目标 */
                                        if (GameSaveData.itemScope[typeIndex] == 1) {
                                            GameCanvas.instance.scene.shopMenu.targetHeroes = new byte[] {
                                                    (byte) 0
                                            };
                                        } else {
                                            GameCanvas.instance.scene.shopMenu.targetHeroes = new byte[FusionScreen.heroes.length];

                                            for (int index = 0; index < GameCanvas.instance.scene.shopMenu.targetHeroes.length;index++) {
                                                GameCanvas.instance.scene.shopMenu.targetHeroes[index] = (byte) index;
                                            }
                                        }

                                        // The target list starts at the top; targetHeroes is what
                                        // window 5 reads for row 0, and advanceMode moves on from
                                        // here.
                                        FusionScreen.scrollOffset = 0;
                                        FusionScreen.selectedRow = 0;

                                        GameCanvas.instance.scene.shopMenu.advanceMode();
                                    }
                                }
                            }
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.bagOption == 1) {
                        // The entry is removed from recoveryItems before discarding, and the counts
                        // are refreshed afterwards, so adjustScroll sees the new count.
                        FusionScreen.recoveryItems = TextUtil.removeAt(FusionScreen.recoveryItems,
                                FusionScreen.bagCursor);
                        /* 丢弃 */
                        GameSaveData.removeItemSlot(GameSaveData.items[itemSlot][0]);
                        FusionScreen.updateCounts();
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 5;
                        adjustScroll(FusionScreen.recoveryCount);
                    }
                } else if (FusionScreen.bagTab == 2)
                {
                    short itemSlot = 0;

                    for (int index = 0; index < GameSaveData.items.length; index++) {
                        if (FusionScreen.fusionItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    // For materials only option 0 is handled, and it discards: the entry leaves
                    // fusionItems, the item is removed by id and the grid reopens.
                    if (GameCanvas.instance.scene.shopMenu.bagOption == 0) {
                        FusionScreen.fusionItems = TextUtil.removeAt(FusionScreen.fusionItems,
                                FusionScreen.bagCursor);
                        GameSaveData.removeItemSlot(GameSaveData.items[itemSlot][0]);
                        FusionScreen.updateCounts();
                        GameCanvas.instance.scene.shopMenu.bagOption = 0;
                        GameCanvas.instance.scene.shopMenu.subMode = 5;
                        adjustScroll(FusionScreen.materialCount);
                    }
                } else if (FusionScreen.bagTab == 3)
                {
                    short itemSlot = 0;

                    for (int index = 0; index < GameSaveData.items.length; index++) {
                        if (FusionScreen.otherItems[FusionScreen.bagCursor] == GameSaveData.items[index][0]) {
                            itemSlot = (short) index;

                            break;
                        }
                    }

                    int typeIndex = GameSaveData.indexOfItem(FusionScreen.otherItems[FusionScreen.bagCursor]);

                    if (GameCanvas.instance.scene.shopMenu.bagOption == 0) {
                        if (GameSaveData.items != null) {
                            if (GameSaveData.items[itemSlot][1] > 0) {
                                // Type 3 items open page 7 with questItemNote set; type 4 items
                                // are used on the party with a null target, stay on the grid and
                                // refresh counts; other types do nothing.
                                if (GameSaveData.itemTypes[typeIndex] == 3) {
                                    FusionScreen.questItemNote = true;

                                    GameCanvas.instance.scene.shopMenu.subMode = 7;
                                } else if (GameSaveData.itemTypes[typeIndex] == 4) {
                                    GameCanvas.instance.scene.shopMenu.subMode = 5;
                                    GameSaveData.useItemOnParty(null, GameSaveData.items[itemSlot][0]);

                                    FusionScreen.updateCounts();
                                    adjustScroll(FusionScreen.otherCount);
                                }
                            }
                        }
                    } else if (GameCanvas.instance.scene.shopMenu.bagOption == 1) {
                        // Type 3 items cannot be discarded; discard opens page 7 instead.
                        if (GameSaveData.itemTypes[typeIndex] == 3) {
                            FusionScreen.questItemNote = true;

                            GameCanvas.instance.scene.shopMenu.subMode = 7;
                        } else {
                            FusionScreen.otherItems = TextUtil.removeAt(FusionScreen.otherItems,
                                    FusionScreen.bagCursor);
                            /* 丢弃 */
                            GameSaveData.removeItemSlot(GameSaveData.items[itemSlot][0]);
                            FusionScreen.updateCounts();
                            GameCanvas.instance.scene.shopMenu.bagOption = 0;
                            GameCanvas.instance.scene.shopMenu.subMode = 5;
                            adjustScroll(FusionScreen.otherCount);
                        }
                    }
                }

                // pageStart is never left below 0 after an action.
                if (FusionScreen.pageStart < 0) {
                    FusionScreen.pageStart = 0;
                    return;
                }
            }
        } else if (GameCanvas.instance.scene.shopMenu.subMode == 7) {
            // Page 7 closes only on the right soft key, which also clears questItemNote.
            if (key == Keys.rightSoft) {
                GameCanvas.instance.scene.shopMenu.subMode = 5;
                FusionScreen.questItemNote = false;
            }
        }
    }

    /**
     * Skill shop window, stepped by skillShopStep: 1 browses shopItems, 2 picks who learns, 3
     * confirms, and 4 shows a message that any key closes back to 2. Each shopItems row holds the
     * skill id in column 0 and the price in column 1.
     */
    private static void handleSkillKey(int key) {
        if (GameCanvas.instance.scene.shopMenu.skillShopStep == 1) {
            // Enter moves to learner selection with that list at the top.
            if (key == 8 || key == Keys.leftSoft) {
                FusionScreen.selectedRow = 0;
                FusionScreen.scrollOffset = 0;
                GameCanvas.instance.scene.shopMenu.skillShopStep = 2;
            } else if (key == Keys.rightSoft) {
                // The pets are saved from GameSaveData.pets, which releaseResources() does not touch; it
                // only nulls FusionScreen.pets.
                releaseResources();
                GameSaveData.mergePetSaves(GameSaveData.pets);
                GameCanvas.instance.scene.npcManager.setMode(0);
            } else if (key == 1) {
                // Up moves within rowCount rows first, then scrolls shopScroll back until it is 0.
                if (FusionScreen.cursorIndex > 0) {
                    FusionScreen.cursorIndex--;
                } else if (FusionScreen.cursorIndex == 0 && FusionScreen.shopScroll > 0) {
                    FusionScreen.shopScroll--;
                }
            } else if (key == 6) {
                // Down reads shopItems.length, so shopItems must be set while this window is open;
                // it stops at the last skill.
                if (FusionScreen.cursorIndex < FusionScreen.rowCount - 1) {
                    if (FusionScreen.shopScroll + FusionScreen.cursorIndex < GameCanvas.instance.scene.shopMenu.shopItems.length - 1) {
                        FusionScreen.cursorIndex++;
                    }
                } else if (FusionScreen.cursorIndex == FusionScreen.rowCount - 1
                        && FusionScreen.shopScroll + FusionScreen.cursorIndex < GameCanvas.instance.scene.shopMenu.shopItems.length - 1) {
                    FusionScreen.shopScroll++;
                }
            }
        } else if (GameCanvas.instance.scene.shopMenu.skillShopStep == 2) // 选择学习技能的对象
        {
            /* 第一项是人物本身，其后是宠物 */
            int count = 1;

            // In the learner list, row 0 is the hero (FusionScreen.heroes[0]) and row n is
            // GameSaveData.pets[n - 1], so count is 1 plus the number of pets.
            if (GameSaveData.pets != null) {
                // Example: 2 pets give count 3, rows 0 to 2.
                count += GameSaveData.pets.length;
            }

            if (key == 8 || key == Keys.leftSoft) {
                boolean canLearn = true;
                // The checks run in order and stop at the first failure, which sets the message and
                // skillShopStep 4. The order is money, level (stats[0] against
                // MonsterData.minLevel), element, already known, and for pets the skill cap in
                // stats[12].
                int skillIndex = GameSaveData.indexOfSkill(GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][0]);

                if (FusionScreen.selectedRow + FusionScreen.scrollOffset == 0) // 人物
                {
                    /* 角色金钱不够 */
                    if (GameSaveData.money < GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][1]) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "金钱不够";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } /* 角色等级不够 */
                    else if (FusionScreen.heroes[0].stats[0] < MonsterData.minLevel[skillIndex]) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "等级不够";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } /* 角色与技能的属性不匹配 */
                    else if (MonsterData.element[skillIndex] > 0
                            && FusionScreen.heroes[0].actionIds[MonsterData.element[skillIndex] - 1] <= 0) {
                        // MonsterData.element counts from 1, with 0 meaning no element: element 2
                        // requires elements[1] > 0.
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "人物属性不适";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } else if (TextUtil.contains(FusionScreen.heroes[0].skillIds,
                            GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][0])) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "技能已学会";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    }
                } else {
                    if (GameSaveData.money < GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][1]) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "金钱不够";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } /* 宠物等级不够 */
                    else if (GameSaveData.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset - 1].points[0] < MonsterData.minLevel[skillIndex]) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "等级不够";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } /* 宠物与技能的属性不匹配 */
                    else if (MonsterData.element[skillIndex] > 0
                            && GameSaveData.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset - 1].elements[MonsterData.element[skillIndex] - 1] <= 0) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "宠物属性不适";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } else if (TextUtil.contains(GameSaveData.pets[FusionScreen.selectedRow
                            + FusionScreen.scrollOffset - 1].skillIds,
                            GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][0])) {
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "技能已学会";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    } /* 技能数已达宠物上限 */
                    else if (GameSaveData.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset - 1].skillIds.length >= 
                            GameSaveData.pets[FusionScreen.selectedRow + FusionScreen.scrollOffset - 1].points[12]) {
                        // Example: a pet holding 3 skills with points[12] 3 gets this message.
                        GameCanvas.instance.scene.shopMenu.description = null;
                        GameCanvas.instance.scene.shopMenu.description = "技能数已达上限";

                        canLearn = false;
                        GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
                    }
                }

                /* 符合条件就进入确认 */
                if (canLearn) {
                    // The confirmation opens only when every check passed.
                    GameCanvas.instance.scene.shopMenu.skillShopStep=3;
                }
            } else if (key == Keys.rightSoft) {
                // Backing out returns to the skill list with the learner list reset; the skill
                // cursor keeps its place.
                FusionScreen.selectedRow = 0;
                FusionScreen.scrollOffset = 0;
                GameCanvas.instance.scene.shopMenu.skillShopStep = 1;
            } else if (key == 6) {
                // Down scrolls like the pet list, bounded by count.
                if (FusionScreen.selectedRow < FusionScreen.visibleRows - 1) {
                    if (FusionScreen.scrollOffset + FusionScreen.selectedRow < count - 1) {
                        FusionScreen.selectedRow++;
                    }
                } else {
                    if (FusionScreen.selectedRow == FusionScreen.visibleRows - 1
                            && FusionScreen.scrollOffset + FusionScreen.selectedRow < count - 1) {
                        FusionScreen.scrollOffset++;
                    }
                }
            } else if (key == 1) {
                if (FusionScreen.selectedRow > 0) {
                    FusionScreen.selectedRow--;
                } else {
                    if (FusionScreen.selectedRow == 0 && FusionScreen.scrollOffset > 0) {
                        FusionScreen.scrollOffset--;
                    }
                }
            }
        } else
        if (GameCanvas.instance.scene.shopMenu.skillShopStep == 4) {
            // Any key closes the message and returns to learner selection.
            GameCanvas.instance.scene.shopMenu.skillShopStep = 2;
        } else if (GameCanvas.instance.scene.shopMenu.skillShopStep == 3) {
            if (key == 8 || key == Keys.leftSoft) {
                // The price is deducted first, relying on the money check made in step 2, then the
                // skill is added to the hero or to GameSaveData.pets[row - 1].
                GameSaveData.money -= GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][1];

                if (FusionScreen.selectedRow + FusionScreen.scrollOffset == 0) // 学人物本身
                {
                    GameSaveData.addRoleSkill(FusionScreen.heroes[0],
                            GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][0]);
                } // 学宠物
                else {
                    GameSaveData.addPetSkill(GameSaveData.pets[FusionScreen.selectedRow
                            + FusionScreen.scrollOffset - 1],
                            GameCanvas.instance.scene.shopMenu.shopItems[FusionScreen.shopScroll + FusionScreen.cursorIndex][0]);
                }

                GameCanvas.instance.scene.shopMenu.description = null;
                GameCanvas.instance.scene.shopMenu.description = "操作成功";
                // Success shows a message whose next key goes back to learner selection, not to
                // the skill list.
                GameCanvas.instance.scene.shopMenu.skillShopStep = 4;
            } else if (key == Keys.rightSoft) {
                GameCanvas.instance.scene.shopMenu.skillShopStep = 2;
            }
        }
    }

    /**
     * 物品数量变化后修正选中项与滚动位置，列表为空时回到类别选择
     */
    private static void adjustScroll(short count) {
        // Without a screen there is nothing to adjust.
        if (GameCanvas.instance.scene.shopMenu == null) {
            return;
        }
        // After a removal, if the grid is scrolled and exactly two rows of items remain from
        // pageStart, it scrolls up one row: gridColumns 3, pageStart 3 and count 9 give 9 - 3 = 6, so
        // pageStart becomes 0. The cursor steps back only once, when it now points past the end.
        if (FusionScreen.bagCursor > 0) {
            if (FusionScreen.pageStart > 0 && count - FusionScreen.pageStart == 2 * FusionScreen.gridColumns) {
                FusionScreen.pageStart -= FusionScreen.gridColumns;
            }
            // Example: count 4 after a removal with bagCursor 4 gives bagCursor 3; with bagCursor
            // 2 it stays.
            if (FusionScreen.bagCursor > 0 && FusionScreen.bagCursor > count - 1) {
                FusionScreen.bagCursor--;
            }
        } else {
            // A cursor at 0 or below is set to 0.
            FusionScreen.bagCursor = 0;
        }
        if (count == 0) {
            GameCanvas.instance.scene.shopMenu.subMode = 14;
        }
    }
    
}
