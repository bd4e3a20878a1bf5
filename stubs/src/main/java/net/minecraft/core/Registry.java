// Stand-in for Minecraft's registries: ids to values and back, in registration order, with one holder per value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private static final ResourceKey<Registry<Object>> UNNAMED =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "unnamed"));

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Registry() {
        this((ResourceKey) UNNAMED);
    }

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The key this registry is found by. */
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        // A repeated id or value silently replaces the old entry here, where Minecraft's
        // registries throw on a duplicate.
        byId.put(id, value);
        byValue.put(value, id);
        holders.put(value, new Holder.Reference<>(ResourceKey.create(key, id), value));
        return value;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * An unknown id gives null here; Minecraft's block, item and entity type registries give their
     * default entry.
     */
    public T getValue(ResourceLocation id) {
        return byId.get(id);
    }

    /** The value's holder; the same instance on every call. */
    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
        T value = byId.get(id.location());
        return value == null ? Optional.empty() : Optional.of(holders.get(value));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
