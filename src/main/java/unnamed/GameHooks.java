package unnamed;

/**
 * Base of GameApp: the values Game has no field for, and the hooks of
 * Game, GameScreen and CanvasScreen under the names GameApp overrides.
 */
public abstract class GameHooks extends Game {

	// resources the menus, texts, fonts, keys, sounds and sprites need before res.bin is streamed (all external)
	private static final int[] STARTUP_RESOURCES = {282, 6, 7, 8, 151, 152, 275, 150, 21, 22, 23, 24, 272, 273, 17,
			119, 12, 25, 26, 27, 28, 19, 130, 48, 179};

	// 1 once the previous level's best score went into the level bonus of this run
	static int bonusCarried;

	static int vendorId;

	static int modelId;

	public int soundOptionId = -1;

	public UrlLauncher urlLauncher = new UrlLauncher();

	protected abstract int getState();

	public abstract void setCameraState(int state);

	protected abstract int getScrollY();

	protected abstract MenuItem getDefaultFocus(MenuItem menu);

	protected abstract MenuItem getFocusContainer(MenuItem menu, MenuItem item);

	protected abstract int getTransition(int side);

	protected abstract void drawScreen(DrawTarget g, MenuItem menu, int screen);

	protected abstract void onScreenBuilt(MenuItem menu, int screen);

	protected abstract void onScreenLayout(int screen);

	protected abstract void drawItem(DrawTarget g, MenuItem item);

	protected abstract void initRecordStores();

	protected int getDetailLevel() {
		return getState();
	}

	protected void notifyEvent(int event) {
		setCameraState(event);
	}

	protected int getShakeOffset() {
		return getScrollY();
	}

	protected MenuItem createView(MenuItem menu) {
		return getDefaultFocus(menu);
	}

	protected MenuItem createTransitionView(MenuItem menu, MenuItem item) {
		return getFocusContainer(menu, item);
	}

	protected int getItemHeight(int side) {
		return getTransition(side);
	}

	protected void onPaintItem(DrawTarget g, MenuItem menu, int screen) {
		drawScreen(g, menu, screen);
	}

	protected void onItemAdded(MenuItem menu, int screen) {
		onScreenBuilt(menu, screen);
	}

	protected void onReady(int screen) {
		onScreenLayout(screen);
	}

	protected void paintBackground(DrawTarget g, MenuItem item) {
		drawItem(g, item);
	}

	public void selectItem(MenuItem item) {
		onItemFocus(item);
	}

	public void deselectItem(MenuItem item) {
		onItemBlur(item);
	}

	protected void onItemFocus(MenuItem item) {
		super.selectItem(item);
	}

	protected void onItemBlur(MenuItem item) {
		super.deselectItem(item);
	}

	protected void onLoad() {
		onStart();
	}

	protected void onStart() {}

	protected void onReady() {
		initRecordStores();
		for (int i = 0; i < STARTUP_RESOURCES.length; i++) {
			ResourceManager.preloadResource(STARTUP_RESOURCES[i]);
		}
		ResourceManager.loadTable(119);
		Strings.loadFonts(5);
		Strings.loadTexts(150);
		if (soundPlayer != null) soundPlayer.setVolume(soundOptionId);
	}

	protected void renderLayer(DrawTarget g, int layer) {
		paintFrame(g, layer);
	}

	protected void onResize(int width, int height) {
		setScreenSize(width, height);
	}
}
