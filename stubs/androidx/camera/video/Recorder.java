// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.DynamicRange;
import androidx.camera.core.impl.HostCamera;

import java.util.HashSet;
import java.util.Set;

public final class Recorder {
    private Recorder() {}

    /** SDR always, HLG when the host lens lists HLG10; stabilization when it offers video stabilization. */
    public static VideoCapabilities getVideoCapabilities(CameraInfo cameraInfo) {
        CameraCharacteristics c = ((HostCamera) cameraInfo).characteristics;
        Set<DynamicRange> ranges = new HashSet<>(Set.of(DynamicRange.SDR));
        DynamicRangeProfiles profiles = c.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
        // Of the lens's dynamic range profiles, only HLG10 is mapped. Any other HDR profiles it
        // lists are left out of the set.
        if (profiles != null && profiles.getSupportedProfiles().contains(DynamicRangeProfiles.HLG10)) ranges.add(DynamicRange.HLG_10_BIT);
        int[] modes = c.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        boolean stabilization = false;
        if (modes != null) for (int m : modes) stabilization |= m != CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        boolean stabilized = stabilization;
        return new VideoCapabilities() {
            @Override public Set<DynamicRange> getSupportedDynamicRanges() {return ranges;}
            @Override public boolean isStabilizationSupported() {return stabilized;}
        };
    }

    public PendingRecording prepareRecording(Context context, MediaStoreOutputOptions options) {return new PendingRecording(context, options);}
    public PendingRecording prepareRecording(Context context, FileDescriptorOutputOptions options) {return new PendingRecording(context, options);}

    public static final class Builder {
        /**
         * The quality selector is ignored, and every clip has the same fixed content.
         */
        public Builder setQualitySelector(QualitySelector qualitySelector) {return this;}
        public Recorder build() {return new Recorder();}
    }
}
