package app.call;

import java.util.Arrays;

// Formats a byte as two lowercase hex digits.
public final class HexByteMapper extends J0.i implements I0.l_2 {
    public static final HexByteMapper hexPadded = new HexByteMapper(1, 0);
    public static final HexByteMapper hexPaddedAlt = new HexByteMapper(1, 1);
    public final int variant;

    public HexByteMapper(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object h(Object value) {
        switch (this.variant) {
            case 0:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
        }
    }
}
