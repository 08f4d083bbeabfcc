// Stand-in for DataFixerUpper's MapCodec: only what Mini Workers and the stand-in host use.
package com.mojang.serialization;

/** A map codec is a named token. */
public interface MapCodec<A> {
    String name();

    static <A> MapCodec<A> token(String name) {
        return new MapCodec<>() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String toString() {
                return "MapCodec[" + name + "]";
            }
        };
    }
}
