package com.dralera.android.hud;

import android.view.View;

public final class HudVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final HudController hudController;

    public HudVisibilityListener(HudController hudController) {
        this.hudController = hudController;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Records the new visibility first. It then lays out every non-null corner area again and
        // shows all four.
        hudController.systemUiVisibility = visibility;
        // corners has four slots, and empty slots are skipped.
        for (int i = 0; i < 4; i++)
            if (hudController.corners[i] != null) hudController.corners[i].relayout(hudController.context);
        // Show the corner area at each of the four corners
        hudController.setCornerHidden(0, false);
        hudController.setCornerHidden(1, false);
        hudController.setCornerHidden(2, false);
        hudController.setCornerHidden(3, false);
    }
}
