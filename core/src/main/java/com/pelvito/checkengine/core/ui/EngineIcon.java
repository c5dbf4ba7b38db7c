package com.pelvito.checkengine.core.ui;

/**
 * Sizes and cell layout of the Check Engine icon; the art itself lives in the atlas PNG.
 */
public final class EngineIcon {

    private EngineIcon() {}

    /** Icon size, margin and the atlas scale. */
    public static final int WIDTH = 14, HEIGHT = 9, MARGIN = 3, SCALE = 12;

    /** Size of one cell in the atlas. */
    public static final int CELL_W = 240, CELL_H = 180;

    /** Lamp colours, as cell indices. */
    public static final int RED = 0, AMBER = 1, GREEN = 2;
}
