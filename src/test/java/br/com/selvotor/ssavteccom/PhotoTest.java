/*
 * Tests the Foto button and the photo browser of an evaluation tab against a simulated camera app.
 * evaluationWithCamera seeds the database, grants the camera permission, registers a fake activity
 * for the image-capture intent and opens tab 0. takePhoto presses Foto, checks the capture
 * intent's output Uri, writes a JPEG into the file named by MainActivity.currentImagePath and
 * delivers RESULT_OK. The label text and the static currentImagePath show which photo is selected
 * after the arrows are pressed. The FileProvider root cache is cleared before and after each test
 * so a stale root does not carry over.
 */
package br.com.selvotor.ssavteccom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.data.TextIds;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Camera button, the camera app's result, and browsing each tab's photos with the arrows. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * FileProvider caches its roots per authority in a static map, and each Robolectric test has
     * its own external files dir, so the map is emptied around every test.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // Reflection on FileProvider's private static field; if the library renames it, every test
        // here fails with NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void twoPhotosInMaturacaoAreBrowsedAndStayInTheirTab() throws Exception {
        MainActivity activity = evaluationWithCamera();
        String first = takePhoto(activity);
        assertEquals("Foto 1 de 1", label(activity));
        assertNotNull(((ImageView) activity.findViewById(TextIds.foto)).getDrawable());
        // Two presses of Foto in the same tab are needed to hold two photos.
        click(activity, ">"); // the empty slot after the last photo takes the next one
        String second = takePhoto(activity);
        assertEquals("Foto 2 de 2", label(activity));
        click(activity, "<");
        assertEquals("Foto 1 de 2", label(activity));
        // currentImagePath follows the browsed photo, not only the last one taken.
        assertEquals(first, MainActivity.currentImagePath);
        click(activity, ">");
        assertEquals("Foto 2 de 2", label(activity));
        assertEquals(second, MainActivity.currentImagePath);

        ActionBar bar = activity.getActionBar();
        // Tab 1 has no photos of its own, so the label reads "nenhuma foto" and the image is
        // cleared.
        bar.setSelectedNavigationItem(1);
        TestSupport.idle();
        assertEquals("nenhuma foto", label(activity));
        assertNull(((ImageView) activity.findViewById(TextIds.foto)).getDrawable());
        // Returning to tab 0 restores the last selected photo rather than the first.
        bar.setSelectedNavigationItem(0);
        TestSupport.idle();
        assertEquals("Foto 2 de 2", label(activity));
        assertEquals(second, MainActivity.currentImagePath);
        click(activity, "<");
        assertEquals("Foto 1 de 2", label(activity));
        assertEquals(first, MainActivity.currentImagePath);
    }

    @Test
    public void cameraPermissionIsRequestedAndRefusalToasts() {
        MainActivity activity = TestSupport.start().get();
        click(activity, "Foto");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request and the activity Robolectric starts for it both carry request
        // code 100.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric's permission dialog is the only activity started
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A refusal is delivered by hand, since the simulated dialog answers nothing.
        activity.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão de câmera negada", ShadowToast.getTextOfLatestToast());
        // After a refusal no camera intent is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noCameraAppToastsAndCreatesNoFile() {
        // The permission is granted but no activity is registered for the capture intent, so the
        // camera cannot be resolved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = TestSupport.start().get();
        click(activity, "Foto");
        assertEquals("Nenhuma câmera disponível", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the directory does not exist, and both cases mean no file
        // was made.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void arrowsStopAtFirstPhotoAndOneSlotPastTheLast() throws Exception {
        MainActivity activity = evaluationWithCamera();
        String only = takePhoto(activity);
        // "<" on the first photo does nothing.
        click(activity, "<");
        assertEquals("Foto 1 de 1", label(activity));
        click(activity, ">");
        // ">" may move one empty slot past the last photo, so the label can read 2 of 1 with no
        // image shown. A second ">" stays there.
        assertEquals("Foto 2 de 1", label(activity));
        assertNull(((ImageView) activity.findViewById(TextIds.foto)).getDrawable());
        click(activity, ">");
        assertEquals("Foto 2 de 1", label(activity));
        click(activity, "<");
        assertEquals("Foto 1 de 1", label(activity));
        assertEquals(only, MainActivity.currentImagePath);
    }

    private static MainActivity evaluationWithCamera() throws Exception {
        TestSupport.seedDatabase(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Without a ResolveInfo for ACTION_IMAGE_CAPTURE the app reports that no camera is
        // available, as noCameraAppToastsAndCreatesNoFile shows.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity activity = TestSupport.start().get();
        TestSupport.newEvaluation(activity);
        // Photos are browsed in tab 0, Maturação.
        activity.getActionBar().setSelectedNavigationItem(0);
        TestSupport.idle();
        return activity;
    }

    /** Foto button, then the camera app writes a JPEG to the file it was handed and returns OK. */
    private static String takePhoto(MainActivity activity) throws Exception {
        click(activity, "Foto");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's FileProvider authority so the camera app can
        // write to the private file.
        assertEquals("br.com.selvotor.ssavteccom.provider", output.getAuthority());
        File file = new File(MainActivity.currentImagePath);
        // The file sits in the app's external pictures directory, and the Uri's last segment is
        // its name.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertEquals(file.getName(), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40 by 30 JPEG at quality 90, so the activity finds decodable image data in
            // the file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent; the photo is taken from the file path handed out when
        // Foto was pressed.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        TestSupport.idle();
        return file.getPath();
    }

    private static void click(MainActivity activity, String text) {
        // The arrow and Foto buttons are found among the siblings of the photo label in its parent
        // row.
        ViewGroup row = (ViewGroup) activity.findViewById(TextIds.fotoLabel).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(TextIds.fotoLabel)).getText().toString();
    }
}
