package com.company;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.testelement.property.PropertyIterator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Executes mutation commands parsed from a JSON response.
 *
 * Operates directly on JMeter's in-memory JMX tree — no TCP, no file I/O.
 * Each mutation is journaled so it can be verified or undone later.
 *
 * Mutation ops:
 *   "set_property"  — modify any property on an element
 *   "delete"        — disable an element (soft-delete for undo)
 *   "rename"        — change an element's name
 *   "add"           — create a new element and insert into tree
 *
 * Ref-to-node mapping:
 *   A ref→JMeterTreeNode map is built by walking the tree. Each mutation's
 *   "ref" field is resolved through this map.
 *
 * Thread safety:
 *   applyFromResponse() dispatches mutation and GUI refresh operations via
 *   SwingUtilities.invokeAndWait() so they execute on the JMeter Swing EDT,
 *   since tree node changes and TreeModelEvents belong on the EDT.
 */
public final class MutationExecutor {

    private static final Logger log = LogManager.getLogger(MutationExecutor.class);

    /**
     * GUI class mapping — used to create elements via GuiPackage.createTestElement().
     */
    private static final Map<String, String> TYPE_TO_GUI_CLASS =
            new HashMap<String, String>();

    /**
     * Static class mapping — fallback when GUI class creation fails.
     */
    private static final Map<String, String> TYPE_TO_CLASS =
            new HashMap<String, String>();

    static {
        // GUI classes — used by createTestElement() (preferred path)
        TYPE_TO_GUI_CLASS.put("HTTPSamplerProxy",
                "org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui");
        TYPE_TO_GUI_CLASS.put("TransactionController",
                "org.apache.jmeter.control.gui.TransactionControllerGui");
        TYPE_TO_GUI_CLASS.put("LoopController",
                "org.apache.jmeter.control.gui.LoopControlPanel");
        TYPE_TO_GUI_CLASS.put("IfController",
                "org.apache.jmeter.control.gui.IfControllerPanel");
        TYPE_TO_GUI_CLASS.put("SimpleController",
                "org.apache.jmeter.control.gui.SimpleControllerGui");
        TYPE_TO_GUI_CLASS.put("RegexExtractor",
                "org.apache.jmeter.extractor.gui.RegexExtractorGui");
        TYPE_TO_GUI_CLASS.put("JSONPostProcessor",
                "org.apache.jmeter.extractor.json.jsonpath.gui.JSONPostProcessorGui");
        TYPE_TO_GUI_CLASS.put("BoundaryExtractor",
                "org.apache.jmeter.extractor.gui.BoundaryExtractorGui");
        TYPE_TO_GUI_CLASS.put("ResponseAssertion",
                "org.apache.jmeter.assertions.gui.AssertionGui");
        TYPE_TO_GUI_CLASS.put("ConstantTimer",
                "org.apache.jmeter.timers.gui.ConstantTimerGui");
        TYPE_TO_GUI_CLASS.put("CSVDataSet",
                "org.apache.jmeter.testbeans.gui.TestBeanGUI");
        TYPE_TO_GUI_CLASS.put("HeaderManager",
                "org.apache.jmeter.protocol.http.gui.HeaderPanel");
        TYPE_TO_GUI_CLASS.put("Arguments",
                "org.apache.jmeter.config.gui.ArgumentsPanel");
        TYPE_TO_GUI_CLASS.put("ConfigTestElement",
                "org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui");
        TYPE_TO_GUI_CLASS.put("DebugSampler",
                "org.apache.jmeter.sampler.gui.DebugSamplerGui");

        // Static classes — fallback if GUI creation fails
        TYPE_TO_CLASS.put("HTTPSamplerProxy",
                "org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy");
        TYPE_TO_CLASS.put("TransactionController",
                "org.apache.jmeter.control.TransactionController");
        TYPE_TO_CLASS.put("LoopController",
                "org.apache.jmeter.control.LoopController");
        TYPE_TO_CLASS.put("IfController",
                "org.apache.jmeter.control.IfController");
        TYPE_TO_CLASS.put("SimpleController",
                "org.apache.jmeter.control.GenericController");
        TYPE_TO_CLASS.put("RegexExtractor",
                "org.apache.jmeter.extractor.RegexExtractor");
        TYPE_TO_CLASS.put("BoundaryExtractor",
                "org.apache.jmeter.extractor.BoundaryExtractor");
        TYPE_TO_CLASS.put("ResponseAssertion",
                "org.apache.jmeter.assertions.ResponseAssertion");
        TYPE_TO_CLASS.put("ConstantTimer",
                "org.apache.jmeter.timers.ConstantTimer");
        TYPE_TO_CLASS.put("HeaderManager",
                "org.apache.jmeter.protocol.http.control.HeaderManager");
        TYPE_TO_CLASS.put("Arguments",
                "org.apache.jmeter.config.Arguments");
        TYPE_TO_CLASS.put("ConfigTestElement",
                "org.apache.jmeter.config.ConfigTestElement");
    }

    private MutationExecutor() {
        // Utility class
    }

    // ==================== Batch Storage ====================

    /**
     * Last batch of mutation journal entries from applyFromResponse().
     * Volatile for correct publication across threads.
     */
    private static volatile List<MutationJournalEntry> lastMutationBatch = null;

    /** The node the last applied add inserted, for its journal entry (set and read on the EDT). */
    private static JMeterTreeNode lastAddedNode;

    /**
     * Get the mutation journal from the most recent applyFromResponse() call.
     * Returns null if no batch has been stored or it was cleared.
     */
    public static List<MutationJournalEntry> getLastMutationBatch() {
        // Returns the stored list itself; undoBatch writes verdicts into these same entries. The
        // list holds one entry per parsed command, applied or not, in command order.
        return lastMutationBatch;
    }

    /**
     * Clear the last mutation batch.
     */
    public static void clearLastMutationBatch() {
        lastMutationBatch = null;
    }

