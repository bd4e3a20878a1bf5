// Stand-in for Minecraft's tag keys: a named set of blocks or fluids.
package net.minecraft.tags;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location, Predicate<T> members) {
    public static <T> TagKey<T> of(String path, Predicate<T> members) {
        return new TagKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", path), members);
    }

    public static <T> TagKey<T> of(String path, Set<T> members) {
        return of(path, members::contains);
    }

    public boolean contains(T value) {
        return members.test(value);
    }
}
