// Stand-in for DataFixerUpper's DynamicOps: a format that codecs read from and write to.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** The same value in another format's terms. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
