/*
 * Compile-time debug switches; each one is set to false.
 */
package com.lorrora.m2mobile;

class M2Debug {
    final static boolean DEBUG = false;
    final static boolean DEBUGM2Blue = false;
    final static boolean DEBUGM2BlueURL = false;
    final static boolean DEBUGM2BlueWebView = false;
}
