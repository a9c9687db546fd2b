package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import data.ColorIds;
import app.data.SigDatabaseHelper;
import data.SigUtils;
import java.io.PrintWriter;
import java.io.StringWriter;

public class MainActivity extends Activity implements NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener {
	

	FragmentTab clientsTab;

	static ImageView photoView;

	static TextView infoText;
	static String currentImagePath;

	String clienteInfo;
	public static Fragment currentFragment;
	
	private WebView webView;
	String data;
	long startTime;
	long codigoPromotor, codigoPromotor2;
	String promotorNome, promotorNome2;
	TextView lojaLabel;
	EditText inputField;
	int greenChecked;
	int grapefruitChecked;
	int orangeChecked;
	int geladeira;
	String[] fruitNames2;
	int[] entregaFrutas;
	String clienteContentores;
	String clientCode;
	int entrega_prata;
	int entrega_nanica;
	int entrega_outras;

	// Locks the screen to its current orientation
	private void toggleOrientation() {
		// Reverse orientations are locked to the normal portrait or landscape of the same kind.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
	}
	
	private static void loadPhoto() {
		// Posting waits until the view has been laid out, so getWidth and getHeight return the
		// measured size rather than 0.
		photoView.post(new Runnable() {
			public void run() {
				try {
					int targetW = photoView.getWidth();
					int targetH = photoView.getHeight();

					// Get the dimensions of the bitmap
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// This first pass reads only the image dimensions, without allocating pixels.
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(currentImagePath, bmOptions);
					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;

					// Determine how much to scale down the image
					int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

					// Decode the image file into a Bitmap sized to fill the view
					bmOptions.inJustDecodeBounds = false;
					bmOptions.inSampleSize = scaleFactor;
					bmOptions.inPurgeable = true;

					// A missing or unreadable file is swallowed by the catch below, so the view
					// keeps its previous image.
					Bitmap bitmap = BitmapFactory.decodeFile(currentImagePath, bmOptions);
					photoView.setImageBitmap(bitmap);
				} catch (Throwable e) {
				}
			}
		});
	}
	
	/**
	 * Fragments shown as currentFragment must implement this, since the photo buttons cast to it
	 * without checking.
	 */
	static public interface StateProvider {
		Bundle saveState();
		
	}

