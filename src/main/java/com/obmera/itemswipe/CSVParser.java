package com.obmera.itemswipe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Holds the records of one or more CSV data sets, a filter over them and the favorites.
 * A record maps a column name of the header row to its cell; empty cells are left out.
 * Positions passed to getRecord are in the current filter, favorites use absolute ids.
 */
public class CSVParser {

    private final List<Map<String, String>> records = new ArrayList<>();
    private List<Integer> filter = new ArrayList<>();
    private final TreeSet<Integer> favorites = new TreeSet<>();

    /**
     * Appends the records of a UTF-8 CSV whose first row names the columns, and shows all records.
     */
    public void parse(InputStream inputStream) {
        List<List<String>> rows = new ArrayList<>();
        try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            List<String> row = new ArrayList<>();
            StringBuilder field = new StringBuilder();
            boolean quoted = false;
            int c;
            while ((c = reader.read()) != -1) {
                if (quoted) {
                    if (c != '"') {
                        field.append((char) c);
                    } else {
                        reader.mark(1);
                        if (reader.read() == '"') {
                            field.append('"');
                        } else {
                            reader.reset();
                            quoted = false;
                        }
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == ',') {
                    row.add(field.toString());
                    field.setLength(0);
                } else if (c == '\n') {
                    row.add(field.toString());
                    field.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                } else if (c != '\r' && c != '\uFEFF') {
                    field.append((char) c);
                }
            }
            if (field.length() > 0 || !row.isEmpty()) {
                row.add(field.toString());
                rows.add(row);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (rows.isEmpty())
            return;
        List<String> header = rows.get(0);
        for (List<String> row : rows.subList(1, rows.size())) {
            Map<String, String> record = new HashMap<>();
            for (int i = 0; i < row.size() && i < header.size(); i++) {
                if (!row.get(i).isEmpty())
                    record.put(header.get(i), row.get(i));
            }
            if (!record.isEmpty())
                records.add(record);
        }
        unfilter();
    }

    public Map<String, String> getRecord(int position) {
        return records.get(filter.get(position));
    }

    public int getSize() {
        return filter.size();
    }

    public boolean isEmpty() {
        return filter.isEmpty();
    }

    public int translateToAbsoluteID(int position) {
        return filter.get(position);
    }

    /** The positions of the current filter; the filter methods replace this list and never change it. */
    public List<Integer> getFilter() {
        return filter;
    }

    public void setFilter(List<Integer> filter) {
        this.filter = filter;
    }

    public void unfilter() {
        filter = new ArrayList<>();
        for (int i = 0; i < records.size(); i++)
            filter.add(i);
    }

    /** Keeps the records of the current filter whose column equals value. */
    public void filterByHeader(String column, String value) {
        List<Integer> kept = new ArrayList<>();
        for (int id : filter) {
            if (value != null && value.equals(records.get(id).get(column)))
                kept.add(id);
        }
        filter = kept;
    }

    /** Keeps the records of the current filter whose Item, Category or Comment holds term, in any case. */
    public void filterBySearch(String term) {
        String lowerTerm = term.toLowerCase(Locale.ROOT);
        List<Integer> kept = new ArrayList<>();
        for (int id : filter) {
            Map<String, String> record = records.get(id);
            for (String column : new String[]{"Item", "Category", "Comment"}) {
                String cell = record.get(column);
                if (cell != null && cell.toLowerCase(Locale.ROOT).contains(lowerTerm)) {
                    kept.add(id);
                    break;
                }
            }
        }
        filter = kept;
    }

    /** Keeps the favorites of the current filter. */
    public void filterFavorites() {
        List<Integer> kept = new ArrayList<>();
        for (int id : filter) {
            if (favorites.contains(id))
                kept.add(id);
        }
        filter = kept;
    }

    public boolean isFavorite(int absoluteId) {
        return favorites.contains(absoluteId);
    }

    public void addFavorite(int absoluteId) {
        favorites.add(absoluteId);
    }

    public void removeFavorite(int absoluteId) {
        favorites.remove(absoluteId);
    }

    /** Reads one absolute id a line; a missing file means no favorites. */
    public void loadFavorites(String path) {
        if (!new File(path).exists())
            return;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty())
                    favorites.add(Integer.parseInt(line.trim()));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveFavorites(String path) {
        try (FileWriter writer = new FileWriter(path)) {
            for (int id : favorites)
                writer.write(id + "\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
