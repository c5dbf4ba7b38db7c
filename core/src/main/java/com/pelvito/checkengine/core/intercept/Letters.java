package com.pelvito.checkengine.core.intercept;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small text on a grid of glyph cells, seven cells tall. Letters come from one font; a few
 * marks are drawn by hand on a 5x7 grid ({@link #DRAWN}).
 */
interface Letters {

        /** Horizontal advance, in glyph cells. */
        int width( String text );

        /** Draws {@code text} with its left edge at {@code (x, y)} in glyph cells of {@code scale} pixels. */
        void draw( Graphics2D g, String text, int x, int y, int argb, int scale );

        /** The advance a single code point needs, in glyph cells. Defaults to measuring it whole. */
        default double charWidth( int cp ) {
                // Character.toChars gives two chars for a code point above U+FFFF, so a
                // supplementary character is measured as one whole glyph.
                return width( new String( Character.toChars( cp ) ) );
        }

        /**
         * Glyphs drawn by hand, not looked up in any font. Each is rows of
         * {@code '#'}/{@code '.'} on the same 5x7 grid as the letters, with a one-cell gap
         * after it.
         */
        Map<Integer, String[]> DRAWN = Map.of(
                        0x2193, new String[] {
                                        "..#..", "..#..", "..#..", "..#..", "#.#.#", ".###.", "..#..", }, // DOWN
                        0x2192, new String[] {
                                        // RIGHT
                                        ".....", "..#..", "...#.", "#####", "...#.", "..#..", ".....", },
                        0x2022, new String[] { // a dot, at the x-height line
                                        "...", "...", "###", "###", "###", "...", "...", },
                        0x002A, new String[] { // an unmistakable six spokes
                                        ".....",
                                        "..#..",
                                        "#.#.#",
                                        ".###.",
                                        "#.#.#",
                                        "..#..",
                                        ".....", });

        /** Drawn marks that never come out of the font, even when it has them. */
        Set<Integer> ALWAYS_DRAWN = Set.of( 0x002A );

        /** Glyph cells a drawn mark advances by, or 0 when this does not draw it. */
        static int drawnWidth( int cp ) {
                String[] rows = DRAWN.get( cp );
                // A mark advances by its row width plus one gap cell. The arrows are 5 wide and
                // advance 6; the dot is 3 wide and advances 4. Callers read 0 as "not a drawn
                // mark".
                return rows == null ? 0 : rows[0].length() + 1;
        }

        /** A {@link #DRAWN} mark at {@code (x, y)} in glyph cells of {@code scale} pixels. */
        static void drawMark( Graphics2D g, int cp, int x, int y, int scale ) {
                String[] rows = DRAWN.get( cp );
                if ( rows == null ) return;
                // Each '#' fills one scale-by-scale square, so a 7-row mark covers cells y through
                // y+6, the same band as the font's capitals.
                for ( int r = 0; r < rows.length; r++ )
                        for ( int c = 0; c < rows[r].length(); c++ )
                                if ( rows[r].charAt( c ) == '#' ) g.fillRect( ( x + c ) * scale, ( y + r ) * scale, scale, scale );
        }

        /**
         * The one font every surface draws in. Code points it cannot show are drawn by
         * hand ({@link #DRAWN}), or as '?' when there is no drawn shape.
         */
        static Plain plain( int scale ) {
                return new Plain( scale );
        }

        /** The single-font family. */
        final class Plain implements Letters {

                private final Font font;
                private final int scale;
                private final FontMetrics metrics;

                Plain( int scale ) {
                        this.scale = scale;
                        // Measured with antialiasing and fractional metrics on, the same settings
                        // hints() applies when drawing, so the cap height found here matches what
                        // renders.
                        FontRenderContext frc = new FontRenderContext( null, true, true );
                        // Sized so that a capital H is 7 cells of `scale` pixels tall.
                        float size = ( 7 * scale ) / 0.72f;
                        // The first size guesses a cap height of 0.72 of the point size. The next
                        // step corrects it from the measured H. At scale 2 the guess is 14/0.72 ≈
                        // 19.4; if H measures 13.6 px, the size becomes 19.4 × 14 / 13.6 ≈ 20.
                        Font f = new Font( Font.SANS_SERIF, Font.PLAIN, 1 ).deriveFont( size );
                        double cap = f.createGlyphVector( frc, "H" ).getVisualBounds().getHeight();
                        // A font with no visible H measures 0, and the guess is kept.
                        if ( cap > 0 ) f = f.deriveFont( (float) ( size * 7.0 * scale / cap ) );
                        this.font = f;
                        // Metrics come from a graphics with the drawing hints set, so the widths
                        // here agree with draw().
                        Graphics2D g = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ).createGraphics();
                        hints( g );
                        this.metrics = g.getFontMetrics( font );
                        g.dispose();
                }

                private static void hints( Graphics2D g ) {
                        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
                }

                /** The face that will render, for the record. */
                String fontName() {
                        return font.getFontName() + " " + Math.round( font.getSize2D() );
                }

                boolean has( int cp ) {
                        // A mark in ALWAYS_DRAWN is hand-drawn even when the font has it.
                        return !ALWAYS_DRAWN.contains( cp ) && font.canDisplay( cp );
                }

                @Override
                public int width( String text ) {
                        int w = 0;
                        // Each font run is rounded up to whole cells on its own. At scale 4, a run
                        // of 23 px takes 6 cells.
                        for ( String run : runs( text ) )
                                if ( has( run.codePointAt( 0 ) ) ) w += ( metrics.stringWidth( run ) + scale - 1 ) / scale;
                                else
                                        // Hand-drawn marks advance by whole glyph cells, each on its own.
                                        w += run.codePoints().map( this::markWidth ).sum();
                        return w;
                }

                /** A hand-drawn mark's cells, or the '?' cell it is drawn as when it has no shape. */
                private int markWidth( int cp ) {
                        int w = Letters.drawnWidth( cp );
                        // A code point with neither a font glyph nor a drawn shape takes the cell
                        // width of the font's '?'.
                        return w > 0 ? w : ( metrics.stringWidth( "?" ) + scale - 1 ) / scale;
                }

                @Override
                public void draw( Graphics2D g, String text, int x, int y, int argb, int scale ) {
                        // The hints are set again on the caller's graphics; the metrics were
                        // measured with them.
                        hints( g );
                        // The alpha byte is dropped, so the text is always opaque.
                        g.setColor( new Color( argb & 0xFFFFFF ) );
                        for ( String run : runs( text ) )
                                if ( has( run.codePointAt( 0 ) ) ) {
                                        g.setFont( font );
                                        // The baseline sits 7 cells below y, at the bottom of the
                                        // 7-cell capital height.
                                        g.drawString( run, x * scale, ( y + 7 ) * scale );
                                        // Advances by the same rounding as width(), so a measured
                                        // string and a drawn one end on the same cell.
                                        x += ( metrics.stringWidth( run ) + scale - 1 ) / scale;
                                } else
                                        for ( int cp : run.codePoints().toArray() ) {
                                                if ( Letters.drawnWidth( cp ) > 0 ) Letters.drawMark( g, cp, x, y, scale );
                                                else {
                                                        g.setFont( font );
                                                        g.drawString( "?", x * scale, ( y + 7 ) * scale );
                                                }
                                                x += markWidth( cp );
                                        }
                }

                // A CODE POINT is never split, and a run holds one KIND — letters, or marks
                // this family draws by hand.
                private List<String> runs( String text ) {
                        // An empty string gives no runs, so width is 0 and draw paints nothing. A
                        // run is never empty, which is what codePointAt(0) in the callers relies
                        // on.
                        List<String> out = new ArrayList<>();
                        int start = 0;
                        for ( int i = 0; i < text.length(); ) {
                                int cp = text.codePointAt( i );
                                int next = i + Character.charCount( cp );
                                // A run breaks wherever has() changes between neighbours: "a*b"
                                // becomes "a", "*", "b", because '*' is always drawn.
                                if ( next < text.length() && has( cp ) != has( text.codePointAt( next ) ) ) {
                                        out.add( text.substring( start, next ) );
                                        start = next;
                                }
                                i = next;
                        }
                        if ( start < text.length() ) out.add( text.substring( start ) );
                        return out;
                }
        }

}
