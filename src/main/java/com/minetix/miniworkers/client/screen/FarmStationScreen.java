/*
 * A client-side screen for the farm station menu. It lays out a 250 by 240 panel of control
 * buttons, draws its own slot frames and fills in labels and tooltips from values read off the
 * menu. No button changes state on the client: each one only sends a numeric id through the game
 * mode's inventory-button click. Every background pass first re-reads the menu to update button
 * text and enabled state, so the screen follows whatever the menu currently reports. Slot indices
 * 0 to 3 are treated as the seed reserve, 4 as soil and 5 as water.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.FarmStationBlockEntity;
import com.minetix.miniworkers.menu.FarmStationMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class FarmStationScreen extends AbstractContainerScreen<FarmStationMenu> {
	/**
	 * Colors are ARGB. The panel's alpha byte is F0, so the panel is slightly see-through, while
	 * the slot colors use FF and are opaque.
	 */
	private static final int PANEL_COLOR = 0xF02B241B;
	private static final int PANEL_BORDER_COLOR = 0xFF8B6A3E;
	private static final int RESERVE_SLOT_COLOR = 0xFF303C24;
	private static final int RESERVE_SLOT_BORDER_COLOR = 0xFFA9C96A;
	private static final int OUTPUT_SLOT_COLOR = 0xFF26372A;
	private static final int OUTPUT_SLOT_BORDER_COLOR = 0xFF77A85B;
	private static final int SUPPLY_SLOT_COLOR = 0xFF3A3328;
	private static final int SUPPLY_SLOT_BORDER_COLOR = 0xFFC69C5A;
	private static final int INVENTORY_SLOT_COLOR = 0xFF302B25;
	private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF665C50;
	/**
	 * Only the text buttons use this height; the radius buttons are 16 by 16.
	 */
	private static final int BUTTON_HEIGHT = 18;
	private static final Component RESERVE_LABEL = Component.translatable("container.miniworkers.farm_station.seed_reserve");
	private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.farm_station.output");
	private static final Component SOIL_LABEL = Component.translatable("container.miniworkers.farm_station.soil");
	private static final Component WATER_LABEL = Component.translatable("container.miniworkers.farm_station.water");
	/**
	 * Each list's first entry repeats the slot's label as a heading line above the explanation
	 * line.
	 */
	private static final List<Component> SOIL_TOOLTIP = List.of(
		SOIL_LABEL,
		Component.translatable("container.miniworkers.farm_station.soil.tooltip")
	);
	private static final List<Component> WATER_TOOLTIP = List.of(
		WATER_LABEL,
		Component.translatable("container.miniworkers.farm_station.water.tooltip")
	);
	private static final Component SHOW_AREA_LABEL = Component.translatable("container.miniworkers.farm_station.show_area");
	private static final Component CROP_TOOLTIP = Component.translatable("container.miniworkers.farm_station.crop.tooltip");
	private static final Component MODE_TOOLTIP = Component.translatable("container.miniworkers.farm_station.mode.tooltip");
	private static final Component ADOPT_TOOLTIP = Component.translatable("container.miniworkers.farm_station.adopt.tooltip");
	private static final Component CLEAR_TOOLTIP = Component.translatable("container.miniworkers.farm_station.clear.tooltip");
	/**
	 * These buttons are kept in fields so the refresh methods can change them later. They stay
	 * null until init runs, which is why every refresh checks for null.
	 */
	private Button enabledButton;
	private Button decreaseRadiusButton;
	private Button increaseRadiusButton;
	private Button cropButton;
	private Button areaModeButton;

	public FarmStationScreen(FarmStationMenu menu, Inventory inventory, Component title) {
		// The last two arguments become imageWidth and imageHeight; super.init then derives
		// leftPos and topPos from them.
		super(menu, inventory, title, 250, 240);
		// Puts the player inventory title 10 pixels above the inventory grid, which starts at x
		// 77, y 131, and on the same row as the output label.
		this.inventoryLabelX = 78;
		this.inventoryLabelY = 121;
	}

	@Override
	protected void init() {
		// Must run first, because it sets the leftPos and topPos that every bounds call below is
		// offset from.
		super.init();
		// Ids sent: 0 start/stop, 1 show area, 2 and 3 radius down and up, 4 crop, 5 area mode, 6
		// adopt, 7 clear. They must match the ids the menu handles.
		this.enabledButton = this.addRenderableWidget(Button.builder(this.getEnabledButtonLabel(), button -> this.clickMenuButton(0))
			.bounds(this.leftPos + 182, this.topPos + 16, 60, BUTTON_HEIGHT)
			.build());
		// The minus and plus buttons sit side by side, 18 pixels apart, level with the radius text
		// drawn at y 20.
		this.decreaseRadiusButton = this.addRenderableWidget(Button.builder(Component.literal("-"), button -> this.clickMenuButton(2))
			.bounds(this.leftPos + 70, this.topPos + 17, 16, 16)
			.build());
		this.increaseRadiusButton = this.addRenderableWidget(Button.builder(Component.literal("+"), button -> this.clickMenuButton(3))
			.bounds(this.leftPos + 88, this.topPos + 17, 16, 16)
			.build());
		// The show-area, adopt and clear buttons are not stored, because their text and state
		// never change after creation.
		this.addRenderableWidget(Button.builder(SHOW_AREA_LABEL, button -> this.clickMenuButton(1))
			.bounds(this.leftPos + 8, this.topPos + 39, 42, BUTTON_HEIGHT)
			.build());
		this.areaModeButton = this.addRenderableWidget(Button.builder(this.getAreaModeButtonLabel(), button -> this.clickMenuButton(5))
			.bounds(this.leftPos + 52, this.topPos + 39, 70, BUTTON_HEIGHT)
			.tooltip(Tooltip.create(MODE_TOOLTIP))
			.build());
		this.addRenderableWidget(Button.builder(Component.translatable("container.miniworkers.farm_station.adopt"), button -> this.clickMenuButton(6))
			.bounds(this.leftPos + 124, this.topPos + 39, 42, BUTTON_HEIGHT)
			.tooltip(Tooltip.create(ADOPT_TOOLTIP))
			.build());
		this.addRenderableWidget(Button.builder(Component.translatable("container.miniworkers.farm_station.clear"), button -> this.clickMenuButton(7))
			.bounds(this.leftPos + 168, this.topPos + 39, 38, BUTTON_HEIGHT)
			.tooltip(Tooltip.create(CLEAR_TOOLTIP))
			.build());
		// Placed at y 62 so it shares a row with the status text drawn at y 66.
		this.cropButton = this.addRenderableWidget(Button.builder(this.getCropButtonLabel(), button -> this.clickMenuButton(4))
			.bounds(this.leftPos + 150, this.topPos + 62, 92, BUTTON_HEIGHT)
			.tooltip(Tooltip.create(CROP_TOOLTIP))
			.build());
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The refreshes run before drawing so labels and active flags match the latest menu values
		// each frame; without them the buttons would keep the text they got in init.
		this.refreshEnabledButton();
		this.refreshRadiusButtons();
		this.refreshCropButton();
		this.refreshAreaModeButton();

		super.extractBackground(graphics, mouseX, mouseY, partialTick);

		int x = this.leftPos;
		int y = this.topPos;
		// The whole panel is filled first, and the slot frames below are painted over it.
		graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
		graphics.outline(x, y, this.imageWidth, this.imageHeight, PANEL_BORDER_COLOR);

		// Four reserve slots in a row at offsets 25, 43, 61 and 79, under the reserve label drawn
		// at x 26, y 85.
		for (int slot = 0; slot < 4; slot++) {
			drawSlot(graphics, x + 25 + slot * 18, y + 95, RESERVE_SLOT_COLOR, RESERVE_SLOT_BORDER_COLOR);
		}

		// The soil and water slots sit under their labels at x 105 and x 137.
		drawSlot(graphics, x + 106, y + 95, SUPPLY_SLOT_COLOR, SUPPLY_SLOT_BORDER_COLOR);
		drawSlot(graphics, x + 142, y + 95, SUPPLY_SLOT_COLOR, SUPPLY_SLOT_BORDER_COLOR);

		// Eighteen output frames in 3 columns by 6 rows. For example, slot 7 gives column 1 and
		// row 2, which lands at x+26, y+167. The last row starts at y+221 and ends at y+239,
		// inside the 240-pixel height.
		for (int slot = 0; slot < 18; slot++) {
			int column = slot % 3;
			int row = slot / 3;
			drawSlot(graphics, x + 8 + column * 18, y + 131 + row * 18, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
		}

		// The main inventory is 9 by 3, starting at x+77. The last column ends at x+239, inside
		// the 250-pixel width.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				drawSlot(graphics, x + 77 + column * 18, y + 131 + row * 18, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
			}
		}

		// The hotbar starts at y+189, leaving a 4-pixel gap below the last inventory row, which
		// ends at y+185.
		for (int column = 0; column < 9; column++) {
			drawSlot(graphics, x + 77 + column * 18, y + 189, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
		}
	}

	/**
	 * Positions here are relative to the panel's corner, not the screen, and every text is drawn
	 * without a shadow.
	 */
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFF3E7D2, false);
		graphics.text(this.font, this.getRadiusLabel(), 8, 20, 0xFFD8C7AB, false);
		// The status text color changes with the work status; see getStatusColor.
		graphics.text(this.font, this.getStatusLabel(), 8, 66, this.getStatusColor(), false);
		graphics.text(this.font, this.getSeedReserveLabel(), 26, 85, 0xFFD6E7A5, false);
		graphics.text(this.font, SOIL_LABEL, 105, 85, 0xFFD6B477, false);
		graphics.text(this.font, WATER_LABEL, 137, 85, 0xFF82BDE8, false);
		graphics.text(this.font, OUTPUT_LABEL, 9, 121, 0xFFB3D9A6, false);
		graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFF3E7D2, false);
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Normal item tooltips come first. The extra hints below appear only over empty slots, so
		// they never compete with an item's tooltip.
		super.extractTooltip(graphics, mouseX, mouseY);

		if (this.hoveredSlot != null && !this.hoveredSlot.hasItem()) {
			// Relies on the menu adding the four reserve slots first, soil at index 4 and water at
			// index 5. Empty slots at any other index get no hint.
			if (this.hoveredSlot.index < 4) {
				// Built fresh each frame, since the reserve count and target read from the menu
				// can change while the screen is open.
				graphics.setComponentTooltipForNextFrame(this.font, List.of(
					RESERVE_LABEL,
					Component.translatable(
						"container.miniworkers.farm_station.seed_reserve.count",
						this.menu.getSelectedSeedReserveCount(),
						this.menu.getSeedReserveTarget()
					),
					Component.translatable("container.miniworkers.farm_station.seed_reserve.protected")
				), mouseX, mouseY);
				return;
			}
			if (this.hoveredSlot.index == 4) {
				graphics.setComponentTooltipForNextFrame(this.font, SOIL_TOOLTIP, mouseX, mouseY);
				return;
			}
			if (this.hoveredSlot.index == 5) {
				graphics.setComponentTooltipForNextFrame(this.font, WATER_TOOLTIP, mouseX, mouseY);
			}
		}
	}

	/**
	 * If the client or its game mode is not available, the click is silently dropped and nothing
	 * is sent.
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
	 * The active flags follow the menu's limits, so each radius button is disabled whenever the
	 * menu reports that it cannot move further in that direction.
	 */
	private void refreshRadiusButtons() {
		if (this.decreaseRadiusButton != null) {
			this.decreaseRadiusButton.active = this.menu.canDecreaseRadius();
		}
		if (this.increaseRadiusButton != null) {
			this.increaseRadiusButton.active = this.menu.canIncreaseRadius();
		}
	}

	private void refreshCropButton() {
		if (this.cropButton != null) {
			this.cropButton.setMessage(this.getCropButtonLabel());
		}
	}

	private void refreshAreaModeButton() {
		if (this.areaModeButton != null) {
			this.areaModeButton.setMessage(this.getAreaModeButtonLabel());
		}
	}

	/**
	 * Any mode other than NEW_FIELD falls through to the existing-field label.
	 */
	private Component getAreaModeButtonLabel() {
		return Component.translatable(this.menu.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD
			? "container.miniworkers.farm_station.mode.new"
			: "container.miniworkers.farm_station.mode.existing");
	}

	/**
	 * The crop key is built from the enum constant's name in lowercase with Locale.ROOT, so the
	 * key does not depend on the user's locale. A constant named X_Y, for example, becomes
	 * "container.miniworkers.farm_station.crop.x_y".
	 */
	private Component getCropButtonLabel() {
		return Component.translatable(
			"container.miniworkers.farm_station.crop",
			Component.translatable("container.miniworkers.farm_station.crop." + this.menu.getTargetCrop().name().toLowerCase(Locale.ROOT))
		);
	}

	/**
	 * The same key and arguments are used by the reserve slot tooltip, so the label and the
	 * tooltip always show the same count.
	 */
	private Component getSeedReserveLabel() {
		return Component.translatable(
			"container.miniworkers.farm_station.seed_reserve.count",
			this.menu.getSelectedSeedReserveCount(),
			this.menu.getSeedReserveTarget()
		);
	}

	private Component getRadiusLabel() {
		return Component.translatable("container.miniworkers.farm_station.radius", this.menu.getWorkRadius());
	}

	private Component getEnabledButtonLabel() {
		return Component.translatable(this.menu.isEnabled()
			? "container.miniworkers.farm_station.stop"
			: "container.miniworkers.farm_station.start");
	}

	private Component getStatusLabel() {
		return Component.translatable("container.miniworkers.farm_station.status", Component.translatable(this.getStatusTranslationKey()));
	}

	/**
	 * This switch expression has no default, so it must cover every status. A new status constant
	 * will not compile until a key is added here and a color in getStatusColor.
	 */
	private String getStatusTranslationKey() {
		return switch (this.menu.getWorkStatus()) {
			// The same REPAIRING status reads as preparing the field when the station is in
			// new-field mode.
			case REPAIRING -> this.menu.getAreaMode() == FarmStationBlockEntity.FarmAreaMode.NEW_FIELD
				? "container.miniworkers.farm_station.status.preparing_field"
				: "container.miniworkers.farm_station.status.repairing";
			case REPLACING -> "container.miniworkers.farm_station.status.replacing";
			case HARVESTING -> "container.miniworkers.farm_station.status.harvesting";
			case PLANTING -> "container.miniworkers.farm_station.status.planting";
			case PLACING_WATER -> "container.miniworkers.farm_station.status.placing_water";
			case PLACING_SOIL -> "container.miniworkers.farm_station.status.placing_soil";
			case PAUSED -> "container.miniworkers.farm_station.status.paused";
			case OUTPUT_FULL -> "container.miniworkers.farm_station.status.output_full";
			case NEED_SEEDS -> "container.miniworkers.farm_station.status.need_seeds";
			case WAITING -> "container.miniworkers.farm_station.status.waiting";
			case MOVING -> "container.miniworkers.farm_station.status.moving";
			case WORKER_BLOCKED -> "container.miniworkers.farm_station.status.worker_blocked";
			case NEED_WATER -> "container.miniworkers.farm_station.status.need_water";
			case NEED_SOIL -> "container.miniworkers.farm_station.status.need_soil";
			case FARM_TOO_LARGE -> "container.miniworkers.farm_station.status.farm_too_large";
			case NO_FARM -> "container.miniworkers.farm_station.status.no_farm";
			case NO_WATER_SPOT -> "container.miniworkers.farm_station.status.no_water_spot";
			case PATH_BLOCKED -> "container.miniworkers.farm_station.status.path_blocked";
			case CLEARING -> "container.miniworkers.farm_station.status.clearing";
			case RESTORING_WATER -> "container.miniworkers.farm_station.status.restoring_water";
			case RETURNING -> "container.miniworkers.farm_station.status.returning";
			case UNLOADING -> "container.miniworkers.farm_station.status.unloading";
			case RESTOCKING_SEEDS -> "container.miniworkers.farm_station.status.restocking_seeds";
			case NO_BUILDABLE_GROUND -> "container.miniworkers.farm_station.status.no_buildable_ground";
		};
	}

	/**
	 * Statuses are grouped into four colors: active work, paused, blocking problems, and waiting
	 * or travelling. Like the key switch above, it is exhaustive with no default.
	 */
	private int getStatusColor() {
		return switch (this.menu.getWorkStatus()) {
			case HARVESTING, PLANTING, REPAIRING, REPLACING, PLACING_WATER, PLACING_SOIL, CLEARING, RESTORING_WATER, UNLOADING -> 0xFF8FD16A;
			case PAUSED -> 0xFFB8ADA0;
			case OUTPUT_FULL, NEED_SEEDS, WORKER_BLOCKED, NEED_WATER, NEED_SOIL, FARM_TOO_LARGE, NO_FARM, NO_WATER_SPOT, PATH_BLOCKED, NO_BUILDABLE_GROUND -> 0xFFE18B67;
			case WAITING, MOVING, RETURNING, RESTOCKING_SEEDS -> 0xFFE0C66E;
		};
	}

	/**
	 * Draws an 18-pixel square in the border color, then a 16-pixel fill inset by one pixel,
	 * leaving a one-pixel frame around the item area.
	 */
	private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
		graphics.fill(x, y, x + 18, y + 18, borderColor);
		graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
	}
}
