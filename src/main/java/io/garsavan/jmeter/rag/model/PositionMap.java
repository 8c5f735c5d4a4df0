/*
 * Holds the list of position entries that tie chunks back to places in a source JMX file, together
 * with the source file path and a timestamp string. Entries are appended through addEntry and
 * found by linear scans: an equals comparison on chunk id, XPath, testname or testclass, or a
 * line-number test against each entry's range. toJson writes the map as hand-built JSON text and
 * fromJson reads it back with Jackson, so the key names in entryToJson and fromJson must stay in
 * step. The entry list is the only mutable state, and equals and hashCode depend on it, the path
 * and the timestamp.
 */
package io.garsavan.jmeter.rag.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 位置映射表，维护 JMX 文件源内容与 chunk 的映射关系。
 *
 * <p>支持功能：</p>
 * <ul>
 *   <li>通过 chunk_id 查询位置</li>
 *   <li>通过 XPath 查询位置</li>
 *   <li>JSON 序列化支持</li>
 * </ul>
 */
public class PositionMap {

    /**
     * Backed by a private ArrayList; callers only ever get an unmodifiable view, so addEntry and
     * clear are the only ways to change it.
     */
    private final List<PositionMapEntry> entries;
    private final String sourceFile;
    private final String timestamp;

    /**
     * 创建空的 PositionMap。
     *
     * @param sourceFile 源文件路径
     */
    public PositionMap(String sourceFile) {
        this.sourceFile = sourceFile;
        // Captured at construction as the ISO-8601 text from Instant.toString, so two maps built
        // at different moments are unequal even when their entries match.
        this.timestamp = Instant.now().toString();
        this.entries = new ArrayList<>();
    }

    /**
     * 创建带数据的 PositionMap。
     *
     * @param sourceFile 源文件路径
     * @param timestamp 时间戳
     * @param entries 位置映射条目列表
     */
    public PositionMap(String sourceFile, String timestamp, List<PositionMapEntry> entries) {
        this.sourceFile = sourceFile;
        this.timestamp = timestamp;
        // The list is copied, so later changes to the caller's list do not reach this map, and a
        // null list gives an empty map.
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<>();
    }

    /**
     * 添加位置映射条目。
     *
     * @param entry 位置映射条目
     */
    public void addEntry(PositionMapEntry entry) {
        // Null entries are dropped without notice, so none of the scans below meets a null
        // element; duplicate entries are kept.
        if (entry != null) {
            entries.add(entry);
        }
    }

    /**
     * 获取所有条目。
     *
     * @return 条目列表（不可变视图）
     */
    public List<PositionMapEntry> getEntries() {
        // The view wraps the live list rather than a copy, so it reflects later addEntry and clear
        // calls.
        return Collections.unmodifiableList(entries);
    }

