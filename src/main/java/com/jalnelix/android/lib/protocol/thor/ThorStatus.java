/*
 * Mutable bean filled field by field through setters. code holds values such as those in ThorCode,
 * and data is typed Object so any parsed result fits. Unset ints read as 0 and strings as null.
 */
package com.jalnelix.android.lib.protocol.thor;

/**
 * The status part of a Thor reply; data carries the reply's result on a failure.
 */
public class ThorStatus {
    private int code;
    private int subCode;
    private String message;
    private String description;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
