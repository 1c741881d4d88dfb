/*
 * Derives a virtual Groovy file name by hex-encoding the source identifier's UTF-8 bytes, so
 * distinct identifiers give distinct names.
 */
package ch.so.agi.gretl.syntax;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public final class ScriptSourceNames {
    private ScriptSourceNames() {}

    public static String virtualGroovyName(String sourceId) {
        return "GretlSource_" + HexFormat.of()
                .formatHex(sourceId.getBytes(StandardCharsets.UTF_8)) + ".groovy";
    }
}
