/*
 * Sends OTP generation and verification requests through the injected Retrofit interface and
 * reports each outcome to the view. Both calls are asynchronous: enqueue returns at once, and the
 * view's setter or setError runs later from the Retrofit callback. Only HTTP 200 counts as
 * success; any other status or a failed call yields the same error text for that operation.
 */
package com.briterex.main.modules.signup;

import android.content.Context;

import com.briterex.main.modules.signup.models.ModelGenerateOtpBody;
import com.briterex.main.modules.signup.models.ModelGenerateOtpResponse;
import com.briterex.main.modules.signup.models.ModelVerifyOtpBody;
import com.briterex.main.modules.signup.models.ModelVerifyOtpResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMobileNumberImpl implements ActivityMobileNumberPresenter{
    Context context;

    ActivityMobileNumberView view;

    OtpApiInterface otpApiInterface;

    /**
     * Package-private constructor; the three collaborators are stored as given and reused for
     * every request.
     */
    ActivityMobileNumberImpl(Context context,ActivityMobileNumberView view,OtpApiInterface otpApiInterface)
    {
        this.context=context;
        this.view=view;
        this.otpApiInterface=otpApiInterface;
    }
    @Override
    public void generateOtp(String apiKey, ModelGenerateOtpBody modelGenerateOtpBody) {
        System.out.println("GETOTP");
        otpApiInterface.generateOTP(apiKey,modelGenerateOtpBody).enqueue(new Callback<ModelGenerateOtpResponse>() {
            @Override
            public void onResponse(Call<ModelGenerateOtpResponse> call, Response<ModelGenerateOtpResponse> response) {
                // Only exactly 200 is accepted, so other 2xx codes such as 201 or 204 also go to
                // setError.
                if(response.code()==200){
                    view.setOTP(response.body());
                }
                else{
                    view.setError("Otp generation failed.Try again.");
                }
            }

            @Override
            public void onFailure(Call<ModelGenerateOtpResponse> call, Throwable t) {
                // Network errors and failures while handling the response land here and show the
                // same message as a non-200 reply.
                view.setError("Otp generation failed.Try again.");
            }
        });
    }

    @Override
    public void verifyOTP(String apiKey, ModelVerifyOtpBody modelVerifyOtpBody) {
        // Mirrors generateOtp: a non-200 reply and a failed call both report "Invalid OTP", so the
        // view cannot tell a wrong code from a network error.
        otpApiInterface.verifyOTP(apiKey,modelVerifyOtpBody).enqueue(new Callback<ModelVerifyOtpResponse>() {
            @Override
            public void onResponse(Call<ModelVerifyOtpResponse> call, Response<ModelVerifyOtpResponse> response) {
                if(response.code()==200){
                    view.setVerifyOtp(response.body());
                }
                else{
                    view.setError("Invalid OTP");
                }

            }

            @Override
            public void onFailure(Call<ModelVerifyOtpResponse> call, Throwable t) {
                view.setError("Invalid OTP");
            }
        });
    }
}
