package com.company;

public class GeminiSidePanelPlugin {
    public static boolean isPanelVisible() { throw new UnsupportedOperationException("TODO"); }
    public static void toggleGeminiPanel() { throw new UnsupportedOperationException("TODO"); }
    public static GeminiSidePanel getSidePanel() { throw new UnsupportedOperationException("TODO"); }
}
