package pelsaTra.vReader;

import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs a minimal DynaMed book as the update client leaves it: a folder in
 * Documents/Components with Info.plist and database/sqlite.db. One module with one index of three
 * entries: two rich text documents and a dose calculator (weight x dose per kg, rounded as doses
 * are). Aspirin's second section links to Heparin's second section (anchor "counts") and, by a
 * pdav: link, to Heparin in another book, the Drug Guide, which holds the same documents. The
 * reader is version 13 (R.string.READER_VERSION), so the book stores its HTML in the database,
 * XOR-encoded.
 */
public final class Books {
    public static final String DYNAMED = "44796e61-FE10-4532-BF7C-9B896E3E5590";
    public static final String TITLE = "DynaMed";
    public static final String INDEX = "Topics";
    public static final String GUIDE = "47756964-6E1D-4B2A-9C3E-5A7F0D2B8E14";
    public static final String GUIDE_TITLE = "Drug Guide";

    /** Packed document ids: the type in the top byte (1 rich text, 6 calculator). */
    public static final int ASPIRIN = 0x01000001;
    public static final int HEPARIN = 0x01000002;
    public static final int DOSE = 0x06000003;

    public static final String ASPIRIN_HTML = "<p><img src=\"tablet.png\"/>Aspirin irreversibly inhibits platelet cyclooxygenase.</p>";
    public static final String HEPARIN_HTML = "<p>Heparin activates antithrombin; monitor platelet counts.</p>";
    public static final String MONITORING_HTML = "<p id=\"counts\">Check the platelet count every two days.</p>";
    public static final String SEE_ALSO_HTML = "<p>See <a href=\"16777218#counts\">platelet counts</a> and"
            + " <a href=\"pdav://Guid/heparin\">heparin in the Drug Guide</a>.</p>";

    private static final String[] SCHEMA = {
        "CREATE TABLE book (formal_title TEXT, title TEXT, publisher TEXT, version TEXT, about_text TEXT,"
            + " license_text TEXT, disclaimer_text TEXT, missing_document_text TEXT, restricted_document_text TEXT,"
            + " modulelist_image_id INTEGER, homebutton_image_id INTEGER, homebutton_document_id INTEGER)",
        "CREATE TABLE module (module_id INTEGER PRIMARY KEY, name TEXT, icon INTEGER)",
        "CREATE TABLE module_index (module_id INTEGER, index_id INTEGER)",
        "CREATE TABLE vindex (index_id INTEGER PRIMARY KEY, title TEXT, uses_docids INTEGER, sorted INTEGER,"
            + " single_target INTEGER, name TEXT)",
        "CREATE TABLE index_entry (entry_id INTEGER PRIMARY KEY, index_id INTEGER, title TEXT, flattened_title TEXT)",
        "CREATE TABLE index_entry_target (entry_id INTEGER, document_id INTEGER)",
        "CREATE TABLE document (document_id INTEGER PRIMARY KEY, title TEXT, ta INTEGER, docref TEXT)",
        "CREATE TABLE richtext_document_section (document_id INTEGER, section_id INTEGER, title TEXT,"
            + " min INTEGER, max INTEGER, content BLOB)",
        "CREATE TABLE calculator_document_formpage (document_id INTEGER, formpage_id INTEGER, title TEXT, data BLOB)",
        "CREATE TABLE function_document (function_id INTEGER PRIMARY KEY, data BLOB)",
        "CREATE TABLE concordance_wordmap (word TEXT, word_id INTEGER)",
        "CREATE TABLE concordance_docmap (word_id INTEGER, document_id INTEGER, title_weight INTEGER,"
            + " index_weight INTEGER, body_weight INTEGER)",
        "CREATE TABLE calcref_icon (document_id INTEGER, retina_icon_id INTEGER)",
        "CREATE TABLE document_calcrefs (calcref_id INTEGER, document_id INTEGER, title TEXT, target_id INTEGER)",
    };

    private Books() {
    }

    /** Installs the book in Documents/Components/DynaMed.component and refreshes the components. */
    public static void installDynaMed() throws Exception {
        install("DynaMed.component", DYNAMED, TITLE, "44796E61", "Dyna");
    }

    /** Installs the Drug Guide (creator and URL host "Guid") and refreshes the components. */
    public static void installGuide() throws Exception {
        install("Guide.component", GUIDE, GUIDE_TITLE, "47756964", "Guid");
    }

