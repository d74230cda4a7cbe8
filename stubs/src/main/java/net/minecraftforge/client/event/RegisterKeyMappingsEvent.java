// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (written from the mod's calls): the mod's key
// bindings, kept in KEY_MAPPINGS and added to the client options' key list.
package net.minecraftforge.client.event;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** Every key mapping registered, in order. */
    public static final List<KeyMapping> KEY_MAPPINGS = new CopyOnWriteArrayList<>();
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public RegisterKeyMappingsEvent() {
        this(Minecraft.getInstance().options);
    }

    public void register(KeyMapping key) {
        if (!KEY_MAPPINGS.contains(key)) KEY_MAPPINGS.add(key);
        if (Arrays.asList(options.keyMappings).contains(key)) return;
        KeyMapping[] keys = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        keys[keys.length - 1] = key;
        options.keyMappings = keys;
    }
}
