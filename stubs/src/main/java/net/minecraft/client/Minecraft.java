// Stand-in for net.minecraft.client.Minecraft (written from the mod's calls): the one client object. Its fields are
// plain and settable (the host sets player, level, crosshair entity...); nothing is rendered.
// player/f_91074_, level/f_91073_ and screen/f_91080_ are one value under two names: whichever was written last is
// copied to the other each time the instance is fetched (getInstance / m_91087_).
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer f_91074_; // player
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel f_91073_; // level
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen f_91080_; // screen
    @Nullable
    public Screen screen;
    public final Options f_91066_ = new Options(); // options
    public final Options options = f_91066_;
    public final Font f_91062_ = new Font(); // font
    public final GameRenderer f_91063_ = new GameRenderer(); // gameRenderer
    public final ParticleEngine f_91061_ = new ParticleEngine(); // particleEngine
    @Nullable
    public Entity f_91076_; // crosshairPickEntity
    public File gameDirectory = new File(System.getProperty("java.io.tmpdir"), "rtl-client");
    /** Fraction of the current tick at the frame being drawn (getFrameTime). */
    public float partialTick;
    @Nullable
    private Entity cameraEntity;
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private LocalPlayer lastPlayer;
    private ClientLevel lastLevel;
    private Screen lastScreen;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        instance.sync();
        return instance;
    }

    public static Minecraft m_91087_() { // getInstance
        return getInstance();
    }

    /** Copies the last-written name of each doubly named field to the other. */
    private void sync() {
        if (player != lastPlayer) f_91074_ = player;
        else if (f_91074_ != lastPlayer) player = f_91074_;
        if (player != lastPlayer) {
            if (cameraEntity == null || cameraEntity == lastPlayer) cameraEntity = player;
            lastPlayer = player;
        }
        if (level != lastLevel) f_91073_ = lastLevel = level;
        else if (f_91073_ != lastLevel) level = lastLevel = f_91073_;
        if (screen != lastScreen) f_91080_ = lastScreen = screen;
        else if (f_91080_ != lastScreen) screen = lastScreen = f_91080_;
        options.sync();
    }

    /** Host helper: sets the client player (both names) and the camera to it. */
    public void setPlayer(@Nullable LocalPlayer player) {
        this.player = player;
        sync();
    }

    /** Host helper: sets the client level (both names). */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        sync();
    }

    /** Closes the open screen (removed) and opens the new one sized to the GUI-scaled window (init). */
    public void m_91152_(@Nullable Screen newScreen) { // setScreen
        sync();
        Screen old = screen;
        if (old != null && old != newScreen) old.m_7861_();
        screen = f_91080_ = lastScreen = newScreen;
        if (newScreen != null) {
            newScreen.m_6575_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void setScreen(@Nullable Screen newScreen) {
        m_91152_(newScreen);
    }

    /** Paused while a pausing screen is open. */
    public boolean m_91104_() { // isPaused
        sync();
        return screen != null && screen.m_7043_();
    }

    public float m_91296_() { // getFrameTime
        return partialTick;
    }

    @Nullable
    public Entity m_91288_() { // getCameraEntity
        return cameraEntity;
    }

    public void m_91118_(@Nullable Entity entity) { // setCameraEntity
        this.cameraEntity = entity;
    }

    public SoundManager m_91106_() { // getSoundManager
        return soundManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager m_91397_() { // getMusicManager
        return musicManager;
    }

    public LanguageManager m_91102_() { // getLanguageManager
        return languageManager;
    }

    public RenderBuffers m_91269_() { // renderBuffers
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() { // getEntityRenderDispatcher
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() { // getBlockRenderer
        return blockRenderer;
    }

    public EntityModelSet m_167973_() { // getEntityModels
        return entityModels;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the task now: the host's client and its caller share one thread. */
    public void execute(Runnable task) {
        task.run();
    }
}
