package com.company;

import java.util.Collections;
import java.util.Map;

import org.apache.jmeter.gui.tree.JMeterTreeNode;

/**
 * MutationJournalEntry — records one atomic mutation from a script fix,
 * with its confidence score and before/after snapshots.
 */
public class MutationJournalEntry {
    public final String op;                      // "delete", "add", "set_property", "move", "rename", "wrap"
    public final String ref;                     // Mutation ID
    public final String elementType;             // Element type being mutated (e.g., "CSVDataSet")
    public final String elementName;             // Human-readable element name (e.g., "Login CSV Data")
    public final String elementOrigin;           // Origin of the element
    public final float confidence;               // 0.0 - 1.0 confidence
    public final String purpose;                 // Why this mutation was planned
    public final Map<String, String> beforeState; // Snapshot before mutation

    // Filled after execution
    public Map<String, String> afterState;       // Snapshot after mutation
    public boolean applied;                      // Whether the mutation was applied
    public String verdict;                       // Verdict for this mutation
    public JMeterTreeNode addedNode;             // Node an applied add inserted, which its undo removes

    public MutationJournalEntry(String op, String ref, String elementType, String elementName,
                                String elementOrigin, float confidence, String purpose,
                                Map<String, String> beforeState) {
        // Nulls become empty strings so that the switch on op in describeForUI never throws on a
        // null.
        this.op = op != null ? op : "";
        this.ref = ref != null ? ref : "";
        this.elementType = elementType != null ? elementType : "";
        this.elementName = elementName != null ? elementName : "";
        this.elementOrigin = elementOrigin != null ? elementOrigin : "";
        this.confidence = confidence;
        this.purpose = purpose != null ? purpose : "";
        // A null snapshot becomes an empty map. Otherwise this is a read-only view, so changes the
        // caller makes to its own map still show here.
        this.beforeState = beforeState != null ? Collections.unmodifiableMap(beforeState) : Collections.emptyMap();
        // Starts empty rather than null until execution fills it.
        this.afterState = Collections.emptyMap();
        this.applied = false;
        this.verdict = null;
    }

    /**
     * Human-readable confidence level badge.
     * Green = high confidence, Yellow = moderate, Red = low.
     */
    public String getConfidenceBadge() {
        // At 0.8 or above is green, from 0.5 up to below 0.8 is yellow, and anything else is red,
        // including NaN.
        if (confidence >= 0.8f) return "\uD83D\uDFE2"; // green circle
        if (confidence >= 0.5f) return "\uD83D\uDFE1"; // yellow circle
        return "\uD83D\uDD34";                          // red circle
    }

    /**
     * Compact UI summary for the journal panel.
     * e.g., "Delete Login CSV Data (85%)"
     */
    public String describeForUI() {
        // Rounds to a whole percent, so 0.85 shows as "85%". The value is not range-checked, so
        // 1.2 would show as "120%".
        String conf = String.format("%.0f%%", confidence * 100);
        switch (op) {
            case "delete":
                return "Delete " + elementName + " (" + conf + ")";
            case "set_property":
                return "Modify " + elementName + " (" + conf + ")";
            case "rename":
                return "Rename " + elementName + " (" + conf + ")";
            case "add":
                return "Add " + elementType + " (" + conf + ")";
            case "move":
                return "Move " + elementName + " (" + conf + ")";
            case "wrap":
                return "Wrap elements (" + conf + ")";
            // Unlisted ops show the raw op string.
            default:
                return op + " " + elementName + " (" + conf + ")";
        }
    }

    @Override
    public String toString() {
        return "MutationJournalEntry{op=" + op + ", ref=" + ref
                + ", confidence=" + confidence + ", verdict=" + verdict + "}";
    }
}
