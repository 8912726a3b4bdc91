// Stand-in for Minecraft's client entry point. It loads the @Mod class found in the build output as
// Forge's loader does, then runs one server level and its client copy for one player, a tick at a
// time, driven by console commands read from standard input.
package net.minecraft.client.main;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public class Main {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static boolean modsLoaded;

    static {
        // Screens draw into images, with no display.
        System.setProperty("java.awt.headless", "true");
    }

    private final PrintStream out;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final ServerLevel serverLevel = new ServerLevel();
    private final ClientLevel clientLevel = new ClientLevel();
    private final ServerPlayer serverPlayer = new ServerPlayer(serverLevel);
    private final LocalPlayer player;

    /**
     * Loads the mods once for the process, leaves any world joined before and joins a new, empty
     * one, with the player at 0.5 64 0.5.
     */
    public Main(Path gameDir, PrintStream out) {
        this.out = out;
        FMLPaths.GAMEDIR.set(gameDir);
        loadMods();
        leaveWorld();
        player = new LocalPlayer(clientLevel, out);
        serverLevel.setMirror(clientLevel);
        serverLevel.addPlayer(serverPlayer);
        clientLevel.addPlayer(player);
        serverPlayer.setPos(0.5D, 64.0D, 0.5D);
        player.setPos(0.5D, 64.0D, 0.5D);
        minecraft.setWorld(clientLevel, player, new ClientPacketListener(serverPlayer));
    }

    public static void main(String[] args) throws IOException {
        // Only --gameDir as the first two arguments is read, defaulting to run; Minecraft's own
        // entry point parses its options in any order and defaults the game directory to the
        // current one.
        Path gameDir = Path.of(args.length >= 2 && args[0].equals("--gameDir") ? args[1] : "run");
        Main game = new Main(gameDir, System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                try {
                    game.execute(line.trim());
                } catch (RuntimeException exception) {
                    System.out.println("error: " + exception);
                }
            }
        }
    }

    /**
     * Runs one console command, printing what it shows.
     */
    public void execute(String command) {
        String[] words = command.split("\\s+");
        String rest = command.substring(words[0].length()).trim();
        switch (words[0]) {
            case "place" -> place(words[1], blockPos(words, 2), words.length > 5 ? Direction.valueOf(words[5].toUpperCase(Locale.ROOT)) : Direction.NORTH);
            case "break" -> breakBlock(blockPos(words, 1));
            case "use" -> use(blockPos(words, 1));
            case "screen" -> printScreen();
            case "click" -> click(rest);
            case "slide" -> slide(rest.substring(0, rest.lastIndexOf(' ')), Double.parseDouble(words[words.length - 1]));
            case "type" -> type(rest);
            case "wheel" -> wheel(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "shot" -> screenshot(Path.of(rest));
            case "close" -> pressEscape();
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "tp" -> teleport(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "status" -> printStatus();
            case "relog" -> relog();
            default -> out.println("unknown command: " + command);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        out.println("time " + serverLevel.getGameTime());
    }

    /**
     * One game tick: the server's time, block entity tickers, received packets and open menu, then
     * the client's tick event, screen and sound engine.
     */
    private void tick() {
        // Server and client advance in lockstep on this one thread, with the client's time copied
        // straight from the server's; in Minecraft the integrated server ticks on its own thread
        // and the client learns the time from packets.
        serverLevel.setGameTime(serverLevel.getGameTime() + 1);
        clientLevel.setGameTime(serverLevel.getGameTime());
        serverLevel.tickBlockEntities();
        minecraft.getConnection().handleReceived();
        if (serverPlayer.containerMenu != null) {
            // An invalid menu is cleared on both sides at once and the screen closed; Minecraft's
            // server instead closes it, falls back to the player's inventory menu and tells the
            // client by packet.
            if (!serverPlayer.containerMenu.stillValid(serverPlayer)) {
                closeScreen();
            } else if (player.containerMenu != null) {
                serverPlayer.containerMenu.sendDataTo(player.containerMenu);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        minecraft.getSoundManager().tick();
    }

    private void place(String itemId, BlockPos pos, Direction look) {
        serverLevel.takeChangedBlocks();
        if (!(ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(itemId)) instanceof BlockItem item)) {
            out.println("no item " + itemId);
            return;
        }
        if (serverLevel.getBlockState(pos).isAir()) {
            // Only air is replaced and setPlacedBy gets an empty stack, where Minecraft places
            // through BlockItem.place, which also checks replaceability, survival and collisions
            // and passes the held stack.
            BlockState state = item.getBlock().getStateForPlacement(new BlockPlaceContext(serverLevel, serverPlayer, pos, look));
            if (state != null && serverLevel.setBlock(pos, state, Block.UPDATE_ALL)) {
                state.getBlock().setPlacedBy(serverLevel, pos, state, serverPlayer, ItemStack.EMPTY);
            }
        }
        printChangedBlocks();
    }

    private void breakBlock(BlockPos pos) {
        serverLevel.takeChangedBlocks();
        // The block is removed with no drops and none of the hooks that Minecraft runs when a
        // player breaks a block.
        serverLevel.removeBlock(pos, false);
        printChangedBlocks();
    }

    private void printChangedBlocks() {
        List<BlockPos> changed = serverLevel.takeChangedBlocks();
        if (changed.isEmpty()) {
            out.println("nothing happened");
        }
        for (BlockPos pos : changed) {
            BlockState state = serverLevel.getBlockState(pos);
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.getBlock());
            StringBuilder line = new StringBuilder("block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + (id == null ? "minecraft:air" : id));
            state.getValues().forEach((property, value) -> line.append(' ').append(property.getName()).append('=').append(value));
            out.println(line);
        }
    }

    /**
     * Uses the block once the server has handled the packets the client sent before it, as the
     * game orders them.
     */
    private void use(BlockPos pos) {
        Screen before = minecraft.screen;
        minecraft.getConnection().handleReceived();
        serverLevel.getBlockState(pos).useWithoutItem(serverLevel, serverPlayer, new BlockHitResult(pos));
        out.println(minecraft.screen != null && minecraft.screen != before ? "screen \"" + minecraft.screen.getTitle().getString() + "\"" : "nothing happened");
    }

    private void closeScreen() {
        minecraft.setScreen(null);
        player.containerMenu = null;
        serverPlayer.containerMenu = null;
    }

    private GuiGraphics render() {
        GuiGraphics guiGraphics = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        minecraft.screen.render(guiGraphics, -1, -1, 0.0F);
        return guiGraphics;
    }

    private void printScreen() {
        if (minecraft.screen == null) {
            out.println("no screen");
            return;
        }
        out.println("screen \"" + minecraft.screen.getTitle().getString() + "\"");
        render().getStrings().forEach(text -> out.println("text \"" + text + "\""));
        for (AbstractWidget widget : minecraft.screen.getWidgets()) {
            if (widget.visible) {
                out.println("widget \"" + widget.getMessage().getString() + "\" active=" + widget.active);
            }
        }
    }

    /**
     * Clicks the widget named by the text, or the point given as two whole numbers.
     */
    private void click(String target) {
        String[] point = target.split(" ");
        if (point.length == 2 && point[0].matches("-?\\d+") && point[1].matches("-?\\d+")) {
            clickAt(Integer.parseInt(point[0]), Integer.parseInt(point[1]), target);
            return;
        }
        AbstractWidget widget = findWidget(target, false);
        if (widget == null) {
            out.println("no widget \"" + target + "\"");
        } else {
            clickAt(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D, target);
        }
    }

    private void slide(String target, double fraction) {
        AbstractWidget slider = findWidget(target, true);
        if (slider == null) {
            out.println("no widget \"" + target + "\"");
        } else {
            clickAt(slider.getX() + 4 + fraction * (slider.getWidth() - 8), slider.getY() + slider.getHeight() / 2.0D, target);
        }
    }

    private void clickAt(double x, double y, String target) {
        AbstractWidget widget = null;
        if (minecraft.screen != null) {
            for (AbstractWidget candidate : minecraft.screen.getWidgets()) {
                if (widget == null && candidate.isMouseOver(x, y)) {
                    widget = candidate;
                }
            }
        }
        if (widget == null) {
            out.println("no widget \"" + target + "\"");
            return;
        }
        String message = widget.getMessage().getString();
        // Only the press of button 0 is sent; the game also delivers the matching release, which
        // never reaches the screen here.
        minecraft.screen.mouseClicked(x, y, 0);
        out.println("clicked \"" + message + "\"");
    }

    /**
     * The first visible widget whose message, trimmed and less a leading "> ", equals the text,
     * else the first that contains it, ignoring case.
     */
    private AbstractWidget findWidget(String text, boolean slidersOnly) {
        List<AbstractWidget> candidates = new ArrayList<>();
        if (minecraft.screen != null) {
            for (AbstractWidget widget : minecraft.screen.getWidgets()) {
                if (widget.visible && (!slidersOnly || widget instanceof AbstractSliderButton)) {
                    candidates.add(widget);
                }
            }
        }
        String wanted = text.toLowerCase(Locale.ROOT);
        for (boolean exact : new boolean[] {true, false}) {
            for (AbstractWidget widget : candidates) {
                String label = widget.getMessage().getString().trim();
                label = (label.startsWith("> ") ? label.substring(2) : label).toLowerCase(Locale.ROOT);
                if (exact ? label.equals(wanted) : label.contains(wanted)) {
                    return widget;
                }
            }
        }
        return null;
    }

    /**
     * Types each character as a keyboard does: its key goes to the screen, then, while the screen
     * is still open, the character. A letter's key code is the letter in upper case.
     */
    private void type(String text) {
        if (minecraft.screen == null || !(minecraft.screen.getFocused() instanceof EditBox)) {
            out.println("no text box focused");
            return;
        }
        for (char character : text.toCharArray()) {
            if (minecraft.screen != null) {
                minecraft.screen.keyPressed(Character.toUpperCase(character), 0, 0);
            }
            if (minecraft.screen != null) {
                minecraft.screen.charTyped(character, 0);
            }
        }
        out.println(minecraft.screen == null ? "no screen" : "typed \"" + text + "\"");
    }

    /**
     * Presses Escape (256), which closes the open screen.
     */
    private void pressEscape() {
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(256, 0, 0);
        }
        out.println(minecraft.screen == null ? "closed" : "screen \"" + minecraft.screen.getTitle().getString() + "\"");
    }

    private void wheel(double x, double y, double amount) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(x, y, 0.0D, amount);
        }
        out.println("scrolled");
    }

    private void screenshot(Path file) {
        if (minecraft.screen == null) {
            out.println("no screen");
            return;
        }
        try {
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            ImageIO.write(render().getImage(), "png", file.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        out.println("saved " + file);
    }

    private void teleport(double x, double y, double z) {
        serverPlayer.setPos(x, y, z);
        player.setPos(x, y, z);
        out.println("player at " + x + " " + y + " " + z);
    }

    private void printStatus() {
        for (BlockEntity blockEntity : serverLevel.getBlockEntities()) {
            if (blockEntity instanceof StageBoxSpeakerBlockEntity speaker) {
                BlockPos pos = speaker.getBlockPos();
                out.printf(Locale.ROOT, "speaker %d %d %d facing=%s active=%s selected=\"%s\" playing=\"%s\" wants=%s paused=%s ticks=%d duration=%d volume=%d revision=%d%n",
                        pos.getX(), pos.getY(), pos.getZ(), speaker.getBlockState().getValue(StageBoxSpeakerBlock.FACING), speaker.isActive(),
                        speaker.getSelectedSongPath(), speaker.getPlayingSongPath(), speaker.wantsPlayback(), speaker.isAutoPaused(),
                        speaker.getPlaybackTicks(), speaker.getPlayingDurationTicks(), speaker.getVolumePercent(), speaker.getPlaybackRevision());
            }
        }
        minecraft.getSoundManager().getHeardSeconds().forEach((sound, heard) -> out.printf(Locale.ROOT,
                "sound %.2f %.2f %.2f song=\"%s\" volume=%.2f heard=%.2f%n", sound.getX(), sound.getY(), sound.getZ(),
                sound instanceof StageBoxSpeakerSoundInstance speakerSound ? speakerSound.getSongPath() : "", sound.getVolume(), heard));
    }

    /**
     * Leaves the world and joins it again: every block entity is saved with its block state,
     * all are unloaded, and new ones are loaded from the saved tags. The client's copies load the
     * server's update tags.
     */
    private void relog() {
        leaveWorld();
        relogBlockEntities(serverLevel, serverLevel);
        relogBlockEntities(clientLevel, serverLevel);
        minecraft.setWorld(clientLevel, player, new ClientPacketListener(serverPlayer));
        out.println("relogged");
    }

    private static void relogBlockEntities(Level level, ServerLevel source) {
        List<BlockEntity> loaded = level.getBlockEntities();
        List<CompoundTag> tags = new ArrayList<>();
        for (BlockEntity blockEntity : loaded) {
            BlockEntity saved = source.getBlockEntity(blockEntity.getBlockPos());
            tags.add(level == source ? saved.saveWithoutMetadata(level.registryAccess()) : saved.getUpdateTag(level.registryAccess()));
        }
        loaded.forEach(blockEntity -> level.removeBlockEntity(blockEntity.getBlockPos()));
        for (int i = 0; i < loaded.size(); i++) {
            BlockState state = loaded.get(i).getBlockState();
            BlockEntity fresh = ((EntityBlock) state.getBlock()).newBlockEntity(loaded.get(i).getBlockPos(), state);
            fresh.loadWithComponents(tags.get(i), level.registryAccess());
            level.setBlockEntity(fresh);
        }
    }

    /**
     * Closes the screen and leaves the world, then ticks the client once without a level, as the
     * game does on its title screen.
     */
    private void leaveWorld() {
        if (minecraft.level == null) {
            return;
        }
        minecraft.setScreen(null);
        minecraft.setWorld(null, null, null);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    private static BlockPos blockPos(String[] words, int start) {
        return new BlockPos(Integer.parseInt(words[start]), Integer.parseInt(words[start + 1]), Integer.parseInt(words[start + 2]));
    }

    /**
     * Finds the classes marked @Mod among the compiled classes beside this one, constructs each
     * with a loading context, loads its English translations, fills the registries in order and
     * runs the common and client setup.
     */
    private static synchronized void loadMods() {
        if (modsLoaded) {
            return;
        }
        modsLoaded = true;
        IEventBus modEventBus = IEventBus.create();
        try {
            Path root = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<Path> classFiles;
            try (Stream<Path> files = Files.walk(root)) {
                classFiles = files.filter(path -> path.toString().endsWith(".class")).toList();
            }
            for (Path file : classFiles) {
                // A class counts as a mod when its raw bytes, read as ISO-8859-1 so that each byte
                // maps to one char, contain the annotation's descriptor; Forge's loader instead
                // reads class annotations with a bytecode scanner and takes mod ids from
                // mods.toml.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) {
                    String className = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                    Class<?> modClass = Class.forName(className);
                    Mod mod = modClass.getAnnotation(Mod.class);
                    if (mod != null) {
                        try (InputStream lang = modClass.getResourceAsStream("/assets/" + mod.value() + "/lang/en_us.json")) {
                            if (lang != null) {
                                Language.load(lang);
                            }
                        }
                        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modEventBus));
                    }
                }
            }
        } catch (IOException | URISyntaxException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the mods", exception);
        }
        for (ForgeRegistry<?> registry : ForgeRegistries.LOADING_ORDER) {
            modEventBus.post(new RegisterEvent(registry));
        }
        // Common setup and then client setup run on this thread, each followed at once by its
        // queued work; Forge dispatches these events to mods in parallel and runs the enqueued
        // work afterwards on the main thread.
        for (ParallelDispatchEvent setup : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
            modEventBus.post(setup);
            setup.runQueuedWork();
        }
    }
}
