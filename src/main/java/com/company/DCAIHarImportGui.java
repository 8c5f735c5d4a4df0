/*
 * Builds a JMeter dialog that turns a recorded HAR or SAZ capture into a JMeter test plan and
 * loads it into the GUI. Preparing a capture drops static and regex-excluded entries, re-encodes
 * query strings, tags each kept request with a numbered DCAI header and moves large bodies into
 * request-bodies and response-bodies folders. Conversion posts the HAR to a server endpoint,
 * falling back to the local HarForJMeter generator on HTTP 404, while a HarUploadWorker uploads
 * the capture; Ingest runs both side by side. Afterwards the JMX is reloaded, rewritten by tree
 * walks, saved and inserted into the JMeter tree.
 */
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
import io.garsavan.jmeter.har.HarForJMeter;
import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import io.garsavan.jmeter.rag.TestPlanIndexer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.util.HTTPArgument;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.property.CollectionProperty;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.testelement.property.TestElementProperty;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Image;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import org.apache.jmeter.gui.JMeterFileFilter;
import org.apache.jmeter.services.FileServer;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.action.Load;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.gui.util.FocusRequester;
import org.apache.jmeter.testelement.TestPlan;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.PatternSyntaxException;

/**
 * Serves three roles: the JMeter action behind the menu command, the listener for every button and
 * checkbox it creates, and a menu creator that contributes no items. doAction builds a fresh
 * instance for each dialog, so the widget and result fields below belong to one dialog only, while
 * the static commands set is shared by all instances. Long work is split between the event thread,
 * SwingWorker threads and plain threads, and every widget change from a background thread is
 * queued with invokeLater.
 */
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    /**
     * Action names returned by getActionNames; the static block adds only the menu command, so
     * JMeter routes just that one command to this class.
     */
    private static Set<String> commands = new HashSet<>();
    private static final long serialVersionUID = 2433L;
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    // Enable by running JMeter with -Ddcai.verbose.debug=true
    private static final boolean VERBOSE_DEBUG = Boolean.parseBoolean(System.getProperty("dcai.verbose.debug", "false"));

    /**
     * Action commands that the dialog's buttons carry back into actionPerformed, which compares
     * them with equals in independent if blocks; each value must differ from every other command
     * here, or one click would run two blocks.
     */
    private static final String BROWSE_HAR_IN = "BROWSE_HAR_IN";
    private static final String BROWSE_JMX_OUT = "BROWSE_JMX_OUT";
    private static final String BROWSE_RECORD_OUT = "BROWSE_RECORD_OUT";
    private static final String BROWSE_EXTERNAL_FILE_IN = "BROWSE_EXTERNAL_FILE_IN";
    private static final String BROWSE_TXN_MARKERS_IN = "BROWSE_TXN_MARKERS_IN";
    private static final String ACTION_CONVERT = "ACTION_CONVERT";
    private static final String ACTION_CONVERT_AND_LOAD_SCRIPT = "ACTION_CONVERT_LOAD";

    /**
     * The only command registered with JMeter; actionPerformed answers it by calling doAction,
     * which opens a new dialog instance.
     */
    private static final String ACTION_MENU_TOOL = "ACTION_MENU_TOOL_DCAI";
    private static final String ACTION_CHECKBOX_WEBSOCKET = "ACTION_CHECKBOX_WEBSOCKET";
    private static final String ACTION_PREPARE_HAR = "ACTION_PREPARE_HAR";
    private static final String ACTION_INGEST = "ACTION_INGEST";
    private static final String ACTION_SCAN_DOMAINS = "ACTION_SCAN_DOMAINS";
    private static final String ACTION_SELECT_ALL_DOMAINS = "ACTION_SELECT_ALL_DOMAINS";
    private static final String ACTION_DESELECT_ALL_DOMAINS = "ACTION_DESELECT_ALL_DOMAINS";

    /**
     * Sampler property that injectUuidIntoSamplers fills with a random UUID only when it is empty,
     * so walking an already tagged tree a second time keeps the earlier tags.
     */
    private static final String TAG_PROPERTY_NAME = "tag.uuid";

    /**
     * Name given to the Arguments element that injectDcaiSettings creates when the Test Plan has
     * no Arguments child at all; an existing element is reused and keeps its own name.
     */
    private static final String DCAI_ARGS_NODE_NAME = "Load Magic Vars";

    // Testplan User Defined Variables (argument) names for the DCAI_ARGS_NODE_NAME
    private static final String DCAI_HAR_PATH_VAR = "DCAI_HAR_PATH";
    /**
     * updatePauseActions points every PAUSE Flow Control Action at ${DCAI_PAUSE}, and
     * injectDcaiSettings sets this variable to 0 on each import, so the imported pauses last 0 ms
     * until someone edits the variable in the plan.
     */
    private static final String DCAI_PAUSE_VAR = "DCAI_PAUSE";
    /**
     * Variables filled from UploadMetadata by injectDcaiSettings; they are written only when an
     * upload produced metadata, and a missing file name, HAR id or storage path is written as an
     * empty string rather than skipped.
     */
    private static final String GARSAVAN_USER_ID_VAR = "GARSAVAN_USER_ID";
    private static final String GARSAVAN_PROJECT_ID_VAR = "GARSAVAN_PROJECT_ID";
    private static final String GARSAVAN_HAR_VAR = "GARSAVAN_HAR";
    private static final String GARSAVAN_HAR_ID_VAR = "GARSAVAN_HAR_ID";
    private static final String GARSAVAN_STORAGE_PATH_VAR = "GARSAVAN_STORAGE_PATH";

    /**
     * Response text limit read by prepareHar: a negative value leaves response bodies untouched, 0
     * strips every body that is not externalized, and a positive value truncates longer plain text
     * or removes longer base64 text.
     */
    private static final String PROP_MAX_RESPONSE_TEXT_CHARS = "dcai.har.max_response_text_chars";
    private static final int DEFAULT_MAX_RESPONSE_TEXT_CHARS = 262144;
    /**
     * When this property reads as true, prepareHar writes the prepared HAR with Jackson's default
     * pretty printer; any other value, or none, gives compact JSON.
     */
    private static final String PROP_PREPARED_HAR_PRETTY_PRINT = "dcai.har.prepared.pretty_print";
    /**
     * Length above which prepareHar moves response text into response-bodies; when this property
     * is unset, blank or not an int, the response text limit is used as the threshold instead.
     */
    private static final String PROP_MAX_RESPONSE_BODY_INLINE = "dcai.har.max_response_body_inline";
    private static final int DEFAULT_MAX_RESPONSE_BODY_INLINE = 262144;
    /**
     * Folder beside the prepared HAR holding externalized response bodies named <DCAI
     * id>-response.dat; prepareHar empties it of files first, and hasExternalBodies looks for
     * files in it.
     */
    private static final String RESPONSE_BODIES_DIR = "response-bodies";
    /**
     * Field added to a response content object next to a placeholder text; it holds the body's
     * path relative to the prepared HAR's folder, e.g. response-bodies/DCAI-00003-response.dat.
     */
    private static final String RESPONSE_EXTERNAL_PATH_FIELD = "_dcai_external_path";
    /**
     * Request bodies longer than this many characters go to request-bodies; a configured value of
     * 0 or below turns request externalizing off.
     */
    private static final String PROP_MAX_REQUEST_BODY_INLINE = "dcai.har.max_request_body_inline";
    private static final int DEFAULT_MAX_REQUEST_BODY_INLINE = 51200;
    /**
     * Temporary request header that prepareHar adds to mark an externalized body;
     * replaceExternalizedBodies finds it on the sampler's HeaderManager, removes it and replaces
     * the sampler body with an expression that loads the file at run time.
     */
    private static final String EXTERNAL_BODY_HEADER = "X-DCAI-External-Body";
    /**
     * Second header carrying the same relative path; replaceExternalizedBodies removes only
     * EXTERNAL_BODY_HEADER, so this one stays wherever the conversion kept it.
     */
    private static final String DCAI_PATH_HEADER = "DCAI-path";
    /**
     * Folder for externalized request bodies, whose files are named by content hash; like
     * RESPONSE_BODIES_DIR it is emptied of files by prepareHar before anything is written.
     */
    private static final String REQUEST_BODIES_DIR = "request-bodies";
    /**
     * Matches whole names such as 'PAGE_12_Login', case-insensitively and with optional spaces;
     * group 1 is the page number and group 2 the rest, which renamePageTransactionControllers
     * turns into '012_Login'.
     */
    private static final Pattern PAGE_TRANSACTION_NAME_PATTERN = Pattern.compile("^\\s*PAGE_\\s*(\\d+)(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Resolution is one second: two prepares of the same file within one second produce the same
     * output name, and the second write replaces the first file.
     */
    private static final DateTimeFormatter HAR_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Dialog created by setupInputDialog; the pack, recentre, cursor and dispose calls all go
     * through this field, so it stays null until setupInputDialog has run and the methods that use
     * it check for null.
     */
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
    /**
     * Folder of the last approved choice in showFileChooser; getDefaultDirectory falls back to it
     * only when no usable FileServer base directory exists.
     */
    private String lastJFCDirectory;
    /**
     * Read-only text field used as the status line; every action writes its progress here, black
     * or blue while working, orange for warnings and red for failures.
     */
    private JTextField labelStatus;
    /**
     * Shows the quota summary that fetchAndDisplayStorageStatus fetches on a background thread
     * while the dialog is being built; it reads 'Loading' until that thread reports.
     */
    private JTextField storageStatusLabel;
    /**
     * Shared by the upload workers and the Ingest flow; each run resets it to determinate 0%
     * before starting, and Ingest switches it to indeterminate once one side has finished.
     */
    private JProgressBar uploadProgressBar;
    /**
     * Each Convert or Ingest run adds its own cancel listener and removes it once its worker
     * reports completion, so a click is meant for the upload currently running.
     */
    private JButton btCancelUpload;
    /**
     * Row holding the progress bar and the cancel button; hidden until a run starts and hidden
     * again when it ends.
     */
    private JPanel uploadProgressPanel;

    /**
     * Set by callServerConvertHar from the response's har_quality block and read after conversion;
     * volatile because Ingest writes them on a SwingWorker thread and reads them in done() on the
     * event thread.
     */
    private volatile String lastHarQualityGrade;
    private volatile String lastHarQualityMessage;

    // Domain selection panel
    private JPanel domainSelectionPanel;
    /**
     * Scroll pane whose viewport view is the checkbox container that populateDomainPanel clears
     * and refills on each scan.
     */
    private JScrollPane domainScrollPane;
    /**
     * Host name to checkbox, rebuilt by each successful scan; while it is empty,
     * blockIfNoDomainsSelected lets every action through and updateExcludeFilterFromDomains
     * returns the Excludes field unchanged.
     */
    private Map<String, JCheckBox> domainCheckboxes;
    /**
     * Host name to request count from the last successful scan; populateDomainPanel replaces its
     * whole content with each new result.
     */
    private Map<String, Integer> domainCounts; // Domain -> action count
    private JButton btSelectAllDomains;
    private JButton btDeselectAllDomains;

    /**
     * Written into HTTP Request Defaults by configureHttpRequestDefaults only where the JMX leaves
     * the connect timeout, response timeout or implementation empty; the timeouts are milliseconds
     * stored as property strings.
     */
    private static final String DEFAULT_CONNECT_TIMEOUT = "60000";
    private static final String DEFAULT_RESPONSE_TIMEOUT = "120000";
    /**
     * Fallback implementation name used when the combo is missing or has no selection; it equals
     * the combo's first item.
     */
    private static final String DEFAULT_HTTP_IMPLEMENTATION = "HttpClient4";

    static {
        // Filled once in the static block, so whichever instance JMeter asks for its action names
        // reports the same single command.
        commands.add(ACTION_MENU_TOOL);
        try {
            log.debug("DCAIHarImportGui static init: class loaded and MenuCreator registered");
        } catch (Throwable t) {
            // ignore if logger not available
        }
    }

    public DCAIHarImportGui() {
        log.debug("Creating DCAIHarImportGui");
    }

    /**
     * Uses the simple class name as the resource label, so renaming the class changes the label as
     * well.
     */
    public String getLabelResource() {
        return this.getClass().getSimpleName();
    }

    /**
     * Opens a new dialog instance instead of reusing this one, so every dialog starts with fresh
     * widgets, empty domain maps and no earlier quality result; the JMeter main frame becomes the
     * dialog's owner.
     */
    @Override
    public void doAction(ActionEvent e) throws IllegalUserActionException {
        DCAIHarImportGui magicTool = new DCAIHarImportGui();
        magicTool.showInputDialog(GuiPackage.getInstance().getMainFrame());
    }

    /**
     * Widgets must exist before launchInputDialog packs and shows the dialog, which is why setup
     * comes first.
     */
    public void showInputDialog(JFrame frame) {
        setupInputDialog(frame);
        launchInputDialog();
    }

    /**
     * Sizes, centres and shows the dialog; pack must run first so the preferred size is known
     * before the width is adjusted.
     */
    private void launchInputDialog() {
        messageDialog.pack();

        // Set a reasonable size for the dialog
        Dimension d = messageDialog.getSize();
        // Halves the packed width but keeps at least 400 px: a packed width of 1200 gives 600 and
        // one of 500 gives 400; the packed height is kept as it is.
        int width = Math.max(400, d.width / 2); // Ensure minimum width
        messageDialog.setSize(width, d.height);
        ComponentUtil.centerComponentInWindow(messageDialog);
        messageDialog.setVisible(true);
    }

    /**
     * Builds the dialog and every widget without showing it; showInputDialog adds the sizing and
     * display step.
     */
    public void setupInputDialog(JFrame frame) {
        // The false flag makes the dialog non-modal, so the JMeter main window stays usable while
        // an import runs in the background.
        messageDialog = new EscapeDialog(frame, "Load Magic HAR/SAZ Import", false);
        setupContentPane();
    }

    /**
     * Stacks the rows top to bottom in a VerticalPanel: storage status, the two file choosers, the
     * Excludes field, options with the Ingest button, the hidden control buttons, the domain list,
     * the status line and the hidden progress row.
     */
    private void setupContentPane() {

        // The content pane gets a BorderLayout with a 5 px vertical gap, and everything goes into
        // one panel with 15 px padding in its centre.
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
        // Added first, so the storage summary sits at the top of the dialog above the file
        // choosers.
        vp.add(storageStatusLabel);
        vp.add(setupFileChooserPanel());

        vp.add(createFilterAndPausePanel());
        vp.add(createCheckbox());
        vp.add(createControls());

        // Domain selection panel
        domainSelectionPanel = createDomainSelectionPanel();
        // The domain panel starts hidden and becomes visible once a scan finds at least one host.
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
        btCancelUpload.setEnabled(false);

        uploadProgressPanel.add(uploadProgressBar, BorderLayout.CENTER);
        uploadProgressPanel.add(btCancelUpload, BorderLayout.EAST);
        uploadProgressPanel.setPreferredSize(new Dimension(500, 35)); // Preferred size
        uploadProgressPanel.setMinimumSize(new Dimension(400, 35)); // Set minimum size
        // showProgressPanel makes this row visible when a run starts and hideProgressPanel hides
        // it again, each time re-packing and recentring the dialog.
        uploadProgressPanel.setVisible(false); // Initially hidden

        vp.add(uploadProgressPanel);

        fileChooserPanel.add(vp);
        panel.add(fileChooserPanel, BorderLayout.CENTER);

        c.add(panel);

        // Fetch and display storage status on load
        fetchAndDisplayStorageStatus();
    }
    
    /**
     * Holds metadata from HAR upload for UDV (Settings block) injection.
     * Stored separately from external body upload (dcai.har.* properties).
     */
    private static class UploadMetadata {
        /**
         * Holds what an upload returned for the Settings variables, post-import indexing and the
         * external body upload; success is true only through the five-argument constructor, and
         * all fields are final.
         */
        final String userId;
        final String projectId;       // Derived from input filename
        final String fileName;        // Uploaded HAR filename
        final String harId;           // Backend HAR ID from upload response
        final String storagePath;     // Storage path from upload response
        final boolean success;        // Whether upload succeeded
        final String errorMessage;    // Error message if upload failed
        
        /**
         * Shortcut for a successful upload; errorMessage stays null.
         */
        UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath) {
            this(userId, projectId, fileName, harId, storagePath, true, null);
        }
        
        /**
         * Full constructor behind both the success shortcut and error(); a record never changes
         * after the upload callback creates it.
         */
        UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath, boolean success, String errorMessage) {
            this.userId = userId;
            this.projectId = projectId;
            this.fileName = fileName;
            this.harId = harId;
            this.storagePath = storagePath;
            this.success = success;
            this.errorMessage = errorMessage;
        }
        
        /**
         * Failure record with no file name, HAR id or storage path; uploadExternalBodiesAsync
         * returns at once for it because success is false.
         */
        static UploadMetadata error(String userId, String projectId, String errorMessage) {
            return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
        }
    }
    
    /**
     * Dispatches on the action command with independent if blocks compared by equals; because the
     * commands differ, at most one block does work per event, and an unknown command falls through
     * with no effect.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        // Set when the Convert or Ingest setup throws; only the Convert block reads it afterwards.
        Exception failure = null;
        
        // Menu Action
        if (action.equals(ACTION_MENU_TOOL)) {
            try {
                this.doAction(event);
            } catch (IllegalUserActionException e1) {
                // The exception is printed and not rethrown, so a failing doAction leaves this
                // handler normally.
                e1.printStackTrace();
            }
        }
        
        // GUI Action
        if (action.equals(ACTION_CONVERT) || action.equals(ACTION_CONVERT_AND_LOAD_SCRIPT)) {

            // Convert generates the JMX on the event thread first and then uploads the capture
            // with a HarUploadWorker; that worker's done() reloads, rewrites and saves the JMX
            // and, for the load command, inserts the plan into JMeter.
            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            // canRead is false for a missing file and for an empty path, so an empty input field
            // ends the run here.
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block conversion if no domains are selected
            if (blockIfNoDomainsSelected()) {
                return;
            }

            // Returns the configured CSV, a CSV generated from a txn-markers JSON beside the
            // capture, or an empty string; only a non-empty result has to be readable.
            String externalFileInfoIn = resolveExternalTransactionInfoCsv(fileHarIn);
            if (!externalFileInfoIn.isEmpty()) {
                File externalCsvFile = new File(externalFileInfoIn);
                if (!externalCsvFile.canRead()) {
                    this.labelStatus.setText("Tool HAR Convertor Finished KO, CAN'T READ CSV externalFileInfoIn = " + externalFileInfoIn);
                    this.labelStatus.setForeground(Color.RED);
                    return;
                }
            }
                
            // The null checks keep this block working if a widget was never created; each one
            // falls back to the default shown.
            String fileJmxOut = this.fileJmxOutTextField != null ? this.fileJmxOutTextField.getText() : "";
            String recordXmlOut = this.fileRecordOutTextField != null ? this.fileRecordOutTextField.getText() : "";
            String regexFilterInclude = "";
            // The exclude regex merges the Excludes field with one alternative per unticked
            // domain; the include regex below stays empty.
            String regexFilterExclude = updateExcludeFilterFromDomains();
            
            // Without an output path the JMX goes next to the input with its last extension
            // replaced, e.g. /data/login.har gives /data/login.jmx.
            if (fileJmxOut.trim().isEmpty()) {
                // build a default value
                fileJmxOut = fileHarIn.substring(0,fileHarIn.lastIndexOf(".")) + ".jmx" ;
            }
            if (regexFilterInclude.trim().isEmpty()) {
                // build a default value
                regexFilterInclude = "";
            }
            
            // Timer simulation follows the pause checkbox, true when it is missing; the field
            // below only supplies the gap that starts a new transaction in the local generator.
            boolean useTimersSimular = this.isAddPauseCheckbox != null ? this.isAddPauseCheckbox.isSelected() : true;
            String createNewTransactionAfterRequestMsString = this.pauseBetweenUrlTextField != null ? this.pauseBetweenUrlTextField.getText() : "5000";
            long createNewTransactionAfterRequestMs = 0;
            // An empty field keeps the gap at 0, and text that is not an int is logged and also
            // gives 0; the value is passed to the local generator only, not to the server
            // conversion.
            if (!createNewTransactionAfterRequestMsString.isEmpty()){
                try {
                    createNewTransactionAfterRequestMs = Integer.parseInt(createNewTransactionAfterRequestMsString);
                    if (useTimersSimular && createNewTransactionAfterRequestMs > 0) {
                        useTimersSimular = true;
                    }
                } catch (Exception err) {
                    log.warn("Error parsing long parameter , value = "+createNewTransactionAfterRequestMsString+", set to 0");
                    createNewTransactionAfterRequestMs = 0;
                }
            } 
            
            // Start numbers default to 1; text that is not an int, 0 and negatives all become 1,
            // e.g. '-3' or 'abc' gives 1 while '7' stays 7.
            String pageNumberStartString = this.pageStartNumberTextField != null ? this.pageStartNumberTextField.getText() : "1";
            int pageNumberStart = 1;
            if (!pageNumberStartString.isEmpty()){
                try {
                    pageNumberStart = Integer.parseInt(pageNumberStartString);
                } catch (Exception err) {
                    log.warn("Error parsing int parameter , value = "+pageNumberStartString+", set to 1");
                    pageNumberStart = 1;
                }
            } 
            if (pageNumberStart <= 0) {
                pageNumberStart = 1;
            }
            
            // Same rule for the sampler start number: anything unparsable or not positive becomes
            // 1.
            String samplerNumberStartString = this.samplerStartNumberTextField != null ? this.samplerStartNumberTextField.getText() : "1";
            int samplerNumberStart = 1;
            if (!samplerNumberStartString.isEmpty()){
                try {
                    samplerNumberStart = Integer.parseInt(samplerNumberStartString);
                } catch (Exception err) {
                    log.warn("Error parsing int parameter , value = "+samplerNumberStartString+", set to 1");
                    samplerNumberStart = 1;
                }
            } 
            if (samplerNumberStart <= 0) {
                samplerNumberStart = 1;
            }
            
            // Defaults used when a widget is missing: cookie and cache headers removed, result
            // tree record and assertions on, transaction-name info, WebSocket and correlation off.
            boolean isRemoveCookieHeader = this.isRemoveCookieCheckbox != null ? this.isRemoveCookieCheckbox.isSelected() : true;
            boolean isRemoveCacheRequestHeader = this.isRemoveCacheRequestHeaderCheckbox != null ? this.isRemoveCacheRequestHeaderCheckbox.isSelected() : true;
            boolean isAddResultTreeRecord = this.isAddResultTreeRecordCheckbox != null ? this.isAddResultTreeRecordCheckbox.isSelected() : true;
            boolean isUseLrwrTransactionName = this.isUseLrwrTransactionNameCheckbox != null ? this.isUseLrwrTransactionNameCheckbox.isSelected(): false;
            boolean isWebSocketPDoornbosch = this.isWebSocketPDoornboschCheckbox != null ? this.isWebSocketPDoornboschCheckbox.isSelected(): false;
            boolean isEnableAssertions = this.isEnableAssertionsCheckbox != null ? this.isEnableAssertionsCheckbox.isSelected() : true;
            boolean isEnableCorrelation = this.isEnableCorrelationCheckbox != null ? this.isEnableCorrelationCheckbox.isSelected() : false;
            // 'AI-Enhanced' in the combo maps to strictness 'strict'; any other item, including a
            // missing combo, maps to 'medium'.
            String assertionStrictness = "AI-Enhanced".equals(this.assertionStrictnessCombo != null ? this.assertionStrictnessCombo.getSelectedItem() : "Standard (Non-AI)") ? "strict" : "medium";

            // Sent only to the local generator, as 'transaction_name' when the checkbox is ticked
            // and empty otherwise.
            String fLrwrInfo = ""; 
            if (isUseLrwrTransactionName) {
                fLrwrInfo = "transaction_name";
            }

            try {
                // Execute
                this.btConvert.setEnabled(false);
                this.labelStatus.setText("Tool HAR Convert Running");
                log.debug("Before HarForJMeter.generateJmxAndRecord (DCAI)");

                // Count handed to the credit recorder below; callServerConvertHar returns 0, so
                // only a local generation can report calls to record.
                int llmCallCount = 0;
                // The server path is tried first here in every case; isServerJmxEnabled only
                // appears in the log lines.
                boolean useServerJmxPath = true;

                if (useServerJmxPath) {
                    // SERVER VERSION: Send HAR to API for processing
                    log.info("[ServerJMX] Convert path: using SERVER-SIDE generation (serverJmx={}, correlation={})",
                            isServerJmxEnabled(), isEnableCorrelation);
                    log.info("[ServerJMX] HAR: {}, JMX out: {}, assertions={}, strictness={}",
                            fileHarIn, fileJmxOut, isEnableAssertions, assertionStrictness);
                    try {
                        // Blocks the event thread until the HTTP call returns, which may take up
                        // to the request's 120 s timeout; the status text set above may not
                        // repaint meanwhile.
                        llmCallCount = callServerConvertHar(
                            fileHarIn, fileJmxOut,
                            useTimersSimular, isRemoveCookieHeader, isRemoveCacheRequestHeader,
                            isEnableAssertions, assertionStrictness,
                            isEnableCorrelation,
                            pageNumberStart, samplerNumberStart,
                            new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                            externalFileInfoIn
                        );
                    } catch (RuntimeException serverEx) {
                        // If server returned 404, fall back to local
                        if (serverEx.getMessage() != null && serverEx.getMessage().contains("HTTP 404")) {
                            // callServerConvertHar puts 'HTTP 404' into its message for that
                            // status; clearing the flag lets the local block below run within this
                            // same call.
                            log.warn("[ServerJMX] Server endpoint returned 404 — falling back to CLIENT-SIDE generation");
                            useServerJmxPath = false; // fall through to local block below
                            llmCallCount = 0;
                        } else {
                            // Any other server failure reaches the outer catch, which shows it in
                            // red and re-enables both buttons; no upload starts in that case.
                            throw serverEx;
                        }
                    }
                }

                // Runs only after the 404 fallback above has cleared the flag.
                if (!useServerJmxPath) {
                    // LOCAL VERSION: Process locally
                    log.info("[ServerJMX] Convert path: using CLIENT-SIDE generation (serverJmx={}, correlation={})",
                            isServerJmxEnabled(), isEnableCorrelation);
                    // Returns a temporary copy without the static entries, or null when nothing
                    // was removed or the file could not be parsed; null means the input path is
                    // converted as it is.
                    File convertInput = preFilterStaticResources(new File(fileHarIn));
                    // The local generator's return value is treated as the number of LLM calls
                    // made during generation.
                    llmCallCount = HarForJMeter.generateJmxAndRecord(
                        convertInput != null ? convertInput.getAbsolutePath() : fileHarIn,
                        20000000,
                        fileJmxOut,
                        createNewTransactionAfterRequestMs,
                        useTimersSimular,
                        isRemoveCookieHeader,
                        isRemoveCacheRequestHeader,
                        regexFilterInclude,
                        regexFilterExclude,
                        recordXmlOut,
                        pageNumberStart,
                        samplerNumberStart,
                        fLrwrInfo,
                        isAddResultTreeRecord,
                        isWebSocketPDoornbosch,
                        "",
                        isEnableAssertions,
                        assertionStrictness
                    );
                }

                // Consume credits for Quinn AI usage
                if (llmCallCount > 0) {
                    // Records the calls and refreshes credits on a separate thread, so this
                    // handler does not wait for it.
                    consumeCreditsForQuinn(llmCallCount);
                }

                // Show quality warning if proceeding despite warnings
                if ("warning".equals(lastHarQualityGrade) && lastHarQualityMessage != null) {
                    log.warn("[HARQuality] Proceeding with warning: {}", lastHarQualityMessage);
                    final String qualityMsg = lastHarQualityMessage;
                    // invokeLater queues the notice behind the current event, so this handler
                    // finishes starting the upload before the dialog appears.
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(messageDialog,
                            qualityMsg,
                            "HAR Quality Notice", JOptionPane.INFORMATION_MESSAGE)
                    );
                }

                log.debug("After HarForJMeter.generateJmxAndRecord (DCAI) - injecting UUID tags");
                

                // Upload HAR file to DCAI backend with UDV injection
                this.labelStatus.setText("Tool HAR Convert Running - Preparing upload...");
                // Blue marks work in progress; done() later turns it black on success, orange on
                // warnings or red on errors.
                this.labelStatus.setForeground(Color.BLUE);

                // The progress bar is reset and shown before the worker starts, so it never shows
                // a previous run's value or an Ingest's indeterminate state.
                uploadProgressBar.setIndeterminate(false);
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                btCancelUpload.setEnabled(true);
                showProgressPanel();

                // Final variables for worker closure
                final String finalFileHarIn = fileHarIn;
                // Copies for the anonymous worker below; a local captured by an inner class must
                // be effectively final, and fileJmxOut was reassigned above.
                final String finalRegexFilterExclude = regexFilterExclude;
                final String finalFileJmxOut = fileJmxOut;
                final String finalRecordXmlOut = recordXmlOut;
                final String finalActionCommand = action;

                // Resolve user ID from login property (required)
                String userId;
                try {
                    // The required API key serves as the user id; if it cannot be resolved the run
                    // stops here, although the JMX file was already generated.
                    userId = resolveHarUploadUserId();
                    log.debug("Resolved user ID for upload: {}", userId);
                } catch (Exception e) {
                    log.error("Failed to resolve user ID for upload", e);
                    this.labelStatus.setText("Upload failed: " + e.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    hideProgressPanel();
                    setButtonEnabled(btConvert, true);
                    setButtonEnabled(btConvertAndLoad, true);
                    return;
                }
                final String finalUploadUserId = userId;

                log.debug("Creating HarUploadWorker for file: {}", fileHarIn);
                // Uploads the file named in the input field as it is, with the exclude regex
                // attached; progress goes to the shared bar, messages to the status line, and the
                // cancel button is wired further below.
                HarUploadWorker uploadWorker = new HarUploadWorker(
                    new File(fileHarIn),
                    finalUploadUserId,
                    // Remove file extension for project ID (e.g., "sample.har" -> "sample")
                    new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                    null,  // No custom metadata
                    finalRegexFilterExclude,  // Exclude filter for tracking
                    uploadProgressBar,
                    this.labelStatus,
                    btCancelUpload
                ) {
                    // Runs once the upload ends, whether cancelled, failed or successful, and
                    // drives the rest of Convert: cancel check, metadata, quota abort, tree
                    // rewrite, save and optional insertion.
                    @Override
                    protected void done() {
                        // The widget calls that follow rely on done() running on the event thread,
                        // as SwingWorker guarantees.
                        super.done();

                        try {
                            // Hide progress bar
                            hideProgressPanel();

                            // Handle cancellation
                            if (isCancelled()) {
                                log.debug("Upload was cancelled by user");
                                labelStatus.setText("Upload cancelled");
                                labelStatus.setForeground(Color.ORANGE);
                                setButtonEnabled(btConvert, true);
                                setButtonEnabled(btConvertAndLoad, true);
                                return;
                            }

                            // Get upload result
                            DCAIHarUploader.UploadResult result = get();
                            UploadMetadata uploadMetadata = null;

                            // Store metadata for UDV injection
                            if (result != null && result.isSuccess()) {
                                log.debug("HAR uploaded successfully, metadata available for UDV injection");
                                labelStatus.setText("Tool HAR Convert Running - Upload successful, injecting UUIDs...");
                                labelStatus.setForeground(Color.BLUE);

                                // The project id repeats the upload's rule, the input name minus
                                // its last extension, and the file name prefers the value the
                                // server returned.
                                uploadMetadata = new UploadMetadata(
                                    finalUploadUserId,
                                    new File(finalFileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                                    result.getFileName() != null ? result.getFileName() : new File(finalFileHarIn).getName(),
                                    result.getHarId(),
                                    result.getStoragePath()
                                );

                                // Store metadata in JMeter properties for ExternalBodyHelper to use
                                JMeterUtils.setProperty("dcai.har.user_id", finalUploadUserId);
                                // JMeter properties are global, so each import overwrites the
                                // values left by the previous one.
                                JMeterUtils.setProperty("dcai.har.project_id", uploadMetadata.projectId);
                                JMeterUtils.setProperty("dcai.har.filename", uploadMetadata.fileName);
                                log.debug("Stored HAR metadata properties for ExternalBodyHelper: user={}, project={}, file={}", finalUploadUserId, uploadMetadata.projectId, uploadMetadata.fileName);

                                // Upload external bodies found next to the HAR file
                                File harParentForUpload = new File(finalFileHarIn).getParentFile();
                                // Starts only when request-bodies or response-bodies beside the
                                // input holds files, and then on its own daemon thread.
                                uploadExternalBodiesAsync(harParentForUpload, uploadMetadata, "Convert");
                            } else if (result != null && !result.isSuccess()) {
                                log.warn("HAR upload failed: {}", result.getMessage());
                                labelStatus.setText("Warning: HAR upload failed - " + result.getMessage());
                                labelStatus.setForeground(Color.ORANGE);
                                // A quota-like message aborts the rest: the generated JMX and
                                // record file are deleted and nothing is loaded. Any other failure
                                // only warns, and the plan is still processed without metadata.
                                if (isQuotaExceeded(result.getMessage())) {
                                    labelStatus.setText(buildQuotaStatusSummary(result.getMessage()));
                                    labelStatus.setForeground(Color.RED);
                                    maybeShowQuotaExceededMessage(result.getMessage());
                                    cleanupGeneratedFiles(finalFileJmxOut, finalRecordXmlOut);
                                    setButtonEnabled(btConvert, true);
                                    setButtonEnabled(btConvertAndLoad, true);
                                    return;
                                }
                            } else {
                                // A null result also continues, with uploadMetadata left null.
                                log.warn("HAR upload failed or returned no metadata");
                                labelStatus.setText("Warning: HAR upload failed");
                                labelStatus.setForeground(Color.ORANGE);
                            }

                            // Load JMX and inject UUID tags + Settings block
                            HashTree jmxTree = SaveService.loadTree(new File(finalFileJmxOut));
                            // The JMX is reloaded into a tree, changed by the walks below and
                            // saved over the same path. Tagging and zstd removal have no try of
                            // their own, so a failure in them ends this callback through the final
                            // catch without saving.
                            injectUuidIntoSamplers(jmxTree);
                            int zstdRemovedConvert = removeZstdFromAcceptEncoding(jmxTree);
                            if (zstdRemovedConvert > 0) {
                                log.debug("Removed 'zstd' from {} Accept-Encoding header(s) (convert)", zstdRemovedConvert);
                            }
                            // Rename PAGE_* Transaction Controllers to clean names
                            try {
                                int renameCountConvert = renamePageTransactionControllers(jmxTree);
                                if (renameCountConvert > 0) {
                                    log.debug("Renamed {} PAGE_* Transaction Controller(s) (convert)", renameCountConvert);
                                }
                            } catch (Exception renameErr) {
                                log.warn("Failed to rename PAGE_* Transaction Controllers (convert): {}", renameErr.getMessage());
                            }
                            // From here on each step catches its own failure and only logs a
                            // warning, so the plan is still saved without that one change.
                            try {
                                // With null metadata only the HAR path and pause variables are
                                // written, and no upload context is cached.
                                injectDcaiSettings(jmxTree, finalFileHarIn, uploadMetadata);
                            } catch (Exception settingsEx) {
                                log.warn("Failed to inject DCAI Settings UDV (convert): {}", settingsEx.getMessage());
                            }
                            // Update existing pause actions to use ${DCAI_PAUSE} property
                            try {
                                // Every PAUSE action visited is counted, including ones already
                                // pointing at the variable, so the logged number is not a count of
                                // changes.
                                int pausesUpdated = updatePauseActions(jmxTree);
                                if (pausesUpdated > 0) {
                                    log.debug("Updated {} existing pause actions to use ${} (convert)", pausesUpdated, DCAI_PAUSE_VAR);
                                }
                            } catch (Exception pauseEx) {
                                log.warn("Failed to update pause actions (convert): {}", pauseEx.getMessage());
                            }
                            // Replace externalized request bodies with FileToString references
                            try {
                                File jmxParentDir = new File(finalFileJmxOut).getParentFile();
                                // Runs before saving, so for the samplers it handles the temporary
                                // external-body header never reaches the stored JMX.
                                int replaced = replaceExternalizedBodies(jmxTree, jmxParentDir);
                                if (replaced > 0) {
                                    log.debug("Replaced {} externalized request bodies with FileToString references (convert)", replaced);
                                }
                            } catch (Exception bodyEx) {
                                log.warn("Failed to replace externalized bodies (convert): {}", bodyEx.getMessage());
                            }
                            // Configure HTTP Request Defaults with timeouts
                            try {
                                // Reads the HTTP implementation combo as it is now, when the
                                // upload finishes, which may differ from its state when Convert
                                // was pressed.
                                int defaultsConfigured = configureHttpRequestDefaults(jmxTree);
                                if (defaultsConfigured > 0) {
                                    log.debug("Configured {} HTTP Request Defaults element(s) with timeouts and implementation (convert)", defaultsConfigured);
                                }
                            } catch (Exception defaultsEx) {
                                log.warn("Failed to configure HTTP Request Defaults (convert): {}", defaultsEx.getMessage());
                            }
                            // Overwrites the generator's file with the rewritten tree; the
                            // insertion below uses the tree in memory rather than reading this
                            // file back.
                            try (FileOutputStream jmx = new FileOutputStream(finalFileJmxOut)) {
                                SaveService.saveTree(jmxTree, jmx);
                            }

                            // Handle Load button
                            final UploadMetadata finalUploadMetadata = uploadMetadata;
                            // Only the load command inserts the plan and runs the post-import
                            // actions, which also close this dialog.
                            if (finalActionCommand.equals(ACTION_CONVERT_AND_LOAD_SCRIPT)) {
                                labelStatus.setText("Tool HAR Convert Running - Inserting test plan into JMeter (this may take a while for large plans)...");
                                labelStatus.setForeground(Color.BLUE);

                                // Deferred with invokeLater so the status text above can paint
                                // before the long insertion occupies the event thread.
                                SwingUtilities.invokeLater(() -> {
                                    try {
                                        // Show busy cursor during potentially long operation
                                        if (messageDialog != null) {
                                            messageDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                        }

                                        // Throws IllegalUserActionException for an empty tree or
                                        // missing GUI parts, which the catch below reports in red.
                                        insertLoadedTreeIntoJMeter(jmxTree, "convert", finalFileJmxOut);

                                        // Perform post-import actions
                                        performPostImportActions(finalFileJmxOut, finalUploadMetadata);

                                        // The buttons come back on only after insertion and the
                                        // post-import steps succeed; the catch below restores them
                                        // otherwise.
                                        btConvert.setEnabled(true);
                                        btConvertAndLoad.setEnabled(true);

                                        if (!finalRecordXmlOut.isEmpty()) {
                                            labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + finalRecordXmlOut);
                                        } else {
                                            labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut);
                                        }
                                        labelStatus.setForeground(Color.BLACK);
                                    } catch (Exception loadEx) {
                                        log.error("Error inserting loaded tree into JMeter (convert)", loadEx);
                                        labelStatus.setText("Error inserting JMX: " + loadEx.getMessage());
                                        labelStatus.setForeground(Color.RED);
                                        setButtonEnabled(btConvert, true);
                                        setButtonEnabled(btConvertAndLoad, true);
                                    } finally {
                                        // Restore normal cursor
                                        if (messageDialog != null) {
                                            messageDialog.setCursor(Cursor.getDefaultCursor());
                                        }
                                    }
                                });
                            } else {
                                // Not loading, just finish
                                btConvert.setEnabled(true);
                                btConvertAndLoad.setEnabled(true);

                                if (!finalRecordXmlOut.isEmpty()) {
                                    labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + finalRecordXmlOut);
                                } else {
                                    labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut);
                                }
                                labelStatus.setForeground(Color.BLACK);
                            }
                        } catch (Exception finalEx) {
                            log.error("Error processing upload result", finalEx);
                            labelStatus.setText("Error processing upload: " + finalEx.getMessage());
                            labelStatus.setForeground(Color.RED);
                            setButtonEnabled(btConvert, true);
                            setButtonEnabled(btConvertAndLoad, true);
                        }
                    }
                };

                // Wire up cancel button; it is unwired once the upload is done, so runs do not
                // pile up listeners
                ActionListener cancelConvert = e -> {
                    // cancel(true) also interrupts the upload thread if it is still running;
                    // done() then sees isCancelled and stops.
                    log.debug("User requested upload cancellation");
                    uploadWorker.cancel(true);
                };
                btCancelUpload.addActionListener(cancelConvert);
                // SwingWorker reports its state and progress changes to this listener; the first
                // event seen after completion detaches the cancel listener.
                uploadWorker.addPropertyChangeListener(ev -> {
                    if (uploadWorker.isDone()) {
                        btCancelUpload.removeActionListener(cancelConvert);
                    }
                });
    
                log.debug("Executing HarUploadWorker...");
                // Returns at once; the upload and its done() carry on after this handler has
                // returned.
                uploadWorker.execute();
                log.debug("HarUploadWorker.execute() returned - worker is now running in background");
            } catch (Exception ex) {
                ex.printStackTrace();
                failure = ex;
                this.btConvert.setEnabled(true);
                this.btConvertAndLoad.setEnabled(true);
                this.labelStatus.setText("Tool HAR Convertor Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }

            if (null == failure) {
                this.btConvert.setEnabled(true);
            }
        }
        
        // Prepare writes a timestamped, filtered copy next to the capture and points the input
        // field at it, so a following Convert or Ingest works on the copy.
        if (action.equals(ACTION_PREPARE_HAR)) {

            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block conversion if no domains are selected
            if (blockIfNoDomainsSelected()) {
                // With no domain ticked nothing is written and the Prepare button is left as it
                // was.
                return;
            }

            // Convert SAZ to HAR locally first (with domain filtering), then prepare the converted HAR
            if (fileHarIn.toLowerCase().endsWith(".saz")) {
                // A SAZ is first converted to a temporary HAR in the same folder, keeping only
                // ticked domains, or every domain when no scan ran; the temp file is deleted when
                // the JVM exits.
                this.btPrepareHar.setEnabled(false);
                this.labelStatus.setText("Converting SAZ locally...");
                this.labelStatus.setForeground(Color.BLUE);

                try {
                    Set<String> sazDomains = getSelectedDomains();
                    String convertedHar = DCAISazParser.convertToHar(harFile, sazDomains.isEmpty() ? null : sazDomains);
                    File convertedFile = File.createTempFile("saz-converted-", ".har", harFile.getParentFile());
                    convertedFile.deleteOnExit();
                    Files.writeString(convertedFile.toPath(), convertedHar, StandardCharsets.UTF_8);
                    // The field now names the temp HAR, so later actions read the converted file,
                    // not the SAZ.
                    this.fileHarInTextField.setText(convertedFile.getAbsolutePath());
                    harFile = convertedFile;
                    this.labelStatus.setText("SAZ converted, preparing HAR...");
                } catch (Exception sazEx) {
                    log.error("Error converting SAZ locally: {}", sazEx.getMessage(), sazEx);
                    this.labelStatus.setText("SAZ conversion failed: " + sazEx.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    this.btPrepareHar.setEnabled(true);
                    return;
                }
            }

            // The new name drops a dcai- prefix and the extension and adds the current time, e.g.
            // trace.har becomes trace-<yyyyMMdd-HHmmss>.har; for a converted SAZ the stamp goes on
            // the temp file's name.
            String fileHarOutShort = generateTimestampedHarName(harFile.getName());
            File fileHarOut = new File(harFile.getParentFile(), fileHarOutShort);
            // Same exclude regex as Convert: the Excludes field plus one alternative per unticked
            // domain.
            String regexFilterForPre = updateExcludeFilterFromDomains();
            try {
                // Execute
                this.btPrepareHar.setEnabled(false);
                this.labelStatus.setText("Preparing HAR ... ");
                this.labelStatus.setForeground(Color.BLACK);
                // Runs on the event thread; it also deletes old files in the output folder's
                // request-bodies and response-bodies before writing.
                prepareHar(harFile, fileHarOut, regexFilterForPre);
                this.btPrepareHar.setEnabled(true);
                // Because the field now names the prepared copy, a second Prepare works on that
                // copy and adds another stamp.
                this.fileHarInTextField.setText(fileHarOut.getAbsolutePath());
                this.labelStatus.setText("Prepare HAR Finished OK, fileHarOut="+fileHarOut.getAbsolutePath());
                this.labelStatus.setForeground(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.btPrepareHar.setEnabled(true);
                this.labelStatus.setText("Prepare HAR Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }
        }
        
        // Ingest chains a synchronous prepare, then a parallel upload and conversion, and only
        // when both sides finish reloads, rewrites, saves and inserts the JMX; the timings array
        // collects each stage's duration for one summary log line.
        if (action.equals(ACTION_INGEST)) {
            // Timing instrumentation: [0]=start, [1]=prepare, [2]=convert, [3]=upload, [4]=loadTree,
            // [5]=treeWalks, [6]=saveTree, [7]=insertGui, [8]=postImport
            long[] timings = new long[9];
            // Stages write into the shared array from several threads, and it is read only for
            // logging; slot 0 holds the click time.
            timings[0] = System.currentTimeMillis();

            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block ingest if no domains are selected
            if (blockIfNoDomainsSelected()) {
                return;
            }

            // Convert SAZ to HAR locally first (with domain filtering), then continue ingest with the HAR
            if (fileHarIn.toLowerCase().endsWith(".saz")) {
                // Same SAZ handling as Prepare, except that the Ingest button is not disabled yet,
                // so a conversion failure here leaves it enabled.
                this.labelStatus.setText("Ingest: Converting SAZ locally...");
                this.labelStatus.setForeground(Color.BLUE);

                try {
                    Set<String> sazDomains = getSelectedDomains();
                    String convertedHar = DCAISazParser.convertToHar(harFile, sazDomains.isEmpty() ? null : sazDomains);
                    File convertedFile = File.createTempFile("saz-converted-", ".har", harFile.getParentFile());
                    convertedFile.deleteOnExit();
                    Files.writeString(convertedFile.toPath(), convertedHar, StandardCharsets.UTF_8);
                    this.fileHarInTextField.setText(convertedFile.getAbsolutePath());
                    harFile = convertedFile;
                    this.labelStatus.setText("Ingest: SAZ converted, preparing...");
                } catch (Exception sazEx) {
                    log.error("Error converting SAZ locally: {}", sazEx.getMessage(), sazEx);
                    this.labelStatus.setText("SAZ conversion failed: " + sazEx.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    return;
                }
            }
            // Same naming as Prepare; this timestamped copy is the file that gets uploaded and
            // converted.
            String fileHarOutShort = generateTimestampedHarName(harFile.getName());
            File fileHarOut = new File(harFile.getParentFile(), fileHarOutShort);

            try {
                // === STEP 1: PREPARE HAR ===
                this.btIngest.setEnabled(false);
                // The Ingest button stays off until the run ends; each failure path below turns it
                // back on.
                this.labelStatus.setText("Ingest: Preparing HAR ... ");
                this.labelStatus.setForeground(Color.BLACK);

                String regexFilterForPreIng = updateExcludeFilterFromDomains();
                long tPrepareStart = System.currentTimeMillis();
                // Prepare runs synchronously on the event thread before any worker starts.
                prepareHar(harFile, fileHarOut, regexFilterForPreIng);
                timings[1] = System.currentTimeMillis() - tPrepareStart;
                log.info("[PERF] prepareHar completed in {}ms", timings[1]);
                this.fileHarInTextField.setText(fileHarOut.getAbsolutePath());

                // Determine if AI strategy is active (changes the status messages)
                boolean useAiStrategy = assertionStrictnessCombo != null && "AI-Enhanced".equals(assertionStrictnessCombo.getSelectedItem());
                // Only the wording of the status changes; the strictness sent onward is derived
                // again below from the same combo.
                if (useAiStrategy) {
                    this.labelStatus.setText("Ingest: AI analysis + converting (this may take a moment)...");
                } else {
                    this.labelStatus.setText("Ingest: Converting and loading...");
                }
                this.labelStatus.setForeground(Color.BLUE);
                // paintImmediately draws the text now, because the event thread stays busy with
                // synchronous steps until the workers start.
                this.labelStatus.paintImmediately(this.labelStatus.getVisibleRect());

                // Read UI fields on EDT
                String fileJmxOut = this.fileJmxOutTextField != null ? this.fileJmxOutTextField.getText() : "";
                String recordXmlOut = this.fileRecordOutTextField != null ? this.fileRecordOutTextField.getText() : "";
                String regexFilterInclude = "";
                String regexFilterExclude = updateExcludeFilterFromDomains();
                if (fileJmxOut.trim().isEmpty()) {
                    // Named after the prepared, timestamped HAR, e.g. login-<stamp>.har gives
                    // login-<stamp>.jmx, so each Ingest writes a new JMX instead of overwriting
                    // the last one.
                    fileJmxOut = fileHarOut.getAbsolutePath().substring(0, fileHarOut.getAbsolutePath().lastIndexOf(".")) + ".jmx";
                }

                // Options are read exactly as in Convert; the values captured below are what the
                // background workers use, even if the widgets change while they run.
                boolean useTimersSimular = this.isAddPauseCheckbox != null ? this.isAddPauseCheckbox.isSelected() : true;
                String createNewTransactionAfterRequestMsString = this.pauseBetweenUrlTextField != null ? this.pauseBetweenUrlTextField.getText() : "5000";
                long createNewTransactionAfterRequestMs = 0;
                if (!createNewTransactionAfterRequestMsString.isEmpty()) {
                    try {
                        createNewTransactionAfterRequestMs = Integer.parseInt(createNewTransactionAfterRequestMsString);
                        if (useTimersSimular && createNewTransactionAfterRequestMs > 0) {
                            useTimersSimular = true;
                        }
                    } catch (Exception err) {
                        log.warn("Error parsing long parameter , value = "+createNewTransactionAfterRequestMsString+", set to 0");
                        createNewTransactionAfterRequestMs = 0;
                    }
                }
                String pageNumberStartString = this.pageStartNumberTextField != null ? this.pageStartNumberTextField.getText() : "1";
                int pageNumberStart = 1;
                if (!pageNumberStartString.isEmpty()) {
                    try {
                        pageNumberStart = Integer.parseInt(pageNumberStartString);
                    } catch (Exception err) {
                        log.warn("Error parsing int parameter , value = "+pageNumberStartString+", set to 1");
                        pageNumberStart = 1;
                    }
                }
                if (pageNumberStart <= 0) {
                    pageNumberStart = 1;
                }

                String samplerNumberStartString = this.samplerStartNumberTextField != null ? this.samplerStartNumberTextField.getText() : "1";
                int samplerNumberStart = 1;
                if (!samplerNumberStartString.isEmpty()) {
                    try {
                        samplerNumberStart = Integer.parseInt(samplerNumberStartString);
                    } catch (Exception err) {
                        log.warn("Error parsing int parameter , value = "+samplerNumberStartString+", set to 1");
                        samplerNumberStart = 1;
                    }
                }
                if (samplerNumberStart <= 0) {
                    samplerNumberStart = 1;
                }

                boolean isRemoveCookieHeader = this.isRemoveCookieCheckbox != null ? this.isRemoveCookieCheckbox.isSelected() : true;
                boolean isRemoveCacheRequestHeader = this.isRemoveCacheRequestHeaderCheckbox != null ? this.isRemoveCacheRequestHeaderCheckbox.isSelected() : true;
                boolean isAddResultTreeRecord = this.isAddResultTreeRecordCheckbox != null ? this.isAddResultTreeRecordCheckbox.isSelected() : true;
                boolean isUseLrwrTransactionName = this.isUseLrwrTransactionNameCheckbox != null ? this.isUseLrwrTransactionNameCheckbox.isSelected(): false;
                boolean isWebSocketPDoornbosch = this.isWebSocketPDoornboschCheckbox != null ? this.isWebSocketPDoornboschCheckbox.isSelected(): false;
                boolean isEnableAssertions = this.isEnableAssertionsCheckbox != null ? this.isEnableAssertionsCheckbox.isSelected() : true;
                boolean isEnableCorrelation = this.isEnableCorrelationCheckbox != null ? this.isEnableCorrelationCheckbox.isSelected() : false;
                String assertionStrictness = "AI-Enhanced".equals(this.assertionStrictnessCombo != null ? this.assertionStrictnessCombo.getSelectedItem() : "Standard (Non-AI)") ? "strict" : "medium";

                String fLrwrInfo = "";
                if (isUseLrwrTransactionName) {
                    fLrwrInfo = "transaction_name";
                }

                // Markers are resolved from fileHarIn, the field text read at the start, so a
                // generated CSV is named after the input capture, e.g. login.har gives
                // login-txn.csv.
                String externalFileInfoIn = resolveExternalTransactionInfoCsv(fileHarIn);
                if (!externalFileInfoIn.isEmpty()) {
                    File externalCsvFile = new File(externalFileInfoIn);
                    if (!externalCsvFile.canRead()) {
                        this.labelStatus.setText("Ingest KO, CAN'T READ CSV externalFileInfoIn = " + externalFileInfoIn);
                        this.labelStatus.setForeground(Color.RED);
                        // Needed because this return comes after the button was disabled above.
                        this.btIngest.setEnabled(true);
                        return;
                    }
                }

                // Capture all variables needed by background threads as finals
                final String fFileJmxOut = fileJmxOut;
                // The workers use these copies instead of reading widgets, which must be touched
                // only on the event thread.
                final String fRecordXmlOut = recordXmlOut;
                final String fRegexFilterInclude = regexFilterInclude;
                final String fRegexFilterExclude = regexFilterExclude;
                final boolean fUseTimersSimular = useTimersSimular;
                final long fCreateNewTxnMs = createNewTransactionAfterRequestMs;
                final int fPageNumberStart = pageNumberStart;
                final int fSamplerNumberStart = samplerNumberStart;
                final boolean fRemoveCookie = isRemoveCookieHeader;
                final boolean fRemoveCache = isRemoveCacheRequestHeader;
                final boolean fAddResultTree = isAddResultTreeRecord;
                final boolean fWebSocket = isWebSocketPDoornbosch;
                final boolean fAssertions = isEnableAssertions;
                final boolean fCorrelation = isEnableCorrelation;
                final String fStrictness = assertionStrictness;
                final String fLrwr = fLrwrInfo;
                final String fExternalInfoCsv = externalFileInfoIn;
                final File fFileHarOut = fileHarOut;
                // For a SAZ input this is the temporary converted file, which also supplies the
                // project id below.
                final File fHarFile = harFile; // SAZ-converted temp file or original HAR

                // Resolve user ID on EDT (safe to read UI state here)
                String userId;
                try {
                    userId = resolveHarUploadUserId();
                    log.debug("Resolved user ID for ingest upload: {}", userId);
                } catch (Exception e) {
                    log.error("Failed to resolve user ID for ingest upload", e);
                    this.labelStatus.setText("Upload failed: " + e.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    setButtonEnabled(btIngest, true);
                    return;
                }
                final String finalUploadUserId = userId;

                // Pre-compute project ID on EDT
                final String fPrecomputedProjectId = fHarFile.getName().replaceFirst("[.][^.]+$", "");

                // === STEP 2: PARALLEL UPLOAD + CONVERSION ===
                // Both start simultaneously. Post-conversion is deferred until BOTH complete.
                final CompletableFuture<UploadMetadata> uploadFuture = new CompletableFuture<>();
                // The upload worker's done() completes uploadFuture with metadata or null, and the
                // conversion failure path completes it with null; the first completion wins and
                // later calls are ignored. importAborted, set on cancel, quota failure or
                // conversion failure, makes both the conversion done() and the chained callback
                // skip loading.
                final AtomicBoolean importAborted = new AtomicBoolean(false);
                // Reset so the bar starts determinate at 0%, whatever a previous run left behind.
                uploadProgressBar.setIndeterminate(false);
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                btCancelUpload.setEnabled(true);
                showProgressPanel();
                this.labelStatus.setText(useAiStrategy
                    ? "Ingest: Uploading + AI analysis (parallel)..."
                    : "Ingest: Uploading + converting (parallel)...");
                this.labelStatus.setForeground(Color.BLUE);
                this.labelStatus.paintImmediately(this.labelStatus.getVisibleRect());

                // Start parallel upload worker
                long tUploadStart = System.currentTimeMillis();
                log.debug("[PARALLEL] Creating HarUploadWorker for ingest file: {} (prepared from {})", fFileHarOut.getName(), fHarFile.getName());
                // Uploads the prepared copy, not the input capture; the project id comes from the
                // unprepared name, so trace.har prepared as trace-<stamp>.har still gives project
                // 'trace'.
                HarUploadWorker ingestUploadWorker = new HarUploadWorker(
                    fFileHarOut,
                    finalUploadUserId,
                    // Remove file extension for project ID (e.g., "sample.har" -> "sample")
                    fHarFile.getName().replaceFirst("[.][^.]+$", ""),
                    null,  // No custom metadata
                    fRegexFilterExclude,  // Exclude filter for tracking
                    uploadProgressBar,
                    null,  // Don't hijack labelStatus during conversion
                    btCancelUpload
                ) {
                    // Completes uploadFuture on every path, so the chained post-processing never
                    // waits forever; widget updates are queued with invokeLater.
                    @Override
                    protected void done() {
                        super.done();
                        // Upload-only timing (not including conversion)
                        timings[3] = System.currentTimeMillis() - tUploadStart;
                        log.info("[PERF] HarUploadWorker completed in {}ms", timings[3]);
                        try {
                            // Handle cancellation
                            if (isCancelled()) {
                                // The flag is set before the future completes, so the chained
                                // callback, if already attached, sees the abort and loads nothing.
                                log.debug("[PARALLEL] Upload was cancelled by user");
                                importAborted.set(true);  // Signal: no import should proceed
                                SwingUtilities.invokeLater(() -> {
                                    DCAIHarImportGui.this.labelStatus.setText("Upload cancelled");
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                    hideProgressPanel();
                                    setButtonEnabled(btIngest, true);
                                });
                                uploadFuture.complete(null);  // Complete with null — post-processing is skipped via importAborted
                                return;
                            }

                            // Get upload result
                            DCAIHarUploader.UploadResult result = get();
                            UploadMetadata uploadMetadata = null;

                            if (result != null && result.isSuccess()) {
                                log.debug("[PARALLEL] HAR uploaded successfully, metadata available for UDV injection");
                                // Metadata mirrors the Convert path, with the pre-preparation
                                // file's name as project id and as fallback file name.
                                uploadMetadata = new UploadMetadata(
                                    finalUploadUserId,
                                    fHarFile.getName().replaceFirst("[.][^.]+$", ""),
                                    result.getFileName() != null ? result.getFileName() : fHarFile.getName(),
                                    result.getHarId(),
                                    result.getStoragePath()
                                );

                                // Store metadata in JMeter properties for ExternalBodyHelper
                                JMeterUtils.setProperty("dcai.har.user_id", finalUploadUserId);
                                JMeterUtils.setProperty("dcai.har.project_id", uploadMetadata.projectId);
                                JMeterUtils.setProperty("dcai.har.filename", uploadMetadata.fileName);
                                log.debug("Stored HAR metadata properties for ExternalBodyHelper: user={}, project={}, file={}", finalUploadUserId, uploadMetadata.projectId, uploadMetadata.fileName);

                                // Upload external bodies found next to the prepared HAR file
                                File harDirForIngest = (fFileHarOut != null) ? fFileHarOut.getParentFile() : null;
                                // Body files are looked for beside the prepared HAR, which is
                                // where prepareHar wrote them.
                                uploadExternalBodiesAsync(harDirForIngest, uploadMetadata, "Ingest");

                                // Update GUI — upload done, waiting for conversion
                                // Set indeterminate: robust against parallel workers sharing the bar
                                SwingUtilities.invokeLater(() -> {
                                    // Indeterminate because the conversion side has no percentage
                                    // to report.
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText("✅ Upload complete. Converting test plan...");
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.BLUE);
                                });

                                uploadFuture.complete(uploadMetadata);  // Complete on SUCCESS only
                            } else if (result != null && !result.isSuccess()) {
                                log.warn("[PARALLEL] HAR upload failed: {}", result.getMessage());
                                // A quota failure stops the whole Ingest: no conversion result is
                                // loaded, and the JMX path and the prepared HAR are deleted on the
                                // event thread.
                                if (isQuotaExceeded(result.getMessage())) {
                                    // Quota exceeded — abort entire ingest (no conversion, no insertion)
                                    importAborted.set(true);
                                    final String quotaSummary = buildQuotaStatusSummary(result.getMessage());
                                    final String fPreparedHarPath = fFileHarOut != null ? fFileHarOut.getAbsolutePath() : null;
                                    SwingUtilities.invokeLater(() -> {
                                        DCAIHarImportGui.this.labelStatus.setText(quotaSummary);
                                        DCAIHarImportGui.this.labelStatus.setForeground(Color.RED);
                                        maybeShowQuotaExceededMessage(result.getMessage());
                                        // The conversion may not have written the JMX yet; the
                                        // conversion done() deletes it again when it sees the
                                        // abort flag.
                                        cleanupGeneratedFiles(fFileJmxOut, fPreparedHarPath);
                                        hideProgressPanel();
                                        setButtonEnabled(btIngest, true);
                                    });
                                    uploadFuture.complete(null);  // Complete with null — post-processing is skipped via importAborted
                                    return;
                                }
                                // Any other failure lets the conversion continue, and the plan is
                                // then loaded without upload metadata.
                                SwingUtilities.invokeLater(() -> {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText("⚠️ Upload failed, continuing conversion...");
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                });
                                uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                            } else {
                                log.warn("[PARALLEL] HAR upload failed or returned no metadata");
                                // GUI update immediate — upload completed without metadata
                                SwingUtilities.invokeLater(() -> {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText("⚠️ Upload issue, continuing conversion...");
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                });
                                uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                            }
                        } catch (CancellationException ce) {
                            // Thrown by get() when cancellation happened after the isCancelled
                            // check; it is treated like a user cancel, so the import is aborted
                            // and the future completed.
                            log.debug("[PARALLEL] Upload cancelled (CancellationException)");
                            importAborted.set(true);  // Signal: no import should proceed
                            uploadFuture.complete(null);  // Must complete to prevent indefinite hang
                        } catch (Exception ex) {
                            // Covers an ExecutionException from the worker; the import goes on
                            // without metadata.
                            log.warn("[PARALLEL] Upload worker exception: {}", ex.getMessage());
                            // Don't fail the whole operation - continue with conversion
                            uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                        }
                    }
                };
                

                // Wire up cancel button; it is unwired once the upload is done, so runs do not
                // pile up listeners
                ActionListener cancelIngest = e -> {
                    // cancel(true) also interrupts the upload thread if it is still running.
                    log.debug("User requested upload cancellation");
                    ingestUploadWorker.cancel(true);
                };
                btCancelUpload.addActionListener(cancelIngest);
                ingestUploadWorker.addPropertyChangeListener(ev -> {
                    if (ingestUploadWorker.isDone()) {
                        btCancelUpload.removeActionListener(cancelIngest);
                    }
                });

                // Start upload worker first (runs on background thread)
                log.debug("[PARALLEL] Executing HarUploadWorker...");
                // The upload starts before the conversion so that both run at the same time on
                // SwingWorker threads.
                ingestUploadWorker.execute();

                // === SwingWorker for background conversion (no EDT blocking) ===
                log.debug("[PARALLEL] Starting conversion SwingWorker in parallel with upload");
                // Runs the conversion off the event thread; the Integer result is the LLM call
                // count, and an exception thrown in doInBackground comes back from get() in
                // done().
                new SwingWorker<Integer, Void>() {
                    @Override
                    protected Integer doInBackground() throws Exception {
                        long tConvertStart = System.currentTimeMillis();
                        // The finally records conversion time whether the call returns or throws.
                        try {
                            // SERVER-SIDE JMX GENERATION via callServerConvertHar()
                            log.info("[ServerJMX] Ingest path: using SERVER-SIDE generation (correlation={})", fCorrelation);
                            log.info("[ServerJMX] HAR: {}, JMX out: {}, assertions={}, strictness={}",
                                    fFileHarOut.getAbsolutePath(), fFileJmxOut, fAssertions, fStrictness);
                            try {
                                // projectId pre-computed on EDT (fPrecomputedProjectId)
                                return callServerConvertHar(
                                    fFileHarOut.getAbsolutePath(), fFileJmxOut,
                                    fUseTimersSimular, fRemoveCookie, fRemoveCache,
                                    fAssertions, fStrictness,
                                    fCorrelation,
                                    fPageNumberStart, fSamplerNumberStart,
                                    fPrecomputedProjectId,
                                    fExternalInfoCsv
                                );
                            } catch (RuntimeException serverEx) {
                                // Only a 404 falls back to the local generator, which receives the
                                // prepared file, both regexes and the options captured earlier;
                                // unlike Convert's local run, no static pre-filter copy is made
                                // here.
                                if (serverEx.getMessage() != null && serverEx.getMessage().contains("HTTP 404")) {
                                    // Fall back to client-side (no correlation)
                                    log.warn("[ServerJMX] Server endpoint returned 404 — falling back to CLIENT-SIDE generation");
                                    log.info("[ServerJMX] Ingest path: using CLIENT-SIDE generation (no correlation)");
                                    return HarForJMeter.generateJmxAndRecord(
                                        fFileHarOut.getAbsolutePath(),
                                        20000000,
                                        fFileJmxOut,
                                        fCreateNewTxnMs,
                                        fUseTimersSimular,
                                        fRemoveCookie,
                                        fRemoveCache,
                                        fRegexFilterInclude,
                                        fRegexFilterExclude,
                                        fRecordXmlOut,
                                        fPageNumberStart,
                                        fSamplerNumberStart,
                                        fLrwr,
                                        fAddResultTree,
                                        fWebSocket,
                                        "",
                                        fAssertions,
                                        fStrictness
                                    );
                                }
                                // Other RuntimeExceptions propagate
                                throw serverEx;
                            }
                        } finally {
                            timings[2] = System.currentTimeMillis() - tConvertStart;
                            log.info("[PERF] callServerConvertHar completed in {}ms", timings[2]);
                        }
                    }

                    // Runs on the event thread when conversion ends: records credits, shows any
                    // quality notice, checks the abort flag and chains the post-processing onto
                    // uploadFuture.
                    @Override
                    protected void done() {
                        try {
                            log.info("[PARALLEL] Conversion worker done() entered");
                            // Extract LLM call count (rethrows RuntimeException from background thread)
                            int llmCallCount = get();
                            log.info("[PARALLEL] Conversion complete (llmCalls={})", llmCallCount);

                            // Consume credits for Quinn AI usage
                            if (llmCallCount > 0) {
                                // Runs before the abort check below, so recorded calls do not
                                // depend on how the upload ended.
                                consumeCreditsForQuinn(llmCallCount);
                            }

                            // Show quality warning if proceeding despite warnings
                            if ("warning".equals(lastHarQualityGrade) && lastHarQualityMessage != null) {
                                log.warn("[HARQuality] Proceeding with warning: {}", lastHarQualityMessage);
                                final String qualityMsg = lastHarQualityMessage;
                                SwingUtilities.invokeLater(() ->
                                    JOptionPane.showMessageDialog(messageDialog,
                                        qualityMsg,
                                        "HAR Quality Notice", JOptionPane.INFORMATION_MESSAGE)
                                );
                            }

                            // Check if upload was cancelled — skip all post-processing
                            if (importAborted.get()) {
                                // The abort was decided by the upload side; only the freshly
                                // written JMX is removed here.
                                log.info("[PARALLEL] Import aborted by upload worker — skipping post-processing");
                                // The upload's cleanup may have run before this JMX was written.
                                cleanupGeneratedFiles(fFileJmxOut);
                                return;
                            }

                            // Show whether the upload is still in progress
                            boolean uploadDone = uploadFuture.isDone();
                            // The callback chained below runs once the upload side completes,
                            // immediately if it already has, on the common ForkJoin pool; there it
                            // only checks the abort flag and hands all tree and widget work to the
                            // event thread.
                            log.info("[PARALLEL] Chaining post-processing on uploadFuture (uploadDone={})", uploadDone);
                            // The waiting text is only a hint; the chain below is attached either
                            // way.
                            if (!uploadDone) {
                                labelStatus.setText("✅ Conversion complete. Waiting for upload...");
                                labelStatus.setForeground(Color.BLUE);
                                uploadProgressBar.setIndeterminate(true);
                                uploadProgressBar.setString("Uploading...");
                            } else {
                                labelStatus.setText("✅ Upload + conversion complete. Loading test plan...");
                                labelStatus.setForeground(Color.BLUE);
                                uploadProgressBar.setIndeterminate(true);
                                uploadProgressBar.setString("Processing...");
                            }

                            // Chain post-processing on BOTH upload and conversion
                            uploadFuture.thenAcceptAsync(uploadMeta -> {
                                // Check abort flag (safety net — upload worker already guards this)
                                if (importAborted.get()) {
                                    log.info("[PARALLEL] Import aborted — skipping post-processing in thenAcceptAsync");
                                    return;
                                }
                                log.info("[PARALLEL] thenAcceptAsync callback executing (uploadMeta={})", uploadMeta != null ? "present" : "null");
                                // Everything from here runs on the event thread; errors up to the
                                // save are caught by the postEx handler at the end of this block.
                                SwingUtilities.invokeLater(() -> {
                                try {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Processing...");

                                    // Null means the upload failed or returned nothing without
                                    // aborting; injectDcaiSettings then writes only the path and
                                    // pause variables, and post-import indexing is skipped.
                                    if (uploadMeta == null) {
                                        // Upload failed — still load test plan (without upload metadata)
                                        log.warn("[PARALLEL] Upload returned no metadata — proceeding without upload data");
                                        labelStatus.setText("✅ Conversion complete. ⚠️ Upload failed. Loading test plan...");
                                        labelStatus.setForeground(Color.ORANGE);
                                    } else {
                                        labelStatus.setText("✅ Upload ✅ Conversion. Processing test plan...");
                                        labelStatus.setForeground(Color.BLUE);
                                    }

                                    // Load JMX and inject UUID tags + Settings block
                                    long tLoadStart = System.currentTimeMillis();
                                    // Loads the JMX the conversion wrote, now that both sides are
                                    // done.
                                    HashTree jmxTree = SaveService.loadTree(new File(fFileJmxOut));
                                    timings[4] = System.currentTimeMillis() - tLoadStart;
                                    log.info("[PERF] SaveService.loadTree completed in {}ms", timings[4]);

                                    long tWalksStart = System.currentTimeMillis();
                                    // As in Convert, tagging and zstd removal have no try of their
                                    // own, so a failure there skips loading and is reported by the
                                    // postEx handler.
                                    injectUuidIntoSamplers(jmxTree);
                                    int zstdRemovedIngest = removeZstdFromAcceptEncoding(jmxTree);
                                    if (zstdRemovedIngest > 0) {
                                        log.debug("Removed 'zstd' from {} Accept-Encoding header(s) (ingest)", zstdRemovedIngest);
                                    }
                                    // Rename PAGE_* Transaction Controllers to clean names
                                try {
                                    int renameCountIngest = renamePageTransactionControllers(jmxTree);
                                    if (renameCountIngest > 0) {
                                        log.debug("Renamed {} PAGE_* Transaction Controller(s) (ingest)", renameCountIngest);
                                    }
                                } catch (Exception renameErr) {
                                    log.warn("Failed to rename PAGE_* Transaction Controllers (ingest): {}", renameErr.getMessage());
                                }
                                    try {
                                        // The path variable names the prepared HAR here, whereas
                                        // Convert stores the path of the input capture.
                                        injectDcaiSettings(jmxTree, fFileHarOut.getAbsolutePath(), uploadMeta);
                                    } catch (Exception settingsEx) {
                                        log.warn("Failed to inject DCAI Settings UDV (ingest): {}", settingsEx.getMessage());
                                    }
                                    // Update existing pause actions to use ${DCAI_PAUSE} property
                                try {
                                    int pausesUpdatedIngest = updatePauseActions(jmxTree);
                                    if (pausesUpdatedIngest > 0) {
                                        log.debug("Updated {} existing pause actions to use ${} (ingest)", pausesUpdatedIngest, DCAI_PAUSE_VAR);
                                    }
                                } catch (Exception pauseEx) {
                                    log.warn("Failed to update pause actions (ingest): {}", pauseEx.getMessage());
                                }
                                // Replace externalized request bodies with FileToString references
                                try {
                                    File jmxParentDir = new File(fFileJmxOut).getParentFile();
                                    int replaced = replaceExternalizedBodies(jmxTree, jmxParentDir);
                                    if (replaced > 0) {
                                        log.debug("Replaced {} externalized request bodies with FileToString references (ingest)", replaced);
                                    }
                                } catch (Exception bodyEx) {
                                    log.warn("Failed to replace externalized bodies (ingest): {}", bodyEx.getMessage());
                                }
                                // Configure HTTP Request Defaults with timeouts
                                try {
                                    // Reads the HTTP implementation combo as it is now, not as it
                                    // was when Ingest was pressed.
                                    int defaultsConfigured = configureHttpRequestDefaults(jmxTree);
                                    if (defaultsConfigured > 0) {
                                        log.debug("Configured {} HTTP Request Defaults element(s) with timeouts and implementation (ingest)", defaultsConfigured);
                                    }
                                } catch (Exception defaultsEx) {
                                    log.warn("Failed to configure HTTP Request Defaults (ingest): {}", defaultsEx.getMessage());
                                }
                                    timings[5] = System.currentTimeMillis() - tWalksStart;
                                    log.info("[PERF] JMX tree walks (7 transforms) completed in {}ms", timings[5]);

                                    long tSaveStart = System.currentTimeMillis();
                                    // Overwrites the converted JMX with the rewritten tree before
                                    // insertion.
                                    try (FileOutputStream jmx = new FileOutputStream(fFileJmxOut)) {
                                        SaveService.saveTree(jmxTree, jmx);
                                    }
                                    timings[6] = System.currentTimeMillis() - tSaveStart;
                                    log.info("[PERF] SaveService.saveTree completed in {}ms", timings[6]);

                                    final UploadMetadata finalUploadMetadata = uploadMeta;

                                    // Insert into JMeter GUI
                                    labelStatus.setText("✅ Upload ✅ Conversion ✅ Processed. Inserting into JMeter...");
                                    labelStatus.setForeground(Color.BLUE);

                                    // A second hop onto the event queue so the status text above
                                    // paints before insertion occupies the event thread.
                                    SwingUtilities.invokeLater(() -> {
                                        try {
                                            if (messageDialog != null) {
                                                messageDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                            }

                                            long tInsertStart = System.currentTimeMillis();
                                            insertLoadedTreeIntoJMeter(jmxTree, "ingest", fFileJmxOut);
                                            timings[7] = System.currentTimeMillis() - tInsertStart;
                                            log.info("[PERF] insertLoadedTreeIntoJMeter completed in {}ms", timings[7]);

                                            long tPostImportStart = System.currentTimeMillis();
                                            performPostImportActions(fFileJmxOut, finalUploadMetadata);
                                            timings[8] = System.currentTimeMillis() - tPostImportStart;
                                            log.info("[PERF] performPostImportActions completed in {}ms", timings[8]);

                                            // Frontend timing breakdown summary
                                            long totalMs = System.currentTimeMillis() - timings[0];
                                            // The total is measured from the click, so it also
                                            // includes any time spent waiting between stages.
                                            log.info("[PERF] === INGEST COMPLETE === total={}ms (prepare={}ms, convert={}ms, upload={}ms, treeWalks={}ms, loadTree={}ms, saveTree={}ms, insertGui={}ms, postImport={}ms)",
                                                totalMs, timings[1], timings[2], timings[3], timings[5], timings[4], timings[6], timings[7], timings[8]);

                                            // Hide progress bar and reset to ready state
                                            hideProgressPanel();
                                            btIngest.setEnabled(true);
                                            // Elapsed seconds with one decimal, e.g. 12345 ms
                                            // gives '12.3'; String.format uses the default
                                            // locale's decimal separator.
                                            String elapsed = String.format("%.1f", totalMs / 1000.0);
                                            if (!fRecordXmlOut.isEmpty()) {
                                                labelStatus.setText("✅ Ingest complete (" + elapsed + "s) — " + fFileJmxOut);
                                            } else {
                                                labelStatus.setText("✅ Ingest complete (" + elapsed + "s) — " + fFileJmxOut);
                                            }
                                            labelStatus.setForeground(new Color(0, 128, 0));
                                        } catch (Exception loadEx) {
                                            log.error("Error inserting loaded tree into JMeter", loadEx);
                                            labelStatus.setText("Error inserting JMX: " + loadEx.getMessage());
                                            labelStatus.setForeground(Color.RED);
                                            setButtonEnabled(btIngest, true);
                                        } finally {
                                            if (messageDialog != null) {
                                                messageDialog.setCursor(Cursor.getDefaultCursor());
                                            }
                                        }
                                    });

                                } catch (Exception postEx) {
                                    log.error("[PARALLEL] Error in post-processing", postEx);
                                    labelStatus.setText("Error processing: " + postEx.getMessage());
                                    labelStatus.setForeground(Color.RED);
                                    hideProgressPanel();
                                    setButtonEnabled(btIngest, true);
                                }
                                }); // SwingUtilities.invokeLater
                            }).exceptionally(uploadEx -> {
                                // Reached if the chained callback itself throws; the tree work is
                                // queued with invokeLater and reports its own errors through the
                                // postEx handler instead.
                                log.error("[PARALLEL] Upload future completed exceptionally", uploadEx);
                                SwingUtilities.invokeLater(() -> {
                                    hideProgressPanel();
                                    labelStatus.setText("Error: upload failed unexpectedly — " + uploadEx.getMessage());
                                    labelStatus.setForeground(Color.RED);
                                    setButtonEnabled(btIngest, true);
                                });
                                return null;
                            });

                        } catch (Exception convertEx) {
                            // Covers a failed generation rethrown by get() and errors before
                            // chaining; the chain is not attached on this path, so setting the
                            // flag and completing the future means nothing is loaded.
                            log.error("[PARALLEL] Conversion failed", convertEx);
                            uploadProgressBar.setIndeterminate(false);  // Reset to shared default
                            hideProgressPanel();
                            labelStatus.setText("Ingest Finished KO, exception = " + convertEx.getMessage());
                            labelStatus.setForeground(Color.RED);
                            setButtonEnabled(btIngest, true);
                            // Mark the import as aborted and complete uploadFuture
                            importAborted.set(true);
                            uploadFuture.complete(null);
                        }
                    }
                }.execute();

            } catch (Exception ex) {
                // Failures in the synchronous part land here: preparation, option parsing and
                // worker creation.
                ex.printStackTrace();
                failure = ex;
                this.btIngest.setEnabled(true);
                this.labelStatus.setText("Ingest Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }
        }

        
        if (action.equals(BROWSE_HAR_IN)) {
            // On cancel showFileChooser returns the current text, so the field keeps its value; a
            // readable file is then scanned again.
            fileHarInTextField.setText(showFileChooser(fileHarInTextField.getParent(), fileHarInTextField, false, new String[]{".har", ".saz"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);

            // Auto-scan domains after HAR file is selected
            String selectedHarPath = fileHarInTextField.getText();
            // Each scan rebuilds the domain list from scratch, so earlier ticks are lost whenever
            // a file is chosen.
            if (selectedHarPath != null && !selectedHarPath.trim().isEmpty()) {
                File selectedHarFile = new File(selectedHarPath);
                if (selectedHarFile.exists() && selectedHarFile.canRead()) {
                    scanAndDisplayDomains(selectedHarFile);
                }
            }
        }

        // Manual rescan of the current field, with the same readability check as the automatic
        // scan after browsing.
        if (action.equals(ACTION_SCAN_DOMAINS)) {
            String harPath = fileHarInTextField.getText();
            if (harPath == null || harPath.trim().isEmpty()) {
                this.labelStatus.setText("Please select a HAR/SAZ file first");
                this.labelStatus.setForeground(Color.RED);
                return;
            }
            File harFile = new File(harPath);
            if (harFile.exists() && harFile.canRead()) {
                scanAndDisplayDomains(harFile);
            } else {
                this.labelStatus.setText("Cannot read HAR/SAZ file for domain scanning");
                this.labelStatus.setForeground(Color.RED);
            }
        }

        // Ticks or unticks every domain at once; the change takes effect in the exclude regex at
        // the next run.
        if (action.equals(ACTION_SELECT_ALL_DOMAINS)) {
            selectAllDomains(true);
        }

        if (action.equals(ACTION_DESELECT_ALL_DOMAINS)) {
            selectAllDomains(false);
        }
        
        // The chooser only fills the field; no file is written until a run starts.
        if (action.equals(BROWSE_JMX_OUT)) {
            fileJmxOutTextField.setText(showFileChooser(fileJmxOutTextField.getParent(), fileJmxOutTextField, false, new String[]{".jmx"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }
        
        if (action.equals(BROWSE_RECORD_OUT)) {
            fileRecordOutTextField.setText(showFileChooser(fileRecordOutTextField.getParent(), fileRecordOutTextField, false, new String[]{".xml"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        if (action.equals(BROWSE_EXTERNAL_FILE_IN)) {
            externalFileInfoInField.setText(showFileChooser(externalFileInfoInField.getParent(), externalFileInfoInField, false, new String[]{".csv"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        if (action.equals(BROWSE_TXN_MARKERS_IN)) {
            txnMarkersInField.setText(showFileChooser(txnMarkersInField.getParent(), txnMarkersInField, false, new String[]{".json"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        // Checks by class name whether the WebSocket sampler plugin is on the classpath; if it is
        // not, the load button is disabled and the status explains that the generated script needs
        // it. Unticking restores the status and the button.
        if (action.equals(ACTION_CHECKBOX_WEBSOCKET)) {
            if (this.isWebSocketPDoornboschCheckbox.isSelected()) {
                // Check plugins WebSocketsSamplers by Peter Doornbosch is installed
                try {
                    // ex in JMX <WSSampler guiclass="WebsocketGeneralSamplerGui" ...>
                    Class.forName("eu.luminis.jmeter.wssampler.WebsocketGeneralSampler");
                    log.debug("plugin \"WebSocket Samplers by Peter Doornbosch\" is present");
                } catch (ClassNotFoundException exPds) {
                    this.labelStatus.setText("You must install the plugin 'WebSocket Samplers by Peter Doornbosch' to open the JMeter generated script file");
                    this.labelStatus.setForeground(Color.RED);
                    this.btConvertAndLoad.setEnabled(false);
                }
            } else {
                this.labelStatus.setText("Status");
                this.labelStatus.setForeground(Color.BLACK);
                this.btConvertAndLoad.setEnabled(true);
            }
        }
    }

    /**
     * Sets a random UUID in the {@code tag.uuid} property of every HTTP sampler in the provided tree
     * that does not have one yet.
     */
    private void injectUuidIntoSamplers(HashTree tree) {
        // Leaves existing tags alone, so only new samplers get fresh UUIDs when a tree is walked
        // twice.
        if (tree == null) return;
        // Recurses into each key's subtree, so samplers at any depth are tagged; other keys are
        // walked but left unchanged.
        for (Object o : tree.list()) {
            if (o instanceof TestElement) {
                TestElement te = (TestElement) o;
                if (te instanceof HTTPSamplerBase) {
                    String existing = te.getPropertyAsString(TAG_PROPERTY_NAME);
                    // JMeter reads a missing property as an empty string, so both checks treat it
                    // as untagged.
                    if (existing == null || existing.isEmpty()) {
                        te.setProperty(TAG_PROPERTY_NAME, UUID.randomUUID().toString());
                    }
                }
            }

            // getTree gives the child tree of this key, which is empty for a leaf; the null check
            // covers keys without one.
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                injectUuidIntoSamplers(sub);
            }
        }
    }

    /**
     * Update all pause actions (TestAction with action=PAUSE) to use the ${DCAI_PAUSE} variable.
     * @return the number of pause actions updated
     */
    private int updatePauseActions(HashTree tree) {
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            if (o instanceof TestElement) {
                TestElement te = (TestElement) o;
                if (te instanceof TestAction) {
                    TestAction action = (TestAction) te;
                    // Only PAUSE actions change and other Flow Control Actions keep their
                    // settings; every PAUSE visited is counted, including ones already set to the
                    // variable.
                    if (action.getAction() == TestAction.PAUSE) {
                        // Set duration to the ${DCAI_PAUSE} variable reference
                        action.setDuration("${DCAI_PAUSE}");
                        count++;
                        log.debug("Updated pause action '{}' to use ${}", action.getName(), DCAI_PAUSE_VAR);
                    }
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += updatePauseActions(sub);
            }
        }
        return count;
    }

    /**
     * Rename Transaction Controllers that represent a "page" to use a zero-padded 3-digit number prefix.
     * Example: "PAGE_1_LOGIN" -> "001_LOGIN", "PAGE_2_CHECKOUT" -> "002_CHECKOUT".
     * @return the number of transaction controllers renamed
     */
    private int renamePageTransactionControllers(HashTree tree) {
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            // Only Transaction Controllers are renamed; every other element is walked past.
            if (o instanceof TransactionController) {
                TransactionController tc = (TransactionController) o;
                String name = tc.getName();
                if (name != null) {
                    Matcher m = PAGE_TRANSACTION_NAME_PATTERN.matcher(name);
                    // matches() needs the whole name to fit, so 'MY PAGE_1' is left alone, while a
                    // bare 'PAGE_3' becomes '003_'.
                    if (m.matches()) {
                        String numStr = m.group(1);
                        String suffix = m.group(2) != null ? m.group(2) : "";
                        int num = 0;
                        try {
                            num = Integer.parseInt(numStr);
                        } catch (Exception ignored) {}
                        // 'PAGE_0', or a number too large for int, leaves num at 0 and the name
                        // unchanged.
                        if (num > 0) {
                            // Remove any leading separators from suffix like '_', '-', ':', or spaces
                            String cleanSuffix = suffix.replaceFirst("^\\s*[_\\-:\\s]+", "");
                            // Example: 'page_ 7 - Checkout' yields '7' and ' - Checkout', cleaned
                            // to 'Checkout', so the new name is '007_Checkout'; numbers above 999
                            // keep all their digits, e.g. '1234_'.
                            String newName = String.format("%03d_", num) + cleanSuffix;
                            if (!newName.equals(name)) {
                                tc.setName(newName);
                                count++;
                            }
                        }
                    }
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += renamePageTransactionControllers(sub);
            }
        }
        return count;
    }

    /**
     * Walks the whole tree and cleans every HeaderManager found, returning the total number of
     * headers changed or removed.
     */
    private int removeZstdFromAcceptEncoding(HashTree tree) {
        if (tree == null) {
            return 0;
        }
        int removed = 0;
        for (Object node : tree.list()) {
            if (node instanceof HeaderManager) {
                HeaderManager headerManager = (HeaderManager) node;
                removed += cleanseAcceptEncoding(headerManager);
            }
            HashTree sub = tree.getTree(node);
            if (sub != null) {
                removed += removeZstdFromAcceptEncoding(sub);
            }
        }
        return removed;
    }

    private int cleanseAcceptEncoding(HeaderManager headerManager) {
        if (headerManager == null) {
            return 0;
        }
        CollectionProperty headers = headerManager.getHeaders();
        if (headers == null) {
            return 0;
        }
        int changes = 0;
        // Walks backwards because remove(i) shifts the later entries; a forward walk would skip
        // the header after a removed one.
        for (int i = headers.size() - 1; i >= 0; i--) {
            Header header = extractHeader(headers.get(i));
            if (header == null) {
                continue;
            }
            if ("Accept-Encoding".equalsIgnoreCase(header.getName())) {
                String cleaned = cleanseAcceptEncodingValue(header.getValue());
                // null means zstd was the only coding listed, so the whole header is removed
                // rather than left with an empty value.
                if (cleaned == null) {
                    headerManager.remove(i);
                    changes++;
                } else if (!cleaned.equals(header.getValue())) {
                    header.setValue(cleaned);
                    changes++;
                }
            }
        }
        return changes;
    }

    /**
     * A header may be stored as a TestElementProperty wrapping the Header or as a property whose
     * object value is the Header; both forms are accepted, anything else gives null.
     */
    private Header extractHeader(JMeterProperty prop) {
        if (prop == null) {
            return null;
        }
        if (prop instanceof TestElementProperty) {
            TestElement te = ((TestElementProperty) prop).getElement();
            if (te instanceof Header) {
                return (Header) te;
            }
        }
        Object value = prop.getObjectValue();
        if (value instanceof Header) {
            return (Header) value;
        }
        return null;
    }

    /**
     * Example: 'gzip, deflate, br, zstd' gives 'gzip, deflate, br'; 'zstd;q=1.0' alone gives null;
     * a value without zstd is returned as the same string, spacing included, so the caller sees no
     * change.
     */
    private String cleanseAcceptEncodingValue(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        List<String> keep = new ArrayList<>();
        boolean removed = false;
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String token = trimmed;
            // Parameters after ';' are ignored for the comparison but kept on the tokens that
            // stay, e.g. 'br;q=0.9'.
            int semicolon = token.indexOf(';');
            if (semicolon >= 0) {
                token = token.substring(0, semicolon).trim();
            }
            if ("zstd".equalsIgnoreCase(token)) {
                removed = true;
                continue;
            }
            keep.add(trimmed);
        }
        if (!removed) {
            return value;
        }
        if (keep.isEmpty()) {
            return null;
        }
        return String.join(", ", keep);
    }

    /**
     * Configure HTTP Request Defaults elements where the settings are not yet set:
     * - Set connect_timeout to 60 seconds (60000ms)
     * - Set response_timeout to 120 seconds (120000ms)
     * - Set implementation to the user's selected implementation (HttpClient4 if none is selected)
     * @return the number of HTTP Request Defaults configured
     */
    private int configureHttpRequestDefaults(HashTree tree) {
        // Walks the whole tree and fills empty timeouts and implementation on every HTTP Request
        // Defaults element found.
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            if (o instanceof ConfigTestElement) {
                ConfigTestElement configElement = (ConfigTestElement) o;

                // Check if this is an HTTP Request Defaults element
                // HTTP Request Defaults is a ConfigTestElement with specific GUI class
                String guiClass = configElement.getPropertyAsString(TestElement.GUI_CLASS);
                // HTTP Request Defaults is recognised only by this GUI class name; other
                // ConfigTestElements are walked past.
                if ("org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui".equals(guiClass)) {

                    // Set connect timeout to 60 seconds
                    String connectTimeout = configElement.getPropertyAsString(HTTPSamplerBase.CONNECT_TIMEOUT);
                    // Only empty values are filled, so timeouts already in the JMX are kept.
                    if (connectTimeout == null || connectTimeout.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT);
                        log.debug("Set HTTP Request Defaults connect_timeout to {}", DEFAULT_CONNECT_TIMEOUT);
                    }

                    // Set response timeout to 120 seconds
                    String responseTimeout = configElement.getPropertyAsString(HTTPSamplerBase.RESPONSE_TIMEOUT);
                    if (responseTimeout == null || responseTimeout.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.RESPONSE_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
                        log.debug("Set HTTP Request Defaults response_timeout to {}", DEFAULT_RESPONSE_TIMEOUT);
                    }

                    // Determine user's selected HTTP implementation
                    String selectedImpl = DEFAULT_HTTP_IMPLEMENTATION; // Default fallback
                    // The combo offers HttpClient4 and Java; without a combo or a selection
                    // HttpClient4 is used.
                    if (httpImplementationCombo != null && httpImplementationCombo.getSelectedItem() != null) {
                        selectedImpl = (String) httpImplementationCombo.getSelectedItem();
                    }

                    // Configure HTTP Request Defaults implementation to user's selected implementation
                    String defaultImpl = configElement.getPropertyAsString(HTTPSamplerBase.IMPLEMENTATION);
                    if (defaultImpl == null || defaultImpl.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.IMPLEMENTATION, selectedImpl);
                        log.debug("Set HTTP Request Defaults implementation to {}", selectedImpl);
                    }

                    // Counted whenever such an element is found, even if all three values were
                    // already set.
                    count++;
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += configureHttpRequestDefaults(sub);
            }
        }
        return count;
    }

    /**
     * Scans the test plan tree for HTTPSamplerBase elements that have externalized body headers
     * ({@code X-DCAI-External-Body}) in their HeaderManager.
     *
     * This method replaces such headers with a portable JMeter FileServer reference that works both
     * locally and when running on remote JMeter engines:
     * - Removes the temporary header
     * - Sets postBodyRaw=true
     * - Clears all arguments
     * - Adds ONE argument with name="" and value="${__eval(${__groovy(com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode(\"encoded-path\"\, \"UTF-8\")),)})}"
     *
     * @param tree the test plan tree to process
     * @param jmxDir the folder of the JMX being processed
     * @return the number of samplers that had external bodies replaced
     */
    private int replaceExternalizedBodies(HashTree tree, File jmxDir) {
        // Replaces each marked sampler's body with a run-time load of the external file; the
        // returned count covers only samplers where the replacement succeeded.
        if (tree == null) return 0;
        int count = 0;

        for (Object o : tree.list()) {
            // Only HTTP samplers whose own subtree holds a HeaderManager can carry the marker
            // header.
            if (o instanceof HTTPSamplerBase) {
                HTTPSamplerBase sampler = (HTTPSamplerBase) o;
                HashTree samplerTree = tree.getTree(o);

                // Find the HeaderManager with our temporary external body header
                HeaderManager hm = null;
                // Only the first HeaderManager directly under the sampler is searched, so a marker
                // on a second manager is not seen.
                String externalBodyPath = null;
                if (samplerTree != null) {
                    for (Object child : samplerTree.list()) {
                        if (child instanceof HeaderManager) {
                            hm = (HeaderManager) child;
                            break;
                        }
                    }
                }

                if (hm != null) {
                    CollectionProperty headers = hm.getHeaders();
                    if (headers != null) {
                        // The first matching header is taken and removed, and the loop stops right
                        // after, so the shifted indexes do not matter.
                        for (int i = 0; i < headers.size(); i++) {
                            Header h = extractHeader(headers.get(i));
                            if (h != null && EXTERNAL_BODY_HEADER.equalsIgnoreCase(h.getName())) {
                                externalBodyPath = h.getValue();
                                // Remove the temporary header
                                hm.remove(i);
                                log.debug("Found externalized body header for sampler '{}': {}", sampler.getName(), externalBodyPath);
                                break;
                            }
                        }
                    }
                }

                // If we found an external body header, replace it with FileServer reference
                if (externalBodyPath != null && !externalBodyPath.isEmpty()) {
                    // Example: 'request-bodies\b.dat' becomes 'request-bodies/b.dat' and is then
                    // encoded to 'request-bodies%2Fb.dat'.
                    try {
                        // Build the FileServer reference in the required format:
                        // ${__eval(${__groovy(com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode("encoded-path"\, "UTF-8")),)})}
                        // Normalize Windows backslashes to forward slashes for robust parsing in Groovy
                        String portablePath = externalBodyPath.replace("\\", "/");
                        // URL-encode the path so it is passed to Groovy as literal text only
                        String encodedPath = URLEncoder.encode(portablePath, "UTF-8");
                        // The comma between decode's two arguments is written with a backslash
                        // because JMeter splits function arguments at commas, and the empty second
                        // __groovy argument stores the result in no variable. __eval then
                        // evaluates the returned body text, so variables and functions inside the
                        // body are expanded at run time.
                        String modernRef = "${__eval(${__groovy(" +
                                "com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode(\"" + encodedPath + "\"\\, \"UTF-8\"))," +
                                ")})}";

                        // Raw body, so JMeter doesn't parse it as form parameters
                        sampler.setPostBodyRaw(true);

                        // Replace the sampler's post body with the FileServer reference
                        Arguments samplerArgs = sampler.getArguments();
                        // Clears whatever form arguments the generator built from the placeholder
                        // text before the expression is added.
                        samplerArgs.clear();
                        // An unnamed argument whose value is the whole body is how a raw body is
                        // stored; turning off always-encoded keeps the expression from being
                        // URL-encoded on send.
                        HTTPArgument arg = new HTTPArgument("", modernRef, false);
                        arg.setAlwaysEncoded(false);
                        samplerArgs.addArgument(arg);

                        log.debug("Replaced externalized body in sampler '{}' with portable FileServer reference: {}", sampler.getName(), externalBodyPath);
                        count++;
                    } catch (Exception ex) {
                        // On failure the sampler keeps its body, but the marker header has already
                        // been removed above.
                        log.warn("Failed to replace externalized body for sampler '{}': {}", sampler.getName(), ex.getMessage());
                    }
                }
            }

            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += replaceExternalizedBodies(sub, jmxDir);
            }
        }

        return count;
    }

    /**
     * True if either body folder holds at least one regular file; subfolders alone do not count.
     */
    private boolean hasExternalBodies(File harDir) {
        if (harDir == null) {
            return false;
        }
        File requestDir = new File(harDir, REQUEST_BODIES_DIR);
        if (hasFilesInDir(requestDir)) {
            return true;
        }
        File responseDir = new File(harDir, RESPONSE_BODIES_DIR);
        return hasFilesInDir(responseDir);
    }

    private boolean hasFilesInDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles(f -> f != null && f.isFile());
        return files != null && files.length > 0;
    }

    /**
     * Starts a background upload of the externalized body files for a successful HAR upload and
     * reports the outcome on the status line.
     */
    private void uploadExternalBodiesAsync(File harDir, UploadMetadata meta, String sourceLabel) {
        // Returns silently unless the upload succeeded, returned a HAR id and a file name, and a
        // body folder holds files.
        if (meta == null || !meta.success || harDir == null) {
            return;
        }
        if (meta.harId == null || meta.fileName == null) {
            return;
        }
        if (!hasExternalBodies(harDir)) {
            return;
        }

        // A daemon thread, so a running body upload does not keep the JVM alive; its result is
        // shown on the event thread, and a null result shows nothing.
        Thread uploadThread = new Thread(() -> {
            DCAIHarUploader.ExternalUploadResult result = DCAIHarUploader.uploadExternalFiles(
                    harDir,
                    meta.userId,
                    meta.projectId,
                    meta.harId,
                    meta.fileName,
                    null
            );

            if (result == null) {
                return;
            }

            SwingUtilities.invokeLater(() -> {
                // A successful upload of zero files leaves the status line untouched.
                if (!result.isSuccess()) {
                    labelStatus.setText(sourceLabel + ": External upload failed - " + result.getMessage());
                    labelStatus.setForeground(Color.ORANGE);
                } else if (result.getFilesUploaded() > 0) {
                    labelStatus.setText(sourceLabel + ": External bodies uploaded (" + result.getFilesUploaded() + ")");
                    labelStatus.setForeground(Color.BLUE);
                }
            });
        }, "DCAI-ExternalUpload-" + sourceLabel);

        uploadThread.setDaemon(true);
        uploadThread.start();
    }

    /**
     * Perform post-import actions without upload metadata; RAG indexing is then skipped.
     */
    private void performPostImportActions(String jmxFilePath) {
        performPostImportActions(jmxFilePath, null);
    }

    /**
     * Perform post-import actions:
     * - Toggle the DCAI panel on (if not already visible)
     * - Expand the DCAI panel
     * - Insert the DCAI Results Visualiser into the test plan
     * - Clear QA panel for new test plan
     * - Trigger RAG indexing for the imported JMX file
     * - Close the import window
     * 
     * @param jmxFilePath The path to the generated JMX file for RAG indexing
     * @param uploadMeta Upload metadata containing userId, projectId, harId (may be null if upload failed)
     */
    private void performPostImportActions(String jmxFilePath, UploadMetadata uploadMeta) {
        // Each step has its own try, so one failing step does not stop the rest; the dialog is
        // disposed last, after indexing has been started.
        try {
            if (VERBOSE_DEBUG) log.info("[POST-IMPORT] performPostImportActions called with jmxPath: {}, uploadMeta: {}", jmxFilePath, 
                uploadMeta != null ? "userId=" + uploadMeta.userId + ",projectId=" + uploadMeta.projectId + ",harId=" + uploadMeta.harId : "null");
            log.debug("Performing post-import actions: toggling DCAI panel, inserting visualiser, and closing import window");

            // 1. Toggle the DCAI panel on (show it)
            try {
                // Toggles only while the panel is hidden, so a panel that is already visible stays
                // open.
                if (!GeminiSidePanelPlugin.isPanelVisible()) {
                    GeminiSidePanelPlugin.toggleGeminiPanel();
                    log.debug("DCAI panel toggled on successfully");
                } else {
                    log.debug("DCAI panel already visible; skipping toggle");
                }
            } catch (Exception e) {
                log.warn("Failed to toggle DCAI panel: {}", e.getMessage());
            }

            // 2. Expand the DCAI panel
            try {
                // Expansion is attempted whether or not the toggle above succeeded.
                GeminiSidePanel panel = GeminiSidePanelPlugin.getSidePanel();
                if (panel != null) {
                    panel.ensureExpanded();
                    log.debug("DCAI panel expansion confirmed");
                } else {
                    log.debug("DCAI panel instance not available for expansion");
                }
            } catch (Exception e) {
                log.warn("Failed to expand DCAI panel: {}", e.getMessage());
            }

            // 3. Insert the DCAI Results Visualiser into the test plan
            try {
                // Adds a new visualiser under the Test Plan node every time this runs.
                addDCAIResultsVisualiserToTestPlan();
                log.debug("DCAI Results Visualiser inserted successfully");
            } catch (Exception e) {
                log.warn("Failed to insert DCAI Results Visualiser: {}", e.getMessage());
            }

            // 4. Clear QA panel for the new test plan
            try {
                QAPanel.clearOnTestPlanChange();
                log.debug("QA panel cleared for new test plan");
            } catch (Exception e) {
                log.warn("Failed to clear QA panel: {}", e.getMessage());
            }

            // 5. Trigger RAG indexing for the imported test plan
            if (VERBOSE_DEBUG) log.info("[RAG] Starting RAG indexing trigger...");
            try {
                // Indexing needs a path to an existing file plus a user and project id; otherwise
                // it is skipped with a warning.
                if (jmxFilePath != null && !jmxFilePath.isEmpty()) {
                    File jmxFile = new File(jmxFilePath);
                    if (VERBOSE_DEBUG) log.info("[RAG] JMX file exists: {}, path: {}", jmxFile.exists(), jmxFilePath);
                    if (jmxFile.exists()) {
                        TestPlanIndexer.IndexContext indexContext = null;
                        
                        // Create IndexContext from uploadMeta if available
                        if (uploadMeta != null && uploadMeta.userId != null && uploadMeta.projectId != null) {
                            // harId and fileName may be null and are passed on as they are.
                            indexContext = new TestPlanIndexer.IndexContext(
                                uploadMeta.userId, 
                                uploadMeta.projectId, 
                                uploadMeta.harId, 
                                uploadMeta.fileName
                            );
                            if (VERBOSE_DEBUG) log.info("[RAG] IndexContext created: {}", indexContext);
                        } else {
                            log.warn("[RAG] UploadMetadata missing required fields (userId, projectId), RAG indexing will be skipped");
                        }
                        
                        if (indexContext != null) {
                            if (VERBOSE_DEBUG) log.info("[RAG] Triggering RAG indexing for: {} with context: {}", jmxFilePath, indexContext);
                            // Starts indexing asynchronously; this method does not wait for it to
                            // finish.
                            TestPlanIndexer.getInstance().indexTestPlanAsync(jmxFile, indexContext);
                        } else {
                            log.warn("[RAG] Skipping RAG indexing - no valid IndexContext available");
                        }
                    } else {
                        log.warn("[RAG] JMX file not found for RAG indexing: {}", jmxFilePath);
                    }
                } else {
                    log.warn("[RAG] No JMX path available for RAG indexing - jmxPath is null or empty");
                }
            } catch (Exception e) {
                log.error("[RAG] Failed to trigger RAG indexing: {}", e.getMessage(), e);
            }
            if (VERBOSE_DEBUG) log.info("[RAG] RAG indexing trigger completed");

            // 6. Close the import window
            try {
                if (messageDialog != null) {
                    messageDialog.dispose();
                    log.debug("Import window closed successfully");
                }
            } catch (Exception e) {
                log.warn("Failed to close import window: {}", e.getMessage());
            }
        } catch (Exception e) {
            log.error("Error during post-import actions: {}", e.getMessage(), e);
        }
    }

	/**
	 * Creates a results visualiser element, adds it under the Test Plan node of the GUI tree,
	 * names it and selects it; any missing piece throws RuntimeException, which
	 * performPostImportActions catches and logs.
	 */
	private void addDCAIResultsVisualiserToTestPlan() {
		log.debug("Adding DCAI Results Visualiser to test plan");
		
		// Throws for a missing GUI part rather than returning quietly, so the caller's warning
		// says which part was absent.
		GuiPackage guiInstance = GuiPackage.getInstance();
		if (guiInstance == null) {
			throw new RuntimeException("GuiPackage not available");
		}
		
		final org.apache.jmeter.gui.tree.JMeterTreeModel treeModel = guiInstance.getTreeModel();
		if (treeModel == null) {
			throw new RuntimeException("Tree model not available");
		}
		
		// Find the test plan node
		org.apache.jmeter.gui.tree.JMeterTreeNode testPlanNode = null;
		org.apache.jmeter.gui.tree.JMeterTreeNode root = (org.apache.jmeter.gui.tree.JMeterTreeNode) treeModel.getRoot();
		
		// Only direct children of the tree root are checked, which is where JMeter keeps the Test
		// Plan node.
		for (int i = 0; i < root.getChildCount(); i++) {
			org.apache.jmeter.gui.tree.JMeterTreeNode node = (org.apache.jmeter.gui.tree.JMeterTreeNode) root.getChildAt(i);
			if (node.getTestElement() instanceof org.apache.jmeter.testelement.TestPlan) {
				testPlanNode = node;
				break;
			}
		}
		
		if (testPlanNode == null) {
			throw new RuntimeException("Test Plan node not found");
		}
		
		log.debug("Found test plan node: {}", testPlanNode.getName());
		
		// Create and add the DCAI Results Visualiser
		org.apache.jmeter.testelement.TestElement visualiser = guiInstance.createTestElement("com.company.DCAIResultsVisualizer");
		// createTestElement builds the element from the named class, which must therefore be on
		// JMeter's classpath.
		if (visualiser == null) {
			throw new RuntimeException("Failed to create DCAIResultsVisualizer test element");
		}
		
		org.apache.jmeter.gui.tree.JMeterTreeNode visualiserNode;
		try {
			// addComponent may refuse the element with IllegalUserActionException, rethrown
			// unchecked for the caller's catch.
			visualiserNode = treeModel.addComponent(visualiser, testPlanNode);
			// Applies JMeter's naming policy to the new node right after it is added.
			guiInstance.getNamingPolicy().nameOnCreation(visualiserNode);
		} catch (org.apache.jmeter.exceptions.IllegalUserActionException e) {
			throw new RuntimeException("Cannot add visualiser to test plan: " + e.getMessage(), e);
		}
		
		// Select the newly added node to make it visible in the tree
		javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(visualiserNode.getPath());
		// Selects and scrolls to the new node, replacing the selection made during insertion.
		guiInstance.getMainFrame().getTree().setSelectionPath(path);
		guiInstance.getMainFrame().getTree().scrollPathToVisible(path);
		
		log.debug("DCAI Results Visualiser added and selected successfully");
	}

	/**
	 * Adds or updates the Test Plan's User Defined Variables with the HAR path, the pause length
	 * and, when metadata exists, the upload-context values, then caches that context in
	 * DCAIAuthHelper for background threads.
	 */
	private void injectDcaiSettings(org.apache.jorphan.collections.HashTree tree, String selectedFilePath, UploadMetadata metadata) {
		// Clear any cached HAR context from previous import
		DCAIAuthHelper.clearHarContext();
		
		// The context was cleared above these checks, so even an early return leaves no HAR
		// context from a previous import.
		if (tree == null || selectedFilePath == null) {
			return;
		}
		// Depth-first search; a tree without a TestPlan key ends this method with only a warning.
		Object testPlanKey = findTestPlanKey(tree);
		if (testPlanKey == null) {
			log.warn("injectDcaiSettings: Test Plan not found in tree");
			return;
		}
		org.apache.jorphan.collections.HashTree testPlanSubtree = tree.getTree(testPlanKey);
		if (testPlanSubtree == null) {
			log.warn("injectDcaiSettings: Test Plan subtree is null");
			return;
		}
		
		// Find User Defined Variables under test plan subtree, falling back to the first Arguments element
		Object udvKey = null;
		// Only direct children of the Test Plan are checked; one whose name contains 'user defined
		// variables' in any case wins, otherwise the first Arguments child is used.
		for (Object key : testPlanSubtree.list()) {
			if (!(key instanceof org.apache.jmeter.config.Arguments)) {
				continue;
			}
			org.apache.jmeter.config.Arguments candidate = (org.apache.jmeter.config.Arguments) key;
			if (candidate.getName() != null
					&& candidate.getName().toLowerCase().contains("user defined variables".toLowerCase())) {
				udvKey = key;
				break;
			}
			// Remembers the first Arguments seen as a fallback while the loop keeps looking for a
			// named match.
			if (udvKey == null) {
				udvKey = key;
			}
		}
			
		// A new element named DCAI_ARGS_NODE_NAME is added only when the Test Plan has no
		// Arguments child at all.
		if (udvKey == null) {
			// Create new Arguments under Test Plan
			org.apache.jmeter.config.Arguments udvArgs = new org.apache.jmeter.config.Arguments();
			udvArgs.setName(DCAI_ARGS_NODE_NAME);
			
			// Add DCAI variables
			udvArgs.addArgument(DCAI_HAR_PATH_VAR, selectedFilePath, null, "Path to the original HAR file used for import");
			// The value '0' means the PAUSE actions rewritten by updatePauseActions wait 0 ms.
			udvArgs.addArgument(DCAI_PAUSE_VAR, "0", null, "Duration in milliseconds for Flow Control Action PAUSE elements");
			
			// Add GarsaVan context variables
			if (metadata != null) {
				udvArgs.addArgument(GARSAVAN_USER_ID_VAR, metadata.userId, null, "User ID for API search requests");
				udvArgs.addArgument(GARSAVAN_PROJECT_ID_VAR, metadata.projectId, null, "Project ID for API search requests");
				udvArgs.addArgument(GARSAVAN_HAR_VAR, metadata.fileName != null ? metadata.fileName : "", null, "Uploaded HAR filename for API search requests");
				udvArgs.addArgument(GARSAVAN_HAR_ID_VAR, metadata.harId != null ? metadata.harId : "", null, "Uploaded HAR ID from API");
				udvArgs.addArgument(GARSAVAN_STORAGE_PATH_VAR, metadata.storagePath != null ? metadata.storagePath : "", null, "Storage path from API upload");
			}
			
			// TEST_CLASS and GUI_CLASS let JMeter save and edit the element as standard User
			// Defined Variables.
			udvArgs.setProperty(TestElement.TEST_CLASS, org.apache.jmeter.config.Arguments.class.getName());
			udvArgs.setProperty(TestElement.GUI_CLASS, org.apache.jmeter.config.gui.ArgumentsPanel.class.getName());
			testPlanSubtree.add(udvArgs);
			log.debug("Injected '{}' UDV with {}='{}' and {}='0' under Test Plan",
				DCAI_ARGS_NODE_NAME, DCAI_HAR_PATH_VAR, selectedFilePath, DCAI_PAUSE_VAR);
			
			// Log GARSAVAN variables if metadata is available
			if (metadata != null) {
				log.debug("Injected GARSAVAN variables: userId={}, projectId={}, fileName={}", 
					metadata.userId, metadata.projectId, metadata.fileName);
			}
		} else {
			org.apache.jmeter.config.Arguments udvArgs = (org.apache.jmeter.config.Arguments) udvKey;
			// A failure while setting the classes is ignored; the variables are still updated
			// below.
			try {
				udvArgs.setProperty(TestElement.TEST_CLASS, org.apache.jmeter.config.Arguments.class.getName());
				udvArgs.setProperty(TestElement.GUI_CLASS, org.apache.jmeter.config.gui.ArgumentsPanel.class.getName());
			} catch (Exception e) {
				// ignore
			}
			
			// Update existing variables
			updateOrAddArgument(udvArgs, DCAI_HAR_PATH_VAR, selectedFilePath, "Path to the original HAR file used for import");
			// An existing DCAI_PAUSE value is reset to 0 on every import, as is the HAR path.
			updateOrAddArgument(udvArgs, DCAI_PAUSE_VAR, "0", "Duration in milliseconds for Flow Control Action PAUSE elements");
			
			// Update GarsaVan context variables
			if (metadata != null) {
				updateOrAddArgument(udvArgs, GARSAVAN_USER_ID_VAR, metadata.userId, "User ID for API search requests");
				updateOrAddArgument(udvArgs, GARSAVAN_PROJECT_ID_VAR, metadata.projectId, "Project ID for API search requests");
				updateOrAddArgument(udvArgs, GARSAVAN_HAR_VAR, metadata.fileName != null ? metadata.fileName : "", "Uploaded HAR filename for API search requests");
				updateOrAddArgument(udvArgs, GARSAVAN_HAR_ID_VAR, metadata.harId != null ? metadata.harId : "", "Uploaded HAR ID from API");
				updateOrAddArgument(udvArgs, GARSAVAN_STORAGE_PATH_VAR, metadata.storagePath != null ? metadata.storagePath : "", "Storage path from API upload");
				
				log.debug("Updated GARSAVAN variables: userId={}, projectId={}, fileName={}", 
					metadata.userId, metadata.projectId, metadata.fileName);
			}
			
			log.debug("Updated '{}' UDV with DCAI and GARSAVAN variables", DCAI_ARGS_NODE_NAME);
		}
		
		// Cache HAR context for background threads
		if (metadata != null) {
			// Cached only with metadata; together with the clear at the top, a run without
			// metadata leaves no HAR context behind.
			DCAIAuthHelper.setHarContext(metadata.harId, metadata.fileName);
			DCAIAuthHelper.setProjectContext(metadata.projectId, metadata.userId);
			log.info("Cached context for background threads: harId={}, fileName={}, projectId={}, userId={}",
					metadata.harId, metadata.fileName, metadata.projectId, metadata.userId);
		}
	}



	/**
	 * Updates the first argument with exactly this name, compared case-sensitively; the
	 * description is used only when a new argument is added.
	 */
	private void updateOrAddArgument(org.apache.jmeter.config.Arguments args, String name, String value, String description) {
		boolean found = false;
		for (int i = 0; i < args.getArgumentCount(); i++) {
			org.apache.jmeter.config.Argument arg = args.getArgument(i);
			if (arg != null && name.equals(arg.getName())) {
				arg.setValue(value);
				found = true;
				break;
			}
		}
		if (!found) {
			args.addArgument(name, value, null, description);
		}
	}

	/**
	 * Depth-first, checking each key before its subtree; returns the first TestPlan found, or
	 * null.
	 */
	private Object findTestPlanKey(org.apache.jorphan.collections.HashTree tree) {
		for (Object k : tree.list()) {
			if (k instanceof org.apache.jmeter.testelement.TestElement) {
				if (k instanceof org.apache.jmeter.testelement.TestPlan) {
					return k;
				}
			}
			org.apache.jorphan.collections.HashTree sub = tree.getTree(k);
			if (sub != null) {
				Object found = findTestPlanKey(sub);
				if (found != null) return found;
			}
		}
		return null;
	}
 
    /**
     * The three buttons and their panel are hidden, but they exist and the handlers still enable
     * and disable them; only the Ingest button is visible to the user.
     */
    private JPanel createControls(){
        //CONVERT button
        btConvert = new JButton("CONVERT");
        btConvert.addActionListener(this);
        btConvert.setActionCommand(ACTION_CONVERT);
        btConvert.setEnabled(true);
        btConvert.setVisible(false);
        //CONVERT AND LOAD GENERATED SCRIPT button
        btConvertAndLoad = new JButton("CONVERT AND LOAD GENERATED SCRIPT");
        btConvertAndLoad.addActionListener(this);
        btConvertAndLoad.setActionCommand(ACTION_CONVERT_AND_LOAD_SCRIPT);
        btConvertAndLoad.setEnabled(true);
        btConvertAndLoad.setVisible(false);

		// PREPARE HAR/SAZ button
		btPrepareHar = new JButton("PREPARE HAR/SAZ");
		btPrepareHar.addActionListener(this);
		btPrepareHar.setActionCommand(ACTION_PREPARE_HAR);
		btPrepareHar.setEnabled(true);
		btPrepareHar.setVisible(false);

        JPanel panel = new JPanel();
        panel.add(btConvertAndLoad);
        panel.add(btConvert);
		panel.add(btPrepareHar);
		panel.setVisible(false);

       return panel;
    }

    /**
     * Builds the single Excludes row; its default pattern is set here and read at each run through
     * updateExcludeFilterFromDomains.
     */
    private JPanel createFilterAndPausePanel() {
        // Single row layout for the regex filter
        JPanel panelHarFilter = new JPanel(new BorderLayout(5, 0));

        // Regex filter section - only exclude filter
        JLabel regexFilterExcludeLabel = new JLabel("Excludes");
		// The default excludes URLs ending in common static extensions, json and xml included, or
		// passing through folders such as images, css, js, fonts, assets, static or media;
		// prepareHar applies it with matches(), so a pattern must cover the whole URL.
		regexFilterExcludeField = new JTextField(".*\\.(css|js|png|jpg|jpeg|gif|svg|ico|woff|woff2|ttf|eot|map|json|xml)$|.*/(images?|css|js|fonts?|assets?|static|media)/.*",100);

        panelHarFilter.add(regexFilterExcludeLabel, BorderLayout.WEST);
        panelHarFilter.add(regexFilterExcludeField, BorderLayout.CENTER);

        return panelHarFilter;
    }

    /**
     * Records callCount agent calls and then requests a credit refresh, on a new thread; a failure
     * in one record is swallowed and the loop carries on.
     */
    private void consumeCreditsForQuinn(int callCount) {
        if (callCount <= 0) return;
        // perform Quinn UI update asynchronously
        new Thread(() -> {
            try {
                for (int i = 0; i < callCount; i++) {
                    try { GeminiSidePanel.recordAgentCall("quinn"); } catch (Exception e) { /* per-call swallow */ }
                }
                try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception e) { /* refresh failure non-fatal */ }
            } catch (Exception e) {
                log.debug("[Quinn] UI update failed (non-fatal): {}", e.getMessage());
            }
        }, "quinn-ui-update").start();
    }

    /**
     * Builds the options grid and the right-hand column with the badge and the Ingest button;
     * several option checkboxes are created here without being shown.
     */
    private JPanel createCheckbox() {
	   JPanel panel = new JPanel(new BorderLayout(15, 0));

       // Initialize WebSocket checkbox (not added to this panel)
       isWebSocketPDoornboschCheckbox = new JCheckBox("", false);
       // The WebSocket checkbox and the pause, cookie, cache, result-tree and transaction-name
       // boxes are created but added to no panel, so actionPerformed always reads their initial
       // values.
       isWebSocketPDoornboschCheckbox.addActionListener(this);
       isWebSocketPDoornboschCheckbox.setActionCommand(ACTION_CHECKBOX_WEBSOCKET);

		isAddPauseCheckbox = new JCheckBox("", true);
		isRemoveCookieCheckbox = new JCheckBox("", true);
		isRemoveCacheRequestHeaderCheckbox = new JCheckBox("", true);
		isAddResultTreeRecordCheckbox = new JCheckBox("", true);
		isUseLrwrTransactionNameCheckbox = new JCheckBox("", false);

		// Controls panel - label+combo pairs in 2-column grid for proper alignment
		JPanel optionsPanel = new JPanel(new GridLayout(0, 2, 8, 6));

		// Assertions row
		JLabel assertLabel = new JLabel("Generate response assertions from HAR data");
		isEnableAssertionsCheckbox = new JCheckBox("", true);
		optionsPanel.add(assertLabel);
		optionsPanel.add(isEnableAssertionsCheckbox);

		// Correlation row (off by default)
		JLabel corrLabel = new JLabel("Auto-correlate on import (advanced)");
		isEnableCorrelationCheckbox = new JCheckBox("", false);
		isEnableCorrelationCheckbox.setToolTipText("<html>Pre-inserts extractors at import time based on scanner predictions.<br><b>Use with caution:</b> may add unnecessary extractors that consume memory.<br>Recommended: leave off and let playback-driven correlation handle it.</html>");
		optionsPanel.add(corrLabel);
		optionsPanel.add(isEnableCorrelationCheckbox);

		// Assertion Level
		JLabel strictLabel = new JLabel("Assertion quality");
		// actionPerformed compares the shown text: 'AI-Enhanced' gives strict assertions and
		// anything else medium, so renaming an item changes that mapping.
		assertionStrictnessCombo = new JComboBox<>(new String[]{"Standard (Non-AI)", "AI-Enhanced"});
		assertionStrictnessCombo.setSelectedIndex(0);
		assertionStrictnessCombo.setToolTipText("Standard = rule-based (free)  |  AI-Enhanced = deeper analysis (uses credits)");
		optionsPanel.add(strictLabel);
		optionsPanel.add(assertionStrictnessCombo);

		// HTTP Implementation
		JLabel htImplLabel = new JLabel("HTTP implementation");
		// The selection is written into HTTP Request Defaults only where the JMX names no
		// implementation.
		httpImplementationCombo = new JComboBox<>(new String[]{
			"HttpClient4",
			"Java"
		});
		httpImplementationCombo.setSelectedIndex(0); // Default to HttpClient4
		httpImplementationCombo.setToolTipText("HttpClient4 = default  |  Java = HTTP/2 native support");
		optionsPanel.add(htImplLabel);
		optionsPanel.add(httpImplementationCombo);

		panel.add(optionsPanel, BorderLayout.CENTER);

		// Right side: GarsaVan badge + INGEST button
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));

		try {
			// Looked up on the classpath; when absent the badge is skipped and the column holds
			// only the button.
			java.net.URL badgeUrl = DCAIHarImportGui.class.getResource("/com/company/dcai/images/garsavan-badge.png");
			if (badgeUrl != null) {
				ImageIcon fullIcon = new ImageIcon(badgeUrl);
				// Scaled to 160 by 160 px whatever the image's proportions.
				Image scaled = fullIcon.getImage().getScaledInstance(160, 160, Image.SCALE_SMOOTH);
				JLabel badgeLabel = new JLabel(new ImageIcon(scaled));
				badgeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
				rightPanel.add(badgeLabel);
			}
		} catch (Exception e) {
			// Badge is cosmetic -- ignore if not found
		}

		rightPanel.add(Box.createVerticalStrut(10));

		// The only visible action button; it runs the whole Ingest flow.
		btIngest = new JButton("INGEST");
		btIngest.addActionListener(this);
		btIngest.setActionCommand(ACTION_INGEST);
		btIngest.setEnabled(true);
		btIngest.setAlignmentX(Component.CENTER_ALIGNMENT);
		btIngest.setFont(btIngest.getFont().deriveFont(Font.BOLD, btIngest.getFont().getSize() + 2f));
		rightPanel.add(btIngest);

		panel.add(rightPanel, BorderLayout.EAST);

	   return panel;
    }

    /**
     * Builds two stacked rows, the capture path and the txn markers path, each with a text field
     * and a Browse button.
     */
    private JPanel setupFileChooserPanel() {
       JPanel fileChooserPanel = new JPanel(new BorderLayout(5, 0));
       fileChooserPanel.add(new JLabel("HAR/SAZ file : "), BorderLayout.WEST);

       // File input panel with browse button
       JPanel fileInputPanel = new JPanel(new BorderLayout(5, 0));
       fileHarInTextField = new JTextField();
       fileHarInTextField.setColumns(50);
       fileInputPanel.add(fileHarInTextField, BorderLayout.CENTER);

       fileHarInFileButton = new JButton("Browse...");
       fileHarInFileButton.setActionCommand(BROWSE_HAR_IN);
       fileHarInFileButton.addActionListener(this);
       // Make button smaller and fixed size
       Dimension buttonSize = new Dimension(88, fileHarInFileButton.getPreferredSize().height);
       // An 88 px fixed width keeps both Browse buttons the same size next to their 50-column
       // fields.
       fileHarInFileButton.setPreferredSize(buttonSize);
       fileHarInFileButton.setMinimumSize(buttonSize);
       fileHarInFileButton.setMaximumSize(buttonSize);
       fileInputPanel.add(fileHarInFileButton, BorderLayout.EAST);

       fileChooserPanel.add(fileInputPanel, BorderLayout.CENTER);

       JPanel txnMarkersPanel = new JPanel(new BorderLayout(5, 0));
       txnMarkersPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
       txnMarkersPanel.add(new JLabel("Txn markers : "), BorderLayout.WEST);

       // Txn markers input panel with browse button
       JPanel txnInputPanel = new JPanel(new BorderLayout(5, 0));
       // A readable path here overrides the search for txn-markers*.json beside the capture.
       txnMarkersInField = new JTextField();
       txnMarkersInField.setColumns(50);
       txnInputPanel.add(txnMarkersInField, BorderLayout.CENTER);

       txnMarkersInButton = new JButton("Browse...");
       txnMarkersInButton.setActionCommand(BROWSE_TXN_MARKERS_IN);
       txnMarkersInButton.addActionListener(this);
       // Make button smaller and fixed size
       Dimension txnButtonSize = new Dimension(88, txnMarkersInButton.getPreferredSize().height);
       txnMarkersInButton.setPreferredSize(txnButtonSize);
       txnMarkersInButton.setMinimumSize(txnButtonSize);
       txnMarkersInButton.setMaximumSize(txnButtonSize);
       txnInputPanel.add(txnMarkersInButton, BorderLayout.EAST);

       txnMarkersPanel.add(txnInputPanel, BorderLayout.CENTER);

       JPanel fileSelectionContainer = new JPanel();
       fileSelectionContainer.setLayout(new BoxLayout(fileSelectionContainer, BoxLayout.Y_AXIS));
       fileSelectionContainer.add(fileChooserPanel);
	   fileSelectionContainer.add(txnMarkersPanel);

	   return fileSelectionContainer;
    }

    // Helper method: Resolve external transaction info CSV path.
    // When no CSV is configured, generates one from the txn markers JSON
    // (only started and stopped transactions are exported).
    private String resolveExternalTransactionInfoCsv(String harPath) {
        // A configured CSV path that is not blank is returned trimmed without any file check; the
        // caller tests readability.
        String configuredCsv = externalFileInfoInField != null ? externalFileInfoInField.getText() : "";

        if (configuredCsv != null && !configuredCsv.trim().isEmpty()) {
            return configuredCsv.trim();
        }

        File harFile = harPath != null ? new File(harPath) : null;
        // With no capture on disk there is no folder to search for markers.
        if (harFile == null || !harFile.exists()) {
            return "";
        }

        File txnMarkersJson = resolveTxnMarkersJsonFile(harFile);
        if (txnMarkersJson == null) {
            return "";
        }

        try {
            // Written beside the capture as <base>-txn.csv, e.g. trace.har gives trace-txn.csv,
            // replacing any earlier file; zero written lines means no CSV is used.
            File generatedCsv = new File(
                    harFile.getParentFile(),
                    harBaseName(harFile) + "-txn.csv");
            int lines = writeExternalTransactionCsvFromTxnMarkers(txnMarkersJson, generatedCsv);
            if (lines <= 0) {
                return "";
            }

            log.debug("Generated external transaction CSV from txn markers: {} ({} lines)",
                    generatedCsv.getAbsolutePath(), lines);
            return generatedCsv.getAbsolutePath();
        } catch (Exception e) {
            log.warn("Failed to generate external transaction CSV from txn markers: {}", e.getMessage());
            return "";
        }
    }

    // Helper method: Resolve external transaction info CSV path from explicitly passed settings
    private String resolveExternalTransactionInfoCsv(String harPath,
            String configuredCsv,
            String configuredTxnMarkers) {
        // Same flow as the one-argument form, but the CSV and markers paths come from the
        // arguments; an explicit markers path wins only if it is a readable file, otherwise the
        // markers field and the folder search apply.
        String currentCsv = configuredCsv != null ? configuredCsv : "";
        if (!currentCsv.trim().isEmpty()) {
            return currentCsv.trim();
        }

        File harFile = harPath != null ? new File(harPath) : null;
        if (harFile == null || !harFile.exists()) {
            return "";
        }

        File txnMarkersJson = null;
        String configuredMarkersPath = configuredTxnMarkers != null ? configuredTxnMarkers.trim() : "";
        if (!configuredMarkersPath.isEmpty()) {
            File candidate = new File(configuredMarkersPath);
            if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                txnMarkersJson = candidate;
            }
        }

        if (txnMarkersJson == null) {
            txnMarkersJson = resolveTxnMarkersJsonFile(harFile);
        }

        if (txnMarkersJson == null) {
            return "";
        }

        try {
            File generatedCsv = new File(
                    harFile.getParentFile(),
                    harBaseName(harFile) + "-txn.csv");
            int lines = writeExternalTransactionCsvFromTxnMarkers(txnMarkersJson, generatedCsv);
            if (lines <= 0) {
                return "";
            }

            log.debug("Generated external transaction CSV from txn markers: {} ({} lines)",
                    generatedCsv.getAbsolutePath(), lines);
            return generatedCsv.getAbsolutePath();
        } catch (Exception e) {
            log.warn("Failed to generate external transaction CSV from txn markers: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Finds the txn markers JSON for a capture: the field's path when readable, otherwise the
     * newest matching file in the capture's folder, or null.
     */
    private File resolveTxnMarkersJsonFile(File harFile) {
        String fieldValue = txnMarkersInField != null ? txnMarkersInField.getText() : "";
        if (fieldValue != null && !fieldValue.trim().isEmpty()) {
            File candidate = new File(fieldValue.trim());
            if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                return candidate;
            }
        }

        File parent = harFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return null;
        }

        // Matches names starting with 'txn-markers' and ending in '.json', compared in lower case,
        // so 'TXN-Markers-run2.JSON' is found too.
        File[] markerCandidates = parent.listFiles((dir, name) -> name != null
                && name.toLowerCase(Locale.ROOT).startsWith("txn-markers")
                && name.toLowerCase(Locale.ROOT).endsWith(".json"));

        if (markerCandidates == null || markerCandidates.length == 0) {
            return null;
        }

        // Picks the most recently modified file; on a tie the one listed first stays, and
        // listFiles does not define that order.
        File newest = markerCandidates[0];
        for (int i = 1; i < markerCandidates.length; i++) {
            if (markerCandidates[i].lastModified() > newest.lastModified()) {
                newest = markerCandidates[i];
            }
        }

        return newest != null && newest.exists() && newest.canRead() ? newest : null;
    }

    /**
     * Strips only the last extension, e.g. 'a.b.har' gives 'a.b'; a name such as '.har' is kept
     * whole because the dot must be past position 0.
     */
    private String harBaseName(File harFile) {
        if (harFile == null || harFile.getName() == null) {
            return "har";
        }

        String name = harFile.getName();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }

    /**
     * Turns a markers JSON array into a semicolon-separated transaction CSV sorted by time,
     * returning the number of lines written; 0 means nothing usable was found.
     */
    private int writeExternalTransactionCsvFromTxnMarkers(File txnMarkersJson, File outputCsv)
            throws IOException {
        // Expects a JSON array of marker objects; any other root gives 0 and no file is written.
        JsonNode root = new ObjectMapper().readTree(txnMarkersJson);
        if (root == null || !root.isArray()) {
            return 0;
        }

        // Holder for one usable marker; sequence breaks ties between events with equal timestamps.
        class TxnEvent {
            final long ts;
            final String name;
            final String action;
            final int sequence;

            TxnEvent(long ts, String name, String action, int sequence) {
                this.ts = ts;
                this.name = name;
                this.action = action;
                this.sequence = sequence;
            }
        }

        List<TxnEvent> events = new ArrayList<>();
        for (JsonNode node : root) {
            if (node == null || !node.isObject()) {
                continue;
            }

            // Markers whose delivered field is 'error' are dropped, and so are entries missing
            // type or name, or with a timestamp of 0 or below.
            String delivered = node.path("delivered").asText(null);
            if ("error".equalsIgnoreCase(delivered)) {
                continue;
            }

            String type = node.path("type").asText(null);
            String name = node.path("name").asText(null);
            long timestamp = node.path("timestamp").asLong(-1L);
            int sequence = node.path("sequence").asInt(0);
            if (type == null || name == null || timestamp <= 0L) {
                continue;
            }

            // Only 'start' and 'end' types are used, written as start and stop; any other type is
            // dropped.
            String action;
            if ("start".equalsIgnoreCase(type)) {
                action = "start";
            } else if ("end".equalsIgnoreCase(type)) {
                action = "stop";
            } else {
                continue;
            }

            events.add(new TxnEvent(timestamp, name, action, sequence));
        }

        if (events.isEmpty()) {
            return 0;
        }

        // Sorts by timestamp, then by sequence; for equal timestamp and sequence a start comes
        // before a stop.
        Collections.sort(events, (left, right) -> {
            int cmp = Long.compare(left.ts, right.ts);
            if (cmp != 0) {
                return cmp;
            }
            int sequenceCmp = Integer.compare(left.sequence, right.sequence);
            if (sequenceCmp != 0) {
                return sequenceCmp;
            }
            if (left.action.equals(right.action)) {
                return 0;
            }
            return "start".equals(left.action) ? -1 : 1;
        });

        // Creates missing parent folders; the CSV itself is replaced if it already exists.
        if (outputCsv.getParentFile() != null) {
            outputCsv.getParentFile().mkdirs();
        }

        int count = 0;
        try (Writer writer = Files.newBufferedWriter(outputCsv.toPath(), StandardCharsets.UTF_8)) {
            for (TxnEvent event : events) {
                // Each line is '<instant>;TRANSACTION;<name>;<start|stop>', where the instant is
                // the UTC ISO-8601 form of the millisecond timestamp; the returned count equals
                // the number of lines written.
                writer.write(DateTimeFormatter.ISO_INSTANT
                        .format(Instant.ofEpochMilli(event.ts)));
                writer.write(";TRANSACTION;");
                writer.write(event.name);
                writer.write(";");
                writer.write(event.action);
                writer.write("\n");
                count++;
            }
        }

        return count;
    }

    /**
     * When directoriesOnly is true only directories can be chosen. On approval the chosen path is
     * returned and lastJFCDirectory is recorded. On cancel the unchanged text of updateField is returned, so it
     * must be non-null.
     */
    private String showFileChooser(
            Component parent, JTextField updateField, boolean directoriesOnly, String[] ext) {
        // Opens files only unless directoriesOnly is set; the starting folder comes from
        // getDefaultDirectory.
        JFileChooser fc = new JFileChooser();

        // Configure file chooser mode
        if (directoriesOnly) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        // Set up file filter if extensions are provided
        if (ext != null && ext.length > 0) {
            // The extension filter is selected by default, but the all-files filter stays
            // available in the chooser.
            JMeterFileFilter filter = new JMeterFileFilter(ext);
            fc.addChoosableFileFilter(filter);
            fc.setAcceptAllFileFilterUsed(true);
            fc.setFileFilter(filter);
        }

        // Set current directory using precedence logic:
        // 1. JMeter basedir (if set)
        // 2. Last used directory from JFileChooser
        // 3. user.dir (current working directory)
        // 4. Current directory (.)
        File initialDir = getDefaultDirectory();
        fc.setCurrentDirectory(initialDir);

        // Show dialog
        if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // Remember directory for next time
            lastJFCDirectory = fc.getCurrentDirectory().getAbsolutePath();
            return fc.getSelectedFile().getPath();
        }
        // Returning the unchanged text lets callers assign the result without checking for cancel.
        return updateField.getText();
    }

    /**
     * Contributes no menu items; the command in commands still routes events to this class.
     */
    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // Return empty array since menu items are now handled by DCAImenu
        log.debug("DCAIHarImportGui: Menu items now handled by DCAImenu - returning empty array");
        return new JMenuItem[0];
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        return new JMenu[0];
    }

    @Override
    public void localeChanged() {
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false;
    }

    /**
     * JMeter's ActionRouter uses these names to send matching action events to doAction.
     */
    @Override
    public Set<String> getActionNames() {
        return commands;
    }

    /**
     * Determine the default directory to use for JFileChooser.
     * Uses precedence: JMeter basedir → JFileChooser last directory → user.dir →
     * current directory.
     *
     * @return File object for the directory to use
     */
    private File getDefaultDirectory() {
        // Try JMeter's basedir first
        try {
            // A base directory of '.' is skipped, so the remembered folder or user.dir can apply
            // instead.
            FileServer fileServer = FileServer.getFileServer();
            if (fileServer != null) {
                String basedir = fileServer.getBaseDir();
                if (basedir != null && !basedir.trim().isEmpty() && !basedir.equals(".")) {
                    File basedirFile = new File(basedir);
                    if (basedirFile.exists() && basedirFile.isDirectory()) {
                        log.debug("Using JMeter FileServer base directory: {}", basedir);
                        return basedirFile;
                    }
                }
            }
        } catch (Exception e) {
            // FileServer not available or not initialized, continue to next fallback
            log.debug("Could not get JMeter FileServer base directory: {}", e.getMessage());
        }

        // Try last JFileChooser directory
        if (lastJFCDirectory != null) {
            // Reached only when no usable FileServer base directory exists.
            File lastDir = new File(lastJFCDirectory);
            if (lastDir.exists() && lastDir.isDirectory()) {
                log.debug("Using last used directory: {}", lastJFCDirectory);
                return lastDir;
            }
        }

        // Try user.dir
        String userDir = System.getProperty("user.dir", "");
        if (!userDir.isEmpty()) {
            File userDirFile = new File(userDir);
            if (userDirFile.exists() && userDirFile.isDirectory()) {
                log.debug("Using user.dir: {}", userDir);
                return userDirFile;
            }
        }
        // Fallback to current directory
        log.debug("Using current directory as fallback");
        return new File(".");
    }

    // ========== Domain Selection Methods ==========

    /**
     * Create the domain selection panel with checkboxes and action buttons.
     * Domains are auto-scanned when a HAR/SAZ file is selected.
     *
     * @return JPanel containing domain selection UI
     */
    private JPanel createDomainSelectionPanel() {
        // The maps are created here, so they exist before any scan; while they are empty no domain
        // filtering applies.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Domain Selection (auto-scanned from HAR)"));

        domainCheckboxes = new HashMap<>();
        domainCounts = new HashMap<>();

        // Create scroll pane for checkboxes
        JPanel checkboxContainer = new JPanel();
        checkboxContainer.setLayout(new BoxLayout(checkboxContainer, BoxLayout.Y_AXIS));
        // The viewport's view is this container, which populateDomainPanel fetches back to refill.
        domainScrollPane = new JScrollPane(checkboxContainer);
        domainScrollPane.setPreferredSize(new Dimension(400, 150));
        domainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        panel.add(domainScrollPane, BorderLayout.CENTER);

        // Action buttons panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        btSelectAllDomains = new JButton("Select All");
        btSelectAllDomains.addActionListener(this);
        btSelectAllDomains.setActionCommand(ACTION_SELECT_ALL_DOMAINS);
        btSelectAllDomains.setToolTipText("Select all domains for inclusion in import");
        buttonPanel.add(btSelectAllDomains);

        btDeselectAllDomains = new JButton("Deselect All");
        btDeselectAllDomains.addActionListener(this);
        btDeselectAllDomains.setActionCommand(ACTION_DESELECT_ALL_DOMAINS);
        btDeselectAllDomains.setToolTipText("Deselect all domains to exclude them from import");
        buttonPanel.add(btDeselectAllDomains);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        // Hidden until a scan finds at least one host.
        panel.setVisible(false); // Hidden until file is selected
        return panel;
    }

    /**
     * Scan domains from the selected file (HAR or SAZ).
     * Auto-detects file type and calls appropriate extraction method.
     *
     * @param selectedFile The HAR or SAZ file
     */
    private void scanAndDisplayDomains(File selectedFile) {
        // The .saz extension, in any case, decides the parser; every other file is read as HAR
        // JSON.
        String fileName = selectedFile.getName().toLowerCase();

        if (fileName.endsWith(".saz")) {
            // Handle SAZ file
            try {
                // Unlike the HAR path, no 'Scanning' status is shown before parsing.
                Map<String, Integer> domainCounts = DCAISazParser.extractDomains(selectedFile);
                populateDomainPanel(domainCounts);
            } catch (Exception e) {
                log.error("Error scanning SAZ domains: {}", e.getMessage(), e);
                labelStatus.setText("Error scanning SAZ: " + e.getMessage());
                labelStatus.setForeground(Color.RED);
                domainSelectionPanel.setVisible(false);
            }
        } else {
            // Handle HAR file
            populateDomainPanel(selectedFile);
        }
    }

    /**
     * Populate the domain panel from a HAR file.
     *
     * @param harFile The HAR file to scan
     */
    private void populateDomainPanel(File harFile) {
        try {
            labelStatus.setText("Scanning domains...");
            labelStatus.setForeground(Color.BLUE);

            // Extract domains from HAR
            Map<String, Integer> domainCounts = extractDomainsFromHar(harFile);
            // Scanning reads the whole HAR with Jackson on the event thread.
            populateDomainPanel(domainCounts);

        } catch (Exception e) {
            log.error("Error scanning domains from HAR: {}", e.getMessage(), e);
            labelStatus.setText("Error scanning domains: " + e.getMessage());
            labelStatus.setForeground(Color.RED);
            domainSelectionPanel.setVisible(false);
        }
    }

    /**
     * Populate the domain panel UI from domain counts map.
     *
     * @param domainCounts Map of domain names to request counts
     */
    private void populateDomainPanel(Map<String, Integer> domainCounts) {
        // Rebuilds the checkbox list from a host-to-count map, sorted by name, and resizes the
        // dialog to fit; an empty map hides the panel.
        try {
            // No hosts: the panel is hidden and a warning shown.
            if (domainCounts.isEmpty()) {
                labelStatus.setText("No domains found in HAR/SAZ file");
                labelStatus.setForeground(Color.ORANGE);
                domainSelectionPanel.setVisible(false);
                return;
            }

            // Store domain counts for later use
            this.domainCounts.clear();
            // Stored counts are replaced, not merged, with the new scan's result.
            this.domainCounts.putAll(domainCounts);

            // Clear existing checkboxes
            domainCheckboxes.clear();
            // The old checkboxes leave the container as well as the map.
            JPanel container = (JPanel) domainScrollPane.getViewport().getView();
            container.removeAll();

            // Sort domains alphabetically for consistent UI
            List<String> sortedDomains = new ArrayList<>(domainCounts.keySet());
            // Natural String order gives a stable display, because HashMap order is unspecified.
            Collections.sort(sortedDomains);

            // Create checkbox for each domain (default: unchecked)
            for (String domain : sortedDomains) {
                int count = domainCounts.get(domain);
                // Checkboxes start unticked, so Prepare and Ingest are blocked until at least one
                // domain is ticked.
                JCheckBox checkbox = new JCheckBox(domain + " (" + count + " requests)", false);
                checkbox.setAlignmentX(Component.LEFT_ALIGNMENT);
                domainCheckboxes.put(domain, checkbox);
                container.add(checkbox);
            }

            // Add a small vertical strut below the checkboxes
            container.add(Box.createVerticalStrut(5));

            // Show panel
            domainSelectionPanel.setVisible(true);
            container.revalidate();
            container.repaint();
            domainSelectionPanel.revalidate();

            labelStatus.setText("Found " + domainCounts.size() + " unique domain(s). Select domains to include in import.");
            labelStatus.setForeground(Color.BLACK);

            // Adjust dialog size to fit content
            if (messageDialog != null) {
                // pack resizes the dialog to fit the new list, with the scroll pane at its
                // preferred 400 by 150 px.
                messageDialog.pack();
                ComponentUtil.centerComponentInWindow(messageDialog);
            }

        } catch (Exception e) {
            log.error("Error scanning domains from HAR: {}", e.getMessage(), e);
            labelStatus.setText("Error scanning domains: " + e.getMessage());
            labelStatus.setForeground(Color.RED);
            domainSelectionPanel.setVisible(false);
        }
    }

    /**
     * Select or deselect all domain checkboxes.
     *
     * @param select true to select all, false to deselect all
     */
    private void selectAllDomains(boolean select) {
        // Without a scan there is nothing to change, so only a status message is shown.
        if (domainCheckboxes == null || domainCheckboxes.isEmpty()) {
            labelStatus.setText("No domains to " + (select ? "select" : "deselect"));
            labelStatus.setForeground(Color.ORANGE);
            return;
        }

        int count = 0;
        for (JCheckBox checkbox : domainCheckboxes.values()) {
            checkbox.setSelected(select);
            count++;
        }

        String action = select ? "selected" : "deselected";
        labelStatus.setText("All " + count + " domain(s) " + action);
        labelStatus.setForeground(Color.BLACK);
        log.debug("User {} {} domains", action, count);
    }

    /**
     * Extract unique domains from HAR file entries and count requests per domain.
     *
     * @param harFile The HAR file to parse
     * @return Map of domain names to request counts
     * @throws Exception if parsing fails
     */
    private Map<String, Integer> extractDomainsFromHar(File harFile) throws Exception {
        // Counts requests per host from log.entries[*].request.url; a file without that structure
        // gives an empty map.
        Map<String, Integer> domainCounts = new HashMap<>();

        // Reads the whole file into a tree; a parse error propagates to the caller's catch.
        JsonNode root = new ObjectMapper().readTree(harFile);

        if (root == null || !root.isObject()) {
            return domainCounts;
        }

        JsonNode logNode = root.get("log");
        if (logNode == null || !logNode.isObject()) {
            return domainCounts;
        }

        JsonNode entries = logNode.get("entries");
        if (entries == null || !entries.isArray()) {
            return domainCounts;
        }

        // Entries missing any level of entry, request or textual url are skipped.
        ArrayNode entriesArray = (ArrayNode) entries;
        for (JsonNode entry : entriesArray) {
            if (entry == null || !entry.isObject()) {
                continue;
            }

            JsonNode request = entry.get("request");
            if (request == null || !request.isObject()) {
                continue;
            }

            JsonNode urlNode = request.get("url");
            if (urlNode == null || !urlNode.isTextual()) {
                continue;
            }

            String urlString = urlNode.asText();
            try {
                // new URL throws for a protocol it does not know or a malformed string, and such
                // entries are not counted.
                URL url = new URL(urlString);
                // The host keeps the case written in the URL, so 'Example.com' and 'example.com'
                // are counted separately.
                String hostname = url.getHost();
                if (hostname != null && !hostname.isEmpty()) {
                    // Increment count for this domain
                    domainCounts.put(hostname, domainCounts.getOrDefault(hostname, 0) + 1);
                }
            } catch (Exception e) {
                // Skip invalid URLs
                log.debug("Could not parse URL for domain extraction: {}", urlString);
            }
        }

        return domainCounts;
    }

    /**
     * Update the Regex Filter (Exclude) field based on unchecked domains.
     * Creates regex patterns that exclude unchecked domains.
     * Preserves existing exclude filter patterns and merges them with domain exclusions.
     *
     * @return The merged Regex Filter (Exclude) string (the existing filter if all domains are selected)
     */
    private String updateExcludeFilterFromDomains() {
        // Builds the exclude regex used by every run from the Excludes field and the unticked
        // domains.
        if (domainCheckboxes == null || domainCheckboxes.isEmpty()) {
            // Without a scan there are no domain alternatives, so the Excludes field is returned
            // as it is.
            return regexFilterExcludeField != null ? regexFilterExcludeField.getText() : "";
        }

        // Get existing exclude filter as starting point
        String existingFilter = regexFilterExcludeField != null 
                ? regexFilterExcludeField.getText() 
                : "";

        // Collect unchecked domains (these should be excluded)
        List<String> excludedDomains = new ArrayList<>();
        for (Map.Entry<String, JCheckBox> entry : domainCheckboxes.entrySet()) {
            // Unticked domains are the ones excluded.
            if (!entry.getValue().isSelected()) {
                excludedDomains.add(entry.getKey());
            }
        }

        // If no domains are excluded, return existing filter
        if (excludedDomains.isEmpty()) {
            return existingFilter;
        }

        // Create regex pattern for excluded domains
        // Format: ".*domain1.*|.*domain2.*"
        StringBuilder newPatterns = new StringBuilder();
        // Example: unticked 'cdn.example.com' adds '.*cdn\.example\.com.*', and with Excludes 'X'
        // the result is 'X|.*cdn\.example\.com.*'; each alternative matches the host text anywhere
        // in the URL, path and query included.
        for (int i = 0; i < excludedDomains.size(); i++) {
            if (i > 0) {
                newPatterns.append("|");
            }
            // Escape dots in domain name for regex
            String escapedDomain = excludedDomains.get(i).replace(".", "\\.");
            newPatterns.append(".*").append(escapedDomain).append(".*");
        }

        // Merge with existing filter
        if (existingFilter == null || existingFilter.trim().isEmpty()) {
            // No existing filter, just return new patterns
            return newPatterns.toString();
        } else {
            // Merge existing and new patterns with OR logic
            return existingFilter + "|" + newPatterns.toString();
        }
    }

    private Set<String> getSelectedDomains() {
        // Iteration follows the HashMap, not the sorted display order; the LinkedHashSet keeps
        // that order for the caller.
        Set<String> selected = new LinkedHashSet<>();
        if (domainCheckboxes == null) {
            return selected;
        }

        for (Map.Entry<String, JCheckBox> entry : domainCheckboxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    /**
     * Stops an action when a scan offered domains and none is ticked, after showing a warning.
     */
    private boolean blockIfNoDomainsSelected() {
        // Without a scan this returns false, so unscanned inputs go ahead unfiltered.
        if (domainCheckboxes == null || domainCheckboxes.isEmpty()) {
            return false;
        }
        if (!getSelectedDomains().isEmpty()) {
            return false;
        }

        labelStatus.setText("Select at least one domain to import.");
        labelStatus.setForeground(Color.RED);
        // A modal warning; the caller ends its action after it is closed.
        JOptionPane.showMessageDialog(
                messageDialog,
                "Please select at least one domain before importing.\n\n"
                        + "Use the domain checkboxes to choose which domains to include in the test plan.",
                "No Domains Selected",
                JOptionPane.WARNING_MESSAGE);
        return true;
    }

    /**
     * Sanitise URL query parameters by URL-encoding special characters in parameter values/names.
     *
     * @param url The URL to sanitise
     * @return The sanitised URL with encoded query parameters
     */
    private String sanitiseUrl(String url) {
        // Re-encodes the query string of a URL, leaving the part before '?' and any fragment as
        // they are; any failure returns the input unchanged.
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {
            // Check if URL has query parameters
            int queryIndex = url.indexOf('?');
            // Without a '?' the URL is returned untouched.
            if (queryIndex == -1) {
                // No query parameters, return as-is
                return url;
            }

            // Split URL into base and query string
            String baseUrl = url.substring(0, queryIndex);
            // Splits at the first '?'; a '#' fragment is cut from the query and appended back
            // without encoding.
            String queryString = url.substring(queryIndex + 1);

            // Handle fragment identifier (after #)
            String fragment = "";
            int hashIndex = queryString.indexOf('#');
            if (hashIndex != -1) {
                fragment = queryString.substring(hashIndex);
                queryString = queryString.substring(0, hashIndex);
            }

            // Parse and encode query parameters
            StringBuilder encodedQuery = new StringBuilder();
            // Each piece is split at its first '=', and name and value are URL-encoded separately,
            // e.g. 'q=a b' becomes 'q=a+b' and 'k=x=y' becomes 'k=x%3Dy'.
            String[] params = queryString.split("&");

            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    encodedQuery.append("&");
                }

                String param = params[i];
                int equalsIndex = param.indexOf('=');

                // A bare name such as 'flag' is encoded on its own and gets no '='.
                if (equalsIndex == -1) {
                    // Parameter without value, just encode the whole thing
                    encodedQuery.append(URLEncoder.encode(param, StandardCharsets.UTF_8.toString()));
                } else {
                    // Parameter with key=value format
                    String key = param.substring(0, equalsIndex);
                    String value = param.substring(equalsIndex + 1);

                    // URL-encode both key and value
                    encodedQuery.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()));
                    encodedQuery.append("=");
                    encodedQuery.append(URLEncoder.encode(value, StandardCharsets.UTF_8.toString()));
                }
            }

            // Reconstruct the URL
            return baseUrl + "?" + encodedQuery.toString() + fragment;

        } catch (Exception e) {
            log.warn("Failed to sanitise URL '{}': {}, returning original", url, e.getMessage());
            return url; // Return original on error
        }
    }

    /**
     * Upload HAR file to DCAI service after checking the storage quota.
     *
     * @param harFile Original HAR file to upload
     * @param excludePatterns comma-separated exclude patterns used for server filtering
     * @return UploadMetadata describing the DCAI project/file identifiers or an error message
     */
    private UploadMetadata uploadHarFileSync(File harFile, String excludePatterns) {
        // Validates in order: API key, file present and readable, storage status, file-count
        // limit, size limit; each failure returns an error record instead of throwing.
        log.debug("=== uploadHarFileSync called ===");
        log.debug("HAR file parameter: {}", harFile);
        log.debug("Exclude patterns: {}", excludePatterns);

        // The project id is the file name minus its last extension, or 'unknown' without a file.
        String derivedProjectFallback = harFile != null && harFile.getName() != null ? harFile.getName() : "unknown";
        int extDot = derivedProjectFallback.lastIndexOf('.');
        if (extDot > 0) {
            derivedProjectFallback = derivedProjectFallback.substring(0, extDot);
        }
        String projectId = derivedProjectFallback;
        log.debug("Project ID: {}", projectId);

        String effectiveUserId;
        try {
            effectiveUserId = resolveHarUploadUserId();
        } catch (IllegalStateException ex) {
            String message = ex.getMessage() != null ? ex.getMessage()
                    : "User API key is required for HAR upload";
            log.error(message);
            return UploadMetadata.error("unknown", projectId, message);
        }

        if (harFile == null) {
            String message = "Cannot upload HAR file - file is null";
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        if (!harFile.exists()) {
            String message = "Cannot upload HAR file - file does not exist: " + harFile.getAbsolutePath();
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        if (!harFile.canRead()) {
            String message = "Cannot upload HAR file - file cannot be read: " + harFile.getAbsolutePath();
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        log.debug("HAR file validated: {}", harFile.getAbsolutePath());

        try {
            // Check subscription tier file size limit before uploading
            long fileSize = harFile.length();
            double fileSizeMB = fileSize / (1024.0 * 1024.0);
            log.debug("Fetching storage quota from API for user: {}", effectiveUserId);

            // Get storage status from API
            DCAIHarUploader.StorageStatus storageStatus = DCAIHarUploader.getStorageStatus(effectiveUserId, projectId);
            // A failed status call blocks the upload instead of uploading without quota
            // information.
            if (!storageStatus.isSuccess()) {
                String message = String.format(
                        "Cannot verify storage quota: %s. Please check your API key and try again.",
                        storageStatus.getMessage());
                log.error(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            long maxFileSizeBytes = storageStatus.getMaxFileSize();
            String tierName = storageStatus.getSubscriptionTier();

            // A count equal to the limit already blocks, e.g. 10 of 10 files.
            if (storageStatus.getFilesCount() >= storageStatus.getFilesLimit()) {
                String message = String.format(
                        "File upload limit reached: %d/%d files used for %s tier. "
                                + "Please delete old files or upgrade subscription.",
                        storageStatus.getFilesCount(), storageStatus.getFilesLimit(), tierName);
                log.warn(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            // Compared in bytes; the MB values are only for the message, e.g. 5242880 bytes shows
            // as 5.00 MB.
            if (fileSize > maxFileSizeBytes) {
                String message = String.format(
                        "File too large: %.2f MB (limit: %.0f MB for %s tier). "
                                + "Please use a smaller file or upgrade subscription.",
                        fileSizeMB, maxFileSizeBytes / (1024.0 * 1024.0), tierName);
                log.warn(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            log.debug("Starting HAR upload for: {} ({} bytes, {} MB, max allowed: {} MB)",
                    harFile.getName(), fileSize, String.format("%.2f", fileSizeMB),
                    String.format("%.2f", maxFileSizeBytes / (1024.0 * 1024.0)));

            if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
                log.debug("Upload will include exclude patterns: {}", excludePatterns);
            }

            // Direct upload to DCAI
            DCAIHarUploader.UploadResult result = DCAIHarUploader.uploadHarFile(
                    harFile, effectiveUserId, projectId, tierName, excludePatterns);

            if (result.isSuccess()) {
                log.debug("HAR upload completed successfully: {}", result.toString());
                return new UploadMetadata(
                        effectiveUserId,
                        projectId,
                        result.getFileName() != null ? result.getFileName() : harFile.getName(),
                        result.getHarId(),
                        result.getStoragePath());
            } else {
                String message = result.getMessage() != null ? result.getMessage() : "Upload failed";
                log.warn("HAR upload failed: {}", result.toString());
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

        } catch (Exception e) {
            String message = "Exception during upload: " + e.getMessage();
            log.error(message, e);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }
    }

    private void uploadHarFileAsync(File harFile, String excludePatterns) {
        // Runs uploadHarFileSync on a new thread and drops its returned metadata.
        Thread uploaderThread = new Thread(() -> uploadHarFileSync(harFile, excludePatterns), "DCAI-HAR-Uploader");
        uploaderThread.start();
    }

    /**
     * Keyword test that decides whether an upload failure aborts the whole run.
     */
    private boolean isQuotaExceeded(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        // Lower-cased with the root locale, so the match does not depend on the default locale.
        String normalized = errorMessage.toLowerCase(Locale.ROOT);
        // Any message containing 'too large', 'exceeds' or 'file size' also counts, so size errors
        // take the same abort path as storage limits.
        return normalized.contains("quota")
                || normalized.contains("files_limit")
                || normalized.contains("bytes_limit")
                || normalized.contains("too large")
                || normalized.contains("exceeds")
                || normalized.contains("file size");
    }

    private void cleanupGeneratedFiles(String... pathsToDelete) {
        if (pathsToDelete == null) {
            return;
        }

        for (String path : pathsToDelete) {
            deleteQuietly(path);
        }
    }

    /**
     * Null and empty paths and missing files are ignored; a failed delete is only logged at debug
     * level.
     */
    private void deleteQuietly(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }

        try {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                log.debug("Could not delete temporary file: {}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            log.debug("Failed to delete file '{}': {}", path, e.getMessage());
        }
    }

    /**
     * Clear stale external body files while preserving the parent directories.
     * Removes files but not the request-bodies/ and response-bodies/ directories themselves.
     *
     * @param baseDirectory the base directory containing the subdirectories to clear
     */
    private void clearExternalBodyDirectories(File baseDirectory) {
        // Empties both body folders under the given base, so files from an earlier prepare do not
        // sit next to the new ones.
        if (baseDirectory == null) {
            return;
        }
        clearDirectoryContents(new File(baseDirectory, REQUEST_BODIES_DIR));
        clearDirectoryContents(new File(baseDirectory, RESPONSE_BODIES_DIR));
    }

    /**
     * Clear all files from a directory without deleting the directory itself.
     *
     * @param dir the directory to clear contents from
     */
    private void clearDirectoryContents(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        int deleted = 0;
        for (File child : children) {
            // Only regular files are deleted; subfolders and their contents stay.
            if (child.isFile()) {
                if (child.delete()) {
                    deleted++;
                } else {
                    log.debug("Could not delete stale external file: {}", child.getAbsolutePath());
                }
            }
        }
        if (deleted > 0) {
            log.debug("Cleared {} stale external body file(s) from: {}", deleted, dir.getName());
        }
    }

    /**
     * Thread-safe button enabling/disabling on the EDT.
     */
    private void setButtonEnabled(JButton button, boolean enabled) {
        if (button == null) {
            return;
        }

        // On the event thread the change is immediate; elsewhere it is queued with invokeLater and
        // happens later.
        if (SwingUtilities.isEventDispatchThread()) {
            button.setEnabled(enabled);
        } else {
            SwingUtilities.invokeLater(() -> button.setEnabled(enabled));
        }
    }

    /**
     * Insert a loaded HashTree into JMeter's GUI: clear the plan if the root is a TestPlan,
     * add the tree, then select, optionally fire sub_tree_loaded, expand and focus.
     */
    private void insertLoadedTreeIntoJMeter(HashTree tree, String source, String sourceFilePath) throws IllegalUserActionException {
        // Must be called on the event thread, since it changes the JMeter tree and its JTree; it
        // throws IllegalUserActionException for an empty tree or missing GUI parts before anything
        // is cleared.
        long t0 = System.currentTimeMillis();

        // Expanding every row is off by default and the sub_tree_loaded event on; both come from
        // JMeter properties.
        final boolean expandAllOnLoad =
                getBooleanProperty("dcai.jmeter.expand_all_on_load", false);
        final boolean fireSubTreeLoadedEvent =
                getBooleanProperty("dcai.jmeter.fire_sub_tree_loaded_event", true);

        // This value and Load.EXPAND_TREE below are read only for the log line.
        boolean onloadExpandTreeProp = false;
        try {
            onloadExpandTreeProp = JMeterUtils.getPropDefault("onload.expandtree", false);
        } catch (Throwable ignored) {
            // JMeterUtils not initialised; treat as false
        }

        boolean loadExpandTreeField = false;
        try {
            // Read Load.EXPAND_TREE reflectively
            Field f = Load.class.getDeclaredField("EXPAND_TREE");
            // setAccessible can fail under module restrictions; any failure leaves the value
            // false.
            f.setAccessible(true);
            loadExpandTreeField = f.getBoolean(null);
        } catch (Throwable ignored) {
            // If the field is missing or inaccessible, treat as false
        }

        log.debug("[PERF] insertLoadedTreeIntoJMeter start ({}): onload.expandtree(prop)={}, Load.EXPAND_TREE={}, dcai.expandAll={}, dcai.fireEvent={}, jmxFilePath={}",
                source, onloadExpandTreeProp, loadExpandTreeField,
                expandAllOnLoad, fireSubTreeLoadedEvent, sourceFilePath);

        if (tree == null) {
            throw new IllegalUserActionException("Empty TestPlan or error reading test plan - tree is null");
        }

        Object[] treeArray = tree.getArray();
        if (treeArray == null || treeArray.length == 0) {
            throw new IllegalUserActionException("Empty TestPlan or error reading test plan - tree has no root");
        }

        // Only the first root key decides whether the open plan is cleared.
        Object firstElement = treeArray[0];
        boolean isTestPlan = firstElement instanceof TestPlan;

        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage == null) {
            throw new IllegalUserActionException("GuiPackage is not available - cannot insert tree");
        }

        // If the tree has a TestPlan root, clear the GUI tree using that TestPlan.
        long tClear0 = 0;
        long tClear = 0;
        if (isTestPlan) {
            tClear0 = System.currentTimeMillis();
            // Clears the open plan using the loaded TestPlan before the tree is added.
            guiPackage.clearTestPlan((TestElement) firstElement);
            tClear = System.currentTimeMillis() - tClear0;
        }

        // Add the tree in a single call
        long tAdd0 = System.currentTimeMillis();
        // The returned tree holds the created JMeterTreeNodes; its first key is selected below.
        HashTree newNodes = guiPackage.addSubTree(tree);
        long tAdd = System.currentTimeMillis() - tAdd0;

        // Set test plan file association after both clearing and adding are complete.
        if (sourceFilePath != null && !sourceFilePath.trim().isEmpty()) {
            try {
                // A failure here is only logged, and insertion goes on.
                guiPackage.setTestPlanFile(sourceFilePath);
                log.debug("[PERF] Set test plan file association: {}", sourceFilePath);
            } catch (Exception e) {
                log.warn("Failed to set test plan file association: {}", e.getMessage());
            }
        }

        long tUpd0 = System.currentTimeMillis();
        guiPackage.updateCurrentGui();
        long tUpd = System.currentTimeMillis() - tUpd0;

        MainFrame mainFrame = guiPackage.getMainFrame();
        if (mainFrame == null) {
            throw new IllegalUserActionException("JMeter MainFrame is not available - cannot select tree");
        }

        JTree jTree = mainFrame.getTree();
        if (jTree == null) {
            throw new IllegalUserActionException("JMeter tree UI is not available - cannot select tree");
        }

        // Select inserted root node
        long tSel0 = System.currentTimeMillis();
        try {
            Object[] inserted = (newNodes != null) ? newNodes.getArray() : null;
            if (inserted != null && inserted.length > 0 && inserted[0] instanceof JMeterTreeNode) {
                jTree.setSelectionPath(new TreePath(((JMeterTreeNode) inserted[0]).getPath()));
            }
        } catch (Exception e) {
            // Non-fatal
            log.warn("Failed to select inserted root node: {}", e.getMessage());
        }
        long tSel = System.currentTimeMillis() - tSel0;

        // Optionally fire the sub_tree_loaded event for the last top-level subtree
        long tEvent = 0;
        if (fireSubTreeLoadedEvent) {
            long tEvent0 = System.currentTimeMillis();
            try {
                HashTree subTree = guiPackage.getCurrentSubTree();
                if (subTree != null && subTree.size() > 0) {
                    // Takes the last top-level key of the current subtree and routes a
                    // sub_tree_loaded action whose event source is that key's subtree.
                    HashTree topLevel = subTree.get(subTree.getArray()[subTree.size() - 1]);
                    ActionEvent event =
                            new ActionEvent(topLevel, ActionEvent.ACTION_PERFORMED,
                                    "sub_tree_loaded");
                    ActionRouter.getInstance().actionPerformed(event);
                }
            } catch (Exception e) {
                log.warn("Failed to fire sub_tree_loaded event: {}", e.getMessage());
            }
            tEvent = System.currentTimeMillis() - tEvent0;
        }

        // Expand, select the first child and focus the tree
        long tExp0 = System.currentTimeMillis();
        try {
            if (expandAllOnLoad) {
                // getRowCount is read again on each pass and grows as rows expand, so nodes
                // revealed by earlier expansions are expanded too.
                for (int i = 0; i < jTree.getRowCount(); i++) {
                    jTree.expandRow(i);
                }
            } else {
                // Expand only root
                jTree.expandRow(0);
            }

            // Row 1 is the first node under the root; selecting it replaces the selection made
            // above.
            if (jTree.getRowCount() > 1) {
                TreePath firstChild = jTree.getPathForRow(1);
                if (firstChild != null) {
                    jTree.setSelectionPath(firstChild);
                }
            }
            FocusRequester.requestFocus(jTree);
        } catch (Exception e) {
            log.warn("Failed during tree expand/focus: {}", e.getMessage());
        }
        long tExp = System.currentTimeMillis() - tExp0;

        long t1 = System.currentTimeMillis();
        log.debug("[PERF] insertLoadedTreeIntoJMeter completed ({}): isTestPlan={}, clear={}ms, add={}ms, updateGui={}ms, select={}ms, event={}ms, expand={}ms, total={}ms",
                source, isTestPlan, tClear, tAdd, tUpd, tSel, tEvent, tExp, (t1 - t0));
    }

    /**
     * Show upload progress panel in the message dialog
     */
    private void showProgressPanel() {
        // pack resizes the dialog to its preferred size, so showing the row also recentres it.
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(true);
            uploadProgressPanel.revalidate();
            if (messageDialog != null) {
                messageDialog.pack();
                ComponentUtil.centerComponentInWindow(messageDialog);
            }
        }
    }

    /**
     * Hide upload progress panel
     */
    private void hideProgressPanel() {
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(false);
            uploadProgressPanel.revalidate();
            if (messageDialog != null) {
                messageDialog.pack();
                ComponentUtil.centerComponentInWindow(messageDialog);
            }
        }
    }

    /**
     * Shows an error dialog only for quota-like messages, queued on the event thread.
     */
    private void maybeShowQuotaExceededMessage(String errorMessage) {
        if (!isQuotaExceeded(errorMessage)) {
            return;
        }
        final String details = buildQuotaExceededMessage(errorMessage);
        // The title names the file size limit when the message contains 'too large', and the
        // storage quota otherwise.
        final String title = errorMessage != null && errorMessage.toLowerCase(Locale.ROOT).contains("too large")
                ? "File size limit exceeded" : "Storage quota exceeded";

        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(
                        messageDialog,
                        details,
                        title,
                        JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Builds the multi-line text for the quota error dialog from a server response body.
     */
    private String buildQuotaExceededMessage(String responseBody) {
        String base = "Storage quota exceeded. Please remove older HAR files or upgrade your Load Magic plan.";
        // Plain text gets an advice line appended, null gives the base text, and JSON is parsed
        // for its 'error' text and quota fields.
        if (responseBody == null || !responseBody.trim().startsWith("{")) {
            return responseBody != null
                    ? responseBody + "\n\nPlease use a smaller HAR file or upgrade your Load Magic plan to continue uploading."
                    : base;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(responseBody);
            // Example: {"error":"Quota","quota":{"files_count":3,"files_limit":3}} gives 'Quota',
            // a blank line, 'Files stored: 3 / 3', a blank line and the closing advice.
            String error = root.path("error").asText(base);
            StringBuilder msg = new StringBuilder(error);
            JsonNode q = root.path("quota");
            if (q.isObject()) {
                List<String> parts = new ArrayList<>();
                long bytesUsed = q.path("bytes_used").asLong(-1);
                long bytesLimit = q.path("bytes_limit").asLong(-1);
                // -1 marks a missing field; max_file_size must be above 0 to be listed, while the
                // counts only need to be 0 or more.
                long maxFile = q.path("max_file_size").asLong(-1);
                int filesCount = q.path("files_count").asInt(-1);
                int filesLimit = q.path("files_limit").asInt(-1);
                String tier = q.path("subscription_tier").asText(null);
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("Files stored: %d / %d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("Storage used: %s / %s",
                            humanReadableBytes(bytesUsed),
                            humanReadableBytes(bytesLimit)));
                }
                if (maxFile > 0) {
                    parts.add(String.format("Max file size: %s", humanReadableBytes(maxFile)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add("Subscription tier: " + tier);
                }
                if (!parts.isEmpty()) {
                    msg.append("\n\n");
                    for (int i = 0; i < parts.size(); i++) {
                        msg.append(parts.get(i));
                        if (i < parts.size() - 1) {
                            msg.append("\n");
                        }
                    }
                }
            }
            msg.append("\n\nManage your stored HAR files to free up space or upgrade your plan to continue uploading.");
            return msg.toString();
        } catch (Exception e) {
            // Unparsable JSON falls back to the base text.
            return base;
        }
    }

    /**
     * Builds the one-line status version of a quota error.
     */
    private String buildQuotaStatusSummary(String responseBody) {
        String base = "Storage quota exceeded \u2013 remove stored HAR files or upgrade your Load Magic plan.";
        // Plain text becomes 'ERROR: ' plus the message, and null gives the base text.
        if (responseBody == null || !responseBody.trim().startsWith("{")) {
            return responseBody != null ? "ERROR: " + responseBody : base;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(responseBody);
            StringBuilder summary = new StringBuilder("Storage quota exceeded");
            JsonNode q = root.path("quota");
            List<String> parts = new ArrayList<>();
            // Example: files 5 of 5, 1048576 of 10485760 bytes and tier 'free' give 'Storage quota
            // exceeded – files 5/5, storage 1.0 MB/10.0 MB, free plan'.
            if (q.isObject()) {
                long bytesUsed = q.path("bytes_used").asLong(-1);
                long bytesLimit = q.path("bytes_limit").asLong(-1);
                int filesCount = q.path("files_count").asInt(-1);
                int filesLimit = q.path("files_limit").asInt(-1);
                String tier = q.path("subscription_tier").asText(null);
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("files %d/%d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("storage %s/%s", humanReadableBytes(bytesUsed), humanReadableBytes(bytesLimit)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add(tier + " plan");
                }
            }
            if (!parts.isEmpty()) {
                summary.append(" \u2013 ");
                for (int i = 0; i < parts.size(); i++) {
                    summary.append(parts.get(i));
                    if (i < parts.size() - 1) {
                        summary.append(", ");
                    }
                }
            } else {
                // JSON without usable quota fields still gets advice after the dash.
                summary.append(" \u2013 remove stored HAR files or upgrade your plan.");
            }
            return summary.toString();
        } catch (Exception e) {
            return base;
        }
    }

    @Deprecated
    private String resolveSubscriptionTier() {
        // Returns the first of these properties that is set and not blank, lower-cased, or 'free'
        // when none is.
        String[] candidates = new String[]{
            "dcai.account.subscriptionTier",
            "dcai.subscription.tier",
            "dcai.account.tier"
        };
        for (String key : candidates) {
            try {
                String value = JMeterUtils.getProperty(key);
                if (value == null) {
                    continue;
                }
                String normalized = value.trim();
                if (normalized.isEmpty()) {
                    continue;
                }
                String tier = normalized.toLowerCase(Locale.ROOT);
                log.debug("Using configured subscription tier '{}' from property {}", tier, key);
                return tier;
            } catch (Throwable ignore) {
                // Ignore and continue to next property
            }
        }
        log.debug("No subscription tier property found; defaulting to free tier limits");
        return "free";
    }

    /**
     * Formats a byte count with binary units for the quota messages.
     */
    private String humanReadableBytes(long bytes) {
        if (bytes < 0) {
            return "?";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB, with one decimal: 1536
        // gives '1.5 KB', 500 gives '500.0 B', negatives give '?'; the decimal separator follows
        // the default locale.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, units[unit]);
    }

    private String resolveHarUploadUserId() {
        // The API key doubles as the user id for uploads and storage queries; callers treat a
        // throw here as a missing key.
        return DCAIAuthHelper.getRequiredApiKey();
    }

    /**
     * Missing, blank or non-integer text gives def; ' 1024 ' gives 1024 after trimming, while '1k'
     * gives def with a warning.
     */
    private int getIntProperty(String key, int def) {
        String v = JMeterUtils.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.isEmpty()) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            log.warn("Invalid int property {}='{}' (using default {})", key, v, def);
            return def;
        }
    }

    private boolean getBooleanProperty(String key, boolean def) {
        String v = JMeterUtils.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.isEmpty()) return def;
        // Only 'true' in any case counts as true, so 'yes' or '1' gives false; missing or blank
        // gives def.
        return Boolean.parseBoolean(v);
    }

    /**
     * Generates a HAR filename with the datetime of conversion appended.
     * For example, "login-flow.har" becomes "login-flow-20260126-143052.har"
     * The dcai- prefix is stripped if present
     *
     * @param harFileName The HAR filename (e.g., "dcai-login-flow.har" or "login-flow.har")
     * @return HAR filename with timestamp (e.g., "login-flow-20260126-143052.har")
     */
    private String generateTimestampedHarName(String harFileName) {
        // Strip dcai- prefix if present
        String baseName = harFileName;
        // The 'dcai-' check ignores case and removes five characters, e.g. 'DCAI-trace.saz'
        // becomes 'trace.saz'; the result always ends in .har, even for a SAZ name.
        if (baseName.toLowerCase(Locale.ROOT).startsWith("dcai-")) {
            baseName = baseName.substring(5);
        }

        // Extract base name without extension
        String nameWithoutExt = baseName;
        int lastDot = nameWithoutExt.lastIndexOf('.');
        // A leading-dot name such as '.har' keeps its full text because lastDot must be above 0.
        if (lastDot > 0) {
            nameWithoutExt = nameWithoutExt.substring(0, lastDot);
        }

        // Get current datetime and format it
        String timestamp = LocalDateTime.now().format(HAR_TIMESTAMP_FORMAT);

        // Generate filename: baseName-YYYYMMDD-HHMMSS.har
        return nameWithoutExt + "-" + timestamp + ".har";
    }

    /**
     * Check if server-side JMX generation is enabled
     *
     * @return true if server-side generation is enabled
     */
    private boolean isServerJmxEnabled() {
        try {
            String prop = JMeterUtils.getProperty("dcai.server.jmx.enabled");
            // True only for 'true' in any case with surrounding spaces ignored; any error while
            // reading the property gives false.
            return prop != null && prop.trim().equalsIgnoreCase("true");
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Call the server's convert-har endpoint to generate JMX from HAR JSON
     *
     * @param harPath Path to the local HAR file
     * @param jmxOutputPath Path where the generated JMX should be saved
     * @param addPause Whether to add pause/pacing
     * @param removeCookieHeader Whether to remove cookie headers
     * @param removeCacheHeaders Whether to remove cache headers
     * @return 0 on success; failures are thrown as exceptions
     */
    private int callServerConvertHar(String harPath, String jmxOutputPath,
                                     boolean addPause, boolean removeCookieHeader, boolean removeCacheHeaders,
                                     boolean enableAssertions, String assertionStrictness, boolean enableCorrelationApply,
                                     int pageStartNumber, int samplerStartNumber,
                                     String projectIdOverride, String markersCsvPath) throws Exception {
        // Posts the HAR and options as JSON to the API base plus /api/jmeter/convert-har, writes
        // the returned JMX and any extra files next to the output path, and records the HAR
        // quality result in the shared fields.
        log.info("[ServerJMX] Using server-side JMX generation for {}", harPath);

        String baseUrl = DCAIAuthHelper.getApiBaseUrl();
        String convertUrl = baseUrl + "/api/jmeter/convert-har";
        // A missing API key throws before anything is read or sent.
        String authToken = DCAIAuthHelper.getRequiredApiKey();

        // Read the HAR JSON
        String harJson = Files.readString(new File(harPath).toPath(), StandardCharsets.UTF_8);

        // Build request body
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode requestBody = mapper.createObjectNode();
        // The HAR is embedded as a JSON object rather than a string, so invalid JSON fails here
        // before a request is made.
        requestBody.set("har_json", mapper.readTree(harJson));
        requestBody.put("file_name", new File(harPath).getName());
        requestBody.put("add_pause", addPause);
        requestBody.put("remove_cookie_header", removeCookieHeader);
        requestBody.put("remove_cache_headers", removeCacheHeaders);
        requestBody.put("enable_assertions", enableAssertions);
        requestBody.put("assertion_strictness", assertionStrictness);
        // The correlation scan is always requested; only applying its findings follows the
        // checkbox.
        requestBody.put("enable_correlation_scan", true);
        requestBody.put("enable_correlation_apply", enableCorrelationApply);
        requestBody.put("page_start_number", pageStartNumber);
        requestBody.put("sampler_start_number", samplerStartNumber);

        // Include project_id if one is known
        String pid = (projectIdOverride != null) ? projectIdOverride : DCAIAuthHelper.getProjectId();
        // project_id is left out only when both the override and the helper's project id are null.
        if (pid != null) {
            requestBody.put("project_id", pid);
        }

        // Include transaction markers CSV if available
        if (markersCsvPath != null && !markersCsvPath.isEmpty()) {
            File markersSrc = new File(markersCsvPath);
            // An unreadable CSV is logged and skipped, and a blank one adds nothing; the content
            // is sent inline in the request.
            if (markersSrc.canRead()) {
                String csvContent = Files.readString(markersSrc.toPath(), StandardCharsets.UTF_8);
                if (!csvContent.isBlank()) {
                    requestBody.put("transaction_markers_csv", csvContent);
                    log.info("[ServerJMX] Including transaction markers CSV ({} bytes)", csvContent.length());
                }
            } else {
                log.warn("[ServerJMX] Transaction markers CSV path not readable: {}", markersCsvPath);
            }
        }

        String jsonBody = mapper.writeValueAsString(requestBody);

        // Make the HTTP request
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

        // A new client per call with a 15 s connect timeout; the whole request may take up to 120
        // s before send throws.
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(convertUrl))
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));

        // Apply auth header if available
        DCAIAuthHelper.applyAuthHeader(reqBuilder, authToken);

        HttpResponse<String> resp = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int status = resp.statusCode();
        String respBody = resp.body();

        // Any status other than 200 throws with 'HTTP <status>' in the message, which callers
        // search for 'HTTP 404' to fall back; the JSON 'error' field replaces the raw body when
        // present.
        if (status != 200) {
            log.error("[ServerJMX] Server returned status {} for convert-har: {}", status, respBody);

            // Try to extract error message
            String errorMsg = respBody;
            try {
                JsonNode errJson = mapper.readTree(respBody);
                if (errJson.has("error")) {
                    errorMsg = errJson.get("error").asText();
                }
            } catch (Exception ignore) {}

            throw new RuntimeException("Server-side JMX generation failed (HTTP " + status + "): " + errorMsg);
        }

        // Parse response
        JsonNode respJson = mapper.readTree(respBody);
        JsonNode okNode = respJson.get("ok");
        // A 200 still needs ok:true and a non-null jmx field; these failures carry no 'HTTP' text,
        // so they do not trigger the fallback.
        if (okNode == null || !okNode.asBoolean()) {
            String errorMsg = respJson.has("error") ? respJson.get("error").asText() : "unknown error";
            throw new RuntimeException("Server-side JMX generation failed: " + errorMsg);
        }

        JsonNode jmxNode = respJson.get("jmx");
        if (jmxNode == null || jmxNode.isNull()) {
            throw new RuntimeException("Server returned success but no JMX content");
        }

        String jmxContent = jmxNode.asText();

        // Write the JMX to disk
        Files.writeString(new File(jmxOutputPath).toPath(), jmxContent, StandardCharsets.UTF_8);
        log.info("[ServerJMX] Server-generated JMX written to {} ({} chars)", jmxOutputPath, jmxContent.length());

        // Write multipart files if present
        JsonNode multipartFiles = respJson.get("multipart_files");
        // Each entry writes decoded base64 content to a path relative to the JMX folder; entries
        // missing a field, containing '..', starting with a slash or backslash, or resolving
        // outside that folder are skipped, and write errors only warn.
        if (multipartFiles != null && multipartFiles.isArray() && multipartFiles.size() > 0) {
            java.nio.file.Path outputDir = new File(jmxOutputPath).getAbsoluteFile().toPath().getParent();
            int fileCount = 0;
            for (JsonNode fileInfo : multipartFiles) {
                String relativePath = fileInfo.has("path") ? fileInfo.get("path").asText() : null;
                String contentB64 = fileInfo.has("content_base64") ? fileInfo.get("content_base64").asText() : null;
                if (relativePath == null || contentB64 == null) continue;
                // Security: reject path traversal
                if (relativePath.contains("..") || relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                    continue;
                }
                try {
                    java.nio.file.Path target = outputDir.resolve(relativePath).normalize();
                    // Security: a path that resolves outside the JMX folder (e.g. an absolute
                    // path with a drive letter on Windows) is skipped as well
                    if (!target.startsWith(outputDir.normalize())) {
                        continue;
                    }
                    // Missing subfolders are created before writing, and an existing file is
                    // overwritten.
                    Files.createDirectories(target.getParent());
                    byte[] content = java.util.Base64.getDecoder().decode(contentB64);
                    Files.write(target, content);
                    fileCount++;
                    log.info("[ServerJMX] Wrote upload file {} ({} bytes)", target, content.length);
                } catch (Exception e) {
                    log.warn("[ServerJMX] Failed to write upload file {}: {}", relativePath, e.getMessage());
                }
            }
            if (fileCount > 0) {
                log.info("[ServerJMX] {} multipart file(s) saved alongside JMX", fileCount);
            }
        }

        // Log debug trace if available
        JsonNode debugTrace = respJson.get("debug_trace");
        // Server trace lines are copied into the JMeter log at info level.
        if (debugTrace != null && debugTrace.isArray()) {
            for (JsonNode trace : debugTrace) {
                log.info("[ServerJMX] {}", trace.asText());
            }
        }

        // Log correlation scan results if available
        JsonNode scanResult = respJson.get("correlation_scan");
        if (scanResult != null && !scanResult.isNull()) {
            log.info("[ServerJMX] Correlation scan: {}", scanResult.toString());
        }
        JsonNode applyResult = respJson.get("correlation_apply");
        if (applyResult != null && !applyResult.isNull()) {
            log.info("[ServerJMX] Correlation apply: {}", applyResult.toString());
        }
        JsonNode assertionSummaryNode = respJson.get("assertion_summary");
        if (assertionSummaryNode != null && !assertionSummaryNode.isNull()) {
            log.info("[ServerJMX] Assertions: {}", assertionSummaryNode.toString());
        }

        // Reset HAR quality fields
        lastHarQualityGrade = null;
        // Cleared first, so a response without har_quality leaves no grade from an earlier call.
        lastHarQualityMessage = null;

        JsonNode harQuality = respJson.get("har_quality");
        if (harQuality != null && !harQuality.isNull()) {
            String grade = harQuality.has("quality_grade") ? harQuality.get("quality_grade").asText() : "unknown";
            // Missing fields default to -1 for the rate and 0 for the page counts.
            double bodyRate = harQuality.has("body_capture_rate") ? harQuality.get("body_capture_rate").asDouble() : -1;
            int totalPages = harQuality.has("total_pages") ? harQuality.get("total_pages").asInt() : 0;
            int pagesWithBody = harQuality.has("pages_with_body") ? harQuality.get("pages_with_body").asInt() : 0;
            log.info("[ServerJMX] HAR quality: grade={}, body_rate={} ({}/{})", grade, bodyRate, pagesWithBody, totalPages);

            // Store quality grade
            lastHarQualityGrade = grade;

            // Build a warning message for fail/warning grades
            if ("fail".equals(grade) || "warning".equals(grade)) {
                String recommendation = harQuality.has("recommendation") ? harQuality.get("recommendation").asText() : "";
                // Example: a rate of 0.45 with 9 of 20 pages gives 'Body capture rate: 45% (9 of
                // 20 page responses have response bodies)'; only 'fail' and 'warning' grades get a
                // message.
                lastHarQualityMessage = String.format(
                    "HAR Quality: %s\n\n" +
                    "Body capture rate: %d%% (%d of %d page responses have response bodies)\n\n" +
                    "%s",
                    grade.toUpperCase(),
                    Math.round(bodyRate * 100),
                    pagesWithBody,
                    totalPages,
                    recommendation
                );
            }
        }

        // Always 0, which the callers read as no LLM calls to record.
        return 0;
    }


    // ========== Static Resource Pre-filter ==========

    /**
     * Pre-filter HAR to remove static resource entries before sending for conversion.
     * Returns a filtered HAR file, or null if pre-filtering is not needed/possible.
     */
    private File preFilterStaticResources(File originalHarFile) {
        // Parses the whole HAR, drops the entries the filter client marks as static and writes the
        // rest to a temp file; a non-HAR structure or any error gives null.
        try {
            ObjectMapper mapper = new ObjectMapper();

            // Parse the original HAR
            JsonNode originalJson = mapper.readTree(originalHarFile);
            if (originalJson == null || !originalJson.isObject()) {
                return null;
            }

            JsonNode logNode = originalJson.get("log");
            if (logNode == null || !logNode.isObject()) {
                return null;
            }

            JsonNode entries = logNode.get("entries");
            if (entries == null || !entries.isArray()) {
                return null;
            }

            com.fasterxml.jackson.databind.node.ArrayNode entriesArray =
                (com.fasterxml.jackson.databind.node.ArrayNode) entries;

            // Use DCAIHarFilterClient to identify static entries
            java.util.Set<Integer> staticIndices = DCAIHarFilterClient.getStaticEntryIndices(entriesArray);
            // With nothing static no copy is made, and the caller converts the input file.
            if (staticIndices.isEmpty()) {
                return null; // No static entries to remove
            }

            // Build filtered entries array (excluding static entries)
            com.fasterxml.jackson.databind.node.ArrayNode filteredEntries = mapper.createArrayNode();
            // Indexes refer to positions in the parsed array, and the kept entries stay in their
            // order.
            for (int i = 0; i < entriesArray.size(); i++) {
                if (!staticIndices.contains(i)) {
                    filteredEntries.add(entriesArray.get(i));
                }
            }

            // Update the log.entries in the original structure
            ((com.fasterxml.jackson.databind.node.ObjectNode) logNode).set("entries", filteredEntries);

            // The parsed tree is changed in place; the file on disk is not modified.
            log.info("[HarFilter] Pre-filtered {} static entries from {} total for conversion",
                     staticIndices.size(), entriesArray.size());

            // Write filtered HAR to a temporary file
            File filteredFile = File.createTempFile("dcai-filtered-", ".har", originalHarFile.getParentFile());
            // Created in the input's folder and deleted when the JVM exits.
            filteredFile.deleteOnExit();
            mapper.writeValue(filteredFile, originalJson);

            return filteredFile;
        } catch (Exception e) {
            log.warn("[HarFilter] Pre-filter failed ({}); using original file", e.getMessage());
            return null; // Fall back to original file
        }
    }

    /**
     * Rewrites the HAR into outFile in one pass over log.entries, keeping only entries that
     * survive the static filter and the exclude regex and tagging, sanitising and slimming each
     * one; externalized bodies land in folders beside outFile.
     */
    private void prepareHar(File harFile, File outFile, String excludePattern) throws Exception {
        // Safety net: clean external body directories before every import to prevent
        // stale .dat files from a previous run persisting as orphaned disk usage
        clearExternalBodyDirectories(outFile.getParentFile());

        // Check if the input is a SAZ file that should have been converted earlier
        if (harFile.getName().toLowerCase().endsWith(".saz")) {
            // This should NOT happen - SAZ files should be converted to HAR before calling prepareHar
            throw new IllegalStateException("SAZ file reached prepareHar without prior conversion. This is a bug — SAZ should be converted to HAR before calling prepareHar.");
        }

        ObjectMapper mapper = new ObjectMapper();

        // A malformed structure throws IllegalStateException, which the callers show on the status
        // line.
        JsonNode root = mapper.readTree(harFile);
        if (root == null || !root.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: root not object");
        }

        ObjectNode rootObj = (ObjectNode) root;
        JsonNode logNode = rootObj.get("log");
        if (logNode == null || !logNode.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'log'");
        }

        ObjectNode logObj = (ObjectNode) logNode;
        JsonNode entriesNode = logObj.get("entries");
        if (entriesNode == null || !entriesNode.isArray()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'entries'");
        }

        ArrayNode entries = (ArrayNode) entriesNode;

        // Identify static entries to skip
        Set<Integer> staticEntriesToSkip = DCAIHarFilterClient.getStaticEntryIndices(entries);

        // Process each entry in place (keeps full objects intact, e.g. headers)
        int skippedStaticCount = 0;
        // Indexes from the filter client refer to positions in the parsed array, so entryIndex
        // below must advance on every path, skips included.
        ArrayNode filteredEntries = mapper.createArrayNode();
        // An invalid regex is logged and ignored, so the prepare keeps every non-static entry
        // instead of failing.
        Pattern compiledExclude = null;
        if (excludePattern != null && !excludePattern.trim().isEmpty()) {
            try {
                compiledExclude = Pattern.compile(excludePattern);
            } catch (PatternSyntaxException e) {
                log.warn("Invalid exclude pattern '{}', ignoring filter: {}", excludePattern, e.getMessage());
            }
        }

        // Only kept entries are numbered, so ids are consecutive in the output: the first kept
        // entry gets DCAI-00001 even if earlier ones were skipped, and beyond 99999 the number
        // grows to six digits.
        int counter = 1;
        int originalEntryCount = entries.size();
        int filteredByRegexCount = 0;
        int sanitizedUrlCount = 0;
        int sanitizedParamCount = 0;
        int strippedResponseBodyCount = 0;
        int truncatedResponseBodyCount = 0;
        long approxChars = 0;
        int externalizedRequestBodyCount = 0;
        int externalizedResponseBodyCount = 0;

        // The response limit is read once per prepare, while the request limit below is read again
        // for each entry.
        int maxChars = getIntProperty(PROP_MAX_RESPONSE_TEXT_CHARS, DEFAULT_MAX_RESPONSE_TEXT_CHARS);
        // Defaults to the response text limit, so with default settings bodies over that length
        // are externalized rather than truncated, and truncation only happens when the file write
        // fails.
        int inlineMax = getIntProperty(PROP_MAX_RESPONSE_BODY_INLINE, maxChars);

        int entryIndex = 0;
        for (JsonNode entryNode : entries) {
            // Non-object entries are dropped from the output but still advance the index.
            if (entryNode == null || !entryNode.isObject()) { entryIndex++; continue; }

            // Skip static entries
            if (staticEntriesToSkip.contains(entryIndex)) {
                skippedStaticCount++;
                entryIndex++;
                continue;
            }

            ObjectNode entryObj = (ObjectNode) entryNode;
            JsonNode reqNode = entryObj.get("request");
            if (reqNode == null || !reqNode.isObject()) { entryIndex++; continue; }
            ObjectNode reqObj = (ObjectNode) reqNode;
            JsonNode urlNode = reqObj.get("url");
            if (urlNode == null || !urlNode.isTextual()) { entryIndex++; continue; }
            String url = urlNode.asText();

            // Check exclude pattern
            if (compiledExclude != null && compiledExclude.matcher(url).matches()) {
                // matches() needs the whole URL to match the pattern, not just part of it.
                filteredByRegexCount++;
                log.debug("Excluding entry: {}", url);
                entryIndex++;
                continue;
            }

            // Sanitise URL
            String sanitizedUrl = sanitiseUrl(url);
            // The URL is rewritten only when encoding changed it.
            if (!url.equals(sanitizedUrl)) {
                reqObj.put("url", sanitizedUrl);
                sanitizedUrlCount++;
                log.debug("Sanitised URL from '{}' to '{}'", url.substring(0, Math.min(100, url.length())),
                          sanitizedUrl.substring(0, Math.min(100, sanitizedUrl.length())));
            }

            // Ensure headers node exists
            JsonNode headersNode = reqObj.get("headers");
            if (headersNode == null || !headersNode.isArray()) {
                headersNode = reqObj.putArray("headers");
            }
            ArrayNode headersArr = (ArrayNode) headersNode;

            // Add or replace DCAI header
            String dcaiId = String.format("DCAI-%05d", counter++);
            // An existing header named DCAI in any case gets the new id, so preparing an already
            // prepared file renumbers it instead of adding a second header.
            boolean updated = false;
            for (int i = 0; i < headersArr.size(); i++) {
                JsonNode h = headersArr.get(i);
                if (h != null && h.isObject()) {
                    JsonNode nameNode = h.get("name");
                    if (nameNode != null && nameNode.isTextual() && "DCAI".equalsIgnoreCase(nameNode.asText())) {
                        ((ObjectNode) h).put("value", dcaiId);
                        updated = true;
                        break;
                    }
                }
            }
            if (!updated) {
                ObjectNode newHeader = mapper.createObjectNode();
                newHeader.put("name", "DCAI");
                newHeader.put("value", dcaiId);
                headersArr.add(newHeader);
            }

            // Sanitize POSTDATA param values: convert non-string values to JSON strings
            JsonNode postDataNode = reqObj.get("postData");
            if (postDataNode != null && postDataNode.isObject()) {
                ObjectNode postDataObj = (ObjectNode) postDataNode;
                JsonNode paramsNode = postDataObj.get("params");
                if (paramsNode != null && paramsNode.isArray()) {
                    ArrayNode paramsArr = (ArrayNode) paramsNode;
                    for (JsonNode paramNode : paramsArr) {
                        if (paramNode != null && paramNode.isObject()) {
                            ObjectNode paramObj = (ObjectNode) paramNode;
                            JsonNode valueNode = paramObj.get("value");

                            // If the value is not a text node, convert it to a JSON string
                            if (valueNode != null && !valueNode.isTextual()) {
                                // Example: a numeric value 42 becomes the text "42", and an object
                                // {"a":1} becomes its JSON text; text values are left alone.
                                String valueStr = valueNode.toString(); // Converts numbers, booleans, arrays, objects to JSON strings
                                paramObj.put("value", valueStr);
                                sanitizedParamCount++;
                                log.debug("Sanitized non-string postData param value to: {}",
                                        valueStr.substring(0, Math.min(100, valueStr.length())));
                            }
                        }
                    }
                }
            }

            // Externalize large request bodies
            {
                int maxRequestBodyInline = getIntProperty(PROP_MAX_REQUEST_BODY_INLINE, DEFAULT_MAX_REQUEST_BODY_INLINE);
                // A value of 0 or below disables request externalizing for this entry.
                if (maxRequestBodyInline > 0) {
                    JsonNode postDataForRequestNode = reqObj.get("postData");
                    if (postDataForRequestNode != null && postDataForRequestNode.isObject()) {
                        ObjectNode postDataObjForRequest = (ObjectNode) postDataForRequestNode;
                        JsonNode requestTextNode = postDataObjForRequest.get("text");
                        if (requestTextNode != null && requestTextNode.isTextual()) {
                            String requestBodyText = requestTextNode.asText();
                            int requestBodyLen = requestBodyText.length();
                            // Example with the default of 51200: a 60000-character body is written
                            // to request-bodies/body-<16 hex>.dat, two headers with that relative
                            // path are added, and the text becomes '[EXTERNALIZED:
                            // request-bodies/...]'.
                            if (requestBodyLen > maxRequestBodyInline) {
                                File bodiesDirFile = new File(outFile.getParentFile(), REQUEST_BODIES_DIR);
                                if (!bodiesDirFile.exists()) {
                                    bodiesDirFile.mkdirs();
                                    log.debug("Created request-bodies directory: {}", bodiesDirFile.getAbsolutePath());
                                }
                                // Named by content hash, so identical bodies share one file, which
                                // each occurrence writes again.
                                String bodyHash = computeBodyHash(requestBodyText);
                                String requestBodyFileName = bodyHash + ".dat";
                                File requestBodyFile = new File(bodiesDirFile, requestBodyFileName);
                                try {
                                    // On a write failure the body stays inline and no headers are
                                    // added.
                                    Files.write(requestBodyFile.toPath(), requestBodyText.getBytes(StandardCharsets.UTF_8));
                                    log.debug("Externalized large request body ({} bytes) to: {}", requestBodyLen, requestBodyFile.getName());
                                    String relativePathToRequest = "request-bodies/" + requestBodyFileName;
                                    // For JMeter: External body path header
                                    ObjectNode externalBodyHeaderForJMeter = mapper.createObjectNode();
                                    externalBodyHeaderForJMeter.put("name", EXTERNAL_BODY_HEADER);
                                    externalBodyHeaderForJMeter.put("value", relativePathToRequest);
                                    headersArr.add(externalBodyHeaderForJMeter);
                                    // Track path for main request body
                                    ObjectNode externalPathHeader = mapper.createObjectNode();
                                    externalPathHeader.put("name", DCAI_PATH_HEADER);
                                    externalPathHeader.put("value", relativePathToRequest);
                                    headersArr.add(externalPathHeader);
                                    postDataObjForRequest.put("text", "[EXTERNALIZED: " + relativePathToRequest + "]");
                                    externalizedRequestBodyCount++;
                                } catch (Exception e) {
                                    log.warn("Failed to externalize request body for {}: {}", dcaiId, e.getMessage());
                                }
                            }
                        }
                    }
                }
            }

            // Strip or truncate response body content so HAR remains small
            if (maxChars >= 0) {
                // A negative maxChars leaves response bodies untouched.
                JsonNode responseNode = entryObj.get("response");
                if (responseNode != null && responseNode.isObject()) {
                    ObjectNode responseObj = (ObjectNode) responseNode;
                    JsonNode contentNode = responseObj.get("content");
                    if (contentNode != null && contentNode.isObject()) {
                        ObjectNode contentObj = (ObjectNode) contentNode;
                        JsonNode textNode = contentObj.get("text");
                        if (textNode != null && textNode.isTextual()) {
                            String text = textNode.asText();
                            int textLen = text.length();
                            if (textLen > 0) {
                                boolean didExternalize = false;
                                // Externalize large response bodies (> inlineMax) to separate .dat files
                                if (inlineMax > 0 && maxChars > 0 && textLen > inlineMax) {
                                    // Needs both limits above 0; with the defaults, a
                                    // 300000-character text in the third kept entry goes to
                                    // response-bodies/DCAI-00003-response.dat and a pointer field
                                    // is added.
                                    File bodiesDir = new File(outFile.getParentFile(), RESPONSE_BODIES_DIR);
                                    if (!bodiesDir.exists()) {
                                        bodiesDir.mkdirs();
                                        log.debug("Created response-bodies directory: {}", bodiesDir.getAbsolutePath());
                                    }
                                    // Named by the entry's DCAI id, unlike request files, which
                                    // are named by hash.
                                    String bodyFileName = dcaiId + "-response.dat";
                                    File bodyFile = new File(bodiesDir, bodyFileName);
                                    try {
                                        Files.write(bodyFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
                                        String relativePath = "response-bodies/" + bodyFileName;
                                        // Add metadata pointing to external file
                                        contentObj.put(RESPONSE_EXTERNAL_PATH_FIELD, relativePath);
                                        contentObj.put("text", "[EXTERNALIZED: " + relativePath + "]");
                                        externalizedResponseBodyCount++;
                                        // approxChars counts the full length for externalized and
                                        // stripped bodies, but only the removed tail for truncated
                                        // ones.
                                        approxChars += textLen;
                                        didExternalize = true;
                                        log.debug("Externalized large response body ({} chars) to: {}", textLen, bodyFile.getName());
                                    } catch (Exception e) {
                                        log.warn("Failed to externalize response body for {}: {}", dcaiId, e.getMessage());
                                        // Fall through to inline stripping logic
                                    }
                                }
                                // Also reached when externalizing failed, so such a body is then
                                // stripped or cut like any other.
                                if (!didExternalize) {
                                    // A limit of 0 removes the text and its encoding whatever the
                                    // length.
                                    if (maxChars == 0) {
                                        contentObj.remove("text");
                                        contentObj.remove("encoding");
                                        strippedResponseBodyCount++;
                                        approxChars += textLen;
                                    } else if (textLen > maxChars) {
                                        // If base64 encoded, prefer removing to avoid large noise
                                        String encoding = null;
                                        JsonNode encNode = contentObj.get("encoding");
                                        if (encNode != null && encNode.isTextual()) {
                                            encoding = encNode.asText();
                                        }
                                        // Longer base64 text is removed together with its
                                        // encoding, leaving the content object without a body.
                                        if (encoding != null && "base64".equalsIgnoreCase(encoding)) {
                                            contentObj.remove("text");
                                            contentObj.remove("encoding");
                                            strippedResponseBodyCount++;
                                            approxChars += textLen;
                                        } else {
                                            // Truncate large body to maxChars
                                            String truncated = text.substring(0, maxChars);
                                            // Keeps the first maxChars UTF-16 chars, e.g. 262144
                                            // of a 300000-char text, and the encoding field is
                                            // removed with it.
                                            contentObj.put("text", truncated);
                                            contentObj.remove("encoding");
                                            truncatedResponseBodyCount++;
                                            approxChars += (textLen - truncated.length());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            filteredEntries.add(entryObj);
            entryIndex++;
        }

        // Replace entries with processed entries
        logObj.set("entries", filteredEntries);

        // Entries skipped as static, excluded, non-object or without a textual URL are absent from
        // the output written below.
        StringBuilder summary = new StringBuilder();
        summary.append("HAR preparation: ")
               .append(originalEntryCount).append(" total entries, ");
        if (skippedStaticCount > 0) {
            summary.append(skippedStaticCount).append(" server-filtered, ");
        }
        summary.append(filteredByRegexCount).append(" regex-excluded, ")
               .append(sanitizedUrlCount).append(" sanitised, ")
               .append(filteredEntries.size()).append(" processed");
        if (externalizedRequestBodyCount > 0) {
            summary.append(" (externalized request bodies: ").append(externalizedRequestBodyCount).append(")");
        }
        if (sanitizedParamCount > 0) {
            summary.append(" (sanitised param values: ").append(sanitizedParamCount).append(")");
        }
        if (maxChars >= 0) {
            summary.append(" (responses stripped: ").append(strippedResponseBodyCount);
            if (externalizedResponseBodyCount > 0) {
                summary.append(", externalized: ").append(externalizedResponseBodyCount);
            }
            if (truncatedResponseBodyCount > 0) {
                summary.append(", truncated: ").append(truncatedResponseBodyCount);
                summary.append(", max ").append(maxChars).append(" chars");
            }
            summary.append(", approx chars saved: ").append(approxChars).append(")");
        }

        // Single log message, then write output file using configured pretty-print option
        log.info(summary.toString());

        if (getBooleanProperty(PROP_PREPARED_HAR_PRETTY_PRINT, false)) {
            mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, root);
        } else {
            mapper.writeValue(outFile, root);
        }
    }

    /**
     * Fetch storage status from upload server and update UI label.
     * Non-blocking background operation to check quota before upload attempt.
     */
    private void fetchAndDisplayStorageStatus() {
        // Run in background thread to avoid blocking UI
        new Thread(() -> {
            // Runs on a new thread so the dialog appears before the network call returns; each
            // label change is queued to the event thread.
            try {
                String userId = resolveHarUploadUserId();
                String apiKey = "default";

                log.debug("Fetching storage status for user: {}", userId);
                DCAIHarUploader.StorageStatus status = DCAIHarUploader.getStorageStatus(userId, apiKey);

                // Update UI on EDT
                SwingUtilities.invokeLater(() -> {
                    updateStorageStatusDisplay(status);
                });
            } catch (IllegalStateException e) {
                // API key not configured - show unavailable status
                log.warn("Cannot fetch storage status: {}", e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    storageStatusLabel.setText("⚠ Upload Unavailable: API key not configured");
                    storageStatusLabel.setForeground(Color.RED);
                    storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
                });
            } catch (Exception e) {
                log.error("Error fetching storage status: {}", e.getMessage(), e);
                SwingUtilities.invokeLater(() -> {
                    storageStatusLabel.setText("⚠ Upload Unavailable: Error loading status");
                    storageStatusLabel.setForeground(Color.RED);
                    storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
                });
            }
        }, "StorageStatus-Fetcher").start();
    }

    /**
     * Update storage status label with quota information.
     * Format: "Storage: 45/100 files, 23.1/100 MB, max 2 MB per file (free tier)"
     * @param status The StorageStatus response from server
     */
    private void updateStorageStatusDisplay(DCAIHarUploader.StorageStatus status) {
        // A null status or a failed call shows the unavailable message on a light red background.
        if (status == null) {
            storageStatusLabel.setText("⚠ Upload Unavailable: Cannot verify quota");
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));
            return;
        }

        if (!status.isSuccess()) {
            String displayMsg = "⚠ Upload Unavailable: " + status.getMessage() + " (Check API key)";
            storageStatusLabel.setText(displayMsg);
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));
            return;
        }

        // Success - display quota info
        double mbUsed = status.getBytesUsed() / 1_048_576.0;
        // Divides by 1048576 to show MB, e.g. 24222106 bytes as 23.1.
        double mbTotal = status.getBytesLimit() / 1_048_576.0;
        double mbMaxPerFile = status.getMaxFileSize() / 1_048_576.0;

        String statusText = String.format(
            "Storage: %d/%d files, %.1f/%.0f MB, max %.0f MB per file (%s tier)",
            status.getFilesCount(),
            status.getFilesLimit(),
            mbUsed,
            mbTotal,
            mbMaxPerFile,
            status.getSubscriptionTier()
        );

        storageStatusLabel.setText(statusText);

        // Color coding based on usage
        double fileUsage = status.getFilesLimit() > 0 ?
            (status.getFilesCount() * 100.0 / status.getFilesLimit()) : 0;
        // Colour follows the higher of file and byte usage: 45 of 100 files and 95 of 100 MB give
        // 95%, so red; a limit of 0 counts as 0%.
        double bytesUsage = status.getBytesLimit() > 0 ?
            (status.getBytesUsed() * 100.0 / status.getBytesLimit()) : 0;
        double maxUsage = Math.max(fileUsage, bytesUsage);

        // Boundaries are inclusive: exactly 90% is red and exactly 70% is orange.
        if (maxUsage >= 90) {
            // 90%+ usage - RED warning
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
        } else if (maxUsage >= 70) {
            // 70-89% usage - ORANGE caution
            storageStatusLabel.setForeground(new Color(200, 100, 0));
            storageStatusLabel.setBackground(new Color(255, 245, 230));  // Light orange
        } else {
            // 0-69% usage - GREEN ok
            storageStatusLabel.setForeground(new Color(0, 100, 0));
            storageStatusLabel.setBackground(new Color(240, 255, 240));  // Light green
        }

        log.debug("Storage status updated: {}", statusText);
    }


    /**
     * Compute a short SHA-256 based content hash for a body string (for externalized body file naming).
     */
    private static String computeBodyHash(String content) {
        // Keeps the first 8 of the 32 SHA-256 bytes as 16 lowercase hex digits after 'body-', so
        // the same text always gives the same file name.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder("body-");
            for (int i = 0; i < 8; i++) {  // 16 hex chars = 64-bit identifier
                hexString.append(String.format("%02x", hashBytes[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

}
