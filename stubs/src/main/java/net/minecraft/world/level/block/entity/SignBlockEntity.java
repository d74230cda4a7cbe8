// Stand-in for net.minecraft.world.level.block.entity.SignBlockEntity (written from the mod's calls): the front and
// back text of a sign and whether it is waxed, saved as "front_text", "back_text", "is_waxed".
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's SignBlockEntity, this stub has no getters or setters for the text or the wax
 * flag, so they change only through load.
 */
public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SIGN, pos, state);
    }

    @Override public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.contains("front_text")) SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("front_text")).result().ifPresent(t -> frontText = t);
        if (tag.contains("back_text")) SignText.DIRECT_CODEC.parse(NbtOps.INSTANCE, tag.get("back_text")).result().ifPresent(t -> backText = t);
        isWaxed = tag.getBoolean("is_waxed");
    }

    @Override protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, frontText).result().ifPresent(t -> tag.put("front_text", (Tag) t));
        SignText.DIRECT_CODEC.encodeStart(NbtOps.INSTANCE, backText).result().ifPresent(t -> tag.put("back_text", (Tag) t));
        tag.putBoolean("is_waxed", isWaxed);
    }
}
