/*
 * Immutable snapshot of a camera: world position, JOML view and projection matrices, and three
 * scalar parameters.
 */
package net.sollazo.compassminimap.client.map.terrain3d;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;

/**
 * Loaded only on the Fabric client; the record stores the matrix objects it is given.
 */
@Environment(EnvType.CLIENT)
public record View3D(double x, double y, double z, Matrix4f view, Matrix4f projection,
        float focalPixels, double groundY, double reach) {
}
