package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An element of a menu screen: a tree of elements built from the element properties
 * and templates of the menu data set, laid out as rows, columns or stacks,
 * scrolled, focused and painted. Formats: see src/data/menu.txt.
 */
public final class MenuItem {
	// flags (element properties column 1)
	private static final int TEXT = 1, WRAP = 2, HIDDEN = 4, FOCUSABLE = 8, ENABLED = 32, LIST = 64;

	// layouts
	private static final int ROW = 0, COLUMN = 1;

	// alignments of a child across its parent's row or column
	private static final int END = 5, CENTER = 6;

	// size that takes what the parent has left
	private static final int FILL = -2;

	// part of the view height one scroll step moves (1024 = all), divisor of the scroll animation
	private static int scrollStep = 256, scrollSpeed = 2;

	/**
	 * Both stay -1 until inflate; template is set only on the root of a built tree.
	 */
	private int id = -1, template = -1;
	private int flags, layout, hAlign, vAlign, anchor, focusAnchor;
	private int width, height, marginX, marginY;
	private int font, text = -1, image = -1, imageGroup = -1, frame, color;
	private int action, focusAction, blurAction, enableCondition = -1, commandKey = -1, selectableIndex = -1;

	private MenuItem parent;
	private Vector children = new Vector();

	private Rect bounds = new Rect();
	/**
	 * Non-null only for elements with the LIST flag, which makes them scrolled lists everywhere
	 * below.
	 */
	private Rect viewBounds;
	private int measuredWidth, measuredHeight;
	private short[] lines;

	/**
	 * scrollOffset is the drawn position and scrollTarget where it is heading; both are at most 0
	 * once placed.
	 */
	private int scrollOffset, scrollTarget;
	private MenuItem focus;
	private boolean dirty;

	public static void configure(int step, int speed) {
		scrollStep = step;
		// At least 1, as update divides by it.
		scrollSpeed = Math.max(1, speed);
	}

	/**
	 * Builds the element tree of a template, or a single element if no template has that id.
	 */
	public void inflate(int properties, int templates, int templateId) {
		// Template table columns: 0 template id, 1 element id, 2 depth; the first row found gives
		// the root element.
		int row = ResourceManager.indexOf(templates, 0, templateId);
		if (row < 0) {
			inflateSingle(properties, templateId);
		} else {
			inflateSingle(properties, ResourceManager.getValueAt(templates, row, 1));
			MenuItem[] path = new MenuItem[8];
			path[0] = this;
			// A template's rows follow each other; the first row with another template id ends it.
			for (int rows = ResourceManager.getHeight(templates); ++row < rows && ResourceManager.getValueAt(templates, row, 0) == templateId;) {
				int depth = ResourceManager.getValueAt(templates, row, 2);
				MenuItem m = new MenuItem();
				m.inflateSingle(properties, ResourceManager.getValueAt(templates, row, 1));
				// path keeps the latest element at each depth, so a row of depth d joins the last
				// element of depth d-1 read before it; depth runs from 1 to 7.
				path[depth - 1].addChild(m);
				path[depth] = m;
			}
		}
		template = templateId;
	}

	public void inflateSingle(int properties, int elementId) {
		int r = ResourceManager.indexOf(properties, 0, elementId);
		id = elementId;
		flags = ResourceManager.getValueAt(properties, r, 1);
		layout = ResourceManager.getValueAt(properties, r, 2);
		hAlign = ResourceManager.getValueAt(properties, r, 3);
		vAlign = ResourceManager.getValueAt(properties, r, 4);
		// The focus anchor starts equal to the anchor.
		anchor = focusAnchor = ResourceManager.getValueAt(properties, r, 5);
		width = ResourceManager.getValueAt(properties, r, 6);
		height = ResourceManager.getValueAt(properties, r, 7);
		marginX = ResourceManager.getValueAt(properties, r, 8);
		marginY = ResourceManager.getValueAt(properties, r, 9);
		font = ResourceManager.getValueAt(properties, r, 10);
		text = ResourceManager.getValueAt(properties, r, 11);
		image = ResourceManager.getValueAt(properties, r, 12);
		imageGroup = ResourceManager.getValueAt(properties, r, 13);
		color = ResourceManager.getValueAt(properties, r, 14);
		focusAction = ResourceManager.getValueAt(properties, r, 15);
		blurAction = ResourceManager.getValueAt(properties, r, 16);
		if ((flags & LIST) != 0) {
			viewBounds = new Rect();
		}
		dirty = true;
	}

