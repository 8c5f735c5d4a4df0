package com.company;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.gui.util.VerticalPanel;
import org.apache.jorphan.gui.ComponentUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    private static Set<String> commands = new HashSet<>();
    private static final long serialVersionUID = 2433L;
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    // Enable by running JMeter with -Ddcai.verbose.debug=true
    private static final boolean VERBOSE_DEBUG = Boolean.parseBoolean(System.getProperty("dcai.verbose.debug", "false"));

    private static final String BROWSE_HAR_IN = "BROWSE_HAR_IN";
    private static final String BROWSE_JMX_OUT = "BROWSE_JMX_OUT";
    private static final String BROWSE_RECORD_OUT = "BROWSE_RECORD_OUT";
    private static final String BROWSE_EXTERNAL_FILE_IN = "BROWSE_EXTERNAL_FILE_IN";
    private static final String BROWSE_TXN_MARKERS_IN = "BROWSE_TXN_MARKERS_IN";
    private static final String ACTION_CONVERT = "ACTION_CONVERT";
    private static final String ACTION_CONVERT_AND_LOAD_SCRIPT = "ACTION_CONVERT_LOAD";

    private static final String ACTION_MENU_TOOL = "ACTION_MENU_TOOL_DCAI";
    private static final String ACTION_CHECKBOX_WEBSOCKET = "ACTION_CHECKBOX_WEBSOCKET";
    private static final String ACTION_PREPARE_HAR = "ACTION_PREPARE_HAR";
    private static final String ACTION_INGEST = "ACTION_INGEST";
    private static final String ACTION_SCAN_DOMAINS = "ACTION_SCAN_DOMAINS";
    private static final String ACTION_SELECT_ALL_DOMAINS = "ACTION_SELECT_ALL_DOMAINS";
    private static final String ACTION_DESELECT_ALL_DOMAINS = "ACTION_DESELECT_ALL_DOMAINS";

    private static final String TAG_PROPERTY_NAME = "tag.uuid";

    private static final String DCAI_ARGS_NODE_NAME = "Load Magic Vars";

    // Testplan User Defined Variables (argument) names for the DCAI_ARGS_NODE_NAME
    private static final String DCAI_HAR_PATH_VAR = "DCAI_HAR_PATH";
    private static final String DCAI_PAUSE_VAR = "DCAI_PAUSE";
    private static final String GARSAVAN_USER_ID_VAR = "GARSAVAN_USER_ID";
    private static final String GARSAVAN_PROJECT_ID_VAR = "GARSAVAN_PROJECT_ID";
    private static final String GARSAVAN_HAR_VAR = "GARSAVAN_HAR";
    private static final String GARSAVAN_HAR_ID_VAR = "GARSAVAN_HAR_ID";
    private static final String GARSAVAN_STORAGE_PATH_VAR = "GARSAVAN_STORAGE_PATH";

    private static final String PROP_MAX_RESPONSE_TEXT_CHARS = "dcai.har.max_response_text_chars";
    /**
     * 256 * 1024.
     */
    private static final int DEFAULT_MAX_RESPONSE_TEXT_CHARS = 262144;
    private static final String PROP_PREPARED_HAR_PRETTY_PRINT = "dcai.har.prepared.pretty_print";
    private static final String PROP_MAX_RESPONSE_BODY_INLINE = "dcai.har.max_response_body_inline";
    private static final int DEFAULT_MAX_RESPONSE_BODY_INLINE = 262144;
    private static final String RESPONSE_BODIES_DIR = "response-bodies";
    private static final String RESPONSE_EXTERNAL_PATH_FIELD = "_dcai_external_path";
    private static final String PROP_MAX_REQUEST_BODY_INLINE = "dcai.har.max_request_body_inline";
    /**
     * 50 * 1024, smaller than the response limits.
     */
    private static final int DEFAULT_MAX_REQUEST_BODY_INLINE = 51200;
    private static final String EXTERNAL_BODY_HEADER = "X-DCAI-External-Body";
    private static final String DCAI_PATH_HEADER = "DCAI-path";
    private static final String REQUEST_BODIES_DIR = "request-bodies";
    /**
     * Leading spaces, the case of "PAGE_" and spaces after the underscore are all tolerated. For "
     * page_ 12 Login", group 1 is "12" and group 2 is " Login". A name without digits right after
     * the prefix does not match.
     */
    private static final Pattern PAGE_TRANSACTION_NAME_PATTERN = Pattern.compile("^\\s*PAGE_\\s*(\\d+)(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Produces a 15-character stamp with no spaces or colons. Within one time zone, sorting stamps
     * as text matches time order.
     */
    private static final DateTimeFormatter HAR_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private EscapeDialog messageDialog;
    private JTextField fileHarInTextField;
    private JTextField fileJmxOutTextField;
    private JTextField fileRecordOutTextField;
    private JTextField externalFileInfoInField;
    private JTextField txnMarkersInField;
    private JTextField pauseBetweenUrlTextField;
    private JTextField pageStartNumberTextField;
    private JTextField samplerStartNumberTextField;
    private JButton fileHarInFileButton;
    private JTextField regexFilterIncludeField;
    private JTextField regexFilterExcludeField;
    private JButton fileJmxOutFileButton;
    private JButton fileRecordOutFileButton;
    private JButton externalFileInfoInButton;
    private JButton txnMarkersInButton;
    private JCheckBox isAddPauseCheckbox;
    private JCheckBox isRemoveCookieCheckbox;
    private JCheckBox isRemoveCacheRequestHeaderCheckbox;
    private JCheckBox isUseLrwrTransactionNameCheckbox;
    private JCheckBox isAddResultTreeRecordCheckbox;
    private JCheckBox isWebSocketPDoornboschCheckbox;
    private JCheckBox isEnableAssertionsCheckbox;
    private JCheckBox isEnableCorrelationCheckbox;
    private JComboBox<String> assertionStrictnessCombo;
    private JComboBox<String> httpImplementationCombo;
    private JButton btConvert;
    private JButton btConvertAndLoad;
    private JButton btPrepareHar;
    private JButton btIngest;
    private String lastJFCDirectory;
    private JTextField labelStatus;
    private JTextField storageStatusLabel;
    private JProgressBar uploadProgressBar;
    private JButton btCancelUpload;
    private JPanel uploadProgressPanel;

    /**
     * Each field's latest write is visible across threads, but grade and message are separate
     * volatiles. A reader may see one already updated and the other not yet.
     */
    private volatile String lastHarQualityGrade;
    private volatile String lastHarQualityMessage;

    // Domain selection panel
    private JPanel domainSelectionPanel;
    private JScrollPane domainScrollPane;
    private Map<String, JCheckBox> domainCheckboxes;
    private Map<String, Integer> domainCounts; // Domain -> action count
    private JButton btSelectAllDomains;
    private JButton btDeselectAllDomains;

    private static final String DEFAULT_CONNECT_TIMEOUT = "60000";
    private static final String DEFAULT_RESPONSE_TIMEOUT = "120000";
    private static final String DEFAULT_HTTP_IMPLEMENTATION = "HttpClient4";

    static {
        // The set is static, so this entry is shared by every instance, including those built in
        // doAction.
        commands.add(ACTION_MENU_TOOL);
        // Any Throwable from the debug call is swallowed, so logging can never make class
        // initialisation fail.
        try {
            log.debug("DCAIHarImportGui static init: class loaded and MenuCreator registered");
        } catch (Throwable t) {
            // ignore if logger not available
        }
    }

    public DCAIHarImportGui() {
        log.debug("Creating DCAIHarImportGui");
    }

    @Override
    public String getLabelResource() {
        // The simple class name is used as the resource key.
        return this.getClass().getSimpleName();
    }

    @Override
    public void doAction(ActionEvent e) throws IllegalUserActionException {
        // A new instance is built on every menu invocation, so each dialog gets its own fields,
        // and the instance registered with JMeter holds no dialog state between runs.
        DCAIHarImportGui magicTool = new DCAIHarImportGui();
        magicTool.showInputDialog(GuiPackage.getInstance().getMainFrame());
    }

    public void showInputDialog(JFrame frame) {
        setupInputDialog(frame);
        launchInputDialog();
    }

    private void launchInputDialog() {
        messageDialog.pack();

        // Set a reasonable size for the dialog
        Dimension d = messageDialog.getSize();
        // Width is half the packed width but never below 400. A packed width of 1000 gives 500,
        // and 600 gives 400. The packed height is kept unchanged.
        int ww = Math.max(400, d.width / 2); // Ensure minimum width
        messageDialog.setSize(ww, d.height);
        ComponentUtil.centerComponentInWindow(messageDialog);
        messageDialog.setVisible(true);
    }

    public void setupInputDialog(JFrame frame) {
        // The dialog is modeless, so setVisible in launchInputDialog returns at once and the main
        // JMeter window stays usable while the import dialog is open.
        messageDialog = new EscapeDialog(frame, "Load Magic HAR/SAZ Import", false);
        setupContentPane();
    }

    private void setupContentPane() {

        Container c = messageDialog.getContentPane();
        c.setLayout(new BorderLayout(0, 5));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15)); // Add padding

        JPanel fileChooserPanel = new JPanel(new BorderLayout());
        VerticalPanel vp = new VerticalPanel();

        // Add storage status label at the top
        storageStatusLabel = new JTextField("Storage: Loading...");
        storageStatusLabel.setEditable(false);
        storageStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        Font originalFont = storageStatusLabel.getFont();
        storageStatusLabel.setFont(new Font(originalFont.getName(), Font.BOLD, originalFont.getSize() + 1));
        storageStatusLabel.setBackground(new Color(240, 248, 255)); // Light blue background
        storageStatusLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY, 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        // The VerticalPanel stacks children in the order added, so these calls fix the
        // top-to-bottom layout of the dialog.
        vp.add(storageStatusLabel);
        vp.add(setupFileChooserPanel());

        vp.add(createFilterAndPausePanel());
        vp.add(createCheckbox());
        vp.add(createControls());

        // Domain selection panel
        domainSelectionPanel = createDomainSelectionPanel();
        vp.add(domainSelectionPanel);
        labelStatus = new JTextField("Status");
        labelStatus.setEditable(false);
        // Make status text bold for better visibility
        Font font = labelStatus.getFont();
        labelStatus.setFont(new Font(font.getName(), Font.BOLD, font.getSize() + 1));
        vp.add(labelStatus);

        // Create upload progress panel (initially hidden)
        uploadProgressPanel = new JPanel(new BorderLayout(5, 0));
        uploadProgressBar = new JProgressBar(0, 100);
        uploadProgressBar.setStringPainted(true);
        uploadProgressBar.setString("Ready");
        uploadProgressBar.setValue(0);
        uploadProgressBar.setPreferredSize(new Dimension(400, 25)); // Preferred size for better visibility
        btCancelUpload = new JButton("Cancel Upload");
        // Disabled until there is an upload to cancel.
        btCancelUpload.setEnabled(false);

        uploadProgressPanel.add(uploadProgressBar, BorderLayout.CENTER);
        uploadProgressPanel.add(btCancelUpload, BorderLayout.EAST);
        uploadProgressPanel.setPreferredSize(new Dimension(500, 35)); // Preferred size
        // The 400 minimum width matches the smallest width launchInputDialog allows for the
        // dialog.
        uploadProgressPanel.setMinimumSize(new Dimension(400, 35)); // Set minimum size
        // Starts hidden, so the dialog is packed without room for it. Showing it later may need a
        // new layout.
        uploadProgressPanel.setVisible(false); // Initially hidden

        vp.add(uploadProgressPanel);

        fileChooserPanel.add(vp);
        panel.add(fileChooserPanel, BorderLayout.CENTER);

        c.add(panel);

        // Fetch and display storage status on load
        fetchAndDisplayStorageStatus();
    }

}