    // ==================== Main Entry Point ====================

    /**
     * Parse the "mutations" section from a response and apply each command
     * to the in-memory JMX tree. Returns the number of successful mutations.
     * Also stores the mutation journal for verification/undo.
     *
     * Each mutation and the final GUI refresh run on the Swing EDT via
     * invokeAndWait().
     *
     * @param response       raw JSON response body
     * @return count of successfully applied mutations, or -1 if the response
     *         is empty or has no mutations object
     */
    public static int applyFromResponse(String response) {
        // Must not run on the EDT: every step below goes through invokeAndWait, which throws an
        // Error when called from the EDT itself. Returns -1 only for a null or empty response or
        // no mutations object; an empty array, no parsable commands or an empty ref map return 0.
        if (response == null || response.isEmpty()) return -1;

        // Find the "mutations" object in the response
        String mutationsObj = extractJsonObject(response, "mutations");
        if (mutationsObj == null) {
            log.info("[MutationExecutor] No mutations object in response");
            return -1;
        }

        // Find the "mutations" array within the mutations object
        String mutArray = extractJsonArray(mutationsObj, "mutations");
        // The array is expected under the same key one level down, e.g. {"mutations":
        // {"mutations": [ ... ]}}. The outer lookup returns the object starting at its brace, so
        // this second search finds the inner key.
        if (mutArray == null || mutArray.equals("[]")) {
            log.info("[MutationExecutor] Empty mutations array");
            return 0;
        }

        List<String> mutations = splitJsonArray(mutArray);
        if (mutations.isEmpty()) {
            log.info("[MutationExecutor] No mutation commands parsed");
            return 0;
        }

        log.info("[MutationExecutor] Parsed {} mutation command(s) from response", mutations.size());

        // Build ref→JMeterTreeNode map, then pass it into invokeAndWait scope
        Map<String, JMeterTreeNode> refMap = buildRefMap();
        // An empty map means no GUI tree or nothing mappable in it; no command is dispatched.
        if (refMap.isEmpty()) {
            log.warn("[MutationExecutor] Could not build ref map — no tree available");
            return 0;
        }
        log.info("[MutationExecutor] Built ref map with {} entries", refMap.size());

        final List<MutationJournalEntry> journal = new ArrayList<MutationJournalEntry>();
        final List<JMeterTreeNode> mutatedNodes = new ArrayList<JMeterTreeNode>();
        final AtomicInteger appliedCount = new AtomicInteger(0);

        // ── Dispatch on EDT ──
        // Tree/GUI operations: applyCommand(), captureElementState(),
        // createTestElement(), addComponent()
        for (int i = 0; i < mutations.size(); i++) {
            final String mutJson = mutations.get(i);
            final int mutIdx = i;

            // Parse op/ref/etc off-EDT (just string parsing)
            String op = extractJsonString(mutJson, "op");
            String ref = extractJsonString(mutJson, "ref");
            String confidence = extractJsonString(mutJson, "confidence");
            // Confidence must arrive as a quoted string: extractJsonString returns null for an
            // unquoted number, so "confidence": 0.85 keeps the 0.5 default, as does text that does
            // not parse as a float.
            float conf = 0.5f;
            if (confidence != null && !confidence.isEmpty()) {
                try { conf = Float.parseFloat(confidence); } catch (NumberFormatException ignored) {}
            }
            String purpose = extractJsonString(mutJson, "purpose");
            String beforeStateJson = extractJsonObject(mutJson, "before_state");
            // A missing before_state parses to an empty map, never null.
            Map<String, String> beforeState = parseStringMap(beforeStateJson);

            // Determine node name/type from refMap
            String nodeName = "";
            String nodeType = "";
            String componentPath = "";
            // Name and type are read before the command runs, so a rename's entry records the old
            // name.
            JMeterTreeNode node = (ref != null) ? refMap.get(ref) : null;
            if (node != null) {
                nodeName = node.getName();
                TestElement te = node.getTestElement();
                if (te != null) {
                    nodeType = te.getClass().getSimpleName();
                }
            }

            // Create journal entry (skeleton — will be filled on EDT)
            final MutationJournalEntry entry = new MutationJournalEntry(
                    op, ref != null ? ref : "",
                    nodeType, nodeName, componentPath,
                    conf, purpose != null ? purpose : "",
                    beforeState != null ? beforeState : new HashMap<String, String>());

            // Apply on EDT
            final boolean[] applied = new boolean[]{false};
            try {
                // A one-element array and an AtomicInteger carry results out of the lambda, which
                // may only capture effectively final locals. invokeAndWait returns only after the
                // lambda has run, so applied[0] is settled when read below.
                SwingUtilities.invokeAndWait(() -> {
                    // Exceptions are caught inside the lambda so one bad command is logged and
                    // left unapplied while the rest of the batch continues.
                    try {
                        applied[0] = applyCommand(mutJson, refMap, mutIdx);
                        if (applied[0]) {
                            appliedCount.incrementAndGet();
                            if ("add".equals(op)) entry.addedNode = lastAddedNode;
                            // Capture after-state while still on EDT
                            if (node != null && node.getTestElement() != null) {
                                // Taken on the EDT right after the change, before the next command
                                // can alter the same element. Only commands whose ref resolved
                                // have a node here; add names its parent in parent_ref, so its
                                // entry has an empty ref and no after-state.
                                entry.afterState = captureElementState(node);
                            }
                        }
                    } catch (Exception e) {
                        log.warn("[MutationExecutor] Mutation[{}] failed on EDT: {}",
                                mutIdx, e.getMessage());
                    }
                });
            } catch (InterruptedException | InvocationTargetException e) {
                log.warn("[MutationExecutor] Mutation[{}] EDT dispatch failed: {}", i, e.getMessage());
            }

            entry.applied = applied[0];
            if (applied[0] && node != null) {
                mutatedNodes.add(node);
            }
            journal.add(entry);
        }

        // ── GUI Refresh on EDT ──
        final ArrayList<JMeterTreeNode> nodesCopy =
                new ArrayList<JMeterTreeNode>(mutatedNodes);
        try {
        SwingUtilities.invokeAndWait(() -> {
            try {
                GuiPackage g = GuiPackage.getInstance();
                if (g == null) return;
                final JMeterTreeModel treeModel = g.getTreeModel();
                final JTree tree = g.getMainFrame().getTree();

                // Expanded paths are saved first because nodeStructureChanged on the root
                // collapses the view; they are expanded again after the refresh.
                final Enumeration<TreePath> expanded =
                        tree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
                List<TreePath> paths = new ArrayList<TreePath>();
                if (expanded != null) {
                    while (expanded.hasMoreElements()) paths.add(expanded.nextElement());
                }

                // Refresh tree structure after mutations
                treeModel.nodeStructureChanged((JMeterTreeNode) treeModel.getRoot());
                DCAIUtils.safeGuiRefresh();

                // Restore expanded state
                for (TreePath p : paths) {
                    tree.expandPath(p);
                }

                // Reveal first mutated node: scroll tree + select it
                if (!nodesCopy.isEmpty()) {
                    // Only the first node mutated in this batch is revealed, in command order;
                    // failed commands and adds are never in the list.
                    JMeterTreeNode jmeterNode = nodesCopy.get(0);
                    TreePath nodePath =
                            new TreePath(treeModel.getPathToRoot(jmeterNode));
                    // Ensure parents are expanded so node is visible
                    if (jmeterNode.getParent() != null) {
                        // Expanding the parent makes the node's row visible before it is selected
                        // and scrolled to.
                        tree.expandPath(new TreePath(
                                treeModel.getPathToRoot(jmeterNode.getParent())));
                    }
                    tree.setSelectionPath(nodePath);
                    tree.scrollPathToVisible(nodePath);
                    log.info("[MutationExecutor] Revealed mutated node: {}", jmeterNode.getName());
                }
            } catch (Exception e) {
                log.debug("[MutationExecutor] GUI refresh: {}", e.getMessage());
            }
        });
        } catch (Exception e) { /* non-critical */ }

        // Store batch (volatile assignment)
        lastMutationBatch = journal;
        log.info("[MutationExecutor] Journal: {} entries in batch", journal.size());

        log.info("[MutationExecutor] Applied {}/{} mutations",
                appliedCount.get(), mutations.size());

        return appliedCount.get();
    }

