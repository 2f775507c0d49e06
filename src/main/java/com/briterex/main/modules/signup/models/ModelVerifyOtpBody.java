package com.briterex.main.modules.signup.models;

/**
 * JSON body of POST api/verifyOTP: the number and the code the user typed.
 */
public class ModelVerifyOtpBody {

    private String countryCode;
    private String mobileNumber;
    private String oneTimePassword;

    public ModelVerifyOtpBody(String countryCode, String mobileNumber, String oneTimePassword) {
        this.countryCode = countryCode;
        this.mobileNumber = mobileNumber;
        this.oneTimePassword = oneTimePassword;
    }
}
