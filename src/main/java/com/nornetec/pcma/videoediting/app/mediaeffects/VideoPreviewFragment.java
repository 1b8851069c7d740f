/*
 * A fragment with no views, state or behavior of its own.
 */
package com.nornetec.pcma.videoediting.app.mediaeffects;

import android.app.Fragment;

public class VideoPreviewFragment extends Fragment {


    public VideoPreviewFragment() {
        // Required empty public constructor
    }
}
