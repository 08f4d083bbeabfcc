// Stand-in host launcher: starts Mini Workers on the stand-in and plays a script of player actions.
package host;

import com.minetix.miniworkers.MiniWorkers;
import com.minetix.miniworkers.MiniWorkersClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.ClientHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class Launcher {
    private final IEventBus modBus = BusBuilder.builder().build();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private ClientHost client;
    /** Entities in the order `entities` first listed them; `kill N` uses these numbers. */
    private final List<Entity> known = new ArrayList<>();
    private static Launcher shared;
    /** Reach of `render`: beyond the farthest distance a renderer of the mod draws at (48 blocks). */
    private static final int RENDER_RADIUS = 64;
    private StringBuilder transcript;

    public static void main(String[] args) throws Exception {
        // The event bus logs through log4j; its plain logger needs no configuration.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        String script = args.length > 0 && !args[0].isBlank() && !args[0].equals("-") ? args[0] : null;
        Launcher launcher = new Launcher();
        launcher.start();
        try (BufferedReader in = script != null
                ? Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                launcher.run(line);
            }
        }
    }

    /** Loads the mod as the loader does and builds the world with one player. */
    private void start() {
        new MiniWorkers(modBus, new ModContainer(MiniWorkers.MODID, modBus));
        new MiniWorkersClient();
        modBus.register(MiniWorkersClient.class);
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU,
                BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterMenuScreensEvent());
        newWorld();
    }

    private void newWorld() {
        known.clear();
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, 0L);
        player = new ServerPlayer(level);
        player.setPos(0.5, 64, 0.5);
        level.addNewPlayer(player);
        client = new ClientHost(level, player);
        player.messageListener = (message, overlay) -> say((overlay ? "[overlay] " : "[chat] ") + message.getString());
        player.menuListener = new ServerPlayer.MenuListener() {
            @Override
            public void opened(MenuType<?> type, AbstractContainerMenu clientMenu, Component title) {
                say(client.openScreen(type, clientMenu, title) ? "opened screen: " + title.getString()
                        : "opened menu " + BuiltInRegistries.MENU.getKey(type) + " (no screen registered)");
            }

            @Override
            public void closed() {
                client.closeScreen();
            }
        };
    }

    private void run(String line) {
        int hash = line.indexOf('#');
        String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
        if (text.isEmpty()) {
            return;
        }
        say("> " + text);
        String[] a = text.split("\\s+");
        String name = a[0].toLowerCase(Locale.ROOT);
        try {
            if (a.length - 1 < ARGUMENTS.getOrDefault(name, 0)) {
                throw new BadArgument("expected at least " + ARGUMENTS.get(name));
            }
            command(name, Arrays.copyOfRange(a, 1, a.length));
        } catch (BadArgument | NumberFormatException e) {
            say("bad arguments for " + name + ": " + e.getMessage());
        } catch (RuntimeException e) {
            // A failure inside the game or the mod: shown, and the script goes on.
            e.printStackTrace();
            say("error in " + name + ": " + e);
        }
    }

    /** The fewest arguments each command takes. */
    private static final Map<String, Integer> ARGUMENTS = Map.ofEntries(Map.entry("block", 4), Map.entry("fill", 7),
            Map.entry("give", 1), Map.entry("hold", 1), Map.entry("sneak", 1), Map.entry("look", 1), Map.entry("at", 3),
            Map.entry("place", 3), Map.entry("use", 3), Map.entry("break", 3), Map.entry("spawn", 4), Map.entry("drop", 5),
            Map.entry("kill", 1), Map.entry("put", 5), Map.entry("tick", 1), Map.entry("show", 3), Map.entry("press", 1),
            Map.entry("click", 1), Map.entry("quickmove", 1), Map.entry("carry", 1), Map.entry("tooltip", 1));

    private void command(String name, String[] a) {
        switch (name) {
            case "block" -> setBlock(pos(a, 0), state(a[3], Arrays.copyOfRange(a, 4, a.length)));
            case "fill" -> fill(pos(a, 0), pos(a, 3), state(a[6], new String[0]));
            case "give" -> give(stack(a[0], a.length > 1 ? integer(a[1]) : 1));
            case "hold" -> {
                player.setItemInHand(InteractionHand.MAIN_HAND, a[0].equals("empty") ? ItemStack.EMPTY : stack(a[0], a.length > 1 ? integer(a[1]) : 1));
                say("holding " + describe(player.getMainHandItem()));
            }
            case "sneak" -> {
                player.setShiftKeyDown(onOff(a[0]));
                say(player.isShiftKeyDown() ? "sneaking" : "standing");
            }
            case "look" -> look(a[0]);
            case "at" -> {
                BlockPos p = pos(a, 0);
                player.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                say("player at " + xyz(p));
            }
            case "place" -> place(pos(a, 0), a.length > 3 ? face(a[3]) : Direction.UP);
            case "use" -> use(pos(a, 0), a.length > 3 ? face(a[3]) : Direction.UP);
            // Only prints the result: unlike the game's server, no held-item transform from the
            // result is put into the hand and the item cooldown is not checked.
            case "useitem" -> say("use " + describe(player.getMainHandItem()) + ": " + player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND));
            case "break" -> breakBlock(pos(a, 0));
            case "spawn" -> spawn(a);
            case "drop" -> {
                BlockPos p = pos(a, 2);
                ItemEntity item = new ItemEntity(level, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, stack(a[0], integer(a[1])));
                level.addFreshEntity(item);
                say("dropped " + describe(item.getItem()) + " at " + xyz(p));
            }
            case "kill" -> kill(integer(a[0]));
            case "put" -> put(pos(a, 0), stack(a[3], integer(a[4])));
            case "tick" -> tick(integer(a[0]));
            case "show" -> show(pos(a, 0));
            case "inventory" -> inventory();
            case "entities" -> entities();
            case "screen" -> client.screenLines().forEach(this::say);
            case "press" -> {
                say(client.pressButton(integer(a[0])));
                sync();
            }
            case "click" -> click(integer(a[0]), a.length > 1 && a[1].equals("right") ? 1 : 0, ContainerInput.PICKUP);
            case "quickmove" -> click(integer(a[0]), 0, ContainerInput.QUICK_MOVE);
            case "carry" -> {
                player.containerMenu.setCarried(stack(a[0], a.length > 1 ? integer(a[1]) : 1));
                sync();
                say("carrying " + describe(player.containerMenu.getCarried()));
            }
            case "close" -> {
                player.closeContainer();
                say("menu closed");
            }
            case "tooltip" -> tooltipStack(stack(a[0], 1)).getTooltipLines(Item.TooltipContext.of(level), player, TooltipFlag.NORMAL)
                    .forEach(line -> say("  " + line.getString()));
            case "tab" -> tab();
            case "render" -> client.render(new Vec3(player.getX(), player.getEyeY(), player.getZ()), RENDER_RADIUS).forEach(this::say);
            case "reload" -> reload();
            default -> say("unknown command: " + name);
        }
    }

    // World building and the player's stance

    private void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
        say(xyz(pos) + " is " + stateText(level.getBlockState(pos)));
    }

    private void fill(BlockPos a, BlockPos b, BlockState state) {
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            level.setBlock(p.immutable(), state, Block.UPDATE_ALL);
        }
        say("filled " + xyz(a) + " to " + xyz(b) + " with " + stateText(state));
    }

    /** The player's own stack of that item (the first in the inventory) when there is one, as hovering it shows. */
    private ItemStack tooltipStack(ItemStack fresh) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(fresh.getItem())) {
                return inventory.getItem(slot);
            }
        }
        return fresh;
    }

    private void give(ItemStack stack) {
        String text = describe(stack);
        player.getInventory().add(stack);
        say("gave " + text + (stack.isEmpty() ? "" : ", " + stack.getCount() + " did not fit"));
    }

    private void look(String dir) {
        switch (dir) {
            case "up", "down" -> player.setXRot(dir.equals("up") ? -90 : 90);
            default -> {
                player.setYRot(face(dir).toYRot());
                player.setXRot(0);
            }
        }
        say("looking " + dir);
    }

    // The player's actions on blocks and items, as the game's server does them

    private void place(BlockPos pos, Direction face) {
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof BlockItem blockItem)) {
            say("cannot place " + describe(held) + ": not a block item");
            return;
        }
        BlockPos against = pos.relative(face.getOpposite());
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, held,
                new BlockHitResult(faceCenter(against, face), face, against, false));
        if (!context.getClickedPos().equals(pos)) {
            // The neighbour is replaceable (air, grass...): the click lands in X Y Z itself.
            BlockPlaceContext inside = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, held,
                    new BlockHitResult(faceCenter(against, face), face, pos, false));
            context = inside.getClickedPos().equals(pos) ? inside : context;
        }
        BlockPos target = context.getClickedPos();
        // Places straight through BlockItem.place, without first offering the click to the block's
        // own use as the game's server does.
        InteractionResult result = blockItem.place(context);
        say("place at " + xyz(target) + ": " + result + "; " + xyz(target) + " is " + stateText(level.getBlockState(target)));
    }

    private void use(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(faceCenter(pos, face), face, pos, false);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        InteractionResult result = InteractionResult.PASS;
        int sounds = level.soundCount;
        int particles = level.particleCount;
        // Unlike the game's server, there is no spectator check here and the held item's cooldown
        // is not consulted before useOn.
        if (!player.isSecondaryUseActive() || bypassesSneak(player.getMainHandItem(), pos) && bypassesSneak(player.getOffhandItem(), pos)) {
            result = state.useItemOn(stack, level, player, hand, hit);
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
                result = state.useWithoutItem(level, player, hit);
            }
        }
        if (!result.consumesAction() && !stack.isEmpty()) {
            // The game's server restores the stack count after this call in creative mode; no such
            // restore is done here.
            result = stack.useOn(new UseOnContext(player, hand, hit));
        }
        say("use " + xyz(pos) + ": " + result);
        if (level.particleCount > particles) {
            say("  " + (level.particleCount - particles) + " particles");
        }
        if (level.soundCount > sounds) {
            say("  sound " + level.lastSound);
        }
        sync();
    }

    private boolean bypassesSneak(ItemStack stack, BlockPos pos) {
        return stack.isEmpty() || stack.getItem().doesSneakBypassUse(stack, level, pos, player);
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            say("nothing to break at " + xyz(pos));
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        // Unlike the game's server, the held tool is not worn through mineBlock, and playerDestroy
        // runs whether or not the tool is right for the block's drops.
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        if (level.removeBlock(pos, false)) {
            state.getBlock().destroy(level, pos, broken);
            state.getBlock().playerDestroy(level, player, pos, broken, blockEntity, tool);
        }
        say("broke " + stateText(state) + " at " + xyz(pos));
    }

    private void spawn(String[] a) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id(a[0]));
        BlockPos p = pos(a, 1);
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) {
            throw new BadArgument("no entity " + a[0]);
        }
        entity.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        if (a.length > 4 && a[4].equals("baby") && entity instanceof AgeableMob mob) {
            mob.setBaby(true);
        }
        level.addFreshEntity(entity);
        say("spawned " + entityText(entity));
    }

    private void kill(int number) {
        if (number < 1 || number > known.size()) {
            throw new BadArgument("no entity numbered " + number + " (see entities)");
        }
        Entity entity = known.get(number - 1);
        entity.kill(level);
        say("killed " + entityText(entity));
    }

    /** Inserts as a hopper does: the block's item capability from above, else its container. */
    private void put(BlockPos pos, ItemStack stack) {
        ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, Direction.UP);
        if (handler == null && level.getBlockEntity(pos) instanceof Container container) {
            handler = VanillaContainerWrapper.of(container);
        }
        if (handler == null) {
            say("nothing at " + xyz(pos) + " takes items");
            return;
        }
        try (Transaction tx = Transaction.openRoot()) {
            int inserted = ResourceHandlerUtil.insertStacking(handler, ItemResource.of(stack), stack.getCount(), tx);
            tx.commit();
            say("put " + inserted + " of " + describe(stack) + " into " + xyz(pos));
        }
    }

    private void tick(int n) {
        int particles = level.particleCount;
        for (int i = 0; i < n; i++) {
            server.tickServer();
            sync();
        }
        say("ticked " + n + " (game time " + level.getGameTime() + ")");
        if (level.particleCount > particles) {
            say("  " + (level.particleCount - particles) + " particles");
        }
    }

    // Menus

    private void click(int slot, int button, ContainerInput type) {
        AbstractContainerMenu menu = player.containerMenu;
        if (slot < 0 || slot >= menu.slots.size()) {
            throw new BadArgument("no slot " + slot + " in the open menu");
        }
        menu.clicked(slot, button, type, player);
        sync();
        say("slot " + slot + ": " + describe(menu.getSlot(slot).getItem()) + "; carrying " + describe(menu.getCarried()));
    }

    private void sync() {
        player.containerMenu.broadcastChanges();
    }

    // What the player sees

    private void show(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        say(xyz(pos) + ": " + stateText(state));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            say("  block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
        }
        ResourceHandler<ItemResource> handler = blockEntity instanceof Container container
                ? VanillaContainerWrapper.of(container) : level.getCapability(Capabilities.Item.BLOCK, pos, null);
        // A block that answers only on some faces is read through the first face that answers.
        for (int i = 0; handler == null && i < Direction.values().length; i++) {
            handler = level.getCapability(Capabilities.Item.BLOCK, pos, Direction.values()[i]);
        }
        if (handler != null) {
            say("  " + (blockEntity instanceof Container ? "container" : "item handler") + ", " + handler.size() + " slots");
            for (int slot = 0; slot < handler.size(); slot++) {
                if (!handler.getResource(slot).isEmpty()) {
                    say("  slot " + slot + ": " + describe(handler.getResource(slot).toStack(handler.getAmountAsInt(slot))));
                }
            }
        }
        if (state.hasAnalogOutputSignal()) {
            say("  comparator signal " + state.getAnalogOutputSignal(level, pos, Direction.UP));
        }
    }

    private void inventory() {
        Inventory inventory = player.getInventory();
        say("selected hotbar slot " + inventory.getSelectedSlot());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                say("  slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
        if (!player.containerMenu.getCarried().isEmpty()) {
            say("  carrying " + describe(player.containerMenu.getCarried()));
        }
    }

    private void entities() {
        for (Entity entity : level.getAllEntities()) {
            if (entity != player && !known.contains(entity)) {
                known.add(entity);
            }
        }
        if (known.isEmpty()) {
            say("no entities");
        }
        for (int i = 0; i < known.size(); i++) {
            say("  " + (i + 1) + ": " + entityText(known.get(i)));
        }
    }

    private void tab() {
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath(MiniWorkers.MODID, "mini_workers"));
        say(tab.getDisplayName().getString() + ":");
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, false, level.registryAccess()));
        int i = 0;
        for (ItemStack stack : tab.getDisplayItems()) {
            say("  " + (++i) + ": " + describe(stack));
        }
    }

    /** Saves every block entity and entity and loads each back into a fresh object, as a world reload does. */
    private void reload() {
        player.closeContainer();
        List<BlockEntity> blockEntities = level.blockEntityList();
        for (BlockEntity old : blockEntities) {
            TagValueOutput saved = TagValueOutput.create();
            old.saveWithoutMetadata(saved);
            old.onChunkUnloaded();
            BlockEntity fresh = old.getType().create(old.getBlockPos(), old.getBlockState());
            fresh.loadWithComponents(TagValueInput.create(saved.buildResult()));
            level.setBlockEntity(fresh);
        }
        List<Entity> entities = new ArrayList<>();
        for (Entity old : level.getAllEntities()) {
            TagValueOutput saved = TagValueOutput.create();
            if (old == player) {
                continue;
            }
            // An entity that is not saved (shouldBeSaved false) is gone after the reload.
            boolean kept = old.save(saved);
            old.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            if (kept) {
                EntityType.create(TagValueInput.create(saved.buildResult()), level, EntitySpawnReason.LOAD).ifPresent(fresh -> {
                    entities.add(fresh);
                    known.replaceAll(e -> e == old ? fresh : e);
                });
            }
        }
        level.removeDiscardedEntities();
        entities.forEach(level::addFreshEntity);
        say("reloaded " + blockEntities.size() + " block entities and " + entities.size() + " entities");
    }

    // Text

    private void say(String text) {
        if (transcript != null) {
            transcript.append(text).append('\n');
        } else {
            System.out.println(text);
        }
    }

    /** Tests: the mod is loaded once per JVM (registries are global); each call gives a fresh world and player. */
    public static synchronized Launcher forTests() {
        if (shared == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            shared = new Launcher();
            shared.start();
        } else {
            shared.newWorld();
        }
        return shared;
    }

    /** Tests: plays the script's lines and returns what the player would have seen. */
    public String play(String script) {
        transcript = new StringBuilder();
        try {
            script.lines().forEach(this::run);
            return transcript.toString();
        } finally {
            transcript = null;
        }
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    private String entityText(Entity entity) {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())));
        text.append(String.format(Locale.ROOT, " at (%.1f, %.1f, %.1f)", entity.getX(), entity.getY(), entity.getZ()));
        if (entity instanceof ItemEntity item) {
            text.append(" item ").append(describe(item.getItem()));
        }
        if (entity instanceof LivingEntity living && !living.getMainHandItem().isEmpty()) {
            text.append(" holding ").append(describe(living.getMainHandItem()));
        }
        if (entity instanceof AgeableMob mob && mob.isBaby()) {
            text.append(", baby");
        }
        if (entity instanceof Animal animal && animal.isInLove()) {
            text.append(", in love");
        }
        if (entity.hasCustomName()) {
            text.append(", named \"").append(entity.getCustomName().getString()).append('"');
        }
        if (entity.isRemoved()) {
            text.append(", removed");
        }
        return text.toString();
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " " + stack.getHoverName().getString()
                + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")";
    }

    private static String stateText(BlockState state) {
        StringBuilder text = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        String sep = "[";
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            text.append(sep).append(property.getName()).append('=')
                    .append(value instanceof StringRepresentable s ? s.getSerializedName() : String.valueOf(value));
            sep = ",";
        }
        return text.append(sep.equals(",") ? "]" : "").toString();
    }

    private static String xyz(BlockPos p) {
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    // Arguments

    private static final class BadArgument extends RuntimeException {
        BadArgument(String message) {
            super(message);
        }
    }

    private static int integer(String s) {
        return Integer.parseInt(s);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(integer(a[from]), integer(a[from + 1]), integer(a[from + 2]));
    }

    private static boolean onOff(String s) {
        if (!s.equals("on") && !s.equals("off")) {
            throw new BadArgument("expected on or off");
        }
        return s.equals("on");
    }

    private static Direction face(String s) {
        Direction direction = Direction.byName(s.toLowerCase(Locale.ROOT));
        if (direction == null) {
            throw new BadArgument("no direction " + s);
        }
        return direction;
    }

    private static Vec3 faceCenter(BlockPos pos, Direction face) {
        return Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
    }

    private static Identifier id(String s) {
        Identifier id = Identifier.tryParse(s);
        if (id == null) {
            throw new BadArgument("bad id " + s);
        }
        return id;
    }

    private static ItemStack stack(String s, int count) {
        Identifier id = id(s);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new BadArgument("no item " + s);
        }
        if (count < 1) {
            throw new BadArgument("count must be at least 1");
        }
        return new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
    }

    private static BlockState state(String s, String[] properties) {
        Identifier id = id(s);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new BadArgument("no block " + s);
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        for (String assignment : properties) {
            String[] kv = assignment.split("=", 2);
            Property<?> property = kv.length < 2 ? null : state.getBlock().getStateDefinition().getProperty(kv[0]);
            if (property == null) {
                throw new BadArgument("no property " + assignment + " on " + s);
            }
            state = with(state, property, kv[1]);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new BadArgument("bad value " + value + " for " + property.getName())));
    }
}
