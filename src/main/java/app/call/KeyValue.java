/*
 * An immutable pair holding a version string and a file string.
 */
package app.call;

public final class KeyValue {
    public final String version;
    public final String file;

    public KeyValue(String version, String file) {
        this.version = version;
        this.file = file;
    }
}
