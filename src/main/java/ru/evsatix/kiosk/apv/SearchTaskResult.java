/*
 * Keeps one process-wide set of search hits: for each page number, the array of rectangles matched
 * on it, held in a TreeMap so pages stay in ascending order. get() creates the holder on first use
 * and set() swaps it out, and set(null) makes the next get() start a fresh, empty one. The next
 * and previous methods step between hit pages through higherKey and lowerKey.
 */
package ru.evsatix.kiosk.apv;

import android.graphics.RectF;

import java.util.Map;
import java.util.TreeMap;

// This class sets up a singleton to statically hold search results
public class SearchTaskResult {
    private static SearchTaskResult singleton = null;

    private TreeMap<Integer, RectF[]> mapPageBoxes;

    private SearchTaskResult() {
        mapPageBoxes = new TreeMap<>();
    }

    public static SearchTaskResult get() {
        if (singleton == null) {
            singleton = new SearchTaskResult();
        }
        return singleton;
    }

    public static void set(SearchTaskResult t) {
        singleton = t;
    }

    public void addResult(int page, RectF[] pageBoxes) {
        mapPageBoxes.put(page, pageBoxes);
    }

    public void clearResults() {
        mapPageBoxes.clear();
    }

    public Map<Integer, RectF[]> getResults() {
        return mapPageBoxes;
    }

    public int countResultPages() {
        return mapPageBoxes.size();
    }

    public boolean pageHasResults(int p) {
        return mapPageBoxes.containsKey(p) && mapPageBoxes.get(p).length > 0;
    }

    public RectF[] getSearchBoxesForPage(int page) {
        return mapPageBoxes.get(page);
    }

    public boolean isEmpty() {
        return mapPageBoxes.isEmpty();
    }

    public boolean hasNext(int page) {
        return mapPageBoxes.higherKey(page) != null;
    }

    public boolean hasPrev(int page) {
        return mapPageBoxes.lowerKey(page) != null;
    }

    /**
     * Call hasNext first: with no higher page the null key fails to unbox and throws
     * NullPointerException, and the same holds for getPrevResultPage.
     */
    public int getNextResultPage(int page) {
        return mapPageBoxes.higherKey(page);
    }

    public int getPrevResultPage(int page) {
        return mapPageBoxes.lowerKey(page);
    }

    /**
     * Counts the hit pages strictly below key, giving a zero-based position, e.g. pages {2, 5, 9}
     * and key 5 give 1.
     */
    public int getPosOfKey(int key) {
        return mapPageBoxes.headMap(key).size();
    }
}
