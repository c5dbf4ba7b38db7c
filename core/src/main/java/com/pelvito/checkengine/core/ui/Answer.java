package com.pelvito.checkengine.core.ui;

import com.pelvito.checkengine.core.crash.CrashTranslator;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.util.Locale;

/**
 * The confidence lamp and the one-sentence answer of the Mechanic, shared by every screen that shows them.
 */
public final class Answer {

    private Answer() {}

    /** The confidence of the one active problem, as a lamp, with the suspect's name when there is one. */
    public static Card.Block lamp(CrashTranslator.Confidence confidence, String word, String name) {
        // Any confidence other than SURE or LIKELY shows an off lamp in grey.
        Card.LampKind lamp = switch (confidence) {
            case SURE -> Card.LampKind.WORKED;
            case LIKELY -> Card.LampKind.WARNING;
            default -> Card.LampKind.OFF;
        };
        int colour = switch (confidence) {
            case SURE -> Kit.GREEN;
            case LIKELY -> Kit.AMBER;
            default -> Kit.MUTED;
        };
        // The name is added only when it is given and confidence is not NOT_SURE. The word then
        // ends in ": " and the name has its own colour.
        return confidence == CrashTranslator.Confidence.NOT_SURE || name == null
                ? new Card.Lamp(lamp, word, colour)
                : new Card.Lamp(lamp, word + ": ", colour, name, Kit.TEXT);
    }

    /**
     * The sentence may end in "(likely X)", which would print the mod twice on the Mechanic screen: once in
     * the sentence, once as the named suspect. That tail is cut off when it names the same mod.
     */
    public static String sentence(String sentence, String name) {
        // A mod id in brackets before "keeps crashing the world" is dropped; the screen shows the mod's name.
        if (sentence != null) sentence = sentence.replaceFirst("^(.+?) \\([a-z0-9_.-]+\\)( keeps crashing the world)", "$1$2");
        // After the bracket step, "Foo (foo_mod) keeps crashing the world" reads "Foo keeps
        // crashing the world".
        if (sentence == null || name == null || name.isBlank()) return sentence;
        String tail = " (likely " + name + ")";
        // Only an exact, case-sensitive match is cut: with name "Create", "Crash in render (likely
        // Create)" becomes "Crash in render".
        return sentence.endsWith(tail) ? sentence.substring(0, sentence.length() - tail.length()) : sentence;
    }

    /** The text key for a confidence level. */
    public static String key(CrashTranslator.Confidence confidence) {
        // SURE gives "checkengine.confidence.sure", so renaming a constant changes the text key.
        return "checkengine.confidence." + confidence.name().toLowerCase(Locale.ROOT);
    }
}
