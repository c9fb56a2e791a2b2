/*
 * An immutable holder for one text string, set at construction.
 */
package app.call;

public final class Tag {
    public final String text;

    public Tag(String text) {
        this.text = text;
    }
}
