package com.pelvito.checkengine.ui;

/**
 * The window palette, as ARGB colours.
 */
public final class UanColors {
    /** Frame text. */
    public static final int TEXT = 0xFFF1F5F9;

    /** Secondary text. */
    public static final int MUTED = 0xFF94A3B8;

    /** Accent blue. */
    public static final int BLUE = 0xFF3B82F6;

    /** Frame surfaces. */
    public static final int NAVY = 0xFF0F172A;

    /** Serious findings. */
    public static final int RED = 0xFFFF4B3E;

    /** Warnings. */
    public static final int AMBER = 0xFFFF9A1F;

    /** Verified states. */
    public static final int GREEN = 0xFF3DDC4A;

    /** Neutral grey. */
    public static final int GREY = 0xFF9A9CA3;

    /**
     * Constants only. TitleButton compares lamp colours against RED and AMBER, so changing these
     * changes which logo cell is drawn.
     */
    private UanColors() { }
}
