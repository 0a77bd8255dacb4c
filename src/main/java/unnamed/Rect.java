package unnamed;

/**
 * The class <code>Rect</code> represents a rectangle defined by
 * four integers as left, top, right, and bottom.
 * Right and bottom are exclusive: a rectangle with left 0, top 0,
 * right 1 and bottom 1 has the dimensions (1 x 1).
 */
public final class Rect {

	/**
	 * A shared stack of 16 temporaries. obtain() and release() must be paired in LIFO order,
	 * because release() only steps the index back and does not check which object is returned.
	 */
	private static Rect pool[] = new Rect[16];

	private static int poolIndex;

	static {
		for (int i = 0; i < 16; i++) {
			pool[i] = new Rect();
		}
	}

	/**
	 * The x coordinate of the upper-left corner of this rectangle.
	 */
	public int left;

	/**
	 * The y coordinate of the upper-left corner of this rectangle.
	 */
	public int top;

	/**
	 * The x coordinate of the bottom-right corner of this rectangle.
	 */
	public int right;

	/**
	 * The y coordinate of the bottom-right corner of this rectangle.
	 */
	public int bottom;

	/**
	 * Creates an empty rectangle with all coordinates set to 0.
	 */
	public Rect() {
	}

	/**
	 * Creates rectangle object with given coordinates.
	 * 
	 * @param left	Left position.
	 * @param top	Top position.
	 * @param w		Width.
	 * @param h		Height.
	 */
	public Rect(int left, int top, int w, int h) {
		this.left = left;
		this.top = top;
		this.right = left + w;
		this.bottom = top + h;
	}

	/**
	 * Obtain a pooled temporary rectangle object.<br/>
	 * <b>IMPORTANT NOTE:</b> obtained object MUST be released or the pool
	 * will be exhausted!
	 * 
	 * @return Recyled rectangle obtained from the object pool.
	 */
	public static final Rect obtain() {

		if (poolIndex >= 16) {
			throw new IllegalArgumentException("Temporaries for Rect exhausted. Increase CoreFeatures.TEMPORARIES_RECT_MAX!");
		}

		// The object still holds whatever coordinates its last user left in it. Callers must set
		// every field before reading it.
		return pool[poolIndex++];
	}

	/**
	 * Release previously obtained rectangle.
	 */
	public static final void release() {
		poolIndex--;
	}

	/**
	 * Create a pooled copy of the given rectangle.
	 * 
	 * @param src Source rectangle object to copy.
	 * @return New copy of the given rectangle.
	 */
	public static final Rect copyOf(Rect src) {
		Rect copy = Rect.obtain();
		copy.assign(src);
		return copy;
	}

	/**
	 * Makes this rectangle equal to the given rectangle.
	 * 
	 * @param src Source rectangle to copy.
	 */
	public final void assign(Rect src) {
		this.left = src.left;
		this.top = src.top;
		this.right = src.right;
		this.bottom = src.bottom;
	}

	/**
	 * Aligns the given rectangle inside this rectangle.
	 * Mode bits: 4 left, 1 horizontal center, 8 right,
	 * 0x10 top, 2 vertical center, 0x20 bottom.
	 * 
	 * @param selection Rectangle which should be aligned.
	 * @param m		Alignment mode.
	 */
	public final void align(Rect selection, int m) {
		// With mode 0 the selection stays where it is. On each axis only the first set bit
		// applies, checked in the order start, center, end.
		int x = selection.left, y = selection.top;
		if (m != 0) {
			if ((m & 4) != 0) {
				x = left;
			} else if ((m & 1) != 0) {
				// Example: this rectangle is 100 wide with left 0 and the selection is 20 wide, so
				// x = 40. A selection wider than this rectangle gets a negative offset.
				x = left + ((getWidth() - selection.getWidth()) >> 1);
			} else if ((m & 8) != 0) {
				x = right - selection.getWidth();
			}

			if ((m & 0x10) != 0) {
				y = top;
			} else if ((m & 2) != 0) {
				y = top + ((getHeight() - selection.getHeight()) >> 1);
			} else if ((m & 0x20) != 0) {
				y = bottom - selection.getHeight();
			}

		}

		selection.move(x - selection.left, y - selection.top);
	}

