/*
 * Holds one page of messages with the lowest and highest Id in the whole table, letting the caller
 * tell whether earlier or later pages exist.
 */
package com.lannenia.utils;

import java.util.List;

public class SmsQueryResult {
    private List<Sms> smses;
    private long minVal;
    private long maxVal;

    public SmsQueryResult(List<Sms> smses,long minVal, long maxVal) {
        this.smses = smses;
        this.minVal = minVal;
        this.maxVal = maxVal;
    }

    public List<Sms> getSmses() {
        return smses;
    }

    public long getMinVal() {
        return minVal;
    }

    public long getMaxVal() {
        return maxVal;
    }
}
