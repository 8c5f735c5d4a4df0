/*
 * Builds a Swing panel where the user picks a mode (Generate, Convert or Fix), writes an
 * instruction and may paste a script. The panel turns that input into a prompt with
 * MinimalPromptBuilder, sends it through AgentComms on a background thread, and pulls a Groovy
 * script out of the reply. Extraction tries fenced blocks first and then several line-based
 * heuristics; any code found is sanitized, kept in lastGeneratedCode and shown HTML-escaped in the
 * output pane, while the whole reply is kept in lastRawReply. Copy and Insert read that shared
 * state on the event thread, falling back to the pane's HTML and the raw reply when it is empty.
 * Insert adds a JSR223 sampler to the JMeter test tree; in Fix mode it places the sampler next to
 * a pending target from the side panel, numbers it one above the highest existing " vN", and
 * disables older generated versions and the original sampler.
 */
package com.company;

import com.company.utils.SafeEditorPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.TreePath;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testelement.TestElement;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ScriptPanel with AI integration.
 * Provides a unified interface for script generation, conversion, and debugging
 * with Groovy JSR223 sampler integration.
 */
public class ScriptPanel extends JPanel {
    private static final Logger log = LogManager.getLogger(ScriptPanel.class);

    /**
     * Name prefixes are matched with startsWith, case-sensitively. This one has no closing
     * bracket, so it matches every bracketed variant, including the longer constant just below,
     * which is the exact prefix this panel writes into every sampler name it builds.
     * extractBaseNameFromDcaiScript strips a matched prefix up to the first ']'.
     */
    private static final String LOAD_MAGIC_PREFIX = "[Load Magic";
    private static final String LOAD_MAGIC_SUZY_PREFIX = "[Load Magic - Suzy]";

    /**
     * Only read, never written: names starting with it still count as generated for base-name
     * extraction, versioning and disabling, but no new name is built with it.
     */
    private static final String LEGACY_PREFIX = "[DCAI"; // legacy
    /**
     * The capitalized form goes to the prompt builder and the request metadata; the lower-case
     * form is what the JSR223 sampler stores as its script language and what block extraction
     * prefers as a fence tag. Both name the same fixed language, since the panel offers no choice.
     */
    private static final String  OUTPUT_LANGUAGE = "Groovy";
    private static final String OUTPUT_LANGUAGE_LOWER = "groovy";

    // UI Components
    private final JComboBox<String> modeCombo;
    /**
     * Plain Enter in this area submits through onRunWithAutoInsert instead of adding a line. Its
     * trimmed text must be non-empty for any run, in every mode.
     */
    private final JTextArea instructionArea;
    /**
     * Read trimmed. Required only in Convert mode; Generate ignores it, and Fix sends it along
     * with the instruction.
     */
    private final JTextArea inputScriptArea;
    /**
     * Shows HTML built by setOutputHtml. Its first <pre><code> block is also a fallback source of
     * code for onCopy and onInsert when lastGeneratedCode is empty, so the way code is displayed
     * and extractFirstCodeBlockFromHtml must agree.
     */
    private final SafeEditorPane outputPane;
    /**
     * Disabled while a request is in flight; each worker thread re-enables it in its finally block
     * through invokeLater, so a failing request still frees the button.
     */
    private final JButton runButton;
    private final JButton copyButton;
    private final JButton insertButton;
    private final JButton clearButton;
    private final JLabel statusLabel;

    // State tracking
    private volatile String lastGeneratedCode;
    /**
     * Both this field and lastGeneratedCode above are written by worker threads and read on the
     * event thread, hence volatile. lastGeneratedCode holds sanitized, unescaped code or null;
     * this field holds the reply of the last successful dispatch, whether or not code was found in
     * it, and is onInsert's last heuristic source.
     */
    private volatile String lastRawReply;


    /**
     * Set the mode, instruction, and input script values programmatically
     */
    public void setModeAndContent(String mode, String instruction, String inputScript) {
        // A null argument leaves that field as it is. The mode combo is not editable, so a value
        // outside its three items leaves the selection unchanged, as Swing does for non-editable
        // combo boxes. Failures are logged, not rethrown, so callers cannot tell whether a value
        // was applied.
        try {
            if (mode != null) {
                modeCombo.setSelectedItem(mode);
            }
            if (instruction != null) {
                instructionArea.setText(instruction);
            }
            if (inputScript != null) {
                inputScriptArea.setText(inputScript);
            }
            log.info("[ScriptPanel] setModeAndContent: mode={} instrLen={} scriptLen={}", mode, 
                instruction != null ? instruction.length() : -1, 
                inputScript != null ? inputScript.length() : -1);
        } catch (Exception ex) {
            log.warn("[ScriptPanel] setModeAndContent failed: {}", ex.getMessage());
        }
    }

    /**
     * Convenience method: set values and immediately run the analysis
     */
    public void setModeAndRun(String mode, String instruction, String inputScript) {
        // Content is set at once on the calling thread, so callers should be on the event thread;
        // the run itself is queued, so onRun reads the values only after this call returns. Errors
        // from the queued run are only logged.
        setModeAndContent(mode, instruction, inputScript);
        
        // Run analysis on EDT after a short delay to ensure UI is updated
        SwingUtilities.invokeLater(() -> {
            try {
                Thread.sleep(100); // Small delay to ensure UI updates
                onRun();
            } catch (Exception e) {
                log.warn("[ScriptPanel] setModeAndRun failed: {}", e.getMessage());
            }
        });
    }