	/**
	 * Aligns the given point to this rectangle (same mode bits as align).
	 *
	 * @param pt	Point which should be aligned.
	 * @param m		Alignment mode.
	 */
	public final void alignPoint(Point pt, int m) {
		int x = pt.x, y = pt.y;
		if (m != 0) {
			if ((m & 4) != 0) {
				x = left;
			} else if ((m & 1) != 0) {
				x = left + ((right - left) >> 1);
			} else if ((m & 8) != 0) {
				// Right and bottom are exclusive, so aligning to the end puts the point just
				// outside this rectangle.
				x = right;
			}

			if ((m & 0x10) != 0) {
				y = top;
			} else if ((m & 2) != 0) {
				y = top + ((bottom - top) >> 1);
			} else if ((m & 0x20) != 0) {
				y = bottom;
			}

		}

		pt.set(x, y);
	}

	/**
	 * Moves this rectangle with the given deltas.
	 * 
	 * @param ax Delta x to move.
	 * @param ay Delta y to move.
	 */
	public final void move(int ax, int ay) {
		left += ax;
		right += ax;
		top += ay;
		bottom += ay;
	}

	/**
	 * Moves this rectangle with the given point offset.
	 * 
	 * @param pt Point delta.
	 */
	public final void moveBy(Point pt) {
		move(pt.x, pt.y);
	}

	/**
	 * Set Left, Top, Width,
	 * Height.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public final void set(int x, int y, int w, int h) {
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}

	/**
	 * Make this rectangle invalid (all coordinates Integer.MIN_VALUE)
	 */
	public final void invalidate() {
		// All coordinates are equal, so width and height are 0 and isEmpty() returns true.
		bottom = right = top = left = Integer.MIN_VALUE;
	}

	/**
	 * Make this rectangle large enough to cover the screen.
	 *
	 * @param ignored Not used.
	 */
	public final void setLarge(int ignored) {
		// Grows the current rectangle by 3000 on every side rather than setting absolute bounds.
		inflate(3000, 3000, 3000, 3000);
	}

	/**
	 * Inflates the size of this rectangle by the given amount
	 * on each side.
	 * 
	 * @param left Amount to inflate left.
	 * @param top Amount to inflate top.
	 * @param right Amount to inflate right.
	 * @param bottom Amount to inflate bottom.
	 */
	public final void inflate(int left, int top, int right, int bottom) {
		this.left -= left;
		this.top -= top;
		this.right += right;
		this.bottom += bottom;
	}

	/**
	 * Force this rectangle to lie inside a rectangle
	 * described by given parameters.
	 * 
	 * @param rx Area's left.
	 * @param ry Area's top.
	 * @param rw Area's width.
	 * @param rh Area's height.
	 */
	public final void clipTo(int rx, int ry, int rw, int rh) {
		int areaRight = rx + rw;
		int areaBottom = ry + rh;

		// If the area does not overlap this rectangle, the result has a negative width or height
		// and isEmpty() returns true.
		if (left < rx) left = rx;
		if (top < ry) top = ry;
		if (right > areaRight) right = areaRight;
		if (bottom > areaBottom) bottom = areaBottom;
	}

	/**
	 * Checks whether or not this rectangle contains the point at
	 * the specified location (sx,sy).
	 * 
	 * @param sx The x coordinate of the point to test.
	 * @param sy The y coordinate of the point to test.
	 * @return <code>true</code> if point (sx, sy) is contained by
	 *         this rectangle; <code>false</code> otherwise.
	 */
	public final boolean contains(int sx, int sy) {
		if (sx < left) return false;
		if (sx >= right) return false;
		if (sy < top) return false;
		if (sy >= bottom) return false;

		return true;
	}

	/**
	 * Checks whether or not this rectangle contains the given rectangle.
	 * 
	 * @param other The given rectangle.
	 * @return <code>true</code> if contains <code>other</code>.
	 */
	public final boolean containsRect(Rect other) {
		if (other.left < left) return false;
		if (other.right > right) return false;
		if (other.top < top) return false;
		if (other.bottom > bottom) return false;
		return true;
	}

	/**
	 * Intersects this rectangle to another rectangle.
	 * 
	 * @param inter The rectangle.
	 */
	public final void intersect(Rect inter) {
		// A disjoint rectangle leaves a negative width or height here, as in clipTo.
		if (left < inter.left) left = inter.left;
		if (top < inter.top) top = inter.top;
		if (right > inter.right) right = inter.right;
		if (bottom > inter.bottom) bottom = inter.bottom;
	}

