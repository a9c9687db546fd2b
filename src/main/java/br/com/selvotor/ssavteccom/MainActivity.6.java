package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.SigDatabaseHelper;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity gathers the state of every evaluation tab and writes it as one evaluation,
 * together with its containers and images.
 */
public class MainActivity extends Activity implements
		NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener {

    long codigoCliente;
    long codigoPromotor;
    long codigoPromotor2;

    String data;
    
	/**
	 * These counts bound the loops over the matching tab arrays, so each array must be at least
	 * this long.
	 */
	int bandejaQtd = 0;
	int vascaQtd = 0;
	int geladeiraQtd = 0;
	int ganchoQtd = 0;

	FragmentTabListener maturacaoTab, estoqueTab, rupturaTab;
	FragmentTabListener disciplinaPromotorTab;
	FragmentTabListener climatizacaoTab, contentorTab;
	FragmentTabListener[] ganchoTabs;
	FragmentTabListener[] bandejaTabs;
	FragmentTabListener[] vascaTabs;
	FragmentTabListener[] geladeiraTabs;
	FragmentTabListener disciplinaEntregaTab;
	FragmentTabListener precosTab;
	FragmentTabListener npsTab;

	TextView gradeLabel;
	EditText inputField;
	int selectedIndex;

	String[] produtos;
	int[] codigos;

    /**
     * A tab returns null when it has no live state. The saver then falls back to the bundle from
     * getEstadoSalvo.
     */
    public interface StateProvider {
        Bundle saveState();
    }

    /**
     * Each tab is checked in a fixed order, and the first tab that fails stops the save. The
     * database is written only once, after every tab has passed, so a rejected evaluation stores
     * nothing. The method returns true only when the insert yields an id other than -1.
     */
    public boolean salvarAvaliacao() {
        Integer zero = 0;
        if (data == null || data.length() == 0) {
            Toast.makeText(this, "Data de abertura inv\u00e1lida", Toast.LENGTH_LONG).show();
            return false;
        }
        // A client code of 0 is rejected before any tab is read.
        if (codigoCliente == 0L) {
            Toast.makeText(this, "C\u00f3digo de cliente inv\u00e1lido", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            Vibrator vibrator = (Vibrator) getSystemService("vibrator");
            ContentValues values = new ContentValues();
            LinkedList<ContentValues> imagens = new LinkedList<>();
            String img;

            // date arrives as dd/mm/yyyy and is stored as yyyy-mm-dd
            String[] partes = data.split("/");
            // The date is split on "/" and reversed, so the parts at indexes 0, 1 and 2 become
            // 2-1-0 joined by "-".
            values.put("data", partes[2] + "-" + partes[1] + "-" + partes[0]);
            values.put("cliente", Long.valueOf(codigoCliente));
            // A promoter code of 0 means there is no promoter, and the column is then omitted from
            // the row.
            if (codigoPromotor != 0L) {
                values.put("promotor", Long.valueOf(codigoPromotor));
            }
            if (codigoPromotor2 != 0L) {
                values.put("promotor2", Long.valueOf(codigoPromotor2));
            }

            // saved instance state, loaded only when a tab has no live state
            Bundle estadoSalvo = null;

            // The fragment is null until its tab has been shown at least once, so the user must
            // visit each fixed tab before saving.
            MaturacaoFragment maturacao = (MaturacaoFragment) maturacaoTab.fragment;
            if (maturacao == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle maturacaoState = maturacao.saveState();
            if (maturacaoState == null) {
                // The saved instance state is fetched on first need and reused by the later tabs.
                // If it comes back null, it is asked for again at the next tab that needs it.
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    // The key must match the one this tab's state was stored under in the saved
                    // instance state.
                    maturacaoState = estadoSalvo.getBundle("tabMaturacao2Estado");
                }
            }
            // Two failures are reported differently. A tab never opened gets a vibration and a
            // toast, while an opened tab that has neither live nor saved state gets mostrarAviso.
            if (maturacaoState == null) {
                mostrarAviso("Verifique os dados de Matura\u00e7\u00e3o");
                return false;
            }
            JSONObject maturacaoJson = new JSONObject();
            // Keys are suffixed 1-based by product position, so produtos[2] reads c1_3 through
            // c7_3. The order of produtos must match the numbering used by the tab.
            for (int i = 0; i < produtos.length; i++) {
                int n = i + 1;
                // If building one product's entry fails, the error is printed and that product is
                // simply left out of the JSON.
                try {
                    maturacaoJson.put(produtos[i], new JSONObject()
                            .put("c1", maturacaoState.getString("c1_" + n))
                            .put("c2", maturacaoState.getString("c2_" + n))
                            .put("c3", maturacaoState.getString("c3_" + n))
                            .put("c4", maturacaoState.getString("c4_" + n))
                            .put("c5", maturacaoState.getString("c5_" + n))
                            .put("c6", maturacaoState.getString("c6_" + n))
                            .put("c7", maturacaoState.getString("c7_" + n)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.put("maturacao", maturacaoJson.toString());
            values.put("mat_obs", maturacaoState.getString("obs"));
            img = maturacaoState.getString("img");
            // An image is queued only when its text is non-empty. The tag names the tab it came
            // from.
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "mat");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            EstoqueFragment estoque = (EstoqueFragment) estoqueTab.fragment;
            if (estoque == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle estoqueState = estoque.saveState();
            if (estoqueState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    estoqueState = estadoSalvo.getBundle("tabEstoqueEstado");
                }
            }
            if (estoqueState == null) {
                mostrarAviso("Verifique os dados da Qualidade do Pedido");
                return false;
            }
            JSONObject estoqueJson = new JSONObject();
            // Unlike the other product loops, a missing or non-numeric "e" value aborts the whole
            // save, because Integer.parseInt rejects null and empty text.
            for (int i = 0; i < produtos.length; i++) {
                int n = i + 1;
                try {
                    estoqueJson.put(produtos[i], new JSONObject()
                            .put("e", Integer.parseInt(estoqueState.getString("e" + n)))
                            .put("f", estoqueState.getInt("f" + n)));
                } catch (Exception e) {
                    vibrator.vibrate(500L);
                    Toast.makeText(this, "Campos na aba Qualidade do Pedido inv\u00e1lidos, por favor corrigir.",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            values.put("estoque", estoqueJson.toString());
            values.put("estoque_obs", estoqueState.getString("obs"));
            JSONObject gestaoFruta = new JSONObject();
            // Bundle.getInt returns 0 for a missing key, so gestaoFruta is stored as 0 rather than
            // being left out.
            try {
                gestaoFruta.put("gestaoFruta", estoqueState.getInt("gestaoFruta"));
            } catch (JSONException e) {
                // the value is optional
            }
            values.put("estoque_gf", gestaoFruta.toString());
            img = estoqueState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "est");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            RupturaFragment ruptura = (RupturaFragment) rupturaTab.fragment;
            if (ruptura == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Ruptura antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle rupturaState = ruptura.saveState();
            if (rupturaState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    rupturaState = estadoSalvo.getBundle("tabRupturaEstado");
                }
            }
            if (rupturaState == null) {
                mostrarAviso("Verifique os dados de Ruptura");
                return false;
            }
            JSONObject rupturaJson = new JSONObject();
            for (int i = 0; i < produtos.length; i++) {
                try {
                    // A product whose "s" key is missing is stored as 0.
                    rupturaJson.put(produtos[i], rupturaState.getInt("s" + (i + 1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.put("ruptura", rupturaJson.toString());
            values.put("ruptura_obs", rupturaState.getString("obs"));
            img = rupturaState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "rup");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            ClimatizacaoFragment climatizacao = (ClimatizacaoFragment) climatizacaoTab.fragment;
            if (climatizacao == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Climatiza\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle climatizacaoState = climatizacao.saveState();
            if (climatizacaoState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    climatizacaoState = estadoSalvo.getBundle("tabClimatizacao2Estado");
                }
            }
            if (climatizacaoState == null) {
                mostrarAviso("Verifique os dados de Climatiza\u00e7\u00e3o");
                return false;
            }
            JSONObject climatizacaoJson = new JSONObject();
            for (int i = 0; i < produtos.length; i++) {
                try {
                    climatizacaoJson.put(produtos[i], climatizacaoState.getInt("s" + (i + 1)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.put("climatizacao", climatizacaoJson.toString());
            values.put("climatizacao_obs", climatizacaoState.getString("obs"));
            img = climatizacaoState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "cli");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            DisciplinaPromotorFragment disciplinaPromotor = (DisciplinaPromotorFragment) disciplinaPromotorTab.fragment;
            if (disciplinaPromotor == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba D.O.P. antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            // The answers are packed below as s1 + s2*4 + s3*16, so s1=1, s2=2, s3=3 give 1 + 8 +
            // 48 = 57. Each answer must stay within 0..3, or it spills into the next field and can
            // no longer be told apart.
            Bundle dopState = disciplinaPromotor.saveState();
            if (dopState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    dopState = estadoSalvo.getBundle("tabDisciplinaOperacionalPromotorEstado");
                }
            }
            if (dopState == null) {
                mostrarAviso("Verifique os dados de D.O.P.");
                return false;
            }
            // each answer is packed into its own two-bit field
            values.put("dop", Integer.valueOf(dopState.getInt("s1") + (dopState.getInt("s2") << 2)
                    + (dopState.getInt("s3") << 4)));
            values.put("dop_obs", dopState.getString("obs"));
            img = dopState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "dop");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            DisciplinaEntregaFragment disciplinaEntrega = (DisciplinaEntregaFragment) disciplinaEntregaTab.fragment;
            if (disciplinaEntrega == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba D.O.E. antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle doeState = disciplinaEntrega.saveState();
            if (doeState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    doeState = estadoSalvo.getBundle("tabDisciplinaOperacionalEntregaEstado");
                }
            }
            if (doeState == null) {
                mostrarAviso("Verifique os dados de D.O.E.");
                return false;
            }
            // Because << binds tighter than |, this is s1 | (s2 << 2): s1 in bits 0-1 and s2 in
            // bits 2-3. For example, s1=2 and s2=1 give 2 | 4 = 6. It matches addition only while
            // each answer stays within 0..3.
            values.put("doe", Integer.valueOf(doeState.getInt("s1") | doeState.getInt("s2") << 2));
            values.put("doe_obs", doeState.getString("obs"));
            img = doeState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "doe");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            JSONArray ganchos = new JSONArray();
            // A display tab that was never opened is skipped silently, unlike the fixed tabs. The
            // JSON array can therefore hold fewer entries than ganchoQtd, and an entry's array
            // position need not equal its gancho number. ganchoTabs must have at least ganchoQtd
            // slots.
            for (int i = 0; i < ganchoQtd; i++) {
                FragmentTabListener tab = ganchoTabs[i];
                ExpositorFragment expositor = tab == null ? null : (ExpositorFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = getEstadoSalvo();
                    }
                    if (estadoSalvo != null) {
                        // The saved-state key uses the zero-based i, while the warning text and
                        // the image tag use i + 1.
                        state = estadoSalvo.getBundle("tabGanchoExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    mostrarAviso("Verifique os dados do Gancho " + (i + 1));
                    return false;
                }
                // This is a bitmask of the eight checkboxes, range 0..255. If s1 and s3 are
                // ticked, the result is 1 + 4 = 5.
                int itens = (state.getBoolean("s1") ? 1 : 0) + (state.getBoolean("s2") ? 2 : 0)
                        + (state.getBoolean("s3") ? 4 : 0) + (state.getBoolean("s4") ? 8 : 0)
                        + (state.getBoolean("s5") ? 16 : 0) + (state.getBoolean("s6") ? 32 : 0)
                        + (state.getBoolean("s7") ? 64 : 0) + (state.getBoolean("s8") ? 128 : 0);
                JSONObject item = new JSONObject();
                try {
                    item.put("itens", itens);
                    item.put("nao_av", state.getBoolean("nao_av"));
                    item.put("obs", state.getString("obs"));
                    ganchos.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                img = state.getString("img");
                if (img != null && img.length() > 0) {
                    ContentValues imagem = new ContentValues();
                    imagem.put("tag", "gan" + (i + 1));
                    imagem.put("img", img);
                    imagens.add(imagem);
                }
            }
            // This column always gets 0. The per-display detail is kept as a JSON array in
            // gancho_obs.
            values.put("gancho", zero);
            values.put("gancho_obs", ganchos.toString());

            JSONArray bandejas = new JSONArray();
            // This follows the same rules as the gancho loop: tabs never opened are skipped, and
            // the saved-state key uses the zero-based index.
            for (int i = 0; i < bandejaQtd; i++) {
                FragmentTabListener tab = bandejaTabs[i];
                ExpositorFragment expositor = tab == null ? null : (ExpositorFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = getEstadoSalvo();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabBandejaExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    mostrarAviso("Verifique os dados da Bandeja " + (i + 1));
                    return false;
                }
                int itens = (state.getBoolean("s1") ? 1 : 0) + (state.getBoolean("s2") ? 2 : 0)
                        + (state.getBoolean("s3") ? 4 : 0) + (state.getBoolean("s4") ? 8 : 0)
                        + (state.getBoolean("s5") ? 16 : 0) + (state.getBoolean("s6") ? 32 : 0)
                        + (state.getBoolean("s7") ? 64 : 0) + (state.getBoolean("s8") ? 128 : 0);
                JSONObject item = new JSONObject();
                try {
                    item.put("itens", itens);
                    item.put("nao_av", state.getBoolean("nao_av"));
                    item.put("obs", state.getString("obs"));
                    bandejas.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                img = state.getString("img");
                if (img != null && img.length() > 0) {
                    ContentValues imagem = new ContentValues();
                    imagem.put("tag", "ban" + (i + 1));
                    imagem.put("img", img);
                    imagens.add(imagem);
                }
            }
            // This column always gets 0. The detail goes to bandeja_obs.
            values.put("bandeja", zero);
            values.put("bandeja_obs", bandejas.toString());

            JSONArray vascas = new JSONArray();
            // This follows the same rules as the gancho loop, with vascaQtd bounding vascaTabs.
            for (int i = 0; i < vascaQtd; i++) {
                FragmentTabListener tab = vascaTabs[i];
                ExpositorFragment expositor = tab == null ? null : (ExpositorFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = getEstadoSalvo();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabVascaExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    mostrarAviso("Verifique os dados da Vasca " + (i + 1));
                    return false;
                }
                int itens = (state.getBoolean("s1") ? 1 : 0) + (state.getBoolean("s2") ? 2 : 0)
                        + (state.getBoolean("s3") ? 4 : 0) + (state.getBoolean("s4") ? 8 : 0)
                        + (state.getBoolean("s5") ? 16 : 0) + (state.getBoolean("s6") ? 32 : 0)
                        + (state.getBoolean("s7") ? 64 : 0) + (state.getBoolean("s8") ? 128 : 0);
                JSONObject item = new JSONObject();
                try {
                    item.put("itens", itens);
                    item.put("nao_av", state.getBoolean("nao_av"));
                    item.put("obs", state.getString("obs"));
                    vascas.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                img = state.getString("img");
                if (img != null && img.length() > 0) {
                    ContentValues imagem = new ContentValues();
                    imagem.put("tag", "vas" + (i + 1));
                    imagem.put("img", img);
                    imagens.add(imagem);
                }
            }
            values.put("vasca", zero);
            values.put("vasca_obs", vascas.toString());

            JSONArray geladeiras = new JSONArray();
            // This follows the same rules as the gancho loop, with geladeiraQtd bounding
            // geladeiraTabs.
            for (int i = 0; i < geladeiraQtd; i++) {
                FragmentTabListener tab = geladeiraTabs[i];
                ExpositorFragment expositor = tab == null ? null : (ExpositorFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = getEstadoSalvo();
                    }
                    if (estadoSalvo != null) {
                        // This key has no "Expositor" in it, unlike the other three display kinds.
                        state = estadoSalvo.getBundle("tabGeladeiraEstado" + i);
                    }
                }
                if (state == null) {
                    mostrarAviso("Verifique os dados da Geladeira " + (i + 1));
                    return false;
                }
                int itens = (state.getBoolean("s1") ? 1 : 0) + (state.getBoolean("s2") ? 2 : 0)
                        + (state.getBoolean("s3") ? 4 : 0) + (state.getBoolean("s4") ? 8 : 0)
                        + (state.getBoolean("s5") ? 16 : 0) + (state.getBoolean("s6") ? 32 : 0)
                        + (state.getBoolean("s7") ? 64 : 0) + (state.getBoolean("s8") ? 128 : 0);
                JSONObject item = new JSONObject();
                try {
                    item.put("itens", itens);
                    item.put("nao_av", state.getBoolean("nao_av"));
                    item.put("obs", state.getString("obs"));
                    geladeiras.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                img = state.getString("img");
                if (img != null && img.length() > 0) {
                    ContentValues imagem = new ContentValues();
                    imagem.put("tag", "gel" + (i + 1));
                    imagem.put("img", img);
                    imagens.add(imagem);
                }
            }
            values.put("geladeira", zero);
            values.put("geladeira_obs", geladeiras.toString());

            // This is the only fixed tab whose listener itself may be null. A null listener is
            // treated the same as a tab never opened.
            ContentorFragment contentor = contentorTab == null ? null : (ContentorFragment) contentorTab.fragment;
            if (contentor == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle contentorState = contentor.saveState();
            if (contentorState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    contentorState = estadoSalvo.getBundle("tabContentorEstado");
                }
            }
            values.put("cont_obs", contentorState.getString("obs"));
            JSONObject contExtra = new JSONObject();
            try {
                contExtra.put("contLimpos", contentorState.getInt("contLimpos"));
            } catch (JSONException e) {
                // the value is optional
            }
            values.put("cont_extra", contExtra.toString());
            img = contentorState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "cont");
                imagem.put("img", img);
                imagens.add(imagem);
            }
            // rowCount is 0 when the key is missing, which gives an empty container array. Rows
            // are numbered 1..rowCount in the keys id_n, ed1_n, ed2_n, ed3_n and c_n.
            int rowCount = contentorState.getInt("rowCount");
            ContentValues[] contentores = new ContentValues[rowCount];
            for (int i = 0; i < rowCount; i++) {
                int n = i + 1;
                try {
                    contentores[i] = new ContentValues();
                    // One empty or non-numeric field in any row rejects the whole save, so no
                    // container rows are kept partially.
                    contentores[i].put("contentor", Integer.valueOf(Integer.parseInt(contentorState.getString("id_" + n))));
                    contentores[i].put("loja", Integer.valueOf(Integer.parseInt(contentorState.getString("ed1_" + n))));
                    contentores[i].put("cbordo", Integer.valueOf(Integer.parseInt(contentorState.getString("ed2_" + n))));
                    contentores[i].put("cont_qtd_max",
                            Integer.valueOf(Integer.parseInt(contentorState.getString("ed3_" + n))));
                    // The checkbox is stored as the integer 1 or 0.
                    contentores[i].put("nao_av", Integer.valueOf(contentorState.getBoolean("c_" + n) ? 1 : 0));
                } catch (Exception e) {
                    vibrator.vibrate(500L);
                    Toast.makeText(this, "Campos na aba Contentores inv\u00e1lidos, por favor corrigir.",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            PrecosFragment precos = (PrecosFragment) precosTab.fragment;
            if (precos == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Pre\u00e7os antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle precosState = precos.saveState();
            if (precosState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    precosState = estadoSalvo.getBundle("tabPrecosEstado");
                }
            }
            if (precosState == null) {
                mostrarAviso("Verifique os dados de Pre\u00e7os");
                return false;
            }
            JSONObject precosJson = new JSONObject();
            // A price is stored only when its "p" text is non-empty. It is stored as a two-element
            // array of the price text followed by the matching "o" value.
            for (int i = 0; i < PRECOS_ITENS.length; i++) {
                int n = i + 1;
                try {
                    String preco = precosState.getString("p" + n);
                    if (preco != null && preco.length() != 0) {
                        precosJson.put(PRECOS_ITENS[i], new JSONArray().put(preco).put(precosState.getString("o" + n)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.put("precos", precosJson.toString());

            NpsFragment nps = (NpsFragment) npsTab.fragment;
            if (nps == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba NPS antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle npsState = nps.saveState();
            if (npsState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = getEstadoSalvo();
                }
                if (estadoSalvo != null) {
                    npsState = estadoSalvo.getBundle("tabNpsEstado");
                }
            }
            if (npsState == null) {
                mostrarAviso("Verifique os dados de NPS");
                return false;
            }
            JSONObject npsJson = new JSONObject();
            // Any JSONException here is outside the inner try, so it reaches the outer catch and
            // aborts the save.
            npsJson.put("obs", npsState.getString("obs"));
            img = npsState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "nps");
                imagem.put("img", img);
                imagens.add(imagem);
            }
            try {
                // "r" + 1 yields the key r1, so only this single answer is read. An empty answer
                // leaves "r" out of the JSON.
                String resposta = npsState.getString("r" + 1);
                if (resposta != null && resposta.length() != 0) {
                    npsJson.put("r", resposta);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("nps", npsJson.toString());

            SigDatabaseHelper helper = new SigDatabaseHelper(this);
            // The main row, the container rows and the image rows go in one call. A result of -1
            // means the insert failed.
            long id = helper.insertAvaliacao(values, contentores, imagens.toArray(new ContentValues[0]));
            if (id != -1L) {
                Toast.makeText(this, "Dados salvos com sucesso ! id=" + id, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Falha salvando dados", Toast.LENGTH_LONG).show();
            }
            helper.close();
            return id != -1L;
        } catch (Throwable t) {
            mostrarErro(t);
            return false;
        }
    }
}
