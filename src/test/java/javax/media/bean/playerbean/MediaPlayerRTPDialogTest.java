/*
 * Drives the modal RTP dialog the way a caller does. show opens it on a thread of its own, because
 * setVisible(true) blocks while the dialog is open, then waits until the dialog is on screen. It
 * runs the test's actions on the event thread and finally checks that the showing thread has
 * returned. getRTPAdr must then give the typed session after OK, and null after Cancel or a window
 * close.
 */
package javax.media.bean.playerbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class MediaPlayerRTPDialogTest {
    /** Shows the modal dialog as its caller does, acts on it, and waits until show returns. */
    private static MediaPlayerRTPDialog show(Consumer<MediaPlayerRTPDialog> act) throws Exception {
        MediaPlayerRTPDialog dialog = new MediaPlayerRTPDialog(new Frame());
        // setVisible(true) on a modal dialog does not return until the dialog closes, so it runs
        // here instead of on the test thread.
        Thread shower = new Thread(() -> dialog.setVisible(true));
        shower.start();
        while (!dialog.isShowing()) Thread.sleep(20);
        // invokeAndWait runs the actions on the event dispatch thread, as real input would, and
        // returns once they are done.
        EventQueue.invokeAndWait(() -> act.accept(dialog));
        // If the thread is still alive after five seconds, the actions did not close the dialog.
        shower.join(5000);
        assertFalse(shower.isAlive());
        return dialog;
    }

    /**
     * Searches the component tree recursively and calls the first action listener of every button
     * with this label directly, without going through the event queue.
     */
    private static void press(Container c, String label) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof Button && ((Button) comp).getLabel().equals(label)) {
                ((Button) comp).getActionListeners()[0].actionPerformed(new ActionEvent(comp, 0, label));
            } else if (comp instanceof Container) {
                press((Container) comp, label);
            }
        }
    }

    @Test
    void okGivesTheTypedSession() throws Exception {
        MediaPlayerRTPDialog d = show(dialog -> {
            dialog.address.setText("224.1.2.3");
            dialog.port.setText("22224");
            dialog.media.select("video");
            dialog.ttl.setText("4");
            press(dialog, "OK");
        });
        // The fields are joined as address:port/media/ttl.
        assertEquals("224.1.2.3:22224/video/4", d.getRTPAdr());
    }

    @Test
    void cancelAndClosingGiveNull() throws Exception {
        assertNull(show(dialog -> {
            dialog.address.setText("224.1.2.3");
            press(dialog, "Cancel");
        }).getRTPAdr());
        // The closing event is dispatched straight to the dialog, as a click on the window's close
        // box would produce.
        assertNull(show(dialog -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING))).getRTPAdr());
    }
}
