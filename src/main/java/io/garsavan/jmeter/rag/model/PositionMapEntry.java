/*
 * Immutable record locating one chunk in its source. It holds the chunk's id and XPath, a line
 * range that PositionMap.findByLineNumber treats as inclusive at both ends, and a byte offset and
 * length held as long. It also keeps the element's testname, testclass and guiclass, its parent's
 * testname and its sibling index, plus two hash strings. Every field is final and set once, and
 * equals and hashCode use all thirteen fields, which PositionMap relies on when comparing whole
 * maps.
 */
package io.garsavan.jmeter.rag.model;

import java.util.Objects;

/**
 * 位置映射条目，记录 chunk 在源文件中的位置信息。
 */
public class PositionMapEntry {

    private final String chunkId;
    private final String xpath;
    private final int lineStart;
    private final int lineEnd;
    /**
     * Held as long rather than int, so offsets past the int range fit; PositionMap writes these as
     * JSON numbers and reads them back with asLong.
     */
    private final long byteOffset;
    private final long byteLength;
    private final String testname;
    private final String testclass;
    private final String guiclass;
    private final String parentTestname;
    private final int siblingIndex;
    private final String contentHash;
    private final String sourceHash;

    /**
     * 创建位置映射条目。
     *
     * @param chunkId chunk 唯一标识符
     * @param xpath XPath 路径
     * @param lineStart 起始行号
     * @param lineEnd 结束行号
     * @param byteOffset 字节偏移量
     * @param byteLength 字节长度
     * @param testname 测试名称
     * @param testclass 测试类型
     * @param guiclass GUI 类型
     * @param parentTestname 父元素测试名称
     * @param siblingIndex 兄弟索引
     * @param contentHash 内容哈希
     * @param sourceHash 源内容哈希
     */
    public PositionMapEntry(String chunkId, String xpath, int lineStart, int lineEnd,
                            long byteOffset, long byteLength, String testname,
                            String testclass, String guiclass, String parentTestname,
                            int siblingIndex, String contentHash, String sourceHash) {
        // Values are stored unchecked: a null string is kept as null, and a lineStart above
        // lineEnd is kept too, in which case no line number matches this entry.
        this.chunkId = chunkId;
        this.xpath = xpath;
        this.lineStart = lineStart;
        this.lineEnd = lineEnd;
        this.byteOffset = byteOffset;
        this.byteLength = byteLength;
        this.testname = testname;
        this.testclass = testclass;
        this.guiclass = guiclass;
        this.parentTestname = parentTestname;
        this.siblingIndex = siblingIndex;
        this.contentHash = contentHash;
        this.sourceHash = sourceHash;
    }

    // Getters
    public String getChunkId() {
        return chunkId;
    }

    public String getXpath() {
        return xpath;
    }

    public int getLineStart() {
        return lineStart;
    }

    public int getLineEnd() {
        return lineEnd;
    }

    public long getByteOffset() {
        return byteOffset;
    }

    public long getByteLength() {
        return byteLength;
    }

    public String getTestname() {
        return testname;
    }

    public String getTestclass() {
        return testclass;
    }

    public String getGuiclass() {
        return guiclass;
    }

    public String getParentTestname() {
        return parentTestname;
    }

    public int getSiblingIndex() {
        return siblingIndex;
    }

    public String getContentHash() {
        return contentHash;
    }

    public String getSourceHash() {
        return sourceHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionMapEntry that = (PositionMapEntry) o;
        // Primitive fields are compared first with ==, then the strings through Objects.equals so
        // that null equals null; two entries that differ only in one hash are unequal.
        return lineStart == that.lineStart &&
               lineEnd == that.lineEnd &&
               byteOffset == that.byteOffset &&
               byteLength == that.byteLength &&
               siblingIndex == that.siblingIndex &&
               Objects.equals(chunkId, that.chunkId) &&
               Objects.equals(xpath, that.xpath) &&
               Objects.equals(testname, that.testname) &&
               Objects.equals(testclass, that.testclass) &&
               Objects.equals(guiclass, that.guiclass) &&
               Objects.equals(parentTestname, that.parentTestname) &&
               Objects.equals(contentHash, that.contentHash) &&
               Objects.equals(sourceHash, that.sourceHash);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and combines the same thirteen fields that equals
        // compares, keeping the two consistent.
        return Objects.hash(chunkId, xpath, lineStart, lineEnd, byteOffset, byteLength,
                testname, testclass, guiclass, parentTestname, siblingIndex,
                contentHash, sourceHash);
    }

    @Override
    public String toString() {
        // Strings are shown in single quotes, and a null field prints as 'null', which looks the
        // same here as the literal text null.
        return "PositionMapEntry{" +
               "chunkId='" + chunkId + '\'' +
               ", xpath='" + xpath + '\'' +
               ", lineStart=" + lineStart +
               ", lineEnd=" + lineEnd +
               ", byteOffset=" + byteOffset +
               ", byteLength=" + byteLength +
               ", testname='" + testname + '\'' +
               ", testclass='" + testclass + '\'' +
               ", guiclass='" + guiclass + '\'' +
               ", parentTestname='" + parentTestname + '\'' +
               ", siblingIndex=" + siblingIndex +
               ", contentHash='" + contentHash + '\'' +
               ", sourceHash='" + sourceHash + '\'' +
               '}';
    }
}
