/*
 * Turns JMeter JMX XML into a list of JmxChunk records for search. The raw text is stripped of
 * XML-illegal control characters, parsed into a DOM, and walked depth-first from the root by
 * parseNode and parseChildren, which call each other. Any element whose testclass (or tag name,
 * when testclass is absent) is in TARGET_ELEMENT_TYPES becomes a chunk holding its path, enclosing
 * target, sibling position, variables used and set, serialized XML and a short text summary. Other
 * elements, hashTree included, are passed through with the incoming path and parent. Chunks
 * accumulate in one shared list in pre-order, and each ID is a SHA-256 of the element's
 * whitespace-collapsed XML.
 */
package io.garsavan.jmeter.rag;

import io.garsavan.jmeter.rag.model.ElementContext;
import io.garsavan.jmeter.rag.model.JmxChunk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for JMeter JMX files that extracts chunks based on hashtree structure.
 */
public class JmxParser {

    // Target elements - if encountered, they become separate chunks
    private static final Set<String> TARGET_ELEMENT_TYPES = new HashSet<String>() {{
        // Membership is tested case-sensitively against the testclass attribute, or against the
        // tag name when that attribute is missing or empty.
        add("HTTPSamplerProxy");
        add("JDBCSampler");
        add("JSR223Sampler");
        add("CSVDataSet");
        add("Arguments");
        add("HeaderManager");
        add("IfController");
        add("LoopController");
        add("TransactionController");
        add("JSR223PreProcessor");
        add("JSR223PostProcessor");
        add("RegexExtractor");
        add("JSONPostProcessor");
        add("CacheManager");
        add("CookieManager");
    }};

    /**
     * Parse JMX file from path
     */
    public List<JmxChunk> parse(File jmxFile) throws Exception {
        // The whole file is read into memory and decoded as UTF-8 before the string overload does
        // all the work.
        String content = new String(Files.readAllBytes(jmxFile.toPath()), StandardCharsets.UTF_8);
        return parse(content);
    }

    /**
     * Parse JMX from string content
     */
    public List<JmxChunk> parse(String jmxContent) throws Exception {
        // Remove character references to invalid XML control chars and raw control chars
        jmxContent = jmxContent.replaceAll("&#x([0-8bcefBCEF]);", "");
        // Covers &#x10 to &#x1F. Like the line above, it matches only the lowercase "&#x" form
        // with no leading zeros.
        jmxContent = jmxContent.replaceAll("&#x1[0-9a-fA-F];", "");
        // Raw C0 control characters are removed except tab, line feed and carriage return (0x09,
        // 0x0A, 0x0D), which XML 1.0 allows; any other one left in would make the parser reject
        // the document.
        jmxContent = jmxContent.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");

        // The factory is left at its default of not namespace-aware, so getNodeName returns the
        // tag exactly as written, which the hashTree and fallback-type checks compare against.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations to prevent external entity resolution
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The cleaned string is re-encoded as UTF-8 bytes for the parser.
        Document doc = builder.parse(new ByteArrayInputStream(jmxContent.getBytes(StandardCharsets.UTF_8)));
        // normalize merges adjacent text nodes and drops empty ones before any text is read.
        doc.getDocumentElement().normalize();

        Element root = doc.getDocumentElement();

        List<JmxChunk> chunks = new ArrayList<>();
        // The root starts with an empty path, index 0, no parent target and null sibling info, so
        // a root that is itself a target gets a context with count and index 0.
        parseNode(root, "", 0, null, null, chunks);

        // Each target chunk appears before any target found inside it, since a chunk is added
        // before its children are visited.
        return chunks;
    }

