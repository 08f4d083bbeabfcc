// Stand-in for Minecraft's FormattedCharSink: only what Mini Workers and the stand-in host call.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
