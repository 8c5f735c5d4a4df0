package io.garsavan.jmeter.rag;

import io.garsavan.jmeter.rag.model.PositionMap;
import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Detects drift in JMeter project files by comparing current state against the Position Map.
 * Categorizes changes into deleted, new, relocated, and modified elements.
 */
public class DriftDetector {
    private static final Logger log = LoggerFactory.getLogger(DriftDetector.class);

    private final ElementLocator elementLocator;
    private final DocumentBuilderFactory documentBuilderFactory;

    public DriftDetector() {
        this.elementLocator = new ElementLocator();
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // Keep the parser from resolving external entities or DTDs
        try {
            // If any setFeature call throws, the calls after it in this block are skipped. Parsing
            // then goes ahead with whatever settings were applied; only a warning is logged.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            log.warn("Could not disable external entity processing: {}", e.getMessage());
        }
        // These two settings sit outside the try, so they are applied even when a feature above
        // was rejected.
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
    }

    /**
     * Detects drift by comparing the current source file state against the Position Map.
     *
     * @param sourceFile The JMeter source file (.jmx) to check
     * @param positionMap The previously stored position map
     * @return The drift report containing all detected changes
     * @throws Exception if the source file cannot be parsed
     */
    public DriftReport detectDrift(File sourceFile, PositionMap positionMap) throws Exception {
        log.info("Starting drift detection for file: {}", sourceFile.getAbsolutePath());

        // Calculate current source hash
        String currentSourceHash = calculateSourceHash(sourceFile);
        log.debug("Current source hash: {}", currentSourceHash);

        // Get existing source hash from position map
        String existingSourceHash = extractExistingSourceHash(positionMap);
        log.debug("Existing source hash: {}", existingSourceHash);

        // Check for file-level change
        boolean hasFileLevelChange = !currentSourceHash.equals(existingSourceHash);
        log.info("File-level change detected: {}", hasFileLevelChange);

        // Parse current state of the document
        Document currentDoc = parseJMXDocument(sourceFile);

        // Generate a fresh position map from the current source file
        PositionMapGenerator generator = new PositionMapGenerator();
        // The generator reads the file again on its own. The file is read three times in total
        // (hash, DOM, map), and new elements are found only from this map.
        PositionMap currentPositionMap = generator.generate(sourceFile);

        log.debug("Parsed current position map with {} entries", currentPositionMap.size());

        // Initialize drift report
        DriftReport report = new DriftReport();
        report.setHasFileLevelChange(hasFileLevelChange);
        report.setOldSourceHash(existingSourceHash);
        report.setNewSourceHash(currentSourceHash);
        report.setSourceFile(sourceFile.getAbsolutePath());

        // Analyze existing elements from position map
        for (PositionMapEntry entry : positionMap.getEntries()) {
            // Deleted, modified and relocated results all come from the locator's lookup of each
            // stored entry against the freshly parsed document.
            analyzeExistingElement(entry, currentDoc, positionMap, report);
        }

        // Find new elements (in current but not in old)
        findNewElements(positionMap, currentPositionMap, report);

        log.info("Drift detection completed: {} deleted, {} relocated, {} modified, {} new",
                report.getDeletedElements().size(),
                report.getRelocatedElements().size(),
                report.getModifiedElements().size(),
                report.getNewElements().size());

        return report;
    }

