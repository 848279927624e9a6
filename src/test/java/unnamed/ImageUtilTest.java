package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class ImageUtilTest {

	// Writes a PNG as a .p file: the body without signature, IHDR header and IEND, its length,
	// then the remainder block and the 100-byte blocks from last to first.
	static byte[] toP(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
		byte[] all = png.toByteArray();
		// 16 = signature (8) + IHDR length and type (8); 12 = the IEND chunk. For a 1000-byte PNG:
		// length 972, written as the 72-byte tail from 916, then blocks from 816 down to 16.
		int length = all.length - 28;
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		new DataOutputStream(p).writeInt(length);
		p.write(all, 16 + length - length % 100, length % 100);
		for (int i = length / 100 - 1; i >= 0; i--) {
			p.write(all, 16 + i * 100, 100);
		}
		return p.toByteArray();
	}

	@Test
	public void loadImageReadsTheBlockReversedPngBody() throws Exception {
		MidpTestSupport.putResource("/pic/test_wide.p", toP(137, 29));
		Image image = ImageUtil.loadImage("/pic/test_wide.p");
		assertEquals(137, image.getWidth());
		assertEquals(29, image.getHeight());
		// A missing resource gives null.
		assertNull(ImageUtil.loadImage("/pic/none.p"));
	}

	@Test
	public void keysLatchPressesAndHoldDirections() {
		Keys.clearKeys();
		Keys.pressKey(-1);
		Keys.onPressed();
		Keys.pressKey(55);
		assertTrue(Keys.isUp());
		// A held direction reads true on every call.
		assertTrue(Keys.isUp());
		assertTrue(Keys.isPressed(18, true));
		// A press latches: it is reported once, then cleared.
		assertFalse(Keys.isPressed(18, true));
		Keys.releaseKey(-1);
		Keys.releaseKey(55);
		Keys.onReleased();
		// Nothing is down or waiting once the direction is up, and the release is reported.
		assertFalse(Keys.isUp());
		assertFalse(Keys.anyPressed());
		assertTrue(Keys.anyReleased());
		// A tap shorter than a frame still counts once.
		Keys.pressKey(52);
		Keys.releaseKey(52);
		assertTrue(Keys.anyPressed());
		assertTrue(Keys.isLeft());
		// A tap released before being read still shows once, and no more after that.
		assertFalse(Keys.isLeft());
		Keys.simulateKey(9);
		assertTrue(Keys.isPressed(9, false));
		Keys.clearKeys();
		// clearKeys drops simulated keys and the pending release as well.
		assertFalse(Keys.isPressed(9, true));
		assertFalse(Keys.anyReleased());
	}

	@Test
	public void colorTagsSetColorsAndPagerWrapsIntoPages() {
		assertEquals(ColorTag.PALETTE[1], ColorTag.parse("fc=s1,bc=-1").color);
		assertEquals(0xff00, ColorTag.parse("fc=00ff00").color);
		assertNull(ColorTag.parse("fc=s9"));
		assertNull(ColorTag.parse("xx"));
		Font font = Keys.defaultFont;
		// The width holds exactly "aaaa ", so every word is a line of its own. The tag is a colour
		// only and takes no width.
		TextPager pager = new TextPager("{fc=s1,bc=-1}aaaa {default}bbbb cccc dddd", font.stringWidth("aaaa "), 1, font, 20);
		assertFalse(pager.atEnd);
		pager.scrollDown();
		pager.scrollDown();
		pager.scrollDown();
		// Four words of one line width each wrap into four one-line pages.
		assertEquals(3, pager.scrollIndex);
		assertFalse(pager.scrollDone);
		pager.scrollDown();
		assertTrue(pager.atEnd);
		assertTrue(pager.scrollDone);
	}
}
