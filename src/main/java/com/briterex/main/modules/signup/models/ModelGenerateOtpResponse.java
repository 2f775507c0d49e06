package com.briterex.main.modules.signup.models;

/**
 * JSON answer of POST api/generateOTP: a status and a "response" object carrying a "code".
 */
public class ModelGenerateOtpResponse {

    private String status;
    private Response response;

    public String getStatus() {
        return status;
    }

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
