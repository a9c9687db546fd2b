package br.com.selvotor.ssavteccom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.Colors;
import common.DatabaseHelper;
import common.Ids;
import common.Layouts;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements
        NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener {
    private static final String TAG = "MainActivity";
    private static final int REQUEST_CODE_CAMERA = 100;

    EditText inputField = null;
    private WebView webView;

    static ImageView imageView;
    static JSONObject jData;
    static String currentImagePath = null;

    public static Fragment currentTabFragmentBase;
    static TextView textView;

    String currentValue;
    TextView infoText;
    String[] labels;
    int[] values;
    int currentIndex;
    int totalCount;
    int offset;

    TabListener maturacaoTab;
    TabListener generalTab;
    TabListener clientsTab;
    TabListener climatizacaoTab;
    TabListener contentorTab;
    TabListener disciplinaPromotorTab;
    TabListener disciplinaEntregaTab;
    TabListener[] ganchoTabs;
    TabListener[] bandejaTabs;
    TabListener[] vascaTabs;
    TabListener[] geladeiraTabs;
    TabListener precosTab;
    TabListener npsTab;
    int ganchoQtd;
    int bandejaQtd;
    int vascaQtd;
    int geladeiraQtd;

    public void tiraFoto(View v) {
        // Without camera permission this call only requests it, and no photo is taken. The answer
        // arrives with REQUEST_CODE_CAMERA.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        } else {
            takePhoto();
        }
    }

    public void showNewEvaluationDialog() {
        DialogFragment newFragment = new NovaAvaliacaoDialogFragment();
        newFragment.show(getFragmentManager(), "novaAvalicao");
    }

    public void showQuestionDialog(String questao, String respostas) {
        DialogFragment newFragment = new QuestaoDialogFragment();
        Bundle b = new Bundle();
        // The question text goes under "msg" and the answers under "title". QuestaoDialogFragment
        // reads these keys.
        b.putString("msg", questao);
        b.putString("title", respostas);
        // set the dialog as a new fragment's arguments and set it to show
        newFragment.setArguments(b);
        newFragment.show(getFragmentManager(), "questao");
    }

    long startTime;
    long codigoPromotor2;
    long codigoPromotor;
    /**
     * Only tabs whose fragment already exists are updated. Tabs never opened keep whatever
     * "alterado" their stored state holds. Each tab array must hold at least its Qtd count of
     * entries, and bandeja, vasca and geladeira tabs are cast to TabGanchoEvaluationFragment.
     */
    public void setAllAltered(boolean alterado) {
        Fragment fragment = null;

        fragment = (TabEvaluationFragment)maturacaoTab.f;
        if(fragment!=null)
            ((TabEvaluationFragment)fragment).changed = alterado;
        fragment = (TabFruitEvaluationFragment)clientsTab.f;
        if(fragment!=null)
            ((TabFruitEvaluationFragment)fragment).changed = alterado;
        fragment = (TabImageIdFragment)climatizacaoTab.f ;
        if(fragment!=null)
            ((TabImageIdFragment)fragment).changed = alterado;
        fragment = (TabContentorFragment)contentorTab.f ;
        if(fragment!=null)
            ((TabContentorFragment)fragment).changed = alterado;
        fragment = (TabDisciplinaCheckFragment)disciplinaPromotorTab.f ;
        if(fragment!=null)
            ((TabDisciplinaCheckFragment)fragment).changed = alterado;
        fragment = (TabDisciplinaCheckFragment2)disciplinaEntregaTab.f ;
        if(fragment!=null)
            ((TabDisciplinaCheckFragment2)fragment).changed = alterado;
        for(int i=0;i<ganchoQtd;i++) {
            if(ganchoTabs[i]!=null) {
                fragment = (TabGanchoEvaluationFragment) ganchoTabs[i].f ;
                if (fragment != null)
                    ((TabGanchoEvaluationFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<bandejaQtd;i++) {
            if(bandejaTabs[i]!=null) {
                fragment = (TabGanchoEvaluationFragment) bandejaTabs[i].f ;
                if (fragment != null)
                    ((TabGanchoEvaluationFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<vascaQtd;i++) {
            if(vascaTabs[i]!=null) {
                fragment = (TabGanchoEvaluationFragment) vascaTabs[i].f ;
                if (fragment != null)
                    ((TabGanchoEvaluationFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<geladeiraQtd;i++) {
            if(geladeiraTabs[i]!=null) {
                fragment = (TabGanchoEvaluationFragment) geladeiraTabs[i].f ;
                if (fragment != null)
                    ((TabGanchoEvaluationFragment) fragment).changed = alterado;
            }
        }
        fragment = (TabPriceFragment)precosTab.f ;
        if(fragment!=null)
            ((TabPriceFragment)fragment).changed = alterado;
        fragment = (TabNPSFragment) npsTab.f ;
        if (fragment != null)
            ((TabNPSFragment) fragment).changed = alterado;
    }

    public static interface StateProvider {
        /**
         * Collects the current state of the fragment into a bundle.
         * @return the state, or null if none is available
         */
        public Bundle saveState();
    }

    /**
     * Creates, attaches and detaches a tab's fragment, keeping its state under "estado"
     * in the fragment's arguments and showing its observation and current photo.
     */
    public static class TabListener implements ActionBar.TabListener {
        public Fragment f;
        private final MainActivity activity;
        private final String tag;
        private final Class clazz;
        public final Bundle args;

        public TabListener(MainActivity activity, String tag, Class clazz, Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment current = f;
            // The first selection creates the fragment and places it in the container. Later
            // selections reattach the same instance that onTabUnselected detached, so its
            // arguments, including "estado", survive tab switches.
            if (current == null) {
                f = Fragment.instantiate(activity, clazz.getName());
                if (args != null)
                    f.setArguments(args);
                ft.replace(Ids.container, f, tag);
                Log.d(TAG, "####TabListener - replace " + tag);
            } else if (current.isDetached()) {
                ft.attach(f);
                Log.d(TAG, "####TabListener - attach " + tag + " ok");
            }
            // The photo view and label are reset before the new tab's state is read, so a tab
            // without photos never shows the previous tab's picture. imageView and textView are
            // static and must be set before any tab is selected.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(null);
                }
            });
            textView.setText("nenhuma foto");
            Bundle estado;
            String obs;
            if (f.getArguments() != null && (estado = f.getArguments().getBundle("estado")) != null) {
                obs = estado.getString("obs");
                String img = estado.getString("img");
                if (img != null) {
                    // "img" holds newline-separated photo paths and "img_cur" is a 0-based index,
                    // shown 1-based. Example: "a\nb" with img_cur 1 shows "Foto 2 de 2" and loads
                    // "b". An index past the end updates only the label.
                    String[] photos = img.split("\n");
                    if (photos.length > 0) {
                        int cur = estado.getInt("img_cur", 0);
                        textView.setText("Foto " + (cur + 1) + " de " + photos.length);
                        if (cur < photos.length) {
                            currentImagePath = photos[cur];
                            loadPhoto();
                        }
                    }
                }
            } else {
                obs = "";
            }
            currentTabFragmentBase = f;
            activity.inputField.setText(obs);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (f != null) {
                // Arguments are created if missing so the state bundle has somewhere to live while
                // the fragment is detached.
                if (f.getArguments() == null)
                    f.setArguments(new Bundle());
                Bundle state = ((StateProvider) f).saveState();
                // When the fragment can't produce state, the "estado" from the listener's
                // construction arguments is kept instead.
                if (state == null)
                    state = args.getBundle("estado");
                Log.d(TAG, "onTabUnselected " + tag + " bundle = " + state);
                if (state != null)
                    f.getArguments().putBundle("estado", state);
                ft.detach(f);
                Log.d(TAG, "TabListener - detach " + tag);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Maturation table: one row per fruit with seven criteria, each scored against the
     * ranges of the maturation definition loaded from the database.
     */
    public static class TabEvaluationFragment extends Fragment implements StateProvider {
        View v;
        TableLayout table;

        @Override
        public Bundle saveState() {
            // With no view yet there is nothing to read. The caller then keeps the state already
            // held in its arguments.
            if (table == null)
                return null;

            // Created once and reused on every later save. Observation and photo fields are copied
            // from the arguments' "estado" only on that first save, while the grid keys are
            // overwritten each time.
            if (bundlePreserve == null) {
                bundlePreserve = new Bundle();
                if (getArguments() != null && getArguments().getBundle("estado") != null) {
                    bundlePreserve.putString("obs", getArguments().getBundle("estado").getString("obs"));
                    bundlePreserve.putString("img", getArguments().getBundle("estado").getString("img"));
                    bundlePreserve.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
                }
            }
            Bundle b = bundlePreserve;
            // Fruit rows start at table child 2 and the last child is the total row, so i runs
            // over 1-based fruit numbers and row i sits at child i + 1. With three fruits and
            // three fixed rows, the count is 6 and i = 3, 2, 1 reads children 4, 3, 2. The keys
            // "c<j>_<i>" match those read back in onCreateView.
            for (int i = table.getChildCount() - 3; i >= 1; i--) {
                for (int j = 1; j <= 7; j++) {
                    EditText edit = (EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(j);
                    b.putString("c" + j + "_" + i, edit.getText().toString());
                }
                TextView status = (TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(8);
                b.putString("n_" + i, status.getText().toString());
            }

            TextView status = (TextView) ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0);
            b.putString("nota", status.getText().toString());
            b.putBoolean("alterado", changed);

            return b;
        }

        Bundle bundlePreserve;
        boolean changed = false;

        public void atualizaNotas(){
            if(table==null)
                return;
            DatabaseHelper db = new DatabaseHelper(getActivity());
            // jData is static and shared, so each recalculation replaces it with a fresh read of
            // the maturation definition.
            jData = null;
            try {
                jData = db.getMaturationDef();
            }catch(Exception e){
                e.printStackTrace();
            }
            db.close();
            if(jData==null){
                Toast.makeText(getActivity(), "Tabela de maturação não carregada! Carregue os clientes para carrega-la também.", Toast.LENGTH_LONG).show();
                return;
            }
            float nota = 0;
            int notas = 0;
            for (int i = table.getChildCount() - 3; i >= 1; i--) {
                String txt_frutas = ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(0)).getText().toString();
                String[] notes = new String[7];
                String n1 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(1)).getText().toString();
                String n2 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(2)).getText().toString();
                String n3 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(3)).getText().toString();
                String n4 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(4)).getText().toString();
                String n5 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(5)).getText().toString();
                String n6 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(6)).getText().toString();
                String n7 = ((EditText) ((TableRow) table.getChildAt(i + 1)).getChildAt(7)).getText().toString();
                notes[0] = n1;
                notes[1] = n2;
                notes[2] = n3;
                notes[3] = n4;
                notes[4] = n5;
                notes[5] = n6;
                notes[6] = n7;

                // Fruits missing from the definition fall back to the "OUTRAS" entry. If that is
                // missing too, a toast is shown for each such row and the row's score cell is not
                // updated.
                JSONObject jObjectFrutas = jData.optJSONObject(txt_frutas);
                if(jObjectFrutas==null){
                    jObjectFrutas = jData.optJSONObject("OUTRAS");
                }
                //tabela não preenchida
                if(jObjectFrutas==null){
                    Toast.makeText(getActivity(), "Tabela de maturação não carregada! Carregue os clientes para carrega-la também.", Toast.LENGTH_LONG).show();
                    continue;
                }
                float tmpNota = 0;
                int numeroNotas = 0;

                for(int j=1;j<8;j++) {
                    JSONArray nf = null;
                    nf = jObjectFrutas.optJSONArray("c"+j);
                    try {
                        // Empty or non-numeric text throws here and the criterion is skipped
                        // without being counted. A criterion with a definition and a numeric value
                        // is always counted, even when it falls in no range and so adds zero
                        // points.
                        int val = Integer.parseInt(notes[j-1]);
                        if (nf != null) {
                            numeroNotas++;
                            // Every range [min, max, points] that contains the value adds its
                            // points, so overlapping ranges add up. Example: value 5 matches
                            // [3,6,10] for 10 points, and a second criterion matching nothing adds
                            // 0, so the row scores 10 / 2 = 5.00.
                            for(int k=0;k<nf.length();k++) {
                                JSONArray jObjectFaixas = null;
                                jObjectFaixas = nf.optJSONArray(k);
                                if(jObjectFaixas!=null){
                                    int min,max;
                                    float pontos;
                                    min = jObjectFaixas.getInt(0);
                                    max = jObjectFaixas.getInt(1);
                                    pontos = (float) jObjectFaixas.getInt(2);
                                    if(val >= min && val <= max){
                                        tmpNota+=pontos;
                                    }
                                }
                            }
                        }
                    }catch(Exception e){

                    }
                }
                if(numeroNotas>0) {
                    // The overall grade is the mean of the row scores, counting only rows with at
                    // least one counted criterion. String.format uses the default locale, so the
                    // decimal separator follows the device.
                    nota += tmpNota / numeroNotas;

                    ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(8)).setText(String.format("%.2f", tmpNota / numeroNotas));
                    notas++;
                }
                else{
                    ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(8)).setText("");
                }
            }
            if(notas>0)
                ((TextView)((TableRow) table.getChildAt(table.getChildCount()-1)).getChildAt(0)).setText(String.format("Nota: %.2f", nota/notas));
            else
                ((TextView)((TableRow) table.getChildAt(table.getChildCount()-1)).getChildAt(0)).setText("Não avaliado");
        }

        @Override
        public View onCreateView(LayoutInflater li, ViewGroup container, Bundle b) {

            v = li.inflate(Layouts.content_tab2, container, false);
            table = (TableLayout) v.findViewById(Ids.table1);
            String txt_frutas[];
            if(getArguments()!=null)
                txt_frutas = getArguments().getStringArray("frutas");
            else
                txt_frutas = null;
            Bundle bundle = null;
            if(getArguments()!=null)
                bundle = getArguments().getBundle("estado");
            if (txt_frutas != null) {
                TextWatcher watcher = new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        changed = true;
                        atualizaNotas();
                        ((MainActivity)getActivity()).saveDraft();
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                };

                for (int i = 0; i < txt_frutas.length; i++) {
                    TableRow row3 = (TableRow) li.inflate(Layouts.row3, table, false);
                    TextView txt_frutas1 = (TextView) row3.getChildAt(0);
                    EditText txt_edit1 = (EditText) row3.getChildAt(1);
                    EditText txt_edit2 = (EditText) row3.getChildAt(2);
                    EditText txt_edit3 = (EditText) row3.getChildAt(3);
                    EditText txt_edit4 = (EditText) row3.getChildAt(4);
                    EditText txt_edit5 = (EditText) row3.getChildAt(5);
                    EditText txt_edit6 = (EditText) row3.getChildAt(6);
                    EditText txt_edit7 = (EditText) row3.getChildAt(7);

                    // Odd rows get the grid color to stripe the table.
                    if ((i & 1) != 0)
                        row3.setBackgroundColor(getResources().getColor(Colors.grid));
                    txt_frutas1.setText(txt_frutas[i]);
                    if(bundle!=null) {
                        txt_edit1.setText(bundle.getString("c1_"+(i+1)));
                        txt_edit2.setText(bundle.getString("c2_"+(i+1)));
                        txt_edit3.setText(bundle.getString("c3_"+(i+1)));
                        txt_edit4.setText(bundle.getString("c4_"+(i+1)));
                        txt_edit5.setText(bundle.getString("c5_"+(i+1)));
                        txt_edit6.setText(bundle.getString("c6_"+(i+1)));
                        txt_edit7.setText(bundle.getString("c7_"+(i+1)));
                    }
                    // Watchers are added only after the saved values are set, so restoring a draft
                    // does not mark the tab changed or trigger saveDraft.
                    txt_edit1.addTextChangedListener(watcher);
                    txt_edit2.addTextChangedListener(watcher);
                    txt_edit3.addTextChangedListener(watcher);
                    txt_edit4.addTextChangedListener(watcher);
                    txt_edit5.addTextChangedListener(watcher);
                    txt_edit6.addTextChangedListener(watcher);
                    txt_edit7.addTextChangedListener(watcher);
                    table.addView(row3, i + 2);
                }
            }
            // The changed flag comes from the saved state, because the restore above fired no
            // watcher.
            if(bundle!=null)
                changed = bundle.getBoolean("alterado");
            // Scores are computed once here so restored values show their grades immediately.
            atualizaNotas();
            return v;
        }
    }
}
