/*
 * Tests the Salvar menu and the prompt shown before a new evaluation. Each test opens an
 * evaluation, fills tabs through the TestSupport helpers, saves through the menu and reads the
 * rows back with SigDatabaseHelper. The tests check the stored avaliacao row, its img and
 * contentor rows, the header status text and the unsaved-changes flag. They also check the order
 * in which a save is refused: an unopened tab first, then invalid fields in Qualidade do Pedido,
 * then in Contentores. dialog finds the prompts by fragment tag.
 */
package br.com.selvotor.ssavteccom;

import static br.com.selvotor.ssavteccom.TestSupport.click;
import static br.com.selvotor.ssavteccom.TestSupport.tab;
import static br.com.selvotor.ssavteccom.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.TableLayout;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Menu Salvar: the open evaluation goes into sig.db as one avaliacao row with its contentor and img rows. */
@RunWith(RobolectricTestRunner.class)
public class SaveEvaluationTest {

    private MainActivity activity;

    @Before
    public void openEvaluation() throws Exception {
        activity = TestSupport.openEvaluation();
    }

    /** Stock values for NANICA and PRATA in Qualidade do Pedido. */
    private void fillStock() {
        TableLayout q = tab(activity, 1);
        // Rows 2 and 3 are NANICA and PRATA, and column 2 is the stock value that Qualidade do
        // Pedido needs before a save passes.
        type(q, 2, 2, "7");
        type(q, 3, 2, "4");
    }

    private JSONArray saved() {
        SigDatabaseHelper helper = new SigDatabaseHelper(activity);
        JSONArray rows = helper.getEvaluations(true);
        helper.close();
        // An empty array stands for no stored rows, so callers can always call length().
        return rows == null ? new JSONArray() : rows;
    }

    private void save() {
        shadowOf(activity).clickMenuItem(TextIds.salvar);
        TestSupport.idle();
    }

    @Test
    public void saveFromMenuStoresTheEvaluationRow() throws Exception {
        TestSupport.openAllTabs(activity);
        TableLayout mat = tab(activity, 0);
        type(mat, 2, 1, "3");
        activity.inputField.setText("verde demais");
        fillStock();
        TableLayout cont = tab(activity, 4);
        type(cont, 1, 1, "5");
        type(cont, 1, 2, "5");
        type(cont, 1, 3, "10");
        click(cont, 2, 5, 1);
        TableLayout dop = tab(activity, 5);
        click(dop, 1, 1, 1);
        click(dop, 2, 1, 2);
        click(dop, 3, 1, 3);
        TableLayout doe = tab(activity, 6);
        click(doe, 1, 1, 2);
        click(doe, 2, 1, 1);
        TableLayout gancho = tab(activity, 7);
        click(gancho, 1, 1, 1);
        click(gancho, 3, 1, 1);
        ((MainActivity.StateProvider) activity.getFragmentManager().findFragmentById(TextIds.container))
                .saveState().putString("img", "/fotos/gancho.jpg");
        TableLayout precos = tab(activity, 11);
        type(precos, 1, 1, "4,99");
        type(precos, 1, 2, "2");
        TableLayout nps = tab(activity, 12);
        NewEvaluationTest.radios(nps).getChildAt(9).performClick();
        // The flag must be set before saving for the check after the save to mean anything.
        assertTrue(activity.hasUnsavedChanges());

        save();

        // The first saved avaliacao row gets id 1.
        assertEquals("Dados salvos com sucesso ! id=1", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.hasUnsavedChanges());
        String header = activity.lojaLabel.getText().toString();
        assertTrue(header, header.contains("\u2714 Av. Conclu\u00edda") && !header.contains("Aberta"));
        JSONArray rows = saved();
        assertEquals(1, rows.length());
        JSONObject av = rows.getJSONObject(0);
        String[] d = activity.data.split("/");
        // The activity's date is held as day/month/year and stored as year-month-day.
        assertEquals(d[2] + "-" + d[1] + "-" + d[0], av.getString("data"));
        assertEquals(1001, av.getInt("cliente"));
        assertEquals("3", new JSONObject(av.getString("maturacao")).getJSONObject("NANICA").getString("c1"));
        assertEquals("verde demais", av.getString("mat_obs"));
        JSONObject estoque = new JSONObject(av.getString("estoque"));
        assertEquals(7, estoque.getJSONObject("NANICA").getInt("e"));
        assertEquals(4, estoque.getJSONObject("PRATA").getInt("e"));
        // Each D.O.P. row stores its press count in two bits, row 1 lowest: 1 + 2·4 + 3·16 = 57.
        assertEquals(1 + (2 << 2) + (3 << 4), av.getInt("dop"));
        // The same packing for D.O.E.: 2 presses in row 1 and 1 in row 2 give 2 | 4 = 6.
        assertEquals(2 | 1 << 2, av.getInt("doe"));
        assertEquals(5, new JSONArray(av.getString("gancho_obs")).getJSONObject(0).getInt("itens"));
        // Prices are keyed by fruit name and stored as typed, decimal comma included.
        assertEquals("{\"ABACATE\":[\"4,99\",\"2\"]}", av.getString("precos"));
        assertEquals("8", new JSONObject(av.getString("nps")).getString("r"));
        // One group per contentor, separated by "~".
        assertEquals("11,5,5,10,0~12,0,0,0,1", av.getString("cont"));
        SigDatabaseHelper helper = new SigDatabaseHelper(activity);
        // The photo path put into Gancho's state is stored as an img row tied to avaliacao 1 under
        // tag "gan1".
        Cursor img = helper.getReadableDatabase().rawQuery("SELECT av, tag, img FROM img", null);
        assertTrue(img.moveToFirst());
        assertEquals(1, img.getInt(0));
        assertEquals("gan1", img.getString(1));
        assertEquals("/fotos/gancho.jpg", img.getString(2));
        assertEquals(1, img.getCount());
        img.close();

        // Saving the same evaluation again gives a new id 2.
        save();
        assertEquals("Dados salvos com sucesso ! id=2", ShadowToast.getTextOfLatestToast());
        // Only avaliacao 2 remains, and the one img row and both contentor rows now belong to it.
        assertEquals("2 | 2 | 2,2", DatabaseUtils.stringForQuery(helper.getReadableDatabase(), "SELECT (SELECT GROUP_CONCAT(_id) FROM avaliacao)"
                + "||' | '||(SELECT GROUP_CONCAT(av) FROM img)||' | '||(SELECT GROUP_CONCAT(av) FROM contentor)", null));
        helper.close();
    }