	/**
	 * Check whether or not this rectangle and another given rectangle
	 * intersects.
	 * 
	 * @return <code>true</code> if rectangles intersects, <code>false</code>
	 *         otherwise.
	 */
	public final boolean intersects(Rect r) {
		// Because edges are exclusive, rectangles that only touch do not intersect.
		if (r.right <= left) {
			return false;
		}
		if (r.bottom <= top) {
			return false;
		}
		if (r.left >= right) return false;
		if (r.top >= bottom) return false;
		return true;
	}

	/**
	 * Unionize this rectangle with another given rectangle. If any side
	 * value exceeds the given source, it is replaced by the given value.
	 * 
	 * @param src The given rectangle to unionize.
	 */
	public final void union(Rect src) {

		// An empty rectangle is replaced by a copy of src. A non-empty one takes src's sides into
		// account even when src is empty.
		if (isEmpty()) {
			assign(src);
			return;
		}

		if (left > src.left) left = src.left;
		if (top > src.top) top = src.top;
		if (right < src.right) right = src.right;
		if (bottom < src.bottom) bottom = src.bottom;
	}

	/**
	 * Scale this rectangle sized with the given 22.10 fps factor (1024 is 1.0).
	 * 
	 * @param factorX X scale in 10fps.
	 * @param factorY Y scale in 10fps.
	 */
	public final void scale(int factorX, int factorY) {
		int cx = getCenterX();
		int cy = getCenterY();
		// 1024 is 1.0. Example: width 100 with factor 2048 gives halfWidth 100 and a new width of
		// 200 around the same center. With factor 1024 an odd width loses one: 101 becomes 100.
		int halfWidth = ((right - left) * factorX) >> 11; // >> 10 >> 1
		int halfHeight = ((bottom - top) * factorY) >> 11;
		left = cx - halfWidth;
		top = cy - halfHeight;
		right = cx + halfWidth;
		bottom = cy + halfHeight;
	}

	/**
	 * Moves the rectangle inside a given rectangle. If the rectangle
	 * does not fit inside target rectangle, it will be adjusted into
	 * visible area.
	 * 
	 * @param bound The bounding rectangle.
	 */
	public final void keepInside(Rect bound) {

		// A rectangle that fits is shifted without changing its size. One that is too large on
		// either axis is clipped to the bound instead.
		if (getWidth() <= bound.getWidth() && getHeight() <= bound.getHeight()) {
			int ax = 0;
			int ay = 0;
			if (this.left < bound.left) ax += bound.left - this.left;
			if (this.top < bound.top) ay += bound.top - this.top;
			if (this.right > bound.right) ax += bound.right - this.right;
			if (this.bottom > bound.bottom) ay += bound.bottom - this.bottom;
			move(ax, ay);
		} else {
			intersect(bound);
		}

	}

	/**
	 * Return the width as right - left.
	 *  
	 * @return Rectangle width.
	 */
	public final int getWidth() {
		return right - left;
	}

	/**
	 * Return height as bottom - top.
	 * 
	 * @return Rectangle height.
	 */
	public final int getHeight() {
		return bottom - top;
	}

	/**
	 * Return the center x position as x + (width / 2)
	 * @return Center x position.
	 */
	public final int getCenterX() {
		// Integer division truncates, so left 0 and right 5 give 2.
		return left + (right - left) / 2;
	}

	/**
	 * Return the center y position: y + (height / 2)
	 * @return Center y position.
	 */
	public final int getCenterY() {
		return top + (bottom - top) / 2;
	}
	
	/**
	 * Returns true if rect does not represent any area,
	 * i.e. bottom < top and / or right < left (both).
	 * @return <code>true</code> if the rectangle is empty.
	 */
	public final boolean isEmpty()
    {
        // Only a negative extent, or both extents zero, count as empty. A rectangle that is 0 wide
        // and 5 high is not empty.
        return ((bottom < top) || (right < left)) || ((bottom == top) && (right == left));
    }

	/**
	 * Rectangle as string [l, t, r, b](w, h).
	 *
	 * @return Rectangle as String.
	 */
	public final String toString() {
		return "Rect[" + left + ", " + top + ", " + right + ", " + bottom + "](" + getWidth() + ", " + getHeight() + ")";
	}
}
