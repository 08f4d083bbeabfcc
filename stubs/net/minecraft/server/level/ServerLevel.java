// Stand-in for Minecraft's ServerLevel: only what Mini Workers and the stand-in host use.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jspecify.annotations.Nullable;

/**
 * The server's level: build height 0..255, every column loaded, air where unset, one seeded
 * random.
 *
 * Host hook: {@link #tickWorld()} runs one game tick, in this order: game time + 1, due scheduled
 * block ticks (in due-time then scheduling order), RANDOM_TICK_SPEED random ticks in every
 * 16x16x16 section that holds a block, block entity tickers (from the block's
 * EntityBlock.getTicker, in placement order), entity ticks (in spawn order, players included),
 * then removal of discarded entities. MinecraftServer.tickServer() calls it for each level.
 */
public class ServerLevel extends Level {
    /**
     * A fixed count in this stub, unlike Minecraft, where the randomTickSpeed game rule sets how
     * many blocks per section get a random tick (3 by default).
     */
    public static final int RANDOM_TICK_SPEED = 3;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>();
    private final Set<ScheduledTick> scheduled = new HashSet<>();
    private long tickSequence;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        // Every dimension here spans heights 0 to 255, unlike Minecraft, where the dimension type
        // sets the range (the overworld runs from -64 to 319).
        super(dimension, false, seed, 0, 256);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public ServerLevel getLevel() {
        return this;
    }

    /**
     * Always 0 in this stub, whatever seed the constructor was given, unlike Minecraft, where this
     * returns the world's seed.
     */
    public long getSeed() {
        return 0L;
    }

    // Scheduled ticks ---------------------------------------------------------------------------

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick tick = new ScheduledTick(pos.immutable(), block, getGameTime() + Math.max(delay, 1), tickSequence++);
        if (scheduled.add(tick)) {
            blockTicks.add(tick);
        }
    }

    /** Fluids do not flow in the stand-in, so fluid ticks are dropped. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return scheduled.contains(new ScheduledTick(pos, block, 0, 0));
    }

    // The host tick -----------------------------------------------------------------------------

    /** Host hook: runs one game tick (see the class comment for the order). */
    public void tickWorld() {
        gameTime++;
        runScheduledTicks();
        runRandomTicks();
        runBlockEntityTickers();
        runEntityTicks();
        removeDiscardedEntities();
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!blockTicks.isEmpty() && blockTicks.peek().time() <= gameTime) {
            ScheduledTick tick = blockTicks.poll();
            scheduled.remove(tick);
            due.add(tick);
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), random);
            }
        }
    }

    private void runRandomTicks() {
        List<Long> sections = new ArrayList<>(sectionCounts.keySet());
        for (long section : sections) {
            BlockPos origin = BlockPos.of(section);
            int baseX = origin.getX() << 4;
            int baseY = origin.getY() << 4;
            int baseZ = origin.getZ() << 4;
            for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                BlockPos pos = new BlockPos(baseX + random.nextInt(16), baseY + random.nextInt(16), baseZ + random.nextInt(16));
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) {
                    state.randomTick(this, pos, random);
                }
            }
        }
    }

    private void runBlockEntityTickers() {
        for (BlockEntity blockEntity : blockEntityList()) {
            if (blockEntity.isRemoved() || getBlockEntity(blockEntity.getBlockPos()) != blockEntity) {
                continue;
            }
            tickBlockEntity(blockEntity);
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        @SuppressWarnings("unchecked")
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) state.getTicker(this, blockEntity.getType());
        if (ticker != null) {
            ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    private void runEntityTicks() {
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    // Entities ----------------------------------------------------------------------------------

    @Override
    public @Nullable Entity getEntity(UUID uuid) {
        return super.getEntity(uuid);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (filter.test(player)) {
                result.add(player);
            }
        }
        return result;
    }

    /** Host: adds the player to the level (it then ticks with the other entities). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    // Effects (counted, not shown) --------------------------------------------------------------

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // This stub only adds to a counter and always returns 1, unlike Minecraft, which sends the
        // particles to each player in range and returns how many players got them.
        particleCount += Math.max(count, 1);
        return 1;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        particleCount += Math.max(count, 1);
        return 1;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
                                                             boolean alwaysShow, double x, double y, double z, int count,
                                                             double xDist, double yDist, double zDist, double speed) {
        // Always true in this stub, unlike Minecraft, which returns false when the player is too
        // far away for the particles to be sent.
        particleCount += Math.max(count, 1);
        return true;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }

    /** A block tick due at a game time; equal when position and block match (one pending each). */
    private record ScheduledTick(BlockPos pos, Block block, long time, long sequence) implements Comparable<ScheduledTick> {
        @Override
        public boolean equals(Object other) {
            return other instanceof ScheduledTick tick && tick.pos.equals(pos) && tick.block == block;
        }

        @Override
        public int hashCode() {
            return pos.hashCode() * 31 + System.identityHashCode(block);
        }

        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(time, other.time);
            return byTime != 0 ? byTime : Long.compare(sequence, other.sequence);
        }
    }
}
