/*
 * Wraps a content Uri as a Source, reading its display name, size and MIME type from the
 * ContentResolver once in the constructor, and opening a new stream on each openStream call.
 */
package ocad.io;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriSource implements Source {
    private final ContentResolver resolver;
    private final Uri uri;
    private String name, mimeType;
    private Long size;

    public UriSource(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
        loadMetadata();
    }

    private void loadMetadata() {
        // Fallbacks are the Uri path as the name and a null size; they are kept when the query
        // returns no cursor, no row or no matching column.
        name = uri.getPath();
        mimeType = resolver.getType(uri);
        size = null;

        Cursor metaCursor = resolver.query(uri, null, null, null, null);
        if (metaCursor == null) return;

        try {
            if (!metaCursor.moveToFirst()) return;

            int nameIndex = metaCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                String n = metaCursor.getString(nameIndex);
                if (n != null)
                    name = n;
            }

            int sizeIndex = metaCursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex >= 0)
                size = metaCursor.getLong(sizeIndex);
        }
        finally {
            // The finally block also closes the cursor on the early return for an empty result.
            metaCursor.close();
        }
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return resolver.openInputStream(uri);
    }

    @Override
    public Long getLength() { return  size; }

    @Override
    public String getName() { return name; }

    @Override
    public String getMimeType() {
        return mimeType;
    }
}
