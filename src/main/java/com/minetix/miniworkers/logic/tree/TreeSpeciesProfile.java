/*
 * Maps each supported tree species to its log block, leaves block, sapling item and sapling block,
 * and records which TreePattern footprints it can be planted in. The static lookups resolve a
 * profile from a stored id, a log state, or a sapling stack or state. They scan values() in
 * declaration order and return null when nothing matches. The instance methods give
 * pattern-dependent thresholds for spacing, log and leaf counts, and bone-meal clearance height.
 */
package com.minetix.miniworkers.logic.tree;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jspecify.annotations.Nullable;

public enum TreeSpeciesProfile {
    OAK(0, "oak", Blocks.OAK_LOG, Blocks.OAK_LEAVES, Items.OAK_SAPLING, Blocks.OAK_SAPLING, true, false, false),
    BIRCH(1, "birch", Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, Items.BIRCH_SAPLING, Blocks.BIRCH_SAPLING, true, false, false),
    SPRUCE(2, "spruce", Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, Items.SPRUCE_SAPLING, Blocks.SPRUCE_SAPLING, true, false, false),
    JUNGLE(3, "jungle", Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, Items.JUNGLE_SAPLING, Blocks.JUNGLE_SAPLING, true, true, true),
    ACACIA(4, "acacia", Blocks.ACACIA_LOG, Blocks.ACACIA_LEAVES, Items.ACACIA_SAPLING, Blocks.ACACIA_SAPLING, true, false, false),
    DARK_OAK(5, "dark_oak", Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_LEAVES, Items.DARK_OAK_SAPLING, Blocks.DARK_OAK_SAPLING, false, true, true);

    private final int id;
    private final String speciesName;
    private final Block logBlock;
    private final Block leavesBlock;
    private final Item saplingItem;
    private final Block saplingBlock;
    /**
     * DARK_OAK is the only species with supportsOneByOne false. JUNGLE and DARK_OAK are the only
     * ones supporting and preferring two-by-two.
     */
    private final boolean supportsOneByOne;
    private final boolean supportsTwoByTwo;
    private final boolean prefersTwoByTwo;

    TreeSpeciesProfile(int id, String speciesName, Block logBlock, Block leavesBlock, Item saplingItem, Block saplingBlock,
                       boolean supportsOneByOne, boolean supportsTwoByTwo, boolean prefersTwoByTwo) {
        this.id = id;
        this.speciesName = speciesName;
        this.logBlock = logBlock;
        this.leavesBlock = leavesBlock;
        this.saplingItem = saplingItem;
        this.saplingBlock = saplingBlock;
        this.supportsOneByOne = supportsOneByOne;
        this.supportsTwoByTwo = supportsTwoByTwo;
        this.prefersTwoByTwo = prefersTwoByTwo;
    }

    public int getId() {
        return id;
    }

    public String getSpeciesName() {
        return speciesName;
    }

    public Item getSaplingItem() {
        return saplingItem;
    }

    public BlockState getSaplingState() {
        return saplingBlock.defaultBlockState();
    }

    /**
     * Any pattern other than ONE_BY_ONE reads the two-by-two flag, so a new TreePattern constant
     * would be judged by supportsTwoByTwo.
     */
    public boolean supports(TreePattern pattern) {
        return pattern == TreePattern.ONE_BY_ONE ? supportsOneByOne : supportsTwoByTwo;
    }

    public boolean prefersTwoByTwo() {
        return prefersTwoByTwo;
    }

    /**
     * Spacing, minimum log count and minimum leaf count depend only on the pattern, not the
     * species. TWO_BY_TWO gives 6, 12 and 16; every other pattern gives 4, 3 and 8.
     */
    public int getMinimumSpacing(TreePattern pattern) {
        return pattern == TreePattern.TWO_BY_TWO ? 6 : 4;
    }

    public int getMinimumLogCount(TreePattern pattern) {
        return pattern == TreePattern.TWO_BY_TWO ? 12 : 3;
    }

    public int getMinimumLeafCount(TreePattern pattern) {
        return pattern == TreePattern.TWO_BY_TWO ? 16 : 8;
    }

    /**
     * Clearance is the only threshold that also depends on species. JUNGLE in TWO_BY_TWO needs 14,
     * other species in TWO_BY_TWO need 8, and any other pattern needs 6.
     */
    public int getBoneMealClearanceHeight(TreePattern pattern) {
        if (pattern == TreePattern.TWO_BY_TWO) {
            return this == JUNGLE ? 14 : 8;
        }

        return 6;
    }

    public boolean matchesLog(BlockState state) {
        return state.is(logBlock);
    }

    /**
     * Accepts a matching log only when it stands upright. A state that has an AXIS property must
     * have axis Y, so horizontal logs are rejected. A matching state without the property passes.
     */
    public boolean matchesVerticalTrunk(BlockState state) {
        return matchesLog(state)
            && (!state.hasProperty(BlockStateProperties.AXIS) || state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y);
    }

    public boolean matchesLeaves(BlockState state) {
        return state.is(leavesBlock);
    }

    public boolean matchesSapling(BlockState state) {
        return state.is(saplingBlock);
    }

    public boolean matchesSapling(ItemStack stack) {
        return stack.is(saplingItem);
    }

    /**
     * Both overloads are true exactly when the matching fromSapling overload finds a profile.
     */
    public static boolean isSupportedSapling(ItemStack stack) {
        return fromSapling(stack) != null;
    }

    public static boolean isSupportedSapling(BlockState state) {
        return fromSapling(state) != null;
    }

    /**
     * Unlike TreePattern.byId, an unknown id yields null, so callers must handle a missing
     * species.
     */
    public static @Nullable TreeSpeciesProfile byId(int id) {
        for (TreeSpeciesProfile profile : values()) {
            if (profile.id == id) {
                return profile;
            }
        }

        return null;
    }

    /**
     * Returns the first profile in declaration order whose log block matches. Each constant names
     * a different log block, so at most one profile can match.
     */
    public static @Nullable TreeSpeciesProfile fromLog(BlockState state) {
        for (TreeSpeciesProfile profile : values()) {
            if (profile.matchesLog(state)) {
                return profile;
            }
        }

        return null;
    }

    public static @Nullable TreeSpeciesProfile fromSapling(ItemStack stack) {
        for (TreeSpeciesProfile profile : values()) {
            if (profile.matchesSapling(stack)) {
                return profile;
            }
        }

        return null;
    }

    public static @Nullable TreeSpeciesProfile fromSapling(BlockState state) {
        for (TreeSpeciesProfile profile : values()) {
            if (profile.matchesSapling(state)) {
                return profile;
            }
        }

        return null;
    }
}