	/**
	 * Releases the lock set by toggleOrientation, so the sensor decides the orientation again.
	 */
	private void setSensorOrientation() {
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onNegativeClick2(DialogFragment dialog) {
		SigDatabaseHelper dbh = new SigDatabaseHelper(this);
		try {
			// Failures here are only printed, and the helper is closed and the dialog dismissed
			// either way.
			Log.d("Main", dbh.getEvaluations(true).toString(3));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbh.close();
		
		dialog.dismiss();
	}
	
	@Override
	public void onPositiveClick(final DialogFragment dialog, String dateTime, Cursor user, Cursor promotor, Cursor promotor2) {
		
		// A null user leaves every field and the label unchanged. Any other failure below is shown
		// in an error dialog.
		if (user!=null){
		try {
			
		data = dateTime;
		
		// A promoter code of 0 means none was chosen. Its name shows as "IGNORADO", and a second
		// promoter with code 0 is left out of the label.
		if((codigoPromotor = promotor.getLong(1)) == 0){
			promotorNome = "IGNORADO";
		}else{
			promotorNome = promotor.getString(2);
		}
		
		if((codigoPromotor2 = promotor2.getLong(1)) == 0){
			promotorNome2 = "IGNORADO";
		}else{
			promotorNome2 = promotor2.getString(2);
		}

		
		startTime = user.getLong(1);
		greenChecked = user.getInt(7);
		grapefruitChecked = user.getInt(8);
		orangeChecked = user.getInt(9);
		
		// getColumnIndex returns -1 for a column name the cursor lacks.
		geladeira = user.getInt(user.getColumnIndex("geladeira_qtde"));
		entrega_prata = user.getInt(user.getColumnIndex("entrega_prata"));
		entrega_nanica = user.getInt(user.getColumnIndex("entrega_nanica"));
		entrega_outras = user.getInt(user.getColumnIndex("entrega_outras"));
		
		int comercio_mamao = user.getInt(user.getColumnIndex("comercio_mamao"));
		int comercio_nanica = user.getInt(user.getColumnIndex("comercio_nanica"));
		int comercio_pacovan = user.getInt(user.getColumnIndex("comercio_pacovan"));
		int comercio_prata_ana = user.getInt(user.getColumnIndex("comercio_prata_ana"));
		int comercio_comprida = user.getInt(user.getColumnIndex("comercio_comprida"));
		int comercio_ouro = user.getInt(user.getColumnIndex("comercio_ouro"));
		int comercio_bmaca = user.getInt(user.getColumnIndex("comercio_bmaca"));
		int comercio_outras = user.getInt(user.getColumnIndex("comercio_outras"));
		
		String hr_promotor = user.getString(user.getColumnIndex("hr_promotor"));
		// Null times show as "--:--" so the label keeps its layout.
		if(hr_promotor == null){
			hr_promotor = "--:--";
		}
		
		String hr_entrega = user.getString(user.getColumnIndex("hr_entrega"));
		if(hr_entrega == null){
			hr_entrega = "--:--";
		}
		
		String tp = user.getString(user.getColumnIndex("tp"));
		if(tp == null){
			tp = "";
		}
		
		String tra = user.getString(user.getColumnIndex("tra"));
		if(tra == null){
			tra = "";
		}
		
		String atendente = user.getString(user.getColumnIndex("atendente"));
		if(atendente == null){
			atendente = "???";
		}
		
		StringBuilder sb = new StringBuilder("<b>Status:</b> ");
		sb.append("\u2717 Av. Aberta");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Data:</b> ");
		sb.append(dateTime);
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Promotor:</b> ");
		sb.append(promotorNome);
		sb.append(codigoPromotor2 != 0 ? ", " + promotorNome2 : "");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Hr Promotor:</b> ");
		sb.append(hr_promotor);
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Hr Entrega:</b> ");
		sb.append(hr_entrega);
		sb.append("<br/><b>TP:</b>");
		sb.append(tp);
		sb.append("&nbsp;<b>TRA:</b>");
		sb.append(tra);
		sb.append("&nbsp;<b>Loja:</b> ");
		sb.append(user.getString(2));
		sb.append("<br/><b>Atendente:</b> ");
		sb.append(atendente);
		
		// sb2 collects product names and qtd their quantities at the same index. Every name
		// appended must add its quantity in the same order, because entregaFrutas[i] is paired
		// with fruitNames2[i].
		StringBuilder sb2 = new StringBuilder();
		
		int cont = 0;
		// 100 slots is more than the number of products checked below.
		int[] qtd = new int[100];
		
		if(comercio_mamao != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MAM. GOLDEN");
			qtd[cont++] = comercio_mamao;
		}
		if(user.getInt(user.getColumnIndex("comercio_mamao_formosa")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MAM. FORMOSA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_mamao_formosa"));
		}
		if(comercio_nanica != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("NANICA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_nanica"));
		}
		if(comercio_pacovan != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("PACOVAN");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_pacovan"));
		}
		if(comercio_prata_ana != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("PRATA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_prata_ana"));
		}
		if(comercio_comprida != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("COMPRIDA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_comprida"));
		}
		if(comercio_ouro != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("OURO");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_ouro"));
		}
		if(comercio_bmaca != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("B. MAÇÃ");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_bmaca"));
		}
		
		if(user.getInt(user.getColumnIndex("comercio_banana_missouri")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MISSOURI");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_banana_missouri"));
		}

		if(user.getInt(user.getColumnIndex("comercio_manga_palmier")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA PALMER");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_palmier"));
		}

		if(user.getInt(user.getColumnIndex("comercio_manga_tommy")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA TOMMY");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_tommy"));
		}

