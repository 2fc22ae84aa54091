package com.jalnotia.museumplayer;

/** The bottom margin that keeps stage content above the on-screen navigation bar. */
final class NavBarInset {

    private NavBarInset() {
    }

    /**
     * Returns 0 while the bar is hidden, else the bar's height, never more than the stage's
     * height nor less than 0.
     */
    static int contentBottomInsetPx(boolean barVisible, int barHeightPx, int stageHeightPx) {
        if (!barVisible) {
            return 0;
        }
        // A bar of 144 px on a 100 px stage gives 100, and a negative height gives 0.
        return Math.max(0, Math.min(barHeightPx, stageHeightPx));
    }
}
