package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Chooses the text language.
 */
public final class LanguageSelector {

	/**
	 * @param languages	Language names, each in its own language.
	 * @param current	Confirmed language index, or -1.
	 * @param guess		Whether to guess from the device locale.
	 * @return current if confirmed, else -(index + 1) of the guessed language.
	 */
	public final int select(MIDlet midlet, String[] languages, int current, boolean guess) {
		if (current >= 0) {
			return current;
		}
		int index = 0;
		String locale = System.getProperty("microedition.locale");
		if (guess && locale != null && locale.length() >= 2) {
			locale = locale.substring(0, 2).toLowerCase();
			for (int i = languages.length - 1; i >= 0; i--) {
				if (languages[i].toLowerCase().startsWith(locale)) {
					index = i;
				}
			}
		}
		return -(index + 1);
	}
}
