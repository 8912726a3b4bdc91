/*
 * Fills the game's registries through four deferred registers. Their entries are suppliers that
 * run only when the matching registry event fires, so each RegistryObject.get() works only after
 * that. The constructor attaches the registers to the mod event bus and queues the network channel
 * setup for the main thread. On a physical client it also adds the menu-screen binding and a
 * per-tick sound update. The item and block entity suppliers call STAGEBOX_SPEAKER.get(), which
 * relies on blocks being registered before items and block entity types.
 */
package com.example.stagebox;

import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundManager;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageBoxNetwork;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the speaker, its part block, the speaker wire, their items, the block entity and the
 * menu, and hooks the network channel, the screen and the client sound tick.
 */
@Mod(StageBox.MODID)
public final class StageBox {
    public static final String MODID = "stagebox";

    /**
     * Each register only gathers entries until its register(modEventBus) call in the constructor
     * attaches it to the registry event.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    private static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);

    public static final RegistryObject<StageBoxSpeakerBlock> STAGEBOX_SPEAKER = BLOCKS.register("stagebox_speaker",
            () -> new StageBoxSpeakerBlock(BlockBehaviour.Properties.of()));
    // The part block has no item: it is only ever placed by the speaker beside it.
    public static final RegistryObject<StageBoxSpeakerPartBlock> STAGEBOX_SPEAKER_PART = BLOCKS.register("stagebox_speaker_part",
            () -> new StageBoxSpeakerPartBlock(BlockBehaviour.Properties.of()));
    public static final RegistryObject<SpeakerWireBlock> SPEAKER_WIRE = BLOCKS.register("speaker_wire",
            () -> new SpeakerWireBlock(BlockBehaviour.Properties.of()));
    /**
     * Each item shares its block's registry path, so the speaker item and the speaker block are
     * both stagebox:stagebox_speaker.
     */
    public static final RegistryObject<BlockItem> STAGEBOX_SPEAKER_ITEM = ITEMS.register("stagebox_speaker",
            () -> new BlockItem(STAGEBOX_SPEAKER.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> SPEAKER_WIRE_ITEM = ITEMS.register("speaker_wire",
            () -> new BlockItem(SPEAKER_WIRE.get(), new Item.Properties()));
    /**
     * The type lists only the main speaker block as valid, so the part block can't hold this block
     * entity; build(null) gives it no data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<StageBoxSpeakerBlockEntity>> STAGEBOX_SPEAKER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("stagebox_speaker",
            () -> BlockEntityType.Builder.of(StageBoxSpeakerBlockEntity::new, STAGEBOX_SPEAKER.get()).build(null));
    /**
     * IForgeMenuType.create builds the client-side menu from an extra data buffer, which
     * openSpeakerMenu fills with the main block's position through openMenu(speaker, mainPos).
     */
    public static final RegistryObject<MenuType<StageBoxSpeakerMenu>> STAGEBOX_SPEAKER_MENU = MENU_TYPES.register("stagebox_speaker",
            () -> IForgeMenuType.create(StageBoxSpeakerMenu::new));

    public StageBox(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();
        // Without these four calls no supplier above ever runs, and get() on these objects fails.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        // The channel's message ids follow registration order, so it is registered once, here.
        modEventBus.addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, event -> event.enqueueWork(StageBoxNetwork::register));
        // This is the physical side, so a single-player client with its integrated server also
        // gets the client hooks.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientHooks.register(modEventBus);
        }
    }

    /**
     * Kept in its own class so that a dedicated server never loads the screen or sound classes.
     */
    private static final class ClientHooks {
        private static void register(IEventBus modEventBus) {
            // Setup events may run in parallel across mods, so enqueueWork defers the screen
            // binding to the main thread.
            modEventBus.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class,
                    event -> event.enqueueWork(() -> MenuScreens.register(STAGEBOX_SPEAKER_MENU.get(), StageBoxSpeakerScreen::new)));
            // Tick events fire on the game's own bus, not the mod bus, and Post runs once after
            // each client tick.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.Post.class,
                    event -> StageBoxSpeakerSoundManager.tick());
        }
    }
}
