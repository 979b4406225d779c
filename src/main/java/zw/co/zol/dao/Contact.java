/*
 * Contact record with a selection flag. Equality compares name, phone number and photo, and
 * ignores the check flag.
 */
package zw.co.zol.dao;

public class Contact {
    public String name = "";
    public String phone_number = "";
    public String photo = "";
    public Boolean check = false;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) return false;
        Contact item = (Contact) o;
        return this.name.equals(item.name)
                && this.phone_number.equals(item.phone_number)
                && this.photo.equals(item.photo);
    }

    @Override
    public int hashCode() {
        // The hash uses only name, which is consistent with equals because equal contacts have
        // equal names.
        return name.hashCode();
    }
}
