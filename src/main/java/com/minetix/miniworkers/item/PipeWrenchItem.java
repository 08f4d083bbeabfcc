/*
 * Defines the pipe wrench item, which keeps one remembered mining-station selection per player and
 * lets sneak-clicks on pipe, junction and mining blocks still reach the block. The selection map
 * is static, so every wrench and every level share it. selectMiningStation records a position
 * along with its dimension, getSelectedMiningStation returns it only when asked from the same
 * dimension, and clearSelectedMiningStation drops it. The item also adds four grey tooltip lines.
 */
package com.minetix.miniworkers.item;

import com.minetix.miniworkers.block.BufferPipeBlock;
import com.minetix.miniworkers.block.DistributionJunctionBlock;
import com.minetix.miniworkers.block.MiningMarkerBlock;
import com.minetix.miniworkers.block.MiningStationBlock;
import com.minetix.miniworkers.block.SortingJunctionBlock;
import com.minetix.miniworkers.block.SortingPipeBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.LevelReader;

public class PipeWrenchItem extends Item {
    /**
     * The map is keyed by player UUID, so a new selection replaces that player's previous one. The
     * value keeps the dimension so that levels can be told apart.
     */
    private static final Map<UUID, GlobalPos> SELECTED_MINING_STATIONS = new HashMap<>();

    public PipeWrenchItem(final Properties properties) {
        super(properties);
    }

    public static void selectMiningStation(final Player player, final ServerLevel level, final BlockPos stationPos) {
        // immutable() keeps a later change to a mutable BlockPos from moving the stored selection.
        SELECTED_MINING_STATIONS.put(player.getUUID(), GlobalPos.of(level.dimension(), stationPos.immutable()));
    }

    public static Optional<BlockPos> getSelectedMiningStation(final Player player, final ServerLevel level) {
        final GlobalPos selected = SELECTED_MINING_STATIONS.get(player.getUUID());
        // A selection made in another dimension yields empty but stays stored, so returning to
        // that dimension brings it back.
        if (selected == null || !selected.dimension().equals(level.dimension())) {
            return Optional.empty();
        }
        return Optional.of(selected.pos());
    }

    public static void clearSelectedMiningStation(final Player player) {
        SELECTED_MINING_STATIONS.remove(player.getUUID());
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext context,
            final TooltipDisplay display,
            final Consumer<Component> tooltipAdder,
            final TooltipFlag flag
    ) {
        // Four fixed translatable lines, all grey, are added whatever the stack holds.
        tooltipAdder.accept(Component.translatable("item.miniworkers.pipe_wrench.tooltip.output")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("item.miniworkers.pipe_wrench.tooltip.input")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("item.miniworkers.pipe_wrench.tooltip.maintenance")
                .withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("item.miniworkers.pipe_wrench.tooltip.mining")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public boolean doesSneakBypassUse(final ItemStack stack, final LevelReader level, final BlockPos pos, final Player player) {
        // This returns true for the six listed block types, so sneak-using the wrench on them
        // still runs the block's own use handling. Any other block returns false.
        return level.getBlockState(pos).getBlock() instanceof BufferPipeBlock
                || level.getBlockState(pos).getBlock() instanceof SortingPipeBlock
                || level.getBlockState(pos).getBlock() instanceof DistributionJunctionBlock
                || level.getBlockState(pos).getBlock() instanceof SortingJunctionBlock
                || level.getBlockState(pos).getBlock() instanceof MiningStationBlock
                || level.getBlockState(pos).getBlock() instanceof MiningMarkerBlock;
    }
}
