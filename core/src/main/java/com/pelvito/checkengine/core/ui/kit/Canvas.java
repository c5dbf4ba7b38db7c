package com.pelvito.checkengine.core.ui.kit;

/**
 * What the kit draws with and measures text with.
 */
public interface Canvas {

	/**
	 * Fill the rectangle from (x0, y0) to (x1, y1) with a colour.
	 */
	void fill(int x0, int y0, int x1, int y1, int rgb);

	void text(String text, int x, int y, int rgb);

	int width(String text);

	/**
	 * Draw one of the kit's named backdrops at the given box. Does nothing by default;
	 * a renderer with real assets may paint them.
	 */
	default void part(Part kind, int x, int y, int w, int h) {
	}

	/**
	 * The kinds of backdrop the kit can ask for.
	 */
	enum Part {
		CARD,
		LAMP,
		BOX
	}

	/**
	 * Stop drawing outside this rectangle, until {@link #unclip}.
	 */
	void clip(int x0, int y0, int x1, int y1);

	void unclip();

	/**
	 * Measuring without rendering: {@link #width} asks the real canvas, and every paint
	 * call is a no-op.
	 */
	static Canvas measuring(Canvas real) {
		// Clip calls are ignored and part keeps its no-op default, so measuring does not depend on
		// what the real canvas clips.
		return new Canvas() {
			@Override
			public void fill(int x0, int y0, int x1, int y1, int rgb) {
			}

			@Override
			public void text(String text, int x, int y, int rgb) {
			}

			@Override
			public int width(String text) {
				// Widths come from the real canvas, so the measured layout matches what is drawn
				// later.
				return real.width(text);
			}

			@Override
			public void clip(int x0, int y0, int x1, int y1) {
			}

			@Override
			public void unclip() {
			}
		};
	}
}
