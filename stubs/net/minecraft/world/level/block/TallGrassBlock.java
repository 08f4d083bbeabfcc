// Stand-in for Minecraft's TallGrassBlock (short grass, fern): only what the stand-in host uses.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Short grass and ferns: replaceable plants that sometimes (1 in 8) drop wheat seeds. */
public class TallGrassBlock extends VegetationBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected List<ItemStack> getDropsFor(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool) {
        return level.getRandom().nextInt(8) == 0 ? List.of(new ItemStack(Items.WHEAT_SEEDS)) : List.of();
    }
}
