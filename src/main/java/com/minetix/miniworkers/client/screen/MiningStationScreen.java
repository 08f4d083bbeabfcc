/*
 * Draws the client window for a mining station menu: a flat panel with hand-drawn slot frames,
 * text lines for status, tier and area, five buttons and hover tooltips. Everything shown is read
 * from the menu on each frame. The buttons send only a numeric id through
 * handleInventoryButtonClick, so the screen keeps no state of its own beyond the button
 * references. The menu's supportsUpgradeCards flag picks one of two layouts. Without it, the
 * screen shows a torch slot, a support label and the problem and clear buttons. With it, an
 * upgrade slot, a seal label and a lock button take their place and the area button moves right.
 * extractBackground calls refreshButtons first, so button labels, visibility and enabled state
 * follow the menu before the panel is drawn.
 */
package com.minetix.miniworkers.client.screen;

import com.minetix.miniworkers.blockentity.MiningStationBlockEntity;
import com.minetix.miniworkers.logic.mining.MiningAreaResult;
import com.minetix.miniworkers.menu.MiningStationMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The panel is 236 by 256 pixels, set in the constructor. Every position constant below is an
 * offset from its top-left corner, which is leftPos/topPos on screen.
 */
public class MiningStationScreen extends AbstractContainerScreen<MiningStationMenu> {
    /**
     * Colors are ARGB ints passed straight to fill. Each slot kind has one fill color and one
     * border color, and drawSlot uses the pair.
     */
    private static final int PANEL_COLOR = 0xF01D2226;
    private static final int PANEL_BORDER_COLOR = 0xFF6F7A82;
    private static final int OUTPUT_SLOT_COLOR = 0xFF252A2F;
    private static final int OUTPUT_SLOT_BORDER_COLOR = 0xFF7F8A91;
    private static final int TORCH_SLOT_COLOR = 0xFF343024;
    private static final int TORCH_SLOT_BORDER_COLOR = 0xFFE1C06A;
    private static final int SUPPORT_SLOT_COLOR = 0xFF2C3030;
    private static final int SUPPORT_SLOT_BORDER_COLOR = 0xFF8E9898;
    private static final int UPGRADE_SLOT_COLOR = 0xFF292F3A;
    private static final int UPGRADE_SLOT_BORDER_COLOR = 0xFF8FA9C2;
    private static final int INVENTORY_SLOT_COLOR = 0xFF2C2B28;
    private static final int INVENTORY_SLOT_BORDER_COLOR = 0xFF625554;
    /**
     * Every button is 16 pixels tall and sits on the row 52 pixels below the panel top; only the
     * widths differ.
     */
    private static final int BUTTON_HEIGHT = 16;
    private static final int START_BUTTON_WIDTH = 45;
    private static final int AREA_BUTTON_WIDTH = 43;
    private static final int PROBLEM_BUTTON_WIDTH = 58;
    private static final int CLEAR_BUTTON_WIDTH = 40;
    /**
     * Slot constants give the top-left of a slot's 16 by 16 item area. Callers pass drawSlot a
     * point one pixel up and to the left of it, so the 18 by 18 frame surrounds that area.
     */
    private static final int INFO_X = 8;
    private static final int RESERVE_SLOT_Y = 20;
    private static final int TORCH_SLOT_X = 152;
    private static final int SUPPORT_SLOT_X = 174;
    private static final int UPGRADE_SLOT_X = 214;
    private static final int OUTPUT_X = 26;
    private static final int OUTPUT_Y = 84;
    private static final int PLAYER_INVENTORY_X = 26;
    private static final int PLAYER_INVENTORY_Y = 177;
    /**
     * These are translation keys, resolved for the client's language when the text is drawn, so
     * they can be built once as constants.
     */
    private static final Component AREA_BUTTON_LABEL = Component.translatable("container.miniworkers.mining_station.button.area");
    private static final Component LOCK_BUTTON_LABEL = Component.translatable("container.miniworkers.mining_station.button.lock");
    private static final Component PROBLEM_BUTTON_LABEL = Component.translatable("container.miniworkers.mining_station.button.problem");
    private static final Component CLEAR_BUTTON_LABEL = Component.translatable("container.miniworkers.mining_station.button.clear");
    private static final Component OUTPUT_LABEL = Component.translatable("container.miniworkers.mining_station.output");
    private static final Component TORCHES_LABEL = Component.translatable("container.miniworkers.mining_station.torches_short");
    private static final Component SUPPORT_BLOCKS_LABEL = Component.translatable("container.miniworkers.mining_station.support_short");
    private static final Component SEAL_BLOCKS_LABEL = Component.translatable("container.miniworkers.mining_station.seal_short");
    private static final Component UPGRADE_LABEL = Component.translatable("container.miniworkers.mining_station.upgrade_short");
    private static final Component AREA_BUTTON_TOOLTIP = Component.translatable("container.miniworkers.mining_station.tooltip.button.area");
    private static final Component LOCK_BUTTON_TOOLTIP = Component.translatable("container.miniworkers.mining_station.tooltip.button.lock");
    private static final Component PROBLEM_BUTTON_TOOLTIP = Component.translatable("container.miniworkers.mining_station.tooltip.button.problem");
    private static final Component CLEAR_BUTTON_TOOLTIP = Component.translatable("container.miniworkers.mining_station.tooltip.button.clear");
    /**
     * In each multi-line hover text, the first line is the heading and the later lines are gray
     * detail.
     */
    private static final List<Component> AREA_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.mining_station.tooltip.area"),
            Component.translatable("container.miniworkers.mining_station.tooltip.markers").withStyle(ChatFormatting.GRAY)
    );
    private static final List<Component> TORCH_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.mining_station.torches"),
            Component.translatable("container.miniworkers.mining_station.tooltip.torches").withStyle(ChatFormatting.GRAY)
    );
    private static final List<Component> SUPPORT_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.mining_station.support_blocks"),
            Component.translatable("container.miniworkers.mining_station.tooltip.support").withStyle(ChatFormatting.GRAY),
            Component.translatable("container.miniworkers.mining_station.tooltip.support.lava").withStyle(ChatFormatting.GRAY)
    );
    /**
     * The seal tooltip reuses the support lava line. The two slots it covers are the same ones the
     * support tooltip covers in the other layout.
     */
    private static final List<Component> SEAL_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.mining_station.seal_blocks"),
            Component.translatable("container.miniworkers.mining_station.tooltip.seal").withStyle(ChatFormatting.GRAY),
            Component.translatable("container.miniworkers.mining_station.tooltip.support.lava").withStyle(ChatFormatting.GRAY)
    );
    private static final List<Component> UPGRADE_TOOLTIP = List.of(
            Component.translatable("container.miniworkers.mining_station.upgrade"),
            Component.translatable("container.miniworkers.mining_station.tooltip.upgrade.accepted").withStyle(ChatFormatting.GRAY),
            Component.translatable("container.miniworkers.mining_station.tooltip.upgrade.permanent").withStyle(ChatFormatting.GRAY)
    );

    /**
     * The buttons are kept in fields so that refreshButtons can change their labels, visibility,
     * active state and position after init.
     */
    private Button enabledButton;
    private Button lockButton;
    private Button areaButton;
    private Button problemButton;
    private Button clearButton;

    /**
     * The inventory label sits at y 166, 11 pixels above the first player inventory row at 177.
     */
    public MiningStationScreen(MiningStationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 236, 256);
        this.inventoryLabelX = PLAYER_INVENTORY_X;
        this.inventoryLabelY = 166;
    }

    @Override
    protected void init() {
        // super.init must run first, because it sets leftPos/topPos and every button bound below
        // is computed from them.
        super.init();

        // Each lambda sends a fixed id. The ids do not follow screen order (start 0, area 1, clear
        // 2, problem 3, lock 4), so changing a number changes which request the menu receives.
        enabledButton = addRenderableWidget(Button.builder(
                getEnabledButtonLabel(),
                button -> clickMenuButton(0)
        ).bounds(leftPos + INFO_X, topPos + 52, START_BUTTON_WIDTH, BUTTON_HEIGHT).build());

        // The area button starts at x 57. In the upgrade-card layout, refreshButtons moves it to
        // 119 on every frame.
        areaButton = addRenderableWidget(Button.builder(
                AREA_BUTTON_LABEL,
                button -> clickMenuButton(1)
        ).bounds(leftPos + 57, topPos + 52, AREA_BUTTON_WIDTH, BUTTON_HEIGHT).tooltip(Tooltip.create(AREA_BUTTON_TOOLTIP)).build());

        // The problem button spans x 104 to 162 and the clear button spans 166 to 206. Both are
        // hidden in the upgrade-card layout.
        problemButton = addRenderableWidget(Button.builder(
                PROBLEM_BUTTON_LABEL,
                button -> clickMenuButton(3)
        ).bounds(leftPos + 104, topPos + 52, PROBLEM_BUTTON_WIDTH, BUTTON_HEIGHT).tooltip(Tooltip.create(PROBLEM_BUTTON_TOOLTIP)).build());

        clearButton = addRenderableWidget(Button.builder(
                CLEAR_BUTTON_LABEL,
                button -> clickMenuButton(2)
        ).bounds(leftPos + 166, topPos + 52, CLEAR_BUTTON_WIDTH, BUTTON_HEIGHT).tooltip(Tooltip.create(CLEAR_BUTTON_TOOLTIP)).build());

        // The lock button takes the area button's starting spot, 57 to 115. refreshButtons shows
        // it only in the upgrade-card layout, where the area button has moved to 119, so the two
        // never overlap while both are visible.
        lockButton = addRenderableWidget(Button.builder(
                LOCK_BUTTON_LABEL,
                button -> clickMenuButton(4)
        ).bounds(leftPos + 57, topPos + 52, 58, BUTTON_HEIGHT).tooltip(Tooltip.create(LOCK_BUTTON_TOOLTIP)).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Button state is refreshed at the start of each background pass rather than on a menu
        // event. It therefore tracks whatever the menu holds when the frame is built.
        refreshButtons();
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;
        // The whole panel is filled first and then outlined, so the slot frames drawn next sit on
        // top of the fill.
        graphics.fill(x, y, x + imageWidth, y + imageHeight, PANEL_COLOR);
        graphics.outline(x, y, imageWidth, imageHeight, PANEL_BORDER_COLOR);

        // The torch slot exists only in the layout without upgrade cards. The loop runs once, for
        // x 152 framed from 151.
        if (!menu.supportsUpgradeCards()) {
            for (int slot = 0; slot < 1; slot++) {
                drawSlot(graphics, x + TORCH_SLOT_X + slot * 18 - 1, y + RESERVE_SLOT_Y - 1, TORCH_SLOT_COLOR, TORCH_SLOT_BORDER_COLOR);
            }
        }
        // Both support/seal slots are drawn in either layout, at x 174 and 192, framed from 173
        // and 191.
        for (int slot = 0; slot < 2; slot++) {
            drawSlot(graphics, x + SUPPORT_SLOT_X + slot * 18 - 1, y + RESERVE_SLOT_Y - 1, SUPPORT_SLOT_COLOR, SUPPORT_SLOT_BORDER_COLOR);
        }
        // The upgrade slot frame runs from 213 to 231, which keeps it inside the 236-wide panel.
        if (menu.supportsUpgradeCards()) {
            drawSlot(graphics, x + UPGRADE_SLOT_X - 1, y + RESERVE_SLOT_Y - 1, UPGRADE_SLOT_COLOR, UPGRADE_SLOT_BORDER_COLOR);
        }

        // The output grid is 4 rows of 9. For example, the last row's item area is at y 84 + 3 *
        // 18 = 138 and the last column's is at x 26 + 8 * 18 = 170.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + OUTPUT_X + column * 18 - 1, y + OUTPUT_Y + row * 18 - 1, OUTPUT_SLOT_COLOR, OUTPUT_SLOT_BORDER_COLOR);
            }
        }

        // The player inventory rows sit at y 177, 195 and 213, so the third row's frame ends at
        // 230.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlot(graphics, x + PLAYER_INVENTORY_X + column * 18 - 1, y + PLAYER_INVENTORY_Y + row * 18 - 1, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
            }
        }
        // The hotbar passes Y + 57 with no minus one. That gives the frame of a slot placed at
        // 235, four pixels below the frame that ends at 230, and the frame ends at 252, inside the
        // 256 height.
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, x + PLAYER_INVENTORY_X + column * 18 - 1, y + PLAYER_INVENTORY_Y + 57, INVENTORY_SLOT_COLOR, INVENTORY_SLOT_BORDER_COLOR);
        }
    }

    /**
     * Text positions here leave out leftPos/topPos, while the background and tooltip code add
     * them. For example, the status line at INFO_X, 18 matches the tooltip zone at leftPos +
     * INFO_X, topPos + 18.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFFE9EEF2, false);
        // The status line's color comes from getStatusColor, so it changes with the work status
        // group.
        graphics.text(font, getStatusLabel(), INFO_X, 18, getStatusColor(), false);
        graphics.text(font, getTierLabel(), INFO_X, 31, 0xFFB9D0E5, false);
        graphics.text(font, getCompactAreaLabel(), INFO_X, 42, 0xFFC9D4DA, false);

        // Both branches test the same flag, so exactly one pair of labels is drawn. The label at
        // SUPPORT_SLOT_X reads support or seal depending on the layout.
        if (!menu.supportsUpgradeCards()) {
            graphics.text(font, TORCHES_LABEL, TORCH_SLOT_X, 10, 0xFFE2C875, false);
            graphics.text(font, SUPPORT_BLOCKS_LABEL, SUPPORT_SLOT_X, 10, 0xFFB9C5C5, false);
        }
        if (menu.supportsUpgradeCards()) {
            graphics.text(font, SEAL_BLOCKS_LABEL, SUPPORT_SLOT_X, 10, 0xFFB9C5C5, false);
            graphics.text(font, UPGRADE_LABEL, UPGRADE_SLOT_X, 10, 0xFFB9D0E5, false);
        }
        graphics.text(font, OUTPUT_LABEL, OUTPUT_X, 73, 0xFFD0D7DC, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFE9EEF2, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The custom zones are checked in an else-if chain, so at most one custom tooltip is set
        // per frame. The zones do not overlap: the status zone spans x 8 to 137, while the reserve
        // slots start at 151.
        super.extractTooltip(graphics, mouseX, mouseY);
        // The status zone is 130 by 10 at y 18. Hovering it shows two lines: the work status and
        // the operator or miner status.
        if (isInside(mouseX, mouseY, leftPos + INFO_X, topPos + 18, 130, 10)) {
            graphics.setComponentTooltipForNextFrame(
                    font,
                    List.of(getStatusTooltip(), getMinerStatusTooltip()),
                    mouseX,
                    mouseY
            );
        } else if (isInside(mouseX, mouseY, leftPos + INFO_X, topPos + 42, 190, 10)) {
            // The area zone is 190 wide at y 42 and covers the compact area line drawn by
            // extractLabels.
            graphics.setComponentTooltipForNextFrame(font, AREA_TOOLTIP, mouseX, mouseY);
        } else if (!menu.supportsUpgradeCards() && isInside(mouseX, mouseY, leftPos + TORCH_SLOT_X - 1, topPos + RESERVE_SLOT_Y - 1, 18, 18)) {
            // The flag test keeps the torch tooltip off in the upgrade-card layout, where no torch
            // frame is drawn.
            graphics.setComponentTooltipForNextFrame(font, TORCH_TOOLTIP, mouseX, mouseY);
        } else if (isInside(mouseX, mouseY, leftPos + SUPPORT_SLOT_X - 1, topPos + RESERVE_SLOT_Y - 1, 36, 18)) {
            // One zone 36 wide covers both reserve slots, x 173 to 208, and the layout decides
            // whether it shows the seal or the support text.
            graphics.setComponentTooltipForNextFrame(font, menu.supportsUpgradeCards() ? SEAL_TOOLTIP : SUPPORT_TOOLTIP, mouseX, mouseY);
        } else if (menu.supportsUpgradeCards() && isInside(mouseX, mouseY, leftPos + UPGRADE_SLOT_X - 1, topPos + RESERVE_SLOT_Y - 1, 18, 18)) {
            // The upgrade slot tooltip applies only when that slot's frame is drawn.
            graphics.setComponentTooltipForNextFrame(font, UPGRADE_TOOLTIP, mouseX, mouseY);
        }
    }

    /**
     * Sends the id together with the menu's containerId through the game mode. If minecraft or its
     * gameMode is null, the click is dropped without any effect.
     */
    private void clickMenuButton(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * Each button is null-checked, so a call made before init has assigned the fields leaves those
     * buttons alone.
     */
    private void refreshButtons() {
        if (enabledButton != null) {
            enabledButton.setMessage(getEnabledButtonLabel());
        }
        // This local holds the layout flag read once per refresh; true means the upgrade-card
        // layout.
        boolean unified = menu.supportsUpgradeCards();
        if (enabledButton != null) {
            // In the upgrade-card layout, start/stop can be pressed only once the area is locked.
            // In the other layout it is always active.
            enabledButton.active = !unified || menu.isAreaLocked();
        }
        if (lockButton != null) {
            lockButton.visible = unified;
            // The lock button greys out as soon as the area is locked and is shown only in the
            // upgrade-card layout.
            lockButton.active = !menu.isAreaLocked();
        }
        if (areaButton != null) {
            // setX runs in both branches on every call, so a change of layout puts the button back
            // at 57 or at 119. The offset of 62 clears the lock button's width of 58 plus a
            // four-pixel gap.
            areaButton.visible = true;
            if (unified) {
                areaButton.setX(leftPos + 57 + 62);
            } else {
                areaButton.setX(leftPos + 57);
            }
        }
        if (problemButton != null) {
            // The problem and clear buttons are shown only in the layout without upgrade cards,
            // where the lock button is hidden.
            problemButton.visible = !unified;
        }
        if (clearButton != null) {
            clearButton.visible = !unified;
        }
    }

    /**
     * Rebuilt on every frame from isEnabled: it reads stop while the station is enabled and start
     * otherwise.
     */
    private Component getEnabledButtonLabel() {
        return Component.translatable(menu.isEnabled()
                ? "container.miniworkers.mining_station.stop"
                : "container.miniworkers.mining_station.start");
    }

    /**
     * Wraps the per-status key from getStatusTranslationKey as the argument of an outer status
     * template.
     */
    private Component getStatusLabel() {
        return Component.translatable(
                "container.miniworkers.mining_station.status",
                Component.translatable(getStatusTranslationKey())
        );
    }

    /**
     * The same maximum size is passed as both arguments, so the text shows a square limit. For
     * example, a maximum of 16 fills both slots with 16.
     */
    private Component getTierLabel() {
        return Component.translatable(
                "container.miniworkers.mining_station.tier_and_area",
                Component.translatable(menu.getTier().getTranslationKey()),
                menu.getMaxAreaSize(),
                menu.getMaxAreaSize()
        );
    }

    /**
     * Uses the same status key as the label, but inside a separate tooltip template.
     */
    private Component getStatusTooltip() {
        return Component.translatable(
                "container.miniworkers.mining_station.tooltip.status",
                Component.translatable(getStatusTranslationKey())
        );
    }

    /**
     * The second tooltip line has two sources. The upgrade-card layout groups the work status into
     * an operator state; the other layout uses the miner's movement status.
     */
    private Component getMinerStatusTooltip() {
        if (menu.supportsUpgradeCards()) {
            // Active statuses map to working, OPERATOR_MISSING maps to missing, blocking problems
            // map to warning and COMPLETE maps to complete. The default sends every other status,
            // including IDLE and PAUSED, to idle.
            String operatorKey = switch (menu.getWorkStatus()) {
                case OPERATING, PUMPING_WATER, MOVING_EXTRACTOR, SCANNING, LOWERING_PROBE,
                        PULLING_UP, CLEARING_OBSTRUCTION, SEALING_WATER, CAPPING_LAVA,
                        SETTLING_WATER, SOLVING_WATER, FINDING_WATER_SOURCE,
                        CLEARING_SAFETY_PLUG -> "container.miniworkers.mining_station.operator.working";
                case OPERATOR_MISSING -> "container.miniworkers.mining_station.operator.missing";
                case LAVA_BLOCKED, WATER_BLOCKED, OBSTRUCTION_BLOCKED, OUTPUT_FULL,
                        NEED_SEAL_BLOCKS, NEED_SAFE_SEAL_BLOCK, PROTECTED_OBSTRUCTION,
                        NEED_PLAYER_ACCESS, NEEDS_HIGHER_TIER, CANNOT_MINE, BLOCKED ->
                        "container.miniworkers.mining_station.operator.warning";
                case COMPLETE -> "container.miniworkers.mining_station.operator.complete";
                default -> "container.miniworkers.mining_station.operator.idle";
            };
            return Component.translatable(
                    "container.miniworkers.mining_station.operator_status",
                    Component.translatable(operatorKey)
            ).withStyle(ChatFormatting.GRAY);
        }
        // This switch has no default. A switch expression over an enum must cover every constant,
        // so adding a movement status stops compilation until it gets a case here.
        String key = switch (menu.getMinerMovementStatus()) {
            case IDLE -> "container.miniworkers.mining_station.miner.idle";
            case MOVING -> "container.miniworkers.mining_station.miner.moving";
            case BLOCKED -> "container.miniworkers.mining_station.miner.blocked";
            case RETURNING -> "container.miniworkers.mining_station.miner.returning";
            case WORKING -> "container.miniworkers.mining_station.miner.working";
        };
        return Component.translatable(
                "container.miniworkers.mining_station.miner_status",
                Component.translatable(key)
        ).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Gives one key per work status for both the label and the tooltip. There is no default, so
     * each new WorkStatus constant must be added here before the code compiles.
     */
    private String getStatusTranslationKey() {
        return switch (menu.getWorkStatus()) {
            case OPERATING -> "container.miniworkers.mining_station.status.operating";
            case PUMPING_WATER -> "container.miniworkers.mining_station.status.pumping_water";
            case MOVING_EXTRACTOR -> "container.miniworkers.mining_station.status.moving_extractor";
            case SCANNING -> "container.miniworkers.mining_station.status.scanning";
            case LOWERING_PROBE -> "container.miniworkers.mining_station.status.lowering_probe";
            case PULLING_UP -> "container.miniworkers.mining_station.status.pulling_up";
            case CLEARING_OBSTRUCTION -> "container.miniworkers.mining_station.status.clearing_obstruction";
            case SEALING_WATER -> "container.miniworkers.mining_station.status.sealing_water";
            case CAPPING_LAVA -> "container.miniworkers.mining_station.status.capping_lava";
            case SETTLING_WATER -> "container.miniworkers.mining_station.status.settling_water";
            case SOLVING_WATER -> "container.miniworkers.mining_station.status.solving_water";
            case FINDING_WATER_SOURCE -> "container.miniworkers.mining_station.status.finding_water_source";
            case CLEARING_SAFETY_PLUG -> "container.miniworkers.mining_station.status.clearing_safety_plug";
            case OPERATOR_MISSING -> "container.miniworkers.mining_station.status.operator_missing";
            case OUTPUT_FULL -> "container.miniworkers.mining_station.status.output_full";
            case LAVA_BLOCKED -> "container.miniworkers.mining_station.status.lava_blocked";
            case WATER_BLOCKED -> "container.miniworkers.mining_station.status.water_blocked";
            case OBSTRUCTION_BLOCKED -> "container.miniworkers.mining_station.status.obstruction_blocked";
            case NEEDS_HIGHER_TIER -> "container.miniworkers.mining_station.status.needs_higher_tier";
            case CANNOT_MINE -> "container.miniworkers.mining_station.status.cannot_mine";
            case BLOCKED -> "container.miniworkers.mining_station.status.blocked";
            case NEED_SEAL_BLOCKS -> "container.miniworkers.mining_station.status.need_seal_blocks";
            case NEED_SAFE_SEAL_BLOCK -> "container.miniworkers.mining_station.status.need_safe_seal_block";
            case PROTECTED_OBSTRUCTION -> "container.miniworkers.mining_station.status.protected_obstruction";
            case NEED_PLAYER_ACCESS -> "container.miniworkers.mining_station.status.need_player_access";
            case COMPLETE -> "container.miniworkers.mining_station.status.complete";
            case IDLE -> "container.miniworkers.mining_station.status.idle";
            case MINING -> "container.miniworkers.mining_station.status.mining";
            case DONE -> "container.miniworkers.mining_station.status.done";
            case PAUSED -> "container.miniworkers.mining_station.status.paused";
            case UNBOUND -> "container.miniworkers.mining_station.status.unbound";
            case MISSING_MARKERS -> "container.miniworkers.mining_station.status.missing_markers";
            case MISSING_MARKER -> "container.miniworkers.mining_station.status.missing_marker";
            case AMBIGUOUS_MARKERS -> "container.miniworkers.mining_station.status.ambiguous_markers";
            case INVALID_AREA -> "container.miniworkers.mining_station.status.invalid_area";
            case AREA_TOO_LARGE -> "container.miniworkers.mining_station.status.area_too_large";
            case AREA_CLAIMED -> "container.miniworkers.mining_station.status.area_claimed";
            case AREA_CONFLICT -> "container.miniworkers.mining_station.status.area_conflict";
            case CLEARING_WATER -> "container.miniworkers.mining_station.status.clearing_water";
            case CLEANING_SEAL -> "container.miniworkers.mining_station.status.cleaning_seal";
            case LARGE_WATER_POCKET -> "container.miniworkers.mining_station.status.large_water_pocket";
            case NEED_SUPPORT_BLOCKS -> "container.miniworkers.mining_station.status.need_support_blocks";
            case MINING_ORE -> "container.miniworkers.mining_station.status.mining_ore";
            case BACKFILLING -> "container.miniworkers.mining_station.status.backfilling";
            case MINER_MOVING -> "container.miniworkers.mining_station.status.miner_moving";
            case MINER_BLOCKED -> "container.miniworkers.mining_station.status.miner_blocked";
            case NO_WORK_POSITION -> "container.miniworkers.mining_station.status.no_work_position";
            case PREPARING_PATH -> "container.miniworkers.mining_station.status.preparing_path";
            case CLEARING_HEADROOM -> "container.miniworkers.mining_station.status.clearing_headroom";
            case CLEARING_STEP -> "container.miniworkers.mining_station.status.clearing_step";
            case CLEARING_DESCENT -> "container.miniworkers.mining_station.status.clearing_descent";
            case DESCENDING -> "container.miniworkers.mining_station.status.descending";
            case NO_SAFE_DESCENT -> "container.miniworkers.mining_station.status.no_safe_descent";
            case FOLLOWING_ORE -> "container.miniworkers.mining_station.status.following_ore";
            case RETURNING_TO_SHAFT -> "container.miniworkers.mining_station.status.returning_to_shaft";
            case RECOVERING -> "container.miniworkers.mining_station.status.recovering";
            case NO_SHAFT_ENTRANCE -> "container.miniworkers.mining_station.status.no_shaft_entrance";
            case INVALID_CORRIDOR -> "container.miniworkers.mining_station.status.invalid_corridor";
            case PREPARING_SHAFT -> "container.miniworkers.mining_station.status.preparing_shaft";
            case PLANNING -> "container.miniworkers.mining_station.status.planning";
            case GOING_TO_SHAFT -> "container.miniworkers.mining_station.status.going_to_shaft";
            case GOING_TO_WORK -> "container.miniworkers.mining_station.status.going_to_work";
            case NO_AREA -> "container.miniworkers.mining_station.status.no_area";
            case AREA_READY -> "container.miniworkers.mining_station.status.area_ready";
            case AREA_LOCKED -> "container.miniworkers.mining_station.status.area_locked";
            case MAINTAINING_SHAFT -> "container.miniworkers.mining_station.status.maintaining_shaft";
            case CLEARING_CURRENT_LAYER -> "container.miniworkers.mining_station.status.clearing_current_layer";
            case EXTERNAL_WATER_SOURCE -> "container.miniworkers.mining_station.status.external_water_source";
            case UNSTABLE_WATER -> "container.miniworkers.mining_station.status.unstable_water";
        };
    }

    /**
     * Sorts every work status into one of five color groups: active work, transitional or waiting
     * states, PAUSED, finished states and problems. There is no default, so a new status must be
     * placed in a group before the code compiles.
     */
    private int getStatusColor() {
        MiningStationBlockEntity.WorkStatus status = menu.getWorkStatus();
        return switch (status) {
            case OPERATING, PUMPING_WATER, MOVING_EXTRACTOR, SCANNING,
                    LOWERING_PROBE, PULLING_UP, CLEARING_OBSTRUCTION, SEALING_WATER, CAPPING_LAVA,
                    SETTLING_WATER, SOLVING_WATER, FINDING_WATER_SOURCE, CLEARING_SAFETY_PLUG,
                    MINING, CLEARING_WATER, CLEANING_SEAL, MINING_ORE, BACKFILLING, CLEARING_HEADROOM,
                    CLEARING_STEP, CLEARING_DESCENT, MAINTAINING_SHAFT, CLEARING_CURRENT_LAYER ->
                    0xFF8EC56C;
            case IDLE, MINER_MOVING, PREPARING_PATH, DESCENDING, FOLLOWING_ORE, RETURNING_TO_SHAFT,
                    RECOVERING, PREPARING_SHAFT, PLANNING, GOING_TO_SHAFT, GOING_TO_WORK,
                    AREA_READY, AREA_LOCKED -> 0xFFDABF70;
            case PAUSED -> 0xFFB7B0A5;
            case COMPLETE, DONE -> 0xFF9CCAE8;
            case OPERATOR_MISSING, OUTPUT_FULL, LAVA_BLOCKED, WATER_BLOCKED,
                    OBSTRUCTION_BLOCKED, NEED_SEAL_BLOCKS, NEED_SAFE_SEAL_BLOCK,
                    PROTECTED_OBSTRUCTION, NEED_PLAYER_ACCESS, CANNOT_MINE, BLOCKED, NEEDS_HIGHER_TIER,
                    UNBOUND, MISSING_MARKERS, MISSING_MARKER,
                    AMBIGUOUS_MARKERS, INVALID_AREA, AREA_TOO_LARGE, AREA_CLAIMED, AREA_CONFLICT,
                    LARGE_WATER_POCKET, NEED_SUPPORT_BLOCKS, MINER_BLOCKED, NO_WORK_POSITION,
                    NO_SAFE_DESCENT, NO_SHAFT_ENTRANCE, INVALID_CORRIDOR, NO_AREA,
                    EXTERNAL_WATER_SOURCE, UNSTABLE_WATER -> 0xFFE08A64;
        };
    }

    /**
     * The two layouts build different compact lines. Only the upgrade-card layout shows lock
     * state, depth and progress percent.
     */
    private Component getCompactAreaLabel() {
        if (menu.supportsUpgradeCards()) {
            // The size appears only when both width and length are positive; otherwise the none
            // text stands in.
            Component area = menu.getAreaWidth() > 0 && menu.getAreaLength() > 0
                    ? Component.translatable("container.miniworkers.mining_station.area_value", menu.getAreaWidth(), menu.getAreaLength())
                    : Component.translatable("container.miniworkers.mining_station.area_value.none");
            // Depth is surface Y minus current Y, floored at zero. For example, surface 64 and
            // current 20 give 44, while a current Y of 70 gives 0 instead of -6.
            return Component.translatable(
                    "container.miniworkers.mining_station.quarry_compact",
                    area,
                    Component.translatable(menu.isAreaLocked()
                            ? "container.miniworkers.mining_station.binding.locked"
                            : "container.miniworkers.mining_station.binding.not_locked"),
                    menu.getCurrentY(),
                    Math.max(0, menu.getQuarrySurfaceY() - menu.getCurrentY()),
                    menu.getQuarryProgressPercent()
            );
        }
        // This layout needs a VALID status as well as positive width and length. A VALID area with
        // a zero side falls through to getAreaStatusTranslationKey, which maps VALID to none.
        MiningAreaResult.Status areaStatus = menu.getAreaStatus();
        Component area = areaStatus == MiningAreaResult.Status.VALID && menu.getAreaWidth() > 0 && menu.getAreaLength() > 0
                ? Component.translatable("container.miniworkers.mining_station.area_value", menu.getAreaWidth(), menu.getAreaLength())
                : Component.translatable(getAreaStatusTranslationKey(areaStatus));
        // This line carries the area or its problem, the binding state and the current Y, with no
        // depth or progress.
        return Component.translatable(
                "container.miniworkers.mining_station.area_compact",
                area,
                Component.translatable(getBindingTranslationKey()),
                menu.getCurrentY()
        );
    }

    /**
     * Gives one binding key per area status. With no default, a new MiningAreaResult status must
     * get a case here before the code compiles.
     */
    private String getBindingTranslationKey() {
        return switch (menu.getAreaStatus()) {
            case VALID -> "container.miniworkers.mining_station.binding.bound";
            case UNBOUND -> "container.miniworkers.mining_station.binding.unbound";
            case MISSING_MARKERS -> "container.miniworkers.mining_station.binding.need_markers";
            case MISSING_MARKER -> "container.miniworkers.mining_station.binding.missing_marker";
            case INVALID_AREA -> "container.miniworkers.mining_station.binding.invalid";
            case AREA_TOO_LARGE -> "container.miniworkers.mining_station.binding.too_large";
            case AREA_CLAIMED -> "container.miniworkers.mining_station.binding.claimed";
            case AREA_CONFLICT -> "container.miniworkers.mining_station.binding.conflict";
            case AMBIGUOUS_MARKERS -> "container.miniworkers.mining_station.binding.ambiguous";
        };
    }

    /**
     * VALID shares the none text with UNBOUND and the missing-marker cases. VALID reaches this
     * method only when width or length is zero.
     */
    private String getAreaStatusTranslationKey(MiningAreaResult.Status areaStatus) {
        return switch (areaStatus) {
            case VALID, UNBOUND, MISSING_MARKERS, MISSING_MARKER -> "container.miniworkers.mining_station.area_value.none";
            case INVALID_AREA -> "container.miniworkers.mining_station.area_value.invalid";
            case AREA_TOO_LARGE -> "container.miniworkers.mining_station.area_value.too_large";
            case AREA_CLAIMED -> "container.miniworkers.mining_station.area_value.claimed";
            case AREA_CONFLICT -> "container.miniworkers.mining_station.area_value.conflict";
            case AMBIGUOUS_MARKERS -> "container.miniworkers.mining_station.area_value.ambiguous";
        };
    }

    /**
     * The test is half-open: the left and top edges count, the right and bottom edges do not. For
     * example, x 173 with width 36 accepts 173 to 208 and rejects 209.
     */
    private static boolean isInside(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * First fills the 18 by 18 square with the border color, then paints a 16 by 16 inset with the
     * fill color, leaving a one-pixel frame. For example, a call at x 25 gives a border from 25 to
     * 42 and a fill from 26 to 41.
     */
    private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y, int fillColor, int borderColor) {
        graphics.fill(x, y, x + 18, y + 18, borderColor);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, fillColor);
    }
}
