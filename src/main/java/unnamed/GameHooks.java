package unnamed;

/**
 * Base of GameApp: the values Game has no field for, the start-up loading, and the
 * CanvasScreen hook onResize and the layer painting under the names GameApp overrides.
 */
public abstract class GameHooks extends Game {

	// resources the menus, texts, fonts, keys, sounds and sprites need before res.bin is streamed (all external)
	private static final int[] STARTUP_RESOURCES = {282, 6, 7, 8, 151, 152, 275, 150, 21, 22, 23, 24, 272, 273, 17,
			119, 12, 25, 26, 27, 28, 19, 130, 48, 179};

	// 1 once the previous level's best score went into the level bonus of this run
	static int bonusCarried;

	static int vendorId;

	static int modelId;

	/**
	 * Stays -1 unless set before onReady passes it to the sound player.
	 */
	public int soundOptionId = -1;

	public UrlLauncher urlLauncher = new UrlLauncher();

	protected abstract void initRecordStores();

	protected void onReady() {
		initRecordStores();
		for (int i = 0; i < STARTUP_RESOURCES.length; i++) {
			ResourceManager.preloadResource(STARTUP_RESOURCES[i]);
		}
		// Table 119 and texts 150 are in STARTUP_RESOURCES, so they are read only after the
		// preload loop.
		ResourceManager.loadTable(119);
		Strings.loadFonts(5);
		Strings.loadTexts(150);
		// The sound player may be absent here, in which case no sound set is chosen.
		if (soundPlayer != null) soundPlayer.setSoundSet(soundOptionId);
	}

	protected void renderLayer(DrawTarget g, int layer) {
		paintFrame(g, layer);
	}

	protected void onResize(int width, int height) {
		setScreenSize(width, height);
	}
}
