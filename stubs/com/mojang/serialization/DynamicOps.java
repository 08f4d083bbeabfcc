// Stand-in for DataFixerUpper's DynamicOps: names the format a codec writes to; the stand-in codecs keep values as they are.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