    /**
     * Analyzes a single existing element from the position map.
     *
     * @param entry The position map entry to check
     * @param currentDoc The current document state
     * @param positionMap The full position map for context
     * @param report The drift report to update
     */
    private void analyzeExistingElement(PositionMapEntry entry, Document currentDoc,
                                        PositionMap positionMap, DriftReport report) {
        String chunkId = entry.getChunkId();
        ElementLocator.LocatorResult locatorResult = elementLocator.locateElement(chunkId, positionMap, currentDoc);

        if (!locatorResult.isFound()) {
            // Element is deleted
            report.addDeletedElement(chunkId, "Element not found via any fallback method");
            log.debug("Deleted element detected: {} - {}", chunkId, locatorResult.getReason());
            return;
        }

        // Element was found - determine if it's unchanged or relocated
        ElementLocator.ResolutionMethod method = locatorResult.getResolutionMethod();

        // Classification rule: XPATH_WITH_HASH at confidence 0.9 or more (0.9 itself included)
        // counts as unchanged and is not recorded. Below 0.9 it counts as modified. Any other
        // resolution method counts as relocated. A NaN confidence fails both comparisons, so the
        // element lands in no list.
        if (method == ElementLocator.ResolutionMethod.XPATH_WITH_HASH && locatorResult.getConfidence() >= 0.9) {
            // Unchanged element
            log.debug("Unchanged element: {}", chunkId);
        } else if (method == ElementLocator.ResolutionMethod.XPATH_WITH_HASH && locatorResult.getConfidence() < 0.9) {
            // Possibly modified element
            report.addModifiedElement(chunkId, "Content hash differs - element may have been modified");
            log.debug("Modified element detected: {} - {}", chunkId, locatorResult.getReason());
        } else if (method != ElementLocator.ResolutionMethod.XPATH_WITH_HASH) {
            // Relocated element
            String newXPath = extractXPath(locatorResult.getElement());
            report.addRelocatedElement(chunkId, entry.getXpath(), newXPath, method,
                                      locatorResult.getConfidence(), locatorResult.getReason());
            log.debug("Relocated element detected: {} from {} to {} (method: {}, confidence: {})",
                    chunkId, entry.getXpath(), newXPath, method, locatorResult.getConfidence());
        }
    }

    /**
     * Finds new elements that exist in the current file but not in the old position map.
     *
     * @param oldPositionMap The previously stored position map
     * @param currentPositionMap The current position map generated from the source file
     * @param report The drift report to update
     */
    private void findNewElements(PositionMap oldPositionMap, PositionMap currentPositionMap,
                                 DriftReport report) {
        // Build a set of chunk IDs from the old position map
        Set<String> oldChunkIds = new HashSet<>();
        // The set removes duplicate stored IDs. In the current map, every entry whose ID is not in
        // the set is reported, duplicates included.
        for (PositionMapEntry entry : oldPositionMap.getEntries()) {
            oldChunkIds.add(entry.getChunkId());
        }

        // Find chunks in current map that aren't in old map
        for (PositionMapEntry entry : currentPositionMap.getEntries()) {
            // Presence is decided by chunk ID alone. An element that keeps its ID but moves is
            // never reported as new here.
            if (!oldChunkIds.contains(entry.getChunkId())) {
                report.addNewElement(entry.getChunkId(), entry.getXpath(),
                        entry.getTestname(), entry.getTestclass());
                log.debug("New element detected: {} at {}", entry.getChunkId(), entry.getXpath());
            }
        }
    }

    /**
     * Parses a JMeter source file into a DOM Document.
     *
     * @param sourceFile The JMeter source file to parse
     * @return The parsed DOM Document
     * @throws Exception if parsing fails
     */
    private Document parseJMXDocument(File sourceFile) throws Exception {
        // A new builder is made for each parse. Only the factory is shared across calls.
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

        // The InputSource wraps a Reader, so FileReader has already decoded the characters as UTF-8,
        // as JmxParser and PositionMapGenerator read the file. The encoding named in the XML
        // declaration is not used for decoding.
        try (FileReader reader = new FileReader(sourceFile, StandardCharsets.UTF_8)) {
            return builder.parse(new InputSource(reader));
        }
    }

    /**
     * Calculates the SHA-256 hash of the source file.
     *
     * @param sourceFile The source file to hash
     * @return The SHA-256 hash as a hex string
     * @throws Exception if hashing fails
     */
    private String calculateSourceHash(File sourceFile) throws Exception {
        // The whole file is loaded into memory. The hash covers raw bytes, so a whitespace or
        // line-ending edit alone counts as a file-level change.
        byte[] fileContent = Files.readAllBytes(sourceFile.toPath());
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = md.digest(fileContent);
        return bytesToHex(hashBytes);
    }

    /**
     * Extracts the existing source hash from the position map.
     * If the position map has no entries, returns an empty string.
     *
     * @param positionMap The position map to extract from
     * @return The existing source hash
     */
    private String extractExistingSourceHash(PositionMap positionMap) {
        // A null map is handled here, but detectDrift iterates positionMap.getEntries()
        // regardless.
        if (positionMap == null || positionMap.getEntries().isEmpty()) {
            return "";
        }

        // Return the sourceHash from the first entry
        return positionMap.getEntries().get(0).getSourceHash() != null
                ? positionMap.getEntries().get(0).getSourceHash()
                : "";
    }

