/*
 * Binder interface for the download service, with four calls: start a download by URL, query a
 * URL's status or percent, and list task URLs. Stub is the service-side base: its onTransact
 * checks the interface token, reads the argument Parcel, calls the abstract method and writes the
 * reply. Proxy is the client side: each method writes the token and arguments, calls transact
 * synchronously and reads the reply in the same order. fromBinder picks between them, returning
 * the local object when the binder lives in the same process and a Proxy otherwise.
 */
package com.lorvitec.download;

public interface IMusicDownloadInterface extends android.os.IInterface {
    /**
     * Service code extends this and implements the four methods; the transaction codes below must
     * match on both sides.
     */
    public abstract class Stub extends android.os.Binder
            implements
                com.lorvitec.download.IMusicDownloadInterface {
        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface on its own binder returns
         * it without a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 返回binder对应的本地接口，不是本地接口时返回代理
         * 
         * @param obj the binder to wrap
         * @return
         */
        public static com.lorvitec.download.IMusicDownloadInterface fromBinder(android.os.IBinder obj) {
            // A null binder yields null, which DownloadServiceManager stores as its service field.
            if (obj == null) {
                return null;
            }
            // Only a same-process binder registered under this descriptor returns a local
            // interface; a remote one returns null here.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.lorvitec.download.IMusicDownloadInterface) {
                return ((com.lorvitec.download.IMusicDownloadInterface) iin);
            }
            // Every remote call then goes through Parcel marshalling.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact; changing it on one side makes calls fail.
         */
        private static final String DESCRIPTOR = "com.lorvitec.download.IMusicDownloadInterface";

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // Each case must read the Parcel in exactly the order the matching Proxy method wrote
            // it.
            switch (code) {
                // Lets the framework ask which interface this binder implements.
                case INTERFACE_TRANSACTION : {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startDownload : {
                    // Throws if the caller wrote a different interface token, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    startDownload(_arg0);
                    // Writes the success header that the Proxy's readException consumes before any
                    // result.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_queryStatus : {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _result = queryStatus(_arg0);
                    reply.writeNoException();
                    // The result follows the exception header; the Proxy reads it with readInt
                    // after readException.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_queryPercent : {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    int _result = queryPercent(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Takes no argument, so only the token is checked before the call.
                case TRANSACTION_getTaskUrls : {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = getTaskUrls();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
            }
            // Codes not listed here fall back to the Binder defaults.
            return super.onTransact(code, data, reply, flags);
        }

        // 远程binder的代理
        private static class Proxy implements com.lorvitec.download.IMusicDownloadInterface {
            /**
             * Remote binder every call is sent through; also returned by asBinder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void startDownload(String url) throws android.os.RemoteException {
                // Both Parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    // Flags 0 make this a two-way call that blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_startDownload, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply instead of a
                    // normal result.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int queryStatus(String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_queryStatus, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException, matching the order onTransact wrote the
                    // reply.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int queryPercent(String url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    mRemote.transact(Stub.TRANSACTION_queryPercent, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getTaskUrls() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTaskUrls, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new array from the reply; a null array written by the service is
                    // read back as null.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION: startDownload is +0 and getTaskUrls
         * +3.
         */
        static final int TRANSACTION_startDownload = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_queryStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_queryPercent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getTaskUrls = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    // the part for outter class to call
    public void startDownload(String url) throws android.os.RemoteException;

    /**
     * Returns the service's int code for the URL; the meaning of the value is decided by the
     * implementation.
     */
    public int queryStatus(String url) throws android.os.RemoteException;

    public int queryPercent(String url) throws android.os.RemoteException;

    public String[] getTaskUrls() throws android.os.RemoteException;
}
