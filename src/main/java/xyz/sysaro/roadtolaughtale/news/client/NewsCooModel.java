package xyz.sysaro.roadtolaughtale.news.client;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.news.Delivery;
import xyz.sysaro.roadtolaughtale.news.NewsCooEntity;

/**
 * Modele Geckolib du News Coo : geometrie, texture et animations fixes, plus l'affichage
 * de l'objet tenu selon le type de livraison.
 */
public class NewsCooModel extends GeoModel<NewsCooEntity> {

    private static final ResourceLocation MODEL =
            RoadToLaughTale.id("geo/news_coo.geo.json");
    private static final ResourceLocation TEXTURE =
            RoadToLaughTale.id("textures/entity/news_coo.png");
    private static final ResourceLocation ANIMATIONS =
            RoadToLaughTale.id("animations/news_coo.animation.json");

    @Override
    public ResourceLocation getModelResource(NewsCooEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(NewsCooEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(NewsCooEntity animatable) {
        return ANIMATIONS;
    }

    /**
     * N'affiche que l'objet correspondant a la livraison courante (les autres sont caches)
     * et les masque tous une fois livre : {@code held_paper} = journal/lettre,
     * {@code held_poster} = avis de recherche, {@code parcel} = colis/recompense.
     */
    @Override
    public void setCustomAnimations(NewsCooEntity animatable, long instanceId,
                                     AnimationState<NewsCooEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        Delivery.Kind kind = animatable.getKind();
        boolean gone = animatable.hasDelivered();
        // This runs on every render pass, so each bone is shown or hidden again whenever the kind
        // or the delivered flag changes. NEWSPAPER and LETTER share held_paper, and PARCEL and
        // REWARD share parcel. A null kind or any other kind hides all three bones.
        hide("held_paper",  gone || (kind != Delivery.Kind.NEWSPAPER && kind != Delivery.Kind.LETTER));
        hide("held_poster", gone || kind != Delivery.Kind.WANTED);
        hide("parcel",      gone || (kind != Delivery.Kind.PARCEL && kind != Delivery.Kind.REWARD));
    }

    /**
     * A bone that is missing from the geometry file is skipped rather than breaking the render.
     */
    private void hide(String bone, boolean hidden) {
        CoreGeoBone b = getAnimationProcessor().getBone(bone);
        if (b != null) b.setHidden(hidden);
    }
}
