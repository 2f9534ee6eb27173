/*
 * Holds the SDK version string as a public constant.
 */
package com.dalnetix.dil.tex.sdk;

public class Constants {

    public static final String VERSION = "1.4";
}
