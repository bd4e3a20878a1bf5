// Stand-in for Minecraft's TextureFormat: the pixel formats the stand-in's textures are made in.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    DEPTH32
}
