/*
 * Holds a single mutable public static int identifier, appName.
 */
package app.data;

public abstract class ToolbarIds {
  
  public static int appName = 2131361794;

}
