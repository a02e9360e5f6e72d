package com.qualabex.lib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads NAME = VALUE settings from root + "/etc/webstudio.cfg". Each getValue call reopens and
 * rescans the whole file, so edits to the file show up on the next call.
 */
public class Config
{

    private String root;
    private BufferedReader configFile;
    /**
     * An optional leading U+FEFF is dropped, the name runs up to the first "=", and the value
     * loses surrounding blanks and any trailing "#" comment. For example, "PORT = 8080  # web"
     * gives name "PORT" and value "8080". A "#" inside a value also ends it. Lines without "="
     * never match.
     */
    private String pattern = "\\uFEFF?(.*?)\\s*=\\s*(.*?)\\s*(?:#.*)?$";
    private Pattern regexp;
    private Matcher matcher;

    public Config() {
        regexp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // One matcher is kept and reset for each line. The configFile field is reassigned on every
        // call, so concurrent calls on one instance share both.
        matcher = regexp.matcher("");
        // Without an explicit root, the process working directory is used.
        root = System.getProperty("user.dir");
    }

    public Config(String root) {
        regexp = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        matcher = regexp.matcher("");
        this.root = root;
    }

    public String getValue(String key) {
        String value = null;

        //
        // All configuration files are written in UTF-8.  However, it is
        // possible that some folks will choose to edit these files on
        // platforms like Windows and save the file in an alternate UCS
        // encoding.  These will often have a byte order mark (BOM) at
        // the start of the file.
        //
        // So, here we are going to look at the first four characters of the
        // file to see if they are a BOM.  If they are we will specify
        // the encoding explicitly.  Otherwise, we will just proceed normally.
        //
        String encoding = null;
        try {
            // The probe pass reads as ISO-8859-1, which maps each byte to the char of the same
            // value (0-255). That lets bom[] be compared directly against byte values.
            configFile = new BufferedReader(new InputStreamReader(new FileInputStream(root + "/etc/webstudio.cfg"), "ISO-8859-1"));
            char bom[] = new char[4];

            // read returns the number of chars read, or -1 for an empty file, which goes to
            // default. Cases fall through, so a full 4-char read also tests the 3-byte and 2-byte
            // marks, longest first.
            switch (configFile.read(bom)) {
                case 4:
                    if ((bom[0] == 255 && bom[1] == 254 && bom[2] == 0 && bom[3] == 0) ||
                            (bom[0] == 254 && bom[1] == 255 && bom[2] == 0 && bom[3] == 0))
                        { encoding = "UTF-32"; break; }        // Either little or big endian

                case 3:
                    if (bom[0] == 239 && bom[1] == 187 && bom[2] == 191)
                        { encoding = "UTF-8"; break; }        // Default byte order

                case 2:
                    if ((bom[0] == 255 && bom[1] == 254) || (bom[0] == 254 && bom[1] == 255))
                        { encoding = "UTF-16"; break; }        // Either little or big endian

                default:
            }

            // The stream is closed and reopened so the real read starts again at byte 0 with the
            // chosen decoder.
            configFile.close();
            // With no recognised mark, the platform default charset is used.
            if (encoding != null)
                configFile = new BufferedReader(new InputStreamReader(new FileInputStream(root + "/etc/webstudio.cfg"), encoding));
            else
                configFile = new BufferedReader(new InputStreamReader(new FileInputStream(root + "/etc/webstudio.cfg")));
        } catch(Exception e) {
            // A missing or unreadable file ends the whole process with status -1.
            System.err.println("ERROR: " + e.getMessage());
            System.exit(-1);
        }

        // Read each line of the configuration file and try to match up one of the patterns (as
        // specified above).  Typically, these patterns will be NAME = VALUE.  If the name matches
        // what we are looking for, grab its value and get out.
        String line;
        try {
            // The first line whose name matches wins. Later duplicates of the same key are
            // ignored.
            while ((line = configFile.readLine()) != null) {

                //
                // Match up the regular expression and pull out the name and value fields.
                //
                matcher.reset(line);
                if (matcher.find()) {
                    String name  = matcher.group(1).trim();
                    String svalue = matcher.group(2).trim();

                    // Names compare case-insensitively, so "port" finds "PORT".
                    if (name.compareToIgnoreCase(key) == 0) {
                        value = svalue;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("ERROR: " + e.getMessage());
            // On a read error, no value has been found yet, so null is returned.
            return value;
        }

        try {
            configFile.close();
        } catch (IOException e) {
            System.err.println("ERROR: " + e);
        }

        // Returns null when the key is absent, and "" when the key is present with nothing after
        // "=".
        return value;
    }

    public String getRoot() {
        return root;
    }

    /**
     * Takes effect on the next getValue, because the file path is built on each call.
     */
    public void setRoot(String root) {
        this.root = root;
    }
}
