/*
 * Carries a result callback across processes as a binder inside a Parcel. In the writing process,
 * writeToParcel creates a MainThreadCallback on first use. Results that arrive at that stub go to
 * onReceiveResult, posted to handler when one is set and run directly otherwise. In the reading
 * process, the Parcel constructor turns the binder back into a ResultCallback, a proxy to the
 * writer's stub, so calling onResultReceived there reaches the writer's onReceiveResult.
 */
package app.result;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder of a result callback that can be passed to another process via Binder.
 *
 */
@SuppressLint("BanParcelableUsage")
public class ParcelableResultReceiver implements Parcelable {
    /**
     * Either read from a Parcel or created lazily under the object's lock in writeToParcel.
     */
    public ResultCallback callback;
    public final Handler handler;
    public final boolean ignoreMainThread;

    /**
     * Wraps one result so onReceiveResult can run on the handler's thread.
     */
    public class ResultRunnable implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    public class MainThreadCallback extends ResultCallback.ResultCallbackStub {
        @Override
        public void onResultReceived(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                // Without a handler the result is handled on the thread that delivered the binder
                // transaction.
                onReceiveResult(resultCode, resultData);
            }
        }
    }

    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR
            = new Parcelable.Creator<ParcelableResultReceiver>() {
        @Override
        public ParcelableResultReceiver createFromParcel(Parcel in) {
            return new ParcelableResultReceiver(in);
        }

        @Override
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };

    public ParcelableResultReceiver(Parcel in) {
        this.ignoreMainThread = false;
        this.handler = null;
        // Null when the Parcel held no binder, since asInterface returns null for a null binder.
        this.callback = ResultCallback.ResultCallbackStub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock makes the null check and the creation one step, so Parcels written from two
        // threads carry the same stub.
        synchronized (this) {
            if (callback == null) {
                callback = new MainThreadCallback();
            }
            dest.writeStrongBinder(callback.asBinder());
        }
    }

    /**
     * Override to receive the result.
     *
     * @param resultCode Arbitrary result code they would like to return.
     * @param resultData Arbitrary data they would like to return.
     */
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
