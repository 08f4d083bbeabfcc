// Stand-in for Minecraft's Component: only what Mini Workers and the stand-in host call.
package net.minecraft.network.chat;

import java.util.List;

/**
 * A text: literal or translated (through net.minecraft.locale.Language, with %s arguments), with a
 * style and appended siblings. getString() gives the plain English text.
 */
public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without its siblings. */
    String getOwnText();

    MutableComponent copy();

    MutableComponent plainCopy();

    default String getString() {
        StringBuilder text = new StringBuilder(getOwnText());
        for (Component sibling : getSiblings()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalText(text);
    }

    static MutableComponent empty() {
        return MutableComponent.literalText("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translation(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translation(key, args);
    }
}
