// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(final String requestId, final GetUserIdRequestStatus status, final String userId) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
    }

    public String getRequestId() { return requestId; }
    public GetUserIdRequestStatus getUserIdRequestStatus() { return status; }
    public String getUserId() { return userId; }
}
