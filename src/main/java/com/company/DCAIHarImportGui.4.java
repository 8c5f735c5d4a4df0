package com.company;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {

	private final static Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);
	
	// Class to hold upload metadata from API response
	private static class UploadMetadata {
		final String userId;
		final String projectId;
		final String fileName;
		final String harId;
		final String storagePath;
		final boolean success;
		final String errorMessage;
		
		/**
		 * A result built with this constructor is always a success with no error message.
		 */
		UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath) {
			this(userId, projectId, fileName, harId, storagePath, true, null);
		}
		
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
		 * Error results carry only the ids and the message. File name, HAR id and storage path
		 * stay null.
		 */
		static UploadMetadata error(String userId, String projectId, String errorMessage) {
			return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
		}
	}

	// Control
    private JButton btConvert;
    private JButton btConvertAndLoad;
    private JButton btPrepareHar;

	// File
	private JButton fileHarInFileButton;
	private JButton txnMarkersInButton;
    private JTextField fileHarInTextField;
    private JTextField txnMarkersInField;

    //Regex section
	private JTextField regexFilterExcludeField;

	// Add pause checkbox section
	private JCheckBox isAddPauseCheckbox;
    private JCheckBox isRemoveCookieCheckbox;
	private JCheckBox isRemoveCacheRequestHeaderCheckbox;
	private JCheckBox isUseLrwrTransactionNameCheckbox;
	private JCheckBox isAddResultTreeRecordCheckbox;
    private JCheckBox isWebSocketPDoornboschCheckbox;
	// Import options
	private JCheckBox isEnableAssertionsCheckbox;
	private JCheckBox isEnableCorrelationCheckbox;
	private JComboBox<String> assertionStrictnessCombo;
	private JComboBox<String> httpImplementationCombo;

	// INGEST button
	private JButton btIngest;

	/**
	 * Adds the visualiser under the Test Plan node and selects it. Every missing piece (GUI, tree
	 * model, Test Plan node, created element) throws an unchecked exception rather than being
	 * skipped.
	 */
	private void addDCAIResultsVisualiserToTestPlan() {
		log.debug("Adding DCAI Results Visualiser to test plan");
		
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
		
		// Only direct children of the root are searched, so a Test Plan nested deeper is not found
		// here.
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
		if (visualiser == null) {
			throw new RuntimeException("Failed to create DCAIResultsVisualizer test element");
		}
		
		org.apache.jmeter.gui.tree.JMeterTreeNode visualiserNode;
		try {
			visualiserNode = treeModel.addComponent(visualiser, testPlanNode);
			// Applies JMeter's naming policy so the new node gets the same default name as one
			// added from the menu.
			guiInstance.getNamingPolicy().nameOnCreation(visualiserNode);
		} catch (org.apache.jmeter.exceptions.IllegalUserActionException e) {
			// The checked tree exception is rethrown unchecked, keeping the cause, so callers need
			// no extra catch.
			throw new RuntimeException("Cannot add visualiser to test plan: " + e.getMessage(), e);
		}
		
		// Select the newly added node to make it visible in the tree
		javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(visualiserNode.getPath());
		guiInstance.getMainFrame().getTree().setSelectionPath(path);
		guiInstance.getMainFrame().getTree().scrollPathToVisible(path);
		
		log.debug("DCAI Results Visualiser added and selected successfully");
	}

	/**
	 * Clears the cached HAR context before any null check, so even an early return leaves no
	 * context from a previous import behind. Context is cached again at the end only when metadata
	 * is given and a Test Plan subtree was found.
	 */
	private void injectDcaiSettings(org.apache.jorphan.collections.HashTree tree, String selectedFilePath, UploadMetadata metadata) {
		// Clear any cached HAR context from previous import
		DCAIAuthHelper.clearHarContext();
		
		if (tree == null || selectedFilePath == null) {
			return;
		}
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
		// Picks the first Arguments whose name contains "user defined variables" in any case. If
		// none matches, it falls back to the first Arguments of any name under the Test Plan, in
		// list order.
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
			// Keeps the first Arguments as the fallback but goes on scanning, so a later, properly
			// named element still wins.
			if (udvKey == null) {
				udvKey = key;
			}
		}
			
		// A new "Load Magic Vars" element is created only when the Test Plan has no Arguments at
		// all. Otherwise the chosen existing element is updated in place.
		if (udvKey == null) {
			// Create new Arguments under Test Plan
			org.apache.jmeter.config.Arguments udvArgs = new org.apache.jmeter.config.Arguments();
			udvArgs.setName("Load Magic Vars");
			
			// Add DCAI variables
			udvArgs.addArgument("DCAI_HAR_PATH", selectedFilePath, null, "Path to the original HAR file used for import");
			udvArgs.addArgument("DCAI_PAUSE", "0", null, "Duration in milliseconds for Flow Control Action PAUSE elements");
			
			// Add GarsaVan context variables
			if (metadata != null) {
				udvArgs.addArgument("GARSAVAN_USER_ID", metadata.userId, null, "User ID for API search requests");
				udvArgs.addArgument("GARSAVAN_PROJECT_ID", metadata.projectId, null, "Project ID for API search requests");
				// Only the file name, HAR id and storage path fall back to "" when null. The user
				// and project ids are passed through unchanged.
				udvArgs.addArgument("GARSAVAN_HAR", metadata.fileName != null ? metadata.fileName : "", null, "Uploaded HAR filename for API search requests");
				udvArgs.addArgument("GARSAVAN_HAR_ID", metadata.harId != null ? metadata.harId : "", null, "Uploaded HAR ID from API");
				udvArgs.addArgument("GARSAVAN_STORAGE_PATH", metadata.storagePath != null ? metadata.storagePath : "", null, "Storage path from API upload");
			}
			
			// JMeter reads these class properties to pick the element's runtime class and editor
			// panel when the tree is rebuilt.
			udvArgs.setProperty("TestElement.test_class", org.apache.jmeter.config.Arguments.class.getName());
			udvArgs.setProperty("TestElement.gui_class", org.apache.jmeter.config.gui.ArgumentsPanel.class.getName());
			testPlanSubtree.add(udvArgs);
			log.debug("Injected '{}' UDV with {}='{}' and {}='0' under Test Plan",
				"Load Magic Vars", "DCAI_HAR_PATH", selectedFilePath, "DCAI_PAUSE");
			
			// Log GARSAVAN variables if metadata is available
			if (metadata != null) {
				log.debug("Injected GARSAVAN variables: userId={}, projectId={}, fileName={}", 
					metadata.userId, metadata.projectId, metadata.fileName);
			}
		} else {
			org.apache.jmeter.config.Arguments udvArgs = (org.apache.jmeter.config.Arguments) udvKey;
			// A failure to set the class properties is ignored so the variables below are still
			// written.
			try {
				udvArgs.setProperty("TestElement.test_class", org.apache.jmeter.config.Arguments.class.getName());
				udvArgs.setProperty("TestElement.gui_class", org.apache.jmeter.config.gui.ArgumentsPanel.class.getName());
			} catch (Exception e) {
				// ignore
			}
			
			// Update existing variables
			updateOrAddArgument(udvArgs, "DCAI_HAR_PATH", selectedFilePath, "Path to the original HAR file used for import");
			// DCAI_PAUSE is reset to "0" on every import, replacing any value the plan already
			// had.
			updateOrAddArgument(udvArgs, "DCAI_PAUSE", "0", "Duration in milliseconds for Flow Control Action PAUSE elements");
			
			// Update GarsaVan context variables
			if (metadata != null) {
				updateOrAddArgument(udvArgs, "GARSAVAN_USER_ID", metadata.userId, "User ID for API search requests");
				updateOrAddArgument(udvArgs, "GARSAVAN_PROJECT_ID", metadata.projectId, "Project ID for API search requests");
				updateOrAddArgument(udvArgs, "GARSAVAN_HAR", metadata.fileName != null ? metadata.fileName : "", "Uploaded HAR filename for API search requests");
				updateOrAddArgument(udvArgs, "GARSAVAN_HAR_ID", metadata.harId != null ? metadata.harId : "", "Uploaded HAR ID from API");
				updateOrAddArgument(udvArgs, "GARSAVAN_STORAGE_PATH", metadata.storagePath != null ? metadata.storagePath : "", "Storage path from API upload");
				
				log.debug("Updated GARSAVAN variables: userId={}, projectId={}, fileName={}", 
					metadata.userId, metadata.projectId, metadata.fileName);
			}
			
			log.debug("Updated '{}' UDV with DCAI and GARSAVAN variables", "Load Magic Vars");
		}
		
		// Cache HAR context for background threads
		if (metadata != null) {
			DCAIAuthHelper.setHarContext(metadata.harId, metadata.fileName);
			DCAIAuthHelper.setProjectContext(metadata.projectId, metadata.userId);
			log.info("Cached context for background threads: harId={}, fileName={}, projectId={}, userId={}",
					metadata.harId, metadata.fileName, metadata.projectId, metadata.userId);
		}
	}



	/**
	 * Updates only the first argument whose name matches exactly and keeps its existing
	 * description. The description is used only when a new argument is appended. The name must be
	 * non-null.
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
	 * Depth-first search that returns the first TestPlan in iteration order, descending into every
	 * subtree. Returns null when the tree holds none.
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
     * All three buttons and their panel are hidden, but they stay wired to this listener with
     * their action commands.
     */
    private JPanel createControls(){
        //CONVERT button
        btConvert = new JButton("CONVERT");
        btConvert.addActionListener(this);
        btConvert.setActionCommand("ACTION_CONVERT");
        btConvert.setEnabled(true);
        btConvert.setVisible(false);
        //CONVERT AND LOAD GENERATED SCRIPT button
        btConvertAndLoad = new JButton("CONVERT AND LOAD GENERATED SCRIPT");
        btConvertAndLoad.addActionListener(this);
        btConvertAndLoad.setActionCommand("ACTION_CONVERT_LOAD");
        btConvertAndLoad.setEnabled(true);
        btConvertAndLoad.setVisible(false);

		// PREPARE HAR/SAZ button
		btPrepareHar = new JButton("PREPARE HAR/SAZ");
		btPrepareHar.addActionListener(this);
		btPrepareHar.setActionCommand("ACTION_PREPARE_HAR");
		btPrepareHar.setEnabled(true);
		btPrepareHar.setVisible(false);

        JPanel panel = new JPanel();
        panel.add(btConvertAndLoad);
        panel.add(btConvert);
		panel.add(btPrepareHar);
		panel.setVisible(false);

       return panel;
    }

    private JPanel createFilterAndPausePanel() {
        // Single row layout for the regex filter
        JPanel panelHarFilter = new JPanel(new BorderLayout(5, 0));

        // Regex filter section - only exclude filter
        JLabel regexFilterExcludeLabel = new JLabel("Excludes");
		// The default exclude pattern matches URLs ending in common static-asset extensions, or
		// containing a path segment such as /images/, /css/ or /fonts/. For example,
		// "/app/main.css" and "/assets/logo" are excluded. The field is sized to 100 columns.
		regexFilterExcludeField = new JTextField(".*\\.(css|js|png|jpg|jpeg|gif|svg|ico|woff|woff2|ttf|eot|map|json|xml)$|.*/(images?|css|js|fonts?|assets?|static|media)/.*",100);

        panelHarFilter.add(regexFilterExcludeLabel, BorderLayout.WEST);
        panelHarFilter.add(regexFilterExcludeField, BorderLayout.CENTER);

        return panelHarFilter;
    }

    /**
     * A count of zero or less does nothing. Otherwise one agent call is recorded per count on a
     * separate named thread, so the caller never waits on the UI update.
     */
    private void consumeCreditsForQuinn(int callCount) {
        if (callCount <= 0) return;
        // perform Quinn UI update asynchronously
        new Thread(() -> {
            try {
                for (int i = 0; i < callCount; i++) {
                    // Each failed record is swallowed individually so one failure does not stop
                    // the remaining calls.
                    try { GeminiSidePanel.recordAgentCall("quinn"); } catch (Exception e) { /* per-call swallow */ }
                }
                // The credits refresh runs once, after all calls are recorded.
                try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception e) { /* refresh failure non-fatal */ }
            } catch (Exception e) {
                log.debug("[Quinn] UI update failed (non-fatal): {}", e.getMessage());
            }
        }, "quinn-ui-update").start();
    }

    private JPanel createCheckbox() {
	   JPanel panel = new JPanel(new BorderLayout(15, 0));

       // Initialize WebSocket checkbox (not added to this panel)
       isWebSocketPDoornboschCheckbox = new JCheckBox("", false);
       isWebSocketPDoornboschCheckbox.addActionListener(this);
       isWebSocketPDoornboschCheckbox.setActionCommand("ACTION_CHECKBOX_WEBSOCKET");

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
		// Index 0 makes the rule-based option the default. The tooltip says the AI option uses
		// credits.
		assertionStrictnessCombo = new JComboBox<>(new String[]{"Standard (Non-AI)", "AI-Enhanced"});
		assertionStrictnessCombo.setSelectedIndex(0);
		assertionStrictnessCombo.setToolTipText("Standard = rule-based (free)  |  AI-Enhanced = deeper analysis (uses credits)");
		optionsPanel.add(strictLabel);
		optionsPanel.add(assertionStrictnessCombo);

		// HTTP Implementation
		JLabel htImplLabel = new JLabel("HTTP implementation");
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
			// The badge is scaled to 160x160. A missing resource or a load failure only leaves the
			// badge out.
			java.net.URL badgeUrl = DCAIHarImportGui.class.getResource("/com/company/dcai/images/garsavan-badge.png");
			if (badgeUrl != null) {
				ImageIcon fullIcon = new ImageIcon(badgeUrl);
				Image scaled = fullIcon.getImage().getScaledInstance(160, 160, Image.SCALE_SMOOTH);
				JLabel badgeLabel = new JLabel(new ImageIcon(scaled));
				badgeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
				rightPanel.add(badgeLabel);
			}
		} catch (Exception e) {
			// Badge is cosmetic -- ignore if not found
		}

		rightPanel.add(Box.createVerticalStrut(10));

		btIngest = new JButton("INGEST");
		btIngest.addActionListener(this);
		btIngest.setActionCommand("ACTION_INGEST");
		btIngest.setEnabled(true);
		btIngest.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Bold, and two points larger than the button's current font.
		btIngest.setFont(btIngest.getFont().deriveFont(Font.BOLD, btIngest.getFont().getSize() + 2f));
		rightPanel.add(btIngest);

		panel.add(rightPanel, BorderLayout.EAST);

	   return panel;
    }

    private JPanel setupFileChooserPanel() {
       JPanel fileChooserPanel = new JPanel(new BorderLayout(5, 0));
       fileChooserPanel.add(new JLabel("HAR/SAZ file : "), BorderLayout.WEST);

       // File input panel with browse button
       JPanel fileInputPanel = new JPanel(new BorderLayout(5, 0));
       fileHarInTextField = new JTextField();
       fileHarInTextField.setColumns(50);
       fileInputPanel.add(fileHarInTextField, BorderLayout.CENTER);

       fileHarInFileButton = new JButton("Browse...");
       fileHarInFileButton.setActionCommand("BROWSE_HAR_IN");
       fileHarInFileButton.addActionListener(this);
       // Make button smaller and fixed size
       Dimension buttonSize = new Dimension(88, fileHarInFileButton.getPreferredSize().height);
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
       txnMarkersInField = new JTextField();
       txnMarkersInField.setColumns(50);
       txnInputPanel.add(txnMarkersInField, BorderLayout.CENTER);

       txnMarkersInButton = new JButton("Browse...");
       txnMarkersInButton.setActionCommand("BROWSE_TXN_MARKERS_IN");
       txnMarkersInButton.addActionListener(this);
       // Make button smaller and fixed size
       Dimension txnButtonSize = new Dimension(88, txnMarkersInButton.getPreferredSize().height);
       txnMarkersInButton.setPreferredSize(txnButtonSize);
       txnMarkersInButton.setMinimumSize(txnButtonSize);
       txnMarkersInButton.setMaximumSize(txnButtonSize);
       txnInputPanel.add(txnMarkersInButton, BorderLayout.EAST);

       txnMarkersPanel.add(txnInputPanel, BorderLayout.CENTER);

       // Stacks the HAR/SAZ row above the transaction-markers row. The markers row has a 10-pixel
       // top gap.
       JPanel fileSelectionContainer = new JPanel();
       fileSelectionContainer.setLayout(new BoxLayout(fileSelectionContainer, BoxLayout.Y_AXIS));
       fileSelectionContainer.add(fileChooserPanel);
	   fileSelectionContainer.add(txnMarkersPanel);

	   return fileSelectionContainer;
    }

}
