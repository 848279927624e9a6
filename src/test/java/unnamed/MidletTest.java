package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.fenroto.client.DoMidlet;

@RunWith(MidletRunner.class)
public class MidletTest {

	static GameCanvas canvas;

	// Starts the MIDlet once for all tests and brings it through logo, title (music off) and intro
	// to the main menu.
	static GameCanvas menu() throws Exception {
		// The MIDlet is started only once. Later calls just wait for the main menu.
		if (canvas == null) {
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			DoMidlet midlet = new DoMidlet();
			MIDletBridge.getMIDletAccess(midlet).startApp();
			canvas = midlet.canvas;
			waitFor(canvas, 6);
			// -7 on the title (state 6) turns music off, and state 7 follows.
			press(canvas, -7);
			waitFor(canvas, 7);
		}
		waitFor(canvas, 10);
		return canvas;
	}

	static int state(GameCanvas canvas) throws Exception {
		return ((Byte) MidpTestSupport.field(canvas, "state")).intValue();
	}

	static void waitFor(GameCanvas canvas, int state) throws Exception {
		// At most 400 × 25 ms = 10 s, then the assert fails with the state reached.
		for (int i = 0; i < 400 && state(canvas) != state; i++) {
			Thread.sleep(25);
		}
		assertEquals(state, state(canvas));
	}

	@Test
	public void startsThroughLogoTitleAndIntroToTheMainMenu() throws Exception {
		assertEquals(10, state(menu()));
	}

	// Waits until the game loop has passed one more frame.
	static void nextFrame() throws Exception {
		int tick = ImageUtil.tickCount;
		// At most 200 × 5 ms = 1 s. No tick in that time is not reported here.
		for (int i = 0; i < 200 && ImageUtil.tickCount == tick; i++) {
			Thread.sleep(5);
		}
	}

	// A key held for exactly one frame, as a short tap.
	static void press(GameCanvas canvas, int keyCode) throws Exception {
		// The leading frame makes the key go down on a fresh frame, so it is seen held for exactly
		// one.
		nextFrame();
		canvas.keyPressed(keyCode);
		nextFrame();
		canvas.keyReleased(keyCode);
		nextFrame();
	}

	@Test
	public void settingsAreKeptInGameSetAndReadBackByANewCanvas() throws Exception {
		GameCanvas canvas = menu();
		choose(canvas, 4, 3);
		press(canvas, -4); // volume 0 -> 1
		press(canvas, -4); // volume 1 -> 2
		press(canvas, -2);
		press(canvas, -4); // auto HP on
		press(canvas, -7); // leave: saved
		waitFor(canvas, 10);
		// A fresh canvas reads the settings back from the in-memory record store written by
		// leaving the screen.
		GameCanvas next = new GameCanvas();
		next.loadSettings();
		assertEquals(2, GameCanvas.volumeLevel);
		assertEquals(Boolean.TRUE, MidpTestSupport.field(next, "autoRestoreHp"));
		assertEquals(Boolean.FALSE, MidpTestSupport.field(next, "autoRestoreMp"));
	}

	// Turns the main menu's carousel to entry and opens it.
	static void choose(GameCanvas canvas, int entry, int state) throws Exception {
		while (((Byte) MidpTestSupport.field(canvas, "menuCursor")).intValue() != entry) {
			press(canvas, -4);
		}
		press(canvas, -5);
		waitFor(canvas, state);
	}

	@Test
	public void mainMenuEntriesReachTheirScreensAndComeBack() throws Exception {
		GameCanvas canvas = menu();
		int[][] entries = { { 1, 13 }, { 2, 1 }, { 3, 8 }, { 4, 3 }, { 5, 2 }, { 6, 9 } };
		for (int i = 0; i < entries.length; i++) {
			choose(canvas, entries[i][0], entries[i][1]);
			// The last entry (6) is left with -5 instead of -7.
			press(canvas, i == 5 ? -5 : -7);
			waitFor(canvas, 10);
		}
	}
}
