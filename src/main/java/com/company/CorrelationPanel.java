/*
 * Shows the steps and results of a correlation workflow in a JMeter GUI panel as themed HTML
 * message cards, and starts that workflow from a button or from other classes. All appends are
 * queued to the Swing event thread, where they insert a card before the closing body tag of an
 * HTML buffer, add a plain-text twin to a second buffer, and re-render the whole document. The
 * constructor stores itself in a static field, and the static helpers reach the panel through it.
 * runCorrelation runs on a worker thread: it checks for a visualizer node, selects it in the test
 * tree, turns on auto-fixing with up to three tries, then fires the JMeter start action on the
 * event thread. Theme colours and fonts are read from the Look and Feel once, before the
 * stylesheet is built, and feed both the CSS and the inline styles of raw-response blocks.
 */
package com.company;

import com.company.utils.SafeEditorPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CorrelationPanel - A dedicated panel for displaying correlation candidates,
 * Carrie's correlation reports, and other correlation-related information.
 */
public class CorrelationPanel extends JPanel {

    /**
     * Shared by all instances; the messages begin with a bracketed class tag so this panel's lines
     * can be filtered in the JMeter log.
     */
    private static final Logger log = LogManager.getLogger(CorrelationPanel.class);
    /**
     * Read once, when the class loads, from the system property dcai.verbose.debug.
     * Boolean.parseBoolean gives true only for "true" in any letter case, so any other value or a
     * missing property keeps the extra info-level tracing off.
     */
    private static final boolean VERBOSE_DEBUG = Boolean.parseBoolean(
            System.getProperty("dcai.verbose.debug", "false"));

    /**
     * Holds the rendered HTML. Every append replaces its whole text with htmlContent, so the
     * document is parsed again in full each time and the cost grows with the number of messages.
     */
    private final SafeEditorPane displayPane;
    private final JScrollPane scrollPane;
    private final JLabel statusLabel;
    /**
     * The complete HTML document being shown, from the opening html tag to the closing one. New
     * cards are inserted just before the last closing body tag so the document stays well formed.
     * It is changed only inside invokeLater blocks or in the constructor.
     */
    private final StringBuilder htmlContent = new StringBuilder();
    /**
     * Plain-text twin of htmlContent that the Copy button reads. Each card adds a "--- title ---"
     * line, the body without tags, and a blank line. Both reset methods empty it together with
     * htmlContent.
     */
    private final StringBuilder plainTextContent = new StringBuilder();
    /**
     * The panel built most recently, published through a volatile field so worker threads see it.
     * If no panel has been built yet, it is null and the static helpers only log a warning.
     */
    private static volatile CorrelationPanel instance;

    /** Fix button, hidden until showFixButton() is called */
    private JButton fixButton;
    /**
     * Shown by showCancelLoopButton(true). Its click handler disables it and changes its label,
     * and it stays that way until the next show call sets it back.
     */
    private JButton cancelLoopButton;

    // Theme colors (initialized from Look & Feel)
    private String bgHex = "#fafafa";
    /**
     * These defaults stay in force when the Look and Feel gives no value for a key, or when
     * reading the theme throws.
     */
    private String fgHex = "#333333";
    private String msgBgHex = "#ffffff";
    private String borderHex = "#e0e0e0";
    private String codeBgHex = "#f5f5f5";
    private String fontFamily = "Sans-Serif";
    /**
     * Taken from Font.getSize, which is an integer point size, and written into CSS with a pt
     * unit, so the HTML text matches the size of the Swing text areas.
     */
    private int fontSizePt = 12;

    /**
     * Build CSS styles using theme colors from the current Look & Feel
     */
    private String buildCssStyles() {
        // Builds the stylesheet from the current theme fields. It has to run after
        // initThemeColors, or the hard-coded defaults end up in the CSS. The result is used twice:
        // as a rule on the editor kit and in the style tag of every document that the reset
        // methods build. The type classes (success, error, info, warning) only add a coloured left
        // border to a card.
        return "body { " +
            "font-family: '" + fontFamily + "', Sans-Serif; " +
            "font-size: " + fontSizePt + "pt; " +
            "margin: 8px; " +
            "background: " + bgHex + "; " +
            "color: " + fgHex + "; " +
        "}" +
        ".message { " +
            "margin: 8px 0; " +
            "padding: 8px; " +
            "border-radius: 6px; " +
            "background: " + msgBgHex + "; " +
            "border: 1px solid " + borderHex + "; " +
        "}" +
        ".message-header { " +
            "display: flex; " +
            "align-items: center; " +
            "font-weight: bold; " +
            "color: " + fgHex + "; " +
            "margin-bottom: 4px; " +
        "}" +
        ".avatar { " +
            "width: 24px; " +
            "height: 24px; " +
            "border-radius: 12px; " +
            "margin-right: 8px; " +
            "vertical-align: middle; " +
        "}" +
        ".assessment { " +
            "padding: 6px 10px; border-radius: 4px; margin-bottom: 8px; font-weight: bold; " +
        "}" +
        ".assessment.correlation { " +
            "background: #fff3e0; border-left: 3px solid #ff9800; color: #e65100; " +
        "}" +
        ".assessment.not-correlation { " +
            "background: #e8f5e9; border-left: 3px solid #4caf50; color: #2e7d32; " +
        "}" +
        ".assessment.error { " +
            "background: #ffebee; border-left: 3px solid #f44336; color: #c62828; " +
        "}" +
        ".message-body { " +
            "color: " + fgHex + "; " +
            "line-height: 1.4; " +
        "}" +
        ".success { border-left: 3px solid #4caf50; }" +
        ".error { border-left: 3px solid #f44336; }" +
        ".info { border-left: 3px solid #2196f3; }" +
        ".warning { border-left: 3px solid #ff9800; }" +
        "code { background: " + codeBgHex + "; padding: 2px 4px; " +
            "border-radius: 3px; font-family: Monospaced, monospace; }" +
        "pre { background: " + codeBgHex + "; padding: 8px; " +
            "border-radius: 4px; overflow-x: auto; " +
            "font-family: Monospaced, monospace; " +
            "white-space: pre-wrap; word-break: break-word; }" +
        ".placeholder { color: " + fgHex + "; opacity: 0.6; text-align: center; padding: 40px 20px; }";
    }

