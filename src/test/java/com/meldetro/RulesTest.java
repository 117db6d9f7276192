/*
 * Checks the parsing and matching rules the jobs use by calling the utility classes directly.
 * Before each test the base folder is set to the app files folder, and a small CSV is written and
 * loaded as source "rules", which can also be reached by the key "m_R". The file starts with a
 * byte order mark and quotes a field that holds a comma. One row has an empty first column and is
 * dropped, leaving the three rows that the CSV and filter tests count on.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldetro.font.util.FontConverter;
import com.meldetro.react.service.CustomTextDelegate;
import com.meldetro.serices.datasource.FilteredDataSource;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.FreshProcess;
import com.meldetro.utils.datasource.CsvUtilsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on: CSV rows, filters, tokens and dates, file types, zips, fonts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    File csv;

    @Before
    public void loadCsv() throws Exception {
        FreshProcess.reset();
        AppProperties.setBaseFolder(RuntimeEnvironment.getApplication().getFilesDir());
        AppProperties.init();
        csv = new File(AppProperties.getBaseFolder(), "rules.csv");
        Files.writeString(csv.toPath(), "\uFEFFId,Name,Kind\n1,\"Tea, masala\",drink\n,skipped,x\n2,Vada,snack\n3,Cola,drink\n");
        CsvUtilsManager.loadCsvData("csv", "m", "R", "rules", csv.getPath(), true);
    }

    @Test
    public void csvRowsAreParsedAndPickedRoundRobinPerSuffix() {
        assertEquals(Arrays.asList("1", "Tea, masala", "drink"), CsvUtilsManager.getRowDataByRowIndex("m_R", 0));
        assertEquals(3, CsvUtilsManager.dataSources.get("rules").size());
        // Column lookup ignores header case, and an unknown column gives "" rather than null.
        // Index 1 is Vada because the row with the empty Id was dropped.
        assertEquals("Vada", CsvUtilsManager.getColumnValue("m_R", CsvUtilsManager.getRowDataByRowIndex("rules", 1), "NAME"));
        assertEquals("", CsvUtilsManager.getColumnValue("m_R", CsvUtilsManager.getRowDataByRowIndex("rules", 1), "price"));
        // An index past the last row gives null.
        assertNull(CsvUtilsManager.getRowDataByRowIndex("rules", 3));
        // Each new suffix takes the next row and keeps it. So a, b, a, c, d give rows 1, 2, 1, 3,
        // and then 1 again after wrapping past the third row.
        assertEquals("1", CsvUtilsManager.getNextSequentialRow("m_R", "a").get(0));
        assertEquals("2", CsvUtilsManager.getNextSequentialRow("m_R", "b").get(0));
        assertEquals("1", CsvUtilsManager.getNextSequentialRow("m_R", "a").get(0));
        assertEquals("3", CsvUtilsManager.getNextSequentialRow("m_R", "c").get(0));
        assertEquals("1", CsvUtilsManager.getNextSequentialRow("m_R", "d").get(0));
        assertNull(CsvUtilsManager.getNextSequentialRow("unknown", "a"));
    }

    @Test
    public void filterConditionsSelectRows() {
        // The filtered rows are stored under the third argument. IN, NOT IN, = and != are
        // accepted, and column names match regardless of case.
        assertTrue(FilteredDataSource.filteredLoadCsvData("m", "F1", "in", "rules", "Kind IN ('drink')", true));
        assertEquals(2, CsvUtilsManager.dataSources.get("in").size());
        assertTrue(FilteredDataSource.filteredLoadCsvData("m", "F2", "notin", "rules", "kind NOT IN ('drink', 'x')", true));
        assertEquals("Vada", CsvUtilsManager.dataSources.get("notin").get(0).get(1));
        assertTrue(FilteredDataSource.filteredLoadCsvData("m", "F3", "eq", "rules", "name = 'Cola'", true));
        assertEquals(1, CsvUtilsManager.dataSources.get("eq").size());
        assertTrue(FilteredDataSource.filteredLoadCsvData("m", "F4", "neq", "rules", "name != 'Cola'", true));
        assertEquals(2, CsvUtilsManager.dataSources.get("neq").size());
        // An unknown column, an unsupported operator and a missing parent source each return
        // false.
        assertFalse(FilteredDataSource.filteredLoadCsvData("m", "F5", "bad", "rules", "price = '1'", true));
        assertFalse(FilteredDataSource.filteredLoadCsvData("m", "F6", "bad", "rules", "kind LIKE drink", true));
        assertFalse(FilteredDataSource.filteredLoadCsvData("m", "F7", "bad", "missing", "kind = 'x'", true));
    }

    @Test
    public void tokensAndDatesResolve() {
        // mediaID is static and is set before the delegate is built. A null first argument and an
        // empty map serve for these tokens.
        CustomTextDelegate.mediaID = "/media/m";
        CustomTextDelegate delegate = new CustomTextDelegate(null, new HashMap<>());
        assertEquals("", delegate.getText("{S(R,1,price)}"));
        // ELAPSED_TITLE picks the second of its three titles for a range wholly in the future and
        // the third for a range wholly in the past.
        assertEquals("Soon", delegate.getText("{DATE(ELAPSED_TITLE,2099-01-01,2099-02-01,On now,Soon,Over)}"));
        assertEquals("Over", delegate.getText("{DATE(ELAPSED_TITLE,2000-01-01,2000-02-01,On now,Soon,Over)}"));
        // Unparseable dates, unknown DATE kinds and empty text all resolve to an empty string.
        assertEquals("", delegate.getText("{DATE(ELAPSED,not a date)}"));
        assertEquals("", delegate.getText("{DATE(NOPE)}"));
        assertEquals("", delegate.getText(""));
    }

    @Test
    public void fileTypesAreDetectedFromSignaturesAndNames() {
        // Each signature is padded with zeros to 16 bytes by Arrays.copyOf, so detection sees a
        // full-length header.
        assertEquals("png", AppUtil.getFileType(Arrays.copyOf(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 16)));
        assertEquals("zip", AppUtil.getFileType(Arrays.copyOf(new byte[]{'P', 'K', 3, 4, 0, 0, 0, 0}, 16)));
        assertEquals("mp4", AppUtil.getFileType(Arrays.copyOf(new byte[]{0, 0, 0, 0x20, 'f', 't', 'y', 'p'}, 16)));
        assertEquals("gif", AppUtil.getFileType("GIF89a..........".getBytes()));
        assertEquals("flv", AppUtil.getFileType(Arrays.copyOf(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0}, 16)));
        assertNull(AppUtil.getFileType("hello world, not media".getBytes()));
        // A name without a dot falls back to mp4, and the last part of a dotted name is
        // lowercased.
        assertEquals("mp4", AppUtil.getFileExtension("video"));
        assertEquals("json", AppUtil.getFileExtension("a.b.JSON"));
    }

    @Test
    public void zipExtractionSkipsEntriesOutsideItsFolder() throws Exception {
        File zip = new File(AppProperties.getBaseFolder(), "plugin.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry holds its own name as content. If it were extracted, "../escaped.txt"
            // would land directly in the base folder.
            for (String name : new String[]{"config.json", "../escaped.txt", "img/a.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        // With true, the zip is removed after extraction, as the last check shows.
        String folder = AppUtil.uncompressZip(zip.getPath(), true);
        assertTrue(new File(folder, "config.json").isFile());
        assertTrue(new File(folder, "img/a.png").isFile());
        assertFalse(new File(AppProperties.getBaseFolder(), "escaped.txt").exists());
        assertFalse(zip.exists());
    }

    @Test
    public void fontConverterPrefersTwoCharacterMatches() {
        Map<String, String> map = new HashMap<>();
        map.put("ab", "X");
        map.put("a", "1");
        map.put("b", "2");
        // With the space removed the input is "abacb". "ab" gives X; then "a" followed by "c" has
        // no pair and gives 1; "c" is unmapped and stays; and "b" gives 2.
        assertEquals("X1c2", FontConverter.convert("abac b".replace(" ", ""), map));
        // Null input returns an empty string.
        assertEquals("", FontConverter.convert(null, map));
    }
}
