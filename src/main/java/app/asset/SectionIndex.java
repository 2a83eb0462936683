/*
 * Groups entry positions into 28 buckets by the first character of their key. build() then turns
 * the buckets into one flat row list: for each non-empty bucket in order, a header row followed by
 * that bucket's positions in the order they were added. The built lists stay null until build()
 * runs, and clear() empties the buckets and sets them to null again, so all entries must be added
 * and build() called before any lookup.
 */
package app.asset;

import java.util.ArrayList;
import java.util.HashSet;

public class SectionIndex {
    private ArrayList<Integer>[] buckets;
    private ArrayList<Section> sections;
    private HashSet<Integer> sectionStarts;
    private ArrayList<Integer> positions;

    public SectionIndex() {
        // 28 buckets: one for digits, 26 for letters and one for any other character.
        buckets = new ArrayList[28];
        clear();
    }

    public void addEntry(int position, String key) {
        int index = bucketOf(key);
        // Duplicate positions are not filtered and would show up twice.
        buckets[index].add(position);
    }

    public int getSize() {
        return positions.size();
    }

    public int getPosition(int i) {
        return positions.get(i);
    }

    public boolean isSectionHeader(int i) {
        return sectionStarts.contains(i);
    }

    public int getSectionCount() {
        return sections.size();
    }

    public void clear() {
        sections = null;
        sectionStarts = null;
        positions = null;
        for (int i = 0; i < 28; i++) {
            buckets[i] = new ArrayList<Integer>();
        }
    }

    // 0 for digits, 1-26 for letters (umlauts go to their base letter), 27 for anything else.
    protected int bucketOf(String item) {
        int index = 27;
        // An empty key throws StringIndexOutOfBoundsException; "Öl" goes to bucket 15, the same as
        // "O".
        char c = item.charAt(0);
        if (c >= '0' && c <= '9') {
            index = 0;
        } else if (c >= 'A' && c <= 'Z') {
            // For example 'C' gives 3, with bucket 1 for 'A'.
            index = c - 'A' + 1;
        } else if (c >= 'a' && c <= 'z') {
            index = c - 'a' + 1;
        }else if(c == 'Ä' || c == 'ä') {
            index = 1;
        }else if(c == 'Ö' || c == 'ö') {
            index = 15;
        }else if(c == 'Ü' || c == 'ü') {
            index = 21;
        }
        return index;
    }

    public int getSectionStart(int sectionIndex) {
        return sections.get(sectionIndex).position;
    }

    public String getSectionTitle(int sectionIndex) {
        int i = sections.get(sectionIndex).letter;
        // The bucket number indexes this string, so bucket 0 is titled "#" and bucket 27 "?".
        return "#ABCDEFGHIJKLMNOPQRSTUVWXYZ?".substring(i, i + 1);
    }

    // Header rows hold their section index, the other rows hold cursor positions.
    public void build() {
        sections = new ArrayList<Section>();
        sectionStarts = new HashSet<Integer>();
        positions = new ArrayList<Integer>();

        for (int i = 0; i < 28; i++) {
            if (buckets[i].size() > 0) {
                Section current = new Section();
                current.letter = i;
                current.sectionIndex = sections.size();
                // Example: bucket 1 holds [0, 2] and bucket 3 holds [1]; positions becomes [0, 0,
                // 2, 1, 1], with headers at rows 0 and 3 holding section numbers 0 and 1.
                current.position = positions.size();

                sections.add(current);
                sectionStarts.add(positions.size());
                positions.add(sections.size() - 1);

                positions.addAll(buckets[i]);
            }
        }
    }

    /**
     * letter is the bucket number and position is the row of the section's header in positions.
     */
    class Section {
        int letter;
        int sectionIndex;
        int position; 
    }
}
