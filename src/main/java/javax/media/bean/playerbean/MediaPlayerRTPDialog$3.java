package javax.media.bean.playerbean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button handler that shares the window-close path, access$000, with MediaPlayerRTPDialog$1.
 */
class MediaPlayerRTPDialog$3 implements ActionListener {
    private final MediaPlayerRTPDialog dialog;

    MediaPlayerRTPDialog$3(MediaPlayerRTPDialog dialog) {
        super();
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        MediaPlayerRTPDialog.access$000(dialog);
    }
}
