package app.call;

import java.util.concurrent.TimeUnit;

public final class ClientSupplier extends J0.i implements I0.a_2 {
    public static final ClientSupplier HTTP_CLIENT = new ClientSupplier(0, 0);
    public static final ClientSupplier API_CLIENT = new ClientSupplier(0, 1);
    public final int kind;

    public ClientSupplier(int i, int i2) { super(i); this.kind = i2; }

    @Override
    public final Object a() {
        switch (this.kind) {
            // All values here are in seconds.
            case 0: {
                Z0.q_2 builder = new Z0.q_2();
                TimeUnit unit = TimeUnit.SECONDS;
                builder.w = a1.b_2.b("timeout", 15L, unit);
                builder.x = a1.b_2.b("timeout", 30L, unit);
                builder.z = a1.b_2.b("interval", 25L, unit);
                builder.f = true;
                return new Z0.r_2(builder);
            }
            default: {
                // This starts from the shared HTTP client's settings and replaces three of them
                // with shorter 4, 6 and 8 second values.
                Z0.q_2 builder2 = ApiClient.getClient().a();
                TimeUnit unit2 = TimeUnit.SECONDS;
                builder2.w = a1.b_2.b("timeout", 4L, unit2);
                builder2.x = a1.b_2.b("timeout", 6L, unit2);
                builder2.v = a1.b_2.b("timeout", 8L, unit2);
                return new Z0.r_2(builder2);
            }
        }
    }
}
