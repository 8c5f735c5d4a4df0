package io.garsavan.jmeter.har;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.jmeter.util.JMeterUtils;

/**
 * A throw-away JMeter home for tests: the bin/*.properties files of the ApacheJMeter_config jar
 * that sits in the local Maven repository beside ApacheJMeter_core, loaded as JMeter's properties,
 * with JMeter's texts in English. Set up once per test JVM.
 */
public final class JMeterTestHome {
    private static Path home;

    private JMeterTestHome() {
    }

    public static synchronized void init() throws Exception {
        if (home != null) {
            return;
        }
        Path core = Path.of(JMeterUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String version = core.getParent().getFileName().toString();
        Path config = core.getParent().getParent().getParent()
                .resolve("ApacheJMeter_config/" + version + "/ApacheJMeter_config-" + version + ".jar");
        Path dir = Files.createTempDirectory("jmeter-home");
        Files.createDirectories(dir.resolve("bin"));
        try (ZipFile zip = new ZipFile(config.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().matches("bin/[^/]+\\.properties")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, dir.resolve(entry.getName()));
                    }
                }
            }
        }
        JMeterUtils.setJMeterHome(dir.toString());
        JMeterUtils.loadJMeterProperties(dir.resolve("bin/jmeter.properties").toString());
        JMeterUtils.setLocale(Locale.ENGLISH);
        home = dir;
    }
}
