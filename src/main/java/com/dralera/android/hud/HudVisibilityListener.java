package com.dralera.android.hud;

import android.view.View;

public final class HudVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final HudController hudController;

    public HudVisibilityListener(HudController hudController) {
        this.hudController = hudController;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Records the new visibility first. It then updates every non-null side menu and refreshes
        // all four edges.
        hudController.systemUiVisibility = visibility;
        // sideMenus has four slots, and empty slots are skipped.
        for (int i = 0; i < 4; i++)
            if (hudController.sideMenus[i] != null) hudController.sideMenus[i].update(hudController.displayState);
        // Refresh the side menu on each of the four edges
        hudController.updateSideMenu(0, false);
        hudController.updateSideMenu(1, false);
        hudController.updateSideMenu(2, false);
        hudController.updateSideMenu(3, false);
    }
}
