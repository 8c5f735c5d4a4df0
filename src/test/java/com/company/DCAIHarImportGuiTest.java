/*
 * Drives the HAR/SAZ import dialog through a JMeter GUI started once for the class. Each run opens
 * the dialog from the menu bar and presses its buttons on the event thread, while a StandIn made
 * per test holds what reaches storage. Private fields and methods are reached by reflection
 * through field and call, so tests can read dialog state or run single preparation and
 * tree-transform steps directly. Work that finishes later is waited for with await, given a
 * condition and a text to report. Dialogs left open are disposed after every test, so showing
 * finds only the current one by its title.
 */
package com.company;

import static com.company.GuiTestSupport.await;
import static com.company.GuiTestSupport.find;
import static com.company.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.garsavan.jmeter.rag.TestPlanIndexer;
import org.apache.jmeter.JMeter;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.services.FileServer;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HAR/SAZ import dialog, driven from JMeter's GUI against the backend stand-in. */
class DCAIHarImportGuiTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same text is both the menu item label and the dialog's title, so menuItem and showing
     * both use it.
     */
    private static final String IMPORT = "Load Magic HAR/SAZ Import";
    private static final String PANEL = "Load Magic Side Panel";
    /**
     * Set once in startGui and shared by the static helpers that search its menu bar.
     */
    private static JFrame frame;

    /**
     * A fresh directory per test. Fixtures are copied here, and the imported JMX is expected to be
     * saved beside them.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startGui() throws Exception {
        frame = DialogTestSupport.startGui();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Only JDialogs are disposed, so the main JMeter frame stays open for the next test.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog) {
                    w.dispose();
                }
            }
        });
    }

    /** Job 1: the Tools menu opens the dialog, whose storage line shows the quota or the missing key, and toggles the side panel. */
    @Test
    void menuOpensDialogShowingQuotaAndTogglesSidePanel() throws Exception {
        try (StandIn standIn = new StandIn("--files-limit", "7")) {
            JTextField storage = field(openFromMenu(), "storageStatusLabel");
            // 0/7 because this StandIn was created with a limit of 7 and nothing has been uploaded
            // to it.
            await(() -> storage.getText().startsWith("Storage: 0/7 files"), storage::getText);
            // The first dialog is closed so the reopened one is the only window showing with that
            // title.
            closeDialogs();
            JMeterUtils.getJMeterProperties().remove("dcai.account.api");
            JTextField noKey = field(openFromMenu(), "storageStatusLabel");
            await(() -> noKey.getText().contains("API key not configured"), noKey::getText);
        }
        // The side panel starts in whatever state earlier tests left it, so each click is checked
        // against that state.
        boolean shown = GeminiSidePanelPlugin.isPanelVisible();
        onEdt(() -> menuItem(PANEL).doClick());
        assertEquals(!shown, GeminiSidePanelPlugin.isPanelVisible());
        onEdt(() -> menuItem(PANEL).doClick());
        assertEquals(shown, GeminiSidePanelPlugin.isPanelVisible());
    }

    /** Job 2: Browse lists each host with its request count (HAR, then SAZ); Select/Deselect All tick them all. */
    @Test
    void browseListsHostsAndSelectAllTicksThem() throws Exception {
        try (StandIn standIn = new StandIn()) {
            DCAIHarImportGui gui = openFromMenu();
            browse(gui, copyFixture("shop.har"));
            // The shop.har fixture holds five app.example.test requests and one
            // tracker.example.test request.
            assertEquals(Map.of("app.example.test", 5, "tracker.example.test", 1), field(gui, "domainCounts"));
            Map<String, JCheckBox> boxes = field(gui, "domainCheckboxes");
            assertEquals("tracker.example.test (1 requests)", boxes.get("tracker.example.test").getText());
            click(gui, "btSelectAllDomains");
            assertTrue(boxes.values().stream().allMatch(JCheckBox::isSelected));
            click(gui, "btDeselectAllDomains");
            assertTrue(boxes.values().stream().noneMatch(JCheckBox::isSelected));

            // Matches the saz() archive: two sessions on app.example.test and one on
            // tracker.example.test.
            browse(gui, saz());
            assertEquals(Map.of("app.example.test", 2, "tracker.example.test", 1), field(gui, "domainCounts"));
        }
    }

    /** Job 3: INGEST of a HAR. */
    @Test
    void ingestHarLoadsThePlanAndFinishesTheImport() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ingest(copyFixture("shop.har"), standIn);
            // The HAR is stored under the StandIn's key, in a folder named after the file without
            // its extension.
            assertTrue(Files.exists(standIn.data.resolve("hars/" + standIn.key + "/shop")));
        }
    }

    /** Job 5: INGEST of a SAZ, converted once by the stand-in for both the Browse scan and the ingest. */
    @Test
    void ingestSazLoadsThePlan() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ingest(saz(), standIn);
            // Exactly one stored SAZ entry shows that Browse and ingest shared a single
            // conversion.
            try (var stored = Files.list(standIn.data.resolve("saz"))) {
                assertEquals(1, stored.count());
            }
        }
    }

    /** Job 4: INGEST with no host ticked is refused; an upload refused for quota shows the quota and leaves no JMX. */
    @Test
    void ingestRefusedWithoutHostsOrOverQuota() throws Exception {
        // With a limit of 0, every upload is refused for quota.
        try (StandIn standIn = new StandIn("--files-limit", "0")) {
            DCAIHarImportGui gui = openFromMenu();
            browse(gui, copyFixture("shop.har"));
            JButton ingest = field(gui, "btIngest");
            JTextField status = field(gui, "labelStatus");
            // invokeLater rather than onEdt, because the click opens a modal message that would
            // block until closed.
            SwingUtilities.invokeLater(ingest::doClick);
            await(() -> showing("No Domains Selected") != null, status::getText);
            onEdt(() -> showing("No Domains Selected").dispose());
            assertEquals("Select at least one domain to import.", status.getText());
            // Only the copied HAR is in the folder: the refused ingest wrote nothing.
            assertEquals(List.of("shop.har"), fileNames());

            click(gui, "btSelectAllDomains");
            SwingUtilities.invokeLater(ingest::doClick);
            await(() -> showing("Storage quota exceeded") != null, status::getText);
            assertTrue(status.getText().contains("Storage quota exceeded"), status.getText());
            // Waits for the conversion that runs beside the upload, so a JMX it wrote would be
            // seen.
            Thread.sleep(3000); // the conversion runs beside the upload
            assertTrue(fileNames().stream().noneMatch(n -> n.endsWith(".jmx")), fileNames().toString());
        }
    }

    /**
     * Ingests {@code input} with app.example.test ticked: the JMX is saved beside it and loaded with only
     * that host's dynamic requests, the large body read through ExternalBodyHelper; the visualizer is
     * added, bodies uploaded, the plan indexed, the side panel shown and the dialog closed.
     */
    private void ingest(File input, StandIn standIn) throws Exception {
        // A 64-character limit makes the fixture's POST body go to a file, which the
        // ExternalBodyHelper check below relies on.
        JMeterUtils.setProperty("dcai.har.max_request_body_inline", "64");
        // The indexer is a JVM-wide singleton bound to the address of the stand-in it first saw.
        Field indexer = TestPlanIndexer.class.getDeclaredField("instance");
        indexer.setAccessible(true);
        indexer.set(null, null);
        // Hides the panel first, so the later check that it is shown proves the ingest opened it.
        if (GeminiSidePanelPlugin.isPanelVisible()) {
            onEdt(() -> menuItem(PANEL).doClick());
        }
        DCAIHarImportGui gui = openFromMenu();
        browse(gui, input);
        Map<String, JCheckBox> boxes = field(gui, "domainCheckboxes");
        // Only app.example.test is ticked, so tracker.example.test must not appear among the
        // samplers.
        onEdt(() -> boxes.get("app.example.test").setSelected(true));
        JDialog dialog = field(gui, "messageDialog");
        JTextField status = field(gui, "labelStatus");
        click(gui, "btIngest");
        // The wait ends on success, when the dialog closes, or on failure, when the status shows
        // KO or Error. A failure therefore fails at once, with the status text.
        await(() -> !dialog.isVisible() || status.getText().contains("KO") || status.getText().startsWith("Error"),
                status::getText);
        assertFalse(dialog.isVisible(), status.getText());

        // The plan file GuiPackage loaded must be in the test's temp directory, beside the input.
        File jmx = new File(GuiPackage.getInstance().getTestPlanFile());
        assertEquals(dir.toFile(), jmx.getParentFile());
        assertTrue(jmx.isFile());
        List<HTTPSamplerBase> samplers = new ArrayList<>();
        boolean visualizer = false;
        for (JMeterTreeNode node : GuiPackage.getInstance().getTreeModel().getNodesOfType(TestElement.class)) {
            if (node.getTestElement() instanceof HTTPSamplerBase) {
                samplers.add((HTTPSamplerBase) node.getTestElement());
            }
            // The visualizer counts whether it appears as an element of that class or only through
            // its GUI class property.
            visualizer |= node.getTestElement() instanceof DCAIResultsVisualizer
                    || DCAIResultsVisualizer.class.getName().equals(node.getTestElement().getPropertyAsString(TestElement.GUI_CLASS));
        }
        assertTrue(visualizer, "DCAI Results Visualizer added");
        // Two of app.example.test's five requests remain, in recorded order.
        assertEquals(List.of("/login", "/api/orders"), samplers.stream().map(HTTPSamplerBase::getPath).collect(Collectors.toList()));
        assertTrue(samplers.stream().allMatch(s -> "app.example.test".equals(s.getDomain())));
        assertTrue(samplers.get(1).getArguments().getArgument(0).getValue().contains("ExternalBodyHelper.getBody"));
        // Body upload and plan indexing continue after the dialog closes, so both are awaited.
        await(() -> existsUnder(standIn.data.resolve("external"), "request-bodies"), () -> "external bodies not uploaded");
        await(() -> existsUnder(standIn.data.resolve("plans"), "plan.jmx"), () -> "plan not indexed");
        assertTrue(GeminiSidePanelPlugin.isPanelVisible(), "side panel shown");
    }

    /** Job 6: running an imported plan sends the externalised body, read by ExternalBodyHelper. */
    @Test
    void runningTheImportedPlanSendsTheExternalisedBody() throws Exception {
        // Filled by the server's handler thread and read after engine.run has returned.
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            // Over 200 characters, so this is a body the import would externalise.
            String body = "{\"order\":{\"id\":42,\"note\":\"" + "y".repeat(200) + "\"}}";
            Files.createDirectories(dir.resolve("request-bodies"));
            Files.writeString(dir.resolve("request-bodies/body-1.dat"), body);
            HTTPSamplerProxy sampler = element(new HTTPSamplerProxy(), "org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui");
            sampler.setProtocol("http");
            sampler.setDomain("127.0.0.1");
            sampler.setPort(server.getAddress().getPort());
            sampler.setPath("/api/orders");
            sampler.setMethod("POST");
            HeaderManager headers = element(new HeaderManager(), "org.apache.jmeter.protocol.http.gui.HeaderPanel");
            // The path is relative. replaceExternalizedBodies turns this header into an
            // ExternalBodyHelper call in the sampler body.
            headers.add(new Header("X-DCAI-External-Body", "request-bodies/body-1.dat"));
            LoopController loop = element(new LoopController(), "org.apache.jmeter.control.gui.LoopControlPanel");
            loop.setLoops(1);
            ThreadGroup threads = element(new ThreadGroup(), "org.apache.jmeter.threads.gui.ThreadGroupGui");
            threads.setNumThreads(1);
            threads.setSamplerController(loop);
            HashTree tree = new ListedHashTree();
            tree.add(element(new TestPlan(), "org.apache.jmeter.control.gui.TestPlanGui")).add(threads).add(sampler).add(headers);
            // Only the externalised-body transform is applied before the tree is saved and loaded
            // back.
            call(new DCAIHarImportGui(), "replaceExternalizedBodies", tree, dir.toFile());
            File jmx = dir.resolve("imported.jmx").toFile();
            try (var out = Files.newOutputStream(jmx.toPath())) {
                SaveService.saveTree(tree, out);
            }

            HashTree loaded = SaveService.loadTree(jmx);
            JMeter.convertSubTree(loaded, false);
            // Given the JMX path rather than a folder, FileServer uses its parent, the temp
            // directory, as the base. That is where request-bodies/body-1.dat resolves.
            FileServer.getFileServer().setBasedir(jmx.getAbsolutePath());
            StandardJMeterEngine engine = new StandardJMeterEngine();
            engine.configure(loaded);
            engine.run();
            // Exactly one request arrived, and its body equals the file's content.
            assertEquals(List.of(body), received);
        } finally {
            server.stop(0);
        }
    }

    /** Prepare: static entries and unticked hosts dropped, DCAI ids numbered, large bodies moved to files. */
    @Test
    void prepareDropsStaticAndUntickedHostsAndExternalisesLargeBodies() throws Exception {
        // Both limits are 64, so request and response bodies longer than that move to files.
        JMeterUtils.setProperty("dcai.har.max_request_body_inline", "64");
        JMeterUtils.setProperty("dcai.har.max_response_body_inline", "64");
        File har = copyFixture("shop.har");
        DCAIHarImportGui gui = new DCAIHarImportGui();
        // Builds the dialog's components without the menu. The scan is then started by sending its
        // action directly.
        gui.setupInputDialog(frame);
        JTextField harField = field(gui, "fileHarInTextField");
        harField.setText(har.getPath());
        onEdt(() -> gui.actionPerformed(new ActionEvent(this, 0, "ACTION_SCAN_DOMAINS")));
        Map<String, JCheckBox> boxes = field(gui, "domainCheckboxes");
        boxes.get("app.example.test").setSelected(true);

        File out = dir.resolve("prepared.har").toFile();
        // The exclude filter is computed from the ticked hosts first and then passed to prepareHar
        // along with the input and output files.
        call(gui, "prepareHar", har, out, call(gui, "updateExcludeFilterFromDomains"));

        JsonNode entries = MAPPER.readTree(out).path("log").path("entries");
        List<String> urls = new ArrayList<>();
        entries.forEach(e -> urls.add(e.path("request").path("url").asText()));
        // The tracker host and the static entries are gone. The two app.example.test requests keep
        // their order.
        assertEquals(List.of("https://app.example.test/login", "https://app.example.test/api/orders"), urls);
        JsonNode post = entries.get(1).path("request");
        assertEquals("DCAI-00002", header(post, "DCAI"));
        String bodyPath = header(post, "X-DCAI-External-Body");
        // The body text becomes a marker naming the file from the header. The file holds the
        // original text from the fixture.
        assertEquals("[EXTERNALIZED: " + bodyPath + "]", post.path("postData").path("text").asText());
        assertEquals(MAPPER.readTree(har).at("/log/entries/1/request/postData/text").asText(),
                Files.readString(dir.resolve(bodyPath)));
        // The large response body is recorded by path under response-bodies, named after the
        // entry's DCAI id.
        assertEquals("response-bodies/DCAI-00002-response.dat", entries.at("/1/response/content/_dcai_external_path").asText());
        assertTrue(Files.exists(dir.resolve("response-bodies/DCAI-00002-response.dat")));
        // The login page's short HTML stays inline.
        assertEquals("<html>login</html>", entries.at("/0/response/content/text").asText());
    }

    /** The tree transforms applied to every imported plan. */
    @Test
    void treeTransformsRewriteTheImportedPlan() throws Exception {
        HTTPSamplerProxy sampler = new HTTPSamplerProxy();
        HeaderManager headers = new HeaderManager();
        // zstd is removed together with its q parameter and comma, which leaves "gzip, br".
        headers.add(new Header("Accept-Encoding", "gzip, zstd;q=0.5, br"));
        // The space and the slash are URL-encoded into request-bodies%2Fbody+1.dat, and
        // URLDecoder.decode turns them back at run time.
        headers.add(new Header("X-DCAI-External-Body", "request-bodies/body 1.dat"));
        TransactionController page = new TransactionController();
        // "PAGE_3 - Checkout" becomes "003_Checkout": the number is padded to three digits and
        // joined to the name by an underscore.
        page.setName("PAGE_3 - Checkout");
        TestAction pause = new TestAction();
        pause.setAction(TestAction.PAUSE);
        // The defaults element is set up through the GUI class HttpDefaultsGui.
        ConfigTestElement defaults = element(new ConfigTestElement(), "org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui");
        HashTree tree = new HashTree();
        HashTree plan = tree.add(new TestPlan());
        plan.add(defaults);
        HashTree pageTree = plan.add(new ThreadGroup()).add(page);
        pageTree.add(sampler).add(headers);
        pageTree.add(pause);

        DCAIHarImportGui gui = new DCAIHarImportGui();
        // Each transform returns how many elements it changed, and here each finds exactly one.
        assertEquals(1, (int) call(gui, "renamePageTransactionControllers", tree));
        assertEquals("003_Checkout", page.getName());
        assertEquals(1, (int) call(gui, "removeZstdFromAcceptEncoding", tree));
        assertEquals("gzip, br", headers.getHeader(0).getValue());
        assertEquals(1, (int) call(gui, "replaceExternalizedBodies", tree, dir.toFile()));
        // The external-body header is removed, leaving only Accept-Encoding.
        assertEquals(1, headers.size());
        assertTrue(sampler.getPostBodyRaw());
        assertEquals(1, sampler.getArguments().getArgumentCount());
        assertTrue(sampler.getArguments().getArgument(0).getValue()
                .contains("ExternalBodyHelper.getBody(java.net.URLDecoder.decode(\"request-bodies%2Fbody+1.dat\""));
        assertEquals(1, (int) call(gui, "updatePauseActions", tree));
        assertEquals("${DCAI_PAUSE}", pause.getDurationAsString());
        assertEquals(1, (int) call(gui, "configureHttpRequestDefaults", tree));
        // A connect timeout of 60000 milliseconds and the HttpClient4 implementation are written
        // into the defaults.
        assertEquals("60000", defaults.getPropertyAsString(HTTPSamplerBase.CONNECT_TIMEOUT));
        assertEquals("HttpClient4", defaults.getPropertyAsString(HTTPSamplerBase.IMPLEMENTATION));
    }

    // ---- helpers ----

    private static JMenuItem menuItem(String text) {
        // Searches every menu of the frame's bar. Separators come back as null items, so they are
        // skipped.
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = frame.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
                    return menu.getItem(j);
                }
            }
        }
        // fail always throws; its generic return type only satisfies the method's return.
        return fail("no menu item " + text);
    }

    /** Opens the dialog from the Tools menu and returns it (the INGEST button's listener). */
    private static DCAIHarImportGui openFromMenu() throws Exception {
        // The dialog object is the first action listener on its INGEST button, which is how it is
        // handed back here.
        SwingUtilities.invokeLater(menuItem(IMPORT)::doClick);
        await(() -> showing(IMPORT) != null, () -> "dialog not shown");
        return (DCAIHarImportGui) find(showing(IMPORT), JButton.class, b -> "INGEST".equals(b.getText()))
                .getActionListeners()[0];
    }

    /** Picks {@code file} in the file chooser the dialog's Browse button opens. */
    private void browse(DCAIHarImportGui gui, File file) throws Exception {
        JTextField status = field(gui, "labelStatus");
        // Resets the status so the wait below sees this browse's "Found" text, not one from an
        // earlier scan.
        onEdt(() -> status.setText("Status"));
        JButton browse = field(gui, "fileHarInFileButton");
        SwingUtilities.invokeLater(browse::doClick);
        // The file chooser opens as a dialog titled "Open".
        await(() -> showing("Open") != null, () -> "no file chooser");
        JFileChooser chooser = find(showing("Open"), JFileChooser.class).get(0);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        await(() -> status.getText().startsWith("Found"), status::getText);
    }

    private static Dialog showing(String title) {
        for (Window w : Window.getWindows()) {
            // Returns the first showing dialog with exactly this title, or null if none is
            // showing.
            if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                return (Dialog) w;
            }
        }
        return null;
    }

    private static boolean existsUnder(Path root, String name) {
        try (var paths = Files.walk(root)) {
            return paths.anyMatch(p -> p.getFileName().toString().equals(name));
        } catch (Exception notYet) {
            return false;
        }
    }

    private List<String> fileNames() throws Exception {
        try (var files = Files.list(dir)) {
            // Names are sorted so the list compares the same way on every file system.
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** A .saz archive of three sessions: two on app.example.test (one a JSON POST), one on tracker.example.test. */
    private File saz() throws Exception {
        // Eighty z characters take this body past the 64-character limit.
        String body = "{\"order\":{\"id\":42,\"note\":\"" + "z".repeat(80) + "\"}}";
        String[][] sessions = {
            {"GET http://app.example.test/login HTTP/1.1\r\nHost: app.example.test\r\n\r\n", "text/html", "<html>login</html>"},
            {"POST http://app.example.test/api/orders HTTP/1.1\r\nHost: app.example.test\r\nContent-Type: application/json\r\n\r\n"
                + body, "application/json", "{\"saved\":true}"},
            {"GET http://tracker.example.test/collect?id=7 HTTP/1.1\r\nHost: tracker.example.test\r\n\r\n", "text/plain", "ok"}};
        File saz = dir.resolve("shop.saz").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(saz.toPath()))) {
            for (int i = 0; i < sessions.length; i++) {
                // Each session i is stored as raw/NN_c.txt for the request and raw/NN_s.txt for
                // the response, numbered from 01.
                zip.putNextEntry(new ZipEntry(String.format("raw/%02d_c.txt", i + 1)));
                zip.write(sessions[i][0].getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(String.format("raw/%02d_s.txt", i + 1)));
                zip.write(("HTTP/1.1 200 OK\r\nContent-Type: " + sessions[i][1] + "\r\n\r\n" + sessions[i][2])
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return saz;
    }

    private File copyFixture(String name) throws Exception {
        Path target = dir.resolve(name);
        // Fixtures come from the classpath folder /dialog and are copied so that outputs land in
        // the temp directory.
        Files.copy(Path.of(getClass().getResource("/dialog/" + name).toURI()), target);
        return target.toFile();
    }

    /** Gives an element built in code the class names JMeter's file format needs. */
    private static <T extends TestElement> T element(T element, String guiClass) {
        // Sets the GUI class given, and the test class from the element's runtime class.
        element.setProperty(TestElement.GUI_CLASS, guiClass);
        element.setProperty(TestElement.TEST_CLASS, element.getClass().getName());
        return element;
    }

    private static String header(JsonNode request, String name) {
        for (JsonNode h : request.path("headers")) {
            if (name.equals(h.path("name").asText())) {
                return h.path("value").asText();
            }
        }
        // null when the request has no header with that name.
        return null;
    }

    private static void click(DCAIHarImportGui gui, String button) throws Exception {
        JButton b = field(gui, button);
        onEdt(() -> b.doClick());
    }

    /** A private field of the dialog. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) {
        try {
            // Looks only at fields declared by the target's own runtime class, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and parameter count. Argument types are
        // not checked, and a primitive result comes back boxed.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (T) m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
