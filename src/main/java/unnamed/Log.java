package unnamed;

/**
 * Debug output. Only prints; an error never stops the caller.
 */
public final class Log {

	public static final void debug(String message) {
		System.out.println("D> " + message);
	}

	public static final void info(String message) {
		System.out.println("I> " + message);
	}

	public static final void warn(String message) {
		System.out.println("W> " + message);
	}

	/**
	 * @param message	Error text.
	 * @param level		Severity, 0 = most severe.
	 */
	public static final void error(String message, int level) {
		System.out.println("E" + level + "> " + message);
	}

	public static final void exception(Throwable t) {
		System.out.println("E> " + t);
		t.printStackTrace();
	}
}
