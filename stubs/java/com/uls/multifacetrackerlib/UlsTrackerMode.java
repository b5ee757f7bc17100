/*
 * Stand-in for the face tracker library's track modes (the library is not served by any
 * registry).
 */
package com.uls.multifacetrackerlib;

public enum UlsTrackerMode {
    TRACK_FACE,
    TRACK_FACE_AND_POSE
}
