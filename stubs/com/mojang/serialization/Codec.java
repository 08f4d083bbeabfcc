// Stand-in for DataFixerUpper's Codec: only what Mini Workers and the stand-in host use.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * A codec is a named token. Save data keeps the values themselves; copy() gives the value a save or
 * load hands over, so a saved mutable value is not shared with the object it came from.
 */
public interface Codec<A> {
    Codec<Integer> INT = token("int");
    Codec<Long> LONG = token("long");
    Codec<Float> FLOAT = token("float");
    Codec<Double> DOUBLE = token("double");
    Codec<Boolean> BOOL = token("bool");
    Codec<String> STRING = token("string");

    String name();

    default A copy(A value) {
        return value;
    }

    static <A> Codec<A> token(String name) {
        return token(name, UnaryOperator.identity());
    }

    static <A> Codec<A> token(String name, UnaryOperator<A> copier) {
        return new Codec<>() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public A copy(A value) {
                return value == null ? null : copier.apply(value);
            }

            @Override
            public String toString() {
                return "Codec[" + name + "]";
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return token(name() + "*", value -> to.apply(self.copy(from.apply(value))));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return token("list<" + name() + ">", list -> list.stream().map(self::copy).toList());
    }

    default MapCodec<A> fieldOf(String field) {
        return MapCodec.token(name() + "." + field);
    }
}