    /**
     * Installs the book with a long note, a label of some 33,000 characters, between the dose
     * calculator's edit boxes and its output: the output's record lies past the page's first 32 KB.
     */
    public static void installDynaMedWithLongDoseNote() throws Exception {
        String note = "Reduce the dose in renal impairment. ".repeat(900);
        byte[] label = control(7, 1, "Notes", (note + "\0\1").getBytes(StandardCharsets.UTF_8));
        installDynaMed("UPDATE calculator_document_formpage SET data = ? WHERE document_id = ?", doseFormpage(label), DOSE);
    }

    /** Installs the book with references: the dose calculator's to Aspirin, and Aspirin's to the calculator. */
    public static void installDynaMedWithReferences() throws Exception {
        installDynaMed("INSERT INTO document_calcrefs (calcref_id, document_id, title, target_id) VALUES (1, ?, ?, ?), (2, ?, ?, ?)",
                DOSE, "Aspirin", ASPIRIN, ASPIRIN, "Dose calculator", DOSE);
    }

    /** Installs the book with its one module holding no index. */
    public static void installDynaMedWithoutIndexes() throws Exception {
        installDynaMed("DELETE FROM module_index");
    }

    /** Installs the book, then changes its database by the statement. */
    private static void installDynaMed(String sql, Object... args) throws Exception {
        installDynaMed();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(MOBL.urlForInstalledComponents().getPath(),
                "DynaMed.component/database/sqlite.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    /** Writes the book's folder, DynaMed.component, into the given folder (an update server's). */
    public static void writeDynaMed(File parent) throws Exception {
        write(new File(parent, "DynaMed.component"), DYNAMED, TITLE, "44796E61", "Dyna");
    }

    private static void install(String folder, String id, String title, String creator, String host) throws Exception {
        write(new File(MOBL.urlForInstalledComponents().getPath(), folder), id, title, creator, host);
        BaseTargetFactory.getInstance().refreshComponentManagerComponents();
    }

    private static void write(File dir, String id, String title, String creator, String host) throws Exception {
        new File(dir, "database").mkdirs();
        Files.write(new File(dir, "Info.plist").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
                + "<key>PDAV-UniqueID</key><string>" + id + "</string>"
                + "<key>PDAV-ComponentType</key><integer>3</integer>"
                + "<key>PDAV-ComponentName</key><string>" + title + "</string>"
                + "<key>NSPrincipalClass</key><string>pelsaTra_2</string>"
                + "<key>vReader-Creator</key><string>" + creator + "</string>"
                + "<key>PDAV-URLHosts</key><array><string>" + host + "</string></array>"
                + "<key>CFBundleVersion</key><string>1.0</string>"
                + "<key>PDAV-MinimumVersion</key><integer>13</integer>"
                + "<key>PDAV-FlagSearchable</key><true/>"
                + "</dict></plist>").getBytes(StandardCharsets.UTF_8));

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "database/sqlite.db"), null);
        for (String table : SCHEMA) {
            db.execSQL(table);
        }
        db.execSQL("INSERT INTO book (formal_title, title, publisher, version) VALUES (?, ?, ?, ?)",
                new Object[] {title, title, "Zalnorix", "1.0"});
        db.execSQL("INSERT INTO module (module_id, name, icon) VALUES (1, ?, 0)", new Object[] {"Drugs"});
        db.execSQL("INSERT INTO module_index (module_id, index_id) VALUES (1, 1)");
        db.execSQL("INSERT INTO vindex (index_id, title, uses_docids, sorted, single_target, name) VALUES (1, ?, 1, 0, 1, ?)",
                new Object[] {INDEX, "topics"});
        document(db, 1, ASPIRIN, "Aspirin", "aspirin");
        document(db, 2, HEPARIN, "Heparin", "heparin");
        document(db, 3, DOSE, "Dose calculator", "dose");
        richtext(db, ASPIRIN, 0, "", ASPIRIN_HTML);
        richtext(db, ASPIRIN, 1, "See also", SEE_ALSO_HTML);
        richtext(db, HEPARIN, 0, "", HEPARIN_HTML);
        richtext(db, HEPARIN, 1, "Monitoring", MONITORING_HTML);
        db.execSQL("INSERT INTO calculator_document_formpage (document_id, formpage_id, title, data) VALUES (?, 1, ?, ?)",
                new Object[] {DOSE, "Dose", doseFormpage()});
        db.execSQL("INSERT INTO function_document (function_id, data) VALUES (1, ?)", new Object[] {doseFunction()});
        word(db, 1, "aspirin", ASPIRIN);
        word(db, 2, "platelet", ASPIRIN, HEPARIN);
        word(db, 3, "heparin", HEPARIN);
        db.close();
    }

    /** A document row and its index entry with that one target. */
    private static void document(SQLiteDatabase db, int entry, int id, String title, String docref) {
        db.execSQL("INSERT INTO document (document_id, title, ta, docref) VALUES (?, ?, 0, ?)", new Object[] {id, title, docref});
        db.execSQL("INSERT INTO index_entry (entry_id, index_id, title) VALUES (?, 1, ?)", new Object[] {entry, title});
        db.execSQL("INSERT INTO index_entry_target (entry_id, document_id) VALUES (?, ?)", new Object[] {entry, id});
    }

    /** One section; its HTML ends with a 0 byte, XORed with the document's key, high byte first. */
    private static void richtext(SQLiteDatabase db, int id, int section, String title, String html) {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        byte[] content = new byte[text.length + 1];
        int key = id ^ 0x2b212b35;
        for (int i = 0; i < content.length; i++) {
            int b = i < text.length ? text[i] : 0;
            content[i] = (byte) (b ^ (key >> (8 * (3 - i % 4))));
        }
        db.execSQL("INSERT INTO richtext_document_section (document_id, section_id, title, min, max, content)"
                + " VALUES (?, ?, ?, 0, 0, ?)", new Object[] {id, section, title, content});
    }

    private static void word(SQLiteDatabase db, int wordId, String word, int... documents) {
        db.execSQL("INSERT INTO concordance_wordmap (word, word_id) VALUES (?, ?)", new Object[] {word, wordId});
        for (int document : documents) {
            db.execSQL("INSERT INTO concordance_docmap (word_id, document_id, title_weight, index_weight, body_weight)"
                    + " VALUES (?, ?, 0, 0, 1)", new Object[] {wordId, document});
        }
    }

    /**
     * One form page: two edit boxes (weight, dose per kg), each on its own line, the given
     * controls, then an output box running function 1 on the edit boxes. Little-endian: control
     * count, offsets, then the controls.
     */
    private static byte[] doseFormpage(byte[]... between) {
        List<byte[]> controls = new ArrayList<byte[]>();
        controls.add(control(1, 1, "Weight (kg)", new byte[0]));
        controls.add(control(1, 1, "Dose (mg/kg)", new byte[0]));
        controls.addAll(List.of(between));
        // height 1, function 1, two number parameters (type 0, page 0, control n, property 0)
        controls.add(control(8, 1, "Dose (mg)", le(15).put((byte) 1).putInt(1).putShort((short) 2)
                .put(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}).array()));
        ByteBuffer header = le(2 + 2 * controls.size()).putShort((short) controls.size());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (byte[] control : controls) {
            header.putShort((short) (header.capacity() + page.size()));
            page.writeBytes(control);
        }
        return ByteBuffer.allocate(header.capacity() + page.size()).put(header.array()).put(page.toByteArray()).array();
    }

    /** type, flags, width 100%, left label 50%, right label 0%, left label, right label, data */
    private static byte[] control(int type, int flags, String label, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(le(8).put((byte) type).putInt(flags).put((byte) 100).put((byte) 50).put((byte) 0).array());
        out.writeBytes(label.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(new byte[] {0, 0});
        out.writeBytes(data);
        return out.toByteArray();
    }

    /**
     * numtostr(ersround(param0 * param1), 0 decimals, not fixed): nodes are op, aux, u16 length,
     * payload. ersround rounds to a step by size (1 from 20 to 100, 10 from 200 to 1000), an exact
     * half to the even step.
     */
    private static byte[] doseFunction() {
        return le(36).put(new byte[] {(byte) 0xa5, 0, 36, 0})
                .put(new byte[] {0x17, 0, 16, 0})
                .put(new byte[] {0x06, 0, 12, 0, 0x01, 0, 4, 0, 0x01, 1, 4, 0})
                .put(new byte[] {0x00, 0, 12, 0}).putDouble(0)
                .put(new byte[] {0x50, 0, 4, 0}).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
