package net.sollazo.compassminimap.client.hud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.entity.Entity;
import net.minecraft.Util;
import net.minecraft.world.entity.player.Player;

/**
 * Fade a sneaking player between {@link #SNEAK_OPACITY} and fully opaque over a
 * {@link #FADE_MILLIS} transition each time the sneak state flips. Transition
 * progress is stored per entity id; ids not seen for {@link #FORGET_MILLIS}
 * are dropped.
 */
@Environment(EnvType.CLIENT)
public final class SneakFade {
	private static final float SNEAK_OPACITY = 0.3f;
	private static final float FADE_MILLIS = 350f;
	private static final long FORGET_MILLIS = 5_000L;

	private static final Map<Integer, float[]> PROGRESS = new HashMap<>();
	private static final Map<Integer, Long> LAST_SEEN = new HashMap<>();
	private static long lastCleanup;

	private SneakFade() {
	}

	/** Opacity multiplier for the entity's own alpha; 1 for non-players. */
	public static float opacity(Entity entity) {
		if (!(entity instanceof Player)) {
			return 1f;
		}
		long now = Util.getMillis();
		cleanup(now);
		Long last = LAST_SEEN.put(entity.getId(), now);
		// A new entry starts at the current target, so an entity seen for the first time shows no
		// fade.
		float[] progress = PROGRESS.computeIfAbsent(entity.getId(), id -> new float[]{entity.isCrouching() ? 1f : 0f});
		// Advance by the time since this entity was last seen.
		float step = last == null ? 1f : (now - last) / FADE_MILLIS;
		float target = entity.isCrouching() ? 1f : 0f;
		// Each step is clamped at the target, so progress stays within 0..1. With FADE_MILLIS 350,
		// a 35 ms gap moves it by 0.1.
		if (progress[0] < target) {
			progress[0] = Math.min(target, progress[0] + step);
		} else {
			progress[0] = Math.max(target, progress[0] - step);
		}
		float t = progress[0];
		// At t = 0.5, eased is 0.5, so the multiplier is 1 - 0.7 * 0.5 = 0.65.
		float eased = t * t * (3 - 2 * t); // smoothstep for a softer blend
		// Lerp the multiplier from 1.0 (fully opaque) down to SNEAK_OPACITY at full sneak.
		return 1f - (1f - SNEAK_OPACITY) * eased;
	}

	private static void cleanup(long now) {
		// Stale ids are swept at most once per FORGET_MILLIS, not on every call.
		if (now - lastCleanup < FORGET_MILLIS) {
			return;
		}
		lastCleanup = now;
		Iterator<Map.Entry<Integer, Long>> it = LAST_SEEN.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Long> entry = it.next();
			if (now - entry.getValue() > FORGET_MILLIS) {
				// Both maps share the same keys, so an id is dropped from both together.
				PROGRESS.remove(entry.getKey());
				it.remove();
			}
		}
	}
}
