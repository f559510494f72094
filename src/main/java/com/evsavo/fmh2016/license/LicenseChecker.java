/*
 * Decides whether the app is licensed. It first tries a cached response kept in two private files,
 * and otherwise makes a binder call to the licensing service, whose reply arrives through
 * onTransact. validate discards the cache when it cannot be parsed, is older than one day or fails
 * verification. It then sends a request and polls until the callback clears isBusy. A verified
 * LICENSED result is written back to the files, and any other result deletes them. mLicense and
 * isBusy are static, so the listener instance and the calling instance share them.
 */
package com.evsavo.fmh2016.license;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evsavo.fmh2016.util.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.concurrent.Semaphore;

/**
 * Being a Binder lets a new instance be passed to the service as the listener that receives the
 * result.
 */
public class LicenseChecker extends Binder {

    private static final String LICENSE_PACKAGE = "com.android.vending";
    private static final String LICENSE_SERVICE =
            "com.android.vending.licensing.ILicensingService";

    /**
     * The name of the licensing service.
     */
    public static String getServiceName() {
        return LICENSE_SERVICE;
    }

    /**
     * The package name of the licensing service provider.
     */
    public static String getServicePackage() {
        return LICENSE_PACKAGE;
    }

    private static final String LICENSE_LISTENER =
            "com.android.vending.licensing.ILicenseResultListener";
    /**
     * The same code is used for the outgoing request and for the incoming callback; onTransact
     * ignores any other code but still reports it as handled.
     */
    private static final int LICENSE = 1;

    // Response result codes.
    public final static int LICENSED = 0;
    public final static int NOT_LICENSED = 1;
    public final static int LICENSED_OLD_KEY = 2;
    public final static int ERROR_NOT_MARKET_MANAGED = 3;
    public final static int ERROR_SERVER_FAILURE = 4;
    public final static int ERROR_OVER_QUOTA = 5;

    public final static int ERROR_CONTACTING_SERVER = 0x101;
    public final static int ERROR_INVALID_PACKAGE_NAME = 0x102;
    public final static int ERROR_NON_MATCHING_UID = 0x103;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so a response stamped at time T is accepted until T +
     * 86,400,000.
     */
    private final static long LICENSE_VALIDITY_PERIOD = 24 * 60 * 60 * 1000;//one day

    public static final String mBase64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ" +
                                "8AMIIBCgKCAQEA7sWN+QZFZs2HiA8sHYWfrGZl4" +
                                "T0+Kv6u3PTm0sGOmZBLIRmLTG+d71kwhppvHiD5o" +
                                "GB0kTlBYWhQUh1FV0aB82pWjwETKiQ/uBFWWuuYup" +
                                "yiGIkpOiHikP4H/M0DvWiCWtKeQ1VNct6NhPjyW+w" +
                                "LiOc0rLJCKOB0f3Lt4qfeFIuAPLO6oHnVjDLA9dDG" +
                                "jL5uEsNd0NBbMu9t5mLvZxSvcJPSFNr4zAFWwc+62" +
                                "awXpw9MDHLvIVw+87o0YkZ6oiAREDfjDDJG0qTt8i" +
                                "WSQnSFT2P2pPtFML2xT26B4R580GfttFJt7slRtII" +
                                "Lrm77ByeVZByKfPEpMmqv5R8QYz9ixQIDAQAB";
    private static String FMC_LICENSE_FILE_NAME = "fmh2016j.lic";
    private static String FMC_LICENSE_SIG_FILE_NAME = "fmh2016j.cil";
    static Semaphore mSemaphore = new Semaphore(1);
    /**
     * Set to true just before the request is sent and cleared by the callback or by a failed
     * transact; waitForTransaction spins on it.
     */
    private static boolean isBusy=false;

    private static License mLicense = null;

    /**
     * Handles the license result callback from the licensing service.
     * @return Always returns true
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == LICENSE) {
            // Throws SecurityException if the caller's interface token is not the listener
            // descriptor, so no fields are read from a foreign parcel.
            data.enforceInterface(LICENSE_LISTENER);

            // Read the license result from the listener call.
            if(mLicense==null) mLicense = new License();
            // The read order has to match the service's write order: the result int, then the data
            // string, then the signature string.
            mLicense.result = data.readInt();
            mLicense.data = data.readString();           // JSON string containing license data.
            mLicense.signature = data.readString();      // Signature of the license data.
            // Cleared only after all three fields are stored, so the waiting thread sees a
            // complete License.
            isBusy=false;
        }
        return true;
    }

    public class License {
        public int result = NOT_LICENSED;
        public String data = null;
        public String signature = null;
    };

    /**
     * Returns -1 for a null License or unparseable data. Only a LICENSED result is checked by
     * nonce, package name and signature, and it falls back to NOT_LICENSED if any check fails. Any
     * other code is passed through unchecked, so a stored result of ERROR_SERVER_FAILURE returns
     * 4.
     */
    int verifyLicenseResponse(long nonce, String packageName, License res) {
        if (res != null) {
            // Parse out the fields from the JSON string.
            LicenseResponse response = LicenseResponse.parse(res.data);
            if(response==null) return -1;
            if (res.result == LICENSED) {
                // Create the public key string from the base64 key.
                PublicKey publicKey =
                        Security.generatePublicKey(mBase64PublicKey);

                // Perform verifications:
                // 1. Nonce value.
                // 2. Package name.
                // 3. Signature of the data.
                if ((nonce != response.nonce) ||
                        packageName.compareTo(response.packageName) != 0 ||
                        !Security.verify(publicKey, res.data, res.signature)) {
                    return NOT_LICENSED;
                } else {
                    return LICENSED;
                }
            }
            return res.result;
        }
        else return -1;
    }

