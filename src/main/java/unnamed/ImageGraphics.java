/*
 * Draws int[] ARGB sprites into a fixed-size int[] pixel buffer by copying every pixel whose alpha
 * is not zero, with no blending; drawRgb separately clips a region to a lcdui Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws sprites into an int[] ARGB image.
 */
public class ImageGraphics extends BaseGraphics {

	private final int width;
	private final int height;
	private final int[] data;

	public ImageGraphics(int width, int height, int[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	/**
	 * Draws a region of an ARGB array, cut to the clip; scan is the array's row length.
	 */
	public static final void drawRgb(Graphics g, int[] data, int x, int y, int srcX, int srcY, int width, int height, int scan, boolean alpha) {
		// dx and dy skip what lies left of or above the clip, and width and height end at the
		// clip's far edge: x=-5, clip 0..100, width 20 gives dx=5, width 15.
		int dx = Math.max(0, g.getClipX() - x);
		int dy = Math.max(0, g.getClipY() - y);
		width = Math.min(width, g.getClipX() + g.getClipWidth() - x) - dx;
		height = Math.min(height, g.getClipY() + g.getClipHeight() - y) - dy;
		if (width > 0 && height > 0)
			g.drawRGB(data, (srcY + dy) * scan + srcX + dx, scan, x + dx, y + dy, width, height, alpha);
	}

	public final void drawSpriteAnchored(int resId, int x, int y, int anchor) {
		int w = ResourceManager.getWidth(resId);
		int h = ResourceManager.getHeight(resId);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		drawImageRegion(resId, x, y, 0, 0, w, h);
	}

	/**
	 * Copies a region of an int[] image, leaving out fully transparent pixels.
	 */
	public final void drawImageRegion(int resId, int x, int y, int srcX, int srcY, int w, int h) {
		int[] src = ResourceManager.getInts(resId);
		int scan = ResourceManager.getWidth(resId);
		// Only the buffer edges clip: j and i start where y+j and x+i reach 0 and stop at its
		// height and width; the source region is not checked.
		for (int j = Math.max(0, -y); j < h && y + j < height; j++) {
			for (int i = Math.max(0, -x); i < w && x + i < width; i++) {
				int c = src[(srcY + j) * scan + srcX + i];
				if ((c >>> 24) != 0) {
					data[(y + j) * width + x + i] = c;
				}
			}
		}
	}

	protected final DrawTarget createImageGraphics(int resId) {
		Log.error("ImageGraphics can not draw into other images!", 1);
		return null;
	}
}
