/*
 * Runs a real WebStudioServer inside the test JVM against a temporary server root and talks to it
 * over HTTP and HTTPS. makeRoot builds the root and sets root and port, which write, start and
 * stop all rely on, so it must come first. start runs main with -start on its own thread and polls
 * until a port accepts connections. stop runs main with -stop and checks that both the thread and
 * the port have closed. The tests cover static files, JNDI entries, 404s, the daily request log,
 * and SSL redirects to port + 400.
 */
package com.qualabex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server in this JVM with -start and stops it with -stop, as a service host does.
 */
public class WebStudioServerTest
{
    /** A web application's servlet that prints the JNDI entries the server hands it. */
    public static class JndiServlet extends HttpServlet
    {
        /**
         * Looks up java:comp/env and prints adminUser, adminPassword, configDir and workingDir
         * separated by single spaces. NamingException is wrapped in IOException because doGet may
         * declare only IOException and ServletException.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            try {
                Context env = (Context) new InitialContext().lookup("java:comp/env");
                response.getWriter().print(env.lookup("adminUser") + " " + env.lookup("adminPassword") + " "
                        + env.lookup("configDir") + " " + env.lookup("workingDir"));
            } catch (NamingException e) {
                throw new IOException(e);
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String root;
    private int port;

    /** Lays out a server root with a free PORT (and PORT + 400 free), the shipped defaults and a static application. */
    private void makeRoot(String settings) throws IOException {
        // Retries until port + 400 is also free, because SSL mode listens there as well. For
        // example, 51000 is kept only if 51400 can be bound.
        do {
            port = freePort();
        } while (!isFree(port + 400));
        // Canonical form, because the JNDI check compares the server's configDir and workingDir
        // with root + "/etc" and root + "/var".
        root = folder.getRoot().getCanonicalPath();
        write("etc/webstudio.cfg", "PORT = " + port + "\nADMIN_USER = boss\nADMIN_PASSWORD = s3cret\n" + settings);
        new File(root, "lib/appserver/etc").mkdirs();
        // Copies from a path relative to the working directory, so the tests must run from the
        // project directory.
        Files.copy(Paths.get("lib/appserver/etc/webdefault.xml"), Paths.get(root, "lib/appserver/etc/webdefault.xml"));
        write("lib/webapps/static/index.html", "hello");
        new File(root, "var/logs").mkdirs();
    }

    private void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Port 0 lets the system pick a free port; the number stays readable after close.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Any bind failure counts as not free, not only a port already in use.
     */
    private static boolean isFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean accepts(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs main(-root R -start) on a thread until readyPort accepts; the returned thread ends once -stop is run. */
    private Thread start(int readyPort) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                WebStudioServer.main(new String[] {"-root", root, "-start"});
            }
        });
        thread.start();
        // Polls every 100 ms for up to 200 tries, about 20 seconds; on timeout it returns anyway,
        // and the first request then fails.
        for (int i = 0; i < 200 && !accepts(readyPort); i++)
            Thread.sleep(100);
        return thread;
    }

    private void stop(Thread thread) throws InterruptedException {
        // -stop runs in this same JVM, so it must make the -start call on the other thread return;
        // join waits up to 10 seconds for that.
        WebStudioServer.main(new String[] {"-stop"});
        thread.join(10000);
        assertTrue("the start thread returns", !thread.isAlive());
        assertTrue("the port is closed", !accepts(port));
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // The \A delimiter matches only at the start of input, so next() returns the whole body;
        // an empty body gives "".
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the SSL test can read the 302 status and its Location
        // header itself.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    public void servesApplicationsWithTheirJndiEntriesAndLogsRequests() throws Exception {
        makeRoot("");
        write("lib/webapps/jndi/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                + "<servlet><servlet-name>jndi</servlet-name><servlet-class>" + JndiServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>jndi</servlet-name><url-pattern>/*</url-pattern></servlet-mapping></web-app>");
        Thread thread = start(port);
        try {
            String base = "http://127.0.0.1:" + port;
            HttpURLConnection connection = open(base + "/static/index.html");
            assertEquals(200, connection.getResponseCode());
            assertEquals("hello", body(connection));

            connection = open(base + "/jndi/");
            assertEquals(200, connection.getResponseCode());
            // The expected line is the configured user and password, then root/etc as configDir
            // and root/var as workingDir.
            assertEquals("boss s3cret " + root + "/etc " + root + "/var", body(connection));

            assertEquals(404, open(base + "/nothing/here").getResponseCode());
        } finally {
            stop(thread);
        }

        // The request log is read after stop, from var/logs/yyyy_MM_dd.request.log named for the
        // current GMT date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String log = new String(Files.readAllBytes(Paths.get(root, "var/logs", format.format(new Date()) + ".request.log")), "UTF-8");
        assertTrue(log, log.contains("\"GET /static/index.html HTTP/1.1\" 200"));
        assertTrue(log, log.contains("\"GET /nothing/here HTTP/1.1\" 404"));
    }

    @Test
    public void sslModeRedirectsPlainGetsButNotPosts() throws Exception {
        makeRoot("SSL_ENABLED = true\nKEY_STORE_PASSWORD = changeit\n");
        String keyStore = root + "/var/webstudio.keystore";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "webstudio", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", keyStore, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int sslPort = port + 400;
        // Waits on the SSL port, not the plain one; with port 51000 that is 51400.
        Thread thread = start(sslPort);
        try {
            HttpURLConnection get = open("http://127.0.0.1:" + port + "/static/index.html?a=1");
            assertEquals(302, get.getResponseCode());
            // The redirect keeps the path and the query string and swaps only scheme and port.
            assertEquals("https://127.0.0.1:" + sslPort + "/static/index.html?a=1", get.getHeaderField("Location"));

            HttpURLConnection post = open("http://127.0.0.1:" + port + "/static/index.html");
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().write("a=1".getBytes("UTF-8"));
            // Writing the body turns the request into a POST, and it must come back without a 302
            // or a Location header.
            assertTrue("POST is not redirected", post.getResponseCode() != 302 && post.getHeaderField("Location") == null);

            // Loads the same key store as a trust store so the self-signed certificate is
            // accepted. The resulting socket factory is set only on this one connection.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(new FileInputStream(keyStore), "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection https = (HttpsURLConnection) open("https://127.0.0.1:" + sslPort + "/static/index.html");
            https.setSSLSocketFactory(context.getSocketFactory());
            assertEquals(200, https.getResponseCode());
            assertEquals("hello", body(https));
        } finally {
            stop(thread);
        }
    }
}
