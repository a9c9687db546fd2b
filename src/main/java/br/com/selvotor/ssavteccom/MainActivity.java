/*
 * Runs a store evaluation across action-bar tabs. A new-evaluation dialog supplies the client, the
 * promoters and the date, and onPositiveClick turns the client row into a product list and
 * expositor counts that createTabs hands to one FragmentTab per section. Each tab fragment keeps
 * its answers in its widgets and exposes them through StateProvider.saveState, which FragmentTab
 * copies into the fragment arguments under "estado" when the tab is left. saveDraft stores every
 * tab's bundle as JSON in the database after each edit, and onCreate reads it back through
 * loadDraft so an interrupted evaluation resumes. salvarAvaliacao turns the same bundles into one
 * evaluation row with container rows and image rows, while buildReport renders them as HTML and
 * prints it; static fields shared by the activity, the tabs and the photo code hold the current
 * tab, photo view, label and image path.
 */
package br.com.selvotor.ssavteccom;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import app.data.ButtonIds;
import app.data.ImageIds;
import app.data.MenuIds;
import app.data.ProgressDialogFragment;
import app.data.SigDatabaseHelper;
import app.data.TextIds;
import app.data.ToolbarIds;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the evaluation tab fragments and receives the results of the two dialog fragments. Every
 * tab fragment casts getActivity() to MainActivity to call saveDraft(), so they only work when
 * attached to this activity.
 * <p>
 * This activity gathers the state of every evaluation tab and writes it as one evaluation,
 * together with its containers and images.
 */
public class MainActivity extends Activity implements NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener {

    /**
     * One FragmentTab per fixed section, replaced each time createTabs runs. A tab's fragment
     * stays null until the tab is first selected, which is why the save and report paths check it
     * before reading state.
     */
    FragmentTab maturacaoTab, estoqueTab, climatizacaoTab, disciplinaPromotorTab, rupturaTab, disciplinaEntregaTab,
            contentorTab, precosTab, npsTab;
    /**
     * Expositor tabs, created by createTabs only when an evaluation is open and the matching count
     * is above zero. The loops elsewhere index them from 0 to the count minus one, so each array
     * must be at least as long as its count.
     */
    FragmentTab[] ganchoTabs, bandejaTabs, vascaTabs, geladeiraTabs;
	EditText inputField;
	/**
	 * entregaFrutas runs parallel to fruitNames2: entry i is the delivered quantity of product i,
	 * and it fills the delivery column of Qualidade do Pedido and the report.
	 */
	int gradeIndex, ganchoQtd, bandejaQtd, vascaQtd, geladeiraQtd, entregaFrutas[];
	/**
	 * HTML header built in onPositiveClick and shown in lojaLabel. After a successful save its
	 * status text is swapped by a plain string replace, so that text must stay byte-for-byte the
	 * same in all three places that use it.
	 */
	String clienteInfo;
	TextView lojaLabel;
	/**
	 * The client's product names in display order. Every per-product tab numbers its rows from 1
	 * in this order, so state key "c1_3" or "s3" belongs to fruitNames2[2].
	 */
	String fruitNames2[];
	/**
	 * "IGNORADO" when the chosen promoter row has code 0.
	 */
	String promotorNome, promotorNome2;
	int greenChecked;
	int grapefruitChecked;
	int orangeChecked;
	int geladeira;
	String clienteContentores;
	String clienteCodControleCont;
	/**
	 * Delivery quantities read from the client row in onPositiveClick.
	 */
	int entrega_prata;
	int entrega_nanica;
	int entrega_outras;
	TextView promotor;
	int[] codigos;
    /**
     * Log tag also used by the nested FragmentTab class.
     */
    private static final String TAG = "MainActivity";
    /**
     * Request code of the runtime camera permission request in tiraFoto, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_CAMERA = 100;
    String currentValue;
    String[] labels;
    int[] values;
    int currentIndex;
    int totalCount;
    int offset;
    FragmentTab generalTab;
	long codigoAvaliacao;
	EditText obsEdit;
	int itemCount;
	int[] itemIds;
	int currentImage;
	int imageCount;
	FragmentTab tabListener;
	FragmentTab tabHandler;
	String[] optionNames;


	/**
	 * Request code of the capture intent started in takePhoto, matched in onActivityResult.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	/**
	 * Fragment of the selected tab, set by FragmentTab.onTabSelected. The observation watcher, the
	 * photo navigation buttons and the capture result all write into this fragment's state bundle.
	 */
	public static Fragment currentFragment;

	/**
	 * Static so the static loadPhoto and the nested FragmentTab can reach it; onCreate assigns it
	 * before any tab is created.
	 */
	static ImageView photoView;

	/**
	 * Photo position label such as "Foto 2 de 3", updated by tab selection, navigation and
	 * capture.
	 */
	static TextView infoText;

	/**
	 * Maturation definition last read by TabEvaluationFragment.atualizaNotas, keyed by product
	 * name with "OUTRAS" as the fallback entry.
	 */
	static JSONObject jsonData;

	/**
	 * Path of the photo to show or of the file a capture is writing to. createImageFile, the
	 * navigation buttons and onTabSelected set it; loadPhoto decodes it.
	 */
	static String currentImagePath;

