package com.DaldaNex.V.X.tinyforfacebookfree.Utility.Languages.Base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen of the app.
 */
public class BaseActivityLanguage extends AppCompatActivity {
}
