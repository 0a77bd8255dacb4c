package unnamed;

import java.util.Random;

/**
 * Fixed point helpers: 10 bit fractions (1024 = 1.0), angles in 1024ths of a full turn.
 */
public final class MathUtil {

	private static final short[] SINE = new short[257];

	private static final Random random = new Random();

	static {
		for (int i = 0; i <= 256; i++) {
			SINE[i] = (short) (Math.sin(i * Math.PI / 512) * 1024 + 0.5);
		}
	}

	/**
	 * @param angle	Angle in 1024ths of a full turn (any value).
	 * @return	Sine, -1024..1024.
	 */
	public static final int sin(int angle) {
		angle &= 1023;
		if (angle > 512) {
			return -sin(angle - 512);
		}
		return SINE[angle > 256 ? 512 - angle : angle];
	}

	public static final int cos(int angle) {
		return sin(angle + 256);
	}

	/**
	 * @return Square root of a fixed point value, as fixed point.
	 */
	public static final int sqrt(int value) {
		return root((long) value << 10);
	}

	/**
	 * @return Integer square root.
	 */
	static final int root(long value) {
		long result = 0;
		long bit = 1L << 62;
		while (bit > value) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (value >= result + bit) {
				value -= result + bit;
				result = (result >> 1) + bit;
			} else {
				result >>= 1;
			}
			bit >>= 2;
		}
		return (int) result;
	}

	public static final int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * @return a / b as fixed point.
	 */
	public static final int divide(int a, int b) {
		return (int) (((long) a << 10) / b);
	}

	public static final void setSeed(int seed) {
		random.setSeed(seed);
	}

	/**
	 * @return Random number 0..n-1.
	 */
	public static final int random(int n) {
		return random.nextInt(n);
	}

	/**
	 * @return Random number min..max (both included).
	 */
	public static final int random(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Eases t (0..1024) into 0..1024.
	 * @param mode 0 linear, 1 ease in, 2 ease out, 3 ease in and out.
	 */
	public static final int smoothStep(int t, int mode) {
		t = clamp(t, 0, 1024);
		switch (mode) {
		case 1:
			return t * t >> 10;
		case 2:
			return 1024 - ((1024 - t) * (1024 - t) >> 10);
		case 3:
			return (t * t >> 10) * (3072 - 2 * t) >> 10;
		default:
			return t;
		}
	}

	public static final int getMinutes(int millis) {
		return millis / 60000;
	}

	public static final int getSeconds(int millis) {
		return millis / 1000 % 60;
	}

	public static final int getHundredths(int millis) {
		return millis / 10 % 100;
	}
}
