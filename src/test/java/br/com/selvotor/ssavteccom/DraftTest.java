/*
 * Tests the draft that MainActivity stores as JSON through SigDatabaseHelper's state methods. The
 * first test edits several tabs of a new evaluation and confirms exit through the back key. It
 * then starts a second activity on the same database and checks the selected tab, tab count,
 * observations, cell tags and grades. The other tests check a draft saved before any evaluation,
 * the types loadDraft gives to stored JSON values, and a stored draft that is not JSON.
 */
package br.com.selvotor.ssavteccom;

import static br.com.selvotor.ssavteccom.NewEvaluationTest.radios;
import static br.com.selvotor.ssavteccom.TestSupport.cell;
import static br.com.selvotor.ssavteccom.TestSupport.click;
import static br.com.selvotor.ssavteccom.TestSupport.f;
import static br.com.selvotor.ssavteccom.TestSupport.grade;
import static br.com.selvotor.ssavteccom.TestSupport.tab;
import static br.com.selvotor.ssavteccom.TestSupport.text;
import static br.com.selvotor.ssavteccom.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.TableLayout;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The draft in sig.db's estado table: saved on every change and on exit, read back on start. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    @Test
    public void draftLeftOnExitComesBackInEachTabAfterRestart() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = TestSupport.start();
        MainActivity first = controller.get();
        TestSupport.newEvaluation(first);
        TestSupport.openAllTabs(first);
        type(tab(first, 0), 2, 1, "3");
        click(tab(first, 2), 1, 1, 1);
        first.inputField.setText("obs clima");
        TableLayout t = tab(first, 4);
        type(t, 1, 1, "5");
        type(t, 1, 2, "5");
        type(t, 1, 3, "9");
        click(tab(first, 7), 3, 1, 1);
        radios(tab(first, 12)).getChildAt(9).performClick();
        t = tab(first, 3);
        click(t, 2, 1, 2);
        // The Ruptura click is already in the draft before any saveInstanceState, so changes are
        // saved as they happen.
        assertEquals(2, draft().getJSONObject("tabRupturaEstado").getInt("s2"));
        first.inputField.setText("obs ruptura");
        controller.saveInstanceState(new Bundle());
        // The observation typed afterwards is checked only after saveInstanceState has written the
        // draft.
        assertEquals("obs ruptura", draft().getJSONObject("tabRupturaEstado").getString("obs"));

        // Back returns true: the key is handled by showing the exit confirmation instead of
        // closing.
        assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Encerra a aplicação ?", shadowOf(exit).getMessage().toString());
        // Confirming finishes the activity; the draft left in the database is what the next start
        // reads.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(first.isFinishing());

        MainActivity second = TestSupport.start().get();
        assertEquals(first.lojaLabel.getText().toString(), second.lojaLabel.getText().toString());
        // 13 tabs instead of the nine fixed ones, so the tabs added by the evaluation are rebuilt;
        // index 3 is Ruptura, the last tab used.
        assertEquals(13, second.getActionBar().getTabCount());
        assertEquals(3, second.getActionBar().getSelectedNavigationIndex());
        assertEquals("obs ruptura", second.inputField.getText().toString());
        // The shown fragment is Ruptura, restored with its observation before any tab switch.
        t = (TableLayout) MainActivity.currentFragment.getView().findViewById(TextIds.tabela);
        // Cell tags hold the chosen values as strings: the row 2 choice saved as s2 = 2 comes back
        // as "2", and the untouched row 1 as "0".
        assertEquals("0", cell(t, 1, 1).getTag());
        assertEquals("2", cell(t, 2, 1).getTag());
        assertEquals(f("Nota: %.2f", 0), grade(t));
        // Switching tabs puts that tab's own observation into the shared inputField.
        t = tab(second, 2);
        assertEquals("obs clima", second.inputField.getText().toString());
        assertTrue(((CompoundButton) cell(t, 1, 1)).isChecked());
        assertEquals("1", cell(t, 1, 1).getTag());
        assertEquals("0", cell(t, 2, 1).getTag());
        // This tab's grade label has no "Nota: " prefix.
        assertEquals(f("%.2f", 5), grade(t));
        t = tab(second, 0);
        assertEquals("3", text(t, 2, 1));
        assertEquals(f("Nota: %.2f", 10), grade(t));
        t = tab(second, 4);
        assertEquals("9", text(t, 1, 3));
        // Tabs format grades with one or two decimals, so each expected string uses that tab's
        // format.
        assertEquals(f("Nota: %.1f", 10), grade(t));
        t = tab(second, 7);
        assertTrue(((CompoundButton) cell(t, 3, 1)).isChecked());
        // 10 / 6.0 = 1.666..., which %.02f shows as 1.67.
        assertEquals(f("Nota: %.02f", 10 / 6.0), grade(t));
        assertEquals("Nota: 8", grade(tab(second, 12)));
    }

    @Test
    public void draftIsSavedBeforeAnyEvaluationWithContentoresOpened() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.start();
        // With no evaluation and no seeded data, only Contentores is opened.
        tab(controller.get(), 4);
        controller.saveInstanceState(new Bundle());
        // The saved draft still records the open tab.
        assertEquals(4, draft().getInt("tab"));
    }

    @Test
    public void loadDraftGivesCodesAsLongAndFruitListsAsArrays() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        SigDatabaseHelper helper = new SigDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.saveStateJson("{\"mCodigo\":1001,\"mCodigoPromotor\":72,\"mCodigoPromotor2\":71,"
                + "\"mClienteFrutas\":[\"NANICA\",\"PRATA\"],\"mEntregaFrutas\":[20,30],\"tab\":1,"
                + "\"tabNpsEstado\":{\"r1\":\"7\",\"alterado\":true,\"img_cur\":2}}");
        helper.close();
        MainActivity activity = TestSupport.start().get();
        Bundle draft = activity.loadDraft();
        // Whole-number codes come back as Long, not Integer, so 1001L is compared.
        assertEquals(1001L, draft.get("mCodigo"));
        assertEquals(72L, draft.get("mCodigoPromotor"));
        assertEquals(71L, draft.get("mCodigoPromotor2"));
        // String arrays become String[] and number arrays int[]; the nested object becomes a
        // Bundle holding String, boolean and int values.
        assertArrayEquals(new String[] {"NANICA", "PRATA"}, draft.getStringArray("mClienteFrutas"));
        assertArrayEquals(new int[] {20, 30}, draft.getIntArray("mEntregaFrutas"));
        Bundle nps = draft.getBundle("tabNpsEstado");
        assertEquals("7", nps.getString("r1"));
        assertTrue(nps.getBoolean("alterado"));
        assertEquals(2, nps.getInt("img_cur"));
        // The loaded codes are also applied to the activity's fields, and tab 1 is selected.
        assertEquals(1001L, activity.codigoCliente);
        assertEquals(72L, activity.codigoPromotor);
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        // The 30 from mEntregaFrutas appears in row 3 of tab 1.
        assertEquals("30", text(tab(activity, 1), 3, 1));
    }

    @Test
    public void draftThatIsNotJsonIsReportedAndOnlyTheFixedTabsAreBuilt() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        SigDatabaseHelper helper = new SigDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.saveStateJson("rascunho corrompido");
        helper.close();
        MainActivity activity = TestSupport.start().get();
        String toast = ShadowToast.getTextOfLatestToast();
        // The parse failure is reported as a toast, and only the nine fixed tabs are built.
        assertTrue(toast, toast.startsWith("Falha carregando rascunho: "));
        assertEquals(9, activity.getActionBar().getTabCount());
        // The loading toast does not appear for a draft that fails to parse.
        assertFalse(ShadowToast.showedToast("Carregando rascunho..."));
    }

    private static JSONObject draft() throws Exception {
        SigDatabaseHelper helper = new SigDatabaseHelper(RuntimeEnvironment.getApplication());
        String json = helper.getStateJson();
        helper.close();
        // Throws JSONException if the stored state is not a JSON object.
        return new JSONObject(json);
    }
}
