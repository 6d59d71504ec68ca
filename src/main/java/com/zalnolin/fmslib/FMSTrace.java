package com.zalnolin.fmslib;

import android.os.Trace;

/**
 * Marks sections for systrace. Section names longer than the 127 characters that Trace accepts
 * are cut.
 */
public class FMSTrace {
    private static final int MAX_SECTION_NAME_LENGTH = 127;

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName.length() > MAX_SECTION_NAME_LENGTH
                ? sectionName.substring(0, MAX_SECTION_NAME_LENGTH) : sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
