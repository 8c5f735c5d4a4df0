package com.company;

public class DCAImenu {
}
