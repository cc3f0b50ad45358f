package ocad.io;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Источник данных.
 * Альтернатива URI, читающий метаданные этого самого источника
 */
public interface Source {

    /**
     * May be null when the size is unknown, as in UriSource.
     */
    Long getLength();

    String getName();

    String getMimeType();

    InputStream openStream() throws FileNotFoundException;

}
