/*
 * One drawer row with a public icon id and title, plus a private loading flag changed only through
 * its setter.
 */
package id.koki.models;

public class DrawerRow {
    public int iconId;
    public String title;
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
