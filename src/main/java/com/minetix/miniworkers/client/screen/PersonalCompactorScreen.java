/*
 * Draws the personal compactor screen: a 176×166 panel with a header strip, an inner panel with an
 * accent stripe, one target slot marked with a cross, and the 27 + 9 player inventory slots. The
 * labels and the tooltip for slot 0 read two values from the menu, getTarget and
 * getRecipeIngredient. statusKey, statusColor, previewLine and the tooltip all test them in the
 * same order. An empty target comes first, then an empty ingredient (the invalid case), and
 * otherwise the active case, whose message receives 9, the ingredient name and the target name.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.menu.PersonalCompactorMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class PersonalCompactorScreen extends AbstractContainerScreen<PersonalCompactorMenu> {
    private static final int PANEL_COLOR = 0xF0211E1A;
    private static final int PANEL_BORDER_COLOR = 0xFF9E7548;
    private static final int HEADER_COLOR = 0xFF34271D;
    private static final int INNER_PANEL_COLOR = 0xFF2A2723;
    private static final int REDSTONE_ACCENT_COLOR = 0xFF9E3F35;
    private static final int TARGET_SLOT_COLOR = 0xFF26343A;
    private static final int TARGET_SLOT_BORDER_COLOR = 0xFF6FC3D3;
    private static final int INVENTORY_SLOT_COLOR = 0xFF292826;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF5F5A52;

    public PersonalCompactorScreen(PersonalCompactorMenu menu, Inventory inventory, Component title) {
        // The panel is 176 by 166. The inventory label goes at (8, 73), just above the player slot
        // grid, which starts at y 83.
        super(menu, inventory, title, 176, 166);
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 73;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The parent background is drawn first, so the panel fills below paint over it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;

        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL_COLOR);
        graphics.outline(x, y, imageWidth, imageHeight, PANEL_BORDER_COLOR);
        // The header is inset one pixel inside the border and runs from y+1 to y+21, 20 pixels
        // tall.
        graphics.fill(x + 1, y + 1, x + imageWidth - 1, y + 21, HEADER_COLOR);

        // The inner panel spans (7, 24) to (169, 69), which is 162 by 45, the same rectangle the
        // next outline traces.
        graphics.fill(x + 7, y + 24, x + 169, y + 69, INNER_PANEL_COLOR);
        graphics.outline(x + 7, y + 24, 162, 45, PANEL_BORDER_COLOR);
        // A two-pixel stripe sits just inside the inner panel's left edge.
        graphics.fill(x + 8, y + 25, x + 10, y + 68, REDSTONE_ACCENT_COLOR);

        // The target slot box covers (79, 34) to (97, 52). Its centre, 79 + 9 = 88 and 34 + 9 =
        // 43, is where the cross marker is drawn.
        drawSlot(graphics, x + 79, y + 34, TARGET_SLOT_COLOR, TARGET_SLOT_BORDER_COLOR);
        drawGhostMarker(graphics, x + 88, y + 43);

        // Three rows of nine slots at an 18-pixel pitch start at (7, 83). The last row starts at y
        // 119 and ends at 137.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(
                        graphics,
                        x + 7 + column * 18,
                        y + 83 + row * 18,
                        INVENTORY_SLOT_COLOR,
                        INVENTORY_SLOT_BORDER_COLOR
                );
            }
        }

        // The hotbar row is at y 141, which leaves a 4-pixel gap below the main grid ending at
        // 137.
        for (int column = 0; column < 9; column++) {
            drawSlot(
                    graphics,
                    x + 7 + column * 18,
                    y + 141,
                    INVENTORY_SLOT_COLOR,
                    INVENTORY_SLOT_BORDER_COLOR
            );
        }
    }

    /**
     * Unlike the background, these positions carry no leftPos/topPos, so they are relative to the
     * panel.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFFF3EBDD, false);
        graphics.text(font, Component.translatable("container.miniworkers.personal_compactor.target"),
                16, 29, 0xFFD9B37C, false);

        Component status = Component.translatable(statusKey());
        // The status is right-aligned to x 160 by starting at 160 minus its width, so a 40-pixel
        // string starts at 120. Its colour comes from statusColor, which uses the same branches.
        graphics.text(font, status, 160 - font.width(status), 29, statusColor(), false);
        graphics.text(font, previewLine(), 16, 54, 0xFFD6D0C5, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF3EBDD, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // Slot index 0 gets a tooltip describing the target's state. It is requested after the
        // parent's tooltip call.
        if (hoveredSlot != null && hoveredSlot.index == 0) {
            ItemStack target = menu.getTarget();
            ItemStack ingredient = menu.getRecipeIngredient();
            List<Component> tooltip;
            if (target.isEmpty()) {
                tooltip = List.of(
                        Component.translatable("container.miniworkers.personal_compactor.target_slot"),
                        Component.translatable("container.miniworkers.personal_compactor.target.empty")
                                .withStyle(ChatFormatting.GRAY)
                );
            } else if (!ingredient.isEmpty()) {
                // This branch uses the same arguments as the preview line in previewLine: 9, the
                // ingredient name and the target name.
                tooltip = List.of(
                        Component.translatable("container.miniworkers.personal_compactor.target_slot"),
                        Component.translatable(
                                "container.miniworkers.personal_compactor.target.valid",
                                9,
                                ingredient.getHoverName(),
                                target.getHoverName()
                        ).withStyle(ChatFormatting.GRAY)
                );
            } else {
                tooltip = List.of(
                        Component.translatable("container.miniworkers.personal_compactor.target_slot"),
                        Component.translatable("container.miniworkers.personal_compactor.target.invalid")
                                .withStyle(ChatFormatting.RED)
                );
            }
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    private String statusKey() {
        // The empty target is tested first, so an empty target reports no_target rather than
        // invalid_target.
        if (menu.getTarget().isEmpty()) {
            return "container.miniworkers.personal_compactor.status.no_target";
        }
        return menu.getRecipeIngredient().isEmpty()
                ? "container.miniworkers.personal_compactor.status.invalid_target"
                : "container.miniworkers.personal_compactor.status.active";
    }

    private FormattedCharSequence previewLine() {
        ItemStack target = menu.getTarget();
        ItemStack ingredient = menu.getRecipeIngredient();
        Component line;
        if (target.isEmpty()) {
            line = Component.translatable("container.miniworkers.personal_compactor.hint");
        } else if (ingredient.isEmpty()) {
            line = Component.translatable("container.miniworkers.personal_compactor.target.invalid");
        } else {
            line = Component.translatable(
                    "container.miniworkers.personal_compactor.preview",
                    9,
                    ingredient.getHoverName(),
                    target.getHoverName()
            );
        }
        // The line is wrapped at 144 pixels and only the first line is kept, so a long translation
        // is cut short instead of running past the panel. Starting at x 16, it ends by x 160, the
        // status text's right edge.
        return font.split(line, 144).getFirst();
    }

    private int statusColor() {
        // The three colours pair with the three keys in statusKey, in the same branch order.
        if (menu.getTarget().isEmpty()) {
            return 0xFFB9AA94;
        }
        return menu.getRecipeIngredient().isEmpty() ? 0xFFE57373 : 0xFF8FCB82;
    }

    /**
     * A slot is an 18×18 square in the border colour with a 16×16 fill inset one pixel, which
     * leaves a one-pixel border.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        graphics.fill(x, y, x + 18, y + 18, borderColor);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }

    /**
     * The cross is a 9-pixel horizontal bar and a 9-pixel vertical bar, each running 4 pixels
     * either side of (x, y). The colour's alpha byte is 0x66, so the cross is partly transparent.
     */
    private static void drawGhostMarker(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 4, y, x + 5, y + 1, 0x667BC6D1);
        graphics.fill(x, y - 4, x + 1, y + 5, 0x667BC6D1);
    }
}
