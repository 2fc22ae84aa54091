package com.jalnotia.museumplayer;

/**
 * Picks what the on-screen Back, Forward and Home (and the swipe gesture) act on, from what is on
 * screen. The first matching row wins:
 * <pre>
 * situation                          BACK / FORWARD                     HOME
 * presentation, no bundle            PRESENTATION_SLIDE                 PRESENTATION_SLIDE
 * presentation inside a bundle       PRESENTATION_SLIDE                 (bundle rows below)
 * web page with history that way     PAGE_HISTORY                       (never: no history asked)
 * bundle of 2+ items                 BUNDLE_ITEM                        BUNDLE_ITEM
 * bundle of 1 item                   PAGE_IN_DOCUMENT on a web page,    RESTART_SINGLE_ITEM
 *                                    else NONE
 * web page, no bundle                PAGE_IN_DOCUMENT                   REMOTE_URL_RELOAD
 * nothing shown                      NONE                               NONE
 * </pre>
 * Pure logic, free of Android types.
 */
final class ContentNavigation {

    enum Action { BACK, FORWARD, HOME }

    /** What the action moves. NONE does nothing. */
    enum Target {
        NONE, PRESENTATION_SLIDE, BUNDLE_ITEM, RESTART_SINGLE_ITEM, PAGE_HISTORY,
        PAGE_IN_DOCUMENT, REMOTE_URL_RELOAD
    }

    private ContentNavigation() {
    }

    static Target select(Action action, boolean presentationAttached, boolean bundleLoaded,
            int bundleItemCount, boolean webPagePresent, boolean webHasHistory) {
        boolean home = action == Action.HOME;
        // Home inside a bundle restarts the bundle, as for any other item.
        if (presentationAttached && !(home && bundleLoaded)) {
            return Target.PRESENTATION_SLIDE;
        }
        // This test comes before the bundle rows, so Back inside a bundle's web item walks the
        // page history before changing item.
        if (!home && webPagePresent && webHasHistory) {
            return Target.PAGE_HISTORY;
        }
        if (bundleLoaded) {
            // bundleItemCount is read only when a bundle is loaded.
            if (bundleItemCount > 1) {
                return Target.BUNDLE_ITEM;
            }
            if (home) {
                return Target.RESTART_SINGLE_ITEM;
            }
            // A single item has no neighbour to move to, so Back and Forward can only scroll
            // within a web page.
            return webPagePresent ? Target.PAGE_IN_DOCUMENT : Target.NONE;
        }
        if (webPagePresent) {
            return home ? Target.REMOTE_URL_RELOAD : Target.PAGE_IN_DOCUMENT;
        }
        return Target.NONE;
    }
}
