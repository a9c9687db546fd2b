package app.util;

/**
 * An utility to help throwing NPE on null arguments.
 */
public abstract class NullChecks {

	/**
	 * Returns obj unchanged so the check can wrap an argument inline. A null obj throws
	 * NullPointerException with message.
	 */
	public static Object requireNonNull(Object obj, String message) {
		if (obj == null) {
			throw new NullPointerException(message);
		}
		return obj;
	}

}
