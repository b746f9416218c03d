/*
 * Small stand-in for the Android Support Library's FileProvider: serves the files under the
 * roots named in its <meta-data android.support.FILE_PROVIDER_PATHS> xml (files-path,
 * external-path) as content://authority/<root name>/<relative path>.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This stub serves only files-path and external-path roots and ignores the other tags the support
 * library accepts, such as cache-path. It re-reads the paths xml on each call instead of caching
 * it, and it does not override attachInfo, so the library's checks that the provider is not
 * exported and grants URI permissions are not made.
 */
public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /** Reads the provider's roots: name -> canonical directory. */
    private static Map<String, File> getRoots(Context context, String authority) {
        Map<String, File> roots = new HashMap<String, File>();
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider for " + authority);
        }
        XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(),
                META_DATA_FILE_PROVIDER_PATHS);
        if (parser == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                File base = null;
                if ("files-path".equals(tag)) {
                    base = context.getFilesDir();
                } else if ("external-path".equals(tag)) {
                    base = Environment.getExternalStorageDirectory();
                }
                if (base != null) {
                    String path = parser.getAttributeValue(null, "path");
                    roots.put(parser.getAttributeValue(null, "name"),
                            new File(base, path != null ? path : "").getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
        } finally {
            parser.close();
        }
        return roots;
    }

    /** Gives the content URI of a file under one of the provider's roots (the deepest one). */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        String bestName = null;
        String bestRoot = null;
        for (Map.Entry<String, File> root : getRoots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if ((path.startsWith(rootPath + "/") || path.equals(rootPath))
                    && (bestRoot == null || rootPath.length() > bestRoot.length())) {
                bestName = root.getKey();
                bestRoot = rootPath;
            }
        }
        if (bestName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(Math.min(path.length(), bestRoot.length() + 1));
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(relative, "/")).build();
    }

    /** The file a URI of this provider names. */
    private File getFileForUri(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = getRoots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split)));
        if (root == null) {
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        }
        try {
            File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath())) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file;
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** Name and size of the file, as receivers of a shared file ask for them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The projection is ignored, so both columns always come back, while the library returns
        // only the requested columns.
        try {
            File file = getFileForUri(uri);
            MatrixCursor cursor = new MatrixCursor(
                    new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name.lastIndexOf('.');
        String mime = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase())
                : null;
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file and returns 1 or 0; this stub always throws.
        throw new UnsupportedOperationException("No external deletes");
    }
}
