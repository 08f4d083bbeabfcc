// Stand-in for Minecraft's Font: a fixed-width font (every character 6 pixels, lines 9 pixels) for
// measuring and wrapping text; nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts 6 pixels, so a formatting code such as "§a" adds 12, while
        // Minecraft measures each glyph's own width and skips formatting codes.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.toPlainString(text));
    }

    /** Wraps the text at spaces (or inside a word that alone is too wide) into lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    // Each line is rebuilt with Style.EMPTY, so the text's styles are lost, while
                    // Minecraft's split keeps them on every line.
                    lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth && rest.length() > 1) {
                    int fit = Math.max(1, maxWidth / CHAR_WIDTH);
                    int end = rest.offsetByCodePoints(0, Math.min(fit, rest.codePointCount(0, rest.length())));
                    lines.add(FormattedCharSequence.forward(rest.substring(0, end), Style.EMPTY));
                    rest = rest.substring(end);
                }
                line.append(rest);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
        }
        return lines;
    }
}
