// Stand-in for Minecraft's EntityDataSerializer: only what Mini Workers calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public final class EntityDataSerializer<T> {
    private final UnaryOperator<T> copier;

    EntityDataSerializer(UnaryOperator<T> copier) {
        this.copier = copier;
    }

    public T copy(T value) {
        return copier.apply(value);
    }
}
