// Stand-in for Minecraft's DataSlot: only what Mini Workers and the stand-in call.
package net.minecraft.world.inventory;

/** An int a menu syncs to its client copy; the last synced value is kept to spot changes. */
public abstract class DataSlot {
    private int prevValue;

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }

    public abstract int get();

    public abstract void set(int value);

    /** True when the value changed since the last check (and remembers it). */
    public boolean checkAndClearUpdateFlag() {
        int value = get();
        boolean changed = value != prevValue;
        prevValue = value;
        return changed;
    }
}
