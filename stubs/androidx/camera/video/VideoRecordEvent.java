// Stand-in for the CameraX device library (not served here), so the app's code runs on the host.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FILE_SIZE_LIMIT_REACHED = 2;
    public static final int ERROR_INVALID_OUTPUT_OPTIONS = 5;
    public static final int ERROR_DURATION_LIMIT_REACHED = 9;

    VideoRecordEvent() {}

    /**
     * These events carry no recording statistics, and no Status event exists. CameraX provides
     * both.
     */
    public static final class Start extends VideoRecordEvent {Start() {}}
    public static final class Pause extends VideoRecordEvent {Pause() {}}
    public static final class Resume extends VideoRecordEvent {Resume() {}}

    public static final class Finalize extends VideoRecordEvent {
        private final OutputResults results;
        private final int error;
        private final Throwable cause;

        Finalize(OutputResults results, int error, Throwable cause) {
            this.results = results;
            this.error = error;
            this.cause = cause;
        }

        public OutputResults getOutputResults() {return results;}
        public int getError() {return error;}
        public Throwable getCause() {return cause;}
    }
}