    /**
     * Recursively parse nodes according to the algorithm:
     * - Every target element becomes a separate chunk
     * - hashTree is transparent (doesn't create chunks)
     * - Child elements inside hashTree get current element as parent
     */
    private void parseNode(
            Node node,
            String parentPath,
            int indexInParent,
            ElementContext.ElementInfo parent,
            SiblingInfo siblings,
            List<JmxChunk> chunks
    ) {
        // Only element nodes carry test elements; parseChildren already filters, so this guards
        // direct calls.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        Element element = (Element) node;
        String nodeName = element.getNodeName();

        // hashTree is a transparent container - don't create chunk, just process children
        if ("hashTree".equals(nodeName)) {
            // The hashTree's own path and parent are passed on unchanged, so its element children
            // are positioned as if at the hashTree's level, with indexes counted among the
            // hashTree's element children.
            parseChildren(element, parentPath, parent, chunks);
            return;
        }

        // Get element type and name
        String type = getAttribute(element, "testclass");
        // getAttribute returns an empty string for a missing attribute, so name is never null
        // here, and the null checks below treat absent and empty names alike.
        String name = getAttribute(element, "testname");
        boolean enabled = Boolean.parseBoolean(getAttribute(element, "enabled"));

        // If no testclass, use nodeName as fallback
        if (type == null || type.isEmpty()) {
            // For example, a stringProp element without testclass gets type "stringProp", which is
            // not a target, so it is only traversed.
            type = nodeName;
        }

        // Check if this is a target element
        boolean isTarget = TARGET_ELEMENT_TYPES.contains(type) || "Arguments".equals(type);

        if (isTarget) {
            // This is a target - create a chunk
            String elementPath = buildPath(parentPath, type, name, indexInParent);

            // Extract variables used in this element (from ${variable} references)
            Set<String> varsUsed = extractVariablesUsed(element);

            // Extract variables set by this element (RegexExtractor, JSONPostProcessor, etc.)
            Set<String> varsSet = extractVariablesSet(element, type);

            // This record becomes the parent of any targets found among this element's own XML
            // descendants.
            ElementContext.ElementInfo elementInfo = new ElementContext.ElementInfo(type, name != null ? name : "", elementPath, indexInParent);
            // The context pairs the enclosing target (null at top level) with this element's
            // position among its element siblings.
            ElementContext elementContext = createElementContext(parent, siblings);

            String chunkContent = buildSearchableText(element, type, name);
            String fullXml = elementToString(element);
            // The ID hashes the same serialization stored as fullXml, so both always describe
            // identical text.
            String chunkId = calculateChunkId(fullXml);
            // Variable sets are joined with commas in HashSet iteration order, which need not
            // follow their order in the XML.
            JmxChunk chunk = new JmxChunk(
                    chunkId,
                    "jmeter",
                    "testplan",
                    "jmx",
                    new JmxChunk.Element(type, name != null ? name : "", elementPath, indexInParent),
                    elementContext,
                    new JmxChunk.Content(String.join(",", varsUsed), String.join(",", varsSet)),
                    fullXml,
                    chunkContent
            );
            chunks.add(chunk);

            // Process children with this element as parent
            parseChildren(element, elementPath, elementInfo, chunks);
        } else {
            // Not a target element - continue traversing
            // Keep the same parent (don't change parent for non-target containers)
            parseChildren(element, parentPath, parent, chunks);
        }
    }

