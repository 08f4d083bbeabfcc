// Stand-in for Minecraft's InteractionResult: only what Mini Workers and the stand-in call.
package net.minecraft.world;

/**
 * The outcome of a use: SUCCESS / CONSUME / SUCCESS_SERVER act, FAIL stops, PASS lets the next
 * handler run, TRY_WITH_EMPTY_HAND lets the block's empty-hand use run.
 */
public sealed interface InteractionResult permits InteractionResult.Success, InteractionResult.Fail,
        InteractionResult.Pass, InteractionResult.TryEmptyHandInteraction {
    Success SUCCESS = new Success("SUCCESS", true);
    Success SUCCESS_SERVER = new Success("SUCCESS_SERVER", true);
    Success CONSUME = new Success("CONSUME", false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    record Success(String name, boolean swingHand) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    record Fail() implements InteractionResult {
        @Override
        public String toString() {
            return "FAIL";
        }
    }

    record Pass() implements InteractionResult {
        @Override
        public String toString() {
            return "PASS";
        }
    }

    record TryEmptyHandInteraction() implements InteractionResult {
        @Override
        public String toString() {
            return "TRY_WITH_EMPTY_HAND";
        }
    }
}
