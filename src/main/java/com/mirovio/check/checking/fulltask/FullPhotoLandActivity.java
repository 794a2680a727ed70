package com.mirovio.check.checking.fulltask;

/**
 * FullPhotoActivity in landscape (the orientation is set in the manifest).
 */
public class FullPhotoLandActivity extends FullPhotoActivity {
}
