/*
 * Tests the position map built from the sample plan.jmx. The generator must give one entry per
 * parsed chunk, and each entry's offset and length must cover exactly its element's text. A map
 * written to JSON must read back equal, and DriftDetector must sort edits of a stored map into
 * modified, deleted, new and relocated elements. The XML helpers find an element by the first
 * match of its testname attribute, so they rely on each testname being unique in the file.
 */
package io.garsavan.jmeter.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.garsavan.jmeter.rag.model.JmxChunk;
import io.garsavan.jmeter.rag.model.PositionMap;
import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Position map generation, its JSON round trip, drift detection and the element locator. */
class PositionMapDriftTest {

    /**
     * The path is relative, so tests must run from the project root; EditPipelineTest and
     * TestPlanIndexerTest reuse it.
     */
    static final Path PLAN = Path.of("src/test/resources/rag/plan.jmx");

    @TempDir
    Path dir;

    static String plan() throws Exception {
        return Files.readString(PLAN);
    }

    static String entryId(PositionMap map, String testname) {
        return map.findByTestname(testname).get(0).getChunkId();
    }

    /** The plan with the element whose start tag holds testname="name" (and its hashTree) removed. */
    static String without(String xml, String tag, String name) {
        // Goes back from the first testname="name" match to the '<' that opens its start tag.
        int start = xml.lastIndexOf('<', xml.indexOf("testname=\"" + name + "\""));
        // Skipping "</" + tag + ">" means adding the tag length plus 3; for HTTPSamplerProxy (16
        // chars) that adds 19 past the end tag's start.
        int end = xml.indexOf("</" + tag + ">", start) + tag.length() + 3;
        // The cut ends after the first empty <hashTree/> that follows the end tag, so the removed
        // element must have a childless hashTree.
        int treeEnd = xml.indexOf("<hashTree/>", end) + "<hashTree/>".length();
        return xml.substring(0, start) + xml.substring(treeEnd);
    }

    @Test
    void generateGivesOneEntryPerChunk() throws Exception {
        List<JmxChunk> chunks = new JmxParser().parse(PLAN.toFile());
        PositionMap map = new PositionMapGenerator().generate(PLAN.toFile());

        // An HTTP sampler, a JSR223 sampler and another HTTP sampler side by side, plus nested targets
        assertEquals(6, chunks.size());
        // Chunks are keyed by element path and entries by xpath, so the maps are equal only if
        // parser and generator agree on every path and chunk id; toMap throws on a duplicate path.
        assertEquals(chunks.stream().collect(Collectors.toMap(c -> c.getElement().getPath(), JmxChunk::getChunkId)),
                map.getEntries().stream().collect(Collectors.toMap(PositionMapEntry::getXpath, PositionMapEntry::getChunkId)));
    }

    @Test
    void eachEntrySpansItsElementFromStartTagToEndTag() throws Exception {
        String xml = plan();
        for (PositionMapEntry entry : new PositionMapGenerator().generate(PLAN.toFile()).getEntries()) {
            // The same lookup as without(); the tag name is the text from '<' to the first space.
            int start = xml.lastIndexOf('<', xml.indexOf("testname=\"" + entry.getTestname() + "\""));
            String tag = xml.substring(start + 1, xml.indexOf(' ', start));
            int end = xml.indexOf("</" + tag + ">", start) + tag.length() + 3;
            // Byte offsets are used directly as String indexes, which agree only while every
            // character before each element is one byte in UTF-8.
            assertEquals(xml.substring(start, end), xml.substring((int) entry.getByteOffset(),
                    (int) (entry.getByteOffset() + entry.getByteLength())), entry.getXpath());
        }
    }

    @Test
    void extractorsAndCsvDataSetRecordTheVariablesTheySet() throws Exception {
        // A CSV Data Set, a Regular Expression Extractor and a JSON Extractor as JMeter saves them
        Map<String, Set<String>> set = new JmxParser().parse(Path.of("src/test/resources/rag/extractors.jmx").toFile())
                .stream().collect(Collectors.toMap(c -> c.getElement().getName(),
                        c -> Set.of(c.getContent().getVariablesSet().split(","))));

        assertEquals(Set.of("user", "password"), set.get("Accounts"));
        assertEquals(Set.of("session"), set.get("Session"));
        assertEquals(Set.of("orderId", "itemId"), set.get("Order ids"));
    }

