/*
 * Pairs an int id with a URL string, both fixed by the constructor and never changed afterwards.
 */
package id.koki.models;

public class ImageModel {
    private int id;
    private String url;

    public ImageModel(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }
}
