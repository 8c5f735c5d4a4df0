package io.garsavan.jmeter.har;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jmeter.assertions.ResponseAssertion;
import org.apache.jmeter.assertions.gui.AssertionGui;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.config.gui.ArgumentsPanel;
import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.control.gui.LoopControlPanel;
import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.control.gui.TransactionControllerGui;
import org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui;
import org.apache.jmeter.protocol.http.gui.CookiePanel;
import org.apache.jmeter.protocol.http.gui.HTTPArgumentsPanel;
import org.apache.jmeter.protocol.http.gui.HeaderPanel;
import org.apache.jmeter.protocol.http.sampler.HTTPSampleResult;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.protocol.http.util.HTTPArgument;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.sampler.gui.TestActionGui;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.SampleSaveConfiguration;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.testelement.property.TestElementProperty;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.threads.gui.ThreadGroupGui;
import org.apache.jmeter.visualizers.ViewResultsFullVisualizer;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.garsavan.jmeter.har.websocket.ManageWebSocket;

/**
 * Converts a HAR recording into a JMeter test plan on the client, without any AI step. Used by the
 * import dialog when the backend has no converter.
 *
 * The plan holds a Test Plan with HTTP Request Defaults and one Thread Group; the Thread Group holds
 * one Transaction Controller per page, named {@code PAGE_<n> - <label>} (the dialog later renames
 * these to {@code 00n_<label>}), with an optional pause (a Flow Control Action, which the dialog
 * binds to {@code ${DCAI_PAUSE}}) between pages. Each HAR entry becomes an HTTP Request whose own
 * children are its Header Manager and, when asked, its Response Assertions.
 */
public class HarForJMeter {
    private static final Logger log = LoggerFactory.getLogger(HarForJMeter.class);

    /** Request headers dropped when the cache headers are to be removed. */
    private static final Set<String> CACHE_HEADERS = Set.of("cache-control", "pragma", "if-modified-since", "if-none-match");
    private static final Pattern HTTP_URL = Pattern.compile("(?i)https?://.*");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>([^<]+)</title>", Pattern.CASE_INSENSITIVE);

    /** One page of the recording: its label and its entries in recorded order. */
    private static final class Page {
        final String label;
        final long pauseBeforeMs;
        final List<JsonNode> entries = new ArrayList<>();

        Page(String label, long pauseBeforeMs) {
            this.label = label;
            this.pauseBeforeMs = pauseBeforeMs;
        }
    }

