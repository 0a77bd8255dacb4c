package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Texts by id in the current language, and the fonts to measure them.
 * <p>Text bank (byte resource): u8 language count, the language names (UTF),
 * u16 text count, then for each language all texts (UTF).
 * A text may hold the placeholders %0..%9 for its parameters.
 * <p>Font table (int resource), one row per font: glyph data id or -1 for a native font,
 * glyph image id, colour, native face, native style, native size.
 */
public final class Strings {

	/**
	 * -1 until a text bank is loaded.
	 */
	private static int bankId = -1;
	private static int bankCount;
	private static int language;
	private static String[] languages;

	/**
	 * Number of ids handed out so far: the bank's texts, then those added with addText.
	 */
	private static int count;
	private static String[] texts;
	private static int[] aliases;
	private static Object[][] parameters;

	private static Font[] fonts;
	private static int[] fontColors;

	/**
	 * Loads the font table: bitmap fonts through BitmapFont, native fonts here.
	 */
	public static final void loadFonts(int tableId) {
		// The table is loaded before BitmapFont and the row reads below use it.
		ResourceManager.preloadResource(tableId);
		BitmapFont.loadFont(tableId);
		int n = ResourceManager.getHeight(tableId);
		fonts = new Font[n];
		fontColors = new int[n];
		for (int i = 0; i < n; i++) {
			fontColors[i] = ResourceManager.getValueAt(tableId, i, 2);
			// Only a row with a negative glyph data id gets a native Font. A bitmap row stays
			// null, and the width and height methods take that null as the mark of a bitmap font.
			if (ResourceManager.getValueAt(tableId, i, 0) < 0) {
				fonts[i] = Font.getFont(ResourceManager.getValueAt(tableId, i, 3),
						ResourceManager.getValueAt(tableId, i, 4), ResourceManager.getValueAt(tableId, i, 5));
			}
		}
	}

	public static final void loadTexts(int resId) {
		bankId = resId;
		DataInputStream in = ResourceManager.streamFromBytes(ResourceManager.getBytes(resId));
		try {
			languages = new String[in.readUnsignedByte()];
			for (int i = 0; i < languages.length; i++) {
				languages[i] = in.readUTF();
			}
			bankCount = in.readUnsignedShort();
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			ResourceManager.closeQuietly(in);
		}
		// Added texts sit after the bank's texts, so count never drops below the ids already
		// handed out. Loading a smaller bank keeps those ids valid.
		count = Math.max(count, bankCount);
		ensureCapacity(count);
		// Fills the texts in the language set before, or 0 if none was set.
		setLanguage(language);
	}

	public static final String[] getLanguages() {
		return languages;
	}

	public static final void setLanguage(int lang) {
		language = lang;
		reload(0, lang, bankCount - 1);
	}

	/**
	 * Reads the texts first..last of the given language from the text bank.
	 */
	public static final void reload(int first, int lang, int last) {
		DataInputStream in = ResourceManager.streamFromBytes(ResourceManager.getBytes(bankId));
		try {
			// Skips the header: the language count byte, each name as a UTF (u16 length, then its
			// bytes), then the u16 text count.
			in.skipBytes(1);
			for (int i = 0; i < languages.length; i++) {
				in.skipBytes(in.readUnsignedShort());
			}
			in.skipBytes(2);
			// Skips every text before the first wanted one, one UTF each. With bankCount 100, lang
			// 1 and first 5, that is 105 texts.
			for (int i = lang * bankCount + first; i > 0; i--) {
				in.skipBytes(in.readUnsignedShort());
			}
			// Stops at bankCount, so texts added past the bank are never overwritten, even when
			// last is larger.
			for (int id = first; id <= last && id < bankCount; id++) {
				texts[id] = in.readUTF();
			}
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			ResourceManager.closeQuietly(in);
		}
	}

	private static void ensureCapacity(int size) {
		if (texts == null || size > texts.length) {
			// 64 spare slots, so a run of addText calls does not copy the arrays each time.
			int capacity = size + 64;
			String[] t = new String[capacity];
			int[] a = new int[capacity];
			Object[][] p = new Object[capacity][];
			// Every slot starts at -1, meaning no alias. The old values are then copied over the
			// front part.
			for (int i = 0; i < capacity; i++) {
				a[i] = -1;
			}
			if (texts != null) {
				System.arraycopy(texts, 0, t, 0, texts.length);
				System.arraycopy(aliases, 0, a, 0, aliases.length);
				System.arraycopy(parameters, 0, p, 0, parameters.length);
			}
			texts = t;
			aliases = a;
			parameters = p;
		}
	}