    // ==================== Per-Mutation Operations ====================

    private static boolean applyCommand(String mutJson, Map<String, JMeterTreeNode> refMap, int idx) {
        String op = extractJsonString(mutJson, "op");
        if (op == null) {
            log.warn("[MutationExecutor] Mutation[{}] missing 'op' field", idx);
            return false;
        }

        log.info("[MutationExecutor] Applying mutation[{}]: op={}", idx, op);

        // Ops match case-sensitively; anything else fails the command without touching the tree.
        switch (op) {
            case "set_property":
                return applySetProperty(mutJson, refMap, idx);
            case "delete":
                return applyDelete(mutJson, refMap, idx);
            case "rename":
                return applyRename(mutJson, refMap, idx);
            case "add":
                return applyAdd(mutJson, refMap, idx);
            default:
                log.warn("[MutationExecutor] Mutation[{}] unsupported op: {}", idx, op);
                return false;
        }
    }

    /**
     * set_property — modify properties on an existing element.
     *
     * Format:
     * {
     *   "op": "set_property",
     *   "ref": "EL-LOOP-001",
     *   "properties": {"LoopController.loops": "5"},
     *   "confidence": "0.85",
     *   "purpose": "Increase load for stress test"
     * }
     */
    private static boolean applySetProperty(String mutJson,
            Map<String, JMeterTreeNode> refMap, int idx) {
        String ref = extractJsonString(mutJson, "ref");
        if (ref == null) {
            log.warn("[MutationExecutor] set_property[{}] missing ref", idx);
            return false;
        }

        JMeterTreeNode node = refMap.get(ref);
        if (node == null) {
            log.warn("[MutationExecutor] set_property[{}] ref not found: {}", idx, ref);
            return false;
        }

        TestElement el = node.getTestElement();
        if (el == null) {
            log.warn("[MutationExecutor] set_property[{}] node has no test element", idx);
            return false;
        }

        String propsJson = extractJsonObject(mutJson, "properties");
        if (propsJson == null) {
            log.warn("[MutationExecutor] set_property[{}] missing properties", idx);
            return false;
        }

        Map<String, String> props = parseStringMap(propsJson);
        int changed = 0;

        for (Map.Entry<String, String> e : props.entrySet()) {
            String propName = e.getKey();
            String propValue = e.getValue();

            // Handled through setEnabled rather than as a raw property. Any value other than
            // "true", ignoring case, disables: "false", "0" and "" all do.
            if ("TestElement.enabled".equals(propName)) {
                el.setEnabled("true".equalsIgnoreCase(propValue));
                log.info("[MutationExecutor]   {} enabled={}", ref, propValue);
                changed++;
                continue;
            }

            // An empty value removes the property. A JSON null never reaches here because
            // parseStringMap drops null entries, so "" is the only way to remove one.
            if (propValue != null && !propValue.isEmpty()) {
                el.setProperty(propName, propValue);
                log.info("[MutationExecutor]   {} set property: {}={}", ref, propName, propValue);
            } else {
                el.removeProperty(propName);
                log.info("[MutationExecutor]   {} removed property: {}", ref, propName);
            }
            changed++;
        }

        // Notify the tree model that the node changed
        GuiPackage g = GuiPackage.getInstance();
        // nodeChanged repaints this node's row; the tree structure is unchanged.
        if (g != null) {
            g.getTreeModel().nodeChanged(node);
        }

        log.info("[MutationExecutor] set_property[{}] applied {} properties on {}", idx, changed, ref);
        // Removals count as changes, so this is false only when the properties object has no
        // entries.
        return changed > 0;
    }

