package com.DaldaNex.V.X.tinyforfacebookfree.Utility.Tools.InternetProblem;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageOneActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;

/**
 * Says that there is no connection. Leaving it asks the web screens beneath to check the
 * connection again and reload when they resume.
 */
public class NoInternetConnectionActivity extends BaseActivityLanguage {
    public static boolean isOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.no_connection);
        setContentView(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            MessageActivity.pendingRefresh = true;
            MessageOneActivity.reloadPending = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isOpen = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOpen = false;
    }
}
