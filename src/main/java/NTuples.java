import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// itemsets of one cardinality, each with its frequency at the same index
public class NTuples {
    /**
     * tuples.get(i) is counted by frequencies.get(i). Add to both lists or to neither.
     */
    List<Set<Integer>> tuples = new ArrayList<Set<Integer>>();
    List<Integer> frequencies = new ArrayList<Integer>();
}
