package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface DrawTarget
{
  public abstract void bindGraphics(Graphics paramGraphics);
  
  public abstract void pushClip2();
  
  public abstract boolean clipRect2(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void popClip2();
  
  public abstract void drawSprite(int paramInt1, int paramInt2, int paramInt3);
  
  public abstract void drawSpriteAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void drawGlyphs(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7);
  
  public abstract void drawFrame(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void drawFrameAnchored(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5);
  
  public abstract void setAlpha();
  
  public abstract int setColor(int paramInt);
  
  public abstract void setFont(int paramInt);
  
  public abstract int getFontId();
  
  public abstract void drawLine(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void drawRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void fillRect(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void setClip(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void pushOrigin();
  
  public abstract void popOrigin();
  
  public abstract void setOrigin(int paramInt1, int paramInt2);
  
  public abstract void translate(int paramInt1, int paramInt2);
  
  public abstract Point getOrigin();
  
  public abstract void drawText(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void drawLines(int paramInt1, short[] paramArrayOfShort, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void drawTextRange(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6);
  
  public abstract void drawChar(char paramChar, int paramInt1, int paramInt2, int paramInt3);
  
  public abstract void flush();
  
  public abstract DrawTarget getImage(int paramInt);
}
