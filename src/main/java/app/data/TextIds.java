package app.data;

/**
 * Public static id values. progressMessage and progressBar are looked up with findViewById by
 * ProgressDialogFragment, so they must name views in its layout.
 */
public abstract class TextIds {

  public static int firstTextId = 2131099687;

  public static int secondTextId = 2131099688;
  
  public static int thirdTextId = 2131099689;
  
  public static int fourthTextId = 2131099690;
  
  public static int fifthTextId = 2131099708;
  
  public static int sixthTextId = 2131099709;
  
  public static int seventhTextId = 2131099734;
  
  public static int eighthTextId = 2131099746;
  
  public static int progressBar = 2131099747;

  public static int eleventhTextId = 2131099764;
  
  public static int twelfthTextId = 2131099765;
  
  public static int tenthTextId = 2131099766;

  public static int fifteenthTextId = 2131099775;

  public static int progressMessage = 2131099801;
  
  public static int thirteenthTextId = 2131099817;

}
