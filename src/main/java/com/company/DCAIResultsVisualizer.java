package com.company;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;

public class DCAIResultsVisualizer extends AbstractVisualizer {
    static class SampleEntry {
        String label;
        boolean success;
        String responseCode;
        String responseMessage;
    }
    public static boolean setAutoFixingEnabled(boolean enabled) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isAutoFixingEnabled() { throw new UnsupportedOperationException("TODO"); }
    public static DCAIResultsVisualizer getLastInstance() { throw new UnsupportedOperationException("TODO"); }
    public void releaseStashToCarrie() { throw new UnsupportedOperationException("TODO"); }
    @Override public void add(SampleResult sample) { }
    @Override public void clearData() { }
    @Override public String getLabelResource() { return "dcai_results_visualizer"; }
}
