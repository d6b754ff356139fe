/*
 * Enumerates each k-element subset of words by recursive backtracking and tallies it into the
 * NTuples, either adding it with count 1 or incrementing an equal stored set.
 */
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KPowerSet {

    // count every k-element subset of words into tuples
    public static void combinations(int k, List<Integer> words, NTuples tuples) {
        combinations(k, words, 0, new HashSet<Integer>(), tuples);
    }

    private static void combinations(int k, List<Integer> words, int start, Set<Integer> chosen, NTuples tuples) {
        if (chosen.size() == k) {
            // indexOf compares by Set equality, so the same subset found in another word list hits
            // the same entry whatever its order.
            int pos = tuples.tuples.indexOf(chosen);
            if (pos != -1) {
                tuples.frequencies.set(pos, tuples.frequencies.get(pos) + 1);
            } else {
                // Copied because chosen keeps changing as the recursion backtracks.
                tuples.tuples.add(new HashSet<Integer>(chosen));
                tuples.frequencies.add(1);
            }
            return;
        }
        for (int i = start; i < words.size(); i++) {
            chosen.add(words.get(i));
            combinations(k, words, i + 1, chosen, tuples);
            chosen.remove(words.get(i));
        }
    }
}
