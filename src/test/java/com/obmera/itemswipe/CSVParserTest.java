/*
 * Unit tests for CSVParser fed from in-memory UTF-8 strings. They cover quoting and empty cells,
 * filters that report absolute ids across two appended data sets, and favorites saved to a
 * temporary file.
 */
package com.obmera.itemswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CSVParserTest {

    /**
     * TemporaryFolder gives each test an empty directory, so a favorites file never survives from
     * an earlier run.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each CSV string is parsed in turn into one parser, so the records of later strings follow
     * those of earlier ones.
     */
    private static CSVParser parse(String... csvs) {
        CSVParser parser = new CSVParser();
        for (String csv : csvs)
            parser.parse(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    /**
     * The header ends in \r\n, and the \r is dropped. Row 1 has doubled quotes and a quoted
     * newline, row 2 ends in two empty cells, and row 3 has no trailing newline, so it is kept
     * only by the final flush after the read loop.
     */
    private static final String DATA = "Category,Item,Comment,Year\r\n"
            + "Comedy,\"Say \"\"Cheese\"\", please\",\"two\nlines\",1920\r\n"
            + "Sci/Fi,Moon,,\n"
            + "Horror,Night,a COMEDY of errors,1930";

    @Test
    public void quotedFieldsAndEmptyCells() {
        CSVParser parser = parse(DATA);
        // Three records are made; the quoted newline in row 1 does not start a new row.
        assertEquals(3, parser.getSize());
        assertEquals("Say \"Cheese\", please", parser.getRecord(0).get("Item"));
        assertEquals("two\nlines", parser.getRecord(0).get("Comment"));
        assertEquals("1920", parser.getRecord(0).get("Year"));
        // The empty Comment and Year cells of "Sci/Fi,Moon,," are left out of the map, so get
        // returns null.
        assertNull(parser.getRecord(1).get("Comment"));
        assertNull(parser.getRecord(1).get("Year"));
        assertEquals("1930", parser.getRecord(2).get("Year"));
    }

    @Test
    public void filtersKeepAbsoluteIds() {
        // The second CSV adds a fourth record at absolute id 3 with only Category and Item.
        CSVParser parser = parse(DATA, "Category,Item\nComedy,Pack\n");
        assertEquals(4, parser.getSize());

        // Comedy matches ids 0 and 3, so filter position 1 translates to absolute id 3.
        parser.filterByHeader("Category", "Comedy");
        assertEquals(2, parser.getSize());
        assertEquals(3, parser.translateToAbsoluteID(1));
        assertEquals("Pack", parser.getRecord(1).get("Item"));

        parser.unfilter();
        // "comedy" matches the Category cells of ids 0 and 3 and the Comment "a COMEDY of errors"
        // of id 2, so 3 records are kept and position 1 is id 2.
        parser.filterBySearch("comedy");
        assertEquals(3, parser.getSize());
        assertEquals(2, parser.translateToAbsoluteID(1));

        parser.unfilter();
        // No record contains the term, so the filter is empty until unfilter restores all 4
        // records.
        parser.filterBySearch("nothing");
        assertTrue(parser.isEmpty());
        parser.unfilter();
        assertEquals(4, parser.getSize());
    }

    @Test
    public void favoritesByAbsoluteIdAndTheirFile() throws Exception {
        CSVParser parser = parse(DATA);
        String path = new File(folder.getRoot(), "favorites.txt").getPath();
        // The file does not exist yet, so loading leaves the favorites empty.
        parser.loadFavorites(path);
        parser.filterFavorites();
        assertTrue(parser.isEmpty());

        parser.unfilter();
        // Adding 2 and 0 and then removing 0 leaves only id 2, the Night record.
        parser.addFavorite(2);
        parser.addFavorite(0);
        parser.removeFavorite(0);
        assertFalse(parser.isFavorite(0));
        parser.filterFavorites();
        assertEquals(1, parser.getSize());
        assertEquals("Night", parser.getRecord(0).get("Item"));
        parser.saveFavorites(path);
        // The save writes one id per line, giving exactly "2\n".
        assertEquals("2\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        CSVParser next = parse(DATA);
        next.loadFavorites(path);
        assertTrue(next.isFavorite(2));
        // In a new parser, the Horror filter keeps only id 2, and it survives the favorites filter
        // because the loaded file marked it.
        next.filterByHeader("Category", "Horror");
        next.filterFavorites();
        assertEquals(2, next.translateToAbsoluteID(0));
    }
}
