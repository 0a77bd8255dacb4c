/*
 * Drawing surface shared by screen and image targets: clip and origin stacks, sprite and frame
 * drawing, colour and font state, and text output by string resource id. BitmapFont draws through
 * it with pushClip, one clipRect per glyph rectangle, drawSprite and a final popClip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface DrawTarget
{
  public abstract void bindGraphics(Graphics g);
  
  public abstract void pushClip();
  
  /**
   * In ClipGraphics this intersects with the clip saved by the last pushClip and returns whether
   * any area remains.
   */
  public abstract boolean clipRect(int x, int y, int width, int height);
  
  public abstract void popClip();
  
  public abstract void drawSprite(int imageId, int x, int y);
  
  public abstract void drawSpriteAnchored(int resId, int x, int y, int anchor);
  
  public abstract void drawImageRegion(int resId, int x, int y, int srcX, int srcY, int width, int height);
  
  public abstract void drawFrame(int imgId, int x, int y, int frame);
  
  public abstract void drawFrameAnchored(int imgId, int x, int y, int frame, int anchor);
  
  public abstract void setAlpha();
  
  /**
   * ClipGraphics returns the previous colour so that callers can restore it.
   */
  public abstract int setColor(int color);
  
  public abstract void setFont(int fontId);
  
  public abstract int getFontId();
  
  public abstract void drawLine(int x1, int y1, int x2, int y2);
  
  public abstract void drawRect(int x, int y, int width, int height);
  
  public abstract void fillRect(int x, int y, int width, int height);
  
  public abstract void setClip(int x, int y, int width, int height);
  
  public abstract void pushOrigin();
  
  public abstract void popOrigin();
  
  public abstract void setOrigin(int x, int y);
  
  public abstract void translate(int dx, int dy);
  
  public abstract Point getOrigin();
  
  public abstract void drawText(int stringId, int x, int y, int anchor);
  
  /**
   * brokenText holds the line count, the font id used for breaking, then a start and a length per
   * line; null draws the text as one line.
   */
  public abstract void drawLines(int textId, short[] brokenText, int x, int y, int anchor);
  
  public abstract void drawTextRange(int textId, int start, int length, int x, int y, int anchor);
  
  public abstract void drawChar(char c, int x, int y, int anchor);
  
  public abstract void flush();
  
  /**
   * ClipGraphics returns null for ids that are not dynamic images.
   */
  public abstract DrawTarget getImageGraphics(int imgId);
}
