/*
 * A hidden bar gives 0; a visible 120 px bar gives 120 on a 1080 px stage, 80 on an 80 px stage
 * and 0 on an empty one.
 */
package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NavBarInsetTest {
    @Test public void insetIsTheVisibleBarBoundedByTheStage() {
        assertEquals(0, NavBarInset.contentBottomInsetPx(false, 120, 1080));
        assertEquals(120, NavBarInset.contentBottomInsetPx(true, 120, 1080));
        assertEquals(80, NavBarInset.contentBottomInsetPx(true, 120, 80));
        assertEquals(0, NavBarInset.contentBottomInsetPx(true, 120, 0));
    }
}
