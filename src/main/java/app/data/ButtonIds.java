/*
 * Holds public static int identifiers in one abstract holder class. The fields are not final, so
 * any code can reassign them at run time and every later reader sees the new value.
 */
package app.data;

public abstract class ButtonIds {
  
  public static int mainLayout = 2131230720;
  
  public static int climatizacaoTabLayout = 2131230721;

  public static int climatizacaoRowLayout = 2131230722;

  public static int maturacaoTabLayout = 2131230723;

  public static int maturacaoRowLayout = 2131230724;

  public static int contentoresTabLayout = 2131230725;

  public static int doeTabLayout = 2131230727;

  public static int dopTabLayout = 2131230728;

  public static int qualidadeTabLayout = 2131230729;

  public static int qualidadeRowLayout = 2131230731;

  public static int expositorTabLayout = 2131230732;

  public static int contentorRowLayout = 2131230736;

  public static int contentoresLimposRowLayout = 2131230737;

  public static int novaAvaliacaoDialogLayout = 2131230753;

  public static int npsTabLayout = 2131230754;

  public static int npsRowLayout = 2131230755;

  public static int precosTabLayout = 2131230756;

  public static int precosRowLayout = 2131230757;

  public static int rupturaTabLayout = 2131230758;

  public static int rupturaRowLayout = 2131230759;

  /**
   * ProgressDialogFragment.onCreateDialog passes this to LayoutInflater.inflate, so it decides
   * which view tree the progress dialog builds, and that tree must contain the views
   * TextIds.progressMessage and TextIds.progressBar look up.
   */
  public static int progressDialogLayout = 2131230760;

}
