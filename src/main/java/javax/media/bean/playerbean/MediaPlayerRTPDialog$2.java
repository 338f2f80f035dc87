package javax.media.bean.playerbean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Button handler that forwards every action to the dialog's access$100 call and does nothing else.
 */
class MediaPlayerRTPDialog$2 implements ActionListener {
    private final MediaPlayerRTPDialog dialog;

    MediaPlayerRTPDialog$2(MediaPlayerRTPDialog dialog) {
        super();
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        MediaPlayerRTPDialog.access$100(dialog);
    }
}
