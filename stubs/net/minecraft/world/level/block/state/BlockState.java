// Stand-in for Minecraft's BlockState: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** One canonical object per block and property values (see StateDefinition). */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return owner.builtInRegistryHolder();
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.isInTag(tag);
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == owner;
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        // Always the single colour from Properties, since a per-state colour function is dropped
        // when the block is built.
        return owner.properties().mapColor;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    // Shapes --------------------------------------------------------------------------------------

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getOcclusionShape() {
        return owner.getOcclusionShape(this);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    /** A face is sturdy when the collision shape covers the whole face (full cubes). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        // Samples only five points just inside the face plane, near the four corners (0.01 and
        // 0.99 on the two other axes) and at the centre, after checking that the shape reaches the
        // face; the game instead tests the whole face of the support shape exactly, so a shape
        // with a gap between the sample points still counts as sturdy here.
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        Direction.Axis axis = direction.getAxis();
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        if (positive ? shape.max(axis) < 1.0 - 1.0E-7 : shape.min(axis) > 1.0E-7) {
            return false;
        }
        double eps = 1.0E-4;
        double plane = positive ? 1.0 - eps : eps;
        for (int i = 0; i < 4; i++) {
            double a = (i & 1) == 0 ? 0.01 : 0.99;
            double b = (i & 2) == 0 ? 0.01 : 0.99;
            double x = axis == Direction.Axis.X ? plane : a;
            double y = axis == Direction.Axis.Y ? plane : (axis == Direction.Axis.X ? a : b);
            double z = axis == Direction.Axis.Z ? plane : b;
            if (!shape.contains(x, y, z)) {
                return false;
            }
        }
        return shape.contains(axis == Direction.Axis.X ? plane : 0.5, axis == Direction.Axis.Y ? plane : 0.5,
                axis == Direction.Axis.Z ? plane : 0.5);
    }

    public boolean blocksMotion() {
        return owner.properties().hasCollision && !isAir() && getFluidState().isEmpty();
    }

    public boolean isSolid() {
        return blocksMotion() && isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public boolean isSolidRender() {
        return owner.properties().canOcclude && isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        // A block that gives its own predicate to Properties.isRedstoneConductor still gets this
        // fixed rule, because the stub's Properties drops that predicate, unlike the game, which
        // uses it.
        return owner.properties().canOcclude && !isSignalSource()
                && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isPathfindable(PathComputationType type) {
        return owner.isPathfindable(this, type);
    }

    // Redstone -----------------------------------------------------------------------------------

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public boolean hasAnalogOutputSignal() {
        return owner.hasAnalogOutputSignal(this);
    }

    public int getAnalogOutputSignal(Level level, BlockPos pos, Direction direction) {
        return owner.getAnalogOutputSignal(this, level, pos, direction);
    }

    // Updates and ticks --------------------------------------------------------------------------

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                  BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
                                      boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    // Interaction --------------------------------------------------------------------------------

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand,
                                       BlockHitResult hitResult) {
        return owner.useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public void attack(Level level, BlockPos pos, Player player) {
        owner.attack(this, level, pos, player);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    /** Host drop rule for this state broken with the tool (see Block.getDrops). */
    public List<ItemStack> getDrops(ServerLevel level, BlockPos pos, ItemStack tool) {
        return owner.getDropsFor(this, level, pos, tool);
    }

    @Override
    public String toString() {
        return owner + valuesText();
    }
}
