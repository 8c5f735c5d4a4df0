package com.company;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.jmeter.gui.action.ActionNames;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.action.Start;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * DCAI Results Visualizer - the listener that drives the correlate workflow.
 *
 * <ul>
 *   <li>shows each sample in a table;</li>
 *   <li>with auto-fixing on, stashes each failing sample with its variable context
 *       ({@link DCAIVariableCapture}) until {@link #releaseStashToCarrie()} sends it to Carrie;</li>
 *   <li>while a {@link DispatchLoop} is active (its rerun), feeds it the samples and test end;</li>
 *   <li>after a first run, uploads the results and starts the loop with the run_id;</li>
 *   <li>a user Stop cancels the active loop.</li>
 * </ul>
 */
public class DCAIResultsVisualizer extends AbstractVisualizer {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(DCAIResultsVisualizer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static volatile boolean autoFixingEnabled = false;
    private static volatile DCAIResultsVisualizer lastInstance;

    /** A user Stop or Shutdown (both handled by JMeter's Start action) cancels the active loop. */
    private static final ActionListener STOP_LISTENER = e -> {
        if (ActionNames.ACTION_STOP.equals(e.getActionCommand())
                || ActionNames.ACTION_SHUTDOWN.equals(e.getActionCommand())) {
            DispatchLoop.cancelActive();
        }
    };

    /** One step of a run, as uploaded and as fed to the dispatch loop. */
    static class SampleEntry {
        String label;
        boolean success;
        String responseCode;
        String responseMessage;
    }

    /**
     * The test element behind this listener. A plain ResultCollector tells its GUI only about
     * samples; this one also passes on test start and end.
     */
    public static class Collector extends ResultCollector {
        private static final long serialVersionUID = 1L;

        @Override
        public void testStarted(String host) {
            super.testStarted(host);
            if (getVisualizer() instanceof DCAIResultsVisualizer) {
                ((DCAIResultsVisualizer) getVisualizer()).onTestStarted();
            }
        }

        @Override
        public void testEnded(String host) {
            super.testEnded(host);
            if (getVisualizer() instanceof DCAIResultsVisualizer) {
                ((DCAIResultsVisualizer) getVisualizer()).onTestEnded();
            }
        }
    }

    private final DefaultTableModel tableModel =
            new DefaultTableModel(new Object[] {"#", "Label", "Result", "Code", "Message"}, 0) {
                @Override public boolean isCellEditable(int row, int column) { return false; }
            };
    private final JCheckBox autoFixingBox = new JCheckBox("Auto-fixing (send failing steps to Carrie)");
    private final transient Object lock = new Object();
    /** Every sample of the current run, uploaded at its end. */
    private final List<SampleEntry> runSamples = new ArrayList<>();
    /** Failing samples with their context, waiting for release to Carrie. */
    private final List<Map<String, Object>> stash = new ArrayList<>();

    public DCAIResultsVisualizer() {
        super();
        collector = new Collector();
        setLayout(new BorderLayout());
        setBorder(makeBorder());
        JPanel north = new JPanel(new BorderLayout());
        north.add(makeTitlePanel(), BorderLayout.CENTER);
        autoFixingBox.setSelected(autoFixingEnabled);
        autoFixingBox.addActionListener(e -> autoFixingEnabled = autoFixingBox.isSelected());
        north.add(autoFixingBox, BorderLayout.SOUTH);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
        ActionRouter.getInstance().addPostActionListener(Start.class, STOP_LISTENER);
        lastInstance = this;
    }

    /**
     * Switches auto-fixing on or off.
     *
     * @return false when no visualizer exists yet, so nothing would see the flag
     */
    public static boolean setAutoFixingEnabled(boolean enabled) {
        DCAIResultsVisualizer vis = lastInstance;
        if (vis == null) return false;
        autoFixingEnabled = enabled;
        SwingUtilities.invokeLater(() -> vis.autoFixingBox.setSelected(enabled));
        return true;
    }

    public static boolean isAutoFixingEnabled() { return autoFixingEnabled; }

    /** The visualizer most recently created or run. */
    public static DCAIResultsVisualizer getLastInstance() { return lastInstance; }

    @Override
    public String getLabelResource() { return "dcai_results_visualizer"; }

    @Override
    public String getStaticLabel() { return "DCAI Results Visualizer"; }

    // ── Test lifecycle (called by Collector on the engine thread) ──

    void onTestStarted() {
        lastInstance = this;
        synchronized (lock) {
            runSamples.clear();
            stash.clear();
        }
        DCAIVariableCapture.buildRegistry();
    }

    /** Called on the sampling thread, so the variable capture sees that thread's variables. */
    @Override
    public void add(SampleResult sample) {
        SampleEntry entry = new SampleEntry();
        entry.label = sample.getSampleLabel();
        entry.success = sample.isSuccessful();
        entry.responseCode = sample.getResponseCode();
        entry.responseMessage = sample.getResponseMessage();
        DispatchLoop loop = DispatchLoop.active;
        if (loop != null) loop.onSample(entry);
        Map<String, Object> failing = !entry.success && autoFixingEnabled ? stashEntry(sample) : null;
        synchronized (lock) {
            runSamples.add(entry);
            if (failing != null) stash.add(failing);
        }
        SwingUtilities.invokeLater(() -> tableModel.addRow(new Object[] {tableModel.getRowCount() + 1,
                entry.label, entry.success ? "OK" : "FAILED", entry.responseCode, entry.responseMessage}));
    }

    /**
     * While a loop is active this run was its rerun. Otherwise it was a first run (or a rerun whose
     * loop was cancelled, which startAfterUpload then ignores): upload it and start the loop.
     */
    void onTestEnded() {
        DispatchLoop loop = DispatchLoop.active;
        if (loop != null) {
            loop.onTestEnded();
            return;
        }
        final List<SampleEntry> samples;
        synchronized (lock) { samples = new ArrayList<>(runSamples); }
        if (samples.isEmpty()) return;
        new Thread(() -> {
            String runId = DispatchLoop.uploadFirstRun(samples);
            log.info("[Visualizer] Uploaded {} steps — run_id={}", samples.size(), runId);
            if (runId != null) {
                DispatchLoop.startAfterUpload(runId);
            } else if (autoFixingEnabled) {
                // No gate without an uploaded run: the failing steps go straight to Carrie.
                SwingUtilities.invokeLater(this::releaseStashToCarrie);
            }
        }, "dcai-results-upload").start();
    }

    @Override
    public void clearData() {
        synchronized (lock) {
            runSamples.clear();
            stash.clear();
        }
        tableModel.setRowCount(0);
    }

    // ── Stash ──

    private static Map<String, Object> stashEntry(SampleResult sample) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("label", sample.getSampleLabel());
        step.put("url", sample.getUrlAsString());
        step.put("status_code", sample.getResponseCode());
        step.put("error", sample.getResponseMessage());
        step.put("request_headers", sample.getRequestHeaders());
        step.put("request_data", sample.getSamplerData());
        String body = sample.getResponseDataAsString();
        step.put("response_body", body.length() > 2000 ? body.substring(0, 2000) : body);
        step.put("capture", DCAIVariableCapture.capture(sample));
        return step;
    }

    /**
     * Sends the stashed failing steps to Carrie in one call, shows her assessment in the Correlate
     * tab and keeps it for the Fix button. The stash is emptied; an empty stash sends nothing.
     */
    public void releaseStashToCarrie() {
        final List<Map<String, Object>> steps;
        synchronized (lock) {
            steps = new ArrayList<>(stash);
            stash.clear();
        }
        if (steps.isEmpty()) {
            log.info("[Visualizer] No failing steps stashed — nothing to send to Carrie");
            return;
        }
        new Thread(() -> {
            try {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("failing_steps", steps);
                AgentComms.DispatchResponse resp =
                        AgentComms.callCarrieSort(MAPPER.writeValueAsString(payload), null);
                if (!resp.ok || resp.text == null) {
                    CorrelationPanel.appendToPanel("Carrie", "Carrie could not assess the failing steps: "
                            + (resp.error != null ? resp.error.message : "no answer"), "error");
                    return;
                }
                showCarrieAnswer(resp.text, steps.get(0));
            } catch (Exception e) {
                log.warn("[Visualizer] Carrie call failed", e);
                CorrelationPanel.appendToPanel("Carrie", "Carrie call failed: " + e.getMessage(), "error");
            }
        }, "dcai-carrie-sort").start();
    }

    private static void showCarrieAnswer(String text, Map<String, Object> firstStep) {
        boolean isCorrelation = false;
        String body = text;
        try {
            JsonNode answer = MAPPER.readTree(text);
            isCorrelation = answer.path("is_correlation_issue").asBoolean(false);
            body = answer.path("cause").asText("") + "\n\n" + answer.path("fix_steps").asText("");
        } catch (Exception e) {
            log.debug("[Visualizer] Carrie answer is not JSON; shown as text");
        }
        String html = body.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br/>");
        CorrelationPanel.appendToPanelWithAvatar("Carrie", html, "info", "/com/company/dcai/images/Carrie.png",
                isCorrelation ? "Correlation issue" : "Not a correlation issue", isCorrelation);
        CorrelationPanel panel = CorrelationPanel.getInstance();
        if (panel != null) panel.showFixButton();
        final boolean correlation = isCorrelation;
        SwingUtilities.invokeLater(() -> {
            try {
                GeminiSidePanel side = GeminiSidePanel.getInstance();
                if (side == null) return;
                side.showCorrelationTab();
                side.storeCarrieContextForFixButton(text, correlation ? "correlation_fix" : "non_correlation_fix",
                        (String) firstStep.get("label"), (String) firstStep.get("url"), (String) firstStep.get("error"));
            } catch (Exception e) {
                log.warn("[Visualizer] Could not store Carrie's answer for the Fix button", e);
            }
        });
    }
}
