/*
 * Checks that virtualGroovyName hex-encodes a path's UTF-8 bytes into a .groovy file name, so
 * distinct paths keep distinct names.
 */
package ch.so.agi.gretl.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class ScriptSourceNamesTest {
    @Test
    void encodesUtf8BytesAsHex() {
        // a/ü is the bytes 61 2f c3 bc, because ü takes two bytes in UTF-8.
        assertEquals("GretlSource_612fc3bc.groovy", ScriptSourceNames.virtualGroovyName("a/\u00fc"));
        // '/' encodes as 2f and '_' as 5f, so these names differ.
        assertNotEquals(ScriptSourceNames.virtualGroovyName("a/b"), ScriptSourceNames.virtualGroovyName("a_b"));
    }
}
