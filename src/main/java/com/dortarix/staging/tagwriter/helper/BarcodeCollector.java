package com.dortarix.staging.tagwriter.helper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the parts of a payload that is split over a set of barcodes. Each barcode's text is
 * seven numbers, each ended by ';', then that part's data:
 * version;sid;index;total;easyCode;easyMode;dataLen;data
 * Once every part of a set is held, their data is joined in index order and handed on.
 */
public class BarcodeCollector {
    private static final int VERSION = 1;
    private static final int NUMBERS = 7;

    public interface Callback {
        /**
         * current counts the parts held, not the index of the barcode just scanned.
         */
        void onBarcode(int sid, int current, int total);

        void onComplete(int easyCode, int easyMode, String lastBarcode, int dataLen, String compressed);

        void onWrongSid(int sid, int version);

        void onWrongVersion(int sid, int version);

        void onDecodeError();
    }

    private final Callback callback;
    /** The data of the parts held, by index. */
    private final Map<Integer, String> parts = new TreeMap<>();
    private int sid;

    public BarcodeCollector(Callback callback) {
        this.callback = callback;
    }

    /** True while parts of an unfinished set are held. */
    public boolean hasData() {
        return !parts.isEmpty();
    }

    public void handleBarcode(String text) {
        // The limit keeps any ';' in the data inside the last field, so "1;9;0;3;0;0;4;a;" gives
        // the data "a;".
        String[] fields = text.split(";", NUMBERS + 1);
        int[] numbers = new int[NUMBERS];
        // Without an eighth field there is no data and this is a decode error; an empty data field
        // still decodes.
        boolean decoded = fields.length > NUMBERS;
        for (int i = 0; decoded && i < NUMBERS; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i]);
            } catch (NumberFormatException e) {
                decoded = false;
            }
        }
        // These are read even when decoding failed, but the check below then returns before they
        // are used.
        int version = numbers[0];
        int barcodeSid = numbers[1];
        int index = numbers[2];
        int total = numbers[3];

        // Since index is at least 0 and below total, a total of zero or less is also a decode
        // error.
        if (!decoded || index < 0 || index >= total) {
            callback.onDecodeError();
            return;
        }
        if (version != VERSION) {
            callback.onWrongVersion(barcodeSid, version);
            return;
        }
        // The sid is fixed only while parts are held, so an empty collector takes any sid.
        if (hasData() && barcodeSid != sid) {
            callback.onWrongSid(barcodeSid, version);
            return;
        }
        // A repeated part is dropped with no callback, so progress is not counted twice.
        if (parts.containsKey(index)) {
            return;
        }

        sid = barcodeSid;
        parts.put(index, fields[NUMBERS]);
        callback.onBarcode(sid, parts.size(), total);

        if (parts.size() == total) {
            StringBuilder data = new StringBuilder();
            for (String part : parts.values()) {
                data.append(part);
            }
            // This is cleared before onComplete, so the callback sees hasData() false and may
            // start a new set.
            parts.clear();
            // easyCode, easyMode and dataLen come from the barcode that completed the set, not
            // from part 0.
            callback.onComplete(numbers[4], numbers[5], text, numbers[6], data.toString());
        }
    }
}