	// ---- tree ----

	public void addChild(MenuItem child) {
		// A null child is ignored.
		if (child != null) {
			child.parent = this;
			children.addElement(child);
			dirty = true;
		}
	}

	public void removeChild(MenuItem child) {
		if (children.removeElement(child)) {
			child.parent = null;
			dirty = true;
		}
	}

	public MenuItem getChild(int index) {
		return (MenuItem) children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndex() {
		// -1 for an element without a parent.
		return parent == null ? -1 : parent.children.indexOf(this);
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parent == null ? -1 : parent.id;
	}

	/**
	 * @return The template the tree of this element was built from.
	 */
	public int getRootTemplate() {
		MenuItem m = this;
		while (m.parent != null) {
			m = m.parent;
		}
		return m.template;
	}

	public MenuItem findChild(int elementId) {
		return findById(elementId, -1);
	}

	/**
	 * @param depth	Levels below this element to search, -1 = all.
	 * @return This element or the first one below with the id, or null.
	 */
	public MenuItem findById(int elementId, int depth) {
		if (id == elementId) {
			return this;
		}
		// Depth 0 checks only this element; each level down uses one step.
		for (int i = 0; depth != 0 && i < children.size(); i++) {
			MenuItem m = getChild(i).findById(elementId, depth - 1);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return This element or the first visible one below that has all the flags.
	 */
	public MenuItem findFirst(int mask) {
		// A hidden element hides its whole subtree from the search.
		if ((flags & HIDDEN) != 0) {
			return null;
		}
		if ((flags & mask) == mask) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			MenuItem m = getChild(i).findFirst(mask);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public MenuItem findBySelectableIndex(byte index) {
		if (selectableIndex == index) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			MenuItem m = getChild(i).findBySelectableIndex(index);
			if (m != null) {
				return m;
			}
		}
		return null;
	}

	public MenuItem findNext(MenuItem child, int mask, boolean wrap) {
		return findSibling(child, mask, wrap, 1);
	}

	public MenuItem findPrevious(MenuItem child, int mask, boolean wrap) {
		return findSibling(child, mask, wrap, -1);
	}

	private MenuItem findSibling(MenuItem child, int mask, boolean wrap, int step) {
		int n = children.size();
		int index = children.indexOf(child);
		// With wrap, every other child is tried once, and last the given child itself.
		for (int k = 1; k <= n; k++) {
			int i = index + k * step;
			if (i < 0 || i >= n) {
				// Without wrap, the search stops at the first end of the list.
				if (!wrap) {
					return null;
				}
				// Keeps the index in range for both directions, e.g. i=-1, n=4 gives 3.
				i = (i % n + n) % n;
			}
			MenuItem m = getChild(i);
			// Hidden children never match.
			if ((m.flags & (mask | HIDDEN)) == mask) {
				return m;
			}
		}
		return null;
	}

	// ---- properties ----

	// the element holding the text and font of this one's template
	private MenuItem label() {
		// A hidden element finds nothing and falls back to itself.
		MenuItem m = findFirst(TEXT);
		return m != null ? m : this;
	}

	public void setText(int textId) {
		label().text = textId;
		// Only this element is marked dirty, which is enough, as update reports any change in the
		// tree.
		dirty = true;
	}

	public int getTextId() {
		return label().text;
	}

	public void setFont(int fontId) {
		label().font = fontId;
		dirty = true;
	}

	public int getFont() {
		return label().font;
	}

	public void setImage(int imageId) {
		image = imageId;
		dirty = true;
	}

	/**
	 * @param group	Row of the frame table drawn with the frame set by setFrame, -1 = none.
	 */
	public void setImageGroup(int group) {
		imageGroup = group;
		dirty = true;
	}

	/**
	 * @param frameNumber	Frame of the image group drawn; frame 2 is also the dark phase of a blinking text.
	 */
	public void setFrame(int frameNumber) {
		// No relayout: the measured size of an image group does not depend on the frame.
		frame = frameNumber;
	}

	public void setAction(int actionId) {
		action = actionId;
	}

	public int getAction() {
		return action;
	}

	public int getFocusAction() {
		return focusAction;
	}

	public int getBlurAction() {
		return blurAction;
	}

	/**
	 * @param condition	Condition that enables the element, checked on each update.
	 */
	public void setEnableCondition(int condition) {
		enableCondition = condition;
	}

	public void setCommandKey(int key) {
		commandKey = key;
	}

	public void setSelectableIndex(int index) {
		selectableIndex = index;
	}

	public int getSelectableIndex() {
		return selectableIndex;
	}

	public boolean keepsSelection() {
		return selectableIndex >= 0;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
		dirty = true;
	}

	public void setMargin(int x, int y) {
		marginX = x;
		marginY = y;
		dirty = true;
	}

	public int getMarginX() {
		return marginX;
	}

	public int getMarginY() {
		return marginY;
	}

	public void setLayout(int layoutType) {
		layout = layoutType;
		dirty = true;
	}

	public void setHAlign(int align) {
		hAlign = align;
		dirty = true;
	}

	public void setVAlign(int align) {
		vAlign = align;
		dirty = true;
	}

	/**
	 * @param anchorBits	Graphics anchor of the content in the element, and of the element in a stack.
	 */
	public void setAnchor(int anchorBits) {
		anchor = anchorBits;
		dirty = true;
	}

	public int getAnchor() {
		return anchor;
	}

	public void setFocusAnchor(int anchorBits) {
		// Read only when painting, so no relayout is needed.
		focusAnchor = anchorBits;
	}

	private void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
		dirty = true;
	}

	public void setVisible(boolean visible) {
		setFlag(HIDDEN, !visible);
	}

	public void setEnabled(boolean enabled) {
		setFlag(ENABLED, enabled);
	}

	public void setFocusable(boolean focusable) {
		setFlag(FOCUSABLE, focusable);
	}

	public boolean isEnabled() {
		return (flags & ENABLED) != 0;
	}

	public boolean isFocusable() {
		return (flags & FOCUSABLE) != 0;
	}

	public Rect getBounds() {
		return bounds;
	}

	/**
	 * @return The visible part of a scrolled list (its bounds hold all its content), null for other elements.
	 */
	public Rect getViewBounds() {
		return viewBounds;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isAnimating() {
		return scrollOffset != scrollTarget;
	}

	// ---- selection and scrolling of a list ----

	/**
	 * @return The first child not scrolled above the view.
	 */
	public MenuItem getFirstVisible() {
		for (int i = 0; viewBounds != null && i < children.size(); i++) {
			// Uses the scroll target, so it answers for where the list ends up, not where it is
			// drawn.
			if (getChild(i).bounds.bottom + scrollTarget > viewBounds.top) {
				return getChild(i);
			}
		}
		return null;
	}

	public void scrollDown() {
		// One step of a 200 pixel view with scrollStep 256 is 200*256>>10 = 50; negative values
		// move the content up.
		scrollBy(-(viewBounds.getHeight() * scrollStep >> 10));
	}

	public void scrollUp() {
		scrollBy(viewBounds.getHeight() * scrollStep >> 10);
	}

	private void scrollBy(int delta) {
		scrollTarget = clampScroll(scrollTarget + delta);
	}

	private int clampScroll(int scroll) {
		// Keeps the scroll between view height minus content height and 0, e.g. view 200 and
		// content 500 give -300 to 0; place never leaves the bounds shorter than the view.
		return Math.max(Math.min(scroll, 0), viewBounds.getHeight() - bounds.getHeight());
	}

	/**
	 * Scrolls a list so that its focused element stays visible.
	 */
	public void setFocus(MenuItem item) {
		// The focus is stored in any case, but scrolling happens only for a descendant of a list.
		focus = item;
		MenuItem m = item;
		while (m != null && m != this) {
			m = m.parent;
		}
		if (m == null || viewBounds == null) {
			return;
		}
		// Margins included, in view coordinates at the scroll target.
		int top = item.bounds.top - item.marginY + scrollTarget, bottom = item.bounds.bottom + item.marginY + scrollTarget;
		// Moves just far enough to show the bottom without pushing the top out, e.g. view 0..100
		// and item 80..130 scroll by -30; an item taller than the view ends up aligned with the
		// top.
		if (bottom > viewBounds.bottom && top > viewBounds.top) {
			scrollBy(Math.max(viewBounds.bottom - bottom, viewBounds.top - top));
		} else if (top < viewBounds.top && bottom < viewBounds.bottom) {
			scrollBy(Math.min(viewBounds.top - top, viewBounds.bottom - bottom));
		}
	}

	/**
	 * Checks the enabling conditions and moves the scrolling on.
	 * @return Whether the tree needs a new layout.
	 */
	public boolean update(GameScreen screen) {
		boolean changed = dirty;
		// The flag is consumed here, so each change is reported once.
		dirty = false;
		if (enableCondition >= 0 && screen.checkCondition(enableCondition) != isEnabled()) {
			setEnabled(!isEnabled());
			changed = true;
		}
		int d = scrollTarget - scrollOffset;
		// Moves 1/scrollSpeed of the way and the whole rest once that share rounds to 0, e.g. with
		// speed 2 and d=-50: -25, -37, -43, -46, -48, -49, -50.
		scrollOffset += d / scrollSpeed != 0 ? d / scrollSpeed : d;
		for (int i = 0; i < children.size(); i++) {
			// |= rather than || so that every child is updated even after a change.
			changed |= getChild(i).update(screen);
		}
		return changed;
	}

	// ---- layout ----

	public void layout(Rect r, GameScreen screen) {
		// Every size is measured before anything is placed, as place reads the measured sizes.
		measure(r.getWidth());
		place(r.left, r.top, r.getWidth(), r.getHeight());
	}

	private int outerWidth() {
		// Hidden elements take no space.
		return (flags & HIDDEN) != 0 ? 0 : measuredWidth + 2 * marginX;
	}

	private int outerHeight() {
		return (flags & HIDDEN) != 0 ? 0 : measuredHeight + 2 * marginY;
	}

	// natural size: the content, or the children, or the size set
	private void measure(int maxWidth) {
		// A positive size set wins over the space offered; FILL and 0 take what is offered.
		int available = width > 0 ? width : maxWidth;
		int w = 0, h = 0;
		lines = null;
		if (text >= 0) {
			if ((flags & WRAP) != 0) {
				lines = Strings.wrapText(text, font, available);
				w = available;
				// lines[0] holds the number of lines; wrapped text takes the full width offered.
				h = lines[0] * Strings.fontHeight(font);
			} else {
				w = Strings.textWidth(text, font);
				h = Strings.fontHeight(font);
			}
		}
		if (image != -1) {
			w = Math.max(w, ResourceManager.getEntryWidth(image));
			h = Math.max(h, ResourceManager.getEntryHeight(image));
		}
		if (imageGroup >= 0) {
			w = Math.max(w, ResourceManager.getTableWidth(imageGroup));
			h = Math.max(h, ResourceManager.getTableHeight(imageGroup));
		}
		int cw = 0, ch = 0;
		for (int i = 0; i < children.size(); i++) {
			MenuItem c = getChild(i);
			// In a row each child is offered what the earlier ones left; its own margins come off.
			c.measure((layout == ROW ? available - cw : available) - 2 * c.marginX);
			if (layout == ROW) {
				cw += c.outerWidth();
				ch = Math.max(ch, c.outerHeight());
			} else if (layout == COLUMN) {
				cw = Math.max(cw, c.outerWidth());
				ch += c.outerHeight();
			} else {
				cw = Math.max(cw, c.outerWidth());
				ch = Math.max(ch, c.outerHeight());
			}
		}
		// A positive size set overrides both content and children.
		measuredWidth = width > 0 ? width : Math.max(w, cw);
		measuredHeight = height > 0 ? height : Math.max(h, ch);
	}

	// offset of an anchored part inside free space
	private static int offset(int free, int anchorBits, int centerBit, int endBit) {
		// Centring wins over the end bit and rounds down, e.g. free 7 gives 3.
		return (anchorBits & centerBit) != 0 ? free >> 1 : (anchorBits & endBit) != 0 ? free : 0;
	}

	// position of a child across its parent's row or column
	private static int across(int start, int size, int childSize, int align, int margin) {
		// Centring ignores the margin; END and the start keep it on their side.
		return align == CENTER ? start + (size - childSize >> 1) : align == END ? start + size - childSize - margin : start + margin;
	}

	private void place(int x, int y, int w, int h) {
		bounds.set(x, y, w, h);
		int n = children.size();
		int used = 0, fills = 0;
		for (int i = 0; i < n; i++) {
			MenuItem c = getChild(i);
			if ((c.flags & HIDDEN) != 0) {
				continue;
			} else if (layout == ROW) {
				// Filling children add nothing to the space used.
				if (c.width == FILL) fills++; else used += c.outerWidth();
			} else if (layout == COLUMN) {
				if (c.height == FILL) fills++; else used += c.outerHeight();
			}
		}
		int free = (layout == ROW ? w : h) - used;
		int pos = layout == ROW ? x : y;
		// Filling children take all free space, so the anchor only shifts the children when there
		// are none.
		if (fills == 0 && free > 0) {
			pos += layout == ROW ? offset(free, anchor, Graphics.HCENTER, Graphics.RIGHT) : offset(free, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		}
		for (int i = 0; i < n; i++) {
			MenuItem c = getChild(i);
			int cw = c.width == FILL ? w - 2 * c.marginX : c.measuredWidth;
			int ch = c.height == FILL ? h - 2 * c.marginY : c.measuredHeight;
			if ((c.flags & HIDDEN) != 0) {
				// A hidden child gets zero size at the current position and moves nothing on.
				c.place(layout == ROW ? pos : x, layout == ROW ? y : pos, 0, 0);
			} else if (layout == ROW) {
				if (c.width == FILL) {
					// the filling children share what is left, the last one takes the rest
					cw = Math.max(0, free / fills--) - 2 * c.marginX;
					// E.g. free 100 and three filling children without margins get 33, 33 and 34.
					free -= cw + 2 * c.marginX;
				}
				c.place(pos + c.marginX, across(y, h, ch, c.vAlign, c.marginY), cw, ch);
				pos += cw + 2 * c.marginX;
			} else if (layout == COLUMN) {
				if (c.height == FILL) {
					ch = Math.max(0, free / fills--) - 2 * c.marginY;
					free -= ch + 2 * c.marginY;
				}
				c.place(across(x, w, cw, c.hAlign, c.marginX), pos + c.marginY, cw, ch);
				pos += ch + 2 * c.marginY;
			} else {
				// In a stack every child is anchored by its own anchor in the whole box.
				c.place(x + c.marginX + offset(w - 2 * c.marginX - cw, c.anchor, Graphics.HCENTER, Graphics.RIGHT),
						y + c.marginY + offset(h - 2 * c.marginY - ch, c.anchor, Graphics.VCENTER, Graphics.BOTTOM), cw, ch);
			}
		}
		if (viewBounds != null) {
			// a list shows its box, its bounds grow to all its content
			viewBounds.assign(bounds);
			// Only a column list grows; pos is then the bottom of its last child with margin.
			if (layout == COLUMN && pos > bounds.bottom) {
				bounds.bottom = pos;
			}
			// The content size may have changed, so both scroll values are clamped again.
			scrollTarget = clampScroll(scrollTarget);
			scrollOffset = clampScroll(scrollOffset);
		}
	}

	// ---- painting ----

	public void paint(DrawTarget g) {
		paint(g, null);
	}

	private void paint(DrawTarget g, MenuItem focused) {
		if ((flags & HIDDEN) != 0) {
			return;
		}
		Rect r = viewBounds != null ? viewBounds : bounds; // a list paints in its visible box
		// Color 0 means no background.
		if (color != 0) {
			g.setColor(color);
			g.fillRect(r.left, r.top, r.getWidth(), r.getHeight());
		}
		// The focus anchor is used while this element is the focus of the enclosing list.
		int a = this == focused ? focusAnchor : anchor;
		int x = r.left + offset(r.getWidth(), a, Graphics.HCENTER, Graphics.RIGHT), y = r.top + offset(r.getHeight(), a, Graphics.VCENTER, Graphics.BOTTOM);
		// a Graphics anchor needs a horizontal and a vertical part
		a = ((a & 13) != 0 ? a & 13 : 4) | ((a & 50) != 0 ? a & 50 : 16);
		if (imageGroup >= 0) {
			g.drawFrameAnchored(imageGroup, x, y, frame, a);
		}
		// An image below -1 packs the table in its low word and the frame in its high word.
		if (image < -1) {
			g.drawFrameAnchored(ResourceManager.lowWord(image), x, y, ResourceManager.highWordMasked(image), a);
		} else if (image >= 0) {
			g.drawSpriteAnchored(image, x, y, a);
		}
		// Frame 2 leaves the text out, which makes a text blink.
		if (text >= 0 && frame != 2) {
			g.setFont(font);
			if (lines != null) {
				g.drawLines(text, lines, x, y, a);
			} else {
				g.drawText(text, x, y, a);
			}
		}
		// Children of a list are clipped to its view and shifted by the drawn scroll; each push is
		// popped below.
		if (viewBounds != null) {
			g.pushClip();
			g.clipRect(viewBounds.left, viewBounds.top, viewBounds.getWidth(), viewBounds.getHeight());
			g.pushOrigin();
			g.translate(0, scrollOffset);
			// Inside a list its own focus replaces the one passed from above.
			focused = focus;
		}
		for (int i = 0; i < children.size(); i++) {
			getChild(i).paint(g, focused);
		}
		if (viewBounds != null) {
			g.popOrigin();
			g.popClip();
		}
	}
}
