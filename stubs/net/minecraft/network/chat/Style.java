// Stand-in for Minecraft's Style: only what Mini Workers and the stand-in host use.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

/** Immutable text style: colour (RGB) and bold/italic/underlined/strikethrough/obfuscated. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final @Nullable Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(@Nullable Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public @Nullable Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public boolean isEmpty() {
        return this.equals(EMPTY);
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting == null ? null : formatting.getColor());
    }

    public Style withColor(@Nullable Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated);
    }

    /**
     * A null argument gives false here, unlike Minecraft, where null leaves the flag unset so that
     * it is taken from a parent style; withItalic and withUnderlined do the same.
     */
    public Style withBold(@Nullable Boolean value) {
        return new Style(color, Boolean.TRUE.equals(value), italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(@Nullable Boolean value) {
        return new Style(color, bold, Boolean.TRUE.equals(value), underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return new Style(color, bold, italic, Boolean.TRUE.equals(value), strikethrough, obfuscated);
    }

    /** Applies one formatting code: a colour replaces the colour, a format switches it on, RESET clears all. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case RESET -> EMPTY;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            default -> withColor(formatting.getColor());
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }

    /** This style with the unset parts taken from the parent's. */
    public Style applyTo(Style parent) {
        // Flags are joined with OR, so a child flag set to false still shows the parent's true; in
        // Minecraft an explicit false on the child wins, and only an unset flag is taken from the
        // parent.
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough, obfuscated || parent.obfuscated);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (color != null) {
            text.append(String.format("color=#%06X", color));
        }
        if (bold) text.append(text.isEmpty() ? "" : ",").append("bold");
        if (italic) text.append(text.isEmpty() ? "" : ",").append("italic");
        if (underlined) text.append(text.isEmpty() ? "" : ",").append("underlined");
        if (strikethrough) text.append(text.isEmpty() ? "" : ",").append("strikethrough");
        if (obfuscated) text.append(text.isEmpty() ? "" : ",").append("obfuscated");
        return "Style{" + text + "}";
    }
}
