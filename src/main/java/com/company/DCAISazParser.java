package com.company;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class DCAISazParser {
    public static String convertToHar(File sazFile, Set<String> domains) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static Map<String, Integer> extractDomains(File sazFile) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
