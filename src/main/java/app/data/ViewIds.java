package app.data;

/**
 * Holds one public static id, readable and reassignable by any class.
 */
public abstract class ViewIds {

  public static int viewId = 2131558401;
  
}
