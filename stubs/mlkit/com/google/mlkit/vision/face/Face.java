/*
 * Stand-in for ML Kit's Face: the contours and eye-open probabilities that the stand-in
 * FaceDetector computed. Head yaw is always 0.
 */
package com.google.mlkit.vision.face;

import android.util.SparseArray;

public class Face {
    private final SparseArray<FaceContour> contours;
    private final Float leftEyeOpen;
    private final Float rightEyeOpen;

    Face(SparseArray<FaceContour> contours, Float leftEyeOpen, Float rightEyeOpen) {
        this.contours = contours;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
    }

    public FaceContour getContour(int type) {
        return contours.get(type);
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }
}
