/*
 * Checks the text the mod's items show through the test launcher's tooltip and tab commands. Each
 * of the 25 registered items must show its hover name first and at least three lines in total,
 * with no text that looks like a raw key. The creative tab must list its entries in a fixed order,
 * with the pipe wrench as its icon.
 */
package com.minetix.miniworkers.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ModItemsTooltipAndTabTest {

    @Test
    void everyItemShowsItsNameAndEnglishTooltipLines() {
        host.Launcher run = host.Launcher.forTests();
        List<Identifier> ids = BuiltInRegistries.ITEM.keySet().stream()
                .filter(id -> id.getNamespace().equals("miniworkers")).toList();
        assertEquals(25, ids.size(), ids.toString());
        for (Identifier id : ids) {
            // The first output line is skipped; the item's own lines follow, trimmed of their
            // indentation.
            List<String> lines = run.play("tooltip " + id).lines().skip(1).map(String::trim).toList();
            assertEquals(BuiltInRegistries.ITEM.getValue(id).getDefaultInstance().getHoverName().getString(), lines.getFirst());
            assertTrue(lines.size() >= 3, id + ": " + lines);
            // Rejects any line containing miniworkers. or tooltip, which is how an untranslated
            // key would appear.
            lines.forEach(line -> assertFalse(line.contains("miniworkers.") || line.contains("tooltip"), id + ": " + line));
        }
        // Lines come in the order ModItems gives the keys.
        assertEquals("""
                  Sorting Junction
                  Filtered items leave through the side output.
                  All other items go straight ahead.
                  Right-click to set the filter; use a Pipe Wrench to turn the outputs.
                """, run.play("tooltip miniworkers:sorting_junction").lines().skip(1).map(l -> l + "\n")
                .reduce("", String::concat));
    }

    @Test
    void theTabListsTheItemsInOrderWithTheWrenchAsIcon() {
        host.Launcher run = host.Launcher.forTests();
        List<String> lines = run.play("tab").lines().toList();
        assertEquals("Mini Workers:", lines.get(1));
        // The 24 lines are two leading lines, the second being the tab title, then entries 1 to
        // 22, so the tab holds 22 entries against 25 registered items.
        assertEquals(24, lines.size(), lines.toString());
        assertTrue(lines.get(2).endsWith("1: 1 Sorting Pipe (miniworkers:sorting_pipe)"));
        assertTrue(lines.get(5).endsWith("4: 1 Pipe Wrench (miniworkers:pipe_wrench)"));
        assertTrue(lines.get(11).endsWith("10: 1 Farm Station (miniworkers:farm_station)"));
        assertTrue(lines.get(23).endsWith("22: 1 Netherite Mining Upgrade (miniworkers:netherite_mining_upgrade)"), lines.get(23));
        assertEquals(ModItems.PIPE_WRENCH.get(), ModCreativeTabs.MINI_WORKERS_TAB.get().getIconItem().getItem());
    }
}
