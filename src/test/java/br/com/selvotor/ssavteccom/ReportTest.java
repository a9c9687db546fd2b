/*
 * Tests the Relatório menu: the HTML report is loaded into an off-screen WebView and printed only
 * after the page finishes loading. PrintRecorder shadows PrintManager so each print call only
 * stores its job name. report opens the menu and reads the WebView from the activity's private
 * field. html returns the loaded markup after checking its base URL, and assertHas looks for
 * fragments of it. Each test fills tabs through the TestSupport helpers, then checks section
 * contents, per-section grades and the weighted final grade.
 */
package br.com.selvotor.ssavteccom;

import static br.com.selvotor.ssavteccom.TestSupport.click;
import static br.com.selvotor.ssavteccom.TestSupport.f;
import static br.com.selvotor.ssavteccom.TestSupport.tab;
import static br.com.selvotor.ssavteccom.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.TableLayout;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Menu Relatório: the HTML report in an off-screen WebView, printed once the page has loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportTest.PrintRecorder.class)
public class ReportTest {

    /** Robolectric has no print service (PrintManager.print only logs); this records the job names. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static, so it keeps jobs across tests; openEvaluation clears it before each one.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No PrintJob is created; the test checks only the recorded names.
            return null;
        }
    }

    private MainActivity activity;

    @Before
    public void openEvaluation() throws Exception {
        // Must run before the activity opens, so no earlier job is counted.
        PrintRecorder.jobs.clear();
        activity = TestSupport.openEvaluation();
    }

    /** Menu Relatório; the WebView the report was loaded into, or null when none was. */
    private WebView report() {
        shadowOf(activity).clickMenuItem(TextIds.relatorio);
        TestSupport.idle();
        // The app keeps the off-screen WebView only in a private field.
        return ReflectionHelpers.getField(activity, "webView");
    }

    private static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The base URL must be the assets images folder so relative image paths in the report
        // resolve.
        assertEquals("file:///android_asset/images/", load.baseUrl);
        return load.data;
    }

    private static void assertHas(String html, String... parts) {
        for (String part : parts) {
            // The missing fragment is the failure message.
            assertTrue(part, html.contains(part));
        }
    }

    @Test
    public void reportFromMenuIsBuiltAndPrinted() throws Exception {
        TestSupport.openAllTabs(activity);
        type(tab(activity, 0), 2, 1, "3");
        activity.inputField.setText("verde demais");
        click(tab(activity, 1), 2, 3, 1);
        TableLayout clima = tab(activity, 2);
        click(clima, 1, 1, 1);
        click(clima, 2, 1, 1);
        TableLayout cont = tab(activity, 4);
        type(cont, 1, 1, "5");
        type(cont, 1, 2, "5");
        type(cont, 1, 3, "10");
        click(cont, 2, 5, 1);
        click(tab(activity, 5), 1, 1, 1);
        TableLayout gancho = tab(activity, 7);
        for (int row = 1; row <= 3; row++) {
            click(gancho, row, 1, 1);
        }
        ((MainActivity.StateProvider) activity.getFragmentManager().findFragmentById(TextIds.container))
                .saveState().putString("img", "/fotos/gancho.jpg");

        WebView webView = report();

        // grades 10 + 5 + 10 + 0 + 10 + 3.33 + 0 + 5 + 0 + 0, all weights 1
        assertHas(html(webView), "LOJA CENTRO", "<td>NANICA</td><td align='center'>3</td>",
                "<b>" + f("Nota: %.2f", 10) + "</b></td></tr></tbody></table><b>Observa\u00e7\u00f5es:</b> verde demais",
                "<td>NANICA</td><td align='center'>20</td><td align='center'></td><td align='center'>OK</td>",
                "<td>CAIXA PLASTICA</td><td align='center'>5</td><td align='center'>5</td><td align='center'>10</td>"
                        + "<td align='center'>OK</td>",
                "<td>PALETE</td><td align='center'>0</td><td align='center'>0</td><td align='center'>0</td>"
                        + "<td align='center'>OK (N\u00e3o avaliado)</td>",
                "<h2>D.O.P</h2>", "<b>" + f("%.2f", 10 / 3.0) + "</b>", "<h2>Gancho 1</h2>",
                "<td>Arruma\u00e7\u00e3o</td><td align='center'>OK</td></tr><tr><td>Precifica\u00e7\u00e3o</td>"
                        + "<td align='center'>NOK</td>", "<img src='file:///fotos/gancho.jpg'", "<h2>Geladeira 1</h2>",
                f("Nota Final: %.2f", 43.33 / 10) + "</h2>");
        // Nothing is printed while the page is still loading.
        assertTrue(PrintRecorder.jobs.isEmpty());

        // Simulates the page load finishing, which is what starts printing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/images/");
        TestSupport.idle();
        // Exactly one job, named after the report title.
        assertEquals(Arrays.asList("Avalia\u00e7\u00e3o T\u00e9cnica Comercial Documento"), PrintRecorder.jobs);
    }

    @Test
    public void finalGradeLeavesOutSectionsWithoutGrade() throws Exception {
        SigDatabaseHelper helper = new SigDatabaseHelper(activity);
        // Climatização weighs 3 and the other sections 1, so leaving sections out changes the
        // divisor of the final grade.
        helper.saveWeights(new JSONObject("{\"maturacao\":1,\"estoque\":1,\"climatizacao\":3,\"ruptura\":1,"
                + "\"contentores\":1,\"dop\":1,\"doe\":1,\"gancho\":1,\"bandeja\":1,\"vasca\":1}"));
        helper.close();
        TestSupport.openAllTabs(activity);
        TableLayout clima = tab(activity, 2);
        click(clima, 1, 1, 1);
        click(clima, 2, 1, 1);
        TableLayout cont = tab(activity, 4);
        click(cont, 1, 5, 1);
        click(cont, 2, 5, 1);
        TableLayout dop = tab(activity, 5);
        for (int row = 1; row <= 3; row++) {
            // Two presses on every D.O.P. row leave the section without a grade.
            click(dop, row, 1, 2);
        }
        TableLayout gancho = tab(activity, 7);
        // Pressing the last Gancho row once gives "Nota: ---", so Gancho is also left out of the
        // final grade.
        click(gancho, gancho.getChildCount() - 1, 1, 1);

        // Maturação, D.O.P. and Gancho have no grade: 10 * 3 / (3 + 6 sections of weight 1)
        assertHas(html(report()), "<b>N\u00e3o avaliado</b>", "<td>Credenciais do Promotor</td><td align='center'>"
                + "N\u00c3O AVALIADO</td>", "<b>Nota: ---</b>", f("Nota Final: %.2f", 30 / 9.0) + "</h2>");
    }

    @Test
    public void reportIsRefusedForUnopenedTabOrBadContentores() {
        // Before the tabs are visited no report is built and the WebView field stays null.
        assertNull(report());
        assertEquals("Visualize a aba Qualidade do Pedido antes de salvar", ShadowToast.getTextOfLatestToast());

        TestSupport.openAllTabs(activity);
        // A Contentores row with only one of its three values filled is invalid, so the report is
        // refused.
        type(tab(activity, 4), 1, 1, "5");
        assertNull(report());
        assertEquals("Campos na aba Contentores inv\u00e1lidos, por favor corrigir.", ShadowToast.getTextOfLatestToast());
        assertTrue(PrintRecorder.jobs.isEmpty());
    }
}
