package app.data;

/**
 * Public static id values; reassigning one changes it for every later reader.
 */
public abstract class ImageIds {

  public static int firstId = 2130903102;

  public static int secondId = 2130903169;

  public static int thirdId = 2130903170;

  public static int fourthId = 2130903185;

}
