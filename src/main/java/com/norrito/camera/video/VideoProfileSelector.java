package com.norrito.camera.video;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

public final class VideoProfileSelector {
    // 1080p is the default and comes first.
    private static final int[] QUALITIES = {CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_720P};
    private VideoProfileSelector() {}

    /**
     * The camera's SDR profiles (1080p, 2160p, 720p), then HEVC HLG10 ones when the camera lists
     * HLG10: those the device lists, else one made from each quality's SDR profile. Never empty.
     */
    public static List<VideoProfile> query(String cameraId, CameraCharacteristics c) {
        DynamicRangeProfiles ranges = c.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
        boolean hlg = ranges != null && ranges.getSupportedProfiles().contains(DynamicRangeProfiles.HLG10);
        List<VideoProfile> out = new ArrayList<>(), hdr = new ArrayList<>();
        for (int quality : QUALITIES) {
            EncoderProfiles all;
            try {all = CamcorderProfile.getAll(cameraId, quality);} catch (RuntimeException e) {all = null;}
            if (all == null) continue;
            int audio = all.getAudioProfiles().isEmpty() ? MediaRecorder.AudioEncoder.AAC
                    : all.getAudioProfiles().get(0).getCodec();
            EncoderProfiles.VideoProfile base = null;
            boolean listedHlg = false;
            for (EncoderProfiles.VideoProfile v : all.getVideoProfiles()) {
                if (v.getHdrFormat() == EncoderProfiles.VideoProfile.HDR_NONE) {
                    if (base == null) base = v;
                    add(out, profile(v.getWidth(), v.getHeight(), v.getFrameRate(), v.getBitrate(), v.getCodec(),
                            v.getProfile(), v.getHdrFormat(), audio, v.getBitDepth(), v.getChromaSubsampling()));
                } else if (hlg && v.getHdrFormat() == EncoderProfiles.VideoProfile.HDR_HLG
                        && v.getCodec() == MediaRecorder.VideoEncoder.HEVC) {
                    listedHlg = true;
                    add(hdr, profile(v.getWidth(), v.getHeight(), v.getFrameRate(), v.getBitrate(), v.getCodec(),
                            v.getProfile(), v.getHdrFormat(), audio, v.getBitDepth(), v.getChromaSubsampling()));
                }
            }
            if (hlg && base != null && !listedHlg)
                add(hdr, profile(base.getWidth(), base.getHeight(), base.getFrameRate(), base.getBitrate(),
                        MediaRecorder.VideoEncoder.HEVC, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                        EncoderProfiles.VideoProfile.HDR_HLG, audio, 10, EncoderProfiles.VideoProfile.YUV_420));
        }
        out.addAll(hdr);
        if (out.isEmpty()) out.add(profile(1280, 720, 30, 8_000_000, MediaRecorder.VideoEncoder.H264, 0,
                EncoderProfiles.VideoProfile.HDR_NONE, MediaRecorder.AudioEncoder.AAC, 8,
                EncoderProfiles.VideoProfile.YUV_420));
        return out;
    }

    private static VideoProfile profile(int w, int h, int fps, int bitRate, int codec, int codecProfile,
                                        int hdrFormat, int audio, int bitDepth, int chroma) {
        String kind = hdrFormat == EncoderProfiles.VideoProfile.HDR_HLG ? "HLG10"
                : codec == MediaRecorder.VideoEncoder.HEVC ? "HEVC" : "AVC";
        return new VideoProfile(w, h, fps, bitRate, codec, codecProfile, hdrFormat, audio, bitDepth, chroma,
                h + "p" + fps + " " + kind);
    }

    private static void add(List<VideoProfile> list, VideoProfile p) {
        for (VideoProfile o : list) if (o.width == p.width && o.label.equals(p.label)) return;
        list.add(p);
    }
}
