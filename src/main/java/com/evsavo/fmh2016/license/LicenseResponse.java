package com.evsavo.fmh2016.license;

import java.util.regex.Pattern;

/**
 * The fields of the licensing service's signed data,
 * responseCode|nonce|packageName|versionCode|userId|timestamp, optionally followed by ':' and
 * extras, which are ignored.
 */
public class LicenseResponse {
    public int responseCode;
    public long nonce;
    public String packageName;
    public long timestamp;

    /**
     * Returns null for null data, a field count other than six or a non-numeric responseCode,
     * nonce or timestamp.
     */
    public static LicenseResponse parse(String responseData) {
        if (responseData == null) return null;

        int extrasIndex = responseData.indexOf(':');
        String mainData = extrasIndex == -1 ? responseData : responseData.substring(0, extrasIndex);

        // The limit of -1 keeps trailing empty fields, so they still count as fields.
        String[] fields = mainData.split(Pattern.quote("|"), -1);
        if (fields.length != 6) return null;

        LicenseResponse response = new LicenseResponse();
        try {
            response.responseCode = Integer.parseInt(fields[0]);
            response.nonce = Long.parseLong(fields[1]);
            response.timestamp = Long.parseLong(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        response.packageName = fields[2];
        return response;
    }
}
