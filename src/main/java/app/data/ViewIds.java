/*
 * Holds a single mutable public static int identifier, preferences.
 */
package app.data;

public abstract class ViewIds {

  public static int preferences = 2131558401;
  
}
