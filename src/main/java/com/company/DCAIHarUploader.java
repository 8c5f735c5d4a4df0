package com.company;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles uploading HAR files to the DCAI cloud service.
 * Supports multipart/form-data POST uploads with additional metadata.
 */
public class DCAIHarUploader {
    private static final Logger log = LoggerFactory.getLogger(DCAIHarUploader.class);

    /**
     * Computed once per class load and shared by every request. The same value must appear in the
     * Content-Type header and in every part delimiter. The random suffix keeps it from matching
     * bytes inside an uploaded file.
     */
    private static final String BOUNDARY = "----WebKitFormBoundary" + UUID.randomUUID().toString().replace("-", "");
    private static final int CONNECT_TIMEOUT = 30000; // 30 seconds
    private static final int READ_TIMEOUT = 60000; // 60 seconds
    private static final String PROP_GENERATE_LOCUST = "dcai.har.generate_locust";

    /**
     * A missing or blank property, or any error thrown while reading it, yields false. Only a
     * value equal to "true", ignoring case, enables the flag.
     */
    private static boolean resolveGenerateLocust() {
        try {
            String raw = JMeterUtils.getProperty(PROP_GENERATE_LOCUST);
            if (raw == null) {
                return false;
            }
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                return false;
            }
            return Boolean.parseBoolean(trimmed);
        } catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Progress listener for tracking upload progress.
     */
    public interface UploadProgressListener {
        /**
         * Called when upload progress changes.
         * 
         * @param message progress message
         * @param bytesTransferred bytes transferred so far
         * @param totalBytes total bytes to transfer
         * @param percentComplete percentage complete (0-100, or -1 when unknown)
         */
        void onProgress(String message, long bytesTransferred, long totalBytes, int percentComplete);
        
        /**
         * Called when the upload stage changes.
         * 
         * @param stage the current stage (e.g., "Preparing", "Uploading", "Processing")
         */
        void onStageChange(String stage);
    }
    
    /**
     * Result of a HAR file upload operation.
     */
    public static class UploadResult {
        /**
         * On failure, harId, fileName and storagePath are null, and httpStatusCode may be a
         * locally chosen 400 or 500 rather than a server status.
         */
        private final boolean success;
        private final String harId;
        private final String fileName;
        private final String storagePath;
        private final String message;
        private final int httpStatusCode;
        
        public UploadResult(boolean success, String message, int httpStatusCode, 
                           String harId, String fileName, String storagePath) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.harId = harId;
            this.fileName = fileName;
            this.storagePath = storagePath;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getHttpStatusCode() { return httpStatusCode; }
        public String getHarId() { return harId; }
        public String getFileName() { return fileName; }
        public String getStoragePath() { return storagePath; }
        
        @Override
        public String toString() {
            if (success) {
                return String.format("Upload successful: harId=%s, fileName=%s, storagePath=%s", 
                                   harId, fileName, storagePath);
            } else {
                return String.format("Upload failed (HTTP %d): %s", httpStatusCode, message);
            }
        }
    }

    /**
     * Success with 204 and zero counts means nothing was found to upload.
     */
    public static class ExternalUploadResult {
        private final boolean success;
        private final String message;
        private final int httpStatusCode;
        private final int filesUploaded;
        private final long bytesUploaded;

        public ExternalUploadResult(boolean success, String message, int httpStatusCode,
                                    int filesUploaded, long bytesUploaded) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.filesUploaded = filesUploaded;
            this.bytesUploaded = bytesUploaded;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getHttpStatusCode() { return httpStatusCode; }
        public int getFilesUploaded() { return filesUploaded; }
        public long getBytesUploaded() { return bytesUploaded; }

        @Override
        public String toString() {
            if (success) {
                return String.format("External upload successful: files=%d, bytes=%d",
                        filesUploaded, bytesUploaded);
            }
            return String.format("External upload failed (HTTP %d): %s", httpStatusCode, message);
        }
    }
    
