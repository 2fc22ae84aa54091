package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void resources() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals("Museum Player", c.getString(com.jalnotia.museumplayer.R.string.app_name));
        assertEquals("ai.ralrodor.player", c.getPackageName());
    }
}
