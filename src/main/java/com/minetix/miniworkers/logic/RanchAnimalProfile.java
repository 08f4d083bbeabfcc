package com.minetix.miniworkers.logic;

import com.minetix.miniworkers.blockentity.RanchStationBlockEntity;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What the ranch knows about one kind of animal: its key, its target slot, its entity type, its
 * name key, the items it is fed, its default target and how many adults above target are kept
 * before harvesting.
 */
public record RanchAnimalProfile(
        String key,
        RanchStationBlockEntity.AnimalTarget targetSlot,
        EntityType<?> entityType,
        String nameKey,
        Set<Item> feedItems,
        int defaultTarget,
        int harvestBuffer
) {
    public boolean acceptsFeed(ItemStack stack) {
        return feedItems.contains(stack.getItem());
    }

    /**
     * A named or leashed animal belongs to a player: the ranch never breeds or harvests it.
     */
    public boolean isProtected(Animal animal) {
        return animal.hasCustomName() || animal.isLeashed();
    }
}
