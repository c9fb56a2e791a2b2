package app.call;

public final class KeyValue {
    public final String message;
    public final String sender;

    public KeyValue(String message, String sender) {
        this.message = message;
        this.sender = sender;
    }
}
