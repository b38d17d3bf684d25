// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.core;

import java.util.List;

public final class FocusMeteringAction {
    private final MeteringPoint point;

    private FocusMeteringAction(MeteringPoint point) {this.point = point;}

    public List<MeteringPoint> getMeteringPointsAf() {return List.of(point);}

    public static final class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {this.point = point;}

        public FocusMeteringAction build() {return new FocusMeteringAction(point);}
    }
}
