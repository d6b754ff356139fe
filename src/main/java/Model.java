import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Model {
    FrequentItems frequentItems = new FrequentItems();
    // frequent tuples of each cardinality from 2 up: index 0 holds the pairs
    List<NTuples> frequentTuples = new ArrayList<NTuples>();

    // whether the word at position pos of frequentItems.frequents stands in a frequent tuple of cardinality - 1
    public boolean searchIfWordExistsInPreviousTuple(int pos, int cardinality) {
        int word = frequentItems.frequents.get(pos);
        // Index 0 holds pairs, so cardinality c - 1 sits at c - 3. For example, cardinality 4
        // scans index 1, the triples. Cardinality must be at least 3.
        for (Set<Integer> tuple : frequentTuples.get(cardinality - 3).tuples) {
            if (tuple.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
