package io.predict.testapp.testapps;

/**
 * 로그 전송을 위한 인터페이스
 */
public interface TestAppLogInterface {
    /**
     * 로그를 전달한다.
     * @param logString 로그 메세지
     */
    void logMsg(String logString);

}
