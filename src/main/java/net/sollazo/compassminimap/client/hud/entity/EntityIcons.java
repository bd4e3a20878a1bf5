package net.sollazo.compassminimap.client.hud.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.helpers.SafeRendering;
import net.sollazo.compassminimap.client.hud.SneakFade;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.platform.Platform;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a small icon per entity, painted once into the
 * {@link EntityIconAtlas} and reused: a player's skin face, a dropped item's
 * stack, a living mob's face, swimming profile or whole model, and for any
 * other entity the item it shows. A mob that no route can draw gets a plain
 * disc coloured by how it regards the player: hostile red, passive green,
 * neutral yellow.
 * <p>
 * An entity type or item whose drawing throws is remembered and skipped until
 * the next resource reload.
 */
@Environment(EnvType.CLIENT)
public final class EntityIcons {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static final int FALLBACK_OUTLINE = 0xFF101010;
    private static final int HOSTILE = 0xFFE0453A;
    private static final int PASSIVE = 0xFF6BCB5A;
    private static final int NEUTRAL = 0xFFE8D06A;

    private static final Set<EntityType<?>> BROKEN = new HashSet<>();
    private static final Set<Item> BROKEN_ITEMS = new HashSet<>();
    private static final EntityIconAtlas ATLAS = new EntityIconAtlas();
    /** How many ticks a mob's looked-up look (type and skin) is reused before
     *  it is looked up again. */
    private static final int VARIANT_TICKS = 20;

    /** A mob icon's look: its type plus its current skin. */
    @Environment(EnvType.CLIENT)
    private record Variant(EntityType<?> type, ResourceLocation texture) {}

    @Environment(EnvType.CLIENT)
    private record Seen(Variant variant, int tick) {}

    private static final Map<Entity, Seen> VARIANTS = new WeakHashMap<>();

    static boolean paintingCell;

    /** Body yaw that turns a rendered mob towards the viewer. */
    private static final float FACING_VIEWER_YAW = 180.0f;

    private EntityIcons() {}

    /**
     * Whether to show an entity marker at all: projectiles and experience orbs
     * are skipped.
     */
    public static boolean shown(Entity entity) {
        return !(entity instanceof Projectile)
                && !(entity instanceof ExperienceOrb);
    }

    /** Wire the one-time setup: clear the atlas and the failure lists when resources reload. */
    public static void register() {
        Platform.registerReloadListener("entity_icons", () -> {
            ATLAS.clear();
            BROKEN.clear();
            BROKEN_ITEMS.clear();
        });
    }

