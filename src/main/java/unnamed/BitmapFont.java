/*
 * Renders text with bitmap fonts whose byte tables loadFont reads into parallel static arrays
 * indexed by font id, so loadFont must run before any drawing or measuring. Each character is
 * turned into a glyph number by a binary search of the font's sorted character table in findGlyph.
 * Drawing then walks that glyph's source rectangles: each one is clipped through the DrawTarget
 * clip stack, and the font image is drawn at an offset so only that rectangle shows. For
 * anchoring, measureWidth reuses the glyph numbers that buildCharIndices caches in one shared
 * buffer for short ranges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  /**
   * True for fonts whose data starts with the byte 65. Their glyph rectangles are 8 bytes with
   * 16-bit source coordinates instead of 6 bytes.
   */
  private static boolean[] wideGlyphs;
  

  /**
   * Raw font data per font id, or null for rows whose data id is negative, which checkFont reports
   * as not a bitmap font. Bytes 3, 4 and 5 sum to the line height, byte 4 is added to y before
   * drawing, byte 5 is what getBaseline returns, byte 6 is the width of spaces and missing
   * characters, byte 7 is added after every character, and the short at 8 is the character count.
   */
  private static byte[][] glyphData;
  
  /**
   * Image resource holding each font's glyphs, taken from column 1 of the font table.
   */
  private static int[] imageIndex;
  private static short[] charCount;
  /**
   * Absolute byte offset into glyphData of each glyph record: an advance byte, a rectangle count
   * byte, then the rectangles. It is indexed by the position findGlyph returns.
   */
  private static short[][] charIndex;
  /**
   * Scratch space shared by every call to buildCharIndices. Its contents only hold until the next
   * drawTextRange call.
   */
  private static final short[] glyphIndexBuffer = new short[32];
  
  /**
   * Reads the font table row by row: a data id in column 0 and an image id in column 1. After the
   * 12-byte header, each font's data holds nChars big-endian character codes, then nChars offsets,
   * then the glyph records.
   */
  public static final void loadFont(int fontId) {
    int count = ResourceManager.getHeight(fontId);
    
    glyphData = new byte[count][];
    imageIndex = new int[count];
    wideGlyphs = new boolean[count];
    ResourceManager.getInts(fontId);
    charCount = new short[count];
    charIndex = new short[count][];
    
    for (int fontEntry = 0; fontEntry < count; fontEntry++) {
      int dataId = ResourceManager.getValueAt(fontId, fontEntry, 0);
      if (dataId >= 0) {
        ResourceManager.preloadResource(dataId);
        byte[] data = glyphData[fontEntry] = ResourceManager.getBytes(dataId);
        wideGlyphs[fontEntry] = (data[0] == 65);
        
        imageIndex[fontEntry] = ResourceManager.getValueAt(fontId, fontEntry, 1);
        int nChars = ResourceManager.readShortAt(data, 8);
        charCount[fontEntry] = ((short)nChars);
        
        charIndex[fontEntry] = new short[nChars];
        for (int ci = 0; ci < nChars; ci++) {
          // Stored offsets count from the end of both tables. With nChars = 10 the codes fill
          // bytes 12..31, offset ci is read at 32 + 2*ci, and the records start at 12 + 40 = 52,
          // so a stored 0 becomes 52.
          charIndex[fontEntry][ci] = ((short)(12 + (nChars << 2) + ResourceManager.readShortAt(data, 12 + ((nChars + ci) << 1))));
        }
      }
    }
  }
  
  /**
   * Reports a negative id, use before loadFont, and a row that has no bitmap data.
   */
  private static final void checkFont(int which) {
    if (which < 0) Log.error("Illegal font indest " + which, 0);
    if (glyphData == null) {
      Log.error("Accessing bitmap font before initializing!", 0);
      return;
    }
    if (glyphData[which] == null) {
      Log.error("Font is not a bitmap font: " + which, 0);
    }
  }
  
  /**
   * A length of -1 makes drawTextRange draw from 0 to the end of the string.
   */
  public static final void drawText(DrawTarget dst, int fontId, int stringId, int x, int y, int anchor)
  {
    drawTextRange(dst, fontId, stringId, 0, -1, x, y, anchor);
  }
  

  /**
   * Draws the characters from start up to start + length of a string resource, clamped to the
   * string's end; a negative length means to the end. Horizontal anchor flags shift x by the
   * measured width and vertical ones shift y by the font height, both before y moves down by byte
   * 4.
   */
  public static final void drawTextRange(DrawTarget dst, int fontId, int stringId, int start, int length, int x, int y, int anchor)
  {
    checkFont(fontId);
    
    byte[] font = glyphData[fontId];
    short nInfoEntries = charCount[fontId];
    int baseline = font[4];
    
    String s = Strings.getText(stringId);
    if (s == null) {
      Log.warn("String with id: " + stringId + " is NULL!");
      return;
    }
    int maxPos = s.length();
    
    if (length < 0) {
      length = maxPos - start;
    }
    int endPos = start + length;
    if (endPos > maxPos) endPos = maxPos;
    // Null when the range has 32 or more characters; each glyph is then looked up again inside the
    // drawing loop.
    short[] glyphIndices = buildCharIndices(nInfoEntries, font, s, start, endPos);
    
    if (anchor != 0) {
      if ((anchor & Graphics.HCENTER) != 0) {
        x -= (measureWidth(fontId, s, start, endPos, glyphIndices) >> 1);
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= measureWidth(fontId, s, start, endPos, glyphIndices);
      }
      
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= getHeight(fontId);
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= getHeight(fontId) >> 1;
      } else if ((anchor & Graphics.BASELINE) != 0) {
        // Example: a height of 12 with byte 5 equal to 3 moves y up by 9.
        y -= (getHeight(fontId) - getBaseline(fontId));
      }
    }
    
    y += baseline;
    int kerning = font[7];
    int imgId = imageIndex[fontId];
    
    // Saves the current clip so each clipRect below intersects that clip instead of the previous
    // rectangle. popClip restores it at the end.
    dst.pushClip();
    for (int pos = start; pos < endPos; pos++) {
      int info;
      if (glyphIndices == null) {
        info = findGlyph(nInfoEntries, font, s.charAt(pos));
      } else {
        info = glyphIndices[(pos - start)];
      }
      
      // Spaces and missing characters advance by the space width plus kerning. A line break (-3)
      // neither draws nor advances.
      if ((info == -1) || (info == -2)) {
        x += font[6] + kerning;
      } else if (info != -3) {
        int infoHdrOfs = charIndex[fontId][info];
        
        int advance = font[infoHdrOfs];
        int nRects = font[(infoHdrOfs + 1)];
        

        int rectOfs = infoHdrOfs + 2;
        
        boolean wideRects = wideGlyphs[fontId];
        int rectSize = wideRects ? 8 : 6;
        
        for (int r = 0; r < nRects; r++) { int srcX;
          int srcY;
          int dstOffX;
          int dstOffY;
          int srcW;
          int srcH;
          if (wideRects) {
            // Wide format: source x and y are big-endian 16-bit values whose high byte is signed.
            srcX = font[rectOfs] << 8 | font[(rectOfs + 1)] & 0xFF;
            srcY = font[(rectOfs + 2)] << 8 | font[(rectOfs + 2 + 1)] & 0xFF;
            dstOffX = font[(rectOfs + 4)];
            dstOffY = font[(rectOfs + 5)];
            srcW = font[(rectOfs + 6)] & 0xFF;
            srcH = font[(rectOfs + 7)] & 0xFF;
          }
          else {
            srcX = font[rectOfs] & 0xFF;
            srcY = font[(rectOfs + 1)] & 0xFF;
            // Destination offsets are signed bytes; the rectangle sizes are unsigned.
            dstOffX = font[(rectOfs + 2)];
            dstOffY = font[(rectOfs + 3)];
            srcW = font[(rectOfs + 4)] & 0xFF;
            srcH = font[(rectOfs + 5)] & 0xFF;
          }
          
          int dstX = x + dstOffX;
          // Offsets are measured upward: the rectangle's bottom edge sits dstOffY pixels above y.
          int dstY = y - srcH - dstOffY;
          
          if (dst.clipRect(dstX, dstY, srcW, srcH)) {
            // The whole font image is placed so that its point (srcX, srcY) lands on (dstX, dstY),
            // and the clip leaves only that rectangle visible. Example: srcX 20 with dstX 100
            // draws the image at x 80.
            dst.drawSprite(imgId, dstX - srcX, dstY - srcY);
          }
          rectOfs += rectSize;
        }
        x += advance + kerning;
      }
    }
    dst.popClip();
  }
  


  /**
   * Draws one character with the same rectangle walk as drawTextRange. The anchor width is the
   * glyph's advance byte plus kerning, and checkFont is not called.
   */
  public static final void drawChar(DrawTarget dst, int fontId, char ch, int x, int y, int anchor)
  {
    byte[] font = glyphData[fontId];
    short[] glyphIndexTab = charIndex[fontId];
    int kerning = font[7];
    int baseline = font[4];
    int nInfoEntries = charCount[fontId];
    int imgId = imageIndex[fontId];
    dst.pushClip();
    
    int info = findGlyph(nInfoEntries, font, ch);
    
    if (anchor != 0) {
      int width = 0;
      if ((info == -1) || (info == -2)) {
        width += font[6] + kerning;
      } else if (info != -3) {
        width += font[glyphIndexTab[info]] + kerning;
      }
      
      if ((anchor & Graphics.HCENTER) != 0) {
        x -= (width >> 1);
      } else if ((anchor & Graphics.RIGHT) != 0) {
        x -= width;
      }
      
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= getHeight(fontId);
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= getHeight(fontId) >> 1;
      } else if ((anchor & Graphics.BASELINE) != 0) {
        y -= (getHeight(fontId) - getBaseline(fontId));
      }
    }
    
    y += baseline;
    if ((info != -2) && (info != -1) && (info != -3)) {
      int infoHdrOfs = glyphIndexTab[info];
      
      int nRects = font[(infoHdrOfs + 1)];
      

      int rectOfs = infoHdrOfs + 2;
      
      boolean wideRects = wideGlyphs[fontId];
      int rectSize = wideRects ? 8 : 6;
      
      for (int r = 0; r < nRects; r++) { int srcX;
        int srcY;
        int dstOffX;
        int dstOffY;
        int srcW;
        int srcH;
        if (wideRects) {
          srcX = font[rectOfs] << 8 | font[(rectOfs + 1)] & 0xFF;
          srcY = font[(rectOfs + 2)] << 8 | font[(rectOfs + 2 + 1)] & 0xFF;
          dstOffX = font[(rectOfs + 4)];
          dstOffY = font[(rectOfs + 5)];
          srcW = font[(rectOfs + 6)] & 0xFF;
          srcH = font[(rectOfs + 7)] & 0xFF;
        }
        else {
          srcX = font[rectOfs] & 0xFF;
          srcY = font[(rectOfs + 1)] & 0xFF;
          dstOffX = font[(rectOfs + 2)];
          dstOffY = font[(rectOfs + 3)];
          srcW = font[(rectOfs + 4)] & 0xFF;
          srcH = font[(rectOfs + 5)] & 0xFF;
        }
        
        int dstX = x + dstOffX;
        int dstY = y - srcH - dstOffY;
        
        if (dst.clipRect(dstX, dstY, srcW, srcH)) {
          dst.drawSprite(imgId, dstX - srcX, dstY - srcY);
        }
        rectOfs += rectSize;
      }
    }
    dst.popClip();
  }
  
  public static final int getHeight(int fontId) {
    checkFont(fontId);
    byte[] data = glyphData[fontId];
    // Sum of header bytes 3, 4 and 5.
    return data[4] + data[5] + data[3];
  }
  
  private static int getBaseline(int fontId) {
    checkFont(fontId);
    byte[] data = glyphData[fontId];
    return data[5];
  }
  
  public static final int stringWidth(int fontId, String s) {
    return stringWidthRange(fontId, s, 0, s.length());
  }
  
  /**
   * Unlike drawTextRange, length is used as given, so a negative length puts endPos before start
   * and the result is 0.
   */
  public static final int stringWidthRange(int fontId, String s, int start, int length)
  {
    checkFont(fontId);
    
    int width = 0;
    int maxPos = s.length();
    int endPos = start + length;
    if (endPos > maxPos) endPos = maxPos;
    byte[] font = glyphData[fontId];
    short nInfoEntries = charCount[fontId];
    int kerning = font[7];
    short[] glyphIndexTab = charIndex[fontId];
    
    for (int pos = start; pos < endPos; pos++) {
      int info = findGlyph(nInfoEntries, font, s.charAt(pos));
      
      if ((info == -1) || (info == -2)) {
        width += font[6] + kerning;
      } else if (info != -3) {
        width += font[glyphIndexTab[info]] + kerning;
      }
    }
    return width;
  }
  
  /**
   * Sums the advance plus kerning of each character in [start, endPos). When glyphIndices is
   * given, its entry 0 belongs to position start.
   */
  private static final int measureWidth(int fontId, String str, int start, int endPos, short[] glyphIndices)
  {
    int width = 0;
    

    byte[] font = glyphData[fontId];
    int kerning = font[7];
    short[] glyphIndexTab = charIndex[fontId];
    
    if (glyphIndices == null) {
      int nInfoEntries = charCount[fontId];
      
      for (int pos = start; pos < endPos; pos++) {
        int info = findGlyph(nInfoEntries, font, str.charAt(pos));
        
        if ((info == -1) || (info == -2)) {
          width += font[6] + kerning;
        } else if (info != -3) {
          width += font[glyphIndexTab[info]] + kerning;
        }
      }
    }
    else {
      for (int pos = start; pos < endPos; pos++) {
        int info = glyphIndices[(pos - start)];
        
        if ((info == -1) || (info == -2)) {
          width += font[6] + kerning;
        } else if (info != -3) {
          width += font[glyphIndexTab[info]] + kerning;
        }
      }
    }
    return width;
  }
  
  // Caches glyph indices for short ranges; returns null when the range does not fit the buffer.
  private static final short[] buildCharIndices(int nEntries, byte[] font, String str, int start, int endPos)
  {
    // The comparison is strict, so at most 31 characters are cached.
    if (endPos - start < glyphIndexBuffer.length) {
      short[] indices = glyphIndexBuffer;
      int i = 0;
      for (int pos = start; pos < endPos; pos++) {
        char ch = str.charAt(pos);
        indices[i++] = ((short)findGlyph(nEntries, font, ch));
      }
      return glyphIndexBuffer;
    }
    return null;
  }
  
  // Returns the glyph index, -2 for a space, -3 for a line break, -1 if the font lacks the char.
  private static final int findGlyph(int nEntries, byte[] font, char c) {
    switch (c)
    {

    case ' ': 
    // This character gets the same treatment as a plain space.
    case '\u0093': 
      return -2;
    
    case '\n': 
      return -3;
    }
    
    // Binary search over the big-endian unsigned character codes at offset 12, which must be
    // sorted ascending. Example: with 5 entries, mid 2 reads bytes 16 and 17; a smaller code
    // narrows the search to [0, 2), a larger one to [3, 5).
    int l = 0;int r = nEntries;
    while (l < r) {
      int mid = l + r >> 1;
      int pos = 12 + (mid << 1);
      int cc = (font[(pos++)] & 0xFF) << 8 | font[pos] & 0xFF;
      if (cc == c) {
        return mid;
      }
      if (c < cc) {
        r = mid;
      } else {
        l = mid + 1; }
    }
    return -1;
  }
}
