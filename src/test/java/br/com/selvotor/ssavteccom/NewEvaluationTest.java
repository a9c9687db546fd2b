/*
 * Opens a new evaluation in MainActivity under Robolectric and checks each tab's grade and table
 * cells after typing into or pressing its cells. Tabs are reached by index in the action bar's tab
 * order, and cells by row and column of the tab's TableLayout, through the TestSupport helpers.
 * Expected grades are built with f, so the decimal separator matches the app's own formatting.
 * check records each tab's grade and writes an observation per tab. The first test then revisits
 * every tab to prove that grades, observations and typed values are kept per tab across tab
 * switches.
 */
package br.com.selvotor.ssavteccom;

import static br.com.selvotor.ssavteccom.TestSupport.cell;
import static br.com.selvotor.ssavteccom.TestSupport.click;
import static br.com.selvotor.ssavteccom.TestSupport.f;
import static br.com.selvotor.ssavteccom.TestSupport.grade;
import static br.com.selvotor.ssavteccom.TestSupport.openEvaluation;
import static br.com.selvotor.ssavteccom.TestSupport.tab;
import static br.com.selvotor.ssavteccom.TestSupport.text;
import static br.com.selvotor.ssavteccom.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import app.data.SigDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new evaluation for client 1001 (rows NANICA, PRATA; contentores CAIXA PLASTICA, PALETE). */
@RunWith(RobolectricTestRunner.class)
public class NewEvaluationTest {

    /**
     * Set by each test before use, and read by check to reach the shared observation field
     * inputField.
     */
    private MainActivity activity;

    @Test
    public void newEvaluationFromMenuBuildsTheClientsTabs() throws Exception {
        activity = openEvaluation();
        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(bar.getTabAt(i).getText()).append('|');
        }
        // The tab indices used below depend on this order: 0 Maturação, 1 Qualidade do Pedido, 4
        // Contentores, 7 to 10 the four expositors, 11 Preços and 12 NPS.
        assertEquals("Maturação|Qualidade do Pedido|Climatização|Ruptura|Contentores|D.O.P.|D.O.E.|"
                + "Gancho 1|Bandeja 1|Vasca 1|Geladeira 1|Preços|NPS|", tabs.toString());
        String header = activity.lojaLabel.getText().toString();
        assertTrue(header, header.contains("LOJA CENTRO") && header.contains("MARIA"));
        TestSupport.openAllTabs(activity);

