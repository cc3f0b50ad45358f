/*
 * Adapts a local File to Source: the length and name come from the file, each openStream call
 * returns a new FileInputStream, and the MIME type is looked up from the extension of the file
 * name.
 */
package ocad.io;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileSource implements Source{

    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public Long getLength() {
        return file.length();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getMimeType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // Null when no extension is found or the MIME map does not know the extension.
        return extension != null
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) 
                : null;
    }

    @Override
    public FileInputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
