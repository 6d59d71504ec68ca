/*
 * Parses one property-list document in two ways, through PListFile from a temp file and through
 * PListXMLParser with a PListXMLHandler from a stream, and reads values from the root Dict.
 * Lookups take slash-separated paths through nested dicts. A key that itself contains slashes,
 * such as "Q/A", is still found along a path, and when a top-level key equals the whole path, that
 * entry wins over the nested one.
 */
package com.zalnolin.fmslib.xml.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PListObjectType;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class PListFileTest {
    /**
     * Holds dict, string, true, real, integer, date and array entries, plus a top-level key
     * "grid/rectangle" that clashes with the path from grid to its rectangle entry.
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>\n"
            + "  <key>servers</key><dict>\n"
            + "    <key>Q/A</key><dict><key>catalog</key><string>http://qa/catalog/</string></dict>\n"
            + "    <key>Production</key><dict><key>catalog</key><string>http://prod/catalog/</string></dict>\n"
            + "  </dict>\n"
            + "  <key>grid</key><dict><key>rectangle</key><true/><key>scale</key><real>1.5</real></dict>\n"
            + "  <key>grid/rectangle</key><string>exact key</string>\n"
            + "  <key>MOBLMode</key><integer>3</integer>\n"
            + "  <key>expirationDate</key><date>2025-01-31T00:00:00Z</date>\n"
            + "  <key>hosts</key><array><string>a</string><string>b</string></array>\n"
            + "</dict></plist>\n";

    @Test
    public void fileIsReadIntoDictAndLookedUpBySlashPaths() throws Exception {
        File file = File.createTempFile("config", ".plist");
        Files.write(file.toPath(), PLIST.getBytes(StandardCharsets.UTF_8));
        Dict root = (Dict) PListFile.PList(file).getRootElement();

        assertEquals("http://prod/catalog/", root.getConfiguration("servers/Production/catalog").getValue());
        // The path splits into more parts than there are dict levels, yet it still reaches the
        // dict whose key is "Q/A".
        assertEquals("http://qa/catalog/", root.getConfiguration("servers/Q/A/catalog").getValue());
        assertEquals(3, (int) root.getConfigurationInteger("MOBLMode").getValue());
        // The real comes back as a float; a delta of 0 works because 1.5 is exact in binary.
        assertEquals(1.5f, ((Real) root.getConfigurationObject("grid/scale")).getValue(), 0f);
        // The Z suffix makes the date UTC, so the expected value is its epoch milliseconds
        // regardless of the test machine's time zone.
        assertEquals(1738281600000L, ((Date) root.getConfigurationObject("expirationDate")).getValue().getTime());
        Array hosts = (Array) root.getConfigurationObject("hosts");
        assertEquals(2, hosts.size());
        // The domain String is written in full because it clashes with java.lang.String.
        assertEquals("b", ((com.zalnolin.fmslib.xml.plist.domain.String) hosts.get(1)).getValue());
    }

    @Test
    public void exactKeyWinsOverPathAndMissingKeysGiveNullOrDefault() throws Exception {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        parser.parse(new ByteArrayInputStream(PLIST.getBytes(StandardCharsets.UTF_8)));
        Dict root = (Dict) parser.getHandler().getPlist().getRootElement();

        // The exact top-level key wins, while the nested entry is still there inside the grid dict
        // as a True.
        assertEquals("exact key", root.getConfiguration("grid/rectangle").getValue());
        assertTrue(((Dict) root.getConfigurationObject("grid")).getConfigurationObject("rectangle") instanceof True);
        assertSame(PListObjectType.DICT, root.getConfigurationObject("servers").getType());
        // A path through a dict that does not exist gives null rather than throwing.
        assertNull(root.getConfigurationObject("servers/Staging/catalog"));
        assertNull(root.getConfiguration("nothing"));
        com.zalnolin.fmslib.xml.plist.domain.String fallback = new com.zalnolin.fmslib.xml.plist.domain.String();
        // The default object itself comes back, not a copy.
        assertSame(fallback, root.getConfigurationWithDefault("nothing", fallback));
    }

    @Test(expected = IllegalStateException.class)
    public void malformedPlistIsRefused() {
        PListXMLParser parser = new PListXMLParser();
        parser.setHandler(new PListXMLHandler());
        // "yesterday" cannot be read as a date, so the parse throws IllegalStateException.
        parser.parse("<plist><dict><key>a</key><date>yesterday</date></dict></plist>");
    }
}
