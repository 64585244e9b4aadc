// Stand-in for Fabric Loader (not the real loader): the common entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
