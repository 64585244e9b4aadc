/*
 * Names the choices for hudCorner, matched ignoring case when configuration loads.
 */
package com.valrafen.blueprint.config;

public enum HudCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
