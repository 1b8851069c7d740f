package com.nornetec.arielle.csv;

import com.nornetec.arielle.monitoring.MonitoringData;
import com.nornetec.arielle.monitoring.SeriesKey;
import com.nornetec.arielle.monitoring.SeriesKeyUtil;
import com.nornetec.arielle.util.StringUtils;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for reading and parsing a csv file and returning all of its data in one
 * structure.
 */
public class CsvReader {

    /**
     * Both fields wrap the same stream and close() closes both, so each reader can be parsed only
     * once.
     */
    private final Reader reader;
    private final BufferedReader bufferedReader;

    private String[] header;
    /**
     * Zero-based index of the next data row. It is used only in error messages, and the header is
     * not counted.
     */
    private int lineNumber;

    private static final Logger logger = LoggerFactory.getLogger(CsvReader.class);

    /**
     * Create new reader from an input stream
     *
     * @param stream
     */
    public CsvReader(InputStream stream) {
        // UTF-8 is always supported by the Java platform, so this catch only turns the checked
        // exception into an unchecked one.
        try {
            this.reader = new InputStreamReader(stream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error reading CSV.", e);
        }

        this.bufferedReader = new BufferedReader(this.reader);
    }

    /**
     * Create new reader from a file
     *
     * @param file
     * @throws FileNotFoundException
     */
    public CsvReader(File file) throws FileNotFoundException {
        try {
            this.reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Error reading CSV.", e);
        }

        this.bufferedReader = new BufferedReader(this.reader);
    }

    /**
     * Reads all data rows from the csv file after the header and returns them
     * as an iterable that you have to iterate yourself.
     *
     * @return Returns an iterable object that can iterated for all the data in a csv file.
     * @throws IOException
     */
    public Iterable<String[]> parseRecords() throws IOException {

        // The header must be consumed first so that it is not returned as a data row.
        parseColumnsHeader();

        List<String[]> retVal = new ArrayList<String[]>();

        try {
            while (true) {
                String[] row = parseRecord();
                if (row == null)
                    break;

                retVal.add(row);
            }
        } finally {
            // The stream is closed once the last row has been read, so a second parse on the same
            // reader finds nothing.
            close();
        }

        return retVal;
    }

    /**
     * Reads at most sampleCount rows. Cells beyond the header width are ignored, and a short row
     * adds samples only for its leading columns.
     */
    public MonitoringData parseMonitoringData(int sampleCount)
            throws IOException {

        parseColumnsHeader();

        MonitoringData retVal = new MonitoringData(getSeriesKeys());
        ImmutableList<SeriesKey> seriesKeys = getSeriesKeys();

        String[] row;
        int line = 0;
        // parseRecord runs before the count check, so when the limit is reached one extra row is
        // read and discarded.
        try {
            while (((row = parseRecord()) != null) && (line < sampleCount)) {
                // The bound is the shorter of header and row, so ragged rows cannot index out of
                // range.
                for (int key = 0; key < Math.min(seriesKeys.size(), row.length); key++) {
                    // row[key] is null for an empty cell, because removeQuotes maps empty fields to
                    // null.
                    retVal.addSample(line, seriesKeys.get(key), row[key]);
                }
                line++;
            }
        } finally {
            close();
        }

        return retVal;
    }

    /**
     * Reads only the header, then closes the stream.
     */
    public ImmutableList<SeriesKey> parseSeriesKeys() throws IOException {
        try {
            parseColumnsHeader();
        } finally {
            close();
        }
        return getSeriesKeys();
    }

    private void close() {
        try {
            reader.close();
            bufferedReader.close();
        } catch (IOException e) {
            logger.error("Closing readers", e);
        }
    }

    /**
     * On an empty stream readLine gives null, so header becomes an empty array and getSeriesKeys
     * returns an empty list.
     */
    private void parseColumnsHeader() throws IOException {

        // header is the first row.
        header = split(readLine(), 0);
    }

    private String[] parseRecord() throws IOException {
        // read one line at a time
        String line = readLine();
        String[] values = null;

        if (line != null) {
            values = split(line, lineNumber);
            ++lineNumber;
        }

        return values;

    }

    /**
     * Splits a line of CSV into parts using lineNumber to build an error message if there is
     * a problem with broken quotes
     *
     * @param csvLine
     * @param lineNumber
     * @return
     */
    static String[] split(String csvLine, int lineNumber) {

        // A null or empty line yields zero fields rather than one empty field.
        if (StringUtils.isEmptyOrNull(csvLine))
            return new String[0];

        // use positive lookahead so that only separators outside of quotes split the line.
        // Because of this an empty column will always return an empty field.
        String[] retVal = csvLine
                .split(CsvConstants.SEPARATOR_CHAR + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);

        // The -1 limit keeps trailing empty fields. After unquoting, empty fields become null, so
        // the result may hold nulls. Bad quoting throws IllegalArgumentException naming the line.
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = removeQuotes(retVal[i], lineNumber);
        }

        return retVal;

    }

    /**
     * Calling this directly skips a line without advancing lineNumber.
     */
    public String readLine() throws IOException {
        return bufferedReader.readLine();
    }

    /**
     * Removes a wrapping quote from a column entry. Assumes quotes need to be doubled according
     * to CSV rules.
     * <p/>
     * Is public and static for testability.
     * <p/>
     *
     * @param csvField String to unquote
     * @param position line number used in error messages
     * @return String with quotes removed and unescaped
     */
    public static String removeQuotes(String csvField, int position) {

        // null and empty fields are returned as null
        if (csvField == null || csvField.length() == 0)
            return null;

        // strip the ends and unescape from "a""b" to a"b
        if (csvField.charAt(0) == CsvConstants.QUOTE_CHAR) {

            if (csvField.charAt(csvField.length() - 1) != CsvConstants.QUOTE_CHAR) {
                throw new IllegalArgumentException("Ending quote missing on a column on line "
                        + position);
            }

            // Example: "a""b" with its wrapping quotes becomes a""b here, then splits into [a, b]
            // and is joined back as a"b.
            String field = csvField.substring(1, csvField.length() - 1);

            if (field.contains("\"")) {
                String[] bits = field.split("\"\"", -1);

                // if after splitting the escaped quotes are wrong then we have a quote halfway
                // through the string so that is invalid.
                for (String bit : bits) {
                    // After removing doubled quotes, any quote that is left was a single unescaped
                    // one.
                    if (bit.contains("\"")) {
                        throw new IllegalArgumentException(
                                "Quote incorrectly quoted on a column on line " + position);
                    }
                }

                field = StringUtils.join("\"", bits);
            }

            return field;

        } else if (csvField.contains("\"")) {
            // An unquoted field may not contain a quote at all.
            throw new IllegalArgumentException(
                    "Data contains quotes but whole column entry is not quoted on line " + position);
        }

        return csvField;
    }

    private SeriesKey getSeriesKey(String keyName) {
        return SeriesKeyUtil.parseByName(keyName);
    }

    /**
     * Requires a prior parseColumnsHeader. The order follows the header columns, which
     * parseMonitoringData relies on to pair cells with keys.
     */
    public ImmutableList<SeriesKey> getSeriesKeys() {
        final ImmutableList.Builder<SeriesKey> builder = ImmutableList.builder();

        for (String keyName : header) {
            builder.add(getSeriesKey(keyName));
        }

        return builder.build();
    }

}
