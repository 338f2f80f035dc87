package javax.media.bean.playerbean;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Routes the window-close event to the same dialog call that the MediaPlayerRTPDialog$3 button
 * uses, so closing and that button act alike.
 */
class MediaPlayerRTPDialog$1 extends WindowAdapter {
    private final MediaPlayerRTPDialog dialog;

    MediaPlayerRTPDialog$1(MediaPlayerRTPDialog dialog) {
        super();
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
        MediaPlayerRTPDialog.access$000(dialog);
    }
}
