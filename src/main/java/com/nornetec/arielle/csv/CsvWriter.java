/*
 * Writes a MonitoringData as semicolon-separated text with CRLF line endings: a header row of
 * series key names, then one row per sample index with one column per series. The header and every
 * row iterate data.getSeriesMap().values(), so columns line up only while that map keeps the same
 * iteration order across the calls. Each line is encoded and flushed to the output stream as soon
 * as it is built. toBytes, toString and toStringJavaLineFeeds run a whole write into memory and
 * convert the result.
 */
package com.nornetec.arielle.csv;

import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.Series;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.SeriesKeyUtil;
import com.nornetec.arielle.monitoring.keys.UndefinedKey;
import com.nornetec.arielle.util.StringUtils;
import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CsvWriter {

    public final OutputStream output;
    public final MonitoringData data;

    public CsvWriter(OutputStream output, MonitoringData data) {
        this.output = output;
        this.data = data;
    }

    /**
     * The header goes out first, then writeData(0) writes every sample index starting at the
     * first.
     */
    public void write() throws IOException {
        writeHeader();
        writeData(0);
    }

    /**
     * Writes rows for sample indexes from 'from' up to the length of the longest series. A shorter
     * series gives whatever getValue returns past its end, and a null value becomes an empty
     * field. A 'from' at or beyond that length writes nothing.
     */
    public void writeData(int from) throws IOException {

        int numLines = 0;
        for (Series series : data.getSeriesMap().values()) {
            // the longest series determines the number of lines
            numLines = Math.max(series.getSamples().size(), numLines);
        }

        for (int sampleNum = from; sampleNum < numLines; sampleNum++) {
            List<String> line = new ArrayList<String>(data.getSeriesMap().size());

            for (Series series : data.getSeriesMap().values()) {

                String sample = series.getValue(sampleNum);

                line.add(addQuotesIfNeeded(sample));
            }

            // Trailing empty fields are dropped: the fields a, "", b, "", "" give a count of 3 and
            // the line a;;b followed by CRLF.
            int count = countIncludingAllNonEmpty(line);
            String lineStr = StringUtils.join(";", line, 0, count) + "\r\n";
            write(lineStr);
        }
    }

    public void writeHeader() throws IOException {

        keySanityCheck();

        List<String> keys = new ArrayList<String>();
        for (Series series : data.getSeriesMap().values()) {

            String key = series.getKey().getName();
            keys.add(addQuotesIfNeeded(key));
        }

        String tableHeader = StringUtils.join(";", keys) + "\r\n";

        write(tableHeader);

    }

    // counts list to last string that has content or 1. (trailing empty strings are dropped.)
    public static int countIncludingAllNonEmpty(List<String> line) {

        // Scans from the end, so an empty field in the middle is kept. When every entry is null or
        // empty it returns 1, and the row is written as a single empty field.
        for (int i = line.size(); i > 0; i--) {
            String str = line.get(i - 1);

            if (str != null && str.length() > 0) {
                return i;
            }
        }

        return 1;
    }

    /**
     * Always wraps the value in quotes, doubling any embedded quote first: a"b becomes "a""b".
     */
    public static String addQuotes(String value) {

        if (value.contains("\""))
            value = CsvWriter.escapeDoubleQuotes(value);

        return "\"" + value + "\"";
    }

    /**
     * Quotes only when the value holds a quote or a semicolon, the separator used when lines are
     * joined. A null value yields an empty field. For example, x;y becomes "x;y", while abc is
     * returned unchanged.
     */
    public static String addQuotesIfNeeded(String value) {

        if (value == null) {
            return "";
        }

        if (value.contains("\"") || value.contains(";")) {
            if (value.contains("\""))
                value = CsvWriter.escapeDoubleQuotes(value);

            return "\"" + value + "\"";
        }

        return value;
    }

    public static String escapeDoubleQuotes(String value) {
        return value.replace("\"", "\"\"");
    }

    private void keySanityCheck() {
        for (Series series : data.getSeriesMap().values()) {

            SeriesKey key = series.getKey();

            // check only keys that are defined
            if (key.getClass() != UndefinedKey.class) {

                // compare the key to the one parsed back from its name; the result is not used
                SeriesKey original = SeriesKeyUtil.parseByName(series.getKey().getName());

                if (original != null) {
                    original.equals(series.getKey());
                }
            }

        }
    }

    /**
     * Flushing after every line pushes each row to the output as soon as it is written.
     */
    private void write(String line) throws IOException {
        byte[] bytes = line.getBytes(CsvConstants.ENCODING);
        output.write(bytes, 0, bytes.length);
        output.flush();
    }

    /**
     * Builds the full CSV, header plus all rows, in an in-memory stream and returns its bytes.
     */
    public static byte[] toBytes(MonitoringData data) throws IOException {

        ByteArrayOutputStream ringBuf = new ByteArrayOutputStream();

        CsvWriter writer = new CsvWriter(ringBuf, data);
        writer.write();

        try {
            ringBuf.flush();
        } catch (IOException e) {
            // flush of a ByteArrayOutputStream does not throw.
            throw new RuntimeException(e);
        }

        byte[] bytes = ringBuf.toByteArray();

        return bytes;
    }

    public static String toString(MonitoringData data) throws IOException {
        byte[] bytes = toBytes(data);
        return new String(bytes, Charsets.UTF_8);
    }

    /**
     * Returns the CSV as a string with Windows line endings replaced by '\n'.
     */
    public static String toStringJavaLineFeeds(MonitoringData data) throws IOException {
        // The search pattern contains no backslashes, so replaceAll leaves it as CRLF, and every
        // CRLF row ending becomes a single newline.
        String dataWithExactLineSeparators = CsvWriter.toString(data);

        // replace "\r\n" (windows line ending) with '\n' (java line ending)
        dataWithExactLineSeparators = dataWithExactLineSeparators.replace(
                "\r\n".replaceAll("\\\\", "\\\\\\\\"), "\n");

        return dataWithExactLineSeparators;
    }
}
