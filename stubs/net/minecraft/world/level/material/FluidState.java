// Stand-in for Minecraft's FluidState: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block: one canonical state per fluid (still sources only, or empty). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public int getAmount() {
        return type.getAmount(this);
    }

    /** Height of the fluid surface in the block: full when the same fluid lies above. */
    public float getHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return !isEmpty() && level.getFluidState(pos.above()).getType() == type ? 1.0F : getOwnHeight();
    }

    public float getOwnHeight() {
        return getAmount() / 9.0F;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Holder<Fluid> holder) {
        return holder.value() == type;
    }

    public boolean isSourceOfType(Fluid fluid) {
        return type == fluid && isSource();
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
