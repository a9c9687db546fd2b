/*
 * Tests the Carregar saldo button of the Contentores tab against sig.SigServer, which is started
 * before each test. Each test seeds client 1001 with a cod_cl_cont value and opens Contentores
 * (navigation index 4) in a new evaluation. It then presses the button in the table's last row and
 * reads the toast and the cells. The helpers assume row 0 is a header, item rows carry their name
 * in column 0, and the last two rows are footers, the last holding the grade label and the button.
 * Columns 1 to 4 hold the entered count and the loaded stock, maximum and status.
 */
package br.com.selvotor.ssavteccom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sig.SigServer;

/** Contentores tab: Carregar saldo asks the S.I.G. stand-in (fixed URL, port 7474) for the client's stock. */
@RunWith(RobolectricTestRunner.class)
public class ContentoresLoadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The temporary folder receives whatever the server writes.
        server = SigServer.start(7474, new File("stubs/sig-data.json"), tmp.getRoot());
    }

    @After
    public void tearDown() {
        // A test that stops the server sets it to null, so tearDown does not stop it twice.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Seeds client 1001 with the given control code (null for none) and opens the Contentores tab. */
    private static TableLayout contentoresTab(String controle) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.seedDatabase(context);
        new SigDatabaseHelper(context).getWritableDatabase()
                .execSQL("UPDATE clientes SET cod_cl_cont=? WHERE codigo=1001", new Object[] {controle});
        MainActivity activity = TestSupport.start().get();
        TestSupport.newEvaluation(activity);
        activity.getActionBar().setSelectedNavigationItem(4);
        TestSupport.idle();
        return activity.getFragmentManager().findFragmentByTag("contentores").getView()
                .findViewById(TextIds.tabela);
    }

    private static TableRow row(TableLayout table, String name) {
        // Skips row 0 and the last two rows; with 7 children, rows 1 to 4 are searched.
        for (int i = 1; i < table.getChildCount() - 2; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        // A missing item row fails the test with its name.
        throw new AssertionError("no row " + name);
    }

    private static String cell(TableLayout table, String name, int column) {
        return ((TextView) row(table, name).getChildAt(column)).getText().toString();
    }

    private static String load(TableLayout table) {
        ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(1).performClick();
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loadFillsStockAndMaxAndRegrades() throws Exception {
        TableLayout table = contentoresTab("501");
        ((EditText) row(table, "CAIXA PLASTICA").getChildAt(1)).setText("18");
        ((EditText) row(table, "PALETE").getChildAt(1)).setText("5");
        TableRow last = (TableRow) table.getChildAt(table.getChildCount() - 1);
        TextView gradeLabel = (TextView) last.getChildAt(0);
        // Formatted with String.format, so the expected decimal separator follows the default
        // locale.
        assertEquals("Nota: " + String.format("%.1f", 0f), gradeLabel.getText().toString());
        assertEquals("Dados carregados com sucesso", load(table));
        // After loading, CAIXA PLASTICA with 18 entered shows stock 18, maximum 30 and OK, while
        // PALETE with 5 entered shows stock 2, maximum 4 and NOK.
        assertEquals("18", cell(table, "CAIXA PLASTICA", 2));
        assertEquals("30", cell(table, "CAIXA PLASTICA", 3));
        assertEquals("OK", cell(table, "CAIXA PLASTICA", 4));
        assertEquals("2", cell(table, "PALETE", 2));
        assertEquals("4", cell(table, "PALETE", 3));
        assertEquals("NOK", cell(table, "PALETE", 4));
        // The grade is recomputed from the loaded data, going from 0.0 to 5.0.
        assertEquals("Nota: " + String.format("%.1f", 5f), gradeLabel.getText().toString());
    }

    @Test
    public void clientWithoutControlCodeIsNotLoaded() throws Exception {
        TableLayout table = contentoresTab(null);
        assertEquals("Cliente sem associação com controle de contentores", load(table));
        // Nothing is loaded, so the stock cell stays empty.
        assertEquals("", cell(table, "PALETE", 2));
    }

    @Test
    public void errReplyAndServerDownAreReported() throws Exception {
        TableLayout table = contentoresTab("999");
        // An unknown control code gets an error reply that names it, and the cells stay empty.
        assertEquals("Falha carregando dados - controle 999 não encontrado", load(table));
        assertEquals("", cell(table, "CAIXA PLASTICA", 2));
        server.stop(0);
        // Cleared so tearDown skips the stopped server; the next load then fails with an I/O
        // error.
        server = null;
        String toast = load(table);
        assertTrue(toast, toast.startsWith("Falha carregando dados - ERRO: falha E/S - "));
    }
}
