/*
 * Declares a Binder interface for installing, uninstalling, launching and listing packages per
 * user id, and for fetching an icon, in the usual AIDL layout. On the client side, Proxy writes
 * the interface token and the arguments into a Parcel, transacts with a numeric code, and then
 * reads an exception header followed by the result. Stub.onTransact reads the same values in the
 * same order, calls the concrete implementation, and writes the reply. asInterface hands back the
 * local object when caller and service share a process, and a Proxy otherwise. The _Parcel helpers
 * encode a nullable object as a 0 or 1 flag and a list as a count or -1, and both sides must use
 * the same layout.
 */
package com.ralratia.bbwrap;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import top.drararen.blackbox.entity.pm.InstallResult;

public interface IBlackboxService extends IInterface {
    /**
     * Proxy writes this string as the interface token and Stub enforces it, so both sides must
     * agree on it. It is also the key that queryLocalInterface looks up.
     */
    public static final String DESCRIPTOR = "com.ralratia.bbwrap.IBlackboxService";
    
    /**
     * 使用包名安装应用
     */
    public InstallResult installPackage(String packageName, int userId) throws RemoteException;
    
    /**
     * 从文件路径安装应用
     */
    public InstallResult installFromFile(String filePath, int userId) throws RemoteException;

    /**
     * 卸载应用
     */
    public boolean uninstallPackage(String packageName, int userId) throws RemoteException;
    
    /**
     * 启动应用
     */
    public Intent launchApp(String packageName, int userId) throws RemoteException;
    
    /**
     * 获取已安装应用列表
     */
    public List<Bundle> getInstalledApps(int userId) throws RemoteException;
    /**
     * The caller's ParcelFileDescriptor travels with a presence flag and may arrive as null; the
     * reply carries only the implementation's boolean.
     */
    public boolean getIcon(String pkgName, int userId, ParcelFileDescriptor pfd) throws RemoteException;
    
    public static abstract class Stub extends Binder implements IBlackboxService {
        
