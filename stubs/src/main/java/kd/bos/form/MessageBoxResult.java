/* Stand-in of the platform: the answer to a confirm box. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
