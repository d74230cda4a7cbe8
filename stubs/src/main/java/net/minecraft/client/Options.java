// Stand-in for net.minecraft.client.Options (written from the mod's calls): the client settings the mod reads and writes.
// hideGui and f_92062_ are the same setting under two names: Minecraft.getInstance() reconciles them.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean f_92062_; // hideGui
    public boolean hideGui;
    private boolean lastHideGui;
    public boolean f_92126_ = true; // pauseOnLostFocus
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, "key.categories.movement"); // keyJump
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", InputConstants.Type.KEYSYM, 70, "key.categories.inventory"); // keySwapOffhand
    // the movement keys (read into the client player's input) and sneak, Minecraft's defaults
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    /** Every key binding, the mod's registered ones appended (RegisterKeyMappingsEvent). */
    public KeyMapping[] keyMappings = {f_92089_, f_92093_, keyUp, keyDown, keyLeft, keyRight, keyShift};
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>("options.hideLightningFlashes", false);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { // getCameraType
        return cameraType;
    }

    public void m_92157_(CameraType type) { // setCameraType
        this.cameraType = type;
    }

    public void setCameraType(CameraType type) {
        m_92157_(type);
    }

    public OptionInstance<Boolean> m_231935_() { // hideLightningFlash
        return hideLightningFlash;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    /** Makes hideGui and f_92062_ agree again: the one written since the last call wins. */
    void sync() {
        if (hideGui != lastHideGui) f_92062_ = lastHideGui = hideGui;
        else if (f_92062_ != lastHideGui) hideGui = lastHideGui = f_92062_;
    }
}
