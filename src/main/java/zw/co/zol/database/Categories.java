package zw.co.zol.database;

import io.realm.RealmObject;

import java.util.Date;

/**
 * A help category from the knowledge base; its title heads its articles.
 */
public class Categories extends RealmObject {

    private long id;
    private String title;
    private String description;
    private String photo;
    private Long sort_order;
    private Date updated;
    private Boolean live;

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setSort_order(Long sort_order) {
        this.sort_order = sort_order;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Boolean getLive() {
        return live;
    }

    public void setLive(Boolean live) {
        this.live = live;
    }
}
