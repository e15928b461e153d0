// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target.ios;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/** An Info.plist file; ${name} in it is replaced by the build's properties when parsed. */
public class InfoPList {
    private final File file;
    private NSDictionary dictionary;

    public InfoPList(File file) {
        this.file = file;
    }

    public void parse(Properties props) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(props.getProperty(m.group(1), m.group())));
            }
            m.appendTail(sb);
            dictionary = (NSDictionary) PropertyListParser.parse(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read " + file, e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + file + ": " + e.getMessage(), e);
        }
    }

    public NSDictionary getDictionary() {
        if (dictionary == null) {
            parse(new Properties());
        }
        return dictionary;
    }
}
