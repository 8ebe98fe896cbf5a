package io.predict.testapp.testapps;

/**
 * 로그 관리 클래스
 */
public class TestAppLog {
    /**
     * Static flags shared by all callers; the instance setters write these same fields.
     */
    public static boolean  LOGGING_BASE = false;
    public static boolean  LOGGING_ACTIVITY_RECOGNITION = false;
    public static boolean  LOGGING_DETAIL = false;
    public static boolean  LOGGING_WIFI = false;

    public void setWifiLog(boolean isWifiLog) {
        LOGGING_WIFI = isWifiLog;
    }

    public void setBaseLog(boolean isBaseLog) {
        LOGGING_BASE = isBaseLog;
    }

    public void setDetailLog(boolean isDetailLog) {
        LOGGING_DETAIL = isDetailLog;
    }

    public void setActivityRecognitionLog(boolean isActivityRecognitionLog) {
        LOGGING_ACTIVITY_RECOGNITION = isActivityRecognitionLog;
    }

    private TestAppLogInterface mTestSDKInterface;
    private static TestAppLog instance;

    private TestAppLog() {

    }

    public static synchronized TestAppLog getInstance() {
        if (instance == null) {
            instance = new TestAppLog();
        }
        return instance;
    }

    /**
     * 현재 인터페이스 구독자를 가져온다.
     * @return 인터페이스
     */
    public TestAppLogInterface getListener() {
        return mTestSDKInterface;
    }

    /**
     * 로그 전송을 위한 리스너 설정
     * @param testSDKInterface 로그 전송 인터페이스
     */
    public void setListener(final TestAppLogInterface testSDKInterface) {
        mTestSDKInterface = testSDKInterface;
    }

    /**
     * Creates the instance through the synchronized getInstance, so concurrent first calls share
     * one instance. When bLog is false or no listener is set, nothing is sent.
     * Exceptions from the listener are printed and swallowed.
     */
    public static void sendLog(String strLog, boolean bLog) {
        try {
            TestAppLog log = getInstance();
            if (bLog && log.mTestSDKInterface != null) {
                log.mTestSDKInterface.logMsg(strLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
