/*
 * Wraps a LineRecordReader so that each split reaches the mapper as a single record. On the first
 * nextKeyValue call the reader drains every line of the split into one Text, and every later call
 * returns false. The key is the split's byte offset in its file, taken once in initialize, which
 * must run before nextKeyValue.
 */
import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

// gives the mapper its whole input split as one record: key the split's start, value its lines joined with "\n"
public class WholeSplitInputFormat extends FileInputFormat<LongWritable, Text> {

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new WholeSplitRecordReader();
    }

    public static class WholeSplitRecordReader extends RecordReader<LongWritable, Text> {
        private LineRecordReader lines = new LineRecordReader();
        private LongWritable key;
        private Text value;
        private boolean read = false;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            // LineRecordReader handles the split boundaries: it skips a partial first line unless
            // the split starts at 0, and it finishes the last line past the split's end.
            lines.initialize(split, context);
            // The cast assumes a FileSplit, which is what FileInputFormat produces.
            key = new LongWritable(((FileSplit) split).getStart());
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            if (read) {
                return false;
            }
            // Set before reading, so the next call ends the split after one record.
            read = true;
            StringBuilder all = new StringBuilder();
            while (lines.nextKeyValue()) {
                // Every line, the last one included, gets a trailing newline; an empty split still
                // yields one record with an empty value.
                all.append(lines.getCurrentValue().toString()).append("\n");
            }
            value = new Text(all.toString());
            return true;
        }

        @Override
        public LongWritable getCurrentKey() {
            return key;
        }

        @Override
        public Text getCurrentValue() {
            return value;
        }

        @Override
        public float getProgress() {
            // Only 0 or 1, since all reading happens inside one call.
            return read ? 1 : 0;
        }

        @Override
        public void close() throws IOException {
            // Closing is delegated, because the wrapped reader holds the open file stream.
            lines.close();
        }
    }
}
