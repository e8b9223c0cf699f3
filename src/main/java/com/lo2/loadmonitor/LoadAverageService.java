/*
 * Shows a draggable text overlay in a system window and keeps it updated. onCreate builds the
 * layout, adds it to the WindowManager and calls startMonitoring, which starts a LoadAveragePoller
 * that refreshes loadText until running is false. stopMonitoring hides the overlay and ends the
 * poller loop, and onDestroy also ends the loop and removes the window.
 */
package com.lo2.loadmonitor;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadAverageService extends Service implements View.OnTouchListener {

    private static final String logTag = LoadAverageService.class.getSimpleName();
    /**
     * Package-private so LoadTextUpdater can set its text from the UI thread.
     */
    TextView loadText;
    /**
     * Written on the main thread and read by the poller's background thread; volatile makes each
     * write visible to that loop.
     */
    volatile boolean running;
    private RelativeLayout overlayLayout;
    private int touchOffsetX;
    private int touchOffsetY;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(logTag, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(logTag, "onCreate");
        this.overlayLayout = new RelativeLayout(this);
        this.loadText = new TextView(this);

        this.overlayLayout.addView(this.loadText);

        this.loadText.setBackgroundColor(Color.parseColor("#80000000"));
        this.loadText.setTextColor(Color.WHITE);
        this.loadText.setOnTouchListener(this);

        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(2006,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, -3);
        layoutParams.gravity = 53;
        layoutParams.setTitle("Load Average");
        ((WindowManager) getSystemService("window"))
                .addView(this.overlayLayout, layoutParams);
        startMonitoring();
    }

    public void startMonitoring() {
        this.running = true;
        this.overlayLayout.setVisibility(View.VISIBLE);
        // Each call starts a new poller, and that poller's loop exits on its own once running is
        // set to false.
        new LoadAveragePoller(this).execute(new Void[0]);
    }

    public void stopMonitoring() {
        this.running = false;
        this.overlayLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(logTag, "onDestroy");
        this.running = false;

        // The null check and the reset below keep a second call from removing the view twice.
        if (this.overlayLayout != null) {
            ((WindowManager) getSystemService("window")).removeView(this.overlayLayout);
            this.overlayLayout = null;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();

        // On action 0 the offset between the raw touch point and the text's margins is stored. On
        // action 2 the margins are moved to keep that offset; for example, a press at x 300 with
        // leftMargin 100 stores 200, and moving to x 350 then sets leftMargin to 150.
        switch (event.getAction() & 255) {
        case 0:
            RelativeLayout.LayoutParams initialLayoutParams =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            this.touchOffsetX = (touchX - initialLayoutParams.leftMargin);
            this.touchOffsetY = (touchY - initialLayoutParams.topMargin);
            break;
        case 2:
            RelativeLayout.LayoutParams finalLayoutParams =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();
            finalLayoutParams.leftMargin = (touchX - this.touchOffsetX);
            finalLayoutParams.topMargin = (touchY - this.touchOffsetY);
            finalLayoutParams.rightMargin = -250;
            finalLayoutParams.bottomMargin = -250;
            view.setLayoutParams(finalLayoutParams);
        }

        this.overlayLayout.invalidate();
        // Returning true consumes every event, so the rest of the drag sequence keeps arriving
        // here.
        return true;
    }

    public boolean isRunning() {
        return this.running;
    }
}
