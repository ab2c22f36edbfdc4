/*
 * A Binder stub for a one-method interface whose call, empty(), takes no arguments and returns
 * nothing. Transaction code 1 checks the interface token, calls empty() and writes an empty
 * success reply. INTERFACE_TRANSACTION answers with the descriptor string, and every other code
 * goes to Binder's default handling.
 */
package com.galtenor.lebian.main;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadComponent extends IInterface {
    abstract class DownloadComponentStub extends Binder implements IDownloadComponent {

        public DownloadComponentStub() {
            // Registering the descriptor lets callers in the same process get this object back
            // from queryLocalInterface.
            this.attachInterface(this, "com.galtenor.lebian.main.IDownloadComponent");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.galtenor.lebian.main.IDownloadComponent");
                    break;
                case 1: {
                    // A caller whose token does not match the descriptor gets a SecurityException
                    // here, and empty() is not reached.
                    data.enforceInterface("com.galtenor.lebian.main.IDownloadComponent");
                    this.empty();
                    reply.writeNoException();
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
    }

    void empty();
}
