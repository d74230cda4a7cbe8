// Stand-in for net.minecraft.server.level.ServerPlayer (written from the mod's calls): a player on the integrated
// server. Everything the player is told (system messages, action-bar text, broadcasts, opened menus) is kept in
// order in {@link #received} and also passed to {@link #OUTPUT} when the host sets it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayer extends Player {
    /** Where the host prints what any player is told (null: only kept in {@link #received}). */
    public static Consumer<String> OUTPUT;

    /** What this player was told, in order ("[actionbar] " marks action-bar text, "[menu] " an opened menu). */
    public final List<String> received = new ArrayList<>();
    public final MinecraftServer f_8924_; // server
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_; // connection
    public final ServerPlayerGameMode f_8941_; // gameMode
    private final PlayerAdvancements advancements;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;
    @Nullable private Merchant tradingWith;
    private int lastTicked = -1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = new PlayerAdvancements(this);
        new ServerGamePacketListenerImpl(this);
    }

    // ---- what the player is told ----

    private void tell(String text) {
        received.add(text);
        if (OUTPUT != null) OUTPUT.accept(text);
    }

    public void m_213846_(Component message) { tell(message.getString()); } // sendSystemMessage
    public void sendSystemMessage(Component message) { m_213846_(message); }

    public void m_240418_(Component message, boolean overlay) { // sendSystemMessage(message, overlay)
        tell((overlay ? "[actionbar] " : "") + message.getString());
    }

    @Override public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); } // displayClientMessage

    // ---- level, server, game mode ----

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel
    public ServerLevel serverLevel() { return m_284548_(); }
    public MinecraftServer m_20194_() { return f_8924_; } // getServer

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; } // isSpectator
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; } // isCreative
    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); } // setGameMode

    /** Ops have level 4, everyone else 0 (hasPermissions reads this). */
    @Override protected int m_8088_() { return f_8924_.m_129944_(m_36316_()); } // getPermissionLevel

    public CommandSourceStack m_20203_() { // createCommandSourceStack
        return new CommandSourceStack(this, m_20182_(), m_284548_(), f_8924_.m_129944_(m_36316_()), f_8924_);
    }

    public PlayerAdvancements m_8960_() { return advancements; } // getAdvancements

    public boolean m_9232_() { return f_8906_ == null || f_8906_.isDisconnected(); } // hasDisconnected

    // ---- respawn point ----

    @Nullable public BlockPos m_8961_() { return respawnPosition; } // getRespawnPosition
    public ResourceKey<Level> m_8963_() { return respawnDimension; } // getRespawnDimension
    public float m_8962_() { return respawnAngle; } // getRespawnAngle

    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) { // setRespawnPosition
        if (pos == null) { respawnDimension = Level.f_46428_; respawnPosition = null; respawnAngle = 0; respawnForced = false; return; }
        respawnDimension = dimension;
        respawnPosition = pos.m_7949_();
        respawnAngle = angle;
        respawnForced = forced;
        if (sendMessage) m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
    }

    // ---- ticking ----

    /** One player tick per server tick, whoever asks first (the level's entity tick or the server loop). */
    @Override public void m_8119_() { // tick
        if (lastTicked == f_8924_.m_129921_()) return;
        lastTicked = f_8924_.m_129921_();
        super.m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
    }

    public void m_9240_() { m_8119_(); } // doTick

    // ---- menus and trading ----

    /** Opens the provider's menu (closing the current one); the title is told as "[menu] ...". */
    public OptionalInt m_5893_(@Nullable MenuProvider provider) { // openMenu
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        tell("[menu] " + provider.m_5446_().getString());
        return OptionalInt.of(containerCounter);
    }

    /** Called by {@link Merchant#m_45301_}: the merchant this player trades with until the menu closes. */
    public void openMerchant(Merchant merchant, Component title) {
        tradingWith = merchant;
        tell("[trade] " + title.getString());
    }

    @Override public void m_6915_() { // closeContainer
        super.m_6915_();
        if (tradingWith != null) { tradingWith.m_7189_(null); tradingWith = null; }
    }

    // ---- host right-click entry points ----

    /** Right-click with the item in {@code hand} in the air. */
    public InteractionResult useItem(InteractionHand hand) {
        return f_8941_.m_6261_(this, m_9236_(), m_21120_(hand), hand);
    }

    /** Right-click on a block face ({@code hit} names the block, face and point). */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        return f_8941_.m_7179_(this, m_9236_(), m_21120_(hand), hand, hit);
    }

    /** Breaks a block as this player. */
    public boolean destroyBlock(BlockPos pos) { return f_8941_.m_9280_(pos); }

    /** Right-click on an entity at a point: interactAt first, then {@link #m_36157_}. */
    public InteractionResult interactAt(Entity entity, Vec3 at, InteractionHand hand) {
        InteractionResult r = entity.m_7111_(this, at.m_82546_(entity.m_20182_()), hand);
        return r.m_19077_() ? r : m_36157_(entity, hand);
    }

    /** Right-click on an entity: EntityInteract first (cancelable), the entity's interact, then the item's. */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) { // interactOn
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        if (m_5833_()) return InteractionResult.PASS;
        ItemStack stack = m_21120_(hand);
        int count = stack.m_41613_();
        InteractionResult r = entity.m_6096_(this, hand);
        if (r.m_19077_()) {
            if (m_7500_() && stack == m_21120_(hand) && stack.m_41613_() < count) stack.m_41764_(count);
            return r;
        }
        if (!stack.m_41619_() && entity instanceof LivingEntity living) {
            r = stack.m_41647_(this, living, hand);
            if (m_7500_()) stack.m_41764_(count);
            if (r.m_19077_()) {
                if (stack.m_41619_()) m_21008_(hand, ItemStack.EMPTY);
                return r;
            }
        }
        return InteractionResult.PASS;
    }

    // ---- moving between levels ----

    /** Teleports, across levels when {@code level} is another one. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo
        if (level == m_9236_()) {
            m_7678_(x, y, z, yRot, xRot);
            m_6021_(x, y, z);
        } else {
            changeLevel(level, new Vec3(x, y, z), yRot, xRot);
        }
    }

    /** Forge: moves to {@code dest} where the teleporter says; null when a listener cancels the travel. */
    @Nullable public Entity changeDimension(ServerLevel dest, ITeleporter teleporter) {
        PortalInfo info = teleporter.getPortalInfo(this, dest, d -> new PortalInfo(m_20182_(), Vec3.f_82478_, m_146908_(), m_146909_()));
        if (info == null) return null;
        return changeLevel(dest, info.f_77676_, info.f_77678_, info.f_77679_) ? this : null;
    }

    private boolean changeLevel(ServerLevel dest, Vec3 pos, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        EntityTravelToDimensionEvent travel = new EntityTravelToDimensionEvent(this, dest.m_46472_());
        MinecraftForge.EVENT_BUS.post(travel);
        if (travel.isCanceled()) return false;
        from.removePlayer(this);
        m_284535_(dest);
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yRot, xRot);
        dest.addPlayer(this);
        if (f_36096_ != f_36095_) m_6915_();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), dest.m_46472_()));
        return true;
    }

    // ---- respawning ----

    /**
     * Copies what survives a respawn from {@code old}: game mode, ender chest, respawn point, advancements, Forge's
     * persisted data and what it was told; on a plain death the inventory and experience stay behind (kept when
     * {@code keepEverything}, e.g. returning from the End or with keepInventory).
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) { // restoreFrom
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        f_36094_ = old.f_36094_;
        if (keepEverything) {
            m_150109_().m_36035_(old.m_150109_().m_36026_(new net.minecraft.nbt.ListTag()));
            f_36078_ = old.f_36078_;
            f_36079_ = old.f_36079_;
            f_36080_ = old.f_36080_;
        }
        respawnDimension = old.respawnDimension;
        respawnPosition = old.respawnPosition;
        respawnAngle = old.respawnAngle;
        respawnForced = old.respawnForced;
        advancements.load(old.advancements.save());
        received.addAll(old.received);
        if (old.getPersistentData().contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, old.getPersistentData().getCompound(PERSISTED_NBT_TAG).copy());
        }
    }

    // ---- saving ----

    @Override public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.putString("Dimension", m_9236_().m_46472_().m_135782_().toString());
        tag.putString("playerGameType", f_8941_.m_9290_().m_46405_());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.m_123341_());
            tag.putInt("SpawnY", respawnPosition.m_123342_());
            tag.putInt("SpawnZ", respawnPosition.m_123343_());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.m_135782_().toString());
        }
        tag.put("Advancements", advancements.save());
    }

    @Override public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.contains("playerGameType", 8)) f_8941_.m_143473_(GameType.byName(tag.getString("playerGameType")));
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
            respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(tag.getString("SpawnDimension")));
        }
        advancements.load(tag.getCompound("Advancements"));
    }
}