    /**
     * delete — soft-delete by disabling the element.
     * This allows undo by re-enabling it.
     *
     * Format:
     * {
     *   "op": "delete",
     *   "ref": "EL-CONTROLLER-003",
     *   "confidence": "0.5",
     *   "purpose": "Test effect of removing cart controller"
     * }
     */
    private static boolean applyDelete(String mutJson,
            Map<String, JMeterTreeNode> refMap, int idx) {
        String ref = extractJsonString(mutJson, "ref");
        if (ref == null) {
            log.warn("[MutationExecutor] delete[{}] missing ref", idx);
            return false;
        }

        JMeterTreeNode node = refMap.get(ref);
        if (node == null) {
            log.warn("[MutationExecutor] delete[{}] ref not found: {}", idx, ref);
            return false;
        }

        GuiPackage g = GuiPackage.getInstance();
        // Delete fails without a GuiPackage, while set_property and rename only skip the
        // notification.
        if (g == null) return false;
        JMeterTreeModel treeModel = g.getTreeModel();

        // Disable the node instead of removing it, so it can be re-enabled
        String name = node.getName();
        TestElement el = node.getTestElement();
        if (el != null) {
            el.setEnabled(false);
            treeModel.nodeChanged(node);
        }

        log.info("[MutationExecutor] delete[{}] disabled element: {} (ref={})", idx, name, ref);

        refMap.remove(ref); // no longer resolvable by later mutations in this batch
        return true;
    }

    /**
     * rename — change an element's GUI name.
     * Updates both the TestElement property and tree node display.
     *
     * Format:
     * {
     *   "op": "rename",
     *   "ref": "EL-CONTROLLER-003",
     *   "new_name": "Cart-Checkout-Step1",
     *   "confidence": "0.4",
     *   "purpose": "Clarify controller purpose for tracking"
     * }
     */
    private static boolean applyRename(String mutJson,
            Map<String, JMeterTreeNode> refMap, int idx) {
        String ref = extractJsonString(mutJson, "ref");
        String newName = extractJsonString(mutJson, "new_name");
        if (ref == null || newName == null) {
            log.warn("[MutationExecutor] rename[{}] missing ref or new_name", idx);
            return false;
        }

        JMeterTreeNode node = refMap.get(ref);
        if (node == null) {
            log.warn("[MutationExecutor] rename[{}] ref not found: {}", idx, ref);
            return false;
        }

        TestElement el = node.getTestElement();
        if (el != null) {
            // TestElement.name — this is the serialized name in JMX
            el.setName(newName);
            // JMeterTreeNode.name — this is the GUI display name
            node.setName(newName);

            GuiPackage g = GuiPackage.getInstance();
            if (g != null) {
                g.getTreeModel().nodeChanged(node);
            }

            log.info("[MutationExecutor] rename[{}] {} → {}", idx, ref, newName);
            return true;
        }

        // A node without a test element is left untouched and reports failure.
        return false;
    }

    /**
     * add — create a new element and insert as child of parent.
     * Uses JMeter's GUI-aware factory (createTestElement) + tree insertion.
     *
     * Format:
     * {
     *   "op": "add",
     *   "parent_ref": "EL-TG-001",
     *   "element_type": "LoopController",
     *   "new_name": "Browsing-Loop",
     *   "position": "0",
     *   "properties": {"LoopController.loops": "3"},
     *   "confidence": "0.4",
     *   "purpose": "Add browsing loop for realistic traffic"
     * }
     */
    private static boolean applyAdd(String mutJson,
            Map<String, JMeterTreeNode> refMap, int idx) {
        String parentRef = extractJsonString(mutJson, "parent_ref");
        String elementType = extractJsonString(mutJson, "element_type");
        String newName = extractJsonString(mutJson, "new_name");
        if (parentRef == null || elementType == null) {
            log.warn("[MutationExecutor] add[{}] missing parent_ref or element_type", idx);
            return false;
        }

        JMeterTreeNode parentNode = refMap.get(parentRef);
        if (parentNode == null) {
            log.warn("[MutationExecutor] add[{}] parent ref not found: {}", idx, parentRef);
            return false;
        }

        GuiPackage g = GuiPackage.getInstance();
        if (g == null) return false;

        // Create new test element (GUI factory first, reflection fallback)
        TestElement newEl = createElement(elementType, g);
        if (newEl == null) {
            log.warn("[MutationExecutor] add[{}] could not create element of type: {}",
                    idx, elementType);
            return false;
        }

        // Set name if provided
        if (newName != null && !newName.isEmpty()) {
            // An empty or missing new_name keeps the name the factory gave.
            newEl.setName(newName);
        }

        // Apply any properties from the mutation command
        String propsJson = extractJsonObject(mutJson, "properties");
        if (propsJson != null) {
            Map<String, String> props = parseStringMap(propsJson);
            for (Map.Entry<String, String> e : props.entrySet()) {
                String propName = e.getKey();
                String propValue = e.getValue();
                // Unlike set_property, empty values are skipped here rather than removed, since a
                // new element has nothing to remove.
                if ("TestElement.enabled".equals(propName)) {
                    newEl.setEnabled("true".equalsIgnoreCase(propValue));
                } else if (propValue != null && !propValue.isEmpty()) {
                    newEl.setProperty(propName, propValue);
                }
            }
        }

        // Add to tree via JMeterTreeModel.addComponent()
        try {
            JMeterTreeModel treeModel = g.getTreeModel();
            // addComponent appends the node as the parent's last child; the position handling
            // below moves it afterwards.
            JMeterTreeNode added = treeModel.addComponent(newEl, parentNode);

            // Set position if specified
            String posStr = extractJsonString(mutJson, "position");
            if (posStr != null) {
                try {
                    int pos = Integer.parseInt(posStr);
                    // The count already includes the new node, so valid positions run from 0 to
                    // the old child count. With 3 existing children, position "1" moves it to
                    // index 1, while "4" or "-1" leaves it last. The position must be a quoted
                    // string; an unquoted number reads as null and is ignored.
                    if (pos >= 0 && pos < parentNode.getChildCount()) {
                        treeModel.removeNodeFromParent(added);
                        treeModel.insertNodeInto(added, parentNode, pos);
                    }
                } catch (NumberFormatException ignored) {}
            }

            log.info("[MutationExecutor] add[{}] added {} '{}' under {} (ref={})",
                    idx, elementType, newName, parentNode.getName(), parentRef);
            lastAddedNode = added;
            return true;

        } catch (Exception e) {
            log.warn("[MutationExecutor] add[{}] tree insertion failed: {}", idx, e.getMessage());
            return false;
        }
    }

