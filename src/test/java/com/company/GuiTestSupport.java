package com.company;

import javax.swing.SwingUtilities;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.threads.gui.ThreadGroupGui;

import io.garsavan.jmeter.har.JMeterTestHome;

/**
 * A GUI test plan for tests: the tests' JMeter home and a GuiPackage (no main window) whose tree
 * holds Test Plan > Thread Group > HTTP samplers "Login" and "Search". When a GuiPackage already exists
 * its tree is refilled instead, so tests sharing a JVM see one tree.
 */
final class GuiTestSupport {

    private GuiTestSupport() {}

    /** Builds the plan afresh and returns the tree model; its first child of the root is the Test Plan. */
    static JMeterTreeModel planTree() throws Exception {
        JMeterTestHome.init();
        JMeterTreeModel[] out = new JMeterTreeModel[1];
        SwingUtilities.invokeAndWait(() -> {
            GuiPackage g = GuiPackage.getInstance();
            JMeterTreeModel model;
            TestPlan tp = gui(new TestPlan("Test Plan"), TestPlanGui.class);
            if (g == null) {
                model = new JMeterTreeModel(tp);
                GuiPackage.initInstance(new JMeterTreeListener(model), model);
            } else {
                model = g.getTreeModel();
                model.clearTestPlan(tp);
            }
            JMeterTreeNode plan = (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0);
            ThreadGroup tg = gui(new ThreadGroup(), ThreadGroupGui.class);
            tg.setName("Users");
            JMeterTreeNode tgNode = add(model, plan, tg);
            add(model, tgNode, sampler("Login", "/login"));
            add(model, tgNode, sampler("Search", "/search"));
            out[0] = model;
        });
        return out[0];
    }

    /** Inserts a node directly, bypassing addComponent's GUI round trip. */
    static JMeterTreeNode add(JMeterTreeModel model, JMeterTreeNode parent, TestElement el) {
        JMeterTreeNode node = new JMeterTreeNode(el, model);
        model.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    /** Sets the element's test and GUI classes, as JMeter's GUI does for the elements it creates. */
    static <T extends TestElement> T gui(T el, Class<?> guiClass) {
        el.setProperty(TestElement.TEST_CLASS, el.getClass().getName());
        el.setProperty(TestElement.GUI_CLASS, guiClass.getName());
        return el;
    }

    private static HTTPSamplerProxy sampler(String name, String path) {
        HTTPSamplerProxy s = gui(new HTTPSamplerProxy(), HttpTestSampleGui.class);
        s.setName(name);
        s.setDomain("example.test");
        s.setPath(path);
        return s;
    }
}