	// Range tables: each row is {from, to, value}
	static final int[][][] firstScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 30, 7}, {31, 100, 0}},
			{{0, 30, 10}, {31, 60, 7}, {61, 80, 3}, {81, 100, 0}},
			{{0, 40, 10}, {41, 70, 8}, {71, 90, 6}, {91, 100, 4}},
			{{0, 10, 10}, {11, 30, 8}, {31, 60, 6}, {61, 80, 4}, {81, 100, 0}}, {{0, 5, 8}, {6, 100, 0}}};

	/**
	 * Same layout as firstScoreRanges: seven entries, each a list of {from, to, value} rows. Read
	 * that way, an input of 15 at index 2 falls in {11, 100, 3}.
	 */
	static final int[][][] secondScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 100, 3}},
			{{0, 20, 10}, {21, 80, 5}, {81, 100, 4}}, {{0, 80, 10}, {81, 100, 8}},
			{{0, 30, 10}, {31, 70, 8}, {71, 100, 5}}, {{0, 10, 10}, {11, 100, 0}}};

	/**
	 * Third table of the same shape; at index 5 an input of 40 falls in {21, 50, 6}.
	 */
	static final int[][][] thirdScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 60, 7}, {61, 100, 0}},
			{{0, 40, 10}, {41, 80, 7}, {81, 100, 5}}, {{0, 70, 10}, {71, 100, 8}},
			{{0, 20, 10}, {21, 50, 6}, {51, 100, 2}}, {{0, 100, 0}}};

	/**
	 * Fixed list of 20 names for the Preços tab. ReportTabFragment builds one row per name in this
	 * order and salvarAvaliacao keys the prices by the same names, so rows p1..p20 line up with
	 * these entries.
	 */
	public static final String[] fruitNames = {"ABACATE", "AMEIXA", "PRATA", "NANICA", "PACOVAN", "COMPRIDA",
			"B. MA\u00c7\u00c3", "OURO", "MISSOURI", "MAM. FORMOSA", "MAM. GOLDEN", "L. PERA", "L. PCT 3KG",
			"TANGERINA", "LIMAO", "KIWI", "MACA NAC VER", "MACA VERDE IMP", "MACA ARG VER", "PERAS"};

	FragmentTab firstTab;

	FragmentTab secondTab;

	FragmentTab[] firstTabs;

	FragmentTab[] secondTabs;

	FragmentTab[] thirdTabs;

	FragmentTab[] fourthTabs;

	FragmentTab thirdTab;

	FragmentTab fourthTab;

	/**
	 * Holds the off-screen report view after loading starts; the page-finished callback clears it
	 * again.
	 */
	private WebView webView;

	/**
	 * Opening date of the open evaluation, split on "/" as day, month and year by salvarAvaliacao.
	 * Null means no evaluation is open: the Salvar item is hidden and createTabs adds no expositor
	 * tabs.
	 */
	String data;

	/**
	 * Promoter codes from the new-evaluation dialog; 0 means none, and salvarAvaliacao then leaves
	 * the column out.
	 */
	long codigoPromotor;

	long codigoPromotor2;

	/**
	 * Client code; salvarAvaliacao refuses to save while it is 0.
	 */
	long codigoCliente;

	String firstValue;

	String secondValue;

	String thirdValue;

	TextView textView;

	EditText editText;

	int firstNumber;

	int secondNumber;

	int thirdNumber;

	int fourthNumber;

	String[] entries;

	int[] entryValues;

	String fourthValue;

	String fifthValue;

	int fifthNumber;

	int sixthNumber;

	int seventhNumber;

	FragmentTab fifthTab;

	FragmentTab sixthTab;

	FragmentTab seventhTab;

	FragmentTab eighthTab;

	FragmentTab ninthTab;

	/**
	 * Opens a camera app that writes a full-size JPEG into a new file from createImageFile. The
	 * result arrives in onActivityResult, which appends currentImagePath to the current tab's
	 * photo list.
	 */
	private void takePhoto() {
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// No app can take a picture, so the method stops before creating a file that nothing would
		// ever write.
		if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "Nenhuma câmera disponível",
					Toast.LENGTH_LONG).show();
			return;
		}
	
		File imageFile = null;
		// createImageFile also sets currentImagePath, so a failure here leaves the previous path
		// untouched.
		try {
			imageFile = createImageFile();
			
		} catch (IOException e) {
			Toast.makeText(this, "Erro ao criar arquivo",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (imageFile != null) {
			
			// The authority string must match the FileProvider declared for this package, or
			// getUriForFile throws. The content URI lets the camera app write the file without a
			// raw file path.
			Uri photoURI = FileProvider.getUriForFile(this,
					"br.com.selvotor.ssavteccom.provider",
					imageFile);
			
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			// Let every camera app that may handle the intent read and write the output file
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// The intent flags alone may not reach every camera activity, so each app that can
			// resolve the intent gets explicit read and write grants on the URI.
			for (ResolveInfo resolveInfo : resInfoList) {
			    String packageName = resolveInfo.activityInfo.packageName;
			    grantUriPermission(packageName, photoURI,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			  }
			// Pins the current orientation while the camera app runs; onActivityResult releases it
			// with setSensorOrientation after a successful capture.
			lockOrientation();
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}

	}

	/**
	 * Creates an empty file in the app's external Pictures folder, named "JPEG_" plus a timestamp,
	 * an underscore and the random digits createTempFile adds, ending in ".jpg". Storing its path
	 * in currentImagePath is what lets onActivityResult know where the capture went.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName,
				/* prefix */
				".jpg",
				/* suffix */
				storageDir
		/* directory */);

		// Remember the path of the new file
		currentImagePath = image.getAbsolutePath();
		return image;
		
	}

	/**
	 * Sends the rendered page to the system print service.
	 * WebView.createPrintDocumentAdapter(String) exists only from API 21, hence the version check
	 * and the toast on older devices.
	 */
	private void printWebView(WebView webView3) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);

            // The job name doubles as the document name shown by the print dialog.
            String jobName = getString(ToolbarIds.appName) + " Documento";

            PrintDocumentAdapter printAdapter = webView3.createPrintDocumentAdapter(jobName);

            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        } else {
            Toast.makeText(this, "Para usar esse recurso é necessário Android LOLLIPOP em diante. ", Toast.LENGTH_SHORT)
                    .show();
        }

	}

	// Builds the evaluation report as HTML in an off-screen WebView, which is printed once loaded
	private void buildReport(){
		// The view is never attached to a layout; it exists only to render the HTML for printing.
		// Printing starts from onPageFinished because the page must finish loading before the
		// print adapter can lay it out.
		final WebView tempView = new WebView(this);
		tempView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("MainActivity", "page finished loading " + url);
				printWebView(view);
				// Drops the reference kept at the end of buildReport once the page has been handed
				// to the printer.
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

		// Each section needs its tab fragment. A tab never opened has no fragment, and one whose
		// view was never built returns null from saveState; either way the report stops with a
		// toast naming the tab.
		TabEvaluationFragment f = (TabEvaluationFragment) maturacaoTab.fragment;
		if(f == null){
			Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle b = f.saveState();
		if(b == null){
			Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		// One row per product: criteria c1_n..c7_n and grade n_n, where n is the product index
		// plus one, as TabEvaluationFragment.saveState writes them.
		String table = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>FRUTA</th><th>C1</th><th>C2</th><th>C3</th><th>C4</th><th>C5</th><th>C6</th><th>C7</th><th>NOTA</th></tr></thead><tbody>";
		for(int i = 0; i < fruitNames2.length; i++)
			table += "<tr><td>"+fruitNames2[i]+"</td><td align='center'>"+b.getString("c1_" + (i+1))+"</td><td align='center'>"+b.getString("c2_" + (i+1))+"</td><td align='center'>"+b.getString("c3_" + (i+1))+"</td><td align='center'>"+b.getString("c4_" + (i+1))+"</td><td align='center'>"+b.getString("c5_" + (i+1))+"</td><td align='center'>"+b.getString("c6_" + (i+1))+"</td><td align='center'>"+b.getString("c7_" + (i+1))+"</td><td align='center'>"+b.getString("n_" + (i+1))+"</td></tr>";
		String observacao = b.getString("obs");
		if(observacao == null)
			observacao = "";
		table += "<tr><td colspan='9' align='center'><b>"+b.getString("nota")+"</b></td></tr></tbody></table><b>Observa\u00e7\u00f5es:</b> " + observacao;
		// The "img" value is a newline-separated list of absolute file paths; each becomes a 150
		// by 150 image under the table.
		String images = b.getString("img");
		if(images != null && images.length() > 0){
			table += "<div>";
			String array[] = images.split("\n");
			for(int i = 0; i < array.length; i++)
				table += "<img src='file://" + array[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			table += "</div>";
		}

		FruitDeliveryFragment d = (FruitDeliveryFragment) estoqueTab.fragment;
		if(d == null){
			Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle c = d.saveState();
		if(c == null){
			Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		// Status ints from the toggle cycle: 2 prints "NÃO AVALIADO", an odd value prints OK and
		// any other even value NOK. So 0 is NOK, 1 and 3 are OK.
		int daaFrutas = c.getInt("gestaoFruta");
		String daa = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><td colspan='3'>Gest\u00e3o da Fruta atendeu todos os pedidos</td><td align='center'>"+(daaFrutas == 2 ? "N\u00c3O AVALIADO" : (daaFrutas & 1) != 0 ? "OK" : "NOK")
				+ "</td></tr><tr><th>FRUTA</th><th>ENTREGA</th><th>ESTOQUE</th><th>QUALIDADE PEDIDO</th></tr></thead><tbody>";
		// Delivered quantity comes from entregaFrutas, stock from the "e" field and status from
		// "s", all at the same index.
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

		FruitCheckFragment cf = (FruitCheckFragment) climatizacaoTab.fragment;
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
			int climaStatus = cb.getInt("s" + (i+1));
			clima += "<tr><td>" + fruitNames2[i] + "</td><td align='center'>" + (climaStatus == 2 ? "N\u00c3O AVALIADO" : (climaStatus & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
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

		ClientsTabFragment rf = (ClientsTabFragment) rupturaTab.fragment;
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

		ContentoresFragment ctb = (ContentoresFragment) (contentorTab == null ? null : contentorTab.fragment);
		if(ctb == null){
			Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		Bundle e = ctb.saveState();
		if(e == null){
			Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
			return;
		}
		// Number of container rows written by ContentoresFragment.saveState; rows are numbered
		// 1..rowCount in its keys.
		int rowCount = e.getInt("rowCount");
		String contentores = "<table border='1' cellspacing='0' cellpadding='0' width='100%'><thead><tr><th>CONTENTORES</th><th>LOJA</th><th>CAD. BORDO</th><th>Estoque Max.</th><th>OK / NOK</th></tr></thead><tbody>";
		try{
			for(int i = 0; i < rowCount; i++){
				// An empty or non-numeric store, on-board or maximum field throws here, and the
				// catch below cancels the whole report with a toast.
				int v1 = Integer.parseInt(e.getString("ed1_" + (i+1))), v2 = Integer.parseInt(e.getString("ed2_" + (i+1))), v3 = Integer.parseInt(e.getString("ed3_" + (i+1)));
				boolean c1 = e.getBoolean("c_" + (i+1));
				String status1;
				// A row is OK when the store count equals the on-board count and either the row is
				// marked not evaluated or the count does not exceed the maximum. Example: 5, 5,
				// max 4 gives NOK; the same numbers with the not-evaluated box checked give "OK
				// (Não avaliado)".
				if(v1 == v2 && (c1 || v1 <= v3))
					status1 = "OK";
				else
					status1 = "NOK";
				if(c1)
					status1 += " (N\u00e3o avaliado)";
				contentores += "<tr><td>" + e.getString("cont_" + (i+1)) + "</td><td align='center'>"+v1+"</td><td align='center'>"+v2+"</td><td align='center'>"+v3+"</td><td align='center'>"+status1+"</td></tr>";
			}
			// Clean-containers toggle, printed with the same 0..3 status rule as the fruit tables.
			int daaContentores = e.getInt("contLimpos");
			contentores += "<tr><td colspan='4'>Contentores Limpos</td><td align='center'>" + (daaContentores == 2 ? "N\u00c3O AVALIADO" : (daaContentores & 1) != 0 ? "OK" : "NOK") + "</td></tr>";
		}catch(Exception err){
			Toast.makeText(this, "Campos na aba Contentores inv\u00e1lidos, por favor corrigir.", Toast.LENGTH_LONG).show();
			return;
		}
		observacao = e.getString("obs");
		if(observacao == null)
			observacao = "";
		contentores += "<tr><td colspan='5' align='center'><b>"+e.getString("nota")+"</b></td></tr></tbody></table><p><b>Observa\u00e7\u00f5es:</b> "+observacao+"</p>";
		images = e.getString("img");
		if(images != null && images.length() > 0){
			contentores += "<div>";
			String arr[] = images.split("\n");
			for(int i = 0; i < arr.length; i++)
				contentores += "<img src='file://" + arr[i] + "' width='150' height='150' style='object-fit: contain;' /> ";
			contentores += "</div>";
		}

		// D.O.P. state holds the raw toggle tags s1..s3, printed with the same 2 / odd / even
		// rule.
		FruitSummaryFragment dp = (FruitSummaryFragment) disciplinaPromotorTab.fragment;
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

		// D.O.E. has only two items, s1 and s2.
		QuestionsTabFragment de = (QuestionsTabFragment) disciplinaEntregaTab.fragment;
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

		// index and gancho collect the parsed hook grades so the final grade can use their
		// average.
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
			// Expositor items are booleans from switches, so only OK or NOK are printed; items s7
			// and s8 are not shown.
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
				// The grade text looks like "Nota: 6,67" or "Nota: ---". The prefix is stripped
				// and a decimal comma from a locale-dependent format turns into a point, so "6,67"
				// parses as 6.67; "---" fails to parse, and that hook is left out of the average.
				gancho += Float.parseFloat(g.getString("nota").replace("Nota: ", "").replace(',','.'));
				index++;
			}catch(Exception ex){}
		}
		String bcs = "";
		int bandejaIndex = 0;
		float bandeja = 0.0f;
		// Same collection for trays; a tray whose grade does not parse adds nothing to bandeja or
		// bandejaIndex.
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
		// Same collection for the third expositor kind.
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
		// Fridges appear in the report but their grades are not collected, so they play no part in
		// the final grade.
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
		// The helper is closed in finally whether or not reading the weights throws.
		SigDatabaseHelper dbh = null;
		try{
			dbh = new SigDatabaseHelper(this);
			JSONObject jobj = dbh.getWeights();
			if(jobj != null){
				// count starts as the sum of all ten section weights and becomes the divisor of
				// the weighted sum.
				int count = jobj.getInt("maturacao") + jobj.getInt("estoque") + jobj.getInt("climatizacao") + jobj.getInt("ruptura") + jobj.getInt("contentores")
						+ jobj.getInt("dop") + jobj.getInt("doe") + jobj.getInt("gancho") + jobj.getInt("bandeja") + jobj.getInt("vasca");
				if(count > 0){
					float sum = 0.0f;
					try{
						// A section whose grade text does not parse, such as "Não avaliado", loses
						// its weight from count instead of adding zero. Example: all weights 1,
						// climatização not evaluated and no hook, tray or third-expositor grades
						// gives count 10 - 1 - 3 = 6, and the result is sum / 6.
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
					// Expositor kinds add the average of their tabs times their weight; a kind
					// with no parsed grade loses its weight.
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
					// With every weight removed, count is 0 and the grade stays "--,--" instead of
					// dividing by zero.
					if(count > 0)
						nota_final = String.format("%.2f", (sum / count));
				}
			}
		}catch (JSONException ex){
		}finally {
			if(dbh != null)
				dbh.close();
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

		// Keeps the view referenced while it loads; onPageFinished sets the field back to null.
		webView = tempView;
	}
	// Locks the screen to its current orientation
	private void lockOrientation() {
		// Only portrait and landscape are requested, so a device held in a reversed orientation
		// turns to the normal one of the same kind.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
	}
	
	/**
	 * Shows currentImagePath in photoView, downsampled to the view's size. It reads the static
	 * path when the posted task runs, so it shows whatever path is current at that moment.
	 */
	private static void loadPhoto() {
		// Posting runs the decode on the UI thread through the view's queue, which setImageBitmap
		// requires.
		photoView.post(new Runnable() {
			public void run() {
				try {
					int targetW = photoView.getWidth();
					int targetH = photoView.getHeight();

					// Get the dimensions of the bitmap
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// A bounds-only decode reads the image size without allocating pixels.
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

					Bitmap bitmap = BitmapFactory.decodeFile(currentImagePath, bmOptions);
					photoView.setImageBitmap(bitmap);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Releases the lock set by lockOrientation, so the sensor decides the orientation again.
	 */
	private void setSensorOrientation() {
		this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Cancelling the new-evaluation dialog keeps the current evaluation and only dumps the stored
	 * evaluations to the debug log, indented by three spaces per level.
	 */
	@Override
	public void onNovaAvaliacaoNegativeClick(DialogFragment dialog) {
		SigDatabaseHelper dbh = new SigDatabaseHelper(this);
		try {
			Log.d("Main", dbh.getEvaluations(true).toString(3));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbh.close();
		
		dialog.dismiss();
	}
	
	/**
	 * Opens a new evaluation from the dialog's choices. The user cursor is positioned on the
	 * client row (column 1 code, 2 store name, 7 to 9 hook, tray and third-expositor counts, the
	 * rest read by name), and each promoter cursor on a row whose column 1 is the code and 2 the
	 * name.
	 */
	@Override
	public void onPositiveClick(final DialogFragment dialog, String dateTime, Cursor user, Cursor promotor, Cursor promotor2) {
		
		if (user!=null){
		// A null promoter cursor, a missing column or any other failure while reading the rows
		// ends in showError, and the tabs of the previous evaluation stay as they were.
		try {
			
		data = dateTime;
		
		// Code 0 means no promoter was picked; the name is shown as "IGNORADO" and salvarAvaliacao
		// leaves the promoter column out.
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

		
		codigoCliente = user.getLong(1);
		ganchoQtd = user.getInt(7);
		bandejaQtd = user.getInt(8);
		vascaQtd = user.getInt(9);
		
		// Columns read by name: getColumnIndex returns -1 for a name the query did not select, and
		// reading that index fails into the catch.
		geladeiraQtd = user.getInt(user.getColumnIndex("geladeira_qtde"));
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
		
		// Missing times and names get display placeholders so the header never shows "null".
		String hr_promotor = user.getString(user.getColumnIndex("hr_promotor"));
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
		
		// The status text "✗ Av. Aberta" is later replaced by "✔ Av. Concluída" with
		// String.replace, so it must match the replace targets exactly.
		StringBuilder sb = new StringBuilder("<b>Status:</b> ");
		sb.append("\u2717 Av. Aberta");
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Data:</b> ");
		sb.append(dateTime);
		sb.append("&nbsp;&nbsp;&nbsp;&nbsp;<b>Promotor:</b> ");
		sb.append(promotorNome);
		// The second promoter's name is appended only when a second code was chosen.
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
		
		// Builds a comma-joined list of products with a nonzero quantity, with qtd holding each
		// quantity at the same position. Example: mamão golden 3, nanica 0 and prata 5 give "MAM.
		// GOLDEN,PRATA" and qtd {3, 5, 0, ...}.
		StringBuilder sb2 = new StringBuilder();
		
		int cont = 0;
		// The checks below number 32, so cont stays far below the array size.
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
			qtd[cont++] = user.getInt(user.getColumnIndex("comercio_maca_arg_ver"));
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
		// Html.fromHtml renders the bold labels and &nbsp; entities of the header.
		lojaLabel.setText(Html.fromHtml(clienteInfo));
		lojaLabel.setTextColor(getResources().getColor (ImageIds.naoAvaliadoColor));
		// JSON of the client's containers and the container-control code, passed to
		// ContentoresFragment as "cont" and "controle".
		clienteContentores = user.getString(user.getColumnIndex("cont"));
		clienteCodControleCont = user.getString(user.getColumnIndex("cod_cl_cont"));
		
 
		// With no product selected the builder is empty and split yields one empty name, so the
		// per-product tabs show a single blank row.
		fruitNames2 = sb2.toString().split(",");
		
		if(fruitNames2.length > 0){
			entregaFrutas =  new int[fruitNames2.length];
			for(int i = 0; i < fruitNames2.length; i++){
				// Copies only as many quantities as there are names, keeping both arrays the same
				// length.
				entregaFrutas[i] = qtd[i];
			}
		}
		
		// Removes the previous evaluation's tabs and builds fresh ones with no saved state, so the
		// new evaluation starts blank.
		getActionBar().removeAllTabs();
		createTabs(null);
		
		} catch (Throwable e) {
			showError(e);
		}
		}
		
	}

	/**
	 * "Yes" in the save question: saves, marks the evaluation concluded, clears every changed flag
	 * and opens the new-evaluation dialog. When saving fails the current evaluation stays open,
	 * because salvarAvaliacao has already shown why.
	 */
	@Override
	public void onPositiveClick(DialogFragment dialog) {
		dialog.dismiss();
		if (salvarAvaliacao()) {
			// Modifica as etiquetas das lojas, indicando que a avaliacao foi
			// encerrada
			clienteInfo = clienteInfo.replace("\u2717 Av. Aberta",
					"\u2714 Av. Conclu\u00edda");
			lojaLabel.setText(Html.fromHtml(clienteInfo));
			setAllAltered(false);
			new NovaAvaliacaoDialogFragment().show(getFragmentManager(), "novaAvalicao");
		}
	}

	/**
	 * "No" in the save question: the new-evaluation dialog opens without saving, and the old tabs
	 * remain until a client is chosen.
	 */
	@Override
	public void onNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
		new NovaAvaliacaoDialogFragment().show(getFragmentManager(), "novaAvalicao");
	}

	/**
	 * Steps back one photo in the current tab. saveState returns the fragment's own bundle, so the
	 * img_cur written here persists in the tab's state.
	 */
	public void fotoAnterior(View v) {
		if (currentFragment != null) {
			Bundle b = ((StateProvider) currentFragment).saveState();
			if (b != null && b.getString("img") != null) {
				String imgs = b.getString("img");
				String v2[] = imgs.split("\n");
				if(v2.length == 0){
				}else{
					
					// i is the new index and j the old one, which equals the one-based number of
					// the new photo. Example: img_cur 2 gives i = 1 and the label "Foto 2 de n".
					int i = b.getInt("img_cur", 0) - 1;
					int j =  b.getInt("img_cur", 0);
					// Index 0 is the first photo, so stepping back from it does nothing.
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

	/**
	 * Steps forward one photo. The index may reach the photo count, an empty slot for the next
	 * capture.
	 */
	public void fotoProxima(View v) {
		if (currentFragment != null) {
			Bundle b = ((StateProvider) currentFragment).saveState();
			if (b != null && b.getString("img") != null) {
				String imgs = b.getString("img");
				String v2[] = imgs.split("\n");
				if(v2.length == 0){
					
				}else{
					// Example with two photos and img_cur 1: i becomes 2, the label reads "Foto 3
					// de 2" and the view is cleared; a capture taken now is appended as the third
					// photo by onActivityResult.
					int i = b.getInt("img_cur", 0) + 1;
					if (i <= v2.length) {

						b.putInt("img_cur", i);
						infoText.setText("Foto " + (i + 1) + " de " + v2.length);
					
						
						if (i < v2.length) {
							currentImagePath = v2[i];
							loadPhoto();
						} else {
							photoView.setImageBitmap(null);
							photoView.setImageDrawable(null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shows the full stack trace in a dialog; the catch-all blocks of this activity use it.
	 */
	public void showError(Throwable e){
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sw.toString())
			   .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle(ToolbarIds.appName)
		       .setCancelable(true);
		
		AlertDialog alerta = builder.create();
		alerta.show();
	}
	
	public void showMessage(String msg){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			   .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle(ToolbarIds.appName)
		       .setCancelable(true);
		
		AlertDialog alerta = builder.create();
		alerta.show();
	}

    /**
     * Besides the framework's own state, the whole evaluation is written to the database as a
     * draft; onCreate restores it from there, not from this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveDraft();
    }

    /**
     * Answer to tiraFoto's camera permission request; only a grant starts the capture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // Permissão negada, exibir mensagem
                Toast.makeText(this, "Permissão de câmera negada", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds the tabs in a fixed order: Maturação, Qualidade do Pedido, Climatização, Ruptura,
     * Contentores, D.O.P., D.O.E., the expositor tabs, Preços and NPS. Each tab receives its
     * inputs and, when savedState is given, its previous state as "estado" under the same key
     * saveDraft uses for it. photoView, infoText and inputField must already be assigned, because
     * adding the first tab selects it.
     */
    public void createTabs(final Bundle savedState) {
        final ActionBar bar = getActionBar();

        Log.d("MainActivity", "MainActivity createTabs");

        // MATURACAO
        Bundle b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        // getBundle returns null when the draft has no state for the tab, and the fragment then
        // starts empty.
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabMaturacao2Estado"));
        maturacaoTab = new FragmentTab(this, "maturacao", TabEvaluationFragment.class, b);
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
        climatizacaoTab = new FragmentTab(this, "climatizacao", FruitCheckFragment.class, b);
        bar.addTab(bar.newTab().setText("Climatização").setTabListener(climatizacaoTab));

        // RUPTURA
        b = new Bundle();
        b.putStringArray("frutas", fruitNames2);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabRupturaEstado"));
        rupturaTab = new FragmentTab(this, "ruptura", ClientsTabFragment.class, b);
        bar.addTab(bar.newTab().setText("Ruptura").setTabListener(rupturaTab));

        // CONTENTORES
        b = new Bundle();
        // ContentoresFragment builds its rows from this JSON; with null "cont" it adds no rows and
        // no clean-containers toggle.
        b.putString("cont", clienteContentores);
        b.putString("controle", clienteCodControleCont);
        if (savedState != null)
            b.putBundle("estado", savedState.getBundle("tabContentorEstado"));
        contentorTab = new FragmentTab(this, "contentores", ContentoresFragment.class, b);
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
            lojaLabel.setText(Html.fromHtml(clienteInfo));
            lojaLabel.setTextColor(getResources().getColor(ImageIds.naoAvaliadoColor));

            if(ganchoQtd > 0) {
                ganchoTabs = new FragmentTab[ganchoQtd];
                for (int i = 0; i < ganchoQtd; i++) {
                    b = new Bundle();
                    b.putString("tit", "Expositor Gancho " + (i + 1));
                    // Expositor state keys use the zero-based index while the tab titles count
                    // from 1.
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

        // The saved index counts every tab, expositors included, so it points at the same tab only
        // when the counts match those at save time.
        if (savedState != null)
            bar.setSelectedNavigationItem(savedState.getInt("tab", 0));
    }

    /**
     * Help dialog with maturation reference pictures. The assets base URL resolves the relative
     * image names.
     */
    public void maturacaoAjuda(View view) {
        WebView a = new WebView(this);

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

    /**
     * Reads the draft JSON written by saveDraft and converts it back into a Bundle, with nested
     * objects becoming the per-tab bundles. Returns null when there is no draft or it fails to
     * parse, after a toast in the second case.
     */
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
                    // The two arrays are rebuilt with their Bundle types, since the generic branch
                    // below would store them as strings.
                    if(key.equals("mClienteFrutas")) {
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
                        // Other top-level values keep int, long and boolean types; anything else,
                        // such as a string or a fractional number, is stored as its string form.
                        Object value = jsonObject.get(key);
                        if (value instanceof Integer) {
                            estado.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            estado.putLong(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            estado.putBoolean(key, (Boolean) value);
                        } else if(value instanceof JSONObject) {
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
        return null;
    }

    /**
     * Stores a finished capture in the current tab: the new path goes into the tab's
     * newline-separated "img" list at position img_cur, replacing the photo there or appending
     * when the index equals the list length.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (resultCode == Activity.RESULT_OK) {
                if (currentFragment != null) {
                    Bundle bundle = ((StateProvider)currentFragment).saveState();
                    if (bundle != null) {
                        // Example: "img" holding paths a and b with img_cur 2 grows to three
                        // entries, the new path is placed third and the label reads "Foto 3 de 3";
                        // with img_cur 0 the new path replaces a.
                        int pos = bundle.getInt("img_cur", 0);
                        String path = bundle.getString("img");
                        String[] paths;
                        if (path != null)
                            paths = path.split("\n");
                        else
                            paths = new String[] {path };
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
                            // Removes the newline added after the last path so the list does not
                            // end in an empty entry.
                            b.deleteCharAt(b.length() - 1);
                            bundle.putString("img", b.toString());
                        }
                        infoText.setText("Foto " + (pos + 1) + " de " + paths.length);
                    }
                }
                // currentImagePath still names the captured file, so the new photo is shown.
                loadPhoto();
            }
            // Releases the orientation lock set in takePhoto.
            setSensorOrientation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "passo 1");
        setContentView(ButtonIds.mainLayout);

        lojaLabel = (TextView) findViewById(TextIds.progressMessage);
        inputField = (EditText) findViewById(TextIds.observacao);
        photoView = (ImageView) findViewById(TextIds.foto);
        infoText = (TextView) findViewById(TextIds.fotoLabel);
        // Every change of the observation field is written as "obs" into the current tab's state
        // bundle, which persists because saveState hands back the fragment's own bundle.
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
                if (currentFragment != null && (b = ((StateProvider)currentFragment).saveState()) != null)
                    b.putString("obs", s.toString());
            }
        };
        inputField.addTextChangedListener(tw);

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        try {
            // Restores the activity fields under the same keys saveDraft writes. Keys absent from
            // the draft read as 0 or null, so with no open evaluation data stays null and no
            // expositor tabs are built.
            Bundle estado = loadDraft();

            if (estado != null) {
                Toast.makeText(this, "Carregando rascunho...", Toast.LENGTH_SHORT).show();
                codigoPromotor = estado.getLong("mCodigoPromotor");
                promotorNome = estado.getString("mPromotorNome");
                codigoPromotor2 = estado.getLong("mCodigoPromotor2");
                promotorNome2 = estado.getString("mPromotorNome2");
                data = estado.getString("mData");
                codigoCliente = estado.getLong("mCodigo");
                clienteInfo = estado.getString("mClienteInfo");
                ganchoQtd = estado.getInt("mGanchoQtd");
                bandejaQtd = estado.getInt("mBandejaQtd");
                vascaQtd = estado.getInt("mVascaQtd");
                geladeiraQtd = estado.getInt("mGeladeiraQtd");
                clienteContentores = estado.getString("mClienteContentores");
                clienteCodControleCont = estado.getString("mClienteCodControleCont");
                fruitNames2 = estado.getStringArray("mClienteFrutas");
                entregaFrutas = estado.getIntArray("mEntregaFrutas");
                entrega_prata = estado.getInt("mEntregaPrata");
                entrega_nanica = estado.getInt("mEntregaNanica");
                entrega_outras = estado.getInt("mEntregaOutros");
            }
            // Runs with a null bundle too, so the fixed tabs exist even when there is no draft.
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

    /**
     * The back key asks for confirmation; OK saves the draft and then finishes. Repeated key
     * events from a held key are passed on, so one press opens one dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Encerra a aplicação ?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(ToolbarIds.appName)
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

    /**
     * Menu actions: settings screen, new evaluation, save and report.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == TextIds.configuracao) {
            startActivity(new Intent(this, Config.class));
            return true;
        } else if (id == TextIds.novaAvaliacao) {
            // With an open evaluation that has edits, the question dialog asks to save first, and
            // its answer reaches onPositiveClick or onNegativeClick.
            if (data != null && hasUnsavedChanges()) {
                showQuestionDialog("Os dados foram alterados, deseja salvar ?", "Salvar Dados");
            } else {
                showNewEvaluationDialog();
            }
            return true;
        } else if (id == TextIds.salvar) {
            // The status text changes only when the save succeeded.
            if (salvarAvaliacao()) {
                setAllAltered(false);
                clienteInfo = clienteInfo.replace("✗ Av. Aberta", "✔ Av. Concluída");
                lojaLabel.setText(Html.fromHtml(clienteInfo));
            }
            return true;
        } else if(id == TextIds.relatorio){
            buildReport();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Saving needs an open evaluation, so the item is hidden until a date is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(TextIds.salvar).setVisible(data != null);
        return true;
    }


	//Salva o estado de todas as abas como rascunho em JSON
	public void saveDraft() {
		// Called after every edit from the tab listeners, and also on instance-state saving and on
		// back. Any failure only shows a toast, since a crash here would happen mid-typing.
		try {
			Bundle outState = new Bundle();
			
			Log.d("MainActivity","MainActivity onSavedInstanceState");

			// Position of the selected tab, restored by createTabs.
			outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
			outState.putLong("mCodigoPromotor", codigoPromotor);
			outState.putString("mPromotorNome", promotorNome);
			outState.putLong("mCodigoPromotor2", codigoPromotor2);
			outState.putString("mPromotorNome2", promotorNome2);
			outState.putString("mData", data);
			// The client code is stored under "mCodigo", so any reader of the draft must use that
			// key for it.
			outState.putLong("mCodigo", codigoCliente);
			outState.putString("mClienteInfo", clienteInfo);
			//ganchos
			outState.putInt("mGanchoQtd", ganchoQtd);
			outState.putInt("mBandejaQtd", bandejaQtd);
			outState.putInt("mVascaQtd", vascaQtd);
			outState.putInt("mGeladeiraQtd", geladeiraQtd);
			//contentores
			outState.putString("mClienteContentores", clienteContentores);
			outState.putString("mClienteCodControleCont", clienteCodControleCont);
			outState.putStringArray("mClienteFrutas", fruitNames2);
			outState.putIntArray("mEntregaFrutas", entregaFrutas);

			//Rascunho salvo, carregado apenas quando alguma aba não devolve estado
			Bundle loadDraft = null;

			// A tab with a fragment stores its live state. When the fragment's view was never
			// built, saveState returns null and the previous draft is read, at most once per call,
			// for that tab's last saved state. A tab never opened keeps the "estado" it was
			// created with, so tabs the user did not visit keep their data across reloads.
			if(maturacaoTab.fragment!=null){
				Bundle saveState = ((TabEvaluationFragment) maturacaoTab.fragment).saveState();
				if(saveState==null){
					loadDraft = loadDraft();
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabMaturacao2Estado");
					}
				}
				outState.putBundle("tabMaturacao2Estado", saveState);
			}
			else if(maturacaoTab.arguments!=null){
				outState.putBundle("tabMaturacao2Estado", maturacaoTab.arguments.getBundle("estado"));
			}

			if(estoqueTab.fragment!=null){
				Bundle saveState = ((FruitDeliveryFragment) estoqueTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabEstoqueEstado");
					}
				}
				outState.putBundle("tabEstoqueEstado", saveState);
			}
			else if(estoqueTab.arguments!=null){
				outState.putBundle("tabEstoqueEstado", estoqueTab.arguments.getBundle("estado"));
			}

			if(rupturaTab.fragment!=null){
				Bundle saveState = ((ClientsTabFragment) rupturaTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabRupturaEstado");
					}
				}
				outState.putBundle("tabRupturaEstado", saveState);
			}
			else if(rupturaTab.arguments!=null){
				outState.putBundle("tabRupturaEstado", rupturaTab.arguments.getBundle("estado"));
			}

			if(climatizacaoTab.fragment!=null){
				Bundle saveState = ((FruitCheckFragment) climatizacaoTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabClimatizacaoEstado");
					}
				}
				outState.putBundle("tabClimatizacaoEstado", saveState);
			}
			else if(climatizacaoTab.arguments!=null){
				outState.putBundle("tabClimatizacaoEstado", climatizacaoTab.arguments.getBundle("estado"));
			}

			if(contentorTab.fragment!=null){
				Bundle saveState = ((ContentoresFragment) contentorTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabContentorEstado");
					}
				}
				outState.putBundle("tabContentorEstado", saveState);
			}
			else if(contentorTab.arguments!=null){
				outState.putBundle("tabContentorEstado", contentorTab.arguments.getBundle("estado"));
			}

			if(disciplinaPromotorTab.fragment!=null){
				Bundle saveState = ((FruitSummaryFragment) disciplinaPromotorTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabDisciplinaOperacionalPromotorEstado");
					}
				}
				outState.putBundle("tabDisciplinaOperacionalPromotorEstado", saveState);
			}
			else if(disciplinaPromotorTab.arguments!=null){
				outState.putBundle("tabDisciplinaOperacionalPromotorEstado", disciplinaPromotorTab.arguments.getBundle("estado"));
			}

			if(disciplinaEntregaTab.fragment!=null){
				Bundle saveState = ((QuestionsTabFragment) disciplinaEntregaTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabDisciplinaOperacionalEntregaEstado");
					}
				}
				outState.putBundle("tabDisciplinaOperacionalEntregaEstado", saveState);
			}
			else if(disciplinaEntregaTab.arguments!=null){
				outState.putBundle("tabDisciplinaOperacionalEntregaEstado", disciplinaEntregaTab.arguments.getBundle("estado"));
			}

			// Hook tabs are checked for null one by one; the loops below check the whole array
			// instead.
			for (int i = 0; i < ganchoQtd; i++) {
				FragmentTab tab = ganchoTabs[i];
				if(tab!=null){
					GroupTableFragment gf = (GroupTableFragment) tab.fragment;
					if(gf!=null){
						Bundle saveState = gf.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabGanchoExpositorEstado"+i);
							}
						}
						outState.putBundle("tabGanchoExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabGanchoExpositorEstado"+i, ganchoTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < bandejaQtd; i++) {
				if(bandejaTabs!=null){
					FragmentTab tab = bandejaTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabBandejaExpositorEstado"+i);
							}
						}
						outState.putBundle("tabBandejaExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabBandejaExpositorEstado"+i, bandejaTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < vascaQtd; i++) {
				if(vascaTabs!=null){
					FragmentTab tab = vascaTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabVascaExpositorEstado"+i);
							}
						}
						outState.putBundle("tabVascaExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabVascaExpositorEstado"+i, vascaTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < geladeiraQtd; i++) {
				if(geladeiraTabs!=null){
					FragmentTab tab = geladeiraTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabGeladeiraEstado"+i);
							}
						}
						outState.putBundle("tabGeladeiraEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabGeladeiraEstado"+i, geladeiraTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			if(precosTab.fragment!=null){
				Bundle saveState = ((ReportTabFragment) precosTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabPrecosEstado");
					}
				}
				outState.putBundle("tabPrecosEstado", saveState);
			}
			else if(precosTab.arguments!=null){
				outState.putBundle("tabPrecosEstado", precosTab.arguments.getBundle("estado"));
			}

			if(npsTab.fragment!=null){
				Bundle saveState = ((RadioScaleFragment) npsTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabNpsEstado");
					}
				}
				outState.putBundle("tabNpsEstado", saveState);
			}
			else if(npsTab.arguments!=null){

				outState.putBundle("tabNpsEstado", npsTab.arguments.getBundle("estado"));
			}
			JSONObject jsonObject = new JSONObject();

			// Converts the bundle to JSON with the same rules loadDraft reverses: the two arrays
			// as JSON arrays, nested bundles as objects one level deep, int, long and boolean
			// kept, everything else as text.
			Set<String> keySet = outState.keySet();
			try {
				for (String key : keySet) {

					// The arrays are taken from the fields rather than from outState; a null array
					// leaves the key out of the JSON.
					if(key.equals("mClienteFrutas")){
						if(fruitNames2!=null){
							JSONArray values = new JSONArray();
							for (String string : fruitNames2) {
								values.put(string);
							}

							jsonObject.put(key, values);	
						}
					}
					else if(key.equals("mEntregaFrutas")){
						if(entregaFrutas!=null){
							JSONArray values = new JSONArray();
							for (int number : entregaFrutas) {
								values.put(number);
							}


							jsonObject.put(key, values);
						}
					}
					else{
						Object value = outState.get(key);
						// Null values are skipped, so a tab without state has no key and
						// createTabs later passes it a null "estado".
						if(value==null){
							continue;
						}
						Log.d("Av tec",key);
						if(value instanceof Integer){
							jsonObject.put(key, ((Integer)value).intValue());
						}
						else if(value instanceof Long){
							jsonObject.put(key, ((Long)value).longValue());
						}
						else if(value instanceof Boolean){
							jsonObject.put(key, ((Boolean)value).booleanValue());
						}
						else if(value instanceof Bundle){
							Bundle value2 = (Bundle) value;
							Set<String> keySet2 = value2.keySet();

							JSONObject jsonObject2 = new JSONObject();
							for (String key2 : keySet2) {

								Object value3 = value2.get(key2);
								if(value3==null){
									continue;
								}
								if(value3 instanceof Integer){
									jsonObject2.put(key2, ((Integer)value3).intValue());
								}
								else if(value3 instanceof Long){
									jsonObject2.put(key2, ((Long)value3).longValue());
								}
								else if(value3 instanceof Boolean){
									jsonObject2.put(key2, ((Boolean)value3).booleanValue());
								}
								else {
									jsonObject2.put(key2, value3.toString());
								}


							}
							jsonObject.put(key, jsonObject2);
						}
						else {
							jsonObject.put(key, value.toString());
						}
					}
				}

				SigDatabaseHelper db = new SigDatabaseHelper(this);
				// saveStateJson returns -1 on failure, which only shows a toast.
				long insert = db.saveStateJson(jsonObject.toString());

				if(insert==-1){
					Toast.makeText(this, "onsaveInstance: Falha salvando rascunho", Toast.LENGTH_LONG).show();	
				}

				db.close();
			} catch (JSONException e) {
				Toast.makeText(this, "onsaveInstance: Falha convertendo para JSON",Toast.LENGTH_LONG).show();
			}
		} catch (Throwable e) {

			e.printStackTrace();
			Toast.makeText(this, "onSaveInstanceState: "+e.toString(),Toast.LENGTH_LONG).show();
		}
	}
	
	//Verifica se alguma aba aberta tem alterações não salvas
	public boolean hasUnsavedChanges() {
		//Tab Maturacao
		TabEvaluationFragment evaluationFragment = (TabEvaluationFragment) maturacaoTab.fragment;
		// Only tabs whose fragment exists can report edits; a tab never opened counts as
		// unchanged. The caller checks for an open evaluation first, so the expositor arrays exist
		// whenever their counts are above zero.
		if(evaluationFragment!=null && evaluationFragment.changed){
			return true;
		}
		//Tab Estoque
		FruitDeliveryFragment fruitDeliveryFragment = (FruitDeliveryFragment)estoqueTab.fragment;
		if(fruitDeliveryFragment!=null && fruitDeliveryFragment.changed){
			return true;
		}
		//Tab Climatizacao
		FruitCheckFragment fruitCheckFragment = (FruitCheckFragment)climatizacaoTab.fragment;
		if(fruitCheckFragment!=null && fruitCheckFragment.changed){
			return true;
		}
		//Tab Ruptura
		ClientsTabFragment clientsTabFragment = (ClientsTabFragment)rupturaTab.fragment;
		if(clientsTabFragment!=null && clientsTabFragment.changed){
			return true;
		}
		//Tab Contentor
		ContentoresFragment containerFragment = (ContentoresFragment)contentorTab.fragment;
		if(containerFragment!=null && containerFragment.changed){
			return true;
		}
		
		FruitSummaryFragment fruitSummaryFragment = (FruitSummaryFragment)disciplinaPromotorTab.fragment;
		if(fruitSummaryFragment!=null && fruitSummaryFragment.changed){
			return true;
		}
		
		QuestionsTabFragment questionsTabFragment = (QuestionsTabFragment)disciplinaEntregaTab.fragment;
		if(questionsTabFragment!=null && questionsTabFragment.changed){
			return true;
		}
		
		for (int i = 0; i < ganchoQtd; i++) {
			FragmentTab tab = ganchoTabs[i];
			if(tab!=null){
				GroupTableFragment gf = (GroupTableFragment) tab.fragment;
				if(gf!=null && gf.changed){
					return true;
				}
			}
		}
		
		for (int i = 0; i < bandejaQtd; i++) {
			FragmentTab tab = bandejaTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}

		for (int i = 0; i < vascaQtd; i++) {
			FragmentTab tab = vascaTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}
		
		for (int i = 0; i < geladeiraQtd; i++) {
			FragmentTab tab = geladeiraTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}
		
		ReportTabFragment reportTabFragment = (ReportTabFragment) precosTab.fragment;
		if(reportTabFragment!=null && reportTabFragment.changed){
			return true;
		}
		RadioScaleFragment radioScaleFragment = (RadioScaleFragment) npsTab.fragment;
		return radioScaleFragment!=null && radioScaleFragment.changed;
	}
	


    /**
     * Collects every tab's state into one evaluation and stores it with its containers and images
     * through SigDatabaseHelper.saveEvaluation. Returns true only when the database returns a row
     * id; every other path returns false after a toast, a message dialog or showError.
     */
    public boolean salvarAvaliacao() {
        // The four expositor columns are written as 0, with their items as a JSON array in the
        // matching "_obs" column.
        Integer zero = 0;
        // the client's products, as createTabs hands them to the tabs, and the rows of Preços
        String[] produtos = fruitNames2, PRECOS_ITENS = fruitNames;
        if (data == null || data.length() == 0) {
            Toast.makeText(this, "Data de abertura inv\u00e1lida", Toast.LENGTH_LONG).show();
            return false;
        }
        if (codigoCliente == 0L) {
            Toast.makeText(this, "C\u00f3digo de cliente inv\u00e1lido", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // "vibrator" is the value of Context.VIBRATOR_SERVICE; the vibration accompanies each
            // toast about a tab that was never opened.
            Vibrator vibrator = (Vibrator) getSystemService("vibrator");
            ContentValues values = new ContentValues();
            LinkedList<ContentValues> imagens = new LinkedList<>();
            String img;

            // date arrives as dd/mm/yyyy and is stored as yyyy-mm-dd
            String[] partes = data.split("/");
            // A date with fewer than three parts throws here and ends in showError through the
            // outer catch.
            values.put("data", partes[2] + "-" + partes[1] + "-" + partes[0]);
            values.put("cliente", Long.valueOf(codigoCliente));
            if (codigoPromotor != 0L) {
                values.put("promotor", Long.valueOf(codigoPromotor));
            }
            if (codigoPromotor2 != 0L) {
                values.put("promotor2", Long.valueOf(codigoPromotor2));
            }

            // saved instance state, loaded only when a tab has no live state
            Bundle estadoSalvo = null;

            TabEvaluationFragment maturacao = (TabEvaluationFragment) maturacaoTab.fragment;
            if (maturacao == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Matura\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle maturacaoState = maturacao.saveState();
            if (maturacaoState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    maturacaoState = estadoSalvo.getBundle("tabMaturacao2Estado");
                }
            }
            // Two failures are reported differently. A tab never opened gets a vibration and a
            // toast, while an opened tab that has neither live nor saved state gets showMessage.
            if (maturacaoState == null) {
                showMessage("Verifique os dados de Matura\u00e7\u00e3o");
                return false;
            }
            JSONObject maturacaoJson = new JSONObject();
            // Maturation is keyed by product name, with each product's seven criteria as strings;
            // the per-row grades are not stored.
            for (int i = 0; i < produtos.length; i++) {
                int n = i + 1;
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
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "mat");
                imagem.put("img", img);
                imagens.add(imagem);
            }

            FruitDeliveryFragment estoque = (FruitDeliveryFragment) estoqueTab.fragment;
            if (estoque == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Qualidade do Pedido antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle estoqueState = estoque.saveState();
            if (estoqueState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    estoqueState = estadoSalvo.getBundle("tabEstoqueEstado");
                }
            }
            if (estoqueState == null) {
                showMessage("Verifique os dados da Qualidade do Pedido");
                return false;
            }
            JSONObject estoqueJson = new JSONObject();
            for (int i = 0; i < produtos.length; i++) {
                int n = i + 1;
                try {
                    // Stock must parse as an integer; an empty or non-numeric field stops the save
                    // with a toast. "f" is the row state that FruitDeliveryFragment.updateGrade
                    // kept in the name label's tag.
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
            try {
                // getInt returns 0 when the key is absent.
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

            ClientsTabFragment ruptura = (ClientsTabFragment) rupturaTab.fragment;
            if (ruptura == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Ruptura antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle rupturaState = ruptura.saveState();
            if (rupturaState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    rupturaState = estadoSalvo.getBundle("tabRupturaEstado");
                }
            }
            if (rupturaState == null) {
                showMessage("Verifique os dados de Ruptura");
                return false;
            }
            JSONObject rupturaJson = new JSONObject();
            for (int i = 0; i < produtos.length; i++) {
                try {
                    // Ruptura and climatização statuses are stored as 0, 1 or 2, since their
                    // saveState turns tag 3 into 1.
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

            FruitCheckFragment climatizacao = (FruitCheckFragment) climatizacaoTab.fragment;
            if (climatizacao == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Climatiza\u00e7\u00e3o antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle climatizacaoState = climatizacao.saveState();
            if (climatizacaoState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    climatizacaoState = estadoSalvo.getBundle("tabClimatizacaoEstado");
                }
            }
            if (climatizacaoState == null) {
                showMessage("Verifique os dados de Climatiza\u00e7\u00e3o");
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

            FruitSummaryFragment disciplinaPromotor = (FruitSummaryFragment) disciplinaPromotorTab.fragment;
            if (disciplinaPromotor == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba D.O.P. antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle dopState = disciplinaPromotor.saveState();
            if (dopState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    dopState = estadoSalvo.getBundle("tabDisciplinaOperacionalPromotorEstado");
                }
            }
            if (dopState == null) {
                showMessage("Verifique os dados de D.O.P.");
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

            QuestionsTabFragment disciplinaEntrega = (QuestionsTabFragment) disciplinaEntregaTab.fragment;
            if (disciplinaEntrega == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba D.O.E. antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle doeState = disciplinaEntrega.saveState();
            if (doeState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    doeState = estadoSalvo.getBundle("tabDisciplinaOperacionalEntregaEstado");
                }
            }
            if (doeState == null) {
                showMessage("Verifique os dados de D.O.E.");
                return false;
            }
            // Same packing as D.O.P., with | in place of +; the two give the same number because
            // each value fits in its own two bits. Example: s1 = 1 and s2 = 2 give 1 | (2 << 2) =
            // 9, and D.O.P. values 1, 2, 3 give 1 + 8 + 48 = 57.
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
            // Unlike the sections above, an expositor tab never opened is skipped instead of
            // stopping the save, so an array position need not match the expositor's number.
            for (int i = 0; i < ganchoQtd; i++) {
                FragmentTab tab = ganchoTabs[i];
                GroupTableFragment expositor = tab == null ? null : (GroupTableFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = loadDraft();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabGanchoExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    showMessage("Verifique os dados do Gancho " + (i + 1));
                    return false;
                }
                // The switches become a bitmask with s1 as bit 0. Example: s1, s3 and s6 on give 1
                // + 4 + 32 = 37; the layout shown has six switches, so s7 and s8 read as false.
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
                    // Image tags carry the expositor's one-based number, such as "gan2".
                    imagem.put("tag", "gan" + (i + 1));
                    imagem.put("img", img);
                    imagens.add(imagem);
                }
            }
            values.put("gancho", zero);
            values.put("gancho_obs", ganchos.toString());

            JSONArray bandejas = new JSONArray();
            for (int i = 0; i < bandejaQtd; i++) {
                FragmentTab tab = bandejaTabs[i];
                GroupTableFragment expositor = tab == null ? null : (GroupTableFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = loadDraft();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabBandejaExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    showMessage("Verifique os dados da Bandeja " + (i + 1));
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
            values.put("bandeja", zero);
            values.put("bandeja_obs", bandejas.toString());

            JSONArray vascas = new JSONArray();
            for (int i = 0; i < vascaQtd; i++) {
                FragmentTab tab = vascaTabs[i];
                GroupTableFragment expositor = tab == null ? null : (GroupTableFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = loadDraft();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabVascaExpositorEstado" + i);
                    }
                }
                if (state == null) {
                    showMessage("Verifique os dados da Vasca " + (i + 1));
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
            for (int i = 0; i < geladeiraQtd; i++) {
                FragmentTab tab = geladeiraTabs[i];
                GroupTableFragment expositor = tab == null ? null : (GroupTableFragment) tab.fragment;
                if (expositor == null) {
                    continue;
                }
                Bundle state = expositor.saveState();
                if (state == null) {
                    if (estadoSalvo == null) {
                        estadoSalvo = loadDraft();
                    }
                    if (estadoSalvo != null) {
                        state = estadoSalvo.getBundle("tabGeladeiraEstado" + i);
                    }
                }
                if (state == null) {
                    showMessage("Verifique os dados da Geladeira " + (i + 1));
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

            ContentoresFragment contentor = contentorTab == null ? null : (ContentoresFragment) contentorTab.fragment;
            if (contentor == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Contentores antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle contentorState = contentor.saveState();
            if (contentorState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    contentorState = estadoSalvo.getBundle("tabContentorEstado");
                }
            }
            if (contentorState == null) {
                showMessage("Verifique os dados dos Contentores");
                return false;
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
            // One container row per table row; "id_n" is the container id taken from the row
            // label's tag.
            int rowCount = contentorState.getInt("rowCount");
            ContentValues[] contentores = new ContentValues[rowCount];
            for (int i = 0; i < rowCount; i++) {
                int n = i + 1;
                try {
                    contentores[i] = new ContentValues();
                    // Any non-numeric field stops the save; rows marked not evaluated already hold
                    // "0" in all three fields.
                    contentores[i].put("contentor", Integer.valueOf(Integer.parseInt(contentorState.getString("id_" + n))));
                    contentores[i].put("loja", Integer.valueOf(Integer.parseInt(contentorState.getString("ed1_" + n))));
                    contentores[i].put("cbordo", Integer.valueOf(Integer.parseInt(contentorState.getString("ed2_" + n))));
                    contentores[i].put("cont_qtd_max",
                            Integer.valueOf(Integer.parseInt(contentorState.getString("ed3_" + n))));
                    contentores[i].put("nao_av", Integer.valueOf(contentorState.getBoolean("c_" + n) ? 1 : 0));
                } catch (Exception e) {
                    vibrator.vibrate(500L);
                    Toast.makeText(this, "Campos na aba Contentores inv\u00e1lidos, por favor corrigir.",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            ReportTabFragment precos = (ReportTabFragment) precosTab.fragment;
            if (precos == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba Pre\u00e7os antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle precosState = precos.saveState();
            if (precosState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    precosState = estadoSalvo.getBundle("tabPrecosEstado");
                }
            }
            if (precosState == null) {
                showMessage("Verifique os dados de Pre\u00e7os");
                return false;
            }
            JSONObject precosJson = new JSONObject();
            // Prices are keyed by the fixed names, and only rows with a price are stored, as the
            // pair [price, second field].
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

            RadioScaleFragment nps = (RadioScaleFragment) npsTab.fragment;
            if (nps == null) {
                vibrator.vibrate(500L);
                Toast.makeText(this, "Visualize a aba NPS antes de salvar", Toast.LENGTH_LONG).show();
                return false;
            }
            Bundle npsState = nps.saveState();
            if (npsState == null) {
                if (estadoSalvo == null) {
                    estadoSalvo = loadDraft();
                }
                if (estadoSalvo != null) {
                    npsState = estadoSalvo.getBundle("tabNpsEstado");
                }
            }
            if (npsState == null) {
                showMessage("Verifique os dados de NPS");
                return false;
            }
            JSONObject npsJson = new JSONObject();
            npsJson.put("obs", npsState.getString("obs"));
            img = npsState.getString("img");
            if (img != null && img.length() > 0) {
                ContentValues imagem = new ContentValues();
                imagem.put("tag", "nps");
                imagem.put("img", img);
                imagens.add(imagem);
            }
            try {
                // The NPS tab has one row, so its answer is under "r1"; "-1" stands for no rating
                // chosen.
                String resposta = npsState.getString("r" + 1);
                if (resposta != null && resposta.length() != 0) {
                    npsJson.put("r", resposta);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put("nps", npsJson.toString());

            SigDatabaseHelper helper = new SigDatabaseHelper(this);
            // The evaluation row, container rows and image rows go to the helper in one call; -1
            // means it failed.
            long id = helper.saveEvaluation(values, contentores, imagens.toArray(new ContentValues[0]));
            if (id != -1L) {
                Toast.makeText(this, "Dados salvos com sucesso ! id=" + id, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Falha salvando dados", Toast.LENGTH_LONG).show();
            }
            helper.close();
            return id != -1L;
        } catch (Throwable t) {
            showError(t);
            return false;
        }
    }

    /**
     * Asks for the camera permission first when it is missing; the capture then starts from
     * onRequestPermissionsResult.
     */
    public void tiraFoto(View v) {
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

    /**
     * The dialog's answer arrives in onPositiveClick(DialogFragment) or onNegativeClick.
     */
    public void showQuestionDialog(String questao, String respostas) {
        DialogFragment newFragment = new QuestaoDialogFragment();
        Bundle b = new Bundle();
        b.putString("msg", questao);
        b.putString("title", respostas);
        // set the dialog as a new fragment's arguments and set it to show
        newFragment.setArguments(b);
        newFragment.show(getFragmentManager(), "questao");
    }
    /**
     * Only tabs whose fragment already exists are updated. Tabs never opened keep whatever
     * "alterado" their stored state holds. Each tab array must hold at least its Qtd count of
     * entries, and bandeja, vasca and geladeira tabs are cast to GroupTableFragment.
     */
    public void setAllAltered(boolean alterado) {
        // One local is reused for every tab; a null fragment means the tab was never opened.
        Fragment fragment = null;

        fragment = maturacaoTab.fragment;
        if(fragment!=null)
            ((TabEvaluationFragment)fragment).changed = alterado;
        fragment = estoqueTab.fragment;
        if(fragment!=null)
            ((FruitDeliveryFragment)fragment).changed = alterado;
        fragment = climatizacaoTab.fragment;
        if(fragment!=null)
            ((FruitCheckFragment)fragment).changed = alterado;
        fragment = rupturaTab.fragment;
        if(fragment!=null)
            ((ClientsTabFragment)fragment).changed = alterado;
        fragment = contentorTab.fragment;
        if(fragment!=null)
            ((ContentoresFragment)fragment).changed = alterado;
        fragment = disciplinaPromotorTab.fragment;
        if(fragment!=null)
            ((FruitSummaryFragment)fragment).changed = alterado;
        fragment = disciplinaEntregaTab.fragment;
        if(fragment!=null)
            ((QuestionsTabFragment)fragment).changed = alterado;
        for(int i=0;i<ganchoQtd;i++) {
            if(ganchoTabs[i]!=null) {
                fragment = ganchoTabs[i].fragment;
                if (fragment != null)
                    ((GroupTableFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<bandejaQtd;i++) {
            if(bandejaTabs[i]!=null) {
                fragment = bandejaTabs[i].fragment;
                if (fragment != null)
                    ((GroupTableFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<vascaQtd;i++) {
            if(vascaTabs[i]!=null) {
                fragment = vascaTabs[i].fragment;
                if (fragment != null)
                    ((GroupTableFragment) fragment).changed = alterado;
            }
        }
        for(int i=0;i<geladeiraQtd;i++) {
            if(geladeiraTabs[i]!=null) {
                fragment = geladeiraTabs[i].fragment;
                if (fragment != null)
                    ((GroupTableFragment) fragment).changed = alterado;
            }
        }
        fragment = precosTab.fragment;
        if(fragment!=null)
            ((ReportTabFragment)fragment).changed = alterado;
        fragment = npsTab.fragment;
        if (fragment != null)
            ((RadioScaleFragment) fragment).changed = alterado;
    }

    /**
     * Implemented by every tab fragment. The implementations shown return the same bundle object
     * on each call, so values a caller writes into it, such as "obs", "img" or "img_cur", stay
     * with the tab.
     */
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
    public static class FragmentTab implements ActionBar.TabListener {
        /**
         * Created on the first selection and kept afterwards; null until then.
         */
        public Fragment fragment;
        private final MainActivity activity;
        private final String tag;
        private final Class clazz;
        /**
         * Handed to the fragment through setArguments, so the "estado" that onTabUnselected stores
         * is also visible through this field.
         */
        public final Bundle arguments;

        public FragmentTab(MainActivity activity, String tag, Class clazz, Bundle args) {
            this.activity = activity;
            this.tag = tag;
            this.clazz = clazz;
            this.arguments = args;
        }

        /**
         * First selection instantiates the fragment with its arguments and puts it into the
         * container; later selections reattach the detached instance.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Fragment current = fragment;
            if (current == null) {
                fragment = Fragment.instantiate(activity, clazz.getName());
                if (arguments != null)
                    fragment.setArguments(arguments);
                ft.replace(TextIds.container, fragment, tag);
                Log.d(TAG, "####TabListener - replace " + tag);
            } else if (current.isDetached()) {
                ft.attach(fragment);
                Log.d(TAG, "####TabListener - attach " + tag + " ok");
            }
            // The photo view and label are reset before the new tab's state is read, so a tab
            // without photos never shows the previous tab's picture. photoView and textView are
            // static and must be set before any tab is selected.
            photoView.post(new Runnable() {
                @Override
                public void run() {
                    photoView.setImageBitmap(null);
                    photoView.setImageDrawable(null);
                }
            });
            // Default label, replaced below when the tab's state lists photos.
            infoText.setText("nenhuma foto");
            Bundle estado;
            String obs;
            // The photo list and observation come from the state saved when the tab was last left,
            // or from the draft, not from the live widgets.
            if (fragment.getArguments() != null && (estado = fragment.getArguments().getBundle("estado")) != null) {
                obs = estado.getString("obs");
                String img = estado.getString("img");
                if (img != null) {
                    String[] photos = img.split("\n");
                    if (photos.length > 0) {
                        int cur = estado.getInt("img_cur", 0);
                        infoText.setText("Foto " + (cur + 1) + " de " + photos.length);
                        if (cur < photos.length) {
                            currentImagePath = photos[cur];
                            loadPhoto();
                        }
                    }
                }
            } else {
                obs = "";
            }
            // currentFragment is set before the observation text so the watcher installed in
            // onCreate writes this text into the new tab, not the one just left.
            currentFragment = fragment;
            activity.inputField.setText(obs);
        }

        /**
         * Saves the tab's current state into its arguments before detaching. Detaching keeps the
         * fragment instance and its table field, so saveState on it still returns the last widget
         * values, which saveDraft and salvarAvaliacao depend on.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                if (fragment.getArguments() == null)
                    fragment.setArguments(new Bundle());
                Bundle state = ((StateProvider) fragment).saveState();
                // A fragment whose view was never built returns null, and the state it was created
                // with is kept.
                if (state == null)
                    state = arguments.getBundle("estado");
                Log.d(TAG, "onTabUnselected " + tag + " bundle = " + state);
                if (state != null)
                    fragment.getArguments().putBundle("estado", state);
                ft.detach(fragment);
                Log.d(TAG, "TabListener - detach " + tag);
            }
        }

        /**
         * Selecting the current tab again does nothing.
         */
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

        /**
         * Rows are read from the table: two header rows, one row per product, then the grade row.
         * For 3 products the table has 6 children, i runs from 3 down to 1 and reads children 4, 3
         * and 2, writing keys such as "c1_3" and "n_3".
         */
        @Override
        public Bundle saveState() {
            if (table == null)
                return null;

            // The bundle is created once and seeded with the observation and photos from the
            // arguments, so those survive the first call.
            if (bundlePreserve == null) {
                bundlePreserve = new Bundle();
                if (getArguments() != null && getArguments().getBundle("estado") != null) {
                    bundlePreserve.putString("obs", getArguments().getBundle("estado").getString("obs"));
                    bundlePreserve.putString("img", getArguments().getBundle("estado").getString("img"));
                    bundlePreserve.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
                }
            }
            Bundle b = bundlePreserve;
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

        /**
         * The bundle returned by every saveState call, so writes from the activity persist.
         */
        Bundle bundlePreserve;
        boolean changed = false;

        /**
         * Recomputes each row's grade from the maturation definition and shows their mean in the
         * last row. For each criterion whose entry parses as an integer and which has a range
         * list, every range containing the value adds its points, and the row grade is the total
         * divided by the number of such criteria.
         */
        public void atualizaNotas(){
            if(table==null)
                return;
            SigDatabaseHelper db = new SigDatabaseHelper(getActivity());
            // jsonData is static and shared, so each recalculation replaces it with a fresh read of
            // the maturation definition.
            jsonData = null;
            try {
                jsonData = db.getMaturationDef();
            }catch(Exception e){
                e.printStackTrace();
            }
            db.close();
            if(jsonData==null){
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

                // A product missing from the definition falls back to the "OUTRAS" entry; with
                // neither, the row is skipped with a toast.
                JSONObject jObjectFrutas = jsonData.optJSONObject(txt_frutas);
                if(jObjectFrutas==null){
                    jObjectFrutas = jsonData.optJSONObject("OUTRAS");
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
                        // A blank or non-numeric entry throws before numeroNotas is counted, so it
                        // is left out of the average, not scored as zero.
                        int val = Integer.parseInt(notes[j-1]);
                        if (nf != null) {
                            numeroNotas++;
                            for(int k=0;k<nf.length();k++) {
                                JSONArray jObjectFaixas = null;
                                jObjectFaixas = nf.optJSONArray(k);
                                if(jObjectFaixas!=null){
                                    int min,max;
                                    float pontos;
                                    min = jObjectFaixas.getInt(0);
                                    max = jObjectFaixas.getInt(1);
                                    pontos = (float) jObjectFaixas.getInt(2);
                                    // Example: ranges [[0,10,10],[11,100,0]] score an entry of 5
                                    // as 10, and [[0,40,10],[41,80,7]] score 50 as 7; with the
                                    // other five entries blank the row grade is 17 / 2 = 8.50.
                                    // Overlapping ranges would each add their points.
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
                    nota += tmpNota / numeroNotas;

                    ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(8)).setText(String.format("%.2f", tmpNota / numeroNotas));
                    notas++;
                }
                else{
                    ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(8)).setText("");
                }
            }
            // The mean covers only rows with at least one scored criterion; with none the grade
            // reads "Não avaliado".
            if(notas>0)
                ((TextView)((TableRow) table.getChildAt(table.getChildCount()-1)).getChildAt(0)).setText(String.format("Nota: %.2f", nota/notas));
            else
                ((TextView)((TableRow) table.getChildAt(table.getChildCount()-1)).getChildAt(0)).setText("Não avaliado");
        }

        /**
         * Builds one row per product and restores its entries from "estado". The entries are set
         * before the watcher is attached, so restoring neither marks the tab changed nor saves the
         * draft.
         */
        @Override
        public View onCreateView(LayoutInflater li, ViewGroup container, Bundle b) {

            v = li.inflate(ButtonIds.maturacaoTabLayout, container, false);
            table = (TableLayout) v.findViewById(TextIds.tabela);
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
                    // Each keystroke marks the tab changed, recalculates the grades and rewrites
                    // the whole draft.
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
                    TableRow row3 = (TableRow) li.inflate(ButtonIds.maturacaoRowLayout, table, false);
                    TextView txt_frutas1 = (TextView) row3.getChildAt(0);
                    EditText txt_edit1 = (EditText) row3.getChildAt(1);
                    EditText txt_edit2 = (EditText) row3.getChildAt(2);
                    EditText txt_edit3 = (EditText) row3.getChildAt(3);
                    EditText txt_edit4 = (EditText) row3.getChildAt(4);
                    EditText txt_edit5 = (EditText) row3.getChildAt(5);
                    EditText txt_edit6 = (EditText) row3.getChildAt(6);
                    EditText txt_edit7 = (EditText) row3.getChildAt(7);

                    if ((i & 1) != 0)
                        row3.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));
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
                    txt_edit1.addTextChangedListener(watcher);
                    txt_edit2.addTextChangedListener(watcher);
                    txt_edit3.addTextChangedListener(watcher);
                    txt_edit4.addTextChangedListener(watcher);
                    txt_edit5.addTextChangedListener(watcher);
                    txt_edit6.addTextChangedListener(watcher);
                    txt_edit7.addTextChangedListener(watcher);
                    // Index i + 2 places the row after the two header rows and keeps the products
                    // in order.
                    table.addView(row3, i + 2);
                }
            }
            // The changed flag comes from the saved state, so unsaved edits survive a reload.
            if(bundle!=null)
                changed = bundle.getBoolean("alterado");
            atualizaNotas();
            return v;
        }
    }
	/**
	 * Qualidade do Pedido tab. Each product row has a name label whose tag holds the row state,
	 * the delivered quantity, a stock field and a toggle with a four-step cycle, and the first row
	 * holds the fruit-management toggle. The grade is the share of evaluated rows that are OK,
	 * times 10.
	 */
	public static class FruitDeliveryFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;
		/** Botão de qualidade da gestão de frutas. */
		ToggleButton fruitToggle;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================
		private void setRowState(View v, int state) {
			// The tag keeps the state for saveState; 1 colours the row OK, 0 NOK, any other value
			// as not evaluated.
			v.setTag(String.valueOf(state));

			if (state == 1 || state == 0) {
				v.setBackgroundColor(state == 1 ?
					getResources().getColor(ImageIds.okColor) :
					getResources().getColor(ImageIds.nokColor));
			} else {
				v.setBackgroundColor(getResources().getColor(ImageIds.naoAvaliadoColor));
			}
		}

		/**
		 * Product rows are children 2 up to the one before the grade row; j = i - 1 numbers them
		 * from 1 in display order. Tag 3 is saved as 1, so "s" holds only 0, 1 or 2, while
		 * "gestaoFruta" keeps the raw tag from 0 to 3.
		 */
		@Override
		public Bundle saveState() {
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			for (int i = 2, l = v.getChildCount() - 1, j = i - 1; i < l; ++i, ++j) {
				TextView title = (TextView)((TableRow)v.getChildAt(i)).getChildAt(0);
				b.putInt("f" + j, Integer.parseInt(title.getTag().toString()));
				b.putString("e" + j, ((EditText)(((TableRow)v.getChildAt(i)).getChildAt(2))).getText().toString());

				int tmp = Integer.parseInt(((ToggleButton)(((TableRow)v.getChildAt(i)).getChildAt(3))).getTag().toString());
				b.putInt("s" + j, tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			b.putInt("gestaoFruta", Integer.parseInt(fruitToggle.getTag().toString()));

			return b;
		}

		/**
		 * Example: four rows with tags 1, 0, 2 and 3 count three rows, of which the checked ones
		 * with tags 1 and 3 are OK, giving "Nota: 6,67" or "6.67" depending on the locale. With
		 * every row not evaluated the grade is 0.
		 */
		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			int count = 0, sum = 0;

			// "i < l": não entra na última linha, que contém a nota total
			for (int i = 2, l = v.getChildCount() - 1; i < l; ++i) {
				TextView title = (TextView)((TableRow)v.getChildAt(i)).getChildAt(0);
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(3);
				int tag = Integer.parseInt(res.getTag().toString());

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
						setRowState(title, 1);
					} else {
						// Se não, deve-se definir seu estilo como "Não OK"
						setRowState(title, 0);
					}
				} else {
					// Se ele não está avaliado, deve-se definir o estilo como "Não avaliado"
					setRowState(title, 2);
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).setText(
				String.format("Nota: %.2f",
				count > 0? ((float)sum * 10 / count) : 0)
			);
		}

		// =========================================================================
		// CALLBACKS
		// =========================================================================

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Builds the product rows and restores toggles, stock and fields from "estado". The
			// delivery array must have at least as many entries as the product names.
			rootView = inflater.inflate(ButtonIds.qualidadeTabLayout, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.tabela);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			int[] quantidade = getArguments() != null? getArguments().getIntArray("entrega") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Listener para os toggle buttons
			CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Tags 0 and 2 are both unchecked states, so the off text switches between
					// "NOK" and "NÃO AVALIADO" to tell them apart; tags 1 and 3 are both checked
					// and show OK.
					changed = true;

					// Atualiza o estado do botão, resultando em alguma destas situações:
					// 0 -> 1
					// 1 -> 2
					// 2 -> 3
					// 3 -> 0
					int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
					ToggleButton b = (ToggleButton)buttonView;

					if (tag == 2) {
						b.setTextOff("NÃO AVALIADO");
					} else if (tag == 4) {
						b.setTextOff("NOK");
						tag = 0;
					}
					b.setTag(String.valueOf(tag));

					updateGrade();
					((MainActivity)getActivity()).saveDraft();
				}
			};

			// Define o toggle button
			fruitToggle = (ToggleButton)(((TableRow)tableLayout.getChildAt(0)).getChildAt(1));

			int tmp = 0;
			if (estado != null) {
				tmp = estado.getInt("gestaoFruta");
				if (tmp == 2)
					fruitToggle.setTextOff("NÃO AVALIADO");
				// Checked exactly when the tag is odd, matching the cycle. The listener is
				// attached only after this, so restoring does not advance the cycle.
				fruitToggle.setChecked((tmp & 1) != 0);
			}

			fruitToggle.setTag(String.valueOf(tmp));
			fruitToggle.setOnCheckedChangeListener(l);

			// Inicia o TableLayout
			if (nomes != null) {
				TextWatcher changer = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						changed = true;
						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;
					EditText newEdit;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.qualidadeRowLayout, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newTextView.setText(nomes[i]);
					// The name label's state is reset by updateGrade at the end of this method
					// anyway.
					setRowState(newTextView, estado != null? estado.getInt("f" + String.valueOf(i + 1), 1) : 0);

					newTextView = (TextView)newRow.getChildAt(1);
					newTextView.setText(String.valueOf(quantidade[i]));

					newEdit = (EditText)newRow.getChildAt(2);
					newEdit.addTextChangedListener(changer);

					newToggleButton = (ToggleButton)newRow.getChildAt(3);

					tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					// Setting the stock text fires the watcher, which marks the tab changed and
					// saves the draft; the flag is restored from the state after the loop.
					if (estado != null)
						newEdit.setText(estado.getString("e" + String.valueOf(i + 1)));

					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));

					// Index i + 2 keeps products after the two header rows.
					tableLayout.addView(newRow, i + 2);
				}
			}

			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}

	/**
	 * Climatização tab: one header row, one toggle row per product, one grade row. The grade is OK
	 * rows times 10 divided by evaluated rows, shown without prefix, or "Não avaliado" when none
	 * is evaluated.
	 */
	public static class FruitCheckFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		/** Container de toda a tela. */
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================

		@Override
		public Bundle saveState() {
			// Rows 1 up to the one before the grade row are products, so key "s1" is the first
			// product. Tag 3 is saved as 1.
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tmp = Integer.parseInt(res.getTag().toString());
				b.putInt("s" + String.valueOf(i), tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			return b;
		}

		/**
		 * Example: tags 1, 2 and 0 count two evaluated rows with one OK, giving 5,00.
		 */
		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			int count = 0, sum = 0;

			// Não entra na primeira linha nem na última, que contém a nota total
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tag = Integer.parseInt(res.getTag().toString());

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
					}
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0))
				.setText(count > 0? String.format("%.2f", (double)sum * 10 / count) : "Não avaliado");
		}

		// =========================================================================
		// CALLBACKS
		// =========================================================================

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Toggles are restored before their listener is attached, so restoring neither changes
			// the cycle nor saves the draft.
			rootView = inflater.inflate(ButtonIds.climatizacaoTabLayout, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.tabela);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Inicia o TableLayout
			if (nomes != null) {
				CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Same four-step cycle as Qualidade do Pedido: 0 NOK, 1 OK, 2 not
						// evaluated, 3 OK again, then back to 0.
						changed = true;

						// Atualiza o estado do botão, resultando em alguma destas situações:
						// 0 -> 1
						// 1 -> 2
						// 2 -> 3
						// 3 -> 0
						int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
						ToggleButton b = (ToggleButton)buttonView;

						if (tag == 2) {
							b.setTextOff("NÃO AVALIADO");
						} else if (tag == 4) {
							b.setTextOff("NOK");
							tag = 0;
						}
						b.setTag(String.valueOf(tag));

						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.climatizacaoRowLayout, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newToggleButton = (ToggleButton)newRow.getChildAt(1);

					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));

					newTextView.setText(nomes[i]);
					int tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					// Index i + 1 places each product after the single header row.
					tableLayout.addView(newRow, i + 1);
				}
			}

			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}

	/**
	 * Ruptura tab, built like Climatização but always showing a "Nota:" prefix and 0 when no row
	 * is evaluated.
	 */
	public static class ClientsTabFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		/** Container de toda a tela. */
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================

		@Override
		public Bundle saveState() {
			// Rows 1 up to the one before the grade row; tag 3 is saved as 1, so the database sees
			// 0, 1 or 2.
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tmp = Integer.parseInt(res.getTag().toString());
				b.putInt("s" + String.valueOf(i), tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			return b;
		}

		/**
		 * Tag 3 is folded into 1 before counting; only tag 2 leaves a row out, and a checked
		 * toggle adds a point.
		 */
		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			int count = 0, sum = 0;

			// Não entra na primeira linha nem na última, que contém a nota total
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tag = Integer.parseInt(res.getTag().toString());
				if (tag == 3)
					tag = 1;

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
					}
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).setText(
				String.format("Nota: %.2f",
				count > 0? ((float)sum * 10 / count) : 0)
			);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// One header row, one row per product, and the grade row last.
			rootView = inflater.inflate(ButtonIds.rupturaTabLayout, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.tabela);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Inicia o TableLayout
			if (nomes != null) {
				CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Same cycle and label switching as the other status tabs.
						changed = true;

						// Atualiza o estado do botão, resultando em alguma destas situações:
						// 0 -> 1
						// 1 -> 2
						// 2 -> 3
						// 3 -> 0
						int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
						ToggleButton b = (ToggleButton)buttonView;

						if (tag == 2) {
							b.setTextOff("NÃO AVALIADO");
						} else if (tag == 4) {
							b.setTextOff("NOK");
							tag = 0;
						}
						b.setTag(String.valueOf(tag));

						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.rupturaRowLayout, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newToggleButton = (ToggleButton)newRow.getChildAt(1);

					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));

					newTextView.setText(nomes[i]);
					int tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					tableLayout.addView(newRow, i + 1);
				}
			}

			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}
	/**
	 * Contentores tab. One row per client container with store, on-board and maximum counts, a
	 * status label and a not-evaluated box, followed by a clean-containers toggle and a grade row
	 * with a button that loads stock from the container-control server.
	 */
	public static class ContentoresFragment extends Fragment implements StateProvider {

		View rootView;
		TableLayout table;
		/**
		 * Set by any edit; restored from the state at the end of onCreateView.
		 */
		boolean changed;
		Bundle state;
		/**
		 * Exists only when the tab received the client's container JSON.
		 */
		ToggleButton limposToggle;

		/*
		 * Table rows: header at 0, one row per contentor from 1 up to getChildCount() - 3,
		 * the last row holds the grade label and the load button.
		 */
		@Override
		public Bundle saveState() {
			// With container rows present, the second-to-last child is the clean-containers row,
			// so the loop reads container rows 1 to getChildCount() - 3. A row marked not
			// evaluated stores "0" for all three counts.
			TableLayout table = this.table;
			if (table == null) {
				return null;
			}
			if (state == null) {
				state = new Bundle();
				if (getArguments() != null && getArguments().getBundle("estado") != null) {
					state.putString("obs", getArguments().getBundle("estado").getString("obs"));
					state.putString("img", getArguments().getBundle("estado").getString("img"));
					state.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
					// The clean-containers value is seeded from the arguments as well, so it
					// survives when no toggle was built.
					state.putInt("contLimpos", getArguments().getBundle("estado").getInt("contLimpos"));
				}
			}
			for (int row = table.getChildCount() - 3; row >= 1; row--) {
				TableRow tableRow = (TableRow) table.getChildAt(row);
				TextView name = (TextView) tableRow.getChildAt(0);
				EditText countField = (EditText) tableRow.getChildAt(1);
				EditText stockField = (EditText) tableRow.getChildAt(2);
				EditText maxField = (EditText) tableRow.getChildAt(3);
				CheckBox check = (CheckBox) tableRow.getChildAt(5);
				boolean checked = check.isChecked();
				state.putString("cont_" + row, name.getText().toString());
				state.putString("id_" + row, name.getTag().toString());
				state.putString("ed1_" + row, checked ? "0" : countField.getText().toString());
				state.putString("ed2_" + row, checked ? "0" : stockField.getText().toString());
				state.putString("ed3_" + row, checked ? "0" : maxField.getText().toString());
				state.putBoolean("c_" + row, check.isChecked());
			}
			state.putBoolean("alterado", changed);
			state.putInt("rowCount", table.getChildCount() - 3);
			state.putString("nota",
					((TextView) ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0)).getText()
					.toString());
			// The toggle exists only when the tab was given its client's contentores.
			if (limposToggle != null)
				state.putInt("contLimpos", Integer.parseInt(limposToggle.getTag().toString()));
			return state;
		}

		/*
		 * Grade from 0 to 10: each checked-out row scores a point when the count matches the stock
		 * and another when the count does not exceed the maximum.
		 */
		public void updateGrade() {
			// A row checked as not evaluated is skipped and keeps "NOK". A row whose count does
			// not parse is skipped too. When stock or maximum fails to parse, the row counts for
			// one possible point instead of two.
			TableLayout table = this.table;
			if (table == null) {
				return;
			}
			int total = 0;
			int hits = 0;
			for (int row = table.getChildCount() - 3; row >= 1; row--) {
				TableRow tableRow = (TableRow) table.getChildAt(row);
				EditText countField = (EditText) tableRow.getChildAt(1);
				EditText stockField = (EditText) tableRow.getChildAt(2);
				EditText maxField = (EditText) tableRow.getChildAt(3);
				TextView status = (TextView) tableRow.getChildAt(4);
				CheckBox check = (CheckBox) tableRow.getChildAt(5);
				status.setText("NOK");
				if (check.isChecked()) {
					continue;
				}
				int count;
				int partialTotal;
				try {
					count = Integer.parseInt(countField.getText().toString());
					partialTotal = total + 1;
				} catch (Exception e) {
					continue;
				}
				try {
					if (count == Integer.parseInt(stockField.getText().toString())) {
						hits++;
						status.setText("OK");
					}
					int max = Integer.parseInt(maxField.getText().toString());
					total += 2;
					if (count <= max) {
						hits++;
					}
				} catch (Exception e) {
					// Example: count 5, stock 5, maximum 4 adds 2 to total and 1 to hits, giving
					// "Nota: 5.0" or "5,0" by locale. With count 5 and a blank stock field, total
					// grows by 1 and hits by 0.
					total = partialTotal;
				}
			}
			String grade = String.format("%.1f", Float.valueOf(total == 0 ? 0.0F : hits * 10.0F / total));
			((TextView) ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0)).setText("Nota: " + grade);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(ButtonIds.contentoresTabLayout, container, false);
			String contentores = getArguments() != null ? getArguments().getString("cont") : null;
			final String controle = getArguments() != null ? getArguments().getString("controle") : null;
			Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
			TableLayout layout = (TableLayout) rootView.findViewById(TextIds.tabela);
			table = layout;
			((Button) ((TableRow) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1))
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Code "0" or an empty code means the client has no container control, and a
					// toast says so.
					if (controle != null && controle.length() != 0 && !"0".equals(controle)) {
						new LoadSaldoTask().execute(new String[]{controle});
						return;
					}
					Toast.makeText(getActivity(),
							"Cliente sem associa\u00e7\u00e3o com controle de contentores", Toast.LENGTH_LONG).show();
				}
			});
			if (contentores != null) {
				try {
					JSONObject object = new JSONObject(contentores);
					Iterator<String> keys = object.keys();
					int row = 0;
					while (keys.hasNext()) {
						String id = keys.next();
						if (id != null && id.length() != 0) {
							row++;
							TableRow tableRow = (TableRow) inflater.inflate(ButtonIds.contentorRowLayout, table, false);
							TextView name = (TextView) tableRow.getChildAt(0);
							EditText countField = (EditText) tableRow.getChildAt(1);
							EditText stockField = (EditText) tableRow.getChildAt(2);
							EditText maxField = (EditText) tableRow.getChildAt(3);
							TextView status = (TextView) tableRow.getChildAt(4);
							CheckBox check = (CheckBox) tableRow.getChildAt(5);
							if ((row & 1) == 0) {
								tableRow.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));
							}
							name.setText(object.getString(id));
							name.setTag(id);
							if (estado != null) {
								// Store and maximum are restored before the watcher is attached;
								// stock and the check box after it, so restoring them marks the
								// tab changed and saves the draft until the flag is restored
								// below.
								countField.setText(estado.getString("ed1_" + row));
								maxField.setText(estado.getString("ed3_" + row));
							}
							TextWatcher watcher = new TextWatcher() {
								@Override
								public void afterTextChanged(Editable editable) {
									changed = true;
									updateGrade();
									((MainActivity) getActivity()).saveDraft();
								}

								@Override
								public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

								@Override
								public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
							};
							countField.addTextChangedListener(watcher);
							maxField.addTextChangedListener(watcher);
							if (estado != null) {
								stockField.setText(estado.getString("ed2_" + row));
								check.setChecked(estado.getBoolean("c_" + row));
							}
							stockField.addTextChangedListener(watcher);
							check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton button, boolean isChecked) {
									changed = true;
									updateGrade();
									((MainActivity) getActivity()).saveDraft();
								}
							});
							status.setText("NOK");
							// Row numbers start at 1, placing each container after the header.
							table.addView(tableRow, row);
						}
					}
					// The clean-containers row goes right after the last container row.
					int limposRow = row + 1;
					TableRow tableRow = (TableRow) inflater.inflate(ButtonIds.contentoresLimposRowLayout, table, false);
					TextView label = (TextView) tableRow.getChildAt(0);
					limposToggle = (ToggleButton) tableRow.getChildAt(1);
					if ((limposRow & 1) == 0) {
						tableRow.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));
					}
					label.setText("Contentores Limpos");
					CompoundButton.OnCheckedChangeListener limposListener = new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							changed = true;
							// The tag cycles through 0..3; 2 is shown as not evaluated, 4 wraps back to 0
							int value = Integer.parseInt(button.getTag().toString()) + 1;
							ToggleButton toggle = (ToggleButton) button;
							if (value == 2) {
								toggle.setTextOff("N\u00c3O AVALIADO");
							} else if (value == 4) {
								toggle.setTextOff("NOK");
								value = 0;
							}
							toggle.setTag(String.valueOf(value));
							updateGrade();
							((MainActivity) getActivity()).saveDraft();
						}
					};
					int limpos;
					if (estado != null) {
						limpos = estado.getInt("contLimpos");
						if (limpos == 2) {
							limposToggle.setTextOff("N\u00c3O AVALIADO");
						}
						limposToggle.setChecked((limpos & 1) != 0);
					} else {
						limpos = 0;
					}
					limposToggle.setTag(String.valueOf(limpos));
					limposToggle.setOnCheckedChangeListener(limposListener);
					table.addView(tableRow, limposRow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}
			updateGrade();
			return rootView;
		}

		/**
		 * Fetches stock and maximum per container for the control code off the UI thread and
		 * writes them into the matching rows. doInBackground returns "OK" or an error text, and
		 * onPostExecute shows the outcome.
		 */
		private class LoadSaldoTask extends AsyncTask<String, Void, String> {
			JSONObject result;
			ProgressDialogFragment progressDialog;
			int status = 0;

			/**
			 * doInBackground runs on a worker thread, so progress updates are posted to the UI
			 * thread.
			 */
			private void publishStatus(final String message, final int progress, final int max) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.updateProgress(message, progress, max);
					}
				});
			}

			@Override
			protected String doInBackground(String... params) {
				HttpURLConnection connection = null;
				try {
					publishStatus("Conectando no servidor S.I.G.", 0, 0);
					// The control code is URL-encoded into the query string.
					connection = (HttpURLConnection) new URL("http://sig-server.example:7474/belem/sig/ugb_info.php?acao=contentores_saldo&id="
							+ URLEncoder.encode(params[0], "UTF-8")).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// The server may wrap the JSON in parentheses
					if (builder.length() > 0 && builder.charAt(0) == '(' && builder.charAt(builder.length() - 1) == ')') {
						builder.deleteCharAt(0);
						builder.deleteCharAt(builder.length() - 1);
					}
					result = new JSONObject(builder.toString());
					return "OK";
				} catch (MalformedURLException e) {
					return "ERRO: " + e.toString();
				} catch (IOException e) {
					return "ERRO: falha E/S - " + e;
				} catch (JSONException e) {
					return "ERRO: formato inv\u00e1lido - " + e;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			/**
			 * The reply must hold "err" and "ret". An empty "err" with a non-empty "ret" fills the
			 * rows; a non-empty "err" becomes the error shown, and an empty "ret" is reported as
			 * "s/ dados".
			 */
			@Override
			protected void onPostExecute(String message) {
				progressDialog.dismiss();
				if (message == null) {
					return;
				}
				if (!"OK".equals(message)) {
					Toast.makeText(getActivity(), "Falha carregando dados - " + message, Toast.LENGTH_SHORT).show();
					return;
				}
				String outcome;
				if (result != null) {
					try {
						outcome = result.getString("err");
						if (outcome.length() == 0) {
							JSONArray saldo = result.getJSONArray("ret");
							if (saldo != null && saldo.length() > 0) {
								TableLayout table = ContentoresFragment.this.table;
								if (table == null) {
									return;
								}
								// Rows are matched by trimmed, case-insensitive name, and a later
								// reply entry with the same name overwrites an earlier one.
								for (int row = table.getChildCount() - 3; row >= 1; row--) {
									TableRow tableRow = (TableRow) table.getChildAt(row);
									TextView name = (TextView) tableRow.getChildAt(0);
									EditText stockField = (EditText) tableRow.getChildAt(2);
									EditText maxField = (EditText) tableRow.getChildAt(3);
									String nome = name.getText().toString().trim();
									for (int i = 0; i < saldo.length(); i++) {
										JSONObject item = saldo.getJSONObject(i);
										if (item.getString("nome").trim().equalsIgnoreCase(nome)) {
											stockField.setText(String.valueOf(item.getInt("estoque_real")));
											maxField.setText(String.valueOf(item.getInt("qtd_max")));
										}
									}
								}
								updateGrade();
							} else {
								message = "s/ dados";
							}
							outcome = message;
						}
					} catch (JSONException e) {
						outcome = e.getMessage();
					}
				} else {
					outcome = "falha";
				}
				if (!"OK".equals(outcome)) {
					Toast.makeText(getActivity(), "Falha carregando dados - " + outcome, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "Dados carregados com sucesso", Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * The progress dialog exists before doInBackground starts, which publishStatus relies
			 * on.
			 */
			@Override
			protected void onPreExecute() {
				(progressDialog = new ProgressDialogFragment()).show(getFragmentManager(), "status");
			}
		}
	}
	/**
	 * D.O.P. tab: toggle rows fixed in the layout with the four-step cycle, scored as OK items
	 * times 10 over evaluated items. The raw tag from 0 to 3 is saved, which salvarAvaliacao packs
	 * two bits per item.
	 */
	public static class FruitSummaryFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;

	      boolean changed;
	      
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
	        	 savedState = new Bundle();
	        	 if(getArguments() != null&& getArguments().getBundle("estado") != null) {
	        		 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
	        		 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
	        		 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
	        	 }
	        	 
	         }
	         Bundle saveState = savedState;

	         // Rows 1 up to the one before the grade row, so "s1" is the first item.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)tLayout.getChildAt(i)).getChildAt(1);

	             //Store the state kept in the toggle's tag under a prefixed key.
	             int valor =Integer.parseInt(qBtn.getTag().toString());
	             saveState.putInt("s" + i, valor);
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         
	         saveState.putString("nota", tvResultado.getText().toString());
	         saveState.putBoolean("alterado", changed);
	         return saveState;
	      }
	     
	     /**
	      * Example: tags 1, 2 and 0 give qtd 2 and soma 1, so the grade is 5,00 or 5.00 by locale.
	      */
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        int qtd = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	        	ToggleButton cbNAv = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);
	             if(Integer.parseInt(cbNAv.getTag().toString()) == 2)
	            	 continue;
	             if(cbNAv.isChecked()) soma++;
	             qtd++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        
	        if(qtd > 0)
	        	tvResultado.setText(String.format("%.2f", 10.0*soma /qtd));
	        else
	        	tvResultado.setText("N\u00e3o avaliado");
	        
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.dopTabLayout, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.tabela);
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
	   		{
	   			@Override
	   			public void onCheckedChanged(CompoundButton buttonView,
	   					boolean isChecked) {
	   				changed = true;
	   				//The tag cycles through 0..3; 2 marks the item as not evaluated.
	   				int valor = Integer.parseInt(buttonView.getTag().toString())+1;
	   				ToggleButton toggle = (ToggleButton)buttonView;
	   				if(valor == 2)
	   					toggle.setTextOff("N\u00c3O AVALIADO");
	   				else if (valor == 4) {
	   					toggle.setTextOff("NOK");
	   					valor = 0;
					}
	   				toggle.setTag(String.valueOf(valor));
	   				updateScore();
	   				((MainActivity)getActivity()).saveDraft();
	   			}
	   		};
	         
	         // Toggles are restored before their listener is attached, so restoring does not
	         // advance the cycle.
	         for(int i=table.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);

	             //If a Bundle was passed, look for the expected fields and restore their values
	        	 int valor = 0;
	             if(estado != null) {
	                 valor = estado.getInt("s"+i);
	                 if(valor == 2)
	                	 qBtn.setTextOff("N\u00c3O AVALIADO");
	                 qBtn.setChecked((valor&1)!=0);
	             }
	             qBtn.setTag(String.valueOf(valor));
	             
	             qBtn.setOnCheckedChangeListener(listener);
           }
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	        
	         updateScore();
	         
	         return rootView;
	       }
	   }
	/**
	 * D.O.E. tab, the same toggle-row logic as D.O.P. over a different layout; the layout shown
	 * has two items.
	 */
	public static class QuestionsTabFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
		  boolean changed;
	      
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
	        	 savedState = new Bundle();
	        	 if(getArguments() != null&& getArguments().getBundle("estado") != null) {
	        		 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
	        		 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
	        		 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
	        	 }
	        	 
	         }
	         Bundle saveState = savedState;

	         // Raw tags from 0 to 3 are saved, so salvarAvaliacao can pack each in two bits.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)tLayout.getChildAt(i)).getChildAt(1);

	             //Store the state kept in the toggle's tag under a prefixed key.
	             int valor =Integer.parseInt(qBtn.getTag().toString());
	             saveState.putInt("s" + i, valor);
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         
	         saveState.putString("nota", tvResultado.getText().toString());
	         saveState.putBoolean("alterado", changed);
	         return saveState;
	      }
	     
	     /**
	      * Tag 2 leaves an item out; a checked toggle counts as OK.
	      */
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        int qtd = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	        	ToggleButton cbNAv = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);
	             if(Integer.parseInt(cbNAv.getTag().toString()) == 2)
	            	 continue;
	             if(cbNAv.isChecked()) soma++;
	             qtd++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        
	        if(qtd > 0)
	        	tvResultado.setText(String.format("%.2f", 10.0*soma /qtd));
	        else
	        	tvResultado.setText("N\u00e3o avaliado");
	        
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.doeTabLayout, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.tabela);
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
	   		{
	   			@Override
	   			public void onCheckedChanged(CompoundButton buttonView,
	   					boolean isChecked) {
	   				changed = true;
	   				//The tag cycles through 0..3; 2 marks the item as not evaluated.
	   				int valor = Integer.parseInt(buttonView.getTag().toString())+1;
	   				ToggleButton toggle = (ToggleButton)buttonView;
	   				if(valor == 2)
	   					toggle.setTextOff("N\u00c3O AVALIADO");
	   				else if (valor == 4) {
	   					toggle.setTextOff("NOK");
	   					valor = 0;
					}
	   				toggle.setTag(String.valueOf(valor));
	   				updateScore();
	   				((MainActivity)getActivity()).saveDraft();
	   			}
	   		};
	         
	         // Toggle states are restored from "s1", "s2", ... before the listener is attached.
	         for(int i=table.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);

	             //If a Bundle was passed, look for the expected fields and restore their values
	        	 int valor = 0;
	             if(estado != null) {
	                 valor = estado.getInt("s"+i);
	                 if(valor == 2)
	                	 qBtn.setTextOff("N\u00c3O AVALIADO");
	                 qBtn.setChecked((valor&1)!=0);
	             }
	             qBtn.setTag(String.valueOf(valor));
	             
	             qBtn.setOnCheckedChangeListener(listener);
	        }
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         
	         updateScore();
	         
	         return rootView;
	       }
	   }
	
	/**
	 * Expositor tab used for hooks, trays, the third expositor kind and fridges. Each item row
	 * holds a switch, and the grade row holds a not-evaluated check box; the grade is on switches
	 * times 10 over a fixed 6.
	 */
	public static class GroupTableFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;

	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }

	         Bundle saveState = savedState;
	         // Switch states go to "s1" upward from the first item row.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             Switch qBtn = (Switch)((TableRow)tLayout.getChildAt(i)).getChildAt(1);
	             saveState.putBoolean("s" + i, qBtn.isChecked());
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	         saveState.putBoolean("nao_av", cbNAv.isChecked());
	         saveState.putBoolean("alterado", changed);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         saveState.putString("nota", tvResultado.getText().toString());
	         return saveState;
	      }
	     
	     /**
	      * The divisor is always 6 whatever the row count. Example: four switches on give 40 / 6 =
	      * 6.67. With the not-evaluated box checked the grade reads "Nota: ---", which the
	      * report's average skips.
	      */
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	             Switch cbNAv = (Switch)((TableRow)table.getChildAt(i)).getChildAt(1);
	             if(cbNAv.isChecked()) soma++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	        boolean naoAvaliado = cbNAv.isChecked();
	        TableRow ll = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)ll.getChildAt(0);
	        tvResultado.setText(naoAvaliado? "Nota: ---" :
	        	String.format("Nota: %.02f", 10.0f*soma/6f));
	    }
	   
	    /**
	     * The listener is attached before the states are restored, so each restored switch fires
	     * it and saves the draft; the changed flag is restored afterwards.
	     */
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.expositorTabLayout, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.tabela);
	         
	         // Read from a copy: the restoring listener saves into the fragment's own state bundle, which may be this one.
	         Bundle estado = getArguments() != null && getArguments().getBundle("estado") != null ? new Bundle(getArguments().getBundle("estado")) : null;
	         final String titulo = getArguments() != null ? getArguments().getString("tit") : null;
	         TableLayout tabela = table;
	         
	         // The title from createTabs replaces the first header cell, for example "Expositor
	         // Gancho 2 - Descrição".
	         if(titulo != null) {
	        	 ((TextView)((TableRow)tabela.getChildAt(0)).getChildAt(0)).setText(titulo + " - Descri\u00e7\u00e3o");
	         }
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		   			@Override
		   			public void onCheckedChanged(CompoundButton buttonView,
		   					boolean isChecked) {
		   				changed = true;
		   				updateScore();
		   				((MainActivity)getActivity()).saveDraft();
		   			}
		   		};
	         for(int i=tabela.getChildCount()-2;i>=1;i--) {
	             Switch sw = (Switch)((TableRow)tabela.getChildAt(i)).getChildAt(1);
	             sw.setOnCheckedChangeListener(listener);
	             if(estado != null) {
	            	 sw.setChecked(estado.getBoolean("s"+i));
	             }
	        }
	         TableRow lRow = (TableRow)tabela.getChildAt(tabela.getChildCount()-1);
	         CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	         cbNAv.setOnCheckedChangeListener(listener);
	         if(estado != null) {
	        	 cbNAv.setChecked(estado.getBoolean("nao_av"));
	        	 changed = estado.getBoolean("alterado");
	         }
	         updateScore();
	         
	         return rootView;
	       }
	   }
	
	/**
	 * Preços tab: one row per entry of fruitNames, each with a price and a second text field. It
	 * has no grade, so the grade row always reads "Nota: ---".
	 */
	public static class ReportTabFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;
	      
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }
	         
	         Bundle saveState = savedState;

	         // Rows 1..20 map to keys "p1".."p20" and "o1".."o20" in fruitNames order.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             EditText etPr = (EditText)((TableRow)table.getChildAt(i)).getChildAt(1);
	             EditText etOc = (EditText)((TableRow)table.getChildAt(i)).getChildAt(2);

	             saveState.putString("p" + i, etPr.getText().toString());
	             saveState.putString("o" + i, etOc.getText().toString());

	         }
	         
	         saveState.putBoolean("alterado", changed);
	         
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         saveState.putString("nota", tvResultado.getText().toString());
	         return saveState;
	      }
	     
	     public void updateNote() {
			if(table == null) {
				return;
	        }
	        
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        tvResultado.setText("Nota: ---");
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.precosTabLayout, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.tabela);
	         
	         if(getArguments() != null)
	        	 getArguments().getStringArray("frutas");
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         TableRow row1 = null;
	         // changed is set on every text change and the draft is saved after it; the restored
	         // texts are set before this watcher is attached.
	         TextWatcher myTextWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					((MainActivity)getActivity()).saveDraft();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					changed = true;
				}
			};
	         for(int j = 0;j < MainActivity.fruitNames.length;j++) {
	        	 row1 = (TableRow) inflater.inflate(
		               ButtonIds.precosRowLayout, table, false);
	        	 TextView tvN = (TextView)row1.getChildAt(0);
	             EditText etPr = (EditText)row1.getChildAt(1);
	             EditText etOc = (EditText)row1.getChildAt(2);
	             
	             if((j&1) != 0)
	            	 row1.setBackgroundColor(getResources().getColor(ImageIds.alternateRowColor));
	             
	             tvN.setText(MainActivity.fruitNames[j]);
	             if(estado != null) {
	                 int i = j+1;
	                 
	                 etPr.setText(estado.getString("p"+i));
	                 etOc.setText(estado.getString("o"+i));
	             }
	             etPr.addTextChangedListener(myTextWatcher);
	             etOc.addTextChangedListener(myTextWatcher);
	             TableLayout tabela = table;
	             // Index j + 1 places each row after the header.
	             tabela.addView(row1, j+1);
	        }
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         updateNote();
	         
	         return rootView;
	       }

		
	   }

	/**
	 * NPS tab: a single row with a radio group whose twelve buttons stand for -1 through 10, where
	 * -1 means not rated.
	 */
	public static class RadioScaleFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;

	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }
	         Bundle saveState = savedState;
	         int numCkd = 0;
	         // Scanning runs from the last item row up, so with several rows "nota" would hold the
	         // topmost one's choice. When no button is checked no "r" key is written and "nota"
	         // stays "0".
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             LinearLayout ll = (LinearLayout)((TableRow)tLayout.getChildAt(i)).getChildAt(0);
	             RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);

	             //Radio child k stands for the grade k-1; the first one means "not rated" (-1).
	             for(int j = -1;j < 11;j++) {
	            	 if (((RadioButton)rGroup.getChildAt(j+1)).isChecked()) {

	            		 saveState.putString("r" + i, String.valueOf(j));
	            		 numCkd = j;
	            		 break;
	            	 }
	             }
	  
	         }

	         saveState.putBoolean("alterado", changed);
	         saveState.putString("nota", String.valueOf(numCkd));
	         return saveState;
	      }
	     
	     /**
	      * The first button also means -1, so choosing it shows "Nota: --" just like having no
	      * choice.
	      */
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = -1;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
		             LinearLayout ll = (LinearLayout)((TableRow)table.getChildAt(i)).getChildAt(0);
		             RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);

		             for(int j = -1;j < 11;j++) {
		            	 if (((RadioButton)rGroup.getChildAt(j+1)).isChecked()) {
		            		 soma = j;
		            		 break;
		            	 }
		             }

	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        tvResultado.setText(soma == -1? "Nota: --" :
	        	String.format("Nota: "+"%d", soma));
	    }
	   
	    /**
	     * Inserts the single row after the header and restores its choice from "r1".
	     */
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.npsTabLayout, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.tabela);

	         if(getArguments() != null)
	        	 getArguments().getStringArray("frutas");
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         TableLayout tabela = table;
	         
	         TableRow row1 = null;
	         
	         RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							changed = true;
							((MainActivity)getActivity()).saveDraft();
							updateScore();
						}
		         };

			row1 = (TableRow) inflater.inflate(
		               ButtonIds.npsRowLayout, tabela, false);

			LinearLayout ll = (LinearLayout)row1.getChildAt(0);
			RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);
			rGroup.clearCheck();
			// The listener is attached before the restored button is checked, so restoring saves
			// the draft; the changed flag is restored afterwards.
			rGroup.setOnCheckedChangeListener(listener);

			if(estado != null) {
				int i = 1;
				int nota = -1;
				try {
					// A missing or non-numeric "r1" leaves -1, selecting the first button. Values
					// are clamped to -1..10, so 12 selects the last button.
					nota = Integer.parseInt(estado.getString("r"+i));
					if(nota > 10)
						nota = 10;
					if(nota < -1)
						nota = -1;
				} catch (NumberFormatException ignore) {
				}
				//Selecionar RadioButton
				((RadioButton)rGroup.getChildAt(nota+1)).setChecked(true);
			}
			tabela.addView(row1, 1);
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         updateScore();
	         
	         return rootView;
	       }
	   }
}
