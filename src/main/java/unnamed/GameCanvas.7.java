package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener {
    private GameCanvas parentCanvas;
    public static Font font = Keys.defaultFont;
    private byte state;
    private byte nextState;
    private Image arrowImage2;
    private TextPager activeWidget;
    private TextPager dialogAlt;
    ArgReader renderer;
    private byte mode;
    private byte captionMode;
    private TextPager captionBox;
    private Vector messageBoxes = new Vector();
    private Vector messageKinds = new Vector();
    private int camStepX;
    private int camStepY;
    private int camTargetX;
    private int camTargetY;
    private int cellWidth;
    private int cellHeight;
    private int animCount;
    private int animLimit;
    private int gridRight;
    private int gridBottom;
    public int selectedIndex;
    private Vector actors2 = new Vector(100, 20);
    public boolean quitRequested;
    private byte difficulty;
    private byte currentPage;
    private short animTick;
    private byte actionIndex;
    int cursorX = 0;
    int cursorY = 0;
    int cursorRow;
    int pageCount;
    private Image panelImage;
    private boolean dialogOpen;
    private String currentLine;
    private TextPager dialog;
    private Vector listEntries;
    private byte cdFrames;
    public static int[] cooldowns;
    private int dialogTimer;
    RecordStore2 recordStore;
    private SpriteHolder pendingSelection;
    private TextPager confirmPopup;
    private boolean dragging;
    private Actor focusActor;
    private int frameSkip = 4;
    long effectTimer;
    TextPager fadePopup;
    Dialog bannerBar;
    int choiceIndex;
    boolean choiceCancelable;
    TextPager bodyDialog;
    private Image coinImage;
    private int bodyOffset;
    private int captionX;
    private int bodyWidth;
    public Companion player;
    Player2 ally;
    private int badgeTimer;
    private int badgeCount;
    private int panelWidth;
    private int commandWidth;
    private Vector equipList;
    private Vector fuseCandidatesAlt;
    private Vector fuseCandidates;
    private Vector foodList;
    private boolean equipMode;
    private boolean actionPending;
    private boolean cooling;
    private String[] commandLabels;
    byte actionKind;
    private TextItem selectedItem;
    private ColorText selectedSoul;
    private int itemCount;
    private int totalPrice;
    private boolean inputStarted;
    private Vector bagList;
    boolean fusingGem;
    boolean foodMode;
    byte fusePhase;
    private int blinkPhase;
    Vector gemIndices;
    private int delayTicks;
    
    /**
     * Inventory and shop grid input. animTick is the selected slot in a grid of 8 entries per row,
     * so left/right move by 8 and up/down move by 1. inputStarted picks the player's own items
     * (selling) over bagList (buying). While actionPending is set, keys act on the command bar and
     * the count instead of the grid.
     */
    private void handleMenuInput() {
        if (!this.actionPending) {
            if (Keys.up()) {
                if (this.animTick > 0) {
                    --this.animTick;
                    if (!this.inputStarted) {
                        this.showTip(this.bagList);
                    }
                    else {
                        this.showTip(this.player.inventory.items);
                    }
                }
            }
            else if (Keys.down()) {
                if (!this.inputStarted) {
                    if (this.animTick < this.bagList.size() - 1) {
                        ++this.animTick;
                        this.showTip(this.bagList);
                    }
                }
                else if (this.animTick < this.player.inventory.items.size() - 1) {
                    ++this.animTick;
                    this.showTip(this.player.inventory.items);
                }
            }
            else if (Keys.left()) {
                // Left needs at least 8 so the result stays at or above zero. Slots 0 to 7 are
                // already on the top row.
                if (this.animTick > 7) {
                    this.animTick = (short)(this.animTick - 8);
                    if (!this.inputStarted) {
                        this.showTip(this.bagList);
                    }
                    else {
                        this.showTip(this.player.inventory.items);
                    }
                }
            }
            else if (Keys.right()) {
                if (!this.inputStarted) {
                    // Right moves a full row only when a slot exists 8 further on. Otherwise, if a
                    // later row exists, the cursor clamps to the last entry. For example, with 13
                    // entries and animTick 3: 3 < 5 fails, but 3/8 = 0 < 12/8 = 1, so animTick
                    // becomes 12.
                    if (this.animTick < this.bagList.size() - 8) {
                        this.animTick = (short)(this.animTick + 8);
                        this.showTip(this.bagList);
                    }
                    else if (this.animTick / 8 < (this.bagList.size() - 1) / 8) {
                        this.animTick = (short)(this.bagList.size() - 1);
                        this.showTip(this.bagList);
                    }
                }
                else if (this.animTick < this.player.inventory.items.size() - 8) {
                    this.animTick = (short)(this.animTick + 8);
                    this.showTip(this.player.inventory.items);
                }
                else if (this.animTick / 8 < (this.player.inventory.items.size() - 1) / 8) {
                    this.animTick = (short)(this.player.inventory.items.size() - 1);
                    this.showTip(this.player.inventory.items);
                }
            }
            else if (Keys.pressed(9, true) || Keys.confirm(true)) {
                if (this.inputStarted) {
                    this.buildCommands(this.player.inventory.items);
                }
                else {
                    this.buildCommands(this.bagList);
                }
            }
            else if (Keys.pressed(10, true)) {
                this.inputStarted = false;
                this.releaseHudImages();
            }
        }
        else if (Keys.left()) {
            --this.actionIndex;
            if (this.actionIndex < 0) {
                this.actionIndex = (byte)(this.commandLabels.length - 1);
            }
        }
        else if (Keys.right()) {
            ++this.actionIndex;
            if (this.actionIndex > this.commandLabels.length - 1) {
                this.actionIndex = 0;
            }
        }
        else if (Keys.pressed(2, true)) {
            // Only stackable kinds (0 = item, 2 = soul) take a count. The count never goes below
            // 1, and the price is recomputed after every change.
            if (this.actionKind == 0 || this.actionKind == 2) {
                if (this.itemCount > 1) {
                    --this.itemCount;
                }
                if (this.inputStarted) {
                    if (this.actionKind == 0) {
                        // Selling pays half price, rounded down by the shift. For example, 3 items
                        // at price 25 give 75 >> 1 = 37.
                        this.totalPrice = this.itemCount * this.selectedItem.owner.price >> 1;
                    }
                    else if (this.actionKind == 2) {
                        this.totalPrice = this.itemCount * this.selectedSoul.owner.hitPoints >> 1;
                    }
                }
                else {
                    this.totalPrice = this.itemCount * this.selectedItem.owner.price;
                }
            }
        }
        else if (Keys.pressed(3, true)) {
            if (this.actionKind == 0 || this.actionKind == 2) {
                if (this.inputStarted) {
                    if (this.actionKind == 0) {
                        // The sell count is capped by selectedItem.index, which is used here as
                        // the stack size held. Buying is capped at 20.
                        if (this.itemCount < this.selectedItem.index) {
                            ++this.itemCount;
                        }
                        this.totalPrice = this.itemCount * this.selectedItem.owner.price >> 1;
                    }
                    else if (this.actionKind == 2) {
                        if (this.itemCount < this.selectedSoul.index) {
                            ++this.itemCount;
                        }
                        this.totalPrice = this.itemCount * this.selectedSoul.owner.hitPoints >> 1;
                    }
                }
                else if (this.itemCount < 20) {
                    ++this.itemCount;
                    this.totalPrice = this.itemCount * this.selectedItem.owner.price;
                }
            }
        }
        else if (Keys.pressed(9, true) || Keys.confirm(true)) {
            if (this.inputStarted) {
                // o is read before removal so its type decides which inventory call runs.
                // Equipment is removed whole. Souls and items lose itemCount.
                final Object o = this.player.inventory.items.elementAt(this.animTick);
                if (this.actionIndex == 0) {
                    // Gold is credited only while it is under 99999999. The check happens before
                    // the addition, so a large sale can still push gold past that value.
                    if (this.player.inventory.gold < 99999999) {
                        this.player.inventory.gold += this.totalPrice;
                    }
                    if (o instanceof Equipment) {
                        this.player.inventory.removeAt(this.animTick);
                    }
                    else if (o instanceof ColorText) {
                        this.player.inventory.useSoul((ColorText)o, this.itemCount);
                    }
                    else {
                        this.player.inventory.useSkill((TextItem)o, this.itemCount);
                        this.applyItem(((TextItem)o).owner, this.itemCount, false);
                    }
                    // The selection must stay inside the list after it shrinks, and it falls back
                    // to 0 when the list is empty, because showTip reads elementAt(animTick).
                    if (this.player.inventory.items.size() > 0) {
                        if (this.animTick > this.player.inventory.items.size() - 1) {
                            --this.animTick;
                        }
                    }
                    else {
                        this.animTick = 0;
                    }
                    this.showTip(this.player.inventory.items);
                }
            }
            else if (this.actionIndex == 0) {
                final Object o = this.bagList.elementAt(this.animTick);
                // A purchase takes effect only when gold covers totalPrice. If not, a message box
                // is shown and nothing changes. actionPending is cleared either way.
                if (this.player.inventory.gold >= this.totalPrice) {
                    this.player.inventory.gold -= this.totalPrice;
                    this.player.inventory.addItem(((TextItem)o).owner, this.itemCount);
                    this.applyItem(((TextItem)o).owner, this.itemCount, true);
                    if (this.bagList.size() > 0) {
                        if (this.animTick > this.bagList.size() - 1) {
                            --this.animTick;
                        }
                    }
                    else {
                        this.animTick = 0;
                    }
                    this.showTip(this.bagList);
                }
                else {
                    this.showBox("\u91d1\u94b1\u4e0d\u8db3\uff01", 0, (byte)1);
                }
            }
            // Confirm always closes the command bar, even when the chosen command (actionIndex
            // above 0) does nothing here.
            this.actionPending = false;
        }
        else if (Keys.pressed(10, true)) {
            this.actionPending = false;
        }
    }
    
    /**
     * Tip for the equipment slot animTick. The player's equipped array is indexed by slot
     * category. An empty slot leaves no tip.
     */
    void buildItemTip() {
        this.cursorX = this.badgeTimer + 5;
        this.cursorY = this.badgeCount + 135;
        if (this.player.equipped[this.animTick] != null) {
            this.dialog = new TextPager(this.player.equipped[this.animTick].getName() + "\n{fc=s0,bc=0}" + this.player.equipped[this.animTick].description, this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.dialog = null;
        }
    }
    
    void buildPlayerTip() {
        this.cursorX = this.badgeTimer + 5;
        this.cursorY = this.badgeCount + 132;
        this.currentLine = this.player.labelAt(this.animTick);
        if (this.player.descAt(this.animTick) != null) {
            this.dialog = new TextPager("{fc=s0,bc=0}" + this.player.descAt(this.animTick), this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.dialog = null;
        }
    }
    
    void buildNameTip() {
        this.cursorX = this.badgeTimer + 5;
        this.cursorY = this.badgeCount + 132;
        String text = null;
        // listEntries may be empty, in which case no tip is shown. When it is not empty, animTick
        // is assumed to be inside its range.
        if (this.listEntries.size() > 0) {
            text = (String)this.listEntries.elementAt(this.animTick);
        }
        if (text != null) {
            this.dialog = new TextPager("{fc=s0,bc=0}" + text, this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.dialog = null;
        }
    }
    
    // Positions the tip box by the selected row (8 entries per row) and builds its text.
    void showTip(final Vector v) {
        if (v.size() > 0) {
            this.cursorRow = this.animTick / 8;
            this.pageCount = v.size() / 8;
            if (v.size() % 8 != 0) {
                ++this.pageCount;
            }
            // The first three rows place the tip below the selected row. Rows from 7 on are pinned
            // to one fixed height, and rows in between place it above the row.
            if (this.cursorRow < 3) {
                this.cursorY = this.badgeCount + 70 + (this.cursorRow + 1) * 18;
            }
            else if (this.cursorRow >= 7) {
                this.cursorY = this.badgeCount - 20 + 108;
            }
            else {
                this.cursorY = this.badgeCount - 20 + this.cursorRow * 18;
            }
            this.cursorX = this.badgeTimer + 25;
            final Object element = v.elementAt(this.animTick);
            // Elements of any other type leave currentLine unchanged and give an empty
            // description.
            String description = "";
            if (element instanceof TextItem) {
                this.currentLine = ((TextItem)element).describe();
                description = ((TextItem)element).owner.description;
            }
            else if (element instanceof ColorText) {
                this.currentLine = ((ColorText)element).buildText();
                description = ((ColorText)element).owner.name;
            }
            else if (element instanceof Equipment) {
                this.currentLine = ((Equipment)element).getName();
                description = ((Equipment)element).description;
            }
            this.dialog = new TextPager(this.currentLine + "\n{fc=s0,bc=0}" + description, this.panelWidth - 50, 54, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.dialog = null;
        }
    }
    
    /**
     * Sets up the command bar for the selected entry. A null vector means the equipment slots. Any
     * other non-null vector must be empty, or it must be one of the lists matched below, because
     * commandLabels[0] is read at the end.
     */
    void buildCommands(final Vector vector) {
        if (vector != null && vector.size() < 1) {
            return;
        }
        this.actionPending = true;
        this.commandLabels = null;
        this.actionIndex = 0;
        if (vector == this.player.inventory.items) {
            if (this.inputStarted) {
                final Object element = vector.elementAt(this.animTick);
                if (element instanceof TextItem) {
                    this.itemCount = 1;
                    this.selectedItem = (TextItem)element;
                    // A sale is quoted at half price, matching the sell math in handleMenuInput.
                    // Equipment has no count, so its price is taken from its def.
                    this.totalPrice = this.selectedItem.owner.price >> 1;
                    this.actionKind = 0;
                }
                else if (element instanceof Equipment) {
                    this.actionKind = 1;
                    this.totalPrice = ((Equipment)element).def.price >> 1;
                }
                else {
                    this.itemCount = 1;
                    this.selectedSoul = (ColorText)element;
                    this.totalPrice = this.selectedSoul.owner.hitPoints >> 1;
                    this.actionKind = 2;
                }
                (this.commandLabels = new String[2])[0] = "\u51fa\u552e";
                this.commandLabels[1] = "\u53d6\u6d88";
            }
            else {
                final Object element = vector.elementAt(this.animTick);
                if (element instanceof Equipment) {
                    (this.commandLabels = new String[3])[0] = "\u88c5\u5907";
                    this.commandLabels[1] = "\u4e22\u5f03";
                    this.commandLabels[2] = "\u53d6\u6d88";
                }
                else if (element instanceof TextItem) {
                    // Item categories below 2 get the extra quick-key and eat commands. Other
                    // items can only be dropped or cancelled.
                    if (((TextItem)element).owner.category < 2) {
                        (this.commandLabels = new String[4])[0] = "\u8bbe\u7f6e\u5feb\u6377\u952e";
                        this.commandLabels[1] = "\u98df\u7528";
                        this.commandLabels[2] = "\u4e22\u5f03";
                        this.commandLabels[3] = "\u53d6\u6d88";
                    }
                    else {
                        (this.commandLabels = new String[2])[0] = "\u4e22\u5f03";
                        this.commandLabels[1] = "\u53d6\u6d88";
                    }
                }
                else {
                    (this.commandLabels = new String[2])[0] = "\u4e22\u5f03";
                    this.commandLabels[1] = "\u53d6\u6d88";
                }
            }
        }
        else if (vector == this.bagList) {
            final Object element = vector.elementAt(this.animTick);
            if (element instanceof TextItem) {
                this.selectedItem = (TextItem)element;
                this.actionKind = 0;
                this.itemCount = 1;
                this.totalPrice = this.selectedItem.owner.price;
            }
            (this.commandLabels = new String[2])[0] = "\u8d2d\u4e70";
            this.commandLabels[1] = "\u53d6\u6d88";
        }
        else if (vector == null) {
            // With a null vector, animTick indexes player.equipped, so it must be a valid slot
            // index.
            if (this.player.equipped[this.animTick] == null) {
                (this.commandLabels = new String[1])[0] = "\u88c5\u5907";
            }
            else {
                (this.commandLabels = new String[2])[0] = "\u6362\u88c5";
                this.commandLabels[1] = "\u53d6\u4e0b";
            }
        }
        else if (vector == this.foodList) {
            (this.commandLabels = new String[2])[0] = "\u98df\u7528";
            this.commandLabels[1] = "\u53d6\u6d88";
        }
        // The bar width is measured from the first label only, plus 26 pixels of padding.
        this.commandWidth = GameCanvas.font.stringWidth(this.commandLabels[0]) + 26;
    }
    
    /**
     * Collects the inventory equipment whose category matches the slot in animTick, then opens
     * page 1 on that list.
     */
    void startReplace() {
        this.equipList = new Vector(5);
        for (int i = 0; i < this.player.inventory.items.size(); ++i) {
            if (this.player.inventory.items.elementAt(i) instanceof Equipment) {
                final Equipment obj = (Equipment)this.player.inventory.items.elementAt(i);
                if (obj.def.category == this.animTick) {
                    this.equipList.addElement(obj);
                }
            }
        }
        if (this.equipList.size() > 0) {
            this.dialogOpen = true;
            this.currentPage = 1;
            this.animTick = 0;
            this.showTip(this.equipList);
        }
        else {
            this.showBox("\u65e0\u53ef\u66f4\u6362\u88c5\u5907", 0, (byte)1);
        }
    }
    
    /**
     * Only items of category 0 count as food. foodMode stays false when none are found.
     */
    void startFood() {
        this.foodList = new Vector();
        for (int i = 0; i < this.player.inventory.items.size(); ++i) {
            if (this.player.inventory.items.elementAt(i) instanceof TextItem) {
                final TextItem obj = (TextItem)this.player.inventory.items.elementAt(i);
                if (obj.owner.category == 0) {
                    this.foodList.addElement(obj);
                }
            }
        }
        if (this.foodList.size() <= 0) {
            this.foodMode = false;
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u98df\u7269\uff01", 0, (byte)1);
        }
        else {
            this.foodMode = true;
            this.currentPage = 1;
            this.animTick = 0;
            this.showTip(this.foodList);
        }
    }
    
    /**
     * gemIndices records each equipment's index in the whole inventory, parallel to
     * fuseCandidatesAlt, so a choice can be traced back to its inventory slot. Only equipment of
     * category 0 is a candidate.
     */
    void startSoulUpgrade() {
        this.fuseCandidates = new Vector(10);
        this.fuseCandidatesAlt = new Vector(10);
        this.gemIndices = new Vector(10);
        for (int i = 0; i < this.player.inventory.items.size(); ++i) {
            if (this.player.inventory.items.elementAt(i) instanceof ColorText) {
                final ColorText obj = (ColorText)this.player.inventory.items.elementAt(i);
                this.fuseCandidates.addElement(obj);
            }
            if (this.player.inventory.items.elementAt(i) instanceof Equipment) {
                final Equipment obj2 = (Equipment)this.player.inventory.items.elementAt(i);
                if (obj2.def.category == 0) {
                    this.fuseCandidatesAlt.addElement(obj2);
                    this.gemIndices.addElement(new Integer(i));
                }
            }
        }
        // Souls are checked before weapons, so with neither present only the soul message appears.
        // fusingGem is not reset in the weapon-missing case.
        if (this.fuseCandidates.size() <= 0) {
            this.fusingGem = false;
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u9b42\u7cbe\u77f3\uff01", 0, (byte)1);
        }
        else if (this.fuseCandidatesAlt.size() <= 0) {
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u5175\u5668\uff01", 0, (byte)1);
        }
        else {
            this.cursorRow = 0;
            this.fusingGem = true;
            this.currentPage = 1;
            this.animTick = 0;
            this.fusePhase = 0;
            this.showBox("\u8bf7\u9009\u62e9\u9b42\u7cbe\u3002\n{fc=s4,bc=0}\u6ce8\u610f\uff1a\u53ea\u80fd\u5f3a\u5316\u65e0\u9644\u52a0\u7279\u6b8a\u5c5e\u6027\uff08\u7279\u6b8a\u5c5e\u6027\u5305\u62ec\u66b4\u51fb\u3001\u5438\u8840\u3001\u51b0\u51bb\u3001\u707c\u70e7\u548c\u6bd2\u6027\u653b\u51fb\uff09\u6216\u4e0e\u9b42\u7cbe\u5177\u6709\u76f8\u540c\u5c5e\u6027\u7684\u6b66\u5668\u3002", 0, (byte)1);
            this.showTip(this.fuseCandidates);
        }
    }
    
    /**
     * Runs the chosen command on vector[animTick]. actionIndex means different commands for each
     * element kind, following the label order built in buildCommands.
     */
    private void executeCommand(final Vector vector) {
        final Object element = vector.elementAt(this.animTick);
        this.actionPending = false;
        this.commandLabels = null;
        if (element instanceof Equipment) {
            final Equipment equipment = (Equipment)element;
            if (this.actionIndex == 0) {
                this.player.equip(equipment.def.category, equipment);
                this.currentPage = 0;
                // After equipping, the view switches to the slot page and selects the slot just
                // filled, whose index equals its category.
                this.animTick = (short)equipment.def.category;
                this.buildItemTip();
            }
            else if (this.actionIndex == 1) {
                this.player.inventory.removeEquipment(equipment);
                // After removal, the selection is pulled back by one but never below 0, so it
                // stays inside the shrunken list.
                if (this.animTick >= this.player.inventory.items.size()) {
                    --this.animTick;
                    if (this.animTick < 0) {
                        this.animTick = 0;
                    }
                }
                this.showTip(vector);
            }
        }
        else if (element instanceof TextItem) {
            final TextItem textItem = (TextItem)element;
            if (this.actionIndex == 0) {
                if (this.foodMode) {
                    this.foodMode = false;
                    // Cooldown slots 4 and 5 of cooldowns hold item ids that pair with
                    // player.cooldownTimers 0 and 1. If either pair matches this item with a timer
                    // under 10, the use is refused. In food mode the refusal also leaves the menu
                    // and returns to state 30.
                    for (int i = 0; i < 2; ++i) {
                        if (GameCanvas.cooldowns[i + 4] == textItem.owner.id && this.player.cooldownTimers[i] < 10) {
                            this.addMessage("\u7269\u54c1\u5c1a\u672a\u51b7\u5374\uff01\u8bf7\u7a0d\u540e\u4f7f\u7528\u3002");
                            this.equipMode = false;
                            this.releaseHudImages();
                            this.state = 30;
                            return;
                        }
                    }
                    // In food mode the item is applied to ally. The second command applies it to
                    // player.
                    this.applySkill(textItem, this.ally);
                    this.player.inventory.useSkill(textItem, 1);
                    this.applyItem(textItem.owner, 1, false);
                }
                else if (textItem.owner.category == 2) {
                    this.player.inventory.removeSkill(textItem);
                    // For category 2 the tip is rebuilt only when the selection was clamped.
                    if (this.animTick >= this.player.inventory.items.size()) {
                        --this.animTick;
                        if (this.animTick < 0) {
                            this.animTick = 0;
                        }
                        this.showTip(vector);
                    }
                }
                else {
                    // Any other category starts a 4-frame cooldown animation here instead of using
                    // the item.
                    this.cooling = true;
                    this.cdFrames = 4;
                }
            }
            else if (this.actionIndex == 1) {
                if (textItem.owner.category != 2 && !this.foodMode) {
                    for (int i = 0; i < 2; ++i) {
                        if (GameCanvas.cooldowns[i + 4] == textItem.owner.id && this.player.cooldownTimers[i] < 10) {
                            this.addMessage("\u7269\u54c1\u5c1a\u672a\u51b7\u5374\uff01\u8bf7\u7a0d\u540e\u4f7f\u7528\u3002");
                            return;
                        }
                    }
                    this.applySkill(textItem, this.player);
                    this.player.inventory.useSkill(textItem, 1);
                    this.applyItem(textItem.owner, 1, false);
                    if (this.animTick >= this.player.inventory.items.size()) {
                        --this.animTick;
                        if (this.animTick < 0) {
                            this.animTick = 0;
                        }
                    }
                }
                this.showTip(vector);
            }
            else if (this.actionIndex == 2) {
                this.player.inventory.removeSkill(textItem);
                // Dropping passes the whole stack count (index) to applyItem.
                this.applyItem(textItem.owner, textItem.index, false);
                if (this.animTick >= vector.size()) {
                    --this.animTick;
                    if (this.animTick < 0) {
                        this.animTick = 0;
                    }
                }
                this.showTip(vector);
            }
        }
        else if (this.actionIndex == 0) {
            this.player.inventory.removeAt(this.animTick);
            if (this.animTick >= vector.size()) {
                --this.animTick;
                if (this.animTick < 0) {
                    this.animTick = 0;
                }
            }
            this.showTip(vector);
        }
    }
    
    void handleConfirm() {
        // Up and down toggle the yes/no choice. Input still goes to the popup afterwards.
        if (Keys.up() || Keys.down()) {
            this.dragging = !this.dragging;
        }
        else if (Keys.confirm(true)) {
            if (this.dragging) {
                this.recordStore.add(this.pendingSelection);
                if (this.focusActor != null) {
                    // On yes with a focus actor, the focus actor's room actions run, then those of
                    // every actor at stage 1.
                    this.applyActions((Enemy)this.focusActor, ((ItemDef)((Enemy)this.focusActor).room).actions);
                    for (int i = 0; i < this.actors2.size(); ++i) {
                        final Actor actor = (Actor)this.actors2.elementAt(i);
                        if (actor.stage == 1) {
                            this.applyActions((Enemy)actor, ((ItemDef)((Enemy)actor).room).actions);
                        }
                    }
                }
            }
            this.confirmPopup = null;
            this.pendingSelection = null;
            this.state = 30;
            if (this.mode == 2) {
                this.renderer.refresh();
            }
        }
        if (this.confirmPopup != null) {
            this.confirmPopup.handleInput();
        }
    }
    
    void updateTrade() {
        if (this.bodyDialog != null) {
            this.bodyDialog.handleInput();
            if (this.bodyDialog.scrollDone) {
                this.bodyDialog = null;
                this.coinImage = null;
                Keys.clear();
                if (this.focusActor != null) {
                    this.focusActor = null;
                }
                this.state = 30;
                if (this.renderer != null) {
                    this.renderer.refresh();
                }
            }
        }
    }
    
    void updateEffects() {
        if (this.captionBox != null) {
            // The caption cannot be dismissed while effectTimer is still positive.
            if (this.effectTimer > 0L) {
                return;
            }
            if (Keys.released()) {
                Keys.clear();
                this.captionBox = null;
                // Queued boxes show one after another, and their kinds are dequeued in step. The
                // state moves to nextState only once the queue is empty.
                if (this.messageBoxes.isEmpty()) {
                    this.state = this.nextState;
                    if (this.mode == 2) {
                        this.renderer.refresh();
                    }
                }
                else {
                    this.captionBox = (TextPager)this.messageBoxes.firstElement();
                    this.messageBoxes.removeElementAt(0);
                    this.captionMode = (Byte)this.messageKinds.firstElement();
                    this.messageKinds.removeElementAt(0);
                }
            }
        }
    }
    
    public void updateBanner() {
        if (this.bannerBar != null) {
            this.bannerBar.update();
        }
        // Confirm takes the highlighted choice. Cancel gives -1, and only when the choice is
        // cancelable. bannerBar is read without a null check, so it must be set while this state
        // runs.
        boolean b = false;
        if (Keys.confirm(true) || Keys.pressed(9, true)) {
            this.choiceIndex = this.bannerBar.selectedChoice();
            b = true;
        }
        else if (this.choiceCancelable && Keys.pressed(10, true)) {
            this.choiceIndex = -1;
            b = true;
        }
        if (b) {
            this.fadePopup = null;
            this.bannerBar = null;
            this.state = 30;
            if (this.mode == 2) {
                this.renderer.refresh();
            }
        }
    }
    
    private void updateQuit() {
        if (Keys.released()) {
            this.quitRequested = false;
            this.state = 30;
        }
    }
    
    private void updateDismiss() {
        if (Keys.pressed(10, true)) {
            this.unloadBattleUiAssets();
            this.loadMainMenuAssets();
        }
    }
    
    protected void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        this.paintScreen(graphics);
        drawMemoryInfo(graphics);
        Keys.drawKeys(graphics);
    }
    
    // Draws the free heap size above the visible area.
    public static void drawMemoryInfo(final Graphics graphics) {
        // y = -50 puts the text outside the canvas unless the graphics are translated.
        graphics.drawString("\u53ef\u7528\u5185\u5b58\uff1a" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
    }
    
}
