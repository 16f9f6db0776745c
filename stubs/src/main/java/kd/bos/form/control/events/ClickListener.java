/* Stand-in of the platform: hears a button's click before its operation runs. */
package kd.bos.form.control.events;

public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);
}
