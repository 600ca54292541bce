package com.huawei.vrservice.utils;

/**
 * VRException
 *
 */
public class VRException extends RuntimeException {
    private String errorMsg;

    /**
     * VRException
     * @param errorMsg String
     */
    public VRException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    /**
     * toString
     * @return String
     */
    public String toString() {
        return this.errorMsg;
    }
}