	/**
	 * Follows aliases until a slot has none. The aliases must not form a cycle, or this never
	 * returns.
	 */
	private static int resolve(int id) {
		while (aliases[id] >= 0) {
			id = aliases[id];
		}
		return id;
	}

	/**
	 * @return The text, following aliases, with its parameters filled in.
	 */
	public static final String getText(int id) {
		id = resolve(id);
		String s = texts[id];
		// Parameters belong to the resolved id, not to the alias.
		Object[] p = parameters[id];
		if (p == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			// Only one digit follows %, so there are at most ten parameters. A % at the end, or
			// one with a digit past the parameters, is kept as it is. "%0 / %1" with {"11", "50"}
			// gives "11 / 50".
			int index = i + 1 < n ? s.charAt(i + 1) - '0' : -1;
			if (c == '%' && index >= 0 && index < p.length) {
				// An Integer is a text id, expanded with its own aliases and parameters.
				sb.append(p[index] instanceof Integer ? getText(((Integer) p[index]).intValue()) : (String) p[index]);
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static final void setText(int id, String text) {
		texts[id] = text;
		// Drops any alias, so id shows this text again.
		aliases[id] = -1;
	}

	/**
	 * @return Id of the new text.
	 */
	public static final int addText(String text) {
		// New ids follow the bank's texts and the earlier added ones.
		ensureCapacity(count + 1);
		texts[count] = text;
		return count++;
	}

	/**
	 * Makes id show the text target.
	 */
	public static final void aliasText(int id, int target) {
		aliases[id] = target;
	}

	public static final void setParameter(int id, String value) {
		parameters[id] = new String[] { value };
	}

	public static final void setParameters(int id, String[] values) {
		parameters[id] = values;
	}

	/**
	 * Sets parameter 0 of id to the text textId.
	 */
	public static final void setArg(int id, int textId) {
		parameters[id] = new Object[] { new Integer(textId) };
	}

	public static final boolean hasPlaceholder(int id) {
		return texts[resolve(id)].indexOf("%0") >= 0;
	}

	/**
	 * @return Milliseconds as minutes:seconds.hundredths.
	 */
	public static final String formatTime(int millis) {
		int seconds = MathUtil.getSeconds(millis);
		int hundredths = MathUtil.getHundredths(millis);
		// Seconds and hundredths get a leading zero: 1 minute, 5 seconds and 3 hundredths give
		// "1:05.03".
		return MathUtil.getMinutes(millis) + (seconds < 10 ? ":0" : ":") + seconds + (hundredths < 10 ? ".0" : ".") + hundredths;
	}

	/**
	 * Breaks a text into lines no wider than width.
	 * @return {line count, font, (start, length) per line}
	 */
	public static final short[] wrapText(int id, int font, int width) {
		String s = getText(id);
		int n = s.length();
		short[] lines = new short[2 * n + 4];
		int i = 2, start = 0, end = -1;
		for (int pos = 0; pos <= n; pos++) {
			// A virtual newline after the last character closes the last line.
			char c = pos < n ? s.charAt(pos) : '\n';
			if (c == ' ' || c == '\n') {
				// When the text up to this separator is too wide, the line ends at the previous
				// separator. end >= start means this line has one. A word wider than width is
				// never split.
				if (end >= start && substringWidth(s, start, pos - start, font) > width) {
					lines[i++] = (short) start;
					lines[i++] = (short) (end - start);
					start = end + 1;
				}
				if (c == '\n') {
					lines[i++] = (short) start;
					lines[i++] = (short) (pos - start);
					start = pos + 1;
				}
				end = pos;
			}
		}
		short[] result = new short[i];
		System.arraycopy(lines, 0, result, 0, i);
		// The entries after the two-slot header, halved: i = 8 gives 3 lines.
		result[0] = (short) (i / 2 - 1);
		result[1] = (short) font;
		return result;
	}

	public static final int textWidth(int id, int font) {
		String s = getText(id);
		return substringWidth(s, 0, s.length(), font);
	}

	public static final int getSubstringWidth(int id, int start, int length, int font) {
		return substringWidth(getText(id), start, length, font);
	}

	private static int substringWidth(String s, int start, int length, int font) {
		if (fonts[font] != null) {
			return fonts[font].substringWidth(s, start, length);
		}
		return BitmapFont.stringWidthRange(font, s, start, length);
	}

	public static final int fontHeight(int font) {
		if (fonts[font] != null) {
			return fonts[font].getHeight();
		}
		return BitmapFont.getHeight(font);
	}

	public static final int getFontColor(int font) {
		return fontColors[font];
	}

	public static final boolean isNativeFont(int font) {
		return fonts[font] != null;
	}

	/**
	 * @return The native font, or null for a bitmap font.
	 */
	public static final Font getFont(int font) {
		return fonts[font];
	}
}
