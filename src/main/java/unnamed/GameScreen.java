/*
 * Drives a menu-based screen system on a canvas: screens, their entries and soft keys come from
 * resource tables reached through dataId, and loadMenu builds a MenuItem tree for one screen,
 * picks its focus and lays it out. onUpdate turns consumed key input into scrolling, focus moves
 * and actions, and handleAction dispatches encoded action ints, passing unknown codes to the
 * superclass. paintFrame draws the current menu and, while transitionProgress is below 1024, the
 * outgoing menu according to transitionType. A 14-int options array is read from record store 0 on
 * the first beforeUpdate and written back by action 22 and by exit. backLinks and savedSelections
 * hold one byte per screen and record where goBack returns and which item was focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends CanvasScreen {
	/**
	 * Index 0 holds the upper-cased MIDlet name and index 1 the version; a missing property
	 * becomes the text "null" through the string concatenation.
	 */
	private String[] appInfo;

	/**
	 * Resource whose rows give the tables read with ResourceManager.getValue: 0 screens, 1
	 * entries, 2 soft keys, 3 properties, 4 templates, 6 and 7 MenuItem configuration; -1 until
	 * setDataSet runs.
	 */
	private int dataId;
	private int transitionType, transitionSpeed;
	/**
	 * Progress runs from 0 to 1024, fixed point for one whole transition; direction is the
	 * transition argument of loadMenu, 1 for openScreen, -1 for goBack and 0 when none is running.
	 */
	private int transitionProgress, transitionDirection;
	/**
	 * For each screen, the screen that opened it, or -1; allocated on the first loadMenu, so
	 * goBack, openScreen and setBackLink need one loadMenu call first.
	 */
	public byte[] backLinks;
	/**
	 * For each screen, the selectable index to restore when it is shown again, or -1.
	 */
	private byte[] savedSelections;
	/**
	 * Raised by the first action 9 and cleared once ResourceManager.loadNextStep reports no more
	 * work.
	 */
	private boolean loading;
	public int visualOptionsId = -1;
	/**
	 * Drawn as the outgoing screen during a transition, and its screen row supplies the action run
	 * when the transition ends.
	 */
	private int previousScreen = -1;
	public int currentScreen = -1;
	public MenuItem currentMenu;
	private MenuItem transitionFrom;
	public MenuItem focusedElement;
	/**
	 * Row indexes into the soft key table for the current screen, -1 when that side has no key.
	 */
	private int leftSoftKey = -1, rightSoftKey = -1;
	private MenuItem leftSoftKeyItem, rightSoftKeyItem;
	public int lastIndex;
	public Rect screenRect, layoutRect;
	/**
	 * Fourteen persisted values; as used here, index 0 is sound, 2 language and 3 orientation.
	 */
	private int[] options;
	private boolean initialized;
	
	public int language = -1;
	public boolean needsRedraw;
	
	public int pendingItem = -1, pendingParam = -1;
	/**
	 * Set for the whole of loadMenu so that action 23 does not lay out a menu that is still being
	 * built.
	 */
	private boolean rebuilding;

	/**
	 * Returns the item of the menu tree that receives the two soft key items, or null when the
	 * screen has none.
	 */
	protected abstract MenuItem getSoftKeyBar(MenuItem menu);

	/**
	 * Returns the item of the tree to which a newly built entry is added as a child.
	 */
	protected abstract MenuItem getItemContainer(MenuItem menu, MenuItem item);

	/**
	 * Returns the template element for the soft key of side 0 (left) or 1 (right).
	 */
	protected abstract int getSoftKeyElement(int side);
	
	/**
	 * Creates the two rectangles once; setScreenSize later fills them in place and every layout
	 * call reads layoutRect.
	 */
	public GameScreen() {
		dataId = -1;
		visualOptionsId = -1;
		previousScreen = -1;
		currentScreen = -1;
		leftSoftKey = -1;
		rightSoftKey = -1;
		language = -1;
		pendingItem = -1;
		pendingParam = -1;
		
		screenRect = new Rect();
		layoutRect = new Rect();
	}
	
	public void initAppInfo() {
		appInfo = new String[2];
		appInfo[0] = getAppProperty("MIDlet-Name")+"";
		appInfo[1] = getAppProperty("MIDlet-Version")+"";
		appInfo[0] = appInfo[0].toUpperCase();
	}
	
	/**
	 * Runs the one-time start-up on the first update: onStart, loading options, choosing the
	 * language and setting sound.
	 */
	protected final void beforeUpdate() {
		super.beforeUpdate();
		
		if (!initialized) {
			onStart();

			options = ResourceManager.getRmsInts(0);
			if (options == null || ResourceManager.takeRmsStatus() == 1) {
				// With a loaded array this keeps indexes 0, 1 and 3 and clears only the language
				// and indexes 4 to 13; with no array it starts from fourteen zeros.
				resetOptions(true);
			} else if (options.length != 14) {
				// stored options have a different size - reset the options storage
				ResourceManager.deleteRms(0);
				options = null;
				resetOptions(true);
				ResourceManager.markRmsDirty(0);
			}
			// After a reset this is -1, which checkCondition case 6 reports as no language chosen.
			language = options[2];
			// a negative result encodes the index as -(index + 1)
			int selected = new LanguageSelector().select(midlet, Strings.getLanguages(), language, true);
			if (selected < 0) {
				selected = -(selected + 1);
			}
			// initialized is still false here, so setLanguage only updates the field and option
			// slot 2 is left unchanged.
			setLanguage(selected);
			Strings.setLanguage(language);
			refresh();
			
			// Option 0 is the sound switch, any nonzero value meaning on.
			setSoundEnabled(getOption(0) != 0);
			initialized = true;
		}
	}
	
	/**
	 * The layout area copies the full screen; the current menu is re-anchored and laid out again
	 * for the new size.
	 */
	public void setScreenSize(int width, int height) {
		screenRect.set(0, 0, width, height);
		layoutRect.assign(screenRect);

		if (currentMenu != null) {
			anchorSoftKeys(currentMenu);
			currentMenu.layout(layoutRect, this);
		}
	}
	
	/**
	 * Text aliases are applied only after start-up; action 23 then re-lays out the current menu.
	 */
	public void refresh() {
		if (initialized) {
			applyVisualOptions();
		}
		handleAction(23);
	}
	
	public final void setDataSet(int id) {
		// the given id is ignored, the data set is fixed
		dataId = 282;
	}

	/**
	 * Nothing is drawn until the first loadMenu has set currentScreen.
	 */
	public void render(DrawTarget g) {
		if (currentScreen < 0) {
			return;
		}
		paintFrame(g, currentScreen);
	}
	
	/**
	 * The outgoing menu is painted beneath the new one except for a type 3 transition going back,
	 * where it is painted on top after the new menu.
	 */
	private boolean transitionBehind() {
		return (transitionType != 3 || transitionDirection != -1); 
	}
	
	/**
	 * Order per frame: outgoing menu underneath, current menu (laid out again if its update
	 * reports a change), focus highlight, the drawScreen hook, the menu itself, outgoing menu on
	 * top, then the transition step.
	 */
	public void paintFrame(DrawTarget g, int frame) {
		needsRedraw = true;
		
		if (needsRedraw) {
			needsRedraw = false;
			
			g.pushOrigin();

			if (inTransition() && transitionBehind()) {
				paintTransition(g, transitionType);
			}

			if (currentMenu != null) {
				if (currentMenu.update(this)) {
					currentMenu.layout(layoutRect, this);
				}

				if (focusedElement != null) {
					// The item found by flag 64 is the same one onUpdate scrolls; it is given the
					// focused element before the highlight is drawn.
					MenuItem source = currentMenu.findFirst(64);
					if (source != null) {
						source.setFocus(focusedElement);
					}
					drawItem(g, focusedElement);
				}
				drawScreen(g, currentMenu, currentScreen);
				
				currentMenu.paint(g);
			}

			if (inTransition() && !transitionBehind()) {
				paintTransition(g, transitionType);
			}

			// advance transition
			if (transitionType == 1) {
				// Type 1 eases out by covering part of the remaining distance each frame, plus one
				// so it always reaches the end; with speed 10 the divisor is 2 and progress goes
				// 513, 769, 897, 961 and so on, reaching 1024 on the tenth frame.
				transitionProgress += (1024 - transitionProgress) / Math.max(1, transitionSpeed >> 2);
				transitionProgress++;
			} else {
				// Other types step linearly; speed 10 adds 102 per frame, so the eleventh frame
				// passes 1024 and is clamped.
				transitionProgress += 1024 / Math.max(1, transitionSpeed);
			}
			
			// At the end the outgoing menu is dropped once, and column 4 of the previous screen's
			// row is run as its leave action.
			if (transitionProgress >= 1024) {
				transitionProgress = 1024;
				transitionDirection = 0;
				if (transitionFrom != null) {
					transitionFrom = null;
					handleAction(ResourceManager.getValueAt(ResourceManager.getValue(dataId, 0), previousScreen, 4));
				}
			}
			
			g.popOrigin();
		}
	}
	
	/**
	 * Default focus highlight: fills the focused item's bounds with opaque red before the menu
	 * paints over it.
	 */
	protected void drawItem(DrawTarget g, MenuItem menuItem) {
		Rect r = menuItem.getBounds();
		g.setColor(0xffff0000);
		g.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
	}
	
	/**
	 * Direction 0 only flushes. Types 1 and 4 slide, types 2 and 3 draw the outgoing menu in place
	 * between flushes, and type 5 draws it without flushing. The outgoing soft key bar is hidden
	 * so only the new screen's keys show.
	 */
	private void paintTransition(DrawTarget g, int type) {
		if (transitionDirection == 0) {
			g.flush();
			return;
		}
		MenuItem menuItem;
		
		needsRedraw = true;
		
		if (type == 1) {	
			// Shifts left by width times progress times direction over 1024; with width 240,
			// progress 512 and direction 1 the outgoing menu moves to x = -120.
			g.translate(-((layoutRect.getWidth() * transitionProgress * transitionDirection) >> 10), 0);
			if (transitionFrom != null) {
				menuItem = getSoftKeyBar(transitionFrom);
				if (menuItem != null) {
					menuItem.setVisible(false);
				}
				drawScreen(g, transitionFrom, previousScreen);
				transitionFrom.paint(g);
			}
			// Moves the origin one full width on, so the new menu drawn next sits right beside the
			// outgoing one (x = 120 in the example); pushOrigin and popOrigin in paintFrame undo
			// both shifts.
			g.translate(layoutRect.getWidth() * transitionDirection, 0);
		} else if (type == 2) {
			if (transitionFrom != null) {
				g.flush();
				menuItem = getSoftKeyBar(transitionFrom);
				if (menuItem != null) {
					menuItem.setVisible(false);						
				}
				drawScreen(g, transitionFrom, previousScreen);
				transitionFrom.paint(g);
			}
			g.flush();
		} else if (type == 3) {
			if (transitionFrom != null) {
				g.flush();
				menuItem = getSoftKeyBar(transitionFrom);
				if (menuItem != null) {
					menuItem.setVisible(false);						
				}
				drawScreen(g, transitionFrom, previousScreen);
				transitionFrom.paint(g);
			}
			g.flush();						
		} else if (type == 4) {
			g.translate(-((layoutRect.getWidth() * transitionProgress * transitionDirection) >> 10), 0);
			if (transitionFrom != null) {
				g.flush();
				menuItem = getSoftKeyBar(transitionFrom);
				if (menuItem != null) {
					menuItem.setVisible(false);
				}
				drawScreen(g, transitionFrom, previousScreen);
				transitionFrom.paint(g);
				g.flush();
			}
			g.translate(layoutRect.getWidth() * transitionDirection, 0);
		} else if (type == 5) {
			menuItem = getSoftKeyBar(transitionFrom);
			if (menuItem != null) {
				menuItem.setVisible(false);						
			}
			drawScreen(g, transitionFrom, previousScreen);
			transitionFrom.paint(g);						
		}
	}
	
	/**
	 * Hook for subclasses to draw per-screen content before the menu paints itself.
	 */
	protected void drawScreen(DrawTarget g, MenuItem menu, int screen) {}
	
	/**
	 * Reads input only once a screen is shown, then loads any queued menu.
	 */
	public void onUpdate() {
		if (currentScreen >= 0) {
			if (currentMenu != null) {
				MenuItem source = currentMenu.findFirst(64);
				if (source != null) {
					MenuItem selection;
					// With screen flag 2, focus follows the first visible item of the list as it
					// scrolls.
					if (hasFlag(currentScreen, 2)
							&& (selection = source.getFirstVisible()) != null && selection != focusedElement) {
						if (focusedElement != null) {
							deselectItem(focusedElement);
						}
						selectItem(selection);
					}
					// Without a child matching flag 8 the list scrolls as a whole; otherwise up
					// and down move focus among siblings that match mask 40 under the focused
					// item's parent.
					if (source.findFirst(8) == null) {
						if (consumeUpKeys()) {
							source.scrollUp();
						} else if (consumeDownKeys()) {
							source.scrollDown();
						} else if (consumeLeftKeys() || consumeRightKeys()) {
						} else if (consumeFireKeys()) {
							activateItem(focusedElement);
						}
					} else {
						if (focusedElement != null) {
							MenuItem focused = focusedElement;
							if (consumeUpKeys()) {
								MenuItem previous = currentMenu.findChild(focused.getParentId()).findPrevious(focused, 40, true);
								if (previous != null) {
									selectItem(previous);
								}
							} else if (consumeDownKeys()) {
								MenuItem next = currentMenu.findChild(focused.getParentId()).findNext(focused, 40, true);
								if (next != null) {
									selectItem(next);
								}
							} else if (consumeLeftKeys() || consumeRightKeys()) {
							} else if (consumeFireKeys()) {
								activateItem(focusedElement);
							}
						}
					}
					
					// Keeps requesting frames while the list has changes or is animating.
					if (source.isDirty() || source.isAnimating()) {
						needsRedraw = true;
					}
				} else if (focusedElement != null && consumeFireKeys()) {
					activateItem(focusedElement);
				}

				// a soft key runs its action if its condition holds
				int softKeys = ResourceManager.getValue(dataId, 2);
				// Soft key column 4 is the condition and column 3 the action; the left key is
				// tested first, so one update runs at most one soft key.
				if (consumeAction(262144)) {
					if (leftSoftKey >= 0 && checkCondition(ResourceManager.getValueAt(softKeys, leftSoftKey, 4))) {
						handleAction(ResourceManager.getValueAt(softKeys, leftSoftKey, 3));
					}
				} else if (consumeAction(2621440)) {
					if (rightSoftKey >= 0 && checkCondition(ResourceManager.getValueAt(softKeys, rightSoftKey, 4))) {
						handleAction(ResourceManager.getValueAt(softKeys, rightSoftKey, 3));
					}
				}
				
				takeActions();
			}
		}
		
		// A queued item is loaded after input handling, even when no screen is shown yet, and the
		// queue is then cleared; pendingParam becomes the transition argument.
		if (pendingItem >= 0) {
			loadMenu(pendingItem, pendingParam);
			pendingItem = -1;
			pendingParam = -1;
		}
	}
	
	/**
	 * Runs the item's blur action.
	 */
	public void deselectItem(MenuItem menuItem) {
		handleAction(menuItem.getBlurAction());
	}
	
	/**
	 * Disabled items and the already focused one are ignored; the old item's blur action runs
	 * before the new item's focus action, and focusedElement changes only after both.
	 */
	public void selectItem(MenuItem menuItem) {
		if (!menuItem.isEnabled() || menuItem == focusedElement) {
			return;
		}
		if (focusedElement != null) {
			deselectItem(focusedElement);
		}
		handleAction(menuItem.getFocusAction());
		focusedElement = menuItem;
		needsRedraw = true;
	}

	/**
	 * handleAction code 10 activates the focused element, so a focusable item using that code as
	 * its own action is reported in the log.
	 */
	private void activateItem(MenuItem menuItem) {
		if (menuItem != null && menuItem.isEnabled()) {
			int action = menuItem.getAction();
			if ((action & 0x3ff) == 10) {
				if (menuItem.isFocusable()) {
					Log.warn("ACTION_SELECT can't be used as click action for selectable menu items!");
				}
			}
			
			handleAction(menuItem.getAction());
		}
	}
	
	/**
	 * The low 10 bits choose the test: 5 base resources loaded with no stepped loading pending, 6
	 * no language chosen, 8 and 9 a transition running or not.
	 */
	public boolean checkCondition(int condition) {
		switch (condition & 0x3ff) {
			case 5: {
				return !loading && ResourceManager.isBaseLoaded();
			}
			case 6: {
				return (language < 0);
			}
			case 8: {
				return inTransition();
			}
			case 9: {
				return !inTransition();
			}
			default: {
				return super.checkCondition(condition);
			}
		}
	}
	
	/**
	 * Also true for a transition that is still at 0.
	 */
	private boolean inTransition() {
		return transitionProgress < 1024;
	}
	
	/**
	 * Example: 17 | (3 << 10) = 3089 loads screen 3 with no transition.
	 */
	public void handleAction(int action) {
		// the low 10 bits select the operation, the rest is its parameter
		int param = action >> 10; 
		switch (action & 0x3ff) {
			case 1: {
				// Arms timer param: 0 after 3000 ms, 1 after 6000 ms, any other index at once with
				// no delay.
				int delay = 0;
				switch (param) {
					case 0: {
						delay = 3000;
						break;
					}
					case 1: {
						delay = 6000;
						break;						
					}
				}
				timerDeadlines[param] = System.currentTimeMillis() + delay;
				break;
			}
			// The first call only raises loading; each later call, unless the screen has flag 4 or
			// a transition is running, runs up to 15 load steps and stops early when loading ends,
			// after which the next call starts the cycle again.
			case 9: {
				if (!loading) {
					loading = true;
				} else if (!hasFlag(currentScreen, 4) && transitionDirection == 0) {
					long start = System.currentTimeMillis();
					int tries = 15;
					do {
						loading = ResourceManager.loadNextStep();
					} while (--tries > 0 && loading);
					Log.info("loaded "+(15-tries)+" took "+(System.currentTimeMillis() - start));
				}
				break;
			}
			case 10: {
				activateItem(focusedElement);
				break;
			}
			case 11: {
				stop();
				break;
			}
			case 12: {
				// Parameter 7 keeps the current language, or 0 when none is set.
				if (param == 7) {
					param = Math.max(0, language);
				}
				setLanguage(param);
				Strings.reload(0, param, lastIndex);
				break;
			}
			case 13: {
				setSoundEnabled(param != 0);
				break;
			}
			case 14: {
				setOrientation(getOption(3));
				break;
			}
			case 15: {
				// Stores the sound option and re-applies text aliases so on and off labels follow
				// it.
				setOption(0, param);
				setSoundEnabled(param != 0);
				applyVisualOptions();
				break;
			}
			case 16: {
				Strings.setLanguage(language);
				refresh();
				break;
			}
			case 17: {
				loadMenu(param, 0);
				break;
			}
			case 18: {
				openScreen(param);
				break;
			}
			case 19: {
				goBack();
				break;
			}
			case 20: {
				ResourceManager.unloadPack(param);
				break;
			}
			case 21: {
				ResourceManager.loadPack(param);
				break;
			}
			case 22: {
				saveInts(0, options);
				break;
			}
			case 23: {
				if (!rebuilding && currentMenu != null) {
					currentMenu.layout(layoutRect, this);
					needsRedraw = true;
				}
				break;
			}
			// Toggles an option: any value other than the off value becomes the off value. Without
			// a visual options row the values are 0 and 1, so old 0 gives 1, and old 5 gives 0.
			case 24: {
				int option = param;
				int oldValue = getOption(option);
				int offValue = 0, onValue = 1, eventAction = 0;
				
				// option is just an ID, its values have to be found in visual options
				if (visualOptionsId >= 0) {
					int indexInVisuals = ResourceManager.indexOf(visualOptionsId, 0, option);
					if (indexInVisuals >= 0) {
						if (ResourceManager.getValueAt(visualOptionsId, indexInVisuals, 2) != 0) {
							Log.info("Only boolean visual options are implemented for now!");
						}
						onValue = ResourceManager.getValueAt(visualOptionsId, indexInVisuals, 5);
						offValue = ResourceManager.getValueAt(visualOptionsId, indexInVisuals, 6);
						eventAction = ResourceManager.getValueAt(visualOptionsId, indexInVisuals, 7);
					}
				}
				
				// now switch to the alternate value
				int newValue = oldValue == offValue ? onValue : offValue;
				setOption(option, newValue);
				// Only a real change runs the option's event action, with the new value in the
				// parameter bits.
				if (oldValue != newValue) {
					handleAction(eventAction | (newValue << 10));
				}
				applyVisualOptions();
				needsRedraw = true;
				break;
			}
			default: {
				super.handleAction(action);
				break;
			}
		}
	}
	
	/**
	 * Stores the index truncated to a byte; the array exists only after the first loadMenu.
	 */
	public final void setSavedSelection(int screen, int index) {
		savedSelections[screen] = (byte) index;
	}
	
	/**
	 * Only items that keep their selection record their index for this screen.
	 */
	private void saveSelection() {
		if (focusedElement != null && focusedElement.keepsSelection()) {
			savedSelections[currentScreen] = (byte) focusedElement.getSelectableIndex();
		}
	}
	
	/**
	 * Reopening the current screen does nothing; otherwise the current screen becomes the back
	 * link so goBack returns to it.
	 */
	public final void openScreen(int screen) {
		if (screen == currentScreen) {
			return;
		}
		backLinks[screen] = (byte) currentScreen;
		saveSelection();
		loadMenu(screen, 1);
	}
	
	/**
	 * Column 6 of a screen row is a bit set; as used here flag 1 keeps the selection, 2 makes
	 * focus follow the list and 4 blocks stepped loading.
	 */
	private boolean hasFlag(int screen, int flag) {
		return ((ResourceManager.getValueAt(ResourceManager.getValue(dataId, 0), screen, 6) & flag) != 0);
	}
	
	/**
	 * Without flag 1 the saved selection is forgotten; the back link is loaded with direction -1.
	 */
	public final void goBack() {
		if (hasFlag(currentScreen, 1)) {
			saveSelection();
		} else {
			savedSelections[currentScreen] = -1;
		}
		loadMenu(backLinks[currentScreen], -1);
	}
	
	public final void setBackLink(int index, int value) {
		backLinks[index] = (byte) value;
	}
	
	protected void onScreenLayout(int currentItem) {};
	
	/**
	 * Builds the screen in order: entry action, root element, entries, the onScreenBuilt hook,
	 * soft keys, focus, then layout.
	 */
	public final void loadMenu(int screen, int transition) {
		rebuilding = true;
		transitionType = 1;
		transitionSpeed = 10;
		int screens = ResourceManager.getValue(dataId, 0);
		if (backLinks == null) {
			MenuItem.configure(ResourceManager.getValue(dataId, 6), ResourceManager.getValue(dataId, 7));
			
			int screenCount = ResourceManager.getHeight(screens);
			backLinks = new byte[screenCount];
			savedSelections = new byte[screenCount];
			ResourceManager.fillBytes(backLinks, (byte) -1);
			ResourceManager.fillBytes(savedSelections, (byte) -1);
		}
		transitionDirection = transition;
		// Transition 0 switches at once; otherwise the old menu is kept for drawing and progress
		// restarts at 0.
		if (transition == 0) {
			transitionProgress = 1024;
		} else {
			transitionFrom = currentMenu;
			transitionProgress = 0;
		}
		// Cleared before the entry action, so actions run during it see no current menu and no
		// focus.
		currentMenu = null;
		
		focusedElement = null;
		leftSoftKeyItem = rightSoftKeyItem = null;
		leftSoftKey = rightSoftKey = -1;
		previousScreen = currentScreen;
		currentScreen = screen;
		
		int properties = ResourceManager.getValue(dataId, 3), templates = ResourceManager.getValue(dataId, 4);
		// Column 3 of the screen row is its entry action and runs before any item exists.
		handleAction(ResourceManager.getValueAt(screens, screen, 3));
		
		MenuItem root = currentMenu = new MenuItem();
		root.inflate(properties, templates, ResourceManager.getValueAt(screens, screen, 0));
		
		int entries = ResourceManager.getValue(dataId, 1), selectableCount = 0;
		// The whole entry table is scanned; its columns are 0 element, 1 command key, 2 enable
		// condition, 3 action, 4 text, 5 image, 6 font, 7 image group and 8 screen.
		for (int i = 0, c = ResourceManager.getHeight(entries); i < c; i++) {
			// column 8 holds the screen an item belongs to
			if (ResourceManager.getValueAt(entries, i, 8) != screen) {
				continue;
			};

			MenuItem selectable = new MenuItem();
			selectable.inflate(properties, templates, ResourceManager.getValueAt(entries, i, 0));

			selectable.setImage(ResourceManager.getValueAt(entries, i, 5));			
			selectable.setAction(ResourceManager.getValueAt(entries, i, 3));
			selectable.setText(ResourceManager.getValueAt(entries, i, 4));

			selectable.setFont(ResourceManager.getValueAt(entries, i, 6));
			selectable.setImageGroup(ResourceManager.getValueAt(entries, i, 7));
			
			int hint = ResourceManager.getValueAt(entries, i, 2);
			
			int commandKey = ResourceManager.getValueAt(entries, i, 1);
			if (hint >= 0) {
				selectable.setEnableCondition(hint);					
			}
			if (commandKey != -1) {
				selectable.setCommandKey(commandKey);					
			}

			// Only focusable entries get indexes, in table order; focusable, label, focusable
			// gives 0, none, 1, which is what savedSelections stores.
			if (selectable.isFocusable()) {
				selectable.setSelectableIndex(selectableCount++);
			}
			
			getItemContainer(root, selectable).addChild(selectable);
			selectable.update(this);
		}
		
		ResourceManager.getValueAt(screens, screen, 5);
		onScreenBuilt(root, screen);
		
		root.update(this);
		
		// Columns 1 and 2 of the screen row select the soft key table rows.
		leftSoftKey = ResourceManager.getValueAt(screens, screen, 1);
		rightSoftKey = ResourceManager.getValueAt(screens, screen, 2);

		leftSoftKeyItem = createSoftKey(properties, leftSoftKey, 0);
		rightSoftKeyItem = createSoftKey(properties, rightSoftKey, 1);
		
		MenuItem v = getSoftKeyBar(root);
		if (v != null) {
			v.addChild(leftSoftKeyItem);
			v.addChild(rightSoftKeyItem);
		}
		anchorSoftKeys(currentMenu);
		
		MenuItem selected = null;
		int savedIndex = -1;
		// Saved focus is restored only on flag 1 screens, and the first item matching mask 40 is
		// used when the saved one is missing, disabled or not focusable.
		if (hasFlag(currentScreen, 1) && (savedIndex = savedSelections[currentScreen]) >= 0) {
			selected = currentMenu.findBySelectableIndex((byte) savedIndex);
		}
		
		if (selected == null || !selected.isEnabled() || !selected.isFocusable()) {
			selected = currentMenu.findFirst(40);
		}
		if (selected != null) {
			selectItem(selected);
		}
		
		// Layout runs after focus is chosen, and rebuilding is cleared only afterwards, so action
		// 23 does nothing during the build.
		currentMenu.layout(layoutRect, this);
		rebuilding = false;

		onScreenLayout(currentScreen);
		takeActions();
		consumeAnyInput();
		needsRedraw = true;
	}
	

	protected void onScreenBuilt(MenuItem menu, int screen) {};
	
	/**
	 * Index -1 yields no key; soft key columns read here are 1 command key, 2 text, 5 image and 6
	 * image group.
	 */
	private MenuItem createSoftKey(int properties, int index, int side) {
		if (index < 0) {
			return null;
		}
		
		int softKeys = ResourceManager.getValue(dataId, 2);
		MenuItem m;
		m = new MenuItem();
		m.inflateSingle(properties, getSoftKeyElement(side));
		m.setText(ResourceManager.getValueAt(softKeys, index, 2));
		m.setCommandKey(ResourceManager.getValueAt(softKeys, index, 1));
		m.setImage(ResourceManager.getValueAt(softKeys, index, 5));
		m.setImageGroup(ResourceManager.getValueAt(softKeys, index, 6));
		return m;
	}

	/**
	 * With both keys the bar gets the shared part of the two anchors, BOTTOM alone; with one key
	 * it takes that key's corner.
	 */
	private void anchorSoftKeys(MenuItem menu) {
		if (leftSoftKeyItem != null) {
			leftSoftKeyItem.setAnchor(softKeyAnchor(0));
			leftSoftKeyItem.setFocusAnchor(softKeyAnchor(0));
		}
		if (rightSoftKeyItem != null) {
			rightSoftKeyItem.setAnchor(softKeyAnchor(1));
			rightSoftKeyItem.setFocusAnchor(softKeyAnchor(1));
		}
		
		MenuItem v = getSoftKeyBar(menu);
		if (v != null) {
			int anchor = softKeyAnchor(0) & softKeyAnchor(1);
			if (rightSoftKeyItem == null && leftSoftKeyItem != null) {
				anchor = leftSoftKeyItem.getAnchor();
			}
			if (leftSoftKeyItem == null && rightSoftKeyItem != null) {
				anchor = rightSoftKeyItem.getAnchor();
			}
			v.setAnchor(anchor);
			v.setFocusAnchor(anchor);
		}
	}
	
	private static int softKeyAnchor(int side) {
		return side == 1 ? Graphics.RIGHT | Graphics.BOTTOM : Graphics.LEFT | Graphics.BOTTOM;
	}
	
	/**
	 * Only a missing array is allocated as fourteen zeros.
	 */
	private void resetOptions(boolean firstRun) {
		if (options == null) {
			options = new int[14];
		}
		
		// invalidate language option
		options[2] = -1;

		for (int i = 4; i < 14; i++) {
			options[i] = 0;
		}
	}
	
	/**
	 * Valid options are 0 to 13; slot 2 is meant to be reached through setLanguage.
	 */
	public final int getOption(int option) {
		if (option == 2) {
			Log.info("WARNING: language option accessed directly! Use get/setLanguage instead!");
		}
		return options[option];
	}
	
	/**
	 * The record is marked dirty only when the value really changes.
	 */
	public final void setOption(int option, int value) {
		if (options[option] != value) {
			ResourceManager.markRmsDirty(0);
			options[option] = value;
		}
	}

	/**
	 * Each visual options row gives 0 option, 1 base text, 2 type, 3 on text, 4 off text, 5 on
	 * value and 6 off value; the base text is aliased to the text matching the option's current
	 * value.
	 */
	public final void applyVisualOptions() {
		if (visualOptionsId < 0 || !ResourceManager.hasResource(visualOptionsId)) {
			return;
		}
		
		int count = ResourceManager.getHeight(visualOptionsId);
		for (int i = 0; i < count; i++) {
			if (ResourceManager.getValueAt(visualOptionsId, i, 2) != 0) {
				Log.info("Only boolean visual options are implemented for now!");
			}
			
			int option = ResourceManager.getValueAt(visualOptionsId, i, 0);
			int onValue = ResourceManager.getValueAt(visualOptionsId, i, 5);
			int offValue = ResourceManager.getValueAt(visualOptionsId, i, 6);
			int textId = ResourceManager.getValueAt(visualOptionsId, i, 1);
			int onText = ResourceManager.getValueAt(visualOptionsId, i, 3);
			int offText = ResourceManager.getValueAt(visualOptionsId, i, 4);
			int optionValue = getOption(option);
			
			if (textId == -1) {
				Log.info("E> No base text ID for visual option!");
			}
			if (textId >= 0) {
				if (optionValue == onValue) {
					Strings.aliasText(textId, onText);
				} else if (optionValue == offValue) {
					Strings.aliasText(textId, offText);
				} else {
					Log.info("Illegal value for option: "+Strings.getText(textId));
				}
			}
		}
	}
	
	protected void onStart() {};
	
	/**
	 * The option slot is written only after start-up, so it is not marked dirty during
	 * beforeUpdate.
	 */
	private void setLanguage(int language) {
		this.language = language;
		if (initialized) {
			setOption(2, language);
		}
	}
	
	/**
	 * Returns the property trimmed, or null when it is absent.
	 */
	public final String getAppProperty(String key) {
		String value = midlet.getAppProperty(key);
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	/**
	 * Writes the record and flushes it at once.
	 */
	public final void saveBytes(int index, byte[] bytes) {
		ResourceManager.setRmsBytes(index, bytes);
		ResourceManager.flushRms(index);
	}
	
	private void saveInts(int index, int[] ints) {
		ResourceManager.setRmsInts(index, ints);
		ResourceManager.flushRms(index);
	}
	
	/**
	 * Options are saved only if start-up loaded them.
	 */
	protected final void exit() {
		if (options != null) {
			saveInts(0, options);
		}
		super.exit();
	}
	
	public void pause() {
		super.pause();
	}

	public final void resume() {
		super.resume();
	}
	
	
}
