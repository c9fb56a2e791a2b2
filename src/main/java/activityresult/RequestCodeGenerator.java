/*
 * Supplies random request codes as a Kotlin Function0.
 */
package activityresult;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.random.Random;

public final class RequestCodeGenerator extends Lambda implements Function0 {
    public static final RequestCodeGenerator instance = new RequestCodeGenerator(0);

    public RequestCodeGenerator(int arity) {
        super(arity);
    }

    // A random request code from 65536 up to Integer.MAX_VALUE.
    @Override
    public Object invoke() {
        // The bound is exclusive, so the largest value is 2147418111 + 65536 = 2147483647 and the
        // sum cannot overflow.
        return Random.Default.nextInt(2147418112) + 65536;
    }
}
