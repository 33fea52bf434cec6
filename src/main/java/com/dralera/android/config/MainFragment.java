/*
 * Builds the main menu screen and wires each row and bottom bar button to its action. The rows
 * replace the shared container with the gesture commands, settings or feedback screens, or launch
 * the tutorial. The bottom bar buttons share or rate the app, request an upgrade, or show the
 * about dialog. The host activity must implement NoticeDialogListener: onAttach stores it, and the
 * upgrade button forwards to it. Whether the upgrade button shows depends on a stored option that
 * EncryptedPreferences decrypts and ActionUtils parses, read afresh each time the view is created.
 */
package com.dralera.android.config;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralera.android.R;
import com.dralera.android.TutorialActivity;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.EncryptedPreferences;

/**
 * Main fragment with links to the gesture commands, settings, feedback and
 * help, plus the bottom action bar.
 */
public final class MainFragment extends PrefListFragment
{
    /**
     * Host activity cast in onAttach; used only by the upgrade click handler, which cannot fire
     * before the view exists and so always runs after attachment.
     */
    private NoticeDialogListener listener;
    /**
     * Assigned in onCreateView, so it stays null until the view has been built.
     */
    public View upgradeButton;

    @Override
    public void onAttach(Context activity)
    {
        // A host that does not implement the interface fails at attach time, with a message that
        // includes the activity's toString.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the NoticeDialogListener so we can send events to
            // the host
            listener = (NoticeDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(
                R.layout.fragment_main, container, false);

        view.findViewById(R.id.gestureCmds)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each navigation row replaces whatever fragment occupies R.id.container
                        // and adds the transaction to the back stack, so Back pops it and brings
                        // this menu back.
                        final FragmentTransaction transaction =
                                getFragmentManager().beginTransaction();

                        final GestureCmdsFragment fragmentToAdd =
                                new GestureCmdsFragment();

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.replace(R.id.container, fragmentToAdd);
                        transaction.addToBackStack(null);

                        transaction.commit();
                    }
                });

        view.findViewById(R.id.settings)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final FragmentTransaction transaction =
                                getFragmentManager().beginTransaction();

                        final SettingsFragment fragmentToAdd =
                                new SettingsFragment();

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // The tag lets other code find this settings fragment with
                        // findFragmentByTag; the gesture commands fragment above is added
                        // untagged.
                        transaction.replace(R.id.container, fragmentToAdd, "fragmentUiPref");
                        transaction.addToBackStack(null);

                        transaction.commit();
                    }
                });

        // The feedback row opens PreferencesFragment. Its icon drawable is mutated before tinting,
        // so the multiply filter changes only this copy's state and not other views sharing the
        // same drawable.
        view.findViewById(R.id.feedback)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final FragmentTransaction transaction =
                                getFragmentManager().beginTransaction();

                        final PreferencesFragment fragmentToAdd =
                                new PreferencesFragment();

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.replace(R.id.container, fragmentToAdd, "fragmentFeedbackPref");
                        transaction.addToBackStack(null);

                        transaction.commit();
                    }
                });

        ((ImageView)view.findViewById(R.id.feedbackIcon)).getDrawable()
                .mutate().setColorFilter(0x8A000000,
                PorterDuff.Mode.MULTIPLY);

        view.findViewById(R.id.help)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Help leaves the fragment stack and starts TutorialActivity as a separate
                        // activity.
                        final Intent i = new Intent(getActivity(), TutorialActivity.class);
                        startActivity(i);
                    }
                });

                       ((ImageView)view.findViewById(R.id.
                helpIcon)).getDrawable().mutate().setColorFilter(
                       0x8A000000, PorterDuff.Mode.MULTIPLY);

        // The share, rate, upgrade and about buttons are all looked up inside the bottom bar view.
        final View actionBar = view.findViewById(R.id.bottom_action_bar);

        actionBar.findViewById(R.id.action_share)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Sends the store listing link as plain text through ACTION_SEND, started
                        // directly rather than through a chooser.
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "https://play.google.com/store/apps/details?" +
                                        "id=com.dralera.android");
                        intent.setType("text/plain");
                        startActivity(intent);
                    }
                });

        actionBar.findViewById(R.id.action_rate)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tries the market scheme first; if no app handles it, startActivity
                        // throws ActivityNotFoundException and the same listing opens as an https
                        // page instead.
                        final String appPackageName = getActivity().getPackageName();

                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW
                                    , Uri.parse("market://details?id="
                                    + appPackageName)));
                        }
                        catch (android.content.ActivityNotFoundException anfe)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.
                                    parse("https://play.google.com/store/apps/"
                                            + "details?id=" + appPackageName)));
                        }
                    }
                });

        // Reads the raw stored value for key 9 through ActionUtils. EncryptedPreferences decrypts
        // it, and parseBoolArg, given the same 9, turns the result into buyEnabled.
        final String optionsString = ActionUtils.loadPrefValue(getActivity(),
                9);

        final boolean buyEnabled = ActionUtils
                .parseBoolArg(new EncryptedPreferences(getActivity())
                        .decryptNullable(optionsString),
                        9);

        upgradeButton = actionBar.findViewById(R.id.action_upgrade);

        // When true, GONE removes the upgrade button so it takes no space. Otherwise it is shown
        // and a click asks the host to start the upgrade for all_gesture_cmd_types. The value is
        // read only here, so a change appears only when the view is rebuilt.
        if (buyEnabled)
        {
            upgradeButton.setVisibility(View.GONE);
        }
        else
        {
            upgradeButton.setVisibility(View.VISIBLE);

            upgradeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onUpgradeRequested("all_gesture_cmd_types");
                }
            });
        }

        actionBar.findViewById(R.id.action_about)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The about dialog goes through the activity's support fragment manager
                        // under the tag FragmentAbout and takes no part in the container's back
                        // stack.
                        new AboutDialogFragment().show(
                                getActivity().getSupportFragmentManager(),
                                "FragmentAbout");
                    }
                });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // PreferencesFragment sets its own title. Popping back recreates this view, so this call
        // restores the app name. The cast needs an AppCompatActivity host with a support action
        // bar.
        super.onViewCreated(view, savedInstanceState);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
    }


    /**
     * Implemented by the host activity; receives the feature name the upgrade button requests.
     */
    public interface NoticeDialogListener {
        public void onUpgradeRequested(String featureName);
    }
}
