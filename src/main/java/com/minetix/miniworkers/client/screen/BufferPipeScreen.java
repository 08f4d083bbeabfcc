/*
 * Draws the buffer pipe screen with flat fills instead of a texture: a slightly translucent dark
 * panel with an outline, an 18-pixel framed square under each slot that BufferPipeMenu places, and
 * both labels in a light colour. The frame coordinates are the menu's slot coordinates less one
 * pixel, so moving a slot in either class needs the same change in the other.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.menu.BufferPipeMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the buffer pipe: one row of six buffer slots above the player inventory.
 */
public class BufferPipeScreen extends AbstractContainerScreen<BufferPipeMenu> {
    /**
     * Colours are ARGB. The panel's F0 alpha leaves it slightly see-through, and every other
     * colour is opaque.
     */
    private static final int PANEL_COLOR = 0xF01C1F24;
    private static final int PANEL_BORDER_COLOR = 0xFF5E6B75;
    private static final int BUFFER_SLOT_COLOR = 0xFF26313A;
    private static final int BUFFER_SLOT_BORDER_COLOR = 0xFF8FB4C9;
    private static final int INVENTORY_SLOT_COLOR = 0xFF2B2F34;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF565C64;

    public BufferPipeScreen(BufferPipeMenu menu, Inventory inventory, Component title) {
        // The screen is 176 by 133 pixels. The hotbar frames end at y 108 + 18 = 126, which leaves
        // a 7-pixel bottom margin.
        super(menu, inventory, title, 176, 133);
        // Just above the first inventory row, which is drawn at y 50.
        this.inventoryLabelY = 40;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = this.leftPos;
        int y = this.topPos;
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
        graphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

        // Frames start one pixel left of and above each slot position.
        for (int column = 0; column < 6; column++) {
            // Buffer slot 0 sits at x 35 in the menu, so its frame starts at 34, and each column
            // steps one 18-pixel slot to the right.
            drawSlot(graphics, x + 34 + column * 18, y + 19, BUFFER_SLOT_COLOR, BUFFER_SLOT_BORDER_COLOR);
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + 7 + column * 18, y + 50 + row * 18, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
            }
        }
        // The hotbar sits 4 pixels below the third inventory row.
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + 7 + column * 18, y + 108, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // This override does not call super, so it replaces the default label drawing. The false
        // argument draws the text without a shadow.
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFE7F7FF, false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE7F7FF, false);
    }

    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        // The border colour fills the whole 18-pixel square first, then the fill colour covers the
        // inner 16 pixels, which leaves a one-pixel border.
        graphics.fill(x, y, x + 18, y + 18, borderColor);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }
}
