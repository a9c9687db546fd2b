/*
 * Builds the fixture the app's tests share: it seeds sig.db through SigDatabaseHelper with one
 * client, two promoters, maturation rules and weights, starts MainActivity under Robolectric and
 * opens a new evaluation through its dialog. The tab helpers select an ActionBar tab, drain the
 * main looper and return the table in that tab's fragment, where cells are addressed by row and
 * column to be read, typed into or clicked. Every UI step is followed by idle(), because the
 * paused main looper holds posted work until it is drained, and openEvaluation seeds the database
 * before starting the activity.
 */
package br.com.selvotor.ssavteccom;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps of the tests: sig.db with one client, the app started, a new evaluation opened, tab tables read and filled. */
final class TestSupport {

    private TestSupport() {
    }

    /** Client 1001 (PRATA and NANICA, one unit of each expositor, two contentores), promoters 71 and 72. */
    static void seedDatabase(Context context) throws Exception {
        // AsyncTasks now run inline on the calling thread, so background work finishes inside the
        // call that starts it; the override stays in force for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SigDatabaseHelper helper = new SigDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put("codigo", 1001);
        c.put("nome", "LOJA CENTRO");
        c.put("end", "Rua A, 1");
        c.put("bairro", "Centro");
        c.put("cidade", "Belém");
        c.put("uf", "PA");
        c.put("gancho_qtde", 1);
        c.put("bandeja_qtde", 1);
        c.put("vasca_qtde", 1);
        c.put("geladeira_qtde", 1);
        // The two contentores are one JSON object held as text, mapping each code to its name.
        c.put("cont", "{\"11\":\"CAIXA PLASTICA\",\"12\":\"PALETE\"}");
        c.put("hr_promotor", "07:00");
        c.put("hr_entrega", "06:30");
        c.put("atendente", "ANA");
        c.put("promotor", 72);
        c.put("comercio_prata_ana", 30);
        c.put("comercio_nanica", 20);
        c.put("cod_cl_cont", "501");
        db.insert("clientes", null, c);
        helper.insertPromotor(71, "JOAO");
        helper.insertPromotor(72, "MARIA");
        helper.saveMaturationDef(new JSONObject("{\"NANICA\":{\"c1\":[[0,5,10],[6,100,0]],\"c2\":[[0,100,6]]},"
                + "\"OUTRAS\":{\"c1\":[[0,100,4]]}}"));
        // All ten weights are the same value, 1.
        helper.saveWeights(new JSONObject("{\"maturacao\":1,\"estoque\":1,\"climatizacao\":1,\"ruptura\":1,"
                + "\"contentores\":1,\"dop\":1,\"doe\":1,\"gancho\":1,\"bandeja\":1,\"vasca\":1}"));
        helper.close();
    }

    static void idle() {
        // Runs everything queued on the main looper; without it, posted work such as fragment
        // transactions and dialog shows would not have happened yet when the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<MainActivity> start() {
        // setup() drives the activity through create, start, resume and visible; the idle
        // afterwards flushes what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Menu Nova avaliação, then OK with the first client and the dialog's own promoter choice. */
    static void newEvaluation(MainActivity activity) {
        shadowOf(activity).clickMenuItem(TextIds.novaAvaliacao);
        idle();
        NovaAvaliacaoDialogFragment dialog =
                (NovaAvaliacaoDialogFragment) activity.getFragmentManager().findFragmentByTag("novaAvalicao");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        Spinner clients = alert.findViewById(TextIds.cliente);
        // Position 0 is client 1001, the only seeded client; the promoter spinner is left as the
        // dialog set it.
        clients.setSelection(0);
        idle();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Selects every tab once, so each tab's fragment is created, and ends on the first. */
    static void openAllTabs(MainActivity activity) {
        ActionBar bar = activity.getActionBar();
        // Counting down makes the loop end on tab 0; with three tabs it selects 2, then 1, then 0.
        for (int i = bar.getTabCount() - 1; i >= 0; i--) {
            bar.setSelectedNavigationItem(i);
            idle();
        }
    }

    /** seedDatabase, start and newEvaluation: the activity with client 1001's evaluation open. */
    static MainActivity openEvaluation() throws Exception {
        seedDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = start().get();
        newEvaluation(activity);
        return activity;
    }

    /** Selects a tab and returns the table of its fragment's layout. */
    static TableLayout tab(MainActivity activity, int index) {
        activity.getActionBar().setSelectedNavigationItem(index);
        idle();
        // The fragment found in the container is the one shown now, which is why the tab switch is
        // drained first.
        return activity.getFragmentManager().findFragmentById(TextIds.container).getView()
                .findViewById(TextIds.tabela);
    }

    static View cell(TableLayout t, int row, int col) {
        // The row must be a TableRow, or the cast throws ClassCastException.
        return ((TableRow) t.getChildAt(row)).getChildAt(col);
    }

    static String text(TableLayout t, int row, int col) {
        return ((TextView) cell(t, row, col)).getText().toString();
    }

    /** The grade label in the first cell of the table's last row. */
    static String grade(TableLayout t) {
        // An empty table gives row -1, so getChildAt returns null and the call throws.
        return text(t, t.getChildCount() - 1, 0);
    }

    static void type(TableLayout t, int row, int col, String s) {
        ((EditText) cell(t, row, col)).setText(s);
    }

    static void click(TableLayout t, int row, int col, int times) {
        for (int i = 0; i < times; i++) {
            // Each call fires the cell's click listener once; times of 0 or less does nothing.
            cell(t, row, col).performClick();
        }
    }

    /** String.format in the default locale, as the app formats its grades. */
    static String f(String format, double value) {
        // No Locale is passed, so under pt-BR "%.2f" with 7.5 gives "7,50".
        return String.format(format, value);
    }
}
