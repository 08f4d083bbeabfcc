// Stand-in for NeoForge's BlockCapabilityCache: only what Mini Workers and the stand-in host use.
package net.neoforged.neoforge.capabilities;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

/**
 * Remembers the capability at one position and context. The answer is looked up again after the
 * level invalidates the position (Level.invalidateCapabilities) or when the block entity there has
 * been replaced. On invalidation the listener runs while isValid() holds; once isValid() is false
 * the cache stops listening.
 */
public final class BlockCapabilityCache<T, C extends @Nullable Object> {
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;
    private boolean cacheValid;
    private @Nullable T cached;
    private @Nullable BlockEntity seenBlockEntity;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
            BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
    }

    public static <T, C extends @Nullable Object> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability,
            ServerLevel level, BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> {
        });
    }

    public static <T, C extends @Nullable Object> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability,
            ServerLevel level, BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
        level.registerCapabilityListener(cache.pos, cache::onInvalidate);
        return cache;
    }

    private boolean onInvalidate() {
        cacheValid = false;
        cached = null;
        if (!isValid.getAsBoolean()) {
            return false;
        }
        invalidationListener.run();
        return true;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos pos() {
        return pos;
    }

    public C context() {
        return context;
    }

    public @Nullable T getCapability() {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!cacheValid || blockEntity != seenBlockEntity) {
            cached = capability.getCapability(level, pos, null, blockEntity, context);
            seenBlockEntity = blockEntity;
            cacheValid = true;
        }
        return cached;
    }
}