        String[] grades = new String[bar.getTabCount()];
        TableLayout t = tab(activity, 0);
        // In Maturação, 3 in row 2, column 1 gives a 10.00 grade in column 8 of the same row.
        type(t, 2, 1, "3");
        assertEquals(f("%.2f", 10), text(t, 2, 8));
        ((ViewGroup) ((ViewGroup) MainActivity.currentFragment.getView()).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("Ajuda Maturação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // grades keeps each expected text so the loop at the end can compare it again after every
        // tab has been left.
        grades[0] = check(t, f("Nota: %.2f", 10), 0);
        t = tab(activity, 1);
        type(t, 2, 2, "12");
        click(t, 2, 3, 1);
        click(t, 0, 1, 1);
        // One press on row 0, column 1 sets that toggle's tag to "1".
        assertEquals("1", cell(t, 0, 1).getTag());
        grades[1] = check(t, f("Nota: %.2f", 5), 1);
        t = tab(activity, 2);
        click(t, 1, 1, 1);
        grades[2] = check(t, f("%.2f", 5), 2);
        t = tab(activity, 3);
        click(t, 2, 1, 1);
        grades[3] = check(t, f("Nota: %.2f", 5), 3);
        t = tab(activity, 4);
        type(t, 1, 1, "5");
        type(t, 1, 2, "5");
        type(t, 1, 3, "10");
        click(t, 3, 1, 1);
        assertEquals("OK", text(t, 1, 4));
        grades[4] = check(t, f("Nota: %.1f", 10), 4);
        t = tab(activity, 5);
        click(t, 1, 1, 1);
        // With only the first D.O.P. row pressed, the grade is 10 / 3 = 3.33, shown without the
        // "Nota:" prefix.
        grades[5] = check(t, f("%.2f", 10 / 3.0), 5);
        t = tab(activity, 6);
        click(t, 2, 1, 1);
        grades[6] = check(t, f("%.2f", 5), 6);
        // Tabs 7 to 10 share one layout; pressing rows 1 and 2 gives 20 / 6 = 3.33 each.
        for (int i = 7; i <= 10; i++) {
            t = tab(activity, i);
            click(t, 1, 1, 1);
            click(t, 2, 1, 1);
            grades[i] = check(t, f("Nota: %.02f", 20 / 6.0), i);
        }
        t = tab(activity, 11);
        // Preços has one row per entry of fruitNames plus two.
        assertEquals(MainActivity.fruitNames.length + 2, t.getChildCount());
        type(t, 1, 1, "4.99");
        type(t, 1, 2, "falta etiqueta");
        // Preços never shows a numeric grade, even after a price and a remark are typed.
        grades[11] = check(t, "Nota: ---", 11);
        t = tab(activity, 12);
        // Pressing the tenth button of the NPS radio group shows the grade as "Nota: 8".
        radios(t).getChildAt(9).performClick();
        grades[12] = check(t, "Nota: 8", 12);

        // Switching back to each tab must restore that tab's own observation ("obs i") and grade,
        // so state is held per tab and not in the shared views.
        for (int i = 0; i < grades.length; i++) {
            t = tab(activity, i);
            assertEquals("obs " + i, activity.inputField.getText().toString());
            assertEquals(bar.getTabAt(i).getText().toString(), grades[i], grade(t));
        }
        // Typed cell values also survive all the tab switches.
        assertEquals("12", ((EditText) cell(tab(activity, 1), 2, 2)).getText().toString());
        assertEquals("4.99", ((EditText) cell(tab(activity, 11), 1, 1)).getText().toString());
    }

    @Test
    public void deliveriesStayWithTheirProducts() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        SigDatabaseHelper helper = new SigDatabaseHelper(RuntimeEnvironment.getApplication());
        // The clientes columns are changed before the activity starts, so the new evaluation reads
        // the updated values.
        helper.getWritableDatabase().execSQL("UPDATE clientes SET comercio_maca_arg_ver=5, comercio_peras=9");
        helper.close();
        activity = TestSupport.start().get();
        TestSupport.newEvaluation(activity);
        TableLayout t = tab(activity, 1);
        // Rows 4 and 5 of Qualidade do Pedido list the extra products with the values set above.
        assertEquals("MACA ARG VER 5, PERAS 9", text(t, 4, 0) + " " + text(t, 4, 1) + ", " + text(t, 5, 0) + " " + text(t, 5, 1));
    }

    @Test
    public void maturationGradesFromTheTableWithOutrasFallbackAndToastWhenMissing() throws Exception {
        activity = openEvaluation();
        TableLayout t = tab(activity, 0);
        // Only column 1 filled: 7 gives 0. Adding 50 and 5 in columns 2 and 3 gives 3, and
        // changing column 1 to 3 then gives 8.
        type(t, 2, 1, "7");
        assertEquals(f("%.2f", 0), text(t, 2, 8));
        type(t, 2, 2, "50");
        type(t, 2, 3, "5");
        assertEquals(f("%.2f", 3), text(t, 2, 8));
        type(t, 2, 1, "3");
        assertEquals(f("%.2f", 8), text(t, 2, 8));
        type(t, 3, 1, "50");
        // Row 3 with 50 in column 1 gives 4, and the tab grade is the mean of the two rows: (8 +
        // 4) / 2 = 6.
        assertEquals(f("%.2f", 4), text(t, 3, 8));
        assertEquals(f("Nota: %.2f", 6), grade(t));

        // With the maturacao lookup table emptied, a new value cannot be graded; a toast appears
        // and the tab grade stays at 6.
        new SigDatabaseHelper(activity).getWritableDatabase().delete("maturacao", null, null);
        type(t, 3, 1, "60");
        assertTrue(ShadowToast.showedToast(
                "Tabela de maturação não carregada! Carregue os clientes para carrega-la também."));
        assertEquals(f("Nota: %.2f", 6), grade(t));
    }

