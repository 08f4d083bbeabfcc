// Stand-in for Minecraft's LootTable: only what Mini Workers and the stand-in call.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One pool rolled once: a weighted entry is drawn with the level random, giving min..max items;
 * entries with damage get a random share of their durability used up.
 */
public final class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Entry> entries;

    private LootTable(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public static Builder lootTable() {
        return new Builder();
    }

    public List<Entry> entries() {
        return entries;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> result = new ArrayList<>();
        int total = 0;
        for (Entry entry : entries) {
            total += entry.weight();
        }
        if (total <= 0) {
            return result;
        }
        RandomSource random = params.getRandom();
        int pick = random.nextInt(total);
        for (Entry entry : entries) {
            pick -= entry.weight();
            if (pick < 0) {
                int count = entry.min() + (entry.max() > entry.min() ? random.nextInt(entry.max() - entry.min() + 1) : 0);
                ItemStack stack = new ItemStack(entry.item(), count);
                if (entry.randomDamage() && stack.isDamageableItem()) {
                    int max = stack.getMaxDamage();
                    stack.setDamageValue(max - 1 - random.nextInt(Math.max(1, max / 2)));
                }
                if (!stack.isEmpty()) {
                    result.add(stack);
                }
                break;
            }
        }
        return result;
    }

    /** An item with a weight, a count range and whether it comes pre-damaged. */
    public record Entry(Item item, int weight, int min, int max, boolean randomDamage) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(Item item, int weight) {
            return add(item, weight, 1, 1, false);
        }

        public Builder add(Item item, int weight, int min, int max, boolean randomDamage) {
            entries.add(new Entry(item, weight, min, max, randomDamage));
            return this;
        }

        public LootTable build() {
            return new LootTable(entries);
        }
    }
}
