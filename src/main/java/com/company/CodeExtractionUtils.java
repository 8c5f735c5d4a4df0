package com.company;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls code out of Markdown ``` fences in an AI reply.
 */
public final class CodeExtractionUtils {

    /**
     * An opening fence with an optional language tag on its line, the body, and the closing fence.
     * Group 1 is the tag (may be empty), group 2 the body.
     */
    private static final Pattern FENCE = Pattern.compile("```[ \\t]*([^\\s`]*)[^\\n]*\\n(.*?)```", Pattern.DOTALL);

    private CodeExtractionUtils() {}

    /**
     * Text of the first fenced block, without its fence lines, or null when the text has none.
     */
    public static String extractFirstCodeBlock(String text) {
        if (text == null) return null;
        Matcher m = FENCE.matcher(text);
        return m.find() ? body(m) : null;
    }

    /**
     * The first block tagged with the given language (ignoring case), else the first block of any
     * tag, else null.
     */
    public static String extractBestCodeBlock(String text, String language) {
        if (text == null) return null;
        Matcher m = FENCE.matcher(text);
        String first = null;
        while (m.find()) {
            if (language != null && language.equalsIgnoreCase(m.group(1))) return body(m);
            if (first == null) first = body(m);
        }
        return first;
    }

    /** The block's body without the line break before the closing fence. */
    private static String body(Matcher m) {
        String body = m.group(2);
        return body.endsWith("\n") ? body.substring(0, body.length() - 1) : body;
    }
}