		if(user.getInt(user.getColumnIndex("comercio_manga_rosa")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA ROSA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_rosa"));
		}
		
		if(user.getInt(user.getColumnIndex("comercio_manga_keitt")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA KEITT");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_keitt"));
		}
		if(user.getInt(user.getColumnIndex("comercio_manga_golden")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA GOLDEN");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_golden"));
		}
		if(user.getInt(user.getColumnIndex("comercio_manga_potymosa")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MGA POTYMOSA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_manga_potymosa"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_italia")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA ITALIA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_italia"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_niagara")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA NIAGARA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_niagara"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_benitaka")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA BENITAKA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_benitaka"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_escura")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA ESCURA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_escura"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_verde")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA VERDE");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_verde"));
		}
		if(user.getInt(user.getColumnIndex("comercio_uva_especiais")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("UVA ESPECIAIS");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_uva_especiais"));
		}
		if(user.getInt(user.getColumnIndex("comercio_laranja_pera")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("L. PERA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_laranja_pera"));
		}
		
		if(user.getInt(user.getColumnIndex("comercio_tangerina")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("TANGERINA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_tangerina"));
		}
		if(user.getInt(user.getColumnIndex("comercio_kiwi")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("KIWI");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_kiwi"));
		}
		if(user.getInt(user.getColumnIndex("comercio_ameixa")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("AMEIXA");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_ameixa"));
		}
		if(user.getInt(user.getColumnIndex("comercio_maca_nac_ver")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MACA NAC VER");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_maca_nac_ver"));
		}
		if(user.getInt(user.getColumnIndex("comercio_maca_verde_imp")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MACA VERDE IMP");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_maca_verde_imp"));
		}
		if(user.getInt(user.getColumnIndex("comercio_maca_arg_ver")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("MACA ARG VER");
		}
		if(user.getInt(user.getColumnIndex("comercio_peras")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("PERAS");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_peras"));
		}
		
		if(user.getInt(user.getColumnIndex("comercio_abacate")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("ABACATE");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_abacate"));
		}
		
		if(user.getInt(user.getColumnIndex("comercio_limao")) != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("LIMAO");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_limao"));
		}
		
		if(comercio_outras != 0) {
			if(sb2.length() > 0)sb2.append(",");
			sb2.append("OUTRAS");
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_outras"));
		}
		
		clienteInfo = sb.toString();
		lojaLabel.setText(Html.fromHtml(clienteInfo));
		lojaLabel.setTextColor(getResources().getColor (ColorIds.secondId));
		clienteContentores = user.getString(user.getColumnIndex("cont"));
		clientCode = user.getString(user.getColumnIndex("cod_cl_cont"));
		
 
		// When no product is set, split returns one empty name, so entregaFrutas gets one entry
		// holding 0.
		fruitNames2 = sb2.toString().split(",");
		
		if(fruitNames2.length > 0){
			entregaFrutas =  new int[fruitNames2.length];
			for(int i = 0; i < fruitNames2.length; i++){
				entregaFrutas[i] = qtd[i];
			}
		}
		
		// Tabs are rebuilt so they reflect the evaluation just opened.
		getActionBar().removeAllTabs();
		createTabs(null);
		
		} catch (Throwable e) {
			showError(e);
		}
		}
		
	}

	@Override
	public void onPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
		// Nothing changes and no new evaluation is offered unless save returns true.
		if (save()) {
			// Modifica as etiquetas das lojas, indicando que a avaliacao foi
			// encerrada
			clienteInfo = clienteInfo.replace("\u2717 Avalia\u00e7\u00e3o Aberta",
					"\u2714 Avalia\u00e7\u00e3o Conclu\u00edda");
			lojaLabel.setText(Html.fromHtml(clienteInfo));
			setAllAltered(false);
			// After a successful save, the next evaluation starts right away.
			new NovaAvaliacaoDialogFragment().show(getFragmentManager(), "novaAvalicao");
		}
	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
		// Declining still opens the dialog for a new evaluation.
		new NovaAvaliacaoDialogFragment().show(getFragmentManager(), "novaAvalicao");
	}

	public void fotoAnterior(View v) {
		if (currentFragment != null) {
			// img_cur is the 0-based index of the shown photo, and img lists file paths separated
			// by newlines.
			Bundle b = ((StateProvider) currentFragment).saveState();
			if (b != null && b.getString("img") != null) {
				String imgs = b.getString("img");
				String v2[] = imgs.split("\n");
				// Only a string made of newlines splits to zero entries.
				if(v2.length == 0){
				}else{
					
					// i is the new 0-based index and j = i + 1 its 1-based number. Example:
					// img_cur 2 shows path 1, labelled "Foto 2 de n". At the first photo nothing
					// changes.
					int i = b.getInt("img_cur", 0) - 1;
					int j =  b.getInt("img_cur", 0);
					if (i >= 0) {
						infoText.setText("Foto " + j + " de " + v2.length);
						
						b.putInt("img_cur", i);
						currentImagePath = v2[i];
						loadPhoto();
					}
				}
			}
		}
	}

	public void fotoProxima(View v) {
		if (currentFragment != null) {
			Bundle b = ((StateProvider) currentFragment).saveState();
			if (b != null && b.getString("img") != null) {
				String imgs = b.getString("img");
				String v2[] = imgs.split("\n");
				if(v2.length == 0){
					
				}else{
					// i may reach v2.length, one slot past the last photo. Example with 3 paths:
					// img_cur 2 becomes 3, the label reads "Foto 4 de 3", and the view is cleared.
					int i = b.getInt("img_cur", 0) + 1;
					if (i <= v2.length) {

						b.putInt("img_cur", i);
						TextView label = infoText;
					
						label.setText("Foto " + (i + 1) + " de " + v2.length);
					
						
						// Only an index inside the list has a file to load.
						if (i < v2.length) {
							currentImagePath = v2[i];
							loadPhoto();
						} else {
							// Both calls clear the view, whether it held a bitmap or a drawable.
							photoView.setImageBitmap(null);
							photoView.setImageDrawable(null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The full stack trace goes into the dialog text, so the user sees where the failure came
	 * from.
	 */
	public void showError(Throwable e){
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sw.toString())
			   .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle(SigUtils.toolbarId)
		       .setCancelable(true);
		
		AlertDialog alerta = builder.create();
		alerta.show();
	}
	
	public void showMessage(String msg){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			   .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle(SigUtils.toolbarId)
		       .setCancelable(true);
		
		AlertDialog alerta = builder.create();
		alerta.show();
	}
}
