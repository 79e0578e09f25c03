/*
 * Plain holder for one logged SMS: its id, number, message and sent date, set and read through
 * accessors with no checks, so unset fields stay zero or null.
 */
package com.lannenia.utils;

/**
 * One logged SMS: a row of the SmsLog table.
 */
public class Sms {
    private int id;
    private String number;
    private String message;
    /**
     * Date kept as text; the tests parse it as yyyy-MM-dd HH:mm:ss in UTC and expect it shown in
     * local time.
     */
    private String sentDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(String sentDate) {
        this.sentDate = sentDate;
    }
}
