/*
 * Checks BlockStateParser on block-state strings. A valid string yields a state whose unnamed
 * properties keep the block's defaults. Each kind of invalid string fails with its own code and,
 * where a close name exists, a suggestion.
 */
package com.valrafen.blueprint.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2259;
import org.junit.jupiter.api.Test;

class BlockStateParserTest {
    private final BlockStateParser parser = new BlockStateParser();

    @Test
    void setsNamedPropertiesFromTheDefaultState() {
        // Only facing and half are given. The printed state shows shape and waterlogged filled in
        // from the default state.
        BlockStateParser.ParseResult stairs = parser.parse("minecraft:oak_stairs[facing=east,half=top]");
        assertTrue(stairs.successful());
        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=false]",
                class_2259.method_9685(stairs.state()));
        // A missing namespace and empty brackets both resolve to the very same state instance.
        assertSame(parser.parse("oak_planks").state(), parser.parse("minecraft:oak_planks[]").state());
    }

    @Test
    void refusesEachKindOfBadState() {
        // One extra letter still finds cobblestone as the suggestion. A name far from any block
        // gives no suggestion.
        BlockStateParser.ParseResult unknown = parser.parse("minecraft:cobblestonee");
        assertFalse(unknown.successful());
        assertEquals("OCK-BLOCK-UNKNOWN", unknown.code());
        assertEquals("minecraft:cobblestone", unknown.suggestion());
        assertNull(parser.parse("minecraft:zzzzzzzzzzzz").suggestion());

        // A misspelled property name is matched against the block's property names.
        BlockStateParser.ParseResult property = parser.parse("minecraft:oak_door[facin=north]");
        assertEquals("OCK-BLOCK-UNKNOWN-PROPERTY", property.code());
        assertEquals("facing", property.suggestion());

        // The bad value is quoted in the message, and the suggestion comes from the property's
        // allowed values.
        BlockStateParser.ParseResult value = parser.parse("minecraft:oak_door[hinge=rigth]");
        assertEquals("OCK-BLOCK-INVALID-VALUE", value.code());
        assertTrue(value.message().contains("'rigth'"));
        assertEquals("right", value.suggestion());

        // A property without =value, and uppercase letters in the id, fail as syntax, not as an
        // unknown block.
        assertEquals("OCK-BLOCK-SYNTAX", parser.parse("minecraft:oak_door[facing]").code());
        assertEquals("OCK-BLOCK-SYNTAX", parser.parse("Minecraft:Stone").code());
    }
}
