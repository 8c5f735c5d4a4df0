package com.company;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionNames;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.util.JMeterUtils;

/**
 * Starts JMeter's GUI once per test JVM as JMeter's own start-up does, with a JMeter home whose
 * bin/ holds the property files of the ApacheJMeter_config jar beside ApacheJMeter_core in the
 * local repository.
 */
final class DialogTestSupport {
    private static MainFrame frame;

    static synchronized MainFrame startGui() throws Exception {
        if (frame != null) {
            return frame;
        }
        File home = Files.createTempDirectory("jmeter-home").toFile();
        String core = JMeterUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try (ZipFile config = new ZipFile(core.replace("ApacheJMeter_core", "ApacheJMeter_config"))) {
            for (String name : new String[]{"jmeter.properties", "saveservice.properties", "upgrade.properties"}) {
                File out = new File(home, "bin/" + name);
                out.getParentFile().mkdirs();
                try (InputStream in = config.getInputStream(config.getEntry("bin/" + name))) {
                    Files.copy(in, out.toPath());
                }
            }
        }
        JMeterUtils.setJMeterHome(home.getAbsolutePath());
        JMeterUtils.loadJMeterProperties(new File(home, "bin/jmeter.properties").getAbsolutePath());
        JMeterUtils.setLocale(Locale.ENGLISH);
        SwingUtilities.invokeAndWait(() -> {
            JMeterTreeModel model = new JMeterTreeModel();
            JMeterTreeListener listener = new JMeterTreeListener(model);
            ActionRouter router = ActionRouter.getInstance();
            router.populateCommandMap();
            listener.setActionHandler(router);
            GuiPackage.initInstance(listener, model);
            frame = new MainFrame(model, listener);
            frame.setVisible(true);
            router.actionPerformed(new ActionEvent(frame, 1, ActionNames.ADD_ALL));
        });
        return frame;
    }
}
