package com.briterex.main.modules.signup.models;

/**
 * JSON body of POST api/generateOTP: the number a code is to be sent to.
 */
public class ModelGenerateOtpBody {

    private String countryCode;
    private String mobileNumber;

    public ModelGenerateOtpBody(String countryCode, String mobileNumber) {
        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;
    }
}
