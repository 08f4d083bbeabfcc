// Stand-in for Minecraft's DamageSource: only what Mini Workers calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class DamageSource {
    private final String msgId;
    private final @Nullable Entity causingEntity;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, @Nullable Entity causingEntity, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    public String getMsgId() {
        return msgId;
    }

    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    /**
     * Always false in this stub; Minecraft returns true when the causing entity is a player in
     * creative mode.
     */
    public boolean isCreativePlayer() {
        return false;
    }

    /** True for the kill command's source, which ignores invulnerability. */
    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
