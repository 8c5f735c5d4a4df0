package com.company;

public class CodeExtractionUtils {
    public static String extractFirstCodeBlock(String text) { throw new UnsupportedOperationException("TODO"); }
    public static String extractBestCodeBlock(String text, String language) { throw new UnsupportedOperationException("TODO"); }
}
