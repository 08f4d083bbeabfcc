// Stand-in for Minecraft's MutableComponent: only what Mini Workers and the stand-in host call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import org.jspecify.annotations.Nullable;

public final class MutableComponent implements Component {
    private final @Nullable String literal;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literalText(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translation(String key, Object[] args) {
        return new MutableComponent(null, key, args.clone());
    }

    /** The translation key, or null for a literal text. */
    public @Nullable String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getOwnText() {
        if (key == null) {
            return literal;
        }
        return format(Language.getInstance().getOrDefault(key), args);
    }

    /**
     * Fills %s (in order), %N$s (argument N) and %% in a translated pattern. An unsupported or
     * out-of-range placeholder leaves the pattern as it is.
     */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                j++;
            }
            int index;
            if (j > i + 1) {
                if (j >= pattern.length() || pattern.charAt(j) != '$') {
                    return pattern;
                }
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                j++;
            } else {
                index = -1;
            }
            if (j >= pattern.length()) {
                return pattern;
            }
            char type = pattern.charAt(j);
            if (type == '%' && index < 0) {
                out.append('%');
            } else if (type == 's') {
                int argIndex = index >= 0 ? index : next++;
                if (argIndex < 0 || argIndex >= args.length) {
                    return pattern;
                }
                Object arg = args[argIndex];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                return pattern;
            }
            i = j;
        }
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args);
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = this.style.applyFormats(formats);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = this.style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = this.style.withColor(rgb);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && java.util.Objects.equals(literal, other.literal)
                && java.util.Objects.equals(key, other.key) && Arrays.equals(args, other.args)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, style, siblings);
    }

    @Override
    public String toString() {
        // Gives only the plain text, the same as getString(). Minecraft's
        // MutableComponent.toString instead prints a debug form that lists the contents, the
        // siblings and the style, so code that logs or compares toString output sees different
        // text here.
        return getString();
    }
}
