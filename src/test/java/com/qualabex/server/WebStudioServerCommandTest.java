/*
 * Runs WebStudioServer's main as a separate java process and checks its exit code and combined
 * console text. -version must exit 0 with the version line. An unknown option must exit 255 with
 * an error and the usage text. -start must exit 255 while webstudio.cfg is absent, or while SSL is
 * on without a key store password.
 */
package com.qualabex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program in a child JVM, since these paths end in System.exit.
 */
public class WebStudioServerCommandTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Console text of the latest run call; each call replaces it.
     */
    private String output;

    /**
     * Starts this JVM's own java binary with this JVM's class path so the child loads the same
     * classes. Stderr is merged into stdout and sent to output.txt, which each run overwrites. The
     * file is read only after waitFor returns, so all output is there.
     */
    private int run(String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = WebStudioServer.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        File log = new File(folder.getRoot(), "output.txt");
        int exit = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        return exit;
    }

    @Test
    public void versionPrintsTheVersionLine() throws Exception {
        assertEquals(0, run("-version"));
        assertTrue(output, output.contains("Web Studio Application version 2.3 (build 6)"));
    }

    @Test
    public void unknownOptionPrintsTheUsage() throws Exception {
        assertEquals(255, run("-bogus"));
        assertTrue(output, output.contains("Error: Unrecognized option: -bogus"));
        assertTrue(output, output.contains("usage: WebStudioServer"));
    }

    @Test
    public void startRefusesAMissingOrIncompleteConfiguration() throws Exception {
        String root = folder.getRoot().getPath();
        // No etc folder exists yet, so the error names the missing webstudio.cfg.
        assertEquals(255, run("-root", root, "-start"));
        assertTrue(output, output.contains("ERROR: ") && output.contains("webstudio.cfg"));

        // Enables SSL but leaves out KEY_STORE_PASSWORD, so -start must now fail on that check
        // instead.
        Files.write(new File(folder.newFolder("etc"), "webstudio.cfg").toPath(), "PORT = 1\nSSL_ENABLED = true\n".getBytes("UTF-8"));
        assertEquals(255, run("-root", root, "-start"));
        assertTrue(output, output.contains("Error: KEY_STORE_PASSWORD is needed in SSL mode"));
    }
}
