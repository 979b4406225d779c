/*
 * Plain record of a favourite contact: name, number and photo.
 */
package zw.co.zol.dao;

public class Favourite {
    public String name = "";
    public String phone_number = "";
    public String photo = "";
}
