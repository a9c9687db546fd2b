/*
 * Holds a single mutable public static int identifier, androidxStartup.
 */
package app.ids;

public abstract class CounterIds {

	public static int androidxStartup = 2131361793;

}
