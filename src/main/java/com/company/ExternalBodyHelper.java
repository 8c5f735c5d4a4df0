package com.company;

public class ExternalBodyHelper {
    public static String getBody(String path) { throw new UnsupportedOperationException("TODO"); }
}
