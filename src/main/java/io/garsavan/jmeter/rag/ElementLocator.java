package io.garsavan.jmeter.rag;

import io.garsavan.jmeter.rag.model.PositionMap;
import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds the element of a stored Position Map entry in the current state of a JMX document.
 *
 * <p>The stored path is the {@code Type[n]:testname/...} form written by PositionMapGenerator
 * (n is the position among the element children of the parent, as JmxParser numbers it). The
 * element at that path is checked against the stored content hash; when the path is gone, the
 * entry's testname, testclass, parent testname and sibling index are used as fallbacks: a
 * testname match counts when it is the only element of that testclass and testname or its content
 * hash matches, a parent and sibling index match only when its content hash matches.
 */
public class ElementLocator {
    private static final Logger log = LoggerFactory.getLogger(ElementLocator.class);

    // Same target element types as JmxParser and PositionMapGenerator: only these carry a path
    private static final Set<String> TARGET_ELEMENT_TYPES = Set.of(
        "HTTPSamplerProxy", "JDBCSampler", "JSR223Sampler", "CSVDataSet", "Arguments",
        "HeaderManager", "IfController", "LoopController", "TransactionController",
        "JSR223PreProcessor", "JSR223PostProcessor", "RegexExtractor", "JSONPostProcessor",
        "CacheManager", "CookieManager");

    /**
     * How an element was found. DriftDetector treats XPATH_WITH_HASH as unchanged (confidence
     * 0.9 or more) or modified (below 0.9), and every other method as relocated.
     */
    public enum ResolutionMethod {
        /** Found at the stored path; the confidence says whether the content hash still matches. */
        XPATH_WITH_HASH,
        /** Path gone, found by the same testclass and testname, unique or with the same content hash. */
        TESTNAME,
        /** Path and testname gone, found by the same testclass, parent testname, sibling index and content hash. */
        PARENT_AND_SIBLING
    }

    /**
     * Outcome of a lookup. When not found, the element and method are null and the confidence 0.
     */
    public static class LocatorResult {
        private final boolean found;
        private final Element element;
        private final ResolutionMethod resolutionMethod;
        private final double confidence;
        private final String reason;

        private LocatorResult(boolean found, Element element, ResolutionMethod resolutionMethod,
                              double confidence, String reason) {
            this.found = found;
            this.element = element;
            this.resolutionMethod = resolutionMethod;
            this.confidence = confidence;
            this.reason = reason;
        }

        private static LocatorResult found(Element element, ResolutionMethod method, double confidence, String reason) {
            return new LocatorResult(true, element, method, confidence, reason);
        }

        private static LocatorResult notFound(String reason) {
            return new LocatorResult(false, null, null, 0.0, reason);
        }

        public boolean isFound() {
            return found;
        }

        public String getReason() {
            return reason;
        }

        public ResolutionMethod getResolutionMethod() {
            return resolutionMethod;
        }

        public double getConfidence() {
            return confidence;
        }

        public Element getElement() {
            return element;
        }
    }

    /**
     * Locates the element of a stored chunk in the current document.
     *
     * @param chunkId The chunk ID of the stored entry
     * @param storedMap The previously stored position map holding the entry
     * @param currentDoc The current state of the JMX document
     * @return The lookup result, never null
     */
    public LocatorResult locateElement(String chunkId, PositionMap storedMap, Document currentDoc) {
        PositionMapEntry entry = storedMap.findByChunkId(chunkId);
        if (entry == null) {
            return LocatorResult.notFound("No stored entry for chunk " + chunkId);
        }

        // Path of every target element in the current document, in document order
        Map<Element, String> paths = new LinkedHashMap<>();
        collectPaths(currentDoc.getDocumentElement(), "", 0, paths);

        for (Map.Entry<Element, String> located : paths.entrySet()) {
            if (located.getValue().equals(entry.getXpath())) {
                Element element = located.getKey();
                if (contentHash(element).equals(entry.getContentHash())) {
                    return LocatorResult.found(element, ResolutionMethod.XPATH_WITH_HASH, 1.0,
                            "Found at stored path with matching content hash");
                }
                return LocatorResult.found(element, ResolutionMethod.XPATH_WITH_HASH, 0.6,
                        "Found at stored path, content hash differs");
            }
        }

        // Fallbacks: only elements of the same testclass are candidates. A shared testname counts
        // when it is the only one or the content hash matches; a shared position only with the hash.
        List<Element> byTestname = new ArrayList<>();
        Element byPosition = null;
        for (Element element : paths.keySet()) {
            if (!element.getAttribute("testclass").equals(entry.getTestclass())) {
                continue;
            }
            if (!entry.getTestname().isEmpty() && element.getAttribute("testname").equals(entry.getTestname())) {
                byTestname.add(element);
            }
            if (byPosition == null && parentTestname(element).equals(entry.getParentTestname())
                    && siblingIndex(element) == entry.getSiblingIndex()
                    && contentHash(element).equals(entry.getContentHash())) {
                byPosition = element;
            }
        }
        for (Element element : byTestname) {
            if (byTestname.size() == 1 || contentHash(element).equals(entry.getContentHash())) {
                return LocatorResult.found(element, ResolutionMethod.TESTNAME, 0.8,
                        "Stored path gone, found by testclass and testname at " + paths.get(element));
            }
        }
        if (byPosition != null) {
            return LocatorResult.found(byPosition, ResolutionMethod.PARENT_AND_SIBLING, 0.6,
                    "Stored path gone, found by testclass, parent, sibling index and content hash at " + paths.get(byPosition));
        }
        log.debug("Element {} not found at {} nor by fallbacks", chunkId, entry.getXpath());
        return LocatorResult.notFound("No element at " + entry.getXpath() + " and no fallback match");
    }

    /**
     * Walks the tree the way JmxParser does: hashTree and other non-target elements add nothing to
     * the path, and the index is the position among the element children of the parent.
     */
    private void collectPaths(Element element, String parentPath, int index, Map<Element, String> paths) {
        String type = element.getAttribute("testclass").isEmpty() ? element.getTagName() : element.getAttribute("testclass");
        String path = parentPath;
        if (TARGET_ELEMENT_TYPES.contains(type)) {
            String name = element.getAttribute("testname");
            path = (parentPath.isEmpty() ? "" : parentPath + "/") + type + "[" + index + "]"
                    + (name.isEmpty() ? "" : ":" + name);
            paths.put(element, path);
        }
        int childIndex = 0;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                collectPaths((Element) child, path, childIndex++, paths);
            }
        }
    }

    /**
     * Testname of the enclosing element, "" for a hashTree, as PositionMapGenerator stores it.
     */
    private String parentTestname(Element element) {
        Node parent = element.getParentNode();
        return parent instanceof Element ? ((Element) parent).getAttribute("testname") : "";
    }

    private int siblingIndex(Element element) {
        int index = 0;
        for (Node n = element.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                index++;
            }
        }
        return index;
    }

    /**
     * SHA-256 of the element serialized as JmxParser serializes a chunk's raw XML, which is what
     * PositionMapGenerator hashes into the entry's content hash.
     */
    private String contentHash(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(writer.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // An element that cannot be serialized cannot match a stored hash
            log.warn("Could not hash element {}: {}", element.getTagName(), e.getMessage());
            return "";
        }
    }
}
