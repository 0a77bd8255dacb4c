/*
 * Connects a platform Canvas to the game loop in GameThread. keyPressed and keyReleased turn raw
 * key codes into bits through mapping resource 272, and update() latches those bits into keyState
 * once per frame, applies any pending size, calls onUpdate and then repaints synchronously so that
 * paint() can bind the Graphics and call render. init() must run before the loop because it
 * creates the canvas and the renderer. Two key codes raise action flags instead of key bits.
 * Four-key sequences from resource cheatSet are matched against a cheat table, and the result
 * toggles bits in cheatMask through handleAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasScreen extends ActionRule {

	private int canvasWidth;

	private int canvasHeight;

	public int width;

	public int height;

	/**
	 * Bits released since the last update; update() removes them from pressedKeys and then clears
	 * this field.
	 */
	public int releasedKeys;

	/**
	 * Bits of the keys currently held, built up by keyPressed and by action type 7.
	 */
	private int pressedKeys;

	/**
	 * Snapshot of held bits taken once per frame in update(); the has and consume methods read it.
	 */
	public int keyState;

	/**
	 * Bits left out of the next keyState snapshot, so a consumed key does not show again while it
	 * is still held.
	 */
	public int consumedKeys;

	/**
	 * One-shot flags set by pollKey and cleared by takeActions, consumeAction or consumeAnyInput.
	 */
	private int actionFlags;

	private Canvas canvas;

	private Graphics graphics;

	public DrawTarget renderer;

	private int lastFrame = 0;

	private boolean canPaint = true;

	/**
	 * Size reported by sizeChanged that has not been applied yet; a width of 0 means nothing is
	 * pending.
	 */
	private int pendingWidth;

	private int pendingHeight;

	/**
	 * One bit per cheat id, set by action type 3 and cleared by type 4.
	 */
	private int cheatMask;

	/**
	 * Holds the four mapped keys that follow the start key; they are compared with entries of the
	 * cheat table.
	 */
	private int keyBuffer[] = new int[4];

	private int cheatCount;

	public int cheatSet = -1;

	private int cheatData[];

	/**
	 * -1 while idle; 0 to 3 is the next write slot after the start key has been seen.
	 */
	private int keyBufferPos = -1;

	public SoundController soundPlayer;

	private int repeatCount;

	private long lastCheatTime;

	protected abstract void onReady();

	protected abstract void render(DrawTarget canvas);

	protected abstract void onUpdate();

	protected void onResize(int width, int height) {}

	/**
	 * constructor
	 * constructs sound object
	 */
	public CanvasScreen() {
		// createObject logs the failure and returns null, so every sound call below checks for
		// null.
		soundPlayer = (SoundController) GameThread.createObject("sound.mmapi.Sound");
		if (soundPlayer == null) {
			Log.error("Requested sound implementation not implemented!", 0);
		}
	}

	protected void exit()
	{
		if (soundPlayer != null)
		{
			soundPlayer.dispose();
			soundPlayer = null;
		}
		canvas = null;
		super.exit();
	}

	/**
	 * @return the current instance of CanvasScreen if available, null otherwise.
	 */
	public static CanvasScreen getInstance()
	{
		return (CanvasScreen) GameThread.instance;
	}

	public void playSound(int item)
	{
		if (soundPlayer != null) soundPlayer.play(item);
	}

	public final void stopSound()
	{
		if (soundPlayer != null) soundPlayer.stop();
	}

	public final void setSoundEnabled(boolean enabled)
	{
		if (soundPlayer != null) soundPlayer.setMute(!enabled);
	}

	public final void pauseSound()
	{
		if (soundPlayer != null) soundPlayer.deallocate();
	}

	/**
	 * Only records the size; commitSize applies it later on the game thread, in update or init.
	 */
	public final void sizeChanged(int w, int h) {
		pendingWidth = w;
		pendingHeight = h;
	}

	/**
	 * Orientations 1 and 3 swap the axes. For example, a 240x320 canvas with orientation 1 becomes
	 * 320x240, while 0 and 2 keep 240x320.
	 */
	public final void setOrientation(int orientation) {
		int w = canvasWidth;
		int h = canvasHeight;
		switch (orientation) {
		case 0:
		case 2:
			setSize(w, h);
			break;
		case 1:
		case 3:
			setSize(h, w);
			break;
		default:
			Log.error("Illegal screen orientation!", 0);
			break;
		}
	}

	protected final void init()
	{
		canvas = (Canvas) GameThread.createObject("core.canvas.midp20.CanvasMIDP20");
		((GameCanvas) canvas).setScreen(this);
		Display.getDisplay(midlet).setCurrent(canvas);
		Display.getDisplay(midlet).setCurrent(canvas);

		renderer = (DrawTarget) GameThread.createObject("core.graphics.MIDP20Graphics");
		// graphics is set only by paint(), so it is usually still null here and gets bound on the
		// first paint.
		if (graphics != null) renderer.bindGraphics(graphics);
		if (canvas == null) Log.error("NO CANVAS CONFIGURED!", 0);

		// Applies any size that was reported before init, before onReady runs.
		commitSize();

		onReady();
	}

	private final void setSize(int w, int h)
	{
		// onResize and the resource hints are called only when the size actually changes, so
		// repeating the same size does nothing.
		boolean changed = (width != w || height != h);
		width = w;
		height = h;
		if (changed)
		{
			ResourceManager.setLastHints(width, height);
			onResize(width, height);
		}
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int takeActions()
	{
		int actions = actionFlags;
		actionFlags = 0;
		return actions;
	}

	public final boolean consumeAction(int actionId)
	{
		if ((actionFlags & actionId) != 0)
		{
			actionFlags &= ~actionId;
			return true;
		}
		return false;
	}

	public final void paint(Graphics graphics)
	{
		try {
			// Skips drawing once the loop has stopped or while canPaint is false.
			if (!canPaint || !running || graphics == null) return;

			this.graphics = graphics;
			renderer.bindGraphics(graphics);

			DrawTarget c = renderer;

			try
			{
				// Resets clip and origin for each frame, so state left over from the previous
				// render does not carry into the next one.
				c.setClip(0, 0, width, height);
				c.setOrigin(0, 0);
			} catch (Exception e)
			{
				Log.exception(e);
			}

			render(c);
		} catch (Throwable e) {
			Log.exception(e);
		}
	}

	protected final void update() {
		if (null != soundPlayer)
		{
			soundPlayer.update();
		}

		// The snapshot is taken before released bits are removed. A key pressed and released
		// within one frame therefore still shows for that frame: pressed 0x2 and released 0x2 give
		// keyState 0x2, then pressedKeys becomes 0.
		keyState = pressedKeys & ~consumedKeys;
		pressedKeys &= ~releasedKeys;
		releasedKeys = 0;
		consumedKeys = 0;

		// Applies the pending size before onUpdate, so game logic sees the new dimensions in the
		// same frame.
		commitSize();

		if (running)
		{
			try
			{
				onUpdate();
			}
			catch (Throwable t)
			{
				Log.exception(t);
			}
			// serviceRepaints blocks until paint has finished, so rendering happens inside this
			// update.
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	private final void commitSize() {
		if (pendingWidth != 0) {
			canvasWidth = pendingWidth;
			canvasHeight = pendingHeight;
			pendingWidth = pendingHeight = 0;
			setSize(canvasWidth, canvasHeight);
		}
	}

	public void keyPressed(int keyCode)
	{
		// Ignore filtered buttons
		if (100 == keyCode) return;
		if (108 == keyCode) return;
		if (112 == keyCode) return;
		if (97 == keyCode) return;
		if (64 == keyCode) return;
		if (47 == keyCode) return;

		// Uses the same table lookup as findKeyBits, and the result is used for cheat matching.
		int k = findKeyMapping(272, keyCode, 0);
		// Loads the cheat table lazily, on the first key press after cheatSet has been assigned.
		if (cheatSet >= 0 && cheatData == null && ResourceManager.hasResource(cheatSet)) {
			cheatCount = ResourceManager.getHeight(cheatSet);
			cheatData = ResourceManager.getInts(cheatSet);
		}

		if (cheatData != null) {
			// The start key arms recording. The next four mapped keys fill keyBuffer, and the
			// fourth starts the comparison.
			if (k == 0x20000) {
				keyBufferPos = 0;
			} else if (keyBufferPos >= 0) {
				if (keyBufferPos == 3) {
					keyBuffer[keyBufferPos++] = k;

					int[] cheats = cheatData;
					int offset = 0;
					// Each entry is 8 ints with its key sequence in slots 1 to 4. Only the first
					// matching entry runs.
					for (int i = 0; i < cheatCount; i++) {
						boolean ok = true;
						for (int j = 0; j < 4; j++) {
							if ((cheats[1 + j + offset] != keyBuffer[j])) {
								ok = false;
								break;
							}
						}
						if (ok) {
							runCheat(i);
							break;
						} else {
							offset += 8;
						}
					}

					// Recording is reset after every four-key attempt, whether or not it matched.
					keyBufferPos = -1;
				} else {
					keyBuffer[keyBufferPos++] = k;
				}
			}
		}

		boolean events = false;

		// keys -6 and -7 raise action flags instead of key state
		events |= pollKey(keyCode, -6, 262144);
		// A code that matches returns true even when the throttle in pollKey drops the flag, so
		// these codes never reach pressedKeys.
		events |= pollKey(keyCode, -7, 524288);

		if (events) return;

		int v = findKeyBits(keyCode);
		// 0 means the key code has no mapping.
		if (v != 0 && v != 1) pressedKeys |= v;
	}

	private void runCheat(int id) {
		if (cheatSet >= 0 && cheatData == null && ResourceManager.hasResource(cheatSet)) {
			cheatCount = ResourceManager.getHeight(cheatSet);
			cheatData = ResourceManager.getInts(cheatSet);
		}

		// entries are 8 ints: 1-4 key sequence, 5 action, 6 on enable, 7 on disable

		int entry = id << 3;
		// entry is id times 8. For id 2, entry is 16 and this reads slot 21.
		int action = cheatData[entry + 5];
		// Low 10 bits hold the action type and the higher bits hold its parameter, as decoded in
		// handleAction.
		if ((action & 1023) != 0) {
			Log.info("Cheat " + id + " action " + action);
			handleAction(action);
		}

		// An enabled cheat runs its slot-7 actions and an unenabled one runs slot 6. When that
		// slot's type is neither 0 nor the toggle type itself, the matching toggle is sent first.
		// For id 2 the disable is (2 << 10) | 4 = 2052.
		if (isCheatEnabled(id)) {
			action = cheatData[entry + 7];
			if ((action & 1023) != 0 && (action & 1023) != 4)
				handleAction((id << 10) | 4);
			handleAction(cheatData[entry + 7]);
		} else {
			action = cheatData[entry + 6];
			if ((action & 1023) != 0 && (action & 1023) != 3)
				handleAction((id << 10) | 3);
			handleAction(cheatData[entry + 6]);
		}
	}

	private final boolean pollKey(int keyCode, int asyncKey, int flag) {
		if (keyCode == asyncKey) {
			int frame = frameCount;
			// Accepts the flag only if more than 3 frames have passed since the last accepted one.
			if ((frame - lastFrame) > 3) {
				lastFrame = frame;
				actionFlags |= flag;
			}
			return true;
		}
		return false;
	}

	public void keyReleased(int keyCode)
	{
		// Ignore filtered buttons
		if (100 == keyCode) return;
		if (108 == keyCode) return;
		if (112 == keyCode) return;
		if (97 == keyCode) return;
		if (64 == keyCode) return;
		if (47 == keyCode) return;

		int v = findKeyBits(keyCode);
		// An unmapped key gives 0 and changes nothing.
		if (v != 1) releasedKeys |= v;
	}

	public final boolean consumeAnyInput() {
		if (keyState != 0) {
			// Held keys take priority, and all key and action state is wiped. Otherwise pending
			// action flags are taken instead.
			consumedKeys = actionFlags = releasedKeys = pressedKeys = keyState = 0;
			return true;
		} else if (takeActions() != 0) {
			return true;
		} else return false;
	}

	public final boolean hasUpKeys() {
		// Each direction checks two bits; up is 0x100 or 0x2.
		if ((keyState & 0x102) != 0) return true;
		else return false;
	}

	public final boolean hasRightKeys() {
		if ((keyState & 0x1004) != 0) return true;
		else return false;
	}

	public final boolean hasDownKeys() {
		if ((keyState & 0x4008) != 0) return true;
		else return false;
	}

	public final boolean hasLeftKeys() {
		if ((keyState & 0x410) != 0) return true;
		else return false;
	}

	public final boolean consumeUpKeys() {
		if (hasUpKeys()) {
			int k = keyState & 0x102;
			keyState &= ~k;
			// Marking the bits as released and consumed keeps them out of keyState until the key
			// is pressed again, even while it is still held.
			releasedKeys |= k;
			consumedKeys |= k;
			return true;
		}
		return false;
	}

	public final boolean consumeDownKeys() {
		if (hasDownKeys()) {
			int k = keyState & 0x4008;
			keyState &= ~k;
			releasedKeys |= k;
			consumedKeys |= k;
			return true;
		}
		return false;
	}

	public final boolean consumeLeftKeys() {
		if (hasLeftKeys()) {
			int k = keyState & 0x410;
			keyState &= ~k;
			releasedKeys |= k;
			consumedKeys |= k;
			return true;
		}
		return false;
	}

	public final boolean consumeRightKeys() {
		if (hasRightKeys()) {
			int k = keyState & 0x1004;
			keyState &= ~k;
			releasedKeys |= k;
			consumedKeys |= k;
			return true;
		}
		return false;
	}

	public final boolean consumeFireKeys() {
		int k;
		if (((k = keyState & 0x820) != 0)) {
			keyState &= ~k;
			releasedKeys |= k;
			consumedKeys |= k;
			return true;
		}
		return false;
	}

	private final int findKeyMapping(int resourceId, int keyId, int checkFlags)
	{
		int r = 0;
		if (ResourceManager.hasResource(resourceId))
		{
			int[] mappings = ResourceManager.getInts(resourceId);
			int count = ResourceManager.getHeight(resourceId);
			int offset = 0;
			for (int i = 0; i < count; i++) {
				// Rows are 3 ints: key id, result bits, flags. A row matches only when its flags
				// contain all bits of checkFlags.
				if (mappings[0 + offset] == keyId && (mappings[2 + offset] & checkFlags) == checkFlags) {
					r = mappings[1 + offset];
					break;
				}
				offset = offset + 3;
			}
			if (r == 0) {
				int gameAction = 0;

				try
				{
					// Before init there is no canvas, so an unmatched code maps to 0.
					if (canvas == null) return 0;
					gameAction = canvas.getGameAction(keyId);
				} catch (Exception e)
				{
					// ignore
				}
				int v = 0;

				// fall back to the mapping entry of the game action
				switch (gameAction) {
				case Canvas.FIRE:
					v = 250539758;
					break;
				case Canvas.UP:
					v = 232644061;
					break;
				case Canvas.LEFT:
					v = 178956970;
					break;
				case Canvas.RIGHT:
					v = 214748364;
					break;
				case Canvas.DOWN:
					v = 196852667;
					break;
				}

				if (v != 0)
				{
					r = findKeyMapping(resourceId, v, checkFlags);
				}

			}
		}
		return r;
	}

	private final int findKeyBits(int keyCode)
	{
		return findKeyMapping(272, keyCode, 0);
	}

	public void handleAction(int action)
	{
		// For example, 2052 decodes to type 4 with param 2, which disables cheat 2.
		int param = action >> 10;

		switch (action & 1023)
		{
		case 3: // enable cheat
			cheatMask |= (1 << param);
			Log.info("Cheat " + param + " activated");
			break;
		case 4: // disable cheat
			cheatMask &= ~(1 << param);
			Log.info("Cheat " + param + " deactivated");
			break;
		case 5: // run cheat
			runCheat(param);
			break;
		case 6: // repeated trigger of cheat 0
			long now = System.currentTimeMillis();
			// Counts triggers that arrive less than 1000 ms apart. A trigger after a longer gap
			// restarts the count at 1, and the 21st trigger in a row runs cheat 0 and resets the
			// count.
			if (now - lastCheatTime < 1000) {
				repeatCount++;
				if (repeatCount >= 21) {
					runCheat(0);
					repeatCount = 0;
				}
			} else {
				repeatCount = 1;
			}
			lastCheatTime = now;
			break;
		case 7: // press keys
			// param is a key bit mask. For example, (0x2 << 10) | 7 presses bit 0x2 until a later
			// release.
			pressedKeys |= param;
			break;
		case 8: // release keys
			releasedKeys |= param;
			break;

		default:
			super.handleAction(action);
			break;
		}
	}

	public boolean checkCondition(int conditionId)
	{
		int param = conditionId >> 10;

		switch (conditionId & 1023)
		{
		case 4: // cheat active
			// Uses the same type and param encoding as handleAction.
			return isCheatEnabled(param);

		default:
			return super.checkCondition(conditionId);
		}
	}

	public final boolean isCheatEnabled(int id)
	{
		return ((cheatMask & (1 << id)) != 0);
	}

	public void pause()
	{
		// Releases sound resources before the loop is marked paused.
		pauseSound();
		super.pause();
	}
}
