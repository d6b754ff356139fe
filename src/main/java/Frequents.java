/*
 * Finds frequent word sets in two MapReduce passes. Each text line is a basket of distinct words:
 * lowercased, stripped of stop words, and with one trailing 's' removed. The first job's
 * FirstMapper mines each input split locally: it counts single words, keeps those above a
 * percentage-of-lines threshold, and then grows candidate pairs, triples and larger sets level by
 * level through Model and KPowerSet until a level yields nothing. FirstReducer keeps one record
 * per distinct set, and the driver flattens that output into one string passed in the
 * configuration as "result". The second job's SecondMapper checks every candidate against each
 * input line, and SecondReducer counts the lines that contain it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Frequents {
    
    
    /**
     * Emits each locally frequent word set with a count: singles and pairs carry their local line
     * count, and larger sets carry 1.
     */
    public static class FirstMapper extends Mapper<LongWritable, Text, SetWritable, IntWritable> {
        /**
         * atomicItems and atomicFrequencies are parallel lists indexed by word id. They are
         * fields, so they keep growing across every map call on this instance, while model is
         * replaced at the start of each call.
         */
        List<String> atomicItems = new ArrayList<String>();
        List<Integer> atomicFrequencies = new ArrayList<Integer>();
        Model model;
        
        @Override
        public void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            // getStrings splits the comma-separated list set by main. Stop words are compared
            // before the trailing 's' is removed.
            List<String> stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
            model = new Model();
            List <Set<Integer>> atomicLineNum = new ArrayList<Set<Integer>>();
            // The support threshold is a percentage of lines, and main sets it to 1.
            int s = Integer.parseInt(context.getConfiguration().get("threshold")); //support threshold
            // The whole value is split into lines, each one basket, so support is measured against
            // the line count of this value only.
            String[] lines = value.toString().split("\n");
            int lineCount = lines.length;
            
            for (int i = 0; i < lineCount; i++) {
                // Fills atomicItems, atomicFrequencies and atomicLineNum, where entry i of
                // atomicLineNum holds the word ids of line i.
                processWordsOfOneBasket(context, i, lines[i], atomicLineNum, stopWords);
            }
            
            int fraction = 1;
            // With 250 lines and s = 1, the cut-off is 1 * 1 * 250 / 100 = 2 by integer division,
            // so a word must appear in at least 2 lines. Below 100 lines it drops to 0 and every
            // word passes.
            firstFilter(fraction, s, lineCount);
            
            int length = model.frequentItems.frequents.size();
            for (int i = 0; i < length; i++) {
                SetWritable aSet = new SetWritable();
                // frequents holds word ids, which index atomicItems and atomicFrequencies.
                aSet.add(new Text(atomicItems.get(model.frequentItems.frequents.get(i))));
                context.write(aSet, new IntWritable(atomicFrequencies.get(model.frequentItems.frequents.get(i))));
            }
            
            NTuples nonFilteredTuples = new NTuples();
            NTuples filteredTuples = new NTuples();
            
            // This equals lineCount, since processWordsOfOneBasket adds exactly one set per line.
            int numberOfLines = atomicLineNum.size();
            
            boolean foundFrequentTuples = false;
            for (int i = 0; i < numberOfLines; i++) {
                // Pairs are built only from words that passed the first filter, because every
                // subset of a frequent set must itself be frequent.
                getPairsOfLine(atomicLineNum.get(i), nonFilteredTuples, model);
            }
            // Returns true when at least one pair reaches the threshold, which starts the loop for
            // larger sets; an empty candidate list gives false.
            foundFrequentTuples = multipleFilter(filteredTuples, nonFilteredTuples, fraction, s, numberOfLines);
            
            int tuplesSize = filteredTuples.tuples.size();
            for (int i = 0; i < tuplesSize; i++) {
                Set<Integer> curWordSet = filteredTuples.tuples.get(i);
                Iterator<Integer> iter = curWordSet.iterator();
                SetWritable set = new SetWritable();
                while (iter.hasNext()) {
                    set.add(new Text(atomicItems.get(iter.next())));
                }
                context.write(set, new IntWritable(filteredTuples.frequencies.get(i)));
            }
            
            // The surviving pairs become the first level in model.frequentTuples. multiplePass
            // consults model for later levels, so each level must be stored before the next
            // cardinality runs.
            model.frequentTuples.add(filteredTuples);
            int cardinality = 2;
            
            // Each pass covers all lines for one cardinality, from triples upward. It stops at the
            // first level where no candidate is formed or none reaches the threshold.
            while (foundFrequentTuples) {
                //higher n
                cardinality = cardinality + 1;
                filteredTuples = new NTuples();
                nonFilteredTuples = new NTuples();
                
                for (int i = 0; i < numberOfLines; i++) {
                    multiplePass(atomicLineNum.get(i), cardinality, nonFilteredTuples, model);
                }
                foundFrequentTuples = multipleFilter(filteredTuples, nonFilteredTuples, fraction, s, numberOfLines);
                tuplesSize = filteredTuples.tuples.size();
                for (int i = 0; i < tuplesSize; i++) {
                    Set<Integer> curWordSet = filteredTuples.tuples.get(i);
                    SetWritable set = new SetWritable();
                    Iterator<Integer> iter = curWordSet.iterator();
                    while (iter.hasNext()) {
                        set.add(new Text(atomicItems.get(iter.next())));
                    }
                    // Larger sets are written with count 1. The driver drops every count when it
                    // builds the candidate string, and the second job recounts each set.
                    context.write(set, new IntWritable(1));
                }
                model.frequentTuples.add(filteredTuples);
            }
        }//map

        /**
         * Collects the words of one line that are frequent singles and pass
         * model.searchIfWordExistsInPreviousTuple for their position, then hands them to
         * KPowerSet.combinations with the target size.
         */
        public void multiplePass(Set<Integer> words, int cardinality, NTuples nonFilteredTuples, Model model) {
            Iterator<Integer> iterator = words.iterator();
            ArrayList<Integer> frequentWords = new ArrayList<Integer>();
            while (iterator.hasNext()) {
                int curWord = iterator.next();
                // pos is the word's position in frequents, not its word id, and that position is
                // what the model check takes.
                int pos = model.frequentItems.frequents.indexOf(curWord);
                if (pos != -1 && model.searchIfWordExistsInPreviousTuple(pos, cardinality)) {
                    frequentWords.add(curWord);
                }
            }
            // non filtered frequency items, in KPowerSet class
            KPowerSet.combinations(cardinality, frequentWords, nonFilteredTuples);
        }
        
        /**
         * Copies every tuple whose count reaches the threshold into frequentNTuples, keeping
         * tuples and frequencies aligned by index, and reports whether any was copied.
         */
        public boolean multipleFilter(NTuples frequentNTuples, NTuples oldNTuples, int fraction, int s, int lineCount) {
            boolean found = false;
            // Multiplying before dividing keeps small percentages from rounding to zero early; for
            // example, 250 lines with s = 1 gives 2.
            int threshold = lineCount * s * fraction / 100;
            int length = oldNTuples.frequencies.size();
            for (int i = 0; i < length; i++) {
                Integer frequency = oldNTuples.frequencies.get(i);
                if (frequency >= threshold) {
                    found = true;
                    frequentNTuples.frequencies.add(frequency);
                    frequentNTuples.tuples.add(oldNTuples.tuples.get(i));
                }
            }
            return found;
        }
        
        //filter 1-word items
        private void firstFilter(int fraction, int s, int lineCount) {
            // Word ids are appended in ascending order with their counts alongside, so frequents
            // and frequencies stay parallel.
            int length = atomicFrequencies.size();
            for (int i = 0; i < length; i++) {
                if (atomicFrequencies.get(i) >= fraction * s * lineCount / 100) {
                    model.frequentItems.frequents.add(i);
                    model.frequentItems.frequencies.add(atomicFrequencies.get(i));
                }
            }
        }//filter
        
        // collect candidate pairs of frequent words in a line
        private void getPairsOfLine(Set<Integer> words, NTuples twoTuples, Model model) {
            Iterator<Integer> iterator = words.iterator();
            List<Integer> frequentWordsOfLine = new ArrayList<Integer>();
            while (iterator.hasNext()) {
                int curWord = iterator.next();
                int pos = model.frequentItems.frequents.indexOf(curWord);
                if (pos != -1)
                    frequentWordsOfLine.add(curWord);
            }
            // Receives this line's frequent words and the shared twoTuples, which collects
            // candidates from every line before multipleFilter runs.
            KPowerSet.combinations(2, frequentWordsOfLine, twoTuples);
        }//getPair
        
        /**
         * Turns one line into a set of word ids: keeps only letters and spaces, lowercases, splits
         * on whitespace and removes duplicate tokens, so each token counts once per line in
         * atomicFrequencies.
         */
        private void processWordsOfOneBasket(Context context, int lineNumber, String line, List<Set<Integer>> atomicLineNum, List<String> stopWords) throws IOException, InterruptedException {
            Set<Integer> setForLine = new HashSet<Integer>();
            // The set is registered first. It sits at index lineNumber because atomicLineNum
            // starts empty in map and gains one entry per line, in order.
            atomicLineNum.add(setForLine);
            String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
            
            // de duplicate
            Set<String> set = new HashSet<String>(Arrays.asList(words));
            Iterator<String> it = set.iterator();
            
            while (it.hasNext()) {
                String word = it.next();
                if (!stopWords.contains(word)) {
                    // The length check guards charAt against the empty token that split yields for
                    // a line starting with a space. For example, "cats" becomes "cat" and shares
                    // its id.
                    if (word.length() > 0 && word.charAt(word.length() - 1) == 's') {
                        // stemming
                        word = word.substring(0, word.length() - 1);
                    }
                    // Linear lookup of the word's id; a new word gets the next id and a count of
                    // 1.
                    int pos = atomicItems.indexOf(word);
                    if (pos != -1) {
                        atomicFrequencies.set(pos, atomicFrequencies.get(pos) + 1);
                        Set<Integer> lineSet = atomicLineNum.get(lineNumber);
                        lineSet.add(pos);
                        atomicLineNum.set(atomicLineNum.size() - 1, lineSet);
                    } else {
                        atomicItems.add(word);
                        atomicFrequencies.add(1);
                        Set<Integer> lineSet = atomicLineNum.get(lineNumber);
                        lineSet.add(atomicItems.size() - 1);
                        atomicLineNum.set(atomicLineNum.size() - 1, lineSet);
                    }
                }
            }//while
        }
    }//mapper
    
    
    /**
     * Counts candidates over the whole input: each map call gets one line and emits (set, 1) for
     * every candidate whose words all occur in it.
     */
    public static class SecondMapper extends Mapper<LongWritable, Text, SetWritable, IntWritable> {
        
        List<String> stopWords;
        List<String> results;
        List<String> atomicItems;
        
        protected void setup(Context context) {
            stopWords = Arrays.asList(context.getConfiguration().getStrings("stopWords"));
            // result holds the candidates built by main, with sets separated by "A" and words by
            // "B". Words are lowercase here, so the uppercase markers cannot clash with them.
            // getRaw returns the string without variable expansion.
            results = Arrays.asList(context.getConfiguration().getRaw("result").split("A"));
        }
        
        @Override
        public void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException{
            // Reset on each call, so atomicItems holds only the cleaned words of the current line.
            atomicItems = new ArrayList<String> ();
            processWordsOfOneBasket (value.toString (),
                    atomicItems,
                    stopWords);
            int length = results.size ();
            for (int i = 0; i < length; i++) {
                String curString = results.get (i);
                String[] potentialFrequentSet = curString
                        .split ("B");
                int cardinality = potentialFrequentSet.length;
                int pos = -1;
                SetWritable set = new SetWritable ();
                // Words are added as they are checked, and the loop stops at the first missing
                // one, leaving pos at -1 so the partial set is dropped. For example, candidate
                // catBdog on the line "Cats and dogs" finds cat and dog, so ({cat, dog}, 1) is
                // written.
                for (int j = 0; j < cardinality; j++) {
                    String curWord = potentialFrequentSet[j];
                    pos = atomicItems.indexOf (curWord);
                    set.add (new Text (curWord));
                    if (pos == -1) break;
                }
                if (pos != -1) context.write (set, new IntWritable (1));
            }
        }
        
        /**
         * Applies the same cleaning, stop-word check and stemming as FirstMapper, so words match
         * the candidate spelling, but only collects the words.
         */
        private void processWordsOfOneBasket(String line, List<String> atomicItems, List<String> stopWords) {
            String[] words = line.replaceAll("[^a-zA-Z ]", "").toLowerCase().split("\\s+");
            
            // de duplicate
            Set<String> set = new HashSet<String>(Arrays.asList(words));
            Iterator<String> it = set.iterator();
            
            while (it.hasNext()) {
                String word = it.next();
                if (!stopWords.contains(word)) {
                    if (word.length() > 0 && word.charAt(word.length() - 1) == 's') {
                        // stemming
                        word = word.substring(0, word.length() - 1);
                    }
                    atomicItems.add(word);
                }
            }//while
        }
    }
    
    /**
     * Counts values instead of summing them. This gives the number of lines containing the set,
     * because each mapper value is 1 and main sets no combiner.
     */
    public static class SecondReducer extends Reducer<SetWritable, IntWritable, SetWritable, IntWritable> {
        @Override
        public void reduce(SetWritable key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            int counter = 0;
            for (IntWritable count : values) {
                counter++;
            }
            context.write(key, new IntWritable(counter));
        }//reduce
    }//reducer
    
    /**
     * Keeps one record per distinct set across splits, with the count from whichever value comes
     * first.
     */
    public static class FirstReducer extends Reducer<SetWritable, IntWritable, SetWritable, IntWritable> {
        
        public void reduce(SetWritable key, Iterable<IntWritable> values, Context context)
                throws IOException, InterruptedException {
            context.write(key,values.iterator().next());
        } //reduce
        
    }//reducer
    
    /**
     * Runs the first job from args[0] into args[1]. Only if it succeeds does it run the second job
     * on args[0] again, into args[2].
     */
    public static void main(String[] args)
            throws Exception {
        Configuration conf = new Configuration();
        Job job = Job.getInstance(conf);
        // Comma-separated; both mappers read it with getStrings.
        job.getConfiguration().set("stopWords", "without,see,unless,due,also,must,might,like,]," +
                "[,},{,<,>,?,\\,/,),(,will,may,can,much,every,the,in," +
                "other,this,the,many,any,an,or,for,in,a,is,a,about,above," +
                "after,again,against,all,am,an,and,any,are,aren't,as,at," +
                "be,because,been,before,being,below,between,both,but,by," +
                "can’t,cannot,could,couldn’t,did,didn’t,do,does,doesn’t," +
                "doing,don’t,down,during,each,few,for,from,further," +
                "had,hadn’t,has,hasn’t,have,haven’t,having,he,he’d," +
                "he’ll,he’s,her,here,here’s,hers,herself,him,himself," +
                "his,how,how’s,i , i,i’d,i’ll,i’m,i’ve,if,in,into,is," +
                "isn’t,it,it’s,its,itself,let’s,me,more,most,mustn’t," +
                "my,myself,no,nor,not,of,off,on,once,only,ought,our," +
                "ours,ourselves,out,over,own,same,shan’t,she,she’d," +
                "she’ll,she’s,should,shouldn’t,so,some,such,than,that," +
                "that’s,their,theirs,them,themselves,then,there,there’s," +
                "these,they,they’d,they’ll,they’re,they’ve,this,those," +
                "through,to,too,under,until,up,very,was,wasn’t,we,we’d," +
                "we’ll,we’re,we’ve,were,weren’t,what,what’s,when,when’s," +
                "where,where’s,which,while,who,who’s,whom,why,why’s,with," +
                "won’t,would,wouldn’t,you,you’d,you’ll,you’re,you’ve," +
                "your,yours,yourself,yourselves,)");
        // Support threshold in percent of lines per value given to FirstMapper.
        job.getConfiguration().set("threshold", "1");  //threshold
        job.setJarByClass(Frequents.class);
        job.setMapperClass(FirstMapper.class);
        job.setReducerClass(FirstReducer.class);
        // FirstMapper splits its value on newlines and measures support within it, so it needs
        // this format to deliver many lines per value.
        job.setInputFormatClass(WholeSplitInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        job.setOutputKeyClass(SetWritable.class);
        job.setOutputValueClass(IntWritable.class);
        FileInputFormat.addInputPath(job, new Path(args[0]));
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        if (job.waitForCompletion(true)) {
            //job2
            FileSystem fs = FileSystem.get(conf);
            Path pt = new Path(args[1]);
            StringBuilder firstMROutput = new StringBuilder();
            try {
                // Lists every file in args[1]; an empty file adds nothing to the string.
                FileStatus[] status = fs.listStatus(pt);
                //for each part-xxxx file, read into buffer
                for (int i = 0; i < status.length; i++) {
                    BufferedReader brIn = new BufferedReader(new InputStreamReader(fs.open(status[i].getPath())));
                    String line = brIn.readLine();
                    while (line != null) {
                        // replace "]", "," and non letters
                        line = line.replace("]", "A");
                        line = line.replace(",", "B");
                        line = line.replaceAll("[^a-zA-Z]", "");
                        firstMROutput.append(line);
                        //read next line
                        line = brIn.readLine();
                    }
                }
            } catch (Exception e) {
                // On a read failure the stack trace is printed, and job 2 still runs with whatever
                // was appended so far.
                e.printStackTrace();
            }
            // result of job1
            String out = firstMROutput.toString();
            // Built from the first job's configuration so the stop words and threshold carry over.
            // The whole candidate string travels in the configuration as "result".
            Job job2 = Job.getInstance(job.getConfiguration());
            job2.getConfiguration().set("result",out);
            job2.setJarByClass(Frequents.class);
            job2.setMapperClass(SecondMapper.class);
            job2.setReducerClass(SecondReducer.class);
            job2.setInputFormatClass(TextInputFormat.class);
            job2.setOutputFormatClass(TextOutputFormat.class);
            job2.setOutputKeyClass(SetWritable.class);
            job2.setOutputValueClass(IntWritable.class);
            // Reads the same input again, now one line per map call through TextInputFormat.
            FileInputFormat.setInputPaths(job2, new Path(args[0]));
            FileOutputFormat.setOutputPath(job2, new Path(args[2]));
            job2.waitForCompletion(true);
        }
        
       
    }//main
}//freqent
