package net.sollazo.compassminimap.client.helpers;

import java.lang.reflect.Method;

import net.sollazo.compassminimap.client.platform.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Whether the map has to fall back to plain drawing because a shader
/// pack may be active.
///
/// The Iris/OptiFine API classes are resolved once and called through
/// reflection, so neither mod is needed at compile time. If a lookup or
/// a later call fails, the shader state is treated as unknown and the
/// plain drawing stays on.
public final class SafeRendering {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static boolean resolved;

    /// True when a shader mod is present but its state could not be
    /// queried, e.g. Iris is present but its API shape could not be
    /// resolved.
    private static boolean unknownShaderMod;

    private static Object irisApi;
    private static Method irisShaderPackInUse;
    private static Method optifineShaders;

    private SafeRendering() {
    }

    /**
     * Returns true when a shader pack is in use, and also whenever the shader state cannot be
     * read. Once a query fails, this stays true for the rest of the process.
     */
    public static boolean active() {
        resolve();
        if (unknownShaderMod) {
            return true;
        }
        try {
            // The OptiFine method is static, so it is invoked with a null receiver. A null result
            // from either call throws on unboxing, and the catch below handles it.
            return irisShaderPackInUse != null && (Boolean) irisShaderPackInUse.invoke(irisApi)
                    || optifineShaders != null && (Boolean) optifineShaders.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // This flag is never reset, so later calls no longer try reflection.
            unknownShaderMod = true;
            return true;
        }
    }

    /// Runs once; later calls return immediately.
    private static void resolve() {
        if (resolved) {
            return;
        }
        // Set before the lookups so that a failed lookup is not retried on every frame.
        resolved = true;
        // Oculus is looked up through the same Iris API class name.
        if (Platform.isModLoaded("iris") || Platform.isModLoaded("oculus")) {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisShaderPackInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("Iris is installed but its API could not be queried; the map uses plain drawing", e);
                unknownShaderMod = true;
            }
        }
        if (Platform.isModLoaded("optifabric") || Platform.isModLoaded("optifine")) {
            try {
                optifineShaders = Class.forName("net.optifine.Config").getMethod("isShaders");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.warn("OptiFine is installed but its shader state could not be queried; "
                        + "the map uses plain drawing", e);
                unknownShaderMod = true;
            }
        }
    }
}
