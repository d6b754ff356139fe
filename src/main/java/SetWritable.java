/*
 * Serializes an itemset as its word count followed by each Text in sorted order, and orders
 * itemsets word by word, so that Hadoop can sort, group and ship them as keys.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

// an itemset: its words kept sorted, so that equal sets compare equal whatever order they were added in
public class SetWritable implements WritableComparable<SetWritable> {
    private TreeSet<Text> words = new TreeSet<Text>();

    public void add(Text word) {
        words.add(word);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The count goes first so readFields knows how many Texts follow.
        out.writeInt(words.size());
        for (Text word : words) {
            word.write(out);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // Cleared first, since a reused instance would otherwise keep the previous record's words.
        words.clear();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // A fresh Text per word, because the TreeSet keeps the object itself, not a copy of
            // its bytes.
            Text word = new Text();
            word.readFields(in);
            words.add(word);
        }
    }

    @Override
    public int compareTo(SetWritable other) {
        Iterator<Text> mine = words.iterator();
        Iterator<Text> theirs = other.words.iterator();
        while (mine.hasNext() && theirs.hasNext()) {
            int c = mine.next().compareTo(theirs.next());
            if (c != 0) {
                return c;
            }
        }
        // Reached only when one set is a prefix of the other: [bread] against [bread, milk] ties
        // on bread, then 1 < 2 puts the shorter set first.
        return Integer.compare(words.size(), other.words.size());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SetWritable && words.equals(((SetWritable) other).words);
    }

    @Override
    public int hashCode() {
        // Equal sets give equal hashes, matching equals.
        return words.hashCode();
    }

    @Override
    public String toString() {
        return words.toString();
    }
}
