/*
 * Builds a small two-file corpus in a temporary folder and runs Frequents.main once for the whole
 * class, passing the input directory and then the first and second output directories. From the
 * first output it keeps only the itemset column, and from the second it keeps itemset to count.
 * The tests then check that job one lists each itemset once and drops rare words, and that job two
 * totals counts across both files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrequentsTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    static List<String> out1 = new ArrayList<String>();
    static Map<String, Integer> out2 = new HashMap<String, Integer>();

    // two input files, so two splits; "zebra" occurs once, on the first line, before every frequent word
    @BeforeClass
    public static void runBothJobs() throws Exception {
        File input = folder.newFolder("input");
        // a.txt holds 201 lines: one zebra line, 100 bread milk butter lines and 100 apples,
        // bananas lines.
        Files.writeString(new File(input, "a.txt").toPath(),
                "zebra\n" + "bread milk butter\n".repeat(100) + "apples, bananas\n".repeat(100));
        Files.writeString(new File(input, "b.txt").toPath(),
                "bread and milk\n".repeat(150) + "apple banana cherry\n".repeat(60));
        String dir = folder.getRoot().getPath();
        Frequents.main(new String[] {input.getPath(), dir + "/out1", dir + "/out2"});
        // Only part-r-00000 is read, so every result is expected in that single reducer file.
        for (String line : Files.readAllLines(new File(dir, "out1/part-r-00000").toPath())) {
            out1.add(line.split("\t")[0]);
        }
        for (String line : Files.readAllLines(new File(dir, "out2/part-r-00000").toPath())) {
            out2.put(line.split("\t")[0], Integer.parseInt(line.split("\t")[1]));
        }
    }

    @Test
    public void job1WritesEachItemsetFrequentInASplitOnce() {
        // A distinct count equal to the size means no itemset line appears twice.
        assertEquals(out1.size(), out1.stream().distinct().count());
        assertTrue(out1.contains("[bread, butter, milk]"));
        // This itemset comes only from the 60 lines in b.txt.
        assertTrue(out1.contains("[apple, banana, cherry]"));
        assertTrue(out1.contains("[bread, milk]"));
        assertFalse(out1.toString().contains("zebra"));
    }

    @Test
    public void job2CountsEachItemsetOverAllLines() {
        // 250 = 100 bread milk butter lines in a.txt + 150 bread and milk lines in b.txt.
        assertEquals(Integer.valueOf(250), out2.get("[bread, milk]"));
        assertEquals(Integer.valueOf(100), out2.get("[bread, butter, milk]"));
        // 160 = 60 apple banana cherry lines + 100 apples, bananas lines, so the test expects the
        // comma and the plural forms to count as apple and banana.
        assertEquals(Integer.valueOf(160), out2.get("[apple, banana]"));
        assertEquals(Integer.valueOf(60), out2.get("[apple, banana, cherry]"));
    }
}
