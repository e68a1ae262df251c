package app.document;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Writes the option values of a DocumentConfig as a properties file, one "name=value" line per
 * option (array options one line per element), under a comment naming the configuration.
 */
public class ConfigWriter {

    private final Writer out;
    private final String configDir;
    private final String configName;

    public ConfigWriter(OutputStream stream, String configDir, String configName) throws IOException {
        this.out = new OutputStreamWriter(stream, "ISO-8859-1");
        this.configDir = configDir;
        this.configName = configName;
    }

    /** Writes every option of the configuration that is read from configuration files. */
    public void write(DocumentConfig config) throws IOException {
        out.write("# " + configName + (configDir != null ? " (" + configDir + ")" : "") + "\n");
        for (Enumeration e = DocumentConfig.options.elements(); e.hasMoreElements();) {
            DocumentConfig.Option option = (DocumentConfig.Option) e.nextElement();
            if (option.isSpecial()) continue;
            for (Enumeration el = option.expand(config); el.hasMoreElements();) {
                DocumentConfig.Option o = (DocumentConfig.Option) el.nextElement();
                String value = o.valueToString(config);
                out.write(o.getName() + "=" + (value == null ? "" : escape(value)) + "\n");
            }
        }
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\\') sb.append("\\\\");
            else if (c > 0xff) sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            else sb.append(c);
        }
        return sb.toString();
    }

    public void flush() throws IOException {
        out.flush();
    }
}
