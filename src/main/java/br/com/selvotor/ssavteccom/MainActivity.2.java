package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.SigDatabaseHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements NovaAvaliacaoDialog.NovaAvaliacaoListener, QuestaoDialog.QuestaoListener {
	FragmentTab ganchoTabs[], bandejaTabs[], vascaTabs[], geladeiraTabs[], climatizacaoTab, maturacaoTab, estoqueTab, clientsTab, contentorTab, disciplinaPromotorTab, disciplinaEntregaTab;

	EditText inputField;
	private WebView webView;
	int gradeIndex, ganchoQtd, bandejaQtd, vascaQtd, geladeiraQtd, entregaFrutas[];
	String clienteInfo;
	TextView gradeLabel;

	String fruitNames2[];

	// Implemented by every evaluation tab; returns the tab's current values, or null if not available
	public interface StateSaver {
		Bundle saveState();
	}

	// Builds the evaluation report as HTML in an off-screen WebView, which is printed once loaded
	private void buildReport(){
		final WebView tempView = new WebView(this);
		tempView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("MainActivity", "page finished loading " + url);
				printWebView(view);
				webView = null;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		tempView.getSettings().setAllowFileAccess(true);
		tempView.getSettings().setAllowFileAccessFromFileURLs(true);
		tempView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		EvaluationFragment f = (EvaluationFragment) maturacaoTab.fragment;
		if(f == null){
			Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle b = f.saveState();
		if(b == null){
			Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		String table = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>FRUTA</th><th>C1</th><th>C2</th><th>C3</th><th>C4</th><th>C5</th><th>C6</th><th>C7</th><th>NOTA</th></tr></thead><tbody>";
		for(int i = 0; i < fruitNames2.length; i++)
			table += "<tr><td>"+fruitNames2[i]+"</td><td align='center'>"+b.getString("c1_" + (i+1))+"</td><td align='center'>"+b.getString("c2_" + (i+1))+"</td><td align='center'>"+b.getString("c3_" + (i+1))+"</td><td align='center'>"+b.getString("c4_" + (i+1))+"</td><td align='center'>"+b.getString("c5_" + (i+1))+"</td><td align='center'>"+b.getString("c6_" + (i+1))+"</td><td align='center'>"+b.getString("c7_" + (i+1))+"</td><td align='center'>"+b.getString("n_" + (i+1))+"</td></tr>";
		String observacao = b.getString("obs");
		if(observacao == null)
			observacao = "";
		table += "<tr><td colspan='9' align='center'><b>"+b.getString("nota")+"</b></td></tr></tbody></table><b>Observa\u00e7\u00f5es:</b> " + observacao;
		String images = b.getString("img");
		if(images != null && images.length() > 0){
			table += "<div>";
			String array[] = images.split("\n");
			for(int i = 0; i < array.length; i++)
				table += "<img src='file://" + array[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			table += "</div>";
		}

		DeliveryFragment d = (DeliveryFragment) estoqueTab.fragment;
		if(d == null){
			Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle c = d.saveState();
		if(c == null){
			Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		int daaFrutas = c.getInt("gestaoFruta");
		String daa = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><td colspan='3'>Gest\u00e3o da Fruta atendeu todos os pedidos</td><td align='center'>"+(daaFrutas == 2 ? "N\u00c3O AVALIADO" : (daaFrutas & 1) != 0 ? "OK" : "NOK")
				+ "</td></tr><tr><th>FRUTA</th><th>ENTREGA</th><th>ESTOQUE</th><th>QUALIDADE PEDIDO</th></tr></thead><tbody>";
		for(int i = 0; i < fruitNames2.length; i++){
			int daaStatus = c.getInt("s" + (i+1));
			daa += "<tr><td>" + fruitNames2[i] + "</td><td align='center'>" + entregaFrutas[i] + "</td><td align='center'>" + c.getString("e" + (i+1))
					+ "</td><td align='center'>" + (daaStatus == 2 ? "N\u00c3O AVALIADO" : (daaStatus & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
		}

		observacao = c.getString("obs");
		if(observacao == null)
			observacao = "";
		daa += "<tr><td colspan='4' align='center'><b>"+c.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = c.getString("img");
		if(images != null && images.length() > 0){
			daa += "<div>";
			String array[] = images.split("\n");
			for(int i = 0; i < array.length; i++)
				daa += "<img src='file://" + array[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			daa += "</div>";
		}

		ClimatizacaoFragment cf = (ClimatizacaoFragment) clientsTab.fragment;
		if(cf == null){
			Toast.makeText(this, "Visualize a aba Climatiza\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle cb = cf.saveState();
		if(cb == null){
			Toast.makeText(this, "Visualize a aba Climatiza\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		String clima = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>FRUTA</th><th>CLIMATIZA\u00c7\u00c3O</th></tr></thead><tbody>";
		for(int i = 0; i < fruitNames2.length; i++){
			int ratuStatus = cb.getInt("s" + (i+1));
			clima += "<tr><td>" + fruitNames2[i] + "</td><td align='center'>" + (ratuStatus == 2 ? "N\u00c3O AVALIADO" : (ratuStatus & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
		}
		observacao = cb.getString("obs");
		if(observacao == null)
			observacao = "";
		clima += "<tr><td colspan='2' align='center'><b>"+cb.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = cb.getString("img");
		if(images != null && images.length() > 0){
			clima += "<div>";
			String array[] = images.split("\n");
			for(int i = 0; i < array.length; i++)
				clima += "<img src='file://" + array[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			clima += "</div>";
		}

		RupturaFragment rf = (RupturaFragment) climatizacaoTab.fragment;
		if(rf == null){
			Toast.makeText(this, "Visualize a aba Ruptura antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle rb = rf.saveState();
		if(rb == null){
			Toast.makeText(this, "Visualize a aba Ruptura antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		String ratu = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>FRUTA</th><th>RUPTURA</th></tr></thead><tbody>";
		for(int i = 0; i < fruitNames2.length; i++){
			int ratuStatus = rb.getInt("s" + (i+1));
			ratu += "<tr><td>" + fruitNames2[i] + "</td><td align='center'>" + (ratuStatus == 2 ? "N\u00c3O AVALIADO" : (ratuStatus & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
		}
		observacao = rb.getString("obs");
		if(observacao == null)
			observacao = "";
		ratu += "<tr><td colspan='2' align='center'><b>"+rb.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = rb.getString("img");
		if(images != null && images.length() > 0){
			ratu += "<div>";
			String array[] = images.split("\n");
			for(int i = 0; i < array.length; i++)
				ratu += "<img src='file://" + array[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			ratu += "</div>";
		}

		ContainerFragment ctb = (ContainerFragment) (contentorTab == null ? null : contentorTab.fragment);
		if(ctb == null){
			Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle e = ctb.saveState();
		if(e == null){
			Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		int rowCount = e.getInt("rowCount");
		String contentores = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>CONTENTORES</th><th>LOJA</th><th>CAD. BORDO</th><th>Estoque Max.</th><th>OK / NOK</th></tr></thead><tbody>";
		try{
			for(int i = 0; i < rowCount; i++){
				int v1 = Integer.parseInt(e.getString("ed1_" + (i+1))), v2 = Integer.parseInt(e.getString("ed2_" + (i+1))), v3 = Integer.parseInt(e.getString("ed3_" + (i+1)));
				boolean c1 = e.getBoolean("c_" + (i+1));
				String status1;
				if(v1 == v2 && (c1 || v1 <= v3))
					status1 = "OK";
				else
					status1 = "NOK";
				if(c1)
					status1 += " (N\u00e3o avaliado)";
				contentores += "<tr><td>" + e.getString("cont_" + (i+1)) + "</td><td align='center'>"+v1+"</td><td align='center'>"+v2+"</td><td align='center'>"+v3+"</td><td align='center'>"+status1+"</td></tr>";
			}
			int daaContentores = e.getInt("contLimpos");
			contentores += "<tr><td colspan='4'>Contentores Limpos</td><td align='center'>" + (daaContentores == 2 ? "N\u00c3O AVALIADO" : (daaContentores & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
		}catch(Exception err){
			Toast.makeText(this, "Campos na aba Contentores inv\u00e1lidos, por favor corrigir.", Toast.LENGTH_LONG).show();
			return;
		}
		images = e.getString("img");
		if(images != null && images.length() > 0){
			contentores += "<div>";
			String arr[] = images.split("\n");
			for(int i = 0; i < arr.length; i++)
				contentores += "<img src='file://" + arr[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			contentores += "</div>";
		}
		observacao = e.getString("obs");
		if(observacao == null)
			observacao = "";
		contentores += "<tr><td colspan='5' align='center'><b>"+e.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";

		DisciplinaFragment dp = (DisciplinaFragment) disciplinaPromotorTab.fragment;
		if(dp == null){
			Toast.makeText(this, "Visualize a aba D.O.P. antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle fm = dp.saveState();
		if(fm == null){
			Toast.makeText(this, "Visualize a aba D.O.P. antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		String dop = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK / NAV</th></tr></thead><tbody>"
				+ "<tr><td>Higiene Pessoal</td><td align='center'>"+(fm.getInt("s1") == 2 ? "N\u00c3O AVALIADO" : (fm.getInt("s1") & 1) != 0 ? "OK" : "NOK")+"</td></tr>"
				+ "<tr><td>Hor\u00e1rio Promotor</td><td align='center'>"+(fm.getInt("s2") == 2 ? "N\u00c3O AVALIADO" : (fm.getInt("s2") & 1) != 0 ? "OK" : "NOK")+"</td></tr>"
				+ "<tr><td>Credenciais do Promotor</td><td align='center'>"+(fm.getInt("s3") == 2 ? "N\u00c3O AVALIADO" : (fm.getInt("s3") & 1) != 0 ? "OK" : "NOK")+"</td></tr>";
		observacao = fm.getString("obs");
		if(observacao == null)
			observacao = "";
		dop += "<tr><td colspan='2' align='center'><b>"+fm.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = fm.getString("img");
		if(images != null && images.length() > 0){
			dop += "<div>";
			String arr[] = images.split("\n");
			for(int i = 0; i < arr.length; i++)
				dop += "<img src='file://" + arr[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			dop += "</div>";
		}

		DisciplinaEntregaFragment de = (DisciplinaEntregaFragment) disciplinaEntregaTab.fragment;
		if(de == null){
			Toast.makeText(this, "Visualize a aba D.O.E. antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle fe = de.saveState();
		if(fe == null){
			Toast.makeText(this, "Visualize a aba D.O.E. antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		String doe = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK / NAV</th></tr></thead><tbody>"
				+ "<tr><td>Higiene Pessoal</td><td align='center'>"+(fe.getInt("s1") == 2 ? "N\u00c3O AVALIADO" : (fe.getInt("s1") & 1) != 0 ? "OK" : "NOK")+"</td></tr>"
				+ "<tr><td>Hor\u00e1rio Entrega</td><td align='center'>"+(fe.getInt("s2") == 2 ? "N\u00c3O AVALIADO" : (fe.getInt("s2") & 1) != 0 ? "OK" : "NOK")+"</td></tr>";
		observacao = fe.getString("obs");
		if(observacao == null)
			observacao = "";
		doe += "<tr><td colspan='2' align='center'><b>"+fe.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = fe.getString("img");
		if(images != null && images.length() > 0){
			doe += "<div>";
			String arr[] = images.split("\n");
			for(int i = 0; i < arr.length; i++)
				doe += "<img src='file://" + arr[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			doe += "</div>";
		}

		GroupTableFragment gcf;
		String gcs = "";
		int index = 0;
		float gancho = 0.0f;

		for(int j = 0; j < ganchoQtd; j++){
			gcf = (GroupTableFragment) (ganchoTabs[j] == null ? null : ganchoTabs[j].fragment);
			if(gcf == null){
				Toast.makeText(this, "Visualize a aba Gancho " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			Bundle g = gcf.saveState();
			if(g == null){
				Toast.makeText(this, "Visualize a aba Gancho " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			gcs += "<h2>Gancho "+(j + 1)+"</h2><table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK</th></tr></thead><tbody>";
			gcs += "<tr><td>Conserva\u00e7\u00e3o</td><td align='center'>"+(g.getBoolean("s1") ? "OK" : "NOK")+"</td></tr>";
			gcs += "<tr><td>Limpeza</td><td align='center'>"+(g.getBoolean("s2") ? "OK" : "NOK")+"</td></tr>";
			gcs += "<tr><td>Arruma\u00e7\u00e3o</td><td align='center'>"+(g.getBoolean("s3") ? "OK" : "NOK")+"</td></tr>";
			gcs += "<tr><td>Precifica\u00e7\u00e3o</td><td align='center'>"+(g.getBoolean("s4") ? "OK" : "NOK")+"</td></tr>";
			gcs += "<tr><td>Contentor</td><td align='center'>"+(g.getBoolean("s5") ? "OK" : "NOK")+"</td></tr>";
			gcs += "<tr><td>Localiza\u00e7\u00e3o</td><td align='center'>"+(g.getBoolean("s6") ? "OK" : "NOK")+"</td></tr>";
			observacao = g.getString("obs");
			if(observacao == null)
				observacao = "";
			gcs += "<tr><td colspan='2' align='center'><b>"+g.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p><br/><hr/>";
			images = g.getString("img");
			if(images != null && images.length() > 0){
				gcs += "<div>";
				String arr[] = images.split("\n");
				for(int i = 0; i < arr.length; i++)
					gcs += "<img src='file://" + arr[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
				gcs += "</div>";
			}
			try{
				gancho += Float.parseFloat(g.getString("nota").replace("Nota: ", "").replace(',','.'));
				index++;
			}catch(Exception ex){}
		}
		String bcs = "";
		int bandejaIndex = 0;
		float bandeja = 0.0f;
		for(int j = 0; j < bandejaQtd; j++){
			GroupTableFragment bcf = (GroupTableFragment) (bandejaTabs[j] == null ? null : bandejaTabs[j].fragment);
			if(bcf == null){
				Toast.makeText(this, "Visualize a aba Bandeja " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			Bundle b1 = bcf.saveState();
			if(b1 == null){
				Toast.makeText(this, "Visualize a aba Bandeja " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			bcs += "<h2>Bandeja "+(j + 1)+"</h2><table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK</th></tr></thead><tbody>";
			bcs += "<tr><td>Conserva\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s1") ? "OK" : "NOK")+"</td></tr>";
			bcs += "<tr><td>Limpeza</td><td align='center'>"+(b1.getBoolean("s2") ? "OK" : "NOK")+"</td></tr>";
			bcs += "<tr><td>Arruma\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s3") ? "OK" : "NOK")+"</td></tr>";
			bcs += "<tr><td>Precifica\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s4") ? "OK" : "NOK")+"</td></tr>";
			bcs += "<tr><td>Contentor</td><td align='center'>"+(b1.getBoolean("s5") ? "OK" : "NOK")+"</td></tr>";
			bcs += "<tr><td>Localiza\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s6") ? "OK" : "NOK")+"</td></tr>";
			observacao = b1.getString("obs");
			if(observacao == null)
				observacao = "";
			bcs += "<tr><td colspan='2' align='center'><b>"+b1.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p><br/><hr/>";
			images = b1.getString("img");
			if(images != null && images.length() > 0){
				bcs += "<div>";
				String arr[] = images.split("\n");
				for(int k = 0; k < arr.length; k++)
					bcs += "<img src='file://" + arr[k] + "' width='150' height='150' style='object-fit: contain;' /> ";
				bcs += "</div>";
			}
			try{
				String n = b1.getString("nota");
				try{
					bandeja += Float.parseFloat(n.replace("Nota: ", "").replace(',','.'));
					bandejaIndex++;
				}catch(Exception ex){}
			}catch(Exception ex){}
		}
		String vcs = "";
		int vascaIndex = 0;
		float vasca = 0.0f;
		for(int j = 0; j < vascaQtd; j++){
			GroupTableFragment vcf = (GroupTableFragment) (vascaTabs[j] == null ? null : vascaTabs[j].fragment);
			if(vcf == null){
				Toast.makeText(this, "Visualize a aba Vasca " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			Bundle b1 = vcf.saveState();
			if(b1 == null){
				Toast.makeText(this, "Visualize a aba Vasca " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			vcs += "<h2>Vasca "+(j + 1)+"</h2><table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK</th></tr></thead><tbody>";
			vcs += "<tr><td>Conserva\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s1") ? "OK" : "NOK")+"</td></tr>";
			vcs += "<tr><td>Limpeza</td><td align='center'>"+(b1.getBoolean("s2") ? "OK" : "NOK")+"</td></tr>";
			vcs += "<tr><td>Arruma\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s3") ? "OK" : "NOK")+"</td></tr>";
			vcs += "<tr><td>Precifica\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s4") ? "OK" : "NOK")+"</td></tr>";
			vcs += "<tr><td>Contentor</td><td align='center'>"+(b1.getBoolean("s5") ? "OK" : "NOK")+"</td></tr>";
			vcs += "<tr><td>Localiza\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s6") ? "OK" : "NOK")+"</td></tr>";
			observacao = b1.getString("obs");
			if(observacao == null)
				observacao = "";
			vcs += "<tr><td colspan='2' align='center'><b>"+b1.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p><br/><hr/>";
			images = b1.getString("img");
			if(images != null && images.length() > 0){
				vcs += "<div>";
				String arr[] = images.split("\n");
				for(int k = 0; k < arr.length; k++)
					vcs += "<img src='file://" + arr[k] + "' width='150' height='150' style='object-fit: contain;' /> ";
				vcs += "</div>";
			}
			try{
				String n = b1.getString("nota");
				try{
					vasca += Float.parseFloat(n.replace("Nota: ", "").replace(',','.'));
					vascaIndex++;
				}catch(Exception ex){}
			}catch(Exception ex){}
		}
		String gecs = "";
		for(int j = 0; j < geladeiraQtd; j++){
			GroupTableFragment gecf = (GroupTableFragment) (geladeiraTabs[j] == null ? null : geladeiraTabs[j].fragment);
			if(gecf == null){
				Toast.makeText(this, "Visualize a aba Geladeira " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			Bundle b1 = gecf.saveState();
			if(b1 == null){
				Toast.makeText(this, "Visualize a aba Geladeira " + (j+1) + " antes de salvar", Toast.LENGTH_LONG).show();
				return;
			}
			gecs += "<h2>Geladeira "+(j + 1)+"</h2><table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>Descri\u00e7\u00e3o</th><th>OK / NOK</th></tr></thead><tbody>";
			gecs += "<tr><td>Conserva\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s1") ? "OK" : "NOK")+"</td></tr>";
			gecs += "<tr><td>Limpeza</td><td align='center'>"+(b1.getBoolean("s2") ? "OK" : "NOK")+"</td></tr>";
			gecs += "<tr><td>Arruma\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s3") ? "OK" : "NOK")+"</td></tr>";
			gecs += "<tr><td>Precifica\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s4") ? "OK" : "NOK")+"</td></tr>";
			gecs += "<tr><td>Contentor</td><td align='center'>"+(b1.getBoolean("s5") ? "OK" : "NOK")+"</td></tr>";
			gecs += "<tr><td>Localiza\u00e7\u00e3o</td><td align='center'>"+(b1.getBoolean("s6") ? "OK" : "NOK")+"</td></tr>";
			observacao = b1.getString("obs");
			if(observacao == null)
				observacao = "";
			gecs += "<tr><td colspan='2' align='center'><b>"+b1.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p><br/><hr/>";
			images = b1.getString("img");
			if(images != null && images.length() > 0){
				gecs += "<div>";
				String arr[] = images.split("\n");
				for(int k = 0; k < arr.length; k++)
					gecs += "<img src='file://" + arr[k] + "' width='150' height='150' style='object-fit: contain;' /> ";
				gecs += "</div>";
			}
		}

		// Final grade: average of the section grades weighted by the stored weights; sections without a valid grade are left out
		String nota_final = "--,--";
		SigDatabaseHelper dbDosesCalc = null;
		try{
			dbDosesCalc = new SigDatabaseHelper(this);
			JSONObject jobj = dbDosesCalc.getWeights();
			if(jobj != null){
				int count = jobj.getInt("maturacao") + jobj.getInt("estoque") + jobj.getInt("climatizacao") + jobj.getInt("ruptura") + jobj.getInt("contentores")
						+ jobj.getInt("dop") + jobj.getInt("doe") + jobj.getInt("gancho") + jobj.getInt("bandeja") + jobj.getInt("vasca");
				if(count > 0){
					float sum = 0.0f;
					try{
						sum += (Float.parseFloat(b.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("maturacao"));
					}catch(Exception ex){
						count -= jobj.getInt("maturacao");
					}
					try{
						sum += (Float.parseFloat(c.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("estoque"));
					}catch(Exception ex){
						count -= jobj.getInt("estoque");
					}
					try{
						sum += (Float.parseFloat(cb.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("climatizacao"));
					}catch(Exception ex){
						count -= jobj.getInt("climatizacao");
					}
					try{
						sum += (Float.parseFloat(rb.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("ruptura"));
					}catch(Exception ex){
						count -= jobj.getInt("ruptura");
					}
					try{
						sum += (Float.parseFloat(e.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("contentores"));
					}catch(Exception ex){
						count -= jobj.getInt("contentores");
					}
					try{
						sum += (Float.parseFloat(fm.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("dop"));
					}catch(Exception ex){
						count -= jobj.getInt("dop");
					}
					try{
						sum += (Float.parseFloat(fe.getString("nota").replace("Nota: ", "").replace(',','.')) * jobj.getInt("doe"));
					}catch(Exception ex){
						count -= jobj.getInt("doe");
					}
					if(index > 0)
						sum += ( (gancho / index) * jobj.getInt("gancho"));
					else
						count -= jobj.getInt("gancho");
					if(bandejaIndex > 0)
						sum += ( (bandeja / bandejaIndex) * jobj.getInt("bandeja"));
					else
						count -= jobj.getInt("bandeja");
					if(vascaIndex > 0)
						sum += ( (vasca / vascaIndex) * jobj.getInt("vasca"));
					else
						count -= jobj.getInt("vasca");
					if(count > 0)
						nota_final = String.format("%.2f", (sum / count));
				}
			}
		}catch (JSONException ex){
		}finally {
			if(dbDosesCalc != null)
				dbDosesCalc.close();
		}

		tempView.loadDataWithBaseURL("file:///android_asset/images/", "<html>" +
				"\t<body>" +
				"\t\t<table border='0' cellspacing='20'>" +
				"\t\t\t<tr><td><img src='logo.png' width='120' height='120' /></td><td><h1>Empresa Exemplo S.A.</h1></td></tr>" +
				"\t\t</table>" +
				"\t\t<h1>Avalia\u00e7\u00e3o T\u00e9cnica Comercial</h1>" +
				"\t\t<p>" + clienteInfo + "</p>" +
				"\t\t<hr/>" +
				"\t\t<h2>Matura\u00e7\u00e3o</h2>" + table +
				"\t\t<br/><hr/>" +
				"\t\t<h2>Qualidade do Pedido</h2>" + daa +
				"\t\t<br/><hr/>" +
				"\t\t<h2>Climatiza\u00e7\u00e3o</h2>" + clima +
				"\t\t<br/><hr/>" +
				"\t\t<h2>Ruptura</h2>" + ratu +
				"\t\t<br/><hr/>" +
				"\t\t<h2>Contentores</h2>" + contentores +
				"\t\t<br/><hr/>" +
				"\t\t<h2>D.O.P</h2>" + dop +
				"\t\t<br/><hr/>" +
				"\t\t<h2>D.O.E</h2>" + doe +
				"\t\t<br/><hr/>" + gcs + bcs + vcs + gecs +
				"\t\t<br/><br/>" +
				"\t\t<h2 align='center'>Nota Final: " + nota_final + "</h2>" +
				"\t</body>" +
				"</html>", "text/HTML", "UTF-8", null);

		webView = tempView;
	}
}
