// Host entry point of the client stand-in (not a Minecraft class): what the launcher calls to show screens
// and run renderers. Use:
//   1. Post the client events first: RegisterMenuScreensEvent fills MenuScreens, EntityRenderersEvent
//      RegisterLayerDefinitions fills LayerDefinitions, RegisterRenderers fills EntityRenderers and
//      BlockEntityRenderers.
//   2. ClientHost client = new ClientHost(level, player);  (sets up Minecraft.getInstance(): level, player,
//      and a game mode that applies menu button clicks to player.containerMenu, the server menu)
//   3. When a menu opens, with the client menu copy: client.openScreen(menuType, clientMenu, title)
//      (false when no screen is registered for that type); client.closeScreen() when it closes.
//   4. client.screenLines(): one frame of the open screen as text: title, texts in drawing order,
//      buttons (index, label, active, tooltip), slots with items. screenLines(slotIndex) draws it with the
//      mouse on that menu slot (its tooltip is listed); screenLinesAt(x, y) with the mouse anywhere.
//   5. client.pressButton(n): presses button n of the open screen (its onPress); returns one line.
//   6. client.render(camera, radius): runs the registered block entity and entity renderers for those
//      within radius of camera and returns what each submitted (kind, texture, world position).
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ClientHost {
    /**
     * Fixed at 1, the end of the tick, for every extraction, while Minecraft's own frames pass the
     * fraction of the current tick reached, anywhere from 0 to 1.
     */
    private static final float PARTIAL_TICK = 1.0F;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final Level level;
    private final Player player;
    private @Nullable Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers;
    private @Nullable Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers;

    public ClientHost(Level level, Player player) {
        this.level = level;
        this.player = player;
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(player);
    }

    // ---- screens ----

    public boolean openScreen(MenuType<?> type, AbstractContainerMenu clientMenu, Component title) {
        Screen screen = MenuScreens.create(type, clientMenu, player.getInventory(), title);
        if (screen == null) {
            return false;
        }
        minecraft.setScreen(screen);
        return true;
    }

    public void closeScreen() {
        minecraft.setScreen(null);
    }

    public @Nullable Screen screen() {
        return minecraft.screen;
    }

    public List<String> screenLines() {
        return screenLines(-1);
    }

    /** One frame of the open screen; with hoverSlot >= 0 the mouse rests on that menu slot. */
    public List<String> screenLines(int hoverSlot) {
        Screen screen = minecraft.screen;
        if (screen instanceof AbstractContainerScreen<?> containerScreen
                && hoverSlot >= 0 && hoverSlot < containerScreen.getMenu().slots.size()) {
            Slot slot = containerScreen.getMenu().slots.get(hoverSlot);
            return screenLinesAt(containerScreen.getGuiLeft() + slot.x + 8, containerScreen.getGuiTop() + slot.y + 8);
        }
        return screenLinesAt(-1, -1);
    }

    /** One frame of the open screen with the mouse at (mouseX, mouseY) in screen coordinates. */
    public List<String> screenLinesAt(int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        Screen screen = minecraft.screen;
        if (screen == null) {
            lines.add("no screen open");
            return lines;
        }
        AbstractContainerScreen<?> containerScreen = screen instanceof AbstractContainerScreen<?> s ? s : null;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);

        lines.add("screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        int fills = 0;
        int outlines = 0;
        int sprites = 0;
        for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn()) {
            switch (drawn.kind()) {
                case TEXT -> lines.add("  text \"" + drawn.text() + "\" at " + drawn.x() + "," + drawn.y()
                        + String.format(" color %08X", drawn.color()));
                case TOOLTIP -> lines.add("  tooltip \"" + drawn.text() + "\"");
                case FILL -> fills++;
                case OUTLINE -> outlines++;
                case SPRITE -> sprites++;
                case ITEM -> { }
            }
        }
        lines.add("  drawn: " + fills + " fills, " + outlines + " outlines, " + sprites + " sprites");
        int index = 0;
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button button) {
                lines.add("  button " + index + " \"" + button.getMessage().getString() + "\" "
                        + (button.active ? "active" : "inactive") + (button.visible ? "" : " hidden")
                        + (button.getTooltip() != null ? " tooltip \"" + button.getTooltip().message().getString() + "\"" : ""));
                index++;
            }
        }
        if (containerScreen != null) {
            List<Slot> slots = containerScreen.getMenu().slots;
            int empty = 0;
            for (int i = 0; i < slots.size(); i++) {
                ItemStack stack = slots.get(i).getItem();
                if (stack.isEmpty()) {
                    empty++;
                } else {
                    lines.add("  slot " + i + ": " + describe(stack));
                }
            }
            lines.add("  slots: " + slots.size() + " (" + empty + " empty)");
            ItemStack carried = containerScreen.getMenu().getCarried();
            if (!carried.isEmpty()) {
                lines.add("  carried: " + describe(carried));
            }
        }
        return lines;
    }

    /** Presses button n (counted over the screen's buttons in the order they were added), as a click on it. */
    public String pressButton(int n) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "no screen open";
        }
        // A real screen is drawn every frame, so the player presses the buttons as they now show.
        screenLinesAt(-1, -1);
        List<Button> buttons = new ArrayList<>();
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof Button button) {
                buttons.add(button);
            }
        }
        if (n < 0 || n >= buttons.size()) {
            return "no button " + n + " (the screen has " + buttons.size() + ")";
        }
        Button button = buttons.get(n);
        String label = button.getMessage().getString();
        if (!button.visible || !button.active) {
            return "button " + n + " \"" + label + "\" is " + (button.visible ? "inactive" : "hidden") + "; nothing happens";
        }
        // The press calls onPress directly and skips the mouse-click path, so the click sound that
        // Minecraft plays for a clicked button does not play.
        button.onPress();
        return "pressed button " + n + " \"" + label + "\"";
    }

    // ---- renderers ----

    private void buildRenderers() {
        if (blockEntityRenderers != null) {
            return;
        }
        ItemModelResolver itemModelResolver = new ItemModelResolver();
        EntityModelSet modelSet = EntityModelSet.vanilla();
        blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(
                new BlockEntityRendererProvider.Context(itemModelResolver, modelSet, minecraft.font));
        entityRenderers = EntityRenderers.createEntityRenderers(
                new EntityRendererProvider.Context(itemModelResolver, modelSet, minecraft.font));
    }

    /** Runs every registered renderer for the block entities and entities within radius of the camera. */
    public List<String> render(Vec3 camera, int radius) {
        buildRenderers();
        List<String> lines = new ArrayList<>();
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera;
        cameraState.initialized = true;
        BlockPos center = BlockPos.containing(camera.x, camera.y, camera.z);
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (BlockEntity blockEntity : level.blockEntityList()) {
            BlockPos pos = blockEntity.getBlockPos();
            // Block entities are picked by a cube of radius blocks around the camera's block,
            // while Minecraft selects them by the view frustum.
            if (Math.abs(pos.getX() - center.getX()) <= radius && Math.abs(pos.getY() - center.getY()) <= radius
                    && Math.abs(pos.getZ() - center.getZ()) <= radius) {
                blockEntities.add(blockEntity);
            }
        }
        blockEntities.sort(Comparator.comparingInt((BlockEntity b) -> b.getBlockPos().getY())
                .thenComparingInt(b -> b.getBlockPos().getZ()).thenComparingInt(b -> b.getBlockPos().getX()));
        for (BlockEntity blockEntity : blockEntities) {
            BlockEntityRenderer<?, ?> renderer = blockEntityRenderers.get(blockEntity.getType());
            if (renderer != null) {
                lines.addAll(renderBlockEntity(renderer, blockEntity, camera, cameraState));
            }
        }
        Frustum frustum = new Frustum(camera.x, camera.y, camera.z, radius);
        List<Entity> entities = new ArrayList<>(level.getEntitiesOfClass(Entity.class, new AABB(
                camera.x - radius, camera.y - radius, camera.z - radius,
                camera.x + radius, camera.y + radius, camera.z + radius)));
        entities.sort(Comparator.comparingInt(Entity::getId));
        for (Entity entity : entities) {
            EntityRenderer<?, ?> renderer = entityRenderers.get(entity.getType());
            if (renderer != null) {
                lines.addAll(renderEntity(renderer, entity, frustum, camera, cameraState));
            }
        }
        if (lines.isEmpty()) {
            lines.add("nothing to render within " + radius + " blocks");
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity, S extends BlockEntityRenderState> List<String> renderBlockEntity(
            BlockEntityRenderer<?, ?> raw, BlockEntity rawBlockEntity, Vec3 camera, CameraRenderState cameraState) {
        BlockEntityRenderer<T, S> renderer = (BlockEntityRenderer<T, S>) raw;
        T blockEntity = (T) rawBlockEntity;
        BlockPos pos = blockEntity.getBlockPos();
        String head = "block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType())
                + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " (" + renderer.getClass().getSimpleName() + ")";
        if (!renderer.shouldRender(blockEntity, camera)) {
            return List.of(head + ": not drawn");
        }
        S state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, PARTIAL_TICK, camera, null);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(pos.getX(), pos.getY(), pos.getZ());
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, poseStack, collector, cameraState);
        return describe(head, collector);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> List<String> renderEntity(
            EntityRenderer<?, ?> raw, Entity rawEntity, Frustum frustum, Vec3 camera, CameraRenderState cameraState) {
        EntityRenderer<T, S> renderer = (EntityRenderer<T, S>) raw;
        T entity = (T) rawEntity;
        String head = "entity " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " id " + entity.getId()
                + " (" + renderer.getClass().getSimpleName() + ")";
        if (!renderer.shouldRender(entity, frustum, camera.x, camera.y, camera.z, PARTIAL_TICK)) {
            return List.of(head + ": not drawn");
        }
        S state = renderer.createRenderState(entity, PARTIAL_TICK);
        state.distanceToCameraSq = new Vec3(state.x, state.y, state.z).distanceToSqr(camera);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(state.x, state.y, state.z);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, poseStack, collector, cameraState);
        return describe(head, collector);
    }

    private static List<String> describe(String head, SubmitNodeCollector collector) {
        List<SubmitNodeCollector.Submission> submissions = collector.getSubmissions();
        if (submissions.isEmpty()) {
            return List.of(head + ": nothing submitted");
        }
        List<String> lines = new ArrayList<>();
        lines.add(head + ":");
        for (SubmitNodeCollector.Submission submission : submissions) {
            lines.add("  " + submission);
        }
        return lines;
    }

    private static String describe(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }
}