    /**
     * Uploads a HAR file to the DCAI cloud service (synchronous).
     * WARNING: This blocks the calling thread.
     * 
     * @param harFile the HAR file to upload
     * @param userId the user identifier
     * @param projectId the project identifier  
     * @param subscriptionTier the subscription tier
     * @param excludePatterns optional comma-separated URL patterns to exclude
     * @param progressListener optional listener for progress updates
     * @return UploadResult containing success status and metadata
     */
	public static UploadResult uploadHarFile(File harFile, String userId, String projectId, 
			String subscriptionTier, String excludePatterns, UploadProgressListener progressListener) {
		log.debug("=== DCAIHarUploader.uploadHarFile called ===");
		log.debug("harFile: {}", harFile);
		log.debug("userId: {}", userId);
		log.debug("projectId: {}", projectId);
		log.debug("subscriptionTier: {}", subscriptionTier);
		log.debug("excludePatterns: {}", excludePatterns);

		// Validate inputs
		if (harFile == null || !harFile.exists() || !harFile.canRead()) {
			log.error("HAR file does not exist or cannot be read: {}", harFile);
			return new UploadResult(false, "HAR file does not exist or cannot be read", 
					HttpURLConnection.HTTP_BAD_REQUEST, null, null, null);
		}

		// userId is always sent as user_id and stands in as the credential when no API key is set.
		if (userId == null || userId.trim().isEmpty()) {
			log.error("userId is required for HAR upload");
			return new UploadResult(false, "userId is required", HttpURLConnection.HTTP_BAD_REQUEST, 
					null, null, null);
		}

		// Blank values become defaults, and those defaults are sent as form fields. The checks
		// trim, but the untrimmed values are what gets sent.
		if (projectId == null || projectId.trim().isEmpty()) {
			projectId = "default";
		}

		if (subscriptionTier == null || subscriptionTier.trim().isEmpty()) {
			subscriptionTier = "free"; // Default
		}

		HttpURLConnection conn = null;
		try {
                        // Report initial stage
			if (progressListener != null) {
				progressListener.onStageChange("Preparing upload");
				progressListener.onProgress("Preparing", 0, harFile.length(), 0);
			}
			
			// Create multipart connection
			String harUploadEndpoint = getHarUploadEndpoint();
			log.debug("Uploading HAR file: {} to DCAI API at {}", harFile.getName(), harUploadEndpoint);
			log.debug("Upload parameters - userId: {}, projectId: {}, subscriptionTier: {}", userId, projectId, subscriptionTier);
			log.debug("File size: {} bytes", harFile.length());
			
			URL url = new URL(harUploadEndpoint);
			log.debug("Opening connection to: {}", url);
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			
			// Enable chunked streaming for progressive upload (128KB chunks)
			conn.setChunkedStreamingMode(131072);
			log.debug("Enabled chunked streaming mode for progressive upload");

			// Add authentication headers using DCAIAuthHelper
			String apiKey = DCAIAuthHelper.getApiKey();
			if (apiKey != null && !apiKey.isEmpty()) {
				DCAIAuthHelper.applyAuthHeader(conn, apiKey);
			} else {
				log.warn("No API key configured (dcai.account.api) — upload may fail auth");
				// Fallback to userId
				DCAIAuthHelper.applyAuthHeader(conn, userId);
			}

			// Enable gzip compression to reduce upload size
			conn.setRequestProperty("Content-Encoding", "gzip");
			log.debug("Enabled gzip compression for upload");
			
			log.debug("Connection configured with authentication, building multipart request...");

			// Write to multipart body with gzip compression
			if (progressListener != null) {
				progressListener.onStageChange("Uploading file");
			}
			
                        // This timing covers reading, compressing and sending the body, since
                        // chunked mode writes to the network as the stream fills.
                        long uploadStartTime = System.currentTimeMillis();
                        try (OutputStream os = conn.getOutputStream();
                         GZIPOutputStream gzipOut = new GZIPOutputStream(os, 8192)) {
						OutputStream out = gzipOut;

				// File part
				log.debug("Writing file part to request (gzip compressed)...");
				writeFilePart(out, "file", harFile, progressListener);
				log.debug("File part written successfully");

				// Form fields
				log.debug("Writing form fields...");
				writeFormField(out, "user_id", userId);
				writeFormField(out, "project_id", projectId);
				writeFormField(out, "subscription_tier", subscriptionTier);
				// The property is read on every upload, so a change takes effect on the next call.
				boolean generateLocust = resolveGenerateLocust();
				writeFormField(out, "generate_locust", String.valueOf(generateLocust));
				log.debug("generate_locust field added: {}", generateLocust);
				// L1 predictive scan always runs
				writeFormField(out, "scan_correlation", "true");
				log.debug("scan_correlation field added: true (L1 predictive scan always runs)");
				
				if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
					writeFormField(out, "exclude_patterns", excludePatterns);
					log.debug("Exclude patterns field added");
				}

				// End boundary
				log.debug("Writing end boundary...");
				// The closing delimiter is the boundary followed by "--". It must come after every
				// part, because the server stops reading parts there.
				out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
						// finish() writes the gzip trailer while the connection stream is still
						// open; without it the server receives a truncated gzip body.
						// Try-with-resources then closes gzipOut before os, because it closes
						// resources in reverse order.
						gzipOut.finish();
				log.debug("Request sent (gzip compressed), waiting for response...");
			}
			
                        long uploadDuration = System.currentTimeMillis() - uploadStartTime;
                        
                        log.info("[PERF] Gzip compress + network transfer completed in {}ms (file size: {} bytes)", uploadDuration, harFile.length());
			
			// Report waiting for server response
			if (progressListener != null) {
				progressListener.onStageChange("Waiting for server");
				// -1 marks an unknown percentage while the server processes the upload; the byte
				// counts already show the whole file.
				progressListener.onProgress("Waiting for server", harFile.length(), harFile.length(), -1);
			}

			// Read response
			boolean onEDT = SwingUtilities.isEventDispatchThread();
			log.debug("[PERF] About to call connection.getResponseCode() - this blocks until server responds (timeout={}ms)", READ_TIMEOUT);
			log.debug("[THREAD-DEBUG] Thread: {}, isEDT: {} (should be false!)", Thread.currentThread().getName(), onEDT);
			if (onEDT) {
				log.error("[THREAD-DEBUG] CRITICAL: getResponseCode() is about to block the EDT! This WILL freeze the UI!");
			}
                        long responseWaitStart = System.currentTimeMillis();
			int responseCode;
			// Timeouts and I/O errors are logged with the elapsed wait and rethrown, so the outer
			// catch turns them into a failed result with status 500.
			try {
				responseCode = conn.getResponseCode();
			} catch (SocketTimeoutException ste) {
				long waitTime = System.currentTimeMillis() - responseWaitStart;
				log.error("[PERF] Socket timeout after {}ms waiting for response: {}", waitTime, ste.getMessage());
				throw ste;
			} catch (IOException ioe) {
				long waitTime = System.currentTimeMillis() - responseWaitStart;
				log.error("[PERF] IOException after {}ms waiting for response: {}", waitTime, ioe.getMessage());
				throw ioe;
			}
                        long responseWaitDuration = System.currentTimeMillis() - responseWaitStart;
                        
                        long totalUploadTime = uploadDuration + responseWaitDuration;
                        log.info("[PERF] Server responded in {}ms (transfer={}ms, server_wait={}ms)", 
                                totalUploadTime, uploadDuration, responseWaitDuration);
			
			// Report processing response
			if (progressListener != null) {
				progressListener.onStageChange("Processing response");
				progressListener.onProgress("Processing", harFile.length(), harFile.length(), 100);
			}

			log.debug("HTTP Response Code: {}", responseCode);

			if (responseCode >= 200 && responseCode < 300) {
				// Success - parse response
				String response;
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					response = readResponse(in);
				}
				log.debug("HAR file uploaded successfully: {}", harFile.getName());
				log.debug("Upload API response body: {}", response);
				
				// Parse JSON response to extract har_id, file_name, storage_path
				String harId = extractJsonField(response, "har_id");
				String fileName = extractJsonField(response, "file_name");
				String storagePath = extractJsonField(response, "storage_path");
				
				log.debug("Extracted metadata: harId={}, fileName={}, storagePath={}", harId, fileName, storagePath);
				
				return new UploadResult(true, "Upload successful", responseCode, harId, fileName, storagePath);
			} else {
				// Error
				String errorResponse;
				try (BufferedReader err = new BufferedReader(
						new InputStreamReader(errorStream(conn), StandardCharsets.UTF_8))) {
					errorResponse = readResponse(err);
				}
				
				log.error("HAR upload failed with HTTP {}: {}", responseCode, errorResponse);
				
				// Try to extract error detail from JSON
				String errorDetail = extractJsonField(errorResponse, "detail");
				if (errorDetail == null || errorDetail.isEmpty()) {
					errorDetail = errorResponse;
				}
				
				return new UploadResult(false, errorDetail, responseCode, null, null, null);
			}

		} catch (Exception e) {
			log.error("Exception during HAR upload: {}", e.getMessage(), e);
			return new UploadResult(false, "Exception: " + e.getMessage(), 
					HttpURLConnection.HTTP_INTERNAL_ERROR, null, null, null);
		} finally {
			if (conn != null) {
				// Runs on every path, including returns from the response branches.
				conn.disconnect();
			}
		}
	}

	/**
	 * Uploads a HAR file to the DCAI cloud service (synchronous, convenience method).
	 * WARNING: This blocks the calling thread.
	 * 
	 * @param harFile the HAR file to upload
	 * @param userId the user identifier
	 * @return UploadResult containing success status and metadata
	 */
	public static UploadResult uploadHarFile(File harFile, String userId) {
		return uploadHarFile(harFile, userId, null, null, null, null);
	}

	/**
	 * Uploads a HAR file to the DCAI cloud service (synchronous, basic).
	 * WARNING: This blocks the calling thread.
	 * 
	 * @param harFile the HAR file to upload
	 * @param userId the user identifier
	 * @param projectId the project identifier
	 * @param subscriptionTier the subscription tier
	 * @param excludePatterns optional comma-separated URL patterns to exclude
	 * @return UploadResult containing success status and metadata
	 */
	public static UploadResult uploadHarFile(File harFile, String userId, String projectId, 
			String subscriptionTier, String excludePatterns) {
		return uploadHarFile(harFile, userId, projectId, subscriptionTier, excludePatterns, null);
	}

	/**
	 * Zips every file under harDir/request-bodies and harDir/response-bodies into one temp archive
	 * and posts it with the HAR identifiers. This blocks the calling thread.
	 */
	public static ExternalUploadResult uploadExternalFiles(File harDir,
													  String userId,
													  String projectId,
													  String harId,
													  String harFilename,
													  UploadProgressListener progressListener) {
		// A missing directory counts as success with 204 and zero files. It is checked before the
		// identifiers, so a call with no directory succeeds even when identifiers are blank.
		if (harDir == null || !harDir.exists()) {
			return new ExternalUploadResult(true, "No external files found", HttpURLConnection.HTTP_NO_CONTENT, 0, 0L);
		}

		if (userId == null || userId.trim().isEmpty()
			|| projectId == null || projectId.trim().isEmpty() || harId == null || harId.trim().isEmpty()
			|| harFilename == null || harFilename.trim().isEmpty()) {
			return new ExternalUploadResult(false, "Missing required identifiers for external upload", HttpURLConnection.HTTP_BAD_REQUEST, 0, 0L);
		}

		List<ExternalFileEntry> entries = collectExternalFiles(harDir);
		if (entries.isEmpty()) {
			return new ExternalUploadResult(true, "No external files found", HttpURLConnection.HTTP_NO_CONTENT, 0, 0L);
		}

		HttpURLConnection conn = null;
		File zipFile = null;
		try {
			if (progressListener != null) {
				progressListener.onStageChange("Preparing external files");
			}

			zipFile = createExternalZip(harDir, entries);
			long zipSize = zipFile.length();

			if (progressListener != null) {
				progressListener.onStageChange("Uploading external files");
				progressListener.onProgress("Uploading external files", 0, zipSize, 0);
			}

			URL url = new URL(getHarExternalUploadEndpoint());
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setChunkedStreamingMode(131072);

			String apiKey = DCAIAuthHelper.getApiKey();
			if (apiKey != null && !apiKey.isEmpty()) {
				DCAIAuthHelper.applyAuthHeader(conn, apiKey);
			} else {
				DCAIAuthHelper.applyAuthHeader(conn, userId);
			}

			// No gzip here: the zip is already compressed and this request sets no
			// Content-Encoding header.
			try (OutputStream os = conn.getOutputStream()) {
				writeFilePart(os, "external_file", zipFile, "application/zip", progressListener);
				writeFormField(os, "user_id", userId);
				writeFormField(os, "project_id", projectId);
				writeFormField(os, "har_id", harId);
				writeFormField(os, "har_filename", harFilename);
				os.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
				os.flush();
			}

			int responseCode = conn.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				String response;
				try (BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					response = readResponse(in);
				}
				String filesUploadedStr = extractJsonField(response, "uploaded_files");
				String bytesUploadedStr = extractJsonField(response, "total_bytes");
				// When the server omits the counts or sends non-numeric ones, the local entry
				// count and the zip size stand in. The byte figure is then the compressed zip
				// size, not the sum of the file sizes.
				int filesUploaded = parseIntSafe(filesUploadedStr, entries.size());
				long bytesUploaded = parseLongSafe(bytesUploadedStr, zipSize);
				return new ExternalUploadResult(true, "External upload successful", responseCode, filesUploaded, bytesUploaded);
			}

			String errorResponse;
			try (BufferedReader err = new BufferedReader(
				new InputStreamReader(errorStream(conn), StandardCharsets.UTF_8))) {
				errorResponse = readResponse(err);
			}

			String detail = extractJsonField(errorResponse, "detail");
			if (detail == null || detail.isEmpty()) {
				detail = errorResponse;
			}

			return new ExternalUploadResult(false, detail, responseCode, 0, 0L);
		} catch (Exception e) {
			log.error("Exception during external upload: {}", e.getMessage(), e);
			return new ExternalUploadResult(false, "Exception: " + e.getMessage(),
				HttpURLConnection.HTTP_INTERNAL_ERROR, 0, 0L);
		} finally {
			if (zipFile != null && zipFile.exists()) {
				if (!zipFile.delete()) {
					log.debug("Failed to delete temp external zip: {}", zipFile.getAbsolutePath());
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes a file part to the multipart request in chunks with progress tracking.
	 * 
	 * @param out the output stream
	 * @param fieldName the field name for the file part
	 * @param file the file to write
	 * @param progressListener optional progress listener
	 */
	private static void writeFilePart(OutputStream out, String fieldName, File file, 
			UploadProgressListener progressListener) throws Exception {
		// The HAR file part is labelled application/json; external uploads pass application/zip.
		writeFilePart(out, fieldName, file, "application/json", progressListener);
	}

	/**
	 * Writes the part headers, the file content and the trailing CRLF. The final report is 100%
	 * even for an empty file.
	 */
	private static void writeFilePart(OutputStream out, String fieldName, File file, String contentType,
								  UploadProgressListener progressListener) throws Exception {
		String filename = file.getName();
		long totalBytes = file.length();
		long bytesRead = 0;

		// Write header
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(fieldName)
		  .append("\"; filename=\"").append(filename).append("\"\r\n");
		sb.append("Content-Type: ").append(contentType).append("\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));

		// Write file content in chunks with progress
		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[8192]; // 8KB chunks
			int chunkLength;
			int flushCounter = 0;
			int progressCounter = 0;
			final int FLUSH_INTERVAL = 16; // Flush every 16 chunks = 128KB
			final int PROGRESS_INTERVAL = 4; // Update progress every 4 chunks = 32KB
			
			while ((chunkLength = fis.read(buffer)) != -1) {
				out.write(buffer, 0, chunkLength);
				bytesRead += chunkLength;
				flushCounter++;
				progressCounter++;
				
				// Flush every FLUSH_INTERVAL chunks
				if (flushCounter >= FLUSH_INTERVAL) {
					out.flush();
					flushCounter = 0;
					
					// Report progress after flush (not on every chunk)
					if (progressListener != null) {
						// bytesRead counts uncompressed bytes read from the file, not bytes on the
						// wire, because out may be a gzip stream. An empty file reads -1 at once,
						// so a totalBytes of 0 is not used as a divisor here. Example: after 16
						// chunks of 8192 bytes from a 524288-byte file, 131072 * 100 / 524288 =
						// 25.
						int percentComplete = (int) ((bytesRead * 100) / totalBytes);
						progressListener.onProgress("Uploading", bytesRead, totalBytes, percentComplete);
						log.debug("Upload progress: {}% ({} / {} bytes)", percentComplete, bytesRead, totalBytes);
					}
				} else if (progressCounter >= PROGRESS_INTERVAL && progressListener != null) {
					// Also update progress periodically even without flush
					int percentComplete = (int) ((bytesRead * 100) / totalBytes);
					progressListener.onProgress("Uploading", bytesRead, totalBytes, percentComplete);
					progressCounter = 0;
				}
			}
			
			out.flush(); // Final flush
			
			// Final progress update
			if (progressListener != null) {
				progressListener.onProgress("Uploading", bytesRead, totalBytes, 100);
				log.debug("File upload completed: {} bytes", bytesRead);
			}
		}

		// Write newline
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private static List<ExternalFileEntry> collectExternalFiles(File harDir) {
		List<ExternalFileEntry> entries = new ArrayList<>();
		File externalRequestDir = new File(harDir, "request-bodies");
		File externalResponseDir = new File(harDir, "response-bodies");

		// Request bodies are collected before response bodies, which fixes the order of the zip
		// entries.
		addExternalFiles(harDir, externalRequestDir, entries);
		addExternalFiles(harDir, externalResponseDir, entries);

		return entries;
	}

	private static void addExternalFiles(File harDir, File dir, List<ExternalFileEntry> entries) {
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}

		// listFiles returns null on an I/O error; that folder is then skipped instead of failing
		// the upload.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}

		for (File child : children) {
			if (child == null) {
				continue;
			}
			if (child.isDirectory()) {
				addExternalFiles(harDir, child, entries);
				continue;
			}

			// Paths keep their top folder and use forward slashes, as zip entry names require,
			// e.g. request-bodies/sub/a.bin on Windows too. Each file yields one path, so entry
			// names are unique.
			String relativePath = harDir.toPath().relativize(child.toPath()).toString()
				.replace(File.separatorChar, '/');
			entries.add(new ExternalFileEntry(child, relativePath));
		}
	}

	private static File createExternalZip(File harDir, List<ExternalFileEntry> entries) throws Exception {
		// The temp zip is created inside harDir after collection, so it is never added to itself.
		// The scan only looks under request-bodies and response-bodies in any case. The caller
		// deletes the zip in its finally block; a zip that failed midway is deleted here.
		File zipFile = File.createTempFile("dcai-external-", ".zip", harDir);
		try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			byte[] buffer = new byte[8192];
			for (ExternalFileEntry entry : entries) {
				ZipEntry zipEntry = new ZipEntry(entry.relativePath);
				zipOut.putNextEntry(zipEntry);
				try (FileInputStream fis = new FileInputStream(entry.file)) {
					int bytesRead;
					while ((bytesRead = fis.read(buffer)) != -1) {
						zipOut.write(buffer, 0, bytesRead);
					}
				}
				zipOut.closeEntry();
			}
		} catch (Exception e) {
			zipFile.delete();
			throw e;
		}
		return zipFile;
	}

	private static final class ExternalFileEntry {
		final File file;
		final String relativePath;

		ExternalFileEntry(File file, String relativePath) {
			this.file = file;
			this.relativePath = relativePath;
		}
	}

	/**
	 * Writes a form field to the multipart request.
	 * 
	 * @param out the output stream
	 * @param name the field name
	 * @param value the field value
	 */
	private static void writeFormField(OutputStream out, String name, String value) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
		sb.append("\r\n");
		// The value is written as-is, and StringBuilder would write a null as the text "null". For
		// this reason, exclude_patterns is only written when it is non-blank.
		sb.append(value).append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads response from a BufferedReader.
	 * 
	 * @param reader the BufferedReader
	 * @return the response as a String
	 */
	private static String readResponse(BufferedReader reader) throws Exception {
		StringBuilder response = new StringBuilder();
		String line;
		// readLine drops line terminators, so a multi-line body comes back joined with no
		// separators.
		while ((line = reader.readLine()) != null) {
			response.append(line);
		}
		return response.toString();
	}

	/**
	 * The error answer's body. An error status with an empty body leaves no error stream; the
	 * status line ("HTTP 503 Service Unavailable") stands in for the body then.
	 */
	private static InputStream errorStream(HttpURLConnection conn) throws IOException {
		InputStream err = conn.getErrorStream();
		return err != null ? err : new ByteArrayInputStream(("HTTP " + conn.getResponseCode() + " "
				+ conn.getResponseMessage()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Extracts a field value from a JSON string.
	 * Simple string extraction without requiring a full JSON library.
	 * 
	 * @param json the JSON string
	 * @param fieldName the field name to extract
	 * @return the field value, or null if not found
	 */
	private static String extractJsonField(String json, String fieldName) {
		if (json == null || fieldName == null) {
			return null;
		}
		
		try {
			// Looking for pattern: "fieldName":"value" or "fieldName": "value"
			String searchPattern = "\"" + fieldName + "\":";
			// The first match anywhere in the text wins, including one inside a nested object.
			// This is why the quota fields are read from the extracted quota object. The key must
			// be followed directly by a colon; a key with a space before its colon is not found.
			int startIdx = json.indexOf(searchPattern);
			
			if (startIdx == -1) {
				return null;
			}
			
			startIdx += searchPattern.length();
			
			// Skip whitespace
			while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) {
				startIdx++;
			}
			
			if (startIdx >= json.length()) {
				return null;
			}
			
			// Check if value is a string (starts with ")
			if (json.charAt(startIdx) == '"') {
				startIdx++; // Skip opening quote
				int endIdx = json.indexOf('"', startIdx);
				if (endIdx == -1) {
					return null;
				}
				return json.substring(startIdx, endIdx);
			} else {
				// Non-string value (number, boolean, null)
				int endIdx = startIdx;
				while (endIdx < json.length() && json.charAt(endIdx) != ',' 
						&& json.charAt(endIdx) != '}' && json.charAt(endIdx) != ']') {
					endIdx++;
				}
				return json.substring(startIdx, endIdx).trim();
			}
		} catch (Exception e) {
			log.debug("Failed to extract JSON field '{}': {}", fieldName, e.getMessage());
			return null;
		}
	}

	/**
	 * Extracts a nested JSON object as a string from a JSON string.
	 * Extracts the entire object including nested braces.
	 * 
	 * @param json the JSON string
	 * @param fieldName the field name containing the object
	 * @return the JSON object as a string, or null if not found
	 */
	private static String extractJsonObject(String json, String fieldName) {
		if (json == null || fieldName == null) {
			return null;
		}
		
		try {
			// Looking for pattern: "fieldName":{...}
			String searchPattern = "\"" + fieldName + "\":";
			int startIdx = json.indexOf(searchPattern);
			
			if (startIdx == -1) {
				return null;
			}
			
			startIdx += searchPattern.length();
			
			// Skip whitespace
			while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) {
				startIdx++;
			}
			
			if (startIdx >= json.length()) {
				return null;
			}
			
			// Check if value is an object (starts with {)
			if (json.charAt(startIdx) != '{') {
				log.debug("Field '{}' is not a JSON object", fieldName);
				return null;
			}
			
			// Find matching closing brace
			int braceCount = 0;
			int endIdx = startIdx;
			while (endIdx < json.length()) {
				char c = json.charAt(endIdx);
				if (c == '{') {
					braceCount++;
				} else if (c == '}') {
					braceCount--;
					if (braceCount == 0) {
						// Found the matching closing brace
						return json.substring(startIdx, endIdx + 1);
					}
				}
				endIdx++;
			}
			
			log.debug("Failed to find matching closing brace for JSON object '{}'", fieldName);
			return null;
			
		} catch (Exception e) {
			log.debug("Failed to extract JSON object '{}': {}", fieldName, e.getMessage());
			return null;
		}
	}

	private static int parseIntSafe(String value, int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			log.debug("Failed to parse int from '{}': {}", value, e.getMessage());
			return defaultValue;
		}
	}

	private static long parseLongSafe(String value, long defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.debug("Failed to parse long from '{}': {}", value, e.getMessage());
			return defaultValue;
		}
	}

	/**
	 * Storage quota information for a user.
	 */
	public static class StorageStatus {
		/**
		 * On any failure, all counts and limits are 0 and the tier is "unknown", or "none" after a
		 * 401.
		 */
		private final boolean success;
		private final String message;
		private final int filesCount;
		private final int filesLimit;
		private final long bytesUsed;
		private final long bytesLimit;
		private final long maxFileSize;
		private final String subscriptionTier;

		public StorageStatus(boolean success, String message, int filesCount,
							int filesLimit, long bytesUsed, long bytesLimit,
							long maxFileSize, String subscriptionTier) {
			this.success = success;
			this.message = message;
			this.filesCount = filesCount;
			this.filesLimit = filesLimit;
			this.bytesUsed = bytesUsed;
			this.bytesLimit = bytesLimit;
			this.maxFileSize = maxFileSize;
			this.subscriptionTier = subscriptionTier;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getMessage() {
			return message;
		}

		public int getFilesCount() {
			return filesCount;
		}

		public int getFilesLimit() {
			return filesLimit;
		}

		public long getBytesUsed() {
			return bytesUsed;
		}

		public long getBytesLimit() {
			return bytesLimit;
		}

		public long getMaxFileSize() {
			return maxFileSize;
		}

		public String getSubscriptionTier() {
			return subscriptionTier;
		}

		@Override
		public String toString() {
			if (success) {
				return String.format("Storage: %d/%d files, %d/%d bytes, max file size: %d bytes (%s tier)",
						filesCount, filesLimit, bytesUsed, bytesLimit, maxFileSize, subscriptionTier);
			}
			return String.format("Storage status unavailable: %s", message);
		}
	}

	/**
	 * Fetches storage quota information for a user from DCAI API.
	 *
	 * @param userId the user identifier
	 * @param projectId the project identifier
	 * @return StorageStatus object with quota information
	 */
	public static StorageStatus getStorageStatus(String userId, String projectId) {
		log.debug("=== DCAIHarUploader.getStorageStatus called ===");
		log.debug("userId: {}", userId);
		log.debug("projectId: {}", projectId);

		if (userId == null || userId.trim().isEmpty()) {
			log.error("userId is required for storage status");
			return new StorageStatus(false, "userId is required", 0, 0, 0, 0, 0, "unknown");
		}

		if (projectId == null || projectId.trim().isEmpty()) {
			projectId = "default";
		}

		HttpURLConnection conn = null;
		try {
			// Build endpoint URL for HAR actions API (check_quota)
			String harActionsEndpoint = getHarActionsEndpoint();

			log.debug("Fetching storage status from: {}", harActionsEndpoint);

			URL url = new URL(harActionsEndpoint);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");

			// Add authentication headers - use API key if available, fallback to user ID
			String apiKey = DCAIAuthHelper.getApiKey();
			if (apiKey != null && !apiKey.isEmpty()) {
				DCAIAuthHelper.applyAuthHeader(conn, apiKey);
			} else {
				log.warn("No API key configured (dcai.account.api) — quota check may fail auth");
				// Fallback to userId
				DCAIAuthHelper.applyAuthHeader(conn, userId);
			}

			// Build the check_quota request body
			String requestBody = String.format("{\"action\":\"check_quota\",\"user_id\":\"%s\",\"project_id\":\"%s\"}",
					escapeJson(userId), escapeJson(projectId));
			log.debug("Request body: {}", requestBody);
			
			// Send the request body
			try (OutputStream os = conn.getOutputStream()) {
				byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
				os.write(input, 0, input.length);
			}

			// Read response
			int responseCode = conn.getResponseCode();
			log.debug("HTTP Response Code: {}", responseCode);

			// Handle 401 authentication errors
			if (responseCode == 401) {
				log.error("Authentication failed (401 Unauthorized) - check your API key");
				return new StorageStatus(false, "Authentication failed - invalid API key", 0, 0, 0, 0, 0, "none");
			}

			if (responseCode >= 200 && responseCode < 300) {
				String response;
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
					response = readResponse(in);
				}

				log.debug("Storage status API response: {}", response);
				
				// Parse JSON response - look for nested quota object
				String quotaJson = extractJsonObject(response, "quota");
				if (quotaJson != null && !quotaJson.isEmpty()) {
					// Extract quota fields from nested object
					String filesCountStr = extractJsonField(quotaJson, "files_count");
					String filesLimitStr = extractJsonField(quotaJson, "files_limit");
					String bytesUsedStr = extractJsonField(quotaJson, "bytes_used");
					String bytesLimitStr = extractJsonField(quotaJson, "bytes_limit");
					String maxFileSizeStr = extractJsonField(quotaJson, "max_file_size");
					String subscriptionTierStr = extractJsonField(quotaJson, "subscription_tier");
					
					int filesCount = parseIntSafe(filesCountStr, 0);
					int filesLimit = parseIntSafe(filesLimitStr, 0);
					long bytesUsed = parseLongSafe(bytesUsedStr, 0);
					long bytesLimit = parseLongSafe(bytesLimitStr, 0);
					// 10 * 1024 * 1024 = 10485760 bytes is used only when max_file_size is missing
					// or not numeric; the other counts fall back to 0.
					long maxFileSize = parseLongSafe(maxFileSizeStr, 10 * 1024 * 1024); // Default 10MB
					
					log.debug("Parsed storage status: files={}/{}, bytes={}/{}, maxFileSize={}, tier={}",
							filesCount, filesLimit, bytesUsed, bytesLimit, maxFileSize, subscriptionTierStr);

					// Warn when the backend reports a missing, free or unknown tier - may indicate an API key issue
					if (subscriptionTierStr == null || "free".equalsIgnoreCase(subscriptionTierStr) ||
							"unknown".equalsIgnoreCase(subscriptionTierStr)) {
						log.warn("⚠ Backend returned tier='{}' with limits: files={}, bytes={}, maxFile={} - verify API key is valid!",
								subscriptionTierStr, filesLimit, bytesLimit, maxFileSize);
					}

					return new StorageStatus(true, "Success", filesCount, filesLimit, bytesUsed, bytesLimit,
							maxFileSize, subscriptionTierStr != null ? subscriptionTierStr : "unknown");
				} else {
					log.warn("No quota object found in response");
					return new StorageStatus(false, "No quota data in response", 0, 0, 0, 0, 0, "unknown");
				}
			} else {
				// Error
				String errorResponse;
				try (BufferedReader err = new BufferedReader(
						new InputStreamReader(errorStream(conn), StandardCharsets.UTF_8))) {
					errorResponse = readResponse(err);
				}

				log.error("Storage status fetch failed with HTTP {}: {}", responseCode, errorResponse);

				// Try to extract error detail from JSON
				String errorDetail = extractJsonField(errorResponse, "detail");
				// Unlike the upload methods, the fallback here is "HTTP <code>", not the raw error
				// body.
				if (errorDetail == null || errorDetail.isEmpty()) {
					errorDetail = "HTTP " + responseCode;
				}

				return new StorageStatus(false, errorDetail, 0, 0, 0, 0, 0, "unknown");
			}

		} catch (Exception e) {
			log.error("Exception fetching storage status: {}", e.getMessage(), e);
			return new StorageStatus(false, "Exception: " + e.getMessage(), 0, 0, 0, 0, 0, "unknown");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// Escapes backslashes and quotes so the value can be embedded in a JSON string literal
	private static String escapeJson(String value) {
		// Backslashes must be doubled before quotes are escaped. In the other order, the backslash
		// added for a quote would itself be doubled. Example: a"b becomes a\"b here, but would
		// become a\\"b with the steps swapped, which ends the JSON string early. Only these two
		// characters are changed.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String getHarUploadEndpoint() {
		return DCAIAuthHelper.getApiBaseUrl() + "/api/har/upload";
	}

       private static String getHarExternalUploadEndpoint() {
	       return DCAIAuthHelper.getApiBaseUrl() + "/api/har/upload-external";
       }

	private static String getHarActionsEndpoint() {
		return DCAIAuthHelper.getApiBaseUrl() + "/api/har";
	}
}
