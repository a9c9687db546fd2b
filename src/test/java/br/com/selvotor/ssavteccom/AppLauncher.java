/*
 * Launches the app for viewing, run as a Robolectric test. It starts sig.SigServer on port 7474
 * with stubs/sig-data.json, writing what it receives to stubs/received, and points the sig_url
 * preference at it. It then builds MainActivity through setup and prints the title, every tab
 * label and the row count of the shown tab's table.
 */
package br.com.selvotor.ssavteccom;

import android.app.ActionBar;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the S.I.G. stand-in on 127.0.0.1:7474, points sig_url at it, creates
 * MainActivity in Robolectric as Android would, sets it going and prints the tabs it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        HttpServer server = sig.SigServer.start(7474, new File("stubs/sig-data.json"), new File("stubs/received"));
        try {
            // commit writes synchronously, so the URL is stored before the activity is built.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("sig_url", "http://127.0.0.1:7474/sig/atividades").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ActionBar bar = activity.getActionBar();
            System.out.println(activity.getTitle() + " started; S.I.G. stand-in on http://127.0.0.1:7474/");
            for (int i = 0; i < bar.getTabCount(); i++) {
                System.out.println("tab " + (i + 1) + ": " + bar.getTabAt(i).getText());
            }
            System.out.println("shown: " + bar.getSelectedTab().getText() + ", a table of "
                    + ((MainActivity.TabEvaluationFragment) MainActivity.currentFragment).table.getChildCount() + " rows");
        } finally {
            // Stopping in finally frees the fixed port 7474, which ContentoresLoadTest also binds.
            server.stop(0);
        }
    }
}
