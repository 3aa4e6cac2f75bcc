package com.huawei.whitebox;

import android.content.Context;

/**
 * A single shared instance keeps the application context of the first Context it is given and
 * ignores later ones. Creating it loads the native library.
 */
public class WhiteBoxManager {

    private NdkJniUtils mNdkUtil = new NdkJniUtils();

    private static WhiteBoxManager mInstance;
    private Context mContext;

    private static final Object object = new Object();

    private WhiteBoxManager(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * getInstance for WhiteBoxManager
     * 
     * @param context context
     * @return WhiteBoxManager
     */
    public static WhiteBoxManager getInstance(Context context) {
        synchronized (object) {
            if (mInstance == null) {
                mInstance = new WhiteBoxManager(context);
            }
            return mInstance;
        }
    }

    public byte[] encrypt(String cleartext) {
        // The native auth check runs before each operation, using the stored Context, whenever it
        // is not yet marked as done.
        if (!mNdkUtil.isAuthChecked()) {
            mNdkUtil.executeAuth(mContext);
        }
        return mNdkUtil.encrypt(cleartext);
    }

    public byte[] decrypt(byte[] ciphertext) {
        if (!mNdkUtil.isAuthChecked()) {
            mNdkUtil.executeAuth(mContext);
        }
        return mNdkUtil.decrypt(ciphertext);
    }

    public String getStorageInfo(int partition_id, int infoIndex) {
        if (!mNdkUtil.isAuthChecked()) {
            mNdkUtil.executeAuth(mContext);
        }
        return mNdkUtil.getStorageInfo(partition_id, infoIndex);
    }

}
