package com.calnelor.general.utils.lang;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the maker's utility library (not served by any registry): byte units.
 */
public enum ByteUnitFormat {
    B(1L),
    K(1L << 10),
    M(1L << 20),
    G(1L << 30);

    private final long bytes;

    ByteUnitFormat(long bytes) {
        this.bytes = bytes;
    }

    /**
     * An amount in this unit written in the target unit with two decimals: B.to(K, 1536) gives
     * "1.50K".
     */
    public String to(ByteUnitFormat target, long amount) {
        return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(bytes))
                .divide(BigDecimal.valueOf(target.bytes), 2, RoundingMode.HALF_UP) + target.name();
    }
}
