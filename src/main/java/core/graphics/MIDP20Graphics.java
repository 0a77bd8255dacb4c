/*
 * Draws and creates images on an lcdui Graphics for two ResourceManager resource types. Type 1 is
 * an lcdui image, handled by the platform's drawImage, drawRegion and getGraphics. Type 4 is an
 * int[] pixel array, drawn through ImageGraphics.drawRgb with alpha and wrapped in ImageGraphics
 * as a draw target. Each call looks up the type, size and data by resource id.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.BaseGraphics;
import unnamed.ClipGraphics;
import unnamed.DrawTarget;
import unnamed.ImageGraphics;
import unnamed.Log;
import unnamed.ResourceManager;

public class MIDP20Graphics extends BaseGraphics {

	public final void fillRect(int x, int y, int width, int height) {
		super.fillRect(x, y, width, height);
	}
	
	/**
	 * For int[] pixels the anchor is turned into a top-left corner by hand, e.g. width 10, HCENTER
	 * and x 50 give x 45, RIGHT gives x 40; BOTTOM and VCENTER act likewise on y.
	 */
	public final void drawSpriteAnchored(int resId, int x, int y, int anchor) {
		checkImageType(ResourceManager.getType(resId));
		BaseGraphics.checkAnchor(anchor);
		int width, height;
		
		// Type 4: int[] image
		if (ResourceManager.getType(resId) == 4) {
			width = ResourceManager.getWidth(resId);
			height = ResourceManager.getHeight(resId);
			// Convert anchor to top-left coordinates
			if ((anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x -= width;
			if ((anchor & Graphics.VCENTER) != 0)
				y -= height >> 1;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= height;
			ImageGraphics.drawRgb(graphics, ResourceManager.getInts(resId), x, y, 0, 0, width, height, width, true);
		} else {
			BaseGraphics.checkAnchor(anchor);
			graphics.drawImage(ResourceManager.getImage(resId), x, y, anchor);
		}
	}
	
	/**
	 * Type 4 gets an ImageGraphics over the same pixel array; type 1 gets a new instance bound to
	 * the image's own Graphics, which lcdui gives only for mutable images.
	 */
	protected final DrawTarget createImageGraphics(int resId) {
		if (ResourceManager.getType(resId) == 4) {
			return new ImageGraphics(ResourceManager.getWidth(resId), ResourceManager.getHeight(resId), ResourceManager.getInts(resId));
		} else if (ResourceManager.getType(resId) == 1) {
			MIDP20Graphics g = new MIDP20Graphics();
			g.bindGraphics(ResourceManager.getImage(resId).getGraphics());
			return g;			
		} else {
			throw new IllegalArgumentException("Unsupported type for allocateImageGraphics()!");
		}
	}

	public final void drawImageRegion(int resId, int x, int y, int srcX, int srcY, int width, int height) {
		checkImageType(ResourceManager.getType(resId));
		int resType = ResourceManager.getType(resId);
		if (resType == 4) {
			int imgWidth = ResourceManager.getWidth(resId);
			// The image width is the scan length, so each row of the region starts one full image
			// row later.
			ImageGraphics.drawRgb(graphics, ResourceManager.getInts(resId), x, y, srcX, srcY, width, height, imgWidth, true);
		} else if (resType == 1) {
			if (srcX + width > ResourceManager.getWidth(resId) || srcY + height > ResourceManager.getHeight(resId)
				|| srcX < 0 || srcY < 0) {
				Log.debug("Illegal draw region call!");
			}
			graphics.drawRegion(ResourceManager.getImage(resId), srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			Log.debug("drawImageRegion not supported for type " + resType + " for " + getClass().getName());
		}
	}

	private static void checkImageType(int type) {
		if (type != 1 && type != 4) {
			Log.error("Only images and int[] are supported by this graphics!", 1);
		}
	}

	/**
	 * A resId of -1 adds a new int[] resource and returns its id; any other id is overwritten in
	 * place and its imageCache slot cleared.
	 */
	public final int createImage(int resId, int resType, int width, int height) {
		if (resType == 4) {
			int[] data = new int[width*height];
			if (resId != -1) {
				ResourceManager.setResource(data, resId, resType, width, height);
				ClipGraphics.imageCache[resId - 283] = null;
				return resId;
			} else {
				return ResourceManager.addResource(data, resType, width, height);
			}
		} else if (resType == 1) {
			return super.createImage(resId, resType, width, height);
		} else {
			Log.error("MIDP20Graphics can only create lcdui or int[] images!", 0);
		}
		return -1;
	}

	public final void drawImageRegionScaled() {
		Log.error("drawImageRegionScaled() is not supported by this graphics!", 1);
	}

}
