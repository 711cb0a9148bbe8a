// Stand-in for the host platform's resource manager: texts are returned as written.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project) {
        return text;
    }
}
