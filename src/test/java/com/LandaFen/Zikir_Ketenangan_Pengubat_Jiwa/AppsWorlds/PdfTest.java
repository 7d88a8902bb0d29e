/*
 * Checks what a tap on the PDF section does. With a PDF viewer installed, it expects an
 * ACTION_VIEW intent with a content uri from the app's own provider authority, a read grant, and
 * the asset's exact bytes behind that uri. With none, it expects a dialog whose Yes button opens
 * the store page when a store handler exists, else the web page, else shows a toast. install adds
 * fake activities through the shadow package manager, and SettingsTest.clickSection performs the
 * tap.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** FileProvider keeps the first files directory it saw; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The map is private and static, so it is reached by reflection and emptied before each
        // test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Installs an app whose activity handles filter. */
    private void install(String packageName, IntentFilter filter) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        // An implicit startActivity only resolves to activities whose filter has the default
        // category, so it is added here for every caller.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The component must be registered before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Leaves the stream open: closing a provider's stream needs java.io opened to Robolectric. */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void pdfIsCopiedAndOpenedWithAReadableContentUriWhenAViewerExists() throws Exception {
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        // Any installed activity that views application/pdf is enough to take the viewer path.
        install("org.example.viewer", pdf);

        Intent view = shadowOf(SettingsTest.clickSection(R.string.Pdf23656_pdf)).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(app.getPackageName(), view.getData().getAuthority());
        // The grant flag lets the viewer read a uri served by this app's provider.
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        byte[] asset = read(app.getAssets().open(app.getString(R.string.Pdf23656_pdf)));
        // The asset named by the string resource must match what the content uri serves, byte for
        // byte.
        assertArrayEquals(asset, read(app.getContentResolver().openInputStream(view.getData())));
    }

    @Test
    public void withNoViewerYesOpensTheStoreElseTheWebPageElseSaysSo() {
        // With activity checking on, a start that resolves to no activity fails, so the first Yes,
        // made with neither store nor browser installed, ends in the toast.
        shadowOf(app).checkActivities(true);
        SettingsTest.clickSection(R.string.Pdf23656_pdf);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());

        // A browser comes first, then the store app: Yes opens the web page, then the store page.
        for (String page : new String[] {
                "https://play.google.com/store/apps/details?id=com.adobe.reader",
                "market://details?id=com.adobe.reader"}) {
            // Each pass installs a handler for the page's scheme: the first adds only an https
            // handler, so Yes opens the web page; the second adds a market handler, and Yes then
            // opens the store page.
            IntentFilter handler = new IntentFilter(Intent.ACTION_VIEW);
            handler.addDataScheme(Uri.parse(page).getScheme());
            install("org.example." + Uri.parse(page).getScheme(), handler);
            yes.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Uri.parse(page), shadowOf(app).getNextStartedActivity().getData());
        }
    }
}
