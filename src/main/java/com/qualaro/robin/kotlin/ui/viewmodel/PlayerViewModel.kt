package com.qualaro.robin.kotlin.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.qualaro.widget.dynamic.video.VideoItem

/** The home page's video playback: the video widget to play, and whether the home page is back in front. */
class PlayerViewModel : ViewModel() {
    val selectedVideo = MutableLiveData<VideoItem>()
    val homeResumed = MutableLiveData<Boolean>()
}
