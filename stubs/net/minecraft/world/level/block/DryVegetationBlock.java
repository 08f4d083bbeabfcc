// Stand-in for Minecraft's DryVegetationBlock (dead bush): only what the stand-in host uses.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A dead bush: stands on sand or dirt and drops 0-2 sticks. */
public class DryVegetationBlock extends VegetationBlock {
    public DryVegetationBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(BlockTags.SAND) || state.is(BlockTags.DIRT);
    }

    @Override
    protected List<ItemStack> getDropsFor(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool) {
        int sticks = level.getRandom().nextInt(3);
        return sticks == 0 ? List.of() : List.of(new ItemStack(Items.STICK, sticks));
    }
}