    @Test
    public void toggleCyclesFourStatesAndNotEvaluatedIsLeftOut() throws Exception {
        activity = openEvaluation();
        TableLayout t = tab(activity, 1);
        // Row 3 is pressed once, so the grade always averages row 2 with row 3's 10. Tag 0 in row
        // 2 halves it to 5.
        click(t, 3, 3, 1);
        String[] tags = {"1", "2", "3", "0"};
        double[] expected = {10, 10, 10, 5};
        for (int i = 0; i < tags.length; i++) {
            click(t, 2, 3, 1);
            assertEquals(tags[i], cell(t, 2, 3).getTag());
            assertEquals(f("Nota: %.2f", expected[i]), grade(t));
        }
        // From tag 0, two more presses bring row 2 to the state whose off text is NÃO AVALIADO.
        click(t, 2, 3, 2);
        assertEquals("NÃO AVALIADO", ((ToggleButton) cell(t, 2, 3)).getTextOff().toString());

        t = tab(activity, 2);
        // Pressing both Climatização rows twice leaves no graded row, so the text shows "Não
        // avaliado" instead of a number.
        for (int row = 1; row <= 2; row++) {
            click(t, row, 1, 2);
        }
        assertEquals("Não avaliado", grade(t));
    }

    @Test
    public void notEvaluatedExpositorShowsNoGrade() throws Exception {
        activity = openEvaluation();
        TableLayout t = tab(activity, 7);
        click(t, 1, 1, 1);
        // Marking row 1 together with the last row of the expositor shows no grade ("---").
        click(t, t.getChildCount() - 1, 1, 1);
        assertEquals("Nota: ---", grade(t));
        // Leaving the tab and coming back must keep that state.
        tab(activity, 0);
        t = tab(activity, 7);
        assertEquals("Nota: ---", grade(t));
        // Pressing the last row once more brings back a numeric grade of 10 / 6.
        click(t, t.getChildCount() - 1, 1, 1);
        assertEquals(f("Nota: %.02f", 10 / 6.0), grade(t));
    }

    @Test
    public void contentoresGradeCountsStockAndMaximumAndSkipsNotEvaluatedRows() throws Exception {
        activity = openEvaluation();
        TableLayout t = tab(activity, 4);
        type(t, 1, 1, "5");
        type(t, 1, 2, "5");
        type(t, 1, 3, "5");
        type(t, 2, 1, "3");
        type(t, 2, 2, "4");
        type(t, 2, 3, "2");
        // Row 1 (5, 5, 5) is OK and row 2 (3, 4, 2) is NOK, so half the rows pass and the grade is
        // 5.0.
        assertEquals("OK", text(t, 1, 4));
        assertEquals("NOK", text(t, 2, 4));
        assertEquals(f("Nota: %.1f", 5), grade(t));
        // Pressing column 5 of row 2 leaves that row out, so only the OK row counts and the grade
        // becomes 10.0.
        click(t, 2, 5, 1);
        assertEquals(f("Nota: %.1f", 10), grade(t));
        click(t, 2, 5, 1);
        // Row 2 is counted again, with column 2 emptied, and the grade becomes 20 / 3.
        type(t, 2, 2, "");
        assertEquals(f("Nota: %.1f", 20 / 3.0), grade(t));
    }

    /** Asserts the tab's grade, types the tab's observation and returns the grade. */
    private String check(TableLayout t, String expected, int i) {
        // Compares before typing, so a wrong grade fails with the tab's state untouched.
        assertEquals(expected, grade(t));
        activity.inputField.setText("obs " + i);
        return expected;
    }

    static RadioGroup radios(TableLayout nps) {
        // The NPS radio group is the second child of the LinearLayout in row 1, column 0.
        // SaveEvaluationTest also uses this helper.
        return (RadioGroup) ((LinearLayout) cell(nps, 1, 0)).getChildAt(1);
    }
}
