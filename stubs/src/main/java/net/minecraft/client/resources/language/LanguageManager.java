// Stand-in for net.minecraft.client.resources.language.LanguageManager (written from the mod's calls): the chosen
// language code, settable.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public String m_264236_() { // getSelected
        return selected;
    }
}
