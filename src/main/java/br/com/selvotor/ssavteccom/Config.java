/*
 * Provides a settings screen that shows readable summaries for the server URL, audit purpose and
 * UGB code, and runs two background jobs from preference clicks. LoadClientsTask downloads
 * clients, maturation and weight tables and optional promoters, then replaces the local copies.
 * SendEvaluationsTask posts the evaluations as one JSON array, marks the accepted rows as
 * transmitted, and then uploads each evaluation's stored images one request at a time. Both tasks
 * lock the screen orientation and show a ProgressDialogFragment before they start, and restore
 * sensor rotation when they finish. They read prefs, handler and defaultSummary, which onCreate
 * sets, so onCreate must run before either task starts.
 */
package br.com.selvotor.ssavteccom;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.data.ProgressDialogFragment;
import app.data.SigDatabaseHelper;
import app.data.ViewIds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Created on the UI thread in onCreate; the tasks post progress updates through it so the
	 * dialog is only touched on the main thread.
	 */
	Handler handler;
	/**
	 * Summary of "carrega_clientes" as loaded from the resource, kept so the count suffix is
	 * rebuilt from the base text each time instead of piling up.
	 */
	CharSequence defaultSummary;
	SharedPreferences prefs;
	
	/**
	 * Pins the current orientation so a rotation while a task runs does not recreate the activity
	 * under the task's dialog; any orientation that is not portrait is treated as landscape.
	 */
	private void lockCurrentOrientation() {
		
		Configuration config = getResources().getConfiguration();
		if (config.orientation==Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Hands rotation back to the sensor once a task has finished.
	 */
	private void setSensorOrientation() {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Every key passed to findPreference below must exist in this resource, or findPreference
		// returns null.
		addPreferencesFromResource(ViewIds.preferences);
		
		handler = new Handler();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Later edits reach onSharedPreferenceChanged, which keeps the summaries current after
		// this first setup.
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		String sigUrl = prefs.getString("sig_url", "");
		// An empty URL leaves the resource's own summary in place.
		if (sigUrl.length()>0)
			findPreference("sig_url").setSummary(sigUrl);
		
		// The purpose is stored as text and defaults to "0"; e.g. "1" shows "Coordenador", a value
		// outside 0 to 2 leaves the summary unchanged, and non-numeric text makes parseInt throw.
		String finalidadeAuditoria = prefs.getString("finalidade_auditoria", "0");
		
		if (finalidadeAuditoria.length()>0) {
			switch (Integer.parseInt(finalidadeAuditoria)) {
				case 0 :
					findPreference("finalidade_auditoria").setSummary("U.G.B.");
					break;
				case 1 :
					findPreference("finalidade_auditoria").setSummary("Coordenador");
					break;
				case 2 :
					findPreference("finalidade_auditoria").setSummary("Gerente");
					break;
			}
		}
		
		String codUgb = prefs.getString("cod_ugb", "");
		if (codUgb.length()>0)
			findPreference("cod_ugb").setSummary(codUgb + " (Deixe em branco para ignorar esse filtro)");

		// Counts are read once with a short-lived helper that is closed right away, before any
		// task can open its own.
		SigDatabaseHelper sigDbHelper = new SigDatabaseHelper(this);
		int clientsCount = sigDbHelper.countClients();
		int pendingEvaluationsCount = sigDbHelper.countPendingEvaluations();
		sigDbHelper.close();
		
		// Configura a preference "Carrega Clientes"
		Preference carregaClientesPref = findPreference("carrega_clientes");
		// Captured before the count suffix is added below; otherwise the stored base text would
		// already contain a count.
		defaultSummary = carregaClientesPref.getSummary();
		carregaClientesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Log.d(Config.class.getSimpleName(), "preference Carrega Clientes clicado");
				// Each click starts a new task instance, because an AsyncTask can be executed only
				// once.
				new LoadClientsTask().execute();
				return false;
			}
		});

		carregaClientesPref.setSummary(defaultSummary + " (" + clientsCount + " carregado)");
		
		// Configura a preference "Envia Trasmissao de Avaliacoes"
		Preference sendEvalsPref = findPreference("tx_av");
		sendEvalsPref.setSummary(pendingEvaluationsCount + " pendente(s) para envio");
		sendEvalsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Log.d(Config.class.getSimpleName(), "preference envia tx clicado");
				new SendEvaluationsTask().execute();
				return false;
			}
		});
	}

	/**
	 * Only the three keys with summaries are handled. Unlike onCreate, an empty sig_url here sets
	 * an empty summary instead of keeping the default.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("sig_url")) {
			findPreference(key).setSummary(sharedPreferences.getString("sig_url", ""));
		} else if (key.equals("cod_ugb")) {
			findPreference(key).setSummary(sharedPreferences.getString("cod_ugb", "") + " (Deixe em branco para ignorar esse filtro)");
		} else if (key.equals("finalidade_auditoria")) {

			// Same mapping from 0, 1 and 2 to summary text as in onCreate.
			String finalidadeAuditoria = sharedPreferences.getString("finalidade_auditoria", "0");
			if (finalidadeAuditoria.length()>0) {
				switch (Integer.parseInt(finalidadeAuditoria)) {
					case 0 :
						findPreference("finalidade_auditoria").setSummary("U.G.B.");
						break;
					case 1 :
						findPreference("finalidade_auditoria").setSummary("Coordenador");
						break;
					case 2 :
						findPreference("finalidade_auditoria").setSummary("Gerente");
						break;
				}
			}
		}
	}
	
	/**
	 * Returns "OK" on success or a text starting with "ERRO:", and onPostExecute turns either into
	 * a toast.
	 */
	private class LoadClientsTask extends AsyncTask<Void, Void, String> {

		ProgressDialogFragment progressDialog;
		JSONObject responseJson;
		/**
		 * Number of keys under "ret", set before any insert; it drives the progress percentage and
		 * the final summary.
		 */
		int clientCount = 0;
		
		/**
		 * Called from the worker thread, so the dialog update is posted to the UI thread through
		 * the activity's handler.
		 */
		private void reportProgress( final String message, final int position, final int total ) {

			handler.post( new Runnable() {

				@Override
				public void run() {

					progressDialog.updateProgress(message, position, total);
				}
			});
		}

		@Override
		protected String doInBackground(Void... params) {

			URL url = null;
			InputStream in = null;
			InputStreamReader reader = null;
			BufferedReader breader = null;
			HttpURLConnection conn = null;
			// Opened before the try so the finally block can close it on every path.
			SigDatabaseHelper sigDbHelper = new SigDatabaseHelper(Config.this);
			
			try {

				// Reported as zero of zero because no count is known until the response has been
				// parsed.
				reportProgress("Conectando no servidor S.I.G.", 0, 0);

				// trim drops whitespace typed around the URL before the slash check.
				String sigUrl = prefs.getString( "sig_url", "http://sig.example:7474/sig/atividades").trim();
				prefs.getBoolean("belem", false);
				String codUgb = prefs.getString("cod_ugb", "");

				// A trailing slash makes the script name a new path segment, e.g. ".../atividades"
				// becomes ".../atividades/ugb_info.php?...".
				if (!sigUrl.endsWith("/"))
					sigUrl += "/";
				
				// The UGB code is appended as stored; an empty value sends an empty filter, which
				// the preference summary tells the user means no filter.
				url = new URL(sigUrl + "ugb_info.php?acao=av_tec_clientes&cod_ugb=" + codUgb);
				Log.d(Config.class.getSimpleName(), url.toString());
				conn = (HttpURLConnection) url.openConnection();				
				in = conn.getInputStream();
				reader = new InputStreamReader( in, "UTF-8" );
				breader = new BufferedReader( reader );
				
				String line;
				StringBuilder respBuffer = new StringBuilder();

				// readLine drops line breaks, so the body is joined into one string, which still
				// parses as JSON.
				while( (line=breader.readLine())!=null ) {
					respBuffer.append(line);
				}
				
				if (respBuffer.length()>0) {

					// Remove os parenteses que envolvem o conteudo JSON
					if ((respBuffer.charAt(0)=='(') && (respBuffer.charAt(respBuffer.length()-1)==')')) {
						// The first character is deleted first, then the last character of the
						// shortened buffer, e.g. "({...})" becomes "{...}".
						respBuffer.deleteCharAt(0);
						respBuffer.deleteCharAt(respBuffer.length() - 1);
					}
				}

				// An empty body fails here with a JSONException and is reported as an invalid
				// format.
				responseJson = new JSONObject(respBuffer.toString());

				// A missing "ret" aborts here, before clearClients, so the clients already stored
				// are kept.
				JSONObject jsonClients = responseJson.getJSONObject("ret");
				// The keys are walked twice: this pass only counts them so that the second pass
				// can show "n of total".
				Iterator<String> it = jsonClients.keys();
				int count = 0;
				
				while( it.hasNext() ) {
					it.next();
					count++;
				}
				
				clientCount = count;
				// A JSON key iterator cannot be rewound, so a fresh one is taken for the insert
				// pass.
				it = jsonClients.keys();
				
				// Limpa os dados antigos de clientes
				sigDbHelper.clearClients();
				count = 0;
				
				while( it.hasNext() ) {

					// Obtem a estrutura JSON do cliente atual
					String codCliSa = it.next();
					count++;
					// Integer division truncates the percentage, e.g. client 3 of 8 gives 300 / 8
					// = 37%.
					reportProgress("Carregando cliente " + count + " de " + clientCount + " (" + (count * 100 / clientCount) + "%)", count, clientCount);
					
					// A JSONException or a non-numeric value in a numeric field on one client is
					// logged and only that client is skipped.
					try {

						JSONObject jsonCliente = jsonClients.getJSONObject(codCliSa);
						// Client keys must be numeric; a key such as "A1" throws
						// NumberFormatException and only that client is skipped.
						int codCliSa_db = Integer.parseInt(codCliSa);
						String nome_db = jsonCliente.getString("nome");
						String end_db = jsonCliente.getString("end");
						String bairro_db = jsonCliente.getString("bairro");
						String cidade_db = jsonCliente.getString("cidade");
						String uf_db = jsonCliente.getString("uf");
						// getString also returns a JSON number as text, so these counts may arrive
						// quoted or unquoted; a missing field throws and skips the client.
						int gancho_db = Integer.parseInt(jsonCliente.getString("gancho"));
						int bandeja_db = Integer.parseInt(jsonCliente.getString("bandeja"));
						int vasca_db = Integer.parseInt(jsonCliente.getString("vasca"));
						// "cont" must be a nested object, and it is stored as its JSON text.
						String cont_db = jsonCliente.getJSONObject("cont").toString();
						String hr_promotor_loja_db = jsonCliente.getString("hr_promotor_loja");
						String hr_venda_entrega_db = jsonCliente.getString("hr_venda_entrega");
						String atendente_db = jsonCliente.getString("atendente");
						
						int qtdEntregaPrata_db = Integer.parseInt(jsonCliente.getString("qtd_entrega_prata"));
						int qtdEntregaNanica_db = Integer.parseInt(jsonCliente.getString("qtd_entrega_nanica"));
						int qtdEntregaOutros_db = Integer.parseInt(jsonCliente.getString("qtd_entrega_outros"));
						int comercioMamao_db = Integer.parseInt(jsonCliente.getString("comercio_mamao"));
						int comercioNanica_db = Integer.parseInt(jsonCliente.getString("comercio_nanica"));
						int comercioPacovan_db = Integer.parseInt(jsonCliente.getString("comercio_pacovan"));
						int comercioPrataAna_db = Integer.parseInt(jsonCliente.getString("comercio_prata_ana"));
						int comercioComprida_db = Integer.parseInt(jsonCliente.getString("comercio_comprida"));
						int comercioOuro_db = Integer.parseInt(jsonCliente.getString("comercio_ouro"));
						int comercioBmaca_db = Integer.parseInt(jsonCliente.getString("comercio_bmaca"));
						int comercioOutras_db = Integer.parseInt(jsonCliente.getString("comercio_outras"));
						int comercioMangaPalmier_db = Integer.parseInt(jsonCliente.getString("comercio_manga_palmier"));
						int comercioMangaTommy_db = Integer.parseInt(jsonCliente.getString("comercio_manga_tommy"));
						int comercioMangaRosa_db = Integer.parseInt(jsonCliente.getString("comercio_manga_rosa"));
						int comercioMangaKeitt_db = Integer.parseInt(jsonCliente.getString("comercio_manga_keitt"));
						int comercioMamaoFormosa_db = Integer.parseInt(jsonCliente.getString("comercio_mamao_formosa"));
						int comercioMangaGolden_db = Integer.parseInt(jsonCliente.getString("comercio_manga_golden"));
						int comercioMangaPotymosa_db = Integer.parseInt(jsonCliente.getString("comercio_manga_potymosa"));
						int comercioBananaMissouri_db = Integer.parseInt(jsonCliente.getString("comercio_banana_missouri"));
						int comercioUvaItalia_db = Integer.parseInt(jsonCliente.getString("comercio_uva_italia"));
						int comercioUvaNiagara_db = Integer.parseInt(jsonCliente.getString("comercio_uva_niagara"));
						int comercioUvaBenitaka_db = Integer.parseInt(jsonCliente.getString("comercio_uva_benitaka"));
						int comercioUvaEscura_db = Integer.parseInt(jsonCliente.getString("comercio_uva_escura"));
						int comercioUvaVerde_db = Integer.parseInt(jsonCliente.getString("comercio_uva_verde"));
						int comercioUvaEspeciais_db = Integer.parseInt(jsonCliente.getString("comercio_uva_especiais"));
						int comercioLaranjaPera_db = Integer.parseInt(jsonCliente.getString("comercio_laranja_pera"));
						int comercioTangerina_db = Integer.parseInt(jsonCliente.getString("comercio_tangerina"));
						int comercioKiwi_db = Integer.parseInt(jsonCliente.getString("comercio_kiwi"));
						int comercioAmeixa_db = Integer.parseInt(jsonCliente.getString("comercio_ameixa"));
						int comercioMacaNacVer_db = Integer.parseInt(jsonCliente.getString("comercio_maca_nac_ver"));
						int comercioMacaVerdeImp_db = Integer.parseInt(jsonCliente.getString("comercio_maca_verde_imp"));
						int comercioMacaArgVer_db = Integer.parseInt(jsonCliente.getString("comercio_maca_arg_ver"));
						int comercioPeras_db = Integer.parseInt(jsonCliente.getString("comercio_peras"));
						int comercioAbacate_db = Integer.parseInt(jsonCliente.getString("comercio_abacate"));
						int comercioLimao_db = Integer.parseInt(jsonCliente.getString("comercio_limao"));

						// These fields are optional and default to empty text; geladeira defaults
						// to "0", but a present non-numeric value still skips the client.
						String tp_db = jsonCliente.optString("tp", "");
						String tra_db = jsonCliente.optString("tra", "");
						String cod_cl_cont_db = jsonCliente.optString("cod_cl_cont", "");
						int geladeira_db = Integer.parseInt(jsonCliente.optString("geladeira", "0"));
						
						// optInt falls back to 0 when the field is missing or cannot be read as a
						// number, so it never throws.
						int promotor_db = jsonCliente.optInt("promotor", 0);
						
						// Reached only after every field has parsed, so a client is saved whole or
						// not at all.
						sigDbHelper.saveClient(codCliSa_db, nome_db, end_db, bairro_db, cidade_db, uf_db,
							gancho_db, bandeja_db, vasca_db, cont_db, hr_promotor_loja_db,
							hr_venda_entrega_db, atendente_db,
							
							qtdEntregaPrata_db, qtdEntregaNanica_db, qtdEntregaOutros_db,
							
							comercioMamao_db, comercioNanica_db, comercioPacovan_db,
							comercioPrataAna_db, comercioComprida_db, comercioOuro_db,
							comercioBmaca_db, comercioOutras_db, comercioMangaPalmier_db,
							comercioMangaTommy_db, comercioMangaRosa_db, comercioMangaKeitt_db,
							comercioMamaoFormosa_db, comercioMangaGolden_db, comercioMangaPotymosa_db,
							comercioBananaMissouri_db, comercioUvaItalia_db, comercioUvaNiagara_db,
							comercioUvaBenitaka_db, comercioUvaEscura_db, comercioUvaVerde_db,
							comercioUvaEspeciais_db, comercioLaranjaPera_db, comercioTangerina_db,
							comercioKiwi_db, comercioAmeixa_db, comercioMacaNacVer_db, comercioMacaVerdeImp_db,
							comercioMacaArgVer_db, comercioPeras_db, comercioAbacate_db, comercioLimao_db,
							
							tp_db, tra_db, cod_cl_cont_db, geladeira_db, promotor_db);
						
					} catch( JSONException | NumberFormatException ex ) {
						Log.d(Config.class.getSimpleName(), "inserindo dados", ex);
					}
				}

				// "tab_mat" and "peso" are required; if either is missing, the clients are already
				// replaced but the task still returns a format error.
				JSONObject tabMatJson = responseJson.getJSONObject("tab_mat"); 
				sigDbHelper.saveMaturationDef(tabMatJson);

				JSONObject tabPesoJson = responseJson.getJSONObject("peso");
				sigDbHelper.saveWeights(tabPesoJson);
				
				// Promoters are optional; when the object is absent, the promoter table is left as
				// it was.
				JSONObject promotorJson = responseJson.optJSONObject("promotor");
				
				if ( promotorJson!=null ) {

					it = promotorJson.keys();
					int total = 0;
					
					while(it.hasNext()) {
						total++;
						it.next();
					}

					it = promotorJson.keys();
					int cont = 0;
					
					// Cleared only after the promoter object is known to exist, so earlier
					// promoters are not lost when the server omits it.
					sigDbHelper.clearPromoters();
					
					while( it.hasNext() ) {
						
						String codPromotor = it.next();
						cont++;
						// Same truncating percentage as for clients, e.g. promoter 1 of 3 gives
						// 33%.
						reportProgress("Carregando Promotor " + cont + " de " + total + " (" + (cont * 100 / total) + "%)", cont, total);
						
						try {
							JSONObject promotorData = promotorJson.getJSONObject(codPromotor);
							sigDbHelper.insertPromotor(Integer.parseInt(codPromotor), promotorData.getString("nome"));
						} catch( JSONException | NumberFormatException ex ) {
							Log.d(Config.class.getSimpleName(), "inserindo dados", ex);
						}
					}
				}

				sigDbHelper.close();
				conn.disconnect();			
				return "OK";
				
			} catch (MalformedURLException e) {
				// Every error text starts with "ERRO:", so onPostExecute can match success with an
				// exact "OK" comparison.
				return "ERRO: " + e.toString();
			} catch (IOException e) {
				
				Log.d(Config.class.getSimpleName(), "falha de E/S", e);
				return "ERRO: falha E/S - " + e;
			} catch (JSONException e) {
				return "ERRO: formato inválido - " +  e;
			} finally {
			
				// Runs after the success return and after every caught error, releasing the helper
				// and the connection even when parsing stops midway.
				sigDbHelper.close();
				
				if (conn!=null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// progressDialog was assigned in onPreExecute, which AsyncTask runs before
			// doInBackground, so it is set by now.
			progressDialog.dismiss();
			
			if (result!=null) {

				Log.d(Config.class.getSimpleName(), "result=" + result);

				if ("OK".equals(result)) {
					
					Toast.makeText(Config.this, "Clientes carregados com sucesso", Toast.LENGTH_SHORT).show();
					// clientCount is the number of keys in "ret", including any client skipped on
					// a JSON or number error.
					findPreference("carrega_clientes").setSummary(defaultSummary + " (" + clientCount + " carregado)");
					
				} else {
					Toast.makeText(Config.this, "Falha carregando clientes - " + result, Toast.LENGTH_SHORT).show();
				}
			}
			
			setSensorOrientation();
		}

		@Override
		protected void onPreExecute() {

			// The orientation is locked before the dialog is shown, so the dialog is created under
			// the fixed orientation.
			lockCurrentOrientation();

			progressDialog = new ProgressDialogFragment();
			progressDialog.show(getFragmentManager(), "status");
		}		
	}
	
	/**
	 * Returns "OK", the server's "err" text, "sem registros" when nothing is pending, or an
	 * "ERRO:" text.
	 */
	private class SendEvaluationsTask extends AsyncTask<Void, Void, String> {

		ProgressDialogFragment progressDialog;
		/**
		 * Rows of "avaliacao" changed to tx = 1 by the update below; the success toast shows it.
		 */
		int sentCount = 0;
		
		private void reportProgress( final String message, final int position, final int total) {

			handler.post( new Runnable() {

				@Override
				public void run() {

					progressDialog.updateProgress(message, position, total);
				}
			});
		}
		
		/**
		 * Builds a URL-encoded form body by encoding each key and value as UTF-8 and joining them
		 * with "&", e.g. {"a":"1 2"} gives "a=1+2". HashMap order is unspecified, and form
		 * decoding does not depend on it; an empty map gives "".
		 */
		private String encodeForm( HashMap<String,String> data ) throws UnsupportedEncodingException {

			StringBuilder sb = new StringBuilder();
			boolean first = true;

			for (Map.Entry<String, String> entry : data.entrySet()) {
			    
			    if (first)
			        first = false;
			    else
			        sb.append("&");

			    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			    sb.append("=");
			    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}

			return sb.toString();
		}
		
		@Override
		protected String doInBackground(Void... params) {

			URL url = null;
			InputStream in = null;
			InputStreamReader reader = null;
			BufferedReader breader = null;
			HttpURLConnection conn = null;
			SigDatabaseHelper sigDbHelper = new SigDatabaseHelper(Config.this);
			
			System.gc();
			
			try {

				reportProgress("Conectando no servidor S.I.G.", 0, 0);

				String sigUrl = prefs.getString( "sig_url", "http://sig.example:9090/sig/atividades").trim();
				String finalidadeAuditoria = prefs.getString("finalidade_auditoria", "0");
				
				if (!sigUrl.endsWith("/"))
					sigUrl += "/";
				
				// The audit purpose goes in the query string here and again as "fa" in every image
				// post.
				url = new URL(sigUrl + "ugb_info.php?acao=av_tec_salva&finalidade_auditoria=" + finalidadeAuditoria);
				Log.d(Config.class.getSimpleName(), url.toString());

				// Each object in the array must carry "_id", "cliente" and "data", which are read
				// further down.
				JSONArray evaluations = sigDbHelper.getEvaluations(true);
				
				// An empty result returns "sem registros", which onPostExecute reports as a
				// failure because it does not start with "OK".
				if ((evaluations!=null) && (evaluations.length()>0)) {
					
					// The byte length is computed before connecting because fixed-length streaming
					// needs the exact number of bytes that will be written.
					final byte[] encodedValue = evaluations.toString().getBytes("utf-8");
					
					conn = (HttpURLConnection) url.openConnection();
					reportProgress("Enviando avaliações para o servidor S.I.G.", 0, 0);
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					// setDoOutput makes HttpURLConnection send a POST, with the JSON array as the
					// raw body.
					conn.setDoOutput(true);
					conn.setFixedLengthStreamingMode(encodedValue.length);
					conn.getOutputStream().write(encodedValue);					

					in = conn.getInputStream();
					reader = new InputStreamReader( in, "UTF-8" );
					breader = new BufferedReader( reader );
					
					String line;
					StringBuilder respBuffer = new StringBuilder();

					while( (line=breader.readLine())!=null ) {
						respBuffer.append(line);
					}

					if (respBuffer.length()>0) {

						// Remove os parenteses que envolvem o conteudo JSON
						if ((respBuffer.charAt(0)=='(') && (respBuffer.charAt(respBuffer.length()-1)==')')) {
							respBuffer.deleteCharAt(0);
							respBuffer.deleteCharAt(respBuffer.length() - 1);
						}
					}

					// Atualiza a sincronizacao para as avaliacoes enviadas
					JSONObject respJson = new JSONObject(respBuffer.toString());
					// "err" is required; an empty string means the server accepted the batch.
					String respError = respJson.getString("err");
					
					if (respError.length()==0) {
						
						StringBuilder idList = new StringBuilder();
						
						// Builds the id list for the SQL IN clause, e.g. ids 4, 7, 9 become
						// "9,7,4"; the order does not matter to IN.
						for( int i=evaluations.length()-1; i>=0; i-- ) {

							if (idList.length()>0) idList.append(",");
							idList.append( evaluations.getJSONObject(i).getInt("_id") );
						}
						
						if (idList.length()>0) {
							
							ContentValues cvalues = new ContentValues();
							cvalues.put( "tx", 1 );
							// The rows are marked before any image is sent, so an image failure
							// below does not undo this mark.
							sentCount = sigDbHelper.getWritableDatabase().update("avaliacao", cvalues, "_id IN (" + idList.toString() + ")", null);
						}
						
						// The batch connection is closed and set to null so the image loop can
						// reuse the variable and the finally block does not disconnect it twice.
						conn.disconnect();
						
						System.gc();
						conn = null;
						
						for( int i=0, total=evaluations.length(); i<total; i++ ) {
						
							JSONObject evalItem = evaluations.getJSONObject(i);
							
							// Efetua o envio das imagens para o servidor S.I.G.
							Cursor imgCursor = sigDbHelper.getWritableDatabase().rawQuery("SELECT _id FROM img WHERE av=" + evalItem.getInt("_id"), null);
							long[] imgIds = new long[0];
							
							if ((imgCursor!=null) && (imgCursor.getCount()>0) && (imgCursor.moveToFirst())) {

								imgIds = new long[imgCursor.getCount()];
								
								// Fills the array until it is full or the cursor runs out of rows.
								for( int k=0; k<imgIds.length; k++ ) {
									
									imgIds[k] = imgCursor.getLong(0);

									if (!imgCursor.moveToNext())
										break;
								}
								
								imgCursor.close();
								imgCursor = null;
							}
							else if (imgCursor!=null)
								imgCursor.close();
							
							for( int k=0, kTotal=imgIds.length; k<kTotal; k++ ) {

								try {
									
									// Each img row holds one tag and newline-separated file paths,
									// e.g. "a.jpg\nb.jpg" gives two uploads under that row.
									imgCursor = sigDbHelper.getWritableDatabase().rawQuery("SELECT tag, img FROM img WHERE _id=" + imgIds[k], null);
								
									if ((imgCursor!=null) && (imgCursor.getCount()>0) && (imgCursor.moveToFirst())) {
										
										String cod_tec_cl_af = evalItem.getString("cliente");
										String dt = evalItem.getString("data");
										
										String tag = imgCursor.getString(0);
										String imgPaths = imgCursor.getString(1);

										if ((imgPaths!=null) && (imgPaths.length()>0)) {

											String[] imagens = imgPaths.split("\n");
											// Quantidade de imagens ja aceitas pelo servidor para este registro
											int uploadedImages = 0;
											
											for( int imgCount=0, imgTotal=imagens.length; imgCount<imgTotal; imgCount++ ) {

												String imagePath = imagens[imgCount];
												
												// Verifica o tamanho da imagem
												BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
												bitmapOptions.inJustDecodeBounds = true;
												// This first pass reads only the image bounds, and
												// its result is not used further.
												BitmapFactory.decodeFile(imagePath, bitmapOptions);
												bitmapOptions.inJustDecodeBounds = false;
												// The second decode loads the image at half width
												// and height, e.g. 4000x3000 becomes 2000x1500, to
												// reduce memory use.
												bitmapOptions.inSampleSize = 2;
												bitmapOptions.inPurgeable = true;
												
												Bitmap imageBitmap = BitmapFactory.decodeFile( imagePath, bitmapOptions );
												
												// A file that cannot be decoded is skipped without
												// counting as uploaded, so its row is never deleted.
												if (imageBitmap!=null) {

													ByteArrayOutputStream bos = new ByteArrayOutputStream();												
													imageBitmap.compress( Bitmap.CompressFormat.JPEG, 100, bos );
													// NO_WRAP keeps the Base64 text free of line breaks
													// before it is form-encoded.
													String encodedImage = Base64.encodeToString( bos.toByteArray(), Base64.NO_WRAP );
													bos.close();
													System.gc();
													
													HashMap<String,String> post_data = new HashMap<String,String>();
													post_data.put("cl", evalItem.getString("cliente") );
													post_data.put("dt", evalItem.getString("data") );
													post_data.put("fa", finalidadeAuditoria );
													// The suffix counts the images accepted so far, e.g.
													// "t_0", "t_1"; a rejected upload does not advance
													// it, so the next image reuses that suffix.
													post_data.put("tag", tag + "_" + uploadedImages );
													post_data.put("img", encodedImage );
													
													url = new URL( sigUrl + "av_tec_salva_img.php" );
													conn = (HttpURLConnection) url.openConnection();
												
													// Progress counts img rows, not the individual files
													// within a row.
													reportProgress("Av. " + (i+1) + " de " + evaluations.length() + ", imagem " + (k+1) + " de " + imgIds.length, (k+1), imgIds.length);

													conn.setConnectTimeout(30000);
													conn.setReadTimeout(30000);
													conn.setRequestMethod("POST");
													conn.setDoInput(true);
													conn.setDoOutput(true);
													
													OutputStream os = conn.getOutputStream();
													OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
													BufferedWriter bwriter = new BufferedWriter(writer);

													bwriter.write(encodeForm(post_data));
													bwriter.flush();
													bwriter.close();
													os.close();
													
													// getResponseCode sends the request; only 200 is
													// treated as a reply to read.
													int responseCode = conn.getResponseCode();
													String responseString = null;
													
													if (responseCode==HttpURLConnection.HTTP_OK) {

														InputStream responseImgIn = conn.getInputStream();
														InputStreamReader responseImgReader = new InputStreamReader( responseImgIn );
														BufferedReader responseImgBreader = new BufferedReader( responseImgReader );
														// Only the first line of the reply is read, and any
														// text starting with "OK" counts as accepted.
														responseString = responseImgBreader.readLine();
														
														if ((responseString!=null) && responseString.startsWith("OK")) {

															// The img row is deleted only when every path in it
															// has been accepted; e.g. 2 of 3 accepted keeps the
															// row.
															if (++uploadedImages==imgTotal)
																sigDbHelper.getWritableDatabase().delete( "img", "_id=" + imgIds[k], null );
														} else {

															Log.d(Config.class.getSimpleName(), "Retorno do upload da imagem: " + responseString);
														}
														
													} else {

														// A non-200 reply only updates the dialog text, and
														// the loop goes on to the next image.
														reportProgress("Falha enviando imagem para o S.I.G.", 0 , 0);
													}
												}
											}
										}

										imgCursor.close();
										imgCursor = null;
									}
									
								} catch( Exception ex ) {

									// Any failure on one img row is printed, and the loop moves on
									// to the next row.
									ex.printStackTrace();

								} finally {
									
									// The cursor and the image connection are released after each
									// row, whether the row succeeded or failed.
									if (imgCursor!=null) {
										imgCursor.close();
										imgCursor = null;
									}
									
									if (conn!=null) {
										conn.disconnect();
										conn = null;
									}
									
									System.gc();
								}
								
							}
						}

						// "OK" is returned even if some images failed, because the evaluations
						// themselves were already marked.
						return "OK";
					
					} else {
						
						// The server's error text becomes the result and appears in the failure
						// toast.
						return respError;					
					}
				
				} else {
					return "sem registros";
				}
				
			} catch (MalformedURLException e) {
				return "ERRO: " + e.toString();
			} catch (IOException e) {				
				Log.d(Config.class.getSimpleName(), "falha de E/S", e);
				return "ERRO: falha E/S - " + e;
			} catch (JSONException e) {
				return "ERRO: formato inválido";
			} finally {
				
				sigDbHelper.close();
				
				if (conn!=null)
					conn.disconnect();
			}			
			
		}

		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();

			if (result!=null) {
				
				Log.d(Config.class.getSimpleName(), "result=" + result);

				// startsWith is used here, so any result beginning with "OK" counts as success.
				if (result.startsWith("OK")) {
					
					Toast.makeText(Config.this, sentCount + " avaliações enviada com sucesso", Toast.LENGTH_SHORT).show();
					
					// The pending count is read again so the summary shows what is left after this
					// send.
					SigDatabaseHelper sigDbHelper = new SigDatabaseHelper(Config.this);
					int pendingEvaluationsCount = sigDbHelper.countPendingEvaluations();
					sigDbHelper.close();
					
					findPreference("tx_av").setSummary(pendingEvaluationsCount + " pendente(s) para envio");
					
				} else {
					Toast.makeText(Config.this, "Falha enviando avaliações - " + result, Toast.LENGTH_LONG).show();
				}
			}
			
			setSensorOrientation();
		}

		@Override
		protected void onPreExecute() {

			// Same setup as the load task: the orientation is locked, then the status dialog is
			// shown.
			lockCurrentOrientation();
			
			progressDialog = new ProgressDialogFragment();
			progressDialog.show(getFragmentManager(), "status");
		}		
	}	
}
