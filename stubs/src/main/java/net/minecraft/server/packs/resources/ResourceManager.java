// Stand-in for net.minecraft.server.packs.resources.ResourceManager (written from the mod's calls): finds the files
// of the loaded packs by id. The plain implementation, ClassPath, reads <root>/<namespace>/<path> ("data" or "assets")
// from every class path entry (folders and jars) of a class loader, e.g. the mod's classes and resources.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public interface ResourceManager {
    /** listResources: the files under {@code <namespace>/<directory>/} (any depth) whose id passes the filter,
     *  keyed "namespace:directory/relative/path.ext". */
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
    /** getResource: the file with this id, if any. */
    Optional<Resource> m_213713_(ResourceLocation id);

    /** The files of one pack type on a class loader's class path (later entries do not replace earlier ones). */
    final class ClassPath implements ResourceManager {
        private final Map<ResourceLocation, Resource> files = new TreeMap<>();

        public ClassPath(ClassLoader loader, PackType type) {
            String root = type.m_10305_();
            try {
                Enumeration<URL> roots = loader.getResources(root);
                while (roots.hasMoreElements()) scan(roots.nextElement(), root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void scan(URL rootUrl, String root) throws IOException {
            if ("file".equals(rootUrl.getProtocol())) {
                Path dir;
                try {
                    dir = Paths.get(rootUrl.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        add(dir.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
                    }
                }
            } else if ("jar".equals(rootUrl.getProtocol())) {
                URLConnection connection = rootUrl.openConnection();
                if (!(connection instanceof JarURLConnection jarConnection)) return;
                jarConnection.setUseCaches(false);
                URL jarUrl = jarConnection.getJarFileURL();
                try (JarFile jar = jarConnection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.isDirectory() || !entry.getName().startsWith(root + "/")) continue;
                        add(entry.getName().substring(root.length() + 1), new URL("jar:" + jarUrl + "!/" + entry.getName()));
                    }
                }
            }
        }

        /** relative is "<namespace>/<path>". */
        private void add(String relative, URL url) {
            int slash = relative.indexOf('/');
            if (slash <= 0) return;
            files.putIfAbsent(new ResourceLocation(relative.substring(0, slash), relative.substring(slash + 1)), new Resource(url));
        }

        @Override public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>();
            String prefix = directory.endsWith("/") ? directory : directory + "/";
            files.forEach((id, resource) -> {
                if (id.getPath().startsWith(prefix) && filter.test(id)) found.put(id, resource);
            });
            return found;
        }

        @Override public Optional<Resource> m_213713_(ResourceLocation id) { return Optional.ofNullable(files.get(id)); }
    }
}
