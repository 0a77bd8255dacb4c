package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Platform {

	/**
	 * Asks the device to open the given URL.
	 */
	public static final void requestUrl(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
			Log.exception(e);
		}
	}
}
