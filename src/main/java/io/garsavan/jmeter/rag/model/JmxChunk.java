/*
 * Immutable record of one chunk taken from a JMX document. It bundles the chunk's identifiers
 * (chunkId, namespace, layer, docType), a nested Element with the element's type, name, path and
 * index, the ElementContext of its parent and siblings, and a nested Content pair of variable
 * strings. It also holds both the raw XML and a searchable text form. Every field is final and set
 * once in the constructor, and the getters return the stored references as they are.
 */
package io.garsavan.jmeter.rag.model;

/**
 * Represents a JMX element chunk with its metadata.
 */
public class JmxChunk {
    private final String chunkId;
    private final String namespace;
    private final String layer;
    private final String docType;
    private final Element element;
    private final ElementContext context;
    private final Content content;
    private final String rawXml;
    private final String searchableText;
    
    /**
     * Arguments are stored without checks or copies, so any null passes straight through to the
     * matching getter.
     */
    public JmxChunk(String chunkId, String namespace, String layer, String docType,
                   Element element, ElementContext context, Content content, 
                   String rawXml, String searchableText) {
        this.chunkId = chunkId;
        this.namespace = namespace;
        this.layer = layer;
        this.docType = docType;
        this.element = element;
        this.context = context;
        this.content = content;
        this.rawXml = rawXml;
        this.searchableText = searchableText;
    }
    
    public String getChunkId() {
        return chunkId;
    }
    
    public String getNamespace() {
        return namespace;
    }
    
    public String getLayer() {
        return layer;
    }
    
    public String getDocType() {
        return docType;
    }
    
    public Element getElement() {
        return element;
    }
    
    public ElementContext getContext() {
        return context;
    }
    
    public Content getContent() {
        return content;
    }
    
    public String getRawXml() {
        return rawXml;
    }
    
    public String getSearchableText() {
        return searchableText;
    }
    
    /**
     * Represents element information.
     */
    public static class Element {
        /**
         * Element repeats the four fields of ElementContext.ElementInfo but is a distinct type, so
         * a value of one cannot stand in for the other without copying field by field.
         */
        private final String type;
        private final String name;
        private final String path;
        private final int index;
        
        public Element(String type, String name, String path, int index) {
            this.type = type;
            this.name = name;
            this.path = path;
            this.index = index;
        }
        
        public String getType() {
            return type;
        }
        
        public String getName() {
            return name;
        }
        
        public String getPath() {
            return path;
        }
        
        public int getIndex() {
            return index;
        }
    }
    
    /**
     * Represents content/metadata information.
     */
    public static class Content {
        /**
         * Variables used and set are each held as a single String, not a list, so any joining or
         * splitting of several names is left to the code that builds and reads the chunk.
         */
        private final String variablesUsed;
        private final String variablesSet;
        
        public Content(String variablesUsed, String variablesSet) {
            this.variablesUsed = variablesUsed;
            this.variablesSet = variablesSet;
        }
        
        public String getVariablesUsed() {
            return variablesUsed;
        }
        
        public String getVariablesSet() {
            return variablesSet;
        }
    }
}
