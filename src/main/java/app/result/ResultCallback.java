/*
 * Defines a binder interface with a single call that carries a result code and an optional Bundle.
 * ResultCallbackStub is the receiving end: a Binder that decodes incoming transactions and calls
 * its own onResultReceived. ResultCallbackProxy is the sending end and writes the same fields in
 * the same order. asInterface picks between them, handing back the local stub when the binder
 * lives in this process and a proxy otherwise. Both ends must agree on DESCRIPTOR, the transaction
 * code and the field layout.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface that allows a client to receive a simple result code and Bundle of data.
 */
public interface ResultCallback extends IInterface {

    void onResultReceived(int resultCode, Bundle resultData)
            throws RemoteException;

    abstract class ResultCallbackStub extends Binder implements ResultCallback {
        /**
         * Written by the proxy and checked by the stub, so both processes must use exactly the
         * same string.
         */
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

        public ResultCallbackStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on it returns it
            // directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder object lives in this process; calls then skip
            // parceling entirely.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && (iface instanceof ResultCallback)) {
                return (ResultCallback) iface;
            }
            return new ResultCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's query for which interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResultReceived: {
                    // Reads the interface token the proxy wrote first and rejects the Parcel when
                    // it differs, before any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // The presence flag written by the proxy: 0 means no Bundle follows, anything
                    // else means one does.
                    if (data.readInt() != 0) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    this.onResultReceived(resultCode, resultData);
                    // Nothing is written to reply; the proxy sends one-way and passes no reply
                    // Parcel.
                    return true;
                }
            }
            // Codes other than these two get Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The first code available to user-defined calls; proxy and stub both send and match this
         * constant.
         */
        private static final int TRANSACTION_onResultReceived = (FIRST_CALL_TRANSACTION + 0);

        public static class ResultCallbackProxy implements ResultCallback {
            public IBinder remote;

            public ResultCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Sends the call as the one-way transaction that onTransact reads: the interface token,
             * the result code, then the Bundle behind its presence flag.
             */
            @Override
            public void onResultReceived(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_onResultReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // In finally so the Parcel is recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
