package com.DaldaNex.V.X.tinyforfacebookfree.Extras.MiniChatHead;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;

/**
 * Shows a chat-head bubble over other apps on a "TalkToBubbleHeads" broadcast (extras IDWrapper
 * and MiniServiceUrl). Tapping the bubble opens that conversation in MessageOneActivity and
 * removes the bubble.
 */
public class ChatHeadService extends Service {

    private WindowManager windowManager;
    private ImageView bubble;
    private String bubbleUrl = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBubble(intent.getStringExtra("IDWrapper"), intent.getStringExtra("MiniServiceUrl"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // targetSdk 32 still lets a runtime receiver be registered without export flags.
        registerReceiver(receiver, new IntentFilter("TalkToBubbleHeads"));
    }

    @SuppressWarnings("deprecation")
    private void showBubble(String label, String url) {
        bubbleUrl = url;
        // A second broadcast only points the bubble that is already shown at the new conversation.
        if (bubble != null) {
            bubble.setContentDescription(label);
            return;
        }
        bubble = new ImageView(this);
        bubble.setImageResource(R.drawable.ic_chat_head);
        bubble.setContentDescription(label);
        bubble.setOnClickListener(this::onBubbleClick);

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(bubble, params);
    }

    private void onBubbleClick(View view) {
        Intent intent = new Intent(this, MessageOneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MessageActivity", bubbleUrl);
        startActivity(intent);
        removeBubble();
    }

    private void removeBubble() {
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        removeBubble();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
