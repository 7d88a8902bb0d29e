/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * track, its asset folder and the sound type from the extras, copy writes the track's bytes into
 * the public folder for that type, register replaces any media store row for that path with a new
 * one, and the returned content URI becomes the default. A missing item, a live stream or a
 * failure leaves reply at ERROR, and one broadcast goes out per request.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * folder for that kind of sound, registers the copy with the media store and makes it the default
 * through RingtoneManager. Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is ringtone; any value other than notification or alarm also
        // lands in the ringtones folder.
        int type = intent.getIntExtra("com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String reply = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.ERROR";
        // A live stream has no end to copy
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri uri = register(copy(item, folder, type), item, type);
                // A null URI means the insert failed, so the default is left unchanged and ERROR
                // is replied.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    reply = "com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent after both outcomes, so a waiting screen hears back either way.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track (an asset in the folder, or a web address) to the shared folder of the type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs gives false when the folder already exists; the result is ignored, and a folder
        // that can't be made shows up as the FileOutputStream's IOException.
        dir.mkdirs();
        // The file is named after the address's last path segment, so setting the same track again
        // overwrites the copy; for example a/b/track.mp3 becomes track.mp3.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // A null or empty folder means the asset sits at the assets' root, as with
        // Playlist.folder.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // Declaring in as a resource closes it even when opening the output file fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Enters the file in the media store as a sound of the type, in place of an earlier entry for it. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting the row for the same path first keeps the store from holding two entries for
        // one file when a track is set again.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(table, values);
    }
}
