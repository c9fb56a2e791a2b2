/*
 * Supplies OkHttp clients for lazy initialisation: kind 0 builds the shared base client, and any
 * other kind derives a client with shorter timeouts from it.
 */
package app.call;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

public final class ClientSupplier extends Lambda implements Function0 {
    public static final ClientSupplier HTTP_CLIENT = new ClientSupplier(0, 0);
    public static final ClientSupplier API_CLIENT = new ClientSupplier(0, 1);
    public final int kind;

    public ClientSupplier(int arity, int kind) { super(arity); this.kind = kind; }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                builder.connectTimeout(15L, unit);
                builder.readTimeout(30L, unit);
                // Ping frames every 25 seconds apply to HTTP/2 and web socket connections and keep
                // long-lived ones alive.
                builder.pingInterval(25L, unit);
                builder.retryOnConnectionFailure(true);
                return builder.build();
            }
            default: {
                // newBuilder shares the base client's connection pool and dispatcher; calling
                // getClient here forces the base client to exist first.
                OkHttpClient.Builder builder = ApiClient.getClient().newBuilder();
                TimeUnit unit = TimeUnit.SECONDS;
                builder.connectTimeout(4L, unit);
                builder.readTimeout(6L, unit);
                builder.writeTimeout(8L, unit);
                return builder.build();
            }
        }
    }
}
