package com.company;

public class TestPlanContextBuilder {
    public static String build() { throw new UnsupportedOperationException("TODO"); }
}
