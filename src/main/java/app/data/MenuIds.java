/*
 * Holds a single mutable public static int identifier, menuId.
 */
package app.data;

public abstract class MenuIds {
  
  public static int menuId = 2131296256;

}
