package com.DaldaNex.V.X.tinyforfacebookfree.MainCore.MainPackage.Activities.AutoLoginPackage;

import com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base.BaseActivityLanguage;

/**
 * The login screen that the in-app browser returns to when a login page opened it.
 */
public class AutoLogin extends BaseActivityLanguage {
    public static boolean isOpen;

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
