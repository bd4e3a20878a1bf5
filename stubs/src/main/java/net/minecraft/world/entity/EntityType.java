// Stand-in for Minecraft's EntityType: the kinds of entity, registered by id, with their class, factory and size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * This class declares only fifteen types, each with a fixed size; vanilla declares every entity
 * kind.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", Player.class, null, 0.6f, 1.8f, 1.62f);
    public static final EntityType<Pig> PIG = register("pig", Pig.class, Pig::new, 0.9f, 0.9f);
    public static final EntityType<Cow> COW = register("cow", Cow.class, Cow::new, 0.9f, 1.4f);
    public static final EntityType<Horse> HORSE = register("horse", Horse.class, Horse::new, 1.4f, 1.6f);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit.class, Rabbit::new, 0.4f, 0.5f);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot.class, Parrot::new, 0.5f, 0.9f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie.class, Zombie::new, 0.6f, 1.95f, 1.74f);
    public static final EntityType<Slime> SLIME = register("slime", Slime.class, Slime::new, 0.52f, 0.52f);
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube", MagmaCube.class, MagmaCube::new, 0.52f, 0.52f);
    public static final EntityType<Salmon> SALMON = register("salmon", Salmon.class, Salmon::new, 0.7f, 0.4f);
    public static final EntityType<Pufferfish> PUFFERFISH = register("pufferfish", Pufferfish.class, Pufferfish::new, 0.7f, 0.7f);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper.class, Creeper::new, 0.6f, 1.7f);
    public static final EntityType<Bat> BAT = register("bat", Bat.class, Bat::new, 0.5f, 0.9f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity.class, ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB =
            register("experience_orb", ExperienceOrb.class, ExperienceOrb::new, 0.5f, 0.5f);

    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final Class<? extends Entity> entityClass;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(Class<? extends Entity> entityClass, EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.entityClass = entityClass;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, Class<T> entityClass, EntityFactory<T> factory,
                                                             float width, float height) {
        return register(name, entityClass, factory, width, height, height * 0.85f);
    }

    private static <T extends Entity> EntityType<T> register(String name, Class<T> entityClass, EntityFactory<T> factory,
                                                             float width, float height, float eyeHeight) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", name),
                new EntityType<>(entityClass, factory, width, height, eyeHeight));
    }

    /** The registered type whose entity class is this class or its nearest superclass. */
    static EntityType<?> byClass(Class<?> entityClass) {
        // Vanilla passes each entity its type through the constructor; this lookup instead walks
        // up from the class, so a subclass of Pig with no type of its own gets PIG.
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                if (type.entityClass == c) return type;
            }
        }
        throw new IllegalArgumentException("No entity type for " + entityClass.getName());
    }

    /** A new entity of this type, or null for a type that is not made this way (the player). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    float getEyeHeight() { return eyeHeight; }

    public Component getDescription() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        // Has a fallback made from the id, such as Magma Cube for magma_cube; vanilla's
        // description has none, so a missing translation shows the key.
        return Component.translatableWithFallback("entity." + id.getNamespace() + "." + id.getPath(), plainName(id.getPath()));
    }

    /** "magma_cube" as "Magma Cube". */
    private static String plainName(String path) {
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public String toString() {
        // Gives the registry id, such as minecraft:pig; vanilla gives the description id.
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
