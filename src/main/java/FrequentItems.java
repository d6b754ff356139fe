import java.util.ArrayList;
import java.util.List;

// frequent single words: their positions in atomicItems and their frequencies
public class FrequentItems {
    /**
     * frequencies.get(i) is the count of the word at frequents.get(i), so both lists must grow
     * together.
     */
    List<Integer> frequents = new ArrayList<Integer>();
    List<Integer> frequencies = new ArrayList<Integer>();
}
