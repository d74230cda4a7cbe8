// Stand-in for net.minecraftforge.common.ForgeConfigSpec (written from the mod's calls): a tree of typed values with
// defaults, built by a Builder; ModLoader loads it from / writes it to a small TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return loaded; }

    /** Marks the spec loaded with the values it holds (defaults unless set). */
    public void markLoaded() { loaded = true; }

    /** Reads the values found in {@code file} (when it exists), then writes the whole spec back to it. */
    public void load(Path file) throws IOException {
        if (Files.exists(file)) {
            List<String> section = List.of();
            Map<String, String> raw = new HashMap<>();
            for (String line : Files.readAllLines(file)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = List.of(t.substring(1, t.length() - 1).trim().split("\\."));
                } else if (t.contains("=")) {
                    String k = t.substring(0, t.indexOf('=')).trim();
                    List<String> path = new ArrayList<>(section);
                    path.add(k);
                    // The whole rest of the line becomes the value, so a trailing # comment or a
                    // value that spans lines keeps the default instead of being read. Both are
                    // valid TOML that Forge's NightConfig reads.
                    raw.put(String.join(".", path), t.substring(t.indexOf('=') + 1).trim());
                }
            }
            for (ConfigValue<?> v : values) {
                String text = raw.get(String.join(".", v.path));
                if (text != null) v.parse(text);
            }
        }
        save(file);
        loaded = true;
    }

    /** Writes every value (with its comment) under its section; root values first, as TOML wants. */
    public void save(Path file) throws IOException {
        Map<List<String>, List<ConfigValue<?>>> sections = new LinkedHashMap<>();
        sections.put(List.of(), new ArrayList<>());
        for (ConfigValue<?> v : values) sections.computeIfAbsent(v.path.subList(0, v.path.size() - 1), k -> new ArrayList<>()).add(v);
        StringBuilder out = new StringBuilder();
        for (Map.Entry<List<String>, List<ConfigValue<?>>> e : sections.entrySet()) {
            List<String> section = e.getKey();
            if (e.getValue().isEmpty()) continue;
            String indent = "\t".repeat(section.size());
            if (!section.isEmpty()) {
                String outer = "\t".repeat(section.size() - 1);
                out.append('\n');
                for (String c : sectionComments.getOrDefault(section, new String[0])) out.append(outer).append("# ").append(c).append('\n');
                out.append(outer).append('[').append(String.join(".", section)).append("]\n");
            }
            for (ConfigValue<?> v : e.getValue()) {
                for (String c : v.comment) out.append(indent).append("# ").append(c).append('\n');
                out.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ").append(v.format()).append('\n');
            }
        }
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString());
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new HashMap<>();
        private final List<String> current = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (comment.length > 0) sectionComments.put(List.copyOf(current), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, String path) {
            List<String> full = new ArrayList<>(current);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = List.copyOf(full);
            value.comment = comment;
            comment = new String[0];
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) { return add(new ConfigValue<>(defaultValue), path); }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            ConfigValue<T> value = define(path, defaultValue);
            value.validator = validator;
            return value;
        }
        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(defaultValue), path); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(defaultValue, min, max), path); }
        public LongValue defineInRange(String path, long defaultValue, long min, long max) { return add(new LongValue(defaultValue, min, max), path); }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return add(new DoubleValue(defaultValue, min, max), path); }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Config builder has unpopped sections: " + current);
            return new ForgeConfigSpec(values, sectionComments);
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T object = consumer.apply(this);
            return Pair.of(object, build());
        }
    }

    /** One config entry: its default, and the value read from the file or set by code. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;
        List<String> path = List.of();
        String[] comment = new String[0];
        ForgeConfigSpec spec;
        Predicate<Object> validator = v -> true;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override public T get() { return value; }
        public void set(T value) { this.value = value; }
        /**
         * This body is empty. In Forge, save writes the owning spec's config to its file; here a
         * value set by code reaches the file only through ForgeConfigSpec.save or load.
         */
        public void save() { }

        String format() {
            return value instanceof String s ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(value);
        }

        /** Parses a file value like the default's type; an invalid one keeps the default (as Forge corrects it). */
        @SuppressWarnings("unchecked")
        void parse(String text) {
            try {
                Object parsed;
                if (defaultValue instanceof String) {
                    // Only double-quoted strings with \" and \\ escapes are read. A TOML literal
                    // 'string', or another escape such as \n that NightConfig accepts, keeps the
                    // default, or is kept as written.
                    if (!text.startsWith("\"") || !text.endsWith("\"") || text.length() < 2) return;
                    parsed = text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                } else if (defaultValue instanceof Boolean) {
                    if (!text.equals("true") && !text.equals("false")) return;
                    parsed = Boolean.parseBoolean(text);
                } else if (defaultValue instanceof Integer) parsed = Integer.parseInt(text);
                else if (defaultValue instanceof Long) parsed = Long.parseLong(text);
                else if (defaultValue instanceof Double) parsed = Double.parseDouble(text);
                else return;
                if (valid(parsed) && validator.test(parsed)) value = (T) parsed;
            } catch (NumberFormatException e) {
                // keep the default
            }
        }

        boolean valid(Object parsed) { return true; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) { super(defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;
        IntValue(int defaultValue, int min, int max) { super(defaultValue); this.min = min; this.max = max; }
        @Override boolean valid(Object v) { return (Integer) v >= min && (Integer) v <= max; }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;
        LongValue(long defaultValue, long min, long max) { super(defaultValue); this.min = min; this.max = max; }
        @Override boolean valid(Object v) { return (Long) v >= min && (Long) v <= max; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;
        DoubleValue(double defaultValue, double min, double max) { super(defaultValue); this.min = min; this.max = max; }
        @Override boolean valid(Object v) { return (Double) v >= min && (Double) v <= max; }
    }
}
