/*
 * Groups the callbacks the cloud services feature uses. They report data that changed without the
 * game setting it, a switch of user, and the success or failure of a sync, an initialisation, or
 * opening or closing a snapshot.
 */
package com.priterex.android.essentialkit.features.cloudservices;

/**
 * Listeners of CloudServices.
 */
public interface ICloudServices {

    interface IExternalDataChangedListener {
        void onChange(ExternalChangeReason reason, String[] changedKeys);
    }

    interface IOnUserChangedListener {
        void onChange(String userId);
    }

    interface ISyncronizeListener {
        void onSuccess();

        void onFailure(String error);
    }

    interface IInitialiseListener {
        void onSuccess();

        void onFailed(String error);
    }

    interface IOpenSnapshotListener {
        void onSuccess();

        void onFailure(String error);
    }

    interface ICloseSnapshotListener {
        void onSuccess();

        void onFailure(String error);
    }
}