        /**
         * Proxy and Stub must use the same numbers. All six lie between FIRST_CALL_TRANSACTION and
         * LAST_CALL_TRANSACTION, so each one passes the token check in onTransact.
         */
        static final int TRANSACTION_installPackage = 1;      // 安装应用 (packageName, userId)
        static final int TRANSACTION_installFromFile = 2;     // 文件安装 (filePath, userId)
        static final int TRANSACTION_uninstallPackage = 3;    // 卸载应用 (packageName, userId)
        static final int TRANSACTION_launchApp = 4;           // 启动应用 (packageName, userId)
        static final int TRANSACTION_getInstalledApps = 5;    // 获取应用列表
        static final int TRANSACTION_getIcon = 6;
        public Stub() {
            // Registering this object lets queryLocalInterface in the same process return it
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static IBlackboxService asInterface(IBinder obj) {
            // A null binder gives a null interface, not a Proxy.
            if (obj == null) return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is called directly, with no Parcel round trip.
            if (iin instanceof IBlackboxService) {
                return (IBlackboxService) iin;
            }
            return new Proxy(obj);
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
                throws RemoteException {
            // 所有调用码范围内的事务都先校验接口描述符
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface consumes the token that Proxy wrote first and throws
                // SecurityException on a mismatch. INTERFACE_TRANSACTION lies outside this range
                // and skips the check.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query from the binder framework with the interface name.
                case INTERFACE_TRANSACTION -> {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_installPackage -> {
                    // Arguments are read in the order Proxy wrote them: the string first, then the
                    // int.
                    String packageName = data.readString();
                    int userId = data.readInt();
                    InstallResult result = this.installPackage(packageName, userId);
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    // A null result is written as a single 0. Otherwise a 1 is written, followed
                    // by the object's fields.
                    _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_installFromFile -> {
                    String filePath = data.readString();
                    int userId = data.readInt();
                    InstallResult result = this.installFromFile(filePath, userId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_launchApp -> {
                    String packageName = data.readString();
                    int userId = data.readInt();
                    Intent intent = this.launchApp(packageName, userId);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, intent, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_uninstallPackage -> {
                    String packageName = data.readString();
                    int userId = data.readInt();
                    boolean result = this.uninstallPackage(packageName, userId);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and Proxy turns any nonzero value back into
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getInstalledApps -> {
                    int userId = data.readInt();
                    List<Bundle> apps = this.getInstalledApps(userId);
                    reply.writeNoException();
                    // The list is written as a count followed by each element with its flag; a
                    // null list is written as -1.
                    _Parcel.writeTypedList(reply, apps, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                } case TRANSACTION_getIcon -> {
                    String pkgName = data.readString();
                    int userId = data.readInt();
                    // Read with the same flag layout that Proxy used when writing it, so a null
                    // from the caller arrives as null.
                    ParcelFileDescriptor fd = _Parcel.readTypedObject(data,ParcelFileDescriptor.CREATOR);
                    boolean result = this.getIcon(pkgName,userId,fd);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }default -> {
                    // Any other code goes to Binder.onTransact, which handles the framework's own
                    // codes.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        
        private static class Proxy implements IBlackboxService {
            /**
             * The remote binder that every call is sent through.
             */
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            @Override
            public InstallResult installPackage(String packageName, int userId) 
                    throws RemoteException {
                // Both Parcels come from the pool and go back to it in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must go first, because it is what Stub's enforceInterface reads.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    // Flags of 0 make this a blocking call that returns once the reply is filled.
                    mRemote.transact(Stub.TRANSACTION_installPackage, data, reply, 0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    reply.readException();
                    // A 0 flag in the reply yields null without calling the creator.
                    return _Parcel.readTypedObject(reply, InstallResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public InstallResult installFromFile(String path, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_installFromFile, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, InstallResult.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean uninstallPackage(String packageName, int userId) 
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_uninstallPackage, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public Intent launchApp(String packageName, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_launchApp, data, reply, 0);
                    reply.readException();
                    return _Parcel.readTypedObject(reply, Intent.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public List<Bundle> getInstalledApps(int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getInstalledApps, data, reply, 0);
                    reply.readException();
                    // Reads the count and then each flagged element; a count of -1 yields null
                    // instead of an empty list.
                    return reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public boolean getIcon(String pkgName, int userId, ParcelFileDescriptor pfd)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    data.writeInt(userId);
                    // The descriptor is written with flag 0 because it is an argument, not a
                    // return value, and a null pfd is sent as a single 0.
                    _Parcel.writeTypedObject(data,pfd,0);
                    mRemote.transact(Stub.TRANSACTION_getIcon, data, reply, 0);
                    reply.readException();
                    // Nonzero means true, matching the 1 or 0 that Stub writes.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    
    /**
     * A stand-alone implementation that answers every call with null or false and has no binder.
     */
    public static class Default implements IBlackboxService {
        @Override
        public IBinder asBinder() {
            return null;
        }
        
        @Override
        public InstallResult installPackage(String packageName, int userId)
                throws RemoteException {
            return null;
        }
        
        @Override
        public InstallResult installFromFile(String path, int userId)
                throws RemoteException {
            return null;
        }
        
        @Override
        public boolean uninstallPackage(String packageName, int userId)
                throws RemoteException {
            return false;
        }
        
        @Override
        public Intent launchApp(String packageName, int userId)
                throws RemoteException {
            return null;
        }
        
        @Override
        public List<Bundle> getInstalledApps(int userId)
                throws RemoteException {
            return null;
        }
        @Override
        public boolean getIcon(String pkgName, int userId, ParcelFileDescriptor pfd) throws RemoteException{
            return false;
        }
    }
    
    /**
     * A class nested in an interface is implicitly static, and its private methods are still
     * reachable from Stub and Proxy because they share the same top-level type.
     */
    class _Parcel {
        private static <T> T readTypedObject(
                Parcel reply,
                Parcelable.Creator<T> c)
        {
            // For example, a reply holding 0 gives null, while a reply holding 1 lets the creator
            // read the fields that follow.
            if (reply.readInt() != 0) {
                return c.createFromParcel(reply);
            } else {
                return null;
            }
        }
        
        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
        
        private static <T extends Parcelable> void writeTypedList(Parcel data, List<T> list, int parcelableFlags) {
            if (list == null) {
                // The value -1 keeps a null list distinct from an empty one, which is written as
                // 0. A list [a, null] is written as 2, then 1 with a's fields, then 0.
                data.writeInt(-1);
            } else {
                int size = list.size();
                data.writeInt(size);
                for (int i = 0; i < size; ++i) {
                    writeTypedObject(data, list.get(i), parcelableFlags);
                }
            }
        }
    }
}
