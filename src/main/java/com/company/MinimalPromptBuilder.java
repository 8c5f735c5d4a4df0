package com.company;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MinimalPromptBuilder
 * Builds tiny, tagged prompts (FIX/CONVERT/GENERATE).
 * - Inserts <ERROR> and <SCRIPT> blocks as needed
 * - Bounds payload sizes
 * - Sanitizes inputs
 * - Attempts to extract a single fenced code block from responses
 * 
 * Server mode:
 * - Uses server-side /api/agent/build-prompt when USE_SERVER_PROMPTS=true
 * - Falls back to local construction when the server call fails
 */
public class MinimalPromptBuilder {
    private static final Logger log = LoggerFactory.getLogger(MinimalPromptBuilder.class);

    // When "true" (default), prompts are constructed server-side
    private static final boolean USE_SERVER_PROMPTS = !"false".equalsIgnoreCase(
        System.getProperty("dcai.server.prompts", "true"));
    
    // Size limits
    private static final int MAX_ERROR_LENGTH = 2000;
    private static final int MAX_SCRIPT_LENGTH = 10000;
    private static final int MAX_INSTRUCTION_LENGTH = 5000;
    
    // API endpoint
    private static final String BUILD_PROMPT_ENDPOINT = "/api/agent/build-prompt";

    /**
     * FIX mode:
     * MODE: FIX
     * <ERROR>
     * <raw error/stack>
     * </ERROR>
     * <SCRIPT language="groovy">
     * ```groovy
     * <script>
     * ```
     * </SCRIPT>
     */
    public static String buildFixPrompt(String error, String script) {
        if (error == null || error.trim().isEmpty()) {
            throw new IllegalArgumentException("Error cannot be null or empty for FIX mode");
        }
        if (script == null || script.trim().isEmpty()) {
            throw new IllegalArgumentException("Script cannot be null or empty for FIX mode");
        }

        // Use server-side prompt construction
        if (USE_SERVER_PROMPTS) {
            String serverPrompt = callServerBuildPrompt("FIX", error, script, null, null, "groovy");
            if (serverPrompt != null) {
                return serverPrompt;
            }
            log.warn("Server prompt construction failed, falling back to local");
        }

        // FALLBACK: Build prompt locally
        // Sanitize and truncate
        String safeError = sanitizeAndTruncate(error, MAX_ERROR_LENGTH);
        String safeScript = sanitizeAndTruncate(script, MAX_SCRIPT_LENGTH);

        StringBuilder sb = new StringBuilder();
        sb.append("MODE: FIX\n");
        sb.append("<ERROR>\n").append(safeError).append("\n</ERROR>\n");
        sb.append("<SCRIPT language=\"groovy\">\n");
        sb.append(ensureScriptBlock(safeScript));
        sb.append("\n</SCRIPT>");
        
        String prompt = sb.toString();
        log.info("Built Fix prompt (local): errorLen={}, scriptLen={}, totalLen={}", safeError.length(), safeScript.length(), prompt.length());
        return prompt;
    }

    /**
     * CONVERT mode:
     * MODE: CONVERT
     * From: <source_lang>  To: <target_lang>
     * <SCRIPT language="source_lang">
     * ```groovy
     * <script>
     * ```
     * </SCRIPT>
     */
    public static String buildConvertPrompt(String sourceLang, String targetLang, String script) {
        if (script == null || script.trim().isEmpty()) {
            throw new IllegalArgumentException("Script cannot be null or empty for CONVERT mode");
        }
        if (targetLang == null || targetLang.trim().isEmpty()) {
            targetLang = "groovy";
        }

        // Use server-side prompt construction
        if (USE_SERVER_PROMPTS) {
            String serverPrompt = callServerBuildPrompt("CONVERT", null, script, null, sourceLang, targetLang);
            if (serverPrompt != null) {
                return serverPrompt;
            }
            log.warn("Server prompt construction failed, falling back to local");
        }

        // FALLBACK: Build prompt locally
        String safeScript = sanitizeAndTruncate(script, MAX_SCRIPT_LENGTH);
        String src = (sourceLang != null ? sourceLang.toLowerCase() : "unknown");

        StringBuilder sb = new StringBuilder();
        sb.append("MODE: CONVERT\n");
        sb.append("From: ").append(src).append("  To: ").append(targetLang.toLowerCase()).append("\n");
        sb.append("<SCRIPT language=\"").append(src).append("\">\n");
        sb.append(ensureScriptBlock(safeScript));
        sb.append("\n</SCRIPT>");
        
        String prompt = sb.toString();
        log.info("Built Convert prompt (local): {} -> {}, scriptLen={}, totalLen={}", src, targetLang, safeScript.length(), prompt.length());
        return prompt;
    }

