/*
 * Lets the user pick another app's shortcut. It lists every activity that handles
 * ACTION_CREATE_SHORTCUT, sorted by display name, starts the chosen one for a result, and passes
 * that result back to its own caller. activities holds the sorted list, and the list view's
 * positions index straight into it, because the adapter's items are built in that same order.
 */
package com.dralera.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralera.android.config.AppItem;
import com.dralera.android.config.AppSpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the activities that answer ACTION_CREATE_SHORTCUT, runs the chosen one and returns its
 * standard result (EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME, EXTRA_SHORTCUT_ICON or
 * EXTRA_SHORTCUT_ICON_RESOURCE) unchanged to the caller.
 */
public class PickShortcutActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Sorted once in onCreate; element i here is row i of the list, which is what onItemClick
     * relies on.
     */
    private List<ResolveInfo> activities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        activities = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));
        ArrayList<AppItem> items = new ArrayList<AppItem>();
        for (int i = 0; i < activities.size(); i++) {
            ResolveInfo info = activities.get(i);
            // The loop index becomes the item's id, matching its place in activities.
            items.add(new AppItem(i, info.loadLabel(pm).toString(), info.getIconResource(), info.activityInfo.packageName));
        }
        ListView list = new ListView(this);
        list.setAdapter(new AppSpinnerAdapter(this, R.layout.action_content_spinner_item, 0, items));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo info = activities.get(position);
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // An explicit component makes only the chosen activity answer, with no chooser shown.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shortcut's own result goes back as it came; a cancel cancels the pick.
        setResult(resultCode, data);
        finish();
    }
}
