// Stand-in for net.minecraft.client.OptionInstance (written from the mod's calls): one settable option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public String key() {
        return key;
    }

    public T m_231551_() { // get
        return value;
    }
}
