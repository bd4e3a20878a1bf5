package net.sollazo.compassminimap.client.helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;

/**
 * Per-element hover transitions: the cursor must rest 125 ms before a dim element counts as
 * hovered, then fades over 200 ms to be solid. Hovered elements sit at 80 % opacity, others at
 * 30 %; a panel that follows a hovered element goes solid by BLENDING its opacity with
 * {@link #solidness}, not by jumping.
 */
public final class HoverFade {

    public static final float TRANSPARENT = 0.3f;
    public static final float HOVERED = 0.8f;

    private static final long DELAY_MILLIS = 125;
    private static final float FADE_MILLIS = 200;

    /** States untouched this long are dropped (otherwise per-element ids leak for the session). */
    private static final long FORGET_MILLIS = 10_000;

    private static final class State {
        boolean hovered;
        long hoveredSince;
        boolean solid;
        float progress;   // 0 = transparent, 1 = hovered
        long lastSeen;
    }

    private final Map<UUID, State> states = new HashMap<>();
    private long lastCleanup;

    /** The opacity to draw {@code id} with this frame, advancing its transition. */
    public float opacity(UUID id, boolean hovered) {
        long now = Util.getMillis();
        // Stale states are only purged from here, and at most once every 10 s.
        cleanup(now);
        State state = states.get(id);
        if (state == null) {
            state = new State();
            // A new state starts unhovered at progress 0, so even an element that is hovered on
            // its first frame waits the delay before fading in.
            state.hoveredSince = now;
            state.lastSeen = now;
            states.put(id, state);
        }
        if (hovered != state.hovered) {
            state.hovered = hovered;
            state.hoveredSince = now;
        }
        // The delay applies both ways. Leaving also has to last 125 ms before the fade-out starts,
        // so a quick pass of the cursor never flickers an element.
        if (state.hovered != state.solid && now - state.hoveredSince >= DELAY_MILLIS) {
            state.solid = state.hovered;
        }
        // The step is based on time since this id was last drawn. A 50 ms gap advances the fade by
        // 0.25, and an element off screen for 200 ms or more jumps straight to its end state.
        float step = (now - state.lastSeen) / FADE_MILLIS;
        state.lastSeen = now;
        state.progress = state.solid
                ? Math.min(1f, state.progress + step)
                : Math.max(0f, state.progress - step);
        // The result always lies between 0.3 and 0.8.
        return TRANSPARENT + (HOVERED - TRANSPARENT) * eased(state);
    }

    /** 0..1 how solid {@code id} currently is — for panels that ride along a hovered element. */
    public float solidness(UUID id) {
        State state = states.get(id);
        // This reads the state without advancing it or refreshing lastSeen. An unknown or
        // forgotten id counts as 0.
        return state == null ? 0f : eased(state);
    }

    private static float eased(State state) {
        float t = state.progress;
        // For example, t 0.25 gives 0.15625 and t 0.5 gives 0.5.
        return t * t * (3 - 2 * t);   // smoothstep
    }

    private void cleanup(long now) {
        if (now - lastCleanup < FORGET_MILLIS) return;
        lastCleanup = now;
        Iterator<State> it = states.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().lastSeen > FORGET_MILLIS) it.remove();
        }
    }
}
