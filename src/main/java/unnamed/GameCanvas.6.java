package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener {

    private GameCanvas instance;

    private Thread _t;

    /** Default font for all text rendering */
    public static Font font = Device.font;

    private static int fontH = font.getHeight();

    private byte state;

    private byte nextState;

    Image imgArrowDown;

    Image imgControlBar;

    private static int cycleCount;

    private TextPager pager2;

    private Image imgBg;

    private TextPager dialog;

    private int bgScroll;

    /** Names shown for the two save slots */
    private String[] saveSlots = {"", ""};

    /** Save slot info bytes */
    private byte[] saveInfo = {-1, -1};

    /** Suffixes of the record store names of the save slots */
    String[] slotExtensions = {"Auto", "player"};

    private int camX;

    private int camY;

    private int targetCamX;

    private int targetCamY;

    private int fontScale;

    private int widthScale;

    public int selectedMenu;

    static DropType[] itemDrops;

    private byte levelIdx;

    private Image imgPanel;

    /** Page of the in-game menu: 0 equipment, 1 items, 2 skills, 3 companion, 4 quests */
    private byte menuSet;

    /** Cursor in the options menu */
    private byte blink2;

    /** Cursor within the current menu page */
    private short idx;

    /** Cursor within the action list */
    private byte preventMove;

    int currentPage;

    int totalMenu;

    private Image bgImage;

    /** Whether an equipment is being chosen for a slot */
    private boolean isSelecting;

    private String helpText;

    private TextPager pager;

    private Vector listData;

    /** Shortcut slot being assigned; slots 4 and 5 hold items */
    private byte shortcutSlot;

    public static int[] shortcuts;

    /** Item counts of the two item shortcut slots */
    private int[] bonus = new int[2];

    private String caption;

    private int boxHeight;

    private int textMargin;

    public Companion player;

    Player2 followers;

    private Vector tmpLists;

    private Vector tmpFusions2;

    private Vector fuseTmpVec;

    private Vector tmpFoods;

    private boolean listVisible;

    /** Whether the action list is open */
    private boolean action;

    /** Whether a shortcut slot is being chosen */
    private boolean connecting;

    private String[] cooldown;

    /** Whether the player is strengthening an equipment */
    boolean isAction;

    /** Whether the player is in food-feeding selection mode */
    boolean foodMode;

    /** Strengthening step: 0 choose a soul stone, 1 choose the equipment */
    byte endProcess;

    /** Soul stone chosen for strengthening */
    ColorText selected;

    /** Indices of the equipments offered for strengthening */
    Vector fuseIndexVec;

    /**
     * Menu input runs in two modes. With listVisible false, left and right switch between the five
     * pages and confirm opens the current one. With it true, keys act inside the page. The nested
     * flags action, connecting, isSelecting, isAction and foodMode pick which list and which
     * action a key refers to. Back clears them one at a time, innermost first.
     */
    void handleInput() {
        if (!listVisible) {
            if (Device.isLeft()) {
                menuSet--;
                // Page switching wraps around the range 0 to 4.
                if (menuSet < 0) {
                    menuSet = 4;
                }
                switch (menuSet) {
                    case 0:
                        buildItemTip();
                        break;
                    case 1:
                        // This is the page count rounded up: 17 items give 17/8 = 2 pages plus 1
                        // for the remainder, so 3.
                        totalMenu = player.bag.items.size() / 8;
                        if (player.bag.items.size() % 8 != 0) {
                            totalMenu++;
                        }
                        // idx is kept when switching pages, so the item page reopens on the page
                        // that holds the old cursor.
                        currentPage = idx / 8;
                        helpText = null;
                        pager = null;
                        break;
                    case 2:
                        buildPlayerTip();
                        break;
                    case 4:
                        buildNameTip();
                        break;
                    default:
                        helpText = null;
                        pager = null;
                        break;
                }
            } else if (Device.isRight()) {
                menuSet++;
                if (menuSet > 4) {
                    menuSet = 0;
                }
                switch (menuSet) {
                    case 0:
                        buildItemTip();
                        break;
                    case 1:
                        totalMenu = player.bag.items.size() / 8;
                        if (player.bag.items.size() % 8 != 0) {
                            totalMenu++;
                        }
                        currentPage = idx / 8;
                        helpText = null;
                        pager = null;
                        break;
                    case 2:
                        buildPlayerTip();
                        break;
                    case 4:
                        buildNameTip();
                        break;
                    default:
                        helpText = null;
                        pager = null;
                        break;
                }
            } else if (Device.isKeyPressed(9, true) || Device.isFirePressed(true)) {
                switch (menuSet) {
                    case 0:
                        listVisible = true;
                        buildItemTip();
                        break;
                    case 1:
                        if (player.bag.items.size() > 0) {
                            listVisible = true;
                        } else {
                            onlineDlg("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte) 1);
                        }
                        // The tip is rebuilt even when the bag is empty and the list stays closed.
                        showTip(player.bag.items);
                        break;
                    case 2:
                        if (Companion.skills.size() > 0) {
                            listVisible = true;
                        } else {
                            onlineDlg("\u6682\u65e0\u6280\u80fd\uff01", 0, (byte) 1);
                        }
                        buildPlayerTip();
                        break;
                    case 3:
                        if (followers != null) {
                            listVisible = true;
                        } else {
                            onlineDlg("\u5c1a\u65e0\u5e7b\u517d\uff01", 0, (byte) 1);
                        }
                        break;
                    case 4:
                        if (listData.size() > 0) {
                            listVisible = true;
                        } else {
                            onlineDlg("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte) 1);
                        }
                        buildNameTip();
                        break;
                    default:
                        break;
                }
            } else if (Device.isKeyPressed(10, true)) {
                closeMenu();
                state = 30;
            }
        } else {
            if (Device.isUp()) {
                if (action) {
                    // In the action list the cursor wraps over the entries of cooldown, which must
                    // be non-null while action is set.
                    preventMove--;
                    if (preventMove < 0) {
                        preventMove = (byte) (cooldown.length - 1);
                    }
                } else {
                    switch (menuSet) {
                        case 0:
                            // The equipment page is a two-by-two grid of slots 0 to 3. Moving up
                            // or down steps by 2 and never wraps, while left and right wrap
                            // through all four slots.
                            if (idx > 1) {
                                idx -= 2;
                                buildItemTip();
                            }
                            break;
                        case 1:
                            // The item list shows 8 entries per row, so up moves back one row.
                            // While a shortcut is being chosen, the item cursor stays locked.
                            if (!connecting && idx > 7) {
                                idx -= 8;
                                if (isSelecting) {
                                    showTip(tmpLists);
                                } else if (isAction) {
                                    if (endProcess == 0) {
                                        showTip(fuseTmpVec);
                                    } else {
                                        showTip(tmpFusions2);
                                    }
                                } else if (foodMode) {
                                    showTip(tmpFoods);
                                } else {
                                    showTip(player.bag.items);
                                }
                            }
                            break;
                        case 2:
                            if (!connecting) {
                                idx--;
                                if (idx < 0) {
                                    idx = (short) (Companion.skills.size() - 1);
                                }
                                buildPlayerTip();
                            }
                            break;
                        case 3:
                            // The companion page has exactly three fixed entries, matching the
                            // three actions taken on confirm.
                            idx--;
                            if (idx < 0) {
                                idx = 2;
                            }
                            break;
                        case 4:
                            idx--;
                            if (idx < 0) {
                                idx = (short) (listData.size() - 1);
                            }
                            buildNameTip();
                            break;
                        default:
                            break;
                    }
                }
            } else if (Device.isDown()) {
                if (action) {
                    preventMove++;
                    if (preventMove > cooldown.length - 1) {
                        preventMove = 0;
                    }
                } else {
                    switch (menuSet) {
                        case 0:
                            if (idx < 2) {
                                idx += 2;
                                buildItemTip();
                            }
                            break;
                        case 1:
                            if (isSelecting) {
                                // Down moves one row of 8. If no full row remains but the last
                                // item sits on a later row, the cursor jumps to the last item
                                // instead. With 20 items and idx 14, 14 < 12 fails, but 14/8 = 1 <
                                // 19/8 = 2, so idx becomes 19.
                                if (idx < tmpLists.size() - 8) {
                                    idx += 8;
                                    showTip(tmpLists);
                                } else if (idx / 8 < (tmpLists.size() - 1) / 8) {
                                    idx = (short) (tmpLists.size() - 1);
                                    showTip(tmpLists);
                                }
                            } else if (isAction) {
                                if (endProcess == 0) {
                                    if (idx < fuseTmpVec.size() - 8) {
                                        idx += 8;
                                        showTip(fuseTmpVec);
                                    } else if (idx / 8 < (fuseTmpVec.size() - 1) / 8) {
                                        idx = (short) (fuseTmpVec.size() - 1);
                                        showTip(fuseTmpVec);
                                    }
                                } else {
                                    if (idx < tmpFusions2.size() - 8) {
                                        idx += 8;
                                        showTip(tmpFusions2);
                                    } else if (idx / 8 < (tmpFusions2.size() - 1) / 8) {
                                        idx = (short) (tmpFusions2.size() - 1);
                                        showTip(tmpFusions2);
                                    }
                                }
                            } else if (foodMode) {
                                if (idx < tmpFoods.size() - 8) {
                                    idx += 8;
                                    showTip(tmpFoods);
                                } else if (idx / 8 < (tmpFoods.size() - 1) / 8) {
                                    idx = (short) (tmpFoods.size() - 1);
                                    showTip(tmpFoods);
                                }
                            } else if (!connecting) {
                                if (idx < player.bag.items.size() - 8) {
                                    idx += 8;
                                    showTip(player.bag.items);
                                } else if (idx / 8 < (player.bag.items.size() - 1) / 8) {
                                    idx = (short) (player.bag.items.size() - 1);
                                    showTip(player.bag.items);
                                }
                            }
                            break;
                        case 2:
                            if (!connecting) {
                                idx++;
                                if (idx > Companion.skills.size() - 1) {
                                    idx = 0;
                                }
                                buildPlayerTip();
                            }
                            break;
                        case 3:
                            idx++;
                            if (idx > 2) {
                                idx = 0;
                            }
                            break;
                        case 4:
                            idx++;
                            if (idx > listData.size() - 1) {
                                idx = 0;
                            }
                            buildNameTip();
                            break;
                        default:
                            break;
                    }
                }
            } else if (Device.isLeft()) {
                switch (menuSet) {
                    case 0:
                        if (!action) {
                            idx--;
                            if (idx < 0) {
                                idx = 3;
                            }
                            buildItemTip();
                        }
                        break;
                    case 1:
                        if (!action) {
                            if (connecting) {
                                // Items can only be bound to shortcut slots 4 and 5, so left and
                                // right just toggle between them.
                                shortcutSlot = (byte) (shortcutSlot == 4 ? 5 : 4);
                            } else if (idx > 0) {
                                idx--;
                                if (isSelecting) {
                                    showTip(tmpLists);
                                } else if (isAction) {
                                    if (endProcess == 0) {
                                        showTip(fuseTmpVec);
                                    } else {
                                        showTip(tmpFusions2);
                                    }
                                } else if (foodMode) {
                                    showTip(tmpFoods);
                                } else {
                                    showTip(player.bag.items);
                                }
                            }
                        }
                        break;
                    case 2:
                        if (connecting) {
                            // Skills can only be bound to slots 0 to 3, and the choice wraps
                            // within that range.
                            shortcutSlot--;
                            if (shortcutSlot < 0) {
                                shortcutSlot = 3;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (Device.isRight()) {
                switch (menuSet) {
                    case 0:
                        if (!action) {
                            idx++;
                            if (idx > 3) {
                                idx = 0;
                            }
                            buildItemTip();
                        }
                        break;
                    case 1:
                        if (!action) {
                            if (isSelecting) {
                                if (idx < tmpLists.size() - 1) {
                                    idx++;
                                    showTip(tmpLists);
                                }
                            } else if (isAction) {
                                if (endProcess == 0) {
                                    if (idx < fuseTmpVec.size() - 1) {
                                        idx++;
                                        showTip(fuseTmpVec);
                                    }
                                } else {
                                    if (idx < tmpFusions2.size() - 1) {
                                        idx++;
                                        showTip(tmpFusions2);
                                    }
                                }
                            } else if (foodMode) {
                                if (idx < tmpFoods.size() - 1) {
                                    idx++;
                                    showTip(tmpFoods);
                                }
                            } else if (connecting) {
                                shortcutSlot = (byte) (shortcutSlot == 4 ? 5 : 4);
                            } else if (idx < player.bag.items.size() - 1) {
                                idx++;
                                showTip(player.bag.items);
                            }
                        }
                        break;
                    case 2:
                        if (connecting) {
                            shortcutSlot++;
                            if (shortcutSlot > 3) {
                                shortcutSlot = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (Device.isKeyPressed(9, true) || Device.isFirePressed(true)) {
                switch (menuSet) {
                    case 0:
                        if (action) {
                            action = false;
                            // The first action entry replaces the equipment in the slot. Any other
                            // entry unequips the slot by setting it to null.
                            if (preventMove == 0) {
                                startReplace();
                            } else {
                                player.equip((byte) idx, null);
                                buildItemTip();
                            }
                        } else {
                            buildCommands((Vector) null);
                        }
                        break;
                    case 1:
                        if (isSelecting) {
                            Equip temp = (Equip) tmpLists.elementAt(idx);
                            player.equip(temp.info.slot, temp);
                            // After equipping, the cursor returns to the equipment page on the
                            // slot the item went into.
                            idx = (short) temp.info.slot;
                            menuSet = 0;
                            buildItemTip();
                            isSelecting = false;
                        } else if (isAction) {
                            if (endProcess == 0) {
                                // The second strengthening step lists equipment. The cursor and
                                // page are reset so they cannot point past the end of the new
                                // list.
                                selected = (ColorText) fuseTmpVec.elementAt(idx);
                                idx = 0;
                                currentPage = 0;
                                endProcess = 1;
                                showTip(tmpFusions2);
                                onlineDlg("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 0, (byte) 1);
                            } else {
                                enhanceEquip(((Integer) fuseIndexVec.elementAt(idx)).intValue());
                            }
                        } else if (foodMode) {
                            if (action) {
                                executeCommand(tmpFoods);
                            } else {
                                buildCommands(tmpFoods);
                            }
                        } else if (action) {
                            executeCommand(player.bag.items);
                        } else if (connecting) {
                            connecting = false;
                            byte cacheKey = ((Item) player.bag.items.elementAt(idx)).info.id;
                            // The item is cleared from any slot that already holds it before
                            // binding, so the same item never sits in two slots.
                            clearSlot(cacheKey, false);
                            shortcuts[shortcutSlot] = cacheKey;
                            // bonus has one entry per item slot: slot 4 maps to bonus[0] and slot
                            // 5 to bonus[1]. The count totals every stack of that item in the bag,
                            // not only the selected one.
                            bonus[shortcutSlot - 4] = 0;
                            // count every stack of the same item in the bag
                            for (int j = 0; j < player.bag.items.size(); j++) {
                                Object obj = player.bag.items.elementAt(j);
                                if (obj instanceof Item && ((Item) obj).info.id == cacheKey) {
                                    bonus[shortcutSlot - 4] += ((Item) obj).count;
                                }
                            }
                            byte cvt = ((Item) player.bag.items.elementAt(idx)).info.icon;
                            player.setItemShortcut(player.panelX, player.numColumns, shortcutSlot - 4, cvt,
                                    player.effectsFrames, player.panelY);
                        } else {
                            buildCommands(player.bag.items);
                        }
                        break;
                    case 2:
                        if (connecting) {
                            connecting = false;
                            // The skill id is read through auto-unboxing, so every element of
                            // Companion.skills must be an Integer.
                            int skillId = (Integer) Companion.skills.elementAt(idx);
                            clearSlot(skillId, true);
                            shortcuts[shortcutSlot] = skillId;
                            player.setSkillShortcut(shortcutSlot, shortcuts[shortcutSlot]);
                            player.refreshShortcut(shortcutSlot);
                        } else if (((Integer) Companion.skills.elementAt(idx)).intValue() < 4) {
                            // only skills below id 4 are active and can be bound
                            connecting = true;
                            shortcutSlot = 0;
                        } else {
                            onlineDlg("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u5feb\u6377\u65b9\u5f0f\uff01", 0, (byte) 1);
                        }
                        break;
                    case 3:
                        if (idx == 0) {
                            startFood();
                        } else if (idx == 1) {
                            startEnhance();
                        } else {
                            fuseGems();
                        }
                        break;
                    default:
                        break;
                }
            } else if (Device.isKeyPressed(10, true)) {
                if (isSelecting) {
                    isSelecting = false;
                    menuSet = 0;
                    // Backing out of equipment selection puts the cursor on the slot of the
                    // highlighted candidate. This reads tmpLists at idx, so the list must not be
                    // empty here.
                    idx = (short) ((Equip) tmpLists.elementAt(idx)).info.slot;
                    buildItemTip();
                } else if (action) {
                    action = false;
                    cooldown = null;
                } else if (connecting) {
                    connecting = false;
                } else if (foodMode) {
                    foodMode = false;
                    // Leaving food or strengthening mode returns to the companion page, with the
                    // cursor on the entry that started that mode.
                    menuSet = 3;
                    idx = 0;
                    pager = null;
                } else if (isAction) {
                    isAction = false;
                    menuSet = 3;
                    idx = 1;
                    pager = null;
                } else {
                    listVisible = false;
                    idx = 0;
                    // The tip is dropped only for the item page. The other pages keep theirs after
                    // closing.
                    if (menuSet == 1) {
                        pager = null;
                    }
                }
            }
        }
    }

    /**
     * Applies the chosen soul stone to the bag item at index i, which comes from fuseIndexVec, so
     * it is the bag index and not the cursor position. If the equipment has never been enhanced,
     * it copies the stone's attributes for that stone type. If it already carries the same type,
     * those attributes grow by the stone's percentage, up to a cap. A stone of a different type is
     * refused. The stone is consumed only on the two success paths.
     */
    private void enhanceEquip(int i) {
        Equip temp = (Equip) player.bag.items.elementAt(i);

        StringBuffer sb = new StringBuffer();

        if (temp.enhanceType == 0) {
            // the soul stone's type decides which attributes are copied onto the equipment
            switch (selected.colorCode) {
                case 1:
                    temp.attackPercent = selected.owner.attackPercent;
                    temp.attackExtra = selected.owner.attackExtra;
                    temp.attackPlus = selected.owner.attackPlus;
                    break;
                case 2:
                    temp.dodgePercent = selected.owner.dodgePercent;
                    temp.dodgeExtra = selected.owner.dodgeExtra;
                    break;
                case 3:
                    temp.critPercent = selected.owner.critPercent;
                    temp.critExtra = selected.owner.critExtra;
                    temp.critPlus = selected.owner.critPlus;
                    break;
                case 4:
                    temp.resistPercent = selected.owner.resistPercent;
                    break;
                case 5:
                    temp.hpPercent = selected.owner.hpPercent;
                    break;
                default:
                    break;
            }
            // Recording the stone type here is what later routes a matching stone into the growth
            // branch and a different stone into the refusal branch.
            temp.enhanceType = selected.colorCode;
            temp.refreshStats();
            player.bag.removeItem(selected, 1);

            onlineDlg("\u5f3a\u5316\u6210\u529f\uff01", 0, (byte) 1);

            // Every success also adds 5 growth to the companion. The message is only shown while
            // its niveau is below 3, but the growth is added regardless.
            if (followers != null) {
                if (followers.niveau < 3)
                    onlineDlg("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte) 1);
                followers.addTime(5);
            }
        } else if (temp.enhanceType == selected.colorCode) {
            // Once maxed is set this branch is never entered again, so a capped equipment keeps
            // its stats and the stone stays in the bag.
            if (!temp.maxed) {
                switch (selected.colorCode) {
                    case 1: {
                        boolean b1 = false, b2 = false;
                        // Growth is proportional and uses integer division: 20% attack with a 50%
                        // stone gives 20 + 20*50/100 = 30. A value of 5% with a 10% stone gives
                        // 5*10/100 = 0, so nothing grows, yet the stone is still removed below.
                        if (temp.attackPercent + temp.attackPercent * selected.owner.attackPercent / 100 < 100) {
                            temp.attackPercent += temp.attackPercent * selected.owner.attackPercent / 100;
                        } else {
                            b1 = true;
                        }
                        // The flat bonus is capped strictly below half the equipment level: at
                        // level 30 attackPlus must stay under 15.
                        if (temp.attackPlus + selected.owner.attackPlus < temp.info.level >> 1) {
                            temp.attackPlus += selected.owner.attackPlus;
                        } else {
                            b2 = true;
                        }
                        // Attack is marked maxed only when both the percent cap and the flat cap
                        // refuse in the same enhancement. Hitting just one of them leaves the item
                        // open for further enhancement.
                        if (b1 && b2) {
                            temp.maxed = true;
                        }
                        break;
                    }
                    case 2:
                        // Each stat has its own percent cap: dodge 50, crit 100, resist 60, hp
                        // 255.
                        if (temp.dodgePercent + temp.dodgePercent * selected.owner.dodgePercent / 100 < 50) {
                            temp.dodgePercent += temp.dodgePercent * selected.owner.dodgePercent / 100;
                        } else {
                            temp.maxed = true;
                        }
                        break;
                    case 3: {
                        boolean b3 = false, b4 = false;
                        if (temp.critPercent + temp.critPercent * selected.owner.critPercent / 100 < 100) {
                            temp.critPercent += temp.critPercent * selected.owner.critPercent / 100;
                        } else {
                            b3 = true;
                        }
                        if (temp.critPlus + selected.owner.critPlus < temp.info.level >> 1) {
                            temp.critPlus += selected.owner.critPlus;
                        } else {
                            b4 = true;
                        }
                        if (b3 && b4) {
                            temp.maxed = true;
                        }
                        break;
                    }
                    case 4:
                        if (temp.resistPercent + temp.resistPercent * selected.owner.resistPercent / 100 < 60) {
                            temp.resistPercent += temp.resistPercent * selected.owner.resistPercent / 100;
                        } else {
                            temp.maxed = true;
                        }
                        break;
                    case 5:
                        if (temp.hpPercent + temp.hpPercent * selected.owner.hpPercent / 100 < 255) {
                            temp.hpPercent += temp.hpPercent * selected.owner.hpPercent / 100;
                        } else {
                            temp.maxed = true;
                        }
                        break;
                    default:
                        break;
                }
                temp.refreshStats();
                player.bag.removeItem(selected, 1);
                onlineDlg("\u5f3a\u5316\u6210\u529f\uff01" + sb.toString(), 0, (byte) 1);
                if (followers != null) {
                    if (followers.niveau < 3)
                        onlineDlg("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte) 1);
                    followers.addTime(5);
                }
            } else {
                onlineDlg("\u6b66\u5668\u70bc\u5316\u5df2\u8fbe\u4e0a\u9650\uff01", 0, (byte) 1);
            }
        } else {
            onlineDlg("\u6b66\u5668\u9644\u52a0\u7684\u7279\u6b8a\u5c5e\u6027\u4e0e\u9b42\u7cbe\u4e0d\u540c\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01",
                    0, (byte) 1);
        }
        // Both success and refusal return to the companion page with the cursor on its second
        // entry, the one that starts enhancement.
        isAction = false;
        menuSet = 3;
        idx = 1;
        pager = null;
    }

    /**
     * Fuses soul stones: each stack with an even owner id and at least two stones turns every two
     * stones into one stone of the next id.
     */
    void fuseGems() {
        fuseTmpVec = new Vector<>(5);
        for (int i = 0; i < player.bag.items.size(); i++) {
            if (player.bag.items.elementAt(i) instanceof ColorText) {
                ColorText cardTmp = (ColorText) player.bag.items.elementAt(i);
                // Only even ids are candidates, so odd ids behave as top grades that are never
                // fused further.
                if (cardTmp.owner.id % 2 == 0) {
                    fuseTmpVec.addElement(cardTmp);
                }
            }
        }
        // With no candidates the player only gets a message and no random roll is made.
        if (fuseTmpVec.size() <= 0) {
            onlineDlg("\u5305\u88f9\u4e2d\u6ca1\u6709\u53ef\u7528\u6765\u5408\u6210\u7684\u9b42\u7cbe\u77f3\uff01", 0, (byte) 1);
        } else {
            StringBuffer text = new StringBuffer();
            boolean fused = false;
            int growth = 0;
            // the companion's fusion rate decides whether the fusion happens at all
            if (followers != null && RandomUtil.between(0, 100) < followers.attributes.fusionRate) {
                for (int i = 0; i < fuseTmpVec.size(); i++) {
                    ColorText cardTmp = (ColorText) fuseTmpVec.elementAt(i);
                    // index is used as the stack count here. A single stone cannot pair with
                    // another, so it is skipped.
                    if (cardTmp.index > 1) {
                        int count = cardTmp.index;
                        byte itemId = cardTmp.owner.id;
                        // every two stones become one of the next grade
                        if (cardTmp.index % 2 == 0) {
                            player.bag.removeItem(cardTmp, count);
                        } else {
                            player.bag.removeItem(cardTmp, count - 1);
                        }
                        // itemDrops[itemId + 1] must exist for every fusable id.
                        player.bag.addItem(itemDrops[itemId + 1], count >> 1);
                        growth += 2 * (count >> 1);
                        if (text.length() > 0) {
                            text.append(",");
                        }
                        text.append("" + (count >> 1) + "\u4e2a" + itemDrops[itemId + 1].name + " ");
                        fused = true;
                    }
                }
            }
            // fused can only be true when followers passed the null check above, so addTime here
            // has a companion to act on.
            if (fused) {
                followers.addTime(growth);
                onlineDlg("\u6210\u529f\u5408\u6210\u4e86" + text.toString() + "\u3002", 0, (byte) 1);
                if (followers != null && followers.niveau < 3) {
                    onlineDlg("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a0" + growth, 0, (byte) 1);
                }
            }
        }
    }

    /**
     * The options menu has seven entries, 0 to 6, and the cursor wraps at both ends.
     */
    void handleOptions() {
        if (Device.isUp()) {
            blink2--;
            if (blink2 < 0) {
                blink2 = 6;
            }
        } else if (Device.isDown()) {
            blink2++;
            if (blink2 > 6) {
                blink2 = 0;
            }
        } else if (Device.isKeyPressed(9, true) || Device.isFirePressed(true)) {
            switch (blink2) {
                case 0:
                    // The first entry and the back key both leave through state 30, the same state
                    // used when the in-game menu is closed.
                    state = 30;
                    break;
                case 1:
                    // Saving always writes the second slot, slotExtensions[1]. The slot title and
                    // the companion level are stored in the title record before the game data is
                    // saved.
                    saveInfo[1] = (byte) Companion.level;
                    saveSlots[1] = caption;
                    saveSaveNames("yitian_recordTitle");
                    saveGame("yitian" + slotExtensions[1]);
                    state = 30;
                    requestStage("\u4fdd\u5b58\u6210\u529f");
                    break;
                case 2:
                    loadSaveNames("yitian_recordTitle");
                    // Entries that open another screen first store the current state in nextState,
                    // so that screen can return to it.
                    nextState = state;
                    state = 13;
                    break;
                case 3:
                    nextState = state;
                    state = 3;
                    break;
                case 4:
                    // The help pager is rebuilt each time the help entry is chosen, so it always
                    // opens from the start.
                    pager2 = new TextPager(helpLines, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                    nextState = state;
                    state = 1;
                    break;
                case 5:
                    nextState = state;
                    state = 18;
                    break;
                case 6:
                    nextState = state;
                    state = 9;
                    break;
                default:
                    break;
            }
        } else if (Device.isKeyPressed(10, true)) {
            state = 30;
        }
    }
}