    // ==================== State Capture ====================

    /**
     * Capture key properties of an element for journaling/undo.
     * Uses propertyIterator() which works for all element types.
     */
    private static Map<String, String> captureElementState(JMeterTreeNode node) {
        // LinkedHashMap keeps the order name, enabled, then properties in iterator order.
        Map<String, String> state = new LinkedHashMap<String, String>();
        TestElement el = node.getTestElement();
        if (el == null) return state;

        // Capture name
        state.put("name", el.getName());

        // Capture enabled state
        state.put("enabled", String.valueOf(el.isEnabled()));

        // Capture all properties via propertyIterator (works for all element types)
        PropertyIterator iter = el.propertyIterator();
        while (iter.hasNext()) {
            JMeterProperty prop = iter.next();
            String propName = prop.getName();
            // Empty values and the class and serialize properties are left out. Values over 200
            // characters keep only their first 200, so a 500-character body is journaled as its
            // first 200 characters.
            String propValue = prop.getStringValue();
            // Skip internal class/serialization properties
            if (propValue != null && !propValue.isEmpty()
                    && !propName.equals("TestElement.gui_class")
                    && !propName.equals("TestElement.test_class")
                    && !propName.equals("TestPlan.serialize_threadgroups")) {
                // Truncate very long values for journal storage
                state.put(propName, propValue.length() > 200
                        ? propValue.substring(0, 200) : propValue);
            }
        }

        return state;
    }

    // ==================== Undo ====================

