/*
 * Draws the ranch station screen: a 250×258 panel with a start/stop toggle, a show-area button, a
 * row of − and + buttons for each AnimalTarget, 5 feed slots, 18 output slots and the player
 * inventory. No button changes state on the client. Each one sends a numeric id through the game
 * mode's container button click, and every label reads its value (enabled flag, area and
 * population status, counts and targets) from the menu each frame. Button placement in init,
 * labels in extractLabels and the tooltip hit test in extractTooltip all place animal rows by enum
 * ordinal. They share ANIMAL_ROW_START_Y and ANIMAL_ROW_HEIGHT, so changing either constant moves
 * all three together.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;
import com.minetix.miniworkers.logic.RanchAreaStatus;
import com.minetix.miniworkers.logic.RanchPopulationStatus;
import com.minetix.miniworkers.menu.RanchStationMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class RanchStationScreen extends AbstractContainerScreen<RanchStationMenu> {
    private static final int PANEL_COLOR = 0xF021241C;
    private static final int PANEL_BORDER_COLOR = 0xFF66734F;
    private static final int FEED_SLOT_COLOR = 0xFF293522;
    private static final int FEED_SLOT_BORDER_COLOR = 0xFF8FAE68;
    private static final int OUTPUT_SLOT_COLOR = 0xFF332A21;
    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xFF9A7650;
    private static final int INVENTORY_SLOT_COLOR = 0xFF2D2A25;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF62594E;
    private static final int BUTTON_WIDTH = 60;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * The row for animal i sits at y 40 + i × 12, measured from the panel top.
     */
    private static final int ANIMAL_ROW_START_Y = 40;
    private static final int ANIMAL_ROW_HEIGHT = 12;
    private static final Component FEED_LABEL = Component.translatable("container.miniworkers.ranch_station.feed");
    private static final Component FEED_TOOLTIP = Component.translatable("container.miniworkers.ranch_station.feed.tooltip");
    private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.ranch_station.output");

    /**
     * The toggle is kept so extractBackground can refresh its text each frame. It stays null until
     * init runs.
     */
    private Button enabledButton;

    public RanchStationScreen(RanchStationMenu menu, Inventory inventory, Component title) {
        // The panel is 250 by 258. The inventory label at (45, 168) sits above the player grid,
        // which starts at (44, 178).
        super(menu, inventory, title, 250, 258);
        this.inventoryLabelX = 45;
        this.inventoryLabelY = 168;
    }

    @Override
    protected void init() {
        super.init();

        // Widgets use screen coordinates, so they add leftPos and topPos, unlike the labels. Both
        // top buttons sit at x 182 and end at 242, inside the 250-pixel width. The second starts
        // at y 22, right below the first (4 + 18).
        enabledButton = addRenderableWidget(Button.builder(
                        getEnabledButtonLabel(),
                        button -> clickMenuButton(0))
                .bounds(leftPos + 182, topPos + 4, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(
                        Component.translatable("container.miniworkers.ranch_station.show_area"),
                        button -> clickMenuButton(1))
                .bounds(leftPos + 182, topPos + 22, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        // For each animal row, the − button spans x 132 to 148 and the + button spans 160 to 176.
        // The tooltip hit area (x 8 to 127) and the value text at x 72 lie to their left. For
        // example, ordinal 2 puts the row at topPos + 64.
        for (RanchStationBlockEntity.AnimalTarget animal : RanchStationBlockEntity.AnimalTarget.values()) {
            int y = topPos + ANIMAL_ROW_START_Y + animal.ordinal() * ANIMAL_ROW_HEIGHT;
            addRenderableWidget(Button.builder(
                            Component.literal("-"),
                            button -> clickMenuButton(RanchStationMenu.getDecreaseTargetButtonId(animal)))
                    .bounds(leftPos + 132, y, 16, ANIMAL_ROW_HEIGHT)
                    .build());
            addRenderableWidget(Button.builder(
                            Component.literal("+"),
                            button -> clickMenuButton(RanchStationMenu.getIncreaseTargetButtonId(animal)))
                    .bounds(leftPos + 160, y, 16, ANIMAL_ROW_HEIGHT)
                    .build());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The toggle text is rebuilt each frame, so it follows menu.isEnabled after the state
        // changes. The null check covers a frame drawn before init.
        if (enabledButton != null) {
            enabledButton.setMessage(getEnabledButtonLabel());
        }

        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL_COLOR);
        graphics.outline(x, y, imageWidth, imageHeight, PANEL_BORDER_COLOR);

        // The five feed slots sit in a row at y 98, starting at x 8.
        for (int slot = 0; slot < 5; slot++) {
            drawSlot(graphics, x + 8 + slot * 18, y + 98, FEED_SLOT_COLOR, FEED_SLOT_BORDER_COLOR);
        }

        // The 18 output slots form two rows of nine. For example, slot 10 maps to column 1, row 1,
        // which is (26, 148).
        for (int slot = 0; slot < 18; slot++) {
            int column = slot % 9;
            int row = slot / 9;
            drawSlot(graphics, x + 8 + column * 18, y + 130 + row * 18, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
        }

        // The player grid starts at x 44, which centres nine 18-pixel slots: (250 − 162) / 2 = 44.
        // It ends at y 232.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(
                        graphics,
                        x + 44 + column * 18,
                        y + 178 + row * 18,
                        INVENTORY_SLOT_COLOR,
                        INVENTORY_SLOT_BORDER_COLOR);
            }
        }

        // The hotbar at y 236 leaves a 4-pixel gap below the grid.
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 44 + column * 18, y + 236, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFFF0E8D5, false);
        graphics.text(font, getAreaLabel(), 8, 20, 0xFFD7BE78, false);
        graphics.text(font, getWorkerLabel(), 8, 31, 0xFFB6B0A4, false);

        // Label rows use the same formula as the buttons but without topPos, because label
        // coordinates are relative to the panel. The extra 1 nudges the text down inside the
        // 12-pixel row.
        for (RanchStationBlockEntity.AnimalTarget animal : RanchStationBlockEntity.AnimalTarget.values()) {
            int y = ANIMAL_ROW_START_Y + animal.ordinal() * ANIMAL_ROW_HEIGHT;
            graphics.text(font, getTargetLabel(animal), 8, y + 1, 0xFFD7E2C4, false);
            // Only the count is capped, so 120 adults against a target of 20 reads "99+ / 20".
            Component adultValue = Component.literal(formatCount(menu.getAnimalCount(animal)) + " / " + menu.getTarget(animal));
            graphics.text(font, adultValue, 72, y + 1, 0xFFF0E8D5, false);
        }

        graphics.text(font, FEED_LABEL, 9, 88, 0xFFC8DEA8, false);
        graphics.text(font, OUTPUT_LABEL, 9, 120, 0xFFD7B78D, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFF0E8D5, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractTooltip(graphics, mouseX, mouseY);
        // The feed tooltip appears only over an empty slot with index below 5. The early return
        // skips the animal-row test.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < 5) {
            graphics.setComponentTooltipForNextFrame(font, List.of(FEED_LABEL, FEED_TOOLTIP), mouseX, mouseY);
            return;
        }

        // Mouse coordinates are converted to panel-relative values so they can be compared with
        // the row layout.
        int localX = mouseX - leftPos;
        int localY = mouseY - topPos;
        // The hit box spans x 8 to 127 and y 40 up to 40 plus 12 for each animal. It stops before
        // the − button at x 132.
        if (localX >= 8 && localX < 128 && localY >= ANIMAL_ROW_START_Y
                && localY < ANIMAL_ROW_START_Y + RanchStationBlockEntity.AnimalTarget.values().length * ANIMAL_ROW_HEIGHT) {
            // The row index comes from integer division. For example, localY 65 gives (65 − 40) /
            // 12 = 2, the third constant. The bounds check above keeps the index within the array.
            RanchStationBlockEntity.AnimalTarget animal = RanchStationBlockEntity.AnimalTarget.values()[(localY - ANIMAL_ROW_START_Y) / ANIMAL_ROW_HEIGHT];
            graphics.setComponentTooltipForNextFrame(font, getAnimalTooltip(animal), mouseX, mouseY);
        }
    }

    /**
     * The click is sent only when both the client and its game mode exist; otherwise it is
     * silently dropped. handleInventoryButtonClick forwards the container id and button id to the
     * server.
     */
    private void clickMenuButton(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * The label names the action, not the state: "stop" while enabled and "start" while disabled.
     */
    private Component getEnabledButtonLabel() {
        return Component.translatable(menu.isEnabled()
                ? "container.miniworkers.ranch_station.stop"
                : "container.miniworkers.ranch_station.start");
    }

    private Component getAreaLabel() {
        return Component.translatable("container.miniworkers.ranch_station.area",
                Component.translatable(getAreaStatusTranslationKey(menu.getAreaStatus())));
    }

    private Component getWorkerLabel() {
        return Component.translatable("container.miniworkers.ranch_station.population",
                Component.translatable(getPopulationStatusTranslationKey(menu.getPopulationStatus())));
    }

    /**
     * Switch expressions over an enum must cover every constant, so a new RanchAreaStatus value
     * will not compile until it gets a key here. PAUSED shares its key with the population switch.
     */
    private static String getAreaStatusTranslationKey(RanchAreaStatus status) {
        return switch (status) {
            case PAUSED -> "container.miniworkers.ranch_station.status.paused";
            case SCANNING_PEN -> "container.miniworkers.ranch_station.status.scanning";
            case AREA_READY -> "container.miniworkers.ranch_station.status.area_ready";
            case NO_ENCLOSED_PEN -> "container.miniworkers.ranch_station.status.no_pen";
            case OPEN_PEN -> "container.miniworkers.ranch_station.status.open_pen";
            case AREA_TOO_LARGE -> "container.miniworkers.ranch_station.status.area_too_large";
            case AREA_NOT_LOADED -> "container.miniworkers.ranch_station.status.area_not_loaded";
        };
    }

    /**
     * This switch must also cover every RanchPopulationStatus constant. Each one maps to its own
     * key, except PAUSED, which reuses the area status key.
     */
    private static String getPopulationStatusTranslationKey(RanchPopulationStatus status) {
        return switch (status) {
            case PAUSED -> "container.miniworkers.ranch_station.status.paused";
            case INVALID_AREA -> "container.miniworkers.ranch_station.population.invalid_area";
            case SCANNING_ANIMALS -> "container.miniworkers.ranch_station.population.scanning";
            case NO_ANIMALS -> "container.miniworkers.ranch_station.population.no_animals";
            case WAITING -> "container.miniworkers.ranch_station.population.waiting";
            case NEED_FEED -> "container.miniworkers.ranch_station.population.need_feed";
            case MOVING_TO_ANIMAL -> "container.miniworkers.ranch_station.population.moving";
            case FEEDING_ANIMALS -> "container.miniworkers.ranch_station.population.feeding";
            case WORKER_BLOCKED -> "container.miniworkers.ranch_station.population.worker_blocked";
            case NO_ELIGIBLE_PAIR -> "container.miniworkers.ranch_station.population.no_pair";
            case BREEDING_COOLDOWN -> "container.miniworkers.ranch_station.population.cooldown";
            case MANAGING_POPULATION -> "container.miniworkers.ranch_station.population.managing";
            case MOVING_TO_EXCESS -> "container.miniworkers.ranch_station.population.moving_excess";
            case HARVESTING_EXCESS -> "container.miniworkers.ranch_station.population.harvesting";
            case OUTPUT_FULL -> "container.miniworkers.ranch_station.population.output_full";
            case NO_SAFE_EXCESS -> "container.miniworkers.ranch_station.population.no_safe_excess";
            case MOVING_TO_EGGS -> "container.miniworkers.ranch_station.population.moving_eggs";
            case COLLECTING_EGGS -> "container.miniworkers.ranch_station.population.collecting_eggs";
            case WAITING_FOR_YOUNG -> "container.miniworkers.ranch_station.population.waiting_young";
            case LURING_PAIR -> "container.miniworkers.ranch_station.population.luring_pair";
        };
    }

    /**
     * A new AnimalTarget needs a key here, and it also adds a button row and a label row
     * automatically.
     */
    private Component getTargetLabel(RanchStationBlockEntity.AnimalTarget animal) {
        return Component.translatable(switch (animal) {
            case COW -> "container.miniworkers.ranch_station.animal.cows";
            case PIG -> "container.miniworkers.ranch_station.animal.pigs";
            case SHEEP -> "container.miniworkers.ranch_station.animal.sheep";
            case CHICKEN -> "container.miniworkers.ranch_station.animal.chickens";
        });
    }

    /**
     * The adult count here is uncapped, while the row label caps it. The young and protected
     * counts go through formatCount. The empty component inserts a blank line between the live
     * counts and the fixed explanation lines.
     */
    private List<Component> getAnimalTooltip(RanchStationBlockEntity.AnimalTarget animal) {
        return List.of(
                Component.translatable("container.miniworkers.ranch_station.tooltip.adults",
                        menu.getAnimalCount(animal),
                        menu.getTarget(animal)),
                Component.translatable("container.miniworkers.ranch_station.tooltip.young",
                        formatCount(menu.getYoungCount(animal))),
                Component.translatable("container.miniworkers.ranch_station.tooltip.protected",
                        formatCount(menu.getProtectedCount(animal))),
                Component.empty(),
                Component.translatable("container.miniworkers.ranch_station.target.tooltip.stock"),
                Component.translatable("container.miniworkers.ranch_station.target.tooltip.young"),
                Component.translatable("container.miniworkers.ranch_station.target.tooltip.production"),
                Component.translatable("container.miniworkers.ranch_station.target.tooltip.harvest"),
                Component.translatable("container.miniworkers.ranch_station.target.tooltip.protected"));
    }

    private static String formatCount(int count) {
        // For example, 99 shows as "99" and 100 shows as "99+". Counts are passed through
        // unchanged up to 99.
        return count > 99 ? "99+" : Integer.toString(count);
    }

    /**
     * Draws a slot as an 18×18 square in the border colour with a 16×16 fill inset one pixel.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        graphics.fill(x, y, x + 18, y + 18, borderColor);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }
}
