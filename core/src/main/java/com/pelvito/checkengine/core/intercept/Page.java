package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.crash.CrashTranslator;

import java.util.List;

/**
 * What a card says: a headline, sections of lines, and the actions it offers.
 */
record Page(
                Tone tone,
                String headline,
                String subline,
                String code,
                String codeLabel,// used as the subline when there is none
                List<Section> sections,
                List<Action> actions,
                String help,
                String note ) {

        /**
         * PageCard gives RED, AMBER and GREEN their own colours and lamps. BLUE, GREY and STEEL
         * all come out grey.
         */
        enum Tone {
                RED, AMBER, GREEN, BLUE, GREY, STEEL
        }

        /** How a line is printed. */
        enum Style {
                STRONG, TEXT, DIM, ANSWER
        }

        /** One printed line with its own style. */
        record Line( String text, Style style, CrashTranslator.Confidence confidence, String name ) {
                /**
                 * A plain line carries no confidence and no name.
                 */
                Line( String text, Style style ) {
                        this( text, style, null, null );
                }

                static Line strong( String t ) {
                        return new Line( t, Style.STRONG );
                }

                static Line text( String t ) {
                        return new Line( t, Style.TEXT );
                }

                static Line dim( String t ) {
                        return new Line( t, Style.DIM );
                }

                static Line answer( CrashTranslator.Confidence confidence, String word, String name ) {
                        // The text is "word: name". PageCard cuts the name and the ": " back off
                        // to recover the word, so the two must stay in step.
                        return new Line( name == null ? word : word + ": " + name, Style.ANSWER, confidence, name );
                }
        }

        /** A titled group of lines. */
        record Section( String title, Tone tone, Icon icon, List<Line> lines ) {
        }

        /** The icon a section carries. */
        enum Icon {
                ALERT, CHANGED, CHECK, INFO, NEXT
        }

        /** What a button does, which decides where the card places it. */
        enum Kind {
                /** Does something in place. */
                DOES,
                /** Opens something outside the game. */
                OPENS,
                /** Closes. */
                CLOSES
        }

        /**
         * The kind decides placement. CLOSES goes to the right, OPENS becomes a row in the body,
         * and DOES goes to the left.
         */
        record Action( String label, Tone tone, Runnable run, Kind kind ) {
                /** An action of kind {@link Kind#DOES}. */
                static Action does( String label, Tone tone, Runnable run ) {
                        return new Action( label, tone, run, Kind.DOES );
                }

                /** An action of kind {@link Kind#OPENS}. */
                static Action opens( String label, Tone tone, Runnable run ) {
                        return new Action( label, tone, run, Kind.OPENS );
                }

                /** A grey action of kind {@link Kind#CLOSES}. */
                static Action closes( String label, Runnable run ) {
                        // Closing actions are always grey.
                        return new Action( label, Tone.GREY, run, Kind.CLOSES );
                }
        }
}
