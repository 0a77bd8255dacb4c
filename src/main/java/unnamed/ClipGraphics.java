/*
 * Implements DrawTarget on a MIDP Graphics. It keeps its own copy of the clip rectangle and
 * translation so that both can be saved and restored on fixed eight-slot stacks. Text goes either
 * straight to the Graphics in the font's colour, or to BitmapFont, which calls back into pushClip,
 * clipRect and popClip. bindGraphics must be called first to attach a Graphics and copy its state;
 * the image primitives and image-backed targets are left to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ClipGraphics implements DrawTarget {
  public Graphics graphics;
  /**
   * Current clip in the current origin's coordinates. translate shifts it opposite to the origin
   * so it keeps covering the same screen area.
   */
  protected Rect clip;
  private Point origin;
  /**
   * Last colour set through setColor; it starts at -1, so text drawn before any setColor swaps
   * colours unless the font colour is also -1.
   */
  private int color;
  private int fontId;
  
  /**
   * Allocated up front so pushing allocates nothing; more than 8 nested pushes overruns the array.
   */
  private Rect[] clipStack;
  private int clipDepth;
  private Point[] originStack;
  private int originDepth;
  
  /**
   * Shared by all instances and indexed by dynamic image id minus 283; each entry is created on
   * first request.
   */
  public static DrawTarget[] imageCache = new DrawTarget[11];
  
  public ClipGraphics()
  {
    clip = new Rect();
    origin = new Point();
    color = -1;
    clipStack = new Rect[8];
    for (int i = 0; i < clipStack.length; i++) {
      clipStack[i] = new Rect();
    }
    originStack = new Point[8];
    for (int i = 0; i < originStack.length; i++) {
      originStack[i] = new Point();
    }
  }
  
  /**
   * Copies the Graphics clip and translation so that later clip and origin arithmetic starts from
   * its real state.
   */
  public final void bindGraphics(Graphics g) {
    graphics = g;
    clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    origin.set(g.getTranslateX(), g.getTranslateY());
  }
  
  public final int getFontId() {
    return fontId;
  }
  
  public final void setClip(int x, int y, int w, int h) {
    clip.set(x, y, w, h);
    graphics.setClip(x, y, w, h);
  }
  
  
  /**
   * Resets the clip to the one saved by the last pushClip, intersects it with the given rectangle
   * and applies the result. Returns false when nothing stays visible, so callers can skip the
   * draw. Each call starts again from the saved clip, so successive rectangles do not narrow each
   * other.
   */
  public final boolean clipRect(int x, int y, int w, int h) {
    if (clipDepth <= 0) {
      Log.error("clipRect() without stored clip (needs pushClip() before)!", 0);
    }
    
    clip.assign(clipStack[(clipDepth - 1)]);
    clip.clipTo(x, y, w, h);
    graphics.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
    return !clip.isEmpty();
  }
  
  
  /**
   * Saves a copy of the origin in the next slot. popOrigin returns to it through setOrigin, which
   * also moves the clip and the Graphics.
   */
  public final void pushOrigin() {
    Point p = originStack[originDepth];originDepth += 1;
    p.copyFrom(origin);
  }
  
  public final void popOrigin() {
    Point p = originStack[(--originDepth)];
    setOrigin(p.x, p.y);
  }
  
  

  
  public final void pushClip() {
    Rect r = clipStack[clipDepth];
    clipDepth += 1;
    r.assign(clip);
  }
  
  public final void popClip() {
    if (clipDepth <= 0) {
      Log.error("popClip() without stored clip (needs pushClip() before)!", 0);
    }
    clip.assign(clipStack[(--clipDepth)]);
    graphics.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
  }
  
  public final void drawSprite(int imageId, int x, int y) {
    drawSpriteAnchored(imageId, x, y, Graphics.LEFT | Graphics.TOP);
  }
  


  public final void drawText(int stringId, int x, int y, int anchor)
  {
    if (Strings.isNativeFont(fontId)) {
      // MIDP text anchors do not accept VCENTER, so the text is moved up by half the font height
      // and anchored at TOP instead.
      if ((anchor & Graphics.VCENTER) != 0) {
        y -= graphics.getFont().getHeight() >> 1;
        anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      
      String s = Strings.getText(stringId);
      int fontColor = Strings.getFontColor(fontId);
      // The colour is only swapped when the font colour differs from the current one, and it is
      // restored afterwards.
      if (color == fontColor) {
        graphics.drawString(s, x, y, anchor);
      } else {
        graphics.setColor(fontColor);
        graphics.drawString(s, x, y, anchor);
        graphics.setColor(color);
      }
    } else {
      BitmapFont.drawText(this, fontId, stringId, x, y, anchor);
    }
  }
  


  public final void drawChar(char c, int x, int y, int anchor)
  {
    if (Strings.isNativeFont(fontId)) {
      // native font characters are always drawn centred
      anchor = Graphics.HCENTER | Graphics.VCENTER;
      if ((anchor & Graphics.VCENTER) != 0) {
        y -= graphics.getFont().getHeight() >> 1;
        anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }
      
      int fontColor = Strings.getFontColor(fontId);
      if (color == fontColor) {
        graphics.drawChar(c, x, y, anchor);
      } else {
        graphics.setColor(fontColor);
        graphics.drawChar(c, x, y, anchor);
        graphics.setColor(color);
      }
    } else {
      // Bitmap characters are likewise centred whatever anchor was passed in.
      BitmapFont.drawChar(this, fontId, c, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public final void drawLines(int textId, short[] brokenText, int x, int y, int alignFlags)
  {
    if (brokenText == null) {
      drawText(textId, x, y, alignFlags);
      return;
    }
    
    if (brokenText[1] != fontId) {
      Log.warn("String is not drawn with the same font as was used for line breaking!");
    }
    
    // brokenText: [line count, font id, (start, length) per line]
    int lines = brokenText[0];int i = 2;
    int lineHeight = Strings.fontHeight(fontId);
    
    // Moves up so the last line ends at y rather than the first. For example, 3 lines of height 10
    // start 20 pixels higher with BOTTOM and 10 higher with VCENTER.
    if ((alignFlags & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= (lines - 1) * lineHeight;
    } else if ((alignFlags & Graphics.VCENTER) != 0) {
      y -= (lines - 1) * lineHeight / 2;
    }
    
    for (int ln = 0; ln < lines; ln++) {
      int start = brokenText[(i + 0)];int len = brokenText[(i + 1)];
      

      // Empty lines draw nothing but still take up a line's height.
      if (len > 0) { drawTextRange(textId, start, len, x, y, alignFlags);
      }
      y += lineHeight;
      i += 2;
    }
  }
  
  public final void drawTextRange(int textId, int lineStart, int lineLen, int x, int y, int alignFlags)
  {
    if (!Strings.isNativeFont(fontId)) {
      BitmapFont.drawTextRange(this, fontId, textId, lineStart, lineLen, x, y, alignFlags);
      return;
    }
    
    if ((alignFlags & Graphics.VCENTER) != 0) {
      y -= graphics.getFont().getHeight() >> 1;
      alignFlags = alignFlags & ~Graphics.VCENTER | Graphics.TOP;
    }
    
    String s = Strings.getText(textId);
    int fontColor = Strings.getFontColor(fontId);
    if (color == fontColor) {
      graphics.drawSubstring(s, lineStart, lineLen, x, y, alignFlags);
    } else {
      graphics.setColor(fontColor);
      graphics.drawSubstring(s, lineStart, lineLen, x, y, alignFlags);
      graphics.setColor(color);
    }
  }
  
  public final void setAlpha() {
    Log.error("Alpha setting for this graphics not supported!", 3);
  }
  
  public final int setColor(int newColor) {
    int oldColor = color;
    color = newColor;
    graphics.setColor(newColor);
    return oldColor;
  }
  
  public final void setFont(int newFontId) {
    fontId = newFontId;
    Font f = Strings.getFont(newFontId);
    if (f != null) graphics.setFont(f);
  }
  
  /**
   * Moves to an absolute origin by translating by its difference from the current one.
   */
  public final void setOrigin(int x, int y) {
    translate(x - origin.x, y - origin.y);
  }
  
  /**
   * Shifts the tracked origin, the tracked clip and the Graphics by the same amount.
   */
  public final void translate(int x, int y) {
    origin.add(x, y);
    clip.move(-x, -y);
    graphics.translate(x, y);
  }
  
  /**
   * Returns the live Point, not a copy, so changing it alters the tracked origin without
   * translating the Graphics.
   */
  public final Point getOrigin() {
    return origin;
  }
  





  public final void drawFrame(int imgId, int x, int y, int frameNo)
  {
    // 7 shorts per entry: sprite, -, anchorX, anchorY, frameW, frameH, frames per row
    short[] rects = ResourceManager.getTable();
    // Example: with 4 frames per row and 16x16 frames, frame 5 is read from (16, 16). With 1 frame
    // per row the frames form a vertical strip, and frame n is read at y = n * frameH.
    int rectIdx = imgId * 7;
    int spriteId = rects[(rectIdx + 0)];    
    int anchorX = rects[(rectIdx + 2)];int anchorY = rects[(rectIdx + 3)];
    int frameW = rects[(rectIdx + 4)];int frameH = rects[(rectIdx + 5)];
    int frames = rects[(rectIdx + 6)];
    
    int sx = frames == 1 ? 0 : frameNo % frames * frameW;
    int sy = frames == 1 ? frameNo * frameH : frameNo / frames * frameH;
    
    
    drawImageRegion(spriteId, x - anchorX, y - anchorY, sx, sy, frameW, frameH);
  }
  
  /**
   * Shifts by the frame's width and height for HCENTER/RIGHT and VCENTER/BOTTOM; drawFrame then
   * also subtracts the table's anchor offsets.
   */
  public final void drawFrameAnchored(int imgId, int x, int y, int frame, int anchor)
  {
    short[] rects = ResourceManager.getTable();
    int rectIdx = imgId * 7;
    int w = rects[(rectIdx + 4)];int h = rects[(rectIdx + 5)];
    
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= (w >> 1);
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= (h >> 1);
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= h;
    }
    drawFrame(imgId, x, y, frame);
  }
  
  /**
   * Only dynamic ids have targets; any other id logs a warning and yields null.
   */
  public final DrawTarget getImageGraphics(int imgId) {
    if (ResourceManager.isDynamicId(imgId)) {
      imgId -= 283;
      

      DrawTarget image = imageCache[imgId];
      if (image == null) {
        image = createImageGraphics(imgId + 283);
        imageCache[imgId] = image;
      }
      return image;
    }
    
    Log.warn("E> Trying to draw to static image");
    return null;
  }
  
  protected abstract DrawTarget createImageGraphics(int resId);
}
