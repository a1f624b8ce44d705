package com.obvitix.updater.restore.domain;

import android.content.Context;
import android.net.Uri;

/**
 * The telephony provider's URIs and thread lookup used by the restore, handed on to the
 * framework's android.provider.Telephony (its Mms is named Mmss here).
 */
public final class Telephony {

    public static final class Sms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;
    }

    public static final class Mmss {
        public static final Uri CONTENT_URI = android.provider.Telephony.Mms.CONTENT_URI;
    }

    public static final class Threads {
        public static long getOrCreateThreadId(Context context, String recipient) {
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipient);
        }
    }
}
