package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Device-wide statics: the default font, the screen area, the key state fed by the canvas's key
 * callbacks, the image and animation cache, and the stored soft-key option.
 * Logical key codes: 0 up, 1 down, 2 left, 3 right, 4 fire, 9 left soft key, 10 right soft key,
 * 11..20 the digits 0..9, 21 '*', 22 '#'. Keypad 2, 8, 4, 6 and 5 act as the arrows and fire.
 */
public class Keys {
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	// Cached images by path and animations by path plus palettes.
	public static Hashtable cache = new Hashtable();

	static int screenX;
	static int screenY;
	static int screenWidth;
	static int screenHeight;

	// held: the key is down (directions are read while held); hit: pressed and not yet taken;
	// released: a key came up since the last clear.
	static boolean[] held = new boolean[23];
	static boolean[] hit = new boolean[23];
	static boolean released;

	// The soft key (9 or 10) that opens the game menu, kept in the record store "GameKey".
	static int menuSoftKey = 10;
	static boolean touch;

	static {
		try {
			RecordStore rs = RecordStore.openRecordStore("GameKey", true);
			if (rs.getNumRecords() > 0) {
				// Record IDs start at 1; the option is the first byte of that record.
				menuSoftKey = rs.getRecord(1)[0];
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// On any failure the default 10 stays.
			ImageUtil.printError(e);
		}
	}

	public static Image getImage(String path) {
		Image image = (Image) cache.get(path);
		if (image == null) {
			image = ImageUtil.loadImage(path);
			// Failed loads are not cached, so a later call tries again.
			if (image != null) cache.put(path, image);
		}
		return image;
	}

	public static Image loadWithPalette(String imageName, String paletteName) {
		// The palette is part of the key, so one image under two palettes is cached twice.
		String key = imageName + paletteName;
		Image image = (Image) cache.get(key);
		if (image == null) {
			image = ImageUtil.loadImageWithPalette(imageName, paletteName);
			if (image != null) cache.put(key, image);
		}
		return image;
	}

	public static void setScreenArea(int x, int y, int width, int height) {
		screenX = x;
		screenY = y;
		screenWidth = width;
		screenHeight = height;
	}

	// Restores the clip to the screen area after clipped drawing.
	public static void resetGraphics(Graphics g) {
		g.setClip(screenX, screenY, screenWidth, screenHeight);
	}

	public static void clearScreen(Graphics g, int color) {
		resetGraphics(g);
		g.setColor(color);
		g.fillRect(screenX, screenY, screenWidth, screenHeight);
	}

	// On a touch screen, marks the two bottom corners that act as the soft keys.
	public static void drawKeys(Graphics g) {
		if (!touch) return;
		resetGraphics(g);
		g.setColor(0xffffff);
		// Width 49 makes drawRect cover 50 pixels, matching the 50-pixel corner squares.
		g.drawRect(screenX, screenY + screenHeight - 50, 49, 49);
		g.drawRect(screenX + screenWidth - 50, screenY + screenHeight - 50, 49, 49);
	}

	static int toLogical(int keyCode) {
		switch (keyCode) {
		case -1:
		case Canvas.KEY_NUM2:
			return 0;
		case -2:
		case Canvas.KEY_NUM8:
			return 1;
		case -3:
		case Canvas.KEY_NUM4:
			return 2;
		case -4:
		case Canvas.KEY_NUM6:
			return 3;
		case -5:
		case Canvas.KEY_NUM5:
			return 4;
		case -6:
			return 9;
		case -7:
			return 10;
		case Canvas.KEY_STAR:
			return 21;
		case Canvas.KEY_POUND:
			return 22;
		}
		// KEY_NUM0..KEY_NUM9 are consecutive, so KEY_NUM7 gives 18. Keypad 2, 4, 5, 6 and 8 are
		// caught above, so codes 13, 15, 16, 17 and 19 are never produced.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) return 11 + keyCode - Canvas.KEY_NUM0;
		return -1;
	}

	public static void pressKey(int keyCode) {
		int key = toLogical(keyCode);
		// Unmapped keys give -1 and change nothing; simulateKey ignores them too.
		if (key >= 0) held[key] = true;
		// Every press also sets hit, so a tap shorter than a frame is still seen.
		simulateKey(key);
	}

	public static void releaseKey(int keyCode) {
		int key = toLogical(keyCode);
		if (key >= 0) held[key] = false;
	}

	// A press clears the released flag.
	public static void onPressed() {
		released = false;
	}

	public static void onReleased() {
		released = true;
	}

	public static void simulateKey(int key) {
		if (key < 0) return;
		hit[key] = true;
	}

	public static void clearKeys() {
		for (int i = 0; i < held.length; i++) {
			held[i] = false;
			hit[i] = false;
		}
		released = false;
	}

	// A key is down or a press is not yet taken.
	public static boolean anyPressed() {
		for (int i = 0; i < held.length; i++) {
			if (held[i] || hit[i]) return true;
		}
		return false;
	}

	public static boolean anyReleased() {
		return released;
	}

	public static boolean isPressed(int key, boolean take) {
		boolean result = hit[key];
		// With take false the press is only peeked and stays for the next reader.
		if (take) hit[key] = false;
		return result;
	}

	// Held, or tapped since the last frame; the tap is taken.
	static boolean isHeld(int key) {
		boolean result = held[key] || hit[key];
		// The tap is taken even while the key is still held.
		hit[key] = false;
		return result;
	}

	public static boolean isUp() {
		return isHeld(0);
	}

	public static boolean isDown() {
		return isHeld(1);
	}

	public static boolean isLeft() {
		return isHeld(2);
	}

	public static boolean isRight() {
		return isHeld(3);
	}

	public static boolean isFirePressed(boolean take) {
		return isPressed(4, take);
	}

	public static void setOption(int value) {
		menuSoftKey = value;
	}

	public static void saveOptions() {
		try {
			RecordStore rs = RecordStore.openRecordStore("GameKey", true);
			// Stored as one byte, which holds 9 or 10.
			byte[] data = new byte[] { (byte) menuSoftKey };
			if (rs.getNumRecords() > 0) {
				// Record 1 is overwritten, so the store never holds more than one record.
				rs.setRecord(1, data, 0, 1);
			} else {
				rs.addRecord(data, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			ImageUtil.printError(e);
		}
	}

	public static boolean isTouch() {
		return touch;
	}

	public static boolean rightSoftKeyOpensMenu() {
		return menuSoftKey == 10;
	}
}
