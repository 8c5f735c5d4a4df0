package com.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import org.apache.jmeter.gui.JMeterFileFilter;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.services.FileServer;
import org.apache.jorphan.gui.ComponentUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built on JMeter's AbstractAction, this class resolves a transaction-info CSV for a HAR import
 * and builds the dialog's domain selection part. It adds no menu entries of its own.
 */
public class DCAIHarImportGui extends AbstractAction
        implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    private EscapeDialog messageDialog;

    private JTextField externalFileInfoInField;

    private JTextField txnMarkersInField;

    private JTextField regexFilterExcludeField;

    private String lastJFCDirectory;

    private JTextField labelStatus;

    private JPanel domainSelectionPanel;

    private JScrollPane domainScrollPane;

    private Map<String, JCheckBox> domainCheckboxes;

    private Map<String, Integer> domainCounts;

    private JButton btSelectAllDomains;

    private JButton btDeselectAllDomains;

    // Helper method: Resolve external transaction info CSV path.
    // When no CSV is configured, generates one from the txn markers JSON
    // (only started and stopped transactions are exported).
    private String resolveExternalTransactionInfoCsv(String harPath) {
        // A non-blank CSV field wins and is returned trimmed, without checking that the file
        // exists. Only a blank field leads to generating a CSV from the markers JSON.
        String configuredCsv = externalFileInfoInField != null ? externalFileInfoInField.getText() : "";

        if (configuredCsv != null && !configuredCsv.trim().isEmpty()) {
            return configuredCsv.trim();
        }

        File harFile = harPath != null ? new File(harPath) : null;
        // Generation needs an existing HAR, because the CSV is written next to it and markers are
        // searched in its folder. Without one the result is "", even if a markers file is
        // configured.
        if (harFile == null || !harFile.exists()) {
            return "";
        }

        File txnMarkersJson = resolveTxnMarkersJsonFile(harFile);
        if (txnMarkersJson == null) {
            return "";
        }

        // Any failure while reading markers or writing the CSV, including malformed JSON, is
        // logged and turned into an empty path rather than thrown.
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

    // Helper method: Resolve external transaction info CSV path from explicitly passed settings
    private String resolveExternalTransactionInfoCsv(String harPath,
            String configuredCsv,
            String configuredTxnMarkers) {
        // Same as the single-argument form, but the CSV and markers paths are passed in instead of
        // read from the fields. A passed markers path is used only if it is a readable file.
        // Otherwise resolveTxnMarkersJsonFile is tried, which still consults txnMarkersInField
        // before scanning the HAR folder.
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
     * Lookup order: the readable file named in txnMarkersInField, then the most recently modified
     * "txn-markers*.json" in the HAR's folder, matched case-insensitively, else null. A missing or
     * unreadable configured path falls through silently.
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

        File[] markerCandidates = parent.listFiles((dir, name) -> name != null
                && name.toLowerCase(Locale.ROOT).startsWith("txn-markers")
                && name.toLowerCase(Locale.ROOT).endsWith(".json"));

        if (markerCandidates == null || markerCandidates.length == 0) {
            return null;
        }

        // Ties in lastModified keep the earlier entry, and listFiles gives no guaranteed order, so
        // equal-time candidates may resolve to either file.
        File newest = markerCandidates[0];
        for (int i = 1; i < markerCandidates.length; i++) {
            if (markerCandidates[i].lastModified() > newest.lastModified()) {
                newest = markerCandidates[i];
            }
        }

        // Rechecked because the file may have been removed or made unreadable since the listing.
        return newest != null && newest.exists() && newest.canRead() ? newest : null;
    }

    /**
     * "trace.har" gives "trace" and "a.b.har" gives "a.b". A name with no dot, or only a leading
     * dot like ".har", is kept whole, giving ".har-txn.csv".
     */
    private String harBaseName(File harFile) {
        if (harFile == null || harFile.getName() == null) {
            return "har";
        }

        String name = harFile.getName();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }

    private int writeExternalTransactionCsvFromTxnMarkers(File txnMarkersJson, File outputCsv)
            throws IOException {
        JsonNode root = new ObjectMapper().readTree(txnMarkersJson);
        // The markers file must hold a top-level JSON array; any other root yields 0 and no file.
        // Malformed JSON throws from readTree.
        if (root == null || !root.isArray()) {
            return 0;
        }

        // Holds one accepted marker, used only for the sort and the write below.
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

            // Markers whose "delivered" field is "error", in any case, are dropped. A missing
            // field gives null, which never equals "error", so such markers are kept.
            String delivered = node.path("delivered").asText(null);
            if ("error".equalsIgnoreCase(delivered)) {
                continue;
            }

            String type = node.path("type").asText(null);
            String name = node.path("name").asText(null);
            // A missing or unparsable timestamp reads as -1 and is skipped, and so is zero. Only
            // positive epoch milliseconds reach the CSV. A missing sequence reads as 0.
            long timestamp = node.path("timestamp").asLong(-1L);
            int sequence = node.path("sequence").asInt(0);
            if (type == null || name == null || timestamp <= 0L) {
                continue;
            }

            String action;
            // Only "start" and "end" types pass, case-insensitively. "end" is written as "stop",
            // and every other type is ignored.
            if ("start".equalsIgnoreCase(type)) {
                action = "start";
            } else if ("end".equalsIgnoreCase(type)) {
                action = "stop";
            } else {
                continue;
            }

            events.add(new TxnEvent(timestamp, name, action, sequence));
        }

        // With no usable markers nothing is written and 0 is returned. Callers then report no CSV,
        // and any earlier -txn.csv file is left untouched.
        if (events.isEmpty()) {
            return 0;
        }

        // Events are ordered by timestamp, then by sequence, then start before stop when both
        // match. A transaction that opens and closes in the same millisecond is therefore written
        // open-then-close. Collections.sort is stable, so events equal on all three keys keep
        // their order from the JSON file.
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

        // The mkdirs result is not checked. If the folder cannot be created, the writer throws
        // IOException, which both callers catch and turn into an empty path.
        if (outputCsv.getParentFile() != null) {
            outputCsv.getParentFile().mkdirs();
        }

        int count = 0;
        // newBufferedWriter truncates an existing file, so every successful generation replaces
        // the previous <base>-txn.csv beside the HAR.
        try (Writer writer = Files.newBufferedWriter(outputCsv.toPath(), StandardCharsets.UTF_8)) {
            for (TxnEvent event : events) {
                // Each line is "<instant>;TRANSACTION;<name>;<start|stop>". The instant is UTC
                // ISO-8601 ending in Z; 1500 ms past a whole second prints a ".500" fraction,
                // while a whole second prints none.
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
     * When b is true only directories can be chosen. On approval the chosen path is returned and
     * lastJFCDirectory is recorded. On cancel the unchanged text of updateField is returned, so it
     * must be non-null.
     */
    private String showFileChooser(
            Component parent, JTextField updateField, boolean b, String[] ext) {
        JFileChooser fc = new JFileChooser();

        // Configure file chooser mode
        if (b) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        // Set up file filter if extensions are provided
        if (ext != null && ext.length > 0) {
            JMeterFileFilter filter = new JMeterFileFilter(ext);
            fc.addChoosableFileFilter(filter);
            fc.setAcceptAllFileFilterUsed(true);
            // The extension filter is preselected, but "All Files" stays available.
            fc.setFileFilter(filter);
        }

        // Set current directory using precedence logic:
        // 1. JMeter basedir (if set)
        // 2. Last used directory from JFileChooser
        // 3. user.dir (current working directory)
        // 4. Current directory (.)
        File initialDir = getDefaultDirectory();
        // getDefaultDirectory prefers the FileServer base directory, so the remembered last
        // directory is used only when no usable base directory is set.
        fc.setCurrentDirectory(initialDir);

        // Show dialog
        if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // Remember directory for next time
            lastJFCDirectory = fc.getCurrentDirectory().getAbsolutePath();
            return fc.getSelectedFile().getPath();
        }
        return updateField.getText();
    }

    private static Set<String> commands = new HashSet<>();

    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // Return empty array since menu items are now handled by DCAImenu
        log.debug("DCAIHarImportGui: Menu items now handled by DCAImenu - returning empty array");
        // This class contributes no menus or menu items.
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
            FileServer fileServer = FileServer.getFileServer();
            if (fileServer != null) {
                String basedir = fileServer.getBaseDir();
                // A base directory of "." is treated as unset, so the later fallbacks get a
                // chance.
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
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Domain Selection (auto-scanned from HAR)"));

        // Both maps are created only here, and populateDomainPanel relies on them, so this panel
        // must be built before any scan.
        domainCheckboxes = new HashMap<>();
        domainCounts = new HashMap<>();

        // Create scroll pane for checkboxes
        JPanel checkboxContainer = new JPanel();
        checkboxContainer.setLayout(new BoxLayout(checkboxContainer, BoxLayout.Y_AXIS));
        domainScrollPane = new JScrollPane(checkboxContainer);
        domainScrollPane.setPreferredSize(new Dimension(400, 150));
        domainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        panel.add(domainScrollPane, BorderLayout.CENTER);

        // Action buttons panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        btSelectAllDomains = new JButton("Select All");
        btSelectAllDomains.addActionListener(this);
        // The command strings identify which button fired when this object receives the event.
        btSelectAllDomains.setActionCommand("ACTION_SELECT_ALL_DOMAINS");
        btSelectAllDomains.setToolTipText("Select all domains for inclusion in import");
        buttonPanel.add(btSelectAllDomains);

        btDeselectAllDomains = new JButton("Deselect All");
        btDeselectAllDomains.addActionListener(this);
        btDeselectAllDomains.setActionCommand("ACTION_DESELECT_ALL_DOMAINS");
        btDeselectAllDomains.setToolTipText("Deselect all domains to exclude them from import");
        buttonPanel.add(btDeselectAllDomains);

        panel.add(buttonPanel, BorderLayout.SOUTH);

        // The panel stays hidden until a scan finds at least one domain.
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
        String fileName = selectedFile.getName().toLowerCase();

        if (fileName.endsWith(".saz")) {
            // Handle SAZ file
            try {
                // This local map shadows the field; populateDomainPanel copies it into the field.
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
        try {
            // An empty scan hides the panel and returns before the stored counts and checkboxes
            // are replaced.
            if (domainCounts.isEmpty()) {
                labelStatus.setText("No domains found in HAR/SAZ file");
                labelStatus.setForeground(Color.ORANGE);
                domainSelectionPanel.setVisible(false);
                return;
            }

            // Store domain counts for later use
            this.domainCounts.clear();
            this.domainCounts.putAll(domainCounts);

            // Clear existing checkboxes
            domainCheckboxes.clear();
            // The cast holds because the viewport's view is the BoxLayout panel made in
            // createDomainSelectionPanel.
            JPanel container = (JPanel) domainScrollPane.getViewport().getView();
            container.removeAll();

            // Sort domains alphabetically for consistent UI
            List<String> sortedDomains = new ArrayList<>(domainCounts.keySet());
            Collections.sort(sortedDomains);

            // Create checkbox for each domain (default: unchecked)
            for (String domain : sortedDomains) {
                int count = domainCounts.get(domain);
                // Boxes start unchecked, and updateExcludeFilterFromDomains excludes every
                // unchecked domain. Each scanned domain is therefore excluded unless the user
                // ticks it.
                JCheckBox checkbox = new JCheckBox(domain + " (" + count + " requests)", false);
                checkbox.setAlignmentX(Component.LEFT_ALIGNMENT);
                domainCheckboxes.put(domain, checkbox);
                container.add(checkbox);
            }

            // Add a small vertical strut below the checkboxes
            container.add(Box.createVerticalStrut(5));

            // Show panel
            domainSelectionPanel.setVisible(true);
            // Revalidate and repaint after removeAll and add, so the replaced checkboxes are laid
            // out and drawn.
            container.revalidate();
            container.repaint();
            domainSelectionPanel.revalidate();

            labelStatus.setText("Found " + domainCounts.size() + " unique domain(s). Select domains to include in import.");
            labelStatus.setForeground(Color.BLACK);

            // Adjust dialog size to fit content
            if (messageDialog != null) {
                // Pack and re-center, because the newly shown panel changes the dialog's preferred
                // size.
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
        Map<String, Integer> domainCounts = new HashMap<>();

        // Malformed JSON throws here and is reported by the caller. A root, "log" or "entries" of
        // the wrong shape just gives an empty map.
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

        // The cast is safe after the isArray check.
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
                URL url = new URL(urlString);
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
        // Before any scan, the field text is returned unchanged.
        if (domainCheckboxes == null || domainCheckboxes.isEmpty()) {
            return regexFilterExcludeField != null ? regexFilterExcludeField.getText() : "";
        }

        // Get existing exclude filter as starting point
        String existingFilter = regexFilterExcludeField != null 
                ? regexFilterExcludeField.getText() 
                : "";

        // Collect unchecked domains (these should be excluded)
        List<String> excludedDomains = new ArrayList<>();
        // HashMap order makes the pattern order vary between runs, which does not change what the
        // alternation matches.
        for (Map.Entry<String, JCheckBox> entry : domainCheckboxes.entrySet()) {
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
        // With an existing filter ".*\.png", the result is ".*\.png|" followed by these patterns.
        // The existing text is appended untrimmed.
        for (int i = 0; i < excludedDomains.size(); i++) {
            if (i > 0) {
                newPatterns.append("|");
            }
            // Escape dots in domain name for regex
            String escapedDomain = excludedDomains.get(i).replace(".", "\\.");
            // Unchecked "cdn.example.com" and "ads.test" give
            // ".*cdn\.example\.com.*|.*ads\.test.*", in either order. Each pattern matches the
            // host anywhere in the text.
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
}
