/*
 * Writes an MMS PDU into the inherited output buffer (mMessage, mPosition), using the header map
 * BackupInfo filled rather than the PDU's own headers. make writes the fixed leading fields, then
 * each header only when the map holds it. Values that need a length prefix are built first in a
 * separate buffer by compose, then copied in behind their length. For retrieve-conf, appendBody
 * adds the multipart body, reading part data through the content resolver when the part holds none
 * in memory.
 */
package com.htc.dnatransfer.backupservice.wrapper.agent.message;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Composes the PDUs the framework's composer does not (retrieve-conf with all its headers,
 * delivery-ind, read-orig-ind) from the headers BackupInfo read from the Mms cursor; a
 * retrieve-conf also carries the loaded PDU's multipart body.
 */
public class PduComposer extends com.google.android.mms.pdu.PduComposer {
    private static final String TAG = PduComposer.class.getSimpleName();
    /**
     * Each of these is written as two octets, field then value.
     */
    private static final int[] OCTET_FIELDS = { PduHeaders.DELIVERY_REPORT, PduHeaders.PRIORITY,
            PduHeaders.READ_REPORT, PduHeaders.REPORT_ALLOWED, PduHeaders.STATUS, PduHeaders.READ_STATUS };
    /**
     * Single-octet tokens and well-known parameter and header codes written raw with append,
     * already in their high-bit short form.
     */
    private static final int ADDRESS_PRESENT_TOKEN = 0x80;
    private static final int RELATIVE_TOKEN = 0x81;
    private static final int PARAMETER_CHARSET = 0x81;
    private static final int PARAMETER_NAME = 0x85;
    private static final int PARAMETER_TYPE = 0x89;
    private static final int PARAMETER_START = 0x8A;
    private static final int HEADER_CONTENT_LOCATION = 0x8E;
    private static final int HEADER_CONTENT_ID = 0xC0;

    private final GenericPdu mPdu;
    private final HashMap<Integer, Object> mHeaders;
    private final ContentResolver mResolver;

    public PduComposer(Context context, GenericPdu pdu, MessageBackupAgent.BackupInfo info) {
        super(context, pdu);
        mPdu = pdu;
        // Keys are PduHeaders field ids. make casts each value by field (byte[] text, Long times,
        // Integer octets, EncodedStringValue, ArrayList of addresses), so a value of another type
        // throws ClassCastException.
        mHeaders = info.mPduHeaderMap;
        mResolver = context.getContentResolver();
    }

    /**
     * The PDU bytes: message type, transaction id, version, then every header BackupInfo holds;
     * null when a retrieve-conf part's data cannot be read.
     */
    @Override
    public byte[] make() {
        // Clears the inherited buffer, so calling make again on the same instance starts from
        // empty instead of appending.
        mMessage.reset();
        mPosition = 0;
        int type = mPdu.getMessageType();
        // Message type, transaction id and version lead the PDU, in that order, as MMS
        // encapsulation requires.
        appendOctet(PduHeaders.MESSAGE_TYPE);
        appendOctet(type);
        appendText(PduHeaders.TRANSACTION_ID);
        appendOctet(PduHeaders.MMS_VERSION);
        appendShortInteger(mPdu.getMmsVersion());
        appendText(PduHeaders.MESSAGE_ID);
        if (mHeaders.get(PduHeaders.DATE) != null) {
            appendOctet(PduHeaders.DATE);
            appendDateValue((Long) mHeaders.get(PduHeaders.DATE));
        }
        final EncodedStringValue from = (EncodedStringValue) mHeaders.get(PduHeaders.FROM);
        if (from != null) {
            appendOctet(PduHeaders.FROM);
            // The From value is length-prefixed, so its bytes are composed first to learn the
            // length that appendValue writes ahead of them.
            appendValue(compose(new Runnable() {
                public void run() {
                    append(ADDRESS_PRESENT_TOKEN);
                    appendEncodedString(withAddressType(from));
                }
            }));
        }
        // Every address gets its own field octet, so three recipients in TO give three TO headers,
        // in list order.
        for (int field : new int[] { PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC }) {
            @SuppressWarnings("unchecked")
            ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaders.get(field);
            if (list != null) {
                for (EncodedStringValue address : list) {
                    appendOctet(field);
                    appendEncodedString(withAddressType(address));
                }
            }
        }
        if (mHeaders.get(PduHeaders.SUBJECT) != null) {
            appendOctet(PduHeaders.SUBJECT);
            appendEncodedString((EncodedStringValue) mHeaders.get(PduHeaders.SUBJECT));
        }
        appendText(PduHeaders.MESSAGE_CLASS);
        appendRelativeTime(PduHeaders.EXPIRY);
        appendRelativeTime(PduHeaders.DELIVERY_TIME);
        for (int field : OCTET_FIELDS) {
            Integer value = (Integer) mHeaders.get(field);
            // The provider keeps 0 for a header the message did not have.
            if (value != null && value != 0) {
                appendOctet(field);
                appendOctet(value);
            }
        }
        // Only retrieve-conf carries a body here. One unreadable part makes the whole PDU null
        // rather than a partial one.
        if (type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF && !appendBody()) {
            return null;
        }
        return mMessage.toByteArray();
    }

    private void appendText(int field) {
        byte[] value = (byte[]) mHeaders.get(field);
        if (value != null) {
            appendOctet(field);
            appendTextString(value);
        }
    }