    /**
     * GENERATE mode:
     * MODE: GENERATE
     * Create <language> script for JMeter: <instruction>
     */
    public static String buildGeneratePrompt(String instruction, String language) {
        if (instruction == null || instruction.trim().isEmpty()) {
            throw new IllegalArgumentException("Instruction cannot be null or empty for GENERATE mode");
        }
        if (language == null || language.trim().isEmpty()) {
            language = "groovy";
        }

        // Use server-side prompt construction
        if (USE_SERVER_PROMPTS) {
            String serverPrompt = callServerBuildPrompt("GENERATE", null, null, instruction, null, language);
            if (serverPrompt != null) {
                return serverPrompt;
            }
            log.warn("Server prompt construction failed, falling back to local");
        }

        // FALLBACK: Build prompt locally
        String safeInstruction = sanitizeAndTruncate(instruction, MAX_INSTRUCTION_LENGTH);
        StringBuilder sb = new StringBuilder();
        sb.append("MODE: GENERATE\n");
        sb.append("Create ").append(language.toLowerCase()).append(" script for JMeter: ").append(safeInstruction);
        
        String prompt = sb.toString();
        log.info("Built Generate prompt (local): lang={}, instrLen={}, totalLen={}", language, safeInstruction.length(), prompt.length());
        return prompt;
    }

    /**
     * Extract the first fenced code block from the model response.
     */
    public static String extractCodeFromResponse(String response) {
        if (response == null || response.trim().isEmpty()) {
            return null;
        }

        String[] lines = response.trim().split("\n");
        boolean inCodeBlock = false;
        StringBuilder out = new StringBuilder();
        String lang = null;

        for (String line : lines) {
            if (line.startsWith("```")) {
                if (!inCodeBlock) {
                    // start code block
                    inCodeBlock = true;
                    lang = line.substring(3).trim();
                    continue;
                } else {
                    // end code block -> stop after first block
                    inCodeBlock = false;
                    break;
                }
            }
            if (inCodeBlock) {
                out.append(line).append("\n");
            }
        }

        String code = out.toString().trim();
        if (code.isEmpty()) {
            log.warn("No valid code block found in response");
            return null;
        }
        log.info("Extracted code: lang={}, lines={}", lang, code.split("\n").length);
        return code;
    }

    /**
     * Basic validation that a prompt contains a mode header and, when present,
     * opens/closes required blocks depending on mode.
     */
    public static boolean validatePrompt(String prompt) {
        if (prompt == null || prompt.trim().isEmpty()) return false;
        String p = prompt.trim();

        // Must begin with "MODE:"
        if (!p.startsWith("MODE:")) return false;

        // If code fences appear, they must be balanced in pairs
        int fences = countOccurrences(p, "```");
        if (fences % 2 != 0) return false;

        // Per-mode checks
        if (p.startsWith("MODE: FIX")) {
            return p.contains("<ERROR>") && p.contains("</ERROR>")
                && p.contains("<SCRIPT") && p.contains("</SCRIPT>");
        }
        if (p.startsWith("MODE: CONVERT")) {
            return p.contains("<SCRIPT") && p.contains("</SCRIPT>");
        }
        if (p.startsWith("MODE: GENERATE")) {
            // Optional tags allowed, not required
            return true;
        }
        return false;
    }

    // ========== Server API Integration ========== //
    
