// Stand-in for Minecraft's CropBlock: only what Mini Workers and the stand-in host use.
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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A crop on farmland. Random ticks age it (faster on moist farmland), bone meal adds 2-5 ages.
 * Broken young it drops its seed; mature it drops its produce plus seeds (host drop rule).
 */
public class CropBlock extends VegetationBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    private final String seedId;
    private final String produceId;

    /** Host constructor: the item ids of the seed and of the produce (equal for carrots, potatoes). */
    public CropBlock(BlockBehaviour.Properties properties, String seedId, String produceId) {
        super(properties);
        this.seedId = seedId;
        this.produceId = produceId;
        registerDefaultState(defaultBlockState().setValue(getAgeProperty(), 0));
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return getAgeProperty().max();
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), Math.min(age, getMaxAge()));
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Block.box(0.0, 0.0, 0.0, 16.0, 2.0 + 14.0 * getAge(state) / getMaxAge(), 16.0);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return !isMaxAge(state);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = getAge(state);
        if (age < getMaxAge()) {
            BlockState soil = level.getBlockState(pos.below());
            // Only the block below counts here, while the game also needs light level 9 or more
            // and weighs the farmland around and any neighbouring crops. Moist farmland gives
            // speed 4, so nextInt(7) must be 0, one chance in seven per tick; dry soil gives speed
            // 2, so nextInt(13), one in thirteen.
            boolean moist = soil.is(Blocks.FARMLAND) && soil.getValue(FarmlandBlock.MOISTURE) > 0;
            float speed = moist ? 4.0F : 2.0F;
            if (random.nextInt((int) (25.0F / speed) + 1) == 0) {
                level.setBlock(pos, getStateForAge(age + 1), Block.UPDATE_CLIENTS);
            }
        }
    }

    public void growCrops(Level level, BlockPos pos, BlockState state) {
        int age = getAge(state) + getBonemealAgeIncrease(level);
        level.setBlock(pos, getStateForAge(Math.min(age, getMaxAge())), Block.UPDATE_CLIENTS);
    }

    protected int getBonemealAgeIncrease(Level level) {
        return 2 + level.getRandom().nextInt(4);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        growCrops(level, pos, state);
    }

    public Item getSeedItem() {
        return item(seedId);
    }

    @Override
    protected List<ItemStack> getDropsFor(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool) {
        Item seed = item(seedId);
        if (!isMaxAge(state)) {
            return List.of(new ItemStack(seed));
        }
        RandomSource random = level.getRandom();
        int bonus = 0;
        for (int i = 0; i < 3; i++) {
            if (random.nextFloat() < 0.5714286F) {
                bonus++;
            }
        }
        List<ItemStack> drops = new ArrayList<>();
        if (seedId.equals(produceId)) {
            drops.add(new ItemStack(seed, 1 + bonus));
        } else {
            drops.add(new ItemStack(item(produceId)));
            drops.add(new ItemStack(seed, 1 + bonus));
        }
        return drops;
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return item == null ? net.minecraft.world.item.Items.AIR : item;
    }
}
