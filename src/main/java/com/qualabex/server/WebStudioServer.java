package com.qualabex.server;

import com.qualabex.lib.Config;
import com.qualabex.lib.EmptyRule;
import com.qualabex.lib.HttpsRule;

import javax.naming.NamingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Command-line entry point. Options are handled in the order start, stop, version. Because -start
 * blocks in join, anything after it runs only once the server has stopped.
 */
public class WebStudioServer
{
    private static CommandLine line;
    private static String root;
    private static String adminUser;
    private static String adminPassword;
    private static String configDir;
    private static String workingDir;
    private static String port;
    private static Boolean sslEnabled;
    private static String keyStorePath;
    private static String keyStorePassword;
    private static String sslPort;
    private static RewriteHandler rewriteHandler;
    private static Server server;

    public static void main(String[] args) {

        // Options
        Option root = new Option("root", "Root directory of Federation Server Manager");
        // -root takes exactly one value. It is the base for the config file, logs, keystore and
        // web applications.
        root.setArgName("location");
        root.setArgs(1);
        root.setRequired(false);
        Option start = new Option("start", "Start the server");
        Option stop = new Option("stop", "Stop the server");
        Option version = new Option("version", "Display version information");

        Options options = new Options();
        options.addOption(root);
        options.addOption(start);
        options.addOption(stop);
        options.addOption(version);

        // Process the command line
        CommandLineParser clp = new GnuParser();
        try {
            line = clp.parse(options, args);
        } catch (ParseException pe) {
            System.err.println("Error: " + pe.getMessage());
            HelpFormatter hf = new HelpFormatter();
            hf.printHelp("WebStudioServer", options);
            // An unparseable command line prints usage and exits with status -1.
            System.exit(-1);
        }

        // If the root wasn't specified then we'll use the current working directory.
        if (line.hasOption("root"))
            WebStudioServer.root  = line.getOptionValue("root");
        else
            WebStudioServer.root  = System.getProperty("user.dir");

        // If we are starting the service...
        if (line.hasOption("start")) {

            // Get configuration data
            Config config = new Config(WebStudioServer.root);
            // A missing key gives null, and an empty value gives "". Both are replaced by defaults
            // further down, except for the admin entries.
            adminUser = config.getValue("ADMIN_USER");
            adminPassword = config.getValue("ADMIN_PASSWORD");
            configDir = config.getValue("CONFIG_DIR");
            workingDir = config.getValue("WORKING_DIR");
            port = config.getValue("PORT");
            String ssls = config.getValue("SSL_ENABLED");
            // Only "true", in any letter case, turns SSL on. Any other value leaves it off.
            if (ssls == null || ssls.isEmpty())                        // Default is no SSL
                sslEnabled = Boolean.FALSE;
            else
                sslEnabled = ssls.toLowerCase().equals("true") ? Boolean.TRUE : Boolean.FALSE;

            if (sslEnabled) {
                keyStorePath = config.getValue("KEY_STORE_PATH");
                keyStorePassword = config.getValue("KEY_STORE_PASSWORD");

                // Make sure that a password is specified to go with the certificate.
                if (keyStorePassword == null || keyStorePassword.isEmpty()) {
                    System.err.println("Error: KEY_STORE_PASSWORD is needed in SSL mode and was not supplied.");
                    System.err.println("                          in the configuration file. Update the");
                    System.err.println("                          configuration file and restart the server.");
                    System.exit(-1);
                }

                // If the override SSL port was supplied then use that.
                sslPort = config.getValue("SSL_PORT");
            }

            // Derby writes its error log under var/logs.
            System.setProperty("derby.stream.error.file", WebStudioServer.root + "/var/logs/derby.log");

            // A working directory is created for this server to store some things that need
            // to be written.
            System.setProperty("workingDir", WebStudioServer.root + "/var");

            // The logger is configured as is typical for Java - go
            // find the log4j.properties file in the configuration
            // directory.
            if (WebStudioServer.root.indexOf("/") == 0)
                System.setProperty("log4j.configuration", "file://" + WebStudioServer.root + "/etc/log4j.properties");
            else
                System.setProperty("log4j.configuration", "file:///" + WebStudioServer.root + "/etc/log4j.properties");

            // Make sure that things that are needed are there.
            // FIXME: If anything necessary is missing then we should throw an error and die instead
            // FIXME: of using configured defaults.
            System.out.println("The Application Server is starting");
            // Port and working directory are printed before their defaults are applied, so unset
            // values print as null.
            System.out.println("    - Port              : " + WebStudioServer.port);
            System.out.println("    - Root Directory    : " + WebStudioServer.root);
            System.out.println("    - Working Directory : " + WebStudioServer.workingDir);
            // Default HTTP port is 21079.
            if (WebStudioServer.port == null || WebStudioServer.port.isEmpty())
                WebStudioServer.port = "21079";
            if (WebStudioServer.configDir == null || WebStudioServer.configDir.isEmpty())
                WebStudioServer.configDir = WebStudioServer.root + "/etc";
            if (WebStudioServer.workingDir == null || WebStudioServer.workingDir.isEmpty())
                WebStudioServer.workingDir = WebStudioServer.root + "/var";

            System.out.println("    - SSL Enabled       : " + (sslEnabled ? "TRUE" : "FALSE"));
            if (sslEnabled) {

                // If the keystore path does not exist then use the default.
                if (WebStudioServer.keyStorePath == null || WebStudioServer.keyStorePath.isEmpty())
                    WebStudioServer.keyStorePath = WebStudioServer.root + "/var/webstudio.keystore";

                // Establish the port number to use for SSL access
                if (WebStudioServer.sslPort == null || WebStudioServer.sslPort.isEmpty()) {
                    // The default SSL port is the HTTP port plus 400, e.g. 21079 becomes 21479. A
                    // non-numeric PORT throws NumberFormatException here, which is not caught.
                    int thePort = new Integer(WebStudioServer.port).intValue() + 400;
                    sslPort = new Integer(thePort).toString();
                }

                System.out.println("    - SSL Path          : " + WebStudioServer.keyStorePath);
                System.out.println("    - SSL Port          : " + WebStudioServer.sslPort);
            }

            // Establishes that we will serve the folder appserver that is
            // located in the root.
            System.setProperty("jetty.home", WebStudioServer.root + "/lib/appserver");

            // This creates a simple server on the specified port.
            WebStudioServer.server = new Server();

            //
            // Setup the threading so that we can handle up to 200 simultaeous
            // requests.
            //
            QueuedThreadPool threadPool = new QueuedThreadPool();
            // Keeps 10 threads ready and allows at most 200 concurrent request threads.
            threadPool.setMinThreads(10);
            threadPool.setMaxThreads(200);
            threadPool.setDetailedDump(false);
            WebStudioServer.server.setThreadPool(threadPool);

            //
            // Just minor tweaks to the connector that we're using to
            // orchestrate the web server...
            //
            SelectChannelConnector connector = new SelectChannelConnector();
            // A non-numeric PORT throws NumberFormatException, which is not caught.
            connector.setPort(new Integer(WebStudioServer.port));
            // Idle connections close after 300000 ms (5 minutes).
            connector.setMaxIdleTime(300000);
            connector.setAcceptors(2);
            connector.setStatsOn(false);
            // Once more than 20000 connections are open, the idle limit drops to 5000 ms (5
            // seconds).
            connector.setLowResourcesConnections(20000);
            connector.setLowResourcesMaxIdleTime(5000);

            // All requests are run through the rewrite handler.  It is responsible for making some
            // adjustments to the request before processing it.
            WebStudioServer.server.addConnector(connector);
            // The rewrite handler wraps every other handler, so its rules run before any context
            // sees the request. The pre-rewrite path is kept in the "requestedPath" request
            // attribute.
            rewriteHandler = new RewriteHandler();
            rewriteHandler.setRewriteRequestURI(true);
            rewriteHandler.setRewritePathInfo(false);
            rewriteHandler.setOriginalPathAttribute("requestedPath");

            // Configure SSL if it has been enabled
            if (sslEnabled) {

                // Redirect plain HTTP requests (other than POST) to the SSL port
                HttpsRule httpsRule = new HttpsRule();
                // Rules run in the order added. HttpsRule goes first so its terminating match
                // stops the rules that follow.
                httpsRule.setPort(new Integer(sslPort));
                rewriteHandler.addRule(httpsRule);

                // Configure the keystore to be loaded and then create a connector
                // to service our stuff.
                SslContextFactory factory = new SslContextFactory();
                factory.setKeyStorePath(WebStudioServer.keyStorePath);
                factory.setKeyStorePassword(WebStudioServer.keyStorePassword);
                SslSelectChannelConnector sslConnector = new SslSelectChannelConnector(factory);
                sslConnector.setPort(new Integer(WebStudioServer.sslPort));
                // SSL connections idle out after 30000 ms, a tenth of the plain connector's limit.
                sslConnector.setMaxIdleTime(30000);
                WebStudioServer.server.addConnector(sslConnector);
            }

            // A non-terminating pass-through rule that leaves the target unchanged.
            EmptyRule rule = new EmptyRule();
            rewriteHandler.addRule(rule);

            // A context handler collection is needed (might not have anything in it) so we
            // establish that in our server.  Also, a default handler is configured so that
            // requests which are not handled by other handlers get handled here.
            ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
            DefaultHandler defaultHandler = new DefaultHandler();

            //
            // Requests are logged in NCSA format to daily files under
            // var/logs, kept for 90 days.
            //
            RequestLogHandler requestLogHandler = new RequestLogHandler();
            NCSARequestLog requestLog = new NCSARequestLog();
            requestLog.setFilename(WebStudioServer.root + "/var/logs/yyyy_mm_dd.request.log");
            requestLog.setFilenameDateFormat("yyyy_MM_dd");
            requestLog.setRetainDays(90);
            requestLog.setAppend(true);
            requestLog.setExtended(false);
            requestLog.setLogCookies(false);
            requestLog.setLogTimeZone("GMT");
            requestLogHandler.setRequestLog(requestLog);

            //
            // The set of handlers that are used to process a request.
            // Basically, we have rewrite (defined above), contexts,
            // a default handler and request logging ..
            //
            HandlerCollection handlers = new HandlerCollection();
            // HandlerCollection calls each handler in array order even after a request is handled.
            // The log handler is last so every request gets logged. DefaultHandler answers only
            // what the contexts left unhandled.
            Handler requestHandlers[] = new Handler[3];
            requestHandlers[0] = contextHandlers;
            requestHandlers[1] = defaultHandler;
            requestHandlers[2] = requestLogHandler;
            handlers.setHandlers(requestHandlers);
            rewriteHandler.setHandler(handlers);

            // Server lifecycle and response header settings.
            WebStudioServer.server.setStopAtShutdown(true);
            // A JVM shutdown hook stops the server, allowing up to 1000 ms for in-flight requests.
            WebStudioServer.server.setSendServerVersion(true);
            WebStudioServer.server.setSendDateHeader(true);
            WebStudioServer.server.setGracefulShutdown(1000);
            WebStudioServer.server.setDumpAfterStart(false);
            WebStudioServer.server.setDumpBeforeStop(false);

            // Configuration classes applied to deployed web applications
            String[] configurationClasses = new String[8];
            configurationClasses[0] = "org.eclipse.jetty.webapp.WebInfConfiguration";
            configurationClasses[1] = "org.eclipse.jetty.webapp.WebXmlConfiguration";
            configurationClasses[2] = "org.eclipse.jetty.webapp.MetaInfConfiguration";
            configurationClasses[3] = "org.eclipse.jetty.webapp.FragmentConfiguration";
            configurationClasses[4] = "org.eclipse.jetty.plus.webapp.EnvConfiguration";
            configurationClasses[5] = "org.eclipse.jetty.plus.webapp.PlusConfiguration";
            configurationClasses[6] = "org.eclipse.jetty.webapp.JettyWebXmlConfiguration";
            configurationClasses[7] = "org.eclipse.jetty.webapp.TagLibConfiguration";
            // Set as a server attribute so every web application deployed through this server uses
            // this list.
            WebStudioServer.server.setAttribute("org.eclipse.jetty.webapp.configuration", configurationClasses);

            // The deployment manager is used to keep track of the application that are installed
            // underneath root.  Here, we're telling that tool that we want any and everything to
            // be recognized.
            DeploymentManager deploymentManager = new DeploymentManager();
            WebAppProvider webAppProvider = new WebAppProvider();
            webAppProvider.setMonitoredDirName(WebStudioServer.root + "/lib/webapps");
            webAppProvider.setDefaultsDescriptor(WebStudioServer.root + "/lib/appserver/etc/webdefault.xml");
            // Scans lib/webapps every second for applications added, changed or removed.
            webAppProvider.setScanInterval(1);
            webAppProvider.setContextXmlDir(WebStudioServer.root + "/lib/appserver/contexts");
            webAppProvider.setExtractWars(true);
            deploymentManager.addAppProvider(webAppProvider);

            // Create instances of the above for the web application so that it knows how to
            // log in to the management services and where to keep the configuration files.
            EnvEntry adminUserEntry = null;
            EnvEntry adminPasswordEntry = null;
            EnvEntry configDirEntry = null;
            EnvEntry workingDirEntry = null;
            try {
                // The third argument lets these values replace any env-entry of the same name
                // declared in a web.xml.
                adminUserEntry = new EnvEntry("adminUser", WebStudioServer.adminUser, true);
                adminPasswordEntry = new EnvEntry("adminPassword", WebStudioServer.adminPassword, true);
                configDirEntry = new EnvEntry("configDir", WebStudioServer.configDir, true);
                workingDirEntry = new EnvEntry("workingDir", WebStudioServer.workingDir, true);
            } catch (NamingException ne) {
                System.err.println("ERROR: " + ne.getMessage());
                // A JNDI binding failure ends the process with status -1.
                System.exit(-1);
            }
            defaultHandler.addBean(adminUserEntry);
            defaultHandler.addBean(adminPasswordEntry);
            defaultHandler.addBean(configDirEntry);
            defaultHandler.addBean(workingDirEntry);

            // We add the context collection (contextHandlers) to the deployment manager.
            deploymentManager.setContexts(contextHandlers);
            WebStudioServer.server.addBean(deploymentManager);

            // Install the rewrite handler and run the server until it stops.
            WebStudioServer.server.setHandler(rewriteHandler);
            try {
                WebStudioServer.server.start();
                // Blocks until the server stops. Until then, no later option is looked at.
                WebStudioServer.server.join();
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(-1);
            }
        }

        // If we are stopping the service...
        if (line.hasOption("stop")) {
            try {
                WebStudioServer.server.stop();
            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                System.exit(-1);
            }
        }

        // If we want the version information...
        if (line.hasOption("version")) {
            // Exits with status 0 after printing. When combined with -start, this happens only
            // after the server stops.
            System.out.println(BuildInfo.getFullVersion());
            System.exit(0);
        }
    }
}
