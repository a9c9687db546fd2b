package app.data;

/**
 * Public static id values. progressDialogLayout is passed to LayoutInflater.inflate by
 * ProgressDialogFragment, so it must be a layout holding the progressMessage and progressBar views
 * from TextIds.
 */
public abstract class ButtonIds {
  
  public static int firstButtonId = 2131230720;
  
  public static int secondButtonId = 2131230721;

  public static int thirdButtonId = 2131230722;

  public static int fourthButtonId = 2131230723;

  public static int fifthButtonId = 2131230724;

  public static int sixthButtonId = 2131230725;

  public static int seventhButtonId = 2131230727;

  public static int eighthButtonId = 2131230728;

  public static int ninthButtonId = 2131230729;

  public static int tenthButtonId = 2131230731;

  public static int eleventhButtonId = 2131230732;

  public static int twelfthButtonId = 2131230736;

  public static int thirteenthButtonId = 2131230737;

  public static int fourteenthButtonId = 2131230753;

  public static int fifteenthButtonId = 2131230754;

  public static int sixteenthButtonId = 2131230755;

  public static int seventeenthButtonId = 2131230756;

  public static int eighteenthButtonId = 2131230757;

  public static int nineteenthButtonId = 2131230758;

  public static int twentiethButtonId = 2131230759;

  public static int progressDialogLayout = 2131230760;

}
