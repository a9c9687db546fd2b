/*
 * Groups four mutable public static int identifiers in an abstract holder class.
 */
package app.data;

public abstract class ImageIds {

  public static int alternateRowColor = 2130903102;

  public static int naoAvaliadoColor = 2130903169;

  public static int okColor = 2130903170;

  public static int nokColor = 2130903185;

}
