/*
 * Draws the lumber station panel from rectangles and text, and forwards four buttons to the server
 * as menu button ids. Each frame, extractBackground first refreshes the start/stop label and
 * enables or disables the radius buttons from the menu's synced values. It then paints reserve,
 * bone meal, upgrade, output and inventory slots. extractLabels shows the radius, a color-coded
 * work status and the current axe tier. Empty reserve, bone meal and upgrade slots get explanatory
 * tooltips. Nothing is changed locally; every displayed value is read back from the menu.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.LumberStationBlockEntity;
import com.minetix.miniworkers.menu.LumberStationMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class LumberStationScreen extends AbstractContainerScreen<LumberStationMenu> {
    private static final int PANEL_COLOR = 0xF023211A;

    private static final int PANEL_BORDER_COLOR = 0xFF756044;

    private static final int RESERVE_SLOT_COLOR = 0xFF263525;

    private static final int RESERVE_SLOT_BORDER_COLOR = 0xFF86A868;

    private static final int BONE_MEAL_SLOT_COLOR = 0xFF343331;

    private static final int BONE_MEAL_SLOT_BORDER_COLOR = 0xFFD8D4C8;

    private static final int UPGRADE_SLOT_COLOR = 0xFF292F3A;

    private static final int UPGRADE_SLOT_BORDER_COLOR = 0xFF8FA9C2;

    private static final int OUTPUT_SLOT_COLOR = 0xFF322A20;

    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xFF99754D;

    private static final int INVENTORY_SLOT_COLOR = 0xFF2D2A25;

    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF62594E;

    /**
     * Shared by the start/stop and show-area buttons in the right-hand column.
     */
    private static final int BUTTON_WIDTH = 60;

    private static final int BUTTON_HEIGHT = 18;

    private static final Component RESERVE_LABEL = Component
            .translatable("container.miniworkers.lumber_station.sapling_reserve");

    private static final Component RESERVE_PROTECTED_LABEL = Component
            .translatable("container.miniworkers.lumber_station.sapling_reserve.protected");

    private static final Component BONE_MEAL_LABEL = Component.translatable("container.miniworkers.lumber_station.bone_meal");

    private static final Component BONE_MEAL_PROTECTED_LABEL = Component
            .translatable("container.miniworkers.lumber_station.bone_meal.protected");

    private static final Component UPGRADE_LABEL = Component.translatable("container.miniworkers.lumber_station.axe_upgrade");

    private static final Component UPGRADE_ACCEPTED_LABEL = Component
            .translatable("container.miniworkers.lumber_station.axe_upgrade.accepted");

    private static final Component UPGRADE_PERMANENT_LABEL = Component
            .translatable("container.miniworkers.lumber_station.axe_upgrade.permanent");

    private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.lumber_station.output");

    private static final Component SHOW_AREA_LABEL = Component.translatable("container.miniworkers.lumber_station.show_area");

    /**
     * These three are kept as fields so their label or active state can be updated every frame.
     */
    private Button enabledButton;

    private Button decreaseRadiusButton;

    private Button increaseRadiusButton;

    public LumberStationScreen(LumberStationMenu menu, Inventory inventory, Component title) {
        // The panel is 250 by 240, and all drawing offsets below are measured from its centered
        // top-left corner.
        super(menu, inventory, title, 250, 240);
        // Aligns the inventory title above the inventory grid, which starts at x+77, y+131, to the
        // right of the output column.
        this.inventoryLabelX = 78;

        this.inventoryLabelY = 121;
    }

    @Override
    protected void init() {
        super.init();

        // Button id 0 toggles the station; its label is refreshed every frame from the menu's
        // enabled flag.
        this.enabledButton = this.addRenderableWidget(Button
                .builder(this.getEnabledButtonLabel(), button -> this.clickMenuButton(0))
                .bounds(this.leftPos + 182, this.topPos + 16, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        // Ids 2 and 3 step the work radius down and up. Whether each button can be clicked is
        // re-read from the menu every frame in refreshRadiusButtons.
        this.decreaseRadiusButton = this.addRenderableWidget(Button
                .builder(Component.literal("-"), button -> this.clickMenuButton(2))
                .bounds(this.leftPos + 70, this.topPos + 17, 16, 16)
                .build());
        this.increaseRadiusButton = this.addRenderableWidget(Button
                .builder(Component.literal("+"), button -> this.clickMenuButton(3))
                .bounds(this.leftPos + 88, this.topPos + 17, 16, 16)
                .build());
        // Button id 1 has fixed text, so it is not kept in a field.
        this.addRenderableWidget(Button
                .builder(SHOW_AREA_LABEL, button -> this.clickMenuButton(1))
                .bounds(this.leftPos + 182, this.topPos + 39, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Both refreshes run before drawing, so the buttons show current state in the same frame
        // the panel is painted.
        this.refreshEnabledButton();

        this.refreshRadiusButtons();

        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;

        int y = this.topPos;

        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);

        graphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // Five reserve slots run from x+8 to x+80. The two bone meal slots at x+116 and x+134 and
        // the upgrade slot at x+170 share the same row at y+95.
        for (int slot = 0; slot < 5; slot++) {
            drawSlot(graphics, x + 8 + slot * 18, y + 95, RESERVE_SLOT_COLOR, RESERVE_SLOT_BORDER_COLOR);
        }

        for (int slot = 0; slot < 2; slot++) {
            drawSlot(graphics, x + 116 + slot * 18, y + 95, BONE_MEAL_SLOT_COLOR, BONE_MEAL_SLOT_BORDER_COLOR);
        }

        drawSlot(graphics, x + 170, y + 95, UPGRADE_SLOT_COLOR, UPGRADE_SLOT_BORDER_COLOR);

        // Three columns by six rows on the left. Slot 7 is column 1, row 2, at (x+26, y+167), and
        // the last row ends at y+239, one pixel inside the 240-tall panel.
        for (int slot = 0; slot < 18; slot++) {
            int column = slot % 3;

            int row = slot / 3;

            drawSlot(graphics, x + 8 + column * 18, y + 131 + row * 18, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
        }

        // The inventory grid starts at x+77, clear of the output block, which ends at x+62.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + 77 + column * 18, y + 131 + row * 18, INVENTORY_SLOT_COLOR,
                        INVENTORY_SLOT_BORDER_COLOR);
            }
        }

        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 77 + column * 18, y + 189, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFF0E5D2, false);

        // Drawn at y 20, level with the minus and plus buttons placed at y 17.
        graphics.text(this.font, this.getRadiusLabel(), 8, 20, 0xFFD5C4A7, false);

        graphics.text(this.font, this.getStatusLabel(), 8, 64, this.getStatusColor(), false);

        Component toolLabel = this.getToolLabel();

        // Subtracting the text width right-aligns the tier label 8 pixels from the panel edge,
        // whatever the translated name's length.
        graphics.text(this.font, toolLabel, this.imageWidth - 8 - this.font.width(toolLabel), 64, 0xFFB9D0E5, false);

        graphics.text(this.font, RESERVE_LABEL, 9, 85, 0xFFBBD5A0, false);

        graphics.text(this.font, BONE_MEAL_LABEL, 117, 85, 0xFFE5E1D7, false);

        graphics.text(this.font, UPGRADE_LABEL, 171, 85, 0xFFB9D0E5, false);

        graphics.text(this.font, OUTPUT_LABEL, 9, 121, 0xFFD3B58B, false);

        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFF0E5D2,
                false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);

        if (this.hoveredSlot == null || this.hoveredSlot.hasItem()) {
            return;
        }

        // Indices below 5 are treated as reserve slots, 5 and 6 as bone meal and 25 as the upgrade
        // slot. Indices 7 through 24 and any others get no hint.
        if (this.hoveredSlot.index < 5) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(RESERVE_LABEL, RESERVE_PROTECTED_LABEL),
                    mouseX, mouseY);
        } else if (this.hoveredSlot.index < 7) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(BONE_MEAL_LABEL, BONE_MEAL_PROTECTED_LABEL),
                    mouseX, mouseY);
        } else if (this.hoveredSlot.index == 25) {
            graphics.setComponentTooltipForNextFrame(this.font, List.of(UPGRADE_LABEL, UPGRADE_ACCEPTED_LABEL,
                    UPGRADE_PERMANENT_LABEL), mouseX, mouseY);
        }

    }

    /**
     * Sends the id to the server for this container; without a client game mode, the click is
     * ignored.
     */
    private void clickMenuButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private void refreshEnabledButton() {
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(this.getEnabledButtonLabel());
        }
    }

    /**
     * An inactive button ignores clicks, so the menu's limits stop the client from requesting a
     * step past either end of the radius range.
     */
    private void refreshRadiusButtons() {
        if (this.decreaseRadiusButton != null) {
            this.decreaseRadiusButton.active = this.menu.canDecreaseRadius();
        }

        if (this.increaseRadiusButton != null) {
            this.increaseRadiusButton.active = this.menu.canIncreaseRadius();
        }
    }

    private Component getRadiusLabel() {
        // The current radius fills the argument slot of the translated template.
        return Component.translatable("container.miniworkers.lumber_station.radius", this.menu.getWorkRadius());
    }

    private Component getEnabledButtonLabel() {
        return Component.translatable(this.menu.isEnabled()
                ? "container.miniworkers.lumber_station.stop"
                : "container.miniworkers.lumber_station.start");
    }

    private Component getStatusLabel() {
        // The status text is a nested translatable, inserted as the argument of the surrounding
        // status template.
        return Component.translatable("container.miniworkers.lumber_station.status",
                Component.translatable(this.getStatusTranslationKey()));
    }

    private Component getToolLabel() {
        // The tier supplies its own translation key, which is nested into the tool template.
        return Component.translatable("container.miniworkers.lumber_station.axe_upgrade.tool",
                Component.translatable(this.menu.getAxeUpgradeTier().getTranslationKey()));
    }

    private String getStatusTranslationKey() {
        // Several statuses share a key: MOVING_TO_TREE, MOVING_TO_PLANT and MOVING_TO_BONE_MEAL
        // all show the same moving text. There is no default, so a new status must be added here
        // before the code compiles.
        return switch (this.menu.getWorkStatus()) {
            case PAUSED -> "container.miniworkers.lumber_station.status.paused";
            case WAITING -> "container.miniworkers.lumber_station.status.waiting";
            case MOVING_TO_TREE, MOVING_TO_PLANT ->
                    "container.miniworkers.lumber_station.status.moving_to_tree";
            case CUTTING_TREE -> "container.miniworkers.lumber_station.status.cutting";
            case MOVING_TO_BONE_MEAL -> "container.miniworkers.lumber_station.status.moving_to_tree";
            case COLLECTING -> "container.miniworkers.lumber_station.status.collecting";
            case PLANTING -> "container.miniworkers.lumber_station.status.planting";
            case GROWING -> "container.miniworkers.lumber_station.status.growing";
            case GROWTH_BLOCKED ->
                    "container.miniworkers.lumber_station.status.growth_blocked";
            case WORKER_BLOCKED ->
                    "container.miniworkers.lumber_station.status.worker_blocked";
            case NEED_BONE_MEAL ->
                    "container.miniworkers.lumber_station.status.need_bone_meal";
            case OUTPUT_FULL -> "container.miniworkers.lumber_station.status.output_full";
            case NEED_SAPLINGS -> "container.miniworkers.lumber_station.status.need_saplings";
        };
    }

    private int getStatusColor() {
        LumberStationBlockEntity.WorkStatus status = this.menu.getWorkStatus();

        // Grey is for paused; amber for moving, waiting and blocked growth; green for active work;
        // and orange for the blocking conditions. Like the key switch, it must cover every status.
        return switch (status) {
            case PAUSED -> 0xFFB7AA99;
            case MOVING_TO_TREE, MOVING_TO_PLANT, MOVING_TO_BONE_MEAL ->
                    0xFFDABF70;
            case CUTTING_TREE, COLLECTING, PLANTING, GROWING ->
                    0xFF8EC56C;
            case WORKER_BLOCKED, NEED_BONE_MEAL, OUTPUT_FULL, NEED_SAPLINGS ->
                    0xFFE08A64;
            case GROWTH_BLOCKED, WAITING -> 0xFFDABF70;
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
}