    /**
     * Parse all children of an element
     */
    private void parseChildren(Element parent, String parentPath, ElementContext.ElementInfo parentInfo, List<JmxChunk> chunks) {
        // Text and comment nodes are dropped first so indexes and counts ignore whitespace:
        // children [text, A, text, hashTree] give A index 0 and hashTree index 1 with count 2.
        NodeList children = parent.getChildNodes();
        List<Node> elementChildren = new ArrayList<>();

        // Collect only element nodes
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elementChildren.add(child);
            }
        }

        for (int i = 0; i < elementChildren.size(); i++) {
            Node child = elementChildren.get(i);
            SiblingInfo siblings = new SiblingInfo(i, elementChildren.size());
            parseNode(child, parentPath, i, parentInfo, siblings, chunks);
        }
    }

    /**
     * Build path for an element
     */
    private String buildPath(String parentPath, String type, String name, int index) {
        // For example, parent "ThreadGroup[0]:Users", type "HTTPSamplerProxy", index 2 and name
        // "Login" yield "ThreadGroup[0]:Users/HTTPSamplerProxy[2]:Login"; an empty name leaves off
        // the colon part.
        StringBuilder path = new StringBuilder();
        if (parentPath != null && !parentPath.isEmpty()) {
            path.append(parentPath).append("/");
        }
        path.append(type).append("[").append(index).append("]");
        if (name != null && !name.isEmpty()) {
            path.append(":").append(name);
        }
        return path.toString();
    }

    /**
     * Extract all variables used in the element (${variable} references)
     */
    private Set<String> extractVariablesUsed(Element element) {
        Set<String> vars = new HashSet<>();
        String content = elementToString(element);
        // The match runs over the serialized XML of the whole element, descendants included;
        // "${host}" yields "host", while "${__time()}" is skipped below as a function call.
        Matcher matcher = Pattern.compile("\\$\\{([^}]+)\\}").matcher(content);
        while (matcher.find()) {
            String varName = matcher.group(1);
            // Filter out JMeter functions (start with __)
            if (!varName.startsWith("__")) {
                // The set collapses repeated references to one entry.
                vars.add(varName);
            }
        }
        return vars;
    }

    /**
     * Extract variables that this element sets
     */
    private Set<String> extractVariablesSet(Element element, String type) {
        Set<String> vars = new HashSet<>();

        if ("RegexExtractor".equals(type)) {
            // Only the first descendant stringProp with this exact name attribute is read.
            String refName = getChildElementText(element, "stringProp", "RegexExtractor.refname");
            if (refName != null && !refName.isEmpty()) {
                vars.add(refName);
            }
        }

        if ("JSONPostProcessor".equals(type)) {
            String refNames = getAttribute(element, "refNames");
            String referenceNames = getChildElementText(element, "stringProp", "JSONPostProcessor.referenceNames");
            if (refNames != null && !refNames.isEmpty()) {
                // Each comma-separated part is trimmed; an input such as "a,,b" also adds an empty
                // string.
                String[] names = refNames.split(",");
                for (String name : names) {
                    vars.add(name.trim());
                }
            }
            if (referenceNames != null && !referenceNames.isEmpty()) {
                // JMeter separates the reference names of a JSON extractor with ";"
                String[] names = referenceNames.split(";");
                for (String name : names) {
                    vars.add(name.trim());
                }
            }
        }

        if ("CSVDataSet".equals(type)) {
            String variableNames = getChildElementText(element, "stringProp", "variableNames");
            if (variableNames != null && !variableNames.isEmpty()) {
                String[] names = variableNames.split(",");
                for (String name : names) {
                    vars.add(name.trim());
                }
            }

            String shareVars = getAttribute(element, "shareVars");
            if (shareVars != null && !shareVars.isEmpty()) {
                String[] names = shareVars.split(",");
                for (String name : names) {
                    vars.add(name.trim());
                }
            }
        }

        // For Arguments elements (User defined variables), extract elementProp names
        if ("Arguments".equals(type)) {
            // getElementsByTagName searches all descendants, so nested elementProp names are
            // collected too, each by its name attribute.
            NodeList props = element.getElementsByTagName("elementProp");
            for (int i = 0; i < props.getLength(); i++) {
                Node prop = props.item(i);
                if (prop.getNodeType() == Node.ELEMENT_NODE) {
                    Element propElem = (Element) prop;
                    String propName = getAttribute(propElem, "name");
                    if (propName != null && !propName.isEmpty()) {
                        vars.add(propName);
                    }
                }
            }
        }

        // For JSR223 elements, the script property is located but no variables are extracted from it
        if ("JSR223PreProcessor".equals(type) || "JSR223PostProcessor".equals(type) || "JSR223Sampler".equals(type)) {
            NodeList stringProps = element.getElementsByTagName("stringProp");
            for (int i = 0; i < stringProps.getLength(); i++) {
                Node prop = stringProps.item(i);
                if (prop.getNodeType() == Node.ELEMENT_NODE) {
                    Element propElem = (Element) prop;
                    if ("script".equals(getAttribute(propElem, "name"))) {
                        break;
                    }
                }
            }
        }

        // Types without a branch above return an empty set, which the caller joins into an empty
        // string.
        return vars;
    }

    /**
     * Build searchable text for semantic search
     */
    private String buildSearchableText(Element element, String type, String name) {
        // The summary is plain "Key: value" lines, starting with the type and the name when
        // present.
        StringBuilder text = new StringBuilder();
        text.append("Type: ").append(type).append("\n");
        if (name != null && !name.isEmpty()) {
            text.append("Name: ").append(name).append("\n");
        }

        // Add type-specific info
        if ("HTTPSamplerProxy".equals(type)) {
            // Each value comes from the first matching descendant stringProp and is null when none
            // exists.
            String method = getChildElementText(element, "stringProp", "HTTPSampler.method");
            String path = getChildElementText(element, "stringProp", "HTTPSampler.path");
            String domain = getChildElementText(element, "stringProp", "HTTPSampler.domain");
            String protocol = getChildElementText(element, "stringProp", "HTTPSampler.protocol");
            if (method != null) {
                text.append("Method: ").append(method).append("\n");
            }
            if (protocol != null && domain != null) {
                text.append("URL: ").append(protocol).append("://").append(domain);
                if (path != null) {
                    text.append(path);
                }
                text.append("\n");
            } else if (path != null) {
                text.append("Path: ").append(path).append("\n");
            }
        }

        if ("JDBCSampler".equals(type)) {
            String query = getChildElementText(element, "stringProp", "query");
            if (query != null && !query.isEmpty()) {
                text.append("Query: ").append(query).append("\n");
            }
        }

        if ("IfController".equals(type)) {
            String condition = getChildElementText(element, "stringProp", "IfController.condition");
            if (condition != null && !condition.isEmpty()) {
                text.append("Condition: ").append(condition).append("\n");
            }
        }

        if ("LoopController".equals(type)) {
            String loops = getChildElementText(element, "stringProp", "LoopController.loops");
            // The loop count is appended as raw text, whether it is a number or a variable
            // reference.
            if (loops != null) {
                text.append("Loops: ").append(loops).append("\n");
            }
        }

        if ("CSVDataSet".equals(type)) {
            String filename = getChildElementText(element, "stringProp", "filename");
            String variableNames = getChildElementText(element, "stringProp", "variableNames");
            if (filename != null) {
                text.append("File: ").append(filename).append("\n");
            }
            if (variableNames != null) {
                text.append("Variables: ").append(variableNames).append("\n");
            }
        }

        return text.toString();
    }

    /**
     * Produces the XML text used both for variable scanning and for the chunk's fullXml and ID.
     */
    private String elementToString(Element element) {
        try {
            // A new identity transformer is created on each call; it writes the element and all of
            // its descendants unchanged.
            Transformer transformer = TransformerFactory
                    .newInstance()
                    .newTransformer();
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element),
                    new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // If serialization fails, the DOM node's own toString is used instead, and the chunk
            // ID is then computed from that text.
            return element.toString();
        }
    }

    private String getAttribute(Element e, String attr) {
        // An empty string rather than null marks a missing attribute, so callers' null checks
        // never fire for attributes.
        return e.hasAttribute(attr) ? e.getAttribute(attr) : "";
    }

    private String getChildElementText(Element parent, String childType, String childName) {
        // The search covers all descendants in document order and returns the first element whose
        // name attribute matches, or null when none does.
        NodeList children = parent.getElementsByTagName(childType);
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) child;
                String name = getAttribute(e, "name");
                if (childName.equals(name)) {
                    return e.getTextContent();
                }
            }
        }
        return null;
    }

    private ElementContext createElementContext(ElementContext.ElementInfo parent, SiblingInfo siblings) {
        // Sibling info is null only for the root call from parse.
        if (siblings != null) {
            return new ElementContext(parent, siblings.siblingsCount, siblings.siblingIndex);
        }
        return new ElementContext(parent, 0, 0);
    }

    /**
     * Calculate unique chunk ID using SHA-256 hash of normalized XML content
     */
    private String calculateChunkId(String xmlContent) {
        try {
            // Runs of whitespace collapse to one space, so "<a>\n  <b/>" becomes "<a> <b/>";
            // re-indenting leaves the ID unchanged, and elements with identical XML at different
            // places get the same ID.
            String normalized = xmlContent
                    .replaceAll("\\s+", " ")
                    .trim();

            // SHA-256 gives 32 bytes, written below as 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking maps the signed byte to 0–255: byte -1 becomes "ff", and byte 10 becomes
                // "a", padded to "0a" so every byte takes two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation is required to provide SHA-256, so this branch is not
            // expected to run.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Helper class for sibling information
     */
    private static class SiblingInfo {
        /**
         * Zero-based position among the parent's element children, the same value used as the path
         * index.
         */
        int siblingIndex;
        /**
         * Number of element children of the same parent, counting non-target elements and hashTree
         * elements.
         */
        int siblingsCount;

        SiblingInfo(int count) {
            this.siblingIndex = 0;
            this.siblingsCount = count;
        }

        SiblingInfo(int index, int count) {
            this.siblingIndex = index;
            this.siblingsCount = count;
        }
    }
}
