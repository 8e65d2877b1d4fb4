package de.albetia.helper;

/**
 * Helper class to simplify some math tasks, which are not supported by
 * {@link java.lang.Math}.
 */
public final class MathHelper {
	private MathHelper() {
		super();
	}

	/**
	 * Limit argument <tt>x</tt> to the interval between <tt>a</tt> and <tt>b</tt>.
	 * @param x Value to limit.
	 * @param a First border.
	 * @param b Second border.
	 * @return Limited value.
	 */
	public static int into(int x, int a, int b) {
		// Assumes a <= b. If a > b the result is always a. Example: into(7, 0, 5) is 5.
		return Math.max(Math.min(x, b), a);
	}

	/**
	 * Limit argument <tt>x</tt> to the interval between <tt>a</tt> and <tt>b</tt>.
	 * @param x Value to limit.
	 * @param a First border.
	 * @param b Second border.
	 * @return Limited value.
	 */
	public static long into(long x, long a, long b) {
		return Math.max(Math.min(x, b), a);
	}

	/**
	 * Limit argument <tt>x</tt> to the interval between <tt>a</tt> and <tt>b</tt>.
	 * @param x Value to limit.
	 * @param a First border.
	 * @param b Second border.
	 * @return Limited value.
	 */
	public static double into(double x, double a, double b) {
		// NaN in any argument yields NaN, because Math.min and Math.max propagate it.
		return Math.max(Math.min(x, b), a);
	}

	/**
	 * Returns the Sign of <tt>x</tt> (-1, 0 or 1)
	 * @param x Value to analyse.
	 * @return Sign of <tt>x</tt>
	 */
	public static int sgn(int x) {
		return x < 0 ? -1 : x > 0 ? 1 : 0;
	}

	/**
	 * Returns the Sign of <tt>x</tt> (-1, 0 or 1)
	 * @param x Value to analyse.
	 * @return Sign of <tt>x</tt>
	 */
	public static int sgn(long x) {
		return x < 0 ? -1 : x > 0 ? 1 : 0;
	}

	/**
	 * Returns the Sign of <tt>x</tt> (-1, 0 or 1)
	 * @param x Value to analyse.
	 * @return Sign of <tt>x</tt>
	 */
	public static int sgn(double x) {
		// NaN returns 0, since both comparisons are false.
		return x < 0 ? -1 : x > 0 ? 1 : 0;
	}
}
