package br.com.selvotor.ssavteccom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewEvaluationTest {

    @Test
    public void newEvaluationFromMenuBuildsTheClientsTabs() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        MainActivity activity = TestSupport.start().get();
        TestSupport.newEvaluation(activity);
        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(bar.getTabAt(i).getText()).append('|');
        }
        assertEquals("Maturação|Qualidade do Pedido|Climatização|Ruptura|Contentores|D.O.P.|D.O.E.|"
                + "Gancho 1|Bandeja 1|Vasca 1|Geladeira 1|Preços|NPS|", tabs.toString());
        String header = activity.gradeLabel.getText().toString();
        assertTrue(header, header.contains("LOJA CENTRO") && header.contains("MARIA"));
        TestSupport.openAllTabs(activity);
    }
}
