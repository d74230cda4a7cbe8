// Stand-in for Forge's mod loading (net.minecraftforge.fml.ModLoader), reduced to what the host needs: finds the mods'
// classes on the class path, constructs each @Mod class as Forge does, registers the @Mod.EventBusSubscriber classes
// on the right bus, loads the configs, fires the registration and the setup events on the mod buses.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    /** Client-side mod-bus events owned by the client stand-ins, posted (when they can be made with no argument) on a client. */
    private static final String[] CLIENT_MOD_EVENTS = {
            "net.minecraftforge.client.event.RegisterKeyMappingsEvent",
            "net.minecraftforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.minecraftforge.client.event.RegisterGuiOverlaysEvent",
    };

    private static final List<Supplier<? extends Event>> EXTRA_MOD_EVENTS = new ArrayList<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemLike>> TAB_CONTENTS = new LinkedHashMap<>();
    private static AddPackFindersEvent clientPackFinders;
    private static Path configDir;
    private static boolean loaded;

    private ModLoader() {
    }

    /** Loads the mod(s) of one package, configs in memory only. */
    public static void load(String modPackage, Dist dist) {
        load(dist, null, modPackage);
    }

    /**
     * Loads the mods found in {@code modPackages} (in that order: a library mod first), as Forge starts them.
     * {@code configDir} (may be null: defaults only, no file) receives each config as {@code <fileName>}, read back
     * when present. Runs once per JVM; later calls return at once.
     */
    public static synchronized void load(Dist dist, Path configDir, String... modPackages) {
        if (loaded) return;
        FMLEnvironment.dist = dist;
        ModLoader.configDir = configDir;
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ModLoader.class.getClassLoader();

        // 1. find the @Mod classes and the subscribers of each package
        Map<String, Class<?>> mods = new LinkedHashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        Map<Class<?>, String> packageMod = new HashMap<>();
        for (String pkg : modPackages) {
            List<Class<?>> classes = scan(pkg, loader);
            String pkgMod = null;
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null) {
                    mods.put(mod.value(), c);
                    pkgMod = mod.value();
                }
            }
            for (Class<?> c : classes) {
                if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                    subscribers.add(c);
                    if (pkgMod != null) packageMod.put(c, pkgMod);
                }
            }
        }

        // 2. construct each mod, then give it its subscribers (Forge's order)
        ModLoadingContext context = ModLoadingContext.get();
        for (Map.Entry<String, Class<?>> e : mods.entrySet()) {
            String modId = e.getKey();
            ModList.get().addMod(modId, rootOf(e.getValue()));
            context.setActiveNamespace(modId);
            FMLJavaModLoadingContext.of(modId);
            try {
                e.getValue().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                throw new IllegalStateException("Failed to construct mod " + modId + " (" + e.getValue().getName() + ")", cause);
            }
            for (Class<?> c : subscribers) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                String owner = sub.modid().isEmpty() ? packageMod.get(c) : sub.modid();
                if (!modId.equals(owner) || !Arrays.asList(sub.value()).contains(dist)) continue;
                IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD
                        ? FMLJavaModLoadingContext.of(modId).getModEventBus() : MinecraftForge.EVENT_BUS;
                try {
                    bus.register(c);
                } catch (LinkageError | RuntimeException ex) {
                    System.err.println("[ModLoader] could not register event subscriber " + c.getName() + ": " + ex);
                }
            }
        }
        context.setActiveNamespace("minecraft");

        // 3. configs
        for (ModConfig config : context.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT && !dist.isClient()) continue;
            try {
                if (configDir == null) config.getSpec().markLoaded();
                else config.getSpec().load(configDir.resolve(config.getFileName()));
            } catch (IOException ex) {
                throw new IllegalStateException("Could not load config " + config.getFileName(), ex);
            }
        }

        // 4. registration: one RegisterEvent per registry, sounds, blocks, entity types and items first
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(Registries.SOUND_EVENT, Registries.BLOCK, Registries.ENTITY_TYPE, Registries.f_256913_));
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.busRegistryKeys()) if (!keys.contains(key)) keys.add(key);
        for (ResourceKey<? extends Registry<?>> key : keys) postModBusEvent(new RegisterEvent(key));

        // 5. setup events
        postModBusEvent(new EntityAttributeCreationEvent());
        postModBusEvent(new SpawnPlacementRegisterEvent());
        Registry<CreativeModeTab> tabs = Registry.of(Registries.f_279569_);
        Set<ResourceKey<CreativeModeTab>> tabKeys = new LinkedHashSet<>();
        for (ResourceLocation id : tabs.keySet()) tabKeys.add(ResourceKey.create(Registries.f_279569_, id));
        tabKeys.add(CreativeModeTabs.f_256968_);
        tabKeys.add(CreativeModeTabs.f_256731_);
        for (ResourceKey<CreativeModeTab> key : tabKeys) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tabs.get(key), key);
            postModBusEvent(event);
            TAB_CONTENTS.put(key, event.getEntries());
        }
        if (dist.isClient()) {
            clientPackFinders = new AddPackFindersEvent(PackType.CLIENT_RESOURCES);
            postModBusEvent(clientPackFinders);
            for (String name : CLIENT_MOD_EVENTS) {
                Event event = construct(name, loader);
                if (event != null) postModBusEvent(event);
            }
        }
        for (Supplier<? extends Event> extra : EXTRA_MOD_EVENTS) postModBusEvent(extra.get());
        loaded = true;
    }

    /** Posts an event on every mod's bus, in mod order. */
    public static void postModBusEvent(Event event) {
        for (IEventBus bus : FMLJavaModLoadingContext.allModBuses()) bus.post(event);
    }

    /** What the mods put in a creative tab. */
    public static List<ItemLike> getCreativeTabContents(ResourceKey<CreativeModeTab> tab) { return TAB_CONTENTS.getOrDefault(tab, List.of()); }

    /** The config folder given to load, or null. */
    public static Path getConfigDir() { return configDir; }

    private static Event construct(String className, ClassLoader loader) {
        try {
            return (Event) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return null;
        }
    }

    /** The classes of a package and its sub-packages, from every folder or jar of the class path holding it. */
    private static List<Class<?>> scan(String pkg, ClassLoader loader) {
        String path = pkg.replace('.', '/');
        Set<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                if (url.getProtocol().equals("file")) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.map(p -> dir.relativize(p).toString().replace(java.io.File.separatorChar, '/'))
                                .filter(n -> n.endsWith(".class"))
                                .forEach(n -> names.add(path + "/" + n));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (entry.getName().startsWith(path + "/") && entry.getName().endsWith(".class")) names.add(entry.getName());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan package " + pkg, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String file : names) {
            String name = file.substring(0, file.length() - ".class".length()).replace('/', '.');
            if (name.matches(".*\\$\\d.*") || name.endsWith("package-info") || name.endsWith("module-info")) continue;
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (LinkageError | ClassNotFoundException e) {
                // a class that cannot load here (a missing dependency) holds no mod or subscriber we can use
            }
        }
        return classes;
    }

    /** The class-path root (folder, or the root of the jar) a class was loaded from. */
    private static Path rootOf(Class<?> c) {
        try {
            Path location = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(location)) return location;
            FileSystem fs = FileSystems.newFileSystem(location, (ClassLoader) null);
            return fs.getPath("/");
        } catch (IOException | URISyntaxException | NullPointerException e) {
            return Path.of(".");
        }
    }
}