    /**
     * The order of steps matters. Theme colours come first, because the stylesheet is built from
     * them. The buffer is filled before the first setText, so the placeholder shows at once. The
     * final fields are assigned here only once.
     */
    public CorrelationPanel() {
        super(new BorderLayout(0, 4));
        setBorder(new EmptyBorder(8, 8, 8, 8));
        // Assigned before any child component exists, so a static call that arrives during
        // construction already finds this panel.
        instance = this;

        // Initialize theme colors from current L&F
        initThemeColors();

        // Header panel with title and buttons
        JPanel headerPanel = new JPanel(new BorderLayout());
        // The header holds the title on the left and a right-aligned row of buttons. Fix and
        // Cancel Loop stay in the row while hidden, so showing them needs only setVisible.
        JLabel titleLabel = new JLabel("Correlation Workflow");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        headerPanel.add(titleLabel, BorderLayout.WEST);
        
        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        
        JButton correlateButton = new JButton("▶ Correlate");
        correlateButton.setToolTipText("Run test with auto-correlation enabled");
        correlateButton.setBackground(new Color(76, 175, 80));
        correlateButton.setForeground(Color.WHITE);
        correlateButton.setFocusPainted(false);
        // Listeners run on the event dispatch thread. runCorrelation queues its first message and
        // then moves the blocking work onto its own thread.
        correlateButton.addActionListener(e -> runCorrelation());
        buttonPanel.add(correlateButton);
        
        JButton copyButton = new JButton("Copy");
        copyButton.setToolTipText("Copy correlation output as plain text to clipboard");
        copyButton.addActionListener(e -> copyToClipboard());
        buttonPanel.add(copyButton);

        JButton clearButton = new JButton("Clear");
        clearButton.setToolTipText("Clear correlation messages");
        clearButton.addActionListener(e -> clearMessages());
        buttonPanel.add(clearButton);
        
        // Fix button - hidden by default, shown by showFixButton()
        fixButton = new JButton("Fix");
        // Clicking it calls onFixButtonClicked, which disables the button until showFixButton or
        // resetFixButton enables it again.
        fixButton.setToolTipText("Send to George to attempt an automatic fix");
        fixButton.setBackground(new Color(33, 150, 243));
        fixButton.setForeground(Color.WHITE);
        fixButton.setFocusPainted(false);
        fixButton.setVisible(false);
        fixButton.addActionListener(e -> onFixButtonClicked());
        buttonPanel.add(fixButton);
        
        cancelLoopButton = new JButton("Cancel Loop");
        cancelLoopButton.setToolTipText("Stop the convergence loop at the next iteration boundary");
        cancelLoopButton.setBackground(new Color(244, 67, 54));
        cancelLoopButton.setForeground(Color.WHITE);
        cancelLoopButton.setFocusPainted(false);
        cancelLoopButton.setVisible(false);
        // Cancels through two static hooks, one on the side panel class and one on DispatchLoop,
        // because both loops may be running. The button then turns itself off so it cannot be
        // clicked twice; only showCancelLoopButton(true) restores its label and enables it again.
        cancelLoopButton.addActionListener(e -> {
            GeminiSidePanel.cancelConvergenceLoop();
            // Also cancel the active DispatchLoop
            DispatchLoop.cancelActive();
            cancelLoopButton.setEnabled(false);
            cancelLoopButton.setText("Cancelling...");
        });
        buttonPanel.add(cancelLoopButton);
        
        headerPanel.add(buttonPanel, BorderLayout.EAST);
        add(headerPanel, BorderLayout.NORTH);

        // Message display area
        displayPane = new SafeEditorPane();
        // Read-only because all text arrives through setText from htmlContent; a user edit would
        // be lost at the next append anyway.
        displayPane.setEditable(false);
        HTMLEditorKit kit = new HTMLEditorKit();
        // The editor kit's stylesheet gets the rules at construction time. Each document also
        // carries the same rules in its own style tag, built from the fields as they were when the
        // buffer was last reset.
        kit.getStyleSheet().addRule(buildCssStyles());
        displayPane.setEditorKit(kit);
        // Setting the content type after the kit keeps HTML rendering active for the setText calls
        // that follow.
        displayPane.setContentType("text/html");
        
        // Set editor pane background to match theme
        Color bgColor = UIManager.getColor("TextArea.background");
        // Uses the same Look and Feel key as initThemeColors, so the pane's own background matches
        // the CSS body colour. A missing key leaves the default component background.
        if (bgColor != null) {
            displayPane.setBackground(bgColor);
        }
        
        // Fills the buffer with the placeholder document. The first append sees the placeholder
        // and replaces it with an empty document.
        resetHtmlContent();
        displayPane.setText(htmlContent.toString());
        
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Initialized displayPane with HTMLEditorKit, size={}x{}", 
                displayPane.getWidth(), displayPane.getHeight());

        // Horizontal scrolling is turned off so long lines wrap to the panel width. The unit
        // increment of 16 pixels makes the mouse wheel scroll at a usable speed.
        scrollPane = new JScrollPane(displayPane);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        add(scrollPane, BorderLayout.CENTER);

