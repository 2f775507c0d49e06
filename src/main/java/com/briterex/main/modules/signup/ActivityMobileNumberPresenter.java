/*
 * Declares two OTP operations, each taking an API key and a request body and returning nothing, so
 * results must reach callers some other way.
 */
package com.briterex.main.modules.signup;

import com.briterex.main.modules.signup.models.ModelGenerateOtpBody;
import com.briterex.main.modules.signup.models.ModelVerifyOtpBody;

public interface ActivityMobileNumberPresenter {
    void generateOtp(String apiKey, ModelGenerateOtpBody modelGenerateOtpBody);
    void verifyOTP(String apiKey, ModelVerifyOtpBody modelVerifyOtpBody);
}