    /**
     * The cached response carries the nonce of the request that produced it, so the cache passes
     * only when the caller supplies that same nonce again.
     */
    public int validate(IBinder serviceBinder, Context context, long nonce){
        String packageName = context.getPackageName();
        // Reset so that a License left from an earlier call is never verified as this one's
        // result.
        mLicense=null;
        //если лицензия уже лежит в файле - читаем ее
        if(isLicenseAvailable(context)){
            mLicense=loadLicense(context);
            if(mLicense!=null){
                LicenseResponse response=LicenseResponse.parse(mLicense.data);
                // The checks run in order, so a null parse short-circuits before its timestamp is
                // read, and an expired cache skips the signature check.
                if(response==null||response.timestamp+LICENSE_VALIDITY_PERIOD<System.currentTimeMillis()||
                        verifyLicenseResponse(nonce, packageName, mLicense)!=LICENSED){
                    mLicense=null;
                }
            }
        }
        //если не получилось читать или она просрочена
        if(mLicense==null){
            //лезем в гугл
            initiateTransaction(serviceBinder, context, nonce, packageName);
            //ждем завершения запроса
            waitForTransaction();
        }

        //сохраняем резальтат, если надо
        int result=verifyTransaction(nonce, context, packageName, mLicense);
        // Cleared after use so the next validate call starts with no result.
        mLicense=null;
        return result;

    }

    /**
     * Sleeps 50 ms between checks and returns only once isBusy is false; an interrupt does not end
     * the loop.
     */
    private void waitForTransaction() {
        while (isBusy){
            try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
        }
    }

    /**
     * Verifies a second time, even for a cache that already passed in validate, and the outcome
     * decides the files. A failure removes both files so the next call asks the service again.
     */
    private int verifyTransaction(long nonce, Context context, String packageName, License res){
        int result = verifyLicenseResponse(nonce, packageName, res);
        if(result!=LICENSED){
            removeLicense(context);
        }
        else{
            saveLicense(context, res.data, mLicense.signature);
        }
        return result;
    }

    /**
     * Each file is read in one call into a buffer sized from File.length(). Any I/O failure or
     * unparseable data gives null. The result code comes from the parsed response, because only
     * the data and signature are stored.
     */
    public License loadLicense(Context context){
        byte[] data;
        byte[] signature;
        try{
            File dataFile = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);
            FileInputStream f = new FileInputStream(dataFile);
            data = new byte[(int) dataFile.length()];
            f.read(data);
            f.close();

            File sigFile = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);
            f = new FileInputStream(sigFile);
            signature = new byte[(int) sigFile.length()];
            f.read(signature);
            f.close();
        }
        catch (FileNotFoundException fnfe){
            return null;
        }
        catch (IOException e) {
            return null;
        }
        License res = new License();
        LicenseResponse response=LicenseResponse.parse(new String(data));
        if(response==null) res=null;
        else{
            res.data = new String(data);
            res.signature = new String(signature);
            res.result = response.responseCode;
        }
        return res;
    }

    /**
     * The cache counts as present only when both files exist.
     */
    private boolean isLicenseAvailable(Context context){
        File dataFile = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);
        File sigFile = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);

        return dataFile.exists() && sigFile.exists();
    }

    /**
     * IOException is swallowed. Missing or unparseable files are then treated by validate as no
     * cache, so the service is asked again.
     */
    private void saveLicense(Context context, String data, String signature){
        try {
            FileOutputStream outputStream;
            outputStream = context.openFileOutput(FMC_LICENSE_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.close();

            outputStream = context.openFileOutput(FMC_LICENSE_SIG_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.write(signature.getBytes());
            outputStream.close();

        } catch (IOException e) {

        }
    }
    /**
     * Each file is deleted only if it exists, so calling this with no cache does nothing.
     */
    private void removeLicense(Context context){
        File file = new File(context.getFilesDir() + "/" + FMC_LICENSE_FILE_NAME);
        if(file.exists()) context.deleteFile(FMC_LICENSE_FILE_NAME);
        file = new File(context.getFilesDir() + "/" + FMC_LICENSE_SIG_FILE_NAME);
        if(file.exists()) context.deleteFile(FMC_LICENSE_SIG_FILE_NAME);
    }

    private void initiateTransaction(IBinder serviceBinder, Context context, long nonce, String packageName) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(getServiceName());
            data.writeLong(nonce);
            data.writeString(packageName);
            data.writeStrongBinder(new LicenseChecker());
            // Set before transact, because setting it afterwards could overwrite a callback that
            // had already cleared it and leave waitForTransaction looping.
            isBusy=true;
            // Null reply and flags 0; the answer comes only through the listener binder written
            // above.
            serviceBinder.transact(LICENSE, data, null, 0);
        } catch (RemoteException e) {
            // No callback will arrive, so stop waiting for it.
            isBusy=false;
        }
        // Runs after both the success and the RemoteException paths, returning the parcel to the
        // pool.
        data.recycle();
    }
}
