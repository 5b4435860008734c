/*
 * Package-private callback for a rotation in degrees around a focus point.
 */
package rc.letshow.ui.component.photoview;

interface OnRotateListener {

    void onRotate(float degrees, float focusX, float focusY);

}
