// Stand-in for net.minecraft.client.gui.Font (written from the mod's calls): a fixed-width font, 6 pixels per character
// and 9 pixels per line; text is really measured and wrapped.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.VisualOrderText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92708_ = 9; // lineHeight

    public int m_92895_(String text) { // width
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) { // width
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) { // width
        return m_92895_(text.toString());
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int width(Component text) {
        return m_92852_(text);
    }

    public int width(FormattedCharSequence text) {
        return m_92724_(text);
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) { // plainSubstrByWidth
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces (or inside a word too long for a line). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) { // split
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) { // a word longer than a line is cut
                    if (line.length() > 0) {
                        lines.add(new VisualOrderText(line.toString(), style));
                        line.setLength(0);
                    }
                    lines.add(new VisualOrderText(word.substring(0, perLine), style));
                    word = word.substring(perLine);
                }
                int needed = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (needed > perLine && line.length() > 0) {
                    lines.add(new VisualOrderText(line.toString(), style));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(new VisualOrderText(line.toString(), style));
        }
        return lines;
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return m_92923_(text, maxWidth);
    }
}
