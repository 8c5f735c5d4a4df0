package com.company;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.testelement.TestElement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Describes the test plan open in the GUI for the agents, sent as the dispatch request's
 * test_plan_context. Each element carries the ref that {@link MutationExecutor#buildRefMap()}
 * gives it, so mutations an agent names by ref resolve to the same element.
 */
public final class TestPlanContextBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TestPlanContextBuilder() {}

    /**
     * @return {"elements":[{"ref","name","type","enabled","parent_ref"}, ...]} in tree order, where
     *         parent_ref is null for a top-level element; null when there is no GUI tree
     */
    public static String build() {
        GuiPackage g = GuiPackage.getInstance();
        if (g == null || g.getTreeModel() == null) return null;

        Map<String, JMeterTreeNode> refMap = MutationExecutor.buildRefMap();
        Map<JMeterTreeNode, String> refOf = new IdentityHashMap<>();
        refMap.forEach((ref, node) -> refOf.put(node, ref));

        ObjectNode root = MAPPER.createObjectNode();
        ArrayNode elements = root.putArray("elements");
        for (Map.Entry<String, JMeterTreeNode> e : refMap.entrySet()) {
            JMeterTreeNode node = e.getValue();
            TestElement el = node.getTestElement();
            ObjectNode o = elements.addObject();
            o.put("ref", e.getKey());
            o.put("name", node.getName());
            o.put("type", el.getClass().getSimpleName());
            o.put("enabled", el.isEnabled());
            o.put("parent_ref", refOf.get(node.getParent()));
        }
        return root.toString();
    }
}
