package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing on a MIDP Graphics, shared by the graphics implementations.
 */
public abstract class BaseGraphics extends ClipGraphics {

	protected static final void checkAnchor(int anchor) {
		if ((anchor & Graphics.BASELINE) != 0) {
			Log.error("Baseline anchor is not supported for images!", 1);
		}
	}

	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Drawing is immediate: nothing to flush.
	 */
	public final void flush() {
	}

	/**
	 * Creates a mutable lcdui image (type 1).
	 * @param resId Dynamic id to replace, or -1 for a new id.
	 * @return Id of the image.
	 */
	public int createImage(int resId, int resType, int width, int height) {
		Object image = ResourceManager.createImage(width, height);
		if (resId != -1) {
			ResourceManager.setResource(image, resId, resType, width, height);
			ClipGraphics.imageCache[resId - 283] = null;
			return resId;
		}
		return ResourceManager.addResource(image, resType, width, height);
	}
}