    /**
     * Convenience method: set values, run analysis, and auto-insert generated code
     */
    public void setModeRunAndInsert(String mode, String instruction, String inputScript) {
        try {
            log.info("[ScriptPanel] setModeRunAndInsert: START - mode='{}', instructionLen={}, inputScriptLen={}", 
                mode, 
                instruction != null ? instruction.length() : -1, 
                inputScript != null ? inputScript.length() : -1);
        } catch (Exception e) { }
        
        // Values are set immediately and the run with an insert callback is queued. The callback's
        // onResponseReceived is called from the worker thread, which is why the insert inside it
        // is queued again on the event thread.
        setModeAndContent(mode, instruction, inputScript);
        
        // Run analysis and auto-insert on EDT after a short delay to ensure UI is updated
        SwingUtilities.invokeLater(() -> {
            try {
                log.info("[ScriptPanel] setModeRunAndInsert: About to call onRun() with callback");
                Thread.sleep(100); // Small delay to ensure UI updates
                
                // Run the analysis with auto-insert callback
                onRun(new AiResponseCallback() {
                    @Override
                    public void onResponseReceived(String generatedCode, String rawResponse) {
                        try {
                            log.info("[ScriptPanel] setModeRunAndInsert: Callback received - generatedCode={}, rawReply={}", 
                                generatedCode != null ? "present (len=" + generatedCode.length() + ")" : "null",
                                rawResponse != null ? "present (len=" + rawResponse.length() + ")" : "null");
                        } catch (Exception e) { }
                        
                        // Auto-insert on EDT
                        SwingUtilities.invokeLater(() -> {
                            try {
                                // When code arrives, onInsert is called without it: onInsert reads
                                // lastGeneratedCode, which onRun(callback) has already set to the
                                // same cleaned text. When none arrives, code extracted from the
                                // raw reply is first stored in lastGeneratedCode for the same
                                // reason.
                                if (generatedCode != null && !generatedCode.trim().isEmpty()) {
                                    log.info("[ScriptPanel] setModeRunAndInsert: Auto-inserting generated code, len={}", generatedCode.length());
                                    onInsert();
                                } else {
                                    log.warn("[ScriptPanel] setModeRunAndInsert: No generated code available for auto-insert");
                                    
                                    // Try to extract code from raw response if available
                                    if (rawResponse != null && !rawResponse.trim().isEmpty()) {
                                        log.info("[ScriptPanel] setModeRunAndInsert: Attempting to extract code from raw reply");
                                        String extractedCode = heuristicExtractCode(rawResponse);
                                        if (extractedCode != null && !extractedCode.trim().isEmpty()) {
                                            log.info("[ScriptPanel] setModeRunAndInsert: Extracted code from raw reply, len={}", extractedCode.length());
                                            lastGeneratedCode = extractedCode;
                                            onInsert();
                                        } else {
                                            log.warn("[ScriptPanel] setModeRunAndInsert: Could not extract code from raw reply");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                log.warn("[ScriptPanel] setModeRunAndInsert: Error in auto-insert: {}", e.getMessage());
                            }
                        });
                    }
                    
                    @Override
                    public void onError(Exception error) {
                        log.warn("[ScriptPanel] setModeRunAndInsert: AI analysis failed: {}", error.getMessage());
                    }
                });
                
            } catch (Exception e) {
                log.warn("[ScriptPanel] setModeRunAndInsert failed: {}", e.getMessage());
            }
        });
    }

    /**
     * Lays out the mode selector at the top, a vertical split with instruction over input script
     * in the middle, and below it the status line, output pane and button row, joined to the
     * inputs by a second vertical split. Every final component field is assigned here before any
     * listener can fire.
     */
    public ScriptPanel() {
        super(new BorderLayout(6, 6));
        setBorder(new EmptyBorder(6,6,6,6));

        // Top controls
        JPanel top = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2,4,2,4);
        g.gridy = 0; g.gridx = 0; g.anchor = GridBagConstraints.WEST;

        top.add(new JLabel("Mode:"), g);
        // These labels drive behavior: onRun compares the mode with "Generate" and "Convert"
        // ignoring case and treats anything else as Fix, and onInsert checks "Fix" to decide on
        // targeted insertion, so renaming an item changes what the panel does.
        g.gridx = 1; modeCombo = new JComboBox<>(new String[]{"Generate", "Convert", "Fix"});
        top.add(modeCombo, g);

        // Center split: instruction (top) and input script (bottom)
        JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        // The instruction pane gets 35% of any extra height when the split is resized; the input
        // script gets the rest.
        center.setResizeWeight(0.35);

        // Instruction section
        JPanel instructionSection = new JPanel(new BorderLayout(4,4));
        instructionSection.add(new JLabel("Instruction:"), BorderLayout.NORTH);
        instructionArea = new JTextArea(8, 100);
        instructionArea.setLineWrap(true);
        instructionArea.setWrapStyleWord(true);
        instructionArea.setToolTipText("Enter: Submit instruction | Ctrl+Enter or Shift+Enter: New line");
        // A key listener runs before the text area's key bindings, so consuming Enter here keeps
        // the area from inserting a line break.
        instructionArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // With Ctrl or Shift held the event is not consumed and the text area handles
                    // it as usual. Plain Enter is consumed and the run is queued rather than run
                    // inline, so it starts after key processing ends; it takes the auto-insert
                    // path, so the result goes into the test tree without pressing Insert.
                    if (e.isControlDown() || e.isShiftDown()) {
                        // Allow new line with modifier keys
                        return;
                    } else {
                        // Submit instruction, consume event to prevent new line
                        e.consume();
                        // Use EDT to avoid deadlock during key event processing
                        SwingUtilities.invokeLater(() -> {
                            try {
                                log.info("[ScriptPanel] Enter key pressed - submitting instruction for processing");
                                onRunWithAutoInsert();
                            } catch (Exception ex) {
                                log.warn("[ScriptPanel] Enter key submission failed: {}", ex.getMessage());
                            }
                        });
                    }
                }
            }
        });
        instructionSection.add(new JScrollPane(instructionArea), BorderLayout.CENTER);
        
        // Input script section
        JPanel inputSection = new JPanel(new BorderLayout(4,4));
        inputSection.add(new JLabel("Input script to convert/fix:"), BorderLayout.NORTH);
        inputScriptArea = new JTextArea(12, 100);
        inputScriptArea.setLineWrap(true);
        inputScriptArea.setWrapStyleWord(true);
        inputSection.add(new JScrollPane(inputScriptArea), BorderLayout.CENTER);
        
        center.setTopComponent(instructionSection); // Instruction section
        center.setBottomComponent(inputSection); // Input script section

        // Output + copy/insert controls
        JPanel outputPanel = new JPanel(new BorderLayout(6,6));
        outputPane = new SafeEditorPane();
        outputPane.setEditable(false);
        outputPane.setContentType("text/html");
        try {
            // This client property makes the pane use the component font set next for text without
            // HTML styling. Both calls sit in a try block whose failures are ignored, leaving
            // default fonts.
            outputPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
            outputPane.setFont(UIManager.getFont("TextArea.font"));
        } catch (Exception ignore) {}
        // Gives the pane an empty HTML document from the start, so reading its text before any run
        // yields HTML with no code block.
        outputPane.setText("<html><body></body></html>");
        JScrollPane outScroll = new JScrollPane(outputPane);
        // Only a starting hint for the lower split's height; the layout decides the width.
        outScroll.setPreferredSize(new Dimension(200, 260));

        // Changed later only through setStatus, which queues the change on the event thread, so
        // worker threads can report progress.
        statusLabel = new JLabel("Ready");
        statusLabel.setFont(statusLabel.getFont().deriveFont(10f));

        JPanel outHeader = new JPanel(new BorderLayout(4,4));
        outHeader.add(statusLabel, BorderLayout.NORTH);
        outHeader.add(outScroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridBagLayout());
        GridBagConstraints b = new GridBagConstraints();
        b.insets = new Insets(2,2,2,2); b.gridy = 0; b.gridx = 0; b.anchor = GridBagConstraints.WEST;
        runButton = new JButton("Run");
        runButton.setPreferredSize(new Dimension(90, 24));
        // Run goes through onRun without a callback: it only displays the result, and inserting
        // needs a separate Insert press.
        runButton.addActionListener(e -> onRun());
        buttons.add(runButton, b);

        // no output language dropdown; output is fixed to Groovy
        b.gridx = 1; b.weightx = 1.0; b.fill = GridBagConstraints.HORIZONTAL; buttons.add(Box.createHorizontalStrut(1), b);
        // The strut in column 1 has weight 1 and fills horizontally, so it takes all spare width
        // and pushes Copy, Insert and Clear to the right edge; weight and fill are reset here so
        // those buttons keep their preferred size.
        b.gridx = 2; b.weightx = 0.0; b.fill = GridBagConstraints.NONE; b.anchor = GridBagConstraints.EAST;
        copyButton = new JButton("Copy");
        copyButton.setPreferredSize(new Dimension(64, 24));
        copyButton.addActionListener(e -> onCopy());
        buttons.add(copyButton, b);
        b.gridx = 3; insertButton = new JButton("Insert");
        insertButton.setPreferredSize(new Dimension(90, 24));
        insertButton.setToolTipText("Insert as new JSR223 Sampler at end");
        // Manual Insert: outside Fix mode it ignores any pending target and places the sampler
        // after the selected tree node.
        insertButton.addActionListener(e -> onInsert());
        buttons.add(insertButton, b);
        
        b.gridx = 4; clearButton = new JButton("Clear");
        clearButton.setPreferredSize(new Dimension(80, 24));
        clearButton.setToolTipText("Clear the script area for a fresh start");
        // Clear wipes both inputs, the output and both stored results.
        clearButton.addActionListener(e -> onClear());
        buttons.add(clearButton, b);

        outputPanel.add(outHeader, BorderLayout.CENTER);
        outputPanel.add(buttons, BorderLayout.SOUTH);

        // Main split
        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, outputPanel);
        // Extra height is split evenly between the input area and the output area.
        main.setResizeWeight(0.5);

        add(top, BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);

        // The styling is queued and skipped if the pane is not displayable by then, so it only
        // takes effect if the panel sits in a shown window when the queued task runs; the method
        // is public and can be called again later.
        applyLookAndFeelStyles();
    }

    /**
     * Run the analysis and auto-insert the generated code when the response arrives
     */
    private void onRunWithAutoInsert() {
        // Checks the same preconditions as onRun(callback) before entering the request path: an
        // empty instruction only updates the status, and an empty Convert input also shows a
        // dialog. onRun(callback) reads mode and text again from the components, so these locals
        // serve only the checks.
        final String mode = (String) modeCombo.getSelectedItem();
        final String lang = OUTPUT_LANGUAGE; // Always Groovy
        final String instruction = instructionArea.getText().trim();
        final String inputScript = inputScriptArea.getText().trim();
        
        if (instruction.isEmpty()) {
            setStatus("Enter an instruction", Color.ORANGE);
            return;
        }

        if (!ensureConvertInputPresent(mode, inputScript)) return;

        // Use custom callback to capture the AI response and auto-insert
        AiResponseCallback autoInsertCallback = new AiResponseCallback() {
            @Override
            public void onResponseReceived(String generatedCode, String rawResponse) {
                try {
                    log.info("[ScriptPanel] onRunWithAutoInsert: Callback received - generatedCode={}, rawReply={}", 
                        generatedCode != null ? "present (len=" + generatedCode.length() + ")" : "null",
                        rawResponse != null ? "present (len=" + rawResponse.length() + ")" : "null");
                } catch (Exception e) { }
                
                // Auto-insert on EDT
                SwingUtilities.invokeLater(() -> {
                    try {
                        if (generatedCode != null && !generatedCode.trim().isEmpty()) {
                            log.info("[ScriptPanel] onRunWithAutoInsert: Auto-inserting generated code, len={}", generatedCode.length());
                            onInsert();
                        } else {
                            log.warn("[ScriptPanel] onRunWithAutoInsert: No generated code available for auto-insert");
                            
                            // Try to extract code from raw response if available
                            if (rawResponse != null && !rawResponse.trim().isEmpty()) {
                                log.info("[ScriptPanel] onRunWithAutoInsert: Attempting to extract code from raw reply");
                                String extractedCode = heuristicExtractCode(rawResponse);
                                if (extractedCode != null && !extractedCode.trim().isEmpty()) {
                                    log.info("[ScriptPanel] onRunWithAutoInsert: Extracted code from raw reply, len={}", extractedCode.length());
                                    lastGeneratedCode = extractedCode;
                                    onInsert();
                                } else {
                                    log.warn("[ScriptPanel] onRunWithAutoInsert: Could not extract code from raw reply");
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.warn("[ScriptPanel] onRunWithAutoInsert: Error in auto-insert: {}", e.getMessage());
                    }
                });
            }
            
            @Override
            public void onError(Exception error) {
                log.warn("[ScriptPanel] onRunWithAutoInsert: AI analysis failed: {}", error.getMessage());
            }
        };

        // Run the AI analysis with the custom callback
        onRun(autoInsertCallback);
    }

    /**
     * Button path: reads the inputs and builds the prompt on the event thread, then sends the
     * request and extracts code on a thread named "script-run". The result goes only to the panel
     * and the two stored fields; nothing is inserted into the test tree.
     */
    private void onRun() {
        final String mode = (String) modeCombo.getSelectedItem();
        final String lang = OUTPUT_LANGUAGE; // Always Groovy
        final String instruction = instructionArea.getText().trim();
        final String inputScript = inputScriptArea.getText().trim();
        if (instruction.isEmpty()) { setStatus("Enter an instruction", Color.ORANGE); return; }

        if (!ensureConvertInputPresent(mode, inputScript)) return;

        try { log.info("[ScriptPanel] Building prompt: mode='{}' lang='{}'", mode, lang); } catch (Exception ignore) {}

        final String prompt;
        try {
            // The mode decides the prompt: Generate uses only the instruction, Convert only the
            // input script with a null first argument, and any other mode, in practice Fix, both
            // instruction and script. The instruction is still required in Convert mode by the
            // check above.
            if ("Generate".equalsIgnoreCase(mode)) {
                prompt = MinimalPromptBuilder.buildGeneratePrompt(instruction, lang);
            } else if ("Convert".equalsIgnoreCase(mode)) {
                prompt = MinimalPromptBuilder.buildConvertPrompt(null, lang, inputScript);
            } else {
                prompt = MinimalPromptBuilder.buildFixPrompt(instruction, inputScript);
            }
            // A prompt the builder rejects, or an IllegalArgumentException while building it, ends
            // the run here on the event thread with a red status and message; no thread is
            // started.
            if (!MinimalPromptBuilder.validatePrompt(prompt)) {
                setStatus("Invalid prompt structure", Color.RED);
                setOutputHtml("<p style='color:#f66;'>Error: Invalid prompt structure</p>");
                runButton.setEnabled(true);
                return;
            }
        } catch (IllegalArgumentException ex) {
            setStatus("Invalid input: " + ex.getMessage(), Color.RED);
            setOutputHtml("<p style='color:#f66;'>Error: " + escape(ex.getMessage()) + "</p>");
            runButton.setEnabled(true);
            return;
        }

        // Read only to name the provider in the status line while the request is pending.
        final String providerLabel = GeminiSidePanel.getSelectedProviderLabel();

        try { log.info("[ScriptPanel] onRun: mode={} lang={} instrLen={} inputLen={}",
                       mode, lang,
                       instruction.length(),
                       inputScript.length()); } catch (Exception ignore) {}

        setStatus("Asking " + providerLabel + "...", Color.ORANGE);
        // Stays disabled until the worker's finally block re-enables it.
        runButton.setEnabled(false);

        new Thread(() -> {
            try {
                // ---- Request metadata ----
                Map<String,String> meta = new LinkedHashMap<>();
                meta.put("source", "script-panel");
                if (!isEmpty(mode)) meta.put("mode", mode);
                if (!isEmpty(lang)) meta.put("language", lang);

                // ---- Extract text + raw from AgentComms envelope ----
                AgentComms.DispatchResponse dr = AgentComms.callSuzy(prompt, meta);

                // Failure envelope: the message defaults to a generic text and is replaced by the
                // envelope's message when that is non-blank, and a non-blank trace id is appended.
                // For message "timeout" with trace id "t1" the pane shows "Error: timeout (trace
                // t1)". Returning here still runs the finally block that re-enables Run, and the
                // stored fields keep their values from the previous run.
                if (dr == null || !dr.ok) {
                    String msg = "Load Magic dispatch error";
                    String trace = null;
                    if (dr != null && dr.error != null) {
                        if (!isEmpty(dr.error.message)) msg = dr.error.message;
                        trace = dr.error.traceId;
                    }
                    setStatus(msg, Color.RED);
                    setOutputHtml("<p style='color:#f66;'>Error: " + escape(msg + (isEmpty(trace) ? "" : (" (trace " + trace + ")"))) + "</p>");
                    return;
                }

                // Prefers the extracted text, then the raw body, then "", so reply is never null
                // from here on.
                final String reply = !isEmpty(dr.text) ? dr.text : (dr.raw != null ? dr.raw : "");

                try { log.info("[ScriptPanel] onRun: replyLen={}, replyPreview={}", reply != null ? reply.length() : -1, sampleForLog(reply, 500)); } catch (Exception ignore) {}

                // Stored before extraction, so onInsert can still mine this reply when no code is
                // found below.
                lastRawReply = reply;

                // Extraction chain, stopping at the first non-empty result: first fenced block of
                // any language, then heuristicExtractCode, then enhancedCodeExtraction with the
                // fixed language. Each result is sanitized before it is stored and shown, and the
                // stored code is what Copy and Insert use.
                String code = extractFirstCodeBlock(reply);
                if (code != null && !code.isEmpty()) {
                    code = sanitizeCodeForLanguage(code, lang);
                    lastGeneratedCode = code;

                    try { 
                        log.info("[ScriptPanel] onRun: fenced code extracted, codeLen={}, codePreview={}", code.length(), sampleForLog(code, 300));
                        log.info("[ScriptPanel] onRun: lastGeneratedCode is now available for auto-insert");
                    } catch (Exception ignore) {}

                    // Escaped for display so characters such as '<' in the script show literally;
                    // readers of the pane's HTML unescape it again.
                    setOutputHtml("<pre><code>" + escape(code) + "</code></pre>");
                } else {
                    // Enhanced heuristic extraction
                    String heuristic = heuristicExtractCode(reply);
                    if (heuristic != null && !heuristic.isEmpty()) {
                        String cleaned = sanitizeCodeForLanguage(heuristic, lang);
                        lastGeneratedCode = cleaned;
                        try { 
                            log.info("[ScriptPanel] onRun: heuristic code extracted, codeLen={}, codePreview={}", cleaned.length(), sampleForLog(cleaned, 300));
                            log.info("[ScriptPanel] onRun: lastGeneratedCode is now available for auto-insert (heuristic)");
                        } catch (Exception ignore) {}
                        setOutputHtml("<pre><code>" + escape(cleaned) + "</code></pre>");
                    } else {
                        // Last resort: try enhanced code extraction
                        String enhanced = enhancedCodeExtraction(reply, OUTPUT_LANGUAGE_LOWER);
                        if (enhanced != null && !enhanced.isEmpty()) {
                            String cleaned = sanitizeCodeForLanguage(enhanced, lang);
                            lastGeneratedCode = cleaned;
                            try { 
                                log.info("[ScriptPanel] onRun: enhanced extraction, codeLen={}, codePreview={}", cleaned.length(), sampleForLog(cleaned, 300));
                                log.info("[ScriptPanel] onRun: lastGeneratedCode is now available for auto-insert (enhanced)");
                            } catch (Exception ignore) {}
                            setOutputHtml("<pre><code>" + escape(cleaned) + "</code></pre>");
                        } else {
                            // Cleared so Copy and Insert cannot reuse code from an earlier request
                            // when this reply has none.
                            lastGeneratedCode = null;
                            try { 
                                log.warn("[ScriptPanel] onRun: NO CODE FOUND - replyLen={}, replyPreview={}", 
                                    reply != null ? reply.length() : -1, 
                                    sampleForLog(reply, 1000)); 
                            } catch (Exception ignore) {}
                            // With no code found, the whole reply is shown as lightly formatted
                            // HTML.
                            setOutputHtml(markdownToHtml(reply));
                        }
                    }
                }

                setStatus("Ready", Color.GREEN);
                // The credits refresh is asynchronous and any exception from starting it is
                // ignored, so it cannot turn a successful run into an error.
                try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception ignore) {}

            } catch (Exception ex) {
                String msg = ex.getMessage();
                // A message-less exception shows its class name; a NullPointerException without
                // message gives "Error: NullPointerException".
                if (msg == null || msg.isEmpty()) msg = ex.getClass().getSimpleName();
                setOutputHtml("<p style='color:#f66;'>Error: " + escape(msg) + "</p>");
                setStatus("Error", Color.RED);
            } finally {
                // Queued on the event thread because this finally block runs on the worker thread;
                // it runs on success, on failure and after the early return above.
                SwingUtilities.invokeLater(() -> runButton.setEnabled(true));
            }
        }, "script-run").start();
    }

    /**
     * Blank counts as empty here: null, "" and whitespace-only strings all return true, unlike
     * String.isEmpty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Interface for callback after AI response is received
     */
    public interface AiResponseCallback {
        /**
         * Receives the sanitized code, or null when no code was found, together with the full
         * reply. onRun(callback) calls it from its worker thread, so implementations that touch
         * Swing must queue that work themselves.
         */
        void onResponseReceived(String generatedCode, String rawResponse);
        /**
         * Called for validation failures on the thread that called onRun(callback), and for
         * prompt, dispatch and unexpected failures on the worker thread.
         */
        void onError(Exception error);
    }


    /**
     * Run method with callback for auto-insert functionality
     */
    private void onRun(AiResponseCallback callback) {
        // Callback path: unlike onRun(), validation failures are reported through
        // callback.onError, the prompt is built on the worker thread "script-run-callback", and
        // the first extraction step prefers a block tagged with the fixed language. Success paths
        // call onResponseReceived with the code or null; failure paths call onError. The callback
        // may be null.
        final String mode = (String) modeCombo.getSelectedItem();
        final String lang = OUTPUT_LANGUAGE; // Always Groovy
        final String instruction = instructionArea.getText().trim();
        final String inputScript = inputScriptArea.getText().trim();
        
        if (instruction.isEmpty()) {
            setStatus("Enter an instruction", Color.ORANGE);
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Instruction is empty"));
            }
            return;
        }

        // In Convert mode with no input, ensureConvertInputPresent shows a modal dialog first, and
        // only then does the callback hear of the failure.
        if (!ensureConvertInputPresent(mode, inputScript)) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("Input script is empty for Convert mode"));
            }
            return;
        }

        // Unlike onRun(), the pending status does not name the provider.
        setStatus("Running...", Color.BLUE);
        runButton.setEnabled(false);

        // Execute on background thread
        new Thread(() -> {
            try {
                try { log.info("[ScriptPanel] Building prompt (callback): mode='{}' lang='{}'", mode, lang); } catch (Exception ignore) {}
                
                // Validate input before building prompt
                final String prompt;
                // A rejected prompt throws the same exception type the builders throw, so one
                // catch handles both: the UI update is queued, the callback is told, and the
                // return still runs the finally block that re-enables Run.
                try {
                    if ("Generate".equalsIgnoreCase(mode)) {
                        prompt = MinimalPromptBuilder.buildGeneratePrompt(instruction, lang);
                    } else if ("Convert".equalsIgnoreCase(mode)) {
                        prompt = MinimalPromptBuilder.buildConvertPrompt(null, lang, inputScript);
                    } else {
                        prompt = MinimalPromptBuilder.buildFixPrompt(instruction, inputScript);
                    }
                    
                    // Validate the generated prompt
                    if (!MinimalPromptBuilder.validatePrompt(prompt)) {
                        throw new IllegalArgumentException("Invalid prompt structure");
                    }
                    
                } catch (IllegalArgumentException ex) {
                    SwingUtilities.invokeLater(() -> {
                        setStatus("Invalid prompt: " + ex.getMessage(), Color.RED);
                        setOutputHtml("<p style='color:#f66;'>Error: " + escape(ex.getMessage()) + "</p>");
                    });
                    if (callback != null) {
                        callback.onError(ex);
                    }
                    return;
                }

                // Get the currently selected provider
                GeminiSidePanel.getSelectedProviderLabel();

                // ---- Request metadata ----
                Map<String,String> meta = new LinkedHashMap<>();
                meta.put("source", "script-panel");
                if (!isEmpty(mode)) meta.put("mode", mode);
                if (!isEmpty(lang)) meta.put("language", lang);

                // ---- Extract text + raw from AgentComms envelope ----
                AgentComms.DispatchResponse dr = AgentComms.callSuzy(prompt, meta);

                // Same failure handling as onRun(), plus an IllegalStateException carrying the
                // shown message goes to the callback.
                if (dr == null || !dr.ok) {
                    String msg = "Load Magic dispatch error";
                    String trace = null;
                    if (dr != null && dr.error != null) {
                        if (!isEmpty(dr.error.message)) msg = dr.error.message;
                        trace = dr.error.traceId;
                    }
                    setStatus(msg, Color.RED);
                    setOutputHtml("<p style='color:#f66;'>Error: " + escape(msg + (isEmpty(trace) ? "" : (" (trace " + trace + ")"))) + "</p>");
                    if (callback != null) {
                        callback.onError(new IllegalStateException(msg));
                    }
                    return;
                }
                // Falls back from text to raw body to "", so reply is never null.
                final String reply = !isEmpty(dr.text) ? dr.text : (dr.raw != null ? dr.raw : "");

                try { log.info("[ScriptPanel] onRun(callback): replyLen={}, replyPreview={}", reply != null ? reply.length() : -1, sampleForLog(reply, 500)); } catch (Exception ignore) {}

                lastRawReply = reply;

                // Code extraction with language-specific filtering
                String extractedCode = extractBestCodeBlock(reply, OUTPUT_LANGUAGE_LOWER);
                // Prefers a block tagged with the lower-case language name; the ranking itself is
                // in CodeExtractionUtils.
                if (extractedCode != null && !extractedCode.isEmpty()) {
                    String cleaned = sanitizeCodeForLanguage(extractedCode, lang);
                    lastGeneratedCode = cleaned;
                    try { 
                        log.info("[ScriptPanel] onRun(callback): enhanced code extracted for language '{}', codeLen={}, codePreview={}", 
                            lang, cleaned.length(), sampleForLog(cleaned, 300));
                        log.info("[ScriptPanel] onRun(callback): lastGeneratedCode is now available for auto-insert");
                    } catch (Exception ignore) {}

                    setOutputHtml("<pre><code>" + escape(cleaned) + "</code></pre>");
                    
                    // Call the callback with the generated code
                    if (callback != null) {
                        // Runs on the worker thread, before the status turns Ready.
                        callback.onResponseReceived(cleaned, reply);
                    }
                } else {
                    // Enhanced heuristic extraction
                    String heuristic = heuristicExtractCode(reply);
                    if (heuristic != null && !heuristic.isEmpty()) {
                        String cleaned = sanitizeCodeForLanguage(heuristic, lang);
                        lastGeneratedCode = cleaned;
                        try { 
                            log.info("[ScriptPanel] onRun(callback): heuristic code extracted, codeLen={}, codePreview={}", cleaned.length(), sampleForLog(cleaned, 300));
                            log.info("[ScriptPanel] onRun(callback): lastGeneratedCode is now available for auto-insert (heuristic)");
                        } catch (Exception ignore) {}
                        setOutputHtml("<pre><code>" + escape(cleaned) + "</code></pre>");
                        
                        // Call the callback with the generated code
                        if (callback != null) {
                            callback.onResponseReceived(cleaned, reply);
                        }
                    } else {
                        // Last resort: try enhanced code extraction
                        String enhanced = enhancedCodeExtraction(reply, OUTPUT_LANGUAGE_LOWER);
                        if (enhanced != null && !enhanced.isEmpty()) {
                            String cleaned = sanitizeCodeForLanguage(enhanced, lang);
                            lastGeneratedCode = cleaned;
                            try { 
                                log.info("[ScriptPanel] onRun(callback): enhanced extraction for language '{}', codeLen={}, codePreview={}", 
                                    lang, cleaned.length(), sampleForLog(cleaned, 300));
                                log.info("[ScriptPanel] onRun(callback): lastGeneratedCode is now available for auto-insert (enhanced)");
                            } catch (Exception ignore) {}
                            setOutputHtml("<pre><code>" + escape(cleaned) + "</code></pre>");
                            
                            // Call the callback with the generated code
                            if (callback != null) {
                                callback.onResponseReceived(cleaned, reply);
                            }
                        } else {
                            // Cleared so a later Copy or Insert does not pick up code from an
                            // earlier request.
                            lastGeneratedCode = null;
                            try { 
                                log.warn("[ScriptPanel] onRun(callback): NO CODE FOUND - replyLen={}, replyPreview={}", 
                                    reply != null ? reply.length() : -1, 
                                    sampleForLog(reply, 1000)); 
                            } catch (Exception ignore) {}
                            setOutputHtml(markdownToHtml(reply));
                            
                            // Call the callback even if no code was found
                            if (callback != null) {
                                // The callback still gets the reply so it can try its own
                                // extraction, as the insert callbacks do.
                                callback.onResponseReceived(null, reply);
                            }
                        }
                    }
                }

                setStatus("Ready", Color.GREEN);
                try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception ignore) {}

            } catch (Exception ex) {
                // An exception thrown by onResponseReceived also lands here and is reported
                // through onError as well.
                String msg = ex.getMessage();
                if (msg == null || msg.isEmpty()) msg = ex.getClass().getSimpleName();
                setOutputHtml("<p style='color:#f66;'>Error: " + escape(msg) + "</p>");
                setStatus("Error", Color.RED);
                if (callback != null) {
                    callback.onError(ex);
                }
            } finally {
                SwingUtilities.invokeLater(() -> runButton.setEnabled(true));
            }
        }, "script-run-callback").start();
    }

    /**
     * Copy source order: stored code first, then the first code block in the pane's HTML. The
     * result is sanitized again, and an empty result returns without touching the clipboard or
     * showing a dialog.
     */
    private void onCopy() {
        String code = lastGeneratedCode;
        // With no stored code, the first <pre><code> block of the pane is used. It is HTML-escaped
        // there, so it is unescaped; the stored code never was, and is taken as it is.
        if (code == null || code.isEmpty()) code = htmlUnescape(extractFirstCodeBlockFromHtml(outputPane.getText()));
        if (code != null) code = sanitizeCodeForLanguage(code, OUTPUT_LANGUAGE);
        try { log.info("[ScriptPanel] onCopy: codeLen={} (null means -1)", code != null ? code.length() : -1); } catch (Exception ignore) {}
        if (code == null || code.isEmpty()) return;
        // The system clipboard receives plain text; a null owner means no notice when another copy
        // replaces it.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code), null);
        JOptionPane.showMessageDialog(this, "Script copied to clipboard", "Copied", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Clear all areas for a fresh start
     */
    private void onClear() {
        // Clear all input/output areas
        instructionArea.setText("");
        inputScriptArea.setText("");
        // The pane keeps its HTML content type, so reading its text afterwards finds no code
        // block.
        outputPane.setText("");
        
        // Reset status
        statusLabel.setText("Ready");
        
        // Clear any stored data
        lastGeneratedCode = null;
        // With both fields and the pane empty, a later Insert has no code source left and inserts
        // the built-in test script.
        lastRawReply = null;
        
        // Focus back to instruction area for immediate use
        instructionArea.requestFocus();
        
        try { log.info("[ScriptPanel] onClear: cleared all areas for fresh start"); } catch (Exception ignore) {}
    }

    /**
     * Works in two parts. On the calling thread it settles which code to insert, trying stored
     * code, the pane's code block, a heuristic over the pane's plain text and then over the last
     * raw reply, and finally a built-in test script. Queued on the event thread, it then picks
     * where the sampler goes, names it, adds it to the JMeter tree model and, for Fix-mode
     * targeted inserts, disables older versions and the original sampler.
     */
    private void onInsert() {
        try { log.info("[ScriptPanel] onInsert: START - called from auto-insert or manual button"); } catch (Exception ignore) {}
        final String lang = OUTPUT_LANGUAGE; // Always Groovy
        final String mode = (String) modeCombo.getSelectedItem();
        // Only Fix mode may use the pending target recorded by the side panel; other modes insert
        // relative to the current selection.
        final boolean isFixMode = mode != null && "Fix".equalsIgnoreCase(mode);
        
        if (lang == null || !OUTPUT_LANGUAGE.equalsIgnoreCase(lang)) {
            JOptionPane.showMessageDialog(this, "Insert supports Groovy (JSR223) only.", "Not supported", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String code = lastGeneratedCode;
        try { log.info("[ScriptPanel] onInsert: lastGeneratedCode len={}", code != null ? code.length() : -1); } catch (Exception ignore) {}
        
        // The pane's code block is HTML-escaped, so it is unescaped; htmlUnescape turns a missing
        // block into "", which the next check treats as empty.
        if (code == null || code.trim().isEmpty()) {
            // Try extracting from HTML in the output pane
            String html = outputPane.getText();
            code = htmlUnescape(extractFirstCodeBlockFromHtml(html));
            try { log.info("[ScriptPanel] onInsert: extracted from HTML len={}", code != null ? code.length() : -1); } catch (Exception ignore) {}
            
            if (code == null || code.trim().isEmpty()) {
                // Try heuristic from text and last raw reply
                String text = extractPlainTextFromHtml(html);
                String heuristic = heuristicExtractCode(text);
                // The pane's plain text is tried first and the stored raw reply second.
                if (heuristic == null || heuristic.isEmpty()) heuristic = heuristicExtractCode(lastRawReply);
                if (heuristic != null && !heuristic.isEmpty()) {
                    code = sanitizeCodeForLanguage(heuristic, lang);
                    try { log.info("[ScriptPanel] onInsert: heuristic from HTML/raw len={}", code.length()); } catch (Exception ignore) {}
                }
            }
        }
        
        // Code taken from the pane's code block was unescaped above. The stored code was never
        // escaped, and the heuristics read plain text. The same cleanup is applied to every source
        // so all paths produce the same normalized text.
        if (code != null) code = sanitizeCodeForLanguage(code, lang);
        
        // Absolute fallback: insert a small test script so we can verify UI wiring
        boolean usedFallback = false;
        // A three-line script that logs a line, sets a variable and returns null is inserted when
        // no source yields code, and usedFallback adds " [fallback]" to the confirmation text so
        // the user can see no generated code was used.
        if (code == null || code.trim().isEmpty()) {
            code = "log.info('DCAI Insert test - hello');\n" +
                   "vars.put('DC_AI_TEST','ok');\n" +
                   "return null;";
            usedFallback = true;
            try { log.info("[ScriptPanel] onInsert: using fallback test script, len={}", code.length()); } catch (Exception ignore) {}
        }
        // Effectively final copies for the lambdas below.
        final String codeToInsert = code;
        final boolean usedFallbackFinal = usedFallback;

        // Tree changes are queued on the event thread; everything inside reports failures with a
        // dialog instead of throwing.
        SwingUtilities.invokeLater(() -> {
            try {
                // Without JMeter's GUI package or its tree model there is nowhere to insert, so
                // the user is told and nothing changes.
                GuiPackage gp = GuiPackage.getInstance();
                if (gp == null) { JOptionPane.showMessageDialog(this, "JMeter GUI not available", "Error", JOptionPane.ERROR_MESSAGE); return; }
                JMeterTreeModel model = gp.getTreeModel();
                if (model == null) { JOptionPane.showMessageDialog(this, "Tree model not available", "Error", JOptionPane.ERROR_MESSAGE); return; }

                // Determine current selection when user pressed Insert
                JMeterTreeNode sel = null;
                // The selection comes from JMeter's tree listener first and from the main frame's
                // tree second; Throwable is caught so a GUI in an odd state only loses the
                // selection.
                try { 
                    sel = gp.getTreeListener().getCurrentNode(); 
                } catch (Throwable ignore) {}
                if (sel == null) {
                    try {
                        JTree tree = gp.getMainFrame().getTree();
                        Object lastSelected = tree!=null ? tree.getLastSelectedPathComponent() : null;
                        if (lastSelected instanceof JMeterTreeNode) sel = (JMeterTreeNode) lastSelected;
                    } catch (Throwable ignore) {}
                }
                
                // Defaults: append under the tree root. A non-null siblingNode means insert right
                // after that node under parent.
                JMeterTreeNode parent = (JMeterTreeNode) model.getRoot();
                JMeterTreeNode siblingNode = null; // if non-null, insert as next sibling
                
                // ONLY use captured target node for insertion if this is an Auto-Insert (Fix Mode)
                // For other modes or manual inserts, always use current behavior
                JMeterTreeNode capturedTargetNode = GeminiSidePanel.getPendingInsertTargetNode();
                String capturedTargetName = GeminiSidePanel.getPendingInsertTargetLabel();
                
                // Target resolution for Fix mode: a captured node still attached to a parent
                // becomes the sibling; otherwise, or after an exception, the first Sampler in the
                // tree whose name equals the captured label is used. Outside Fix mode a pending
                // target is logged and ignored. The pending values are only read here, not
                // cleared.
                boolean autoInsertTarget = false;
                if (isFixMode && capturedTargetNode != null) {
                    try {
                        // Validate that the captured node is still valid and in the tree
                        if (capturedTargetNode.getParent() != null && model.getPathToRoot(capturedTargetNode) != null) {
                            parent = (JMeterTreeNode) capturedTargetNode.getParent();
                            siblingNode = capturedTargetNode;
                            autoInsertTarget = true;
                            try { log.info("[ScriptPanel] onInsert: using captured target node '{}', inserting as sibling (AUTO-INSERT)", capturedTargetNode.getName()); } catch (Exception ignore) {}
                        } else {
                            try { log.warn("[ScriptPanel] onInsert: captured node '{}' is no longer valid in tree, falling back to label search", capturedTargetName); } catch (Exception ignore) {}
                            // Try to find by label as fallback
                            if (capturedTargetName != null && !capturedTargetName.isEmpty()) {
                                JMeterTreeNode root = (JMeterTreeNode) model.getRoot();
                                // The label search covers the whole tree depth first from the root
                                // and takes the first Sampler whose name matches exactly; later
                                // duplicates are never reached.
                                JMeterTreeNode target = findSamplerByLabel(root, capturedTargetName);
                                if (target != null) {
                                    parent = (JMeterTreeNode) target.getParent();
                                    siblingNode = target;
                                    autoInsertTarget = true;
                                    try { log.info("[ScriptPanel] onInsert: found target sampler '{}' by label search (AUTO-INSERT)", capturedTargetName); } catch (Exception ignore) {}
                                }
                            }
                        }
                    } catch (Exception e) {
                        try { log.warn("[ScriptPanel] onInsert: error validating captured node, falling back to label search: {}", e.getMessage()); } catch (Exception ignore) {}
                        // Try to find by label as fallback
                        if (capturedTargetName != null && !capturedTargetName.isEmpty()) {
                            JMeterTreeNode root = (JMeterTreeNode) model.getRoot();
                            JMeterTreeNode target = findSamplerByLabel(root, capturedTargetName);
                            if (target != null) {
                                parent = (JMeterTreeNode) target.getParent();
                                siblingNode = target;
                                autoInsertTarget = true;
                                try { log.info("[ScriptPanel] onInsert: found target sampler '{}' by label search after exception (AUTO-INSERT)", capturedTargetName); } catch (Exception ignore) {}
                            }
                        }
                    }
                } else if (isFixMode && capturedTargetName != null && !capturedTargetName.isEmpty()) {
                    // Fallback: we have a label but no node reference
                    JMeterTreeNode root = (JMeterTreeNode) model.getRoot();
                    JMeterTreeNode target = findSamplerByLabel(root, capturedTargetName);
                    if (target != null) {
                        parent = (JMeterTreeNode) target.getParent();
                        siblingNode = target;
                        autoInsertTarget = true;
                        try { log.info("[ScriptPanel] onInsert: found target sampler '{}' by label (no node ref available) (AUTO-INSERT)", capturedTargetName); } catch (Exception ignore) {}
                    }
                } else if (!isFixMode && capturedTargetName != null && !capturedTargetName.isEmpty()) {
                    try { log.info("[ScriptPanel] onInsert: ignoring pending target '{}' because mode='{}' (MANUAL-INSERT)", capturedTargetName, mode); } catch (Exception ignore) {}
                }
                
                // If no captured target, or if captured target is not in current tree, use user's current selection
                if (siblingNode == null && sel != null) {
                    // Used only when no target was resolved. A selected test element gets the new
                    // sampler right after it under its parent; any other node gets it appended
                    // under its parent, or under the root when it has none.
                    if (sel.getUserObject() instanceof TestElement) {
                        parent = (JMeterTreeNode) sel.getParent();
                        siblingNode = sel; // insert as sibling, after selected
                        try { log.info("[ScriptPanel] onInsert: manual insert - inserting as sibling after selected '{}' (MANUAL-INSERT)", nodeName(sel)); } catch (Exception ignore) {}
                    } else {
                        parent = (JMeterTreeNode) sel.getParent();
                        if (parent == null) parent = (JMeterTreeNode) model.getRoot();
                        try { log.info("[ScriptPanel] onInsert: manual insert - inserting under parent '{}' (MANUAL-INSERT)", nodeName(parent)); } catch (Exception ignore) {}
                    }
                }

                // Create the sampler element
                JSR223Sampler sampler = new JSR223Sampler();
                // The lower-case language name selects the Groovy engine, and an empty file name
                // makes the sampler run the script text rather than a file.
                sampler.setScriptLanguage(OUTPUT_LANGUAGE_LOWER);
                // Ensure script source shows as Text (not File) in the UI
                sampler.setFilename("");
                sampler.setScript(codeToInsert);
                
                // Build name: "[Load Magic - Suzy] <target base name>" for auto-insert,
                // otherwise "[Load Magic - Suzy] - [mode] - timestamp"
                String samplerName;
                // Targeted inserts reuse the target's base name: a target named "Login", or a
                // generated one named with the prefix plus "Login v2", both give the prefix plus "
                // Login", which versioning then numbers. Other inserts get the prefix, the
                // lower-cased mode in brackets and a local timestamp of two-digit year, month,
                // day, hours, minutes and seconds.
                if (autoInsertTarget && siblingNode != null) {
                    // When inserting next to the target, use same name as original script (without vN suffix)
                    String originalName = extractBaseNameFromDcaiScript(nodeName(siblingNode));
                    samplerName = LOAD_MAGIC_SUZY_PREFIX + " " + originalName;
                } else {
                    String modeName = (mode != null ? mode : "generate");
                    String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMdd-HH:mm:ss"));
                    samplerName = LOAD_MAGIC_SUZY_PREFIX + " - [" + modeName.toLowerCase() + "] - " + timestamp;
                }
                
                // Only auto-inserts get a vN suffix
                if (autoInsertTarget) {
                    // Only targeted inserts get the " vN" suffix.
                    samplerName = handleVersioning(parent, samplerName);
                }
                
                sampler.setName(samplerName);

                // Ensure the new sampler is enabled by default
                sampler.setEnabled(true);
                try { log.info("[ScriptPanel] onInsert: created sampler '{}' with enabled={}", samplerName, sampler.isEnabled()); } catch (Exception ignore) {}

                // Ensure GUI class is set properly, then trigger TestBeanGUI configuration
                try {
                    // These properties name the generic TestBean GUI as the element's editor and
                    // the sampler class as its test class; failures are ignored so insertion
                    // continues.
                    sampler.setProperty("TestElement.gui_class", "org.apache.jmeter.testbeans.gui.TestBeanGUI");
                } catch (Throwable ignore) {}
                try { sampler.setProperty("TestElement.test_class", JSR223Sampler.class.getName()); } catch (Throwable ignore) {}

                // Insert
                JMeterTreeNode newNode;
                // addComponent appends at the end, then the node is moved to just after the
                // sibling. Example: children [A, S, B] with sibling S; after the append they are
                // [A, S, B, N], idx is 2, N is removed and reinserted at 2, giving [A, S, N, B].
                // The index is taken after the append, and removing N, the last child, does not
                // shift S.
                if (siblingNode != null) {
                    // Append, then move to the index right after the sibling
                    try { log.info("[ScriptPanel] onInsert: adding sampler as sibling after='{}' under parent='{}' codeLen={}", nodeName(siblingNode), nodeName(parent), codeToInsert.length()); } catch (Exception ignore) {}
                    newNode = model.addComponent(sampler, parent);
                    int idx = parent.getIndex(siblingNode) + 1;
                    if (idx < parent.getChildCount()) {
                        model.removeNodeFromParent(newNode);
                        model.insertNodeInto(newNode, parent, idx);
                    }
                } else {
                    try { log.info("[ScriptPanel] onInsert: adding sampler under parent='{}' codeLen={}", nodeName(parent), codeToInsert.length()); } catch (Exception ignore) {}
                    newNode = model.addComponent(sampler, parent);
                }

                // Ensure user object has our code and properties (TestBeanGUI respects these)
                try {
                    // Script, language and empty file name are written again on the node's own
                    // user object, through the setters and through the raw property keys, so the
                    // element in the tree carries them whatever addComponent did; nodeChanged then
                    // tells the tree to redraw the node.
                    Object uo = newNode.getUserObject();
                    if (uo instanceof JSR223Sampler) {
                        JSR223Sampler js = (JSR223Sampler) uo;
                        js.setScriptLanguage(OUTPUT_LANGUAGE_LOWER);
                        js.setFilename("");
                        js.setScript(codeToInsert);
                        // Redundant safety: ensure properties are present for serialization
                        try {
                            js.setProperty("script", codeToInsert);
                            js.setProperty("scriptLanguage", OUTPUT_LANGUAGE_LOWER);
                            js.setProperty("filename", "");
                        } catch (Throwable ignore2) {}
                        try { log.info("[ScriptPanel] onInsert: post-add restore: scriptLenNow={} propLen={}", (js.getScript()!=null?js.getScript().length():-1), (js.getProperty("script")!=null?js.getProperty("script").getStringValue().length():-1)); } catch (Exception ignore) {}

                        // Trigger GUI to refresh from this element
                        try { model.nodeChanged(newNode); } catch (Throwable ignore) {}
                    }
                } catch (Throwable ignore) {}

                // Select and reveal new node
                try {
                    // Selects the new node and scrolls to it; failures are ignored because the
                    // sampler is already in the tree.
                    JTree tree = gp.getMainFrame().getTree();
                    TreePath tp = new TreePath(model.getPathToRoot(newNode));
                    tree.setSelectionPath(tp);
                    tree.scrollPathToVisible(tp);
                } catch (Throwable ignore) {}

                try {
                    // never print full code to console
                    Object uo = newNode.getUserObject();
                    if (uo instanceof TestElement) {
                        TestElement te = (TestElement) uo;
                        log.info("[ScriptPanel] onInsert: new sampler '{}' enabled={}", te.getName(), te.isEnabled());
                    }
                } catch (Exception ignore) {}

                // Capture variables for use in lambda
                final boolean finalAutoInsert = autoInsertTarget;
                // Effectively final copies for the delayed task below.
                final JMeterTreeNode finalOriginalNode = siblingNode;
                final JMeterTreeNode finalParent = parent;
                final String finalSamplerName = samplerName;
                
                // Delay disabling logic to ensure the new AI generated script is properly added to the tree
                SwingUtilities.invokeLater(() -> {
                    // Queued once more so disabling and the confirmation dialog come after the
                    // tree changes above have been handled.
                    try {
                        Thread.sleep(100); // Small delay to ensure the tree model is fully updated
                        
                        // Only perform automatic disabling for Auto-Insert (Fix Mode), not manual inserts
                        if (finalAutoInsert) {
                            // The base passed is the prefix plus the target's base name;
                            // disableAllExistingVersions strips the prefix again, so each prefixed
                            // direct child of the parent with that base is disabled except the one
                            // with the new name. For a new "<prefix> Login v3", earlier v1 and v2
                            // are disabled. An original "Login" has no prefix and is not matched
                            // there, hence the separate disableOriginalSampler call.
                            try { log.info("[ScriptPanel] onInsert: AUTO-INSERT - disabling previous versions and original sampler"); } catch (Exception ignore) {}
                            // Disable existing AI generated scripts with the same base name
                            disableAllExistingVersions(finalParent, LOAD_MAGIC_SUZY_PREFIX + " " + (finalOriginalNode != null ? extractBaseNameFromDcaiScript(nodeName(finalOriginalNode)) : "Generated Script"), finalSamplerName);
                            
                            // Also disable the original sampler that was converted
                            if (finalOriginalNode != null) {
                                // The target itself is disabled so it stops running alongside the
                                // new sampler.
                                disableOriginalSampler(finalOriginalNode);
                            }
                        } else {
                            try { log.info("[ScriptPanel] onInsert: MANUAL-INSERT - skipping automatic disabling, user can decide"); } catch (Exception ignore) {}
                        }
                        // Manual inserts do NOT automatically disable anything - user can decide what to disable manually
                        
                        StringBuilder info = new StringBuilder();
                        // The message names the sibling when there is one, otherwise the parent,
                        // and reports the code length.
                        if (finalOriginalNode != null) {
                            info.append("Inserted '").append(finalSamplerName).append("' after '")
                                .append(nodeName(finalOriginalNode)).append("' (len=")
                                .append(codeToInsert.length()).append(")")
                                .append((usedFallbackFinal ? " [fallback]" : ""));
                        } else {
                            info.append("Inserted '").append(finalSamplerName).append("' under '")
                                .append(nodeName(finalParent)).append("' (len=")
                                .append(codeToInsert.length()).append(")")
                                .append((usedFallbackFinal ? " [fallback]" : ""));
                        }
                        
                        JOptionPane.showMessageDialog(this,
                                info.toString(),
                                "Inserted", JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception e) {
                        // If the delayed step throws, a shorter message is shown; disable steps
                        // before the failure may already have taken effect.
                        try { log.warn("[ScriptPanel] onInsert: error in delayed disable: {}", e.getMessage()); } catch (Exception ignore) {}
                        // Fallback to basic message
                        JOptionPane.showMessageDialog(this,
                                "Inserted '" + finalSamplerName + "' (len=" + codeToInsert.length() + ")" + (usedFallbackFinal ? " [fallback]" : ""),
                                "Inserted", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            } catch (Throwable ex) {
                // Any failure while changing the tree is shown in a dialog; the code stays in
                // lastGeneratedCode, so Insert can be pressed again.
                JOptionPane.showMessageDialog(this, "Insert failed: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Takes the first non-blank line, trimmed, cut to 60 characters plus an ellipsis when longer,
     * after "JSR223: ". A 70-character first line gives its first 60 characters and the ellipsis;
     * null or all-blank code gives "JSR223: Generated Script".
     */
    private static String buildSamplerNameFromCode(String code) {
        if (code == null) return "Generated Script";
        String firstLine = "";
        for (String line : code.split("\n")) { if (line != null && !line.trim().isEmpty()) { firstLine = line.trim(); break; } }
        if (firstLine.length() > 60) firstLine = firstLine.substring(0, 60) + "\u2026";
        if (firstLine.isEmpty()) firstLine = "Generated Script";
        return "JSR223: " + firstLine;
    }

    /**
     * Prefers the element's name, falls back to the node's toString when the name is empty, shows
     * "(root)" for null and "(node)" if reading fails; used in logs, messages and base-name
     * extraction, so it does not throw.
     */
    private static String nodeName(JMeterTreeNode n) {
        try {
            if (n == null) return "(root)";
            Object uo = n.getUserObject();
            if (uo instanceof TestElement) {
                String name = ((TestElement) uo).getName();
                return (name != null && !name.isEmpty()) ? name : n.toString();
            }
            return n.toString();
        } catch (Exception e) {
            return "(node)";
        }
    }

    /**
     * Find a sampler by its label/name in the tree
     */
    private JMeterTreeNode findSamplerByLabel(JMeterTreeNode root, String targetLabel) {
        // Depth first, parent before children, returning the first node whose element is a Sampler
        // with a name equal to the label, case-sensitive. Non-sampler nodes with that name are
        // passed over but their children are still searched. Any exception yields null, as if
        // nothing matched.
        try {
            if (root == null || targetLabel == null) return null;
            
            // Check if this node matches the target label
            Object uo = root.getUserObject();
            if (uo instanceof TestElement) {
                TestElement te = (TestElement) uo;
                if (te instanceof Sampler && 
                    targetLabel.equals(te.getName())) {
                    return root;
                }
            }
            
            // Recursively search children
            for (int i = 0; i < root.getChildCount(); i++) {
                JMeterTreeNode child = (JMeterTreeNode) root.getChildAt(i);
                JMeterTreeNode found = findSamplerByLabel(child, targetLabel);
                if (found != null) return found;
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handle versioning for AI generated script names.
     * Appends " vN" where N is one more than the highest existing version of the same base name
     * under the parent (v1 if none exists).
     */
    private String handleVersioning(JMeterTreeNode parent, String baseName) {
        // Example: for the prefix plus "Login" the base is "Login"; with children named the prefix
        // plus "Login v1" and the prefix plus "Login v4" the maximum is 4 and the result ends in "
        // v5". A null parent or any error gives " v1".
        try {
            if (parent == null) {
                return baseName + " v1";
            }

            // Find existing scripts with the same base name
            String targetBase = extractBaseNameFromDcaiScript(baseName);
            int highestVersion = findMaxExistingDcaiVersion(parent, targetBase);
            
            String out = baseName + " v" + (highestVersion + 1);
            try { log.info("[ScriptPanel] handleVersioning: found max existing version={}, using next version '{}'", highestVersion, out); } catch (Exception ignore) {}
            
            return out;
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] handleVersioning: error occurred, using fallback: {}", e.getMessage()); } catch (Exception ignore) {}
            return baseName + " v1";
        }
    }

    /**
     * Find the maximum existing version of the same base script in the parent node.
     * Returns 0 if no exact matching versions are found.
     */
    private int findMaxExistingDcaiVersion(JMeterTreeNode parent, String baseName) {
        // Only direct children of parent are scanned. A child counts when its base name equals
        // baseName exactly and it carries a version above 0, so an unnumbered original "Login" is
        // ignored while a hand-named "Login v2" without prefix still counts, since the prefix is
        // stripped only when present. An error stops the scan and returns the maximum found so
        // far.
        int max = 0;
        try {
            if (parent == null || baseName == null || baseName.isEmpty()) return 0;
            
            int childCount = parent.getChildCount();
            
            for (int i = 0; i < childCount; i++) {
                JMeterTreeNode child = (JMeterTreeNode) parent.getChildAt(i);
                if (child == null) continue;
                
                Object uo = child.getUserObject();
                if (uo instanceof TestElement) {
                    String name = ((TestElement) uo).getName();
                    if (name != null && !name.isEmpty()) {
                        String existingBase = extractBaseNameFromDcaiScript(name);
                        
                        // Only check for exact base name matching
                        if (baseName.equals(existingBase)) {
                            int v = extractVersionFromName(name);
                            if (v > 0) {
                                max = Math.max(max, v);
                                try { 
                                    log.info("[ScriptPanel] findMaxExistingDcaiVersion: found AI script '{}' with version {}", name, v); 
                                } catch (Exception ignore) {}
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] findMaxExistingDcaiVersion: error occurred: {}", e.getMessage()); } catch (Exception ignore) {}
        }
        return max;
    }
    
    /**
     * Extract the version number from the trailing " vN" suffix of a name (e.g., "base v2").
     * Returns 0 if no version is present.
     */
    private int extractVersionFromName(String name) {
        // A null name makes the matcher throw, which the catch turns into 0.
        try {
            // Takes the trailing " v<digits>" suffix that extractBaseNameFromDcaiScript strips, so
            // "Login v2 retry v5" gives 5, "Login v2 retry" gives 0, and "Loginv3" gives 0. A number
            // too large for int makes parseInt throw, which is caught and returns 0.
            Matcher m = Pattern.compile("\\s+v(\\d+)\\s*$").matcher(name);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
            return 0;
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] extractVersionFromName: error extracting version from '{}': {}", name, e.getMessage()); } catch (Exception ignore) {}
            return 0;
        }
    }
    
    /**
     * Extract the base name from an AI generated script name, removing the bracketed prefix
     * and a trailing version suffix.
     * Example: "Gemini - generate - 100945 v1" -> "Gemini - generate - 100945"
     */
    private String extractBaseNameFromDcaiScript(String name) {
        // Example: the prefix plus " Login v2" loses the prefix up to the first ']' and then "
        // v2", giving "Login". A name that is only a bracketed prefix keeps it, since nothing
        // follows the bracket. Names without a known prefix only lose the version, so "Login v2"
        // also gives "Login". A blank name or an empty result gives "Generated Script".
        try {
            if (name == null || name.trim().isEmpty()) return "Generated Script";
            
            String cleaned = name.trim();
            
            // Remove prefix up to the first closing bracket: [DCAI ...] or [Load Magic ...]
            if (cleaned.startsWith(LEGACY_PREFIX) || cleaned.startsWith(LOAD_MAGIC_PREFIX)) {
                int closeBracket = cleaned.indexOf(']');
                if (closeBracket != -1 && closeBracket + 1 < cleaned.length()) {
                    cleaned = cleaned.substring(closeBracket + 1).trim();
                }
            }
            
            // Remove version suffix: vN at the end
            cleaned = cleaned.replaceAll("\\s+v\\d+\\s*$", "").trim();
            
            // If after cleaning we have nothing meaningful, return fallback
            if (cleaned.isEmpty()) {
                cleaned = "Generated Script";
            }
            
            try { log.info("[ScriptPanel] extractBaseNameFromDcaiScript: '{}' -> '{}'", name, cleaned); } catch (Exception ignore) {}
            return cleaned;
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] extractBaseNameFromDcaiScript: error extracting base name from '{}': {}", name, e.getMessage()); } catch (Exception ignore) {}
            return "Generated Script";
        }
    }

    /**
     * Disable the original sampler that was converted.
     * This ensures only the new AI generated script is active.
     */
    private void disableOriginalSampler(JMeterTreeNode originalNode) {
        // Disables any test element, not only samplers, and asks the tree model to redraw the
        // node; a null node or any error is logged and ignored.
        try {
            if (originalNode == null) return;
            
            Object uo = originalNode.getUserObject();
            if (uo instanceof TestElement) {
                TestElement te = (TestElement) uo;
                String originalName = te.getName();
                
                // Disable the original sampler
                te.setEnabled(false);
                
                try {
                    // Force GUI update of the original node
                    GuiPackage gp = GuiPackage.getInstance();
                    if (gp != null) {
                        gp.getTreeModel().nodeChanged(originalNode);
                    }
                } catch (Exception ignore) {}
                
                try { log.info("[ScriptPanel] disableOriginalSampler: disabled original sampler '{}'", originalName); } catch (Exception ignore) {}
            }
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] disableOriginalSampler: error occurred: {}", e.getMessage()); } catch (Exception ignore) {}
        }
    }

    /**
     * Disable all existing AI generated scripts with the same base name in the parent node.
     * This ensures that when a new script is inserted, all previous versions are disabled.
     */
    private void disableAllExistingVersions(JMeterTreeNode parent, String baseName, String newSamplerName) {
        // Looks up the tree model for redraws; without GuiPackage nothing is disabled. The base
        // name is stripped again here, so callers may pass a full prefixed name or a bare base.
        try {
            GuiPackage gp = GuiPackage.getInstance();
            if (gp == null) {
                try { log.info("[ScriptPanel] disableAllExistingVersions: GuiPackage is null, skipping"); } catch (Exception ignore) {}
                return;
            }
            JMeterTreeModel model = gp.getTreeModel();
            String targetBase = extractBaseNameFromDcaiScript(baseName);
            
            try { log.info("[ScriptPanel] disableAllExistingVersions: starting with targetBase='{}', excluding '{}'", targetBase, newSamplerName); } catch (Exception ignore) {}
            
            disableMatchingAiScripts(parent, targetBase, newSamplerName, model);
            
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] disableAllExistingVersions: error occurred: {}", e.getMessage()); } catch (Exception ignore) {}
        }
    }
    
    /**
     * Disable the direct children of the parent that are AI generated scripts with the target base name.
     */
    private void disableMatchingAiScripts(JMeterTreeNode parent, String targetBase, String newSamplerName, JMeterTreeModel model) {
        // Only direct children are checked. A child is disabled when its name carries a generated
        // prefix, its base equals targetBase and its name differs from newSamplerName. A null name
        // fails the prefix check first, so the equals call below never sees null.
        try {
            if (parent == null || targetBase == null || targetBase.isEmpty()) return;
            
            for (int i = 0; i < parent.getChildCount(); i++) {
                JMeterTreeNode child = (JMeterTreeNode) parent.getChildAt(i);
                if (child == null) continue;
                Object uo = child.getUserObject();
                if (uo instanceof TestElement) {
                    TestElement te = (TestElement) uo;
                    String name = te.getName();
                    
                    // Only process if this is an AI generated script
                    if (isAiGeneratedSampler(name)) {
                        String nameBase = extractBaseNameFromDcaiScript(name);
                        
                        // If this matches our target base, disable it
                        if (targetBase.equals(nameBase)) {
                            // Don't disable the newly created sampler
                            if (name.equals(newSamplerName)) {
                                try { log.info("[ScriptPanel] disableMatchingAiScripts: skipping newly created sampler '{}'", name); } catch (Exception ignore) {}
                                continue;
                            }
                            
                            try { log.info("[ScriptPanel] disableMatchingAiScripts: disabling '{}', currently enabled={}", name, te.isEnabled()); } catch (Exception ignore) {}
                            
                            te.setEnabled(false);
                            
                            // Force node update
                            try { model.nodeChanged(child); } catch (Exception ignore) {}
                            
                            try { log.info("[ScriptPanel] disableMatchingAiScripts: disabled '{}', now enabled={}", name, te.isEnabled()); } catch (Exception ignore) {}
                        }
                    }
                }
            }
        } catch (Exception e) {
            try { log.warn("[ScriptPanel] disableMatchingAiScripts: error occurred: {}", e.getMessage()); } catch (Exception ignore) {}
        }
    }
    
    /**
     * Check if a sampler name indicates it's an AI generated script (Load Magic or legacy DCAI).
     */
    private boolean isAiGeneratedSampler(String name) {
        // Case-sensitive and anchored at the start, so a leading space prevents a match.
        return name != null && (
            name.startsWith(LOAD_MAGIC_PREFIX) ||  // Check for Load Magic prefix first
            name.startsWith(LEGACY_PREFIX)        // Check for legacy DCAI prefix
        );
    }
    
    /**
     * Find a sampler by its exact name in the tree structure.
     */
    private JMeterTreeNode findSamplerByName(JMeterTreeNode root, String targetName) {
        // Matches the same way as findSamplerByLabel: depth first, Samplers only, exact
        // case-sensitive name, first hit wins, null on any exception.
        try {
            if (root == null || targetName == null) return null;
            
            // Check if this node matches the target name
            Object uo = root.getUserObject();
            if (uo instanceof TestElement) {
                TestElement te = (TestElement) uo;
                if (te instanceof Sampler && 
                    targetName.equals(te.getName())) {
                    return root;
                }
            }
            
            // Recursively search children
            for (int i = 0; i < root.getChildCount(); i++) {
                JMeterTreeNode child = (JMeterTreeNode) root.getChildAt(i);
                JMeterTreeNode found = findSamplerByName(child, targetName);
                if (found != null) return found;
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only Convert mode needs an input script; Fix runs even with none. inputScript must be
     * non-null, as callers pass trimmed text, and the modal dialog means this must run on the
     * event thread.
     */
    private boolean ensureConvertInputPresent(String mode, String inputScript) {
        if ("Convert".equalsIgnoreCase(mode) && inputScript.isEmpty()) {
            setStatus("Enter input script for Convert", Color.ORANGE);
            JOptionPane.showMessageDialog(this,
                    "Please add the script you want to convert before submitting.",
                    "Input Script Required",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Wraps the fragment in html and body tags and queues the update, so any thread may call it;
     * updates run in the order queued, so the last call wins.
     */
    private void setOutputHtml(String html) {
        SwingUtilities.invokeLater(() -> outputPane.setText("<html><body>" + html + "</body></html>"));
    }

    /**
     * Queued for the same reason as setOutputHtml; text and color change together in one task.
     */
    private void setStatus(String text, Color c) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(text);
            statusLabel.setForeground(c);
        });
    }

    // Extract first fenced code block from AI reply
    private static String extractFirstCodeBlock(String text) {
        // Returns the first fenced block whatever its language tag.
        return CodeExtractionUtils.extractFirstCodeBlock(text);
    }

    /**
     * Extract the best code block, prioritizing language-specific blocks
     */
    private static String extractBestCodeBlock(String text, String preferredLanguage) {
        // Leaves the ranking of blocks to CodeExtractionUtils.
        return CodeExtractionUtils.extractBestCodeBlock(text, preferredLanguage);
    }

    // Extract first code block from the output pane HTML
    private static String extractFirstCodeBlockFromHtml(String html) {
        // Matches the exact, case-sensitive tag pair written by onRun and markdownToHtml and
        // returns only the first block. The content is still HTML-escaped: "<pre><code>a &lt;
        // b</code></pre>" yields "a &lt; b".
        if (html == null) return null;
        String startTag = "<pre><code>";
        int i = html.indexOf(startTag);
        if (i < 0) return null;
        int j = html.indexOf("</code></pre>", i);
        if (j <= i) return null;
        return html.substring(i + startTag.length(), j);
    }

    private static String extractPlainTextFromHtml(String html) {
        if (html == null) return "";
        // Line breaks become newlines before tags are removed, so "a<br/>b <b>c</b>" becomes "a",
        // a newline, then "b c". Entities are decoded last; null gives "".
        String t = html.replaceAll("(?is)<br\\s*/?>", "\n");
        t = t.replaceAll("(?is)<[^>]+>", "");
        return htmlUnescape(t);
    }

    /**
     * MinimalPromptBuilder's extraction gets the first try; a blank result falls through to the
     * line-based heuristic.
     */
    private static String heuristicExtractCode(String reply) {
        // First try the centralized extraction in MinimalPromptBuilder
        String code = MinimalPromptBuilder.extractCodeFromResponse(reply);
        if (code != null && !code.trim().isEmpty()) {
            return code;
        }
        
        // If that fails, try our heuristic extraction
        return heuristicExtractCodeHelper(reply);
    }

    private static String heuristicExtractCodeHelper(String reply) {
        // Null or blank replies give null without trying the fallback.
        if (reply == null) return null;
        String text = reply.trim();
        if (text.isEmpty()) return null;
        
        // Collect lines from the first code-like line until explanatory text follows
        String[] lines = text.split("\n");
        // Scans the lines once. The section opens at the first line with a strong marker, such as
        // an import, a def, a binding like vars. or log., a try block or LocalDateTime; lines
        // before it are dropped.
        StringBuilder codeBuffer = new StringBuilder();
        boolean inCodeSection = false;
        int codeLineCount = 0;
        int consecutiveNonCodeLines = 0;
        
        for (String line : lines) {
            String trimmed = line.trim();
            
            // Start code section if we see any typical code pattern
            if (!inCodeSection && (
                trimmed.startsWith("import ") ||
                trimmed.startsWith("def ") ||
                trimmed.contains("vars.") ||
                trimmed.contains("prev.") ||
                trimmed.contains("log.") ||
                trimmed.contains("try {") ||
                trimmed.contains("LocalDateTime")
            )) {
                inCodeSection = true;
            }
            
            if (inCodeSection) {
                // Detect if this looks like code (more inclusive detection)
                boolean looksLikeCode = trimmed.startsWith("import ") ||
                                     trimmed.startsWith("def ") ||
                                     trimmed.contains("vars.") ||
                                     trimmed.contains("prev.") ||
                                     trimmed.contains("log.") ||
                                     trimmed.contains("sampler.") ||
                                     trimmed.contains("ctx.") ||
                                     trimmed.contains("props.") ||
                                     trimmed.matches(".*[{}();].*") ||
                                     trimmed.matches(".*\\w+\\s*=\\s*.*") ||
                                     // Additional patterns for better code detection
                                     trimmed.contains("LocalDateTime") ||
                                     trimmed.contains("String.valueOf") ||
                                     trimmed.contains("padLeft") ||
                                     trimmed.contains("Math.random") ||
                                     trimmed.contains("intValue") ||
                                     trimmed.contains("toString") ||
                                     trimmed.contains("} catch") ||
                                     trimmed.contains("} finally") ||
                                     trimmed.contains("prev.set") ||
                                     trimmed.contains("log.error") ||
                                     trimmed.contains("log.info") ||
                                     trimmed.matches(".*\\[.*") ||  // Array start
                                     trimmed.matches(".*\\].*") ||  // Array end
                                     trimmed.matches(".*,.*") ||    // Array elements
                                     trimmed.matches("\".*\"") ||   // String literals
                                     trimmed.matches("'.*'") ||     // Single quoted strings
                                     trimmed.contains("ThreadLocalRandom") ||
                                     trimmed.contains("nextInt") ||
                                     trimmed.contains("size()") ||
                                     trimmed.contains("put(") ||
                                     trimmed.contains("get(") ||
                                     trimmed.matches(".*\\w+\\s*\\[.*\\].*") || // Array access
                                     trimmed.matches(".*\\w+\\s*\\(.*\\).*");   // Method calls
                
                // Code lines raise codeLineCount and reset the run of non-code lines; blank lines
                // do neither. Every line in the section is appended, including the one that ends
                // it, because the stop test runs after the append.
                if (looksLikeCode) {
                    codeLineCount++;
                    consecutiveNonCodeLines = 0;
                } else if (!trimmed.isEmpty()) {
                    // Count non-empty non-code lines as potential end of code
                    consecutiveNonCodeLines++;
                }
                
                codeBuffer.append(line).append("\n");
                
                // The stop rule tightens as more code is seen. Up to 5 code lines, five non-blank
                // non-code lines in a row end the section. From 6 to 10, a line starting with an
                // explanation phrase ends it. Above 10, "##" headings and "---" rules end it too.
                // So with 3 code lines a following "Note:" line does not stop the scan.
                boolean stop;
                if (codeLineCount > 10) {
                    stop = trimmed.toLowerCase().startsWith("this script") ||
                           trimmed.toLowerCase().startsWith("the script") ||
                           trimmed.toLowerCase().startsWith("note:") ||
                           trimmed.toLowerCase().startsWith("explanation:") ||
                           trimmed.toLowerCase().startsWith("the code") ||
                           trimmed.toLowerCase().startsWith("here's") ||
                           trimmed.toLowerCase().startsWith("fixed script") ||
                           trimmed.toLowerCase().startsWith("##") ||
                           trimmed.toLowerCase().startsWith("---");
                } else if (codeLineCount > 5) {
                    stop = trimmed.toLowerCase().startsWith("this script") ||
                           trimmed.toLowerCase().startsWith("the script") ||
                           trimmed.toLowerCase().startsWith("note:") ||
                           trimmed.toLowerCase().startsWith("explanation:") ||
                           trimmed.toLowerCase().startsWith("the code") ||
                           trimmed.toLowerCase().startsWith("here's") ||
                           trimmed.toLowerCase().startsWith("fixed script");
                } else {
                    // Little code seen so far: stop after several non-code lines in a row
                    stop = consecutiveNonCodeLines >= 5;
                }
                if (stop) {
                    break;
                }
            }
        }
        
        String extracted = codeBuffer.toString().trim();
        // Results of 50 characters or fewer are dropped in favour of
        // extractCompleteScriptFallback, which scans the untrimmed reply again.
        if (!extracted.isEmpty() && extracted.length() > 50) {
            log.info("[ScriptPanel] Heuristic extraction: {} code lines, {} total chars", codeLineCount, extracted.length());
            return extracted; // Return extracted content even if no fenced block
        }
        
        // If no clear code block found, try to find any substantial code-like content
        return extractCompleteScriptFallback(reply);
    }
    
    /**
     * Fallback extraction that tries to find the complete script.
     * This helps when the AI response doesn't have proper code fences.
     */
    private static String extractCompleteScriptFallback(String reply) {
        // Starts at the first line with a script marker, this list also accepting
        // ThreadLocalRandom, and copies lines until an explanation phrase, a "##" heading, a "---"
        // rule or a fence line; the stopping line is not kept. Results of 50 characters or fewer
        // give null.
        if (reply == null) return null;
        
        String[] lines = reply.split("\n");
        StringBuilder script = new StringBuilder();
        boolean inScript = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            
            // Look for script start patterns
            if (!inScript && (
                trimmed.startsWith("import ") ||
                trimmed.startsWith("def ") ||
                trimmed.contains("vars.") ||
                trimmed.contains("prev.") ||
                trimmed.contains("log.") ||
                trimmed.contains("ThreadLocalRandom") ||
                trimmed.contains("LocalDateTime")
            )) {
                inScript = true;
            }
            
            if (inScript) {
                // Look for script end patterns
                if (trimmed.toLowerCase().startsWith("this script") ||
                    trimmed.toLowerCase().startsWith("the script") ||
                    trimmed.toLowerCase().startsWith("note:") ||
                    trimmed.toLowerCase().startsWith("explanation:") ||
                    trimmed.toLowerCase().startsWith("the code") ||
                    trimmed.toLowerCase().startsWith("here's") ||
                    trimmed.toLowerCase().startsWith("fixed script") ||
                    trimmed.toLowerCase().startsWith("##") ||
                    trimmed.toLowerCase().startsWith("---") ||
                    trimmed.startsWith("```")) {
                    break;
                }
                
                script.append(line).append("\n");
            }
        }
        
        String result = script.toString().trim();
        if (!result.isEmpty() && result.length() > 50) {
            log.info("[ScriptPanel] Fallback extraction: {} chars", result.length());
            return result;
        }
        
        return null;
    }

    /**
     * Code extraction that tries multiple strategies to find code from AI responses.
     * This is a fallback method that can be called if the primary extraction fails.
     */
    private static String enhancedCodeExtraction(String reply, String language) {
        // Four strategies in order, returning the first usable result: a ranked code block, a raw
        // fence marker, text after a known lead-in phrase, and a run of code-like lines.
        if (reply == null) return null;
        
        // Strategy 1: Look for code blocks with language-specific extraction
        String result = extractBestCodeBlock(reply, language);
        if (result != null && !result.trim().isEmpty()) {
            log.info("[ScriptPanel] Enhanced extraction found best code block for language '{}', len={}", language, result.length());
            return result;
        }
        
        // Strategy 2: Look for any code block markers
        String[] markers = {"```groovy", "```java", "```javascript", "```", "```code"};
        // The first marker in list order found in the reply wins, and its content runs to the next
        // fence. With the bare fence marker, a language tag such as "python" stays as the first
        // line; sanitizeCode later drops only "groovy" or "java".
        for (String marker : markers) {
            int start = reply.indexOf(marker);
            if (start >= 0) {
                int end = reply.indexOf("```", start + marker.length());
                if (end > start) {
                    result = reply.substring(start + marker.length(), end).trim();
                    if (!result.isEmpty()) {
                        log.info("[ScriptPanel] Enhanced extraction found code with marker '{}', len={}", marker, result.length());
                        return result;
                    }
                }
            }
        }
        
        // Strategy 3: Take text after a known start phrase up to the first known end phrase
        String[] startPatterns = {"Here's the fixed script:", "Fixed script:", "Here's the corrected code:", "Corrected code:",
                "import java.time.LocalDateTime"};
        String[] endPatterns = {"```", "---", "##", "**Note:", "Note:", "Explanation:", "This script", "The script", "Here's"};
        // Lead-in phrases are matched ignoring case. The text after the phrase, the phrase
        // excluded, runs to the earliest end phrase; with an end it must exceed 20 characters,
        // without one 50. "Fixed script: def x = 1; vars.put('a', x)" followed by a "Note: done"
        // line gives "def x = 1; vars.put('a', x)". For the import lead-in the import text itself
        // is cut off.
        for (String startPattern : startPatterns) {
            int start = reply.toLowerCase().indexOf(startPattern.toLowerCase());
            if (start >= 0) {
                String after = reply.substring(start + startPattern.length());
                int end = Integer.MAX_VALUE;
                for (String endPattern : endPatterns) {
                    int idx = after.toLowerCase().indexOf(endPattern.toLowerCase());
                    if (idx >= 0 && idx < end) {
                        end = idx;
                    }
                }
                if (end < Integer.MAX_VALUE) {
                    result = after.substring(0, end).trim();
                    if (!result.isEmpty() && result.length() > 20) {
                        log.info("[ScriptPanel] Enhanced extraction found code with start pattern '{}', len={}", startPattern, result.length());
                        return result;
                    }
                } else {
                    result = after.trim();
                    if (!result.isEmpty() && result.length() > 50) {
                        log.info("[ScriptPanel] Enhanced extraction found code with start pattern '{}' (no end), len={}", startPattern, result.length());
                        return result;
                    }
                }
            }
        }
        
        // Strategy 4: Look for lines that look like code (contain common patterns)
        String[] lines = reply.split("\n");
        // Blank lines are skipped and not kept. Collection starts at the first code-like line;
        // later non-code lines are kept too, and a non-code line starting with "this", "the
        // script", "note:" or "explanation:" ends the run after being appended.
        StringBuilder codeLines = new StringBuilder();
        int codeLineCount = 0;
        boolean foundCode = false;
        
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            
            // Check if this line looks like code
            boolean looksLikeCode = trimmed.startsWith("import ") ||
                                 trimmed.startsWith("def ") ||
                                 trimmed.contains("vars.") ||
                                 trimmed.contains("prev.") ||
                                 trimmed.contains("log.") ||
                                 trimmed.contains("sampler.") ||
                                 trimmed.contains("ctx.") ||
                                 trimmed.contains("props.") ||
                                 trimmed.matches(".*[{}();].*") ||
                                 trimmed.matches(".*\\w+\\s*=\\s*.*"); // variable assignment
            
            if (looksLikeCode) {
                foundCode = true;
                codeLineCount++;
            }
            
            if (foundCode) {
                codeLines.append(line).append("\n");
                
                // Stop if we hit explanatory text
                if (!looksLikeCode && codeLineCount > 0) {
                    if (trimmed.toLowerCase().startsWith("this") ||
                        trimmed.toLowerCase().startsWith("the script") ||
                        trimmed.toLowerCase().startsWith("note:") ||
                        trimmed.toLowerCase().startsWith("explanation:")) {
                        break;
                    }
                }
            }
        }
        
        result = codeLines.toString().trim();
        // The run must exceed 50 characters, otherwise null.
        if (!result.isEmpty() && result.length() > 50) {
            log.info("[ScriptPanel] Enhanced extraction found {} lines of code-like content, len={}", codeLineCount, result.length());
            return result;
        }
        
        return null;
    }

    /**
     * Newlines and carriage returns become spaces so one log record stays on one line. With max 5,
     * "ab\ncdefg" gives "ab cd...".
     */
    private static String sampleForLog(String s, int max) {
        if (s == null) return "<null>";
        if (s.length() <= max) return s.replace('\n', ' ').replace('\r', ' ');
        String head = s.substring(0, max);
        return head.replace('\n', ' ').replace('\r', ' ') + "...";
    }

    /**
     * Escapes first, so HTML in the reply shows as text. Fenced blocks become <pre><code> before
     * newlines are converted, so line breaks inside blocks also become <br/> and a fence's
     * language tag stays in the block. "Hi **x**\n\nok" becomes "Hi <b>x</b><br/><br/>ok".
     */
    private static String markdownToHtml(String text) {
        if (text == null) return "";
        String html = escape(text);
        html = html.replaceAll("```([\\s\\S]*?)```", "<pre><code>$1</code></pre>");
        html = html.replaceAll("\n\n", "<br/><br/>");
        html = html.replaceAll("\n", "<br/>");
        html = html.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>");
        return html;
    }

    private static String escape(String s) {
        // '&' is replaced first, so "<" becomes "&lt;" and not "&amp;lt;". Quotes are left as they
        // are, which is enough for element text but not for attribute values.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Null maps to "", so callers only test for emptiness.
     */
    private static String htmlUnescape(String s) {
        if (s == null) return "";
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<", which reverses
        // escape() exactly.
        return s.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Builds language-aware background text describing the JMeter scripting environment
     * for the selected language.
     */
    private static String buildBackgroundForLanguage(String selectedLanguage) {
        // The language name is trimmed and lower-cased; "groovy" and "jsr223" share one section,
        // "jexl", "jexl2" and "jexl3" another, and an unknown or null name gets a generic line.
        // Every branch ends in a newline and one more is appended, so the text ends with a blank
        // line.
        String lang = selectedLanguage == null ? "" : selectedLanguage.trim().toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append("You are generating code to run inside Apache JMeter.\n\n");
        sb.append("General requirements:\n");
        sb.append("- Thread-safety: no static mutable state, no global singletons.\n");
        sb.append("- Deterministic output: no sleeps/random unless asked.\n");
        sb.append("- I/O: don\u2019t write files or network unless asked.\n");
        sb.append("- Output \u2018code only\u2019 (no commentary), formatted for direct paste.\n");
        sb.append("- Include appropriate import statements for the selected language (see below).\n\n");

        if ("groovy".equals(lang) || "jsr223".equals(lang)) {
            sb.append("Environment facts (Groovy / JSR223):\n");
            sb.append("- Context bindings: log, ctx, vars, props, prev (SampleResult), sampler, OUT.\n");
            sb.append("- Access variables via vars.get(\"name\") / vars.put(\"name\", \"value\"); avoid ${var} expansions.\n");
            sb.append("- Prefer Groovy (JSR223) for performance (compiled and cached).\n");
            sb.append("- Read response: prev.getResponseDataAsString(); headers: prev.getResponseHeaders(); code: prev.getResponseCode();\n");
            sb.append("- Thread-safety: no static mutable fields; keep state local to the script.\n");
            sb.append("- Logging: use log.info/log.debug instead of println/System.out.\n");
            sb.append("- Return: scripts typically don\u2019t need an explicit return; to expose values, use vars.put(\"var\", \"value\").\n");
            sb.append("- JSON/XML helpers: prefer groovy.json.JsonSlurper and groovy.xml.XmlSlurper; avoid external libs unless asked.\n");
            sb.append("- Date/time: prefer java.time.* APIs; avoid new Date().toGMTString().\n");
            sb.append("- Encoding: for bytes use prev.getResponseData(); for text use prev.getResponseDataAsString().\n");
            sb.append("- Imports: include only what you use; prefer JDK + Groovy stdlib.\n");
        } else if ("beanshell".equals(lang)) {
            sb.append("Environment facts (BeanShell):\n");
            sb.append("- log, ctx, vars, props, prev, sampler, OUT are available.\n");
            sb.append("- BeanShell is legacy; consider Groovy for performance.\n");
            sb.append("- Imports: include necessary imports at the top if non-default classes are used.\n");
        } else if ("jexl".equals(lang) || "jexl2".equals(lang) || "jexl3".equals(lang)) {
            sb.append("Environment facts (JEXL):\n");
            sb.append("- Use ${__jexl3(...)} or ${__jexl2(...)}; can access log, ctx, vars, props, sampler, sampleResult.\n");
            sb.append("- Imports: not applicable; return a single expression.\n");
        } else if ("java".equals(lang)) {
            sb.append("Environment facts (Java Request):\n");
            sb.append("- Implement JavaSamplerClient; used by the \u2018Java Request\u2019 sampler.\n");
            sb.append("- Imports: include all required imports (e.g., java.util.*, org.apache.jmeter.*) so the class compiles standalone.\n");
        } else {
            sb.append("Environment facts:\n");
            sb.append("- log, ctx, vars, props may be available depending on language.\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Remove a leading language tag like "groovy" or "java" if the model emitted one
     * without or outside a code fence, normalize the text (NFKC), strip invisible characters
     * and normalize line endings.
     */
    private static String sanitizeCode(String code) {
        // Null gives "". The first line is dropped only when it is exactly "groovy" or "java",
        // ignoring case and surrounding spaces, and a newline follows it at an index above 0:
        // "groovy\nprintln 1" becomes "println 1", while a one-line "groovy" is kept. NFKC folds
        // compatibility forms such as full-width letters into plain ones; a failure keeps the text
        // as it was.
        if (code == null) return "";
        String s = code;
        int nl = s.indexOf('\n');
        if (nl > 0) {
            String firstLine = s.substring(0, nl).trim();
            if (firstLine.equalsIgnoreCase("groovy") || firstLine.equalsIgnoreCase("java")) {
                s = s.substring(nl + 1);
            }
        }
        try {
            s = Normalizer.normalize(s, Normalizer.Form.NFKC);
        } catch (Exception ignore) {}
        // Three Unicode space variants become ordinary spaces and four zero-width or format
        // characters are deleted, so the code carries none of these invisible characters.
        s = s.replace('\u00A0', ' ')
             .replace('\u2007', ' ')
             .replace('\u202F', ' ')
             .replace("\u200B", "")
             .replace("\u200C", "")
             .replace("\u200D", "")
             .replace("\uFEFF", "");
        // A tag that only names a character by its escape, such as "<uFFFD>" (with or without a
        // backslash before the u), is removed too. Code between a '<' and a '>' is left alone.
        s = s.replaceAll("(?i)<\\\\?uff[0-9a-f]{2}>", "");
        // CRLF is replaced before a lone CR, so a Windows line end becomes one newline, not two;
        // the result is then trimmed.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        s = s.trim();
        return s;
    }
    
    /**
     * Language-specific code sanitization
     */
    private static String sanitizeCodeForLanguage(String code, String language) {
        // The language only picks a switch branch and neither branch adds anything, so the result
        // equals sanitizeCode(code) for any language.
        String lang = language == null ? "" : language.trim().toLowerCase();
        
        // First apply general sanitization
        String sanitized = sanitizeCode(code);
        
        // No extra cleaning for any language
        switch (lang) {
            case "groovy":
                break;
            default:
                break;
        }
        
        return sanitized;
    }

    /**
     * Applies current Look&Feel-aware styles to the output pane so HTML matches theme.
     */
    public void applyLookAndFeelStyles() {
        // Public so it can be rerun after a look-and-feel change. The work is queued on the event
        // thread, and a pane that is not yet displayable is left unstyled.
        SwingUtilities.invokeLater(() -> {
            if (outputPane == null || !outputPane.isDisplayable()) {
                return;
            }
            try {
                HTMLEditorKit kit = new HTMLEditorKit();
                // The rules go to the pane's own document, not to the kit's style sheet, which
                // every HTML view in the application shares.
                StyleSheet css = new StyleSheet();
                // Missing UI defaults fall back to generic family names and, for colors, to panel
                // and label defaults, then to colorToHex's own default.
                String labelFont = UIManager.getFont("Label.font") != null
                        ? UIManager.getFont("Label.font").getFamily() : "Sans-Serif";
                Color bg = UIManager.getColor("EditorPane.background");
                Color fg = UIManager.getColor("EditorPane.foreground");
                if (bg == null) bg = UIManager.getColor("Panel.background");
                if (fg == null) fg = UIManager.getColor("Label.foreground");
                String bgHex = colorToHex(bg);
                String fgHex = colorToHex(fg);
                css.addRule("body { background: " + bgHex + "; color: " + fgHex + "; font-family: '" + labelFont + "', Sans-Serif; font-size: 12px; margin: 8px; }");
                String codeFont = UIManager.getFont("TextArea.font") != null
                        ? UIManager.getFont("TextArea.font").getFamily() : "Monospaced";
                css.addRule("code, pre { font-family: '" + codeFont + "', Monospaced; }");
                css.addRule("a { color: " + fgHex + "; }");
                // The style sheet is added only after the kit is installed, because installing a
                // kit gives the pane the new HTMLDocument whose style sheet is extended.
                outputPane.setEditorKit(kit);
                ((HTMLDocument) outputPane.getDocument()).getStyleSheet().addStyleSheet(css);
                outputPane.setText(outputPane.getText());
            } catch (NullPointerException ex) {
                // Ignore NPE from HTMLEditorKit during L&F changes
                log.debug("Ignoring NPE during L&F transition in ScriptPanel: {}", ex.getMessage());
            }
        });
    }

    private static String colorToHex(Color c) {
        if (c == null) return "#333333";
        // Alpha is dropped; Color(255, 128, 0) gives "#ff8000".
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
