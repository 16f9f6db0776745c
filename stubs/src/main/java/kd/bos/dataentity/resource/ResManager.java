/* Stand-in of the platform: multi-language texts; gives back the default text. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return args.length == 0 ? description : String.format(description, args);
    }
}
