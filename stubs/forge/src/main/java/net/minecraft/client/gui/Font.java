// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The default font's advances: 6 pixels a character, less for the narrow ones. */
public class Font {
    private static int advance(int c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        return 6;
    }

    /** width */
    public int m_92895_(String text) {
        return text.codePoints().map(Font::advance).sum();
    }

    /** width */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width. */
    public String m_92834_(String text, int width) {
        int used = 0;
        int i = 0;
        while (i < text.length()) {
            int c = text.codePointAt(i);
            if (used + advance(c) > width) break;
            used += advance(c);
            i += Character.charCount(c);
        }
        return text.substring(0, i);
    }

    /** split: wraps at spaces (and at line breaks) to lines no wider than the width. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(joined) <= width || line.isEmpty() && m_92895_(word) <= width) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
                // A word wider than the line is cut wherever it runs out of room.
                while (m_92895_(word) > width && !m_92834_(word, width).isEmpty()) {
                    String part = m_92834_(word, width);
                    lines.add(FormattedCharSequence.m_13714_(part, Style.f_131099_));
                    word = word.substring(part.length());
                }
                line = word;
            }
            lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return lines;
    }
}