    /**
     * Extracts a normalized XPath for an element.
     *
     * @param element The element to extract XPath for
     * @return The normalized XPath
     */
    private String extractXPath(Element element) {
        // DOM getAttribute returns "" for an absent attribute, so the isEmpty checks below skip
        // missing ones. The result holds only this element's own tag and attributes, with no
        // ancestors. For example, <ThreadGroup testclass="ThreadGroup" testname="Users"> gives
        // /ThreadGroup[@testclass='ThreadGroup'][@testname='Users'].
        String testname = element.getAttribute("testname");
        String testclass = element.getAttribute("testclass");
        String tagName = element.getTagName();

        StringBuilder xpath = new StringBuilder();
        xpath.append("/").append(tagName);

        if (testclass != null && !testclass.isEmpty()) {
            xpath.append("[@testclass='").append(escapeXPathString(testclass)).append("']");
        }

        if (testname != null && !testname.isEmpty()) {
            xpath.append("[@testname='").append(escapeXPathString(testname)).append("']");
        }

        return xpath.toString();
    }

    /**
     * Escapes a string for use in an XPath expression.
     */
    private String escapeXPathString(String value) {
        if (value == null) {
            return "";
        }
        // Apostrophes are doubled because the value is placed inside single quotes, e.g. it's
        // becomes it''s.
        return value.replace("'", "''");
    }

    /**
     * Converts a byte array to a hexadecimal string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255 and
            // then "ff". Single digits are padded, e.g. 5 becomes "05", so 32 digest bytes always
            // give 64 hex characters.
            String h = Integer.toHexString(0xff & b);
            if (h.length() == 1) {
                hex.append('0');
            }
            hex.append(h);
        }
        return hex.toString();
    }

    /**
     * Represents a change to an element.
     */
    public static class ElementChange {
        private final String chunkId;
        private final String xpath;
        private final String testname;
        private final String testclass;
        private final String reason;

        public ElementChange(String chunkId, String xpath, String testname, String testclass, String reason) {
            this.chunkId = chunkId;
            this.xpath = xpath;
            this.testname = testname;
            this.testclass = testclass;
            this.reason = reason;
        }

        public String getChunkId() {
            return chunkId;
        }

        public String getXpath() {
            return xpath;
        }

        public String getTestname() {
            return testname;
        }

        public String getTestclass() {
            return testclass;
        }

        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "ElementChange{" +
                    "chunkId='" + chunkId + '\'' +
                    ", xpath='" + xpath + '\'' +
                    ", testname='" + testname + '\'' +
                    ", testclass='" + testclass + '\'' +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }

    /**
     * Represents a relocated element.
     */
    public static class RelocationChange extends ElementChange {
        private final String oldXpath;
        private final String newXpath;
        private final ElementLocator.ResolutionMethod resolutionMethod;
        private final double confidence;

        public RelocationChange(String chunkId, String oldXpath, String newXpath,
                               ElementLocator.ResolutionMethod resolutionMethod,
                               double confidence, String reason) {
            // The inherited xpath field holds the new location. Testname and testclass are left
            // null for relocations.
            super(chunkId, newXpath, null, null, reason);
            this.oldXpath = oldXpath;
            this.newXpath = newXpath;
            this.resolutionMethod = resolutionMethod;
            this.confidence = confidence;
        }

        public String getOldXpath() {
            return oldXpath;
        }

        public String getNewXpath() {
            return newXpath;
        }

        public ElementLocator.ResolutionMethod getResolutionMethod() {
            return resolutionMethod;
        }

        public double getConfidence() {
            return confidence;
        }

        @Override
        public String toString() {
            return "RelocationChange{" +
                    "chunkId='" + getChunkId() + '\'' +
                    ", oldXpath='" + oldXpath + '\'' +
                    ", newXpath='" + newXpath + '\'' +
                    ", method=" + resolutionMethod +
                    ", confidence=" + confidence +
                    ", reason='" + getReason() + '\'' +
                    '}';
        }
    }

    /**
     * Represents the complete drift detection report.
     */
    public static class DriftReport {
        private boolean hasFileLevelChange;
        private String oldSourceHash;
        private String newSourceHash;
        private String sourceFile;
        private final List<ElementChange> deletedElements;
        private final List<ElementChange> newElements;
        private final List<RelocationChange> relocatedElements;
        private final List<ElementChange> modifiedElements;

        public DriftReport() {
            this.deletedElements = new ArrayList<>();
            this.newElements = new ArrayList<>();
            this.relocatedElements = new ArrayList<>();
            this.modifiedElements = new ArrayList<>();
        }

