/*
 * Inflates a fixed layout without attaching it to the container and returns it; the page has no
 * state, listeners or animation.
 */
package com.dralera.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TutorialPage3Fragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root;

        root = (ViewGroup) inflater.inflate(R.layout.tutorial_page_3, container, false);

        return root;
    }
}
