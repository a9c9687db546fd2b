package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.data.ToolbarIds;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends Activity implements NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener {

	private static final int REQUEST_IMAGE_CAPTURE = 1;

	public static Fragment currentFragment;

	static ImageView photoView;

	static TextView infoText;

	static JSONObject jsonData;

	static String currentImagePath;

	// Range tables: each row is {from, to, value}
	static final int[][][] firstScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 30, 7}, {31, 100, 0}},
			{{0, 30, 10}, {31, 60, 7}, {61, 80, 3}, {81, 100, 0}},
			{{0, 40, 10}, {41, 70, 8}, {71, 90, 6}, {91, 100, 4}},
			{{0, 10, 10}, {11, 30, 8}, {31, 60, 6}, {61, 80, 4}, {81, 100, 0}}, {{0, 5, 8}, {6, 100, 0}}};

	/**
	 * Same row layout as firstScoreRanges, and likewise for thirdScoreRanges. Each inner table
	 * covers 0 to 100 in contiguous inclusive bounds. For example, 20 in firstScoreRanges[2] falls
	 * in {11, 30, 7}, giving 7. The first two tables give 0 for any value.
	 */
	static final int[][][] secondScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 100, 3}},
			{{0, 20, 10}, {21, 80, 5}, {81, 100, 4}}, {{0, 80, 10}, {81, 100, 8}},
			{{0, 30, 10}, {31, 70, 8}, {71, 100, 5}}, {{0, 10, 10}, {11, 100, 0}}};

	static final int[][][] thirdScoreRanges = {{{0, 100, 0}}, {{0, 100, 0}}, {{0, 10, 10}, {11, 60, 7}, {61, 100, 0}},
			{{0, 40, 10}, {41, 80, 7}, {81, 100, 5}}, {{0, 70, 10}, {71, 100, 8}},
			{{0, 20, 10}, {21, 50, 6}, {51, 100, 2}}, {{0, 100, 0}}};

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

	private WebView webView;

	String data;

	long codigoPromotor;

	long codigoPromotor2;

	long startTime;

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

	private void takePhoto() {
		
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// Checked before any file is created, so a device without a camera app leaves no empty
		// image behind.
		if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(this, "Nenhuma câmera disponível",
					Toast.LENGTH_LONG).show();
			return;
		}
	
		File imageFile = null;
		try {
			imageFile = createImageFile();
			
		} catch (IOException e) {
			Toast.makeText(this, "Erro ao criar arquivo",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (imageFile != null) {
			
			// The authority must match a FileProvider declared in the manifest, and the file must
			// sit under one of its configured paths. Otherwise this throws
			// IllegalArgumentException.
			Uri photoURI = FileProvider.getUriForFile(this,
					"br.com.selvotor.ssavteccom.provider",
					imageFile);
			
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			// Let every camera app that may handle the intent read and write the output file
			List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
			    String packageName = resolveInfo.activityInfo.packageName;
			    grantUriPermission(packageName, photoURI,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			  }
			toggleOrientation();
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}

	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// createTempFile inserts random characters between prefix and suffix, so two photos taken
		// in the same second still get distinct files.
		String imageFileName = "JPEG_" + timeStamp + "_";
		// getExternalFilesDir can return null when external storage is unavailable. createTempFile
		// then falls back to the system temp directory, which the provider may not map.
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

	private void printWebView(WebView webView3) {

        // WebView.createPrintDocumentAdapter(String) needs API 21, though PrintManager itself
        // exists from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);

            String jobName = getString(ToolbarIds.toolbarId) + " Documento";

            PrintDocumentAdapter printAdapter = webView3.createPrintDocumentAdapter(jobName);

            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        } else {
            Toast.makeText(this, "Para usar esse recurso é necessário Android LOLLIPOP em diante. ", Toast.LENGTH_SHORT)
                    .show();
        }

	}

}
