// Stand-in for the Alipay SDK's pay call (billing); written from this app's calls: answers cancelled (unpaid) unless a test called setPaidForTest(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes the following pay answers paid (9000) or cancelled (6001). */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /**
     * Answers at once with no payment screen, unlike Alipay's blocking pay flow.
     */
    public String pay(String orderInfo, boolean showLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={cancelled by user};result={}";
    }
}
