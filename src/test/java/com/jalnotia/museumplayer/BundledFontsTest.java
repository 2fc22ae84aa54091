/*
 * Checks how BundledFonts.typeface turns a family name plus bold and italic flags into a Typeface.
 * A cut shipped in the app's assets loads as it is. A family shipped without the requested cut
 * gets its regular file with the style applied. Other names, a null AssetManager and a null name
 * come from the platform.
 */
package com.jalnotia.museumplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTypeface;

/** Which face a slide's family name gets, from the app's own assets. */
@RunWith(RobolectricTestRunner.class)
public class BundledFontsTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    private final BundledFonts fonts = new BundledFonts();

    @Test
    public void shippedCutsLoadFromAssetsAndMissingCutsAreSynthesised() {
        // Cambria bold is shipped as its own file, so no synthetic style is needed and the style
        // reads NORMAL.
        Typeface bold = fonts.typeface(assets, "Cambria", true, false);
        assertFace("fonts/Cambria-Bold.ttf", Typeface.NORMAL, bold);
        // Face names match whatever their case, and the answer is kept.
        assertSame(bold, fonts.typeface(assets, " cambria ", true, false));
        // Only the regular Calibri file is expected, so bold italic is applied to it as a style.
        assertFace("fonts/Calibri-Regular.ttf", Typeface.BOLD_ITALIC,
                fonts.typeface(assets, "Calibri", true, true));
    }

    @Test
    public void otherFacesFallBackToThePlatform() {
        // Garamond has no asset, so the platform family name comes back with the requested style.
        assertFace("Garamond", Typeface.ITALIC, fonts.typeface(assets, "Garamond", false, true));
        // Without assets even a shipped family comes from the platform.
        assertFace("Cambria", Typeface.BOLD, fonts.typeface(null, "Cambria", true, false));
        // A null family gets the very instance that Typeface.defaultFromStyle returns for that
        // style.
        assertSame(Typeface.defaultFromStyle(Typeface.BOLD), fonts.typeface(assets, null, true, false));
    }

    /**
     * For an asset face the shadow records the asset path as its family name; for a platform face
     * it records the name that was asked for.
     */
    private static void assertFace(String expectedSource, int expectedStyle, Typeface actual) {
        ShadowTypeface.FontDesc description = shadowOf(actual).getFontDescription();
        assertEquals(expectedSource, description.getFamilyName());
        assertEquals(expectedStyle, description.getStyle());
    }
}