    /**
     * 通过 chunk_id 查询位置。
     *
     * @param chunkId chunk ID
     * @return 位置映射条目，不存在则返回 null
     */
    public PositionMapEntry findByChunkId(String chunkId) {
        if (chunkId == null) {
            return null;
        }
        // Returns the first matching entry in insertion order, so if two entries share an id the
        // later ones cannot be reached here.
        for (PositionMapEntry entry : entries) {
            if (chunkId.equals(entry.getChunkId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 通过 XPath 查询位置。
     *
     * @param xpath XPath 表达式
     * @return 匹配的位置映射条目列表
     */
    public List<PositionMapEntry> findByXPath(String xpath) {
        // A null argument or no match gives an empty list, never null, and the result is a fresh
        // list the caller may change.
        List<PositionMapEntry> result = new ArrayList<>();
        if (xpath == null) {
            return result;
        }
        for (PositionMapEntry entry : entries) {
            if (xpath.equals(entry.getXpath())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 通过 testname 查询位置。
     *
     * @param testname 测试名称
     * @return 匹配的位置映射条目列表
     */
    public List<PositionMapEntry> findByTestname(String testname) {
        // Same scan and empty-result rule as findByXPath, compared on testname.
        List<PositionMapEntry> result = new ArrayList<>();
        if (testname == null) {
            return result;
        }
        for (PositionMapEntry entry : entries) {
            if (testname.equals(entry.getTestname())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 通过 testclass 查询位置。
     *
     * @param testclass 测试类型
     * @return 匹配的位置映射条目列表
     */
    public List<PositionMapEntry> findByTestclass(String testclass) {
        List<PositionMapEntry> result = new ArrayList<>();
        if (testclass == null) {
            return result;
        }
        for (PositionMapEntry entry : entries) {
            if (testclass.equals(entry.getTestclass())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 通过行号查询位置（查找包含指定行号的元素）。
     *
     * @param lineNumber 行号
     * @return 包含该行号的位置映射条目，不存在则返回 null
     */
    public PositionMapEntry findByLineNumber(int lineNumber) {
        for (PositionMapEntry entry : entries) {
            if (lineNumber >= entry.getLineStart() && lineNumber <= entry.getLineEnd()) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 序列化到 JSON 文件。
     *
     * @param outputFile 输出文件
     * @throws IOException IO 异常
     */
    public void toJson(File outputFile) throws IOException {
        // Written as UTF-8, as the FileReader in fileToString reads it.
        try (FileWriter writer = new FileWriter(outputFile, StandardCharsets.UTF_8)) {
            writer.write(toJson());
        }
    }

    /**
     * 序列化为 JSON 字符串。
     *
     * @return JSON 字符串
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"sourceFile\": ").append(escapeJson(sourceFile)).append(",\n");
        sb.append("  \"timestamp\": ").append(escapeJson(timestamp)).append(",\n");
        sb.append("  \"entries\": [\n");

        // A comma and newline go before each entry except the first, so no trailing comma is
        // written. An empty map yields an entries array holding only whitespace, which is still
        // valid JSON.
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(",\n");
            }
            sb.append("    ").append(entryToJson(entries.get(i)));
        }

        sb.append("\n  ]\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * The keys written here are exactly the ones fromJson reads. Numeric fields are written as
     * bare numbers, and strings go through escapeJson, so a null string becomes JSON null.
     */
    private String entryToJson(PositionMapEntry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"chunkId\":").append(escapeJson(entry.getChunkId())).append(",");
        sb.append("\"xpath\":").append(escapeJson(entry.getXpath())).append(",");
        sb.append("\"lineStart\":").append(entry.getLineStart()).append(",");
        sb.append("\"lineEnd\":").append(entry.getLineEnd()).append(",");
        sb.append("\"byteOffset\":").append(entry.getByteOffset()).append(",");
        sb.append("\"byteLength\":").append(entry.getByteLength()).append(",");
        sb.append("\"testname\":").append(escapeJson(entry.getTestname())).append(",");
        sb.append("\"testclass\":").append(escapeJson(entry.getTestclass())).append(",");
        sb.append("\"guiclass\":").append(escapeJson(entry.getGuiclass())).append(",");
        sb.append("\"parentTestname\":").append(escapeJson(entry.getParentTestname())).append(",");
        sb.append("\"siblingIndex\":").append(entry.getSiblingIndex()).append(",");
        sb.append("\"contentHash\":").append(escapeJson(entry.getContentHash())).append(",");
        sb.append("\"sourceHash\":").append(escapeJson(entry.getSourceHash()));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Returns the value already wrapped in quotes, or the bare token null. Quote, backslash and
     * the control characters \b \f \n \r \t get two-character escapes, and every other char is
     * copied unchanged; for example, a"b becomes "a\"b".
     */
    private String escapeJson(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        sb.append("\"");
        return sb.toString();
    }

    /**
     * 从 JSON 文件反序列化。
     *
     * @param inputFile 输入文件
     * @return PositionMap 对象
     * @throws IOException IO 异常
     */
    public static PositionMap fromJson(File inputFile) throws IOException {
        // The file is read as UTF-8, matching how toJson(File) writes it.
        String json = fileToString(inputFile);
        return fromJson(json);
    }

    /**
     * 从 JSON 字符串反序列化。
     *
     * @param json JSON 字符串
     * @return PositionMap 对象
     */
    public static PositionMap fromJson(String json) {
        try {
            JsonNode root = new ObjectMapper().readTree(json);
            // If the root has no entries key, path returns a missing node with no children, so the
            // map comes back empty.
            List<PositionMapEntry> entries = new ArrayList<>();
            // Reads back every field entryToJson writes; JSON null gives a null string.
            for (JsonNode e : root.path("entries")) {
                // A missing key yields 0 for the numeric fields and null for the text fields, so a
                // partial entry is accepted rather than rejected.
                entries.add(new PositionMapEntry(
                        e.path("chunkId").textValue(), e.path("xpath").textValue(),
                        e.path("lineStart").asInt(), e.path("lineEnd").asInt(),
                        e.path("byteOffset").asLong(), e.path("byteLength").asLong(),
                        e.path("testname").textValue(), e.path("testclass").textValue(),
                        e.path("guiclass").textValue(), e.path("parentTestname").textValue(),
                        e.path("siblingIndex").asInt(), e.path("contentHash").textValue(),
                        e.path("sourceHash").textValue()));
            }
            // The stored timestamp is kept, so a map read back equals the map that was written.
            return new PositionMap(root.path("sourceFile").textValue(), root.path("timestamp").textValue(), entries);
        } catch (IOException e) {
            // Jackson reports parse failures as IOException subtypes, which are turned here into
            // an unchecked IllegalArgumentException that keeps the parser message and cause.
            throw new IllegalArgumentException("Invalid position map JSON: " + e.getMessage(), e);
        }
    }

    private static String fileToString(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Each line gets a \n appended, so CRLF line endings become LF and a final newline is
        // always added; the JSON parser ignores these whitespace differences.
        try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 获取条目数量。
     *
     * @return 条目数量
     */
    public int size() {
        return entries.size();
    }

    /**
     * 是否为空。
     *
     * @return 如果没有条目返回 true
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * 清空所有条目。
     */
    public void clear() {
        entries.clear();
    }

    /**
     * 获取源文件路径。
     *
     * @return 源文件路径
     */
    public String getSourceFile() {
        return sourceFile;
    }

    /**
     * 获取时间戳。
     *
     * @return 时间戳
     */
    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionMap that = (PositionMap) o;
        // The timestamp takes part, so maps holding the same entries but created at different
        // instants are unequal; entries are compared in order through List.equals.
        return Objects.equals(sourceFile, that.sourceFile) &&
               Objects.equals(timestamp, that.timestamp) &&
               Objects.equals(entries, that.entries);
    }

    @Override
    public int hashCode() {
        // The hash changes after addEntry or clear, so a map held in a hash-based collection must
        // not be changed while it is there.
        return Objects.hash(sourceFile, timestamp, entries);
    }

    @Override
    public String toString() {
        // Only the entry count is printed, not the entries themselves.
        return "PositionMap{" +
               "sourceFile='" + sourceFile + '\'' +
               ", timestamp='" + timestamp + '\'' +
               ", entries=" + entries.size() +
               '}';
    }
}
