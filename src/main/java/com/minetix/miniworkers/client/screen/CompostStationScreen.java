/*
 * Draws the compost station's container screen from filled rectangles, reading compost mass
 * progress, composting progress, status and the enabled flag from the menu on every frame. A
 * start/stop button sends button id 0 to the server for this container and is relabelled at the
 * start of each background pass. Empty input and output slots get a hint tooltip, while slots
 * holding an item keep the normal item tooltip.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.CompostStationBlockEntity;
import com.minetix.miniworkers.menu.CompostStationMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CompostStationScreen extends AbstractContainerScreen<CompostStationMenu> {
    private static final int PANEL_COLOR = 0xf0212821;
    private static final int PANEL_BORDER_COLOR = 0xff71815d;
    private static final int INPUT_SLOT_COLOR = 0xff303426;
    private static final int INPUT_SLOT_BORDER_COLOR = 0xff87905e;
    private static final int OUTPUT_SLOT_COLOR = 0xff342d24;
    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xffa2784d;
    private static final int INVENTORY_SLOT_COLOR = 0xff292b29;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xff5c625a;
    private static final int BAR_BACKGROUND_COLOR = 0xff252a22;
    private static final int MASS_COLOR = 0xff709344;
    private static final int CYCLE_COLOR = 0xffc18445;

    /**
     * Built once and shared between the section labels in extractLabels and the empty-slot
     * tooltips, so both show the same text.
     */
    private static final Component INPUT_LABEL = Component.translatable("container.miniworkers.compost_station.input");
    private static final Component INPUT_TOOLTIP = Component.translatable("container.miniworkers.compost_station.input.tooltip");
    private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.compost_station.output");
    private static final Component OUTPUT_TOOLTIP = Component.translatable("container.miniworkers.compost_station.output.tooltip");

    /**
     * Null until init runs; extractBackground relabels it every frame.
     */
    private Button enabledButton;

    public CompostStationScreen(CompostStationMenu menu, Inventory inventory, Component title) {
        // The panel is 214 by 219 pixels, and all offsets below are relative to the corner centred
        // from this size.
        super(menu, inventory, title, 214, 219);
        // The inventory label sits ten pixels above the first inventory row at y 136, and one
        // pixel inside the first frame at x 25.
        this.inventoryLabelX = 26;
        this.inventoryLabelY = 126;
    }

    @Override
    protected void init() {
        super.init();
        // Placed after super.init has set leftPos and topPos. The button spans x 146 to 206 of the
        // 214-wide panel.
        this.enabledButton = this.addRenderableWidget(
                Button.builder(this.getEnabledButtonLabel(), button -> this.clickMenuButton(0))
                        .bounds(this.leftPos + 146, this.topPos + 4, 60, 18)
                        .build()
        );
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The click only sends a request, so relabelling every frame is what makes the text change
        // once the server syncs the enabled flag. The guard skips frames drawn before init.
        if (this.enabledButton != null) {
            this.enabledButton.setMessage(this.getEnabledButtonLabel());
        }
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
        guiGraphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // Two 138-wide bars end at x 206, twelve pixels apart. Each sits level with its label:
        // mass at y 41 and cycle at y 53.
        drawProgressBar(guiGraphics, x + 68, y + 41, 138, this.menu.getCompostMassProgress(), MASS_COLOR);
        drawProgressBar(guiGraphics, x + 68, y + 53, 138, this.menu.getCompostingProgress(), CYCLE_COLOR);

        // The nine input frames step 18 pixels from x 9, under the input label at y 63.
        for (int slot = 0; slot < 9; slot++) {
            drawSlot(guiGraphics, x + 9 + slot * 18, y + 71, INPUT_SLOT_COLOR, INPUT_SLOT_BORDER_COLOR);
        }
        // The three output frames start at x 81; the output label at x 82 sits one pixel inside
        // the first frame.
        for (int slot = 0; slot < 3; slot++) {
            drawSlot(guiGraphics, x + 81 + slot * 18, y + 98, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
        }

        // Three main rows start at y 136. The hotbar at y 194 sits four pixels below the last
        // row's bottom edge at 190.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(guiGraphics, x + 25 + column * 18, y + 136 + row * 18, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlot(guiGraphics, x + 25 + column * 18, y + 194, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel corner, unlike the background, which adds
        // leftPos and topPos. The trailing false disables the text shadow.
        guiGraphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xfff1f4e7, false);

        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compost_station.status"), 8, 27, 0xffa7b398, false);
        guiGraphics.text(this.font, Component.translatable(getStatusTranslationKey(this.menu.getStatus())), 48, 27, 0xfff1f4e7, false);

        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compost_station.mass"), 8, 41, 0xffa7b398, false);
        guiGraphics.text(this.font, Component.translatable("container.miniworkers.compost_station.cycle"), 8, 53, 0xffa7b398, false);

        guiGraphics.text(this.font, INPUT_LABEL, 10, 63, 0xffc6d09a, false);
        guiGraphics.text(this.font, OUTPUT_LABEL, 82, 90, 0xffd7b184, false);
        guiGraphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xfff1f4e7, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        super.extractTooltip(guiGraphics, mouseX, mouseY);
        // Slots 0-8 are input, 9-11 are output
        if (this.hoveredSlot != null && !this.hoveredSlot.hasItem()) {
            if (this.hoveredSlot.index < 9) {
                guiGraphics.setComponentTooltipForNextFrame(this.font, List.of(INPUT_LABEL, INPUT_TOOLTIP), mouseX, mouseY);
            } else if (this.hoveredSlot.index < 12) {
                guiGraphics.setComponentTooltipForNextFrame(this.font, List.of(OUTPUT_LABEL, OUTPUT_TOOLTIP), mouseX, mouseY);
            }
        }
    }

    private void clickMenuButton(int buttonId) {
        // If the client or its game mode is absent, the click is dropped without any feedback.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    /**
     * The label names the requested action: stop while enabled, start while disabled.
     */
    private Component getEnabledButtonLabel() {
        return Component.translatable(this.menu.isEnabled()
                ? "container.miniworkers.compost_station.stop"
                : "container.miniworkers.compost_station.start");
    }

    private static String getStatusTranslationKey(CompostStationBlockEntity.CompostStatus status) {
        // The switch expression has no default, so a new CompostStatus constant without a case
        // here fails to compile.
        return switch (status) {
            case PAUSED -> "container.miniworkers.compost_station.status.paused";
            case NO_COMPOSTABLES -> "container.miniworkers.compost_station.status.no_compostables";
            case FILLING -> "container.miniworkers.compost_station.status.filling";
            case COMPOSTING -> "container.miniworkers.compost_station.status.composting";
            case READY -> "container.miniworkers.compost_station.status.ready";
            case OUTPUT_FULL -> "container.miniworkers.compost_station.status.output_full";
            case NEXT_BATCH_READY -> "container.miniworkers.compost_station.status.next_batch_ready";
        };
    }

    private static void drawProgressBar(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int progress, int color) {
        guiGraphics.fill(x, y, x + width, y + 7, BAR_BACKGROUND_COLOR);
        // Multiplying before dividing keeps integer precision, but the result still truncates.
        // With the 136-pixel inner width, 25 gives 34, and 99 gives 13464 / 100 = 134, so the bar
        // is only full at 100.
        int filled = Math.clamp(progress, 0, 100) * (width - 2) / 100;
        if (filled > 0) {
            guiGraphics.fill(x + 1, y + 1, x + 1 + filled, y + 6, color);
        }
        // The border is drawn last so it stays visible over the coloured fill.
        guiGraphics.outline(x, y, width, 7, PANEL_BORDER_COLOR);
    }

    private static void drawSlot(GuiGraphicsExtractor guiGraphics, int x, int y, int fillColor, int borderColor) {
        // The border colour fills the full square, then the fill colour covers the inside, leaving
        // a one-pixel frame.
        guiGraphics.fill(x, y, x + 18, y + 18, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }
}
