package br.com.selvotor.ssavteccom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.data.ButtonIds;
import app.data.ImageIds;
import app.data.MenuIds;
import app.data.SigDatabaseHelper;
import app.data.TextIds;
import app.data.ToolbarIds;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements QuestaoDialogFragment.QuestaoListener, NovaAvaliacaoDialogFragment.NovaAvaliacaoListener {

    FragmentTab maturacaoTab, estoqueTab, clientsTab, disciplinaPromotorTab, climatizacaoTab, disciplinaEntregaTab,
            contentorTab, precosTab, npsTab;
    FragmentTab[] ganchoTabs, bandejaTabs, vascaTabs, geladeiraTabs;

    String data;
    long codigoPromotor, codigoPromotor2, startTime;
    String clienteInfo, promotorNome, promotorNome2;
    int ganchoQtd, bandejaQtd, vascaQtd, geladeiraQtd;
    int selectedIndex, columnCount, cellCount;
    String[] fruitNames2;
    int[] entregaFrutas;

    TextView gradeLabel;

    static ImageView photoView;
    static TextView infoText;
    String clienteContentores, clientCode;
    static String currentImagePath;
    public static Fragment currentFragment;
    EditText inputField;

    private WebView webView;

    /** Implemented by tab fragments that expose their editable state. */
    public interface StateProvider {
        Bundle saveState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The draft is persisted to the database on every state save, not only kept in the
        // instance bundle.
        saveDraft();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 is the camera permission. An empty result array means the request was
        // cancelled and is treated like a denial.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // Permissão negada, exibir mensagem
                Toast.makeText(this, "Permissão de câmera negada", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every tab is created with its arguments in place before it is added, and a saved state is
     * attached under "estado" when savedState is given. savedState may be null, in which case
     * every tab starts empty.
     */
    public void createTabs(final Bundle savedState) {
        final ActionBar bar = getActionBar();

        Log.d("MainActivity", "MainActivity createTabs");

        // MATURACAO
        Bundle b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabMaturacao2Estado"));
        maturacaoTab = new FragmentTab(this, "maturacao", EvaluationFragment.class, b);
        bar.addTab(bar.newTab().setText("Maturação").setTabListener(maturacaoTab));

        // ESTOQUE
        b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        b.putIntArray("entrega", entregaFrutas);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabEstoqueEstado"));
        estoqueTab = new FragmentTab(this, "estoque", FruitDeliveryFragment.class, b);
        bar.addTab(bar.newTab().setText("Qualidade do Pedido").setTabListener(estoqueTab));

        // CLIMATIZACAO
        b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabClimatizacaoEstado"));
        // clientsTab holds the Climatização tab and climatizacaoTab holds the Ruptura tab. The
        // field names do not match the tab labels.
        clientsTab = new FragmentTab(this, "climatizacao", FruitCheckFragment.class, b);
        bar.addTab(bar.newTab().setText("Climatização").setTabListener(clientsTab));

        // RUPTURA
        b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabRupturaEstado"));
        climatizacaoTab = new FragmentTab(this, "ruptura", ClientsTabFragment.class, b);
        bar.addTab(bar.newTab().setText("Ruptura").setTabListener(climatizacaoTab));

        // CONTENTORES
        b = new Bundle();
        b.putString("cont", clienteContentores);
        b.putString("controle", clientCode);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabContentorEstado"));
        contentorTab = new FragmentTab(this, "contentores", ContainerFragment.class, b);
        bar.addTab(bar.newTab().setText("Contentores").setTabListener(contentorTab));

        // PROMOTOR
        b = new Bundle();
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabDisciplinaOperacionalPromotorEstado"));
        disciplinaPromotorTab = new FragmentTab(this, "promotor", FruitSummaryFragment.class, b);
        bar.addTab(bar.newTab().setText("D.O.P.").setTabListener(disciplinaPromotorTab));

        // ENTREGA
        b = new Bundle();
        if (savedState != null) {
            b.putBundle("estado", savedState.getBundle("tabDisciplinaOperacionalEntregaEstado"));
        }
        disciplinaEntregaTab = new FragmentTab(this, "entrega", QuestionsTabFragment.class, b);
        bar.addTab(bar.newTab().setText("D.O.E.").setTabListener(disciplinaEntregaTab));


        // EXPOSITORES
        if (data != null) {
            gradeLabel.setText(Html.fromHtml(clienteInfo));
            gradeLabel.setTextColor(getResources().getColor(ImageIds.secondId));

            if(ganchoQtd > 0) {
                ganchoTabs = new FragmentTab[ganchoQtd];
                for (int i = 0; i < ganchoQtd; i++) {
                    b = new Bundle();
                    b.putString("tit", "Expositor Gancho " + (i + 1));
                    // Each repeated tab finds its state under its 0-based position, e.g.
                    // "tabGanchoExpositorEstado0" for "Gancho 1". A null bundle is stored when
                    // there is no saved state.
                    b.putBundle("estado", savedState != null ? savedState.getBundle("tabGanchoExpositorEstado" + i) : null);
                    ganchoTabs[i] = new FragmentTab(this, "gancho", GroupTableFragment.class, b);
                    bar.addTab(bar.newTab().setText("Gancho " + (i + 1)).setTabListener(ganchoTabs[i]));
                }
            }

            if(bandejaQtd > 0) {
                bandejaTabs = new FragmentTab[bandejaQtd];
                for (int i = 0; i < bandejaQtd; i++) {
                    b = new Bundle();
                    b.putString("tit", "Expositor Bandeja " + (i + 1));
                    b.putBundle("estado", savedState != null ? savedState.getBundle("tabBandejaExpositorEstado" + i) : null);
                    bandejaTabs[i] = new FragmentTab(this, "bandeja", GroupTableFragment.class, b);
                    bar.addTab(bar.newTab().setText("Bandeja " + (i + 1)).setTabListener(bandejaTabs[i]));
                }
            }

            if(vascaQtd > 0) {
                vascaTabs = new FragmentTab[vascaQtd];
                for (int i = 0; i < vascaQtd; i++) {
                    b = new Bundle();
                    b.putString("tit", "Expositor Vasca " + (i + 1));
                    b.putBundle("estado", savedState != null ? savedState.getBundle("tabVascaExpositorEstado" + i) : null);
                    vascaTabs[i] = new FragmentTab(this, "vasca", GroupTableFragment.class, b);
                    bar.addTab(bar.newTab().setText("Vasca " + (i + 1)).setTabListener(vascaTabs[i]));
                }
            }

            if(geladeiraQtd > 0) {
                geladeiraTabs = new FragmentTab[geladeiraQtd];
                for (int i = 0; i < geladeiraQtd; i++) {
                    b = new Bundle();
                    b.putString("tit", "Geladeira " + (i + 1));
                    b.putBundle("estado", savedState != null ? savedState.getBundle("tabGeladeiraEstado" + i) : null);
                    geladeiraTabs[i] = new FragmentTab(this, "geladeira", GroupTableFragment.class, b);
                    bar.addTab(bar.newTab().setText("Geladeira " + (i + 1)).setTabListener(geladeiraTabs[i]));
                }
            }
        }

        b = new Bundle();
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabPrecosEstado"));
        precosTab = new FragmentTab(this, "precos", ReportTabFragment.class, b);
        bar.addTab(bar.newTab().setText("Preços").setTabListener(precosTab));

        b = new Bundle();
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabNpsEstado"));
        npsTab = new FragmentTab(this, "nps", RadioScaleFragment.class, b);
        bar.addTab(bar.newTab().setText("NPS").setTabListener(npsTab));

        // The saved "tab" index counts tabs in the order they are added. The expositor tabs come
        // before Preços and NPS and their number depends on the four quantities, so the index
        // points to the same tab only if data and the quantities match the saved draft.
        if (savedState != null)
            bar.setSelectedNavigationItem(savedState.getInt("tab", 0));
    }

    public void maturacaoAjuda(View view) {
        WebView a = new WebView(this);

        // The base URL makes the relative img sources resolve inside assets/images.
        a.loadDataWithBaseURL(
                "file:///android_asset/images/",
                "<html>\t" +
                        "<body>\t\t" +
                        "<img src='mat_banana_min.jpg' width='400' height='400' style='object-fit: contain;' />\t\t" +
                        "<div align='center'>\t\t\t" +
                        "<h2>Identificação Visual das Unidades de Produção - Cajuapara</h2>\t\t\t" +
                        "<div align='center' style='display:inline-block;width:110px;'>\t\t\t\t" +
                        "<h3 align='center'>Unidade 09</h3>\t\t\t\t" +
                        "<img src='selo_u09.png' width='100' height='100' style='object-fit: contain;' />\t\t\t" +
                        "</div>\t\t\t" +
                        "<div align='center' style='display:inline-block;width:110px;'>\t\t\t\t" +
                        "<h3 align='center'>Unidade 10</h3>\t\t\t\t" +
                        "<img src='selo_u10.png' width='100' height='100' style='object-fit: contain;' />\t\t\t" +
                        "</div>\t\t\t" +
                        "<div align='center' style='display:inline-block;width:110px;'>\t\t\t\t" +
                        "<h3 align='center'>Unidade 11</h3>\t\t\t\t" +
                        "<img src='selo_u11.png' width='100' height='100' style='object-fit: contain;' />\t\t\t" +
                        "</div>\t\t\t" +
                        "<div align='center' style='display:inline-block;width:110px;'>\t\t\t\t" +
                        "<h3 align='center'>Unidade 12</h3>\t\t\t\t" +
                        "<img src='selo_u12.png' width='100' height='100' style='object-fit: contain;' />\t\t\t" +
                        "</div>\t\t" +
                        "</div>\t\t" +
                        "<img src='mat_mamao.png' width='400' height='400' style='object-fit: contain;' />\t" +
                        "</body>" +
                        "</html>",
                "text/HTML",
                "UTF-8", null);
        new AlertDialog.Builder(this).setTitle("Ajuda Maturação").setView(a).show();
    }

    public Bundle loadDraft() {
        SigDatabaseHelper dbHelper = new SigDatabaseHelper(this);
        String rawJson = dbHelper.getStateJson();
        dbHelper.close();
        if (rawJson != null) {
            Log.d("Av. Tec", rawJson);
            try {
                JSONObject jsonObject = new JSONObject(rawJson);
                Log.d("####estadoCarrega", jsonObject.toString());
                Iterator<String> keys = jsonObject.keys();
                Bundle estado = new Bundle();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Log.d("Av. Tec", "iterando " + key);
                    // These keys get fixed types because org.json gives a small number back as
                    // Integer. A code such as 12345 would be stored with putInt, and getLong in
                    // onCreate would then return 0.
                    if(key.equals("mClienteFrutas")) {
                        // mClienteFrutas comes back as a String[] and mEntregaFrutas as an int[].
                        // Any other JSON array falls through to toString and is stored as its JSON
                        // text.
                        JSONArray jsonBools = jsonObject.getJSONArray(key);
                        String[] cfAux = new String[jsonBools.length()];

                        for(int i = 0; i < jsonBools.length(); i++) {
                            cfAux[i] = jsonBools.getString(i);
                        }

                        estado.putStringArray(key, cfAux);

                    }else if(key.equals("mEntregaFrutas")){
                        JSONArray jsonBools = jsonObject.getJSONArray(key);
                        int[] efAux = new int[jsonBools.length()];

                        for(int i = 0; i < jsonBools.length(); i++) {
                            efAux[i] = jsonBools.getInt(i);
                        }

                        estado.putIntArray(key, efAux);
                    }else if(key.equals("mCodigo")) {
                        estado.putLong(key, jsonObject.getLong(key));
                    }else if(key.equals("mCodigoPromotor")) {
                        estado.putLong(key, jsonObject.getLong(key));
                    }else if(key.equals("mCodigoPromotor2")) {
                        estado.putLong(key, jsonObject.getLong(key));
                    }else {
                        Object value = jsonObject.get(key);
                        if (value instanceof Integer) {
                            estado.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            estado.putLong(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            estado.putBoolean(key, (Boolean) value);
                        } else if(value instanceof JSONObject) {
                            // Nested objects are turned into a Bundle one level deep only. Deeper
                            // objects, arrays and decimal numbers are stored as their text.
                            JSONObject o1 = ((JSONObject)value);
                            Iterator<String> keys1 = o1.keys();
                            Bundle estado1 = new Bundle();
                            while (keys1.hasNext()) {
                                String key1 = keys1.next();
                                Object value1 = o1.get(key1);
                                if (value1 instanceof Integer) {
                                    estado1.putInt(key1, (Integer) value1);
                                } else if (value1 instanceof Long) {
                                    estado1.putLong(key1, (Long) value1);
                                } else if (value1 instanceof Boolean) {
                                    estado1.putBoolean(key1, (Boolean) value1);
                                } else {
                                    estado1.putString(key1, value1.toString());
                                }
                            }
                            estado.putBundle(key, estado1);
                        } else {
                            estado.putString(key, value.toString());
                        }
                    }
                }
                return estado;
            } catch (JSONException e) {
                Toast.makeText(this, "Falha carregando rascunho: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Returns null both when there is no draft and when parsing fails. On a parse error the
        // keys read so far are dropped.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for request code 1 with RESULT_OK, so a cancelled capture leaves the image
        // list and orientation untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_OK) {
                if (currentFragment != null) {
                    // currentFragment must implement StateProvider or this cast throws. The edits
                    // below go into the bundle that saveState returns, so they reach the fragment
                    // only if that bundle is its own state object.
                    Bundle bundle = ((StateProvider)currentFragment).saveState();
                    if (bundle != null) {
                        int pos = bundle.getInt("img_cur", 0);
                        String path = bundle.getString("img");
                        String[] paths;
                        // The "img" entry holds every photo path in one string, joined by
                        // newlines. With no entry, a one-slot array is used, so slot 0 takes the
                        // new photo.
                        if (path != null)
                            paths = path.split("\n");
                        else
                            paths = new String[] {path };
                        // When "img_cur" equals the number of stored paths, the array grows by one
                        // and the photo is appended. For example, "a\nb" with img_cur 2 becomes
                        // "a\nb\new" and shows "Foto 3 de 3". The index must not be more than one
                        // past the end.
                        if (pos >= paths.length) {
                            paths = Arrays.copyOf(paths, paths.length + 1);
                            paths[pos] = currentImagePath;
                        } else
                            paths[pos] = currentImagePath;
                        {
                            StringBuilder b = new StringBuilder();
                            for (String p: paths) {
                                b.append(p).append("\n");
                            }
                            // Drops the trailing newline so a later split gives no empty last
                            // entry. paths always has at least one element, so the builder is
                            // never empty here.
                            b.deleteCharAt(b.length() - 1);
                            bundle.putString("img", b.toString());
                        }
                        infoText.setText("Foto " + (pos + 1) + " de " + paths.length);
                    }
                }
                loadPhoto();
            }
            setSensorOrientation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "passo 1");
        setContentView(ButtonIds.firstButtonId);

        gradeLabel = (TextView) findViewById(TextIds.progressMessage);
        inputField = (EditText) findViewById(TextIds.eighthTextId);
        photoView = (ImageView) findViewById(TextIds.seventhTextId);
        infoText = (TextView) findViewById(TextIds.fifteenthTextId);
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                Bundle b;
                // Every edit copies the whole note into the current fragment's "obs" entry. With
                // no current fragment, or a null state, the text is not stored.
                if (currentFragment != null && (b = ((StateProvider)currentFragment).saveState()) != null)
                    b.putString("obs", s.toString());
            }
        };
        inputField.addTextChangedListener(tw);

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        try {
            // Without a draft, all fields keep their defaults. data stays null, so only the fixed
            // tabs are built and the save menu item stays hidden.
            Bundle estado = loadDraft();

            if (estado != null) {
                Toast.makeText(this, "Carregando rascunho...", Toast.LENGTH_SHORT).show();
                codigoPromotor = estado.getLong("mCodigoPromotor");
                promotorNome = estado.getString("mPromotorNome");
                codigoPromotor2 = estado.getLong("mCodigoPromotor2");
                promotorNome2 = estado.getString("mPromotorNome2");
                data = estado.getString("mData");
                startTime = estado.getLong("mCodigo");
                clienteInfo = estado.getString("mClienteInfo");
                ganchoQtd = estado.getInt("mGanchoQtd");
                bandejaQtd = estado.getInt("mBandejaQtd");
                vascaQtd = estado.getInt("mVascaQtd");
                geladeiraQtd = estado.getInt("mGeladeiraQtd");
                clienteContentores = estado.getString("mClienteContentores");
                clientCode = estado.getString("mClienteCodControleCont");
                fruitNames2 = estado.getStringArray("mClienteFrutas");
                entregaFrutas = estado.getIntArray("mEntregaFrutas");
                // The draft keys mEntregaPrata, mEntregaNanica and mEntregaOutros fill
                // selectedIndex, columnCount and cellCount, in that order.
                selectedIndex = estado.getInt("mEntregaPrata");
                columnCount = estado.getInt("mEntregaNanica");
                cellCount = estado.getInt("mEntregaOutros");
            }
            createTabs(estado);
        } catch (java.lang.Throwable t) {
            showError(t);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menuId, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 keeps a held key from stacking several dialogs. Returning true consumes
        // the key, so the activity closes only through OK, which saves the draft first.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Encerra a aplicação ?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ToolbarIds.toolbarId)
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            saveDraft();
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == TextIds.thirdTextId) {
            startActivity(new Intent(this, Config.class));
            return true;
        } else if (id == TextIds.firstTextId) {
            // A new evaluation is offered directly unless one is loaded with unsaved changes, in
            // which case the user is first asked to save.
            if (data != null && hasUnsavedChanges()) {
                showQuestionDialog("Os dados foram alterados, deseja salvar ?", "Salvar Dados");
            } else {
                showNewEvaluationDialog();
            }
            return true;
        } else if (id == TextIds.secondTextId) {
            // After a successful save, the change flags are cleared and the open-evaluation marker
            // in the header HTML is swapped for the finished one. If clienteInfo lacks the marker,
            // the text is unchanged.
            if (save()) {
                setAllAltered(false);
                clienteInfo = clienteInfo.replace("✗ Av. Aberta", "✔ Av. Concluída");
                gradeLabel.setText(Html.fromHtml(clienteInfo));
            }
            return true;
        } else if(id == TextIds.fourthTextId){
            buildReport();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item is only shown while an evaluation is loaded.
        menu.findItem(TextIds.secondTextId).setVisible(data != null);
        return true;
    }


}
