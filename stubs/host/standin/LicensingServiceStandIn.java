package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Google Play's licensing service, for the tests and the start launcher; it is not
 * Google's service. It always refuses: each request is answered, before onTransact returns, with
 * NOT_LICENSED, data carrying the request's nonce and package, and an empty signature. It has no
 * key, so nothing it sends can pass the program's check.
 */
public final class LicensingServiceStandIn extends Binder
{
    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
    private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
    private static final int CHECK_LICENSE = 1;
    private static final int VERIFY_LICENSE = 1;
    private static final int NOT_LICENSED = 1;

    private final AtomicInteger requests = new AtomicInteger();

    /** Registers a new stand-in for the licensing intent the program binds to. */
    public static LicensingServiceStandIn register(Application app)
    {
        LicensingServiceStandIn binder = new LicensingServiceStandIn();
        Intent i = new Intent(SERVICE).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
                new ComponentName("com.android.vending", "LicensingServiceStandIn"), binder);
        return binder;
    }

    /** The number of requests answered so far. */
    public int requests()
    {
        return requests.get();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        if (code != CHECK_LICENSE) return super.onTransact(code, data, reply, flags);

        data.enforceInterface(SERVICE);
        long nonce = data.readLong();
        String packageName = data.readString();
        IBinder listener = data.readStrongBinder();

        String signedData = NOT_LICENSED + "|" + nonce + "|" + packageName + "|720|standin-user|" + System.currentTimeMillis();
        Parcel answer = Parcel.obtain();
        try
        {
            answer.writeInterfaceToken(LISTENER);
            answer.writeInt(NOT_LICENSED);
            answer.writeString(signedData);
            answer.writeString("");
            listener.transact(VERIFY_LICENSE, answer, null, 0);
        }
        finally
        {
            answer.recycle();
        }
        requests.incrementAndGet();
        return true;
    }
}
