/*
 * Plain record of one call-history entry. The date and length are kept as strings.
 */
package zw.co.zol.dao;

public class History {
    public String name = "";
    public String phone_number = "";
    public String photo = "";
    public Boolean incoming_call;
    public String date = "";
    public String call_length = "";
}
