/*
 * Appends one key-value pair to the constraint list the caller passes in, without checking for a
 * duplicate key.
 */
package internal.common.webrtc.util;

import java.util.List;

import org.webrtc.MediaConstraints;

public class ConstraintHelper {
    public static void addMandatory(String key, String value, List<MediaConstraints.KeyValuePair> constraints) {
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
