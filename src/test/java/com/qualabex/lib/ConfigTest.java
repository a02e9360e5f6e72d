/*
 * Checks that Config reads name-value settings from etc/webstudio.cfg under a server root. The
 * tests expect names to match in any case, surrounding blanks and text after # to be dropped, an
 * absent name to give null, and a leading byte order mark to set the text decoding.
 */
package com.qualabex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes root/etc/webstudio.cfg as the mark bytes followed by the text in the given encoding.
     * It then gives Config the folder above etc, not etc itself, so each call needs its own root
     * name.
     */
    private Config config(String root, byte[] bom, String text, String encoding) throws IOException {
        File etc = folder.newFolder(root, "etc");
        byte[] body = text.getBytes(encoding);
        byte[] file = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, file, 0, bom.length);
        System.arraycopy(body, 0, file, bom.length, body.length);
        Files.write(new File(etc, "webstudio.cfg").toPath(), file);
        return new Config(etc.getParent());
    }

    @Test
    public void readsNamesInAnyCaseAndDropsComments() throws IOException {
        // PORT carries blanks and a trailing # comment, and Admin_User is looked up as ADMIN_USER;
        // SSL_PORT is never written, so null is expected.
        Config config = config("plain", new byte[0], "# settings\n  PORT =   1234   # the HTTP port\nAdmin_User=bob\n", "UTF-8");
        assertEquals("1234", config.getValue("PORT"));
        assertEquals("bob", config.getValue("ADMIN_USER"));
        assertNull(config.getValue("SSL_PORT"));
    }

    @Test
    public void honoursByteOrderMarks() throws IOException {
        // After the FF FE mark each ASCII character is followed by a zero byte, so matching values
        // mean the mark chose UTF-16LE.
        Config utf16 = config("utf16", new byte[] {(byte) 0xFF, (byte) 0xFE}, "PORT = 1234\nADMIN_USER = bob\n", "UTF-16LE");
        assertEquals("1234", utf16.getValue("PORT"));
        assertEquals("bob", utf16.getValue("ADMIN_USER"));
        // The three-byte UTF-8 mark must not become part of the first name, or PORT would not be
        // found.
        Config utf8 = config("utf8", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, "PORT = 1234\nADMIN_USER = bob\n", "UTF-8");
        assertEquals("1234", utf8.getValue("PORT"));
        assertEquals("bob", utf8.getValue("ADMIN_USER"));
    }
}
