/*
 * Builds a Card.Spec from a Page: the header comes from the tone, headline, subline (or
 * sentence-cased code label) and note, and the body from the sections, the outward-opening actions
 * and the help text. In the first section, a leading line on a red, amber, green or steel page
 * becomes a lamp that absorbs the rest of its section, as does any answer line. Each action gets
 * the id "action:N" from its list position, and index turns that id back into N to find the
 * action.
 */
package com.pelvito.checkengine.core.intercept;

import com.pelvito.checkengine.core.ui.Answer;
import com.pelvito.checkengine.core.ui.UiText;
import com.pelvito.checkengine.core.ui.kit.Card;
import com.pelvito.checkengine.core.ui.kit.Kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Turns a {@link Page} into a card spec. */
final class PageCard {

    private PageCard() {
    }

    /** The card id of the action at {@code index}. */
    static String id(int index) {
        return "action:" + index;
    }

    /** Returns an action index, or {@code -1} when the id is not an action's. */
    static int index(String id) {
        // For example "action:2" gives 2, and null or any id without the prefix gives -1.
        return id != null && id.startsWith("action:") ? Integer.parseInt(id.substring("action:".length())) : -1;
    }

    static int colour(Page.Tone tone) {
        return switch (tone) {
            case RED -> Kit.RED;
            case AMBER -> Kit.AMBER;
            case GREEN -> Kit.GREEN;
            default -> Kit.MUTED;
        };
    }

    /**
     * The lamp keeps its own parts, then each later line is added as newline-prefixed text
     * followed by its ink, muted for DIM and text otherwise.
     */
    private static Card.Lamp withLines(Card.Lamp lamp, List<Page.Line> rest) {
        List<Object> parts = new ArrayList<>(List.of(lamp.parts()));
        for (Page.Line l : rest) {
            parts.add("\n" + l.text());
            parts.add(l.style() == Page.Style.DIM ? Kit.MUTED : Kit.TEXT);
        }
        return new Card.Lamp(lamp.lamp(), parts.toArray());
    }

    static Card.Spec spec(Page page) {
        return spec(page, true);
    }

    static Card.Spec spec(Page page, boolean help) {
        Kit.Icon icon = switch (page.tone()) {
            case RED -> Kit.Icon.RED_LAMP;
            case AMBER -> Kit.Icon.AMBER_LAMP;
            case GREEN -> Kit.Icon.GREEN_LAMP;
            default -> Kit.Icon.QUESTION;
        };
        String sub = page.subline() != null ? page.subline()
                : page.codeLabel() == null ? null : UiText.sentence(page.codeLabel());
        Card.Header header = new Card.Header(icon, page.headline().toUpperCase(Locale.ROOT), sub,
                colour(page.tone()), page.code(),
                page.note() == null ? null : page.note().toLowerCase(Locale.ROOT));
        if (!help) header = header.withoutHelp();

        List<Card.Block> body = new ArrayList<>();
        boolean first = true;
        for (Page.Section section : page.sections()) {
            // A gap is added only once something is already in the body, so the body never starts
            // with a gap.
            if (!body.isEmpty()) body.add(new Card.Gap(4));
            if (section.title() != null) body.add(new Card.Heading(UiText.sentence(section.title())));
            for (int i = 0; i < section.lines().size(); i++) {
                Page.Line line = section.lines().get(i);
                List<Page.Line> rest = section.lines().subList(i + 1, section.lines().size());
                if (line.style() == Page.Style.ANSWER) {
                    // This undoes the "word: name" joining in Line.answer. For example, "Likely:
                    // foo" with name "foo" keeps the first 11 - 3 - 2 = 6 characters, "Likely".
                    String word = line.name() == null ? line.text() : line.text().substring(0, line.text().length() - line.name().length() - 2);
                    body.add(withLines((Card.Lamp) Answer.lamp(line.confidence(), word, line.name()), rest));
                    // The rest of the section is already inside the lamp, so the loop stops here.
                    break;
                }
                int ink = line.style() == Page.Style.DIM ? Kit.MUTED : Kit.TEXT;
                // The first flag is cleared after the first section, so only that section's
                // opening line can become a lamp. Steel pages get the WARNING lamp.
                if (first && i == 0 && page.tone() != Page.Tone.BLUE && page.tone() != Page.Tone.GREY) {
                    Card.LampKind lamp = page.tone() == Page.Tone.RED ? Card.LampKind.CRASHED
                            : page.tone() == Page.Tone.GREEN ? Card.LampKind.WORKED : Card.LampKind.WARNING;
                    body.add(withLines(new Card.Lamp(lamp, line.text(), ink), rest));
                    break;
                } else {
                    body.add(new Card.Para(line.text(), ink));
                }
            }
            first = false;
        }

        List<Card.Button> left = new ArrayList<>();
        List<Card.Button> right = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        boolean copper = false;
        for (int i = 0; i < page.actions().size(); i++) {
            Page.Action action = page.actions().get(i);
            // Closing actions go on the right. Only a non-grey action met while the left side is
            // still empty becomes copper. For example, with [grey DOES, red DOES] the grey one
            // fills the left first, so nothing becomes copper.
            if (action.kind() == Page.Kind.CLOSES) right.add(new Card.Button(id(i), action.label()));
            else if (!copper && left.isEmpty() && action.tone() != Page.Tone.GREY) {
                left.add(new Card.Button(id(i), action.label()));
                copper = true;
            } else if (action.kind() == Page.Kind.OPENS) rows.add(i);
            else left.add(new Card.Button(id(i), action.label()));
        }
        // Opening actions are listed as rows at the end of the body, two cells apart, and they
        // keep their original index in the id.
        if (!rows.isEmpty()) {
            body.add(new Card.Gap(5));
            for (int n = 0; n < rows.size(); n++) {
                if (n > 0) body.add(new Card.Gap(2));
                body.add(new Card.Row(id(rows.get(n)), page.actions().get(rows.get(n)).label(), null));
            }
        }
        if (page.help() != null) {
            body.add(new Card.Gap(4));
            body.add(new Card.Para(page.help(), Kit.MUTED));
        }
        return new Card.Spec(header, List.of(new Card.Tab(null, body)), 0, new Card.Bar(left, copper, right, null));
    }

}
