/*
 * Retrofit declarations for the two one-time-code calls. generateOTP and verifyOTP each POST their
 * model body to a path relative to the Retrofit base URL, send the key in the application-Key
 * header, and return a Call to execute or enqueue.
 */
package com.briterex.main.modules.signup;

import com.briterex.main.modules.signup.models.ModelGenerateOtpBody;
import com.briterex.main.modules.signup.models.ModelGenerateOtpResponse;
import com.briterex.main.modules.signup.models.ModelVerifyOtpBody;
import com.briterex.main.modules.signup.models.ModelVerifyOtpResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface OtpApiInterface {
    @POST("api/generateOTP")
    Call<ModelGenerateOtpResponse> generateOTP(@Header("application-Key") String key, @Body ModelGenerateOtpBody generateOtpBody);
    
    @POST("api/verifyOTP")
    Call<ModelVerifyOtpResponse> verifyOTP(@Header("application-Key")String key,@Body ModelVerifyOtpBody verifyOtpBody);
}
