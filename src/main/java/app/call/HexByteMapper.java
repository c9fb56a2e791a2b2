/*
 * A Kotlin function object of arity one that turns a Number into the two-hex-digit text of its low
 * byte, for mapping over byte values. The two shared instances are built with variants 0 and 1,
 * the value that invoke switches on.
 */
package app.call;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Formats a byte as two lowercase hex digits.
public final class HexByteMapper extends Lambda implements Function1 {
    public static final HexByteMapper hexPadded = new HexByteMapper(1, 0);
    public static final HexByteMapper hexPaddedAlt = new HexByteMapper(1, 1);
    public final int variant;

    public HexByteMapper(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.variant) {
            case 0:
                // byteValue keeps the low eight bits and %02x prints a negative byte as unsigned:
                // 300 gives 44, so "2c", and -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
        }
    }
}