    @Test
    void storedMapReportsDeleteAddAndChange() throws Exception {
        File stored = dir.resolve("map.json").toFile();
        PositionMap original = new PositionMapGenerator().generate(PLAN.toFile());
        original.toJson(stored);
        PositionMap map = PositionMap.fromJson(stored);
        // The round trip relies on PositionMap's equals comparing the entries.
        assertEquals(original, map);

        // Change Home's path, delete Checkout, add a JSR223 sampler "Cleanup"
        String edited = without(plan(), "HTTPSamplerProxy", "Checkout")
                .replace(">/home<", ">/index<")
                .replace("      </hashTree>\n    </hashTree>\n  </hashTree>",
                        "        <JSR223Sampler guiclass=\"TestBeanGUI\" testclass=\"JSR223Sampler\" testname=\"Cleanup\">"
                        + "<stringProp name=\"script\">vars.remove(\"total\")</stringProp></JSR223Sampler>\n"
                        + "        <hashTree/>\n      </hashTree>\n    </hashTree>\n  </hashTree>");
        File jmx = dir.resolve("edited.jmx").toFile();
        Files.writeString(jmx.toPath(), edited);

        // The edited file is compared with the map read back from JSON, not with the one built in
        // memory.
        DriftDetector.DriftReport report = new DriftDetector().detectDrift(jmx, map);

        assertTrue(report.hasFileLevelChange());
        // Only the changed path makes Home modified; Cleanup must come back as new with the xpath
        // the generator gives it.
        assertEquals(List.of(entryId(map, "Home")), ids(report.getModifiedElements()));
        assertEquals(List.of(entryId(map, "Checkout")), ids(report.getDeletedElements()));
        assertTrue(report.getNewElements().stream().anyMatch(c -> "Cleanup".equals(c.getTestname())
                && "JSR223Sampler[4]:Cleanup".equals(c.getXpath())));
    }

    /**
     * Report order is kept, so comparing lists also checks the order of the changes.
     */
    static List<String> ids(List<? extends DriftDetector.ElementChange> changes) {
        return changes.stream().map(DriftDetector.ElementChange::getChunkId).collect(Collectors.toList());
    }

    @Test
    void deletedSamplerIsReportedAndMovedOnesFoundAgainAsThemselves() throws Exception {
        // A Header Manager and four samplers with their own "User Defined Variables"; delete the first
        Path four = Path.of("src/test/resources/rag/four-samplers.jmx");
        PositionMap map = new PositionMapGenerator().generate(four.toFile());
        File jmx = dir.resolve("edited.jmx").toFile();
        Files.writeString(jmx.toPath(), without(Files.readString(four), "HTTPSamplerProxy", "Login"));

        DriftDetector.DriftReport report = new DriftDetector().detectDrift(jmx, map);

        // Expected order: Login's nested User Defined Variables first, then Login itself.
        assertEquals(List.of(map.findByXPath("HTTPSamplerProxy[2]:Login/Arguments[0]:User Defined Variables").get(0).getChunkId(),
                entryId(map, "Login")), ids(report.getDeletedElements()));
        // The other three samplers and their variables moved up: each is found again as itself, none
        // of the variables as the Test Plan's own "User Defined Variables"
        PositionMap now = new PositionMapGenerator().generate(jmx);
        // Six means the three remaining samplers plus their three variable elements.
        assertEquals(6, report.getRelocatedElements().size());
        for (DriftDetector.RelocationChange moved : report.getRelocatedElements()) {
            // The new xpath is read from the reason text after its last " at " (+4 skips that
            // marker), so reasons must end with " at <xpath>".
            String at = moved.getReason().substring(moved.getReason().lastIndexOf(" at ") + 4);
            assertEquals(moved.getChunkId(), now.findByXPath(at).get(0).getChunkId(), moved.getOldXpath() + " found at " + at);
        }
    }
}
