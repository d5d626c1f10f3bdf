package com.android.vending.billing;

import java.util.function.BiConsumer;

/** Test code's switch of the Play billing stand-in: purchases get paid and reported to seller. */
public final class PlayBillingPayments {

    public static void payTo(BiConsumer<String, String> seller) {
        PlayBilling.payments = seller == null ? null : seller::accept;
    }

    private PlayBillingPayments() {
    }
}
