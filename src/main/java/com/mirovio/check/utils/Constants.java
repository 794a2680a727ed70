/*
 * Holds app-wide settings: the mark-type and add/subtract codes that MySPUtils uses as defaults, a
 * storage directory, and the base URL and version string used by the HTTP clients.
 */
package com.mirovio.check.utils;

import android.os.Environment;

public class Constants {
    public static final int MARKTYPE_NORMAL = 1;
    public static final int MARKTYPE_STEP = 2;
    public static final int ADDSUBTYPE_ADD = 1;
    public static final int ADDSUBTYPE_SUB = 2;
    public static final String YjType1 = "1";
    public static String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/teacher";
    public static String Url = "";
    public static String version = "1.4.0";
}
