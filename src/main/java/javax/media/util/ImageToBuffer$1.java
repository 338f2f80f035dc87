/*
 * Image observer that ignores every update; returning false tells AWT that no further updates are
 * wanted.
 */
package javax.media.util;

import java.awt.Image;
import java.awt.image.ImageObserver;

class ImageToBuffer$1 implements ImageObserver {
    ImageToBuffer$1() {
        super();
    }

    public boolean imageUpdate(Image im, int info, int x, int y, int w, int h) {
        return false;
    }
}
