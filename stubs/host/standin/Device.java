package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The device's part under Robolectric, as a phone would give it to the program: a device id,
 * free space on its storage, a network, the two Play service stand-ins registered for their
 * intents and the stand-in server up. Used by the start launcher and the tests; no part of the
 * program.
 */
public final class Device
{
    public static LicensingServiceStandIn licensing;
    public static BillingServiceStandIn billing;

    private Device()
    {
    }

    /** Free space, Wi-Fi, the Play services and the server, as on a ready phone. */
    public static void prepare() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c81d4e5b607");
        setFreeSpaceMB(1024);
        setNetwork(true, false);
        licensing = LicensingServiceStandIn.register(app);
        billing = BillingServiceStandIn.register(app);
        StandInServer.start(new File(System.getProperty("standin.www")));
    }

    public static void setFreeSpaceMB(int mb)
    {
        Application app = RuntimeEnvironment.getApplication();
        int blocks = (int) (mb * 1024L * 1024L / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getFilesDir(), blocks, blocks, blocks);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks, blocks);
    }

    public static void setNetwork(boolean wifi, boolean mobile)
    {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo network(int type, boolean connected)
    {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
