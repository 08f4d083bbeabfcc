/*
 * Draws the sorting junction's container screen. It shows a dark panel with one row of nine filter
 * slots, three player inventory rows, a hotbar, and two buttons that switch the filter and
 * overflow modes. Pressing a button sends inventory button id 0 or 1 through the client game mode.
 * Each background pass reads both modes back from the menu and relabels the buttons, so the labels
 * follow mode changes. Menu slots 0 to 8, while empty, get an extra hint tooltip.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.SortingJunctionBlockEntity;
import com.minetix.miniworkers.menu.SortingJunctionMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class SortingJunctionScreen extends AbstractContainerScreen<SortingJunctionMenu> {
    /**
     * Colours are packed ARGB; the panel's 0xF0 alpha leaves it slightly translucent, while
     * borders and slots are opaque.
     */
    private static final int PANEL_COLOR = 0xF0181C22;
    private static final int PANEL_BORDER_COLOR = 0xFF596A73;
    private static final int FILTER_SLOT_COLOR = 0xFF22323A;
    private static final int FILTER_SLOT_BORDER_COLOR = 0xFF8EC9E8;
    private static final int INVENTORY_SLOT_COLOR = 0xFF2B2F34;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF565C64;
    private static final int MODE_BUTTON_WIDTH = 78;
    private static final int MODE_BUTTON_HEIGHT = 16;

    private static final Component FILTERS_LABEL = Component.translatable("container.miniworkers.sorting_junction.filters");
    private static final Component FILTERS_HINT = Component.translatable("container.miniworkers.sorting_junction.filters.hint");
    private static final Component FILTER_MODE_TOOLTIP = Component.translatable("container.miniworkers.sorting_junction.filter_mode.tooltip");
    private static final Component OVERFLOW_MODE_TOOLTIP = Component.translatable("container.miniworkers.sorting_junction.overflow_mode.tooltip");
    private static final List<Component> EMPTY_FILTER_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.sorting_junction.filter_slot"),
            Component.translatable("container.miniworkers.sorting_junction.filter_slot.hint").withStyle(ChatFormatting.GRAY)
    );

    private Button filterModeButton;
    private Button overflowModeButton;

    public SortingJunctionScreen(SortingJunctionMenu menu, Inventory inventory, Component title) {
        // The image is 176 by 188; the label Y of 92 puts the inventory title 11 pixels above the
        // first player slot row at 103.
        super(menu, inventory, title, 176, 188);
        this.inventoryLabelY = 92;
    }

    @Override
    protected void init() {
        super.init();

        // The buttons sit 8 and 90 from the left edge, both 78 wide: 8–86 and 90–168, leaving a 4
        // pixel gap and an 8 pixel right margin.
        filterModeButton = addRenderableWidget(Button.builder(getFilterModeLabel(), button -> clickMenuButton(0))
                .bounds(this.leftPos + 8, this.topPos + 22, MODE_BUTTON_WIDTH, MODE_BUTTON_HEIGHT)
                .tooltip(Tooltip.create(FILTER_MODE_TOOLTIP))
                .build());
        overflowModeButton = addRenderableWidget(Button.builder(getOverflowModeLabel(), button -> clickMenuButton(1))
                .bounds(this.leftPos + 90, this.topPos + 22, MODE_BUTTON_WIDTH, MODE_BUTTON_HEIGHT)
                .tooltip(Tooltip.create(OVERFLOW_MODE_TOOLTIP))
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Relabelling on every background pass, not only in init, keeps the button text in step
        // with the mode the menu reports.
        this.refreshModeButtons();
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
        graphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // Filter frames start at x+7 and step 18 pixels, matching the inventory grid; each gets a
        // faint cross near its middle.
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 7 + column * 18, y + 53, FILTER_SLOT_COLOR, FILTER_SLOT_BORDER_COLOR);
            drawGhostMarker(graphics, x + 15 + column * 18, y + 61);
        }

        // Inventory rows land at y+103, 121 and 139; the hotbar at 161 leaves a 4 pixel gap below
        // the last row, which ends at 157.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + 7 + column * 18, y + 103 + row * 18, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 7 + column * 18, y + 161, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    /**
     * Coordinates here are relative to the panel: the filter caption at 43 sits above the filter
     * frames at 53, and the hint at 78 sits below them, since they end at 71.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFE7F7FF, false);
        graphics.text(this.font, FILTERS_LABEL, 8, 43, 0xFF9CD4EA, false);
        graphics.text(this.font, FILTERS_HINT, 8, 78, 0xFF8A99A2, false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE7F7FF, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // Only applies when the hovered slot is one of menu slots 0 to 8 and holds nothing, so
        // filled filter slots keep the default item tooltip from the super call.
        if (this.hoveredSlot != null && this.hoveredSlot.index < 9 && !this.hoveredSlot.hasItem()) {
            graphics.setComponentTooltipForNextFrame(this.font, EMPTY_FILTER_TOOLTIP, mouseX, mouseY);
        }
    }

    /**
     * Filling the full 18 by 18 square with the border colour and then a 16 by 16 square inset by
     * one pixel leaves a one pixel ring.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        graphics.fill(x, y, x + 18, y + 18, borderColor);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }

    /**
     * Draws a translucent cross of two 7 pixel bars meeting at (x, y).
     */
    private static void drawGhostMarker(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.fill(x - 3, y, x + 4, y + 1, 0x556CAABD);
        graphics.fill(x, y - 3, x + 1, y + 4, 0x556CAABD);
    }

    /**
     * Does nothing if the client or its game mode is absent; id 0 comes from the filter button and
     * 1 from the overflow button.
     */
    private void clickMenuButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    /**
     * The null checks cover any call made before init has created the buttons.
     */
    private void refreshModeButtons() {
        if (this.filterModeButton != null) {
            this.filterModeButton.setMessage(getFilterModeLabel());
        }
        if (this.overflowModeButton != null) {
            this.overflowModeButton.setMessage(getOverflowModeLabel());
        }
    }

    /**
     * Any mode other than WHITELIST shows the blacklist label.
     */
    private Component getFilterModeLabel() {
        return Component.translatable(this.menu.getFilterMode() == SortingJunctionBlockEntity.FilterMode.WHITELIST
                ? "container.miniworkers.sorting_junction.filter_mode.whitelist"
                : "container.miniworkers.sorting_junction.filter_mode.blacklist");
    }

    /**
     * Any mode other than STRICT shows the fallback label.
     */
    private Component getOverflowModeLabel() {
        return Component.translatable(this.menu.getOverflowMode() == SortingJunctionBlockEntity.OverflowMode.STRICT
                ? "container.miniworkers.sorting_junction.overflow_mode.strict"
                : "container.miniworkers.sorting_junction.overflow_mode.fallback");
    }
}
