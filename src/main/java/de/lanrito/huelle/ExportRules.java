package de.lanrito.huelle;

import java.nio.charset.StandardCharsets;

/**
 * Rules for the file name that the page gives an export.
 */
final class ExportRules {
    private ExportRules() {}

    /**
     * True for a plain file name that can stand unchanged in the export's own folder: not empty,
     * not . or .., no path separator or control character, at most 255 UTF-8 bytes.
     */
    static boolean validName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.matches("(?s).*[/\\p{Cc}].*")
            && name.getBytes(StandardCharsets.UTF_8).length <= 255;
    }
}
