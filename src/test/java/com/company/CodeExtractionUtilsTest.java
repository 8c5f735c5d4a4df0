/*
 * Checks how fenced code is pulled out of a model reply. The first fence comes back without its
 * language tag or fence lines, and no fence or an unclosed one gives null. The best-fence lookup
 * matches the language case-insensitively, then falls back to the first fence.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CodeExtractionUtilsTest {

    /**
     * Two fences with java first, so the first-fence result differs from a groovy lookup.
     */
    private static final String REPLY = "Here:\n```java\nint a = 1;\n```\nor in Groovy:\n```groovy\ndef a = 1\nlog.info(a)\n```\n";

    @Test
    void firstFenceIsTakenWithoutItsTagAndFenceLines() {
        assertEquals("int a = 1;", CodeExtractionUtils.extractFirstCodeBlock(REPLY));
        assertEquals("x()", CodeExtractionUtils.extractFirstCodeBlock("```\nx()\n```"));
        assertNull(CodeExtractionUtils.extractFirstCodeBlock("no code here"));
        assertNull(CodeExtractionUtils.extractFirstCodeBlock("```groovy\nnever closed"));
    }

    @Test
    void bestFencePrefersTheLanguageThenAnyFence() {
        assertEquals("def a = 1\nlog.info(a)", CodeExtractionUtils.extractBestCodeBlock(REPLY, "Groovy"));
        // No python fence exists, so the first fence, the java one, is returned.
        assertEquals("int a = 1;", CodeExtractionUtils.extractBestCodeBlock(REPLY, "python"));
        assertNull(CodeExtractionUtils.extractBestCodeBlock("plain text", "groovy"));
    }
}
