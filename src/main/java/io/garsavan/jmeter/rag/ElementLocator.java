package io.garsavan.jmeter.rag;

import io.garsavan.jmeter.rag.model.PositionMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ElementLocator {
    public enum ResolutionMethod { XPATH_WITH_HASH }
    public static class LocatorResult {
        public boolean isFound() { throw new UnsupportedOperationException("TODO"); }
        public String getReason() { throw new UnsupportedOperationException("TODO"); }
        public ResolutionMethod getResolutionMethod() { throw new UnsupportedOperationException("TODO"); }
        public double getConfidence() { throw new UnsupportedOperationException("TODO"); }
        public Element getElement() { throw new UnsupportedOperationException("TODO"); }
    }
    public LocatorResult locateElement(String chunkId, PositionMap storedMap, Document currentDoc) { throw new UnsupportedOperationException("TODO"); }
}
