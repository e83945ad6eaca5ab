package com.ixtazo.plugins.oslogger.engines;

import androidx.annotation.NonNull;

public interface OSTagIdManager {

    void getTagId(@NonNull TagIdCallback callback);

    void invalidateTagId();

    interface TagIdCallback {
        /**
         * @param isNewTagId true when the tag id was just fetched from the server, false when it
         *                   was kept from before
         */
        void onSuccess(@NonNull String tagId, boolean isNewTagId);

        void onError(@NonNull Exception exception);
    }
}
