/*
 * Copies the PDF named by a string resource from the app's assets into its private files
 * directory, exposes it through FileProvider and asks the system to open it. runIntent runs each
 * step in order. If any activity resolves a PDF view intent, one is started with read permission.
 * Otherwise, or if that launch fails, openUsingAdobe targets a single fixed reader package and
 * then shows a dialog pointing to an app store.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf23657 {

    public Pdf23657() {

    }

    /**
     * Closes a stream when it is non-null. IOException is printed rather than thrown, so a failure
     * closing the input still lets the output be closed.
     */
    private void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True if the folder named Pdf23657 under getFilesDir() exists or mkdirs() creates it. False
     * makes runIntent stop before copying.
     */
    private boolean createActivityFolder(Context ctx) {

        File activityFolder = new File(ctx.getFilesDir() + File.separator + "Pdf23657");
        return activityFolder.exists() || activityFolder.mkdirs();
    }

    /**
     * Writes the asset called fileName into file and returns true. An IOException, for example
     * from a missing asset, is printed and returns false, and runIntent then does nothing further.
     */
    private boolean createProviderFile(Context ctx, String fileName, File file) {

        if(file.exists()) {
            file.delete();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getAssets().open(fileName);
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read() returns -1. A 3000-byte asset is copied as 1024, 1024 and
            // 952 bytes.
            while((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        }
         catch(IOException ex) {

            ex.printStackTrace();
            return false;
        }
        finally {
            close(in);
            close(out);
        }
    }

    private Intent getBasePDFIntent(Uri uri) {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(uri, "application/pdf");
        target.addCategory(Intent.CATEGORY_DEFAULT);
        return target;
    }

    /**
     * Adds FLAG_GRANT_READ_URI_PERMISSION to the plain view intent so the viewer can read the
     * content URI handed out by FileProvider.
     */
    private Intent getDataAndTypePDFIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Returns true when at least one activity matches a PDF view intent with MATCH_DEFAULT_ONLY;
     * with a null context the answer is false.
     */
    boolean isPDFReaderInstalled(Context ctx, Uri uri) {
        boolean result = false;
        if (ctx != null) {

            Intent intent = getBasePDFIntent(uri);

            PackageManager manager = ctx.getPackageManager();
            List<ResolveInfo> info = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if(info != null && !info.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Launches the view intent limited to one fixed package. If no activity there accepts it, a
     * cancelable dialog offers to open a store page. The analytics event is logged regardless of
     * the outcome.
     */
    void openUsingAdobe(final Context ctx, final Uri uri) {
        if (ctx != null && uri != null) {

            Intent intent = getBasePDFIntent(uri);
            intent.setPackage("com.adobe.reader");

            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Adobe Reader")
                            .setMessage(R.string.pdf_reader_missing)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(final DialogInterface dialog, final int which) {

                                    // The two StoreHelper store checks are tested in order, each
                                    // with its own app URI and web fallback; otherwise the default
                                    // market URI is used.
                                    if (StoreHelper.isAmazon()) {
                                        StoreHelper.openStore(ctx, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
                                    } else if (StoreHelper.isSamsung()) {

                                        String samsungStoreUri = StoreHelper.storeUri("com.adobe.reader");
                                        StoreHelper.openStore(ctx, samsungStoreUri, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                    } else {
                                        StoreHelper.openStore(ctx, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                    }

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();

                } catch (ActivityNotFoundException eMarket) {
                    Toast.makeText(ctx, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
                }
            }

            // Logs the URI string under the PDF category after each attempt, even when the user
            // only saw the dialog.
            Analytics.logEvent("PDF", uri.toString(), null);
        }
    }

    void openUsingGenericViewer(Context ctx, Uri uri) {
        if (ctx != null && uri != null) {

            Intent intent = getDataAndTypePDFIntent(uri);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                openUsingAdobe(ctx, uri);
            }
        }
    }

    /**
     * Steps depend on each other: resource name, folder, asset copy, content URI, viewer choice.
     * If the name is empty or the folder or copy fails, the call returns with no feedback.
     */
    public void runIntent(Context ctx) {

        String fileName = ctx.getApplicationContext().getResources().getString(R.string.Pdf23657_pdf);
        if(!fileName.isEmpty() && createActivityFolder(ctx)) {
            File pdfFile = new File(ctx.getFilesDir(), fileName);
            if(createProviderFile(ctx, fileName, pdfFile)) {

                final String auth = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds";
                // This authority has to match a FileProvider in the manifest whose paths include
                // getFilesDir(), or getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(ctx, auth, pdfFile);

                if(isPDFReaderInstalled(ctx, uri)) {
                    openUsingGenericViewer(ctx, uri);

                } else {
                    openUsingAdobe(ctx, uri);
                }
            }
        }
    }
}
