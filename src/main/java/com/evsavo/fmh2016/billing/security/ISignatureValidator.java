package com.evsavo.fmh2016.billing.security;

/**
 * An interface for verifying the signature of the data received from the billing service.
 */
public interface ISignatureValidator {
    /**
     * Called for each transaction to verify the signature of the transaction data.
     *
     * @param signedData A JSON string containing the details of the transaction.
     * @param signature  The signature of the transaction data
     * @return true if the signature is valid
     */
    boolean validate(String signedData, String signature);
}
