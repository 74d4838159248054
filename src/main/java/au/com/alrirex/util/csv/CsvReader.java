package au.com.alrirex.util.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import au.com.bytecode.opencsv.CSVParser;

/**
 * A very simple csv reader.
 */
public class CsvReader implements Closeable {

    private CSVParser parser;
    private BufferedReader reader;
    /**
     * Becomes false once readLine returns null; readAll stops on it.
     */
    private boolean hasMoreLines = true;
    private int skipLines;
    /**
     * Ensures the skipLines leading lines are dropped only on the first read.
     */
    private boolean skippedHeader;

    /**
     * Constructs CsvReader using a comma for the separator.
     * 
     * @param reader
     *            the reader to an underlying CSV source.
     */
    public CsvReader(Reader reader) {
        this(reader, ',', '"', '\\');
    }

    /**
     * Constructs CsvReader with supplied separator, quote char and escape char.
     * 
     * @param reader
     *            the reader to an underlying CSV source.
     * @param separator
     *            the delimiter to use for separating entries
     * @param quotechar
     *            the character to use for quoted elements
     * @param escapeChar
     *            the character to use for escaping
     */
    public CsvReader(Reader reader, char separator, char quotechar, char escapeChar) {
        this(reader, separator, quotechar, escapeChar, 0, false);
    }

    /**
     * Constructs CsvReader with supplied separator and quote char.
     * 
     * @param reader
     *            the reader to an underlying CSV source.
     * @param separator
     *            the delimiter to use for separating entries
     * @param quotechar
     *            the character to use for quoted elements
     * @param line
     *            the number of lines to skip before reading
     */
    public CsvReader(Reader reader, char separator, char quotechar, char escapeChar, int line,
            boolean strictQuotes) {
        this(reader, separator, quotechar, escapeChar, line, strictQuotes, true);
    }

    /**
     * Constructs CsvReader with supplied separator, quote char, quote handling
     * behavior and line to skip to for start reading.
     * 
     * @param reader
     *            the reader to an underlying CSV source.
     * @param separator
     *            the delimiter to use for separating entries
     * @param quotechar
     *            the character to use for quoted elements
     * @param line
     *            the number of lines to skip before reading
     * @param strictQuotes
     *            sets if characters outside the quotes are ignored
     * @param ignoreLeadingWhiteSpace
     *            it true, parser should ignore white space before a quote in a
     *            field
     */
    public CsvReader(Reader reader, char separator, char quotechar, char escapeChar, int line,
            boolean strictQuotes, boolean ignoreLeadingWhiteSpace) {
        this.reader = new BufferedReader(reader);
        this.parser = new CSVParser(separator, quotechar, escapeChar, strictQuotes,
                ignoreLeadingWhiteSpace);
        this.skipLines = line;
    }

    /**
     * Reads the next record, which may span several lines, as an array of
     * tokens.
     * 
     * @return the tokens of the record, or null if the end of the stream was
     *         reached before any token was read.
     * 
     * @throws IOException
     *             if bad things happen during the read
     */
    public String[] readAll() throws IOException {
        String[] all = null;

        // A record can span several lines. While the parser reports a pending quoted field, the
        // next line is read and its tokens are appended.
        do {
            String nextLine = readNextLine();
            // At end of stream, readAll returns whatever has been gathered. That is null if
            // nothing was read, or a partial record if a quote was left open.
            if (!hasMoreLines) {
                break;
            }
            String[] r = parser.parseLineMulti(nextLine);

            // Lines that yield no tokens add nothing to the record.
            if (r.length > 0) {
                if (all == null) {
                    all = r;
                } else {
                    // Grows the record by concatenation, e.g. 2 tokens so far plus 3 new gives a
                    // 5-element array.
                    String[] n = new String[all.length + r.length];
                    System.arraycopy(all, 0, n, 0, all.length);
                    System.arraycopy(r, 0, n, all.length, r.length);
                    all = n;
                }
            }
        } while (parser.isPending());
        return all;

    }

    /**
     * Reads the next line from the buffer, skipping the configured number of
     * lines on the first call.
     * 
     * @return the next line, or null if reached end of stream
     * @throws IOException
     */
    private String readNextLine() throws IOException {
        if (!skippedHeader) {
            // Counts physical lines, not records. Past end of stream, readLine simply returns
            // null.
            for (int i = 0; i < skipLines; i++) {
                reader.readLine();
            }
            skippedHeader = true;
        }

        String nextLine = reader.readLine();
        if (nextLine == null) {
            hasMoreLines = false;
        }

        return hasMoreLines ? nextLine : null;
    }

    /**
     * Closes the underlying reader.
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

}