        public void addDeletedElement(String chunkId, String reason) {
            // Deleted and modified entries carry only the chunk ID and reason. Their xpath,
            // testname and testclass are null.
            deletedElements.add(new ElementChange(chunkId, null, null, null, reason));
        }

        public void addNewElement(String chunkId, String xpath, String testname, String testclass) {
            newElements.add(new ElementChange(chunkId, xpath, testname, testclass, "Element added to the file"));
        }

        public void addRelocatedElement(String chunkId, String oldXpath, String newXpath,
                                       ElementLocator.ResolutionMethod method,
                                       double confidence, String reason) {
            relocatedElements.add(new RelocationChange(chunkId, oldXpath, newXpath, method, confidence, reason));
        }

        public void addModifiedElement(String chunkId, String reason) {
            modifiedElements.add(new ElementChange(chunkId, null, null, null, reason));
        }

        public boolean hasFileLevelChange() {
            return hasFileLevelChange;
        }

        public void setHasFileLevelChange(boolean hasFileLevelChange) {
            this.hasFileLevelChange = hasFileLevelChange;
        }

        public String getOldSourceHash() {
            return oldSourceHash;
        }

        public void setOldSourceHash(String oldSourceHash) {
            this.oldSourceHash = oldSourceHash;
        }

        public String getNewSourceHash() {
            return newSourceHash;
        }

        public void setNewSourceHash(String newSourceHash) {
            this.newSourceHash = newSourceHash;
        }

        public String getSourceFile() {
            return sourceFile;
        }

        public void setSourceFile(String sourceFile) {
            this.sourceFile = sourceFile;
        }

        public List<ElementChange> getDeletedElements() {
            // These are read-only views of the live lists, so later add calls show through them.
            return Collections.unmodifiableList(deletedElements);
        }

        public List<ElementChange> getNewElements() {
            return Collections.unmodifiableList(newElements);
        }

        public List<RelocationChange> getRelocatedElements() {
            return Collections.unmodifiableList(relocatedElements);
        }

        public List<ElementChange> getModifiedElements() {
            return Collections.unmodifiableList(modifiedElements);
        }

        /**
         * Checks if any changes were detected.
         *
         * @return true if any changes exist, false otherwise
         */
        public boolean hasChanges() {
            // True on a file-level change even when every element list is empty. A report can
            // therefore have changes while getTotalChanges() returns 0, because the file-level
            // flag is not counted there.
            return hasFileLevelChange ||
                    !deletedElements.isEmpty() ||
                    !newElements.isEmpty() ||
                    !relocatedElements.isEmpty() ||
                    !modifiedElements.isEmpty();
        }

        /**
         * Gets the total count of all changes.
         *
         * @return The total number of changes
         */
        public int getTotalChanges() {
            return deletedElements.size() +
                    newElements.size() +
                    relocatedElements.size() +
                    modifiedElements.size();
        }

        /**
         * Generates a summary string of the drift report.
         *
         * @return The summary string
         */
        public String getSummary() {
            StringBuilder summary = new StringBuilder();
            summary.append("Drift Report for: ").append(sourceFile).append("\n");
            summary.append("File-level change: ").append(hasFileLevelChange).append("\n");
            // Both hashes are printed only on a file-level change; otherwise the line reads
            // "none".
            summary.append("Source hash mismatch: ").append(hasFileLevelChange ? oldSourceHash + " -> " + newSourceHash : "none").append("\n");
            summary.append("Deleted elements: ").append(deletedElements.size()).append("\n");
            summary.append("New elements: ").append(newElements.size()).append("\n");
            summary.append("Relocated elements: ").append(relocatedElements.size()).append("\n");
            summary.append("Modified elements: ").append(modifiedElements.size()).append("\n");
            summary.append("Total changes: ").append(getTotalChanges()).append("\n");
            return summary.toString();
        }

        @Override
        public String toString() {
            return "DriftReport{" +
                    "hasFileLevelChange=" + hasFileLevelChange +
                    ", oldSourceHash='" + oldSourceHash + '\'' +
                    ", newSourceHash='" + newSourceHash + '\'' +
                    ", sourceFile='" + sourceFile + '\'' +
                    ", deleted=" + deletedElements.size() +
                    ", new=" + newElements.size() +
                    ", relocated=" + relocatedElements.size() +
                    ", modified=" + modifiedElements.size() +
                    '}';
        }
    }
}
