/*
 * MIDlet entry point. The constructor stores the instance in a static field so that getProperty
 * and gotoURL can reach the platform. startApp builds the GameCanvas only once, shows it and
 * starts its loop, and pauseApp forwards to the canvas.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DoMidlet extends MIDlet {
	public GameCanvas canvas;
	public boolean running;
	public static DoMidlet instance;

	public DoMidlet() {
		instance = this;
	}

	public static String getProperty(String s) {
		return instance.getAppProperty(s);
	}

	protected void startApp() {
		// The running flag stops a second canvas from being built when the platform calls startApp
		// again after a pause.
		if (!running) {
			running = true;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startGameLoop();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void gotoURL(String s) {
		try {
			instance.platformRequest(s);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
