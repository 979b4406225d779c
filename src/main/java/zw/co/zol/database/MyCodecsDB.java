package zw.co.zol.database;

import io.realm.RealmObject;

/**
 * One codec of the user's codec order; rows are stored in that order.
 */
public class MyCodecsDB extends RealmObject {

    private String codec_name;

    public String getCodec_name() {
        return codec_name;
    }

    public void setCodec_name(String codec_name) {
        this.codec_name = codec_name;
    }
}
