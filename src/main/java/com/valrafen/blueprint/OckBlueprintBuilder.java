package com.valrafen.blueprint;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core mod initializer for the OCK Blueprint Builder.
 */
public final class OckBlueprintBuilder implements ModInitializer {

    /**
     * Doubles as the logger name and the namespace for every identifier built by id(String), so
     * changing it changes both.
     */
    public static final String MOD_ID = "ock_blueprint_builder";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Initialisation only logs; nothing is registered here.
        LOGGER.info("OCK Blueprint Builder core initialized");
    }

    /**
     * Creates a namespaced identifier under the OCK blueprint builder namespace.
     *
     * @param path the resource path within the namespace
     * @return the identifier {@code ock_blueprint_builder:<path>}
     */
    public static class_2960 id(String path) {
        // The namespace is always MOD_ID; only the path comes from the caller.
        return class_2960.method_60655(MOD_ID, path);
    }
}
