package unnamed;

/**
 * Stand-in for the vendor's launch service (promotions and links fetched at start-up), which the game calls
 * once after the splash with its configuration resource. That service is not rebuilt: this stand-in only
 * logs the call, so the game's own code runs on.
 */
public final class UrlLauncher {

	public final void launch(int configId) {
		Log.info("launch service stand-in: config " + configId);
	}
}
