/*
 * Binds to the advertising-id service, waits for its binder, then makes one raw Binder call that
 * writes the service's interface token and reads back a string id. The binder passes from
 * onServiceConnected to the waiting caller through a one-slot queue. Android delivers that
 * callback on the main thread, which is why the wait must happen on another thread. The connection
 * is unbound on every exit path, including the early null returns.
 */
package ly.warp.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service. Blocks, so it is not
 * called on the main thread.
 */
public class GoogleAdInfoClient {

    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static class GoogleAdInfo {
        private final String mId;

        GoogleAdInfo(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    /**
     * Null when the service cannot be bound or does not answer within ten seconds.
     */
    public static GoogleAdInfo getGoogleAdvertisingInfo(Context context) {
        // Capacity one: offer keeps the first binder and drops any later one without blocking.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        try {
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                return null;
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null)
                return null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                binder.transact(1, data, reply, 0);
                // Rethrows an error the service wrote into the reply; the catch below turns it
                // into null.
                reply.readException();
                return new GoogleAdInfo(reply.readString());
            } finally {
                // Parcels come from a shared pool and are returned whether the call succeeds or
                // throws.
                data.recycle();
                reply.recycle();
            }
        } catch (Exception e) {
            // Any failure, including an interrupted wait or a RemoteException from transact, ends
            // here as null.
            WarpUtils.warn("[WARP Trace] Google advertising id unavailable", e);
            return null;
        } finally {
            context.unbindService(connection);
        }
    }
}
