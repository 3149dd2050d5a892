/*
 * Formats the two values verbatim: address A and description B give {"addr":"A","desc":"B"}.
 */
package com.evrelin.main.support.media.rtc.video.picture;

import androidx.annotation.NonNull;

public class PhotoDescriptionManager {

    public static String buildDescription(@NonNull String address, @NonNull String description) {
        return String.format("{\"addr\":\"%s\",\"desc\":\"%s\"}", address, description);
    }

}
