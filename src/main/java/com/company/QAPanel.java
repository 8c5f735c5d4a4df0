package com.company;

import com.company.utils.SafeEditorPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.TestPlanListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Chat tab of the side panel. A question goes to George; his reply is added to the
 * conversation, and the mutations it carries are applied to the test plan and listed. The user
 * then keeps or undoes the whole batch, and the verdict is sent back for each applied mutation.
 */
public class QAPanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(QAPanel.class);

    private static final String EMPTY_HTML = "<html><body></body></html>";
    /** Polling of an async George task stops after this many one-second waits. */
    private static final int MAX_TASK_POLLS = 120;

    /** The live Chat tab; the side panel creates one. */
    private static volatile QAPanel instance;

    // Package-private so tests can drive the tab through its own controls.
    final JTextField questionField;
    final JButton askButton;
    final JButton keepButton;
    final JButton undoButton;
    final DefaultListModel<String> mutationListModel;
    final SafeEditorPane conversationPane;
    private final JLabel statusLabel;

    // EDT only
    private final StringBuilder conversationHtml = new StringBuilder();
    private List<MutationJournalEntry> pendingBatch;

    public QAPanel() {
        super(new BorderLayout(6, 6));
        setBorder(new EmptyBorder(6, 6, 6, 6));

        conversationPane = new SafeEditorPane();
        conversationPane.setEditable(false);
        conversationPane.setContentType("text/html");
        conversationPane.setText(EMPTY_HTML);

        mutationListModel = new DefaultListModel<>();
        JScrollPane listScroll = new JScrollPane(new JList<>(mutationListModel));
        listScroll.setPreferredSize(new Dimension(200, 100));
        keepButton = new JButton("Keep");
        keepButton.setToolTipText("Keep the changes George made to the test plan");
        keepButton.addActionListener(e -> onKeep());
        undoButton = new JButton("Undo");
        undoButton.setToolTipText("Put the test plan back as it was before George's changes");
        undoButton.addActionListener(e -> onUndo());
        keepButton.setEnabled(false);
        undoButton.setEnabled(false);
        JPanel verdictButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        verdictButtons.add(keepButton);
        verdictButtons.add(undoButton);
        JPanel changes = new JPanel(new BorderLayout(4, 4));
        changes.add(new JLabel("Changes to the test plan:"), BorderLayout.NORTH);
        changes.add(listScroll, BorderLayout.CENTER);
        changes.add(verdictButtons, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(conversationPane), changes);
        split.setResizeWeight(0.75);

        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(10f));
        questionField = new JTextField();
        questionField.setToolTipText("Ask George about the test plan; Enter sends");
        questionField.addActionListener(e -> onAsk());
        askButton = new JButton("Ask");
        askButton.addActionListener(e -> onAsk());
        JPanel input = new JPanel(new BorderLayout(4, 4));
        input.add(statusLabel, BorderLayout.NORTH);
        input.add(questionField, BorderLayout.CENTER);
        input.add(askButton, BorderLayout.EAST);

        add(split, BorderLayout.CENTER);
        add(input, BorderLayout.SOUTH);
        // File > New and File > Open replace the plan through GuiPackage.clearTestPlan(); the HAR
        // import, which does not, calls clearOnTestPlanChange itself (testPlanLoaded fires on Save too).
        GuiPackage.getInstance().addTestPlanListener(new TestPlanListener() {
            @Override public void beforeTestPlanCleared() { }
            @Override public void afterTestPlanCleared() { clearOnTestPlanChange(); }
            @Override public void testPlanLoaded() { }
        });
        instance = this;
    }

    /**
     * Called when another test plan is loaded: empties the conversation and drops an undecided
     * batch (its refs name elements of the old plan), and makes George's next request start a new
     * conversation.
     */
    public static void clearOnTestPlanChange() {
        AgentComms.resetConversationOnTestPlanChange();
        QAPanel panel = instance;
        if (panel != null) {
            SwingUtilities.invokeLater(panel::clear);
        }
    }

    private void clear() {
        conversationHtml.setLength(0);
        conversationPane.setText(EMPTY_HTML);
        showBatch(null);
        setStatus("Ready", Color.GREEN);
    }

    private void onAsk() {
        final String question = questionField.getText().trim();
        if (question.isEmpty()) {
            setStatus("Enter a question", Color.ORANGE);
            return;
        }
        questionField.setText("");
        appendMessage("You", question);
        askButton.setEnabled(false);
        setStatus("Asking George...", Color.ORANGE);

        // The dispatch blocks and applyFromResponse must not run on the EDT, so both run here.
        new Thread(() -> {
            try {
                Map<String, String> meta = new LinkedHashMap<>();
                meta.put("source", "qa-panel");
                AgentComms.DispatchResponse dr = awaitTask(AgentComms.callGeorge(question, meta));
                if (dr == null || !dr.ok) {
                    String msg = dr != null && dr.error != null && !isEmpty(dr.error.message)
                            ? dr.error.message : "George dispatch error";
                    SwingUtilities.invokeLater(() -> appendError(msg));
                    setStatus(msg, Color.RED);
                    return;
                }
                final String reply = !isEmpty(dr.text) ? dr.text : (dr.raw != null ? dr.raw : "");

                // Cleared first: applyFromResponse stores a batch only when it parsed commands, so
                // an answer without mutations must not bring back the previous batch.
                MutationExecutor.clearLastMutationBatch();
                final int applied = MutationExecutor.applyFromResponse(dr.body);
                final List<MutationJournalEntry> batch = MutationExecutor.getLastMutationBatch();
                log.info("[QAPanel] George replied: replyLen={}, mutations applied={}", reply.length(), applied);

                SwingUtilities.invokeLater(() -> {
                    appendMessage("George", reply);
                    if (batch != null && !batch.isEmpty()) {
                        showBatch(batch);
                    }
                });
                setStatus(applied > 0 ? applied + " change(s) applied: Keep or Undo" : "Ready", Color.GREEN);
                try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception ignore) {}
            } catch (Exception ex) {
                String msg = ex.getMessage();
                if (isEmpty(msg)) msg = ex.getClass().getSimpleName();
                final String shown = msg;
                SwingUtilities.invokeLater(() -> appendError(shown));
                setStatus("Error", Color.RED);
            } finally {
                SwingUtilities.invokeLater(() -> askButton.setEnabled(true));
            }
        }, "qa-ask").start();
    }

    /**
     * An async dispatch first answers with a task id and no text; the task is then polled until
     * its answer arrives or it fails.
     */
    private static AgentComms.DispatchResponse awaitTask(AgentComms.DispatchResponse dr) throws InterruptedException {
        for (int i = 0; i < MAX_TASK_POLLS && dr != null && dr.ok && !isEmpty(dr.taskId)
                && isEmpty(dr.text) && isEmpty(dr.raw); i++) {
            Thread.sleep(1000);
            dr = AgentComms.pollDispatchTask(dr.taskId);
        }
        return dr;
    }

    /** Lists the batch and offers Keep/Undo when at least one of its mutations was applied. */
    private void showBatch(List<MutationJournalEntry> batch) {
        pendingBatch = batch;
        mutationListModel.clear();
        boolean anyApplied = false;
        if (batch != null) {
            for (MutationJournalEntry e : batch) {
                mutationListModel.addElement(e.describeForUI() + (e.applied ? "" : " - not applied"));
                anyApplied |= e.applied;
            }
        }
        keepButton.setEnabled(anyApplied);
        undoButton.setEnabled(anyApplied);
    }

    private void onKeep() {
        List<MutationJournalEntry> batch = pendingBatch;
        if (batch == null) return;
        for (MutationJournalEntry e : batch) {
            if (e.applied) e.verdict = "accepted";
        }
        finishBatch(batch, "accepted", "Changes kept");
    }

    private void onUndo() {
        List<MutationJournalEntry> batch = pendingBatch;
        if (batch == null) return;
        // On the EDT, as undoBatch requires; it marks each entry it undid "rejected".
        int undone = MutationExecutor.undoBatch(batch);
        finishBatch(batch, "rejected", undone + " change(s) undone");
    }

    /** Marks the decided entries in the list and sends their verdicts off the EDT. */
    private void finishBatch(List<MutationJournalEntry> batch, String verdict, String status) {
        pendingBatch = null;
        keepButton.setEnabled(false);
        undoButton.setEnabled(false);
        for (int i = 0; i < batch.size() && i < mutationListModel.size(); i++) {
            if (verdict.equals(batch.get(i).verdict)) {
                mutationListModel.set(i, mutationListModel.get(i) + ("accepted".equals(verdict) ? " - kept" : " - undone"));
            }
        }
        setStatus(status, Color.GREEN);
        new Thread(() -> {
            for (MutationJournalEntry e : batch) {
                if (verdict.equals(e.verdict)) {
                    AgentComms.sendMutationVerdict(verdict, e, null);
                }
            }
        }, "qa-verdict").start();
    }

    private void appendMessage(String who, String text) {
        conversationHtml.append("<p><b>").append(who).append(":</b><br>")
                .append(escape(text).replace("\n", "<br>")).append("</p>");
        conversationPane.setText("<html><body>" + conversationHtml + "</body></html>");
    }

    private void appendError(String msg) {
        conversationHtml.append("<p style='color:#f66;'>Error: ").append(escape(msg)).append("</p>");
        conversationPane.setText("<html><body>" + conversationHtml + "</body></html>");
    }

    /** Posts to the EDT so status can be set from worker threads. */
    private void setStatus(String text, Color c) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(text);
            statusLabel.setForeground(c);
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
