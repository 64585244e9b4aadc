// Stand-in for Fabric Loader (not the real loader): the side an element belongs to.
package net.fabricmc.api;

public enum EnvType {
    /**
     * Fabric also has SERVER, which this stub lacks.
     */
    CLIENT
}
