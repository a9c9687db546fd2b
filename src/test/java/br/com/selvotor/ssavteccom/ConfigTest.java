/*
 * Tests the Config preference screen against sig.SigServer instances, each on a free port with a
 * JSON data file and the per-test out folder for what it receives. setUp makes AsyncTask work run
 * inline, so the click helper returns only after the network work and its toast, and tearDown
 * stops every server started. Other helpers write string preferences, query sig.db through
 * SigDatabaseHelper, read the data file and store a pending evaluation with photo rows. The tests
 * cover summaries that follow edits, client loading with the cod_ugb filter, sending evaluations
 * and photos, and failure toasts that leave stored data alone.
 */
package br.com.selvotor.ssavteccom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.data.SigDatabaseHelper;
import app.data.TextIds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sig.SigServer;

/** Config: preference summaries, Carrega Clientes and tx_av against the S.I.G. stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static final File DATA = new File("stubs/sig-data.json");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<HttpServer> servers = new ArrayList<>();
    private File out;

    @Before
    public void setUp() throws Exception {
        // Runnable::run executes AsyncTask background work on the calling thread, so a click's
        // request and result handling finish before the toast is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // unreadable file -> null, as on a device
        // SigServer writes received evaluations (avaliacoes.jsonl) and photos (img/) here.
        out = tmp.newFolder("out");
    }

    @After
    public void tearDown() {
        // Stops every server from stub, including a second one started within the same test.
        servers.forEach(s -> s.stop(0));
    }

    private String stub(File data) throws Exception {
        // Port 0 lets the system choose a free port; the URL uses the port actually bound.
        servers.add(SigServer.start(0, data, out));
        return "http://127.0.0.1:" + servers.get(servers.size() - 1).getAddress().getPort() + "/sig/atividades";
    }

    private static void prefs(String... kv) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Takes key and value pairs; prefs("cod_ugb", "") stores an empty string rather than
        // removing the key.
        for (int i = 0; i < kv.length; i += 2) {
            e.putString(kv[i], kv[i + 1]);
        }
        e.commit();
        // Tests assert summaries right after this returns (url1, then url2), so pending work is
        // run here.
        TestSupport.idle();
    }

    private static Config config() {
        return Robolectric.buildActivity(Config.class).setup().get();
    }

    private static String click(Config config, String key) {
        Preference pref = config.findPreference(key);
        // Calls the preference's click listener directly, skipping the screen's own click
        // dispatch.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String db(String what, String rest) {
        // Builds "SELECT what FROM rest"; stringForQuery returns the first column of the first
        // row, so db("COUNT(*)", "img") gives "0" when no photo rows remain.
        return DatabaseUtils.stringForQuery(new SigDatabaseHelper(RuntimeEnvironment.getApplication())
                .getWritableDatabase(), "SELECT " + what + " FROM " + rest, null);
    }

    private static String summary(Config config, String key) {
        return config.findPreference(key).getSummary().toString();
    }

    private static JSONObject data() throws Exception {
        // The same file the default stub serves, so stored tables can be compared with its
        // sections.
        return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8"));
    }

    /** A pending evaluation of client 1001 with one img row (tags t0, t1...) per given text. */
    private static void pendingEvaluation(String... imgs) {
        ContentValues av = new ContentValues();
        av.put("data", "2024-05-10");
        av.put("cliente", 1001);
        ContentValues[] rows = new ContentValues[imgs.length];
        for (int i = 0; i < imgs.length; i++) {
            rows[i] = new ContentValues();
            // Tags run t0, t1, ... in argument order; tests later find rows and received photo
            // files by these tags.
            rows[i].put("tag", "t" + i);
            rows[i].put("img", imgs[i]);
        }
        new SigDatabaseHelper(RuntimeEnvironment.getApplication()).saveEvaluation(av, null, rows);
    }

    private String jpeg() throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(f)) {
            // A real 8x8 JPEG, so it decodes even though invalid image data is not allowed.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void menuOpensConfigWithSummariesFollowingEdits() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        prefs("sig_url", "url1", "cod_ugb", "10", "finalidade_auditoria", "1");
        MainActivity main = TestSupport.start().get();
        shadowOf(main).clickMenuItem(TextIds.configuracao);
        // The menu item starts Config through an intent, and the test builds the activity from
        // that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Config.class.getName(), intent.getComponent().getClassName());
        Config config = Robolectric.buildActivity(Config.class, intent).setup().get();
        assertEquals("url1", summary(config, "sig_url"));
        // finalidade_auditoria "1" shows Coordenador and "2" shows Gerente. cod_ugb shows its
        // value followed by the hint, so an empty value leaves a leading space.
        assertEquals("Coordenador", summary(config, "finalidade_auditoria"));
        assertEquals("10 (Deixe em branco para ignorar esse filtro)", summary(config, "cod_ugb"));
        // The count comes from the stored clients: one after seeding here, three after the load at
        // 568.
        assertEquals("Carrega clientes do S.I.G. (1 carregado)", summary(config, "carrega_clientes"));
        prefs("sig_url", "url2", "cod_ugb", "", "finalidade_auditoria", "2");
        assertEquals("url2", summary(config, "sig_url"));
        assertEquals("Gerente", summary(config, "finalidade_auditoria"));
        assertEquals(" (Deixe em branco para ignorar esse filtro)", summary(config, "cod_ugb"));
    }

    @Test
    public void carregaClientesLoadsClientsTablesAndPromoters() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        prefs("sig_url", stub(DATA));
        Config config = config();
        assertEquals("Clientes carregados com sucesso", click(config, "carrega_clientes"));
        assertEquals("Carrega clientes do S.I.G. (3 carregado)", summary(config, "carrega_clientes"));
        SigDatabaseHelper helper = new SigDatabaseHelper(config);
        assertEquals(3, helper.countClients());
        // Joins five columns of client 1001 with spaces so one query checks them all.
        assertEquals("SUPERMERCADO BOA FRUTA 501 71 1 40", db("nome||' '||cod_cl_cont||' '||promotor||' '"
                + "||geladeira_qtde||' '||comercio_prata_ana", "clientes WHERE codigo=1001"));
        assertEquals("CARLOS PROMOTOR,LUCIA PROMOTORA", db("GROUP_CONCAT(nome)", "promotor"));
        JSONObject data = data();
        // The stored maturation definition and weights must equal the tab_mat and peso objects of
        // the served data.
        assertEquals(data.getJSONObject("tab_mat").toString(), helper.getMaturationDef().toString());
        assertEquals(data.getJSONObject("peso").toString(), helper.getWeights().toString());
    }

    @Test
    public void txAvSendsPendingEvaluationsAndPhotos() throws Exception {
        pendingEvaluation(jpeg());
        prefs("sig_url", stub(DATA));
        Config config = config();
        assertEquals("1 pendente(s) para envio", summary(config, "tx_av"));
        assertEquals("1 avaliações enviada com sucesso", click(config, "tx_av"));
        assertEquals("0 pendente(s) para envio", summary(config, "tx_av"));
        JSONObject av = new JSONObject(new String(Files.readAllBytes(new File(out, "avaliacoes.jsonl").toPath()), "UTF-8"));
        assertEquals(1001, av.getInt("cliente"));
        // No finalidade_auditoria preference was set, so the value sent is 0.
        assertEquals(0, av.getInt("finalidade_auditoria"));
        assertTrue(new File(out, "img/1001_2024-05-10_0_t0_0.jpg").length() > 0);
        // After sending, the evaluation's tx becomes 1 and its photo rows are removed.
        assertEquals("1", db("GROUP_CONCAT(tx)", "avaliacao"));
        assertEquals("0", db("COUNT(*)", "img"));
    }

    @Test
    public void failuresAreReportedAndKeepData() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", x -> {
            // Length 6 is the byte count of "<html>", a body that is not in the expected data
            // format.
            x.sendResponseHeaders(200, 6);
            x.getResponseBody().write("<html>".getBytes("UTF-8"));
            x.close();
        });
        html.start();
        prefs("sig_url", "http://127.0.0.1:" + html.getAddress().getPort() + "/sig");
        Config config = config();
        String toast = click(config, "carrega_clientes");
        assertTrue(toast, toast.startsWith("Falha carregando clientes - ERRO: formato inválido - "));
        // The failed load leaves the seeded client in place.
        assertEquals("1", db("COUNT(*)", "clientes WHERE nome='LOJA CENTRO'"));
        html.stop(0);
        toast = click(config, "carrega_clientes");
        assertTrue(toast, toast.startsWith("Falha carregando clientes - ERRO: falha E/S - "));
        // Nothing is pending at this point, so sending fails before any request.
        assertEquals("Falha enviando avaliações - sem registros", click(config, "tx_av"));

        pendingEvaluation("x");
        prefs("sig_url", stub(DATA), "finalidade_auditoria", "9");
        // An out-of-range finalidade_auditoria stops the send: tx stays 0 and the img row stays.
        assertEquals("Falha enviando avaliações - finalidade_auditoria inválida: 9", click(config, "tx_av"));
        assertEquals("0", db("GROUP_CONCAT(tx)", "avaliacao"));
        assertEquals("t0", db("GROUP_CONCAT(tag)", "img"));
    }

    @Test
    public void loadFiltersByUgbAndSkipsIncompleteClient() throws Exception {
        prefs("sig_url", stub(DATA), "cod_ugb", "20");
        Config config = config();
        click(config, "carrega_clientes");
        // With cod_ugb 20, only client 1003 of the three is stored.
        assertEquals("1003", db("GROUP_CONCAT(codigo)", "clientes"));

        JSONObject data = data();
        // Client 1002 loses its nome, 1003 gets an empty gancho and promoter P9 has a name but no
        // code; all three are then left out.
        data.getJSONObject("clientes").getJSONObject("1002").remove("nome");
        data.getJSONObject("clientes").getJSONObject("1003").put("gancho", "");
        data.getJSONObject("promotor").put("P9", new JSONObject().put("nome", "SEM CODIGO"));
        File copy = tmp.newFile("data.json");
        Files.write(copy.toPath(), data.toString().getBytes("UTF-8"));
        prefs("sig_url", stub(copy), "cod_ugb", "");
        assertEquals("Clientes carregados com sucesso", click(config, "carrega_clientes"));
        // An empty cod_ugb removes the filter, yet only 1001 remains, so a load also replaces
        // clients stored earlier.
        assertEquals("1001", db("GROUP_CONCAT(codigo)", "clientes"));
        assertEquals("CARLOS PROMOTOR,LUCIA PROMOTORA", db("GROUP_CONCAT(nome)", "promotor"));
    }

    @Test
    public void imgRowStaysUntilEveryPhotoIsAccepted() throws Exception {
        String good = jpeg();
        // The second row lists two paths separated by a newline: the readable JPEG and a missing
        // file.
        pendingEvaluation(good, good + "\n" + new File(tmp.getRoot(), "missing.jpg"));
        prefs("sig_url", stub(DATA));
        assertEquals("1 avaliações enviada com sucesso", click(config(), "tx_av"));
        // Row t0 is deleted, but t1 stays because one of its photos was not accepted, even though
        // its readable photo was received.
        assertEquals("t1", db("GROUP_CONCAT(tag)", "img"));
        assertTrue(new File(out, "img/1001_2024-05-10_0_t1_0.jpg").exists());
    }
}