    /**
     * Reads the HAR at {@code harIn} and writes a JMeter 5.6.3 test plan to {@code jmxOut} and, when
     * {@code recordXmlOut} is not empty, the recorded responses as a JMeter results file.
     *
     * @param maxResponseSize       the largest response body, in bytes, kept in the record XML
     * @param newTransactionAfterMs a quiet gap longer than this starts a new page (0 or less: one page)
     * @param urlInclude            when not blank, only entries whose URL matches this regex are kept
     * @param urlExclude            when not blank, entries whose URL matches this regex are dropped
     * @param lrwrInfo              "transaction_name" names the pages from the HAR's page titles
     * @param webSocket             logs whether the HAR carries WebSocket messages, which have no HTTP sampler
     * @param strictness            "strict" also asserts the recorded HTML title, "medium" only the status
     * @return the number of AI calls made, always 0
     */
    public static int generateJmxAndRecord(String harIn, int maxResponseSize, String jmxOut, long newTransactionAfterMs,
            boolean addPause, boolean removeCookie, boolean removeCacheHeaders, String urlInclude, String urlExclude,
            String recordXmlOut, int pageStart, int samplerStart, String lrwrInfo, boolean addResultTree,
            boolean webSocket, String reserved, boolean enableAssertions, String strictness) throws Exception {
        File harFile = new File(harIn);
        JsonNode harLog = new ObjectMapper().readTree(harFile).path("log");
        Pattern include = isBlank(urlInclude) ? null : Pattern.compile(urlInclude);
        Pattern exclude = isBlank(urlExclude) ? null : Pattern.compile(urlExclude);
        boolean titleNames = "transaction_name".equals(lrwrInfo);
        if (webSocket && ManageWebSocket.isHarContainsWebSocketMessage(ManageWebSocket.getWebSocketRequest(harIn))) {
            log.warn("HAR {} carries WebSocket messages; they are not converted into HTTP samplers", harIn);
        }

        Map<String, String> pageTitles = new HashMap<>();
        for (JsonNode p : harLog.path("pages")) {
            pageTitles.put(p.path("id").asText(), p.path("title").asText(""));
        }

        // Split the kept entries into pages at each quiet gap longer than newTransactionAfterMs
        List<Page> pages = new ArrayList<>();
        long lastEnd = 0;
        for (JsonNode entry : harLog.path("entries")) {
            String url = entry.path("request").path("url").asText("");
            // Only http(s) entries are replayable; browser-internal schemes and WebSockets are not
            if (!HTTP_URL.matcher(url).matches() || ManageWebSocket.isWebSocketEntry(entry)
                    || (include != null && !include.matcher(url).matches())
                    || (exclude != null && exclude.matcher(url).matches())) {
                continue;
            }
            long start = startMillis(entry);
            long gap = start - lastEnd;
            if (pages.isEmpty() || (newTransactionAfterMs > 0 && gap > newTransactionAfterMs)) {
                String title = pageTitles.get(entry.path("pageref").asText());
                String label = titleNames && !isBlank(title) ? title.trim() : path(new URL(url));
                pages.add(new Page(label, pages.isEmpty() ? 0 : gap));
            }
            pages.get(pages.size() - 1).entries.add(entry);
            lastEnd = Math.max(lastEnd, start + entry.path("time").asLong(0));
        }

        ListedHashTree tree = new ListedHashTree();
        TestPlan testPlan = element(new TestPlan(harFile.getName().replaceFirst("[.][^.]+$", "")), TestPlanGui.class);
        testPlan.setUserDefinedVariables(element(new Arguments(), ArgumentsPanel.class));
        HashTree planTree = tree.add(testPlan);

        ConfigTestElement defaults = element(new ConfigTestElement(), HttpDefaultsGui.class);
        defaults.setName("HTTP Request Defaults");
        defaults.setProperty(new TestElementProperty(HTTPSamplerBase.ARGUMENTS, element(new Arguments(), HTTPArgumentsPanel.class)));
        planTree.add(defaults);

        LoopController loop = element(new LoopController(), LoopControlPanel.class);
        loop.setLoops(1);
        loop.setContinueForever(false);
        ThreadGroup threadGroup = element(new ThreadGroup(), ThreadGroupGui.class);
        threadGroup.setName("Thread Group");
        threadGroup.setNumThreads(1);
        threadGroup.setRampUp(1);
        threadGroup.setProperty(ThreadGroup.ON_SAMPLE_ERROR, ThreadGroup.ON_SAMPLE_ERROR_CONTINUE);
        threadGroup.setSamplerController(loop);
        HashTree groupTree = planTree.add(threadGroup);
        if (removeCookie) {
            // The recorded Cookie headers are dropped, so the cookies of the run itself are kept
            CookieManager cookies = element(new CookieManager(), CookiePanel.class);
            cookies.setName("HTTP Cookie Manager");
            groupTree.add(cookies);
        }

        List<SampleResult> record = new ArrayList<>();
        int pageNumber = pageStart;
        int samplerNumber = samplerStart;
        for (Page page : pages) {
            if (addPause && page.pauseBeforeMs > 0) {
                TestAction pause = element(new TestAction(), TestActionGui.class);
                pause.setName("Pause");
                pause.setAction(TestAction.PAUSE);
                pause.setTarget(TestAction.THREAD);
                pause.setDuration(String.valueOf(page.pauseBeforeMs));
                groupTree.add(pause);
            }
            TransactionController transaction = element(new TransactionController(), TransactionControllerGui.class);
            transaction.setName("PAGE_" + pageNumber++ + " - " + page.label);
            HashTree transactionTree = groupTree.add(transaction);
            for (JsonNode entry : page.entries) {
                String name = String.format("%03d %s", samplerNumber++, path(new URL(entry.path("request").path("url").asText())));
                HashTree samplerTree = transactionTree.add(sampler(entry, name));
                samplerTree.add(headerManager(entry, removeCookie, removeCacheHeaders));
                if (enableAssertions) {
                    assertions(entry, "strict".equalsIgnoreCase(strictness)).forEach(samplerTree::add);
                }
                if (!isBlank(recordXmlOut)) {
                    record.add(recordedResult(entry, name, harFile.getParentFile(), maxResponseSize));
                }
            }
        }

        if (addResultTree) {
            ResultCollector resultTree = element(new ResultCollector(), ViewResultsFullVisualizer.class);
            resultTree.setName("View Results Tree");
            if (!isBlank(recordXmlOut)) {
                // Shows the recording; disabled so that a run does not append to the record file
                resultTree.setName("View Results Tree - Record");
                resultTree.setFilename(recordXmlOut);
                resultTree.setEnabled(false);
            }
            planTree.add(resultTree);
        }

        try (OutputStream out = new FileOutputStream(jmxOut)) {
            SaveService.saveTree(tree, out);
        }
        if (!isBlank(recordXmlOut)) {
            writeRecord(record, recordXmlOut);
        }
        log.info("HAR {} converted to {}: {} page(s), {} sampler(s)", harIn, jmxOut, pages.size(), samplerNumber - samplerStart);
        return 0;
    }

