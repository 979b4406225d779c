package zw.co.zol.database;

import io.realm.RealmObject;

/**
 * One call in the call log. The date is text in the app's date format.
 */
public class History extends RealmObject {

    private String name;
    private String phone_number;
    private String photo;
    private String date;
    private String call_length;
    private Boolean incoming_call;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCall_length() {
        return call_length;
    }

    public void setCall_length(String call_length) {
        this.call_length = call_length;
    }

    public Boolean getIncoming_call() {
        return incoming_call;
    }

    public void setIncoming_call(Boolean incoming_call) {
        this.incoming_call = incoming_call;
    }
}
