package ai.ralrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalroDorLogTest {
    @Test
    public void safeCleansAndRedacts() {
        assertEquals("", RalroDorLog.safe(null));
        assertEquals("line one line two", RalroDorLog.safe("line one\r\nline two\u0000"));
        String redacted = RalroDorLog.safe("Authorization: Bearer abc.def.ghi token=s3cr3t&x=1 {\"password\":\"hunter2\"}");
        assertFalse(redacted, redacted.contains("abc.def.ghi"));
        assertFalse(redacted, redacted.contains("s3cr3t"));
        assertFalse(redacted, redacted.contains("hunter2"));
        assertTrue(redacted, redacted.contains("x=1"));
        assertEquals(RalroDorLog.MAX_CHARS, RalroDorLog.safe("y".repeat(5000)).length());
    }

    @Test
    public void recentEntriesKeepTheNewestCleanedLines() {
        for (int i = 0; i < RalroDorLog.CAPACITY + 5; i++) {
            RalroDorLog.info("event", "n=" + i);
        }
        RalroDorLog.warn("token_store", "bad\nline Bearer xyz");
        List<String> entries = RalroDorLog.recentEntries();
        assertEquals(RalroDorLog.CAPACITY, entries.size());
        assertTrue(entries.get(0), entries.get(0).endsWith(" I event n=6"));
        String last = entries.get(entries.size() - 1);
        assertTrue(last, last.endsWith(" W token_store bad line Bearer <redacted>"));
    }
}
