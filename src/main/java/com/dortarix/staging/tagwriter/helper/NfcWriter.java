/*
 * Writes a string to an NFC tag as one NDEF record of MIME type "application/hsp". A tag that
 * already supports NDEF is checked for writability and capacity, then written. Otherwise the tag
 * is formatted with the message. writeData returns true on success and reports every failure as
 * WriteTagException.
 */
package com.dortarix.staging.tagwriter.helper;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.nio.charset.Charset;

public class NfcWriter {

    public static boolean writeData(Tag tag, String data) throws WriteTagException {
        // The payload is encoded as ISO-8859-1, so characters outside that set are replaced. The
        // record ID is empty.
        NdefMessage message = new NdefMessage(
                new NdefRecord[]{
                // MIME TYPE Message content
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/hsp".getBytes(
                        Charset.forName("US-ASCII")), new byte[0], data.getBytes(Charset.forName("ISO-8859-1"))),
        });

        try {
            // check if tag supports NDEF
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable()) {
                    ndef.close();
                    throw new WriteTagException("not writeable");
                }

                // check if tag size is big enough
                int size = message.toByteArray().length;
                int maxSize = ndef.getMaxSize();
                if (size > maxSize) {
                    ndef.close();
                    throw new WriteTagException(
                            "not enough space. (" + size + " needed, " + maxSize + " usable)");
                }

                try {
                    ndef.writeNdefMessage(message);
                    ndef.close();
                    return true;
                } catch (Exception e) {
                    ndef.close();
                    throw new WriteTagException(e);
                }
            } else {
                // A tag without NDEF support falls back to formatting, which writes the message in
                // the same step.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format == null) {
                    throw new WriteTagException("NDEF not supported");
                }

                try {
                    format.connect();
                    format.format(message);
                    format.close();
                    return true;
                } catch (Exception e) {
                    format.close();
                    throw new WriteTagException(e);
                }
            }
        } catch (WriteTagException e) {
            throw e;
        } catch (Exception e) {
            throw new WriteTagException(e);
        }
    }

    public static class WriteTagException extends Exception {
        public WriteTagException(String message) {
            super(message);
        }

        public WriteTagException(Exception cause) {
            super(cause);
        }

        @Override
        public String toString() {
            // With the cause constructor, the message is the cause's toString, so the cause still
            // shows.
            return super.getMessage();
        }
    }
}
