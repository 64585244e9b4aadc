// Stand-in for Minecraft 1.21.11 (not the real game): the depth test of a render pipeline.
package com.mojang.blaze3d.platform;

public enum DepthTestFunction {
    NO_DEPTH_TEST
}
