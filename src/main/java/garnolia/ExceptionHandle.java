/*
 * Builds a semicolon-separated error line from the current time, a code and message picked by a
 * 1-based error type, and the caller's English text.
 */
package garnolia;

import java.sql.Timestamp;

public class ExceptionHandle {

    //errCode  collection
    static String[] errCode = {"01", "02", "03", "04"};
    //chiError collection
    static String[] chiError = {"该记录已存在", "该记录不存在", "内部错误", "无权限"};

    static final String SEMICOLON =";";

    //To process the errors
    public static String exceptionHandle(int errType,String engError) {
        Timestamp errTime = new Timestamp(System.currentTimeMillis());
        // errType counts from 1, so type 2 reads index 1, giving code "02"; types outside 1 to 4
        // throw ArrayIndexOutOfBoundsException.
        String error = errTime.toString()+SEMICOLON+errCode[errType-1]+SEMICOLON+chiError[errType-1]+SEMICOLON+engError;
        return error;
    }
}
