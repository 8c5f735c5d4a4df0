package io.garsavan.jmeter.rag;

import io.garsavan.jmeter.rag.model.ElementContext;
import io.garsavan.jmeter.rag.model.JmxChunk;
import io.garsavan.jmeter.rag.model.PositionMap;
import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates position maps for JMX files.
 * Maps each element to its location in the file.
 *
 * <p>This implementation uses a StAX parser to track offsets
 * and parse element hierarchy for xpath generation.
 */
public class PositionMapGenerator {

    private static final Logger log = LoggerFactory.getLogger(PositionMapGenerator.class);

    // Target element types we're interested in
    private static final Set<String> TARGET_ELEMENT_TYPES = new HashSet<String>() {{
        // These are matched against the element type, which is the testclass attribute when
        // present and the tag name otherwise.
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

    // JMX parser for element chunks
    private final JmxParser jmxParser = new JmxParser();

    /**
     * Generate position map for the given JMX file.
     * Uses StAX streaming parser to track offsets.
     *
     * @param jmxFile the JMX file
     * @return PositionMap containing element positions
     * @throws Exception if parsing fails
     */
    public PositionMap generate(File jmxFile) throws Exception {
        log.info("[RAG] PositionMapGenerator.generate() starting for: {}", jmxFile.getAbsolutePath());

        String sourceHash = calculateSourceHash(jmxFile);
        // A SHA-256 hex digest is always 64 characters, so taking the first 16 cannot fail.
        log.info("[RAG] Source hash calculated: {}", sourceHash.substring(0, 16) + "...");

        // First, parse the file into chunks to get ElementContext and raw XML
        List<JmxChunk> chunks = jmxParser.parse(jmxFile);
        log.info("[RAG] JmxParser returned {} chunks", chunks.size());
        if (!chunks.isEmpty()) {
            // This logs at most the first three chunk paths.
            for (int i = 0; i < Math.min(3, chunks.size()); i++) {
                log.info("[RAG] Chunk[{}] path: {}", i, chunks.get(i).getElement().getPath());
            }
        }

        // Parse position information from file source
        List<PositionMapEntry> entries = parsePositions(jmxFile, chunks, sourceHash);
        log.info("[RAG] parsePositions returned {} entries", entries.size());

        // A map built from a file is labelled with its absolute path. The string overload uses
        // "<string content>".
        PositionMap positionMap = new PositionMap(jmxFile.getAbsolutePath());
        for (PositionMapEntry entry : entries) {
            positionMap.addEntry(entry);
        }

        log.info("[RAG] PositionMapGenerator.generate() completed with {} entries", positionMap.getEntries().size());
        return positionMap;
    }

    /**
     * Generate position map for the given JMX content string.
     * Uses StAX streaming parser to track offsets.
     *
     * @param content JMX file content as string
     * @return PositionMap containing element positions
     * @throws Exception if parsing fails
     */
    public PositionMap generate(String content) throws Exception {
        String sourceHash = calculateSourceHash(content);

        // Parse into chunks
        List<JmxChunk> chunks = jmxParser.parse(content);

        // Parse position information from content
        List<PositionMapEntry> entries = parsePositions(content, chunks, sourceHash);

        PositionMap positionMap = new PositionMap("<string content>");
        for (PositionMapEntry entry : entries) {
            positionMap.addEntry(entry);
        }

        return positionMap;
    }

    /**
     * Parse file and map chunks to positions using StAX.
     */
    private List<PositionMapEntry> parsePositions(File file, List<JmxChunk> chunks, String sourceHash) throws Exception {
        byte[] fileContent = Files.readAllBytes(file.toPath());
        // The content is decoded as UTF-8 for parsing, while the source hash for a file is taken
        // over its raw bytes. For a valid UTF-8 file, the string overload yields the same hash
        // from the same text.
        return parsePositions(new String(fileContent, StandardCharsets.UTF_8), chunks, sourceHash);
    }

    /**
     * Parse content and map chunks to positions using StAX streaming parser.
     * Handles nested elements with sibling indices.
     */
    private List<PositionMapEntry> parsePositions(String content, List<JmxChunk> chunks, String sourceHash) throws Exception {
        List<PositionMapEntry> entries = new ArrayList<>();
        Map<String, ChunkMetadata> chunkMetaMap = buildChunkMetadata(chunks);

        // Parse XML with StAX
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing merges adjacent text into one event. Replacing entity references inlines
        // them.
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
        // Turning off external entities means parsing never resolves entity declarations that
        // point outside the content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        XMLEventReader reader = factory.createXMLEventReader(new StringReader(content));

        // Stack to maintain element hierarchy during parsing
        Stack<ElementInfo> elementStack = new Stack<>();
        Map<String, ElementPosition> pendingPositions = new LinkedHashMap<>();

        // Track sibling index per nesting level: element children seen so far
        Stack<Map<String, Integer>> siblingCountersStack = new Stack<>();
        // The root map is pushed before the loop. Each start element then pushes one map and each
        // end element pops one, so the stack depth follows the nesting.
        siblingCountersStack.push(new HashMap<>()); // Root level counters

        // Collect elements with their xpaths and positions
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();

            if (event.isStartElement()) {
                StartElement startElement = event.asStartElement();
                Location location = startElement.getLocation();
                String elementName = startElement.getName().getLocalPart();

                // Extract test properties
                String testClass = getAttribute(startElement, "testclass");
                String testName = getAttribute(startElement, "testname");
                String guiClass = getAttribute(startElement, "guiclass");

                // getAttribute returns "" rather than null for a missing attribute, so elements
                // without testclass fall back to their tag name as the type.
                String elementType = (testClass != null && !testClass.isEmpty()) ? testClass : elementName;

                // Get current sibling counter for this parent level
                Map<String, Integer> siblingCounters = siblingCountersStack.peek();
                // The counter map belongs to the enclosing parent and counts every element child
                // under one key, so the index is the child position, as JmxParser numbers paths.
                // For example, HTTPSamplerProxy, JDBCSampler, HTTPSamplerProxy children of one
                // hashTree (each followed by its own hashTree) get [0], [2] and [4].
                int siblingIndex = siblingCounters.getOrDefault("", 0);
                siblingCounters.put("", siblingIndex + 1);

                // Build xpath for this element
                String xpath = buildXPath(elementStack, elementType, testName, siblingIndex);

                // Get parent testname for hierarchy
                String parentTestname = elementStack.isEmpty() ? null : elementStack.peek().testName;

                // Push this element onto stack
                ElementInfo info = new ElementInfo(elementName, elementType, testName, testClass, guiClass, parentTestname, xpath);
                // This is set after construction because buildXPath reads the siblingIndex of
                // every ancestor still on the stack.
                info.siblingIndex = siblingIndex;
                elementStack.push(info);

                // Store position data
                pendingPositions.put(xpath, new ElementPosition(location, null));

                // Create new sibling counter for children
                siblingCountersStack.push(new HashMap<>());
            } else if (event.isEndElement()) {
                Location location = event.asEndElement().getLocation();
                // Read the xpath before popping, because the stack top is the element this end tag
                // closes.
                String xpath = elementStack.peek().xpath;

                // Update element with end location
                if (pendingPositions.containsKey(xpath)) {
                    pendingPositions.get(xpath).endLocation = location;
                }

                // Pop element before processing
                ElementInfo info = elementStack.pop();

                // Pop sibling counter
                siblingCountersStack.pop();

                // Only process target elements
                if (TARGET_ELEMENT_TYPES.contains(info.elementType)) {
                    PositionMapEntry entry = createPositionEntry(
                        info, pendingPositions.get(xpath), chunkMetaMap, sourceHash, content
                    );
                    if (entry != null) {
                        entries.add(entry);
                    }
                }

                // Removing the closed element leaves only open elements in pendingPositions.
                pendingPositions.remove(xpath);
            }
        }

        reader.close();
        return entries;
    }

    /**
     * Build map of xpath to chunk metadata.
     */
    private Map<String, ChunkMetadata> buildChunkMetadata(List<JmxChunk> chunks) {
        Map<String, ChunkMetadata> map = new HashMap<>();
        for (JmxChunk chunk : chunks) {
            map.put(chunk.getElement().getPath(),
                new ChunkMetadata(
                    chunk.getChunkId(),
                    chunk.getElement().getIndex(),
                    chunk.getContext(),
                    chunk.getRawXml()
                )
            );
        }
        return map;
    }

    /**
     * Create a PositionMapEntry from element info and position data.
     */
    private PositionMapEntry createPositionEntry(
        ElementInfo info,
        ElementPosition position,
        Map<String, ChunkMetadata> chunkMetaMap,
        String sourceHash,
        String content
    ) {
        // Entries exist only for elements whose xpath exactly matches a chunk path from JmxParser,
        // so both must build paths in the same format or the element is silently dropped.
        ChunkMetadata chunkMeta = chunkMetaMap.get(info.xpath);

        if (chunkMeta == null) {
            return null;
        }

        // Calculate line numbers
        int startLine = (position.startLocation != null) ? position.startLocation.getLineNumber() : 1;
        int endLine = (position.endLocation != null) ? position.endLocation.getLineNumber() : startLine;

        // Get character offset of the start tag. The StAX location of a start element is where its
        // tag ends, so the offset steps back to the tag's '<' (an attribute value holds no raw '<').
        long startByte = (position.startLocation != null) ? content.lastIndexOf('<', position.startLocation.getCharacterOffset() - 1) : 0;

        // Calculate element length by finding the end tag
        long byteLength = calculateByteLength(content, info.elementName, startByte);

        // Calculate content hash for integrity verification
        String contentHash = calculateContentHash(chunkMeta.rawXml);

        return new PositionMapEntry(
            chunkMeta.chunkId,
            info.xpath,
            startLine,
            endLine,
            startByte,
            byteLength,
            info.testName != null ? info.testName : "",
            info.testClass != null ? info.testClass : "",
            info.guiClass != null ? info.guiClass : "",
            info.parentTestname != null ? info.parentTestname : "",
            // Sibling index is taken from the chunk context
            (chunkMeta.elementContext != null ? chunkMeta.elementContext.getSiblingIndex() : 0),
            contentHash,
            sourceHash
        );
    }

    /**
     * Build an xpath for an element with sibling index.
     * Only target-type ancestors are included; hashTree and jmeterTestPlan are skipped.
     * Format: TransactionController[0]:name/HTTPSamplerProxy[0]:testname
     *
     * @param currentStack The current element stack (before adding new element)
     * @param elementType The element class type
     * @param testName The testname attribute
     * @param siblingIndex The position among the element children of the parent
     * @return The built xpath
     */
    private String buildXPath(Stack<ElementInfo> currentStack, String elementType, String testName, int siblingIndex) {
        StringBuilder xpath = new StringBuilder();

        // Add parent elements from stack
        for (ElementInfo ancestor : currentStack) {
            // Only target-type ancestors appear in the path. An enclosing ThreadGroup, for
            // example, adds nothing, because it is neither skipped here nor in
            // TARGET_ELEMENT_TYPES.
            if ("hashTree".equals(ancestor.elementName) || "jmeterTestPlan".equals(ancestor.elementName)) {
                continue; // Skip infrastructure elements in xpath
            }
            if (TARGET_ELEMENT_TYPES.contains(ancestor.elementType)) {
                if (xpath.length() > 0) {
                    xpath.append("/");
                }
                xpath.append(ancestor.elementType)
                     .append("[").append(ancestor.siblingIndex).append("]");
                if (ancestor.testName != null && !ancestor.testName.isEmpty()) {
                    xpath.append(":").append(ancestor.testName);
                }
            }
        }

        // Add current element
        if (xpath.length() > 0) {
            xpath.append("/");
        }
        xpath.append(elementType)
             .append("[").append(siblingIndex).append("]");
        if (testName != null && !testName.isEmpty()) {
            xpath.append(":").append(testName);
        }

        return xpath.toString();
    }

    /**
     * Legacy xpath builder in /jmeterTestPlan/...[@testname='...'] form; not used.
     */
    private String buildXPathLegacy(Stack<ElementInfo> currentStack, String elementType, String testName) {
        StringBuilder xpath = new StringBuilder();
        xpath.append("/jmeterTestPlan");

        // Add parent elements from stack
        for (ElementInfo ancestor : currentStack) {
            if ("hashTree".equals(ancestor.elementName)) {
                continue;
            }
            xpath.append("/").append(ancestor.elementName)
                 .append("[").append(0).append("]");
            if (ancestor.testName != null && !ancestor.testName.isEmpty()) {
                xpath.append("[@testname='").append(escapeXPathString(ancestor.testName)).append("']");
            }
        }

        // Add current element
        xpath.append("/").append(elementType);
        if (testName != null && !testName.isEmpty()) {
            xpath.append("[@testname='").append(escapeXPathString(testName)).append("']");
        }

        return xpath.toString();
    }

    /**
     * Escape special characters in XPath string values.
     */
    private String escapeXPathString(String value) {
        if (value == null) {
            return "";
        }
        // Double each single quote
        return value.replace("'", "''");
    }

    /**
     * Get attribute value from start element.
     */
    private String getAttribute(StartElement element, String attrName) {
        Attribute attr = element.getAttributeByName(new QName(attrName));
        return (attr != null) ? attr.getValue() : "";
    }

    /**
     * Calculate length of element by finding its closing tag.
     */
    private long calculateByteLength(String content, String elementName, long startByte) {
        // Simple heuristic: find matching end tag
        // This is approximate

        int startIdx = content.indexOf("<", (int)startByte);
        if (startIdx == -1) {
            return 0;
        }

        // Find matching end tag
        int endIdx = findMatchingEndTag(content, elementName, startIdx);
        if (endIdx == -1) {
            // Self-closing tag or can't find end
            int closingIdx = content.indexOf("/>", startIdx);
            if (closingIdx != -1) {
                // With no end tag found, the length runs to the first "/>" after the start,
                // including both characters.
                return (closingIdx + 2) - startIdx;
            }
            return 0;
        }

        // Find the closing > of the end tag
        int closingIdx = content.indexOf(">", endIdx);
        if (closingIdx != -1) {
            // The length spans from the '<' of the start tag through the '>' of the end tag. For
            // "<A>x</A>" at offset 0, the end tag is found at 4, its '>' at 7, and the length is
            // 8.
            return (closingIdx + 1) - startIdx;
        }

        return 0;
    }

    /**
     * Extract element name from xpath.
     */
    private String extractElementName(String xpath) {
        // This returns the first non-empty part, which is the root-most type in the path. For
        // "TransactionController[0]:t/HTTPSamplerProxy[1]:s" the parts are
        // "TransactionController", "0", ":t", "HTTPSamplerProxy", "1", ":s", so
        // "TransactionController" is returned.
        String[] parts = xpath.split("/\\[|\\]|/");
        for (String part : parts) {
            if (!part.isEmpty() && !part.equals("jmeterTestPlan") && !part.startsWith("@")) {
                return part;
            }
        }
        return "";
    }

    /**
     * Find matching end tag by depth counting.
     */
    private int findMatchingEndTag(String content, String elementName, int startIdx) {
        // Depth starts at 0. Each matching start tag followed by '>' or a space adds one, and each
        // end tag removes one. The end tag that brings depth back to 0 is returned as the index of
        // its '<'.
        int depth = 0;
        int pos = startIdx;
        String startTag = "<" + elementName;
        String endTag = "</" + elementName + ">";

        while (pos < content.length()) {
            int nextStart = content.indexOf(startTag, pos);
            int nextEnd = content.indexOf(endTag, pos);

            if (nextEnd == -1) {
                return -1; // Can't find end tag
            }

            if (nextStart != -1 && nextStart < nextEnd) {
                // Found another start tag first
                char afterStart = content.charAt(nextStart + startTag.length());
                // This check keeps a longer tag name sharing the same prefix from counting as a
                // nested start.
                if (afterStart == '>' || afterStart == ' ') {
                    depth++;
                    pos = nextStart + startTag.length();
                } else {
                    pos = nextStart + startTag.length();
                }
            } else {
                // Found end tag
                depth--;
                if (depth == 0) {
                    return nextEnd;
                }
                pos = nextEnd + endTag.length();
            }
        }

        return -1;
    }

    /**
     * Calculate content hash for integrity verification.
     */
    private String calculateContentHash(String content) {
        // A null raw XML hashes as the empty string instead of throwing.
        return calculateHash(content != null ? content : "");
    }

    /**
     * Calculate source hash for the file.
     */
    private String calculateSourceHash(File jmxFile) throws IOException, NoSuchAlgorithmException {
        byte[] bytes = Files.readAllBytes(jmxFile.toPath());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(bytes);
        return bytesToHex(hash);
    }

    /**
     * Calculate source hash from content string.
     */
    private String calculateSourceHash(String content) {
        return calculateHash(content);
    }

    /**
     * Generic hash calculator.
     */
    private String calculateHash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to provide SHA-256, so this is rethrown unchecked
            // instead of being declared.
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Convert bytes to hex string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns the signed byte into 0–255, and single digits are padded. For
            // example, byte -1 gives "ff" and 10 gives "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Internal class to hold element information during parsing.
     */
    private static class ElementInfo {
        String elementName;
        String elementType;
        String testName;
        String testClass;
        String guiClass;
        String parentTestname;
        String xpath;
        int siblingIndex; // Position among the element children of the parent

        ElementInfo(String elementName, String elementType, String testName,
                   String testClass, String guiClass, String parentTestname, String xpath) {
            this.elementName = elementName;
            this.elementType = elementType;
            this.testName = testName;
            this.testClass = testClass;
            this.guiClass = guiClass;
            this.parentTestname = parentTestname;
            this.xpath = xpath;
        }
    }

    /**
     * Internal class to hold position data during parsing.
     */
    private static class ElementPosition {
        Location startLocation;
        Location endLocation;

        ElementPosition(Location startLocation, Location endLocation) {
            this.startLocation = startLocation;
            this.endLocation = endLocation;
        }
    }

    /**
     * Internal class to hold chunk metadata.
     */
    private static class ChunkMetadata {
        String chunkId;
        int index;
        ElementContext elementContext;
        String rawXml;

        ChunkMetadata(String chunkId, int index, ElementContext elementContext, String rawXml) {
            this.chunkId = chunkId;
            this.index = index;
            this.elementContext = elementContext;
            this.rawXml = rawXml;
        }
    }
}
