package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The choice list of the script's choice box (GameCanvas.showChoiceList): a column of labels,
 * visibleRows of them at a time, with a selection moved by up and down. The canvas draws the
 * frame, the highlight bar (at getCursorRow) and the scroll bar around it.
 */
public class Dialog {

	private String[] items;
	private int width;
	private int rowHeight;
	private int visibleRows;
	private Font font;
	/** Up on the first item goes to the last and down on the last to the first. */
	private boolean wrap;
	private int selected;
	/** Index of the first visible item. */
	private int top;

	public Dialog(String[] items, int width, int rowHeight, int visibleRows, Font font, boolean wrap) {
		this.items = items;
		this.width = width;
		this.rowHeight = rowHeight;
		this.visibleRows = visibleRows;
		this.font = font;
		this.wrap = wrap;
	}

	public int getItemCount() {
		return items.length;
	}

	public int getSelectedIndex() {
		return selected;
	}

	/** The selected item's row among the visible ones. */
	public int getCursorRow() {
		// In 0..visibleRows - 1 once update() has run.
		return selected - top;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public int getWidth() {
		return width;
	}

	/** Height of the visible rows. */
	public int getHeight() {
		// A short list shrinks the box: 3 items with 5 visible rows gives 3 * rowHeight.
		return rowHeight * Math.min(visibleRows, items.length);
	}

	/** Moves the selection on an up or down key press and scrolls it into view. */
	public void update() {
		int count = items.length;
		// With no items the selection stays at 0.
		if (count == 0)
			return;
		// The press is taken, so each press moves one step. Up wins when both keys were hit, and
		// the down press stays for a later frame.
		if (Keys.isPressed(0, true)) {
			if (selected > 0)
				selected--;
			else if (wrap)
				selected = count - 1;
		} else if (Keys.isPressed(1, true)) {
			if (selected < count - 1)
				selected++;
			else if (wrap)
				selected = 0;
		}
		// Scrolls as little as needed: with 4 visible rows and top 2, selecting 6 gives top 3. A
		// wrap to the last item gives top = count - visibleRows.
		if (selected < top)
			top = selected;
		else if (selected >= top + visibleRows)
			top = selected - visibleRows + 1;
	}

	/**
	 * Draws the visible labels from (x, y), one per row, vertically centred in the row. The style
	 * arrays are {text colour, outline colour, outline style} (ImageUtil.drawOutlinedString):
	 * selectedStyle for the selected item, style for the others. mode 0 aligns the labels left,
	 * any other value centres them in the width.
	 */
	public void draw(Graphics g, int x, int y, int[] selectedStyle, int[] style, byte mode) {
		g.setFont(font);
		int end = Math.min(top + visibleRows, items.length);
		for (int i = top; i < end; i++) {
			int[] s = i == selected ? selectedStyle : style;
			int tx = x;
			if (mode != 0)
				tx += (width - font.stringWidth(items[i])) >> 1;
			int ty = y + (i - top) * rowHeight + ((rowHeight - font.getHeight()) >> 1);
			ImageUtil.drawOutlinedString(g, items[i], tx, ty, s[0], s[1], (byte) s[2]);
		}
	}
}