        // Status bar
        statusLabel = new JLabel("Waiting for correlation workflow...");
        // A smaller grey label at the bottom. It shows the time of the last update, copy results,
        // or the clear notice.
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 11f));
        statusLabel.setForeground(Color.GRAY);
        statusLabel.setBorder(new EmptyBorder(4, 0, 0, 0));
        add(statusLabel, BorderLayout.SOUTH);

    }

    /**
     * Initialize theme colors from the current Look & Feel
     */
    private void initThemeColors() {
        // Any exception is only logged, so the fields that were not yet set keep their defaults
        // and construction goes on.
        try {
            // Get fonts
            Font textAreaFont = UIManager.getFont("TextArea.font");
            // The text-area font is tried first because the messages are body text; the label font
            // is the fallback. If neither key exists, the default family and size of 12 stay.
            if (textAreaFont != null) {
                fontFamily = textAreaFont.getFamily();
                fontSizePt = textAreaFont.getSize();
            } else {
                Font labelFont = UIManager.getFont("Label.font");
                if (labelFont != null) {
                    fontFamily = labelFont.getFamily();
                    fontSizePt = labelFont.getSize();
                }
            }

            // Get colors
            Color bg = UIManager.getColor("TextArea.background");
            Color fg = UIManager.getColor("TextArea.foreground");

            // Message boxes and code blocks get shades of the background: lighter on a dark theme
            // (+20 and +30) and darker on a light one (-10 and -20). For example, a white
            // background gives message boxes of #f5f5f5 and code blocks of #ebebeb. A dark #3c3f41
            // gives #505355 and #5a5d5f.
            if (bg != null) {
                bgHex = toHex(bg);
                // Create slightly different shade for message boxes
                int offset = isDark(bg) ? 20 : -10;
                // Each channel is clamped to 0..255 so that %02x always prints exactly two hex
                // digits. For example, 250+20 becomes 255, not 270, which would give a broken
                // colour.
                int r = Math.min(255, Math.max(0, bg.getRed() + offset));
                int g = Math.min(255, Math.max(0, bg.getGreen() + offset));
                int b = Math.min(255, Math.max(0, bg.getBlue() + offset));
                msgBgHex = String.format("#%02x%02x%02x", r, g, b);

                // Code background
                int codeOffset = isDark(bg) ? 30 : -20;
                // The same clamping is applied again with the larger offset, so that code stands
                // out from the message box around it.
                r = Math.min(255, Math.max(0, bg.getRed() + codeOffset));
                g = Math.min(255, Math.max(0, bg.getGreen() + codeOffset));
                b = Math.min(255, Math.max(0, bg.getBlue() + codeOffset));
                codeBgHex = String.format("#%02x%02x%02x", r, g, b);
            }

            // The foreground is set apart from the background, so a theme that gives only one of
            // the two colours still updates that one.
            if (fg != null) {
                fgHex = toHex(fg);
            }

            // Border - blend between bg and fg
            if (bg != null && fg != null) {
                // The border is the channel-wise midpoint, using integer division. White on black
                // gives (255+0)/2 = 127 per channel, which is #7f7f7f.
                int r = (bg.getRed() + fg.getRed()) / 2;
                int g = (bg.getGreen() + fg.getGreen()) / 2;
                int b = (bg.getBlue() + fg.getBlue()) / 2;
                borderHex = String.format("#%02x%02x%02x", r, g, b);
            }
        } catch (Exception e) {
            // Only the exception message is logged, at warn level, with no stack trace.
            log.warn("[CorrelationPanel] Failed to get theme colors: {}", e.getMessage());
        }
    }

    /**
     * Uses perceived brightness with the luma weights 0.299, 0.587 and 0.114, so green counts
     * most. Pure green (0,255,0) scores 149.7 and counts as light, while pure blue (0,0,255)
     * scores 29.1 and counts as dark.
     */
    private boolean isDark(Color c) {
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) < 128;
    }

    /**
     * The alpha channel is dropped; only red, green and blue are written, as lower-case six-digit
     * hex.
     */
    private String toHex(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Get the singleton instance of the Correlation Panel.
     */
    public static CorrelationPanel getInstance() {
        // Can return null if no panel has been built. All callers in this class check for that
        // before using the result.
        return instance;
    }

    /**
     * Trigger correlation workflow from an external component.
     * This will show the correlation tab and run the correlation process.
     */
    public static void triggerCorrelation() {
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] triggerCorrelation called from external component");
        // A missing panel is only logged, so a trigger that comes before the GUI builds this panel
        // does nothing.
        CorrelationPanel p = getInstance();
        if (p != null) {
            // First make sure the correlation tab is visible
            GeminiSidePanel gsp = GeminiSidePanel.getInstance();
            // The side panel is optional. If it is absent, correlation still runs, but the tab is
            // not brought to the front.
            if (gsp != null) {
                gsp.showCorrelationTab();
            }
            // Then start correlation
            p.runCorrelation();
        } else {
            log.warn("[CorrelationPanel] Cannot trigger correlation - panel instance is NULL");
        }
    }

    /**
     * Static convenience method to append a message to the panel.
     * Safe to call from any thread - uses invokeLater internally.
     */
    public static void appendToPanel(final String title, final String body, final String level) {
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] appendToPanel called - title='{}', type='{}', bodyLen={}", title, level, body != null ? body.length() : -1);
        // Reads the volatile instance once, so a new panel built between the null check and the
        // call cannot split the call across two panels.
        final CorrelationPanel p = getInstance();
        if (p != null) {
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel] panel instance exists, calling appendMessage");
            p.appendMessage(title, body, level);
        } else {
            log.warn("[CorrelationPanel] panel instance is NULL - cannot display message!");
        }
    }

    /**
     * Static convenience method to append a message with avatar image (Carrie, Rupert, George).
     * If avatarResource is provided, attempts to load the image from resources.
     */
    public static void appendToPanelWithAvatar(final String title, final String body, final String level,
                                                final String avatarResource, final String assessment,
                                                final boolean isCorrelation) {
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] appendToPanelWithAvatar called - title='{}', type='{}', avatar='{}'", 
                title, level, avatarResource);
        // Forwards all six arguments unchanged. Avatar lookup and escaping happen later, on the
        // event thread, in appendMessageWithAvatar.
        final CorrelationPanel p = getInstance();
        if (p != null) {
            p.appendMessageWithAvatar(title, body, level, avatarResource, assessment, isCorrelation);
        } else {
            log.warn("[CorrelationPanel] panel instance is NULL - cannot display message!");
        }
    }

    /**
     * Append a message to the correlation panel.
     * Thread-safe - uses invokeLater internally.
     * 
     * @param title Message title
     * @param body Message body (HTML supported)
     * @param type Message type: info, success, warning, error, or empty
     */
    public void appendMessage(final String title, final String body, final String type) {
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] appendMessage called - title='{}', type='{}'", title, type);
        // The whole update runs on the event dispatch thread, which keeps the two StringBuilders
        // and the Swing components to one thread. An exception is logged and that one message is
        // dropped.
        SwingUtilities.invokeLater(() -> {
            try {
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Inside invokeLater - about to append message");
                
                // Debug info about the display pane state
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] displayPane visible={}, showing={}, size={}x{}",
                    displayPane.isVisible(), displayPane.isShowing(), 
                    displayPane.getWidth(), displayPane.getHeight());
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Theme colors: bg={}, fg={}, msgBg={}",
                    bgHex, fgHex, msgBgHex);
                
                // Remove placeholder if this is first real message
                String currentHtml = htmlContent.toString();
                // The placeholder marker exists only in documents built by resetHtmlContent, so
                // this swap happens once after each reset. Note that resetting also empties
                // plainTextContent.
                if (currentHtml.contains("class='placeholder'")) {
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Removing placeholder");
                    resetHtmlContentNoPlaceholder();
                }
                
                // Sanitize content: detect raw HTTP responses and wrap as code
                String safeBody = sanitizeHtmlContent(body);

                // An empty or null type adds no class. "error" gives class='message error', which
                // picks up the red left-border rule from the stylesheet.
                String typeClass = (type != null && !type.isEmpty()) ? " " + type : "";
                
                StringBuilder msgHtml = new StringBuilder();
                msgHtml.append("<div class='message").append(typeClass).append("'>");
                // The title is escaped in the HTML but written raw into the plain text, where no
                // markup can be read. The body goes the other way: sanitized for HTML and stripped
                // of tags for the text.
                msgHtml.append("<div class='message-header'>").append(escapeHtml(title)).append("</div>");
                msgHtml.append("<div class='message-body'>").append(safeBody).append("</div>");
                msgHtml.append("</div>");
                
                // Also append plain text for clipboard copy
                String plainBody = stripHtmlTags(body);
                // The plain text is built from the original body, not from safeBody. Truncation
                // markers and raw-response wrappers therefore never reach the clipboard, and a
                // long body is copied in full.
                plainTextContent.append("--- ").append(title).append(" ---\n");
                plainTextContent.append(plainBody).append("\n\n");
                
                // Append before </body>
                int bodyEnd = htmlContent.lastIndexOf("</body>");
                // lastIndexOf returns -1 when the closing tag is missing; the message is then
                // appended at the end instead. Searching from the end finds the document's own
                // tag, not one that appears in escaped message text.
                if (bodyEnd > 0) {
                    htmlContent.insert(bodyEnd, msgHtml.toString());
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Inserted message before </body>");
                } else {
                    htmlContent.append(msgHtml);
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Appended message (no </body> found)");
                }

                // Re-renders the full document, not just the new card. The revalidate and repaint
                // calls that follow ask Swing to lay out and paint the new content.
                displayPane.setText(htmlContent.toString());
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] displayPane.setText called, htmlContent length={}", htmlContent.length());
                
                // Force repaint
                displayPane.revalidate();
                displayPane.repaint();
                scrollPane.revalidate();
                scrollPane.repaint();
                
                // Sets the vertical bar to its current maximum; the status line then gets a time
                // stamp in HH:mm:ss form, such as 14:05:09, from the local clock.
                scrollToBottom();
                setStatus("Last update: " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
                
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Message append complete, forced repaint");
            } catch (Exception e) {
                log.error("[CorrelationPanel] Error appending message: {}", e.getMessage(), e);
            }
        });
    }
    
    /**
     * Append a message with an avatar image.
     * Loads the avatar from classpath resources if available.
     * Thread-safe - uses invokeLater internally.
     */
    public void appendMessageWithAvatar(final String title, final String body, final String type,
                                         final String avatarResource, final String assessment,
                                         final boolean isCorrelation) {
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] appendMessageWithAvatar called - title='{}', avatar='{}'", 
                title, avatarResource);
        // Follows the same steps as appendMessage, and adds an optional avatar image and an
        // assessment line between the header and the body.
        SwingUtilities.invokeLater(() -> {
            try {
                // Remove placeholder if this is first real message
                String currentHtml = htmlContent.toString();
                if (currentHtml.contains("class='placeholder'")) {
                    resetHtmlContentNoPlaceholder();
                }
                
                // Sanitize content
                String safeBody = sanitizeHtmlContent(body);
                
                // Build avatar HTML
                String avatarHtml = "";
                // A missing avatar only leaves the header without an image. Lookup failures are
                // logged as warnings, and the message is still shown.
                if (avatarResource != null && !avatarResource.isEmpty()) {
                    try {
                        URL avatarUrl = null;
                        // Try the provided resource path first, then the known image locations
                        String[] candidates;
                        // The match ignores case. A resource path containing one of three known
                        // names adds that name's fixed image paths after the given path. Any other
                        // path is tried alone.
                        String lower = avatarResource.toLowerCase();
                        if (lower.contains("carrie")) {
                            candidates = new String[] {
                                avatarResource,
                                "/com/company/dcai/images/Carrie.png",
                                "/dcai/images/Carrie.png",
                                "/JMCommonScripts/manual-build/dcai/images/Carrie.png",
                                "/images/Carrie.png"
                            };
                        } else if (lower.contains("rupert")) {
                            candidates = new String[] {
                                avatarResource,
                                "/com/company/dcai/images/Rupert.png",
                                "/dcai/images/Rupert.png",
                                "/images/Rupert.png"
                            };
                        } else if (lower.contains("george")) {
                            candidates = new String[] {
                                avatarResource,
                                "/com/company/dcai/images/George.png",
                                "/dcai/images/George.png",
                                "/images/George.png"
                            };
                        } else {
                            candidates = new String[] { avatarResource };
                        }
                        // Try classpath resources
                        for (String candidate : candidates) {
                            try {
                                // Class.getResource resolves paths that start with a slash from
                                // the classpath root, and relative ones against this class's
                                // package. The first one found wins.
                                avatarUrl = CorrelationPanel.class.getResource(candidate);
                                if (avatarUrl != null) {
                                    log.debug("[CorrelationPanel] Avatar found on classpath: {}", avatarUrl);
                                    break;
                                }
                            } catch (Exception ignore) { /* try next */ }
                        }
                        // Fallback: check JMeter home directory on filesystem
                        if (avatarUrl == null) {
                            // Only the file name of the given resource is kept and looked up in
                            // four folders under the JMeter home directory. For example,
                            // "/x/y/Face.png" is looked for as "<home>/images/Face.png", among
                            // others.
                            try {
                                String jmHome = JMeterUtils.getJMeterHome();
                                // File.getName returns the part after the last separator, so
                                // folder parts of a classpath-style path are ignored here.
                                String fileName = new File(avatarResource).getName();
                                String[] fsCandidates = new String[] {
                                    jmHome + "/JMCommonScripts/manual-build/com/company/dcai/images/" + fileName,
                                    jmHome + "/com/company/dcai/images/" + fileName,
                                    jmHome + "/dcai/images/" + fileName,
                                    jmHome + "/images/" + fileName
                                };
                                for (String fsCandidate : fsCandidates) {
                                    File f = new File(fsCandidate);
                                    // Checking isFile skips folders with a matching name.
                                    // toURI().toURL() gives a file: URL that the HTML view can
                                    // load as an image source.
                                    if (f.exists() && f.isFile()) {
                                        avatarUrl = f.toURI().toURL();
                                        log.debug("[CorrelationPanel] Avatar found on filesystem: {}", fsCandidate);
                                        break;
                                    }
                                }
                            } catch (Exception ignore) { /* fallback failed */ }
                        }
                        
                        // The URL may be a jar: or a file: URL, and goes straight into the src
                        // attribute. The inline width of 32 overrides the 24-pixel avatar class.
                        if (avatarUrl != null) {
                            avatarHtml = "<img class='avatar' src='" + avatarUrl.toString() + "' width='32' height='32' style='vertical-align:middle;margin-right:12px;margin-bottom:4px;border-radius:50%;' />";
                        } else {
                            log.warn("[CorrelationPanel] Avatar not found after all fallbacks: {}", avatarResource);
                        }
                    } catch (Exception e) {
                        log.warn("[CorrelationPanel] Failed to load avatar: {}", e.getMessage());
                    }
                }
                
                // The type class rules are the same as in appendMessage, so cards with and without
                // an avatar share the border colours.
                String typeClass = (type != null && !type.isEmpty()) ? " " + type : "";
                
                StringBuilder msgHtml = new StringBuilder();
                msgHtml.append("<div class='message").append(typeClass).append("'>");
                msgHtml.append("<div class='message-header'>");
                msgHtml.append(avatarHtml);
                msgHtml.append(escapeHtml(title));
                msgHtml.append("</div>");
                
                // Add assessment line if provided
                if (assessment != null && !assessment.isEmpty()) {
                    // isCorrelation only chooses the colour class and the icon. It matters only
                    // when assessment is non-empty; otherwise no assessment line is written.
                    String assessmentClass = isCorrelation ? "correlation" : "not-correlation";
                    String icon = isCorrelation ? "🔗" : "✅";
                    msgHtml.append("<div class='assessment ").append(assessmentClass).append("'>");
                    msgHtml.append(icon).append(" ").append(escapeHtml(assessment));
                    msgHtml.append("</div>");
                }
                
                msgHtml.append("<div class='message-body'>").append(safeBody).append("</div>");
                msgHtml.append("</div>");
                
                // Plain text for clipboard
                plainTextContent.append("--- ").append(title).append(" ---\n");
                // The assessment line goes into the clipboard text only when it was also shown,
                // which keeps the two buffers in step.
                if (assessment != null && !assessment.isEmpty()) {
                    plainTextContent.append(assessment).append("\n");
                }
                plainTextContent.append(stripHtmlTags(body)).append("\n\n");
                
                // Append before </body>
                int bodyEnd = htmlContent.lastIndexOf("</body>");
                // Inserting before the last closing body tag works as in appendMessage, with the
                // same fallback to appending at the end.
                if (bodyEnd > 0) {
                    htmlContent.insert(bodyEnd, msgHtml.toString());
                } else {
                    htmlContent.append(msgHtml);
                }

                displayPane.setText(htmlContent.toString());
                displayPane.revalidate();
                displayPane.repaint();
                scrollPane.revalidate();
                scrollPane.repaint();
                
                scrollToBottom();
                setStatus("Last update: " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
                
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Message with avatar append complete");
            } catch (Exception e) {
                log.error("[CorrelationPanel] Error appending message with avatar: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Append raw HTML content to the correlation panel.
     * Thread-safe - uses invokeLater internally.
     */
    public void appendHtmlMessage(final String html) {
        // For callers that build their own markup: there is no title, and the content still goes
        // through sanitizeHtmlContent, so a full HTML page is shown escaped.
        SwingUtilities.invokeLater(() -> {
            try {
                // Remove placeholder if this is first real message
                String currentHtml = htmlContent.toString();
                if (currentHtml.contains("class='placeholder'")) {
                    resetHtmlContentNoPlaceholder();
                }
                
                // Sanitize content
                String safeHtml = sanitizeHtmlContent(html);
                StringBuilder msgHtml = new StringBuilder();
                // Every raw block gets the info class, so it always shows a blue left border.
                msgHtml.append("<div class='message info'>").append(safeHtml).append("</div>");
                
                // Plain text for clipboard
                plainTextContent.append(stripHtmlTags(html)).append("\n\n");
                
                // No header line is written to the plain text here, so on copy this content is
                // separated from the cards around it only by blank lines.
                int bodyEnd = htmlContent.lastIndexOf("</body>");
                if (bodyEnd > 0) {
                    htmlContent.insert(bodyEnd, msgHtml.toString());
                } else {
                    htmlContent.append(msgHtml);
                }
                
                displayPane.setText(htmlContent.toString());
                // Unlike the other append methods, this one does not call revalidate or repaint
                // before scrolling.
                scrollToBottom();
                setStatus("Last update: " + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            } catch (Exception e) {
                log.error("[CorrelationPanel] Error appending HTML message: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Copy correlation output as plain text to clipboard.
     */
    private void copyToClipboard() {
        try {
            // Trimming first means a buffer of whitespace only counts as empty, so the status
            // reports "Nothing to copy." instead of copying blanks.
            String text = plainTextContent.toString().trim();
            if (text.isEmpty()) {
                setStatus("Nothing to copy.");
                return;
            }
            // Collapse excessive blank lines
            text = text.replaceAll("\\n{3,}", "\n\n");
            // Passing null as the owner means no callback is made when another program later
            // replaces the clipboard contents.
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            // The length counted is after trimming and after blank lines are collapsed, so it can
            // be less than the size of the buffer.
            setStatus("Copied " + text.length() + " chars to clipboard.");
        } catch (Exception e) {
            log.warn("[CorrelationPanel] Failed to copy to clipboard", e);
            setStatus("Copy failed: " + e.getMessage());
        }
    }

    /**
     * Clear all correlation messages from the panel.
     */
    public void clearMessages() {
        // Resetting the buffers is queued, so a clear issued from a worker thread is ordered after
        // appends that were already queued. It empties both the HTML and the clipboard text.
        SwingUtilities.invokeLater(() -> {
            resetHtmlContent();
            displayPane.setText(htmlContent.toString());
            setStatus("Cleared - waiting for correlation workflow...");
        });
        // resetFixButton queues its own task, which therefore runs after the clear task above.
        resetFixButton();
    }

    /**
     * Show the Fix button on the correlate tab.
     */
    public void showFixButton() {
        // Label, visibility and enabled state are all set, so a button left disabled by an earlier
        // click shows up ready again.
        SwingUtilities.invokeLater(() -> {
            if (fixButton != null) {
                fixButton.setText("Fix");
                fixButton.setVisible(true);
                fixButton.setEnabled(true);
            }
        });
    }

    /**
     * Hide the Fix button on the correlate tab.
     */
    public void hideFixButton() {
        // Only hides the button. Its label and enabled state stay as they are until the next show
        // or reset.
        SwingUtilities.invokeLater(() -> {
            if (fixButton != null) {
                fixButton.setVisible(false);
            }
        });
    }

    /**
     * Called when the Fix button is clicked.
     * Routes the fix request via GeminiSidePanel.
     */
    private void onFixButtonClicked() {
        // Runs on the event thread as the click handler. The button is disabled first so a second
        // click cannot send a second request while the first is being handled.
        fixButton.setEnabled(false);
        fixButton.setText("Fixing...");
        try {
            GeminiSidePanel sp = GeminiSidePanel.getInstance();
            // When the handoff succeeds, the button stays disabled with the label "Fixing..."
            // until showFixButton or resetFixButton is called.
            if (sp != null) {
                sp.handleFixEscalationFromCorrelateTab();
            } else {
                log.error("[CorrelationPanel] GeminiSidePanel instance is null");
                // When there is no side panel, or the call throws, the button is restored at once
                // so the user can try again.
                fixButton.setEnabled(true);
                fixButton.setText("Fix");
            }
        } catch (Exception ex) {
            log.error("[CorrelationPanel] Fix button error: {}", ex.getMessage(), ex);
            fixButton.setEnabled(true);
            fixButton.setText("Fix");
        }
    }

    /**
     * Reset Fix button to default state (hidden).
     */
    public void resetFixButton() {
        // Brings back the label and the enabled state while hiding the button, so the next
        // showFixButton starts from a clean state.
        SwingUtilities.invokeLater(() -> {
            if (fixButton != null) {
                fixButton.setText("Fix");
                fixButton.setEnabled(true);
                fixButton.setVisible(false);
            }
        });
    }

    /** Show or hide the Cancel Loop button */
    public static void showCancelLoopButton(boolean show) {
        // Reads the volatile field once into a local, so the queued task works on the panel that
        // existed when the call was made.
        final CorrelationPanel p = instance;
        if (p != null && p.cancelLoopButton != null) {
            SwingUtilities.invokeLater(() -> {
                p.cancelLoopButton.setVisible(show);
                // Hiding also disables the button. Showing restores the label that the click
                // handler changed to "Cancelling...".
                p.cancelLoopButton.setEnabled(show);
                if (show) p.cancelLoopButton.setText("Cancel Loop");
            });
        }
    }

    /**
     * Clears both buffers and rebuilds the document with the placeholder card. The placeholder's
     * class attribute uses single quotes, exactly as the append methods search for it.
     */
    private void resetHtmlContent() {
        htmlContent.setLength(0);
        plainTextContent.setLength(0);
        // The style tag is rebuilt from the current theme fields, so the inline CSS matches the
        // kit's stylesheet as long as the fields have not changed.
        htmlContent.append("<html><head><style>")
                .append(buildCssStyles())
                .append("</style></head><body>");
        // Everything in the placeholder card is thrown away by the first append, so its text never
        // reaches the clipboard buffer.
        htmlContent.append("<div class='placeholder'>");
        htmlContent.append("<p><strong>Correlation Workflow Output</strong></p>");
        htmlContent.append("<p>When Carrie analyzes a failed request, the correlation<br>");
        htmlContent.append("candidate processing and HAR search results will appear here.</p>");
        htmlContent.append("<p style='font-size:11px;'>Use the Chat tab for conversation with agents.</p>");
        htmlContent.append("</div>");
        htmlContent.append("</body></html>");
    }
    
    /**
     * Builds the same head as resetHtmlContent with an empty body. It also empties
     * plainTextContent, which after a reset holds nothing yet.
     */
    private void resetHtmlContentNoPlaceholder() {
        htmlContent.setLength(0);
        plainTextContent.setLength(0);
        htmlContent.append("<html><head><style>")
                .append(buildCssStyles())
                .append("</style></head><body>");
        // The closing body tag must be present, because the append methods insert new cards in
        // front of it.
        htmlContent.append("</body></html>");
    }

    /**
     * Any exception from the scroll bar is ignored, because failing to scroll should not drop a
     * message that was already rendered.
     */
    private void scrollToBottom() {
        try {
            JScrollBar vsb = scrollPane.getVerticalScrollBar();
            if (vsb != null) {
                // The value is set to the maximum of the bar's range; the bar limits it to the
                // highest value the current range allows.
                vsb.setValue(vsb.getMaximum());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Swing components should be changed on the event thread. The callers here are queued lambdas
     * and the Copy button handler.
     */
    private void setStatus(String status) {
        statusLabel.setText(status);
    }

    private String escapeHtml(String text) {
        // A null input gives an empty string. Ampersands are replaced first so the entities added
        // by later steps are not escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
        if (text == null) return "";
        // Single quotes are left as they are. The output is used in element text, such as the
        // header, the assessment and the code block, and not inside quoted attributes.
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Strip HTML tags from content to get plain text for clipboard copy.
     */
    private static String stripHtmlTags(String html) {
        // Order matters here. Line-break and paragraph tags become newlines before all other tags
        // are removed. Entities are decoded last, so a decoded "<" is never taken for a tag. Only
        // lower-case "<br>" forms and bare "<p>" or "</p>" become newlines; "<BR>" or "<p
        // class=...>" vanish without one. For example, "a<br/>b &amp; c" gives "a\nb & c".
        if (html == null || html.isEmpty()) return "";
        // Replace <br>, <br/>, <br /> with newlines
        String text = html.replaceAll("<br\\s*/?>", "\n");
        // Replace <p> and </p> with newlines
        text = text.replaceAll("</?p>", "\n");
        // Remove all remaining HTML tags
        text = text.replaceAll("<[^>]+>", "");
        // Decode common HTML entities
        // "&amp;" is decoded last, so "&amp;lt;" gives "&lt;" and not "<".
        text = text.replace("&lt;", "<")
                   .replace("&gt;", ">")
                   .replace("&quot;", "\"")
                   .replace("&#39;", "'")
                   .replace("&nbsp;", " ")
                   .replace("&amp;", "&");
        // Collapse multiple newlines
        text = text.replaceAll("\\n{3,}", "\n\n");
        // Trimming removes the outer newlines that come from paragraph tags. For example,
        // "<p>x</p>" becomes "\nx\n" and then "x".
        return text.trim();
    }

    /**
     * Sanitize content: if it looks like a raw HTML response (full document),
     * wrap it in a styled code block so it doesn't affect our panel.
     * Normal HTML snippets (with tags like <b>, <i>, etc.) pass through unchanged.
     */
    private String sanitizeHtmlContent(String content) {
        // Null or empty content gives an empty string, so the message body div is still written,
        // but empty.
        if (content == null || content.isEmpty()) return "";

        String text = content;
        // Detection ignores case because it works on a lower-cased copy; the original text is what
        // gets escaped and shown. The checks are substring matches, so "<header" or "<bodyguard"
        // also count as a full document.
        String lower = text.toLowerCase();

        // Detect full HTML document indicators (not just any HTML)
        boolean looksLikeRawHtml = lower.contains("<!doctype") ||
                                   lower.contains("<html") ||
                                   lower.contains("<head") ||
                                   lower.contains("<body") ||
                                   lower.contains("<style") ||
                                   lower.contains("<script") ||
                                   (lower.contains("<link ") && lower.contains("href"));

        // A full page cannot be embedded because its head, style and script parts would interfere
        // with the panel's own document. Escaping turns it into visible text inside a monospace
        // block.
        if (looksLikeRawHtml) {
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Detected dangerous HTML content, converting to safe code block");

            // Truncate very long content
            int maxLen = 3000;
            // The cap of 3000 applies to full pages. Other content may be up to 5000 characters
            // before it is cut.
            boolean truncated = false;
            // The 3000-character cap applies before escaping, so the escaped text can be longer.
            // For example, 3000 '<' characters become 12000 characters of "&lt;".
            if (text.length() > maxLen) {
                text = text.substring(0, maxLen);
                truncated = true;
            }

            // Escape all HTML characters for display
            String escaped = escapeHtml(text);

            // Wrap in styled code block
            StringBuilder result = new StringBuilder();
            // The inline style uses the theme fields as they are now, so the block matches the
            // code background and border of the stylesheet.
            result.append("<div style='background:").append(codeBgHex)
                  .append(";border:1px solid ").append(borderHex);
            result.append(";border-radius:4px;padding:8px;margin:4px 0;")
                  .append("font-family:monospace;font-size:").append(fontSizePt).append("pt;");
            result.append("white-space:pre-wrap;word-break:break-word;max-height:200px;")
                  .append("overflow-y:auto;color:").append(fgHex).append(";'>");
            // The block starts with a bold warning label; the escaped text follows, and after a
            // cut an italic truncation note.
            result.append("<strong>⚠ Raw HTTP Response:</strong><br/>");
            result.append(escaped);
            if (truncated) {
                result.append("<br/><em>... [truncated]</em>");
            }
            result.append("</div>");
            
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Converted to safe code block, result length={}", result.length());
            return result.toString();
        }

        // Not raw HTML document - pass through but limit size
        int maxLen = 5000;
        // Cutting at a fixed 5000 characters ignores markup, so the cut can fall inside a tag or
        // an entity before the italic note is added.
        if (text.length() > maxLen) {
            text = text.substring(0, maxLen) + "<br/><em>... [content truncated]</em>";
        }
        return text;
    }

    /**
     * Update the panel with correlation candidates. Display handled via messages (no HTML table).
     */
    public void updateCandidates(List<CorrelationCandidate> candidates) {
        // Null or empty input returns at once. Otherwise only the count is logged, and nothing is
        // rendered from the list.
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        // Logged at debug level whatever the VERBOSE_DEBUG setting, so it appears when the
        // logger's debug level is on.
        log.debug("[CorrelationPanel] Received {} candidates (display handled by workflow messages)", candidates.size());
    }

    /**
     * Run correlation workflow: check for the visualizer, enable auto-fixing, run test.
     * Runs off EDT and dispatches UI updates to invokeLater.
     */
    public void runCorrelation() {
        // Called on the event thread from the button, or from triggerCorrelation on the caller's
        // thread. The blocking steps run on a new named thread, so the GUI keeps responding during
        // the sleeps and retries.
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] runCorrelation triggered");
        
        // Show progress immediately
        appendToPanel("🚀 Correlate", "Starting auto-correlation workflow...", "info");
        
        // Starts a new thread on every call, so two clicks in quick succession start two workflows
        // at the same time.
        new Thread(() -> {
            try {
                // Step 1: Check for DCAIResultsVisualizer in test plan
                boolean hasVisualizer = ensureVisualizerExists();
                // ensureVisualizerExists returns false only when the GUI, the tree or the test
                // plan is missing, or when it throws. In those cases the workflow stops before
                // changing the tree selection or starting a test.
                if (!hasVisualizer) {
                    SwingUtilities.invokeLater(() -> {
                        appendToPanel("❌ Error", "Could not add or find DCAI Results Visualizer. Please add one manually.", "error");
                    });
                    return;
                }
                
                // Small delay to let GUI update
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                
                // Step 2: Select visualizer in tree
                selectVisualizerInTree();
                
                // Step 3: Enable Auto-fixing (with retry)
                boolean autoFixEnabled = false;
                // Tries at most three times and sleeps 100 ms before the second and third try. A
                // failure therefore adds at most 200 ms after the first try.
                for (int attempt = 0; attempt < 3 && !autoFixEnabled; attempt++) {
                    if (attempt > 0) {
                        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Retrying enableAutoFixingMode attempt {}", attempt + 1);
                        try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                    }
                    autoFixEnabled = enableAutoFixingMode();
                }
                
                // A failure here only posts a warning. The test still starts, just without
                // auto-fixing.
                if (!autoFixEnabled) {
                    SwingUtilities.invokeLater(() -> {
                        appendToPanel("⚠️ Warning", "Could not enable auto-send mode. Please check the visualizer settings manually.", "warning");
                    });
                }
                
                // Step 4: Start test
                SwingUtilities.invokeLater(() -> {
                    // The start action is dispatched on the event thread. An exception from
                    // startTestRun is caught here and shown in the panel as an error.
                    try {
                        appendToPanel("▶️ Running", "Test started with auto-correlation enabled. Errors will be sent to Carrie for analysis.", "info");
                        // The "Running" message is queued before the start action runs, so it
                        // appears even if starting fails; an error card then follows it.
                        startTestRun();
                    } catch (Exception ex) {
                        log.error("[CorrelationPanel] Failed to start test: {}", ex.getMessage(), ex);
                        appendToPanel("❌ Error", "Failed to start test: " + ex.getMessage(), "error");
                    }
                });
            } catch (Exception e) {
                log.error("[CorrelationPanel] runCorrelation failed: {}", e.getMessage(), e);
                final String msg = e.getMessage();
                // The message is copied into a final local, so the queued lambda can use it after
                // the catch block ends.
                SwingUtilities.invokeLater(() -> appendToPanel("❌ Error", "Correlation setup failed: " + msg, "error"));
            }
        }, "CorrelationPanel-RunCorrelation").start();
    }
    
    /**
     * Check whether a DCAIResultsVisualizer exists in the test plan.
     * Auto-creation is disabled; a missing visualizer is only logged.
     * 
     * @return false if the GUI, tree or test plan is unavailable, otherwise true
     */
    private boolean ensureVisualizerExists() {
        // Keeps the last five digits of the current time in milliseconds as a short tag for the
        // log lines of one call. For example, 1234567890123 gives 90123. Two calls can share a
        // tag.
        final String traceId = String.valueOf(System.currentTimeMillis() % 100000);
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] ensureVisualizerExists() called", traceId);
        try {
            // A missing GuiPackage instance, such as when JMeter runs without its GUI, makes the
            // method return false, and runCorrelation stops.
            GuiPackage guiPackage = GuiPackage.getInstance();
            if (guiPackage == null) {
                log.warn("[CorrelationPanel][{}] GuiPackage not available", traceId);
                return false;
            }
            
            JMeterTreeModel treeModel = guiPackage.getTreeModel();
            if (treeModel == null) {
                log.warn("[CorrelationPanel][{}] TreeModel not available", traceId);
                return false;
            }
            
            // Find the test plan node (root's children)
            JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();
            JMeterTreeNode testPlanNode = null;
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] Root node has {} children", traceId, root.getChildCount());
            // Only the root's direct children are searched, and the first TestPlan element wins.
            for (int i = 0; i < root.getChildCount(); i++) {
                JMeterTreeNode child = (JMeterTreeNode) root.getChildAt(i);
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] Root child[{}]: '{}' type={}", traceId, i, child.getName(),
                        child.getTestElement() != null ? child.getTestElement().getClass().getSimpleName() : "null");
                if (child.getTestElement() instanceof TestPlan) {
                    testPlanNode = child;
                    break;
                }
            }
            
            if (testPlanNode == null) {
                log.warn("[CorrelationPanel][{}] TestPlan node not found", traceId);
                return false;
            }
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] TestPlan found: '{}' with {} direct children", traceId, testPlanNode.getName(), testPlanNode.getChildCount());

            // DEBUG: Count visualizers before check
            int visualizerCount = countVisualizerNodes(testPlanNode);
            // The count is used only for the verbose log line. It matches visualizer classes only,
            // so it can be 0 while findVisualizerNode still finds a ResultCollector whose name
            // contains dcai.
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] BEFORE CHECK: Found {} existing DCAIResultsVisualizer(s) in tree", traceId, visualizerCount);
            
            // Check if DCAIResultsVisualizer already exists anywhere in the tree
            JMeterTreeNode existingVisualizer = findVisualizerNode(testPlanNode);
            
            // Both outcomes return true; a missing visualizer only adds warnings to the log and
            // never stops the workflow.
            if (existingVisualizer != null) {
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel][{}] DCAIResultsVisualizer already exists: '{}' - using existing", traceId, existingVisualizer.getName());
                return true;
            }
            
            // Auto-creation is disabled; the user adds the visualizer manually
            log.warn("[CorrelationPanel][{}] No existing visualizer found - auto-creation DISABLED to prevent duplicates", traceId);
            log.warn("[CorrelationPanel][{}] Please add a DCAI Results Visualizer manually to the test plan", traceId);
            return true; // Return true so test continues without auto-created visualizer
            
        } catch (Exception e) {
            log.error("[CorrelationPanel][{}] ensureVisualizerExists failed: {}", traceId, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Count all DCAIResultsVisualizer nodes in the tree (for debugging).
     */
    private int countVisualizerNodes(JMeterTreeNode parent) {
        // Depth-first count over the whole subtree below parent. parent itself is not counted. A
        // node that matches is counted, and its children are searched as well.
        int count = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            JMeterTreeNode child = (JMeterTreeNode) parent.getChildAt(i);
            TestElement te = child.getTestElement();
            if (te != null) {
                String fullClassName = te.getClass().getName();
                String simpleClassName = te.getClass().getSimpleName();
                // Matches by class name text, because the visualizer type is not checked with
                // instanceof here. Any class whose full name contains the text also counts.
                if (simpleClassName.equals("DCAIResultsVisualizer") || fullClassName.contains("DCAIResultsVisualizer")) {
                    count++;
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] countVisualizerNodes: Found visualizer '{}' at path {}", child.getName(), getNodePath(child));
                }
            }
            count += countVisualizerNodes(child);
        }
        return count;
    }
    
    /**
     * Get the path of a node for debugging.
     */
    private String getNodePath(JMeterTreeNode node) {
        // Joins the names from the tree root down to node with " > ", for example "root name >
        // group name > node name".
        StringBuilder path = new StringBuilder();
        TreeNode[] nodes = node.getPath();
        for (int i = 0; i < nodes.length; i++) {
            if (i > 0) path.append(" > ");
            JMeterTreeNode n = (JMeterTreeNode) nodes[i];
            path.append(n.getName());
        }
        return path.toString();
    }

    
    /**
     * Recursively search for a DCAIResultsVisualizer node in the tree.
     */
    private JMeterTreeNode findVisualizerNode(JMeterTreeNode parent) {
        // Starts the search at depth 0. Depth only sets the log indent, two spaces per level.
        return findVisualizerNode(parent, 0);
    }
    
    private JMeterTreeNode findVisualizerNode(JMeterTreeNode parent, int depth) {
        String indent = "  ".repeat(depth);
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}findVisualizerNode: Searching under '{}' ({} children)", indent, parent.getName(), parent.getChildCount());
        // Pre-order depth-first search. Each child is tested before its own children, and a
        // child's whole subtree is searched before the next sibling, so the first match in tree
        // order wins.
        for (int i = 0; i < parent.getChildCount(); i++) {
            JMeterTreeNode child = (JMeterTreeNode) parent.getChildAt(i);
            TestElement te = child.getTestElement();
            if (te != null) {
                String fullClassName = te.getClass().getName();
                String simpleClassName = te.getClass().getSimpleName();
                String nodeName = child.getName();

                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}  [{}] name='{}', simpleName='{}', fullClass='{}'", indent, i, nodeName, simpleClassName, fullClassName);

                // Check for DCAIResultsVisualizer
                if (simpleClassName.equals("DCAIResultsVisualizer") || fullClassName.contains("DCAIResultsVisualizer")) {
                    // A class-name match is returned without looking at the node's children.
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}  >>> MATCH! Found DCAIResultsVisualizer: '{}'", indent, nodeName);
                    return child;
                }
                
                // Also accept a ResultCollector whose name mentions "dcai"
                if ((simpleClassName.equals("ResultCollector") || fullClassName.contains("ResultCollector")) &&
                    nodeName != null && nodeName.toLowerCase().contains("dcai")) {
                    // The second rule needs both a ResultCollector class and "dcai" in the node
                    // name, ignoring case. For example, a collector named "My DCAI Listener"
                    // matches, and an unnamed one does not.
                    if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}  >>> MATCH! Found DCAI ResultCollector: '{}'", indent, nodeName);
                    return child;
                }
            } else {
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}  [{}] name='{}' - TestElement is NULL", indent, i, child.getName());
            }
            
            // Recursive search through children
            JMeterTreeNode found = findVisualizerNode(child, depth + 1);
            // A match deeper down stops the whole search. The remaining siblings at every level
            // are not looked at.
            if (found != null) {
                return found;
            }
        }
        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] {}findVisualizerNode: No visualizer found under '{}'", indent, parent.getName());
        return null;
    }
    
    /**
     * Select the DCAIResultsVisualizer node in the JMeter tree.
     * This makes the visualizer's settings visible to the user.
     */
    private void selectVisualizerInTree() {
        try {
            // Every failure here is logged at debug level and the method just returns, because
            // selecting the node is only a convenience for the user and the workflow goes on
            // without it.
            GuiPackage guiPackage = GuiPackage.getInstance();
            if (guiPackage == null) {
                log.debug("[CorrelationPanel] selectVisualizerInTree: GuiPackage not available");
                return;
            }
            
            JMeterTreeModel treeModel = guiPackage.getTreeModel();
            if (treeModel == null) {
                log.debug("[CorrelationPanel] selectVisualizerInTree: TreeModel not available");
                return;
            }
            
            // Find the test plan node
            JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();
            if (root == null || root.getChildCount() == 0) {
                log.debug("[CorrelationPanel] selectVisualizerInTree: No root or empty tree");
                return;
            }
            
            JMeterTreeNode testPlanNode = null;
            // Finds the test plan in the same way as ensureVisualizerExists: the first direct
            // child of the root whose element is a TestPlan.
            for (int i = 0; i < root.getChildCount(); i++) {
                JMeterTreeNode child = (JMeterTreeNode) root.getChildAt(i);
                if (child.getTestElement() instanceof TestPlan) {
                    testPlanNode = child;
                    break;
                }
            }
            
            if (testPlanNode == null) {
                log.debug("[CorrelationPanel] selectVisualizerInTree: No TestPlan found");
                return;
            }
            
            // Find the visualizer node
            JMeterTreeNode visualizerNode = findVisualizerNode(testPlanNode);
            // Finding nothing is normal when no visualizer was added, since ensureVisualizerExists
            // still returns true in that case.
            if (visualizerNode == null) {
                log.debug("[CorrelationPanel] selectVisualizerInTree: No visualizer node found");
                return;
            }
            
            // Select the node in the tree
            // The path is built on the worker thread, while the selection itself is queued to the
            // event dispatch thread.
            TreePath path = new TreePath(treeModel.getPathToRoot(visualizerNode));
            
            // Must invoke selection on EDT
            SwingUtilities.invokeLater(() -> {
                // guiPackage and path are effectively final locals captured by the lambda, so the
                // queued task uses the objects found on the worker thread.
                try {
                    JTree tree = guiPackage.getMainFrame().getTree();
                    if (tree != null) {
                        // The node is selected first and then scrolled into view; updateCurrentGui
                        // is then called so the right-hand editor shows the newly selected node.
                        tree.setSelectionPath(path);
                        tree.scrollPathToVisible(path);
                        // Trigger GUI to show the selected node's properties
                        guiPackage.updateCurrentGui();
                        if (VERBOSE_DEBUG) log.info("[CorrelationPanel] selectVisualizerInTree: Selected and displayed visualizer '{}'", visualizerNode.getName());
                    }
                } catch (Exception ex) {
                    log.debug("[CorrelationPanel] selectVisualizerInTree: Failed to select: {}", ex.getMessage());
                }
            });
            
        } catch (Exception e) {
            log.debug("[CorrelationPanel] selectVisualizerInTree failed: {}", e.getMessage());
        }
    }

    /**
     * Enable auto-fixing mode on the DCAIResultsVisualizer.
     * 
     * @return true if successfully enabled, false if failed
     */
    private boolean enableAutoFixingMode() {
        try {
            // A static call, so it does not depend on the node that selectVisualizerInTree chose.
            // A false result lets runCorrelation try again.
            boolean success = DCAIResultsVisualizer.setAutoFixingEnabled(true);
            if (success) {
                if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Enabled Auto-fixing on visualizer");
            } else {
                log.warn("[CorrelationPanel] setAutoFixingEnabled returned false - visualizer may not be initialized");
            }
            // Returned as is, so the retry loop in runCorrelation can tell a failed call from a
            // successful one.
            return success;
        } catch (Exception e) {
            log.error("[CorrelationPanel] enableAutoFixingMode failed: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Start the test run using ActionRouter.
     */
    private void startTestRun() {
        // Must be called on the event thread. runCorrelation does so from inside an invokeLater
        // block.
        try {
            // Use ActionRouter to start the test (same as Run > Start)
            ActionEvent startEvent = new ActionEvent(
                this,
                ActionEvent.ACTION_PERFORMED,
                "start"
            );
            // ActionRouter passes the "start" command to the handler registered for it, which is
            // the same path the menu entry uses. This panel is the event source.
            ActionRouter.getInstance().actionPerformed(startEvent);
            
            if (VERBOSE_DEBUG) log.info("[CorrelationPanel] Test run started");
        } catch (Exception e) {
            log.error("[CorrelationPanel] startTestRun failed: {}", e.getMessage(), e);
            // Rethrowing compiles without a throws clause because the try block can throw only
            // unchecked exceptions. The caller in runCorrelation turns the exception into an error
            // card.
            throw e;
        }
    }

    /**
     * Simple data class for correlation candidates.
     */
    public static class CorrelationCandidate {
        /**
         * All fields are public and can be changed, and nothing is checked. Callers fill them
         * directly or through the five-argument constructor.
         */
        public String name;
        public String location;   // header, cookie, body, etc.
        public String kind;       // request, response
        public String jsonPath;
        public String value;
        /**
         * Stored as given; no range is enforced here.
         */
        public double uniqueness;
        public String leftBoundary;
        public String rightBoundary;
        public String sourceHint;

        public CorrelationCandidate() {
        }

        /**
         * Sets five fields. jsonPath, the two boundaries and sourceHint stay null until they are
         * assigned directly.
         */
        public CorrelationCandidate(String name, String location, String kind, String value, double uniqueness) {
            this.name = name;
            this.location = location;
            this.kind = kind;
            this.value = value;
            this.uniqueness = uniqueness;
        }
    }
}
