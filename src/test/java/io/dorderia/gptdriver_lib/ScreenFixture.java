package io.dorderia.gptdriver_lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A plain screen made in code, in Robolectric's 320x470 display: a button across the top that
 * turns the screen green, a text field below it, and a touch area below that. What reaches the
 * screen (gestures, keys) is written to events.
 */
public class ScreenFixture {
    public static final int GREEN = Color.rgb(0, 200, 0);

    public final List<String> events = new CopyOnWriteArrayList<>();
    public LinearLayout root;
    public EditText field;

    /** Shows the screen; call it from the test thread, which under INSTRUMENTATION_TEST is not the main one. */
    public ScreenFixture() {
        keepClockRunning();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(this::show);
    }

    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        Button button = new Button(activity);
        field = new EditText(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        button.setText("Go green");
        button.setOnClickListener(view -> root.setBackgroundColor(GREEN));
        field.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                events.add("key " + keyCode);
            }
            return true;
        });
        View touchArea = new View(activity);
        touchArea.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
                events.add(MotionEvent.actionToString(event.getActionMasked()) + " " + (int) event.getRawX() + " " + (int) event.getRawY());
            }
            return true;
        });
        root.addView(button, new LinearLayout.LayoutParams(-1, 100));
        root.addView(field, new LinearLayout.LayoutParams(-1, 100));
        root.addView(touchArea, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(root);
        field.requestFocus();
    }

    /**
     * Robolectric's clock stands still, and UiAutomator's waits loop on it: a daemon thread moves
     * it on with real time, as on a device.
     */
    private static synchronized void keepClockRunning() {
        if (clock != null) {
            return;
        }
        clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    private static Thread clock;
}
