/*
 * Checks that TestPlanContextBuilder.build lists every element of the GUI tree in the same order,
 * and with the same refs, as the keys of MutationExecutor.buildRefMap. It also checks each entry's
 * name, type, enabled flag and parent ref.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class TestPlanContextBuilderTest {

    @Test
    void everyElementCarriesTheRefMutationsResolve() throws Exception {
        JMeterTreeModel model = GuiTestSupport.planTree();
        // Root, then its first child (Test Plan), then that child's first child (Users).
        JMeterTreeNode users = (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0).getChildAt(0);
        JMeterTreeNode login = (JMeterTreeNode) users.getChildAt(0);
        JMeterTreeNode search = (JMeterTreeNode) users.getChildAt(1);
        // Search gets an injected identity (its header manager is not an element of its own);
        // Login is disabled.
        HeaderManager hm = new HeaderManager();
        // Search's ref is expected to come from this header's value.
        hm.add(new Header("DCAI", "DCAI-0007"));
        // The tree is changed on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> {
            GuiTestSupport.add(model, search, hm);
            login.getTestElement().setEnabled(false);
        });

        JsonNode elements = new ObjectMapper().readTree(TestPlanContextBuilder.build()).get("elements");
        List<String> described = new ArrayList<>();
        List<String> refs = new ArrayList<>();
        for (JsonNode e : elements) {
            refs.add(e.get("ref").asText());
            described.add(e.get("ref").asText() + "|" + e.get("name").asText() + "|" + e.get("type").asText()
                    + "|" + e.get("enabled").asBoolean() + "|" + e.get("parent_ref").asText());
        }
        // The key order of buildRefMap must match the refs list exactly.
        assertEquals(new ArrayList<>(MutationExecutor.buildRefMap().keySet()), refs);
        // Refs number elements in preorder: Test Plan 001, Users 002, Login 003. Search takes its
        // header value instead, and the HeaderManager gets no entry. Login stays listed while
        // disabled. The Test Plan's parent_ref is JSON null, which asText renders as "null".
        assertEquals(List.of(
                "EL-TP-001|Test Plan|TestPlan|true|null",
                "EL-TG-002|Users|ThreadGroup|true|EL-TP-001",
                "EL-HTTP-003|Login|HTTPSamplerProxy|false|EL-TG-002",
                "DCAI-0007|Search|HTTPSamplerProxy|true|EL-TG-002"), described);
    }
}
