package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities;

import android.os.Bundle;

import com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MiniExternal.MessageActivity;
import com.DaldaNex.V.X.tinyforfacebookfree.R;
import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;

import helpers.ActivityNavigator;

/**
 * The launcher. Holds the theme colours the screens read, in "#RRGGBB" form, and opens the
 * Messages screen on the inbox.
 */
public class MainActivity extends BaseActivityLanguage {
    public static String statusBarColor = "#2D4373",
            primaryColor = "#3B5998",
            backgroundColor = "#E9EBEE",
            textColor = "#FFFFFF",
            accentColor = "#4267B2",
            accentTextColor = "#FFFFFF";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActivityNavigator(this).openActivity(MessageActivity.class,
                MessageActivity.isActivityStarted,
                "MessageActivityFromMain",
                "https://touch.facebook.com/messages/",
                R.anim.slide_up, R.anim.no_animation);
        finish();
    }
}
