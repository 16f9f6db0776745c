/* Stand-in of the platform's licence service: it grants no licence of any kind, whatever is asked. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The number of licences of that type granted: always 0. */
    public static int getGrantedCount(String licenseType) {
        return 0;
    }
}
