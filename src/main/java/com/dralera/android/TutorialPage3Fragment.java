package com.dralera.android;

import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static page with no animation or setup of its own.
 */
public final class TutorialPage3Fragment extends l {

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        ViewGroup root;

        root = (ViewGroup) inflater.inflate(R.layout.tutorial_page_3, container, false);

        return root;
    }
}
