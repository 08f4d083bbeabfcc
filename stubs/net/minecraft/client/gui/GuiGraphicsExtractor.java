// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws (texts, fills, outlines,
// items, sprites, tooltips) in order, in screen coordinates.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor {
    public enum Kind { TEXT, FILL, OUTLINE, ITEM, SPRITE, TOOLTIP }

    /** One drawing call: for TEXT and TOOLTIP the text, for ITEM the stack, for SPRITE the sprite id in text. */
    public record Drawn(Kind kind, int x, int y, int x2, int y2, int color, String text, @Nullable ItemStack stack) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<int[]> offsets = new ArrayDeque<>();
    private int offsetX;
    private int offsetY;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    /** Moves later drawing by (dx, dy) until the matching popOffset. */
    public void pushOffset(int dx, int dy) {
        offsets.push(new int[] {offsetX, offsetY});
        offsetX += dx;
        offsetY += dy;
    }

    public void popOffset() {
        int[] previous = offsets.pop();
        offsetX = previous[0];
        offsetY = previous[1];
    }

    public void text(Font font, @Nullable Component text, int x, int y, int color, boolean dropShadow) {
        if (text != null) {
            text(font, text.getString(), x, y, color, dropShadow);
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        text(font, FormattedCharSequence.toPlainString(text), x, y, color, dropShadow);
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean dropShadow) {
        if (text != null) {
            // dropShadow is ignored and the record carries no shadow flag, while Minecraft draws a
            // shadow copy of the text when it is true.
            add(Kind.TEXT, x, y, x + font.width(text), y + font.lineHeight, color, text, null);
        }
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add(Kind.FILL, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "", null);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        // colorTo is ignored and the gradient is recorded as one flat fill of colorFrom, while
        // Minecraft blends the two colours from top to bottom.
        fill(x1, y1, x2, y2, colorFrom);
    }

    public void outline(int x, int y, int width, int height, int color) {
        add(Kind.OUTLINE, x, y, x + width, y + height, color, "", null);
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            add(Kind.ITEM, x, y, x + 16, y + 16, 0, "", stack.copy());
        }
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is recorded here, while Minecraft also draws the durability bar and the
        // cooldown overlay for the stack.
        if (stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            text(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    public void sprite(Identifier sprite, int x, int y, int width, int height) {
        add(Kind.SPRITE, x, y, x + width, y + height, 0, sprite.toString(), null);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setComponentTooltipForNextFrame(font, List.of(text), x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        for (Component line : lines) {
            add(Kind.TOOLTIP, x, y, x + font.width(line), y + font.lineHeight, 0, line.getString(), null);
        }
    }

    private void add(Kind kind, int x1, int y1, int x2, int y2, int color, String text, @Nullable ItemStack stack) {
        drawn.add(new Drawn(kind, x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, color, text, stack));
    }
}