    /**
     * Draw every entity's icon. Each icon fits a {@code size} square centred on
     * its point, fades with the entity's sneak opacity and takes the sky's
     * tint. Normally the icons are painted into atlas cells and the cells drawn
     * as textured quads; while {@link SafeRendering#active()} is set each
     * entity is drawn directly instead. The two lists are parallel and
     * index-aligned.
     */
    public static void drawAll(GuiGraphics graphics,
                               List<Entity> entities,
                               List<float[]> points, float size, Atmosphere atmosphere) {
        // An empty list returns before the atlas request starts or any blend state is touched.
        if (entities.isEmpty()) {
            return;
        }
        if (SafeRendering.active()) {
            for (int i = 0; i < entities.size(); i++) {
                float opacity = SneakFade.opacity(entities.get(i));
                int tint = tint(atmosphere, entities.get(i));
                if (opacity < 1.0f || tint != 0xFFFFFFFF) {
                    CompatGl.enableBlend();
                    CompatGl.shaderColor((tint >> 16 & 0xFF) / 255f, (tint >> 8 & 0xFF) / 255f,
                            (tint & 0xFF) / 255f, opacity);
                }
                drawUncached(IconCanvas.gui(graphics), entities.get(i),
                        points.get(i)[0], points.get(i)[1], size);
                // Flushing before the colour reset makes the buffered icon take this entity's tint
                // and opacity, not white.
                CompatGui.flush(graphics);
                CompatGl.shaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }
            return;
        }
        // Starts this draw's round of cell requests; every cellFor below belongs to it.
        ATLAS.beginRequest();
        int[] cells = new int[entities.size()];
        boolean any = false;
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            Object key = keyOf(entity);
            // A null key gets -1, meaning no cell, and any negative cell is skipped when the quads
            // are drawn.
            cells[i] = key == null
                    ? -1 : ATLAS.cellFor(graphics, key, (canvas, centre, iconSize) -> drawUncached(canvas, entity, centre, centre, iconSize));
            any |= cells[i] >= 0;
        }
        if (!any) {
            return; // no cell to draw, so skip the textured batch entirely
        }
        // For example size 28 gives side 32 and half 16, so the 56-of-64 inset of the cell covers
        // exactly 28 pixels.
        float side = size * 64.0f / 56.0f;        // cell inset -> full side
        float half = side / 2.0f;
        GuiShapes.Textured quads = GuiShapes.beginTextured(graphics, ATLAS.textureId());
        // The quad colours below are premultiplied by alpha, so blend with
        // ONE, ONE_MINUS_SRC_ALPHA.
        CompatGl.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < entities.size(); i++) {
            if (cells[i] < 0) {
                continue;
            }
            float[] cellUv = EntityIconAtlas.uv(cells[i]);
            float x0 = points.get(i)[0];
            float y0 = points.get(i)[1];
            // Opacity 0.5 gives alpha 128.
            int alpha = Math.round(SneakFade.opacity(entities.get(i)) * 255.0f);
            // The sky colour multiplies each channel, premultiplied by the
            // faded alpha.
            int tint = tint(atmosphere, entities.get(i));
            // Integer division rounds down: a red channel of 0xE0 (224) at alpha 128 becomes 224 *
            // 128 / 255 = 112.
            int red = (tint >> 16 & 0xFF) * alpha / 255;
            int green = (tint >> 8 & 0xFF) * alpha / 255;
            int blue = (tint & 0xFF) * alpha / 255;
            quads.quad(x0 - half, y0 - half, x0 + half, y0 + half,
                    cellUv[0], cellUv[1], cellUv[2], cellUv[3],
                    (alpha << 24) | (red << 16) | (green << 8) | blue);
        }
        quads.end();
        CompatGl.defaultBlendFunc(); // leave the shared blend mode as found
    }

    /** The sky's icon tint for the light at the entity's eyes, or white when
     *  the sky isn't shown or there is no world. */
    private static int tint(Atmosphere atmosphere, Entity entity) {
        Minecraft client = Minecraft.getInstance();
        // Without a world there is no light to sample, so icons stay untinted.
        if (!atmosphere.visible() || client.level == null) {
            return 0xFFFFFFFF;
        }
        return atmosphere.iconColor(client.level.getBrightness(
                LightLayer.BLOCK,
                BlockPos.containing(
                        entity.getX(), entity.getEyeY(), entity.getZ())));
    }

    /** One dropped stack's billboard to draw: the item, its anchor, a square icon side, and opacity. */
    @Environment(EnvType.CLIENT)
    public record ItemIcon(Item item, float x, float y, float size, float opacity) {
    }

    /** Run one risky draw and report whether it worked. */
    @Environment(EnvType.CLIENT)
    private interface Attempt {
        boolean run();
    }

    /**
     * Draw a batch of item icons, painted into atlas cells and drawn as
     * textured quads faded by each icon's opacity. While
     * {@link SafeRendering#active()} is set each item is drawn directly
     * instead. Items that failed to draw before are skipped.
     */
    public static void drawItems(GuiGraphics graphics, List<ItemIcon> icons) {
        if (icons.isEmpty()) {
            return;
        }
        if (SafeRendering.active()) {
            for (ItemIcon icon : icons) {
                // An item that threw once is not drawn again in this mode either.
                if (BROKEN_ITEMS.contains(icon.item())) {
                    continue;
                }
                // Only opacity varies per item here, so blend and alpha are always set and no sky
                // tint is applied.
                CompatGl.enableBlend();
                CompatGl.shaderColor(1.0f, 1.0f, 1.0f, icon.opacity());
                drawItemSafely(IconCanvas.gui(graphics), icon.item(), icon.x(), icon.y(), icon.size());
                CompatGui.flush(graphics);
                CompatGl.shaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }
            return;
        }
        ATLAS.beginRequest();
        int[] cells = new int[icons.size()];
        boolean any = false;
        for (int i = 0; i < icons.size(); i++) {
            var item = icons.get(i).item();
            // A broken item gets no cell, so cellFor never paints it again before a reload.
            cells[i] = BROKEN_ITEMS.contains(item)
                    ? -1
                    : ATLAS.cellFor(graphics, item, (canvas, centre, iconSize) -> drawItemSafely(canvas, item, centre, centre, iconSize));
            any |= cells[i] >= 0;
        }
        if (!any) {
            return;
        }
        GuiShapes.Textured quads = GuiShapes.beginTextured(graphics, ATLAS.textureId());
        CompatGl.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < icons.size(); i++) {
            if (cells[i] < 0) {
                continue;
            }
            ItemIcon icon = icons.get(i);
            // Each item carries its own size, so the quad side is worked out per icon, unlike
            // drawAll.
            float side = icon.size() * 64.0f / 56.0f;
            float half = side / 2.0f;
            float[] cellUv = EntityIconAtlas.uv(cells[i]);
            int alpha = Math.round(icon.opacity() * 255.0f);
            quads.quad(icon.x() - half, icon.y() - half, icon.x() + half, icon.y() + half,
                    cellUv[0], cellUv[1], cellUv[2], cellUv[3],
                    (alpha << 24) | (alpha << 16) | (alpha << 8) | alpha);
        }
        quads.end();
        CompatGl.defaultBlendFunc();
    }

    /**
     * Draw one item's stack through {@link #drawStack}; if that fails the item
     * is marked broken and skipped until the next reload.
     */
    private static void drawItemSafely(IconCanvas graphics, Item item,
                                       float cx, float cy, float size) {
        try {
            // A fresh one-item stack is built for every draw.
            drawStack(graphics, new ItemStack(item), cx, cy, size);
        } catch (RuntimeException | LinkageError error) {
            BROKEN_ITEMS.add(item); // skipped until the next reload
            LOGGER.warn("Compass Minimap: cannot draw the item {} as an icon ({})",
                    BuiltInRegistries.ITEM.getKey(item), error.toString());
        }
    }

    /**
     * The atlas key for an entity: a player's skin, a living mob's
     * {@link Variant}, otherwise the item of the stack the entity shows, or
     * {@code null} to paint no icon.
     */
    public static Object keyOf(Entity entity) {
        // Players with the same skin share one atlas cell.
        if (entity instanceof AbstractClientPlayer player) {
            return Compat.skin(player);
        }
        // Living mobs are keyed before the broken check, so a broken mob type still gets a key and
        // is painted with the disc.
        if (entity instanceof LivingEntity) {
            // Mobs key by their current look so each skin gets its own cell.
            return variantOf(entity);
        }
        if (BROKEN.contains(entity.getType())) {
            // Failed before: no icon until the next reload.
            return null;
        }
        try {
            ItemStack stack = itemOf(entity);
            // An empty stack means no icon; entities showing the same item share a cell.
            return stack == null || stack.isEmpty() ? null : stack.getItem();
        } catch (RuntimeException | LinkageError error) {
            // A type whose stack lookup throws is marked broken and gets no icon until the next
            // reload.
            BROKEN.add(entity.getType());
            return null;
        }
    }

    /** A mob's look, looked up again when its type changes or after
     *  {@link #VARIANT_TICKS}. Held weakly: entries die with their entity. */
    private static Variant variantOf(Entity entity) {
        Seen seen = VARIANTS.get(entity);
        // Types are compared by identity, and the absolute tick difference also refreshes the look
        // when the tick counter falls back. Seen at tick 100, the look is reused through tick 119
        // and looked up again at 120.
        if (seen == null || seen.variant.type() != entity.getType()
                || Math.abs(entity.tickCount - seen.tick) >= VARIANT_TICKS) {
            // The texture may be null; the record still works as a key, since its equals compares
            // components null-safely.
            seen = new Seen(new Variant(entity.getType(), textureOf(entity)), entity.tickCount);
            VARIANTS.put(entity, seen);
        }
        return seen.variant;
    }

    /** A mob's current skin when its renderer is a living-entity renderer,
     *  else {@code null}; also {@code null} for broken types or when the
     *  lookup fails. */
    private static ResourceLocation textureOf(Entity entity) {
        // A broken type keys as (type, null), so all its mobs share one cell.
        if (BROKEN.contains(entity.getType())) {
            return null;
        }
        try {
            // Only living-entity renderers are asked for a skin; any other renderer gives null.
            return Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity)
                    instanceof LivingEntityRenderer living ? EntityModels.textureOf(living, entity) : null;
        } catch (RuntimeException | LinkageError error) {
            // A failed skin lookup neither marks the type broken nor logs; the mob just keys
            // without a skin.
            return null;
        }
    }

    /** The stack an entity shows: a dropped item's own stack, otherwise the
     *  entity's pick stack. */
    private static ItemStack itemOf(Entity entity) {
        return entity instanceof ItemEntity drop ? drop.getItem() : entity.getPickResult();
    }

    /**
     * Draw one entity's icon directly into the given area, best effort. A
     * player draws its skin face; a living mob tries its profile (fish) or
     * face, then its whole model, then the plain disc; anything else draws its
     * item. Returns whether something was drawn.
     */
    public static boolean drawUncached(IconCanvas graphics, Entity entity,
                                       float cx, float cy, float size) {
        EntityType<?> type = entity.getType();

        if (entity instanceof AbstractClientPlayer player) {
            graphics.push();
            graphics.translate(cx, cy, 0.0f);
            // The face is drawn at -4 to 4, centred on the point; size 16 gives a scale of 2.
            graphics.scale(size / 8.0f, size / 8.0f, 1.0f); // the skin face is 8×8
            graphics.drawPlayerFace(player, -4, -4, 8);
            graphics.pop();
            return true;
        }

        if (entity instanceof LivingEntity mob) {
            boolean drawn = false;
            // A type already broken skips both the face or profile and the whole model, going
            // straight to the disc.
            if (!BROKEN.contains(type)) {
                // A fish takes the side-on swimming profile; other mobs try
                // their face first. A failure marks the type broken, which
                // also skips the whole-model attempt below.
                if (entity instanceof AbstractFish) {
                    drawn = attempt(type, () -> EntityProfiles.drawProfile(graphics, mob, cx, cy, size));
                } else {
                    drawn = attempt(type, () -> EntityFaces.drawFace(graphics, entity, cx, cy, size));
                }
            }
            // Checked again because the attempt just above may have marked the type broken.
            if (!drawn && !BROKEN.contains(type)) {
                // No face or profile: the whole model, fitted to the hitbox.
                drawn = attempt(type, () -> drawRendered(graphics, mob, cx, cy, size));
            }
            if (!drawn) {
                // Nothing rendered: the disc keeps the entity on the map.
                drawFallback(graphics, entity, cx, cy, size);
            }
            // A living mob always reports drawn, since the disc is the last resort.
            return true;
        }

        // A non-living entity reports false when its type is broken, its draw throws, or it has no
        // stack.
        return !BROKEN.contains(type) && attempt(type, () -> drawItem(graphics, entity, cx, cy, size));
    }

    /** Run one risky draw, marking the type broken on the first failure so it
     *  gets the plain marker until the next reload. */
    private static boolean attempt(EntityType<?> type, Attempt draw) {
        try {
            return draw.run();
        } catch (RuntimeException | LinkageError error) {
            BROKEN.add(type);
            LOGGER.warn("Compass Minimap: cannot draw an icon for {} ({}); using a plain marker",
                    BuiltInRegistries.ENTITY_TYPE.getKey(type), error.toString());
            return false;
        }
    }

    /**
     * The entity's item stack drawn into the given area, or {@code false} when
     * it has none.
     */
    private static boolean drawItem(IconCanvas graphics, Entity entity,
                                    float cx, float cy, float size) {
        ItemStack stack = itemOf(entity);
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        drawStack(graphics, stack, cx, cy, size);
        return true;
    }

    /**
     * One stack's icon centred on the point, its 16-pixel item scaled to the
     * requested size. Shared by the atlas and the direct draws so both produce
     * the same pixels.
     */
    private static void drawStack(IconCanvas graphics, ItemStack stack,
                                  float cx, float cy, float size) {
        graphics.push();
        try {
            graphics.translate(cx, cy, 0.0f);
            // Z is scaled too because item models have depth. The item is 16 pixels, so size 8
            // gives a scale of 0.5.
            graphics.scale(size / 16.0f, size / 16.0f, size / 16.0f);
            graphics.drawItem(stack);
        } finally {
            graphics.pop();
        }
    }

    /**
     * The mob's real model facing the viewer, scaled by the smaller side of its
     * hitbox, through {@link EntityProfiles#renderPreview}.
     */
    private static boolean drawRendered(IconCanvas graphics, LivingEntity entity,
                                        float cx, float cy, float size) {
        float width = entity.getBbWidth();
        float height = entity.getBbHeight();
        // A degenerate hitbox can't be scaled to the icon.
        if (width <= 0.0f || height <= 0.0f) {
            return false;
        }
        // Fitting the smaller side lets the longer side overflow, and renderPreview clips the
        // overflow. With width 0.6, height 1.8 and size 20, scale is 33.3 and the feet sit at cy +
        // 50, so the hitbox top meets the icon's top edge.
        float scale = size / Math.min(width, height);
        return EntityProfiles.renderPreview(graphics, entity, cx, cy, size, FACING_VIEWER_YAW,
                cx, cy - size / 2.0f + height * scale, scale);
    }

    /**
     * The dependency-free disc: a thin dark ring under the attitude colour.
     */
    private static void drawFallback(IconCanvas graphics, Entity entity,
                                     float cx, float cy, float size) {
        // Size 10 gives an inner radius of 4.5 and an outline radius of 5.2; the outline disc goes
        // first so the colour covers all but a 0.7 ring.
        float radius = size / 2.0f - 0.5f;
        graphics.shapes()
                .disc(cx, cy, radius + 0.7f, FALLBACK_OUTLINE)
                .disc(cx, cy, radius, attitudeColor(entity))
                .end();
    }

    /** The hostile/passive/neutral colour of the fallback disc. */
    private static int attitudeColor(Entity entity) {
        // Hostile is checked first, so an entity that also matches a passive type is still drawn
        // red.
        if (entity instanceof Enemy) {
            return HOSTILE;
        }
        if (entity instanceof Animal
                || entity instanceof WaterAnimal
                || entity instanceof AmbientCreature) {
            return PASSIVE;
        }
        return NEUTRAL;
    }

}
