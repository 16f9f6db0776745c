/* Stand-in of the platform: the buttons of a confirm box. */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
