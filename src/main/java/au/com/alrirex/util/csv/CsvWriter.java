package au.com.alrirex.util.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/**
 * A simple CSV writer.
 * 
 * Quote chars and escape chars inside a field are escaped with the escape char.
 */
public class CsvWriter implements Closeable{
	private PrintWriter printWriter;
	private Writer writer;
	private char separator;
	private char quoteChar;
	private char escapeChar;
	private String lineEnd;
	
	public CsvWriter(Writer writer) {
		this(writer, ',');
	}
	
	public CsvWriter(Writer writer, char separator) {
		this(writer, separator, '"');
	}
	
	public CsvWriter(Writer writer, char separator, char quoteChar) {
		this(writer, separator, quoteChar, '"');
	}
	
	public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar) {
		this(writer, separator, quoteChar, escapeChar, "\n"); 
	}
	
	public CsvWriter(Writer writer, char separator, char quoteChar, char escapeChar, String lineEnd) {
		this.writer = writer;
		this.printWriter = new PrintWriter(writer);
		this.separator = separator;
		this.quoteChar = quoteChar;
		this.escapeChar = escapeChar;
		this.lineEnd = lineEnd;
	}
	
    private boolean needsQuoting(String s) {
        if (s.indexOf(quoteChar) != -1|| s.indexOf(escapeChar) != -1) {
            return true;
        }
        return false;
    }
    
    protected StringBuilder escape(String s) {
        StringBuilder sb = new StringBuilder(128);
        char ch;
        for (int j = 0; j < s.length(); j++) {
            ch = s.charAt(j);
            if (escapeChar != '\u0000' && ch == quoteChar) {
                sb.append(escapeChar).append(ch);
            } else if (escapeChar != '\u0000' && ch == escapeChar) {
                sb.append(escapeChar).append(ch);
            } else {
                sb.append(ch);
            }
        }
        return sb;
    }
    @Override
    public void close() throws IOException {
		flush();
		this.printWriter.close();
		this.writer.close();		
	}
	
	public void writeAll(List<String[]> lines) {		
		for (String[] line : lines) {
			writeNext(line);
		}
	}
	
	public void flush() throws IOException {
		this.printWriter.flush();
	}
	
	public void writeNext(String[] nextLine) {
        if (nextLine == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(128);

        for (int i = 0; i < nextLine.length; i++) {

            // add separator between fields
            if (i != 0) {
                sb.append(separator);
            }

            String nextElement = nextLine[i];

            if (nextElement != null) {            
                // optional quote around field
                if (quoteChar != '\u0000') {
                	sb.append(quoteChar);                	
                }                
                // escape quote and escape chars if the field contains any
        		CharSequence field = needsQuoting(nextElement) ? escape(nextElement) : nextElement;
        		sb.append(field);
                if (quoteChar != '\u0000') {
                	sb.append(quoteChar);
                }                
            }
        }
        
        // line end
        sb.append(lineEnd);

        // print
        printWriter.write(sb.toString());
	}
}
