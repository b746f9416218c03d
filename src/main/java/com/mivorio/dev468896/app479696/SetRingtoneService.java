package com.mivorio.dev468896.app479696;

import android.app.IntentService;
import android.content.ContentResolver;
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

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). A bundled asset is first copied to the shared Ringtones, Notifications
 * or Alarms folder; a local file is used where it is. The file is entered in the MediaStore and
 * set as the default, and the service answers with a local RINGTONE_SET broadcast. A live stream,
 * a remote track or a missing file answers ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev468896.app479696.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every path that does not reach the end of the try answers ERROR.
        String answer = ACTION_ERROR;
        try {
            // No item, or a track that is neither a local file nor an asset, gives no file and so
            // ERROR.
            File file = item != null ? getFile(item, folder, type) : null;
            if (file != null && file.exists()) {
                // The default points at the MediaStore entry, not at the file path.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, insert(file, item, type));
                answer = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A missing asset, no storage or no right to write the settings: answered as ERROR
            e.printStackTrace();
        }
        // Sent on every path, so a caller always gets exactly one answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }

    /** The track as a file in storage, copying an asset there first; null for other tracks. */
    private File getFile(AudioItem item, String folder, int type) throws IOException {
        if (item.isLocalFile()) {
            return new File(Uri.parse(item.uri).getPath());
        }
        if (!item.isAsset()) {
            return null;
        }
        // A null or empty folder means the asset lies at the root; e.g. folder "sounds" and uri
        // "bell.mp3" give "sounds/bell.mp3".
        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(folderName);
        // The result is ignored; a folder that cannot be made shows up as the IOException of the
        // FileOutputStream.
        dir.mkdirs();
        // Only the last name of the asset path is kept, and a file of that name already there is
        // overwritten.
        File file = new File(dir, new File(item.uri).getName());
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when the copy fails partway, which can leave a
                // partial file.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Enters the file in the MediaStore as a sound of the given type, replacing an older entry. */
    private Uri insert(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Deleting any row for the same path first keeps one MediaStore entry per file when a
        // sound is set again.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        // getFileExtensionFromUrl takes a URL, so the file is passed in its file: URI form.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags matches the type; IS_MUSIC false marks the file as not
        // music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return resolver.insert(table, values);
    }
}
