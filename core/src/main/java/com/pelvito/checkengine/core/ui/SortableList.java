package com.pelvito.checkengine.core.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A list of rows with named sort orders and a search query, independent of any table widget.
 *
 * <p>The first sort order added is the default. The class has no opinion on order itself; it uses
 * whichever comparator it is handed.</p>
 */
public final class SortableList<T> {

    private final List<T> rows;
    private final Function<T, String> searchText;
    private final Map<String, Comparator<T>> sorts = new LinkedHashMap<>();
    private String sort;
    private String query = "";

    public SortableList(List<T> rows, Function<T, String> searchText) {
        // The rows are fixed at construction. Later changes to the caller's list aren't seen, and
        // a null row throws.
        this.rows = List.copyOf(rows);
        this.searchText = searchText;
    }

    public SortableList<T> sortBy(String name, Comparator<T> order) {
        sorts.put(name, order);
        // Only the first name added becomes the default. Adding an existing name again replaces
        // its comparator but keeps its place in the list.
        if (sort == null) sort = name;
        return this;
    }

    public List<String> sortNames() {
        return List.copyOf(sorts.keySet());
    }

    public String sort() {
        return sort;
    }

    public void sort(String name) {
        // An unknown name leaves the sort unchanged.
        if (sorts.containsKey(name)) sort = name;
    }

    public String query() {
        return query;
    }

    public void query(String text) {
        query = text == null ? "" : text.strip();
    }

    /**
     * AND, not OR: every word of the query must appear in a row's search text, so each added word
     * narrows the list.
     */
    public List<T> view() {
        // "iron  ore" splits into "iron" and "ore". An empty query splits to one empty word, which
        // is skipped, so every row shows.
        String[] words = query.toLowerCase(Locale.ROOT).split(" +");
        List<T> out = new ArrayList<>();
        for (T row : rows) {
            String text = searchText.apply(row).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.contains(w)) all = false;
            }
            if (all) out.add(row);
        }
        // With no sort orders added, rows keep their construction order.
        if (sort != null) out.sort(sorts.get(sort));
        return out;
    }

    public int size() {
        return rows.size();
    }
}
