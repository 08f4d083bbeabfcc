// Stand-in for Minecraft's BoneMealItem: only what Mini Workers and the stand-in call.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** Bone meal: grows a bonemealable block (crop, sapling ...) and uses one item. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (applyBonemeal(context.getItemInHand(), context.getLevel(), context.getClickedPos(), context.getPlayer())) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Applies one bone meal at pos. True (and one item used) when the block accepts bone meal;
     * the growth itself succeeds by the block's own chance, drawn from the level random.
     */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, @Nullable Player player) {
        BlockState state = level.getBlockState(pos);
        if (stack.isEmpty() || !(state.getBlock() instanceof BonemealableBlock block)
                || !block.isValidBonemealTarget(level, pos, state)) {
            return false;
        }
        if (level instanceof ServerLevel serverLevel) {
            if (block.isBonemealSuccess(level, level.getRandom(), pos, state)) {
                block.performBonemeal(serverLevel, level.getRandom(), pos, state);
            }
            stack.shrink(1);
        }
        return true;
    }

    /** The old name of applyBonemeal. */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        return applyBonemeal(stack, level, pos, null);
    }
}
