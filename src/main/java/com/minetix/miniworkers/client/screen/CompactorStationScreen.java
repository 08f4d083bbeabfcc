/*
 * Draws the compactor station's container screen from filled rectangles and reads all live state
 * from the menu on every frame: compacting progress, status, the enabled flag, how many target
 * slots exist, and each target with its recipe ingredient. A single start/stop button sends button
 * id 0 to the server for this container. Its label is refreshed at the start of each background
 * pass so it follows the synced enabled flag. Background, labels and tooltips are drawn in
 * separate overrides, and the tooltip for a target slot explains whether the chosen target has a
 * usable ingredient.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.CompactorStationBlockEntity;
import com.minetix.miniworkers.menu.CompactorStationMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CompactorStationScreen extends AbstractContainerScreen<CompactorStationMenu> {
    private static final int PANEL_COLOR = 0xf023201c;
    private static final int PANEL_BORDER_COLOR = 0xff8a704f;
    private static final int INPUT_SLOT_COLOR = 0xff302b24;
    private static final int INPUT_SLOT_BORDER_COLOR = 0xffa98052;
    private static final int TARGET_SLOT_COLOR = 0xff26343a;
    private static final int TARGET_SLOT_BORDER_COLOR = 0xff6fc3d3;
    private static final int OUTPUT_SLOT_COLOR = 0xff302d29;
    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xffc08b51;
    private static final int INVENTORY_SLOT_COLOR = 0xff292826;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xff5f5a52;
    private static final int BAR_BACKGROUND_COLOR = 0xff28241f;
    private static final int BAR_COLOR = 0xffb87343;

    /**
     * Kept so extractBackground can relabel it each frame; it stays null until init runs.
     */
    private Button enabledButton;

    public CompactorStationScreen(CompactorStationMenu menu, Inventory inventory, Component title) {
        // The panel is 268 by 236 pixels. Every offset below is relative to the leftPos/topPos
        // corner that super.init centres from this size.
        super(menu, inventory, title, 268, 236);
        // The inventory label sits ten pixels above the first inventory row at y 152, and one
        // pixel inside the first inventory frame at x 52.
        this.inventoryLabelX = 53;
        this.inventoryLabelY = 142;
    }

    @Override
    protected void init() {
        super.init();
        // Created after super.init so that leftPos and topPos are already set. The button fills
        // the top-right corner, from x 200 to 260 of the 268-wide panel.
        this.enabledButton = this.addRenderableWidget(
                Button.builder(this.getEnabledButtonLabel(), button -> this.clickMenuButton(0))
                        .bounds(this.leftPos + 200, this.topPos + 4, 60, 18)
                        .build()
        );
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The null guard covers any frame drawn before init has built the button. The click itself
        // only sends a request and changes nothing locally, so relabelling here lets the text
        // follow the enabled flag once the server syncs it back.
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(this.getEnabledButtonLabel());
        }
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
        guiGraphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // The bar runs from x 68 to x 260 and sits level with the progress label, which is drawn
        // at y 44.
        drawProgressBar(guiGraphics, x + 68, y + 44, 192, this.menu.getCompactingProgress());

        // The nine input frames step 18 pixels from x 9, so the last one ends at x 171. The target
        // frames start just to its right at x 173.
        for (int slot = 0; slot < 9; slot++) {
            drawSlot(guiGraphics, x + 9 + slot * 18, y + 72, INPUT_SLOT_COLOR, INPUT_SLOT_BORDER_COLOR);
        }
        // Each target slot gets a frame plus a marker centred at +9,+9, the middle of the 18-pixel
        // frame; for example, slot 1 is centred at x 200, y 81.
        for (int slot = 0; slot < this.menu.getTargetSlotCount(); slot++) {
            drawSlot(guiGraphics, x + 173 + slot * 18, y + 72, TARGET_SLOT_COLOR, TARGET_SLOT_BORDER_COLOR);
            drawGhostMarker(guiGraphics, x + 182 + slot * 18, y + 81);
        }
        for (int slot = 0; slot < 6; slot++) {
            drawSlot(guiGraphics, x + 80 + slot * 18, y + 116, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
        }

        // Three main inventory rows start at y 152. The hotbar follows at y 210, four pixels below
        // the last row's bottom edge at 206.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(guiGraphics, x + 52 + column * 18, y + 152 + row * 18, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(guiGraphics, x + 52 + column * 18, y + 210, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Label coordinates here are relative to the panel corner, whereas extractBackground adds
        // leftPos and topPos itself. The trailing false draws the text without a shadow.
        guiGraphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xfff3ebdd, false);

        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.status"), 8, 28, 0xffb9aa94, false);
        guiGraphics.text(this.font, Component.translatable(statusKey(this.menu.getStatus())), 48, 28, 0xfff3ebdd, false);

        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.progress"), 8, 44, 0xffb9aa94, false);
        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.input"), 10, 63, 0xffd5b47f, false);
        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.targets"), 174, 63, 0xff8ed6e2, false);
        // The priority note goes under the target frames, whose bottom edge is at y 90. It only
        // appears when there is more than one target slot to order.
        if (this.menu.getTargetSlotCount() > 1) {
            guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.targets.priority"), 174, 94, 0xff819398, false);
        }
        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compactor_station.output"), 81, 107, 0xffd5b47f, false);
        guiGraphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xfff3ebdd, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // The index range check maps a hovered menu slot to its target index; with two target
        // slots, index 10 becomes target 1 and index 11 is ignored.
        super.extractTooltip(guiGraphics, mouseX, mouseY);
        // Target slots follow the 9 input slots in the menu
        if (this.hoveredSlot != null && this.hoveredSlot.index >= 9
                && this.hoveredSlot.index < 9 + this.menu.getTargetSlotCount()) {
            int targetSlot = this.hoveredSlot.index - 9;
            ItemStack target = this.menu.getTarget(targetSlot);
            ItemStack ingredient = this.menu.getRecipeIngredient(targetSlot);
            List<Component> tooltip;
            // There are three cases: no target chosen; a target with a known ingredient, whose
            // message receives 9, the ingredient name and the target name; or a target with no
            // ingredient, shown in red as invalid.
            if (target.isEmpty()) {
                tooltip = List.of(
                        Component.translatable("container.miniworkers.compactor_station.target_slot"),
                        Component.translatable("container.miniworkers.compactor_station.target.empty")
                                .withStyle(ChatFormatting.GRAY)
                );
            } else if (!ingredient.isEmpty()) {
                tooltip = List.of(
                        Component.translatable("container.miniworkers.compactor_station.target_slot"),
                        Component.translatable("container.miniworkers.compactor_station.target.valid",
                                9,
                                ingredient.getHoverName(),
                                target.getHoverName()).withStyle(ChatFormatting.GRAY)
                );
            } else {
                tooltip = List.of(
                        Component.translatable("container.miniworkers.compactor_station.target_slot"),
                        Component.translatable("container.miniworkers.compactor_station.target.invalid")
                                .withStyle(ChatFormatting.RED)
                );
            }
            if (this.menu.getTargetSlotCount() > 1) {
                // List.of returns an unmodifiable list, so the list is copied into an ArrayList
                // before the priority hint is appended. Adding to it directly would throw
                // UnsupportedOperationException.
                tooltip = new ArrayList<>(tooltip);
                tooltip.add(Component.translatable("container.miniworkers.compactor_station.targets.priority.tooltip")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
        }
    }

    private void clickMenuButton(int buttonId) {
        // If the client or its game mode is absent, the click is dropped silently and the label
        // stays unchanged.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Sends the button id together with this menu's container id, so the server can apply
            // it to the matching open menu.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private Component getEnabledButtonLabel() {
        // The label names the action a click requests: stop while enabled, start while disabled.
        return Component.translatable(this.menu.isEnabled()
                ? "container.miniworkers.compactor_station.stop"
                : "container.miniworkers.compactor_station.start");
    }

    private static String statusKey(CompactorStationBlockEntity.CompactorStatus status) {
        // The switch expression has no default, so adding a CompactorStatus constant without a
        // matching case here fails to compile.
        return switch (status) {
            case PAUSED -> "container.miniworkers.compactor_station.status.paused";
            case NO_TARGET -> "container.miniworkers.compactor_station.status.no_target";
            case INVALID_TARGET -> "container.miniworkers.compactor_station.status.invalid_target";
            case NO_INGREDIENTS -> "container.miniworkers.compactor_station.status.no_ingredients";
            case COMPACTING -> "container.miniworkers.compactor_station.status.compacting";
            case READY -> "container.miniworkers.compactor_station.status.ready";
            case OUTPUT_FULL -> "container.miniworkers.compactor_station.status.output_full";
        };
    }

    private static void drawProgressBar(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int progress) {
        guiGraphics.fill(x, y, x + width, y + 7, BAR_BACKGROUND_COLOR);
        // Progress is clamped to 0..100 and scaled to the inner width, which leaves one pixel of
        // border on each side. For the 192-wide bar, 50 gives 50 * 190 / 100 = 95 pixels, 150
        // clamps to 190, and 0 or less skips the fill.
        int filled = Math.clamp(progress, 0, 100) * (width - 2) / 100;
        if (filled > 0) {
            guiGraphics.fill(x + 1, y + 1, x + 1 + filled, y + 6, BAR_COLOR);
        }
        // The outline is drawn last so the border sits over both the background and the fill.
        guiGraphics.outline(x, y, width, 7, PANEL_BORDER_COLOR);
    }

    private static void drawSlot(GuiGraphicsExtractor guiGraphics, int x, int y, int fillColor, int borderColor) {
        // The border colour covers the whole 18-pixel square, then the fill colour covers the
        // inside, leaving a one-pixel frame.
        guiGraphics.fill(x, y, x + 18, y + 18, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }

    private static void drawGhostMarker(GuiGraphicsExtractor guiGraphics, int centerX, int centerY) {
        // Two one-pixel lines crossing at the centre form a small plus mark. Because it is drawn
        // in the background, any item in the slot renders over it.
        guiGraphics.fill(centerX - 4, centerY, centerX + 5, centerY + 1, 0x667bc6d1);
        guiGraphics.fill(centerX, centerY - 4, centerX + 1, centerY + 5, 0x667bc6d1);
    }
}
