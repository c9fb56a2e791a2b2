package app.call;

import java.io.File;

public final class CachedFile {
    public final File file;
    public final String mimeType;

    /**
     * The second argument is not stored. The mimeType comes from the third.
     */
    public CachedFile(File file, String name, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }
}
