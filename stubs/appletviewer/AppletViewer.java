/*
 * Stand-in for the web browser that hosts an applet, a host program that can't be had here:
 * java appletviewer.AppletViewer CLASS name=value ...
 * The name=value pairs are the applet's parameters and the page's fields (which the JSObject
 * stand-in reads through getParameter). The applet is put in a frame of its width and height,
 * then init() and start() are called, as a browser does; closing the window calls stop() and
 * destroy(), then exits.
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub {
    final Map<String, String> parameters = new HashMap<String, String>();
    final Applet applet;
    final Frame frame;
    boolean active = false;

    public AppletViewer(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(args[0]);
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(size("width", 640), size("height", 480));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    private int size(String name, int otherwise) {
        String value = parameters.get(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    /** As a browser opens the page: init(), start(), then the window is shown. */
    public Applet start() {
        applet.init();
        applet.start();
        active = true;
        frame.setVisible(true);
        return applet;
    }

    /** As a browser leaves the page: stop(), destroy(), and the window goes. */
    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }

    public static void main(String[] args) throws Exception {
        new AppletViewer(args).start();
    }
}
