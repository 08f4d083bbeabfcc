/*
 * Draws the client-side fishing station panel from filled rectangles and text instead of a
 * texture, and forwards two buttons to the server. Each frame, extractBackground first relabels
 * the start/stop button from the menu's enabled flag. It then paints the panel, an animated
 * activity bar, the rod slot, an 18-slot output grid and the player inventory. extractLabels
 * writes status and water text looked up from the menu's synced enums. Buttons send only an id
 * through clickMenuButton, so every change shown here comes back through the menu rather than
 * being made locally.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.FishingStationBlockEntity;
import com.minetix.miniworkers.logic.FishingWaterResolver;
import com.minetix.miniworkers.menu.FishingStationMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class FishingStationScreen extends AbstractContainerScreen<FishingStationMenu> {
    /**
     * Colors are ARGB; the panel's F0 alpha leaves it slightly translucent, while the other colors
     * are opaque.
     */
    private static final int PANEL_COLOR = 0xF01B2527;

    private static final int PANEL_BORDER_COLOR = 0xFF58767A;

    private static final int ROD_SLOT_COLOR = 0xFF25353A;

    private static final int ROD_SLOT_BORDER_COLOR = 0xFF67AFC0;

    private static final int OUTPUT_SLOT_COLOR = 0xFF302A22;

    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xFF977B54;

    private static final int INVENTORY_SLOT_COLOR = 0xFF292B2B;

    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF596061;

    private static final int ACTIVITY_BACKGROUND_COLOR = 0xFF27363A;

    private static final int ACTIVITY_WATER_COLOR = 0xFF55AFC4;

    private static final int ACTIVITY_BITE_COLOR = 0xFFE9C85D;

    private static final Component ROD_LABEL = Component.translatable("container.miniworkers.fishing_station.rod");

    private static final Component ROD_TOOLTIP = Component.translatable("container.miniworkers.fishing_station.rod.tooltip");

    private static final Component ROD_AUTOMATION_TOOLTIP = Component
            .translatable("container.miniworkers.fishing_station.rod.automation_tooltip");

    private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.fishing_station.output");

    private static final Component OUTPUT_TOOLTIP = Component
            .translatable("container.miniworkers.fishing_station.output.tooltip");

    private static final Component WATER_TOOLTIP = Component
            .translatable("container.miniworkers.fishing_station.water.tooltip");

    /**
     * Kept as a field so its label can be replaced every frame; the water button has fixed text
     * and needs no field.
     */
    private Button enabledButton;

    public FishingStationScreen(FishingStationMenu menu, Inventory inventory, Component title) {
        // 214 by 208 is the panel size the base class centers on screen as leftPos and topPos, and
        // every drawn coordinate below is an offset from them.
        super(menu, inventory, title, 214, 208);
        this.inventoryLabelX = 26;

        // Places the inventory title just above the inventory grid, which extractBackground draws
        // from y 126.
        this.inventoryLabelY = 116;
    }

    @Override
    protected void init() {
        super.init();

        // Button id 0 toggles the station. The label built here is only the initial one, because
        // the enabled flag can change on the server while the screen is open.
        this.enabledButton = this.addRenderableWidget(Button
                .builder(this.getEnabledButtonLabel(), button -> this.clickMenuButton(0))
                .bounds(this.leftPos + 146, this.topPos + 4, 60, 18).build());

        // Button id 1; its text never changes, so it is not kept in a field.
        this.addRenderableWidget(Button
                .builder(Component.translatable("container.miniworkers.fishing_station.show_water"),
                        button -> this.clickMenuButton(1))
                .bounds(this.leftPos + 146, this.topPos + 24, 60, 18)
                .tooltip(Tooltip.create(WATER_TOOLTIP))
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Null until init has run. Resetting the message before drawing keeps the label in step
        // with the synced enabled flag.
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(this.getEnabledButtonLabel());
        }

        // The base background is drawn first so the custom panel and slots paint over it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;

        int y = this.topPos;

        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);

        graphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // Placed at y 49 to sit beside the progress label that extractLabels draws at the same
        // height.
        this.drawActivityIndicator(graphics, x + 70, y + 49);

        drawSlot(graphics, x + 9, y + 70, ROD_SLOT_COLOR, ROD_SLOT_BORDER_COLOR);

        // Two rows of nine: for example, slot 10 is column 1, row 1, at (x+47, y+88).
        for (int slot = 0; slot < 18; slot++) {
            drawSlot(graphics, x + 29 + (slot % 9) * 18, y + 70 + slot / 9 * 18, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + 25 + column * 18, y + 126 + row * 18, INVENTORY_SLOT_COLOR,
                        INVENTORY_SLOT_BORDER_COLOR);
            }
        }

        // The hotbar row at y+184 leaves a 4-pixel gap below the three main rows, which end at
        // y+180.
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 25 + column * 18, y + 184, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Coordinates in this method are relative to the panel's top-left corner, unlike those in
        // extractBackground.
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFEAF5F5, false);

        graphics.text(this.font, Component.translatable("container.miniworkers.fishing_station.status_short"), 8, 26,
                0xFF8AAEB3, false);

        graphics.text(this.font,
                Component.translatable(getStatusTranslationKey(this.menu.getStatus())),
                43, 26, 0xFFEAF5F5, false);

        graphics.text(this.font, Component.translatable("container.miniworkers.fishing_station.water_short"), 8, 38,
                0xFF8AAEB3, false);

        graphics.text(this.font,
                Component.translatable(getWaterTranslationKey(this.menu.getWaterStatus())),
                43, 38, 0xFFAEDCE3, false);

        graphics.text(this.font, Component.translatable("container.miniworkers.fishing_station.progress"), 8, 49,
                0xFF8AAEB3, false);

        graphics.text(this.font, ROD_LABEL, 9, 60, 0xFFAEDCE3, false);

        graphics.text(this.font, OUTPUT_LABEL, 30, 60, 0xFFD8C39E, false);

        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFEAF5F5,
                false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);

        // Returning when the slot holds an item leaves the base item tooltip alone, so these hints
        // appear only over empty slots.
        if (this.hoveredSlot == null || this.hoveredSlot.hasItem()) {
            return;
        }

        // Index 0 is treated as the rod slot and indices 1 through 18 as the output grid; higher
        // indices, such as player inventory slots, get no hint.
        if (this.hoveredSlot.index == 0) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(ROD_LABEL, ROD_TOOLTIP, ROD_AUTOMATION_TOOLTIP),
                    mouseX, mouseY);
        } else if (this.hoveredSlot.index <= 18) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(OUTPUT_LABEL, OUTPUT_TOOLTIP),
                    mouseX, mouseY);
        }

    }

    /**
     * Sends the id to the server for this container; with no client game mode, the click is
     * dropped without effect.
     */
    private void clickMenuButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private Component getEnabledButtonLabel() {
        return Component.translatable(this.menu.isEnabled()
                ? "container.miniworkers.fishing_station.stop"
                : "container.miniworkers.fishing_station.start");
    }

    /**
     * The switch expression has no default, so adding a status constant stops compilation until it
     * is given a key here.
     */
    private static String getStatusTranslationKey(FishingStationBlockEntity.FishingStatus status) {
        return switch (status) {
            case PAUSED -> "container.miniworkers.fishing_station.status.paused";
            case WAITING -> "container.miniworkers.fishing_station.status.waiting";
            case NEED_FISHING_ROD -> "container.miniworkers.fishing_station.status.need_rod";
            case NO_WATER -> "container.miniworkers.fishing_station.status.no_water";
            case SCANNING_WATER -> "container.miniworkers.fishing_station.status.scanning_water";
            case MOVING_TO_WATER -> "container.miniworkers.fishing_station.status.moving";
            case CASTING -> "container.miniworkers.fishing_station.status.casting";
            case WAITING_FOR_BITE -> "container.miniworkers.fishing_station.status.waiting_bite";
            case BITE -> "container.miniworkers.fishing_station.status.bite";
            case REELING_IN -> "container.miniworkers.fishing_station.status.reeling";
            case OUTPUT_FULL -> "container.miniworkers.fishing_station.status.output_full";
            case ROD_BROKEN -> "container.miniworkers.fishing_station.status.rod_broken";
            case PATH_BLOCKED -> "container.miniworkers.fishing_station.status.path_blocked";
            case NO_CAST_SPOT -> "container.miniworkers.fishing_station.status.no_cast_spot";
            case WATER_OBSTRUCTED -> "container.miniworkers.fishing_station.status.water_obstructed";
        };
    }

    /**
     * Exhaustive over the water statuses in the same way, with no default branch.
     */
    private static String getWaterTranslationKey(FishingWaterResolver.FishingWaterStatus status) {
        return switch (status) {
            case SCANNING -> "container.miniworkers.fishing_station.water.scanning";
            case NO_WATER -> "container.miniworkers.fishing_station.water.none";
            case WATER_READY -> "container.miniworkers.fishing_station.water.ready";
            case NO_CAST_SPOT -> "container.miniworkers.fishing_station.water.no_cast_spot";
            case PATH_BLOCKED -> "container.miniworkers.fishing_station.water.path_blocked";
            case WATER_OBSTRUCTED -> "container.miniworkers.fishing_station.water.obstructed";
        };
    }

    /**
     * Fills an 18-pixel square in the border color, then a 16-pixel square inset by one, leaving a
     * one-pixel frame.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        graphics.fill(x, y, x + 18, y + 18, borderColor);

        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }

    /**
     * Draws a 68 by 6 bar that shows moving dashes only while the rod is out (casting, waiting,
     * bite or reeling), and turns them gold on a bite.
     */
    private void drawActivityIndicator(GuiGraphicsExtractor graphics, int x, int y) {
        int width = 68;

        FishingStationBlockEntity.FishingStatus status = this.menu.getStatus();

        graphics.fill(x, y, x + width, y + 6, ACTIVITY_BACKGROUND_COLOR);

        if (status == FishingStationBlockEntity.FishingStatus.CASTING
                || status == FishingStationBlockEntity.FishingStatus.WAITING_FOR_BITE
                || status == FishingStationBlockEntity.FishingStatus.BITE
                || status == FishingStationBlockEntity.FishingStatus.REELING_IN) {
            // Without a level, time falls back to 0, which freezes the dashes in place.
            long time = this.minecraft != null && this.minecraft.level != null ? this.minecraft.level.getGameTime() : 0L;

            // The 16-tick cycle matches the 16-pixel dash spacing, so the pattern moves one pixel
            // per game tick and wraps with no visible jump.
            int offset = (int) (time % 16L);

            int color = status == FishingStationBlockEntity.FishingStatus.BITE
                    ? ACTIVITY_BITE_COLOR
                    : ACTIVITY_WATER_COLOR;

            // Segment -1 fills the left edge as the offset grows. With time 21 the offset is 5:
            // segment -1 spans x-11 to x-3 and is skipped, segment 0 spans x+5 to x+13, and
            // segment 4 starts at x+69, past the bar, and is skipped. With offset 10, segment -1
            // spans x-6 to x+2 and is clipped to x through x+2.
            for (int segment = -1; segment < 5; segment++) {
                int start = x + segment * 16 + offset;

                int end = Math.min(x + width, start + 8);

                if (end <= x || start >= x + width) {
                    continue;
                }

                graphics.fill(Math.max(x, start), y + 2, end, y + 4, color);
            }
        }

        // The outline sits one pixel outside the bar, so it is 70 wide and 8 tall around the 68 by
        // 6 fill.
        graphics.outline(x - 1, y - 1, width + 2, 8, PANEL_BORDER_COLOR);
    }
}
