/*
 * Builds MainActivity with default data and checks the nine tab labels in order. It then runs the
 * options-menu callbacks on a blank menu and checks that the menu has four items with salvar
 * hidden.
 */
package br.com.selvotor.ssavteccom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActionBar;
import android.view.Menu;
import android.widget.PopupMenu;

import app.data.TextIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts with its nine fixed tabs, the Maturação table, and Salvar hidden. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithFixedTabsAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Each label is followed by '|', so the expected string ends with one.
            tabs.append(bar.getTabAt(i).getText()).append('|');
        }
        assertEquals("Maturação|Qualidade do Pedido|Climatização|Ruptura|Contentores|D.O.P.|D.O.E.|Preços|NPS|",
                tabs.toString());
        // A PopupMenu with no anchor view supplies an empty Menu, so the activity's callbacks can
        // be called directly.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as the framework does, so visibility set in either callback
        // is seen.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(4, menu.size());
        assertFalse(menu.findItem(TextIds.salvar).isVisible());
    }
}
