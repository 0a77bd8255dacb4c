package unnamed;

/**
 * A point or vector; most operations use 10 bit fixed point (1024 = 1.0).
 */
public final class Point {

	private static Point pool[] = new Point[16];

	private static int poolIndex;

	static {
		for (int i = 0; i < 16; i++) {
			pool[i] = new Point();
		}
	}

	public int x;

	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Obtain a pooled temporary point; it MUST be released.
	 */
	public static final Point obtain() {
		if (poolIndex >= 16) {
			throw new IllegalArgumentException("Temporaries for Point exhausted!");
		}
		return pool[poolIndex++];
	}

	/**
	 * Release the last obtained point.
	 */
	public static final void release() {
		poolIndex--;
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void copyFrom(Point src) {
		x = src.x;
		y = src.y;
	}

	public final boolean isAt(Point p) {
		return x == p.x && y == p.y;
	}

	public final void add(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void offset(Point p) {
		x += p.x;
		y += p.y;
	}

	public final void subtract(int dx, int dy) {
		x -= dx;
		y -= dy;
	}

	public final void subtractPoint(Point p) {
		x -= p.x;
		y -= p.y;
	}

	/**
	 * @param factor Fixed point factor, 1024 = 1.0.
	 */
	public final void scale(int factor) {
		x = x * factor >> 10;
		y = y * factor >> 10;
	}

	/**
	 * Moves towards this point plus d: adds d scaled by k (1024 = all of d).
	 */
	public final void lerpTo(Point d, int k) {
		x += d.x * k >> 10;
		y += d.y * k >> 10;
	}

	/**
	 * @param angle Angle in 1024ths of a full turn.
	 */
	public final void rotate(int angle) {
		int c = MathUtil.cos(angle), s = MathUtil.sin(angle);
		int rx = x * c - y * s >> 10;
		y = x * s + y * c >> 10;
		x = rx;
	}

	/**
	 * @return dot product with (dx, dy), 1024 = 1.0.
	 */
	public final int dot(int dx, int dy) {
		return x * dx + y * dy >> 10;
	}

	/**
	 * Scales this vector to the length 1024.
	 */
	public final void normalize() {
		int length = MathUtil.root((long) x * x + (long) y * y);
		if (length > 0) {
			x = (int) (((long) x << 10) / length);
			y = (int) (((long) y << 10) / length);
		}
	}
}
