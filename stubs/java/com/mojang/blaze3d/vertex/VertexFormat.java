// Stand-in for Minecraft 1.21.11 (not the real game): a vertex layout, and the draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum class_5596 {
        /**
         * This stub has only one mode, unlike the game's enum, which has several.
         */
        field_27382(4);

        private final int verticesPerPrimitive;

        class_5596(int verticesPerPrimitive) {
            this.verticesPerPrimitive = verticesPerPrimitive;
        }

        /** Host-facing: how many vertices make one primitive in this mode (4 for quads). */
        public int verticesPerPrimitive() {
            return verticesPerPrimitive;
        }
    }
}
