package com.company;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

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
 * its tree is refilled instead, so tests sharing a JVM see one tree. Also the Swing helpers the GUI
 * tests share.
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

    interface EdtTask { void run() throws Exception; }

    static void onEdt(EdtTask task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /** Runs the task on the event dispatch thread (at once when already on it); rethrows what it threw. */
    @SuppressWarnings("unchecked")
    static <T> T onEdt(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        Object[] result = new Object[1];
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = task.call(); } catch (Throwable e) { failure[0] = e; }
        });
        if (failure[0] instanceof Error) throw (Error) failure[0];
        if (failure[0] != null) throw (Exception) failure[0];
        return (T) result[0];
    }

    /** All components of a type under a container, depth first. */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) out.add(type.cast(child));
            if (child instanceof Container) out.addAll(find((Container) child, type));
        }
        return out;
    }

    /** The first component of a type under a container that matches, depth first, or null. */
    static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        return find(root, type).stream().filter(match).findFirst().orElse(null);
    }

    /** Waits up to 60 s until the condition, checked on the event dispatch thread, holds. */
    static void await(BooleanSupplier condition) throws Exception {
        await(condition, () -> "condition not met");
    }

    /** The same, failing with the state given when it times out. */
    static void await(BooleanSupplier condition, Supplier<String> state) throws Exception {
        boolean[] ok = new boolean[1];
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) return;
        }
        fail("timed out: " + state.get());
    }
}
