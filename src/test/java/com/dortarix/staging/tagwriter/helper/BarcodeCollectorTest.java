/*
 * Unit tests for BarcodeCollector that turn every callback into a line of text in calls, in order,
 * so one list comparison checks which callbacks fired and with which arguments.
 */
package com.dortarix.staging.tagwriter.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarcodeCollectorTest {
    private final List<String> calls = new ArrayList<>();
    private final BarcodeCollector collector = new BarcodeCollector(new BarcodeCollector.Callback() {
        public void onBarcode(int sid, int current, int total) {
            calls.add("barcode " + sid + " " + current + "/" + total);
        }

        public void onComplete(int easyCode, int easyMode, String lastBarcode, int dataLen, String compressed) {
            calls.add("complete " + easyCode + " " + easyMode + " " + lastBarcode + " " + dataLen + " " + compressed);
        }

        public void onWrongSid(int sid, int version) {
            calls.add("wrong sid " + sid + " v" + version);
        }

        public void onWrongVersion(int sid, int version) {
            calls.add("wrong version " + sid + " v" + version);
        }

        public void onDecodeError() {
            calls.add("decode error");
        }
    });

    private void handle(String... texts) {
        for (String text : texts) {
            collector.handleBarcode(text);
        }
    }

    @Test
    public void rejectedAndRepeatedBarcodesKeepWhatIsHeld() {
        // In order: index 1 is held, its repeat makes no call, sid 8 and version 2 are rejected,
        // then come three decode errors (only seven fields, a non-numeric index, index 3 not below
        // total 3), and index 0 is held. The trailing ';' stays in the data because the split
        // keeps at most eight fields.
        handle("1;9;1;3;0;0;4;b;",
                "1;9;1;3;0;0;4;b;", "1;8;0;3;0;0;4;a", "2;9;0;3;0;0;4;a",
                "1;9;0;3;0;0;4", "1;9;x;3;0;0;4;a", "1;9;3;3;0;0;4;a",
                "1;9;0;3;0;0;4;a");
        assertEquals(Arrays.asList("barcode 9 1/3", "wrong sid 8 v1", "wrong version 9 v2",
                "decode error", "decode error", "decode error", "barcode 9 2/3"), calls);
        // The rejections leave indices 1 and 0 held, so the set is still unfinished.
        assertTrue(collector.hasData());
    }

    @Test
    public void lastPartCompletesTheSetInIndexOrderAndEmptiesIt() {
        // Parts arrive as 2, 0, 1; the TreeMap joins them by index as "a;" + "b" + "c" = "a;bc",
        // and lastBarcode is the text that completed the set.
        handle("1;9;2;3;5;6;7;c", "1;9;0;3;5;6;7;a;", "1;9;1;3;5;6;7;b");
        // Three onBarcode calls come first, so the completion is entry 3.
        assertEquals("complete 5 6 1;9;1;3;5;6;7;b 7 a;bc", calls.get(3));
        assertFalse(collector.hasData());

        calls.clear();
        // A set whose total is 1 completes on its first barcode.
        handle("1;4;0;1;1;2;3;z");
        assertEquals(Arrays.asList("barcode 4 1/1", "complete 1 2 1;4;0;1;1;2;3;z 3 z"), calls);
        assertFalse(collector.hasData());
    }
}
