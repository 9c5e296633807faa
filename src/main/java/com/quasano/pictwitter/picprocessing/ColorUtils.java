package com.quasano.pictwitter.picprocessing;

/**
 * A class contains color related algorithms.
 */
 public final class ColorUtils {
	/**
     * Blends two colors with a given ratio:
     * 
     * <pre>
     * result = c1 * v1 + c2 * (1 - v1)
     * </pre>
     * 
     * where 0 &lt;= {@code v1} &lt;= 255.
     * <p>
     * The ratio is given as an integer between 0 and 255, representing a
     * fractional value between 0 and 1.
     */
    public static final int blend(int c1, int c2, int value256) {
        // Red/blue and alpha/green are processed as packed pairs. An 8-bit channel times an 8-bit
        // weight fits in 16 bits, so the pairs never carry into each other. The weights sum to 255
        // with a shift of 8, so blend(0xFFFFFFFF, 0, 255) gives 0xFEFEFEFE.
        int v1 = value256 & 0xFF, v2 = 255 - v1;
        int c1_RB = c1 & 0xFF00FF, c2_RB = c2 & 0xFF00FF;
        int c1_AG = c1 >>> 8 & 0xFF00FF, c2_AG = c2 >>> 8 & 0xFF00FF;
        return (((c1_RB * v1 + c2_RB * v2) >> 8) & 0xFF00FF) | ((c1_AG * v1 + c2_AG * v2) & ~0xFF00FF);
    }

    /**
     * Darkens a color by an approximate percent:
     * 
     * <pre>
     * result = c * 0.9375
     * </pre>
     */
    public static int darker(int c) {
        int a = (c >> 24) & 0xFF;
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 0) & 0xFF;
        // 15/16 per channel, so 255 becomes 239. Alpha is kept.
        r = 15 * r >> 4;
        g = 15 * g >> 4;
        b = 15 * b >> 4;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Lightens a color by an approximate percent:
     * 
     * <pre>
     * result = c * 1.0625
     * </pre>
     */
    public static int lighter(int c) {
        int a = (c >> 24) & 0xFF;
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = (c >> 0) & 0xFF;
        // 17/16 with clamping, so 255 stays 255 and 0 becomes 1. Any value from 1 to 15 comes back
        // unchanged.
        r = Math.max(1, Math.min(255, 17 * r >> 4));
        g = Math.max(1, Math.min(255, 17 * g >> 4));
        b = Math.max(1, Math.min(255, 17 * b >> 4));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Mixes two colors with equal ratio:
     * 
     * <pre>
     * result = (c1 + c2) / 2
     * </pre>
     */
    public static int mix(int c1, int c2) {
        int c_RB = ((c1 & 0xFF00FF) + (c2 & 0xFF00FF)) >> 1 & 0xFF00FF;
        // Each input is halved before adding so the top byte cannot overflow. The dropped low bits
        // can leave alpha and green one below the exact mean.
        int c_AG = ((c1 & ~0xFF00FF) >>> 1) + ((c2 & ~0xFF00FF) >>> 1) & ~0xFF00FF;
        return c_RB | c_AG;
    }

    /**
     * Mixes four colors with equal ratios.
     * 
     * <pre>
     * result = (c1 + c2 + c3 + c4) / 4
     * </pre>
     */
    public static int mix(int c1, int c2, int c3, int c4) {
        int c_RB = ((c1 & 0xFF00FF) + (c2 & 0xFF00FF) + (c3 & 0xFF00FF) + (c4 & 0xFF00FF)) >> 2 & 0xFF00FF;
        int c_AG = ((c1 & ~0xFF00FF) >>> 2) + ((c2 & ~0xFF00FF) >>> 2) + ((c3 & ~0xFF00FF) >>> 2) + ((c4 & ~0xFF00FF) >>> 2)
                & ~0xFF00FF;
        return c_RB | c_AG;
    }
}
