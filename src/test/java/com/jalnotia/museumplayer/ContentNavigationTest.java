/*
 * Checks ContentNavigation.select, a pure function from a navigation action and what is on screen
 * to the target that action drives. The cases run from an attached presentation, through a loaded
 * bundle with one or more items, to a lone web page with no bundle.
 */
package com.jalnotia.museumplayer;

import static com.jalnotia.museumplayer.ContentNavigation.Action.BACK;
import static com.jalnotia.museumplayer.ContentNavigation.Action.FORWARD;
import static com.jalnotia.museumplayer.ContentNavigation.Action.HOME;
import static com.jalnotia.museumplayer.ContentNavigation.Target.BUNDLE_ITEM;
import static com.jalnotia.museumplayer.ContentNavigation.Target.NONE;
import static com.jalnotia.museumplayer.ContentNavigation.Target.PAGE_HISTORY;
import static com.jalnotia.museumplayer.ContentNavigation.Target.PAGE_IN_DOCUMENT;
import static com.jalnotia.museumplayer.ContentNavigation.Target.PRESENTATION_SLIDE;
import static com.jalnotia.museumplayer.ContentNavigation.Target.REMOTE_URL_RELOAD;
import static com.jalnotia.museumplayer.ContentNavigation.Target.RESTART_SINGLE_ITEM;
import static com.jalnotia.museumplayer.ContentNavigation.select;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContentNavigationTest {
    // Arguments: action, presentation attached, bundle loaded, item count, web page, page history.
    @Test public void targetFollowsWhatIsOnScreen() {
        // With a presentation attached and no bundle, Home goes to the slide.
        assertEquals(PRESENTATION_SLIDE, select(HOME, true, false, 0, false, false));
        assertEquals(PRESENTATION_SLIDE, select(FORWARD, true, true, 3, false, false));
        // Once a bundle is loaded, Home goes to the bundle item while Forward still moves the
        // slide.
        assertEquals(BUNDLE_ITEM, select(HOME, true, true, 3, false, false));

        // A web page with its own history takes Back, even with a bundle of three items loaded.
        assertEquals(PAGE_HISTORY, select(BACK, false, true, 3, true, true));

        // Without page history, Forward steps between bundle items when there are two. With one
        // item it stays in the document, and Home restarts that item.
        assertEquals(BUNDLE_ITEM, select(FORWARD, false, true, 2, true, false));
        assertEquals(PAGE_IN_DOCUMENT, select(BACK, false, true, 1, true, false));
        assertEquals(NONE, select(FORWARD, false, true, 1, false, false));
        assertEquals(RESTART_SINGLE_ITEM, select(HOME, false, true, 1, true, false));

        // With no bundle, Forward stays in the page and Home reloads the remote URL; with nothing
        // on screen there is no target.
        assertEquals(PAGE_IN_DOCUMENT, select(FORWARD, false, false, 0, true, false));
        assertEquals(REMOTE_URL_RELOAD, select(HOME, false, false, 0, true, false));
        assertEquals(NONE, select(BACK, false, false, 0, false, false));
    }
}