    @Test
    public void saveIsRefusedUntilEveryTabIsOpenedAndValid() throws Exception {
        save();
        // The unopened tab is reported before any field is checked.
        assertEquals("Visualize a aba Qualidade do Pedido antes de salvar", ShadowToast.getTextOfLatestToast());
        TestSupport.openAllTabs(activity);
        save();
        // With all tabs opened, empty stock values make Qualidade do Pedido invalid.
        assertEquals("Campos na aba Qualidade do Pedido inv\u00e1lidos, por favor corrigir.",
                ShadowToast.getTextOfLatestToast());
        fillStock();
        TableLayout cont = tab(activity, 4);
        type(cont, 1, 1, "5");
        type(cont, 1, 2, "5");
        save();
        // Row 1 with two of three values filled still blocks the save.
        assertEquals("Campos na aba Contentores inv\u00e1lidos, por favor corrigir.", ShadowToast.getTextOfLatestToast());
        // A refused save stores nothing, keeps the header open and keeps the unsaved flag.
        assertEquals(0, saved().length());
        assertTrue(activity.lojaLabel.getText().toString().contains("\u2717 Av. Aberta"));
        assertTrue(activity.hasUnsavedChanges());

        // Pressing column 5 in both rows leaves both contentores out, so the save passes.
        click(cont, 1, 5, 1);
        click(cont, 2, 5, 1);
        save();
        assertEquals("11,0,0,0,1~12,0,0,0,1", saved().getJSONObject(0).getString("cont"));
    }

    private AlertDialog dialog(String tag) {
        // The tags must match the ones the activity uses exactly, spelling included.
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " not shown", f != null && f.getDialog() != null && f.getDialog().isShowing());
        return (AlertDialog) f.getDialog();
    }

    private void newEvaluationMenu() {
        shadowOf(activity).clickMenuItem(TextIds.novaAvaliacao);
        TestSupport.idle();
    }

    @Test
    public void unsavedChangesAskBeforeANewEvaluation() throws Exception {
        TestSupport.openAllTabs(activity);
        TableLayout cont = tab(activity, 4);
        click(cont, 1, 5, 1);
        click(cont, 2, 5, 1);
        fillStock();

        newEvaluationMenu();
        AlertDialog question = dialog("questao");
        assertEquals("Os dados foram alterados, deseja salvar ?",
                shadowOf(question).getMessage().toString());
        // The negative button discards the changes without saving and goes on to the
        // new-evaluation dialog.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(0, saved().length());
        // Cancelling the new-evaluation dialog removes its fragment.
        dialog("novaAvalicao").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("novaAvalicao"));

        newEvaluationMenu();
        // The positive button saves first, clears the unsaved flag and still goes on to the
        // new-evaluation dialog.
        dialog("questao").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, saved().length());
        assertFalse(activity.hasUnsavedChanges());
        assertTrue(activity.lojaLabel.getText().toString().contains("\u2714 Av. Conclu\u00edda"));
        dialog("novaAvalicao");
    }
}
