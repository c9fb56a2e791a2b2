package app.call;

import java.io.File;

public final class CachedFile {
    public final File file;
    public final String label;

    /**
     * The second argument is not stored. The label comes from the third.
     */
    public CachedFile(File file, String str, String str2) {
        this.file = file;
        this.label = str2;
    }
}
