/*
 * Extracts the resultStatus value from the raw result string and ignores the other parts.
 */
package com.pritatix.mediaplay.mode;

import android.text.TextUtils;

/**
 * Result string of Alipay's PayTask.pay: resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {

    private String resultStatus;

    public AliPayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        String key = "resultStatus={";
        int start = rawResult.indexOf(key);
        if (start < 0) {
            return;
        }
        start += key.length();
        // Trace: for resultStatus={9000};memo={}, start lands just after the opening brace and end
        // at the next closing brace, giving 9000. A missing key or missing closing brace leaves
        // resultStatus null.
        int end = rawResult.indexOf("}", start);
        if (end >= 0) {
            resultStatus = rawResult.substring(start, end);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
