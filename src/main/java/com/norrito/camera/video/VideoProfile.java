package com.norrito.camera.video;

import android.media.EncoderProfiles;
import android.media.MediaRecorder;

/** One recording configuration, with MediaRecorder and EncoderProfiles constants. */
public final class VideoProfile {
    public final int width, height, fps, hdrFormat;
    final int bitRate, videoCodec, videoCodecProfile, audioCodec, bitDepth, chromaSubsampling;
    public final String label;

    public VideoProfile(int width, int height, int fps, int bitRate, int videoCodec, int videoCodecProfile,
                        int hdrFormat, int audioCodec, int bitDepth, int chromaSubsampling, String label) {
        this.width = width; this.height = height; this.fps = fps; this.bitRate = bitRate;
        this.videoCodec = videoCodec; this.videoCodecProfile = videoCodecProfile; this.hdrFormat = hdrFormat;
        this.audioCodec = audioCodec; this.bitDepth = bitDepth; this.chromaSubsampling = chromaSubsampling;
        this.label = label;
    }
    public boolean isHdr() {return hdrFormat != EncoderProfiles.VideoProfile.HDR_NONE;}
    public boolean isHevc() {return videoCodec == MediaRecorder.VideoEncoder.HEVC;}
}
