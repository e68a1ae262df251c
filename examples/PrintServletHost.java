import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs the print servlet ji.printer.jiPrintingServlet in Jetty on this machine, at
 * http://localhost:<port>/print.
 *
 * java PrintServletHost documentRoot=<folder> [port=8080] [name=value ...]
 *
 * Every name=value but port is an init parameter of the servlet (documentRoot, outputDirectory,
 * cacheDirectory, maxSplitters). The servlet reads the documents through the viewer's filters,
 * which need AWT: run it with a display (DISPLAY set, or under xvfb-run).
 */
public class PrintServletHost {
    public static void main(String[] args) throws Exception {
        int port = 8080;
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(ji.printer.jiPrintingServlet.class, "/print");
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) continue;
            String name = args[i].substring(0, eq);
            if (name.equals("port")) port = Integer.parseInt(args[i].substring(eq + 1));
            else holder.setInitParameter(name, args[i].substring(eq + 1));
        }
        holder.setInitOrder(0);
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        System.out.println("Print servlet at http://localhost:" + port + "/print");
        server.join();
    }
}
