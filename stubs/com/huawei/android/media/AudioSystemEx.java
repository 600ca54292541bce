/*
 * Stand-in for the phone maker's framework class com.huawei.android.media.AudioSystemEx: a plain
 * stand-in of the audio HAL's parameters (a device the host lacks). setParameters keeps the
 * key=value pairs it is given, ';' between pairs; getParameters(key) answers that key's value
 * alone, and null for a key never set. On the phone the audio system sets
 * usb_voice_headset_plugin when the helmet's USB headset comes up; a test plays that part.
 */
package com.huawei.android.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioSystemEx {
    private static final Map<String, String> PARAMETERS = new ConcurrentHashMap<>();

    private AudioSystemEx() {
    }

    public static String getParameters(String keys) {
        return PARAMETERS.get(keys);
    }

    public static void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                PARAMETERS.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
    }
}
