/* Stand-in for ogwork's GestureTransformableView, which no registry serves: an ImageView that pinch gestures scale
 * and one-finger drags move. */
package jp.ogwork.gesturetransformableview.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureTransformableImageView extends ImageView {
    public static final int GESTURE_DRAGGABLE = 1;
    public static final int GESTURE_SCALABLE = 4;

    private final int gestureFlag;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public GestureTransformableImageView(Context context, int gestureFlag) {
        super(context);
        this.gestureFlag = gestureFlag;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(getScaleX() * detector.getScaleFactor(), 5f));
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((gestureFlag & GESTURE_SCALABLE) != 0) scaleDetector.onTouchEvent(event);
        if ((gestureFlag & GESTURE_DRAGGABLE) != 0 && event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setTranslationX(getTranslationX() + event.getRawX() - lastX);
                setTranslationY(getTranslationY() + event.getRawY() - lastY);
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
        }
        return true;
    }
}
