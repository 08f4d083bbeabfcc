// Stand-in for Minecraft's SaplingBlock: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A sapling. A random tick (1 in 7) or a successful bone meal (45%) advances STAGE; at stage 1
 * it grows into a small tree of its species: a log column with a leaf crown, or a 2x2 trunk when
 * four saplings of the species stand in a square and the species grows big trees. A species
 * without a one-sapling tree (dark oak) needs the square.
 */
public class SaplingBlock extends VegetationBlock implements BonemealableBlock {
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    private final Block log;
    private final Block leaves;
    private final int baseHeight;
    private final boolean growsSingle;
    private final boolean growsBig;

    /** Host constructor: the species' log and leaves, trunk base height, and the tree forms it grows. */
    public SaplingBlock(Block log, Block leaves, int baseHeight, boolean growsSingle, boolean growsBig,
                        BlockBehaviour.Properties properties) {
        // The game's SaplingBlock is built from a tree grower and block properties; this stub
        // instead takes the log, leaves, trunk height and tree forms directly.
        super(properties);
        this.log = log;
        this.leaves = leaves;
        this.baseHeight = baseHeight;
        this.growsSingle = growsSingle;
        this.growsBig = growsBig;
        registerDefaultState(defaultBlockState().setValue(STAGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The game also requires a raw light level of at least 9 above the sapling before this
        // 1-in-7 roll; this stub advances in any light.
        if (random.nextInt(7) == 0) {
            advanceTree(level, pos, state, random);
        }
    }

    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.cycle(STAGE), Block.UPDATE_NONE);
        } else {
            growTree(level, pos, random);
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return random.nextFloat() < 0.45F;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        advanceTree(level, pos, state, random);
    }

    /** Grows the tree at pos; false (nothing changes) when there is no room or no valid form. */
    public boolean growTree(ServerLevel level, BlockPos pos, RandomSource random) {
        // The game hands growth to the species' tree grower and its world-generation features;
        // this stub places only a fixed straight log trunk, single or 2x2, topped with plain leaf
        // layers.
        if (growsBig) {
            for (int dx = 0; dx >= -1; dx--) {
                for (int dz = 0; dz >= -1; dz--) {
                    BlockPos corner = pos.offset(dx, 0, dz);
                    if (isSquare(level, corner)) {
                        return growBig(level, corner, random);
                    }
                }
            }
        }
        return growsSingle && growSingle(level, pos, random);
    }

    private boolean isSquare(ServerLevel level, BlockPos corner) {
        return level.getBlockState(corner).is(this) && level.getBlockState(corner.east()).is(this)
                && level.getBlockState(corner.south()).is(this) && level.getBlockState(corner.south().east()).is(this);
    }

    private boolean growSingle(ServerLevel level, BlockPos pos, RandomSource random) {
        int height = baseHeight + random.nextInt(3);
        if (pos.getY() + height + 1 > level.getMaxY()) {
            return false;
        }
        for (int y = 1; y < height + 2; y++) {
            if (!canGrowInto(level, pos.above(y))) {
                return false;
            }
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE);
        BlockState logState = logState();
        for (int y = 0; y < height; y++) {
            level.setBlock(pos.above(y), logState, Block.UPDATE_ALL);
        }
        BlockPos top = pos.above(height - 1);
        placeCrown(level, top, 2);
        return true;
    }

    private boolean growBig(ServerLevel level, BlockPos corner, RandomSource random) {
        int height = baseHeight + 2 + random.nextInt(3);
        if (corner.getY() + height + 1 > level.getMaxY()) {
            return false;
        }
        for (int y = 1; y < height + 2; y++) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    if (!canGrowInto(level, corner.offset(dx, y, dz))) {
                        return false;
                    }
                }
            }
        }
        BlockState logState = logState();
        for (int dx = 0; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                level.setBlock(corner.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    level.setBlock(corner.offset(dx, y, dz), logState, Block.UPDATE_ALL);
                }
            }
        }
        BlockPos top = corner.above(height - 1);
        placeCrown(level, top, 3);
        placeCrown(level, top.east().south(), 3);
        return true;
    }

    /** Leaves around the top of the trunk: two wide layers below the top, two narrow ones above. */
    private void placeCrown(ServerLevel level, BlockPos top, int radius) {
        BlockState leafState = leaves.defaultBlockState();
        for (int dy = -2; dy <= 1; dy++) {
            int r = dy < 0 ? radius : radius - 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && r > 1) {
                        continue;
                    }
                    if (dy == 1 && Math.abs(dx) + Math.abs(dz) > 1) {
                        continue;
                    }
                    BlockPos leafPos = top.offset(dx, dy, dz);
                    BlockState existing = level.getBlockState(leafPos);
                    if (existing.isAir() || existing.canBeReplaced() && existing.getFluidState().isEmpty()) {
                        level.setBlock(leafPos, leafState, Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    private BlockState logState() {
        BlockState state = log.defaultBlockState();
        return state.hasProperty(RotatedPillarBlock.AXIS) ? state.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y) : state;
    }

    private boolean canGrowInto(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.is(this) || state.is(leaves)
                || state.canBeReplaced() && state.getFluidState().isEmpty();
    }
}
