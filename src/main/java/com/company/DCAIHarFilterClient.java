package com.company;

import com.fasterxml.jackson.databind.node.ArrayNode;
import java.util.Set;

public class DCAIHarFilterClient {
    public static Set<Integer> getStaticEntryIndices(ArrayNode entries) { throw new UnsupportedOperationException("TODO"); }
}
