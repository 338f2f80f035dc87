/*
 * The dialog lays its four labelled inputs out in a grid above an OK/Cancel row. Because it is
 * modal, setVisible(true) returns only after OK, Cancel or the window's close box has called
 * dispose. Only the OK path sets rtpAdr, so a caller reads getRTPAdr after setVisible returns and
 * gets null for the other two paths.
 */
package javax.media.bean.playerbean;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog that asks for an RTP session: address, port, media type and time to live.
 * OK keeps them as address:port/media/ttl; Cancel and closing the window keep nothing.
 */
public class MediaPlayerRTPDialog extends Dialog {
    TextField address = new TextField(15);
    TextField port = new TextField(6);
    Choice media = new Choice();
    /**
     * TTL starts as 1 unless the user edits it.
     */
    TextField ttl = new TextField("1", 4);
    private String rtpAdr = null;

    public MediaPlayerRTPDialog(Frame frame) {
        // The true argument makes the dialog modal.
        super(frame, "RTP Session", true);
        media.add("audio");
        media.add("video");

        // Four rows of two cells, filled row by row, so each label sits left of its input.
        Panel fields = new Panel(new GridLayout(4, 2));
        fields.add(new Label("IP address:"));
        fields.add(address);
        fields.add(new Label("Port:"));
        fields.add(port);
        fields.add(new Label("Media type:"));
        fields.add(media);
        fields.add(new Label("TTL:"));
        fields.add(ttl);
        add(fields, BorderLayout.CENTER);

        Button ok = new Button("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                keepSession();
            }
        });
        Button cancel = new Button("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        Panel buttons = new Panel();
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        // Runs after every component is added, so the size fits all of them.
        pack();
    }

    private void keepSession() {
        rtpAdr = address.getText().trim() + ":" + port.getText().trim() + "/"
                + media.getSelectedItem() + "/" + ttl.getText().trim();
        // Disposes only after rtpAdr is set, so the caller's setVisible returns with the value
        // already in place.
        dispose();
    }

    public String getRTPAdr() {
        return rtpAdr;
    }
}
