/* Stand-in of the platform: hears a click on a menu item. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
