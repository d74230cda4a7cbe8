// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (written from the mod's calls).
// Also holds the language table: every assets/<ns>/lang/en_us.json found on the class path (the mod's, and the stand-ins'
// names of Minecraft's and Mine Mine no Mi's things the mod shows), loaded on first use.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static volatile Map<String, String> language;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    public String m_237508_() { return getKey(); } // getKey

    @Override public String text() {
        String pattern = translate(key, fallback != null ? fallback : key);
        return format(pattern, args);
    }

    /** Fills %s, %n$s and %% with the arguments' plain text. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            if (d == 's') { out.append(argText(args, next++)); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                out.append(argText(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                i = j + 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String argText(Object[] args, int i) {
        // An index with no argument gives empty text here, whereas Minecraft treats it as a format
        // error and shows the whole pattern unformatted.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    /** The language table's text for {@code key}, else {@code orElse}. */
    public static String translate(String key, String orElse) {
        return language().getOrDefault(key, orElse);
    }

    public static boolean has(String key) { return language().containsKey(key); }

    /** The merged en_us table of every namespace found on the class path. */
    public static Map<String, String> language() {
        Map<String, String> lang = language;
        if (lang == null) {
            synchronized (TranslatableContents.class) {
                if (language == null) language = load();
                lang = language;
            }
        }
        return lang;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = TranslatableContents.class.getClassLoader();
        Set<URL> files = new LinkedHashSet<>();
        try {
            for (URL root : Collections.list(cl.getResources("assets"))) files.addAll(langFilesUnder(root));
            for (String ns : new String[] {"roadtolaughtale", "minecraft", "mineminenomi"})
                files.addAll(Collections.list(cl.getResources("assets/" + ns + "/lang/en_us.json")));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(TranslatableContents.class).warn("Cannot list language files", e);
        }
        for (URL url : files) {
            try (InputStream in = url.openStream()) {
                JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                if (json instanceof JsonObject obj)
                    obj.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString()); });
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(TranslatableContents.class).warn("Bad language file {}", url, e);
            }
        }
        return map;
    }

    private static Set<URL> langFilesUnder(URL assets) throws Exception {
        Set<URL> out = new LinkedHashSet<>();
        if ("file".equals(assets.getProtocol())) {
            Path dir = Paths.get(assets.toURI());
            try (Stream<Path> namespaces = Files.list(dir)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path f = ns.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(f)) out.add(f.toUri().toURL());
                }
            }
        } else if ("jar".equals(assets.getProtocol()) && assets.openConnection() instanceof JarURLConnection conn) {
            conn.setUseCaches(false);
            try (JarFile jar = conn.getJarFile()) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    String name = en.nextElement().getName();
                    if (name.matches("assets/[^/]+/lang/en_us\\.json"))
                        out.add(new URL("jar:" + conn.getJarFileURL() + "!/" + name));
                }
            }
        }
        return out;
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
