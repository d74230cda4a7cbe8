package xyz.sysaro.roadtolaughtale.news;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.ship.ShipDeedItem;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipRecall;

/**
 * Le navire du joueur comme bureau de poste : les colis sont ranges dans sa cale.
 *
 * L'acces a la cale passe par reflexion, resolue une seule fois au premier appel :
 * d'abord une methode publique {@code insertIntoHold}, sinon le champ prive
 * {@code holds}. Si rien n'est trouve, les colis arrivent autrement.
 */
final class ShipMail {
    /**
     * Set before any lookup, so a failed lookup is never tried again during this run.
     */
    private static boolean resolved;
    @Nullable
    private static Method insertMethod;
    @Nullable
    private static Field holdsField;

    private ShipMail() {}

    /** Le bateau du joueur s'il est present dans le monde charge, sinon null. */
    @Nullable
    static ShipEntity findShip(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;
        UUID me = player.m_20148_();
        /* D'abord les actes de propriete (inventaire, main secondaire, coffre de l'Ender) : UUID -> navire. */
        List<ItemStack> stacks = new ArrayList<>(player.m_150109_().f_35974_);
        stacks.addAll(player.m_150109_().f_35976_);
        for (int i = 0; i < player.m_36327_().m_6643_(); i++) {
            stacks.add(player.m_36327_().m_8020_(i));
        }
        for (ItemStack stack : stacks) {
            if (!(stack.m_41720_() instanceof ShipDeedItem)) continue;
            UUID shipId = ShipDeedItem.getShip(stack);
            if (shipId == null) continue;
            ShipEntity ship = ShipRecall.find(server, shipId);
            // A deed for a ship now owned by someone else is skipped.
            if (ship != null && me.equals(ship.getOwnerId())) return ship;
        }
        /* Sinon un navire charge du joueur, vivant et pas en train de couler. */
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ShipEntity ship && ship.m_6084_()
                        && !ship.isSinking() && me.equals(ship.getOwnerId())) {
                    return ship;
                }
            }
        }
        return null;
    }

    /** Range les objets dans la cale ; renvoie ce qui n'a pas trouve de place. */
    static List<ItemStack> store(ShipEntity ship, List<ItemStack> items) {
        resolve();
        List<ItemStack> left = new ArrayList<>();
        try {
            if (insertMethod != null) {
                /* Le navire decide lui-meme de la place. */
                for (ItemStack stack : items) {
                    // A copy is passed so the caller's stacks are never changed. A null or empty
                    // result means everything was stored.
                    ItemStack rest = (ItemStack) insertMethod.invoke(ship, stack.m_41777_());
                    if (rest != null && !rest.m_41619_()) left.add(rest);
                }
                return left;
            }
            // Without a usable holds array nothing is stored, and the whole list comes back as
            // left over.
            if (holdsField == null || !(holdsField.get(ship) instanceof SimpleContainer[] holds)) return items;
            for (ItemStack stack : items) {
                ItemStack rest = stack.m_41777_();
                // Holds are filled in array order; whatever one hold cannot take moves on to the
                // next.
                for (SimpleContainer hold : holds) {
                    if (rest.m_41619_()) break;
                    rest = hold.m_19173_(rest);
                }
                if (!rest.m_41619_()) left.add(rest);
            }
            return left;
        } catch (ReflectiveOperationException | RuntimeException e) {
            RoadToLaughTale.LOGGER.warn("News Coo : cale du navire inaccessible ({}).", e.toString());
            // On any failure the whole input list is returned as not stored.
            return items;
        }
    }

    /** Vrai si la cale des navires est accessible. */
    static boolean available() {
        resolve();
        return insertMethod != null || holdsField != null;
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        /* Chemin 1 : une methode publique d'insertion dans la cale. */
        try {
            insertMethod = ShipEntity.class.getMethod("insertIntoHold", ItemStack.class);
            // When the method exists, the field is never looked up.
            return;
        } catch (NoSuchMethodException e) {
            /* Pas exposee : chemin 2, la reflexion sur les cales. */
        }
        try {
            Field field = ShipEntity.class.getDeclaredField("holds");
            // setAccessible can throw an unchecked exception, which is caught below along with the
            // reflective ones.
            field.setAccessible(true);
            holdsField = field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            RoadToLaughTale.LOGGER.info("News Coo : pas d'acces a la cale des navires, "
                    + "les colis viendront par les airs.");
        }
    }
}
