// Stand-in for the wearable support library's ConfirmationActivity, which is not served to these
// machines. Shows its EXTRA_MESSAGE under a success or failure mark, as EXTRA_ANIMATION_TYPE asks,
// then closes. Written from the app's callers; only the members they use.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    /** How long the confirmation stays, in ms. */
    private static final long DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView mark = new TextView(this);
        mark.setTextSize(48);
        mark.setGravity(Gravity.CENTER);
        mark.setText(getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == FAILURE_ANIMATION
                ? "\u2717" : "\u2713");
        layout.addView(mark);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        if (message != null) {
            TextView text = new TextView(this);
            text.setGravity(Gravity.CENTER);
            text.setText(message);
            layout.addView(text);
        }
        setContentView(layout);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION);
    }
}
