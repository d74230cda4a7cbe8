// Stand-in for net.minecraft.client.KeyMapping (written from the mod's calls): a named key binding with a held state and
// a count of presses not consumed yet. The host presses keys with setDown / click / press.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every key mapping made. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode,
            String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.key = type.m_84895_(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    /** One press of this key on every mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    /** Holds or releases this key on every mapping bound to it. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean m_90857_() { // isDown
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Host helper: one press (counted for consumeClick) of this mapping. */
    public void press() {
        clickCount++;
    }

    public boolean m_90859_() { // consumeClick
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) { // matches
        return key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() == keyCode
                : key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
    }

    public Component m_90863_() { // getTranslatedKeyMessage: a printable key as its character, others by name ("Space")
        int code = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM && code > 32 && code < 127) {
            return Component.m_237113_(String.valueOf((char) code));
        }
        return Component.m_237115_(key.m_84874_());
    }

    /** The key bound to the mapping named {@code name} (the last made under it), as KeybindContents shows it; else the name. */
    public static Component nameOf(String name) {
        for (int i = ALL.size() - 1; i >= 0; i--) if (ALL.get(i).name.equals(name)) return ALL.get(i).m_90863_();
        return Component.m_237115_(name);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + " " + key + "]";
    }
}
