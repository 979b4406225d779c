/*
 * Plain record of an article with its category, update time, live flag and text.
 */
package zw.co.zol.dao;

import java.util.Date;

public class Article {
    public long id;
    public long category_id;
    public Date updated;
    public Boolean live;
    public String title = "";
    public String description = "";
}