    /** The HTTP Request for one entry: method, URL parts, query arguments and body. */
    private static HTTPSamplerProxy sampler(JsonNode entry, String name) throws IOException {
        JsonNode request = entry.path("request");
        URL url = new URL(request.path("url").asText());
        HTTPSamplerProxy sampler = element(new HTTPSamplerProxy(), HttpTestSampleGui.class);
        sampler.setName(name);
        String method = request.path("method").asText("GET").toUpperCase(Locale.ROOT);
        sampler.setMethod(method);
        sampler.setProtocol(url.getProtocol());
        sampler.setDomain(url.getHost());
        if (url.getPort() != -1) {
            sampler.setPort(url.getPort());
        }
        sampler.setContentEncoding(StandardCharsets.UTF_8.name());
        // The recording holds every redirect as an entry of its own
        sampler.setFollowRedirects(false);
        sampler.setAutoRedirects(false);
        sampler.setUseKeepAlive(true);
        Arguments arguments = element(new Arguments(), HTTPArgumentsPanel.class);
        sampler.setArguments(arguments);
        // A GET sends its arguments as the query; any other method sends them as its body, so its
        // query stays in the path as recorded
        boolean queryAsArguments = "GET".equals(method) && url.getQuery() != null;
        sampler.setPath(path(url) + (url.getQuery() == null || queryAsArguments ? "" : "?" + url.getQuery()));
        if (queryAsArguments) {
            addEncodedPairs(arguments, url.getQuery());
            return sampler;
        }

        JsonNode postData = request.path("postData");
        String text = postData.path("text").asText("");
        boolean form = postData.path("mimeType").asText("").toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
        if (form && !text.isEmpty() && !text.startsWith("[EXTERNALIZED:")) {
            addEncodedPairs(arguments, text);
        } else if (!text.isEmpty()) {
            HTTPArgument body = new HTTPArgument("", text, false);
            body.setAlwaysEncoded(false);
            arguments.addArgument(body);
            sampler.setPostBodyRaw(true);
        } else {
            for (JsonNode param : postData.path("params")) {
                arguments.addArgument(new HTTPArgument(param.path("name").asText(), param.path("value").asText("")));
            }
        }
        return sampler;
    }

