// Stand-in for Minecraft's LeavesBlock: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Leaves. Broken without shears they sometimes drop their sapling (1 in 20, jungle 1 in 40), sticks
 * (1 in 50, 1-2) and, for oak and dark oak, an apple (1 in 200), drawn from the level random.
 */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    private final String saplingId;
    private final int saplingChance;
    private final boolean dropsApples;

    /** Host constructor: the sapling item id, the 1-in-N sapling chance, and whether apples drop. */
    public LeavesBlock(BlockBehaviour.Properties properties, String saplingId, int saplingChance, boolean dropsApples) {
        super(properties);
        this.saplingId = saplingId;
        this.saplingChance = saplingChance;
        this.dropsApples = dropsApples;
        registerDefaultState(defaultBlockState().setValue(PERSISTENT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PERSISTENT);
    }

    @Override
    protected List<ItemStack> getDropsFor(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool) {
        if (!tool.isEmpty() && Identifier.withDefaultNamespace("shears").equals(BuiltInRegistries.ITEM.getKey(tool.getItem()))) {
            return List.of(new ItemStack(this));
        }
        RandomSource random = level.getRandom();
        List<ItemStack> drops = new ArrayList<>();
        if (random.nextInt(saplingChance) == 0) {
            Item sapling = BuiltInRegistries.ITEM.getValue(Identifier.parse(saplingId));
            if (sapling != null) {
                drops.add(new ItemStack(sapling));
            }
        }
        if (random.nextInt(50) == 0) {
            drops.add(new ItemStack(Items.STICK, 1 + random.nextInt(2)));
        }
        if (dropsApples && random.nextInt(200) == 0) {
            drops.add(new ItemStack(Items.APPLE));
        }
        return drops;
    }
}
