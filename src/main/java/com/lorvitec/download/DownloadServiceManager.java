/*
 * Static gateway to DownloadService: bindService starts the service, binds to it and, once
 * connected, stores the remote interface in the static service field that sendCommand uses. A
 * wrapper around the caller's ServiceConnection sets that field before forwarding a connect and
 * clears it after forwarding a disconnect, so delegates can use it inside onServiceConnected.
 * unbindService reverses the binding, stops the service and then kills the current process.
 */
package com.lorvitec.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorvitec.utils.AppConfig;

public class DownloadServiceManager {
    /**
     * Null until the connection reports connected and again after disconnect or unbind; callers
     * must check it.
     */
    public static IMusicDownloadInterface service = null;
    /**
     * Only one connection is remembered: a second bindService replaces it, and unbindService then
     * releases only the latest one.
     */
    private static ServiceConnectionWrapper connection = null;

    public static class ServiceBinding {
        ContextWrapper wrapper;

        ServiceBinding(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /*
     * just to get in touch with DownloadService tersely
     * 
     * @params, command is a string of url
     */
    public static void sendCommand(String command) {

        try {
            // Before the connection callback arrives the command is silently dropped.
            if (service != null) {
                service.startDownload(command);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static class ServiceConnectionWrapper implements ServiceConnection {
        ServiceConnection delegate;

        ServiceConnectionWrapper(ServiceConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set before the delegate runs so the delegate already sees a live interface.
            service = IMusicDownloadInterface.Stub.fromBinder(binder);
            if (delegate != null)
                delegate.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (delegate != null)
                delegate.onServiceDisconnected(name);
            // Cleared after the delegate, so it can still read the field during its own callback.
            DownloadServiceManager.service = null;
        }
    }

    public static ServiceBinding bindService(Context context) {
        return bindService(context, null);
    }

    public static ServiceBinding bindService(Context context, ServiceConnection delegate) {
        ServiceBinding binding = null;
        if (context != null) {
            ContextWrapper cw = new ContextWrapper(context);

            // The intent is also stored in AppConfig for other code to reuse.
            AppConfig.downloadServiceIntent = new Intent(cw, DownloadService.class);
            // Starting the service first keeps it alive after unbinding; with flags 0 the bind
            // below does not create it itself.
            cw.startService(AppConfig.downloadServiceIntent);

            connection = new ServiceConnectionWrapper(delegate);
            // Returns null when binding fails or context is null, and unbindService then does
            // nothing.
            if (cw.bindService(AppConfig.downloadServiceIntent, connection, 0))
                binding = new ServiceBinding(cw);
        }
        return binding;
    }

    public static void unbindService(ServiceBinding binding) {
        if (binding != null) {
            ContextWrapper cw = binding.wrapper;
            if (connection != null) {
                cw.unbindService(connection);
                Intent intent = new Intent();
                intent.setClass(cw, DownloadService.class);
                cw.stopService(intent);
                service = null;

                // Ends the whole app process right after stopping the service.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }
    }

    /*
     * check if the sdcard is mounted (read-only or writable)
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        // True for writable and for read-only mounts, so true does not mean files can be written.
        return state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || state.equals(Environment.MEDIA_MOUNTED);
    }
}