    /** Adds the pairs of an encoded query or form body; a pair that does not decode is kept as it is. */
    private static void addEncodedPairs(Arguments arguments, String encoded) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            HTTPArgument argument;
            try {
                argument = new HTTPArgument(name, value, true);
            } catch (IllegalArgumentException badEscape) {
                argument = new HTTPArgument(name, value);
                argument.setAlwaysEncoded(false);
            }
            argument.setUseEquals(true);
            arguments.addArgument(argument);
        }
    }

    /** The entry's request headers, less pseudo headers, Content-Length and the dropped kinds. */
    private static HeaderManager headerManager(JsonNode entry, boolean removeCookie, boolean removeCacheHeaders) {
        HeaderManager headers = element(new HeaderManager(), HeaderPanel.class);
        headers.setName("HTTP Header Manager");
        for (JsonNode h : entry.path("request").path("headers")) {
            String name = h.path("name").asText("");
            String lower = name.toLowerCase(Locale.ROOT);
            if (name.isEmpty() || name.startsWith(":") || "content-length".equals(lower)
                    || (removeCookie && "cookie".equals(lower))
                    || (removeCacheHeaders && CACHE_HEADERS.contains(lower))) {
                continue;
            }
            headers.add(new Header(name, h.path("value").asText("")));
        }
        return headers;
    }

    /**
     * The recorded status code (none for a failed entry or a 304, which a replay without cache
     * headers answers with 200) and, when strict, the recorded HTML title.
     */
    private static List<ResponseAssertion> assertions(JsonNode entry, boolean strict) {
        List<ResponseAssertion> list = new ArrayList<>();
        int status = entry.path("response").path("status").asInt(0);
        if (status >= 100 && status != 304) {
            ResponseAssertion code = element(new ResponseAssertion(), AssertionGui.class);
            code.setName("Response Code " + status);
            code.setTestFieldResponseCode();
            code.setToEqualsType();
            code.addTestString(String.valueOf(status));
            list.add(code);
        }
        Matcher title = TITLE.matcher(entry.path("response").path("content").path("text").asText(""));
        if (strict && status == 200 && title.find() && !title.group(1).isBlank()) {
            ResponseAssertion text = element(new ResponseAssertion(), AssertionGui.class);
            text.setName("Response Title");
            text.setTestFieldResponseData();
            text.setToSubstringType();
            text.addTestString(title.group(1).trim());
            list.add(text);
        }
        return list;
    }

    /** The entry as JMeter would have recorded it, for View Results Tree. */
    private static SampleResult recordedResult(JsonNode entry, String name, File harDir, int maxResponseSize) throws IOException {
        JsonNode request = entry.path("request");
        JsonNode response = entry.path("response");
        JsonNode content = response.path("content");
        HTTPSampleResult result = new HTTPSampleResult();
        result.setSampleLabel(name);
        result.setThreadName("Thread Group 1-1");
        result.setStampAndTime(startMillis(entry), entry.path("time").asLong(0));
        result.setURL(new URL(request.path("url").asText()));
        result.setHTTPMethod(request.path("method").asText("GET"));
        result.setRequestHeaders(headerLines(request.path("headers")));
        String body = request.path("postData").path("text").asText("");
        result.setQueryString(body);
        result.setSamplerData(result.getHTTPMethod() + " " + result.getUrlAsString() + (body.isEmpty() ? "" : "\n\n" + body));
        for (JsonNode h : request.path("headers")) {
            if ("cookie".equalsIgnoreCase(h.path("name").asText())) {
                result.setCookies(h.path("value").asText());
            }
        }

        int status = response.path("status").asInt(0);
        result.setResponseCode(String.valueOf(status));
        result.setResponseMessage(response.path("statusText").asText(""));
        result.setResponseHeaders(response.path("httpVersion").asText("HTTP/1.1") + " " + status + " "
                + response.path("statusText").asText("") + "\n" + headerLines(response.path("headers")));
        result.setRedirectLocation(response.path("redirectURL").asText(""));
        String mimeType = content.path("mimeType").asText("");
        result.setEncodingAndType(mimeType);
        byte[] data;
        File external = new File(harDir, content.path("_dcai_external_path").asText(""));
        if (content.has("_dcai_external_path") && external.isFile()) {
            data = Files.readAllBytes(external.toPath());
        } else if ("base64".equals(content.path("encoding").asText())) {
            data = Base64.getMimeDecoder().decode(content.path("text").asText(""));
        } else {
            data = content.path("text").asText("").getBytes(StandardCharsets.UTF_8);
        }
        result.setResponseData(data.length > maxResponseSize ? Arrays.copyOf(data, maxResponseSize) : data);
        result.setBytes((long) data.length);
        result.setDataType(SampleResult.isBinaryType(mimeType) ? SampleResult.BINARY : SampleResult.TEXT);
        result.setSuccessful(status > 0 && status < 400);
        return result;
    }

    /** Writes the recorded results in JMeter's XML results format. */
    private static void writeRecord(List<SampleResult> results, String recordXmlOut) throws IOException {
        SampleSaveConfiguration config = new SampleSaveConfiguration(true);
        config.setAsXml(true);
        try (Writer writer = Files.newBufferedWriter(new File(recordXmlOut).toPath(), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testResults version=\"" + SaveService.getVERSION() + "\">\n");
            for (SampleResult result : results) {
                result.setSaveConfig(config);
                SaveService.saveSampleResult(new SampleEvent(result, "Thread Group"), writer);
            }
            writer.write("</testResults>\n");
        }
    }

    private static String path(URL url) {
        return url.getPath().isEmpty() ? "/" : url.getPath();
    }

    private static String headerLines(JsonNode headers) {
        StringBuilder lines = new StringBuilder();
        for (JsonNode h : headers) {
            lines.append(h.path("name").asText()).append(": ").append(h.path("value").asText()).append('\n');
        }
        return lines.toString();
    }

    private static long startMillis(JsonNode entry) {
        try {
            return OffsetDateTime.parse(entry.path("startedDateTime").asText()).toInstant().toEpochMilli();
        } catch (RuntimeException unparsable) {
            return 0;
        }
    }

    /** Sets the classes JMeter needs to rebuild the element and its editor from the saved plan. */
    private static <T extends TestElement> T element(T element, Class<?> guiClass) {
        element.setProperty(TestElement.TEST_CLASS, element.getClass().getName());
        element.setProperty(TestElement.GUI_CLASS, guiClass.getName());
        element.setEnabled(true);
        return element;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