    /**
     * Undo a single mutation — restore element to its pre-mutation state.
     *
     * Strategy depends on operation type:
     *
     * SET_PROPERTY:
     *   Restore properties from before_state.
     *
     * RENAME:
     *   Restore the name from before_state.
     *
     * DELETE:
     *   Re-enable the node (delete was a soft-delete via setEnabled(false)).
     *
     * ADD:
     *   Remove the node from the tree.
     *
     * @param entry the MutationJournalEntry to undo (must have applied=true)
     * @return true if undo succeeded
     */
    public static boolean undoMutation(MutationJournalEntry entry) {
        // Only the op and the applied flag are checked here; the ref is resolved per op below.
        if (entry.op == null || entry.op.isEmpty()) {
            log.error("[MutationExecutor] Undo: entry has no op field");
            return false;
        }

        if (!entry.applied) {
            log.warn("[MutationExecutor] Cannot undo unapplied mutation: {}", entry);
            return false;
        }

        // Build fresh ref→node map for this undo operation
        Map<String, JMeterTreeNode> refMap = buildRefMap();
        GuiPackage g = GuiPackage.getInstance();
        if (g == null) {
            log.error("[MutationExecutor] No GuiPackage for undo");
            return false;
        }

        try {
            switch (entry.op) {
                case "set_property": {
                    JMeterTreeNode node = refMap.get(entry.ref);
                    if (node == null) {
                        log.warn("[MutationExecutor] Undo set_property: ref {} not found", entry.ref);
                        return false;
                    }
                    // Restores from the before_state the command supplied, not from a captured
                    // state. An empty value removes the property; TestElement.enabled goes through
                    // Boolean.parseBoolean, so only "true", ignoring case, re-enables.
                    TestElement el = node.getTestElement();
                    // Restore all properties from before_state
                    for (Map.Entry<String, String> e : entry.beforeState.entrySet()) {
                        String key = e.getKey();
                        String val = e.getValue();
                        if ("TestElement.enabled".equals(key)) {
                            el.setEnabled(Boolean.parseBoolean(val));
                        } else if (val.isEmpty()) {
                            el.removeProperty(key);
                        } else {
                            el.setProperty(key, val);
                        }
                    }
                    // Refresh GUI
                    g.getTreeModel().nodeChanged(node);
                    log.info("[MutationExecutor] Undo set_property on {}: restored {} props",
                            entry.ref, entry.beforeState.size());
                    return true;
                }

                case "delete": {
                    // Re-enable the node (it was soft-deleted via setEnabled(false))
                    JMeterTreeNode node = refMap.get(entry.ref);
                    // Works because delete only disables: the node stays in the tree and so in the
                    // freshly built map.
                    if (node != null) {
                        TestElement el = node.getTestElement();
                        el.setEnabled(true);
                        g.getTreeModel().nodeChanged(node);
                        log.info("[MutationExecutor] Undo delete on {}: re-enabled", entry.ref);
                        return true;
                    } else {
                        log.warn("[MutationExecutor] Undo delete: ref {} not found (truly deleted?)", entry.ref);
                        return false;
                    }
                }

                case "add": {
                    // Remove the node the add inserted from the tree; an add has no ref of its own
                    JMeterTreeNode node = entry.addedNode;
                    if (node != null) {
                        JMeterTreeModel treeModel = g.getTreeModel();
                        treeModel.removeNodeFromParent(node);
                        log.info("[MutationExecutor] Undo add: removed {}", entry.ref);
                        return true;
                    } else {
                        log.warn("[MutationExecutor] Undo add: no added node for {}", entry);
                        return false;
                    }
                }

                case "rename": {
                    JMeterTreeNode node = refMap.get(entry.ref);
                    if (node == null) {
                        log.warn("[MutationExecutor] Undo rename: ref {} not found", entry.ref);
                        return false;
                    }
                    // Only the "name" key of before_state is used; without it nothing changes and
                    // the undo reports failure.
                    String originalName = entry.beforeState.get("name");
                    if (originalName != null) {
                        node.getTestElement().setName(originalName);
                        node.setName(originalName);
                        g.getTreeModel().nodeChanged(node);
                        log.info("[MutationExecutor] Undo rename on {}: restored name '{}'",
                                entry.ref, originalName);
                        return true;
                    }
                    return false;
                }

                default:
                    log.warn("[MutationExecutor] Undo not supported for op: {}", entry.op);
                    return false;
            }
        } catch (Exception e) {
            log.error("[MutationExecutor] Undo failed for {}: {}", entry, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Undo all applied, not-accepted mutations in a batch.
     * Processes in reverse order (last mutation first).
     *
     * Must be called on the Swing EDT; returns 0 without undoing anything
     * when called from another thread.
     *
     * @param entries the list of MutationJournalEntry entries from the batch
     * @return count of successfully undone mutations
     */
    public static int undoBatch(List<MutationJournalEntry> entries) {
        // Guard: tree operations must run on the EDT
        if (!SwingUtilities.isEventDispatchThread()) {
            log.error("[MutationExecutor] undoBatch called off EDT — aborting");
            return 0;
        }

        // Entries are walked in reverse so that, when several commands touched the same element,
        // each undo restores the state the next earlier command left. Only applied entries without
        // an "accepted" verdict are undone; each success is marked "rejected", and failures keep
        // their verdict.
        int undone = 0;

        // Process in reverse order
        for (int i = entries.size() - 1; i >= 0; i--) {
            MutationJournalEntry entry = entries.get(i);
            if (entry.applied && !"accepted".equals(entry.verdict)) {
                if (undoMutation(entry)) {
                    entry.verdict = "rejected";
                    undone++;
                }
            }
        }

        // Single model-level refresh after all undos
        GuiPackage g = GuiPackage.getInstance();
        if (g != null) {
            // One reload after the whole batch instead of a notification per undo.
            g.getTreeModel().reload();
            DCAIUtils.safeGuiRefresh();
        }

        log.info("[MutationExecutor] Batch undo: {}/{} mutations undone",
                undone, entries.size());
        return undone;
    }

    // ==================== Element Creation ====================

    /**
     * Create a new TestElement of the given type.
     * Strategy: try JMeter's GUI-aware factory first (createTestElement),
     * fall back to raw reflection if that fails.
     */
    private static TestElement createElement(String elementType, GuiPackage g) {
        // Strategy 1: Use JMeter's GUI-aware createTestElement() (preferred)
        String guiClassName = TYPE_TO_GUI_CLASS.get(elementType);
        // Types in TYPE_TO_GUI_CLASS with no entry in TYPE_TO_CLASS (JSONPostProcessor,
        // CSVDataSet, DebugSampler) have no fallback; a type in neither map yields null and the
        // add fails.
        if (guiClassName != null) {
            try {
                TestElement el = g.createTestElement(guiClassName);
                if (el != null) {
                    log.debug("[MutationExecutor] Created {} via GUI class {}",
                            elementType, guiClassName);
                    return el;
                }
            } catch (Exception e) {
                log.debug("[MutationExecutor] GUI creation failed for {}: {}",
                        elementType, e.getMessage());
            }
        }

        // Strategy 2: Fall back to raw reflection
        String className = TYPE_TO_CLASS.get(elementType);
        if (className != null) {
            try {
                // Needs an accessible no-argument constructor; any failure, including a class that
                // is not a TestElement, falls through to the null return.
                TestElement el = (TestElement) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                log.debug("[MutationExecutor] Created {} via reflection: {}",
                        elementType, className);
                return el;
            } catch (Exception e) {
                log.debug("[MutationExecutor] Reflection creation failed for {}: {}",
                        elementType, e.getMessage());
            }
        }

        log.warn("[MutationExecutor] No creation strategy for element type: {}", elementType);
        return null;
    }

    // ==================== Ref Map Builder ====================

    /**
     * Build a ref→JMeterTreeNode map by walking the JMX tree.
     * Returns an empty map if no GUI tree is available.
     */
    static Map<String, JMeterTreeNode> buildRefMap() {
        // LinkedHashMap keeps depth-first tree order. The root node itself never gets a ref; the
        // walk starts at its children.
        Map<String, JMeterTreeNode> refMap = new LinkedHashMap<String, JMeterTreeNode>();
        try {
            GuiPackage g = GuiPackage.getInstance();
            if (g == null) return refMap;

            JMeterTreeModel treeModel = g.getTreeModel();
            if (treeModel == null) return refMap;

            Object rootObj = treeModel.getRoot();
            if (!(rootObj instanceof JMeterTreeNode)) return refMap;

            // An array so every level of the recursion shares one counter.
            int counter[] = new int[]{0}; // mutable counter for ref generation

            walkChildren((JMeterTreeNode) rootObj, refMap, counter);

        } catch (Exception e) {
            log.warn("[MutationExecutor] Failed to build ref map: {}", e.getMessage());
        }
        return refMap;
    }

    /**
     * Recursively walk all children, adding each element except header managers to the ref map.
     */
    private static void walkChildren(JMeterTreeNode parent, Map<String, JMeterTreeNode> refMap,
                                      int counter[]) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChildAt(i);
            if (!(child instanceof JMeterTreeNode)) continue;

            JMeterTreeNode node = (JMeterTreeNode) child;
            // Header managers are skipped before recursing, so neither they nor anything below
            // them enters the map; they carry the DCAI identity of their parent element.
            TestElement el = node.getTestElement();
            if (el == null) continue;

            // Skip header managers (and their subtrees)
            if (el instanceof HeaderManager) continue;

            // Map ref to identity-injected DCAI-XXX whenever possible
            String ref = extractDcaiRef(node);
            if (ref == null) {
                // Fallback synthesized ref for elements NOT yet identity-injected
                counter[0]++;
                String componentType = el.getClass().getSimpleName();
                String refType = abbreviateType(componentType);
                // Synthesized refs are positional. One counter runs across all elements without an
                // identity, in depth-first tree order, not per type. If the third such element is
                // a LoopController, it becomes EL-LOOP-003; past 999 the number just widens, e.g.
                // EL-LOOP-1000. Adding or removing an unidentified element earlier in the walk
                // renumbers every later one, so an EL ref only holds against an unchanged tree.
                ref = String.format("EL-%s-%03d", refType, counter[0]);
            }

            // put replaces the earlier entry, so the element later in the walk takes the ref.
            if (refMap.containsKey(ref)) {
                // Warn on collision
                JMeterTreeNode existing = refMap.get(ref);
                log.warn("[MutationExecutor] DUPLICATE ref '{}': '{}' will shadow '{}'. " +
                        "This can cause mutations to target the wrong element.",
                        ref, node.getName(), existing.getName());
            }

            refMap.put(ref, node);

            // Recurse
            walkChildren(node, refMap, counter);
        }
    }

    /**
     * Extract the DCAI-xxx identity from a node's children (if injected).
     */
    static String extractDcaiRef(JMeterTreeNode node) {
        try {
            // Only direct children are searched. The header name matches ignoring case, the value
            // must start with "DCAI-" exactly, and the first match wins. The prefix is checked
            // before trimming, so a value with leading spaces is not taken. Any exception yields
            // null and a synthesized ref.
            for (int i = 0; i < node.getChildCount(); i++) {
                Object child = node.getChildAt(i);
                if (!(child instanceof JMeterTreeNode)) continue;
                JMeterTreeNode childNode = (JMeterTreeNode) child;
                Object userObject = childNode.getUserObject();
                if (userObject instanceof HeaderManager) {
                    HeaderManager hm = (HeaderManager) userObject;
                    for (int j = 0; j < hm.size(); j++) {
                        Header h = hm.get(j);
                        if ("DCAI".equalsIgnoreCase(h.getName())) {
                            String val = h.getValue();
                            if (val != null && val.startsWith("DCAI-")) {
                                return val.trim();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { /* ignore */ }
        return null;
    }

    /**
     * Abbreviate a component type to a short ref prefix.
     */
    private static String abbreviateType(String componentType) {
        if (componentType == null) return "UNK";
        // Substring tests in this order, first match wins, e.g. HTTPSamplerProxy gives HTTP.
        if (componentType.contains("TestPlan")) return "TP";
        if (componentType.contains("ThreadGroup") || componentType.contains("SetupThreadGroup"))
            return "TG";
        if (componentType.contains("HTTPSampler")) return "HTTP";
        if (componentType.contains("TransactionController")) return "TXN";
        if (componentType.contains("LoopController")) return "LOOP";
        if (componentType.contains("IfController")) return "IF";
        if (componentType.contains("WhileController")) return "WHILE";
        if (componentType.contains("Arguments")) return "UDV";
        if (componentType.contains("ConfigTestElement")) return "CFG";
        if (componentType.contains("CookieManager")) return "COOK";
        if (componentType.contains("CacheManager")) return "CACHE";
        if (componentType.contains("RegexExtractor")) return "REX";
        if (componentType.contains("JSONPostProcessor")) return "JSON";
        if (componentType.contains("JSR223")) return "JSR";
        if (componentType.contains("ResultCollector")) return "RC";
        if (componentType.contains("CSVDataSet")) return "CSV";
        if (componentType.contains("ConstantTimer")) return "TMR";
        if (componentType.contains("FlowControlAction")) return "FCA";
        if (componentType.contains("ResponseAssertion")) return "ASR";
        // Other names give their first four characters upper-cased: GenericController gives GENE,
        // DebugSampler gives DEBU; shorter names are used whole.
        return componentType.substring(0, Math.min(4, componentType.length())).toUpperCase();
    }

    // ==================== Minimal JSON Utilities ====================
    // No external JSON library needed.

    /**
     * Find and extract a JSON object value by key.
     * Returns the full object string including braces, or null.
     */
    static String extractJsonObject(String json, String key) {
        if (json == null || key == null) return null;
        String needle = "\"" + key + "\"";
        // The first textual occurrence of the quoted key wins, at any depth, even inside a string
        // value. If the value after it is not an object the result is null; later occurrences are
        // not tried.
        int keyIdx = json.indexOf(needle);
        if (keyIdx < 0) return null;

        int colonIdx = json.indexOf(':', keyIdx + needle.length());
        if (colonIdx < 0) return null;

        int i = colonIdx + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '{') return null;

        // Braces inside string values are ignored; an unbalanced object yields null.
        int end = findMatchingBracket(json, i, '{', '}');
        if (end < 0) return null;

        return json.substring(i, end + 1);
    }

    /**
     * Find and extract a JSON array value by key.
     * Returns the full array string including brackets, or null.
     */
    static String extractJsonArray(String json, String key) {
        if (json == null || key == null) return null;
        String needle = "\"" + key + "\"";
        // Same first-occurrence rule as extractJsonObject; a non-array value yields null.
        int keyIdx = json.indexOf(needle);
        if (keyIdx < 0) return null;

        int colonIdx = json.indexOf(':', keyIdx + needle.length());
        if (colonIdx < 0) return null;

        int i = colonIdx + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '[') return null;

        int end = findMatchingBracket(json, i, '[', ']');
        if (end < 0) return null;

        return json.substring(i, end + 1);
    }

    /**
     * Extract a JSON string value by key. Returns unescaped content or null.
     */
    static String extractJsonString(String json, String key) {
        if (json == null || key == null) return null;
        String needle = "\"" + key + "\"";
        int keyIdx = json.indexOf(needle);
        if (keyIdx < 0) return null;

        int colonIdx = json.indexOf(':', keyIdx + needle.length());
        if (colonIdx < 0) return null;

        int i = colonIdx + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        // Only string values are returned; numbers, booleans and null give null.
        if (i >= json.length() || json.charAt(i) != '"') return null;

        int p = i + 1;
        boolean escaped = false;
        while (p < json.length()) {
            char c = json.charAt(p);
            if (escaped) { escaped = false; p++; continue; }
            if (c == '\\') { escaped = true; p++; continue; }
            if (c == '"') break;
            p++;
        }
        // The closing quote is the first unescaped one; a string with no closing quote yields
        // null.
        if (p >= json.length()) return null;

        return jsonUnescape(json.substring(i + 1, p));
    }

    /**
     * Split a JSON array string into individual object strings.
     */
    static List<String> splitJsonArray(String arrayJson) {
        List<String> result = new ArrayList<String>();
        if (arrayJson == null || arrayJson.length() < 2) return result;

        String inner = arrayJson.substring(1, arrayJson.length() - 1).trim();
        if (inner.isEmpty()) return result;

        int i = 0;
        while (i < inner.length()) {
            while (i < inner.length() && (Character.isWhitespace(inner.charAt(i))
                    || inner.charAt(i) == ',')) i++;
            if (i >= inner.length()) break;

            if (inner.charAt(i) == '{') {
                int end = findMatchingBracket(inner, i, '{', '}');
                // An unbalanced object ends the split, keeping the objects found before it.
                if (end < 0) break;
                result.add(inner.substring(i, end + 1));
                i = end + 1;
            } else {
                // A non-object element is skipped up to the next comma, so [{"op":"a"}, 5,
                // {"op":"b"}] yields two commands.
                int next = inner.indexOf(',', i);
                i = (next < 0) ? inner.length() : next + 1;
            }
        }
        return result;
    }

    /**
     * Parse a flat JSON object into a Map<String, String>.
     * Non-string values are kept as their trimmed raw text; null values are skipped.
     * Limitations: no nested objects.
     */
    static Map<String, String> parseStringMap(String json) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (json == null || json.length() < 2) return result;

        int i = 1; // skip opening {
        // Stops before the last character, taken to be the closing brace.
        while (i < json.length() - 1) {
            // Find the next key string
            int keyQuote = json.indexOf('"', i);
            if (keyQuote < 0 || keyQuote >= json.length() - 1) break;

            int keyStart = keyQuote + 1;
            int keyEnd = keyStart;
            boolean escaped = false;
            while (keyEnd < json.length()) {
                char c = json.charAt(keyEnd);
                if (escaped) { escaped = false; keyEnd++; continue; }
                if (c == '\\') { escaped = true; keyEnd++; continue; }
                if (c == '"') break;
                keyEnd++;
            }
            if (keyEnd >= json.length()) return result;
            String key = jsonUnescape(json.substring(keyStart, keyEnd));

            // Find colon, then skip whitespace
            int colonIdx = json.indexOf(':', keyEnd + 1);
            if (colonIdx < 0) return result;
            i = colonIdx + 1;
            while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
            if (i >= json.length()) return result;

            // Parse value
            if (json.charAt(i) == '"') {
                // String value
                int valStart = i + 1;
                int valEnd = valStart;
                escaped = false;
                while (valEnd < json.length()) {
                    char c = json.charAt(valEnd);
                    if (escaped) { escaped = false; valEnd++; continue; }
                    if (c == '\\') { escaped = true; valEnd++; continue; }
                    if (c == '"') break;
                    valEnd++;
                }
                result.put(key, jsonUnescape(json.substring(valStart, valEnd)));
                // Steps past the closing quote; the next key search passes over the comma.
                i = valEnd + 1;
            } else {
                // Number, boolean, or null — read until comma or }
                int valStart = i;
                while (i < json.length() && json.charAt(i) != ','
                        && json.charAt(i) != '}') i++;
                // Non-string values keep their trimmed text: {"a": 5, "b": true, "c": null} yields
                // a="5", b="true" and no entry for c.
                String value = json.substring(valStart, i).trim();
                if (!"null".equals(value)) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * Find matching close bracket, accounting for nesting and strings.
     */
    private static int findMatchingBracket(String s, int start, char open, char close) {
        // start must point at the opening bracket. Only the given bracket kind is counted, and
        // everything inside string literals, escaped quotes included, is ignored. Returns the
        // index of the closer that brings depth back to zero, or -1.
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (esc) { esc = false; continue; }
                if (c == '\\') { esc = true; continue; }
                if (c == '"') { inStr = false; }
                continue;
            }
            if (c == '"') { inStr = true; continue; }
            if (c == open) { depth++; }
            else if (c == close) { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    /**
     * Basic JSON string unescape.
     */
    private static String jsonUnescape(String s) {
        // Strings without a backslash are returned as they are.
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                switch (n) {
                    case '"': sb.append('"'); i++; break;
                    case '\\': sb.append('\\'); i++; break;
                    case '/': sb.append('/'); i++; break;
                    case 'n': sb.append('\n'); i++; break;
                    case 'r': sb.append('\r'); i++; break;
                    case 't': sb.append('\t'); i++; break;
                    case 'u':
                        // Needs four characters after the u: for a six-character escape starting
                        // at 0, i + 5 is 5, under the length. Fewer or non-hex characters keep the
                        // backslash, and the rest follows as plain text.
                        if (i + 5 < s.length()) {
                            try {
                                int cp = Integer.parseInt(s.substring(i + 2, i + 6), 16);
                                sb.append((char) cp);
                                i += 5;
                            } catch (NumberFormatException e) { sb.append(c); }
                        } else { sb.append(c); }
                        break;
                    // Other escapes such as \b or \f keep the backslash; the next character is
                    // copied on the following pass.
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
