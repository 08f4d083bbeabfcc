/*
 * Checks what the session's "render" command draws. It prints one line per drawn object, including
 * its world position. positionOf finds the first line that starts with two spaces and the given
 * text, and reads the coordinates from "at (x, y, z)". The tests use these positions for a
 * fisher's held rod, a moving pipe item, distance tokens and the quarry extractor's head and
 * probe.
 */
package com.minetix.miniworkers.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetix.miniworkers.entity.MiniWorkerEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RenderersTest {

    /**
     * Captures three signed decimal numbers, as in "at (1.5, 64.0, -3.25)".
     */
    private static final Pattern POSITION = Pattern.compile("at \\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)");

    /** The world position of the first render line that starts with the given text. */
    private static Vec3 positionOf(String out, String start) {
        // MULTILINE makes ^ and $ match at each line, and quote treats the start text literally;
        // only lines indented by exactly two spaces can match before the text.
        Matcher line = Pattern.compile("^  " + Pattern.quote(start) + ".*$", Pattern.MULTILINE).matcher(out);
        assertTrue(line.find(), "no \"" + start + "\" in\n" + out);
        Matcher at = POSITION.matcher(line.group());
        assertTrue(at.find(), line.group());
        // Only the first coordinate group on the line is read.
        return new Vec3(Double.parseDouble(at.group(1)), Double.parseDouble(at.group(2)), Double.parseDouble(at.group(3)));
    }

    @Test
    void workerDrawsItsRoleTextureAndHeldItemAndPipeItemsMoveThenTurnToTokens() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play("""
                fill -6 63 -6 6 63 12 minecraft:stone
                fill 2 63 -1 4 63 1 minecraft:water
                at 0 64 -3
                hold miniworkers:fishing_station
                place 0 64 0
                use 0 64 0
                carry minecraft:fishing_rod
                click 0
                close
                block 0 64 8 minecraft:chest
                put 0 64 8 minecraft:cobblestone 64
                block 1 64 8 miniworkers:sorting_pipe facing=east input_direction=west
                block 2 64 8 minecraft:chest
                tick 120
                render
                """);
        assertTrue(out.contains("model MiniWorkerModel texture miniworkers:textures/entity/mini_worker_fisher.png"), out);
        MiniWorkerEntity fisher = run.level().getEntitiesOfClass(MiniWorkerEntity.class, new AABB(-8, 60, -8, 8, 70, 8)).getFirst();
        // The rod position is turned into an offset from the fisher's feet.
        Vec3 rod = positionOf(out, "item minecraft:fishing_rod").subtract(fisher.position());
        assertTrue(out.contains("third_person_right_hand"), out);
        double yaw = Math.toRadians(fisher.yBodyRot);
        // With yaw 0 the worker faces +z, and (-cos, -sin) gives (-1, 0), its right side, so the
        // rod must lie more than 0.1 blocks along that direction.
        assertTrue(rod.x * -Math.cos(yaw) + rod.z * -Math.sin(yaw) > 0.1, "rod not on the right: " + rod);

        // The pipe hands on one item each 40 ticks: render as soon as it holds the next one.
        for (int i = 0; i < 60 && !out.contains("item minecraft:cobblestone at"); i++) {
            out = run.play("tick 1\nrender");
        }
        Vec3 first = positionOf(out, "item minecraft:cobblestone at");
        // Five ticks later the same item is at the same height.
        Vec3 later = positionOf(run.play("tick 5\nrender"), "item minecraft:cobblestone at");
        assertEquals(first.y, later.y);
        // The item moves east but is still short of the receiving chest at x 2.
        assertTrue(later.x > first.x && later.x < 2, first + " then " + later);

        // From x 30, about 29 blocks from the pipe, the item is drawn as an iron block token and
        // no cobblestone appears.
        String token = run.play("at 30 64 8\nrender");
        assertTrue(token.contains("item minecraft:iron_block at"), token);
        assertTrue(!token.contains("minecraft:cobblestone"), token);
        // From x 50 the pipe renderer draws nothing at all.
        assertTrue(run.play("at 50 64 8\nrender").contains("sorting_pipe at 1 64 8 (SortingPipeRenderer): not drawn"));
    }

    @Test
    void quarryExtractorIsDrawnOverItsColumnWithTheMinerAtTheConsole() {
        host.Launcher run = host.Launcher.forTests();
        String out = run.play("""
                fill -10 0 -10 10 1 10 minecraft:stone
                at 0 2 -3
                hold miniworkers:mining_station
                place -2 2 0
                hold miniworkers:mining_marker 4
                place 0 2 0
                place 2 2 0
                place 0 2 2
                place 2 2 2
                hold miniworkers:pipe_wrench
                use -2 2 0
                use 0 2 0
                use 2 2 0
                use 0 2 2
                use 2 2 2
                hold empty
                use -2 2 0
                press 4
                press 0
                close
                tick 150
                render
                """);
        assertTrue(out.contains("model MiniWorkerModel texture miniworkers:textures/entity/mini_worker_miner.png"), out);
        Vec3 head = positionOf(out, "item minecraft:hopper");
        // The hopper marks the extractor head, which must sit over the marker square from 0 to 3
        // and above the floor top at y 2.
        assertTrue(head.x >= 0 && head.x <= 3 && head.z >= 0 && head.z <= 3 && head.y > 2, "head at " + head);
        // The probe goes down from the head, in the same column.
        Vec3 tip = positionOf(out, "item minecraft:iron_block");
        // The probe tip shares the head's x and z within 0.01.
        assertEquals(head.x, tip.x, 0.01);
        assertEquals(head.z, tip.z, 0.01);
        assertTrue(tip.y < head.y);
        // One head only: the mining station's own renderer is not registered.
        assertEquals(1, out.split("item minecraft:hopper", -1).length - 1, out);
        assertNotEquals(-1, out.indexOf("(QuarryExtractorVisualRenderer)"));
    }
}
