package xyz.sysaro.roadtolaughtale.cinematic.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * L'oeil de la caméra scriptée : une entité client, liée au niveau client, que le directeur donne à
 * {@code Minecraft.setCameraEntity} et repose à chaque frame sur le plan du {@link CameraPath}.
 *
 * <p>Elle n'est jamais ajoutée aux entités du niveau : ni tickée, ni dessinée, ni trouvée par les recherches
 * d'entités, et rien à retirer quand la scène finit (le directeur rend simplement la caméra au joueur). Son type ne
 * sert qu'à sa taille : 0 x 0, donc un oeil à hauteur de ses pieds.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CinematicCamera extends Entity {

    public CinematicCamera(ClientLevel level) {
        super(EntityType.f_20465_, level);
        this.f_19794_ = true; // noPhysics
        m_20242_(true); // setNoGravity
        m_6842_(true); // setInvisible
        m_20225_(true); // setSilent
        m_20331_(true); // setInvulnerable
    }

    /**
     * Pose l'oeil en {@code eye}, tourné de {@code yaw}/{@code pitch}. Positions et rotations « précédentes » sont
     * recopiées : l'interpolation du rendu n'ajoute rien, le frame montre exactement ce plan.
     */
    public void place(Vec3 eye, float yaw, float pitch) {
        m_7678_(eye.f_82479_, eye.f_82480_ - m_20192_(), eye.f_82481_, yaw, pitch);
    }

    @Override
    protected void m_8097_() { // defineSynchedData
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
    }
}
