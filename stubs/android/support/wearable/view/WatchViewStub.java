// Stand-in for the wearable support library's WatchViewStub, which is not served to these
// machines. A FrameLayout that, once attached to its window, inflates the layout of its
// rectLayout attribute into itself and then calls the OnLayoutInflatedListener. (The library
// picks roundLayout on round screens; the screens here are taken as rectangular.) Written from the
// app's callers; only the members they use.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    /** Told once the layout has been inflated. */
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is the app's (app:rectLayout), so it is found by its name.
        if (attrs != null)
            for (int i = 0; i < attrs.getAttributeCount(); i++)
                if ("rectLayout".equals(attrs.getAttributeName(i)))
                    rectLayout = attrs.getAttributeResourceValue(i, 0);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated || rectLayout == 0)
            return;
        inflated = true;
        LayoutInflater.from(getContext()).inflate(rectLayout, this, true);
        if (listener != null)
            listener.onLayoutInflated(this);
    }
}
