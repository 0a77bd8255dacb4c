/*
 * Full-screen lcdui canvas that passes paint, key and size events to the CanvasScreen given to
 * setScreen, which has to be set before any paint or key event arrives.
 */
package core.canvas.midp20;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;
import unnamed.CanvasScreen;

/**
 * Full screen MIDP 2.0 canvas forwarding its events to the game screen.
 */
public class CanvasMIDP20 extends Canvas implements GameCanvas {

	private CanvasScreen screen;

	public CanvasMIDP20() {
		setFullScreenMode(true);
	}

	public final void setScreen(CanvasScreen screen) {
		this.screen = screen;
		// Sends the current size at once so the screen can lay out.
		screen.sizeChanged(getWidth(), getHeight());
	}

	protected final void paint(Graphics g) {
		screen.paint(g);
	}

	protected final void keyPressed(int keyCode) {
		screen.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		screen.keyReleased(keyCode);
	}

	protected final void sizeChanged(int w, int h) {
		if (screen != null) {
			screen.sizeChanged(w, h);
		}
	}
}
