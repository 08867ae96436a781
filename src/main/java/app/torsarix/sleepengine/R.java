package app.torsarix.sleepengine;

public final class R {
    private R() {}

    public static final class drawable {
        public static int torsarix_sleep_notification = 2131231221;
        private drawable() {}
    }

    public static final class string {
        public static int torsarix_alarm_channel = 2131886516;
        public static int torsarix_alarm_stop = 2131886517;
        public static int torsarix_recording_message = 2131886518;
        public static int torsarix_recording_paused = 2131886519;
        public static int torsarix_tracking_channel = 2131886520;
        public static int torsarix_wake_message = 2131886521;
        private string() {}
    }
}