    /**
     * Call the server to build the prompt from templates.
     * Returns null on any failure.
     */
    private static String callServerBuildPrompt(String mode, String error, String script, 
                                                 String instruction, String sourceLang, String targetLang) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                DCAIAuthHelper.getDispatchBaseUrl() + BUILD_PROMPT_ENDPOINT).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            
            // Build JSON body
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"mode\":\"").append(escapeJson(mode)).append("\"");
            if (error != null) {
                json.append(",\"error\":\"").append(escapeJson(error)).append("\"");
            }
            if (script != null) {
                json.append(",\"script\":\"").append(escapeJson(script)).append("\"");
            }
            if (instruction != null) {
                json.append(",\"instruction\":\"").append(escapeJson(instruction)).append("\"");
            }
            if (sourceLang != null) {
                json.append(",\"source_language\":\"").append(escapeJson(sourceLang)).append("\"");
            }
            if (targetLang != null) {
                json.append(",\"target_language\":\"").append(escapeJson(targetLang)).append("\"");
            }
            json.append("}");
            
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            
            int status = conn.getResponseCode();
            if (status != 200) {
                log.warn("Server prompt build failed: HTTP {}", status);
                return null;
            }
            
            // Read response
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            
            // Parse response (simple extraction - response format is {"ok":true,"prompt":"...",...})
            String body = response.toString();
            if (!body.contains("\"ok\":true") && !body.contains("\"ok\": true")) {
                String errorMessage = extractJsonString(body, "error");
                log.warn("Server prompt build returned error: {}", errorMessage);
                return null;
            }
            
            // Extract prompt field
            String prompt = extractJsonString(body, "prompt");
            if (prompt != null && !prompt.isEmpty()) {
                log.info("Built prompt via server: mode={}, len={}", mode, prompt.length());
                return prompt;
            }
            
            return null;
            
        } catch (Exception e) {
            log.warn("Server prompt build failed: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Extract a string value from JSON by key (simple, non-nested)
     */
    private static String extractJsonString(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int start = json.indexOf(searchKey);
        if (start < 0) {
            // Try with space
            searchKey = "\"" + key + "\": ";
            start = json.indexOf(searchKey);
        }
        if (start < 0) return null;
        
        // Find opening quote of the value
        int open = json.indexOf("\"", start + searchKey.length());
        if (open < 0) return null;
        
        // Find closing quote (handle escaped quotes)
        int end = open + 1;
        while (end < json.length() && json.charAt(end) != '\"') {
            if (json.charAt(end) == '\\') end++; // the escaped character, quote or backslash, is skipped
            end++;
        }
        
        if (end >= json.length()) return null;
        
        // Unescape in a single pass so escaped backslashes are not mistaken for other escapes
        String raw = json.substring(open + 1, end);
        StringBuilder value = new StringBuilder();
        for (int k = 0; k < raw.length(); k++) {
            char c = raw.charAt(k);
            if (c == '\\' && k + 1 < raw.length()) {
                char next = raw.charAt(++k);
                switch (next) {
                    case 'n': value.append('\n'); break;
                    case 'r': value.append('\r'); break;
                    case 't': value.append('\t'); break;
                    case 'b': value.append('\b'); break;
                    case 'f': value.append('\f'); break;
                    case '/': value.append('/'); break;
                    case 'u': value.append((char) Integer.parseInt(raw.substring(k + 1, k + 5), 16)); k += 4; break;
                    case '\"': value.append('\"'); break;
                    case '\\': value.append('\\'); break;
                    default: value.append('\\').append(next); break;
                }
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }
    
    /**
     * Escape string for JSON
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    // Helpers
    private static String sanitizeAndTruncate(String input, int maxLen) {
        if (input == null) return "";
        String s = input.replace("\u0000", "");
        if (s.length() <= maxLen) return s;
        String head = s.substring(0, maxLen);
        // If we truncated, indicate it
        if (maxLen < input.length()) {
            head += "\n... [truncated]";
            log.info("Truncated input from {} to {} chars", input.length(), maxLen);
        }
        return head;
    }

    private static String ensureScriptBlock(String script) {
        String s = script.trim();
        // already a code fence payload; one whose closing fence was truncated away is closed again
        if (s.startsWith("```")) return countOccurrences(s, "```") % 2 == 0 ? s : s + "\n```";
        return "```groovy\n" + s + "\n```";
    }

    private static int countOccurrences(String haystack, String needle) {
        int c = 0, idx = 0;
        while ((idx = haystack.indexOf(needle, idx)) != -1) {
            c++;
            idx += needle.length();
        }
        return c;
    }

    public static String calculateSecureHash(String input) {
        if (input == null) return "null";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return "hash_error";
        }
    }
}
