/*
 * Draws one line of text clipped to a fixed width. Text wider than that width moves left by
 * scrollSpeed pixels on each paint once startScroll is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MarqueeText {

	private String text;
	private int scrollOffset;
	private int width;
	private int scrollSpeed;
	private boolean scrolling;
	private boolean finished;

	public MarqueeText(String text, int width, int speed) {
		this.text = text;
		scrollOffset = 0;
		this.width = width;
		scrollSpeed = speed;
		scrolling = false;
		finished = false;
	}

	public void startScroll() {
		scrolling = true;
	}

	public void reset() {
		scrollOffset = 0;
		scrolling = false;
		finished = false;
	}

	public void paint(Graphics g, int x, int y, int textColor, int bgColor,byte anchor) {
		if (text == null) {
			return;
		}

		Font font = g.getFont();
		int fontH = font.getHeight();

		g.setClip(x, y, width, fontH);

		int textWidth = font.stringWidth(text);

		if (textWidth <= width) {
			
			ImageUtil.drawOutlinedString(g, text, x, y, textColor, bgColor, anchor);
		} else {
			int scrolledWidth = scrollOffset * scrollSpeed;
			
			if (scrolledWidth >= textWidth) {
				finished = true;
				// After the text has fully passed, the offset turns negative so the text comes
				// back in from the right. For example, width 100 and speed 3 give -34, so the text
				// restarts 102 px to the right of x.
				scrollOffset = -((width / scrollSpeed) + 1);
			}
			
			ImageUtil.drawOutlinedString(g, text, (x - scrolledWidth), y, textColor, bgColor, anchor);
			if (scrolling) {
				// The offset advances only when paint is called, so the scroll rate follows the
				// paint rate.
				scrollOffset++;
			}
		}
	}
}
