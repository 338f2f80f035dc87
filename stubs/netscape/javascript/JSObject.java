/*
 * Stand-in for the browser's netscape.javascript.JSObject. The web page that hosts the applet,
 * with its script, belongs to the browser, a host program that can't be had here. The window's
 * document answers getElementById with an element whose value is the page's field of that id,
 * here the applet's parameter of that name; any other call to the page's script prints the
 * function's name and its arguments and returns null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {
    private final Applet applet;
    private final boolean document;
    private final String elementId;

    private JSObject(Applet applet, boolean document, String elementId) {
        super();
        this.applet = applet;
        this.document = document;
        this.elementId = elementId;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet, false, null);
    }

    public Object getMember(String name) {
        if (elementId != null) {
            return name.equals("value") ? applet.getParameter(elementId) : null;
        }
        return !document && name.equals("document") ? new JSObject(applet, true, null) : null;
    }

    public Object call(String function, Object... args) {
        if (document && function.equals("getElementById")) {
            return new JSObject(applet, false, String.valueOf(args[0]));
        }
        System.out.println(function + " " + Arrays.toString(args));
        return null;
    }
}
