/*
 * Immutable value holder describing where an element sits: a reference to its parent's type, name,
 * path and index, plus how many siblings the element has and its position among them. Values are
 * stored as passed and only read back through getters, and nothing here computes them.
 */
package io.garsavan.jmeter.rag.model;

/**
 * Represents the context information for a JMX element, including parent and sibling information.
 */
public class ElementContext {
    private final ElementInfo parent;
    private final int siblingsCount;
    private final int siblingIndex;
    
    /**
     * No argument is checked, so a null parent or a siblingIndex at or past siblingsCount is kept
     * exactly as given.
     */
    public ElementContext(ElementInfo parent, int siblingsCount, int siblingIndex) {
        this.parent = parent;
        this.siblingsCount = siblingsCount;
        this.siblingIndex = siblingIndex;
    }
    
    public ElementInfo getParent() {
        return parent;
    }
    
    public int getSiblingsCount() {
        return siblingsCount;
    }
    
    public int getSiblingIndex() {
        return siblingIndex;
    }
    
    /**
     * Represents information about a parent element.
     */
    public static class ElementInfo {
        private final String type;
        private final String name;
        private final String path;
        private final int index;
        
        public ElementInfo(String type, String name, String path, int index) {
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
}
