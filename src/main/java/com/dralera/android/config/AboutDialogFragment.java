package com.dralera.android.config;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralera.android.R;
import com.dralera.android.cache.ActionUtils;

/**
 * Frg containing the AlertDialog to display the "about"
 */
public final class AboutDialogFragment extends android.support.v4.app.DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.about);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builder and inflater both take the host activity, so this runs only while the fragment
        // is attached; getActivity() returns null otherwise.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A null parent is passed because the dialog becomes the view's container, so layout
        // params on the layout's root element are not applied.
        final View view = inflater.inflate(R.layout.about, null);

        // Set the icon
        ((ImageView)view.findViewById(R.id.icon)).setBackgroundResource(R.drawable.ic_launcher);

        // Set the title
        final TextView versionInfoText = (TextView)view.findViewById(R.id.version_info);
        try {
            // Looks up this app's own package with flags 0 just to read versionName; for a
            // versionName of 2.1 the first line ends in v2.1 and a second credit line follows it.
            final PackageInfo info = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            versionInfoText.setText("Corner Swipe " + " v" + info.versionName
                    + "\n" + "Release by Sam Sample");
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version line falls back to the app name string
            // alone.
            versionInfoText.setText(R.string.app_name);
        }

        // Set the copyright info
        final TextView copyrightText = (TextView)view.findViewById(R.id.copyright);

        copyrightText.setText("\u00a9 2016 Example Studio.\nAll rights reserved.");

        // Set the Privacy Policy URL link
        final TextView privacyPolicyText = (TextView) view.findViewById(R.id.privacyPolicy);
        // Wrapped in an anchor tag so ActionUtils.fromHtmlText yields text carrying a link span;
        // both the target and the visible label come from string resources.
        final String privacyPolicyHtml = "<a href=\""
                + getString(R.string.privacy_policy_url)
                + "\">" + getString(R.string.privacy_policy) + "</a>";
        privacyPolicyText.setText(
                ActionUtils.fromHtmlText(privacyPolicyHtml));
        // Without LinkMovementMethod the span is drawn as a link but taps on it do nothing.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Set the Support URL link
        final TextView supportText = (TextView) view.findViewById(R.id.feedback);
        // A mailto target, so a tap hands the address to whichever installed app handles mailto
        // links.
        final String supportHtml = "<a href=\""
                + "mailto:feedback@mail.example\">"
                + getString(R.string.problems_feedback) + "</a>";

        supportText.setText(ActionUtils.fromHtmlText(supportHtml));
        supportText.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
