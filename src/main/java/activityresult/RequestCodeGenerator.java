package activityresult;

public final class RequestCodeGenerator extends J0.i implements I0.a_2 {
    public static final RequestCodeGenerator instance = new RequestCodeGenerator(0);

    public RequestCodeGenerator(int arity) {
        super(arity);
    }

    // A random request code from 65536 up to Integer.MAX_VALUE.
    @Override
    public Object a() {
        L0.e.d.getClass();
        // nextInt gives 0 to 2147418111, and adding 65536 gives 65536 to 2147483647, so there is
        // no overflow.
        return L0.e.e.a().nextInt(2147418112) + 65536;
    }
}
