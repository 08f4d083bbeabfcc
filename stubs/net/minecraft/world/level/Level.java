// Stand-in for Minecraft's Level: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.Holder;

import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.ICapabilityInvalidationListener;

import org.jspecify.annotations.Nullable;

/**
 * A world: blocks (air where unset), block entities and entities, with the update rules of
 * setBlock (block entity creation and removal, onPlace, affectNeighborsAfterRemoval, neighbour
 * updateShape and neighborChanged). Sounds, particles and level events are counted and dropped.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final com.mojang.serialization.Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC =
            com.mojang.serialization.Codec.token("dimension");

    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final int minY;
    private final int height;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Non-air block count per 16x16x16 section, sorted by section key (random ticks walk these). */
    protected final TreeMap<Long, Integer> sectionCounts = new TreeMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<Long, List<ICapabilityInvalidationListener>> capabilityListeners = new HashMap<>();

    /** Host counters: sounds, particles and level events are counted instead of played. */
    public int soundCount;
    public int particleCount;
    public int levelEventCount;
    /** Host: the last sound played, as "id pitch P", so the launcher can name it. */
    public String lastSound = "";

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed, int minY, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // In this stub random is seeded with seed, unlike Minecraft, whose Level creates its
        // random without a seed.
        this.random = RandomSource.create(seed);
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        // Day time is the game time here, unlike Minecraft, which keeps a separate day time that
        // commands can set and the daylight rule can stop.
        return gameTime;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.BUILT_IN;
    }

    public boolean isInValidBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos);
    }

    public static boolean isInSpawnableBounds(BlockPos pos) {
        return pos.getY() >= -20000000 && pos.getY() < 20000000 && isInWorldBoundsHorizontal(pos);
    }

    private static boolean isInWorldBoundsHorizontal(BlockPos pos) {
        return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    /** Every position inside the build height is loaded. */
    public boolean isLoaded(BlockPos pos) {
        return isInValidBounds(pos);
    }

    // Blocks --------------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, Block.UPDATE_LIMIT);
    }

    /**
     * Sets the block. When the block changes, the old block entity gets preRemoveSideEffects and
     * setRemoved, the old state affectNeighborsAfterRemoval, the new state onPlace, and a new block
     * entity is made by the block's newBlockEntity. Then UPDATE_NEIGHBORS calls neighborChanged on
     * the six neighbours and, unless UPDATE_KNOWN_SHAPE, the six neighbours get updateShape.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // A client-side level never takes a block here, unlike Minecraft, where the client level
        // sets blocks too.
        if (isOutsideBuildHeight(pos) || isClientSide) {
            return false;
        }
        pos = pos.immutable();
        BlockState oldState = getBlockState(pos);
        if (oldState == state) {
            return false;
        }
        boolean blockChanged = oldState.getBlock() != state.getBlock();
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        long key = pos.asLong();
        BlockEntity oldBlockEntity = blockEntities.get(key);
        if (blockChanged && oldBlockEntity != null && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
            oldBlockEntity.preRemoveSideEffects(pos, oldState);
        }
        storeState(key, pos, oldState, state);
        if (blockChanged) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) {
                removed.setRemoved();
            }
            if (this instanceof ServerLevel serverLevel && ((flags & Block.UPDATE_NEIGHBORS) != 0 || movedByPiston)) {
                oldState.affectNeighborsAfterRemoval(serverLevel, pos, movedByPiston);
            }
        }
        if (getBlockState(pos) != state) {
            return false;
        }
        if ((flags & Block.UPDATE_SKIP_ON_PLACE) == 0) {
            state.onPlace(this, pos, oldState, movedByPiston);
        }
        if (getBlockState(pos) == state && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(key);
            if (existing == null || existing.isRemoved()) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    addBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        if (blockChanged) {
            invalidateCapabilities(pos);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, oldState, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, oldState.getBlock());
        }
        // Only direct neighbours are reshaped here, whereas Minecraft also calls
        // updateIndirectNeighbourShapes on the old and the new state.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    private void storeState(long key, BlockPos pos, BlockState oldState, BlockState state) {
        long section = sectionKey(pos);
        if (!oldState.isAir()) {
            sectionCounts.computeIfPresent(section, (k, count) -> count <= 1 ? null : count - 1);
        }
        if (state.is(Blocks.AIR)) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (!state.isAir()) {
            sectionCounts.merge(section, 1, Integer::sum);
        }
    }

    protected static long sectionKey(BlockPos pos) {
        return BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** Asks the six neighbours to re-check their shape against the block at pos. */
    public void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Neighbours are visited in Direction order (down, up, north, south, west, east), whereas
        // Minecraft uses west, east, north, south, down, up for shape updates.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            BlockState neighbourState = getBlockState(neighbourPos);
            BlockState updated = neighbourState.updateShape(this, this, neighbourPos, direction.getOpposite(), pos,
                    getBlockState(pos), random);
            if (updated != neighbourState) {
                if (updated.isAir() && !neighbourState.isAir()) {
                    if (!updated.getFluidState().isEmpty() || !neighbourState.getFluidState().isEmpty()) {
                        setBlock(neighbourPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
                    } else {
                        destroyBlock(neighbourPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                    }
                } else {
                    setBlock(neighbourPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
                }
            }
        }
    }

    /** Calls neighborChanged on the six neighbours of pos. */
    public void updateNeighborsAt(BlockPos pos, Block sourceBlock) {
        // Each neighbour is notified at once, in Direction order (down, up, north, south, west,
        // east), unlike Minecraft, which queues the updates in its neighbour updater in the order
        // west, east, down, up, north, south.
        for (Direction direction : Direction.values()) {
            neighborChanged(pos.relative(direction), sourceBlock, Orientation.of(direction));
        }
    }

    public void updateNeighborsAt(BlockPos pos, Block sourceBlock, @Nullable Orientation orientation) {
        updateNeighborsAt(pos, sourceBlock);
    }

    public void neighborChanged(BlockPos pos, Block sourceBlock, @Nullable Orientation orientation) {
        if (isClientSide) {
            return;
        }
        getBlockState(pos).handleNeighborChanged(this, pos, sourceBlock, orientation, false);
    }

    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /**
     * Comparators next to pos would re-read their signal. The stand-in has no comparator blocks;
     * comparator output is read directly through BlockState.getAnalogOutputSignal.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, Block.UPDATE_LIMIT);
    }

    /** Breaks the block with the break event, drops its resources if asked, and leaves its fluid. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        FluidState fluid = state.getFluidState();
        // Every block, fire too, gets the break event here and no game event is emitted, unlike
        // Minecraft, which skips this event for fire and emits a block-destroy game event.
        levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        if (dropBlock) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, blockEntity, breaker, ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    // Block entities ----------------------------------------------------------------------------

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos.asLong());
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    /** Puts a block entity at its position (replacing any), as loading a world does. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        addBlockEntity(blockEntity);
        invalidateCapabilities(pos);
    }

    private void addBlockEntity(BlockEntity blockEntity) {
        long key = blockEntity.getBlockPos().asLong();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(key, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        if (removed != null) {
            removed.setRemoved();
            invalidateCapabilities(pos);
        }
    }

    /** Host: every block entity, in placement order. */
    public List<BlockEntity> blockEntityList() {
        return new ArrayList<>(blockEntities.values());
    }

    // Capabilities ------------------------------------------------------------------------------

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                            @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Tells the listeners registered for pos that capabilities there may have changed. */
    public void invalidateCapabilities(BlockPos pos) {
        List<ICapabilityInvalidationListener> listeners = capabilityListeners.remove(pos.asLong());
        if (listeners == null) {
            return;
        }
        List<ICapabilityInvalidationListener> kept = new ArrayList<>();
        for (ICapabilityInvalidationListener listener : listeners) {
            if (listener.onInvalidate()) {
                kept.add(listener);
            }
        }
        if (!kept.isEmpty()) {
            capabilityListeners.computeIfAbsent(pos.asLong(), key -> new ArrayList<>()).addAll(0, kept);
        }
    }

    public void registerCapabilityListener(BlockPos pos, ICapabilityInvalidationListener listener) {
        capabilityListeners.computeIfAbsent(pos.asLong(), key -> new ArrayList<>()).add(listener);
    }

    // Entities ----------------------------------------------------------------------------------

    /** Adds the entity to the level; false when one with the same UUID is already there. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        return entitiesByUuid.get(uuid);
    }

    /** Host: every entity in the level, in the order they were added. */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved() && type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    result.add(cast);
                }
            }
        }
        return result;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        // creativeOnly is ignored and every player counts, unlike Minecraft, which leaves out
        // spectators and, when creativeOnly is true, creative players as well.
        return getNearestPlayer(x, y, z, maxDistance, player -> true);
    }

    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance,
                                             @Nullable Predicate<Entity> filter) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) {
                continue;
            }
            double distance = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    public @Nullable Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        levelEventCount++;
    }

    /** Removes entities that were discarded or killed (also run at the end of each tick). */
    public void removeDiscardedEntities() {
        entities.removeIf(entity -> {
            if (entity.isRemoved()) {
                entitiesByUuid.remove(entity.getUUID(), entity);
                return true;
            }
            return false;
        });
    }

    // Ticks -------------------------------------------------------------------------------------

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /**
     * This overload and the block overload above both drop the request, so nothing scheduled ever
     * ticks, unlike Minecraft, which runs the tick after delay game ticks.
     */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
    }

    // Effects (counted, not played) -------------------------------------------------------------

    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
        levelEventCount++;
    }

    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {
        levelEventCount++;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
                          float pitch) {
        soundCount++;
        lastSound = sound.location() + " pitch " + pitch;
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
                          float volume, float pitch) {
        soundCount++;
        lastSound = sound.location() + " pitch " + pitch;
    }

    public void playSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource category, float volume, float pitch) {
        soundCount++;
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume,
                               float pitch, boolean distanceDelay) {
        soundCount++;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
        particleCount++;
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed,
                                         double ySpeed, double zSpeed) {
        particleCount++;
    }
}
