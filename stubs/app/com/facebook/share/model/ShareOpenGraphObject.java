// Stand-in for the Facebook SDK: an Open Graph object, its string and photo properties by name.
package com.facebook.share.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Photos are kept but nothing reads them back, unlike the SDK's getPhoto; the SDK has no
 * getStrings map.
 */
public final class ShareOpenGraphObject {
    private final Map<String, String> strings;
    private final Map<String, SharePhoto> photos;

    private ShareOpenGraphObject(Builder builder) {
        strings = Collections.unmodifiableMap(new LinkedHashMap<>(builder.strings));
        photos = Collections.unmodifiableMap(new LinkedHashMap<>(builder.photos));
    }

    public Map<String, String> getStrings() {
        return strings;
    }

    public static final class Builder {
        private final Map<String, String> strings = new LinkedHashMap<>();
        private final Map<String, SharePhoto> photos = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            strings.put(key, value);
            return this;
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            photos.put(key, photo);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
