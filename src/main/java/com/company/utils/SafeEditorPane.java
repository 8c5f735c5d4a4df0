package com.company.utils;

import javax.swing.JEditorPane;

public class SafeEditorPane extends JEditorPane {
}
