/*
 * Stand-in for an NFC tag, a device that this machine lacks: an android.nfc.Tag over an INfcTag
 * that keeps the NdefMessage written to it. The tag is NDEF (of a given size, writable or
 * read-only), NDEF-formatable (formatNdef makes it NDEF), or plain NFC-A with neither.
 */
package nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class StandInTag extends INfcTag.Default {
    private static final int SUCCESS = 0;

    public final Tag tag;
    /** The message last written, or null. */
    public NdefMessage message;
    private boolean ndef;

    /** technology: TagTechnology.NDEF, NDEF_FORMATABLE or NFC_A. */
    public StandInTag(int technology, int maxSize, boolean writable) {
        ndef = technology == TagTechnology.NDEF;

        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE,
                writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{technology}, new Bundle[]{extras}, 1, 0, this);
        // Robolectric's connect() never reaches the tag, so the tag reports itself as connected.
        tag.setConnectedTechnology(technology);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        // Any cookie counts as current.
        return true;
    }

    @Override
    public boolean isNdef(int handle) {
        return ndef;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        ndef = true;
        return SUCCESS;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage msg) {
        // The size is not checked against maxSize here.
        message = msg;
        return SUCCESS;
    }
}
