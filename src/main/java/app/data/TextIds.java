/*
 * Holds mutable public static int identifiers; ProgressDialogFragment passes progressMessage and
 * progressBar to findViewById on its inflated layout.
 */
package app.data;

public abstract class TextIds {

  public static int novaAvaliacao = 2131099687;

  public static int salvar = 2131099688;
  
  public static int configuracao = 2131099689;
  
  public static int relatorio = 2131099690;
  
  public static int container = 2131099708;
  
  public static int data = 2131099709;
  
  public static int foto = 2131099734;
  
  public static int observacao = 2131099746;
  
  /**
   * The view found under this id is cast to ProgressBar, so a view of another type there throws
   * ClassCastException, while no match leaves the field null and updateProgress skips the bar.
   */
  public static int progressBar = 2131099747;

  public static int promotor = 2131099764;
  
  public static int promotor2 = 2131099765;
  
  public static int cliente = 2131099766;

  public static int fotoLabel = 2131099775;

  public static int progressMessage = 2131099801;
  
  public static int tabela = 2131099817;

}
