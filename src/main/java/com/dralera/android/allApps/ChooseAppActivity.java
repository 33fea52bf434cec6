package com.dralera.android.allApps;

/**
 * The drawer started for a result by the action editor, with EXTRA_REQUEST_TYPE set to
 * MODE_CHOOSE: a tap returns the app's intent.
 */
public class ChooseAppActivity extends AllAppsActivity {
}