    private void appendRelativeTime(int field) {
        final Long seconds = (Long) mHeaders.get(field);
        // Zero and negative values are left out, just like a missing value.
        if (seconds != null && seconds > 0) {
            appendOctet(field);
            appendValue(compose(new Runnable() {
                public void run() {
                    // The value-length written ahead covers both the token and the long integer.
                    append(RELATIVE_TOKEN);
                    appendLongInteger(seconds);
                }
            }));
        }
    }

    /**
     * Content-Type (with the multipart Type and Start parameters), then the parts: each its
     * header length, data length, headers and data.
     */
    private boolean appendBody() {
        PduBody body = ((MultimediaMessagePdu) mPdu).getBody();
        // A null body gives 0 parts, but the Content-Type and a part count of 0 are still written.
        final int count = body == null ? 0 : body.getPartsNum();
        Object contentType = mHeaders.get(PduHeaders.CONTENT_TYPE);
        // Falls back to multipart.related when the map has no content type.
        final String messageType = contentType != null ? (String) contentType : "application/vnd.wap.multipart.related";
        final PduPart first = count > 0 ? body.getPart(0) : null;
        appendOctet(PduHeaders.CONTENT_TYPE);
        appendValue(compose(new Runnable() {
            public void run() {
                appendTextString(messageType);
                // Start and Type are only added for a .related type with at least one part; Start
                // is dropped when the first part has no Content-ID.
                if (first != null && messageType.endsWith(".related")) {
                    if (first.getContentId() != null) {
                        append(PARAMETER_START);
                        appendTextString(first.getContentId());
                    }
                    append(PARAMETER_TYPE);
                    appendTextString(first.getContentType());
                }
            }
        }));
        // The part count as a uintvar, which the multipart format puts ahead of the parts.
        appendUintvarInteger(count);
        for (int i = 0; i < count; i++) {
            final PduPart part = body.getPart(i);
            // In-memory data is used first; otherwise the bytes come from the part's data URI.
            byte[] data = part.getData() != null ? part.getData() : readData(part);
            if (data == null) {
                return false;
            }
            // Composed apart because the header block's length has to be written before it.
            byte[] headers = compose(new Runnable() {
                public void run() {
                    appendValue(compose(new Runnable() {
                        public void run() {
                            appendTextString(part.getContentType());
                            if (part.getCharset() != 0) {
                                append(PARAMETER_CHARSET);
                                // Values up to 127 fit a one-octet short integer with the high bit
                                // set, so 106 becomes 0xEA. Larger values use the long-integer
                                // form.
                                if (part.getCharset() <= 127) {
                                    appendShortInteger(part.getCharset());
                                } else {
                                    appendLongInteger(part.getCharset());
                                }
                            }
                            if (part.getName() != null) {
                                append(PARAMETER_NAME);
                                appendTextString(part.getName());
                            }
                        }
                    }));
                    if (part.getContentLocation() != null) {
                        append(HEADER_CONTENT_LOCATION);
                        appendTextString(part.getContentLocation());
                    }
                    if (part.getContentId() != null) {
                        append(HEADER_CONTENT_ID);
                        // Content-ID goes out as a quoted string, unlike the other part values.
                        appendQuotedString(part.getContentId());
                    }
                }
            });
            // Part layout: header length, data length, header bytes, data bytes.
            appendUintvarInteger(headers.length);
            appendUintvarInteger(data.length);
            arraycopy(headers, 0, headers.length);
            arraycopy(data, 0, data.length);
        }
        return true;
    }

    private byte[] readData(PduPart part) {
        InputStream in = null;
        try {
            in = mResolver.openInputStream(part.getDataUri());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            // Runs on both success and failure, so the stream is never left open.
            EasyUtil.close(in);
        }
    }

    /** Phone numbers and IP addresses carry their /TYPE= suffix in a PDU, as the framework writes them. */
    private static EncodedStringValue withAddressType(EncodedStringValue address) {
        String suffix;
        // Only results 1, 3 and 4 get a suffix; anything else returns the original object
        // unchanged.
        switch (checkAddressType(address.getString())) {
        case 1:
            suffix = "/TYPE=PLMN";
            break;
        case 3:
            suffix = "/TYPE=IPV4";
            break;
        case 4:
            suffix = "/TYPE=IPV6";
            break;
        default:
            return address;
        }
        // Keeps the original charset. For example, a string the check classifies as 1 gains
        // "/TYPE=PLMN" at its end.
        return new EncodedStringValue(address.getCharacterSet(), (address.getString() + suffix).getBytes());
    }

    private void appendValue(byte[] value) {
        // The value-length, then the bytes, so a reader can skip the value without parsing it.
        appendValueLength(value.length);
        arraycopy(value, 0, value.length);
    }

    /** What the runnable appends, written to a buffer of its own instead of the message. */
    private byte[] compose(Runnable appender) {
        // Saves the outer buffer and position and restores them afterwards, so compose calls can
        // nest, as in the part headers, without disturbing what was already written.
        ByteArrayOutputStream saved = mMessage;
        int savedPosition = mPosition;
        mMessage = new ByteArrayOutputStream();
        mPosition = 0;
        appender.run();
        byte[] result = mMessage.toByteArray();
        mMessage = saved;
        mPosition = savedPosition;
        return result;
    }
}
