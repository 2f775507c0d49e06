/*
 * Callbacks through which OTP generation and verification results, or an error message, are
 * delivered to the signup screen implementing them.
 */
package com.briterex.main.modules.signup;

import com.briterex.main.modules.signup.models.ModelGenerateOtpResponse;
import com.briterex.main.modules.signup.models.ModelVerifyOtpResponse;

public interface ActivityMobileNumberView
{
    void setVerifyOtp(ModelVerifyOtpResponse modelVerifyOtpResponse);
    void setOTP(ModelGenerateOtpResponse modelGenerateOtpResponse);
    void setError(String message);
}
