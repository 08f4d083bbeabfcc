// Stand-in for Minecraft's Fluids: only what Mini Workers and the stand-in host use.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla fluids: empty, water and lava (flowing forms exist as ids but never appear). */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final Fluid WATER = register("water", new SourceFluid("water"));
    /**
     * Both flowing ids are registered as plain SourceFluid objects, so they carry no level of
     * their own as Minecraft's flowing fluids do.
     */
    public static final Fluid FLOWING_WATER = register("flowing_water", new SourceFluid("water"));
    public static final Fluid LAVA = register("lava", new SourceFluid("lava"));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new SourceFluid("lava"));

    private Fluids() {
    }

    private static Fluid register(String id, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(id), fluid);
    }

    private static final class EmptyFluid extends Fluid {
        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public int getAmount(FluidState state) {
            return 0;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public Item getBucket() {
            return Items.AIR;
        }
    }

    private static final class SourceFluid extends Fluid {
        private final String kind;

        SourceFluid(String kind) {
            this.kind = kind;
        }

        @Override
        public boolean isSource(FluidState state) {
            return this == WATER || this == LAVA;
        }

        @Override
        public int getAmount(FluidState state) {
            // This stub gives 8 for the flowing ids too, whereas Minecraft gives a flowing fluid
            // the level held in its state.
            return 8;
        }

        @Override
        public BlockState createLegacyBlock(FluidState state) {
            return kind.equals("water") ? Blocks.WATER.defaultBlockState() : Blocks.LAVA.defaultBlockState();
        }

        @Override
        public Item getBucket() {
            // The bucket is found by id in the item registry and falls back to AIR when that id is
            // absent, whereas Minecraft returns its bucket item constant directly.
            Item bucket = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(kind + "_bucket"));
            return bucket == null ? Items.AIR : bucket;
        }
    }
}
